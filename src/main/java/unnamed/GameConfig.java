package unnamed;

/** Game-wide settings and the figures that size the stage data files. */
public final class GameConfig {

    /**
     * This class holds static settings only. The stage counts agree: 121 + 144 = 265, and 265 +
     * 178 = 443.
     */
    private GameConfig() {
    }

    /** Toggled with key 1: the ship cannot die and keeps its weapon level. */
    public static boolean invincible = false;

    /** Alpha of the five fade bands over scrolling text, top to bottom. */
    public static int[] bandAlphas = {208, 112, 0, 112, 208};

    /** Entries in TIME_SHOW.dat in all, the end of stage 1's entries, the end of stage 2's. */
    public static int[] scheduleBounds = {443, 121, 265};

    /** Rows of Move4.dat, Move5.dat and Move6.dat: one per schedule entry of that stage. */
    public static short[] enemyMoveRows = {121, 144, 178};

    /** Per stage: the line count, then the dialogue.anu action of each line. */
    public static int[][] dialogueActions = {{3, 1, 2, 1}, {3, 2, 1, 2}, {4, 2, 1, 2, 1}};
}
