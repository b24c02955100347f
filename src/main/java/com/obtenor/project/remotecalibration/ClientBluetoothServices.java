package com.obtenor.project.remotecalibration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth client of the calibrated device. Connects over the serial port profile and hands each
 * text line the device sends to the current handler.
 */
public class ClientBluetoothServices {
    final String strLogHeader = "ClientBluetooth";
    /**
     * msg.what of one received line, the same value as MainActivity's The_INPUT_OK.
     */
    private static final int The_INPUT_OK = 1;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context m_context;
    /**
     * Volatile: swapped from the main thread while the reader thread runs.
     */
    private volatile Handler m_hLineHandler = null;
    private volatile BluetoothSocket m_btSocket = null;

    public ClientBluetoothServices(Context context) {
        m_context = context;
    }

    /**
     * Each later line goes to handler. null drops lines.
     */
    public void setHandler(Handler handler) {
        m_hLineHandler = handler;
    }

    public void clientBluetoothEnable() {
        BluetoothAdapter adapter = ((BluetoothManager) m_context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        BluetoothDevice device = GlobalRefData.getBtDevice();
        if (device == null && GlobalRefData.getBDA() != null) {
            device = adapter.getRemoteDevice(GlobalRefData.getBDA());
        }
        if (device == null) {
            // No device held yet: the paired devices are remembered and the first is taken.
            Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
            String[] modules = new String[bondedDevices.size()];
            int i = 0;
            for (BluetoothDevice bonded : bondedDevices) {
                modules[i++] = bonded.getAddress();
            }
            GlobalRefData.setBtModuleList(modules);
            device = bondedDevices.iterator().next();
            GlobalRefData.setBDA(device.getAddress());
            GlobalRefData.setName(device.getName());
            GlobalRefData.setBtDevice(device);
        }

        final BluetoothDevice btDevice = device;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_btSocket = btDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    m_btSocket.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(m_btSocket.getInputStream()));
                    String strLine;
                    while ((strLine = reader.readLine()) != null) {
                        Handler handler = m_hLineHandler;
                        if (handler != null) {
                            handler.obtainMessage(The_INPUT_OK, strLine).sendToTarget();
                        }
                    }
                } catch (IOException e) {
                    Log.e(strLogHeader, "Bluetooth connection ended", e);
                }
            }
        }).start();
    }

    public void OutBLEStr(String str) {
        try {
            m_btSocket.getOutputStream().write(str.getBytes());
        } catch (IOException e) {
            Log.e(strLogHeader, "Bluetooth write failed", e);
        }
    }
}
