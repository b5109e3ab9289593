/*
 * Runs the MIDlet lifecycle: it builds the shared canvas, back buffer and screens once, and
 * records commands for polling. The first startApp creates MainCanvas, wires it and its back
 * buffer into GameCanvas's static fields, and starts it on its own thread. A later startApp, after
 * a pause, only repaints. destroyApp clears the static references and ends the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener {
    public static GameMidlet instance  = null;
    public MainCanvas gameCanvas     = null;
    public boolean    started         = false;

    public Display display;

    public static int pauseState;
    public static Form form = null;
    public static Displayable current = null;
    public static Command lastCommand = null;

    public static List list = null;
    public static Alert alert = null;
    public static TextBox textBox = null;

    public GameMidlet() { }

    public void startApp() {
        pauseState = 0;
        display = Display.getDisplay( this );
        instance = this;
        lastCommand = null;

        // The null check keeps a resume from rebuilding everything; the back buffer takes the
        // canvas size at this moment.
        if ( gameCanvas == null ) {
            gameCanvas = new MainCanvas();
            // These static fields are set before the thread starts, because the GameCanvas drawing
            // helpers use backGraphics and mainCanvas.
            GameCanvas.mainCanvas = gameCanvas;
            GameCanvas.backBuffer = Image.createImage( gameCanvas.getWidth(), gameCanvas.getHeight() );
            GameCanvas.backGraphics = GameCanvas.backBuffer.getGraphics();
            GameCanvas.pressedKey = 0;
            list = new List("", List.IMPLICIT);
            alert = new Alert("", "", null, AlertType.INFO);
            textBox = new TextBox("", "", 2, TextField.ANY);
            display.setCurrent(gameCanvas);
            current = gameCanvas;
            try {
                gameCanvas.setCommandListener( this );
            } catch ( Exception e ) { }
            form = new Form("");
            form.setCommandListener(this);
        } else {
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
        }

        // started stays true for the life of this instance, so the canvas thread is started at
        // most once.
        if ( started == false ) {
            new Thread(gameCanvas).start();
            started = true;
        }
    }

    public void pauseApp() {
        // pauseState is -1 while paused and 0 after each start.
        pauseState = -1;
    }

    public void destroyApp( boolean unconditional ) {
        gameCanvas = null;
        GameCanvas.backBuffer = null;
        GameCanvas.backGraphics = null;
        current = null;
        textBox = null;
        form = null;
        alert = null;
        list = null;
        instance = null;
        lastCommand = null;

        this.notifyDestroyed();
    }

    /**
     * Only the newest command is kept, so an unread earlier command is overwritten.
     */
    public void commandAction(Command command , Displayable displayable) {
        lastCommand = command;
    }
}
