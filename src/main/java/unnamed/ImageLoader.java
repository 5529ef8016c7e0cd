package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads images from the suite's resources; the shared instance can keep them for reuse. */
public final class ImageLoader {

    private static final ImageLoader SHARED = new ImageLoader();

    private final Hashtable kept = new Hashtable();

    public static ImageLoader shared() {
        return SHARED;
    }

    public static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            // A missing or unreadable image becomes an unchecked exception, so callers need no try
            // block.
            throw new RuntimeException("cannot load " + path);
        }
    }

    /** An image kept from an earlier call, or a newly loaded one that is kept when keep is set. */
    Image get(String path, boolean keep) {
        Image image = (Image) kept.get(path);
        if (image == null) {
            image = load(path);
            if (keep) {
                // An image loaded without keep is not stored, and a later call loads it again.
                // Once kept, it is returned whatever keep says.
                kept.put(path, image);
            }
        }
        return image;
    }
}
