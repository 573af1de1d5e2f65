/*
 * Drives each screen through Robolectric with a PrintServerHost running, and checks what reaches
 * the host's fiscal printer journal and which dialogs, toasts and started activities follow. Work
 * done off the main thread is awaited with waitFor, which keeps running the main looper so posted
 * results land; launch, click and clickItem press views the way a user would. The period screen is
 * started for a result, so openPeriod and printPeriod carry its intent and result back to the
 * reports screen by hand. Each test starts the host itself and tearDown stops it.
 */
package com.weltetia.notificationicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltetia.notificationicon.Activities.ErrorActivity;
import com.weltetia.notificationicon.Activities.FiscalReportMonthActivity;
import com.weltetia.notificationicon.Activities.FiscalReportsActivity;
import com.weltetia.notificationicon.Activities.PrintersSetupActivity;
import com.weltetia.notificationicon.Activities.SettingsActivity;
import com.weltetia.notificationicon.Devices.Enumeration.DeviceList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The screens, started as Android starts them, on the app's own layouts, with the printer
 * stand-ins as the printers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host.
     */
    private final PrintServerHost host = new PrintServerHost();

    @After
    public void tearDown() throws InterruptedException {
        // Stopping here closes what a test started even when an assertion failed midway.
        host.stop();
    }

    /**
     * Polls up to 200 times, 25 ms apart, so about five seconds at most; each round runs the main
     * looper so callbacks posted from worker threads happen. The final idle and assert make a
     * timeout fail the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static <T extends Activity> T launch(Intent intent, Class<T> type) {
        // Checks that the intent really names the expected screen before building it, then setup()
        // runs create, start and resume with that intent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void clickItem(ListView list, int position) {
        // A null view is enough for the list's item click listener, which gets the position and
        // the adapter's id for it.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    @Test
    public void settingsFromTheNotification() throws Exception {
        host.start();
        // The service's foreground notification is where a user would open the settings; its
        // content intent is replayed as the launch intent.
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        SettingsActivity settings = launch(opened, SettingsActivity.class);

        // The version label ends with the build name, and the last update time is shown as
        // day.month.year hours:minutes:seconds.
        assertTrue(((TextView) settings.findViewById(R.id.tvAppVersion)).getText().toString().endsWith(", Build: 1.0"));
        assertTrue(((TextView) settings.findViewById(R.id.tvAppLastUpdate)).getText().toString()
                .matches("Last update: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // rows[i] must open screens[i]; each click is checked against the next activity the
        // settings screen started.
        int[] rows = {R.id.settings_tasks_fiscal_reports, R.id.settings_tasks_printer, R.id.settings_tasks_error};
        Class<?>[] screens = {FiscalReportsActivity.class, PrintersSetupActivity.class, ErrorActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }

        // Minimize only finishes the screen; no service stop is requested.
        click(settings, R.id.settings_tasks_minimize);
        assertTrue(settings.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // A second settings screen is needed because the first is finishing.
        SettingsActivity again = launch(opened, SettingsActivity.class);
        click(again, R.id.settings_tasks_exit);
        // Exit asks Android to stop ServiceSocket and finishes the screen.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ServiceSocket.class.getName(), stopped.getComponent().getClassName());
        assertTrue(again.isFinishing());
        // The stop request is only recorded, so the test destroys the service itself and drops the
        // host's reference to it before checking the port.
        host.service.destroy();
        host.service = null;
        // Passes once a connection to port 9015 is refused, meaning the service's listener closed
        // with it. While the connect still succeeds, the lambda returns false and waitFor keeps
        // polling.
        waitFor(() -> {
            try (java.net.Socket socket = new Socket("127.0.0.1", 9015)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    private FiscalReportsActivity fiscalReports() {
        // Built without an intent, as the list screen needs none.
        return Robolectric.buildActivity(FiscalReportsActivity.class).setup().get();
    }

    @Test
    public void fiscalReportsPrintXZAndDuplicate() throws Exception {
        host.start();
        FiscalReportsActivity reports = fiscalReports();
        ListView list = reports.findViewById(R.id.list_fiscal_reports);
        String[] names = reports.getResources().getStringArray(R.array.device_fiscal_reports);
        // Six report rows, each labelled with the matching entry of device_fiscal_reports.
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }

        // Indexed by list position: rows 0, 1 and 4 send these commands straight to the fiscal
        // printer. Rows 2 and 3 open the period screen and row 5 cancels a receipt, so those are
        // tested elsewhere.
        String[] commands = {"|X", "|Z", null, null, ":"};
        for (int position : new int[]{0, 1, 4}) {
            clickItem(list, position);
            // The progress dialog is up as soon as the click returns, before the printer answers;
            // the wait then needs both the command in the journal and the dialog gone.
            assertTrue(GlobalData.progressDialog.isShowing());
            String command = commands[position];
            waitFor(() -> host.fiscal.getJournal().contains(command) && !GlobalData.progressDialog.isShowing());
        }
    }

    @Test
    public void fiscalReportErrorsShowADialog() throws Exception {
        host.start();
        FiscalReportsActivity reports = fiscalReports();
        ListView list = reports.findViewById(R.id.list_fiscal_reports);

        // The fiscal printer is told to refuse with "32", and the X report that follows must end
        // in an error dialog rather than a hang.
        host.fiscal.refuse("32");
        clickItem(list, 0);
        String errorTitle = reports.getString(R.string.error_title);
        waitFor(() -> errorTitle.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The refusal shows as the not-responding message and the progress dialog is dismissed.
        assertEquals(reports.getString(R.string.err_fiscal_device_not_responding),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(GlobalData.progressDialog.isShowing());

        // The period screen is opened before Bluetooth is turned off; its print is tried later
        // with the adapter disabled.
        FiscalReportMonthActivity month = openPeriod(reports, 2);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Journal size is taken now, because every attempt below must stop before anything reaches
        // the printer.
        int commands = host.fiscal.getJournal().size();
        clickItem(list, 1);
        // With the adapter off the dialog comes up in the click's own main-thread work, so one
        // idle is enough and no waiting is needed.
        shadowOf(Looper.getMainLooper()).idle();
        String disabled = reports.getString(R.string.printers_setup_bluetooth_adapter_disabled);
        assertEquals(disabled, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Clearing the last alert makes sure the next check sees a dialog shown by the period
        // print and not the earlier one.
        ShadowAlertDialog.reset();
        printPeriod(reports, month);
        assertFalse(GlobalData.progressDialog.isShowing());
        assertEquals(disabled, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();
        // A cancel started through showPrintDialog and abortCheck must also stop at the disabled
        // adapter and hide the progress dialog.
        GlobalData.showPrintDialog(reports, R.string.msg_device_abort_check);
        GlobalData.abortCheck(reports);
        assertFalse(GlobalData.progressDialog.isShowing());
        assertEquals(disabled, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No command was sent while Bluetooth was off.
        assertEquals(commands, host.fiscal.getJournal().size());
    }

    @Test
    public void cancelCheckClosesAnOpenReceiptOnly() throws Exception {
        host.start();
        ListView list = fiscalReports().findViewById(R.id.list_fiscal_reports);

        // With no receipt open, the cancel row sends only the single-space command and nothing
        // more.
        clickItem(list, 5);
        waitFor(() -> !GlobalData.progressDialog.isShowing());
        assertEquals(Arrays.asList(" "), host.fiscal.getJournal());

        // Once the printer reports an open receipt, the same row must send further commands and
        // leave the receipt closed; the wait covers both the closing and the dialog.
        host.fiscal.openReceipt(true);
        clickItem(list, 5);
        waitFor(() -> !host.fiscal.isReceiptOpen() && !GlobalData.progressDialog.isShowing());
        // containsAll checks that these commands were sent without fixing their order or excluding
        // others.
        assertTrue(host.fiscal.getJournal().containsAll(Arrays.asList("r", "50;0;\"", "8")));
    }

    private static void pickDate(FiscalReportMonthActivity month, int button, int year, int monthOfYear, int day) {
        // The button opens a DatePickerDialog, and pressing its positive button after setting the
        // date runs the screen's date listener; the idle lets posted updates land. monthOfYear is
        // zero-based, as Calendar's constants are.
        click(month, button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, monthOfYear, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FiscalReportMonthActivity openPeriod(FiscalReportsActivity reports, int position) {
        clickItem(reports.findViewById(R.id.list_fiscal_reports), position);
        // The reports screen starts the period screen for a result; launching it from that
        // recorded intent keeps any extras the reports screen put in.
        return launch(shadowOf(reports).getNextStartedActivityForResult().intent, FiscalReportMonthActivity.class);
    }

    /**
     * Print closes the period screen; Android hands its result back to the reports screen.
     */
    private static void printPeriod(FiscalReportsActivity reports, FiscalReportMonthActivity month) {
        click(month, R.id.bt_device_fiscal_report_month_print);
        assertTrue(month.isFinishing());
        // receiveResult delivers the period screen's result code and data to the reports screen as
        // its activity result, which then starts the print.
        shadowOf(reports).receiveResult(month.getIntent(), shadowOf(month).getResultCode(), shadowOf(month).getResultIntent());
    }

    @Test
    public void monthlyReportForAChosenPeriod() throws Exception {
        host.start();
        FiscalReportsActivity reports = fiscalReports();
        FiscalReportMonthActivity month = openPeriod(reports, 2);

        // The screen opens on the current month, with the 1st as the first date and the month's
        // last day as the last, both in dd.MM.yyyy.
        Calendar today = Calendar.getInstance();
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy");
        today.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(shown.format(today.getTime()), ((TextView) month.findViewById(R.id.tv_device_fiscal_report_month_first_date)).getText().toString());
        today.set(Calendar.DAY_OF_MONTH, today.getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(shown.format(today.getTime()), ((TextView) month.findViewById(R.id.tv_device_fiscal_report_month_last_date)).getText().toString());

        // Calendar.MARCH is 2, so the picker receives a zero-based month while the screen shows it
        // one-based.
        pickDate(month, R.id.bt_device_fiscal_report_month_first_date1, 2026, Calendar.MARCH, 2);
        pickDate(month, R.id.bt_device_fiscal_report_month_last_date1, 2026, Calendar.MARCH, 31);
        assertEquals("02.03.2026", ((TextView) month.findViewById(R.id.tv_device_fiscal_report_month_first_date)).getText().toString());
        printPeriod(reports, month);
        // The command is z followed by the first and last day, each as ddMMyy, separated by a
        // semicolon; for the picked period that is the string awaited here.
        waitFor(() -> host.fiscal.getJournal().contains("z020326;310326"));
    }

    @Test
    public void monthlyReportRefusesAPeriodEndingBeforeItStarts() throws Exception {
        host.start();
        FiscalReportsActivity reports = fiscalReports();
        // Row 3 opens the same period screen as row 2.
        FiscalReportMonthActivity month = openPeriod(reports, 3);

        pickDate(month, R.id.bt_device_fiscal_report_month_first_date1, 2026, Calendar.MAY, 20);
        pickDate(month, R.id.bt_device_fiscal_report_month_last_date1, 2026, Calendar.MAY, 19);
        // Printing a period whose last day comes before its first shows the invalid period toast.
        printPeriod(reports, month);

        assertEquals(reports.getString(R.string.err_fiscal_report_month_date_period_invalid), ShadowToast.getTextOfLatestToast());
        // Gives any background work time to reach the printer, so an empty journal afterwards
        // means nothing was sent.
        Thread.sleep(300);
        assertTrue(host.fiscal.getJournal().isEmpty());
    }

    /**
     * Rows follow the paired devices, so the test finds the host's printers by address instead of
     * by a fixed position; an unknown address fails the test.
     */
    private static int positionOf(ListView devices, String address) {
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((DeviceInfo) devices.getAdapter().getItem(i)).getBluetoothInfo().getAddress().equals(address)) {
                return i;
            }
        }
        throw new AssertionError(address + " is not listed");
    }

    private static String typeShown(ListView devices, int position) {
        // getView builds a fresh row, so the label reflects the adapter's current data rather than
        // whatever row is on screen.
        View row = devices.getAdapter().getView(position, null, devices);
        return ((TextView) row.findViewById(R.id.view_bluetooth_devices_type)).getText().toString();
    }

    @Test
    public void printersSetupAssignsSavesAndRemoves() throws Exception {
        // Started with false, the host's fiscal printer is listed with no type shown, as the first
        // assertion checks.
        host.start(false);
        PrintersSetupActivity setup = Robolectric.buildActivity(PrintersSetupActivity.class).setup().get();
        ListView devices = setup.findViewById(R.id.list_bluetooth_devices);
        int fiscal = positionOf(devices, PrintServerHost.FISCAL_ADDRESS);
        int pos = positionOf(devices, PrintServerHost.POS_ADDRESS);
        assertEquals("", typeShown(devices, fiscal));

        // Assigning a type takes two clicks: the Bluetooth device first, then a model in the
        // fiscal or POS list.
        clickItem(devices, fiscal);
        clickItem(setup.findViewById(R.id.list_fiscal_devices), 0);
        clickItem(devices, pos);
        clickItem(setup.findViewById(R.id.list_pos_devices), 0);
        assertEquals(setup.getString(R.string.printer_type_fiscal), typeShown(devices, fiscal));
        assertEquals(setup.getString(R.string.printer_type_pos), typeShown(devices, pos));

        // Reloading from shared preferences into an empty list shows the assignments were saved
        // and not just held in memory; the POS printer came back with code 21.
        GlobalData.deviceList = new DeviceList();
        new GlobalData(setup);
        assertEquals(PrintServerHost.FISCAL_ADDRESS, GlobalData.getFiscalDeviceAddress());
        assertEquals(21, GlobalData.getPOSDeviceCode());

        // A long click asks to remove the printer; button1 is the dialog's positive button.
        devices.getOnItemLongClickListener().onItemLongClick(devices, null, pos, 0);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", typeShown(devices, pos));
        // After the reload the POS printer is gone, while the fiscal one with code 1 stays saved.
        GlobalData.deviceList = new DeviceList();
        new GlobalData(setup);
        assertEquals("", GlobalData.getPOSDeviceAddress());
        assertEquals(1, GlobalData.getFiscalDeviceCode());
    }

    @Test
    public void printersSetupNeedsADeviceAndBluetooth() throws Exception {
        host.start(false);
        // recreate() tears the screen down and builds it again, so the lists checked below come
        // from the rebuilt screen.
        PrintersSetupActivity setup = Robolectric.buildActivity(PrintersSetupActivity.class).setup().recreate().get();
        ListView devices = setup.findViewById(R.id.list_bluetooth_devices);
        // The POS model list holds a single model.
        assertEquals(1, ((ListView) setup.findViewById(R.id.list_pos_devices)).getAdapter().getCount());

        // Choosing a model with no Bluetooth device selected only shows an alert.
        clickItem(setup.findViewById(R.id.list_fiscal_devices), 0);
        assertEquals(setup.getString(R.string.printers_setup_no_device_selected),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        clickItem(devices, positionOf(devices, PrintServerHost.FISCAL_ADDRESS));
        // Turning the adapter off after choosing a device makes the model click fail with the
        // disabled alert.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        clickItem(setup.findViewById(R.id.list_fiscal_devices), 0);
        assertEquals(setup.getString(R.string.printers_setup_bluetooth_adapter_disabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refusal added a printer.
        assertEquals(0, GlobalData.deviceList.size());
    }

    @Test
    public void errorLogShowsAndClears() throws Exception {
        host.start();
        // Written before the screen opens, so its first page load must include this entry.
        GlobalData.writeToLog("Принтерът не отговаря");
        ErrorActivity log = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        WebView view = log.findViewById(R.id.error_log_view);

        // The log is shown through loadDataWithBaseURL, so the shadow's last call holds the whole
        // page.
        String shown = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // Each entry has its time in bold as dd.MM.yyyy HH:mm:ss, followed by the message; the
        // first argument reports the page if the match fails.
        assertTrue(shown, shown.matches(".*<b>\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d</b>.*Принтерът не отговаря.*"));
        assertEquals("text/html", shadowOf(view).getLastLoadDataWithBaseURL().mimeType);

        // Clearing reloads the view. The log file under getFilesDir, named by log_file_name, then
        // holds exactly the page now shown, read as UTF-8.
        click(log, R.id.error_log_clear);
        shown = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertFalse(shown.contains("Принтерът"));
        File file = new File(log.getFilesDir(), log.getString(R.string.log_file_name));
        assertEquals(shown, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
}
