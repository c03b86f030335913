package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Connects to the server thread of the picked device and writes, in the order they are handed
 * over, a name (111), a header (333) and the body; all three go through incomingHandler's queue.
 * Tells the module's handler 1 when connected and 81 when the connection fails.
 */
public class ClientThread extends Thread {
	private static final int SEND_FILE_NAME = 111;
	private static final int SEND_HEADER = 333;
	private static final int SEND_BODY = 222;
	static final int MSG_CONNECTED = 1;
	static final int MSG_CONNECT_FAILED = 81;

	private final BluetoothDevice device;
	private final Handler handler;
	private volatile BluetoothSocket socket;
	private volatile boolean canceled;
	private OutputStream out;
	/** Runs on this thread's Looper; set before the connection is made. */
	public volatile Handler incomingHandler;

	public ClientThread(BluetoothDevice device, Handler handler) {
		this.device = device;
		this.handler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		incomingHandler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case SEND_FILE_NAME:
						byte[] name = (byte[]) msg.obj;
						out.write(Utils.intToByteArray(name.length));
						out.write(name);
						break;
					case SEND_HEADER:
						out.write(msg.getData().getByteArray("type"));
						out.write(msg.getData().getByteArray("fileSize"));
						break;
					case SEND_BODY:
						out.write((byte[]) msg.obj);
						break;
					}
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		try {
			socket = device.createRfcommSocketToServiceRecord(Utils.SERVICE_UUID);
			if (canceled) {
				throw new IOException("canceled");
			}
			socket.connect();
			out = socket.getOutputStream();
		} catch (IOException e) {
			if (!canceled) {
				handler.sendEmptyMessage(MSG_CONNECT_FAILED);
			}
			cancel();
			return;
		}
		handler.sendEmptyMessage(MSG_CONNECTED);
		Looper.loop();
	}

	/**
	 * Queues len bytes of buf behind the name and header sent before; buf may be reused at once.
	 */
	public void write(byte[] buf, int len) {
		byte[] copy = new byte[len];
		System.arraycopy(buf, 0, copy, 0, len);
		incomingHandler.obtainMessage(SEND_BODY, copy).sendToTarget();
	}

	/**
	 * Like cancel, once the writes queued so far are done.
	 */
	public void cancelAfterWrites() {
		Handler h = incomingHandler;
		if (h == null || !h.post(this::cancel)) {
			cancel();
		}
	}

	public void cancel() {
		canceled = true;
		Handler h = incomingHandler;
		if (h != null) {
			h.getLooper().quit();
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
