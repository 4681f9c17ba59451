package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

public class GlanceProtocolService extends BluetoothLeService {

	/**
	 * The normal, DFU and advertising UUID lists built in onCreate are made from these constants.
	 */
	private static final UUID UART_SERVICE_UUID = UUID.fromString("C0000001-8997-4B19-AF71-000000000000");
	private static final UUID UART_Write_CHAR_UUID = UUID.fromString("C0001001-8997-4B19-AF71-000000000000");
	private static final UUID UART_TX_CHAR_UUID = UUID.fromString("C0001002-8997-4B19-AF71-000000000000");
	private static final UUID RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID = UUID.fromString("C0000003-8997-4B19-AF71-000000000000");
	private static final UUID RSC2_MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("C0001004-8997-4B19-AF71-000000000000");
	private static final UUID GLANCE_MOTION_STREAM_SERVICE_UUID = UUID.fromString("C0000002-8997-4B19-AF71-000000000000");
	private static final UUID GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID = UUID.fromString("C0001003-8997-4B19-AF71-000000000000");
	private static final UUID DEVICE_FIRMWARE_UPDATE_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

	public static final String GLANCE_GET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_1_ALARM_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_1_ALARM_RESULT";

	public static final String GLANCE_SET_USER_DATA_1_ALARM_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_1_ALARM_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_1_ALARM_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_1_ALARM_RESULT";

	public static final String GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_2_PROFILE_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_2_PROFILE_RESULT";

	public static final String GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_2_PROFILE_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_2_PROFILE_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_2_PROFILE_RESULT";

	public static final String GLANCE_GET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_GET_USER_DATA_3_GOAL_RESPONSE";
	public static final String EXTRA_GET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_GET_USER_DATA_3_GOAL_RESULT";

	public static final String GLANCE_SET_USER_DATA_3_GOAL_RESPONSE = "com.ralvinor.bleframework.GLANCE_SET_USER_DATA_3_GOAL_RESPONSE";
	public static final String EXTRA_SET_USER_DATA_3_GOAL_RESULT = "com.ralvinor.bleframework.EXTRA_SET_USER_DATA_3_GOAL_RESULT";

	protected final GlanceProtocol mProtocol = new GlanceProtocol();

	protected final GlanceDeviceList mGlanceDeviceList = new GlanceDeviceList(1);
	
	private List<UUID> mNormalServiceUUIDs = null;
	private List<List<UUID>> mNormalCharUUIDs = null;
	private List<UUID> mDfuServiceUUIDs = null;
	private List<UUID> mAdvertisingServiceUUIDs = null;
	private Map<String, Integer> mDeviceProtocolVersionMap = null;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("GlanceProtocolService", "onCreate()");

		// A connected device must expose every service in this list before GLANCE_CONNECT_COMPLETE
		// is broadcast.
		mNormalServiceUUIDs = new ArrayList<UUID>();
		mNormalServiceUUIDs.add(UART_SERVICE_UUID);
		mNormalServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);
		mNormalServiceUUIDs.add(GLANCE_MOTION_STREAM_SERVICE_UUID);

		mDeviceProtocolVersionMap = new HashMap<String, Integer>();

		// Entry i holds the characteristics required inside service i of mNormalServiceUUIDs, so
		// both lists must be added to in the same order.
		mNormalCharUUIDs = new ArrayList<List<UUID>>();
		List<UUID> charUUIDs;

		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(UART_Write_CHAR_UUID);
		charUUIDs.add(UART_TX_CHAR_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(RSC2_MEASUREMENT_CHARACTERISTIC_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		charUUIDs = new ArrayList<UUID>();
		charUUIDs.add(GLANCE_MOTION_STREAM_RX_CHARACTERISTIC_UUID);
		mNormalCharUUIDs.add(charUUIDs);

		mDfuServiceUUIDs = new ArrayList<UUID>();
		mDfuServiceUUIDs.add(DEVICE_FIRMWARE_UPDATE_SERVICE_UUID);

		// This is consulted only when a raw scan record advertises a 128-bit UUID and cannot be
		// parsed.
		mAdvertisingServiceUUIDs = new ArrayList<UUID>();
		mAdvertisingServiceUUIDs.add(RUNNING_SPEED_AND_CADENCE_SERVICE2_UUID);

		setTargetServiceUUIDs(null);
		// Accepts names beginning "Glance" or "glance", and names beginning "GNCDFU" or "GDFU".
		setTargetPeripheralRegExpName("[gG]lance.*|GNCDFU.*|GDFU.*");
	}

	private final MyHandler mHandler = new MyHandler(this);

	public class LocalBinder extends BluetoothLeService.LocalBinder {
		public GlanceProtocolService getService() {
			Log.d("GlanceProtocolService", "GlanceProtocolService::getService()");
			return GlanceProtocolService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The number logged here matches getProtocolLibraryVersion().
		Log.d("GlanceProtocolService", "onBind ver:77");
		synchronized (mIsBoundLock) {
			mIsBound = true;
		}
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("GlanceProtocolService", "onUnbind");
		synchronized (mIsBoundLock) {
			mIsBound = false;
		}
		// remove Glance UART Received Listener
		OnUartReceivedListener = null;
		// Drops pending delayed disconnect messages so they do not fire after the client has
		// unbound.
		mHandler.removeCallbacksAndMessages(null);
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("GlanceProtocolService", "onDestroy");
		mHandler.removeCallbacksAndMessages(null);
		if (mDeviceProtocolVersionMap != null) {
			mDeviceProtocolVersionMap.clear();
		}
	}

	public int getProtocolLibraryVersion() {
		return 77;
	}

	public int getProtocolVersion() {
		return 1;
	}

	/**
	 * Returns -1 when the address is not in the Glance list, which holds only connected devices.
	 */
	public int getCurrentWorkingProtocolVersion(String address) {
		synchronized (mDeviceList) {
			GlanceDeviceList.GlanceDevice device = mGlanceDeviceList.findGlanceDevice(address);
			if (device != null) {
				return device.getProtocolVersion();
			} else {
				return -1;
			}
		}
	}

	@Override
	protected void onConnected(BluetoothGatt gatt) {
		synchronized (mDeviceList) {
			Log.i("GlanceProtocolService", "onConnected() mBluetoothGatt = " + gatt);

			BluetoothDevice device = null;
			if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
				device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
			} else {
				if (mDeviceList == null) {
					Log.e("GlanceProtocolService", "onConnected mDeviceList is null");
				} else if (mDeviceList.findDeviceService(gatt) == null) {
					Log.e("GlanceProtocolService", "onConnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
					Log.e("GlanceProtocolService", "onConnected mDeviceList.findDeviceService(gatt) is null");
				}
			}

			if (device != null) {
				// Any protocol version remembered from this device's advertisement is copied onto
				// the new entry.
				mGlanceDeviceList.addDevice(device.getAddress());
				if (mDeviceProtocolVersionMap != null) {
					String address = device.getAddress();
					// Map keys are built in onLeScanPeripheral from advertised bytes as uppercase
					// colon-separated hex, the same form getAddress() returns.
					Integer protocolVer = mDeviceProtocolVersionMap.get(address);
					GlanceDeviceList.GlanceDevice glanceDevice = mGlanceDeviceList.findGlanceDevice(device
							.getAddress());
					if (protocolVer != null && glanceDevice != null) {
						glanceDevice.setProtocolVersion(protocolVer);
					}
				}
			}
		}
	}

	@Override
	protected void onDisconnected(BluetoothGatt gatt) {
		synchronized (mDeviceList) {
			Log.i("GlanceProtocolService", "onDisconnected() mBluetoothGatt = " + gatt);
			BluetoothDevice device = null;

			// This clears every pending message, not only those queued for this gatt.
			mHandler.removeCallbacksAndMessages(null);

			if (mDeviceList != null && mDeviceList.findDeviceService(gatt) != null) {
				device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
			} else {
				if (mDeviceList == null) {
					Log.e("GlanceProtocolService", "onDisconnected mDeviceList is null");
				} else if (mDeviceList.findDeviceService(gatt) == null) {
					Log.e("GlanceProtocolService", "onDisconnected getDeviceNumber():" + mDeviceList.getDeviceNumber());
					Log.e("GlanceProtocolService", "onDisconnected mDeviceList.findDeviceService(gatt) is null");
				}
			}

			// clear the GATT cache through the hidden refresh() method
			try {
				Log.e("GlanceProtocolService", "onDisconnected try to refresh");
				// refresh() is not public API; getMethod throws if it is missing, and the catch
				// below keeps the teardown going.
				Method refresh = gatt.getClass().getMethod("refresh");
				if (refresh != null) {
					Log.e("GlanceProtocolService", "onDisconnected start refresh");
					((Boolean) refresh.invoke(gatt)).booleanValue();
					Log.e("GlanceProtocolService", "onDisconnected finish refresh");
				}
			} catch (Exception e) {
				Log.e("An exception occurred while refreshing device", e.getMessage());
			}

			// device may be null here; the overload then skips removing it from the Glance list.
			onDisconnected(device);
		}
	}

	protected void onDisconnected(BluetoothDevice device) {
		Log.i("GlanceProtocolService", "onDisconnected() BluetoothDevice = " + device);
		if (device != null) {
			mGlanceDeviceList.removeDevice(device.getAddress());
		}
	}

	@Override
	protected void onStateChange(BluetoothGatt gatt, int status, int newState) {
		synchronized (mDeviceList) {
			Log.i("GlanceProtocolService", "onStateChange() mBluetoothGatt = " + gatt + ", status = " + status + ", newState = " + newState);

			BluetoothDevice device;
			Message msg;
			Bundle bundle;
			final int GLANCE_REJECT_CONNECTION = 133;
			// Status 133 is checked before newState, so it is queued as 1005 whatever the new
			// state is.
			if (status == GLANCE_REJECT_CONNECTION) {
				// post MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE (1005) to the handler after 5 sec
				if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
					device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
					msg = new Message();
					bundle = new Bundle();
					bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
					msg.what = 1005;
					msg.setData(bundle);

					// Only one message per code stays pending; a newer disconnect from any device
					// replaces the older one.
					mHandler.removeMessages(msg.what);

					int seconds = 5;
					// 5 seconds is 5000 ms.
					mHandler.sendMessageDelayed(msg, 1000 * seconds);

					if (mLastConnectionTimestamp > 0) {
						long delta = System.currentTimeMillis() - mLastConnectionTimestamp;
					}
				}
			} else {
				if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// post MSG_RECECIVE_DISCONNECT_STATUS_CHANGE (1004) to the handler after 5 sec
					if (mDeviceList.findDeviceService(gatt) != null && mDeviceList.findDeviceService(gatt).getBluetoothDevice() != null) {
						Log.i("GlanceProtocolService", "onStateChange() newState == BluetoothProfile.STATE_DISCONNECTED");

						Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt)=" + mDeviceList.findDeviceService(gatt));
						Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getBluetoothDevice()=" + mDeviceList.findDeviceService(gatt).getBluetoothDevice());
						Log.i("GlanceProtocolService", "onStateChange() mDeviceList.findDeviceService(gatt).getConnectionState()=" + mDeviceList.findDeviceService(gatt).getConnectionState());

						Log.i("GlanceProtocolService", (status == GLANCE_REJECT_CONNECTION) ? "MSG_RECECIVE_DISCONNECT_STATUS_133_CHANGE" : "MSG_RECECIVE_DISCONNECT_STATUS_CHANGE");

						device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();
						msg = new Message();
						bundle = new Bundle();
						bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
						// Status is never 133 inside this branch, so this is always 1004 with a 5
						// second delay.
						msg.what = (status == GLANCE_REJECT_CONNECTION) ? 1005 : 1004;
						msg.setData(bundle);

						mHandler.removeMessages(msg.what);

						int seconds = (status == GLANCE_REJECT_CONNECTION) ? 5 : 5;
						mHandler.sendMessageDelayed(msg, 1000 * seconds);
					}
				}
			}
		}
	}

	@Override
	protected void onDiscoveredService(BluetoothGatt gatt) {
		Log.i("GlanceProtocolService", "onDiscoveredService() MSG_RECECIVE_DISCOVER_SERVICE " + ((gatt != null && gatt.getDevice() != null) ? gatt.getDevice().getAddress() : ""));
		// MSG_RECECIVE_DISCOVER_SERVICE
		mHandler.removeMessages(1006);
	}

	@Override
	protected void onMatchServicesDiscovered(BluetoothGatt gatt, int status) {
		synchronized (mDeviceList) {
			Log.i("GlanceProtocolService", "onMatchServicesDiscovered()");

			if (mDeviceList.findDeviceService(gatt) != null) {
				BluetoothDevice device = mDeviceList.findDeviceService(gatt).getBluetoothDevice();

				List<BluetoothGattService> serviceList = getSupportedGattServices(gatt);

				// Each required service needs at least one GATT service with its UUID that holds
				// all its listed characteristics. A null characteristic list skips that check, and
				// the first missing service ends the search.
				boolean isAllMatch = true;
				ListIterator<UUID> normalListIterator = mNormalServiceUUIDs.listIterator();
				// i tracks the position so the matching entry of mNormalCharUUIDs is used.
				for (int i = 0; normalListIterator.hasNext(); i++) {
					UUID normalService = normalListIterator.next();

					boolean isMatch = false;
					for (BluetoothGattService service : serviceList) {
						UUID serviceUUID = service.getUuid();
						if (serviceUUID.equals(normalService)) {
							Log.i("GlanceProtocolService", "Matched GATT service UUID:" + serviceUUID.toString());

							boolean isCharMatch = true;
							List<UUID> charUUIDs = mNormalCharUUIDs.get(i);
							if (charUUIDs != null) {
								ListIterator<UUID> normalCharUUIDsIterator = charUUIDs.listIterator();
								while (normalCharUUIDsIterator.hasNext()) {
									UUID charUUID = normalCharUUIDsIterator.next();
									if (charUUID != null) {
										List<BluetoothGattCharacteristic> characteristics = service
												.getCharacteristics();
										if (characteristics != null) {
											ListIterator<BluetoothGattCharacteristic> characteristicsIterator = characteristics
													.listIterator();
											boolean isFound = false;
											while (characteristicsIterator.hasNext()) {
												BluetoothGattCharacteristic characteristic = characteristicsIterator
														.next();
												if (characteristic != null) {
													UUID characteristicUUID = characteristic.getUuid();
													if (charUUID.equals(characteristicUUID)) {
														isFound = true;
														break;
													}
												}
											}

											if (isFound == false) {
												isCharMatch = false;
												break;
											}
										}
									}
								}
							}

							if (isCharMatch == true) {
								Log.i("GlanceProtocolService", "Characteristics is found");
								isMatch = true;
								break;
							} else {
								Log.e("GlanceProtocolService", "Characteristics is missing");
							}
						}
					}

					if (isMatch == false) {
						isAllMatch = false;
						break;
					}
				}

				if (isAllMatch == true) {
					Log.i("GlanceProtocolService", "Matched all Service UUID");
					broadcastUpdate("com.ralvinor.bleframework.GLANCE_CONNECT_COMPLETE", device);
				} else {
					Log.i("GlanceProtocolService", "Service UUID NOT Matched");
					broadcastUpdate("com.ralvinor.bleframework.ACTION_GLANCE_SERVICE_NOT_MATCHED", device);
				}
			}
		}
	}

	@Override
	protected void onLeScanPeripheral(BluetoothDevice device, int rssi, byte[] scanRecord) {
		Log.d("GlanceProtocolService", "onLeScanPeripheral() " + this);

		// broadcastParser may be null; each step below then falls back to searching the raw
		// scanRecord.
		BroadcastParser broadcastParser = BroadcastParser.getBroadcastParser(scanRecord);

		// Name fallback order: system name, short name, then long name.
		String deviceName = device.getName();
		if (deviceName == null) {
			if (broadcastParser != null) {
				deviceName = broadcastParser.getShortName();
				if (deviceName == null) {
					deviceName = broadcastParser.getLongName();
				}
			} else {
				deviceName = BroadcastParser.searchLocalName(scanRecord, true);
				if (deviceName == null) {
					deviceName = BroadcastParser.searchLocalName(scanRecord, false);
				}
			}
		}

		Log.d("GlanceProtocolService", "onLeScanPeripheral() device name=" + deviceName);

		// check device is in DFU mode
		boolean isDfuMode = false;
		boolean isNormalMode = false;

		// 0xFF and -1 stay in place when no manufacturer data of at least 9 bytes is present.
		int bootMode = 0xFF;
		int buttonState = 0xFF;
		int protocolVersion = -1;

		byte[] macAddrByte = null;

		if (broadcastParser != null) {
			List<ParcelUuid> broadcastServiceUUIDList = broadcastParser.getServiceUUIDList();

			// When service UUIDs are advertised, only a DFU UUID counts; any other service list
			// leaves the device unreported.
			if (broadcastServiceUUIDList != null && broadcastServiceUUIDList.size() > 0) {
				for (ParcelUuid parcelUuid : broadcastServiceUUIDList) {
					if (isMatchUUIDList(mDfuServiceUUIDs, parcelUuid.getUuid())) {
						Log.d("GlanceProtocolService", "onLeScanPeripheral() DFU service found");
						isDfuMode = true;
						break;
					}
				}
			} else {
				// Without advertised service UUIDs the device counts as normal mode, even when
				// manufacturer data is missing or short.
				byte[] manufactureData = broadcastParser.getManufacturerData();

				if (manufactureData != null) {
					// Byte 2 packs the flags and bytes 3..8 the MAC, so 9 bytes are the minimum
					// read. For byte 2 = 0x83, bootMode = 1 and protocolVersion = 3.
					if (manufactureData.length >= 9) {
						// Boot
						bootMode = (manufactureData[2] & 0x80) >> 7;
						// Button
						buttonState = (manufactureData[2] & 0x70) >> 6;
						// Protocol Ver
						protocolVersion = manufactureData[2] & 0x0F;
						// Mac Addr
						macAddrByte = new byte[6];
						System.arraycopy(manufactureData, 3, macAddrByte, 0, 6);
						Log.d("GlanceProtocolService", "macAddrByte=" + macAddrByte);

						if (mDeviceProtocolVersionMap != null) {
							// %02X prints a negative byte as its unsigned value, e.g. (byte) 0xAB
							// gives "AB", so the key matches BluetoothDevice.getAddress().
							String macAddrString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddrByte[0], macAddrByte[1], macAddrByte[2], macAddrByte[3], macAddrByte[4], macAddrByte[5]);
							Integer ver = Integer.valueOf(protocolVersion);

							// A later advertisement overwrites the earlier version; entries are
							// cleared only in onDestroy.
							mDeviceProtocolVersionMap.put(macAddrString, ver);
						}
					}
				}

				isNormalMode = true;
			}
		} else {
			boolean is128bitsUUID = BroadcastParser.isAdvertising128bitsUUID(scanRecord);

			if (is128bitsUUID == true) {
				// Both flags can be true if the advertised UUID is in both lists.
				isDfuMode = isMatchUUIDList(mDfuServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
				isNormalMode = isMatchUUIDList(mAdvertisingServiceUUIDs, BroadcastParser.searchUUID(scanRecord));
			} else {
				byte[] manufactureData = BroadcastParser.searchManufacturerData(scanRecord);

				if (manufactureData != null) {
					// Same layout as the parsed path above: flags in byte 2, MAC in bytes 3..8.
					if (manufactureData.length >= 9) {
						// Boot
						bootMode = (manufactureData[2] & 0x80) >> 7;
						// Button
						buttonState = (manufactureData[2] & 0x70) >> 6;
						// Protocol Ver
						protocolVersion = manufactureData[2] & 0x0F;
						// Mac Addr
						macAddrByte = new byte[6];
						System.arraycopy(manufactureData, 3, macAddrByte, 0, 6);
						Log.d("GlanceProtocolService", "macAddrByte=" + macAddrByte);

						if (mDeviceProtocolVersionMap != null) {
							String macAddrString = String.format("%02X:%02X:%02X:%02X:%02X:%02X", macAddrByte[0], macAddrByte[1], macAddrByte[2], macAddrByte[3], macAddrByte[4], macAddrByte[5]);
							Integer ver = Integer.valueOf(protocolVersion);

							mDeviceProtocolVersionMap.put(macAddrString, ver);
						}
					}
				}

				isNormalMode = true;
			}
		}

		if (!isDfuMode && !isNormalMode) {
			Log.d("GlanceProtocolService", "onLeScanPeripheral() no service found");
		} else {
			// The scan result is sent before the RSSI update for the same device.
			broadcastScanResult("com.ralvinor.bleframework.ACTION_FOUND_DEVICE", device, deviceName, isDfuMode, bootMode, buttonState, macAddrByte, protocolVersion);
			broadcastUpdate("com.ralvinor.bleframework.ACTION_RSSI", device, rssi);
		}
	}

	public interface OnUartReceivedListener {
		public void uartDataReceived(BluetoothDevice device, Object object, GlanceStatus.StreamType streamtype);
	}

	/**
	 * Static, so it is shared by every instance of the service; onUnbind resets it to null.
	 */
	private static OnUartReceivedListener OnUartReceivedListener = null;

}
