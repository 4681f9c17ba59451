package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Command layer for Glance devices. Each command is a byte array whose first byte is the opcode,
 * written to the UART write characteristic. Every public command returns an int status, 0 meaning
 * the write was issued, and only one command per device may await its reply at a time.
 */
public class GlanceProtocolService extends BluetoothLeService {

	private static final UUID UART_SERVICE_UUID = 
			UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
	
	private static final UUID UART_Write_CHAR_UUID = 
			UUID.fromString("C0001001-8997-4B19-AF71-000000000000");
	private static final UUID UART_TX_CHAR_UUID = 
			UUID.fromString("C0001002-8997-4B19-AF71-000000000000");

	/**
	 * The standard 16-bit 0x2902 descriptor expanded with the Bluetooth base UUID; all three
	 * notification switches use it.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID = 
			UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
	private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = 
			UUID.fromString("C0001004-8997-4B19-AF71-000000000000");
	
	private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = 
			UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
	private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = 
			UUID.fromString("C0001003-8997-4B19-AF71-000000000000");
	
	// A reference of GlanceDevice class list.
    protected final GlanceDeviceList mGlanceDeviceList =  new GlanceDeviceList(1);
	
	private final MyHandler mHandler = new MyHandler(this);
	
	/**
	 * Publishes a parsed reply with the device name and address, then frees the device for its
	 * next command. device must be non-null.
	 */
	private void broadcastGetUserDataProfile(final String action, final String extra_data, BluetoothDevice device, GlanceStatus.UserData2Profile dataResult, GlanceStatus.ErrorResponse result) {

		final Intent intent = new Intent(action);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(extra_data, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
		
        // LocalBroadcastManager.sendBroadcast queues delivery, so receivers run after the pending
        // state below is cleared and can send the next command at once.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        receivedUartSentResponse(device);
	}
	
	/**
	 * Same broadcast-then-release order as the profile reply.
	 */
	private void broadcastGetUserDataGoal(final String action, final String extra_data, BluetoothDevice device, GlanceStatus.UserData3Goal dataResult, GlanceStatus.ErrorResponse result) {

		final Intent intent = new Intent(action);
		
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_NAME", device.getName());
		intent.putExtra("com.ralvinor.bleframework.EXTRA_DEVICE_ADDRESS", device.getAddress());
		intent.putExtra(extra_data, dataResult);
		intent.putExtra("com.ralvinor.bleframework.EXTRA_GET_RESULT", result);
		
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        
        receivedUartSentResponse(device);
	}
	
	// Public APIs to set configurations.

	public int gettingRSCData(final String address, boolean enable) {
		
		synchronized (mDeviceList) {
			
			Log.d("GlanceProtocolService", "gettingRSCData");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
	    		return 5;
	    	}
	    	
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return 12;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return 11;
				}
			}
			
			// These notification switches bypass the UART pending state, so they are not refused
			// while a command awaits its reply. enable false turns the notification off.
			boolean ret = enableTXNotification(address, RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID.toString(), 
					RSC2_MEASUREMENT_CHARACTERISTIC_UUID.toString(), 
					CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enable);
			if (!ret) {
				return 9;
			}
			
			return 0;
		}
	}
	
	public int enableGenericMotionStreaming(final String address, boolean enable) {
		
		synchronized (mDeviceList) {
			
			Log.d("GlanceProtocolService", "enabling Generic Motion Streaming");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
				Log.e("GlanceProtocolService", "enableGenericMotionStreaming: device not found");
	    		return 5;
	    	}
	    	
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return 12;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return 11;
				}
			}
			
			boolean ret = enableTXNotification(address, GLANCE_MOTION_STREAM_SERVICE_UUID.toString(), 
					GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID.toString(), 
					CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), 
					enable);
			if (!ret) {
				return 9;
			}
			
			return 0;
		}
	}
	
	public int readBatteryLevel(final String address) {
		
		Log.d("GlanceProtocolService", "readBatteryLevel address:" + address);
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x0E;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	

	public int readRemoteRssi(final String address) {
		synchronized (mDeviceList) {
			
			Log.d("GlanceProtocolService", "readRemoteRssi");
			
			if (!mDeviceList.hasDevice(address)) {
	    		return 5;
	    	}
			
	    	try {
	    		
	    		BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
				if (deviceService != null) {
					BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
					if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
						return 12;
					} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
						return 11;
					}
				}
	    		
				// A null deviceService gets past the state check above; getBluetoothGatt then
				// throws NullPointerException, which maps to 6, as does a null gatt.
				BluetoothGatt gatt = deviceService.getBluetoothGatt();
				
				// True only means the read was started; the RSSI value arrives later through the
				// GATT callback. False maps to 1.
				boolean result = gatt.readRemoteRssi();
				return (result == true) ? 0 : 1;
			    } catch (NullPointerException e) {
		    		return 6;
			    }
		}	
	}
	
	/**
	 * Writes a UART command to the UART write characteristic, waiting up to
	 * 10 seconds for the device's response.
	 */
	public int writeUARTData(final String address, byte[] cmdByte) {
		return writeUARTData(address, cmdByte, 10000L);
	}
	
	/**
	 * Every command goes through here under the mDeviceList lock, so only one caller at a time
	 * checks and sets a device's pending state. Return codes: 5 unknown address or no Glance
	 * entry, 7 null command, 12 disconnected, 11 disconnecting, 3 an earlier command still awaits
	 * its reply, 9 the GATT write failed, 0 written. A timeout of 0 sends without waiting for any
	 * reply.
	 */
	private int writeUARTData(final String address, byte[] cmdByte, long timeout) {
		synchronized (mDeviceList) {
			
			Log.d("GlanceProtocolService", "writeUARTData");
			
			if (!mDeviceList.hasDevice(address)) {
	    		Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
				return 5;
	    	}
			
			if (cmdByte == null) {
	    		Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_SEND_CMD_IS_NULL");
				return 7;
	    	}
			
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return 12;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return 11;
				}
			}
	    	
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if (glanceDevice == null) {
				return 5;
			}
			
			// Check if last command has timed out.
			if (glanceDevice.isSentPacketTimeout()) {
				broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", deviceService.getBluetoothDevice());
			}
			
			if (!glanceDevice.isReadyToSentPacket()) {
				Log.e("GlanceProtocolService", "writeUARTData GLANCE_APP_BLE_PROTOCOL_ERROR_ANOTHER_CMD_IN_PROGRESS");
				return 3;
			}
			
			if (timeout > 0) {
				// updating the timeout timer
				glanceDevice.updateUartSentTimeStamp(timeout);
				// Dropping any queued tick first keeps at most one message 1000 pending; the new
				// one fires after one second.
				mHandler.removeMessages(1000);
				mHandler.sendEmptyMessageDelayed(1000, 1000);
			} else {
				// With no timeout the device is left marked as not waiting, so later commands are
				// not refused with 3.
				glanceDevice.receivedUartSentResponse();
			}
			
			// cmdByte must hold at least one byte; index 0 is read here, so an empty array throws.
			Log.d("GlanceProtocolService", "Send Packet Header - " + String.format("0x%02x", (int)(cmdByte[0] & 0xFF)));
			
			String str = "Send Data hex values: ";
			for (int i = 0; i < cmdByte.length; i++) {
				str += String.format("0x%02x ", cmdByte[i]);
			}
			Log.d("GlanceProtocolService", str);
			
			boolean ret = writeRXCharacteristic(address, UART_SERVICE_UUID.toString(), UART_Write_CHAR_UUID.toString(), cmdByte);
			if (!ret) {
				// Clearing the pending state on a failed write keeps the next command from being
				// refused with 3.
				glanceDevice.receivedUartSentResponse();
				return 9;
			}

			return 0;
		}
	}
			
	public int startGettingUARTData(final String address, boolean enable) {
		
		synchronized (mDeviceList) {
			
			Log.d("GlanceProtocolService", "startGettingUARTData");
	 		
			// Check if device has been added to the device list.
			if (!mDeviceList.hasDevice(address)) {
	    		return 5;
	    	}
	    	
			BluetoothDeviceList.DeviceService deviceService = mDeviceList.findDeviceService(address);
			if (deviceService != null) {
				BluetoothDeviceList.ConnectionState connectionState = deviceService.getConnectionState();
				if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTED) {
					return 12;
				} else if (connectionState == BluetoothDeviceList.ConnectionState.STATE_DISCONNECTING) {
					return 11;
				}
			}
			
			// Commands go out on the Write characteristic; this switches notifications on the
			// separate TX characteristic.
			boolean ret = enableTXNotification(address, UART_SERVICE_UUID.toString(), UART_TX_CHAR_UUID.toString(), CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID.toString(), enable);
			if (!ret) {
				return 9;
			}
			
			return 0;
		}
	}
	
	public int getDateTime(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x10;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int setTimeFormat(final String address, boolean is24Hours) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[2];
		cmdByte[0] = (byte) 0x38;
		if (is24Hours) {
			// 0x01 selects 24-hour time, 0x00 otherwise.
			cmdByte[1] = 0x01;
		} else {
			cmdByte[1] = 0x00;
		}
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
		
	}
	
	public int getTimeFormat(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x39;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getLOGData(final String address, int intNoOfSeqNum) {
		int ret = 0;
		
		
		// Only 0 to 9 is accepted, so the high byte below is always 0; 9 is sent as 0x11 0x09
		// 0x00.
		if ((intNoOfSeqNum < 0) || (intNoOfSeqNum > 9))
			return 2;
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x11;
		cmdByte[1] = (byte)(intNoOfSeqNum & 0xFF);
		cmdByte[2] = (byte)((intNoOfSeqNum >> 8) & 0xFF);
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
			if (glanceDevice != null) {
				// The device is marked before the write is attempted. A missing Glance entry
				// returns 6 here, not the 5 that writeUARTData would give.
				glanceDevice.setRequestGetLogData();
				ret = writeUARTData(address, cmdByte);
			} else {
				ret = 6;
			}
		}
		
		return ret;
		
	}
	
	private int getLOGDataInternal(final String address, int seqNo) {
		Log.d("GlanceProtocolService", "getLOGDataInternal address=" + address);
		
		GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(address);
		if (glanceDevice == null) {
			Log.e("GlanceProtocolService", "getLOGDataInternal GLANCE_APP_BLE_PROTOCOL_ERROR_NO_SUCH_DEVICE_ADDRESS");
			return 5;
		}
		
		int ret = 0;
		
		// Sequence numbers span the full 16-bit range and go little-endian: 300 becomes 0x11 0x2C
		// 0x01.
		if ((seqNo < 0) || (seqNo > 65535))
			return 2;
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x11;
		cmdByte[1] = (byte)(seqNo & 0xFF);
		cmdByte[2] = (byte)((seqNo >> 8) & 0xFF);
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			// Clear the pending state so the write is not refused as another command in progress.
			glanceDevice.receivedUartSentResponse();
			ret = writeUARTData(address, cmdByte);
			glanceDevice.updateUartSentTimeStamp(10000L);
			mHandler.removeMessages(1000);
			mHandler.sendEmptyMessageDelayed(1000, 1000);
		}
		
		return ret;
	}	
	
	public int getFirmwareVersions(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x01;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int executeFactoryReset(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x03;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int executeShipmentMode(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x04;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int executeDFUMode(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x0D;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			// A timeout of 0 sends this command without waiting for a reply, so the device is not
			// held as busy afterwards.
			ret = writeUARTData(address, cmdByte, 0);
		}
		
		return ret;
	}
	
	public int getBLEID(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0xFF;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}		
		
		return ret;
	}
	
	public int getStepCount(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = (byte) 0x29;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;		
	}
	
	public boolean setDate(final String address, int year, int month, int day) {
		
		boolean ret = false;
		
		if (year > 2555) {
			return false;
		}
		
		if (month <= 0 || month > 12) {
			return false;		// Check for valid month
		}
		
		if (day < 0 || day > 31) {
			return false;		// Check for valid day.
		}
		
		// Check if Feb
		if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
			// Leap Year.
			if (month == 2 && day > 28) {
				return false;
			}
		}
		
		if ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && (day > 30)) {
			return false;
		}
		
		String cmd = "";
		
		if (year < 2014) {
			year = 2014;
		}		
		cmd = String.format("YY %02d", year - 2000);
		
		if (ret) {
			cmd = String.format("MM %02d", month);
			
			if (ret) {
				cmd = String.format("DD %02d", day);
			}
		}
		
		return ret;
	}
	
	public int setDateTime(final String address, int year, int month, int day, int hour, int minute, int seconds) {
		
		int ret = 0;
		
		if (year < 2016 || year > 2271) {
			return 2;		// Check for valid year.
		}
		
		if (month <= 0 || month > 12) {
			return 2;		// Check for valid month
		}
		
		if (day < 0 || day > 31) {
			return 2;		// Check for valid day.
		}

		if (hour < 0 || hour > 23) {
			return 2;		// Check for valid Hours.
		}
		
		if (minute < 0 || minute > 59) {
			return 2;		// Check for valid Minutes.
		}
		
		if (seconds < 0 || seconds > 59) {
			return 2;		// Check for valid Seconds.
		}		
				
		if (month == 2) {		
			// Check if Feb
			if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
				// Leap Year.
				if (day > 29) {
					return 2;
				}
			} else {
				// Non Leap Year Check.
				if (day > 28) {
					return 2;
				}
			}
		}
		
		// Check months which have only 30 days.
		if ((month == 2 || month == 4 || month == 6 || month == 9 || month == 11) && (day > 30)) {
			return 2;
		}
		
		// Layout is opcode 0x0F, then year offset, month, day, hour, minute and second, one byte
		// each.
		byte[] cmdByte = new byte[7];
		cmdByte[0] = (byte)0x0F;
		// The year travels as one unsigned byte offset from 2016, which is why the range stops at
		// 2271: 2024 sends 8, 2271 sends 255 (0xFF).
		cmdByte[1] = (byte)(year - 2016);
		cmdByte[2] = (byte)month;
		cmdByte[3] = (byte)day;
		cmdByte[4] = (byte)hour;
		cmdByte[5] = (byte)minute;
		cmdByte[6] = (byte)seconds;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int setOLEDIntensity(final String address, int intIntensity) {
		
		int ret = 0;
		// Accepts 1 to 3 only.
		if (intIntensity < 1 || intIntensity >= 4) return 2;
		byte[] cmdByte = new byte[2];
		cmdByte[0] = (byte)0x3C;
		cmdByte[1] = (byte)(intIntensity & 0xFF);
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {				
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getOLEDIntensity(final String address) {
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = 0x3D;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int setUnitOfMeasure(final String address, int intMetricType) {

		int ret = 0;
		// Accepts 0 or 1 only.
		if (intMetricType < 0 || intMetricType >= 2) return 2;
		byte[] cmdByte = new byte[2];
		cmdByte[0] = 0x3A;
		cmdByte[1] = (byte)(intMetricType & 0xFF);
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getUnitOfMeasure(final String address) {
		
		int ret = 0;		
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = 0x3B;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int setGoalByCalories(final String address, int calories) {
		
		int ret = 0;
		
		// The goal must fit in the two bytes sent, 1 to 65535.
		if (calories < 1 || calories > 65535) {
			return 2;
		}
		
		// ByteBuffer writes big-endian, so data[3] is the low byte and data[2] the next one. The
		// command carries the value little-endian in two bytes: 2000 (0x07D0) becomes 0x40 0xD0
		// 0x07.
		byte[] data = ByteBuffer.allocate(4).putInt(calories).array();
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x40;
		cmdByte[1] = data[3];
		cmdByte[2] = data[2];		
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getGoalByCalories(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = 0x41;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int setHeight(final String address, int heightInCM) {
		
		int ret = 0;		
		
		// Height must fit in the two bytes sent, 1 to 65535.
		if (heightInCM < 1 || heightInCM > 65535) {
			return 2;
		}
		
		// Same little-endian split as the calorie goal: 175 cm becomes 0x36 0xAF 0x00.
		byte[] data = ByteBuffer.allocate(4).putInt(heightInCM).array();
		
		byte[] cmdByte = new byte[3];
		cmdByte[0] = 0x36;
		cmdByte[1] = data[3];
		cmdByte[2] = data[2];		
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getHeight(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = 0x37;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
	public int getPstorageLogInfo(final String address) {
		
		int ret = 0;
		
		byte[] cmdByte = new byte[1];
		cmdByte[0] = 0x2A;
		
		// Check current working protocol is supported by this API
		if (1 < getCurrentWorkingProtocolVersion(address)) {
			ret = 13;
		} else {		
			ret = writeUARTData(address, cmdByte);
		}
		
		return ret;
	}
	
}
