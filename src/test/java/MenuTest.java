import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet itself, headless: splash screens, loading, the sound prompt and the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int FIRE = -5;
    static final int DOWN = -2;
    static final int BACK = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.start("MILEENTRY");
        assertTrue(waitFor(1, 0, 30000));
    }

    /** Waits until the game shows menu screen screenId of mode gameState. */
    static boolean waitFor(int gameState, int screenId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (GameLogic.gameState == gameState && !GameLogic.transitioning && GameLogic.screenId == screenId) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Holds a key for a few frames, as a player does, so the game loop samples it. */
    static void press(int key) throws InterruptedException {
        GameCanvas.instance.keyPressed(key);
        Thread.sleep(200);
        GameCanvas.instance.keyReleased(key);
        Thread.sleep(200);
    }

    @Test
    public void a_theSoundPromptLeadsToTheMainMenu() throws Exception {
        assertEquals(-1, GameLogic.soundOn);
        press(FIRE);
        assertTrue(waitFor(1, 1, 2000));
        assertEquals(1, GameLogic.soundOn);
        assertEquals(5, GameLogic.menuSize);
    }

    @Test
    public void b_optionsToggleTheSound() throws Exception {
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(1, 5, 2000));
        press(FIRE);
        assertEquals(0, GameLogic.soundOn);
        assertEquals(0, GameLogic.soundsLoaded);
        press(FIRE);
        assertEquals(1, GameLogic.soundOn);
        assertEquals(1, GameLogic.soundsLoaded);
        press(BACK);
        assertTrue(waitFor(1, 1, 2000));
    }

    @Test
    public void c_withASaveTheItemsShiftByContinue() throws Exception {
        GameLogic.canContinue = 1;
        Thread.sleep(200);
        assertEquals(6, GameLogic.menuSize);
        // Item 1 is now continue rather than options, and item 0 asks before a new game.
        press(FIRE);
        assertTrue(waitFor(1, 9, 2000));
        press(BACK);
        assertTrue(waitFor(1, 1, 2000));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertTrue(waitFor(1, 5, 2000));
        press(BACK);
        GameLogic.canContinue = 0;
    }
}
