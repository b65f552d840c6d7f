/*
 * Follows the whole tutorial of a new game, answering scripted pauses with Select and each task
 * with the keys the scripts wait for. talk polls a supplier for the current script, so talkOnMap
 * and talkInClass end when the script finishes or when its screen is replaced. A daemon thread
 * records every distinct dayCount it observes, and the test finally checks that every day from 0
 * to 23 was seen, apart from 4 and 17.
 */
import java.util.Vector;
import java.util.function.Supplier;

import org.junit.Test;

import static org.junit.Assert.*;

/** A new game walks through the tutorial scripts Tou/JC-01 to Tou/JC-13. */
public class TutorialTest
{
    static MainCanvas game;
    static GameScreen lesson;
    /**
     * Every distinct dayCount the watcher saw, in the order it first saw them.
     */
    static final Vector days = new Vector();

    /** Pages the running script's dialogue with Select until the script has ended. */
    static void talk(Supplier<ScriptInterpreter> script) throws Exception
    {
        GameDriver.waitFor("a script", () -> script.get() != null);
        while (script.get() != null) {
            ScriptInterpreter running = script.get();
            // The script is read again because it may end between the loop test and this line; ops
            // 47 and 48 are paged with Select, and any other op is waited on.
            if (running != null && (running.currentOp == 47 || running.currentOp == 48))
                GameDriver.key(GameDriver.SELECT);
            else
                Thread.sleep(20);
        }
    }

    static void talkInClass() throws Exception
    {
        talk(() -> game.classScreen == null ? null : game.classScreen.script);
    }

    static void talkOnMap() throws Exception
    {
        GameDriver.waitFor("the map", () -> game.sceneScreen != null);
        GameScene scene = game.sceneScreen;
        // The supplier yields null once the map scene is replaced, so leaving the map ends the
        // wait just as the script ending does.
        talk(() -> game.sceneScreen != scene ? null : scene.script);
    }

    static void enteredClass(int variant) throws Exception
    {
        GameDriver.waitFor("the class", () -> game.classScreen != null && game.classScreen.cards != null);
        lesson = game.classScreen;
        assertEquals(variant, lesson.variant);
    }

    static void serveVariantZero(int card) throws Exception
    {
        // Column 12 of the card holds the code to serve, and the slot holding that code is pressed
        // as '1' plus its index: slot 2 is key '3', and it becomes activeSlot.
        int slot = GameDriver.slotWithCode(lesson, lesson.cards[card][12]);
        GameDriver.key('1' + slot);
        assertEquals(slot, lesson.activeSlot);
    }

    @Test
    public void theTutorialRunsToItsEnd() throws Exception
    {
        game = GameDriver.startAtMenu();
        // The thread spins without sleeping so that short-lived day values are still caught; as a
        // daemon it does not keep the JVM running.
        Thread watcher = new Thread() {
            public void run()
            {
                while (true) {
                    Integer day = new Integer(game.dayCount);
                    if (!days.contains(day))
                        days.addElement(day);
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        GameDriver.newGame();
        assertTrue(game.tutorialActive);
        talkOnMap();                                        // JC-01
        enteredClass(0);
        talkInClass();                                      // JC-02
        GameDriver.key(GameDriver.RIGHT);                   // to the second room
        talkInClass();                                      // JC-03
        GameDriver.waitFor("student 13 to call", () -> lesson.cards[13][4] == 1);
        GameDriver.key('5');
        talkInClass();                                      // JC-04
        serveVariantZero(13);
        talkInClass();                                      // JC-05
        GameDriver.key('#');
        talkInClass();                                      // JC-06, when the fill wraps
        GameDriver.key('1' + lesson.activeSlot);
        talkInClass();                                      // JC-07
        assertFalse(game.tutorialActive);

        // a student of the player's own, scored with the tutorial flag off
        GameDriver.waitFor("the card to close", () -> !lesson.cardSelected);
        // Polls for up to two minutes for a card whose column 4 is 1 or 2; when several qualify,
        // the last one in the array is taken.
        int card = -1;
        long end = System.currentTimeMillis() + 120000;
        while (card == -1 && System.currentTimeMillis() < end) {
            for (int i = 0; i < lesson.cards.length; i++)
                if (lesson.cards[i][4] == 1 || lesson.cards[i][4] == 2)
                    card = i;
            Thread.sleep(50);
        }
        assertTrue("a student calls", card != -1);
        // Cards lie nine to a column, so card / 9 is the column and card % 9 the key: card 13 is
        // column 1, key '5', matching the '5' pressed for it above.
        while (lesson.selectedColumn != card / 9)
            GameDriver.key(lesson.selectedColumn < card / 9 ? GameDriver.RIGHT : GameDriver.LEFT);
        // Keys are pressed only once the room has stopped scrolling.
        GameDriver.waitFor("the room", () -> lesson.scrollState == 0);
        GameDriver.key('1' + card % 9);
        assertEquals(card, lesson.selectedCard);
        serveVariantZero(card);
        int slot = lesson.activeSlot;
        // Once column 2 of the served slot is 1, its key is pressed again, which lets JC-08 run.
        GameDriver.waitFor("the slot to shine", () -> lesson.slots[slot][2] == 1);
        GameDriver.key('1' + slot);
        talkInClass();                                      // JC-08, back to the map
        talkOnMap();                                        // JC-09
        enteredClass(1);
        talkInClass();                                      // JC-10
        GameDriver.waitFor("student 4 to call", () -> lesson.cards[4][4] == 1);
        GameDriver.key('5');
        talkInClass();                                      // JC-11
        // Each of the four target codes is served by the key of the slot that holds it.
        for (int i = 0; i < 4; i++)
            GameDriver.key('1' + GameDriver.slotWithCode(lesson, lesson.targetCodes[i]));
        talkInClass();                                      // JC-12
        // The test waits for dayCount 23 before pressing Select; JC-13 then leaves dayCount at 100
        // and turns the tutorial off.
        GameDriver.waitFor("the meter", () -> game.dayCount == 23);
        GameDriver.key(GameDriver.SELECT);
        talkOnMap();                                        // JC-13
        assertFalse(game.tutorialActive);
        assertEquals(100, game.dayCount);
        // days 4 and 17 last only within one frame, and are seen by the students they call
        for (int day = 0; day <= 23; day++)
            if (day != 4 && day != 17)
                assertTrue("day " + day + " of " + days, days.contains(new Integer(day)));
    }
}
