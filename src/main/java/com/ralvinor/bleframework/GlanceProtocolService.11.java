package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;
import android.os.Message;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {
    protected final GlanceProtocol mProtocol = new GlanceProtocol();
    protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);

    private final MyHandler mHandler = new MyHandler(this);

    /**
     * Checks every known device under the mDeviceList lock. Timed-out transfers are re-requested
     * or reported. Returns true if any device still has a packet pending within its time limit.
     */
    private boolean checkUartSentTimeout() {
        synchronized (mDeviceList) {
            boolean hasPendingPacket = false;
            BluetoothDeviceList.DeviceService deviceService;
            GlanceDeviceList.GlanceDevice glanceDevice;
            int numberOfDevices = mDeviceList.getDeviceNumber();

            for (int i=0; i < numberOfDevices; i++) {
                deviceService = mDeviceList.getDeviceSeviceByIndex(i);
                if (deviceService != null) {
                    glanceDevice = mGlanceDeviceList.findGlanceDevice(deviceService.getAddress());
                    if (glanceDevice != null) {

                        if (glanceDevice.isSentPacketTimeout()) {
                        	int  seq = 0;
                            // Only one transfer is retried per device per timeout, checked in this
                            // order: log data, then sleep log data, then pro run log data.
                            // mMissedSeq == -1 marks the first timeout of a transfer, so the
                            // missed index is found again from the received raw data first.
                            if (glanceDevice.isRequestGetLogData() && glanceDevice.getLogData() != null && glanceDevice.getLogData().mMissedSeq == -1) {
                                // reset RequestGetLogDataRetry
                                glanceDevice.getLogData().mCurrentSeq = -1;
                                // This is recomputed from what actually arrived, so the retry
                                // resumes at the first gap rather than at the last sequence seen.
                                glanceDevice.getLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getLogData().RawDataArray);
                                glanceDevice.resetRequestGetLogDataRetry();
                                glanceDevice.setRequestGetLogData();
                                // Integer division maps the missed index to a packet number, four
                                // entries per packet and counted from 1: missed index 9 gives 9 /
                                // 4 + 1 = 3.
                                seq = glanceDevice.getLogData().mMissedSeq / 4 + 1;
                                sendPartialLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetLogData() && glanceDevice.getLogData() != null && glanceDevice.getLogData().mMissedSeq != -1) {
                                // A missed index is already known, so the same packet is asked for
                                // again without resetting the retry state.
                                seq = glanceDevice.getLogData().mMissedSeq / 4 + 1;
                                sendPartialLogDataHandler(deviceService.getAddress(), seq);
                            }  else if (glanceDevice.isRequestGetSleepLogData() && glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().mMissedSeq == -1) {
                                // reset RequestGetSleepLogDataRetry
                                glanceDevice.getSleepLogData().mCurrentSeq = -1;
                                glanceDevice.getSleepLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getSleepLogData().RawDataArray);
                                glanceDevice.resetRequestGetSleepLogDataRetry();
                                glanceDevice.setRequestGetSleepLogData();
                                seq = glanceDevice.getSleepLogData().mMissedSeq / 4 + 1;
                                sendPartialSleepLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetSleepLogData() && glanceDevice.getSleepLogData() != null && glanceDevice.getSleepLogData().mMissedSeq != -1) {
                                seq = glanceDevice.getSleepLogData().mMissedSeq / 4 + 1;
                                sendPartialSleepLogDataHandler(deviceService.getAddress(), seq);
                            }else if (glanceDevice.isRequestGetProRunLogData() && glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().mMissedSeq == -1) {
                                // reset RequestGetProRunLogDataRetry
                                glanceDevice.getProRunLogData().mCurrentSeq = -1;
                                glanceDevice.getProRunLogData().mMissedSeq = mProtocol.getMissedSeq(glanceDevice.getProRunLogData().RawDataArray);
                                glanceDevice.resetRequestGetProRunLogDataRetry();
                                glanceDevice.setRequestGetProRunLogData();
                                // Pro run packets hold two entries each, so missed index 5 gives 5
                                // / 2 + 1 = 3.
                                seq = glanceDevice.getProRunLogData().mMissedSeq / 2 + 1;
                                sendPartialProRunLogDataHandler(deviceService.getAddress(), seq);
                            } else if (glanceDevice.isRequestGetProRunLogData() && glanceDevice.getProRunLogData() != null && glanceDevice.getProRunLogData().mMissedSeq != -1) {
                                seq = glanceDevice.getProRunLogData().mMissedSeq / 2 + 1;
                                sendPartialProRunLogDataHandler(deviceService.getAddress(), seq);
                            } else {
                                // A device that times out on the protocol version request is
                                // treated as version 1, and the timeout is still broadcast.
                                if (glanceDevice.isRequestingProtocolVersion()) {
                                    glanceDevice.setProtocolVersion(1);
                                    glanceDevice.resetRequestingProtocolVersion();
                                }
                                broadcastPacketSendTimeout("com.ralvinor.bleframework.GLANCE_COMMAND_SEND_TIMEOUT", deviceService.getBluetoothDevice());
                            }
                        } else if (glanceDevice.hasPendingPacket()) {
                        	hasPendingPacket = true;
                        }
                    } else {
                        // Such a device is skipped and only logged.
                        Log.e("GlanceProtocolService", "checkUartSentTimeout, glanceDevice is null");
                    }
                }
            }

            return hasPendingPacket;
        }
    }

    private void receivedUartSentResponse(BluetoothDevice device) {
        GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(device.getAddress());
        if (glanceDevice != null) {
            glanceDevice.receivedUartSentResponse();
        }
        else {
                Log.d("GlanceProtocolService", "receivedUartSentResponse, glanceDevice is null");
        }
    }

    public interface OnUartReceivedListener {
    	void uartDataReceived(BluetoothDevice device, Object obj, GlanceStatus.StreamType streamType);
    }
    private static OnUartReceivedListener OnUartReceivedListener = null;
    
    public void setOnLogListener(Log.onLogListener onlisten) {
    	Log.setOnLogListener(onlisten);
    }
		
	/**
	 * Unlike disconnect(), this skips queuing the delayed service-discovery message.
	 */
	public void disconnectAll() {
		Log.d("GlanceProtocolService", "disconnectAll() " + this);
		super.disconnect();
	}
    
    @Override
    public void disconnect() {
		synchronized (mDeviceList) {
			Log.d("GlanceProtocolService", "GlanceProtocolService, disconnect()");
			if(mDeviceList != null){
				int numberOfDevices = mDeviceList.getDeviceNumber();
				for (int i = 0; i < numberOfDevices; i++) {
					BluetoothDeviceList.DeviceService deviceSevice = mDeviceList.getDeviceSeviceByIndex(i);
					if(deviceSevice != null){
						BluetoothGatt bluetoothGatt = deviceSevice.getBluetoothGatt();
						if(bluetoothGatt != null && deviceSevice.getServiceDiscoveredState() == BluetoothDeviceList.DiscoveringServiceState.STATE_DISCOVERING_SERVICE){
							BluetoothDevice deviceTemp = deviceSevice.getBluetoothDevice();
							Message message = new Message();
							Bundle data = new Bundle();
							data.putParcelable(BluetoothDevice.EXTRA_DEVICE, deviceTemp);
							message.what = 1006;
							message.setData(data);
							// Any earlier queued 1006 message is removed, so at most one is
							// pending. It fires 10 s later, carrying the last device found still
							// discovering services.
							mHandler.removeMessages(1006);
							mHandler.sendMessageDelayed(message, 10000);
							Log.i("GlanceProtocolService", "sendMessageDelayed MSG_RECECIVE_DISCOVER_SERVICE address:"+deviceTemp.getAddress());
						}
					}
				}
			}
		}
    	// The base disconnect runs after the lock is released, whatever the loop found.
    	super.disconnect();
    }
    
    public BluetoothDeviceList.ConnectionState getDeviceConnectionState(String address) {
    	synchronized (mDeviceList) {
    		// An address that is not in the list is reported as connected.
    		BluetoothDeviceList.ConnectionState ret = BluetoothDeviceList.ConnectionState.STATE_CONNECTED;
    		Log.d("GlanceProtocolService", "getDeviceConnectionState address:" + address);
    		BluetoothDeviceList.DeviceService deviceService= mDeviceList.findDeviceService(address);
    		if(deviceService != null){
    			ret = deviceService.getConnectionState();
    		}
    		return ret;
    	}
    }

    /**
     * A null uuid matches only an empty list. Otherwise UUIDs are compared by their string form.
     */
    private boolean isMatchUUIDList(List<UUID> serviceUUID, UUID uuid) {
        ListIterator<UUID> it = serviceUUID.listIterator();
        if (uuid == null) {
            if (serviceUUID.size() == 0)
                return true;
            else
                return false;
        }

        while (it.hasNext()) {
            UUID uuidTmp = it.next();
            if (uuid.toString().equals(uuidTmp.toString()))
                return true;
        }

        return false;
    }
    
    // Compares a little-endian 16- or 32-bit short UUID with the leading bytes of each UUID
    private boolean isMatchUUIDList(List<UUID> serviceUUID, byte[] input) {
        ListIterator<UUID> it = serviceUUID.listIterator();

        // Null input matches only an empty list.
        if (input == null) {
            if (serviceUUID.size() == 0)
                return true;
            else
                return false;
        }

        while (it.hasNext()) {
            UUID uuidTmp = it.next();
            long msb = uuidTmp.getMostSignificantBits();
            // This holds the upper eight bytes of the UUID in big-endian order, so the short UUID
            // sits in bytes 0 to 3.
            byte[] uuidArray = ByteBuffer.allocate(8).putLong( msb).array();

            // Input is little-endian, so short UUID 0xABCD arrives as {0xCD, 0xAB} and matches
            // uuidArray[2] = 0xAB and uuidArray[3] = 0xCD. Inputs of any other length never match.
            if (input.length == 2 && input[1] == uuidArray[2] && input[0] == uuidArray[3]) {
                return true;
            } else if (input.length == 4 && input[3] == uuidArray[0] && input[2] == uuidArray[1] && input[1] == uuidArray[2] && input[0] == uuidArray[3]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only a 13-byte packet is parsed. Any other length returns an empty map. Layout: byte 0, then
     * three little-endian shorts of accel in bytes 1 to 6, then three of gyro in bytes 7 to 12.
     */
    public HashMap<String, GlanceStatus.SensorData> parserMotionData(byte[] data) {
    	
    	HashMap<String, GlanceStatus.SensorData> kvs = new HashMap<String, GlanceStatus.SensorData>();
    	ByteBuffer b2 = ByteBuffer.allocate(14);
    	b2.order(ByteOrder.LITTLE_ENDIAN);  
    	
    	if(data.length == 13){
    		// wrap sets the position to 1, and asShortBuffer starts at that position, so exactly
    		// bytes 1 to 6 are read.
    		ShortBuffer tmpAccelBuffer = ByteBuffer.wrap(data, 1, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();           		
    		short[] accelData = new short[3];
    		tmpAccelBuffer.get(accelData);            		
    		       		
    		ShortBuffer tmpGyroBuffer = ByteBuffer.wrap(data, 7, 6).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();            		
    		short[] gyroData = new short[3];
    		tmpGyroBuffer.get(gyroData);     		
    			
    		b2.putShort((short)data[0]);
    		b2.putShort((short)accelData[0]);
    		b2.putShort((short)accelData[1]);
    		b2.putShort((short)accelData[2]);
    		b2.putShort((short)gyroData[0]);
    		b2.putShort((short)gyroData[1]);
    		b2.putShort((short)gyroData[2]);
    		
    		GlanceStatus.SensorData accel = new GlanceStatus.SensorData();
    		accel.shortArray = accelData;
    		GlanceStatus.SensorData gyro = new GlanceStatus.SensorData();
    		gyro.shortArray = gyroData;
    		kvs.put("accel", accel);
    		kvs.put("gyro", gyro);
    	}  	
    	return kvs;
    }

}
