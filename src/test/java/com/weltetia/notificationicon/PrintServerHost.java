/*
 * Sets up a Robolectric phone for the server tests. start pairs two printer objects at fixed
 * addresses and optionally saves their assignment to shared preferences. It then launches
 * MainActivity, and creates and starts the ServiceSocket that MainActivity asked for. Tests talk
 * to port 9015 through connect and request. stop waits for the last job, destroys the service,
 * waits for the port to refuse connections and resets the static state.
 */
package com.weltetia.notificationicon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.weltetia.notificationicon.Activities.MainActivity;
import com.weltetia.notificationicon.Devices.Connection.BluetoothService;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import printers.PosPrinterStandIn;
import printers.ShadowPrinterDevice;
import printers.TremolFP07StandIn;

/**
 * Does the host's part, as a phone with two paired printers does: pairs the stand-ins, keeps the
 * printer assignment the printers-setup screen saved, launches the app and starts the service it
 * asks for.
 */
public class PrintServerHost {
    public static final String FISCAL_ADDRESS = "00:11:22:33:44:01";
    public static final String POS_ADDRESS = "00:11:22:33:44:21";

    public final TremolFP07StandIn fiscal = new TremolFP07StandIn("Tremol FP07", "ZK123456", "50123456");
    public final PosPrinterStandIn pos = new PosPrinterStandIn("POS printer");
    public ServiceController<ServiceSocket> service;

    public PrintServerHost start() {
        return start(true);
    }

    public PrintServerHost start(boolean assignPrinters) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowPrinterDevice.pair(application, Map.of(FISCAL_ADDRESS, fiscal, POS_ADDRESS, pos));
        if (assignPrinters) {
            // Codes 1 and 21 are the fiscal and POS models of DeviceBuilder.
            GlobalData.deviceList.addDevice(FISCAL_ADDRESS, 1);
            GlobalData.deviceList.addDevice(POS_ADDRESS, 21);
            new GlobalData(application).saveSharedPrefs(GlobalData.deviceList.size());
            // The in-memory list is emptied after saving, leaving the saved preferences as the
            // only record of the assignment.
            GlobalData.deviceList = new DeviceList();
        }

        Robolectric.buildActivity(MainActivity.class).setup();
        // Uses the intent that MainActivity started, so the service gets the same intent a launch
        // gives it.
        Intent started = shadowOf(application).getNextStartedService();
        service = Robolectric.buildService(ServiceSocket.class, started).create().startCommand(0, 1);
        return this;
    }

    /**
     * Waits until the server has finished its job, which goes on after it answered.
     */
    public static void waitUntilIdle() throws InterruptedException {
        // Polls every 25 ms for at most 200 rounds, about 5 seconds, and then returns even if the
        // server is still busy. A null dataServer counts as idle.
        for (int i = 0; i < 200 && GlobalData.dataServer != null && GlobalData.dataServer.isDeviceProcessingData; i++) {
            Thread.sleep(25);
        }
    }

    public void stop() throws InterruptedException {
        waitUntilIdle();
        if (service != null) {
            // waitUntilRefused holds until the port actually stops accepting connections.
            service.destroy();
            waitUntilRefused();
        }
        ShadowPrinterDevice.unpairAll();
        GlobalData.deviceList = new DeviceList();
        GlobalData.serviceIntent = null;
        WS_Server.mService = null;
        BluetoothService.setOperationError("");
    }

    private static void waitUntilRefused() {
        for (int i = 0; i < 100; i++) {
            // A connection that succeeds means the server still listens. Up to 100 tries 50 ms
            // apart give about 5 seconds, after which the method returns anyway.
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", 9015)) {
                Thread.sleep(50);
            } catch (Exception refused) {
                return;
            }
        }
    }

    public static WebSocket connect() throws Exception {
        // Waits up to 10 seconds for the handshake; get throws if it does not finish.
        return AsyncHttpClient.getDefaultInstance().websocket("ws://127.0.0.1:9015/", (String) null, null).get(10, TimeUnit.SECONDS);
    }

    /**
     * Sends one request over a new WebSocket connection and waits for the first answer.
     */
    public static String request(String json) throws Exception {
        WebSocket webSocket = connect();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // The callback is set before sending, so an answer that arrives at once is still queued.
        webSocket.setStringCallback(answers::add);
        webSocket.send(json);
        // Null when no answer comes within 30 seconds; only the first answer is returned.
        String answer = answers.poll(30, TimeUnit.SECONDS);
        webSocket.close();
        return answer;
    }
}
