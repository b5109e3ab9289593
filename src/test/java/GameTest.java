/*
 * Launches the MIDlet through MicroEmulator's Headless entry point, then drives it by calling the
 * canvas's key handlers and the MIDlet's lifecycle methods directly, and reads the results from
 * GameCanvas's static back buffer and fields. The static midlet and game fields are set by
 * startGame and shared by every test; ExitTest reuses them by calling startGame itself. The game
 * thread keeps running throughout, so tests either poll with await until a later frame shows the
 * change, or call pause first so that the thread stops drawing.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator's Headless phone once, then drives it as the phone does. */
public class GameTest {
    /**
     * Set by startGame; game is the canvas that the MIDlet holds once started.
     */
    static GameMidlet midlet;
    static MainCanvas game;

    /** Starts the MIDlet as the phone does and waits for the game's first frame. */
    @BeforeClass
    public static void startGame() throws Exception {
        // The property is set before Headless.main so that AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        // These reads assume that startup has already set instance and gameCanvas by the time
        // Headless.main returns.
        midlet = GameMidlet.instance;
        game = midlet.gameCanvas;
        // MainCanvas clears to white and then draws a black border from (0,0), so a black corner
        // means at least one frame has been drawn.
        await(() -> pixel(0, 0) == 0x000000);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times, 20 ms apart, for about two seconds; the final check lets a
        // condition that turns true during the last sleep still pass.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue("timed out", condition.getAsBoolean());
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        GameCanvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so callers compare plain 0xRRGGBB values; opaque black
        // 0xff000000 becomes 0.
        return rgb[0] & 0xffffff;
    }

    static void press(int action) {
        // Maps the game action to the canvas's own key code, so keyPressed receives what a phone
        // key would send.
        game.keyPressed(game.getKeyCode(action));
    }

    static void release(int action) {
        game.keyReleased(game.getKeyCode(action));
    }

    /** Pauses the game, and waits out the pass in progress, so that the test owns the back buffer. */
    static void pause() throws InterruptedException {
        midlet.pauseApp();
        // 200 ms is four times the loop's 50 ms sleep.
        Thread.sleep(200);
    }

    static int gameThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals("MainCanvas") && frame.getMethodName().equals("run")) count++;
        return count;
    }

    @Test
    public void startShowsTheCanvasAndTheGameDrawsFrames() throws Exception {
        // The canvas is the current screen and the back buffer matches its size.
        assertSame(game, midlet.display.getCurrent());
        assertEquals(game.getWidth(), GameCanvas.backBuffer.getWidth());
        assertEquals(game.getHeight(), GameCanvas.backBuffer.getHeight());
        assertEquals(1, gameThreads());
        // A blot on the back buffer is cleared by the next frame: white inside a black border.
        GameCanvas.backGraphics.setColor(0x123456);
        GameCanvas.backGraphics.fillRect(0, 0, game.getWidth(), game.getHeight());
        // This point lies inside the border and away from the icon and score at the top left, so
        // it shows the white clear.
        await(() -> pixel(game.getWidth() / 2, game.getHeight() - 5) == 0xffffff);
        // Both points lie on the border outline, which ends at width-1 and height-1.
        assertEquals(0x000000, pixel(0, game.getHeight() / 2));
        assertEquals(0x000000, pixel(game.getWidth() - 1, game.getHeight() - 1));
    }

    @Test
    public void inputSetsOneActionBitAndMovesThePlayer() throws Exception {
        press(Canvas.RIGHT);
        assertEquals(8, GameCanvas.isRightPressed());
        assertEquals(game.getKeyCode(Canvas.RIGHT), GameCanvas.getLastKey());
        // A second press replaces the first action (gameActions 1 is UP alone), so only one action
        // bit is ever set.
        press(Canvas.UP);
        assertEquals(1, GameCanvas.gameActions);
        assertEquals(0, GameCanvas.isRightPressed());
        int noAction = Canvas.KEY_STAR;
        assertEquals(0, game.getGameAction(noAction));
        // A key with no game action keeps the action bits but still becomes the last key.
        game.keyPressed(noAction);
        assertEquals(1, GameCanvas.isUpPressed());
        assertEquals(noAction, GameCanvas.getLastKey());
        // Releasing any key, even one that was never pressed, clears both the action bits and the
        // last key.
        release(Canvas.DOWN);
        assertEquals(0, GameCanvas.gameActions);
        assertEquals(0, GameCanvas.getLastKey());

        int x = game.playerX, y = game.playerY;
        press(Canvas.LEFT);
        // At 2 pixels per pass, moving 6 takes at least three passes.
        await(() -> game.playerX <= x - 6);
        release(Canvas.LEFT);
        assertEquals(y, game.playerY);
    }

    @Test
    public void drawingHelpersDrawIntoTheBackBuffer() throws Exception {
        pause();
        try {
            GameCanvas.setDrawColor(10, 20, 30);
            // Components outside 0..255 are ignored, so the colour stays 0x0a141e.
            GameCanvas.setDrawColor(256, 0, 0);
            GameCanvas.setDrawColor(0, -1, 0);
            assertEquals(0x0a141e, GameCanvas.backGraphics.getColor());
            // clearScreen fills white, then restores the drawing colour.
            GameCanvas.clearScreen();
            assertEquals(0xffffff, pixel(game.getWidth() - 1, game.getHeight() - 1));
            assertEquals(0x0a141e, GameCanvas.backGraphics.getColor());

            // The outline spans 10..30 on both axes: (10,20) is on the left edge, (30,30) is the
            // far corner, and (20,20) stays white.
            GameCanvas.drawRectangle(10, 10, 20, 20);
            assertEquals(0x0a141e, pixel(10, 20));
            assertEquals(0x0a141e, pixel(30, 30));
            assertEquals(0xffffff, pixel(20, 20));
            GameCanvas.drawText("W", 50, 50);
            boolean inked = false;
            for (int x = 50; x < 70; x++)
                for (int y = 50; y < 70; y++) inked |= pixel(x, y) == 0x0a141e;
            assertTrue(inked);
        } finally {
            // Resumes the game even if an assertion fails, so that later tests see frames again.
            midlet.startApp();
        }
    }

    @Test
    public void imagesAndSpritesFollowTheirRules() throws Exception {
        GameCanvas.loadImage("missing", "img/none.png");
        GameCanvas.loadImage("fromFile", "file:///img/player.png");
        // Neither a missing resource nor a file: URL ends up in the cache.
        assertFalse(GameCanvas.imageCache.containsKey("missing"));
        assertFalse(GameCanvas.imageCache.containsKey("fromFile"));
        GameCanvas.addSprite("ghost", "missing");
        GameCanvas.setSpritePosition("ghost", game.playerX, game.playerY);
        // A sprite whose image never loaded collides with nothing.
        assertEquals(0, GameCanvas.checkCollision("ghost", "player"));

        // Opaque on the left half only: boxes that overlap on transparent pixels do not collide.
        int[] half = new int[16 * 16];
        // Columns 0..7 are opaque blue; columns 8..15 are fully transparent.
        for (int i = 0; i < half.length; i++) half[i] = i % 16 < 8 ? 0xff0000ff : 0;
        GameCanvas.imageCache.put("half", Image.createRGBImage(half, 16, 16, true));
        GameCanvas.addSprite("a", "half");
        GameCanvas.addSprite("b", "half");
        GameCanvas.setSpritePosition("a", 0, 0);
        GameCanvas.setSpritePosition("b", 8, 0);
        // With b at 8, b's opaque columns are 8..15 and a's are 0..7, so nothing overlaps; at 7,
        // column 7 overlaps and they collide.
        assertEquals(0, GameCanvas.checkCollision("a", "b"));
        GameCanvas.setSpritePosition("b", 7, 0);
        assertEquals(1, GameCanvas.checkCollision("a", "b"));
        GameCanvas.removeSprite("b");
        // Once a sprite is removed, it no longer collides.
        assertEquals(0, GameCanvas.checkCollision("a", "b"));
        GameCanvas.removeSprite("a");

        // The tenth catch wins and removes the target, so nothing scores after it.
        game.score = MainCanvas.WINNING_SCORE - 1;
        GameCanvas.setSpritePosition("target", game.playerX, game.playerY);
        await(() -> game.score == MainCanvas.WINNING_SCORE);
        GameCanvas.setSpritePosition("target", game.playerX, game.playerY);
        // The target is gone, so this second overlap scores nothing.
        Thread.sleep(200);
        assertEquals(MainCanvas.WINNING_SCORE, game.score);
    }

    @Test
    public void aReplacedEntryKeepsItsPaintPosition() {
        SpriteRegistry registry = new SpriteRegistry();
        registry.putByKey("a", "1");
        registry.putByKey("b", "2");
        // Re-putting "a" replaces its value in place: the size stays 2 and index 0 holds "3".
        registry.putByKey("a", "3");
        assertEquals(2, registry.size());
        assertEquals("3", registry.elementAt(0));
        assertTrue(registry.removeByKey("a"));
        assertEquals("2", registry.getByKey("b"));
    }

    @Test
    public void randomIntStaysInMinToMaxMinusOne() {
        boolean[] seen = new boolean[7];
        // 400 draws from randomInt(3, 7) hit 3 to 6 and never 7.
        for (int i = 0; i < 400; i++) seen[GameCanvas.randomInt(3, 7)] = true;
        assertArrayEquals(new boolean[] {false, false, false, true, true, true, true}, seen);
        // Every call draws from the one generator, so its seed repeats the draws.
        GameCanvas.random.setSeed(7);
        int first = GameCanvas.randomInt(0, 1000000), second = GameCanvas.randomInt(0, 1000000);
        GameCanvas.random.setSeed(7);
        assertEquals(first, GameCanvas.randomInt(0, 1000000));
        assertEquals(second, GameCanvas.randomInt(0, 1000000));
        try {
            // An empty range throws ArithmeticException.
            GameCanvas.randomInt(5, 5);
            fail();
        } catch (ArithmeticException expected) {
        }
    }

    @Test
    public void pauseStopsDrawingAndResumeStartsNoSecondThread() throws Exception {
        pause();
        // Paused state is -1, and startApp sets it back to 0.
        assertEquals(-1, GameMidlet.pauseState);
        int x = game.playerX;
        press(Canvas.RIGHT);
        GameCanvas.backGraphics.setColor(0x123456);
        GameCanvas.backGraphics.fillRect(0, 0, 4, 4);
        Thread.sleep(200);
        release(Canvas.RIGHT);
        // While paused, the blot stays and holding RIGHT for 200 ms leaves the player where it
        // was.
        assertEquals(0x123456, pixel(0, 0));
        assertEquals(x, game.playerX);

        midlet.startApp();
        assertEquals(0, GameMidlet.pauseState);
        assertSame(game, midlet.gameCanvas);
        // Resuming keeps the same canvas and the single game thread.
        assertEquals(1, gameThreads());
        await(() -> pixel(0, 0) == 0x000000);
    }

    @Test
    public void commandActionRecordsTheCommand() {
        Command back = new Command("Back", Command.BACK, 1);
        midlet.commandAction(back, game);
        // commandAction stores the command in the static lastCommand.
        assertSame(back, GameMidlet.lastCommand);
    }
}
