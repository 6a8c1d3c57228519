package com.velnenor.xperialink.common;

import android.telephony.SmsMessage;

/**
 * Class for messages util.
 */
public class MessagesUtil {
    private static final String SUB_TAG = "[Client][" + MessagesUtil.class.getSimpleName() + "] ";

    /**
     * Texts longer than this many segments are rejected by isTextTooLong.
     */
    public static final int SMS_SEGMENTS = 1;
    private static final int ENCODING_7BIT_ONE_SEGMENT_CHARACTERS_LIMIT = 160;
    private static final int ENCODING_7BIT_OTHER_SEGMENT_CHARACTERS_LIMIT = 153;
    private static final int ENCODING_16BIT_ONE_SEGMENT_CHARACTERS_LIMIT = 70;
    private static final int ENCODING_16BIT_OTHER_SEGMENT_CHARACTERS_LIMIT = 67;

    /** Class for SMS counter info */
    public static final class SmsCounterInfo {
        /** Number of SMS segments needed to send the text */
        public int nrSegments;
        /** Number of characters used in last SMS segment */
        public int nrUsedCharsInSegment;
        /**
         * Code unit size reported by SmsMessage.calculateLength:
         * 1 = 7 bit, 2 = 8 bit, 3 = 16 bit.
         */
        public int encoding;
        SmsCounterInfo(){
        }
    }

    /**
     * Gets the number of characters can hold in a segment.
     * @param encoding GSM 7 bits or 16 bits multi-language support
     * @param segment number of segments
     * @return max number can be hold 
     */
    public static int getMaxLengthFilter(int encoding, int segment) {
        XlLog.d(SUB_TAG, "getMaxLengthFilter encoding = " + encoding + ", segment = " + segment);
        int length;
        // Encoding 3 means 16 bit. Any other value is counted with the 7-bit limits. A single
        // segment gets the full limit, and more segments use the smaller per-segment limit. For
        // example, 7 bit with 2 segments gives 2 * 153 = 306, and 16 bit with 3 segments gives
        // 201.
        if (encoding == 3) {
            length = segment == 1 ? ENCODING_16BIT_ONE_SEGMENT_CHARACTERS_LIMIT
                    : segment * ENCODING_16BIT_OTHER_SEGMENT_CHARACTERS_LIMIT;
        } else {
            length = segment == 1 ? ENCODING_7BIT_ONE_SEGMENT_CHARACTERS_LIMIT
                    : segment * ENCODING_7BIT_OTHER_SEGMENT_CHARACTERS_LIMIT;
        }
        XlLog.d(SUB_TAG, "length = " + length);
        return length;
    }

    /** Returns true if the text needs more than one SMS segment. */
    public static boolean isTextTooLong(String text) {
        boolean isTooLong = false;
        SmsCounterInfo smsCounterInfo = new SmsCounterInfo();
        initSmsCounterInfo(text, smsCounterInfo);
        // The byte count is only logged. The result depends on the segment count alone.
        int nbrOfBytesUsedInPdus = getNbrOfUsedBytesInPdus(smsCounterInfo);
        XlLog.d(SUB_TAG, "isTextTooLong nbrOfBytesUsedInPdus = " + nbrOfBytesUsedInPdus);
        if (1 < smsCounterInfo.nrSegments) {
            isTooLong = true;
        }
        return isTooLong;
    }

    private static int getNbrOfUsedBytesInPdus(SmsCounterInfo smsCounterInfo) {
        int nbrUsedBytesInLastPdu = 0;
        switch (smsCounterInfo.encoding) {
            case 1:
                // 7-bit characters are packed into bytes, rounding up. For example, 10 chars gives
                // (70 + 7) / 8 = 9 bytes.
                nbrUsedBytesInLastPdu = (7 * smsCounterInfo.nrUsedCharsInSegment + 7) / 8;
                break;
            case 3:
                nbrUsedBytesInLastPdu = 2 * smsCounterInfo.nrUsedCharsInSegment;
                break;
            default:
                nbrUsedBytesInLastPdu = smsCounterInfo.nrUsedCharsInSegment;
        }
        // Every segment before the last is counted as a full 140 bytes. For example, 2 segments
        // with 9 bytes in the last gives 149.
        return (smsCounterInfo.nrSegments - 1) * 140 + nbrUsedBytesInLastPdu;
    }

    private static void initSmsCounterInfo(String text, SmsCounterInfo smsCounterInfo) {
        // The false flag means 7-bit-only fields are not used. Elements 0 to 3 are the segment
        // count, the code units used, the code units remaining and the code unit size.
        int[] calArray = SmsMessage.calculateLength(text, false);
        int msgCount = calArray[0];
        int codeUnitCount = calArray[1];
        int codeUnitsRemaining = calArray[2];
        int codeUnitSize = calArray[3];
        smsCounterInfo.nrSegments = msgCount;
        smsCounterInfo.encoding = codeUnitSize;
        if (calArray.length >= 5) {
            // A fifth element, when present, holds the used characters in the last segment.
            smsCounterInfo.nrUsedCharsInSegment = calArray[4];
        } else {
            int encodingUtf16MsgLen;
            int usedCharCount = 0;
            switch (smsCounterInfo.encoding) {
                // 7 bit.
                case 1:
                    // [(codeUnitCount + codeUnitsRemaining) / msgCount] total length in single piece.
                    // codeUnitsRemaining is the space in last msg.
                    usedCharCount = (codeUnitCount + codeUnitsRemaining) / msgCount - codeUnitsRemaining;
                    break;
                // 8 bit.
                case 2:
                    // 134 and 140 are the octets per segment for multi-part and single-part
                    // messages.
                    encodingUtf16MsgLen = (msgCount > 1) ? 134 : 140;
                    usedCharCount = encodingUtf16MsgLen - codeUnitsRemaining;
                    break;
                // 16 bit.
                case 3:
                    encodingUtf16MsgLen = (msgCount > 1) ? 67 : 70;
                    usedCharCount = encodingUtf16MsgLen - codeUnitsRemaining;
                    break;
                default:
            }
            // Clamped so that an unexpected remaining count never yields a negative usage; unknown
            // encodings stay at 0.
            if (usedCharCount < 0) {
                usedCharCount = 0;
            }
            smsCounterInfo.nrUsedCharsInSegment = usedCharCount;
        }
    }
}
