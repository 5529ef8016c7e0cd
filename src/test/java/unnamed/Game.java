package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host and plays it through the canvas's keys. */
final class Game {

    /**
     * These are key codes as the canvas takes them in keyPressed.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int CENTRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    final BattleCanvas canvas;

    /** The first line that the game or the host printed of an error, except of the missing audio device. */
    private static volatile String error;

    private Game() {
        // Both streams are watched before the host starts, so errors printed while it loads are
        // caught too.
        System.setOut(watch(System.out));
        System.setErr(watch(System.err));
        // 240 by 320 is the screen size the stage drawing assumes.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "com.mid.Midlet"});
        canvas = BattleCanvas.getInstance();
    }

    private static PrintStream watch(final PrintStream out) {
        return new PrintStream(new OutputStream() {
            private final StringBuffer line = new StringBuffer();

            // Each byte is taken as a char, which is enough to match the ASCII words below.
            public void write(int b) {
                out.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String text = line.toString().toLowerCase();
                // Only the first error is kept; lines on sound, midi or "line matching" come from
                // the host having no audio device.
                if (error == null && text.matches(".*(error|exception|wrong).*")
                        && !text.matches(".*(sound|midi|line matching).*")) {
                    error = line.toString();
                }
                line.setLength(0);
            }
        }, true);
    }

    static Game launch() {
        return new Game();
    }

    /** Launches and answers the sound prompt with the given soft key, then waits for the title. */
    static Game toTitle(int soundKey) {
        Game game = launch();
        game.waitPrompt();
        game.press(soundKey);
        // State 11 is the title.
        game.waitState(11);
        return game;
    }

    static Game toMenu() {
        return toMenu(RIGHT_SOFT);
    }

    static Game toMenu(int soundKey) {
        Game game = toTitle(soundKey);
        game.press(CENTRE);
        // State 2 is the main menu.
        game.waitState(2);
        return game;
    }

    /** From the main menu's first entry: skips the story and waits for stage 1's help overlay. */
    static Game toStage(int soundKey) {
        Game game = toMenu(soundKey);
        game.press(CENTRE);
        // State 17 is the story; centre skips it to stage 1's help, state 3.
        game.waitState(17);
        game.press(CENTRE);
        game.waitState(3);
        return game;
    }

    static Game toPlay() {
        return toPlay(RIGHT_SOFT);
    }

    static Game toPlay(int soundKey) {
        Game game = toStage(soundKey);
        game.press(CENTRE);
        game.waitUntil("help closes", new Check() {
            public boolean done(Game g) {
                return !g.bool("helpShown");
            }
        });
        return game;
    }

    static PlayerShip ship() {
        return PlayerShip.getInstance();
    }

    SpritePool pool(String name) {
        return (SpritePool) get(canvas, name);
    }

    /** An enemy of the stage's first row taken from the pool as the schedule does, put at x, y. */
    EnemySprite enemyAt(String pool, int x, int y, int hp) {
        EnemySprite enemy = (EnemySprite) pool(pool).obtain();
        // This uses the stage's first move row with fixed numbers; setFiring(false) keeps it from
        // shooting.
        enemy.init(BattleCanvas.enemyMoves[0], 25, 24, 4, hp, 6, 4240);
        enemy.setFiring(false);
        enemy.x = x;
        enemy.y = y;
        return enemy;
    }

    /** An enemy shot of kind 0 that stands still at x, y. */
    BulletSprite shotAt(int x, int y) {
        BulletSprite shot = (BulletSprite) pool("enemyBulletPool").obtain();
        // With zero speed, the shot stays where it is put.
        shot.launch(0, x, y, 0, 0, 1);
        return shot;
    }

    /** Waits until the ship is neither hurt nor bombing and the laser is idle. */
    void settle() {
        waitUntil("the ship is idle", new Check() {
            public boolean done(Game game) {
                SpecialGauge gauge = SpecialGauge.getInstance();
                return !game.bool("hurt") && !ship().isBombing() && !gauge.isFiring() && !gauge.isCharging();
            }
        });
    }

    static void frames(int count) {
        // This assumes about 70 ms a frame.
        sleep(count * 70);
    }

    interface Check {
        boolean done(Game game);
    }

    void press(int key) {
        canvas.keyPressed(key);
        // Holding 160 ms covers at least two 70 ms frames; the pause after release keeps presses
        // apart.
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

    /**
     * Waits for the sound prompt and the host's first paint of it: a key before that paint ends
     * could let the game thread drop the prompt's images under it.
     */
    void waitPrompt() {
        waitState(16);
        waitUntil("the canvas is shown", new Check() {
            public boolean done(Game game) {
                return game.canvas.isShown();
            }
        });
        frames(3);
    }

    void waitState(final int state) {
        waitUntil("state " + state, new Check() {
            public boolean done(Game game) {
                return game.integer("state") == state;
            }
        });
    }

    void waitUntil(String what, Check check) {
        // The wait gives up after one minute.
        long end = System.currentTimeMillis() + 60000;
        while (!check.done(this)) {
            // Checked on each poll, a printed error fails the wait at once instead of after the
            // timeout; a check that already holds returns first.
            if (error != null) {
                throw new AssertionError("the game printed: " + error);
            }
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
            // Only fields declared on the owner's own class are found, not inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            // The field name goes in the message.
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
