import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator the way org.microemu.app.Headless does (J2SE device, memory
 * record store, so each start begins with an empty store). The game's classes then live in
 * MicroEmulator's MIDlet class loader, so the tests reach them by reflection.
 */
final class Host {
    /**
     * The negative codes are passed to keyPressed as they stand. The directions are keypad digit
     * characters.
     */
    static final int SELECT = -5, BACK = -7;
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6';

    final Object midlet;
    final Object game;
    final Object canvas;

    private Host(Object midlet) throws Exception {
        this.midlet = midlet;
        this.game = get(midlet, "controller");
        this.canvas = get(midlet, "canvas");
    }

    /** A fresh start that has reached the sound question; the frame period is cut to 20 ms. */
    static Host start() throws Exception {
        // A start counts only once a MIDlet other than the earlier current one is in place and its
        // gameThread is set. This stops a MIDlet left from an earlier test from being taken. The
        // limit is 20 s.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        Object midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == old || midlet == null
                || get(midlet, "gameThread") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        Host host = new Host(midlet);
        // The period is set before waiting, so the wait itself runs at 20 ms frames.
        host.setStatic("GameCanvas", "framePeriod", 20);
        host.waitState(21);
        return host;
    }

    Class<?> type(String name) throws Exception {
        // The class goes through the MIDlet's loader. A class of the same name from the test's
        // loader would be a separate class with its own statics.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** Reads a dotted path of fields, e.g. get(game, "renderer.hands"). */
    static Object get(Object target, String path) throws Exception {
        // Each name is looked up on the runtime class of the value reached so far. A null along
        // the path throws NullPointerException.
        for (String name : path.split("\\.")) {
            target = field(target.getClass(), name).get(target);
        }
        return target;
    }

    Object game(String path) throws Exception {
        return get(game, path);
    }

    int gameInt(String path) throws Exception {
        return ((Number) get(game, path)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object getStatic(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    void setStatic(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    Object callStatic(String className, String name, Object... args) throws Exception {
        return invoke(type(className), null, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object[] args) throws Exception {
        // Methods match on name and argument count only, and the first match found is called.
        // Overloads with the same count cannot be told apart.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        // The search includes superclasses, so private fields declared in a parent are found too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    int state() throws Exception {
        return gameInt("currentScreen");
    }

    /** Presses keys one after another, each handled by the game loop before the next. */
    void press(int... keyCodes) throws Exception {
        for (int code : keyCodes) {
            call(canvas, "keyPressed", code);
            // keyPressed only queues the key. It counts as handled once the queue is empty,
            // handlingKey is not true and screenReady is true, within 5 s per key.
            Vector<?> queue = (Vector<?>) get(canvas, "keyQueue");
            long end = System.currentTimeMillis() + 5000;
            while (queue.size() > 0 || Boolean.TRUE.equals(game("handlingKey")) || !Boolean.TRUE.equals(game("screenReady"))) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("key " + code + " was not handled in state " + state());
                }
                Thread.sleep(5);
            }
        }
    }

    void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The state must match and screenReady must be true, so a screen that is still being
        // entered does not count.
        while (state() != state || !Boolean.TRUE.equals(game("screenReady"))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, still " + state());
            }
            Thread.sleep(10);
        }
    }

    /** Takes one of the trial screen's commands on the display's event thread, as the host does. */
    void command(final String name) throws Exception {
        // A Throwable raised on the event thread would not reach the test, so it is kept here and
        // rethrown after the step.
        final Throwable[] failure = new Throwable[1];
        serially(new Runnable() {
            public void run() {
                try {
                    call(get(game, "loop"), "commandAction", game(name), game("form"));
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Runs a step on the display's event thread and waits until it and the events before it ran. */
    void serially(Runnable step) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay((MIDlet) midlet);
        // Serial calls run in order, so the second one counting down means the step has run. After
        // 10 s the method returns either way.
        display.callSerially(step);
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
    }

    /** Keeps the sound on, takes the trial screen's Continue and waits for the menu. */
    void toMenu() throws Exception {
        press(BACK);
        waitState(26);
        command("continueCommand");
        waitState(7);
        // This empty step returns only after the event thread has run everything queued before it.
        serially(new Runnable() {
            public void run() {
            }
        });
    }

    /** From the menu: New game, then the first four players; the fourth pick starts the match. */
    void startMatch() throws Exception {
        press(SELECT);
        waitState(16);
        // Each SELECT picks the player under the cursor and RIGHT moves on. The fourth SELECT
        // starts the match.
        press(SELECT, RIGHT, SELECT, RIGHT, SELECT, RIGHT, SELECT);
        waitState(1);
    }

    /** Whether the table waits for the human player (seat 0) to choose. */
    boolean myChoice() throws Exception {
        Vector<?> actions = (Vector<?>) game("renderer.pendingActions");
        int index = gameInt("renderer.selectedIndex");
        // The bounds check keeps elementAt from throwing when the list is shorter than the
        // selected index.
        return gameInt("renderer.actionState") == -2 && actions != null && index >= 0 && index < actions.size()
                && ((Number) get(actions.elementAt(index), "seat")).intValue() == 0;
    }

    /** Waits for the human player's turn to discard (not a claim). */
    void waitMyDiscard() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!(state() == 1 && myChoice() && gameInt("renderer.currentSeat") == 0 && gameInt("renderer.phase") == 2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no turn to discard");
            }
            // Choices of the player that are not the wanted discard, such as claims, are answered
            // with the default.
            if (state() == 1 && myChoice()) {
                press(SELECT);
            }
            Thread.sleep(5);
        }
    }

    /** Plays the human player by taking every default choice until the hand ends (state 2 or 17). */
    void playHandOut() throws Exception {
        long end = System.currentTimeMillis() + 180000;
        // The loop ends as soon as the state leaves 1, with a limit of 180 s.
        while (state() == 1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hand did not end");
            }
            if (myChoice()) {
                press(SELECT);
            }
            Thread.sleep(5);
        }
    }
}
