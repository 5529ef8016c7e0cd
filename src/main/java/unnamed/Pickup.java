package unnamed;

/**
 * An item that a destroyed enemy drops: kind 1 weapon up, 2 heal, 3 to 5 a bomb. It drifts about
 * the screen for a while, then leaves it.
 */
public class Pickup extends GameObject {

    private static final int STAY_TICKS = 150;

    public int getKind() {
        return kind;
    }

    void drop(int kind, int x, int y, int vx) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.vx = vx;
        vy = -2;
        width = 19;
        height = 19;
        tick = 0;
        deathTimer = 0;
    }

    /** Bounces off the screen's edges while it stays; once it has left, counts deathTimer up. */
    public void update() {
        tick++;
        if (tick < STAY_TICKS) {
            // It turns only when moving outward, so a pickup already past the bounds of 10 to 230
            // and 30 to 290 is not flipped every update.
            if ((x < 10 && vx < 0) || (x > 230 && vx > 0)) {
                vx = -vx;
            }
            if ((y < 30 && vy < 0) || (y > 290 && vy > 0)) {
                vy = -vy;
            }
        } else if (x < -20 || x > 260 || y < -20 || y > 340) {
            deathTimer++;
        }
    }
}
