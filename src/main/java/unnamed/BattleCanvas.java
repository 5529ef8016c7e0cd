/*
 * Runs a vertical shooter on a 240x320 MIDP Canvas from one game thread. run() snapshots the key
 * masks once per frame, advances the screen chosen by `state`, repaints, and sleeps out the rest
 * of a 70 ms frame. Loading is spread over many frames: state 10 raises loadCount each frame, and
 * loadMainInterface, loadStageAssets or unloadModeImages act only at fixed counts, then set
 * nextState and loadingScreen to hand over. During play (state 3), enemies come from SpritePools
 * fed by a time schedule in timeShowData whose rows are read from enemyMoves, and bullets, laser,
 * bomb and bodies are tested against each other every frame. paint() draws the same states from
 * the shared fields, and high scores persist as eight ints in a RecordStore.
 */
package unnamed;

import com.mid.Midlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The single instance is built by the static field initializer through the private constructor.
 * startGame starts this Runnable on its own thread, while key callbacks and paint arrive on the UI
 * thread and read and write the same fields.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    /**
     * Static player for the current music track. It is null when no track is loaded, and stopMusic
     * closes it and sets it back to null.
     */
    private static Player bgmPlayer = null;

    /**
     * Slots match sfxNames by index. loadSoundEffect creates a slot's player only while sound is
     * on and only if the slot is still null; closeSoundEffect nulls it again so it can be
     * recreated later.
     */
    private Player[] sfxPlayers = new Player[3];

    /**
     * Index into musicNames of the track held by bgmPlayer, or -1 when none is loaded. playMusic
     * compares against it to reuse the loaded player instead of creating a new one.
     */
    private int musicId = -1;

    /**
     * Each name becomes the resource "/<name>.wav". Index 0 is the sound played by every prompt
     * show or hide.
     */
    private static String[] sfxNames = {"menuEffect", "safeEffect", "laserEffect"};

    /**
     * Each name becomes "/<name>.mid", except index 1, which gets the stage number appended.
     * playMusic loops indices 0 to 2 and plays indices 3 and 4 once.
     */
    private static String[] musicNames = {"title", "stage", "bossfight", "stage_win", "stage_lose"};

    /**
     * Schedule times for stages 1 to 3, one row per stage. loadMainInterface sizes the rows from
     * GameConfig.scheduleBounds and loadTimeShowData fills them. An entry is due when it equals
     * scheduleTime.
     */
    private short[][] timeShowData = new short[3][];

    /**
     * Per-stage tables, indexed by stage - 1, for looping the schedule while a boss lives.
     * Example: in stage 1 with a mid boss active, once scheduleTime passes 700 it is set back to
     * 695 and scheduleIndex to 52, so the spawns in that window repeat.
     */
    private int[] stageEndFrame = {700, 1052, 1255};

    private int[] stageRestartFrame = {695, 1040, 1155};

    private int[] stageRestartIndex = {52, 55, 86};

    /**
     * Same scheme as the stage tables above, but used while a final boss attack is active.
     * Example: in stage 2, passing 2500 rewinds scheduleTime to 2410 and scheduleIndex to 141.
     */
    private int[] bossEndFrame = {1610, 2500, 2380};

    private int[] bossRestartFrame = {1600, 2410, 2218};

    private int[] bossRestartIndex = {118, 141, 175};

    /**
     * The start value 2000 matches no case in run or paint, so nothing is updated or drawn until
     * startGame sets state 16.
     */
    private int state = 2000;

    /**
     * State entered when a loading pass finishes in state 10, or when the result screen's OK
     * prompt has closed in state 4.
     */
    private int nextState = 0;

    private String[] textLines = null;

    private String[] endingLines = null;

    /**
     * Counter raised by the gameplay loop after the ship flies out and by paint while not game
     * over. paint wraps it back to 0 when it reaches 12.
     */
    private int hitCounter = 0;

    private int[] weaponLevels;

    /**
     * Frame counter for the result screen. After the first frame, resultStep advances once every
     * three frames, revealing one more result line each time.
     */
    private int resultPhase = 0;

    /**
     * Frames since the last volley, raised once per play frame. A volley fires only when it is
     * above 4 and resets it to 0, so automatic fire comes every fifth frame, about 350 ms at the
     * 70 ms frame time.
     */
    private int shotCooldown = 0;

    /**
     * Set on the first fly-out frame and not cleared in the shown code. Afterwards hitCounter also
     * grows in the gameplay loop.
     */
    private boolean flownOut = false;

    private boolean dialogueShown = false;

    /**
     * Index of the dialogue line being typed for the current stage.
     */
    private byte dialogueLine = 0;

    /**
     * Number of characters of the current dialogue line revealed so far. It grows by one per frame
     * up to the line length.
     */
    private int dialogueChar = 0;

    /**
     * True while a dialogue line is being revealed; run advances it and paint draws the speaker
     * name.
     */
    private boolean dialogueTyping = false;

    private boolean fading = false;

    /**
     * Set once bossTimer passes 150 after a final boss dies. While set, the ship moves up 10 px
     * per frame instead of following input, and no shots are fired.
     */
    private boolean flyingOut = false;

    /**
     * Current stage, 1 to 3. Most per-stage tables are indexed with stage - 1, and
     * unloadStageAssets advances it.
     */
    private int stage;

    /**
     * Stage whose result screen is shown. It selects the row of the level banner on that screen,
     * because unloadStageAssets has already moved stage on by then.
     */
    private int prevStage = 0;

    /**
     * Counts frames in which the background scrolled.
     */
    private int scrollFrames = 0;

    /**
     * Frames since bossFight was set. Thresholds at 150 and 175 drive the fly-out and the end of
     * the stage.
     */
    private int bossTimer;

    /**
     * Selected entry, 0 to 5, of the main menu or the pause menu.
     */
    private int menuIndex = 0;

    /**
     * Direction of the sliding menu panel: menuX moves toward its open position while true and
     * back out while false, and the panel's action runs once it is fully out.
     */
    private boolean transitioning = false;

    /**
     * Index of the next schedule entry, which is also the row read from enemyMoves for the spawn.
     */
    private int scheduleIndex = 0;

    /**
     * Play frames counted against the schedule. It is also reused as a one-shot trigger: -1 is set
     * so the next increment yields 0 on the first frame of the result screen.
     */
    private int scheduleTime = 0;

    /**
     * Paired with the player's pickup effect flag to show the short upgrade animation after
     * collecting a weapon pickup.
     */
    private boolean pickupShown = false;

    /**
     * Set by paint when the ship's death animation ends. The pause menu then skips entry 0, and
     * the gameplay loop waits for resultAnim before opening the menu.
     */
    private boolean gameOver = false;

    /**
     * Set when a final boss dies. It stops the schedule and scrolling, and makes bossTimer run
     * toward the end of the stage.
     */
    private boolean bossFight = false;

    /**
     * Invulnerability window after a hit: every damage check skips the player while it is set.
     * paint clears it once hurtFlash passes 22.
     */
    private boolean hurt = false;

    /**
     * The singleton ship from PlayerShip.getInstance, set up in loadMainInterface step 40.
     */
    private PlayerShip player = null;

    private SpecialGauge special = null;

    /**
     * Fifteen enemies of mixed types, shared by all stages. They are hit against their whole
     * rectangle instead of part hitboxes.
     */
    private EnemySprite[] mixedEnemyArr = null;

    private SpritePool mixedEnemyPool = null;

    private BulletSprite[] playerBullets = null;

    private SpritePool playerBulletPool = null;

    private BulletSprite[] enemyBullets = null;

    private SpritePool enemyBulletPool = null;

    private BulletSprite[] explosions = null;

    private SpritePool explosionPool = null;

    private Pickup[] pickups = null;

    private SpritePool pickupPool = null;

    /**
     * One-slot array shared by all stages. loadStageAssets refills slot 0 with the current stage's
     * mid boss, and the unload paths dispose it but keep the array.
     */
    private EnemySprite[] midBossArr = new EnemySprite[1];

    private SpritePool midBossPool = null;

    /**
     * One-slot final boss array, handled like midBossArr.
     */
    private EnemySprite[] finalBossArr = new EnemySprite[1];

    private SpritePool finalBossPool = null;

    private EnemySprite[] battlePlaneArr = null;

    private SpritePool battlePlanePool = null;

    private EnemySprite[] attackPlaneArr = null;

    private SpritePool attackPlanePool = null;

    private EnemySprite[] towerArr = null;

    private SpritePool towerPool = null;

    private EnemySprite[] batPlaneArr = null;

    private SpritePool batPlanePool = null;

    private EnemySprite[] firePlaneArr = null;

    private SpritePool firePlanePool = null;

    /**
     * Frames since the last hit while hurt is set. paint uses it to blink the ship and to end the
     * hurt window.
     */
    private int hurtFlash = 0;

    /**
     * Schedule entries processed in this stage, counted even when no enemy could be spawned. It is
     * the divisor for accuracy on the result screen.
     */
    private int enemiesSpawned;

    private int enemiesKilled;

    /**
     * Percentage of scheduled enemies killed, worked out when the result screen opens.
     */
    private int accuracy;

    /**
     * Result score parts. killScore and bonusScore depend on accuracy, remaining hp and stage
     * number, and totalScore holds the score before they are added.
     */
    private int killScore;

    private int bonusScore;

    private int totalScore;

    /**
     * Frame counter raised once per game frame and reset to 0 after passing 65536. Blinking and
     * animation frames are derived from its remainders.
     */
    private int globalFrame = 0;

    /**
     * True while a mid boss from the schedule is alive. It makes the schedule loop over the stage
     * tables and shows the boss health bar.
     */
    private boolean midBossActive = false;

    /**
     * Set when a type 55 final boss spawns. paint clears it once the player's death animation
     * ends, and other classes read or clear it through the public methods.
     */
    private boolean bossActive = false;

    /**
     * True while a final boss attack is running. It makes the schedule loop over the boss tables
     * and shows the boss health bar.
     */
    private boolean bossAttackActive = false;

    /**
     * Set when the stage 3 final boss sequence ends. The result screen then returns to the main
     * menu instead of loading the next stage.
     */
    private boolean endingPending = false;

    /**
     * True only for frames in which the background advanced. Dead enemy bullets drift down 1 px on
     * those frames.
     */
    private boolean scrolling;

    /**
     * Track index that stopMusic last stopped; it is only printed.
     */
    private int lastMusicId = 0;

    /**
     * Index 1 holds sound on (1) or off (0). The sound setup screen, the menus and every audio
     * method check it.
     */
    private byte[] soundSettings = new byte[2];

    /**
     * Eight scores in descending order, kept by insertHighScore and persisted as eight ints in
     * record 1 of the "WDZJ" store.
     */
    private int[] highScores = new int[8];

    /**
     * Number of result lines revealed, capped at 11 when drawn. Pressing the key of mask 1 jumps
     * straight to 11.
     */
    private int resultStep;

    /**
     * Pool index of the most recent type 47 enemy. A following type 48 spawn links itself to that
     * enemy.
     */
    private int chainIndex = 0;

    private boolean running = false;

    /**
     * Set by hideNotify and by the exit prompt. It ends the inner frame loop of run until
     * showNotify clears it.
     */
    private boolean paused = false;

    private boolean exitRequested = false;

    /**
     * Temporary holder for loaded animation data. Every loader nulls it right after building the
     * sprites from it.
     */
    private AnimLoader loadedResource;

    /**
     * Chooses the loading pass run in state 10: 1 loads the main interface, 2 loads the current
     * stage, 3 unloads a stage back to the main menu. It also chooses the music started when
     * loading ends.
     */
    private int loadNextMode = 0;

    /**
     * Counts every seventh loading frame while loadCount is below 97.
     */
    private int loadFrame = 0;

    /**
     * Loading frames so far in state 10. The loader methods act only when it equals 10, 20, 40,
     * 60, 80, 90 or 100, so each asset group loads on its own frame.
     */
    private int loadCount;

    /**
     * Positions of the two mirrored loading-screen halves. They start at 0 and 120 and move apart
     * 6 px per frame once the loading screen starts to finish.
     */
    private int loadSlideX;

    private int loadSlideEnd;

    /**
     * Set by the last step of a loading pass. loadTimer then counts past 30 frames before state
     * switches to nextState.
     */
    private boolean loadingScreen = false;

    private int loadTimer = 0;

    private Image[] loadingImages = new Image[5];

    private AnimSprite uiSprite = null;

    private AnimSprite dialogueSprite = null;

    /**
     * Stream used by the resource readers; loadTimeShowData nulls it after reading.
     */
    private InputStream resourceStream = null;

    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Image slots indexed by fixed numbers across the class. Some slots alias others, for example
     * 48 and 49 both refer to the image in 47.
     */
    private Image[] stageImages = new Image[228];

    private AnimSprite explosionAnim = null;

    private Image letterImage;

    private Image[] hudIcons = new Image[2];

    private Image hudImage = null;

    private Image[] bossEffectImages = new Image[2];

    private Image[] rayImages = new Image[4];

    private Image[] fireImages = new Image[4];

    private Image bossBeamImage = null;

    private Image antEffectImage = null;

    private Image bossBulletImage = null;

    private Image midBossBulletImage = null;

    private Image bossMissileImage = null;

    private AnimSprite[] bossEffectAnims = new AnimSprite[2];

    private AnimSprite waveAnim = null;

    private Image laserHitImage = null;

    private Image fireBombImage = null;

    private Image helpImage = null;

    private boolean helpShown = false;

    private Image[] titleImages = new Image[2];

    private Image[] settingImages = new Image[2];

    private Image levelImage = null;

    private Image[] rankImages = new Image[2];

    private byte rankFrame = 0;

    private AnimSprite menuCursor = null;

    private Image menuBackground = null;

    private AnimSprite okAnim = null;

    private AnimSprite cancelAnim = null;

    private Image okCancelImage = null;

    private boolean okShown = false;

    private boolean cancelShown = false;

    private Image[] menuFontImages = new Image[3];

    private Image[] menuImages = new Image[6];

    /**
     * X position of the sliding menu panel. -200 is fully off to the left for the main menu
     * panels, and 440 is off to the right for the pause menu.
     */
    private int menuX = -200;

    /**
     * First option the pause menu lists. It is 1 after game over, so entry 0 is not drawn.
     */
    private int menuFocusIndex = 0;

    private int introFrame = 0;

    /**
     * When set, a flash image sweeps across the main menu screen image 3 px per frame.
     */
    private boolean introScroll = false;

    private int introScrollX = 0;

    private AnimSprite resultAnim = null;

    /**
     * Set when a boss dies. paint then shakes the view and fills the screen on every fourth shake
     * step; it is cleared in onBossKilled and resetEffects.
     */
    private boolean screenFlash = false;

    /**
     * Created while the class initializes, so the constructor's resource loading runs at that
     * point.
     */
    private static BattleCanvas instance = new BattleCanvas();

    /**
     * Pixels the story or ending text has scrolled up, 2 per frame.
     */
    private int scrollOffset = 0;

    /**
     * Five 240x40 translucent images drawn from y 60 to 260 over scrolling text, built by
     * buildFadeBands.
     */
    private Image[] fadeBands = new Image[5];

    private Image bgImage = null;

    private Thread gameThread;

    private int bgScroll = 0;

    /**
     * Vertical scroll value given to StageHud. It drops by 1 on every scrolling play frame.
     */
    private int stageScroll;

    /**
     * Coordinate tables computed once in the constructor by GfxUtil.curveX and curveY and handed
     * out to other classes through the getters.
     */
    private int[] bulletAtlasX;

    private int[] bulletAtlasY;

    /**
     * Bits ORed in by keyPressed on the UI thread since the last frame. run copies them to
     * keyPressedMask and clears them under the same lock.
     */
    private int keyDownMask;

    /**
     * Bits ORed in by keyReleased since the last frame, handled like keyDownMask.
     */
    private int keyUpMask;

    /**
     * Per-frame snapshots read by isKeyPressed, isKeyReleased and isKeyHeld. hideNotify zeroes all
     * five masks so no stale key survives a pause.
     */
    private int keyPressedMask;

    private int keyReleasedMask;

    private int keyHeldMask;

    /**
     * One row per schedule entry, loaded from a "/MoveN.dat" resource. Byte 3 of a row is the
     * enemy type the spawn switch dispatches on, and the whole row is passed to EnemySprite.init.
     */
    public static byte[][] enemyMoves = null;

    /**
     * Tags the stage whose move data is in enemyMoves: 1 after loading stage 1 and 16 after stage
     * 2. loadStageAssets skips reloading when the tag matches the current stage.
     */
    private byte enemyMoveKey = 0;

    private boolean finalBossDefeated = false;

    /**
     * Nokia DirectGraphics wrapper of the current paint Graphics, refreshed at the start of every
     * paint. It is used for horizontally flipped drawing.
     */
    private DirectGraphics directGraphics;

    /**
     * Eight x,y offsets in pixels. paint translates the view by entry shakeIndex % 8 while a bomb
     * hits or the screen flashes.
     */
    private byte[][] shakeTable = {{0, -4}, {0, 0}, {4, 0}, {0, 0}, {0, 4}, {0, 0}, {-4, 0}, {0, 0}};

    private byte shakeIndex = 0;

    private boolean screenShake = false;

    private int bossBarFrame = 0;

    /**
     * Boss health bar length derived from the boss hp in paint. It is scaled by 123/120 for the
     * clip width.
     */
    private int bossBarWidth;

    /**
     * Enemy bullet pool size for the current stage, set in loadStageAssets step 100.
     */
    private int enemyBulletCount = 0;

    static {
        String[] menuLabels = {"\u7ee7\u7eed", "\u91cd\u65b0\u5f00\u59cb", "\u8bfb\u53d6", "\u8bf4\u660e",
                "\u9ad8\u5206\u699c", "\u9009\u9879", "\u5173\u4e8e", "\u9000\u51fa"};
        String[] difficultyLabels = {"EASY MODE", "HARD MODE"};
        String[] stageLabels = {"\u83dc\u5355", "\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173"};
        String[] optionOnLabels = {"\u9009\u9879", "\u58f0\u97f3 \u5f00"};
        String[] optionOffLabels = {"\u9009\u9879", "\u58f0\u97f3 \u5173"};
        String[] soundToggleLabels = {"\u58f0\u97f3 \u5173", "\u58f0\u97f3 \u5f00"};
    }

    public static BattleCanvas getInstance() {
        return instance;
    }

    /**
     * Sets the flag regardless of the argument. The gameplay loop then handles the dialogue and
     * skips the rest of the frame until all lines are done.
     */
    public final void showDialogue(boolean unused) {
        dialogueShown = true;
    }

    public final AnimSprite getDialogueSprite() {
        return dialogueSprite;
    }

    public final boolean isBossActive() {
        return bossActive;
    }

    /**
     * Clears the flag regardless of the argument.
     */
    public final void clearBossActive(boolean unused) {
        bossActive = false;
    }

    public final int[] getBulletAtlasX() {
        return bulletAtlasX;
    }

    public final int[] getBulletAtlasY() {
        return bulletAtlasY;
    }

    public final void setStageScroll(int scroll) {
        stageScroll = scroll;
    }

    public final SpritePool getPickupPool() {
        return pickupPool;
    }

    /**
     * Advances uiSprite by one step on every call, so its animation speed follows the paint rate.
     */
    private void drawMenuBackground(Graphics graphics) {
        graphics.drawImage(menuBackground, 0, 0, 20);
        uiSprite.update();
        uiSprite.draw(graphics);
    }

    public final int getStage() {
        return stage;
    }

    public final boolean isBossFight() {
        return bossFight;
    }

    public final int getScheduleTime() {
        return scheduleTime;
    }

    public final SpritePool getEnemyBulletPool() {
        return enemyBulletPool;
    }

    public final boolean isBossAttackActive() {
        return bossAttackActive;
    }

    public final boolean isMidBossActive() {
        return midBossActive;
    }

    public final int getScheduleIndex() {
        return scheduleIndex;
    }

    /**
     * Synchronized with the snapshot block in run, so a key event cannot be lost between run
     * copying a mask and clearing it. Bits only accumulate until the next frame.
     */
    private synchronized void setKeyMask(int keyMask, boolean down) {
        if (down) {
            keyDownMask |= keyMask;
            return;
        }
        keyUpMask |= keyMask;
    }

    /**
     * True only when every bit of keyMask is set in this frame's snapshot, so a mask with several
     * bits needs all of those keys in the same frame.
     */
    final boolean isKeyPressed(int keyMask) {
        if ((keyPressedMask & keyMask) == keyMask) {
            return true;
        }

        return false;
    }

    /**
     * Tests this frame's release snapshot the same way isKeyPressed tests presses.
     */
    final boolean isKeyReleased(int keyMask) {
        if ((keyReleasedMask & keyMask) == keyMask) {
            return true;
        }

        return false;
    }

    /**
     * Tests the held mask, which run keeps set from a press until the matching release.
     */
    final boolean isKeyHeld(int keyMask) {
        if ((keyHeldMask & keyMask) == keyMask) {
            return true;
        }

        return false;
    }

    /**
     * Runs when a stage 1 or 2 result screen opens. It frees that stage's images and enemy pools
     * and moves stage to the next number, so the following loadStageAssets pass loads the new
     * stage. For stage 3 only the HUD and image 87 are released.
     */
    private void unloadStageAssets() {
        StageHud.release();
        stageImages[87] = null;

        switch (stage) {
            case 1:
                stageImages[88] = null;
                stageImages[89] = null;
                stageImages[101] = null;
                stageImages[102] = null;
                stageImages[171] = null;
                stageImages[172] = null;
                stageImages[173] = null;
                stageImages[174] = null;
                stageImages[175] = null;
                stageImages[176] = null;
                fireBombImage = null;
                battlePlanePool.dispose();
                battlePlanePool = null;

                // The loop bounds match the array sizes created in loadStageAssets step 80: six
                // battle planes, six attack planes, twelve towers and four fire planes.
                for (int idx = 0; idx < 6; idx++) {
                    battlePlaneArr[idx].dispose();
                    battlePlaneArr[idx] = null;
                }

                attackPlanePool.dispose();
                attackPlanePool = null;

                for (int idx = 0; idx < 6; idx++) {
                    attackPlaneArr[idx].dispose();
                    attackPlaneArr[idx] = null;
                }

                midBossPool.dispose();
                midBossPool = null;
                // The boss sprites are disposed but the one-slot arrays are kept, because
                // loadStageAssets puts a new sprite in slot 0.
                midBossArr[0].dispose();
                finalBossPool.dispose();
                finalBossPool = null;
                finalBossArr[0].dispose();
                // prevStage keeps the finished stage for the result banner before stage moves on.
                prevStage = stage;
                stage = 2;
                break;

            case 2:
                for (int idx = 0; idx < 4; idx++) {
                    fireImages[idx] = null;
                }

                attackPlanePool.dispose();
                attackPlanePool = null;

                for (int idx = 0; idx < 6; idx++) {
                    attackPlaneArr[idx].dispose();
                    attackPlaneArr[idx] = null;
                }

                towerPool.dispose();
                towerPool = null;

                for (int idx = 0; idx < 12; idx++) {
                    towerArr[idx].dispose();
                    towerArr[idx] = null;
                }

                firePlanePool.dispose();
                firePlanePool = null;

                for (int idx = 0; idx < 4; idx++) {
                    firePlaneArr[idx].dispose();
                    firePlaneArr[idx] = null;
                }

                midBossPool.dispose();
                midBossPool = null;
                midBossArr[0].dispose();
                finalBossPool.dispose();
                finalBossPool = null;
                finalBossArr[0].dispose();
                prevStage = stage;
                stage = 3;
                break;

            default:
                break;
        }

        // Requests a collection right away so the freed images and pools can be reclaimed before
        // the next stage is loaded.
        System.gc();
    }

    /**
     * Loading pass for loadNextMode 3, which leaves play for the main menu. It follows the same
     * loadCount steps as the loaders: 20 frees the HUD, 40 stage images, 60 enemy pools and shared
     * pools, 80 bosses and text, and 100 rebuilds the menu cursor and hands over to state 2.
     */
    private void unloadModeImages() {
        switch (loadCount) {
            case 20:
                StageHud.release();
                stageImages[87] = null;
                return;

            // Frees the images that loadStageAssets step 40 loaded for the same stage.
            case 40:
                switch (stage) {
                    case 1:
                        stageImages[88] = null;
                        stageImages[89] = null;
                        stageImages[101] = null;
                        stageImages[102] = null;
                        stageImages[171] = null;
                        stageImages[172] = null;
                        stageImages[173] = null;
                        stageImages[174] = null;
                        stageImages[175] = null;
                        stageImages[176] = null;
                        fireBombImage = null;
                        return;

                    case 2:
                        for (int idx = 0; idx < 4; idx++) {
                            fireImages[idx] = null;
                        }
                        return;

                    case 3:
                        bossBeamImage = null;
                        stageImages[129] = null;
                        stageImages[130] = null;
                        stageImages[143] = null;
                        stageImages[144] = null;
                        stageImages[145] = null;
                        stageImages[146] = null;
                        antEffectImage = null;
                        break;

                    default:
                        break;
                }
                return;

            // Frees the stage's regular enemy pools, then empties the pools shared by all stages
            // so nothing from play is still active when a stage is loaded again.
            case 60:
                switch (stage) {
                    case 1:
                        battlePlanePool.dispose();
                        battlePlanePool = null;

                        for (int idx = 0; idx < 6; idx++) {
                            battlePlaneArr[idx].dispose();
                            battlePlaneArr[idx] = null;
                        }

                        attackPlanePool.dispose();
                        attackPlanePool = null;

                        for (int idx = 0; idx < 6; idx++) {
                            attackPlaneArr[idx].dispose();
                            attackPlaneArr[idx] = null;
                        }
                        break;

                    case 2:
                        towerPool.dispose();
                        towerPool = null;

                        for (int idx = 0; idx < 12; idx++) {
                            towerArr[idx].dispose();
                            towerArr[idx] = null;
                        }

                        attackPlanePool.dispose();
                        attackPlanePool = null;

                        for (int idx = 0; idx < 6; idx++) {
                            attackPlaneArr[idx].dispose();
                            attackPlaneArr[idx] = null;
                        }

                        firePlanePool.dispose();
                        firePlanePool = null;

                        for (int idx = 0; idx < 4; idx++) {
                            firePlaneArr[idx].dispose();
                            firePlaneArr[idx] = null;
                        }
                        break;

                    case 3:
                        batPlanePool.dispose();
                        batPlanePool = null;

                        for (int idx = 0; idx < 8; idx++) {
                            batPlaneArr[idx].dispose();
                            batPlaneArr[idx] = null;
                        }

                        bossEffectAnims[0] = null;
                        bossEffectAnims[1] = null;
                        waveAnim = null;
                        break;

                    default:
                        break;
                }

                // Clears the shared pools rather than disposing them, since they are created once
                // in loadMainInterface and reused by every stage.
                mixedEnemyPool.clear();
                pickupPool.clear();
                explosionPool.clear();
                playerBulletPool.clear();
                special.stop();
                return;

            case 80:
                midBossPool.dispose();
                midBossPool = null;
                midBossArr[0].dispose();
                finalBossPool.dispose();
                finalBossPool = null;
                finalBossArr[0].dispose();
                // Prepares the story lines and fade bands for the story scroll, which finishStory
                // had discarded.
                textLines = wrapText(smallFont,
                        "\u5854\u897f\u4e9a906\u5e74\uff0c\u9b54\u65cf\u8fbe\u5230\u4e86\u9f0e\u76db\u65f6\u671f\uff0c\u5b83\u4eec\u4e0d\u6ee1\u8db3\u8eab\u5904\u4e16\u754c\u7684\u8fb9\u7f18\uff0c\u751f\u6d3b\u5728\u9634\u6697\u7684\u73af\u5883\u91cc\u3002\u7ec8\u4e8e\u9b54\u65cf\u53d1\u8d77\u4e86\u4e00\u573a\u4fb5\u7565\u6218\u4e89\uff0c\u8bd5\u56fe\u5360\u9886\u4eba\u7c7b\u7684\u9886\u571f\u3002\u4e9a\u65af\u7279\u738b\u56fd\u6d3e\u51fa\u6700\u4f18\u79c0\u7684\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u72ec\u81ea\u524d\u5f80\u6218\u573a\uff0c\u5c06\u4fb5\u7565\u8005\u51fb\u9000\u5e76\u8d76\u51fa\u4e9a\u65af\u7279\u738b\u56fd\uff0c\u8fd8\u4eba\u4eec\u5e73\u9759\u7684\u751f\u6d3b\uff0c\u6062\u590d\u4e16\u754c\u548c\u5e73\uff01\u672c\u6e38\u620f\u8bb2\u8ff0\u4e86\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u51fb\u9000\u4fb5\u7565\u8005\u7684\u6545\u4e8b\u3002",
                        180);
                buildFadeBands();
                return;

            case 100:
                // Sound effects 1 and 2 are only needed in play. Effect 0 stays loaded for menu
                // prompts.
                closeSoundEffect(1);
                closeSoundEffect(2);
                System.gc();

                try {
                    // The menu cursor is loaded again because loadStageAssets step 20 set it to
                    // null.
                    loadedResource = AnimLoader.load("/menu.anu", true, ImageLoader.shared());
                } catch (Exception e) {
                    System.out.println("load menu sprite error!!!!!");
                }

                menuCursor = new AnimSprite(loadedResource, 120, 160);
                loadedResource = null;
                setupMenuCursor();
                // Puts the stage flags and the ship back to a fresh state so a later start from
                // the menu begins cleanly.
                resetStageState();
                player.reset();
                menuX = -200;
                endingPending = false;
                // Sets loadingScreen with nextState 2, so state 10 finishes its 30-frame closing
                // animation and then shows the main menu.
                loadingScreen = true;
                nextState = 2;
                introScroll = false;
                introFrame = 0;
                introScrollX = 0;
                break;

            default:
                break;
        }
    }

    /**
     * Loading pass for loadNextMode 2: step 20 the HUD and result animation, 40 the stage images,
     * 60 stage-specific extras, 80 the stage's enemy and boss pools, and 100 the move data, enemy
     * bullet pool and sounds before handing over to state 3. An exception ends only the current
     * step.
     */
    private void loadStageAssets() {
        try {
            switch (loadCount) {
                case 20:
                    // The main menu cursor is not needed during play; unloadModeImages loads it
                    // again at step 100.
                    menuCursor = null;
                    StageHud.loadStage(stage);
                    StageHud.setScroll(0, stageScroll);
                    loadedResource = AnimLoader.load("/result.anu", true, ImageLoader.shared());
                    resultAnim = new AnimSprite(loadedResource, 120, 160);
                    loadedResource = null;
                    return;

                case 40:
                    // Image 87, used by type 29 enemies, is loaded for every stage.
                    stageImages[87] = Image.createImage("/040101.png");
                    switch (stage) {
                        case 1:
                            stageImages[88] = Image.createImage("/040201_a.png");
                            stageImages[89] = Image.createImage("/040201_b.png");
                            stageImages[101] = Image.createImage("/040901.png");
                            stageImages[102] = Image.createImage("/040902.png");
                            stageImages[171] = Image.createImage("/r11.png");
                            stageImages[172] = Image.createImage("/r12.png");
                            stageImages[173] = Image.createImage("/r13.png");
                            stageImages[174] = Image.createImage("/r14.png");
                            stageImages[175] = Image.createImage("/r15.png");
                            stageImages[176] = Image.createImage("/r16.png");
                            return;

                        case 2:
                            for (int idx = 0; idx < 4; idx++) {
                                fireImages[idx] = Image.createImage(
                                        "/fire0" + (idx + 1) + ".png");
                            }
                            return;

                        case 3:
                            bossBeamImage = ImageLoader.load("/060401.png");
                            stageImages[129] = Image.createImage("/060501.png");
                            stageImages[130] = Image.createImage("/060503.png");
                            stageImages[143] = Image.createImage("/061001.png");
                            stageImages[144] = Image.createImage("/061002.png");
                            stageImages[145] = Image.createImage("/061101.png");
                            stageImages[146] = Image.createImage("/061102.png");
                            return;

                        default:
                            return;
                    }

                case 60:
                    switch (stage) {
                        case 1:
                            // Tints image 88 with 0xFFFFFF through GfxUtil.tint; drawEnemies uses
                            // the copy as the flash overlay for types 21, 22, 30 and 31.
                            fireBombImage = GfxUtil.tint(stageImages[88], 16777215);
                            helpImage = ImageLoader.load("/helpInfo.png");
                            titleImages[1] = ImageLoader.load("/titleOk.png");
                            // Only stage 1 shows the help overlay. The gameplay loop then does
                            // nothing else until a key of mask 1, 4 or 2048 closes it.
                            helpShown = true;
                            return;

                        case 2:
                            return;

                        case 3:
                            antEffectImage = ImageLoader.load("/antEff.png");
                            break;

                        default:
                            break;
                    }
                    return;

                case 80:
                    switch (stage) {
                        case 1:
                            // Each enemy kind gets a fixed array of EnemySprite objects that share
                            // one loaded animation, wrapped in a SpritePool. The spawn code
                            // obtains from these pools and the unload paths dispose them.
                            battlePlaneArr = new EnemySprite[6];
                            loadedResource = AnimLoader.load("/battlePlane.anu", true, ImageLoader.shared());

                            for (int idx = 0; idx < 6; idx++) {
                                battlePlaneArr[idx] = new EnemySprite();
                                battlePlaneArr[idx].setAnimation(loadedResource);
                            }

                            battlePlanePool = new SpritePool(battlePlaneArr);
                            loadedResource = null;
                            attackPlaneArr = new EnemySprite[6];
                            loadedResource = AnimLoader.load("/attackPlane.anu", false, ImageLoader.shared());

                            for (int idx = 0; idx < 6; idx++) {
                                attackPlaneArr[idx] = new EnemySprite();
                                attackPlaneArr[idx].setAnimation(loadedResource);
                            }

                            attackPlanePool = new SpritePool(attackPlaneArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/firstMiddleBoss.anu", true, ImageLoader.shared());
                            midBossArr[0] = new EnemySprite();
                            midBossArr[0].setAnimation(loadedResource);
                            midBossPool = new SpritePool(midBossArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/firstFinalBoss.anu", false, ImageLoader.shared());
                            finalBossArr[0] = new EnemySprite();
                            finalBossArr[0].setAnimation(loadedResource);
                            finalBossPool = new SpritePool(finalBossArr);
                            loadedResource = null;
                            return;

                        case 2:
                            towerArr = new EnemySprite[12];
                            loadedResource = AnimLoader.load("/tower.anu", false, ImageLoader.shared());

                            for (int idx = 0; idx < 12; idx++) {
                                towerArr[idx] = new EnemySprite();
                                towerArr[idx].setAnimation(loadedResource);
                            }

                            towerPool = new SpritePool(towerArr);
                            loadedResource = null;
                            attackPlaneArr = new EnemySprite[6];
                            loadedResource = AnimLoader.load("/attackPlane.anu", false, ImageLoader.shared());

                            for (int idx = 0; idx < 6; idx++) {
                                attackPlaneArr[idx] = new EnemySprite();
                                attackPlaneArr[idx].setAnimation(loadedResource);
                            }

                            attackPlanePool = new SpritePool(attackPlaneArr);
                            loadedResource = null;
                            firePlaneArr = new EnemySprite[4];
                            loadedResource = AnimLoader.load("/firePlane.anu", false, ImageLoader.shared());

                            for (int idx = 0; idx < 4; idx++) {
                                firePlaneArr[idx] = new EnemySprite();
                                firePlaneArr[idx].setAnimation(loadedResource);
                            }

                            firePlanePool = new SpritePool(firePlaneArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/secMidBoss.anu", false, ImageLoader.shared());
                            midBossArr[0] = new EnemySprite();
                            midBossArr[0].setAnimation(loadedResource);
                            midBossPool = new SpritePool(midBossArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/secFinalBoss.anu", true, ImageLoader.shared());
                            finalBossArr[0] = new EnemySprite();
                            finalBossArr[0].setAnimation(loadedResource);
                            finalBossPool = new SpritePool(finalBossArr);
                            loadedResource = null;
                            return;

                        case 3:
                            batPlaneArr = new EnemySprite[8];
                            loadedResource = AnimLoader.load("/batPlane.anu", true, ImageLoader.shared());

                            for (int idx = 0; idx < 8; idx++) {
                                batPlaneArr[idx] = new EnemySprite();
                                batPlaneArr[idx].setAnimation(loadedResource);
                            }

                            batPlanePool = new SpritePool(batPlaneArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/trdMidBoss.anu", true, ImageLoader.shared());
                            midBossArr[0] = new EnemySprite();
                            midBossArr[0].setAnimation(loadedResource);
                            midBossPool = new SpritePool(midBossArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/bossEffect2.anu", true, ImageLoader.shared());
                            // Both boss effect sprites share one loaded animation; drawBossEffects
                            // positions them on either side of a boss.
                            bossEffectAnims[0] = new AnimSprite(loadedResource, 0, 0);
                            bossEffectAnims[1] = new AnimSprite(loadedResource, 0, 0);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/trdFinalBoss.anu", true, ImageLoader.shared());
                            finalBossArr[0] = new EnemySprite();
                            finalBossArr[0].setAnimation(loadedResource);
                            finalBossPool = new SpritePool(finalBossArr);
                            loadedResource = null;
                            loadedResource = AnimLoader.load("/wave.anu", true, ImageLoader.shared());
                            waveAnim = new AnimSprite(loadedResource, 0, 0);
                            waveAnim.setAction(0);
                            waveAnim.setLoop(0);
                            loadedResource = null;
                            break;

                        default:
                            break;
                    }
                    return;

                case 100:
                    // The move data is only reloaded when it does not belong to the current stage.
                    if ((enemyMoveKey != 1 || stage != 1)
                            && (enemyMoveKey != 16 || stage != 2)
                            && (enemyMoveKey != 256 || stage != 3)) {
                        enemyMoves = null;
                        // Row count per stage comes from GameConfig.enemyMoveRows. The file is
                        // "/Move" + (stage + 3) + ".dat", so stage 1 reads "/Move4.dat".
                        enemyMoves = new byte[GameConfig.enemyMoveRows[stage - 1]][];

                        try {
                            loadEnemyMoveData("/Move" + (stage + 3) + ".dat",
                                    enemyMoves, GameConfig.enemyMoveRows[stage - 1]);
                        } catch (Exception e) {
                            System.out.println("Error setEnemyMove:");
                        }

                        // Stores the stage tag that the check above compares on the next stage
                        // load.
                        if (stage == 1) {
                            enemyMoveKey = 1;
                        } else if (stage == 2) {
                            enemyMoveKey = 16;
                        } else if (stage == 3) {
                            enemyMoveKey = 0;
                        }

                        System.gc();
                    }

                    // Resets the schedule and boss flags so the new stage starts at schedule entry
                    // 0.
                    resetStageState();
                    pickupPool.clear();

                    switch (stage) {
                        case 1:
                        case 2:
                            // Stages 1 and 2 get 40 enemy bullets and stage 3 gets 80; a new pool
                            // replaces the previous stage's pool each time.
                            enemyBulletCount = 40;
                            break;

                        case 3:
                            enemyBulletCount = 80;
                            break;

                        default:
                            break;
                    }

                    enemyBullets = new BulletSprite[enemyBulletCount];

                    for (int idx = 0; idx < enemyBulletCount; idx++) {
                        enemyBullets[idx] = new BulletSprite();
                    }

                    enemyBulletPool = new SpritePool(enemyBullets);
                    // Each call does nothing when sound is off or the effect is already loaded.
                    loadSoundEffect(0);
                    loadSoundEffect(1);
                    loadSoundEffect(2);
                    // Stops the menu music here. State 10 starts the stage track with playMusic(1)
                    // when loading ends, because loadNextMode is 2.
                    stopMusic();
                    loadingScreen = true;
                    finalBossDefeated = false;
                    // Play (state 3) begins once state 10 has counted 30 more frames after this
                    // step.
                    nextState = 3;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("load...stage..error!!!!!");
        }
    }

    /**
     * Resets the per-stage counters and flags shared by the schedule, the boss logic and the
     * result screen. The callers, not this method, clear the pools.
     */
    private void resetStageState() {
        scrollFrames = 0;
        scheduleIndex = 0;
        scheduleTime = 0;
        enemiesSpawned = 0;
        enemiesKilled = 0;
        bossTimer = 0;
        midBossActive = false;
        bossAttackActive = false;
        pickupShown = false;
        gameOver = false;
        bossFight = false;
        hurt = false;
        player.setPickupEffect(false);
    }

    /**
     * Loading pass for loadNextMode 1, run once after the sound setup screen. It builds the HUD,
     * schedule data, saved scores, ship, shared images and shared pools, then hands over to the
     * title screen (state 11) at step 100.
     */
    private void loadMainInterface() {
        try {
            switch (loadCount) {
                case 10:
                    StageHud.init();
                    // Splits the schedule by GameConfig.scheduleBounds: bounds[1] entries for
                    // stage 1, bounds[2] - bounds[1] for stage 2, and bounds[0] - bounds[2] for
                    // stage 3. With bounds {300, 100, 220} the rows would hold 100, 120 and 80
                    // entries.
                    timeShowData[0] = new short[GameConfig.scheduleBounds[1]];
                    timeShowData[1] = new short[GameConfig.scheduleBounds[2] - GameConfig.scheduleBounds[1]];
                    timeShowData[2] = new short[GameConfig.scheduleBounds[0] - GameConfig.scheduleBounds[2]];

                    try {
                        // Record 1 of store "WDZJ" holds the eight scores as ints. An empty store
                        // gives all zeros, and any error leaves the array as it was.
                        RecordStore rs = RecordStore.openRecordStore("WDZJ", true);
                        System.out.println(rs.getNumRecords());
                        if (rs.getNumRecords() > 0) {
                            ByteArrayInputStream byteArrayInputStream =
                                    new ByteArrayInputStream(rs.getRecord(1));
                            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                            System.out.println("loadData");
                            for (int idx = 0; idx < 8; idx++) {
                                highScores[idx] = dataInputStream.readInt();
                            }
                            dataInputStream.close();
                            byteArrayInputStream.close();
                        } else {
                            for (int idx = 0; idx < 8; idx++) {
                                highScores[idx] = 0;
                            }
                        }
                        rs.closeRecordStore();
                    } catch (Exception e) {
                        System.out.println("loadData..error!!!!");
                    }

                    loadSoundEffect(0);
                    return;

                case 20:
                    loadTimeShowData("/TIME_SHOW.dat", timeShowData);
                    mixedEnemyArr = new EnemySprite[15];

                    for (int idx = 0; idx < 15; idx++) {
                        mixedEnemyArr[idx] = new EnemySprite();
                    }

                    mixedEnemyPool = new SpritePool(mixedEnemyArr);
                    loadedResource = AnimLoader.load("/dialogue.anu", false, ImageLoader.shared());
                    dialogueSprite = new AnimSprite(loadedResource, 120, 160);
                    dialogueSprite.setAction(0);
                    loadedResource = null;
                    return;

                case 40:
                    player = PlayerShip.getInstance();
                    loadedResource = AnimLoader.load("/aircraft.anu", false, ImageLoader.shared());
                    player.setAnimation(loadedResource);
                    player.applyAction(player.getDefaultAction());
                    player.init();
                    loadedResource = null;
                    return;

                case 60:
                    // Several slots are made aliases of others, so code that picks an image by
                    // slot number finds the same Image under more than one index.
                    stageImages[12] = Image.createImage("/001001.png");
                    stageImages[10] = Image.createImage("/001003.png");
                    stageImages[13] = Image.createImage("/001103.png");
                    stageImages[16] = Image.createImage("/001203.png");
                    stageImages[32] = Image.createImage("/002001.png");
                    stageImages[33] = Image.createImage("/002002.png");
                    stageImages[45] = Image.createImage("/003101.png");
                    stageImages[46] = Image.createImage("/003102.png");
                    stageImages[47] = Image.createImage("/003103.png");
                    stageImages[39] = Image.createImage("/002101.png");
                    stageImages[48] = stageImages[47];
                    stageImages[226] = stageImages[225];
                    stageImages[49] = stageImages[47];
                    stageImages[227] = stageImages[225];
                    stageImages[19] = stageImages[20];
                    stageImages[38] = stageImages[39];
                    stageImages[40] = stageImages[39];
                    stageImages[42] = stageImages[41];
                    stageImages[44] = stageImages[43];
                    special = SpecialGauge.getInstance();
                    special.init();
                    // The ship's death explosion has its own sprite. Enemy explosions use fifteen
                    // pooled BulletSprites that share one animation.
                    loadedResource = AnimLoader.load("/explosion.anu", false, ImageLoader.shared());
                    explosionAnim = new AnimSprite(loadedResource, 0, 0);
                    explosionAnim.setAction(0);
                    loadedResource = null;
                    loadedResource = AnimLoader.load("/emyExplosion.anu", false, ImageLoader.shared());
                    explosions = new BulletSprite[15];

                    for (int idx = 0; idx < 15; idx++) {
                        explosions[idx] = new BulletSprite();
                        explosions[idx].setAnimation(loadedResource);
                    }

                    explosionPool = new SpritePool(explosions);
                    loadedResource = null;
                    stageImages[61] = Image.createImage("/006001.png");
                    laserHitImage = ImageLoader.load("/laserHit.png");
                    stageImages[75] = Image.createImage("/011001.png");
                    stageImages[76] = Image.createImage("/011201.png");
                    bossEffectImages[0] = ImageLoader.load("/finalBossEffect.png");
                    bossEffectImages[1] = ImageLoader.load("/finalBossEffect1.png");

                    for (int idx = 0; idx < 4; idx++) {
                        rayImages[idx] = ImageLoader.load("/bRay" + idx + ".png");
                    }

                    bossBulletImage = ImageLoader.load("/bossB.png");
                    midBossBulletImage = ImageLoader.load("/midBossB.png");
                    bossMissileImage = ImageLoader.load("/bossM.png");
                    return;

                case 80:
                    stageImages[51] = Image.createImage("/004101.png");
                    stageImages[52] = Image.createImage("/004102.png");
                    levelImage = ImageLoader.load("/level.png");

                    // The loop body runs once, for idx 0, and loads "/004301.png" into
                    // hudIcons[0].
                    for (int idx = 0; idx <= 0; idx++) {
                        hudIcons[idx] = Image.createImage("/00430" + (idx + 1) + ".png");
                    }

                    hudImage = ImageLoader.load("/gameUi.png");
                    stageImages[57] = Image.createImage("/004501.png");
                    stageImages[58] = Image.createImage("/004502.png");
                    menuFontImages[0] = Image.createImage("/menuFont.png");
                    menuFontImages[1] = Image.createImage("/cMenuFont.png");
                    menuFontImages[2] = ImageLoader.load("/musicFont.png");
                    menuImages[0] = ImageLoader.load("/mahFrm.png");
                    menuImages[1] = ImageLoader.load("/menuB.png");
                    menuImages[2] = ImageLoader.load("/menuArr.png");
                    menuImages[3] = ImageLoader.load("/showScreen.png");
                    menuImages[4] = ImageLoader.load("/menuflash.png");
                    menuImages[5] = ImageLoader.load("/arr.png");
                    loadedResource = AnimLoader.load("/menu.anu", true, ImageLoader.shared());
                    menuCursor = new AnimSprite(loadedResource, 120, 160);
                    loadedResource = null;
                    setupMenuCursor();
                    menuBackground = ImageLoader.load("/menuBackGround.png");
                    okCancelImage = ImageLoader.load("/okCancel.png");
                    loadedResource = AnimLoader.load("/lrsoft.anu", false, ImageLoader.shared());
                    okAnim = new AnimSprite(loadedResource, 120, 160);
                    cancelAnim = new AnimSprite(loadedResource, 120, 160);
                    loadedResource = null;
                    return;

                case 90:
                    // Twenty-five player bullets and five pickups, created once and reused by
                    // every stage.
                    playerBullets = new BulletSprite[25];

                    for (int idx = 0; idx < 25; idx++) {
                        playerBullets[idx] = new BulletSprite();
                    }

                    playerBulletPool = new SpritePool(playerBullets);
                    pickups = new Pickup[5];

                    for (int idx = 0; idx < 5; idx++) {
                        pickups[idx] = new Pickup();
                    }

                    pickupPool = new SpritePool(pickups);
                    buildFadeBands();
                    return;

                case 100:
                    // The last step sets loadingScreen and nextState 11, so state 10 closes the
                    // loading screen and shows the title.
                    loadingScreen = true;
                    nextState = 11;
                    System.out.println("here!!!!!");
                    return;

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("loadMianInterFace..error!!!!!");
        }
    }

    /**
     * Puts the menu cursor at action 0, frame 4, with loop -1, which is its resting pose before
     * any menu movement.
     */
    private void setupMenuCursor() {
        menuCursor.setAction(0);
        menuCursor.setLoop(-1);
        menuCursor.setFrame(4);
    }

    /**
     * Does nothing while sound is off. A different track closes the old player and loads the new
     * one, while the same track is restarted on the existing player. Track 1 appends the stage, so
     * stage 2 loads "/stage2.mid". Tracks 0 to 2 get a loop count of 255 and tracks 3 and 4 play
     * once. Exceptions are ignored.
     */
    private void playMusic(int trackIndex) {
        if (soundSettings[1] != 1) {
            return;
        }
        try {
            if (musicId != trackIndex) {
                stopMusic();
                InputStream audioStream;
                if (trackIndex == 1) {
                    audioStream = getClass().getResourceAsStream(
                            "/" + musicNames[trackIndex] + stage + ".mid");
                } else {
                    audioStream = getClass().getResourceAsStream(
                            "/" + musicNames[trackIndex] + ".mid");
                }
                bgmPlayer = Manager.createPlayer(audioStream, "audio/midi");
                musicId = trackIndex;
            }

            if (musicId < 3) {
                bgmPlayer.setLoopCount(255);
            } else {
                bgmPlayer.setLoopCount(1);
            }

            bgmPlayer.start();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the named wave file into its slot only when sound is on and the slot is empty, so
     * repeated calls are harmless.
     */
    private void loadSoundEffect(int effectIndex) {
        try {
            if (soundSettings[1] != 1) {
                return;
            }
            if (sfxPlayers[effectIndex] != null) {
                return;
            }
            InputStream audioStream = getClass().getResourceAsStream(
                    "/" + sfxNames[effectIndex] + ".wav");
            sfxPlayers[effectIndex] = Manager.createPlayer(audioStream, "audio/x-wav");
        } catch (Exception e) {
            System.out.println("load loadSoundEffect error!!!!!!");
        }
    }

    /**
     * Does nothing when the slot is empty or sound is off. Otherwise it stops any playback in
     * progress before starting the effect again with one loop.
     */
    public final void playSoundEffect(int effectIndex) {
        try {
            if (sfxPlayers[effectIndex] == null) {
                return;
            }
            if (soundSettings[1] != 1) {
                return;
            }
            sfxPlayers[effectIndex].stop();
            sfxPlayers[effectIndex].setLoopCount(1);
            sfxPlayers[effectIndex].start();
        } catch (Exception e) {
            System.out.println("play sound effect error!!");
        }
    }

    /**
     * Stops and closes the player and empties the slot, so a later loadSoundEffect creates a new
     * one.
     */
    private void closeSoundEffect(int effectIndex) {
        try {
            if (sfxPlayers[effectIndex] == null) {
                return;
            }
            sfxPlayers[effectIndex].stop();
            sfxPlayers[effectIndex].close();
            sfxPlayers[effectIndex] = null;
        } catch (Exception e) {
            System.out.println("closeSoundEffect error!!!");
        }
    }

    /**
     * Stops every loaded effect but keeps the players, so playSoundEffect can start them again.
     */
    private void stopSoundEffects() {
        try {
            for (int idx = 0; idx < 3; idx++) {
                if (sfxPlayers[idx] != null) {
                    sfxPlayers[idx].stop();
                }
            }
        } catch (Exception e) {
            System.out.println("closeSoundEffect error!!!");
        }
    }

    /**
     * Does nothing when no track is loaded. Otherwise it keeps the track index in lastMusicId,
     * marks no track, and closes the player so the next playMusic builds a new one.
     */
    private void stopMusic() {
        try {
            if (musicId < 0 || bgmPlayer == null) {
                return;
            }

            lastMusicId = musicId;
            musicId = -1;
            bgmPlayer.stop();
            bgmPlayer.close();
            System.out.println("stopped sound::" + lastMusicId + ".mid");
            bgmPlayer = null;
        } catch (Exception e) {
            System.out.println("error  stopped sound::" + lastMusicId + ".mid");
        }
    }

    /**
     * Loads what the sound setup, loading and title screens need before startGame runs. Nested try
     * blocks keep a failure in the ui animation from stopping the loading images, and a failure in
     * the title images from stopping the slide setup.
     */
    private BattleCanvas() {
        try {
            letterImage = Image.createImage("/letters.png");
            // Computed once from fixed arguments, and shared with other classes through
            // getBulletAtlasX and getBulletAtlasY.
            bulletAtlasX = GfxUtil.curveX(450, 20, 18, 6);
            bulletAtlasY = GfxUtil.curveY(450, 20, 18, 6);
            try {
                loadedResource = AnimLoader.load("/ui.anu", true, ImageLoader.shared());
                uiSprite = new AnimSprite(loadedResource, 120, 160);
                loadedResource = null;
                uiSprite.setAction(0);
                uiSprite.setLoop(0);
            } catch (Exception e) {
                System.out.println("load ui wrong!!!!!!!!");
            }

            try {
                for (int idx = 0; idx < 5; idx++) {
                    loadingImages[idx] = Image.createImage("/load_" + idx + ".png");
                }

                try {
                    titleImages[0] = ImageLoader.load("/title.png");
                    titleImages[1] = ImageLoader.load("/titleOk.png");
                } catch (Exception e) {
                    System.out.println("loadTitle..error!!!!!!");
                }

                loadSlideX = 0;
                loadSlideEnd = 120;
            } catch (Exception e) {
                System.out.println("load loading resource is wrong!!!");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads rowCount rows. Each row starts with an int length, followed by that many entries of a
     * marker byte and a value byte, and marker 1 means the value was stored plus 100. For example,
     * marker 1 with byte 97 yields -3. Any exception stops reading and leaves the remaining rows
     * null.
     */
    private void loadEnemyMoveData(String resourcePath, byte[][] moveData, short rowCount) {
        resourceStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(resourceStream);

        try {
            System.out.println("readEnemyMoveData....row====" + rowCount);
            for (int row = 0; row < rowCount; row++) {
                if (row == 154) {
                    System.out.println("1111111");
                }

                int moveLength = dataInputStream.readInt();
                moveData[row] = new byte[moveLength];

                for (int col = 0; col < moveData[row].length; col++) {
                    byte marker = dataInputStream.readByte();
                    if (marker == 1) {
                        byte shifted = dataInputStream.readByte();
                        // Undoes the +100 storage offset for marked entries.
                        moveData[row][col] = (byte) (shifted - 100);
                    } else {
                        moveData[row][col] = dataInputStream.readByte();
                    }
                    System.out.println("moveData[" + row + "][" + col + "]===" + moveData[row][col]);
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("Exception while Loading enemy move data for level " + stage);
        }
    }

    /**
     * Reads GameConfig.scheduleBounds[0] big-endian 16-bit values and splits them into the three
     * stage rows at bounds[1] and bounds[2]. For example, bytes 0x01 0x2C give 300. Exceptions are
     * ignored.
     */
    private void loadTimeShowData(String resourcePath, short[][] showData) {
        byte pair[] = new byte[2];
        try {
            resourceStream = getClass().getResourceAsStream(resourcePath);
            int firstCount = 0;
            int secondCount = 0;

            for (int row = 0; row < GameConfig.scheduleBounds[0]; row++) {
                resourceStream.read(pair);
                // Masks both bytes to 0..255 before combining, so a high byte such as 0x80 is not
                // sign-extended.
                short value = (short) ((pair[0] & 0xFF) << 8 | pair[1] & 0xFF);
                if (row < GameConfig.scheduleBounds[1]) {
                    showData[0][row] = value;
                    System.out.println("fist line :" + row + "TIME_SHOW===" + showData[0][row]);
                } else if (row < GameConfig.scheduleBounds[2]) {
                    showData[1][firstCount++] = value;
                    System.out.println("sencond line :" + showData[1][firstCount - 1]);
                } else {
                    showData[2][secondCount++] = value;
                    System.out.println("third line :" + showData[2][secondCount - 1]);
                }
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Runs every frame after the collision tests and sets fixed hitbox sizes for the boss types
     * 34, 35, 41, 42, 49 and 50. A null pool is skipped, as happens when a stage has no such pool.
     */
    private static void resizeEnemyHitboxes(SpritePool pool) {
        if (pool == null) {
            return;
        }

        Object[] enemies = pool.getObjects();

        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (!enemy.active) {
                continue;
            }

            switch (enemy.getType()) {
                case 34:
                    enemy.setHitboxSize(47, 32);
                    break;

                case 35:
                    enemy.setHitboxSize(81, 45);
                    break;

                case 41:
                    enemy.setHitboxSize(71, 35);
                    break;

                case 42:
                    enemy.setHitboxSize(105, 56);
                    break;

                case 49:
                    enemy.setHitboxSize(67, 34);
                    break;

                case 50:
                    enemy.setHitboxSize(79, 61);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Tests each active player bullet against the part hitboxes of enemies in pool. A hit releases
     * the bullet, subtracts its damage and lets damageEnemy handle death; a surviving enemy gets a
     * spark at the hit point. Enemies that are shielded, dead or inactive are skipped, and so is
     * everything while the ship is inactive.
     */
    private void playerBulletsHitEnemies(SpritePool pool) {
        if (pool == null) {
            return;
        }

        Object[] bullets = playerBulletPool.getObjects();
        Object[] targets = pool.getObjects();

        for (int idx = 0; idx < bullets.length; idx++) {
            BulletSprite bullet = (BulletSprite) bullets[idx];
            if (!bullet.active) {
                continue;
            }

            // The target loop also checks bullet.active, so a released bullet does not go on to
            // test more enemies.
            for (int targetIdx = 0; targetIdx < targets.length && bullet.active; targetIdx++) {
                EnemySprite enemy = (EnemySprite) targets[targetIdx];
                if (!enemy.active || enemy.dead || !player.active || enemy.isShielded()) {
                    continue;
                }

                int hitCount = enemy.getHitboxCount();
                for (int hIdx = 0; hIdx < hitCount; hIdx++) {
                    int[] hitbox = enemy.getHitbox(hIdx);
                    // Hitbox offsets are relative to the enemy, so the enemy position is added
                    // before the overlap test.
                    hitbox[0] += enemy.x;
                    hitbox[1] += enemy.y;

                    if (GfxUtil.intersects(bullet.x, bullet.y, bullet.width, bullet.height, hitbox[0],
                            hitbox[1], hitbox[2], hitbox[3])) {
                        playerBulletPool.release(bullet);
                        int damage = bullet.damage;
                        enemy.setDamaged(true);
                        // The caller lowers hp before calling damageEnemy. damageEnemy adds the
                        // damage back for an immune type 46 and marks the enemy dead once hp is at
                        // or below 0.
                        enemy.hp -= damage;
                        damageEnemy(pool, enemy, damage);

                        if (!enemy.dead) {
                            enemy.setSparkShown(true);
                            enemy.setHitMode(1);
                            // The spark goes halfway between the enemy x and the bullet x, at the
                            // bottom edge of the hit box. For example, enemy.x 100 and bullet.x
                            // 120 give hitX 110.
                            enemy.hitX = enemy.x + (bullet.x - enemy.x >> 1);
                            enemy.hitY = hitbox[1] + hitbox[3];
                            // For types 15 and 18, hitY is stored relative to the enemy instead of
                            // as a screen position.
                            if (enemy.getType() == 15 || enemy.getType() == 18) {
                                enemy.hitY = bullet.y - enemy.y;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * This handles enemies that use their whole sprite rectangle instead of part hitboxes. In this
     * class it is used for mixedEnemyPool, which holds several enemy types.
     */
    private void playerBulletsHitEnemiesCollide(SpritePool pool) {
        // Unlike the part-hitbox version, the pool is not checked for null, so it must already
        // exist; the shared mixedEnemyPool is created at startup.
        Object[] bullets = playerBulletPool.getObjects();
        Object[] targets = pool.getObjects();

        for (int idx = 0; idx < bullets.length; idx++) {
            BulletSprite bullet = (BulletSprite) bullets[idx];
            if (!bullet.active) {
                continue;
            }

            for (int targetIdx = 0; targetIdx < targets.length; targetIdx++) {
                EnemySprite enemy = (EnemySprite) targets[targetIdx];
                if (!enemy.active || enemy.dead || !player.active || enemy.isShielded()) {
                    continue;
                }

                if (GfxUtil.intersects(bullet.x, bullet.y, bullet.width, bullet.height, enemy.x,
                        enemy.y, enemy.width, enemy.height)) {
                    playerBulletPool.release(bullet);
                    int damage = bullet.damage;
                    enemy.setDamaged(true);
                    enemy.hp -= damage;
                    damageEnemy(pool, enemy, damage);

                    if (!enemy.dead) {
                        enemy.setSparkShown(true);
                        enemy.hitX = enemy.x;
                        enemy.hitY = bullet.y;
                        if (enemy.getType() == 15 || enemy.getType() == 18) {
                            enemy.hitY = bullet.y - enemy.y;
                        }
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Advances every active enemy bullet by kind. Kinds 4 and 10 can be shot down by player
     * bullets and re-aim at the ship, 7 grows through three sizes and then expires, 8 shrinks, and
     * 11 moves by its own velocity until isExpired. All other kinds are released once they leave
     * the 240x320 screen and otherwise move by speed times velocity.
     */
    private void moveEnemyBullets(SpritePool pool) {
        Object[] poolObjects = pool.getObjects();
        for (int idx = 0; idx < poolObjects.length; idx++) {
            BulletSprite bullet = (BulletSprite) poolObjects[idx];
            if (!bullet.active) {
                continue;
            }

            // Dead bullets stay in place to show their burst, drifting down 1 px on scrolling
            // frames to follow the background.
            if (bullet.dead && scrolling) {
                ++bullet.y;
            }

            // Kind 4 dies when any player bullet touches it, and the player bullet is used up too.
            if (bullet.kind == 4) {
                if (bullet.dead) {
                    continue;
                }

                Object[] shots = playerBulletPool.getObjects();

                for (int jdx = 0; jdx < shots.length; jdx++) {
                    BulletSprite targetBullet = (BulletSprite) shots[jdx];
                    if (!targetBullet.active || !player.active) {
                        continue;
                    }

                    // The player bullet's box is enlarged by 2 px on width and height for this
                    // test, which makes shooting down easier.
                    if (GfxUtil.intersects(bullet.x, bullet.y, bullet.width, bullet.height, targetBullet.x,
                            targetBullet.y, targetBullet.width + 2, targetBullet.height + 2)) {
                        bullet.dead = true;
                        playerBulletPool.release(targetBullet);
                    }
                }

                ++bullet.tick;

                // Homing: re-aim at the player every 5 ticks during the first 60.
                if (bullet.tick % 5 == 0 && bullet.tick < 60 && player.active) {
                    bullet.aimAt(player.x - bullet.x, player.y - bullet.y);
                }
            } else if (bullet.kind == 10) {
                if (bullet.dead) {
                    continue;
                }

                Object[] targets = playerBulletPool.getObjects();

                for (int jdx = 0; jdx < targets.length; jdx++) {
                    BulletSprite playerBullet = (BulletSprite) targets[jdx];
                    if (!playerBullet.active || !player.active) {
                        continue;
                    }

                    if (GfxUtil.intersects(bullet.x, bullet.y, bullet.width, bullet.height, playerBullet.x,
                            playerBullet.y, playerBullet.width + 2, playerBullet.height + 2)) {
                        playerBulletPool.release(playerBullet);
                        bullet.hp -= playerBullet.damage;

                        if (bullet.hp <= 0) {
                            bullet.dead = true;
                        }
                    }
                }

                ++bullet.tick;

                if (bullet.tick % 5 == 0 && bullet.tick < 60 && player.active) {
                    bullet.aimAt(player.x - bullet.x, player.y - bullet.y);
                }
            } else if (bullet.kind == 6) {
                ++bullet.tick;
            } else if (bullet.kind == 7) {
                // Grows by tick: ticks 0 to 5 are 20x30 in phase 0, ticks 6 and 7 are 35x25 in
                // phase 1, ticks 8 to 29 are 35x50 in phase 2, and tick 30 releases it.
                if (bullet.tick < 6) {
                    bullet.width = 20;
                    bullet.height = 30;
                    bullet.phase = 0;
                } else if (bullet.tick < 8) {
                    bullet.width = 35;
                    bullet.height = 25;
                    bullet.phase = 1;
                } else if (bullet.tick < 30) {
                    bullet.width = 35;
                    bullet.height = 50;
                    bullet.phase = 2;
                } else {
                    pool.release(bullet);
                }

                ++bullet.tick;
            } else if (bullet.kind == 8) {
                // Shrinks by tick: 10x10 from tick 4, 7x7 from tick 8 and 4x4 from tick 12; ticks
                // 0 to 3 keep the size set elsewhere. This method does not advance the tick of
                // kind 8.
                if (bullet.tick > 11) {
                    bullet.width = 4;
                    bullet.height = 4;
                } else if (bullet.tick > 7) {
                    bullet.width = 7;
                    bullet.height = 7;
                } else if (bullet.tick > 3) {
                    bullet.width = 10;
                    bullet.height = 10;
                }
            }

            // Kind 11 skips the screen bounds test, because its position is kept in 8.8 fixed
            // point and is compared only through isExpired.
            if (bullet.kind == 11) {
                if (bullet.isExpired()) {
                    pool.release(bullet);
                } else {
                    bullet.x += bullet.vx;
                    bullet.y += bullet.vy;
                }
                continue;
            }

            // Bullets outside x 0..240 or y 0..320 go back to the pool; others move by speed times
            // velocity per frame.
            if (bullet.y > 320 || bullet.x < 0 || bullet.x > 240 || bullet.y < 0) {
                pool.release(bullet);
            } else {
                bullet.x += bullet.speed * bullet.vx;
                bullet.y += bullet.speed * bullet.vy;
            }
        }
    }

    /**
     * Takes an explosion sprite from explosionPool and places it at x, y; paint draws it and
     * releases it when its animation has finished.
     */
    public final void spawnExplosion(int x, int y, int extra) {
        BulletSprite explosion = (BulletSprite) explosionPool.obtain();
        explosion.spawnAt(x, y, 0, -1);
    }

    /**
     * Draws the parts of enemies that their own sprite does not cover. Non-solid types 21, 22, 30
     * and 31 get mirrored halves and overlays, and solid types 29, 35, 46, 47 and 48 get bodies
     * and beams. Types 47 and 48 also apply beam damage here, so beam damage happens only while
     * the beam is drawn.
     */
    private void drawEnemies(SpritePool pool, Graphics graphics) {
        Object[] enemies = pool.getObjects();
        for (int i = 0; i < enemies.length; i++) {
            EnemySprite enemy = (EnemySprite) enemies[i];
            if (enemy.active) {
                if (!enemy.isSolid()) {
                    switch (enemy.getType()) {
                        case 21:
                        case 22:
                        case 30:
                        case 31:
                            if (!enemy.dead) {
                                enemy.aimAt(player.x - enemy.x, player.y - enemy.y);
                                // The image alternates between slots 88 and 89 on even and odd
                                // ticks. The left half is drawn ending at enemy.x and the mirrored
                                // half starts there.
                                graphics.drawImage(stageImages[(88 + enemy.tick % 2)], enemy.x - stageImages[88].getWidth(), enemy.y - 12, 20);
                                graphics.drawRegion(stageImages[(88 + enemy.tick % 2)], 0, 0, stageImages[88].getWidth(), stageImages[88].getHeight(), Sprite.TRANS_MIRROR, enemy.x, enemy.y - 12, 20);
                                int drawX = enemy.x - stageImages[88].getWidth();
                                int drawY = enemy.y - 12;
                                // Frames 0 to 7 pick one overlay from slots 101, 102 and 171 to
                                // 176, which are loaded only for stage 1.
                                switch (enemy.frame) {
                                    case 0:
                                        graphics.drawImage(stageImages[101], drawX, drawY, 0);
                                        break;
                                    case 1:
                                        graphics.drawImage(stageImages[102], drawX, drawY, 0);
                                        break;
                                    case 2:
                                        graphics.drawImage(stageImages[171], drawX, drawY, 0);
                                        break;
                                    case 3:
                                        graphics.drawImage(stageImages[172], drawX, drawY, 0);
                                        break;
                                    case 4:
                                        graphics.drawImage(stageImages[173], drawX, drawY, 0);
                                        break;
                                    case 5:
                                        graphics.drawImage(stageImages[174], drawX, drawY, 0);
                                        break;
                                    case 6:
                                        graphics.drawImage(stageImages[175], drawX, drawY, 0);
                                        break;
                                    case 7:
                                        graphics.drawImage(stageImages[176], drawX, drawY, 0);
                                        break;
                                    default:
                                        break;
                                }

                                enemy.drawFlashImage(fireBombImage, graphics, enemy.x - fireBombImage.getWidth(), enemy.y - 12, 20);
                                enemy.drawFlashRegion(fireBombImage, graphics, 0, 0, fireBombImage.getWidth(), fireBombImage.getHeight(), enemy.x, enemy.y - 12, Sprite.TRANS_MIRROR, 20);
                            }
                            break;

                        default:
                            break;
                    }

                } else {
                    switch (enemy.getType()) {
                        case 29:
                            if (!enemy.dead) {
                                graphics.drawImage(stageImages[87], enemy.x - (stageImages[87].getWidth() >> 1), enemy.y - (stageImages[87].getHeight() >> 1), 20);
                                // Counts frames while the enemy is alive; damageEnemy and
                                // EnemySprite read deathTimer elsewhere.
                                ++enemy.deathTimer;
                            }
                            break;

                        case 35:
                            if (!enemy.dead) {
                                graphics.drawImage(stageImages[95], enemy.x, enemy.y, 3);
                                // Draws image 95 again flipped horizontally through
                                // DirectGraphics, vertically centred on the enemy.
                                directGraphics.drawImage(stageImages[95], enemy.x, enemy.y - (stageImages[95].getHeight() >> 1), 0, DirectGraphics.FLIP_HORIZONTAL);
                                graphics.setClip(0, 0, 240, 320);
                            } else {
                                ++enemy.deathTimer;
                                // Once a type 35 enemy is dead, bossAttackActive is cleared, which
                                // also hides the boss health bar.
                                bossAttackActive = false;
                            }
                            break;

                        case 46:
                            if (!enemy.dead) {
                                graphics.drawImage(bossBeamImage, enemy.x - bossBeamImage.getWidth(), enemy.y - (bossBeamImage.getHeight() >> 1), 20);
                                graphics.drawRegion(bossBeamImage, 0, 0, bossBeamImage.getWidth(), bossBeamImage.getHeight(), Sprite.TRANS_MIRROR, enemy.x, enemy.y - (bossBeamImage.getHeight() >> 1), 20);
                                enemy.drawFlashImage(antEffectImage, graphics, enemy.x - antEffectImage.getWidth(), enemy.y - (antEffectImage.getHeight() >> 1), 20);
                                enemy.drawFlashRegion(antEffectImage, graphics, 0, 0, antEffectImage.getWidth(), antEffectImage.getHeight(), enemy.x, enemy.y - (antEffectImage.getHeight() >> 1), Sprite.TRANS_MIRROR, 20);
                            }
                            break;

                        case 47:
                            if (!enemy.dead) {
                                if (enemy.isLinked()) {
                                    // A beam runs between this emitter and its linked partner.
                                    Object[] laserTargets = mixedEnemyPool.getObjects();
                                    // The partner is the mixed pool entry at this enemy's link
                                    // index, set when the type 48 partner spawned.
                                    GameObject target = (EnemySprite) laserTargets[enemy.getLinkIndex()];

                                    // Beam tiles are 8 px apart, from 32 px right of the emitter
                                    // to 32 px left of the partner. The tile alternates between
                                    // slots 145 and 146 every four ticks, since tick runs 0 to 15.
                                    for (int beamX = enemy.x + 32; beamX < target.x - 32; beamX += 8) {
                                        graphics.drawImage(stageImages[(145 + enemy.tick / 4 % 2)], beamX, enemy.y - 4, 0);
                                    }
                                    graphics.drawImage(stageImages[(143 + enemy.tick / 4 % 2)], enemy.x + 16, enemy.y - 4, 0);
                                    drawMirrored((143 + enemy.tick / 4 % 2), target.x - 32, enemy.y - 4);

                                    // The ship takes 3 damage when it is horizontally between the
                                    // two emitters and within its height plus 8 px of the beam
                                    // line. hurt then blocks further beam damage until the window
                                    // ends.
                                    if (!hurt && player.x < target.x && player.x > enemy.x && absDiff(player.y, enemy.y) < player.height + 8) {
                                        player.hp -= 3;
                                        playerTakesHit();
                                    }
                                } else {
                                    // Without a partner the beam runs from the emitter to just
                                    // past the right screen edge at x 242.
                                    for (int beamX = enemy.x + 32; beamX < 242; beamX += 8) {
                                        graphics.drawImage(stageImages[(145 + enemy.tick / 4 % 2)], beamX, enemy.y - 4, 0);
                                    }
                                    graphics.drawImage(stageImages[(143 + enemy.tick / 4 % 2)], enemy.x + 16, enemy.y - 4, 0);

                                    if (!hurt && player.x > enemy.x && absDiff(player.y, enemy.y) < player.height + 8) {
                                        player.hp -= 3;
                                        playerTakesHit();
                                    }
                                }

                                graphics.drawImage(stageImages[(129 + enemy.tick / 4 % 2)], enemy.x - 17, enemy.y, 6);
                            }
                            break;

                        case 48:
                            if (!enemy.dead) {
                                if (!enemy.isLinked()) {
                                    // An unlinked type 48 fires left, with tiles from x 0 up to 32
                                    // px left of itself, and hurts the ship when it is left of the
                                    // emitter.
                                    for (int beamX = 0; beamX < enemy.x - 32; beamX += 8) {
                                        graphics.drawImage(stageImages[(145 + enemy.tick / 4 % 2)], beamX, enemy.y - 4, 0);
                                    }
                                    drawMirrored((143 + enemy.tick / 4 % 2), enemy.x - 32, enemy.y - 4);
                                    if (!hurt && player.x < enemy.x && absDiff(player.y, enemy.y) < player.height + 8) {
                                        player.hp -= 3;
                                        playerTakesHit();
                                    }
                                }

                                drawMirrored((129 + enemy.tick / 4 % 2), enemy.x - 17, enemy.y);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws every active enemy sprite, then adds type effects: animated boss effects for 49, 50
     * and 55, the wave animation for 50 and 55, thruster frames for 35 and 42, and the ray for 42.
     */
    private void drawEnemyEffects(SpritePool pool, Graphics graphics) {
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active) {
                enemy.draw(graphics);
                switch (enemy.getType()) {
                    case 49:
                        if (enemy.isEffectActive()) {
                            drawBossEffects(graphics, enemy, LayoutConfig.midBossEffectOffsets, -21);
                        }
                        break;
                    case 50:
                    case 55:
                        if (enemy.isEffectActive()) {
                            drawBossEffects(graphics, enemy, LayoutConfig.bossEffectOffsetsX[enemy.getLinkIndex()], LayoutConfig.bossEffectOffsetsY[enemy.getLinkIndex()]);
                        }

                        waveAnim.setX(enemy.x - 5);
                        waveAnim.setY(enemy.y);
                        waveAnim.update();
                        waveAnim.draw(graphics);
                        break;
                    case 35:
                        if (enemy.hasThrusterEffect()) {
                            Image image = bossEffectImages[0];
                            // Thruster frames sit side by side in a 46 px strip; source x is 0 on
                            // even ticks and 23 on odd ticks.
                            int srcX = enemy.tick % 2 * 23;
                            graphics.drawRegion(image, srcX, 0, 23, 23, 0, enemy.x, enemy.y + enemy.getThrusterOffset(), 3);
                        }
                        break;
                    case 42:
                        if (enemy.hasThrusterEffect()) {
                            Image image = bossEffectImages[1];
                            int srcX = enemy.tick % 2 * 23;
                            graphics.drawRegion(image, srcX, 0, 23, 23, 0, enemy.x, enemy.y + enemy.getThrusterOffset(), 3);
                        }
                        if (enemy.isRayActive()) {
                            enemy.drawRay(graphics, rayImages);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws spark and laser-hit frames at each enemy's hit point from 17 px and 19 px wide strips,
     * cycling four frames by effectFrame % 4. Once effectFrame passes 7, the laser-hit and damaged
     * flags are cleared and the counter restarts.
     */
    private void drawEnemyHitEffects(SpritePool pool, Graphics graphics) {
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active) {
                if (enemy.isSparkShown()) {
                    graphics.drawRegion(stageImages[61], 17 * (enemy.getEffectFrame() % 4), 0, 17, 17, 0, enemy.hitX, enemy.hitY, 3);
                }
                if (enemy.isLaserHitShown()) {
                    graphics.drawRegion(laserHitImage, 19 * (enemy.getEffectFrame() % 4), 0, 19, 17, 0, enemy.hitX, enemy.hitY, 3);
                }
                if (enemy.isLaserHitShown() || enemy.isSparkShown()) {
                    enemy.setEffectFrame(enemy.getEffectFrame() + 1);
                    if (enemy.getEffectFrame() > 7) {
                        enemy.setLaserHitShown(false);
                        enemy.setDamaged(false);
                        enemy.setEffectFrame(0);
                    }
                }
            }
        }
    }

    /**
     * Positions the two shared boss effect sprites beside an enemy and restarts their action.
     * drawBossEffects then follows the enemy each frame.
     */
    public final void placeBossEffects(EnemySprite enemy, int[] offsets, int yOffset) {
        for (int idx = 0; idx < 2; idx++) {
            bossEffectAnims[idx].setX(enemy.x + offsets[idx]);
            bossEffectAnims[idx].setY(enemy.y + yOffset);
            bossEffectAnims[idx].setAction(0);
            bossEffectAnims[idx].setLoop(0);
        }
    }

    /**
     * Moves both effect sprites to the enemy position plus the offsets, advances them one step and
     * draws them. For example, LayoutConfig.midBossEffectOffsets with yOffset -21 places them
     * above a type 49 mid boss.
     */
    private void drawBossEffects(Graphics graphics, EnemySprite enemy, int[] offsets, int yOffset) {
        for (int idx = 0; idx < 2; idx++) {
            bossEffectAnims[idx].setX(offsets[idx] + enemy.x);
            bossEffectAnims[idx].setY(yOffset + enemy.y);
            bossEffectAnims[idx].update();
            bossEffectAnims[idx].draw(graphics);
        }
    }

    /**
     * Each frame, ticks every active enemy from 0 to 15 and back to 0, lets it update itself with
     * its own pool, and makes it fire when it can and is alive. A null pool is skipped.
     */
    private static void updateEnemies(SpritePool pool) {
        if (pool == null) {
            return;
        }

        Object[] enemies = pool.getObjects();

        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (!enemy.active) {
                continue;
            }

            ++enemy.tick;
            if (enemy.tick >= 16) {
                enemy.tick = 0;
            }

            enemy.update(pool);

            if (enemy.canFire() && !enemy.dead) {
                enemy.fire();
            }
        }
    }

    /**
     * Releases a player bullet once it is above y 2, more than half its width beyond either side
     * edge, or below y 340; otherwise it moves by its velocity.
     */
    private static void movePlayerBullets(SpritePool pool) {
        Object[] bullets = pool.getObjects();

        for (int idx = 0; idx < bullets.length; idx++) {
            BulletSprite bullet = (BulletSprite) bullets[idx];
            if (!bullet.active) {
                continue;
            }

            if (bullet.y < 2 || bullet.x < -(bullet.width >> 1) || bullet.x > 240
                    + (bullet.width >> 1) || bullet.y > 340) {
                pool.release(bullet);
            } else {
                bullet.x += bullet.vx;
                bullet.y += bullet.vy;
            }
        }
    }

    /**
     * Variant 4 is drawn mirrored, so the two side shots of weapon kind 3 share image 12.
     */
    private void drawShotImage(Graphics graphics, int imageIndex, int variant, int x, int y) {
        if (variant == 4) {
            graphics.drawRegion(stageImages[imageIndex], 0, 0,
                    stageImages[imageIndex].getWidth(), stageImages[imageIndex].getHeight(),
                    Sprite.TRANS_MIRROR, x, y, 20);
        } else {
            graphics.drawImage(stageImages[imageIndex], x, y, 20);
        }
    }

    private static int absDiff(int a, int b) {
        if (a >= b) {
            return a - b;
        }

        return b - a;
    }

    /**
     * Coming back during play opens the pause menu, with entry 1 selected after game over and
     * entry 0 otherwise. Any other screen restarts the music only when sound is on and a track
     * player exists. The game loop resumes because paused is cleared.
     */
    protected final void showNotify() {
        try {
            switch (state) {
                case 3:
                    if (gameOver) {
                        menuIndex = 1;
                    } else {
                        menuIndex = 0;
                    }

                    menuFocusIndex = menuIndex;
                    openGameMenu();
                    break;

                default:
                    // On resume, music restarts only when sound is on and a music player exists.
                    if (soundSettings[1] == 1 && bgmPlayer != null) {
                        bgmPlayer.start();
                    }
                    break;
            }

            paused = false;
        } catch (Exception e) {
            System.out.println("showNotify..error!!");
        }
    }

    /**
     * Stops effects and music when sound is on, pauses the frame loop, and zeroes all key masks so
     * no key stays pressed or held after returning.
     */
    protected final void hideNotify() {
        try {
            if (soundSettings[1] == 1) {
                stopSoundEffects();
                if (bgmPlayer != null) {
                    bgmPlayer.stop();
                }
            }

            paused = true;
            keyDownMask = 0;
            keyUpMask = 0;
            keyPressedMask = 0;
            keyReleasedMask = 0;
            keyHeldMask = 0;
        } catch (Exception e) {
            System.out.println("hideNotify exception!!!");
        }
    }

    /**
     * Starts the game thread on the sound setup screen (state 16). startGame must run once, since
     * it sets running and creates the thread, and the loop exits when running becomes false.
     */
    public final void startGame() {
        setFullScreenMode(true);
        weaponLevels = new int[5];

        for (int idx = 0; idx < 5; idx++) {
            weaponLevels[idx] = 0;
        }

        // Weapon levels start at {3, 4, 5, 0, 0}; respawnPlayer writes the same values again.
        weaponLevels[0] = 3;
        weaponLevels[1] = 4;
        weaponLevels[2] = 5;

        for (int idx = 3; idx < 5; idx++) {
            weaponLevels[idx] = 0;
        }

        running = true;
        settingImages[0] = ImageLoader.load("/setSound.png");
        settingImages[1] = ImageLoader.load("/selectFont.png");
        state = 16;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Main menu input: mask 8 or 256 moves up and mask 16 or 8192 moves down, both wrapping over
     * entries 0 to 5, and are ignored while the cursor animation plays. Confirming with mask 1, 4
     * or 2048 starts the story (0), opens states 6, 8 or 7 (1, 2, 4), toggles sound (3), or opens
     * the exit prompt (5).
     */
    private void handleMenuInput() {
        if (isKeyPressed(8) || isKeyPressed(256)) {
            if (!menuCursor.isPlaying()) {
                // Pre-decrement with wrap: from 0, moving up gives 5.
                menuIndex = --menuIndex < 0 ? 5 : menuIndex;
                menuCursor.setAction(1);
                menuCursor.setFrame(0);
                menuCursor.setLoop(-1);
            }
        } else if (isKeyPressed(16) || isKeyPressed(8192)) {
            if (!menuCursor.isPlaying()) {
                menuIndex = ++menuIndex > 5 ? 0 : menuIndex;
                menuCursor.setAction(0);
                menuCursor.setFrame(0);
                menuCursor.setLoop(-1);
            }
        } else if ((isKeyPressed(1) || isKeyPressed(4)
                || isKeyPressed(2048)) && !menuCursor.isPlaying()) {
            // Every entry except the sound toggle opens a panel, so the panel is reset off-screen
            // at -200 to slide in from the left.
            if (menuIndex != 3) {
                menuX = -200;
            }

            switch (menuIndex) {
                case 0:
                    textLines = wrapText(smallFont,
                            "\u5854\u897f\u4e9a906\u5e74\uff0c\u9b54\u65cf\u8fbe\u5230\u4e86\u9f0e\u76db\u65f6\u671f\uff0c\u5b83\u4eec\u4e0d\u6ee1\u8db3\u8eab\u5904\u4e16\u754c\u7684\u8fb9\u7f18\uff0c\u751f\u6d3b\u5728\u9634\u6697\u7684\u73af\u5883\u91cc\u3002\u7ec8\u4e8e\u9b54\u65cf\u53d1\u8d77\u4e86\u4e00\u573a\u4fb5\u7565\u6218\u4e89\uff0c\u8bd5\u56fe\u5360\u9886\u4eba\u7c7b\u7684\u9886\u571f\u3002\u4e9a\u65af\u7279\u738b\u56fd\u6d3e\u51fa\u6700\u4f18\u79c0\u7684\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u72ec\u81ea\u524d\u5f80\u6218\u573a\uff0c\u5c06\u4fb5\u7565\u8005\u51fb\u9000\u5e76\u8d76\u51fa\u4e9a\u65af\u7279\u738b\u56fd\uff0c\u8fd8\u4eba\u4eec\u5e73\u9759\u7684\u751f\u6d3b\uff0c\u6062\u590d\u4e16\u754c\u548c\u5e73\uff01\u672c\u6e38\u620f\u8bb2\u8ff0\u4e86\u7a7a\u519b\u4e0a\u5c09\u6770\u68ee\u51fb\u9000\u4fb5\u7565\u8005\u7684\u6545\u4e8b\u3002",
                            180);
                    state = 17;
                    return;

                case 1:
                    transitioning = true;
                    showCancelPrompt();
                    state = 6;
                    return;

                case 2:
                    transitioning = true;
                    showCancelPrompt();
                    state = 8;
                    return;

                case 3:
                    // Toggles between 0 and 1. Turning sound on restarts the title track and loads
                    // the prompt effect, which the toggle's own prompt sounds could not play while
                    // sound was off.
                    soundSettings[1] = (byte) (1 - soundSettings[1]);
                    if (soundSettings[1] == 0) {
                        stopMusic();
                        return;
                    }
                    playMusic(0);
                    loadSoundEffect(0);
                    return;

                case 4:
                    transitioning = true;
                    showCancelPrompt();
                    state = 7;
                    return;

                case 5:
                    transitioning = true;
                    showOkPrompt();
                    showCancelPrompt();
                    state = 20;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Slides the panel 15 px per frame: in toward 0 while transitioning, out toward -200
     * otherwise. From -200 it reaches 10 after 14 steps and is clamped to 0 the next frame. When
     * fully out it returns to the main menu (state 2) and restarts the flash sweep.
     */
    private void updateIntroTransition() {
        if (transitioning) {
            if (menuX < 0) {
                menuX += 15;
            } else {
                menuX = 0;
            }
        } else {
            if (menuX > -200) {
                menuX -= 15;
            } else {
                menuX = -200;
                state = 2;
                introScroll = false;
                introFrame = 0;
                introScrollX = 0;
            }
        }
    }

    /**
     * selected draws the frame mirrored with the tiled panel to its left, as the pause menu uses
     * when sliding in from the right; otherwise the frame and panel sit to the right of menuX.
     */
    private void drawMenuPanel(Graphics graphics, int panelWidth, int panelHeight, boolean selected) {
        if (selected) {
            graphics.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(),
                    menuImages[0].getHeight(), Sprite.TRANS_MIRROR, menuX, 60, 20);
            drawTiledPanel(graphics, menuX + (-panelWidth + (99 - LayoutConfig.panelOffset[0])), 60
                    + LayoutConfig.panelOffset[1], panelWidth, panelHeight);
        } else {
            graphics.drawImage(menuImages[0], menuX, 60, 20);
            drawTiledPanel(graphics, menuX + LayoutConfig.panelOffset[0],
                    60 + LayoutConfig.panelOffset[1], panelWidth, panelHeight);
        }
    }

    /**
     * Tiles 50x50 background images over the panel and clips them to its size. Width 170 gives 170
     * / 50 + 1 = 4 columns covering 200 px, cut back to 170. The clip is restored to the full
     * screen afterwards.
     */
    private void drawTiledPanel(Graphics graphics, int x, int y, int width, int height) {
        int cols = width / 50 + 1;
        int rows = height / 50 + 1;
        graphics.setColor(4319231);
        graphics.drawRect(x, y, width, height);
        graphics.setClip(x, y, width, height);
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                graphics.drawImage(menuImages[1], x + col * 50, y + row * 50, 20);
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Mask 2 hides the cancel prompt and starts the panel sliding out; updateIntroTransition or
     * the state 14 and 15 code then leaves the screen.
     */
    private void handleBackInput() {
        if (isKeyPressed(2)) {
            hideCancelPrompt();
            transitioning = false;
        }
    }

    /**
     * Opens the pause menu (state 13) from play: the OK prompt appears, music stops, and the panel
     * starts off-screen at x 440 to slide left.
     */
    private void openGameMenu() {
        showOkPrompt();
        transitioning = true;
        stopMusic();
        menuX = 440;
        state = 13;
    }

    /**
     * The outer loop keeps the thread alive and checks for exit; the inner loop runs frames until
     * paused is set. The exit prompt sets both paused and exitRequested, so the inner loop ends
     * after that frame and the outer loop stops and quits the MIDlet.
     */
    public final void run() {
        while (running) {
            if (exitRequested) {
                System.out.println("is hear!!!!!!");
                running = false;
                Midlet.quit();
            }

            while (!paused) {
                // Frame start time, used below to pad each frame to 70 ms.
                long frameStart = System.currentTimeMillis();
                // Key events arrive on the UI thread and are only ORed into keyDownMask and
                // keyUpMask. The loop snapshots them here once per frame and then clears them, so
                // each isKeyPressed and isKeyReleased check sees one stable value for the whole frame.
                synchronized (this) {
                    keyPressedMask = keyDownMask;
                    keyReleasedMask = keyUpMask;
                    // keyHeldMask is recomputed each frame from the current down mask and the
                    // old held mask, minus any key that came up. So it stays set from the first
                    // press until a release is seen, and the gameplay loop reads it as "fire key
                    // still held down".
                    keyHeldMask = (keyDownMask | keyHeldMask) & ~keyUpMask;
                    keyDownMask = 0;
                    keyUpMask = 0;
                }
                ++globalFrame;

                // Wraps after 65536 so the blink and animation remainders keep working without
                // overflow.
                if (globalFrame > 65536) {
                    globalFrame = 0;
                }

                switch (state) {

                    // Main menu: the panel slides in 15 px per frame. Once it has been in place
                    // for 5 frames, a flash sweeps across the screen image 3 px per frame until it
                    // reaches the width difference of the two images, and then the sweep restarts.
                    case 2:
                        if (menuX < 0) {
                            menuX += 15;
                        } else {
                            menuX = 0;
                            introFrame++;

                            if (introFrame == 5) {
                                introScroll = true;
                            }
                        }

                        if (introScroll) {
                            introScrollX += 3;

                            if (introScrollX >= menuImages[3].getWidth()
                                    - menuImages[4].getWidth()) {
                                introScroll = false;
                                introFrame = 0;
                                introScrollX = 0;
                            }
                        }

                        handleMenuInput();
                        break;

                    // Play: the help overlay and then dialogue each take the whole frame while
                    // shown. After that come bomb timing, game over, pause, ship movement and
                    // shooting, enemy updates, scheduled spawns, bullets, collisions for the
                    // active weapon, boss loop-back or scrolling, and the end-of-stage countdown.
                    case 3:
                        if (helpShown) {
                            // Any of masks 1, 4 or 2048 closes the help overlay and frees its
                            // images for the rest of the stage.
                            if (isKeyPressed(2048) || isKeyPressed(4) || isKeyPressed(1)) {
                                helpShown = false;
                                helpImage = null;
                                titleImages[1] = null;
                            }
                            break;
                        }

                        if (dialogueShown) {
                            if (!dialogueSprite.isPlaying()) {
                                // GameConfig.dialogueActions[stage - 1] holds the line count at
                                // index 0 and the sprite action for line n at index n + 1. Typing
                                // starts once the opening animation has finished.
                                dialogueSprite.setAction(GameConfig.dialogueActions[stage - 1][1]);
                                dialogueSprite.setLoop(0);
                                dialogueTyping = true;
                            }

                            if (dialogueTyping) {
                                int length = DialogueText.lines[stage - 1][dialogueLine].length();
                                // Reveals one more character per frame, never beyond the line
                                // length.
                                dialogueChar = ++dialogueChar < length ? dialogueChar : length;
                                if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                                    break;
                                }

                                // The first key press completes the line, the next one advances.
                                if (dialogueChar != length) {
                                    dialogueChar = length;
                                    break;
                                }

                                // After the last line, dialogue state is reset so play resumes on
                                // the next frame.
                                dialogueLine++;
                                if (dialogueLine < GameConfig.dialogueActions[stage - 1][0]) {
                                    dialogueChar = 0;
                                    dialogueSprite.setAction(GameConfig.dialogueActions[stage - 1][dialogueLine + 1]);
                                    dialogueSprite.setLoop(0);
                                    break;
                                }

                                dialogueLine = 0;
                                dialogueChar = 0;
                                dialogueTyping = false;
                                dialogueShown = false;
                            }
                            break;
                        }

                        // A bomb lasts until its timer passes 33, which is 34 frames; then bombing
                        // and bomb hitting are both cleared.
                        if (player.isBombing()) {
                            player.setBombTimer(player.getBombTimer() + 1);

                            if (player.getBombTimer() > 33) {
                                player.setBombHitting(false);
                                player.setBombing(false);
                            }
                        } else {
                            player.setBombTimer(0);
                        }

                        // After game over only the result animation runs; the pause menu opens
                        // with entry 1 selected once it has finished.
                        if (gameOver) {
                            if (!resultAnim.isPlaying()) {
                                menuIndex = 1;
                                menuFocusIndex = menuIndex;
                                openGameMenu();
                            }
                            break;
                        }

                        // Mask 1 during play opens the pause menu, but the rest of this frame
                        // still runs.
                        if (isKeyPressed(1)) {
                            menuIndex = 0;
                            menuFocusIndex = menuIndex;
                            openGameMenu();
                        }

                        // During the fly-out the ship rises 10 px per frame and the ship's own
                        // movement and shooting are skipped.
                        if (flyingOut) {
                            flownOut = true;
                            player.y -= 10;
                        } else {
                            player.updateMovement();
                            // Automatic fire needs a free bullet, mask 2048 not held, the special
                            // gauge idle, no bomb, a live ship and the cooldown passed. Otherwise
                            // no shot is fired this frame.
                            if (playerBulletPool.getUsedCount() > playerBulletPool.getCapacity()) {
                                System.out.println("makeDBullet..there is no used object!!!!!!!");
                            } else if (!isKeyHeld(2048) && !special.isCharging() && !special.isFiring()
                                    && !player.isBombing() && !player.dead && shotCooldown > 4
                                    && state != 2) {
                                shotCooldown = 0;

                                // The ship's weapon kind, 0 to 3, picks the shot pattern. Kind 3
                                // fires a main shot plus two side shots with variants 3 and 4,
                                // which paint draws from the same image, one of them mirrored.
                                switch (player.kind) {
                                    case 0: {
                                        BulletSprite shot = (BulletSprite) playerBulletPool.obtain();
                                        shot.fire(25, 46, 3, 0);
                                        break;
                                    }

                                    case 1: {
                                        BulletSprite shot = (BulletSprite) playerBulletPool.obtain();
                                        shot.fire(49, 53, 5, 1);
                                        break;
                                    }

                                    case 2: {
                                        BulletSprite shot = (BulletSprite) playerBulletPool.obtain();
                                        shot.fire(99, 55, 7, 2);
                                        break;
                                    }

                                    case 3: {
                                        BulletSprite shotA = (BulletSprite) playerBulletPool.obtain();
                                        shotA.fire(99, 55, 7, 2);
                                        BulletSprite shotB = (BulletSprite) playerBulletPool.obtain();
                                        shotB.fire(25, 43, 3, 3);
                                        BulletSprite shotC = (BulletSprite) playerBulletPool.obtain();
                                        shotC.fire(25, 43, 3, 4);
                                        break;
                                    }

                                    default:
                                        break;
                                }
                            }
                        }

                        movePlayerBullets(playerBulletPool);

                        // Each stage updates its own enemy pools, plus the shared mixed, mid boss
                        // and final boss pools after it.
                        switch (stage) {
                            case 1:
                                updateEnemies(battlePlanePool);
                                updateEnemies(attackPlanePool);
                                break;
                            case 2:
                                updateEnemies(towerPool);
                                updateEnemies(attackPlanePool);
                                updateEnemies(firePlanePool);
                                break;
                            case 3:
                                updateEnemies(batPlanePool);
                                break;
                            default:
                                break;
                        }

                        updateEnemies(mixedEnemyPool);
                        updateEnemies(midBossPool);
                        updateEnemies(finalBossPool);

                        // Spawns every schedule entry whose time equals scheduleTime, so several
                        // entries with the same time spawn in one frame. After a final boss dies,
                        // bossFight stops all spawning.
                        if (!bossFight) {
                            while (timeShowData[(stage - 1)][scheduleIndex] == scheduleTime) {
                                System.out.println("run function!!!!!!!!!!");
                                System.out.println("t==" + scheduleIndex);
                                System.out.println("_time==" + scheduleTime);
                                System.out.println("TIME_SHOW[" + (stage - 1) + "][" + scheduleIndex + "]==="
                                        + timeShowData[(stage - 1)][scheduleIndex]);
                                System.out.println("call makeEnemy function!!!!!!!!");
                                System.out.println("              ");
                                // Counted before the pool checks, so an entry skipped for lack of
                                // space still counts toward accuracy.
                                ++enemiesSpawned;
                                // Each case leaves the labelled block with break spawn. A plain
                                // break exits only the switch and runs the final boss spawn below
                                // it.
                                spawn: {
                                    if (mixedEnemyPool.getUsedCount() > mixedEnemyPool.getCapacity()) {
                                        System.out.println("makeEnemy..there is no used object!!!!!!!");
                                    } else if (battlePlanePool != null
                                            && battlePlanePool.getUsedCount() > battlePlanePool.getCapacity()) {
                                        System.out.println("makeEnemy..there is no used  battlePlane object!!!!!!!!!");
                                    } else if (towerPool != null
                                            && towerPool.getUsedCount() > towerPool.getCapacity()) {
                                        System.out.println("makeEnemy..there is no used  tower object!!!!!!!!!");
                                    } else {
                                        EnemySprite spawned;
                                        // Byte 3 of the schedule row is the enemy type. The row
                                        // and the numbers given to init set up the new enemy from
                                        // the chosen pool.
                                        switch (enemyMoves[scheduleIndex][3]) {
                                            case 29:
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 16, 8, 4, 1, 4, 4000);
                                                break spawn;

                                            case 30:
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 24, 25, 2, 9, 0, 4370);
                                                break spawn;

                                            case 31:
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 24, 25, 2, 12, 0, 4700);
                                                break spawn;

                                            case 32:
                                            case 52:
                                            case 53:
                                                spawned = (EnemySprite) battlePlanePool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 67, 40, 3, 7, 6, 4930);
                                                break spawn;

                                            case 33:
                                            case 54:
                                                spawned = (EnemySprite) attackPlanePool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 25, 24, 4, 7, 6, 4240);
                                                break spawn;

                                            case 34:
                                                spawned = (EnemySprite) midBossPool.obtain();
                                                // A mid boss also turns on midBossActive, which
                                                // loops the schedule over the stage window and shows
                                                // the health bar until onBossKilled clears it.
                                                spawned.init(enemyMoves[scheduleIndex], 20, 18, 2, 400, 7, 40000);
                                                spawned.setBoss(true);
                                                spawned.setPinned(true);
                                                midBossActive = true;
                                                break spawn;

                                            case 35:
                                                spawned = (EnemySprite) finalBossPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 39, 15, 5, 460, 7, 85000);
                                                // The boss track (index 2) starts as the final boss
                                                // appears, replacing the stage track.
                                                playMusic(2);
                                                spawned.setBoss(true);
                                                spawned.setPinned(true);
                                                bossAttackActive = true;
                                                spawned.phase = 0;
                                                break spawn;

                                            case 37:
                                            case 59:
                                                spawned = (EnemySprite) towerPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 10, 21, 0, 15, 0, 5350);
                                                spawned.variant = 0;
                                                spawned.phase = 0;
                                                break spawn;

                                            case 38:
                                                spawned = (EnemySprite) firePlanePool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 11, 16, 3, 15, 0, 5700);
                                                spawned.phase = 0;
                                                break spawn;

                                            case 39:
                                                spawned = (EnemySprite) attackPlanePool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 25, 25, 4, 15, 6, 5930);
                                                break spawn;

                                            case 41:
                                                spawned = (EnemySprite) midBossPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 35, 27, 2, 600, 0, 57000);
                                                spawned.setBoss(true);
                                                spawned.setPinned(true);
                                                midBossActive = true;
                                                // Type 41 only spawns as a mid boss while
                                                // gameOver is false. Once gameOver is set,
                                                // it falls through to the final-boss spawn below.
                                                if (gameOver) {
                                                    break;
                                                }
                                                break spawn;

                                            case 42:
                                                break;

                                            case 44:
                                                spawned = (EnemySprite) batPlanePool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 17, 17, 2, 15, 5, 6350);
                                                spawned.phase = 2;
                                                spawned.variant = 0;
                                                break spawn;

                                            case 46:
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 10, 10, 4, 10, 6, 6390);
                                                spawned.phase = 0;
                                                break spawn;

                                            case 47:
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 11, 11, 2, 10, 3, 6240);
                                                // Remembers this emitter's pool slot so the next
                                                // type 48 can link to it.
                                                chainIndex = mixedEnemyPool.getLastIndex();
                                                spawned.setLinked(true);
                                                break spawn;

                                            case 48: {
                                                spawned = (EnemySprite) mixedEnemyPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 11, 11, 2, 10, 3, 6240);
                                                // Links both ways: the new type 48 points at the
                                                // type 47 in chainIndex, and that 47 points back at
                                                // the slot just obtained. drawEnemies can then draw
                                                // the beam between them, and damageEnemy can unlink
                                                // the survivor.
                                                spawned.setLinkIndex(chainIndex);
                                                Object[] chainObjects = mixedEnemyPool.getObjects();
                                                ((EnemySprite) chainObjects[chainIndex]).setLinkIndex(mixedEnemyPool.getLastIndex());
                                                spawned.setLinked(true);
                                                break spawn;
                                            }

                                            case 49:
                                                spawned = (EnemySprite) midBossPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 20, 20, 3, 370, 11, 67000);
                                                spawned.setBoss(true);
                                                spawned.setPinned(true);
                                                midBossActive = true;
                                                spawned.attackStep = 0;
                                                spawned.variant = 0;
                                                break spawn;

                                            case 50:
                                                // Type 50 reuses the final boss already in the pool,
                                                // changing its type, move row and state instead of
                                                // obtaining a new enemy.
                                                spawned = (EnemySprite) finalBossPool.first();
                                                spawned.setType((byte) 50);
                                                spawned.setMoveIndex(scheduleIndex);
                                                spawned.setState(2);
                                                spawned.setStateTimer(0);
                                                bossAttackActive = true;
                                                break spawn;

                                            case 55:
                                                spawned = (EnemySprite) finalBossPool.obtain();
                                                spawned.init(enemyMoves[scheduleIndex], 18, 23, 2, 650, 12, 150000);
                                                playMusic(2);
                                                spawned.setBoss(true);
                                                spawned.setPinned(true);
                                                bossActive = true;
                                                spawned.phase = 0;
                                                break spawn;

                                            default:
                                                break spawn;
                                        }

                                        // Type 42, and type 41 once gameOver is set, spawn this final boss.
                                        spawned = (EnemySprite) finalBossPool.obtain();
                                        spawned.init(enemyMoves[scheduleIndex], 39, 24, 4, 720, 10, 100000);
                                        spawned.setBoss(true);
                                        spawned.setPinned(true);
                                        playMusic(2);
                                        spawned.phase = 0;
                                        bossAttackActive = true;
                                        spawned.setLinked(false);
                                        spawned.setFiring(false);
                                    }
                                }

                                // Advances even when no enemy was spawned, so a skipped entry is
                                // not retried.
                                ++scheduleIndex;
                            }
                        }

                        moveEnemyBullets(enemyBulletPool);
                        updatePickups(pickupPool);

                        // Only one weapon mode is tested per frame: the special laser takes
                        // priority over the bomb, and the bomb over normal bullets.
                        if (special.isFiring()) {
                            switch (stage) {
                                case 1:
                                    laserHitEnemyParts(battlePlanePool);
                                    laserHitEnemyParts(attackPlanePool);
                                    break;
                                case 2:
                                    laserHitEnemyParts(towerPool);
                                    laserHitEnemyParts(attackPlanePool);
                                    laserHitEnemyParts(firePlanePool);
                                    break;
                                case 3:
                                    laserHitEnemyParts(batPlanePool);
                                    break;
                                default:
                                    break;
                            }
                            laserHitEnemies(mixedEnemyPool);
                            laserHitEnemyParts(midBossPool);
                            laserHitEnemyParts(finalBossPool);
                            // While the laser fires, enemy bullets touching the beam are also
                            // removed.
                            laserClearBullets(enemyBulletPool);
                        } else if (player.isBombHitting()) {
                            switch (stage) {
                                case 1:
                                    bombDamageEnemies(battlePlanePool);
                                    bombDamageEnemies(attackPlanePool);
                                    break;
                                case 2:
                                    bombDamageEnemies(towerPool);
                                    bombDamageEnemies(attackPlanePool);
                                    bombDamageEnemies(firePlanePool);
                                    break;
                                case 3:
                                    bombDamageEnemies(batPlanePool);
                                    break;
                                default:
                                    break;
                            }
                            bombDamageEnemies(mixedEnemyPool);
                            bombDamageEnemies(midBossPool);
                            bombDamageEnemies(finalBossPool);
                            // While a bomb hits, every active enemy bullet is removed on each
                            // frame.
                            bombClearBullets(enemyBulletPool);
                        } else {
                            switch (stage) {
                                case 1:
                                    playerBulletsHitEnemies(battlePlanePool);
                                    playerBulletsHitEnemies(attackPlanePool);
                                    break;
                                case 2:
                                    playerBulletsHitEnemies(towerPool);
                                    playerBulletsHitEnemies(attackPlanePool);
                                    playerBulletsHitEnemies(firePlanePool);
                                    break;
                                case 3:
                                    playerBulletsHitEnemies(batPlanePool);
                                    break;
                                default:
                                    break;
                            }
                            playerBulletsHitEnemiesCollide(mixedEnemyPool);
                            playerBulletsHitEnemies(midBossPool);
                            playerBulletsHitEnemies(finalBossPool);
                        }

                        resizeEnemyHitboxes(midBossPool);
                        resizeEnemyHitboxes(finalBossPool);
                        // Enemy bullets, boss rays and enemy bodies are tested against the ship
                        // after the player's attacks, so an enemy killed this frame no longer
                        // touches the ship.
                        checkPlayerCollisions();
                        collectPickups();

                        // Cleared each frame and set again only if the background scrolls below,
                        // for moveEnemyBullets on the next frame.
                        scrolling = false;
                        // While a boss is alive the schedule loops over its section.
                        if (midBossActive) {
                            // While a boss lives the scroll stops and the schedule rewinds, so its
                            // spawn window repeats until the boss dies.
                            if (scheduleTime > stageEndFrame[stage - 1]) {
                                scheduleTime = stageRestartFrame[stage - 1];
                                scheduleIndex = stageRestartIndex[stage - 1];
                            }
                        } else if (bossAttackActive) {
                            if (scheduleTime > bossEndFrame[stage - 1]) {
                                scheduleTime = bossRestartFrame[stage - 1];
                                scheduleIndex = bossRestartIndex[stage - 1];
                            }
                        } else if (!bossFight) {
                            // The scroll and scrollFrames only advance when no boss is active and
                            // bossFight is false. While a boss is alive, the background holds
                            // still.
                            ++scrollFrames;
                            --stageScroll;
                            StageHud.setScroll(0, stageScroll);
                            scrolling = true;
                        } else {
                            ++bossTimer;

                            // After the boss dies, frames 151 to 175 of bossTimer run with
                            // flyingOut set. During that window the ship flies upward and the
                            // special gauge is stopped. At frame 176 the game moves to the ending
                            // (stage 3) or to the result screen.
                            if (bossTimer > 150) {
                                flyingOut = true;
                                special.stop();
                            }

                            if (bossTimer > 175) {
                                flyingOut = false;
                                // -1 becomes 0 with the increment at the end of this frame, so the
                                // result screen's first frame sees 0 and computes the scores once.
                                scheduleTime = -1;
                                resultStep = 0;

                                if (stage == 3) {
                                    endingPending = true;
                                    state = 18;
                                    buildFadeBands();
                                    endingLines = wrapText(bigFont,
                                            "\u7a7a\u519b\u4e0a\u5c09\u83b7\u5f97\u4e86\u6700\u7ec8\u7684\u80dc\u5229\uff0c\u5c06\u4fb5\u7565\u8005\u6210\u529f\u7684\u51fb\u9000\uff01\u4e16\u754c\u53c8\u6062\u590d\u4e86\u5f80\u65e5\u7684\u548c\u5e73\uff0c\u4eba\u6c11\u662f\u6c38\u8fdc\u4e0d\u53ef\u6218\u80dc\u7684\uff01",
                                            180);
                                } else {
                                    state = 4;
                                    showOkPrompt();
                                    stopMusic();
                                }
                            }
                        }

                        // The schedule clock advances on every play frame, including frames where
                        // the help overlay or dialogue returned early, which skip this line.
                        scheduleTime++;
                        if (flownOut) {
                            hitCounter++;
                        }
                        shotCooldown++;
                        break;

                    // Result screen. On its first frame (scheduleTime 0) it computes scores: 45 of
                    // 60 enemies killed gives accuracy 75, killScore 75 * 100 * stage, which is
                    // 15000 in stage 2, and hp 9 gives bonus (9 + 1) * 200 * 2 = 4000. The total
                    // is capped at 9999999 and entered in the high scores.
                    case 4:
                        stopMusic();
                        if (scheduleTime == 0) {
                            accuracy = enemiesKilled * 100 / enemiesSpawned;
                            killScore = accuracy * 100 * stage;
                            bonusScore = (player.hp + 1) * 200 * stage;
                            totalScore = player.score;
                            player.score = totalScore + killScore + bonusScore;
                            if (player.score > 9999999) {
                                player.score = 9999999;
                            }
                            resultPhase = 7;
                            // Stages 1 and 2 unload here, which also moves stage on for the next
                            // load. Stage 3 only records prevStage, because the unload back to the
                            // menu happens later in mode 3.
                            if (stage != 3) {
                                unloadStageAssets();
                                insertHighScore();
                                saveHighScores();
                            } else {
                                prevStage = stage;
                                insertHighScore();
                                saveHighScores();
                            }
                        }

                        // Mask 1 reveals every line and leaves the screen. After the ending it
                        // goes straight to the unload back to the main menu; otherwise it queues
                        // loading of the next stage for when the OK prompt has closed.
                        if (isKeyPressed(1)) {
                            resultStep = 11;
                            if (endingPending) {
                                menuIndex = 0;
                                loadNextMode = 3;
                                state = 10;
                            } else {
                                loadNextMode = 2;
                                nextState = 10;
                            }
                            hideOkPrompt();
                        }

                        // Once the OK prompt is hidden and its animation has stopped, the screen
                        // moves to nextState and the ship is restored with full hp at its start
                        // position.
                        if (!okShown && !okAnim.isPlaying()) {
                            state = nextState;
                            respawnPlayer();
                            scheduleTime = -1;
                        }

                        if (resultPhase > 2) {
                            resultStep++;
                            resultPhase = 0;
                        }

                        resultPhase++;
                        scheduleTime++;
                        break;

                    case 6:
                    case 7:
                    case 8:
                        updateIntroTransition();
                        handleBackInput();
                        break;

                    // Loading screen: loadCount rises once per frame and the chosen loader acts
                    // when it hits one of its step values. When a pass's last step sets
                    // loadingScreen, loadTimer counts past 30 frames, then the music for
                    // loadNextMode starts, the counters reset and state becomes nextState.
                    case 10:
                        loadCount++;
                        System.out.println("loadCount==" + loadCount);
                        if (loadCount % 7 == 0 && loadCount < 97) {
                            loadFrame++;
                        }

                        // This check runs before the loader, so the step that sets loadingScreen
                        // starts the timer on the following frame.
                        if (loadingScreen) {
                            loadTimer++;
                            if (loadTimer > 30) {
                                switch (loadNextMode) {
                                    case 1:
                                    case 3:
                                        playMusic(0);
                                        break;
                                    case 2:
                                        playMusic(1);
                                        break;
                                    default:
                                        break;
                                }

                                loadNextMode = 0;
                                loadFrame = 0;
                                loadCount = 0;
                                loadSlideX = 0;
                                loadSlideEnd = 120;
                                state = nextState;
                                loadTimer = 0;
                                loadingScreen = false;
                            }
                        }

                        System.out.println("frameCount==" + loadFrame);

                        // After step 100 the loader keeps being called with higher counts, which
                        // match no step, until the timer ends the pass.
                        switch (loadNextMode) {
                            case 1:
                                loadMainInterface();
                                break;
                            case 2:
                                loadStageAssets();
                                break;
                            case 3:
                                unloadModeImages();
                                break;
                            default:
                                break;
                        }
                        break;

                    case 11:
                        handleTitleInput();
                        break;

                    // Pause menu: the panel slides from x 440 to 141 while open. When closed it
                    // slides right to 240 and then acts on menuIndex: 0 resumes play, 1 restarts
                    // the stage, 2 and 4 open panels 14 and 15, 5 unloads back to the main menu.
                    // Entry 3 toggles sound at once without closing.
                    case 13:
                        if (transitioning) {
                            if (menuX > 141) {
                                menuX -= 15;
                            } else {
                                menuX = 141;
                            }
                        } else if (menuX < 240) {
                            menuX += 15;
                        } else {
                            menuX = 440;
                            switch (menuIndex) {
                                case 0:
                                    playMusic(1);
                                    state = 3;
                                    break;

                                case 1:
                                    // Restarting clears every pool, resets the schedule, HUD
                                    // scroll, ship and boss flags, and starts the stage track
                                    // again without loading anything.
                                    resetEffects();
                                    scheduleIndex = 0;
                                    scheduleTime = 0;
                                    StageHud.reset();
                                    switch (stage) {
                                        case 1:
                                            battlePlanePool.clear();
                                            attackPlanePool.clear();
                                            break;
                                        case 2:
                                            towerPool.clear();
                                            attackPlanePool.clear();
                                            firePlanePool.clear();
                                            break;
                                        case 3:
                                            batPlanePool.clear();
                                            break;
                                        default:
                                            break;
                                    }
                                    mixedEnemyPool.clear();
                                    midBossPool.clear();
                                    finalBossPool.clear();
                                    playerBulletPool.clear();
                                    enemyBulletPool.clear();
                                    pickupPool.clear();
                                    explosionPool.clear();
                                    player.reset();
                                    gameOver = false;
                                    midBossActive = false;
                                    bossAttackActive = false;
                                    playMusic(1);
                                    state = 3;
                                    break;

                                case 2:
                                    menuX = -200;
                                    transitioning = true;
                                    showCancelPrompt();
                                    state = 14;
                                    break;

                                case 4:
                                    menuX = -200;
                                    transitioning = true;
                                    showCancelPrompt();
                                    state = 15;
                                    break;

                                case 5:
                                    // Leaving to the main menu runs the mode 3 unload pass through
                                    // the loading screen.
                                    menuIndex = 0;
                                    resetEffects();
                                    loadNextMode = 3;
                                    state = 10;
                                    break;

                                default:
                                    break;
                            }
                        }

                        // Without an up or down key, a confirm key either toggles sound (entry 3)
                        // or starts the panel closing so the selected entry runs after the
                        // slide-out.
                        if (!isKeyPressed(8) && !isKeyPressed(256)) {
                            if (!isKeyPressed(16) && !isKeyPressed(8192)) {
                                if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                                    break;
                                }
                                if (menuIndex == 3) {
                                    // Turning sound off here also closes all three effect players,
                                    // and turning it on loads them again, since play needs all
                                    // three.
                                    soundSettings[1] = (byte) (1 - soundSettings[1]);
                                    if (soundSettings[1] == 0) {
                                        stopMusic();
                                        closeSoundEffect(0);
                                        closeSoundEffect(1);
                                        closeSoundEffect(2);
                                        break;
                                    }
                                    loadSoundEffect(0);
                                    loadSoundEffect(1);
                                    loadSoundEffect(2);
                                    break;
                                }
                                transitioning = false;
                                hideOkPrompt();
                                break;
                            }
                            // After a game over the "continue" entry (0) is skipped.
                            if (gameOver) {
                                // After gameOver, the down key wraps from 5 to 1 and the up
                                // key wraps from 1 to 5, so entry 0 can never be selected.
                                menuIndex = ++menuIndex > 5 ? 1 : menuIndex;
                                break;
                            }
                            menuIndex = ++menuIndex > 5 ? 0 : menuIndex;
                            break;
                        }
                        // Moving up after game over wraps from 1 to 5, so entry 0 is skipped as
                        // with moving down.
                        if (gameOver) {
                            menuIndex = --menuIndex <= 0 ? 5 : menuIndex;
                            break;
                        }
                        menuIndex = --menuIndex < 0 ? 5 : menuIndex;
                        break;

                    // Panels opened from the pause menu slide in from -200 and, once closed, bring
                    // the pause menu back from x 440.
                    case 14:
                    case 15:
                        if (transitioning) {
                            if (menuX < 0) {
                                menuX += 15;
                            } else {
                                menuX = 0;
                            }
                        } else if (menuX > -200) {
                            menuX -= 15;
                        } else {
                            menuX = 440;
                            showOkPrompt();
                            transitioning = true;
                            state = 13;
                        }
                        handleBackInput();
                        break;

                    // Sound setup: mask 1 turns sound on and mask 2 turns it off; either one
                    // starts the main interface loading.
                    case 16:
                        if (isKeyPressed(1)) {
                            soundSettings[1] = 1;
                            finishSoundSetup();
                            break;
                        }
                        if (isKeyPressed(2)) {
                            soundSettings[1] = 0;
                            finishSoundSetup();
                        }
                        break;

                    // Story scroll, 2 px per frame. It ends when the last line reaches y 60, that
                    // is when 280 - scrollOffset + lines * 25 <= 60; 10 lines end at offset 470,
                    // after 235 frames. A confirm key ends it early.
                    case 17:
                        scrollOffset += 2;
                        if (280 - scrollOffset + textLines.length * 25 <= 60) {
                            finishStory();
                        }
                        if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                            break;
                        }
                        finishStory();
                        break;

                    // Ending scroll, timed like the story scroll; finishEnding then shows the
                    // result screen.
                    case 18:
                        scrollOffset += 2;
                        if (280 - scrollOffset + endingLines.length * 25 <= 60) {
                            finishEnding();
                        }
                        if (!isKeyPressed(1) && !isKeyPressed(4) && !isKeyPressed(2048)) {
                            break;
                        }
                        finishEnding();
                        break;

                    // Waits on globalFrame, switching rankImages frames at 40 and returning to the
                    // sound setup screen once it passes 80.
                    case 19:
                        if (globalFrame == 40) {
                            rankFrame++;
                            break;
                        }
                        if (globalFrame > 80) {
                            rankImages[0] = null;
                            rankImages[1] = null;
                            state = 16;
                            rankFrame = 0;
                        }
                        break;

                    // Exit prompt: mask 1 pauses the frame loop and requests exit, so run quits
                    // the MIDlet; mask 2 closes both prompts and slides the panel out back to the
                    // main menu.
                    case 20:
                        updateIntroTransition();
                        if (isKeyPressed(1)) {
                            paused = true;
                            exitRequested = true;
                            break;
                        }
                        if (isKeyPressed(2)) {
                            hideCancelPrompt();
                            hideOkPrompt();
                            transitioning = false;
                        }
                        break;

                    case 21:
                        if (isKeyPressed(1)) {
                            StartThread startThread = new StartThread(this);
                            startThread.start();
                            break;
                        }
                        if (isKeyPressed(2)) {
                            Midlet.quit();
                        }
                        break;

                    default:
                        break;
                }

                // serviceRepaints makes paint finish before the frame time is measured, so the
                // sleep covers both update and draw.
                repaint();
                serviceRepaints();
                // Pads each frame to 70 ms, about 14 frames per second: 25 ms of work sleeps 45
                // ms, and a frame longer than 70 ms does not sleep.
                int elapsed = (int) (System.currentTimeMillis() - frameStart);

                try {
                    if (elapsed < 70) {
                        Thread.sleep(70 - elapsed);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Models the laser as stacked 15x14 boxes above the ship, segment n at y player.y - 23 - 14n,
     * for n from 0 to getBeamLength. With player.y 280, segment 2 is at y 229. The first segment
     * touching an enemy deals 2 damage and the loop moves on to the next enemy.
     */
    private void laserHitEnemies(SpritePool pool) {
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active && !enemy.dead && player.active) {
                for (int segment = 0; segment <= special.getBeamLength(); segment++) {
                    if (GfxUtil.intersects(player.x, player.y - 23 - segment * 14, 15, 14, enemy.x, enemy.y, enemy.width, enemy.height)) {
                        enemy.hp -= 2;
                        enemy.setSparkShown(true);
                        enemy.setLaserHitShown(true);
                        enemy.hitX = player.getLaserX();
                        enemy.hitY = enemy.y;
                        damageEnemy(pool, enemy, 2);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Laser test against part hitboxes, for pools that may be null. Within a segment, each
     * touching part deals 2 damage and marks hit; the segment loop breaks once hit has been set.
     * Surviving enemies get spark and laser-hit effects at the beam position.
     */
    private void laserHitEnemyParts(SpritePool pool) {
        boolean hit = false;
        if (pool == null) {
            return;
        }
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active && !enemy.dead && player.active && !enemy.isShielded()) {
                for (int segment = 0; segment <= special.getBeamLength(); segment++) {
                    int hitboxCount = enemy.getHitboxCount();
                    for (int part = 0; part < hitboxCount; part++) {
                        int[] hitbox = enemy.getHitbox(part);
                        hitbox[0] += enemy.x;
                        hitbox[1] += enemy.y;
                        if (GfxUtil.intersects(player.x, player.y - 23 - segment * 14, 15, 14, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                            enemy.hp -= 2;
                            damageEnemy(pool, enemy, 2);
                            if (!enemy.dead) {
                                enemy.setSparkShown(true);
                                enemy.setLaserHitShown(true);
                                enemy.hitX = player.getLaserX();
                                enemy.hitY = hitbox[1] + hitbox[3];
                                enemy.setHitMode(1);
                            }
                            hit = true;
                        }
                    }
                    if (hit) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Releases enemy bullets that touch any laser segment, using the same segment boxes as the
     * laser damage tests.
     */
    private void laserClearBullets(SpritePool pool) {
        Object[] bullets = pool.getObjects();
        for (int idx = 0; idx < bullets.length; idx++) {
            BulletSprite bullet = (BulletSprite) bullets[idx];
            if (bullet.active && player.active) {
                for (int segment = 0; segment <= special.getBeamLength(); segment++) {
                    if (GfxUtil.intersects(player.x, player.y - 23 - segment * 14, 15, 14, bullet.x, bullet.y, bullet.width, bullet.height)) {
                        pool.release(bullet);
                    }
                }
            }
        }
    }

    /**
     * While a bomb hits, every active, living, unshielded enemy in the pool loses 3 hp per frame,
     * with no position test.
     */
    private void bombDamageEnemies(SpritePool pool) {
        if (pool == null) {
            return;
        }
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active && !enemy.dead && player.active && !enemy.isShielded()) {
                enemy.hp -= 3;
                damageEnemy(pool, enemy, 3);
            }
        }
    }

    /**
     * Empties every active enemy bullet from the pool while the ship is active.
     */
    private void bombClearBullets(SpritePool pool) {
        Object[] bullets = pool.getObjects();
        for (int idx = 0; idx < bullets.length; idx++) {
            BulletSprite bullet = (BulletSprite) bullets[idx];
            if (bullet.active && player.active) {
                pool.release(bullet);
            }
        }
    }

    /**
     * Moves the game on after a boss's death sequence. A mid boss jumps the schedule past its loop
     * window, for example type 34 to index 73 at time 1000, and frees its slot. A final boss (35,
     * 42, 50) stops the schedule, sets bossFight so bossTimer counts toward the stage end, and
     * starts result animation action 1.
     */
    public final void onBossKilled(EnemySprite boss) {
        switch (boss.getType()) {
            case 34:
                scheduleIndex = 73;
                scheduleTime = 1000;
                midBossActive = false;
                boss.setBoss(false);
                boss.setPinned(true);
                midBossPool.release(boss);
                break;
            case 35:
            case 42:
            case 50:
                bossAttackActive = false;
                bossFight = true;
                resultAnim.setAction(1);
                resultAnim.setLoop(-1);
                boss.setBoss(false);
                boss.setPinned(true);
                finalBossPool.release(boss);
                break;
            case 41:
                scheduleIndex = 68;
                scheduleTime = 1082;
                midBossActive = false;
                boss.setBoss(false);
                boss.setPinned(true);
                midBossPool.release(boss);
                break;
            case 49:
                scheduleIndex = 102;
                scheduleTime = 1200;
                midBossActive = false;
                boss.setBoss(false);
                boss.setPinned(true);
                midBossPool.release(boss);
                break;
            default:
                break;
        }
        screenFlash = false;
    }

    /**
     * Handles the outcome after the caller has lowered enemy.hp. A dead ship stops kills from
     * counting. At hp 0 or below the kill is counted and scored and the enemy marked dead: bosses
     * start their death stage and flash the screen, type 37 calls spawnAt, linked types 47 and 48
     * unlink their partner, and the rest are released with an explosion. Enemies with a drop count
     * then drop an item.
     */
    private void damageEnemy(SpritePool pool, EnemySprite enemy, int damage) {
        // A type 46 enemy in a non-zero phase takes no damage.
        if (enemy.getType() == 46 && enemy.phase > 0) {
            // Adds the damage back, so the hp change made by the caller is undone.
            enemy.hp += damage;
            return;
        }
        if (player.dead) {
            return;
        }
        if (enemy.hp <= 0) {
            enemiesKilled++;
            // Score is only added while the ship is active.
            if (player.active) {
                player.score += enemy.score;
            }
            enemy.dead = true;
            switch (enemy.getType()) {
                case 34:
                case 35:
                case 41:
                case 42:
                case 49:
                case 50:
                    // Only the final-boss types play the win jingle and set finalBossDefeated. Mid
                    // bosses only flash the screen.
                    if (enemy.getType() == 35 || enemy.getType() == 42 || enemy.getType() == 50) {
                        playMusic(3);
                    }
                    enemy.setDeathStage(0);
                    screenFlash = true;
                    if (enemy.getType() != 35 && enemy.getType() != 42 && enemy.getType() != 50) {
                        break;
                    }
                    finalBossDefeated = true;
                    break;
                case 37:
                    enemy.spawnAt(enemy.x, enemy.y, 4, -1);
                    break;
                case 47:
                case 48:
                    if (enemy.isLinked()) {
                        Object[] linked = pool.getObjects();
                        ((EnemySprite) linked[enemy.getLinkIndex()]).setLinked(false);
                    }
                    // fall through
                default:
                    pool.release(enemy);
                    spawnExplosion(enemy.x, enemy.y, -1);
                    enemy.recycle();
                    break;
            }
            // The drop happens after the enemy was released, using values still held by the enemy
            // object.
            if (enemy.getDropCount() > 0) {
                enemy.dropItem();
            }
        }
    }

    /**
     * Advances active pickups and moves them by their velocity. One whose deathTimer has reached 7
     * is deactivated and ends the pass for this frame.
     */
    private static void updatePickups(SpritePool pool) {
        Object[] items = pool.getObjects();
        for (int idx = 0; idx < items.length; idx++) {
            Pickup item = (Pickup) items[idx];
            if (item.active) {
                item.update();
                if (item.deathTimer >= 7) {
                    item.active = false;
                    return;
                }
                item.x += item.vx;
                item.y += item.vy;
            }
        }
    }

    /**
     * Tests everything that can hurt the ship: enemy bullets against each part hitbox, final boss
     * ray segments, stage enemy bodies, and solid mixed enemies. Damage applies only outside the
     * hurt window, and body contact also damages the enemy by player.damage.
     */
    private void checkPlayerCollisions() {
        Object[] shots = enemyBulletPool.getObjects();
        for (int idx = 0; idx < shots.length; idx++) {
            BulletSprite shot = (BulletSprite) shots[idx];
            if (shot.active && player.active) {
                int hitboxCount = player.getHitboxCount();
                for (int part = 0; part < hitboxCount; part++) {
                    int[] hitbox = player.getHitbox(part);
                    hitbox[0] += player.x;
                    hitbox[1] += player.y;
                    int shotX;
                    int shotY;
                    // Kind 11 bullets keep their position in 8.8 fixed point.
                    if (shot.kind == 11) {
                        shotX = shot.x >> 8;
                        shotY = shot.y >> 8;
                    } else {
                        shotX = shot.x;
                        shotY = shot.y;
                    }
                    if (GfxUtil.intersects(shotX, shotY, shot.width, shot.height, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                        // A kind 4 bullet is marked dead so its burst frames stay available to
                        // paint.
                        if (shot.kind == 4) {
                            shot.dead = true;
                        }
                        enemyBulletPool.release(shot);
                        if (!hurt) {
                            player.hp -= shot.damage;
                            playerTakesHit();
                        }
                        break;
                    }
                }
            }
        }
        Object[] bosses = finalBossPool.getObjects();
        for (int idx = 0; idx < bosses.length; idx++) {
            EnemySprite boss = (EnemySprite) bosses[idx];
            if (boss.active && player.active && boss.isRayActive()) {
                // The ray is modeled as 10x8 boxes going down from the boss, segment n at y boss.y
                // + 8n, so segment 3 starts 24 px below it.
                for (int segment = 0; segment < boss.getRaySegments(); segment++) {
                    int[] hitbox = player.getHitbox(0);
                    hitbox[0] += player.x;
                    hitbox[1] += player.y;
                    if (GfxUtil.intersects(boss.x - 5, boss.y + (segment << 3), 10, 8, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                        if (!hurt) {
                            player.hp -= boss.damage;
                            playerTakesHit();
                        }
                        break;
                    }
                }
            }
        }
        switch (stage) {
            case 1:
                checkBodyCollisions(battlePlanePool);
                checkBodyCollisions(attackPlanePool);
                break;
            case 2:
                checkBodyCollisions(firePlanePool);
                break;
            case 3:
                checkBodyCollisions(batPlanePool);
                break;
            default:
                break;
        }
        Object[] others = mixedEnemyPool.getObjects();
        for (int idx = 0; idx < others.length; idx++) {
            EnemySprite enemy = (EnemySprite) others[idx];
            if (enemy.active && player.active && !enemy.isShielded() && enemy.isSolid()) {
                int[] hitbox = player.getHitbox(0);
                hitbox[0] += player.x;
                hitbox[1] += player.y;
                if (GfxUtil.intersects(enemy.x, enemy.y, enemy.width, enemy.height, hitbox[0], hitbox[1], hitbox[2], hitbox[3]) && !enemy.dead) {
                    int damage = player.damage;
                    enemy.hp -= damage;
                    damageEnemy(mixedEnemyPool, enemy, damage);
                    if (!hurt) {
                        player.hp -= enemy.damage;
                        playerTakesHit();
                    }
                }
            }
        }
    }

    /**
     * Body contact using only the first hitbox of the ship and of each enemy. Both sides take each
     * other's damage value, and the ship only when not hurt.
     */
    private void checkBodyCollisions(SpritePool pool) {
        Object[] enemies = pool.getObjects();
        for (int idx = 0; idx < enemies.length; idx++) {
            EnemySprite enemy = (EnemySprite) enemies[idx];
            if (enemy.active && player.active && !enemy.isShielded() && enemy.isSolid()) {
                int[] playerBox = player.getHitbox(0);
                playerBox[0] += player.x;
                playerBox[1] += player.y;
                int[] enemyBox = enemy.getHitbox(0);
                enemyBox[0] += enemy.x;
                enemyBox[1] += enemy.y;
                if (GfxUtil.intersects(enemyBox[0], enemyBox[1], enemyBox[2], enemyBox[3], playerBox[0], playerBox[1], playerBox[2], playerBox[3]) && !enemy.dead) {
                    int damage = player.damage;
                    enemy.hp -= damage;
                    damageEnemy(pool, enemy, damage);
                    if (!hurt) {
                        player.hp -= enemy.damage;
                        playerTakesHit();
                    }
                }
            }
        }
    }

    /**
     * Called after a caller has lowered hp. It is ignored once the ship is dead or a final boss
     * has been defeated. It starts the hurt window and shifts the ship's action by 3 until paint
     * ends the window. Below 0 hp the ship dies unless GameConfig.invincible is set, which puts hp
     * back to 1. A surviving hit lowers the weapon kind by one, for example from 2 to 1.
     */
    private void playerTakesHit() {
        if (!player.dead && !finalBossDefeated) {
            hurtFlash = 0;
            hurt = true;
            player.setActionOffset(player.getActionOffset() + 3);
            if (player.hp < 0) {
                if (GameConfig.invincible) {
                    player.hp = 1;
                    return;
                }
                // On death the effects stop, the lose track plays, the score is entered and saved
                // at once, and the explosion sprite starts at the ship's position.
                stopSoundEffects();
                playMusic(4);
                player.deathTimer = 0;
                player.dead = true;
                insertHighScore();
                saveHighScores();
                special.stop();
                explosionAnim.setX(player.x);
                explosionAnim.setY(player.y);
                explosionAnim.setLoop(-1);
                explosionAnim.setFrame(0);
                return;
            }
            if (!GameConfig.invincible && player.kind > 0) {
                player.kind--;
            }
        }
    }

    /**
     * Collects pickups touching any ship hitbox. Kind 1 raises the weapon kind up to 3 for 100
     * points, kind 2 heals 8 for 100 points, and kinds 3 to 5 give 200 points and a bomb up to 5
     * bombs. With hp 7 a heal gives 15, and paint clamps it to 13.
     */
    private void collectPickups() {
        if (!player.active) {
            return;
        }
        Object[] items = pickupPool.getObjects();
        for (int idx = 0; idx < items.length; idx++) {
            Pickup item = (Pickup) items[idx];
            if (item.active) {
                int hitboxCount = player.getHitboxCount();
                for (int part = 0; part < hitboxCount; part++) {
                    int[] hitbox = player.getHitbox(part);
                    hitbox[0] += player.x;
                    hitbox[1] += player.y;
                    if (GfxUtil.intersects(item.x, item.y, item.width, item.height, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                        pickupPool.release(item);
                        // At weapon kind 3 a kind 1 pickup matches no branch below, so it is only
                        // removed.
                        if (item.getKind() == 1 && player.kind < 3) {
                            player.score += 100;
                            player.tick = 0;
                            player.kind++;
                            pickupShown = true;
                            player.setPickupEffect(true);
                            break;
                        }
                        if (item.getKind() == 2) {
                            player.score += 100;
                            player.tick = 0;
                            player.setPickupEffect(true);
                            if (player.hp >= 13) {
                                player.hp = 13;
                                break;
                            }
                            player.hp += 8;
                            break;
                        }
                        if (item.getKind() >= 3 && item.getKind() <= 5) {
                            player.score += 200;
                            if (player.getBombCount() < 5) {
                                player.setBombCount((byte) (player.getBombCount() + 1));
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Writes the eight scores as 32 bytes and replaces record 1, or adds it when the store is
     * empty. Any error is only printed.
     */
    private void saveHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("WDZJ", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            for (int idx = 0; idx < 8; idx++) {
                dataOutputStream.writeInt(highScores[idx]);
            }
            byte[] record = byteArrayOutputStream.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, record, 0, record.length);
            } else {
                rs.addRecord(record, 0, record.length);
            }
            System.out.println("saveData!!!!!!!!!!!!!!");
            byteArrayOutputStream.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveData..error!!!!");
        }
    }

    /**
     * Inserts the ship's score above the first entry it beats, shifts lower entries down one and
     * drops the last. With {500, 300, 100, 0, ...} and a score of 400, it lands at rank 1 and 300
     * moves to rank 2. A score equal to an entry goes below it.
     */
    private void insertHighScore() {
        for (int rank = 0; rank < 8; rank++) {
            if (highScores[rank] < player.score) {
                if (7 != rank) {
                    int[] lower = new int[7 - rank];
                    System.arraycopy(highScores, rank, lower, 0, lower.length);
                    System.arraycopy(lower, 0, highScores, rank + 1, lower.length);
                }
                highScores[rank] = player.score;
                return;
            }
        }
    }

    /**
     * Stops the screen flash, shake and bomb hits before restarting a stage or leaving to the
     * menu.
     */
    private void resetEffects() {
        screenFlash = false;
        shakeIndex = 0;
        player.setBombHitting(false);
    }

    /**
     * Any of masks 1, 4 or 2048 on the title frees the title images and slides in the main menu.
     */
    private void handleTitleInput() {
        if (isKeyPressed(1) || isKeyPressed(4) || isKeyPressed(2048)) {
            for (int idx = 0; idx < titleImages.length; idx++) {
                titleImages[idx] = null;
            }
            menuX = -200;
            state = 2;
            System.gc();
        }
    }

    /**
     * The setting images are only needed by the sound setup screen. Main interface loading (mode
     * 1) starts next.
     */
    private void finishSoundSetup() {
        settingImages[0] = null;
        settingImages[1] = null;
        settingImages = null;
        state = 10;
        loadNextMode = 1;
    }

    /**
     * Clears the 240x320 screen and draws the current state. It reads the same fields the game
     * thread updates, and a few states advance counters or sprite animations here as well.
     */
    public final void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, 240, 320);
        GfxUtil.fillScreen(graphics, 0);
        switch (state) {
            // Main menu: the label strip has six rows of equal height and menuIndex picks one.
            // Entry 3 shows its own image instead while sound is on. Labels are hidden while the
            // cursor animation plays.
            case 2: {
                drawMenuBackground(graphics);
                graphics.drawImage(menuImages[0], menuX, 60, 20);
                graphics.drawImage(menuImages[3], menuX + LayoutConfig.screenOffset[0], 60 + LayoutConfig.screenOffset[1], 20);
                if (introScroll) {
                    graphics.drawImage(menuImages[4], menuX + LayoutConfig.flashOffset[0] + introScrollX, 60 + LayoutConfig.flashOffset[1], 20);
                }
                menuCursor.update();
                menuCursor.draw(graphics);
                int labelHeight = menuFontImages[0].getHeight() / 6;
                if (!menuCursor.isPlaying()) {
                    if (menuIndex == 3 && soundSettings[1] == 1) {
                        graphics.drawImage(menuFontImages[2], 74, 287, 3);
                        break;
                    }
                    graphics.drawRegion(menuFontImages[0], 0, menuIndex * labelHeight, menuFontImages[0].getWidth(), labelHeight, 0, 74, 287, 3);
                }
                return;
            }

            case 3: {
                // While a bomb hits or the screen flashes, the view is offset by successive
                // shakeTable entries; otherwise the shake restarts from entry 0.
                if (!player.isBombHitting() && !screenFlash) {
                    shakeIndex = 0;
                } else {
                    graphics.translate(shakeTable[shakeIndex % 8][0], shakeTable[shakeIndex % 8][1]);
                    shakeIndex = ++shakeIndex > 8 ? 0 : shakeIndex;
                }
                StageHud.draw(graphics, 0, stageScroll);
                graphics.setClip(0, 0, 240, 320);
                // Draw order differs by stage. In stage 3 the final boss is drawn first, so other
                // enemies appear over it.
                switch (stage) {
                    case 1:
                        drawEnemies(mixedEnemyPool, graphics);
                        drawEnemyEffects(battlePlanePool, graphics);
                        drawEnemyEffects(attackPlanePool, graphics);
                        drawEnemyEffects(midBossPool, graphics);
                        drawEnemyEffects(finalBossPool, graphics);
                        break;
                    case 2:
                        drawEnemyEffects(towerPool, graphics);
                        drawEnemyEffects(firePlanePool, graphics);
                        drawEnemyEffects(attackPlanePool, graphics);
                        drawEnemyEffects(midBossPool, graphics);
                        drawEnemyEffects(finalBossPool, graphics);
                        break;
                    case 3:
                        drawEnemyEffects(finalBossPool, graphics);
                        drawEnemyEffects(batPlanePool, graphics);
                        drawEnemies(mixedEnemyPool, graphics);
                        drawEnemyEffects(midBossPool, graphics);
                        break;
                    default:
                        break;
                }
                player.drawBack(graphics);
                switch (stage) {
                    case 1:
                        drawEnemyHitEffects(mixedEnemyPool, graphics);
                        drawEnemyHitEffects(battlePlanePool, graphics);
                        drawEnemyHitEffects(attackPlanePool, graphics);
                        break;
                    case 2:
                        drawEnemyHitEffects(towerPool, graphics);
                        drawEnemyHitEffects(firePlanePool, graphics);
                        drawEnemyHitEffects(attackPlanePool, graphics);
                        break;
                    case 3:
                        drawEnemyHitEffects(batPlanePool, graphics);
                        drawEnemyHitEffects(mixedEnemyPool, graphics);
                        break;
                    default:
                        break;
                }
                drawEnemyHitEffects(midBossPool, graphics);
                drawEnemyHitEffects(finalBossPool, graphics);

                // Player shots are drawn by variant from image slots 10, 13, 16 and 12, with
                // variant 4 mirrored.
                Object[] shots = playerBulletPool.getObjects();
                for (int idx = 0; idx < shots.length; idx++) {
                    BulletSprite shot = (BulletSprite) shots[idx];
                    if (shot.active) {
                        switch (shot.variant) {
                            case 0:
                                drawShotImage(graphics, 10, shot.variant, shot.x, shot.y);
                                break;
                            case 1:
                                drawShotImage(graphics, 13, shot.variant, shot.x, shot.y);
                                break;
                            case 2:
                                drawShotImage(graphics, 16, shot.variant, shot.x, shot.y);
                                break;
                            case 3:
                                drawShotImage(graphics, 12, shot.variant, shot.x, shot.y);
                                break;
                            case 4:
                                drawShotImage(graphics, 12, shot.variant, shot.x, shot.y);
                                break;
                            default:
                                break;
                        }
                    }
                }

                Object[] enemyShots = enemyBulletPool.getObjects();
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    BulletSprite shot = (BulletSprite) enemyShots[idx];
                    if (shot.active) {
                        switch (shot.kind) {
                            case 0:
                                graphics.drawImage(stageImages[75], shot.x - 8, shot.y - 8, 20);
                                break;
                            case 2:
                                // The source x steps between 0 and 7 every two frames, which
                                // animates the 7x7 bullet.
                                graphics.drawRegion(stageImages[76], 7 * (globalFrame % 4 >> 1), 0, 7, 7, 0, shot.x - 3,
                                        shot.y - 3, 20);
                                break;
                            case 4:
                            case 10:
                                // A dead kind 4 or 10 bullet shows three burst images over
                                // deathTimer 0 to 12, then is deactivated. At timers 4 and 8 two
                                // images overlap.
                                if (shot.dead) {
                                    shot.deathTimer++;
                                    if (shot.deathTimer >= 0 && shot.deathTimer <= 4) {
                                        graphics.drawImage(stageImages[38], shot.x - 8, shot.y - 8, 0);
                                    }
                                    if (4 <= shot.deathTimer && shot.deathTimer <= 8) {
                                        graphics.drawImage(stageImages[39], shot.x - 8, shot.y - 8, 0);
                                    }
                                    if (8 <= shot.deathTimer && shot.deathTimer <= 12) {
                                        graphics.drawImage(stageImages[40], shot.x - 8, shot.y - 8, 0);
                                    }
                                    if (shot.deathTimer >= 12) {
                                        shot.active = false;
                                    }
                                }
                                break;
                            case 5:
                                graphics.drawImage(fireImages[shot.tick % 4], shot.x - 8, shot.y - 8, 0);
                                shot.tick++;
                                break;
                            case 6:
                                // globalFrame % 6 >> 1 cycles source frames 0, 1 and 2, two frames
                                // each.
                                graphics.drawRegion(bossBulletImage, 7 * (globalFrame % 6 >> 1), 0, 7, 7, 0, shot.x - 3, shot.y - 3,
                                        20);
                                break;
                            case 8:
                                graphics.drawImage(stageImages[66], shot.x - stageImages[66].getWidth(), shot.y, 20);
                                graphics.drawRegion(stageImages[66], 0, 0, stageImages[66].getWidth(), stageImages[66].getHeight(),
                                        Sprite.TRANS_MIRROR, shot.x, shot.y, 20);
                                break;
                            case 11:
                                // Kind 11 positions are 8.8 fixed point. Subtracting 1536, which
                                // is 6 << 8, before shifting draws the 13 px sprite 6 px up and
                                // left of its centre; x 25600, or 100.0, is drawn at 94.
                                graphics.drawRegion(midBossBulletImage, 13 * (globalFrame % 8 >> 1), 0, 13, 13, 0, shot.x - 1536 >> 8,
                                        shot.y - 1536 >> 8, 20);
                                break;
                            case 12: {
                                int frameY = globalFrame % 2 * 9;
                                graphics.drawRegion(bossMissileImage, 0, frameY, 7, 9, 0, shot.x - 3, shot.y - 4 + frameY, 20);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                // An explosion goes back to the pool as soon as its animation has finished.
                Object[] blasts = explosionPool.getObjects();
                for (int idx = 0; idx < blasts.length; idx++) {
                    BulletSprite blast = (BulletSprite) blasts[idx];
                    if (blast.active) {
                        blast.draw(graphics);
                        if (blast.isAnimationDone()) {
                            blast.setAnimating(false);
                            explosionPool.release(blast);
                        }
                    }
                }

                if (player.dead) {
                    explosionAnim.update();
                    explosionAnim.draw(graphics);
                } else if (player.isBombing()) {
                    player.drawBomb(graphics);
                }

                Object[] items = pickupPool.getObjects();
                for (int idx = 0; idx < items.length; idx++) {
                    Pickup item = (Pickup) items[idx];
                    if (item.active) {
                        switch (item.getKind()) {
                            case 1: {
                                // Pickup frames come from 19 px wide strips; globalFrame % 10 / 5
                                // alternates two frames every five frames.
                                int frame = globalFrame % 10 / 5;
                                graphics.drawRegion(stageImages[45], frame * 19, 0, 19, 19, 0, item.x - 9, item.y - 9, 20);
                                break;
                            }
                            case 2: {
                                int frame = globalFrame % 15 / 5;
                                graphics.drawRegion(stageImages[46], frame * 19, 0, 19, 18, 0, item.x - 9, item.y - 9, 20);
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {
                                int frame = globalFrame % 10 / 5;
                                graphics.drawRegion(stageImages[47], frame * 19, 0, 19, 19, 0, item.x - 9, item.y - 9, 20);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }

                if (!gameOver) {
                    hitCounter++;
                    if (hitCounter >= 12) {
                        hitCounter = 0;
                    }
                    // While hurt the ship blinks.
                    if (!player.dead && !(hurt && hurtFlash % 8 < 2)) {
                        player.draw(graphics);
                    }
                    if (hurt) {
                        // The hurt window ends after hurtFlash passes 22. Setting it to -1 before
                        // the increment leaves it at 0 for the next hit.
                        if (hurtFlash > 22) {
                            player.setActionOffset(player.getActionOffset() - 3);
                            hurt = false;
                            hurtFlash = -1;
                        }
                        hurtFlash++;
                    }
                    // The pickup effect shows slot 32 for player ticks 0 to 4 and slot 33 for
                    // ticks 5 to 9, then turns itself off.
                    if (pickupShown && player.isPickupEffect()) {
                        if (player.tick < 10) {
                            graphics.drawImage(stageImages[32 + player.tick / 5], player.x, player.y, 3);
                        } else {
                            player.setPickupEffect(false);
                            pickupShown = false;
                        }
                        player.tick++;
                    } else if (player.isPickupEffect()) {
                        if (player.tick < 10) {
                            graphics.drawImage(stageImages[32 + player.tick / 5], player.x, player.y, 3);
                        } else {
                            pickupShown = false;
                        }
                        player.tick++;
                    }
                    // The death animation runs 35 paint frames; then the ship is deactivated,
                    // gameOver is set and the game-over result animation starts.
                    if (player.dead) {
                        player.deathTimer++;
                        if (player.deathTimer >= 35) {
                            player.active = false;
                            gameOver = true;
                            resultAnim.setAction(0);
                            resultAnim.setLoop(-1);
                            bossActive = false;
                        }
                    }
                    if (bossFight) {
                        drawResultAnim(graphics);
                    }
                }

                // Boss health bar. Each stage divides hp so a fresh boss fills about 120, for
                // example a stage 1 mid boss with 400 hp gives 133 and a stage 3 mid boss with 370
                // hp gives 370 * 12 / 37 = 120. The clip scales it by 123/120, so 120 becomes 123
                // px.
                if ((midBossActive || bossAttackActive) && !gameOver) {
                    GameObject boss = null;
                    if (midBossActive) {
                        boss = (EnemySprite) midBossPool.first();
                    } else if (bossAttackActive) {
                        boss = (EnemySprite) finalBossPool.first();
                    }
                    switch (stage) {
                        case 1:
                            if (midBossActive) {
                                bossBarWidth = boss.hp / 3;
                                break;
                            }
                            bossBarWidth = (boss.hp << 1) / 7;
                            break;
                        case 2:
                            if (midBossActive) {
                                bossBarWidth = boss.hp / 5;
                                break;
                            }
                            bossBarWidth = boss.hp / 6;
                            break;
                        case 3:
                            if (midBossActive) {
                                bossBarWidth = boss.hp * 12 / 37;
                                break;
                            }
                            bossBarWidth = boss.hp * 7 / 37;
                            break;
                        default:
                            bossBarWidth = 0;
                            break;
                    }
                    bossBarFrame = (bossBarFrame + 1) % 8;
                    graphics.drawImage(stageImages[57], 17, 21, 0);
                    graphics.setClip(21, 24, bossBarWidth * 123 / 120, 3);
                    graphics.drawImage(stageImages[58], 21, 24, 0);
                    graphics.setClip(0, 0, 240, 320);
                }

                // Clamps hp to 0..13 before drawing the life cells.
                if (player.hp > 13) {
                    player.hp = 13;
                } else if (player.hp < 0) {
                    player.hp = 0;
                }
                graphics.setColor(0);
                graphics.fillRect(LayoutConfig.hudMaskTop[0], LayoutConfig.hudMaskTop[1], LayoutConfig.hudMaskTop[2], LayoutConfig.hudMaskTop[3]);
                graphics.fillRect(LayoutConfig.hudMaskSide[0], LayoutConfig.hudMaskSide[1], LayoutConfig.hudMaskSide[2], LayoutConfig.hudMaskSide[3]);
                graphics.drawRegion(hudImage, LayoutConfig.hudFrame[0], LayoutConfig.hudFrame[1], LayoutConfig.hudFrame[2], LayoutConfig.hudFrame[3], 0, 0, 2, 20);
                graphics.drawRegion(hudImage, LayoutConfig.hudLifeLabel[0], LayoutConfig.hudLifeLabel[1], LayoutConfig.hudLifeLabel[2], LayoutConfig.hudLifeLabel[3], 0, 7, 3, 20);
                // One cell per hp point, 1 px apart; the first four cells use the low-health
                // image.
                for (int cell = 0; cell < player.hp; cell++) {
                    if (cell < 4) {
                        graphics.drawRegion(hudImage, LayoutConfig.lifeCellLow[0], LayoutConfig.lifeCellLow[1], LayoutConfig.lifeCellLow[2], LayoutConfig.lifeCellLow[3], 0,
                                16 + cell * (1 + LayoutConfig.lifeCellLow[2]), 3, 20);
                    } else {
                        graphics.drawRegion(hudImage, LayoutConfig.lifeCell[0], LayoutConfig.lifeCell[1], LayoutConfig.lifeCell[2], LayoutConfig.lifeCell[3], 0,
                                16 + cell * (1 + LayoutConfig.lifeCell[2]), 3, 20);
                    }
                }
                if (player.score > 9999999) {
                    player.score = 9999999;
                }
                // Draws seven digits from right to left, starting at x 174 and stepping one digit
                // width plus 1 px. Once the remaining value is 0, zeros fill the leading places,
                // so 4500 shows as 0004500.
                int scoreLeft = player.score;
                for (int digit = 0; digit < 7; digit++) {
                    if (scoreLeft == 0) {
                        drawImageRegion(graphics, 174 - (LayoutConfig.scoreDigits[2] + 1) * digit, 4, hudImage,
                                LayoutConfig.scoreDigits[0], LayoutConfig.scoreDigits[1], LayoutConfig.scoreDigits[2], LayoutConfig.scoreDigits[3]);
                    } else {
                        drawImageRegion(graphics, 174 - (LayoutConfig.scoreDigits[2] + 1) * digit, 4, hudImage,
                                LayoutConfig.scoreDigits[0] + scoreLeft % 10 * LayoutConfig.scoreDigits[2], LayoutConfig.scoreDigits[1],
                                LayoutConfig.scoreDigits[2], LayoutConfig.scoreDigits[3]);
                        scoreLeft /= 10;
                    }
                }
                // The gauge strip is drawn from repeated segments and clipped to 182 px wide.
                graphics.setClip(0, 15, 182, 3);
                for (int segment = 0; segment < 5; segment++) {
                    graphics.drawRegion(hudImage, LayoutConfig.gaugeSegment[0], LayoutConfig.gaugeSegment[1], LayoutConfig.gaugeSegment[2], LayoutConfig.gaugeSegment[3], 0,
                            segment * (LayoutConfig.gaugeSegment[2] - 1), 15, 20);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawRegion(hudImage, LayoutConfig.gaugeEnd[0], LayoutConfig.gaugeEnd[1], LayoutConfig.gaugeEnd[2], LayoutConfig.gaugeEnd[3], 0, 182, 15, 20);
                for (int segment = 0; segment < 2; segment++) {
                    graphics.drawRegion(hudImage, LayoutConfig.gaugeSegment[0], LayoutConfig.gaugeSegment[1], LayoutConfig.gaugeSegment[2], LayoutConfig.gaugeSegment[3], 0,
                            189 + segment * (LayoutConfig.gaugeSegment[2] - 1), 20, 20);
                }
                graphics.drawRegion(stageImages[47], 0, 0, 19, 19, 0, 188, 2, 20);
                graphics.drawRegion(hudImage, LayoutConfig.bombLabel[0], LayoutConfig.bombLabel[1], LayoutConfig.bombLabel[2], LayoutConfig.bombLabel[3], 0, 210, 6, 20);
                graphics.drawRegion(hudImage, LayoutConfig.bombDigits[0] + player.getBombCount() * LayoutConfig.bombDigits[2], LayoutConfig.bombDigits[1],
                        LayoutConfig.bombDigits[2], LayoutConfig.bombDigits[3], 0, 226, 7, 20);
                graphics.drawImage(hudIcons[0], 153, 302, 0);
                // Covers the uncharged part of the 75 px special gauge in black. Charge 10 of 17
                // fills 10 * 75 / 17 = 44 px, so the black bar starts at x 202 and is 31 px wide.
                if (!special.isFull()) {
                    int charge = special.getCharge();
                    graphics.setColor(0);
                    graphics.fillRect(158 + charge * 75 / 17, 305, 75 - charge * 75 / 17, 2);
                }
                int arrowOffset;
                if (globalFrame % 8 < 4) {
                    arrowOffset = -2;
                } else {
                    arrowOffset = 0;
                }
                graphics.drawImage(menuImages[5], 5, arrowOffset + 320, 36);
                if (helpShown) {
                    graphics.drawImage(helpImage, 120, 160, 3);
                    graphics.setFont(smallFont);
                    graphics.setColor(0);
                    if (globalFrame % 8 < 4) {
                        graphics.drawImage(titleImages[1], 120,
                                320 + helpImage.getHeight() + titleImages[1].getHeight() + 10 >> 1, 3);
                    }
                }

                if (gameOver) {
                    drawResultAnim(graphics);
                }
                // The flash fills the screen on every fourth shake step, using the same counter as
                // the shake.
                if (screenFlash && shakeIndex % 4 == 0) {
                    graphics.setColor(16711686);
                    graphics.fillRect(0, 0, 240, 320);
                }
                if (dialogueShown) {
                    dialogueSprite.update();
                    dialogueSprite.draw(graphics);
                    graphics.setFont(smallFont);
                    graphics.setColor(16777215);
                    // Draws every prefix of the line up to dialogueChar; the longest prefix is
                    // drawn last.
                    for (int shown = 0; shown <= dialogueChar; shown++) {
                        GfxUtil.drawWrapped(graphics, DialogueText.lines[stage - 1][dialogueLine].substring(0, shown), 200,
                                LayoutConfig.dialogueTextPos[0], LayoutConfig.dialogueTextPos[1], 19, 20);
                    }
                    if (dialogueTyping) {
                        graphics.drawString(DialogueText.speakers[stage - 1][dialogueLine], LayoutConfig.speakerNamePos[0], LayoutConfig.speakerNamePos[1], 17);
                    }
                    int hintOffset;
                    if (globalFrame % 8 < 4) {
                        hintOffset = -2;
                    } else {
                        hintOffset = 0;
                    }
                    graphics.drawImage(menuImages[5], 225, hintOffset + 315, 40);
                    return;
                }
                break;
            }

            // Result screen, shifted down 50 px. Lines appear as resultStep grows, up to 11.
            case 4: {
                drawMenuBackground(graphics);
                int step = resultStep;
                graphics.translate(0, 50);
                if (step > 11) {
                    step = 11;
                }
                if (step > 0) {
                    graphics.setFont(smallFont);
                    // Each step falls through so that all earlier lines are drawn as well.
                    switch (step) {
                        case 11:
                            drawNumber(graphics, 195, 198, player.score);
                        case 10:
                            drawOutlinedText(graphics, 35, 192, "\u603b\u5206:", 16719872, 7942929);
                        case 9:
                            drawNumber(graphics, 195, 166, totalScore);
                        case 8:
                            drawOutlinedText(graphics, 35, 160, "\u5206\u6570:", 7339884, 230144);
                        case 7:
                            drawBitmapText(graphics, "=", 135, 134);
                            drawNumber(graphics, 195, 134, bonusScore);
                        case 6:
                            graphics.translate(5, 8);
                            if (player.hp < 0) {
                                player.hp = 0;
                            }
                            graphics.drawImage(stageImages[51], 71, 101, 0);
                            // Life bar width is hp * 75 / 13, so 13 hp fills 75 px and 6 hp fills
                            // 34 px.
                            graphics.setClip(75, 104, player.hp * 75 / 13, 3);
                            graphics.drawImage(stageImages[52], 75, 104, 0);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.translate(-5, -8);
                        case 5:
                            drawOutlinedText(graphics, 35, 106, "\u751f\u547d:", 7339884, 230144);
                        case 4:
                            drawBitmapText(graphics, "=", 135, 80);
                            drawNumber(graphics, 195, 80, killScore);
                        case 3:
                            drawNumber(graphics, 180, 58, accuracy);
                            drawBitmapText(graphics, "%", 195, 58);
                        case 2:
                            drawOutlinedText(graphics, 35, 52, "\u6740\u4f24:", 7339884, 230144);
                        case 1:
                            // The level banner image holds three equal rows, and prevStage picks
                            // the finished stage's row.
                            graphics.drawRegion(levelImage, 0, (prevStage - 1) * (levelImage.getHeight() / 3), levelImage.getWidth(),
                                    levelImage.getHeight() / 3, 0, 120, 30, 3);
                            break;
                        default:
                            break;
                    }
                    graphics.translate(0, -50);
                }
                drawSoftKeys(graphics);
                return;
            }

            case 6:
            case 14: {
                drawMenuBackground(graphics);
                drawMenuPanel(graphics, 170, 191, false);
                int textX = menuX + LayoutConfig.helpTextOffset[0];
                int textY = 60 + LayoutConfig.helpTextOffset[1];
                graphics.setFont(smallFont);
                graphics.setColor(1043968);
                GfxUtil.drawWrapped(graphics,
                        "\u57fa\u672c\u64cd\u4f5c\n\u79fb\u52a8:\u65b9\u5411\u952e,\u6570\u5b57\u952e2/4/6/8\n\u6fc0\u5149:\u957f\u6309\u4e2d\u952e/\u6570\u5b57\u952e5\u84c4\u529b\u6761\u6ee1\u540e\u677e\u5f00\u6309\u952e\u53d1\u5c04\n\u4f7f\u7528\u70b8\u5f39:\u6570\u5b57\u952e3\n\u6682\u505c:\u5de6\u8f6f\u952e",
                        162, textX, textY, 20, 20);
                drawSoftKeys(graphics);
                return;
            }

            case 7:
            case 15: {
                drawMenuBackground(graphics);
                drawMenuPanel(graphics, 180, 200, false);
                int textX = menuX + LayoutConfig.aboutTextOffset[0];
                int textY = 60 + LayoutConfig.aboutTextOffset[1];
                graphics.setFont(smallFont);
                graphics.setColor(1043968);
                GfxUtil.drawWrapped(graphics,
                        "\u661f\u7403\u5927\u6218\nv1.0.0\n\u5ba2\u670d\u7535\u8bdd:\n0000-000-000\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nsupport@mail.example",
                        180, textX, textY, 16, 17);
                drawSoftKeys(graphics);
                return;
            }

            // Lists ranks 1 to 8 with their scores, 20 px apart, using drawNumber.
            case 8: {
                drawMenuBackground(graphics);
                drawMenuPanel(graphics, 162, 191, false);
                int textX = menuX + LayoutConfig.rankTextOffset[0];
                int textY = 60 + LayoutConfig.rankTextOffset[1];
                graphics.drawString("\u9ad8\u5206\u699c", textX + 50, textY - 25, 17);
                for (int rank = 0; rank < 8; rank++) {
                    drawNumber(graphics, textX, textY + rank * 20, rank + 1);
                    drawNumber(graphics, textX + 100, textY + rank * 20, highScores[rank]);
                }
                drawSoftKeys(graphics);
                return;
            }

            // Before loadingScreen, a bar fills from the bottom as loadCount goes to 100: filled =
            // loadCount * barHeight / 100, so a 140 px bar shows 70 px at count 50. The plane
            // image follows the bar top while it is between y 90 and 232. Afterwards the next
            // screen shows behind two halves that hold for 10 frames and then slide apart 6 px per
            // frame, with a white flash at timer 11 and 12.
            case 10: {
                GfxUtil.fillScreen(graphics, 16777215);
                if (!loadingScreen) {
                    graphics.drawImage(loadingImages[0], 0, 0, 20);
                    graphics.drawRegion(loadingImages[0], 0, 0, loadingImages[0].getWidth(), loadingImages[0].getHeight(), Sprite.TRANS_MIRROR, 240, 0, 24);
                    graphics.drawImage(loadingImages[1], LayoutConfig.loadingImagePos[0], LayoutConfig.loadingImagePos[1], 20);
                    int barHeight = loadingImages[2].getHeight();
                    int filled = loadCount * barHeight / 100;
                    graphics.setClip(LayoutConfig.loadingBarPos[0], LayoutConfig.loadingBarPos[1] - filled, loadingImages[2].getWidth(), filled);
                    graphics.drawImage(loadingImages[2], LayoutConfig.loadingImagePos[0], LayoutConfig.loadingImagePos[1], 20);
                    graphics.setClip(0, 0, 240, 320);
                    int barTop;
                    if ((barTop = LayoutConfig.loadingBarPos[1] - filled) >= 90 && barTop <= 232) {
                        graphics.drawImage(loadingImages[4], LayoutConfig.loadingPlanePos[0], LayoutConfig.loadingPlanePos[1] + (barTop - 232), 20);
                        break;
                    }
                } else {
                    if (loadNextMode == 1) {
                        graphics.drawImage(titleImages[0], 0, 0, 20);
                    } else {
                        graphics.drawImage(menuBackground, 0, 0, 20);
                    }
                    if (loadTimer < 10) {
                        graphics.drawImage(loadingImages[0], loadSlideX, 0, 20);
                        graphics.drawRegion(loadingImages[0], 0, 0, loadingImages[0].getWidth(), loadingImages[0].getHeight(), Sprite.TRANS_MIRROR, loadSlideEnd, 0,
                                20);
                        graphics.drawImage(loadingImages[2], LayoutConfig.loadingImagePos[0], LayoutConfig.loadingImagePos[1], 20);
                        graphics.drawImage(loadingImages[3], LayoutConfig.loadingDonePos[0], LayoutConfig.loadingDonePos[1], 20);
                    } else {
                        loadSlideX -= 6;
                        loadSlideEnd += 6;
                        graphics.drawImage(loadingImages[0], loadSlideX, 0, 20);
                        graphics.drawRegion(loadingImages[0], 0, 0, loadingImages[0].getWidth(), loadingImages[0].getHeight(), Sprite.TRANS_MIRROR, loadSlideEnd, 0,
                                20);
                    }
                    if (loadTimer >= 11 && loadTimer <= 12) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                }
                return;
            }

            // The title prompt blinks: it is drawn when globalFrame % 8 is below 4, four frames on
            // and four off.
            case 11: {
                graphics.drawImage(titleImages[0], 0, 0, 20);
                if (globalFrame % 8 < 4) {
                    graphics.drawImage(titleImages[1], 120, 300, 3);
                }
                return;
            }

            // Lists options from menuFocusIndex to 5, 25 px apart, so entry 0 is not drawn after
            // game over. Labels come from 16 px rows of the menu font strip, option << 4 being the
            // row offset.
            case 13: {
                drawMenuBackground(graphics);
                drawMenuPanel(graphics, 138, 170, true);
                int row = 0;
                for (int option = menuFocusIndex; option < 6; option++) {
                    if (option == 3 && soundSettings[1] == 1) {
                        graphics.drawImage(menuFontImages[2], menuX - LayoutConfig.optionTextOffset[0], 60 + LayoutConfig.optionTextOffset[1] + row * 25, 20);
                    } else {
                        graphics.drawRegion(menuFontImages[1], 0, option << 4, menuFontImages[1].getWidth(), 16, 0, menuX - LayoutConfig.optionTextOffset[0],
                                60 + LayoutConfig.optionTextOffset[1] + row * 25, 20);
                    }
                    if (option == menuIndex) {
                        graphics.drawImage(menuImages[2], menuX - LayoutConfig.optionArrowOffset[0], 60 + LayoutConfig.optionArrowOffset[1] + row * 25, 20);
                    }
                    row++;
                }
                drawSoftKeys(graphics);
                return;
            }

            // Sound setup screen: the prompt image is centred, with the two soft key labels at the
            // bottom corners.
            case 16: {
                graphics.drawImage(settingImages[0], 120, 160, 3);
                graphics.drawRegion(settingImages[1], 0, 0, 14, 13, 0, 0, 320, 36);
                graphics.drawRegion(settingImages[1], 14, 0, 14, 13, 0, 240, 320, 40);
                return;
            }

            case 17:
                drawMenuBackground(graphics);
                drawScrollingText(graphics, textLines);
                drawFadeBands(graphics);
                return;

            case 18:
                drawMenuBackground(graphics);
                drawScrollingText(graphics, endingLines);
                drawFadeBands(graphics);
                return;

            case 19:
                GfxUtil.fillScreen(graphics, 16777215);
                graphics.drawImage(rankImages[rankFrame], 0, 0, 20);
                return;

            case 20: {
                drawMenuBackground(graphics);
                drawMenuPanel(graphics, 192, 150, false);
                int textX = menuX + LayoutConfig.exitTextOffset[0];
                int textY = 60 + LayoutConfig.exitTextOffset[1];
                graphics.setColor(1043968);
                graphics.setFont(smallFont);
                graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", textX, textY, 17);
                drawSoftKeys(graphics);
                return;
            }

            case 21:
                graphics.drawImage(null, 120, 160, 3);
                graphics.setColor(16777215);
                graphics.drawString("\u8fdb\u5165", 0, 320, 36);
                graphics.drawString("\u9000\u51fa", 240, 320, 40);
                break;

            default:
                break;
        }
    }

    /**
     * Leaves the ending scroll for the result screen. scheduleTime -1 reaches 0 after the result
     * screen's first frame, which then computes the scores.
     */
    private void finishEnding() {
        scrollOffset = 0;
        scheduleTime = -1;
        showOkPrompt();
        state = 4;
    }

    /**
     * Leaves the story for stage 1: the stage load (mode 2) starts, and the story lines and fade
     * bands are released.
     */
    private void finishStory() {
        scrollOffset = 0;
        stage = 1;
        stopMusic();
        loadNextMode = 2;
        state = 10;
        textLines = null;
        for (int band = 0; band < 5; band++) {
            fadeBands[band] = null;
        }
    }

    /**
     * Builds five 240x40 images, 9600 pixels each, every pixel black with the band's alpha from
     * GameConfig.bandAlphas.
     */
    private void buildFadeBands() {
        int[] pixels = new int[9600];
        for (int band = 0; band < 5; band++) {
            for (int idx = 0; idx < pixels.length; idx++) {
                pixels[idx] = GameConfig.bandAlphas[band] << 24;
            }
            fadeBands[band] = Image.createRGBImage(pixels, 240, 40, true);
        }
    }

    /**
     * Stacks the bands from y 60 in 40 px steps, covering y 60 to 260.
     */
    private void drawFadeBands(Graphics graphics) {
        for (int band = 0; band < 5; band++) {
            graphics.drawImage(fadeBands[band], 0, 60 + band * 40, 20);
        }
    }

    private void drawScrollingText(Graphics graphics, String[] lines) {
        graphics.setFont(smallFont);
        for (int line = 0; line < lines.length; line++) {
            if (280 - scrollOffset + line * 25 > 60 && 280 - scrollOffset + line * 25 < 270) {
                graphics.setColor(16777215);
                graphics.drawString(lines[line], 40, 280 - scrollOffset + line * 25, 0);
            }
        }
        drawOutlinedText(graphics, 10, 300, "\u8df3\u8fc7", 16777215, 0);
    }

    /**
     * The four prompt methods set the OK or cancel animation action (0 and 1 for OK, 2 and 3 for
     * cancel), record whether it is shown, and play effect 0.
     */
    private void showOkPrompt() {
        okAnim.setAction(0);
        okAnim.setLoop(-1);
        okShown = true;
        playSoundEffect(0);
    }

    private void hideOkPrompt() {
        okAnim.setAction(1);
        okAnim.setLoop(-1);
        okShown = false;
        playSoundEffect(0);
    }

    private void showCancelPrompt() {
        cancelAnim.setAction(2);
        cancelAnim.setLoop(-1);
        cancelShown = true;
        playSoundEffect(0);
    }

    private void hideCancelPrompt() {
        cancelAnim.setAction(3);
        cancelAnim.setLoop(-1);
        cancelShown = false;
        playSoundEffect(0);
    }

    /**
     * Advances both prompt animations. Once an animation has stopped, the static label for a shown
     * prompt is drawn: the top half of the image at the bottom left and the bottom half at the
     * bottom right.
     */
    private void drawSoftKeys(Graphics graphics) {
        int width = okCancelImage.getWidth();
        int halfHeight = okCancelImage.getHeight() >> 1;
        okAnim.update();
        okAnim.draw(graphics);
        if (okShown && !okAnim.isPlaying()) {
            graphics.drawRegion(okCancelImage, 0, 0, width, halfHeight, 0, 5, 310, 36);
        }
        cancelAnim.update();
        cancelAnim.draw(graphics);
        if (cancelShown && !cancelAnim.isPlaying()) {
            graphics.drawRegion(okCancelImage, 0, halfHeight, width, halfHeight, 0, 235, 310, 40);
        }
    }

    /**
     * Draws the text four times in outlineColor at 1 px offsets, then once in color on top.
     */
    private static void drawOutlinedText(Graphics graphics, int x, int y, String text, int color, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Draws up to seven 8 px digits right to left ending at x, from the digit row at y 16 of
     * letterImage. 305 puts 5 at x, 0 at x - 8 and 3 at x - 16, and 0 draws a single zero.
     */
    private void drawNumber(Graphics graphics, int x, int y, int value) {
        int remaining = value;
        for (int digit = 0; digit < 7; digit++) {
            if (remaining == 0) {
                if (digit == 0) {
                    drawImageRegion(graphics, x - digit * 8, y, letterImage, 0, 16, 8, 8);
                }
                return;
            }
            drawImageRegion(graphics, x - digit * 8, y, letterImage, remaining % 10 << 3, 16, 8, 8);
            remaining /= 10;
        }
    }

    /**
     * Draws one of the beam images 129, 130, 143 or 144 flipped horizontally. 129 and 130 are
     * centred vertically on y, and any other index draws nothing.
     */
    private void drawMirrored(int imageIndex, int x, int y) {
        if (imageIndex == 129) {
            directGraphics.drawImage(stageImages[129], x, y - (stageImages[129].getHeight() >> 1), 0, DirectGraphics.FLIP_HORIZONTAL);
            return;
        }
        if (imageIndex == 130) {
            directGraphics.drawImage(stageImages[130], x, y - (stageImages[130].getHeight() >> 1), 0, DirectGraphics.FLIP_HORIZONTAL);
            return;
        }
        if (imageIndex == 143) {
            directGraphics.drawImage(stageImages[143], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
            return;
        }
        if (imageIndex == 144) {
            directGraphics.drawImage(stageImages[144], x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draws each character from the 8x8 glyph grid of letterImage through a clip, advancing 7 px
     * per character. Letters fill rows 0 and 8 with 13 per row, so 'P' (index 15) comes from
     * column 2 of row 8. Digits and ". % =" sit on row 16, and ", : / * # - @" on row 24.
     */
    private void drawBitmapText(Graphics graphics, String text, int x, int y) {
        for (int idx = 0; idx < text.length(); idx++) {
            graphics.setClip(x + idx * 7, y, 8, 8);
            char ch;
            if ((ch = text.charAt(idx)) >= 'A' && ch <= 'Z') {
                graphics.drawImage(letterImage, x + idx * 7 - ((ch - 65) % 13 << 3), y - ((ch - 65) / 13 << 3), 0);
            } else if (ch >= 'a' && ch <= 'z') {
                graphics.drawImage(letterImage, x + idx * 7 - ((ch - 97) % 13 << 3), y - ((ch - 97) / 13 << 3), 0);
            } else if (ch >= '0' && ch <= '9') {
                graphics.drawImage(letterImage, x + idx * 7 - (ch - 48 << 3), y - 16, 0);
            } else if (ch == '.') {
                graphics.drawImage(letterImage, x + idx * 7 - 80, y - 16, 0);
            } else if (ch == '%') {
                graphics.drawImage(letterImage, x + idx * 7 - 88, y - 16, 0);
            } else if (ch == '=') {
                graphics.drawImage(letterImage, x + idx * 7 - 96, y - 16, 0);
            } else if (ch == ',') {
                graphics.drawImage(letterImage, x + idx * 7, y - 24, 0);
            } else if (ch == ':') {
                graphics.drawImage(letterImage, x + idx * 7 - 8, y - 24, 0);
            } else if (ch == '/') {
                graphics.drawImage(letterImage, x + idx * 7 - 16, y - 24, 0);
            } else if (ch == '*') {
                graphics.drawImage(letterImage, x + idx * 7 - 24, y - 24, 0);
            } else if (ch == '#') {
                graphics.drawImage(letterImage, x + idx * 7 - 32, y - 24, 0);
            } else if (ch == '-') {
                graphics.drawImage(letterImage, x + idx * 7 - 40, y - 24, 0);
            } else if (ch == '@') {
                graphics.drawImage(letterImage, x + idx * 7 - 48, y - 24, 0);
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawResultAnim(Graphics graphics) {
        resultAnim.update();
        resultAnim.draw(graphics);
    }

    /**
     * Draws a width by height part of image at x, y by clipping and shifting the whole image, then
     * restores the full-screen clip.
     */
    private static void drawImageRegion(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Revives the ship with 13 hp at x 120, y 280, resets the weapon levels and clears the ending
     * flag.
     */
    private void respawnPlayer() {
        player.active = true;
        player.hp = 13;
        player.dead = false;
        weaponLevels[0] = 3;
        weaponLevels[1] = 4;
        weaponLevels[2] = 5;
        for (int idx = 3; idx < 5; idx++) {
            weaponLevels[idx] = 0;
        }
        player.x = 120;
        player.y = 280;
        endingPending = false;
    }

    /**
     * Splits text into lines measured against 180 px. Breaks fall at spaces or '~', and '&' forces
     * a break. The capacity starts at the text width / 180 * 3 (at least 10) and doubles when
     * full. When a piece is wider than 180 px, characters are dropped from its end until it fits
     * in 170 px, which also splits text with no spaces; at 12 px per character a line holds 14
     * characters.
     */
    private static String[] wrapText(Font font, String text, int maxWidth) {
        int length = text.length();
        int capacity;
        if ((capacity = font.stringWidth(text) / 180 * 3) < 10) {
            capacity = 10;
        }
        String[] lines = new String[capacity];
        int forceBreak = 0;
        int lineCount = 0;
        int lineStart = 0;
        int breakPos = 0;
        int nextBreak = 0;
        // '&' forces a line break, '~' marks an extra break point and is removed from the output.
        int newlinePos = text.indexOf('&');
        if (-1 == newlinePos) {
            newlinePos = length;
        }
        do {
            int tildePos = text.indexOf("~", breakPos + 1);
            breakPos = text.indexOf(' ', breakPos + 1);
            if (-1 == breakPos) {
                breakPos = length;
            }
            if (tildePos != -1 && tildePos < breakPos) {
                breakPos = tildePos;
            }
            if (-1 != breakPos) {
                int nextTilde = text.indexOf("~", breakPos + 1);
                nextBreak = text.indexOf(' ', breakPos + 1);
                if (-1 == nextBreak) {
                    nextBreak = length;
                }
                if (nextTilde != -1 && nextTilde < nextBreak) {
                    nextBreak = nextTilde;
                }
                int nextNewline;
                if (newlinePos != length && (nextNewline = text.indexOf('&', breakPos + 1)) < nextBreak) {
                    nextBreak = nextNewline;
                }
            }
            if (newlinePos <= breakPos) {
                forceBreak = 1;
                breakPos = newlinePos;
                newlinePos = text.indexOf('&', newlinePos + 1);
                if (-1 == newlinePos) {
                    newlinePos = length;
                }
            }
            // A line is closed when a break is forced, or when the piece up to the following break
            // would be wider than 180 px.
            if (forceBreak != 0 || 180 < font.substringWidth(text, lineStart, nextBreak - lineStart)) {
                forceBreak = 0;
                if (180 < font.substringWidth(text, lineStart, breakPos - lineStart)) {
                    do {
                        breakPos--;
                    } while (170 < font.substringWidth(text, lineStart, breakPos - lineStart));
                    lines[lineCount] = text.substring(lineStart, breakPos);
                    breakPos--;
                } else {
                    lines[lineCount] = text.substring(lineStart, breakPos);
                    int tildeIndex;
                    if ((tildeIndex = lines[lineCount].indexOf('~')) != -1) {
                        lines[lineCount] = lines[lineCount].substring(0, tildeIndex) + lines[lineCount].substring(tildeIndex + 1);
                    }
                }
                if (++lineCount >= capacity) {
                    String[] copy = new String[capacity];
                    System.arraycopy(lines, 0, copy, 0, capacity);
                    lines = new String[capacity <<= 1];
                    System.arraycopy(copy, 0, lines, 0, copy.length);
                }
                breakPos++;
                lineStart = breakPos;
            }
        } while (breakPos < length);
        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);
        return result;
    }

    /**
     * Maps device key codes to mask bits. Arrows and soft keys use negative codes, and digits 2,
     * 3, 4, 5, 6 and 8 map to 256 through 8192. The 1 key toggles GameConfig.invincible directly
     * instead of setting a mask bit.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                setKeyMask(2, true);
                break;
            case -6:
                setKeyMask(1, true);
                return;
            case -5:
                setKeyMask(4, true);
                return;
            case -4:
                setKeyMask(128, true);
                return;
            case -3:
                setKeyMask(32, true);
                return;
            case -2:
                setKeyMask(16, true);
                return;
            case -1:
                setKeyMask(8, true);
                return;
            case KEY_NUM1:
                GameConfig.invincible = !GameConfig.invincible;
                return;
            case KEY_NUM2:
                setKeyMask(256, true);
                return;
            case KEY_NUM3:
                setKeyMask(512, true);
                return;
            case KEY_NUM4:
                setKeyMask(1024, true);
                return;
            case KEY_NUM5:
                setKeyMask(2048, true);
                return;
            case KEY_NUM6:
                setKeyMask(4096, true);
                return;
            case KEY_NUM8:
                setKeyMask(8192, true);
                return;
            default:
                break;
        }
    }

    /**
     * Sets the same bits as keyPressed in the release mask, which ends the held state of that key
     * on the next frame.
     */
    protected final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                setKeyMask(2, false);
                break;
            case -6:
                setKeyMask(1, false);
                return;
            case -5:
                setKeyMask(4, false);
                return;
            case -4:
                setKeyMask(128, false);
                return;
            case -3:
                setKeyMask(32, false);
                return;
            case -2:
                setKeyMask(16, false);
                return;
            case -1:
                setKeyMask(8, false);
                return;
            case KEY_NUM2:
                setKeyMask(256, false);
                return;
            case KEY_NUM3:
                setKeyMask(512, false);
                return;
            case KEY_NUM4:
                setKeyMask(1024, false);
                return;
            case KEY_NUM5:
                setKeyMask(2048, false);
                return;
            case KEY_NUM6:
                setKeyMask(4096, false);
                return;
            case KEY_NUM8:
                setKeyMask(8192, false);
                return;
            default:
                break;
        }
    }

    /**
     * Repeats are ignored; held keys are tracked through keyHeldMask instead.
     */
    protected final void keyRepeated(int keyCode) {}
}
