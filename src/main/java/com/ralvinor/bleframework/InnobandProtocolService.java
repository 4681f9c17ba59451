package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InnobandProtocolService extends BluetoothLeService {
	private final static String TAG = "InnobandProtocolService";
	private static OnUartReceivedListener OnUartReceivedListener = null;
	
	private final static byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 0x01;
	private final static byte TOTAL_DISTANCE_PRESENT = 0x02;
	private final static byte WALKING_OR_RUNNING_STATUS_BITS = 0x04;
	
	private final static UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID UART_Write_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID UART_TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	private final static UUID RUNNING_SPEED_AND_CADENCE_SERVICE_UUID = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb");
	private final static UUID RSC_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A53-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private final static UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public final static String ACTION_INNOBAND_CONNECT_COMPLETE = "com.ralvinor.bleframework.INNOBAND_CONNECT_COMPLETE";
	public final static String ACTION_INNOBAND_RSC_DATA = "com.ralvinor.bleframework.ACTION_INNOBAND_RSC_DATA";
	public final static String ACTION_INNOBAND_BATTERY_LEVEL = "com.ralvinor.bleframework.ACTION_INNOBAND_BATTERY_LEVEL";
	public final static String ACTION_INNOBAND_UART_DATA = "com.ralvinor.bleframework.ACTION_INNOBAND_UART_DATA";
	public final static String EXTRA_RSC_DATA = "com.ralvinor.bleframework.EXTRA_RSC_DATA";
	public final static String EXTRA_BATTERY_LEVEL = "com.ralvinor.bleframework.EXTRA_BATTERY_LEVEL";
	public final static String EXTRA_UART_DATA = "com.ralvinor.bleframework.EXTRA_UART_DATA";
	public final static String EXTRA_UART_RAW_DATA = "com.ralvinor.bleframework.EXTRA_UART_RAW_DATA";
    
    @Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate()");

		// Services to discover: UART, Running Speed and Cadence, and Battery.
        List<UUID> targetServiceUUIDs_List = new ArrayList<UUID>();
        // The UART, Running Speed and Cadence, and Battery services must all be found before
        // onMatchServicesDiscovered fires.
        targetServiceUUIDs_List.add( UART_SERVICE_UUID );
        targetServiceUUIDs_List.add( RUNNING_SPEED_AND_CADENCE_SERVICE_UUID );
        targetServiceUUIDs_List.add( BATTERY_SERVICE_UUID );
		
        setTargetServiceUUIDs( targetServiceUUIDs_List );
        
        // Set the peripheral name of target bluetooth device as a regular expression.
        setTargetPeripheralRegExpName( "inno.*" );
	}
    
    public class LocalBinder extends BluetoothLeService.LocalBinder
    {
        @Override
        public InnobandProtocolService getService() {
            Log.d(TAG, "InnobandProtocolService::getService()");
            return InnobandProtocolService.this;
        }
    }
    
	/**
	 * One binder per service instance, returned to every client that binds.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		// Return the communication channel to the service.
		synchronized (mIsBoundLock) {
			mIsBound = true;
		}
		return mBinder;
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
    	Log.d(TAG, "onUnbind");
    	// The listener is static, so it outlives any single binding. Clearing it on unbind stops
    	// the service from holding and calling back into a client that has gone.
    	OnUartReceivedListener = null;
        return super.onUnbind(intent);
    }
    
	@Override
	protected void onConnected( final BluetoothGatt bluetoothGatt )
	{
		Log.i( TAG, "onConnected()" );
	}
	
    @Override
    protected void onDisconnected( final BluetoothGatt bluetoothGatt )
    {
    	Log.i( TAG, "onDisconnected()" );
    }
    
    @Override
    protected void onMatchServicesDiscovered( final BluetoothGatt bluetoothGatt,
    										final int status )
    {    	
    	Log.i( TAG, "onMatchServicesDiscovered()" );
    	
    	// The device service for this gatt must already be in mDeviceList. Otherwise the chained
    	// call throws.
    	final BluetoothDevice bluetoothDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();
    	
        broadcastUpdate( ACTION_INNOBAND_CONNECT_COMPLETE, bluetoothDevice);
    }
    
    @Override
    @SuppressWarnings("deprecation")
	protected void onLeScanPeripheral(final BluetoothDevice device, int rssi, byte[] scanRecord) {
    	Log.d(TAG, "onLeScanPeripheral()");
      
      String deviceName;
      
      deviceName = device.getName();
      
      // The fallback tries searchLocalName with true first, then with false. The name can still be
      // null and is broadcast as it is.
      if (deviceName == null) { // fall back to the local name in the scan record
    	  deviceName = BroadcastParser.searchLocalName(scanRecord, true);
    	  if (deviceName == null) {  
    		  deviceName = BroadcastParser.searchLocalName(scanRecord, false);
    	  }
      }
      // Both broadcasts go out for every scan callback, found-device first and then RSSI.
      broadcastUpdate(ACTION_FOUND_DEVICE, device, deviceName);
      broadcastUpdate(ACTION_RSSI, device, rssi);
    }
    
    @Override
    protected void onLeScanBroadcast(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      Log.d(TAG, "onLeScanBroadcast()");
    }   

	@Override
	protected void parseReceivedPacket( final BluetoothGatt bluetoothGatt,
									final BluetoothGattCharacteristic characteristic)
	{
		Log.d(TAG, "parseReceivedPacket()");
		
		if( characteristic != null )
		{
			// Only these three characteristics are handled. Any other UUID is ignored without a
			// broadcast.
			if( characteristic.getUuid().toString().equalsIgnoreCase( RSC_MEASUREMENT_CHARACTERISTIC_UUID.toString() ) )
	    	{
				// Assumes the gatt is registered in mDeviceList. This holds for each branch below
				// as well.
				final BluetoothDevice bluetoothDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();
			
        		// The flags byte selects which optional fields follow, so the offset must advance
        		// in this exact order: speed (2 bytes at offset 1), cadence (1 byte at offset 3),
        		// then stride length (2 bytes) only if bit 0x01 is set, then total distance (4
        		// bytes) only if bit 0x02 is set. For example, with flags 0x03 the stride is at
        		// offset 4 and the distance at offset 6.
        		int flags = (int)characteristic.getValue()[0];
	            int offset = 1;
	            
	            boolean islmPresent = (flags & INSTANTANEOUS_STRIDE_LENGTH_PRESENT) > 0;
	            boolean tdPreset = (flags & TOTAL_DISTANCE_PRESENT) > 0;
	            boolean running = (flags & WALKING_OR_RUNNING_STATUS_BITS) > 0;

	            // The raw UINT16 is stored with no unit scaling applied.
	            float instantaneousSpeed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
	            offset += 2;

	            int instantaneousCadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
	            offset += 1;

	            // Stride length and total distance stay -1 when their flag bit is clear, so
	            // receivers can tell "absent" apart from a real zero.
	            int instantaneousStrideLength = -1;
	            if (islmPresent) {
	                instantaneousStrideLength = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
	                offset += 2;
	            }

	            float totalDistance = -1f;
	            if (tdPreset) {
	                totalDistance = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, offset);
	                offset += 4;
	            }

	            RSCData mRSCData = new RSCData();
	            mRSCData.mCalories = instantaneousSpeed;
	            mRSCData.mTotalDistance = totalDistance;
	            mRSCData.mStrideLength = instantaneousStrideLength;
	            mRSCData.mIsRunning = running;
	    		
	    		broadcastRSCData( ACTION_INNOBAND_RSC_DATA, bluetoothDevice, mRSCData );
	    	}else if( characteristic.getUuid().toString().equalsIgnoreCase( UART_TX_CHAR_UUID.toString() ) )
	    	{
	    		final BluetoothDevice bluetoothDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();
	    		
	    		byte[] rawData = characteristic.getValue();

	    		broadcastUARTData( ACTION_INNOBAND_UART_DATA, bluetoothDevice, rawData );
	    	}else if( characteristic.getUuid().toString().equalsIgnoreCase( BATTERY_LEVEL_CHARACTERISTIC_UUID.toString() ) )
	    	{
	    		final BluetoothDevice bluetoothDevice = mDeviceList.findDeviceService(bluetoothGatt).getBluetoothDevice();
	    		
	    		int batteryValue = 0;
	    		// The first byte is read as a signed Java byte, so only values up to 127 come
	    		// through unchanged. The battery levels 0 to 100 fit in that range.
	    		batteryValue = characteristic.getValue()[0];

	    		broadcastBatteryLevel( ACTION_INNOBAND_BATTERY_LEVEL, bluetoothDevice, batteryValue );
	    	}
		}
	}
	
    private void broadcastRSCData( final String actionName,
							final BluetoothDevice bluetoothDevice, 
							final RSCData data )
    {
        Log.d(TAG, "broadcastRSCData");

        final Intent intent = new Intent( actionName );

        // Device info
    	intent.putExtra( EXTRA_DEVICE_NAME, bluetoothDevice.getName() );
    	intent.putExtra( EXTRA_DEVICE_ADDRESS, bluetoothDevice.getAddress() );
    	
        // RSCData is Serializable, so it can be carried as an Intent extra.
        intent.putExtra( EXTRA_RSC_DATA, data);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void broadcastBatteryLevel( final String actionName,
            							final BluetoothDevice bluetoothDevice, 
            							final int batteryLevel )
    {
        Log.d(TAG, "broadcastBatteryLevel");

        final Intent intent = new Intent( actionName );
        // Device info
    	intent.putExtra( EXTRA_DEVICE_NAME, bluetoothDevice.getName() );
    	intent.putExtra( EXTRA_DEVICE_ADDRESS, bluetoothDevice.getAddress() );
    	
        intent.putExtra( EXTRA_BATTERY_LEVEL, batteryLevel);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void broadcastUARTData( final String actionName,
            						final BluetoothDevice bluetoothDevice, 
            						byte[] rawData )
    {
        Log.d(TAG, "broadcastUARTData");
        
        String data = null;
        // UART bytes reach clients only through the static listener. With no listener registered,
        // the notification is decoded and then dropped.
        if (rawData != null) {
        	try {
				// Malformed UTF-8 sequences are replaced rather than thrown, so only an
				// unsupported charset would reach the catch. The listener always gets the
				// untouched raw bytes as well.
				data = new String(rawData, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore the exception and put empty string to the data.
				data = "";
			}
        	// If callback function has been registered before then trigger the callback function
        	if (InnobandProtocolService.OnUartReceivedListener != null) {
				OnUartReceivedListener.uartDataReceived(bluetoothDevice, rawData, data);
        	}
        } else {
        	Log.d(TAG, "data is null");
        }
    }
    
    public boolean gettingRSCData(final String bluetoothDeviceAddress, final boolean enable
    ) {
    	Log.d(TAG, "gettingRSCData");
    	// Returns false only for an unknown address. A true result means the notification request
    	// was handed on, not that it took effect.
    	if( mDeviceList.hasDevice( bluetoothDeviceAddress ) == false ) return false;
    	enableTXNotification( bluetoothDeviceAddress, RUNNING_SPEED_AND_CADENCE_SERVICE_UUID.toString() 
    										, RSC_MEASUREMENT_CHARACTERISTIC_UUID.toString()
    										, CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString()
    										, enable);
    	return true;
    }
    
    public boolean readBatteryLevel(final String bluetoothDeviceAddress) {
    	Log.d(TAG, "readBatteryLevel");
    	if( mDeviceList.hasDevice( bluetoothDeviceAddress ) == false ) return false;
    	try{
    		BluetoothDeviceList.DeviceService bleDeviceService = mDeviceList.findDeviceService(bluetoothDeviceAddress);
            BluetoothGatt gatt = bleDeviceService.getBluetoothGatt();
            // getService returns null when the battery service was not discovered. The catch below
            // turns the resulting NullPointerException into a false return, as it does for a
            // missing characteristic.
            BluetoothGattService serviceBattery = gatt.getService(  BATTERY_SERVICE_UUID );
            BluetoothGattCharacteristic characteristicBatteryLevel = serviceBattery.getCharacteristic( BATTERY_LEVEL_CHARACTERISTIC_UUID );
            readCharacteristic(bluetoothDeviceAddress, characteristicBatteryLevel);
    	}catch ( NullPointerException e){
    		return false;
    	}
    	return true;
    }
    
    public boolean writeUARTData(final String bluetoothDeviceAddress, final byte[] cmdByte) {
    	Log.d(TAG, "writeUARTData");
    	
    	// Returns false only for an unknown address or a null command. The result of
    	// writeRXCharacteristic is not checked, so true does not mean the gadget received the
    	// bytes.
    	if( mDeviceList.hasDevice( bluetoothDeviceAddress ) == false || cmdByte == null) 
    		return false;
    	
    	writeRXCharacteristic(bluetoothDeviceAddress, UART_SERVICE_UUID.toString(), UART_Write_CHAR_UUID.toString(), cmdByte);
    			
    	return true;
    }
    
    public boolean startGettingUARTData(final String bluetoothDeviceAddress, final boolean enable) {
    	Log.d(TAG, "startGettingUARTData");
    	// Like gettingRSCData, returns true once the address is known, whatever the notification
    	// request does.
    	if( mDeviceList.hasDevice( bluetoothDeviceAddress ) == false ) return false;
    	enableTXNotification( bluetoothDeviceAddress, UART_SERVICE_UUID.toString() 
    										, UART_TX_CHAR_UUID.toString()
    										, CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString()
    										, enable);
    	return true;
    }

	/**
     * Set a time to clock gadget through UART command 
     * 
     * @param  year 	year in 2 digits format
     * @param  month  	month
     * @param  date		date
     * @param  hour		hour (24 hours format)
     * @param  minute	minutes
     * @param  seconds	seconds
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setTime(final String bluetoothDeviceAddress, int year, int month, int date, int hour, int minute, int seconds) {
    	boolean ret = false;
    	String cmd = "";
    	
    	// Month and date accept 0 here, and the year is two digits (0 to 99). Every value fits in
    	// one byte, so the casts below never truncate.
    	if ((year >= 0 && year <= 99) && (month >= 0 && month <= 12) && (date >= 0 && date <= 31) && (hour >= 0 && hour <= 23) && (minute >= 0 && minute <= 59) && (seconds >= 0 && seconds <= 59)) {
    		cmd = "F";
        	// 'F' is followed by six raw bytes in the order year, month, date, hour, minute,
        	// second.
        	byte[] cmdByte = new byte[7];
        	cmdByte[0] = (byte) cmd.charAt(0);
        	cmdByte[1] = (byte) year;
        	cmdByte[2] = (byte) month;
        	cmdByte[3] = (byte) date;
        	cmdByte[4] = (byte) hour;
        	cmdByte[5] = (byte) minute;
        	cmdByte[6] = (byte) seconds;
        	
        	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	}
    	
    	return ret;
    }
    
    /**
     * Set the mode in which the device is currently in the up side down orientation or not
     * 
     * @param  isUpSideDown  if it is set to true mean that device is currently in up side down orientation, if it set to false mean that device is not currently in up side down orientation
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setOrientation(final String bluetoothDeviceAddress, boolean isUpSideDown) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "L";
    	// This is a two-byte frame: 'L' then 'B' for upside down or 'T' otherwise.
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	if (isUpSideDown) {
    		cmdByte[1] = (byte) 'B';
        } else {
            cmdByte[1] = (byte) 'T';
        }
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set the scroll direction
     * 
     * @param  isScrollRight  if it is set to true mean that we need to scroll the data from left to right, if it set to false mean that we need to scroll the data from right to left
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setScrollDirection(final String bluetoothDeviceAddress, boolean isScrollRight) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "M";
    	// This is a two-byte frame: 'M' then 'R' or 'L'.
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	if (isScrollRight) {
    		cmdByte[1] = (byte) 'R';
        } else {
            cmdByte[1] = (byte) 'L';
        }
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set the time format 12-hours/24-hours
     * 
     * @param  is24Hours  true for the 24-hours format, false for the 12-hours format
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setTimeFormat(final String bluetoothDeviceAddress, boolean is24Hours) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "J";
    	// This is a two-byte frame: 'J' then '2' for 24-hour or '1' for 12-hour.
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	if (is24Hours) {
    		cmdByte[1] = (byte) '2';
        } else {
            cmdByte[1] = (byte) '1';
        }
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Get data from gadget
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean getData(final String bluetoothDeviceAddress) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "D";
    	// Single-byte request. Any reply arrives later as a UART notification through the
    	// listener.
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Get the firmware version
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean getFirmwareVersion(final String bluetoothDeviceAddress) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "C";
    	// Single-byte request. The version arrives later as a UART notification.
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Get device status
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean getDeviceStatus(final String bluetoothDeviceAddress) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "A";
    	// Single-byte request. The status arrives later as a UART notification.
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Get bluetooth id
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean getBleId(final String bluetoothDeviceAddress) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "B";
    	// Single-byte request. The id arrives later as a UART notification.
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set nickname (cut to 11 characters and upper-cased)
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setNickname(final String bluetoothDeviceAddress, String nickname) {
    	boolean ret = false;
    	String cmd = "";
    	String name = "";
    	
    	// The 11 limit counts chars before upper-casing and encoding. Upper-casing can lengthen a
    	// string, and non-ASCII chars take several UTF-8 bytes, so the payload after 'E' can
    	// exceed 11 bytes. The nickname must not be null.
    	if (nickname.length() > 11) {
    		name = nickname.substring(0, 11);
    	} else {
    		name = nickname;
    	}
    	
    	// toUpperCase uses the device's default locale.
    	name = name.toUpperCase();
    	
    	cmd = "E" + name;
    	
    	try {
			byte[] cmdByte = cmd.getBytes("UTF-8");
			ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
		} catch (UnsupportedEncodingException e) {
			ret = false;
		}
    	
    	return ret;
    }
    
    /**
     * Set date
     * 
     * @return          always false; the date commands are built but not sent.
     *                   
     */
    public boolean setDate(final String bluetoothDeviceAddress, int year, int month, int day) {
    	boolean ret = false;
    	String cmd = "";
    	
    	// Years up to 2555 pass this check. Months 1 to 12 and days 0 to 31 are accepted below.
    	if (year > 2555) {
    		return false;
    	}

    	if ((month > 0 && month <= 12) == false) {
    		return false;
    	}

    	if ((day >= 0 && day <= 31) == false) {
    		return false;
    	}

    	if ((((year % 400) == 0) || ((year % 4) == 0 && (year % 100) != 0)) 
    			&& month == 2 && day > 28) {
    		return false;
    	}

    	if ((month == 2 || month == 4 || month == 6
    			|| month == 9 || month == 11) && day > 30) {
    		return false;
    	}

    	if (year < 2014) {
    		year = 2014;
    	}
    	
    	// The year is sent as two digits: years below 2014 are clamped first, so 2013 becomes "YY
    	// 14".
    	cmd = String.format("YY %02d", year - 2000);	// Year in 2 digits format.
    	ret = false;
    	if (ret == false) {
    		return ret;
    	}
    	
    	cmd = String.format("MM %02d", month);
    	ret = false;
    	if (ret == false) {
    		return ret;
    	}
    	
    	cmd = String.format("DD %02d", day);
    	ret = false;
    	
    	return ret;
    }
    
    /**
     * Set date time
     * 
     * @param  year 	year in 2 digits format
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setDateTime(final String bluetoothDeviceAddress, int year, int month, 
    		int day, int hour, int minute, int seconds) {
    	boolean ret = false;
    	String cmd = "";

    	// fullYear is used only by the February check, while the frame carries the two-digit year.
    	int fullYear = 2000 + year;

    	if ((year >= 0 && year <= 99) == false) {
    		return false;
    	}

    	if ((month > 0 && month <= 12) == false) {
    		return false;
    	}

    	if ((day >= 0 && day <= 31) == false) {
    		return false;
    	}

    	if (hour < 0 || hour > 23) {
    		return false;
    	}

    	if (minute < 0 || minute > 59) {
    		return false;
    	}

    	if (seconds < 0 || seconds > 59) {
    		return false;
    	}

    	// The leap-year test uses the four-digit year. Year 24 gives 2024, which is a leap year,
    	// so 29 February passes. Year 0 gives 2000, which is divisible by 400 and also passes.
    	if (month == 2) {
    		if (((fullYear % 400) == 0) || ((fullYear % 4) == 0 && (fullYear % 100) != 0)) {
    			if (day > 29) {
    				return false;
    			}
    		} else {
    			if (day > 28) {
    				return false;
    			}
    		}
    	}

    	if (month == 2 || month == 4 || month == 6
    			|| month == 9 || month == 11) {
    		if (day > 30) {
    			return false;
    		}
    	}

    	// Clamping happens after validation, so any accepted year from 0 to 13 is sent as 14.
    	if (year < 14) {
    		year = 14;
    	}

    	cmd = String.format("F%c%c%c%c%c%c", (char)(year), (char)(month), 
    			(char)(day), (char)(hour), (char)(minute), (char)(seconds));
    	
    	// The frame is 'F' followed by six raw binary values, not ASCII digits. For example,
    	// 24-03-05 13:07:09 is sent as 'F', 24, 3, 5, 13, 7, 9.
    	byte[] cmdByte = new byte[7];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = (byte) year;
    	cmdByte[2] = (byte) month;
    	cmdByte[3] = (byte) day;
    	cmdByte[4] = (byte) hour;
    	cmdByte[5] = (byte) minute;
    	cmdByte[6] = (byte) seconds;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set scrolling speed
     * 
     * @param  speed 	speed in range of 1 to 99
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setScrollSpeed(final String bluetoothDeviceAddress, int speed) { 	    	
    	boolean ret = false;
    	String cmd = "";
    	
    	// The speed is sent as one raw byte after 'N', for example 50 becomes 'N', 0x32.
    	if ((speed >= 1 && speed <= 99) == false) {
    		return false;
    	}
    	
    	cmd = String.format("N%c", 
    			(char)(speed));
    	
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = (byte) speed;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set LED brightness
     * 
     * @param  intensity 	intensity in range of 1 to 15
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setLEDIntensity(final String bluetoothDeviceAddress, int intensity) { 	    	
    	boolean ret = false;
    	String cmd = "";
    	
    	// The intensity is sent as one raw byte after 'O'. The range 1 to 15 fits in the low four
    	// bits.
    	if ((intensity >= 1 && intensity <= 15) == false) {
    		return false;
    	}
    	
    	cmd = String.format("O%c", 
    			(char)(intensity));
    	
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = (byte) intensity;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set LED pwm value
     * 
     * @param  value 	pwm value in range of 0 to 63
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setLEDPwm(final String bluetoothDeviceAddress, int value) { 	    	
    	boolean ret = false;
    	String cmd = "";
    	
    	// The value is sent as one raw byte after 'P'. The range 0 to 63 fits in six bits.
    	if ((value >= 0 && value <= 63) == false) {
    		return false;
    	}
    	
    	cmd = String.format("P%c", 
    			(char)(value));
    	
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = (byte) value;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set unit to Metric or Imperial
     * 
     * @param  isMetric  if it is set to true mean that current unit is metric, if it set to false mean that current unit is imperial
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setUnit(final String bluetoothDeviceAddress, boolean isMetric) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "K";
    	// This is a two-byte frame: 'K' then 'S' for metric or 'K' for imperial.
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	if (isMetric) {
    		cmdByte[1] = (byte) 'S';
        } else {
            cmdByte[1] = (byte) 'K';
        }
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set goal by step (number of steps)
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setGoalByStep(final String bluetoothDeviceAddress, int steps) {
    	boolean ret = false;
    	String cmd = "";
    	
    	if ((steps >= 1 && steps <= 65535) == false) {
    		return false;
    	}
    	
    	// putInt writes big-endian, so data[3] is the low byte and data[2] the next one. The range
    	// check keeps the value within those two bytes, so nothing is lost. The frame sends low
    	// byte first; for example, 10000 (0x2710) becomes 'I', 0x10, 0x27.
    	byte[] data = ByteBuffer.allocate(4).putInt(steps).array();

    	cmd = String.format("I%c%c", (char)(data[3]), (char)(data[2]));
    	byte[] cmdByte = new byte[3];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = data[3];
    	cmdByte[2] = data[2];
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set goal by calories
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setGoalByCalories(final String bluetoothDeviceAddress, int calories) {
    	boolean ret = false;
    	String cmd = "";
    	
    	if ((calories >= 1 && calories <= 65535) == false) {
    		return false;
    	}
    	
    	// Same two-byte layout as the step goal: data[3] is the low byte and data[2] the high
    	// byte, sent low first. For example, 500 (0x01F4) becomes 'U', 0xF4, 0x01.
    	byte[] data = ByteBuffer.allocate(4).putInt(calories).array();

    	cmd = String.format("U%c%c", (char)(data[3]), (char)(data[2]));
    	byte[] cmdByte = new byte[3];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = data[3];
    	cmdByte[2] = data[2];
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set goal by distance
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setGoalByDistance(final String bluetoothDeviceAddress, int distance) {
    	boolean ret = false;
    	String cmd = "";
    	
    	if ((distance >= 1 && distance <= 65535) == false) {
    		return false;
    	}
    	
    	// Same two-byte, low-byte-first layout. For example, 1200 (0x04B0) becomes 'V', 0xB0,
    	// 0x04.
    	byte[] data = ByteBuffer.allocate(4).putInt(distance).array();

    	cmd = String.format("V%c%c", (char)(data[3]), (char)(data[2]));
    	byte[] cmdByte = new byte[3];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = data[3];
    	cmdByte[2] = data[2];
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set height (in inches)
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setHeight(final String bluetoothDeviceAddress, int heightInInch) {
    	boolean ret = false;
    	String cmd = "";
    	
    	if ((heightInInch >= 0 && heightInInch <= 999) == false) {
    		return false;
    	}
    	
    	// 999 is 0x03E7, so the high byte is at most 0x03. For example, 70 inches becomes 'G',
    	// 0x46, 0x00.
    	byte[] data = ByteBuffer.allocate(4).putInt(heightInInch).array();

    	cmd = String.format("G%c%c", (char)(data[3]), (char)(data[2]));
    	byte[] cmdByte = new byte[3];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = data[3];
    	cmdByte[2] = data[2];
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set weight (in pounds)
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setWeight(final String bluetoothDeviceAddress, int weightLbs) {
    	boolean ret = false;
    	String cmd = "";
    	
    	if ((weightLbs >= 0 && weightLbs <= 999) == false) {
    		return false;
    	}
    	
    	// Same layout as height. For example, 180 lbs becomes 'H', 0xB4, 0x00.
    	byte[] data = ByteBuffer.allocate(4).putInt(weightLbs).array();

    	cmd = String.format("H%c%c", (char)(data[3]), (char)(data[2]));
    	byte[] cmdByte = new byte[3];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = data[3];
    	cmdByte[2] = data[2];
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Reset the device global settings
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean resetDeviceGobalSettings(final String bluetoothDeviceAddress) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "S";
    	// Single-byte command with no arguments.
    	byte[] cmdByte = new byte[1];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set log interval
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setLogInterval(final String bluetoothDeviceAddress, int logInterval) {
    	boolean ret = false;
    	String cmd = "";
    	
    	cmd = "T";
    	byte[] cmdByte = new byte[2];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	// There is no range check, so the cast keeps only the low 8 bits. For example, 300 is sent
    	// as 44.
    	cmdByte[1] = (byte) logInterval;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * Set sleep interval
     * 
     * @return          return true if write command to UART successfully, otherwise return false.
     *                   
     */
    public boolean setSleep(final String bluetoothDeviceAddress, int start_hr, int start_min, 
    		int end_hr, int end_min) {
    	boolean ret = false;
    	String cmd = "";
    	
    	// Hours accept 0 to 24 inclusive and minutes accept 0 to 59. Each value is sent as one raw
    	// byte after 'R', for example 22:30 to 06:15 becomes 'R', 22, 30, 6, 15.
    	if (!((start_hr >= 0 && start_hr <= 24) && (end_hr >= 0 && end_hr <= 24))) {
    		return false;
    	}
    	
    	if (!((start_min >= 0 && start_min <= 59) && (end_min >= 0 && end_min <= 59))) {
    		return false;
    	}
    	
    	cmd = String.format("R%c%c%c%c", 
    			start_hr, start_min, end_hr, end_min);
    	
    	byte[] cmdByte = new byte[5];
    	cmdByte[0] = (byte) cmd.charAt(0);
    	cmdByte[1] = (byte) start_hr;
    	cmdByte[2] = (byte) start_min;
    	cmdByte[3] = (byte) end_hr;
    	cmdByte[4] = (byte) end_min;
    	ret = writeUARTData(bluetoothDeviceAddress, cmdByte);
    	
    	return ret;
    }
    
    /**
     * This replaces any previous listener. Because the field is static, it is shared by every
     * instance of the service.
     */
    public void setOnUartReceivedListener(OnUartReceivedListener callback) {
		InnobandProtocolService.OnUartReceivedListener = callback;
	}
    
    public interface OnUartReceivedListener {
		public void uartDataReceived(final BluetoothDevice device, final byte[] rawData, String data);
	}

    /**
     * Instances are built per RSC notification and broadcast under EXTRA_RSC_DATA.
     */
    public static class RSCData implements Serializable
	{
		private static final long serialVersionUID = 1L;
	
		public double mCalories = 0;
        public double mDistance = 0;
        public double mStrideLength = 0;
        public double mTotalDistance = 0;
        public boolean mIsRunning = false;

        public RSCData()
        {
        	
        }
	}
}
