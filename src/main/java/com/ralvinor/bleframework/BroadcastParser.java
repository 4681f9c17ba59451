/*
 * Parses raw BLE advertising scan records, a sequence of structures each made of a length byte, a
 * type byte and length-1 data bytes. getBroadcastParser walks the record once and gathers local
 * names, 16/32/128-bit service UUID lists, per-UUID service data and manufacturer data into an
 * immutable-style holder, or returns null when nothing it recognizes is present. The static search
 * methods walk the same structure independently to pull a single field. Every walker stops on a
 * zero length or on a structure that would run past the end of the array.
 */
package com.ralvinor.bleframework;

import android.bluetooth.BluetoothUuid;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.EncodingUtils;

class BroadcastParser {
	/**
	 * Values of the type byte that follows each length byte.
	 */
	private final static int	DATATYPE_FLAGS = 0x01;
	private final static int	DATATYPE_UUID = 0x03;

	// UUID type
	private final static int	DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
	private final static int	DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
	private final static int	DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
	private final static int	DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
	private final static int	DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
	private final static int	DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
	
	
	private final static int	DATATYPE_SHORTEN_LOCALNAME = 0x08;
	private final static int	DATATYPE_COMPLETE_LOCALNAME = 0x09;
	private final static int	DATATYPE_SERVICE_DATA = 0x16;
	private static final int MANUFACTURER_SPECIFIC_DATA = 0xff;

	private String mShortName;
	private String mLongName;
	// 128 bits UUID list
	private List<ByteBuffer> mService128BitUUIDList;
	/**
	 * Holds the same 128-bit UUIDs as mService128BitUUIDList, in the same order, converted to
	 * ParcelUuid.
	 */
	private List<ParcelUuid> mServiceUUIDList;
	// 32 and 16 bits UUID lists
	private List<ByteBuffer> mService32BitUUIDList;
	private List<ByteBuffer> mService16BitUUIDList;
	/**
	 * Keys wrap the two UUID bytes; ByteBuffer equality and hashing go by content, so a lookup
	 * with a buffer of the same two bytes finds the entry.
	 */
	private Map<ByteBuffer, byte[]> mServiceDataMap;
	private byte[] mManufacturerData;
	
	/**
	 * Lists and map are kept by reference, but manufacturer data is copied. A null or zero-length
	 * manufacturer array is stored as null.
	 */
	public BroadcastParser(String shortName, String longName, List<ByteBuffer> serviceUUIDs, 
			List<ByteBuffer> serviceUUIDs32, List<ByteBuffer> serviceUUIDs16, List<ParcelUuid> _serviceUUIDList,
			Map<ByteBuffer, byte[]> serviceData, byte[] manufacturerData)
	{
		mShortName = shortName;
		mLongName = longName;
		mService128BitUUIDList = serviceUUIDs;
		mService32BitUUIDList = serviceUUIDs32;
		mService16BitUUIDList = serviceUUIDs16;
		mServiceUUIDList = _serviceUUIDList;
		mServiceDataMap = serviceData;
		if((manufacturerData!=null)&&(manufacturerData.length > 0)) {
		    if(mManufacturerData == null) mManufacturerData = new byte[manufacturerData.length];
			System.arraycopy(manufacturerData, 0, mManufacturerData, 0, manufacturerData.length);
		} else {
			mManufacturerData = null;
		}
	}

	public String getShortName()
	{
		return mShortName;
	}

	public String getLongName()
	{
		return mLongName;
	}
	
	public List<ByteBuffer> getService128BitUUIDList()
	{
		return mService128BitUUIDList;
	}

	public List<ParcelUuid>	getServiceUUIDList() {
		return mServiceUUIDList;
	}

	public List<ByteBuffer> getService32BitUUIDList()
	{
		return mService32BitUUIDList;
	}

	public List<ByteBuffer> getService16BitUUIDList()
	{
		return mService16BitUUIDList;
	}

	public Map<ByteBuffer, byte[]> getServiceData()
	{
		return mServiceDataMap;
	}

	public byte[] getManufacturerData(){
		return mManufacturerData;
	}
	
	/**
	 * Returns null when the record contains no recognized field. Lists for kinds that were not
	 * seen stay null rather than empty. For names and manufacturer data, a later structure of the
	 * same type overwrites an earlier one.
	 */
	public static BroadcastParser getBroadcastParser(byte[] scanRecord)
	{
		BroadcastParser ret = null;
		String shortename = null;
		String completename = null;

		ArrayList<ByteBuffer> serviceUUIDs = null;
		ArrayList<ParcelUuid> _serviceUUIDList = null;
		ArrayList<ByteBuffer> serviceUUIDs32 = null;
		ArrayList<ByteBuffer> serviceUUIDs16 = null;
		HashMap<ByteBuffer, byte[]> serviceData = null;
		byte[] manufacturerData = null;
		
		int index = 0;
		// Example: bytes 03 03 AA BB give length 3 and type 0x03, so one 16-bit UUID AA BB is read
		// at index 2. Index then moves to 2 + 3 - 1 = 4, the end of the array.
		while (index < scanRecord.length) {
			int length = scanRecord[index++] & 0xff;
			// A truncated structure ends the parse but keeps everything gathered before it.
			if (index + length > scanRecord.length) break;
			
			// Done once we run out of records
			if (length == 0) break;
			
			int eirDataType = scanRecord[index++] & 0xff;

			switch (eirDataType) {

			// UUID data
			case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
			    // length-1 is the data size; whole 2-byte entries are taken and a trailing odd
			    // byte is ignored. For example, length 6 gives 5 data bytes, so two UUIDs are read
			    // and the last byte is skipped.
			    if (length - 1 < 2) break;
			    byte[] retData;
			    ByteBuffer buf;
			    for (int i = 0; i + 2 <= length - 1; i += 2) {
			        retData = extractBytes(scanRecord, index + i, 2);
			        buf = ByteBuffer.wrap(retData);
			        if(serviceUUIDs16 == null) serviceUUIDs16 = new ArrayList<ByteBuffer>();
			        serviceUUIDs16.add(buf);
			    }

			    break;
			case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
			    if (length - 1 < 4) break;
			    for (int i = 0; i + 4 <= length - 1; i += 4) {
			        retData = extractBytes(scanRecord, index + i, 4);
			        buf = ByteBuffer.wrap(retData);
			        if(serviceUUIDs32 == null) serviceUUIDs32 = new ArrayList<ByteBuffer>();
			        serviceUUIDs32.add(buf);
			    }

			    break;
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
			    // Each 16-byte entry is added both as raw bytes and as a ParcelUuid, so the two
			    // lists stay parallel.
			    if (length - 1 < 16) break;
			    for (int i = 0; i + 16 <= length - 1; i += 16) {
			        retData = extractBytes(scanRecord, index + i, 16);
			        buf = ByteBuffer.wrap(retData);
			        ParcelUuid _serviceUUID = BluetoothUuid.parseUuidFrom(retData);
			        if(serviceUUIDs == null) serviceUUIDs = new ArrayList<ByteBuffer>();
			        serviceUUIDs.add(buf);

			        if(_serviceUUIDList == null) _serviceUUIDList = new ArrayList<ParcelUuid>();
			        _serviceUUIDList.add(_serviceUUID);
			    }

			    break;

			case DATATYPE_SHORTEN_LOCALNAME:
				// The data bytes are decoded as ASCII.
				shortename = EncodingUtils.getAsciiString(scanRecord, index, length - 1);
				break;

			case DATATYPE_COMPLETE_LOCALNAME:
				completename = EncodingUtils.getAsciiString(scanRecord, index, length - 1);
				break;

			// 16 bits service UUID followed by its payload
			case DATATYPE_SERVICE_DATA:
			    // Layout is a 2-byte UUID followed by the payload. For example, length 5 means 4
			    // data bytes: bytes 0-1 are the key and bytes 2-3 are a 2-byte payload.
			    if (length - 1 < 2) break;
			    retData =  extractBytes(scanRecord, index, 2);
			    byte[] payload = extractBytes(scanRecord, index +2, length -3);
			    buf = ByteBuffer.wrap(retData);
			    if(serviceData == null) serviceData = new HashMap<ByteBuffer,byte[]>();
			    // A repeated UUID replaces the earlier payload.
			    serviceData.put(buf, payload);
			    break;

			case MANUFACTURER_SPECIFIC_DATA: {
				// Takes all data bytes after the type byte and logs them in hex for debugging.
				manufacturerData = extractBytes(scanRecord, index, length - 1);
				String msg="";
				for(int i=0; i!=length-1; i++) msg += String.format("%x, ", manufacturerData[i]);
				Log.d("Marla", "Manufacturer Specific Data:" + msg);
				break;
			}

			default:
				break;
			}			
			
			// Index is already one past the type byte, so only the length-1 data bytes remain to
			// skip.
			index += length - 1;
		}
		
		if (shortename != null || completename != null || serviceUUIDs != null|| serviceUUIDs32 != null|| serviceUUIDs16 != null|| _serviceUUIDList != null|| serviceData != null|| manufacturerData != null) {
			ret = new BroadcastParser(shortename, completename, serviceUUIDs, serviceUUIDs32, serviceUUIDs16, _serviceUUIDList, serviceData, manufacturerData);
		}
		
		return ret;
	}

	private static short decodeServiceUUID(byte[] scanRecord, int index) {
		// Little-endian: bytes 34 12 give 0x1234. The low byte is masked so that its sign does not
		// spread into the high byte.
		return (short) (scanRecord[index + 1] <<  8 | (scanRecord[index] & 0xff));
	}
	
	/**
	 * Returns the offset, within scanRecord, of the payload after the last service-data structure
	 * whose UUID matches, or -1 if none matches. The caller must work out the payload length
	 * separately.
	 */
	public static int searchServiceData(byte[] scanRecord, short serviceUUID) {
		int index = 0;
		int serviceDataOffset = -1;
		
		while (index < scanRecord.length) {
			int length = scanRecord[index++] & 0xff;
			if (index + length > scanRecord.length) break;
			
			// Done once we run out of records
			if (length == 0) break;
			
			int eirDataType = scanRecord[index++];
			switch (eirDataType) {			
				case DATATYPE_SERVICE_DATA: {
					if (length - 1 < 2) break;
					short uuid = decodeServiceUUID(scanRecord, index);
					if (uuid == serviceUUID) {
						serviceDataOffset = index + 2;
					}				
					break;
				}
				
				default:
					break;
			}
			index += length - 1;
		}
		
		return serviceDataOffset;
	}

	/**
	 * Returns the first UUID of the last 128-bit UUID list that has at least 16 data bytes, or
	 * null if there is none.
	 */
	public static UUID searchUUID(byte[] scanRecord) {
	    UUID _serviceUUID = null;
	    int index = 0;

	    while (index < scanRecord.length) {
	        int length = scanRecord[index++] & 0xff;
	        if (index + length > scanRecord.length) break;

	        // Done once we run out of records
	        if (length == 0) break;

	        int eirDataType = scanRecord[index++];
	        switch(eirDataType) {
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
			    if (length - 1 < 16) break;
			    byte[] retData = extractBytes(scanRecord, index, 16);
			    ParcelUuid _parcelUUID = BluetoothUuid.parseUuidFrom(retData);
				_serviceUUID = _parcelUUID.getUuid();
				break;
			}
			index += length - 1;
		}

		return _serviceUUID;
	}

	/**
	 * True as soon as any 128-bit UUID list type appears, even if its data is shorter than one
	 * UUID.
	 */
	public static boolean isAdvertising128bitsUUID(byte[] scanRecord) {
		boolean flag = false;
	    int index = 0;

	    while (index < scanRecord.length) {
	        int length = scanRecord[index++] & 0xff;
	        if (index + length > scanRecord.length) break;

	        // Done once we run out of records
	        if (length == 0) break;

	        int eirDataType = scanRecord[index++];
	        switch(eirDataType) {
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
			    flag = true;
				break;
			}
			index += length - 1;
		}

		return flag;
	}
	
	// ToDo: Currently only support 16 bits/32bits UUID type
	public static byte[] searchUUIDBinary(byte[] scanRecord) {
	    byte[] retData = null;
	    int index = 0;

	    while (index < scanRecord.length) {
	        int length = scanRecord[index++] & 0xff;
	        if (index + length > scanRecord.length) break;

	        // Done once we run out of records
	        if (length == 0) break;

	        int eirDataType = scanRecord[index++];
	        switch(eirDataType) {
			case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
			    if (length - 1 >= 2) {
			        retData = extractBytes(scanRecord, index, 2);
			    }
				break;
			
			case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
			case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
			    if (length - 1 >= 4) {
			        retData = extractBytes(scanRecord, index, 4);
			    }
				break;
			}
			index += length - 1;
		}

		return retData;
	}
	
	/**
	 * Stops at the first name of the requested kind. Setting index to the array length, and then
	 * adding length-1, ends the loop. Returns null when no such name is found.
	 */
	public static String searchLocalName(byte[] scanRecord, boolean shortNameFlag) {
		String ret = null;
	    int index = 0;

	    while (index < scanRecord.length) {
	        int length = scanRecord[index++] & 0xff;
	        if (index + length > scanRecord.length) break;

	        // Done once we run out of records
	        if (length == 0) break;

	        int eirDataType = scanRecord[index++];
	        switch(eirDataType) {
			case DATATYPE_SHORTEN_LOCALNAME:
			    if (shortNameFlag == true) {
			        ret = EncodingUtils.getAsciiString(scanRecord, index, length - 1);
			        index = scanRecord.length;
			    }
				break;
				
			case DATATYPE_COMPLETE_LOCALNAME:
			    if (shortNameFlag == false) {
			        ret = EncodingUtils.getAsciiString(scanRecord, index, length - 1);
			        index = scanRecord.length;
			    }			
				break;
			}
			index += length - 1;
		}

		return ret;
	}	

	/**
	 * The type byte is masked here, so 0xff matches the constant. If several manufacturer
	 * structures are present, the last one wins.
	 */
	public static byte[] searchManufacturerData(byte[] scanRecord) {
		byte[] manufacturerData = null;
	    int index = 0;

	    while (index < scanRecord.length) {
	        int length = scanRecord[index++]&0xff;
	        if (index + length > scanRecord.length) break;

	        // Done once we run out of records
	        if (length == 0) break;

	        int eirDataType = scanRecord[index++] & 0xff;

	        switch(eirDataType) {
			case MANUFACTURER_SPECIFIC_DATA: {
				manufacturerData = extractBytes(scanRecord, index, length - 1);
				String msg="";
				for(int i=0; i!=length-1; i++) msg += String.format("%x, ", manufacturerData[i]);
				Log.d("Marla", "Manufacturer Specific Data:" + msg);
				break;
			}
			}
			index += length - 1;
		}

		return manufacturerData;
	}
	
	/**
	 * System.arraycopy throws IndexOutOfBoundsException if start+length runs past the array, so
	 * callers check the structure length first.
	 */
	private static byte[] extractBytes(byte[] scanRecord, int start, int length) {
	    byte[] bytes = new byte[length];
	    System.arraycopy(scanRecord, start, bytes, 0, length);
	    return bytes;
	}	
}
