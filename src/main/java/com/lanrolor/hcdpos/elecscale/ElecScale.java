/*
 * Reads weight frames from an electronic scale over a serial port, either a USB-TTY node or a
 * fixed DB9 node, and hands them to an ElecScaleListener. A start method picks the interface and
 * starts the heartbeat thread. On USB it also registers an attach/detach receiver. It then calls
 * startTask, which opens the port and launches ReadThread. ReadThread collects bytes and passes
 * them to dealWithData, which looks for one of seven frame layouts, turns a match into an
 * "&&"-separated report string and posts it through mHandler. Heartbeat timeouts and USB events
 * stop or restart the task through mUsbTaskHandler.
 */
package com.lanrolor.hcdpos.elecscale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.android.serialport.SerialPort;
import com.android.serialport.SerialPortBase;
import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.Util;
import com.lanrolor.hcdpos.utils.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @ClassName: ElecScale
 * @Description: 称量设备数据处理类
 */
public class ElecScale {
    
    // 日志标识
    private static final String TAG = "HCDPOSJAR.ElecScale";

    private static final boolean DEBUG = false;

    /**
     * Set by initService on the USB-TTY path and cleared by deinitService. isBcdDeviceDewo opens
     * devices through it, so it must be set before the USB receiver can fire; the start methods
     * ensure this by calling initService before registerUsbReceiver.
     */
    private UsbManager mUsbManager;
    
    // 接口类型类
    // USB-TTY接口
    public static final int ELECSCALE_INTERFACE_USBTTY = 0;
    // DB9-TTY接口
    public static final int ELECSCALE_INTERFACE_DB9TTY = 1;
    // 当前设备接口类型，默认USB-TTY接口
    private int currentInterfaceType = ELECSCALE_INTERFACE_USBTTY;
    
    // 是否向系统注册了USB插拔广播接收器
    private boolean bUsbReceiverRegister = false;
    
    
    // 过滤空白字符用的正则表达式
    public static final Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");

    // 排除提取数值时非数值数据正则表达式
    public static final Pattern ELECSCALENUMBER = Pattern.compile("[^0-9_-]");
    
    // A&CLAS专用数据提取正则表达式
    public static final Pattern ACLASELECSCALENUMBER = Pattern.compile("[^0-9_-]");

    
    // 产生数值报告时重量和单价的分隔符
    private static final String DEFALUT_TOTALPRICE_DATA_DELIMITER = "&&";
    
    // 没有数值时默认报告字符串
    private static final String DEFAULT_REPORT_DATE_VALUE = "00000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "00000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "000000";

    // 没有重量数值时默认报告字符串
    private static final String DEFAULT_REPORT_WEIGHT_ONLY_DATE_VALUE = "00000";
    
    // 格式化A&CLAS称重仪表类各重量数据
    private static final String DEFAULT_ACLAS_REPORT_DATE_VALUE = "000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "00000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "0000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "S";
 
    // 格式化上海友声零售称重仪表类各重量数据
    private static final String DEFUALT_TSCALE_REPORT_DATA_VALUE = "000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "00000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "0000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "S";
    
    // 格式化XK3118T1 LED称重仪表类各重量数据
    private static final String DEFAULT_XK3118T1_REPORT_DATA_VALUE = "0000000";
    
    // 格式化信天翁TX60
    private static final String DEFAULT_TX60_REPORT_DATA_VALUE = "0000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "00000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "0000000" + DEFALUT_TOTALPRICE_DATA_DELIMITER + "S";


    
    // A&CLAS 市斤单位对应的克数
    private static final double ELEC_ACLAS_DATA_SJ_VALUE_HOUR = 500;
    
    /**
     * Grams per unit of the last two digits in convertSJToG. ELEC_ACLAS_DATA_SJ_VALUE_HOUR (500)
     * is the multiplier for the digits before them.
     */
    private static final double ELEC_ACLAS_DATA_SJ_VALUE_MIN = 5;
    
    // A&CLAS 台斤单位对应的克数
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_HOUR = 600;
    
    /**
     * Grams per unit of the two middle digits in convertTJToG. The leading digits use 600 and the
     * final digit uses 3.75.
     */
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_MIN = 37.5;
    
    /**
     * Grams per unit of the final digit in convertTJToG. Because it is fractional, the sum can
     * carry decimals, which is why that method rounds half-up to whole grams.
     */
    private static final double ELEC_ACLAS_DATA_TJ_VALUE_SEC = 3.75;
    

    
    
    //default baudrate. doesn't change
    private static final int DEFAULT_BAUDRATE = 9600;
    /**
     * The port's two streams are set together by openDataPort once getSerialPort returns a port,
     * and cleared by releaseSerialPort. ReadThread ends itself when it sees mInputStream null.
     * Every send method only logs when mOutputStream is null.
     */
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * mSerialPort doubles as the "port is open" flag: openDataPort returns early while it is
     * non-null, and releaseSerialPort sets it back to null. mSerialPortBase is created anew on
     * each open attempt that finds a node, and the latest one is closed on release.
     */
    private SerialPortBase mSerialPortBase = null;
    private SerialPort mSerialPort = null;
    // *-----------------INPUT---------------------*/
    private ReadThread mReadThread;
    // *-----------------OUTPUT--------------------*/
    private ElecScaleListener mElecScaleListener;
    private Context mContext;
    /**
     * Created anew by each registerUsbReceiver call. bUsbReceiverRegister prevents registering
     * twice or unregistering a receiver that was never registered.
     */
    private UsbDeviceReceiver mUsbDeviceReceiver;
    /**
     * Replaced by startHeartBeat and set to null by stopHeartBeat. Status reports and dealWithData
     * can run while no heartbeat thread exists, so every use checks for null.
     */
    private HeartBeatThread mHeartBeatThread;

    // 数据解析最小要求值，小于此值直接跳过不作解析
    private static int ELECSCALE_PARSE_DATA_DEMAND_LENGTH = 16;
    /**
     * Minimum buffered byte count before dealWithData scans, used when the configured type is
     * ELEC_TYPE_TUOLIDUO; it equals that frame's length. Other cases use 14, 11 or 16 depending on
     * the last parsed data type.
     */
    private static int ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH = 24;
    
    
    // 处理上报数据
    private static int ELECSCALE_HANDLE_REPORT_DATA = 101;
    // 处理连接状态
    private static int ELECSCALE_HANDLE_REPORT_CONNECT = 102;
    // 处理当前称量设备类型
    private static int ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE = 103;
    
    // 处理USB插入事件
    private static int ELECSCALE_HANDLE_TASK_USB_ATTACHED = 201;
    // 处理USB拔出事件
    private static int ELECSCALE_HANDLE_TASK_USB_DETACHED = 202;
    // 处理USB断电重连事件
    private static int ELECSCALE_HANDLE_TASK_USB_RESET = 203;
    // USB任务处理延迟时间
    private static int ELECSCALE_HANDLE_TASK_USB_DELAY_TIME = 100;

    // 单条重量记录数据长度(默认长度)
    //数据 <CR><LF>   00000 00000  000000<CR><LF>
    //数据 <CR><LF>   00000 <CR><LF>000000
    //长度 22
    private static int ELECSCALE_SINGLE_DATA_LENGTH_TOTAL = 22;
    
    /**
     * Equals 20. That is the length of DEFAULT_REPORT_DATE_VALUE ("00000&&00000&&000000") and of a
     * common frame without its two line-end bytes. The report builders use it as the end index
     * when copying the default tail.
     */
    private static int ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL = ELECSCALE_SINGLE_DATA_LENGTH_TOTAL-2;

    // 称量记录单个数据字段的长度
    private static int ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT = 5;
    private static int ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE = 5;
    private static int ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE = 6;
    // 称量记录单个数据字段的位置
    private static int ELECSCALE_SINGLE_DATA_INDEX_WEIGHT = 0;
    /**
     * The same offsets describe both the raw common frame and the default report string: weight at
     * 0–4, a two-byte gap at 5–6 (spaces in the frame, "&&" in the report), unit price at 7–11, a
     * gap at 12–13 and total price at 14–19. Because the layouts line up, generateReportString can
     * splice frame fields straight into the default string.
     */
    private static int ELECSCALE_SINGLE_DATA_INDEX_SPACE_1 = 5;
    private static int ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE = 7;
    private static int ELECSCALE_SINGLE_DATA_INDEX_SPACE_2 = 12;
    private static int ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE = 14;
    // 回车换行符位置
    private static int ELECSCALE_SINGLE_DATA_INDEX_ENTER = 20;
    // 负数标识符位置
    private static int ELECSCALE_SINGLE_DATA_INDEX_MINUS = 0;

    
    // 只返回重量数据长度
    //数据 <CR><LF>   000.00  0000.00<CR><LF>
    //数据 <CR><LF>   0.002  <CR><LF>
    //长度 7
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL = 7;
    
    
    // 只返回重量数据字段位置
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_1 = 0;
    /**
     * In the weight-only layout, the bytes at offsets 0–1 and 7–8 from the scan position must be
     * 0x0A then 0x0D. The seven-byte copy starts at offset 2, so it holds the five weight bytes
     * followed by the closing line-end pair.
     */
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_2 = 1;
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_1 = 7;
    private static int ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_2 = 8;


    // 回车换行符(各称重仪表可能出现的终止符)
    private static int ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 = 0x0A;
    /**
     * These one-byte values are compared with bytes masked by 0xFF. isInvalidDataLegal accepts a
     * buffer start made only of them, 0x2D and 0x30 included, as a sign that the scale is alive.
     */
    private static int ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 = 0x0D;
    
    
    // 空格(各称重仪表可能出现，用来填充称量重量值的空格)
    private static int ELECSCALA_SINGLE_DATA_VALUE_SPACE = 0x20;
    
    
    // 负数标识符(各称重仪表可能出现的负数标识符)
    private static int ELECSCALA_SINGLE_DATA_VALUE_MINUS = 0x2D;
    
    
    // 零标识符(各称重仪表可能出现的零标识符)
    private static int ELECSCALA_SINGLE_DATA_VALUE_ZERO = 0x30;
        
    
    
    // 拆分数据
    // 返回重量
    private static int ELECSCALE_SPLIT_ARRAY_WEIGHT = 0;
    // 返回单价
    private static int ELECSCALE_SPLIT_ARRAY_UNITPRICE = 1;
    // 返回总价
    private static int ELECSCALE_SPLIT_ARRAY_TOTALPRICE = 2;
    // 返回秤稳定状态
    private static int ELECSCALE_SPLIT_ARRAY_STATUS = 3;
    // 返回自动剥皮状态
    private static int ELECSCALE_SPLIT_ARRAY_PEEL_STATUS = 4;
    // 返回超载状态
    private static int ELECSCALE_SPLIT_ARRAY_OVERFLOW_STATUS = 5;
    // 上海友声秤稳定状态标识位
    private static int ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE = 3;
    
    

    
    
    
    // 格式化A&CLAS称重仪表类各重量数据
    private static int ELEC_ACLAS_REPORT_LENGTH_TOTAL = 25;
    /**
     * ACLAS report layout: a six-character weight field at 0–5, then the fixed text from index 6
     * to 24 ("&&00000&&0000000&&") taken from the default, then one status character at index 24,
     * for 25 characters in all.
     */
    private static int ELEC_ACLAS_REPORT_LENGTH_WEIGHT = 6;
    private static int ELEC_ACLAS_REPORT_LENGTH_UNITPRICE = 5;
    private static int ELEC_ACLAS_REPORT_LENGTH_TOTALPRICE = 7;
    
    private static int ELEC_ACLAS_REPORT_INDEX_WEIGHT = 0;
    private static int ELEC_ACLAS_REPORT_INDEX_LAST = 24;
    
    // A&CLAS称重仪表类单条重量记录数据长度
    //创建   A&CLAS电子秤
    //数据 "0x02""0x50 ""0x32"" ""0x08"" ""0x53""0x20  "200.0 ""KG """0x62"
    //长度 17
    private static int ELEC_ACLAS_DATA_LENGTH_TOTAL = 17;
    
    // A&CLAS称量记录单个数据字段的长度
    private static int ELEC_ACLAS_DATA_LENGTH_DATA = 6;
    /**
     * Unit field widths: two characters at index 10 or 11 for the normal unit checks, and one
     * character at index 9 when the special-G layout is detected.
     */
    private static int ELEC_ACLAS_DATA_LENGTH_UNIT = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_UNIT_SPEC = 1;
    
    // A&CLAS称重仪表类KG时Data字段长度
    //创建   A&CLAS电子秤
    //数据 "0x02""0x50 ""0x32"" ""0x08"" ""0x53""0x20  "200.0 ""KG """0x62"
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER = 2;
    /**
     * A three-digit integer part moves the decimal point from index 6 to index 7. The integer part
     * then grows from two bytes to three, and the decimal part starts at index 8 instead of 7.
     * Both cases still give three decimal digits.
     */
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER_1 = 3;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL = 3;
    
    // A&CLAS称重仪表类G时Data字段长度
    //创建   A&CLAS电子秤
    //数据 "0x02""0x50 ""0x32"" ""0x08"" "    0""0x20  "200.0 ""KG """0x62"
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_G = 5;
    
    // A&CLAS称重仪表类斤时Data字段长度
    //创建   A&CLAS电子秤
    //数据 "0x02""0x50 ""0x32"" ""0x08"" ""18""0x20  "200.0 ""KG """0x62"
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_SJ_INTEGER = 2;
    /**
     * The two integer bytes at index 5 and the two decimal bytes at index 8 are joined and passed
     * to convertSJToG.
     */
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_SJ_DECIMAL = 2;
    
    // A&CLAS称重仪表类台斤时Data字段长度
    //结构 XX,YY,Z （XX ＝ 斤  YY＝分  Z＝毫）
    //转换 XX＊600＋ YY＊37.5＋Z＊3.75＝G （单位克）
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_INTEGER = 2;
    /**
     * The Taiwan-jin layout reads XX at 4–5, YY at 7–8 and Z at 10. The ',' separators at 6 and 9
     * are checked by isAclasDataTaiwanJin, and the five joined digits go to convertTJToG.
     */
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_1 = 2;
    private static int ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_2 = 1;    

    
    // A&CLAS称重仪表类单个数据字段的位置
    private static int ELEC_ACLES_DATA_INDEX_SLB = 0;

    /**
     * Index 2 holds the weight status byte, one of 0x46, 0x53 or 0x55, which getAclasStatus maps
     * to F, S or U. Index 3 holds the sign byte; 0x2D there makes generateAclasReportString prefix
     * "-".
     */
    private static int ELEC_ACLAS_DATA_INDEX_STATUS = 2;
    
    private static int ELEC_ACLAS_DATA_INDEX_STA = 3;
    // Data字段位置
    private static int ELEC_ACLAS_DATA_INDEX_DATA = 4;
    
    private static int ELEC_ACLAS_DATA_INDEX_DOG = 6;
    
    
    /**
     * isAclasDataLarger100KG tests only index 7 for '.'. When it finds one, the frame's end bytes
     * sit one position later, at 14–15 instead of 13–14.
     */
    private static int ELEC_ACLAS_DATA_INDEX_DOG_1 = 7;
    
    private static int ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_1 = 6;
    
    private static int ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_2 = 9;
    
    /**
     * isAclasUnitKG tries both 10–11 and 11–12 because a three-digit integer shifts the unit one
     * byte right. isAclasUnitHalfKG reads only 10–11, and isAclasUnitTaiWanJin reads only 11–12.
     */
    private static int ELEC_ACLAS_DATA_INDEX_UNIT = 10;
    
    private static int ELEC_ACLAS_DATA_INDEX_UNIT_1 = 11;
    
    private static int ELEC_ACLAS_DATA_INDEX_SPEC_UNIT = 9;

    /**
     * End-byte index for the short layout. dealWithData tests 13–14 here, or 14–15 when index 7
     * holds a decimal point or the Taiwan separators are present.
     */
    private static int ELEC_ACLES_DATA_INDEX_ELB = 13;

    /**
     * Byte carrying the extra status bits read by getAclasExtraStatus. It is index 15 normally and
     * 16 when the reading has a three-digit integer part; bit 5 becomes the peel flag and bit 6
     * the overflow flag.
     */
    private static int ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT = 15;

    private static int ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT_LARGE = 16;
    
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER = 4;
    
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL = 7;
    
    private static int ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL_1 = 8;
    
    /**
     * Gram readings take five bytes from index 5. In the special-G layout they start at index 4,
     * the end bytes sit at 11–12 and the unit character is at 9.
     */
    private static int ELEC_ACLES_DATA_INDEX_DATA_G = 5;

    private static int ELEC_ACLES_DATA_INDEX_DATA_G_SPEC = 4;

    private static int ELEC_ACLES_DATA_INDEX_DATA_SJ_INTEGER = 5;

    private static int ELEC_ACLES_DATA_INDEX_DATA_SJ_DECIMAL = 8;

    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_INTEGER = 4;

    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_1 = 7;

    private static int ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_2 = 10;
    
    /**
     * isAclasDataSpecialG matches 0x03 then 0x04 at 11–12 without checking the start bytes or the
     * status. In dealWithData this layout is recognised by its end bytes alone.
     */
    private static int ELEC_ACLES_DATA_INDEX_SPEC_ELB_1 = 11;

    private static int ELEC_ACLES_DATA_INDEX_SPEC_ELB_2 = 12;

    private static int ELEC_ACLAS_DATA_INDEX_SPEC_STATUS_WEIGHT = 13;
    
    
    
     
    // A&CLAS称重仪表类数据参考值
    // 起始字节
    private static int ELEC_ACLAS_DATA_SLB_1 = 0x01;
    /**
     * The main ACLAS alternative in dealWithData requires a frame to start with 0x01 then 0x02.
     */
    private static int ELEC_ACLAS_DATA_SLB_2 = 0x02;
    
    // 重量状态
    private static int ELEC_ACLAS_DATA_STATUS_ERROR = 0x46;
    private static int ELEC_ACLAS_DATA_STATUS_UNSTABLE = 0x55;
    private static int ELEC_ACLAS_DATA_STATUS_STABLE = 0x53;
    
    // ELB状态
    private static int ELEC_ACLAS_DATA_STA = 0x20;
    /**
     * Sign byte at index 3. 0x2D, the same value as ELECSCALA_SINGLE_DATA_VALUE_MINUS, produces a
     * "-" prefix; the other accepted value, 0x20, gives no sign.
     */
    private static int ELEC_ACLAS_DATA_STA1 = 0x2D;
    // KG or Jin   -->  SJ,TJ
    private static int ELEC_ACLAS_DATA_UNIT_KG_1 = 0x6B;
    private static int ELEC_ACLAS_DATA_UNIT_KG_2 = 0x67;
    // G
    private static int ELEC_ACLAS_DATA_UNIT_G_1 = 0x20;
    private static int ELEC_ACLAS_DATA_UNIT_G_2 = 0x67;
    
    /**
     * 0x2E is '.', tested at index 7 to detect the three-digit integer layout. 0x2C is ',', which
     * must appear at both 6 and 9 for the Taiwan-jin layout.
     */
    private static int ELEC_ACLAS_DATA_DOG = 0x2E;
    
    private static int ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT = 0x2C;

    private static int ELEC_ACLAS_DATA_ELB_1 = 0x03;
    private static int ELEC_ACLAS_DATA_ELB_2 = 0x04;
    private static int ELEC_ACLAS_DATA_ELB_3_MASK = 0x0F;
    
    
    
    
    
    
    
    //创建   脱力多电子秤
    //数据 -- <STX> <CMD> <Weight> <Entercharacter> <ESC> <ESC> <ESC>            <ESC>           <UnitPrice><Entercharacter> <ESC> <ESC> <ESC>            <ESC>           <TotalPrice><Entercharacter>   0x01      0x30     4.805kg0x1b 0x1b 0x1b 0x1b 0x1b 0x1b 0x1b 0x1b 0x1b  0x1b 0x30  0x30 0x30 0x30 0x30  03.89   0x1b     0x1b 0x1b 0x30 0x30 0x30      18.69   0x1b 0x1b
    //长度 24
    //脱力多从电子秤数据长度
    private static int ELEC_TUOLIDUO_DATA_LENGTH_TOTAL = 24;
    
    // 脱力多称量记录单个数据字段的长度
    private static int ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT = 5;
    /**
     * Every TUOLIDUO field is five bytes: weight at 6–10, unit price read from 13–17 by the report
     * builder, and total price at 19–23, which ends exactly at the 24-byte frame length.
     */
    private static int ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE = 5;
    private static int ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE = 5;    
    
    //脱力多称量记录单个数据字段位置
    private static int ELEC_TUOLIDUO_DATA_INDEX_STX = 0;
    private static int ELEC_TUOLIDUO_DATA_INDEX_CMD = 1;
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_1 = 3;
    /**
     * dealWithData accepts a TUOLIDUO frame only if byte 0 is 0x02, bytes 3, 5, 11 and 18 are
     * 0x1b, and byte 4 is 0x30 or 0x31. Byte 1 is not tested.
     */
    private static int ELEC_TUOLIDUO_DATA_INDEX_STATUS = 4;
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_2 = 5;
    private static int ELEC_TUOLIDUO_DATA_INDEX_WEIGHT = 6;
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_3 = 11;
    private static int ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE = 12;
    private static int ELEC_TUOLIDUO_DATA_INDEX_ESC_4 = 18;
    private static int ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE = 19;

    //脱力多称量记录单个数据有效值
    private static int ELEC_TUOLIDUO_DATA_STX = 0x02;
    private static int ELEC_TUOLIDUO_DATA_CMD_1 = 0x30;
    private static int ELEC_TUOLIDUO_DATA_CMD_2 = 0x32;
    private static int ELEC_TUOLIDUO_DATA_STATUS_1 = 0x30;
    private static int ELEC_TUOLIDUO_DATA_STATUS_2 = 0x31;
    private static int ELEC_TUOLIDUO_DATA_ESC = 0x1b;

    // 上海友声零售称重仪表类单条重量记录数据长度
    //创建   友声零售电子秤
    //数据 "<A8><FF><80><09><00><00><01><53><54><2C><20><20><2B><20><20><31><2C><33><35><39><2C><38><30><30><3A><20><6B><67>"
    //友声零售电子秤仪表传称重记录长度
    private static int ELEC_TSCALE_DATA_LENGTH_TOTAL = 21;
    // 友声零售电子秤
    private static int ELEC_TSCALE_DATA_LENGTH_WEIGHT = 7;
    /**
     * A kg weight is rebuilt from three integer bytes at 12–14 and three decimal bytes at 16–18.
     * The '.' at 15, which dealWithData requires, is skipped. A one-byte sign sits at 11.
     */
    private static int ELEC_TSCALE_DATA_LENGTH_INTEGER = 3;
    private static int ELEC_TSCALE_DATA_LENGTH_DECIMAL = 3;
    private static int ELEC_TSCALE_DATA_LENGTH_SYMBOL = 1;
    // 格式化上海友声零售称重仪表类各重量数据
    private static int ELEC_TSCALE_REPORT_LENGTH_TOTAL = 25;
    /**
     * The report is the sign (if not blank), then the weight left-padded with zeros to six
     * characters, then the fixed text from index 6 to 24 of DEFUALT_TSCALE_REPORT_DATA_VALUE, then
     * the status letter.
     */
    private static int ELEC_TSCALE_REPORT_WEIGHT_LENGTH = 6;
    private static int ELEC_TSCALE_REPORT_INDEX_LAST = 24;
    // 上海友声零售称重仪表类单个数据字段的位置
    private static int ELEC_TSCALE_DATA_INDEX_SLB_1 = 0;
    private static int ELEC_TSCALE_DATA_INDEX_SLB_2 = 1;
    private static int ELEC_TSCALE_DATA_INDEX_TYPE_RECEIVE = 3;
    /**
     * The status is two bytes at 5–6: 'S','T' or 'U','S'. dealWithData rejects any other pair, and
     * getTScaleStatus maps these two to S and U.
     */
    private static int ELEC_TSCALE_DATA_INDEX_STATUS = 5;
    private static int ELEC_TSCALE_DATA_INDEX_COMMA = 7;
    // 默认为小写
    private static int ELEC_TSCALE_DATA_INDEX_TYPE_WEIGHT = 8;
    private static int ELEC_TSCALE_DATA_INDEX_COLON = 10;
    // 符号位
    private static int ELEC_TSCALE_DATA_INDEX_SYMBOL = 11;
    // 称重数据
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT = 12;
    // 称重整数
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT_INTEGER = 12;
    // 称重小数
    private static int ELEC_TSCALE_DATA_INDEX_WEIGHT_DECIMAL = 16;
    // 重量单位
    private static int ELEC_TSCALE_DATA_INDEX_UNIT = 19;
    /**
     * The two unit characters at 19–20 decide the weight: only "kg", in any case, makes
     * generateTScaleReportString fill it in.
     */
    private static int ELEC_TSCALE_DATA_INDEX_DOG = 15;
    // 单位长度
    private static int ELEC_TSCALE_DATA_UNIT_LENGTH = 2;
    // 上海友声零售称重仪表类数据参考值
    // 起始字节
    private static int ELEC_TSCALE_DATA_SLB_1 = 0xA8;
    private static int ELEC_TSCALE_DATA_SLB_2 = 0xFE;
    // 数据交换时采用的方式
    private static int ELEC_TSCALE_DATA_TYPE_RECEIVE = 0x02;
    // 重量状态
    private static int ELEC_TSCALE_DATA_STATUS_VALUE_S = 0x53;
    private static int ELEC_TSCALE_DATA_STATUS_VALUE_T = 0x54;
    private static int ELEC_TSCALE_DATA_STATUS_VALUE_U = 0x55;
    // ,:
    private static int ELEC_TSCALE_DATA_COMMA = 0x2C;
    private static int ELEC_TSCALE_DATA_COLON = 0x3A;
    private static int ELEC_TSCALE_DATA_DOG = 0x2E;
    
    
  //创建   XK3118T1 LED称重仪表
    //数据 0x3D 0x20 0x32 0x33 0x30 0x2E 0x30 0x30 0x30 0x20 0x28 0x4B 0x47 0x29 0x0D 0x0A 
    //    =  a a a . a a a a ( K G ) C R LF
    //    样式=i230.000_(KG)[CR][LF]                   
    //长度 14
    
    private static int ELEC_XK3118T1_DATA_LENGTH_TOTAL = 14;
    
    /**
     * The seven bytes from index 1 form the weight. isXK3118T1DataNull checks them for a digit,
     * and generateXK3118T1ReportString searches indices 1 through 7 for the decimal point.
     */
    private static int ELEC_XK3118T1_DATA_LENGTH_WEIGHT_TOTAL = 7;  //重量的总长度（含有小数点）
    private static int ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1 = 7;      //报告的重量长度（不含小数点）
    
    private static int ELEC_XK3118T1_DATA_EQUAL= (byte)'=';    //开始符
    private static int ELEC_XK3118T1_DATA_DOG= (byte)'.';
    private static int ELEC_XK3118T1_DATA_UNIT_START= (byte)'(';    //单位开始
    private static int ELEC_XK3118T1_DATA_UNIT_END= (byte)')';    //单位结束
    private static int ELEC_XK3118T1_DATA_ENTER_1 = 0x0D;     //回车换行符
    private static int ELEC_XK3118T1_DATA_ENTER_2 = 0x0A;



    private static int ELEC_XK3118T1_DATA_INDEX_EQUAL= 0;    //开始符
    private static int ELEC_XK3118T1_DATA_INDEX_WEIGHT_1= 1;    //重量开始

    /**
     * Besides '=' at 0, dealWithData checks '(' at 8, ')' at 11 and 0x0D 0x0A at 12–13. The bytes
     * at 9 and 10 are not tested.
     */
    private static int ELEC_XK3118T1_DATA_INDEX_UNIT_START= 8;    //单位开始
    private static int ELEC_XK3118T1_DATA_INDEX_UNIT_END= 11;    //单位结束
    
    private static int ELEC_XK3118T1_DATA_INDEX_ENTER = 12;     //回车换行符
    
    
    
    
    //南京甲天下电子股份有限公司 信天翁TX60
    //数据 0x57 0x55 0x2B 0x20 0x20 0x30 0x2E 0x34 0x33 0x30 0x0D 0x0A 
    //    W(重量头) 状态U S O 符号+- 有效的6个字符  0x0D 0x0A
    //长度 11


    private static int ELEC_TX60_DATA_LENGTH_TOTAL = 11;
    
    private static int ELEC_TX60_DATA_LENGTH_SYMBOL = 1;
    private static int ELEC_TX60_DATA_LENGTH_WEIGHT = 6;
    /**
     * Sign plus six weight bytes, 7 in all. generateTX60ReportString uses this as the start index
     * when it takes the fixed text from DEFAULT_TX60_REPORT_DATA_VALUE.
     */
    private static int ELEC_TX60_DATA_LENGTH_WEIGHT_TOTAL = ELEC_TX60_DATA_LENGTH_SYMBOL + ELEC_TX60_DATA_LENGTH_WEIGHT;
    
    private static int ELEC_TX60_DATA_W= (byte)'W';    //重量头
    private static int ELEC_TX60_DATA_STATUS_U= (byte)'U';    //U表示重量不稳定
    private static int ELEC_TX60_DATA_STATUS_S= (byte)'S';    //S表示重量稳定
    private static int ELEC_TX60_DATA_STATUS_O= (byte)'O';    //O表示超出天平量程
    private static int ELEC_TX60_DATA_STATUS_I= (byte)'I';    //I表示物体在称盘上不稳定
    private static int ELEC_TX60_DATA_STATUS_D= (byte)'D';    //D表示发生去皮操作
    private static int ELEC_TX60_DATA_STATUS_C= (byte)'C';    //C表示去皮被取消
    private static int ELEC_TX60_DATA_SYMBOL_PLUS= (byte)'+';    //+符号
    private static int ELEC_TX60_DATA_SYMBOL_MINUS= (byte)'-';    //-符号
    private static int ELEC_TX60_DATA_ENTER_1 = 0x0D;     //回车换行符
    private static int ELEC_TX60_DATA_ENTER_2 = 0x0A;


    private static int ELEC_TX60_DATA_INDEX_W= 0;    //重量头
    private static int ELEC_TX60_DATA_INDEX_STATUS = 1;    //状态
    private static int ELEC_TX60_DATA_INDEX_SYMBOL = 2;     //符号
    private static int ELEC_TX60_DATA_INDEX_WEIGHT = 3;     //重量
    /**
     * The frame is 'W', status, sign, six weight bytes at 3–8 and 0x0D 0x0A at 9–10, 11 bytes in
     * all. Detection does not check the status byte; getTX60Status maps unknown values to U.
     */
    private static int ELEC_TX60_DATA_INDEX_ENTER = 9;     //回车换行符
    
    //report时中间分割符的位置
    private static int ELEC_TX60_REPORT_INDEX_LAST = 25;    //中间有范围的位置


  

    public static int CONNECT_STATUS_CONNECT = 0;
    public static int CONNECT_STATUS_DISCONNECT = 1;
    public static int CONNECT_STATUS_CONNECT_NO_DATA = 2;
    /**
     * Static, so every ElecScale instance reads and writes the same status. It starts as CONNECT.
     * handleReportDeviceStatus can move it to DISCONNECT, the heartbeat to CONNECT_NO_DATA, and
     * dealWithData back to CONNECT.
     */
    private static int mCurrentConnectStatus = CONNECT_STATUS_CONNECT;

    /**
     * Node path and vendor/product ids of the node opened on the USB-TTY path. UsbDeviceReceiver
     * compares a detached device against the ids. They are reset before every USB open and on
     * release.
     */
    private String mCurrentDeviceNode = "";
    private int mCurrentIdVendor = 0;
    private int mCurrentIdProduct = 0;
    
    // 称量设备类型
    public static String ELECSCALE_TYPE_COMMON = "COMMON";
    public static String ELECSCALE_TYPE_ACLAS = "ACLAS";
    public static String ELECSCALE_TYPE_TUOLIDUO = "TUOLIDUO";
    public static String ELECSCALE_TYPE_TSCALE = "TSCALE";
    public static String ELECSCALE_TYPE_XK3118T1 = "XK3118T1";
    public static String ELECSCALE_TYPE_TX60 = "TX60";
    
    public static int ELEC_TYPE_COMMON = 0;
    public static int ELEC_TYPE_ACLAS = 1;
    public static int ELEC_TYPE_TUOLIDUO = 2;
    public static int ELEC_TYPE_TSCALE = 3;
    public static int ELEC_TYPE_XK3118T1 = 4;
    public static int ELEC_TYPE_TX60 = 5;
    
    
    /**
     * Holds what a caller configured. Apart from logging, it only controls the TUOLIDUO init
     * command and the TUOLIDUO minimum length.
     */
    private int mCurrentElecScaleType = ELEC_TYPE_COMMON;
    
    /**
     * Set by each successfully parsed frame. It controls the no-argument zero and peel methods,
     * the XK3118T1 and TX60 minimum lengths, and which field getStableStatusFromReportString
     * returns.
     */
    private int mCurrentDataType = ELEC_TYPE_COMMON;
    
    
    public static int ELEC_ACLAS_SEND_CMD_ZERO = 0x00;
    public static int ELEC_ACLAS_SEND_CMD_PEEL = 0x01;
    
    public static int ELEC_TSCALE_SEND_CMD_ZERO = 0x02;
    public static int ELEC_TSCALE_SEND_CMD_PEEL = 0x03;
    
    /**
     * Written once by startTask right after a new ReadThread starts, and only when the configured
     * type is ELEC_TYPE_TUOLIDUO.
     */
    private byte[] initDataTuoLiDuo =
    {   
         (byte) 0x04,
         (byte) 0x02,
         (byte) 0x31,
         (byte) 0x30,
         (byte) 0x03,
    };
    

    private byte[] aclasZeroData =
    {
         (byte) 0xfd,
    };
    
    private byte[] aclasPeelData =
    {
         (byte) 0xfe,
    };
    
    // A8 FF 80 03 01 00 01 9C
    private final byte[] zeroDataProtocolTScale = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, (byte) 0x03, (byte) 0x01, (byte) 0x00, (byte) 0x01, (byte) 0x9C};

    // A8 FF 80 04 01 00 84 0C
    private final byte[] peelDataProtocolTScale = {(byte) 0xA8, (byte) 0xFF, (byte) 0x80, (byte) 0x04, (byte) 0x01, (byte) 0x00, (byte) 0x84, (byte) 0x0C};

    
    
    
    /**
     * Used only in the log lines of the no-argument zero and peel methods. Any value other than
     * ACLAS, TUOLIDUO or TSCALE, including XK3118T1 and TX60, maps to the COMMON name.
     */
    private String matchDataTypeIntToString(int dataType)
    {
        if (ELEC_TYPE_ACLAS == dataType)
        {
            return ELECSCALE_TYPE_ACLAS;
        }
        else if (ELEC_TYPE_TUOLIDUO == dataType)
        {
            return ELECSCALE_TYPE_TUOLIDUO;
        }
        else if (ELEC_TYPE_TSCALE == dataType)
        {
            return ELECSCALE_TYPE_TSCALE;
        }
        else
        {
            return ELECSCALE_TYPE_COMMON;
        }
        
    }
    
    /**
     * Called by startTask after the new read thread is running, so anything the scale sends back
     * is read by that thread. A write failure is only logged, and startTask still returns true.
     */
    private void sendTuoLiDuoInitData()
    {
        if (null != mOutputStream)
        {
            Log.d(TAG, "sendTuoLiDuoInitData --> 0x04, 0x02, 0x31, 0x33, 0x03 ");
            try
            {
                // 脱力多输出
                mOutputStream.write(initDataTuoLiDuo);
            }
            catch (IOException e)
            {
                Log.e(TAG, "sendTuoLiDuoInitData IOException");
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "sendTuoLiDuoInitData mOutputStream is null, so ignore.");
        }
    }

    /**
     * Shared by both zero and peel entry points. An unknown selector writes nothing. A missing
     * output stream or an IOException is logged and not passed back to the caller.
     */
    private void sendAclasData(int sendType)
    {
        if (null != mOutputStream)
        {
            try
            {
                // A&CLAS输出
                if (ELEC_ACLAS_SEND_CMD_ZERO == sendType)
                {
                    mOutputStream.write(aclasZeroData);
                }
                else if (ELEC_ACLAS_SEND_CMD_PEEL == sendType)
                {
                    mOutputStream.write(aclasPeelData);
                }
                else
                {
                    Log.w(TAG, "sendAclasData sendType unknown.");
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "sendAclasData IOException");
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "sendAclasData mOutputStream is null, so ignore.");
        }
    }

    /**
     * Writes one of the two eight-byte TSCALE command arrays. As with sendAclasData, failures are
     * not returned, so callers cannot tell whether the command reached the scale.
     */
    private void sendTScaleData(int sendType)
    {
        if (null != mOutputStream)
        {
            try
            {
                // 友声零售电子秤输出
                if (ELEC_TSCALE_SEND_CMD_ZERO == sendType)
                {
                    mOutputStream.write(zeroDataProtocolTScale);
                }
                else if (ELEC_TSCALE_SEND_CMD_PEEL == sendType)
                {
                    mOutputStream.write(peelDataProtocolTScale);
                }
                else
                {
                    Log.w(TAG, "sendTScaleData sendType unknown");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            Log.w(TAG, "sendTScaleData mOutputStream is null, so ignore.");
        }
        
    }
    
    
    // 外部调用接口--清零命令
    public void doElecScaleZero(int elecscaleType)
    {
        // Only ACLAS and TSCALE have zero commands. Because the caller names the type, this works
        // before any frame has been parsed, unlike the no-argument overload.
        if (ELEC_TYPE_ACLAS == elecscaleType)
        {
            // 发送清零命令
            sendAclasData(ELEC_ACLAS_SEND_CMD_ZERO);
        }
        else if (ELEC_TYPE_TSCALE == elecscaleType)
        {
            // 发送清零命令
            sendTScaleData(ELEC_TSCALE_SEND_CMD_ZERO);
        }
        else
        {
            Log.w(TAG, "doElecScaleZero elecscaleType: " + elecscaleType + " unknown.");
        }
    }
    

    // 外部调用接口--去皮命令
    public void doElecScalePeel(int elecscaleType)
    {
        // Same dispatch as the zero command. Types other than ACLAS and TSCALE are only logged.
        if (ELEC_TYPE_ACLAS == elecscaleType)
        {
            // 发送去皮命令
            sendAclasData(ELEC_ACLAS_SEND_CMD_PEEL);
        }
        else if (ELEC_TYPE_TSCALE == elecscaleType)
        {
            // 发送去皮命令
            sendTScaleData(ELEC_TSCALE_SEND_CMD_PEEL);
        }
        else
        {
            Log.w(TAG, "doElecScalePeel elecscaleType: " + elecscaleType + " unknown.");
        }
    }
    

    
    // 外部调用接口--清零命令
    public void doElecScaleZero()
    {
        // Uses the type of the last parsed frame, not the configured type. Until the first ACLAS
        // or TSCALE frame arrives, mCurrentDataType is COMMON and the command is only logged.
        int dataType = getElecScaleDataType();
        Log.d(TAG, "doElecScaleZero data type: " + matchDataTypeIntToString(dataType));
        if (ELEC_TYPE_ACLAS == dataType)
        {
            // 发送清零命令
            sendAclasData(ELEC_ACLAS_SEND_CMD_ZERO);
        }
        else if (ELEC_TYPE_TSCALE == dataType)
        {
            // 发送清零命令
            sendTScaleData(ELEC_TSCALE_SEND_CMD_ZERO);
        }
        else
        {
            Log.w(TAG, "doElecScaleZero current data type: " + getElecScaleDataType() + " unknown.");
        }
    }
    

    // 外部调用接口--去皮命令
    public void doElecScalePeel()
    {
        // As with the zero command, a peel is sent only after an ACLAS or TSCALE frame has set
        // mCurrentDataType.
        int dataType = getElecScaleDataType();
        Log.d(TAG, "doElecScalePeel data type: " + matchDataTypeIntToString(dataType));
        if (ELEC_TYPE_ACLAS == dataType)
        {
            // 发送去皮命令
            sendAclasData(ELEC_ACLAS_SEND_CMD_PEEL);
        }
        else if (ELEC_TYPE_TSCALE == dataType)
        {
            // 发送去皮命令
            sendTScaleData(ELEC_TSCALE_SEND_CMD_PEEL);
        }
        else
        {
            Log.w(TAG, "doElecScalePeel current data type: " + getElecScaleDataType() + " unknown.");
        }
    }
    
    
    /**
     * 构造函数所需参数
     */
    public ElecScale(Context context)
    {
        // Only the context is stored. Both Handler fields already exist by now and are bound to
        // the Looper of the constructing thread. The object must therefore be built on a thread
        // with a Looper, and listener callbacks run on that thread.
        mContext = context;
    }

    /**
     * 注册USB插拔广播接收器前要先获取USB Service
     */
    private boolean initService()
    {
        // If this fails, the USB start paths return false before the receiver is registered or the
        // port opened, although the heartbeat thread has already started.
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        
        if (null == mUsbManager)
        {
            Log.d(TAG, "getService USB_SERVICE Fail!");
            return false;
        }
        
        Log.d(TAG, "getService USB_SERVICE Success!");
        
        return true;
    }
    
    private void deinitService()
    {
        mUsbManager = null;
    }
    
    /**
     * 组件设置连接状态
     */
    public void setCurrentConnectStatus(int status)
    {
        // Writes the static status shared by all instances. Nothing is reported to the listener
        // here, so callers follow it with handleReportConnect when the change should be seen.
        mCurrentConnectStatus = status;
    }

    /**
     * 组件获取连接状态
     */
    public int getCurrentConnectStatus()
    {
        return mCurrentConnectStatus;
    }

    /**
     * 处理设备连接状态
    */
    private void handleReportDeviceStatus(boolean connect)
    {
        // Connecting turns heartbeat checking on. Disconnecting turns it off and zeroes the count,
        // so a no-data timeout is counted only while a device is believed present. The status is
        // then set and posted even when no heartbeat thread exists.
        if (mHeartBeatThread != null)
        {
            mHeartBeatThread.setChecking(connect);
            
            if (!connect)
            {
                mHeartBeatThread.defaultHeartBeatTime();
            }
        }
        
        setCurrentConnectStatus(connect ? CONNECT_STATUS_CONNECT : CONNECT_STATUS_DISCONNECT);

        handleReportConnect(getCurrentConnectStatus());
    }
    

    /**
     * 清空保存的Node信息
     */
    private void clearCurrentNodesInfo()
    {
        // Until openDataPort records a new node, UsbDeviceReceiver compares detached devices
        // against these reset ids.
        mCurrentDeviceNode = "";
        mCurrentIdVendor = 0;
        mCurrentIdProduct = 0;
    }
    
   
    private boolean openDataPort()
    {
        // An already open port counts as success without reopening. startTask still restarts the
        // read thread in that case.
        if (mSerialPort != null)
        {
            Log.d(TAG, "openDataPort mSerialPort exist yet.");
            return true;
        }

        try
        {
            String deviceNodePath = null;
            
            // On USB-TTY, the node and its ids come from ElecScaleUtil and are stored only when a
            // node path is present. On DB9, the fixed node from Nodes is used unless Nodes flags
            // it as abnormal.
            if (isInterfaceUSBTTY())
            {
                // 打开前先清空保存的node信息
                clearCurrentNodesInfo();
                
                ElecScaleUtil.NodesInfo nodesInfo = ElecScaleUtil.getDeviceNodeInfoTimes();
                if (null != nodesInfo)
                {
                    Log.d(TAG, "openDataPort ttyUSB IdVendor: " + nodesInfo.idvendor + " IdVendor: " + nodesInfo.idproduct + " devicenode: " + nodesInfo.devicenode);
                    
                    if (null != nodesInfo.devicenode)
                    {
                        deviceNodePath = nodesInfo.devicenode;
                        
                        mCurrentDeviceNode = nodesInfo.devicenode;
                        mCurrentIdVendor = nodesInfo.idvendor;
                        mCurrentIdProduct = nodesInfo.idproduct;
                    }
                }
                else
                {
                    Log.w(TAG, "openDataPort ttyUSB nodesInfo is null.");
                }
            }
            else if (isInterfaceDB9TTY())
            {
                
                String ttyDb9Path = Nodes.getElecScaleTTYDevice();
                if (Nodes.isNodeAbnormalString(ttyDb9Path))
                {
                    Log.w(TAG, "openDataPort ttyDB9 nodesInfo is null.");
                }
                else
                {
                    deviceNodePath = ttyDb9Path;
                    Log.d(TAG, "openDataPort ttyDB9 deviceNodePath: " + deviceNodePath);
                }
            }
            
            // With no node, a disconnected state is reported (when a listener exists) and the
            // method fails without touching the port.
            if (deviceNodePath == null)
            {
                if (mElecScaleListener != null)
                {
                    handleReportDeviceStatus(false);
                }
                
                return false;
            }
            

            // The connected state is reported before the port is opened. If getSerialPort then
            // returns null or throws, the method returns false with the connected report already
            // posted.
            if (mElecScaleListener != null)
            {
                handleReportDeviceStatus(true);
            }
            
            mSerialPortBase = new SerialPortBase();
            // Every scale type and interface is opened at the fixed 9600 baud.
            mSerialPort = mSerialPortBase.getSerialPort(deviceNodePath, DEFAULT_BAUDRATE);
            
            if (mSerialPort != null)
            {
                mInputStream = mSerialPort.getInputStream();
                mOutputStream = mSerialPort.getOutputStream();
            }
        }
        catch (SecurityException e)
        {
            Log.e(TAG, " openDataPort SecurityException ", e);
        }
        catch (IOException e)
        {
            Log.e(TAG, " openDataPort IOException ", e);
        }
        // Exceptions while opening are logged and not rethrown, so the result depends only on
        // whether mSerialPort was set.
        return mSerialPort!=null;
    }

    /**
     * @Title: isDeviceConnection
     * @Description: 判断电子秤是否接入
     */
    public boolean isDeviceConnection()
    {
        // Checks presence, not data flow. DB9 is present when the configured node path is usable,
        // and USB presence is decided by ElecScaleUtil. Neither opens the port or consults the
        // heartbeat status.
        if (isInterfaceDB9TTY())
        {
            return !Nodes.isNodeAbnormalString(Nodes.getElecScaleTTYDevice());
        }
        else
        {
            return ElecScaleUtil.isDeviceConnected();
        }
    }
    
    /**
     * clear data task
     */
    private void stopCurrentThread()
    {
        // Only a thread still flagged as running is stopped. After clearing the flag and
        // interrupting, it polls every 5 ms, at most nine times (about 45 ms), then drops the
        // reference whether or not the thread has ended. A thread that is mid-sleep notices the
        // flag at its next 10 ms tick.
        if (mReadThread != null && mReadThread.isRunning())
        {
            mReadThread.setRunning(false);
            mReadThread.interrupt();

            // 等待线程结束
            int waitCount = 9;
            while (true)
            {
                SystemClock.sleep(5);
                
                --waitCount;

                if (mReadThread.isAlive() && 0 != waitCount)
                {
                    continue;
                }
                
                break;
            }
            
            mReadThread = null;
        }
    }

    /**
     * 清空所有的Handler等待消息
     */
    private void chearCurrentHandler()
    {
        // Drops every queued data, connection and type report not yet delivered, so the listener
        // does not receive readings from a port that is being replaced.
        if (mHandler != null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * creat a new task
     */
    private void startNewTask()
    {
        // startTask stops the previous reader before calling this, so only one thread is tracked
        // in mReadThread.
        mReadThread = new ReadThread();
        mReadThread.start();
    }
    
    /**
     * 启动数据获取任务--兼容USB热插拔
     */
    public boolean startTask()
    {
        Log.d(TAG, "startTask ......");

        // Pending reports are cleared before the open, not after, because openDataPort posts its
        // own connection report, which must survive. A restart therefore discards only reports
        // left over from the previous session.
        chearCurrentHandler();

        if (openDataPort())
        {
            // The old reader is replaced only after the port opens. On failure nothing new is
            // started and false is returned.
            stopCurrentThread();

            startNewTask();
            
            // 处理应用层协议连接 
            if (ELEC_TYPE_TUOLIDUO == getElecScaleType())
            {
                Log.d(TAG, "startTask send TuoLiDuo init command.");
                sendTuoLiDuoInitData();
            }
            
            return true;
        }

        Log.w(TAG, "startTask openDataPort fail!");
        
        return false;
    }
    
    public void releaseSerialPort()
    {
        // Public and callable on its own, but it does not stop ReadThread; stopTask calls
        // stopCurrentThread first. Node ids are cleared only on USB-TTY, since only that path
        // records them.
        if (isInterfaceUSBTTY())
        {
            clearCurrentNodesInfo();
        }
        

        try
        {
            if (null != mInputStream)
            {
                mInputStream.close();
                mInputStream = null;
            }
            
            if (null != mOutputStream)
            {
                mOutputStream.close();
                mOutputStream = null;
            }
            
        }
        catch (IOException e)
        {
            Log.d(TAG, "releaseSerialPort IO error.");
        }
        
        if (null != mSerialPortBase)
        {
            mSerialPortBase.closeSerialPort();
        }

        // Clearing mSerialPort is what makes the next openDataPort open a fresh port instead of
        // returning early.
        mSerialPort = null;        
    }    


    /**
     * 关闭数据获取任务
     */
    private void stopTask()
    {
        Log.d(TAG, "stopTask ......");

        // The reader is asked to stop before the streams close. Queued reports are dropped so
        // nothing from the old session reaches the listener after the stop.
        stopCurrentThread();

        chearCurrentHandler();

        releaseSerialPort();
    }

    /**
     * 清空USB任务Handler的等待消息
     */
    private void chearUsbTaskHandler()
    {
        // Removing all queued USB tasks means each new attach, detach or reset request replaces
        // whatever was pending rather than adding to it.
        if (mUsbTaskHandler != null)
        {
            mUsbTaskHandler.removeCallbacksAndMessages(null);
        }
    }
    
    /**
     * @ClassName: ReadThread
     * @Description: 读取数据使用线程
     */
    private class ReadThread extends Thread
    {
        // 线程运行状态
        private boolean running = true;
        
        // 读线程单位等待毫秒数
        private int READTHREAD_SLEEP_UNIT = 10;

        // 读线程默认等待时间值
        private int READTHREAD_SLEEP_DEFAULT_VALUE = 100;
        
        // 读线程等待时间值
        private int READTHREAD_SLEEP_VALUE = 30;
        
        // 无数据时的线程等待时间值
        private int READTHREAD_SLEEP_NO_DATA_VALUE = 60;
        
        // 读线程读缓冲大小
        private int READ_BUFFER_SIZE = 4096;
        
        // 临时存放读出的数据的有效数据区长度最大值
        private int READ_VALID_BUFFER_MAX = 2048;

        /**
         * Reads whatever is available into one 4096-byte buffer, after the bytes kept from earlier
         * reads, and offers the whole collected region to dealWithData each time. A matched frame
         * clears the buffer, while an unmatched partial frame stays so the next read can complete
         * it. The loop ends on interrupt, when running is cleared, or when the port is released.
         * On USB-TTY an IOException also schedules a port reset.
         */
        @Override
        public void run()
        {
            super.run();

            boolean dealResult = false;
            int size = 0;
            // 临时存放读到的数据
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            // 临时存放读到的数据的有效数据区的长度
            int validBufferSize = 0;
            
            try
            {
                // available() is polled instead of blocking in read, so the loop can check running
                // between polls. When no data is waiting, it sleeps 60 ms per pass.
                while (!isInterrupted() && running)
                {
                    // 设备无连接或中途被拔掉时结束线程
                    if (mInputStream == null)
                    {
                        return;
                    }

                    if (mInputStream.available() > 0)
                    {
                        // 使用固定大小缓冲，多次读取拼接后再解析
                        size = mInputStream.read(buffer, validBufferSize, READ_BUFFER_SIZE - validBufferSize);
                        if (size > 0)
                        {
                            validBufferSize += size;
                            // dealWithData sees every byte gathered since the last match, not just
                            // this read. With the default COMMON types, a 22-byte common frame
                            // split into reads of 10 and 12 bytes is rejected as too short at 10,
                            // then found at offset 0 once 22 bytes are in.
                            dealResult = dealWithData(buffer, validBufferSize);
                            if (dealResult)
                            {
                                // On a match the whole buffer is discarded, including any bytes
                                // that followed the frame. Zero-filling it means
                                // isInvalidDataLegal, which always looks at 22 bytes, cannot be
                                // satisfied by stale bytes past the new data.
                                validBufferSize = 0;
                                for (int i=0; i<READ_BUFFER_SIZE; i++)
                                {
                                    buffer[i]=0;
                                }
                            }
                            
                            // Bytes that never form a frame are capped: once more than 2048 pile
                            // up unmatched, everything is dropped and collection starts over.
                            if (validBufferSize > READ_VALID_BUFFER_MAX)
                            {
                                Log.d(TAG, "ReadThread Clear -> validBufferSize: " + validBufferSize + " larger than " + READ_VALID_BUFFER_MAX);
                                validBufferSize = 0;
                                for (int i=0; i<READ_BUFFER_SIZE; i++)
                                {
                                    buffer[i]=0;
                                }
                            }
                                                     
                            // A pass that read data sleeps 30 ms here and 30 ms again below, about
                            // 60 ms in all, the same as an empty pass.
                            doSleepCount(READTHREAD_SLEEP_VALUE);
                        }
                        
                        doSleepCount(READTHREAD_SLEEP_VALUE);
                    }
                    else
                    {
                        Log.w(TAG, "ReadThread no data receive current, do loop wait...");
                        doSleepCount(READTHREAD_SLEEP_NO_DATA_VALUE);
                    }
                }
            }
            catch (IOException e)
            {
                // Only USB-TTY recovers automatically: the reset is queued on mUsbTaskHandler,
                // which stops and restarts the task after 100 ms. On DB9 the thread just ends, and
                // only the heartbeat reports the silence.
                if (isInterfaceUSBTTY())
                {
                    handleUsbTaskReset();
                }
                Log.e(TAG, "ReadThread IOException e: ", e);
            }
        }
        
        public boolean isRunning()
        {
            return running;
        }

        public void setRunning(boolean _running)
        {
            running = _running;
        }
        
        
        /**
         * Sleeps in 10 ms ticks so a stop request is noticed within one tick: 30 ms gives 3 ticks
         * and 60 ms gives 6. The first tick always runs, even if running has already been cleared.
         */
        public void doSleepCount(int sleepTimeMs)
        {
            int sleepCount = sleepTimeMs / READTHREAD_SLEEP_UNIT; 

            do
            {
                SystemClock.sleep(READTHREAD_SLEEP_UNIT);

            } while(0 != --sleepCount && running);
        }
        
        /**
         * 16进制打印调试数据
         */
        public void dumpBuffer(byte[] buffer, int dumpSize)
        {
            // Logs the first dumpSize bytes, each formatted by Util.filterHexByteToString. A size
            // of zero or less logs nothing.
            if (dumpSize > 0)
            {
                Log.d(TAG, "dumpBuffer dumpSize: " + dumpSize);
                
                String dataString = "";
                
                for (int i=0; i<dumpSize; i++)
                {
                    dataString += "0x" + Util.filterHexByteToString(buffer[i]) + ", ";
                }
                Log.d(TAG, "dumpBuffer buffer--> " + dataString);
            }
        }
    }

    /**
     * 上报称量数据
     */
    private void handleReportData(String value)
    {
        // Reports are posted rather than delivered directly because dealWithData runs on
        // ReadThread; the Handler then calls the listener on its own thread. An empty string is
        // dropped here, whereas handleAllValueDefault posts any value without checking.
        if (!"".equals(value))
        {
            if (null != mHandler)
            {
                mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_DATA, value));
            }
            else
            {
                Log.w(TAG, "handleReportData mHandler is null.");
            }
        }
        else
        {
            Log.w(TAG, "handleReportData value is null.");
        }
    }

    /**
     * 上报默认值数据
     */
    private void handleAllValueDefault(String value)
    {
        if (null != mHandler)
        {
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_DATA, value));
        }
        else
        {
            Log.w(TAG, "handleAllValueDefault mHandler is null.");
        }
    }
    
    /**
     * onDeviceConnect上报连接状态
     */
    private void handleReportConnect(int value)
    {
        if (null != mHandler)
        {
            // The status travels in arg1, which mHandler passes to onDeviceConnect.
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_CONNECT, value, 0));
        }
        else
        {
            Log.w(TAG, "handleReportConnect mHandler is null.");
        }
    }
    
    /**
     * 上报设备类型
     */
    private void handleReportElecScaleType(String value)
    {
        if (null != mHandler)
        {
            mHandler.sendMessage(mHandler.obtainMessage(ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE, value));
        }
        else
        {
            Log.w(TAG, "handleReportElecScaleType mHandler is null.");
        }
    }
    
    
    /**
     * @ClassName: ElecScale.mHandler
     * @Description: 数据处理的 handler 以主线程的形式回调应用程序中的方法
     */
    private Handler mHandler = new Handler()
    {
        // Dispatches the three report kinds by msg.what. When no listener is set, the message is
        // consumed without effect, so reports posted before a listener exists are lost, not held.
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == ELECSCALE_HANDLE_REPORT_DATA)
            {
                if (mElecScaleListener != null)
                {
                    mElecScaleListener.onDataReport((String)msg.obj);
                }
            }
            else if (msg.what == ELECSCALE_HANDLE_REPORT_CONNECT)
            {
                if (mElecScaleListener != null)
                {
                    mElecScaleListener.onDeviceConnect(msg.arg1);
                }
            }
            else if (msg.what == ELECSCALE_HANDLE_REPORT_ELECSCALE_TYPE)
            {
                if (mElecScaleListener != null)
                {
                    mElecScaleListener.onDeviceElecScaleType((String)msg.obj);
                }
            }
            else
            {
                Log.w(TAG, "mHandler handleMessage message unknown.");
            }      
        }
    };
    
    /**
     * USB插入后在主线程中处理任务开关
     */
    private void handleUsbTaskAttached()
    {
        chearUsbTaskHandler();
        
        // The attach task is delayed 100 ms. Because the queue is cleared first, a burst of attach
        // events within that window leads to a single startTask.
        mUsbTaskHandler.sendEmptyMessageDelayed(ELECSCALE_HANDLE_TASK_USB_ATTACHED, ELECSCALE_HANDLE_TASK_USB_DELAY_TIME);
    }
    
    /**
     * USB拔出后在主线程中处理任务开关
     */
    private void handleUsbTaskDetached()
    {
        chearUsbTaskHandler();
        
        // The detach task is not delayed, and clearing the queue first cancels any pending attach
        // or reset that has not run yet.
        mUsbTaskHandler.sendEmptyMessage(ELECSCALE_HANDLE_TASK_USB_DETACHED);
    }
    
    /**
     * USB断电重连时重启数据获取任务
     */
    private void handleUsbTaskReset()
    {
        chearUsbTaskHandler();
        
        // Shared by the read thread's IOException path, the heartbeat and detach handling. Each
        // call clears the queue, so several resets within 100 ms collapse into one stop and start.
        mUsbTaskHandler.sendEmptyMessageDelayed(ELECSCALE_HANDLE_TASK_USB_RESET, ELECSCALE_HANDLE_TASK_USB_DELAY_TIME);
    }
    
    /**
     * @ClassName: ElecScale.mUsbTaskHandler
     * @Description: USB插拔时在主线程中处理获取数据线程的开关
     */
    private Handler mUsbTaskHandler = new Handler()
    {
        // All port opening and closing caused by USB events or resets runs here on the Handler's
        // thread, so these transitions happen one after another. A reset is stopTask followed by
        // startTask, which gives a fresh port, a fresh reader and cleared reports.
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == ELECSCALE_HANDLE_TASK_USB_ATTACHED)
            {
                startTask();
            }
            else if (msg.what == ELECSCALE_HANDLE_TASK_USB_DETACHED)
            {
                stopTask();
            }
            else if (msg.what == ELECSCALE_HANDLE_TASK_USB_RESET)
            {
                stopTask();
                startTask();
            }
            else
            {
                Log.w(TAG, "mUsbTaskHandler handleMessage message unknown. msg.what: " + msg.what);
            }
        }
    };
    
    
    /**
     * 日志辅助用：返回字节的16进制String值
     */
    private String filterHexByteToString(byte data)
    {
        // Setting the upper 24 bits forces an eight-digit hex string, and substring(6) keeps the
        // last two digits. So 0x0A gives "0a" and 0xFF gives "ff", where a plain toHexString of
        // 0x0A would give "a".
        return Integer.toHexString(0xffffff00 | (data & 0xFF)).substring(6);
    }
  
    /**
     * 过滤正则表达式之外的字符串方法
     */
    private String filterOutPatternString(String src, Pattern pattern)
    {
        // Removes every match of the pattern, so the pattern names what to drop. INVISABLE strips
        // whitespace; ELECSCALENUMBER strips everything except digits, '_' and '-'. A null source
        // yields "", which the emptiness checks treat as no value.
        String result = "";
        
        if (null != src)
        {
            Matcher m = pattern.matcher(src);
            result = m.replaceAll("");
        }

        return result;
    }


    
    
    
    /**
     * 判断称量值是否为负数
     */
    private boolean isWeightValueMinus(byte[] singleData)
    {
        if (singleData[ELECSCALE_SINGLE_DATA_INDEX_MINUS] == (byte) (ELECSCALA_SINGLE_DATA_VALUE_MINUS))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断称量值是否为空
     */
    private boolean isWeightValueNull(byte[] singleData)
    {
        // A field counts as empty when no digit, '_' or '-' survives filtering. For example "  .
        // " filters to "" and is empty, while "0.000" keeps "0000" and is not. It reads bytes 0–4,
        // which also fits the seven-byte weight-only copy.
        String weightString = filterOutPatternString(filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT), INVISABLE), ELECSCALENUMBER);
        if("".equals(weightString))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断单价是否为空
     */
    private boolean isUnitPriceValueNull(byte[] singleData)
    {
        String unitPriceString = filterOutPatternString(filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE, ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE), INVISABLE), ELECSCALENUMBER);
        if("".equals(unitPriceString))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断总金额是否为空
     */
    private boolean isTotalPriceValueNull(byte[] singleData)
    {
        String totalPriceString = filterOutPatternString(filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE, ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE), INVISABLE), ELECSCALENUMBER);
        if("".equals(totalPriceString))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断称量值是否为空格
     */
    private boolean isWeightValueSpace(byte[] singleData)
    {
        // Every weight byte must be 0x20. A field mixing spaces and dots is empty by
        // isWeightValueNull but not blank here, and that difference decides between reporting zero
        // and dropping the frame.
        for (int i = ELECSCALE_SINGLE_DATA_INDEX_WEIGHT; i < ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT; i++)
        {
            if (!(singleData[i] == (byte) (ELECSCALA_SINGLE_DATA_VALUE_SPACE)))
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * 判断单价是否为空格
     */
    private boolean isUnitPriceValueSpace(byte[] singleData)
    {
        for (int i = ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE; i < ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE + ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE; i++)
        {
            if (!(singleData[i] == (byte) (ELECSCALA_SINGLE_DATA_VALUE_SPACE)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断总金额是否为空格
     */
    private boolean isTotalPriceValueSpace(byte[] singleData)
    {
        for (int i = ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE; i < ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE + ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE; i++)
        {
            if (!(singleData[i] == (byte) (ELECSCALA_SINGLE_DATA_VALUE_SPACE)))
            {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * 获取称量重量
     */
    public String getWeightFromReportString(String reportString)
    {
        // String.split takes "&&" as a regex, but '&' has no special meaning, so it splits on the
        // literal pair. For example "01.23&&03.50&&04.305" yields the weight "01.23". A null
        // reportString throws.
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (tempValue.length > ELECSCALE_SPLIT_ARRAY_WEIGHT)
        {
            return tempValue[ELECSCALE_SPLIT_ARRAY_WEIGHT];
        }
        else
        {
            return "";
        }
    }
    
    
    /**
     * 获取称量单价
     */
    public String getUnitPriceFromReportString(String reportString)
    {
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (tempValue.length > ELECSCALE_SPLIT_ARRAY_UNITPRICE)
        {
            return tempValue[ELECSCALE_SPLIT_ARRAY_UNITPRICE];
        }
        else
        {
            return "";
        }
    }

    /**
     * 获取称量总金额
     */
    public String getTotalPriceFromReportString(String reportString)
    {
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (tempValue.length > ELECSCALE_SPLIT_ARRAY_TOTALPRICE)
        {
            return tempValue[ELECSCALE_SPLIT_ARRAY_TOTALPRICE];
        }
        else
        {
            return "";
        }
    }

    /**
     * 获取称量重量稳定状态
     */
    public String getStableStatusFromReportString(String reportString)
    {
        // The status field's index depends on which layout produced the last frame. ACLAS, TSCALE
        // and TX60 reports carry it at index 3. For common, weight-only, TUOLIDUO and XK3118T1
        // data "" is returned, since their reports have no status field.
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (mCurrentDataType == ELEC_TYPE_TSCALE)
        {
            if (tempValue.length > ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE)
            {
                return tempValue[ELECSCALE_SPLIT_ARRAY_STATUS_TSCALE];
            }
        }
        else if (mCurrentDataType == ELEC_TYPE_ACLAS)
        {
            if (tempValue.length > ELECSCALE_SPLIT_ARRAY_STATUS)
            {
                return tempValue[ELECSCALE_SPLIT_ARRAY_STATUS];
            }            
        }
        else if (mCurrentDataType == ELEC_TYPE_TX60)
        {
            if (tempValue.length > ELECSCALE_SPLIT_ARRAY_STATUS)
            {
                return tempValue[ELECSCALE_SPLIT_ARRAY_STATUS];
            }            
        }
        
        return "";
    }    
    
    
    
    /**
     * 生成上报数据
     */
    private String generateReportString(byte[] singleData, boolean weightOnly)
    {
        // Each field is spliced into the default string: its whitespace-stripped text is
        // left-padded with the default's zeros to the field width, and the rest of the default
        // follows. Dots and signs are kept. Weight " 1.23", unit price " 3.50" and total " 4.305"
        // give "01.23&&03.50&&04.305". With weightOnly, only the first field is replaced, leaving
        // "&&00000&&000000".
        String reportString = DEFAULT_REPORT_DATE_VALUE;
        
        String weightString = filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT), INVISABLE);
        reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT + ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT - weightString.length()) + weightString + reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_1, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
        if (!weightOnly)
        {
            String unitPriceString = filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE, ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE), INVISABLE);
            String totalPriceString = filterOutPatternString(new String(singleData, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE, ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE), INVISABLE);
            // The unit price splice keeps the first 12 minus length characters; for "3.50" that is
            // "01.23&&0", followed by the tail from index 12. The total splice keeps 20 minus
            // length characters and needs no tail, because the total ends the string.
            reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE + ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE - unitPriceString.length()) + unitPriceString + reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_2, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
            reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE + ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE - totalPriceString.length()) + totalPriceString;
        }
        
        return reportString;

    }
    
    /**
     * 单条单价/重量数据处理（理论上非空格和默认合法数据）
     */
    private void doWithSingleData(byte[] singleData)
    {
        // Called only from dealWithData, which always copies exactly 22 bytes, so the length test
        // always passes there. There are three outcomes. If every field carries digits, a
        // formatted report is sent. If all three fields are pure spaces, the all-zero default is
        // sent. Any other mix is dropped with a log. Only the first two set the data type to
        // COMMON.
        int singleDataLength = singleData.length;
        if (ELECSCALE_SINGLE_DATA_LENGTH_TOTAL == singleDataLength)
        {
            if (isWeightValueNull(singleData) || isUnitPriceValueNull(singleData) || isTotalPriceValueNull(singleData))
            {
                if (isWeightValueSpace(singleData) && isUnitPriceValueSpace(singleData) && isTotalPriceValueSpace(singleData))
                {
                    // 全部为空格时报零
                    Log.d(TAG, "doWithSingleData Weight & Price Value all 0x20, compliant with MaiKun report zero.");
                    handleAllValueDefault(DEFAULT_REPORT_DATE_VALUE);
                    handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
                    setElecScaleDataType(ELEC_TYPE_COMMON);
                }
                else
                {
                    Log.d(TAG, "doWithSingleData Weight or Price Value is Null.");
                }
            }
            else
            {
                handleReportData(generateReportString(singleData, false));
                handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
                setElecScaleDataType(ELEC_TYPE_COMMON);

            }
        }
        else
        {
            Log.d(TAG, "doWithSingleData data length should be:(" + ELECSCALE_SINGLE_DATA_LENGTH_TOTAL + ") but is: (" + singleDataLength + ")");
        }
    }

    /**
     * 收到只有称量重量的数据时仅处理有重量数据（理论上非空格和默认合法数据）
     */
    private void doWithWeightOnlySingleData(byte[] weightOnlySingleData)
    {
        // Mirrors doWithSingleData for the seven-byte copy. A blank weight is reported as the
        // short "00000" rather than the 20-character default. A real weight yields the full
        // 20-character string with zero prices.
        int weightOnlySingleDataLength = weightOnlySingleData.length;
        if (ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL == weightOnlySingleDataLength)
        {
            if (isWeightValueNull(weightOnlySingleData))
            {
                if (isWeightValueSpace(weightOnlySingleData))
                {
                    // 全部为空格时报零
                    Log.d(TAG, "doWithWeightOnlySingleData Weight Value all 0x20, compliant with MaiKun report zero.");
                    handleAllValueDefault(DEFAULT_REPORT_WEIGHT_ONLY_DATE_VALUE);
                    handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
                    setElecScaleDataType(ELEC_TYPE_COMMON);

                }
                else
                {
                    Log.d(TAG, "doWithWeightOnlySingleData Weight Value is Null.");
                }
            }
            else
            {
                handleReportData(generateReportString(weightOnlySingleData, true));
                handleReportElecScaleType(ELECSCALE_TYPE_COMMON);
                setElecScaleDataType(ELEC_TYPE_COMMON);
            }
        }
        else
        {
            Log.d(TAG, "doWithWeightOnlySingleData data length should be:(" + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL + ") but is: (" + weightOnlySingleDataLength + ")");
        }
    }
    
    /**
     * 判断数据是否只由回车、换行、空格、负号和零组成
     */
    private boolean isInvalidDataLegal(byte[] data)
    {
        // Checks the first 22 bytes of the buffer, not a frame at some offset, whatever the buffer
        // size. A scale sending blank or zero output still resets the heartbeat this way, even
        // though dealWithData then returns false.
        for (int i = 0; i < ELECSCALE_SINGLE_DATA_LENGTH_TOTAL; i++)
        {
            if (ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 != (data[i] & 0xFF)
                 && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 != (data[i] & 0xFF)
                 && ELECSCALA_SINGLE_DATA_VALUE_SPACE != (data[i] & 0xFF)
                 && ELECSCALA_SINGLE_DATA_VALUE_MINUS != (data[i] & 0xFF)
                 && ELECSCALA_SINGLE_DATA_VALUE_ZERO != (data[i] & 0xFF)
               )
            {
                return false;
            }
        }
        
        Log.d(TAG, "isInvalidDataLegal true.");
        
        return true;
    }
    
    
    
    
    
    
    /**
     * 根据小数点位置判断是否达到100KG
     */
    private boolean isAclasDataLarger100KG(byte[] aclesData)
    {
        // Works on a copied 17-byte frame, while the WithOffset variant checks the live buffer
        // during detection. Both test index 7 for '.'.
        if (ELEC_ACLAS_DATA_DOG == (aclesData[ELEC_ACLAS_DATA_INDEX_DOG_1] & 0xFF))
        {
            return true;
        }
        return false;
    }
    
    
    private boolean isAclasDataLarger100KGWithOffset(byte[] data, int offset)
    {
        if (ELEC_ACLAS_DATA_DOG == (data[offset + ELEC_ACLAS_DATA_INDEX_DOG_1] & 0xFF))
        {
            return true;
        }
        return false;
    }

    
    /**
     * Requires ',' at both 6 and 9. It checks neither start bytes nor status, so the Taiwan
     * alternative in dealWithData matches on these separators and the end bytes at 14–15 alone.
     */
    private boolean isAclasDataTaiwanJin(byte[] data, int offset)
    {
        if (ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT == (data[offset + ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_1] & 0xFF) 
              && ELEC_ACLAS_DATA_TAIWAN_DECIMAL_POINT == (data[offset + ELEC_ACLAS_DATA_INDEX_TAIWAN_DECIMAL_POINT_2] & 0xFF))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Compares raw signed bytes. This is exact because 0x03 and 0x04 are below 0x80, so they need
     * no masking.
     */
    private boolean isAclasDataSpecialG(byte[] aclesData)
    {
        if (ELEC_ACLAS_DATA_ELB_1 == aclesData[ELEC_ACLES_DATA_INDEX_SPEC_ELB_1] && ELEC_ACLAS_DATA_ELB_2 == aclesData[ELEC_ACLES_DATA_INDEX_SPEC_ELB_2])
        {
            return true;
        }
        
        return false;
    }

    private boolean isAclasDataSpecialGWithOffset(byte[] data, int offset)
    {
        if (ELEC_ACLAS_DATA_ELB_1 == (data[offset + ELEC_ACLES_DATA_INDEX_SPEC_ELB_1] & 0xFF) && ELEC_ACLAS_DATA_ELB_2 == (data[offset + ELEC_ACLES_DATA_INDEX_SPEC_ELB_2] & 0xFF))
        {
            return true;
        }
        
        return false;
    }

    
    
    /**
     * 判断称量值是否为空
     */
    private boolean isAclasDataNull(byte[] aclesData)
    {
        // A status other than S, U or F makes the frame empty at once. Otherwise bytes 4–9 must
        // still hold a digit or '-' after filtering. In the Taiwan layout those bytes include the
        // ',' separators, which the filter removes.
        if (ELEC_ACLAS_DATA_STATUS_UNSTABLE != (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                && ELEC_ACLAS_DATA_STATUS_STABLE != (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                && ELEC_ACLAS_DATA_STATUS_ERROR != (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                )
        {
            Log.w(TAG, "isAclasDataNull data status unknown --> " + (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF));
            return true;
        }
        
        String aclasDataString = filterOutPatternString(filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_DATA, ELEC_ACLAS_DATA_LENGTH_DATA), INVISABLE), ACLASELECSCALENUMBER);
        if("".equals(aclasDataString))
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * 判断单位是否为KG
     */
    private boolean isAclasUnitKG(byte[] aclesData)
    {
        // Accepts "kg" at either position after stripping whitespace and ignoring case, so "KG" at
        // 10–11 or at 11–12 both pass. The second position covers the three-digit-integer layout.
        String aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT), INVISABLE);
        if("kg".equalsIgnoreCase(aclasUnitString))
        {
            return true;
        }
        
        aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_UNIT_1, ELEC_ACLAS_DATA_LENGTH_UNIT), INVISABLE);
        if("kg".equalsIgnoreCase(aclasUnitString))
        {
            return true;
        }     
        
        return false;
    }

    /**
     * 判断单位是否为斤(半斤)
     */
    private boolean isAclasUnitHalfKG(byte[] aclesData)
    {
        // generateAclasReportString tests this after KG and G. A frame is therefore treated as SJ
        // units only when neither of those matched.
        String aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT), INVISABLE);
        if("sj".equalsIgnoreCase(aclasUnitString))
        {
            return true;
        }
        return false;
    }    
    
    /**
     * 判断单位是否为台斤
     */
    private boolean isAclasUnitTaiWanJin(byte[] aclesData)
    {
        String aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_UNIT_1, ELEC_ACLAS_DATA_LENGTH_UNIT), INVISABLE);
        if("tj".equalsIgnoreCase(aclasUnitString))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断单位是否为G
     */
    private boolean isAclasUnitG(byte[] aclesData)
    {
        // In the special-G layout the unit is the single byte at 9. Otherwise it is the two bytes
        // at 10–11, which for a space followed by 'g' strip down to "g".
        String aclasUnitString = "";
        
        if (!isAclasDataSpecialG(aclesData))
        {
            aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT), INVISABLE);
        }
        else
        {
            aclasUnitString = filterOutPatternString(new String(aclesData, ELEC_ACLAS_DATA_INDEX_SPEC_UNIT, ELEC_ACLAS_DATA_LENGTH_UNIT_SPEC), INVISABLE);        
        }
        
        
        if("g".equalsIgnoreCase(aclasUnitString))
        {
            return true;
        }
        return false;
    }
    
    
    /**
     * 解析A&CLAS称重仪表稳定状态标识符
     */
    private String getAclasStatus(byte[] aclesData)
    {
        // Any status other than S or U becomes "F". doWithAclasData reaches this point only with F
        // among the other values, because isAclasDataNull rejects anything else.
        // generateAclasReportString treats "F" as a reason to prefix "-".
        if (ELEC_ACLAS_DATA_STATUS_STABLE == (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF))
        {
            return "S";
        }
        else if (ELEC_ACLAS_DATA_STATUS_UNSTABLE == (aclesData[ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF))
        {
            return "U";
        }
        else
        {
            return "F";
        }
    }
    
    
    /**
     * 解析上海友声称重仪表稳定状态标识符
     */
    private String getTScaleStatus(byte[] mTScaleData)
    {
        // Reads two bytes: 'S','T' means stable and 'U','S' means unstable. Any other pair gives
        // "F".
        if (ELEC_TSCALE_DATA_STATUS_VALUE_S == (mTScaleData[ELEC_TSCALE_DATA_INDEX_STATUS] & 0xFF) 
             && ELEC_TSCALE_DATA_STATUS_VALUE_T == (mTScaleData[ELEC_TSCALE_DATA_INDEX_STATUS + 1] & 0xFF))
        {
            return "S";
        }
        else if (ELEC_TSCALE_DATA_STATUS_VALUE_U == (mTScaleData[ELEC_TSCALE_DATA_INDEX_STATUS] & 0xFF) 
             && ELEC_TSCALE_DATA_STATUS_VALUE_S == (mTScaleData[ELEC_TSCALE_DATA_INDEX_STATUS + 1] & 0xFF))
        {
            return "U";
        }
        else
        {
            return "F";
        }
    }
    
    
    /**
     * 获取自动剥皮状态
     */
    public String getPeelStatusFromReportString(String reportString)
    {
        // Only kg-unit ACLAS reports have fields 4 and 5. For example
        // "012345&&00000&&0000000&&S&&1&&0" splits into six parts, giving peel "1" and overflow
        // "0". Shorter reports give "".
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (tempValue.length > ELECSCALE_SPLIT_ARRAY_PEEL_STATUS)
        {
            return tempValue[ELECSCALE_SPLIT_ARRAY_PEEL_STATUS];
        }
        else
        {
            return "";
        }
    }    
    
    /**
     * 获取超载状态
     */
    public String getOverflowStatusFromReportString(String reportString)
    {
        String tempValue[] = reportString.split(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        if (tempValue.length > ELECSCALE_SPLIT_ARRAY_OVERFLOW_STATUS)
        {
            return tempValue[ELECSCALE_SPLIT_ARRAY_OVERFLOW_STATUS];
        }
        else
        {
            return "";
        }
    }        
    
    /** 
     * 判断 {@param value} 第 {@param position} 位是否为1 
     */  
    private boolean isOne(byte value, int position)  
    {  
        // Position 5 gives the mask 0x20 and position 6 gives 0x40, so for a status byte 0x60 both
        // tests are true. For position 7 the byte mask is negative, but the AND still isolates
        // that bit.
        byte mask = (byte) (1 << position);  
          
        byte result = (byte) (value & mask);  
          
        return result != 0;          
    } 


    /**
     * 获取A&CLAS称重仪表扩展状态
     */
    private String getAclasExtraStatus(byte status)
    {
        // Builds "&&peel&&overflow", already starting with the delimiter so it can be appended to
        // a finished report. A status byte of 0x20 gives "&&1&&0".
        boolean peelStatus = isOne(status, 5);
        
        boolean overflowStatus = isOne(status, 6);
        
        StringBuffer buffer = new StringBuffer(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        buffer.append(peelStatus ? "1" : "0");
        
        buffer.append(DEFALUT_TOTALPRICE_DATA_DELIMITER);
        
        buffer.append(overflowStatus ? "1" : "0");
        
        return buffer.toString();
    }
    
    
    /**
     * 生成A&CLAS称重仪表上报数据字符串
     */
    private String generateAclasReportString(byte[] aclesData)
    {
        // The unit decides which bytes form the number, and every branch produces whole grams with
        // no decimal point. For example "12.345" kg becomes "12345", and SJ and TJ go through the
        // converters. An unrecognised unit leaves the number empty, which is reported as "000000".
        String reportString = DEFAULT_ACLAS_REPORT_DATE_VALUE;
        String aclasDataString = "";
        
        String aclasSymbol = "";
        
        String aclasExtraStatus = null;

        if (isAclasUnitKG(aclesData))
        {
            if (isAclasDataLarger100KG(aclesData))
            {
                // Three integer bytes at 4–6 and three decimal bytes at 8–10 give six digits, so
                // "123.456" becomes "123456" and fills the weight field with no padding. The extra
                // status comes from byte 16.
                aclasDataString = filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER_1), INVISABLE) + filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL_1, ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL), INVISABLE);
                
                aclasExtraStatus = getAclasExtraStatus(aclesData[ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT_LARGE]);
            }
            else
            {
                aclasDataString = filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_KG_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_KG_INTEGER), INVISABLE) + filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_KG_DECIMAL, ELEC_ACLAS_DATA_LENGTH_DATA_KG_DECIMAL), INVISABLE);
                
                aclasExtraStatus = getAclasExtraStatus(aclesData[ELEC_ACLAS_DATA_INDEX_STATUS_WEIGHT]);
            }
        }
        else if (isAclasUnitG(aclesData))
        {
            if (!isAclasDataSpecialG(aclesData))
            {
                aclasDataString = filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_G, ELEC_ACLAS_DATA_LENGTH_DATA_G), INVISABLE);
            }
            else
            {
                aclasDataString = filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_G_SPEC, ELEC_ACLAS_DATA_LENGTH_DATA_G), INVISABLE);
            }
        }
        else if (isAclasUnitHalfKG(aclesData))
        {
            // Whitespace is stripped from each part, then everything except digits, '_' and '-' is
            // dropped before conversion.
            aclasDataString = convertSJToG(filterOutPatternString(filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_SJ_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_SJ_INTEGER), INVISABLE) + filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_SJ_DECIMAL, ELEC_ACLAS_DATA_LENGTH_DATA_SJ_DECIMAL), INVISABLE), ACLASELECSCALENUMBER));
        }
        else if (isAclasUnitTaiWanJin(aclesData))
        {
            aclasDataString = convertTJToG(filterOutPatternString(filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_TJ_INTEGER, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_INTEGER), INVISABLE) + filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_1, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_1), INVISABLE) + filterOutPatternString(new String(aclesData, ELEC_ACLES_DATA_INDEX_DATA_TJ_DECIMAL_2, ELEC_ACLAS_DATA_LENGTH_DATA_TJ_DECIMAL_2), INVISABLE), ACLASELECSCALENUMBER));
        }
        else
        {
            Log.w(TAG, "generateAclasReportString Unit unknown, report origin data.");
        }
        
        String statusString = getAclasStatus(aclesData);
        
        
        
        // A negative sign or error status reports "-" plus the raw digits with no zero padding,
        // e.g. "-12345&&00000&&0000000&&F" before any extra status. The weight field can then
        // differ from six characters. The other branch pads to six, e.g.
        // "012345&&00000&&0000000&&S".
        if (aclesData[ELEC_ACLAS_DATA_INDEX_STA] == (byte) (ELEC_ACLAS_DATA_STA1) || "F".equals(statusString))
        {
            aclasSymbol = "-";
            reportString = aclasSymbol + aclasDataString + reportString.substring(ELEC_ACLAS_REPORT_LENGTH_WEIGHT, ELEC_ACLAS_REPORT_INDEX_LAST) + statusString;
        }
        else
        {
            reportString = aclasSymbol + reportString.substring(ELEC_ACLAS_REPORT_INDEX_WEIGHT, ELEC_ACLAS_REPORT_LENGTH_WEIGHT - aclasDataString.length()) + aclasDataString + reportString.substring(ELEC_ACLAS_REPORT_LENGTH_WEIGHT, ELEC_ACLAS_REPORT_INDEX_LAST) + statusString;            
        }
        
        // The extra status is appended only in the KG branches, where it was computed. G, SJ and
        // TJ reports end with the status letter.
        if (aclasExtraStatus != null)
        {
            reportString = reportString + aclasExtraStatus;
        }
        

        return reportString;
    }
    
    /**
     * Splits from the right: the last digit is multiplied by 3.75, the two before it by 37.5 and
     * the rest by 600. The sum is taken in BigDecimal and rounded half-up to whole grams. For
     * example "12345" gives 12×600 + 34×37.5 + 5×3.75 = 8493.75, which becomes "8494". Fewer than
     * four characters gives "0".
     */
    private String convertTJToG(String weightData)
    {
        if (weightData != null && !weightData.isEmpty() && weightData.length() >= 4)
        {
            String sec = weightData.substring(weightData.length()-1, weightData.length());
            String min = weightData.substring(weightData.length()-3, weightData.length()-1);
            String hour = weightData.substring(0, weightData.length()-3);

            BigDecimal tjValueSec = new BigDecimal(sec);
            BigDecimal tjValueMin = new BigDecimal(min);
            BigDecimal tjValueHour = new BigDecimal(hour);
            
            BigDecimal resultG = tjValueHour.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_HOUR)).add(tjValueMin.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_MIN))).add(tjValueSec.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_TJ_VALUE_SEC))).setScale(0, BigDecimal.ROUND_HALF_UP);
            
            return resultG.toBigInteger().toString();
        }
        else
        {
            return "0";
        }

    }
    
    /**
     * The last two digits are multiplied by 5 and the rest by 500, then rounded half-up to grams.
     * For example "1850" gives 18×500 + 50×5 = 9250, and " 1" plus "50" gives "150", which is 750.
     * At least three characters are needed, so "50" alone yields "0".
     */
    private String convertSJToG(String weightData)
    {
        if (weightData != null && !weightData.isEmpty() && weightData.length() >= 3)
        {
            String min = weightData.substring(weightData.length()-2, weightData.length());
            String hour = weightData.substring(0, weightData.length()-2);
            
            BigDecimal sjValueMin = new BigDecimal(min);
            BigDecimal sjValueHour = new BigDecimal(hour);
            
            BigDecimal resultG = sjValueHour.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_SJ_VALUE_HOUR)).add(sjValueMin.multiply(BigDecimal.valueOf(ELEC_ACLAS_DATA_SJ_VALUE_MIN))).setScale(0, BigDecimal.ROUND_HALF_UP);
            
            return resultG.toBigInteger().toString();
        }
        else
        {
            return "0";
        }

    }
    
    
    /**
     * 单条称量数据处理（理论上非空格和默认合法数据）
     */
    private void doWithAclasData(byte[] aclesData)
    {
        // A frame is reported only when it has a known status, some digits in bytes 4–9 and one of
        // the four units. generateAclasReportString then picks the unit again in the same order:
        // KG, G, SJ, TJ.
        int aclesDataLength = aclesData.length;
        if (ELEC_ACLAS_DATA_LENGTH_TOTAL == aclesDataLength)
        {
            if (!isAclasDataNull(aclesData) && (isAclasUnitKG(aclesData) || isAclasUnitG(aclesData) || isAclasUnitHalfKG(aclesData) || isAclasUnitTaiWanJin(aclesData)))
            {
                handleReportData(generateAclasReportString(aclesData));
                handleReportElecScaleType(ELECSCALE_TYPE_ACLAS);
                setElecScaleDataType(ELEC_TYPE_ACLAS);
            }
            else
            {
                Log.d(TAG, "doWithAclasData aclas data is Null.");
            }
        }
        else
        {
            Log.d(TAG, "doWithAclasData data length should be:(" + ELEC_ACLAS_DATA_LENGTH_TOTAL + ") but is: (" + aclesDataLength + ")");
        }
    }    
    
    
    
    /**
     * 判断脱力多称量值是否为空
     */
    private boolean isTuoliduoWeightValueNull(byte[] tuoliduoData)
    {

        // Empty means bytes 6–10 contain no digit, '_' or '-'. All three fields must carry one for
        // doWithTuoliduoData to report the frame.
        String weightString = filterOutPatternString(filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_WEIGHT, ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT), INVISABLE), ELECSCALENUMBER);
        if("".equals(weightString))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断脱力多单价是否为空
     */
    private boolean isTuoliduoUnitPriceValueNull(byte[] tuoliduoData)
    {
        String unitPriceString = filterOutPatternString(filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE, ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE), INVISABLE), ELECSCALENUMBER);
        if("".equals(unitPriceString))
        {
            return true;
        }
        return false;
    }

    /**
     * 判断脱力多总金额是否为空
     */
    private boolean isTuoliduoTotalPriceValueNull(byte[] tuoliduoData)
    {
        String totalPriceString = filterOutPatternString(filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE, ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE), INVISABLE), ELECSCALENUMBER);
        if("".equals(totalPriceString))
        {
            return true;
        }
        return false;
    }
    

    /**
     * 生成脱力多称重仪表上报数据字符串
     */
    private String generateTuoliduoReportString(byte[] tuoliduoData)
    {
        // Reuses the common report layout: weight padded to five characters, unit price to five
        // and total to six. Weight "4.805", unit price "03.89" and total "18.69" give
        // "4.805&&03.89&&018.69".
        String reportString = DEFAULT_REPORT_DATE_VALUE;
        
        String weightString = filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_WEIGHT, ELEC_TUOLIDUO_DATA_LENGTH_WEIGHT), INVISABLE);
        reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_WEIGHT + ELECSCALE_SINGLE_DATA_LENGTH_WEIGHT - weightString.length()) + weightString + reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_1, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);

        String unitPriceString = filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_UNITPRICE + 1, ELEC_TUOLIDUO_DATA_LENGTH_UNITPRICE), INVISABLE);
        String totalPriceString = filterOutPatternString(new String(tuoliduoData, ELEC_TUOLIDUO_DATA_INDEX_TOTALPRICE, ELEC_TUOLIDUO_DATA_LENGTH_TOTALPRICE), INVISABLE);
        reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_UNITPRICE + ELECSCALE_SINGLE_DATA_LENGTH_UNITPRICE - unitPriceString.length()) + unitPriceString + reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_SPACE_2, ELECSCALE_SINGLE_DATA_LENGTH_DATA_TOTAL);
        reportString = reportString.substring(ELECSCALE_SINGLE_DATA_INDEX_WEIGHT, ELECSCALE_SINGLE_DATA_INDEX_TOTALPRICE + ELECSCALE_SINGLE_DATA_LENGTH_TOTALPRICE - totalPriceString.length()) + totalPriceString;
        
        return reportString;

    }    
    
    
    /**
     * 单条脱力多数据处理（理论上非空格和默认合法数据）
     */
    private void doWithTuoliduoData(byte[] tuoliduoData)
    {
        // Unlike the common layout, an empty field never leads to a zero report here; the frame is
        // only logged and dropped.
        int tuoliduoDataLength = tuoliduoData.length;
        if (ELEC_TUOLIDUO_DATA_LENGTH_TOTAL == tuoliduoDataLength)
        {
            if (isTuoliduoWeightValueNull(tuoliduoData) || isTuoliduoUnitPriceValueNull(tuoliduoData) || isTuoliduoTotalPriceValueNull(tuoliduoData))
            {
                Log.d(TAG, "doWithTuoliduoData Weight or Price Value is Null.");
            }
            else
            {
                handleReportData(generateTuoliduoReportString(tuoliduoData));
                handleReportElecScaleType(ELECSCALE_TYPE_TUOLIDUO);
                setElecScaleDataType(ELEC_TYPE_TUOLIDUO);
            }
        }
        else
        {
            Log.d(TAG, "doWithTuoliduoData data length should be:(" + ELEC_TUOLIDUO_DATA_LENGTH_TOTAL + ") but is: (" + tuoliduoDataLength + ")");
        }
    }    
    

    /**
     * 根据小数点位置判断是否为KG
     */
    private boolean isTScaleKGUnitWithOffset(byte[] mTScaleData, int offset)
    {
        // Decides the kg case from the decimal point at offset 15 of the live buffer alone. The
        // unit letters are read later by isTScaleKgUnit.
        if (ELEC_TSCALE_DATA_DOG == (mTScaleData[offset + ELEC_TSCALE_DATA_INDEX_DOG] & 0xFF))
        {
            return true;
        }
        return false;
    }
    

    /**
     * 判断是否为KG
     */
    private boolean isTScaleKgUnit(byte[] mTScaleData)
    {
        String unitString = filterOutPatternString(new String(mTScaleData, ELEC_TSCALE_DATA_INDEX_UNIT, ELEC_TSCALE_DATA_UNIT_LENGTH), INVISABLE);
        
        if("kg".equalsIgnoreCase(unitString))
        {
            return true;
        }
        
        return false;
    }    
    

    /**
     * 生成上海友声称重仪表上报数据字符串
     */
    private String generateTScaleReportString(byte[] mTScaleData)
    {
        // For example, sign '+', bytes 12–14 "  1" and 16–18 "359" give "1359", padded to
        // "001359", so a stable reading reports "+001359&&00000&&0000000&&S". A blank sign byte
        // strips to nothing. A non-kg unit leaves both weight and sign empty, giving
        // "000000&&00000&&0000000&&" plus the status.
        String reportString = DEFUALT_TSCALE_REPORT_DATA_VALUE;
        String weightString = "";
        String symbolString = "";

        if (isTScaleKgUnit(mTScaleData))
        {
            weightString = filterOutPatternString(new String(mTScaleData, ELEC_TSCALE_DATA_INDEX_WEIGHT_INTEGER, ELEC_TSCALE_DATA_LENGTH_INTEGER), INVISABLE) + filterOutPatternString(new String(mTScaleData, ELEC_TSCALE_DATA_INDEX_WEIGHT_DECIMAL, ELEC_TSCALE_DATA_LENGTH_DECIMAL), INVISABLE);
            
            symbolString = filterOutPatternString(new String(mTScaleData, ELEC_TSCALE_DATA_INDEX_SYMBOL, ELEC_TSCALE_DATA_LENGTH_SYMBOL), INVISABLE);
            
        }
        
        reportString = symbolString + reportString.substring(0, ELEC_TSCALE_REPORT_WEIGHT_LENGTH - weightString.length()) + weightString + reportString.substring(ELEC_TSCALE_REPORT_WEIGHT_LENGTH, ELEC_TSCALE_REPORT_INDEX_LAST) + getTScaleStatus(mTScaleData);
        
        return reportString;
    }
    
    
    /**
     * 上海友声称重仪表数据处理（理论上非空格和默认合法数据）
     */
    private void doWithTScaleData(byte[] mTScaleData)
    {
        int mTScaleDataLength = mTScaleData.length;
        if (ELEC_TSCALE_DATA_LENGTH_TOTAL == mTScaleDataLength)
        {
            // The emptiness test covers bytes 12–18. The '.' among them is removed by filtering,
            // so a frame holding only separators and spaces is dropped.
            if (!isTScaleDataNull(mTScaleData))
            {
                handleReportData(generateTScaleReportString(mTScaleData));
                
                handleReportElecScaleType(ELECSCALE_TYPE_TSCALE);
                setElecScaleDataType(ELEC_TYPE_TSCALE);
            }
            else
            {
                Log.d(TAG, "doWithTScaleData weight value is null");
            }
            
        }
        else
        {
            Log.d(TAG, "doWithTScaleData data length should be:(" + ELEC_TSCALE_DATA_LENGTH_TOTAL + ") but is: (" + mTScaleDataLength + ")");
        }
    }
    
    /**
     * 判断称量值是否为空
     */
    private boolean isTScaleDataNull(byte[] mTScaleData)
    {
        String mTScaleDataString = filterOutPatternString(filterOutPatternString(new String(mTScaleData, ELEC_TSCALE_DATA_INDEX_WEIGHT, ELEC_TSCALE_DATA_LENGTH_WEIGHT), INVISABLE), ELECSCALENUMBER);
        if("".equals(mTScaleDataString))
        {
            return true;
        }
        return false;
    }
    
    //---------------------------------------------------------------------------------
  //XK3118T1 LED称重仪表  =i230.000_(KG)[CR][LF]
    private String generateXK3118T1ReportString(byte[] dataXK3118T1)
    {
        // Builds six characters around the last '.' in indices 1–7. The three before it use '0'
        // for positions before index 1, and the three after it use '0' for positions from index 8
        // on. Bytes 1–7 "12.3400", with the dot at 3, give "012" + "340" = "012340". Bytes are
        // copied without filtering, so spaces stay in the result. With no dot, or on any
        // exception, the result is "0000000".
        String reportString = DEFAULT_XK3118T1_REPORT_DATA_VALUE;
        int dogIndex=-1;
        
        try
        {
            //找到小数点的位置
            for (int i= ELEC_XK3118T1_DATA_INDEX_WEIGHT_1; i <= ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1;i++)
            {
                if (ELEC_XK3118T1_DATA_DOG == (dataXK3118T1[i] & 0xFF))
                {
                    dogIndex=i;
                }                
            }
            if (dogIndex>=0)
            {
                StringBuffer sb = new StringBuffer();
                for (int i = dogIndex-3; i < dogIndex ; i++)
                {
                    if (i < ELEC_XK3118T1_DATA_INDEX_WEIGHT_1)
                    {
                        sb.append('0');
                    }
                    else
                    {
                        sb.append((char)dataXK3118T1[i]);
                    }
                    
                }
                for (int i = dogIndex+1; i < dogIndex + 4 ; i++)
                {
                    if (i < ELEC_XK3118T1_DATA_INDEX_WEIGHT_1+ELEC_XK3118T1_DATA_LENGTH_WEIGHT_1)
                    {
                        sb.append((char)dataXK3118T1[i]);                        
                    }
                    else
                    {
                        sb.append('0');                        
                    }
                }
                reportString = sb.toString();
            }
        }
        catch (Exception e)
        {
            reportString = DEFAULT_XK3118T1_REPORT_DATA_VALUE;            
        }
        
        
        return reportString;
        
    }
    
    
    /**
     * XK3118T1称重仪表数据处理（理论上非空格和默认合法数据）
     */
    private void doWithXK3118T1Data(byte[] dataXK3118T1)
    {
        // Reporting an XK3118T1 frame sets mCurrentDataType, which from then on lowers
        // dealWithData's minimum buffered length to 14.
        int mDataXK3118T1Length = dataXK3118T1.length;
        if (ELEC_XK3118T1_DATA_LENGTH_TOTAL == mDataXK3118T1Length)
        {
            if (!isXK3118T1DataNull(dataXK3118T1))
            {
                handleReportData(generateXK3118T1ReportString(dataXK3118T1));
                
                handleReportElecScaleType(ELECSCALE_TYPE_XK3118T1);
                setElecScaleDataType(ELEC_TYPE_XK3118T1);
            }
            else
            {
                Log.d(TAG, "doWithXK3118T1Data weight value is null");
            }
            
        }
        else
        {
            Log.d(TAG, "doWithXK3118T1Data data length should be:(" + ELEC_XK3118T1_DATA_LENGTH_TOTAL + ") but is: (" + mDataXK3118T1Length + ")");
        }
    }
    
    /**
     * 判断称量值是否为空
     */
    private boolean isXK3118T1DataNull(byte[] dataXK3118T1)
    {
        // Bytes 1–7 must hold a digit or '-'. A field such as "   .   " counts as empty.
        String mXK3118T1DataString = filterOutPatternString(filterOutPatternString(new String(dataXK3118T1, ELEC_XK3118T1_DATA_INDEX_WEIGHT_1, ELEC_XK3118T1_DATA_LENGTH_WEIGHT_TOTAL), INVISABLE), ELECSCALENUMBER);
        if("".equals(mXK3118T1DataString))
        {
            return true;
        }
        return false;
    }
  
    
    
  //  南京甲天下电子股份有限公司 信天翁TX60 W:xxxxxx<CR><LF>
    /**
     * 解析信天翁TX60状态标识符
     */
    private String getTX60Status(byte[] dataTX60)
    {
        // Six recognised letters pass through unchanged. Any other byte is logged in hex and
        // reported as "U", so callers always get one of those six letters.
        if (ELEC_TX60_DATA_STATUS_U == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "U";
        }
        else if (ELEC_TX60_DATA_STATUS_S == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "S";
        }
        else if (ELEC_TX60_DATA_STATUS_O == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "O";
        }
        else if (ELEC_TX60_DATA_STATUS_I == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "I";
        }
        else if (ELEC_TX60_DATA_STATUS_D == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "D";
        }
        else if (ELEC_TX60_DATA_STATUS_C == (dataTX60[ELEC_TX60_DATA_INDEX_STATUS] & 0xFF))
        {
            return "C";
        }
        else
        {
            Log.w(TAG, "getTX60Status unknown status: 0x" + filterHexByteToString(dataTX60[ELEC_TX60_DATA_INDEX_STATUS]));
            return "U";
        }
    }
    
    /**
     * A '+' sign becomes a leading "0" and a '-' stays "-", then the whitespace-stripped weight is
     * appended without padding. Weight bytes " 0.430" with a stable status give
     * "00.430&&00000&&0000000&&S".
     */
    private String generateTX60ReportString(byte[] dataTX60)
    {
        String reportString = DEFAULT_TX60_REPORT_DATA_VALUE;
        String tx60DataString = "";
        String tx60StatusString = "";
        
        
        if (ELEC_TX60_DATA_SYMBOL_PLUS == (dataTX60[ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF))
        {
            tx60DataString = "0" + filterOutPatternString(new String(dataTX60, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT), INVISABLE);
        }
        else if (ELEC_TX60_DATA_SYMBOL_MINUS == (dataTX60[ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF))
        {
            tx60DataString = "-" + filterOutPatternString(new String(dataTX60, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT), INVISABLE);
        }
        
        tx60StatusString = getTX60Status(dataTX60);
        
        reportString = tx60DataString + reportString.substring(ELEC_TX60_DATA_LENGTH_WEIGHT_TOTAL, ELEC_TX60_REPORT_INDEX_LAST) + tx60StatusString;
        
        return reportString;
    }
    
    
    /**
     * 信天翁TX60数据处理
     */
    private void doWithTX60Data(byte[] dataTX60)
    {
        // Reporting a TX60 frame sets mCurrentDataType. From then on, dealWithData's minimum
        // buffered length drops to 11 and getStableStatusFromReportString reads index 3.
        int mDataTX60Length = dataTX60.length;
        if (ELEC_TX60_DATA_LENGTH_TOTAL == mDataTX60Length)
        {
            if (!isTX60DataNull(dataTX60))
            {
                handleReportData(generateTX60ReportString(dataTX60));
                
                handleReportElecScaleType(ELECSCALE_TYPE_TX60);
                setElecScaleDataType(ELEC_TYPE_TX60);
            }
            else
            {
                Log.d(TAG, "doWithTX60Data weight value is null");
            }
            
        }
        else
        {
            Log.d(TAG, "doWithTX60Data data length should be:(" + ELEC_TX60_DATA_LENGTH_TOTAL + ") but is: (" + mDataTX60Length + ")");
        }
    }
    
    /**
     * 判断称量值是否为空
     */
    private boolean isTX60DataNull(byte[] dataTX60)
    {
        String mTX601DataString = filterOutPatternString(filterOutPatternString(new String(dataTX60, ELEC_TX60_DATA_INDEX_WEIGHT, ELEC_TX60_DATA_LENGTH_WEIGHT), INVISABLE), ELECSCALENUMBER);
        if("".equals(mTX601DataString))
        {
            return true;
        }
        return false;
    }
  
    
    
    
    /**
     * 前置过滤：固定长度，固定长度有特征值
     */
    private boolean dealWithData(byte[] data, int size)
    {
        // Returns true only when a frame matched, which tells ReadThread to discard its buffer;
        // false keeps the bytes for the next read. The minimum length depends first on the
        // configured TUOLIDUO type, then on the last data type (XK3118T1 14, TX60 11), and is
        // otherwise 16. Buffers between that minimum and 21 bytes skip the scan and reach only
        // isInvalidDataLegal.
        boolean isGetCorrectData = false;
        
        // 日志用
        int dataLength = size;
        if (ELEC_TYPE_TUOLIDUO == getElecScaleType())
        {
            if (dataLength < ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH)
            {
                Log.w(TAG, "dealWithData ignore the too small 'tuoliduo' data size, data length: " + dataLength + ", parse at least(" + ELECSCALE_PARSE_DATA_DEMAND_TUOLIDUO_LENGTH + ")");
                return false;
            }
        }
        else if (ELEC_TYPE_XK3118T1 == getElecScaleDataType())   //专用于XK3118T1的判断
        {
            if (dataLength < ELEC_XK3118T1_DATA_LENGTH_TOTAL)
            {
                Log.w(TAG, "dealWithData ignore the too small 'xk3118t1' data size, data length: " + dataLength + ", parse at least(" + ELEC_XK3118T1_DATA_LENGTH_TOTAL + ")");
                return false;
            }
        }
        else if (ELEC_TYPE_TX60 == getElecScaleDataType())   //专用于TX60的判断
        {
            if (dataLength < ELEC_TX60_DATA_LENGTH_TOTAL)
            {
                Log.w(TAG, "dealWithData ignore the too small 'tx60' data size, data length: " + dataLength + ", parse at least(" + ELEC_TX60_DATA_LENGTH_TOTAL + ")");
                return false;
            }
        }
        else
        {
            if (dataLength < ELECSCALE_PARSE_DATA_DEMAND_LENGTH)
            {
                Log.w(TAG, "dealWithData ignore the too small 'common' data size, data length: " + dataLength + ", parse at least(" + ELECSCALE_PARSE_DATA_DEMAND_LENGTH + ")");
                return false;
            }
        }
        

        // New arrays are made on each call. Each is filled from offset i and passed to its doWith
        // method, which checks the length again.
        byte[] singleData = new byte[ELECSCALE_SINGLE_DATA_LENGTH_TOTAL];
        byte[] singleDataWeightOnly = new byte[ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL];        
       
        // A&CLAS称重仪表类各重量数据
        byte[] aclesData = new byte[ELEC_ACLAS_DATA_LENGTH_TOTAL];

        // 脱力多称重仪表单条重量记录数据
        byte[] tuoliduoData = new byte[ELEC_TUOLIDUO_DATA_LENGTH_TOTAL];

        // 上海友声零售称重仪表单条重量记录数据
        byte[] mTScaleData = new byte[ELEC_TSCALE_DATA_LENGTH_TOTAL];
        
        // XK3118T1 LED称重仪表
        byte[] mXK3118T1Data = new byte[ELEC_XK3118T1_DATA_LENGTH_TOTAL];

        //南京甲天下电子股份有限公司 信天翁TX60
        byte[] mTX60Data = new byte[ELEC_TX60_DATA_LENGTH_TOTAL];
        
        // Every byte offset tried here is relative to i. The loop bound is sized for the 22-byte
        // common frame; the 24-byte TUOLIDUO frame matches only once all its bytes are in. Layouts
        // are tried in the order written, and the first match is copied out and parsed, so at most
        // one frame is handled per call.
        for (int i = 0; i < dataLength - ELECSCALE_SINGLE_DATA_LENGTH_TOTAL + 1; i++)
        {
            // Common layout: 0x0A at 20, 0x0D at 21 and spaces at 5–6 and 12–13. The last two
            // tests also require that bytes 18 and 19 are not 0x0A and 0x0D, which rejects an
            // offset where the line-end pair would also appear two bytes earlier.
            if ( ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (data[i + ELECSCALE_SINGLE_DATA_INDEX_ENTER] & 0xFF)
                  && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (data[i + ELECSCALE_SINGLE_DATA_INDEX_ENTER + 1] & 0xFF)  // 0x0A 0x0D
                  && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (data[i + ELECSCALE_SINGLE_DATA_INDEX_SPACE_1] & 0xFF)  // 0x20
                  && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (data[i + ELECSCALE_SINGLE_DATA_INDEX_SPACE_1 + 1] & 0xFF)  // 0x20
                  && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (data[i + ELECSCALE_SINGLE_DATA_INDEX_SPACE_2] & 0xFF)  // 0x20
                  && ELECSCALA_SINGLE_DATA_VALUE_SPACE == (data[i + ELECSCALE_SINGLE_DATA_INDEX_SPACE_2 + 1] & 0xFF)  // 0x20
                  
                  // 反向屏蔽
                  && (ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 != (data[i + ELECSCALE_SINGLE_DATA_INDEX_ENTER - 2] & 0xFF))  // 0x0A
                  && (ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 != (data[i + ELECSCALE_SINGLE_DATA_INDEX_ENTER - 1] & 0xFF))  // 0x0D
               )
            {
                for (int j = 0; j < ELECSCALE_SINGLE_DATA_LENGTH_TOTAL; j++)
                {
                    singleData[j] = data[i + j];
                }
                
                doWithSingleData(singleData);
                isGetCorrectData = true;
                break;
            }
            else if ( ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (data[i + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_1] & 0xFF)
                  && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (data[i + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_1_2] & 0xFF)
                  && ELECSCALA_SINGLE_DATA_VALUE_ENTER_1 == (data[i + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_1] & 0xFF)
                  && ELECSCALA_SINGLE_DATA_VALUE_ENTER_2 == (data[i + ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_INDEX_SPACE_2_2] & 0xFF)
               )
            {                
                // The common test runs first at the same offset, so a weight-only match is used
                // only when no common frame starts at i.
                for (int j = 0; j < ELECSCALE_SINGLE_DATA_WEIGHT_ONLY_LENGTH_TOTAL; j++)
                {
                    singleDataWeightOnly[j] = data[i + j + 2];
                }
                
                doWithWeightOnlySingleData(singleDataWeightOnly);
                isGetCorrectData = true;
                break;
            }
            else if ( (ELEC_ACLAS_DATA_SLB_1 == (data[i + ELEC_ACLES_DATA_INDEX_SLB] & 0xFF)
                       && ELEC_ACLAS_DATA_SLB_2 == (data[i + ELEC_ACLES_DATA_INDEX_SLB + 1] & 0xFF)
                       && (ELEC_ACLAS_DATA_STATUS_ERROR == (data[i + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                    		   || ELEC_ACLAS_DATA_STATUS_STABLE == (data[i + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF)
                    		   || ELEC_ACLAS_DATA_STATUS_UNSTABLE == (data[i + ELEC_ACLAS_DATA_INDEX_STATUS] & 0xFF))
                       && (ELEC_ACLAS_DATA_STA == (data[i + ELEC_ACLAS_DATA_INDEX_STA] & 0xFF) 
                             || ELEC_ACLAS_DATA_STA1 == (data[i + ELEC_ACLAS_DATA_INDEX_STA] & 0xFF)
                             )
                       && ((isAclasDataLarger100KGWithOffset(data, i) 
                              && ELEC_ACLAS_DATA_ELB_1 == (data[i + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF) 
                              && ELEC_ACLAS_DATA_ELB_2 == (data[i + ELEC_ACLES_DATA_INDEX_ELB + 2] & 0xFF) 
                        )
                        || (!isAclasDataLarger100KGWithOffset(data, i) 
                              && ELEC_ACLAS_DATA_ELB_1 == (data[i + ELEC_ACLES_DATA_INDEX_ELB] & 0xFF) 
                              && ELEC_ACLAS_DATA_ELB_2 == (data[i + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF)))
                    )
                    || (isAclasDataSpecialGWithOffset(data, i))
                    || (isAclasDataTaiwanJin(data, i) && ELEC_ACLAS_DATA_ELB_1 == (data[i + ELEC_ACLES_DATA_INDEX_ELB + 1] & 0xFF) 
                          && ELEC_ACLAS_DATA_ELB_2 == (data[i + ELEC_ACLES_DATA_INDEX_ELB + 2] & 0xFF))
               )
            {
                // Any of three ACLAS variants ends up here. One is a full header match: start
                // bytes, status, sign byte, and end bytes placed according to the decimal point.
                // The second is the special-G end bytes at 11–12. The third is the Taiwan
                // separators with end bytes at 14–15. Every case copies 17 bytes.
                for (int j = 0; j < ELEC_ACLAS_DATA_LENGTH_TOTAL; j++)
                {
                    aclesData[j] = data[i + j];
                }

                doWithAclasData(aclesData);
                isGetCorrectData = true;
                break;
            }
            else if ( i + ELEC_TUOLIDUO_DATA_LENGTH_TOTAL <= dataLength
                       && ELEC_TUOLIDUO_DATA_STX == (data[i + ELEC_TUOLIDUO_DATA_INDEX_STX] & 0xFF)
                       && ELEC_TUOLIDUO_DATA_ESC == (data[i + ELEC_TUOLIDUO_DATA_INDEX_ESC_1] & 0xFF)
                       && ELEC_TUOLIDUO_DATA_ESC == (data[i + ELEC_TUOLIDUO_DATA_INDEX_ESC_2] & 0xFF)
                       && ELEC_TUOLIDUO_DATA_ESC == (data[i + ELEC_TUOLIDUO_DATA_INDEX_ESC_3] & 0xFF)
                       && ELEC_TUOLIDUO_DATA_ESC == (data[i + ELEC_TUOLIDUO_DATA_INDEX_ESC_4] & 0xFF)
                       && (ELEC_TUOLIDUO_DATA_STATUS_1 == (data[i + ELEC_TUOLIDUO_DATA_INDEX_STATUS] & 0xFF)
                             || ELEC_TUOLIDUO_DATA_STATUS_2 == (data[i + ELEC_TUOLIDUO_DATA_INDEX_STATUS] & 0xFF))
                       && ELEC_TUOLIDUO_DATA_ESC == (data[i + ELEC_TUOLIDUO_DATA_INDEX_ESC_4] & 0xFF)


                    )
            {
                // The copy starts at the STX byte, and fields are then read at fixed offsets from
                // it, so a frame found deeper in the buffer is handled the same way.
                for (int j = 0; j < ELEC_TUOLIDUO_DATA_LENGTH_TOTAL; j++)
                {
                    tuoliduoData[j] = data[i + j];
                }

                doWithTuoliduoData(tuoliduoData);
                isGetCorrectData = true;
                break;
            }
            else if ( ELEC_TSCALE_DATA_SLB_1 == (data[i + ELEC_TSCALE_DATA_INDEX_SLB_1] & 0xFF)
                      && ELEC_TSCALE_DATA_SLB_2 == (data[i + ELEC_TSCALE_DATA_INDEX_SLB_2] & 0xFF)
                      && (ELEC_TSCALE_DATA_TYPE_RECEIVE == data[i + ELEC_TSCALE_DATA_INDEX_TYPE_RECEIVE])
                      && (ELEC_TSCALE_DATA_STATUS_VALUE_S == data[i + ELEC_TSCALE_DATA_INDEX_STATUS] &&  ELEC_TSCALE_DATA_STATUS_VALUE_T == data[i + ELEC_TSCALE_DATA_INDEX_STATUS + 1]
                             || ELEC_TSCALE_DATA_STATUS_VALUE_U == data[i + ELEC_TSCALE_DATA_INDEX_STATUS] &&  ELEC_TSCALE_DATA_STATUS_VALUE_S == data[i + ELEC_TSCALE_DATA_INDEX_STATUS + 1])
                      && (isTScaleKGUnitWithOffset(data, i))
                      )
            {
                // The status bytes are compared without masking. That is exact because 'S', 'T'
                // and 'U' are below 0x80; the start bytes 0xA8 and 0xFE are at or above it, which
                // is why they are masked.
                for (int t = 0; t < ELEC_TSCALE_DATA_LENGTH_TOTAL; t++)
                {
                    mTScaleData[t] = data[i + t];
                }

                doWithTScaleData(mTScaleData);
                isGetCorrectData = true;
                break;
            }
            else if ( ELEC_XK3118T1_DATA_EQUAL  == (data[i + ELEC_XK3118T1_DATA_INDEX_EQUAL] & 0xFF)            
                      && ELEC_XK3118T1_DATA_UNIT_START == (data[i + ELEC_XK3118T1_DATA_INDEX_UNIT_START] & 0xFF)  //(
                      && ELEC_XK3118T1_DATA_UNIT_END  == (data[i + ELEC_XK3118T1_DATA_INDEX_UNIT_END] & 0xFF)     // )
                      && ELEC_XK3118T1_DATA_ENTER_1  == (data[i + ELEC_XK3118T1_DATA_INDEX_ENTER] & 0xFF)
                      && ELEC_XK3118T1_DATA_ENTER_2  == (data[i + ELEC_XK3118T1_DATA_INDEX_ENTER + 1] & 0xFF)

                    )
            {
                // '=' at 0, '(' at 8, ')' at 11 and 0x0D 0x0A at 12–13 are enough to match. The
                // seven weight bytes are not checked until isXK3118T1DataNull.
                for (int t = 0; t < ELEC_XK3118T1_DATA_LENGTH_TOTAL; t++)
                {
                    mXK3118T1Data[t] = data[i + t];
                }
                
                doWithXK3118T1Data(mXK3118T1Data);
                isGetCorrectData = true;
                break;
            }
            else if ( ELEC_TX60_DATA_W == (data[i + ELEC_TX60_DATA_INDEX_W] & 0xFF)
                      && ((ELEC_TX60_DATA_SYMBOL_PLUS == (data[i + ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF)) 
                            || (ELEC_TX60_DATA_SYMBOL_MINUS == (data[i + ELEC_TX60_DATA_INDEX_SYMBOL] & 0xFF)))
                      && (ELEC_TX60_DATA_ENTER_1  == (data[i + ELEC_TX60_DATA_INDEX_ENTER] & 0xFF))
                      && (ELEC_TX60_DATA_ENTER_2  == (data[i + ELEC_TX60_DATA_INDEX_ENTER + 1] & 0xFF))
                    )
            {
                // Detection needs 'W', a sign and the line end. The status byte is taken as it is
                // and mapped later by getTX60Status.
                for (int t = 0; t < ELEC_TX60_DATA_LENGTH_TOTAL; t++)
                {
                    mTX60Data[t] = data[i + t];
                }
                
                doWithTX60Data(mTX60Data);
                isGetCorrectData = true;
                break;
            }
        }

        // A real frame or a blank/zero buffer counts as a sign of life, so the heartbeat count
        // restarts. On USB-TTY the reset allowance is also restored, so the three automatic resets
        // become available again after each good period.
        if (isGetCorrectData || isInvalidDataLegal(data))
        {
            if (mHeartBeatThread != null)
            {
                mHeartBeatThread.defaultHeartBeatTime();
                
                if (isInterfaceUSBTTY())
                {
                    mHeartBeatThread.defaultUsbResetTime();
                }
            }

            if (CONNECT_STATUS_CONNECT != getCurrentConnectStatus())
            {
                // The connected state is reported only on a change, so steady data does not flood
                // the listener with connection messages. This is how CONNECT_NO_DATA returns to
                // CONNECT.
                mCurrentConnectStatus = CONNECT_STATUS_CONNECT;
                
                handleReportConnect(getCurrentConnectStatus());
            }
        }
        
        if (!isGetCorrectData)
        {
            return false;
        }

        return true;
    }
    
    
    /**
     * 注册USB插拔广播接收器
     */
    private void registerUsbReceiver()
    {
        // Listens for attach and detach of any USB device; UsbDeviceReceiver does its own
        // filtering for scales. Registration goes through the application context, and the flag
        // keeps repeated start calls from registering more than once.
        if (bUsbReceiverRegister)
        {
            Log.d(TAG, "registerUsbReceiver--> The USB receiver have been register yet.");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mUsbDeviceReceiver = new UsbDeviceReceiver();
        mContext.getApplicationContext().registerReceiver(mUsbDeviceReceiver, filter);
        
        bUsbReceiverRegister = true;
    }
    
    /**
     * 
     * 向系统注销USB插拔广播
     */
    private void unRegisterUsbReceiver()
    {
        // The flag prevents unregistering twice. mUsbDeviceReceiver is kept after unregistering
        // and replaced at the next registration.
        if (!bUsbReceiverRegister)
        {
            Log.d(TAG, "unRegisterUsbReceiver--> The USB receiver have been unregister yet.");
            return;
        }
        
        if (mUsbDeviceReceiver != null)
        {
            mContext.getApplicationContext().unregisterReceiver(mUsbDeviceReceiver);
        }
        
        bUsbReceiverRegister = false;
    }


    /**
     * 根据VID/PID和bcdDevice判断是否为需排除的设备
     */
    private boolean isBcdDeviceDewo(UsbDevice device)
    {
        //获取USB设备连接
        UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(device);
        
        // bcdDevice is read from bytes 12 and 13 of the raw descriptors, where the USB standard
        // places it in the device descriptor in little-endian order; 0x34 at 12 and 0x12 at 13
        // give 0x1234. A device is excluded only when it matches all three ElecScaleUtil DEWO
        // values. If openDevice returns null, the device is not excluded.
        if (null != usbDeviceConnection)
        {
            //获取USB描述符
            byte[] rawDescriptors = usbDeviceConnection.getRawDescriptors();
            // The connection is closed right after the descriptors are copied, and the comparison
            // works on that copy.
            usbDeviceConnection.close();
            Log.d(TAG, "isBcdDeviceDewo get bcdDevice--> 0x" + Util.filterHexByteToString(rawDescriptors[13]) + Util.filterHexByteToString(rawDescriptors[12]));
            
            if (ElecScaleUtil.ELECSCALE_DEWO_VID == device.getVendorId()
                    && ElecScaleUtil.ELECSCALE_DEWO_PID == device.getProductId()
                    && ElecScaleUtil.ELECSCALE_DEWO_BCDDEVICE == ((rawDescriptors[13] & 0xFF) << 8) + (rawDescriptors[12] & 0xFF))
            {
                return true;
            }
        }
        else
        {
            Log.w(TAG, "isBcdDeviceDewo can not get usbDeviceConnection.");
        }

        return false;
    }
    

    
    /**
     * @ClassName: UsbDeviceReceiver
     * @Description: 进行USB插拔广播监听，插拔称量设备时启停数据获取任务
     */
    private class UsbDeviceReceiver extends BroadcastReceiver
    {
        /**
         * On attach, a scale device not excluded by bcdDevice is reported connected at once, and
         * the task start is queued with a 100 ms delay. On detach, only a device whose vendor and
         * product ids match the opened node counts. If another scale node is still found, the task
         * is reset onto it; otherwise disconnected is reported and the task stopped.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
            {
                UsbDevice device = (UsbDevice) intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                // 只关注称量设备的插拔事件
                if (ElecScaleUtil.isElecScaleDevice(device))
                {
                    // 排除特定bcdDevice的设备
                    if (!isBcdDeviceDewo(device))
                    {
                        // The connected report comes before the port is opened, and it also turns
                        // heartbeat checking on.
                        if (mElecScaleListener != null)
                        {
                            // 状态上报
                            handleReportDeviceStatus(true);
                        }
                        
                        handleUsbTaskAttached();
                    }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
            {
                UsbDevice device = (UsbDevice) intent.getExtras().getParcelable(UsbManager.EXTRA_DEVICE);
                // 只关注称量设备的插拔事件
                if (ElecScaleUtil.isElecScaleDevice(device))
                {
                    // A detach of any scale other than the one in use is ignored, and the running
                    // task is left untouched.
                    if (mCurrentIdVendor == device.getVendorId() && mCurrentIdProduct == device.getProductId())
                    {
                        if (null != ElecScaleUtil.getDeviceNodeAddressTimes())
                        {
                            Log.d(TAG, "UsbDeviceReceiver DETACHED still have elecScale devices, do usb task reset.");
                            
                            handleUsbTaskReset();
                        }
                        else
                        {
                            Log.d(TAG, "UsbDeviceReceiver DETACHED no elecScale devices exist.");
                            
                            if (mElecScaleListener != null)
                            {
                                // 状态上报
                                handleReportDeviceStatus(false);
                            }
                            
                            handleUsbTaskDetached();
                        }
                    }
                    else
                    {
                        Log.d(TAG, "UsbDeviceReceiver DETACHED but idVendor and idProduct not match the using cable.");
                    }
                }
            }
        }
    }
    
    /**
     * @ClassName: HeartBeatThread
     * @Description: 轮询一下组件是否连接
     */
    private class HeartBeatThread extends Thread
    {
        // 组件连接监听线程是否运行
        private boolean running = true;
        
        // 组件连接监听线程是否工作
        private boolean checking = false;

        // 心跳通讯睡眠时间
        private int HEARTBEAT_SLEEP_VALUE = 1000;
        
        // 心跳通讯失败阈值（长时间无数据认为不通）
        private int THRESHOLD_HEARTBEAT_DEAD = 9;
        
        // 心跳通讯默认值
        private int TIME_HEARTBEAT_DEFAULT = 0;
        
        // 实时心跳累计
        private int currentHeartBeatTime = TIME_HEARTBEAT_DEFAULT;
        
        // USB接口断电重连事件默认值
        private int USBRESET_TIME_DEFAULT = 0;
        
        // USB接口断电重连事件总次数
        private int USBRESET_TIME_TOTAL = 3;
        
        // USB接口断电重连累计值
        private int currentUsbResetTime = USBRESET_TIME_DEFAULT;

        /**
         * While checking is on, counts seconds since the last sign of life. On the tenth count
         * without a reset (about 10 s) it reports CONNECT_NO_DATA, queues a reset on USB-TTY up to
         * three times, and starts counting again. The no-data report thus repeats about every 10 s
         * until data returns.
         */
        @Override
        public void run()
        {
            super.run();

            while (running)
            {
                // checking stays false from creation until handleReportDeviceStatus(true), so no
                // timeout is counted before a device is believed present.
                if (checking)
                {
                    ++currentHeartBeatTime;
                    
                    // 监测是否处于长时间无数据状态
                    if (currentHeartBeatTime > THRESHOLD_HEARTBEAT_DEAD)
                    {
                        setCurrentConnectStatus(CONNECT_STATUS_CONNECT_NO_DATA);
                        handleReportConnect(getCurrentConnectStatus());
                        
                        // USB接口下有限次数地重启数据获取任务
                        if (isInterfaceUSBTTY())
                        {
                            if (currentUsbResetTime < USBRESET_TIME_TOTAL)
                            {
                                ++currentUsbResetTime;

                                handleUsbTaskReset();
                            }
                        }

                        currentHeartBeatTime = TIME_HEARTBEAT_DEFAULT;
                    }
                }

                // The sleep also runs while not checking, and SystemClock.sleep ignores
                // interrupts, so a stop request can take up to one second to be noticed.
                SystemClock.sleep(HEARTBEAT_SLEEP_VALUE);
            }
        }

        public boolean isRunning()
        {
            return running;
        }

        public void setRunning(boolean _running)
        {
            running = _running;
        }
        
        /**
         * Called on every sign of life and on disconnect, restarting the roughly ten-second count
         * toward a no-data report.
         */
        public void defaultHeartBeatTime()
        {
            currentHeartBeatTime = TIME_HEARTBEAT_DEFAULT;
        }
        
        /**
         * Called only from dealWithData on USB-TTY, restoring the allowance of three automatic
         * resets after good data.
         */
        public void defaultUsbResetTime()
        {
            currentUsbResetTime = USBRESET_TIME_DEFAULT;
        }

        public boolean isChecking()
        {
            return checking;
        }

        public void setChecking(boolean _checking)
        {
            checking = _checking;
        }
    }

    /**
     * 启动组件连接监听任务
     */
    private void startHeartBeat()
    {
        // Any previous thread is told to stop first, so repeated start calls leave one active
        // heartbeat. The old thread exits after its current one-second sleep.
        stopHeartBeat();
        mHeartBeatThread = new HeartBeatThread();
        mHeartBeatThread.start();
    }

    /**
     * 关闭组件连接检验任务
     */
    private void stopHeartBeat()
    {
        // Neither waits nor interrupts. The thread ends on its own after its current sleep, and a
        // report or reset it is making at that moment still goes through.
        if (mHeartBeatThread != null)
        {
            mHeartBeatThread.setRunning(false);
            mHeartBeatThread = null;
        }
    }

    public String getElecScaleXmlFilePath()
    {
        return ElecScaleUtil.getXmlFilePath();
    }

    public String getElecScaleXmlVersion()
    {
        return ElecScaleUtil.getXmlVersion();
    }
       
    /**
     * @ClassName: ElecScaleListener
     * @Description: 回调事件
     */
    public interface ElecScaleListener
    {
        /**
         * 称量数据上报
         */
        public void onDataReport(String result);


        /**
         * 连接状态上报
         */
        public void onDeviceConnect(int status);
        
        
        /**
         * 电子称类型上报
         */
        public void onDeviceElecScaleType(String elecscaleType);


    }
   
    
    /**
     * 电子秤启动数据获取任务
     */
    public boolean startGetElecScaleData(ElecScaleListener _listener)
    {
        // The interface is chosen automatically: DB9 whenever Nodes reports a usable scale TTY
        // node, otherwise USB-TTY. The configured scale type is left as it was. A false return can
        // leave the heartbeat running, and on USB-TTY the receiver too, so stopGetElecScaleData is
        // still needed. On USB, a later attach event can still start the task.
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        
        Log.d(TAG, "startGetElecScaleData defaultType --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath() +  "  xmlVersion: " + ElecScaleUtil.getXmlVersion());
        
        // 判断是否支持DB9接口
        if (isSupportTtyDB9Interface())
        {
            Log.d(TAG, "config interface DB9 TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_DB9TTY);
        }
        else
        {
            Log.d(TAG, "config interface USB TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_USBTTY);
        }
        
        mElecScaleListener = _listener;

        startHeartBeat(); //启动心跳检测服务
        
        if (isInterfaceUSBTTY())
        {
            if (!initService())
            {
                return false;
            }
            
            registerUsbReceiver();
        }
        
        if (!startTask())
        {
            return false;
        }
        
        return true;
    }

    /**
     * 电子秤启动数据获取任务
     */
    public boolean startGetElecScaleData(ElecScaleListener _listener, int _elecscaleType)
    {
        // Same as the one-argument start plus setElecScaleType. Passing ELEC_TYPE_TUOLIDUO here is
        // what makes the init command and the 24-byte minimum apply.
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        
        Log.d(TAG, "startGetElecScaleData --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath() +  " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " elecscaleType: " + _elecscaleType);
        
        // 判断是否支持DB9接口
        if (isSupportTtyDB9Interface())
        {
            Log.d(TAG, "config interface DB9 TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_DB9TTY);
        }
        else
        {
            Log.d(TAG, "config interface USB TTY.");
            setInterfaceType(ELECSCALE_INTERFACE_USBTTY);
        }
        
        setElecScaleType(_elecscaleType);
        
        mElecScaleListener = _listener;

        startHeartBeat(); //启动心跳检测服务
        
        if (isInterfaceUSBTTY())
        {
            if (!initService())
            {
                return false;
            }
            
            registerUsbReceiver();
        }
        
        if (!startTask())
        {
            return false;
        }
        
        return true;
    }

    /**
     * 电子秤启动数据获取任务(指定设备接口)
     */
    public boolean startGetElecScaleData(ElecScaleListener _listener, int _elecscaleType, int _interfaceType)
    {
        // The interface comes from the caller without checking that its node exists. Choosing DB9
        // where the node is missing makes openDataPort fail and this method return false.
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        
        Log.d(TAG, "startGetElecScaleData --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath() +  " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " elecscaleType: " + _elecscaleType + " interfaceType: " + _interfaceType);
        
        setInterfaceType(_interfaceType);
        
        setElecScaleType(_elecscaleType);
        
        mElecScaleListener = _listener;

        startHeartBeat(); //启动心跳检测服务
        
        if (isInterfaceUSBTTY())
        {
            if (!initService())
            {
                return false;
            }
            
            registerUsbReceiver();
        }
        
        if (!startTask())
        {
            return false;
        }
        
        return true;
    }

    /**
     * 电子秤启动数据获取任务(指定设备接口)
     */
    public boolean startGetElecScaleDataInterface(ElecScaleListener _listener, int _interfaceType)
    {
        // Like the three-argument start, but it keeps whatever scale type an earlier call
        // configured.
        Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
        
        Log.d(TAG, "startGetElecScaleDataInterface --> xmlFilePath: " + ElecScaleUtil.getXmlFilePath() +  " --> xmlVersion: " + ElecScaleUtil.getXmlVersion() + " interfaceType: " + _interfaceType);
        
        setInterfaceType(_interfaceType);
        
        mElecScaleListener = _listener;

        startHeartBeat(); //启动心跳检测服务
        
        if (isInterfaceUSBTTY())
        {
            if (!initService())
            {
                return false;
            }
            
            registerUsbReceiver();
        }
        
        if (!startTask())
        {
            return false;
        }
        
        return true;
    }

    /**
     * 关闭电子秤数据获取任务
     */
    public void stopGetElecScaleData()
    {
        // The receiver, USB service and heartbeat are stopped first, then any queued USB tasks are
        // cancelled so that none restarts the port after stopTask.
        Log.d(TAG, "stopGetElecScaleData. elecscaleType: " + getElecScaleType() + " interfaceType: " + getInterfaceType());
        
        if (isInterfaceUSBTTY())
        {
            unRegisterUsbReceiver();
            
            deinitService();
        }
        
        stopHeartBeat();
        
        chearUsbTaskHandler();
        
        // Runs even when nothing was started, since each step it performs checks for null first.
        stopTask();
    }
    
    /**
     * 设置当前接口类型
     */
    public void setInterfaceType(int type)
    {
        // Changing the interface while a task runs affects later decisions, such as error recovery
        // and node clearing, but does not reopen the port.
        currentInterfaceType = type;
    }
    
    /**
     * 获取当前接口类型
     */
    public int getInterfaceType()
    {
        return currentInterfaceType;
    }
    
    /**
     * 获取当前接口类型是否为USB-TTY
     */
    public boolean isInterfaceUSBTTY()
    {
        return ELECSCALE_INTERFACE_USBTTY == getInterfaceType();
    }
    

    /**
     * 获取当前接口类型是否为DB9-TTY
     */
    public boolean isInterfaceDB9TTY()
    {
        return ELECSCALE_INTERFACE_DB9TTY == getInterfaceType();
    }
    
    /**
     * 单纯判断是否支持DB9-TTY接口
     */
    public static boolean isSupportTtyDB9Interface()
    {
        // Static, so callers can check before creating an ElecScale. The start methods without an
        // interface argument use it to choose the interface.
        return !Nodes.isNodeAbnormalString(Nodes.getElecScaleTTYDevice());
    }
    

    /**
     * 设置当前称量设备类型
     */
    public void setElecScaleType(int type)
    {
        // For the TUOLIDUO init command this takes effect at the next startTask; for the minimum
        // length, at the next dealWithData call.
        mCurrentElecScaleType = type;
    }
    
    /**
     * 获取当前称量设备类型
     */
    public int getElecScaleType()
    {
        return mCurrentElecScaleType;
    }

    /**
     * 设置当前称量设备返回数据类型
     */
    private void setElecScaleDataType(int dataType)
    {
        // Written from the ReadThread path by each doWith method, and read by the public zero,
        // peel and status methods on the caller's thread.
        mCurrentDataType = dataType;
    }
    
    /**
     * 获取当前称量设备当前返回数据类型
     */
    private int getElecScaleDataType()
    {
        return mCurrentDataType;
    }
}
