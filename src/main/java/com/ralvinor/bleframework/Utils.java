package com.ralvinor.bleframework;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Static helpers shared by the services and protocol parsers.
 */
public class Utils {

    /**
     * Two hex digits a byte, unsigned; "" for null.
     */
    public static String byteArrayToHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * True when every byte of the packet is 0; false for null.
     */
    public static boolean isZeroPacket(byte[] data) {
        if (data == null) {
            return false;
        }
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, initial 0xFFFF) over the rawData bytes of the
     * entries in list order.
     */
    public static int Crc16(ArrayList<GlanceStatus.RawData> rawDataArray) {
        int crc = 0xFFFF;
        for (GlanceStatus.RawData raw : rawDataArray) {
            if (raw == null || raw.rawData == null) {
                continue;
            }
            for (byte b : raw.rawData) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
                crc &= 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Epoch milliseconds of the given local time (month 1-12), or 0 when the fields make no
     * valid date or time.
     */
    public static long convertTimeToTimestamp(int year, int month, int day, int hour, int min) {
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.clear();
        cal.set(year, month - 1, day, hour, min, 0);
        try {
            return cal.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
