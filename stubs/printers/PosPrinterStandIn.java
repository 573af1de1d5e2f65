package printers;

import java.nio.charset.Charset;

/**
 * Stand-in for a Bluetooth POS printer: prints the raw Windows-1251 text it gets, one journal
 * line per printed line, and answers nothing.
 */
public class PosPrinterStandIn extends PrinterStandIn {
    private final StringBuilder text = new StringBuilder();

    public PosPrinterStandIn(String name) {
        super(name);
    }

    @Override
    protected synchronized byte[] receive(byte[] data) {
        text.append(new String(data, Charset.forName("WINDOWS-1251")));
        int end;
        while ((end = text.indexOf("\n")) >= 0) {
            log(text.substring(0, end).replace("\r", ""));
            text.delete(0, end + 1);
        }
        return new byte[0];
    }
}
