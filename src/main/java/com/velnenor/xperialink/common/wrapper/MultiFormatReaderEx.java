/*
 * Wraps a ZXing MultiFormatReader so barcode decoding goes through one object that a stub can
 * replace. The factory logs whether a stub is set and returns it, or else a wrapper around a fresh
 * reader; decodeWithState and reset forward to that reader.
 */
package com.velnenor.xperialink.common.wrapper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.velnenor.xperialink.common.XlLog;

/**
 * Wrapper class of MultiformatReader.
 *
 */
public class MultiFormatReaderEx {
    private static final String SUB_TAG = "[MultiFormatReaderEx] ";
    private static MultiFormatReaderEx sStubReader = null;
    private MultiFormatReader mReader = null;

    MultiFormatReaderEx(MultiFormatReader reader) {
        mReader = reader;
    }
    /**
     * Get multi format reader.
     *
     * @return
     */
    public static MultiFormatReaderEx getMultiFormatReader() {
        XlLog.d(SUB_TAG, "getMultiFormatReader: stub = " + sStubReader);
        return (sStubReader != null) ? sStubReader : new MultiFormatReaderEx(new MultiFormatReader());
    }
    /**
     * Decode with state.
     *
     * @param bitmaps
     * @return
     * @throws NotFoundException
     */
    public Result decodeWithState(BinaryBitmap bitmaps) throws NotFoundException {
        // ZXing reports an image with no readable barcode by throwing NotFoundException rather
        // than by returning null.
        return mReader.decodeWithState(bitmaps);
    }
    /**
     * Reset the reader
     */
    public void reset() {
        mReader.reset();
    }
}
