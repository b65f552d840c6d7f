/*
 * Checks that Back, Back on the exit screen ends the MIDlet and leaves the portal host out of the
 * host's output.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** Back on the exit screen's second page quits without the portal link. */
public class ExitQuitTest
{
    @Test
    public void backTwiceQuits() throws Exception
    {
        MainCanvas game = GameDriver.startAtMenu();
        // Left wraps from entry 0 to entry 5.
        while (game.menuCursor != 5)
            GameDriver.key(GameDriver.LEFT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the exit screen", () -> GameDriver.state() == MainCanvas.STATE_EXIT);
        GameDriver.key(GameDriver.BACK);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the MIDlet to end", () -> GameDriver.ended());
        // The pause leaves time for late host output before the log is searched.
        Thread.sleep(300);
        assertFalse(GameDriver.hostPrinted("portal.example"));
    }
}
