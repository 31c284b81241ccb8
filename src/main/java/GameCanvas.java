/*
 * Runs the game's screen flow as a state machine on a full-screen canvas. paint picks a drawing
 * routine from currentState. Each routine queues images, text and shapes into DrawQueue with a
 * depth, and flushDrawQueue then sorts those entries by depth and draws them in one pass.
 * keyPressed switches on the same state to move cursors, turn pages or call setState, and it also
 * records held keys in the inputMask bitmask shared by keyToBit, pressKey, releaseKey and
 * isKeyHeld. Many screens reuse the static stateTimer as a frame counter, menu row or page number,
 * and setState sets it back to zero with the other per-screen counters. The battle itself is
 * handed to the DuelScreen in stage, which also supplies the viewport offset and shake that most
 * screens translate by.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so static helpers such as setState and startScrolling can change the
 * screen without a reference to the canvas.
 */
public final class GameCanvas extends Canvas {

    /**
     * The drawing code below writes 240 and 320 as literals rather than reading these constants,
     * so changing them alone moves no layout.
     */
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 320;
    /**
     * All three fonts are built in the static initializer at the end of the class, and paint sets
     * smallFont at the start of every frame.
     */
    protected static final Font smallFont;
    protected static final Font defaultFont;
    protected static final Font largeFont;
    /**
     * Negative codes are the device key codes this class matches for arrows, fire and soft keys,
     * and keyToBit gives each one its own bit in inputMask.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Has the same value, -4, as KEY_RIGHT, so a switch can name only one of the two as a case
     * label.
     */
    public static final int KEY_ARROW_RIGHT = -4;
    public static final byte KEY_0 = 0x30; // keypad digits
    public static final byte KEY_1 = 0x31;
    public static final byte KEY_2 = 0x32;
    public static final byte KEY_3 = 0x33;
    public static final byte KEY_4 = 0x34;
    public static final byte KEY_5 = 0x35;
    public static final byte KEY_6 = 0x36;
    public static final byte KEY_7 = 0x37;
    public static final byte KEY_8 = 0x38;
    public static final byte KEY_9 = 0x39;
    public static final byte KEY_STAR = 0x2a;
    public static final byte KEY_HASH = 0x23;
    /**
     * The values are not contiguous. A state that has no case in paint draws nothing before the
     * flush, and one with no case in keyPressed ignores keys.
     */
    protected static final byte STATE_INTRO_FADE = -3;
    protected static final byte STATE_TITLE_FADE = -2;
    protected static final byte STATE_LOGO = -1;
    protected static final byte STATE_START_SCREEN = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_SUB_MENU = 3;
    protected static final byte STATE_SETTINGS = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_BATTLE = 7;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_CHARACTER_SELECT = 12;
    protected static final byte STATE_VERSUS = 13;
    protected static final byte STATE_STORY_TEXT = 14;
    protected static final byte STATE_CREDITS = 15;
    protected static final byte STATE_BATTLE_PANEL = 16;
    protected static final byte STATE_UNUSED_19 = 19;
    protected static final byte STATE_WIPE_IN = 20;
    protected static final byte STATE_WIPE_OUT = 21;
    protected static final byte STATE_ENABLE_SOUND = 24;
    protected static final byte STATE_VICTORY = 25;
    protected static final byte STATE_GAME_OVER = 26;
    protected static final byte STATE_TITLE_SLIDE_OUT = 27;
    /**
     * Starting in STATE_ENABLE_SOUND makes the sound prompt the first screen. previousState is
     * what the settings and help screens return to.
     */
    static byte currentState = STATE_ENABLE_SOUND;
    static byte previousState = STATE_ENABLE_SOUND;
    /**
     * Means different things in different states: a frame counter for animations, the selected row
     * in the main menu and the battle panel, and the page number in help.
     */
    static int stateTimer = 0;
    static byte pendingState;
    /**
     * Holds the opponent index from the latest pair chosen on the select screen, in each of the
     * three battle modes.
     */
    static int lastPick = 1;
    /**
     * Copied from main menu rows 0 to 2. Mode 0 uses a fixed opponent order, mode 1 takes two
     * picks from the grid, and mode 2 draws a random opponent.
     */
    static byte battleMode = 0;
    DuelScreen stage;
    static SoundManager sound = new SoundManager();
    static GameCanvas instance;
    /**
     * Main menu animation step. Steps 0 to 13 slide the menu in, it rests at 14, and after a
     * confirm it counts on to 24, where the choice is carried out.
     */
    static int animationStep;
    /**
     * Set by a confirm key in the main menu. While it is true, menu input is ignored and
     * drawMainMenu plays the slide-out.
     */
    static boolean transitionPending;
    /**
     * Grid index 0 to 5 on the character select screen, with the column given by cursor % 3 and
     * the row by cursor / 3.
     */
    static int cursor;
    /**
     * Runs from 0 to 3 to slide the portrait in. Every cursor move sets it back to 0 so the new
     * portrait slides in again.
     */
    static int cursorOffset = 0;
    /**
     * Number of select-screen frames left after the second pick in two-player mode. It is set to 3
     * when that mode is chosen.
     */
    static int turnsLeft;
    static int firstPick;
    static int secondPick;
    /**
     * Selected row on the settings screen: 0 is music and 1 is level.
     */
    static int menuRow = 0;
    /**
     * Shown seven lines per page, so these 28 entries make (28 - 1) / 7 + 1 = 4 help pages.
     */
    static final String[] helpLines = new String[]{"Movement", "Left/4:", "Back", "Right/6:", "Forward", "Other-Buttons", "Up/2:", "Jump", "1/3:", "Jump left/right", "5: Attack", "7: Combo 1", "8: Combo 2", "9: Combo 3", "DynastyWarriors", "During", "Ancient China", "", "с 220 г. — 280 г.,", "Went down in History", "", "As they fight", "And confront", "", "Between three kingdom", "States of China", "Wei, Wu and Shu.", "Be the Warrior"};
    final int itemCount = 7;
    private int helpPageCount;
    /**
     * Drawn by drawCredits one per 30 px row, starting 70 px below the top.
     */
    private static final String[] creditLines = {"Dynasty Warriors", "V1.0", "Translated By", "R. Tanner", "tanner@chat.example", "..."};
    static byte drawMode;
    /**
     * Opponent order chosen by setSequence for the player's character, and read in turn by
     * nextPick.
     */
    byte[] sequenceTable;
    int sequenceIndex;
    /**
     * Element 0 is the player's character and element 1 is the opponent, both 0 to 5, used by
     * drawBattlePortraits as indexes into its portrait table.
     */
    byte[] pickedPair;
    byte outfit = 0;
    static final byte MAX_LINES = 8;
    static final byte ARROW_COUNT = 2;
    /**
     * The text is shown a window at a time. Characters from scrollStart up to scrollEnd are on
     * screen, and scrollEnd grows toward scrollStart + 16.
     */
    static String scrollText;
    static int scrollStart;
    static int scrollEnd;
    static int scrollColor;
    public boolean touched = false;
    /**
     * Set by showNotify so that the next battle frame in paint drops straight back into
     * STATE_PAUSED.
     */
    boolean pausedFlag = false;
    /**
     * One bit per held key, as given by keyToBit. It is set in keyPressed and cleared in
     * keyReleased.
     */
    static int inputMask;

    /**
     * instance is assigned before the DuelScreen is built and its progress loaded, so anything run
     * during those two calls that reads GameCanvas.instance finds this canvas.
     */
    public GameCanvas() {

        setFullScreenMode(true);
        instance = this;
        this.stage = new DuelScreen();
        this.stage.loadProgress();
    }

    /**
     * previousState is captured before currentState is overwritten, and every per-screen counter
     * is set to zero. Because of this, each screen's drawing code can treat a zero stateTimer or
     * animationStep as its first frame.
     */
    public static void setState(byte newState) {
        stateTimer = 0;
        previousState = currentState;
        currentState = newState;
        cursorOffset = 0;
        drawMode = 0;
        menuRow = 0;
        animationStep = 0;
    }

    /**
     * Steps 0 to 3 slide in two copies of image 67 over the backdrop. Steps 4 to 13 bring the
     * seven label rows in from the right. After a confirm, steps 14 to 23 push the rows off to the
     * left, and step 24 acts on the highlighted row in stateTimer.
     */
    private void drawMainMenu(int offsetX, int offsetY, int depth) {
        DrawQueue.addImage(41, offsetX, offsetY, 20, (byte) 0, depth);
        int slide = Math.min(animationStep, 3);

        // At slide 0 the first copy sits at offsetX + 4, offsetY + 317, and at slide 3 it has
        // moved to offsetX + 154, offsetY + 197. The mirrored copy below goes from offsetX + 236
        // to offsetX + 86.
        DrawQueue.addImage(67, offsetX + 154 - 150 + 50 * slide,
                offsetY + 320 - 123 + 120 - 40 * slide, 24, (byte) 1, depth);
        DrawQueue.addImage(67, offsetX + 240 - 154 + 150 - 50 * slide,
                offsetY + 320 - 123 + 120 - 40 * slide, 20, (byte) 0, depth);

        // Maps each menu row to a frame of the label strip in image 35. Rows 3 and 4 take frames 4
        // and 3 in that order, while the action switch below still goes by row number.
        byte[] labelIds = new byte[]{0, 1, 2, 4, 3, 5, 6};

        if (animationStep > 3) {
            if (!transitionPending) {
                int shift = animationStep - 4;
                int k;
                for (k = 0; k < labelIds.length; ++k) {
                    // Row k starts at x = 240 + (k - shift) * 50 and moves 50 px left per step
                    // until it stops at 78. Row 6 reaches 78 once 240 + (6 - shift) * 50 <= 78,
                    // that is at shift 10, so animationStep 14. The highlighted row takes the
                    // lower 26 px half of the button image.
                    DrawQueue.addImagePart(36, Math.max(offsetX + 120 - 42,
                            offsetX + 240 + (k - shift) * 50),
                            offsetY + 15 + 27 * k, 0, 26 * (k == stateTimer ? 1 : 0), 84, 26, 20, (byte) 0, depth);
                    DrawQueue.addImagePart(35, Math.max(offsetX + 120 - 31,
                            offsetX + 240 + (k - shift) * 50),
                            offsetY + 15 + 27 * k + 4, 0, 18 * labelIds[k], 62, 18, 20, (byte) 0, depth);
                }
            } else {
                // target counts 0 to 10 during the slide-out. Row k stays at 78 until target
                // passes k, then moves 50 px per step until it is clamped at offsetX - 85.
                int target = animationStep - 14;
                int k;
                for (k = 0; k < labelIds.length; ++k) {
                    DrawQueue.addImagePart(36, Math.max(offsetX - 85,
                            offsetX + 120 - 42 + Math.min(0, (k - target) * 50)),
                            offsetY + 15 + 27 * k, 0, 26 * (k == stateTimer ? 1 : 0), 84, 26, 20, (byte) 0, depth);
                    DrawQueue.addImagePart(35, Math.max(offsetX - 85 + 11,
                            offsetX + 120 - 31 + Math.min(0, (k - target) * 50)),
                            offsetY + 15 + 27 * k + 4, 0, 18 * labelIds[k], 62, 18, 20, (byte) 0, depth);
                }
            }
        }
        // During the slide-out the step keeps counting past 14 until it reaches 24, by which time
        // every row has reached the left clamp.
        if (animationStep < 14) {
            ++animationStep;
        } else if (transitionPending) {
            ++animationStep;
            // Clearing transitionPending before setState lets the menu accept keys again the next
            // time it is entered.
            if (animationStep == 24) {
                transitionPending = false;
                switch (stateTimer) {
                    case 0:
                    case 1:
                    case 2:
                        // Rows 0 to 2 double as the battle mode. Only mode 1 needs its pick slots
                        // emptied and its countdown set to 3.
                        battleMode = (byte) stateTimer;
                        setState(STATE_CHARACTER_SELECT);
                        sound.stopAll();
                        if (battleMode == 1) {
                            turnsLeft = 3;
                            firstPick = -1;
                            secondPick = -1;
                        }
                        return;
                    case 3:
                        setState(STATE_SETTINGS);
                        return;
                    case 4:
                        setState(STATE_HELP);
                        return;
                    case 5:
                        setState(STATE_CREDITS);
                        return;
                    case 6:
                        GameMIDlet.quit();
                        return;
                }
                return;
            }
        }
    }

    /**
     * The four rows use label frames 7, 4, 3 and 8. stateTimer is the selected row, 0 to 3, and
     * two copies of image 75 mark it, one on each side at 40 + 25 * row + 1. keyPressed maps the
     * rows to resume, settings, help and main menu.
     */
    private void drawBattlePanel(int offsetX, int offsetY) {
        drawFrame(offsetX, offsetY, 3000);
        byte[] labels = new byte[]{7, 4, 3, 8};
        for (int i = 0; i < labels.length; ++i) {
            DrawQueue.addImagePart(35, offsetX + 120 - 31,
                    offsetY + 40 + 25 * i, 0, 18 * labels[i], 62, 18, 20, (byte) 0, 3000);
        }
        DrawQueue.addImage(75, offsetX + 120 - 43 - 15,
                offsetY + 40 + 25 * stateTimer + 1, 20, (byte) 0, 3000);
        DrawQueue.addImage(75, offsetX + 120 + 42,
                offsetY + 40 + 25 * stateTimer + 1, 20, (byte) 1, 3000);
    }

    /**
     * Queued at depth 0, so after sorting it is drawn beneath every other entry queued at a higher
     * depth.
     */
    public void fillScreen(int color) {
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 0, 240, 320, true, 20, color, 0);
    }

    /**
     * Each splash counts frames in stateTimer and then calls keyPressed(KEY_0) itself, so it
     * advances exactly as a key press would. The intro image stays for 19 frames and then moves on
     * to STATE_LOGO, and the logo stays for 11 frames and then moves on to the start screen.
     */
    private void drawIntroAnimation(Graphics gc, int splashType) {
        switch (splashType) {
            case STATE_LOGO:
                if (++stateTimer < 12) {
                    fillScreen(0x00ffffff);
                    DrawQueue.addImage(15, 120, 160, 3, (byte) 0, 20);
                    break;
                }
                keyPressed(KEY_0);
                break;

            case STATE_INTRO_FADE:
                if (++stateTimer < 20) {
                    fillScreen(0x00ffffff);
                    DrawQueue.addImage(37, 120, 160, 3, (byte) 0, 20);
                    // blinks after the fifth frame
                    if (stateTimer < 5 || stateTimer % 2 == 0) {
                        // For example, the white patch is drawn at stateTimer 6 and not at 7, so
                        // that part of image 37 shows only on odd frames.
                        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 103, 168, 105, 96, true, 20, 0x00ffffff, 20);
                    }
                    break;
                }
                keyPressed(KEY_0);
        }
    }

    /**
     * Draws six 30 px faces, three per row on a 32 px pitch. Cells whose unlock flag unlocks[i][0]
     * is zero get an extra tile from image 0. A locked cursor cell shows entry 6 of the portrait,
     * info and name tables instead of its own index. In two-player mode this method also counts
     * down after the second pick and then moves to the versus screen.
     */
    private void drawCharacterSelect(int offsetX, int offsetY) {
        DrawQueue.addImage(14, offsetX, offsetY, 20, (byte) 0, 0);
        int gridX = offsetX + 62;
        int gridY = offsetY + 13;
        DrawQueue.addImage(19, gridX, gridY, 20, (byte) 0, 0);

        for (int i = 0; i < 6; ++i) {
            if (DuelScreen.unlocks[i][0] == 0) {
                // x adds both i % 3 * 32 and i / 3 * 32, so the second row of the grid is drawn 32
                // px to the right of the first.
                DrawQueue.addImagePart(0, gridX + 5 + i % 3 * 32 + i / 3 * 32, gridY + 6 + i / 3 * 32, i * 31, 0, 31, 30, 20, (byte) 0, 1);
            }
            DrawQueue.addImagePart(30, gridX + 6 + i % 3 * 32 + i / 3 * 32, gridY + 6 + i / 3 * 32, 30 * i, 0, 30, 30, 20, (byte) 0, 1);
        }
        DrawQueue.addImage(39, offsetX + 28, offsetY + 72, 20, (byte) 0, 1);

        byte[] imageIds = new byte[]{60, 61, 62, 63, 64, 65, 66};
        // The portrait slides right by 40 px per frame as cursorOffset goes from 0 to 3, from
        // offsetX - 6 to offsetX + 114.
        DrawQueue.addImage(imageIds[DuelScreen.unlocks[cursor][0] != 0 ? cursor : 6], offsetX + 114 + 40 * cursorOffset - 120, offsetY + 320 - 46, 40, (byte) 0, 1);
        DrawQueue.addImagePart(38, offsetX + 28 - 3, offsetY + 72 + 7, 29 * (DuelScreen.unlocks[cursor][0] != 0 ? cursor : 6), 0, 29, 84, 20, (byte) 0, 1);

        byte[] nameIds = new byte[]{22, 23, 24, 25, 26, 27, 28};
        DrawQueue.addImage(nameIds[DuelScreen.unlocks[cursor][0] != 0 ? cursor : 6], offsetX + 133, offsetY + 136, 20, (byte) 0, 1);
        if (cursorOffset < 3) {
            ++cursorOffset;
        }
        // The cursor cycles through four 31 px frames on GameMIDlet.frameCount.
        DrawQueue.addImagePart(29, gridX + 6 + cursor % 3 * 32 + cursor / 3 * 32, gridY + 6 + cursor / 3 * 32, 31 * (GameMIDlet.frameCount % 4), 0, 31, 31, 20, (byte) 0, 1);

        if (battleMode == 1) {
            if (firstPick != -1) {
                // The first pick is marked with the left 13 px of image 44 at a cell's upper edge,
                // and the second with the right 13 px, 20 px lower.
                DrawQueue.addImagePart(44, gridX + 23 + firstPick % 3 * 32 + firstPick / 3 * 32, gridY + 6 + firstPick / 3 * 32, 0, 0, 13, 10, 20, (byte) 0, 1);
            }
            if (secondPick != -1) {
                DrawQueue.addImagePart(44, gridX + 23 + secondPick % 3 * 32 + secondPick / 3 * 32, gridY + 26 + secondPick / 3 * 32, 13, 0, 13, 10, 20, (byte) 0, 1);
            }
            // The countdown starts at 3, so the versus screen follows on the third frame after the
            // second pick. During those frames the soft right key leaves the picks alone.
            if (secondPick != -1 && turnsLeft > 0) {
                --turnsLeft;
                if (turnsLeft == 0) {
                    DrawQueue.clearAllImages();
                    pickedPair = new byte[]{(byte) firstPick, (byte) secondPick};
                    lastPick = secondPick;
                    setState(STATE_VERSUS);
                }
            }
        }
    }

    /**
     * Splits text into runs of charsPerLine characters, 18 px apart. For example, 20 characters at
     * 8 per line give the runs 0 to 8, 8 to 16 and 16 to 20. The do-while draws one empty line for
     * empty text. charsPerLine must be positive, because with 0 the value of start never advances.
     */
    public static void drawWrappedText(String text, int x, int y, int color, int depth, int charsPerLine) {
        int lineIndex = 0;
        int start = 0;
        int total = text.length();

        do {
            int end = Math.min(start + charsPerLine, total);
            DrawQueue.addText((byte) 4, text.substring(start, end), x, y + lineIndex * 18, 20, color, depth);
            start = end;
            ++lineIndex;
        } while (start < total);
    }

    /**
     * The title slides 30 px per frame, from offsetX - 6 at stateTimer 0 to offsetX + 84 at 3. The
     * prompt appears after that. stateTimer stops at 20, and keyPressed ignores keys until it
     * reaches 4.
     */
    public void drawStartScreen(int offsetX, int offsetY, int depth) {
        DrawQueue.addImage(41, offsetX, offsetY, 20, (byte) 0, depth);
        DrawQueue.addImage(42, offsetX + 84 - 90 + 30 * (stateTimer > 3 ? 3 : stateTimer),
                offsetY + 25, 24, (byte) 0, depth);
        // frameCount % 4 / 2 shows the prompt for two frames and hides it for two.
        if (stateTimer > 3 && GameMIDlet.frameCount % 4 / 2 == 0) {
            DrawQueue.addText((byte) 4, "Press Start Button", offsetX + 240 / 2, offsetY + 320 - 40, 17, 0x00ffffff, depth);
        }
        if (stateTimer < 20) {
            ++stateTimer;
        }
    }

    /**
     * Runs the start screen slide in reverse, from offsetX + 84 back to offsetX - 6. The fourth
     * call leaves stateTimer at 4 and opens the main menu.
     */
    public void drawTitleSlideOut(int offsetX, int offsetY, int depth) {
        DrawQueue.addImage(41, offsetX, offsetY, 20, (byte) 0, depth);
        DrawQueue.addImage(42, offsetX + 84 - 90 + 30 * (3 - (stateTimer > 3 ? 3 : stateTimer)),
                offsetY + 25, 24, (byte) 0, depth);
        ++stateTimer;
        if (stateTimer > 3) {
            setState(STATE_MAIN_MENU);
        }
    }

    /**
     * Every branch only queues work into DrawQueue, and nothing reaches the screen until the flush
     * at the end. Keeping that order is what lets entries sort across branches, for example a
     * panel queued at depth 3000 over the battle render.
     */
    protected void paint(Graphics gc) {
        gc.setFont(smallFont);
        switch (currentState) {
            case STATE_LOGO:
            case STATE_INTRO_FADE:
            case STATE_TITLE_FADE:
                this.drawIntroAnimation(gc, currentState);
                break;
            case STATE_START_SCREEN:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawStartScreen(stage.viewport.offset, stage.viewport.shake, 10);
                break;
            case STATE_LOADING:
                this.drawLoadingBar();
                break;
            case STATE_MAIN_MENU:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawMainMenu(stage.viewport.offset, stage.viewport.shake, 0);
                break;
            case STATE_SETTINGS:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawSettings(gc, stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_HELP:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawHelp(gc, stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_BATTLE:
                // The battle is advanced before it is rendered, so each painted frame shows the
                // state after this frame's update.
                this.stage.updatePhase();
                this.stage.render(gc);
                // When showNotify has set the flag, one battle frame is drawn and the game goes
                // back to the paused state.
                if (this.pausedFlag) {
                    setState(STATE_PAUSED);
                }
                break;
            case STATE_PAUSED:
                DrawQueue.addText((byte) 4, "Paused", 240 / 2, 320 / 2, 17, 0x00ffffff, 100);
                pausedFlag = false;
                break;
            case STATE_CHARACTER_SELECT:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawCharacterSelect(stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_VERSUS:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawBattlePortraits(stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_STORY_TEXT:
                // The text bar is anchored to the bottom of the 320 px screen, with text lines
                // drawn just above that edge.
                this.drawScrollingText(0, 320);
                break;
            case STATE_CREDITS:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawCredits(gc, stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_BATTLE_PANEL:
                this.stage.render(gc);
                this.drawBattlePanel(stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_WIPE_IN:
                this.stage.render(gc);
                this.wipeIn();
                break;
            case STATE_WIPE_OUT:
                this.wipeOut();
                break;
            case STATE_ENABLE_SOUND:
                this.drawEnableSound();
                break;
            case STATE_VICTORY:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawVictory(stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_GAME_OVER:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawGameOver(stage.viewport.offset, stage.viewport.shake);
                break;
            case STATE_TITLE_SLIDE_OUT:
                gc.translate(-stage.viewport.offset, -stage.viewport.shake);
                this.drawTitleSlideOut(stage.viewport.offset, stage.viewport.shake, 10);
                break;
        }
        this.flushDrawQueue(gc);
    }

    /**
     * The level row is shown only when settings was opened from the main menu. keyPressed keeps
     * menuRow at 0 otherwise, so the music row is the only one that can be selected.
     */
    public void drawSettings(Graphics g, int offsetX, int offsetY) {
        this.drawFrame(offsetX, offsetY, 3000);
        DrawQueue.addText((byte) 4, "Setting", 121 + offsetX, 10 + offsetY, 17, 0x00ffffff, 3000);
        DrawQueue.addText((byte) 4, "Music", 110 + offsetX, 40 + offsetY, 24, 0x00ffffff, 3000);
        DrawQueue.addText((byte) 4, sound.sfxEnabled ? "Yes" : "No", 130 + offsetX, 40 + offsetY, 20, 0x00ff0000, 3000);
        if (previousState == STATE_MAIN_MENU) {
            DrawQueue.addText((byte) 4, "Level.", 110 + offsetX, 70 + offsetY, 24, 0x00ffffff, 3000);
            String[] labels = new String[]{"Easy", "Normal", "Hard"};
            // difficulty is kept between 0 and 2 by the modulo in keyPressed, matching the three
            // labels.
            DrawQueue.addText((byte) 4, labels[stage.difficulty], 130 + offsetX, 70 + offsetY, 20, 0x00ff0000, 3000);
            DrawQueue.addImage(75, offsetX + 240 / 2 - 50, offsetY + (menuRow == 0 ? 40 : 70), 24, (byte) 0, 3000);
        }
    }

    private void drawHelp(Graphics g, int offsetX, int offsetY) {
        this.drawFrame(offsetX, offsetY, 3000);
        this.helpPageCount = (helpLines.length - 1) / 7 + 1;
        if (stateTimer >= this.helpPageCount || stateTimer < 0) {
            stateTimer = (stateTimer + this.helpPageCount) % this.helpPageCount;
        }
        int startIndex = stateTimer * 7;
        DrawQueue.addText((byte) 4, "Help", offsetX + 240 / 2 + 1, offsetY + 30, 17, 0x00ffffff, 3000);
        int lineIndex = 0;
        while (lineIndex < 7 && startIndex + lineIndex < helpLines.length) {
            DrawQueue.addText((byte) 4, helpLines[startIndex + lineIndex], offsetX + 240 / 2, offsetY + 60 + lineIndex * 30, 17, 0x00ffffff, 3000);
            ++lineIndex;
        }
        if (stateTimer != 0) {
            DrawQueue.addText((byte) 4, "<<", offsetX + 240 / 2 - 1, offsetY + 280, 24, 0x00ffffff, 3000);
        }
        if (stateTimer != this.helpPageCount - 1) {
            DrawQueue.addText((byte) 4, ">>", offsetX + 240 / 2 + 1, offsetY + 280, 20, 0x00ffffff, 3000);
        }
    }

    /**
     * A black 240 by 320 rectangle with image 43 placed at all four corners, using transforms 0 to
     * 3 and matching anchors.
     */
    public void drawFrame(int offsetX, int offsetY, int depth) {
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, offsetX, offsetY, 240, 320, true, 20, 0, depth);
        DrawQueue.addImage(43, offsetX, offsetY, 20, (byte) 0, depth);
        DrawQueue.addImage(43, offsetX + 240, offsetY, 24, (byte) 1, depth);
        DrawQueue.addImage(43, offsetX, offsetY + 320, 36, (byte) 2, depth);
        DrawQueue.addImage(43, offsetX + 240, offsetY + 320, 40, (byte) 3, depth);
    }

    private void drawCredits(Graphics g, int offsetX, int offsetY) {
        this.drawFrame(offsetX, offsetY, 0);
        DrawQueue.addText((byte) 4, "China Game", offsetX + 240 / 2, offsetY + 40, 1 | 16, 0x00ffffff, 1);
        int i = 0;
        while (i < creditLines.length) {
            DrawQueue.addText((byte) 4, creditLines[i], offsetX + 240 / 2, offsetY + 70 + i * 30, 1 | 16, 0x00ffffff, 1);
            ++i;
        }
    }

    /**
     * Option 1 counts as on when value is 1, and any other option counts as on when value is 0.
     * For example, isOptionOn(2, 0) returns true.
     */
    public boolean isOptionOn(int optionId, int value) {
        if (optionId == 1) {
            return value == 1;
        }
        return value == 0;
    }

    /**
     * The held bit is cleared before the battle sees the release. The release is passed on to
     * stage only in STATE_BATTLE.
     */
    public void keyReleased(int keyCode) {
        GameCanvas.releaseKey(keyCode);
        switch (currentState) {
            case STATE_BATTLE:
                stage.onPointerReleased(keyCode);
        }
    }

    /**
     * The key's bit is set before the state switch, so the battle code and any handler here
     * already see it as held.
     */
    public void keyPressed(int keyCode) {
        GameCanvas.pressKey(keyCode);
        switch (currentState) {
            case STATE_INTRO_FADE:
                DrawQueue.clearImage(37);
                GameCanvas.setState(STATE_LOGO);
                break;
            case STATE_LOGO:
                DrawQueue.clearImage(15);
                sound.play(2);
                GameCanvas.setState(STATE_START_SCREEN);
                break;
            case STATE_START_SCREEN:
                // Keys are ignored until the prompt has appeared, which happens once stateTimer
                // reaches 4.
                if (stateTimer < 4) {
                    return;
                }
                GameCanvas.setState(STATE_TITLE_SLIDE_OUT);
                break;
            case STATE_MAIN_MENU:
                if (animationStep < 14 || transitionPending) {
                    return;
                }
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_5: {
                        // The row is not acted on here. drawMainMenu plays the slide-out and acts
                        // on stateTimer when animationStep reaches 24.
                        transitionPending = true;
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_UP:
                    case KEY_2:
                    case KEY_4: {
                        // The seven rows wrap: moving up from row 0 selects row 6, and moving down
                        // from row 6 selects row 0.
                        stateTimer = stateTimer - 1 < 0 ? 6 : stateTimer - 1;
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_DOWN:
                    case KEY_6:
                    case KEY_8: {
                        stateTimer = stateTimer + 1 > 6 ? 0 : stateTimer + 1;
                        break;
                    }
                }
                break;
            case STATE_SETTINGS:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // setState stores SETTINGS as the new previousState, so only the state
                        // reached here keeps track of where settings was opened from.
                        GameCanvas.setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        switch (menuRow) {
                            case 0: {
                                sound.sfxEnabled = !sound.sfxEnabled;
                                if (sound.sfxEnabled) {
                                    if (previousState == STATE_MAIN_MENU) {
                                        // The menu music is restarted only when settings was
                                        // opened from the main menu. Turning sound off stops
                                        // everything, wherever settings was opened from.
                                        sound.play(2);
                                    }
                                    break;
                                }
                                sound.stopAll();
                                break;
                            }
                            case 1: {
                                // difficulty cycles 0, 1, 2, matching the three labels in
                                // drawSettings.
                                this.stage.difficulty = (this.stage.difficulty + 1) % 3;
                            }
                        }
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        menuRow = 0;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        // Row 1 exists only when settings was opened from the main menu, so from
                        // the battle panel the cursor stays on the music row.
                        if (previousState != STATE_MAIN_MENU) {
                            return;
                        }
                        menuRow = 1;
                    }
                }
                break;
            case STATE_HELP:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT:
                    case KEY_5: {
                        GameCanvas.setState(previousState);
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        // Paging is clamped here, so drawHelp's wrap-around only affects values
                        // set some other way.
                        if (stateTimer <= 0) break;
                        --stateTimer;
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        if (stateTimer >= this.helpPageCount - 1) break;
                        ++stateTimer;
                        break;
                    }
                }
                break;
            case STATE_BATTLE:
                stage.onKeyPressed(keyCode);
                break;
            case STATE_PAUSED:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        // Only the right soft key leaves the pause, and it returns straight to the
                        // battle.
                        GameCanvas.setState(STATE_BATTLE);
                    }
                }
                break;
            case STATE_CHARACTER_SELECT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        // in two-player mode, first undo the picks before leaving
                        if (battleMode == 1) {
                            // Once the second pick is made the countdown is running and the picks
                            // cannot be undone. A set first pick is cleared before the screen can
                            // be left.
                            if (secondPick != -1) {
                                break;
                            }
                            if (firstPick != -1) {
                                firstPick = -1;
                                break;
                            }
                        }
                        DrawQueue.clearAllImages();
                        GameCanvas.setState(STATE_MAIN_MENU);
                        sound.play(2);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // Locked characters cannot be picked in any mode.
                        if (DuelScreen.unlocks[cursor][0] == 0) {
                            return;
                        }
                        switch (battleMode) {
                            case 0: {
                                DrawQueue.clearAllImages();
                                // setSequence must run before nextPick, because nextPick reads the
                                // opponent table it chooses.
                                this.setSequence(cursor);
                                this.nextPick(cursor);
                                setState(STATE_VERSUS);
                                break;
                            }
                            case 1: {
                                // Further presses after the second pick are ignored. Both picks
                                // may be the same character.
                                if (secondPick != -1) break;
                                if (firstPick == -1) {
                                    firstPick = cursor;
                                    break;
                                }
                                secondPick = cursor;
                                break;
                            }
                            case 2: {
                                DrawQueue.clearAllImages();
                                // The unsigned shift makes the random value non-negative, so % 6
                                // gives an opponent index from 0 to 5.
                                pickedPair = new byte[]{(byte) cursor, (byte) ((DuelScreen.randomSource.nextInt() >>> 1) % 6)};
                                lastPick = pickedPair[1];
                                setState(STATE_VERSUS);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_LEFT:
                    case KEY_4: {
                        // Adding 6 keeps the value non-negative, so moving left from cell 0 goes
                        // to cell 5, wrapping across rows.
                        cursor = (cursor - 1 + 6) % 6;
                        cursorOffset = 0;
                        break;
                    }
                    case KEY_RIGHT:
                    case KEY_6: {
                        cursor = (cursor + 1) % 6;
                        cursorOffset = 0;
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        // Vertical moves only switch rows, and they do nothing when the cursor is
                        // already on the top or bottom row.
                        if (cursor > 2) {
                            cursor -= 3;
                            cursorOffset = 0;
                        }
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        if (cursor >= 3) break;
                        cursor += 3;
                        cursorOffset = 0;
                    }
                }
                break;
            case STATE_STORY_TEXT:
                switch (keyCode) {
                    default: {
                        break;
                    }
                    case KEY_FIRE:
                    case KEY_5: {
                        // With all of the text shown, the battle starts. With the 16-character
                        // window still filling, it is completed at once. Otherwise the next window
                        // starts where this one ended. For 40 characters: the first press fills 0
                        // to 16, the next sets scrollStart to 16, and after the window reaches 40
                        // a press starts the battle.
                        int textLength = GameCanvas.scrollText.length();
                        if (GameCanvas.scrollEnd >= textLength) {
                            GameCanvas.setState(STATE_BATTLE);
                            break;
                        }
                        if (GameCanvas.scrollEnd < GameCanvas.scrollStart + 16) {
                            GameCanvas.scrollEnd = Math.min(GameCanvas.scrollStart + 16, textLength);
                            break;
                        }
                        GameCanvas.scrollStart = GameCanvas.scrollEnd;
                    }
                }
                break;
            case STATE_CREDITS: {
                switch (keyCode) {
                    default: {
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.setState(STATE_MAIN_MENU);
                    }
                }
                break;
            }
            case STATE_BATTLE_PANEL: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        // The rows match drawBattlePanel. Only the quit row clears images and
                        // restarts the menu music.
                        switch (stateTimer) {
                            case 0: {
                                GameCanvas.setState(STATE_BATTLE);
                                break;
                            }
                            case 1: {
                                GameCanvas.setState(STATE_SETTINGS);
                                break;
                            }
                            case 2: {
                                GameCanvas.setState(STATE_HELP);
                                break;
                            }
                            case 3: {
                                DrawQueue.clearAllImages();
                                GameCanvas.setState(STATE_MAIN_MENU);
                                sound.play(2);
                                break;
                            }
                        }
                        break;
                    }
                    case KEY_UP:
                    case KEY_2: {
                        // Selection wraps between rows 0 and 3.
                        stateTimer = stateTimer - 1 < 0 ? 3 : stateTimer - 1;
                        break;
                    }
                    case KEY_DOWN:
                    case KEY_8: {
                        stateTimer = stateTimer + 1 > 3 ? 0 : stateTimer + 1;
                        break;
                    }
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.setState(STATE_BATTLE);
                        break;
                    }
                }
                break;
            }
            case STATE_ENABLE_SOUND: {
                switch (keyCode) {
                    case KEY_SOFT_RIGHT: {
                        // Either choice turns the sound flag on or off and then goes on to the
                        // intro splash.
                        sound.sfxEnabled = false;
                        GameCanvas.setState(STATE_INTRO_FADE);
                        break;
                    }
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5: {
                        sound.sfxEnabled = true;
                        GameCanvas.setState(STATE_INTRO_FADE);
                    }
                }
                break;
            }
            case STATE_VICTORY: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT: {
                        // Either soft key returns to the main menu. Other keys are ignored.
                        GameCanvas.setState(STATE_MAIN_MENU);
                    }
                }
                break;
            }
            case STATE_GAME_OVER: {
                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_SOFT_RIGHT: {
                        GameCanvas.setState(STATE_MAIN_MENU);
                    }
                }
                break;
            }
        }
    }

    /**
     * Each row lists the opponents for a character: the other characters first, then the player's
     * own index, then 5. Player 2 gets 0, 1, 3, 4, 2, 5. Rows 4 and 5 are the plain order 0 to 5.
     * Each row has six entries, so at most six calls to nextPick are possible per call here.
     */
    public void setSequence(int playerIndex) {
        byte[][] table = new byte[][]{{1, 2, 3, 4, 0, 5}, {0, 2, 3, 4, 1, 5}, {0, 1, 3, 4, 2, 5}, {0, 1, 2, 4, 3, 5}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}};
        this.sequenceTable = table[playerIndex];
        this.sequenceIndex = 0;
    }

    /**
     * Pairs the player with the next opponent in the sequence, advances the index, and copies the
     * opponent into lastPick.
     */
    public void nextPick(int firstPick) {
        this.pickedPair = new byte[]{(byte) firstPick, this.sequenceTable[this.sequenceIndex]};
        ++this.sequenceIndex;
        lastPick = this.pickedPair[1];
    }

    /**
     * Entries are drawn in sorted queueOrder. Setting queueCount to zero makes the next frame
     * start from an empty queue.
     */
    private void flushDrawQueue(Graphics gc) {
        this.sortDrawQueue();
        int i = 0;
        while (i < DrawQueue.queueCount) {
            DrawQueue.drawShape(gc, DrawQueue.queueOrder[i]);
            ++i;
        }
        DrawQueue.queueCount = 0;
    }

    // insertion sort of the queued entries by depth
    private void sortDrawQueue() {
        for (int i = 1; i < DrawQueue.queueCount; ++i) {
            // Entries already in order are skipped. The comparison is strict, so entries with
            // equal depth keep the order they were queued in. For example, depths 5, 1, 5 sort to
            // 1, 5, 5 with the two 5s unchanged in relative order.
            if (DrawQueue.extra[DrawQueue.queueOrder[i]] >= DrawQueue.extra[DrawQueue.queueOrder[i - 1]]) continue;
            int p = DrawQueue.queueOrder[i];
            int last = i - 1;
            do {
                DrawQueue.queueOrder[last + 1] = DrawQueue.queueOrder[last];
            } while (--last >= 0 && DrawQueue.extra[p] < DrawQueue.extra[DrawQueue.queueOrder[last]]);
            DrawQueue.queueOrder[last + 1] = p;
        }
    }

    /**
     * On frames 0 to 8 the player's portrait slides in from x 240 to 0 and the opponent's from 0
     * to 240, 30 px per frame. On frames 9 to 11 the two halves of image 83 close in. On frames 11
     * to 15 a five-frame sprite plays from image 33. Frame 20 opens the loading screen.
     */
    public void drawBattlePortraits(int offsetX, int offsetY) {
        if (stateTimer == 0) {
            DrawQueue.clearAllImages();
        }
        DrawQueue.addImage(82, offsetX, offsetY, 20, (byte) 0, 0);
        byte[] playerIds = new byte[]{60, 61, 62, 63, 64, 65};
        int slide = Math.min(stateTimer, 8);
        DrawQueue.addImage(playerIds[this.pickedPair[0]], offsetX + 240 - 30 * slide, offsetY + 45, 20, (byte) 0, 1);
        DrawQueue.addImage(playerIds[this.pickedPair[1]], offsetX + 30 * slide, offsetY + 320 - 45, 40, (byte) 0, 3);

        if (stateTimer > 8) {
            int pulse = Math.min(stateTimer, 11) - 8;
            // pulse runs 1, 2, 3, which puts the upper half at y 77, 130 and 184 and the lower
            // half at 243, 190 and 136.
            DrawQueue.addImagePart(83, offsetX + 120, offsetY + 160 * pulse / 3 + 72 / 3, 0, 0, 39, 48, 40, (byte) 0, 4);
            DrawQueue.addImagePart(83, offsetX + 120, offsetY + 320 - 160 * pulse / 3 - 72 / 3, 39, 0, 39, 48, 20, (byte) 0, 4);
        }
        if (stateTimer >= 11 && stateTimer < 16) {
            byte[] xOffsets = {0, -10, -17, -24, -27};
            byte[] yOffsets = {0, 16, 25, 38, 45};
            byte[][] sprites = new byte[][]{{0, 0, 7, 8}, {7, 0, 26, 40}, {34, 3, 40, 57}, {74, 0, 56, 82}, {0, 60, 60, 89}};
            // Frames 11 to 15 give i from 0 to 4, and i picks the source rectangle and the
            // matching x and y nudge.
            int i = Math.min(stateTimer, 15) - 11;
            DrawQueue.addImageBytes(33, offsetX + 240 / 2 + 120 - 120 - 4 + xOffsets[i], offsetY + 160 + 4 + yOffsets[i], sprites[i], 36, (byte) 0, 5);
        }
        ++stateTimer;
        if (stateTimer >= 20) {
            setState(STATE_LOADING);
        }
    }

    /**
     * The reveal starts from an empty window, and paint then grows it one character per frame in
     * STATE_STORY_TEXT.
     */
    static void startScrolling(String text, int color) {
        GameCanvas.scrollText = text;
        GameCanvas.scrollStart = 0;
        GameCanvas.scrollEnd = 0;
        GameCanvas.scrollColor = color;
        GameCanvas.setState(STATE_STORY_TEXT);
    }

    /**
     * Draws the visible window in lines of up to 8 characters, 18 px apart, so a full 16-character
     * window takes two lines. scrollEnd then grows by one, capped at scrollStart + 16 or the text
     * length. When scrollStart equals scrollEnd, the do-while draws one empty line.
     */
    public void drawScrollingText(int offsetX, int offsetY) {
        this.drawBar(offsetX, offsetY - 1, GameCanvas.scrollColor);
        int textLength = GameCanvas.scrollText.length();
        int startIndex = scrollStart;
        int lineIndex = 0;
        do {
            int endIndex = Math.min(startIndex + 8, scrollEnd);
            DrawQueue.addText((byte) 4, GameCanvas.scrollText.substring(startIndex, endIndex), offsetX + 40, offsetY - 18 + lineIndex * 18 - 1, 36, 0x00ffffff, 100);
            startIndex = endIndex;
            ++lineIndex;
        } while (startIndex < scrollEnd);
        if (scrollEnd < Math.min(GameCanvas.scrollStart + 16, textLength)) {
            ++scrollEnd;
        }
    }

    /**
     * A filled 240 by 37 rectangle and a 239 by 36 outline, queued at depth 100, the same depth as
     * the scrolling text.
     */
    public void drawBar(int offsetX, int offsetY, int color) {
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, offsetX, offsetY, 240, 37, true, 32 | 4, 0x00b1690c, 100);
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, offsetX, offsetY, 239, 36, false, 32 | 4, 0x00fff36b, 100);
    }

    /**
     * Two bars, from the top and from the bottom, shrink from 110 px at stateTimer 0 to 0 px at
     * 11. At 12 the battle starts. setState sets stateTimer to 0, and the -1 cancels the increment
     * below so the battle begins with stateTimer at 0.
     */
    private void wipeIn() {
        if (stateTimer < 12) {
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 0, 240, 10 * (11 - stateTimer), true, 20, 0, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 0, 239, 10 * (11 - stateTimer) - 1, false, 20, 0x00ffffff, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 320 - 10 * (11 - stateTimer), 240, 10 * (11 - stateTimer), true, 20, 0, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 320 - 10 * (11 - stateTimer), 239, 10 * (11 - stateTimer) - 1, false, 20, 0x00ffffff, 1000);
        } else {
            GameCanvas.setState(STATE_BATTLE);
            stateTimer = -1;
        }
        ++stateTimer;
    }

    /**
     * The bars grow from 0 to 110 px over frames 0 to 11. On frame 12 the game returns to
     * character select and saves progress. stateTimer is not incremented after setState, so it
     * stays at 0.
     */
    private void wipeOut() {
        if (stateTimer < 12) {
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 0, 240, 10 * stateTimer, true, 20, 0, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 0, 239, 10 * stateTimer - 1, false, 20, 0x00ffffff, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 320 - 10 * stateTimer, 240, 10 * stateTimer, true, 20, 0, 1000);
            DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 0, 320 - 10 * stateTimer, 239, 10 * stateTimer - 1, false, 20, 0x00ffffff, 1000);
            ++stateTimer;
        } else {
            GameCanvas.setState(STATE_CHARACTER_SELECT);
            this.stage.saveProgress();
        }
    }

    public void doNothing() {
    }

    /**
     * Yes sits above the left soft key and No above the right, matching the keys keyPressed
     * accepts in this state.
     */
    private void drawEnableSound() {
        this.fillScreen(0);
        DrawQueue.addImage(77, 240 / 2 - 13, 155, 36, (byte) 0, 10);
        DrawQueue.addText((byte) 4, "Enable Sound?", 120, 165, 17, 0x00ffffff, 10);
        DrawQueue.addText((byte) 4, "Yes", 10, 320 - 6, 36, 0x00ffffff, 10);
        DrawQueue.addText((byte) 4, "No", 240 - 10, 320 - 6, 40, 0x00ffffff, 10);
    }

    /**
     * The bar grows 4 px per frame toward the 79 px outline. The stage's setup is spread over
     * frames 1, 10 and 15 through onStateChanged. At frame 20 the battle starts before the
     * increment, so the battle begins with stateTimer at 0.
     */
    private void drawLoadingBar() {
        this.fillScreen(0);
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 80, 320 - 25, stateTimer * 4, 3, true, 20, 0x00ec0027, 0);
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT, 80, 320 - 25, 79, 2, false, 20, 0x00750d1e, 0);
        switch (stateTimer) {
            case 1:
                stage.onStateChanged(0);
                break;
            case 10:
                stage.onStateChanged(1);
                break;
            case 15:
                stage.onStateChanged(2);
                break;
            case 20:
                setState(STATE_BATTLE);
                return;
        }
        ++stateTimer;
    }

    /**
     * Images are cleared on the first frame only. Setting stateTimer to 1 marks that the clear has
     * been done.
     */
    private void drawVictory(int offsetX, int offsetY) {
        if (stateTimer == 0) {
            DrawQueue.clearAllImages();
            stateTimer = 1;
        }
        this.drawFrame(offsetX, offsetY, 0);
        DrawQueue.addText((byte) 4, "Victory!", 240 / 2 + offsetX, 320 / 2 + offsetY, 17, 0x00ff0000, 1);
    }

    private void drawGameOver(int offsetX, int offsetY) {
        if (stateTimer == 0) {
            DrawQueue.clearAllImages();
            stateTimer = 1;
        }
        this.drawFrame(offsetX, offsetY, 0);
        DrawQueue.addText((byte) 4, "Game Over", 240 / 2 + offsetX, 320 / 2 + offsetY, 17, 0x00ff0000, 1);
    }

    /**
     * A game that was paused when hidden is resumed for one painted frame with pausedFlag set, so
     * it comes back paused and waits for the right soft key. The main menu restarts its music.
     */
    public void showNotify() {
        if (currentState == STATE_PAUSED) {
            GameCanvas.setState(STATE_BATTLE);
            this.pausedFlag = true;
            this.repaint();
        }
        if (currentState == STATE_MAIN_MENU) {
            sound.play(2);
        }
    }

    /**
     * Hiding the app during a battle pauses it. Other states carry on unchanged.
     */
    public void hideNotify() {
        if (currentState == STATE_BATTLE) {
            GameCanvas.setState(STATE_PAUSED);
        }
    }

    // maps a key code to its bit in inputMask
    public static int keyToBit(int keyCode) {
        // Unlisted codes, including KEY_STAR and KEY_HASH, map to 0, so pressing them changes
        // nothing and isKeyHeld returns false for them.
        switch (keyCode) {
            case KEY_UP:
                return 1;
            case KEY_DOWN:
                return 2;
            case KEY_LEFT:
                return 4;
            case KEY_RIGHT:
                return 8;
            case KEY_SOFT_LEFT:
                return 0x10;
            case KEY_SOFT_RIGHT:
                return 0x20;
            case KEY_FIRE:
                return 0x40;
            case KEY_1:
                return 0x100;
            case KEY_2:
                return 0x200;
            case KEY_3:
                return 0x400;
            case KEY_4:
                return 0x800;
            case KEY_5:
                return 0x1000;
            case KEY_6:
                return 0x2000;
            case KEY_7:
                return 0x4000;
            case KEY_8:
                return 0x8000;
            case KEY_9:
                return 0x10000;
            case KEY_0:
                return 0x80;
        }
        return 0;
    }

    public static boolean isKeyHeld(int keyCode) {
        // A key counts as held while its bit remains set, from keyPressed until keyReleased.
        return (inputMask & GameCanvas.keyToBit(keyCode)) != 0;
    }

    public static void pressKey(int keyCode) {
        inputMask |= GameCanvas.keyToBit(keyCode);
    }

    public static void releaseKey(int keyCode) {
        // XOR with -1 inverts every bit. Releasing KEY_5 ANDs the mask with ~0x1000, which clears
        // only that key's bit.
        inputMask &= GameCanvas.keyToBit(keyCode) ^ -1;
    }

    static {
        // In MIDP, face 0 is the system face and style 0 is plain, and sizes 8, 0 and 16 are
        // small, medium and large.
        smallFont = Font.getFont(0, 0, 8);
        defaultFont = Font.getFont(0, 0, 0);
        largeFont = Font.getFont(0, 0, 16);

    }
}
