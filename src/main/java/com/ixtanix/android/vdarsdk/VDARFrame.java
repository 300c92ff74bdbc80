/*
 * Holds one camera frame for the engine in two forms. One is an optional direct ByteBuffer in
 * native byte order for the full frame data. The other is a width*height byte array holding one
 * byte per pixel. The constructor sizes the array and allocates the direct buffer only when asked.
 * setStandardBufferFromImage fills the array from the first plane of an android.media.Image,
 * dropping any padding at the end of each row.
 */
package com.ixtanix.android.vdarsdk;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VDARFrame {

	/**
	 *  Format of an incoming frame from the camera.
	 */
	public static enum VDARFrameFormat {
		YV12Format, NV12Format, DirectFormat
	}

	/**
	 * Buffer for inner native engine.
	 */
	private ByteBuffer yuvPlanes = null; 
	
	/**
	 * Buffer holding the first image plane, one byte per pixel, row by row.
	 */
	private byte[] standardBuffer = null;
	
	private int width = 0;
	private int height = 0;
		
	/**
	 * Defines the frame format. DirectFormat by default.
	 */
	private VDARFrameFormat frameFormat = VDARFrameFormat.DirectFormat; 

	public VDARFrameFormat getFrameFormat() {
		return frameFormat;
	}

	public void setFrameFormat(VDARFrameFormat frameFormat) {
		this.frameFormat = frameFormat;
	}

	public ByteBuffer getFrameBuffer() {
		return yuvPlanes;
	}
	
	public void setFrameBuffer(ByteBuffer yuvPlanes) {
		this.yuvPlanes = yuvPlanes;
	}

	public int getWidth() {
		return width;
	}

	public byte[] getStandardBuffer() {
		return standardBuffer;
	}
	
	public void setStandardBuffer(byte[] buffer) {
		this.standardBuffer = buffer;
	}
	
	public int getHeight() {
		return height;
	}
	
	public VDARFrame(int width, int height, int bufferSize, VDARFrameFormat frameFormat, boolean instantiateBuffer) {
		this.frameFormat = frameFormat;
		this.width = width;
		this.height = height;

		// One byte per pixel: 640x480 gives 307200 bytes.
		this.standardBuffer = new byte[width*height];
		
		// Without instantiation the buffer stays null until setFrameBuffer supplies one.
		if (instantiateBuffer) {
			yuvPlanes = ByteBuffer
					.allocateDirect(bufferSize)
					.order(ByteOrder.nativeOrder());
		} else {
			yuvPlanes = null;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setStandardBufferFromImage(Image image) {
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer buffer;
		int pixelStride, rowStride, rowPadding;
		buffer = planes[0].getBuffer();
		pixelStride = 1;
		rowStride = image.getPlanes()[0].getRowStride();
		// Bytes after the pixels of each row; for example, width 640 with rowStride 704 gives 64.
		rowPadding = rowStride - pixelStride * width;
		// With no padding, the plane is copied in one call of width*height bytes.
		if(rowPadding == 0){
			buffer.get(standardBuffer);	
		}
		else {
			buffer.get(standardBuffer, 0, width);
			// Padding is skipped before each row from the second onward, so row i lands at offset
			// width*i and the last row's padding is never read.
			for (int i = 1; i < height; i++) {
				buffer.position(buffer.position() + rowPadding);
				buffer.get(standardBuffer, width*i, width);
			}
		}
	}
	
	
}
