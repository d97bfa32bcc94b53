/*
 * Plays the levels in the running MIDlet, pressing keys as a player does and reading game state
 * from GameLogic's statics. The setup starts a new game with sound off, and methods run in name
 * order because each one starts from the level or screen the previous one left. Helpers read
 * object records from objectData and cells from levelMap's collision layer. jumpTo uses the keypad
 * code to move between levels, and walkTo moves the player to a map column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The levels, loaded and played in the running MIDlet, headless.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Key codes passed to keyPressed for fire and the directions.
     */
    static final int FIRE = -5, UP = -1, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void startANewGame() throws Exception {
        Emulator.start("MILEENTRY");
        // State 1, screen 0 is the sound prompt; loading may take up to 30 seconds.
        assertTrue(MenuTest.waitFor(1, 0, 30000));
        // Moves the prompt's selection from On to Off before confirming.
        MenuTest.press(Canvas.KEY_NUM8); // down: no sound
        MenuTest.press(FIRE);
        assertTrue(MenuTest.waitFor(1, 1, 2000));
        // Fire on the main menu's first item, New game.
        MenuTest.press(FIRE);
        // State 5 is the level's intro prompt; level 0 is the first level.
        assertTrue(waitForIntro(0));
    }

    static boolean waitForIntro(int level) throws InterruptedException {
        // 1000 tries of 20 ms each gives about 20 seconds.
        for (int i = 0; i < 1000; i++) {
            if (GameLogic.gameState == 5 && !GameLogic.transitioning && GameLogic.levelIndex == level) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the intro prompt into play, then the keypad code to level n (from 1). */
    static void jumpTo(int n) throws InterruptedException {
        MenuTest.press(FIRE);
        // n = 14 gives "952714#", which is level index 13; n = 0 adds no digits, so # moves to the
        // next level.
        String keys = "9527" + (n == 0 ? "" : String.valueOf(n)) + "#";
        for (int i = 0; i < keys.length(); i++) {
            // Characters serve as key codes because MIDP's KEY_NUM0 to KEY_NUM9 and KEY_POUND
            // equal the codes of '0' to '9' and '#'.
            GameCanvas.instance.keyPressed(keys.charAt(i));
            GameCanvas.instance.keyReleased(keys.charAt(i));
        }
    }

    static int field(int object, int field) {
        // objectData holds one leading value, then 9 fields per object: type, id, state, x and y
        // in cells, target and three params. Field 3 of object 2 is at index 1 + 18 + 3 = 22.
        return GameLogic.objectData[1 + object * 9 + field];
    }

    static int find(int type, int id) {
        for (int i = 0; i < GameLogic.objectCount; i++) {
            // A negative id matches any id, so find(type, -1) returns the first object of that
            // type.
            if (field(i, 0) == type && (id < 0 || field(i, 1) == id)) {
                return i;
            }
        }
        return -1;
    }

    static int collision(int x, int y) {
        int w = GameLogic.mapWidth;
        // levelMap holds 4 header bytes, then w * h tiles, then the collision layer; pixels map to
        // 32-unit cells. With w 24, the point (80, 300) reads index 4 + 336 + 216 + 2.
        return GameLogic.levelMap[4 + w * GameLogic.mapHeight + w * (y / 32) + x / 32];
    }

    @Test
    public void a_everyLevelLoadsOnGroundWithItsWayOut() throws Exception {
        for (int level = 0; level < GameData.levels.length; level++) {
            if (level > 0) {
                jumpTo(0);
                assertTrue("level " + level, waitForIntro(level));
            }
            int[] row = GameData.levels[level];
            int start = find(2, -1);
            // The player starts 16 units into the start cell, centred, and 1 unit above its row,
            // so the cell below must be ground.
            assertEquals(field(start, 3) * 32 + 16, GameLogic.playerX);
            assertEquals(field(start, 4) * 32 - 1, GameLogic.playerY);
            assertEquals("ground under level " + level, 1, collision(GameLogic.playerX, GameLogic.playerY + 1));
            // Rows whose chapter value is 3 or 4 need a cell of collision 2 at y 320, which is row
            // 10.
            if (row[0] == 3 || row[0] == 4) {
                boolean water = false;
                for (int x = 0; x < GameLogic.mapWidth * 32; x += 32) {
                    water |= collision(x, 320) == 2;
                }
                assertTrue("water in level " + level, water);
            }
            // Three levels end in other ways: level 4-9 needs a hatch or air vent, level 5-2 a
            // spawner whose field 7 is 5, and level 5-3 a message whose target leads to a message
            // targeting 125.
            if (row[0] == 4 && row[1] == 9) {
                assertTrue(find(18, -1) >= 0 || find(22, -1) >= 0);
            } else if (row[0] == 5 && row[1] == 2) {
                int boss = find(16, -1);
                assertEquals(5, field(boss, 7));
            } else if (row[0] == 5 && row[1] == 3) {
                int next = find(13, field(find(13, -1), 5));
                assertEquals(125, field(next, 5));
            } else {
                int exit = find(3, 127);
                assertTrue("exit in level " + level, exit >= 0);
                // The exit door's own cell must read collision 1.
                assertEquals(1, collision(field(exit, 3) * 32, field(exit, 4) * 32));
            }
        }
    }

    /** Walks to a map column as a player does, closing any message on the way. */
    static void walkTo(int column) throws InterruptedException {
        // Up to 400 attempts; an open message is closed with fire before any step.
        for (int i = 0; i < 400 && GameLogic.playerX / 32 != column; i++) {
            if (GameLogic.messageTimer != 0) {
                MenuTest.press(FIRE);
                continue;
            }
            int key = GameLogic.playerX / 32 < column ? RIGHT : LEFT;
            GameCanvas.instance.keyPressed(key);
            // Holds the key for up to 400 ms, and releases early once the column is reached.
            for (int t = 0; t < 40 && GameLogic.playerX / 32 != column; t++) {
                Thread.sleep(10);
            }
            GameCanvas.instance.keyReleased(key);
            Thread.sleep(100);
        }
    }

    @Test
    public void b_theFirstLevelIsLeftByTheDoorItsSwitchOpens() throws Exception {
        // Test a left the game on the last level; "95271#" returns to index 0.
        jumpTo(1);
        assertTrue(waitForIntro(0));
        MenuTest.press(FIRE);
        int door = find(3, 127);
        int switchX = field(find(4, -1), 3);
        long end = System.currentTimeMillis() + 90000;
        while (GameLogic.levelIndex == 0 && System.currentTimeMillis() < end) {
            // While the door's state is 0, the loop works the switch. The switch flips on entering
            // its column, so a player already standing there steps out first.
            if (field(door, 2) == 0) {
                // Entering the switch's column flips it, and with it the exit door.
                if (GameLogic.playerX / 32 == switchX) {
                    walkTo(switchX - 1);
                }
                walkTo(switchX);
            } else {
                // Otherwise the loop walks to the door's column and presses up to go through it.
                walkTo(field(door, 3));
                MenuTest.press(UP);
            }
        }
        assertTrue(waitForIntro(1));
        // Entering level 2 saved it for continue.
        GameLogic.levelIndex = 0;
        GameCanvas.loadGame("AR");
        assertEquals(1, GameLogic.levelIndex);
        assertEquals(1, GameLogic.canContinue);
    }

    static boolean liveEffect(int kind) {
        // There are 24 effect slots; a slot is live while its timer is nonzero.
        for (int i = 0; i < 24; i++) {
            if (GameLogic.effectTimer[i] != 0 && GameLogic.effectKind[i] == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bb_theFourthGadgetsThrowLandsAndFreesItsSlot() throws Exception {
        // Runs after test b, at level 2's intro; fire starts play, then gadget index 3 is forced
        // with four gadgets.
        MenuTest.press(FIRE);
        GameLogic.gadgetCount = 4;
        GameLogic.gadget = 3;
        Thread.sleep(500);
        // Holds 0 until an effect of kind 7 appears, for up to 1 second.
        GameCanvas.instance.keyPressed(Canvas.KEY_NUM0);
        for (int i = 0; i < 100 && !liveEffect(7); i++) {
            Thread.sleep(10);
        }
        GameCanvas.instance.keyReleased(Canvas.KEY_NUM0);
        assertTrue(liveEffect(7));
        // Three seconds later, no kind 7 effect should remain live.
        Thread.sleep(3000);
        assertFalse(liveEffect(7));
    }

    @Test
    public void c_holdingTheThirdGadgetOnTheHatchEndsChapter4Part9() throws Exception {
        jumpTo(14);
        assertTrue(waitForIntro(13));
        MenuTest.press(FIRE);
        // Star cycles gadgets; four presses are enough to reach index 2 from any start.
        for (int i = 0; i < 4 && GameLogic.gadget != 2; i++) {
            MenuTest.press(Canvas.KEY_STAR);
        }
        assertEquals(2, GameLogic.gadget);
        // 0 stays held until the next level's intro shows.
        GameCanvas.instance.keyPressed(Canvas.KEY_NUM0);
        assertTrue(waitForIntro(14));
        GameCanvas.instance.keyReleased(Canvas.KEY_NUM0);
    }

    @Test
    public void d_pushingKind5OffTheArenaEndsChapter5Part2() throws Exception {
        jumpTo(17);
        assertTrue(waitForIntro(16));
        MenuTest.press(FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (GameLogic.exitPhase == 0 && System.currentTimeMillis() < end) {
            // Fire punches when enemy slot 0 is within 36 units, or closes a message; otherwise
            // the player steps right.
            if (GameLogic.messageTimer != 0 || GameLogic.enemyX[0] - GameLogic.playerX < 36) {
                MenuTest.press(FIRE);
            } else {
                GameCanvas.instance.keyPressed(RIGHT);
                Thread.sleep(80);
                GameCanvas.instance.keyReleased(RIGHT);
                Thread.sleep(100);
            }
        }
        // Kind 5 must be pushed past x 376.
        assertTrue(GameLogic.enemyX[0] >= 376);
        assertTrue(waitForIntro(17));
    }

    @Test
    public void e_theLastLevelsMessagesEndTheGameWithoutContinue() throws Exception {
        jumpTo(18);
        assertTrue(waitForIntro(17));
        MenuTest.press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Fire closes each message until the menu state shows with no transition running.
        while (!(GameLogic.gameState == 1 && !GameLogic.transitioning) && System.currentTimeMillis() < end) {
            if (GameLogic.messageTimer != 0) {
                MenuTest.press(FIRE);
            }
            Thread.sleep(20);
        }
        assertTrue(MenuTest.waitFor(1, 1, 2000));
        assertEquals(0, GameLogic.canContinue);
        Thread.sleep(200);
        // Without a save the main menu has 5 items; MenuTest shows 6 when canContinue is 1.
        assertEquals(5, GameLogic.menuSize);
    }
}
