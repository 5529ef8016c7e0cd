package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drawing and geometry helpers shared by the game classes. */
public final class GfxUtil {

    private GfxUtil() {
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are exclusive, so boxes that only touch do not intersect, and a box of zero width
        // or height never does.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static void fillScreen(Graphics graphics, int rgb) {
        graphics.setColor(rgb);
        // The screen is fixed at 240x320.
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws text line by line, breaking at '\n' and before a character that would make the line
     * wider than maxWidth.
     */
    public static void drawWrapped(Graphics graphics, String text, int maxWidth, int x, int y, int lineHeight,
            int anchor) {
        Font font = graphics.getFont();
        int lineStart = 0;
        int line = 0;
        // idx runs up to the length, so the final line is drawn as if a '\n' followed.
        for (int idx = 0; idx <= text.length(); idx++) {
            boolean end = idx == text.length() || text.charAt(idx) == '\n';
            // end is tested first, so the width of a character past the text is never asked for.
            // idx > lineStart keeps at least one character on each line, even when one character
            // alone is wider than maxWidth.
            if (end || (idx > lineStart && font.substringWidth(text, lineStart, idx - lineStart + 1) > maxWidth)) {
                graphics.drawString(text.substring(lineStart, idx), x, y + line * lineHeight, anchor);
                line++;
                // A '\n' is dropped, but the character that broke the width begins the next line.
                // Empty text or a trailing '\n' draws an empty line.
                lineStart = end ? idx + 1 : idx;
            }
        }
    }

    /** Returns a copy of the image whose opaque pixels all have the given colour. */
    public static Image tint(Image image, int rgb) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int idx = 0; idx < pixels.length; idx++) {
            // Partly transparent pixels keep their alpha, and fully transparent ones stay
            // unchanged.
            int alpha = pixels[idx] & 0xFF000000;
            if (alpha != 0) {
                pixels[idx] = alpha | (rgb & 0xFFFFFF);
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /** The x of count points on a circle of the given radius, from startAngle in step degrees. */
    public static int[] curveX(int startAngle, int step, int count, int radius) {
        int[] points = new int[count];
        for (int idx = 0; idx < count; idx++) {
            // The result is rounded, so cos 90 degrees, about 6e-17 times the radius, becomes 0.
            points[idx] = round(radius * Math.cos(Math.toRadians(startAngle + idx * step)));
        }
        return points;
    }

    /** The y of the same points as curveX; y grows down the screen. */
    public static int[] curveY(int startAngle, int step, int count, int radius) {
        int[] points = new int[count];
        for (int idx = 0; idx < count; idx++) {
            points[idx] = round(radius * Math.sin(Math.toRadians(startAngle + idx * step)));
        }
        return points;
    }

    private static int round(double value) {
        // Halves round up: 2.5 gives 3, and -2.5 gives -2.
        return (int) Math.floor(value + 0.5);
    }
}
