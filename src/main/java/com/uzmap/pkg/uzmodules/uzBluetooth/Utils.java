package com.uzmap.pkg.uzmodules.uzBluetooth;

import java.util.UUID;

/**
 * What the client and server threads share: the service UUID and the header encoding.
 */
public class Utils {
	/** Serial port profile; the server listens on it and the client connects to it. */
	static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Big-endian, as DataInputStream.readInt reads it back: 4096 gives {0, 0, 16, 0}.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}
}
