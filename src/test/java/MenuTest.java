/*
 * Covers the in-game menus on one free-play game, in name order. Test a saves a crafted game to
 * slot 1, returns to the main menu and loads it back, then checks each stat, item, equipped slot
 * and the map position. Test b opens the class and its in-class menu, and c hides the canvas to
 * check the pause. openMenu opens the menu with Back, and menuRow presses Down until the row is
 * selected and then Select.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The in-game menus, saving and loading, and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static MainCanvas game;

    static void openMenu() throws Exception
    {
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the in-game menu", () -> game.menuScreen != null);
    }

    static void menuRow(int row) throws Exception
    {
        while (game.menuScreen.selectedIndex != row)
            GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
    }

    @Test
    public void a_aSavedSlotLoadsTheSameGame() throws Exception
    {
        GameScene scene = GameDriver.freePlay();
        game = GameDriver.canvas;
        Settings.silver = 321;
        Settings.rank = 2;
        Settings.experience = 77;
        Settings.stamina = 12;
        Settings.maxStamina = 44;
        Settings.charm = 28;
        Settings.maxCharm = 33;
        Settings.knowledge = 19;
        Settings.maxKnowledge = 36;
        // Item 3 with a count of 2 and item 15 let the load be checked for item counts and for the
        // hasSpecialItem flag.
        game.addItem(3, 2);
        game.addItem(15, 1);
        // Slot 1 holds record 3, and computeStats fills statBonus from it, so after loading
        // statBonus[1] must equal records[3].knowledgeBonus.
        Settings.slots[1] = 3;
        game.computeStats();
        Settings.counts[4] = 2;
        game.dayCount = 9;
        scene.menuIndex = 4;
        // Walking to place 5 moves the cursor, and the position is recorded to compare after
        // loading.
        GameDriver.walkTo(5);
        int cursor = scene.cursor;

        openMenu();
        menuRow(1);
        // Row 1 opens the slot list, and Down then Select writes the game to slot 1.
        assertEquals(4, game.menuScreen.subState);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(1, MainCanvas.archiveSlots[1][0]);
        assertEquals("the slot is marked with the area", 4, MainCanvas.archiveSlots[1][1]);

        // return to the main menu: confirmed, it resets the game
        menuRow(4);
        // OK confirms the return and resets the game, clearing heroScripts and dayCount and
        // turning the tutorial back on. So the values checked below can only come from the load.
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        assertTrue(game.tutorialActive);
        assertNull(game.heroScripts);
        assertEquals(0, game.dayCount);

        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        // Select on the main menu and then on the start menu's first entry opens the archive list;
        // Down then picks slot 1.
        GameDriver.waitFor("the archive slots", () -> GameDriver.state() == MainCanvas.STATE_ARCHIVES);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> game.subScreen == MainCanvas.STATE_TOWN_MAP && game.sceneScreen != null);
        scene = game.sceneScreen;
        assertEquals(321, Settings.silver);
        assertEquals(2, Settings.rank);
        assertEquals(77, Settings.experience);
        assertEquals(12, Settings.stamina);
        assertEquals(44, Settings.maxStamina);
        assertEquals(28, Settings.charm);
        assertEquals(33, Settings.maxCharm);
        assertEquals(19, Settings.knowledge);
        assertEquals(36, Settings.maxKnowledge);
        assertEquals(2, Settings.items.size());
        assertEquals(2, ((Hero) Settings.items.elementAt(0)).count);
        assertTrue(game.hasSpecialItem);
        assertEquals(3, Settings.slots[1]);
        assertEquals(Settings.records[3].knowledgeBonus, Settings.statBonus[1]);
        assertEquals(2, Settings.counts[4]);
        assertEquals(9, game.dayCount);
        // A loaded game does not restart the tutorial.
        assertFalse(game.tutorialActive);
        assertEquals(4, scene.menuIndex);
        assertEquals(cursor, scene.cursor);
    }

    @Test
    public void b_theInClassMenuResumesTheClass() throws Exception
    {
        GameDriver.walkTo(1);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the class", () -> game.classScreen != null);
        GameScreen lesson = game.classScreen;
        GameDriver.waitFor("the class play", () -> lesson.cards != null);
        // OK during play opens the in-class menu, and that menu has reducedMode set.
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the in-class menu", () -> game.subScreen == MainCanvas.STATE_GAME_MENU);
        assertTrue(game.menuScreen.reducedMode);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the class", () -> game.subScreen == MainCanvas.STATE_CLASS);
        // Select resumes the same GameScreen instead of building a new class.
        assertSame(lesson, game.classScreen);
    }

    @Test
    public void c_hidingTheCanvasPausesUntilFive() throws Exception
    {
        GameScreen lesson = game.classScreen;
        // Showing another Displayable hides the canvas, which sets the pause; showing the canvas
        // again does not clear it.
        Display.getDisplay(QTBJ.app).setCurrent(new Form("other"));
        GameDriver.waitFor("the pause", () -> MainCanvas.paused);
        Display.getDisplay(QTBJ.app).setCurrent(game);
        // Entry 2 of the first card changes while the class runs, so an unchanged value after 300
        // ms shows the pause holds.
        int bob = lesson.cards[0][2];
        Thread.sleep(300);
        assertEquals("nothing moves while paused", bob, lesson.cards[0][2]);
        Image screen = Image.createImage(240, 320);
        game.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // Reads the pixel at x 2, y 160; the mask drops alpha, so black reads as 0.
        screen.getRGB(pixel, 0, 1, 2, 160, 1, 1);
        assertEquals("the pause bar", 0, pixel[0] & 0xffffff);
        // Key '5' ends the pause, and the cards move again.
        GameDriver.key('5');
        assertFalse(MainCanvas.paused);
        Thread.sleep(300);
        assertTrue(bob != lesson.cards[0][2]);
    }
}
