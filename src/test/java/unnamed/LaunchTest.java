/*
 * Runs one launch from the sound prompt to the main menu and checks the canvas's own fields, read
 * by name, after each step. While the prompt waits, the test writes eight scores to the "WDZJ"
 * record store, so the load can later be checked against them. The first left soft key press turns
 * sound on. The test then watches the loading state, waits for the title, and checks that the
 * player and the saved scores were loaded. A second left soft key press opens the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The start with sound on: the prompt, the loading screen, the title and the main menu. */
public class LaunchTest {

    @Test
    public void leftSoftStartsWithSoundThenLoadsTheTitleAndOpensTheMenu() throws Exception {
        Game game = Game.launch();
        game.waitPrompt();
        // The scores that an earlier start saved: eight ints in one record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int rank = 0; rank < 8; rank++) {
            // The scores fall by 100 for each rank: rank 0 writes 800 and rank 7 writes 100,
            // making 32 bytes in all.
            data.writeInt(800 - rank * 100);
        }
        // Passing true creates the store if it is not there, so the record can be added before
        // anything else opens it.
        RecordStore store = RecordStore.openRecordStore("WDZJ", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        game.press(Game.LEFT_SOFT);
        // Byte 1 of soundSettings is the sound flag, so 1 here shows that left soft chose sound
        // on.
        assertEquals(1, ((byte[]) Game.get(game.canvas, "soundSettings"))[1]);
        // Waits for state 10 with loadCount past 50, which catches the loading screen part way
        // through its work.
        game.waitUntil("loading", new Game.Check() {
            public boolean done(Game g) {
                return g.integer("state") == 10 && g.integer("loadCount") > 50;
            }
        });
        game.waitState(11);
        assertNotNull(Game.get(game.canvas, "player"));
        // The loaded table must equal the eight values written above, in the same order.
        assertArrayEquals(new int[] {800, 700, 600, 500, 400, 300, 200, 100}, (int[]) Game.get(game.canvas, "highScores"));
        assertEquals(0, game.integer("musicId"));
        // Left soft on the title (state 11) leads to the main menu, state 2, with the cursor on
        // entry 0.
        game.press(Game.LEFT_SOFT);
        game.waitState(2);
        assertTrue(game.integer("menuIndex") == 0);
    }
}
