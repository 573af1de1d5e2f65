/*
 * Drives the print server end to end over WebSocket; each test gets a freshly started host with
 * both printers assigned, and stops it afterwards. Print requests carry WINDOWS-1251 text in
 * Base64, a URN and a fiscal flag, while operation requests carry a FiscalOperation code. The
 * tests check the JSON status (0 for success, 1 or 2 for errors), the answered fields and the
 * journals the printer objects record.
 */
package com.weltetia.notificationicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.weltetia.notificationicon.Activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import com.koushikdutta.async.http.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import printers.ShadowPrinterDevice;

/**
 * The WebSocket jobs, from a client through ServiceSocket, WS_Server, BluetoothService and the
 * printing devices to the printer stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintServerTest {
    /**
     * Sent as is, with its %d and %s placeholders; the journal check expects them filled by the
     * time the printer gets the line.
     */
    private static final String[] RECEIPT = {"0%d;%s;0;0", "1Хляб;1.50;1", "5;1.50", "8"};

    private PrintServerHost host;

    @Before
    public void setUp() {
        host = new PrintServerHost().start();
    }

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(Charset.forName("WINDOWS-1251")));
    }

    private static String printRequest(String data, String urn, boolean fiscal) throws Exception {
        return new JSONObject().put("data", base64(data)).put("urn", urn).put("fiscal", fiscal).toString();
    }

    /**
     * The server answers before its job ends, and is busy until then: each request waits for it.
     */
    private static JSONObject print(String data, String urn, boolean fiscal) throws Exception {
        PrintServerHost.waitUntilIdle();
        return new JSONObject(PrintServerHost.request(printRequest(data, urn, fiscal)));
    }

    private static JSONObject operation(int code) throws Exception {
        PrintServerHost.waitUntilIdle();
        return new JSONObject(PrintServerHost.request("{\"executeOperation\": " + code + "}"));
    }

    @Test
    public void launchStartsTheServiceOnceWithItsNotification() throws Exception {
        // A second launch, with the service already running from setUp, finishes its activity and
        // requests no new service.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // Operation 1 is FISCAL_REPORT_X; its success shows the server is reachable through the
        // started service.
        assertEquals(0, operation(1).getInt("status"));
    }

    @Test
    public void fiscalReceiptReachesThePrinterInOrder() throws Exception {
        JSONObject answer = print(String.join("\r\n", RECEIPT), "URN-1", true);

        assertEquals(answer.toString(), 0, answer.getInt("status"));
        assertEquals(1, answer.getInt("receiptNumber"));
        assertTrue(answer.getBoolean("TransferServerFinish"));
        List<String> journal = host.fiscal.getJournal();
        // Finds the opening line as the printer received it, with placeholders filled, and then
        // requires the other three lines right after it.
        int open = journal.indexOf("01;0000;0;0");
        assertTrue(journal.toString(), open >= 0);
        assertEquals(Arrays.asList("1Хляб;1.50;1", "5;1.50", "8"), journal.subList(open + 1, open + 4));
    }

    @Test
    public void receiptUnderAUrnKeyPrintsWithDuplicateAndOnlyOnce() throws Exception {
        // The data is JSON here: the receipt array plus PrintDuplicate and URNCacheKey 5, under
        // which FiscalDevice remembers URN-5.
        String data = new JSONObject().put("FiscalReceipt", new JSONArray(RECEIPT))
                .put("PrintDuplicate", true).put("URNCacheKey", 5).toString();

        JSONObject first = print(data, "URN-5", true);
        assertEquals(first.toString(), 0, first.getInt("status"));
        assertEquals(1, first.getInt("receiptNumber"));
        PrintServerHost.waitUntilIdle();
        assertTrue(host.fiscal.getJournal().contains(":"));

        // Resending URN-5 under key 5 must not print again: the answer still says receipt 1, the
        // printer's last number stays 1, and "8" appears once.
        JSONObject again = print(data, "URN-5", true);
        assertEquals(0, again.getInt("status"));
        assertEquals(1, again.getInt("receiptNumber"));
        assertEquals(1, host.fiscal.getLastReceiptNumber());
        assertEquals(1, host.fiscal.getJournal().stream().filter("8"::equals).count());

        PrintServerHost.waitUntilIdle();
        // The resend still adds a second ":" command, although the receipt itself was skipped.
        assertEquals(2, host.fiscal.getJournal().stream().filter(":"::equals).count());
        String otherKey = data.replace("\"URNCacheKey\":5", "\"URNCacheKey\":6");
        // Key 6 has no remembered URN, so the same URN prints as a new receipt, number 2.
        assertEquals(2, print(otherKey, "URN-5", true).getInt("receiptNumber"));
    }

    @Test
    public void textReachesThePosPrinter() throws Exception {
        // Non-fiscal text goes to the POS printer, split at CRLF into one journal entry per line.
        JSONObject answer = print("Поръчка 12\r\nКафе x2", "", false);

        assertEquals(0, answer.getInt("status"));
        assertEquals(Arrays.asList("Поръчка 12", "Кафе x2"), host.pos.getJournal());
    }

    @Test
    public void reportsAndPrinterNumbers() throws Exception {
        assertEquals(0, operation(1).getInt("status"));
        assertEquals(0, operation(2).getInt("status"));
        assertTrue(host.fiscal.getJournal().containsAll(Arrays.asList("|X", "|Z")));

        // Operation 7 is FISCAL_OPERATION_GET_UID; its two values are the numbers the fiscal
        // printer object was built with.
        JSONObject numbers = operation(7);
        assertEquals(0, numbers.getInt("status"));
        assertEquals("ZK123456", numbers.getString("deviceUID"));
        assertEquals("50123456", numbers.getString("fiscalMemoryUID"));

        int commands = host.fiscal.getJournal().size();
        JSONObject cached = operation(7);
        assertEquals(0, cached.getInt("status"));
        assertEquals("ZK123456", cached.getString("deviceUID"));
        // The repeat is answered from the device list's cached numbers, so the journal does not
        // grow.
        assertEquals(commands, host.fiscal.getJournal().size());
    }

    @Test
    public void malformedAndConcurrentRequestsAreRefused() throws Exception {
        // Truncated JSON still gets an answer, with status 1.
        assertEquals(1, new JSONObject(PrintServerHost.request("{\"executeOperation\": ")).getInt("status"));

        WebSocket first = PrintServerHost.connect();
        BlockingQueue<String> firstAnswers = new LinkedBlockingQueue<>();
        first.setStringCallback(firstAnswers::add);
        first.send(printRequest("Дълъг текст", "", false));
        // Gives the first job time to start, so the second request arrives while the server is
        // busy.
        Thread.sleep(200);
        JSONObject busy = new JSONObject(PrintServerHost.request(printRequest("Втори текст", "", false)));
        assertEquals(1, busy.getInt("status"));
        // The second request is refused while the first still completes, and only the first text
        // is printed.
        assertTrue(busy.getString("error").startsWith("Устройството в момента е заето"));
        assertEquals(0, new JSONObject(firstAnswers.poll(30, TimeUnit.SECONDS)).getInt("status"));
        first.close();
        assertEquals(Arrays.asList("Дълъг текст"), host.pos.getJournal());
    }

    @Test
    public void missingFiscalPrinterOrBluetoothOff() throws Exception {
        // Without a fiscal printer an operation answers status 1, and a fiscal receipt answers
        // status 2 with the checked error text.
        GlobalData.removeDeviceFromList(PrintServerHost.FISCAL_ADDRESS);
        assertEquals(1, operation(1).getInt("status"));
        JSONObject data = print(String.join("\r\n", RECEIPT), "", true);
        assertEquals(2, data.getInt("status"));
        assertTrue(data.getString("error").contains("фискален"));

        // With Bluetooth off, an operation and a POS print both fail with status 1, and neither
        // printer receives anything in the whole test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1, operation(1).getInt("status"));
        assertEquals(1, print("Текст", "", false).getInt("status"));
        assertTrue(host.fiscal.getJournal().isEmpty());
        assertTrue(host.pos.getJournal().isEmpty());
    }

    @Test
    public void printerErrorsAnswerTheirMessages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // After refuse("32") the receipt's error must equal the message DeviceErrorTremolFP07
        // gives for the bytes '3' and '2'. The following report fails as not responding.
        host.fiscal.refuse("32");
        JSONObject refused = print(String.join("\r\n", RECEIPT), "URN-2", true);
        assertEquals(1, refused.getInt("status"));
        assertEquals(DeviceErrorTremolFP07.getSimpleStatusErrorMessage((byte) '3', (byte) '2'), refused.getString("error"));
        JSONObject report = operation(1);
        assertEquals(1, report.getInt("status"));
        assertEquals(context.getString(R.string.err_fiscal_device_not_responding), report.getString("error"));

        host.fiscal.refuse(null);
        // Without its last line the receipt fails validation, and the printer's last receipt
        // number stays 0.
        JSONObject unfinished = print(String.join("\r\n", Arrays.copyOf(RECEIPT, 3)), "URN-2", true);
        assertEquals(1, unfinished.getInt("status"));
        assertEquals(context.getString(R.string.err_fiscal_receipt_validation), unfinished.getString("error"));
        assertEquals(0, host.fiscal.getLastReceiptNumber());

        host.fiscal.echoWithoutData(true);
        // With echoWithoutData set, an operation must fail with the not-responding message.
        assertEquals(context.getString(R.string.err_fiscal_device_not_responding), operation(1).getString("error"));
    }

    @Test
    public void printerRefusingTheServiceRecordPrintsOverTheFallbackSocket() throws Exception {
        // With the service-record connection refused for the fiscal address, the receipt must
        // still print, as number 1.
        ShadowPrinterDevice.refuseServiceRecord(PrintServerHost.FISCAL_ADDRESS);
        JSONObject answer = print(String.join("\r\n", RECEIPT), "", true);

        assertEquals(answer.toString(), 0, answer.getInt("status"));
        assertEquals(1, host.fiscal.getLastReceiptNumber());
    }

    @Test
    public void printerStatusStopsAReceipt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A paper-out status stops the receipt with msg_device_no_paper.
        host.fiscal.setNoPaper(true);
        JSONObject noPaper = print(String.join("\r\n", RECEIPT), "", true);
        assertEquals(1, noPaper.getInt("status"));
        assertEquals(context.getString(R.string.msg_device_no_paper), noPaper.getString("error"));

        host.fiscal.setNoPaper(false);
        host.fiscal.openReceipt(true);
        JSONObject open = print(String.join("\r\n", RECEIPT), "", true);
        // With a receipt already open, the request fails with msg_device_fiscal_check_opened. The
        // journal holds only " " commands, so no receipt line was sent.
        assertEquals(context.getString(R.string.msg_device_fiscal_check_opened), open.getString("error"));
        assertTrue(host.fiscal.getJournal().stream().allMatch(" "::equals));
    }
}
