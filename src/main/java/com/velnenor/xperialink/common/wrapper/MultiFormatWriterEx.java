package com.velnenor.xperialink.common.wrapper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.velnenor.xperialink.common.XlLog;

/**
 * Wrapper class of MultiformatWriter.
 *
 */
public class MultiFormatWriterEx {
    private static final String SUB_TAG = "[MultiFormatWriterEx] ";
    /**
     * Test hook; when set, getMultiFormatWriter returns it instead of building a new
     * MultiFormatWriter.
     */
    private static MultiFormatWriterEx sStubWriter = null;
    private MultiFormatWriter mWriter = null;

    MultiFormatWriterEx(MultiFormatWriter writer) {
        mWriter = writer;
    }
    /**
     * Get multi format writer.
     *
     * @return
     */
    public static MultiFormatWriterEx getMultiFormatWriter() {
        XlLog.d(SUB_TAG, "getMultiFormatWriter: stub = " + sStubWriter);
        // MultiFormatWriter holds no per-call state, so a fresh instance each time costs no more
        // than building it.
        return (sStubWriter != null) ? sStubWriter : new MultiFormatWriterEx(new MultiFormatWriter());
    }
    /**
     * Encode the contents into a barcode matrix.
     *
     * @param contents
     * @param format
     * @param width
     * @param height
     * @return
     * @throws WriterException
     */
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        // The width and height are a requested size; the returned matrix may be larger, and an
        // unsupported format throws.
        return mWriter.encode(contents, format, width, height);
    }
}
