package unnamed;

import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the host does, a fresh MIDlet in MicroEmulator's headless mode, and runs a
 * test body in that MIDlet's class loader, so that the body sees the running game's own classes
 * and statics. Afterwards the loop is sent to state 3, and the MIDlet must be destroyed.
 */
final class Host {
    static void run(Class<? extends Job> body) throws Exception {
        run(body, false);
    }

    /** With quits set, the body must have ended the game itself. */
    static synchronized void run(Class<? extends Job> body, boolean quits) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"Ast2Game.GameLet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // This waits up to 200 × 20 ms = 4 s for a new GameLet, ignoring the MIDlet left over from
        // an earlier run.
        for (int i = 0; i < 200 && (midlet == before || !midlet.getClass().getName().equals("Ast2Game.GameLet")); i++) {
            Thread.sleep(20);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        ClassLoader loader = midlet.getClass().getClassLoader();
        try {
            ((Runnable) loader.loadClass(body.getName()).newInstance()).run();
        } finally {
            // The field is read through the MIDlet's loader, because the test's own copy of
            // GameLoop2 is a different class.
            byte[] states = (byte[]) loader.loadClass("unnamed.GameLoop2").getField("stateHistory").get(null);
            for (int i = 0; i < 250 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
                if (!quits) {
                    // Writing 3 is repeated every 20 ms until the context is gone, for at most 5
                    // s.
                    states[0] = 3;
                }
                Thread.sleep(20);
            }
        }
        Assert.assertNull("the MIDlet is not destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
