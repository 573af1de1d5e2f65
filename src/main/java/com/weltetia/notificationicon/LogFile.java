/*
 * Keeps an append-only HTML log in the app's private files directory, under a name read from a
 * string resource. The constructor makes sure the file exists and, only when it has just been
 * created, writes a style block at the top. writeToLog formats a timestamped entry and hands it to
 * write, which opens the file in append mode for each call. readLog returns the whole file as one
 * string, and clearLog deletes the file and recreates it so the style block comes back.
 */
package com.weltetia.notificationicon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogFile {
    private Context context;

    public LogFile(Context context) {
        this.context = context;
        createLogFile();
    }

    private void createLogFile(){
        // Every method reaches the file through the same string resource, so changing that
        // resource moves the whole log.
        File logFile = new File(context.getFilesDir(), context.getString(R.string.log_file_name));
        try {
            // createNewFile returns true only when no file existed before, so the style block is
            // written once per fresh file rather than on every construction.
            boolean isNew = logFile.createNewFile();
            if(isNew) {
                addStylesToHtml();
            }
        } catch (IOException e) {
        }
    }

    public void clearLog(){
        context.deleteFile(context.getString(R.string.log_file_name));
        // Recreating the file right after deleting it restores the style header, so later entries
        // still render with the error_message class.
        createLogFile();
    }

    private void addStylesToHtml(){
        write("<style> .error_message { font-style: italic; padding-left:15px } </style>");
    }

    public void writeToLog(String errorMessage) {
        String separator = "<br/>";
        // The stamp is day.month.year followed by 24-hour time, taken from the current time in the
        // default time zone.
        String currentDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
        // Each entry starts with a break, then the bold stamp, then the message in an indented
        // italic div.
        write(String.format("%s<b>%s</b> <br/><div class='error_message'> %s </div>", separator, currentDate, errorMessage));
    }

    private void write(String errorMessage) {
        FileOutputStream fos = null;
        try {
            // MODE_APPEND keeps earlier entries, and the file is opened and closed again for each
            // entry.
            fos = context.openFileOutput(context.getString(R.string.log_file_name), Context.MODE_PRIVATE | Context.MODE_APPEND);
            fos.write(errorMessage.getBytes("UTF8"));
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public String readLog(){
        StringBuilder logText = new StringBuilder();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(context.getString(R.string.log_file_name));
            InputStreamReader isr = new InputStreamReader(fis, "UTF8");
            BufferedReader br = new BufferedReader(isr);
            String line = "";
            // readLine strips line ends, so lines are joined with no separator and the layout
            // depends only on the HTML tags.
            while ((line = br.readLine()) != null) {
                logText.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        // If opening or reading fails, whatever was read so far is returned, which may be an empty
        // string.
        return logText.toString();
    }
}
