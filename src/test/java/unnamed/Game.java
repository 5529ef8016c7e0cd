package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it through the canvas's keys. */
final class Game {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int CENTRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final BattleCanvas canvas;

    private Game() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "com.mid.Midlet"});
        canvas = BattleCanvas.getInstance();
    }

    static Game launch() {
        return new Game();
    }

    /** Launches and answers the sound prompt with sound off, then waits for the title. */
    static Game toTitle() {
        Game game = launch();
        game.waitState(16);
        game.press(RIGHT_SOFT);
        game.waitState(11);
        return game;
    }

    static Game toMenu() {
        Game game = toTitle();
        game.press(CENTRE);
        game.waitState(2);
        return game;
    }

    /** From the main menu's first entry: skips the story and waits for stage 1's help overlay. */
    static Game toStage() {
        Game game = toMenu();
        game.press(CENTRE);
        game.waitState(17);
        game.press(CENTRE);
        game.waitState(3);
        return game;
    }

    static Game toPlay() {
        Game game = toStage();
        game.press(CENTRE);
        game.waitUntil("help closes", new Check() {
            public boolean done(Game g) {
                return !g.bool("helpShown");
            }
        });
        return game;
    }

    interface Check {
        boolean done(Game game);
    }

    void press(int key) {
        canvas.keyPressed(key);
        sleep(160);
        canvas.keyReleased(key);
        sleep(160);
    }

    void hold(int key, int millis) {
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
        sleep(160);
    }

    void waitState(final int state) {
        waitUntil("state " + state, new Check() {
            public boolean done(Game game) {
                return game.integer("state") == state;
            }
        });
    }

    void waitUntil(String what, Check check) {
        long end = System.currentTimeMillis() + 60000;
        while (!check.done(this)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + integer("state"));
            }
            sleep(20);
        }
    }

    int integer(String name) {
        return ((Number) get(canvas, name)).intValue();
    }

    boolean bool(String name) {
        return ((Boolean) get(canvas, name)).booleanValue();
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    void set(String name, Object value) {
        try {
            Field field = canvas.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
