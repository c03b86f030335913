package com.uzmap.pkg.uzmodules.uzBluetooth;

/**
 * One received chunk as the server thread reports it (message 3).
 */
public class ProgressData {
	/** 0 string, 1 file, 2 picture, 3 video. */
	public int type;
	/** For strings, every byte received so far; null for files. */
	public byte[] strData;
	public int totalSize;
	public int remainingSize;

	public ProgressData() {
	}

	public ProgressData(int type, byte[] strData, int totalSize, int remainingSize) {
		this.type = type;
		this.strData = strData;
		this.totalSize = totalSize;
		this.remainingSize = remainingSize;
	}
}
