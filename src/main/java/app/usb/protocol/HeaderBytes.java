/*
 * Holds eight fixed 3-byte protocol headers and nine level values rising by 0x10 from 0x10 to
 * 0x90. The first six headers start with the same two zero bytes and differ only in the last byte;
 * the last two share the last byte and differ in the first.
 */
package app.usb.protocol;

/**
 * 프로토콜 정의
 */
public class HeaderBytes {

    // ============================================================
    // 프로토콜 헤더
    // ============================================================

    public static final byte[] headerA = {0x00, 0x00, (byte) 0xA0};
    /**
     * final fixes only the array references; any caller can still write the bytes, and every user
     * would see that change.
     */
    public static final byte[] headerB = {0x00, 0x00, (byte) 0xA1};
    public static final byte[] headerC = {0x00, 0x00, (byte) 0xA3};
    public static final byte[] headerD = {0x00, 0x00, (byte) 0xA4};
    public static final byte[] headerE = {0x00, 0x00, (byte) 0xA6};
    public static final byte[] headerF = {0x00, 0x00, (byte) 0xAA};
    public static final byte[] headerG = {0x04, 0x00, (byte) 0xD0};
    public static final byte[] headerH = {0x07, 0x00, (byte) 0xD0};

    // ============================================================
    // 레벨
    // ============================================================

    public static final int[] levels = {0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70, 0x80, 0x90};

}
