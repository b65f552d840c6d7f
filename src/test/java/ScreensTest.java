/*
 * Drives one game session through every screen by key presses and paints each screen once it is
 * reached. The static helpers share the map scene held in scene: enterPlace waits for its scene id
 * to leave 2, closePanel waits for it to return to 2, and enterClass builds on enterPlace to reach
 * a class and open a card. The single test must run top to bottom, because each step starts from
 * the screen the previous step left showing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Each screen, reached by its own keys, paints into a 240x320 image without an exception: the
 * placeholder art is large enough for every region the code cuts.
 */
public class ScreensTest
{
    /**
     * The map scene the helpers watch; it is reassigned whenever a new game or a return to the map
     * gives the canvas a new scene object.
     */
    static GameScene scene;

    static void openMenuEntry(int cursor, int state) throws Exception
    {
        // The loop ends only when menuCursor equals cursor, so the Right presses carry on from
        // wherever the last step left the cursor.
        while (GameDriver.canvas.menuCursor != cursor)
            GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.SELECT);
        // Waiting for the state before painting makes the paint show the new screen rather than
        // the menu.
        GameDriver.waitFor("screen " + state, () -> GameDriver.state() == state);
        GameDriver.paint();
    }

    static void enterPlace(int place) throws Exception
    {
        GameDriver.walkTo(place);
        GameDriver.key(GameDriver.SELECT);
        // Any scene id other than 2, which is the map, counts as an opened panel.
        GameDriver.waitFor("a panel", () -> GameDriver.sceneId(scene) != 2);
        GameDriver.paint();
    }

    static void closePanel() throws Exception
    {
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the panel to close", () -> GameDriver.sceneId(scene) == 2);
    }

    static GameScreen enterClass(int variant) throws Exception
    {
        // The class is reached from place 1: Down then Select in that panel opens it.
        enterPlace(1);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the class", () -> GameDriver.canvas.classScreen != null);
        GameScreen lesson = GameDriver.canvas.classScreen;
        // The variant is forced before the first paint, so the same route covers both variants.
        lesson.variant = variant;
        GameDriver.paint();
        GameDriver.waitFor("the class play", () -> lesson.cards != null);
        GameDriver.paint();
        // Card 0's column 6 is cleared and the test waits for its column 4 to turn positive, so
        // card 0 is calling when key 1 opens it.
        lesson.cards[0][6] = 0;
        GameDriver.waitFor("a calling student", () -> lesson.cards[0][4] > 0);
        GameDriver.key('1');
        GameDriver.waitFor("the open card", () -> lesson.cardSelected);
        GameDriver.paint();
        return lesson;
    }

    @Test
    public void everyScreenPaints() throws Exception
    {
        MainCanvas game = GameDriver.startAtMenu();
        GameDriver.paint();
        // Settings, info, company info and the exit screen are each opened by cursor and painted;
        // Back, or OK on the exit screen, leaves them before the next entry is opened.
        openMenuEntry(2, MainCanvas.STATE_SETTINGS);
        GameDriver.key(GameDriver.BACK);
        openMenuEntry(3, MainCanvas.STATE_INFO);
        GameDriver.key(GameDriver.BACK);
        openMenuEntry(4, MainCanvas.STATE_COMPANY_INFO);
        GameDriver.key(GameDriver.BACK);
        openMenuEntry(5, MainCanvas.STATE_EXIT);
        GameDriver.key(GameDriver.OK);
        openMenuEntry(0, MainCanvas.STATE_START_MENU);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the archive slots", () -> GameDriver.state() == MainCanvas.STATE_ARCHIVES);
        GameDriver.paint();
        GameDriver.key(GameDriver.BACK);
        // Switching the tutorial off before newGame keeps its scripts out of the place visits; the
        // end of the test checks that returning to the main menu switches it back on.
        game.tutorialActive = false;
        scene = GameDriver.newGame();
        GameDriver.paint();

        // Stamina, knowledge and charm are reset before each visit, so every place starts from the
        // same stats whatever the previous place changed.
        Settings.silver = 2000;
        for (int place = 2; place <= 9; place++) {
            // Place 8 is the shop, which is visited separately below.
            if (place == 8)
                continue;
            Settings.stamina = 30;
            Settings.knowledge = 20;
            Settings.charm = 20;
            enterPlace(place);
            closePanel();
        }
        // the shop: buy list, a purchase, the sell list
        enterPlace(8);
        // The first Select opens the buy list and the second buys the item under the cursor; the
        // test waits for the message to hide before Back.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.paint();
        GameDriver.key(GameDriver.SELECT);
        GameDriver.paint();
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
        GameDriver.key(GameDriver.BACK);
        // Down then Select opens the sell list, the same path as ShopTest's openShop(2).
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.paint();
        GameDriver.key(GameDriver.BACK);
        closePanel();
        // the office's promotion page
        enterPlace(1);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.paint();
        GameDriver.key(GameDriver.BACK);
        closePanel();
        // a shortage
        Settings.silver = 0;
        // With no silver, Select at place 7 paints the shortage case; silver is restored at once
        // for the steps after it.
        enterPlace(7);
        GameDriver.key(GameDriver.SELECT);
        Settings.silver = 2000;

        // the in-game menu: four tabs and the save page
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the in-game menu", () -> game.menuScreen != null);
        GameDriver.paint();
        // Down then Select opens the save page, sub-state 4; after Back, each Right moves
        // screenState on by one, to 1, 2 and then 3.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(4, game.menuScreen.subState);
        GameDriver.paint();
        GameDriver.key(GameDriver.BACK);
        for (int tab = 1; tab < 4; tab++) {
            GameDriver.key(GameDriver.RIGHT);
            assertEquals(tab, game.menuScreen.screenState);
            GameDriver.paint();
        }
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the map", () -> game.subScreen == MainCanvas.STATE_TOWN_MAP);

        // the pause overlay
        Display.getDisplay(QTBJ.app).setCurrent(new Form("other"));
        GameDriver.waitFor("the pause", () -> MainCanvas.paused);
        Display.getDisplay(QTBJ.app).setCurrent(game);
        GameDriver.paint();
        GameDriver.key('5');
        assertFalse(MainCanvas.paused);

        // the area map, and page 1 of the town map
        GameDriver.walkTo(0);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the area map", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 1 && !scene.fading);
        GameDriver.paint();
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("page 1", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 0 && scene.page == 1 && !scene.scrolling);
        GameDriver.paint();

        // the class in both variants, the in-class menu and the level result
        GameScreen lesson = enterClass(0);
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the in-class menu", () -> game.subScreen == MainCanvas.STATE_GAME_MENU);
        GameDriver.paint();
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the class", () -> game.subScreen == MainCanvas.STATE_CLASS);
        // Cutting the private countdown to 500 ms ends the level quickly; rewardsPaid marks that
        // the result screen has been reached.
        GameDriver.setField(lesson, "remainingMillis", new Long(500));
        GameDriver.waitFor("the level result", () -> lesson.rewardsPaid);
        GameDriver.paint();
        // Select on the result returns to a map that is a new scene object, so scene is reassigned
        // before enterClass uses it.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> game.sceneScreen != null);
        scene = game.sceneScreen;
        enterClass(1);

        // back to the main menu through the in-class menu; a new game's tutorial talks on the
        // map, then in class
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the in-class menu", () -> game.menuScreen != null);
        for (int i = 0; i < 3; i++)
            GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        assertTrue(game.tutorialActive);
        // The tutorial game talks on the map first; Select pages that dialogue until the class
        // opens, and the class's own dialogue is then painted.
        scene = GameDriver.newGame();
        GameDriver.waitFor("the map dialogue", () -> scene.dialogLines != null);
        GameDriver.paint();
        while (game.classScreen == null)
            GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the class dialogue", () -> game.classScreen.messageLines != null);
        GameDriver.paint();
    }
}
