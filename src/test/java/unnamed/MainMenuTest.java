/*
 * Shares one game at the main menu (state 2) across all tests, and every test returns it to state
 * 2 before it ends. Entries are reached only by pressing down until menuIndex matches, waiting for
 * the cursor animation after each press. Opening an entry checks the state it leads to, and right
 * soft must bring the game back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries, each from the menu and back to it. */
public class MainMenuTest {

    private static Game game;

    @BeforeClass
    public static void startAtTheMenu() {
        game = Game.toMenu();
    }

    /**
     * Only down is pressed, so reaching a lower index than the current one relies on the cursor
     * wrapping past the last entry.
     */
    private static void select(int index) {
        while (game.integer("menuIndex") != index) {
            game.press(Game.DOWN);
            waitCursor();
        }
    }

    /**
     * Each move waits until the cursor sprite stops playing, so the next press and the menuIndex
     * check start from a still cursor.
     */
    private static void waitCursor() {
        game.waitUntil("cursor", new Game.Check() {
            public boolean done(Game g) {
                return !((AnimSprite) Game.get(g.canvas, "menuCursor")).isPlaying();
            }
        });
    }

    /**
     * Centre opens the entry and must reach the given state; right soft must then return to the
     * menu, state 2.
     */
    private static void openAndLeave(int index, int state) {
        select(index);
        game.press(Game.CENTRE);
        game.waitState(state);
        game.press(Game.RIGHT_SOFT);
        game.waitState(2);
    }

    @Test
    public void upAndDownAndTheirDigitsMoveTheCursorRound() {
        select(0);
        game.press(Game.UP);
        waitCursor();
        // Up from entry 0 wraps to entry 5, the last of the six entries.
        assertEquals(5, game.integer("menuIndex"));
        // '8' acts as down, wrapping 5 to 0; the pair '8' then '2' moves down and back up, so the
        // index ends at 0 again.
        game.press('8');
        waitCursor();
        assertEquals(0, game.integer("menuIndex"));
        game.press('8');
        waitCursor();
        game.press('2');
        waitCursor();
        assertEquals(0, game.integer("menuIndex"));
    }

    @Test
    public void helpAndAboutOpenAndRightSoftLeaves() {
        // Entry 1 leads to state 6 and entry 4 to state 7.
        openAndLeave(1, 6);
        openAndLeave(4, 7);
    }

    @Test
    public void highScoresShowEightZerosOnAFirstStart() {
        openAndLeave(2, 8);
        // Expects eight zeros, the table a start with no saved scores shows.
        assertArrayEquals(new int[8], (int[]) Game.get(game.canvas, "highScores"));
    }

    @Test
    public void soundEntryTurnsSoundOnAndOff() {
        select(3);
        game.press(Game.CENTRE);
        waitSound(1);
        // Centre on entry 3 turns sound on and '5' turns it off, while the game stays in the menu
        // state.
        game.press('5');
        waitSound(0);
        assertEquals(2, game.integer("state"));
    }

    private static void waitSound(final int on) {
        game.waitUntil("sound " + on, new Game.Check() {
            public boolean done(Game g) {
                return ((byte[]) Game.get(g.canvas, "soundSettings"))[1] == on;
            }
        });
    }

    @Test
    public void exitPromptRightSoftGoesBack() {
        // Entry 5 opens the exit prompt, state 20, and right soft cancels it.
        openAndLeave(5, 20);
    }
}
