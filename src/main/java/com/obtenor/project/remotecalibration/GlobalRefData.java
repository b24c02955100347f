/*
 * Keeps process-wide static values: a Bluetooth address, a name, a device object and a list of
 * module strings, each reached through a static setter and getter pair. Because everything is
 * static, one value is shared by every caller for the life of the process. Each getter returns
 * null until its setter has run. No method here reads or writes the preferences field, units,
 * region or iState.
 */
package com.obtenor.project.remotecalibration;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

public class GlobalRefData {
    public static enum UNIT {
        metric, imperial;
    }
    public static class UserInfo {
        protected static String region;
    }

    private static class HostInfo {
        private static String strBDA = null;
        private static String strName = null;
        private static BluetoothDevice device = null;
    }
    private static class CallInfo {
        private static int iState = 0;
    }

    static SharedPreferences bluetoothShardLink;
    public static UNIT units;
    public static void setBDA (String strSetBDA) {
        HostInfo.strBDA = strSetBDA;
    }

    public static String getBDA () {
        return HostInfo.strBDA;
    }

    public static void setName (String strSetName) {
        HostInfo.strName = strSetName;
    }

    public static String getName () {
        return HostInfo.strName;
    }

    public static void setBtDevice (BluetoothDevice btDevice) {
        HostInfo.device = btDevice;
    }

    public static BluetoothDevice getBtDevice () {
        return HostInfo.device;
    }

    public static void setBtModuleList (String[] modules) { listBDA = modules; }

    public static String[] getBtModuleList () {
        return listBDA;
    }

    /**
     * setBtModuleList stores the caller's array itself and makes no copy, so later changes to that
     * array show through getBtModuleList.
     */
    private static String[] listBDA;
}
