/*
 * Lists the fiscal reports saved for the current fiscal device and turns a tapped report into
 * printer command bytes that are then sent. onItemClick looks up the command for the report ID and
 * stores the bytes and the report's display name in fields. It then aborts the current check,
 * sends at once through executeOperation, or, for the two month reports, opens
 * FiscalReportMonthActivity. That activity's result arrives in onActivityResult, which appends the
 * chosen date range to the stored bytes and then sends them. fiscalData and fiscalReportName are
 * therefore shared between the tap and the later result, and must be set before executeOperation
 * runs.
 */
package com.weltetia.notificationicon.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.Adapters.FiscalReportItemAdapter;
import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.Dialogs.CustomDialogs;
import com.weltetia.notificationicon.FiscalReportsData;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.PrinterController;
import com.weltetia.notificationicon.R;
import com.weltetia.notificationicon.SocketData;
import com.weltetia.notificationicon.WS_Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FiscalReportsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code for FiscalReportMonthActivity; onActivityResult ignores any other code.
     */
    private static final int REQUEST_FISCAL_MONTH_REPORT = 100;
    /**
     * Command bytes for the last tapped report, replaced on every tap; month reports get the date
     * range appended before sending.
     */
    private byte[] fiscalData = new byte[0];
    private String fiscalReportName = "";
    private ListView lvFiscalReports;
    private ArrayList<FiscalReportsData> listFiscalReports;
    private int fiscalDeviceCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiscal_reports);

        // The device code is read once here and decides which saved reports the list shows.
        fiscalDeviceCode = GlobalData.getFiscalDeviceCode();
        lvFiscalReports = findViewById(R.id.list_fiscal_reports);
        lvFiscalReports.setOnItemClickListener(this);

        listFiscalReports = GlobalData.loadFiscalReports(this, fiscalDeviceCode);
        FiscalReportItemAdapter fiscalReportItemAdapter = new FiscalReportItemAdapter(this, listFiscalReports);
        lvFiscalReports.setAdapter(fiscalReportItemAdapter);
    }

    /**
     * Shows the print dialog titled with the current report name, wraps fiscalData through the
     * shared WS_Server instance and passes the result to GlobalData.sendDataToPrinter.
     */
    private void executeOperation() {
        GlobalData.showPrintDialog(this, fiscalReportName);
        SocketData jsonPrepareData = WS_Server.globalWsServer.prepareData(true, fiscalData, "");
        GlobalData.sendDataToPrinter(this, jsonPrepareData);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_FISCAL_MONTH_REPORT) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // ddMMyy gives six digits per date, so the appended text is always 13
                    // characters: two dates joined by ';'.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");

                    Date firstDate = (Date) data.getSerializableExtra("FirstDate");
                    Date lastDate = (Date) data.getSerializableExtra("LastDate");

                    //Examine first and last date
                    if (firstDate == null) {
                        Toast.makeText(this, R.string.err_fiscal_report_month_first_date_invalid, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (lastDate == null) {
                        Toast.makeText(this, R.string.err_fiscal_report_month_last_date_invalid, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only a start strictly after the end is rejected. Both dates are at midnight,
                    // so a one-day range with equal dates passes.
                    if (firstDate.after(lastDate)) {
                        Toast.makeText(this, R.string.err_fiscal_report_month_date_period_invalid, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String fiscalDate = dateFormat.format(firstDate) + ";" + dateFormat.format(lastDate);

                    // The range is appended after the command bytes. If a write throws, the error
                    // is logged and whatever was written is still sent.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    try {
                        outputStream.write(fiscalData);
                        outputStream.write(fiscalDate.getBytes());
                    } catch (IOException ex) {
                        GlobalData.writeToLog("Unable to write data to ByteArrayOutputStream: " + ex.getMessage());
                    }

                    // fiscalData now holds the command plus dates. A fresh tap on the list fetches
                    // the plain command again.
                    fiscalData = outputStream.toByteArray();

                    executeOperation();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            GlobalData.isBluetoothEnabled(this);

            // The adapter returns FiscalReportsData items, so the cast matches what
            // loadFiscalReports supplied.
            FiscalReportsData itemData = (FiscalReportsData) parent.getItemAtPosition(position);
            int reportID = itemData.getFiscalReportID();
            try {
                // If the lookup throws, the error is shown below and nothing is sent.
                fiscalData = PrinterController.getPrinterCommand(Constants.FiscalOperation.get(reportID));
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
            // Report IDs are 1-based indexes into device_fiscal_reports, so ID 1 takes element 0.
            // An ID past the array's end throws, and the outer catch shows the error.
            fiscalReportName = getResources().getStringArray(R.array.device_fiscal_reports)[reportID - 1];


            // A null from FiscalOperation.get makes this enum switch throw a NullPointerException,
            // which the outer catch shows. Operations not listed do nothing after fiscalData and
            // the name are set.
            switch (Constants.FiscalOperation.get(itemData.getFiscalReportID())) {
                case FISCAL_REPORT_CANCEL_CHECK:
                    // Aborting a check does not send fiscalData; it shows its own message and
                    // calls GlobalData.abortCheck.
                    GlobalData.showPrintDialog(this, R.string.msg_device_abort_check);
                    GlobalData.abortCheck(this);
                    break;

                case FISCAL_REPORT_X:
                case FISCAL_REPORT_Z:
                case FISCAL_REPORT_DUPLICATE_CHECK:
                    executeOperation();
                    break;

                case FISCAL_REPORT_MONTH_DETAILED:
                case FISCAL_REPORT_MONTH_SUMMARY:
                    // The command stays in fiscalData until the chosen dates come back in
                    // onActivityResult.
                    Intent fiscalMonthReportIntent = new Intent(FiscalReportsActivity.this, FiscalReportMonthActivity.class);
                    startActivityForResult(fiscalMonthReportIntent, REQUEST_FISCAL_MONTH_REPORT);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure in the tap handling, including a lookup error rethrown above, ends here
            // as an error dialog and nothing is sent.
            CustomDialogs.showErrorMessage(this, ex.getMessage());
        }
    }
}
