/*
 * Plays stage 1 on one game shared by all tests, reached through toPlay and a '1' press that turns
 * GameConfig.invincible on. Tests set ship fields (x, y, hp, kind, bomb count) directly. They
 * place enemies and shots with enemyAt and shotAt, then run frames and read the results from
 * pools, the ship, SpecialGauge and painted images. Many tests put back kind, hp, bombs or
 * released enemies afterwards, because the next test reuses the same ship.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Stage 1 play: the ship, its shots, laser, bomb, pickups, damage and the HUD. */
public class PlayTest {

    private static Game game;

    @BeforeClass
    public static void play() {
        game = Game.toPlay();
        game.press('1');
        assertTrue(GameConfig.invincible);
    }

    /** Holds the key until the ship has stood at the given x and y for a few frames. */
    private static void holdTo(int key, final int x, final int y) {
        // The key is pressed without a release, so the ship keeps moving; waiting for an exact x
        // and y works only where the ship stops on its own, at a screen bound.
        game.canvas.keyPressed(key);
        game.waitUntil("the ship at " + x + "," + y, new Game.Check() {
            public boolean done(Game g) {
                return Game.ship().x == x && Game.ship().y == y;
            }
        });
        // Three more held frames, then a release and two frames, must leave the ship exactly on
        // the bound and not past it.
        Game.frames(3);
        game.canvas.keyReleased(key);
        Game.frames(2);
        assertEquals(x, Game.ship().x);
        assertEquals(y, Game.ship().y);
    }

    @Test
    public void arrowsAndDigitsMoveTheShipWithinTheScreen() {
        PlayerShip ship = Game.ship();
        ship.x = 120;
        ship.y = 200;
        // Traced bounds are x 12 to 228 and y 38 to 284: left from x 120 stops at 12, '2' goes up
        // to y 38, '6' goes right to 228, and so on, with arrows and digits 2, 4, 6 and 8 moving
        // alike.
        holdTo(Game.LEFT, 12, 200);
        holdTo('2', 12, 38);
        holdTo('6', 228, 38);
        holdTo(Game.DOWN, 228, 284);
        holdTo('4', 12, 284);
        holdTo(Game.UP, 12, 38);
        holdTo(Game.RIGHT, 228, 38);
        holdTo('8', 228, 284);
        // Only x is restored, so y stays at 284 for later tests.
        ship.x = 120;
    }

    /**
     * Reports whether any active player shot has the given variant.
     */
    private static boolean shotsOfVariant(int variant) {
        Object[] shots = game.pool("playerBulletPool").getObjects();
        for (int idx = 0; idx < shots.length; idx++) {
            BulletSprite shot = (BulletSprite) shots[idx];
            if (shot.active && shot.variant == variant) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theShipFiresOnItsOwnByWeaponLevel() {
        game.settle();
        // Kind serves as the weapon level here, and clearing the pool first means only shots fired
        // after the change are seen.
        Game.ship().kind = 0;
        game.pool("playerBulletPool").clear();
        game.waitUntil("level 0 shots", new Game.Check() {
            public boolean done(Game g) {
                return shotsOfVariant(0);
            }
        });
        Game.ship().kind = 3;
        game.pool("playerBulletPool").clear();
        game.waitUntil("level 3 shots", new Game.Check() {
            public boolean done(Game g) {
                return shotsOfVariant(2) && shotsOfVariant(3) && shotsOfVariant(4);
            }
        });
        // At level 3 the shots are variants 2, 3 and 4, with none of variant 0.
        assertFalse(shotsOfVariant(0));
        Game.ship().kind = 0;
    }

    @Test
    public void theLaserFiresOnlyWhenLetGoFull() {
        game.settle();
        SpecialGauge gauge = SpecialGauge.getInstance();
        // Holding centre for 300 must neither fire nor charge the gauge.
        game.hold(Game.CENTRE, 300);
        assertFalse(gauge.isFiring());
        assertEquals(0, gauge.getCharge());

        // '5' held down charges the gauge, and the test waits until the gauge is full.
        game.canvas.keyPressed('5');
        game.waitUntil("a full gauge", new Game.Check() {
            public boolean done(Game g) {
                return SpecialGauge.getInstance().isFull();
            }
        });
        assertTrue(gauge.isCharging());
        PlayerShip ship = Game.ship();
        // A 500 hp enemy 60 pixels above the ship and a shot 40 above it sit in the beam's path,
        // so releasing '5' must fire, hurt the enemy and remove the shot.
        EnemySprite enemy = game.enemyAt("attackPlanePool", ship.x + 7, ship.y - 60, 500);
        BulletSprite shot = game.shotAt(ship.x + 4, ship.y - 40);
        game.canvas.keyReleased('5');
        Game.frames(5);
        assertTrue(gauge.isFiring());
        assertTrue(gauge.getBeamLength() > 0);
        assertTrue(enemy.hp < 500);
        assertFalse(shot.active);
        game.pool("attackPlanePool").release(enemy);
    }

    @Test
    public void aBombHurtsEveryEnemyAndClearsShots() {
        game.settle();
        PlayerShip ship = Game.ship();
        // With two bombs, one press of '3' must leave one.
        ship.setBombCount((byte) 2);
        EnemySprite enemy = game.enemyAt("battlePlanePool", 60, 100, 500);
        BulletSprite shot = game.shotAt(200, 150);
        game.press('3');
        assertEquals(1, ship.getBombCount());
        assertTrue(ship.isBombing());
        Game.frames(5);
        assertTrue(enemy.hp < 500);
        assertFalse(shot.active);
        // Five frames in, either the screen shake has started or the bomb is hitting.
        assertTrue(game.integer("shakeIndex") != 0 || ship.isBombHitting());
        game.waitUntil("the bomb ends", new Game.Check() {
            public boolean done(Game g) {
                return !Game.ship().isBombing();
            }
        });
        game.pool("battlePlanePool").release(enemy);
        // With no bombs left, '3' must not start bombing.
        ship.setBombCount((byte) 0);
        game.press('3');
        assertFalse(ship.isBombing());
    }

    /**
     * Builds a spare enemy from a clone of enemyMoves row 0, so the shared table stays as it was.
     * Byte 5 is set to the pickup kind and byte 6 to 1. The enemy is placed on the ship and drops
     * its item, which is taken within three frames.
     */
    private static void collect(int kind) {
        PlayerShip ship = Game.ship();
        EnemySprite carrier = new EnemySprite();
        byte[] row = (byte[]) BattleCanvas.enemyMoves[0].clone();
        row[5] = (byte) kind;
        row[6] = 1;
        carrier.init(row, 25, 24, 4, 1, 6, 0);
        carrier.x = ship.x;
        carrier.y = ship.y;
        carrier.dropItem();
        Game.frames(3);
    }

    @Test
    public void pickupsRaiseTheWeaponHealAndAddBombs() {
        PlayerShip ship = Game.ship();
        // Kind 1 raises the weapon from 2 to 3, and a second one leaves it at 3.
        ship.kind = 2;
        collect(1);
        assertEquals(3, ship.kind);
        assertTrue(ship.isPickupEffect());
        collect(1);
        assertEquals(3, ship.kind);

        // Kind 2 heals 8, taking hp from 3 to 11; a second one stops at 13 rather than 19.
        ship.hp = 3;
        collect(2);
        assertEquals(11, ship.hp);
        collect(2);
        Game.frames(2);
        assertEquals(13, ship.hp);

        // Kind 3 adds a bomb, taking the count from 4 to 5; a pickup of kind 5 then leaves it at
        // 5.
        ship.setBombCount((byte) 4);
        collect(3);
        assertEquals(5, ship.getBombCount());
        collect(5);
        assertEquals(5, ship.getBombCount());
        ship.kind = 0;
    }

    @Test
    public void aShotTakesLifeAndAWeaponLevelAndTheShipBlinks() {
        PlayerShip ship = Game.ship();
        // '1' turns invincibility off so the hit counts, and the second '1' turns it back on.
        game.press('1');
        assertFalse(GameConfig.invincible);
        game.settle();
        ship.hp = 13;
        ship.kind = 2;
        game.shotAt(ship.x, ship.y);
        Game.frames(3);
        game.press('1');
        // One shot costs 1 hp (13 to 12) and one weapon level (2 to 1). It also sets hurt, with
        // action offset 3 until the blink ends.
        assertEquals(12, ship.hp);
        assertEquals(1, ship.kind);
        assertTrue(game.bool("hurt"));
        assertEquals(3, ship.getActionOffset());
        game.waitUntil("the blink ends", new Game.Check() {
            public boolean done(Game g) {
                return !g.bool("hurt");
            }
        });
        assertEquals(0, ship.getActionOffset());
        ship.kind = 0;
    }

    @Test
    public void aPlaneCrashingIntoTheShipTakesLife() {
        PlayerShip ship = Game.ship();
        game.settle();
        ship.hp = 13;
        EnemySprite enemy = game.enemyAt("attackPlanePool", ship.x, ship.y, 500);
        Game.frames(3);
        assertTrue(ship.hp < 13);
        assertTrue(enemy.hp < 500);
        game.pool("attackPlanePool").release(enemy);
    }

    @Test
    public void aReleasedEnemyNoLongerCrashesIntoTheShip() {
        PlayerShip ship = Game.ship();
        String[] pools = {"attackPlanePool", "mixedEnemyPool"};
        for (int idx = 0; idx < pools.length; idx++) {
            game.settle();
            ship.hp = 13;
            // The enemy is placed off screen and released before being moved onto the ship, so any
            // crash would show as lost hp. The pool name labels a failing assert.
            EnemySprite enemy = game.enemyAt(pools[idx], -100, -100, 500);
            game.pool(pools[idx]).release(enemy);
            enemy.x = ship.x;
            enemy.y = ship.y;
            Game.frames(3);
            assertEquals(pools[idx], 13, ship.hp);
            assertEquals(pools[idx], 500, enemy.hp);
        }
    }

    @Test
    public void aHomingShotShotDownPlaysItsDeathFrames() {
        game.settle();
        PlayerShip ship = Game.ship();
        final BulletSprite shot = (BulletSprite) game.pool("enemyBulletPool").obtain();
        // Puts an enemy shot 120 pixels above the ship and 3 pixels to its left, to be shot down
        // by the ship's own fire.
        shot.launch(4, ship.x - 3, ship.y - 120, 0, 0, 1);
        game.waitUntil("the ship shoots it down", new Game.Check() {
            public boolean done(Game g) {
                return shot.dead;
            }
        });
        // Once dead, the shot must stay active until a paint and some frames run out its death
        // frames.
        assertTrue(shot.active);
        game.canvas.paint(Image.createImage(240, 320).getGraphics());
        game.waitUntil("its death frames end", new Game.Check() {
            public boolean done(Game g) {
                return !shot.active;
            }
        });
    }

    @Test
    public void theHudShowsLifeCellsAndTheGauge() {
        game.settle();
        PlayerShip ship = Game.ship();
        Image full = Image.createImage(240, 320);
        ship.hp = 13;
        // Paints the same scene twice, at hp 13 and hp 3, to compare pixels between the two
        // images.
        SpecialGauge.getInstance().stop();
        game.canvas.paint(full.getGraphics());
        Image low = Image.createImage(240, 320);
        ship.hp = 3;
        game.canvas.paint(low.getGraphics());
        // Life cell 12 starts at 16 + 12 * 6; the gauge's far end lies at 158 + 70.
        assertTrue(pixel(full, 89, 5) != pixel(low, 89, 5));
        // The pixel at 228, 305 must be black, which is 0 after the mask.
        assertEquals(0, pixel(full, 228, 305));
        ship.hp = 13;
    }

    /**
     * Reads one ARGB pixel and masks off the alpha, so the result is 0xRRGGBB.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
