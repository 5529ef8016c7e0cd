package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shared state of everything that moves in play: position (the centre of its animation),
 * size, life, velocity and an optional animation whose frames carry the hit boxes.
 */
public class GameObject {

    /** Unit steps of the eight directions that aimAt picks from: down, then clockwise. */
    private static final int[][] DIRECTIONS = {{0, 4}, {-3, 3}, {-4, 0}, {-3, -3}, {0, -4}, {3, -3}, {4, 0}, {3, 3}};

    public int x;
    public int y;
    public int width;
    public int height;
    public int hp;
    public int damage;
    public boolean active;
    public boolean dead;
    public int tick;
    public int kind;
    public int phase;
    public int variant;
    public int vx;
    public int vy;
    public int speed = 1;
    public int deathTimer;
    public int score;
    /** The direction, 0 to 7, that aimAt last chose. */
    public int frame;
    public int hitX;
    public int hitY;

    protected AnimSprite sprite;

    public void setAnimation(AnimLoader anim) {
        // Each call makes a new sprite, which shows action 0, frame 0, and is not playing.
        sprite = new AnimSprite(anim, x, y);
    }

    /** Places the object and starts one of its animation's actions. */
    public void spawnAt(int x, int y, int action, int loop) {
        this.x = x;
        this.y = y;
        // This requires an animation; without one, sprite is null and this throws.
        sprite.setAction(action);
        sprite.setLoop(loop);
    }

    /** Advances the animation and draws it at the object's position. */
    public void draw(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        sprite.setX(x);
        sprite.setY(y);
        sprite.update();
        sprite.draw(graphics);
    }

    public int getHitboxCount() {
        if (sprite == null) {
            return 0;
        }
        // For example, a 16-int frame holds (16 - 8) / 4 = 2 boxes.
        return (sprite.getFrame().length - AnimLoader.BOXES) / 4;
    }

    /** A new {dx, dy, width, height} array of hit box i of the current frame, relative to x, y. */
    public int[] getHitbox(int index) {
        int[] box = new int[4];
        // index is not checked against getHitboxCount; past the last box, arraycopy throws.
        System.arraycopy(sprite.getFrame(), AnimLoader.BOXES + index * 4, box, 0, 4);
        return box;
    }

    /** Turns the velocity to the one of eight directions nearest to (dx, dy). */
    public void aimAt(int dx, int dy) {
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int direction;
        // The ratio 12 / 5 (2.4) splits the sectors. |dy| at least 2.4 |dx| is straight up or
        // down, and the reverse is straight left or right. Anything between is a diagonal. (0, 0)
        // aims down.
        if (absY * 5 >= absX * 12) {
            direction = dy >= 0 ? 0 : 4;
        } else if (absX * 5 >= absY * 12) {
            direction = dx < 0 ? 2 : 6;
        } else if (dy >= 0) {
            direction = dx < 0 ? 1 : 7;
        } else {
            direction = dx < 0 ? 3 : 5;
        }
        frame = direction;
        vx = DIRECTIONS[direction][0];
        vy = DIRECTIONS[direction][1];
    }

    public void dispose() {
        // Afterwards, draw does nothing and getHitboxCount gives 0, but spawnAt and getHitbox
        // throw.
        sprite = null;
        active = false;
    }
}
