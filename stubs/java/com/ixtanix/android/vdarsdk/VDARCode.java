// Stand-in for the AR SDK's VDARCode (its closed native engine is not here): a recognised code (QR, barcode) with its text.
package com.ixtanix.android.vdarsdk;

public class VDARCode {
    private final String codeData;
    private final boolean specialCode;

    public VDARCode(String codeData, boolean specialCode) { this.codeData = codeData; this.specialCode = specialCode; }

    public String getCodeData() { return codeData; }

    public boolean isSpecialCode() { return specialCode; }

    @Override
    public String toString() { return codeData; }
}
