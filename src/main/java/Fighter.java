/*
 * One fighter in a two-sided duel. It holds the body's physics, a queued animation state machine,
 * attacks, guarding, damage, an optional computer opponent, and the queuing of its own drawing.
 * update is the per-tick entry: it counts down timers, copies the pending nextState into
 * animState, adds acceleration, runs the character's updateAnimationType method to pick the frame
 * and fire attack effects, then calls moveBy to apply the step, land on the floor, push against
 * the opponent and rebuild the hit and body boxes. setState only queues a state, so most
 * transitions show one tick later; takeDamage calls refreshState to apply its reaction at once.
 * The per-character sprite, offset, box and shadow tables are static and loaded once per
 * characterType, while specials add sprites to a DuelScreen effects list chosen by side.
 */
import java.util.Vector;

public class Fighter {

    /**
     * The updateAnimationType switches use these values as bare case labels, so 8 there is
     * STATE_ATTACK_1 and 22 is STATE_THROW. The value 3 has no constant and no case. A state
     * missing from a character's switch, such as STATE_THROW for characters 1 to 5, falls to
     * default, which leaves frame and frameIndex untouched, so the pose stays fixed until another
     * state is queued.
     */
    public static final byte STATE_STAND = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_JUMP = 2;
    public static final byte STATE_STAGGER = 4;
    public static final byte STATE_LAND = 5;
    public static final byte STATE_KNOCKED_OUT = 6;
    public static final byte STATE_CHAIN_1 = 7;
    public static final byte STATE_ATTACK_1 = 8;
    public static final byte STATE_ATTACK_2 = 9;
    public static final byte STATE_ATTACK_3 = 10;
    public static final byte STATE_GUARD = 11;
    public static final byte STATE_AIR_ATTACK = 12;
    public static final byte STATE_DASH = 13;
    public static final byte STATE_HOP_BACK = 14;
    public static final byte STATE_KNOCK_AWAY = 15;
    public static final byte STATE_CHAIN_2 = 16;
    public static final byte STATE_CHAIN_3 = 17;
    public static final byte STATE_WIN = 18;
    public static final byte STATE_WIN_POSE = 19;
    public static final byte STATE_LOSE = 20;
    public static final byte STATE_LOSE_POSE = 21;
    public static final byte STATE_THROW = 22;
    public static final byte STATE_PUSH = 23;
    public static final byte STATE_GUARD_BREAK = 24;

    public static final byte FACE_LEFT = 0;
    public static final byte FACE_RIGHT = 1;
    public static final byte LAYER_BACK = 0;
    public static final byte LAYER_FRONT = 1;
    public static final byte LAYER_EFFECT = 2;
    public static final byte LAYER_HUD = 3;
    public static final byte LAYER_OVERLAY = 4;
    DuelScreen stage;
    /**
     * Image index handed to DrawQueue.addImagePart for each body part in drawSprite; the
     * rectangles in spriteRects are cut from this image.
     */
    byte imageId;
    byte mode;

    /**
     * Selects the row, 0 to 5, of each static per-character table, the updateAnimationType method
     * that update and refreshState run, and the hit frame checked in update. Any other value fails
     * on the first static array access in the constructor.
     */
    int characterType;
    /**
     * 0 or 1. It picks the starting spot and facing in resetPosition, the opponent in
     * DuelScreen.players through the other index, and the list an attack sprite goes into: side 0
     * adds to effectsRight and side 1 to effectsLeft.
     */
    int side;
    /**
     * Left edge of the body in world coordinates. moveBy and moveHorizontal clamp it to the window
     * from Tracker.offset to Tracker.offset + screenWidth - width and store it through a short
     * cast.
     */
    int posX;
    /**
     * Bottom of the body. The floor is at Tracker.screenHeight - 45 and smaller values are higher
     * up; moveBy clamps it to the floor, and getHitBox and getBodyBox add their y offsets to it.
     */
    int posY;
    /**
     * Drawing origin for the current frame: posX minus rightOffset when facing left or minus
     * leftOffset otherwise, and posY plus offsetY. update and refreshState recompute it after
     * loadFrameData has run for the frame.
     */
    int screenX;
    int screenY;
    int lastBeat;
    int restTimer;
    /**
     * These four are copied from positionData for the current frame by loadFrameData: column 0 is
     * the horizontal draw offset for the unmirrored pose, column 1 for the mirrored pose, column 2
     * goes to baseWidth and column 3 is the vertical offset.
     */
    public int leftOffset;
    public int rightOffset;
    public int baseWidth;
    public int offsetY;
    /**
     * Frame list of the current state. Each animation call builds a fresh array in the case that
     * runs, so its length, which decides when a state loops or ends, belongs to that case and is
     * not kept between ticks.
     */
    public byte[] frameTable;
    /**
     * animState is the state being animated. nextState is the pending state written by setState.
     * They differ only until the next update or refreshState copies nextState over.
     */
    public byte animState;
    public byte nextState;
    /**
     * Tick counter within the current state. It returns to 0 whenever animState takes on a new
     * nextState; looping states use it to index frameTable, while single-pose states only count it
     * toward an exit such as 5 for STATE_STAGGER or 10 for STATE_LAND.
     */
    public int frameIndex;
    /**
     * Sprite frame shown this tick, set by the animation methods. It indexes frameData,
     * positionData, hitboxData and shadowData for this characterType, and getHitBox keys its boxes
     * on it.
     */
    public int frame;
    public String label;
    /**
     * Drives the mirrored sprite, the sign of attack velocities, spawn offsets and the placement
     * of hit and body boxes. Character 0's throw flips it four times while it runs.
     */
    public boolean facingLeft;
    /**
     * Body size used for pushing against the opponent and for clamping to the screen; set per
     * character in the constructor.
     */
    int width;
    int height;
    int travelDistance;
    int holdTimer;
    int spawnDelay;
    int gravity;
    /**
     * Base damage for specials. Each spawn multiplies it, for example by 5 in character 0's first
     * special, giving 5 × 5 = 25.
     */
    int attackPower;
    int comboCount;
    int speed;
    /**
     * Ranges from 0 to maxHealth. takeDamage floors it at 0 and queues STATE_KNOCK_AWAY when it
     * gets there; handleLanding then turns the final landing into STATE_KNOCKED_OUT.
     */
    int health;
    /**
     * Meter filled by addCharge. Reaching chargeThreshold turns it into a bomb while fewer than 3
     * are held.
     */
    int ammoCharge;
    int maxHealth;
    int chargeThreshold;
    int invincibleTimer;
    /**
     * Per-tick velocity in pixels. applyGravity adds friction and gravityAccel to the pair before
     * computeHitbox turns them into the step that moveBy applies.
     */
    int velocityX;
    int velocityY;
    int knockback;
    int bounceCount;
    /**
     * Horizontal acceleration added each tick. At 0, horizontal speed changes only where code sets
     * velocityX directly.
     */
    int friction = 0;
    /**
     * Vertical acceleration per tick. Character 0's throw sets it to 0 for a hover and back to 6
     * for the slam, and takeDamage restores 6.
     */
    int gravityAccel = 6;
    /**
     * stepX and stepY are the displacement moveBy applies this tick, written by computeHitbox.
     */
    int stepX;

    int stepY;
    /**
     * Within this class only setState writes it, and it writes false.
     */
    boolean animationLocked;
    /**
     * World box {x, y, w, h} of the attack on the current frame, from getHitBox. A width of 0
     * means the frame has no active attack; updateAI tests hitBox[2] for exactly that.
     */
    short[] hitBox;
    /**
     * World box {x, y, w, h} of the body on the current frame, from getBodyBox. The AI tests its
     * own attack boxes against the opponent's copy.
     */
    short[] bodyBox;
    /**
     * Unguarded hits taken in a row. takeDamage adds one per unguarded hit; it goes back to 0 when
     * comboTimer runs out or when a knock-away ends on the floor.
     */
    int hitStreak;
    /**
     * Ticks left before hitStreak resets; takeDamage sets it to 20 on each unguarded hit.
     */
    int comboTimer;
    /**
     * Specials in stock, 0 to 3. Each special key in handleKey spends one, and addCharge adds one
     * per full meter.
     */
    int bombCount;
    /**
     * Set to 5 by each special and counted down once per unpaused update.
     */
    int cooldown;
    int roundWins;
    /**
     * Guarded hits left before a guard break: 10 after resetPosition, one spent per guarded hit,
     * and refilled to 10 by the break itself.
     */
    int blocksLeft;
    /**
     * While positive, update only counts it down and returns, so timers, physics and animation all
     * freeze.
     */
    int pauseTimer;
    /**
     * When set, moveBy skips the push against the opponent and the screen clamp. Character 0's
     * throw clears it when it ends.
     */
    boolean ignoreWalls;
    /**
     * Counts fire presses made while in STATE_PUSH.
     */
    int pushPresses = 0;
    /**
     * Equals the length of the static per-character tables below, one slot per characterType.
     */
    public static final byte MAX_LEVEL = 6;
    /**
     * frameData through shadowData are shared by all fighters and filled on demand by the
     * constructor, one entry per characterType. frameData holds, per frame, the five-byte part
     * records drawSprite walks.
     */
    static byte[][][] frameData = new byte[6][][];
    /**
     * Four signed bytes per frame, read by loadFrameData.
     */
    static byte[][][] positionData = new byte[6][][];
    /**
     * Source rectangles {x, y, w, h} in the fighter image, read as unsigned bytes by drawSprite.
     */
    static byte[][][] spriteRects = new byte[6][][];
    /**
     * Per-frame body boxes {offsetX, offsetY, w, h} as signed bytes, read by getBodyBox.
     */
    static byte[][][] hitboxData = new byte[6][][];
    /**
     * Per-frame shadow data: column 0 is a horizontal offset from the body edge and column 1 the
     * shadow width, both read by draw.
     */
    static byte[][][] shadowData = new byte[6][][];
    static final byte PART_BODY = 0;
    static final byte PART_HEAD = 1;
    static final byte PART_ARM = 2;
    static final byte PART_LEG = 3;
    // luu vung danh
    static short[][][] hitBoxes = new short[][][]{new short[][]{new short[]{28, -3, 51, 24}, new short[]{0, 0, 200, 50}, new short[]{0, 0, 100, 50}, new short[]{-36, 0, 100, 200}}, new short[][]{new short[]{26, -13, 28, 24}, new short[]{-13, 0, 150, 50}, new short[]{-13, 0, 200, 50}, new short[]{-25, 0, 76, 76}}, new short[][]{new short[]{28, -12, 32, 41}, new short[]{0, 0, 200, 50}, new short[]{0, 0, 150, 50}, new short[]{0, 0, 100, 60}}, new short[][]{new short[]{24, -10, 31, 40}, new short[]{0, 0, 200, 50}, new short[]{0, 0, 150, 50}, new short[]{-88, 0, 200, 100}}, new short[][]{new short[]{24, -18, 50, 9}, new short[]{0, 0, 200, 50}, new short[]{0, 0, 150, 50}, new short[]{0, 0, 100, 100}}, new short[][]{new short[]{24, -13, 50, 11}, new short[]{0, 0, 200, 50}, new short[]{0, 0, 150, 50}, new short[]{-88, 0, 200, 100}}};
    /**
     * Afterimage ring of four entries {screenX, screenY, frame, facing}, with entry 0 the newest.
     * The facing slot holds 0 when facing left and 1 otherwise, and drawTrail mirrors entries
     * holding 0.
     */
    short[][] trail = new short[4][4];
    /**
     * Gates both shiftTrail and drawTrail; disableTrail clears it without clearing the entries.
     */
    boolean trailEnabled;
    /**
     * Set by enableTrail so that the next shiftTrail first fills every entry with the current
     * position, hiding positions left over from an earlier trail.
     */
    boolean trailFresh;
    /**
     * Set on the first floor contact in STATE_LAND so the landing effect and sound play once. It
     * is cleared when a knock-away landing starts the bounce.
     */
    boolean landingHandled;
    public int flashCount;
    /**
     * Four rows, one per drawShots step: column 0 is the x offset for the right-facing pose,
     * column 1 for the left-facing pose, and column 3 the y offset. drawShots does not read column
     * 2.
     */
    static byte[][] flameOffsets = new byte[][]{new byte[]{-24, 69, 10, -15}, new byte[]{-16, 76, 4, 9}, new byte[]{-20, 72, -21, 9}, new byte[]{-29, 82, 12, 3}};
    /**
     * Source regions handed to DrawQueue.addImageShorts, one per drawShots step.
     */
    static short[][] shooterOffsets = new short[][]{new short[]{0, 0, 83, 43}, new short[]{0, 43, 98, 61}, new short[]{0, 104, 90, 36}, new short[]{0, 140, 91, 63}};
    /**
     * Step 0 to 3 of drawShots, advanced by each call and wrapped at 4.
     */
    int shootIndex;
    /**
     * Step 0 to 2 of drawEffectRing, advanced by each call.
     */
    int effectIndex;
    /**
     * Allows only one STATE_AIR_ATTACK per jump. The jump keys clear it and the first 53/-5 in the
     * air sets it.
     */
    boolean airAttackLatch;
    /**
     * Ticks left in the double-tap window. The first press of either direction sets it to 5; when
     * it reaches 0, update clears both tap counts.
     */
    byte comboWindow;
    /**
     * leftTapCount counts presses of 52/-3 (toward negative x). rightTapCount counts presses of
     * 54/-4 (toward positive x). Both are capped at 2.
     */
    byte leftTapCount;
    byte rightTapCount;
    /**
     * Next chain step for performComboStep, 0, 1 or 2. update zeroes it when animTimer runs out,
     * and takeDamage zeroes it on any hit.
     */
    byte attackPhase;
    /**
     * Chain grace timer. The end of each chain state sets it to 4; if it runs out before the next
     * fire press, attackPhase drops back to 0 and the chain starts over.
     */
    byte animTimer;
    /**
     * Source rectangles {x, y, w, h} in image 76, picked by the first value of each drawPartFrames
     * record.
     */
    static short[][] partSources = new short[][]{new short[]{0, 0, 76, 50}, new short[]{76, 0, 60, 41}, new short[]{0, 50, 64, 67}, new short[]{65, 51, 43, 49}, new short[]{110, 50, 41, 3}, new short[]{116, 55, 18, 3}, new short[]{115, 60, 3, 12}, new short[]{121, 61, 3, 10}, new short[]{136, 55, 2, 29}, new short[]{142, 55, 2, 30}};
    /**
     * One row per drawStarEffect step 0 to 4: column 0 is subtracted from x and column 3 is added
     * to y.
     */
    static byte[][] effectFrames = new byte[][]{new byte[]{76, 76, 25, 25}, new byte[]{59, 61, 20, 21}, new byte[]{63, 65, 30, 37}, new byte[]{95, 96, 69, 73}, new byte[]{95, 97, 80, 86}};
    /**
     * Current drawStarEffect step, 0 to 5; finishAttack resets it to 0.
     */
    int effectStep;
    /**
     * Separate from facingLeft. Guard checks, knockback direction, the knock-away launch and AI
     * movement read this field, while drawing, attack placement and hit boxes read facingLeft.
     */
    boolean facingRight;

    /**
     * Column indexes into each aiChances row.
     */
    static final byte CHANCE_AIR_ATTACK = 0;
    static final byte CHANCE_HOLD_BACK = 1;
    static final byte CHANCE_BOMB = 2;
    static final byte CHANCE_GUARD = 3;
    // AI decision chances in percent, one row per difficulty level
    static byte[][] aiChances = new byte[][]{new byte[]{20, 80, 20, 30},
            new byte[]{50, 50, 50, 50}, new byte[]{80, 20, 80, 80}};
    // frames the AI waits before deciding again
    public int thinkDelay = 0;

    /**
     * Loads this character's tables on first use and sets its fixed stats. Position, facing,
     * health and blocks are set by resetPosition, not here. Each fighter starts with 3 bombs, 200
     * max health, a 100-point charge threshold and speed 8.
     */
    public Fighter(DuelScreen stage, int characterType, int side) {
        this.stage = stage;
        this.characterType = characterType;
        this.side = side;
        // Each table is loaded only while its slot is still null, so a second fighter of the same
        // character reuses the arrays. The file name is a prefix plus the characterType digit,
        // such as r2.dat for character 2.
        if (spriteRects[characterType] == null) {
            spriteRects[characterType] = stage.loadQuads("r" + characterType + ".dat");
        }
        if (frameData[characterType] == null) {
            frameData[characterType] = stage.loadSegments("f" + characterType + ".dat");
        }
        if (positionData[characterType] == null) {
            positionData[characterType] = stage.loadQuads("s" + characterType + ".dat");
        }
        if (hitboxData[characterType] == null) {
            hitboxData[characterType] = stage.loadQuads("h" + characterType + ".dat");
        }
        if (shadowData[characterType] == null) {
            shadowData[characterType] = stage.loadPairs("sh" + characterType + ".dat");
        }
        // Width and height size the body for pushing and clamping; attackPower scales each
        // special's damage, 5 for characters 0 to 3, 7 for character 4 and 10 for character 5.
        switch (characterType) {
            case 0:
                width = 28;
                height = 47;
                attackPower = 5;
                break;
            case 1:
                width = 26;
                height = 48;
                attackPower = 5;
                break;
            case 2:
                width = 28;
                height = 55;
                attackPower = 5;
                break;
            case 3:
                width = 24;
                height = 53;
                attackPower = 5;
                break;
            case 4:
                width = 24;
                height = 53;
                attackPower = 7;
                break;
            case 5:
                width = 24;
                height = 53;
                attackPower = 10;
                break;
        }
        speed = 8;
        comboCount = 0;
        bombCount = 3;
        maxHealth = 200;
        chargeThreshold = 100;
        cooldown = 0;
        roundWins = 0;
    }

    /**
     * Places the fighter at its side's start facing the middle, on the floor and standing, with
     * full health and 10 blocks. Velocities, bombs, charge and timers are left as they are.
     */
    public void resetPosition() {
        switch (side) {
            case 0:
                // Side 0 ends its body 120 pixels left of the track centre and side 1 starts 120
                // pixels right of it. With trackLength 480 and width 28, side 0 gets posX 240 -
                // 120 - 28 = 92 and side 1 gets 360.
                posX = (Tracker.trackLength / 2) - 120 - width;
                facingLeft = false;
                break;
            case 1:
                posX = (Tracker.trackLength / 2) + 120;
                facingLeft = true;
                break;
        }
        int screenHeight = Tracker.screenHeight;
        // The floor line; moveBy uses the same screenHeight - 45 to detect landing.
        posY = (short) (screenHeight - 45);
        animState = STATE_STAND;
        // Matching nextState to animState leaves no state switch pending for the first update.
        nextState = animState;


        health = maxHealth;
        blocksLeft = 10;
    }

    /**
     * Adds this tick's acceleration. It runs before computeHitbox in update, so the step taken
     * this tick already includes this tick's gravity.
     */
    public void applyGravity() {


        velocityX += friction;
        velocityY += gravityAccel;
    }

    /**
     * Sets the step to the velocity after acceleration minus half the acceleration, the average
     * over the tick. For a jump launched at velocityY -30, applyGravity gives -24 and stepY is -24
     * - 3 = -27; the steps -27, -21, -15, -9 and -3 lift the fighter 75 pixels, and the mirrored
     * steps 3 to 27 bring it back to the floor on the tenth tick.
     */
    public void computeHitbox() {

        stepX = velocityX - (friction / 2);
        stepY = velocityY - (gravityAccel / 2);
    }

    /**
     * Starts an afterimage trail showing the given sprite frame in all four entries; positions are
     * filled by the next shiftTrail because trailFresh is set.
     */
    public void enableTrail(int value) {
        trailEnabled = true;
        trailFresh = true;
        for (int index = 0; index < trail.length; index++) {
            trail[index][2] = (short) value;
        }
    }

    /**
     * Changes only the newest entry's frame. shiftTrail then carries that frame back one entry per
     * tick, so the whole trail switches frame over four ticks.
     */
    public void setTrailOrigin(int frame) {
        trail[0][2] = (short) frame;
    }

    /**
     * Stops shifting and drawing; the stored entries remain until enableTrail primes the trail
     * again.
     */
    public void disableTrail() {
        trailEnabled = false;
    }

    /**
     * Records this tick's drawing position in the trail. update calls it after screenX and screenY
     * have been recomputed for the new frame.
     */
    public void shiftTrail() {
        if (!trailEnabled) {
            return;
        }

        // On the first tick after enableTrail each entry is set to the current spot, so all four
        // ghosts start on the fighter instead of on old positions.
        if (trailFresh) {
            for (int index = 0; index < trail.length; index++) {
                trail[index][0] = (short) screenX;
                trail[index][1] = (short) screenY;
                trail[index][3] = (short) (facingLeft ? 0 : 1);
            }
            trailFresh = false;
        }
        // Walks from the oldest entry down so each entry copies its newer neighbour before that
        // neighbour is overwritten; walking upward would copy entry 0 into all four. Entry 0 keeps
        // its frame, set by enableTrail or setTrailOrigin, and takes the current position and
        // facing.
        for (int index = trail.length - 1; index >= 0; index--) {
            if (index == 0) {
                trail[index][0] = (short) screenX;
                trail[index][1] = (short) screenY;
                trail[index][3] = (short) (facingLeft ? 0 : 1);
            } else {
                trail[index][0] = trail[index - 1][0];
                trail[index][1] = trail[index - 1][1];
                trail[index][2] = trail[index - 1][2];
                trail[index][3] = trail[index - 1][3];
            }
        }
    }

    /**
     * Draws the ghosts from oldest to newest, and draw calls it before the body, so newer ghosts
     * and then the body sit on top.
     */
    public void drawTrail() {
        if (!trailEnabled) {
            return;
        }
        // A stored facing of 0 means facing left, which drawSprite draws mirrored.
        for (int index = trail.length - 1; index >= 0; index--) {
            drawSprite(trail[index][0], trail[index][1], trail[index][2], trail[index][3] == 0);
        }
    }

    /**
     * Character 0's animation step, run once per update and once by refreshState. Each case sets
     * frame for this tick and advances frameIndex; looping states wrap it to 0, and timed states
     * queue their exit with setState, which takes effect on the next update. Attack cases set
     * velocities or spawn effect sprites on a chosen frameIndex, and those velocities move the
     * fighter from the next tick on, since update has already computed this tick's step.
     */
    public void updateAnimationType0() {
        switch (animState) {
            case 0:

                // Standing idle: two ticks on each of two poses, looping.
                frameTable = new byte[]{0,

                        0,

                        1,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                // Wrapping keeps frameIndex inside the four-entry table on the next tick.
                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{2,

                        3,

                        4,

                        42};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 13;
                return;
            // Stagger holds one pose for 5 ticks. Leaving the floor while staggered turns it into
            // STATE_KNOCK_AWAY in moveBy.
            case 4:

                this.frame = 5;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                // Landing: one frame held for 10 ticks. handleLanding stops the motion while
                // this state is on the floor.
                this.frame = 7;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Knocked out holds its pose; nothing in this method leaves it.
            case 6:

                this.frame = 7;
                return;
            // First chain hit. Its end sets animTimer to 4, the window in which another fire press
            // moves on to STATE_CHAIN_2 through attackPhase.
            case 7:

                frameTable = new byte[]{22,

                        23,

                        24,

                        25};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            // First special: ten ticks, with the projectile spawned on frameIndex 4.
            case 8:

                frameTable = new byte[]{8,

                        9,

                        10,

                        31,

                        34,

                        33,

                        32,

                        32,

                        32,

                        32};

                this.frame = this.frameTable[this.frameIndex];

                if (this.frameIndex == 4) {
                    Vector effects;
                    // The spawn point is measured from the body centre. For posX 100 and width 28
                    // the centre is 114, so the sprite goes to x 154 facing right or x 22 facing
                    // left.
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -92 : 40);

                    int spawnY = this.posY + 12;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 5;

                    // Side 0 fills effectsRight and side 1 effectsLeft; the same choice is
                    // repeated at each spawn in this class.
                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 20, 52, 92, power, 0, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Second special, a lunge. On frameIndex 2 the fighter gets twice its speed, 16 pixels
            // per tick, in the facing direction with vertical motion zeroed, and the last tick
            // stops it.
            case 9:

                frameTable = new byte[]{8,

                        9,

                        10,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19};

                this.frame = this.frameTable[this.frameIndex];

                if (this.frameIndex == 2) {

                    this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;

                    this.velocityY = 0;
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Third special fires two sprites on frameIndex 4, one on each side, 5 pixels out from
            // the body centre, and sets the shake timer.
            case 10:

                frameTable = new byte[]{8,

                        9,

                        10,

                        36,

                        37,

                        37,

                        37,

                        37,

                        37};

                this.frame = this.frameTable[this.frameIndex];

                if (this.frameIndex == 4) {
                    Vector effects;
                    int leftX = (this.posX + (this.width / 2)) - 5;

                    int leftY = this.posY + 2;

                    int power = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    // The left sprite is placed at leftX - 44 with flip 0 and the right one at
                    // rightX with flip 1; for a body centre of 114 they go to x 65 and x 119.
                    DuelScreen.addSprite(leftX - 44, leftY, 0, 0, 44, 20, power, 1, effects);

                    int rightX = (this.posX + (this.width / 2)) + 5;

                    int rightY = this.posY + 2;

                    int power2 = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(rightX, rightY, 1, 0, 44, 20, power2, 1, effects);

                    // Starts Tracker.shakeTimer at 4, the value used by each ground-hitting spawn
                    // in this class.
                    Tracker.shakeTimer = 4;
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Guard holds one pose for 5 ticks and then reads the keys held right now: a held
            // negative-x key walks that way, a held positive-x key walks the other way, and with
            // neither it stands. takeDamage resets frameIndex on each blocked hit, so the 5 ticks
            // restart.
            case 11:

                this.frame = 35;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    // The keys are read straight from GameCanvas, whichever fighter is guarding.
                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{14,

                        15,

                        17,

                        18};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                // The air attack ends back in the jump pose. handleLanding turns either pose
                // into a stand on landing.
                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            // Dash holds one pose for 3 ticks; its velocity was set by handleKey or chooseActionA
            // before the state began.
            case 13:

                this.frame = 19;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    // Clearing the tap counts means the next dash needs a fresh double tap and
                    // lets handleAttackInput start a walk in that direction again.
                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 21;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            // Knock-away has no timed exit: the pose follows the vertical direction, rising while
            // velocityY is negative, and handleLanding ends it on the floor. frameIndex keeps
            // counting but no table is read.
            case 15:

                this.frame = this.velocityY >= 0 ? 6 : 5;

                this.frameIndex++;
                return;
            // Second chain hit; its end opens the same 4-tick window for STATE_CHAIN_3.
            case 16:

                frameTable = new byte[]{26,

                        27,

                        29,

                        30};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            // Third chain hit. performComboStep already set attackPhase back to 0 when queuing it,
            // so the next press starts again at STATE_CHAIN_1.
            case 17:

                frameTable = new byte[]{31,

                        34,

                        33,

                        32};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                frameTable = new byte[]{8,

                        9,

                        10};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    // After three frames this hands over to STATE_WIN_POSE. This method never
                    // leaves STATE_WIN_POSE, STATE_KNOCKED_OUT or STATE_LOSE_POSE by itself.
                    setState(STATE_WIN_POSE);
                    return;
                }
                return;
            case 19:

                this.frame = 10;
                return;
            case 20:

                this.frame = 11;

                this.frameIndex++;

                // Two ticks of this pose, then STATE_LOSE_POSE, which holds the same frame.
                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 11;
                return;
            // Character 0's throw: 34 ticks scripted by frameIndex. It runs back and forth with a
            // trail, hovers with gravity off, then slams down and hits the ground beside it.
            case 22:


                frameTable = new byte[]{19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19,

                        38,

                        38,

                        38,

                        38,

                        38,

                        38,

                        25,

                        25,

                        25,

                        25,

                        25,

                        25};
                this.frame = this.frameTable[this.frameIndex];
                // Velocity changes made here move the fighter from the next tick, because this
                // tick's step was already computed.
                switch (this.frameIndex) {
                    case 0:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        enableTrail(20);
                        break;
                    // The turns on 3, 9 and 15 reverse direction at the same 16 pixels per tick.
                    // With the turn on 21 that is four flips, so the throw ends facing the way it
                    // began.
                    case 3:
                    case 9:
                    case 15:

                        this.facingLeft = !this.facingLeft;

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;

                    // Rise at 18 per tick with gravity off. The steps computed on the next three
                    // ticks are -18 each before frameIndex 24 zeroes the velocity, so the fighter
                    // climbs 54 pixels and hangs there.
                    case 21:

                        this.facingLeft = !this.facingLeft;

                        this.velocityX = this.facingLeft ? -this.speed : this.speed;

                        this.velocityY = -18;

                        gravityAccel = 0;
                        break;
                    case 22:

                        setTrailOrigin(39);
                        break;
                    case 24:

                        this.velocityX = 0;

                        this.velocityY = 0;
                        break;
                    // A velocityY of 200 takes the fighter to the floor in one step, where moveBy
                    // clamps it; gravity returns to 6 and the trail stops.
                    case 27:

                        this.velocityY = 200;

                        disableTrail();

                        gravityAccel = 6;
                        break;
                    // Ground hit at floor level rather than at posY, on the tick after the slam,
                    // with power attackPower × 2, which is 10 for character 0.
                    case 28:
                        Vector effects;
                        int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -54 : 10);

                        int spawnY = (Tracker.screenHeight - 45) + 2;

                        int flip = this.facingLeft ? 0 : 1;

                        int power = this.attackPower * 2;

                        if (this.side == 0) {

                            effects = DuelScreen.effectsRight;
                        } else {

                            effects = DuelScreen.effectsLeft;
                        }

                        DuelScreen.addSprite(spawnX, spawnY, flip, 0, 44, 20, power, 1, effects);

                        Tracker.shakeTimer = 4;
                        break;
                }

                this.frameIndex++;

                // ignoreWalls is cleared with the exit, so moveBy resumes pushing and clamping.
                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.ignoreWalls = false;
                    return;
                }
                return;
            // Push loop of two frames with no exit here; handleKey counts fire presses during it
            // in pushPresses.
            case 23:

                frameTable = new byte[]{40,

                        41};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            // Guard break: 24 ticks alternating two frames every two ticks, then stand. draw adds
            // a spark while either frame shows in this state.
            case 24:

                frameTable = new byte[]{11,

                        11,

                        12,

                        12,

                        11,

                        11,

                        12,

                        12,

                        11,

                        11,

                        12,

                        12,

                        11,

                        11,

                        12,

                        12,

                        11,

                        11,

                        12,

                        12,

                        11,

                        11,

                        12,

                        12};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            // A state without a case, including 3, keeps the previous frame and frameIndex.
            default:
                return;
        }
    }

    /**
     * Character 1's animation step, following the same scheme as updateAnimationType0 with its own
     * frames and attacks. It has no STATE_THROW case, so that state would hold the last pose here.
     */
    public void updateAnimationType1() {
        switch (animState) {
            case 0:

                frameTable = new byte[]{0,

                        0,

                        1,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{2,

                        3,

                        4,

                        5};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 16;
                return;
            case 4:

                this.frame = 6;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                this.frame = 8;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 6:

                this.frame = 8;
                return;
            case 7:

                frameTable = new byte[]{22,

                        25,

                        26,

                        24};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            // First special spawns on frameIndex 6 from the body centre, 59 to the left when
            // facing left or 25 to the right otherwise, with power attackPower × 4 = 20.
            case 8:

                frameTable = new byte[]{9,

                        10,

                        11,

                        12,

                        39,

                        39,

                        40,

                        40,

                        40,

                        40,

                        40,

                        40,

                        40,

                        40};

                this.frame = this.frameTable[this.frameIndex];

                if (this.frameIndex == 6) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -59 : 25);

                    int spawnY = this.posY;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 4;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 0, 34, 16, power, 2, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Second special: lunge from frameIndex 3, trail from 4 using frame 38, a floating
            // effect above the body on each tick after 3, a stop on 10, and the trail turned off
            // at the end.
            case 9:
                frameTable = new byte[]{9,

                        10,

                        11,

                        12,

                        37,

                        37,

                        37,

                        37,

                        37,

                        37,

                        37,

                        37,

                        37};

                this.frame = this.frameTable[this.frameIndex];
                switch (this.frameIndex) {
                    case 3:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;
                    case 4:

                        enableTrail(38);
                        break;

                    case 10:

                        this.velocityX = 0;
                        break;
                }

                if (this.frameIndex > 3) {

                    DuelScreen.addFloatingEffect((this.posX + (this.width / 2)), this.posY - 20, 4, 0);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {
                    disableTrail();

                    setState(STATE_STAND);
                    return;
                }
                return;

            // Third special spawns nothing here. Its damage comes from getHitBox's frame 39 box,
            // which counts only in STATE_ATTACK_3, and draw adds the ring effect on that frame.
            case 10:

                frameTable = new byte[]{9,

                        10,

                        11,

                        12,

                        39,

                        39,

                        39,

                        39,

                        39,

                        39,

                        39,

                        39,

                        39};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Guard hold of 5 ticks with the same held-key exit as character 0.
            case 11:

                this.frame = 35;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{15,

                        18,

                        19,

                        17};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            case 13:

                this.frame = 20;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 21;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            // Same knock-away rule as character 0, with frame 6 while rising and 7 while falling.
            case 15:

                this.frame = this.velocityY >= 0 ? 7 : 6;

                this.frameIndex++;
                return;
            case 16:

                frameTable = new byte[]{28,

                        29,

                        27};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 17:

                frameTable = new byte[]{30,

                        32,

                        33,

                        34,

                        31};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                frameTable = new byte[]{9,

                        10,

                        11};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_WIN_POSE);
                    return;
                }
                return;
            case 19:

                this.frame = 12;
                return;
            case 20:

                this.frame = 13;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 13;
                return;

            // STATE_PUSH loops two frames; character 1 has no STATE_THROW case above it.
            case 23:

                frameTable = new byte[]{35,

                        36};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            // Guard break alternates frames 13 and 14, the two frames draw decorates with a spark
            // for this character.
            case 24:

                frameTable = new byte[]{13,

                        13,

                        14,

                        14,

                        13,

                        13,

                        14,

                        14,

                        13,

                        13,

                        14,

                        14,

                        13,

                        13,

                        14,

                        14,

                        13,

                        13,

                        14,

                        14,

                        13,

                        13,

                        14,

                        14};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Character 2's animation step, following the same scheme as updateAnimationType0.
     */
    public void updateAnimationType2() {
        switch (animState) {
            case 0:

                frameTable = new byte[]{0,

                        0,

                        1,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{2,

                        3,

                        4,

                        5};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 9;
                return;
            case 4:

                this.frame = 6;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                this.frame = 8;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 6:

                this.frame = 8;
                return;
            case 7:

                frameTable = new byte[]{17,

                        18,

                        19,

                        20};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 8:

                // Frame 33 opens all three specials and also forms this character's win poses,
                // which is why draw adds the star on it only in attack states.
                frameTable = new byte[]{33,

                        24,

                        25,

                        26,

                        27,

                        27,

                        27,

                        27,

                        27,

                        27,

                        27};

                this.frame = this.frameTable[this.frameIndex];

                // Spawn on frameIndex 2 from the body centre, 71 to the left or 14 to the right,
                // with power attackPower × 5 = 25.
                if (this.frameIndex == 2) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -71 : 14);

                    int spawnY = this.posY;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }
                    DuelScreen.addSprite(spawnX, spawnY, flip, 20, 57, 40, power, 3, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            // The lunge velocity is set on frameIndex 0, so the fighter moves from the second
            // tick; floating effects follow from frameIndex 1, and the stop on 7 comes three ticks
            // before the end.
            case 9:

                frameTable = new byte[]{33,

                        14,

                        14,

                        14,

                        14,

                        14,

                        14,

                        14,

                        14,

                        14};

                this.frame = this.frameTable[this.frameIndex];
                switch (this.frameIndex) {
                    case 0:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;
                    case 1:

                        enableTrail(15);
                        break;

                    case 7:

                        this.velocityX = 0;
                        break;
                }

                if (this.frameIndex > 0) {

                    DuelScreen.addFloatingEffect((this.posX + (this.width / 2)), this.posY - 20, 4, 0);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {
                    disableTrail();

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Third special spawns nothing here; frame 28 carries its hit box only in
            // STATE_ATTACK_3, and draw adds the shots on that frame.
            case 10:

                frameTable = new byte[]{33,

                        28,

                        28,

                        28,

                        28,

                        28,

                        28,

                        28,

                        28,

                        28};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 11:

                this.frame = 29;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{10,

                        11,

                        12,

                        13};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            case 13:

                this.frame = 14;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 16;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 15:

                this.frame = this.velocityY >= 0 ? 7 : 6;

                this.frameIndex++;
                return;
            case 16:

                frameTable = new byte[]{21,

                        22,

                        23};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 17:

                frameTable = new byte[]{24,

                        25,

                        26,

                        27};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                // A single held frame for 2 ticks, then STATE_WIN_POSE.
                this.frame = 33;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_WIN_POSE);
                    return;
                }
                return;
            case 19:

                this.frame = 33;
                return;
            case 20:

                this.frame = 31;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 31;
                return;

            case 23:

                frameTable = new byte[]{29,

                        30};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 24:

                frameTable = new byte[]{31,

                        31,

                        32,

                        32,

                        31,

                        31,

                        32,

                        32,

                        31,

                        31,

                        32,

                        32,

                        31,

                        31,

                        32,

                        32,

                        31,

                        31,

                        32,

                        32,

                        31,

                        31,

                        32,

                        32};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Character 3's animation step, following the same scheme as updateAnimationType0.
     */
    public void updateAnimationType3() {
        switch (animState) {
            case 0:

                // Idle alternates frames 0 and 32, two ticks each.
                frameTable = new byte[]{0,

                        0,

                        32,

                        32};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{3,

                        4,

                        5,

                        4};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 9;
                return;
            case 4:

                this.frame = 6;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                this.frame = 8;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 6:

                this.frame = 8;
                return;
            case 7:

                frameTable = new byte[]{16,

                        17,

                        18,

                        19};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 8:

                frameTable = new byte[]{0,

                        1,

                        2,

                        28,

                        29,

                        28,

                        29,

                        28,

                        29};

                this.frame = this.frameTable[this.frameIndex];

                // Spawn on frameIndex 3 from the body centre, 110 to the left or 15 to the right,
                // raised 25 pixels.
                if (this.frameIndex == 3) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -110 : 15);

                    int spawnY = this.posY - 25;

                    int flip = this.facingLeft ? 0 : 1;

                    // Power here is attackPower itself, 5, not a multiple as in the other first
                    // specials.
                    int power = this.attackPower;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 20, 95, 21, power, 4, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 9:

                frameTable = new byte[]{0,

                        1,

                        2,

                        30,

                        30,

                        30,

                        30,

                        30,

                        30,

                        30,

                        30,

                        30};

                this.frame = this.frameTable[this.frameIndex];
                switch (this.frameIndex) {
                    case 2:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;
                    case 3:

                        enableTrail(31);
                        break;

                    case 9:

                        this.velocityX = 0;
                        break;
                }

                if (this.frameIndex > 2) {

                    DuelScreen.addFloatingEffect((this.posX + (this.width / 2)), this.posY - 20, 4, 0);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {
                    disableTrail();

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Two sprites on frameIndex 3, one in front of the body and one behind it.
            case 10:

                frameTable = new byte[]{0,

                        1,

                        2,

                        19,

                        19,

                        19,

                        19,

                        19,

                        19};

                this.frame = this.frameTable[this.frameIndex];
                if (this.frameIndex == 3) {
                    Vector effects;
                    int leftX = this.posX + (this.width / 2) + (this.facingLeft ? -39 : 15);

                    int spawnY = this.posY;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(leftX, spawnY, flip, 0, 24, 38, power, 5, effects);

                    // The second sprite swaps the first one's offset and flip. For a body centre
                    // of 114 facing right, the first lands at 129 with flip 1 and the second at 75
                    // with flip 0.
                    int rightX = this.posX + (this.width / 2) + (!this.facingLeft ? -39 : 15);

                    int rightY = this.posY;

                    int rightFlip = !this.facingLeft ? 0 : 1;

                    int rightPower = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(rightX, rightY, rightFlip, 0, 24, 38, rightPower, 5, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 11:

                this.frame = 26;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{10,

                        11,

                        12,

                        13};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            case 13:

                this.frame = 14;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 15;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 15:

                this.frame = this.velocityY >= 0 ? 7 : 6;

                this.frameIndex++;
                return;
            case 16:

                frameTable = new byte[]{20,

                        21,

                        22};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 17:

                frameTable = new byte[]{23,

                        24,

                        25};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                frameTable = new byte[]{0,

                        1,

                        2,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_WIN_POSE);
                    return;
                }
                return;
            case 19:

                this.frame = 0;
                return;
            case 20:

                this.frame = 33;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 33;
                return;

            case 23:

                frameTable = new byte[]{26,

                        27};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 24:

                frameTable = new byte[]{33,

                        33,

                        34,

                        34,

                        33,

                        33,

                        34,

                        34,

                        33,

                        33,

                        34,

                        34,

                        33,

                        33,

                        34,

                        34,

                        33,

                        33,

                        34,

                        34,

                        33,

                        33,

                        34,

                        34};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Character 4's animation step, following the same scheme as updateAnimationType0.
     */
    public void updateAnimationType4() {
        switch (animState) {
            case 0:

                frameTable = new byte[]{0,

                        0,

                        1,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{2,

                        4,

                        3,

                        4};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 8;
                return;
            case 4:

                this.frame = 5;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                this.frame = 7;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 6:

                this.frame = 7;
                return;
            case 7:

                frameTable = new byte[]{15,

                        16,

                        17};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 8:

                frameTable = new byte[]{26,

                        27,

                        28,

                        29,

                        18,

                        19,

                        20,

                        21,

                        21,

                        21,

                        21,

                        21};

                this.frame = this.frameTable[this.frameIndex];

                // On frameIndex 7 three sprites go out at once: level with the body, 40 pixels
                // higher, and 20 pixels higher but 32 further out, each with power attackPower × 3
                // = 21.
                if (this.frameIndex == 7) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -69 : 22);

                    int spawnY = this.posY;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 3;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 20, 47, 27, power, 7, effects);

                    int spawnX2 = this.posX + (this.width / 2) + (this.facingLeft ? -69 : 22);

                    int spawnY2 = this.posY - 40;

                    int flip2 = this.facingLeft ? 0 : 1;

                    int power2 = this.attackPower * 3;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX2, spawnY2, flip2, 20, 47, 27, power2, 7, effects);

                    int spawnX3 = this.posX + (this.width / 2) + (this.facingLeft ? -101 : 54);

                    int spawnY3 = this.posY - 20;

                    int flip3 = this.facingLeft ? 0 : 1;

                    int power3 = this.attackPower * 3;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX3, spawnY3, flip3, 20, 47, 27, power3, 7, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 9:

                frameTable = new byte[]{26,

                        27,

                        28,

                        29,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34};

                this.frame = this.frameTable[this.frameIndex];
                switch (this.frameIndex) {
                    case 3:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;
                    case 4:

                        enableTrail(35);
                        break;

                    case 10:

                        this.velocityX = 0;
                        break;
                }

                if (this.frameIndex > 3) {

                    DuelScreen.addFloatingEffect((this.posX + (this.width / 2)), this.posY - 20, 4, 0);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {
                    disableTrail();

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 10:

                frameTable = new byte[]{26,

                        27,

                        28,

                        29,

                        18,

                        21,

                        21,

                        21,

                        21,

                        21,

                        21};

                this.frame = this.frameTable[this.frameIndex];
                // A single sprite on frameIndex 5 with power attackPower × 2 = 14.
                if (this.frameIndex == 5) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -55 : 20);

                    int spawnY = this.posY;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 2;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 0, 35, 31, power, 6, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 11:

                this.frame = 30;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{9,

                        10,

                        11,

                        12};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            case 13:

                this.frame = 13;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 14;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 15:

                this.frame = this.velocityY >= 0 ? 6 : 5;

                this.frameIndex++;
                return;
            case 16:

                frameTable = new byte[]{18,

                        19,

                        20,

                        21};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 17:

                frameTable = new byte[]{22,

                        23,

                        24,

                        25};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                frameTable = new byte[]{26,

                        27,

                        28,

                        29};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_WIN_POSE);
                    return;
                }
                return;

            case 19:

                this.frame = 29;
                return;

            // The losing animation shows frame 32, and the lose pose that follows holds frame 33.
            case 20:

                this.frame = 32;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 33;
                return;
            case 23:

                frameTable = new byte[]{30,

                        31};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 24:

                frameTable = new byte[]{32,

                        32,

                        33,

                        33,

                        32,

                        32,

                        33,

                        33,

                        32,

                        32,

                        33,

                        33,

                        32,

                        32,

                        33,

                        33,

                        32,

                        32,

                        33,

                        33,

                        32,

                        32,

                        33,

                        33};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Character 5's animation step, following the same scheme as updateAnimationType0.
     */
    public void updateAnimationType5() {
        switch (animState) {
            case 0:

                frameTable = new byte[]{0,

                        0,

                        1,

                        1};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 1:

                frameTable = new byte[]{7,

                        9,

                        8,

                        9};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 2:

                this.frame = 2;
                return;
            case 4:

                this.frame = 10;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 5:

                this.frame = 12;

                this.frameIndex++;

                if (this.frameIndex >= 10) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 6:

                this.frame = 12;
                return;
            case 7:

                frameTable = new byte[]{15,

                        16,

                        17,

                        18};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 8:

                frameTable = new byte[]{30,

                        31,

                        19,

                        20,

                        21,

                        22,

                        22,

                        22,

                        22,

                        22};

                this.frame = this.frameTable[this.frameIndex];

                // Spawn on frameIndex 3, 20 pixels below posY, with power attackPower × 5 = 50.
                if (this.frameIndex == 3) {
                    Vector effects;
                    int spawnX = this.posX + (this.width / 2) + (this.facingLeft ? -108 : 12);

                    int spawnY = this.posY + 20;

                    int flip = this.facingLeft ? 0 : 1;

                    int power = this.attackPower * 5;

                    if (this.side == 0) {

                        effects = DuelScreen.effectsRight;
                    } else {

                        effects = DuelScreen.effectsLeft;
                    }

                    DuelScreen.addSprite(spawnX, spawnY, flip, 20, 96, 134, power, 8, effects);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.velocityX = 0;

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 9:

                frameTable = new byte[]{30,

                        31,

                        32,

                        32,

                        32,

                        32,

                        32,

                        32,

                        32,

                        32,

                        32};

                this.frame = this.frameTable[this.frameIndex];
                switch (this.frameIndex) {
                    case 1:

                        this.velocityX = this.facingLeft ? -this.speed * 2 : this.speed * 2;
                        break;
                    case 2:

                        enableTrail(33);
                        break;

                    case 8:

                        this.velocityX = 0;
                        break;
                }

                if (this.frameIndex > 3) {

                    DuelScreen.addFloatingEffect((this.posX + (this.width / 2)), this.posY - 20, 4, 0);
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {
                    disableTrail();

                    setState(STATE_STAND);
                    return;
                }
                return;
            // Third special spawns nothing here. Resetting flashCount to 0 on frameIndex 2, the
            // first tick on frame 34, restarts drawFlash and turns on frame 34's hit box in
            // getHitBox; drawFlash fires the two-sided blast on its sixth call and then sets
            // flashCount to -1.
            case 10:

                frameTable = new byte[]{30,

                        31,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34,

                        34};

                this.frame = this.frameTable[this.frameIndex];
                if (this.frameIndex == 2) {

                    this.flashCount = 0;
                }

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            case 11:

                this.frame = 26;

                this.frameIndex++;

                if (this.frameIndex >= 5) {

                    if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                        setState(STATE_WALK);

                        this.velocityX = -this.speed;
                        return;
                    } else if (!GameCanvas.isKeyHeld(GameCanvas.KEY_6) && !GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {

                        setState(STATE_STAND);
                        return;
                    } else {

                        setState(STATE_WALK);

                        this.velocityX = this.speed;
                        return;
                    }
                }
                return;
            case 12:

                frameTable = new byte[]{3,

                        4,

                        5,

                        6};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_JUMP);
                    return;
                }
                return;
            case 13:

                this.frame = 13;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 14:

                this.frame = 14;

                this.frameIndex++;

                if (this.frameIndex >= 3) {

                    setState(STATE_STAND);

                    this.velocityX = 0;

                    this.leftTapCount = 0;

                    this.rightTapCount = 0;
                    return;
                }
                return;
            case 15:

                this.frame = this.velocityY >= 0 ? 11 : 10;

                this.frameIndex++;
                return;
            case 16:

                frameTable = new byte[]{19,

                        20,

                        21,

                        22};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 17:

                frameTable = new byte[]{23,

                        24,

                        25};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);

                    this.animTimer = 4;
                    return;
                }
                return;
            case 18:

                frameTable = new byte[]{30,

                        31};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_WIN_POSE);
                    return;
                }
                return;
            case 19:

                this.frame = 31;
                return;
            case 20:

                this.frame = 28;

                this.frameIndex++;

                if (this.frameIndex >= 2) {

                    setState(STATE_LOSE_POSE);
                    return;
                }
                return;
            case 21:

                this.frame = 29;
                return;

            case 23:

                frameTable = new byte[]{26,

                        27};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    this.frameIndex = 0;
                    return;
                }
                return;
            case 24:

                frameTable = new byte[]{28,

                        28,

                        29,

                        29,

                        28,

                        28,

                        29,

                        29,

                        28,

                        28,

                        29,

                        29,

                        28,

                        28,

                        29,

                        29,

                        28,

                        28,

                        29,

                        29,

                        28,

                        28,

                        29,

                        29};

                this.frame = this.frameTable[this.frameIndex];

                this.frameIndex++;

                if (this.frameIndex >= this.frameTable.length) {

                    setState(STATE_STAND);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Applies one tick's step and resolves it: vertical first, with floor landing, then
     * horizontal, with the push against the opponent and the screen clamp, and last the boxes for
     * the new frame and place. update passes stepX and stepY.
     */
    public void moveBy(int offsetX, int offsetY) {
        Fighter opponent = DuelScreen.players[this.side == 0 ? 1 : 0];

        // Loads the offsets of the frame the animation step just chose; update then uses them for
        // screenX and screenY.
        loadFrameData(this.frame);

        this.posY += offsetY;
        // handleLanding runs on every tick spent on the floor, but it only acts in the jump,
        // air-attack, knock-away and landing states.
        if (this.posY >= Tracker.screenHeight - 45) {

            this.posY = Tracker.screenHeight - 45;

            handleLanding();
        } else if (this.animState == STATE_STAGGER) {

            // Being lifted off the floor while staggered, as takeDamage's pop-up reactions do,
            // becomes a knock-away. Reaction 3 sets velocityY to -5; gravity makes it 1 and the
            // step 1 - 3 = -2, enough to rise. Reaction 4 leaves 0, the step is +3, and the clamp
            // keeps the fighter on the floor in the stagger.
            setState(STATE_KNOCK_AWAY);
        }

        this.posX += offsetX;

        if (!this.ignoreWalls) {
            int selfX = posX;
            int selfW = width;
            int selfY = posY;
            int selfH = height;
            int otherX = opponent.posX;
            int otherW = opponent.width;
            int otherY = opponent.posY;
            int otherH = opponent.height;
            // When the two bodies overlap, the opponent is moved away by half the overlap and this
            // fighter is placed flush against it. With this fighter spanning 100 to 128 and the
            // opponent 120 to 148, the overlap is 8, the opponent moves to 124 and this fighter to
            // 96.
            if (DrawQueue.overlaps(selfX, selfY, selfW, selfH, otherX, otherY, otherW, otherH)) {

                // True when this fighter's centre is left of the opponent's, so the opponent goes
                // toward positive x.
                boolean pushRight = (posX + (width / 2)) < (opponent.posX + (opponent.width / 2));

                opponent.moveHorizontal(((pushRight ? 1 : -1) * ((opponent.width + width) - (pushRight ? (opponent.posX + opponent.width) - posX : (posX + width) - opponent.posX))) / 2);

                // Placing against the opponent's clamped position hands this fighter the rest of
                // the separation when a screen edge stops the opponent.
                this.posX = pushRight ? opponent.posX - width : opponent.posX + opponent.width;
            }

            // Keeps the body inside the visible window that starts at Tracker.offset.
            this.posX = (short) Math.max(Tracker.offset, this.posX);

            this.posX = (short) Math.min(this.posX, (Tracker.offset + Tracker.screenWidth) - width);
        }

        // The boxes are rebuilt after the move so collision tests made after this tick see the new
        // position.
        this.hitBox = getHitBox(characterType, this.frame);

        this.bodyBox = getBodyBox(characterType, this.frame);
    }

    /**
     * Shifts by value and clamps to the visible window as moveBy does, without floor, landing or
     * body checks. pushBack and moveBy's push use it on the opponent.
     */
    public void moveHorizontal(int value) {

        this.posX += value;

        this.posX = (short) Math.max(Tracker.offset, this.posX);

        this.posX = (short) Math.min(this.posX, (Tracker.offset + Tracker.screenWidth) - this.width);
    }

    /**
     * Called only on floor contact. It reads animState, not the pending nextState.
     */
    private void handleLanding() {
        // A jump or air attack ends on the floor: stop, stand, and play the landing effect and
        // sound 3.
        if (animState == STATE_JUMP || animState == STATE_AIR_ATTACK) {

            setState(STATE_STAND);

            velocityX = 0;

            velocityY = 0;

            DuelScreen.addFloatingEffect(posX + (width / 2) - 22, posY, 1, 0);

            SoundManager.play(3);
        } else if (animState == STATE_KNOCK_AWAY) {

            // A knock-away that reaches the floor bounces: horizontal speed halves, the fighter
            // goes up at 10 and STATE_LAND is queued. On the next tick gravity makes that -4 with
            // a step of -7, then -1, a rise of 8 pixels before it falls back and the STATE_LAND
            // branch stops it.
            setState(STATE_LAND);

            this.velocityX /= 2;

            this.velocityY = -10;

            DuelScreen.addFloatingEffect((this.posX + (this.width / 2)) - 22, this.posY, 1, 0);

            this.landingHandled = false;

            SoundManager.play(3);
        } else if (this.animState == STATE_LAND) {

            // After the bounce, each floor tick stops the fighter. The effect and sound play only
            // on the first such tick, and a fighter with no health left moves to STATE_KNOCKED_OUT.
            this.velocityX = 0;

            this.velocityY = 0;

            this.hitStreak = 0;

            if (!this.landingHandled) {

                this.landingHandled = true;

                DuelScreen.addFloatingEffect((this.posX + (this.width / 2)) - 22, this.posY, 1, 0);

                SoundManager.play(3);

                if (this.health <= 0) {

                    setState(STATE_KNOCKED_OUT);
                }
            }
        }
    }

    /**
     * Reads held keys for a fighter that is idle or walking: fire starts or continues the chain,
     * otherwise a held direction starts a walk at speed. With no keys held it changes nothing;
     * stopMoving is the separate way back to standing.
     */
    public void handleAttackInput() {
        // Both animState and nextState must be idle, so a state queued earlier this tick, such as
        // a dash from handleKey, is not overwritten.
        if ((this.animState == STATE_STAND || this.animState == STATE_WALK) && (this.nextState == STATE_STAND || this.nextState == STATE_WALK)) {

            if (GameCanvas.isKeyHeld(GameCanvas.KEY_5) || GameCanvas.isKeyHeld(GameCanvas.KEY_FIRE)) {

                performComboStep();
            } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {

                // A tap count of 2 means a double tap has just fired, so the held key does not
                // replace it with a walk.
                if (this.leftTapCount != 2) {

                    setState(STATE_WALK);

                    this.velocityX = -this.speed;
                }
            } else if ((GameCanvas.isKeyHeld(GameCanvas.KEY_6) || GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) && this.rightTapCount != 2) {

                setState(STATE_WALK);

                this.velocityX = this.speed;
            }
        }
    }

    /**
     * One tick. Timers run first, then the queued state switch, gravity, the step, the animation
     * step, movement, screen position, trail and the hit-frame check. The step is computed before
     * the animation runs, so velocities set by the animation move the fighter from the next tick.
     */
    public void update() {
        // A pause freezes everything, including the other timers below.
        if (pauseTimer > 0) {
            pauseTimer--;
            return;
        }

        if (cooldown > 0) {
            cooldown--;
        }

        // When the hit streak timer expires, the streak resets.
        if (comboTimer > 0) {
            comboTimer--;
            if (comboTimer == 0) {
                hitStreak = 0;
            }
        }

        // The chain window closing resets attackPhase, so the next fire press starts from
        // STATE_CHAIN_1.
        if (animTimer > 0) {
            animTimer--;
            if (animTimer == 0) {
                attackPhase = 0;
            }
        }

        // The double-tap window closing forgets single taps in both directions.
        if (comboWindow > 0) {
            comboWindow--;
            if (comboWindow == 0) {
                leftTapCount = 0;
                rightTapCount = 0;
            }
        }

        // The same switch is duplicated in refreshState, and the two must stay identical. Entering
        // STATE_KNOCK_AWAY launches the fighter up at 16 and sideways at half speed (±4 with speed 8),
        // against facingRight.
        if (animState != nextState) {
            animState = nextState;
            frameIndex = 0;
            if (animState == STATE_KNOCK_AWAY) {
                velocityY = -16;
                velocityX = ((facingRight ? -speed : speed) / 2);
            }
        }

        applyGravity();

        computeHitbox();

        switch (characterType) {
            case 0:
                updateAnimationType0();
                break;
            case 1:
                updateAnimationType1();
                break;
            case 2:
                updateAnimationType2();
                break;
            case 3:
                updateAnimationType3();
                break;
            case 4:
                updateAnimationType4();
                break;
            case 5:
                updateAnimationType5();
                break;
        }

        moveBy(stepX, stepY);

        // Recomputed after moveBy, because loadFrameData ran there for this tick's frame.
        screenX = posX - (facingLeft ? rightOffset : leftOffset);
        screenY = posY + offsetY;

        shiftTrail();

        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
            // frame index at which each character's special attack lands
            byte[] hitFrames = {3, 4, 1, 3, 4, 2};
            // frameIndex has already advanced, so a value n fires on the tick that shows table
            // entry n - 1. For each character that entry is the frame draw decorates with
            // drawStarEffect, such as frame 10 for character 0, so finishAttack restarts the star
            // from step 0 as that frame appears.
            if (frameIndex == hitFrames[characterType]) {
                finishAttack();
            }
        }
    }

    /**
     * Draws one of three 19-pixel rows of image 16, chosen by GameMIDlet.frameCount % 3, with its
     * y lifted height pixels above y.
     */
    private void drawSpark(int x, int y, int layer) {
        int spriteIndex = 16;
        int posY = y - height;
        int offsetWidth = 19 * (GameMIDlet.frameCount % 3);
        int anchor = 36;
        byte transform = 0;
        DrawQueue.addImagePart(spriteIndex, x, posY, 0, offsetWidth, 35, 19, anchor, transform, layer);
    }

    /**
     * Queues this fighter's drawing: the floor shadow, any trail, the body at screenX and screenY
     * on layer 200, then per-character overlays on layer 201 tied to particular frames and states.
     * Several overlay helpers advance their own step counters on each call, so they animate once
     * per draw call.
     */
    public void draw() {
        byte shadowW = shadowData[characterType][frame][1];
        // shadowData column 0 offsets the shadow from the body edge and is mirrored when facing
        // left. For posX 100, width 28, offset 4 and shadow width 20, the left edge is 96 facing
        // right and 100 + 28 + 4 - 20 = 112 facing left.
        int offsetX = facingLeft ? (((posX + width) + shadowData[characterType][frame][0]) - shadowW) : (posX - shadowData[characterType][frame][0]);
        int shadowW2 = shadowW / 2;
        int screenHeight = Tracker.shake + Tracker.screenHeight;
        // The shadow sits 2 pixels above the floor line whatever the fighter's height, and moves
        // with Tracker.shake.
        drawShadow(offsetX + shadowW2, (screenHeight - 45) - 2, shadowW, 10, 200);
        drawTrail();
        drawSprite(screenX, screenY, frame, facingLeft);
        switch (characterType) {
            case 0:
                switch (frame) {
                    case 10:
                        // Frame 10 also appears in character 0's win poses, so the star is limited
                        // to the attack states.
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 28 : 19), screenY - 46, 201);
                        }
                        return;
                    case 11:
                    case 12:
                        // Frame 11 is also the lose pose, so the spark shows only during the guard
                        // break.
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    default:
                        return;
                }
            case 1:
                switch (frame) {
                    case 12:
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 30 : 22), screenY - 40, 201);
                        }
                        return;
                    case 13:
                    case 14:
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    case 37:
                        // Frame 37 gets this extra image in any state.
                        DrawQueue.addImage(9, screenX + (facingLeft ? -44 : 28), screenY + 11, 36, facingLeft ? (byte) 1 : (byte) 0, 201);
                        return;
                    case 39:
                        if (animState == STATE_ATTACK_3) {
                            drawEffectRing(posX + (width / 2), posY - 38, 201);
                        }
                        return;
                    default:
                        return;
                }
            case 2:
                switch (frame) {
                    case 14:
                        if (animState == STATE_ATTACK_2) {
                            drawPair(screenX + (facingLeft ? -51 : 34), screenY + 21, 201, facingLeft);
                        }
                        return;
                    case 28:
                        if (animState == STATE_ATTACK_3) {
                            drawShots(screenX, screenY, 201);
                        }
                        return;
                    case 31:
                    case 32:
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    case 33:
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 25 : 44), screenY - 40, 201);
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                switch (frame) {
                    case 2:
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 16 : 17), screenY - 40, 201);
                        }
                        return;
                    case 30:
                        if (animState == STATE_ATTACK_2) {
                            DrawQueue.addImage(11, screenX + (facingLeft ? -6 : -41), screenY, 36, facingLeft ? (byte) 1 : (byte) 0, 201);
                        }
                        return;
                    case 33:
                    case 34:
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    default:
                        return;
                }
            case 4:
                switch (frame) {
                    case 29:
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 26 : 51), screenY - 40, 201);
                        }
                        return;
                    case 32:
                    case 33:
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    case 34:
                        if (animState == STATE_ATTACK_2) {
                            DrawQueue.addImage(12, screenX + (facingLeft ? -25 : 0), screenY - 9, 36, facingLeft ? (byte) 1 : (byte) 0, 201);
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                switch (frame) {
                    case 28:
                    case 29:
                        if (animState == STATE_GUARD_BREAK) {
                            drawSpark(posX + (width / 2) - 18, posY, 201);
                        }
                        return;
                    case 31:
                        if (animState == STATE_ATTACK_1 || animState == STATE_ATTACK_2 || animState == STATE_ATTACK_3) {
                            drawStarEffect(screenX + (facingLeft ? 35 : 31), screenY - 40, 201);
                        }
                        return;
                    case 32:
                        if (animState == STATE_ATTACK_2) {
                            DrawQueue.addImagePart(13, screenX + (facingLeft ? -19 : 40), screenY - 13, 46 * (GameMIDlet.frameCount % 2), 0, 46, 47, 36, facingLeft ? (byte) 1 : (byte) 0, 201);
                        }
                        return;
                    case 34:
                        // flashCount is -1 once the blast has fired, which stops the flash until
                        // STATE_ATTACK_3 resets it to 0.
                        if (flashCount >= 0) {
                            drawFlash(posX + (width / 2), posY, 201);
                        }
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Draws one step of the flash, 9 pixels lower per step, and on the sixth call fires the blast:
     * two sprites 40 pixels beyond each side of the body centre with power attackPower × 3 = 30,
     * plus the shake timer. Setting flashCount to -1 stops draw and getHitBox from using the flash
     * again.
     */
    public void drawFlash(int x, int y, int layer) {
        DrawQueue.addImagePart(71, x - 48, y - 54 + (flashCount * 9), 0, 21 * (flashCount % 3), 95, 21, 36, (byte) 0, layer);
        this.flashCount++;
        if (this.flashCount == 6) {
            Vector effects;
            int leftX = posX + (width / 2) - 40 - 44;
            int leftY = posY + 2;
            int power = attackPower * 3;
            if (this.side == 0) {
                effects = DuelScreen.effectsRight;
            } else {
                effects = DuelScreen.effectsLeft;
            }
            DuelScreen.addSprite(leftX, leftY, 0, 0, 44, 20, power, 1, effects);

            int rightX = posX + (width / 2) + 40;
            int rightY = posY + 2;
            int power2 = attackPower * 3;
            if (this.side == 0) {
                effects = DuelScreen.effectsRight;
            } else {
                effects = DuelScreen.effectsLeft;
            }
            DuelScreen.addSprite(rightX, rightY, 1, 0, 44, 20, power2, 1, effects);
            Tracker.shakeTimer = 4;
            flashCount = -1;
        }
    }

    /**
     * Draws one of four images from image 34 per call, cycling through shooterOffsets, with the x
     * offset for the current facing.
     */
    public void drawShots(int offsetX, int offsetY, int layer) {
        int x = offsetX - flameOffsets[this.shootIndex][this.facingLeft ? 1 : 0];
        int y = offsetY + flameOffsets[this.shootIndex][3];
        short[] sourceInfo = shooterOffsets[this.shootIndex];
        int anchor = 36;

        byte transform = this.facingLeft ? (byte) 1 : (byte) 0;
        DrawQueue.addImageShorts(34, x, y, sourceInfo, anchor, transform, layer);

        this.shootIndex++;

        if (this.shootIndex >= 4) {
            this.shootIndex = 0;
        }


    }

    /**
     * Draws image 10 twice at the same x: first 51 pixels higher with transform 0 or 1, then at y
     * with transform 2 or 3, each choice following flip.
     */
    public void drawPair(int x, int y, int layer, boolean flip) {
        int spriteIndex = 10;
        int anchor = 36;
        byte transform = flip ? (byte) 1 : (byte) 0;
        DrawQueue.addImage(spriteIndex, x, y - 51, anchor, transform, layer);
        byte transform2 = flip ? (byte) 3 : (byte) 2;
        DrawQueue.addImage(spriteIndex, x, y, anchor, transform2, layer);
    }

    /**
     * Draws one of three 76-pixel columns of image 57, advancing each call, placed 38 left of x
     * and 38 below y.
     */
    public void drawEffectRing(int x, int y, int layer) {
        int spriteIndex = 57;
        int offsetWidth = 76 * this.effectIndex;
        int anchor = 36;
        byte transform = 0;
        DrawQueue.addImagePart(spriteIndex, x - 38, y + 38, offsetWidth, 0, 76, 76, anchor, transform, layer);
        this.effectIndex++;
        if (this.effectIndex >= 3) {
            this.effectIndex = 0;
        }
    }

    /**
     * Reacts to a key press according to the current animState. Idle or walking handles double-tap
     * dashes, jumps and, when standing, bomb specials; in the jump pose fire starts one air
     * attack; in the push state fire counts presses. Other states ignore keys. The AI also calls
     * it with the same codes.
     */
    public void handleKey(int key) {
        switch (animState) {
            case STATE_STAND:
            case STATE_WALK:
                switch (key) {
                    case GameCanvas.KEY_RIGHT:
                    case GameCanvas.KEY_6:
                        // The second press within the 5-tick window dashes toward positive x.
                        // Facing right that is STATE_DASH. Facing left it is STATE_HOP_BACK with a
                        // hop of -12.
                        rightTapCount++;
                        // The window opens only on the first tap; the count is capped at 2, so a
                        // further tap while still idle repeats the dash.
                        if (rightTapCount == 1) comboWindow = 5;
                        rightTapCount = (byte) Math.min(rightTapCount, 2);
                        if (rightTapCount == 2) {
                            setState(!facingLeft ? STATE_DASH : STATE_HOP_BACK);
                            velocityX = speed * 2;
                            if (facingLeft) velocityY = -12;
                        }
                        break;
                    case GameCanvas.KEY_LEFT:
                    case GameCanvas.KEY_4:
                        leftTapCount++;
                        if (leftTapCount == 1) comboWindow = 5;
                        leftTapCount = (byte) Math.min(leftTapCount, 2);
                        if (leftTapCount == 2) {
                            setState(facingLeft ? STATE_DASH : STATE_HOP_BACK);
                            velocityX = -speed * 2;
                            if (!facingLeft) velocityY = -12;
                        }
                        break;
                    // Jumps launch at -30, rising 75 pixels and landing on the tenth tick. The up
                    // key takes its sideways speed from a held direction key, and the two diagonal
                    // keys set it directly.
                    case GameCanvas.KEY_UP:
                    case GameCanvas.KEY_2:
                        airAttackLatch = false;
                        setState(STATE_JUMP);
                        if (GameCanvas.isKeyHeld(GameCanvas.KEY_4) || GameCanvas.isKeyHeld(GameCanvas.KEY_LEFT)) {
                            velocityX = -speed;
                        } else if (GameCanvas.isKeyHeld(GameCanvas.KEY_6) || GameCanvas.isKeyHeld(GameCanvas.KEY_RIGHT)) {
                            velocityX = speed;
                        }
                        velocityY = -30;
                        break;
                    case GameCanvas.KEY_1:
                        airAttackLatch = false;
                        setState(STATE_JUMP);
                        velocityX = -speed;
                        velocityY = -30;
                        break;
                    case GameCanvas.KEY_3:
                        airAttackLatch = false;
                        setState(STATE_JUMP);
                        velocityX = speed;
                        velocityY = -30;
                        break;
                }
                // Specials need the standing state itself, not walking, and a bomb; without one
                // the key does nothing. Each spends one bomb and sets cooldown to 5.
                if (animState == STATE_STAND) {
                    switch (key) {
                        case GameCanvas.KEY_7:
                            if (bombCount > 0) {
                                bombCount--;
                                setState(STATE_ATTACK_1);
                                cooldown = 5;
                            }
                            break;
                        case GameCanvas.KEY_8:
                            if (bombCount > 0) {
                                bombCount--;
                                setState(STATE_ATTACK_2);
                                cooldown = 5;
                            }
                            break;
                        case GameCanvas.KEY_9:
                            if (bombCount > 0) {
                                bombCount--;
                                setState(STATE_ATTACK_3);
                                cooldown = 5;
                            }
                            break;
                    }
                }
                break;
            // airAttackLatch allows one air attack per jump; later presses in the same jump are
            // ignored.
            case STATE_JUMP:
                switch (key) {
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.KEY_5:
                        if (!airAttackLatch) {
                            setState(STATE_AIR_ATTACK);
                            airAttackLatch = true;
                        }
                        return;
                    default:
                        return;
                }
            case STATE_PUSH:
                switch (key) {
                    case GameCanvas.KEY_FIRE:
                    case GameCanvas.KEY_5:
                        pushPresses++;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Three-hit chain: STATE_CHAIN_1, STATE_CHAIN_2, STATE_CHAIN_3, then back to the start. Zeroing
     * animTimer keeps the pending chain reset from firing during the new step. takeDamage also
     * resets attackPhase.
     */
    public void performComboStep() {
        this.velocityX = 0;
        this.animTimer = 0;
        switch (this.attackPhase) {
            case 0:
                this.attackPhase = 1;
                setState(STATE_CHAIN_1);
                return;
            case 1:
                this.attackPhase = 2;
                setState(STATE_CHAIN_2);
                return;
            case 2:
                this.attackPhase = 0;
                setState(STATE_CHAIN_3);
                return;
            default:
                return;
        }
    }

    /**
     * True when guarding, or when walking against facingRight (negative velocity while
     * facingRight, positive otherwise), and a block remains. takeDamage uses the same posture test
     * but handles blocksLeft 0 itself.
     */
    public boolean isBlocking() {
        return (this.animState == STATE_GUARD || (this.animState == STATE_WALK && ((this.facingRight && this.velocityX < 0) || (!this.facingRight && this.velocityX > 0)))) && this.blocksLeft > 0;
    }

    /**
     * Applies a hit. A guarded hit spends one block. Once blocks run out, the hit deals damage and
     * staggers the fighter. An unguarded hit deals damage and reacts as reaction says: 0 stagger
     * (or relaunch if already down), 1 knock-away, 2 and 3 pop up by 16 or 5, 4 and 5 stagger in
     * place, 6 knock-away without push. Health never goes below 0, and reaching 0 always means a
     * knock-away.
     */
    public void takeDamage(int damage, int reaction) {
        disableTrail();
        // A hit can cut short character 0's THROW hover, which turned gravity off.
        this.gravityAccel = 6;
        this.attackPhase = 0;
        // startX lets pushBack hand any push the clamp refused over to the opponent.
        int startX = this.posX;
        if (this.animState == STATE_GUARD || (this.animState == STATE_WALK && ((this.facingRight && this.velocityX < 0) || (!this.facingRight && this.velocityX > 0)))) {
            if (this.blocksLeft > 0) {
                this.blocksLeft--;
                setState(STATE_GUARD);
                // If the fighter was already guarding, refreshState sees no state change and would
                // keep the old frameIndex; zeroing it restarts the 5-tick guard hold on each
                // blocked hit. The stagger branches reset it for the same reason.
                this.frameIndex = 0;
                this.velocityX = 0;
                SoundManager.play(1);
            } else {
                SoundManager.play(0);
                this.health -= damage;
                if (this.health <= 0) {
                    this.health = 0;
                    setState(STATE_KNOCK_AWAY);
                } else {
                    // A guard break refills the blocks to 10 and starts viewport.blackFlashTimer.
                    DuelScreen.viewport.blackFlashTimer = 2;
                    this.blocksLeft = 10;
                    this.velocityX = 0;
                    this.velocityY = 0;
                    setState(STATE_GUARD_BREAK);
                    this.frameIndex = 0;
                }
            }
            pushBack(startX);
        } else {
            SoundManager.play(0);
            this.health -= damage;
            if (this.health <= 0) {
                this.health = 0;
                setState(STATE_KNOCK_AWAY);
            } else {
                // reaction decides how the hit lands when it does not finish the fighter.
                switch (reaction) {
                    case 0:
                        // A fighter already down or flying is relaunched instead of staggered.
                        if (this.animState == STATE_LAND || this.animState == STATE_KNOCK_AWAY) {
                            setState(STATE_KNOCK_AWAY);
                        } else {
                            this.velocityX = 0;
                            this.velocityY = 0;
                            setState(STATE_STAGGER);
                            this.frameIndex = 0;
                        }
                        pushBack(startX);
                        break;
                    case 1:
                        setState(STATE_KNOCK_AWAY);
                        pushBack(startX);
                        break;
                    // Reactions 2 and 3 pop the fighter up, and leaving the floor turns the
                    // stagger into a knock-away in moveBy. Reactions 2 through 6 do not push back.
                    case 2:
                        this.velocityX = 0;
                        this.velocityY = -16;
                        setState(STATE_STAGGER);
                        this.frameIndex = 0;
                        break;
                    case 3:
                        this.velocityX = 0;
                        this.velocityY = -5;
                        setState(STATE_STAGGER);
                        this.frameIndex = 0;
                        break;
                    case 4:
                        this.velocityX = 0;
                        this.velocityY = 0;
                        setState(STATE_STAGGER);
                        this.frameIndex = 0;
                        break;
                    case 5:
                        this.velocityX = 0;
                        this.velocityY = 0;
                        setState(STATE_STAGGER);
                        this.frameIndex = 0;
                        break;
                    case 6:
                        setState(STATE_KNOCK_AWAY);
                        break;
                }
            }
            // Effect type 2 is added only for unguarded hits, at a random point in the central
            // half of the body, with its last argument following facingRight.
            DuelScreen.addFloatingEffect(posX + (width / 4) + randomInt(width / 2) - 12, (posY - randomInt(height / 2)) - (height / 4), 2, facingRight ? 1 : 0);
            this.comboTimer = 20;
            this.hitStreak++;
        }
        // Applies the queued reaction now, including a knock-away launch of -16, so the reaction's
        // first frame is already shown and the boxes match it this tick.
        refreshState();
        // Effect type 0 is added for every hit, guarded or not.
        DuelScreen.addFloatingEffect(posX + (width / 4) + randomInt(width / 2) - 12, (posY - randomInt(height / 2)) - (height / 4), 0, 0);
    }

    /**
     * Moves this fighter twice its speed, 16 pixels, against facingRight, then moves the opponent
     * by whatever the screen clamp refused. Against a wall the offset is -16, posX stays at startX
     * and the opponent moves +16; in the open the opponent moves 0.
     */
    public void pushBack(int startX) {
        int offset = this.facingRight ? -this.speed * 2 : this.speed * 2;
        moveHorizontal(offset);
        DuelScreen.players[this.side == 0 ? 1 : 0].moveHorizontal(this.posX - startX - offset);
    }

    /**
     * Converts a full meter into a bomb and keeps the remainder: 90 + 25 = 115 gives one bomb and
     * 15 left. One call adds at most one bomb, so 50 + 250 leaves 200. With 3 bombs held, the
     * meter stays at threshold - 1, which is 99.
     */
    public void addCharge(int amount) {
        this.ammoCharge += amount;
        if (this.ammoCharge >= this.chargeThreshold) {
            if (this.bombCount < 3) {
                this.bombCount++;
                this.ammoCharge -= this.chargeThreshold;
            } else {
                this.ammoCharge = this.chargeThreshold - 1;
            }
        }
    }

    /**
     * Removes one bomb; with none left, it empties the meter instead.
     */
    public void decayCharge() {
        if (this.bombCount > 0) {
            this.bombCount--;
        } else {
            this.ammoCharge = 0;
        }
    }

    /**
     * Immediate form of the state-switch part of update, without timers or physics. The
     * knock-away launch block must match update.
     */
    public void refreshState() {
        if (animState != nextState) {
            this.animState = nextState;
            this.frameIndex = 0;
            if (this.animState == STATE_KNOCK_AWAY) {
                this.velocityY = -16;
                this.velocityX = ((this.facingRight ? -this.speed : this.speed) / 2);
            }
        }
        // Runs the animation step once, so a state entered here shows its first frame at once and
        // the following update shows the second.
        switch (characterType) {
            case 0:
                updateAnimationType0();
                break;
            case 1:
                updateAnimationType1();
                break;
            case 2:
                updateAnimationType2();
                break;
            case 3:
                updateAnimationType3();
                break;
            case 4:
                updateAnimationType4();
                break;
            case 5:
                updateAnimationType5();
                break;
            default:
        }
        // Nothing moves here, so the boxes are rebuilt at the current position for the new frame.
        loadFrameData(this.frame);
        this.hitBox = getHitBox(characterType, this.frame);
        this.bodyBox = getBodyBox(characterType, this.frame);
        this.screenX = this.posX - (this.facingLeft ? this.rightOffset : this.leftOffset);
        this.screenY = this.posY + this.offsetY;
    }

    /**
     * Returns an idle or walking fighter to standing and stops it; any other state, or an idle
     * fighter with another state queued, is left alone.
     */
    public void stopMoving() {
        if ((this.animState == STATE_STAND || this.animState == STATE_WALK) && (this.nextState == STATE_STAND || this.nextState == STATE_WALK)) {
            setState(STATE_STAND);
            this.velocityX = 0;
        }
    }

    public void loadFrameData(int frameNo) {
        this.leftOffset = positionData[characterType][frameNo][0];
        this.rightOffset = positionData[characterType][frameNo][1];
        this.baseWidth = positionData[characterType][frameNo][2];
        this.offsetY = positionData[characterType][frameNo][3];
    }

    /**
     * Queues each part of a frame on layer 200. Each five-byte record names a source rectangle in
     * spriteRects and places it at x, y; when mirrored, the record's alternate x is used and the
     * low bit of its transform is toggled. A negative frame draws nothing.
     */
    public void drawSprite(int x, int y, int frameNo, boolean mirrored) {
        if (frameNo < 0) {
            return;
        }

        // each part takes 5 bytes: rect index, x, y, mirrored x, transform
        for (int i = 0; i < frameData[characterType][frameNo].length; i += 5) {
            byte mirroredTransform = (byte) (frameData[characterType][frameNo][i + 4] ^ 1);
            // Java bytes are signed, so rectangle indexes and source values above 127 go through
            // toUnsigned; part offsets stay signed so they can be negative.
            int rect = DrawQueue.toUnsigned(frameData[characterType][frameNo][i]);
            int srcX = DrawQueue.toUnsigned(spriteRects[characterType][rect][0]);
            int srcY = DrawQueue.toUnsigned(spriteRects[characterType][rect][1]);
            int srcW = DrawQueue.toUnsigned(spriteRects[characterType][rect][2]);
            int srcH = DrawQueue.toUnsigned(spriteRects[characterType][rect][3]);

            // Column 3 holds the x to use when mirrored, column 1 the normal x.
            int partX = frameData[characterType][frameNo][i + (mirrored ? 3 : 1)];
            int partY = frameData[characterType][frameNo][i + 2];

            byte transform = mirrored ? mirroredTransform : frameData[characterType][frameNo][i + 4];

            DrawQueue.addImagePart(imageId, x + partX, y + partY, srcX, srcY, srcW, srcH, 36, transform, 200);
        }
    }

    /**
     * Queues a filled 0 to 360 arc centred on x, which narrows by 2 pixels and flattens by 1 on
     * odd frame counts to flicker.
     */
    public static void drawShadow(int x, int y, int w, int h, int layer) {
        int flickerW = w + (GameMIDlet.frameCount % 2 == 0 ? 0 : -2);
        int flickerH = h + (GameMIDlet.frameCount % 2 == 0 ? 0 : -1);
        DrawQueue.addRoundRect(DrawQueue.SHAPE_ARC, x - (flickerW / 2), y + (flickerH / 2), flickerW, flickerH, 0, 360, true, 36, 3881787, layer);
    }

    /**
     * Only queues the state. animState, frameIndex and the knock-away launch change on the next
     * update or refreshState, so code right after this call still sees the old animState.
     */
    public void setState(byte state) {
        this.nextState = state;
        this.animationLocked = false;
    }

    /**
     * update calls it on each special's hit frame: it restarts the star effect and sets
     * viewport.hitTimer to 6.
     */
    public void finishAttack() {
        this.effectStep = 0;
        DuelScreen.viewport.hitTimer = 6;
    }

    /**
     * Steps 0 to 4 draw the star built by drawPartFrames, step 5 draws nothing, and then the cycle
     * restarts; each call advances one step.
     */
    public void drawStarEffect(int x, int y, int layer) {
        if (this.effectStep < 5) {
            drawPartFrames(x - effectFrames[this.effectStep][0], y + effectFrames[this.effectStep][3], this.effectStep, layer);
        }
        this.effectStep++;
        if (this.effectStep >= 6) {
            this.effectStep = 0;
        }
    }

    /**
     * Builds the record list for one star step and queues each part from image 76 on the given
     * layer. frameIndex must be 0 to 4, which drawStarEffect ensures.
     */
    public void drawPartFrames(int offsetX, int offsetY, int frameIndex, int zIndex) {
        short[] frameSequence = null;

        // each part takes 5 values: part index, x, y, unused, flip
        switch (frameIndex) {
            case 0:
                frameSequence = new short[]{
                        0, 0, 0, 76, 0, 0, 76, 0, 0, 1
                };
                break;
            case 1:
                frameSequence = new short[]{
                        1, 0, 0, 60, 0, 1, 60, 0, 0, 1
                };
                break;
            case 2:
                frameSequence = new short[]{
                        2, 0, 0, 64, 0, 2, 64, 0, 0, 1
                };
                break;
            case 3:
                frameSequence = new short[]{
                        3, 52, -48, 96, 0, 8, 93, -113, 96, 0, 8, 93, 0, 96,
                        0, 4, 0, -71, 150, 0, 3, 95, -48, 53, 1, 8, 95, -113,
                        94, 1, 8, 95, 0, 94, 1, 4, 150, -73, 0, 1
                };
                break;
            case 4:
                frameSequence = new short[]{
                        6, 94, -154, 95, 0, 6, 94, 0, 95, 0, 5, 0, -83,
                        174, 0, 5, 174, -85, 0, 0
                };
                break;

        }
        // Records are five values long, so the loop steps by 5 through the list.
        for (int i = 0; i < frameSequence.length; i += 5) {

            int x = offsetX + frameSequence[i + 1];

            int y = offsetY + frameSequence[i + 2];

            short[] frame = partSources[frameSequence[i]];

            int anchor = 36;

            int flip = frameSequence[i + 4];
            // Any non-zero flip value becomes transform 1.
            flip = (flip == 0) ? 0 : 1;

            int layer = zIndex;
            DrawQueue.addImageShorts(76, x, y, frame, anchor, (byte) flip, layer);
        }
    }

    /**
     * AI tick for this fighter against opponent. aiChances is indexed by DuelScreen.difficulty,
     * which must be 0 to 2. Column 0 is the chance of an air attack, column 1 the chance of
     * holding back when an attack could land, column 2 the chance of spending a bomb, and column 3
     * the chance of guarding. Row 0 holds back 80% of the time, row 2 only 20%.
     */
    public void updateAI(Fighter opponent) {
        // After a decision the AI waits thinkDelay ticks, which chooseAction sets to 5.
        if (thinkDelay > 0) {
            thinkDelay--;
            return;
        }
        switch (animState) {
            case STATE_STAND:
            case STATE_WALK:
                // Guard check: with the difficulty's chance, the fighter guards if the opponent
                // has an active attack box overlapping its own body widened by 5 pixels on each
                // side.
                if ((randomInt(100) < aiChances[DuelScreen.difficulty][CHANCE_GUARD])
                        && opponent.hitBox[2] != 0
                        && DrawQueue.overlaps(bodyBox[0] - 5,
                        bodyBox[1], bodyBox[2] + 10, bodyBox[3],
                        opponent.hitBox[0], opponent.hitBox[1],
                        opponent.hitBox[2], opponent.hitBox[3])) {
                    // When behind or level on health it guards only while DuelScreen.countdown is
                    // above 30; when ahead it guards whenever the check passes.
                    if (health <= opponent.health) {
                        if (DuelScreen.countdown > 30) {
                            enterGuard();
                        }
                    } else {
                        enterGuard();
                    }
                    return;
                }
                // Attack slots that would reach the opponent now, or null when none would.
                byte[] validAttacks = collectHitSlots(opponent);
                if (validAttacks == null) {
                    chooseAction(opponent);
                } else if (randomInt(100) >= aiChances[DuelScreen.difficulty][CHANCE_HOLD_BACK]) {
                    byte hitSlot = validAttacks[randomInt(validAttacks.length)];
                    // Slot 0 is the plain chain and is used whenever drawn; specials need a second
                    // roll under the bomb chance, and otherwise the AI moves instead.
                    if (hitSlot == 0) {
                        performAction(hitSlot);
                    } else if (randomInt(100) < aiChances[DuelScreen.difficulty][CHANCE_BOMB]) {
                        performAction(hitSlot);
                    } else {
                        chooseAction(opponent);
                    }
                } else {
                    chooseAction(opponent);
                }
                return;
            case STATE_JUMP:

                // For each character, the frame in its STATE_AIR_ATTACK table that carries a hit box.
                // Its box is tested at the current position to see whether the air attack would
                // reach.
                byte[] frames = {17, 18, 11, 11, 10, 4};
                int currentFrame = frames[characterType];
                short[] currentHitBox = getHitBox(characterType, currentFrame);

                if (DrawQueue.overlaps(currentHitBox[0], currentHitBox[1], currentHitBox[2], currentHitBox[3],
                        opponent.bodyBox[0], opponent.bodyBox[1], opponent.bodyBox[2], opponent.bodyBox[3])) {
                    if (randomInt(100) < aiChances[DuelScreen.difficulty][CHANCE_AIR_ATTACK]) {
                        // Pressing 53 in the jump pose goes through handleKey, so airAttackLatch
                        // still limits this to one per jump.
                        handleKey(GameCanvas.KEY_5);
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Tests each of the character's four preset attack boxes in hitBoxes, placed at the current
     * position and facing, against the opponent's body box. Slot 0 counts whenever it overlaps,
     * slots 1 to 3 only while a bomb is held. Returns the overlapping slots in order, or null if
     * none.
     */
    public byte[] collectHitSlots(Fighter opponent) {
        byte[] hitSlots = new byte[4];
        int count = 0;

        for (int i = 0; i < hitBoxes[characterType].length; i++) {
            // Facing left, the box is mirrored from the body's right edge. For posX 100, width 28
            // and box {28, -3, 51, 24}, x is 128 facing right and 100 + 28 - 28 - 51 = 49 facing
            // left.
            int hitBoxWorldX = facingLeft ?
                    posX + width - hitBoxes[characterType][i][0] - hitBoxes[characterType][i][2] :
                    posX + hitBoxes[characterType][i][0];

            int hitBoxWorldY = posY + hitBoxes[characterType][i][1];

            int hitBoxWidth = hitBoxes[characterType][i][2];
            int hitBoxHeight = hitBoxes[characterType][i][3];

            int opponentBodyX = opponent.bodyBox[0];
            int opponentBodyY = opponent.bodyBox[1];
            int opponentBodyWidth = opponent.bodyBox[2];
            int opponentBodyHeight = opponent.bodyBox[3];

            boolean isColliding = DrawQueue.overlaps(
                    hitBoxWorldX,
                    hitBoxWorldY,
                    hitBoxWidth,
                    hitBoxHeight,
                    opponentBodyX,
                    opponentBodyY,
                    opponentBodyWidth,
                    opponentBodyHeight
            );

            if (isColliding && (i == 0 || bombCount > 0)) {
                hitSlots[count++] = (byte) i;
            }
        }

        if (count > 0) {
            byte[] validHitSlots = new byte[count];
            for (int i = 0; i < count; i++) {
                validHitSlots[i] = hitSlots[i];
            }
            return validHitSlots;
        }

        return null;
    }

    public void idle() {
        setState(STATE_STAND);
        velocityX = 0;
    }

    /**
     * Slot 0 runs the chain directly; slots 1 to 3 press the matching special key through
     * handleKey, which acts only when the fighter is standing and holds a bomb.
     */
    public void performAction(int action) {
        switch (action) {
            case 0:
                performComboStep();
                return;
            case 1:
                handleKey(GameCanvas.KEY_7);
                return;
            case 2:
                handleKey(GameCanvas.KEY_8);
                return;
            case 3:
                handleKey(GameCanvas.KEY_9);
                return;
            default:
                return;
        }
    }

    /**
     * Queues the guard and stops all motion.
     */
    public void enterGuard() {
        setState(STATE_GUARD);
        velocityX = 0;
        velocityY = 0;
    }

    /**
     * Movement choice for an idle or walking fighter: 10% stand, 30% chooseActionB, 60%
     * chooseActionA, then a 5-tick pause before deciding again.
     */
    public void chooseAction(Fighter opponent) {
        switch (animState) {
            case 0:
            case 1:
                velocityX = 0;
                velocityY = 0;
                int r = randomInt(100);
                if (r < 10) {
                    idle();
                } else if (r < 40) {
                    chooseActionB(opponent);
                } else {
                    chooseActionA(opponent);
                }
                thinkDelay = 5;
                return;
            default:
                return;
        }
    }

    /**
     * Moves in the facingRight direction: 60% walk at speed, 20% dash at twice speed, 20% a jump
     * key through handleKey.
     */
    public void chooseActionA(Fighter opponent) {
        int r = randomInt(100);
        if (r < 60) {
            int s = (this.facingRight) ? this.speed : (-this.speed);
            setState(STATE_WALK);
            this.velocityX = s;
        } else if (r < 80) {
            int s2 = (this.facingRight) ? this.speed : (-this.speed);
            setState(STATE_DASH);
            this.velocityX = 2 * s2;
        } else {
            // 51 and 49 are raw key codes; handleKey treats them like presses of whichever key
            // constants equal them.
            handleKey(this.facingRight ? 51 : 49);
        }
    }

    /**
     * Moves against facingRight: 60% walk at speed, 20% hop back at twice speed with a -12 hop,
     * 20% the other raw jump key.
     */
    public void chooseActionB(Fighter opponent) {
        int r = randomInt(100);
        if (r < 60) {
            int s = (this.facingRight ? -this.speed : this.speed);
            setState(STATE_WALK);
            this.velocityX = s;
        } else if (r < 80) {
            int s2 = (this.facingRight ? -this.speed : this.speed);
            setState(STATE_HOP_BACK);
            this.velocityX = 2 * s2;
            this.velocityY = -12;
        } else {
            handleKey(this.facingRight ? 49 : 51);
        }
    }

    /**
     * Shifting out the sign bit keeps the value non-negative, so the result lies from 0 to bound -
     * 1; bound must be positive.
     */
    public static int randomInt(int bound) {
        return (DuelScreen.randomSource.nextInt() >>> 1) % bound;
    }

    /**
     * Returns the world attack box for the given frame as {x, y, w, h}. Offsets are per character
     * and frame; unlisted frames keep {0, 0, 0, 0}, which still yields a position but zero size.
     * Some frames count only in a given state read from this fighter's animState, and placement
     * uses its posX, width and facingLeft even when the frame is not the one shown.
     */
    public short[] getHitBox(int characterType, int frame) {

        short[] hitBox = {0, 0, 0, 0};

        switch (characterType) {
            case 0:
                switch (frame) {
                    case 17:
                        hitBox = new short[]{37, 5, 40, 22};
                        break;

                    case 19:
                        // Frame 19 is also the dash pose of STATE_DASH, which must not hit.
                        if (animState != STATE_DASH) {
                            hitBox = new short[]{8, 0, 30, 42};
                        }
                        break;

                    case 29:
                        hitBox = new short[]{28, -11, 63, 15};
                        break;

                    case 34:
                        hitBox = new short[]{28, -13, 63, 17};
                        break;
                    case 23:
                        hitBox = new short[]{28, -3, 51, 24};
                        break;
                }
                break;

            case 1:
                switch (frame) {
                    case 18:
                        hitBox = new short[]{26, -7, 26, 24};
                        break;

                    case 25:
                        hitBox = new short[]{26, -13, 28, 24};
                        break;

                    case 28:
                        hitBox = new short[]{-19, -17, 62, 31};
                        break;

                    case 32:
                        hitBox = new short[]{26, 0, 52, 52};
                        break;
                    // Frame 37 hits only in the second special; frame 39, which also appears in
                    // the first special, hits only in the third.
                    case 37:
                        if (animState == STATE_ATTACK_2) {
                            hitBox = new short[]{26, 0, 54, 40};
                            break;
                        }
                        break;
                    case 39:
                        if (animState == STATE_ATTACK_3) {
                            hitBox = new short[]{-25, 0, 76, 76};
                            break;
                        }
                        break;
                }
                break;

            case 2:
                switch (frame) {
                    case 11:
                        hitBox = new short[]{28, -4, 33, 51};
                        break;

                    case 18:
                        hitBox = new short[]{28, -12, 32, 41};
                        break;

                    case 28:
                        if (animState == STATE_ATTACK_3) {
                            hitBox = new short[]{28, 10, 80, 30};
                            break;
                        }
                        break;
                    case 21:
                        hitBox = new short[]{28, -15, 42, 13};
                        break;

                    case 25:
                        hitBox = new short[]{28, 0, 40, 55};
                        break;

                    case 14:
                        if (animState == STATE_ATTACK_2) {
                            hitBox = new short[]{28, 10, 50, 40};
                            break;
                        }
                        break;
                }
                break;

            case 3:
                switch (frame) {
                    case 11:
                        hitBox = new short[]{24, -16, 30, 42};
                        break;

                    case 20:
                        hitBox = new short[]{24, -10, 47, 9};
                        break;

                    case 23:
                        hitBox = new short[]{24, -17, 45, 46};
                        break;
                    case 17:
                        hitBox = new short[]{24, -10, 31, 40};
                        break;
                    case 30:
                        if (animState == STATE_ATTACK_2) {
                            hitBox = new short[]{0, 0, 55, 25};
                            break;
                        }
                        break;
                }
                break;

            case 4:
                switch (frame) {
                    case 10:
                        hitBox = new short[]{24, -7, 24, 46};
                        break;

                    case 19:
                        hitBox = new short[]{24, -16, 46, 19};
                        break;
                    case 15:
                        hitBox = new short[]{24, -18, 50, 9};
                        break;

                    case 23:
                        hitBox = new short[]{24, -21, 44, 20};
                        break;
                    case 34:
                        if (animState == STATE_ATTACK_2) {
                            hitBox = new short[]{24, -13, 42, 33};
                            break;
                        }
                        break;
                }
                break;

            case 5:
                switch (frame) {
                    case 4:
                        hitBox = new short[]{0, -9, 53, 38};
                        break;

                    case 20:
                        hitBox = new short[]{24, -17, 41, 27};
                        break;

                    case 16:
                        hitBox = new short[]{24, -13, 50, 11};
                        break;
                    case 23:
                        hitBox = new short[]{24, -23, 40, 52};
                        break;
                    case 32:
                        if (animState == STATE_ATTACK_2) {
                            hitBox = new short[]{24, -13, 49, 48};
                            break;
                        }
                        break;
                    // The blast frame hits only while drawFlash has not yet fired its sprites.
                    case 34:
                        if (flashCount >= 0) {
                            hitBox = new short[]{-48, 0, 96, 54};
                            break;
                        }
                        break;
                }
                break;

        }

        // Facing left mirrors the box around the body as posX + width - offset - w. Character 0's
        // frame 17 box at posX 100 gives x 137 facing right and 51 facing left.
        int x = facingLeft ? posX + width - hitBox[0] - hitBox[2] : posX + hitBox[0];
        int y = posY + hitBox[1];
        int w = hitBox[2];
        int h = hitBox[3];

        return new short[]{(short) x, (short) y, (short) w, (short) h};
    }

    /**
     * World body box for the frame from hitboxData, placed and mirrored in the same way as
     * getHitBox.
     */
    public short[] getBodyBox(int characterType, int frame) {
        byte[] hitboxData = Fighter.hitboxData[characterType][frame];

        short offsetX = hitboxData[0];
        short offsetY = hitboxData[1];

        int x = facingLeft ?
                posX + width - offsetX - hitboxData[2] :
                posX + offsetX;
        int y = posY + offsetY;
        int w = hitboxData[2];
        int h = hitboxData[3];

        return new short[]{(short) x, (short) y, (short) w, (short) h};
    }
}
