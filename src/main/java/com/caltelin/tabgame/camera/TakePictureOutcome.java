package com.caltelin.tabgame.camera;

import java.io.File;
import java.io.Serializable;

/**
 * The file a capture activity wrote and the time it was taken.
 */
public class TakePictureOutcome implements Serializable {
	private static final long serialVersionUID = 1L;
	private final File file;
	private final int orientation;
	private final long timeStamp;

	public TakePictureOutcome(File file, int orientation, long timeStamp) {
		this.file = file;
		this.orientation = orientation;
		this.timeStamp = timeStamp;
	}

	public File getFile() {
		return file;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
