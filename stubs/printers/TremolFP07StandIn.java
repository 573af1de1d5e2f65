package printers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Stand-in for the Tremol FP07 fiscal printer on its Bluetooth link. It answers the ping byte
 * 0x05 with itself and each frame "0x02, 0x20+len, seq, command, cs, cs, 0x0A" from its own
 * state: data frames "0x02, len, seq, command, data, cs, cs, 0x0A" for status, receipt number,
 * printer numbers, operator data, check info and reports, the acknowledgement "0x06, len, seq,
 * status1, status2, cs, cs, 0x0A" for the rest, and NACK for a wrong checksum. The journal holds
 * every command's text.
 */
public class TremolFP07StandIn extends PrinterStandIn {
    private static final Charset WINDOWS_1251 = Charset.forName("WINDOWS-1251");
    private static final byte PING = 0x05, STX = 0x02, ETX = 0x0A, ACK = 0x06, NACK = 0x15;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame = false;

    private final String deviceUID;
    private final String fiscalMemoryUID;
    private int lastReceiptNumber = 0;
    private boolean fiscalReceiptOpen = false;
    private boolean nonFiscalReceiptOpen = false;
    private boolean noPaper = false;
    private int receiptLines = 0;
    private String refusal = null;
    private boolean echoWithoutData = false;

    public TremolFP07StandIn(String name, String deviceUID, String fiscalMemoryUID) {
        super(name);
        this.deviceUID = deviceUID;
        this.fiscalMemoryUID = fiscalMemoryUID;
    }

    public synchronized int getLastReceiptNumber() {
        return lastReceiptNumber;
    }

    public synchronized void openReceipt(boolean fiscal) {
        fiscalReceiptOpen = fiscal;
        nonFiscalReceiptOpen = !fiscal;
        receiptLines = 1;
    }

    public synchronized boolean isReceiptOpen() {
        return fiscalReceiptOpen || nonFiscalReceiptOpen;
    }

    public synchronized void setNoPaper(boolean noPaper) {
        this.noPaper = noPaper;
    }

    /**
     * Commands answered by acknowledgement get these two status characters and change nothing,
     * until refuse(null).
     */
    public synchronized void refuse(String status) {
        this.refusal = status;
    }

    /**
     * Reports and the duplicate echo their command with no data, until echoWithoutData(false).
     */
    public synchronized void echoWithoutData(boolean echoWithoutData) {
        this.echoWithoutData = echoWithoutData;
    }

    @Override
    protected synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (byte b : data) {
            if (!inFrame) {
                if (b == PING) {
                    answers.write(PING);
                } else if (b == STX) {
                    inFrame = true;
                    frame.reset();
                }
            } else if (b == ETX) {
                inFrame = false;
                answers.writeBytes(answer(frame.toByteArray()));
            } else {
                frame.write(b);
            }
        }
        return answers.toByteArray();
    }

    /**
     * The frame without STX and ETX: length, sequence, command, two checksum characters.
     */
    private byte[] answer(byte[] packet) {
        int end = packet.length - 2;
        if (end < 3 || packet[0] != 0x20 + end) {
            return new byte[]{NACK};
        }
        byte[] checkSum = checkSum(packet, 0, end);
        if (packet[end] != checkSum[0] || packet[end + 1] != checkSum[1]) {
            return new byte[]{NACK};
        }
        byte seq = packet[1];
        String command = new String(packet, 2, end - 2, WINDOWS_1251);
        log(command);

        switch (command.charAt(0)) {
            case ' ':
                return dataFrame(seq, ' ', statusBytes());
            case 'q':
                return dataFrame(seq, 'q', String.format(Locale.ROOT, "%06d", lastReceiptNumber));
            case '`':
                return dataFrame(seq, '`', deviceUID + ";" + fiscalMemoryUID);
            case 'j':
                // Operator 1: name padded to 20 characters, then its 4-character password.
                return dataFrame(seq, 'j', "1;" + String.format("%-20s", "Operator 1") + ";0000");
            case 'r':
                return dataFrame(seq, 'r', checkInfo());
        }
        if (refusal != null) {
            return acknowledge(seq, refusal);
        }
        switch (command.charAt(0)) {
            case '|':
            case 'z':
            case '{':
            case '}':
            case ':':
                // Reports and the duplicate echo their command, with the status as data.
                return dataFrame(seq, command.charAt(0), echoWithoutData ? "" : "00");
            case '0':
                fiscalReceiptOpen = true;
                receiptLines = 0;
                break;
            case '8':
                if (fiscalReceiptOpen) {
                    fiscalReceiptOpen = false;
                    lastReceiptNumber++;
                }
                break;
            case '/':
                if (nonFiscalReceiptOpen) {
                    nonFiscalReceiptOpen = false;
                    lastReceiptNumber++;
                }
                break;
            case '5':
                break;
            default:
                if (isReceiptOpen()) {
                    receiptLines++;
                }
        }
        return acknowledge(seq, "00");
    }

    private byte[] statusBytes() {
        byte[] status = new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80};
        if (noPaper) status[1] |= 0x01;
        if (nonFiscalReceiptOpen) status[2] |= 0x01;
        if (fiscalReceiptOpen) status[2] |= 0x02;
        return status;
    }

    /**
     * Fields at the offsets PrinterController reads after the echoed 'r': open flag, 3-digit
     * receipt number, three 11-character amounts, then the two-VAT-groups and fiscal flags.
     */
    private String checkInfo() {
        String amount = "00000000.00";
        return (isReceiptOpen() ? "1" : "0") + ";" + String.format(Locale.ROOT, "%03d", (lastReceiptNumber + 1) % 1000)
                + ";" + amount + ";" + amount + ";" + amount + ";" + String.format(Locale.ROOT, "%05d", receiptLines)
                + ";0;" + (fiscalReceiptOpen ? "1" : "0") + ";" + amount + ";";
    }

    private static byte[] dataFrame(byte seq, char command, String data) {
        return dataFrame(seq, command, data.getBytes(WINDOWS_1251));
    }

    private static byte[] dataFrame(byte seq, char command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(0x20 + data.length + 3);
        out.write(seq);
        out.write(command);
        out.writeBytes(data);
        return finish(out);
    }

    private static byte[] acknowledge(byte seq, String status) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ACK);
        out.write(0x20 + 4);
        out.write(seq);
        out.writeBytes(status.getBytes(WINDOWS_1251));
        return finish(out);
    }

    private static byte[] finish(ByteArrayOutputStream out) {
        byte[] sofar = out.toByteArray();
        out.writeBytes(checkSum(sofar, 1, sofar.length));
        out.write(ETX);
        return out.toByteArray();
    }

    /**
     * XOR of the bytes, its two nibbles each added to 0x30.
     */
    static byte[] checkSum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i] & 0xff;
        }
        return new byte[]{(byte) (0x30 + (sum >> 4)), (byte) (0x30 + (sum & 0x0f))};
    }
}
