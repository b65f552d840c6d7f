/*
 * Plays the shop on a free-play map: buying grows a stack in Settings.items, selling pays half the
 * record price, and equipping from the in-game menu fills a slot and a stat bonus. openShop walks
 * to place 8 and picks the buy page (1) or the sell page (2), press waits for the shop message to
 * hide, and leaveShop backs out to the map. The single test runs as one sequence, with each step
 * starting from the state the previous one left.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The shop's records from Tou/daoju.bin, bought, sold and equipped. */
public class ShopTest
{
    static GameScene scene;

    /**
     * A linear scan for the stack of one record index; null means none is owned, which is how the
     * test checks that a sale removed the last one.
     */
    static Hero owned(int index)
    {
        for (int i = 0; i < Settings.items.size(); i++) {
            Hero hero = (Hero) Settings.items.elementAt(i);
            if (hero.index == index)
                return hero;
        }
        return null;
    }

    static void press(int code) throws Exception
    {
        GameDriver.key(code);
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
    }

    static void openShop(int page) throws Exception
    {
        GameDriver.walkTo(8);
        GameDriver.key(GameDriver.SELECT);
        // The sell page is one Down below the buy page, and subState then equals the page number.
        if (page == 2)
            GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(page, scene.subState);
    }

    static void leaveShop() throws Exception
    {
        // Two Backs, then a wait for scene id 2, the map.
        GameDriver.key(GameDriver.BACK);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the map", () -> GameDriver.sceneId(scene) == 2);
    }

    @Test
    public void buySellAndEquip() throws Exception
    {
        scene = GameDriver.freePlay();
        MainCanvas game = GameDriver.canvas;
        // Indexes 0 to 15 exist; 15 is the special item bought below.
        assertEquals(16, Settings.records.length);
        Settings.silver = 1000;
        openShop(1);
        Hero first = Settings.records[0];
        // Buying record 0 twice keeps one stack with count 2 rather than adding a second entry;
        // from 1000 silver, the first buy leaves 1000 minus the price.
        press(GameDriver.SELECT);
        assertEquals("购买成功", GameDriver.message(scene));
        assertEquals(1000 - first.price, Settings.silver);
        assertEquals(1, owned(0).count);
        press(GameDriver.SELECT);
        assertEquals(2, owned(0).count);
        assertEquals(1, Settings.items.size());

        // item 15, the special item
        while (scene.itemIndex < 15)
            GameDriver.key(GameDriver.RIGHT);
        assertFalse(game.hasSpecialItem);
        press(GameDriver.SELECT);
        assertTrue(game.hasSpecialItem);
        assertEquals(5, owned(15).type);

        // too little silver
        GameDriver.key(GameDriver.LEFT);
        // One silver short of record 14's price: the purchase is refused, silver is unchanged and
        // nothing is added.
        Settings.silver = Settings.records[14].price - 1;
        GameDriver.key(GameDriver.SELECT);
        assertEquals("购买失败，银两不足", GameDriver.message(scene));
        assertEquals(Settings.records[14].price - 1, Settings.silver);
        assertNull(owned(14));
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
        GameDriver.key(GameDriver.BACK);

        // sold at half price
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        int silver = Settings.silver;
        press(GameDriver.SELECT);
        assertEquals(silver + first.price / 2, Settings.silver);
        assertEquals(1, owned(0).count);
        leaveShop();

        // equipped in the menu's third tab, and taken off again
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the in-game menu", () -> GameDriver.canvas.menuScreen != null);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(0, Settings.slots[first.type]);
        assertEquals(first.staminaBonus, Settings.statBonus[0]);
        GameDriver.key(GameDriver.SELECT);
        assertEquals(-1, Settings.slots[first.type]);
        assertEquals(0, Settings.statBonus[0]);
        // This Select equips record 0 again, and the refused sale below relies on it; Down then
        // moves to the special item, whose Select leaves slot 4 at -1.
        GameDriver.key(GameDriver.SELECT);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.SELECT);
        assertEquals("the special item is never equipped", -1, Settings.slots[4]);
        GameDriver.key(GameDriver.BACK);
        GameDriver.waitFor("the map", () -> GameDriver.canvas.subScreen == MainCanvas.STATE_TOWN_MAP);

        // an equipped item is not sold; the last special item is, and its markers go
        openShop(2);
        silver = Settings.silver;
        GameDriver.key(GameDriver.SELECT);
        assertEquals("已装备道具，无法出售", GameDriver.message(scene));
        assertEquals(silver, Settings.silver);
        assertEquals(1, owned(0).count);
        GameDriver.waitFor("the message to hide", () -> !scene.showMessage);
        GameDriver.key(GameDriver.RIGHT);
        press(GameDriver.SELECT);
        assertEquals(silver + Settings.records[15].price / 2, Settings.silver);
        assertNull(owned(15));
        assertFalse(game.hasSpecialItem);
    }
}
