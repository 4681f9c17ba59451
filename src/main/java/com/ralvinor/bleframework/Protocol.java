package com.ralvinor.bleframework;

/**
 * This class implements basic BLE protocol data manipulation. It is not part
 * of the public API.
 */
class Protocol {
    /**
     * Converts a byte into it's unsigned value.
     *
     * @param b Byte to convert.
     * @return Unsigned int value.
     */
    protected int ub(byte b) {
        // Masks off sign extension, so 0xFF gives 255, not -1.
        return b & 0xff;
    }

    /**
     * Verifies an encrypted packet checksum. Uses internal calculateChecksum
     * method to calculate the checksum. The checksum byte at the end of the
     * packet (according to the given length) is XOR'ed with one byte of the
     * passed key and compared with the calculated value.
     *
     * @param b       Data bytes.
     * @param start   Offset of the first byte.
     * @param len     Number of bytes.
     * @param dataKey Data key to decrypt the checksum.
     * @return True if the checksum is OK, false otherwise.
     */
    protected boolean verifyChecksum(byte[] b, int start, int len,
                                     byte[] dataKey) {
        // The checksum byte sits at b[start + len], so b needs at least start + len + 1 bytes. The
        // key byte is picked by the parity of len: len 15 uses dataKey[1], an even len uses
        // dataKey[0].
        int crc = ub(calculateChecksum(b, start, len));

        int index = len % 2;
        int enc = ub(b[start + len]) ^ ub(dataKey[index]);
        if (crc == enc) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Verifies an unencrypted packet checksum. Uses internal
     * calculateChecksum method to calculate the checksum ans compares with the
     * value at the end of the packet (according to the given length).
     *
     * @param b   Data bytes.
     * @param len Number of bytes.
     * @return True if the checksum is OK, false otherwise.
     */
    protected boolean verifyChecksum(byte[] b, int len) {
        // Covers b[0] to b[len - 1] and compares with b[len]; len 15 needs 16 bytes.
        int crc = ub(calculateChecksum(b, 0, len));

        if (crc == ub(b[len])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calculates the XOR checksum of the packet.
     */
    protected byte calculateChecksum(byte[] b, int start, int len) {
        // Plain XOR of all bytes: 0x01, 0x02, 0x04 give 0x07, and len 0 gives 0.
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= ub(b[start + i]);
        }
        return (byte) crc;
    }

    /**
     * Decodes a little-endian 16-bit UUID.
     *
     * @param b     Data bytes.
     * @param start Starting point for two bytes block to be used.
     * @return The calculated 16-bit UUID.
     */
    protected static short decodeServiceUUID(byte[] b, int start) {
        // Low byte first: 0x38 then 0x67 decode to 0x6738. The short cast drops the high byte's
        // sign extension.
        return (short) ((b[start + 1] << 8) | (b[start] & 0xff));
    }

    protected SensorData convertTemperature2SensorData(byte[] b, int start,
                                                       byte[] dataKey) {
        return convert2SensorData(b, start, dataKey, true);
    }

    protected SensorData convertHumidity2SensorData(byte[] b, int start,
                                                    byte[] dataKey) {
        return convert2SensorData(b, start, dataKey, false);
    }

    /**
     * Both bytes are XORed with dataKey[0] and dataKey[1], then read high byte first. Bit 15 is
     * the sign, bit 14 over limit, bit 13 below limit, and bits 12 to 0 hold decimal digits.
     */
    protected SensorData convert2SensorData(byte[] b, int start,
                                            byte[] dataKey, boolean isTemperature) {
        SensorData sd = new SensorData();

        int data_int = ((ub(b[start]) ^ ub(dataKey[0])) << 8)
                | (ub(b[start + 1]) ^ ub(dataKey[1]));

        int negative = (data_int & 0x8000);
        int ho = (data_int & 0x4000);
        int lo = (data_int & 0x2000);

        data_int &= 0x1FFF;
        // Bit 12 is hundreds, then one nibble each for tens, ones and tenths: 0x1235 gives 100 +
        // 20 + 3 + 0.5 = 123.5. A nibble above 9 still adds its binary value.
        double data_double = ((data_int & 0x1000) >> 12) * 100
                + ((data_int & 0x0F00) >> 8) * 10 + ((data_int & 0x00F0) >> 4)
                * 1 + (data_int & 0x000F) / 10.0;
        // Only temperature may be negative; a negative humidity returns INVALID with value 0.0 at
        // once.
        if (negative != 0) {
            if (isTemperature) {
                data_double = -data_double;
            } else {
                sd.setState(SensorData.SensorState.INVALID);
                sd.setValue(0.0);

                return sd;
            }
        }
        if (ho == 0 && lo == 0) {
            sd.setState(SensorData.SensorState.NORMAL);
        } else if (ho != 0 && lo == 0) {
            sd.setState(SensorData.SensorState.OVERLLIMIT);
        } else if (ho == 0 && lo != 0) {
            sd.setState(SensorData.SensorState.BELOWLIMIT);
        } else {
            // Both limit bits are set; the decoded value is still stored below.
            sd.setState(SensorData.SensorState.INVALID);
        }

        sd.setValue(data_double);

        return sd;
    }
}
