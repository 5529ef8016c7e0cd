package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * An animation read from an .anu resource. The file, read with DataInputStream, holds:
 * <pre>
 * byte imageCount, then each image path (UTF)
 * byte actionCount, then per action: byte frameCount, then per frame:
 *   byte image, short srcX, srcY, width, height (the region cut from the image),
 *   short offsetX, offsetY (where the region is drawn from the sprite's position),
 *   byte duration (in updates), byte boxCount, then per hit box: short dx, dy, width, height
 * </pre>
 */
public final class AnimLoader {

    static final int IMAGE = 0;
    static final int SRC_X = 1;
    static final int SRC_Y = 2;
    static final int WIDTH = 3;
    static final int HEIGHT = 4;
    static final int OFFSET_X = 5;
    static final int OFFSET_Y = 6;
    static final int DURATION = 7;
    /** Hit boxes follow the fixed fields, four values each. */
    static final int BOXES = 8;

    private Image[] images;

    private int[][][] actions;

    /**
     * keepImages is handed to ImageLoader.get for every image path, so the caller decides whether
     * the images are cached for reuse.
     */
    public static AnimLoader load(String path, boolean keepImages, ImageLoader imageLoader) throws IOException {
        InputStream stream = AnimLoader.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IOException("missing " + path);
        }
        DataInputStream data = new DataInputStream(stream);
        try {
            AnimLoader anim = new AnimLoader();
            // Counts are signed bytes, so each list holds at most 127 entries. A larger stored
            // value reads as negative, and the array allocation throws.
            anim.images = new Image[data.readByte()];
            for (int idx = 0; idx < anim.images.length; idx++) {
                anim.images[idx] = imageLoader.get(data.readUTF(), keepImages);
            }
            anim.actions = new int[data.readByte()][][];
            for (int action = 0; action < anim.actions.length; action++) {
                int[][] frames = new int[data.readByte()][];
                for (int idx = 0; idx < frames.length; idx++) {
                    // The eight fixed fields, in the order of the index constants IMAGE to
                    // DURATION. The box count is read after them.
                    int[] head = {data.readByte(), data.readShort(), data.readShort(), data.readShort(),
                            data.readShort(), data.readShort(), data.readShort(), data.readByte()};
                    // The boxes are stored flat after the fixed fields. For example, a frame with
                    // 2 boxes is 8 + 4 * 2 = 16 ints.
                    int[] frame = new int[BOXES + 4 * data.readByte()];
                    System.arraycopy(head, 0, frame, 0, BOXES);
                    for (int box = BOXES; box < frame.length; box++) {
                        frame[box] = data.readShort();
                    }
                    frames[idx] = frame;
                }
                anim.actions[action] = frames;
            }
            return anim;
        } finally {
            // Closing the DataInputStream also closes the resource stream, whether reading
            // succeeded or threw.
            data.close();
        }
    }

    int getFrameCount(int action) {
        return actions[action].length;
    }

    int[] getFrame(int action, int frame) {
        return actions[action][frame];
    }

    Image getImage(int index) {
        return images[index];
    }
}
