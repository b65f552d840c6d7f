import org.junit.Test;

import static org.junit.Assert.*;

/** Job 1, the other answer, by touch: the bottom-right corner says no to music. */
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
