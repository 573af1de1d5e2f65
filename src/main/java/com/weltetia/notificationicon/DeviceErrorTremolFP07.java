/*
 * Turns the two status bytes of a printer reply into one readable message, and also wraps the full
 * status array and checks for a wrong password. getSimpleStatusErrorMessage maps the printer-state
 * byte to an entry of one message table and the command-result byte to an entry of a second table,
 * then joins the two texts with "; ". The two constant groups share several byte values (0x33 is
 * both PRINTER_DATE_TIME_ERROR and COMMAND_FORBIDDEN_REPORT_REQUIRE). This does no harm because
 * each group is only matched against its own argument. All methods are static and keep no state.
 */
package com.weltetia.notificationicon;

public class DeviceErrorTremolFP07 {
    /**
     * Command-result codes, matched only against errorCode; each one picks the errorDetails entry
     * at its offset from COMMAND_OK, so 0x31 picks entry 1 and 0x39 picks entry 9.
     */
    private static final byte COMMAND_ENTRY_REGISTRY_ERROR = 0x36;
    private static final byte COMMAND_FORBIDDEN = 0x32;
    private static final byte COMMAND_FORBIDDEN_REPORT_REQUIRE = 0x33;
    private static final byte COMMAND_GROUP_CONFLICT = 0x39;
    private static final byte COMMAND_INSUFFICIENT_PAYMENT = 0x38;
    private static final byte COMMAND_INVALID = 0x31;
    private static final byte COMMAND_MISSING_TRANSACTION = 0x37;
    private static final byte COMMAND_OK = 0x30;
    private static final byte COMMAND_REGISTRY_OVERFLOW = 0x35;
    private static final byte COMMAND_SYNTACTIC_ERROR = 0x34;
    /**
     * Printer-state codes, matched only against printerStatus; 0x31 to 0x39 pick the printerErrors
     * entry at their offset from PRINTER_OK, while 0x43, 0x44 and 69 (0x45) pick entries 10, 11
     * and 12.
     */
    private static final byte PRINTER_DATE_TIME_ERROR = 0x33;
    private static final byte PRINTER_EKL_OVERFLOW = 0x44;
    private static final byte PRINTER_FISCAL_MEMORY_ERROR = 0x38;
    private static final byte PRINTER_INSUFFICIENT_CONDITIONS = 69;
    private static final byte PRINTER_NO_PAPER = 0x31;
    private static final byte PRINTER_OK = 0x30;
    private static final byte PRINTER_OPEN_RECEIPT = 0x34;
    private static final byte PRINTER_OPEN_RECEIPT_PRINT_OK = 0x37;
    private static final byte PRINTER_OPEN_SERVICE_BILL = 0x36;
    private static final byte PRINTER_OVERHEAT_HEAD = 0x43;
    private static final byte PRINTER_PASSWORD_ERROR = 0x39;
    private static final byte PRINTER_REGISTRY_OVERFLOW = 0x32;
    private static final byte PRINTER_UNPAID_BILL = 0x35;

    /**
     * Builds the message in two passes: printerErrorText comes from printerStatus, then the
     * command part from errorCode is appended. With COMMAND_OK the printer text is returned alone,
     * so a reply with both bytes OK gives an empty string. With PRINTER_OK and a failed command
     * the result starts with "; ". Example: printerStatus 0x31 with errorCode 0x34 yields
     * printerErrors[1] + "; " + errorDetails[4].
     */
    public static String getSimpleStatusErrorMessage(byte printerStatus, byte errorCode) {
        String printerErrorText;
        // Both tables are rebuilt on every call. Entry 0 of each is never read, because the OK
        // cases produce an empty or unchanged text instead.
        CharSequence[] printerErrors = new CharSequence[]{"\u041a\u043e\u043c\u0430\u043d\u0434\u0430\u0442\u0430 \u0435 \u0438\u0437\u043f\u044a\u043b\u043d\u0438\u043c\u0430.", "\u041b\u0438\u043f\u0441\u0432\u0430\u0449\u0430 \u0445\u0430\u0440\u0442\u0438\u044f, \u043e\u0442\u0432\u043e\u0440\u0435\u043d \u043a\u0430\u043f\u0430\u043a \u043d\u0430 \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0430 \u0438\u043b\u0438 \u0433\u0440\u0435\u0448\u043a\u0430 \u0432 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u0430 \u043d\u0430 \u0440\u0435\u0437\u0430\u0447\u0430 \u0437\u0430 \u0445\u0430\u0440\u0442\u0438\u044f!", "\u041f\u0440\u0435\u043f\u044a\u043b\u0432\u0430\u043d\u0435 \u0432 \u043e\u0431\u0449\u0438\u0442\u0435 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438!", "\u041d\u0435\u0441\u0432\u0435\u0440\u0435\u043d \u0447\u0430\u0441\u043e\u0432\u043d\u0438\u043a \u0438\u043b\u0438 \u0433\u0440\u0435\u0448\u0435\u043d \u0444\u043e\u0440\u043c\u0430\u0442 \u043d\u0430 \u0434\u0430\u0442\u0430\u0442\u0430 \u0438 \u0447\u0430\u0441\u0430!", "\u041e\u0442\u0432\u043e\u0440\u0435\u043d \u0444\u0438\u0441\u043a\u0430\u043b\u0435\u043d \u0431\u043e\u043d!", "\u0421\u043c\u0435\u0442\u043a\u0430 \u0441 \u043e\u0441\u0442\u0430\u0442\u044a\u043a \u0437\u0430 \u043f\u043b\u0430\u0449\u0430\u043d\u0435!", "\u041e\u0442\u0432\u043e\u0440\u0435\u043d \u0441\u043b\u0443\u0436\u0435\u0431\u0435\u043d \u0431\u043e\u043d!", "\u041f\u0440\u0438\u043a\u043b\u044e\u0447\u0435\u043d\u043e \u043f\u043b\u0430\u0449\u0430\u043d\u0435, \u043d\u043e \u043d\u0435\u0437\u0430\u0442\u0432\u043e\u0440\u0435\u043d \u0431\u043e\u043d!", "\u0413\u0440\u0435\u0448\u043d\u0430 \u0444\u0438\u0441\u043a\u0430\u043b\u043d\u0430 \u043f\u0430\u043c\u0435\u0442!", "\u0413\u0440\u0435\u0448\u043d\u0430 \u043f\u0430\u0440\u043e\u043b\u0430!", "\u041f\u0440\u0435\u0433\u0440\u044f\u0442\u0430 \u0442\u0435\u0440\u043c\u043e\u0433\u043b\u0430\u0432\u0430 \u043d\u0430 \u043f\u0440\u0438\u043d\u0442\u0435\u0440\u0430!", "\u041f\u0440\u0435\u043f\u044a\u043b\u043d\u0435\u043d\u0430 \u0415\u041a\u041b!", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u044a\u0447\u043d\u0438 \u0443\u0441\u043b\u043e\u0432\u0438\u044f!"};
        CharSequence[] errorDetails = new CharSequence[]{"\u041d\u044f\u043c\u0430 \u0433\u0440\u0435\u0448\u043a\u0430.", "\u041d\u0435\u0432\u0430\u043b\u0438\u0434\u043d\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430!", "\u041d\u0435\u043f\u043e\u0437\u0432\u043e\u043b\u0435\u043d\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430!", "\u041d\u0435\u043f\u043e\u0437\u0432\u043e\u043b\u0435\u043d\u0430 \u043a\u043e\u043c\u0430\u043d\u0434\u0430 \u043f\u043e\u0440\u0430\u0434\u0438 \u043d\u0435\u043d\u0443\u043b\u0435\u0432 \u043e\u0442\u0447\u0435\u0442!", "\u0421\u0438\u043d\u0442\u0430\u043a\u0442\u0438\u0447\u043d\u0430 \u0433\u0440\u0435\u0448\u043a\u0430!", "\u0421\u0438\u043d\u0442\u0430\u043a\u0442\u0438\u0447\u043d\u0430 \u0433\u0440\u0435\u0448\u043a\u0430 \u2013 \u043f\u0440\u0435\u043f\u044a\u043b\u0432\u0430\u043d\u0435 \u0432\u044a\u0432 \u0432\u0445\u043e\u0434\u044f\u0449\u0438\u0442\u0435 \u0440\u0435\u0433\u0438\u0441\u0442\u0440\u0438!", "\u0421\u0438\u043d\u0442\u0430\u043a\u0442\u0438\u0447\u043d\u0430 \u0433\u0440\u0435\u0448\u043a\u0430 \u2013 \u043d\u0443\u043b\u0435\u0432 \u0432\u0445\u043e\u0434\u0435\u043d \u0440\u0435\u0433\u0438\u0441\u0442\u044a\u0440!", "\u041d\u0435\u043e\u0442\u043a\u0440\u0438\u0442\u0430 \u0442\u0440\u0430\u043d\u0437\u0430\u043a\u0446\u0438\u044f \u0437\u0430 \u043a\u043e\u0440\u0435\u043a\u0446\u0438\u044f!", "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u044a\u0447\u043d\u0430 \u043d\u0430\u043b\u0438\u0447\u043d\u0430 \u0441\u0443\u043c\u0430!", "\u041a\u043e\u043d\u0444\u043b\u0438\u043a\u0442 \u0432 \u0434\u0430\u043d. \u0433\u0440\u0443\u043f\u0438!"};
        // Only the listed byte values have a text; the order of the cases does not matter because
        // each value appears once in this switch.
        switch (printerStatus) {
            case PRINTER_OK:
                printerErrorText = "";
                break;
            case PRINTER_NO_PAPER:
                printerErrorText = printerErrors[1].toString();
                break;
            case PRINTER_REGISTRY_OVERFLOW:
                printerErrorText = printerErrors[2].toString();
                break;
            case PRINTER_DATE_TIME_ERROR:
                printerErrorText = printerErrors[3].toString();
                break;
            case PRINTER_OPEN_RECEIPT:
                printerErrorText = printerErrors[4].toString();
                break;
            case PRINTER_UNPAID_BILL:
                printerErrorText = printerErrors[5].toString();
                break;
            case PRINTER_OPEN_SERVICE_BILL:
                printerErrorText = printerErrors[6].toString();
                break;
            case PRINTER_OPEN_RECEIPT_PRINT_OK:
                printerErrorText = printerErrors[7].toString();
                break;
            case PRINTER_FISCAL_MEMORY_ERROR:
                printerErrorText = printerErrors[8].toString();
                break;
            case PRINTER_PASSWORD_ERROR:
                printerErrorText = printerErrors[9].toString();
                break;
            // Bytes outside 0x30 to 0x39 fall through to this inner switch, which handles 0x43,
            // 0x44 and 69.
            default:
                switch (printerStatus) {
                    case PRINTER_OVERHEAT_HEAD:
                        printerErrorText = printerErrors[10].toString();
                        break;
                    case PRINTER_EKL_OVERFLOW:
                        printerErrorText = printerErrors[11].toString();
                        break;
                    case PRINTER_INSUFFICIENT_CONDITIONS:
                        printerErrorText = printerErrors[12].toString();
                        break;
                    default:
                        // Any other byte, negative ones included, gets this fixed text, and the
                        // command part is still appended after it.
                        printerErrorText = "Unknown error";
                        break;
                }
        }
        String errorText;
        // Every non-OK branch keeps the printer text in front, so the caller always sees the
        // printer state even when only the command failed.
        switch (errorCode) {
            case COMMAND_OK:
                errorText = printerErrorText;
                break;
            case COMMAND_INVALID:
                errorText = printerErrorText + "; " + errorDetails[1].toString();
                break;
            case COMMAND_FORBIDDEN:
                errorText = printerErrorText + "; " + errorDetails[2].toString();
                break;
            case COMMAND_FORBIDDEN_REPORT_REQUIRE:
                errorText = printerErrorText + "; " + errorDetails[3].toString();
                break;
            case COMMAND_SYNTACTIC_ERROR:
                errorText = printerErrorText + "; " + errorDetails[4].toString();
                break;
            case COMMAND_REGISTRY_OVERFLOW:
                errorText = printerErrorText + "; " + errorDetails[5].toString();
                break;
            case COMMAND_ENTRY_REGISTRY_ERROR:
                errorText = printerErrorText + "; " + errorDetails[6].toString();
                break;
            case COMMAND_MISSING_TRANSACTION:
                errorText = printerErrorText + "; " + errorDetails[7].toString();
                break;
            case COMMAND_INSUFFICIENT_PAYMENT:
                errorText = printerErrorText + "; " + errorDetails[8].toString();
                break;
            case COMMAND_GROUP_CONFLICT:
                errorText = printerErrorText + "; " + errorDetails[9].toString();
                break;
            // An unrecognised command byte still keeps the printer text, so two unknown bytes give
            // "Unknown error; Unknown error".
            default:
                errorText = printerErrorText + "; Unknown error";
                break;
        }
        return errorText;
    }

    /**
     * Passes the whole raw status array to the DeviceStatusTremolFP07 constructor and returns the
     * new object. Nothing is checked here, so a null or short array reaches that constructor
     * unchanged.
     */
    public static DeviceStatusTremolFP07 getDetailedStatus(byte[] printerStatus) {
        return new DeviceStatusTremolFP07(printerStatus);
    }

    /**
     * True only for PRINTER_PASSWORD_ERROR (0x39), the byte that getSimpleStatusErrorMessage
     * reports with printerErrors[9]. The command-result byte plays no part.
     */
    public static boolean isIncorrectPassword(byte printerStatus) {
        return printerStatus == PRINTER_PASSWORD_ERROR;
    }
}
