/*
 * Shows fiscal reports in the platform's one-line list layout, with each row's text set to the
 * report's name.
 */
package com.weltetia.notificationicon.Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltetia.notificationicon.FiscalReportsData;

import java.util.ArrayList;

/**
 * Lists the fiscal reports by name.
 */
public class FiscalReportItemAdapter extends ArrayAdapter<FiscalReportsData> {

    public FiscalReportItemAdapter(Context context, ArrayList<FiscalReportsData> reports) {
        super(context, android.R.layout.simple_list_item_1, reports);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and fills it with toString. The name then
        // overwrites that text, which needs the layout to be a bare TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }
}
