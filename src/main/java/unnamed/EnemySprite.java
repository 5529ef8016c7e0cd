package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every enemy. Its move row (from MoveN.dat) holds: x / 2, y / 2, the frames between volleys (0:
 * it never fires), the type, the kind of its shots, the kind and count of pickups it drops, then
 * moves of three values each: frames, x step, y step. A row's last move goes on until the enemy
 * leaves the screen; a pinned enemy (a boss) repeats its moves after the first instead.
 */
public class EnemySprite extends GameObject {

    private static final int FIRE_INTERVAL = 2;
    private static final int TYPE = 3;
    private static final int SHOT_KIND = 4;
    private static final int DROP_KIND = 5;
    private static final int DROP_COUNT = 6;
    private static final int MOVES = 7;

    /** A boss's states: entering, waiting shielded after its dialogue, fighting. */
    private static final int ENTERING = 0;
    private static final int WAITING = 1;
    private static final int FIGHTING = 2;

    private static final Random RANDOM = new Random();

    public int attackStep;

    private byte[] moves;
    private int type;
    private int volley;
    private int move;
    private int moveTimer;
    private int stepX;
    private int stepY;
    private int fireTimer;
    private boolean firing;
    private int state;
    private int stateTimer;
    private boolean boss;
    private boolean pinned;
    private boolean linked;
    private int linkIndex;
    private boolean damaged;
    private boolean sparkShown;
    private boolean laserHitShown;
    private int effectFrame;
    private int hitMode;
    private int deathStage;
    private int dropCount;
    private int raySegments;
    private int hitWidth;
    private int hitHeight;

    /**
     * Starts the enemy on its move row with its box, body damage, life, shots per volley (0: one
     * aimed shot) and score.
     */
    public void init(byte[] row, int width, int height, int damage, int hp, int volley, int score) {
        this.width = width;
        this.height = height;
        this.damage = damage;
        this.hp = hp;
        this.volley = volley;
        this.score = score;
        type = row[TYPE];
        // Positions are stored halved to fit a signed byte, so they reach -256 to 254.
        x = row[0] * 2;
        y = row[1] * 2;
        dead = false;
        tick = 0;
        deathTimer = 0;
        dropCount = row[DROP_COUNT];
        // An interval of 0 keeps the enemy silent; canFire checks it again.
        firing = row[FIRE_INTERVAL] > 0;
        fireTimer = 0;
        state = ENTERING;
        stateTimer = 0;
        raySegments = 0;
        // recycle clears pinned before setMoves reads the first move, so nothing carries over from
        // an earlier use of this object.
        recycle();
        setMoves(row);
        // An enemy without an animation is still set up; it just draws nothing.
        if (sprite != null) {
            sprite.setAction(0);
            sprite.setLoop(0);
        }
    }

    /** Moves on by another row of the stage's move data. */
    public void setMoveIndex(int index) {
        setMoves(BattleCanvas.enemyMoves[index]);
    }

    private void setMoves(byte[] row) {
        moves = row;
        move = -1;
        moveTimer = 0;
        nextMove();
    }

    private void nextMove() {
        move++;
        // Past the last move, an unpinned enemy keeps that move's steps. Its timer becomes
        // MAX_VALUE, so it goes on until it leaves the screen.
        if (MOVES + move * 3 >= moves.length) {
            if (!pinned) {
                move--;
                moveTimer = Integer.MAX_VALUE;
                return;
            }
            // A pinned enemy with more than one move loops back to move 1, skipping its entry move
            // 0. With a single move it repeats move 0.
            move = moves.length - MOVES > 3 ? 1 : 0;
        }
        // Frame counts are signed bytes, at most 127. A count of 0 or less still lasts one update.
        moveTimer = moves[MOVES + move * 3];
        stepX = moves[MOVES + move * 3 + 1];
        stepY = moves[MOVES + move * 3 + 2];
    }

    private boolean isGround() {
        return type == 30 || type == 31 || type == 37 || type == 59;
    }

    private boolean isFinalBoss() {
        return type == 35 || type == 42 || type == 55;
    }

    /** Moves the enemy one frame; runs a dead boss's death sequence and lets others leave. */
    public void update(SpritePool pool) {
        BattleCanvas canvas = BattleCanvas.getInstance();
        stateTimer++;
        // This runs before the dead check, so a destroyed ground enemy keeps drifting down until
        // it passes y 340 and is released.
        if (isGround() && !canvas.isMidBossActive() && !canvas.isBossAttackActive() && !canvas.isBossFight()) {
            y++;
        }
        if (dead) {
            if (boss) {
                // An explosion comes every fourth update, at a random point within one width and
                // height of the centre. Stages 0 to 40 give 11 explosions, then onBossKilled runs.
                // width and height must be positive, since nextInt rejects 0.
                if (deathStage++ % 4 == 0) {
                    canvas.spawnExplosion(x + RANDOM.nextInt(width * 2) - width, y + RANDOM.nextInt(height * 2) - height, -1);
                }
                if (deathStage > 40) {
                    canvas.onBossKilled(this);
                }
            } else if (y > 340) {
                pool.release(this);
            }
            return;
        }
        // A waiting boss neither moves nor counts towards firing, but stateTimer still runs.
        if (state == WAITING) {
            return;
        }
        x += stepX;
        y += stepY;
        if (--moveTimer <= 0) {
            nextMove();
            // arrive moves the state off ENTERING, so a boss's entry lasts exactly its first move.
            if (boss && state == ENTERING) {
                arrive(canvas);
            }
        }
        fireTimer++;
        if (type == 46) {
            // phase alternates between 0 and 1 every 30 frames.
            phase = stateTimer / 30 % 2;
        } else if (type == 42 && state == FIGHTING) {
            updateRay();
        }
        // Pinned enemies are never released here. The top edge counts only while moving up, so an
        // enemy entering from above y -60 is kept.
        if (!pinned && (y > 340 || x < -60 || x > 300 || (y < -60 && stepY < 0))) {
            pool.release(this);
        }
    }

    /** A boss at the end of its entry: a final boss starts its dialogue, then each one fights. */
    private void arrive(BattleCanvas canvas) {
        if (isFinalBoss()) {
            AnimSprite dialogue = canvas.getDialogueSprite();
            dialogue.setAction(0);
            dialogue.setLoop(-1);
            canvas.showDialogue(true);
        }
        if (type == 55) {
            // Type 55 stays shielded and still until setState(FIGHTING) is called from outside.
            state = WAITING;
        } else {
            setState(FIGHTING);
        }
    }

    /** The stage 2 final boss fires its ray for 50 of every 120 frames of the fight. */
    private void updateRay() {
        if (stateTimer % 120 < 50) {
            // The ray may reach y 330 in 8-pixel segments and grows 3 segments per frame. For
            // example, y 90 gives 30 segments, reached in 10 frames. Below y 330 the limit is
            // negative, and there is no ray.
            int longest = (330 - y) >> 3;
            raySegments = raySegments + 3 < longest ? raySegments + 3 : longest;
        } else {
            raySegments = 0;
        }
    }

    public void setState(int state) {
        this.state = state;
        if (state == FIGHTING) {
            firing = true;
            BattleCanvas canvas = BattleCanvas.getInstance();
            canvas.clearBossActive(true);
            if (type == 49 || type == 50) {
                // linkIndex picks a row of the offsets; only row 0 exists, so any other index
                // throws.
                canvas.placeBossEffects(this, LayoutConfig.bossEffectOffsetsX[linkIndex], LayoutConfig.bossEffectOffsetsY[linkIndex]);
            }
        }
    }

    public void setStateTimer(int stateTimer) {
        this.stateTimer = stateTimer;
    }

    public boolean canFire() {
        // Firing is allowed only between y 24 and 290, inside the HUD bars, and never while
        // shielded or while the ray is out.
        return firing && moves[FIRE_INTERVAL] > 0 && fireTimer >= moves[FIRE_INTERVAL] && y > 24 && y < 290
                && !isShielded() && raySegments == 0;
    }

    /** Fires a volley: one shot aimed at the ship, or a fan of shots centred straight down. */
    public void fire() {
        BattleCanvas canvas = BattleCanvas.getInstance();
        SpritePool shots = canvas.getEnemyBulletPool();
        int kind = moves[SHOT_KIND];
        fireTimer = 0;
        if (volley == 0) {
            BulletSprite shot = (BulletSprite) shots.obtain();
            // aimAt replaces this velocity with one of its eight direction steps.
            shot.launch(kind, x, y, 0, 4, 1);
            PlayerShip ship = PlayerShip.getInstance();
            shot.aimAt(ship.x - x, ship.y - y);
            return;
        }
        int[] atlasX = canvas.getBulletAtlasX();
        int[] atlasY = canvas.getBulletAtlasY();
        for (int idx = 0; idx < volley; idx++) {
            // 0, 1, 17, 2, 16, ... : straight down, then alternately either side of it.
            int dir = idx % 2 == 1 ? (idx + 1) >> 1 : (atlasX.length - (idx >> 1)) % atlasX.length;
            BulletSprite shot = (BulletSprite) shots.obtain();
            if (kind == 11) {
                // Kind 11 is kept in 8.8 fixed point: atlas << 6 is a quarter of the atlas value
                // in pixels per frame, against half for other kinds. For example, atlas 8 gives 2
                // pixels, against 4. Kind 11 shots also deal 2 damage instead of 1.
                shot.launch(kind, x << 8, y << 8, atlasX[dir] << 6, atlasY[dir] << 6, 2);
            } else {
                shot.launch(kind, x, y, atlasX[dir] >> 1, atlasY[dir] >> 1, 1);
            }
        }
    }

    public void draw(Graphics graphics) {
        // A part hit this frame blinks.
        if (!(damaged && hitMode == 1 && effectFrame % 2 == 1)) {
            super.draw(graphics);
        }
    }

    public int getDropCount() {
        return dropCount;
    }

    public void dropItem() {
        SpritePool items = BattleCanvas.getInstance().getPickupPool();
        for (int idx = 0; idx < dropCount; idx++) {
            ((Pickup) items.obtain()).drop(moves[DROP_KIND], x, y, idx % 2 == 0 ? 2 : -2);
        }
        // Zeroing the count makes a second call drop nothing.
        dropCount = 0;
    }

    /** Clears what a hit or a boss left set, so that the object can be used again. */
    public void recycle() {
        // The move row, type and link index are left as they are; init and the setters set them.
        boss = false;
        pinned = false;
        linked = false;
        damaged = false;
        sparkShown = false;
        laserHitShown = false;
        effectFrame = 0;
        hitMode = 0;
        deathStage = 0;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setBoss(boolean boss) {
        this.boss = boss;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinkIndex(int linkIndex) {
        this.linkIndex = linkIndex;
    }

    public int getLinkIndex() {
        return linkIndex;
    }

    public void setFiring(boolean firing) {
        this.firing = firing;
    }

    /** A boss takes no damage until it fights. */
    public boolean isShielded() {
        return boss && state != FIGHTING;
    }

    /** Whether it flies, so that the ship can crash into it; ground enemies do not. */
    public boolean isSolid() {
        return !isGround();
    }

    /** Set by a hit; clearing it also ends the hit spark. */
    public void setDamaged(boolean damaged) {
        this.damaged = damaged;
        if (!damaged) {
            sparkShown = false;
            // Clearing a hit also ends the blink, since hitMode returns to 0.
            hitMode = 0;
        }
    }

    public void setSparkShown(boolean sparkShown) {
        this.sparkShown = sparkShown;
    }

    public boolean isSparkShown() {
        return sparkShown;
    }

    public void setLaserHitShown(boolean laserHitShown) {
        this.laserHitShown = laserHitShown;
    }

    public boolean isLaserHitShown() {
        return laserHitShown;
    }

    public int getEffectFrame() {
        return effectFrame;
    }

    public void setEffectFrame(int effectFrame) {
        this.effectFrame = effectFrame;
    }

    /** Mode 1: the enemy's animation blinks while the hit shows. */
    public void setHitMode(int hitMode) {
        this.hitMode = hitMode;
    }

    /** Replaces the animation's hit box with one of this size around the centre. */
    public void setHitboxSize(int width, int height) {
        hitWidth = width;
        hitHeight = height;
    }

    public int getHitboxCount() {
        return hitWidth > 0 ? 1 : super.getHitboxCount();
    }

    public int[] getHitbox(int index) {
        if (hitWidth > 0) {
            // This is a new array on every call. An odd size rounds the offset down; for example,
            // width 7 gives dx -3.
            return new int[] {-(hitWidth >> 1), -(hitHeight >> 1), hitWidth, hitHeight};
        }
        return super.getHitbox(index);
    }

    public void setDeathStage(int deathStage) {
        this.deathStage = deathStage;
    }

    /** The effects of stage 3's bosses show while they fight. */
    public boolean isEffectActive() {
        return state == FIGHTING && !dead && (type == 49 || type == 50);
    }

    public boolean hasThrusterEffect() {
        return !dead && (type == 35 || type == 42);
    }

    public int getThrusterOffset() {
        return -height;
    }

    public boolean isRayActive() {
        return raySegments > 0 && !dead;
    }

    public int getRaySegments() {
        return raySegments;
    }

    /** Draws the ray straight down from the boss in 10x8 segments. */
    public void drawRay(Graphics graphics, Image[] images) {
        for (int segment = 0; segment < raySegments; segment++) {
            // Segments are 8 pixels apart. The image cycles with stateTimer so that the ray
            // animates. x - 5 centres a 10-wide segment, and 20 is TOP | LEFT.
            graphics.drawImage(images[(segment + stateTimer) % images.length], x - 5, y + (segment << 3), 20);
        }
    }

    /** Draws the image only while the enemy shows a hit. */
    public void drawFlashImage(Image image, Graphics graphics, int x, int y, int anchor) {
        if (damaged) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public void drawFlashRegion(Image image, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y,
            int transform, int anchor) {
        if (damaged) {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }
}
