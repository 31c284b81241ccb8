/*
 * Plays the game end to end through GameHarness. Most tests open a main-menu row or set a state,
 * then feed key presses and single frames to the canvas and check game statics, fighter fields,
 * the saved record or what the last frame drew. Because `drawn` holds only the latest frame, every
 * check on drawn content comes right after a `frame()` call. Fixed `Random` seeds from the
 * harness, or set here, keep fighter behaviour repeatable from run to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each job in JOBS.md, played through the game's own canvas. */
public class JobsTest extends GameHarness {

    @Test
    public void startAsksForSoundThenSplashesTitleAndMenu() {
        // The harness leaves the state at 24, so the first frame shows the sound prompt; after
        // `SOFT_RIGHT` declines, the state is set back to 24 so that `KEY_5` can accept.
        frame();
        assertTrue(drawn.contains("text Enable Sound?"));
        press(SOFT_RIGHT);
        assertFalse(SoundManager.sfxEnabled);
        GameCanvas.setState((byte) 24);
        press(GameCanvas.KEY_5);
        assertTrue(SoundManager.sfxEnabled);
        assertEquals(-3, state());
        frame();
        assertEquals(1, count("image 37"));
        press(FIRE);
        assertEquals(-1, state());
        frame();
        assertEquals(1, count("image 15"));
        // One frame of state -1 plus these 11 reach state 0, the title.
        frames(11);
        assertEquals(0, state());
        press(FIRE);
        assertEquals("keys wait for the title to slide in", 0, state());
        boolean prompt = false;
        // The prompt need only show in one of six frames, so it is gathered over all of them
        // rather than checked in a single frame.
        for (int i = 0; i < 6; i++) {
            frame();
            prompt |= drawn.contains("text Press Start Button");
        }
        assertTrue(prompt);
        press(FIRE);
        frames(4);
        assertEquals(2, state());
        // As in `mainMenu()`, 14 frames let the rows finish sliding in; each row draws `image 35`
        // once.
        frames(14);
        assertEquals(7, count("image 35"));
    }

    @Test
    public void mainMenuCursorWrapsAndFireOpensTheRow() {
        GameCanvas.setState((byte) 2);
        // Thirteen frames is one short of `mainMenu()`, so `DOWN` is ignored. After one more
        // frame, `UP` wraps from row 0 to row 6 and `KEY_8` wraps back to 0.
        frames(13);
        press(DOWN);
        assertEquals("keys wait for the rows to slide in", 0, GameCanvas.stateTimer);
        frame();
        press(UP);
        assertEquals(6, GameCanvas.stateTimer);
        press(GameCanvas.KEY_8);
        assertEquals(0, GameCanvas.stateTimer);
        // `KEY_6` steps down like `DOWN`: five presses move from row 0 to row 5, which needs ten
        // frames to open, like `openRow`.
        for (int i = 0; i < 5; i++) press(GameCanvas.KEY_6);
        press(FIRE);
        frames(9);
        assertEquals(2, state());
        frame();
        assertEquals(15, state());
    }

    @Test
    public void storyBeatsTheSequenceThenUnlocksAndSaves() throws Exception {
        openRow(0);
        assertEquals(12, state());
        press(FIRE);
        // The opponents fighter 0 meets, in order. Two knock-outs of side 1 win each match.
        byte[] opponents = {1, 2, 3, 4, 0, 5};
        for (int match = 0; match < 6; match++) {
            untilPlay();
            assertEquals(opponents[match], p(1).characterType);
            knockOut(1);
            knockOut(1);
        }
        assertEquals(25, state());
        assertEquals(1, DuelScreen.unlocks[1][0]);
        RecordStore store = RecordStore.openRecordStore("SG", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Skips six ints of record 1, so the read is the seventh int, expected to be 1 after the
        // unlock.
        saved.skipBytes(6 * 4);
        assertEquals(1, saved.readInt());
        press(SOFT_LEFT);
        assertEquals(2, state());
    }

    @Test
    public void versusPicksBothFightersWithUndo() {
        // Unlocks fighter 2 so that two `RIGHT` presses can pick it.
        DuelScreen.unlocks[2][0] = 1;
        openRow(1);
        press(SOFT_RIGHT);
        assertEquals(2, state());
        openRow(1);
        // The first `FIRE` stores the pick in `firstPick`. `SOFT_RIGHT` then clears it to -1 and
        // stays on the pick screen instead of leaving.
        press(FIRE);
        assertEquals(0, GameCanvas.firstPick);
        press(SOFT_RIGHT);
        assertEquals(-1, GameCanvas.firstPick);
        assertEquals(12, state());
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        frame();
        // The frame after the second pick draws `image 44` twice; two more frames reach the VS
        // screen.
        assertEquals(2, count("image 44"));
        frames(2);
        assertEquals(13, state());
        untilPlay();
        assertEquals(2, p(1).characterType);
        assertEquals(2, GameCanvas.lastPick);
        knockOut(1);
        knockOut(1);
        assertEquals(25, state());
    }

    @Test
    public void trainingOpponentStandsStillWithNoClockAndRefills() {
        openRow(2);
        press(FIRE);
        untilPlay();
        // The training opponent keeps its place and animation over 60 frames, and the clock stays
        // at 990.
        int x = p(1).posX;
        frames(60);
        assertEquals(x, p(1).posX);
        assertEquals(0, p(1).animState);
        assertEquals(990, DuelScreen.countdown);
        // Sixty damage is restored to full within one frame.
        p(1).takeDamage(60, 4);
        frame();
        assertEquals(p(1).maxHealth, p(1).health);
    }

    @Test
    public void battleControlsWalkJumpChainDashAndBomb() {
        storyBattle();
        Fighter me = p(0);
        int x = me.posX;
        // Holding `KEY_6` walks (`animState` 1); releasing it returns to standing after a frame.
        canvas.keyPressed(GameCanvas.KEY_6);
        frames(3);
        assertEquals(1, me.animState);
        assertTrue(me.posX > x);
        canvas.keyReleased(GameCanvas.KEY_6);
        frame();
        assertEquals(0, me.animState);

        // `KEY_2` jumps above the ground line at `posY` 275. `KEY_5` in the air attacks (12) once;
        // a second `KEY_5` in the same jump leaves the fighter in state 2.
        press(GameCanvas.KEY_2);
        frames(2);
        assertEquals(2, me.animState);
        assertTrue(me.posY < 275);
        press(GameCanvas.KEY_5);
        frame();
        assertEquals(12, me.animState);
        until(() -> me.animState == 2, 10);
        press(GameCanvas.KEY_5);
        frame();
        assertEquals("one air attack per jump", 2, me.animState);
        until(() -> me.posY == 275 && me.animState == 0, 20);

        // Records each change of `animState` while `FIRE` is held. Autoboxed `Byte` values come
        // from the `Byte` cache, so `!=` compares values here.
        List<Byte> chain = new ArrayList<Byte>();
        canvas.keyPressed(FIRE);
        for (int i = 0; i < 16; i++) {
            frame();
            if (chain.isEmpty() || chain.get(chain.size() - 1) != me.animState) chain.add(me.animState);
        }
        canvas.keyReleased(FIRE);
        assertTrue(chain.toString(), chain.containsAll(java.util.Arrays.asList((byte) 7, (byte) 16, (byte) 17)));
        until(() -> me.animState == 0, 20);

        // Two quick `KEY_6` presses dash (13); `KEY_7` throws a bomb (8), leaving `bombCount` at
        // 2.
        press(GameCanvas.KEY_6);
        press(GameCanvas.KEY_6);
        frame();
        assertEquals(13, me.animState);
        until(() -> me.animState == 0, 10);
        press(GameCanvas.KEY_7);
        frame();
        assertEquals(8, me.animState);
        assertEquals(2, me.bombCount);
    }

    @Test
    public void opponentAiHitsHarderOnHardThanOnEasy() {
        // Indexed by difficulty; only levels 0 and 2 run. Each run lasts 300 frames or until
        // fighter 0 falls.
        int[] lost = new int[3];
        for (int level = 0; level < 3; level += 2) {
            resetBattle(level);
            for (int i = 0; i < 300 && p(0).health > 0; i++) frame();
            lost[level] = p(0).maxHealth - p(0).health;
        }
        assertTrue(lost[0] + " on Easy, " + lost[2] + " on Hard", lost[2] > lost[0] + 20);
    }

    /**
     * Reseeding with `Random(3)` for each level gives both runs the same random sequence, so the
     * difficulty is the only difference between them.
     */
    private void resetBattle(int level) {
        DuelScreen.difficulty = level;
        DuelScreen.randomSource = new java.util.Random(3);
        openRow(0);
        press(FIRE);
        untilPlay();
    }

    @Test
    public void clashMashingOutpowersTheLevel() {
        storyBattle();
        // `startClash` locks the fighters for 30 frames. Sixteen `KEY_5` presses must win it: the
        // opponent ends in state 24, one bomb fewer, and fighter 0 is back to standing.
        int bombs = p(1).bombCount;
        startClash();
        assertEquals(23, p(0).animState);
        for (int i = 0; i < 16; i++) press(GameCanvas.KEY_5);
        frames(30);
        assertEquals(24, p(1).animState);
        assertEquals(bombs - 1, p(1).bombCount);
        assertEquals(0, p(0).animState);
    }

    @Test
    public void roundFlowShowsBannerHudAndScoresTheKnockOut() {
        openRow(0);
        press(FIRE);
        // On the first frame of battle, fighter 0 is in state 13. Phase 1 then draws the banner
        // images 58 and 59 once each.
        until(() -> state() == 7, 100);
        frame();
        assertEquals(13, p(0).animState);
        until(() -> DuelScreen.phase == 1, 30);
        frame();
        assertEquals(1, count("image 58"));
        assertEquals(1, count("image 59"));
        until(() -> DuelScreen.phase == 2, 30);
        frame();
        // Clock 99 draws the same digit image twice; `image 52` appears 25 times in the HUD.
        assertEquals("clock 99", 2, count("image 81"));
        assertEquals("background of opponent 1", 1, count("image 2"));
        assertEquals(25, count("image 52"));
        // Two hits of 1 make the HUD draw `image 21`.
        p(0).takeDamage(1, 4);
        p(0).takeDamage(1, 4);
        frame();
        assertEquals(1, count("image 21"));
        p(1).blocksLeft = 0;
        p(1).takeDamage(p(1).health, 0);
        // The knock-out flashes red or white. The next frame is phase 7, phase 3 draws `image 18`,
        // and phase 0 opens round 1 with the win scored.
        frame();
        assertTrue(drawn.contains("fill ff0000") || drawn.contains("fill ffffff"));
        frame();
        assertEquals(7, DuelScreen.phase);
        until(() -> DuelScreen.phase == 3, 100);
        frame();
        assertEquals(1, count("image 18"));
        until(() -> DuelScreen.phase == 0, 30);
        assertEquals(1, p(0).roundWins);
        assertEquals(1, DuelScreen.roundCount);
    }

    @Test
    public void pauseHoldsTheBattleUntilSoftRight() {
        storyBattle();
        // `SOFT_RIGHT` pauses (state 9) and freezes the countdown. A second press resumes it, and
        // the clock drops by one on the next frame.
        press(SOFT_RIGHT);
        assertEquals(9, state());
        int clock = DuelScreen.countdown;
        frames(5);
        assertTrue(drawn.contains("text Paused"));
        assertEquals(clock, DuelScreen.countdown);
        press(SOFT_RIGHT);
        frame();
        assertEquals(clock - 1, DuelScreen.countdown);
        // `hideNotify` pauses again; `showNotify` and a frame leave it paused.
        canvas.hideNotify();
        assertEquals(9, state());
        canvas.showNotify();
        frame();
        assertEquals(9, state());
    }

    @Test
    public void battlePanelOpensSettingsAndReturnsToBattleOrMenu() {
        storyBattle();
        // `SOFT_LEFT` opens the four-row battle panel (state 16). Its second row opens settings,
        // whose `SOFT_RIGHT` returns to the panel. `FIRE` on the first row resumes battle.
        press(SOFT_LEFT);
        assertEquals(16, state());
        frame();
        assertEquals(4, count("image 35"));
        press(DOWN);
        press(FIRE);
        assertEquals(4, state());
        press(SOFT_RIGHT);
        assertEquals(16, state());
        press(FIRE);
        assertEquals(7, state());
        // Reopening the panel and pressing `UP` then `FIRE` leaves for the main menu.
        press(SOFT_LEFT);
        press(UP);
        press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void settingsTogglesMusicAndLevelOnlyFromTheMainMenu() {
        // Opened from the main menu, settings shows the level (Normal from the harness). `FIRE` on
        // the first row turns sound off, and `FIRE` on the second row raises the level to Hard.
        openRow(3);
        assertEquals(4, state());
        frame();
        assertTrue(drawn.contains("text Normal"));
        press(FIRE);
        assertFalse(SoundManager.sfxEnabled);
        press(DOWN);
        press(FIRE);
        frame();
        assertTrue(drawn.contains("text Hard"));
        assertEquals(2, DuelScreen.difficulty);
        press(SOFT_RIGHT);
        assertEquals(2, state());

        // Opened from battle, settings has no level row, so `DOWN` stays on row 0.
        storyBattle();
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        frame();
        assertFalse(drawn.contains("text Level."));
        press(DOWN);
        assertEquals(0, GameCanvas.menuRow);
        press(SOFT_RIGHT);
        assertEquals(16, state());
    }

    @Test
    public void helpTurnsItsFourPagesAndReturnsToTheOpener() {
        openRow(4);
        frame();
        assertTrue(drawn.contains("text Movement"));
        // Five `RIGHT` presses stop at the last of four pages (0 to 3), which has no `>>`; `KEY_4`
        // goes back one page.
        for (int i = 0; i < 5; i++) press(RIGHT);
        frame();
        assertEquals(3, GameCanvas.stateTimer);
        assertTrue(drawn.contains("text Be the Warrior"));
        assertFalse(drawn.contains("text >>"));
        press(GameCanvas.KEY_4);
        assertEquals(2, GameCanvas.stateTimer);
        press(FIRE);
        assertEquals(2, state());
    }

    @Test
    public void creditsListTheLinesAndSoftRightReturns() {
        openRow(5);
        frame();
        assertTrue(drawn.contains("text China Game"));
        assertTrue(drawn.contains("text Translated By"));
        press(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void progressIsLoadedByTheNextStart() {
        // Saves the unlock, clears it, and lets a new `GameCanvas` load it. The test then puts
        // back the canvas instance and the camera that the harness uses.
        DuelScreen.unlocks[3][0] = 1;
        canvas.stage.saveProgress();
        DuelScreen.unlocks[3][0] = 0;
        Tracker camera = DuelScreen.viewport;
        new GameCanvas();
        GameCanvas.instance = canvas;
        DuelScreen.viewport = camera;
        assertEquals(1, DuelScreen.unlocks[3][0]);
    }

    @Test
    public void soundPlaysOnlyWithTheFlag() throws Exception {
        // Reads the private `players` array by reflection to watch player 2's state.
        java.lang.reflect.Field field = SoundManager.class.getDeclaredField("players");
        field.setAccessible(true);
        Player music = ((Player[]) field.get(null))[2];
        SoundManager.stopAll();
        SoundManager.sfxEnabled = false;
        // From state -1, `FIRE` starts this player only while `sfxEnabled` is true.
        GameCanvas.setState((byte) -1);
        press(FIRE);
        assertNotEquals(Player.STARTED, music.getState());
        SoundManager.sfxEnabled = true;
        GameCanvas.setState((byte) -1);
        press(FIRE);
        assertEquals(Player.STARTED, music.getState());
        storyBattle();
        SoundManager.play(2);
        // A hit taken while player 2 plays leaves it no longer started.
        p(0).takeDamage(1, 4);
        assertNotEquals("a hit effect stops the music", Player.STARTED, music.getState());
    }

    @Test
    public void mirrorMatchRecoloursPlayerTwo() {
        // Picking fighter 0 for both sides gives side 1 `image 85` in place of 45. The pixel
        // checks expect `image 85` to differ from 45 at (1,1) and hold its own colour at (0,0).
        openRow(1);
        press(FIRE);
        press(FIRE);
        untilPlay();
        assertEquals(45, p(0).imageId);
        assertEquals(85, p(1).imageId);
        frame();
        assertEquals(1, count("image 85"));
        assertEquals(3970469, pixel(45, 1, 1));
        assertEquals(16773198, pixel(85, 1, 1));
        assertEquals(16711552, pixel(85, 0, 0));
    }
}
