/*
 * Draws the game's non-play screens on one canvas: splash, pause menu, game over, level complete,
 * main menu, story, level briefing, help, high scores and a support screen. The int screenState
 * picks what paint draws and how keyPressed reacts. A RepaintTask on a 100 ms timer slides a title
 * image down and back up, and the screen changes while the title is hidden. State 99 makes that
 * task hand the display back to the previous screen, which must be a GameCanvas. Two high-score
 * ranks are kept in a record store as one score record plus one stats record per rank, read and
 * written through the shared scoreData and statsData buffers.
 */
package Graveyard;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Menus
class GraveyardCanvas extends Canvas {

    /**
     * Display whose current screen this canvas replaces in the constructor and hands back to
     * previousScreen when the screen closes.
     */
    private Display display;

    /**
     * Screen shown again on exit; it is cast to GameCanvas throughout, so it must be one.
     */
    private Displayable previousScreen;

    /**
     * Runs RepaintTask about ten times a second; it is cancelled and replaced when state 66 is
     * painted, and cancelled for good when the canvas closes.
     */
    private Timer timer = new Timer();



    /**
     * Static flag that is set on each splash repaint and cleared when Start Game chooses the story
     * path, so its value carries from one canvas instance to the next.
     */
    public static int showStory = 0;



    /**
     * Small proportional font used for all text; its height sets lineHeight.
     */
    private Font font;

    /**
     * One row per falling drop: [0] is x, [1] is y with 0 meaning inactive, [2] is the current
     * fall speed.
     */
    int[][] drops;

    /**
     * Key that dismissed the splash screen.
     */
    int lastKey;

    /**
     * RecordStore id of the score record; 0 means none has been found or added yet, and real
     * record ids start at 1.
     */
    private int scoreRecordId;

    /**
     * Five-byte score record: the SCORE_MARKER byte, then a big-endian int at offset 1 holding the
     * last rank passed to saveScore.
     */
    private byte[] scoreData;

    /**
     * Marker byte plus one 4-byte int.
     */
    private static final int SCORE_RECORD_SIZE = 5;
    /**
     * First-byte tag that, together with the record size, tells score records apart from stats
     * records in the same store.
     */
    private static final byte SCORE_MARKER = 1;


    /**
     * RecordStore id of the stats record for the rank last loaded; 0 tells saveStats to add a new
     * record.
     */
    private int statsRecordId;

    /**
     * Thirteen-byte stats record: marker at 0, then big-endian ints for rank at 1, score at 5 and
     * level at 9.
     */
    private byte[] statsData;

    /**
     * Marker byte plus three 4-byte ints.
     */
    private static final int STATS_RECORD_SIZE = 13;
    /**
     * First-byte tag for stats records.
     */
    private static final byte STATS_MARKER = 2;

    /**
     * Row spacing for text; the 12 is replaced by the font height in the constructor.
     */
    private int lineHeight = 12;

    /**
     * Store opened by loadScores; it stays null if opening fails, and every load and save then
     * returns false without touching the store.
     */
    private RecordStore recordStore;

    /**
     * Cached rank 1 and rank 2 entries shown on the high-scores screen and compared against in
     * finishGame.
     */
    int bestScore = 0;
    int secondScore = 0;
    int bestLevel = 0;
    int secondLevel = 0;


    /**
     * Highlighted menu row, counted from 1; it wraps within 1..2 on the pause menu and 1..6 on the
     * main menu.
     */
    int menuCursor = 1;

    /**
     * Counts from 0 to 40 on each timer tick and then wraps, so hints shown only above 20 blink
     * with roughly a four-second period.
     */
    int animTick = 0;
    /**
     * Random value from 0 to 49 chosen once in the constructor.
     */
    int randomOffset;
    /**
     * Scratch value reused for the game score, level numbers and difficulty; in state 3 its
     * leftover value from the previous paint picks the branch.
     */
    int score;
    int reservedInt;
    int reservedValue;
    int level;
    int textWidth;
    /**
     * Scratch text and its width for the draw calls in paint.
     */
    String label;
    Image[] images;
    Image titleCharImage;
    Image statsCharImage;

    Image titleImage;


    Image arrowImage;



    byte spareByte;
    byte spareFlag;


    int reservedCounter;
    /**
     * Set to 1 while the title slides up; RepaintTask clears it once the slide is done.
     */
    byte transitionActive;
    /**
     * Vertical centre of the title image in pixels; while it is above 15 the screen has settled,
     * so its text is drawn and keys are handled.
     */
    byte slideOffset;

    /**
     * How far the title character and red band rise from the bottom edge; it starts at -60 and
     * tops out at 60.
     */
    byte groundOffset;
    byte reservedByte;
    /**
     * Canvas size, taken from getWidth and getHeight in each paint; both are 0 until the first
     * paint.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Which screen is shown: 0 splash, 1 pause, 2 game over, 3 level complete, 4 main menu, 5 and
     * 7 level briefing, 6 story, 8 help, 9 high scores, 10 support, 66 loading, 99 closing.
     */
    int screenState;

    Random random = new Random();
    /**
     * Shared game model, cast to GameState wherever it is read.
     */
    Object gameState;

    /**
     * The caller passes the screen to open with in screenState; the previous screen's game timer
     * is stopped so that only this canvas's timer drives repaints.
     */
    public GraveyardCanvas(Display display, Displayable previousScreen, int screenState, Object gameState) {

        this.display = display;
        this.previousScreen = previousScreen;
        this.gameState = gameState;

        // The title starts 15 pixels above the top edge and the ground 60 pixels below the bottom
        // edge, and RepaintTask moves both into view.
        transitionActive = 0;

        slideOffset = -15;

        groundOffset = -60;
        reservedByte = 0;
        reservedCounter = 0;
        this.screenState = screenState;
        recordStore = null;
        // The cast fails with a ClassCastException unless the previous screen is a GameCanvas.
        if (((GameCanvas) previousScreen).timer != null) {
            ((GameCanvas) previousScreen).timer.cancel();

        }
        ((GameCanvas) previousScreen).timer = null;

        // First run after 100 ms and then every 100 ms.
        timer.schedule(new RepaintTask(this), 100, 100);

        this.scoreRecordId = 0;
        // Default score record with rank 0, used when the store holds none.
        this.scoreData = new byte[SCORE_RECORD_SIZE];
        scoreData[0] = SCORE_MARKER;
        writeInt(scoreData, 1, 0);

        this.statsRecordId = 0;
        // Default stats record; the score and level bytes stay 0 from the new array.
        this.statsData = new byte[STATS_RECORD_SIZE];
        statsData[0] = STATS_MARKER;
        writeInt(statsData, 1, 0);
        // Picked once per canvas and kept in the range 0 to 49.
        randomOffset = Math.abs(random.nextInt()) % 50;

        // loadScores opens the store that loadStats reads. Without a store the scores stay 0.
        loadScores();
        // Each loadStats call refills the single statsData buffer, so each rank's score and level
        // must be read before the next load replaces them.
        loadStats(1);
        bestScore = readScore();
        bestLevel = readLevel();
        loadStats(2);
        secondScore = readScore();
        secondLevel = readLevel();


        // If any image fails to load, the images after it stay null and titleCharImage is nulled
        // in the catch.
        try {
            images = new Image[3];
            titleCharImage = Image.createImage("/titlechar.png");
            titleImage = Image.createImage("/title.png");
            statsCharImage = Image.createImage("/statschar.png");
            arrowImage = Image.createImage("/arrowup.png");
        } catch (Exception e) {
            titleCharImage = null;
        }

        font = Font.getDefaultFont();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Text rows are spaced by the real font height rather than the default 12.
        lineHeight = font.getHeight();
        // Forty drops, each marked inactive by a zero y.
        drops = new int[40][4];
        for (int i = 0; i < 40; i++) {
            drops[i][1] = 0;
        }
        // Shown last, after the records, images and font are ready for the first paint.
        display.setCurrent(this);
    }

    /**
     * Opens or creates the score store, then keeps the first record that is exactly
     * SCORE_RECORD_SIZE bytes long and starts with SCORE_MARKER. If none matches, scoreRecordId
     * stays 0 and scoreData holds the bytes of the last record read. Returns false if the store
     * could not be opened or could not be read.
     */
    boolean loadScores() {
        try {
            // An open failure is swallowed here; the null check below turns it into a false
            // result.
            recordStore = RecordStore.openRecordStore("GothicGraveyardScores", true);
        } catch (RecordStoreException ex) {
        }
        if (recordStore == null) {
            return false;
        }
        try {
            scoreRecordId = 0;
            // Records are visited in no set order, so with several matching records any one of
            // them may be chosen.
            for (RecordEnumeration records = recordStore.enumerateRecords(null, null, false); records.hasNextElement(); ) {
                int recordId = records.nextRecordId();

                // The size test runs first, so getRecord is never asked to copy a longer record
                // into the five-byte buffer.
                if (recordStore.getRecordSize(recordId) != SCORE_RECORD_SIZE ||
                        recordStore.getRecord(recordId, scoreData, 0) != SCORE_RECORD_SIZE ||
                        scoreData[0] != SCORE_MARKER) {
                    continue;
                }
                scoreRecordId = recordId;
                break;
            }
        } catch (RecordStoreException ex2) {
            ex2.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Writes rank into the score record and stores it, then loads that rank's stats record into
     * statsData. A saveStats call that follows therefore writes to this rank; finishGame relies on
     * that order.
     */
    boolean saveScore(int rank) {
        writeInt(scoreData, 1, rank);
        // loadStats below overwrites this rank value anyway.
        writeInt(statsData, 1, rank);
        if (recordStore == null) {
            return false;
        }
        try {
            // Adds a record on the first save and overwrites the same one afterwards.
            if (scoreRecordId == 0) {
                scoreRecordId = recordStore.addRecord(scoreData, 0, scoreData.length);
            } else {
                recordStore.setRecord(scoreRecordId, scoreData, 0, scoreData.length);
            }
        } catch (RecordStoreException ex) {
            System.out.println("RecordStoreException");
            ex.printStackTrace();
            return false;
        }
        // Points statsData and statsRecordId at this rank's record, or at a fresh empty one.
        loadStats(rank);
        return true;
    }

    /**
     * Fills statsData with the stats record for rank, or with a zeroed record for that rank when
     * none is stored. statsRecordId 0 then tells saveStats to add rather than overwrite. Without
     * a store it returns false and leaves statsData as it is.
     */
    boolean loadStats(int rank) {
        // The scan is the same as in loadScores, with one extra test: the int at offset 1 must
        // equal rank.
        if (recordStore == null) {
            return false;
        }
        try {
            // Reset before the scan so that a missing rank ends with 0 and a later saveStats adds
            // a record.
            statsRecordId = 0;
            for (RecordEnumeration records = recordStore.enumerateRecords(null, null, false); records.hasNextElement(); ) {
                int recordId = records.nextRecordId();

                // Records that fail a test have still been copied into statsData, which is why the
                // empty-record reset below is needed.
                if (recordStore.getRecordSize(recordId) != STATS_RECORD_SIZE ||
                        recordStore.getRecord(recordId, statsData, 0) != STATS_RECORD_SIZE ||
                        statsData[0] != STATS_MARKER ||
                        readInt(statsData, 1) != rank) {
                    continue;
                }
                statsRecordId = recordId;
                break;
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
        // No stored record for this rank: start from an empty one
        if (statsRecordId == 0) {
            // Example: if only a rank 1 record exists, loading rank 2 leaves its bytes in the
            // buffer, and these lines turn the buffer into marker 2, rank 2, score 0, level 0.
            statsData[0] = STATS_MARKER;
            writeInt(statsData, 1, rank);
            writeInt(statsData, 5, 0);
            writeInt(statsData, 9, 0);
        }
        return true;
    }

    /**
     * Rebuilds a big-endian int from four bytes, and the 0xFF masks stop sign extension. Example:
     * bytes 0,0,1,44 give 256 + 44 = 300, and a byte of -1 adds 255, not -1.
     */
    private int readInt(byte[] data, int offset) {
        return ((data[offset + 0] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
                ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 3] & 0xFF) << 0);
    }

    /**
     * Splits v into four bytes, high byte first, the reverse of readInt. Example: 300 becomes
     * 0,0,1,44.
     */
    private void writeInt(byte[] data, int offset, int v) {
        data[offset + 0] = (byte) ((v >> 24) & 0xFF);
        data[offset + 1] = (byte) ((v >> 16) & 0xFF);
        data[offset + 2] = (byte) ((v >> 8) & 0xFF);
        data[offset + 3] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Puts score and level into the current statsData and stores it at statsRecordId. The record's
     * rank is whatever the last loadStats or saveScore loaded.
     */
    boolean saveStats(int score, int level) {
        if (recordStore == null) {
            return false;
        }
        // Score at offset 5 and level at offset 9, the offsets that readScore and readLevel read.
        writeInt(statsData, 5, score);
        writeInt(statsData, 9, level);
        try {
            // statsRecordId 0 means loadStats found no record for this rank, so one is added.
            if (statsRecordId == 0) {
                statsRecordId = recordStore.addRecord(statsData, 0, statsData.length);
            } else {
                recordStore.setRecord(statsRecordId, statsData, 0, statsData.length);
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Score of the stats record currently in statsData.
     */
    int readScore() {
        return readInt(statsData, 5);
    }

    int readLevel() {
        return readInt(statsData, 9);
    }

    /**
     * Returns the rank stored in the score record.
     */
    int readRecordScore() {
        return readInt(scoreData, 1);
    }

    /**
     * Keys are handled only once the slide-in has finished. At rest slideOffset settles at 17 (-15
     * rising by 4 up to 17), and each accepted key lowers it by 2 to 5. That puts it at 15 or
     * below, so further presses are ignored until RepaintTask has slid the title out and back in.
     */
    protected void keyPressed(int key) {

        // Maps the raw key to a game action such as UP, DOWN or FIRE.
        int action = getGameAction(key);

        // A key pressed during a slide falls through with no effect.
        if (slideOffset > 15) {
            switch (screenState) {
                // Any key on the splash opens the main menu.
                case 0:
                    screenState = 4;
                    transitionActive = 1;
                    slideOffset -= 2;
                    this.lastKey = key;
                    break;

                // Game over: the score is filed into the high-score records before returning to
                // the main menu.
                case 2:
                    finishGame();
                    transitionActive = 1;
                    slideOffset -= 2;

                    screenState = 4;
                    break;

                // Pause menu: Resume closes this canvas, and Quit Game returns to the main menu.
                case 1:

                    // * and # act as fire
                    if ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND)) {
                        action = Canvas.FIRE;
                    }

                    // Two rows that wrap: UP from row 1 goes to row 2 and DOWN from row 2 goes to
                    // row 1.
                    switch (action) {
                        case Canvas.UP:
                            menuCursor--;

                            if (menuCursor < 1) {
                                menuCursor = 2;
                            }

                            break;

                        case Canvas.DOWN:
                            menuCursor++;

                            if (menuCursor > 2) {
                                menuCursor = 1;
                            }

                            break;

                        case Canvas.FIRE:
                            switch (menuCursor) {
                                case 1:
                                    transitionActive = 1;
                                    slideOffset -= 2;
                                    // State 99 makes RepaintTask show the game screen again once
                                    // the slide-out ends.
                                    leaveScreen();
                                    break;
                                case 2:
                                    screenState = 4;
                                    transitionActive = 1;
                                    // The cursor goes back to Start Game so the main menu opens on
                                    // its first row.
                                    slideOffset -= 5;
                                    menuCursor = 1;
                            }

                    }

                    break;


                // Level complete: the game's level counter is advanced, and a finished tenth level
                // ends the run.
                case 3:

                    screenState = 5;
                    // Post-increment, so score gets the level just finished and the game moves on
                    // to the next one. Example: finishing index 9 stores 9 here and leaves level
                    // at 10.
                    score = ((GameState) gameState).level++;
                    transitionActive = 1;
                    slideOffset -= 4;
                    // Level indices start at 0, so 9 is the tenth and last level.
                    if (score >= 9) // Past the last level
                    {
                        finishGame();
                        screenState = 4; //Return to main menu after scores screen
                    }
                    ((GameCanvas) previousScreen).game.load();
                    break;
                // Main menu with six rows: Start Game, How to play, Difficulty, High Scores,
                // Support and Exit Game.
                case 4:
                    // * and # act as fire
                    if ((key == Canvas.KEY_STAR) || (key == Canvas.KEY_POUND)) {
                        action = Canvas.FIRE;
                    }

                    // Six rows that wrap: UP from row 1 goes to row 6 and DOWN from row 6 goes to
                    // row 1.
                    switch (action) {
                        case Canvas.UP:
                            menuCursor--;


                            if (menuCursor < 1) {
                                menuCursor = 6;
                            }


                            break;

                        case Canvas.DOWN:
                            menuCursor++;

                            if (menuCursor > 6) {
                                menuCursor = 1;
                            }

                            break;

                        case Canvas.FIRE:
                            switch (menuCursor) {
                                case 1:
                                    // showStory is set while the splash (state 0) is painted. The
                                    // first Start Game after the splash therefore goes through
                                    // state 66, which loads resources and shows the story screen.
                                    // Later starts go straight to the level briefing, because the
                                    // flag is cleared here. The flag is static, so it carries over
                                    // between instances of this canvas.
                                    if (showStory != 0) {
                                        screenState = 66;
                                        transitionActive = 1;
                                        slideOffset -= 5;
                                        showStory = 0;
                                    } else {
                                        screenState = 7;
                                        transitionActive = 1;
                                        slideOffset -= 5;
                                        ((GameCanvas) previousScreen).level = 0;
                                        ((GameCanvas) previousScreen).game.reset();
                                        ((GameCanvas) previousScreen).game.load();
                                    }
                                    break;
                                // Help screen, state 8.
                                case 2:
                                    screenState = 8;
                                    transitionActive = 1;
                                    slideOffset -= 5;
                                    break;

                                // Cycles the static difficulty 1, 2, 3, then back to 1, with no
                                // transition. The menu label updates on the next repaint.
                                case 3:
                                    // Static field on GameCanvas, so the choice is shared with the
                                    // game screen.
                                    GameCanvas.difficulty++;
                                    if (GameCanvas.difficulty > 3) {
                                        GameCanvas.difficulty = 1;
                                    }

                                    break;

                                case 4:
                                    transitionActive = 1;
                                    slideOffset -= 5;
                                    screenState = 9;
                                    break;


                                case 5:
                                    transitionActive = 1;
                                    slideOffset -= 5;
                                    screenState = 10;
                                    break;

                                // Exit Game calls the MIDlet's destroyApp and then marks the
                                // canvas as closing.
                                case 6:
                                    ((GameCanvas) previousScreen).midlet.destroyApp(false);
                                    leaveScreen();
                            }
                    }
                    break;

                // States 5 and 7 fall through to the same code: the level briefing closes and play
                // starts.
                case 5:

                case 7:
                    transitionActive = 1;
                    slideOffset -= 5;
                    leaveScreen();
                    break;

                // After the story, the level briefing is shown.
                case 6:
                    transitionActive = 1;
                    slideOffset -= 5;

                    screenState = 7;
                    break;


                // Help and high scores return to the main menu.
                case 8:
                case 9:
                    transitionActive = 1;
                    slideOffset -= 5;

                    screenState = 4;
                    break;

                case 10:
                    transitionActive = 1;
                    slideOffset -= 5;

                    screenState = 4;
                    break;
            }


        }
    }

    /**
     * Draws the animated backdrop first, then, once slideOffset is above 15, the text for the
     * current screenState. Text is centred by anchoring the right edge at width/2 + textWidth/2.
     * Example: on a 176-wide screen, a 60-pixel label ends at 118 and so starts at 58.
     */
    public void paint(Graphics g) {
        screenWidth = getWidth();
        g.setFont(font);
        screenHeight = getHeight();
        g.setColor(0x000000);

        // Covers 16 pixels past the bottom.
        g.fillRect(0, 0, screenWidth, screenHeight + 16);


        // slideOffset is the title's vertical centre. Negative values keep it partly above the top
        // edge.
        g.drawImage(titleImage, screenWidth / 2, slideOffset, Graphics.HCENTER | Graphics.VCENTER);

        // Drops falling from below the title
        for (int i = 0; i < 40; i++) {
            // An inactive drop starts falling, on average once every thirty frames or so, from a
            // random x within 48 pixels of the centre just under the title.
            if (Math.abs(random.nextInt() % 30) == 2 && drops[i][1] < 1) {
                drops[i][0] = screenWidth / 2 + (Math.abs(random.nextInt() % 96) - 48);
                // A drop spawned while the title is still high can start at y 0 or below; it then
                // counts as inactive and can be respawned.
                drops[i][1] = slideOffset + 8;
                drops[i][2] = 0;
            }
            if (drops[i][1] > 0) {

                // Speed grows by 1 each frame, so after n frames the drop has fallen n(n+1)/2
                // pixels. Example: starting at 25, it is at 26, 28, 31 and 35.
                drops[i][2]++;
                drops[i][1] += drops[i][2];

                // Drops that reach 8 pixels above the bottom are cleared for reuse.
                if (drops[i][1] > screenHeight - 8) {
                    drops[i][1] = 0;
                } else {

                    g.setColor(0xAA0000);


                    g.fillRect(drops[i][0], drops[i][1], 2, 1);
                    // The trail sits lower the further down the drop is; the gap is (y + i) /
                    // (screenHeight / 9). Example: y 90, i 0 and height 180 give a gap of 4.
                    g.fillRect(drops[i][0], drops[i][1] + (drops[i][1] + i) / (screenHeight / 9), 2, 3);
                }
            }
        }


        // The character and red band appear only after groundOffset turns positive, rising from
        // the bottom edge.
        if (groundOffset > 0) {
            // The 16-pixel band sits 44 pixels below the character's centre and is drawn only
            // while it still starts above the bottom edge.
            if (groundOffset + 60 - 16 < screenHeight) {
                g.setColor(0xEF0000);
                g.fillRect(0, screenHeight - groundOffset + 44, screenWidth, 16);

            }

            if (randomOffset < 25) {
                // Character image centred groundOffset pixels above the bottom edge.
                g.drawImage(titleCharImage, screenWidth / 2, screenHeight - groundOffset, Graphics.HCENTER | Graphics.VCENTER);

            } else {
                g.drawImage(titleCharImage, screenWidth / 2, screenHeight - groundOffset, Graphics.HCENTER | Graphics.VCENTER);
            }

        }

        // showStory is set here on every splash repaint, and read by Start Game in keyPressed.
        if (screenState == 0) {
            g.setColor(0xeeeeee);
            showStory = 1;

        }

        // Screen text is drawn only while the title is settled, so it vanishes during a slide and
        // the next state's text appears as the slide-in ends.
        if (slideOffset > 15) {
            switch (screenState) {
                case 1:
                    g.setColor(0xeeeeee);
                    label = "Game Paused";
                    textWidth = font.stringWidth(label);
                    // Title row two lines above the centre, with Resume at the centre and Quit
                    // Game one line below.
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    if (menuCursor == 1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Resume";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 - 20, (screenHeight / 2), Graphics.TOP | Graphics.LEFT);

                    if (menuCursor == 2) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Quit Game";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 - 20, (screenHeight / 2) + (lineHeight), Graphics.TOP | Graphics.LEFT);
                    // The arrow's centre moves one line per cursor step. Example: with lineHeight
                    // 12 and cursor 1 it sits 6 pixels below Resume's top, halfway down the row.
                    g.drawImage(arrowImage, screenWidth / 2 - 20 - 8, (screenHeight / 2) + (menuCursor * lineHeight) - 6, Graphics.HCENTER | Graphics.VCENTER);

                    break;
                case 2:
                    g.setColor(0xeeeeee);
                    label = "Game Over";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - lineHeight, Graphics.TOP | Graphics.RIGHT);

                    score = ((GameState) gameState).score;
                    label = "Your score was " + score + ".";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + lineHeight, Graphics.TOP | Graphics.RIGHT);


                    break;

                // Level-complete screen: stats for the level, or the ending text after the last
                // level.
                case 3:
                    g.setColor(0xeeeeee);
                    if (score < 10) {
                        ((GameState) gameState).drawIcon(g, statsCharImage, (screenWidth / 2) - 48, (screenHeight / 2) - 22, Graphics.TOP | Graphics.LEFT);
                        score = ((GameState) gameState).score;
                        label = "Current Score " + score + ".";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 4), Graphics.TOP | Graphics.RIGHT);

                        // Level indices start at 0, so 1 is added for display.
                        score = ((GameState) gameState).level + 1;
                        label = "Level " + score + " Complete!";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);

                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[101], (screenWidth / 2) + 5, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).stats[0].killed + "/" + ((GameState) gameState).stats[0].quota;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.LEFT);
                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[103], (screenWidth / 2) + 5, (screenHeight / 2) - (lineHeight) - 2, Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).stats[0].gas;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2) - (lineHeight), Graphics.TOP | Graphics.LEFT);

                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[106], (screenWidth / 2) + 5, (screenHeight / 2), Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).stats[0].health;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2), Graphics.TOP | Graphics.LEFT);

                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[105], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight), Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).stats[0].keys;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight), Graphics.TOP | Graphics.LEFT);

                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[102], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).gasCount;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.LEFT);

                        ((GameState) gameState).drawIcon(g, ((GameState) gameState).icons[100], (screenWidth / 2) + 5, (screenHeight / 2) + (lineHeight * 3) + 2, Graphics.TOP | Graphics.LEFT);
                        label = " " + ((GameState) gameState).abilityCount;
                        g.drawString(label, (screenWidth / 2) + 20, (screenHeight / 2) + (lineHeight * 3), Graphics.TOP | Graphics.LEFT);

                    } else {


                        label = "Game Complete!!";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);

                        label = "The thankfull townsfolk";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight), Graphics.TOP | Graphics.RIGHT);

                        label = "can now build a mall!";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2), Graphics.TOP | Graphics.RIGHT);

                        score = ((GameState) gameState).score;
                        label = "Your score was " + score + ".";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    }
                    break;

                // Main menu: six rows from two lines above the centre, with the selected row in
                // white and the others in grey.
                case 4:

                    if (menuCursor == 1) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Start Game";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.LEFT);

                    if (menuCursor == 2) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "How to play";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2) - (lineHeight), Graphics.TOP | Graphics.LEFT);


                    score = GameCanvas.difficulty;
                    String difficultyName;
                    if (score == 1) {
                        difficultyName = "Easy";

                    } else if (score == 2) {
                        difficultyName = "Medium";

                    } else {
                        difficultyName = "Hard";

                    }
                    if (menuCursor == 3) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Difficulty " + difficultyName;
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2), Graphics.TOP | Graphics.LEFT);


                    if (menuCursor == 4) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "High Scores";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2) + (lineHeight), Graphics.TOP | Graphics.LEFT);

                    if (menuCursor == 5) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Support";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.LEFT);

                    if (menuCursor == 6) {
                        g.setColor(0xffffff);
                    } else {
                        g.setColor(0xbbbbbb);
                    }
                    label = "Exit Game";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, (screenWidth / 2) - 30, (screenHeight / 2) + (lineHeight * 3), Graphics.TOP | Graphics.LEFT);

                    // The arrow's centre moves one line per cursor step, 4 pixels below the top of
                    // its row. Example: cursor 1 puts it at height/2 - 2·lineHeight + 4, beside
                    // Start Game.
                    g.drawImage(arrowImage, (screenWidth / 2) - 30 - 8, ((screenHeight / 2) - (lineHeight * 3) + (menuCursor * lineHeight) + 4), Graphics.HCENTER | Graphics.VCENTER);

                    break;


                case 5:

                case 7:
                    g.setColor(0xeeeeee);

                    // The level is counted from 1 here, and the quota comes from
                    // GameCanvas.undeadCount.
                    int levelNumber = ((GameState) gameState).level + 1;
                    label = "LEVEL " + levelNumber + " ";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    label = "You must destroy";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2), Graphics.TOP | Graphics.RIGHT);

                    label = " " + ((GameCanvas) previousScreen).undeadCount + " undead, then find";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + lineHeight, Graphics.TOP | Graphics.RIGHT);

                    label = "stairs to advance.";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);


                    break;

                case 6:

                    g.setColor(0xeeeeee);
                    label = "The fearful townsfolk";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    label = "have hired you";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - lineHeight, Graphics.TOP | Graphics.RIGHT);

                    label = "to rid the graveyard";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2), Graphics.TOP | Graphics.RIGHT);

                    label = "of undead monsters.";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + lineHeight, Graphics.TOP | Graphics.RIGHT);

                    label = "You must clear";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    label = "all 10 levels.";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);

                    label = "Good luck!";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 4), Graphics.TOP | Graphics.RIGHT);
                    break;


                case 8:
                    g.setColor(0xeeeeee);
                    label = "How to play :";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);
                    label = "Control the exterminator";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    label = "with numbers or Dpad.";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight), Graphics.TOP | Graphics.RIGHT);
                    label = "* or # for flamethrower!";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (0), Graphics.TOP | Graphics.RIGHT);
                    label = "Collect gas, health, keys";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight), Graphics.TOP | Graphics.RIGHT);
                    label = "and ability powerups!";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    label = "Kill monster quota and";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);
                    label = "find stairs for next level.";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 4), Graphics.TOP | Graphics.RIGHT);
                    break;

                case 9:
                    g.setColor(0xeeeeee);
                    label = "High Scores :";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    label = "Score " + bestScore + ",Level " + bestLevel + ".";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2), Graphics.TOP | Graphics.RIGHT);
                    label = "Score " + secondScore + ",Level " + secondLevel + ".";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);

                    break;

                case 10:
                    g.setColor(0xeeeeee);
                    label = "Gothic";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    label = "Graveyard V1.0";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - (lineHeight * 1), Graphics.TOP | Graphics.RIGHT);
                    label = "support";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + lineHeight, Graphics.TOP | Graphics.RIGHT);
                    label = "@studio.example";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    label = "www.studio.example";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) + (lineHeight * 3), Graphics.TOP | Graphics.RIGHT);
                    break;


                // Loading state, reached from the first Start Game after the splash. It is handled
                // on the first settled paint and then moves straight to the story screen.
                case 66:

                    // The state is switched first so the loading work runs only once.
                    screenState = 6;
                    ((GameCanvas) previousScreen).loadResources();
                    ((GameCanvas) previousScreen).level = 0;
                    ((GameCanvas) previousScreen).game.reset();
                    ((GameCanvas) previousScreen).game.load();
                    // A fresh timer, so that the constructor's task is not run twice as often.
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new RepaintTask(this), 100, 100);
                    label = "(Loading ...)";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight) - lineHeight, Graphics.TOP | Graphics.RIGHT);
                    break;
            }


            // Every settled screen except the splash shows a hint that blinks with animTick.
            if (screenState != 0) {
                // Menu screens show a navigation hint two lines from the bottom; the others show a
                // press-a-key prompt on the last line.
                if (screenState == 4 || screenState == 1) {
                    // Menu screens
                    if (animTick > 20) {
                        g.setColor(0xeeeeee);
                        label = "(use up,down,# select)";
                        textWidth = font.stringWidth(label);
                        g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight) - (lineHeight * 2), Graphics.TOP | Graphics.RIGHT);
                    }
                } else if (animTick > 20) {
                    g.setColor(0xeeeeee);
                    label = "(press a key)";
                    textWidth = font.stringWidth(label);
                    g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight) - lineHeight, Graphics.TOP | Graphics.RIGHT);

                }

            }

        }

        // This loading text is drawn even mid-slide, so it is visible while state 66 waits for the
        // title to settle.
        if (screenState == 66) {

            g.setColor(0xeeeeee);
            label = "(Loading ...)";
            textWidth = font.stringWidth(label);
            g.drawString(label, screenWidth / 2 + textWidth / 2, (screenHeight / 2) - lineHeight, Graphics.TOP | Graphics.RIGHT);

        }
    }

    /**
     * Touch input has no effect; only keys drive this canvas.
     */
    protected void pointerPressed(int x, int y) {
    }


    protected void showNotify() {

    }

    /**
     * Marks the canvas as closing. RepaintTask switches the display back to previousScreen and
     * stops the timer, but only at the end of a slide-out, so the caller must also start a
     * transition.
     */
    private void leaveScreen() {
        this.screenState = 99;
    }

    /**
     * Files the finished run into the two ranks and then resets the game's score and level.
     * Example: best 500, second 200. A score of 300 becomes rank 2. A score of 800 becomes rank 1,
     * and the old 500 with its level moves to rank 2.
     */
    protected void finishGame() {
        score = ((GameState) gameState).score;
        level = 1 + ((GameState) gameState).level;
        // The ranks are read fresh from the store so the comparison uses saved values, not
        // possibly stale cached ones.
        loadStats(1);
        bestScore = readScore();
        bestLevel = readLevel();
        loadStats(2);
        secondScore = readScore();

        // A score equal to a stored one does not replace it.
        if (score > bestScore) {
            // Each saveScore loads that rank's stats record, so the saveStats after it writes to
            // the right rank.
            saveScore(1);
            saveStats(score, level);
            // bestScore and bestLevel were read before rank 1 was overwritten, so they still hold
            // the old best.
            saveScore(2);
            saveStats(bestScore, bestLevel);

        } else if (score > secondScore) {
            saveScore(2);
            saveStats(score, level);

        }
        ((GameState) gameState).score = 0;
        ((GameState) gameState).level = 0;
        // Refreshes the cached values shown on the high-scores screen.
        loadStats(1);
        bestScore = readScore();
        bestLevel = readLevel();
        loadStats(2);
        secondScore = readScore();
        secondLevel = readLevel();
    }


    // Drives the slide animations, leaves the screen when done and repaints
    private static class RepaintTask extends TimerTask {
        /**
         * Canvas whose fields this task changes on every tick.
         */
        private final GraveyardCanvas owner;

        private RepaintTask(GraveyardCanvas owner) {
            this.owner = owner;
        }

        /**
         * Runs on the timer thread each tick. It advances the blink counter, moves the title, and
         * when a slide-out ends it either closes the canvas or lets the title slide back in. Then
         * it moves the ground and requests a repaint.
         */
        public void run() {
            // Wraps after 40, so it cycles through 0 to 40.
            owner.animTick++;
            if (owner.animTick > 40) {
                owner.animTick = 0;
            }
            // With no transition, the title moves down 4 pixels per tick until it passes 15, which
            // from -15 ends at 17.
            if (owner.transitionActive != 1) {
                if (owner.slideOffset <= 15) {
                    owner.slideOffset += 4;
                }
            } else if (owner.slideOffset < -15) {
                // The slide-out has ended; state 99 hands the screen back and stops this timer.
                if (owner.screenState == 99) {
                    owner.display.setCurrent(owner.previousScreen);
                    owner.timer.cancel();
                }

                // Clearing the flag lets the next ticks slide the title back in to show the new
                // state.
                owner.transitionActive = 0;
            } else {
                // Slide-out: 4 pixels up per tick. From 15 it passes 11, 7 and so on down to -17,
                // which is below -15 and ends the slide.
                owner.slideOffset -= 4;
            }


            // On the splash the ground rises 6 pixels per tick. screenHeight - (screenHeight - 60)
            // is just 60, so 60 is its cap.
            if (owner.screenState == 0 && owner.transitionActive != 1) {
                // Also stops at screenHeight - 60, so on a short screen, or before the first paint
                // sets screenHeight, the else branch sets 60 at once.
                if (owner.groundOffset < owner.screenHeight - (owner.screenHeight - 60) && owner.groundOffset < owner.screenHeight - 60) {
                    owner.groundOffset += 6;

                } else {
                    // Holds the ground at 60 once the rise is over.
                    owner.groundOffset = (byte) (owner.screenHeight - (owner.screenHeight - 60));
                }
            }


            // During any slide-out the ground drops 16 pixels per tick until it reaches -40 or
            // below.
            if (owner.groundOffset > -40 && owner.transitionActive == 1) {
                owner.groundOffset -= 16;
            }
            // Asks for a paint; the canvas repaints on the display's own thread.
            owner.repaint();
        }
    }
}
