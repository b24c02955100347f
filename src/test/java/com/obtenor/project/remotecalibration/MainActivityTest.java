/*
 * Robolectric tests of MainActivity's four seek bars with their value texts and plus and minus
 * buttons, the about dialog, the location permission request and the Bluetooth line protocol. Each
 * test starts from cleared static state and a freshly set-up activity. Bluetooth tests register
 * bonded devices on the shadow adapter and press connect. They then play the device through the
 * shadow socket's input feeder and output sink. Replies travel through the client's reader thread
 * and the main looper, so waitFor polls with short sleeps and looper idles.
 */
package com.obtenor.project.remotecalibration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Entry i of each of the four arrays belongs to the same channel: bar, value text, plus button
     * and minus button.
     */
    private static final int[] BARS = {R.id.seekBar1, R.id.seekBar2, R.id.seekBar3, R.id.seekBar4};
    private static final int[] TEXTS = {R.id.textView2, R.id.textView4, R.id.textView6, R.id.textView8};
    private static final int[] PLUS = {R.id.button3, R.id.button5, R.id.button7, R.id.button9};
    private static final int[] MINUS = {R.id.button4, R.id.button6, R.id.button8, R.id.button10};

    private final BluetoothAdapter adapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Bytes written here reach the app's socket input stream, where the reader thread reads them
     * as lines.
     */
    private PipedOutputStream device;
    /**
     * Reads what the app wrote to its socket output stream.
     */
    private PipedInputStream fromApp;

    /** MainActivity's client and flags and GlobalRefData are static and outlive a test. */
    @Before
    public void resetStatics() throws Exception {
        // The fields are static, so set(null, ...) needs no instance. Boolean flags become false
        // and the client becomes null.
        for (String name : new String[] {"g_mBtClient", "g_bBtConnected", "g_bPortEnable"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        // A null device and a null address make clientBluetoothEnable fall back to the first
        // bonded device.
        GlobalRefData.setBDA(null);
        GlobalRefData.setName(null);
        GlobalRefData.setBtDevice(null);
        GlobalRefData.setBtModuleList(null);
        // The activity is created after the reset so that it sees the cleared state.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String text(int index) {
        return ((TextView) activity.findViewById(TEXTS[index])).getText().toString();
    }

    private SeekBar bar(int index) {
        return activity.findViewById(BARS[index]);
    }

    @Test
    public void textsShowBarValuesAtStartAndFollowTheBar() {
        for (int i = 0; i < 4; i++) {
            assertEquals("0", text(i));
            bar(i).setProgress(10 + i);
            assertEquals(String.valueOf(10 + i), text(i));
        }
    }

    @Test
    public void plusAndMinusStepByOneAndStopAtTheEnds() {
        for (int i = 0; i < 4; i++) {
            activity.findViewById(MINUS[i]).performClick();
            // Minus at 0 leaves the bar at 0, so the lower end clamps.
            assertEquals(0, bar(i).getProgress());
            activity.findViewById(PLUS[i]).performClick();
            assertEquals(1, bar(i).getProgress());
            assertEquals("1", text(i));
            bar(i).setProgress(bar(i).getMax());
            activity.findViewById(PLUS[i]).performClick();
            // Plus at the maximum keeps the maximum, so the upper end clamps too.
            assertEquals(bar(i).getMax(), bar(i).getProgress());
            activity.findViewById(MINUS[i]).performClick();
            assertEquals(String.valueOf(bar(i).getMax() - 1), text(i));
        }
    }

    @Test
    public void exitWithoutClientSaysConnectionLostAndCloses() {
        // No client is held after the reset, so exit has no socket to write to. It only toasts and
        // finishes.
        activity.findViewById(R.id.button2).performClick();
        assertEquals("BT Connection lost", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsNameVersionAndVendorAndDoneCloses() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
        Dialog about = ShadowDialog.getLatestDialog();
        String shown = ((TextView) about.findViewById(R.id.abouttext)).getText().toString();
        assertEquals("Remote Calibration Version 1.0\nhttp://www.vendor.example\nVendor Copyright(c) Reserved", shown);
        about.findViewById(R.id.button_done).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void locationIsAskedUntilGrantedAndRefusalCloses() {
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A result with no permissions in it leaves the screen open. Only an explicit denial
        // closes it.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the permission is granted, a new activity makes no request.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    private BluetoothDevice pair(String... addresses) {
        // The insertion order is kept, so the first address is the device that
        // clientBluetoothEnable takes from the bonded set's iterator.
        LinkedHashSet<BluetoothDevice> devices = new LinkedHashSet<>();
        for (String address : addresses) {
            BluetoothDevice bonded = adapter.getRemoteDevice(address);
            shadowOf(bonded).setName("Module " + address);
            devices.add(bonded);
        }
        shadowOf(adapter).setBondedDevices(devices);
        return devices.iterator().next();
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // This polls at most 500 times at 10 ms each, about five seconds. Each idle runs messages
        // the reader thread posted to the main looper. The assert after the loop fails if the
        // condition never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void send(String... lines) throws IOException {
        for (String line : lines) {
            // The newline is needed because the client reads with readLine. A line without one is
            // never handed on.
            device.write((line + "\n").getBytes());
        }
        device.flush();
    }

    /** What the app wrote to the device since the last call. */
    private String fromApp() {
        try {
            // Only bytes already available are read, so this never blocks. An empty string means
            // nothing has been written yet.
            byte[] bytes = new byte[fromApp.available()];
            fromApp.read(bytes);
            return new String(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends lines as the device and checks what the app answers. */
    private void expectReply(String expected, String... lines) throws Exception {
        send(lines);
        StringBuilder reply = new StringBuilder();
        // Replies can arrive in pieces, so they are accumulated until the reply is as long as
        // expected. The exact comparison then catches wrong or extra text.
        waitFor(() -> reply.append(fromApp()).length() >= expected.length());
        assertEquals(expected, reply.toString());
    }

    private void clickConnect() throws Exception {
        activity.findViewById(R.id.button).performClick();
        // Runs the main-thread work the click posted before the test takes the socket ends.
        shadowOf(getMainLooper()).idle();
        // The stand-in radio gives one socket a test, whatever the device.
        BluetoothSocket socket = adapter.getRemoteDevice("00:00:00:00:00:00")
            .createRfcommSocketToServiceRecord(UUID.randomUUID());
        device = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
    }

    /** Connects as a person would; the device sends a query before it reports ready. */
    private void connect() throws Exception {
        clickConnect();
        send("<getTotMinVRviaBT>", "<READY>");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void connectWaitsForReadyThenHandsLinesToThePort() throws Exception {
        pair("00:11:22:33:44:01");
        clickConnect();
        // Connect is disabled while the wait dialog is up.
        assertFalse(activity.findViewById(R.id.button).isEnabled());
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertEquals("Please wait...", shadowOf(wait).getMessage());

        send("<getTotMinVRviaBT>", "<READY>");
        waitFor(() -> !wait.isShowing());
        // The query sent before READY got no answer. The same query after READY is answered with
        // the first bar's value, 0.
        assertEquals("", fromApp());
        expectReply("<tot_min,0>", "<getTotMinVRviaBT>");
    }

    @Test
    public void backLeavesTheWaitAndConnectCanBePressedAgain() throws Exception {
        pair("00:11:22:33:44:01");
        clickConnect();
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        wait.onBackPressed();
        // The button is re-enabled through the looper, so this waits instead of checking at once.
        waitFor(() -> activity.findViewById(R.id.button).isEnabled());
        assertFalse(wait.isShowing());
    }

    @Test
    public void queriesAreAnsweredWithTheShownValues() throws Exception {
        pair("00:11:22:33:44:01");
        connect();
        for (int i = 0; i < 4; i++) {
            bar(i).setProgress(i + 1);
        }
        // Queries are matched ignoring case and a leading space. Bars set to 1 through 4 come back
        // in the order asked.
        expectReply("<tot_min,1><tot_max,2><oil_min,3><oil_max,4>",
            "<getTotMinVRviaBT>", "<GETTOTMAXVRVIABT>", " <getoilminvrviabt>", "<getOilMaxVRviaBT>");
    }

    @Test
    public void aRecreatedScreenAnswersTheQueries() throws Exception {
        pair("00:11:22:33:44:01");
        connect();
        // The client and connection flag are static, so the recreated screen still receives lines
        // and answers from its own bars.
        activity = controller.recreate().get();
        bar(0).setProgress(7);
        expectReply("<tot_min,7>", "<getTotMinVRviaBT>");
    }

    @Test
    public void valueSetTakesExactlyFourFields() throws Exception {
        pair("00:11:22:33:44:01");
        connect();
        // A line of exactly four numbers sets all four bars, and spaces around a number are
        // allowed. The query afterwards confirms that tot_min is 10.
        expectReply("<tot_min,10>", "<10, 90,5,80>", "<getTotMinVRviaBT>");
        // Three fields, an empty line, or a field that is not a number each change nothing, so
        // tot_min stays 10.
        expectReply("<tot_min,10>", "<1,2,3>", "<getTotMinVRviaBT>");
        expectReply("<tot_min,10>", "", "<10,x,5,80>", "<getTotMinVRviaBT>");
        int[] expected = {10, 90, 5, 80};
        for (int i = 0; i < 4; i++) {
            // The bars and texts still hold 10, 90, 5 and 80 from the first line.
            assertEquals(expected[i], bar(i).getProgress());
            assertEquals(String.valueOf(expected[i]), text(i));
        }
    }

    @Test
    public void finishFromTheDeviceClosesTheScreen() throws Exception {
        pair("00:11:22:33:44:01");
        connect();
        // FINISH is acknowledged with "<>" and closes the screen.
        expectReply("<>", "<FINISH>");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitWithClientTellsTheDeviceAndCloses() throws Exception {
        pair("00:11:22:33:44:01");
        connect();
        activity.findViewById(R.id.button2).performClick();
        // The exit message is checked without waiting, because the write happens during the click
        // itself.
        assertEquals("<ExitBTCalMode>", fromApp());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoDeviceHeldTheFirstPairedIsTaken() throws Exception {
        // With two bonded devices and none held, the first is taken, and the module list keeps
        // both addresses in bonded order.
        BluetoothDevice first = pair("00:11:22:33:44:01", "00:11:22:33:44:02");
        connect();
        assertEquals(first, GlobalRefData.getBtDevice());
        assertEquals("00:11:22:33:44:01", GlobalRefData.getBDA());
        assertEquals("Module 00:11:22:33:44:01", GlobalRefData.getName());
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:02"),
            Arrays.asList(GlobalRefData.getBtModuleList()));
    }

    @Test
    public void anAddressSetThroughGlobalRefDataIsUsed() throws Exception {
        // An address with no device held goes through getRemoteDevice, so the bonded set is never
        // read and the module list stays null.
        GlobalRefData.setBDA("00:11:22:33:44:09");
        connect();
        assertNull(GlobalRefData.getBtModuleList());
        assertEquals("00:11:22:33:44:09", GlobalRefData.getBDA());
        expectReply("<>", "<FINISH>");
    }
}
