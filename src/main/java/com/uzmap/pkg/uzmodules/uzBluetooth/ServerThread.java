package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Listens for ClientThread links one at a time and reads what each sends: name, header (type,
 * size) and body, again and again. Every chunk is reported as message 3 with a ProgressData;
 * files are saved under downloadDir with the name sent. 555 when a link drops, then it accepts
 * the next one.
 */
public class ServerThread extends Thread {
	private static final String SERVICE_NAME = "UzBlueTooth";
	private static final int BUFFER_SIZE = 1024 * 4;
	static final int MSG_PROGRESS = 3;
	static final int MSG_DISCONNECTED = 555;

	private final BluetoothAdapter adapter;
	private final Handler handler;
	private final String downloadDir;
	private volatile BluetoothServerSocket serverSocket;
	private volatile BluetoothSocket socket;
	private volatile boolean canceled;

	public ServerThread(BluetoothAdapter adapter, Handler handler, String downloadDir) {
		this.adapter = adapter;
		this.handler = handler;
		this.downloadDir = downloadDir;
	}

	@Override
	public void run() {
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, Utils.SERVICE_UUID);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		while (!canceled) {
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				break;
			}
			try {
				receive(new DataInputStream(socket.getInputStream()));
			} catch (IOException e) {
				// the link dropped
			}
			close(socket);
			if (!canceled) {
				handler.sendEmptyMessage(MSG_DISCONNECTED);
			}
		}
	}

	private void receive(DataInputStream in) throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];
		while (true) {
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			int type = in.readInt();
			int totalSize = in.readInt();
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			OutputStream file = null;
			if (type != 0) {
				File dir = new File(downloadDir);
				dir.mkdirs();
				// Only the last part of the name, so a sent name cannot leave the folder.
				file = new FileOutputStream(new File(dir, new File(new String(name)).getName()));
			}
			try {
				int remaining = totalSize;
				while (remaining > 0) {
					int n = in.read(buf, 0, Math.min(buf.length, remaining));
					if (n < 0) {
						throw new EOFException();
					}
					remaining -= n;
					byte[] strData = null;
					if (file != null) {
						file.write(buf, 0, n);
					} else {
						str.write(buf, 0, n);
						strData = str.toByteArray();
					}
					handler.obtainMessage(MSG_PROGRESS, new ProgressData(type, strData, totalSize, remaining))
							.sendToTarget();
				}
			} finally {
				if (file != null) {
					file.close();
				}
			}
		}
	}

	public void cancel() {
		canceled = true;
		close(serverSocket);
		close(socket);
		// Also wakes a blocked accept or read where closing alone does not.
		interrupt();
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
