/*
 * Robolectric tests of GameServerAPI.CloseGame against a CloudServer started fresh for each test.
 * They check the headers and JSON body each call sends, and the log lines written under
 * GameServerAPI.TAG for an accepted call and for a refused one.
 */
package com.pelnonix.cloudgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Map;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class GameServerAPITest {
    private CloudServer server;

    @Before
    public void startServer() throws Exception {
        server = new CloudServer(0, File.createTempFile("srv", ".apk"), "1.0.0").start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void closeGameSendsHeadersAndBody() {
        // The checks follow straight after these calls, so they rely on CloseGame finishing its
        // request before it returns; the server records requests in arrival order.
        GameServerAPI.CloseGame(server.address(), "tok-1", 7, "abc");
        GameServerAPI.CloseGame(server.address(), "tok-2", 12, "s-9");

        assertEquals(2, server.closeRequests.size());
        Map<String, String> first = server.closeRequests.get(0);
        assertEquals("HwGlass", first.get("deviceName"));
        assertEquals(Utils.serialNo(), first.get("deviceSn"));
        assertEquals("tok-1", first.get("token"));
        assertEquals("{\"id\":7,\"sessId\":\"abc\"}", first.get("body"));
        Map<String, String> second = server.closeRequests.get(1);
        assertEquals("tok-2", second.get("token"));
        assertEquals("{\"id\":12,\"sessId\":\"s-9\"}", second.get("body"));
        // The server echoes the request body as data, so this matches the logged response to the
        // second call.
        assertTrue(ShadowLog.getLogsForTag(GameServerAPI.TAG).stream()
                .anyMatch(l -> l.msg.contains("resp,{\"retCode\":0,\"retMsg\":\"closed\",\"data\":{\"id\":12")));
    }

    @Test
    public void closeGameWithoutTokenTakesTheErrorPath() {
        // An empty token makes the server answer HTTP 401, and the logged line carries that code.
        GameServerAPI.CloseGame(server.address(), "", 7, "abc");
        assertTrue(ShadowLog.getLogsForTag(GameServerAPI.TAG).stream()
                .anyMatch(l -> l.msg.equals("==xiao,GameServerAPI:CloseGame=401")));
    }
}
