package com.ralvinor.bleframework;

/**
 * The RAW motion stream: the bytes as the device sent them, which are also their parsed form.
 */
public class GlanceMotionStreamRawData extends GlanceMotionStreamDataAbstract
{
	@Override
	public byte[] getRawData() {
		return mRawData;
	}

	@Override
	public Object getParsedData() {
		return mRawData;
	}
}
