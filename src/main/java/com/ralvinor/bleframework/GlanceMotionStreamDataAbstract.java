/*
 * Base type for motion stream samples that expose raw bytes and a parsed form.
 */
package com.ralvinor.bleframework;

public abstract class GlanceMotionStreamDataAbstract 
{
	private GlanceStatus.StreamType mStreamType;
	protected byte[] mRawData;
	
	public abstract byte[] getRawData();
	public abstract Object getParsedData();
	
}
