package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start with sound on: the prompt, the loading screen, the title and the main menu. */
public class LaunchTest {

    @Test
    public void leftSoftStartsWithSoundThenLoadsTheTitleAndOpensTheMenu() {
        Game game = Game.launch();
        game.waitState(16);
        game.press(Game.LEFT_SOFT);
        assertEquals(1, ((byte[]) Game.get(game.canvas, "soundSettings"))[1]);
        game.waitUntil("loading", new Game.Check() {
            public boolean done(Game g) {
                return g.integer("state") == 10 && g.integer("loadCount") > 50;
            }
        });
        game.waitState(11);
        assertNotNull(Game.get(game.canvas, "player"));
        assertEquals(0, game.integer("musicId"));
        game.press(Game.LEFT_SOFT);
        game.waitState(2);
        assertTrue(game.integer("menuIndex") == 0);
    }
}
