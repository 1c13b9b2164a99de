/*
 * Stand-in for the printer service app (package com.lanrolor.hcdprinterservice, action
 * com.lanrolor.hcdprinterservice.AIDL_SERVICE), which commands the printer and its MCU. It drives
 * no hardware: it keeps what it is given and answers from that. Test and example classpath only.
 */
package com.lanrolor.hcdprinterservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanrolor.hcdpos.printer.IPrinterManager;
import com.lanrolor.hcdpos.printer.PrinterExtraData;

import java.io.ByteArrayOutputStream;

public class PrinterService extends Service {
    /** Every byte handed to a print call, in order. */
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public int cashBoxOpens;
    public int buzzerCalls;
    public boolean speakIO;
    private int mcuStatus;
    private boolean mcuReady;
    private boolean feedKeyEnable;
    private boolean buzzerEnable;
    private int cutterSteps;
    private int cutterOpens;
    private int lines;

    private boolean print(byte[] data) {
        printed.write(data, 0, data.length);
        for (byte b : data) {
            if (b == '\n') {
                lines++;
            }
        }
        return true;
    }

    private final IPrinterManager.Stub binder = new IPrinterManager.Stub() {
        public int getNormalMCUChipID() { return 0; }
        public int getMCUChipID() { return 0; }
        public int getMCUVersion() { return 0; }
        public boolean verifyMCUMagicNumber() { return true; }
        public boolean doMCUCheckAndUpdate(boolean forceUpdate) { return forceUpdate; }
        public boolean openCashBox(int num) { cashBoxOpens++; return true; }
        public boolean openBuzzer(int num, boolean onoff, int on, int off) { buzzerCalls++; return buzzerEnable; }
        public boolean setSpeakIO(boolean onoff) { speakIO = onoff; return true; }
        public boolean doPrint(byte[] data) { return print(data); }
        public boolean doPrintNew(byte[] data) { return print(data); }
        public boolean doPrintUTF8(byte[] data) { return print(data); }
        public boolean doPrintUTF8New(byte[] data) { return print(data); }
        public boolean doPrintUTF8NewFlag(int flag, byte[] data) { return print(data); }
        public boolean doPrintBmp(byte[] data) { return print(data); }
        public boolean doUsartTest(byte[] data) { return print(data); }
        public int getMCUStatus() { return mcuStatus; }
        public void setMCUStatus(int status) { mcuStatus = status; }
        public boolean getMCUReady() { return mcuReady; }
        public void setMCUReady(boolean ready) { mcuReady = ready; }
        public int getPrinterStatus() { return mcuStatus; }
        public int getPrinterStatusWithoutWarning() { return mcuStatus; }
        public boolean getPrinterCutterStatus() { return true; }
        public int getPrinterBufferSize() { return printed.size(); }
        public int getDockHWVersion() { return 0; }
        public int getFeedKeyValue() { return feedKeyEnable ? 1 : 0; }
        public boolean checkMCUFileNameVersion() { return true; }
        public String getPrinterVendorAndVersion() { return "stand-in " + getMCUVersion(); }
        public long getMCUFlashSize() { return 0; }
        public boolean checkMCUFlashIntegrity() { return true; }
        public int doCutterStep(boolean directionin, int stepnum) {
            cutterSteps += directionin ? stepnum : -stepnum;
            cutterOpens++;
            return cutterSteps;
        }
        public int getPrinterHeaterTemperature() { return 0; }
        public boolean checkPrinterCutter() { return true; }
        public boolean setFeedKeyEnable(boolean onoff) { feedKeyEnable = onoff; return true; }
        public int getBuzzerEnable() { return buzzerEnable ? 1 : 0; }
        public boolean setBuzzerEnable(boolean onoff) { buzzerEnable = onoff; return true; }
        public int doCommonSetting(int function, int value) { return value; }
        public PrinterExtraData getPrinterExtraData() {
            // the stand-in sees no cutter, heater or cover faults
            return new PrinterExtraData(lines, printed.size(), cutterOpens + buzzerCalls, 0, 0, 0);
        }
        public boolean resetPrinterExtraData() {
            printed.reset();
            lines = cutterOpens = buzzerCalls = 0;
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
