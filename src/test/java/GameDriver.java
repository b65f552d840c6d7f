import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it through the
 * host's display as the emulator window does.
 */
public class GameDriver
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, OK = -6, BACK = -7;

    public static MainCanvas canvas;

    /** What the host printed, such as the links the game asks it to open. */
    public static final ByteArrayOutputStream hostLog = new ByteArrayOutputStream();

    public static MainCanvas start() throws Exception
    {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b)
            {
                console.write(b);
                synchronized (hostLog) {
                    hostLog.write(b);
                }
            }
        }, true));
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "QTBJ" });
        waitFor("the canvas is shown", () -> QTBJ.screen != null && QTBJ.screen.isShown());
        canvas = QTBJ.screen;
        return canvas;
    }

    /** Starts the game, answers the music question with no and opens the main menu. */
    public static MainCanvas startAtMenu() throws Exception
    {
        start();
        waitFor("the intro", () -> state() == MainCanvas.STATE_INTRO);
        key(BACK);
        waitFor("the press-any-key screen", () -> state() == MainCanvas.STATE_PRESS_KEY);
        key('5');
        waitFor("the main menu", () -> state() == MainCanvas.STATE_MENU);
        return canvas;
    }

    /** Starts the game and a new game with the tutorial flag cleared, as after the tutorial. */
    public static GameScene freePlay() throws Exception
    {
        startAtMenu();
        canvas.tutorialActive = false;
        return newGame();
    }

    /**
     * Walks the map cursor to the cell of place type place on the current page: Up and Down
     * change the row, Left and Right the column.
     */
    public static void walkTo(int place) throws Exception
    {
        GameScene scene = canvas.sceneScreen;
        int k = 0;
        while (scene.cellTable[k + scene.page * 10][1] != place)
            k++;
        int row = k < 5 ? 0 : 1;
        int column = k < 5 ? k : 9 - k;
        for (int i = 0; i < 6 && scene.row != row; i++)
            key(row == 0 ? UP : DOWN);
        for (int i = 0; i < 6 && scene.column != column; i++)
            key(scene.column < column ? RIGHT : LEFT);
        assertEquals("the cursor is on place " + place, place, scene.cellTable[scene.cursor + scene.page * 10][1]);
    }

    /** From the main menu or the start menu: new game, and wait for the town map. */
    public static GameScene newGame() throws Exception
    {
        if (state() == MainCanvas.STATE_MENU) {
            key(SELECT);
            waitFor("the start menu", () -> state() == MainCanvas.STATE_START_MENU);
        }
        while (canvas.menuCursor != 1)
            key(DOWN);
        key(SELECT);
        waitFor("the town map", () -> canvas.subScreen == MainCanvas.STATE_TOWN_MAP && canvas.sceneScreen != null);
        return canvas.sceneScreen;
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** True once the host has destroyed the MIDlet's context. */
    public static boolean ended()
    {
        return MIDletBridge.getMIDletContext(QTBJ.app) == null;
    }

    public static boolean hostPrinted(String text)
    {
        synchronized (hostLog) {
            return hostLog.toString().indexOf(text) != -1;
        }
    }

    /** Presses a key and holds it for three of the game's frames, as a player's press lasts. */
    public static void key(int code) throws InterruptedException
    {
        display().keyPressed(code);
        holdForFrames();
        display().keyReleased(code);
        Thread.sleep(200);
    }

    public static void tap(int x, int y) throws InterruptedException
    {
        display().pointerPressed(x, y);
        holdForFrames();
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    static void holdForFrames() throws InterruptedException
    {
        int seen = MainCanvas.frameCount;
        int frames = 0;
        long end = System.currentTimeMillis() + 3000;
        while (frames < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            if (MainCanvas.frameCount != seen) {
                seen = MainCanvas.frameCount;
                frames++;
            }
        }
    }

    public static int state()
    {
        return ((Integer) field(canvas, "screenState")).intValue();
    }

    /** Reads a private field of the game's own code. */
    public static Object field(Object owner, String name)
    {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a private field of the game's own code. */
    public static void setField(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The panel the town map shows over its base layer; 2 is none. */
    public static int sceneId(GameScene scene)
    {
        return ((Integer) field(scene, "sceneId")).intValue();
    }

    /** The text of the town map's message panel. */
    public static String message(GameScene scene)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < scene.message.length; i++)
            text.append(scene.message[i]);
        return text.toString();
    }

    /** The slot of the open card that shows code, as the player finds it on screen. */
    public static int slotWithCode(GameScreen lesson, int code)
    {
        int k = 0;
        while (lesson.slots[k][0] != code)
            k++;
        return k;
    }

    /** Paints the current screen into an off-screen 240x320 image; a fault in it throws here. */
    public static void paint() throws Exception
    {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }
}
