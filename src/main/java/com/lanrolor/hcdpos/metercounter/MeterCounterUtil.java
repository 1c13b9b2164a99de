/*
 * Finds the serial device node of a meter counter by matching USB vendor and product ids from a
 * fixed rule table against what the kernel publishes under /sys/class/tty. Each public lookup
 * walks the rule table. For every rule with at least two entries, it scans the ttyACM and ttyUSB
 * entries and reads the hex id files above each one. It stops at the first match and returns
 * either the /dev path alone or a NodesInfo holding the path and the ids. The Times variants
 * repeat a lookup a fixed number of times with a short sleep between tries, and nothing is cached,
 * so every call rescans the file system.
 */
package com.lanrolor.hcdpos.metercounter;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MeterCounterUtil {
    private static final String TAG = "HCDPOSJAR.MeterCounterUtil";

    private static final int METERCOUNTER_ID_INVALID = -1;

    //获取设备节点时，重试次数
    private static final int METERCOUNTER_GET_NODE_RETRY = 9;

    //获取设备节点时，每次重试间隔时间
    private static final int METERCOUNTER_GET_NODE_INTERVAL = 5;

    //规则数组中的子数组至少需要的长度
    private static final int METERCOUNTER_ID_MATCH_RULES_LENGTH = 2;

    //子数组的索引值
    private static final int METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR = 0;
    private static final int METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT = 1;

    //设备VID PID数组
    private static final int[][] METERCOUNTER_ID_MATCH_RULES = {
            {4292, 60000}
    };

    /**
     * Result of a node lookup. When nothing matches, devicenode stays null and both ids stay 0, so
     * callers test devicenode rather than the ids.
     */
    public static class NodesInfo {
        String devicenode;
        int    idvendor;
        int    idproduct;
    }

    /**
     * Returns true when the device's vendor and product ids both equal the values of some rule.
     * Rules shorter than two entries are skipped, so with no usable rule the result is false.
     */
    public static boolean isMeterCounterDevice(UsbDevice device)
    {
        boolean bMatchFlag = false;
        for(int[] temp : METERCOUNTER_ID_MATCH_RULES)
        {
            if(temp.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH)
            {
                if((temp[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR] == device.getVendorId()) &&
                        (temp[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT] == device.getProductId()))
                {
                    bMatchFlag = true;
                    break;
                }
            }
        }
        return bMatchFlag;
    }

    public static String getDeviceNode()
    {
        String deviceNode = null;
        // Rules are tried in table order and the first one that yields a node wins. With no
        // matching device or no usable rule, the result stays null.
        for(int[] temp : METERCOUNTER_ID_MATCH_RULES)
        {
            if(temp.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH)
            {
                deviceNode = getCharNodeByUSBId(temp[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR], temp[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT]);
                if(null != deviceNode)
                {
                    break;
                }
            }
        }
        return deviceNode;
    }

    /**
     * Returns "/dev/" plus the name of the first ttyACM or ttyUSB entry whose idVendor and
     * idProduct files, parsed as hexadecimal text, equal the given ids. Other entry names are
     * ignored, and the scan follows whatever order listFiles returns.
     */
    private static String getCharNodeByUSBId(int idVendor,int idProduct){
        final String USB_SERIAL_DIR = "/sys/class/tty/";
        File usb = new File(USB_SERIAL_DIR);
        File[] ttys = usb.listFiles();
        // listFiles gives null when the directory cannot be listed, in which case no node can be
        // found.
        if (null == ttys) {
            return null;
        }
        String node = null;
        int id_Vendor;
        int id_Product;
        int id_BCD;
        for (File file : ttys) {
            try{
                String ty = file.getName();
                if(ty.startsWith("ttyACM")){
                    node = "/dev/" + ty;
                    // The ".." steps are resolved by the kernel after it follows the tty entry, so
                    // for a ttyACM entry the id files are read three levels above where the entry
                    // actually points.
                    String Vendor = file.getAbsolutePath()+"/../../../idVendor";
                    String Product = file.getAbsolutePath()+"/../../../idProduct";
                    String BCD = file.getAbsolutePath()+"/../../../bcdDevice";
                    // Ids are stored as hex text, so "ff" parses to 255. If a file is missing,
                    // readDevNode returns null and parseInt then throws; the catch below turns
                    // that into skipping this entry.
                    id_Vendor = Integer.parseInt(readDevNode(Vendor), 16);
                    id_Product = Integer.parseInt(readDevNode(Product), 16);
                    // bcdDevice is parsed but never compared; if that file is missing or
                    // unparsable the entry is still passed over.
                    id_BCD = Integer.parseInt(readDevNode(BCD), 16);
                    if( (id_Vendor == idVendor) && (id_Product == idProduct))
                    {
                        return node;
                    }
                }
                else if(ty.startsWith("ttyUSB"))
                {
                    node = "/dev/" + ty;
                    // ttyUSB entries sit one level deeper than ttyACM ones, so their id files are
                    // read four levels up.
                    String Vendor = file.getAbsolutePath()+"/../../../../idVendor";
                    String Product = file.getAbsolutePath()+"/../../../../idProduct";
                    String BCD = file.getAbsolutePath()+"/../../../../bcdDevice";
                    id_Vendor = Integer.parseInt(readDevNode(Vendor), 16);
                    id_Product = Integer.parseInt(readDevNode(Product), 16);
                    id_BCD = Integer.parseInt(readDevNode(BCD), 16);
                    if( (id_Vendor == idVendor) && (id_Product == idProduct))
                    {
                        return node;
                    }
                }
            }catch (Exception e)
            {
                // An entry whose ids cannot be read is passed over.
            }
        }
        // Returns null rather than node, so a name set for an entry that did not match is never
        // handed back.
        return null;
    }

    /**
     * Returns the first line of the file, or null when the file cannot be opened or read. In that
     * case the stack trace is printed and nothing is thrown to the caller.
     */
    private static String readDevNode(String node) {
        String val = null;
        File rf = new File(node);
        try (BufferedReader br = new BufferedReader(new FileReader(rf))) {
            val = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return val;
    }

    /**
     * Each call performs one full scan with no retry.
     */
    public static boolean isDeviceConnected()
    {
        return null != getDeviceNode();
    }

    public static String getDeviceNodeAddress()
    {
        return getDeviceNode();
    }

    /**
     * Retries getDeviceNode until it yields a path or the attempts run out, and returns null in
     * the latter case.
     */
    public static String getDeviceNodeAddressTimes()
    {
        String deviceNode = null;
        for(int i = 0; i < MeterCounterUtil.METERCOUNTER_GET_NODE_RETRY; i++)
        {
            deviceNode = getDeviceNode();
            if(null != deviceNode)
            {
                break;
            }
            // The sleep also runs after the last failed attempt. A device that never appears
            // therefore costs 9 attempts and 9 times 5 ms, or 45 ms, of sleeping on the calling
            // thread.
            SystemClock.sleep(MeterCounterUtil.METERCOUNTER_GET_NODE_INTERVAL);
        }
        return deviceNode;
    }

    /**
     * Scans and matches the same way as getCharNodeByUSBId, but always returns a NodesInfo. It is
     * filled from the first matching entry, or left with a null devicenode and zero ids when the
     * directory cannot be listed or nothing matches.
     */
    private static NodesInfo getNodeInfoByUSBId(int idVendor,int idProduct){
        NodesInfo nodesInfo = new NodesInfo();
        final String USB_SERIAL_DIR = "/sys/class/tty/";
        File usb = new File(USB_SERIAL_DIR);
        File[] ttys = usb.listFiles();
        if (null == ttys) {
            return nodesInfo;
        }

        int id_Vendor;
        int id_Product;
        int id_BCD = 0;
        for (File file : ttys) {
            try{
                String ty = file.getName();
                if(ty.startsWith("ttyACM")){
                    String Vendor = file.getAbsolutePath()+"/../../../idVendor";
                    String Product = file.getAbsolutePath()+"/../../../idProduct";
                    String BCD = file.getAbsolutePath()+"/../../../bcdDevice";
                    id_Vendor = Integer.parseInt(readDevNode(Vendor), 16);
                    id_Product = Integer.parseInt(readDevNode(Product), 16);
                    id_BCD = Integer.parseInt(readDevNode(BCD), 16);
                    if( (id_Vendor == idVendor) && (id_Product == idProduct))
                    {
                        nodesInfo.devicenode = "/dev/" + ty;
                        nodesInfo.idvendor = id_Vendor;
                        nodesInfo.idproduct = id_Product;
                        return nodesInfo;
                    }
                }
                else if(ty.startsWith("ttyUSB"))
                {
                    String Vendor = file.getAbsolutePath()+"/../../../../idVendor";
                    String Product = file.getAbsolutePath()+"/../../../../idProduct";
                    String BCD = file.getAbsolutePath()+"/../../../../bcdDevice";
                    id_Vendor = Integer.parseInt(readDevNode(Vendor), 16);
                    id_Product = Integer.parseInt(readDevNode(Product), 16);
                    id_BCD = Integer.parseInt(readDevNode(BCD), 16);
                    if( (id_Vendor == idVendor) && (id_Product == idProduct))
                    {
                        nodesInfo.devicenode = "/dev/" + ty;
                        nodesInfo.idvendor = id_Vendor;
                        nodesInfo.idproduct = id_Product;
                        return nodesInfo;
                    }
                }
            }catch (Exception e)
            {
                // An entry whose ids cannot be read is passed over.
            }
        }
        return nodesInfo;
    }


    /**
     * Returns the first filled NodesInfo across the rules in table order, or null when no rule
     * finds a node, so a non-null result always carries a device path.
     */
    public static NodesInfo getDeviceNodeInfo()
    {
        NodesInfo nodesInfo = new NodesInfo();
        for(int[] temp : METERCOUNTER_ID_MATCH_RULES)
        {
            if(temp.length >= METERCOUNTER_ID_MATCH_RULES_LENGTH)
            {
                nodesInfo = getNodeInfoByUSBId(temp[METERCOUNTER_ID_MATCH_RULES_INDEX_VENDOR], temp[METERCOUNTER_ID_MATCH_RULES_INDEX_PRODUCT]);
                if(null != nodesInfo)
                {
                    if(null != nodesInfo.devicenode) {
                        return nodesInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Retries getDeviceNodeInfo with the same count and interval as getDeviceNodeAddressTimes, and
     * returns null once every attempt has failed.
     */
    public static NodesInfo getDeviceNodeInfoTimes()
    {
        NodesInfo nodesInfo = null;
        for(int i = 0; i < MeterCounterUtil.METERCOUNTER_GET_NODE_RETRY; i++)
        {
            nodesInfo = getDeviceNodeInfo();
            if(null != nodesInfo)
            {
                break;
            }
            SystemClock.sleep(MeterCounterUtil.METERCOUNTER_GET_NODE_INTERVAL);
        }
        return nodesInfo;
    }
}
