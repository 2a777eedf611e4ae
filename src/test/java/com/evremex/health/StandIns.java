package com.evremex.health;

import stubs.server.WxServer;

/** The stand-ins the app talks to, started once for the whole run (see the README). */
public final class StandIns {

    private static WxServer server;

    private StandIns() {
    }

    /** Starts the server stand-in on a free local port; the app's base URL setting then points at it. */
    public static synchronized WxServer start() {
        if (server == null) {
            server = WxServer.start(0);
        }
        System.setProperty("wxhealth.server.url", server.baseUrl());
        return server;
    }
}
