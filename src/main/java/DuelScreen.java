/*
 * Runs one two-fighter duel. updatePhase advances a phase machine each frame: intro walk-in, READY
 * banner, play, the win pose and round over. render queues fighters, effects, the clash flag, the
 * HUD and the phase banners into DrawQueue. Fighters, phase fields, the countdown, the effect
 * vectors and viewport are static and shared by all methods. setNextPhase only records a request,
 * which updatePhase applies at the start of its next call. onStateChanged(1) must build the
 * fighters before onStateChanged(2) starts a round. The class also stores unlock progress in the
 * record store "SG" and builds alternate outfits by rewriting PNG palette colours.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DuelScreen {

    /**
     * Takes whatever GameCanvas.instance holds at the moment this object is constructed.
     */
    GameCanvas canvas = GameCanvas.instance;
    static Random randomSource = new Random();
    /**
     * Created by the constructor but read by the static advanceEffects, so a DuelScreen must exist
     * before any effect list is advanced.
     */
    static Tracker viewport;
    /**
     * Index 0 receives key input in onKeyPressed; index 1 is moved by updateAI unless
     * canvas.battleMode is 2. Both are filled by onStateChanged(1).
     */
    static Fighter[] players = new Fighter[2];
    /**
     * Saved and loaded row-major as 36 ints by saveProgress/loadProgress; drawRoundEnd sets column
     * 0 of the row after the winner's characterType.
     */
    static int[][] unlocks = new int[6][6];

    static {
        // Column 0 of row 0 is set before any save is read, so that entry is 1 even with no stored
        // progress.
        unlocks[0][0] = 1;
    }
	/**
	 * Values matched by the switches in updatePhase, render and onKeyPressed.
	 */
	public static final byte PHASE_INTRO = 0,
                             PHASE_READY = 1,
                             PHASE_PLAY = 2,
                             PHASE_POSE = 3,
                             PHASE_SETTLE = 6,
                             PHASE_ROUND_OVER = 7;
    /**
     * The phase currently acted on; it only changes inside updatePhase, copied from pendingPhase.
     */
    static byte phase = PHASE_INTRO;
    /**
     * Written by setNextPhase; updatePhase compares it with phase on its next call.
     */
    static byte pendingPhase = PHASE_INTRO;
    /**
     * Receives the outgoing phase whenever updatePhase switches.
     */
    static byte previousPhase = PHASE_INTRO;
    /**
     * Set to 990 by startRound and decremented once per unfrozen play frame; the HUD divides by
     * 10, so 990 shows 99.
     */
    static int countdown;
    /**
     * Indexes the three-entry aiPressCounts table in tickClashTimer.
     */
    static int difficulty = 1;
    /**
     * Reset to 0 by setNextPhase; drawRoundIntro counts it to 20 and drawRoundEnd waits until it
     * passes 20.
     */
    static byte frameCounter;
    /**
     * Non-zero while a clash is running; render draws the flag and updatePhase calls
     * tickClashTimer instead of resolving hits.
     */
    public int clashTimer = 0;
    /**
     * Clash centre in track coordinates; handleClash sets it, and render draws the flag there.
     */
    int midX;
	public static final int BANNER_Y = 60;
    public static final byte SIDE_LEFT = 0, SIDE_RIGHT = 1;
    /**
     * Frame counter for playIntroSequence, reset to 0 by startRound.
     */
    int introStep;
    /**
     * Round index used to pick the 32 px digit cell in drawRoundIntro; drawRoundEnd increments it,
     * and onStateChanged(2) resets it per match.
     */
    static int roundCount;
    /**
     * Two source rects of image 80, alternated by GameMIDlet.frameCount % 2 to animate the clash
     * flag.
     */
    byte[][] flagRects = {{0, 0, 41, 25}, {0, 25, 41, 16}};
    /**
     * Source rects in image 32. drawHud reads entries 0, 1, 7 and 8 through addImageShorts; the
     * others repeat coordinates drawHud passes as literals.
     */
    short[][] hudRects = {{0, 0, 120, 35}, {0, 35, 120, 17}, {0, 52, 96, 4}, {0, 56, 96, 4}, {15, 61, 71, 6}, {15, 67, 58, 4}, {15, 71, 58, 4}, {115, 71, 5, 4}, {0, 61, 14, 14}};
    /**
     * Each element is an int[10]: x, y, side, speed or chain generation, width, height, damage,
     * type, frame, spent flag. checkProjectileHits tests effectsRight against players[1] and
     * effectsLeft against players[0].
     */
    static Vector effectsRight = new Vector(), effectsLeft = new Vector();
    /**
     * Source rects of image 69, indexed by the frame of a type 2 effect.
     */
    static byte[][] bubbleRects = {{11, 0, 34, 16}, {0, 16, 50, 74}, {50, 0, 47, 100}, {97, 0, 53, 100}};
    /**
     * Source rects of image 8, shared by drawStack and by kind 3 floating effects.
     */
    static byte[][] spriteRects = {{0, 0, 44, 21}, {0, 21, 44, 26}, {0, 48, 27, 21}, {29, 48, 27, 26}, {45, 0, 13, 21}, {45, 21, 13, 26}, {57, 48, 3, 26}, {61, 53, 44, 24}, {61, 0, 84, 53}, {0, 75, 48, 36}, {49, 78, 60, 30}, {111, 85, 56, 23}};
    /**
     * Source rects of image 84 for type 6 effects, picked by frame % 5.
     */
    static byte[][] rockRects = {{0, 0, 35, 31}, {0, 31, 33, 63}, {35, 0, 33, 104}, {110, 0, 38, 120}, {68, 0, 42, 120}};
	/**
	 * Animation codes; updatePhase and the hit code compare animState against Fighter's own STATE_
	 * constants.
	 */
	public static final byte ANIM_IDLE = 0, ANIM_WALK = 1,
							 ANIM_AIM = 2, ANIM_FIRE = 3,
							 ANIM_HIT = 4;
	/**
	 * Elements are int[5]: x, y, frame, kind, flip. They are added by addFloatingEffect and aged
	 * and removed only by drawFloatingEffects.
	 */
	public static java.util.Vector floatingEffects = new java.util.Vector();
    RecordStore recordStore;
    /**
     * One entry per characterType, as chosen by applyOutfit. Row 0 holds source RGB colours and
     * row 1 holds their replacements at the same positions.
     */
    private static int[][][] palettes = {{{9697791, 3970469, 7244524, 5004956}, {16711552, 16773198, 16760398, 11105046}}, {{16232646, 13963023, 8781824, 16232646, 13591439, 9579867}, {7713791, 1663935, 12653, 11907319, 6514383, 2962578}}, {{12095231, 7027643, 3281003}, {10944398, 5618491, 2321168}}, {{9934743, 7500402, 4671303}, {13450043, 10168103, 5901838}}, {{16503607, 14846220, 14167044, 10496012, 5509121}, {16777215, 10790052, 4749022, 2838690, 1583959}}, {{11568639, 4591532, 2293859}, {15269507, 9546765, 5267968}}};
    /**
     * Lookup table for crc32, one entry per byte value, filled by the static block below.
     */
    static int[] crcTable;

	static {
		// For each byte value the loop shifts right eight times, XOR-ing in the constant whenever
		// the bit shifted out is 1. This is the usual byte-at-a-time table for the reflected CRC
		// used by crc32.
		crcTable = new int[256];
		for (int m = 0; m < 256; m++) {
			int accumulator = m;
			int t = 8;
			while (--t >= 0)
				if ((accumulator & 1) != 0)
					accumulator = (accumulator >>> 1) ^ -306674912;
				else
					accumulator >>>= 1;
			crcTable[m] = accumulator;
		}
	}

    public DuelScreen() {
        // Each construction replaces the shared static viewport with a new one bound to this
        // instance.
        viewport = new Tracker(240, 320, this);
    }

    public void onIdle(int dt) {}

    /**
     * The HUD shows one icon per round win and drawRoundEnd ends the match at 2 roundWins.
     */
    public void checkRoundEnd() {
        // Knockout branch. The side with more health wins the round, so a double knockout with
        // equal health credits players[1].
        if (players[0].health <= 0 || players[1].health <= 0) {
            setNextPhase(PHASE_ROUND_OVER);
            // A red flash and a GameMIDlet.roundDelay of 200 begin the round-over sequence;
            // updatePhase then waits in PHASE_ROUND_OVER for the fighters to land.
            viewport.redFlashTimer = 10;
            GameMIDlet.roundDelay = 200;
            if (players[0].health > players[1].health) ++players[0].roundWins;
            else ++players[1].roundWins;
        } else if (countdown <= 0 && players[0].posY == 320 - 45 && players[1].posY == 320 - 45) {
            // Time-out branch. It fires only when both fighters rest at y 275 (320 − 45), so while
            // either is airborne the check repeats on later frames. Velocities are zeroed so the
            // pose is held still.
            players[0].velocityX = 0;
            players[0].velocityY = 0;
            players[1].velocityX = 0;
            players[1].velocityY = 0;
            // Equal health on time-out also goes to players[1], matching the knockout branch.
            if (players[0].health > players[1].health) {
                players[0].setState(Fighter.STATE_WIN);
                players[1].setState(Fighter.STATE_LOSE);
            } else {
                players[1].setState(Fighter.STATE_WIN);
                players[0].setState(Fighter.STATE_LOSE);
            }
            if (players[0].health > players[1].health) ++players[0].roundWins;
            else ++players[1].roundWins;
            // PHASE_POSE makes render call drawRoundEnd, which tallies the match after 20 frames.
            setNextPhase(PHASE_POSE);
        }
    }

    /**
     * State 1 builds fighters from canvas.pickedPair and outfits them. State 2 starts a match at
     * round 0, using those fighters. State 0 drops queued images and all effect lists before a
     * garbage collection.
     */
    public void onStateChanged(int state) {
        switch (state) {
            case 1:
                for (int j = 0; j < 2; ++j) players[j] = new Fighter(this, this.canvas.pickedPair[j], j);
                assignSprites();
                break;
            case 2:
                roundCount = 0;
                startRound();
                break;
            case 0:
                DrawQueue.clearAllImages();
                floatingEffects.removeAllElements();
                effectsRight.removeAllElements();
                effectsLeft.removeAllElements();
                System.gc();
                break;
        }
    }

    public void assignSprites() {
        applyOutfit(players[0], this.canvas.outfit);
        // In a mirror match, players[1] takes the other outfit (1 − outfit) so the two look
        // different; otherwise it takes outfit 0.
        if (players[1].characterType == players[0].characterType) applyOutfit(players[1], 1 - this.canvas.outfit);
        else applyOutfit(players[1], 0);
    }

    private void applyOutfit(Fighter player, int variant) {
        // Variant 0 uses the stock image ids 45..50 by characterType. Variant 1 stores a
        // recoloured copy of the stock image under ids 85..90, using palette row characterType.
        // Any other variant leaves imageId unchanged.
        byte[] sprites = { 45,46,47,48,49,50 };
        byte[] altSprites = { 85,86,87,88,89,90 };
        switch (variant) {
            case 0:
                player.imageId = sprites[player.characterType];
                DrawQueue.getImage(player.imageId);
                break;
            case 1:
                player.imageId = altSprites[player.characterType];
                // loadImage returns null on any failure, and that null is what setImage receives.
                DrawQueue.setImage(loadImage(sprites[player.characterType], player.characterType), player.imageId);
        }
    }

    public void onKeyPressed(int keyCode) {
        // Keys act only in PHASE_PLAY and only while countdown is positive, so once time runs out
        // even the soft keys are ignored.
        switch (phase) {
            case PHASE_PLAY:
                if (countdown <= 0) return;
                players[0].handleKey(keyCode);
                switch (keyCode) {
                    case GameCanvas.KEY_SOFT_RIGHT:
                        GameCanvas.setState(GameCanvas.STATE_PAUSED);
                        break;
                    case GameCanvas.KEY_SOFT_LEFT:
                        GameCanvas.setState(GameCanvas.STATE_BATTLE_PANEL);
                }
        }
    }

    public void onPointerReleased(int direction) {
        // The direction argument is ignored; releasing always stops players[0].
        players[0].stopMoving();
    }

    public boolean handleClash() {
        // A clash needs both fighters in STATE_CHAIN_1 with centres less than 60 px apart; for
        // example, centres at 100 and 150 (50 apart) start one.
        if (players[0].animState == Fighter.STATE_CHAIN_1 && players[1].animState == Fighter.STATE_CHAIN_1 && Math.abs(players[0].posX + players[0].width / 2 - players[1].posX - players[1].width / 2) < 60) {
            players[0].setState(Fighter.STATE_PUSH);
            players[1].setState(Fighter.STATE_PUSH);
            players[0].pushPresses = 0;
            players[1].pushPresses = 0;
            // Averaging the centres and clamping to [50, trackLength − 50] keeps both placed
            // fighters on the track; centres at 30 and 60 give 45, raised to 50.
            midX = (players[0].posX + players[0].width / 2 + players[1].posX + players[1].width / 2) / 2;
            midX = Math.max(50, midX);
            midX = Math.min(Tracker.trackLength - 50, midX);
            // Equal posX gives false for players[0] and true for players[1], so the two are always
            // put on opposite sides of midX.
            placePlayer(midX, players[0], players[0].posX < players[1].posX);
            placePlayer(midX, players[1], players[1].posX <= players[0].posX);
            // For 30 frames hits are not resolved. tickClashTimer then decides the clash.
            clashTimer = 30;
            viewport.blackFlashTimer = 2;
            canvas.sound.play(1);
            return true;
        }
        return false;
    }

    public void placePlayer(int centerX, Fighter player, boolean onLeftSide) {
        // Per-characterType distance from midX to the fighter's centre. For characterType 0,
        // centerX 120 and width 40, the left placement gives posX 120 − 30 − 20 = 70, a centre at
        // 90.
        byte[] halfSpacing = {30, 22, 26, 23, 20, 26};
        if (onLeftSide) {
            player.posX = centerX - halfSpacing[player.characterType] - player.width / 2;
            player.facingLeft = false;
        } else {
            player.posX = centerX + halfSpacing[player.characterType] - player.width / 2;
            player.facingLeft = true;
        }
    }

    public void tickClashTimer() {
        // The clash is decided only on the call that brings clashTimer to 0.
        if (--clashTimer > 0) return;
        // players[1]'s count is overwritten with a fixed target, so at difficulty 1 players[0]
        // needs 16 presses to win.
        byte[] aiPressCounts = {10, 15, 20};
        // difficulty must be 0..2 to index this table.
        players[1].pushPresses = aiPressCounts[difficulty];
        // A tie in the press count goes to player 1.
        if (players[0].pushPresses > players[1].pushPresses) {
            players[0].setState(Fighter.STATE_STAND);
            players[1].setState(Fighter.STATE_GUARD_BREAK);
            players[1].decayCharge();
        } else {
            players[1].setState(Fighter.STATE_STAND);
            players[0].setState(Fighter.STATE_GUARD_BREAK);
            players[0].decayCharge();
        }
    }

    public void resolveHit(Fighter defender, Fighter attacker) {
        // No hit when the attacker's hitBox width is 0, the defender's cooldown is non-zero, the
        // x/y/w/h boxes don't overlap, or the attacker is already locked for this swing.
        if (attacker.hitBox[2] == 0 || defender.cooldown != 0 || !DrawQueue.overlaps(defender.bodyBox[0], defender.bodyBox[1], defender.bodyBox[2], defender.bodyBox[3], attacker.hitBox[0], attacker.hitBox[1], attacker.hitBox[2], attacker.hitBox[3]) || attacker.animationLocked) return;
        // Locking the three chain states lets each chain swing land at most once through this
        // method.
        if (attacker.animState == Fighter.STATE_CHAIN_1 || attacker.animState == Fighter.STATE_CHAIN_2 || attacker.animState == Fighter.STATE_CHAIN_3) attacker.animationLocked = true;
        // Reaction code passed to takeDamage; it stays 0 unless a case below sets it.
        int reaction = 0;
        switch (attacker.animState) {
            // State 9. For characterType 0 it is a grab: blocked, the attacker hops back and up;
            // unblocked, the defender is paused 30 frames and the attacker throws.
            case 9:
                switch (attacker.characterType) {
                    case 0:
                        if (defender.isBlocking()) {
                            attacker.setState(Fighter.STATE_HOP_BACK);
                            // Moves against the facing direction: facing left with speed 4 gives
                            // velocityX +8.
                            attacker.velocityX = 2 * (attacker.facingLeft ? attacker.speed : -attacker.speed);
                            attacker.velocityY = -12;
                        } else {
                            attacker.ignoreWalls = true;
                            defender.pauseTimer = 30;
                            attacker.setState(Fighter.STATE_THROW);
                            // After the blocked branch reaction is still 0, and the code below
                            // still calls takeDamage with the full attackPower.
                            reaction = 5;
                        }
                        viewport.blackFlashTimer = 3;
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        reaction = 6;
                        viewport.blackFlashTimer = 3;
                }
                break;
            // State 10 sets reaction 3 for characterTypes 1, 2 and 5, with a black flash for 2 and
            // 5; other types keep 0.
            case 10:
                switch (attacker.characterType) {
                    case 1:
                        reaction = 3;
                        break;
                    case 2:
                        reaction = 3;
                        viewport.blackFlashTimer = 3;
                        break;
                    case 5:
                        reaction = 3;
                        viewport.blackFlashTimer = 3;
                }
                break;
            // State 17 always gives reaction 1 and state 22 reaction 5, whatever the character.
            case 17:
                reaction = 1;
                break;
            case 22:
                viewport.blackFlashTimer = 3;
                reaction = 5;
        }
        // The defender takes the attacker's attackPower. The struck side gets 7 charge and the
        // striker 5.
        defender.takeDamage(attacker.attackPower, reaction);
        defender.addCharge(7);
        attacker.addCharge(5);
    }

    /**
     * Each list is walked from the end, and spent entries ([9] == 1) are skipped. Cooldown is
     * checked once before each loop, so every overlapping projectile in the same frame deals
     * damage.
     */
    public void checkProjectileHits() {
        if (players[1].cooldown == 0) {
            for (int k = effectsRight.size() - 1; k >= 0; --k) {
                int[] projectile = (int[]) effectsRight.elementAt(k);
                if (projectile[9] == 1) continue;
                if (DrawQueue.overlaps(projectile[0], projectile[1], projectile[4], projectile[5], players[1].bodyBox[0], players[1].bodyBox[1], players[1].bodyBox[2], players[1].bodyBox[3])) {
                    players[1].takeDamage(projectile[6], 6);
                    // Type 4 is never marked spent; it is moved so its x is 48 px left of the
                    // defender's centre. Other types are spent after one hit.
                    if (projectile[7] == 4) projectile[0] = players[1].posX + players[1].width / 2 - 48;
                    else projectile[9] = 1;
                    // The owner of the projectile gains 5 charge and the struck fighter 7,
                    // matching resolveHit.
                    players[0].addCharge(5);
                    players[1].addCharge(7);
                }
            }
        }
        if (players[0].cooldown != 0) return;
        for (int j = effectsLeft.size() - 1; j >= 0; --j) {
            int[] projectile = (int[]) effectsLeft.elementAt(j);
            if (projectile[9] == 1) continue;
            if (DrawQueue.overlaps(projectile[0], projectile[1], projectile[4], projectile[5], players[0].bodyBox[0], players[0].bodyBox[1], players[0].bodyBox[2], players[0].bodyBox[3])) {
                players[0].takeDamage(projectile[6], 6);
                if (projectile[7] == 4) projectile[0] = players[0].posX + players[0].width / 2 - 48;
                else projectile[9] = 1;
                players[0].addCharge(7);
                players[1].addCharge(5);
            }
        }
    }

    /**
     * Step 0 sends both fighters toward each other at twice their speed; the velocity holds until
     * step 3 stops them in STATE_CHAIN_2. Step 7 moves both to STATE_CHAIN_3, and step 14 requests
     * PHASE_READY. Every other step only counts.
     */
    public void playIntroSequence() {
        switch (introStep) {
            case 0:
                players[0].setState(Fighter.STATE_DASH);
                players[0].velocityX = players[0].speed * 2;
                players[1].setState(Fighter.STATE_DASH);
                players[1].velocityX = -players[1].speed * 2;
                break;
            case 3:
                players[0].velocityX = 0;
                players[0].setState(Fighter.STATE_CHAIN_2);
                players[1].velocityX = 0;
                players[1].setState(Fighter.STATE_CHAIN_2);
                break;
            case 7:
                players[0].setState(Fighter.STATE_CHAIN_3);
                players[1].setState(Fighter.STATE_CHAIN_3);
                break;
            case 14:
                setNextPhase(PHASE_READY);
                // Returning leaves introStep at 14; the phase switches on the next updatePhase, so
                // the intro isn't stepped again.
                return;
        }
        ++introStep;
    }

    public void setNextPhase(byte nextPhase) {
        // The current frame finishes in the old phase. Resetting frameCounter here restarts the
        // banner timers for the next phase.
        pendingPhase = nextPhase;
        frameCounter = 0;
    }

    public void updatePhase() {
        // Applying the request before the switch means a request made last frame takes effect now.
        if (phase != pendingPhase) {
            previousPhase = phase;
            phase = pendingPhase;
        }
        switch (phase) {
            case PHASE_INTRO:
                playIntroSequence();
                players[0].update();
                players[1].update();
                break;
            case PHASE_READY:
                players[0].update();
                players[1].update();
                break;
            case PHASE_PLAY:
                // In battleMode 2, players[1] is refilled to maxHealth whenever it drops below
                // three quarters (with 100, a drop to 74 jumps back to 100), and the countdown
                // doesn't run.
                if (canvas.battleMode == 2) {
                    if (players[1].health < players[1].maxHealth * 3 / 4) players[1].health = players[1].maxHealth;
                } else if (countdown > 0) --countdown;
                // While viewport.hitTimer is positive, movement, hits, round end and the camera
                // are frozen for this frame, though the countdown above has already ticked.
                if (viewport.hitTimer > 0) return;
                // Sides come from the centres. facingRight is updated every frame, but facingLeft
                // only in STAND or WALK, so attacks keep the direction they started with.
                boolean leftSide = players[0].posX + players[0].width / 2 < players[1].posX + players[1].width / 2;
                players[0].facingRight = leftSide;
                players[1].facingRight = !leftSide;
                if (players[0].animState == Fighter.STATE_STAND || players[0].animState == Fighter.STATE_WALK) players[0].facingLeft = !leftSide;
                if (players[1].animState == Fighter.STATE_STAND || players[1].animState == Fighter.STATE_WALK) players[1].facingLeft = leftSide;
                // Order matters: players[0] acts first, so updateAI sees its new state. Effects
                // move before hit tests, and the round end is checked after all damage.
                players[0].handleAttackInput();
                players[0].update();
                if (canvas.battleMode != 2) players[1].updateAI(players[0]);
                players[1].update();
                updateEffects(effectsRight);
                updateEffects(effectsLeft);
                // A running clash suppresses all hit tests. handleClash is tried only when no
                // clash runs, and a clash that starts this frame also skips them.
                if (clashTimer > 0) tickClashTimer();
                else if (!handleClash()) {
                    resolveHit(players[0], players[1]);
                    resolveHit(players[1], players[0]);
                    checkProjectileHits();
                }
                checkRoundEnd();
                // The camera follows the midpoint of the two centres.
                viewport.follow((players[0].posX + players[0].width / 2 + players[1].posX + players[1].width / 2) / 2, 0);
                break;
            case PHASE_POSE:
                // Posing fighters still turn toward each other but get no input, AI or hit checks.
                leftSide = players[0].posX + players[0].width / 2 < players[1].posX + players[1].width / 2;
                players[0].facingRight = leftSide;
                players[1].facingRight = !leftSide;
                players[0].update();
                players[1].update();
                break;
            case PHASE_ROUND_OVER:
                leftSide = players[0].posX + players[0].width / 2 < players[1].posX + players[1].width / 2;
                players[0].facingRight = leftSide;
                players[1].facingRight = !leftSide;
                players[0].update();
                players[1].update();
                // Once both fighters are on the ground and either is knocked out, the one with
                // more health poses as winner (players[1] on a tie), and the phase moves on to
                // PHASE_POSE.
                if (players[0].posY == 320 - 45 && players[1].posY == 320 - 45 && (players[0].animState == Fighter.STATE_KNOCKED_OUT || players[1].animState == Fighter.STATE_KNOCKED_OUT)) {
                    if (players[0].health > players[1].health) players[0].setState(Fighter.STATE_WIN);
                    else players[1].setState(Fighter.STATE_WIN);
                    players[0].velocityX = 0;
                    players[0].velocityY = 0;
                    players[1].velocityX = 0;
                    players[1].velocityY = 0;
                    setNextPhase(PHASE_POSE);
                }
        }
        // The smaller posY, the higher of the two fighters.
        viewport.barBase = Math.min(players[0].posY, players[1].posY);
    }

    /**
     * Called from render only in PHASE_READY. Frames 0–9 show image 58 plus the roundCount cell of
     * image 59 (round 1 reads x 32), and frames 10–19 show image 79. On the 20th call it requests
     * PHASE_PLAY.
     */
    public void drawRoundIntro(int screenX, int screenY, int zOrder) {
        if (frameCounter < 10) {
            DrawQueue.addImage(58, screenX + 120 - 52, screenY + 62, 20, (byte) 0, zOrder);
            DrawQueue.addImagePart(59, screenX + 120 + 20, screenY + 62, roundCount * 32, 0, 32, 32, 20, (byte) 0, zOrder);
        } else if (frameCounter < 20) {
            DrawQueue.addImage(79, screenX + 120 - 47, screenY + 62, 20, (byte) 0, zOrder);
        }
        if (++frameCounter == 20) setNextPhase(PHASE_PLAY);
    }

    public void drawRoundEnd(int screenX, int screenY, int zOrder) {
        // Shows the 43 px result cell: cell 0 if players[0] has more health, otherwise cell 1.
        DrawQueue.addImagePart(18, screenX + 120, screenY + 160, 43 * (players[0].health > players[1].health ? 0 : 1), 0, 43, 43, 3, (byte) 0, zOrder);
        // The match is tallied on the 21st call after the phase began, when frameCounter first
        // reaches 21.
        if (++frameCounter <= 20) return;
        ++roundCount;
        // Two round wins end the match.
        if (players[0].roundWins >= 2) {
            switch (canvas.battleMode) {
                case 0:
                    // In battleMode 0, reaching sequenceIndex 6 finishes the run; otherwise
                    // nextPick chooses the next opponent and the game returns to the versus
                    // screen.
                    if (canvas.sequenceIndex >= 6) {
                        GameCanvas.setState(GameCanvas.STATE_VICTORY);
                        // characterTypes 0–4 unlock rows 1–5; the last type unlocks nothing, and
                        // progress is saved only when something was set.
                        if (players[0].characterType < 5) {
                            unlocks[players[0].characterType + 1][0] = 1;
                            saveProgress();
                        }
                    } else {
                        canvas.nextPick(canvas.cursor);
                        GameCanvas.setState(GameCanvas.STATE_VERSUS);
                    }
                    break;
                case 1:
                    GameCanvas.setState(GameCanvas.STATE_VICTORY);
                    break;
            }
        } else if (players[1].roundWins >= 2) GameCanvas.setState(GameCanvas.STATE_GAME_OVER);
        else startRound();
    }

    /**
     * Clears every effect list, resets both fighters, snaps the camera to their midpoint and
     * restarts the intro with all timers at 0.
     */
    public void startRound() {
        floatingEffects.removeAllElements();
        effectsRight.removeAllElements();
        effectsLeft.removeAllElements();
        for (int k = 0; k < 2; ++k) players[k].resetPosition();
        viewport.snap((players[0].posX + players[0].width / 2 + players[1].posX + players[1].width / 2) / 2, 0);
        setNextPhase(PHASE_INTRO);
        introStep = 0;
        // 990 shows as 99 on the HUD timer.
        countdown = 990;
        viewport.blackFlashTimer = 0;
        viewport.hitTimer = 0;
        Tracker.shakeTimer = 0;
        clashTimer = 0;
    }

    public void render(Graphics g) {
        // Translating by the camera offset and shake lets everything be queued in track
        // coordinates; drawHud is passed the same offset so the HUD stays fixed on screen.
        g.translate(-Tracker.offset, -Tracker.shake);
        // The viewport is updated from rendering, not from updatePhase.
        viewport.update();
        players[0].draw();
        players[1].draw();
        drawEffects(effectsRight);
        drawEffects(effectsLeft);
        drawFloatingEffects();
        // The flag rect is 41 px wide, so midX − 21 roughly centres it; z 1000 places it above
        // effects (400) and below the HUD (2000).
        if (clashTimer > 0) DrawQueue.addImageBytes(80, midX - 21, Tracker.screenHeight - 45 - 55, flagRects[GameMIDlet.frameCount % 2], 36, (byte) 0, 1000);
        drawHud(Tracker.offset, Tracker.shake);
        // drawRoundIntro and drawRoundEnd advance the phase themselves, so these transitions move
        // once per rendered frame.
        switch (phase) {
			case PHASE_READY:
				drawRoundIntro(Tracker.offset, Tracker.shake, 2000);
				break;
			case PHASE_POSE:
				drawRoundEnd(Tracker.offset, Tracker.shake, 2000);
        }
    }

    public void drawHud(int screenX, int screenY) {
        // Two 35 px bands along the top and bottom edges, under the rest of the HUD.
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, screenX, screenY, 240, 35, true, 20, 0, 2000);
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, screenX, screenY + 320 - 35, 240, 35, true, 20, 0, 2000);
        DrawQueue.addImageShorts(32, screenX, screenY, hudRects[0], 20, (byte) 0, 2000);
        // The right half of the top frame is the same source rect, mirrored by flag 1.
        DrawQueue.addImageShorts(32, screenX + 240 - 120, screenY, hudRects[0], 20, (byte) 1, 2000);
        int blink = GameMIDlet.frameCount % 2;
        // A 96 px bar spans half of maxHealth and stops there, for example 30 of 100 gives 57 px.
        // Below a quarter it blinks between two source rows.
        if (players[0].health < players[0].maxHealth / 4) DrawQueue.addImagePart(32, screenX + 8, screenY + 13, 15, blink == 0 ? 67 : 71, 96 * players[0].health * 2 / players[0].maxHealth, 4, 20, (byte) 0, 2000);
        else DrawQueue.addImagePart(32, screenX + 8, screenY + 13, 0, 56, Math.min(96, 96 * players[0].health * 2 / players[0].maxHealth), 4, 20, (byte) 0, 2000);
        // Anchor 20 is TOP|LEFT and 24 TOP|RIGHT, so the right bar grows leftward from x 232. Its
        // low-health strip is drawn with flag 0, the normal one with flag 1.
        if (players[1].health < players[1].maxHealth / 4) DrawQueue.addImagePart(32, screenX + 240 - 8, screenY + 13, 15, blink == 0 ? 67 : 71, 96 * players[1].health * 2 / players[1].maxHealth, 4, 24, (byte) 0, 2000);
        else DrawQueue.addImagePart(32, screenX + 240 - 8, screenY + 13, 0, 56, Math.min(96, 96 * players[1].health * 2 / players[1].maxHealth), 4, 24, (byte) 1, 2000);
        // Health above half gets a second layer from row 52. For example, 80 of 100 adds 96 × 30 ×
        // 2 / 100 = 57 px.
        if (players[0].health > players[0].maxHealth / 2) DrawQueue.addImagePart(32, screenX + 8, screenY + 13, 0, 52, 96 * (players[0].health - players[0].maxHealth / 2) * 2 / players[0].maxHealth, 4, 20, (byte) 0, 2000);
        if (players[1].health > players[1].maxHealth / 2) DrawQueue.addImagePart(32, screenX + 240 - 8, screenY + 13, 0, 52, 96 * (players[1].health - players[1].maxHealth / 2) * 2 / players[1].maxHealth, 4, 24, (byte) 1, 2000);
        blink = GameMIDlet.frameCount % 2;
        // Portraits are 12 px rows of image 31, picked by characterType.
        DrawQueue.addImagePart(31, screenX + 2, screenY + 20, 0, players[0].characterType * 12, 38, 12, 20, (byte) 0, 2000);
        DrawQueue.addImagePart(31, screenX + 240 - 2, screenY + 20, 0, players[1].characterType * 12, 38, 12, 24, (byte) 1, 2000);
        DrawQueue.addImageShorts(32, screenX, screenY + 320 - 7, hudRects[1], 36, (byte) 0, 2000);
        DrawQueue.addImageShorts(32, screenX + 240, screenY + 320 - 7, hudRects[1], 40, (byte) 1, 2000);
        // The charge gauge spans up to 71 px: 50 of a threshold of 100 draws 35 px.
        DrawQueue.addImagePart(32, screenX + 2, screenY + 320 - 3 - 7, 15, 61, 71 * players[0].ammoCharge / players[0].chargeThreshold, 6, 36, (byte) 0, 2000);
        DrawQueue.addImagePart(32, screenX + 240 - 2, screenY + 320 - 3 - 7, 15, 61, 71 * players[1].ammoCharge / players[1].chargeThreshold, 6, 40, (byte) 1, 2000);
        // Round-win icons step 15 px: players[0]'s step leftward from x 72 and players[1]'s
        // rightward from 240 − 72.
        for (int j = 0; j < players[0].roundWins; ++j) DrawQueue.addImageShorts(32, screenX + 72 - 15 * j, screenY + 20, hudRects[8], 24, (byte) 0, 2000);
        for (int j = 0; j < players[1].roundWins; ++j) DrawQueue.addImageShorts(32, screenX + 240 - 72 + 15 * j, screenY + 20, hudRects[8], 20, (byte) 0, 2000);
        // Bomb icons are spaced 9 px apart, growing inward from each bottom corner.
        for (int j = 0; j < players[0].bombCount; ++j) DrawQueue.addImageShorts(32, screenX + 52 + 9 * j, screenY + 320 - 11 - 7, hudRects[7], 36, (byte) 0, 2000);
        for (int j = 0; j < players[1].bombCount; ++j) DrawQueue.addImageShorts(32, screenX + 240 - 52 - 9 * j, screenY + 320 - 11 - 7, hudRects[7], 40, (byte) 0, 2000);
        // The timer is centred by shifting 4 px per digit: 99 has 2 digits, so it starts at x 112.
        drawNumber((byte) 81, countdown / 10, screenX + 240 / 2 - 4 * countDigits(countdown / 10), screenY + 20, 1, 2000, 36);
        // players[1]'s hitStreak is drawn at the left edge and players[0]'s at the right, and only
        // when above 1.
        if (players[1].hitStreak > 1) {
            drawNumber((byte) 40, players[1].hitStreak, screenX, screenY + 90, -1, 2000, 36);
            DrawQueue.addImage(21, screenX + 16 * countDigits(players[1].hitStreak), screenY + 90 + 5, 36, (byte) 0, 2000);
        }
        if (players[0].hitStreak > 1) {
            drawNumber((byte) 40, players[0].hitStreak, screenX + 240 - 24, screenY + 90, -1, 2000, 40);
            DrawQueue.addImage(21, screenX + 240, screenY + 90 + 5, 40, (byte) 0, 2000);
        }
    }

    /**
     * The do-while gives 0 one digit; 1234 gives 4.
     */
    public int countDigits(int n) {
        int count = 0;
        do {
            n /= 10;
            ++count;
        } while (n > 0);
        return count;
    }

    /**
     * Frame [8] and the spent flag [9] start at 0. The caller's list decides which fighter it can
     * hit.
     */
    public static void addSprite(int posX, int posY, int side, int speed, int width, int height, int damage, int type, Vector list) {
        int[] sprite = new int[10];
        sprite[0] = posX;
        sprite[1] = posY;
        sprite[2] = side;
        sprite[3] = speed;
        sprite[4] = width;
        sprite[5] = height;
        sprite[6] = damage;
        sprite[7] = type;
        sprite[8] = 0;
        sprite[9] = 0;
        list.addElement(sprite);
    }

    /**
     * Reshapes each effect for its current frame, which advanceEffects raised during the previous
     * render. Types 1, 2, 5 and 6 follow per-frame tables; every other type moves speed px left
     * for side 0 or right for side 1.
     */
    public static final void updateEffects(Vector effects) {
        for (int j = effects.size() - 1; j >= 0; --j) {
            int[] effect = (int[]) effects.elementAt(j);
            switch (effect[7]) {
                case 1:
                    byte[] dx = {0, 0, 9, 7, 5};
                    byte[] widths = {44, 44, 27, 13, 3};
                    short[] heights = {20, 150, 150, 150, 150};
                    effect[0] += dx[effect[8]];
                    effect[4] = widths[effect[8]];
                    effect[5] = heights[effect[8]];
                    // On frame 1 a type 1 effect adds a kind 3 floating effect, 44 px left for
                    // side 0 or 4 px right otherwise, mirrored as 1 − side.
                    if (effect[8] == 1) addFloatingEffect(effect[0] + (effect[2] == 0 ? -44 : 4), effect[1], 3, 1 - effect[2]);
                    break;
                case 2:
                    dx = new byte[]{0, -6, 9, 2};
                    byte[] dxLeft = {0, -10, -6, -8};
                    widths = new byte[]{34, 50, 47, 0};
                    heights = new short[]{16, 40, 100, 0};
                    // Frames past 3 keep their last geometry; advanceEffects removes type 2 at
                    // frame 4.
                    if (effect[8] < dx.length) {
                        effect[0] += effect[2] == 0 ? dxLeft[effect[8]] : dx[effect[8]];
                        effect[4] = widths[effect[8]];
                        effect[5] = heights[effect[8]];
                    }
                    break;
                case 5:
                    heights = new short[]{38, 76, 114, 76, 38};
                    effect[5] = heights[effect[8]];
                    break;
                case 6:
                    heights = new short[]{31, 63, 104, 120, 120};
                    effect[5] = heights[effect[8]];
                    break;
                default:
                    // Types 2, 5 and 6 never get here, so for them [3] is a chain generation, not
                    // a speed.
                    switch (effect[2]) {
                        case 0:
                            effect[0] -= effect[3];
                            break;
                        case 1:
                            effect[0] += effect[3];
                    }
            }
        }
    }

    /**
     * Side 1 draws unflipped and side 0 mirrored. advanceEffects runs after drawing, so each
     * render ages every effect once.
     */
    public static final void drawEffects(Vector effects) {
        int size = effects.size();
        for (int j = 0; j < size; ++j) {
            int[] effect = (int[]) effects.elementAt(j);
            switch (effect[7]) {
                case 0:
                    DrawQueue.addImage(68, effect[0], effect[1], 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    break;
                case 1:
                    drawStack(effect[0], effect[1], effect[8], 400);
                    break;
                case 2:
                    DrawQueue.addImageBytes(69, effect[0], effect[1], bubbleRects[effect[8]], 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    break;
                case 3:
                    DrawQueue.addImagePart(70, effect[0], effect[1], 57 * (effect[8] % 2), 0, 57, 60, 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    break;
                case 4:
                    DrawQueue.addImagePart(71, effect[0], effect[1], 0, 21 * (effect[8] % 3), 95, 21, 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    break;
                case 5:
                    // Heights peak at 114, within byte range; the column is drawn as two 12 px
                    // halves, the second mirrored.
                    byte[] heights = {38, 76, 114, 76, 38};
                    byte h = heights[effect[8]];
                    DrawQueue.addImagePart(72, effect[0], effect[1], 0, 0, 12, h, 36, (byte) 0, 400);
                    DrawQueue.addImagePart(72, effect[0] + 12, effect[1], 0, 0, 12, h, 36, (byte) 1, 400);
                    break;
                case 6:
                    // frame % 5 keeps the index inside rockRects.
                    DrawQueue.addImageBytes(84, effect[0], effect[1], rockRects[effect[8] % 5], 36, (byte) 0, 400);
                    break;
                case 7:
                    DrawQueue.addImage(73, effect[0], effect[1], 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    break;
                case 8:
                    DrawQueue.addImage(74, effect[0], effect[1] - 67, 36, effect[2] == 1 ? (byte) 0 : (byte) 1, 400);
                    DrawQueue.addImage(74, effect[0], effect[1], 36, effect[2] == 1 ? (byte) 2 : (byte) 3, 400);
            }
        }
        // Ageing lives in the draw path, so effects advance only when render runs.
        advanceEffects(effects);
    }

    public static final void advanceEffects(Vector effects) {
        // During hitTimer effects keep their frame and nothing is spawned or removed.
        if (viewport.hitTimer > 0) return;
        // The backward walk makes removal during the loop safe. Spawned segments are appended past
        // the starting index, so they aren't aged in this pass.
        for (int j = effects.size() - 1; j >= 0; --j) {
            int[] effect = (int[]) effects.elementAt(j);
            ++effect[8];
            switch (effect[7]) {
                case 1:
                    // Type 1 lasts frames 0–4, matching the five cases of drawStack.
                    if (effect[8] >= 5) effects.removeElement(effect);
                    break;
                case 2:
                    if (effect[8] < 4) {
                        // At frame 3 a type 2 bubble spawns the next one, at x − 14 for side 0 or
                        // x + 34 for side 1, with generation + 1. Generations 0 to 2 give at most
                        // three bubbles in a chain.
                        if (effect[8] == 3 && effect[3] < 2) addSprite(effect[0] + 27 - 17 + (effect[2] == 0 ? -24 : 24), effect[1], effect[2], effect[3] + 1, 34, 16, effect[6], effect[7], effects);
                    } else effects.removeElement(effect);
                    break;
                case 5:
                    if (effect[8] < 5) {
                        // Type 5 spawns its successor 30 px on at frame 1, up to generation 2.
                        if (effect[8] == 1 && effect[3] < 2) addSprite(effect[0] + (effect[2] == 0 ? -30 : 30), effect[1], effect[2], effect[3] + 1, 24, 38, effect[6], effect[7], effects);
                    } else effects.removeElement(effect);
                    break;
                case 6:
                    if (effect[8] < 5) {
                        // Type 6 allows generations up to 4, so a rock line reaches five pieces
                        // spaced 30 px.
                        if (effect[8] == 1 && effect[3] < 4) addSprite(effect[0] + (effect[2] == 0 ? -30 : 30), effect[1], effect[2], effect[3] + 1, 35, 31, effect[6], effect[7], effects);
                    } else effects.removeElement(effect);
                    break;
                default:
                    // All other types are removed once their frame reaches 7.
                    if (effect[8] >= 7) effects.removeElement(effect);
            }
        }
    }

    /**
     * height is the effect frame. Piece 0 sits at posY and later pieces step up 21 then 26 px
     * each; the third piece is at posY − 47. Anchor 36 (BOTTOM|LEFT) makes the stack grow upward.
     */
    public static void drawStack(int posX, int posY, int height, int zOrder) {
        byte[] spriteOrder = null;
        switch (height) {
            case 0:
                spriteOrder = new byte[]{7};
                break;
            case 1:
                spriteOrder = new byte[]{0, 1, 1, 1, 1, 1};
                break;
            case 2:
                spriteOrder = new byte[]{2, 3, 3, 3, 3, 3};
                break;
            case 3:
                spriteOrder = new byte[]{4, 5, 5, 5, 5, 5};
                break;
            case 4:
                spriteOrder = new byte[]{6, 6, 6, 6, 6, 6};
        }
        // Frames other than 0–4 leave spriteOrder null.
        for (int j = 0; j < spriteOrder.length; ++j) DrawQueue.addImageBytes(8, posX, posY - (j == 0 ? 0 : 21 + (j - 1) * 26), spriteRects[spriteOrder[j]], 36, (byte) 0, zOrder);
    }

    /**
     * kind ([3]) picks the tables. For each frame, dxFlipped gives the rect index, dyOffsets the y
     * shift, and dxFlip0 or dxFlip1 the x shift for flip 0 or 1.
     */
    public void drawFloatingEffects() {
        for (int j = floatingEffects.size() - 1; j >= 0; --j) {
            int[] effect = (int[]) floatingEffects.elementAt(j);
            int effectSprite = -1;
            byte[] dxFlipped = null,
                    dyOffsets = null,
                    dxFlip0 = null, dxFlip1 = null;
            byte[][] rects = null;
            // Added to y for the z order, so lower effects draw over higher ones.
            int spriteType = 500;
            switch (effect[3]) {
                case 0:
                    rects = new byte[][]{{0, 9, 16, 16}, {28, 5, 24, 24}, {56, 0, 32, 32}};
                    dxFlipped = new byte[]{0, 1, 2};
                    dyOffsets = new byte[]{0, 4, 8};
                    dxFlip0 = new byte[]{0, -3, -7};
                    dxFlip1 = new byte[]{0, -5, -9};
                    effectSprite = 20;
                    break;
                case 1:
                    rects = new byte[][]{{0, 0, 44, 13}, {0, 13, 52, 16}, {0, 29, 52, 16}};
                    dxFlipped = new byte[]{0, 1, 2};
                    dyOffsets = new byte[]{0, -1, -5};
                    dxFlip0 = new byte[]{0, -4, -3};
                    dxFlip1 = new byte[]{0, -4, -3};
                    effectSprite = 17;
                    break;
                case 2:
                    rects = new byte[][]{{9, 0, 12, 12}, {21, 0, 32, 28}, {53, 0, 36, 31}, {0, 12, 21, 29}};
                    dxFlipped = new byte[]{0, 1, 2, 3};
                    dyOffsets = new byte[]{0, -1, -1, -8};
                    dxFlip0 = new byte[]{0, -6, -6, 9};
                    dxFlip1 = new byte[]{0, -15, -17, -17};
                    effectSprite = 7;
                    break;
                case 3:
                    // Kind 3 reuses spriteRects entries 8–11 as its frames.
                    rects = spriteRects;
                    dxFlipped = new byte[]{8, 9, 10, 11};
                    dyOffsets = new byte[]{0, 0, 0, 0};
                    dxFlip0 = new byte[]{0, 17, 18, 25};
                    dxFlip1 = new byte[]{0, 19, 6, 3};
                    effectSprite = 8;
                    break;
                case 4:
                    rects = new byte[][]{{0, 0, 23, 23}, {23, 0, 23, 23}, {46, 0, 23, 23}};
                    dxFlipped = new byte[]{0, 1, 2};
                    dyOffsets = new byte[]{0, 0, 0};
                    dxFlip0 = new byte[]{0, 0, 0};
                    dxFlip1 = new byte[]{0, 0, 0};
                    effectSprite = 78;
            }
            DrawQueue.addImageBytes(effectSprite, effect[0] + (effect[4] == 0 ? dxFlip0[effect[2]] : dxFlip1[effect[2]]), effect[1] + dyOffsets[effect[2]], rects[dxFlipped[effect[2]]], 36, effect[4] == 0 ? (byte) 0 : (byte) 1, effect[1] + spriteType);
            // The frame advances after each draw; an effect is removed once its frame equals the
            // frame count, showing each frame once.
            if (++effect[2] != dxFlipped.length) continue;
            floatingEffects.removeElementAt(j);
        }
    }

    public static void addFloatingEffect(int posX, int posY, int spriteId, int flip) {
        // New floating effects start at frame 0.
        floatingEffects.addElement(new int[]{posX, posY, 0, spriteId, flip});
    }

    /**
     * Digits are stored least significant first, in up to 10 slots. The font image is split into
     * 10 equal cells. Anchor 36 draws from the most significant digit rightward, and anchor 40
     * from the least significant digit leftward; other anchors draw nothing.
     */
    public static void drawNumber(byte fontHandle, int value, int posX, int posY, int spacing, int zIndex, int anchor) {
        int digitCount = 0;
        int[] digits = new int[10];
        do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
        } while (value > 0);
        // A 100 px wide font gives 10 px digits; with spacing 1, 205 under anchor 36 places 2, 0,
        // 5 at x, x + 11 and x + 22.
        int digitWidth = DrawQueue.getImage(fontHandle).getWidth() / 10;
        int digitHeight = DrawQueue.getImage(fontHandle).getHeight();
        int j;
        switch (anchor) {
            case 36:
                j = digitCount - 1;
                while (j >= 0) {
                    DrawQueue.addImagePart(fontHandle, posX, posY, digitWidth * digits[j], 0, digitWidth, digitHeight, anchor, (byte) 0, zIndex);
                    --j;
                    posX += spacing + digitWidth;
                }
                break;
            case 40:
                j = 0;
                while (j <= digitCount - 1) {
                    DrawQueue.addImagePart(fontHandle, posX, posY, digitWidth * digits[j], 0, digitWidth, digitHeight, anchor, (byte) 0, zIndex);
                    ++j;
                    posX -= spacing + digitWidth;
                }
        }
    }

    public byte[][] loadPairs(String filename) {
        // Reads a big-endian short count N, then N two-byte rows. On an IOException it prints and
        // returns null or a partly filled array.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dat/"+filename));
        byte[][] result = null;
        int j = 0;
        try {
            short N = in.readShort();
            result = new byte[N][2];
            for (j = 0; j < N; ++j) {
                result[j][0] = in.readByte();
                result[j][1] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same layout as loadPairs, but each row holds four bytes.
     */
    public byte[][] loadQuads(String filename) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/dat/"+filename));
        byte[][] result = null;
        int j = 0;
        try {
            short n = in.readShort();
            result = new byte[n][4];
            for (j = 0; j < n; ++j) {
                result[j][0] = in.readByte();
                result[j][1] = in.readByte();
                result[j][2] = in.readByte();
                result[j][3] = in.readByte();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[][] loadSegments(String filename) {
        InputStream stream = getClass().getResourceAsStream("/dat/"+filename);
        DataInputStream in = new DataInputStream(stream);
        byte[][] result = null;
        try {
            int j = 0;
            // The count is an unsigned byte. Each entry starts with an unsigned byte giving a
            // number of 5-byte records, so a 2 there reads 10 bytes.
            result = new byte[DrawQueue.toUnsigned(in.readByte())][];
            for (j = 0; j < result.length; ++j) {
                result[j] = new byte[DrawQueue.toUnsigned(in.readByte()) * 5];
                for (int seg = 0; seg < result[j].length; ++seg) result[j][seg] = in.readByte();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Closing and deleting fail independently; each failure is only printed, so deletion is still
     * tried if closing failed.
     */
    private void deleteSave() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("SG");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSave() {
        try {
            // true creates the store when it is missing.
            recordStore = RecordStore.openRecordStore("SG", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveProgress() {
        // Recreating the store makes the new record id 1, which is the id loadProgress reads.
        deleteSave();
        openSave();
        try {
            // The record is 36 ints row-major followed by one pendingState byte, 145 bytes in all.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            for (int j = 0; j < unlocks.length; ++j) {
                for (int k = 0; k < unlocks[j].length; ++k) out.writeInt(unlocks[j][k]);
            }
            out.writeByte(GameCanvas.pendingState);
            byte[] data = byteOut.toByteArray();
            byteOut.close();
            out.close();
            recordStore.addRecord(data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean loadProgress() {
        openSave();
        try {
            // Any failure, such as no store, no record 1 or short data, returns false after
            // closing. The unlock rows read before the failure stay overwritten.
            ByteArrayInputStream byteIn = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream in = new DataInputStream(byteIn);
            for (int j = 0; j < unlocks.length; ++j) {
                for (int k = 0; k < unlocks[j].length; ++k) unlocks[j][k] = in.readInt();
            }
            GameCanvas.pendingState = in.readByte();
            byteIn.close();
            in.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception quiet) {}
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Builds a recoloured copy of image imageId, using palette row paletteIndex. Any failure
     * (missing resource, bad data) returns null instead of throwing.
     */
    private static Image loadImage(int imageId, int paletteIndex) {
		try {
			// The whole resource is copied byte by byte so its palette can be edited before
			// decoding.
			InputStream in = DuelScreen.class
				.getResourceAsStream("/images/" + DrawQueue.imageNames[imageId] + ".png");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n = 0;
			while ((n = in.read()) != -1) out.write((byte) n);
			in.close();
			byte[] imageData = out.toByteArray();
			// Only palette bytes and that chunk's CRC change; the image is then decoded from the
			// edited bytes.
			recolorImage(imageData, paletteIndex);
			return Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			return null;
		}
	}

	// Swaps palette colours in the PNG's first chunk after the header and rewrites that chunk's CRC.
	private static void recolorImage(byte[] bytes, int paletteIndex) {
		try {
			// Offset 33 follows the 8-byte PNG signature and the 25-byte IHDR chunk, so the next
			// chunk's 4-byte big-endian length starts here.
			int offset = 33;
			byte chunkSize = 8;
			int paletteLength = (bytes[offset] & 0xff) << 24 |
							 (bytes[offset + 1] & 0xff) << 16 |
							 (bytes[offset + 2] & 0xff) << 8 |
							 (bytes[offset + 3] & 0xff);
			// Skipping the length and type fields moves offset to 41, the first data byte.
			offset += chunkSize;
			int entryOffset = offset;
			// Entries are 3-byte RGB triples, read until the chunk's length is used up.
			while (entryOffset < offset + paletteLength) {
				int oldColor = (bytes[entryOffset] & 0xff) << 16 |
							   (bytes[entryOffset + 1] & 0xff) << 8 |
							   (bytes[entryOffset + 2] & 0xff);
				oldColor &= 0xffffff;
				int newColor = oldColor;
				// palettes[paletteIndex][0] and [1] pair by index and must be the same length. If
				// a colour occurs twice in the source row, the later pair wins. Colours not listed
				// keep their value.
				for (int j = 0; j < palettes[paletteIndex][0].length; ++j)
					if (oldColor == palettes[paletteIndex][0][j])
						newColor = palettes[paletteIndex][1][j];
				if (newColor != oldColor) {
					bytes[entryOffset] = (byte) (newColor >> 16 & 0xff);
					bytes[entryOffset + 1] = (byte) (newColor >> 8 & 0xff);
					bytes[entryOffset + 2] = (byte) (newColor & 0xff);
				}
				if (newColor != oldColor) {
					bytes[entryOffset] = (byte) (newColor >> 16 & 0xff);
					bytes[entryOffset + 1] = (byte) (newColor << 8 >> 16 & 0xff);
					bytes[entryOffset + 2] = (byte) (newColor << 16 >> 16 & 0xff);
				}
				entryOffset += 3;
			}
			// The CRC follows the data at 41 + length and covers the type and data from byte 37.
			// With length 12 it covers bytes 37–52 and is written at 53.
			int crcOffset = 41 + paletteLength;
			long crc32 = crc32(bytes, 37, crcOffset - 37);
			// Written big-endian, as PNG stores chunk CRCs.
			bytes[crcOffset] = (byte) (crc32 >>> 24 & 0xffL);
			bytes[crcOffset + 1] = (byte) (crc32 >>> 16 & 0xffL);
			bytes[crcOffset + 2] = (byte) (crc32 >>> 8 & 0xffL);
			bytes[crcOffset + 3] = (byte) (crc32 & 0xffL);
		} catch (Exception e) {}
	}

	/**
	 * Starts from all ones, folds in one byte per table lookup and inverts at the end. The result
	 * is returned as an unsigned 32-bit value in a long.
	 */
	static long crc32(byte[] bytes, int start, int len) {
		int crc = -1;
		while (--len >= 0)
			crc = crcTable[(crc ^ bytes[start++]) & 0xff] ^ (crc >>> 8);
		crc = crc ^ -1;
		return crc & 0xffffffffL;
	}
}
