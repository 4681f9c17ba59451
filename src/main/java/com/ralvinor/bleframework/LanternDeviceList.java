/*
 * Keeps an in-memory registry of lantern devices keyed by address string, each entry holding its
 * own key-exchange progress, data key and two flags. Entries are created by addDevice in a fresh
 * state; the address-based setters, removeDevice and hasLanternDevice all go through
 * findLanternDevice, while index access follows insertion order. No lookup creates an entry, so a
 * device must be added before its state can be set.
 */
package com.ralvinor.bleframework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class LanternDeviceList {
    /**
     * Insertion-ordered backing list; getLanternDeviceByIndex and removeDeviceByIndex rely on that
     * order.
     */
    List<LanternDevice> mLanternDeviceList;

    /**
     * Per-device state; a new device starts with no key exchange, a null data key and both flags
     * false until setters update it.
     */
    class LanternDevice {
        private String mAddress;
        private KeyExchangeState mKeyExchangeState;
        private byte[] mDataKey;
        private boolean mIsGetSensorData;
        private boolean mIsTimeSyncCompleted;

        public LanternDevice(String address) {
            mAddress = address;
            mKeyExchangeState = KeyExchangeState.STATE_NOT_EXCHANGE;
            mDataKey = null;
            mIsGetSensorData = false;
            mIsTimeSyncCompleted = false;
        }

        public String getAddress() {
            return mAddress;
        }

        public KeyExchangeState getKeyExchangeState() {
            return mKeyExchangeState;
        }

        public void setKeyExchangeState(KeyExchangeState state) {
            mKeyExchangeState = state;
        }

        public byte[] getDataKey() {
            return mDataKey;
        }

        public void setDataKey(byte[] dataKey) {
            this.mDataKey = dataKey;
        }

        public boolean isGetSensorData() {
            return mIsGetSensorData;
        }

        public void setGetSensorData(boolean enable) {
            this.mIsGetSensorData = enable;
        }

        public boolean isTimeSyncCompleted() {
            return mIsTimeSyncCompleted;
        }

        public void setTimeSyncCompleted(boolean enable) {
            this.mIsTimeSyncCompleted = enable;
        }
    }

    public enum KeyExchangeState {
        STATE_NOT_EXCHANGE,
        STATE_EXCHANGING,
        STATE_EXCHANGED
    }

    public LanternDeviceList() {
        mLanternDeviceList = new ArrayList<LanternDevice>();
    }

    public int getDeviceNumber() {
        return mLanternDeviceList.size();
    }

    /**
     * Does not check for an existing address and always returns true, so with duplicates every
     * address lookup acts on the first entry added.
     */
    public boolean addDevice(String address) {
        LanternDevice lanternDevice = new LanternDevice(address);
        mLanternDeviceList.add(lanternDevice);
        return true;
    }

    /**
     * Returns false when the index is at or past the current size, reusing the bounds check in
     * getLanternDeviceByIndex.
     */
    public boolean removeDeviceByIndex(int index) {
        LanternDevice lanternDevice = getLanternDeviceByIndex(index);
        if (null == lanternDevice) {
            return false;
        }

        mLanternDeviceList.remove(lanternDevice);
        return true;
    }

    public boolean removeDevice(String address) {
        LanternDevice lanternDevice = findLanternDevice(address);
        if (null == lanternDevice) {
            return false;
        }
        mLanternDeviceList.remove(lanternDevice);
        return true;
    }

    /**
     * Linear scan that returns the first device whose address equals the argument, or null if none
     * matches.
     */
    LanternDevice findLanternDevice(String address) {
        LanternDevice lanternDevice = null;
        Iterator<LanternDevice> iterator = mLanternDeviceList.iterator();

        while (iterator.hasNext()) {
            lanternDevice = iterator.next();
            if (lanternDevice.getAddress().equals(address)) {
                return lanternDevice;
            }
        }
        return null;
    }

    boolean hasLanternDevice(String address) {
        LanternDevice lanternDevice = findLanternDevice(address);
        if (null == lanternDevice) {
            return false;
        }

        return true;
    }

    /**
     * Only indices below getDeviceNumber() are looked up; larger ones give null instead of
     * reaching List.get.
     */
    LanternDevice getLanternDeviceByIndex(int index) {
        if (index < getDeviceNumber()) {
            return mLanternDeviceList.get(index);
        }
        return null;
    }

    /**
     * An unknown address is silently ignored; the same holds for the two setters below.
     */
    void setKeyExchangeState(String address, KeyExchangeState state) {
        LanternDevice lanternDevice = findLanternDevice(address);
        if (lanternDevice != null) {
            lanternDevice.setKeyExchangeState(state);
        }
    }

    void setDataKey(String address, byte[] dataKey) {
        LanternDevice lanternDevice = findLanternDevice(address);
        if (lanternDevice != null) {
            lanternDevice.setDataKey(dataKey);
        }
    }

    void setGetSensorData(String address, boolean enable) {
        LanternDevice lanternDevice = findLanternDevice(address);
        if (lanternDevice != null) {
            lanternDevice.setGetSensorData(enable);
        }
    }
}
