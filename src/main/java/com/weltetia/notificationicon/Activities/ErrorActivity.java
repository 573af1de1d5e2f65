/*
 * Loads the HTML error log into a WebView and empties it when the clear button is pressed.
 * onCreate wires the button and shows the log, and onClick clears the file and then loads the log
 * again.
 */
package com.weltetia.notificationicon.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

/**
 * Shows the HTML error log, and clears it on request.
 */
public class ErrorActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        logView = findViewById(R.id.error_log_view);
        findViewById(R.id.error_log_clear).setOnClickListener(this);
        showLog();
    }

    @Override
    public void onClick(View v) {
        // The log is loaded again after clearing because the WebView keeps its old content until
        // showLog runs.
        GlobalData.clearLogFile();
        showLog();
    }

    private void showLog() {
        logView.loadDataWithBaseURL(null, GlobalData.readLog(), "text/html", "UTF-8", null);
    }
}
