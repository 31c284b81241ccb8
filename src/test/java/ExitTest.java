import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own (surefire forks one per class). */
public class ExitTest extends GameHarness {

    @Test
    public void exitRowEndsTheMidlet() {
        assertSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
        openRow(6);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
