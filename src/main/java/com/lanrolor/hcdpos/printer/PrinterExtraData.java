/*
 * Holds six printer counters and carries them between processes as an Android Parcelable: printed
 * lines, printed length, cutter or buzzer starts and faults, high-temperature faults and cover
 * faults. writeToParcel writes the fields in a fixed order. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order, and callers use the getters and setters for
 * plain access.
 */
package com.lanrolor.hcdpos.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterExtraData implements Parcelable {
    private int printerNum;          //已打印行数
    private int printerLength;       //已打印长度

    private int cutterNum;           //切刀（蜂鸣器）启动次数
    private int cutterExcNum;        //切刀（蜂鸣器）异常次数

    private int tempExcNum;          //高温异常次数
    private int coverExcNum;         //门禁异常次数

    /**
     * Stores the six counters as given, with no range checks, so negative values are kept
     * unchanged.
     */
    public PrinterExtraData(int printerNum, int printerLength,
                            int cutterNum, int cutterExcNum,
                            int tempExcNum, int coverExcNum)
    {
        this.printerNum = printerNum;
        this.printerLength = printerLength;

        this.cutterNum = cutterNum;
        this.cutterExcNum = cutterExcNum;

        this.tempExcNum = tempExcNum;
        this.coverExcNum = coverExcNum;
    }

    /**
     * Leaves every counter at 0.
     */
    public PrinterExtraData() {}

    /**
     * Reads the six ints in exactly the order writeToParcel writes them, because the Parcel stores
     * no field names. If two reads were swapped, a printed length of 120 could load into
     * printerNum.
     */
    protected PrinterExtraData(Parcel in) {
        printerNum = in.readInt();
        printerLength = in.readInt();

        cutterNum = in.readInt();
        cutterExcNum = in.readInt();

        tempExcNum = in.readInt();
        coverExcNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(printerNum);
        dest.writeInt(printerLength);

        dest.writeInt(cutterNum);
        dest.writeInt(cutterExcNum);

        dest.writeInt(tempExcNum);
        dest.writeInt(coverExcNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this public static field named CREATOR to rebuild instances from a Parcel and
     * to allocate arrays of them.
     */
    public static final Creator<PrinterExtraData> CREATOR = new Creator<PrinterExtraData>() {
        @Override
        public PrinterExtraData createFromParcel(Parcel in) {
            return new PrinterExtraData(in);
        }

        @Override
        public PrinterExtraData[] newArray(int size) {
            return new PrinterExtraData[size];
        }
    };

    public int getPrinterNum() {
        return printerNum;
    }

    public void setPrinterNum(int printerNum) {
        this.printerNum = printerNum;
    }

    public int getPrinterLength() {
        return printerLength;
    }

    public void setPrinterLength(int printerLength) {
        this.printerLength = printerLength;
    }

    public int getCutterNum() {
        return cutterNum;
    }

    public void setCutterNum(int cutterNum) {
        this.cutterNum = cutterNum;
    }

    public int getCutterExcNum() {
        return cutterExcNum;
    }

    public void setCutterExcNum(int cutterExcNum) {
        this.cutterExcNum = cutterExcNum;
    }

    public int getTempExcNum() {
        return tempExcNum;
    }

    public void setTempExcNum(int tempExcNum) {
        this.tempExcNum = tempExcNum;
    }

    public int getCoverExcNum() {
        return coverExcNum;
    }

    public void setCoverExcNum(int coverExcNum) {
        this.coverExcNum = coverExcNum;
    }
}
