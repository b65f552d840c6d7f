/*
 * Checks the town map's places on one free-play game, in name order, with scene and Settings
 * carried from test to test. The tests cover the defaults and cursor moves, each place's costs and
 * rewards, the refusal for want of silver, promotion at the office, and a trip through the gate to
 * another area's page. visit reads the panel's pending reward before Select pays it. That lets the
 * randomly drawn part be checked against the new maximums.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The town map's places charge and pay through their panels; the office. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest
{
    static GameScene scene;

    static void setStats(int silver, int stamina, int knowledge, int charm)
    {
        Settings.silver = silver;
        Settings.stamina = stamina;
        Settings.knowledge = knowledge;
        Settings.charm = charm;
    }

    /** Enters a place; Select then pays the panel's whole reward. Returns the random reward. */
    static int visit(int place) throws Exception
    {
        GameDriver.walkTo(place);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("a panel", () -> GameDriver.sceneId(scene) != 2);
        // The reward is read while the panel is open; after Select it has already been applied.
        int reward = scene.pendingValue;
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the panel to close", () -> GameDriver.sceneId(scene) == 2);
        return reward;
    }

    static void assertStats(int silver, int stamina, int knowledge, int charm)
    {
        assertEquals("silver", silver, Settings.silver);
        assertEquals("stamina", stamina, Settings.stamina);
        assertEquals("knowledge", knowledge, Settings.knowledge);
        assertEquals("charm", charm, Settings.charm);
    }

    @Test
    public void a_newGameStartsFromTheDefaultsAndTheCursorWalks() throws Exception
    {
        scene = GameDriver.freePlay();
        assertStats(50, 35, 25, 20);
        assertEquals(0, Settings.rank);
        assertEquals(0, Settings.items.size());
        String[] text = scene.wrappedText;
        int place = scene.cellTable[scene.cursor][1];
        // From column 0, Right moves to column 1.
        GameDriver.key(GameDriver.RIGHT);
        assertEquals(1, scene.column);
        assertTrue(place != scene.cellTable[scene.cursor][1]);
        GameDriver.waitFor("the new place's text", () -> scene.wrappedText != null && scene.wrappedText != text);
        // Only the first two characters are compared, since the description is split into wrapped
        // lines.
        assertEquals(MainCanvas.placeDescriptions[scene.cellTable[scene.cursor][1]].substring(0, 2), scene.wrappedText[0].substring(0, 2));
        GameDriver.key(GameDriver.DOWN);
        assertEquals(1, scene.row);
        // Row 1 counts its columns from the right, as walkTo does, so column 1 is cell 9 - 1 = 8.
        assertEquals(8, scene.cursor);
    }

    @Test
    public void b_placesChargeAndPayAsTheirTextSays() throws Exception
    {
        // High silver and low stats leave room for every cost and gain below.
        setStats(500, 10, 10, 10);
        int gain = visit(2);
        // Place 2 takes 10 silver, 1 knowledge and 3 charm, and its random gain counts twice: a
        // gain of 3 gives maxStamina 40 + 6 = 46.
        assertStats(490, 10, 9, 7);
        assertEquals(40 + 2 * gain, Settings.maxStamina);
        visit(3);
        // Place 3 takes 17 silver and 1 stamina and gives 8 knowledge, from 9 to 17.
        assertStats(473, 9, 17, 7);
        gain = visit(4);
        assertStats(458, 8, 17, 6);
        assertEquals(35 + gain, Settings.maxKnowledge);
        visit(5);
        // Place 5 takes 25 silver and fills stamina to its maximum.
        assertStats(433, Settings.maxStamina, 17, 6);
        gain = visit(6);
        assertStats(424, Settings.maxStamina - 7, 13, 6);
        assertEquals(30 + gain, Settings.maxCharm);
        // Stamina is set back to 10 so that place 7's effect shows as a fixed value.
        setStats(424, 10, 13, 6);
        visit(7);
        assertStats(419, 30, 13, 6);
        visit(9);
        // Place 9 takes 22 silver and 19 stamina and gives 5 charm.
        assertStats(397, 11, 13, 11);
        GameDriver.walkTo(8);
        GameDriver.key(GameDriver.SELECT);
        // The shop takes 5 stamina as soon as it opens.
        assertStats(397, 6, 13, 11);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the shop to close", () -> GameDriver.sceneId(scene) == 2);
    }

    @Test
    public void c_tooLittleSilverChargesNothing() throws Exception
    {
        // 10 silver is less than the 22 that place 9 took above.
        setStats(10, 30, 20, 20);
        GameDriver.walkTo(9);
        GameDriver.key(GameDriver.SELECT);
        assertEquals("银两不足，无法进入", GameDriver.message(scene));
        assertStats(10, 30, 20, 20);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the message to close", () -> GameDriver.sceneId(scene) == 2);
    }

    @Test
    public void d_theOfficePromotesWithEnoughExperience() throws Exception
    {
        Settings.experience = 100;
        GameDriver.walkTo(1);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.SELECT);
        // With 100 experience the promotion is refused and the rank stays at 0.
        assertEquals("升级失败经验值不足", GameDriver.message(scene));
        assertEquals(0, Settings.rank);
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
        Settings.experience = 2000;
        GameDriver.key(GameDriver.SELECT);
        assertEquals(1, Settings.rank);
        // From rank 0 the promotion costs 1965 experience, which leaves 35 of the 2000.
        assertEquals(2000 - 1965, Settings.experience);
        GameDriver.waitFor("the buttons", () -> scene.subState == 0);
        // At rank 6 the office refuses, and it stays on its buttons.
        Settings.rank = 6;
        GameDriver.key(GameDriver.SELECT);
        assertEquals("当前职位已升级最高", GameDriver.message(scene));
        assertEquals(0, scene.subState);
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
        Settings.rank = 0;
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        // The class is left open for test e to finish.
        GameDriver.waitFor("the class", () -> GameDriver.canvas.subScreen == MainCanvas.STATE_CLASS);
    }

    @Test
    public void e_theGateOpensTheAreaMapAndAnAcademyItsPage() throws Exception
    {
        GameScreen lesson = GameDriver.canvas.classScreen;
        GameDriver.waitFor("the class play", () -> lesson.cards != null);
        // Shortening the clock ends the class quickly, and Select on its result returns to the
        // map.
        GameDriver.setField(lesson, "remainingMillis", new Long(500));
        GameDriver.waitFor("the level result", () -> lesson.rewardsPaid);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the map", () -> GameDriver.canvas.sceneScreen != null);
        scene = GameDriver.canvas.sceneScreen;
        assertEquals("the map reopens on the office", 1, scene.cellTable[scene.cursor][1]);
        GameDriver.walkTo(0);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the area map", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 1 && !scene.fading);
        // Three Rights move the area cursor to area 3, and the town map then opens on that area's
        // page 1 at cell 0.
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.SELECT);
        GameDriver.waitFor("the town map", () -> ((Integer) GameDriver.field(scene, "sceneKind")).intValue() == 0 && !scene.scrolling);
        assertEquals(3, scene.menuIndex);
        assertEquals(1, scene.page);
        assertEquals(0, scene.cursor);
    }
}
