/*
 * Lets the user pick the start and end dates of a monthly fiscal report and hands them back to the
 * activity that opened it. onCreate sets the range to the first and last day of the current month
 * and shows both as dd.MM.yyyy. Each of the two image buttons opens a date picker, and the
 * picker's callback replaces one of the two Date fields and its label. The print button puts both
 * dates on the intent that started this activity, sets RESULT_OK and finishes. The range is not
 * checked here; the caller checks it.
 */
package com.weltetia.notificationicon.Activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltetia.notificationicon.Constants;
import com.weltetia.notificationicon.GlobalData;
import com.weltetia.notificationicon.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FiscalReportMonthActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The chosen range, shared by onCreate (defaults), the picker callback (user changes) and the
     * print click (result). Both values are at local midnight.
     */
    private Date fiscalReportFirstDate;
    private Date fiscalReportLastDate;

    private ImageButton btSelectFirstDate = null;
    private ImageButton btSelectLastDate = null;
    private Button btPrintFiscalReport = null;
    private TextView tvFirstDate = null;
    private TextView tvLastDate = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiscal_report_month);

        btSelectFirstDate = findViewById(R.id.bt_device_fiscal_report_month_first_date1);
        btSelectFirstDate.setOnClickListener(this);

        btSelectLastDate = findViewById(R.id.bt_device_fiscal_report_month_last_date1);
        btSelectLastDate.setOnClickListener(this);

        btPrintFiscalReport = findViewById(R.id.bt_device_fiscal_report_month_print);
        btPrintFiscalReport.setOnClickListener(this);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        tvFirstDate = findViewById(R.id.tv_device_fiscal_report_month_first_date);
        // Midnight, like the dates the picker gives, so an equal-day period passes the check.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        fiscalReportFirstDate = c.getTime();
        tvFirstDate.setText(dateFormat.format(fiscalReportFirstDate));

        // Only the day changes, so the time stays 00:00:00.000: in a 30-day month this is the 30th
        // at midnight, not the end of that day.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        fiscalReportLastDate = c.getTime();
        tvLastDate = findViewById(R.id.tv_device_fiscal_report_month_last_date);
        tvLastDate.setText(dateFormat.format(fiscalReportLastDate));
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.bt_device_fiscal_report_month_first_date1) {
            showDateDialog(Constants.DayOfMonth.FIRST_DAY_OF_MONTH);



        } else if (id == R.id.bt_device_fiscal_report_month_last_date1) {
            showDateDialog(Constants.DayOfMonth.LAST_DAY_OF_MONTH);

        } else if (id == R.id.bt_device_fiscal_report_month_print) {
            // The result is built on the starting intent itself, so any extras it already carried
            // go back as well. Date is Serializable, so the caller reads these keys with
            // getSerializableExtra.
            Intent returnIntent = getIntent();
            returnIntent.putExtra("FirstDate", fiscalReportFirstDate);
            returnIntent.putExtra("LastDate", fiscalReportLastDate);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }



    /**
     * The picker always opens on today's year and month. The day is 1 for FIRST_DAY_OF_MONTH and
     * the month's last day for LAST_DAY_OF_MONTH; any other value opens on today and changes
     * nothing when a date is set.
     */
    public void showDateDialog(Constants.DayOfMonth dateType) {

        Calendar calendar = Calendar.getInstance();
        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);

        int dd = 0;
        // Maps dateType to 1 (first date), 2 (last date) or 3 (neither), so the callback knows
        // which field to replace.
        int selectedDate = 0;

        switch (dateType) {
            case FIRST_DAY_OF_MONTH:
                dd = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
                selectedDate = 1;
                break;

            case LAST_DAY_OF_MONTH:
                dd = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                selectedDate = 2;
                break;
            default:
                dd = calendar.get(Calendar.DAY_OF_MONTH);
                selectedDate = 3;
                break;
        }

        // The anonymous listener can only capture an effectively final local, hence this copy.
        final int finalSelectedDate = selectedDate;
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                try {
                    // The picker's month is zero-based, so it gets +1. Numeric SimpleDateFormat
                    // fields accept single digits when parsing, so "5/3/…" matches dd/MM/yyyy, and
                    // the result is local midnight of that day.
                    String dateStr = dayOfMonth + "/" + (month + 1) + "/" + year;
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                    Date date = formatter.parse(dateStr);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

                    switch (finalSelectedDate) {
                        case 1:
                            fiscalReportFirstDate = date;
                            tvFirstDate.setText(dateFormat.format(fiscalReportFirstDate));
                            break;
                        case 2:
                            fiscalReportLastDate = date;
                            tvLastDate.setText(dateFormat.format(fiscalReportLastDate));
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {
                    // On a parse failure only the message is logged; neither field nor label
                    // changes.
                    GlobalData.writeToLog(ex.getMessage());
                }
            }
        }, yy, mm, dd);

        datePickerDialog.show();
    }


    public Date getFiscalReportFirstDate() {
        return fiscalReportFirstDate;
    }

    /**
     * Setters change only the field. The on-screen label keeps its old text.
     */
    public void setFiscalReportFirstDate(Date fiscalReportFirstDate) {
        this.fiscalReportFirstDate = fiscalReportFirstDate;
    }

    public Date getFiscalReportLastDate() {
        return fiscalReportLastDate;
    }

    public void setFiscalReportLastDate(Date fiscalReportLastDate) {
        this.fiscalReportLastDate = fiscalReportLastDate;
    }


}
