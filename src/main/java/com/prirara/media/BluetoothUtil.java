/*
 * Starts and stops Bluetooth SCO audio through AudioManager so that recording can use a Bluetooth
 * headset. One lazily created instance, bound to the application context, is shared. openSco
 * starts SCO and registers an inner receiver for SCO state updates. That receiver turns SCO
 * routing on once the link connects and restarts SCO after a disconnect. closeSco turns routing
 * off, stops SCO and unregisters the receiver while the sco flag is still set.
 */
package com.prirara.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class BluetoothUtil {
	private String TAG = "BluetoothUtil";
	private AudioManager mAudioManager = null;
	private static BluetoothUtil mBluetoothUtil = null;
	private Context mContext = null;
	private boolean sco = false;

	/**
	 * Not synchronized: the first call creates the instance, which keeps only the application
	 * context, so an Activity context passed in is not retained.
	 */
	public static BluetoothUtil getInstance(Context context) {
		if (mBluetoothUtil == null) {
			mBluetoothUtil = new BluetoothUtil(context.getApplicationContext());
		}
		return mBluetoothUtil;
	}

	private BluetoothUtil(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private BluetoothStateBroadcastReceive mBluetoothStateBroadcastReceive = null;

	/**
	 * 打开蓝牙SCO音频
	 * 
	 * @param state
	 *            0:仅在耳机已连接时打开
	 */
	public void openSco(int state) {
		/**
		 * 判断系统是否支持非通话状态下的蓝牙SCO
		 */
		if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
			Log.e(TAG, "系统不支持蓝牙录音");
			return;
		}
		// Only state 0 checks the headset profile; any other value, such as the 2 that
		// MediaAudioSourceMic passes on an ACL connect, starts SCO without that check.
		if (state == 0) {
			int headset = BluetoothAdapter.getDefaultAdapter()
					.getProfileConnectionState(BluetoothProfile.HEADSET);

			Log.e(TAG, "headset->" + headset);

			// With state 0 nothing starts unless a headset is connected.
			if (headset != BluetoothProfile.STATE_CONNECTED) {
				return;
			}
		}

		// The sco flag tells closeSco that the receiver registered below still needs
		// unregistering.
		if (!sco) {
			sco = true;
		}

		mAudioManager.startBluetoothSco();
		// The receiver object is created once and reused by later openSco calls.
		if (mBluetoothStateBroadcastReceive == null) {
			mBluetoothStateBroadcastReceive = new BluetoothStateBroadcastReceive();
		}
		mContext.registerReceiver(mBluetoothStateBroadcastReceive,
				new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
	}

	/**
	 * 关闭蓝牙音频流
	 */
	public void closeSco() {
		// The SCO state is read only for the log line.
		boolean bluetoothScoOn = mAudioManager.isBluetoothScoOn();
		Log.e(TAG, "closeSco bluetoothScoOn=" + bluetoothScoOn);
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.stopBluetoothSco();

		if (sco) {
			sco = false;
			if (mBluetoothStateBroadcastReceive != null) {
				mContext.unregisterReceiver(mBluetoothStateBroadcastReceive);
				mBluetoothStateBroadcastReceive = null;
			}
		}
	}

	/**
	 * 监听蓝牙SCO音频的状态
	 * 
	 */
	public class BluetoothStateBroadcastReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int scoAudioState = intent.getIntExtra(
					AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
			mAudioManager.isBluetoothScoOn();
			// Once the SCO link reports connected, audio is routed over it and the receiver
			// removes itself; clearing sco stops closeSco from unregistering it again, which would
			// throw IllegalArgumentException.
			if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState) {
				Log.e(TAG, "onReceive success!");
				mAudioManager.setBluetoothScoOn(true);
				sco = false;
				mContext.unregisterReceiver(this);
			} else if (scoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
				// 断开后稍等再重新连接
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mAudioManager.startBluetoothSco();
			}

		}
	}


}
