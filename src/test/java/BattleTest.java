/*
 * Plays whole battles through a reflective harness that reads and writes the game's private fields
 * by name and feeds it key taps and frame steps. Each test puts the hero alone on the level-1 map
 * with a set amount of gold, queues enemies to start a fight, and then drives commands or calls
 * battle methods directly. Field writes happen inside blocks synchronized on the canvas object.
 * The helpers run in a fixed order: onTheMap, then fight (which waits in heroTurn), then commands
 * or direct calls, then win or toTheMap to leave.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * Battles as the canvas runs them. Each test starts a battle the way a script does
 * (GameWorld.queueDrop, buildDrops: mode 23, enterBattle, mode 22) on level 1 and plays it with
 * frames and keys; the rules are read on the hero's turn, while the battle waits for a key. Every
 * test ends back on the map.
 */
public class BattleTest {
    /**
     * WOLF and FLOWER are enemy ids for queueDrop; FIRE and BACK are the harness's key codes under
     * shorter names.
     */
    private static final int WOLF = 3, FLOWER = 4, FIRE = GameHarness.FIRE, BACK = GameHarness.SOFT_RIGHT;

    private static Object canvas() throws Exception {
        // The current DisplayMetrics instance is the lock for every field write and the source of
        // the class loader for static fields.
        return GameHarness.get("DisplayMetrics", "current");
    }

    private static int get(Object target, String name) throws Exception {
        // A String target is read as a class name and gives a static int; any other object gives
        // its own instance field.
        return target instanceof String ? GameHarness.getInt((String) target, name) : GameHarness.getInt(target, name);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        boolean statik = target instanceof String;
        // Static fields are looked up on the class loaded through the canvas's class loader, not
        // this test's. getDeclaredField finds only fields declared on that exact class, not
        // inherited ones.
        Field f = (statik ? canvas().getClass().getClassLoader().loadClass((String) target) : target.getClass())
                .getDeclaredField(name);
        // Lets private fields be written.
        f.setAccessible(true);
        // Field.set unwraps the value and allows only widening, so a byte field needs a Byte,
        // which is why callers cast to (byte).
        f.set(statik ? null : target, value);
    }

    private static Object scene() throws Exception {
        // The GameWorld instance's scene holds the battle's enemies, targets and selected fighter.
        return GameHarness.get(GameHarness.get("GameWorld", "instance"), "scene");
    }

    private static Object hero() throws Exception {
        // Slot 0 of the fighters array is the hero.
        return ((Object[]) GameHarness.get("GameWorld", "fighters"))[0];
    }

    private static Object enemy(int i) throws Exception {
        return ((Object[]) GameHarness.get(scene(), "enemies"))[i];
    }

    private static short[] status(Object fighter, int type) throws Exception {
        // Element 0 counts the turns left and element 1 holds the strength, as the asserts below
        // read them; tests use type 3 for sleep and type 2 for poison.
        return ((short[][]) GameHarness.get(fighter, "statusEffects"))[type];
    }

    /** The player's spot on the map. */
    private static int spot() throws Exception {
        // The npc at index currentNpc is the player.
        Object player = ((Object[]) GameHarness.get("GameWorld", "npcs"))[get("GameWorld", "currentNpc")];
        // Packs both coordinates into one int so they can be compared at once. For example, x 12
        // and y 34 give 120034. This stays unique while y is below 10000.
        return get(player, "posX") * 10000 + get(player, "posY");
    }

    /** The map of level 1, the gold given and the hero alone at level 4: no experience, full hp and mp. */
    private static void onTheMap(int gold) throws Throwable {
        GameHarness.start();
        // Clears the opening screens before any fields are changed.
        toTheMap();
        synchronized (canvas()) {
            Object hero = hero();
            set("GameWorld", "partyIds", new byte[]{0});
            set("GameWorld", "gold", gold);
            set("GameWorld", "bagItems", new Vector());
            set(hero, "level", (byte) 4);
            set(hero, "exp", 0);
            set(hero, "learnedSkills", null);
            // refresh recomputes the stats that depend on level, so it must run before hp and mp
            // are copied from maxHp and maxMp.
            GameHarness.call(hero, "refresh");
            set(hero, "hp", get(hero, "maxHp"));
            set(hero, "mp", get(hero, "maxMp"));
        }
    }

    /** Closes what shows over the map (a level's chapter title, dialogs) until the map stays. */
    private static void toTheMap() throws Throwable {
        // Counts only when the map (mode 7) shows five checks in a row, and any other mode resets
        // the count. The test fails after 400 checks.
        for (int i = 0, still = 0; still < 5; i++) {
            assertTrue("the map comes", i < 400);
            int mode = get("DisplayMetrics", "mode");
            still = mode == 7 ? still + 1 : 0;
            // Mode 15 is only stepped with frames, as after an escape; every other mode gets FIRE
            // to close its page.
            if (mode == 7 || mode == 15) {
                GameHarness.frames(1);
            } else {
                GameHarness.tap(FIRE);
            }
        }
    }

    /** Starts a battle with the enemies given and waits for the hero's first command. */
    private static void fight(boolean boss, int... ids) throws Throwable {
        synchronized (canvas()) {
            for (int id : ids) {
                // Each queued id becomes one enemy, and buildDrops starts the battle; boss forbids
                // escape.
                GameHarness.call("GameWorld", "queueDrop", id);
            }
            GameHarness.call("GameWorld", "buildDrops", boss, false);
        }
        heroTurn();
    }

    private static void heroTurn() throws Throwable {
        // Mode 22 is the battle, and state 2 is the wait for the hero's key.
        GameHarness.until("the hero's turn", 1500, () -> get("DisplayMetrics", "mode") == 22 && get("BattleScreen", "state") == 2);
    }

    /** Waits until the hero's command has played and another fighter's turn begins. */
    private static void acted() throws Throwable {
        // selectedIndex leaves 0, the hero, once another fighter takes its turn.
        GameHarness.until("the hero's action", 400, () -> get(scene(), "selectedIndex") != 0);
    }

    /** Turns the wheel to a command (0 attack, 1 skill, 2 item, 3 shop, 4 escape), then the keys. */
    private static void command(int command, int... keys) throws Throwable {
        // Escape is reached by DOWN and every other command by UP, with five frames after each tap
        // so the wheel turns. The loop only ends on the right command.
        while (get("BattleScreen", "cursor") != command) {
            GameHarness.tap(command == 4 ? GameHarness.DOWN : GameHarness.UP);
            GameHarness.frames(5);
        }
        // FIRE opens the command, and the extra keys follow with no frames between them.
        GameHarness.tap(FIRE);
        for (int key : keys) {
            GameHarness.tap(key);
        }
    }

    /** Auto battle (key 9) until the battle is won, then the result pages and back to the map. */
    private static void win() throws Throwable {
        // Key code 57 is the character '9'.
        GameHarness.tap(57);
        // State 11 is victory, and toTheMap then pages through the results.
        GameHarness.until("the victory", 3000, () -> get("BattleScreen", "state") == 11);
        toTheMap();
    }

    private static int potions() throws Throwable {
        // Counts item 0, the potion.
        return (Integer) GameHarness.call("GameWorld", "getBagCount", 0);
    }

    /** Items in the bag that battle drops go to. */
    private static int drops() throws Exception {
        int count = 0;
        for (Object row : (Vector<?>) GameHarness.get("GameWorld", "itemBag")) {
            // Each row's first byte is its count, so the sum is the number of items, not the
            // number of rows.
            count += ((byte[]) row)[0];
        }
        return count;
    }

    private static Object fighters(Object... fighters) throws Exception {
        // The array takes the first fighter's runtime class, so it fits fields typed as that
        // class's array, which an Object[] would not. At least one fighter must be passed.
        Object array = Array.newInstance(fighters[0].getClass(), fighters.length);
        for (int i = 0; i < fighters.length; i++) {
            Array.set(array, i, fighters[i]);
        }
        return array;
    }

    @Test
    public void autoBattleWinsAndPaysExperienceGoldADropALevelAndASkill() throws Throwable {
        onTheMap(0);
        int spot = spot(), drops = drops();
        fight(false, WOLF);
        win();
        Object hero = hero();
        // Gold started at 0, so all 30 comes from the wolf.
        assertEquals("the wolf's gold", 30, get("GameWorld", "gold"));
        // The hero gains 45 experience and needs 41, so 45 - 41 = 4 is carried into level 5.
        assertEquals("45 experience make level 5 (41 needed), 4 left over", 5, get(hero, "level"));
        assertEquals(4, get(hero, "exp"));
        assertEquals("a level-up refills hp", get(hero, "maxHp"), get(hero, "hp"));
        assertArrayEquals("level 5 teaches the stun", new byte[]{1}, (byte[]) GameHarness.get(hero, "learnedSkills"));
        assertArrayEquals("the skill list offers it", new byte[]{20, 1}, (byte[]) GameHarness.get(hero, "skills"));
        assertEquals("a lone enemy drops one item", drops + 1, drops());
        assertEquals("the player stands where the battle began", spot, spot());
    }

    @Test
    public void commandsActOnThePickedTargetAndEscapeEndsTheBattle() throws Throwable {
        onTheMap(300);
        int spot = spot();
        fight(false, WOLF, WOLF);
        Object hero = hero();
        // Opens skills, picks the fire spell, moves DOWN to the second wolf and confirms.
        command(1, FIRE, GameHarness.DOWN, FIRE);
        acted();
        assertEquals("the fire spell costs 6 mp", get(hero, "maxMp") - 6, get(hero, "mp"));
        assertEquals("the first wolf is spared", 50, get(enemy(0), "hp"));
        assertTrue("the second wolf is burnt", get(enemy(1), "hp") < 50);

        heroTurn();
        // FIRE, UP, FIRE buys two potions before BACK; 300 - 200 = 100 gold makes 50 each.
        command(3, FIRE, GameHarness.UP, FIRE, BACK);
        assertEquals("two potions bought", 2, potions());
        assertEquals(200, get("GameWorld", "gold"));
        synchronized (canvas()) {
            set(hero, "hp", 100);
        }
        command(2, FIRE, FIRE);
        acted();
        assertEquals("a potion heals 60", 160, get(hero, "hp"));
        assertEquals(1, potions());

        heroTurn();
        synchronized (canvas()) {
            set(hero, "escapeChance", (byte) 100);
        }
        command(4);
        GameHarness.until("the escape", 400, () -> get("DisplayMetrics", "mode") == 15);
        toTheMap();
        assertEquals("the player stands where the battle began", spot, spot());
    }

    @Test
    public void refusedChoicesChangeNothingAndAWolfFiveLevelsBelowTeachesNothing() throws Throwable {
        onTheMap(0);
        synchronized (canvas()) {
            // Puts one potion in the bag, and level 8 puts the hero five above the level-3 wolf.
            GameHarness.call("GameWorld", "mergeIntoBag", new byte[]{1, 0, 0}, GameHarness.get("GameWorld", "bagItems"));
            set(hero(), "level", (byte) 8);
            GameHarness.call(hero(), "refresh");
        }
        fight(true, WOLF);
        command(4);
        GameHarness.frames(5);
        // After an escape refused by a boss, the battle is still waiting for a command.
        assertEquals("no escape from a boss", 2, get("BattleScreen", "state"));
        synchronized (canvas()) {
            set(hero(), "mp", 0);
            set(hero(), "hp", get(hero(), "maxHp"));
        }
        command(1, FIRE);
        // State 10 is the refusal shown when mp is short.
        assertEquals("no spell without mp", 10, get("BattleScreen", "state"));
        GameHarness.tap(BACK);
        command(2, FIRE, FIRE);
        // State 4 is the refusal for a potion at full hp; the potion count stays at 1.
        assertEquals("no potion for full hp", 4, get("BattleScreen", "state"));
        assertEquals(1, potions());
        GameHarness.tap(BACK);
        GameHarness.tap(BACK);
        // With 0 gold the purchase is refused.
        command(3, FIRE, FIRE, BACK);
        assertEquals("nothing bought without gold", 1, potions());
        assertEquals(0, get("GameWorld", "gold"));
        win();
        assertEquals("the level-3 wolf gives a level-8 hero no experience", 0, get(hero(), "exp"));
        assertEquals("but its gold", 30, get("GameWorld", "gold"));
    }

    @Test
    public void damageFollowsDefenceLevelsAndCriticalsAndSleepersCannotDodge() throws Throwable {
        onTheMap(0);
        fight(false, WOLF);
        synchronized (canvas()) {
            Object hero = hero(), wolf = enemy(0), scene = scene();
            set(hero, "level", (byte) 5);
            set(wolf, "level", (byte) 3);
            for (int i = 0; i < 50; i++) {
                // 200 power, defence 40 (a fifth off), 150%, 10% reduction, two levels up (+10%),
                // a roll of 95-105%: 237 give or take 5%; a critical doubles before the level.
                int plain = (Integer) GameHarness.call("BattleScreen", "computeDamage", hero, wolf, 200, 40, 10, 150, false);
                // A critical doubles before the level bonus, so it lands near 474 within 5%, from
                // 451 to 498.
                int critical = (Integer) GameHarness.call("BattleScreen", "computeDamage", hero, wolf, 200, 40, 10, 150, true);
                assertTrue(plain + "", plain >= 225 && plain <= 248);
                assertTrue(critical + "", critical >= 451 && critical <= 498);
            }
            // A reduction of 150 drives the result below zero, which is raised to 1.
            assertEquals("a negative result is 1", 1,
                    GameHarness.call("BattleScreen", "computeDamage", hero, wolf, 200, 40, 150, 150, false));

            set(scene, "targets", fighters(wolf));
            set(wolf, "evasion", (byte) 100);
            // Skill 0 is the bite, aimed at the single-wolf targets array.
            GameHarness.call(scene, "loadSkill", 0);
            GameHarness.call(scene, "computeEffects", hero);
            assertEquals("an awake wolf dodges the bite", false, GameHarness.get(wolf, "hit"));
            // One turn of sleep is enough to cancel the 100% evasion.
            status(wolf, 3)[0] = 1;
            GameHarness.call(scene, "computeEffects", hero);
            assertEquals("a sleeping one cannot", true, GameHarness.get(wolf, "hit"));
            set(wolf, "hp", 0);
            GameHarness.call(scene, "computeEffects", hero);
            assertEquals("a dead one is never hit", false, GameHarness.get(wolf, "hit"));
            set(wolf, "hp", 1);
            set(wolf, "evasion", (byte) 0);
        }
        win();
    }

    @Test
    public void aLossWhoseReviveIsCancelledReloadsTheLevelWithThePartyOnItsFeet() throws Throwable {
        onTheMap(0);
        fight(false, WOLF);
        synchronized (canvas()) {
            set(hero(), "hp", 1);
            set(enemy(0), "hp", 9999);
        }
        GameHarness.tap(57);
        // Mode 70 offers the revive, and BACK declines it, which reloads the level.
        GameHarness.until("the revive is offered", 1500, () -> get("DisplayMetrics", "mode") == 70);
        GameHarness.tap(BACK);
        toTheMap();
        assertEquals("the party is on its feet", get(hero(), "maxHp"), get(hero(), "hp"));
    }

    @Test
    public void dropsPayForEachFighterAndTheShortTableEffectsPlay() throws Throwable {
        onTheMap(0);
        int fighters = ((Object[]) GameHarness.get("GameDataTables", "fighterNames")).length;
        synchronized (canvas()) {
            set("GameWorld", "itemBag", new Vector());
            for (int i = 0; i < fighters; i++) {
                assertEquals("no materials", false, GameHarness.call("GameWorld", "canAffordFighter", i));
            }
            // Adds the two material items; after that, every fighter is affordable.
            GameHarness.call("GameWorld", "mergeIntoBag", new byte[]{1, 0, 0}, GameHarness.get("GameWorld", "itemBag"));
            GameHarness.call("GameWorld", "mergeIntoBag", new byte[]{1, 0, 1}, GameHarness.get("GameWorld", "itemBag"));
            for (int i = 0; i < fighters; i++) {
                assertEquals("both materials", true, GameHarness.call("GameWorld", "canAffordFighter", i));
            }
            ((Vector<?>) GameHarness.get("Effects", "entries")).removeAllElements();
            // Each effect type gets a lifetime of 9000, so ending after one update comes from the
            // type, not from time running out.
            for (int type : new int[]{5, 15, 23, 35, 38, 47}) {
                GameHarness.call("Effects", "enqueue", 100, 100, type, 1, 9000);
            }
            GameHarness.call("Effects", "update");
            assertEquals("each plays its frame and ends", 0, ((Vector<?>) GameHarness.get("Effects", "entries")).size());
            int queued = get("SpriteBank", "queueCount");
            // Places a 200-wide image part 100 to the left of the camera, half off screen, to show
            // it is still queued.
            GameHarness.call("SpriteBank", "queueImageBytes", 0, get("GameMap", "cameraX") - 100, get("GameMap", "cameraY") + 100,
                    new byte[]{0, 0, (byte) 200, (byte) 200}, 36, (byte) 0, 9000);
            assertEquals("a 200-wide part half past the left edge is drawn", queued + 1, get("SpriteBank", "queueCount"));
        }
    }

    @Test
    public void statusesLandUnlessImmuneOrWeakerAndPoisonBitesEachTurn() throws Throwable {
        onTheMap(0);
        fight(false, WOLF, FLOWER);
        Object hero = hero(), wolf = enemy(0), flower = enemy(1);
        Object[] skills = (Object[]) GameHarness.get("GameWorld", "skills");
        synchronized (canvas()) {
            Object scene = scene();
            set(wolf, "hit", true);
            set(flower, "hit", true);
            set(hero, "hit", true);
            set(skills[13], "statusChance", (byte) 100);
            GameHarness.call(scene, "loadSkill", 13);
            GameHarness.call(scene, "applySkillStatus", fighters(flower, wolf));
            assertArrayEquals("the lullaby sleeps the wolf after the sleep-proof flower 2 turns", new short[]{2, 1}, status(wolf, 3));
            assertEquals("the flower is sleep-proof", 0, status(flower, 3)[0]);
            status(wolf, 3)[1] = 5;
            status(wolf, 3)[0] = 1;
            // The wolf's stronger sleep (5) is kept against a weaker one.
            GameHarness.call(scene, "applySkillStatus", fighters(wolf, flower));
            assertArrayEquals("a weaker sleep leaves a stronger one", new short[]{1, 5}, status(wolf, 3));
            set(skills[13], "statusChance", (byte) 60);
            set(skills[16], "statusChance", (byte) 100);
            GameHarness.call(scene, "loadSkill", 16);
            // Skill 16 puts poison on the hero.
            GameHarness.call(scene, "applySkillStatus", fighters(hero));
            set(skills[16], "statusChance", (byte) 60);
            set(flower, "hp", 0);
            set(wolf, "hp", 500);
        }
        command(0, FIRE);
        // State 6 with selectedIndex 0 marks the start of the hero's next turn, just before poison
        // applies.
        GameHarness.until("the hero's next turn", 1500,
                () -> get("BattleScreen", "state") == 6 && get(scene(), "selectedIndex") == 0);
        int hp = get(hero, "hp");
        heroTurn();
        // 5% of 200 hp is 10.
        assertEquals("poison takes 5% of 200 hp a turn", hp - 10, get(hero, "hp"));
        assertEquals("for 3 turns", 2, status(hero, 2)[0]);
        synchronized (canvas()) {
            set(wolf, "hp", 1);
        }
        win();
    }
}
