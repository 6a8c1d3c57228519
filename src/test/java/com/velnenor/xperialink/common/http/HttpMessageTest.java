/*
 * Composes protocol messages with MessageUtil and parses them back with HttpReq and HttpResp. The
 * tests cover the request line, the headers, the encrypted body, the status line with its reason
 * phrase, and the content length reader. Each parser reads from a BufferedReader over the whole
 * message string.
 */
package com.velnenor.xperialink.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.velnenor.xperialink.common.CipherUtil;
import com.velnenor.xperialink.common.MessageUtil;
import com.velnenor.xperialink.common.XperiaLinkUtility;
import com.velnenor.xperialink.common.json.ClientInfo;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpMessageTest {

    private static BufferedReader reader(String message) {
        return new BufferedReader(new StringReader(message));
    }

    @Test
    public void composedRequestParsesWhole() {
        ClientInfo info = new ClientInfo();
        info.btAddress = "00:11:22:33:44:55";
        info.productName = "Tablet";
        info.secretKey = "a2V5";
        String message = MessageUtil.composePutClientInfoRequest(info);

        HttpReq req = HttpReq.parse(reader(message));

        assertEquals("PUT", req.method);
        assertEquals(MessageUtil.PATH_REG_CLIENT_INFO, req.pathAndQuery);
        assertEquals("HTTP/1.1", req.version);
        // Every composed message carries 3.2 in PXL-Version, and the request also carries the user
        // serial in PXL-User.
        assertEquals("3.2", req.headers.get("PXL-Version"));
        assertEquals(XperiaLinkUtility.getUserSerialNo(), req.headers.get("PXL-User"));
        // The body is the Gson JSON of the client info, encrypted for registration, so decrypting
        // it must give back exactly that JSON.
        assertEquals(new Gson().toJson(info), CipherUtil.getCipherStringForRegistration(
                CipherUtil.MODE_DECRYPT, req.body));
    }

    @Test
    public void contentLengthIsTheWholeMessageOnceTheHeaderIsIn() throws Exception {
        String message = MessageUtil.composePutClientInfoRequest(new ClientInfo());
        // headerEnd points at the blank line: adding 2 keeps only the last header's line break,
        // and adding 4 includes the blank line.
        int headerEnd = message.indexOf("\r\n\r\n");

        // Until the blank line has been read, getContentLength gives Integer.MAX_VALUE. After it,
        // the method gives the UTF-8 byte length of the whole message, header included.
        assertEquals(Integer.MAX_VALUE,
                HttpReq.getContentLength(reader(message.substring(0, headerEnd + 2))));
        assertEquals(message.getBytes("UTF-8").length,
                HttpReq.getContentLength(reader(message.substring(0, headerEnd + 4))));
    }

    @Test
    public void statusWithReasonPhraseOfSeveralWordsParses() {
        String message = MessageUtil.composeStatusCodeOnlyResponse(500);

        HttpResp resp = HttpResp.parse(reader(message));

        // The three-word reason phrase must survive parsing with the status code intact, and a
        // status-only response has no body.
        assertEquals("HTTP/1.1 500 Internal Server Error", message.split("\r\n")[0]);
        assertEquals(500, resp.statusCode);
        assertEquals("3.2", resp.headers.get("PXL-Version"));
        assertNull(resp.body);
    }

    @Test
    public void responseWithoutStatusIsNotComposed() {
        HttpResp resp = new HttpResp();
        resp.version = "HTTP/1.1";

        // compose gives null when the status code was never set.
        assertNull(resp.compose());
    }
}
