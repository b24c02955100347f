/*
 * Shows four seek bars for the tot and oil minimum and maximum, each with a text mirror and plus
 * and minus buttons, and serves as the phone side of a Bluetooth calibration exchange. The connect
 * button posts to mbtHandler. That handler creates a ClientBluetoothServices, points it at
 * g_hBtInitHandler, and starts a BTConnection task that keeps a progress dialog up until "<READY>"
 * arrives. portControlEnable then moves the client onto mBTPortHandler, which answers value
 * queries from the text views and applies comma-separated value sets to the bars. The client and
 * both flags are static, so they outlive any one activity instance.
 */
package com.obtenor.project.remotecalibration;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    final String strLogHeader = "Calibration";

    private SeekBar    seekBarTotMin = null;
    private SeekBar    seekBarTotMax = null;
    private SeekBar    seekBarOilMin = null;
    private SeekBar    seekBarOilMax = null;
    private TextView   textViewTotMin = null;
    private TextView   textViewTotMax = null;
    private TextView   textViewOilMin = null;
    private TextView   textViewOilMax = null;
    private Button     bottonPlus_1 = null;
    private Button     bottonMinus_1 = null;
    private Button     bottonPlus_2 = null;
    private Button     bottonMinus_2 = null;
    private Button     bottonPlus_3 = null;
    private Button     bottonMinus_3 = null;
    private Button     bottonPlus_4 = null;
    private Button     bottonMinus_4 = null;
    private Button     bottonConnect = null;
    private Button     bottonExit = null;
    /**
     * The only msg.what value either Bluetooth handler acts on; messages with any other what are
     * ignored.
     */
    private static final int The_INPUT_OK = 1;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_COARSE_LOCATION_PERMISSIONS = 0;
    /**
     * Static, so it outlives an activity instance; linkBtCommandServer replaces it on each
     * connect.
     */
    private static ClientBluetoothServices g_mBtClient = null;
    /**
     * Set true only by g_hBtInitHandler on "<READY>" and polled by BTConnection.doInBackground.
     */
    private static boolean g_bBtConnected = false;
    /**
     * Records whether the client was last routed to a port handler; onCreate reads it to rewire a
     * new instance.
     */
    private static boolean g_bPortEnable = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run first, because onStart and onResume use these view fields directly.
        initViewContent();
        // A link kept from an earlier instance, as after a rotation, hands its lines to this one.
        if (g_bPortEnable) {
            // The client still holds the previous instance's mBTPortHandler, which updates that
            // instance's views, so it is pointed at this instance's handler.
            portControlEnable(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The seek bar listeners fire only on change, so the text views are filled from the
        // current progress here.
        initDataValue();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked on every resume while not granted; a denial finishes the activity in
        // onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION_PERMISSIONS);
        }
        // Registered on each resume; setOnSeekBarChangeListener replaces the earlier listener, so
        // repeated resumes don't stack callbacks.
        seekBarTotMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for drags and for setProgress calls alike, so the text view, which is what
                // mBTPortHandler reports to the device, tracks the bar.
                textViewTotMin.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarTotMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewTotMax.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarOilMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewOilMin.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        seekBarOilMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewOilMax.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each plus or minus button steps its bar by one; SeekBar clamps progress to its range, so
        // a press at either end leaves the value unchanged.
        bottonPlus_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarTotMin.getProgress();
                seekBarTotMin.setProgress(value + 1);
                updateDataValue();
            }
        });

        bottonMinus_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarTotMin.getProgress();
                seekBarTotMin.setProgress(value - 1);
                updateDataValue();
            }
        });

        bottonPlus_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarTotMax.getProgress();
                seekBarTotMax.setProgress(value + 1);
                updateDataValue();
            }
        });

        bottonMinus_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarTotMax.getProgress();
                seekBarTotMax.setProgress(value - 1);
                updateDataValue();
            }
        });

        bottonPlus_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarOilMin.getProgress();
                seekBarOilMin.setProgress(value + 1);
                updateDataValue();
            }
        });

        bottonMinus_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarOilMin.getProgress();
                seekBarOilMin.setProgress(value - 1);
                updateDataValue();
            }
        });

        bottonPlus_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarOilMax.getProgress();
                seekBarOilMax.setProgress(value + 1);
                updateDataValue();
            }
        });

        bottonMinus_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = seekBarOilMax.getProgress();
                seekBarOilMax.setProgress(value - 1);
                updateDataValue();
            }
        });

        // Starts the link; see ConnectActivity.
        bottonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectActivity();
            }
        });

        bottonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the device to leave calibration mode when a client exists, then finishes
                // either way; the static client and flags are left as they are.
                if (g_mBtClient != null) {
                    g_mBtClient.OutBLEStr("<ExitBTCalMode>");
                } else {
                    Toast.makeText(MainActivity.this, "BT Connection lost", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean bRet = false;

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {
            // The dialog text is the app name and version string joined by a space.
            AboutDialog aboutdlg = new AboutDialog(MainActivity.this, MainActivity.this.getString(R.string.app_name) + " " + MainActivity.this.getString(R.string.version));

            aboutdlg.show();
            bRet = true;
        }

        if (!bRet)
            bRet = super.onOptionsItemSelected(item);

        return bRet;
    }

    /**
     * Binds the view fields to the layout ids: seekBar1 to 4 pair with textView2, 4, 6 and 8, and
     * button3 to button10 form the plus and minus pairs in that order.
     */
    private void initViewContent()
    {
        seekBarTotMin = findViewById(R.id.seekBar1);
        seekBarTotMax = findViewById(R.id.seekBar2);
        seekBarOilMin = findViewById(R.id.seekBar3);
        seekBarOilMax = findViewById(R.id.seekBar4);

        textViewTotMin = findViewById(R.id.textView2);
        textViewTotMax = findViewById(R.id.textView4);
        textViewOilMin = findViewById(R.id.textView6);
        textViewOilMax = findViewById(R.id.textView8);

        bottonPlus_1 = findViewById(R.id.button3);
        bottonMinus_1 = findViewById(R.id.button4);

        bottonPlus_2 = findViewById(R.id.button5);
        bottonMinus_2 = findViewById(R.id.button6);

        bottonPlus_3 = findViewById(R.id.button7);
        bottonMinus_3 = findViewById(R.id.button8);

        bottonPlus_4 = findViewById(R.id.button9);
        bottonMinus_4 = findViewById(R.id.button10);

        bottonConnect = findViewById(R.id.button);
        bottonExit = findViewById(R.id.button2);
    }

    /**
     * Called from onStart; it has the same body as updateDataValue.
     */
    private void initDataValue()
    {
        textViewTotMin.setText(String.valueOf(seekBarTotMin.getProgress()));
        textViewTotMax.setText(String.valueOf(seekBarTotMax.getProgress()));
        textViewOilMin.setText(String.valueOf(seekBarOilMin.getProgress()));
        textViewOilMax.setText(String.valueOf(seekBarOilMax.getProgress()));
    }

    /**
     * Called after each button step and after a value set from the device, so all four text views
     * match their bars.
     */
    private void updateDataValue()
    {
        textViewTotMin.setText(String.valueOf(seekBarTotMin.getProgress()));
        textViewTotMax.setText(String.valueOf(seekBarTotMax.getProgress()));
        textViewOilMin.setText(String.valueOf(seekBarOilMin.getProgress()));
        textViewOilMax.setText(String.valueOf(seekBarOilMax.getProgress()));
    }

    /**
     * Disabling the button keeps a second client from starting during the wait; only
     * BTConnection.onCancelled enables it again. The empty message defers the connect work to
     * mbtHandler on a later pass of the main looper instead of running it inside the click
     * callback.
     */
    private void ConnectActivity() {
        bottonConnect.setEnabled(false);
        mbtHandler.obtainMessage().sendToTarget();
    }

    /**
     * Created as a field with the no-argument Handler constructor, so it is bound to the main
     * thread's looper. The init handler is attached before the wait task starts.
     */
    private Handler mbtHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            linkBtCommandServer();
            new BTConnection().execute();
        }
    };

    /**
     * Keeps a progress dialog up until the device reports ready. Back cancels the wait and enables
     * the connect button again.
     */
    private class BTConnection extends AsyncTask {
        /**
         * Created in onPreExecute and dismissed in onPostExecute or onCancelled.
         */
        private ProgressDialog g_mInitBtProgress;

        @Override
        protected void onCancelled(Object result) {
            // After cancel the background loop exits and AsyncTask calls this method instead of
            // onPostExecute, so connect becomes usable again.
            super.onCancelled(result);
            bottonConnect.setEnabled(true);

            // dismiss can throw IllegalArgumentException if the dialog's window is no longer
            // attached, for example after the activity has gone.
            try {
                if ((g_mInitBtProgress != null) && g_mInitBtProgress.isShowing()) {
                    g_mInitBtProgress.dismiss();
                }
            } catch (final IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }

        private void showProgressDialog(String message) {
            g_mInitBtProgress = new ProgressDialog(MainActivity.this);
            g_mInitBtProgress.setMessage(message);
            // Cancelable so that Back fires the cancel listener below.
            g_mInitBtProgress.setCancelable(true);
            g_mInitBtProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) does not interrupt the thread; the loop sees isCancelled on
                    // its next check, within about 100 ms.
                    BTConnection.this.cancel(false);
                }
            });
            g_mInitBtProgress.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("Please wait...");
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            try {
                // Runs only after a successful link, so the connect button stays disabled.
                if ((g_mInitBtProgress != null) && g_mInitBtProgress.isShowing()) {
                    g_mInitBtProgress.dismiss();
                }
            } catch (final IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Polls every 100 ms and returns once g_hBtInitHandler sets g_bBtConnected or the wait
            // is cancelled. This class never clears that static flag, so a later connect in the
            // same process returns at once.
            while (g_bBtConnected == false && !isCancelled()) {
                SystemClock.sleep(100);
            }
            return null;
        }
    }

    /**
     * First handler attached to the client. Only a line equal to "<READY>" after trimming counts;
     * every other line is dropped. msg.obj is cast to String.
     */
    Handler g_hBtInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case The_INPUT_OK:
                    String strInputCmd = (String) msg.obj;
                    if (strInputCmd.trim().equals("<READY>")) {
                        // The flag is set first so that the waiting task returns. After the
                        // switch, further lines go to mBTPortHandler.
                        g_bBtConnected = true;
                        portControlEnable(true);
                    }
                    break;
            }
        }
    };

    /**
     * With true, client lines are routed to mBTPortHandler; with false, the client is detached.
     * The flag stores the choice for onCreate.
     */
    private void portControlEnable(boolean bPortEnable) {
        if (bPortEnable) {
            if (g_mBtClient != null) {
                g_mBtClient.setHandler(mBTPortHandler);
            }
            g_bPortEnable = true;
        } else {
            if (g_mBtClient != null) {
                g_mBtClient.setHandler(null);
            }
            g_bPortEnable = false;
        }
    }

    /**
     * A new client on every connect. Its handler is set before clientBluetoothEnable so the init
     * handler is in place when the client starts.
     */
    private void linkBtCommandServer() {
        g_mBtClient = new ClientBluetoothServices(MainActivity.this);
        g_mBtClient.setHandler(g_hBtInitHandler);
        g_mBtClient.clientBluetoothEnable();
    }

    // Answers calibration value queries from the device and applies value sets it sends.
    private Handler mBTPortHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            StringBuilder calibrationString = new StringBuilder();
            switch (msg.what) {
                case The_INPUT_OK:
                    String strInputCmd = (String) msg.obj;

                    // The line is trimmed, and each query match ignores case.
                    strInputCmd = strInputCmd.trim();
                    calibrationString.append("<");
                    // Replies use the text view, not the bar. For example, "<getTotMinVRviaBT>"
                    // with textViewTotMin showing 42 produces "<tot_min,42>".
                    if (strInputCmd.equalsIgnoreCase("<getTotMinVRviaBT>")) {
                        calibrationString.append("tot_min");
                        calibrationString.append(",");
                        calibrationString.append(textViewTotMin.getText());
                    } else if (strInputCmd.equalsIgnoreCase("<getTotMaxVRviaBT>")) {
                        calibrationString.append("tot_max");
                        calibrationString.append(",");
                        calibrationString.append(textViewTotMax.getText());
                    } else if (strInputCmd.equalsIgnoreCase("<getOilMinVRviaBT>")) {
                        calibrationString.append("oil_min");
                        calibrationString.append(",");
                        calibrationString.append(textViewOilMin.getText());
                    } else if (strInputCmd.equalsIgnoreCase("<getOilMaxVRviaBT>")) {
                        calibrationString.append("oil_max");
                        calibrationString.append(",");
                        calibrationString.append(textViewOilMax.getText());
                    } else if (strInputCmd.equalsIgnoreCase("<FINISH>")) {
                        // finish() does not leave this method, so control falls through, closes
                        // the builder and sends "<>" when a client exists.
                        finish();
                    } else {
                        // Any other line is a value set. The first and last characters are dropped
                        // and the rest is split on commas. For example, "<10, 90,5,80>" sets tot
                        // min 10, tot max 90, oil min 5 and oil max 80. Lines with any other field
                        // count change nothing. A line too short to hold the brackets, or a field
                        // that is not an integer, ends the set at that field.
                        try {
                            // The [,] pattern splits on single commas, and split drops trailing
                            // empty fields, so "<1,2,3,>" yields three fields and is ignored.
                            String arrayData[] = strInputCmd.substring(1, strInputCmd.length() - 1).split("[,]");
                            if (arrayData.length == 4) {
                                // From API N, the two-argument setProgress animates the move; both
                                // branches set the same values.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    seekBarTotMin.setProgress(Integer.parseInt(arrayData[0].trim()), true);
                                    seekBarTotMax.setProgress(Integer.parseInt(arrayData[1].trim()), true);
                                    seekBarOilMin.setProgress(Integer.parseInt(arrayData[2].trim()), true);
                                    seekBarOilMax.setProgress(Integer.parseInt(arrayData[3].trim()), true);
                                    updateDataValue();
                                } else {
                                    seekBarTotMin.setProgress(Integer.parseInt(arrayData[0].trim()));
                                    seekBarTotMax.setProgress(Integer.parseInt(arrayData[1].trim()));
                                    seekBarOilMin.setProgress(Integer.parseInt(arrayData[2].trim()));
                                    seekBarOilMax.setProgress(Integer.parseInt(arrayData[3].trim()));
                                    updateDataValue();
                                }
                            }
                        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                            // Not a value set: the bars set before the failing field keep their values.
                        }
                        // Leaves the switch before the reply step, so a value set gets no answer.
                        break;
                    }
                    calibrationString.append(">");
                    // Only query replies and the finish case reach this point.
                    if (g_mBtClient != null) {
                        g_mBtClient.OutBLEStr(calibrationString.toString());
                    } else {
                        Toast.makeText(MainActivity.this, "BT Connection lost", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION_PERMISSIONS:
                // grantResults can be empty when the request is interrupted, and then nothing
                // happens; a denial shows a message and closes the activity.
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.permission_failure), Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    /**
     * Shows the given text followed by fixed vendor lines, with the app icon and a done button
     * that dismisses the dialog.
     */
    public class AboutDialog extends Dialog {
        private String m_strToShow;

        public AboutDialog(Context context, String strToShow) {
            super(context);
            m_strToShow = strToShow;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.aboutdialog);

            setTitle("About ...");

            TextView text = findViewById(R.id.abouttext);
            text.setText(m_strToShow + "\nhttp://www.vendor.example\nVendor Copyright(c) Reserved");
            ImageView image = findViewById(R.id.image);
            image.setImageResource(R.drawable.icon);

            Button buttonYes = findViewById(R.id.button_done);
            // TextView treats these sizes as pixels; the layout may still size the button
            // differently.
            buttonYes.setHeight(5);
            buttonYes.setWidth(10);
            buttonYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AboutDialog.this.dismiss();
                }
            });
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }
}
