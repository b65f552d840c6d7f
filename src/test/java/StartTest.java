/*
 * Starts the MIDlet and checks that the intro waits half a second without changing state, that OK
 * turns soundOn on, and that key 1 then opens the main menu with the cursor on 0.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The opening screen asks about music; the answer sets it; a key opens the main menu. */
public class StartTest
{
    @Test
    public void answeringYesTurnsMusicOnAndAKeyOpensTheMenu() throws Exception
    {
        GameDriver.start();
        GameDriver.waitFor("the intro", () -> GameDriver.state() == MainCanvas.STATE_INTRO);
        Thread.sleep(500);
        assertEquals("the intro waits for an answer", MainCanvas.STATE_INTRO, GameDriver.state());
        GameDriver.paint();
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the press-any-key screen", () -> GameDriver.state() == MainCanvas.STATE_PRESS_KEY);
        assertTrue(GameDriver.canvas.soundOn);
        // The music player is waited for rather than checked at once, since the state change alone
        // does not show that the player exists.
        GameDriver.waitFor("the music player", () -> MainCanvas.bgmPlayer != null);
        GameDriver.paint();
        GameDriver.key('1');
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        assertEquals(0, GameDriver.canvas.menuCursor);
    }
}
