/*
 * Tests the heroes' events on one free-play game, in name order, with the game and scene shared
 * between tests. Test a meets the first hero, and b paints the map through a recording Graphics.
 * Test c saves and reloads to check that the heroes' progress survives. Test d forces the stats
 * for an ending and checks that the next game starts fresh. talk answers a running script with
 * Select, and visitArea goes through the gate to another area's page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The heroes' event scripts, their markers, and an ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest
{
    static MainCanvas game;
    static GameScene scene;

    static void talk() throws Exception
    {
        GameDriver.waitFor("a script", () -> scene.script != null);
        // The loop stops when the script ends or when the canvas swaps to another scene, as it
        // does after an ending.
        while (scene.script != null && game.sceneScreen == scene) {
            // A local copy is taken because the game thread may clear scene.script between the
            // null check and the read of currentOp.
            ScriptInterpreter running = scene.script;
            // Select is pressed only at op 47; every other op runs on its own while the loop polls
            // every 20 ms.
            if (running != null && running.currentOp == 47)
                GameDriver.key(GameDriver.SELECT);
            else
                Thread.sleep(20);
        }
    }

    static void visitArea(int area) throws Exception
    {
        GameDriver.walkTo(0);
        GameDriver.key(GameDriver.SELECT);
        // sceneKind is private, so it is read by reflection; the arrow keys are sent only after
        // the fade ends.
        GameDriver.waitFor("the area map", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 1 && !scene.fading);
        while (scene.menuIndex != area)
            GameDriver.key(scene.menuIndex < area ? GameDriver.RIGHT : GameDriver.LEFT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the town map", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 0 && !scene.scrolling);
    }

    @Test
    public void a_anEventNeedsRankAndCharmAndRaisesTheRelation() throws Exception
    {
        scene = GameDriver.freePlay();
        game = GameDriver.canvas;
        Settings.silver = 500;
        Settings.rank = 1;
        Settings.charm = 24;
        GameDriver.walkTo(2);
        GameDriver.key(GameDriver.SELECT);
        // Rank 1 with charm 24 does not start the event, so place 2 shows its usual panel 9; with
        // charm 25 the same visit starts the script.
        assertNull("too little charm: the place opens as usual", scene.script);
        assertEquals(9, GameDriver.sceneId(scene));
        GameDriver.key(GameDriver.SELECT);
        Settings.charm = 25;
        GameDriver.key(GameDriver.SELECT);
        assertNotNull(scene.script);
        talk();
        assertEquals(1, Settings.counts[0]);
        assertEquals("the hero's script moved to its next task", 1, game.heroScripts[0].lineIndex);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(9, GameDriver.sceneId(scene));
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> GameDriver.sceneId(scene) == 2);
    }

    @Test
    public void b_theSpecialItemShowsTheMarkers() throws Exception
    {
        final Image marker = scene.cursorImage;
        final int[] drawn = new int[1];
        // The recorder overrides only drawImage and counts the calls that draw the map's cursor
        // image.
        Graphics recorder = new Graphics() {
            public void drawImage(Image img, int x, int y, int anchor)
            {
                if (img == marker)
                    drawn[0]++;
            }
        };
        scene.paintScene(recorder);
        assertEquals(0, drawn[0]);
        // Before item 15 is added, no markers are drawn at all.
        game.addItem(15, 1);
        scene.paintScene(recorder);
        assertTrue(drawn[0] > 0);
    }

    @Test
    public void c_aSavedGameKeepsTheHeroesLines() throws Exception
    {
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the in-game menu", () -> game.menuScreen != null);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        // The second Select saves to the first slot. Three Downs then move the menu from row 1 to
        // row 4, which returns to the main menu after OK.
        GameDriver.key(GameDriver.SELECT);
        for (int i = 0; i < 3; i++)
            GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.OK);
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        // Start menu, archive list, first slot: the game saved above is loaded back.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> game.subScreen == MainCanvas.STATE_TOWN_MAP && game.sceneScreen != null);
        scene = game.sceneScreen;
        assertEquals(1, game.heroScripts[0].lineIndex);
        assertEquals(0, game.heroScripts[1].lineIndex);
        assertEquals(1, Settings.counts[0]);
    }

    @Test
    public void d_theEndingPlaysForTheChosenHero() throws Exception
    {
        // Counts[2] of 3, rank 6 and charm 134 lead the office in area 7 to the closing words.
        Settings.counts[2] = 3;
        Settings.rank = 6;
        Settings.charm = 134;
        visitArea(7);
        GameDriver.walkTo(1);
        GameDriver.key(GameDriver.SELECT);
        assertEquals("the closing words", 3, GameDriver.sceneId(scene));
        // At most ten Selects page through the closing words, so a page that never ends fails the
        // next assert instead of looping forever.
        for (int page = 0; page < 10 && GameDriver.sceneId(scene) == 3; page++)
            GameDriver.key(GameDriver.SELECT);
        assertEquals("the choice", 14, GameDriver.sceneId(scene));
        assertEquals(1, scene.slotRows.length);
        assertEquals(2, scene.slotRows[0][0]);
        GameDriver.key(GameDriver.SELECT);
        talk();
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        // after the ending, a new game starts from the beginning
        scene = GameDriver.newGame();
        assertTrue(game.tutorialActive);
        assertEquals(0, game.dayCount);
        assertEquals(0, game.heroScripts[0].lineIndex);
    }
}
