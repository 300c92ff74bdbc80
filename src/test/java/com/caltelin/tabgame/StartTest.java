package com.caltelin.tabgame;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The start: Player from the launcher against the stand-in server; prints what the screen shows. */
public class StartTest extends AppTest {

    /** As a user runs it: the stand-in on the ports that the app's settings name, the settings left as they are. */
    @Before
    @Override
    public void startServer() throws Exception {
        server = new GameServer();
        server.start();
    }

    @Test
    public void playerShowsTheSplashThenEasyLogin() {
        Player player = startPlayer();
        System.out.println("--- Player ---\n" + screen(player));
        EasyLogin login = follow(player, EasyLogin.class);
        System.out.println("--- EasyLogin ---\n" + screen(login));
        assertTrue(screen(login).length() > 0);
    }
}
