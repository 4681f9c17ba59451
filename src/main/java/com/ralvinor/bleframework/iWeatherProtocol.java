/*
 * Decodes iWeather packets using Protocol's checksum and sensor-value helpers. A security-key
 * packet is parsed first to obtain a two-byte data key and firmware version. That key is needed to
 * verify and unmask sensor packets, found either inside an advertisement under service UUID 0x6738
 * or given directly with an offset. Failures come back as objects whose valid flag is false,
 * except that parseSensorDataBroadcast returns null when the service data is absent.
 */
package com.ralvinor.bleframework;

/**
 * This class implements iWeather protocol data manipulation. It is not part
 * of the public API.
 */
class iWeatherProtocol extends Protocol {
    private static final String TAG = iWeatherProtocol.class.getSimpleName();

    /**
     * Compared with the first byte of a packet to tell key packets from sensor packets.
     */
    protected static final byte ID_SECURITY_KEY_DATA = (byte) 0x88;
    protected static final byte ID_RFC_SENSOR_DATA = (byte) 0x86;

    private static final short SENSOR_SERVICE_UUID = (short) 0x6738;

    /**
     * When the packet fails the checks, mValid stays false and mDataKey stays null.
     */
    class SecurityKeyData {
        int mFirmwareVersion;
        byte[] mDataKey;
        boolean mValid;
    }

    /**
     * The checksum of bytes 0 to 14 is compared with byte 15, so b needs at least 16 bytes. Key
     * bytes come from positions 3 and 13, and the firmware version is byte 2, widened as signed.
     */
    public SecurityKeyData parseSecurityKeyDataPacket(byte[] b) {
        SecurityKeyData skd = new SecurityKeyData();

        if (verifyChecksum(b, 15) == true) {
            byte id = b[0];
            int len = b[1] & 0xff;
            if (id == ID_SECURITY_KEY_DATA && len == 16) {
                byte[] dataKey = new byte[2];
                dataKey[0] = b[3];
                dataKey[1] = b[13];

                skd.mFirmwareVersion = b[2];
                skd.mDataKey = dataKey;
                skd.mValid = true;
            }
        } else {
            Log.e(TAG, "Checksum error");
        }

        return skd;
    }

    public WeatherData parseSensorDataBroadcast(byte[] broadcast, byte[] dataKey) {
        WeatherData td = null;

        // Search for Service Data
        int serviceDataOffset = BroadcastParser.searchServiceData(broadcast,
                SENSOR_SERVICE_UUID);

        // Returns null when no service data is found; otherwise returns whatever parseSensorData
        // yields.
        if (serviceDataOffset != -1) {
            td = parseSensorData(broadcast, serviceDataOffset, dataKey);
        }

        return td;
    }

    public WeatherData parseSensorData(byte[] data, int start, byte[] dataKey) {
        WeatherData weatherData = new WeatherData();

        if (dataKey == null) {
            Log.e(TAG, "NULL Data Key");
            return weatherData;
        }

        // The checksum covers 15 bytes from start; the byte at start + 15 is unmasked with
        // dataKey[15 % 2], that is dataKey[1].
        if (verifyChecksum(data, start, 15, dataKey) == true) {
            byte id = data[start];
            // The length byte is masked with key byte 1, but the id byte is compared unmasked.
            int len = ub(data[start + 1]) ^ ub(dataKey[1]);
            if (id == ID_RFC_SENSOR_DATA && len == 16) {
                // Six 2-byte readings sit at offsets 2 to 13: three temperatures, then three
                // humidities.
                weatherData.setTemperatureCurrent(convertTemperature2SensorData(
                        data, start + 2, dataKey));
                weatherData.setTemperatureMinimum(convertTemperature2SensorData(
                        data, start + 4, dataKey));
                weatherData.setTemperatureMaximum(convertTemperature2SensorData(
                        data, start + 6, dataKey));
                weatherData.setHumidityCurrent(convertHumidity2SensorData(data,
                        start + 8, dataKey));
                weatherData.setHumidityMinimum(convertHumidity2SensorData(data,
                        start + 10, dataKey));
                weatherData.setHumidityMaximum(convertHumidity2SensorData(data,
                        start + 12, dataKey));
                // Example: packet byte 0x6B with key byte 0x0F gives 0x64 = 100.
                weatherData.setBatteryLevel(ub(data[start + 14])
                        ^ ub(dataKey[0]));
                weatherData.setValid(true);
            }
        } else {
            Log.e(TAG, "Checksum error");
        }

        return weatherData;
    }

}
