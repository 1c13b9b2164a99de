/*
 * Decides whether the scanner is a software-decode camera scanner and which name to report for it.
 * A configuration XML, taken from the external path if present and otherwise the system path,
 * changes the decision entirely. When the XML exists, its ForceSoftwareScanner flag and its
 * IdGroup entries are used. When it does not, the scanner always counts as a common software
 * scanner, and only the built-in vendor/product table is used to name USB cameras. USB cameras are
 * matched against the video4linux nodes in sysfs. Every query re-reads the filesystem and
 * re-parses the XML, so nothing is cached between calls.
 */
package com.lanrolor.hcdpos.scannermanager.scannermodules;

import android.util.Log;

import com.lanrolor.hcdpos.utils.Util;
import com.lanrolor.hcdpos.utils.Values;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoftwareDecodeScanner {
    private static final String TAG = "HCDPOSJAR.SoftwareDecodeScanner";
    /**
     * These are the only FacingType attribute values, compared exactly and case-sensitively, that
     * let an XML IdGroup count as a software scanner.
     */
    private static final String FACTING_TYPE_SOFTWARE_SCANNER = "scanner";
    private static final String FACTING_TYPE_SOFTWARE_SCANNER_NEW = "scannernew";

    private static final int USB_CAMERA_ID_MATCH_RULES_LENGTH = 3;
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR = 0;
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT = 1;
    private static final int USB_CAMERA_ID_MATCH_RULES_INDEX_NAME = 2;
    /**
     * Each row holds a hex vendor ID, a hex product ID and a display name, and is used only when
     * no XML file exists. Rows are tried in order and the first connected match wins, so rows that
     * share vendor 058f are told apart only by product ID.
     */
    private static final String [][] USB_CAMERA_ID_MATCH_RULES = {
        {"1e2f",    "9785",     "HeZhong USB HZV13362"},// HeZhong USB HZV13362
        {"058f",    "3841",     "RuiSenSi USB"},// RuiSenSi USB
        {"090c",    "f37d",     "HeZhong USB 500W OLD"},// HeZhong USB 500W OLD
        {"058f",    "5608",     "HeZhong USB 200W OLD"}// HeZhong USB 200W OLD
    };
   
    /**
     * The external path is checked first in getXmlFilePath, so a file there overrides this one.
     */
    private static final String UVC_XML_INTERNAL_PATH =  "/system/etc/machine_software_scanner.xml";
    private static final String UVC_XML_EXTERNAL_PATH =  "/sdcard/etc/machine_software_scanner.xml";
    private static final String UVC_ID_VENDOR_LABLE = "idVendor";
    private static final String UVC_ID_PRODUCT_LABLE = "idProduct";
    private static final String UVC_ID_FACINTTYPE_LABLE = "facingType";
    private static final String UVC_ID_DESCRIPTION_LABLE = "description";
    /**
     * The -1 sentinel cannot collide with a parsed ID, because isHexString rejects the '-' sign
     * and every parsed value is therefore non-negative.
     */
    private static final int UVC_ID_INVALID = -1;

    /**
     * Compared exactly, so "TRUE" or " true" in the XML count as not forced.
     */
    private static final String FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT = "true";
    
    /**
     * A directory at the path counts as absent; only a regular file returns true.
     */
    private static boolean isFileExist(String filePath){
        File checkFile = new File(filePath);
        if(checkFile.exists() && checkFile.isFile()){
            return true;
        }
        return false;
    }
    
    /**
     * An empty string passes, because the loop never runs, so callers must reject empty input
     * themselves, as convertStringToHex does.
     */
    private static boolean isHexString(String src) {

        if (null == src) {
            return false;
        }
        for (int i = 0; i < src.length(); i++) {
            if (!(src.charAt(i) >= '0' && src.charAt(i) <= '9')
                    && !(src.charAt(i) >= 'a' && src.charAt(i) <= 'f')
                    && !(src.charAt(i) >= 'A' && src.charAt(i) <= 'F')) {
                return false;
            }
        }

        return true;
    }

    public static String filterOutInVisableString(String srcString) {
        // "\s*" also matches empty runs, and replacing those with "" changes nothing, so the net
        // effect is stripping every whitespace character; for example " 1e2f\n" becomes "1e2f".
        // Null input yields "".
        Pattern INVISABLE = Pattern.compile("\\s*|\t|\r|\n");
        String result = "";

        if (null != srcString) {
            Matcher m = INVISABLE.matcher(srcString);
            result = m.replaceAll("");
        }

        return result;
    }

    /**
     * Returns -1 for null, empty or non-hex input; for example "1e2f" gives 1*4096 + 14*256 + 2*16
     * + 15 = 7727.
     */
    private static int convertStringToHex(String srcString) {
        int hexValue = UVC_ID_INVALID;

        if (null != srcString) {
            String filteredString = filterOutInVisableString(srcString);
            if (!filteredString.isEmpty() && isHexString(filteredString)) {
                // A string above 7fffffff, such as "ffffffff", makes Integer.valueOf throw
                // NumberFormatException, and nothing here catches it.
                hexValue = Integer.valueOf(filteredString, 16);
            }
        }

        return hexValue;
    }

    /**
     * Converts both IDs, then scans the video4linux nodes and returns true if any node's USB
     * device reports the same vendor and product. Null or invalid IDs log a warning and return
     * false without touching sysfs.
     */
    public static boolean checkUsbCameraByID(String idVendorString, String idProductString){
        final String USB_CAMERA_DIR = "/sys/class/video4linux/";
        boolean result = false;
        int idVendor = UVC_ID_INVALID;
        int idProduct = UVC_ID_INVALID;

        idVendor = convertStringToHex(idVendorString);
        idProduct = convertStringToHex(idProductString);

        if ((UVC_ID_INVALID != idVendor && UVC_ID_INVALID != idProduct)) {
            File usbCameraDir = new File(USB_CAMERA_DIR);
            File[] usbCameraFiles = usbCameraDir.listFiles();
            // listFiles returns null when the directory is missing or unreadable, so no camera is
            // reported.
            if (null == usbCameraFiles){ return result; }
            
            for(File usbCameraFile : usbCameraFiles){
                String fileName = usbCameraFile.getName();
                // Only entries named "video…" are probed; any other entry in the class directory
                // is skipped.
                if(fileName.startsWith("video")){
                    try {
                        // The canonical path follows the class symlink into the device tree, where
                        // the directory three levels up is expected to hold the USB descriptor
                        // files idVendor and idProduct.
                        int vid = Integer.parseInt(
                                Util.readFileContent(usbCameraFile.getCanonicalPath() + "/../../../idVendor"), 16);
                        int pid = Integer.parseInt(
                                Util.readFileContent(usbCameraFile.getCanonicalPath() + "/../../../idProduct"), 16);

                        // There is no break, so every video node is still read after a match; the
                        // result stays true once set.
                        if (vid == idVendor && pid == idProduct) {
                            result = true;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "checkUsbCameraByID getCanonicalPath. Exception" + e);
                    }
                }
            }

        }else {
            Log.w(TAG, "checkUsbCameraByID idVendor or idProduct have invalid value.");
        }
        return result;
    }

    public static String getSoftwareDecodeUsbCameraScannerName() {
        String usbCameraScannerName = "Software USB module Unknown";
        
        // If the XML exists, the built-in table is never consulted, even when no XML entry
        // matches.
        if(isXmlFileExist()){
            usbCameraScannerName = getSoftwareDecodeUsbCameraScannerNameByXmlFile();
        }else{
            // Rows shorter than three entries are skipped, so indexing the name can never go out
            // of bounds.
            for(String[] rule : USB_CAMERA_ID_MATCH_RULES){
                if(rule.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH){
                    if(checkUsbCameraByID(rule[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR], 
                             rule[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])){
                        usbCameraScannerName = rule[USB_CAMERA_ID_MATCH_RULES_INDEX_NAME];
                        break;
                    }
                }
            }
        }

        return usbCameraScannerName;
    }

    /**
     * Uses the same source choice and match order as getSoftwareDecodeUsbCameraScannerName, so a
     * true here means that method finds a name in the same source, barring hardware changes
     * between calls.
     */
    public static boolean isSoftwareDecodeUsbCameraScanner(){
        if(isXmlFileExist()){
            return isSoftwareDecodeUsbCameraScannerByXmlFile();
        }else{
            for(String[] rule : USB_CAMERA_ID_MATCH_RULES){
                if(rule.length >= USB_CAMERA_ID_MATCH_RULES_LENGTH){
                    if(checkUsbCameraByID(rule[USB_CAMERA_ID_MATCH_RULES_INDEX_VENDOR], 
                            rule[USB_CAMERA_ID_MATCH_RULES_INDEX_PRODUCT])){
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isSoftwareDecodeMipiCameraScanner() {
        /**
         * TODO: Add check mipi camera device if support.
         */
        return false;
    }

    public static boolean isSoftwareDecodeDvpCameraScanner() {
        /**
         * TODO: Add check dvp camera device if support.
         */
        return false;
    }

    /**
     * With no XML this always returns true; with XML it returns true only if a
     * ForceSoftwareScanner tag carries support="true".
     */
    public static boolean isCommonSoftwareDecodeScanner(){
        if (isXmlFileExist()) {
            return getXmlForceSoftwareScanner();
        } else {
            return true;
        }
    }
    
    public static boolean isSoftwareDecodeScanner() {
        // Short-circuits: with no XML the common check is true, so USB probing never runs. USB
        // matching only matters when an XML exists and does not force software scanning.
        return isCommonSoftwareDecodeScanner() || isSoftwareDecodeUsbCameraScanner()
                || isSoftwareDecodeMipiCameraScanner()
                || isSoftwareDecodeDvpCameraScanner();
    }

    public static String getSoftwareModuleName() {
        // Building this log line parses the XML once more via getXmlVersion, in addition to the
        // parses the checks below perform.
        Log.d(TAG, "getSoftwareModuleName --> xmlFilePath: " + getXmlFilePath()
                + "  xmlVersion: " + getXmlVersion());
        String moduleName = "unknown";
        // Because the common check is true without an XML, "Common Software Scanner" is returned
        // whenever no XML exists; a USB name is reported only through the XML entries.
        if (isCommonSoftwareDecodeScanner()) {
            moduleName = "Common Software Scanner";
        } else if (isSoftwareDecodeUsbCameraScanner()) {
            moduleName = getSoftwareDecodeUsbCameraScannerName();
        } else if (isSoftwareDecodeMipiCameraScanner()) {

        } else if (isSoftwareDecodeDvpCameraScanner()) {

        }

        return moduleName;
    }


    /**
     * isScannerModuleTypeSoftware
     * @param moduleName
     * @return true for Software Module, false for others.
     *
     */
    public static boolean isScannerModuleTypeSoftware(String moduleName) {
        // Calling equals on the constant means a null or unknown mapping from mapModuleNameToType
        // gives false instead of throwing.
        if (ScannerModulesValues.MODULE_TYPE_SOFTWARE.equals(ScannerModulesValues.mapModuleNameToType(moduleName))) {
            return true;
        } else {
            return false;
        }
    }

    public static String getSoftwareModuleSoftwareVersion(String moduleName) {
        /**
         * TODO: Add the method of get the specific module for hw version, and then return it.
         */

        return Values.STRING_NOT_SUPPORT;
    }

    public static int verifySoftwareModuleSoftwareVersion(String moduleName) {
        // Current version of software module could not be updated now, return always not support.
        return -900;
    }

    public static int updateSoftwareModule(boolean forceUpdate) {
        // Current version of software module could not be updated now, return always not support.
        return -900;
    }
    
    public static int checkSoftwareModuleUpdateFile(String moduleName) {
        // Current version of software module could not be updated now, return always not support.
        return -900;
    }

    public static String getSoftwareModuleUpdateFileName(String moduleName) {
        // do nothing for software module now. Return always not support.
        return Values.STRING_NOT_SUPPORT;
    }
    
    /**
     * Holds the attributes of one IdGroup element; any field is null when its attribute is absent
     * from the XML.
     */
    private static class IDItems{
        String idvendor;
        String idproduct;
        String facingtype;
        String description;
    };
    
///////////////////////////////////////////////////////////////////////////////////////////////OTHER FUNCTION
        
    public static String getXmlFilePath(){
        
        // An empty string, not null, means neither file exists, and callers test for that.
        String filePath = "";
        
        if(isFileExist(UVC_XML_EXTERNAL_PATH)){
            filePath = UVC_XML_EXTERNAL_PATH;
        }else if(isFileExist(UVC_XML_INTERNAL_PATH)){
            filePath = UVC_XML_INTERNAL_PATH;
        }else{
            Log.d(TAG, "Do not hava any uvc scannera xml file exist.");
        }

        return filePath;
    }
    
    /**
     * The null test cannot trigger, because getXmlFilePath returns "" rather than null.
     */
    private static boolean isXmlFileExist(){
        boolean isExist = false;

        String filePath = getXmlFilePath();
        if(null != filePath && !"".equals(filePath)){
            isExist = true;
        }
        
        return isExist;
    }
    
    /**
     * Scans the whole document rather than stopping at the first match, and returns "" when no
     * file exists or no XmlVersion tag is found.
     */
    public static String getXmlVersion() {

        String xmlVersion = "";
        String filePath = getXmlFilePath();
        if (null != filePath && !"".equals(filePath)) {
                
                XmlPullParserFactory mXmlPullParserFactory = null;
                XmlPullParser mXmlPullParser = null;
                FileInputStream mFileInputStream = null; 
                int mEventType;
                
                try {
                    mXmlPullParserFactory = XmlPullParserFactory.newInstance();
                    mXmlPullParser = mXmlPullParserFactory.newPullParser();
                    mFileInputStream = new FileInputStream(filePath);
                    mXmlPullParser.setInput(mFileInputStream, "utf-8");
                    
                    mEventType = mXmlPullParser.getEventType();
                    while (mEventType != XmlPullParser.END_DOCUMENT) {  
                            switch(mEventType){  
                                case XmlPullParser.START_DOCUMENT:
                                    break;  
                                case XmlPullParser.START_TAG:  
                                    String nameStart = mXmlPullParser.getName();
                                    if(nameStart.equals("XmlVersion")){
                                        // Every XmlVersion tag overwrites the value, so the last
                                        // one wins; a tag without a version attribute yields null.
                                        xmlVersion = mXmlPullParser.getAttributeValue(null,"version");
                                    }
                                    break;  
                                case XmlPullParser.END_TAG:  
                                    break;  
                            }  
                            mEventType = mXmlPullParser.next(); 
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getXmlVersion Exception. " + e);
                }finally{
                    if(null != mFileInputStream){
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
     * Parses the whole document for ForceSoftwareScanner; a missing file, a missing tag or a parse
     * error before the tag all give false.
     */
    public static boolean getXmlForceSoftwareScanner() {
        String xmlSupportString = "";
        String filePath = getXmlFilePath();
        if (null != filePath && !"".equals(filePath)) {

            XmlPullParserFactory mXmlPullParserFactory = null;
            XmlPullParser mXmlPullParser = null;
            FileInputStream mFileInputStream = null;
            int mEventType;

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
                        case XmlPullParser.START_TAG:
                            String nameStart = mXmlPullParser.getName();
                            if (nameStart.equals("ForceSoftwareScanner")) {
                                // A later ForceSoftwareScanner tag overwrites an earlier one, and
                                // a missing support attribute gives null, which fails the
                                // comparison below.
                                xmlSupportString = mXmlPullParser.getAttributeValue(null, "support");
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    
                    mEventType = mXmlPullParser.next();
                }
                
            } catch (Exception e) {
                Log.e(TAG, "getXmlForceSoftwareScanner Exception. " + e);
            } finally {
                if (null != mFileInputStream) {
                    try {
                        mFileInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "getXmlForceSoftwareScanner mFileInputStream close IOException. " + e);
                    }
                }
            }
        }

        if (FORCE_SOFTWARE_SCANNER_SUPPORT_CONTENT.equals(xmlSupportString)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Returns one map per IdGroup element, in document order. Only a null path returns null; a
     * parse failure returns the groups completed before the error.
     */
    private static List getUvcScannerXmlItemsList(String filePath){
        if(null == filePath){
            Log.w(TAG, "getUvcScannerXmlItemsList filePath is null.");
            return null;
        }
        
        XmlPullParserFactory mXmlPullParserFactory = null;
        XmlPullParser mXmlPullParser = null;
        FileInputStream mFileInputStream = null; 
        int mEventType;
        List<Map> mList = new ArrayList<Map>();
        IDItems idItems = null;
        
        try {
            mXmlPullParserFactory = XmlPullParserFactory.newInstance();
            mXmlPullParser = mXmlPullParserFactory.newPullParser();
            mFileInputStream = new FileInputStream(filePath);
            mXmlPullParser.setInput(mFileInputStream, "utf-8");
            
            mEventType = mXmlPullParser.getEventType();
            while (mEventType != XmlPullParser.END_DOCUMENT) {  
                    switch(mEventType){  
                        case XmlPullParser.START_DOCUMENT:
                            break;  
                        case XmlPullParser.START_TAG:  
                            String nameStart = mXmlPullParser.getName();
                            // Each IdGroup start tag replaces the pending item, so attributes from
                            // an earlier group never leak into the next one.
                            if(nameStart.equals("IdGroup")){
                                idItems = null;
                                idItems = new IDItems();
                                idItems.idvendor = mXmlPullParser.getAttributeValue(null,"VendorId");
                                idItems.idproduct = mXmlPullParser.getAttributeValue(null,"ProductId");
                                idItems.facingtype = mXmlPullParser.getAttributeValue(null,"FacingType");
                                idItems.description = mXmlPullParser.getAttributeValue(null,"Description");
                            }
                            break;  
                        case XmlPullParser.END_TAG:
                            String nameEnd = mXmlPullParser.getName();
                            // Items are added only on the closing tag. A group cut off by a parse
                            // error before its end tag is therefore dropped, and idItems is not
                            // cleared afterwards.
                            if(null != idItems && nameEnd.equals("IdGroup")){
                                addIDItem(mList, idItems);
                            }
                            break;  
                    }  
                    mEventType = mXmlPullParser.next(); 
            }
        } catch (Exception e) {
            Log.e(TAG, "getUvcScannerXmlItemsList Exception. " + e);
        }finally{
            if(null != mFileInputStream){
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "getUvcScannerXmlItemsList mFileInputStream close IOException. " + e);
                }
            }
        }
        
        return mList;
    }

    /**
     * Copies the four attribute strings under the label keys; nulls are stored as values, which
     * HashMap allows.
     */
    private static void addIDItem(List<Map> data, IDItems iditems) {
        Map<String, Object> temp = new HashMap<String, Object>();
        
        temp.put(UVC_ID_VENDOR_LABLE, iditems.idvendor);
        temp.put(UVC_ID_PRODUCT_LABLE, iditems.idproduct);
        temp.put(UVC_ID_FACINTTYPE_LABLE, iditems.facingtype);
        temp.put(UVC_ID_DESCRIPTION_LABLE, iditems.description);
        data.add(temp);
    }
    
/////////////////////////////////////////////By XML File function
    public static boolean isSoftwareDecodeUsbCameraScannerByXmlFile(){
        // True only if some IdGroup has a software FacingType and its vendor/product IDs match a
        // connected USB camera; a missing file or an empty list gives false.
        boolean isForceSoftwareScanner = false;
        List<Map> mIDItemsList = new ArrayList<Map>();

        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            mIDItemsList = getUvcScannerXmlItemsList(xmlFilePath);
            if (null != mIDItemsList && 0 != mIDItemsList.size()) {
                for (int i = 0; i < mIDItemsList.size(); i++) {
                    // An entry with null or non-hex IDs fails inside checkUsbCameraByID and simply
                    // does not match.
                    if ((FACTING_TYPE_SOFTWARE_SCANNER.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
                            || FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE)))
                            && true == checkUsbCameraByID(
                                    (String) mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE),
                                    (String) mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE))) {

                        isForceSoftwareScanner = true;                  
                        break;
                    }
                }
                
            }else{
                Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> There is no item in xml file: " 
                        + xmlFilePath);
            }
        } else {
            Log.d(TAG, "isSoftwareDecodeUsbCameraScannerByXmlFile --> Do not have any elecscale xml file.");
        }

        return isForceSoftwareScanner;
    }
    
    /**
     * The first matching IdGroup in document order decides the name; if none match, the default
     * "Unknown" name is returned.
     */
    public static String getSoftwareDecodeUsbCameraScannerNameByXmlFile(){
        String usbCameraScannerName = "Software USB module Unknown";
        List<Map> mIDItemsList = new ArrayList<Map>();

        String xmlFilePath = getXmlFilePath();
        if (null != xmlFilePath && !"".equals(xmlFilePath)) {
            mIDItemsList = getUvcScannerXmlItemsList(xmlFilePath);
            if (null != mIDItemsList && 0 != mIDItemsList.size()) {
                for (int i = 0; i < mIDItemsList.size(); i++) {
                    if ((FACTING_TYPE_SOFTWARE_SCANNER.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE))
                            || FACTING_TYPE_SOFTWARE_SCANNER_NEW.equals(mIDItemsList.get(i).get(UVC_ID_FACINTTYPE_LABLE)))
                            && true == checkUsbCameraByID(
                                    (String) mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE),
                                    (String) mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE))) {

                        // A matching group without a Description keeps the default name, and the
                        // break below still stops the search, so later groups with a description
                        // for the same device are ignored.
                        if (null != mIDItemsList.get(i).get(UVC_ID_DESCRIPTION_LABLE)) {
                            usbCameraScannerName = (String) mIDItemsList.get(i)
                                    .get(UVC_ID_DESCRIPTION_LABLE);
                        } else {
                            Log.w(TAG,
                                    "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Get device "
                                            + " idVendor: " + mIDItemsList.get(i).get(UVC_ID_VENDOR_LABLE)
                                            + " idProduct: "
                                            + mIDItemsList.get(i).get(UVC_ID_PRODUCT_LABLE)
                                            + " but no name define in xmlfile: " + xmlFilePath);
                        }
                        break;
                    }
                }
                
            }else{
                Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> There is no item in xml file: " 
                        + xmlFilePath);
            }
        } else {
            Log.d(TAG, "getSoftwareDecodeUsbCameraScannerNameByXmlFile --> Do not have any elecscale xml file.");
        }

        return usbCameraScannerName;
    }
    
}
