package com.weltetia.notificationicon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import printers.PrinterStandIn;

/**
 * Starts the app as Android would, under Robolectric, with the two printer stand-ins paired:
 *   mvn -B test -Dtest=StartApp -Dstart.seconds=300
 * then serves ws://127.0.0.1:9015/ until the time is up, printing what the printers get.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void serve() throws Exception {
        long seconds = Long.getLong("start.seconds", 300);
        PrintServerHost host = new PrintServerHost().start();
        System.out.println("Print server listening on ws://127.0.0.1:9015/ for " + seconds + " s");

        int fiscalShown = 0;
        int posShown = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            fiscalShown = show(host.fiscal, fiscalShown);
            posShown = show(host.pos, posShown);
            Thread.sleep(100);
        }
        host.stop();
    }

    private static int show(PrinterStandIn printer, int shown) {
        List<String> journal = printer.getJournal();
        for (String line : journal.subList(shown, journal.size())) {
            System.out.println(printer.getName() + ": " + line);
        }
        return journal.size();
    }
}
