/*
 * Starts the MIDlet and taps near the bottom-right corner of the 240x320 screen at the music
 * question; music stays off, and a tap near the centre of the next screen then opens the main
 * menu.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** By touch, the bottom-right corner answers no to the music question. */
public class StartNoTest
{
    @Test
    public void answeringNoByTouchLeavesMusicOff() throws Exception
    {
        GameDriver.start();
        GameDriver.waitFor("the intro", () -> GameDriver.state() == MainCanvas.STATE_INTRO);
        GameDriver.tap(230, 310);
        GameDriver.waitFor("the press-any-key screen", () -> GameDriver.state() == MainCanvas.STATE_PRESS_KEY);
        assertFalse(GameDriver.canvas.soundOn);
        GameDriver.tap(120, 160);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
    }
}
