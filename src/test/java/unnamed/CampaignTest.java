/*
 * Plays the whole campaign in one shared game, launched once with the left soft key answering the
 * sound prompt. The tests run in name order and each continues from the state the previous one
 * left, so renaming or reordering them breaks the later ones. They read and write the canvas's
 * private fields by reflection through Game, jump the enemy schedule to a boss's entry, and force
 * outcomes by setting hit points, bomb counts and positions directly while the game thread keeps
 * running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The three stages in order, with sound on: enemies by the schedule, mid bosses, final bosses with
 * their dialogue, stage clear, and the ending. The schedule is moved on to each boss's entry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * The one running game shared by every test in the class.
     */
    private static Game game;

    @BeforeClass
    public static void play() {
        game = Game.toPlay(Game.LEFT_SOFT);
        game.press('1');
    }

    /**
     * Moves the schedule by writing its time and then its index straight into the canvas's fields
     * while the game thread runs.
     */
    private static void jump(int index, int time) {
        game.set("scheduleTime", Integer.valueOf(time));
        game.set("scheduleIndex", Integer.valueOf(index));
    }

    /**
     * Slot 0 of the named pool, taken as the mid boss in stage1b.
     */
    private static EnemySprite first(String pool) {
        return (EnemySprite) game.pool(pool).first();
    }

    /**
     * Polls until an active, living enemy of the type is in the pool and returns it; the
     * one-element array carries the match out of the anonymous Check, which can only capture final
     * locals.
     */
    private static EnemySprite active(final String pool, final int type) {
        final EnemySprite[] found = new EnemySprite[1];
        game.waitUntil("type " + type, new Game.Check() {
            public boolean done(Game g) {
                Object[] enemies = g.pool(pool).getObjects();
                for (int idx = 0; idx < enemies.length; idx++) {
                    EnemySprite enemy = (EnemySprite) enemies[idx];
                    if (enemy.active && !enemy.dead && enemy.getType() == type) {
                        found[0] = enemy;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static void waitDialogue() {
        game.waitUntil("the dialogue", new Game.Check() {
            public boolean done(Game g) {
                // Both flags must be set: the dialogue is on screen and its text is still being
                // typed.
                return g.bool("dialogueShown") && g.bool("dialogueTyping");
            }
        });
    }

    private static void talkThrough() {
        waitDialogue();
        // Each press takes about 320 ms; pressing centre until the flag clears both finishes
        // typing and moves to the next line, as stage1c shows.
        while (game.bool("dialogueShown")) {
            game.press(Game.CENTRE);
        }
    }

    /** Lets the fighting boss down to one life, then bombs it and waits for its death to end. */
    private static void killBoss(final EnemySprite boss) {
        // Waits until the boss is no longer shielded before bombing it.
        game.waitUntil("the boss fights", new Game.Check() {
            public boolean done(Game g) {
                return !boss.isShielded();
            }
        });
        // One hit point and one bomb make the '3' press kill it; death and the screen flash are
        // checked as soon as the press returns, and the wait below covers the death sequence until
        // the boss is inactive.
        boss.hp = 1;
        Game.ship().setBombCount((byte) 1);
        game.press('3');
        assertTrue(boss.dead);
        assertTrue(game.bool("screenFlash"));
        game.waitUntil("the death sequence", new Game.Check() {
            public boolean done(Game g) {
                return !boss.active;
            }
        });
    }

    private static void clearStage(int next) {
        game.waitUntil("the ship flies off", new Game.Check() {
            public boolean done(Game g) {
                return g.bool("flyingOut");
            }
        });
        // After the fly-out the game reaches state 4; three frames pass before accuracy and the
        // bonus are read.
        game.waitState(4);
        Game.frames(3);
        assertTrue(game.integer("accuracy") > 0);
        // The bonus is (hp + 1) * 200 * (next - 1): with 13 hit points, clearing stage 1 (next 2)
        // gives 14 * 200 * 1 = 2800 and stage 2 gives 14 * 200 * 2 = 5600.
        assertEquals((Game.ship().hp + 1) * 200 * (next - 1), game.integer("bonusScore"));
        // Left soft leaves state 4; the game passes through state 10 to state 3 with the next
        // stage set and music 1 selected.
        game.press(Game.LEFT_SOFT);
        game.waitState(10);
        game.waitState(3);
        assertEquals(next, game.integer("stage"));
        assertEquals(1, game.integer("musicId"));
    }

    @Test
    public void stage1aEnemiesComeFireAndDieWhileTheGroundScrolls() {
        // From stage 1's start: a type 30 turret moves down within five frames unless it has
        // already died, while stageScroll counts down.
        int scroll = game.integer("stageScroll");
        EnemySprite turret = active("mixedEnemyPool", 30);
        int y = turret.y;
        Game.frames(5);
        assertTrue(turret.y > y || turret.dead);
        assertTrue(game.integer("stageScroll") < scroll);
        // The ship must then score a kill and some enemy must shoot, with no help from the test.
        game.waitUntil("a kill", new Game.Check() {
            public boolean done(Game g) {
                return Game.ship().score > 0 && g.integer("enemiesKilled") > 0;
            }
        });
        game.waitUntil("an enemy shot", new Game.Check() {
            public boolean done(Game g) {
                return g.pool("enemyBulletPool").getUsedCount() > 0;
            }
        });
    }

    @Test
    public void stage1bTheMidBossHoldsTheScheduleUntilItDies() {
        // Jumps to index 50 at time 679, ahead of the mid boss's entry.
        jump(50, 679);
        game.waitUntil("the mid boss", new Game.Check() {
            public boolean done(Game g) {
                return g.bool("midBossActive");
            }
        });
        EnemySprite boss = first("midBossPool");
        assertEquals(34, boss.getType());
        // Time must reach 697, and then index 53 as well, before the hold is checked.
        game.waitUntil("the escorts again", new Game.Check() {
            public boolean done(Game g) {
                return g.integer("scheduleTime") == 697;
            }
        });
        game.waitUntil("the escorts again", new Game.Check() {
            public boolean done(Game g) {
                return g.integer("scheduleTime") == 697 && g.integer("scheduleIndex") == 53;
            }
        });
        // With the mid boss alive the scroll stays put for five frames and its health bar is over
        // 100 wide.
        int scroll = game.integer("stageScroll");
        Game.frames(5);
        assertEquals(scroll, game.integer("stageScroll"));
        assertTrue(game.integer("bossBarWidth") > 100);
        killBoss(boss);
        assertFalse(game.bool("midBossActive"));
        // After its death the schedule has moved on to at least index 73 and time 1000.
        assertTrue(game.integer("scheduleIndex") >= 73 && game.integer("scheduleTime") >= 1000);
    }

    @Test
    public void stage1cTheFinalBossTalksFightsAndItsDeathClearsTheStage() {
        // Jumps to the stage 1 final boss, type 35, which opens with dialogue.
        jump(117, 1579);
        EnemySprite boss = active("finalBossPool", 35);
        waitDialogue();
        String line = DialogueText.lines[0][0];
        game.press(Game.CENTRE);
        assertEquals(line.length(), game.integer("dialogueChar"));
        game.press(Game.CENTRE);
        assertEquals(1, game.integer("dialogueLine"));
        talkThrough();
        // After the talk the boss shows its thruster effect and the ground stays still during the
        // fight.
        assertTrue(boss.hasThrusterEffect());
        int scroll = game.integer("stageScroll");
        Game.frames(5);
        assertEquals(scroll, game.integer("stageScroll"));
        killBoss(boss);
        clearStage(2);
    }

    @Test
    public void stage2aTowersStandOnTheGroundFirePlanesFireAndATowerLeavesAWreck() {
        // Stage 2 starts right after stage1c; a type 37 tower keeps its x and moves down with the
        // ground.
        final EnemySprite tower = active("towerPool", 37);
        int x = tower.x;
        int y = tower.y;
        Game.frames(5);
        assertEquals(x, tower.x);
        assertTrue(tower.y > y);
        // Waits for any active enemy shot of kind 5.
        game.waitUntil("a fire shot", new Game.Check() {
            public boolean done(Game g) {
                Object[] shots = g.pool("enemyBulletPool").getObjects();
                for (int idx = 0; idx < shots.length; idx++) {
                    if (((BulletSprite) shots[idx]).active && ((BulletSprite) shots[idx]).kind == 5) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Waits for the ship to be idle before giving it a bomb.
        game.settle();
        Game.ship().setBombCount((byte) 1);
        game.press('3');
        // The bombed tower is dead yet still active, so its wreck stays in play.
        assertTrue(tower.dead);
        assertTrue(tower.active);
    }

    @Test
    public void stage2bTheFinalBossRayHurtsTheShip() {
        // Jumps to the stage 2 final boss, type 42.
        jump(140, 2389);
        final EnemySprite boss = active("finalBossPool", 42);
        talkThrough();
        // Waits for the ray to be out more than 20 segments, then puts the ship at 13 hit points
        // under the boss's x; four frames later it must have lost some.
        game.waitUntil("the ray", new Game.Check() {
            public boolean done(Game g) {
                return boss.isRayActive() && boss.getRaySegments() > 20;
            }
        });
        game.settle();
        PlayerShip ship = Game.ship();
        ship.hp = 13;
        ship.x = boss.x;
        Game.frames(4);
        assertTrue(ship.hp < 13);
        ship.hp = 13;
        killBoss(boss);
        clearStage(3);
    }

    @Test
    public void stage3aDestroyingOneEndOfALaserPairBreaksItsBeam() {
        // pair[1] is the type 48 end and pair[0] the enemy at its link index.
        final EnemySprite[] pair = new EnemySprite[2];
        game.waitUntil("a new laser pair", new Game.Check() {
            public boolean done(Game g) {
                Object[] enemies = g.pool("mixedEnemyPool").getObjects();
                for (int idx = 0; idx < enemies.length; idx++) {
                    EnemySprite enemy = (EnemySprite) enemies[idx];
                    // The y window between 30 and 60 picks a new pair; the wait ends only once its
                    // partner reports the link.
                    if (enemy.active && !enemy.dead && enemy.getType() == 48 && enemy.y > 30 && enemy.y < 60) {
                        pair[1] = enemy;
                        pair[0] = (EnemySprite) enemies[enemy.getLinkIndex()];
                        return pair[0].isLinked();
                    }
                }
                return false;
            }
        });
        final EnemySprite right = pair[1];
        assertEquals(47, pair[0].getType());
        game.settle();
        // With the ship at the pair's height in mid screen, the beam must hurt it within three
        // frames.
        PlayerShip ship = Game.ship();
        ship.hp = 13;
        ship.x = 120;
        ship.y = right.y;
        Game.frames(3);
        assertTrue(ship.hp < 13);
        // The right end is left one hit point and the ship moved under it near the bottom; once
        // that end is dead its partner is no longer linked.
        right.hp = 1;
        ship.x = right.x;
        ship.y = 280;
        game.waitUntil("the right end is destroyed", new Game.Check() {
            public boolean done(Game g) {
                return right.dead;
            }
        });
        assertFalse(pair[0].isLinked());
    }

    @Test
    public void stage3bTheFinalBossEntersFightsAsType50AndTheEndingLeadsToTheMenu() {
        // Centres the ship before jumping to the stage 3 final boss.
        Game.ship().x = 120;
        jump(172, 2164);
        // The boss is found as type 55; after it enters and talks and its attack starts, the same
        // object reports type 50, its effect is active and bossActive has cleared.
        EnemySprite boss = active("finalBossPool", 55);
        game.waitUntil("the boss enters", new Game.Check() {
            public boolean done(Game g) {
                return g.bool("bossActive");
            }
        });
        talkThrough();
        game.waitUntil("the fight", new Game.Check() {
            public boolean done(Game g) {
                return g.bool("bossAttackActive");
            }
        });
        assertEquals(50, boss.getType());
        assertTrue(boss.isEffectActive());
        assertFalse(game.bool("bossActive"));
        killBoss(boss);
        // State 18 follows the last boss; a second later the scroll offset is over 10, and centre
        // leads to state 4.
        game.waitState(18);
        Game.sleep(1000);
        assertTrue(game.integer("scrollOffset") > 10);
        game.press(Game.CENTRE);
        game.waitState(4);
        Game.frames(3);
        // The final score must be in one of the high score table's first eight ranks.
        int score = Game.ship().score;
        int[] table = (int[]) Game.get(game.canvas, "highScores");
        boolean saved = false;
        for (int rank = 0; rank < 8; rank++) {
            saved |= table[rank] == score;
        }
        assertTrue(saved);
        // Left soft returns through state 10 to the menu, state 2, where the stage's pools are
        // gone.
        game.press(Game.LEFT_SOFT);
        game.waitState(10);
        game.waitState(2);
        assertEquals(null, game.pool("batPlanePool"));
    }
}
