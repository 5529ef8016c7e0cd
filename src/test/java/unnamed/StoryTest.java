/*
 * Starts a fresh game at the main menu and opens the story (state 17) with centre. It checks that
 * the story has scrolled after a second, then skips it with left soft. The skip must lead to play
 * on stage 1 with helpShown set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {

    @Test
    public void storyScrollsAndLeftSoftSkipsItIntoStageOne() {
        Game game = Game.toMenu();
        game.press(Game.CENTRE);
        game.waitState(17);
        Game.sleep(1000);
        assertTrue(game.integer("scrollOffset") > 10);
        game.press(Game.LEFT_SOFT);
        game.waitState(3);
        assertEquals(1, game.integer("stage"));
        assertTrue(game.bool("helpShown"));
    }
}
