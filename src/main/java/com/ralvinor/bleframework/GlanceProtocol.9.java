package com.ralvinor.bleframework;

import java.util.ArrayList;

class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();
    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    public GlanceStatus.ErrorResponse parseReplySetAckSleepGetLogDataPacket(byte[] data, int protocolVersion) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isDataLenValid = false;
        switch (protocolVersion) {
            case -1:
            case 0:
                if (data != null && data.length == 1) {
                    isDataLenValid = true;
                }
                break;
            case 1:
                if (data != null && data.length == 2) {
                    isDataLenValid = true;
                }
                break;
            default:
                break;
        }
        // Any protocol version other than -1, 0 or 1 leaves isDataLenValid false and is reported
        // as a length error.
        if (data != null && isDataLenValid == true && data[0] == 20) {
            switch (protocolVersion) {
                case -1:
                case 0:
                    ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    break;
                case 1: {
                    // The byte is signed, so status values above 127 reach parseErrorResponse as
                    // negatives.
                    int status = data[1];
                    if (status == 0) {
                        ret = GlanceStatus.ErrorResponse.ERROR_NONE;
                    } else {
                        Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket " + "Device returns " + "error=" + status);
                        ret = parseErrorResponse(status);
                    }
                }
                break;
                default:
                    Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket ERROR_COMMAND_NOT_SUPPORTED");
                    ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
                    break;
            }
        } else {
            Log.e(TAG, "parseReplySetAckSleepGetLogDataPacket " + "error");
            ret = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        return ret;
    }

    public GlanceStatus.VoltageLogData parseReplyGetVoltageLog(byte[] data, GlanceDeviceList.GlanceDevice glanceDevice) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        // "DONE" marker packet
        if (data != null
                && data.length == 5
                && data[1] == 68
                && data[2] == 79
                && data[3] == 78
                && data[4] == 69
                && data[0] == -1) {
            Log.d(TAG, "Voltage Log: Received DONE");

            // A second DONE in a row clears the previous result, so it returns an empty, completed
            // log.
            if (glanceDevice.getVoltageLogData().isDone == true) {
                glanceDevice.resetVoltageLogData();
            }

            // Reuse the voltage log data object as the result
            glanceDevice.getVoltageLogData().isDone = true;
            glanceDevice.getVoltageLogData().mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            return glanceDevice.getVoltageLogData();
        } else if (data != null
                && (data.length == 5 || data.length == 9 || data.length == 13 || data.length == 17)
                && data[0] == -1) {
            // The first data packet after a completed log starts a fresh collection instead of
            // appending to the old one.
            if (glanceDevice.getVoltageLogData().isDone == true) {
                glanceDevice.getVoltageLogData().isDone = false;
                glanceDevice.resetVoltageLogData();
            }

            for (int ii = 1; ii < data.length; ii = ii + 4) {
                byte[] pdu = new byte[4];
                System.arraycopy(data, ii, pdu, 0, pdu.length);

                if ((pdu[2] & 0x0C) > 0) {
                    Log.d(TAG, "Voltage Log: Mode Change");
                } else {
                    GlanceStatus glanceStatus = new GlanceStatus();
                    GlanceStatus.VoltageData voltageData = glanceStatus.new VoltageData();
                    voltageData.mADC = (((pdu[2] & 0x0F) << 8) + (pdu[3] & 0xFF));
                    // Integer division happens before the multiply by 6, so precision is lost
                    // first. Mode-change records are filtered out above, so bits 2-3 of pdu[2] are
                    // zero and the ADC is at most 1023: 1023*1200/1024 = 1198, times 6 = 7188 mV.
                    voltageData.mMilliVoltage = voltageData.mADC * 1200 / 1024 * 6;
                    // Month takes 4 bits, while day and hour take 8 bits each and straddle byte
                    // boundaries.
                    voltageData.mMonth = (pdu[0] & 0xF0) >> 4;
                    voltageData.mDay = ((pdu[0] & 0x0F) << 4) + ((pdu[1] & 0xF0) >> 4);
                    voltageData.mHour = ((pdu[1] & 0x0F) << 4) + ((pdu[2] & 0xF0) >> 4);
                    glanceDevice.getVoltageLogData().getVoltageData().add(voltageData);
                    String msg = String.format("%02d-%02d %02d:00 adc: %d = %dmV\n",
                            voltageData.mMonth, voltageData.mDay, voltageData.mHour,
                            voltageData.mADC, voltageData.mMilliVoltage);
                    Log.d(TAG, "Voltage Log: " + msg);
                }
            }

            // Null tells the caller more packets are expected; only DONE or an error returns the
            // collected object.
            return null;
        } else {
            Log.d(TAG, "Voltage Log: Invalid length");
        }

        //Error reset the mVoltageLogData
        glanceDevice.resetVoltageLogData();
        glanceDevice.getVoltageLogData().isDone = true;
        glanceDevice.getVoltageLogData().mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        return glanceDevice.getVoltageLogData();
    }

    private GlanceStatus.ProRunSportType parserProRunSportType(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserFirstValue data is null or data length is not equal 4");
            return GlanceStatus.ProRunSportType.values()[0];
        }
        int sportType = ((data[0] & 0xC0) >> 6);
        // The top two bits give 0..3; any value past the end of the enum falls back to the first
        // constant.
        return GlanceStatus.ProRunSportType.values()[sportType >= GlanceStatus.ProRunSportType.values().length ? 0 : sportType];
    }

    private long parserProRunStep(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserSecondValue data is null or data length is not equal 4");
            return 0;
        }
        long temp = ((long) (data[1] & 0xFF));
        return temp;
    }

    private long parserProRunCadence(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunCadence data is null or data length is not equal 4");
            return 0;
        }
        long temp = (long) ((data[0]) & 0x3F);
        return temp;
    }

    private long parserProRunSum(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunSum data is null or data length is not equal 4");
            return 0;
        }
        // Big-endian unsigned 16-bit value, so bytes 0x01, 0x2C give 300. The peak and valley
        // fields use the same layout.
        long temp = ((long) ((data[2] & 0xFF) << 8)) | ((long) (data[3] & 0xFF));
        return temp;
    }


    private long parserProRunAvgPeak(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunAvgPeak data is null or data length is not equal 4");
            return 0;
        }

        long temp = ((long) ((data[4] & 0xFF) << 8)) | ((long) (data[5] & 0xFF));
        return temp;
    }

    private long parserProRunAvgValley(byte[] data) {
        if (data == null || data.length != 8) {
            Log.e(TAG, "parserProRunAvgValley data is null or data length is not equal 4");
            return 0;
        }

        long temp = ((long) ((data[6] & 0xFF) << 8)) | ((long) (data[7] & 0xFF));
        return temp;
    }

    public void convertProRunPduToLogData(GlanceDeviceList.GlanceDevice glanceDevice, int protocolVersion) {
        ArrayList<GlanceStatus.RawData> RawDataArray = glanceDevice.getProRunLogData().RawDataArray;
        int ii;
        long startUTCTime = 0;
        int jj = 0;
        int currentSessionId = -1;
        boolean isFirstWalkRecordInSession = false;
        boolean isFirstRunRecordInSession = false;

        // Process regular Prorun data
        for (ii = 0; ii < RawDataArray.size(); ii++) {
            GlanceStatus.RawData raw = RawDataArray.get(ii);
            // Every raw record needs at least one byte; the first byte selects start marker (-2),
            // duration (-3) or data.
            if (raw.rawData[0] == -2) {
                startUTCTime = parserProRunDataStartTime(raw.rawData);
                // A start marker that converts to 0 also clears startUTCTime, so the records after
                // it are dropped until the next valid marker.
                if (startUTCTime != 0) {
                    glanceDevice.setAckProRunTimeStamp(raw.rawData);
                    isFirstWalkRecordInSession = true;

                    isFirstRunRecordInSession = true;

                    //Increase the Session ID
                    currentSessionId++;
                }
                jj = 0;
            } else if (raw.rawData[0] == -3) {
                //Step 1: Parse duration HH.MMss
                int hour = (raw.rawData[1] & 0xF0) >> 4;
                int min = ((raw.rawData[1] & 0xF) << 2) | ((raw.rawData[2] & 0xC0) >> 6);
                int sec = (raw.rawData[2] & 0x3F);

                //Step 2: Number of Prorun Data expected
                int expectedNumRecord = hour * 60 + min;
                if (sec > 0) {
                    expectedNumRecord++;
                }
                //Step 3: Verify the total number of Prorun Data
                ArrayList<GlanceStatus.ProRunData> prorunArray = glanceDevice.getProRunLogData().getRunProRunData();
                int dataCount = 0;
                if (prorunArray != null && prorunArray.size() > 0) {
                    int temp = prorunArray.size() - 1;
                    for (int i = temp; i >= 0; i--) {
                        GlanceStatus.ProRunData runData = prorunArray.get(i);
                        if (runData.mSessionId == currentSessionId) {
                            dataCount++;
                        } else {
                            break;
                        }
                    }
                }

                // Only on a match is the session's last record cut short to the leftover seconds
                // of the duration.
                if (dataCount == expectedNumRecord) {
                    GlanceStatus.ProRunData runData = prorunArray.get(prorunArray.size() - 1);
                    runData.mEndUTCTime = runData.mStartUTCTime + sec * 1000;
                    prorunArray.set(prorunArray.size() - 1, runData);
                } else {
                    Log.e(TAG, "ProRun Duration doesn't match the number of Prorun data");
                }
            } else if (startUTCTime != 0) {
                //Parse SportType and ProRun data
                GlanceStatus.ProRunSportType sportType = parserProRunSportType(raw.rawData);
                GlanceStatus mGlanceStatus = new GlanceStatus();
                GlanceStatus.ProRunData proRunData = mGlanceStatus.new ProRunData();
                proRunData.setValues(sportType, parserProRunStep(raw.rawData),
                        parserProRunCadence(raw.rawData), parserProRunSum(raw.rawData),
                        parserProRunAvgPeak(raw.rawData), parserProRunAvgValley(raw.rawData));

                proRunData.mEndUTCTime = startUTCTime + 60 * 1000;
                // The previous record ends at this same startUTCTime, so starting 1 ms later keeps
                // the two from sharing a timestamp.
                proRunData.mStartUTCTime = startUTCTime + 1;
                proRunData.mSessionId = currentSessionId;

                if (sportType == GlanceStatus.ProRunSportType.WALK) {
                    //Skip walk data
                } else if (sportType == GlanceStatus.ProRunSportType.RUN) {
                    if (isFirstRunRecordInSession == true) {
                        isFirstRunRecordInSession = false;
                        proRunData.mFirstRecordInSession = true;

                        // The previous session's last run record is marked only when at least two
                        // records are already stored.
                        if (glanceDevice.getProRunLogData().getRunProRunData() != null
                                && glanceDevice.getProRunLogData().getRunProRunData().size() > 1) {
                            GlanceStatus.ProRunData prevRunData = glanceDevice.getProRunLogData().getRunProRunData().get(
                                    glanceDevice.getProRunLogData().getRunProRunData().size() - 1);
                            prevRunData.mEndRecordInSession = true;
                        }
                    }
                    glanceDevice.getProRunLogData().getRunProRunData().add(proRunData);
                }
                // Time advances one minute per record whatever the sport type, so skipped walk
                // minutes still consume their slot.
                startUTCTime += (60 * 1000);
            } else if (startUTCTime == 0) {
                Log.e(TAG, "convertProRunPduToLogData startUTCTime is zero");
            }
        }

        glanceDevice.getProRunLogData().postProcessProRunData();
    }

    public long parserProRunDataStartTime(byte[] data) {
        // The high nibble is added to 2016, so years run from 2016 to 2031. Hour spans the low 3
        // bits of data[2] and the top 2 bits of data[3].
        int year = 2016 + ((data[1] & 0xF0) >> 4);
        int month = ((data[1] & 0x0F));
        int day = (int) ((data[2] & 0xF8) >> 3);
        int hour = (int) ((data[2] & 0x07) << 2) | (int) ((data[3] & 0xC0) >> 6);
        int min = (int) (data[3] & 0x3F);
        long startUTCTime = Utils.convertTimeToTimestamp(year, month, day, hour, min);
        Log.d(TAG, "parserProRunDataStartTime startUTCTime:" + startUTCTime);
        return startUTCTime;
    }
}
