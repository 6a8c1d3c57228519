package com.velnenor.xperialink.common.http;

import com.velnenor.xperialink.common.XlLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP-style request: "METHOD path version", "Name: value" header lines and, after a blank
 * line, the body. Lines end with CRLF.
 */
public class HttpReq {
    private static final String SUB_TAG = "[" + HttpReq.class.getSimpleName() + "] ";

    public String method = null;
    public String pathAndQuery = null;
    public String version = null;
    /** Header names as sent; a header with a null value is not composed. */
    public Map<String, String> headers = new LinkedHashMap<String, String>();
    public String body = null;

    /**
     * Parses a request.
     *
     * @param reader the request message
     * @return the request, or null if the message is empty or malformed
     */
    public static HttpReq parse(BufferedReader reader) {
        HttpReq req = new HttpReq();
        try {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            String[] requestLine = line.split(" ");
            if (requestLine.length != 3 || !requestLine[2].startsWith("HTTP/")) {
                XlLog.d(SUB_TAG, "invalid request line: " + line);
                return null;
            }
            req.method = requestLine[0];
            req.pathAndQuery = requestLine[1];
            req.version = requestLine[2];

            if (!HttpResp.parseHeaders(reader, req.headers)) {
                return null;
            }
            req.body = HttpResp.readBody(reader);
        } catch (IOException e) {
            XlLog.d(SUB_TAG, "parse", e);
            return null;
        }
        return req;
    }

    /**
     * Tells how long the whole request is: the header part through the blank line plus the
     * Content-Length of the body, in bytes. Header lines are taken to end with CRLF.
     *
     * @param reader the part of the request received so far
     * @return the expected length, or Integer.MAX_VALUE while the blank line has not come
     */
    public static int getContentLength(BufferedReader reader) throws IOException {
        int headerLength = 0;
        int contentLength = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            headerLength += line.getBytes(StandardCharsets.UTF_8).length + 2;
            if (line.isEmpty()) {
                return headerLength + contentLength;
            }
            if (line.startsWith("Content-Length:")) {
                try {
                    contentLength = Integer.parseInt(
                            line.substring("Content-Length:".length()).trim());
                } catch (NumberFormatException e) {
                    XlLog.d(SUB_TAG, "invalid Content-Length: " + line);
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Reads on from the stream until the whole request or response that the headers announce has
     * been received, however many packets it arrives in.
     *
     * @param buffer holds the first readlen bytes already read; it is reused for the rest
     * @return the message as read, cut short only where the stream ends
     */
    public static String readWhole(InputStream is, byte[] buffer, int readlen)
            throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        do {
            request.write(buffer, 0, readlen);
        } while (request.size() < getContentLength(new BufferedReader(
                new StringReader(request.toString("UTF-8"))))
                && (readlen = is.read(buffer)) > 0);
        return request.toString("UTF-8");
    }

    /**
     * Composes the request message.
     *
     * @return the message, or null if method, path or version is not set
     */
    public String compose() {
        if (method == null || pathAndQuery == null || version == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(pathAndQuery).append(' ').append(version)
                .append("\r\n");
        HttpResp.appendHeadersAndBody(sb, headers, body);
        return sb.toString();
    }

    /**
     * Clears the request.
     */
    public void close() {
        method = null;
        pathAndQuery = null;
        version = null;
        headers.clear();
        body = null;
    }
}
