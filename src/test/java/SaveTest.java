/*
 * Round-trips a save slot. After a reset, a read with no save must report false and leave gold at
 * zero. Then many statics and the hero's fields are set to distinct values, and Flags.writeSlot
 * stores slot 1. A reset and direct writes move those values away, and Flags.readSlot must restore
 * each one. The hero's maxHp is captured after refresh at level 9 and compared after the read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Flags.writeSlot writes everything the game keeps to the record store and the one
 * reader, Flags.readSlot, brings every field back; with no save it changes nothing.
 */
public class SaveTest {

    private static Object fighter(int index) throws Exception {
        return ((Object[]) GameHarness.get("GameWorld", "fighters"))[index];
    }

    private static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = null;
        // Loads the class through the fighter's class loader, so the game must be started with
        // fighters[0] present. Only fields declared on that exact class are found.
        Class<?> c = target instanceof String ? fighter(0).getClass().getClassLoader().loadClass((String) target)
                : target.getClass();
        f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof String ? null : target, value);
    }

    private static Vector bag(byte[]... rows) {
        Vector v = new Vector();
        for (byte[] r : rows) {
            v.addElement(r);
        }
        return v;
    }

    /**
     * Compares the bag's size first, then each row byte by byte in order.
     */
    private static void assertBag(String name, byte[]... rows) throws Exception {
        Vector v = (Vector) GameHarness.get("GameWorld", name);
        assertEquals(name, rows.length, v.size());
        for (int i = 0; i < rows.length; i++) {
            assertArrayEquals(name, rows[i], (byte[]) v.elementAt(i));
        }
    }

    @Test
    public void everyFieldComesBack() throws Throwable {
        GameHarness.start();
        GameHarness.call("GameWorld", "resetGame");
        assertFalse("no save yet", (Boolean) GameHarness.call("Flags", "readSlot"));
        assertEquals("a failed read changes nothing", 0, GameHarness.getInt("GameWorld", "gold"));

        set("GameWorld", "gold", 1234);
        set("GameWorld", "partyIds", new byte[]{0, 2});
        set("GameWorld", "targetX", (short) 64);
        set("GameWorld", "targetY", (short) 224);
        set("GameWorld", "targetFacing", (short) 3);
        set("GameWorld", "questDone", true);
        set("GameWorld", "flagsA", new byte[]{4});
        set("GameWorld", "flagsB", new byte[]{1, 2});
        set("GameWorld", "bagItems", bag(new byte[]{2, 0, 5}));
        set("GameWorld", "equipBag", bag(new byte[]{1, 0, 3, 0}, new byte[]{1, 0, 1, 0}));
        set("GameWorld", "itemBag", bag(new byte[]{7, 2, 0}, new byte[]{1, 2, 10}));
        ((byte[]) GameHarness.get("Flags", "values"))[5] = 1;
        set("Flags", "encountersOn", false);
        set("StringUtil", "hidden", true);
        set("Fighter", "maxLevel", 90);
        set("PaymentScreen", "bonusTotal", 6);
        // A second clone is stored, so the local copy stays as written for the final comparison
        // even if the stored array changes.
        byte[] uses = ((byte[]) GameHarness.get("PaymentScreen", "useCounts")).clone();
        uses[0] = 0;
        set("PaymentScreen", "useCounts", uses.clone());
        Object hero = fighter(0);
        set(hero, "level", (byte) 9);
        // Refreshing after the level change makes the maxHp read below match level 9, and that
        // value is the expectation after loading.
        GameHarness.call(hero, "refresh");
        set(hero, "exp", 77);
        set(hero, "hp", 50);
        set(hero, "mp", 7);
        set(hero, "learnedSkills", new byte[]{3});
        ((byte[][]) GameHarness.get(hero, "wornPieces"))[1][2] = 4;
        int maxHp = GameHarness.getInt(hero, "maxHp");

        GameHarness.call("Flags", "writeSlot", (byte) 1);
        // The reset and the four writes that follow leave values unlike the saved ones, so each
        // check below passes only if readSlot brought that value back.
        GameHarness.call("GameWorld", "resetGame");
        set("Fighter", "maxLevel", 80);
        set("PaymentScreen", "bonusTotal", 0);
        set("Flags", "encountersOn", true);
        set("StringUtil", "hidden", false);
        assertTrue((Boolean) GameHarness.call("Flags", "readSlot"));

        // The slot number written is expected back in saveSlot.
        assertEquals(1, GameHarness.getInt("GameWorld", "saveSlot"));
        assertEquals(1234, GameHarness.getInt("GameWorld", "gold"));
        assertArrayEquals(new byte[]{0, 2}, (byte[]) GameHarness.get("GameWorld", "partyIds"));
        assertEquals(64, GameHarness.getInt("GameWorld", "targetX"));
        assertEquals(224, GameHarness.getInt("GameWorld", "targetY"));
        assertEquals(3, GameHarness.getInt("GameWorld", "targetFacing"));
        assertTrue((Boolean) GameHarness.get("GameWorld", "questDone"));
        assertArrayEquals(new byte[]{4}, (byte[]) GameHarness.get("GameWorld", "flagsA"));
        assertArrayEquals(new byte[]{1, 2}, (byte[]) GameHarness.get("GameWorld", "flagsB"));
        assertBag("bagItems", new byte[]{2, 0, 5});
        assertBag("equipBag", new byte[]{1, 0, 3, 0}, new byte[]{1, 0, 1, 0});
        assertBag("itemBag", new byte[]{7, 2, 0}, new byte[]{1, 2, 10});
        assertEquals(1, ((byte[]) GameHarness.get("Flags", "values"))[5]);
        assertFalse((Boolean) GameHarness.get("Flags", "encountersOn"));
        assertTrue((Boolean) GameHarness.get("StringUtil", "hidden"));
        assertEquals(90, GameHarness.getInt("Fighter", "maxLevel"));
        assertEquals(6, GameHarness.getInt("PaymentScreen", "bonusTotal"));
        assertArrayEquals(uses, (byte[]) GameHarness.get("PaymentScreen", "useCounts"));
        // fighters[0] is fetched again instead of reusing the object held before the save.
        hero = fighter(0);
        assertEquals(9, GameHarness.getInt(hero, "level"));
        assertEquals("stats for the saved level", maxHp, GameHarness.getInt(hero, "maxHp"));
        assertEquals(77, GameHarness.getInt(hero, "exp"));
        assertEquals(50, GameHarness.getInt(hero, "hp"));
        assertEquals(7, GameHarness.getInt(hero, "mp"));
        assertArrayEquals(new byte[]{3}, (byte[]) GameHarness.get(hero, "learnedSkills"));
        assertEquals(4, ((byte[][]) GameHarness.get(hero, "wornPieces"))[1][2]);
        // Fighter 1 had no skills set, so its learnedSkills is expected to be null after the read.
        assertNull(GameHarness.get(fighter(1), "learnedSkills"));
    }
}
