/*
 * Decodes a fiscal printer's status byte array into named boolean flags, one flag per bit. The
 * constructor stores the array and at once calls extractData, which tests every bit of bytes 0 to
 * 4 with isBitSet and reads bytes 5 and 6 only when the array reaches them. Any flag that is not
 * decoded keeps its initial false value. The getters only return the values fixed at construction,
 * and the flags are never recomputed afterwards.
 */
package com.weltetia.notificationicon;

/**
 * The DeviceStatusTremolFP07 class is a device status class.
 * The status array returned from printer contains at least 5 elements; elements 5 and 6 are read only when present.
 * Every element is 1 byte (8 bits).
 * Every bit in the status array is a device status value.
 * bit value 0 - there is no device status.
 * bit value 1 - the value of the device status is set.
 */

public class DeviceStatusTremolFP07
{
    // Status byte 0.
    private boolean mFiscalMemoryReadOnly = false;
    /**
     * Within each status byte group, the fields follow declaration order and map to bits 0 through
     * 7 of that byte. This one is bit 1 of byte 0, as extractData assigns it.
     */
    private boolean mFiscalCheckInterrupted = false;
    private boolean mOverheatedPrintHead = false;
    private boolean mIncorrectClock = false;
    private boolean mIncorrectDate = false;
    private boolean mRAMError = false;
    private boolean mClockHardwareFault = false;
    /**
     * Reserved bits are still decoded and exposed. A set reserved bit therefore shows up through
     * its getter instead of being dropped.
     */
    private boolean mReserved0 = false;

    // Status byte 1.
    private boolean mNoPaper = false;
    /**
     * Bit 1 of byte 1. Byte 1 holds the paper flag and the not-printed report flags in bits 0 to
     * 6.
     */
    private boolean mReportSumsOverflow = false;
    private boolean mReserved11 = false;
    private boolean mDailyReportNotPrinted = false;
    private boolean mGoodsReportNotPrinted = false;
    private boolean mOperatorsReportNotPrinted = false;
    private boolean mDuplicateCheckNotPrinted = false;
    private boolean mReserved12 = false;

    // Status byte 2.
    private boolean mNonFiscalCheckOpened = false;
    private boolean mFiscalCheckOpened = false;
    private boolean mStandardCheck = false;
    private boolean mVATInCheck = false;
    private boolean mCheckIsInvoice = false;
    private boolean mKLENMemoryUnder50 = false;
    private boolean mKLENMemoryOverflow = false;
    private boolean mReserved2 = false;

    // Status byte 3.
    private boolean mFiscalMemoryNA = false;
    private boolean mFiscalMemoryError = false;
    private boolean mFiscalMemoryFull = false;
    private boolean mFiscalMemoryRecordsUnder50 = false;
    private boolean mFloatingDigits = false;
    private boolean mFiscalized = false;
    private boolean mFiscalMemoryAndDeviceTuned = false;
    private boolean mReserved3 = false;

    // Status byte 4.
    private boolean mAutoCutPaper = false;
    private boolean mTransparentDisplay = false;
    private boolean mReserved41 = false;
    private boolean mKLENTypeDetailed = false;
    private boolean mAutoOpenDrawer = false;
    private boolean mPrintLogoInCheck = false;
    private boolean mPrintCurrencySumInCheck = false;
    private boolean mReserved42 = false;

    // Status byte 5.
    private boolean mWrongSIMCard = false;
    /**
     * Byte 5 flags are assigned only when the buffer has at least 6 elements. With a 5-byte
     * buffer, every flag in this group stays false.
     */
    private boolean mMobileOperatorNA = false;
    private boolean mModemTaskListEmpty = false;
    private boolean mReserved51 = false;
    private boolean mReserved52 = false;
    private boolean mWrongKLEN = false;
    private boolean mDeviceIsUnregistered = false;
    private boolean mReserved53 = false;

    // Status byte 6.
    private boolean mSIMCardNA = false;
    /**
     * Byte 6 flags are assigned only when the buffer has at least 7 elements. Bits 2 to 7 of this
     * byte are all reserved.
     */
    private boolean mModemNA = false;
    private boolean mReserved61 = false;
    private boolean mReserved62 = false;
    private boolean mReserved63 = false;
    private boolean mReserved64 = false;
    private boolean mReserved65 = false;
    private boolean mReserved66 = false;

    /**
     * Holds the array reference given to the constructor. Later writes to that array appear
     * through getStatusBuffer but do not change any flag, because the array is decoded only once.
     */
    private byte[] mStatusBuffer;

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public DeviceStatusTremolFP07(byte[] statusBuffer)
    {
        // The buffer must be stored before extractData runs, because extractData reads it only
        // through this field. A null argument makes extractData throw NullPointerException at its
        // length check, so construction fails.
        mStatusBuffer = statusBuffer;
        // This is the only place the flags are computed. The getters below return these decoded
        // values without consulting the buffer again.
        extractData();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    public byte[] getStatusBuffer () {return mStatusBuffer;                 }

    /**
     * Each getter returns a flag decoded at construction. For example, a status byte 0 of 0x03
     * makes this getter and isFiscalCheckInterrupted return true, and the other byte 0 getters
     * return false.
     */
    public boolean isFiscalMemoryReadOnly() { return mFiscalMemoryReadOnly; }
    public boolean isFiscalCheckInterrupted() { return mFiscalCheckInterrupted; }
    public boolean isOverheatedPrintHead() { return mOverheatedPrintHead;    }
    public boolean isIncorrectClock() { return mIncorrectClock;           }
    public boolean isIncorrectDate() { return mIncorrectDate;            }
    public boolean isRAMError() { return mRAMError;                  }
    public boolean isClockHardwareFault() { return mClockHardwareFault;        }
    public boolean isReserved0() { return mReserved0;                  }
    public boolean isNoPaper() { return mNoPaper;                    }
    public boolean isReportSumsOverflow() { return mReportSumsOverflow;           }
    public boolean isReserved11() { return mReserved11;                 }
    public boolean isDailyReportNotPrinted() { return mDailyReportNotPrinted;           }
    public boolean isGoodsReportNotPrinted() { return mGoodsReportNotPrinted;           }
    public boolean isOperatorsReportNotPrinted() { return mOperatorsReportNotPrinted;        }
    public boolean isDuplicateCheckNotPrinted() { return mDuplicateCheckNotPrinted;        }
    public boolean isReserved12() { return mReserved12;                 }
    public boolean isNonFiscalCheckOpened() { return mNonFiscalCheckOpened;            }
    public boolean isFiscalCheckOpened() { return mFiscalCheckOpened;               }
    public boolean isStandardCheck() { return mStandardCheck;                  }
    public boolean isVATInCheck() { return mVATInCheck;                    }
    public boolean isCheckIsInvoice() { return mCheckIsInvoice;                 }
    public boolean isKLENMemoryUnder50() { return mKLENMemoryUnder50;             }
    public boolean isKLENMemoryOverflow() { return mKLENMemoryOverflow;             }
    public boolean isReserved2() { return mReserved2;                  }
    public boolean isFiscalMemoryNA() { return mFiscalMemoryNA;                 }
    public boolean isFiscalMemoryError() { return mFiscalMemoryError;              }
    public boolean isFiscalMemoryFull() { return mFiscalMemoryFull;               }
    public boolean isFiscalMemoryRecordsUnder50() { return mFiscalMemoryRecordsUnder50;       }
    public boolean isFloatingDigits() { return mFloatingDigits;       }
    public boolean isFiscalized() { return mFiscalized;       }
    public boolean isFiscalMemoryAndDeviceTuned() { return mFiscalMemoryAndDeviceTuned;       }
    public boolean isReserved3() { return mReserved3;       }
    public boolean isAutoCutPaper() { return mAutoCutPaper;       }
    public boolean isTransparentDisplay() { return mTransparentDisplay;       }
    public boolean isReserved41() { return mReserved41;       }
    public boolean isKLENTypeDetailed() { return mKLENTypeDetailed;       }
    public boolean isAutoOpenDrawer() { return mAutoOpenDrawer;       }
    public boolean isPrintLogoInCheck() { return mPrintLogoInCheck;       }
    public boolean isPrintCurrencySumInCheck() { return mPrintCurrencySumInCheck;       }
    public boolean isReserved42() { return mReserved42;       }
    public boolean isWrongSIMCard() { return mWrongSIMCard;       }
    public boolean isMobileOperatorNA() { return mMobileOperatorNA;       }
    public boolean isModemTaskListEmpty() { return mModemTaskListEmpty;       }
    public boolean isReserved51() { return mReserved51;       }
    public boolean isReserved52() { return mReserved52;       }
    public boolean isWrongKLEN() { return mWrongKLEN;       }
    public boolean isDeviceIsUnregistered() { return mDeviceIsUnregistered;       }
    public boolean isReserved53() { return mReserved53;       }
    public boolean isSIMCardNA() { return mSIMCardNA;       }
    public boolean isModemNA() { return mModemNA;       }
    public boolean isReserved61() { return mReserved61;      }
    public boolean isReserved62() { return mReserved62;      }
    public boolean isReserved63() { return mReserved63;      }
    public boolean isReserved64() { return mReserved64;      }
    public boolean isReserved65() { return mReserved65;      }
    public boolean isReserved66() { return mReserved66;      }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    private void extractData()
    {
        // A buffer shorter than 5 bytes is rejected as a whole. Even bytes 0 to 3, if present, are
        // not decoded, so a 4-byte buffer leaves every flag false.
        if (mStatusBuffer.length < 5) return;
        // Bits are numbered from the least significant end. For example, byte 0 equal to 0x05
        // (binary 00000101) sets bits 0 and 2, so mFiscalMemoryReadOnly and mOverheatedPrintHead
        // become true while bits 1 and 3 to 7 come out false.
        mFiscalMemoryReadOnly = isBitSet(mStatusBuffer[0], (byte)0);
        mFiscalCheckInterrupted = isBitSet(mStatusBuffer[0], (byte)1);
        mOverheatedPrintHead = isBitSet(mStatusBuffer[0], (byte)2);
        mIncorrectClock = isBitSet(mStatusBuffer[0], (byte)3);
        mIncorrectDate = isBitSet(mStatusBuffer[0], (byte)4);
        mRAMError = isBitSet(mStatusBuffer[0], (byte)5);
        mClockHardwareFault = isBitSet(mStatusBuffer[0], (byte)6);
        // Bit 7 is the sign bit of a Java byte, so a byte such as (byte)0x80 is negative (-128).
        // isBitSet still reports bit 7 as set, as explained at its mask test.
        mReserved0 = isBitSet(mStatusBuffer[0], (byte)7);
        mNoPaper = isBitSet(mStatusBuffer[1], (byte)0);
        mReportSumsOverflow = isBitSet(mStatusBuffer[1], (byte)1);
        mReserved11 = isBitSet(mStatusBuffer[1], (byte)2);
        mDailyReportNotPrinted = isBitSet(mStatusBuffer[1], (byte)3);
        mGoodsReportNotPrinted = isBitSet(mStatusBuffer[1], (byte)4);
        mOperatorsReportNotPrinted = isBitSet(mStatusBuffer[1], (byte)5);
        mDuplicateCheckNotPrinted = isBitSet(mStatusBuffer[1], (byte)6);
        mReserved12 = isBitSet(mStatusBuffer[1], (byte)7);
        mNonFiscalCheckOpened = isBitSet(mStatusBuffer[2], (byte)0);
        mFiscalCheckOpened = isBitSet(mStatusBuffer[2], (byte)1);
        mStandardCheck = isBitSet(mStatusBuffer[2], (byte)2);
        mVATInCheck = isBitSet(mStatusBuffer[2], (byte)3);
        mCheckIsInvoice = isBitSet(mStatusBuffer[2], (byte)4);
        mKLENMemoryUnder50 = isBitSet(mStatusBuffer[2], (byte)5);
        mKLENMemoryOverflow = isBitSet(mStatusBuffer[2], (byte)6);
        mReserved2 = isBitSet(mStatusBuffer[2], (byte)7);
        mFiscalMemoryNA = isBitSet(mStatusBuffer[3], (byte)0);
        mFiscalMemoryError = isBitSet(mStatusBuffer[3], (byte)1);
        mFiscalMemoryFull = isBitSet(mStatusBuffer[3], (byte)2);
        mFiscalMemoryRecordsUnder50 = isBitSet(mStatusBuffer[3], (byte)3);
        mFloatingDigits = isBitSet(mStatusBuffer[3], (byte)4);
        mFiscalized = isBitSet(mStatusBuffer[3], (byte)5);
        mFiscalMemoryAndDeviceTuned = isBitSet(mStatusBuffer[3], (byte)6);
        mReserved3 = isBitSet(mStatusBuffer[3], (byte)7);
        mAutoCutPaper = isBitSet(mStatusBuffer[4], (byte)0);
        mTransparentDisplay = isBitSet(mStatusBuffer[4], (byte)1);
        mReserved41 = isBitSet(mStatusBuffer[4], (byte)2);
        mKLENTypeDetailed = isBitSet(mStatusBuffer[4], (byte)3);
        mAutoOpenDrawer = isBitSet(mStatusBuffer[4], (byte)4);
        mPrintLogoInCheck = isBitSet(mStatusBuffer[4], (byte)5);
        mPrintCurrencySumInCheck = isBitSet(mStatusBuffer[4], (byte)6);
        mReserved42 = isBitSet(mStatusBuffer[4], (byte)7);
        
        // A length greater than 5 guarantees that index 5 exists, so this guard prevents an
        // ArrayIndexOutOfBoundsException on 5-byte buffers.
        if (mStatusBuffer.length > 5)
        {
            mWrongSIMCard = isBitSet(mStatusBuffer[5], (byte)0);
            mMobileOperatorNA = isBitSet(mStatusBuffer[5], (byte)1);
            mModemTaskListEmpty = isBitSet(mStatusBuffer[5], (byte)2);
            mReserved51 = isBitSet(mStatusBuffer[5], (byte)3);
            mReserved52 = isBitSet(mStatusBuffer[5], (byte)4);
            mWrongKLEN = isBitSet(mStatusBuffer[5], (byte)5);
            mDeviceIsUnregistered = isBitSet(mStatusBuffer[5], (byte)6);
            mReserved53 = isBitSet(mStatusBuffer[5], (byte)7);
        }
        
        // Checked independently of the byte 5 guard. Because a length above 6 implies a length
        // above 5, byte 6 is only ever decoded together with byte 5.
        if (mStatusBuffer.length > 6)
        {
            mSIMCardNA = isBitSet(mStatusBuffer[6], (byte)0);
            mModemNA = isBitSet(mStatusBuffer[6], (byte)1);
            mReserved61 = isBitSet(mStatusBuffer[6], (byte)2);
            mReserved62 = isBitSet(mStatusBuffer[6], (byte)3);
            mReserved63 = isBitSet(mStatusBuffer[6], (byte)4);
            mReserved64 = isBitSet(mStatusBuffer[6], (byte)5);
            mReserved65 = isBitSet(mStatusBuffer[6], (byte)6);
            mReserved66 = isBitSet(mStatusBuffer[6], (byte)7);
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------

    private boolean isBitSet(byte theByte, byte theBitNumber)
    {
        // The byte is promoted to int with sign extension, then masked with 1 shifted left by the
        // bit number. Sign extension only fills bits 8 and above, so bits 0 to 7 match the
        // original byte. Example: (byte)0xA0 is -96, which becomes 0xFFFFFFA0. Bit 5 uses mask
        // 0x20, gives a result of 0x20, and is true. Bit 6 uses mask 0x40, gives 0, and is false.
        return ((theByte & (1 << theBitNumber)) != 0);
    }

}
