package ru.selrovan.smpp;

/**
 * This interface defines constants and tag values for PORTAL SMPP
 * properties.
 */
public interface PORTAL_TLVs {
    short DIALOG_DIRECTIVE = (short)0x4910;

    // Possible DIALOG DIRECTIVE TLV values
    byte CLOSE_DIALOG = (byte)0x00;
    byte CLOSE_DIALOG2 = (byte)0x01;
    byte BACK_T0_STATMENU = (byte)0x02;

    /**
     * Names are in the same order as the byte values 0, 1 and 2 above.
     */
    public String[] values = {"CLOSE","CLOSE2","BACK_T0_STATMENU"};
}
