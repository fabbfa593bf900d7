/*
 * Shows WiFi, Bluetooth and airplane-mode toggles and mirrors system state into them.
 * startListening reads each current state, then registers receivers on the service for WiFi and
 * Bluetooth changes; stopListening and release unregister whichever receivers are held. Clicks
 * toggle WiFi through WifiManager and Bluetooth through the default adapter. A click on airplane
 * mode opens wireless settings and collapses the panel; airplane state is read only when listening
 * starts.
 */
package com.library.controlcenter.service.tiles;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.library.controlcenter.R;
import com.library.controlcenter.service.ControlCenterView;
import com.library.controlcenter.service.ControlService;
import com.library.controlcenter.util.IntentFactory;
import com.library.controlcenter.views.ToolbarStateView;

/**
 * Controls WiFi, Bluetooth and airplane modes
 */
public class ConnectivityTile extends Tile.BaseTile implements View.OnClickListener, ControlService.Releasable {

    private final ToolbarStateView wifiToggle;
    private final ToolbarStateView bluetoothToggle;
    private final ToolbarStateView airplaneToggle;

    private WifiManager wifiManager;

    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver bluetoothReceiver;

    public ConnectivityTile(ControlCenterView host) {
        super(host);
        wifiToggle = findView(R.id.control_round_wifi);
        bluetoothToggle = findView(R.id.control_round_bluetooth);
        airplaneToggle = findView(R.id.control_round_airplane);

        wifiToggle.setOnClickListener(this);
        bluetoothToggle.setOnClickListener(this);
        airplaneToggle.setOnClickListener(this);

        getService().addListener(this);
        // The WiFi service is obtained from the application context rather than the tile's
        // context.
        wifiManager = (WifiManager) getContext().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public void startListening() {
        registerWifi();
        registerBluetooth();
        airplaneToggle.setState(isAirplaneModeOn());
    }

    @Override
    public void stopListening() {
        unregisterReceivers();
    }

    @Override
    public void release() {
        unregisterReceivers();
    }

    private void registerWifi() {
        // The toggle is set from the current state before the receiver exists, so it is correct
        // even if no broadcast follows.
        wifiToggle.setState(wifiManager.isWifiEnabled());

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // WifiReceiver ignores the action, so any of these three broadcasts re-reads
        // isWifiEnabled.
        filter.addAction("wifi_state");
        wifiReceiver = new WifiReceiver();
        getService().registerReceiver(wifiReceiver, filter);
    }

    private void toggleWifi() {
        boolean wifiEnabled = wifiManager.isWifiEnabled();

        // This only requests the change; WifiReceiver sets the toggle from isWifiEnabled when the
        // state broadcasts arrive.
        wifiManager.setWifiEnabled(!wifiEnabled);

        Log.e("ConnectionListener", "setWiFi state: " + wifiEnabled);
        wifiToggle.setState(wifiEnabled);
    }

    private void registerBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, bluetoothReceiver stays null, which unregisterReceivers
        // tolerates.
        if (adapter == null) {
            return;
        }

        updateBluetoothState(adapter.getState());

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothReceiver = new BluetoothReceiver();
        getService().registerReceiver(bluetoothReceiver, filter);
    }

    private void updateBluetoothState(int state) {
        // Turning on already counts as on, while turning off shows off; for example
        // STATE_TURNING_ON lights the toggle.
        bluetoothToggle.setState(state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON);
    }

    private void toggleBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(getContext(), "Error retrieving bluetooth adapter", Toast.LENGTH_LONG).show();
        } else {
            // enable and disable start the switch; BluetoothReceiver later sets the toggle from
            // the reported state.
            if (adapter.isEnabled()) {
                adapter.disable();
            } else {
                adapter.enable();
            }
            bluetoothToggle.setState(adapter.isEnabled());
        }
    }

    /**
     * Settings.Global needs API 17, as the annotation marks. A missing value counts as off.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isAirplaneModeOn() {
        return Settings.Global.getInt(getContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the three toggle fields.
        if (v == wifiToggle) {
            toggleWifi();
        } else if (v == airplaneToggle) {
            getContext().startActivity(IntentFactory.createWirelessSettingsIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            host.collapse();
        } else if (v == bluetoothToggle) {
            toggleBluetooth();
        }
    }

    private void unregisterReceivers() {
        // Each receiver is cleared after unregistering, so repeated stop or release calls are
        // harmless.
        if (wifiReceiver != null) {
            getService().unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
        if (bluetoothReceiver != null) {
            getService().unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            wifiToggle.setState(wifiManager.isWifiEnabled());
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra is treated as STATE_OFF, which clears the toggle.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                updateBluetoothState(state);
            }
        }
    }
}
