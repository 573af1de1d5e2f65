/*
 * Starts ServiceSocket once per process, keeping its intent in the static
 * GlobalData.serviceIntent, then closes without showing any layout.
 */
package com.weltetia.notificationicon.Activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.ServiceSocket;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null intent means the service was already started, so a relaunch does not start it
        // again.
        if (GlobalData.serviceIntent == null) {
            GlobalData.serviceIntent = new Intent(this, ServiceSocket.class);
            startService(GlobalData.serviceIntent);
        }

        finish();
    }

}
