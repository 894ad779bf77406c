/*
 * Runs a one-on-one fight game on a MIDP Canvas. A single thread in run updates the game clock,
 * advances a three-level state machine (application screen, then fight or menu state, then sub
 * state) and handles key events buffered since the last frame. It then asks for a repaint and
 * waits until paint has drawn that frame. Almost all state lives in static fields shared by the
 * update code and paint, and paint reports finished animations back through flags such as canAct,
 * attackReady and effectDone, so an update step often reacts to what the previous paint saw. State
 * changes go through enterState and exitState, enemies come from the action tables built by
 * loadEnemy, and settings and campaign progress are kept in a single record-store record.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The same object is the Runnable that drives the loop and the Canvas that gets key events and
 * paints. run updates while holding the object's monitor and paint is synchronized on it, and the
 * frameDone flag passes each frame from one to the other. Updating and drawing therefore never
 * overlap, although both read and write the same static fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Stored in the fifth save byte. While true, the main menu shows the purchase item in place of
     * Continue, loadEnemy always loads the first stage, and a KO opens the purchase dialog instead
     * of moving to the next stage. A successful send in the purchase dialog clears it and saves at
     * once.
     */
    private static boolean purchased = false;
    /**
     * The owning MIDlet, set by the constructor. It is used for the Display, the descriptor
     * property lookup, platformRequest and notifyDestroyed when the loop ends.
     */
    private static Midlet midlet;

    /**
     * Loop condition of run. It is cleared by entering APP_EXIT, by a platformRequest that asks
     * the MIDlet to exit, or by an exception while waiting for paint. After that, run saves
     * progress and destroys the MIDlet.
     */
    private static boolean running;
    /**
     * Frame handshake between run and paint. run clears it after each update, paint draws only
     * while it is false and then sets it, and run waits until it is true again. A paint call
     * outside this cycle, such as one triggered by the system, draws nothing.
     */
    private static boolean frameDone;
    /**
     * While set, each frame's elapsed wall time goes into pausedTime instead of gameTime.
     * Everything timed on gameTime freezes, while panels keep animating because they are driven by
     * gameTime + pausedTime.
     */
    private static boolean paused;

    /**
     * One-slot buffers written by keyPressed and keyReleased and read once per frame. A second
     * press, or a second release, within one frame replaces the first. NO_KEY marks an empty slot.
     */
    private static int pendingKeyDown;
    private static int pendingKeyUp;

    /**
     * Percentage of real time that becomes game time. 100 is normal speed; entering the free combo
     * sets 50, and leaving it through exitState puts 100 back.
     */
    private static int timeScale = 100;

    /**
     * Clock bookkeeping. After each frame's update, startTime + gameTime + pausedTime equals the
     * wall clock read at the start of that frame. The next frameDelta is therefore exactly the
     * wall time not yet given to either counter.
     */
    private static long startTime;
    private static long gameTime;
    private static long pausedTime;
    private static long frameDelta;
    /**
     * gameTime at which the current pass of the sliding marker in the enemy count began; it is
     * reset for each of the five passes.
     */
    private static long scrollStart;

    // optional "more games" link read from the application descriptor
    private static String moreGamesUrl;

    // sound resources, indexed by sound id
    private static final String[] soundNames = {"main-title", "nachalo", "gong", "pobeda", "porajenie"};
    private static final MusicPlayer soundManager = new MusicPlayer();

    /**
     * Menu lists indexed by the LAYER_ constants: main menu, pause menu, settings dialog and sound
     * prompt. The pause list is built once during loading and only gets new labels afterwards. The
     * main, settings and sound prompt lists are rebuilt each time their screen opens.
     */
    static MenuList[] layers = new MenuList[4];

    // pause menu shown over the fight
    private static MessagePanel popup;
    // modal dialog
    private static MessagePanel dialog;

    /**
     * True during the guided tutorial. Each input is then accepted only at the step that teaches
     * it, the player loses no health, face overlays are not drawn and the round timer is hidden.
     */
    private static boolean tutorial = false;
    /**
     * Tutorial stage: 0 to 4 are the exercises, 40 is the closing message and -87 returns to the
     * menu. Any other value ends the tutorial on the next update.
     */
    private static int tutorialStep;

    // enemy ids in campaign order
    private static final byte[] STAGE_ORDER = {1, 5, 6, 7, 4, 2};

    /**
     * Start of the round clock. The timer shows ROUND_TIME minus the game time since idleStart.
     * exitState moves it forward by the time spent in round-end, break, balance and count states,
     * so those pauses do not use up the round.
     */
    private static long idleStart;

    /**
     * Name captions prerendered for the top panel. Each stays null when its text is wider than its
     * frame; drawTopPanel then draws the name with drawCentered instead.
     */
    private static Image leftPortrait;
    private static Image rightPortrait;
    /**
     * Pixel widths of the hero name and the two bottom captions, measured once per fight load and
     * used to centre the text in its frame.
     */
    private static int heroNameWidth;
    private static int rightCaptionWidth;
    private static int leftCaptionWidth;

    /**
     * Current value at each state level: STATE_APP, STATE_FIGHT and STATE_SUB. Under APP_MENU the
     * STATE_FIGHT slot holds the open menu dialog id, and under the two loading states it holds
     * the load percentage that paint shows.
     */
    private static byte[] state = new byte[3];
    /**
     * gameTime when each level was entered, or -1 after exitState. Used for minimum screen times,
     * for animation clocks and for working out how long a break lasted.
     */
    private static long[] stateTimes = new long[state.length];

    /**
     * Player guard height, GUARD_HIGH or GUARD_LOW. It chooses the hand animations, the enemy
     * action row a kick uses, and which enemy attacks a block stops.
     */
    private static byte side;
    /**
     * The last player move whose animation ended (a FIGHT_ value, or -1 after a hit) and the
     * gameTime it ended. Used for the 100 ms minimum gap between kicks and the 450 ms pace of free
     * combo moves.
     */
    private static byte handIndex;
    private static long actionTime;

    /**
     * Player health from 0 to 100. Unblocked enemy attacks subtract damage and clamp at 0; an
     * enemy attack that ends with health at 0 knocks the player down.
     */
    private static int health;
    /**
     * Combo meter value shown in the bottom bar. It moves toward targetValue at stepValue units
     * per second, and entering the free combo needs it at 25 or more.
     */
    private static int animatedValue;
    /**
     * Timeouts in the current fight. It selects the round label, scales hitLevel in startAttack,
     * and the third timeout loses the fight.
     */
    private static int attempts;
    /**
     * Times the player has been knocked down in this fight. The fourth loses the fight; values 1
     * to 3 decide how much health a won balance minigame restores.
     */
    private static int misses;

    /**
     * Moves of the current free combo, each 0 to 3 (high left, high right, low left, low right).
     * sequenceIndex is the move being played, -1 before the first.
     */
    private static byte[] sequence;
    private static int sequenceIndex;

    /**
     * Per-enemy data set by loadEnemy: background image, display name, name of the intro movie,
     * and the measured width of the name.
     */
    private static String ringImageFile;
    private static String enemyName;
    private static String introAnim;
    private static int enemyNameWidth;
    /**
     * Enemy stamina from 0 to 100. Each player hit (attack types 2 to 4) costs 5, so from full it
     * takes 20 hits to empty. A finished kick that finds it at 0 hands control to handleExhausted.
     */
    private static int stamina;
    /**
     * Health the player loses for each unblocked enemy attack. A block at the right height costs
     * damage / 3 instead.
     */
    private static int damage;
    /**
     * Enemy id of the current stage, taken from STAGE_ORDER[stageIndex] when a fight loads or a KO
     * moves the campaign on.
     */
    private static byte stageId = 1;

    /**
     * Animation record of the enemy's current move and the indices of its LOCATOR and FACE bones.
     * startAttack resolves them and drawAttack reads them to place face overlays.
     */
    private static Record currentAnim;
    private static int locatorBone;
    private static int faceBone;
    /**
     * Files of the current enemy: its animation table (also the sheet name for every enemy
     * animation), its sprite image and its object sheet, all freed when the fight ends.
     */
    private static String currentAnimFile;
    private static String currentAnimName;
    private static String enemyImageFile;
    private static String enemyObjFile;

    /**
     * Current enemy animation type, numbered as listed above startAttack. attackStart is when it
     * began. attackReady turns true when paint finds the animation finished. effectDone records
     * that the one-shot block spark of types 9 to 12 has played.
     */
    private static byte attackType;
    private static long attackStart;
    private static boolean attackReady;
    private static boolean effectDone;
    /**
     * Optional effect animation drawn at the enemy's face, chosen by runAction. effectPending is
     * true from startAttack until runAction arms an effect, and turns true again once paint has
     * played the effect through.
     */
    private static String effectName;
    private static boolean effectPending;

    /**
     * Offsets of the FACE bone from the LOCATOR bone in the enemy idle animation, as one x, y pair
     * per frame. loadEnemy fills it, and drawAttack uses it to sway the body and place the face.
     */
    private static int[] handOffsets;
    /**
     * Names of five face damage overlays, and whether each has been earned. startAttack sets the
     * flags in a fixed order; drawAttack keeps looping every flagged overlay for the rest of the
     * fight.
     */
    private static String[] hitAnims;
    private static boolean[] hitFlags;
    private static int hitCount;

    /**
     * Percent chance that the enemy blocks the first move of a three-move free combo. A block
     * there cuts the combo down to that one move.
     */
    private static int bonusChance;
    /**
     * Enemy exhaustions in the current round. The fourth is a KO, and values 1 to 3 set how much
     * stamina the enemy may regain after getting up.
     */
    private static int retryCount;
    /**
     * Percent chance used twice in a count: to decide in handleExhausted whether the enemy gets
     * up, and afterwards whether it regains stamina.
     */
    private static int rechargeChance;
    /**
     * Outcome flag shared by the balance minigame (the player held the centre) and the count (the
     * enemy will get up). Each sets it before paint or update reads it.
     */
    private static boolean success;

    /**
     * Four enemy action rows indexed 0 to 3 (high left, high right, low left, low right), laid out
     * as described in loadEnemy. The rows are changed in place by timed effects and by the
     * tutorial setups, so a new fight reloads them.
     */
    private static int[][] actionTable;
    /**
     * Timing of enemy decisions. lastThinkTime starts the attackInterval wait before a random
     * attack; lastActTime starts the comboWindow wait before a taunt.
     */
    private static long lastThinkTime;
    private static long lastActTime;
    /**
     * Enemy counterattack queued by runAction as an action row index, or -1 when none is waiting.
     */
    private static byte pendingAction;
    /**
     * Row of the last random attack. The next search starts at the row after it, so the four rows
     * take turns.
     */
    private static int lastAttacker;
    private static int attackInterval;
    private static int comboWindow;
    /**
     * Copy of the timed-effect block of the last action that triggered one, six ints per effect:
     * target row, field index, delta, a slot left unread, duration in seconds and percent chance.
     * A -1 in the first slot means the effect has already been undone.
     */
    private static int[] activeEffects;
    /**
     * gameTime when activeEffects were applied; each effect expires when its duration in seconds
     * has passed since then.
     */
    private static long effectStart;

    /**
     * Tells the update loop that the current fight or screen animation has finished. paint usually
     * sets it from drawTimed, and key release sets it for a block. enterState clears it on every
     * fight state change and rejects most fight changes while it is false.
     */
    private static boolean canAct;

    /**
     * Names of the enemy effect animations. Action row fields 1, 2 and 4 hold index 0 or 1 into
     * this array, or -1 for none.
     */
    private static final String[] sideSuffixes = {"3r", "1r"};

    /**
     * Balance minigame motion in thousandths of a pixel and milliseconds. Position is start + v0·t
     * + a·t²/2000 measured from ballStartTime, and speed is v0 + a·t/1000. Each LEFT or RIGHT
     * press restarts this curve from the current position and speed with an acceleration of -60 or
     * 60.
     */
    private static long ballSpeed;
    private static long ballAccel;
    private static long ballStartTime;
    private static long ballSpeedStart;
    private static long ballPosStart;
    private static long ballPosition = 0L;
    /**
     * Frames of the moving marker (left) and its target (right) in the minigame sheet, with their
     * frame numbers. The target frame number is always the marker's plus 10.
     */
    private static Bounds leftTarget;
    private static Bounds rightTarget;
    private static int leftIndex;
    private static int rightIndex;
    /**
     * When the ball entered the centre zone, and whether it is still inside. Staying in for more
     * than 1000 ms wins the balance minigame.
     */
    private static long holdStart = 0L;
    private static boolean holding = false;

    /**
     * Completed marker passes in the enemy count. Five passes end the count.
     */
    private static int roundCount;
    /**
     * Speed of the count marker in pixels per second, derived from the screen width at fight load.
     */
    private static int scrollSpeed;
    /**
     * Speed of the round label in pixels per second. It is negative, so the label slides to the
     * left.
     */
    private static int introOffset;

    // screen shake offsets (x, y pairs) used when the player is hit
    private static final byte[] shakeOffsets = {9, -7, -8, 6, 7, -5, -6, 4, 5, -3, -4, 2, 3, -1, -2, 0, 1, -1};
    private static int shakeStep = 0;
    /**
     * Pixel width of "00:00" in the bitmap font, used to centre the timer in its frame.
     */
    private static int timerWidth;
    /**
     * Glyph ids of the four combo bar markers in pairs: the even index is the unlit glyph and the
     * odd index is the lit one.
     */
    private static short[] partIds;

    /**
     * Linear animation of animatedValue from startValue toward targetValue. It starts at stepStart
     * and moves stepValue units per second, with the sign of stepValue pointing at the target.
     */
    private static int startValue;
    private static int targetValue;
    private static int stepValue;
    private static long stepStart;

    /**
     * Cached images. Setting any of them to null makes the next paint rebuild it from current
     * values; bufferImage holds the combo bar.
     */
    private static Image backgroundImage;
    private static Image healthBarImage;
    private static Image staminaBarImage;
    private static Image bufferImage;
    private static Image progressImage;
    private static Image rightNameImage;

    /**
     * Anchor of the enemy figure: a horizontal centre, and a y placed near the bottom of the
     * screen based on the height of interface frame 42.
     */
    private static int hudX;
    private static int hudY;
    /**
     * Screen y at which both player hand animations are drawn.
     */
    private static int handY;
    /**
     * Impact points of the player's hands, computed at fight load. kickX/kickY come from the
     * high-guard animations 4 and 3; blockX/blockY come from the low-guard animations 7 and 8.
     * Index 1 is the left hand and index 2 the right.
     */
    private static int kickX1;
    private static int kickX2;
    private static int kickY1;
    private static int kickY2;
    private static int blockX1;
    private static int blockX2;
    private static int blockY1;
    private static int blockY2;
    /**
     * Enemy block spark points for block types 9 to 12, computed by loadEnemy from enemy
     * animations 5 to 8.
     */
    private static int effectX1;
    private static int effectX2;
    private static int effectY1;
    private static int effectY2;
    private static int effectX3;
    private static int effectX4;
    private static int effectY3;
    private static int effectY4;
    /**
     * Right edges of the four combo bar segments, in pixels from the start of the bar.
     */
    private static int[] segmentOffsets;

    /**
     * Sprite sheets for the fight HUD, the minigames and the menus. Each is looked up by file name
     * once its image has been loaded.
     */
    private static SpriteSheet interfaceSheet;
    private static SpriteSheet minigameSheet;
    private static SpriteSheet menuSheet;

    // options
    private static boolean soundOn = true;
    /**
     * Saved settings and progress. saveProgress writes them after soundOn in this order:
     * vibration, stage index, intro seen, then the purchase flag.
     */
    private static boolean vibrateOn = true;
    private static boolean introSeen = false;
    /**
     * Position in STAGE_ORDER that the campaign has reached. 0 means no progress, which hides
     * Continue and lets New Game start without asking for confirmation.
     */
    private static byte stageIndex = 0;

    /**
     * Fixed logical screen size. Many drawing and minigame calculations hard-code its centre, 64
     * and 80.
     */
    private static final int SCREEN_WIDTH = 128;
    private static final int SCREEN_HEIGHT = 160;

    /**
     * Marks an empty key slot; it is not expected to be a real key code.
     */
    private static final int NO_KEY = -2147483409;
    /**
     * Action codes that mapKeyCode returns for the soft keys. They equal Canvas.GAME_A and
     * Canvas.GAME_B, so keys the device maps to those game actions also act as soft keys.
     */
    private static final int KEY_SOFT_LEFT = 9;
    private static final int KEY_SOFT_RIGHT = 10;

    /**
     * Round length in milliseconds; the displayed timer counts down from 02:00.
     */
    private static final int ROUND_TIME = 120000;

    /**
     * Prefix of the string table file loaded during startup.
     */
    private static final String LANG = "EN";

    // state levels
    private static final int STATE_APP = 0;
    /**
     * Indices into state and stateTimes. A lower level is the outer one, and entering a level
     * first exits every deeper level.
     */
    private static final int STATE_FIGHT = 1;
    private static final int STATE_SUB = 2;

    // application states
    private static final byte APP_LOGO = 1;
    /**
     * Application screens held in state[STATE_APP].
     */
    private static final byte APP_LOADING = 2;
    private static final byte APP_EXIT = 3;
    private static final byte APP_MENU = 4;
    private static final byte APP_FIGHT = 5;
    private static final byte APP_FIGHT_LOADING = 6;
    private static final byte APP_SOUND_PROMPT = 7;

    // menu dialogs
    private static final byte MENU_NEWGAME_CONFIRM = 17;
    /**
     * Menu dialog ids held in state[STATE_FIGHT] while in APP_MENU. Each one opens a MessagePanel,
     * and the menu update waits for that panel to close.
     */
    private static final byte MENU_TUTORIAL_OFFER = 18;
    private static final byte MENU_SETTINGS_DIALOG = 20;
    private static final byte MENU_ABOUT = 21;
    private static final byte MENU_PURCHASE = 22;
    private static final byte MENU_EXIT_CONFIRM = 23;

    /**
     * Sub states of MENU_PURCHASE: the price question, and the notice shown after a failed send.
     */
    private static final byte PURCHASE_PRICE = 6;
    private static final byte PURCHASE_FAILED = 7;

    // fight states
    private static final byte FIGHT_IDLE = 0;
    /**
     * Fight states held in state[STATE_FIGHT] while in APP_FIGHT. Values 0 to 4 are playable
     * moves; the rest are screens, minigames and transitions.
     */
    private static final byte FIGHT_BLOCK = 1;
    private static final byte FIGHT_KICK_LEFT = 2;
    private static final byte FIGHT_KICK_RIGHT = 3;
    private static final byte FIGHT_HIT = 4;
    private static final byte FIGHT_FREE = 7;
    private static final byte FIGHT_NEWROUND = 8;
    private static final byte FIGHT_BALANCE = 9;
    private static final byte FIGHT_KNOCKDOWN = 10;
    private static final byte FIGHT_COUNT = 11;
    private static final byte FIGHT_ROUND_END = 12;
    private static final byte FIGHT_TIMEOUT = 13;
    private static final byte FIGHT_ROUND_BREAK = 14;
    private static final byte FIGHT_INTRO = 15;
    private static final byte FIGHT_KO = 16;
    private static final byte FIGHT_LOST = 19;

    // guard positions
    private static final byte GUARD_HIGH = 1;
    /**
     * Player guard heights held in side.
     */
    private static final byte GUARD_LOW = 2;

    // message panel states, styles and answers
    private static final int PANEL_CLOSED = 1;
    /**
     * MessagePanel values used here: panel states, display styles, and the answers stored as the
     * panel's priority.
     */
    private static final int PANEL_OPENED = 3;
    private static final byte STYLE_POPUP = 1;
    private static final byte STYLE_TEXT = 2;
    private static final byte STYLE_CONFIRM = 3;
    private static final byte STYLE_MENU = 4;
    private static final byte ANSWER_YES = 1;
    private static final byte ANSWER_NO = 2;

    // menu list scrolling
    private static final byte SCROLL_DOWN = 1;
    /**
     * Scroll directions passed to MenuList.scroll.
     */
    private static final byte SCROLL_UP = 2;

    // menu layers and types
    private static final int LAYER_MENU = 0;
    /**
     * Slots in layers.
     */
    private static final int LAYER_PAUSE = 1;
    private static final int LAYER_SETTINGS = 2;
    private static final int LAYER_SOUND_PROMPT = 3;

    /**
     * Menu types passed to getMenuLabels and getMenuKeys, and matched by handleButton.
     */
    private static final byte MENU_MAIN = 0;
    private static final byte MENU_PAUSE = 1;
    private static final byte MENU_SETTINGS = 2;
    private static final byte MENU_YES_NO = 3;

    /**
     * Item ids of the main menu. Their order in the list comes from getMenuKeys, not from these
     * values.
     */
    private static final int MMAIN_NEWGAME = 0;
    private static final int MMAIN_CONTINUE = 1;
    private static final int MMAIN_TUTORIAL = 2;
    private static final int MMAIN_ABOUT = 3;
    private static final int MMAIN_SETTINGS = 4;
    private static final int MMAIN_EXIT = 5;
    private static final int MMAIN_PURCHASE = 6;
    private static final int MMAIN_MORE = 7;

    /**
     * Item ids of the pause menu.
     */
    private static final int MPAUSE_EXIT = 1;
    private static final int MPAUSE_SOUND = 2;
    private static final int MPAUSE_VIBRATION = 3;
    private static final int MPAUSE_CONTINUE = 4;

    /**
     * Item ids of the settings dialog.
     */
    private static final int MSET_SOUND = 0;
    private static final int MSET_VIBRATION = 1;

    /**
     * Item ids of the sound prompt.
     */
    private static final int ANSWER_ITEM_YES = 1;
    private static final int ANSWER_ITEM_NO = 2;

    // enemy ids
    private static final int ENEMY_POET = 1;
    /**
     * Enemy ids understood by loadEnemy; STAGE_ORDER lists them in campaign order.
     */
    private static final int ENEMY_PILA = 2;
    private static final int ENEMY_SNOWMAN = 4;
    private static final int ENEMY_TRENER = 5;
    private static final int ENEMY_PAPA = 6;
    private static final int ENEMY_NG1 = 7;

    /**
     * Stores the MIDlet in a static field. The canvas does nothing until a thread runs it.
     */
    public GameCanvas(Midlet midlet) {
        GameCanvas.midlet = midlet;
        paused = false;
    }

    /**
     * Game loop. It starts the clock, shows the canvas full screen and restores saved settings.
     * Each pass then holds the object's lock while it updates the clocks, services the panels,
     * advances the current state and handles at most one press and one release. Finally it
     * repaints and waits until paint has finished that frame.
     */
    public final void run() {
        frameDone = true;
        running = true;
        frameDelta = 0L;
        pausedTime = 0L;
        gameTime = 0L;
        startTime = System.currentTimeMillis();
        // Both key slots start empty so the first frame handles no input.
        pendingKeyUp = NO_KEY;
        pendingKeyDown = NO_KEY;

        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);

        // load settings from record store
        RecordStore store = null;
        try {
            // Reads the first record as the five setting bytes written by saveProgress. When no
            // store or no record exists, the field defaults stay. Store errors are ignored, and
            // the store is always closed.
            store = RecordStore.openRecordStore("db_nvka_save", true);
            if (store.getNumRecords() > 0) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                byte[] data = records.nextRecord();
                soundOn = data[0] != 0;
                vibrateOn = data[1] != 0;
                stageIndex = data[2];
                introSeen = data[3] != 0;
                purchased = data[4] != 0;
            }
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }

        // The saved stageIndex must be a valid index of STAGE_ORDER (0 to 5).
        stageId = STAGE_ORDER[stageIndex];
        enterState(STATE_APP, APP_LOGO);

        // Each pass is one frame: an update under the lock, then repaint, then a wait for paint.
        while (running) {
            synchronized (this) {
                // update timers
                frameDelta = System.currentTimeMillis() - startTime - gameTime - pausedTime;
                // While paused, all elapsed time is parked in pausedTime so gameTime stands still.
                if (paused) {
                    pausedTime += frameDelta;
                } else {
                    // Slow motion: only the scaled share of the delta becomes game time, and the
                    // rest is added to pausedTime. This keeps the three clock fields adding up to
                    // the wall clock, so the next delta is not inflated by time already counted.
                    if (timeScale != 100) {
                        long original = frameDelta;
                        frameDelta = BitmapFont.scaleRound((int) frameDelta, timeScale);
                        pausedTime += original - frameDelta;
                    }
                    gameTime += frameDelta;
                }

                // An open pause popup has its list animated on the unfrozen clock. Once the popup
                // has finished closing and no dialog is open, the pause ends and music resumes for
                // the current screen.
                if (popup != null) {
                    if (popup.getState() == PANEL_OPENED) {
                        layers[LAYER_PAUSE].update(gameTime + pausedTime);
                    } else if (popup.getState() == PANEL_CLOSED && paused
                            && (dialog == null || dialog.getState() == PANEL_CLOSED)) {
                        paused = false;
                        setSoundOn(soundOn);
                    }
                }

                // A settings dialog uses STYLE_MENU, and its list needs animating while the dialog
                // is open.
                if (dialog != null && dialog.getState() != PANEL_CLOSED && dialog.getStyle() == STYLE_MENU) {
                    layers[LAYER_SETTINGS].update(gameTime + pausedTime);
                }

                // Each application state advances by one step per frame; the label lets nested
                // cases skip the rest of the state update.
                update:
                switch (state[STATE_APP]) {
                    case APP_LOGO:
                        // The logo stays up for at least 2000 ms of game time.
                        if (gameTime - stateTimes[STATE_APP] > 2000L) {
                            enterState(STATE_APP, APP_LOADING);
                        }
                        break;
                    case APP_LOADING:
                        // Startup loading runs in chunks, one per frame, using state[STATE_FIGHT]
                        // as the percentage that paint shows. Entering APP_LOADING zeroes that
                        // slot through exitState, so loading begins at 0. The first chunk loads
                        // the bitmap font that later screens draw with.
                        if (state[STATE_FIGHT] < 10) {
                            BitmapFont.loadSheet("font.obj");
                            BitmapFont.setSheetImage("font.obj", "font.png", BitmapFont.loadImageFile("font.png"));
                            BitmapFont.glyphSheet = BitmapFont.getSheet("font.obj", "font.png");
                            BitmapFont.initLineHeight();
                            state[STATE_FIGHT] = 10;
                            break;
                        }
                        if (state[STATE_FIGHT] < 35) {
                            BitmapFont.loadStrings(LANG + ".str");
                            BitmapFont.loadSheet("gfx.obj");
                            state[STATE_FIGHT] = 35;
                            // A missing or blank MoreGames-URL property leaves moreGamesUrl null,
                            // which hides that item in the main menu.
                            if ((moreGamesUrl = midlet.getAppProperty("MoreGames-URL")) != null
                                    && (moreGamesUrl = moreGamesUrl.trim()).length() == 0) {
                                moreGamesUrl = null;
                            }
                            break;
                        }
                        if (state[STATE_FIGHT] < 60) {
                            BitmapFont.setSheetImage("gfx.obj", "menu.png", BitmapFont.loadImageFile("menu.png"));
                            state[STATE_FIGHT] = 60;
                            break;
                        }
                        if (state[STATE_FIGHT] < 80) {
                            interfaceSheet = BitmapFont.getSheet("gfx.obj", "interface.png");
                            BitmapFont.glyphSheet = BitmapFont.getSheet("font.obj", "font.png");
                            // HUD anchors, computed once: the enemy figure's centre and baseline,
                            // and the y of the player's hands, each with a small fixed pixel
                            // correction.
                            hudX = BitmapFont.scaleRound(SCREEN_WIDTH, 50);
                            hudY = SCREEN_HEIGHT - interfaceSheet.frames[42].height;
                            handY = BitmapFont.scaleRound(SCREEN_HEIGHT, 70);
                            hudY += 6;
                            handY -= 2;
                            BitmapFont.loadTable("menu.anm2");
                            state[STATE_FIGHT] = 80;
                            break;
                        }
                        if (state[STATE_FIGHT] < 100) {
                            BitmapFont.setElapsed("1", "menu.anm2", gameTime);
                            BitmapFont.setElapsed("2", "menu.anm2", gameTime);
                            menuSheet = BitmapFont.getSheet("gfx.obj", "menu.png");
                            // The pause popup is built once and kept for the whole run; hideNotify
                            // slides it out and the pause menu's Continue or the right soft key
                            // slides it back in.
                            popup = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                    BitmapFont.getString(34), BitmapFont.getString(35), 0);
                            popup.setStyle(STYLE_POPUP);
                            // (SCREEN_HEIGHT - height) >> 1 centres the list vertically; the shift
                            // binds more loosely than the minus, so the subtraction happens first.
                            Bounds region = new Bounds(0, SCREEN_HEIGHT - popup.getHeight() >> 1, popup.getWidth(), popup.getHeight());
                            layers[LAYER_PAUSE] = new MenuList(getMenuLabels(MENU_PAUSE), getMenuKeys(MENU_PAUSE), region,
                                    (byte) 2, 0, 1, 300, 3, menuSheet, gameTime);
                            // shrink the panel when the list cannot show all of it
                            if (popup.getHeight() > layers[LAYER_PAUSE].getContentExtent()) {
                                popup.setContentHeight(layers[LAYER_PAUSE].getContentExtent());
                                Bounds fixedRegion = new Bounds(0, SCREEN_HEIGHT - popup.getHeight() >> 1, popup.getWidth(), popup.getHeight());
                                layers[LAYER_PAUSE] = new MenuList(getMenuLabels(MENU_PAUSE), getMenuKeys(MENU_PAUSE), fixedRegion,
                                        (byte) 2, 0, 1, 300, 3, menuSheet, gameTime);
                            }
                            introOffset = -BitmapFont.scaleRound(SCREEN_WIDTH, 35);
                            timerWidth = BitmapFont.textWidth("00:00", 0);
                            state[STATE_FIGHT] = 100;
                            break;
                        }
                        // After the last chunk, and at least 2000 ms after loading began, one
                        // player is set up per sound. Each sound is loaded under its index in
                        // soundNames, which is the id that playSound later passes to
                        // MusicPlayer.play.
                        if (state[STATE_FIGHT] == 100 && gameTime - stateTimes[STATE_APP] >= 2000L) {
                            MusicPlayer.allocate(soundNames.length);
                            for (int i = 0; i < soundNames.length; i++) {
                                MusicPlayer.load(soundNames[i], 0, i == 0 ? -1 : 1);
                            }
                            enterState(STATE_APP, APP_SOUND_PROMPT);
                        }
                        break;
                    case APP_MENU:
                        // The main list animates even while a dialog covers it.
                        layers[LAYER_MENU].update(gameTime);
                        // state[STATE_FIGHT] holds the open dialog. Each case waits until its
                        // panel has closed, then acts on the answer the key handler stored as the
                        // panel's priority.
                        switch (state[STATE_FIGHT]) {
                            case MENU_NEWGAME_CONFIRM:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    if (dialog.getPriority() == ANSWER_YES) {
                                        // A confirmed new game discards campaign progress and
                                        // starts at the first stage.
                                        stageIndex = 0;
                                        enterState(STATE_APP, APP_FIGHT_LOADING);
                                    } else {
                                        enterState(STATE_FIGHT, (byte) 0);
                                    }
                                }
                                break;
                            case MENU_TUTORIAL_OFFER:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    if (dialog.getPriority() == ANSWER_YES) {
                                        // Yes runs the tutorial before the first fight and No
                                        // marks it as seen; either way the fight screen loads
                                        // next.
                                        tutorial = true;
                                        tutorialStep = 0;
                                    } else {
                                        introSeen = true;
                                    }
                                    enterState(STATE_APP, APP_FIGHT_LOADING);
                                }
                                break;
                            case MENU_SETTINGS_DIALOG:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    dialog = null;
                                    enterState(STATE_FIGHT, (byte) 0);
                                }
                                break;
                            case MENU_ABOUT:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    dialog = null;
                                    enterState(STATE_FIGHT, (byte) 0);
                                }
                                break;
                            case MENU_PURCHASE:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    // Sub state 0 or PURCHASE_PRICE is the price question. No
                                    // returns to the menu; Yes tries the send through SmsSender.
                                    switch (state[STATE_SUB]) {
                                        case 0:
                                        case PURCHASE_PRICE: {
                                            if (dialog.getPriority() == ANSWER_NO) {
                                                dialog = null;
                                                canAct = true;
                                                enterState(STATE_FIGHT, (byte) 0);
                                                break;
                                            }
                                            SmsSender sender = new SmsSender("8882", "SERVICE_ID");
                                            boolean sent = sender.send();
                                            dialog = null;
                                            if (sent) {
                                                // A successful send clears the flag and saves it at
                                                // once. Re-entering APP_MENU rebuilds the main list,
                                                // so the purchase item gives way to the usual items.
                                                purchased = false;
                                                saveProgress();
                                                enterState(STATE_APP, APP_MENU);
                                                break;
                                            }
                                            // A failed send shows a notice and moves to
                                            // PURCHASE_FAILED, which returns to the bare menu once
                                            // the notice is closed.
                                            enterState(STATE_SUB, PURCHASE_FAILED);
                                            dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                                    BitmapFont.getString(31), BitmapFont.getString(35), 0);
                                            dialog.setText(BitmapFont.getString(50), 0);
                                            dialog.show(true, true);
                                            dialog.setStyle(STYLE_CONFIRM);
                                            dialog.slideOut(gameTime + pausedTime);
                                            break;
                                        }
                                        case PURCHASE_FAILED:
                                            if (dialog.getState() == PANEL_CLOSED) {
                                                dialog = null;
                                                canAct = true;
                                                enterState(STATE_FIGHT, (byte) 0);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case MENU_EXIT_CONFIRM:
                                if (dialog.getState() == PANEL_CLOSED) {
                                    if (dialog.getPriority() == ANSWER_YES) {
                                        enterState(STATE_APP, APP_EXIT);
                                    } else {
                                        enterState(STATE_FIGHT, (byte) 0);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case APP_FIGHT:
                        // The combo meter moves linearly and stops at targetValue. Example:
                        // startValue 10, stepValue 40 and 500 ms elapsed give 10 + 40*500/1000 =
                        // 30. The bar image is dropped so paint redraws it.
                        if (animatedValue != targetValue) {
                            animatedValue = startValue + stepValue * (int) (gameTime - stepStart) / 1000;
                            if (stepValue > 0 && animatedValue > targetValue || stepValue < 0 && animatedValue < targetValue) {
                                animatedValue = targetValue;
                            }
                            bufferImage = null;
                        }
                        // In the tutorial, updateTutorial replaces the round clock and returns
                        // true once it has left the fight. Otherwise the round times out only
                        // while the player is idle, so a running move or break finishes first.
                        if (tutorial) {
                            if (updateTutorial()) {
                                break;
                            }
                        } else if (state[STATE_FIGHT] == FIGHT_IDLE && gameTime - idleStart > ROUND_TIME) {
                            exitState(STATE_FIGHT);
                            enterState(STATE_FIGHT, FIGHT_TIMEOUT);
                            break;
                        }

                        // the current sub state finished its animation
                        if (canAct) {
                            // Once canAct is set, each transition screen moves on to the next. The
                            // intro leads to a new round, the new round to the round end, the
                            // round end to a break and the break to idle; a knockdown leads to the
                            // balance minigame.
                            switch (state[STATE_FIGHT]) {
                                case FIGHT_IDLE:
                                case FIGHT_FREE:
                                    break;
                                case FIGHT_NEWROUND:
                                    enterState(STATE_FIGHT, FIGHT_ROUND_END);
                                    break update;
                                case FIGHT_BALANCE:
                                    // A won balance minigame restores health according to the
                                    // knockdown count: misses 1, 2 and 3 pass 75, 40 and 25 to
                                    // scaleRound.
                                    if (success) {
                                        switch (misses) {
                                            case 1:
                                                health = BitmapFont.scaleRound(100, 75);
                                                break;
                                            case 2:
                                                health = BitmapFont.scaleRound(100, 40);
                                                break;
                                            case 3:
                                                health = BitmapFont.scaleRound(100, 25);
                                                break;
                                            default:
                                                break;
                                        }
                                        healthBarImage = null;
                                        enterState(STATE_FIGHT, FIGHT_ROUND_END);
                                        break update;
                                    }
                                    enterState(STATE_FIGHT, FIGHT_LOST);
                                    break update;
                                case FIGHT_KNOCKDOWN:
                                    enterState(STATE_FIGHT, FIGHT_BALANCE);
                                    break update;
                                case FIGHT_ROUND_END:
                                    enterState(STATE_FIGHT, FIGHT_ROUND_BREAK);
                                    break update;
                                case FIGHT_TIMEOUT:
                                    // attempts counts timeouts. Example: a timeout when attempts
                                    // is already 2 makes it 3, and the fight is lost; otherwise a
                                    // new round starts.
                                    if (++attempts >= 3) {
                                        enterState(STATE_FIGHT, FIGHT_LOST);
                                        break update;
                                    }
                                    enterState(STATE_FIGHT, FIGHT_NEWROUND);
                                    break update;
                                case FIGHT_ROUND_BREAK:
                                    enterState(STATE_FIGHT, FIGHT_IDLE);
                                    break update;
                                case FIGHT_INTRO:
                                    enterState(STATE_FIGHT, FIGHT_NEWROUND);
                                    playSound(0);
                                    break update;
                                case FIGHT_KO:
                                    // With a purchase pending, a KO goes to the main menu with the
                                    // purchase dialog open instead of the next stage.
                                    if (purchased) {
                                        enterState(STATE_APP, APP_MENU);
                                        enterState(STATE_FIGHT, MENU_PURCHASE);
                                        break update;
                                    }
                                    // Beating the last of the six stages keeps stageIndex at 5 and
                                    // shows the closing message over the main menu. Otherwise the
                                    // progress is saved and the next enemy's fight loads.
                                    if (++stageIndex == STAGE_ORDER.length) {
                                        stageIndex--;
                                        enterState(STATE_APP, APP_MENU);
                                        dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                                BitmapFont.getString(31), null, 0);
                                        dialog.setText(BitmapFont.getString(42), 0);
                                        dialog.show(true, true);
                                        dialog.setStyle(STYLE_CONFIRM);
                                        dialog.slideOut(gameTime + pausedTime);
                                        break update;
                                    }
                                    saveProgress();
                                    stageId = STAGE_ORDER[stageIndex];
                                    enterState(STATE_APP, APP_FIGHT_LOADING);
                                    break update;
                                default:
                                    // Player moves (block, kicks, hit) record the finished move
                                    // and its time. A finished kick that leaves the enemy with no
                                    // stamina starts the count or a KO instead of returning to
                                    // idle.
                                    handIndex = state[STATE_FIGHT];
                                    actionTime = gameTime;
                                    switch (state[STATE_FIGHT]) {
                                        case FIGHT_KICK_LEFT:
                                        case FIGHT_KICK_RIGHT:
                                            if (!handleExhausted()) {
                                                break;
                                            }
                                            break update;
                                        default:
                                            break;
                                    }
                                    enterState(STATE_FIGHT, FIGHT_IDLE);
                                    break;
                            }
                        }

                        // the enemy finished its animation
                        if (attackType != 1 && attackReady) {
                            handIndex = state[STATE_FIGHT];
                            actionTime = gameTime;
                            switch (attackType) {
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    if (health == 0) {
                                        canAct = true;
                                        if (++misses > 3) {
                                            enterState(STATE_FIGHT, FIGHT_LOST);
                                            break update;
                                        }
                                        enterState(STATE_FIGHT, FIGHT_KNOCKDOWN);
                                        break update;
                                    }
                                    if (state[STATE_FIGHT] != FIGHT_BLOCK) {
                                        enterState(STATE_FIGHT, FIGHT_IDLE);
                                    }
                                    startAttack((byte) 1);
                                    break;
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                    break;
                                default:
                                    startAttack((byte) 1);
                                    break;
                            }
                        }

                        // The lost dialog has paused the game. Once it closes, the same enemy is
                        // reloaded with both counters reset and a new round begins.
                        if (state[STATE_FIGHT] == FIGHT_LOST) {
                            if (dialog.getState() == PANEL_CLOSED) {
                                dialog = null;
                                canAct = true;
                                attempts = 0;
                                misses = 0;
                                loadEnemy(stageId);
                                enterState(STATE_FIGHT, FIGHT_NEWROUND);
                            }
                            break;
                        }

                        // Sub states 1 to 4 each wait for the matching count animation (14 to 17,
                        // started on entry) to finish. Type 16 loops, so sub state 3 ends only
                        // when paint sets attackReady after the fifth marker pass. Sub state 4
                        // puts the enemy back to idle and ends the round.
                        if (state[STATE_FIGHT] == FIGHT_COUNT) {
                            switch (state[STATE_SUB]) {
                                case 1:
                                    if (attackReady) {
                                        enterState(STATE_SUB, (byte) 2);
                                    }
                                    break;
                                case 2:
                                    if (attackReady) {
                                        enterState(STATE_SUB, (byte) 3);
                                    }
                                    break;
                                case 3:
                                    if (attackReady) {
                                        enterState(STATE_SUB, (byte) 4);
                                    }
                                    break;
                                case 4:
                                    if (attackReady) {
                                        startAttack((byte) 1);
                                        canAct = true;
                                        enterState(STATE_FIGHT, FIGHT_ROUND_END);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        // balance minigame: keep the ball in the centre
                        if (state[STATE_FIGHT] == FIGHT_BALANCE) {
                            // previous is the second whose frames are showing; when the whole
                            // seconds elapsed pass it, both frames move on. Example: at 3200 ms,
                            // second 3 gives marker frame 4 and target frame 14.
                            int previous = leftIndex - 1;
                            long elapsed;
                            // The minigame is lost if 10 s pass without holding the centre.
                            if ((elapsed = gameTime - stateTimes[STATE_FIGHT]) > 10000L) {
                                canAct = true;
                                success = false;
                                break;
                            }
                            if (elapsed / 1000L > previous) {
                                int second = (int) (elapsed / 1000L);
                                leftIndex = second + 1;
                                rightIndex = second + 11;
                                leftTarget = minigameSheet.frames[leftIndex];
                                rightTarget = minigameSheet.frames[rightIndex];
                            }
                            // Example: acceleration 60 from rest for dt = 1000 ms gives speed 60
                            // and position 64000 + 60*1000*1000/1000/2 = 94000, drawn at x 94.
                            long dt = gameTime - ballStartTime;
                            ballSpeed = ballSpeedStart + ballAccel * dt / 1000L;
                            int pos;
                            // The ball stays in play while any part of its frame is on screen;
                            // leaving either edge loses the minigame.
                            if ((pos = (int) ((ballPosition = ballPosStart + ballSpeedStart * dt + ballAccel * dt * dt / 1000L / 2L) / 1000L))
                                    + leftTarget.width / 2 >= 0 && pos - leftTarget.width / 2 <= SCREEN_WIDTH) {
                                // The centre zone is x 52 to 76, where |pos - 64| < 13. Leaving it
                                // drops the hold, and re-entering restarts the 1000 ms hold from
                                // zero.
                                boolean inCenter = Math.abs(pos - 64) < 13;
                                if (holding && !inCenter) {
                                    holding = false;
                                } else if (!holding && inCenter) {
                                    holdStart = gameTime;
                                    holding = true;
                                }
                                if (holding && gameTime - holdStart > 1000L) {
                                    canAct = true;
                                    success = true;
                                }
                                break;
                            }
                            canAct = true;
                            success = false;
                            break;
                        }

                        // free combo sequence
                        if (state[STATE_FIGHT] == FIGHT_FREE) {
                            // Each move starts once the previous hand animation has finished
                            // (canAct) and 450 ms have passed. An enemy with no stamina ends the
                            // combo through handleExhausted.
                            if (canAct && gameTime - actionTime > 450L && !handleExhausted()) {
                                // Passing the last move returns to idle, which also restores
                                // normal speed through exitState.
                                if (++sequenceIndex == sequence.length) {
                                    enterState(STATE_FIGHT, FIGHT_IDLE);
                                    startAttack((byte) 1);
                                    break;
                                }
                                int[] effect = actionTable[sequence[sequenceIndex]];
                                canAct = false;
                                actionTime = gameTime;
                                switch (sequence[sequenceIndex]) {
                                    case 0:
                                        handIndex = FIGHT_KICK_LEFT;
                                        side = GUARD_HIGH;
                                        BitmapFont.setElapsed("4", "hands.anm2", gameTime);
                                        // Only the first move of a three-move combo can be
                                        // blocked, with chance bonusChance. A block replaces the
                                        // sequence with that single move, so the next step ends
                                        // the combo.
                                        if (sequenceIndex == 0 && sequence.length == 3) {
                                            if (BitmapFont.randomInt(100) < bonusChance) {
                                                startAttack((byte) 9);
                                                sequence = new byte[] {0};
                                            }
                                            break;
                                        }
                                        startAttack((byte) 2);
                                        break;
                                    case 1:
                                        handIndex = FIGHT_KICK_RIGHT;
                                        side = GUARD_HIGH;
                                        BitmapFont.setElapsed("3", "hands.anm2", gameTime);
                                        if (sequenceIndex == 0 && sequence.length == 3) {
                                            if (BitmapFont.randomInt(100) < bonusChance) {
                                                startAttack((byte) 10);
                                                sequence = new byte[] {1};
                                            }
                                            break;
                                        }
                                        startAttack((byte) 3);
                                        break;
                                    case 2:
                                        handIndex = FIGHT_KICK_LEFT;
                                        side = GUARD_LOW;
                                        BitmapFont.setElapsed("7", "hands.anm2", gameTime);
                                        if (sequenceIndex == 0 && sequence.length == 3) {
                                            if (BitmapFont.randomInt(100) < bonusChance) {
                                                startAttack((byte) 11);
                                                sequence = new byte[] {2};
                                            }
                                            break;
                                        }
                                        startAttack((byte) 4);
                                        break;
                                    case 3:
                                        handIndex = FIGHT_KICK_RIGHT;
                                        side = GUARD_LOW;
                                        BitmapFont.setElapsed("8", "hands.anm2", gameTime);
                                        if (sequenceIndex == 0 && sequence.length == 3) {
                                            if (BitmapFont.randomInt(100) < bonusChance) {
                                                startAttack((byte) 12);
                                                sequence = new byte[] {3};
                                            }
                                            break;
                                        }
                                        startAttack((byte) 4);
                                        break;
                                    default:
                                        break;
                                }
                                // Here runAction only starts the enemy's effect animation: row
                                // field 2 for a multi-move combo, or field 1 once a block has cut
                                // the sequence to one move.
                                if (sequence.length != 1) {
                                    runAction(effect, (byte) 2, 0, true);
                                    break;
                                }
                                runAction(effect, (byte) 1, 0, true);
                            }
                            break;
                        }

                        // Timed effects and enemy decisions are held during the intro.
                        if (state[STATE_FIGHT] != FIGHT_INTRO) {
                            // expire timed effects
                            if (activeEffects != null) {
                                for (int i = 0; i < activeEffects.length; i += 6) {
                                    // An effect expires once its duration in seconds has passed
                                    // since effectStart: its delta is subtracted from the row
                                    // field again and the slot is marked -1. Example: the entry 3,
                                    // 0, -100, _, 4, 100 lowered row 3's block chance by 100 and
                                    // gives it back after 4000 ms.
                                    if (activeEffects[i] >= 0 && gameTime - effectStart > activeEffects[i + 4] * 1000) {
                                        int[] target = actionTable[activeEffects[i]];
                                        target[activeEffects[i + 1]] -= activeEffects[i + 2];
                                        activeEffects[i] = -1;
                                    }
                                }
                            }
                            // enemy behaviour
                            switch (state[STATE_FIGHT]) {
                                // In states where the enemy must not act, both decision clocks
                                // follow the current time, so its waits start over when play
                                // resumes.
                                case 5:
                                case 6:
                                case FIGHT_FREE:
                                case FIGHT_NEWROUND:
                                case FIGHT_BALANCE:
                                case FIGHT_KNOCKDOWN:
                                case FIGHT_COUNT:
                                case FIGHT_ROUND_END:
                                case FIGHT_TIMEOUT:
                                case FIGHT_KO:
                                case FIGHT_LOST:
                                    lastThinkTime = lastActTime = gameTime;
                                    break;
                                default:
                                    // The enemy makes decisions only while idle or blocking.
                                    switch (attackType) {
                                        case 1:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                            // A taunt plays once comboWindow ms pass since
                                            // lastActTime. A negative comboWindow, as in the
                                            // tutorial setups, turns taunts off.
                                            if (comboWindow > 0 && gameTime - lastActTime > comboWindow && attackType != 18) {
                                                startAttack((byte) 18);
                                                lastActTime = gameTime;
                                                break;
                                            }
                                            // A queued counterattack fires at once from idle, or
                                            // no earlier than 300 ms into a block animation.
                                            if (pendingAction >= 0) {
                                                switch (attackType) {
                                                    case 9:
                                                    case 10:
                                                    case 11:
                                                    case 12:
                                                        if (gameTime - attackStart >= 300L) {
                                                            startAttack(mapActionType(pendingAction));
                                                            pendingAction = -1;
                                                            lastThinkTime = gameTime;
                                                        }
                                                        break;
                                                    default:
                                                        startAttack(mapActionType(pendingAction));
                                                        pendingAction = -1;
                                                        lastThinkTime = gameTime;
                                                        break;
                                                }
                                            }
                                            // After attackInterval ms without a decision, the rows
                                            // are tried in turn starting after lastAttacker and
                                            // wrapping at 4. The first row that passes its attack
                                            // chance (field 3) attacks. Example: with lastAttacker
                                            // 2 the order is 3, 0, 1, 2. If no row passes,
                                            // lastThinkTime is unchanged and the rolls repeat next
                                            // frame.
                                            if (pendingAction < 0 && gameTime - lastThinkTime > attackInterval) {
                                                int candidate = lastAttacker + 1;
                                                for (int n = 0; n < 4; n++) {
                                                    if (candidate >= 4) {
                                                        candidate = 0;
                                                    }
                                                    int[] action;
                                                    if ((action = actionTable[candidate])[3] != 0 && BitmapFont.randomInt(100) < action[3]) {
                                                        if (action[4] < 0) {
                                                            startAttack(mapActionType(candidate));
                                                        } else {
                                                            currentAnimName = sideSuffixes[action[4]];
                                                            startAttack((byte) 13);
                                                        }
                                                        lastThinkTime = gameTime;
                                                        lastAttacker = candidate;
                                                        break;
                                                    }
                                                    candidate++;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    case APP_FIGHT_LOADING:
                        // Fight loading also uses state[STATE_FIGHT] as the percentage, in five
                        // chunks of 20.
                        if (state[STATE_FIGHT] < 20) {
                            animatedValue = 0;
                            bufferImage = null;
                            misses = 0;
                            rightCaptionWidth = BitmapFont.textWidth(BitmapFont.getString(33), 0);
                            leftCaptionWidth = BitmapFont.textWidth(BitmapFont.getString(32), 0);
                            // Captions are prerendered only when they fit their frames; otherwise
                            // the panels draw them as text with drawCentered.
                            if ((heroNameWidth = BitmapFont.textWidth(BitmapFont.getString(30), 0)) <= interfaceSheet.frames[5].width) {
                                leftPortrait = BitmapFont.createTextImage(BitmapFont.getString(30), 0x0D2D00, 0);
                            }
                            if (rightCaptionWidth <= interfaceSheet.frames[9].width) {
                                rightNameImage = BitmapFont.createTextImage(BitmapFont.getString(33), 0x0D2D00, 0);
                            }
                            if (leftCaptionWidth <= interfaceSheet.frames[12].width) {
                                bufferImage = BitmapFont.createTextImage(BitmapFont.getString(33), 0x0D2D00, 0);
                            }
                            BitmapFont.setSheetImage("gfx.obj", "hands.png", BitmapFont.loadImageFile("hands.png"));
                            BitmapFont.setSheetImage("gfx.obj", "boom.png", BitmapFont.loadImageFile("boom.png"));
                            state[STATE_FIGHT] = 20;
                            break;
                        }
                        if (state[STATE_FIGHT] < 40) {
                            BitmapFont.setSheetImage("gfx.obj", "minigame.png", BitmapFont.loadImageFile("minigame.png"));
                            BitmapFont.setSheetImage("gfx.obj", "123b.png", BitmapFont.loadImageFile("123b.png"));
                            state[STATE_FIGHT] = 40;
                            break;
                        }
                        if (state[STATE_FIGHT] < 60) {
                            BitmapFont.setSheetImage("gfx.obj", "ko.png", BitmapFont.loadImageFile("ko.png"));
                            BitmapFont.loadSheet("girleRound.obj");
                            BitmapFont.loadTable("ro.anm2");
                            BitmapFont.setSheetImage("girleRound.obj", "girl2.png", BitmapFont.loadImageFile("girl2.png"));
                            BitmapFont.loadTable("boom.anm2");
                            BitmapFont.loadTable("minigame.anm2");
                            state[STATE_FIGHT] = 60;
                            break;
                        }
                        if (state[STATE_FIGHT] < 80) {
                            BitmapFont.loadTable("box.anm2");
                            BitmapFont.loadTable("ko.anm2");
                            BitmapFont.loadTable("hands.anm2");
                            BitmapFont.loadFrames("vs.mov2");
                            state[STATE_FIGHT] = 80;
                            break;
                        }
                        if (state[STATE_FIGHT] < 100) {
                            BitmapFont.setSheetImage("gfx.obj", "interface.png", BitmapFont.loadImageFile("interface.png"));
                            minigameSheet = BitmapFont.getSheet("gfx.obj", "minigame.png");
                            side = GUARD_HIGH;

                            // Example: a bar frame 80 pixels wide gives step 20 and segment ends
                            // 20, 40, 60, 80. Integer division drops any remainder, so the last
                            // end can fall short of the full width.
                            segmentOffsets = new int[4];
                            int step = interfaceSheet.frames[32].width / segmentOffsets.length;
                            for (int i = 1; i <= 4; i++) {
                                segmentOffsets[i - 1] = i * step;
                            }

                            // No move has finished yet, so the first kick is not held back by the
                            // 100 ms gap.
                            handIndex = -1;
                            actionTime = -1L;
                            canAct = false;
                            attackReady = false;

                            partIds = new short[] {37, 41, 34, 38, 35, 39, 36, 40};

                            attempts = 0;
                            scrollSpeed = BitmapFont.scaleRound(SCREEN_WIDTH, 70);
                            loadEnemy(stageId = STAGE_ORDER[stageIndex]);

                            // impact points of the player's hands
                            {
                                // Each block evaluates the kick bone relative to the LOCATOR bone
                                // at frame count / BitmapFont.unit, reading every coordinate from
                                // BitmapFont.interpResult after updateFrame. The left hand is
                                // drawn at x 0, so its offset is used directly.
                                String animName = "4";
                                Record anim = BitmapFont.getEntry("hands.anm2", animName, false);
                                int frame = anim.count / BitmapFont.unit;
                                int kickIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "kick", false);
                                int locatorIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "LOCATOR", false);
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 0, frame, 0, BitmapFont.fileVersion);
                                int centerX = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 1, frame, 0, BitmapFont.fileVersion);
                                int centerY = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 0, frame, 0, BitmapFont.fileVersion);
                                kickX1 = BitmapFont.interpResult - centerX;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 1, frame, 0, BitmapFont.fileVersion);
                                kickY1 = handY + BitmapFont.interpResult - centerY;
                            }
                            {
                                // The right hand is drawn at SCREEN_WIDTH, so that width is added
                                // to its offset.
                                String animName = "3";
                                Record anim = BitmapFont.getEntry("hands.anm2", animName, false);
                                int frame = anim.count / BitmapFont.unit;
                                int kickIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "kick", false);
                                int locatorIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "LOCATOR", false);
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 0, frame, 0, BitmapFont.fileVersion);
                                int centerX = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 1, frame, 0, BitmapFont.fileVersion);
                                int centerY = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 0, frame, 0, BitmapFont.fileVersion);
                                kickX2 = SCREEN_WIDTH + BitmapFont.interpResult - centerX;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 1, frame, 0, BitmapFont.fileVersion);
                                kickY2 = handY + BitmapFont.interpResult - centerY;
                            }
                            {
                                // Low-guard left hand animation 7, stored in blockX1 and blockY1.
                                String animName = "7";
                                Record anim = BitmapFont.getEntry("hands.anm2", animName, false);
                                int frame = anim.count / BitmapFont.unit;
                                int kickIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "kick", false);
                                int locatorIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "LOCATOR", false);
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 0, frame, 0, BitmapFont.fileVersion);
                                int centerX = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 1, frame, 0, BitmapFont.fileVersion);
                                int centerY = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 0, frame, 0, BitmapFont.fileVersion);
                                blockX1 = BitmapFont.interpResult - centerX;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 1, frame, 0, BitmapFont.fileVersion);
                                blockY1 = handY + BitmapFont.interpResult - centerY;
                            }
                            {
                                // Low-guard right hand animation 8, anchored at SCREEN_WIDTH like
                                // the high right hand.
                                String animName = "8";
                                Record anim = BitmapFont.getEntry("hands.anm2", animName, false);
                                int frame = anim.count / BitmapFont.unit;
                                int kickIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "kick", false);
                                int locatorIndex = BitmapFont.findFrameIndex("hands.anm2", animName, "LOCATOR", false);
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 0, frame, 0, BitmapFont.fileVersion);
                                int centerX = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, locatorIndex, locatorIndex, 1, frame, 0, BitmapFont.fileVersion);
                                int centerY = BitmapFont.interpResult;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 0, frame, 0, BitmapFont.fileVersion);
                                blockX2 = SCREEN_WIDTH + BitmapFont.interpResult - centerX;
                                BitmapFont.updateFrame(anim.data, anim.data, kickIndex, kickIndex, 1, frame, 0, BitmapFont.fileVersion);
                                blockY2 = handY + BitmapFont.interpResult - centerY;
                            }

                            // Both bars start full and the combo meter empty, and their cached
                            // images are dropped.
                            stamina = 100;
                            health = 100;
                            staminaBarImage = null;
                            healthBarImage = null;
                            targetValue = 0;
                            animatedValue = 0;
                            bufferImage = null;
                            state[STATE_FIGHT] = 100;
                            break;
                        }
                        // After at least 2000 ms, the fight opens with the enemy intro, or the
                        // tutorial takes over at once with its first message.
                        if (state[STATE_FIGHT] == 100 && gameTime - stateTimes[STATE_APP] >= 2000L) {
                            enterState(STATE_APP, APP_FIGHT);
                            if (tutorial) {
                                updateTutorial();
                                break;
                            }
                            enterState(STATE_FIGHT, FIGHT_INTRO);
                        }
                        break;
                    case APP_SOUND_PROMPT:
                        layers[LAYER_SOUND_PROMPT].update(gameTime);
                        break;
                    default:
                        break;
                }

                // handle key presses
                keys:
                if (pendingKeyDown != NO_KEY) {
                    int action = mapKeyCode(pendingKeyDown);
                    pendingKeyDown = NO_KEY;
                    if (action != 0) {
                        if (popup != null && popup.getState() != PANEL_CLOSED) {
                            if (popup.getState() == PANEL_OPENED) {
                                // UP, DOWN, LEFT, RIGHT and FIRE are the Canvas game action
                                // constants that mapKeyCode produces.
                                switch (action) {
                                    case UP:
                                        layers[LAYER_PAUSE].scroll(SCROLL_UP, gameTime + pausedTime);
                                        break;
                                    case DOWN:
                                        layers[LAYER_PAUSE].scroll(SCROLL_DOWN, gameTime + pausedTime);
                                        break;
                                    case FIRE:
                                    case KEY_SOFT_LEFT:
                                        handleButton(layers[LAYER_PAUSE]);
                                        break;
                                    case KEY_SOFT_RIGHT:
                                        // The right soft key closes the popup; the run loop ends
                                        // the pause once it has finished closing.
                                        popup.slideIn(gameTime + pausedTime);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (dialog != null && dialog.getState() != PANEL_CLOSED) {
                            if (dialog.getState() == PANEL_OPENED) {
                                // Text dialogs scroll and close, and close on the right soft key
                                // only if a right icon is shown. Confirm dialogs store yes or no
                                // as the priority the menu code reads. Menu-style dialogs drive
                                // the settings list. Any other style closes on any key.
                                switch (dialog.getStyle()) {
                                    case STYLE_TEXT:
                                        switch (action) {
                                            case UP:
                                                dialog.scrollUp();
                                                break;
                                            case DOWN:
                                                dialog.scrollDown();
                                                break;
                                            case KEY_SOFT_LEFT:
                                                dialog.slideIn(gameTime + pausedTime);
                                                break;
                                            case KEY_SOFT_RIGHT:
                                                if (dialog.hasRightIcon()) {
                                                    dialog.slideIn(gameTime + pausedTime);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case STYLE_CONFIRM:
                                        switch (action) {
                                            case KEY_SOFT_LEFT:
                                                dialog.setPriority(ANSWER_YES);
                                                dialog.slideIn(gameTime + pausedTime);
                                                break;
                                            case KEY_SOFT_RIGHT:
                                                dialog.setPriority(ANSWER_NO);
                                                dialog.slideIn(gameTime + pausedTime);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case STYLE_MENU:
                                        switch (action) {
                                            case UP:
                                                layers[LAYER_SETTINGS].scroll(SCROLL_UP, gameTime);
                                                break;
                                            case DOWN:
                                                layers[LAYER_SETTINGS].scroll(SCROLL_DOWN, gameTime);
                                                break;
                                            case FIRE:
                                            case KEY_SOFT_LEFT:
                                                handleButton(layers[LAYER_SETTINGS]);
                                                break;
                                            case KEY_SOFT_RIGHT:
                                                dialog.slideIn(gameTime + pausedTime);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    default:
                                        dialog.slideIn(gameTime + pausedTime);
                                        break;
                                }
                            }
                        } else {
                            // the left soft key opens the pause menu during a fight
                            if (action == KEY_SOFT_LEFT && popup != null && popup.getState() == PANEL_CLOSED) {
                                switch (state[STATE_APP]) {
                                    case APP_LOGO:
                                    case APP_LOADING:
                                    case APP_EXIT:
                                    case APP_MENU:
                                    case APP_SOUND_PROMPT:
                                        break;
                                    default:
                                        hideNotify();
                                        break keys;
                                }
                            }
                            switch (state[STATE_APP]) {
                                case APP_MENU:
                                    switch (state[STATE_FIGHT]) {
                                        // Only the bare menu (state 0, no dialog) takes list
                                        // navigation; left and right scroll as well.
                                        case 0: {
                                            MenuList list = layers[LAYER_MENU];
                                            switch (action) {
                                                case UP:
                                                case LEFT:
                                                    list.scroll(SCROLL_UP, gameTime);
                                                    break;
                                                case RIGHT:
                                                case DOWN:
                                                    list.scroll(SCROLL_DOWN, gameTime);
                                                    break;
                                                case FIRE:
                                                case KEY_SOFT_LEFT:
                                                    handleButton(list);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    break;
                                case APP_FIGHT:
                                    switch (state[STATE_FIGHT]) {
                                        case FIGHT_NEWROUND:
                                            break;
                                        case FIGHT_BALANCE:
                                            // A press restarts the ball's curve from its current
                                            // position and speed, changing only the acceleration,
                                            // so the ball keeps its momentum.
                                            if (action == LEFT) {
                                                ballStartTime = gameTime;
                                                ballSpeedStart = ballSpeed;
                                                ballAccel = -60L;
                                                ballPosStart = ballPosition;
                                                break;
                                            }
                                            if (action == RIGHT) {
                                                ballStartTime = gameTime;
                                                ballSpeedStart = ballSpeed;
                                                ballAccel = 60L;
                                                ballPosStart = ballPosition;
                                            }
                                            break;
                                        case FIGHT_ROUND_END:
                                            // FIRE skips the round-end animation. exitState runs
                                            // first: it adds the elapsed time to idleStart and
                                            // resets the fight slot to idle, which lets enterState
                                            // accept the break while the animation is still
                                            // running.
                                            if (action == FIRE) {
                                                exitState(STATE_FIGHT);
                                                enterState(STATE_FIGHT, FIGHT_ROUND_BREAK);
                                            }
                                            break;
                                        default:
                                            // In the tutorial each input works only at the step
                                            // that teaches it: kicks at step 0, or at step 1 with
                                            // a low guard; guard up at step 2; guard down at steps
                                            // 1 and 2; block at step 2; the free combo at step 3.
                                            switch (action) {
                                                case UP:
                                                    // The guard height changes only from idle.
                                                    if (state[STATE_FIGHT] == FIGHT_IDLE && side != GUARD_HIGH) {
                                                        if (tutorial) {
                                                            if (tutorialStep == 2) {
                                                                side = GUARD_HIGH;
                                                            }
                                                            break;
                                                        }
                                                        side = GUARD_HIGH;
                                                    }
                                                    break;
                                                case LEFT:
                                                    if (tutorial) {
                                                        if (tutorialStep != 0 && (tutorialStep != 1 || side != GUARD_LOW)) {
                                                            break;
                                                        }
                                                        enterState(STATE_FIGHT, FIGHT_KICK_LEFT);
                                                        break;
                                                    }
                                                    enterState(STATE_FIGHT, FIGHT_KICK_LEFT);
                                                    break;
                                                case RIGHT:
                                                    if (tutorial) {
                                                        if (tutorialStep != 0 && (tutorialStep != 1 || side != GUARD_LOW)) {
                                                            break;
                                                        }
                                                        enterState(STATE_FIGHT, FIGHT_KICK_RIGHT);
                                                        break;
                                                    }
                                                    enterState(STATE_FIGHT, FIGHT_KICK_RIGHT);
                                                    break;
                                                case DOWN:
                                                    if (state[STATE_FIGHT] == FIGHT_IDLE && side != GUARD_LOW) {
                                                        if (tutorial) {
                                                            switch (tutorialStep) {
                                                                case 1:
                                                                case 2:
                                                                    side = GUARD_LOW;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            break;
                                                        }
                                                        side = GUARD_LOW;
                                                    }
                                                    break;
                                                case FIRE:
                                                    if (tutorial) {
                                                        if (tutorialStep == 2) {
                                                            enterState(STATE_FIGHT, FIGHT_BLOCK);
                                                        }
                                                        break;
                                                    }
                                                    // A block lasts while the key is held; its release
                                                    // sets canAct, which returns the player to idle.
                                                    enterState(STATE_FIGHT, FIGHT_BLOCK);
                                                    break;
                                                case KEY_SOFT_RIGHT:
                                                    if (tutorial) {
                                                        if (tutorialStep == 3) {
                                                            enterState(STATE_FIGHT, FIGHT_FREE);
                                                        }
                                                        break;
                                                    }
                                                    // enterState rejects this while the combo meter is
                                                    // below 25.
                                                    enterState(STATE_FIGHT, FIGHT_FREE);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                    }
                                    break;
                                case APP_SOUND_PROMPT:
                                    switch (action) {
                                        case UP:
                                            layers[LAYER_SOUND_PROMPT].scroll(SCROLL_UP, gameTime);
                                            break;
                                        case DOWN:
                                            layers[LAYER_SOUND_PROMPT].scroll(SCROLL_DOWN, gameTime);
                                            break;
                                        case FIRE:
                                        case KEY_SOFT_LEFT:
                                            // The chosen answer sets sound on or off, and the main
                                            // menu follows.
                                            setSoundOn(layers[LAYER_SOUND_PROMPT].getSelectedValue() == ANSWER_ITEM_YES);
                                            enterState(STATE_APP, APP_MENU);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // handle key releases
                if (pendingKeyUp != NO_KEY) {
                    int action = mapKeyCode(pendingKeyUp);
                    pendingKeyUp = NO_KEY;
                    if (action != 0 && (popup == null || popup.getState() == PANEL_CLOSED)) {
                        // A release ends a block by setting canAct, which the next update turns
                        // into a return to idle. Releases are ignored while the pause popup is
                        // open.
                        if (state[STATE_APP] == APP_FIGHT && state[STATE_FIGHT] == FIGHT_BLOCK) {
                            canAct = true;
                        }
                    }
                }

                // Hands the frame to paint. The lock is released before repaint, so paint can take
                // it.
                frameDone = false;
            }
            repaint();

            synchronized (this) {
                try {
                    // Waits in 50 ms slices until paint reports the frame drawn; an interrupt or
                    // any other exception here ends the loop.
                    while (!frameDone) {
                        this.wait(50L);
                    }
                } catch (Exception e) {
                    running = false;
                }
            }
        }

        // Leaving the loop always saves settings and progress before the MIDlet ends.
        saveProgress();
        midlet.notifyDestroyed();
    }

    /**
     * Sets one state level to value. It stops music when the application screen changes and
     * applies the fight rules below, which can ignore the request. It then exits this level and
     * every deeper one, runs the entry actions for the new value, and records the value and its
     * entry time. Entry actions may call startAttack, which can call back into this method for
     * FIGHT_HIT.
     */
    private static final void enterState(int level, byte value) {
        if (level == STATE_APP && value != state[STATE_APP]) {
            MusicPlayer.stop();
        }

        // guard against state changes that are not allowed during a fight
        guard:
        switch (state[STATE_APP]) {
            case APP_FIGHT:
                switch (level) {
                    case STATE_FIGHT:
                        // While a fight move is still playing (not idle, canAct false), only these
                        // changes go through: block from a kick, an enemy hit, and the knockdown,
                        // balance and count states. A hit may always return to idle.
                        if ((state[STATE_FIGHT] != FIGHT_HIT || value != FIGHT_IDLE) && state[STATE_FIGHT] != FIGHT_IDLE && !canAct) {
                            switch (value) {
                                case FIGHT_BLOCK:
                                    switch (state[STATE_FIGHT]) {
                                        case FIGHT_KICK_LEFT:
                                        case FIGHT_KICK_RIGHT:
                                            break;
                                        default:
                                            return;
                                    }
                                    break;
                                case FIGHT_HIT:
                                    // a blocked attack still costs a third of the damage
                                    if (side == GUARD_HIGH && state[STATE_FIGHT] == FIGHT_BLOCK) {
                                        // A block at the matching height turns an enemy attack
                                        // into a chip of damage / 3 and returns without entering
                                        // FIGHT_HIT: the high guard stops types 5 and 6, the low
                                        // guard 7 and 8. Example: damage 14 costs 4. A block at
                                        // the wrong height falls through and takes the full hit.
                                        switch (attackType) {
                                            case 5:
                                            case 6:
                                                if (!tutorial) {
                                                    if ((health -= damage / 3) <= 0) {
                                                        health = 0;
                                                    }
                                                    healthBarImage = null;
                                                }
                                                return;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    if (side == GUARD_LOW && state[STATE_FIGHT] == FIGHT_BLOCK) {
                                        switch (attackType) {
                                            case 7:
                                            case 8:
                                                if (!tutorial && (health -= damage / 3) <= 0) {
                                                    health = 0;
                                                }
                                                healthBarImage = null;
                                                return;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case FIGHT_BALANCE:
                                case FIGHT_KNOCKDOWN:
                                case FIGHT_COUNT:
                                    break;
                                default:
                                    return;
                            }
                        }
                        // Kicks are rejected during a hit or a count, and within 100 ms of the end
                        // of the previous kick. Accepted kicks skip the rest of these checks.
                        switch (value) {
                            case FIGHT_KICK_LEFT:
                            case FIGHT_KICK_RIGHT:
                                switch (state[STATE_FIGHT]) {
                                    case FIGHT_HIT:
                                    case FIGHT_COUNT:
                                        return;
                                    default:
                                        switch (handIndex) {
                                            case FIGHT_KICK_LEFT:
                                            case FIGHT_KICK_RIGHT:
                                                if (gameTime - actionTime < 100L) {
                                                    return;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break guard;
                                }
                            // The free combo needs the meter at 25 or more.
                            case FIGHT_FREE:
                                if (animatedValue < 25) {
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Deeper levels are exited first, from STATE_SUB up to this level, so their leave actions
        // run before the new entry actions.
        for (int i = STATE_SUB; i >= level; i--) {
            exitState(i);
        }

        switch (level) {
            case STATE_APP:
                switch (value) {
                    case APP_LOGO:
                        // The logo image is loaded on entry, and exitState drops it again.
                        backgroundImage = null;
                        backgroundImage = BitmapFont.loadImageFile("logo_shamrock.png");
                        break;
                    case APP_EXIT:
                        running = false;
                        break;
                    case APP_MENU: {
                        // Entering the menu rebuilds the main list, whose items depend on
                        // purchased, stageIndex and moreGamesUrl, ends any tutorial and starts
                        // sound 0.
                        int width = BitmapFont.scaleRound(SCREEN_WIDTH, 80);
                        Bounds region = new Bounds(SCREEN_WIDTH - width >> 1, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), width, BitmapFont.lineHeights[0]);
                        layers[LAYER_MENU] = new MenuList(getMenuLabels(MENU_MAIN), getMenuKeys(MENU_MAIN), region,
                                (byte) 1, 0, 0, 300, 3, menuSheet, gameTime);
                        tutorial = false;
                        backgroundImage = null;
                        backgroundImage = BitmapFont.loadImageFile("cover.png");
                        playSound(0);
                        break;
                    }
                    case APP_FIGHT:
                        // Restarts the enemy's idle animation clock and resets the round values
                        // for the new fight.
                        BitmapFont.setElapsed("1", currentAnimFile, gameTime);
                        resetRound();
                        break;
                    case APP_SOUND_PROMPT: {
                        // The sound prompt list fills the screen from about two thirds of the way
                        // down; the question text is drawn above it by paint.
                        int top = BitmapFont.scaleRound(SCREEN_HEIGHT, 65);
                        Bounds region = new Bounds(0, top, SCREEN_WIDTH, SCREEN_HEIGHT - top);
                        MenuList list = new MenuList(getMenuLabels(MENU_YES_NO), getMenuKeys(MENU_YES_NO), region,
                                (byte) 2, 0, 3, 300, 3, menuSheet, gameTime);
                        layers[LAYER_SOUND_PROMPT] = list;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case STATE_FIGHT:
                switch (state[STATE_APP]) {
                    case APP_MENU:
                        switch (value) {
                            // Each menu dialog is created and slid out here, and the APP_MENU
                            // update waits for it to close.
                            case MENU_NEWGAME_CONFIRM:
                                (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(18), BitmapFont.getString(19), 0)).setStyle(STYLE_CONFIRM);
                                dialog.setText(BitmapFont.getString(43), 0);
                                dialog.show(true, true);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            case MENU_TUTORIAL_OFFER:
                                (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(18), BitmapFont.getString(19), 0)).setStyle(STYLE_CONFIRM);
                                dialog.setText(BitmapFont.getString(44), 0);
                                dialog.show(true, true);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            // Same sizing as the pause popup: if the list's content extent is
                            // smaller than the panel, the panel shrinks and the list is rebuilt at
                            // the new height.
                            case MENU_SETTINGS_DIALOG: {
                                dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(34), BitmapFont.getString(35), 0);
                                Bounds region = new Bounds(0, SCREEN_HEIGHT - dialog.getHeight() >> 1, dialog.getWidth(), dialog.getHeight());
                                layers[LAYER_SETTINGS] = new MenuList(getMenuLabels(MENU_SETTINGS), getMenuKeys(MENU_SETTINGS), region,
                                        (byte) 2, 0, 2, 300, 3, menuSheet, gameTime);
                                if (dialog.getHeight() > layers[LAYER_SETTINGS].getContentExtent()) {
                                    dialog.setContentHeight(layers[LAYER_SETTINGS].getContentExtent());
                                    Bounds fixedRegion = new Bounds(0, SCREEN_HEIGHT - dialog.getHeight() >> 1, dialog.getWidth(), dialog.getHeight());
                                    layers[LAYER_SETTINGS] = new MenuList(getMenuLabels(MENU_SETTINGS), getMenuKeys(MENU_SETTINGS), fixedRegion,
                                            (byte) 2, 0, 2, 300, 3, menuSheet, gameTime + pausedTime);
                                }
                                dialog.setStyle(STYLE_MENU);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            }
                            case MENU_ABOUT: {
                                dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(31), BitmapFont.getString(35), 0);
                                dialog.setText(BitmapFont.getString(11), 0);
                                dialog.show(true, true);
                                dialog.setStyle(STYLE_TEXT);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            }
                            case MENU_PURCHASE:
                                dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(18), BitmapFont.getString(19), 0);
                                // The $ in string 49 is replaced with the literal price text.
                                dialog.setText(BitmapFont.replaceDollar(BitmapFont.getString(49), '$',
                                        "110 \u0440\u0443\u0431. \u0441 \u041d\u0414\u0421"), 0);
                                dialog.show(true, true);
                                dialog.setStyle(STYLE_CONFIRM);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            case MENU_EXIT_CONFIRM:
                                (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(18), BitmapFont.getString(19), 0)).setText(BitmapFont.getString(51), 0);
                                dialog.show(true, true);
                                dialog.setStyle(STYLE_CONFIRM);
                                dialog.slideOut(gameTime + pausedTime);
                                break;
                            default:
                                break;
                        }
                        break;
                    case APP_FIGHT:
                        switch (value) {
                            case FIGHT_IDLE:
                                // Restarts the idle animations of both guard heights, so either
                                // guard starts its loop in step.
                                BitmapFont.setElapsed("2", "hands.anm2", gameTime);
                                BitmapFont.setElapsed("5", "hands.anm2", gameTime);
                                BitmapFont.setElapsed("1", "hands.anm2", gameTime);
                                BitmapFont.setElapsed("6", "hands.anm2", gameTime);
                                break;
                            case FIGHT_BLOCK:
                                // The block animation pair follows the current guard height.
                                if (side == GUARD_HIGH) {
                                    BitmapFont.setElapsed("9", "hands.anm2", gameTime);
                                    BitmapFont.setElapsed("10", "hands.anm2", gameTime);
                                    break;
                                }
                                BitmapFont.setElapsed("11", "hands.anm2", gameTime);
                                BitmapFont.setElapsed("12", "hands.anm2", gameTime);
                                break;
                            case FIGHT_KICK_LEFT:
                            case FIGHT_KICK_RIGHT: {
                                // A kick reads the action row for its hand and guard height, and
                                // field 0 is the enemy's chance to block it. A block plays type 9
                                // to 12, then runAction uses effect field 1 and counter chance
                                // field 6. Otherwise a hit plays (2, 3, or 4 for both low kicks)
                                // with field 2 and counter field 8. No block is rolled while the
                                // enemy taunts (18).
                                boolean left = value == FIGHT_KICK_LEFT;
                                int[] actions;
                                int newAttack;
                                int animIndex;
                                int chanceIndex;
                                if (side == GUARD_HIGH) {
                                    actions = actionTable[left ? 0 : 1];
                                    if (attackType != 18 && BitmapFont.randomInt(100) < actions[0]) {
                                        newAttack = left ? 9 : 10;
                                        animIndex = 1;
                                        chanceIndex = 6;
                                    } else {
                                        newAttack = left ? 2 : 3;
                                        animIndex = 2;
                                        chanceIndex = 8;
                                    }
                                } else {
                                    actions = actionTable[left ? 2 : 3];
                                    if (attackType != 18 && BitmapFont.randomInt(100) < actions[0]) {
                                        newAttack = left ? 11 : 12;
                                        animIndex = 1;
                                        chanceIndex = 6;
                                    } else {
                                        newAttack = 4;
                                        animIndex = 2;
                                        chanceIndex = 8;
                                    }
                                }
                                startAttack((byte) newAttack);
                                runAction(actions, (byte) animIndex, chanceIndex, false);
                                if (side == GUARD_HIGH) {
                                    BitmapFont.setElapsed(value == FIGHT_KICK_LEFT ? "4" : "3", "hands.anm2", gameTime);
                                    break;
                                }
                                BitmapFont.setElapsed(value == FIGHT_KICK_LEFT ? "7" : "8", "hands.anm2", gameTime);
                                break;
                            }
                            case FIGHT_HIT: {
                                // Vibrates for 200 ms when enabled, and the tutorial takes no
                                // damage. Clearing handIndex means the 100 ms kick gap is not
                                // measured from this hit.
                                healthBarImage = null;
                                handIndex = -1;
                                actionTime = -1L;
                                if (vibrateOn) {
                                    Display.getDisplay(midlet).vibrate(200);
                                }
                                if (!tutorial) {
                                    if ((health -= damage) <= 0) {
                                        health = 0;
                                    }
                                    healthBarImage = null;
                                }
                                break;
                            }
                            case FIGHT_FREE:
                                // The combo starts with the enemy idle and the meter draining to
                                // 0. It builds a sequence of 2 plus a meter-based count of moves
                                // and runs at half speed until exitState.
                                canAct = true;
                                startAttack((byte) 1);
                                sequence = new byte[2 + BitmapFont.scaleRound(4, BitmapFont.scaleDown(animatedValue, 100))];
                                // No move has played yet; paint sets canAct while sequenceIndex is
                                // -1, which lets the first move start.
                                sequenceIndex = -1;
                                startBarAnimation(0);
                                // consecutive moves never repeat; the third also differs from the first
                                for (int i = 0; i < sequence.length; i++) {
                                    // Example: 2, 0, 3, 0 is valid, because 0 differs from 2, 3
                                    // differs from both earlier moves, and the last 0 only has to
                                    // differ from 3.
                                    if (i == 1 || i > 2) {
                                        do {
                                            sequence[i] = (byte) BitmapFont.randomInt(4);
                                        } while (sequence[i] == sequence[i - 1]);
                                    } else if (i == 2) {
                                        do {
                                            sequence[i] = (byte) BitmapFont.randomInt(4);
                                        } while (sequence[i] == sequence[i - 1] || sequence[i] == sequence[i - 2]);
                                    } else {
                                        sequence[i] = (byte) BitmapFont.randomInt(4);
                                    }
                                }
                                timeScale = 50;
                                break;
                            case FIGHT_NEWROUND:
                                // A new round refills both bars and empties the meter; attempts +
                                // 1 selects the round label animation.
                                stamina = 100;
                                health = 100;
                                staminaBarImage = null;
                                healthBarImage = null;
                                targetValue = 0;
                                animatedValue = 0;
                                bufferImage = null;
                                BitmapFont.setElapsed("" + (attempts + 1), "ro.anm2", gameTime);
                                break;
                            case FIGHT_BALANCE:
                                // The ball starts centred and at rest, with a random push left or
                                // right.
                                ballPosition = 64000L;
                                ballPosStart = 64000L;
                                ballStartTime = gameTime;
                                ballSpeedStart = 0L;
                                ballAccel = 0L;
                                ballSpeed = 0L;
                                ballAccel = BitmapFont.randomInt(1000) < 500 ? 60L : -60L;
                                break;
                            case FIGHT_KNOCKDOWN:
                                // The knockdown shows the first marker and target frames while its
                                // minigame animations play.
                                startAttack((byte) 1);
                                holding = false;
                                leftIndex = 1;
                                rightIndex = 11;
                                leftTarget = minigameSheet.frames[1];
                                rightTarget = minigameSheet.frames[11];
                                BitmapFont.setElapsed("5", "minigame.anm2", gameTime);
                                BitmapFont.setElapsed("2", "minigame.anm2", gameTime);
                                BitmapFont.setElapsed("1", "minigame.anm2", gameTime);
                                break;
                            case FIGHT_COUNT:
                                // The sub state is set directly, so the count starts in sub state
                                // 1 without exiting anything.
                                state[STATE_SUB] = 1;
                                startAttack((byte) 14);
                                break;
                            case FIGHT_ROUND_END:
                                BitmapFont.setElapsed("1", "box.anm2", gameTime);
                                break;
                            case FIGHT_TIMEOUT:
                                // A timeout puts the enemy back to idle, drains the meter and
                                // plays sound 2.
                                startAttack((byte) 1);
                                BitmapFont.setElapsed("4", "ro.anm2", gameTime);
                                startBarAnimation(0);
                                playSound(2);
                                break;
                            case FIGHT_ROUND_BREAK:
                                if (side == GUARD_HIGH) {
                                    BitmapFont.setElapsed("2", "hands.anm2", gameTime);
                                    BitmapFont.setElapsed("1", "hands.anm2", gameTime);
                                } else {
                                    BitmapFont.setElapsed("5", "hands.anm2", gameTime);
                                    BitmapFont.setElapsed("6", "hands.anm2", gameTime);
                                }
                                BitmapFont.setElapsed("2", "box.anm2", gameTime);
                                break;
                            case FIGHT_INTRO:
                                // The enemy intro movie is loaded and its clock set to now; paint
                                // plays it on a black screen.
                                BitmapFont.loadImage(introAnim);
                                BitmapFont.setTimeline(introAnim, gameTime);
                                playSound(1);
                                break;
                            case FIGHT_KO:
                                BitmapFont.setElapsed("1", "ko.anm2", gameTime);
                                playSound(3);
                                break;
                            case FIGHT_LOST:
                                (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                        BitmapFont.getString(31), BitmapFont.getString(35), 0)).setStyle(STYLE_CONFIRM);
                                dialog.setText(BitmapFont.getString(45), 0);
                                dialog.show(true, true);
                                dialog.slideOut(gameTime + pausedTime);
                                startAttack((byte) 1);
                                paused = true;
                                playSound(4);
                                break;
                            default:
                                break;
                        }
                        // Every fight state starts with canAct false, and its animation or paint
                        // sets it again.
                        canAct = false;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_SUB:
                // Sub states only matter in the count. Each starts the next count animation, and
                // sub state 3 also resets the marker frames, the pass counter and the scroll
                // clock.
                if (state[STATE_APP] == APP_FIGHT && state[STATE_FIGHT] == FIGHT_COUNT) {
                    switch (value) {
                        case 1:
                            startAttack((byte) 14);
                            break;
                        case 2:
                            startAttack((byte) 15);
                            break;
                        case 3:
                            leftIndex = 1;
                            rightIndex = 11;
                            leftTarget = minigameSheet.frames[leftIndex];
                            rightTarget = minigameSheet.frames[rightIndex];
                            BitmapFont.setElapsed("2", "minigame.anm2", gameTime);
                            BitmapFont.setElapsed("1", "minigame.anm2", gameTime);
                            roundCount = 0;
                            startAttack((byte) 16);
                            scrollStart = gameTime;
                            break;
                        case 4:
                            startAttack((byte) 17);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // Value and time are stored last, so the code above still sees the state being left.
        state[level] = value;
        stateTimes[level] = gameTime;
    }

    /**
     * Applies an enemy action row after a player kick or combo move. It plays the row's effect
     * animation named by field animIndex, if there is one. Unless animationOnly is set, it may
     * then queue a counterattack with the chance in field chanceIndex, and it applies the row's
     * timed effects when field 10 equals animIndex - 1. Every caller passes animIndex 1 after a
     * block and 2 after a hit.
     */
    private static final void runAction(int[] effect, byte animIndex, int chanceIndex, boolean animationOnly) {
        if (effect[animIndex] >= 0) {
            effectPending = false;
            BitmapFont.setElapsed(effectName = sideSuffixes[effect[animIndex]], currentAnimFile, gameTime);
        }
        if (animationOnly) {
            return;
        }
        // A counterattack is queued only when none is waiting. The row's index is found by
        // comparing the array with each entry of actionTable.
        if (BitmapFont.randomInt(100) < effect[chanceIndex] && pendingAction < 0) {
            switch (chanceIndex) {
                case 6:
                case 8:
                    lastThinkTime = gameTime;
                    if (effect == actionTable[0]) {
                        pendingAction = 0;
                        break;
                    }
                    if (effect == actionTable[1]) {
                        pendingAction = 1;
                        break;
                    }
                    if (effect == actionTable[2]) {
                        pendingAction = 2;
                        break;
                    }
                    if (effect == actionTable[3]) {
                        pendingAction = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        // apply the timed side effects attached to this action
        if (effect[10] == animIndex - 1) {
            clearEffects();
            int count = effect[11];
            activeEffects = new int[count * 6];
            int from = 12;
            int to = 0;
            while (from < effect.length) {
                if (BitmapFont.randomInt(100) < effect[from + 5]) {
                    int[] target = actionTable[effect[from]];
                    target[effect[from + 1]] += effect[from + 2];
                } else {
                    activeEffects[to] = -1;
                }
                from += 6;
                to += 6;
            }
            // The effect block is kept so expiry and clearEffects can subtract the same deltas.
            System.arraycopy(effect, 12, activeEffects, 0, activeEffects.length);
            effectStart = gameTime;
        }
    }

    /**
     * Subtracts the delta of every effect not yet undone and forgets the block. It runs before new
     * effects apply and when a break or count ends.
     */
    private static final void clearEffects() {
        if (activeEffects != null) {
            for (int i = 0; i < activeEffects.length; i += 6) {
                if (activeEffects[i] >= 0) {
                    int[] target = actionTable[activeEffects[i]];
                    target[activeEffects[i + 1]] -= activeEffects[i + 2];
                }
            }
            activeEffects = null;
        }
    }

    // switches the enemy animation: 1 idle, 2-4 hits taken, 5-8 attacks, 9-12 blocks, 14-17 knockdown, 18 taunt
    private static final void startAttack(byte newAttack) {
        // An enemy attack (5 to 8) cannot be interrupted until it has finished.
        switch (attackType) {
            case 5:
            case 6:
            case 7:
            case 8:
                if (!attackReady) {
                    return;
                }
                break;
            default:
                break;
        }
        // Player hits, enemy attacks, blocks and the first count animation may replace any
        // animation. The rest are ignored unless the enemy is idle or its animation has finished.
        switch (newAttack) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                break;
            default:
                if (attackType != 1 && !attackReady) {
                    return;
                }
                break;
        }
        int hitLevel = 0;
        switch (newAttack) {
            case 2:
            case 3:
            case 4: {
                // Each hit costs 5 stamina. hitLevel grows as stamina falls and with each timeout.
                // Example: level 2 gives 2*100*1/3/100 = 0 in the first round and 2*100*3/3/100 =
                // 2 after two timeouts.
                if ((stamina -= 5) <= 0) {
                    stamina = 0;
                }
                staminaBarImage = null;
                int ratio = BitmapFont.scaleDown(100 - stamina, 100);
                int level = BitmapFont.scaleRound(hitAnims.length, ratio);
                hitLevel = level * 100 * (attempts + 1) / 3 / 100;
                // The meter gains 7 per hit, capped at 100, except during the free combo, which
                // has drained it.
                if (state[STATE_FIGHT] != FIGHT_FREE) {
                    if (targetValue + 7 > 100) {
                        startBarAnimation(100);
                    } else {
                        startBarAnimation(targetValue + 7);
                    }
                }
                bufferImage = null;
                break;
            }
            default:
                break;
        }
        switch (newAttack) {
            case 1:
                currentAnimName = "1";
                break;
            case 2:
                // With a positive hitLevel, a high hit adds the next face mark not yet shown: left
                // hits take marks 0, 1, then 4, and right hits take 2, 3, then 4. Null names only
                // set the flag.
                if (hitLevel > 0 && side == GUARD_HIGH) {
                    if (!hitFlags[0]) {
                        hitFlags[0] = true;
                        if (hitAnims[0] != null) {
                            BitmapFont.setElapsed(hitAnims[0], currentAnimFile, gameTime);
                        }
                    } else if (!hitFlags[1]) {
                        hitFlags[1] = true;
                        if (hitAnims[1] != null) {
                            BitmapFont.setElapsed(hitAnims[1], currentAnimFile, gameTime);
                        }
                    } else if (!hitFlags[4]) {
                        hitFlags[4] = true;
                        if (hitAnims[4] != null) {
                            BitmapFont.setElapsed(hitAnims[4], currentAnimFile, gameTime);
                        }
                    }
                }
                currentAnimName = "3";
                BitmapFont.setElapsed("2", "boom.anm2", gameTime);
                break;
            case 3:
                if (hitLevel > 0 && side == GUARD_HIGH) {
                    if (!hitFlags[2]) {
                        hitFlags[2] = true;
                        if (hitAnims[2] != null) {
                            BitmapFont.setElapsed(hitAnims[2], currentAnimFile, gameTime);
                        }
                    } else if (!hitFlags[3]) {
                        hitFlags[3] = true;
                        if (hitAnims[3] != null) {
                            BitmapFont.setElapsed(hitAnims[3], currentAnimFile, gameTime);
                        }
                    } else if (!hitFlags[4]) {
                        hitFlags[4] = true;
                        if (hitAnims[4] != null) {
                            BitmapFont.setElapsed(hitAnims[4], currentAnimFile, gameTime);
                        }
                    }
                }
                currentAnimName = "2";
                BitmapFont.setElapsed("3", "boom.anm2", gameTime);
                break;
            case 4:
                currentAnimName = "4";
                BitmapFont.setElapsed("1", "boom.anm2", gameTime);
                break;
            case 5:
                currentAnimName = "10";
                break;
            case 6:
                currentAnimName = "9";
                break;
            case 7:
                currentAnimName = "11";
                break;
            case 8:
                currentAnimName = "12";
                break;
            case 9:
                currentAnimName = "5";
                BitmapFont.setElapsed("4", "boom.anm2", gameTime);
                break;
            case 10:
                currentAnimName = "6";
                BitmapFont.setElapsed("4", "boom.anm2", gameTime);
                break;
            case 11:
                currentAnimName = "7";
                BitmapFont.setElapsed("4", "boom.anm2", gameTime);
                break;
            case 12:
                currentAnimName = "8";
                break;
            case 14:
                currentAnimName = "13";
                break;
            case 15:
                currentAnimName = "14";
                break;
            case 16:
                currentAnimName = "15";
                break;
            case 17:
                currentAnimName = "16";
                break;
            case 18:
                currentAnimName = "lol";
                break;
            default:
                return;
        }
        // The new type and its bones must be recorded before FIGHT_HIT is entered, because the
        // block check in enterState reads attackType.
        attackStart = gameTime;
        attackType = newAttack;
        attackReady = false;
        // A new move drops any effect animation until runAction arms one.
        effectDone = false;
        effectPending = true;
        effectName = null;
        currentAnim = BitmapFont.getEntry(currentAnimFile, currentAnimName, false);
        locatorBone = BitmapFont.findFrameIndex(currentAnimFile, currentAnimName, "LOCATOR", false);
        faceBone = BitmapFont.findFrameIndex(currentAnimFile, currentAnimName, "FACE", false);
        // Enemy attacks hit the player at once; enterState may turn the hit into a blocked chip or
        // ignore it.
        switch (newAttack) {
            case 5:
            case 6:
            case 7:
            case 8:
                enterState(STATE_FIGHT, FIGHT_HIT);
                break;
            default:
                break;
        }
        BitmapFont.setElapsed(currentAnimName, currentAnimFile, gameTime);
    }

    /**
     * Runs the leave actions of the current value at level, then clears the slot to 0 with time
     * -1. Leaving the fight frees its images, tables and arrays. Leaving a break, balance or count
     * gives its time back to the round clock and returns the enemy to idle.
     */
    private static final void exitState(int level) {
        switch (level) {
            case STATE_APP:
                switch (state[level]) {
                    case APP_LOGO:
                        backgroundImage = null;
                        break;
                    case APP_MENU:
                        backgroundImage = null;
                        break;
                    case APP_FIGHT:
                        // free fight resources
                        BitmapFont.clearSheetImage("gfx.obj", "interface.png");
                        BitmapFont.reset();
                        BitmapFont.removeEntry("hands.anm2");
                        BitmapFont.clearSheetImage("gfx.obj", "hands.png");
                        BitmapFont.removeEntry("boom.anm2");
                        BitmapFont.clearSheetImage("gfx.obj", "boom.png");
                        BitmapFont.removeEntry("minigame.anm2");
                        BitmapFont.clearSheetImage("gfx.obj", "minigame.png");
                        BitmapFont.removeEntry("box.anm2");
                        BitmapFont.clearSheetImage("gfx.obj", "123b.png");
                        BitmapFont.removeEntry("ko.anm2");
                        BitmapFont.clearSheetImage("gfx.obj", "ko.png");
                        BitmapFont.removeCache("girleRound.obj");
                        BitmapFont.removeCache(enemyObjFile);
                        BitmapFont.removeEntry(currentAnimFile);
                        handOffsets = null;
                        backgroundImage = null;
                        actionTable = null;
                        activeEffects = null;
                        rightNameImage = null;
                        progressImage = null;
                        bufferImage = null;
                        staminaBarImage = null;
                        healthBarImage = null;
                        segmentOffsets = null;
                        partIds = null;
                        sequence = null;
                        rightPortrait = null;
                        leftPortrait = null;
                        hitAnims = null;
                        hitFlags = null;
                        break;
                    case APP_SOUND_PROMPT:
                        layers[LAYER_SOUND_PROMPT] = null;
                        break;
                    default:
                        break;
                }
                break;
            case STATE_FIGHT:
                switch (state[STATE_APP]) {
                    case APP_MENU:
                        switch (state[STATE_FIGHT]) {
                            case MENU_NEWGAME_CONFIRM:
                            case MENU_TUTORIAL_OFFER:
                                dialog = null;
                                break;
                            default:
                                break;
                        }
                        break;
                    case APP_FIGHT:
                        switch (state[STATE_FIGHT]) {
                            case FIGHT_FREE:
                                timeScale = 100;
                                break;
                            case FIGHT_NEWROUND:
                                // Leaving the round banner resets the round and starts the round
                                // clock.
                                resetRound();
                                idleStart = gameTime;
                                break;
                            case FIGHT_BALANCE:
                            case FIGHT_COUNT:
                            case FIGHT_ROUND_BREAK:
                                // time spent here does not count against the round
                                idleStart += gameTime - stateTimes[STATE_FIGHT];
                                // Example: a 3000 ms break moves idleStart 3000 ms later, so the
                                // timer resumes where it stopped. The enemy also returns to idle
                                // with its effects undone and all decision clocks restarted.
                                startAttack((byte) 1);
                                clearEffects();
                                lastThinkTime = gameTime;
                                actionTime = gameTime;
                                lastActTime = gameTime;
                                break;
                            case FIGHT_ROUND_END:
                                // The round-end animation's time is also given back to the round
                                // clock.
                                idleStart += gameTime - stateTimes[STATE_FIGHT];
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        state[level] = 0;
        stateTimes[level] = -1L;
    }

    /**
     * Called on the UI thread; it only stores the code for the next frame.
     */
    protected final void keyPressed(int keyCode) {
        pendingKeyDown = keyCode;
    }

    /**
     * Called on the UI thread; it only stores the code for the next frame.
     */
    protected final void keyReleased(int keyCode) {
        pendingKeyUp = keyCode;
    }

    /**
     * Draws the frame prepared by run, and only while frameDone is false; then it sets frameDone
     * and wakes run. Drawing also feeds results back: finished animations set canAct, attackReady,
     * effectDone and effectPending, and the count's marker passes and outcome are worked out here.
     */
    public final synchronized void paint(Graphics g) {
        if (!frameDone) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            scene:
            {
                switch (state[STATE_APP]) {
                    case APP_LOGO:
                        // The logo is centred; the shift binds more loosely than the minus, so
                        // each offset is half of the spare space.
                        g.drawImage(backgroundImage, SCREEN_WIDTH - backgroundImage.getWidth() >> 1,
                                SCREEN_HEIGHT - backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        break;
                    case APP_LOADING:
                    case APP_FIGHT_LOADING: {
                        // Both loading screens show state[STATE_FIGHT] as a percentage bar in the
                        // system font, which works before the first chunk has loaded the bitmap
                        // font.
                        String text = "" + state[STATE_FIGHT] + "%";
                        int textWidth = g.getFont().stringWidth(text);
                        int x = BitmapFont.scaleRound(SCREEN_WIDTH, 10);
                        int barWidth = BitmapFont.scaleRound(SCREEN_WIDTH, 80);
                        int filled = BitmapFont.scaleRound(barWidth - 1, state[STATE_FIGHT]);
                        int y = BitmapFont.scaleRound(70, SCREEN_HEIGHT);
                        int height = g.getFont().getHeight();
                        g.setColor(0x000000);
                        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(0xE87809);
                        g.drawRect(x, y, barWidth, height);
                        g.drawString(text, x + (barWidth - textWidth) / 2, y - 2 - height, Graphics.TOP | Graphics.LEFT);
                        g.setColor(0xEE2001);
                        g.fillRect(x + 1, y + 1, filled, height - 1);
                        break;
                    }
                    case APP_MENU:
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        layers[LAYER_MENU].paint(g, gameTime);
                        break;
                    case APP_FIGHT: {
                        int x = SCREEN_WIDTH - backgroundImage.getWidth() >> 1;
                        int y = SCREEN_HEIGHT - backgroundImage.getHeight() >> 1;
                        // During a hit the background shakes in 9 steps of 50 ms, starting 300 ms
                        // after the hit. Example: at 400 ms the step is 2 and the offsets are 7,
                        // -5. The hit state ends once the enemy's attack animation finishes.
                        if (state[STATE_FIGHT] == FIGHT_HIT) {
                            int step;
                            if ((step = (int) ((gameTime - stateTimes[STATE_FIGHT] - 300L) / 50L)) >= 0
                                    && step << 1 < shakeOffsets.length - 1) {
                                x += shakeOffsets[step << 1];
                                y += shakeOffsets[(step << 1) + 1];
                            }
                            g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
                            drawAttack(g, attackType);
                            drawHands(g, state[STATE_FIGHT]);
                            canAct = attackReady;
                        } else {
                            g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        switch (state[STATE_FIGHT]) {
                            case FIGHT_HIT:
                                break;
                            case FIGHT_FREE:
                                // The free combo draws red strips over the ring, then the enemy.
                                drawGradientBackground(g, 0, 0, 0, 0, SCREEN_HEIGHT, 250, 180);
                                drawAttack(g, attackType);
                                // While a move plays, the hand that throws it animates; between
                                // moves both hands idle.
                                if (!canAct && sequenceIndex != -1) {
                                    switch (sequence[sequenceIndex]) {
                                        case 0:
                                        case 2:
                                            drawHands(g, FIGHT_KICK_LEFT);
                                            break;
                                        case 1:
                                        case 3:
                                            drawHands(g, FIGHT_KICK_RIGHT);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                drawHands(g, FIGHT_IDLE);
                                if (sequenceIndex == -1) {
                                    canAct = true;
                                }
                                break;
                            case FIGHT_NEWROUND: {
                                int textX;
                                // The label slides in from the right at introOffset pixels per
                                // second. Once it reaches -64 it stays there and the state may
                                // end.
                                if ((textX = BitmapFont.scaleRound(SCREEN_WIDTH, 150) + introOffset * (int) (gameTime - stateTimes[STATE_FIGHT]) / 1000) <= -64) {
                                    textX = -64;
                                    canAct = true;
                                }
                                int textY = hudY;
                                BitmapFont.drawTimed(g, "" + (attempts + 1), "ro.anm2", textX, textY, gameTime, -1L, true);
                                break;
                            }
                            case FIGHT_BALANCE: {
                                drawAttack(g, attackType);
                                Bounds[] frames = minigameSheet.frames;
                                int targetX = 64 - frames[rightIndex].width / 2;
                                int targetY = 80 - frames[rightIndex].height / 2;
                                // The target blinks every 100 ms until the ball holds the centre.
                                if (holding || gameTime % 200L < 100L) {
                                    BitmapFont.drawGlyph(g, minigameSheet, rightIndex, targetX, targetY);
                                }
                                int ballX = (int) (ballPosition / 1000L);
                                BitmapFont.drawGlyph(g, minigameSheet, leftIndex, ballX - frames[leftIndex].width / 2, 80 - frames[leftIndex].height / 2);
                                // While the ball is held, only one arrow animation is drawn: "2"
                                // at the target's left edge when speed is above 10, "1" at its
                                // right edge when below -10, and none in between.
                                if (holding) {
                                    if (ballSpeed > 10L) {
                                        BitmapFont.drawTimed(g, "2", "minigame.anm2", targetX, 80, gameTime, -1L, true);
                                        break;
                                    }
                                    if (ballSpeed < -10L) {
                                        BitmapFont.drawTimed(g, "1", "minigame.anm2", targetX + frames[rightIndex].width, 80, gameTime, -1L, true);
                                    }
                                    break;
                                }
                                BitmapFont.drawTimed(g, "2", "minigame.anm2", targetX, 80, gameTime, -1L, true);
                                BitmapFont.drawTimed(g, "1", "minigame.anm2", targetX + frames[rightIndex].width, 80, gameTime, -1L, true);
                                break;
                            }
                            case FIGHT_KNOCKDOWN: {
                                drawAttack(g, (byte) 1);
                                Bounds[] frames = minigameSheet.frames;
                                int targetX = 64 - rightTarget.width / 2;
                                int ballX = 64 - leftTarget.width / 2;
                                BitmapFont.drawGlyph(g, minigameSheet, rightIndex, targetX, 80 - rightTarget.height / 2);
                                BitmapFont.drawGlyph(g, minigameSheet, leftIndex, ballX, 80 - leftTarget.height / 2);
                                BitmapFont.drawTimed(g, "2", "minigame.anm2", targetX, 80, gameTime, -1L, true);
                                BitmapFont.drawTimed(g, "1", "minigame.anm2", targetX + rightTarget.width, 80, gameTime, -1L, true);
                                // The knockdown ends when minigame animation "5" finishes.
                                canAct = !BitmapFont.drawTimed(g, "5", "minigame.anm2", 64, 80 + frames[rightIndex].height, gameTime, -1L, false);
                                break;
                            }
                            case FIGHT_COUNT:
                                drawAttack(g, attackType);
                                if (state[STATE_SUB] == 3) {
                                    int half;
                                    int pos;
                                    // The marker slides right at scrollSpeed pixels per second
                                    // from just off the left edge. Once it is fully off the right
                                    // edge a pass is complete and the next marker frame starts.
                                    // Example: a 20-pixel frame starts at -10 and completes after
                                    // passing 138.
                                    if ((pos = -(half = leftTarget.width / 2) + scrollSpeed * (int) (gameTime - scrollStart) / 1000) > half + SCREEN_WIDTH) {
                                        // After five passes, a failed recovery is a KO. Otherwise
                                        // the enemy may regain stamina depending on retryCount and
                                        // rechargeChance, and attackReady lets the update finish
                                        // the count.
                                        if (++roundCount >= 5) {
                                            if (!success) {
                                                canAct = true;
                                                enterState(STATE_FIGHT, FIGHT_KO);
                                                break scene;
                                            }
                                            // the enemy gets up with part of its stamina
                                            switch (retryCount) {
                                                case 1:
                                                    if (BitmapFont.randomInt(100) < rechargeChance) {
                                                        stamina = BitmapFont.scaleRound(100, 75);
                                                    }
                                                    break;
                                                case 2:
                                                    if (BitmapFont.randomInt(100) < rechargeChance) {
                                                        stamina = BitmapFont.scaleRound(100, 40);
                                                    }
                                                    break;
                                                case 3:
                                                    if (BitmapFont.randomInt(100) < rechargeChance) {
                                                        stamina = BitmapFont.scaleRound(100, 20);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            staminaBarImage = null;
                                            attackReady = true;
                                        } else {
                                            leftTarget = minigameSheet.frames[++leftIndex];
                                            rightTarget = minigameSheet.frames[++rightIndex];
                                            scrollStart = gameTime;
                                        }
                                    } else if (roundCount == 4 && pos >= 64) {
                                        if (success) {
                                            BitmapFont.drawGlyph(g, minigameSheet, rightIndex, SCREEN_WIDTH - rightTarget.width >> 1, SCREEN_HEIGHT - rightTarget.height >> 1);
                                            BitmapFont.drawGlyph(g, minigameSheet, leftIndex, SCREEN_WIDTH - leftTarget.width >> 1, SCREEN_HEIGHT - leftTarget.height >> 1);
                                        } else {
                                            BitmapFont.drawGlyph(g, minigameSheet, leftIndex, pos - leftTarget.width / 2, SCREEN_HEIGHT - leftTarget.height >> 1);
                                        }
                                    } else {
                                        BitmapFont.drawGlyph(g, minigameSheet, leftIndex, pos - leftTarget.width / 2, SCREEN_HEIGHT - leftTarget.height >> 1);
                                    }
                                }
                                drawHands(g, FIGHT_IDLE);
                                break;
                            case FIGHT_ROUND_END:
                                drawAttack(g, attackType);
                                // The round end, timeout, break and KO screens each end when their
                                // animation finishes.
                                canAct = !BitmapFont.drawTimed(g, "1", "box.anm2", 64, 80, gameTime, -1L, false);
                                drawHands(g, FIGHT_IDLE);
                                break;
                            case FIGHT_TIMEOUT:
                                drawAttack(g, attackType);
                                drawHands(g, FIGHT_IDLE);
                                canAct = !BitmapFont.drawTimed(g, "4", "ro.anm2", 64, 80, gameTime, -1L, false);
                                break;
                            case FIGHT_ROUND_BREAK:
                                drawAttack(g, attackType);
                                canAct = !BitmapFont.drawTimed(g, "2", "box.anm2", 64, 80, gameTime, -1L, false);
                                drawHands(g, FIGHT_IDLE);
                                break;
                            case FIGHT_INTRO:
                                g.setColor(0x000000);
                                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                canAct = !BitmapFont.drawFrame(g, introAnim, 64, 87, gameTime, -1L, false);
                                break;
                            case FIGHT_KO:
                                drawAttack(g, attackType);
                                drawHands(g, FIGHT_IDLE);
                                canAct = !BitmapFont.drawTimed(g, "1", "ko.anm2", 64, 80, gameTime, -1L, false);
                                break;
                            case FIGHT_LOST:
                                drawAttack(g, attackType);
                                break;
                            default:
                                drawAttack(g, attackType);
                                drawHands(g, state[STATE_FIGHT]);
                                break;
                        }
                        // Both HUD panels are hidden only during the intro.
                        if (state[STATE_FIGHT] != FIGHT_INTRO) {
                            drawTopPanel(g, 0, 0);
                            drawBottomPanel(g, 0, SCREEN_HEIGHT - interfaceSheet.frames[8].height);
                        }
                        break;
                    }
                    case APP_SOUND_PROMPT: {
                        BitmapFont.drawLines(g, BitmapFont.wrapText(BitmapFont.getString(47), 0, SCREEN_WIDTH), 64,
                                BitmapFont.scaleRound(SCREEN_HEIGHT, 35), BitmapFont.scaleRound(SCREEN_HEIGHT, 35), 0, 0, true, null);
                        MenuList list = layers[LAYER_SOUND_PROMPT];
                        list.paint(g, gameTime);
                        break;
                    }
                    default:
                        break;
                }
                // An open dialog is drawn instead of the pause popup, over the current screen.
                if (dialog != null && dialog.getState() != PANEL_CLOSED) {
                    dialog.paint(g, 64, 80, gameTime + pausedTime);
                } else if (popup != null && popup.getState() != PANEL_CLOSED) {
                    popup.paint(g, 64, 80, gameTime + pausedTime);
                }
            }

            // soft key hints
            switch (state[STATE_APP]) {
                case APP_MENU:
                case APP_FIGHT:
                case APP_SOUND_PROMPT:
                    BitmapFont.clearClip();
                    // The left soft key hint appears in the menu, the fight and the sound prompt.
                    BitmapFont.drawGlyph(g, menuSheet, 18, 2, SCREEN_HEIGHT - menuSheet.frames[18].height);
                    break;
                default:
                    break;
            }
            if (state[STATE_APP] == APP_FIGHT) {
                switch (state[STATE_FIGHT]) {
                    case FIGHT_IDLE:
                    case FIGHT_BLOCK:
                    case FIGHT_KICK_LEFT:
                    case FIGHT_KICK_RIGHT:
                    case FIGHT_HIT:
                        BitmapFont.clearClip();
                        // The right soft key hint appears only in playable states, where that key
                        // starts the free combo.
                        BitmapFont.drawGlyph(g, menuSheet, 18, 126 - menuSheet.frames[18].width, SCREEN_HEIGHT - menuSheet.frames[18].height);
                        break;
                    default:
                        break;
                }
            }
            frameDone = true;
        }
        // notifyAll runs even when nothing was drawn, so run's wait loop checks frameDone again.
        notifyAll();
    }

    /**
     * Fills the screen with horizontal strips of random height in shades of red. Each strip's
     * level is 160 plus 90/1024 of BitmapFont.cos at an angle taken from its lower edge. It is
     * then jittered, clamped to 0 to 255 and placed in the red byte of the colour.
     */
    private static final void drawGradientBackground(Graphics g, int x1, int y1, int x2, int y2, int width, int segment, int amp) {
        int current = 10 + BitmapFont.randomInt(41);
        int last = 0;
        while (true) {
            int base = 160 + BitmapFont.cos(BitmapFont.scaleRound(180, BitmapFont.scaleDown(current, SCREEN_HEIGHT))) * 90 / 1024;
            int level;
            if ((level = BitmapFont.jitter(base, 10, 0)) > 255) {
                level = 255;
            } else if (level < 0) {
                level = 0;
            }
            g.setColor(level << 16);
            g.fillRect(0, last, SCREEN_WIDTH, current - last);
            last = current;
            // The last strip may run past the bottom edge, and the loop ends after drawing it.
            if (current > SCREEN_HEIGHT) {
                return;
            }
            current += 10 + BitmapFont.randomInt(41);
        }
    }

    /**
     * Draws the player's hands for a fight state code: left at x 0, right at SCREEN_WIDTH, both at
     * handY. For a kick only the striking hand's one-shot animation sets canAct, while the other
     * hand keeps idling.
     */
    private static final void drawHands(Graphics g, byte code) {
        switch (code) {
            case FIGHT_IDLE:
            case FIGHT_HIT:
            case FIGHT_ROUND_END:
                // Idle, hit and round-end states share the looping idle pair for the current guard
                // height.
                if (side == GUARD_HIGH) {
                    BitmapFont.drawTimed(g, "2", "hands.anm2", 0, handY, gameTime, -1L, true);
                    BitmapFont.drawTimed(g, "1", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, true);
                    return;
                }
                BitmapFont.drawTimed(g, "5", "hands.anm2", 0, handY, gameTime, -1L, true);
                BitmapFont.drawTimed(g, "6", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, true);
                return;
            case FIGHT_BLOCK:
                if (side == GUARD_HIGH) {
                    BitmapFont.drawTimed(g, "9", "hands.anm2", 0, handY, gameTime, -1L, false);
                    BitmapFont.drawTimed(g, "10", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, false);
                    return;
                }
                BitmapFont.drawTimed(g, "11", "hands.anm2", 0, handY, gameTime, -1L, false);
                BitmapFont.drawTimed(g, "12", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, false);
                return;
            case FIGHT_KICK_LEFT:
                if (side == GUARD_HIGH) {
                    canAct = !BitmapFont.drawTimed(g, "4", "hands.anm2", 0, handY, gameTime, -1L, false);
                    BitmapFont.drawTimed(g, "1", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, true);
                    return;
                }
                canAct = !BitmapFont.drawTimed(g, "7", "hands.anm2", 0, handY, gameTime, -1L, false);
                BitmapFont.drawTimed(g, "6", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, true);
                return;
            case FIGHT_KICK_RIGHT:
                if (side == GUARD_HIGH) {
                    canAct = !BitmapFont.drawTimed(g, "3", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, false);
                    BitmapFont.drawTimed(g, "2", "hands.anm2", 0, handY, gameTime, -1L, true);
                    return;
                }
                canAct = !BitmapFont.drawTimed(g, "8", "hands.anm2", SCREEN_WIDTH, handY, gameTime, -1L, false);
                BitmapFont.drawTimed(g, "5", "hands.anm2", 0, handY, gameTime, -1L, true);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the enemy for an animation type and works out where its face is for overlays. The
     * frame number is the time since attackStart divided by BitmapFont.unit; it loops for idle (1)
     * and the looping count animation (16) and holds the last frame for every other type.
     */
    private static final void drawAttack(Graphics g, byte action) {
        boolean loop = action == 1 || action == 16;
        int frame = (int) ((gameTime - attackStart) / BitmapFont.unit);
        // frameCount is the number of idle frames stored in handOffsets. Example: with 10 frames,
        // frame 23 becomes 3 when looping and 9 otherwise.
        int frameCount = handOffsets.length >> 1;
        if (frame >= frameCount) {
            if (loop) {
                frame %= frameCount;
            } else {
                frame = frameCount - 1;
            }
        }
        int bodyX;
        int bodyY;
        // Some types keep the body at the fixed anchor; the rest sway it by the idle offset of the
        // current frame.
        switch (action) {
            case 1:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            case 17:
                bodyX = hudX;
                bodyY = hudY;
                break;
            default:
                bodyX = hudX + handOffsets[frame << 1];
                bodyY = hudY + handOffsets[(frame << 1) + 1];
                break;
        }
        int faceX;
        int faceY;
        // For the types listed, the face sits at the idle offset. For the rest it is measured from
        // the current animation's FACE bone relative to its LOCATOR bone, starting from the body
        // anchor.
        switch (action) {
            case 1:
            case 2:
            case 3:
            case 14:
            case 18:
                faceX = hudX + handOffsets[frame << 1];
                faceY = hudY + handOffsets[(frame << 1) + 1];
                break;
            default: {
                int animFrame = (int) ((gameTime - attackStart) / BitmapFont.unit);
                int lastFrame = currentAnim.count + 1;
                if (animFrame >= currentAnim.count) {
                    if (loop) {
                        animFrame %= lastFrame;
                    } else {
                        animFrame = lastFrame;
                    }
                }
                BitmapFont.updateFrame(currentAnim.data, currentAnim.data, locatorBone, locatorBone, 0, animFrame, 0, BitmapFont.fileVersion);
                int locatorX = BitmapFont.interpResult;
                BitmapFont.updateFrame(currentAnim.data, currentAnim.data, locatorBone, locatorBone, 1, animFrame, 0, BitmapFont.fileVersion);
                int locatorY = BitmapFont.interpResult;
                BitmapFont.updateFrame(currentAnim.data, currentAnim.data, faceBone, faceBone, 0, animFrame, 0, BitmapFont.fileVersion);
                faceX = bodyX - locatorX + BitmapFont.interpResult;
                BitmapFont.updateFrame(currentAnim.data, currentAnim.data, faceBone, faceBone, 1, animFrame, 0, BitmapFont.fileVersion);
                faceY = bodyY - locatorY + BitmapFont.interpResult;
                break;
            }
        }
        // attackReady is worked out again on every draw of the enemy, which is how the update
        // learns that the animation has ended.
        attackReady = !BitmapFont.drawTimed(g, currentAnimName, currentAnimFile, bodyX, bodyY, gameTime, attackStart, loop);
        // Impact sparks: high hits at the kick points, low hits at the low-hand points chosen by
        // the kicking hand, and block sparks at the enemy's block point, each played once per
        // move.
        switch (action) {
            case 2:
                if (side == GUARD_HIGH) {
                    BitmapFont.drawTimed(g, "2", "boom.anm2", kickX1, kickY1, gameTime, -1L, false);
                    break;
                }
                BitmapFont.drawTimed(g, "1", "boom.anm2", blockX1, blockY1, gameTime, -1L, false);
                break;
            case 3:
                if (side == GUARD_HIGH) {
                    BitmapFont.drawTimed(g, "3", "boom.anm2", kickX2, kickY2, gameTime, -1L, false);
                    break;
                }
                BitmapFont.drawTimed(g, "1", "boom.anm2", blockX2, blockY2, gameTime, -1L, false);
                break;
            case 4:
                if (state[STATE_FIGHT] == FIGHT_KICK_LEFT) {
                    BitmapFont.drawTimed(g, "1", "boom.anm2", blockX1, blockY1, gameTime, -1L, false);
                    break;
                }
                BitmapFont.drawTimed(g, "1", "boom.anm2", blockX2, blockY2, gameTime, -1L, false);
                break;
            case 9:
                if (!effectDone) {
                    effectDone = !BitmapFont.drawTimed(g, "4", "boom.anm2", effectX1, effectY1, gameTime, -1L, false);
                }
                break;
            case 10:
                if (!effectDone) {
                    effectDone = !BitmapFont.drawTimed(g, "4", "boom.anm2", effectX2, effectY2, gameTime, -1L, false);
                }
                break;
            case 11:
                if (!effectDone) {
                    effectDone = !BitmapFont.drawTimed(g, "4", "boom.anm2", effectX3, effectY3, gameTime, -1L, false);
                }
                break;
            case 12:
                if (!effectDone) {
                    effectDone = !BitmapFont.drawTimed(g, "4", "boom.anm2", effectX4, effectY4, gameTime, -1L, false);
                }
                break;
            default:
                break;
        }
        // Hit types 2 and 3 and count type 14 draw no face overlays, and neither does the
        // tutorial. Otherwise the armed effect plays once and every earned face mark loops.
        switch (action) {
            case 2:
            case 3:
            case 14:
                return;
            default:
                if (!tutorial) {
                    if (effectName != null && !effectPending) {
                        effectPending = !BitmapFont.drawTimed(g, effectName, currentAnimFile, faceX, faceY, gameTime, attackStart, false);
                    }
                    for (int i = 0; i < hitAnims.length; i++) {
                        if (hitFlags[i] && hitAnims[i] != null) {
                            BitmapFont.drawTimed(g, hitAnims[i], currentAnimFile, faceX, faceY, gameTime, -1L, true);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Draws the bottom HUD frame 8, centred and padded on both sides with tiles of frame 45,
     * together with the combo bar, its four segment markers and two captions. Part positions are
     * frame coordinates relative to frame 8, moved to x, y.
     */
    private static final void drawBottomPanel(Graphics g, int x, int y) {
        if (interfaceSheet.frames[8].width < SCREEN_WIDTH) {
            x = 0 + (SCREEN_WIDTH - interfaceSheet.frames[8].width >> 1);
            for (int i = 0; i < x; i += interfaceSheet.frames[45].width) {
                BitmapFont.drawGlyph(g, interfaceSheet, 45, i, y);
            }
        }
        BitmapFont.drawGlyph(g, interfaceSheet, 8, x, y);
        Bounds body = interfaceSheet.frames[8];
        Bounds bar = interfaceSheet.frames[32];
        // The bar image is rebuilt only after bufferImage has been cleared.
        if (bufferImage == null) {
            bufferImage = createBarImage(animatedValue, 100, bar.width, (short) 30);
        }
        g.drawImage(bufferImage, bar.x - body.x + x, bar.y - body.y + y, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 4; i++) {
            // A marker lights when its segment end lies within the filled width. Example: ends 20,
            // 40, 60, 80 with a 45-pixel fill light the first two.
            short part = segmentOffsets[i] <= bufferImage.getWidth() ? partIds[(i << 1) + 1] : partIds[i << 1];
            BitmapFont.drawGlyph(g, interfaceSheet, part, x + (bar.x - body.x) + segmentOffsets[i] - interfaceSheet.frames[part].width,
                    y + (bar.y - body.y) - interfaceSheet.frames[part].height);
        }
        Bounds caption = new Bounds(x + (interfaceSheet.frames[12].x - body.x), y + (interfaceSheet.frames[12].y - body.y),
                interfaceSheet.frames[12].width, interfaceSheet.frames[12].height);
        BitmapFont.drawCentered(g, BitmapFont.getString(32), 0, leftCaptionWidth, caption, (int) (gameTime - stateTimes[STATE_APP]), 10, true, true);
        int nameX = x + (interfaceSheet.frames[9].x - body.x) + (interfaceSheet.frames[9].width - rightCaptionWidth) / 2;
        int nameY = y + (interfaceSheet.frames[9].y - body.y) + (interfaceSheet.frames[9].height - BitmapFont.lineHeights[0]) / 2;
        if (rightNameImage != null) {
            g.drawImage(rightNameImage, nameX, nameY, Graphics.TOP | Graphics.LEFT);
        } else {
            Bounds region = new Bounds(x + (interfaceSheet.frames[9].x - body.x), y + (interfaceSheet.frames[9].y - body.y),
                    interfaceSheet.frames[9].width, interfaceSheet.frames[9].height);
            BitmapFont.drawCentered(g, BitmapFont.getString(33), 0, rightCaptionWidth, region, (int) (gameTime - stateTimes[STATE_APP]), 10, true, true);
        }
        // Tiles fill the gap to the right edge as well.
        if (interfaceSheet.frames[8].width < SCREEN_WIDTH - x) {
            for (int i = x + interfaceSheet.frames[8].width; i < SCREEN_WIDTH; i += interfaceSheet.frames[45].width) {
                BitmapFont.drawGlyph(g, interfaceSheet, 45, i, y);
            }
        }
    }

    /**
     * Builds a bar image filled to current/max of width, tiled from glyph part. It is at least 1
     * pixel wide, so an empty bar still yields an image. Callers cache the result until the value
     * changes.
     */
    private static final Image createBarImage(int current, int max, int width, short part) {
        Bounds r = interfaceSheet.frames[part];
        int scaled = BitmapFont.scaleRound(width, BitmapFont.scaleDown(current, max));
        int barWidth = scaled > 0 ? scaled : 1;
        Image image = BitmapFont.createImageSafe(barWidth, r.height);
        Graphics gr = image.getGraphics();
        for (int x = 0; x < barWidth; x += r.width) {
            BitmapFont.drawGlyphClipped(gr, interfaceSheet, part, x, 0, 0, 0, barWidth, image.getHeight());
        }
        return image;
    }

    /**
     * Draws the top HUD frame 1, padded with tiles of frame 44, with health and stamina bars and
     * both names. Outside the tutorial and only in playable states, it also draws the round timer.
     */
    private static final void drawTopPanel(Graphics g, int x, int y) {
        if (interfaceSheet.frames[1].width < SCREEN_WIDTH) {
            // A panel narrower than the screen is centred, and tiles fill the left gap.
            x = SCREEN_WIDTH - interfaceSheet.frames[1].width >> 1;
            for (int i = 0; i < x; i += interfaceSheet.frames[44].width) {
                BitmapFont.drawGlyph(g, interfaceSheet, 44, i, 0);
            }
        }
        BitmapFont.drawGlyph(g, interfaceSheet, 1, x, 0);
        Bounds body = interfaceSheet.frames[1];
        Bounds bar = interfaceSheet.frames[3];
        if (healthBarImage == null) {
            healthBarImage = createBarImage(health, 100, bar.width, (short) 11);
        }
        g.drawImage(healthBarImage, bar.x - body.x + x, bar.y - body.y, Graphics.TOP | Graphics.LEFT);
        Bounds staminaBar = interfaceSheet.frames[4];
        if (staminaBarImage == null) {
            staminaBarImage = createBarImage(stamina, 100, staminaBar.width, (short) 11);
        }
        g.drawImage(staminaBarImage, staminaBar.x - body.x + x, staminaBar.y - body.y, Graphics.TOP | Graphics.LEFT);
        if (leftPortrait != null) {
            int portraitX = x + (interfaceSheet.frames[5].x - body.x) + (interfaceSheet.frames[5].width - leftPortrait.getWidth()) / 2;
            int portraitY = (interfaceSheet.frames[5].y - body.y) + (interfaceSheet.frames[5].height - leftPortrait.getHeight()) / 2;
            g.drawImage(leftPortrait, portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
        } else {
            Bounds region = new Bounds(x + (interfaceSheet.frames[5].x - body.x), interfaceSheet.frames[5].y - body.y,
                    interfaceSheet.frames[5].width, interfaceSheet.frames[5].height);
            BitmapFont.drawCentered(g, BitmapFont.getString(30), 0, heroNameWidth, region, (int) (gameTime - stateTimes[STATE_APP]), 10, true, true);
        }
        int nameX = x + (interfaceSheet.frames[6].x - body.x) + (interfaceSheet.frames[6].width - enemyNameWidth) / 2;
        int nameY = (interfaceSheet.frames[6].y - body.y) + (interfaceSheet.frames[6].height - BitmapFont.lineHeights[0]) / 2;
        if (rightPortrait != null) {
            g.drawImage(rightPortrait, nameX, nameY, Graphics.TOP | Graphics.LEFT);
        } else {
            Bounds region = new Bounds(x + (interfaceSheet.frames[6].x - body.x), interfaceSheet.frames[6].y - body.y,
                    interfaceSheet.frames[6].width, interfaceSheet.frames[6].height);
            BitmapFont.drawCentered(g, enemyName, 0, enemyNameWidth, region, (int) (gameTime - stateTimes[STATE_APP]), 10, true, true);
        }
        if (!tutorial) {
            switch (state[STATE_FIGHT]) {
                case FIGHT_NEWROUND:
                case FIGHT_BALANCE:
                case FIGHT_KNOCKDOWN:
                case FIGHT_COUNT:
                case FIGHT_ROUND_END:
                case FIGHT_TIMEOUT:
                case FIGHT_ROUND_BREAK:
                case FIGHT_INTRO:
                case FIGHT_KO:
                case FIGHT_LOST:
                    break;
                default: {
                    // remaining round time
                    int rest = ROUND_TIME - (int) (gameTime - idleStart);
                    switch (state[STATE_FIGHT]) {
                        case FIGHT_BALANCE:
                        case FIGHT_COUNT:
                            rest = (int) (rest + (gameTime - stateTimes[STATE_FIGHT]));
                            break;
                        default:
                            break;
                    }
                    // Example: rest 95000 gives minutes 1, text "01:", seconds 35 and so "01:35".
                    int minutes = rest / 60000;
                    String text;
                    if ((text = minutes + ":").length() < 3) {
                        text = "0" + text;
                    }
                    int seconds = rest % 60000 / 1000;
                    text = text + (seconds < 10 ? "0" + seconds : "" + seconds);
                    int textX = x + interfaceSheet.frames[2].x - body.x + (interfaceSheet.frames[2].width - timerWidth) / 2;
                    int textY = interfaceSheet.frames[2].y - body.y + (interfaceSheet.frames[2].height - BitmapFont.lineHeights[0]) / 2;
                    // Above 10 s the timer is always drawn; from 10 s down it shows only in the
                    // later half of each 500 ms.
                    if (rest > 10000) {
                        BitmapFont.drawText(g, textX, textY, text, 0);
                        break;
                    }
                    // blink during the last ten seconds
                    if (rest % 500 > 250) {
                        BitmapFont.drawText(g, textX, textY, text, 0);
                    }
                    break;
                }
            }
        }
        // Tiles fill the gap to the right edge as well.
        if (interfaceSheet.frames[1].width < SCREEN_WIDTH - x) {
            for (int i = x + interfaceSheet.frames[1].width; i < SCREEN_WIDTH; i += interfaceSheet.frames[44].width) {
                BitmapFont.drawGlyph(g, interfaceSheet, 44, i, 0);
            }
        }
    }

    /**
     * Drives the tutorial on each fight frame. When dialog is null, a step opens its message with
     * that step's setup and pauses until the message is read. It then waits for the step's goal
     * and clears dialog, so the next call opens the next message. Returns true only when it has
     * left the tutorial, telling the caller to skip the rest of the frame.
     */
    private static final boolean updateTutorial() {
        // resume gameplay once the previous tutorial message is acknowledged
        if (dialog != null && dialog.getState() == PANEL_CLOSED && paused && (popup == null || popup.getState() == PANEL_CLOSED)) {
            paused = false;
        }
        boolean open = false;
        switch (tutorialStep) {
            // -87 returns to the menu and marks the tutorial seen.
            case -87:
                dialog = null;
                enterState(STATE_APP, APP_MENU);
                tutorial = false;
                introSeen = true;
                return true;
            case 0:
                // Step 0: kicks with a high guard against a passive, half-tired enemy until its
                // stamina runs out.
                if (dialog == null) {
                    dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0);
                    dialog.setText(BitmapFont.getString(20), 0);
                    side = GUARD_HIGH;
                    loadEnemy(ENEMY_POET);
                    resetEnemyStats();
                    resetRound();
                    stamina = BitmapFont.scaleRound(100, 40);
                    staminaBarImage = null;
                    health = 100;
                    healthBarImage = null;
                    BitmapFont.setElapsed("2", "hands.anm2", gameTime);
                    BitmapFont.setElapsed("1", "hands.anm2", gameTime);
                    open = true;
                    break;
                }
                if (dialog.getState() == PANEL_CLOSED && stamina == 0) {
                    dialog = null;
                    tutorialStep++;
                }
                break;
            case 1:
                // Step 1: the same with a low guard, which the key handler requires before it
                // accepts kicks.
                if (dialog == null) {
                    dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0);
                    dialog.setText(BitmapFont.getString(22), 0);
                    resetEnemyStats();
                    resetRound();
                    health = 100;
                    healthBarImage = null;
                    stamina = BitmapFont.scaleRound(100, 40);
                    staminaBarImage = null;
                    open = true;
                    break;
                }
                if (dialog.getState() == PANEL_CLOSED && stamina == 0) {
                    dialog = null;
                    tutorialStep++;
                }
                break;
            case 2:
                if (dialog == null) {
                    dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0);
                    dialog.setText(BitmapFont.getString(24), 0);
                    stamina = 100;
                    staminaBarImage = null;
                    // block exercise: the enemy attacks often
                    activeEffects = null;
                    comboWindow = -1;
                    // Every row gets block chance 50, counter chance 65 and attack chance 65 with
                    // no timed effects, so the enemy attacks and counters often.
                    int[] attack1 = actionTable[0];
                    attack1[0] = 50;
                    attack1[6] = 65;
                    attack1[3] = 65;
                    attack1[11] = 0;
                    int[] attack2 = actionTable[1];
                    attack2[0] = 50;
                    attack2[6] = 65;
                    attack2[3] = 65;
                    attack2[11] = 0;
                    int[] attack3 = actionTable[2];
                    attack3[0] = 50;
                    attack3[6] = 65;
                    attack3[3] = 65;
                    attack3[11] = 0;
                    int[] attack4 = actionTable[3];
                    attack4[0] = 50;
                    attack4[6] = 65;
                    attack4[3] = 65;
                    attack4[11] = 0;
                    resetRound();
                    health = 100;
                    healthBarImage = null;
                    open = true;
                    break;
                }
                // Goal: an enemy attack finishes while the player blocks at the matching height.
                if (dialog.getState() == PANEL_CLOSED) {
                    switch (attackType) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (attackReady && state[STATE_FIGHT] == FIGHT_BLOCK
                                    && (side == GUARD_HIGH && (attackType == 6 || attackType == 5)
                                    || side == GUARD_LOW && (attackType == 8 || attackType == 7))) {
                                dialog = null;
                                tutorialStep++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                // Step 3: the free combo with a full meter; it is done when the last move is
                // reached.
                if (dialog == null) {
                    (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0))
                            .setText(BitmapFont.getString(26), 0);
                    stamina = 100;
                    staminaBarImage = null;
                    targetValue = 100;
                    animatedValue = 100;
                    bufferImage = null;
                    health = 100;
                    healthBarImage = null;
                    resetEnemyStats();
                    resetRound();
                    open = true;
                    break;
                }
                if (dialog.getState() == PANEL_CLOSED && state[STATE_FIGHT] == FIGHT_FREE && sequenceIndex == sequence.length - 1) {
                    dialog = null;
                    tutorialStep++;
                }
                break;
            case 4:
                // Step 4: a forced knockdown leading into the balance minigame. A win moves to the
                // closing message; a loss repeats the step through the recursive call, which
                // reopens its message.
                if (dialog == null) {
                    dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0);
                    dialog.setText(BitmapFont.getString(27), 0);
                    stamina = 100;
                    staminaBarImage = null;
                    misses = 1;
                    health = 100;
                    healthBarImage = null;
                    resetEnemyStats();
                    resetRound();
                    enterState(STATE_FIGHT, FIGHT_KNOCKDOWN);
                    open = true;
                    break;
                }
                if (dialog.getState() == PANEL_CLOSED && state[STATE_FIGHT] == FIGHT_BALANCE && canAct) {
                    if (success) {
                        dialog = null;
                        tutorialStep = 40;
                        break;
                    }
                    dialog = null;
                    updateTutorial();
                    return false;
                }
                break;
            case 40:
                // Closing message; once it is closed, -87 leaves on the next call.
                if (dialog == null) {
                    (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85), BitmapFont.getString(31), null, 0))
                            .setText(BitmapFont.getString(29), 0);
                    open = true;
                    break;
                }
                if (dialog.getState() == PANEL_CLOSED) {
                    tutorialStep = -87;
                }
                break;
            default:
                tutorial = false;
                introSeen = true;
                return true;
        }
        if (open) {
            // a tutorial message is shown: stop the fight time until it closes
            paused = true;
            dialog.setStyle(STYLE_TEXT);
            dialog.show(true, true);
            dialog.slideOut(gameTime + pausedTime);
        }
        return false;
    }

    /**
     * Handles a kick that leaves the enemy with no stamina. The fourth time in a round is a KO;
     * earlier times drain the combo meter and start the count, rolling now whether the enemy will
     * get up. Returns true when it has taken over the state.
     */
    private static final boolean handleExhausted() {
        if (stamina == 0) {
            if (++retryCount > 3) {
                canAct = true;
                startAttack((byte) 14);
                enterState(STATE_FIGHT, FIGHT_KO);
            } else {
                startBarAnimation(0);
                enterState(STATE_FIGHT, FIGHT_COUNT);
                // success is decided before the count plays; paint reads it after the fifth marker
                // pass.
                success = BitmapFont.randomInt(100) <= rechargeChance;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a menu's item ids in the same order and under the same conditions as getMenuLabels.
     * The two arrays must match item for item, because the same index in each describes one menu
     * item.
     */
    private static final int[] getMenuKeys(byte type) {
        Vector<Integer> keys = new Vector<>();
        switch (type) {
            case MENU_MAIN:
                // A pending purchase replaces Continue, and Continue also needs progress that is
                // not past the end of the campaign.
                if (purchased) {
                    keys.addElement(MMAIN_PURCHASE);
                }
                if (!purchased && stageIndex != 0 && stageIndex < STAGE_ORDER.length) {
                    keys.addElement(MMAIN_CONTINUE);
                }
                keys.addElement(MMAIN_NEWGAME);
                keys.addElement(MMAIN_TUTORIAL);
                keys.addElement(MMAIN_SETTINGS);
                keys.addElement(MMAIN_ABOUT);
                if (moreGamesUrl != null) {
                    keys.addElement(MMAIN_MORE);
                }
                keys.addElement(MMAIN_EXIT);
                break;
            case MENU_PAUSE:
                keys.addElement(MPAUSE_CONTINUE);
                keys.addElement(MPAUSE_EXIT);
                keys.addElement(MPAUSE_SOUND);
                keys.addElement(MPAUSE_VIBRATION);
                break;
            case MENU_SETTINGS:
                keys.addElement(MSET_SOUND);
                keys.addElement(MSET_VIBRATION);
                break;
            case MENU_YES_NO:
                keys.addElement(ANSWER_ITEM_YES);
                keys.addElement(ANSWER_ITEM_NO);
                break;
            default:
                break;
        }
        int[] result = new int[keys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = keys.elementAt(i);
        }
        return result;
    }

    /**
     * Builds the visible labels from the string table. Pause and settings labels show the current
     * on or off value, so those lists get new labels after each toggle.
     */
    private static final String[] getMenuLabels(byte type) {
        Vector<String> items = new Vector<>();
        switch (type) {
            case MENU_MAIN:
                if (purchased) {
                    items.addElement(BitmapFont.getString(48));
                }
                if (!purchased && stageIndex != 0 && stageIndex < STAGE_ORDER.length) {
                    items.addElement(BitmapFont.getString(0));
                }
                items.addElement(BitmapFont.getString(1));
                items.addElement(BitmapFont.getString(2));
                items.addElement(BitmapFont.getString(8));
                items.addElement(BitmapFont.getString(3));
                if (moreGamesUrl != null) {
                    items.addElement(BitmapFont.getString(6));
                }
                items.addElement(BitmapFont.getString(10));
                break;
            case MENU_PAUSE:
                items.addElement(BitmapFont.getString(0));
                items.addElement(BitmapFont.getString(46));
                items.addElement(BitmapFont.getString(15) + ' ' + (soundOn ? BitmapFont.getString(13) : BitmapFont.getString(14)));
                items.addElement(BitmapFont.getString(16) + ' ' + (vibrateOn ? BitmapFont.getString(13) : BitmapFont.getString(14)));
                break;
            case MENU_SETTINGS:
                items.addElement(BitmapFont.getString(15) + ' ' + (soundOn ? BitmapFont.getString(13) : BitmapFont.getString(14)));
                items.addElement(BitmapFont.getString(16) + ' ' + (vibrateOn ? BitmapFont.getString(13) : BitmapFont.getString(14)));
                break;
            case MENU_YES_NO:
                items.addElement(BitmapFont.getString(18));
                items.addElement(BitmapFont.getString(19));
                break;
            default:
                break;
        }
        String[] strings = new String[items.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = items.elementAt(i);
        }
        return strings;
    }

    /**
     * Sets up an enemy by id: files, name, damage, timing, chances and the four action rows. It
     * then loads the enemy's graphics and works out the idle face offsets and the block spark
     * points. With a purchase pending, it always loads the first stage.
     */
    private static final void loadEnemy(int id) {
        if (purchased) {
            stageIndex = 0;
            id = stageId = STAGE_ORDER[stageIndex];
        }
        actionTable = new int[4][];
        // Five face marks. ENEMY_SNOWMAN sets no names, so no marks are drawn for it.
        hitAnims = new String[5];
        hitFlags = new boolean[hitAnims.length];
        hitCount = 0;
        String previousBackground = ringImageFile;

        // action layout: [0] block chance, [1]/[2] effect animation, [3] attack chance, [4] special animation,
        // [6]/[8] counter chance, [10] effect trigger, [11] timed effect count, then 6 ints per timed effect
        switch (id) {
            // Example rows: block 75 %, attack 60 % or 65 %, counter 25 % after a block and 0 %
            // after a hit. High rows play effect animation 0 on a block; low rows play animation 0
            // on a block and animation 1 on a hit.
            case ENEMY_POET: {
                enemyImageFile = "enemyPoet.png";
                enemyObjFile = "enemyPoet.obj";
                currentAnimFile = "enemyPoet.anm2";
                introAnim = "1";
                ringImageFile = "ring.png";
                hitAnims[0] = "d1";
                hitAnims[1] = "d6";
                hitAnims[2] = "d2";
                hitAnims[3] = "d5";
                hitAnims[4] = "d3";
                damage = 5;
                attackInterval = 5000;
                comboWindow = 10000;
                enemyName = BitmapFont.getString(36);
                bonusChance = 25;
                rechargeChance = 100;

                int[] effect1 = new int[12];
                effect1[0] = 75;
                effect1[1] = 0;
                effect1[3] = 60;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 25;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                // Rows without timed effects pass an empty array, which leaves field 11 at 0.
                setActionEntry((byte) 0, effect1, new int[0]);

                int[] effect2 = new int[12];
                effect2[0] = 75;
                effect2[1] = 0;
                effect2[3] = 60;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 25;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                setActionEntry((byte) 1, effect2, new int[0]);

                int[] effect3 = new int[12];
                int[] effect3Eff = new int[0];
                effect3[0] = 75;
                effect3[1] = 0;
                effect3[3] = 65;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 25;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                int[] effect4Eff = new int[0];
                effect4[0] = 75;
                effect4[1] = 0;
                effect4[3] = 65;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 25;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            // Blocking a high kick applies a 4 s effect that lowers the opposite low row's block
            // chance by 100: a blocked left kick affects row 3, a blocked right kick row 2.
            case ENEMY_PILA: {
                enemyImageFile = "enemyPila.png";
                enemyObjFile = "enemyPila.obj";
                currentAnimFile = "enemyPila.anm2";
                introAnim = "6";
                ringImageFile = "ring2.png";
                hitAnims[0] = "d1";
                hitAnims[1] = "d6";
                hitAnims[2] = "d2";
                hitAnims[3] = "d5";
                hitAnims[4] = "d3";
                damage = 14;
                attackInterval = 6000;
                comboWindow = 10000;
                enemyName = BitmapFont.getString(37);
                bonusChance = 30;
                rechargeChance = 80;

                int[] effect1 = new int[12];
                effect1[0] = 80;
                effect1[1] = 0;
                effect1[3] = 60;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 20;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                int[] effect1Eff = new int[6];
                effect1Eff[0] = 3;
                effect1Eff[2] = -100;
                effect1Eff[4] = 4;
                effect1Eff[1] = 0;
                effect1Eff[5] = 100;
                setActionEntry((byte) 0, effect1, effect1Eff);

                int[] effect2 = new int[12];
                effect2[0] = 80;
                effect2[1] = 0;
                effect2[3] = 60;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 20;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                int[] effect2Eff = new int[6];
                effect2Eff[0] = 2;
                effect2Eff[2] = -100;
                effect2Eff[4] = 4;
                effect2Eff[1] = 0;
                effect2Eff[5] = 100;
                setActionEntry((byte) 1, effect2, effect2Eff);

                int[] effect3 = new int[12];
                int[] effect3Eff = new int[0];
                effect3[0] = 80;
                effect3[1] = 0;
                effect3[3] = 60;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 50;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                int[] effect4Eff = new int[0];
                effect4[0] = 80;
                effect4[1] = 0;
                effect4[3] = 60;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 50;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            // Field 1 is -1 in every row, so blocks play no effect animation.
            case ENEMY_SNOWMAN: {
                enemyImageFile = "enemySnowman.png";
                enemyObjFile = "enemySnowman.obj";
                currentAnimFile = "enemySnowman.anm2";
                introAnim = "5";
                ringImageFile = "ring.png";
                damage = 7;
                attackInterval = 9000;
                comboWindow = 12000;
                enemyName = BitmapFont.getString(39);
                bonusChance = 30;
                rechargeChance = 65;

                int[] effect1 = new int[12];
                effect1[0] = 80;
                effect1[1] = -1;
                effect1[3] = 75;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 50;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                setActionEntry((byte) 0, effect1, new int[0]);

                int[] effect2 = new int[12];
                effect2[0] = 80;
                effect2[1] = -1;
                effect2[3] = 75;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 50;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                setActionEntry((byte) 1, effect2, new int[0]);

                int[] effect3 = new int[12];
                effect3[0] = 80;
                effect3[1] = -1;
                effect3[3] = 75;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 20;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                int[] effect3Eff = new int[12];
                effect3Eff[0] = 0;
                effect3Eff[2] = -100;
                effect3Eff[4] = 4;
                effect3Eff[1] = 0;
                effect3Eff[5] = 100;
                effect3Eff[6] = 1;
                effect3Eff[8] = -100;
                effect3Eff[10] = 4;
                effect3Eff[7] = 0;
                effect3Eff[11] = 100;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                effect4[0] = 80;
                effect4[1] = -1;
                effect4[3] = 75;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 20;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                int[] effect4Eff = new int[12];
                effect4Eff[0] = 0;
                effect4Eff[2] = -100;
                effect4Eff[4] = 4;
                effect4Eff[1] = 0;
                effect4Eff[5] = 100;
                effect4Eff[6] = 1;
                effect4Eff[8] = -100;
                effect4Eff[10] = 4;
                effect4Eff[7] = 0;
                effect4Eff[11] = 100;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            // The shortest attack interval (3500 ms); after a blocked high kick the opposite low
            // row's block chance drops by 100 for 3 s.
            case ENEMY_TRENER: {
                enemyImageFile = "enemyTrener.png";
                enemyObjFile = "enemyTrener.obj";
                currentAnimFile = "enemyTrener.anm2";
                introAnim = "2";
                ringImageFile = "ring.png";
                hitAnims[0] = "d1";
                hitAnims[1] = "d6";
                hitAnims[2] = "d2";
                hitAnims[3] = "d5";
                hitAnims[4] = "d3";
                damage = 5;
                attackInterval = 3500;
                comboWindow = 10000;
                enemyName = BitmapFont.getString(40);
                bonusChance = 20;
                rechargeChance = 100;

                int[] effect1 = new int[12];
                effect1[0] = 70;
                effect1[1] = 0;
                effect1[3] = 85;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 60;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                int[] effect1Eff = new int[6];
                effect1Eff[0] = 3;
                effect1Eff[2] = -100;
                effect1Eff[4] = 3;
                effect1Eff[1] = 0;
                effect1Eff[5] = 100;
                setActionEntry((byte) 0, effect1, effect1Eff);

                int[] effect2 = new int[12];
                effect2[0] = 70;
                effect2[1] = 0;
                effect2[3] = 85;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 60;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                int[] effect2Eff = new int[6];
                effect2Eff[0] = 2;
                effect2Eff[2] = -100;
                effect2Eff[4] = 3;
                effect2Eff[1] = 0;
                effect2Eff[5] = 100;
                setActionEntry((byte) 1, effect2, effect2Eff);

                int[] effect3 = new int[12];
                int[] effect3Eff = new int[0];
                effect3[0] = 55;
                effect3[1] = 0;
                effect3[3] = 85;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 80;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                int[] effect4Eff = new int[0];
                effect4[0] = 55;
                effect4[1] = 0;
                effect4[3] = 85;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 40;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            // Rarely attacks (25 %) or counters (10 %), but has the highest bonusChance, 70.
            case ENEMY_PAPA: {
                enemyImageFile = "enemyPapa.png";
                enemyObjFile = "enemyPapa.obj";
                currentAnimFile = "enemyPapa.anm2";
                introAnim = "3";
                ringImageFile = "ring2.png";
                hitAnims[0] = "d1";
                hitAnims[1] = "d6";
                hitAnims[2] = "d2";
                hitAnims[3] = "d5";
                hitAnims[4] = "d3";
                damage = 10;
                attackInterval = 5000;
                comboWindow = 15000;
                enemyName = BitmapFont.getString(38);
                bonusChance = 70;
                rechargeChance = 80;

                int[] effect1 = new int[12];
                effect1[0] = 80;
                effect1[1] = 0;
                effect1[3] = 25;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 10;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                setActionEntry((byte) 0, effect1, new int[0]);

                int[] effect2 = new int[12];
                effect2[0] = 80;
                effect2[1] = 0;
                effect2[3] = 25;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 10;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                setActionEntry((byte) 1, effect2, new int[0]);

                int[] effect3 = new int[12];
                int[] effect3Eff = new int[0];
                effect3[0] = 80;
                effect3[1] = 0;
                effect3[3] = 25;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 10;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                int[] effect4Eff = new int[0];
                effect4[0] = 80;
                effect4[1] = 0;
                effect4[3] = 25;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 10;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            // Blocking a high kick raises that same row's attack chance by 100 for 5 s, so the
            // enemy tends to answer with that attack.
            case ENEMY_NG1: {
                enemyImageFile = "enemyNG1.png";
                enemyObjFile = "enemyNG1.obj";
                currentAnimFile = "enemyNG1.anm2";
                introAnim = "4";
                ringImageFile = "ring2.png";
                hitAnims[0] = "d1";
                hitAnims[1] = "d6";
                hitAnims[2] = "d2";
                hitAnims[3] = "d5";
                hitAnims[4] = "d3";
                damage = 5;
                attackInterval = 4000;
                comboWindow = 10000;
                enemyName = BitmapFont.getString(41);
                bonusChance = 30;
                rechargeChance = 90;

                int[] effect1 = new int[12];
                effect1[0] = 85;
                effect1[1] = 0;
                effect1[3] = 80;
                effect1[4] = -1;
                effect1[2] = -1;
                effect1[6] = 0;
                effect1[7] = -1;
                effect1[8] = 0;
                effect1[7] = -1;
                effect1[10] = 0;
                int[] effect1Eff = new int[6];
                effect1Eff[0] = 0;
                effect1Eff[2] = 100;
                effect1Eff[4] = 5;
                effect1Eff[1] = 3;
                effect1Eff[5] = 100;
                setActionEntry((byte) 0, effect1, effect1Eff);

                int[] effect2 = new int[12];
                effect2[0] = 70;
                effect2[1] = 0;
                effect2[3] = 80;
                effect2[4] = -1;
                effect2[2] = -1;
                effect2[6] = 80;
                effect2[7] = -1;
                effect2[8] = 0;
                effect2[7] = -1;
                effect2[10] = 0;
                int[] effect2Eff = new int[6];
                effect2Eff[0] = 1;
                effect2Eff[2] = 100;
                effect2Eff[4] = 5;
                effect2Eff[1] = 3;
                effect2Eff[5] = 100;
                setActionEntry((byte) 1, effect2, effect2Eff);

                int[] effect3 = new int[12];
                effect3[0] = 70;
                effect3[1] = 0;
                effect3[3] = 80;
                effect3[4] = -1;
                effect3[2] = 1;
                effect3[6] = 80;
                effect3[7] = -1;
                effect3[8] = 0;
                effect3[7] = -1;
                effect3[10] = -1;
                int[] effect3Eff = new int[6];
                effect3Eff[0] = 2;
                effect3Eff[2] = 100;
                effect3Eff[4] = 5;
                effect3Eff[1] = 3;
                effect3Eff[5] = 100;
                setActionEntry((byte) 2, effect3, effect3Eff);

                int[] effect4 = new int[12];
                effect4[0] = 50;
                effect4[1] = 0;
                effect4[3] = 80;
                effect4[4] = -1;
                effect4[2] = 1;
                effect4[6] = 0;
                effect4[7] = -1;
                effect4[8] = 0;
                effect4[7] = -1;
                effect4[10] = -1;
                int[] effect4Eff = new int[6];
                effect4Eff[0] = 3;
                effect4Eff[2] = 100;
                effect4Eff[4] = 5;
                effect4Eff[1] = 3;
                effect4Eff[5] = 100;
                setActionEntry((byte) 3, effect4, effect4Eff);

                pendingAction = -1;
                lastAttacker = -1;
                lastThinkTime = gameTime;
                break;
            }
            default:
                break;
        }

        // The enemy name is prerendered only if it fits frame 6.
        if ((enemyNameWidth = BitmapFont.textWidth(enemyName, 0)) <= interfaceSheet.frames[6].width) {
            rightPortrait = BitmapFont.createTextImage(enemyName, 0x0D2D00, 0);
        }

        // The enemy's graphics and table must be loaded before the bone lookups below; resetRound
        // also starts its idle animation.
        BitmapFont.loadSheet(enemyObjFile);
        BitmapFont.setSheetImage(enemyObjFile, enemyImageFile, BitmapFont.loadImageFile(enemyImageFile));
        BitmapFont.loadTable(currentAnimFile);
        resetRound();

        // face offsets for every frame of the idle animation
        String sheetName = currentAnimFile;
        Record idle = BitmapFont.getEntry(sheetName, "1", false);
        int face = BitmapFont.findFrameIndex(sheetName, "1", "FACE", false);
        int locator = BitmapFont.findFrameIndex(sheetName, "1", "LOCATOR", false);
        // (count + 1) << 1: the plus binds more tightly than the shift, giving one x, y pair for
        // each frame 0 to count. Example: count 9 gives 20 ints.
        handOffsets = new int[idle.count + 1 << 1];
        int frame = 0;
        for (int i = 0; i < handOffsets.length; i += 2) {
            BitmapFont.updateFrame(idle.data, idle.data, locator, locator, 0, frame, 0, BitmapFont.fileVersion);
            int locatorX = BitmapFont.interpResult;
            BitmapFont.updateFrame(idle.data, idle.data, locator, locator, 1, frame, 0, BitmapFont.fileVersion);
            int locatorY = BitmapFont.interpResult;
            BitmapFont.updateFrame(idle.data, idle.data, face, face, 0, frame, 0, BitmapFont.fileVersion);
            handOffsets[i] = BitmapFont.interpResult - locatorX;
            BitmapFont.updateFrame(idle.data, idle.data, face, face, 1, frame, 0, BitmapFont.fileVersion);
            handOffsets[i + 1] = BitmapFont.interpResult - locatorY;
            frame++;
        }

        // block impact points
        String animName = "5";
        Record blockAnim = BitmapFont.getEntry(sheetName, animName, false);
        int targetIndex = BitmapFont.findFrameIndex(sheetName, animName, "block", false);
        int locatorIndex = BitmapFont.findFrameIndex(sheetName, animName, "LOCATOR", false);
        // Block spark points come from frame 0 of animations 5 to 8, which play as types 9 to 12:
        // the block bone relative to LOCATOR, placed at the figure anchor.
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 0, 0, 0, BitmapFont.fileVersion);
        int centerX = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 1, 0, 0, BitmapFont.fileVersion);
        int centerY = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 0, 0, 0, BitmapFont.fileVersion);
        effectX1 = hudX + BitmapFont.interpResult - centerX;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 1, 0, 0, BitmapFont.fileVersion);
        effectY1 = hudY + BitmapFont.interpResult - centerY;

        animName = "6";
        blockAnim = BitmapFont.getEntry(sheetName, animName, false);
        targetIndex = BitmapFont.findFrameIndex(sheetName, animName, "block", false);
        locatorIndex = BitmapFont.findFrameIndex(sheetName, animName, "LOCATOR", false);
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 0, 0, 0, BitmapFont.fileVersion);
        centerX = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 1, 0, 0, BitmapFont.fileVersion);
        centerY = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 0, 0, 0, BitmapFont.fileVersion);
        effectX2 = hudX + BitmapFont.interpResult - centerX;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 1, 0, 0, BitmapFont.fileVersion);
        effectY2 = hudY + BitmapFont.interpResult - centerY;

        animName = "7";
        blockAnim = BitmapFont.getEntry(sheetName, animName, false);
        targetIndex = BitmapFont.findFrameIndex(sheetName, animName, "block", false);
        locatorIndex = BitmapFont.findFrameIndex(sheetName, animName, "LOCATOR", false);
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 0, 0, 0, BitmapFont.fileVersion);
        centerX = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 1, 0, 0, BitmapFont.fileVersion);
        centerY = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 0, 0, 0, BitmapFont.fileVersion);
        effectX3 = hudX + BitmapFont.interpResult - centerX;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 1, 0, 0, BitmapFont.fileVersion);
        effectY3 = hudY + BitmapFont.interpResult - centerY;

        animName = "8";
        blockAnim = BitmapFont.getEntry(sheetName, animName, false);
        targetIndex = BitmapFont.findFrameIndex(sheetName, animName, "block", false);
        locatorIndex = BitmapFont.findFrameIndex(sheetName, animName, "LOCATOR", false);
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 0, 0, 0, BitmapFont.fileVersion);
        centerX = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, locatorIndex, locatorIndex, 1, 0, 0, BitmapFont.fileVersion);
        centerY = BitmapFont.interpResult;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 0, 0, 0, BitmapFont.fileVersion);
        effectX4 = hudX + BitmapFont.interpResult - centerX;
        BitmapFont.updateFrame(blockAnim.data, blockAnim.data, targetIndex, targetIndex, 1, 0, 0, BitmapFont.fileVersion);
        effectY4 = hudY + BitmapFont.interpResult - centerY;

        // The background is loaded when absent; otherwise it is reloaded only if the ring file
        // differs from the previous enemy's.
        if (backgroundImage == null) {
            backgroundImage = BitmapFont.loadImageFile(ringImageFile);
            return;
        }
        if (previousBackground != null && !previousBackground.equals(ringImageFile)) {
            backgroundImage = BitmapFont.loadImageFile(ringImageFile);
        }
    }

    /**
     * Makes the enemy passive for tutorial exercises: block chance 30, no counters, no attacks, no
     * timed effects and no taunts.
     */
    private static final void resetEnemyStats() {
        activeEffects = null;
        comboWindow = -1;
        int[] attack1 = actionTable[0];
        attack1[0] = 30;
        attack1[6] = 0;
        attack1[3] = 0;
        attack1[11] = 0;
        int[] attack2 = actionTable[1];
        attack2[0] = 30;
        attack2[6] = 0;
        attack2[3] = 0;
        attack2[11] = 0;
        int[] attack3 = actionTable[2];
        attack3[0] = 30;
        attack3[6] = 0;
        attack3[3] = 0;
        attack3[11] = 0;
        int[] attack4 = actionTable[3];
        attack4[0] = 30;
        attack4[6] = 0;
        attack4[3] = 0;
        attack4[11] = 0;
    }

    /**
     * Resets the round: exhaustion count, timed effects, full stamina, decision clocks, and the
     * enemy back to idle. attackType is set to 1 first, so startAttack accepts the idle request
     * even during an unfinished attack.
     */
    private static final void resetRound() {
        retryCount = 0;
        activeEffects = null;
        stamina = 100;
        staminaBarImage = null;
        lastThinkTime = lastActTime = gameTime;
        attackType = 1;
        startAttack((byte) 1);
    }

    /**
     * Stores a 12-int header followed by the effects, and sets field 11 to their count. Example:
     * 12 effect ints give a 24-int row with field 11 equal to 2.
     */
    private static final void setActionEntry(byte action, int[] effect, int[] effects) {
        actionTable[action] = new int[effect.length + effects.length];
        System.arraycopy(effect, 0, actionTable[action], 0, effect.length);
        if (effects.length > 0) {
            actionTable[action][11] = effects.length / 6;
            System.arraycopy(effects, 0, actionTable[action], 12, effects.length);
        }
    }

    // converts an enemy action index into its attack animation type
    private static final byte mapActionType(int action) {
        // Rows 0 to 3 map to enemy attack types 5 to 8; anything else gives -1, which startAttack
        // ignores.
        switch (action) {
            case 0:
                return 5;
            case 1:
                return 6;
            case 2:
                return 7;
            case 3:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Records the sound setting and refreshes the pause labels that show it. It then stops music,
     * or restarts the right sound: 1 during the intro, 0 in the menu and the rest of the fight.
     */
    private static final void setSoundOn(boolean on) {
        soundOn = on;
        if (layers != null && layers[LAYER_PAUSE] != null) {
            layers[LAYER_PAUSE].setItems(getMenuLabels(MENU_PAUSE));
        }
        if (!soundOn) {
            MusicPlayer.stop();
            return;
        }
        switch (state[STATE_APP]) {
            case APP_MENU:
                playSound(0);
                return;
            case APP_FIGHT:
                if (state[STATE_FIGHT] == FIGHT_INTRO) {
                    playSound(1);
                    return;
                }
                playSound(0);
                break;
            default:
                break;
        }
    }

    /**
     * Acts on the selected item of a list. The list's getSelectedIndex value is compared with the
     * menu type constants, and the item id from getSelectedValue picks the action.
     */
    private static final void handleButton(MenuList list) {
        switch (list.getSelectedIndex()) {
            case MENU_MAIN:
                switch (list.getSelectedValue()) {
                    case MMAIN_NEWGAME:
                        // With progress present, New Game asks for confirmation first. A
                        // first-time player is offered the tutorial; otherwise the first stage
                        // loads at once.
                        if (stageIndex != 0) {
                            enterState(STATE_FIGHT, MENU_NEWGAME_CONFIRM);
                            break;
                        }
                        if (!introSeen) {
                            enterState(STATE_FIGHT, MENU_TUTORIAL_OFFER);
                            break;
                        }
                        stageIndex = 0;
                        enterState(STATE_APP, APP_FIGHT_LOADING);
                        break;
                    case MMAIN_CONTINUE:
                        enterState(STATE_APP, APP_FIGHT_LOADING);
                        break;
                    case MMAIN_TUTORIAL:
                        tutorial = true;
                        dialog = null;
                        tutorialStep = 0;
                        enterState(STATE_APP, APP_FIGHT_LOADING);
                        break;
                    case MMAIN_ABOUT:
                        enterState(STATE_FIGHT, MENU_ABOUT);
                        break;
                    case MMAIN_SETTINGS:
                        enterState(STATE_FIGHT, MENU_SETTINGS_DIALOG);
                        break;
                    case MMAIN_EXIT:
                        enterState(STATE_FIGHT, MENU_EXIT_CONFIRM);
                        break;
                    case MMAIN_PURCHASE:
                        // The purchase dialog opens in its price sub state.
                        enterState(STATE_FIGHT, MENU_PURCHASE);
                        enterState(STATE_SUB, PURCHASE_PRICE);
                        break;
                    case MMAIN_MORE:
                        try {
                            // By MIDP rules, platformRequest returning true means the MIDlet must
                            // exit before the request is served, so the loop stops. A failure
                            // opens a message instead.
                            if (midlet.platformRequest(moreGamesUrl)) {
                                running = false;
                            }
                        } catch (Exception e) {
                            (dialog = new MessagePanel(menuSheet, SCREEN_WIDTH, BitmapFont.scaleRound(SCREEN_HEIGHT, 85),
                                    BitmapFont.getString(31), null, 0)).setText(BitmapFont.getString(5), 0);
                            dialog.show(true, true);
                            dialog.slideOut(gameTime + pausedTime);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case MENU_PAUSE:
                switch (list.getSelectedValue()) {
                    case MPAUSE_EXIT:
                        // Returns to the menu, which frees the fight, and closes the popup with a
                        // yes answer; the run loop ends the pause once it has closed.
                        enterState(STATE_APP, APP_MENU);
                        popup.close(ANSWER_YES);
                        popup.slideIn(gameTime + pausedTime);
                        return;
                    case MPAUSE_SOUND:
                        // Toggles refresh the labels of both lists that show the setting.
                        setSoundOn(!soundOn);
                        if (layers[LAYER_SETTINGS] != null) {
                            layers[LAYER_SETTINGS].setItems(getMenuLabels(MENU_SETTINGS));
                        }
                        layers[LAYER_PAUSE].setItems(getMenuLabels(MENU_PAUSE));
                        return;
                    case MPAUSE_VIBRATION:
                        vibrateOn = !vibrateOn;
                        if (layers[LAYER_SETTINGS] != null) {
                            layers[LAYER_SETTINGS].setItems(getMenuLabels(MENU_SETTINGS));
                        }
                        layers[LAYER_PAUSE].setItems(getMenuLabels(MENU_PAUSE));
                        return;
                    case MPAUSE_CONTINUE:
                        popup.slideIn(gameTime + pausedTime);
                        break;
                    default:
                        break;
                }
                break;
            case MENU_SETTINGS:
                switch (list.getSelectedValue()) {
                    case MSET_SOUND:
                        setSoundOn(!soundOn);
                        break;
                    case MSET_VIBRATION:
                        vibrateOn = !vibrateOn;
                        break;
                    default:
                        break;
                }
                // The settings dialog's toggles also refresh the pause labels, so both lists stay
                // in step.
                layers[LAYER_SETTINGS].setItems(getMenuLabels(MENU_SETTINGS));
                layers[LAYER_PAUSE].setItems(getMenuLabels(MENU_PAUSE));
                return;
            default:
                break;
        }
    }

    /**
     * Starts moving the combo meter from its current value toward value at a fixed rate derived
     * from the screen width, signed toward the target; the APP_FIGHT update applies it each frame.
     */
    private static final void startBarAnimation(int value) {
        startValue = animatedValue;
        targetValue = value;
        stepStart = gameTime;
        stepValue = BitmapFont.scaleRound(SCREEN_WIDTH, 12);
        if (targetValue < startValue) {
            stepValue = -stepValue;
        }
    }

    /**
     * Turns a raw key code into a game action or soft key code. 6, -6 and the star key give
     * KEY_SOFT_LEFT; 7, -7 and the pound key give KEY_SOFT_RIGHT. Number keys bypass getGameAction
     * and use the 2, 4, 5, 6, 8 layout. Other keys use getGameAction, and if that gives 0 or
     * throws, the raw code itself is returned.
     */
    private int mapKeyCode(int keyCode) {
        int abs = Math.abs(keyCode);
        if (abs == Math.abs(-6) || keyCode == KEY_STAR) {
            return KEY_SOFT_LEFT;
        }
        if (abs == Math.abs(-7) || keyCode == KEY_POUND) {
            return KEY_SOFT_RIGHT;
        }
        int code = 0;
        if (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
            try {
                code = getGameAction(keyCode);
            } catch (Exception e) {
            }
        }
        if (code == 0) {
            switch (keyCode) {
                case KEY_NUM2:
                    code = UP;
                    break;
                case KEY_NUM4:
                    code = LEFT;
                    break;
                case KEY_NUM5:
                    code = FIRE;
                    break;
                case KEY_NUM6:
                    code = RIGHT;
                    break;
                case KEY_NUM8:
                    code = DOWN;
                    break;
                default:
                    code = keyCode;
                    break;
            }
        }
        return code;
    }

    /**
     * Called when the canvas is hidden, and also by the left soft key. During a fight it pauses
     * and slides out the pause popup, unless a dialog is already open; in the other screens it
     * does not pause. Music always stops.
     */
    protected final synchronized void hideNotify() {
        if (!paused) {
            paused = true;
            switch (state[STATE_APP]) {
                case APP_LOGO:
                case APP_LOADING:
                case APP_EXIT:
                case APP_MENU:
                case APP_FIGHT_LOADING:
                case APP_SOUND_PROMPT:
                    paused = false;
                    break;
                default:
                    // An open dialog keeps the game paused by itself; the run loop ends the pause
                    // once the popup and the dialog are both closed.
                    if (dialog != null && dialog.getState() != PANEL_CLOSED) {
                        break;
                    }
                    popup.slideOut(gameTime + pausedTime);
                    break;
            }
        }
        MusicPlayer.stop();
    }

    /**
     * Restarts music for the current screen if sound is on.
     */
    protected final void showNotify() {
        setSoundOn(soundOn);
    }

    /**
     * Replaces the store with a single 5-byte record: sound, vibration, stageIndex, intro seen and
     * the purchase flag. Deleting first makes this record the one run reads as the first. Errors
     * are ignored, and the store is always closed.
     */
    private static final void saveProgress() {
        try {
            RecordStore.deleteRecordStore("db_nvka_save");
        } catch (RecordStoreException e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("db_nvka_save", true);
            byte[] data = new byte[5];
            data[0] = soundOn ? (byte) 1 : (byte) 0;
            data[1] = vibrateOn ? (byte) 1 : (byte) 0;
            data[2] = stageIndex;
            data[3] = introSeen ? (byte) 1 : (byte) 0;
            data[4] = purchased ? (byte) 1 : (byte) 0;
            store.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Plays a sound by its index in soundNames, but only while sound is on.
     */
    private static final void playSound(int index) {
        if (soundOn) {
            MusicPlayer.play(index);
        }
    }

    protected final synchronized void pointerPressed(int x, int y) {
    }

    protected final synchronized void pointerReleased(int x, int y) {
    }
}
