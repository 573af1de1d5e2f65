/*
 * Shows a settings screen of five tappable rows: three open other activities, one closes only this
 * screen, and one stops the background service and closes the whole task. onCreate inflates the
 * layout, binds each row, registers this activity as their shared click listener, and then fills
 * the version labels from the package manager. onClick tells the rows apart by comparing view ids,
 * so the fields must be bound before any click arrives.
 */
package com.weltetia.notificationicon.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private LinearLayout fiscalReports;
    private LinearLayout printerButton;
    private LinearLayout errorButton;
    private LinearLayout minimizeButton;
    private LinearLayout exitButton;
    private TextView appVersion;
    private TextView appLastUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        fiscalReports = findViewById(R.id.settings_tasks_fiscal_reports);
        printerButton = findViewById(R.id.settings_tasks_printer);
        errorButton = findViewById(R.id.settings_tasks_error);
        minimizeButton = findViewById(R.id.settings_tasks_minimize);
        exitButton = findViewById(R.id.settings_tasks_exit);
        appVersion = findViewById(R.id.tvAppVersion);
        appLastUpdate = findViewById(R.id.tvAppLastUpdate);

        fiscalReports.setOnClickListener(this);
        printerButton.setOnClickListener(this);
        errorButton.setOnClickListener(this);
        minimizeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        showAppVersion();

    }//onCreate

    @Override
    public void onClick(View v) {
        // Each row gets its own if rather than an else-if chain, so the clicked view's id is
        // checked against every row. This relies on the rows having distinct ids in the layout.
        if(v.getId() == fiscalReports.getId()) {
            Intent intent = new Intent(SettingsActivity.this, FiscalReportsActivity.class);
            startActivity(intent);
        }
        if(v.getId() == printerButton.getId()) {
            Intent intent = new Intent(SettingsActivity.this, PrintersSetupActivity.class);
            startActivity(intent);
        }
        if(v.getId() == errorButton.getId()) {
            Intent intent = new Intent(SettingsActivity.this, ErrorActivity.class);
            startActivity(intent);
        }

        // finish closes only this activity. The service keeps running and earlier activities stay
        // on the back stack.
        if(v.getId() == minimizeButton.getId()) {
            finish();
        }
        // The service is stopped first because finishAffinity ends only the activities in this
        // task, not the service. The call relies on GlobalData.serviceIntent naming the running
        // service.
        if(v.getId() == exitButton.getId()) {
            stopService(GlobalData.serviceIntent);
            finishAffinity();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch event unconsumed, so normal click handling still runs.
        return false;
    }

    private void showAppVersion() {
        try {
            // Flag 0 asks for no extra package details. If the lookup throws, both labels keep
            // their layout text and only the message is logged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The pattern gives day.month.year with a 24-hour time. It is formatted in the
            // device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String release = getResources().getString(R.string.txt_release);
            // This shows the integer versionCode, not versionName. The build label comes from the
            // txt_release string resource.
            appVersion.setText("Application version: " + pInfo.versionCode + ", Build: " + release);
            appLastUpdate.setText("Last update: " + sdf.format(new Date(pInfo.lastUpdateTime)));

        } catch (PackageManager.NameNotFoundException err) {
            GlobalData.writeToLog(err.getMessage());
        }
    }//showAppVersion

}//SettingsActivity
