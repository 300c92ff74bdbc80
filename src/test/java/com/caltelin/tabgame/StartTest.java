package com.caltelin.tabgame;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** The start: Player from the launcher against the stand-in server; prints what the screen shows. */
public class StartTest extends AppTest {

    @Test
    public void playerShowsTheSplashThenEasyLogin() {
        Player player = startPlayer();
        System.out.println("--- Player ---\n" + screen(player));
        EasyLogin login = follow(player, EasyLogin.class);
        System.out.println("--- EasyLogin ---\n" + screen(login));
        assertTrue(screen(login).length() > 0);
    }
}
