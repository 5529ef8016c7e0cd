package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of an AnimLoader. Loop -1 plays the action once and stops on its last
 * frame; loop 0 repeats it. A new sprite shows frame 0 of action 0 and does not play until an
 * action or a frame is set.
 */
public class AnimSprite {

    private final AnimLoader anim;

    private int x;

    private int y;

    private int action = 0;

    private int frame = 0;

    private int tick = 0;

    private int loop = -1;

    private boolean playing = false;

    public AnimSprite(AnimLoader anim, int x, int y) {
        this.anim = anim;
        this.x = x;
        this.y = y;
    }

    public void setAction(int action) {
        this.action = action;
        // Setting an action always restarts it at frame 0 and sets it playing.
        setFrame(0);
    }

    public void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
        playing = true;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public boolean isPlaying() {
        return playing;
    }

    int getAction() {
        return action;
    }

    /** Advances the current frame once its duration has passed. */
    public void update() {
        // tick counts the updates spent on this frame. A duration of 0 or 1 moves on every update.
        if (!playing || ++tick < getFrame()[AnimLoader.DURATION]) {
            return;
        }
        tick = 0;
        // Only loop 0 wraps. Every other value, -1 included, stops on the last frame.
        if (frame + 1 < anim.getFrameCount(action)) {
            frame++;
        } else if (loop == 0) {
            frame = 0;
        } else {
            playing = false;
        }
    }

    public void draw(Graphics graphics) {
        int[] region = getFrame();
        // A frame of zero width draws nothing, which allows blank frames.
        if (region[AnimLoader.WIDTH] > 0) {
            graphics.drawRegion(anim.getImage(region[AnimLoader.IMAGE]), region[AnimLoader.SRC_X],
                    region[AnimLoader.SRC_Y], region[AnimLoader.WIDTH], region[AnimLoader.HEIGHT], 0,
                    x + region[AnimLoader.OFFSET_X], y + region[AnimLoader.OFFSET_Y], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The current frame: its region, offset, duration and hit boxes. */
    int[] getFrame() {
        return anim.getFrame(action, frame);
    }
}
