import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * The shipped level scripts, run by Flags.load / Flags.update / Flags.tick inside the
 * real game and reached through its own keys. One play-through meets every instruction of
 * StringUtil: the chapter titles (CELL, IF_FLAG, SET_FLAG, CHAPTER), the village head's talk
 * (TALK, CONTROL, ICON, DIALOG, GIVE_ITEM, WAIT, GIVE_EQUIP, GOLD, MARK, TAKE_ITEM, POPUP, CAMERA,
 * SPEED, FACE, WALK, MOVE, ACTION) and its other lines (JUMP by IF_FLAG, LEARN, QUEST), the
 * doorways (REVIVE, HIDE, LEVEL), the merchant (UNMARK, PARTY, SAVE), the ambush (ENCOUNTERS,
 * OVERLAY, SHAKE, FLASH, MESSAGE, MUSIC, BATTLE; lost, it is met again) and the level 1 main
 * script (PLACE, END). The purchase list does not open while a script holds the game.
 */
public class ScriptTest {
    /**
     * Indexes into Flags.values.
     */
    private static final int HEAD_MOVED = 3;
    private static final int LETTER_GIVEN = 5;
    private static final int SNAKE = 9;

    private static int mode() throws Exception {
        return GameHarness.getInt("DisplayMetrics", "mode");
    }

    private static Object npc(int index) throws Exception {
        return ((Object[]) GameHarness.get("GameWorld", "npcs"))[index];
    }

    private static int x(Object sprite) throws Exception {
        return GameHarness.getInt(sprite, "posX");
    }

    private static int y(Object sprite) throws Exception {
        return GameHarness.getInt(sprite, "posY");
    }

    private static boolean busy() throws Exception {
        return (Boolean) GameHarness.get("StringUtil", "busy");
    }

    private static int flag(int index) throws Exception {
        return ((byte[]) GameHarness.get("Flags", "values"))[index];
    }

    /**
     * Returns the count (row[0]) of the first row whose id (row[2]) matches; 0 when the bag has
     * none.
     */
    private static int count(String bag, int id) throws Exception {
        Vector rows = (Vector) GameHarness.get("GameWorld", bag);
        for (int i = 0; i < rows.size(); i++) {
            byte[] row = (byte[]) rows.elementAt(i);
            if (row[2] == id) {
                return row[0];
            }
        }
        return 0;
    }

    private static void waitForMap() throws Throwable {
        GameHarness.until("the map", 600, () -> mode() == 7);
        GameHarness.frames(2);
    }

    /**
     * Confirms the screens a script opens until it has run out; returns the first dialog line.
     */
    private static String runScript() throws Throwable {
        String first = null;
        // Mode 7 alone is not the end: busy stays true while a script holds the game.
        for (int i = 0; mode() != 7 || busy(); i++) {
            assertTrue("the script ends", i < 200);
            if (mode() == 50) {
                String[] lines = (String[]) GameHarness.get("DisplayMetrics", "dialogLines");
                if (first == null) {
                    first = lines[0];
                }
            }
            // Dialog (50), message (63) and chapter title (16) are confirmed with FIRE; other
            // screens are waited on 5 frames at a time.
            if (mode() == 50 || mode() == 63 || mode() == 16) {
                GameHarness.tap(GameHarness.FIRE);
            } else {
                GameHarness.frames(5);
            }
        }
        return first;
    }

    private static String talk() throws Throwable {
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.frames(2);
        assertTrue("the talk starts", busy() || mode() == 50);
        return runScript();
    }

    /** Walks the player cell by cell to (col, row): columns first, then rows. */
    private static void goTo(int col, int row) throws Throwable {
        int tx = col * 16;
        // posY sits one cell below row × 16, so cell (8, 8) is pixel (128, 144).
        int ty = row * 16 + 16;
        // Stops without failing after 40 steps or once the map gives way, for example to a level
        // load.
        for (int i = 0; i < 40 && mode() == 7; i++) {
            Object p = npc(0);
            int px = x(p);
            int py = y(p);
            if (px == tx && py == ty) {
                return;
            }
            // Columns are walked first, then rows, so a route must be clear in that order.
            int key = px < tx ? GameHarness.RIGHT : px > tx ? GameHarness.LEFT
                    : py < ty ? GameHarness.DOWN : GameHarness.UP;
            GameHarness.press(key);
            // A step is over once the player has moved and stands on the 16-pixel grid again, or a
            // screen has opened.
            GameHarness.until("a step", 60, () -> mode() != 7 || (x(p) != px || y(p) != py) && x(p) % 16 == 0 && y(p) % 16 == 0);
            GameHarness.release(key);
            GameHarness.frames(2);
        }
    }

    @Test
    public void levelScriptsRunInPlay() throws Throwable {
        GameHarness.start();
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until("level 1", 400, () -> mode() != 15 && mode() != 0);
        GameHarness.frames(2);
        assertEquals("the chapter title opens on arrival", 16, mode());
        runScript();
        assertEquals(1, flag(1));

        // The village head: talk, gifts, one potion back, the camera pans and returns, he walks
        // away to his post and waits there.
        goTo(8, 8);
        GameHarness.tap(GameHarness.RIGHT);
        // 128 = 8 × 16: the player stays on column 8.
        assertEquals("the head blocks the way", 128, x(npc(0)));
        int panned = 0;
        boolean tried = false;
        GameHarness.tap(GameHarness.FIRE);
        for (int i = 0; mode() != 7 || busy(); i++) {
            assertTrue("the talk ends", i < 1500);
            panned = Math.max(panned, GameHarness.getInt("GameMap", "cameraX"));
            // Tried once, while the camera is at the doorway and the map shows but the script
            // still runs.
            if (!tried && mode() == 7 && panned == 240) {
                tried = true;
                GameHarness.tap(GameHarness.SOFT_LEFT);
                assertTrue("no purchase list while a script runs", mode() != 98);
            }
            if (mode() == 50) {
                GameHarness.tap(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
        assertEquals("the camera reached the doorway", 240, panned);
        GameHarness.frames(40);
        assertTrue("the camera came back", GameHarness.getInt("GameMap", "cameraX") < 100);
        assertEquals("3 rations given, 1 taken back", 2, count("itemBag", 3));
        assertEquals("the letter", 1, count("itemBag", 2));
        assertEquals("the sword", 1, count("equipBag", 0));
        assertEquals(100, GameHarness.getInt("GameWorld", "gold"));
        assertEquals("the errand is marked", 1, ((byte[]) GameHarness.get("GameWorld", "flagsA"))[0]);
        // 192 = 12 × 16 and 112 = 6 × 16 + 16, which is cell (12, 6).
        assertEquals("the head walked to his post", 192, x(npc(1)));
        assertEquals(112, y(npc(1)));
        assertEquals(1, flag(HEAD_MOVED));

        // Talking again gives the flag's other line.
        goTo(12, 8);
        goTo(12, 7);
        assertEquals("信送到了吗？", talk());

        // The east doorway: level 2 at its spot.
        goTo(19, 8);
        goTo(19, 14);
        goTo(29, 14);
        GameHarness.until("level 2", 400, () -> mode() != 7);
        GameHarness.until("level 2 loaded", 400, () -> mode() != 15);
        GameHarness.frames(2);
        assertEquals(1, GameHarness.getInt("GameWorld", "saveSlot"));
        assertEquals(16, x(npc(0)));
        // 16 = 1 × 16 and 240 = 14 × 16 + 16, which is cell (1, 14).
        assertEquals(240, y(npc(0)));
        assertTrue("the player shows again", (Boolean) GameHarness.get(npc(0), "visible"));
        runScript();

        // The merchant takes the letter, pays, his niece joins; he is the save point.
        goTo(4, 14);
        goTo(4, 13);
        GameHarness.tap(GameHarness.UP);
        assertEquals("这是……青石村村长的信？", talk());
        waitForMap();
        assertEquals(0, count("itemBag", 10));
        assertEquals(300, GameHarness.getInt("GameWorld", "gold"));
        assertEquals(2, ((byte[]) GameHarness.get("GameWorld", "partyIds")).length);
        assertNull("the errand is closed", GameHarness.get("GameWorld", "flagsA"));
        // 224 = 13 × 16 + 16, row 13, where the player stood talking.
        assertEquals("the save put the player back where he stood", 224, y(npc(0)));

        // The ambush: a message, then the scripted battle.
        goTo(4, 14);
        goTo(8, 14);
        GameHarness.until("the ambush", 200, () -> mode() == 63);
        assertFalse("encounters are off in the scene", (Boolean) GameHarness.get("Flags", "encountersOn"));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until("the battle", 200, () -> mode() == 22);
        assertEquals(1, flag(SNAKE));
        Object scene = GameHarness.get(GameHarness.get("GameWorld", "instance"), "scene");
        synchronized (GameHarness.get("DisplayMetrics", "current")) {
            // Queue entries from here to the count after render() are the ones render() added.
            int first = GameHarness.getInt("SpriteBank", "queueCount");
            GameHarness.call(scene, "render");
            short[] images = (short[]) GameHarness.get("SpriteBank", "imageId");
            int[] slots = (int[]) GameHarness.get("SpriteBank", "drawOrder");
            boolean level2 = false;
            for (int i = first; i < GameHarness.getInt("SpriteBank", "queueCount"); i++) {
                level2 |= images[slots[i]] == 31;
            }
            assertTrue("the level's own battle background (bbg2)", level2);
            // Lost, and the revive declined: the ambush is met again.
            Object hero = ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
            Object[] enemies = (Object[]) GameHarness.get(scene, "enemies");
            Field hp = hero.getClass().getDeclaredField("hp");
            hp.setAccessible(true);
            hp.set(hero, 1);
            // The Field comes from the hero's class, so this set works only when the enemy is an
            // instance of that same class.
            hp.set(enemies[0], 9999);
        }
        GameHarness.tap(57);
        GameHarness.until("the revive offer", 3000, () -> mode() == 70);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.until("the ambush again", 600, () -> mode() == 63);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until("the battle again", 200, () -> mode() == 22);
        // The battle's end switches to the level load (GameUi.endBattle 15).
        GameHarness.call("DisplayMetrics", "setMode", (byte) 15);
        waitForMap();
        // 128 = 8 × 16, the column where the ambush started.
        assertEquals("back where the battle began", 128, x(npc(0)));
        assertTrue((Boolean) GameHarness.get("Flags", "encountersOn"));

        // Back through the west doorway; the main script puts the head at his post.
        goTo(1, 14);
        goTo(0, 14);
        GameHarness.until("level 1", 400, () -> mode() != 7);
        GameHarness.until("level 1 loaded", 400, () -> mode() != 15);
        GameHarness.frames(2);
        assertEquals(0, GameHarness.getInt("GameWorld", "saveSlot"));
        // 448 = 28 × 16, the level 1 spot reached through the west doorway.
        assertEquals(448, x(npc(0)));
        assertEquals(192, x(npc(1)));
        assertEquals(112, y(npc(1)));

        goTo(19, 14);
        goTo(19, 8);
        goTo(12, 8);
        goTo(12, 7);
        assertEquals("信送到了，辛苦你了！", talk());
        Object hero = ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
        byte[] skills = (byte[]) GameHarness.get(hero, "skills");
        assertEquals("the battle offers the skill learnt", 3, skills[skills.length - 1]);
        talk();
        // Each talk flips questDone: the first sets it, the second clears it.
        assertTrue((Boolean) GameHarness.get("GameWorld", "questDone"));
        talk();
        assertFalse((Boolean) GameHarness.get("GameWorld", "questDone"));
        assertEquals(1, flag(LETTER_GIVEN));
    }
}
