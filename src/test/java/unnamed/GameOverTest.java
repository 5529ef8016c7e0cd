/*
 * Plays to a game over and into a new game: the ship dies with a set score, which is checked in
 * the record store and the high score table, then the menu's wrapping and a fresh stage 1 are
 * checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void theShipExplodesItsScoreIsSavedAndTheMenuWithoutContinueLeadsToANewGame() throws Exception {
        final Game game = Game.toPlay();
        assertFalse(GameConfig.invincible);
        PlayerShip ship = Game.ship();
        game.settle();
        ship.score = 4321;
        // With no hit points left, a still enemy shot on the ship kills it.
        ship.hp = 0;
        game.shotAt(ship.x, ship.y);
        game.waitUntil("the ship explodes", new Game.Check() {
            public boolean done(Game g) {
                return Game.ship().dead;
            }
        });
        // Record 1 of the WDZJ store starts with the score as an int.
        RecordStore store = RecordStore.openRecordStore("WDZJ", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(4321, saved.readInt());
        store.closeRecordStore();

        game.waitState(13);
        assertEquals(1, game.integer("menuIndex"));
        // Up from entry 1 wraps to 5 and down returns to 1.
        game.press(Game.UP);
        assertEquals(5, game.integer("menuIndex"));
        game.press(Game.DOWN);
        assertEquals(1, game.integer("menuIndex"));
        game.press(Game.UP);
        // Entry 5 leads to the main menu, state 2, with the score at the top and the battle pools
        // released.
        game.press(Game.CENTRE);
        game.waitState(2);
        assertEquals(4321, ((int[]) Game.get(game.canvas, "highScores"))[0]);
        assertNull(game.pool("battlePlanePool"));

        game.press(Game.CENTRE);
        game.waitState(17);
        game.press(Game.CENTRE);
        game.waitState(3);
        assertEquals(1, game.integer("stage"));
        assertEquals(0, ship.score);
        assertEquals(13, ship.hp);
        assertTrue(ship.active);
    }
}
