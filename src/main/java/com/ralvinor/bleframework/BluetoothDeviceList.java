/*
 * Keeps a capacity-limited, insertion-ordered list of per-peripheral records, each holding the
 * address, device, GATT handle, connection state, service-discovery state, pending-disconnect
 * flag, RX service and TX characteristic. Callers register a peripheral with addDevice, which
 * refuses once the capacity given to the constructor is reached, and then find records by
 * position, address, device or GATT handle. The state setters on the outer class first locate the
 * record and then write one field. When no record matches, they do nothing and report nothing.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BluetoothDeviceList {
    /**
     * Only stored and returned here; the transitions between these values are made by callers
     * through setConnectionState.
     */
    public static enum ConnectionState {
    	STATE_DISCONNECTED, STATE_DISCONNECTING, STATE_CONNECTING, STATE_CONNECTED    	
    } 

    public static enum DiscoveringServiceState {
        STATE_NOT_STARTED, STATE_DISCOVERING_SERVICE, STATE_DISCOVERED_SERVICE
    }    
    
	/**
	 * Positions are insertion order; removing an entry shifts every later entry down by one, so an
	 * index taken before a removal can point at a different peripheral afterwards.
	 */
	List<DeviceService> mDeviceServiceList;
	/**
	 * The default of 1 is always replaced by the constructor argument.
	 */
	private int mMaxDevice = 1;
		
	/**
	 * Inner (non-static) class, so each record belongs to the enclosing list instance. Apart from
	 * the name, every field is set from outside; nothing here talks to the Bluetooth stack.
	 */
	class DeviceService {
		private String mAddress;
		private String mName;
		private BluetoothDevice mDevice;
		private BluetoothGatt mGatt;
		private ConnectionState mConnectionState;
		private BluetoothGattService mRxService;
		private BluetoothGattCharacteristic mTxCharacteristic;
		private DiscoveringServiceState mDiscoveringServiceState;
		private boolean mIsPendingDisconnect;
		
		/**
		 * The name is read from the device once, here, so a name the device reports later is not
		 * reflected. A new record starts disconnected, with discovery not started, no pending
		 * disconnect and null RX service and TX characteristic until callers set them.
		 */
		public DeviceService(String address, BluetoothDevice device, BluetoothGatt gatt) {
			mAddress = address;
			mName = device.getName();
			mDevice = device;
			mGatt = gatt;
			mConnectionState = ConnectionState.STATE_DISCONNECTED;
			mRxService = null;
			mTxCharacteristic = null;
			mIsPendingDisconnect = false;
			mDiscoveringServiceState = DiscoveringServiceState.STATE_NOT_STARTED;
		}

		public String getAddress() {
			return mAddress;
		}

		public String getName() {
			return mName;
		}

		public BluetoothDevice getBluetoothDevice() {
			return mDevice;
		}
		
		public BluetoothGatt getBluetoothGatt() {
			return mGatt;
		}

		public ConnectionState getConnectionState() {
			return mConnectionState;
		}
		
		public void setConnectionState(ConnectionState connectionState) {
			mConnectionState = connectionState;
		}
		
		public DiscoveringServiceState getServiceDiscoveredState() {
			return mDiscoveringServiceState;
		}
		
		public void setServiceDiscoveredState(DiscoveringServiceState serviceDiscoveredState) {
			mDiscoveringServiceState = serviceDiscoveredState;
		}
		
		public boolean getIsPendingDisconnect() {
			return mIsPendingDisconnect;
		}
		
		public void setIsPendingDisconnect(boolean isPendingDisconnect) {
			mIsPendingDisconnect = isPendingDisconnect;
		}
		
		public BluetoothGattService getRxService() {
			return mRxService;
		}
		
		public void setRxService(BluetoothGattService rxService) {
			mRxService = rxService;
		}
		
		public BluetoothGattCharacteristic getTxCharacteristic() {
			return mTxCharacteristic;
		}
		
		public void setTxCharacteristic(BluetoothGattCharacteristic txCharacteristic) {
			mTxCharacteristic = txCharacteristic;
		}
	}
	
	public BluetoothDeviceList(int maxDevice) {
		mMaxDevice = maxDevice;
		mDeviceServiceList = new ArrayList<DeviceService>();
	}
	
	public int getDeviceNumber() {
		return mDeviceServiceList.size();
	}
	
	/**
	 * There is no duplicate check, so the same address can be added twice and the lookups then
	 * return the earlier entry. Example with maxDevice 1: the first call adds and returns true,
	 * the second returns false and the list keeps one entry.
	 */
	public boolean addDevice(String address, BluetoothDevice device, BluetoothGatt gatt) {
		if (getDeviceNumber() >= mMaxDevice) {
			return false;
		}
		
		DeviceService deviceService = new DeviceService(address, device, gatt);
		mDeviceServiceList.add(deviceService);
		return true;
	}
	
	/**
	 * Returns false for an index at or past the end. DeviceService does not override equals, so
	 * the remove matches the exact record that was fetched.
	 */
	public boolean removeDeviceByIndex(int index) {
		DeviceService deviceService = getDeviceSeviceByIndex(index);
		if (deviceService == null) {
			return false;
		}
		
		mDeviceServiceList.remove(deviceService);
		return true;		
	}
	
	public boolean removeDevice(String address) {
		DeviceService deviceService = findDeviceService(address);
		if (deviceService == null) {
			return false;
		}
		
		mDeviceServiceList.remove(deviceService);
		return true;				
	}
	
	/**
	 * Linear scan that returns the first record whose address equals the argument. deviceService
	 * is reset to null after each miss so that a full scan with no match returns null rather than
	 * the last record checked.
	 */
	DeviceService findDeviceService(String address) {
		DeviceService deviceService = null;
		Iterator<DeviceService> it = mDeviceServiceList.iterator();
		while (it.hasNext()) {
			deviceService = it.next();
			if (deviceService.getAddress().equals(address)) {
				return deviceService;
			}
			
			deviceService = null;
		}
		return deviceService;		
	}

	/**
	 * Same scan as the address lookup, but it compares devices with BluetoothDevice.equals.
	 */
	DeviceService findDeviceService(BluetoothDevice device) {
		DeviceService deviceService = null;
		Iterator<DeviceService> it = mDeviceServiceList.iterator();
		while (it.hasNext()) {
			deviceService = it.next();
			if (deviceService.getBluetoothDevice().equals(device)) {
				return deviceService;
			}
			
			deviceService = null;
		}
		return deviceService;	
	}
	
	/**
	 * Compares GATT handles by reference rather than with equals, so only the exact object passed
	 * to addDevice matches.
	 */
	DeviceService findDeviceService(BluetoothGatt gatt) {
		DeviceService deviceService = null;
		Iterator<DeviceService> it = mDeviceServiceList.iterator();
		while (it.hasNext()) {
			deviceService = it.next();
			if (deviceService.getBluetoothGatt() == gatt) {
				return deviceService;
			}
			
			deviceService = null;
		}
		return deviceService;	
	}
	
	/**
	 * True when at least one record has this address; it uses the same first-match scan.
	 */
	boolean hasDevice(String address) {
		DeviceService deviceService = findDeviceService(address);
		return (deviceService != null) ? true : false;
	}
	
	/**
	 * Returns null when index is at or beyond the current size.
	 */
	DeviceService getDeviceSeviceByIndex(int index) {
		if (index < getDeviceNumber()) {
			return mDeviceServiceList.get(index);
		}
		return null;
	}
	
	/**
	 * Each of these setters silently ignores an index, address or GATT handle that matches no
	 * record.
	 */
	void setConnectionState(int index, ConnectionState connectionState) {
		DeviceService deviceService = getDeviceSeviceByIndex(index);
		if (deviceService != null) {
			deviceService.setConnectionState(connectionState);
		}
	}
	
	void setConnectionState(String address, ConnectionState connectionState) {
		DeviceService deviceService = findDeviceService(address);
		if (deviceService != null) {
			deviceService.setConnectionState(connectionState);
		}		
	}

	void setConnectionState(BluetoothGatt gatt, ConnectionState connectionState) {
		DeviceService deviceService = findDeviceService(gatt);
		if (deviceService != null) {
			deviceService.setConnectionState(connectionState);
		}				
	}
	
	void setServiceDiscoveredState(int index, DiscoveringServiceState serviceDiscoveredState) {
		DeviceService deviceService = getDeviceSeviceByIndex(index);
		if (deviceService != null) {
			deviceService.setServiceDiscoveredState(serviceDiscoveredState);
		}
	}
	
	void setServiceDiscoveredState(BluetoothGatt gatt, DiscoveringServiceState serviceDiscoveredState) {
		DeviceService deviceService = findDeviceService(gatt);
		if (deviceService != null) {
			deviceService.setServiceDiscoveredState(serviceDiscoveredState);
		}		
	}

	void setIsPendingDisconnect(int index, boolean isPendingDisconnect) {
		DeviceService deviceService = getDeviceSeviceByIndex(index);
		if (deviceService != null) {
			deviceService.setIsPendingDisconnect(isPendingDisconnect);
		}
	}
	
	void setIsPendingDisconnect(BluetoothGatt gatt, boolean isPendingDisconnect) {
		DeviceService deviceService = findDeviceService(gatt);
		if (deviceService != null) {
			deviceService.setIsPendingDisconnect(isPendingDisconnect);
		}		
	}
}
