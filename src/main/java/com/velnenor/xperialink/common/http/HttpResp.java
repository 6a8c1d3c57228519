/*
 * Parses and composes HTTP-style responses carried as strings, and fills in the two shapes the
 * servers send. One is a status-only reply; the other is a 200 reply whose body is a ciphered JSON
 * text. The class also holds the header and body helpers that HttpReq uses. Both message kinds
 * therefore share one layout: header lines up to a blank line, then the body as it stands.
 */
package com.velnenor.xperialink.common.http;

import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.XlLog;
import com.velnenor.xperialink.common.XperiaLinkUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP-style response: "version status reason", "Name: value" header lines and, after a blank
 * line, the body. Lines end with CRLF.
 */
public class HttpResp {
    private static final String SUB_TAG = "[" + HttpResp.class.getSimpleName() + "] ";

    public String version = null;
    /** 0 while not set. */
    public int statusCode = 0;
    /** Header names as sent; a header with a null value is not composed. */
    public Map<String, String> headers = new LinkedHashMap<String, String>();
    public String body = null;

    /**
     * Parses a response. The body is everything after the blank line, even when it is shorter
     * than Content-Length.
     *
     * @param reader the response message
     * @return the response, or null if the message is empty or malformed
     */
    public static HttpResp parse(BufferedReader reader) {
        HttpResp resp = new HttpResp();
        try {
            String line = reader.readLine();
            if (line == null) {
                return null;
            }
            // The reason phrase may hold spaces, so the line is split in at most 3 parts.
            String[] statusLine = line.split(" ", 3);
            // A line with only a version and a code, such as "HTTP/1.1 200", passes. The reason
            // phrase is never kept.
            if (statusLine.length < 2 || !statusLine[0].startsWith("HTTP/")) {
                XlLog.d(SUB_TAG, "invalid status line: " + line);
                return null;
            }
            resp.version = statusLine[0];
            // A code that is not a number throws NumberFormatException, which is caught below, so
            // the whole parse gives null.
            resp.statusCode = Integer.parseInt(statusLine[1]);

            if (!parseHeaders(reader, resp.headers)) {
                return null;
            }
            // The body is read by the same helper that HttpReq uses, so it is everything after the
            // blank line.
            resp.body = readBody(reader);
        } catch (NumberFormatException e) {
            XlLog.d(SUB_TAG, "invalid status code", e);
            return null;
        } catch (IOException e) {
            XlLog.d(SUB_TAG, "parse", e);
            return null;
        }
        return resp;
    }

    /**
     * Composes the response message. No header is added here.
     *
     * @return the message, or null if version or status is not set
     */
    public String compose() {
        // 0 is the unset value, so a response parsed with status 0 cannot be composed.
        if (version == null || statusCode == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The reason phrase comes from the table below, not from any parsed message. For a code
        // outside the table, such as 404, the line reads "HTTP/1.1 404 " with an empty reason.
        sb.append(version).append(' ').append(statusCode).append(' ')
                .append(getReasonPhrase(statusCode)).append("\r\n");
        appendHeadersAndBody(sb, headers, body);
        return sb.toString();
    }

    /**
     * Clears the response.
     */
    public void close() {
        version = null;
        statusCode = 0;
        headers.clear();
        body = null;
    }

    /**
     * Makes resp a status-only response, as MessageUtil.composeStatusCodeOnlyResponse does. The
     * status set by the caller is kept.
     */
    public static void httpRespErrorMsg(HttpResp resp) {
        resp.version = "HTTP/1.1";
        // Headers are cleared first, so only these two are sent. The body is dropped and no
        // Content-Length is set. If the caller has not set statusCode, compose gives null.
        resp.headers.clear();
        resp.headers.put("PXL-Version", "3.2");
        resp.headers.put("PXL-User", XperiaLinkUtility.getUserSerialNo());
        resp.body = null;
    }

    /**
     * Makes resp a 200 response whose body is json ciphered with secretKey, as
     * MessageUtil.createHttpResponse does.
     */
    public static void httpRespSucceededMsg(HttpResp resp, String secretKey, String json) {
        String entity = CipherUtil.getCipherStringForControlMessage(CipherUtil.MODE_ENCRYPT,
                secretKey, json);
        // Headers are put without clearing the map, so headers set earlier stay. A name already
        // present keeps its place in the order and takes the new value.
        resp.version = "HTTP/1.1";
        resp.statusCode = 200;
        resp.headers.put("Content-Type", "application/octet-stream");
        // The length counts the UTF-8 bytes of the ciphered text, the same measure
        // getContentLength uses, so a reader of this response knows where the body ends.
        resp.headers.put("Content-Length",
                Integer.toString(entity.getBytes(StandardCharsets.UTF_8).length));
        resp.headers.put("PXL-Version", "3.2");
        resp.headers.put("PXL-User", XperiaLinkUtility.getUserSerialNo());
        resp.body = entity;
    }

    private static String getReasonPhrase(int statusCode) {
        switch (statusCode) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 500:
                return "Internal Server Error";
            case 501:
                return "Not Implemented";
            case 503:
                return "Service Unavailable";
            default:
                return "";
        }
    }

    /**
     * Reads the header lines through the blank line into headers.
     *
     * @return false if a header line has no name
     */
    static boolean parseHeaders(BufferedReader reader, Map<String, String> headers)
            throws IOException {
        String line;
        // Reading stops at the blank line or at the end of the stream. Both count as success, so a
        // message with no blank line still parses, with no body.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            // No colon (-1) or a colon in first place (0) means the line has no name, and the
            // whole parse fails.
            if (colon <= 0) {
                XlLog.d(SUB_TAG, "invalid header: " + line);
                return false;
            }
            // Name and value are trimmed. A repeated name overwrites the earlier value.
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        return true;
    }

    /**
     * Reads the rest of the message.
     *
     * @return the body, or null if nothing follows the header part
     */
    static String readBody(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int len;
        while ((len = reader.read(buf)) != -1) {
            sb.append(buf, 0, len);
        }
        // An empty rest becomes null, the unset body value, so a message composed without a body
        // parses back with body null.
        return sb.length() > 0 ? sb.toString() : null;
    }

    static void appendHeadersAndBody(StringBuilder sb, Map<String, String> headers,
            String body) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // A null value leaves the header out, so setting a value to null drops it from the
            // message while its map entry stays.
            if (header.getValue() != null) {
                sb.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        // The blank line is always written, even with no headers and no body.
        sb.append("\r\n");
        if (body != null) {
            sb.append(body);
        }
    }
}
