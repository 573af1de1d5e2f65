package com.weltetia.notificationicon;

/**
 * Enumerations shared by the whole program.
 */
public class Constants {

    public enum DayOfMonth { FIRST_DAY_OF_MONTH, LAST_DAY_OF_MONTH }

    public enum DeviceType { NA, POS, FISCAL }

    /**
     * The operation code sent by the web page (or the report number in the resources) is the
     * ordinal.
     */
    public enum FiscalOperation {
        FISCAL_OPERATION_NA,
        FISCAL_REPORT_X,
        FISCAL_REPORT_Z,
        FISCAL_REPORT_MONTH_DETAILED,
        FISCAL_REPORT_MONTH_SUMMARY,
        FISCAL_REPORT_DUPLICATE_CHECK,
        FISCAL_REPORT_CANCEL_CHECK,
        FISCAL_OPERATION_GET_UID,
        FISCAL_CHECK_URN;

        public static FiscalOperation get(int code) {
            FiscalOperation[] operations = values();
            if (code < 0 || code >= operations.length) {
                return FISCAL_OPERATION_NA;
            }
            return operations[code];
        }
    }
}
