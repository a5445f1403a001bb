/*
 * Drives the party menu on the map only through canvas key taps, after starting the game and
 * clearing the level's opening screens. The bags are filled through the game's own grant methods.
 * The test then checks the listed rows, a potion refused at full hp, two potions healing from 100
 * up to a cap, and the sword raising attack by 8 and leaving the equipment bag, before backing out
 * to the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The party menu on the map, driven through the canvas's keys: the bags listed, a potion
 * used on the hero, the sword worn.
 */
public class PartyMenuTest {
    private static final int FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    private static int mode() throws Exception {
        return GameHarness.getInt("DisplayMetrics", "mode");
    }

    /**
     * Looks up hp on the object's own class only, so this fails if the field is declared in a
     * superclass.
     */
    private static void setHp(Object fighter, int hp) throws Exception {
        Field f = fighter.getClass().getDeclaredField("hp");
        f.setAccessible(true);
        f.set(fighter, hp);
    }

    @Test
    public void theMenuListsTheBagsUsesAPotionAndWearsTheSword() throws Throwable {
        GameHarness.start();
        GameHarness.tap(FIRE);
        // Mode 7 must hold on five checks in a row. During mode 15 the loop only waits a frame,
        // and any other screen is confirmed with a tap, all within 400 rounds.
        for (int i = 0, still = 0; still < 5; i++) {
            assertTrue("the map comes", i < 400);
            still = mode() == 7 ? still + 1 : 0;
            if (mode() == 7 || mode() == 15) {
                GameHarness.frames(1);
            } else {
                GameHarness.tap(FIRE);
            }
        }
        Object hero = ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
        Vector<?> potions = (Vector<?>) GameHarness.get("GameWorld", "bagItems");
        // The three grants run while holding the lock of the canvas object the harness drives.
        synchronized (GameHarness.get("DisplayMetrics", "current")) {
            GameHarness.call("GameWorld", "grantEquip", 0);
            GameHarness.call("GameWorld", "grantItem", 2, 1);
            GameHarness.call("GameWorld", "mergeIntoBag", new byte[]{2, 0, 0}, potions);
        }
        GameHarness.tap(BACK);
        assertEquals("the right soft key opens the menu", 80, mode());

        GameHarness.tap(FIRE);
        assertArrayEquals(new String[]{"金创药 X2", "村长的信 X1"}, (String[]) GameHarness.call("DisplayMetrics", "itemRows"));
        GameHarness.tap(FIRE);
        assertEquals("a potion is used on a member picked", 82, mode());
        GameHarness.tap(FIRE);
        assertArrayEquals(new String[]{"气血已满"}, (String[]) ((Vector<?>) GameHarness.get("DisplayMetrics", "popups")).lastElement());
        assertEquals("nothing used on a member at full hp", 2, ((byte[]) potions.elementAt(0))[0]);
        // The maximum is 200 and hp starts from 100, so one potion gives 160. The second would
        // give 220 and is capped at 200, which empties the potion row.
        setHp(hero, 100);
        GameHarness.tap(FIRE);
        assertEquals("60 restored", 160, GameHarness.getInt(hero, "hp"));
        GameHarness.tap(FIRE);
        assertEquals("up to the maximum", 200, GameHarness.getInt(hero, "hp"));
        assertEquals("the last potion's row goes", 0, potions.size());
        assertEquals("back on the bag list", 81, mode());

        int attack = GameHarness.getInt(hero, "attack");
        GameHarness.tap(BACK);
        GameHarness.tap(GameHarness.DOWN);
        GameHarness.tap(FIRE);
        GameHarness.tap(FIRE);
        assertEquals("the sword is offered for the weapon slot", 84, mode());
        GameHarness.tap(FIRE);
        assertEquals("the sword adds 8 attack", attack + 8, GameHarness.getInt(hero, "attack"));
        assertEquals("it leaves the bag", 0, ((Vector<?>) GameHarness.get("GameWorld", "equipBag")).size());
        assertEquals(83, mode());
        // Two backs close both menu levels, returning to mode 7.
        GameHarness.tap(BACK);
        GameHarness.tap(BACK);
        assertEquals(7, mode());
    }
}
