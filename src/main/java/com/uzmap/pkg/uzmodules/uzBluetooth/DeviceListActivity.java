/*
 * Shows each bonded Bluetooth device as its name and address on two lines, and returns the address
 * of the tapped row to the caller. Names go to the list adapter and addresses to a parallel list
 * in the same order, so a row's position indexes its address.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mivaro.live.magic_live_ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices; picking one finishes with RESULT_OK and its address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private final List<String> addresses = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before anything else, so leaving the screen without a tap hands back RESULT_CANCELED
		// with no address.
		setResult(Activity.RESULT_CANCELED);

		ArrayAdapter<String> names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter, which is the case on hardware without Bluetooth, or with no bonded set,
		// the list stays empty.
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				names.add(device.getName() + "\n" + device.getAddress());
				// Kept in step with names, so that position in the click handler picks the
				// matching address.
				addresses.add(device.getAddress());
			}
		}
		ListView list = findViewById(R.id.paired_devices);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
}
