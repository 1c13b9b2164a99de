/*
 * Client-side proxy for a printer and MCU service that lives in another package: it binds to that
 * service over AIDL, then forwards each call to the remote IPrinterManager. Callers construct it
 * with a Context, then call attach or ensurePrinterManagerAttached. The ServiceConnection
 * callbacks fill and clear the shared volatile mService, and every forwarding method reads it, so
 * calls made before the connection arrives return a fixed fallback instead of failing. detach
 * releases the binding. The static helpers at the end answer device questions from device nodes
 * and system properties without any binding.
 */
package com.lanrolor.hcdpos.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.lanrolor.hcdpos.utils.Nodes;
import com.lanrolor.hcdpos.utils.SystemProperties;
import com.lanrolor.hcdpos.utils.Values;

public class PrinterManager {
	private static final String TAG = "HCDPOSJAR.PrinterManager";
	/**
	 * True from the moment bindServiceAsUser accepts the request until detach; it says nothing
	 * about whether the connection callback has arrived, which only mService shows.
	 */
	private boolean mAttached = false;
	/**
	 * Volatile because the connection callbacks write it while caller threads read it, including
	 * the polling loop in ensurePrinterManagerAttached, which must see the update without holding
	 * a shared lock.
	 */
	public volatile IPrinterManager mService;
	private Context mContext;

	/**
	 * Only stores the context; nothing is bound here, so every forwarding method returns its
	 * fallback until attach or ensurePrinterManagerAttached has connected.
	 */
	public PrinterManager(Context context) {
		Log.d(TAG, "hcdpos.jar Version: " + Values.getSDKVersion());
		mContext = context;
	}

	public boolean attach() {
		// Returns early only when bound and connected; if a request was accepted but the callback
		// has not arrived, or the service died, another bind request is sent with the same
		// connection object.
		if (mAttached && mService != null) {
			Log.w(TAG, "PrinterManager attach already.");
			return true;
		}
		Intent intent = new Intent();
		intent.setAction("com.lanrolor.hcdprinterservice.AIDL_SERVICE");
		// Setting the package makes the intent explicit, which bindService requires for service
		// intents on current Android versions.
		intent.setPackage("com.lanrolor.hcdprinterservice");  
		// BIND_AUTO_CREATE starts the service if it is not running, and binding for
		// UserHandle.OWNER targets the owner user rather than the caller's own user.
		mAttached = mContext.bindServiceAsUser(intent,
		        mPrinterServiceConnection, Context.BIND_AUTO_CREATE,
		        UserHandle.OWNER);
		if (!mAttached)  
			Log.e(TAG, "unable to bind UsartProtocolService");
		Log.d(TAG, "PrinterManager attach final.");
		// True only means the bind request was accepted; mService may still be null at this point.
		return mAttached;
	}

	/**
	 * Unbinds whenever a bind request was accepted, whether it is still pending, connected or its
	 * service has died.
	 */
	public void detach() {
		if (mAttached) {
			mContext.unbindService(mPrinterServiceConnection);
			mAttached = false;  
			mService = null;
			Log.d(TAG, "PrinterManager detach final.");
		} else {
			Log.w(TAG, "PrinterManager detach already.");
		}
	}

	/**
	 * Connection state for this instance: connect fills in mService, and disconnect clears it so
	 * the next ensurePrinterManagerAttached call binds again; the binding stays until detach.
	 */
	private ServiceConnection mPrinterServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IPrinterManager.Stub.asInterface(service);
			Log.d(TAG, "mPrinterServiceConnection connect.");
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			Log.d(TAG, "mPrinterServiceConnection disconnect.");
		}
	};

	/**
	 * Looks only at mService, not mAttached, so it turns false again after onServiceDisconnected
	 * even while the binding is still held.
	 */
	public boolean isServiceReady() {
		return mService != null;
	}

	/**
	 * Example: if the first attach succeeds, the inner wait polls up to 100 times, about 10
	 * seconds, before giving up; if every attach fails, it tries 100 times, sleeping 100 ms
	 * between tries, then returns false. Being synchronized, concurrent callers wait here one at a
	 * time.
	 */
	public synchronized boolean ensurePrinterManagerAttached() {
		if (isServiceReady()) {
			return true;
		}

		boolean ret = false;

		// Retry binding; once bound, wait for the connection callback
		int retryCount = 100;
		while (retryCount > 0 && (!isServiceReady())) {
			// A successful bind only means the request was accepted; mService is filled in later
			// by onServiceConnected, so this polls every 100 ms until that happens, within the
			// remaining retries.
			if (attach()) {  
				// Post-decrement means an exhausted wait leaves retryCount at -1, but the
				// following break leaves the outer loop anyway.
				while (!isServiceReady() && retryCount-- > 0)
					SystemClock.sleep(100);
				ret = isServiceReady();
				break;
			} else {
				retryCount--;
			}
			// Reached only after a failed bind, since a successful one always breaks out above.
			SystemClock.sleep(100); 
		}

		return ret;
	}

	/**
	 * Plain comparisons needing no service; the -1 that getMCUStatus returns when unbound matches
	 * neither this nor the update-fail value 10.
	 */
	public boolean isMCUStatusNormal(int status) {
		return (1 == status);
	}

	public boolean isMCUStatusMCUUpdateFail(int status) {
		return (10 == status);
	}

	public int getNormalMCUChipID() {
		// -1 is returned both when no service is connected and when the remote call throws, so
		// callers cannot tell the two apart; the int methods below follow the same shape.
		int value = -1;  
		try {
			if (mService == null)
				return value;
			value = mService.getNormalMCUChipID();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getNormalMCUChipID : " + ex);
		}
		return value;
	}

	public int getMCUChipID() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getMCUChipID();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getMCUChipID : " + ex);
		}
		return value;
	}

	public int getMCUVersion() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getMCUVersion();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getMCUVersion : " + ex);
		}
		return value;
	}

	public boolean verifyMCUMagicNumber() {
		// Boolean forwarders fall back to false when unbound or on RemoteException, so false can
		// mean either the remote answer or no answer at all.
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.verifyMCUMagicNumber();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in verifyMCUMagicNumber : " + ex);
		}
		return value;
	}

	public boolean doMCUCheckAndUpdate(boolean forceUpdate) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doMCUCheckAndUpdate(forceUpdate);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doMCUCheckAndUpdate : " + ex);
		}
		return value;
	}

	public boolean openCashBox(int num) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.openCashBox(num);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in openCashBox : " + ex);
		}
		return value;
	}

	/**
	 * All four arguments are passed to the service unchanged; no range checking happens on this
	 * side.
	 */
	public boolean openBuzzer(int num, boolean onoff, int onmilliseconds,
	        int offmilliseconds) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.openBuzzer(num, onoff, onmilliseconds,
			        offmilliseconds);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in openBuzzer : " + ex);
		}
		return value;
	}

	public boolean setSpeakIO(boolean onoff) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.setSpeakIO(onoff);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in setSpeakIO : " + ex);
		}
		return value;
	}

	/**
	 * The byte array goes to the service unchanged; the print variants below differ only in which
	 * remote method they call.
	 */
	public boolean doPrint(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrint(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrint : " + ex);
		}
		return value;
	}

	public boolean doPrintNew(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrintNew(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrintNew : " + ex);
		}
		return value;
	}

	public boolean doPrintUTF8(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrintUTF8(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrintUTF8 : " + ex);
		}
		return value;
	}

	public boolean doPrintUTF8New(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrintUTF8New(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrintUTF8New : " + ex);
		}
		return value;
	}

	/**
	 * flag is forwarded as is alongside the data; its meaning is defined on the service side.
	 */
	public boolean doPrintUTF8NewFlag(int flag, byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrintUTF8NewFlag(flag, data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrintUTF8NewFlag : " + ex);
		}
		return value;
	}

	public boolean doPrintBmp(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doPrintBmp(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doPrintBmp : " + ex);
		}
		return value;
	}

	public boolean doUsartTest(byte[] data) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.doUsartTest(data);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doUsartTest : " + ex);
		}
		return value;
	}

	public int getMCUStatus() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getMCUStatus();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getMCUStatus : " + ex);
		}
		return value;
	}

	/**
	 * Returns nothing, so a null service only produces a warning log and the caller gets no sign
	 * that the status was not delivered.
	 */
	public void setMCUStatus(int status) {
		Log.d(TAG, "do setMCUStatus status: " + status);
		try {
			if (mService != null)
				mService.setMCUStatus(status);
			else
				Log.w(TAG, "setMCUStatus status:" + status
				        + ", but mService is null.");
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in setMCUStatus : " + ex);
		}
	}

	public boolean getMCUReady() {
		boolean result = false;
		try {
			if (mService == null)
				return false;
			result = mService.getMCUReady();
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException in getMCUReady : " + e);
		}
		return result;
	}

	public boolean setMCUReady(boolean ready) {
		Log.d(TAG, "do setMCUStatus ready: " + ready);
		try {
			if (mService != null) {
				mService.setMCUReady(ready);
				// True here means only that the call reached the service without a
				// RemoteException.
				return true;
			} else {
				Log.w(TAG, "setMCUReady ready:" + ready
				        + ", but mService is null.");
				return false;
			}
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in setMCUReady : " + ex);
			return false;
		}
	}

	public int getPrinterStatus() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getPrinterStatus();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterStatus : " + ex);
		}
		return value;
	}

	public int getPrinterStatusWithoutWarning() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getPrinterStatusWithoutWarning();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterStatusWithoutWarning : "
			        + ex);
		}
		return value;
	}

	/**
	 * Falls back to true, unlike the other boolean getters, so when unbound or on a
	 * RemoteException callers see the same value as a real true answer.
	 */
	public boolean getPrinterCutterStatus() {
		try {
			if (mService == null)
				return true;
			return mService.getPrinterCutterStatus();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterCutterStatus : " + ex);
		}
		return true;
	}

	public int getPrinterBufferSize() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getPrinterBufferSize();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterBufferSize : " + ex);
		}
		return value;
	}

	public int getDockHWVersion() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getDockHWVersion();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getDockHWVersion : " + ex);
		}
		return value;
	}

	public int getFeedKeyValue() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getFeedKeyValue();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getFeedKeyValue : " + ex);
		}
		return value;
	}

	public boolean checkMCUFileNameVersion() {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.checkMCUFileNameVersion();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in checkMCUFileNameVersion : " + ex);
		}
		return value;
	}

	public String getPrinterVendorAndVersion() {
		// An empty string stands for no service or a failed call; it is never null here.
		String result = "";
		try {
			if (mService == null)
				return result;
			result = mService.getPrinterVendorAndVersion();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterVendorAndVersion : " + ex);
		}
		return result;
	}

	public long getMCUFlashSize() {
		// Same -1 fallback as the int getters, widened to long to match the remote return type.
		long value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getMCUFlashSize();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getMCUFlashSize : " + ex);
		}
		return value;
	}

	public boolean checkMCUFlashIntegrity() {
		boolean value = false;
		try {
			// Unlike most siblings, logs a warning when the service is missing before returning
			// false.
			if (mService != null) {
				value = mService.checkMCUFlashIntegrity();
			} else {
				Log.w(TAG, "checkMCUFlashIntegrity, but mService is null.");
			}
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in checkMCUFlashIntegrity : " + ex);
		}
		return value;
	}

	public int doCutterStep(boolean directionin, int stepnum) {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.doCutterStep(directionin, stepnum);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doCutterStep : " + ex);
		}
		return value;
	}

	public int getPrinterHeaterTemperature() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getPrinterHeaterTemperature();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterHeaterTemperature : "
			        + ex);
		}
		return value;
	}

	public boolean checkPrinterCutter() {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.checkPrinterCutter();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in checkPrinterCutter : " + ex);
		}
		return value;
	}

	public boolean setFeedKeyEnable(boolean onoff) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.setFeedKeyEnable(onoff);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in setFeedKeyEnable : " + ex);
		}
		return value;
	}

	public int getBuzzerEnable() {
		int value = -1;
		try {
			if (mService == null)
				return value;
			value = mService.getBuzzerEnable();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getBuzzerEnable : " + ex);
		}
		return value;
	}

	public boolean setBuzzerEnable(boolean onoff) {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.setBuzzerEnable(onoff);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in setBuzzerEnable : " + ex);
		}
		return value;
	}

	/**
	 * Generic setter: both function and value go to the service unchanged, with -1 returned when
	 * unbound or on RemoteException.
	 */
	public int doCommonSetting(int function, int value) {
		int result = -1;
		try {
			if (mService == null)
				return result;
			result = mService.doCommonSetting(function, value);
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in doCommonSetting : " + ex);
		}
		return result;
	}

	public PrinterExtraData getPrinterExtraData() {
		// Null is the fallback here, so callers must null-check before using the result.
		PrinterExtraData value = null;
		try {
			if (mService == null)
				return value;
			value = mService.getPrinterExtraData();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in getPrinterExtraData : " + ex);
		}
		return value;
	}

	public boolean resetPrinterExtraData() {
		boolean value = false;
		try {
			if (mService == null)
				return value;
			value = mService.resetPrinterExtraData();
		} catch (RemoteException ex) {
			Log.e(TAG, "RemoteException in resetPrinterExtraData : " + ex);
		}
		return value;
	}

	/**
	 * Static and needs no binding, so it can be called before attach; it returns true unless Nodes
	 * reports the MCU device path as abnormal.
	 */
	public final static boolean isSupport() {
		String devicePath = Nodes.getMCUTTYDevice();
		if (Nodes.isNodeAbnormalString(devicePath))
			return false;

		return true;
	}

	public final static boolean is58Printer() {
		// The empty default makes an unset property compare unequal, so the result is false; only
		// the exact string "58" gives true.
		String printer_size = SystemProperties.get("ro.rk.hw.printer_size", "");
		if ("58".equals(printer_size))
			return true;

		return false;
	}

	public final static boolean usePrinterMonitor() {
		// Defaults to false when the property is not set.
		return SystemProperties.getBoolean(
		        "ro.rk.hw.printer_monitor", false);
	}
}
