package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A shot or an explosion. Player shots and ordinary enemy shots keep x, y as the top-left of their
 * box; enemy shots of kind 11 keep x, y in 8.8 fixed point.
 */
public class BulletSprite extends GameObject {

    private boolean animating;

    /** Fires a player shot of the given box and damage from the ship; variants 3 and 4 go aside. */
    public void fire(int width, int height, int damage, int variant) {
        PlayerShip ship = PlayerShip.getInstance();
        this.width = width;
        this.height = height;
        this.damage = damage;
        this.variant = variant;
        // The ship's x, y is its centre. The shot's box is centred on it horizontally, and its
        // bottom edge sits at the ship's centre.
        x = ship.x - (width >> 1);
        y = ship.y - height;
        // The side variants drift 3 pixels a frame while rising 16.
        vx = variant == 3 ? -3 : variant == 4 ? 3 : 0;
        vy = -16;
        dead = false;
    }

    /** Sets up an enemy shot of the given kind, moving by (vx, vy) each frame. */
    void launch(int kind, int x, int y, int vx, int vy, int damage) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.damage = damage;
        width = 6;
        height = 6;
        tick = 0;
        dead = false;
    }

    /** Whether a fixed-point shot has left the screen. */
    public boolean isExpired() {
        // This is only meaningful for kind 11 shots. For example, 0x1400 >> 8 is pixel 20. The
        // bounds allow a 16-pixel margin around 240x320.
        int px = x >> 8;
        int py = y >> 8;
        return px < -16 || px > 256 || py < -16 || py > 336;
    }

    public void spawnAt(int x, int y, int action, int loop) {
        super.spawnAt(x, y, action, loop);
        // draw shows nothing until spawnAt has started an animation.
        animating = true;
    }

    public void draw(Graphics graphics) {
        if (animating) {
            super.draw(graphics);
        }
    }

    public boolean isAnimationDone() {
        return !sprite.isPlaying();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }
}
