package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage background: a map image (/mapN.png) repeated down the screen. The scroll is the map's
 * y at the top of the screen; it starts with the map's bottom on screen and counts down, so the
 * ground moves down one pixel a frame.
 */
public final class StageHud {

    private static Image map;

    private static int startScroll;

    private static int scroll;

    private StageHud() {
    }

    public static void init() {
        map = null;
        scroll = 0;
    }

    public static void loadStage(int stage) {
        map = ImageLoader.load("/map" + stage + ".png");
        // The map's last 320 pixels, one screen, show first: a 1000-pixel map starts at 680.
        startScroll = map.getHeight() - 320;
        reset();
    }

    /** Rewinds the scroll to the stage's start. */
    public static void reset() {
        scroll = startScroll;
        BattleCanvas.getInstance().setStageScroll(startScroll);
    }

    public static void setScroll(int x, int y) {
        // x is ignored.
        scroll = y;
    }

    /** Draws the map at the scroll last set, from screen x; the game passes that scroll as y too. */
    public static void draw(Graphics graphics, int x, int y) {
        int height = map.getHeight();
        // This keeps the offset in 0 to height-1 when the scroll goes negative: scroll -10 on a
        // 1000-pixel map gives top -990.
        int top = -(((scroll % height) + height) % height);
        for (int drawY = top; drawY < 320; drawY += height) {
            graphics.drawImage(map, x, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void release() {
        map = null;
    }
}
