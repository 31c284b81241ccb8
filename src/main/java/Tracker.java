/**
 * Controls a horizontally scrolling view over a track: offset is the left edge of the visible
 * window, moved toward player 1 by follow or set at once by snap, and clamped to
 * 0..trackLength-screenWidth. Each frame, update queues one backdrop through DrawQueue, checked in
 * the order red flash, black flash, hit flash, then the normal scene of sliced road rows and a
 * parallax background, so only the first active timer shows. Screen size, track length, offset and
 * shake are static, so the last constructed Tracker sets them for all.
 */
public class Tracker  {
    static int screenWidth,screenHeight,trackLength;
    public static final byte SHAKE_LIMIT=20;
    public static final byte FLASH_LIMIT=45;
    static int baseY,offset,shake;
    int halfWidth,tick,hitTimer,redFlashTimer,blackFlashTimer;
    /**
     * Indexed by GameCanvas.lastPick, so that index must stay in 0..5. The values are image ids into
     * DrawQueue.imageNames.
     */
    static byte[] backgroundIds = {1,2,3,4,5,6}, roadIds = {51,52,53,54,55,56};
    DuelScreen stage;
    
    public static final int PLAYFIELD_WIDTH = 400;
    public static final int BAR_LIMIT = 50;
    public static final int MAX_BARS = 2;
    int barCount ,slope,lift,barBase;
    static byte shakeTimer = 0;

    /**
     * Moves the view at most 20 px per call toward centring player 1. With halfWidth 88 and p1X
     * 150 from offset 0, a gap of 62 gives 20, then 40, then 60, and the remaining gap of 2 lets
     * offset jump to 62; each call also advances the shake.
     */
    public void follow(int p1X, int p2X){
        if(Math.abs(p1X - offset - halfWidth) > 20){
            if(p1X - offset - halfWidth >= 20) offset += 20;
            else offset-=20;
        }else offset = (short)(p1X - halfWidth);
        offset = (short)Math.max(offset, 0);
        offset = (short)Math.min(offset, trackLength - screenWidth);
        decayShake();
    }

    public void snap(int p1X, int p2X) {
        offset = (short)(p1X - halfWidth);
        offset = (short)Math.max(offset, 0);
        offset = (short)Math.min(offset, trackLength - screenWidth);
    }

    public Tracker(int sw, int sh, DuelScreen stage) {
        screenWidth = sw; screenHeight = sh; this.stage = stage;
        halfWidth = sw/2; tick = 0; trackLength = 300;
        baseY = sh;
    }
     
    private void drawIdle() {
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT,offset,shake,screenWidth,screenHeight,true,20,0,0);
        drawBars(-50, screenHeight-(35), 0, roadIds[GameCanvas.lastPick]);

        // The background moves slower than offset: with screenWidth 176, trackLength 300 and
        // offset 124, x is 124-124*117/124 = 7. It uses lift from drawBars, so drawBars must run
        // first, and trackLength must differ from screenWidth to avoid a division by zero.
        DrawQueue.addImage(backgroundIds[GameCanvas.lastPick],offset-(offset*(293-screenWidth)/(trackLength-screenWidth)),screenHeight-(35)-lift,36,DrawQueue.TRANS_NONE,0);
    }

    /**
     * Draws 25 two-pixel rows of road image idx, row i taken from source y 2*(24-i), so i 0 takes
     * the lowest rows. Each row is shifted by slope*i/25 and raised by lift*i/25; with
     * screenHeight 208 and barBase 0, lift is 50-163/4 = 10.
     */
    public void drawBars(int xOff, int y, int sh, int idx) {
        barCount = 25;
        slope = (offset - screenWidth / 2) * (PLAYFIELD_WIDTH - screenWidth) / screenWidth;
        lift = barCount * MAX_BARS - (screenHeight-45-barBase)/4;
        for(int i = 0; i < barCount; i++){
            DrawQueue.addImagePart(idx, xOff + (slope * i / barCount), y - (lift * i / barCount),
                    0, 2*(barCount-1-i), PLAYFIELD_WIDTH, MAX_BARS, DrawQueue.ANCHOR_BOTTOM_LEFT, DrawQueue.TRANS_NONE, sh);
        }
    }

    private void drawHitFlash() {
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT,offset,shake,screenWidth,screenHeight,true,20,0,10);
    }

    private void drawFlashRed() {
        int color = (GameMIDlet.frameCount%2 == 0) ? 0xff0000 : 0xffffff;
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT,offset,shake,screenWidth,screenHeight,true,20,color,10);
    }

    private void drawFlashBlack() {
        int color = (GameMIDlet.frameCount%2 == 0) ? 0x000000 : 0xffffff;
        DrawQueue.addFilledShape(DrawQueue.SHAPE_RECT,offset,shake,screenWidth,screenHeight,true,20,color,10);
    }
    
    public void update() {
        if(redFlashTimer > 0) {
            redFlashTimer--;
            drawFlashRed();
            // The red flash sets game state 100 on its last frame.
            if(redFlashTimer == 0) GameMIDlet.gameState = 100;
        } else if(blackFlashTimer > 0) {
            blackFlashTimer--;
            drawFlashBlack();
        } else if(hitTimer > 0) {
            hitTimer--;
            drawHitFlash();
        } else {
           drawIdle();
        }
    }

    /**
     * While shakeTimer counts down, shake alternates +5 and -5: from shake 0 and timer 3 it goes
     * 5, 0, 5, then resets to 0 once the timer reaches zero.
     */
    public void decayShake() {
        if(shakeTimer > 0){
            shakeTimer--;
            shake = (shakeTimer%2 == 0) ? (short)(shake + 5) : (short)(shake - 5);
        } else shake = 0;
    }

}
