package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The player's ship. Its animation (aircraft.anu) has the actions straight, left and right, the
 * same three while hurt (at +3), the laser segment and the bomb blast. kind is the weapon level.
 */
public final class PlayerShip extends GameObject {

    private static final PlayerShip INSTANCE = new PlayerShip();

    private static final int STEP = 6;

    private static final int LASER_ACTION = 6;

    private static final int BOMB_ACTION = 7;

    private int actionOffset = 0;

    private boolean bombing;

    private boolean bombHitting;

    private int bombTimer;

    private byte bombCount;

    private boolean pickupEffect;

    private AnimSprite laser;

    private AnimSprite bomb;

    public static PlayerShip getInstance() {
        return INSTANCE;
    }

    public void setAnimation(AnimLoader anim) {
        super.setAnimation(anim);
        // The laser and the bomb use the ship's own animation file, with actions 6 and 7.
        laser = new AnimSprite(anim, 0, 0);
        laser.setAction(LASER_ACTION);
        laser.setLoop(0);
        // The blast is drawn at the screen's centre, 120, 160.
        bomb = new AnimSprite(anim, 120, 160);
    }

    public void init() {
        width = 24;
        height = 28;
        damage = 10;
        reset();
    }

    /** Puts the ship back at the start of a game: full life, weapon level 0, three bombs. */
    public void reset() {
        x = 120;
        y = 280;
        hp = 13;
        kind = 0;
        score = 0;
        active = true;
        dead = false;
        deathTimer = 0;
        bombCount = 3;
        bombing = false;
        bombHitting = false;
        bombTimer = 0;
        pickupEffect = false;
        SpecialGauge.getInstance().stop();
    }

    public void applyAction(int action) {
        sprite.setAction(action);
        sprite.setLoop(0);
    }

    public int getDefaultAction() {
        return 0;
    }

    public void setActionOffset(int offset) {
        actionOffset = offset;
    }

    public int getActionOffset() {
        return actionOffset;
    }

    /**
     * Moves with the arrows and 2/4/6/8 inside the play area, charges or fires the laser with
     * centre or 5, and drops a bomb on 3 while bombs remain.
     */
    public void updateMovement() {
        // A dead ship ignores all input, and the gauge is not updated.
        if (dead) {
            return;
        }
        BattleCanvas canvas = BattleCanvas.getInstance();
        int turn = 0;
        // Holding left and right together cancels the move but shows the right turn, since turn is
        // set to 2 last.
        if (canvas.isKeyHeld(32) || canvas.isKeyHeld(1024)) {
            x -= STEP;
            turn = 1;
        }
        if (canvas.isKeyHeld(128) || canvas.isKeyHeld(4096)) {
            x += STEP;
            turn = 2;
        }
        if (canvas.isKeyHeld(8) || canvas.isKeyHeld(256)) {
            y -= STEP;
        }
        if (canvas.isKeyHeld(16) || canvas.isKeyHeld(8192)) {
            y += STEP;
        }
        // For example, a 24x28 ship keeps x in 12 to 228 and y in 38 to 284, between the HUD bars
        // at 24 and 298.
        x = Math.max(width >> 1, Math.min(240 - (width >> 1), x));
        y = Math.max(24 + (height >> 1), Math.min(298 - (height >> 1), y));
        // Hurt actions sit at offset 3. The action is reapplied only on a change, since setAction
        // restarts the animation at frame 0.
        if (sprite.getAction() != turn + actionOffset) {
            applyAction(turn + actionOffset);
        }
        SpecialGauge.getInstance().update(canvas.isKeyHeld(4) || canvas.isKeyHeld(2048), y);
        // A pressed key, not a held one, so one press drops one bomb. No new bomb starts while one
        // is active.
        if (canvas.isKeyPressed(512) && bombCount > 0 && !bombing) {
            bombCount--;
            bombing = true;
            bombHitting = true;
            bomb.setAction(BOMB_ACTION);
            bomb.setLoop(0);
        }
    }

    public boolean isBombing() {
        return bombing;
    }

    public void setBombing(boolean bombing) {
        this.bombing = bombing;
    }

    public int getBombTimer() {
        return bombTimer;
    }

    public void setBombTimer(int bombTimer) {
        this.bombTimer = bombTimer;
    }

    public boolean isBombHitting() {
        return bombHitting;
    }

    public void setBombHitting(boolean bombHitting) {
        this.bombHitting = bombHitting;
    }

    public byte getBombCount() {
        return bombCount;
    }

    public void setBombCount(byte bombCount) {
        this.bombCount = bombCount;
    }

    /** Draws what lies under the ship: the laser beam while it fires. */
    public void drawBack(Graphics graphics) {
        SpecialGauge gauge = SpecialGauge.getInstance();
        if (!gauge.isFiring()) {
            return;
        }
        // This updates once per draw, so every segment shows the same frame.
        laser.update();
        // The loop uses <=, so a beam length of 0 still draws one segment. Segments are 14 pixels
        // apart, from 23 above the ship. For example, length 2 draws at y - 23, y - 37 and y - 51.
        for (int segment = 0; segment <= gauge.getBeamLength(); segment++) {
            laser.setX(x);
            laser.setY(y - 23 - segment * 14);
            laser.draw(graphics);
        }
    }

    public void drawBomb(Graphics graphics) {
        bomb.update();
        bomb.draw(graphics);
    }

    /** The x of the beam's middle, where a laser hit shows. */
    public int getLaserX() {
        return x + 7;
    }

    public boolean isPickupEffect() {
        return pickupEffect;
    }

    public void setPickupEffect(boolean pickupEffect) {
        this.pickupEffect = pickupEffect;
    }
}
