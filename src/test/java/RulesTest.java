/*
 * Checks the game's rules by stepping the canvas frame by frame with inherited helpers such as
 * frame, press and until. It then asserts on the recorded draw list in drawn, on static fields of
 * DrawQueue, Tracker, DuelScreen and GameCanvas, and on the two fighters reached through p(0) and
 * p(1). Most battle tests start from storyBattle, then set fields such as health or countdown
 * directly to reach a case in few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: drawing, collision, camera, clash, damage, rounds and picks. */
public class RulesTest extends GameHarness {

    @Test
    public void drawQueueDrawsByDepthKeepingQueueOrderOnTies() {
        // State 9 queues a "Paused" text of its own, and the expected order puts its depth between
        // 100 and 200.
        GameCanvas.setState((byte) 9);
        DrawQueue.addText((byte) 4, "B", 0, 0, 20, 0, 200);
        DrawQueue.addText((byte) 4, "A", 0, 0, 20, 0, 50);
        DrawQueue.addText((byte) 4, "C", 0, 0, 20, 0, 100);
        frame();
        // Entries come out sorted by the last argument, the depth: 50, then 100, then the pause
        // text, then 200.
        assertEquals(Arrays.asList("text A", "text C", "text Paused", "text B"), drawn);
    }

    @Test
    public void boxesOverlapOnlyPastTheirEdgesWithYGrowingUp() {
        // Boxes that only share an edge do not overlap, since x 0 with width 10 ends where x 10
        // starts; one pixel further in, on either axis, they do.
        assertFalse(DrawQueue.overlaps(0, 10, 10, 10, 10, 10, 10, 10));
        assertTrue(DrawQueue.overlaps(0, 10, 10, 10, 9, 10, 10, 10));
        assertFalse(DrawQueue.overlaps(0, 10, 10, 10, 0, 20, 10, 10));
        assertTrue(DrawQueue.overlaps(0, 10, 10, 10, 0, 19, 10, 10));
    }

    @Test
    public void cameraFollowsAtMost20PxClampsToTheTrackAndShakes() {
        Tracker camera = DuelScreen.viewport;
        int[] offsets = new int[8];
        int[] targets = {200, 200, 200, 200, 170, 0, 0, 0};
        // Each call moves the offset at most 20 toward a wanted value; the numbers fit target
        // minus 120, clamped to 0..60. So 200 stops at 60, 170 wants 50, and 0 brings it down 20 a
        // frame.
        for (int i = 0; i < targets.length; i++) {
            camera.follow(targets[i], 0);
            offsets[i] = Tracker.offset;
        }
        assertEquals("[20, 40, 60, 60, 50, 30, 10, 0]", Arrays.toString(offsets));
        // With three shake frames left, shake reads 5 and 0 on alternate calls, and 0 on the call
        // after them.
        Tracker.shakeTimer = 3;
        int[] shakes = new int[4];
        for (int i = 0; i < shakes.length; i++) {
            camera.follow(120, 0);
            shakes[i] = Tracker.shake;
        }
        assertEquals("[5, 0, 5, 0]", Arrays.toString(shakes));
    }

    @Test
    public void clashTieGoesToPlayerTwoAndCostsChargeWithoutBombs() {
        storyBattle();
        // At difficulty 0 with no bombs, player one loses the tie and drops into state 24, the
        // state an unguarded hit leads to. The charge of 50 is gone.
        DuelScreen.difficulty = 0;
        p(0).bombCount = 0;
        p(0).ammoCharge = 50;
        startClash();
        for (int i = 0; i < 10; i++) press(GameCanvas.KEY_5);
        frames(30);
        assertEquals(24, p(0).animState);
        assertEquals(0, p(0).ammoCharge);
        assertEquals(0, p(1).animState);
    }

    @Test
    public void aClashLeftRunningAtTimeOutEndsWithItsRound() {
        storyBattle();
        startClash();
        int bombs = p(0).bombCount;
        // A countdown of 1 ends the round within two frames, phase 3, while the clash is still
        // running.
        DuelScreen.countdown = 1;
        frames(2);
        assertEquals(3, DuelScreen.phase);
        untilPlay();
        // The huge delay keeps the AI idle, so nothing in the new round can start a clash. No
        // image 80 and unchanged bombs show the old one was dropped.
        p(1).thinkDelay = 100000;
        assertEquals(0, canvas.stage.clashTimer);
        frames(30);
        assertEquals(0, count("image 80"));
        assertEquals(bombs, p(0).bombCount);
        assertFalse(p(0).animState == 24 || p(1).animState == 24);
    }

    @Test
    public void aKnockAwayDuringTheThrowHoverStillLands() {
        storyBattle();
        // State 22 is the throw, and frame 25 its hover. The hit there must not stop the fighter
        // landing at posY 275.
        p(0).setState((byte) 22);
        until(() -> p(0).frameIndex == 25, 40);
        p(0).takeDamage(5, 1);
        until(() -> p(0).posY == 275, 60);
    }

    @Test
    public void fullHealthFillsTheMainBarsNinetySixPxCell() {
        storyBattle();
        // Clearing the queue first leaves only the HUD's entries for the scan.
        DrawQueue.queueCount = 0;
        canvas.stage.drawHud(0, 0);
        int widest = 0;
        for (int k = 0; k < DrawQueue.queueCount; k++) {
            int i = DrawQueue.queueOrder[k];
            // Row 56 of image 32 is the main bar. At full health of 200, its widest piece spans
            // the whole 96 px cell.
            if (DrawQueue.imageId[i] == 32 && DrawQueue.srcY[i] == 56) widest = Math.max(widest, DrawQueue.srcW[i]);
        }
        assertEquals(96, widest);
    }

    @Test
    public void walkingAwayGuardsUntilTheBlocksRunOut() {
        storyBattle();
        Fighter me = p(0);
        canvas.keyPressed(GameCanvas.KEY_4);
        frame();
        me.takeDamage(10, 0);
        // Walking away guards the hit. It costs no health but one block, 10 down to 9, and gives
        // guard state 11.
        assertEquals(200, me.health);
        assertEquals(9, me.blocksLeft);
        assertEquals(11, me.animState);
        canvas.keyReleased(GameCanvas.KEY_4);
        // With no blocks left, the hit lands: 10 health lost, state 24, and the blocks refill to
        // 10.
        me.blocksLeft = 0;
        me.takeDamage(10, 0);
        assertEquals(190, me.health);
        assertEquals(24, me.animState);
        assertEquals(10, me.blocksLeft);
        until(() -> me.animState == 0, 40);
        // Back in state 0, a hit with second argument 4 lands too and starts the hit streak at 1.
        me.takeDamage(10, 4);
        assertEquals(180, me.health);
        assertEquals(1, me.hitStreak);
    }

    @Test
    public void aiGuardsAttacksAndSpendsBombsMoreOftenOnHarderLevels() {
        storyBattle();
        Fighter ai = p(1), me = p(0);
        ai.posX = me.posX + 40;
        ai.refreshState();
        int[][] counts = new int[3][3];
        for (int level = 0; level < 3; level++) {
            DuelScreen.difficulty = level;
            for (int trial = 0; trial < 2000; trial++) {
                // Each trial resets delay, state and bombs, so updateAI decides afresh from the
                // same start.
                ai.thinkDelay = 0;
                ai.animState = ai.nextState = 0;
                ai.bombCount = 3;
                // Even trials aim the player's hit box at the AI's body, and odd ones use an empty
                // box.
                me.hitBox = trial % 2 == 0 ? ai.bodyBox : new short[4];
                ai.updateAI(me);
                int decided = ai.nextState;
                counts[level][0] += decided == 11 ? 1 : 0;
                // States 7, 16, 17 and the bomb states 8 to 10 count as attacks, and 11 is the
                // guard.
                counts[level][1] += decided == 7 || decided == 16 || decided == 17 || decided >= 8 && decided <= 10 ? 1 : 0;
                counts[level][2] += decided >= 8 && decided <= 10 ? 1 : 0;
            }
            // Of the attacks, the share that spends a bomb, in thousandths.
            counts[level][2] = counts[level][2] * 1000 / counts[level][1];
        }
        for (int kind = 0; kind < 3; kind++) {
            assertTrue(Arrays.deepToString(counts), counts[0][kind] < counts[1][kind]);
            assertTrue(Arrays.deepToString(counts), counts[1][kind] < counts[2][kind]);
        }
    }

    @Test
    public void chargeTurnsIntoBombsUpToThree() {
        Fighter fighter = new Fighter(canvas.stage, 0, 0);
        fighter.bombCount = 2;
        fighter.ammoCharge = 90;
        // 90 plus 30 makes 120, so one full 100 becomes the third bomb and 20 stays.
        fighter.addCharge(30);
        assertEquals(3, fighter.bombCount);
        assertEquals(20, fighter.ammoCharge);
        // At three bombs no more are made, so 20 plus 100 stops at 99.
        fighter.addCharge(100);
        assertEquals(3, fighter.bombCount);
        assertEquals(99, fighter.ammoCharge);
    }

    @Test
    public void timeOutGoesToHigherHealthTiesToPlayerTwoAndLosingEndsTheGame() {
        storyBattle();
        // Player one wins on health, then loses a tie and an outright round. Winners take state 18
        // and losers state 20.
        int[][] healths = {{200, 150}, {200, 200}, {100, 200}};
        int[] winner = {0, 1, 1};
        for (int round = 0; round < 3; round++) {
            p(0).health = healths[round][0];
            p(1).health = healths[round][1];
            DuelScreen.countdown = 1;
            frames(2);
            assertEquals(3, DuelScreen.phase);
            assertEquals(18, p(winner[round]).animState);
            assertEquals(20, p(1 - winner[round]).animState);
            if (round < 2) untilPlay();
        }
        // Two lost rounds lead to game over, state 26, and the right soft key returns to state 2.
        until(() -> state() == 26, 40);
        frame();
        assertTrue(drawn.contains("text Game Over"));
        press(SOFT_RIGHT);
        assertEquals(2, state());
    }

    @Test
    public void lastFightersFinalVictoryUnlocksNothing() throws Exception {
        DuelScreen.unlocks[5][0] = 1;
        openRow(0);
        // With slot 5 unlocked, LEFT from the first slot reaches that last fighter.
        press(LEFT);
        press(FIRE);
        untilPlay();
        assertEquals(0, p(1).characterType);
        // Sequence index 6 sets up the final fight, and two knockouts win it.
        canvas.sequenceIndex = 6;
        knockOut(1);
        knockOut(1);
        assertEquals(25, state());
        for (int c = 1; c < 5; c++) assertEquals(0, DuelScreen.unlocks[c][0]);
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
    }

    @Test
    public void mirrorOutfitMapsARepeatedColourToItsLaterPair() {
        // Both players pick colour 1, so the second fighter gets image 86, the later pair for that
        // colour.
        canvas.pickedPair = new byte[] {1, 1};
        canvas.stage.onStateChanged(1);
        assertEquals(86, p(1).imageId);
        assertEquals(11907319, pixel(86, 0, 0));
        assertEquals(1663935, pixel(86, 1, 1));
    }

    @Test
    public void helpWrapsAPageIndexOutOfRange() {
        openRow(4);
        frame();
        // The help page lives in stateTimer. -1 wraps to page 3 and 4 wraps to 0, so there are
        // four pages.
        GameCanvas.stateTimer = -1;
        frame();
        assertEquals(3, GameCanvas.stateTimer);
        GameCanvas.stateTimer = 4;
        frame();
        assertEquals(0, GameCanvas.stateTimer);
    }

    @Test
    public void lockedSlotShowsTheLockedPortraitAndCannotBeConfirmed() {
        openRow(0);
        // Slot 1 starts locked, so images 66 and 28 are drawn once each and FIRE leaves state 12
        // unchanged.
        press(RIGHT);
        frame();
        assertEquals(1, count("image 66"));
        assertEquals(1, count("image 28"));
        press(FIRE);
        assertEquals(12, state());
        // Once unlocked, its portrait, image 61, shows and FIRE moves on to state 13.
        DuelScreen.unlocks[1][0] = 1;
        frame();
        assertEquals(1, count("image 61"));
        press(FIRE);
        assertEquals(13, state());
    }

    @Test
    public void bombShotHitsOnceAndChargesBoth() {
        storyBattle();
        p(1).posX = 200;
        int mine = p(0).ammoCharge, theirs = p(1).ammoCharge;
        // Key 7's bomb shot takes 25 health and gives 5 charge to the shooter and 7 to the target.
        press(GameCanvas.KEY_7);
        until(() -> p(1).health < 200, 20);
        assertEquals(175, p(1).health);
        assertEquals(mine + 5, p(0).ammoCharge);
        assertEquals(theirs + 7, p(1).ammoCharge);
        // Ten more frames bring no second hit.
        frames(10);
        assertEquals(175, p(1).health);
    }

    @Test
    public void chainHitDealsAttackPowerAndChargesBoth() {
        storyBattle();
        // At 40 px, the chain hit deals 5 with the same 5 and 7 charge gains.
        p(1).posX = p(0).posX + 40;
        int mine = p(0).ammoCharge, theirs = p(1).ammoCharge;
        canvas.keyPressed(FIRE);
        until(() -> p(1).health < 200, 10);
        assertEquals(195, p(1).health);
        assertEquals(mine + 5, p(0).ammoCharge);
        assertEquals(theirs + 7, p(1).ammoCharge);
    }
}
