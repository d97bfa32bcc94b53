import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless, once per test JVM, with the MIDlet's classes loaded by the
 * system class loader, so that tests and the emulator share GameCanvas and GameLogic.
 */
final class Emulator {
    private Emulator() {}

    static synchronized void start(String midletClass) throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--appclassloader", "system", midletClass});
        }
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
    }

    /** A MIDlet that does nothing, so GameCanvas can be driven without its game loop. */
    public static final class Idle extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean unconditional) {}
    }
}
