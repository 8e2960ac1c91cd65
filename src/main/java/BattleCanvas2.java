/*
 * Runs one sea-battle match on a 240x320 MIDP canvas: the player places eight ships on a 10x10
 * board, then trades shots with a built-in computer opponent or, when game.modo is 1, with a
 * remote side through fields of the Seawar object. A worker thread started by the constructor runs
 * run(). That thread reads a key bitmask filled by keyPressed and keyReleased and touch fields
 * filled by the pointer callbacks, changes the two boards and calls repaint. paint reads that
 * state and draws the isometric own board, the flat rival grid, messages, and full-screen intro or
 * sinking pictures. newGame must run first to fill boards and fleets; play then moves from placing
 * to readyToStart with the intro screen, then to battleStarted until game.fin is set. Sinking a
 * ship marks the cells around it as water, and when one side's four type counters reach zero the
 * winner is recorded and the loop ends.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable, so one object is the canvas that receives paint, key and pointer calls and
 * also the body of its own game-loop thread. Most fields below are written by that thread and read
 * by paint on the UI thread without a lock. keyState is the exception: it is volatile and changed
 * only inside synchronized methods.
 */
public final class BattleCanvas2 extends Canvas implements Runnable {

	/**
	 * Owner object shared with the rest of the program. run and paint read and write its public
	 * flags and strings (fin, modo, iniciado, waiting, jugada, jugar1, jugar2 and others) to
	 * exchange turns and results, and call back into it to leave the match.
	 */
	private Seawar game;
	
    /**
     * Most recent canvas built by create; run clears it when a computer match ends.
     */
    private static BattleCanvas2 instance;
    private Image backgroundImage;
    /**
     * Each ship image is a two-frame strip, each frame half the image width: frame 0 for
     * orientation 0 and frame 1 for orientation 1. paint clips to one frame and shifts the image
     * left by orientation times the frame width to choose it.
     */
    private Image carrierImage;
    private Image battleshipImage;
    private Image frigateImage;
    private Image corvetteImage;
    /**
     * Highlighted versions drawn for the ship still being placed, with the same two-frame layout.
     */
    private Image selCarrierImage;
    private Image selBattleshipImage;
    private Image selFrigateImage;
    private Image selCorvetteImage;
    /**
     * Loaded only when the last own ship is placed. paint uses them for own ships whose lives have
     * reached zero, which can only happen after the battle starts.
     */
    private Image sunkCarrierImage;
    private Image sunkBattleshipImage;
    private Image sunkFrigateImage;
    private Image sunkCorvetteImage;
    /**
     * Background of screenState 1. It is loaded with the battle images and released at the
     * player's first shot.
     */
    private Image introImage;
    /**
     * Pictures for screenState 2 to 5, loaded by paint the first time each is shown.
     */
    private Image sinkImage1;
    private Image sinkImage2;
    private Image sinkImage3;
    private Image sinkImage4;
    /**
     * Rival-grid images. cursorFireImage and cursorWaterImage are frame strips one cursor width
     * per frame, resting on frame 4 and animated from frame 0.
     */
    private Image cursorImage;
    private Image cursorFireImage;
    private Image cursorWaterImage;
    /**
     * Own-board effect strips: userFireImage holds seven frames and userWaterImage six; each rests
     * on its last frame once its animation is over.
     */
    private Image userFireImage;
    private Image userWaterImage;
    private static int stepSize = 15;
    /**
     * Start and length of the current loop pass, used to stretch each pass to frameDelay
     * milliseconds.
     */
    private long frameStart;
    private long frameTime;

    /**
     * Texts are stored as char arrays and joined into strings one character at a time by
     * drawMessage. This En set replaces the defaults when Seawar.savedValue is 1.
     */
    private char[] textNonSelectableEn = { 'N', 'O', 'N', ' ', 'S', 'E', 'L', 'E', 'C', 'T', 'A', 'B', 'L', 'E' };
    private char[] textStartGameEn = { 'S', 'T', 'A', 'R', 'T', ' ', 'G', 'A', 'M', 'E', ' ', '(', 'O', 'K', ')' };
    private char[] textLostEn = { 'Y', 'O', 'U', ' ', 'L', 'O', 'S', 'T' };
    private char[] textWonEn = { 'Y', 'O', 'U', ' ', 'W', 'O', 'N' };
    private char[] textFireEn = { 'F', 'I', 'R', 'E' };
    private char[] textWaterEn = { 'W', 'A', 'T', 'E', 'R' };
    private char[] textSankEn = { 'S', 'A', 'N', 'K' };
    private char[] textWaitEn = { 'W', 'A', 'I', 'T' };
    /**
     * This default, together with the arrays assigned at the top of the constructor, holds the
     * savedValue 0 texts; the constructor swaps in other sets for values 1 and 2.
     */
    private char[] textNonSelectable = { 'N', 'O', ' ', 'S', 'E', 'L', 'E', 'C', 'C', 'I', 'O', 'N', 'A', 'B', 'L', 'E' };
    private char[] textLost;
    private char[] textWon;
    private char[] textFire;
    private char[] textWater;
    private char[] textSank;
    /**
     * Indexed directly by Seawar.savedValue, so that value must be 0, 1 or 2; any other value
     * makes paint and drawMessage throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] INTRO_TEXT = { "La batalla va a comenzar, Almirante", "The battle is about to begin, Admiral", "A batalha vai come\u00e7ar, Almirante" };
    private static final String[] PLAYING_TEXT = { "JUEGA ", "PLAYING ", "JOGA " };
    private static final String[] WAITING_TEXT = { "ESPERANDO ", "WAITING ", "ESPERANDO " };

    /**
     * Touch input shared between the pointer callbacks and the game thread. touchState is 0 when
     * released, 1 just after a press and 2 while dragging. A press still counts as a tap while
     * dragCount, the number of drag events since it began, is below 5.
     */
    private static boolean touchEnabled = true;
    private static int touchX;
    private static int touchY;
    private static int touchState = 0;
    private static int dragCount = 0;
    /**
     * Start time of the current sinking picture, used to hold each of the four pictures for about
     * 300 ms.
     */
    private static long sinkFrameStart;
    /**
     * 0 draws the boards, 1 the intro box shown after placement, and 2 to 5 the four sinking
     * pictures; any other value draws only the cancel icon.
     */
    private int screenState;
    /**
     * Size of the smallest own ship still afloat, recomputed by the computer's fallback search.
     */
    private int smallestShip;
    /**
     * Highest value in targetScores, set by findBestScore; it is -1 only when every cell has been
     * shot.
     */
    private int bestScore;
    /**
     * Number of own ships fixed so far, from 0 to shipCount. It also indexes ownShips for the ship
     * under placement.
     */
    private int placedShips;
    /**
     * Position, orientation and length of the ship being placed; newGame reuses these fields while
     * laying out the computer fleet. Orientation 1 lays the cells along a row with increasing
     * column, orientation 0 along a column with increasing row.
     */
    private int placeRow;
    private int placeCol;
    private int placeOrientation;
    private int placeLength;
    /**
     * Graphics colour and font saved before text is drawn and restored afterwards, so later
     * drawing is unaffected.
     */
    private int savedColor;
    /**
     * Scratch size of the current sprite frame, recomputed before each draw that uses it.
     */
    private int frameHeight;
    private int frameWidth;
    private Font savedFont;
    private Font counterFont;
    private Font quitFont;
    /**
     * Shot animation queued or playing: 0 none, 1 hit and 2 water on the rival grid, 3 hit and 4
     * water on the own board. animRow and animCol give the cell, animFrame the current strip
     * frame.
     */
    private int animationType;
    private int animRow;
    private int animCol;
    private int animFrame;
    /**
     * Nonzero while a shot animation plays (1 hit, 2 water, 3 sunk); paint hides the turn messages
     * while it is set.
     */
    private int animationResult;
    /**
     * Set by newGame to 6 plus the number of non-space characters among the first eight of each
     * name.
     */
    private int userNameLength;
    private int rivalNameLength;
    /**
     * Ships of each type still afloat on each side, starting at 1, 1, 2 and 4. When all four
     * counters of one side reach zero, the other side wins.
     */
    private int rivalCarriers;
    private int rivalBattleships;
    private int rivalFrigates;
    private int rivalCorvettes;
    private int ownCarriers;
    private int ownBattleships;
    private int ownFrigates;
    private int ownCorvettes;
    /**
     * battleStarted, placing and readyToStart mark the match phase. Every assignment here keeps
     * placing and readyToStart from being set together.
     */
    private boolean battleStarted;
    private boolean placing;
    private boolean readyToStart;
    /**
     * Set when a placement collides. paint shows the message once and clears the flag; run redraws
     * after 500 ms to remove it.
     */
    private boolean showNotSelectable;
    private boolean drawShips;
    /**
     * Result of the last collision check. Computer placement, own placement and the already-shot
     * test all share it.
     */
    private boolean blocked;
    private boolean quitPrompt;
    /**
     * Set when a shot sinks a ship. It changes the message state of the animation and triggers the
     * sinking pictures after a rival-grid hit; the animation code clears it.
     */
    private boolean shipSunk;
    private boolean targetFound;
    /**
     * Asks run to redraw and to process a queued animation or the rival's move on its next pass.
     */
    private boolean dirty;
    /**
     * Ends the run loop when set; it is public, so code outside this class can also set it.
     */
    public boolean finished;
    private boolean userTurn;
    private boolean rivalTurn;
    private Random random;
    /**
     * Minimum length of one loop pass in milliseconds.
     */
    private int frameDelay;
    private int rows;
    private int cols;
    private int shipCount;
    private Thread thread;
    private int carrierLength;
    private int battleshipLength;
    private int frigateLength;
    private int corvetteLength;
    /**
     * Clip saved at the start of paint and restored after the board layers, which set many small
     * clips.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Aim cell on the rival grid. On screen cursorRow runs horizontally and cursorCol vertically,
     * so left and right change the row.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Cell of the rival's latest shot on the own board; markAroundShip(1) and markAroundHits(1)
     * find the sunk ship from it.
     */
    private int targetRow;
    private int targetCol;
    /**
     * -1 while playing, 0 when the player wins, 1 when the rival wins; paint chooses the won or
     * lost message from it.
     */
    private int winner;
    /**
     * One entry per ship in a fixed order: carrier, battleship, two frigates, four corvettes.
     * Cell.ship holds the index into these arrays.
     */
    private MoveState[] ownShips;
    private MoveState[] rivalShips;
    /**
     * Cell.value is 0 for unshot, 1 for a hit and 2 for water. Cell.shipLength is nonzero where a
     * ship lies; flagged is used only by markAroundHits.
     */
    private Cell[][] ownBoard;
    private Cell[][] rivalBoard;
    /**
     * Scores built by the computer for each turn. Cells already shot keep -1, so they are never
     * chosen while any unshot cell remains.
     */
    private int[][] targetScores;
    /**
     * Bitmask of keys held and not yet consumed. Bits 0-3 are up, down, left and right; bit 4
     * fire; bit 5 key code -6; bit 6 key code -7; bit 7 pound; bit 8 star; bit 9 key code -8; bits
     * 10-19 the digits 0-9.
     */
    private static volatile int keyState;
    /**
     * Cleared together with keyState before the sinking pictures.
     */
    private static char lastKeyChar;

    /**
     * Clears the previous canvas reference and asks for garbage collection before building a new
     * one, so each call returns a fresh canvas. The new canvas starts its own thread; newGame must
     * still be called before play.
     */
    public static BattleCanvas2 create(Seawar game) {
    	instance = null;
    	Runtime.getRuntime().gc();
        if (instance == null) {
            instance = new BattleCanvas2(game);
        }
        return instance;
    }

    /**
     * Picks the text set for Seawar.savedValue, sizes boards and fleets, loads the placement
     * images and then starts the worker thread. The thread start sits after the image loads inside
     * the try, so if any load throws IOException the error is ignored and no thread is started.
     */
    private BattleCanvas2(Seawar game) {
        char[] startGameEs = { 'I', 'N', 'I', 'C', 'I', 'A', 'R', ' ', 'J', 'U', 'E', 'G', 'O', ' ', '(', 'O', 'K', ')' };
        this.textLost = new char[] { 'P', 'E', 'R', 'D', 'I', 'S', 'T', 'E' };
        this.textWon = new char[] { 'G', 'A', 'N', 'A', 'S', 'T', 'E' };
        this.textFire = new char[] { 'F', 'U', 'E', 'G', 'O' };
        this.textWater = new char[] { 'A', 'G', 'U', 'A' };
        this.textSank = new char[] { 'H', 'U', 'N', 'D', 'I', 'D', 'O' };
        char[] waitEs = { 'E', 'S', 'P', 'E', 'R', 'A' };
        char[] nonSelectablePt = { 'N', '\u00c3', 'O', ' ', 'S', 'E', 'L', 'E', 'C', 'I', 'O', 'N', '\u00c1', 'V', 'E', 'L' };
        char[] startGamePt = { 'C', 'O', 'M', 'E', 'N', 'C', 'E', ' ', 'J', 'O', 'G', 'O', ' ', '(', 'O', 'K', ')' };
        char[] lostPt = { 'P', 'E', 'R', 'D', 'I', 'D', 'A' };
        char[] wonPt = { 'G', 'A', 'N', 'H', 'O', 'U' };
        char[] firePt = { 'F', 'U', 'E', 'G', 'O' };
        char[] waterPt = { '\u00c1', 'G', 'U', 'A' };
        char[] sankPt = { 'A', 'F', 'U', 'N', 'D', 'A', 'D', 'O' };
        char[] waitPt = { 'E', 'S', 'P', 'E', 'R', 'A' };
        this.random = new Random();
        this.frameDelay = 100;
        this.rows = 10;
        this.cols = 10;
        this.shipCount = 8;
        this.thread = null;
        this.carrierLength = 5;
        this.battleshipLength = 4;
        this.frigateLength = 3;
        this.corvetteLength = 2;
        this.ownShips = new MoveState[this.shipCount];
        this.rivalShips = new MoveState[this.shipCount];
        this.ownBoard = new Cell[this.rows][this.cols];
        this.rivalBoard = new Cell[this.rows][this.cols];
        this.targetScores = new int[this.rows][this.cols];
        this.game = game;
        // savedValue 0 keeps the texts already assigned above.
        if (Seawar.savedValue == 1) {
            this.textNonSelectable = this.textNonSelectableEn;
            this.textLost = this.textLostEn;
            this.textWon = this.textWonEn;
            this.textFire = this.textFireEn;
            this.textWater = this.textWaterEn;
            this.textSank = this.textSankEn;
        } else if (Seawar.savedValue == 2) {
            this.textNonSelectable = nonSelectablePt;
            this.textLost = lostPt;
            this.textWon = wonPt;
            this.textFire = firePt;
            this.textWater = waterPt;
            this.textSank = sankPt;
        }
        try {
            this.backgroundImage = Image.createImage("/fondo.png");
            this.carrierImage = Image.createImage("/por.png");
            this.battleshipImage = Image.createImage("/aco.png");
            this.frigateImage = Image.createImage("/fra.png");
            this.corvetteImage = Image.createImage("/cor.png");
            this.selCarrierImage = Image.createImage("/sel_por.png");
            this.selBattleshipImage = Image.createImage("/sel_aco.png");
            this.selFrigateImage = Image.createImage("/sel_fra.png");
            this.selCorvetteImage = Image.createImage("/sel_cor.png");
            if (this.thread == null) {
                this.thread = new Thread(this);
                this.thread.start();
            }
        } catch (IOException ie) {
        }
    }

    /**
     * Used when leaving the quit prompt: clears it and forces a full redraw of the board, ships
     * included, on the next pass.
     */
    public final void resume() {
        this.drawShips = true;
        this.dirty = true;
        this.quitPrompt = false;
    }

    /**
     * Only sets the flag; run and paint react to it on their next pass.
     */
    public final void showQuitPrompt() {
        this.quitPrompt = true;
    }

    /**
     * Resets every flag, counter and both boards for a new match, lays out the computer fleet when
     * game.modo is 0, and ends by preparing the carrier as the first own ship to place.
     */
    public final void newGame() {
        this.game.waiting = false;
        this.game.fin = false;
        this.screenState = 0;
        this.userTurn = false;
        this.rivalTurn = false;
        this.placing = false;
        this.showNotSelectable = false;
        this.readyToStart = false;
        this.battleStarted = false;
        this.quitPrompt = false;
        this.dirty = true;
        this.finished = false;
        this.shipSunk = false;
        // Fleet per side: one carrier, one battleship, two frigates and four corvettes, matching
        // the eight entries set up below.
        this.rivalCarriers = 1;
        this.rivalBattleships = 1;
        this.rivalFrigates = 2;
        this.rivalCorvettes = 4;
        this.ownCarriers = 1;
        this.ownBattleships = 1;
        this.ownFrigates = 2;
        this.ownCorvettes = 4;
        this.animationType = 0;
        this.animationResult = 0;
        this.animRow = -1;
        this.animCol = -1;
        this.animFrame = 0;
        this.winner = -1;
        // Drops any key still held from the previous screen so it is not read as a move.
        keyState = 0;
        this.placing = true;
        this.placedShips = 0;
        // New Cell objects for every square, so nothing from an earlier match carries over.
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                this.ownBoard[row][col] = new Cell(0, 0);
                this.rivalBoard[row][col] = new Cell(0, 0);
            }
        }
        // ownShips get their size and lives later, one at a time, from prepareNextShip.
        for (int ship = 0; ship < this.shipCount; ship++) {
            this.ownShips[ship] = new MoveState(0, ship, 0, 0, 0);
            this.rivalShips[ship] = new MoveState(0, ship, 0, 0, 0);
        }
        // Both name lengths start at 6; the loop below adds one per non-space character.
        this.userNameLength = 6;
        this.rivalNameLength = 6;
        // Against the computer, the rival name is written into game.rival: eight characters for
        // savedValue 0 and four for the other languages, leaving positions 4 to 7 as they were.
        if (this.game.modo == 0) {
            if (Seawar.savedValue == 0) {
                this.game.rival[0] = 'M';
                this.game.rival[1] = 'A';
                this.game.rival[2] = 'Q';
                this.game.rival[3] = 'U';
                this.game.rival[4] = 'I';
                this.game.rival[5] = 'N';
                this.game.rival[6] = 'A';
                this.game.rival[7] = ' ';
            } else {
                this.game.rival[0] = 'C';
                this.game.rival[1] = 'P';
                this.game.rival[2] = 'U';
                this.game.rival[3] = ' ';
            }
        }
        // Reads eight characters from each name, so game.user and game.rival need at least eight
        // entries.
        for (int ln = 0; ln < 8; ln++) {
            if (this.game.user[ln] != ' ') {
                this.userNameLength++;
            }
            if (this.game.rival[ln] != ' ') {
                this.rivalNameLength++;
            }
        }
        // The ship index fixes the type: 0 is the length 5 carrier, 1 the length 4 battleship, 2-3
        // the length 3 frigates, 4-7 the length 2 corvettes. Every rival ship gets its size and
        // lives here, even in remote mode.
        for (int ship = 0; ship < this.shipCount; ship++) {
            switch (ship) {
                case 0:
                    this.placeLength = this.carrierLength;
                    this.rivalShips[ship].size = this.placeLength;
                    this.rivalShips[ship].lives = this.placeLength;
                    break;
                case 1:
                    this.placeLength = this.battleshipLength;
                    this.rivalShips[ship].size = this.placeLength;
                    this.rivalShips[ship].lives = this.placeLength;
                    break;
                case 2:
                case 3:
                    this.placeLength = this.frigateLength;
                    this.rivalShips[ship].size = this.placeLength;
                    this.rivalShips[ship].lives = this.placeLength;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    this.placeLength = this.corvetteLength;
                    this.rivalShips[ship].size = this.placeLength;
                    this.rivalShips[ship].lives = this.placeLength;
                    break;
                default:
                    break;
            }
            // In remote mode rivalBoard stays empty here; only the size and lives set above are
            // filled.
            if (this.game.modo == 0) {
                // place the computer's fleet at random, keeping a free cell around every ship
                int maxStart = this.rows - this.placeLength + 1;
                // maxStart bounds the start along the ship's axis so the ship ends on the board:
                // for a carrier, 10 - 5 + 1 = 6 allows starts 0 to 5, and the last cell is at most
                // 9. rows serves as the limit on both axes; rows and cols are both 10.
                do {
                    // nextInt can be negative, so the remainder falls in -(n-1)..n-1, and Math.abs
                    // folds it into 0..n-1.
                    this.placeOrientation = Math.abs(this.random.nextInt() % 2);
                    // Orientation 1 runs along the row, so any row is allowed and the column is
                    // limited by maxStart; orientation 0 limits the row instead.
                    if (this.placeOrientation == 1) {
                        this.placeRow = Math.abs(this.random.nextInt() % this.rows);
                        this.placeCol = Math.abs(this.random.nextInt() % maxStart);
                    } else {
                        this.placeRow = Math.abs(this.random.nextInt() % maxStart);
                        this.placeCol = Math.abs(this.random.nextInt() % this.cols);
                    }
                    // Collision test over a rectangle from one cell before the ship to one cell
                    // after it, plus one line on each side. A horizontal frigate at row 4, column
                    // 2 covers rows 3-5, columns 1-5. Any ship cell there rejects the spot, and
                    // the do loop draws a new random one.
                    this.blocked = false;
                    if (this.placeOrientation == 1) {
                        for (int offset = -1; offset <= this.placeLength; offset++) {
                            if (this.placeCol + offset >= 0 && this.placeCol + offset < this.cols
                                    && this.rivalBoard[this.placeRow][this.placeCol + offset].shipLength != 0) {
                                this.blocked = true;
                                // Setting offset to placeLength lets the loop's increment end the
                                // scan.
                                offset = this.placeLength;
                            }
                            if (this.placeCol + offset >= 0 && this.placeCol + offset < this.cols && this.placeRow - 1 >= 0
                                    && this.rivalBoard[this.placeRow - 1][this.placeCol + offset].shipLength != 0) {
                                this.blocked = true;
                                offset = this.placeLength;
                            }
                            if (this.placeCol + offset >= 0 && this.placeCol + offset < this.cols && this.placeRow + 1 < this.rows
                                    && this.rivalBoard[this.placeRow + 1][this.placeCol + offset].shipLength != 0) {
                                this.blocked = true;
                                offset = this.placeLength;
                            }
                        }
                    } else {
                        for (int offset = -1; offset <= this.placeLength; offset++) {
                            if (this.placeRow + offset >= 0 && this.placeRow + offset < this.rows
                                    && this.rivalBoard[this.placeRow + offset][this.placeCol].shipLength != 0) {
                                this.blocked = true;
                                offset = this.placeLength;
                            }
                            if (this.placeRow + offset >= 0 && this.placeRow + offset < this.rows && this.placeCol - 1 >= 0
                                    && this.rivalBoard[this.placeRow + offset][this.placeCol - 1].shipLength != 0) {
                                this.blocked = true;
                                offset = this.placeLength;
                            }
                            if (this.placeRow + offset >= 0 && this.placeRow + offset < this.rows && this.placeCol + 1 < this.cols
                                    && this.rivalBoard[this.placeRow + offset][this.placeCol + 1].shipLength != 0) {
                                this.blocked = true;
                                offset = this.placeLength;
                            }
                        }
                    }
                } while (this.blocked);
                // Records the layout so markAroundShip can find the whole ship later, then stamps
                // its length and index into each of its cells.
                this.rivalShips[ship].orientation = this.placeOrientation;
                this.rivalShips[ship].row = this.placeRow;
                this.rivalShips[ship].column = this.placeCol;
                if (this.placeOrientation == 1) {
                    for (int offset = 0; offset < this.placeLength; offset++) {
                        if (this.placeCol + offset < this.cols) {
                            this.rivalBoard[this.placeRow][this.placeCol + offset].shipLength = this.placeLength;
                            this.rivalBoard[this.placeRow][this.placeCol + offset].ship = ship;
                        }
                    }
                } else {
                    for (int offset = 0; offset < this.placeLength; offset++) {
                        if (this.placeRow + offset < this.rows) {
                            this.rivalBoard[this.placeRow + offset][this.placeCol].shipLength = this.placeLength;
                            this.rivalBoard[this.placeRow + offset][this.placeCol].ship = ship;
                        }
                    }
                }
            }
        }
        // Sets up ship 0, the carrier, at the top-left corner for the player to place.
        prepareNextShip();
    }

    /**
     * Places the next own ship, chosen by placedShips, at row 0, column 0 with orientation 0, and
     * gives its ownShips entry the length and full lives for its type. When placedShips is 8 or
     * more, only the position and orientation are reset.
     */
    private void prepareNextShip() {
        this.placeRow = 0;
        this.placeCol = 0;
        this.placeOrientation = 0;
        switch (this.placedShips) {
            case 0:
                this.placeLength = this.carrierLength;
                this.ownShips[this.placedShips].size = this.placeLength;
                this.ownShips[this.placedShips].lives = this.placeLength;
                break;
            case 1:
                this.placeLength = this.battleshipLength;
                this.ownShips[this.placedShips].size = this.placeLength;
                this.ownShips[this.placedShips].lives = this.placeLength;
                break;
            case 2:
            case 3:
                this.placeLength = this.frigateLength;
                this.ownShips[this.placedShips].size = this.placeLength;
                this.ownShips[this.placedShips].lives = this.placeLength;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                this.placeLength = this.corvetteLength;
                this.ownShips[this.placedShips].size = this.placeLength;
                this.ownShips[this.placedShips].lives = this.placeLength;
                break;
            default:
                break;
        }
        this.dirty = true;
    }

    /**
     * Takes back the most recently fixed ship. Its stored position, orientation and length become
     * the ship under placement again, its cells are cleared, and placedShips drops by one. Callers
     * must make sure placedShips is above zero, because index placedShips - 1 is read.
     */
    private void undoLastShip() {
        this.placeRow = this.ownShips[this.placedShips - 1].row;
        this.placeCol = this.ownShips[this.placedShips - 1].column;
        this.placeOrientation = this.ownShips[this.placedShips - 1].orientation;
        this.placeLength = this.ownShips[this.placedShips - 1].size;
        if (this.placeOrientation == 1) {
            for (int rn = 0; rn < this.placeLength; rn++) {
                if (this.placeCol + rn < this.cols) {
                    this.ownBoard[this.placeRow][this.placeCol + rn].shipLength = 0;
                    this.ownBoard[this.placeRow][this.placeCol + rn].ship = 0;
                }
            }
        } else {
            for (int rn = 0; rn < this.placeLength; rn++) {
                if (this.placeRow + rn < this.rows) {
                    this.ownBoard[this.placeRow + rn][this.placeCol].shipLength = 0;
                    this.ownBoard[this.placeRow + rn][this.placeCol].ship = 0;
                }
            }
        }
        this.placedShips--;
        this.dirty = true;
    }

    /**
     * Draws either the battle screen (screenState 0) or a full-screen picture, then the quit
     * prompt on top when it is open. Apart from drawShips, showNotSelectable and the scratch sizes
     * it resets, it only reads game state.
     */
    protected final void paint(Graphics g) {
        if (this.screenState == 0) {
            this.drawShips = true;
            // The board screen assumes a 240x320 display: clear it, save the caller's clip, then
            // open the clip to the whole screen.
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            this.clipX = g.getClipX();
            this.clipY = g.getClipY();
            this.clipWidth = g.getClipWidth();
            this.clipHeight = g.getClipHeight();
            g.setClip(0, 0, 240, 320);
            // Layers are drawn back to front: background, own-board water marks, own ships and the
            // ship being placed, rival-grid marks and cursor, then own-board fire marks on top of
            // the ships.
            g.drawImage(this.backgroundImage, 0, 0, 0);
            if (this.battleStarted) {
                // Own water marks (value 2) show the last frame of the water strip. The cell being
                // animated is skipped so the animated draw below covers it instead.
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        if ((row != this.animRow || col != this.animCol || this.animationType != 4)
                                && this.ownBoard[row][col].value > 0 && this.ownBoard[row][col].value == 2) {
                            this.frameWidth = this.userWaterImage.getWidth() / 6;
                            this.frameHeight = this.userWaterImage.getHeight();
                            // Isometric projection: each column step moves 12 px right and 6 px
                            // down, each row step 12 px left and 6 px down. Row 2, column 3 gives
                            // x = 36 - 24 + 47 = 59.
                            int x = col * 12 - row * 12 + 48 - 1;
                            int y = row * 6 + col * 6 + (this.carrierImage.getHeight() - this.frameHeight) - this.frameHeight - 6;
                            int frameOffset = this.frameWidth * 5;
                            // The clip is one frame wide; shifting the image left by frameOffset
                            // shows frame 5, the last of six.
                            g.setClip(-10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                            g.drawImage(this.userWaterImage, -frameOffset - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                        }
                    }
                }
                // The animated water mark on the own board shows frame animFrame of the same
                // strip.
                if (this.animationType == 4) {
                    this.frameWidth = this.userWaterImage.getWidth() / 6;
                    this.frameHeight = this.userWaterImage.getHeight();
                    int x = this.animCol * 12 - this.animRow * 12 + 48 - 1;
                    int y = this.animRow * 6 + this.animCol * 6 + (this.carrierImage.getHeight() - this.frameHeight) - this.frameHeight - 6;
                    int frameOffset = this.animFrame * this.frameWidth;
                    g.setClip(-10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                    g.drawImage(this.userWaterImage, -frameOffset - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                }
            }
            if (this.drawShips) {
                // Each fixed ship is drawn with the sprite for its size, or the sunk sprite once
                // its lives reach zero.
                for (int rn = 0; rn < this.placedShips; rn++) {
                    switch (this.ownShips[rn].size) {
                        // Corvettes shift by a quarter frame when orientation is 1 and are nudged
                        // 1 px right and 2 px down.
                        case 2: {
                            this.frameWidth = this.corvetteImage.getWidth() >> 1;
                            this.frameHeight = this.corvetteImage.getHeight();
                            // Shorter ships use row - (5 - size), so their sprites line up with a
                            // carrier-sized layout. A corvette at row 4, column 2 with orientation
                            // 0 gets x = 24 - 12 = 12, then 13 after x++.
                            int x = this.ownShips[rn].column * 12 - (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 12
                                    + this.ownShips[rn].orientation * (this.frameWidth >> 2);
                            int y = (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 6 + this.ownShips[rn].column * 6
                                    + (this.carrierImage.getHeight() - this.frameHeight);
                            x++;
                            y += 2;
                            g.setClip(-10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.selCarrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                            // The frame is chosen by orientation, and the sunk image replaces the
                            // normal one once the ship has no lives left.
                            g.drawImage(this.ownShips[rn].lives > 0 ? this.corvetteImage : this.sunkCorvetteImage,
                                    this.ownShips[rn].orientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                            break;
                        }
                        // Frigates and battleships shift by two thirds of a frame minus 2 px per
                        // size step below the carrier when orientation is 1. With a frame width of
                        // 60, a frigate shifts (120 / 3) - 4 = 36 px.
                        case 3: {
                            this.frameWidth = this.frigateImage.getWidth() >> 1;
                            this.frameHeight = this.frigateImage.getHeight();
                            int x = this.ownShips[rn].column * 12 - (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 12
                                    + this.ownShips[rn].orientation * ((this.frameWidth << 1) / 3 - 2 * (this.carrierLength - this.ownShips[rn].size));
                            int y = (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 6 + this.ownShips[rn].column * 6
                                    + (this.carrierImage.getHeight() - this.frameHeight);
                            x++;
                            y++;
                            g.setClip(-10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.selCarrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                            g.drawImage(this.ownShips[rn].lives > 0 ? this.frigateImage : this.sunkFrigateImage,
                                    this.ownShips[rn].orientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                            break;
                        }
                        case 4: {
                            this.frameWidth = this.battleshipImage.getWidth() >> 1;
                            this.frameHeight = this.battleshipImage.getHeight();
                            int x = this.ownShips[rn].column * 12 - (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 12
                                    + this.ownShips[rn].orientation * ((this.frameWidth << 1) / 3 - 2 * (this.carrierLength - this.ownShips[rn].size));
                            int y = (this.ownShips[rn].row - (this.carrierLength - this.ownShips[rn].size)) * 6 + this.ownShips[rn].column * 6
                                    + (this.carrierImage.getHeight() - this.frameHeight);
                            y++;
                            g.setClip(-10 + (this.selCarrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                            g.drawImage(this.ownShips[rn].lives > 0 ? this.battleshipImage : this.sunkBattleshipImage,
                                    this.ownShips[rn].orientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                            break;
                        }
                        case 5: {
                            this.frameWidth = this.carrierImage.getWidth() >> 1;
                            this.frameHeight = this.carrierImage.getHeight();
                            int x = this.ownShips[rn].column * 12 - this.ownShips[rn].row * 12 + this.ownShips[rn].orientation * ((this.frameWidth << 1) / 3);
                            int y = this.ownShips[rn].row * 6 + this.ownShips[rn].column * 6;
                            y--;
                            // The carrier centres with its own frame width, which equals
                            // carrierImage.getWidth() >> 1 used by the other sizes, and needs no
                            // row shift.
                            g.setClip(-10 + this.frameWidth + x, 145 + this.frameHeight + y, this.frameWidth, this.frameHeight);
                            g.drawImage(this.ownShips[rn].lives > 0 ? this.carrierImage : this.sunkCarrierImage,
                                    this.ownShips[rn].orientation * -this.frameWidth - 10 + this.frameWidth + x, 145 + this.frameHeight + y, 20);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // While placing, the ship not yet fixed is drawn with the highlighted sprites at
                // placeRow and placeCol, using the same offsets as fixed ships of that size.
                if (this.placedShips < this.shipCount) {
                    switch (this.placeLength) {
                        case 2: {
                            this.frameWidth = this.selCorvetteImage.getWidth() >> 1;
                            this.frameHeight = this.selCorvetteImage.getHeight();
                            int x = this.placeCol * 12 - (this.placeRow - (this.carrierLength - this.placeLength)) * 12 + this.placeOrientation * (this.frameWidth >> 2);
                            int y = (this.placeRow - (this.carrierLength - this.placeLength)) * 6 + this.placeCol * 6 + (this.selCarrierImage.getHeight() - this.frameHeight);
                            x++;
                            y += 2;
                            int left = -10 + (this.carrierImage.getWidth() >> 1) + x;
                            int top = 145 + this.selCarrierImage.getHeight() + y;
                            g.setClip(left, top, this.frameWidth, this.frameHeight);
                            g.drawImage(this.selCorvetteImage, this.placeOrientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, top, 20);
                            break;
                        }
                        case 3: {
                            this.frameWidth = this.selFrigateImage.getWidth() >> 1;
                            this.frameHeight = this.selFrigateImage.getHeight();
                            int x = this.placeCol * 12 - (this.placeRow - (this.carrierLength - this.placeLength)) * 12
                                    + this.placeOrientation * ((this.frameWidth << 1) / 3 - 2 * (this.carrierLength - this.placeLength));
                            int y = (this.placeRow - (this.carrierLength - this.placeLength)) * 6 + this.placeCol * 6 + (this.selCarrierImage.getHeight() - this.frameHeight);
                            x++;
                            y++;
                            int left = -10 + (this.carrierImage.getWidth() >> 1) + x;
                            int top = 145 + this.selCarrierImage.getHeight() + y;
                            g.setClip(left, top, this.frameWidth, this.frameHeight);
                            g.drawImage(this.selFrigateImage, this.placeOrientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, top, 20);
                            break;
                        }
                        case 4: {
                            this.frameWidth = this.selBattleshipImage.getWidth() >> 1;
                            this.frameHeight = this.selBattleshipImage.getHeight();
                            int x = this.placeCol * 12 - (this.placeRow - (this.carrierLength - this.placeLength)) * 12
                                    + this.placeOrientation * ((this.frameWidth << 1) / 3 - 2 * (this.carrierLength - this.placeLength));
                            int y = (this.placeRow - (this.carrierLength - this.placeLength)) * 6 + this.placeCol * 6 + (this.selCarrierImage.getHeight() - this.frameHeight);
                            y++;
                            int left = -10 + (this.carrierImage.getWidth() >> 1) + x;
                            int top = 145 + this.selCarrierImage.getHeight() + y;
                            g.setClip(left, top, this.frameWidth, this.frameHeight);
                            g.drawImage(this.selBattleshipImage, this.placeOrientation * -this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, top, 20);
                            break;
                        }
                        case 5: {
                            this.frameWidth = this.selCarrierImage.getWidth() >> 1;
                            this.frameHeight = this.selCarrierImage.getHeight();
                            int x = this.placeCol * 12 - this.placeRow * 12 + this.placeOrientation * ((this.frameWidth << 1) / 3);
                            int y = this.placeRow * 6 + this.placeCol * 6 - 1;
                            int left = -10 + this.frameWidth + x;
                            int top = 145 + this.frameHeight + y;
                            g.setClip(left, top, this.frameWidth, this.frameHeight);
                            g.drawImage(this.selCarrierImage, this.placeOrientation * -this.frameWidth - 10 + this.frameWidth + x, top, 20);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            // The rival grid is flat, starting at (142, 28), with cells one pixel narrower than
            // the cursor image so borders overlap. Row steps along x and column along y.
            if (this.battleStarted) {
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        // Shot cells show resting frame 4 of the fire or water strip, except the
                        // cell whose animation is running.
                        if ((row != this.animRow || col != this.animCol || this.animationType != 1 && this.animationType != 2)
                                && this.rivalBoard[row][col].value > 0) {
                            g.setClip(142 + row * (this.cursorImage.getWidth() - 1), 28 + col * (this.cursorImage.getHeight() - 1),
                                    this.cursorImage.getWidth(), this.cursorImage.getHeight());
                            if (this.rivalBoard[row][col].value == 1) {
                                g.drawImage(this.cursorFireImage, -4 * this.cursorImage.getWidth() + 142 + row * (this.cursorImage.getWidth() - 1),
                                        28 + col * (this.cursorImage.getHeight() - 1), 20);
                            } else {
                                g.drawImage(this.cursorWaterImage, -4 * this.cursorImage.getWidth() + 142 + row * (this.cursorImage.getWidth() - 1),
                                        28 + col * (this.cursorImage.getHeight() - 1), 20);
                            }
                        }
                    }
                }
                // An animated hit on the rival grid shows frame animFrame of the fire strip; water
                // uses the same steps below.
                if (this.animationType == 1) {
                    g.setClip(142 + this.animRow * (this.cursorImage.getWidth() - 1), 28 + this.animCol * (this.cursorImage.getHeight() - 1),
                            this.cursorImage.getWidth(), this.cursorImage.getHeight());
                    g.drawImage(this.cursorFireImage, -this.animFrame * this.cursorImage.getWidth() + 142 + this.animRow * (this.cursorImage.getWidth() - 1),
                            28 + this.animCol * (this.cursorImage.getHeight() - 1), 20);
                }
                if (this.animationType == 2) {
                    g.setClip(142 + this.animRow * (this.cursorImage.getWidth() - 1), 28 + this.animCol * (this.cursorImage.getHeight() - 1),
                            this.cursorImage.getWidth(), this.cursorImage.getHeight());
                    g.drawImage(this.cursorWaterImage, -this.animFrame * this.cursorImage.getWidth() + 142 + this.animRow * (this.cursorImage.getWidth() - 1),
                            28 + this.animCol * (this.cursorImage.getHeight() - 1), 20);
                }
                // The aim cursor is hidden while a rival-grid shot animation plays.
                if (this.animationType != 1 && this.animationType != 2) {
                    g.setClip(142 + this.cursorRow * (this.cursorImage.getWidth() - 1), 28 + this.cursorCol * (this.cursorImage.getHeight() - 1),
                            this.cursorImage.getWidth(), this.cursorImage.getHeight());
                    g.drawImage(this.cursorImage, 142 + this.cursorRow * (this.cursorImage.getWidth() - 1), 28 + this.cursorCol * (this.cursorImage.getHeight() - 1), 20);
                }
                // Own hits show the last of seven fire frames and are drawn after the ships, so
                // the flames appear on top.
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        if ((row != this.animRow || col != this.animCol || this.animationType != 3)
                                && this.ownBoard[row][col].value > 0 && this.ownBoard[row][col].value == 1) {
                            this.frameWidth = this.userFireImage.getWidth() / 7;
                            this.frameHeight = this.userFireImage.getHeight();
                            // Flame marks have their own offsets, row - 4 across and row - 5 down:
                            // row 2, column 3 gives x = 36 + 24 + 4 = 64.
                            int x = col * 12 - (row - 4) * 12 + 4;
                            int y = (row - 5) * 6 + col * 6 + (this.carrierImage.getHeight() - this.frameHeight);
                            g.setClip(-10 + this.carrierImage.getWidth() / 2 + x, 145 + this.carrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                            int frameOffset = this.frameWidth * 6;
                            g.drawImage(this.userFireImage, -frameOffset - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                        }
                    }
                }
                if (this.animationType == 3) {
                    this.frameWidth = this.userFireImage.getWidth() / 7;
                    this.frameHeight = this.userFireImage.getHeight();
                    int x = this.animCol * 12 - (this.animRow - 4) * 12 + 4;
                    int y = (this.animRow - 5) * 6 + this.animCol * 6 + (this.carrierImage.getHeight() - this.frameHeight);
                    g.setClip(-10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, this.frameWidth, this.frameHeight);
                    g.drawImage(this.userFireImage, -this.animFrame * this.frameWidth - 10 + (this.carrierImage.getWidth() >> 1) + x, 145 + this.carrierImage.getHeight() + y, 20);
                }
            }
            // Restores the caller's clip before any text, so messages are not cut off by the last
            // sprite clip.
            g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            // Remaining rival ships per type, right-aligned at x 115; anchor 24 is TOP | RIGHT.
            if (this.battleStarted) {
                this.savedColor = g.getColor();
                this.savedFont = g.getFont();
                this.counterFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                g.setFont(this.counterFont);
                g.setColor(255, 255, 255);
                g.drawString("" + this.rivalCarriers, 115, 25, 24);
                g.drawString("" + this.rivalBattleships, 115, 48, 24);
                g.drawString("" + this.rivalFrigates, 115, 71, 24);
                g.drawString("" + this.rivalCorvettes, 115, 94, 24);
                g.setColor(this.savedColor);
                g.setFont(this.savedFont);
            }
            // Turn messages are hidden while an animation result is set. The waiting message
            // appears in remote mode only while game.iniciado is false and it is not the rival's
            // turn.
            if (this.userTurn && this.animationResult == 0) {
                drawMessage(g, 0);
            }
            if (this.rivalTurn && this.animationResult == 0) {
                drawMessage(g, 1);
            }
            if (this.battleStarted && !this.game.fin && !this.rivalTurn && !this.game.iniciado && this.game.modo == 1) {
                drawMessage(g, 2);
            }
            // The collision message is drawn for one frame only; run redraws 500 ms later to
            // remove it.
            if (this.showNotSelectable) {
                drawMessage(g, 3);
                this.showNotSelectable = false;
            }
            // After game.fin, winner 0 shows the won message; any other value, including -1, shows
            // the lost message.
            if (this.game.fin) {
                if (this.winner == 0) {
                    drawMessage(g, 4);
                } else {
                    drawMessage(g, 5);
                }
            }
    		// The cancel icon in the bottom-right corner marks the area that consumeTouchButton(1)
    		// reacts to.
    		g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
        } else {
            switch (this.screenState) {
                case 1: {
                    g.drawImage(this.introImage, 0, 0, 20);
                    // Intro sentence in the selected language, followed by the player's name with
                    // its spaces dropped.
                    String text = INTRO_TEXT[Seawar.savedValue] + " ";
                    for (int rn = 0; rn < 8; rn++) {
                        if (this.game.user[rn] != ' ') {
                            text += this.game.user[rn];
                        }
                    }
                    // Wraps the text to 160 px, then sizes the box around it. With 2 lines of 20
                    // px: textHeight 40, boxHeight 93, and boxY = min(320 - 93 - 20, 240 - 46) =
                    // 194.
                    int lineCount = TextRenderer.wrapLines(new String[] { text }, new int[] { 0 }, 160, 0);
                    int textHeight = lineCount * TextRenderer.lineHeightsCopy[0];
                    int boxHeight = textHeight + 53;
                    int boxY = Math.min(320 - boxHeight - 20, 240 - (boxHeight >> 1));
                    ProgressBar.drawProgressBar(g, 15, boxY, 210, boxHeight);
                    TextRenderer.drawWrapped(g, 0, new String[] { text }, new int[] { 0 }, 120, boxY + (boxHeight >> 1) - (textHeight >> 1), 160,
                            TextRenderer.lineHeightsCopy[0], 1, 999, false);
                    g.setClip(0, 0, 240, 320);
            		// The accept icon in the bottom-left corner sits over the area of touch button
            		// 0.
            		g.drawImage(this.game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - this.game.accept.getHeight() - Seawar.offsetYSoftkey, 0);
                    break;
                }
                case 2:
                    // Each sinking picture is loaded the first time it is shown; if the load
                    // fails, the exception is ignored and the picture is skipped, leaving only the
                    // cancel icon.
                    try {
                        if (this.sinkImage1 == null) {
                            this.sinkImage1 = Image.createImage("/hunde1.png");
                        }
                        g.drawImage(this.sinkImage1, 0, 0, 20);
                    } catch (Exception e) {
                    }
                    g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
                    break;
                case 3:
                    try {
                        if (this.sinkImage2 == null) {
                            this.sinkImage2 = Image.createImage("/hunde2.png");
                        }
                        g.drawImage(this.sinkImage2, 0, 0, 20);
                    } catch (Exception e) {
                    }
                    g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
                    break;
                case 4:
                    try {
                        if (this.sinkImage3 == null) {
                            this.sinkImage3 = Image.createImage("/hunde3.png");
                        }
                        g.drawImage(this.sinkImage3, 0, 0, 20);
                    } catch (Exception e) {
                    }
                    g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
                    break;
                case 5:
                    try {
                        if (this.sinkImage4 == null) {
                            this.sinkImage4 = Image.createImage("/hunde4.png");
                        }
                        g.drawImage(this.sinkImage4, 0, 0, 20);
                    } catch (Exception e) {
                    }
                    g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
                    break;
                default:
            		g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight(), 0);
                    break;
            }
        }
        // The quit prompt covers the message bar with the question in the selected language,
        // accept at bottom-left for touch button 0 and cancel at bottom-right for touch button 1.
        // No question text is drawn for savedValue outside 0 to 2.
        if (this.quitPrompt) {
    		g.setColor(0, 0, 0);
    		g.fillRect(0, Layout.messageBarY, 240, Layout.largeFontHeight);
            g.drawImage(this.game.accept, 0 + Seawar.offsetXSoftkeyLeft, 320 - this.game.accept.getHeight() - Seawar.offsetYSoftkey, 0);
    		//Mostar texto en pantalla
    		g.setColor(128, 128, 128);
    		this.quitFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    		g.setFont(this.quitFont);
            if (Seawar.savedValue == 0) {
            	TextRenderer.drawText(g, 0, "\u00bfAbandonar?", 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
            } else if (Seawar.savedValue == 1) {
            	TextRenderer.drawText(g, 0, "Quit play?", 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
            } else if (Seawar.savedValue == 2) {
            	TextRenderer.drawText(g, 0, "Saia do jogo?", 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
            }
    		g.drawImage(this.game.cancel, 240 - this.game.cancel.getWidth(), 320 - this.game.cancel.getHeight() - Seawar.offsetYSoftkey, 0);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Clears the message bar and draws one message centred on it: 0 and 1 show whose turn it is, 2
     * the waiting text, 3 the collision text, 4 won, 5 lost, 6 to 8 fire, water and sank. Values
     * outside 0 to 8 leave the bar blank. Colour and font are restored afterwards.
     */
    private void drawMessage(Graphics g, int message) {
        this.savedColor = g.getColor();
        this.savedFont = g.getFont();
        g.setColor(0, 0, 0);
        g.fillRect(0, Layout.messageBarY, 240, Layout.largeFontHeight);
        String cad = "";
        switch (message) {
            case 0: {
                String text = PLAYING_TEXT[Seawar.savedValue];
                // Appends each non-space character of the name, so a name stored as "AB CD" shows
                // as ABCD.
                for (int j = 0; j < this.game.user.length; j++) {
                    if (this.game.user[j] != ' ') {
                        text += this.game.user[j];
                    }
                }
                TextRenderer.drawText(g, 1, text, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 1027, -1);
                break;
            }
            case 1: {
                String text = PLAYING_TEXT[Seawar.savedValue];
                for (int j = 0; j < this.game.rival.length; j++) {
                    if (this.game.rival[j] != ' ') {
                        text += this.game.rival[j];
                    }
                }
                TextRenderer.drawText(g, 1, text, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 515, -1);
                break;
            }
            case 2:
                cad = WAITING_TEXT[Seawar.savedValue];
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 3:
                for (int j = 0; j < this.textNonSelectable.length; j++) {
                    cad += this.textNonSelectable[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 4:
                for (int j = 0; j < this.textWon.length; j++) {
                    cad += this.textWon[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 5:
                for (int j = 0; j < this.textLost.length; j++) {
                    cad += this.textLost[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 6:
                for (int j = 0; j < this.textFire.length; j++) {
                    cad += this.textFire[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 7:
                for (int j = 0; j < this.textWater.length; j++) {
                    cad += this.textWater[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            case 8:
                for (int j = 0; j < this.textSank.length; j++) {
                    cad += this.textSank[j];
                }
                TextRenderer.drawText(g, 1, cad, 120, Layout.messageBarY + (Layout.largeFontHeight >> 1), 2051, -1);
                break;
            default:
                break;
        }
        g.setColor(this.savedColor);
        g.setFont(this.savedFont);
    }

    /**
     * Sets one bit of keyState per key. Key codes are checked before game actions, so a digit key
     * always sets its digit bit even on a device that also maps it to a direction. getGameAction
     * can throw IllegalArgumentException for unknown codes; action then stays 0 and only the code
     * checks apply.
     */
    public final synchronized void keyPressed(int keyCode) {
    	int action = 0;
    	try {
        	action = getGameAction(keyCode);
    	} catch (Exception e) {}
        
        // Bit 5 (key code -6) confirms the quit prompt and can start the battle; bit 6 (key code
        // -7) opens and closes the quit prompt.
        if (keyCode == -6) {
        	keyState |= 1 << 5;
        } else if (keyCode == -7) {
        	keyState |= 1 << 6;
        } else if (keyCode == KEY_POUND) {
        	keyState |= 1 << 7;
        } else if (keyCode == KEY_STAR) {
        	keyState |= 1 << 8;
        } else if (keyCode == -8) {
        	keyState |= 1 << 9;
        } else if (keyCode == Canvas.KEY_NUM0) {
        	keyState |= 1 << 10;
        } else if (keyCode == Canvas.KEY_NUM1) {
        	keyState |= 1 << 11;
        } else if (keyCode == Canvas.KEY_NUM2) {
        	keyState |= 1 << 12;
        } else if (keyCode == Canvas.KEY_NUM3) {
        	keyState |= 1 << 13;
        } else if (keyCode == Canvas.KEY_NUM4) {
        	keyState |= 1 << 14;
        } else if (keyCode == Canvas.KEY_NUM5) {
        	keyState |= 1 << 15;
        } else if (keyCode == Canvas.KEY_NUM6) {
        	keyState |= 1 << 16;
        } else if (keyCode == Canvas.KEY_NUM7) {
        	keyState |= 1 << 17;
        } else if (keyCode == Canvas.KEY_NUM8) {
        	keyState |= 1 << 18;
        } else if (keyCode == Canvas.KEY_NUM9) {
        	keyState |= 1 << 19;
        } else if (action == UP) {
        	keyState |= 1;
        } else if (action == DOWN) {
        	keyState |= 1 << 1;
        } else if (action == LEFT) {
        	keyState |= 1 << 2;
        } else if (action == RIGHT) {
        	keyState |= 1 << 3;
        } else if (action == FIRE && keyCode != Canvas.KEY_NUM5) {
        	keyState |= 1 << 4;
        }
    }
    
    /**
     * Clears the same bit keyPressed set. run also clears a bit when it consumes it, so a held key
     * counts as one press and does not repeat.
     */
    public final synchronized void keyReleased(int keyCode) {
    	int action = 0;
    	try {
        	action = getGameAction(keyCode);
    	} catch (Exception e) {}
        
        if (keyCode == -6) {
        	keyState &= ~(1 << 5);
        } else if (keyCode == -7) {
        	keyState &= ~(1 << 6);
        } else if (keyCode == KEY_POUND) {
        	keyState &= ~(1 << 7);
        } else if (keyCode == KEY_STAR) {
        	keyState &= ~(1 << 8);
        } else if (keyCode == -8) {
        	keyState &= ~(1 << 9);
        } else if (keyCode == Canvas.KEY_NUM0) {
        	keyState &= ~(1 << 10);
        } else if (keyCode == Canvas.KEY_NUM1) {
        	keyState &= ~(1 << 11);
        } else if (keyCode == Canvas.KEY_NUM2) {
        	keyState &= ~(1 << 12);
        } else if (keyCode == Canvas.KEY_NUM3) {
        	keyState &= ~(1 << 13);
        } else if (keyCode == Canvas.KEY_NUM4) {
        	keyState &= ~(1 << 14);
        } else if (keyCode == Canvas.KEY_NUM5) {
        	keyState &= ~(1 << 15);
        } else if (keyCode == Canvas.KEY_NUM6) {
        	keyState &= ~(1 << 16);
        } else if (keyCode == Canvas.KEY_NUM7) {
        	keyState &= ~(1 << 17);
        } else if (keyCode == Canvas.KEY_NUM8) {
        	keyState &= ~(1 << 18);
        } else if (keyCode == Canvas.KEY_NUM9) {
        	keyState &= ~(1 << 19);
        } else if (action == UP) {
        	keyState &= ~1;
        } else if (action == DOWN) {
        	keyState &= ~(1 << 1);
        } else if (action == LEFT) {
        	keyState &= ~(1 << 2);
        } else if (action == RIGHT) {
        	keyState &= ~(1 << 3);
        } else if (action == FIRE && keyCode != Canvas.KEY_NUM5) {
        	keyState &= ~(1 << 4);
        }
    }
    
    /**
     * Reports whether a key's bit is set and clears it in the same locked step, so each press is
     * handled once. XOR runs only when the bit is set, so it always clears it. Key 4 (fire) reads
     * and clears bit value 16.
     */
    private synchronized boolean consumeKey(byte key, boolean justPressed) {
    	boolean pressed = ((keyState & 1 << key) != 0);
    	if (pressed)
         	keyState ^= 1 << key;
    	
    	return pressed;
    }

    /**
     * Picks the animation for the shot at animRow, animCol from that cell's value. Board 0 checks
     * the rival grid and gives 1 for a hit or 2 otherwise; board 1 checks the own board and gives
     * 3 or 4. It sets dirty so run plays the animation next pass; animRow and animCol must be set
     * first.
     */
    private void startShotAnimation(int board) {
        if (board == 0) {
            if (this.rivalBoard[this.animRow][this.animCol].value == 1) {
                this.animationType = 1;
                this.dirty = true;
                return;
            }
            this.animationType = 2;
            this.dirty = true;
            return;
        }
        if (this.ownBoard[this.animRow][this.animCol].value == 1) {
            this.animationType = 3;
            this.dirty = true;
            return;
        }
        this.animationType = 4;
        this.dirty = true;
    }

    /**
     * Used when the sunk ship's layout is known: marks its surrounding water and, if that side has
     * no ships left, records the winner and sets game.fin. Side 0 is a rival ship sunk by the
     * player, side 1 an own ship sunk by the rival.
     */
    private void onShipSunkLocal(int side) {
        if (side == 0) {
            markAroundShip(0);
            if (this.rivalCarriers == 0 && this.rivalBattleships == 0 && this.rivalFrigates == 0 && this.rivalCorvettes == 0) {
                this.winner = 0;
                this.game.fin = true;
            }
        } else {
            markAroundShip(1);
            if (this.ownCarriers == 0 && this.ownBattleships == 0 && this.ownFrigates == 0 && this.ownCorvettes == 0) {
                this.winner = 1;
                this.game.fin = true;
            }
        }
    }

    /**
     * Remote-match variant. Side 0 spreads out from the hit at the cursor instead of reading
     * rivalShips; side 1 uses the own ship at targetRow, targetCol. The winner check is the same
     * as in the local variant.
     */
    private void onShipSunkRemote(int side) {
        if (side == 0) {
            markAroundHits(0, this.cursorRow, this.cursorCol);
            if (this.rivalCarriers == 0 && this.rivalBattleships == 0 && this.rivalFrigates == 0 && this.rivalCorvettes == 0) {
                this.winner = 0;
                this.game.fin = true;
            }
        } else {
            markAroundHits(1, 0, 0);
            if (this.ownCarriers == 0 && this.ownBattleships == 0 && this.ownFrigates == 0 && this.ownCorvettes == 0) {
                this.winner = 1;
                this.game.fin = true;
            }
        }
    }

    /**
     * Side 0 flags the cell, turns every unshot cell among its eight neighbours into water, then
     * recurses into each orthogonal hit not yet flagged, so the whole chain of hits is covered.
     * Example: hits at (4,4) and (4,5) with the last shot at (4,5) mark around (4,5), recurse into
     * (4,4) and mark around it. Side 1 ignores row and col and marks around the own ship at
     * targetRow, targetCol.
     */
    private void markAroundHits(int side, int row, int col) {
        if (side == 0) {
            // the rival's ship layout is unknown here, so spread out from the connected hits
            this.rivalBoard[row][col].flagged = true;
            // Only value 0 cells change, so hits and existing water keep their value.
            if (row - 1 >= 0 && col + 1 < this.cols && this.rivalBoard[row - 1][col + 1].value == 0) {
                this.rivalBoard[row - 1][col + 1].value = 2;
            }
            if (row - 1 >= 0 && col - 1 >= 0 && this.rivalBoard[row - 1][col - 1].value == 0) {
                this.rivalBoard[row - 1][col - 1].value = 2;
            }
            if (row + 1 < this.rows && col + 1 < this.cols && this.rivalBoard[row + 1][col + 1].value == 0) {
                this.rivalBoard[row + 1][col + 1].value = 2;
            }
            if (row + 1 < this.rows && col - 1 >= 0 && this.rivalBoard[row + 1][col - 1].value == 0) {
                this.rivalBoard[row + 1][col - 1].value = 2;
            }
            if (row - 1 >= 0 && this.rivalBoard[row - 1][col].value == 0) {
                this.rivalBoard[row - 1][col].value = 2;
            }
            if (col - 1 >= 0 && this.rivalBoard[row][col - 1].value == 0) {
                this.rivalBoard[row][col - 1].value = 2;
            }
            if (row + 1 < this.rows && this.rivalBoard[row + 1][col].value == 0) {
                this.rivalBoard[row + 1][col].value = 2;
            }
            if (col + 1 < this.cols && this.rivalBoard[row][col + 1].value == 0) {
                this.rivalBoard[row][col + 1].value = 2;
            }
            if (row - 1 >= 0 && this.rivalBoard[row - 1][col].value == 1 && !this.rivalBoard[row - 1][col].flagged) {
                markAroundHits(side, row - 1, col);
            }
            if (col - 1 >= 0 && this.rivalBoard[row][col - 1].value == 1 && !this.rivalBoard[row][col - 1].flagged) {
                markAroundHits(side, row, col - 1);
            }
            if (row + 1 < this.rows && this.rivalBoard[row + 1][col].value == 1 && !this.rivalBoard[row + 1][col].flagged) {
                markAroundHits(side, row + 1, col);
            }
            if (col + 1 < this.cols && this.rivalBoard[row][col + 1].value == 1 && !this.rivalBoard[row][col + 1].flagged) {
                markAroundHits(side, row, col + 1);
            }
        } else {
            int shipNo = this.ownBoard[this.targetRow][this.targetCol].ship;
            int orientation = this.ownShips[shipNo].orientation;
            int length = this.ownShips[shipNo].size;
            int startRow = this.ownShips[shipNo].row;
            int startCol = this.ownShips[shipNo].column;
            if (orientation == 1) {
                // Walks from one cell past each end of the ship and along the lines on both sides,
                // setting value 2 on every cell without a ship; the ship's own cells stay as hits.
                for (int rep = -1; rep <= length; rep++) {
                    if (startCol + rep >= 0 && startCol + rep < this.cols && this.ownBoard[startRow][startCol + rep].shipLength == 0) {
                        this.ownBoard[startRow][startCol + rep].value = 2;
                    }
                    if (startCol + rep >= 0 && startCol + rep < this.cols && startRow - 1 >= 0 && this.ownBoard[startRow - 1][startCol + rep].shipLength == 0) {
                        this.ownBoard[startRow - 1][startCol + rep].value = 2;
                    }
                    if (startCol + rep >= 0 && startCol + rep < this.cols && startRow + 1 < this.rows && this.ownBoard[startRow + 1][startCol + rep].shipLength == 0) {
                        this.ownBoard[startRow + 1][startCol + rep].value = 2;
                    }
                }
                return;
            }
            for (int rep = -1; rep <= length; rep++) {
                if (startRow + rep >= 0 && startRow + rep < this.rows && this.ownBoard[startRow + rep][startCol].shipLength == 0) {
                    this.ownBoard[startRow + rep][startCol].value = 2;
                }
                if (startRow + rep >= 0 && startRow + rep < this.rows && startCol - 1 >= 0 && this.ownBoard[startRow + rep][startCol - 1].shipLength == 0) {
                    this.ownBoard[startRow + rep][startCol - 1].value = 2;
                }
                if (startRow + rep >= 0 && startRow + rep < this.rows && startCol + 1 < this.cols && this.ownBoard[startRow + rep][startCol + 1].shipLength == 0) {
                    this.ownBoard[startRow + rep][startCol + 1].value = 2;
                }
            }
        }
    }

    /**
     * Marks as water every ship-free cell in the rectangle one cell beyond each end and one line
     * to each side of a sunk ship. Side 0 finds the ship from the rival cell under the cursor,
     * side 1 from the own cell at targetRow, targetCol, so those fields must point at a cell of
     * the sunk ship. A horizontal frigate at row 0, column 7 spans columns 6 to 10 of rows -1 to
     * 1; cells off the board are skipped.
     */
    private void markAroundShip(int side) {
        if (side == 0) {
            int shipNo = this.rivalBoard[this.cursorRow][this.cursorCol].ship;
            int orientation = this.rivalShips[shipNo].orientation;
            int length = this.rivalShips[shipNo].size;
            int startRow = this.rivalShips[shipNo].row;
            int startCol = this.rivalShips[shipNo].column;
            if (orientation == 1) {
                for (int rep = -1; rep <= length; rep++) {
                    if (startCol + rep >= 0 && startCol + rep < this.cols && this.rivalBoard[startRow][startCol + rep].shipLength == 0) {
                        this.rivalBoard[startRow][startCol + rep].value = 2;
                    }
                    if (startCol + rep >= 0 && startCol + rep < this.cols && startRow - 1 >= 0 && this.rivalBoard[startRow - 1][startCol + rep].shipLength == 0) {
                        this.rivalBoard[startRow - 1][startCol + rep].value = 2;
                    }
                    if (startCol + rep >= 0 && startCol + rep < this.cols && startRow + 1 < this.rows && this.rivalBoard[startRow + 1][startCol + rep].shipLength == 0) {
                        this.rivalBoard[startRow + 1][startCol + rep].value = 2;
                    }
                }
                return;
            }
            for (int rep = -1; rep <= length; rep++) {
                if (startRow + rep >= 0 && startRow + rep < this.rows && this.rivalBoard[startRow + rep][startCol].shipLength == 0) {
                    this.rivalBoard[startRow + rep][startCol].value = 2;
                }
                if (startRow + rep >= 0 && startRow + rep < this.rows && startCol - 1 >= 0 && this.rivalBoard[startRow + rep][startCol - 1].shipLength == 0) {
                    this.rivalBoard[startRow + rep][startCol - 1].value = 2;
                }
                if (startRow + rep >= 0 && startRow + rep < this.rows && startCol + 1 < this.cols && this.rivalBoard[startRow + rep][startCol + 1].shipLength == 0) {
                    this.rivalBoard[startRow + rep][startCol + 1].value = 2;
                }
            }
            return;
        }
        int shipNo = this.ownBoard[this.targetRow][this.targetCol].ship;
        int orientation = this.ownShips[shipNo].orientation;
        int length = this.ownShips[shipNo].size;
        int startRow = this.ownShips[shipNo].row;
        int startCol = this.ownShips[shipNo].column;
        if (orientation == 1) {
            for (int rep = -1; rep <= length; rep++) {
                if (startCol + rep >= 0 && startCol + rep < this.cols && this.ownBoard[startRow][startCol + rep].shipLength == 0) {
                    this.ownBoard[startRow][startCol + rep].value = 2;
                }
                if (startCol + rep >= 0 && startCol + rep < this.cols && startRow - 1 >= 0 && this.ownBoard[startRow - 1][startCol + rep].shipLength == 0) {
                    this.ownBoard[startRow - 1][startCol + rep].value = 2;
                }
                if (startCol + rep >= 0 && startCol + rep < this.cols && startRow + 1 < this.rows && this.ownBoard[startRow + 1][startCol + rep].shipLength == 0) {
                    this.ownBoard[startRow + 1][startCol + rep].value = 2;
                }
            }
            return;
        }
        for (int rep = -1; rep <= length; rep++) {
            if (startRow + rep >= 0 && startRow + rep < this.rows && this.ownBoard[startRow + rep][startCol].shipLength == 0) {
                this.ownBoard[startRow + rep][startCol].value = 2;
            }
            if (startRow + rep >= 0 && startRow + rep < this.rows && startCol - 1 >= 0 && this.ownBoard[startRow + rep][startCol - 1].shipLength == 0) {
                this.ownBoard[startRow + rep][startCol - 1].value = 2;
            }
            if (startRow + rep >= 0 && startRow + rep < this.rows && startCol + 1 < this.cols && this.ownBoard[startRow + rep][startCol + 1].shipLength == 0) {
                this.ownBoard[startRow + rep][startCol + 1].value = 2;
            }
        }
    }

    /**
     * Sets bestScore to the largest entry of targetScores. It starts from -1, so cells left at -1
     * win only when every cell is -1.
     */
    private void findBestScore() {
        this.bestScore = -1;

        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.cols; ++col) {
                if (this.bestScore < this.targetScores[row][col]) {
                    this.bestScore = this.targetScores[row][col];
                }
            }
        }
    }

    /**
     * Game loop on the worker thread. Each pass handles the quit prompt, then the input of the
     * current phase, then redraws, animations and the rival's move, then waits out the rest of
     * frameDelay and updates the sound manager. Animations, the 1 s rival pause and the remote
     * waits all block this thread, so keys pressed meanwhile stay in keyState until a later pass
     * consumes them.
     */
    public final void run() {
    	
        while (!finished) {
            // While the prompt is open, bit 5 or a tap on the bottom-left button returns to the
            // menu, and bit 6 or the bottom-right button closes the prompt. Otherwise bit 6 or
            // that button opens it.
            if (quitPrompt) {
                if (consumeKey((byte) 5, true) || consumeTouchButton(0, true)) {
                    // finished ends the loop after this pass; the rest of the pass is skipped
                    // because quitPrompt stays set.
                    finished = true;
                    game.opcion_menu = 0;
                    game.valor = false;
                    game.battleCanvas = null;
                    // Drops the game's link to this canvas and asks for collection before menuGral
                    // takes over.
                    Runtime.getRuntime().gc();
                    game.menuGral();
                }
                if (consumeKey((byte) 6, true) || consumeTouchButton(1, true)) {
                    resume();
                    repaint();
                }
            } else if (consumeKey((byte) 6, true) || consumeTouchButton(1, true)) {
                quitPrompt = true;
                repaint();
            }
            if (!quitPrompt) {
                boolean battleInput = true;
                // Ready phase: digit 1 takes back the last ship and returns to placing; bit 5,
                // digit 5, fire or a tap starts the battle.
                if (readyToStart) {
                    if (consumeKey((byte) 11, true) && placedShips > 0) {
                        undoLastShip();
                        placing = true;
                        readyToStart = false;
                        screenState = 0;
                    }
                    boolean start = consumeKey((byte) 5, true) || consumeKey((byte) 15, true) || consumeKey((byte) 4, true);
                    if (!start) {
                        // a tap anywhere also starts the battle
                        start = (touchState == 1 || touchState == 2 && dragCount < 5) && touchEnabled;
                        if (start) {
                            touchState = 0;
                        }
                    }
                    if (start) {
                        battleStarted = true;
                        // battleInput false stops this same pass from reading the starting press
                        // as a shot.
                        battleInput = false;
                        readyToStart = false;
                        screenState = 0;
                        cursorRow = 0;
                        cursorCol = 0;
                        targetRow = 0;
                        targetCol = 0;
                        game.comienzo = true;
                        dirty = true;
                        // In remote mode the first turn comes from game.jugar1 and game.jugar2;
                        // against the computer the player always starts.
                        if (game.modo == 1) {
                            userTurn = game.jugar1;
                            rivalTurn = game.jugar2;
                        } else {
                            userTurn = true;
                            rivalTurn = false;
                        }
                        repaint();
                    }
                } else if (placing) {
                    // Placing phase: digit 0 rotates, digit 1 undoes, directions or digits 4, 6, 2
                    // and 8 move, and fire or digit 5 fixes the ship. The else-if chain handles
                    // only one action per pass.
                    boolean rotate = consumeKey((byte) 10, true);
                    if (!rotate && game.turn != null) {
                        // the touch area for rotating is empty, so a tap never rotates
                        boolean touched;
                        if (touchState != 1 && (touchState != 2 || dragCount >= 5)) {
                            touched = false;
                        } else {
                            touched = touchEnabled && touchX > 0 && touchX < 0 && touchY > 0 && touchY < 0;
                        }
                        if (touched) {
                            touchState = 0;
                        }
                        rotate = touched;
                    }
                    if (rotate) {
                        // Rotation happens only if the ship still fits afterwards: a carrier in
                        // orientation 1 at row 6 stays as it is, because 10 - 5 = 5 is less than
                        // 6.
                        if (placeOrientation == 1) {
                            if (rows - placeLength >= placeRow) {
                                placeOrientation = 0;
                            }
                        } else if (cols - placeLength >= placeCol) {
                            placeOrientation = 1;
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 11, true)) {
                        if (placedShips > 0) {
                            undoLastShip();
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true)) {
                        // Moving left or up stops at 0. The far end is limited by the ship's
                        // length only along its own axis.
                        if (placeCol > 0) {
                            placeCol--;
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                        // A horizontal carrier stops at column 5, a vertical one at column 9.
                        if (placeOrientation == 1) {
                            if (placeCol < cols - placeLength) {
                                placeCol++;
                            }
                        } else if (placeCol < cols - 1) {
                            placeCol++;
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 0, true) || consumeKey((byte) 12, true)) {
                        if (placeRow > 0) {
                            placeRow--;
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 1, true) || consumeKey((byte) 18, true)) {
                        // Moving down mirrors moving right: a vertical carrier stops at row 5, a
                        // horizontal one at row 9.
                        if (placeOrientation == 0) {
                            if (placeRow < rows - placeLength) {
                                placeRow++;
                            }
                        } else if (placeRow < rows - 1) {
                            placeRow++;
                        }
                        dirty = true;
                    } else if (consumeKey((byte) 4, true) || consumeKey((byte) 15, true)) {
                        // Same spacing test as the computer layout, run on the own board: the spot
                        // is refused if any ship cell lies in the rectangle one cell around the
                        // new ship.
                        blocked = false;
                        if (placeOrientation == 1) {
                            for (int offset = -1; offset <= placeLength; offset++) {
                                if (placeCol + offset >= 0 && placeCol + offset < cols
                                        && ownBoard[placeRow][placeCol + offset].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                                if (placeCol + offset >= 0 && placeCol + offset < cols && placeRow - 1 >= 0
                                        && ownBoard[placeRow - 1][placeCol + offset].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                                if (placeCol + offset >= 0 && placeCol + offset < cols && placeRow + 1 < rows
                                        && ownBoard[placeRow + 1][placeCol + offset].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                            }
                        } else {
                            for (int offset = -1; offset <= placeLength; offset++) {
                                if (placeRow + offset >= 0 && placeRow + offset < rows
                                        && ownBoard[placeRow + offset][placeCol].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                                if (placeRow + offset >= 0 && placeRow + offset < rows && placeCol - 1 >= 0
                                        && ownBoard[placeRow + offset][placeCol - 1].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                                if (placeRow + offset >= 0 && placeRow + offset < rows && placeCol + 1 < cols
                                        && ownBoard[placeRow + offset][placeCol + 1].shipLength != 0) {
                                    blocked = true;
                                    offset = placeLength;
                                }
                            }
                        }
                        // Accepted spot: store the layout for drawing and markAroundShip, stamp
                        // the cells, and move on to the next ship.
                        if (!blocked) {
                            ownShips[placedShips].orientation = placeOrientation;
                            ownShips[placedShips].row = placeRow;
                            ownShips[placedShips].column = placeCol;
                            if (placeOrientation == 1) {
                                for (int rn = 0; rn < placeLength; rn++) {
                                    if (placeCol + rn < cols) {
                                        ownBoard[placeRow][placeCol + rn].shipLength = placeLength;
                                        ownBoard[placeRow][placeCol + rn].ship = placedShips;
                                    }
                                }
                            } else {
                                for (int rn = 0; rn < placeLength; rn++) {
                                    if (placeRow + rn < rows) {
                                        ownBoard[placeRow + rn][placeCol].shipLength = placeLength;
                                        ownBoard[placeRow + rn][placeCol].ship = placedShips;
                                    }
                                }
                            }
                            placedShips++;
                            if (placedShips < shipCount) {
                                prepareNextShip();
                            } else {
                                // After the eighth ship, placement ends, the battle images are
                                // loaded, and the intro screen is shown; a failed load is ignored.
                                placing = false;
                                readyToStart = true;
                                try {
                                    introImage = Image.createImage("/inicio.png");
                                    sunkCarrierImage = Image.createImage("/sun_por.png");
                                    sunkBattleshipImage = Image.createImage("/sun_aco.png");
                                    sunkFrigateImage = Image.createImage("/sun_fra.png");
                                    sunkCorvetteImage = Image.createImage("/sun_cor.png");
                                    cursorImage = Image.createImage("/cursor.png");
                                    cursorFireImage = Image.createImage("/c_fire.png");
                                    cursorWaterImage = Image.createImage("/c_wather.png");
                                    userFireImage = Image.createImage("/u_fire.png");
                                    userWaterImage = Image.createImage("/u_wather.png");
                                } catch (IOException e) {
                                }
                                screenState = 1;
                            }
                        } else {
                            showNotSelectable = true;
                        }
                        dirty = true;
                    }
                }
                // Battle input is read only on the player's turn: not during the rival's turn, not
                // after game.fin, and in remote mode not before game.iniciado.
                if (battleStarted && battleInput && !game.fin && !rivalTurn && (game.iniciado || game.modo == 0)) {
                    // Left and right move cursorRow, up and down move cursorCol, matching the
                    // rival grid drawn with rows running across.
                    if (consumeKey((byte) 2, true) || consumeKey((byte) 14, true)) {
                        if (cursorRow > 0) {
                            cursorRow--;
                        }
                        if (animationType == 0) {
                            dirty = true;
                        }
                    } else if (consumeKey((byte) 3, true) || consumeKey((byte) 16, true)) {
                        if (cursorRow < rows - 1) {
                            cursorRow++;
                        }
                        if (animationType == 0) {
                            dirty = true;
                        }
                    } else if (consumeKey((byte) 0, true) || consumeKey((byte) 12, true)) {
                        if (cursorCol > 0) {
                            cursorCol--;
                        }
                        if (animationType == 0) {
                            dirty = true;
                        }
                    } else if (consumeKey((byte) 1, true) || consumeKey((byte) 18, true)) {
                        if (cursorCol < cols - 1) {
                            cursorCol++;
                        }
                        if (animationType == 0) {
                            dirty = true;
                        }
                    } else if (consumeKey((byte) 4, true) || consumeKey((byte) 15, true)) {
                        // The intro picture is not needed after the first shot, so it is released.
                        introImage = null;
                        Runtime.getRuntime().gc();
                        blocked = false;
                        // A cell already hit or marked as water cannot be shot again; the press is
                        // ignored.
                        if (rivalBoard[cursorRow][cursorCol].value != 0) {
                            blocked = true;
                        }
                        if (!blocked) {
                            if (game.modo != 0) {
                                // Remote shot: the cell is sent as cursorRow * 10 + cursorCol, so
                                // row 3, column 7 gives "37". This thread then polls every 100 ms
                                // until game.arreglo or game.fin is set.
                                game.jugada = Integer.toString(cursorRow * 10 + cursorCol, 10);
                                game.jugando = true;
                                game.arreglo = false;
                                do {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                    }
                                } while (!game.arreglo && !game.fin);
                                if (!game.fin) {
                                    // The reply in game.jugada is 1 for a hit, 2 for water, or
                                    // ship size + 1 for a sinking hit. A reply of 3 means size 3 -
                                    // 1 = 2, so rivalCorvettes drops.
                                    int result = Integer.parseInt(game.jugada);
                                    if (result != 2) {
                                        if (result == 1) {
                                            // Throughout this loop, MidiSoundManager track 2 plays
                                            // for hits and track 1 for water.
                                            MidiSoundManager.scheduleTrack((byte) 2, false, 0);
                                            rivalBoard[cursorRow][cursorCol].value = 1;
                                        } else if (result > 2) {
                                            MidiSoundManager.scheduleTrack((byte) 2, false, 0);
                                            rivalBoard[cursorRow][cursorCol].value = 1;
                                            switch (result - 1) {
                                                case 2:
                                                    rivalCorvettes--;
                                                    break;
                                                case 3:
                                                    rivalFrigates--;
                                                    break;
                                                case 4:
                                                    rivalBattleships--;
                                                    break;
                                                case 5:
                                                    rivalCarriers--;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            onShipSunkRemote(0);
                                            // shipSunk makes the coming animation end with the
                                            // sinking pictures.
                                            shipSunk = true;
                                        }
                                    } else {
                                        MidiSoundManager.scheduleTrack((byte) 1, false, 0);
                                        rivalBoard[cursorRow][cursorCol].value = 2;
                                    }
                                    // The turn is cleared here and set again below only on a hit;
                                    // animRow and animCol are set before startShotAnimation reads
                                    // the cell.
                                    userTurn = false;
                                    animationType = 0;
                                    animFrame = 0;
                                    animRow = cursorRow;
                                    animCol = cursorCol;
                                    startShotAnimation(0);
                                    // A hit keeps the turn with the player; water passes it to the
                                    // rival unless the game has ended. The result is copied into
                                    // game.jugar1 and game.jugar2.
                                    if (rivalBoard[cursorRow][cursorCol].value != 2) {
                                        userTurn = true;
                                    } else if (!game.fin) {
                                        rivalTurn = true;
                                    }
                                    game.jugar1 = userTurn;
                                    game.jugar2 = rivalTurn;
                                    game.dulceotro = true;
                                    dirty = true;
                                } else {
                                    // If game.fin was set during the wait, no reply is read and
                                    // winner becomes 0.
                                    winner = 0;
                                    dirty = true;
                                }
                            } else {
                                // Computer match: the hit is resolved here from the rival board,
                                // taking a life from the ship in that cell and lowering its type
                                // counter when lives reach zero.
                                if (rivalBoard[cursorRow][cursorCol].shipLength != 0) {
                                    rivalBoard[cursorRow][cursorCol].value = 1;
                                    rivalShips[rivalBoard[cursorRow][cursorCol].ship].lives--;
                                    if (rivalShips[rivalBoard[cursorRow][cursorCol].ship].lives == 0) {
                                        switch (rivalShips[rivalBoard[cursorRow][cursorCol].ship].size) {
                                            case 2:
                                                rivalCorvettes--;
                                                break;
                                            case 3:
                                                rivalFrigates--;
                                                break;
                                            case 4:
                                                rivalBattleships--;
                                                break;
                                            case 5:
                                                rivalCarriers--;
                                                break;
                                            default:
                                                break;
                                        }
                                        onShipSunkLocal(0);
                                        shipSunk = true;
                                    }
                                    MidiSoundManager.scheduleTrack((byte) 2, false, 100);
                                } else {
                                    rivalBoard[cursorRow][cursorCol].value = 2;
                                    MidiSoundManager.scheduleTrack((byte) 1, false, 100);
                                }
                                userTurn = false;
                                animationType = 0;
                                animFrame = 0;
                                animRow = cursorRow;
                                animCol = cursorCol;
                                startShotAnimation(0);
                                // Same turn rule as the remote case: a ship cell keeps the turn,
                                // water hands it to the computer.
                                if (rivalBoard[cursorRow][cursorCol].shipLength != 0) {
                                    userTurn = true;
                                } else if (!game.fin) {
                                    rivalTurn = true;
                                }
                            }
                        }
                        if (animationType == 0) {
                            dirty = true;
                        }
                    }
                }
            }
            // Frame work and pacing are skipped while the quit prompt is open.
            if (!quitPrompt) {
                frameStart = System.currentTimeMillis();
                // On game end, one last repaint shows the result. A computer match then waits 3 s
                // and hands back to game.endOfGame and the menu; a remote match just ends the
                // thread.
                if (game.fin) {
                    repaint();
                    finished = true;
                    if (game.modo == 0) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e) {
                        }
                        instance = null;
                        game.endOfGame();
                        game.menuGral();
                    }
                    return;
                }
                // A queued animation is played in full here, blocking the loop, before any further
                // input is read.
                if (dirty) {
                    if (animationType > 0) {
                        switch (animationType) {
                            // Rival-grid hit: six frames 150 ms apart, then, if a ship sank, the
                            // four sinking pictures about 300 ms each, after which the board
                            // screen returns.
                            case 1:
                                if (shipSunk) {
                                    animationResult = 3;
                                } else {
                                    animationResult = 1;
                                }
                                do {
                                    repaint();
                                    try {
                                        Thread.sleep(150L);
                                    } catch (InterruptedException e) {
                                    }
                                    animFrame++;
                                } while (animFrame <= 5);
                                animationResult = 0;
                                animationType = 0;
                                animFrame = 0;
                                animRow = -1;
                                animCol = -1;
                                if (shipSunk) {
                                    // Keys pressed before the sinking pictures are dropped.
                                    keyState = 0;
                                    lastKeyChar = '\0';
                                    screenState = 2;
                                    do {
                                        sinkFrameStart = System.currentTimeMillis();
                                        repaint();
                                        long elapsed;
                                        // repaint only queues a redraw, so elapsed is usually
                                        // small and the sleep pads each picture to 300 ms.
                                        if ((elapsed = System.currentTimeMillis() - sinkFrameStart) < 300L) {
                                            try {
                                                Thread.sleep(300L - elapsed);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                        screenState++;
                                    } while (screenState <= 5);
                                }
                                screenState = 0;
                                shipSunk = false;
                                sinkImage4 = null;
                                break;
                            // Rival-grid water: six frames 200 ms apart.
                            case 2:
                                if (shipSunk) {
                                    animationResult = 3;
                                } else {
                                    animationResult = 2;
                                }
                                do {
                                    repaint();
                                    try {
                                        Thread.sleep(200L);
                                    } catch (InterruptedException e) {
                                    }
                                    animFrame++;
                                } while (animFrame <= 5);
                                shipSunk = false;
                                animationResult = 0;
                                animationType = 0;
                                animFrame = 0;
                                animRow = -1;
                                animCol = -1;
                                break;
                            // Own-board hit: frames 0 to 5, then 3 to 5 twice more, then 6 and 7,
                            // giving 14 frames at 150 ms (2.1 s). dirty stays set, so if the rival
                            // keeps the turn the next pass fires again.
                            case 3: {
                                if (shipSunk) {
                                    animationResult = 3;
                                } else {
                                    animationResult = 1;
                                }
                                int loops = 0;
                                do {
                                    repaint();
                                    try {
                                        Thread.sleep(150L);
                                    } catch (InterruptedException e) {
                                    }
                                    animFrame++;
                                    if (animFrame == 6 && loops < 2) {
                                        animFrame = 3;
                                        loops++;
                                    }
                                } while (animFrame <= 7);
                                shipSunk = false;
                                animationResult = 0;
                                animationType = 0;
                                animFrame = 0;
                                animRow = -1;
                                animCol = -1;
                                repaint();
                                break;
                            }
                            // Own-board water: seven frames 250 ms apart. Against the computer the
                            // turn then returns to the player, and dirty is cleared because
                            // nothing else is pending.
                            case 4:
                                if (shipSunk) {
                                    animationResult = 3;
                                } else {
                                    animationResult = 2;
                                }
                                do {
                                    repaint();
                                    try {
                                        Thread.sleep(250L);
                                    } catch (InterruptedException e) {
                                    }
                                    animFrame++;
                                } while (animFrame <= 6);
                                shipSunk = false;
                                animationResult = 0;
                                animationType = 0;
                                animFrame = 0;
                                animRow = -1;
                                animCol = -1;
                                if (game.modo == 0) {
                                    userTurn = true;
                                    rivalTurn = false;
                                }
                                repaint();
                                dirty = false;
                                break;
                            default:
                                break;
                        }
                    } else {
                        // No animation: a plain redraw, then the rival's move if it is their turn,
                        // after a 1 s pause.
                        repaint();
                        if (rivalTurn) {
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                            }
                            if (game.modo == 0) {
                                // computer move: score every unknown cell and pick one of the best at random
                                int matchIndex = 0;
                                // Every cell starts at -1; only unshot cells receive a real score
                                // below.
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        targetScores[row][col] = -1;
                                    }
                                }
                                for (int row = 0; row < rows; row++) {
                                    for (int col = 0; col < cols; col++) {
                                        // First pass: an unshot cell is scored by the run of hits
                                        // beside it on a ship still afloat. length is 2 for one
                                        // adjacent hit and grows by one for each further hit in
                                        // that direction; the longest direction wins. A cell left
                                        // of two hits in a row scores 3.
                                        if (ownBoard[row][col].value == 0) {
                                            int score = 0;
                                            if (row + 1 < rows && ownBoard[row + 1][col].value == 1
                                                    && ownShips[ownBoard[row + 1][col].ship].lives > 0) {
                                                int length = 1;
                                                do {
                                                    length++;
                                                } while (row + length < rows && ownBoard[row + length][col].value == 1);
                                                if (length > 0) {
                                                    score = length;
                                                }
                                            }
                                            if (row - 1 >= 0 && ownBoard[row - 1][col].value == 1
                                                    && ownShips[ownBoard[row - 1][col].ship].lives > 0) {
                                                int length = 1;
                                                do {
                                                    length++;
                                                } while (row - length >= 0 && ownBoard[row - length][col].value == 1);
                                                if (length > score) {
                                                    score = length;
                                                }
                                            }
                                            if (col + 1 < cols && ownBoard[row][col + 1].value == 1
                                                    && ownShips[ownBoard[row][col + 1].ship].lives > 0) {
                                                int length = 1;
                                                do {
                                                    length++;
                                                } while (col + length < cols && ownBoard[row][col + length].value == 1);
                                                if (length > score) {
                                                    score = length;
                                                }
                                            }
                                            if (col - 1 >= 0 && ownBoard[row][col - 1].value == 1
                                                    && ownShips[ownBoard[row][col - 1].ship].lives > 0) {
                                                int length = 1;
                                                do {
                                                    length++;
                                                } while (col - length >= 0 && ownBoard[row][col - length].value == 1);
                                                if (length > score) {
                                                    score = length;
                                                }
                                            }
                                            targetScores[row][col] = score;
                                        }
                                    }
                                }
                                findBestScore();
                                if (bestScore == 0) {
                                    // no wounded ship: prefer cells where the smallest remaining ship still fits
                                    smallestShip = 5;
                                    // smallestShip starts at 5, the carrier size, and drops to the
                                    // smallest size that still has lives.
                                    for (int ship = 0; ship < shipCount; ship++) {
                                        if (smallestShip > ownShips[ship].size && ownShips[ship].lives > 0) {
                                            smallestShip = ownShips[ship].size;
                                        }
                                    }
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            // Second pass: an unshot cell scores 1 if, in some
                                            // single direction, it starts a run of unshot cells at
                                            // least smallestShip long, itself included; directions
                                            // are not added together. With smallestShip 3, a cell
                                            // with two unshot cells below scores 1, while a cell
                                            // with one unshot cell above and one below scores 0.
                                            if (ownBoard[row][col].value == 0) {
                                                int score = 0;
                                                if (row + 1 < rows && ownBoard[row + 1][col].value == 0) {
                                                    int length = 1;
                                                    do {
                                                        length++;
                                                    } while (row + length < rows && ownBoard[row + length][col].value == 0);
                                                    if (length >= smallestShip) {
                                                        score = 1;
                                                    }
                                                }
                                                if (row - 1 >= 0 && ownBoard[row - 1][col].value == 0) {
                                                    int length = 1;
                                                    do {
                                                        length++;
                                                    } while (row - length >= 0 && ownBoard[row - length][col].value == 0);
                                                    if (length >= smallestShip) {
                                                        score = 1;
                                                    }
                                                }
                                                if (col + 1 < cols && ownBoard[row][col + 1].value == 0) {
                                                    int length = 1;
                                                    do {
                                                        length++;
                                                    } while (col + length < cols && ownBoard[row][col + length].value == 0);
                                                    if (length >= smallestShip) {
                                                        score = 1;
                                                    }
                                                }
                                                if (col - 1 >= 0 && ownBoard[row][col - 1].value == 0) {
                                                    int length = 1;
                                                    do {
                                                        length++;
                                                    } while (col - length >= 0 && ownBoard[row][col - length].value == 0);
                                                    if (length >= smallestShip) {
                                                        score = 1;
                                                    }
                                                }
                                                targetScores[row][col] = score;
                                            }
                                        }
                                    }
                                    findBestScore();
                                }
                                targetFound = false;
                                // choice is 0 to 99. The do loop repeats the board scan, with
                                // matchIndex still counting across scans, until it reaches choice.
                                // With three best cells and choice 7, the scans count 0-2, 3-5 and
                                // 6-7, so the second best cell is picked.
                                int choice = Math.abs(random.nextInt() % 100);
                                do {
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            if (bestScore == targetScores[row][col]) {
                                                if (matchIndex == choice) {
                                                    targetRow = row;
                                                    targetCol = col;
                                                    targetFound = true;
                                                }
                                                matchIndex++;
                                            }
                                            // Setting row and col to their limits ends both loops
                                            // once the cell is found.
                                            if (targetFound) {
                                                row = rows;
                                                col = cols;
                                            }
                                        }
                                    }
                                } while (!targetFound);
                                // The computer's shot is resolved on the own board like the
                                // player's. onShipSunkLocal(1) reads targetRow and targetCol, so
                                // they are set before it runs.
                                if (ownBoard[targetRow][targetCol].shipLength != 0) {
                                    ownBoard[targetRow][targetCol].value = 1;
                                    ownShips[ownBoard[targetRow][targetCol].ship].lives--;
                                    MidiSoundManager.scheduleTrack((byte) 2, false, 0);
                                    if (ownShips[ownBoard[targetRow][targetCol].ship].lives == 0) {
                                        switch (ownShips[ownBoard[targetRow][targetCol].ship].size) {
                                            case 2:
                                                ownCorvettes--;
                                                break;
                                            case 3:
                                                ownFrigates--;
                                                break;
                                            case 4:
                                                ownBattleships--;
                                                break;
                                            case 5:
                                                ownCarriers--;
                                                break;
                                            default:
                                                break;
                                        }
                                        onShipSunkLocal(1);
                                        shipSunk = true;
                                    }
                                } else {
                                    ownBoard[targetRow][targetCol].value = 2;
                                    MidiSoundManager.scheduleTrack((byte) 1, false, 100);
                                }
                            } else {
                                // Remote rival turn: poll every 100 ms until game.waiting signals
                                // a shot in game.jugada, or the game ends. On game.fin the pass
                                // restarts at the loop top, which finishes the match.
                                do {
                                    try {
                                        Thread.sleep(100L);
                                    } catch (InterruptedException e) {
                                    }
                                } while (!game.waiting && !game.fin);
                                if (game.fin) {
                                    continue;
                                }
                                // The received number is split with the ones digit as targetRow
                                // and the tens digit as targetCol, so "37" gives row 7, column 3.
                                int shot = Integer.parseInt(game.jugada);
                                targetRow = shot % 10;
                                targetCol = shot / 10;
                                // The reply is written back into game.jugada with the same codes:
                                // 1 hit, 2 water, size + 1 when the hit sinks a ship, for example
                                // "6" for the carrier.
                                if (ownBoard[targetRow][targetCol].shipLength != 0) {
                                    MidiSoundManager.scheduleTrack((byte) 2, false, 0);
                                    game.jugada = "1";
                                    ownBoard[targetRow][targetCol].value = 1;
                                    ownShips[ownBoard[targetRow][targetCol].ship].lives--;
                                    if (ownShips[ownBoard[targetRow][targetCol].ship].lives == 0) {
                                        game.jugada = Integer.toString(ownShips[ownBoard[targetRow][targetCol].ship].size + 1);
                                        switch (ownShips[ownBoard[targetRow][targetCol].ship].size) {
                                            case 2:
                                                ownCorvettes--;
                                                break;
                                            case 3:
                                                ownFrigates--;
                                                break;
                                            case 4:
                                                ownBattleships--;
                                                break;
                                            case 5:
                                                ownCarriers--;
                                                break;
                                            default:
                                                break;
                                        }
                                        onShipSunkRemote(1);
                                        shipSunk = true;
                                    }
                                } else {
                                    game.jugada = "2";
                                    ownBoard[targetRow][targetCol].value = 2;
                                    MidiSoundManager.scheduleTrack((byte) 1, false, 0);
                                }
                                // A hit keeps the turn with the rival and water gives it to the
                                // player. The flags go back to game.jugar1 and game.jugar2, and
                                // game.waiting is cleared for the next shot.
                                rivalTurn = false;
                                animationType = 0;
                                animFrame = 0;
                                animRow = cursorRow;
                                animCol = cursorCol;
                                startShotAnimation(0);
                                if (ownBoard[targetRow][targetCol].value != 2) {
                                    rivalTurn = true;
                                } else if (!game.fin) {
                                    userTurn = true;
                                }
                                game.jugar1 = userTurn;
                                game.jugar2 = rivalTurn;
                                game.dulce = false;
                                dirty = true;
                                game.waiting = false;
                            }
                            // Both rival branches end by starting the own-board animation at the
                            // shot cell: type 3 for a hit, 4 for water.
                            animationType = 0;
                            animFrame = 0;
                            animRow = targetRow;
                            animCol = targetCol;
                            startShotAnimation(1);
                        } else {
                            // Nothing pending: redrawing stops until input or a turn change sets
                            // dirty again.
                            dirty = false;
                        }
                    }
                    // Keeps the collision message up for 500 ms, then redraws without it, since
                    // paint already cleared the flag.
                    if (showNotSelectable) {
                        try {
                            Thread.sleep(500L);
                        } catch (InterruptedException e) {
                        }
                        repaint();
                    }
                }
                if (!finished) {
                    // Pads the pass to frameDelay: 30 ms of work leads to a 70 ms sleep, and a
                    // pass longer than 100 ms does not sleep.
                    frameTime = System.currentTimeMillis() - frameStart;
                    if (frameTime < frameDelay) {
                        try {
                            Thread.sleep(frameDelay - frameTime);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
            // The sound manager is updated once per pass, including passes with the quit prompt
            // open.
            MidiSoundManager.update();
        }
    }

    /**
     * A new press starts a possible tap at (x, y) with no drag events counted.
     */
    protected final void pointerPressed(int x, int y) {
        touchState = 1;
        touchX = x;
        touchY = y;
        dragCount = 0;
    }
    
    /**
     * Each drag event updates the position and adds to dragCount; from the fifth drag on, the
     * press no longer counts as a tap.
     */
    protected final void pointerDragged(int x, int y) {
    	touchState = 2;
        touchX = x;
        touchY = y;
        dragCount++;
    }
    
    /**
     * Release clears the touch, so a tap is seen only if run checks it before the finger lifts.
     */
    protected final void pointerReleased(int x, int y) {
        touchState = 0;
        touchX = -1;
        touchY = -1;
        dragCount = 0;
    }
    
    /**
     * Tests the current touch against one of two bottom-corner buttons, with exclusive bounds:
     * button 0 is x 2-59, y 281-319; button 1 is x 181-239, y 281-319. A match clears touchState
     * and sets dragCount to 5, so the same touch cannot fire twice.
     */
    private static boolean consumeTouchButton(int button, boolean clearLastChar) {
    	boolean pressed = false;
    	if (touchEnabled) {
        	if (touchState == 1 || (touchState == 2 && dragCount < 5)) {
    			if (button == 0 && touchX > 1 && touchX < 60 && touchY > 280 && touchY < 320) {
    				dragCount = 5;
    				pressed = true;
    			}
    			if (button == 1 && touchX > 180 && touchX < 240 && touchY > 280 && touchY < 320) {
    				dragCount = 5;
    				pressed = true;
    			}
    		}
    		if (pressed) {
    			touchState = 0;
    		}
    	}
    	return pressed;
    }
}
