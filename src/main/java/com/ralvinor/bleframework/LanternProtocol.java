/*
 * Builds outgoing command packets and decodes incoming lantern packets, using checksum and helper
 * methods inherited from Protocol. Framed packets begin with an ID byte and a length byte, and the
 * ID constants are split into received data packets, received ACKs and sent commands. The security
 * key data packet yields a two-byte data key, which is sent back in the verification packet and is
 * required to decode sensor and aux packets, whose fields after the ID are XORed with it. Light,
 * Morse and flashing commands are bare two-byte packets with no length byte or checksum.
 */
package com.ralvinor.bleframework;

class LanternProtocol extends Protocol {
    private static final String TAG = LanternProtocol.class.getSimpleName();

    // Received
    // Data Packet
    protected static final byte ID_SECURITY_KEY_DATA = (byte) 0x89;
    protected static final byte ID_RFC_SENSOR_DATA = (byte) 0x8A;
    protected static final byte ID_AUX_DATA = (byte) 0x8B;
    // ACK Packet
    protected static final byte ID_SECURITY_KEY_VERIFICATION_ACK = (byte) 0xA0;
    protected static final byte ID_TIME_SYNC_ACK = (byte) 0xA1;
    protected static final byte ID_PROXIMITY_ON_OFF_CONTROL_ACK = (byte) 0xA2;
    protected static final byte ID_LIGHT_AUTO_OFF_CONTROL_ACK = (byte) 0xA3;

    // Send
    protected static final byte ID_SECURITY_KEY_VERIFICATION = (byte) 0x70;
    protected static final byte ID_TIME_SYNC = (byte) 0x71;
    protected static final byte ID_PROXIMITY_ON_OFF_CONTROL = (byte) 0x72;
    protected static final byte ID_LIGHT_AUTO_OFF_CONTROL = (byte) 0x73;
    protected static final byte ID_MAIN_LIGHT_CONTROL = (byte) 0x74;
    protected static final byte ID_NIGHT_LIGHT_CONTROL = (byte) 0x75;
    protected static final byte ID_MORSE_CODE_PATTERN_CONTROL = (byte) 0x76;
    protected static final byte ID_MAIN_LIGHT_FLASHING_CONTROL = (byte) 0x77;
    protected static final byte ID_SYSTEM_STATUS_REQUEST = (byte) 0x78;

    /**
     * Result of parsing the key data packet; mValid stays false on a failed checksum, wrong ID or
     * wrong length.
     */
    class SecurityKeyData {
        int mFirmwareVersion;
        byte[] mDataKey;
        boolean mValid;
    }

    /**
     * mValid means only that the checksum matched; mResult is set just when the ID and length also
     * match.
     */
    class ProximityStatus {
        boolean mResult;
        boolean mValid;
    }

    // Parse Security Key Data
    public SecurityKeyData parseSecurityKeyDataPacket(byte[] data) {
        byte[] dataKey;
        SecurityKeyData skd = new SecurityKeyData();

        // On checksum failure the error is logged and skd comes back with mValid false and
        // mDataKey null.
        if (verifyChecksum(data, 16)) {
            byte id = data[0];
            int len = (int) data[1] & 0xFF;

            if ((id == ID_SECURITY_KEY_DATA) && (len == 17)) {
                // The data key is taken from two separate positions, bytes 3 and 13, not from
                // adjacent bytes.
                dataKey = new byte[2];
                dataKey[0] = data[3];
                dataKey[1] = data[13];

                skd.mFirmwareVersion = data[2];
                skd.mDataKey = dataKey;
                skd.mValid = true;
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return skd;
    }

    // Security Verification
    public byte[] createSecurityVerificationPacket(byte[] key) {
        // Six-byte frame: ID, length 6, the two key bytes, a zero byte and a checksum.
        byte[] buf = new byte[6];

        buf[0] = ID_SECURITY_KEY_VERIFICATION;
        buf[1] = 6;
        // key must hold at least two bytes, such as the mDataKey from parseSecurityKeyDataPacket.
        buf[2] = key[0];
        buf[3] = key[1];
        buf[4] = 0;
        // The checksum reads buf, so it must be computed after bytes 0 to 4 are filled.
        buf[5] = calculateChecksum(buf, 0, 5);

        return buf;
    }

    public boolean parseSecurityVerificationAckPacket(byte[] data) {
        if (verifyChecksum(data, 3)) {
            byte id = data[0];
            int len = (int) data[1] & 0xFF;

            if ((ID_SECURITY_KEY_VERIFICATION_ACK == id) && (len == 4)) {
                // Only a status byte of exactly 1 counts as success; any other status returns
                // false, the same as a corrupt packet.
                if (data[2] == 1) {
                    return true;
                }
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return false;
    }

    // Time-Sync data Packet
    public byte[] createTimeSynchronizationPacket(int hour, int minute, int second) {
        byte[] buf = new byte[6];
        Log.i(TAG, "Create time sync packet - " + hour + ":" + minute + ":" + second);
        buf[0] = ID_TIME_SYNC;
        buf[1] = 6;
        // Each field keeps only its low 8 bits; for example 14:05:30 is sent as 0x0E, 0x05, 0x1E.
        buf[2] = (byte) hour;
        buf[3] = (byte) minute;
        buf[4] = (byte) second;
        buf[5] = calculateChecksum(buf, 0, 5);

        return buf;
    }

    public boolean parseTimeSynchronizationAckPacket(byte[] data) {
        if (verifyChecksum(data, 3)) {
            byte id = data[0];
            int len = (int) data[1] & 0xFF;

            if ((ID_TIME_SYNC_ACK == id) && (len == 4)) {
                if (data[2] == 1) {
                    return true;
                }
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return false;
    }

    // Main/Night light
    public byte[] createMainLightControlPacket(int brightness) {
        byte[] buf = new byte[2];

        buf[0] = ID_MAIN_LIGHT_CONTROL;
        // Only the low 8 bits of brightness are sent, so 200 becomes (byte) 0xC8; there is no
        // length or checksum byte.
        buf[1] = (byte) brightness;

        return buf;
    }

    public byte[] createNightLightControlPacket(int brightness) {
        byte[] buf = new byte[2];

        buf[0] = ID_NIGHT_LIGHT_CONTROL;
        buf[1] = (byte) brightness;

        return buf;
    }

    // Sensor data packet
    public WeatherData parseSensorData(byte[] data, byte[] dataKey) {
        WeatherData td = new WeatherData();
        Log.d(TAG, "Parse Sensor Data ");

        // Without a data key nothing can be decoded, so td is returned without setValid(true)
        // being called.
        if (dataKey == null) {
            Log.e(TAG, "NULL Data Key");
            return td;
        }

        if (verifyChecksum(data, 0, 16, dataKey)) {
            byte id = data[0];
            // The length byte is XORed with dataKey[1]; with dataKey[1] = 0x5A, a raw 0x4B decodes
            // to 0x11 = 17. Throughout the packet, even offsets are XORed with dataKey[0] and odd
            // offsets with dataKey[1].
            int len = ub(data[1]) ^ ub(dataKey[1]);

            // Readings start at offsets 2 through 12, two bytes apart, followed by single bytes
            // for battery at 14 and noise at 15.
            if ((id == ID_RFC_SENSOR_DATA) && (len == 17)) {
                // Temperature
                // current temperature
                td.setTemperatureCurrent(convertTemperature2SensorData(data, 2, dataKey));
                // min temperature
                td.setTemperatureMinimum(convertTemperature2SensorData(data, 4, dataKey));
                // max temperature
                td.setTemperatureMaximum(convertTemperature2SensorData(data, 6, dataKey));

                // Humidity
                // current humidity
                td.setHumidityCurrent(convertHumidity2SensorData(data, 8, dataKey));
                // min humidity
                td.setHumidityMinimum(convertHumidity2SensorData(data, 10, dataKey));
                // max humidity
                td.setHumidityMaximum(convertHumidity2SensorData(data, 12, dataKey));

                // Battery Level
                td.setBatteryLevel(ub(data[14]) ^ ub(dataKey[0]));

                // Noise Level
                td.setNoiseLevel(ub(data[15]) ^ ub(dataKey[1]));

                // Reached only when the key is present, verifyChecksum passes, the ID matches and
                // the decoded length is 17.
                td.setValid(true);
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return td;
    }

    // Aux data packet
    public LanternStatus parseAuxData(byte[] data, byte[] dataKey) {
        LanternStatus lanternStatus = new LanternStatus();
        Log.d(TAG, "Parse Aux Data ");

        if (dataKey == null) {
            Log.e(TAG, "NULL Data Key");
            return lanternStatus;
        }

        if (verifyChecksum(data, 0, 16, dataKey)) {
            byte id = data[0];
            int len = ub(data[1]) ^ ub(dataKey[1]);

            // The returned status is filled only on this path; a null key, a bad checksum or a
            // wrong ID or length give a default LanternStatus.
            if ((id == ID_AUX_DATA) && (len == 17)) {
                int value;

                // Auth Key Status
                value = ub(data[2]) ^ ub(dataKey[0]);
                // Any nonzero decoded value counts as authenticated; proximity below follows the
                // same rule.
                lanternStatus.setKeyAuthenticated(value != 0);
                // Light On
                value = ub(data[3]) ^ ub(dataKey[1]);
                lanternStatus.setLightState(value);
                // Light Brightness
                value = ub(data[4]) ^ ub(dataKey[0]);
                lanternStatus.setLightBrightness(value);
                // Proximity Control
                value = ub(data[5]) ^ ub(dataKey[1]);
                lanternStatus.setProximityOn(value != 0);
                // Light Auto Off Control
                LanternStatus.LightAutoOff lightAutoOff = lanternStatus.new LightAutoOff();
                // target off hour
                value = ub(data[6]) ^ ub(dataKey[0]);
                lightAutoOff.setTargetOffHour(value);
                // target off minute
                value = ub(data[7]) ^ ub(dataKey[1]);
                lightAutoOff.setTargetOffMinute(value);
                // light auto off option
                value = ub(data[8]) ^ ub(dataKey[0]);
                lightAutoOff.setLightAutoOffOption(value);
                // lightAutoOff to lanternStatus
                lanternStatus.setLightAutoOff(lightAutoOff);
                // Light flash frequency
                value = ub(data[9]) ^ ub(dataKey[1]);
                lanternStatus.setLightFlashFrequency(value);
                // temperature sensor data
                lanternStatus.setSensorTemperature(convert2Temperature(data, 10, dataKey));
                // pressure sensor data
                lanternStatus.setSensorPressure(convert2Pressure(data, 12, dataKey));
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return lanternStatus;
    }

    // temperature conversion :  1 LSB = 0.1 Degree
    private double convert2Temperature(byte[] data, int start, byte[] dataKey) {
        // Big-endian 16-bit unsigned value in tenths of a degree; decoded bytes 0x00, 0xFB give
        // 251, returned as 25.1, and the range is 0 to 6553.5.
        int data_int = (ub(data[start]) ^ ub(dataKey[0])) << 8 | (ub(data[start + 1]) ^ ub(dataKey[1]));
        return (double) data_int / 10.0;
    }

    // pressure conversion :  32-bit big-endian raw value
    private double convert2Pressure(byte[] data, int start, byte[] dataKey) {
        // Four decoded bytes, keyed alternately with dataKey[0] and dataKey[1], combine most
        // significant first; decoded 0x00 0x01 0x86 0xA0 gives 100000, returned unscaled.
        int data_int = ((ub(data[start]) ^ ub(dataKey[0])) << 24)
                | ((ub(data[start + 1]) ^ ub(dataKey[1])) << 16)
                | ((ub(data[start + 2]) ^ ub(dataKey[0])) << 8)
                | (ub(data[start + 3]) ^ ub(dataKey[1]));
        return data_int;
    }

    // Morse Code Pattern Control
    public byte[] createMorseCodePatternControlPacket(LanternProtocolService.MorseCodePattern pattern) {
        byte[] buf = new byte[2];
        // A pattern that matches none of the branches, including null, is sent as 0.
        byte value = 0;

        if (pattern == LanternProtocolService.MorseCodePattern.START) {
            value = 0x2A;
        } else if (pattern == LanternProtocolService.MorseCodePattern.MAIN_LIGHT_KEEP_ON) {
            value = 0x2B;
        } else if (pattern == LanternProtocolService.MorseCodePattern.MAIN_LIGHT_KEEP_OFF) {
            value = 0x2C;
        } else if (pattern == LanternProtocolService.MorseCodePattern.SHORT_FLASH_MAIN_LIGHT) {
            value = 0x2D;
        } else if (pattern == LanternProtocolService.MorseCodePattern.LONG_FLASH_MAIN_LIGHT) {
            value = 0x2E;
        } else if (pattern == LanternProtocolService.MorseCodePattern.END) {
            value = 0x2F;
        }

        buf[0] = ID_MORSE_CODE_PATTERN_CONTROL;
        buf[1] = value;

        return buf;
    }

    // Main Light Flashing Control
    public byte[] createMainLightFlashingControlPacket(int frequency) {
        byte[] buf = new byte[2];

        buf[0] = ID_MAIN_LIGHT_FLASHING_CONTROL;
        // Only the low 8 bits of the frequency are sent, with no checksum.
        buf[1] = (byte) frequency;

        return buf;
    }

    // Proximity On Off control
    public byte[] createProximityOnOffControlPacket(boolean on) {
        byte[] buf = new byte[4];

        buf[0] = ID_PROXIMITY_ON_OFF_CONTROL;
        buf[1] = 4;
        buf[2] = (byte) (on ? 0x01 : 0x00);
        // The checksum covers the three bytes already filled, so it is written last.
        buf[3] = calculateChecksum(buf, 0, 3);

        return buf;
    }

    public ProximityStatus parseProximityOnOffControlAckPacket(byte[] data) {
        ProximityStatus proximityStatus = new ProximityStatus();

        // Compares calculateChecksum directly with byte 3 instead of calling verifyChecksum, and
        // logs nothing on a mismatch.
        if (calculateChecksum(data, 0, 3) == data[3]) {
            byte id = data[0];
            int len = (int) data[1] & 0xFF;
            proximityStatus.mValid = true;

            if ((id == ID_PROXIMITY_ON_OFF_CONTROL_ACK) && (len == 4)) {
                if (data[2] == 0) {
                    proximityStatus.mResult = false;
                } else {
                    proximityStatus.mResult = true;
                }

            }
        }

        return proximityStatus;
    }

    // System Status Request control
    public byte[] createSystemStatusRequestPacket(boolean aux_data, boolean sensor_data) {
        byte[] buf = new byte[4];

        buf[0] = ID_SYSTEM_STATUS_REQUEST;
        buf[1] = 4;

        // Both flags give 2 and sensor data alone gives 1; aux data alone and neither flag both
        // give 0.
        if (aux_data && sensor_data) {
            buf[2] = 0x02;  // on
        } else if (!aux_data && sensor_data) {
            buf[2] = 0x01;  // aux data off
        } else if (aux_data && !sensor_data) {
            buf[2] = 0x00;  // sensor data off
        } else {
            buf[2] = 0x00;  // all data off
        }

        buf[3] = calculateChecksum(buf, 0, 3);

        return buf;
    }

    // Light Auto Off Control
    public byte[] createLightAutoOffControlPacket(LanternStatus.LightAutoOff lightAutoOff) {
        byte[] buf = new byte[7];

        buf[0] = ID_LIGHT_AUTO_OFF_CONTROL;
        buf[1] = 7;
        //time hour
        buf[2] = (byte) lightAutoOff.getTargetOffHour();
        //time minute
        buf[3] = (byte) lightAutoOff.getTargetOffMinute();
        // on off
        if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.DISABLE) {
            buf[4] = 0x00;
        } else if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.ONE_SHOOT) {
            buf[4] = 0x01;
        } else if (lightAutoOff.getLightAutoOffOption() == LanternStatus.LightAutoOffOption.EVERY_DAY) {
            buf[4] = 0x02;
        }
        // reserved
        buf[5] = 0x00;
        buf[6] = calculateChecksum(buf, 0, 6);

        return buf;
    }

    public int parseLightAutoOffControlAckPacket(byte[] data) {

        if (verifyChecksum(data, 3)) {
            byte id = data[0];
            int len = (int) data[1] & 0xFF;

            if ((ID_LIGHT_AUTO_OFF_CONTROL_ACK == id) && (len == 4)) {
                // Returns the status byte on success; a checksum failure or a wrong ID or length
                // gives -1.
                return data[2];
            }
        } else {
            Log.e(TAG, "Checksum error");
        }
        return -1;
    }

}
