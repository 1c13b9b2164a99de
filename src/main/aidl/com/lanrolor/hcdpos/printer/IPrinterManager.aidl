package com.lanrolor.hcdpos.printer;

import com.lanrolor.hcdpos.printer.PrinterExtraData;

interface IPrinterManager {
    int getNormalMCUChipID();
    int getMCUChipID();
    int getMCUVersion();
    boolean verifyMCUMagicNumber();
    boolean doMCUCheckAndUpdate(boolean forceUpdate);
    boolean openCashBox(int num);
    boolean openBuzzer(int num, boolean onoff, int onmilliseconds, int offmilliseconds);
    boolean setSpeakIO(boolean onoff);
    boolean doPrint(in byte[] data);
    boolean doPrintNew(in byte[] data);
    boolean doPrintUTF8(in byte[] data);
    boolean doPrintUTF8New(in byte[] data);
    boolean doPrintUTF8NewFlag(int flag, in byte[] data);
    boolean doPrintBmp(in byte[] data);
    boolean doUsartTest(in byte[] data);
    int getMCUStatus();
    void setMCUStatus(int status);
    boolean getMCUReady();
    void setMCUReady(boolean ready);
    int getPrinterStatus();
    int getPrinterStatusWithoutWarning();
    boolean getPrinterCutterStatus();
    int getPrinterBufferSize();
    int getDockHWVersion();
    int getFeedKeyValue();
    boolean checkMCUFileNameVersion();
    String getPrinterVendorAndVersion();
    long getMCUFlashSize();
    boolean checkMCUFlashIntegrity();
    int doCutterStep(boolean directionin, int stepnum);
    int getPrinterHeaterTemperature();
    boolean checkPrinterCutter();
    boolean setFeedKeyEnable(boolean onoff);
    int getBuzzerEnable();
    boolean setBuzzerEnable(boolean onoff);
    int doCommonSetting(int function, int value);
    PrinterExtraData getPrinterExtraData();
    boolean resetPrinterExtraData();
}
