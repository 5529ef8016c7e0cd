/*
 * Shares one game in play (state 3) across tests, pressing '1' once after reaching play. Each test
 * opens the in-game menu (state 13) with left soft and ends by choosing entry 0, continue, which
 * returns to state 3. The next test therefore starts from play again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The in-game menu: continue, restart, help, sound, about and back to the main menu. */
public class PauseMenuTest {

    private static Game game;

    @BeforeClass
    public static void play() {
        game = Game.toPlay();
        game.press('1');
    }

    /**
     * The menu always opens with the cursor on entry 0, and this is asserted on each opening.
     */
    private static void openMenu() {
        game.waitState(3);
        game.press(Game.LEFT_SOFT);
        game.waitState(13);
        assertEquals(0, game.integer("menuIndex"));
    }

    /**
     * Unlike the main menu tests, no wait for a cursor animation comes between down presses.
     */
    private static void choose(int index, int state) {
        while (game.integer("menuIndex") != index) {
            game.press(Game.DOWN);
        }
        game.press(Game.CENTRE);
        game.waitState(state);
    }

    @Test
    public void leftSoftOrHidingOpensTheMenuAndContinueResumes() {
        openMenu();
        choose(0, 3);
        // Hiding and then showing the canvas during play must leave it in the menu, state 13,
        // rather than resuming play.
        game.canvas.hideNotify();
        game.canvas.showNotify();
        assertEquals(13, game.integer("state"));
        choose(0, 3);
        // After continue, scheduleTime must grow over five frames, which shows that play time
        // counts again.
        int time = game.integer("scheduleTime");
        Game.frames(5);
        assertTrue(game.integer("scheduleTime") > time);
    }

    @Test
    public void helpAndAboutOpenFromTheMenuAndRightSoftComesBack() {
        openMenu();
        // Entry 2 leads to state 14 and entry 4 to state 15, and right soft returns each one to
        // 13.
        choose(2, 14);
        game.press(Game.RIGHT_SOFT);
        game.waitState(13);
        choose(4, 15);
        game.press(Game.RIGHT_SOFT);
        game.waitState(13);
        choose(0, 3);
    }

    @Test
    public void soundEntryTogglesSound() {
        openMenu();
        while (game.integer("menuIndex") != 3) {
            game.press(Game.DOWN);
        }
        game.press(Game.CENTRE);
        game.waitUntil("sound on", new Game.Check() {
            public boolean done(Game g) {
                return ((byte[]) Game.get(g.canvas, "soundSettings"))[1] == 1;
            }
        });
        // A second centre press on the same entry flips sound back off.
        game.press(Game.CENTRE);
        game.waitUntil("sound off", new Game.Check() {
            public boolean done(Game g) {
                return ((byte[]) Game.get(g.canvas, "soundSettings"))[1] == 0;
            }
        });
        choose(0, 3);
    }

    @Test
    public void restartTakesTheStageBackToItsStart() {
        // Lets scheduleTime pass 60 first, so the restart has time to undo.
        game.waitUntil("some play", new Game.Check() {
            public boolean done(Game g) {
                return g.integer("scheduleTime") > 60;
            }
        });
        // 640 - 320 = 320, and restart must put stageScroll above 290, within 30 of that.
        int startScroll = 640 - 320;
        // Lowering hp to 5 makes a restart's refill to 13 visible.
        Game.ship().hp = 5;
        openMenu();
        choose(1, 3);
        // Restart must bring scheduleTime under 30 and hp back to 13.
        assertTrue(game.integer("scheduleTime") < 30);
        assertTrue(game.integer("stageScroll") > startScroll - 30);
        assertEquals(13, Game.ship().hp);
    }
}
