/*
 * Holds the enums and value classes for status, settings and log records kept in a GlanceStatus,
 * and two methods that regroup decoded logs. Most result holders pair a value with an
 * ErrorResponse field that starts at ERROR_UNKNOWN. The package's other classes fill the fields
 * directly, since most fields have package access. Only SleepLogData.postProcessSleepData and
 * ProRunLogData.postProcessProRunData do real work: each reads flat record lists that must already
 * be filled and rebuilds a per-session list of lists.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Every nested class except SensorData is a non-static inner class, so each one must be created
 * through a GlanceStatus instance; when such an object is serialized, its hidden reference to that
 * enclosing instance is written along with it.
 */
public class GlanceStatus implements Serializable {
    // Time format definition
    public enum TimeFormat implements Serializable {
        /**
         * TimeFormatResult uses TIME_FORMAT_TOTAL, the constant after the two real formats, as its
         * starting value.
         */
        TIME_FORMAT_12_HR,
        TIME_FORMAT_24_HR,
        TIME_FORMAT_TOTAL,
    }

    // Unit of measure definition
    public enum UnitOfMeasure implements Serializable {
        /**
         * UnitOfMeasureResult uses UNIT_TOTAL, the constant after the two real units, as its
         * starting value.
         */
        UNIT_US,
        UNIT_UK,
        UNIT_TOTAL,
    }

    // Stream data type definition
    public enum StreamType implements Serializable {
        UNDEFINED,
        RAW,
    }

    // Error response definition
    public enum ErrorResponse implements Serializable {
        /**
         * The ordinals match the numbers in these comments, so ERROR_DEVICE_BUSY has ordinal 10;
         * inserting a constant before the end shifts every later ordinal.
         */
        ERROR_NONE,                     // 0: No error
        ERROR_INCORRECT_RESPONSE_LEN,   // 1: In correct Response Length
        ERROR_INCORRECT_CHECKSUM,       // 2: Incorrect Checksum
        ERROR_VALUE_OUT_OF_RANGE,       // 3: Value out of range
        ERROR_UNKNOWN,                  // 4: Unknown
        ERROR_LOW_BATTERY,              // 5: Battery low capacity
        ERROR_COMMAND_NOT_SUPPORTED,    // 6: Command not supported or unknown
        ERROR_INVALID_STATE,            // 7: Invalid State
        ERROR_INVALID_DATA,             // 8: Invalid Data or Parameter
        ERROR_BT_CONN_EVENT_FAIL,       // 9: Bluetooth connection event fail
        ERROR_DEVICE_BUSY,
    }

    /**
     * Sixteen entries, so the valid indexes are 0 to 15: indexes 0 to 10 return themselves, then
     * 11 gives 15, 12 gives 20, 13 gives 30, 14 gives 45 and 15 gives 60.
     */
    protected static final int[] SPORT_TIME_INTERVAL_MAP = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30, 45, 60};
    /**
     * Nine entries, indexes 0 to 8, and the values are not sorted: index 2 gives 4 but index 3
     * gives -30, so a value must be read by its exact index.
     */
    protected static final int[] TXPOWER_DB_MAP = {-1, 0, 4, -30, -20, -16, -12, -8, -4};
    /**
     * Only the outer class declares a serialVersionUID; the inner Serializable classes get
     * computed ones, which change whenever their members change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This and the small result classes below pair one value with mRet, which stays ERROR_UNKNOWN
     * until other code stores a status, so an unfilled result reads as an error.
     */
    protected class TimeFormatResult {
        TimeFormat mTimeFormat = TimeFormat.TIME_FORMAT_TOTAL;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
    }

    protected class UnitOfMeasureResult {
        UnitOfMeasure mUnitOfMeasure = UnitOfMeasure.UNIT_TOTAL;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

    }

    protected class IntegerResult {
        int mValue = 0;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
    }

    /**
     * mIntegerArray starts null rather than empty, so readers must check for null before reading
     * its length.
     */
    protected class IntegerArrayResult {
        int[] mIntegerArray = null;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
    }

    /**
     * Holds the version numbers as plain ints; only the two bootloader setters change
     * isBootLoaderUpdated, and toString checks that flag.
     */
    public class FirmwareVersion implements Serializable {
        int firmwareMinorVersion = 0;
        int firmwareMajorVersion = 0;
        int buildNumber = 0;
        int algorithmMinorNumber = 0;
        int algorithmMajorNumber = 0;
        int bootLoaderMinorNumber = 0;
        int bootLoaderMajorNumber = 0;
        boolean isBootLoaderUpdated = false;

        public int getFirmwareMinorVersion() {
            return (this.firmwareMinorVersion);
        }

        public int getFirmwareMajorVersion() {
            return (this.firmwareMajorVersion);
        }

        public int getBuildNumber() {
            return (buildNumber);
        }

        public int getAlgorithmMinorNumber() {
            return (algorithmMinorNumber);
        }

        public int getAlgorithmMajorNumber() {
            return (algorithmMajorNumber);
        }

        public int getBootLoaderMinorNumber() {
            return (bootLoaderMinorNumber);
        }

        public int getBootloaderMajorNumber() {
            return (bootLoaderMajorNumber);
        }

        public void setFirmwareMinorVersion(int firmwareMinorVersion) {
            this.firmwareMinorVersion = firmwareMinorVersion;
        }

        public void setFirmwareMajorVersion(int firmwareMajorVersion) {
            this.firmwareMajorVersion = firmwareMajorVersion;
        }

        public void setBuildNumber(int buildNumber) {
            this.buildNumber = buildNumber;
        }

        public void setAlgorithmMinorNumber(int algorithmMinorNumber) {
            this.algorithmMinorNumber = algorithmMinorNumber;
        }

        public void setAlgorithmMajorNumber(int algorithmMajorNumber) {
            this.algorithmMajorNumber = algorithmMajorNumber;
        }

        public void setBootloaderMinorNumber(int bootLoaderMinorNumber) {
            // Either bootloader setter sets the flag, and nothing clears it, so one call is enough
            // to make toString print both bootloader numbers.
            this.isBootLoaderUpdated = true;
            this.bootLoaderMinorNumber = bootLoaderMinorNumber;
        }

        public void setBootloaderMajorNumber(int bootLoaderMajorNumber) {
            this.isBootLoaderUpdated = true;
            this.bootLoaderMajorNumber = bootLoaderMajorNumber;
        }

        @Override
        public String toString() {
            // With major 1, minor 2, build 30 and no bootloader setter called, this gives
            // "firmwareMajorVersion:1, firmwareMinorVersion:2, buildNumber:30,
            // algorithmMajorNumber:0, algorithmMinorNumber:0".
            return "firmwareMajorVersion:" + Integer.toString(firmwareMajorVersion) +
                    ", firmwareMinorVersion:" + Integer.toString(firmwareMinorVersion) +
                    ", buildNumber:" + Integer.toString(buildNumber) +
                    ", algorithmMajorNumber:" + Integer.toString(algorithmMajorNumber) +
                    ", algorithmMinorNumber:" + Integer.toString(algorithmMinorNumber) +
                    (isBootLoaderUpdated?
                            (", bootLoaderMajorNumber:" + Integer.toString(bootLoaderMajorNumber) +
                             ", bootLoaderMinorNumber:" + Integer.toString(bootLoaderMinorNumber)):"");
        }
    }

    protected class ProtocolVersionResult {
        /**
         * mProtocolVersion has no initializer, so it reads 0 until it is assigned.
         */
        int mProtocolVersion;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
    }

    protected class FirmwareVersionResult {
        /**
         * mFirmwareVersion starts null; a FirmwareVersion must be built through a GlanceStatus
         * instance before it is stored here.
         */
        FirmwareVersion mFirmwareVersion;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
    }

    public class BLEID implements Serializable {
        byte[] bleId = null;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        /**
         * Returns the stored array itself, not a copy, so changes the caller makes show up in this
         * object.
         */
        public byte[] getByte() {
            return (bleId);
        }
    }

    public class DeviceName implements Serializable {
        byte[] deviceName = null;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public byte[] getByte() {
            return (deviceName);
        }

        /**
         * Decodes the bytes as UTF-8; Java platforms must support UTF-8, so the empty-string
         * fallback in the catch is not expected to be used. Any zero bytes in the array become
         * U+0000 characters in the result.
         */
        public String getString() {
            String name = "";
            try {
                name = new String(deviceName, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            return (name);
        }
    }

    public class ByteArrayResult implements Serializable {
        byte[] byteArray = null;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public byte[] getByte() {
            return (byteArray);
        }

        /**
         * Uses the same UTF-8 decoding and empty-string fallback as DeviceName.getString.
         */
        public String getString() {
            String name = "";
            try {
                name = new String(byteArray, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            return (name);
        }
    }

    /**
     * Stores the year as an offset from 2016 and clamps the month; day, hour, minute and second
     * are stored exactly as given.
     */
    public class DateTime implements Serializable {
        int mYear = 0;      // Year since 2016
        int mMonth = 1;
        int mDay = 1;
        int mHour = 0;
        int mMin = 0;
        int mSecond = 0;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        /**
         * Leaves the field defaults, which getYear and the other getters read as 2016-01-01
         * 00:00:00.
         */
        public DateTime() {
        }

        public DateTime(int year, int month, int day,
                        int hour, int min, int second) {
            // Year 2019 is stored as 3, and any year before 2016 is stored as 0, so 2010 reads
            // back as 2016. Month 0 becomes 1 and 13 becomes 12, but day 31 with month 2 is kept.
            mYear = (year >= 2016)?year - 2016:0;
            mMonth = (month <= 0)?1:(month > 12)?12:month;
            mDay = day;
            mHour = hour;
            mMin = min;
            mSecond = second;
        }

        public int getYear() {
            // Adds the 2016 base back, so the stored offset 3 is returned as 2019.
            return (2016 + mYear);
        }

        public int getMonth() {
            return (mMonth);
        }

        public int getDay() {
            return (mDay);
        }

        public int getHour() {
            return (mHour);
        }

        public int getMin() {
            return (mMin);
        }

        public int getSecond() {
            return (mSecond);
        }

        public void setYear(int year) {
            // Applies the same clamp as the constructor, so setYear(2015) makes getYear return
            // 2016.
            mYear = (year >= 2016)?year - 2016:0;
        }

        public void setMonth(int month) {
            // Applies the same 1 to 12 clamp as the constructor.
            mMonth = (month <= 0)?1:(month > 12)?12:month;
        }

        public void setDay(int day) {
            mDay = day;
        }

        public void setHour(int hour) {
            mHour = hour;
        }

        public void setMin(int min) {
            mMin = min;
        }

        public void setSecond(int second) {
            mSecond = second;
        }
    }

    // Battery status definition
    public enum BatteryStatus implements Serializable {
        NOT_CHARGING,
        LOW_BATTERY_LEVEL,
        CHARGING_NOT_FULL,
        CHARGING_FULL,
    }

    public class BatteryResult implements Serializable {
        /**
         * Starts at -1, which cannot be a real percentage, until other code stores a level.
         */
        int batteryLevel = -1;
        BatteryStatus batteryStatus = BatteryStatus.NOT_CHARGING;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public int getBatteryLevel() {
            return (batteryLevel);
        }

        public BatteryStatus getBatteryStatus() {
            return (batteryStatus);
        }
    }

    public enum SportType implements Serializable {
        WALK,
        RUN,
        CALORIES,
        SUMMARY,
    }

    public enum MotionState implements Serializable {
        UNKNOWN,
        CHARGING,
        PRERUNWALK,
        WALKING,
        MAYBEWALKING,
        RUNNING,
        MAYBERUNNING,
        PRESLEEP,
        SLEEP,
        MAYBESLEEP,
        PREFREESTYLE,
        FREESTYLE,
        MAYBEFREESTYLE,
        PREFROGSTYLE,
        FROGSTYLE,
        MAYBEFROGSTYLE,
        PREBASKETBALL,
        BASKETBALL,
        MAYBEBASKETBALL
    }

    public enum SleepStatus implements Serializable {
        RESTFUL,
        LIGHT,
        AWAKE
    }

    /**
     * Has getters only; code in the same package fills the fields directly. mSportType starts
     * null.
     */
    public class SportData implements Serializable {
        SportType mSportType;
        int mCount;     // represents steps, runs...
        int mDuration;  // represents in seconds
        int mCalories;  // represents in calories
        long mStartUTCTime = 0;
        long mEndUTCTime = 0;
        int mDistance;

        public long getLogStartUTCTime() {
            return (mStartUTCTime);
        }

        public long getLogEndUTCTime() {
            return (mEndUTCTime);
        }

        public int getCount() {
            return (mCount);
        }

        public int getDuration() {
            return (mDuration);
        }

        public int getCalories() {
            return (mCalories);
        }

        public int getDistance() {
            return (mDistance);
        }
    }

    public class RawData implements Serializable {
        /**
         * One received chunk: the sequence number it was given plus its payload bytes.
         */
        int mSeq = 0;
        byte[] rawData = null;
    }

    /**
     * Holds the counters and chunk lists for a walk/run log being assembled. mCurrentSeq,
     * mPartialSeqLogIndex and mMissedSeq start at -1, which is below any valid index or sequence
     * number. The raw chunk lists start null, while the three decoded lists start empty.
     */
    public class LogData implements Serializable {
        int mTotalCount = 0;
        int mCrc16 = 0;
        int mCurrentLogIndex = 0;
        int mCurrentSeq = -1;
        int mPartialSeqTotalCount = 0;
        int mPartialSeqCrc16 = 0;
        int mPartialSeqLogIndex = -1;
        int mMissedSeq = -1;
        int mRetry = 0;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
        ArrayList<RawData> RawDataArray = null;
        ArrayList<RawData> PartialRawDataArray = null;
        ArrayList<SportData> mWalkSportDataArray = new ArrayList<SportData>();
        ArrayList<SportData> mRunSportDataArray = new ArrayList<SportData>();
        ArrayList<SportData> mSummaryDataArray = new ArrayList<SportData>();

        /**
         * Returns the live list, so changes the caller makes alter this log's contents.
         */
        public ArrayList<SportData> getWalkData() {
            return (mWalkSportDataArray);
        }

        public ArrayList<SportData> getRunData() {
            return (mRunSportDataArray);
        }

        public ArrayList<SportData> getSummaryCaloriesData() {
            return (mSummaryDataArray);
        }

        /**
         * Clears only RawDataArray; PartialRawDataArray, the counters and the decoded sport lists
         * are kept.
         */
        void resetRawData() {
            RawDataArray = null;
        }
    }

    /**
     * One sleep record. postProcessSleepData sets mScoreValue and mSleepStatus from the movement
     * counts of neighbouring records, and it builds merged segments that carry only start time,
     * end time and status.
     */
    public class SleepData implements Serializable {
        long mStartUTCTime = 0;
        long mEndUTCTime = 0;
        SleepStatus mSleepStatus = SleepStatus.AWAKE;
        long mMovementCountValue = 0;
        long mScoreValue = 0;
        long mAvgRmsValue = 0;
        long mMaxRmsValue = 0;
        boolean mFirstRecordInSession = false;
        boolean mEndRecordInSession = false;

        public long getLogStartUTCTime() {
            return (mStartUTCTime);
        }

        public long getLogEndUTCTime() {
            return (mEndUTCTime);
        }

        /**
         * Despite its name, this stores only values and leaves mSleepStatus unchanged. The average
         * goes into both mMovementCountValue and mAvgRmsValue, and the maximum into both
         * mScoreValue and mMaxRmsValue.
         */
        void setSleepStatus(long avgRmsValue, long maxRmsValue){
            mMovementCountValue = avgRmsValue;
            mScoreValue = maxRmsValue;
            mAvgRmsValue = avgRmsValue;
            mMaxRmsValue = maxRmsValue;
        }

        public long getDebugAvgRms() {
            // Returns mMovementCountValue, which holds the average passed to setSleepStatus.
            return (mMovementCountValue);
        }

        public long getDebugMaxRms() {
            // Returns mScoreValue, so after postProcessSleepData runs this gives the smoothed,
            // rounded score instead of the maximum passed to setSleepStatus.
            return (mScoreValue);
        }

        public SleepStatus getSleepStatus(){
            return (mSleepStatus);
        }

    }

    /**
     * Gathers sleep records in the same counter and chunk layout as LogData, and adds smoothing
     * weights, status thresholds and a per-session segment list.
     */
    public class SleepLogData implements Serializable {
        int mTotalCount = 0;
        int mCrc16 = 0;
        int mCurrentLogIndex = 0;
        int mCurrentSeq = -1;
        int mPartialSeqTotalCount = 0;
        int mPartialSeqCrc16 = 0;
        int mPartialSeqLogIndex = -1;
        int mMissedSeq = -1;
        int mRetry = 0;
        /**
         * The middle weights 0.2, 0.6 and 0.2 add up to 1. At the edge of a session the code uses
         * 0.8 for the record's own count, so the two remaining weights still add up to 1.
         */
        static final float PREVIOUS_PT_RATIO = 0.2f;
        static final float CURRENT_PT_RATIO = 0.6f;
        static final float NEXT_PT_RATIO = 0.2f;
        /**
         * A score of 19 or more gives AWAKE, 8 to 18 gives LIGHT, and 7 or less gives RESTFUL.
         */
        static final int AWAKE_THREADHOLD = 18;
        static final int LIGHT_THREADHOLD = 7;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
        ArrayList<RawData> RawDataArray = null;
        ArrayList<RawData> PartialRawDataArray = null;
        ArrayList<SleepData> mSleepSportDataArray = new ArrayList<SleepData>();
        /**
         * Rebuilt from scratch on each postProcessSleepData call: one inner list per session, each
         * holding segments of unchanged status.
         */
        ArrayList<ArrayList<SleepData>> mSleep2DArray = new ArrayList<ArrayList<SleepData>>();

        public ArrayList<SleepData> getSleepData() {
            return (mSleepSportDataArray);
        }

        public ArrayList<ArrayList<SleepData>> getSleep2dData() {
            return (mSleep2DArray);
        }

        void resetRawData() {
            // Clears only RawDataArray; the partial list, the counters and both decoded sleep
            // lists are kept.
            RawDataArray = null;
        }

        /**
         * Runs in two passes over mSleepSportDataArray: the first scores and classifies each
         * record, and the second groups the scored records into sessions of merged segments. The
         * second pass reads the statuses set by the first, so the order of the passes matters.
         */
        void postProcessSleepData() {
            float score = 0.0f;
            ArrayList<SleepData> mTmpSleep = null;
            SleepData sleepData = null;

            for ( int ii = 0; ii < mSleepSportDataArray.size(); ii++) {
                // Index 0 or a record flagged mFirstRecordInSession has no earlier neighbour
                // inside its session, so only the next record is weighed in; a lone record, or one
                // at the last index, is scored on its own count.
                if ( (ii == 0) || mSleepSportDataArray.get(ii).mFirstRecordInSession ) {
                    if ( mSleepSportDataArray.size() == 1 || ii == (mSleepSportDataArray.size() - 1))
                        score = mSleepSportDataArray.get(ii).mMovementCountValue;
                    else
                        score = ( mSleepSportDataArray.get(ii).mMovementCountValue * 0.8f ) +
                                (mSleepSportDataArray.get(ii + 1).mMovementCountValue * NEXT_PT_RATIO);

                } else if ( (ii == (mSleepSportDataArray.size() - 1)) ||
                        mSleepSportDataArray.get(ii + 1).mFirstRecordInSession) {
                    // Reached for the last record of the whole array, or one whose next record
                    // opens a new session, so the next record is left out. Counts 10 and 20 give
                    // 0.2*10 + 0.8*20 = 18.
                    score = ( mSleepSportDataArray.get(ii - 1).mMovementCountValue * PREVIOUS_PT_RATIO ) +
                            (mSleepSportDataArray.get(ii).mMovementCountValue * 0.8f);

                } else {
                    // With previous, current and next counts of 10, 20 and 30, the score is 2 + 12
                    // + 6 = 20.
                    score = (mSleepSportDataArray.get(ii - 1).mMovementCountValue * PREVIOUS_PT_RATIO ) +
                            (mSleepSportDataArray.get(ii).mMovementCountValue * CURRENT_PT_RATIO ) +
                            (mSleepSportDataArray.get(ii + 1).mMovementCountValue * NEXT_PT_RATIO);
                }
                // Math.round on a float gives the nearest int, so 18.4 becomes 18 and 18.5 becomes
                // 19.
                mSleepSportDataArray.get(ii).mScoreValue = Math.round(score);

                // A rounded score of 20 passes the AWAKE test; 18 fails it and passes the LIGHT
                // test; 7 falls through to RESTFUL.
                if ( mSleepSportDataArray.get(ii).mScoreValue > AWAKE_THREADHOLD )
                    mSleepSportDataArray.get(ii).mSleepStatus = SleepStatus.AWAKE;
                else if ( mSleepSportDataArray.get(ii).mScoreValue > LIGHT_THREADHOLD )
                    mSleepSportDataArray.get(ii).mSleepStatus = SleepStatus.LIGHT;
                else
                    mSleepSportDataArray.get(ii).mSleepStatus = SleepStatus.RESTFUL;
            }

            // Create 2D array
            mSleep2DArray = new ArrayList<ArrayList<SleepData>>();
            // mTmpSleep and sleepData carry the open session and segment across iterations, so the
            // first record must be flagged mFirstRecordInSession. For example, records flagged
            // first LIGHT, LIGHT, AWAKE, and end AWAKE give one session with two segments: LIGHT
            // spanning the first two records and AWAKE spanning the last two.
            for ( int ii = 0; ii < mSleepSportDataArray.size(); ii++) {
                // A session opened by the very last record becomes its own one-segment session,
                // because no later record can close it.
                if ( mSleepSportDataArray.get(ii).mFirstRecordInSession && ii == (mSleepSportDataArray.size() - 1)) {
                    mTmpSleep = new ArrayList<SleepData>();
                    sleepData = new SleepData();
                    sleepData.mStartUTCTime = mSleepSportDataArray.get(ii).mStartUTCTime;
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                    sleepData.mSleepStatus = mSleepSportDataArray.get(ii).mSleepStatus;
                    mTmpSleep.add( sleepData );
                    mSleep2DArray.add(mTmpSleep);
                } else if ( mSleepSportDataArray.get(ii).mFirstRecordInSession &&
                        mSleepSportDataArray.get(ii).mEndRecordInSession) { // Only one pt
                    // Builds and adds a one-segment session exactly as the branch above does.
                    mTmpSleep = new ArrayList<SleepData>();
                    sleepData = new SleepData();
                    sleepData.mStartUTCTime = mSleepSportDataArray.get(ii).mStartUTCTime;
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                    sleepData.mSleepStatus = mSleepSportDataArray.get(ii).mSleepStatus;
                    mTmpSleep.add( sleepData );
                    mSleep2DArray.add(mTmpSleep);
                } else if ( mSleepSportDataArray.get(ii).mEndRecordInSession) {
                    // An end record closes its session: with the same status it stretches the open
                    // segment's end time; with a different status it closes that segment and adds
                    // a one-record segment of its own, and then the session list is added once.
                    if ( mSleepSportDataArray.get(ii).mSleepStatus == sleepData.mSleepStatus) { // merged with previous one
                        sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                        mTmpSleep.add( sleepData );

                    } else {    // created new with different status
                        mTmpSleep.add( sleepData );
                        sleepData = new SleepData();
                        sleepData.mStartUTCTime = mSleepSportDataArray.get(ii).mStartUTCTime;
                        sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                        sleepData.mSleepStatus = mSleepSportDataArray.get(ii).mSleepStatus;
                        mTmpSleep.add( sleepData );
                    }
                    mSleep2DArray.add(mTmpSleep);

                } else if (mSleepSportDataArray.get(ii).mFirstRecordInSession) {
                    // Opens a new session list and segment, but neither is added to mSleep2DArray
                    // here; the segment is added when its status changes or the session closes.
                    mTmpSleep = new ArrayList<SleepData>();
                    sleepData = new SleepData();
                    sleepData.mStartUTCTime = mSleepSportDataArray.get(ii).mStartUTCTime;
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                    sleepData.mSleepStatus = mSleepSportDataArray.get(ii).mSleepStatus;

                } else if ( ii == (mSleepSportDataArray.size() - 1)) {  // Last item
                    // The last record in the array closes its session even without an end flag,
                    // and it stretches the open segment whatever its own status is.
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                    mTmpSleep.add( sleepData );
                    mSleep2DArray.add(mTmpSleep);

                } else if ( mSleepSportDataArray.get(ii).mSleepStatus == sleepData.mSleepStatus) { // merged with previous one
                    // Same status as the open segment, so only that segment's end time moves
                    // forward; no new entry is made.
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;

                } else {
                    // The status changed, so the finished segment goes into the session list and a
                    // new one starts with this record's times and status.
                    mTmpSleep.add( sleepData );
                    sleepData = new SleepData();
                    sleepData.mStartUTCTime = mSleepSportDataArray.get(ii).mStartUTCTime;
                    sleepData.mEndUTCTime = mSleepSportDataArray.get(ii).mEndUTCTime;
                    sleepData.mSleepStatus = mSleepSportDataArray.get(ii).mSleepStatus;
                }
            }
        }
    }

    /**
     * Holds one voltage sample; the raw ADC reading and the millivolt value are stored in separate
     * fields, and this class does not convert between them.
     */
    public class VoltageData implements Serializable {
        int mMonth = 0;
        int mDay = 0;
        int mHour = 0;
        int mADC = 0;
        int mMilliVoltage = 0;

        public int getMonth() {
            return (mMonth);
        }

        public int getDay() {
            return (mDay);
        }

        public int getHour() {
            return (mHour);
        }

        public int getADC() {
            return (mADC);
        }

        public int getMilliVoltage() {
            return (mMilliVoltage);
        }
    }

    public class VoltageLogData implements Serializable {
        /**
         * isDone is not set anywhere in this class; code elsewhere in the package sets it.
         */
        boolean isDone = false;
        ArrayList<VoltageData> mVoltageLogDataArray = new ArrayList<VoltageData>();
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public ArrayList<VoltageData> getVoltageData() {
            return (mVoltageLogDataArray);
        }
    }

    /**
     * Declared static and not Serializable, unlike its neighbours, so it can be created without a
     * GlanceStatus instance.
     */
    public static class SensorData {
        protected short[] shortArray = null;

        public short[] getByte() {
            return (shortArray);
        }

        public short getX() {
            // Returns 0 when the array is null or too short, so a missing axis can't be told apart
            // from a real zero reading; getY and getZ check indexes 1 and 2 in the same way.
            if ( shortArray != null && shortArray.length > 0)
                return (shortArray[0]);
            else
                return (0);
        }

        public short getY() {
            if ( shortArray != null && shortArray.length > 1)
                return (shortArray[1]);
            else
                return (0);
        }

        public short getZ() {
            if ( shortArray != null && shortArray.length > 2)
                return (shortArray[2]);
            else
                return (0);
        }
    }

    public class CalibrationData implements Serializable {
        short mOffsetX = 0;
        short mOffsetY = 0;
        short mOffsetZ = 0;
        short mScaleX = 0;
        short mScaleY = 0;
        short mScaleZ = 0;
        boolean mIsCalibrated = false;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public short getOffsetX() {
            return (mOffsetX);
        }

        public short getOffsetY() {
            return (mOffsetY);
        }

        public short getOffsetZ() {
            return (mOffsetZ);
        }

        public short getScaleX() {
            return (mScaleX);
        }

        public short getScaleY() {
            return (mScaleY);
        }

        public short getScaleZ() {
            return (mScaleZ);
        }

        public boolean isCalibrated() {
            return (mIsCalibrated);
        }

        @Override
        public String toString() {
            // Prints the flag as Yes or No, then the three offsets and the three scales as signed
            // decimals.
            return (String.format("isCalibrated=%s, OffsetX=%d, OffsetY=%d, OffsetZ=%d,  ScaleX=%d, ScaleY=%d, ScaleZ=%d",
                    (mIsCalibrated? "Yes" : "No"),
                    mOffsetX, mOffsetY, mOffsetZ,
                    mScaleX, mScaleY, mScaleZ));
        }
    }

    public class CalibrationFaceResult implements Serializable {
        short mAvgX = 0;
        short mAvgY = 0;
        short mAvgZ = 0;
        short mDeviationX = 0;
        short mDeviationY = 0;
        short mDeviationZ = 0;
        short mOperateResult = 0; // 1: success, otherwise fail
        short mFaceNumber = 0;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public CalibrationFaceResult() {
        }

        public short getAvgX() {
            return (mAvgX);
        }

        public short getAvgY() {
            return (mAvgY);
        }

        public short getAvgZ() {
            return (mAvgZ);
        }

        public short getDeviationX() {
            return (mDeviationX);
        }

        public short getDeviationY() {
            return (mDeviationY);
        }

        public short getDeviationZ() {
            return (mDeviationZ);
        }

        public boolean getOperateResult() {
            // Only the exact value 1 counts as success, so 0 and 2 both return false; toString
            // applies the same test.
            return (mOperateResult == 1);
        }

        public short getFaceNumber() {
            return (mFaceNumber);
        }

        @Override
        public String toString() {
            return (String.format("AvgX=%d, AvgY=%d, AvgZ=%d,  DeviationX=%d, DeviationY=%d, DeviationZ=%d, FaceNumber=%d, OperateResult=%s",
                    mAvgX, mAvgY, mAvgZ,
                    mDeviationX, mDeviationY, mDeviationZ,
                    mFaceNumber,
                    (mOperateResult == 1? "Success" : "Fail")));
        }
    }

    public enum ProRunSportType implements Serializable {
        UNDEFINED,
        WALK,
        RUN,
        CYCLE,
    }

    /**
     * Each record carries mSessionId, which postProcessProRunData uses to group walk and run
     * records into sessions.
     */
    public class ProRunData implements Serializable {
        long mStartUTCTime = 0;
        long mEndUTCTime = 0;
        ProRunSportType mSportType = ProRunSportType.UNDEFINED;
        long mStep = 0;
        long mCadence = 0;
        long mSum = 0;
        long mAvgPeak = 0;
        long mAvgValley = 0;
        boolean mFirstRecordInSession = false;
        boolean mEndRecordInSession = false;
        int mSessionId = 0;

        public long getLogStartUTCTime() {
            return (mStartUTCTime);
        }

        public long getLogEndUTCTime() {
            return (mEndUTCTime);
        }

        /**
         * Sets the sport type and measured values only; the times, the session flags and
         * mSessionId stay as they were.
         */
        void setValues(ProRunSportType sportType, long step, long cadence,
                long sum, long avgPeak, long avgValley ) {
            mSportType = sportType;
            mStep = step;
            mCadence = cadence;
            mSum = sum;
            mAvgPeak = avgPeak;
            mAvgValley = avgValley;
        }

        public ProRunSportType getSportType() {
            return (mSportType);
        }

        public long getStep() {
            return (mStep);
        }

        public long getCadence() {
            return (mCadence);
        }

        public long getSum() {
            return (mSum);
        }

        public long getAvgPeak() {
            return (mAvgPeak);
        }

        public long getAvgValley() {
            return (mAvgValley);
        }
    }

    /**
     * Gathers pro-run records in the same counter and chunk layout as LogData, keeping walk and
     * run records in separate lists before they are grouped by session.
     */
    public class ProRunLogData implements Serializable {
        int mTotalCount = 0;
        int mCrc16 = 0;
        int mCurrentLogIndex = 0;
        int mCurrentSeq = -1;
        int mPartialSeqTotalCount = 0;
        int mPartialSeqCrc16 = 0;
        int mPartialSeqLogIndex = -1;
        int mMissedSeq = -1;
        int mRetry = 0;
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;
        ArrayList<RawData> RawDataArray = null;
        ArrayList<RawData> PartialRawDataArray = null;
        ArrayList<ProRunData> mWalkProRunDataArray = new ArrayList<ProRunData>();
        ArrayList<ProRunData> mRunProRunDataArray = new ArrayList<ProRunData>();
        ArrayList<ArrayList<ProRunData>> mProRunData2dArray = new ArrayList<ArrayList<ProRunData>>();

        public ArrayList<ProRunData> getWalkProRunData() {
            return (mWalkProRunDataArray);
        }

        public ArrayList<ProRunData> getRunProRunData() {
            return (mRunProRunDataArray);
        }

        public ArrayList<ArrayList<ProRunData>> getProRun2dData() {
            return (mProRunData2dArray);
        }

        void resetRawData() {
            // Clears only RawDataArray; the partial list, the counters and the record lists are
            // kept.
            RawDataArray = null;
        }

        /**
         * Scans session ids upward from 0 and stops at the first id that has no records. With ids
         * {0, 1, 3} it builds groups for 0 and 1, stops at 2, and leaves session 3 out of the
         * result.
         */
        void postProcessProRunData() {

            ArrayList<ProRunData> mTmpProRun = null;
            int sessionId = -1;
            boolean isExist = false;

            // Create 2D array
            mProRunData2dArray = new ArrayList<ArrayList<ProRunData>>();

            do {
                isExist = false;
                // sessionId starts at -1, so this increment makes the first scan use id 0.
                sessionId++;
                mTmpProRun = new ArrayList<ProRunData>();

                // Run records are added before walk records, so within a group all runs come
                // first, each kind in its list order.
                for(int ii = 0; ii < mRunProRunDataArray.size(); ii++) {
                    if ( mRunProRunDataArray.get(ii).mSessionId == sessionId )
                        mTmpProRun.add(mRunProRunDataArray.get(ii));
                }

                for(int jj = 0; jj < mWalkProRunDataArray.size(); jj++) {
                    if ( mWalkProRunDataArray.get(jj).mSessionId == sessionId )
                        mTmpProRun.add(mWalkProRunDataArray.get(jj));
                }

                // An empty group ends the loop and is not added, so the result never holds an
                // empty session.
                if ( mTmpProRun.size() > 0) {
                    mProRunData2dArray.add(mTmpProRun);
                    isExist = true;
                }

            } while( isExist );
        }
    }

    public class DebugData implements Serializable {
        long mRcvTimestamp = 0;
        int mBuildNumber = 0;
        int mErrorCode = 0;
        /**
         * mLineNumber starts at -1 and mFilename at an empty string until the setters run.
         */
        int mLineNumber = -1;
        String mFilename = "";
        int mBootupTime = 0;

        public void setRcvTimeStamp(long time) {
            mRcvTimestamp = time;
        }

        public long getRcvTimeStamp() {
            return (mRcvTimestamp);
        }

        public void setBuildNumber(int buildNumber) {
            mBuildNumber = buildNumber;
        }

        public int getBuildNumber() {
            return (mBuildNumber);
        }

        public void setErrorCode(int errorCode) {
            mErrorCode = errorCode;
        }

        public int getErrorCode() {
            return (mErrorCode);
        }

        public void setLineNumber(int line) {
            mLineNumber = line;
        }

        public int getLineNumber() {
            return (mLineNumber);
        }

        public void setFileName(String filename) {
            mFilename = filename;
        }

        public String getFileName() {
            return (mFilename);
        }

        public void setBootupTime(int bootupTime) {
            mBootupTime = bootupTime;
        }

        public int getBootupTime() {
            return (mBootupTime);
        }
    }

    /**
     * Uses the same counter and chunk layout as LogData, plus an isDone flag that this class never
     * sets.
     */
    public class DebugLogData implements Serializable {
        boolean isDone = false;
        int mTotalCount = 0;
        int mCrc16 = 0;
        int mCurrentLogIndex = 0;
        int mCurrentSeq = -1;
        int mPartialSeqTotalCount = 0;
        int mPartialSeqCrc16 = 0;
        int mPartialSeqLogIndex = -1;
        int mMissedSeq = -1;
        int mRetry = 0;
        ArrayList<RawData> RawDataArray = null;
        ArrayList<RawData> PartialRawDataArray = null;
        ArrayList<DebugData> mDebugLogDataArray = new ArrayList<DebugData>();
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public ArrayList<DebugData> getDebugData() {
            return (mDebugLogDataArray);
        }

        void resetRawData() {
            RawDataArray = null;
        }
    }

    public class Alarm implements Serializable {
        int mHour = 0;      // default zero
        int mMin = 0;       // default zero
        int mSecond = 0;    // default zero
        /**
         * Stores the flag as an int; setEnable writes only 1 or 0.
         */
        int mEnable = 0;    // default zero     // boolean
        int mIndex = 0;     // default zero     // 0~ 3

        public void setHour(int hour) {
            mHour = hour;
        }

        public int getHour() {
            return (mHour);
        }

        public void setMin(int min) {
            mMin = min;
        }

        public int getMin() {
            return (mMin);
        }

        public void setSecond(int second) {
            mSecond = second;
        }

        public int getSecond() {
            return (mSecond);
        }

        public void setEnable(boolean enable) {
            mEnable = (enable? 1:0);
        }

        public boolean getEnable() {
            // Only the exact value 1 reads as enabled, so a 2 written into the field directly
            // would read as false.
            return (mEnable == 1);
        }

        public void setIndex(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return (mIndex);
        }

        @Override
        public String toString() {
            // Hour 7, minute 5, second 0, enabled and index 2 print as "Alarm clock : 07:05:00,
            // enable : yes, index : 2".
            return (String.format("Alarm clock : %02d:%02d:%02d, enable : %s, index : %d",
                    mHour, mMin, mSecond,
                    (mEnable == 1? "yes":"no"),
                    mIndex));
        }
    }

    /**
     * Always holds exactly four Alarm objects, created up front, so none of the getters below ever
     * returns null for indexes 0 to 3.
     */
    public class AlarmResult implements Serializable {
        Alarm[] mAlarm = null;

        public AlarmResult() {
            mAlarm = new Alarm[4];
            mAlarm[0] = new Alarm();
            mAlarm[1] = new Alarm();
            mAlarm[2] = new Alarm();
            mAlarm[3] = new Alarm();
        }

        /**
         * getAlarm1 to getAlarm4 map to array indexes 0 to 3 and return the live objects, so
         * changes the caller makes go straight into this result.
         */
        public Alarm getAlarm1() {
            return (mAlarm[0]);
        }

        public Alarm getAlarm2() {
            return (mAlarm[1]);
        }

        public Alarm getAlarm3() {
            return (mAlarm[2]);
        }

        public Alarm getAlarm4() {
            return (mAlarm[3]);
        }

        public Alarm getAlarmByIndex(int index) {
            // Indexes outside 0 to 3 return null instead of throwing.
            if ( index >=0 && index <= 3)
                return (mAlarm[index]);
            else
                return (null);
        }
    }

    public class UserData1AlarmResult implements Serializable {
        /**
         * Builds its AlarmResult, and so its four alarms, as soon as it is created.
         */
        AlarmResult mAlarmResult = new AlarmResult();
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public AlarmResult getAlarmResult() {
            return (mAlarmResult);
        }
    }

    /**
     * The defaults hold until the setters run, and the setters store any int without a range
     * check.
     */
    public class UserData2Profile implements Serializable {
        int mWeight = 7500;
        int mHeight = 18000;
        int mAge = 25;
        int mGender = 1;
        int mUnit = 1;
        int mTimeFormat = 1;
        int mViewWatch = 1;
        int mOledBrightness = 3;
        int mAutoDetectProrun = 1;
        int mMainGoal = 0;
        int mCaloriesGoal = 2200;
        int mStepGoal = 8000;

        public void setWeight(int value) {
            mWeight = value;
        }

        public int getWeight() {
            return (mWeight);
        }

        public void setHeight(int value) {
            mHeight = value;
        }

        public int getHeight() {
            return (mHeight);
        }

        public void setAge(int value) {
            mAge = value;
        }

        public int getAge() {
            return (mAge);
        }

        public void setGender(int value) {
            mGender = value;
        }

        public int getGender() {
            return (mGender);
        }

        public void setUnit(int value) {
            mUnit = value;
        }

        public int getUnit() {
            return (mUnit);
        }

        public void setTimeFormat(int value) {
            mTimeFormat = value;
        }

        public int getTimeFormat() {
            return (mTimeFormat);
        }

        public void setViewWatch(int value) {
            mViewWatch = value;
        }

        public int getViewWatch() {
            return (mViewWatch);
        }

        public void setOledBrightness(int value) {
            mOledBrightness = value;
        }

        public int getOledBrightness() {
            return (mOledBrightness);
        }

        public void setAutoDetectProrun(int value) {
            mAutoDetectProrun = value;
        }

        public int getAutoDetectProrun() {
            return (mAutoDetectProrun);
        }

        public void setMainGoal(int value) {
            mMainGoal = value;
        }

        public int getMainGoal() {
            return (mMainGoal);
        }

        public void setCaloriesGoal(int value) {
            mCaloriesGoal = value;
        }

        public int getCaloriesGoal() {
            return (mCaloriesGoal);
        }

        public void setStepGoal(int value) {
            mStepGoal = value;
        }

        public int getStepGoal() {
            return (mStepGoal);
        }
    }

    public class UserData2ProfileResult implements Serializable {
        /**
         * Built with the UserData2Profile defaults, so a result that is never filled still returns
         * those default values.
         */
        UserData2Profile mUserData2Profile = new UserData2Profile();
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public UserData2Profile getUserData2Profile() {
            return (mUserData2Profile);
        }
    }

    /**
     * The defaults hold until the setters run, and the setters store any int without a range
     * check.
     */
    public class UserData3Goal implements Serializable {
        int mWalkDistanceGoal = 3000;
        int mWalkDurationGoal = 30;
        int mRunDistanceGoal = 5000;
        int mRunDurationGoal = 30;

        public void setWalkDistanceGoal(int value) {
            mWalkDistanceGoal = value;
        }

        public int getWalkDistanceGoal() {
            return (mWalkDistanceGoal);
        }

        public void setWalkDurationGoal(int value) {
            mWalkDurationGoal = value;
        }

        public int getWalkDurationGoal() {
            return (mWalkDurationGoal);
        }

        public void setRunDistanceGoal(int value) {
            mRunDistanceGoal = value;
        }

        public int getRunDistanceGoal() {
            return (mRunDistanceGoal);
        }

        public void setRunDurationGoal(int value) {
            mRunDurationGoal = value;
        }

        public int getRunDurationGoal() {
            return (mRunDurationGoal);
        }
    }

    public class UserData3GoalResult implements Serializable {
        /**
         * Built with the UserData3Goal defaults, so a result that is never filled still returns
         * those default values.
         */
        UserData3Goal mUserData3Goal = new UserData3Goal();
        ErrorResponse mRet = ErrorResponse.ERROR_UNKNOWN;

        public UserData3Goal getUserData3Goal() {
            return (mUserData3Goal);
        }
    }
}
