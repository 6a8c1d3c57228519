/*
 * Base handler whose three methods all return false, so a handler built from this class alone
 * takes no request and the server moves to the next one for the path. A subclass overrides only
 * the methods its path serves, fills in the response and returns true from them; the rest keep
 * passing the request on.
 */
package com.velnenor.xperialink.common.http;

/**
 * Handler of the requests for one path. The servers try their handlers in turn; a method that
 * returns false has not handled the request, so the next handler for the path is tried.
 */
public class HttpHandler {

    /**
     * Handles a PUT request.
     *
     * @param httpReq the request
     * @param httpResp the response to fill in
     * @return true if the request was handled
     */
    public boolean doPut(HttpReq httpReq, HttpResp httpResp) {
        return false;
    }

    /**
     * Handles a GET request.
     *
     * @param httpReq the request
     * @param httpResp the response to fill in
     * @return true if the request was handled
     */
    public boolean doGet(HttpReq httpReq, HttpResp httpResp) {
        return false;
    }

    /**
     * Handles a HEAD request.
     *
     * @param httpReq the request
     * @param httpResp the response to fill in
     * @return true if the request was handled
     */
    public boolean doHead(HttpReq httpReq, HttpResp httpResp) {
        return false;
    }
}
