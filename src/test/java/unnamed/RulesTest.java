/*
 * Calls game classes directly, without a canvas or a running game. It checks GfxUtil's rectangle
 * overlap and circle tables, GameObject's eight-way aim, SpritePool's handout order and Pickup's
 * motion.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under play that need no host: overlap, fire directions, aiming, pools and pickups. */
public class RulesTest {

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        // Rectangles are given as x, y, width and height: a 10 wide box at 0 and one at 9 share a
        // column and overlap, while one starting at 10 only touches and does not.
        assertTrue(GfxUtil.intersects(0, 0, 10, 10, 9, 9, 5, 5));
        assertTrue(GfxUtil.intersects(0, 0, 10, 10, 2, 2, 3, 3));
        assertFalse(GfxUtil.intersects(0, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(GfxUtil.intersects(0, 0, 10, 10, 0, 10, 5, 5));
        assertFalse(GfxUtil.intersects(20, 20, 5, 5, 0, 0, 10, 10));
    }

    @Test
    public void theShotCircleStartsStraightDownAndGoesRound() {
        // 18 points on radius 6: point 0 is (0, 6), point 9 is (0, -6), point 1 lies left of
        // centre and point 17 right of it.
        int[] x = GfxUtil.curveX(450, 20, 18, 6);
        int[] y = GfxUtil.curveY(450, 20, 18, 6);
        assertEquals(18, x.length);
        assertEquals(0, x[0]);
        assertEquals(6, y[0]);
        assertEquals(0, x[9]);
        assertEquals(-6, y[9]);
        assertTrue(x[1] < 0 && x[17] > 0);
    }

    @Test
    public void aimingPicksTheNearestOfEightDirections() {
        GameObject object = new GameObject();
        // Target i must give frame i: 0 down, 1 down-left, 2 left, 3 up-left, 4 up, 5 up-right, 6
        // right, 7 down-right. Small offsets such as (-50, 3) still snap to the axis.
        int[][] targets = {{0, 50}, {-40, 40}, {-50, 3}, {-30, -30}, {2, -50}, {30, -35}, {50, 0}, {35, 30}};
        for (int direction = 0; direction < 8; direction++) {
            object.aimAt(targets[direction][0], targets[direction][1]);
            assertEquals(direction, object.frame);
        }
        object.aimAt(-50, 3);
        // Aiming left gives velocity (-4, 0), a speed of 4 along the axis.
        assertArrayEquals(new int[] {-4, 0}, new int[] {object.vx, object.vy});
    }

    @Test
    public void aPoolHandsOutFreeObjectsThenTakesOverTheNext() {
        GameObject[] objects = {new GameObject(), new GameObject(), new GameObject()};
        SpritePool pool = new SpritePool(objects);
        assertSame(objects[0], pool.obtain());
        assertSame(objects[1], pool.obtain());
        assertEquals(1, pool.getLastIndex());
        // After object 0 is freed, obtain carries on from index 2 and only then wraps back to 0.
        pool.release(objects[0]);
        assertSame(objects[2], pool.obtain());
        assertSame(objects[0], pool.obtain());
        assertEquals(3, pool.getUsedCount());
        // With all three objects in use, obtain takes over the next one in turn (object 1), and
        // the used count stays 3.
        assertSame(objects[1], pool.obtain());
        assertEquals(3, pool.getUsedCount());
        // The used count follows the active flags, so clearing one flag drops it to 2.
        objects[2].active = false;
        assertEquals(2, pool.getUsedCount());
        pool.clear();
        assertEquals(0, pool.getUsedCount());
    }

    @Test
    public void aPickupBouncesWhileItStaysThenCountsDownOffScreen() {
        Pickup item = new Pickup();
        // After the drop and one update, vx is 2.
        item.drop(2, 5, 100, -2);
        item.update();
        assertEquals(2, item.vx);
        // The loop moves the item by its velocity each tick, up to 300 ticks. It must stay inside
        // x -4 to 244 and y 20 to 300 until tick 150. The loop stops once deathTimer starts, which
        // must happen with the item more than 20 pixels off screen.
        for (int tick = 0; tick < 300 && item.deathTimer == 0; tick++) {
            item.x += item.vx;
            item.y += item.vy;
            item.update();
            assertTrue(item.tick >= 150 || (item.x > -4 && item.x < 244 && item.y > 20 && item.y < 300));
        }
        assertTrue(item.deathTimer > 0);
        assertTrue(item.x < -20 || item.x > 260 || item.y < -20 || item.y > 340);
    }
}
