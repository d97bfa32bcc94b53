/*
 * Checks saving, loading and the keypad code by calling GameCanvas and GameLogic directly inside
 * an emulator started with an idle MIDlet. With no game loop running, nothing changes state
 * between calls, so every effect a test sees comes from its own calls. Each test starts from the
 * same play state set by playing(). Tests read and write the same statics the game uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Saving and the keypad code, through GameCanvas with no game loop running.
 */
public class CanvasTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        // Emulator.start does nothing if a MIDlet already runs, so the idle MIDlet is only used
        // when this class starts the JVM's emulator.
        Emulator.start(Emulator.Idle.class.getName());
    }

    @Before
    public void playing() {
        // Sets state 2, the state in which the keypad code acts; the last test shows state 1
        // ignores it.
        GameLogic.gameState = 2;
        GameLogic.transitioning = false;
        GameLogic.levelIndex = 0;
        // -1 is the value jumpLevel keeps when no jump is set, as the last test asserts.
        GameLogic.jumpLevel = -1;
        // Cleared so that a true frameDone afterwards can only come from the keypad code.
        GameCanvas.frameDone = false;
    }

    @Test
    public void saveAndLoadRoundTrip() {
        GameLogic.levelIndex = 5;
        GameLogic.canContinue = 1;
        GameLogic.gadget = 2;
        GameLogic.gadgetCount = 4;
        GameLogic.gadgetUpgrade = 1;
        GameCanvas.saveGame("T");
        // Every saved field is changed before loading, so the assertions prove loadGame restored
        // each one.
        GameLogic.levelIndex = 0;
        GameLogic.canContinue = 0;
        GameLogic.gadget = -1;
        GameLogic.gadgetCount = 3;
        GameLogic.gadgetUpgrade = 0;
        GameCanvas.loadGame("T");
        assertEquals(5, GameLogic.levelIndex);
        assertEquals(1, GameLogic.canContinue);
        assertEquals(2, GameLogic.gadget);
        assertEquals(4, GameLogic.gadgetCount);
        assertEquals(1, GameLogic.gadgetUpgrade);
    }

    @Test
    public void loadingWithNoSaveChangesNothing() {
        GameLogic.levelIndex = 3;
        // No store named "none" exists, so the level set before the call must survive.
        GameCanvas.loadGame("none");
        assertEquals(3, GameLogic.levelIndex);
    }

    @Test
    public void savingToAStoreThatWillNotOpenReportsFailure() {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // openRecordStore always throws here, so saveGame cannot open any store; the finally block
        // restores the real manager so later saves work.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException();
            }
        });
        try {
            assertFalse(GameCanvas.saveGame("T"));
        } finally {
            emulator.setRecordStoreManager(stores);
        }
    }

    /**
     * Each key is pressed and released before the next, so GameCanvas sees one key at a time.
     */
    private static void type(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            GameCanvas.instance.keyPressed(keys[i]);
            GameCanvas.instance.keyReleased(keys[i]);
        }
    }

    private static final int[] CODE = {Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM7};

    @Test
    public void keypadCodeThenNumberEndsTheLevelForThatLevel() {
        type(CODE);
        // After the code, digits 1 and 2 name level 12, counted from 1, which is index 11.
        type(Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_POUND);
        assertEquals(11, GameLogic.jumpLevel);
        assertTrue(GameCanvas.frameDone);
    }

    @Test
    public void keypadCodeAloneGoesToTheNextLevelAndWrapsAfterTheLast() {
        type(CODE);
        // With no digits, # picks levelIndex + 1: 0 gives 1, and the last index wraps to 0.
        type(Canvas.KEY_POUND);
        assertEquals(1, GameLogic.jumpLevel);
        GameLogic.levelIndex = GameData.levels.length - 1;
        type(CODE);
        type(Canvas.KEY_POUND);
        assertEquals(0, GameLogic.jumpLevel);
        assertTrue(GameCanvas.frameDone);
    }

    @Test
    public void keypadCodeIgnoresLevelsPastTheLastAndTimesOutsidePlay() {
        type(CODE);
        // 25 names a level past the last, so no jump is set; then state 1 ignores the code
        // entirely.
        type(Canvas.KEY_NUM2, Canvas.KEY_NUM5, Canvas.KEY_POUND);
        GameLogic.gameState = 1;
        type(CODE);
        type(Canvas.KEY_POUND);
        assertEquals(-1, GameLogic.jumpLevel);
        assertFalse(GameCanvas.frameDone);
    }
}
