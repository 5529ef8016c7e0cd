/*
 * Checks animation playback, hit boxes, image tinting and scripted enemy movement against the real
 * game classes, with the MIDlet already running in the headless host. Each test builds its own
 * sprites or pools, so only the launch in host() is shared between them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of animations, hit boxes, tinting and enemy moves, with the host up. */
public class AnimationTest {

    /**
     * Launches once for the class and waits for state 16, the sound prompt that Game.waitPrompt
     * also waits for, so the host and its resources are up before any test loads them.
     */
    @BeforeClass
    public static void host() {
        Game.launch().waitState(16);
    }

    @Test
    public void loopMinusOneStopsOnTheLastFrameAndLoopZeroRepeats() throws Exception {
        AnimSprite sprite = new AnimSprite(AnimLoader.load("/menu.anu", false, ImageLoader.shared()), 120, 160);
        // Before setAction the sprite reports that it is not playing.
        assertFalse(sprite.isPlaying());
        sprite.setAction(1);
        sprite.setLoop(-1);
        for (int update = 0; update < 4; update++) {
            sprite.update();
        }
        assertTrue(sprite.isPlaying());
        // After four updates the action is still running; this frame array is kept to check that
        // the fifth update, which ends the action, leaves the same frame in place.
        int[] last = sprite.getFrame();
        sprite.update();
        assertFalse(sprite.isPlaying());
        sprite.update();
        assertSame(last, sprite.getFrame());
        // setFrame starts playback again after the action had stopped.
        sprite.setFrame(4);
        assertTrue(sprite.isPlaying());

        // With loop 0 the action is still playing after twelve updates, more than the five after
        // which action 1 stopped with loop -1.
        sprite.setLoop(0);
        sprite.setAction(0);
        for (int update = 0; update < 12; update++) {
            sprite.update();
        }
        assertTrue(sprite.isPlaying());
    }

    /**
     * Compares references, so it passes only for the very same array, not for an equal copy.
     */
    private static void assertSame(int[] expected, int[] actual) {
        assertTrue(expected == actual);
    }

    @Test
    public void hitBoxesComeFromTheFrameUnlessASizeIsSet() throws Exception {
        AnimLoader anim = AnimLoader.load("/aircraft.anu", false, ImageLoader.shared());
        GameObject ship = new GameObject();
        ship.setAnimation(anim);
        assertEquals(1, ship.getHitboxCount());
        int[] box = ship.getHitbox(0);
        // The offsets are minus half the size: -6 and -8 for a 12 by 16 box.
        assertArrayEquals(new int[] {-6, -8, 12, 16}, box);
        // Changing the returned array must not reach the sprite, so the next call still gives -6.
        box[0] += 100;
        assertEquals(-6, ship.getHitbox(0)[0]);

        EnemySprite boss = new EnemySprite();
        boss.setAnimation(AnimLoader.load("/firstFinalBoss.anu", false, ImageLoader.shared()));
        // A set size replaces the frame's box and is centred by halving with truncation: 81 gives
        // -40 and 45 gives -22.
        boss.setHitboxSize(81, 45);
        assertArrayEquals(new int[] {-40, -22, 81, 45}, boss.getHitbox(0));
    }

    @Test
    public void tintKeepsTransparencyAndRecoloursTheRest() {
        // One opaque, one fully transparent and one half-transparent pixel (alpha 0x80), created
        // with alpha processing on.
        Image image = Image.createRGBImage(new int[] {0xFF123456, 0x00000000, 0x80FFFFFF}, 3, 1, true);
        int[] pixels = new int[3];
        GfxUtil.tint(image, 0xFFFFFF).getRGB(pixels, 0, 3, 0, 0, 3, 1);
        // Tinting white makes the opaque pixel fully white, keeps the transparent one at alpha 0
        // and gives the half-transparent one white colour bits; its alpha is not checked.
        assertEquals(0xFFFFFFFF, pixels[0]);
        assertEquals(0, pixels[1] >>> 24);
        assertEquals(0xFFFFFF, pixels[2] & 0xFFFFFF);
    }

    @Test
    public void enemiesFollowTheirMovesLeaveOffScreenAndBossesRepeatTheirs() {
        // A single-slot pool, so every obtain returns this same object.
        GameObject[] slots = {new EnemySprite()};
        SpritePool pool = new SpritePool(slots);
        EnemySprite plane = (EnemySprite) pool.obtain();
        byte[] row = {60, -10, 0, 33, 0, 0, 0, 2, 0, 3, 100, 2, 1};
        plane.init(row, 25, 24, 4, 7, 6, 100);
        plane.update(pool);
        // After two updates the plane is at 120, -14, and a third moves it 2 to the right.
        plane.update(pool);
        assertEquals(120, plane.x);
        assertEquals(-14, plane.y);
        plane.update(pool);
        assertEquals(122, plane.x);
        // Bounded at 400 updates so a plane that never leaves fails the assert instead of hanging.
        for (int frame = 0; frame < 400 && plane.active; frame++) {
            plane.update(pool);
        }
        assertFalse(plane.active);

        // The released slot is reused, so the boss is the same object as the plane, initialised
        // again.
        EnemySprite boss = (EnemySprite) pool.obtain();
        byte[] bossRow = {60, 20, 0, 34, 0, 0, 0, 1, 0, 0, 2, 3, 0, 2, -3, 0};
        boss.init(bossRow, 20, 18, 2, 400, 7, 40000);
        boss.setBoss(true);
        boss.setPinned(true);
        // 402 updates is longer than the plane lasted, yet the pinned boss is still active and at
        // x 123.
        for (int frame = 0; frame < 402; frame++) {
            boss.update(pool);
        }
        assertTrue(boss.active);
        assertEquals(120 + 3, boss.x);
    }

    @Test
    public void groundEnemiesMoveDownWithTheScroll() {
        GameObject[] slots = {new EnemySprite()};
        SpritePool pool = new SpritePool(slots);
        EnemySprite turret = (EnemySprite) pool.obtain();
        turret.init(new byte[] {50, 10, 30, 30, 0, 0, 0, 1, 0, 0}, 24, 25, 2, 9, 0, 4370);
        for (int frame = 0; frame < 10; frame++) {
            turret.update(pool);
        }
        assertEquals(100, turret.x);
        assertEquals(30, turret.y);
    }
}
