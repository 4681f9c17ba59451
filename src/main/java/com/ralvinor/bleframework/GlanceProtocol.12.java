package com.ralvinor.bleframework;

import android.util.Log;

class GlanceProtocol extends Protocol {
    private static final String TAG = GlanceProtocol.class.getSimpleName();

    protected final GlanceStatus mGlanceStatus = new GlanceStatus();

    // Protocol versions: -1 and 0 are the basic commands (no status byte), 1 adds a status byte after the reply id.

    public GlanceStatus.ByteArrayResult parseReplyGetFirmwareIdPacket(final byte[] reply, int ver) {
        // ByteArrayResult is an inner class, so it needs the mGlanceStatus instance to be created.
        GlanceStatus.ByteArrayResult result = mGlanceStatus.new ByteArrayResult();
        // The four zero bytes are what the caller gets back whenever the reply is rejected.
        result.byteArray = new byte[4];
        // default value
        for (int ii = 0; ii < result.byteArray.length; ii++) {
            result.byteArray[ii] = 0x00;
        }

        boolean isReplyDataLenValid = false;
        // Minimum lengths only: reply id plus at least one id byte, or reply id, status and at
        // least one byte for version 1.
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length > 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length > 2)
                isReplyDataLenValid = true;
        }

        // Short-circuit order keeps reply[0] from being read on a null or too-short array; a wrong
        // reply id is reported as a length error too.
        if (reply == null || !isReplyDataLenValid || reply[0] != 0x02) {
            Log.e(TAG, "parseReplyGetFirmwareIdPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == -1) {
            // Copies every byte after the reply id, so a shorter reply leaves trailing zeros:
            // {0x02, 0x05, 0x06} yields {5, 6, 0, 0}.
            for (int ii = 0; ii < reply.length - 1; ii++) {
                result.byteArray[ii] = reply[ii+1];
            }
            result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            // The status byte is signed, so device codes 0x80 to 0xFF reach parseErrorResponse as
            // negative ints.
            int stat = reply[1];
            // Version 1 needs exactly four id bytes after the status; a zero status with any other
            // payload length also takes the error branch, passing 0 to parseErrorResponse.
            if (stat == 0 && reply.length - 2 == result.byteArray.length) {
                for (int ii = 0; ii < reply.length - 2; ii++) {
                    result.byteArray[ii] = reply[ii+2];
                }
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplyGetFirmwareIdPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetFirmwareIdPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    public GlanceStatus.IntegerResult parseReplyGetGenderPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        // -1 marks "no value" on every error path; valid values are only 0 or 1.
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            // Exact lengths: reply id plus one value byte, or reply id, status and value for
            // version 1.
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x31) {
            Log.e(TAG, "parseReplyGetGenderPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == -1) {
            // Java bytes are signed, so only 0 and 1 pass; 0x80 and above become negative and are
            // rejected.
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                // The value sits after the status byte in version 1; the range rule is the same as
                // for versions 0 and -1.
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetGenderPacket Device returns error=" + stat);
                // Any non-zero status is translated by parseErrorResponse and mValue stays -1.
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetGenderPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 


        return result;
    }

    /*
    HandArise 
    */
    public GlanceStatus.ErrorResponse parseReplySetHandArisePacket(final byte[] reply, int ver) {
        // ERROR_UNKNOWN is only a starting value; each branch below assigns the real result.
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            // A set acknowledgement is only the reply id, plus the status byte for version 1.
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x44) {
            Log.e(TAG, "parseReplySetHandArisePacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        // Versions 0 and -1 carry no status, so a matching reply id alone counts as success.
        if (ver == 0 || ver == -1) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetHandArisePacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetHandArisePacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return ret;
    }

     public GlanceStatus.IntegerResult parseReplyGetHandArisePacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        // -1 stays in mValue on every failure; only 0 or 1 are returned as values.
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        // Reply id 0x45 must match; a reply to any other command is rejected as a length error.
        if (reply == null || !isReplyDataLenValid || reply[0] != 0x45) {
            Log.e(TAG, "parseReplyGetHandArisePacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == -1) {
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetHandArisePacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetHandArisePacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    
    /*
    StepGoal
    */
    public GlanceStatus.ErrorResponse parseReplySetStepGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x3E) {
            Log.e(TAG, "parseReplySetStepGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == -1) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetStepGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return ret;
    }

    public GlanceStatus.IntegerResult parseReplyGetStepGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        // -1 is outside the 0 to 0xffff goal range, so callers can tell a failed read from a zero
        // goal.
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            // Reply id plus two goal bytes, or reply id, status and three more bytes for version
            // 1.
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            // Version 1 expects five bytes even though only bytes 2 and 3 are decoded.
            if (reply != null && reply.length == 5)
                isReplyDataLenValid = true;
        }
    
        if (reply == null || !isReplyDataLenValid || reply[0] != 0x3F) {
            Log.e(TAG, "parseReplyGetStepGoalPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }

        if (ver == 0 || ver == -1) {
            // Goal is two bytes little-endian after the reply id; masking with 0xff stops sign
            // extension, so {0x3F, 0x10, 0x27} gives 0x2710 = 10000.
            int temp = (((int)reply[2] & 0xff) << 8) | ((int)reply[1] & 0xff);
            if (temp >= 0 && temp <= 0xffff) {
                result.mValue = temp;
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {

            int stat = reply[1];
            if (stat == 0) {
                // Same little-endian goal, shifted one byte by the status; {0x3F, 0x00, 0x10,
                // 0x27, x} gives 10000, and byte 4 is never read.
                int temp = (((int)reply[3] & 0xff) << 8) | ((int)reply[2] & 0xff);
                if (temp >= 0 && temp <= 0xffff) {
                    result.mValue = temp;
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }
            } else {
                Log.e(TAG, "parseReplyGetStepGoalPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplyGetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    /*
    Proactive Run Auto Detect
    */
    public GlanceStatus.ErrorResponse parseReplySetProRunAutoDetectOnPacket(byte[] reply, int ver) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        // Reply id 0x46 must match; versions 0 and -1 send nothing else in the acknowledgement.
        if (reply == null || !isReplyDataLenValid || reply[0] != 0x46) {
            Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == -1) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetProRunAutoDetectOnPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 
            
        return ret;
    }

    /**
     * Reads the on/off state set through parseReplySetProRunAutoDetectOnPacket; valid values are 0
     * or 1.
     */
    public GlanceStatus.IntegerResult parseReplyGetPorRunAutoDetectOnPacket(byte[] reply, int ver) {
        GlanceStatus.IntegerResult result = mGlanceStatus.new IntegerResult();
        result.mValue = -1;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 3)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x47) {
            Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket error");
            
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
            return result;
        }


        if (ver == 0 || ver == -1) {
            if (reply[1] >= 0 && reply[1] <= 1) {
                result.mValue = reply[1];
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
            }
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                if (reply[2] >= 0 && reply[2] <= 1) {
                    result.mValue = reply[2];
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;
                }                
            } else {
                Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetPorRunAutoDetectOnPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 

        return result;
    }

    /*
    Actvity Goal
    */
    public GlanceStatus.ErrorResponse parseReplySetActivityGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x48) {
            Log.e(TAG, "parseReplySetActivityGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == -1) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetActivityGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetActivityGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        } 
            
        return ret;
    }

    public GlanceStatus.IntegerArrayResult parseReplyGetActivityGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.IntegerArrayResult result = mGlanceStatus.new IntegerArrayResult();
        // Both entries stay 0 when the reply is rejected or the device reports an error.
        result.mIntegerArray = new int[]{0, 0};

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            // Reply id, one value byte and two goal bytes; version 1 inserts the status after the
            // reply id.
            if (reply != null && reply.length == 4)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 5)
                isReplyDataLenValid = true;
        }

        if (reply == null || !isReplyDataLenValid || reply[0] != 0x49) {
            Log.e(TAG, "parseReplyGetStepGoalPacket error");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;            
            return result;
        }


        if (ver == 0 || ver == -1) {
            // Byte 1 is the first value and bytes 2-3 a little-endian second value; {0x49, 0x01,
            // 0xE8, 0x03} gives {1, 1000}.
            int temp = (((int)reply[3] & 0xff) << 8) | ((int)reply[2] & 0xff);
            if (temp >= 0 && temp <= 0xffff) {
                // This byte is stored unmasked, so 0xFF arrives as -1, unlike the masked 16-bit
                // value.
                result.mIntegerArray[0] = reply[1];
                result.mIntegerArray[1] = temp;
                result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;                
            }
        } else if (ver == 1) {

            int stat = reply[1];
            if (stat == 0) {
                // Version 1 shifts every field one byte right for the status, so {0x49, 0x00,
                // 0x02, 0x10, 0x27} gives {2, 10000}.
                int temp = (((int)reply[4] & 0xff) << 8) | ((int)reply[3] & 0xff);
                if (temp >= 0 && temp <= 0xffff) {
                    result.mIntegerArray[0] = reply[2];
                    result.mIntegerArray[1] = temp;
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_NONE;
                } else {
                    result.mRet = GlanceStatus.ErrorResponse.ERROR_VALUE_OUT_OF_RANGE;                    
                }
            } else {
                Log.e(TAG, "parseReplyGetStepGoalPacket Device returns error=" + stat);
                result.mRet = parseErrorResponse(stat);
            }
        } else {
            Log.e(TAG, "parseReplyGetStepGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            result.mRet = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }

        return result;
    }

    /**
     * Version 1 acknowledgements carry a status byte that is mapped through parseErrorResponse
     * when non-zero.
     */
    public GlanceStatus.ErrorResponse parseReplySetMainGoalPacket(final byte[] reply, int ver) {
        GlanceStatus.ErrorResponse ret = GlanceStatus.ErrorResponse.ERROR_UNKNOWN;

        boolean isReplyDataLenValid = false;
        if (ver == 0 || ver == -1) {
            if (reply != null && reply.length == 1)
                isReplyDataLenValid = true;
        } else if (ver == 1) {
            if (reply != null && reply.length == 2)
                isReplyDataLenValid = true;
        }

        // Reply id 0x4A must match; mismatches and wrong lengths both return
        // ERROR_INCORRECT_RESPONSE_LEN.
        if (reply == null || !isReplyDataLenValid || reply[0] != 0x4A) {
            Log.e(TAG, "parseReplySetMainGoalPacket error");
            return GlanceStatus.ErrorResponse.ERROR_INCORRECT_RESPONSE_LEN;
        }

        if (ver == 0 || ver == -1) {
            ret = GlanceStatus.ErrorResponse.ERROR_NONE;
        } else if (ver == 1) {
            int stat = reply[1];
            if (stat == 0) {
                ret = GlanceStatus.ErrorResponse.ERROR_NONE;
            } else {
                Log.e(TAG, "parseReplySetMainGoalPacket Device returns error=" + stat);
                ret = parseErrorResponse(stat);                
            }
        } else {
            Log.e(TAG, "parseReplySetMainGoalPacket ERROR_COMMAND_NOT_SUPPORTED");
            ret = GlanceStatus.ErrorResponse.ERROR_COMMAND_NOT_SUPPORTED;
        }
        return ret;
    }
}
