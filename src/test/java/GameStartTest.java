import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The MIDlet starts on the title, new game loads level 1 through the staged load, the
 * player walks with the keys, is stopped by another character and by the map, and the camera
 * follows. Between two cells the soft keys open nothing. An action with no frame table of its own
 * plays the idle frames.
 */
public class GameStartTest {

    private static Object player() throws Throwable {
        Object[] npcs = (Object[]) GameHarness.get("GameWorld", "npcs");
        // The player is the character at index currentNpc, not a fixed slot.
        return npcs[GameHarness.getInt("GameWorld", "currentNpc")];
    }

    /** Closes what the level's scripts open over the map (chapter title, dialog, message). */
    private static void closeScreens() throws Throwable {
        // Mode 7 is the map. Each screen is confirmed with FIRE, at most 40 taps.
        for (int i = 0; GameHarness.getInt("DisplayMetrics", "mode") != 7; i++) {
            assertTrue("the map comes back", i < 40);
            GameHarness.tap(GameHarness.FIRE);
        }
    }

    /** Holds a direction key until the player has stood still on the map for 12 frames. */
    private static void walkUntilStopped(int key) throws Throwable {
        GameHarness.press(key);
        int last = -1;
        // still counts consecutive frames with an unchanged position, and 600 frames is the cap.
        for (int still = 0, frames = 0; still < 12; frames++) {
            assertTrue("the player never stopped", frames < 600);
            GameHarness.frames(1);
            // A script screen can open mid-walk. The key is let go while it is closed, then held
            // again, and the count restarts.
            if (GameHarness.getInt("DisplayMetrics", "mode") != 7) {
                GameHarness.release(key);
                closeScreens();
                GameHarness.press(key);
                still = 0;
                continue;
            }
            // Packs both coordinates into one int. This stays distinct only while posY is below
            // 10000.
            int pos = GameHarness.getInt(player(), "posX") * 10000 + GameHarness.getInt(player(), "posY");
            still = pos == last ? still + 1 : 0;
            last = pos;
        }
        GameHarness.release(key);
        GameHarness.frames(2);
    }

    /** True when another visible character has claimed the cell at (x, y). */
    private static boolean characterAt(int x, int y) throws Throwable {
        Object[] npcs = (Object[]) GameHarness.get("GameWorld", "npcs");
        // Starts at 1, so npcs[0] is never counted as another character.
        for (int i = 1; i < npcs.length; i++) {
            if ((Boolean) GameHarness.get(npcs[i], "visible") && GameHarness.getInt(npcs[i], "destX") == x
                    && GameHarness.getInt(npcs[i], "destY") == y) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newGameLoadsLevelOneAndThePlayerWalks() throws Throwable {
        GameHarness.start();
        assertEquals("the title shows first", 0, GameHarness.getInt("DisplayMetrics", "mode"));

        GameHarness.tap(GameHarness.FIRE);
        GameHarness.until("the level is loaded", 300, () -> GameHarness.getInt("DisplayMetrics", "mode") != 15);
        closeScreens();
        Object map = GameHarness.get("GameWorld", "viewport");
        assertNotNull("the map is loaded", GameHarness.get("GameMap", "tiles"));
        assertEquals("the level's music is requested", GameHarness.getInt(map, "stage"),
                GameHarness.getInt("Sound", "currentTrack"));

        int x = GameHarness.getInt(player(), "posX");
        walkUntilStopped(GameHarness.RIGHT);
        Object p = player();
        assertTrue("the player walked right", GameHarness.getInt(p, "posX") > x);
        // One cell is 16 pixels, so destX + 16 is the cell just right of where the player stopped.
        assertTrue("a character stops the player", characterAt(GameHarness.getInt(p, "destX") + 16,
                GameHarness.getInt(p, "destY")));

        Object walker = player();
        GameHarness.press(GameHarness.DOWN);
        // A posY that is not a multiple of 16 means the player is between two cells.
        GameHarness.until("a step begun", 20, () -> GameHarness.getInt(walker, "posY") % 16 != 0);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        assertEquals("no purchase list between two cells", 7, GameHarness.getInt("DisplayMetrics", "mode"));
        walkUntilStopped(GameHarness.DOWN);
        p = player();
        int aheadX = GameHarness.getInt(p, "destX");
        int aheadY = GameHarness.getInt(p, "destY") + 16;
        assertTrue("the map stops the player",
                !(Boolean) GameHarness.call(map, "isWalkable", aheadX, aheadY) || characterAt(aheadX, aheadY));
        assertTrue("the camera followed", GameHarness.getInt("GameMap", "cameraY") > 0);

        Object other = ((Object[]) GameHarness.get("GameWorld", "npcs"))[1];
        GameHarness.call(other, "queueAction", 11);
        // Twenty frames let the queued action start before its state is read.
        GameHarness.frames(20);
        assertEquals("an action with no frames of its own plays the idle ones", 11, GameHarness.getInt(other, "state"));
    }
}
