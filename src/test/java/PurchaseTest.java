import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Purchases from the map's list (left soft key) and from a battle, billed through the SMS
 * stand-in: unpaid, nothing changes; paid, each purchase takes effect where the game reads it.
 * The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    private static int mode() throws Exception {
        return GameHarness.getInt("DisplayMetrics", "mode");
    }

    private static boolean bought(int itemId) throws Throwable {
        // An item counts as bought once the payment screen no longer offers it.
        return !(Boolean) GameHarness.call("PaymentScreen", "isAvailable", itemId);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Loads through the current MIDlet's loader, so this works only while GameMIDlet is the
        // current MIDlet.
        Class<?> c = target instanceof String
                ? GameHarness.currentMidlet().getClass().getClassLoader().loadClass((String) target)
                : target.getClass();
        // Only the class's own declared fields are searched, not its superclasses.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof String ? null : target, value);
    }

    /** Taps confirm until the map stays (the level's chapter title, dialogs, messages). */
    private static void toMap() throws Throwable {
        GameHarness.until("the level is loaded", 300, () -> mode() != 15);
        // The map must hold for 30 frames, because scripts can open screens a few frames after it
        // first shows.
        for (int i = 0; mode() != 7 || !stays(); i++) {
            assertTrue("the map comes back", i < 40);
            if (mode() != 7) {
                GameHarness.tap(GameHarness.FIRE);
            }
        }
    }

    private static boolean stays() throws Throwable {
        // These frames run on every check, so each pass waits at least 30 frames.
        GameHarness.frames(30);
        return mode() == 7;
    }

    /** Opens the payment screen of itemId from the map's list as the user does. */
    private static void choose(int itemId) throws Throwable {
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertEquals("the left soft key opens the list", 98, mode());
        // rows maps list positions to item indexes. DOWN is pressed until the selected position
        // holds this item's index. An unlisted item runs past the end of the array.
        byte[] rows = (byte[]) GameHarness.call("DisplayMetrics", "listItems");
        int index = ((Number) GameHarness.call("PaymentScreen", "indexOfId", itemId)).intValue();
        for (int i = 0; rows[i] != index; i++) {
            GameHarness.tap(GameHarness.DOWN);
        }
        GameHarness.tap(GameHarness.FIRE);
        assertEquals(70, mode());
    }

    /** Confirms on the payment screen and waits until the send's pop-up has closed. */
    private static void confirm() throws Throwable {
        Object payment = GameHarness.get("DisplayMetrics", "payment");
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertTrue("请稍候 shows", (Boolean) GameHarness.get(payment, "confirmShown"));
        // confirmShown is cleared when the send has ended, paid or not.
        GameHarness.until("the send ends", 200, () -> !(Boolean) GameHarness.get(payment, "confirmShown"));
    }

    /** Buys from the list and goes back to the map. */
    private static void buy(int itemId) throws Throwable {
        choose(itemId);
        confirm();
        // At most two back taps may be needed to reach the map again.
        for (int i = 0; mode() != 7; i++) {
            assertTrue("返回 goes back to the map", i < 2);
            GameHarness.tap(GameHarness.SOFT_RIGHT);
        }
    }

    @Test
    public void a_unpaidSendChangesNothingAndBackReturns() throws Throwable {
        GameHarness.start();
        GameHarness.tap(GameHarness.FIRE);
        toMap();
        int gold = GameHarness.getInt("GameWorld", "gold");
        choose(6);
        confirm();
        assertEquals("发送失败: no gold", gold, GameHarness.getInt("GameWorld", "gold"));
        assertFalse(bought(6));
        // An unpaid send records nothing in Connection.sent.
        assertTrue(Connection.sent.isEmpty());
        assertEquals("the cancel path of item 6 goes back to the list", 98, mode());

        // Item 0 names no screen when cancelled: 返回 goes back where the payment came from.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        choose(0);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(98, mode());
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        assertEquals(7, mode());
    }

    @Test
    public void b_paidPurchasesOnTheMap() throws Throwable {
        // Reset in finally so the later methods, which share this game, start unpaid even after a
        // failure.
        Connection.paid = true;
        try {
            int gold = GameHarness.getInt("GameWorld", "gold");
            buy(6);
            // Item 6 adds 30000 gold.
            assertEquals(gold + 30000, GameHarness.getInt("GameWorld", "gold"));

            Object hero = ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
            int level = GameHarness.getInt(hero, "level");
            set(hero, "hp", 1);
            buy(5);
            assertEquals(level + 3, GameHarness.getInt(hero, "level"));
            assertEquals(GameHarness.getInt(hero, "maxHp"), GameHarness.getInt(hero, "hp"));

            buy(0);
            buy(84);
            buy(46);
            assertTrue(bought(0) && bought(84) && bought(46));
        } finally {
            Connection.paid = false;
        }
    }

    /** Puts the first map event of the level on the player, chasing: the next frame it touches him. */
    private static short[] touch() throws Throwable {
        Object[] npcs = (Object[]) GameHarness.get("GameWorld", "npcs");
        Object player = npcs[GameHarness.getInt("GameWorld", "currentNpc")];
        short[] event = ((short[][]) GameHarness.get(GameHarness.get("GameWorld", "instance"), "mapEvents"))[0];
        // Half a cell (8 pixels) off the player's position, so the event touches him on the next
        // frame.
        event[0] = (short) (GameHarness.getInt(player, "posX") + 8);
        event[1] = (short) (GameHarness.getInt(player, "posY") - 8);
        event[3] = 2;
        event[6] = 10;
        return event;
    }

    private static int battleState() throws Exception {
        return GameHarness.getInt("BattleScreen", "state");
    }

    private static void setEnemies(int hp, int attack) throws Throwable {
        Object scene = GameHarness.get(GameHarness.get("GameWorld", "instance"), "scene");
        for (Object enemy : (Object[]) GameHarness.get(scene, "enemies")) {
            set(enemy, "hp", hp);
            set(enemy, "attack", attack);
        }
    }

    @Test
    public void c_battlePurchasesAndNoEncounters() throws Throwable {
        set("GameWorld", "saveSlot", (byte) 1);
        // On the standing event (12, 22) of level 2: it meets the player as soon as the map shows.
        GameHarness.call("GameWorld", "setPendingTarget", 192, 368, 1, true);
        // Mode 15 is the level load, which places the player at the pending target. 192 = 12 × 16
        // and 368 = 22 × 16 + 16, the one-cell offset goTo also uses.
        GameHarness.call("DisplayMetrics", "setMode", (byte) 15);
        GameHarness.until("the encounter starts a battle", 300, () -> mode() == 22);
        GameHarness.until("the party's turn", 200, () -> battleState() == 2);
        Object scene = GameHarness.get(GameHarness.get("GameWorld", "instance"), "scene");
        Object panel = GameHarness.get("GameUi", "instance");
        Connection.paid = true;
        try {
            // The battle's shop (80) sells the goods of shop 47 and of the bought shop 46.
            GameHarness.call(GameHarness.get("DisplayMetrics", "payment"), "selectItem",
                    GameHarness.call("PaymentScreen", "indexOfId", 80));
            confirm();
            assertEquals(22, mode());
            assertEquals(12, battleState());
            byte[][] rows = (byte[][]) GameHarness.get(panel, "menuRows");
            String goods = "";
            for (byte[] row : rows) {
                goods += row[2] + " ";
            }
            // Each row's goods id (row[2]) is followed by a space, trailing one included.
            assertEquals("5 6 8 9 0 1 3 ", goods);
            int gold = GameHarness.getInt("GameWorld", "gold");
            int count = (Integer) GameHarness.call("GameWorld", "getBagCount", 5);
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.tap(GameHarness.FIRE);
            GameHarness.frames(2);
            // Two confirms bought one item 5 for 30 gold.
            assertEquals(count + 1, GameHarness.call("GameWorld", "getBagCount", 5));
            assertEquals(gold - 30, GameHarness.getInt("GameWorld", "gold"));
            GameHarness.tap(GameHarness.SOFT_RIGHT);
            assertEquals(2, battleState());

            // Lost: the revive (2) is offered; paid, the party is whole and the battle goes on.
            Object hero = ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
            set(hero, "hp", 1);
            setEnemies(9999, 9999);
            GameHarness.tap(57);
            GameHarness.until("the revive is offered", 600, () -> mode() == 70);
            // Weakened only once the revive is offered, so that after paying the battle is won.
            setEnemies(1, 0);
            confirm();
            assertEquals(22, mode());
            assertEquals(GameHarness.getInt(hero, "maxHp"), GameHarness.getInt(hero, "hp"));

            // Won: triple experience (0) and double gold (84).
            gold = GameHarness.getInt("GameWorld", "gold");
            int exp = GameHarness.getInt(hero, "exp");
            GameHarness.until("the rewards", 600, () -> battleState() == 11
                    && GameHarness.getInt("BattleScreen", "phaseTick") > 0);
            assertEquals(gold + 2 * ((Number) GameHarness.call(scene, "sumGold")).intValue(),
                    GameHarness.getInt("GameWorld", "gold"));
            assertEquals(exp + 3 * ((Number) GameHarness.call(scene, "sumExpGain")).intValue(),
                    GameHarness.getInt(hero, "exp"));
            for (int i = 0; mode() == 22; i++) {
                assertTrue("the result pages close", i < 20);
                GameHarness.tap(GameHarness.FIRE);
            }
            GameHarness.until("the map", 300, () -> mode() == 7);
            // Sixty frames on the map with no battle shows the met event stays quiet.
            GameHarness.frames(60);
            assertEquals("the event met is in its cooldown: no battle at once", 7, mode());

            // No encounters (4): the event touches the player and no battle starts.
            buy(4);
            short[] event = touch();
            GameHarness.frames(5);
            assertEquals(7, mode());
            // event[3] was set to 2 in touch(); a higher value shows it reached the player.
            assertTrue("the event touched the player", event[3] >= 3);
        } finally {
            Connection.paid = false;
        }
    }
}
