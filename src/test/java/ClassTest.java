/*
 * Drives the teaching class end to end with GameDriver's key presses: teach walks the town map to
 * the office and opens the class, openFirstStudent opens a card, and endLevel runs the clock out
 * and checks the pay. The tests run in name order and share the static lesson and the one running
 * game. So b begins on the map where a's endLevel left it, and c ends on the main menu.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The class in both variants, its pay, and the end of the game for want of stamina. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassTest
{
    static GameScreen lesson;

    /** From the map's office: teach, with the variant set while the title shows. */
    static void teach(int variant) throws Exception
    {
        // Only the first call starts the game; later calls reuse the canvas and the map the last
        // endLevel returned to.
        if (GameDriver.canvas == null)
            GameDriver.freePlay();
        GameDriver.walkTo(1);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the class", () -> GameDriver.canvas.classScreen != null);
        lesson = GameDriver.canvas.classScreen;
        // The variant is set after classScreen appears but before its cards exist, so the level is
        // built with this variant.
        lesson.variant = variant;
        GameDriver.waitFor("the class play", () -> lesson.cards != null);
    }

    /** The first student calls and is opened with key 1. */
    static void openFirstStudent() throws Exception
    {
        // Entry 6 of the first card is zeroed before the wait on its entry 4, which the wait names
        // a calling student.
        lesson.cards[0][6] = 0;
        GameDriver.waitFor("a calling student", () -> lesson.cards[0][4] > 0);
        GameDriver.key('1');
        GameDriver.waitFor("the open card", () -> lesson.cardSelected);
    }

    /** Runs the clock out; the result pays the level's silver and experience; Select leaves. */
    static void endLevel() throws Exception
    {
        // The expected totals are taken before the clock runs out, because the result adds the
        // level's points and experience to Settings.
        int silver = Settings.silver + lesson.points;
        int experience = Settings.experience + lesson.experience;
        // Field.set takes an Object, so the 500 ms are boxed; the short remainder lets the level
        // end well inside waitFor's ten seconds.
        GameDriver.setField(lesson, "remainingMillis", new Long(500));
        GameDriver.waitFor("the level result", () -> lesson.rewardsPaid);
        assertEquals(silver, Settings.silver);
        assertEquals(experience, Settings.experience);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> GameDriver.canvas.sceneScreen != null);
        GameScene scene = GameDriver.canvas.sceneScreen;
        assertEquals("back at the office", 1, scene.cellTable[scene.cursor][1]);
    }

    @Test
    public void a_variantZeroServesAStudentAndPays() throws Exception
    {
        teach(0);
        openFirstStudent();
        // The slot that shows the card's entry 12 is pressed as a digit key: slot 0 is key '1',
        // and slot 2 is key '3'.
        int slot = GameDriver.slotWithCode(lesson, lesson.cards[0][12]);
        GameDriver.key('1' + slot);
        assertEquals(slot, lesson.activeSlot);
        GameDriver.waitFor("the slot to shine", () -> lesson.slots[slot][2] == 1);
        // The first press only selects the slot; the second, after the slot shines, serves the
        // student and pays.
        GameDriver.key('1' + slot);
        assertEquals(10, lesson.experience);
        assertEquals(Settings.thresholds[0], lesson.points);
        GameDriver.waitFor("the card to close", () -> !lesson.cardSelected);
        endLevel();
    }

    @Test
    public void b_variantOneTakesFourCodesAndTheMeter() throws Exception
    {
        teach(1);
        openFirstStudent();
        // Each of the four target codes is entered by the digit key of the slot that shows it.
        for (int i = 0; i < 4; i++)
            GameDriver.key('1' + GameDriver.slotWithCode(lesson, lesson.targetCodes[i]));
        GameDriver.waitFor("the meter", () -> lesson.phaseTimers[0] == 0 && lesson.phaseTimers[1] >= 25);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the card to close", () -> !lesson.cardSelected);
        assertEquals(10, lesson.experience);
        assertEquals(Settings.thresholds[0], lesson.points);
        endLevel();
    }

    @Test
    public void c_noStaminaAndTooLittleSilverEndTheGame() throws Exception
    {
        // With stamina 1 and silver 49, the game ends after the first student is opened.
        Settings.stamina = 1;
        Settings.silver = 49;
        teach(0);
        openFirstStudent();
        GameDriver.waitFor("the main menu", () -> GameDriver.state() == MainCanvas.STATE_MENU);
        assertTrue("the next game starts anew", GameDriver.canvas.tutorialActive);
    }
}
