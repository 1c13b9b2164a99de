package com.lanrolor.hcdpos.elecscale;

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

public class ElecScaleUtil {
	
	private static final String TAG = "HCDPOSJAR.ElecScaleUtil";
	
	// ELECSCALE XML File Path
	private static final  String ELECSCALE_XML_INTERNAL_PATH 				= "/system/etc/machine_elecscale.xml";
	/**
	 * When both paths exist, this path is checked first (see getXmlFilePath).
	 */
	private static final  String ELECSCALE_XML_EXTERNAL_PATH 				= "/sdcard/etc/machine_elecscale.xml";
	// ELECSCALE XML Item
	private static final  String ELECSCALE_ID_VENDOR_LABLE 					= "idVendor";
	private static final  String ELECSCALE_ID_PRODUCT_LABLE 				= "idProduct";
	private static final  String ELECSCALE_ID_DESCRIPTION_LABLE             = "Description";
			
	// ELECSCALE Constant Value
	private static final  int ELECSCALE_ID_INVALID 							= -1;
	private static final  int ELECSCALE_GET_NODE_RETRY 						= 9;
	private static final  int ELECSCALE_GET_NODE_INTERVAL 					= 5;
	public static final int ELECSCALE_DEWO_VID = 6790;//0x1A86
    public static final int ELECSCALE_DEWO_PID  = 29987;//0x7523
    public static final int ELECSCALE_DEWO_BCDDEVICE = 596; // 0x0254, this value is  2.54
	/**
	 * devicenode is null when no matching tty node was found.
	 */
	public static class  NodesInfo {
		int idvendor;
		int idproduct;
		String devicenode;
	}
	   private static class IDItems {
		   	String idvendor;
		   	String idproduct;
			String description;       
	     }
	/**
	* isElecScaleDevice
	*
	* Funcition Descrption: Check whether the usb device is an elecscale listed in the elecscale xml file
	* @param device    the usb device to check
	* @return        boolean. true if the device ids match an item of the xml file
	* */
	public static boolean isElecScaleDevice(UsbDevice device) {

		boolean result =false;
		// Returns false without reading any USB ids when neither xml file exists.
		if (isXmlFileExist()) {
			result =  isElecScaleDeviceByXmlFile(device);
		}
		return result;
	}
	
	public static String getDeviceNode() {	
		
		String deviceNode = null;
		if (isXmlFileExist()) {
			deviceNode = getDeviceByXmlFile();
		}
		return deviceNode;
	}
	
	private static String getCharNodeByUSBid(int idVendor,int idProduct)
	{
		String USB_SERIAL_DIR = "/sys/class/tty/";
		File usbDir = new File(USB_SERIAL_DIR);
		File[] usbFiles = usbDir.listFiles();
		if(null == usbFiles)
		{
			return null;
		}
		
		for(File usbFile : usbFiles)
		{
			try {
				String fileName = usbFile.getName();
				if(fileName.startsWith("ttyACM"))
				{
					// For ttyACM the USB device directory, holding idVendor, idProduct and
					// bcdDevice, is three levels up from the tty entry. For ttyUSB it is four
					// levels up. The sysfs values are hex text, so they are parsed with radix 16.
					int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
					int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
					int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
					// A device whose bcdDevice equals ELECSCALE_DEWO_BCDDEVICE (0x0254) never
					// matches, even when its vendor and product ids match.
					if(vid == idVendor && pid == idProduct&& ELECSCALE_DEWO_BCDDEVICE != bcd) {
						return "/dev/"+fileName;
					}
				}
				else if(fileName.startsWith("ttyUSB"))
				{
					int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
					int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
					int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
					if(vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
						return "/dev/"+fileName;
					}
				}
			} catch (Exception e) {
				// An entry whose ids cannot be read is passed over.
			}
		}
		return null;
	}
	/**
	 * Returns only the first line of the file, or null when it cannot be opened or read. A null
	 * result later makes Integer.parseInt throw.
	 */
	private static String readDevNode(String file) {
	        String content = null;
	        try (BufferedReader reader = new BufferedReader(new FileReader(new File(file)))) {
	            content = reader.readLine();
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }
	        return content;
	    }
	
	/**
	 * isDeviceConnected
	 * 
	 *         Functio Descrption:  Use it to check if the ElecScale is connected.
	 * @return boolean. if the ElecScale has been connected , return true;else return false.
	 * */
	public static boolean isDeviceConnected() {
		// Every call re-reads the xml file and rescans sysfs, and nothing is cached.
		return getDeviceNode() != null;
	}
	
	/**
	 * getDeviceNodeAddress
	 * 
	 *         Functio Descrption: Get the device node address of ElecScale.
	 * */
	public static String getDeviceNodeAddress() {
		return getDeviceNode();
	}
	
	/**
	 * getDeviceNodeAddressTimes
	 * 
	 * Functio Descrption: Get the device node address of ElecScale. Try to 
	 *          get target several times if target is null.
	 * */
	public static String getDeviceNodeAddressTimes() {
		String deviceNode = null;
		// Makes at most 9 attempts with a 5 ms sleep after each failure, so a missing device costs
		// about 45 ms of sleeping in total.
		for (int i = 0; i < ELECSCALE_GET_NODE_RETRY; i++) {
			deviceNode = getDeviceNode();
			if (null != deviceNode) {
				break;
			}
			SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
		}
		return deviceNode;
	}
	
/**
* Funcition Descrption: Get ElecScale node info by usb id
* @param1 idVendor:  vendor id
* @param2 idProduct: product id
* */
	private static NodesInfo getNodeInfoByUSBid(int idVendor,int idProduct)
	{
		// The caller checks devicenode for null to tell a match from no match. vendor and product
		// stay 0 when nothing is found.
		NodesInfo nodesInfo=new NodesInfo();
		String USB_SERIAL_DIR = "/sys/class/tty/";
		File usbDir = new File(USB_SERIAL_DIR);
		File[] usbFiles = usbDir.listFiles();
		if(null == usbFiles)
		{
			return nodesInfo;
		}
		
		for(File usbFile : usbFiles)
		{
			try {
				String fileName = usbFile.getName();
				if(fileName.startsWith("ttyACM"))
				{
					int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idVendor"), 16);
					int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../idProduct"), 16);
					int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../bcdDevice"), 16);
					if(vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
						nodesInfo.devicenode="/dev/"+fileName;
						nodesInfo.idvendor=vid;
						nodesInfo.idproduct=pid;
						return nodesInfo;
					}
				}
				else if(fileName.startsWith("ttyUSB"))
				{
					int vid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idVendor"), 16);
					int pid = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../idProduct"), 16);
					int bcd = Integer.parseInt(readDevNode(usbFile.getAbsolutePath() + "/../../../../bcdDevice"), 16);
					if(vid == idVendor && pid == idProduct && ELECSCALE_DEWO_BCDDEVICE != bcd) {
						nodesInfo.devicenode="/dev/"+fileName;
						nodesInfo.idvendor=vid;
						nodesInfo.idproduct=pid;
						return nodesInfo;
					}
				}
			} catch (Exception e) {
				// An entry whose ids cannot be read is passed over.
			}
		}
		return nodesInfo;
	}

	/**
 * Funcition Descrption: Get ElecScale node info by xml
	* */
	private static NodesInfo  getDeviceNodeInfoByXmlFile() { 
		NodesInfo nodesInfo=new NodesInfo();
		List<Map> mIDItemsList = new ArrayList<Map>();
		String xmlFilePath = getXmlFilePath();
		if ((null == xmlFilePath) || ("".equals(xmlFilePath))) {
			Log.d(TAG, "getDeviceNodeInfoByXmlFile --> Do not have any elecscale xml file.");
		} else {
			mIDItemsList = getXmlItemsList(xmlFilePath);
			if ((null == mIDItemsList) || (0 == mIDItemsList.size())) {
				Log.d(TAG, "getDeviceNodeInfoByXmlFile --> There is no item in xml file: " + xmlFilePath);
			} else {
				for (int i = 0; i < mIDItemsList.size(); i++) { 
					int idvendor = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_VENDOR_LABLE)));
					int idproduct = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_PRODUCT_LABLE)));
					if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) {
						// The first xml entry with a present device wins, so the order of IdGroup
						// entries in the file sets the priority.
						nodesInfo = getNodeInfoByUSBid(idvendor, idproduct);
						if (null != nodesInfo.devicenode) {
							return nodesInfo;
						}
					} else {
						Log.d(TAG, "getDeviceNodeInfoByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
					}
				}
			}
		}
		return nodesInfo;
	}

	
/**
	 * Funcition Descrption:  Get the node info address of ElecScale.
	 * */
	public static NodesInfo getDeviceNodeInfo() {
		// Unlike the private helpers, this returns null rather than an empty NodesInfo when no
		// node is found. getDeviceNodeInfoTimes relies on that null to decide whether to retry.
		NodesInfo nodesInfo=new NodesInfo();
		if (isXmlFileExist()) {
			nodesInfo = getDeviceNodeInfoByXmlFile();
			if (null != nodesInfo && null != nodesInfo.devicenode) {
				return nodesInfo;
			}
		} 
		return null;
	}
	
	
	/**
 * Funcition Descrption: Get the node info address of ElecScale. Try to
	 *          get target several times if target is null.
	 * */
	
	public static NodesInfo getDeviceNodeInfoTimes() {
		NodesInfo nodesInfo = null;
		// Uses the same retry budget as getDeviceNodeAddressTimes: 9 attempts spaced by 5 ms.
		for (int i = 0; i < ELECSCALE_GET_NODE_RETRY; i++) {
			nodesInfo = getDeviceNodeInfo();
			if (null != nodesInfo) {
				break;
			}
			SystemClock.sleep(ELECSCALE_GET_NODE_INTERVAL);
		}
		return nodesInfo;
	}
	
	/**
* Funcition Descrption: Check the ELECSCALE XML is exist
	  * @param1 filePath:  indicate a file path
	  * */
	
	public static boolean isFileExist(String filePath) {
		boolean result = false;
		File checkFile = new File(filePath);
		if ((checkFile.exists()) && (checkFile.isFile())) {
			result = true;
		}
		return result;
	}
	
	private static boolean isHexString(String src) {
		if (null == src) {
			return false;
		}
		
		// An empty string passes this check because the loop never runs.
		for (int i = 0; i < src.length(); i++) {
			if (!(((src.charAt(i) >= '0') && (src.charAt(i) <= '9'))
					|| ((src.charAt(i) >= 'a') && (src.charAt(i) <= 'f')) || ((src
					.charAt(i) >= 'A') && (src.charAt(i) <= 'F')))) {

				return false;
			}
		}
		
		return true;
	}             
	
	/**
* Funcition Descrption: Filter out the invisable characters.
	  * @param1 srcString:  indicate the source string
	  * */
	
	public static String filterOutInVisableString(String srcString) {
		String result = "";
		// The \s* alternative already matches every whitespace run, so replaceAll removes all
		// whitespace, including inner spaces. A null input yields "".
		String regEx  = "\\s*|\t|\r|\n";
		Pattern INVISABLE = Pattern.compile(regEx);
		if (null != srcString) {
			Matcher m = INVISABLE.matcher(srcString);
			result = m.replaceAll("");
		}
		return result;
	}
																																																				
	/**
	 * Turns an id string from the xml file into its numeric value, or -1 when the string is null
	 * or is empty or holds a non-hex-digit character once whitespace is removed. For example, "
	 * 1a86\n" becomes 6790, the same as ELECSCALE_DEWO_VID.
	 */
	private static int convertStringToHex(String srcString) {
		int hexValue = ELECSCALE_ID_INVALID;
		if (null != srcString) {
			String filtered = filterOutInVisableString(srcString);
			if (!filtered.isEmpty() && isHexString(filtered)) {
				hexValue = Integer.valueOf(filtered,16).intValue();
			}
		}
		return hexValue;
	}
	
	/**
	 * getXmlFilePath
	 * 
	 *         Function Descrption: First check the ELECSCALE XML is exist in
	 *          user path, and then check the path in the system path
	 * @return String. if we can find the xml file, return the xml file's
	 *         absolute path; else return an empty string.
	 * */
	public static String getXmlFilePath() {
		String filePath = "";
		// The file under /sdcard takes precedence over the one under /system, so it can override
		// the built-in list. An empty string means neither file exists.
		if (isFileExist(ELECSCALE_XML_EXTERNAL_PATH)) {
			filePath = ELECSCALE_XML_EXTERNAL_PATH;
		} else if (isFileExist(ELECSCALE_XML_INTERNAL_PATH)) {
			filePath = ELECSCALE_XML_INTERNAL_PATH;
		} else {
			Log.d(TAG, "Do not hava any elecscale xml file exist.");
		}

		return filePath;
	}

	private static boolean isXmlFileExist() {
		String filePath = getXmlFilePath();
		if ((null != filePath) && (!"".equals(filePath))) {
			return true;
		} else {
			return false;
		}
	}
	
	public static String getXmlVersion() {
		String xmlVersion = "";
		String filePath = getXmlFilePath();
		if ((null != filePath) && (!"".equals(filePath))) {
			FileInputStream mFileInputStream = null;
			try {
				XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
				mFileInputStream = new FileInputStream(filePath);
				mXmlPullParser.setInput(mFileInputStream, "utf-8");
				int mEventType = mXmlPullParser.getEventType();
				while(mEventType != XmlPullParser.END_DOCUMENT) {
					switch(mEventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.END_DOCUMENT:
						case XmlPullParser.END_TAG:
							break;
						case XmlPullParser.START_TAG:
							String nameStart = mXmlPullParser.getName();
							// Only the version attribute of an XmlVersion tag is read. If that tag
							// appears more than once, the last one wins. The result is "" when
							// there is no file or no such tag.
							if(nameStart.equals("XmlVersion")) {
								xmlVersion = mXmlPullParser.getAttributeValue(null, "version");
							}
							break;
					}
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
* Funcition Descrption: Read XML contents and put the contents to list
 * @param filePath: xml file path
	 * @return List. If the file path is null, return null, else return the list of the IdGroup items read so far.
	 * */
	private static List getXmlItemsList(String filePath) {
		if (null == filePath) {
			Log.w(TAG, "getXmlItemsList filePath is null.");
			return null;
		}
		List<Map> mList = new ArrayList<Map>();
		IDItems idItems = null;
		FileInputStream mFileInputStream = null;
		try {
			XmlPullParserFactory mXmlPullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();
			mFileInputStream = new FileInputStream(filePath);
			mXmlPullParser.setInput(mFileInputStream, "utf-8");
			int mEventType = mXmlPullParser.getEventType();
			while(mEventType != XmlPullParser.END_DOCUMENT) {
				switch(mEventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					// An IdGroup's attributes are captured at its start tag. The item is stored
					// only at its matching end tag, so an IdGroup cut off by a parse error is
					// never added.
					case XmlPullParser.START_TAG:
						String nameStart = mXmlPullParser.getName();
						if(nameStart.equals("IdGroup")) {
							idItems = null;
							idItems = new IDItems();
							idItems.idvendor = mXmlPullParser.getAttributeValue(null, "VendorId");
							idItems.idproduct = mXmlPullParser.getAttributeValue(null, "ProductId");
							idItems.description = mXmlPullParser.getAttributeValue(null, ELECSCALE_ID_DESCRIPTION_LABLE);
						}
						break;
					case XmlPullParser.END_TAG:
						String nameEnd = mXmlPullParser.getName();
						if(null != idItems){
							if(nameEnd.equals("IdGroup")){
								addIDItem(mList,idItems);
							}
						}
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
	
	private static void addIDItem(List<Map> data,IDItems iditems)
	{
		// The map keys are the ELECSCALE_ID_* labels, which the lookup loops use when they read
		// the entries back.
		Map<String,Object> temp = new HashMap<String,Object>();
		temp.put(ELECSCALE_ID_VENDOR_LABLE, iditems.idvendor);
		temp.put(ELECSCALE_ID_PRODUCT_LABLE, iditems.idproduct);
		temp.put(ELECSCALE_ID_DESCRIPTION_LABLE, iditems.description);
		data.add(temp);
	}
	
	/**
* Funcition Descrption: Get the IdGroup items of the xml file and compare the ids with the input device

	 * @param1 device:  indicate the usb device
	 * @return boolean. if the vendor and product can match the ids which 
	 *         defined in the xml file, the return true, else return false
	 * */
	private static boolean isElecScaleDeviceByXmlFile(UsbDevice device) {
		List<Map> mIDItemsList = new ArrayList<Map>();
		String xmlFilePath = getXmlFilePath();
		if ((null == xmlFilePath) || ("".equals(xmlFilePath))) {
			Log.d(TAG, "isElecScaleDeviceByXmlFile --> Do not have any elecscale xml file.");
		} else {
			mIDItemsList = getXmlItemsList(xmlFilePath);
			if ((null == mIDItemsList) || (0 == mIDItemsList.size())) {
				Log.d(TAG, "isElecScaleDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
			} else {
				for (int i = 0; i < mIDItemsList.size(); i++) {
					int idvendor = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_VENDOR_LABLE)));
					int idproduct = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_PRODUCT_LABLE)));
					if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) {
						// Only vendor and product ids are compared here. bcdDevice is not checked,
						// unlike the sysfs scan.
						if (idvendor==device.getVendorId()&&idproduct==device.getProductId()){
							return true;
						}
					} else {
						Log.d(TAG, "isElecScaleDeviceByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
					}
				}
			}
		}
		return false;
	}
	
	/**
* Funcition Descrption: get Device from xml
	  * @return String. if a device listed in the xml file is found, return its device node.
	  *         else return null.
	  * */
	
	
	private static String getDeviceByXmlFile() {
		String deviceNode = null;
		List<Map> mIDItemsList = new ArrayList<Map>();
		String xmlFilePath = getXmlFilePath();
		if ((null == xmlFilePath) || ("".equals(xmlFilePath))) {
			Log.d(TAG, "getDeviceByXmlFile --> Do not have any elecscale xml file.");
		} else {
			mIDItemsList = getXmlItemsList(xmlFilePath);
			if ((null == mIDItemsList) || (0 == mIDItemsList.size())) {
				Log.d(TAG, "getDeviceByXmlFile --> There is no item in xml file: " + xmlFilePath);
			} else {
				for (int i = 0; i < mIDItemsList.size(); i++) {
					int idvendor = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_VENDOR_LABLE)));
					int idproduct = convertStringToHex((String)(mIDItemsList.get(i).get(ELECSCALE_ID_PRODUCT_LABLE)));
					if ((ELECSCALE_ID_INVALID != idvendor) && (ELECSCALE_ID_INVALID != idproduct)) {
						// Each valid xml entry triggers a fresh scan of /sys/class/tty/, so the
						// cost grows with the number of entries times the number of tty devices.
						deviceNode = getCharNodeByUSBid(idvendor, idproduct);
						if (null != deviceNode) {
							return deviceNode;
						}
					} else {
						Log.d(TAG, "getDeviceByXmlFile --> get the incorrect data. idvendor: " + idvendor + " idproduct: " + idproduct);
					}
				}
			}
		}
		return deviceNode;
	}
	
	/**
* Funcition Descrption: Calculate the check sum value (CRC-16 with polynomial 0x1021)

	 * @param1 msg:  indicate the message bytes
	 * @return byte[]. the array contains the check sum value
	 * */
	public static byte[] calsCheckSumTScale(byte[] msg) {  
		// CRC-16 with polynomial 0x1021 and a start value of 0, processed most significant bit
		// first. For example, the single byte 0x01 gives {0x10, 0x21}.
		byte[] checksum = new byte[2];  
		short crc = 0;                


		for (int i = 0; i < msg.length; i++) {       
			// Casting the shifted byte to short keeps only its low 16 bits. A negative byte such
			// as 0xFF still lands as 0xFF00 in the high byte, with the data bit now in the sign
			// position.
			short current = (short) (msg[i] << 8);    
			for (int j = 0; j < 8; j++) {   
				// The short is negative exactly when bit 15 of crc xor current is set. That is the
				// bit shifted out this step, so it decides whether the polynomial is applied.
				if ((short) (crc ^ current) < 0)  
					// check the highest bit of (crc xor current)    
					crc = (short) ((crc << 1) ^ 0x1021);    
				else  
					crc <<= 1;    
				current <<= 1;    
			}    
		}                            

		// The high byte comes first (big-endian). The arithmetic shift on a negative crc does not
		// matter because the byte cast keeps only the low 8 bits.
		checksum[0] = (byte) (crc >> 8);       
		checksum[1] = (byte) (crc & 0x00ff);       
		return checksum;  
	} 

}
