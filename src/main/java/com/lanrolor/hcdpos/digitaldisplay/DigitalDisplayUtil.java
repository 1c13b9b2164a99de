/*
 * Finds a USB serial display whose vendor and product IDs are listed in the machine_elecscale.xml
 * config, and maps it to a /dev tty path. The config is taken from the sdcard path if present,
 * otherwise the system path. Its IdGroup elements are parsed into maps of hex ID strings, which
 * are converted to ints. Those ints are then compared with a UsbDevice, or matched against
 * ttyACM/ttyUSB entries under /sys/class/tty, skipping entries whose bcdDevice is 0x254. Nothing
 * is cached between calls: every public lookup re-reads the XML and rescans sysfs, and the "Times"
 * variants repeat a lookup a bounded number of times.
 */
package com.lanrolor.hcdpos.digitaldisplay;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DigitalDisplayUtil {
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "HCDPOSJAR.DigitalDisplayUtil";

    //internal path for getting machine_elecscale.xml file
    private static final String DIGITAL_DISPLAY_XML_INTERNAL_PATH = "/system/etc/machine_elecscale.xml";
    //external path for getting machine_elecscale.xml file
    private static final String DIGITAL_DISPLAY_XML_EXTERNAL_PATH = "/sdcard/etc/machine_elecscale.xml";
    //map keys for the items read from machine_elecscale.xml file
    private static final String DIGITAL_DISPLAY_ID_VENDOR_LABLE = "idVendor";//VendorId
    private static final String DIGITAL_DISPLAY_ID_PRODUCT_LABLE = "idProduct";//ProductId
    private static final String DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE = "Description";

    /**
     * Sentinel returned by convertStringToHex for a missing, empty or non-hex attribute; callers
     * skip any entry where either ID equals it.
     */
    private static final int DIGITAL_DISPLAY_ID_INVALID = -1;

    /**
     * Number of lookup attempts made by the two polling methods.
     */
    private static final int DIGITAL_DISPLAY_GET_NODE_RETRY = 9;
    /**
     * Milliseconds slept after each failed attempt; with 9 attempts the worst case sleeps 9 x 5 =
     * 45 ms on top of the scan time.
     */
    private static final int DIGITAL_DISPLAY_GET_NODE_INTERVAL = 5;

    public static final int DIGITAL_DISPLAY_DEWO_VID = 0x1A86;
    public static final int DIGITAL_DISPLAY_DEWO_PID = 0x7523;
    //for Dewo device, need filter out 0x254 bcdDevice.
    public static final int DIGITAL_DISPLAY_DEWO_BCDDEVICE = 0x254;


    /**
     * Raw attribute strings of one IdGroup element; any field is null when its attribute is
     * absent.
     */
    private static class IDItems {
        String idvendor;
        String idproduct;
        String description;
    }

    /**
     * Result of a sysfs lookup; devicenode is a "/dev/..." path, or null when nothing matched, in
     * which case both IDs are left at 0.
     */
    public static class NodesInfo {
        String devicenode;
        int idvendor;
        int idproduct;
    }

    /**
     * Returns true only when a config file exists and one of its entries has the device's vendor
     * and product IDs; unlike the node lookups, bcdDevice plays no part here.
     */
    public static boolean isDigitalDisplayDevice(UsbDevice device) {
        boolean isDigitalDisplay = false;

        if (isXmlFileExist()) {
            isDigitalDisplay = isDigitalDisplayDeviceByXmlFile(device);
        }

        return isDigitalDisplay;
    }

    /**
     * Returns the /dev path of the first tty matching the first config entry that has any match,
     * or null when there is no config file or no match.
     */
    public static String getDeviceNode() {
        String deviceNode = null;

        if (isXmlFileExist()) {
            deviceNode = getDeviceByXmlFile();
        }

        return deviceNode;
    }

    /**
     * Get char node by VendorId and ProductId
     *
     * @param idVendor  VendorId, for "1A86" device, the idVendor is "1a86"(hex format)
     * @param idProduct ProductId, for "1A86" device, the idProduct is "7523"(hex format)
     **/
    private static String getCharNodeByUSBid(int idVendor, int idProduct) {
        final String USB_SERIAL_DIR = "/sys/class/tty/";
        final String ttyACM = "ttyACM";
        final String ttyUSB = "ttyUSB";
        File usbDir = new File(USB_SERIAL_DIR);
        File[] usbFiles = usbDir.listFiles();
        if (null == usbFiles) {
            return null;
        }
        // Entries are checked in listFiles order, which is unspecified, so if several ttys match,
        // which one is returned is not fixed.
        for (File usbFile : usbFiles) {
            try {
                String fileName = usbFile.getName();
                if (fileName.startsWith(ttyACM)) {
                    // The ID files are read three directories above a ttyACM entry and four above
                    // a ttyUSB entry. Their text is parsed as hex, e.g. "1a86" becomes 6790. A
                    // null or unreadable value makes parseInt throw, and the catch below skips
                    // that entry.
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    // Accepts only an exact vendor/product match whose bcdDevice is not 0x254,
                    // returning the node path built from the sysfs entry name.
                    if (vid == idVendor && pid == idProduct && (DIGITAL_DISPLAY_DEWO_BCDDEVICE != bcd)) {
                        return "/dev/" + fileName;
                    }
                } else if (fileName.startsWith(ttyUSB)) {
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    if (vid == idVendor && pid == idProduct && DIGITAL_DISPLAY_DEWO_BCDDEVICE != bcd) {
                        return "/dev/" + fileName;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Returns the first line of the file, or null when the file cannot be opened or read, or is
     * empty.
     */
    private static String readDevNode(String filePath) {
        String content = null;

        try (BufferedReader br = new BufferedReader(new FileReader(new File(filePath)))) {
            content = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Does a full config parse and sysfs scan; true exactly when a matching node path is found.
     */
    public static boolean isDeviceConnected() {
        String deviceNodeAddress = getDeviceNodeAddress();
        if (deviceNodeAddress == null){
            return false;
        } else {
            return true;
        }
    }

    public static String getDeviceNodeAddress() {
        return getDeviceNode();
    }

    /**
     * Polls getDeviceNode up to 9 times and stops at the first non-null path. It sleeps even after
     * the last failed attempt and returns null if all attempts miss.
     */
    public static String getDeviceNodeAddressTimes() {
        String deviceNode = null;

        for (int i = 0; i < DIGITAL_DISPLAY_GET_NODE_RETRY; i++) {
            deviceNode = getDeviceNode();
            if (null != deviceNode) {
                break;
            }
            SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
        }
        return deviceNode;
    }

    /**
     * Same scan and filtering as getCharNodeByUSBid, but it also returns the matched IDs. Never
     * returns null: on no match, or when the directory cannot be listed, devicenode stays null.
     */
    private static NodesInfo getNodeInfoByUSBid(int idVendor, int idProduct) {
        NodesInfo nodesInfo = new NodesInfo();
        final String USB_SERIAL_DIR = "/sys/class/tty/";
        final String ttyACM = "ttyACM";
        final String ttyUSB = "ttyUSB";
        File usbDir = new File(USB_SERIAL_DIR);
        File[] usbFiles = usbDir.listFiles();
        if (null == usbFiles) {
            return nodesInfo;
        }
        for (File usbFile : usbFiles) {
            try {
                String fileName = usbFile.getName();
                if (fileName.startsWith(ttyACM)) {
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
                    if (vid == idVendor && pid == idProduct && (DIGITAL_DISPLAY_DEWO_BCDDEVICE != bcd)) {
                        nodesInfo.devicenode = "/dev/" + fileName;
                        nodesInfo.idvendor = vid;
                        nodesInfo.idproduct = pid;
                        return nodesInfo;
                    }
                } else if (fileName.startsWith(ttyUSB)) {
                    int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
                    int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
                    int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
                    if (vid == idVendor && pid == idProduct && DIGITAL_DISPLAY_DEWO_BCDDEVICE != bcd) {
                        nodesInfo.devicenode = "/dev/" + fileName;
                        nodesInfo.idvendor = vid;
                        nodesInfo.idproduct = pid;
                        return nodesInfo;
                    }
                }

            } catch (Exception ex) {
            }
        }
        return nodesInfo;
    }

    /**
     * Walks config entries in file order and returns the first NodesInfo with a node. If none
     * match, it returns the last scan result (devicenode null), or an empty one when no entry had
     * valid IDs.
     */
    private static NodesInfo getDeviceNodeInfoByXmlFile() {
        NodesInfo nodesInfo = new NodesInfo();
        List<Map> mIDItemsList = new ArrayList<Map>();
        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            mIDItemsList = getXmlItemsList(xmlFilePath);
            if (null != mIDItemsList && 0 != mIDItemsList.size()) {
                for (int i = 0; i < mIDItemsList.size(); ++i) {
                    // A missing VendorId or ProductId attribute maps to null, which
                    // convertStringToHex turns into -1.
                    int idvendor = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
                    int idproduct = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
                    if (DIGITAL_DISPLAY_ID_INVALID != idvendor && DIGITAL_DISPLAY_ID_INVALID != idproduct) {
                        nodesInfo = getNodeInfoByUSBid(idvendor, idproduct);
                        if (null != nodesInfo.devicenode) {
                            return nodesInfo;
                        }

                    } else {
                        Log.d(TAG, "getDeviceNodeInfoByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
                    }
                }
            } else {
                Log.d(TAG, "getDeviceNodeInfoByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }

        } else {
            Log.d(TAG, "getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
        }
        return nodesInfo;
    }

    /**
     * Returns null both when no config file exists and when no node is found, so a non-null result
     * always has devicenode set.
     */
    public static NodesInfo getDeviceNodeInfo() {
        NodesInfo nodesInfo = new NodesInfo();

        if (isXmlFileExist()) {
             nodesInfo = getDeviceNodeInfoByXmlFile();
            if (null != nodesInfo && null != nodesInfo.devicenode) {
                return nodesInfo;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Same polling as getDeviceNodeAddressTimes: up to 9 calls with a 5 ms sleep after each null,
     * returning null if all of them fail.
     */
    public static NodesInfo getDeviceNodeInfoTimes() {
        NodesInfo nodesInfo = null;

        for (int i = 0; i < DIGITAL_DISPLAY_GET_NODE_RETRY; i++) {
            nodesInfo = getDeviceNodeInfo();
            if (null != nodesInfo) {
                break;
            }
            SystemClock.sleep(DIGITAL_DISPLAY_GET_NODE_INTERVAL);
        }
        return nodesInfo;
    }

    /**
     * True only for an existing regular file; a directory at the path gives false.
     */
    public static boolean isFileExist(String filePath) {
        File checkFile = new File(filePath);
        if (checkFile.exists() && checkFile.isFile()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts only the characters 0-9, a-f and A-F, so a "0x" prefix or a sign fails. An empty
     * string passes, which is why convertStringToHex checks emptiness first.
     */
    private static boolean isHexString(String src) {
        if (null == src) {
            return false;
        }
        for (int i = 0; i < src.length(); ++i) {
            if ((src.charAt(i) < '0') || (src.charAt(i) > '9')) {
                if ((src.charAt(i) < 'a') || (src.charAt(i) > 'f')) {
                    if ((src.charAt(i) < 'A') || (src.charAt(i) > 'F')) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The \s* alternative also matches the empty string and any run of whitespace, so all
     * whitespace anywhere is removed, e.g. " 1A 86\n" becomes "1A86". Null input gives "".
     */
    public static String filterOutInVisableString(String srcString){
        Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
        String result = "";
        if (null != srcString) {
            Matcher m = INVISABLE.matcher(srcString);
            result = m.replaceAll("");
        }
        return result;
    }

    private static int convertStringToHex(String srcString) {
        int hexValue = DIGITAL_DISPLAY_ID_INVALID;
        String filtered = filterOutInVisableString(srcString);

        // For example "1a86" gives 6790, while null, "" or "0x1a86" leave the -1 sentinel.
        if (null != srcString && !filtered.isEmpty() && isHexString(filtered)) {
            hexValue = Integer.valueOf(filtered, 16);
        }
        return hexValue;
    }

    /**
     * The sdcard copy takes precedence over the system copy. Returns "" when neither exists as a
     * regular file, and every call checks the filesystem again.
     */
    public static String getXmlFilePath() {
        String filePath = "";
        if (isFileExist(DIGITAL_DISPLAY_XML_EXTERNAL_PATH)) {
            filePath = DIGITAL_DISPLAY_XML_EXTERNAL_PATH;
        } else if (isFileExist(DIGITAL_DISPLAY_XML_INTERNAL_PATH)) {
            filePath = DIGITAL_DISPLAY_XML_INTERNAL_PATH;
        } else {
            Log.d(TAG, "Do not hava any elecscale xml file exist.");
        }
        return filePath;
    }

    private static boolean isXmlFileExist() {
        String filePath = getXmlFilePath();
        if (null != filePath && !"".equals(filePath)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the version attribute of the last XmlVersion element seen. Returns "" when there is
     * no config file, no such element, or a parse or read error before one is found.
     */
    public static String getXmlVersion() {
        String xmlVersion = "";
        String filePath = getXmlFilePath();
        if (null != filePath && !"".equals(filePath)) {
            XmlPullParserFactory mXmlPullParserFactory = null;
            XmlPullParser mXmlPullParser = null;
            int mEventType = XmlPullParser.END_TAG;
            FileInputStream mFileInputStream = null;
            try {
                mXmlPullParserFactory = XmlPullParserFactory.newInstance();
                mXmlPullParser = mXmlPullParserFactory.newPullParser();
                mFileInputStream = new FileInputStream(filePath);
                // The config is always decoded as UTF-8 regardless of any encoding in its XML
                // declaration.
                mXmlPullParser.setInput(mFileInputStream, "utf-8");
                mEventType = mXmlPullParser.getEventType();
                while (mEventType != XmlPullParser.END_DOCUMENT) {
                    switch (mEventType) {
                        case XmlPullParser.START_DOCUMENT:
                        case XmlPullParser.END_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            final String nameStart = mXmlPullParser.getName();
                            if (nameStart.equals("XmlVersion")) {
                                // XmlPullParser returns null for an absent attribute, so an
                                // XmlVersion element without version makes the result null.
                                xmlVersion = mXmlPullParser.getAttributeValue(null, "version");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                        default:
                            break;
                    }
                    // Advancing here moves to the next event; the loop ends once END_DOCUMENT is
                    // reached.
                    mEventType = mXmlPullParser.next();
                }
            } catch (Exception e) {
                Log.e(TAG, "getXmlVersion Exception. " + e);
            } finally {
                if (null != mFileInputStream) {
                    try {

                        mFileInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "getXmlVersion mFileInputStream close IOException. " + e);
                    }
                }
            }
        }
        return xmlVersion;
    }

    /**
     * Builds one map per closed IdGroup element, in document order. If parsing throws midway, the
     * entries gathered so far are still returned. Null is returned only for a null path.
     */
    private static List getXmlItemsList(String filePath) {
        if (null == filePath) {
            Log.w(TAG, "getXmlItemsList filePath is null.");
            return null;
        }
        List mList = new ArrayList<Map>();
        IDItems idItems = null;
        XmlPullParserFactory mXmlPullParserFactory = null;
        XmlPullParser mXmlPullParser = null;
        int mEventType = XmlPullParser.END_TAG;
        FileInputStream mFileInputStream = null;

        try {
            mXmlPullParserFactory = XmlPullParserFactory.newInstance();
            mXmlPullParser = mXmlPullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");
            mEventType = mXmlPullParser.getEventType();
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        final String nameStart = mXmlPullParser.getName();
                        // Attributes are captured at the opening tag, and a new IdGroup replaces
                        // any entry still pending.
                        if (nameStart.equals("IdGroup")) {
                            idItems = null;
                            idItems = new IDItems();
                            idItems.idvendor = mXmlPullParser.getAttributeValue(null, "VendorId");
                            idItems.idproduct = mXmlPullParser.getAttributeValue(null, "ProductId");
                            idItems.description = mXmlPullParser.getAttributeValue(null, "Description");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        final String nameEnd = mXmlPullParser.getName();
                        // An entry is stored only when its closing tag is reached, so an IdGroup
                        // cut off by a parse error is dropped.
                        if (idItems != null && nameEnd.equals("IdGroup")) {
                            addIDItem(mList, idItems);
                        }
                        break;
                    default:
                        break;
                }
                mEventType = mXmlPullParser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "getXmlItemsList Exception. " + e);
        } finally {
            if (null != mFileInputStream) {
                try {

                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getXmlItemsList mFileInputStream close IOException. " + e);
                }
            }
        }
        return mList;
    }

    /**
     * Stores the three strings under the label keys that the lookup methods read back with casts
     * to String.
     */
    private static void addIDItem(List<Map> data, IDItems iditems) {
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put(DIGITAL_DISPLAY_ID_VENDOR_LABLE, iditems.idvendor);
        temp.put(DIGITAL_DISPLAY_ID_PRODUCT_LABLE, iditems.idproduct);
        temp.put(DIGITAL_DISPLAY_ID_DESCRIPTION_LABLE, iditems.description);
        data.add(temp);
    }

    /**
     * Compares each valid config entry with UsbDevice.getVendorId/getProductId and returns true at
     * the first match. Entries with unparsable IDs are logged and skipped.
     */
    private static boolean isDigitalDisplayDeviceByXmlFile(UsbDevice device) {
        List<Map> mIDItemsList = new ArrayList<Map>();
        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            mIDItemsList = getXmlItemsList(xmlFilePath);
            if (null != mIDItemsList && 0 != mIDItemsList.size()) {
                for (int i = 0; i < mIDItemsList.size(); ++i) {
                    int idvendor = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
                    int idproduct = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
                    if (DIGITAL_DISPLAY_ID_INVALID != idvendor && DIGITAL_DISPLAY_ID_INVALID != idproduct) {
                        if (idvendor == device.getVendorId() && idproduct == device.getProductId()) {
                            return true;
                        }
                    } else {
                        Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
                    }
                }
            } else {
                Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }

        } else {
            Log.d(TAG, "isDigitalDisplayDeviceByXmlFile --> Do not have any elecscale xml file.");
        }
        return false;
    }

    /**
     * Same traversal as getDeviceNodeInfoByXmlFile, but it returns only the path from
     * getCharNodeByUSBid, or null when no entry matches.
     */
    private static String getDeviceByXmlFile() {
        String deviceNode = null;
        List<Map> mIDItemsList = new ArrayList<Map>();
        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            mIDItemsList = getXmlItemsList(xmlFilePath);
            if (null != mIDItemsList && 0 != mIDItemsList.size()) {
                for (int i = 0; i < mIDItemsList.size(); ++i) {
                    int idvendor = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_VENDOR_LABLE));
                    int idproduct = convertStringToHex((String) mIDItemsList.get(i).get(DIGITAL_DISPLAY_ID_PRODUCT_LABLE));
                    if (DIGITAL_DISPLAY_ID_INVALID != idvendor && DIGITAL_DISPLAY_ID_INVALID != idproduct) {
                        deviceNode = getCharNodeByUSBid(idvendor, idproduct);
                        if (null != deviceNode) {
                            return deviceNode;
                        }

                    } else {
                        Log.d(TAG, "getDeviceByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
                    }
                }
            } else {
                Log.d(TAG, "getDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
            }

        } else {
            Log.d(TAG, "getDeviceByXmlFile --> Do not have any elecscale xml file.");
        }
        return deviceNode;
    }
}
