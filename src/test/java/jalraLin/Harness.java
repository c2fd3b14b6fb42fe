package jalraLin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, and reaches the game's private state. */
final class Harness {
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56, SOFT_LEFT = -6;

    static MainMIDlet midlet;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts MainMIDlet as the phone does, waits for its main menu and returns the ms it took. */
    static long start() throws Exception {
        long started = System.currentTimeMillis();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jalraLin.MainMIDlet" });
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> MainMIDlet.menuCanvas != null && current() == MainMIDlet.menuCanvas, 20000);
        return System.currentTimeMillis() - started;
    }

    /** The screen the phone shows. */
    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits for the phone to show the screen: Display.setCurrent takes effect a little later. */
    static void waitForScreen(Displayable screen) throws Exception {
        waitFor(() -> current() == screen, 5000);
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(10);
        }
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private field of target, or a static one when target is a class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }

    static long timeLeft() throws Exception {
        return (Long) get(KukuCanvas.class, "timeLeft");
    }

    static byte state(KukuCanvas game) throws Exception {
        return (Byte) get(game, "state");
    }

    static byte constant(String name) throws Exception {
        return (Byte) get(KukuCanvas.class, name);
    }

    static void waitForState(KukuCanvas game, String name, long millis) throws Exception {
        byte wanted = constant(name);
        waitFor(() -> state(game) == wanted, millis);
    }

    /** Runs the main menu's item: 0 new game, 1 options, 2 top scores, 3 help, 4 credits, 5 exit. */
    static void choose(int item) throws Exception {
        MainMIDlet.selectedItem = (byte) item;
        press(MainMIDlet.menuCanvas, KEY_5);
    }

    /** From the main menu, "new game" at level 1, up to the board filled and ready to play. */
    static KukuCanvas newGame() throws Exception {
        deleteStore("maxLevelAcces");
        choose(0);
        KukuCanvas game = MainMIDlet.gameCanvas;
        waitForState(game, "STATE_PLAYING", 10000);
        // the first tick of play ends the combo of the board's arrival
        waitFor(() -> getInt(KukuCanvas.class, "comboLevel") == 0, 1000);
        return game;
    }

    /**
     * Lays a board of kinds (x + 3y) % 6, which holds no run of three and no move, and clears the
     * counters of bonus, super-colour and mutant tiles.
     */
    static byte[] layBoard() throws Exception {
        byte[] kinds = (byte[]) get(KukuCanvas.class, "tileKinds");
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = (byte) ((i % 8 + 3 * (i / 8)) % 6);
        }
        set(KukuCanvas.class, "pendingBonuses", 0);
        set(KukuCanvas.class, "mutantsOnBoard", 0);
        set(KukuCanvas.class, "superColorPlaced", false);
        return kinds;
    }

    /** Presses keys on a canvas through its own keyPressed. */
    static void press(Object canvas, int... keys) throws Exception {
        Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        for (int key : keys) {
            keyPressed.invoke(canvas, key);
        }
    }

    static byte[] record(String store, int id) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }

    static void deleteStore(String store) throws Exception {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException e) {
        }
    }
}
