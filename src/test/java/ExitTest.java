import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Fire ends the game; in a JVM of its own, since the MIDlet is gone afterwards. */
public class ExitTest {
    @Test
    public void fireEndsTheGame() throws Exception {
        GameTest.startGame();
        GameMidlet midlet = GameTest.midlet;
        GameTest.press(Canvas.FIRE);
        GameTest.await(() -> GameMidlet.instance == null);
        assertNull(midlet.gameCanvas);
        assertNull(GameCanvas.backBuffer);
        assertNull(GameCanvas.backGraphics);
        assertNull(GameMidlet.current);
        GameTest.await(() -> GameTest.gameThreads() == 0);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
