/*
 * Keeps an in-memory registry of BLE peripherals, each wrapped in a GlanceDevice that holds its
 * address, BluetoothDevice, BluetoothGatt handle, UART service and characteristic, and per-device
 * bookkeeping for log downloads. Callers look a device up by list index, address, device object,
 * GATT handle or TX characteristic, then drive its state through paired set and reset methods.
 * That state includes request-in-progress flags, bounded retry counters, 4-byte acknowledgement
 * timestamps and log accumulators, which are either zeroed in place or replaced. The send deadline
 * mSentTimeStamp is read and written under the GlanceDevice's own monitor; the other fields are
 * accessed without locking. updateUartSentTimeStamp arms the deadline, and it is cleared either by
 * a UART response or by the timeout check.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class GlanceDeviceList
{
	private int mMaxDevice = 1;
	private static final String TAG = "GlanceDeviceList";

	/**
	 * Backing list kept in insertion order; the indices used by the ByIndex methods are positions
	 * in this list and shift down after a removal.
	 */
	List<GlanceDevice> mGlanceDeviceList;

	/**
	 * Per-peripheral state record; as a non-static inner class, each instance is tied to the
	 * GlanceDeviceList that created it.
	 */
	class GlanceDevice {

		private String mAddress;
		private String mName;
		private BluetoothDevice mDevice;
		private BluetoothGatt mGatt;

		private static final String TAG = "GlanceDevice";

	    /**
	     * Service and TX characteristic stay null until their setters run; the TX characteristic
	     * is also a lookup key for findGlanceDevice.
	     */
	    private BluetoothGattService mRxService;
	    private BluetoothGattCharacteristic mTxCharacteristic;
		/**
		 * Stays null until setConnectionState is first called, because the constructor does not
		 * initialise it.
		 */
		private ConnectionState mConnectionState;
        /**
         * Send deadline in epoch milliseconds (send time plus timeout); 0 means no packet is
         * waiting for a UART response. Guarded by this object's monitor.
         */
        private long mSentTimeStamp = 0;
        /**
         * LogData is an inner class of GlanceStatus, so each accumulator needs a GlanceStatus
         * instance as its enclosing object; a new one is created for every field and on every
         * reset.
         */
        private com.ralvinor.bleframework.GlanceStatus.LogData mLogData = new com.ralvinor.bleframework.GlanceStatus().new LogData();
        private com.ralvinor.bleframework.GlanceStatus.SleepLogData mSleepLogData = new com.ralvinor.bleframework.GlanceStatus().new SleepLogData();
        private com.ralvinor.bleframework.GlanceStatus.VoltageLogData mVoltageLogData = new com.ralvinor.bleframework.GlanceStatus().new VoltageLogData();
        private com.ralvinor.bleframework.GlanceStatus.DebugLogData mDebugLogData = new com.ralvinor.bleframework.GlanceStatus().new DebugLogData();
        
        /**
         * 4-byte acknowledgement timestamps, one per log type; null means none has been recorded
         * since creation or the last reset.
         */
        private byte[] mTimeStamp = null;
        private byte[] mSleepLogTimeStamp = null;
        /**
         * Retry counters rise only through the Increment methods and return to 0 only through the
         * matching reset call; the boolean flags beside them mark a request as outstanding.
         */
        private int mSendPstorageLogInfo_Retry = 0;
        private boolean mIsRequestingGetPstorageLogInfo = false;
        private int mRequestGetLogData_Retry = 0;
        private boolean mIsRequestGetLogData = false;
        
        private int mRequestGetSleepLogData_Retry = 0;
        private boolean mIsRequestGetSleepLogData = false;

        private boolean mIsRequestingProtocolVersion = false;
        /**
         * Holds 1 until setProtocolVersion overwrites it.
         */
        private int mProtocolVersion = 1;

        private byte[] mProRunLogTimeStamp = null;
        private int mRequestGetProRunLogData_Retry = 0;
		private boolean mIsRequestGetProRunLogData = false;
		
		private byte[] mDebugLogTimeStamp = null;
		private int mRequestGetDebugLogData_Retry = 0;
		private boolean mIsRequestGetDebugLogData = false;
        
		private com.ralvinor.bleframework.GlanceStatus.ProRunLogData mProRunLogData = new com.ralvinor.bleframework.GlanceStatus().new ProRunLogData();
		
		
		/*
		 * ======================================================================
		 * Glance Device
		 * 
		 * ======================================================================
		 *
		 */

        public byte[] getAckTimeStamp()
        {
        	Log.d(TAG, "getAckTimeStamp mTimeStamp=" + mTimeStamp);
        	// The byte dump is logged only when exactly four bytes are held, so the indexing below
        	// cannot go out of range.
        	if ((mTimeStamp!=null && mTimeStamp.length==4))
        	{
            	Log.d(TAG, String.format("getAckTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x",mTimeStamp[0],mTimeStamp[1],mTimeStamp[2],mTimeStamp[3]));
        	}
            
            // Hands back the stored array itself, not a copy, so a caller writing into it changes
            // the stored timestamp; null when unset.
            return mTimeStamp;
        }
        public void setAckTimeStamp(byte [] data)
        {
			// Null or any length other than 4 is rejected, and the previous timestamp is left
			// untouched.
			if(data==null || data.length!=4)
			{
	        	Log.d(TAG, "setAckTimeStamp data is null or length not matched with 4");
	        	return;
			}
        	Log.d(TAG, String.format("setAckTimeStamp 0x%04x, 0x%04x, 0x%04x, 0x%04x",data[0],data[1],data[2],data[3]));
            // Copied into a fresh array so that later changes to the caller's buffer do not alter
            // the stored acknowledgement.
            mTimeStamp= new byte[4];
            mTimeStamp[0]=data[0];
            mTimeStamp[1]=data[1];
            mTimeStamp[2]=data[2];
            mTimeStamp[3]=data[3];
        }
        public void resetAckTimeStamp()
        {
        	Log.d(TAG, "resetAckTimeStamp");
        	// After this, getAckTimeStamp returns null until a new 4-byte value is set.
        	mTimeStamp = null;
        }
        
        public void flushRawSportData()
        {
        	Log.d(TAG, "flushRawSportData");
        	// Zeroes the current accumulator in place and keeps the same LogData object, so a
        	// reference obtained earlier from getLogData sees the reset. resetLogData instead
        	// swaps in a new object.
        	if (mLogData != null)
        	{
        		mLogData.mTotalCount = 0;
        		mLogData.mCrc16 = 0;
        		mLogData.mCurrentLogIndex = 0;
        		
        		// Sequence, partial-sequence index and missed-sequence fields restart at -1, while
        		// counts, CRCs and the retry count restart at 0.
        		mLogData.mCurrentSeq = -1;
        		mLogData.mPartialSeqTotalCount = 0;
        		mLogData.mPartialSeqCrc16 = 0;
        		mLogData.mPartialSeqLogIndex = -1;
        		mLogData.mMissedSeq = -1;
        		mLogData.mRetry = 0;
        	}
        }

        public byte[] getAckSleepTimeStamp()
        {
        	if (mSleepLogTimeStamp!=null && mSleepLogTimeStamp.length==4)
        	{
            	Log.d(TAG, String.format("getAckSleepTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x",mSleepLogTimeStamp[0],mSleepLogTimeStamp[1],mSleepLogTimeStamp[2],mSleepLogTimeStamp[3]));
        	}
            
            // Like getAckTimeStamp, returns the live array or null.
            return mSleepLogTimeStamp;
        }
        public void setAckSleepTimeStamp(byte [] data)
        {
			// Same 4-byte rule as setAckTimeStamp; the stored value is a private copy.
			if(data==null || data.length!=4)
			{
	        	Log.d(TAG, "setAckSleepTimeStamp passing parameter is null or length not equal to 4");
	        	return;
			}
        	Log.d(TAG, String.format("setAckSleepTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x",data[0],data[1],data[2],data[3]));
            mSleepLogTimeStamp= new byte[4];
            mSleepLogTimeStamp[0]=data[0];
            mSleepLogTimeStamp[1]=data[1];
            mSleepLogTimeStamp[2]=data[2];
            mSleepLogTimeStamp[3]=data[3];
        }
        public void resetAckSleepTimeStamp()
        {
        	Log.d(TAG, "resetAckSleepTimeStamp");
        	mSleepLogTimeStamp = null;
        }
        
        public void flushRawSleepData()
        {
        	Log.d(TAG, "flushRawSportData");
        	// Same in-place zeroing as flushRawSportData, applied to the sleep accumulator.
        	if (mSleepLogData != null)
        	{
        		mSleepLogData.mTotalCount = 0;
        		mSleepLogData.mTotalCount = 0;
        		mSleepLogData.mCrc16 = 0;
        		mSleepLogData.mCurrentLogIndex = 0;
        		
        		mSleepLogData.mCurrentSeq = -1;
        		mSleepLogData.mPartialSeqTotalCount = 0;
        		mSleepLogData.mPartialSeqCrc16 = 0;
        		mSleepLogData.mPartialSeqLogIndex = -1;
        		mSleepLogData.mMissedSeq = -1;
        		mSleepLogData.mRetry = 0;
        	}
        }

        public byte[] getAckProRunTimeStamp()
        {
        	if (mProRunLogTimeStamp!=null && mProRunLogTimeStamp.length==4)
        	{
            	Log.d(TAG, String.format("getAckProRunTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x",mProRunLogTimeStamp[0],mProRunLogTimeStamp[1],mProRunLogTimeStamp[2],mProRunLogTimeStamp[3]));
        	}
            
            return mProRunLogTimeStamp;
        }
        public void setAckProRunTimeStamp(byte [] data)
        {
			if(data==null || data.length!=8)
			{
	        	Log.d(TAG, "setAckProRunTimeStamp passing parameter is null or length not equal to 4");
	        	return;
			}
        	Log.d(TAG, String.format("setAckProRunTimeStamp 0x%02x, 0x%02x, 0x%02x, 0x%02x",data[0],data[1],data[2],data[3]));
            mProRunLogTimeStamp= new byte[4];
            mProRunLogTimeStamp[0]=data[0];
            mProRunLogTimeStamp[1]=data[1];
            mProRunLogTimeStamp[2]=data[2];
            mProRunLogTimeStamp[3]=data[3];
        }
        public void resetAckProRunTimeStamp()
        {
        	Log.d(TAG, "resetAckProRunTimeStamp");
        	mProRunLogTimeStamp = null;
        }
        
        public void flushRawProRunData()
        {
        	Log.d(TAG, "flushRawProRunData");
        	// Same in-place zeroing, applied to the ProRun accumulator.
        	if (mProRunLogData != null)
        	{
        		mProRunLogData.mTotalCount = 0;
        		mProRunLogData.mTotalCount = 0;
        		mProRunLogData.mCrc16 = 0;
        		mProRunLogData.mCurrentLogIndex = 0;
        		
        		mProRunLogData.mCurrentSeq = -1;
        		mProRunLogData.mPartialSeqTotalCount = 0;
        		mProRunLogData.mPartialSeqCrc16 = 0;
        		mProRunLogData.mPartialSeqLogIndex = -1;
        		mProRunLogData.mMissedSeq = -1;
        		mProRunLogData.mRetry = 0;
        	}
        }

        public void flushRawDebugData()
        {
        	Log.d(TAG, "flushRawDebugData");
        	if (mDebugLogData != null)
        	{
        		mDebugLogData.mTotalCount = 0;
        		// Unlike the other flush methods, this one also clears isDone, so the flag reads
        		// false again.
        		mDebugLogData.isDone = false;
        		mDebugLogData.mCrc16 = 0;
        		mDebugLogData.mCurrentLogIndex = 0;
        		
        		mDebugLogData.mCurrentSeq = -1;
        		mDebugLogData.mPartialSeqTotalCount = 0;
        		mDebugLogData.mPartialSeqCrc16 = 0;
        		mDebugLogData.mPartialSeqLogIndex = -1;
        		mDebugLogData.mMissedSeq = -1;
        		mDebugLogData.mRetry = 0;
        	}
        }
        public boolean IncrementSendPstorageLogInfoRetry(int maxCount)
        {
        	// Pre-increments, then compares. With maxCount 3, the first three calls return true
        	// (counter 1, 2, 3) and the fourth returns false (counter 4). With maxCount 0, even
        	// the first call returns false. The counter keeps growing on further calls until
        	// resetSendPstorageLogInfoRetry clears it.
        	if( (++mSendPstorageLogInfo_Retry) > maxCount)
        	{
        		Log.d(TAG, "IncrementSendPstorageLogInfoRetry mSendPstorageLogInfo_Retry="+mSendPstorageLogInfo_Retry);
        		return false;
        	}
        	Log.d(TAG, "IncrementSendPstorageLogInfoRetry mSendPstorageLogInfo_Retry="+mSendPstorageLogInfo_Retry);
        	return true;
        }
        public void resetSendPstorageLogInfoRetry()
        {
        	Log.d(TAG, "resetSendPstorageLogInfoRetry");
        	mSendPstorageLogInfo_Retry = 0;
        }
        
        public boolean IncrementRequestGetLogDataRetry(int maxCount)
        {
        	// Same pre-increment rule against its own counter, which resetRequestGetLogDataRetry
        	// clears.
        	if( (++mRequestGetLogData_Retry) > maxCount)
        	{
        		Log.d(TAG, "IncrementRequestGetLogDataRetry mSendPstorageLogInfo_Retry="+mRequestGetLogData_Retry);
        		return false;
        	}
        	Log.d(TAG, "IncrementRequestGetLogDataRetry mSendPstorageLogInfo_Retry="+mRequestGetLogData_Retry);
        	return true;
        }
        public void resetRequestGetLogDataRetry()
        {
        	Log.d(TAG, "resetRequestGetLogDataRetry");
        	mRequestGetLogData_Retry = 0;
        }
        
        public boolean IncrementRequestGetSleepLogDataRetry(int maxCount)
        {
        	// Same counting rule; sleep-log retries have a separate counter, cleared by
        	// resetRequestGetSleepLogDataRetry.
        	if( (++mRequestGetSleepLogData_Retry) > maxCount)
        	{
        		Log.d(TAG, "IncrementRequestGetSleepLogDataRetry mRequestGetSleepLogData_Retry="+mRequestGetSleepLogData_Retry);
        		return false;
        	}
        	Log.d(TAG, "IncrementRequestGetSleepLogDataRetry mRequestGetSleepLogData_Retry="+mRequestGetSleepLogData_Retry);
        	return true;
        }
        public void resetRequestGetSleepLogDataRetry()
        {
        	Log.d(TAG, "resetRequestGetSleepLogDataRetry");
        	mRequestGetSleepLogData_Retry = 0;
        }
        
        public boolean IncrementRequestGetProRunLogDataRetry(int maxCount)
        {
        	// Same counting rule; cleared by resetRequestGetProRunLogDataRetry.
        	if( (++mRequestGetProRunLogData_Retry) > maxCount)
        	{
        		Log.d(TAG, "IncrementRequestGetProRunLogDataRetry mRequestGetProRunLogData_Retry="+mRequestGetProRunLogData_Retry);
        		return false;
        	}
        	Log.d(TAG, "IncrementRequestGetProRunLogDataRetry mRequestGetProRunLogData_Retry="+mRequestGetProRunLogData_Retry);
        	return true;
        }
        
        public boolean IncrementRequestGetDebugLogDataRetry(int maxCount)
        {
        	// Same counting rule; cleared by resetGetDebugLogDataRetry.
        	if( (++mRequestGetDebugLogData_Retry) > maxCount)
        	{
        		Log.d(TAG, "IncrementRequestGetDebugLogDataRetry mRequestGetDebugLogData_Retry="+mRequestGetDebugLogData_Retry);
        		return false;
        	}
        	Log.d(TAG, "IncrementRequestGetDebugLogDataRetry mRequestGetDebugLogData_Retry="+mRequestGetDebugLogData_Retry);
        	return true;
        }
        
        public void resetRequestGetProRunLogDataRetry()
        {
        	Log.d(TAG, "resetRequestGetProRunLogDataRetry");
        	mRequestGetProRunLogData_Retry = 0;
        }

        public void resetGetDebugLogDataRetry()
        {
        	mRequestGetDebugLogData_Retry = 0;
        }
        
        /**
         * These flags are plain fields with no locking. Each set needs a matching reset, or the
         * request stays marked as outstanding.
         */
        public boolean isRequestingGetPstorageLogInfo() { return mIsRequestingGetPstorageLogInfo; }
        public void setRequestingGetPstorageLogInfo() { mIsRequestingGetPstorageLogInfo=true; }
        public void resetRequestingGetPstorageLogInfo() { mIsRequestingGetPstorageLogInfo=false;}

        public boolean isRequestGetLogData() 
        {
        	Log.d(TAG, "isRequestGetLogData "+mIsRequestGetLogData);
        	return mIsRequestGetLogData; 
        }
        public void setRequestGetLogData() 
        { 
        	Log.d(TAG, "setRequestGetLogData");
        	mIsRequestGetLogData=true; 
        }
        public void resetRequestGetLogData() 
        { 
        	Log.d(TAG, "resetRequestGetLogData");
        	mIsRequestGetLogData=false;
        }
        
        public boolean isRequestGetSleepLogData() 
        {
        	Log.d(TAG, "isRequestGetSleepLogData "+mIsRequestGetSleepLogData);
        	return mIsRequestGetSleepLogData; 
        }
        public void setRequestGetSleepLogData() 
        { 
        	Log.d(TAG, "setRequestGetSleepLogData");
        	mIsRequestGetSleepLogData=true; 
        }
        public void resetRequestGetSleepLogData() 
        { 
        	Log.d(TAG, "resetRequestGetSleepLogData");
        	mIsRequestGetSleepLogData=false;
        }

        public boolean isRequestGetProRunLogData() 
        {
        	Log.d(TAG, "isRequestGetProRunLogData "+mIsRequestGetProRunLogData);
        	return mIsRequestGetProRunLogData; 
        }
        public void setRequestGetProRunLogData() 
        { 
        	Log.d(TAG, "setRequestGetProRunLogData");
        	mIsRequestGetProRunLogData=true; 
        }
        public void resetRequestGetProRunLogData() 
        { 
        	Log.d(TAG, "resetRequestGetProRunLogData");
        	mIsRequestGetProRunLogData=false;
        }
        
        public boolean isRequestGetDebugLogData() 
        {
        	Log.d(TAG, "isRequestGetDebugLogData "+mIsRequestGetDebugLogData);
        	return mIsRequestGetDebugLogData; 
        }
        public void setRequestGetDebugLogData() 
        { 
        	Log.d(TAG, "setRequestGetDebugLogData");
        	mIsRequestGetDebugLogData=true; 
        }
        public void resetRequestGetDebugLogData() 
        { 
        	Log.d(TAG, "resetRequestGetDebugLogData");
        	mIsRequestGetDebugLogData=false;
        }

		public GlanceDevice(String address, BluetoothDevice device, BluetoothGatt gatt)
		{
			// Only the identity and the GATT handle are captured here; the service, the
			// characteristic and the connection state come later through setters.
			mAddress = address;
			mDevice = device;
			mGatt = gatt;
		}
		
		public boolean isReadyToSentPacket()
		{
			boolean result = false;
			synchronized(this)
			{
				Log.d(TAG, "isReadyToSentPacket (System.currentTimeMillis() - mSentTimeStamp)="+(System.currentTimeMillis() - mSentTimeStamp));
				
				// True once the clock has passed the stored deadline. With nothing pending the
				// stamp is 0, so the difference is the current epoch time and the result is true.
				// Right after updateUartSentTimeStamp(3000), the difference is about -3000 and the
				// result is false.
				result = (System.currentTimeMillis() - mSentTimeStamp)  > 0;
			}
			return result;
		}
		
		public boolean isSentPacketTimeout()
		{
			boolean result = false;
			synchronized(this) 
			{
				// A timeout is reported only when a packet is pending (stamp > 0) and its deadline
				// has passed. The stamp is then cleared, so each timeout is reported once and the
				// device counts as ready to send again.
				result = (mSentTimeStamp > 0) && (System.currentTimeMillis() - mSentTimeStamp)  > 0;
				Log.d(TAG,"isSentPacketTimeout result="+result+",mSentTimeStamp="+mSentTimeStamp+", mAddress="+mAddress);
				
				if(result) mSentTimeStamp = 0;
			}
			return result;
		}
		
		public boolean hasPendingPacket() {
			synchronized(this) 
			{
				// Any positive deadline counts as pending, even one that has already expired; only
				// receivedUartSentResponse or a true isSentPacketTimeout sets it back to 0.
				if(mSentTimeStamp > 0)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		
		public void receivedUartSentResponse() {
			Log.d(TAG, "receivedUartSentResponse");
			synchronized(this) 
			{
				// A response cancels the pending deadline, so a later isSentPacketTimeout check
				// returns false.
				mSentTimeStamp = 0;
			}
		}
		
		public com.ralvinor.bleframework.GlanceStatus.LogData getLogData() {
			// Returns the live accumulator; after resetLogData, a reference returned earlier no
			// longer tracks this device.
			return mLogData;
		}
		
		public void resetLogData() 
		{
			Log.d(TAG, "resetLogData");
			// Replaces the object rather than zeroing it, unlike flushRawSportData.
			mLogData = new com.ralvinor.bleframework.GlanceStatus().new LogData();
		}

		public com.ralvinor.bleframework.GlanceStatus.SleepLogData getSleepLogData() {
			return mSleepLogData;
		}
		
		public void resetSleepLogData() 
		{
			Log.d(TAG, "resetSleepLogData");
			mSleepLogData = new com.ralvinor.bleframework.GlanceStatus().new SleepLogData();
		}
		
		public com.ralvinor.bleframework.GlanceStatus.ProRunLogData getProRunLogData() {
			return mProRunLogData;
		}
		
		public void resetProRunLogData() 
		{
			Log.d(TAG, "resetProRunLogData");
			mProRunLogData = new com.ralvinor.bleframework.GlanceStatus().new ProRunLogData();
		}
		
		public com.ralvinor.bleframework.GlanceStatus.DebugLogData getDebugLogData() {
			return mDebugLogData;
		}
		
		public void resetDebugLogData() 
		{
			Log.d(TAG, "resetDebugLogData");
			mDebugLogData = new com.ralvinor.bleframework.GlanceStatus().new DebugLogData();
		}
		
		public com.ralvinor.bleframework.GlanceStatus.VoltageLogData getVoltageLogData() {
			return mVoltageLogData;
		}
		
		public void resetVoltageLogData() 
		{
			Log.d(TAG, "resetVoltageLogData");
			mVoltageLogData = new com.ralvinor.bleframework.GlanceStatus().new VoltageLogData();
		}
		
		/**
		 * Arms the send deadline as now plus timeout in milliseconds. For example, a send at
		 * 1,000,000 with timeout 500 stores 1,000,500. Synchronized on the same monitor as the
		 * blocks above.
		 */
		public synchronized void updateUartSentTimeStamp(long timeout)
		{
			mSentTimeStamp = System.currentTimeMillis()+timeout;
			Log.d(TAG, "updateUartSentTimeStamp mSentTimeStamp="+mSentTimeStamp+", timeout="+timeout);
		}
		
		public boolean isRequestingProtocolVersion() { return mIsRequestingProtocolVersion; }
		public void setRequestingProtocolVersion() { mIsRequestingProtocolVersion = true;}
		public void resetRequestingProtocolVersion() { mIsRequestingProtocolVersion = false;}
		
		public String getAddress() { return mAddress; }
		public String getName() { return mName; }
		public BluetoothDevice getBluetoothDevice() { return mDevice; }
		public BluetoothGatt getBluetoothGatt() { return mGatt; }
		
		public ConnectionState getConnectionState() { return mConnectionState; }
		public void setConnectionState(ConnectionState state) { mConnectionState = state; }
		public BluetoothGattService getRxService() { return mRxService; }
		public void setRxService(BluetoothGattService rxService) { mRxService = rxService; }
	    public  BluetoothGattCharacteristic getTxCharacteristic() { return mTxCharacteristic;}
	    public void setTxCharacteristic(BluetoothGattCharacteristic txCharacteristic) { mTxCharacteristic = txCharacteristic; }
	    public int getProtocolVersion() { return mProtocolVersion;}
	    public void setProtocolVersion(int aProtocolVer) { mProtocolVersion = aProtocolVer; }
	}


	public static enum ConnectionState {STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED};


	public GlanceDeviceList(int maxDevice)
	{
		mMaxDevice = maxDevice;
        mGlanceDeviceList = new ArrayList<GlanceDevice>();
	}
	
	public int getDeviceNumber()
	{
		return mGlanceDeviceList.size();
	}
	
	/**
	 * Appends a new record without checking for an existing one with the same address, so
	 * duplicates are possible and lookups then return the earliest. Always returns true.
	 */
	public boolean addDevice(String address, BluetoothDevice device, BluetoothGatt gatt)
	{
		GlanceDevice glanceDevice = 
				new GlanceDevice(address, device, gatt);
		
		mGlanceDeviceList.add(glanceDevice);
		return true;
	}
	
	public boolean removeDeviceByIndex(int whichGlanceDevice)
	{
		GlanceDevice glanceDevice = getGlanceDeviceByIndex(whichGlanceDevice);
		
		if (glanceDevice == null) return false;
		
		// List.remove(Object) matches with equals, which GlanceDevice does not override, so
		// exactly this instance is removed.
		mGlanceDeviceList.remove(glanceDevice);
		return true;
	}
	
	public boolean removeDevice(String address)
	{
		// Removes only the first record whose address matches; returns false when none does.
		GlanceDevice glanceDevice = findGlanceDevice(address);
		
		if (glanceDevice == null) return false;
		
		mGlanceDeviceList.remove(glanceDevice);
		return true;
	}
	
	GlanceDevice getGlanceDeviceByIndex(int whichGlanceDevice)
	{
		// An index at or past the current size yields null rather than an exception; with 2
		// devices, index 2 returns null.
		if (whichGlanceDevice < getDeviceNumber())
		{
			return mGlanceDeviceList.get(whichGlanceDevice);
		}
		else
		{
			return null;
		}
	}
	
	GlanceDevice findGlanceDevice(String address)
	{
		GlanceDevice myGlanceDevice = null;
		Iterator <GlanceDevice> iterator = mGlanceDeviceList.iterator();
		
		while (iterator.hasNext())
		{
			myGlanceDevice = iterator.next();
			// The address is compared with String.equals on the stored value, so a null argument
			// never matches and the search returns null.
			if (myGlanceDevice.getAddress().equals(address))
			{
				return myGlanceDevice;
			}
			else
			{
				// Cleared on each miss, so leaving the loop returns null instead of the last
				// device visited.
				myGlanceDevice = null;
			}
		}
		return myGlanceDevice;
	}
	
	GlanceDevice findGlanceDevice(BluetoothDevice device)
	{
		GlanceDevice myGlanceDevice = null;
		Iterator <GlanceDevice> iterator = mGlanceDeviceList.iterator();
		
		while (iterator.hasNext())
		{
			myGlanceDevice = iterator.next();
			// Matched by reference identity rather than equals, so the caller must pass the same
			// BluetoothDevice object that was stored when the device was added.
			if (myGlanceDevice.getBluetoothDevice() == device)
			{
				return myGlanceDevice;
			}
			else
			{
				myGlanceDevice = null;
			}
		}
		return myGlanceDevice;
	}
	
	GlanceDevice findGlanceDevice(BluetoothGatt gatt)
	{
		GlanceDevice myGlanceDevice = null;
		Iterator <GlanceDevice> iterator = mGlanceDeviceList.iterator();
		
		while (iterator.hasNext())
		{
			myGlanceDevice = iterator.next();
			// Identity match on the GATT handle; a device stored with a null handle matches a null
			// argument.
			if (myGlanceDevice.getBluetoothGatt() == gatt)
			{
				return myGlanceDevice;
			}
			else
			{
				myGlanceDevice = null;
			}
		}
		return myGlanceDevice;
	}
	
	GlanceDevice findGlanceDevice(BluetoothGattCharacteristic txCharacteristic)
	{
		GlanceDevice myGlanceDevice = null;
		Iterator <GlanceDevice> iterator = mGlanceDeviceList.iterator();
		
		while (iterator.hasNext())
		{
			myGlanceDevice = iterator.next();
			// Identity match against the value set through setTxCharacteristic; a device whose
			// characteristic is still unset matches a null argument.
			if (myGlanceDevice.getTxCharacteristic() == txCharacteristic)
			{
				return myGlanceDevice;
			}
			else
			{
				myGlanceDevice = null;
			}
		}
		return myGlanceDevice;
	}
	
	boolean hasDevice(String address)
	{
		// Address-based lookup, so it follows the same String.equals rule as
		// findGlanceDevice(String).
		return (findGlanceDevice(address) != null);
	}
	
	GlanceDevice getDeviceSeviceByIndex(int whichGlanceDevice)
	{
		// Same bounds rule as getGlanceDeviceByIndex: an index at or past the size gives null.
		if (whichGlanceDevice < getDeviceNumber())
		{
			return mGlanceDeviceList.get(whichGlanceDevice);
		}
		else
		{
			return null;
		}
	}
	
	void setConnectionState(int whichGlanceDevice, ConnectionState state)
	{
		// In all three overloads, an unknown index, address or GATT handle is ignored silently and
		// nothing signals the miss.
		GlanceDevice myGlanceDevice = getDeviceSeviceByIndex(whichGlanceDevice);
		if (myGlanceDevice != null)
		{
			myGlanceDevice.setConnectionState(state);
		}
	}
	
	void setConnectionState(String address, ConnectionState state)
	{
		GlanceDevice myGlanceDevice = findGlanceDevice(address);
		if (myGlanceDevice != null)
		{
			myGlanceDevice.setConnectionState(state);
		}
	}

	void setConnectionState(BluetoothGatt gatt, ConnectionState state)
	{
		GlanceDevice myGlanceDevice = findGlanceDevice(gatt);
		if (myGlanceDevice != null)
		{
			myGlanceDevice.setConnectionState(state);
		}
	}
}
