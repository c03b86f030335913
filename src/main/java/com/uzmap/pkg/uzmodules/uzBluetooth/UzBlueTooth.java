/*
 * Connects JavaScript calls to a Bluetooth link that both sends and receives. connect checks the
 * adapter and asks the user to turn it on if it is off. It then starts a ServerThread for incoming
 * data and opens the device picker, and the picked address starts a ClientThread. send wraps a
 * string or a file in a stream, queues its name and header on the client thread's handler, and
 * writes the body from a background thread while sending progress to JavaScript. Three handlers
 * carry the state: handler opens the picker, clientHandler reacts to connect results and to the
 * stored send context, and serverHandler turns received data into callbacks on the connect
 * context.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UzBlueTooth extends UZModule {
	// Intent 请求码
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Each request code sends the result to a different branch of onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	/**
	 * Remembered from the picker so that later sends can reconnect to the same device without
	 * asking again.
	 */
	private BluetoothDevice device;
	/**
	 * These what-codes label messages posted to clientThread.incomingHandler, the name first and
	 * then the header.
	 */
	private static final int SEND_FILE_NAME = 111;
	private static final int SEND_HEADER = 333;
	 private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
     /**
      * Set to true right after a device is picked, and reset to false at the end of every send. It
      * decides whether a send goes out at once or reconnects first.
      */
     private boolean isConnect;
     private String downLoadPath;
     /**
      * Used only to decode received strings. A connect call that passes codeType replaces it.
      */
     private String charset = "UTF-8";
	public UzBlueTooth(UZWebView webView) {
		super(webView);
	}

	private ClientThread clientThread;
	/** Queues the last send's body on clientThread. */
	private Thread sendThread;
	private ServerThread serverThread;
	private BluetoothAdapter adapter;
	/**
	 * The context of the latest connect call. Server progress and the send thread's progress both
	 * report through it.
	 */
	private UZModuleContext moduleContext;

	@UzJavascriptMethod
	public void jsmethod_connect(final UZModuleContext moduleContext) {
		// Stored first, because received data arrives later and is reported through this context.
		this.moduleContext = moduleContext;
		if(!moduleContext.isNull("codeType")){
			charset = moduleContext.optString("codeType");
		}
		// Received files are reported to JavaScript under this path, the public Downloads
		// directory.
		downLoadPath = new File(Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(mContext, "手机不支持蓝牙功能", Toast.LENGTH_SHORT).show();
			// Returns without calling back to JavaScript; only a toast tells the user.
			return;
		}

		// 如果蓝牙没有打开，就打开
		if (!adapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}else{
			// Enabling Bluetooth from the dialog starts the server thread in onActivityResult,
			// then goes to device selection.
			init();
		    Message msg= new Message();
		    msg.what = 0;
		    handler.sendMessage(msg);
		}
	}

	/**
	 * progressData is created only once, but the server socket restarts on every call.
	 */
	private void init() {
		// 初始接收进度数据
		if (progressData == null)
			progressData = new ProgressData();
		// 开启服务端
		initSorket();
	}
	@Override
	protected void onClean() {
		stop();
	}
	private void initSorket() {
		// Cancels any existing client and server threads before a new server starts, so a repeated
		// connect leaves one of each at most.
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}

		serverThread = new ServerThread(adapter, serverHandler,downLoadPath);
		serverThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:

			// 用户选择连接设备，返回data中的地址
			if (resultCode == Activity.RESULT_OK) {

				// 拿到在bluetoothList中的，被选中的，设备的ＭＡＣ地址
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

				// A previous client thread is cancelled before the new one replaces it.
				device = adapter.getRemoteDevice(address);

				if (clientThread != null) {
					clientThread.cancel();
				}
				if(device!=null){
					clientThread = new ClientThread(device, clientHandler);
					clientThread.start();
					// Marks a fresh pairing, so the coming MSG_CONNECTED only shows a toast and
					// the next send goes out over this link at once.
					isConnect = true;
				}

			}
			break;

		case REQUEST_ENABLE_BT:

			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(mContext, "蓝牙打开成功", Toast.LENGTH_SHORT).show();
				init();

			    Message msg= new Message();
			    msg.what = 0;
			    handler.sendMessage(msg);
			} else {

				Toast.makeText(mContext, "蓝牙打开失败", Toast.LENGTH_SHORT).show();
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true for null, for an empty sequence, or when every character is whitespace; for
	 * example "  \t" gives true.
	 */
	public boolean isBlank(CharSequence cs) {
        int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

	/**
	 * 停止二个线程
	 */
	public void stop() {
		// Fields are nulled after cancel, so the next initSorket or send builds new threads.
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// What 0 opens the device list; the result comes back as REQUEST_CONNECT_DEVICE.
			case 0:
				Intent serverIntent = new Intent(mContext, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				break;

			default:
				break;
			}

		}
	};

    @UzJavascriptMethod
	public void jsmethod_send(final UZModuleContext moduleContext) {

    	// Posts what 444 before any reconnect, so clientHandler stores this context ahead of the
    	// MSG_CONNECTED that the new client thread sends later, and that send uses this call's
    	// data.
    	Message msg = new Message();
    	msg.what =444;
    	msg.obj = moduleContext;
    	clientHandler.sendMessage(msg);
    	if(!isConnect){
    		if (clientThread != null) {
    			// The old link closes once the last send's body, all queued first, is written.
    			try {
    				if (sendThread != null) sendThread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			clientThread.cancelAfterWrites();
    		}
    		// When no device has been picked yet, nothing is sent and no client thread starts.
    		if(device!=null){
    			clientThread = new ClientThread(device, clientHandler);
    			clientThread.start();
    		}

    	}else{
	    	String typeName = moduleContext.optString("type");
	    	int type = 0;
	    	if (!TextUtils.isEmpty(typeName)) {
				// A one-character type is parsed as a digit, so "2" gives 2. Longer names map
				// string, file, picture and video to 0 to 3. Any other name keeps 0 and is sent as
				// a string.
				if (typeName.length() == 1) {
					type = Integer.valueOf(typeName);
				}else {
					if (typeName.equals("string")) {
						type = 0;
					}else if (typeName.equals("file")) {
						type = 1;
					}else if (typeName.equals("picture")) {
						type = 2;
					}else if (typeName.equals("video")) {
						type = 3;
					}
				}
			}
			//文件名称或者数据内容
			String data = moduleContext.optString("data");

			if (type == 0) {
				InputStream is = toInputStream(data);
				sendData(is, type, data);
			} else if (type == 1 || type == 2 || type == 3) {
				InputStream is = generatePath(data);
				String fileName = data.substring(data.lastIndexOf('/') + 1,
						data.length()).toLowerCase();
				try {
					sendData(is, type, fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}
		// Always reset, so the next send takes the reconnect branch.
		isConnect=false;

	}

	public InputStream toInputStream(String data){
		return new ByteArrayInputStream(data.getBytes());
	}

	private void sendData(final InputStream is, final int type,
			final String name) {
		// Returns quietly when no client thread or incoming handler exists yet.
		if (clientThread == null || clientThread.incomingHandler == null)
			return;

		try {
			// The header's size is the stream's available() count, read before any byte is sent.
			int total = is.available();

			Message nameMessage = new Message();
			nameMessage.what = SEND_FILE_NAME;
			nameMessage.obj = name.getBytes();

			clientThread.incomingHandler.sendMessage(nameMessage);

			Message fileMessage = new Message();
			Bundle headerData = new Bundle();
			headerData.putByteArray("type", Utils.intToByteArray(type));
			headerData.putByteArray("fileSize", Utils.intToByteArray(total));
			fileMessage.setData(headerData);
			fileMessage.what = SEND_HEADER;
			clientThread.incomingHandler.sendMessage(fileMessage);
			sendThread = new Thread() {
				@Override
				public void run() {
					byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
					try {
						int lengthToRead;
						int remaining = lengthToRead = is.available();
						int n;
						// Progress uses the bytes still left. For 10000 bytes in 4096-byte chunks,
						// remaining goes 5904, 1808 and 0, so progress is reported as 40, 81 and
						// 100. An empty stream ends at once with no report.
						while (-1 != (n = is.read(buf))) {
							clientThread.write(buf, n);
							remaining -= n;
							JSONObject ret = new JSONObject();
							double progress = 100 - 1.0 * remaining / lengthToRead * 100;
							ret.put("progress", (int) Math.floor(progress));
							ret.put("message", downLoadPath);
							moduleContext.success(ret, false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			};
			sendThread.start();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public InputStream generatePath(String path) {
		String makeRealPath = UZUtility.makeRealPath(path, super.getWidgetInfo());

		try {
			if (makeRealPath.contains("android_asset")) {
				String fileName = makeRealPath
						.substring(makeRealPath.lastIndexOf('/') + 1,
								makeRealPath.length()).toLowerCase();
				File file = new File(mContext.getExternalCacheDir(), fileName);
				file.getAbsolutePath();
				InputStream in = UZUtility.guessInputStream(makeRealPath);
				copy(in, file);
				return new FileInputStream(file);
			} else if (makeRealPath.contains("file://")) {
				return UZUtility.guessInputStream(substringAfter(makeRealPath, "file://"));
			} else {
				return UZUtility.guessInputStream(makeRealPath);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		// Returns -1 when more than Integer.MAX_VALUE bytes were copied, because the int count
		// would overflow.
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	public String substringAfter(String str, String separator) {
		if (isEmpty(str)) {
			return str;
		}
		if (separator == null) {
			return "";
		}
		int pos = str.indexOf(separator);
		if (pos == -1) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	private void copy(InputStream data, File file) throws IOException {
		OutputStream outStream = null;
		try {
			// Overwrites any existing file. The nested finally closes the output stream even when
			// closing the input throws.
			if (!file.exists()) {
				file.createNewFile();
			}
			outStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = data.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			try {
				if (data != null) {
					data.close();
				}
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		}
	}
	@UzJavascriptMethod
	public void jsmethod_cancel(UZModuleContext moduleContext) {
		this.stop();
	}

	@SuppressLint("HandlerLeak")
	Handler clientHandler = new Handler() {
		// This field belongs to the handler and is not the outer moduleContext. Only what 444 sets
		// it, and it holds the latest send context.
		private UZModuleContext moduleContext;
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case ClientThread.MSG_CONNECT_FAILED: {
				Toast.makeText(mContext, "不能连接设备,请确定客户端已开启。或重启应用", Toast.LENGTH_SHORT).show();
				break;
			}

			case ClientThread.MSG_CONNECTED: { //发送数据
				if(isConnect){
					Toast.makeText(mContext, "已经连接上设备", Toast.LENGTH_SHORT).show();
				}else{
					// This path reads type as an int and does not map names like "file", as the
					// immediate path does.
					int moduleType = moduleContext.optInt("type");
					String data = moduleContext.optString("data");
					if (moduleType== 0) {
						InputStream is = toInputStream(data);
						sendData(is, moduleType, data);
					} else if (moduleType == 1 || moduleType == 2 || moduleType == 3) {
						InputStream is = generatePath(data);
						String fileName = data.substring(data.lastIndexOf('/') + 1,
								data.length()).toLowerCase();
						try {
							sendData(is, moduleType, fileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			}
			// Stores the context before any connect event, so the send on MSG_CONNECTED knows the
			// type and data to send.
			case 444: { //保存发送请求的上下文
				moduleContext = (UZModuleContext) msg.obj;
				break;
			}
			}
		}
	};

	private ProgressData progressData;

	@SuppressLint("HandlerLeak")
	Handler serverHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ServerThread.MSG_PROGRESS: {
				progressData = (ProgressData) msg.obj;
				// Progress comes from the bytes still to arrive: with totalSize 8000 and
				// remainingSize 2000, it is 75.
				double progress = 100 - 1.0 * progressData.remainingSize/ progressData.totalSize * 100;
				int type = progressData.type;

				if (type == 0) {
					try {
						byte[] data = progressData.strData;
						// Text is decoded with the charset from connect. message keeps the raw
						// text and msg a trimmed copy.
						String dataStr = new String(data,charset);
						JSONObject ret = new JSONObject();
						ret.put("message", dataStr);
						ret.put("msg", dataStr.trim());
						ret.put("progress", (int) Math.floor(progress));
					    moduleContext.success(ret, false);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (type == 1 || type == 2 || type == 3) {

					JSONObject ret = new JSONObject();
					try {
						ret.put("progress", (int) Math.floor(progress));

						// File transfers report the Downloads path rather than file contents, in
						// both message and msg.
						ret.put("message", downLoadPath);
						ret.put("msg", downLoadPath);
						moduleContext.success(ret, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				break;
			}
			case ServerThread.MSG_DISCONNECTED:
				Toast.makeText(mContext, "设备连接已断开", Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
}
