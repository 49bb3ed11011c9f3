/*
 * Checks how ApiService turns HTTP replies into results, using an in-process JDK HttpServer bound
 * to the host and port of the configured base URL. A fresh server is started before each test.
 * Each test sets the status and reply that the handler serves, makes a verifyUser call, and
 * inspects the result or the request body the handler captured.
 */
package com.teltarex.dsc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltarex.dsc.config.AppConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ApiService's rules against a server of the test's own, at the address of the test app.properties. */
class ApiServiceTest {

    /**
     * The test thread writes status and reply and the server's handler thread reads them; received
     * flows the other way, hence volatile.
     */
    private HttpServer server;
    private volatile int    status;
    private volatile String reply;
    private volatile String received;

    @BeforeEach
    void startServer() throws IOException {
        URI base = URI.create(AppConfig.getInstance().getBaseUrl());
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        // The root context catches any path, so the tests do not depend on which endpoint path
        // ApiService uses.
        server.createContext("/", ex -> {
            received = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body at all, while 0 would mean a chunked body, so an empty reply
            // is sent as -1.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 closes the server at once, freeing the port for the next test's bind.
        server.stop(0);
    }

    private ApiService.ApiResult answer(int status, String reply) {
        this.status = status;
        this.reply  = reply;
        return new ApiService().verifyUser("EMP1001", "secret");
    }

    @Test
    void successNeedsA2xxStatusAndAWordStartingWithSuccess() {
        assertTrue(answer(200, "{\"status\":\"SUCCESS\",\"message\":\"ok\"}").success);
        assertTrue(answer(201, "Success").success);
        // UNSUCCESSFUL contains SUCCESS but does not start with it, so it fails.
        assertFalse(answer(200, "{\"status\":\"UNSUCCESSFUL\"}").success);
        // A 5xx status is not a success even when the body says SUCCESS.
        assertFalse(answer(500, "{\"status\":\"SUCCESS\"}").success);
    }

    @Test
    void http200WithAFailureBodyIsNoSuccess() {
        assertFalse(answer(200, "{\"success\":false,\"message\":\"Invalid User ID or password\"}").success);
        assertFalse(answer(200, "{\"status\":\"FAILED\",\"message\":\"Enrollment was not successful\"}").success);
        assertTrue(answer(200, "{\"success\":true}").success);
    }

    @Test
    void emptyBodyIsASuccessOnlyForHttp200() {
        assertTrue(answer(200, "").success);
        // The same empty body is a success for 200 and not for 204.
        assertFalse(answer(204, "").success);
    }

    @Test
    void errorBodyIsReadAndItsMessageShown() {
        ApiService.ApiResult r = answer(401, "{\"status\":\"FAILED\",\"message\":\"Invalid User ID or password\"}");
        assertFalse(r.success);
        assertEquals(401, r.statusCode);
        assertEquals("Invalid User ID or password", r.displayMessage());
    }

    @Test
    void closedPortGivesCannotConnect() {
        // With the server stopped nothing listens on the port; the result then carries -1 as its
        // status code.
        server.stop(0);
        ApiService.ApiResult r = new ApiService().verifyUser("EMP1001", "secret");
        assertFalse(r.success);
        assertEquals(-1, r.statusCode);
        assertTrue(r.responseBody.startsWith("Cannot connect to server."), r.responseBody);
    }

    @Test
    void postedJsonEscapesQuotesAndBackslashes() {
        status = 200;
        reply  = "SUCCESS";
        new ApiService().verifyUser("EMP\"1001", "pa\\ss");
        // The quote must arrive as \" and the backslash as \\ in the posted JSON, under the key
        // userid.
        assertEquals("{\"userid\":\"EMP\\\"1001\",\"password\":\"pa\\\\ss\"}", received);
    }
}
