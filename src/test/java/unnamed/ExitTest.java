/*
 * Walks the main menu to entry 5, opens its prompt in state 20 and confirms with the left soft
 * key, then checks that the game loop and its thread have ended and the host no longer holds the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mid.Midlet;

public class ExitTest {

    @Test
    public void exitPromptLeftSoftEndsTheMidlet() {
        final Game game = Game.toMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue(midlet instanceof Midlet);
        // Up is pressed with half-second pauses until entry 5 is selected.
        while (game.integer("menuIndex") != 5) {
            game.press(Game.UP);
            Game.sleep(500);
        }
        game.press(Game.CENTRE);
        game.waitState(20);
        game.press(Game.LEFT_SOFT);
        game.waitUntil("the game loop ends", new Game.Check() {
            public boolean done(Game g) {
                return !g.bool("running");
            }
        });
        Game.sleep(500);
        assertFalse(((Thread) Game.get(game.canvas, "gameThread")).isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
