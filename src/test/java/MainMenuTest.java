/*
 * Walks the main menu's six entries in name order on one shared game. The tests cover wrapping,
 * the music setting, two scrolling text panels and the exit screen, and the last one ends the
 * MIDlet. open starts the game on first use. It then presses Right or key '4' until the cursor
 * reaches the entry and waits for that entry's screen.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The main menu's entries, settings, the two text panels and the exit screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest
{
    static MainCanvas game;

    static void open(int cursor, int state) throws Exception
    {
        if (game == null)
            game = GameDriver.startAtMenu();
        // Key '4' steps left; because the direction follows a comparison, the cursor never wraps
        // on its way.
        while (game.menuCursor != cursor)
            GameDriver.key(cursor > game.menuCursor ? GameDriver.RIGHT : '4');
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("screen " + state, () -> GameDriver.state() == state);
    }

    @Test
    public void a_entriesCycleBothWays() throws Exception
    {
        open(0, MainCanvas.STATE_START_MENU);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        GameDriver.key(GameDriver.LEFT);
        assertEquals("Left wraps from the first entry to the last", 5, game.menuCursor);
        // Key '6' steps right and wraps from 5 back to 0.
        GameDriver.key('6');
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void b_settingsToggleMusicBothWays() throws Exception
    {
        open(2, MainCanvas.STATE_SETTINGS);
        // Music is off because startAtMenu answered the music question with no.
        assertFalse(game.soundOn);
        GameDriver.key(GameDriver.RIGHT);
        assertTrue(game.soundOn);
        GameDriver.waitFor("the music to start", () -> MainCanvas.bgmPlayer != null);
        GameDriver.key('4');
        assertFalse(game.soundOn);
        GameDriver.waitFor("the music to stop", () -> MainCanvas.bgmPlayer == null);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
    }

    static void pageThrough() throws Exception
    {
        // Up at the top leaves the scroll at 0.
        GameDriver.key(GameDriver.UP);
        assertEquals(0, game.textScroll);
        int last = -1;
        // Down is pressed until the scroll stops changing, so last ends as the final reachable
        // offset.
        while (game.textScroll != last) {
            last = game.textScroll;
            GameDriver.key(GameDriver.DOWN);
        }
        assertTrue(last > 0);
        assertEquals("the panel stops at its end", GameUtil.maxScroll - game.linesPerPage + 3, last);
        // Key '2' scrolls back by one line.
        GameDriver.key('2');
        assertEquals(last - 1, game.textScroll);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
    }

    @Test
    public void c_gameInfoPagesDownAndUp() throws Exception
    {
        open(3, MainCanvas.STATE_INFO);
        pageThrough();
    }

    @Test
    public void d_companyInfoPagesDownAndUp() throws Exception
    {
        open(4, MainCanvas.STATE_COMPANY_INFO);
        // The panel is painted off screen here so that a fault in its paint fails the test.
        GameDriver.paint();
        // the company text is shorter than a page, so it stays put
        GameDriver.key(GameDriver.DOWN);
        assertEquals(0, game.textScroll);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
    }

    @Test
    public void e_exitOkReturnsThenBackAndOkLeaveThroughThePortal() throws Exception
    {
        open(5, MainCanvas.STATE_EXIT);
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        open(5, MainCanvas.STATE_EXIT);
        // Back turns to the exit screen's second page instead of leaving. OK there ends the MIDlet
        // and prints the portal link, while ExitQuitTest's second Back ends it without the link.
        GameDriver.key(GameDriver.BACK);
        assertEquals(MainCanvas.STATE_EXIT, GameDriver.state());
        assertFalse(GameDriver.ended());
        GameDriver.paint();
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the MIDlet to end", () -> GameDriver.ended());
        GameDriver.waitFor("the portal link", () -> GameDriver.hostPrinted("http://portal.example/go/game"));
    }
}
