/*
 * Provides static drawing, input, sprite and image helpers that all draw onto one shared back
 * buffer. Game code draws through backGraphics, which GameMidlet.startApp sets up, and then calls
 * flushScreen to repaint mainCanvas. On paint, a GameCanvas copies backBuffer into its offscreen
 * image, paints the registered sprites over it, and copies the result to the screen. Key events
 * record the last key and a single game-action bit, which the isXPressed methods test. Images are
 * loaded into imageCache under a name, and later calls use that name to draw them or to build
 * sprites from them.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas {
    /**
     * Full-screen composite image: paint copies backBuffer into it and draws sprites on top, so
     * sprites never end up in backBuffer itself.
     */
    private static Image offscreen;
    public static Image backBuffer;
    private static Graphics offscreenGraphics;
    public static Graphics backGraphics;
    // Bit mask of the game action pressed last
    public static int gameActions = 0;
    public static int width;
    public static int height;
    public boolean keyHeld;
    public static MainCanvas mainCanvas = null;
    /**
     * pressedKey keeps the last key code after release, while heldKey is reset to 0 by
     * keyReleased.
     */
    public static int pressedKey;
    public static int heldKey;
    public static float invalidFloat = Float.NaN;

    public static Hashtable imageCache			= new Hashtable();
    private static SpriteRegistry sprites = new SpriteRegistry();
    private static final AlertType alertTypes[] = 
			new AlertType[] {AlertType.INFO, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM, AlertType.CONFIRMATION};
   private static Hashtable spriteTable = new Hashtable();
	public static Random random = new Random();

    /**
     * The screen size is read after switching to full-screen mode, and the offscreen image is
     * sized to match; sizeChanged later updates width and height but not this image.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        keyHeld = false;
        width = getWidth();
        height = getHeight();
        offscreen = Image.createImage(width, height);
        offscreenGraphics = offscreen.getGraphics();
    }

    public void sizeChanged(int w,int h) {
        width = w;
        height = h;
        repaint();
    }

    void run() {
    }

    public void paint(Graphics g) {
        // The back buffer goes down first so the sprites painted next overlay the game's own
        // drawing.
        offscreenGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
        g.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);
        for ( Enumeration e = sprites.elements(); e.hasMoreElements(); ) {
            ((Sprite)e.nextElement()).paint(offscreenGraphics);
        }
        g.drawImage(offscreen, 0, 0, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Only one bit is ever stored, because each press replaces the previous value: pressing UP and
     * then FIRE leaves 16, not 17. A key with no matching game action leaves gameActions
     * unchanged.
     */
    public void keyPressed(int keycode) {
        pressedKey = keycode;
        heldKey		 = keycode;
        keyHeld = true;
        switch (getGameAction(keycode)) {
            case Canvas.UP:		gameActions = 1;	break;
            case Canvas.LEFT:	gameActions = 4;	break;
            case Canvas.RIGHT:	gameActions = 8;	break;
            case Canvas.DOWN:	gameActions = 2;	break;
            case Canvas.FIRE:	gameActions = 16;	break;
            case Canvas.GAME_A:	gameActions = 32;	break;
            case Canvas.GAME_B:	gameActions = 64;	break;
            case Canvas.GAME_C:	gameActions = 128;	break;
            case Canvas.GAME_D:	gameActions = 256;	break;
        }
    }

    /**
     * Any release clears every action, even if another key is still down.
     */
    public void keyReleased(int keycode) {
        heldKey = 0;
        keyHeld = false;
        gameActions = 0;
    }

    /**
     * Fills the screen with white and then restores the caller's colour, so later drawing is
     * unaffected.
     */
    public static void clearScreen() {
        int oldColor = backGraphics.getColor();
        backGraphics.setColor(0xffffff);
        fillRectangle(0, 0, getScreenWidth(), getScreenHeight());
        backGraphics.setColor(oldColor);
    }

    /**
     * Returns the bit value itself rather than 0 or 1: with gameActions at 8, isRightPressed
     * returns 8 and isUpPressed returns 0, so callers test for nonzero.
     */
    public static int isUpPressed() {
        return gameActions & 1;
    }

    public static int isDownPressed() {
        return gameActions & 2;
    }

    public static int isLeftPressed() {
        return gameActions & 4;
    }

    public static int isRightPressed() {
        return gameActions & 8;
    }

    public static int isFirePressed() {
        return gameActions & 16;
    }

    public static int getLastKey() {
        return heldKey;
    }

    /**
     * The unsigned shift clears the sign bit so the remainder is never negative, which keeps the
     * result in [min, max). For example, min 5 and max 10 give 5 + (n % 5), which is 5 to 9. If
     * max equals min, the modulo by zero throws ArithmeticException.
     */
    public static int randomInt(int min, int max) {
        return min + ((random.nextInt() >>> 1) % (max - min));
    }

    public static void removeSprite( final String name ) {
        sprites.removeByKey( name );
    }

    /**
     * Names starting with "file:" store nothing; all others load as a resource from the root of
     * the application. An IOException is swallowed and leaves the cache as it was, while a
     * successful load replaces any image already stored under the same name.
     */
    public static void loadImage(final String image, final String url) {
        Image imageTemp = null;
        try {
            if ( url.startsWith("file:") ) {
                imageTemp = null;
            } else {
                imageTemp = Image.createImage( "/" + url);
            }
            if ( imageTemp != null ) {
                imageCache.put(image, imageTemp);
            }
        } catch (IOException e) {
        }
    }

    /**
     * An unknown name draws nothing.
     */
    public static void drawImage(String image, int x, int y) {
        Image imageTemp = (Image)imageCache.get(image);
        if (imageTemp != null) backGraphics.drawImage(imageTemp, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * The sprite uses the whole image as one frame. Reusing a name replaces the earlier sprite at
     * the same index, so its paint order is kept. If the image is not cached, nothing is added.
     */
    public static void addSprite( final String name, final String image ) {
        Image imageTemp = (Image)imageCache.get(image);

        if ( imageTemp != null ) {
            sprites.putByKey(name, new Sprite(imageTemp));
        }
    }

    public static void setSpritePosition( final String name, final int x, final int y ) {
        Sprite sprite = (Sprite)sprites.getByKey( name );
        if ( sprite != null ) {
            sprite.setPosition( x, y );
        }
    }

    /**
     * Uses a pixel-level test and returns 1 or 0; if either name is unknown, the result is 0.
     */
    public static int checkCollision( final String name1, final String name2 ) {
        Sprite sprite1 = (Sprite)sprites.getByKey( name1 );
        Sprite sprite2 = (Sprite)sprites.getByKey( name2 );
        int collides = 0;

        if ( sprite1 != null && sprite2 != null ) {
            if ( sprite1.collidesWith( sprite2, true ) )
                collides = 1;
        }
        return collides;
    }

	/**
	 * If any component is outside 0 to 255, the call is ignored and the current colour stays.
	 */
	public static void setDrawColor(int r, int g, int b) {
		if (r<0 || r>255 || g<0 || g>255 || b<0 || b>255) return;
		try {
			backGraphics.setColor(r, g, b);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void fillRectangle(int x, int y, int w, int h) {
		backGraphics.fillRect(x,y,w, h);
	}

	public static void drawText(String text, int x, int y) {
		backGraphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
	}

	public static void drawRectangle(int x, int y, int w, int h) {
		backGraphics.drawRect(x, y, w, h);
	}

	/**
	 * These read from mainCanvas rather than the width and height fields, so they need startApp to
	 * have run first.
	 */
	public static int getScreenHeight() { return mainCanvas.getHeight(); }
	public static int getScreenWidth() { return mainCanvas.getWidth(); }

	/**
	 * serviceRepaints blocks until the pending paint finishes, so the frame is on screen when this
	 * returns.
	 */
	public static void flushScreen() { mainCanvas.repaint(); mainCanvas.serviceRepaints(); }
	public static void sleep(int m) { try { Thread.sleep(m); } catch (Throwable t) {t.printStackTrace();} }
	/**
	 * destroyApp clears the shared static state, so no drawing helper works after this.
	 */
	public static void exitGame() { GameMidlet.instance.destroyApp( true ); }
	public static void reseedRandom() { random = new Random(); }

}
