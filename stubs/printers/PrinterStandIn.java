package printers;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the printer stand-ins: serves each socket the app opens on one daemon thread, hands
 * what the app writes to receive() and writes back its answer. Keeps a journal of what it
 * printed or was told, in order.
 */
public abstract class PrinterStandIn {
    private final String name;
    private final List<String> journal = new ArrayList<>();

    protected PrinterStandIn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Answers the bytes received so far; an empty array answers nothing.
     */
    protected abstract byte[] receive(byte[] data);

    protected void log(String line) {
        synchronized (journal) {
            journal.add(line);
        }
    }

    public List<String> getJournal() {
        synchronized (journal) {
            return new ArrayList<>(journal);
        }
    }

    void attach(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        Thread thread = new Thread(() -> serve(shadow), name + " stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(ShadowBluetoothSocket shadow) {
        PipedInputStream sink = shadow.getOutputStreamSink();
        PipedOutputStream feeder = shadow.getInputStreamFeeder();
        try {
            while (!isClosed(shadow)) {
                int available = sink.available();
                if (available == 0) {
                    // Never block in read(): the pipe dies with the thread that blocks on it.
                    synchronized (sink) {
                        sink.notifyAll();
                        sink.wait(1);
                    }
                    continue;
                }
                byte[] data = new byte[available];
                int read = sink.read(data);
                byte[] answer = receive(Arrays.copyOf(data, read));
                if (answer.length > 0) {
                    feeder.write(answer);
                    feeder.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the link.
        } finally {
            try {
                feeder.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static boolean isClosed(ShadowBluetoothSocket shadow) {
        Object state = ReflectionHelpers.getField(shadow, "state");
        return "CLOSED".equals(String.valueOf(state));
    }
}
