package unnamed;

/**
 * Screen offsets of the 240x320 layout, and the regions that the HUD cuts from gameUi.png, each
 * region as {x, y, width, height}.
 */
public final class LayoutConfig {

    private LayoutConfig() {
    }

    // Menu panels: offsets from the panel's left edge (menuX) and from y 60.
    public static int[] panelOffset = {12, 12};
    public static int[] screenOffset = {12, 12};
    public static int[] flashOffset = {12, 12};
    public static int[] helpTextOffset = {20, 20};
    public static int[] aboutTextOffset = {100, 24};
    public static int[] rankTextOffset = {40, 40};
    public static int[] exitTextOffset = {96, 70};
    public static int[] optionTextOffset = {41, 20};
    public static int[] optionArrowOffset = {55, 22};

    // Loading screen.
    public static int[] loadingImagePos = {70, 90};
    public static int[] loadingBarPos = {70, 232};
    public static int[] loadingPlanePos = {100, 232};
    public static int[] loadingDonePos = {80, 240};

    // HUD: black masks behind the top and bottom bars, then gameUi.png regions.
    public static int[] hudMaskTop = {0, 0, 240, 24};
    /**
     * This mask covers y 298 to 320. With the top one (0 to 24), it frames the play area that the
     * ship is clamped to.
     */
    public static int[] hudMaskSide = {0, 298, 240, 22};
    public static int[] hudFrame = {0, 0, 14, 12};
    public static int[] hudLifeLabel = {0, 12, 8, 8};
    public static int[] lifeCellLow = {8, 12, 5, 8};
    /**
     * lifeCellLow and lifeCell are cells of the same size, side by side at x 8 and 13.
     */
    public static int[] lifeCell = {13, 12, 5, 8};
    public static int[] scoreDigits = {0, 20, 7, 9};
    /**
     * The gauge's end cap starts at 70 + 38 = 108, right after the segment.
     */
    public static int[] gaugeSegment = {70, 20, 38, 3};
    public static int[] gaugeEnd = {108, 20, 7, 3};
    public static int[] bombLabel = {115, 20, 14, 10};
    /**
     * The bomb digits follow the label: 115 + 14 = 129.
     */
    public static int[] bombDigits = {129, 20, 7, 9};

    // Boss dialogue.
    public static int[] dialogueTextPos = {20, 250};
    public static int[] speakerNamePos = {120, 228};

    // Boss effects: the two effect animations' x offsets, then their y offset from the boss (one
    // layout, picked by the boss's link index, which stays 0).
    public static int[] midBossEffectOffsets = {-20, 20};
    /**
     * There is a single row, so any link index other than 0 throws in EnemySprite.setState.
     */
    public static int[][] bossEffectOffsetsX = {{-30, 30}};
    public static int[] bossEffectOffsetsY = {20};
}
