package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import java.nio.ByteBuffer;

/**
 * Every public command returns an int status: 2 for an argument out of range, 13 when the device's
 * working protocol version is above 1, and otherwise whatever writeUARTData returns. Argument
 * checks run before the version check, so a bad argument reports 2 even on a newer protocol.
 */
public class GlanceProtocolService extends BluetoothLeService {

    protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

    /**
     * Message 1000 on this handler is re-armed by getDebugLOGDataInternal after each debug log
     * request.
     */
    private final MyHandler mHandler = new MyHandler(this);

    public interface OnUartReceivedListener {
        public void uartDataReceived(final BluetoothDevice device, final Object obj,
                                     final GlanceStatus.StreamType streamType);
    }
    /**
     * This is static, so one listener is shared by every instance of the service, and each call to
     * the setter replaces the previous one.
     */
    private static OnUartReceivedListener OnUartReceivedListener = null;

    // debug
    public int getDebugLogData(String address) {
        // Here an unknown address gives 6, while getDebugLOGDataInternal returns 5 for the same
        // case. The version check runs first, so a newer protocol gives 13 even for an unknown
        // address.
        int ret = 0;
        Log.d("GlanceProtocolService", "getDebugLogData address:" + address);

        byte cmd = 44;
        byte len = 0;
        byte[] cmdByte = new byte[3];
        cmdByte[0] = cmd;
        // Both payload bytes are zero, which is the same frame getDebugLOGDataInternal builds for
        // sequence number 0.
        cmdByte[1] = len;
        cmdByte[2] = len;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
            if (glanceDevice != null) {
                // The device is flagged as requesting debug data before the write, so the flag is
                // already set when a reply arrives.
                glanceDevice.setRequestGetDebugLogData();
                ret = writeUARTData(address, cmdByte);
            } else {
                ret = 6;
            }
        }
        return ret;
    }

    private int getDebugLOGDataInternal(String address, int seqNo) {
        Log.d("GlanceProtocolService", "getDebugLOGDataInternal address=" + address);
        int ret = 0;

        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
        if (glanceDevice != null) {
            // The sequence number must fit in two bytes, since it is sent as an unsigned 16-bit
            // value.
            if ((seqNo < 0) || (seqNo > 0xFFFF)) {
                ret = 2;
            } else {
                byte cmd = 44;
                byte[] cmdByte = new byte[3];
                cmdByte[0] = cmd;
                // Sent little-endian: 300 = 0x012C goes out as 0x2C, then 0x01.
                cmdByte[1] = (byte) (seqNo & 0x00ff);
                cmdByte[2] = (byte) ((seqNo >> 8) & 0x00ff);

                if (1 < getCurrentWorkingProtocolVersion(address)) {
                    ret = 13;
                } else {
                    // The pending-response state is cleared before the write, and the send
                    // timestamp is updated only after writeUARTData returns.
                    glanceDevice.receivedUartSentResponse();
                    ret = writeUARTData(address, cmdByte);
                    glanceDevice.updateUartSentTimeStamp(10000L);
                    // Removing message 1000 before posting it keeps at most one delayed message
                    // pending, due 1000 ms after the latest request.
                    mHandler.removeMessages(1000);
                    mHandler.sendEmptyMessageDelayed(1000, 1000L);
                }
            }
        } else {
            ret = 5;
            Log.e("GlanceProtocolService", "getDebugLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
        }
        return ret;
    }

    public int clearDebugLOGData(String address) {
        Log.d("GlanceProtocolService", "clearDebugLOGData address:" + address);
        int ret = 0;

        byte cmd = 45;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int sendDummyCommand(String address) {
        Log.d("GlanceProtocolService", "sendDummyCommand:" + address);
        int ret = 0;

        // As an unsigned byte this is 0xEF. The second byte stays at Java's default of 0.
        byte cmd = -17;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    // setting
    public int setAppConnectFinsih(String address, int isConnect) {
        Log.d("GlanceProtocolService", "setAppConnectFinsih:" + address);
        int ret = 0;
        if ((isConnect < 0) || (isConnect > 1)) {
            ret = 2;
        } else {
            byte cmd = 12;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) isConnect;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int setAge(String address, int age) {
        int ret = 0;
        if ((age < 5) || (age > 99)) {
            ret = 2;
        } else {
            byte cmd = 50;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) age;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getAge(String address) {
        int ret = 0;
        byte cmd = 51;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setGender(String address, int gender) {
        int ret = 0;
        if ((gender < 0) || (gender > 1)) {
            ret = 2;
        } else {
            byte cmd = 48;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) gender;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getGender(String address) {
        int ret = 0;
        byte cmd = 49;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setHandArise(String address, int enable) {
        int ret = 0;
        if ((enable < 0) || (enable > 1)) {
            ret = 2;
        } else {
            byte cmd = 68;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) enable;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getHandArise(String address) {
        int ret = 0;
        byte cmd = 69;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setStepGoal(String address, int value) {
        int ret = 0;
        if ((value < 1000) || (value > 65535)) {
            ret = 2;
        } else {
            // ByteBuffer writes big-endian by default, so data[3] is the low byte and data[2] the
            // next one. For 10000 = 0x00002710, the bytes sent are 0x10, then 0x27. The range
            // check keeps the dropped upper bytes at zero.
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte cmd = 62;
            byte[] cmdByte = new byte[3];
            cmdByte[0] = cmd;
            cmdByte[1] = data[3];
            cmdByte[2] = data[2];

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getStepGoal(String address) {
        int ret = 0;
        byte cmd = 63;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getFirmwareId(String address) {
        int ret = 0;
        byte cmd = 2;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setProRunAutoDetectOn(String address, int isOn) {
        Log.d("GlanceProtocolService", "setProRunAutoDetectOn:" + address + "," + isOn);
        int ret = 0;
        if ((isOn < 0) || (isOn > 1)) {
            ret = 2;
        } else {
            byte cmd = 70;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) isOn;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getProRunAutoDetectOn(String address) {
        int ret = 0;
        byte cmd = 71;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setActivityGoal(String address, int goal, int value) {
        int ret = 0;
        if ((goal < 0) || (goal > 5)) {
            ret = 2;
        } else {
            // Value has no range check, so only its low 16 bits are sent. For 70000 = 0x00011170,
            // the bytes sent are 0x70, then 0x11.
            byte[] data = ByteBuffer.allocate(4).putInt(value).array();
            byte cmd = 72;
            byte[] cmdByte = new byte[4];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) goal;
            cmdByte[2] = data[3];
            cmdByte[3] = data[2];

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getActivityGoal(String address, int goal) {
        int ret = 0;
        byte cmd = 73;
        byte[] cmdByte = new byte[2];
        cmdByte[0] = cmd;
        // Goal has no range check here and is truncated to its low byte.
        cmdByte[1] = (byte) goal;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setMainGoal(String address, int goal) {
        int ret = 0;
        if ((goal < 0) || (goal > 5)) {
            ret = 2;
        } else {
            byte cmd = 74;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) goal;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getMainGoal(String address) {
        int ret = 0;
        byte cmd = 75;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setMPUMode(String address, int mpu) {
        int ret = 0;
        // Accepts 0 through 8, or 0xFF. 0xFF casts to byte -1, which is still 0xFF on the wire.
        if (((mpu < 0) || (mpu > 8)) && (mpu != 0xFF)) {
            ret = 2;
        } else {
            byte cmd = 47;
            byte[] cmdByte = new byte[2];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) mpu;

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getMPUMode(String address) {
        int ret = 0;
        byte cmd = 46;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getSPIWhoami(String address) {
        int ret = 0;
        byte cmd = 80;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    // userdata
    public int setUserDataAlarm(String address, GlanceStatus.AlarmResult alarm) {
        // Frame is the command byte followed by four alarms of 4 bytes each: hour, minute, second,
        // enable. alarm.mAlarm needs at least four entries, or indexing throws. Field values are
        // not range-checked and are truncated to one byte.
        int ret = 0;
        byte cmd = 96;
        byte[] cmdByte = new byte[17];
        cmdByte[0] = cmd;
        cmdByte[1] = (byte) alarm.mAlarm[0].mHour;
        cmdByte[2] = (byte) alarm.mAlarm[0].mMin;
        cmdByte[3] = (byte) alarm.mAlarm[0].mSecond;
        cmdByte[4] = (byte) alarm.mAlarm[0].mEnable;
        cmdByte[5] = (byte) alarm.mAlarm[1].mHour;
        cmdByte[6] = (byte) alarm.mAlarm[1].mMin;
        cmdByte[7] = (byte) alarm.mAlarm[1].mSecond;
        cmdByte[8] = (byte) alarm.mAlarm[1].mEnable;
        cmdByte[9] = (byte) alarm.mAlarm[2].mHour;
        cmdByte[10] = (byte) alarm.mAlarm[2].mMin;
        cmdByte[11] = (byte) alarm.mAlarm[2].mSecond;
        cmdByte[12] = (byte) alarm.mAlarm[2].mEnable;
        cmdByte[13] = (byte) alarm.mAlarm[3].mHour;
        cmdByte[14] = (byte) alarm.mAlarm[3].mMin;
        cmdByte[15] = (byte) alarm.mAlarm[3].mSecond;
        cmdByte[16] = (byte) alarm.mAlarm[3].mEnable;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int getUserDataAlarm(String address) {
        int ret = 0;
        byte cmd = 97;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setUserDataProfile(String address, GlanceStatus.UserData2Profile data2) {
        int ret = 0;
        // Main goal 0 to 5 fits in the 3 bits split across bytes 11 and 12 below. Brightness 0 to
        // 3 fits in its 2 bits.
        if ((data2.mAge < 5) || (data2.mAge > 99)) {
            ret = 2;
        } else if ((data2.mHeight < 1) || (data2.mHeight > 65535)) {
            ret = 2;
        } else if ((data2.mWeight < 1) || (data2.mWeight > 65535)) {
            ret = 2;
        } else if ((data2.mMainGoal < 0) || (data2.mMainGoal > 5)) {
            ret = 2;
        } else if ((data2.mOledBrightness < 0) || (data2.mOledBrightness > 3)) {
            ret = 2;
        } else if ((data2.mCaloriesGoal < 1) || (data2.mCaloriesGoal > 65535)) {
            ret = 2;
        } else if ((data2.mStepGoal < 1) || (data2.mStepGoal > 65535)) {
            ret = 2;
        } else {
            byte cmd = 98;
            byte[] cmdByte = new byte[17];
            int date;

            cmdByte[0] = cmd;   // cmd
            // 16-bit fields are sent low byte first, in the same order as the other commands.
            cmdByte[1] = (byte) (data2.mWeight & 0xFF);   // weight low byte
            cmdByte[2] = (byte) ((data2.mWeight >> 8) & 0xFF);  // weight high byte
            cmdByte[3] = (byte) (data2.mHeight & 0xFF);
            cmdByte[4] = (byte) ((data2.mHeight >> 8) & 0xFF);
            cmdByte[5] = (byte) data2.mAge;
            // Bytes 6 to 10 are always sent as zero.
            cmdByte[6] = (byte) 0x00;
            cmdByte[7] = (byte) 0x00;
            cmdByte[8] = (byte) 0x00;
            cmdByte[9] = (byte) 0x00;
            cmdByte[10] = (byte) 0x00;
            // Main goal bits 0 and 1 go into bits 7 and 6 of byte 11, and bit 2 goes into bit 0 of
            // byte 12. For main goal 5 (binary 101), byte 11 is 0x40 and bit 0 of byte 12 is set.
            date = (((data2.mMainGoal & 0x03) << 6) & 0xFF);
            cmdByte[11] = (byte) (date);
            // Each flag bit is set only when its field is exactly 1, so any other value is sent as
            // 0. Byte 12 layout from bit 7 down: gender, unit, time format, view watch, brightness
            // (bits 3 and 2), auto-detect (bit 1), main goal bit 2 (bit 0).
            date = data2.mGender == 1 ? 0x80 : 0x00;
            date |= data2.mUnit == 1 ? 0x40 : 0x00;
            date |= data2.mTimeFormat == 1 ? 0x20 : 0x00;
            date |= data2.mViewWatch == 1 ? 0x10 : 0x00;
            date |= (((data2.mOledBrightness & 0x03) << 2) & 0xFF);
            date |= (((data2.mMainGoal & 0x04) >> 2) & 0xFF);
            date |= data2.mAutoDetectProrun == 1 ? 0x02 : 0x00;
            cmdByte[12] = (byte) date;
            cmdByte[13] = (byte) (data2.mCaloriesGoal & 0xFF); // calories goal
            cmdByte[14] = (byte) ((data2.mCaloriesGoal >> 8) & 0xFF);
            cmdByte[15] = (byte) (data2.mStepGoal & 0xFF); // step goal
            cmdByte[16] = (byte) ((data2.mStepGoal >> 8) & 0xFF);

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getUserDataProfile(String address) {
        int ret = 0;
        byte cmd = 99;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public int setUserDataGoal(String address, GlanceStatus.UserData3Goal data3) {
        int ret = 0;

        // The four goals must each be 1 to 65535, because each is sent as an unsigned 16-bit
        // value, low byte first.
        if ((data3.mWalkDistanceGoal < 1) || (data3.mWalkDistanceGoal > 65535)) {
            ret = 2;
        } else if ((data3.mWalkDurationGoal < 1) || (data3.mWalkDurationGoal > 65535)) {
            ret = 2;
        } else if ((data3.mRunDistanceGoal < 1) || (data3.mRunDistanceGoal > 65535)) {
            ret = 2;
        } else if ((data3.mRunDurationGoal < 1) || (data3.mRunDurationGoal > 65535)) {
                ret = 2;
        } else {
            byte cmd = 100;
            byte[] cmdByte = new byte[9];
            cmdByte[0] = cmd;
            cmdByte[1] = (byte) (data3.mWalkDistanceGoal & 0x0FF);
            cmdByte[2] = (byte) ((data3.mWalkDistanceGoal >> 8) & 0x0FF);
            cmdByte[3] = (byte) (data3.mWalkDurationGoal & 0x0FF);
            cmdByte[4] = (byte) ((data3.mWalkDurationGoal >> 8) & 0x0FF);
            cmdByte[5] = (byte) (data3.mRunDistanceGoal & 0x0FF);
            cmdByte[6] = (byte) ((data3.mRunDistanceGoal >> 8) & 0x0FF);
            cmdByte[7] = (byte) (data3.mRunDurationGoal & 0x0FF);
            cmdByte[8] = (byte) ((data3.mRunDurationGoal >> 8) & 0x0FF);

            if (1 < getCurrentWorkingProtocolVersion(address)) {
                ret = 13;
            } else {
                ret = writeUARTData(address, cmdByte);
            }
        }
        return ret;
    }

    public int getUserDataGoal(String address) {
        int ret = 0;
        byte cmd = 101;
        byte[] cmdByte = new byte[1];
        cmdByte[0] = cmd;

        if (1 < getCurrentWorkingProtocolVersion(address)) {
            ret = 13;
        } else {
            ret = writeUARTData(address, cmdByte);
        }
        return ret;
    }

    public void setOnUartReceivedListener(final OnUartReceivedListener onUartReceivedListener) {
        // Passing null clears the listener for all instances, since the field is static.
        OnUartReceivedListener = onUartReceivedListener;
    }

}
