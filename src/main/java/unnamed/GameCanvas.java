/*
 * Runs a basketball-style match and a tournament front end on one full-screen 128-by-128 MIDP
 * canvas. A thread started in start loops in run. Each frame it advances the splash stages, or
 * applies any screen change that requestScreen scheduled through applyPendingScreen, then steps
 * the match in runFrame, repaints and sleeps to hold a frame rate. paint and keyPressed read and
 * change the same public fields, so screen, phase, menuScreen and the lock flags decide which
 * drawing and input branch acts. In a match the ball moves in fixed-point field coordinates (x
 * 0..1100, rows 0..299), and triggerEvent and updateAiTurn switch phase between kickoff, open
 * play, stoppages, inbounds and free throws. Tournament progress (points, pairing counts, groups
 * and knockout pairs) moves through applyCardPick, pairRowCards, buildGrid, pairGridRows and the
 * finish methods, and is written back through loadCardState.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable handed to the game thread, so run executes apart from the
 * platform calls to paint and keyPressed. They are coordinated with plain flags (drawingLocked,
 * inputLocked, busy, updatesEnabled) rather than locks, so any new shared state should respect
 * those flags.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Values of screen: 1 is the lineup menu, 3 the match, 4 the tournament and menu pages, 5 the
     * message dialog. Two more are used as bare numbers: 2 only triggers match loading (startRound
     * then sets 3), and 6 is the paused view entered by hash or hideNotify.
     */
    private static final int SCREEN_MENU = 0x1;
    private static final int SCREEN_PLAY = 0x3;
    private static final int SCREEN_CARDS = 0x4;
    private static final int SCREEN_DIALOG = 0x5;
    /**
     * Digit keys are matched by their character codes 48..57, with 35 for hash and 42 for star, as
     * MIDP numeric keys report them. The small direction and fire values are compared against the
     * same raw keyCode.
     */
    private static final int KEY_1 = 49;
    private static final int KEY_2 = 0x32;
    private static final int KEY_3 = 0x33;
    private static final int KEY_4 = 52;
    private static final int KEY_5 = 53;
    private static final int KEY_6 = 54;
    private static final int KEY_7 = 0x37;
    private static final int KEY_8 = 0x38;
    private static final int KEY_9 = 0x39;
    private static final int KEY_0 = 0x30;
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 6;
    private static final int KEY_LEFT = 2;
    private static final int KEY_RIGHT = 5;
    private static final int KEY_FIRE = 0x14;
    private static final int KEY_HASH = 0x23;
    private static final int KEY_STAR = 0x2A;

    // sin(0..90 degrees) * 1000
    public final int[] sineTable = {0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000};
    /**
     * Runs the loading picture between screens. requestScreen sets it to 5, paint lowers it by one
     * while it is above 1, and applyPendingScreen swaps the screen once it reads 1, then sets it
     * to 0. Only at 0 do runFrame and the screen painters run. Starting at 1 with pendingScreen 4
     * makes the first swap after the splash open the card pages.
     */
    public byte introTimer = 1;
    public boolean quit = false;
    public Display display;
    public GameMIDlet midlet;
    public int screen = 4;
    public int pendingScreen = 4;
    public int lastKey = 0;
    public int round = 0;
    public boolean autoRepeat = false;
    public Sprite textSprite = null;
    public Team playerTeam;
    public Team aiTeam;
    /**
     * Index 0..4 of the human soldier under control. It also names the active lineup slot nowhere
     * else; updateSelection moves it to whichever human soldier is in state 1.
     */
    public int selected = 4;
    /**
     * Per-row lookup tables for field rows 0..299, built in loadMatchAssets and dropped on every
     * screen change. rowScale and rowOffset turn field x into screen x, rowScreenY gives the
     * screen line of a row, and areaWidth gives the arc distance from each end line.
     */
    public short[] rowScale = null;
    public short[] rowOffset = null;
    public short[] rowScreenY = null;
    public short[] areaWidth = null;
    public Random random = new Random(System.currentTimeMillis());
    /**
     * Horizontal scroll in screen pixels, kept in 0..242 by updateCameraOffset and passed to
     * drawField each paint.
     */
    public int cameraX = 0;
    /**
     * Cleared while applyPendingScreen swaps assets, so runFrame does nothing while tables and
     * teams are null.
     */
    public boolean updatesEnabled = true;
    /**
     * Match phase: 1 waits for players to reach their kickoff places, 2 counts down the jump ball,
     * 3 is open play, 4 a stoppage, 5 an inbound, 6 a free throw, 7 the pause after a basket and
     * 99 the end of a period. requestScreen(1) resets it to 0.
     */
    public int phase = 0;
    public SoundPlayer sound;
    /**
     * Splash stages run 3, 2, 1, then 0. run moves on after 50 frames or on a key press. Leaving
     * stage 1 also waits for logoTimer to reach -1, which happens only after paint has shown the
     * loading picture and created the SoundPlayer.
     */
    public int splashStage = 3;
    public Image digitsImage = null;
    public Image tileImage = null;
    public Image backgroundImage = null;
    public Image loadingImage = null;
    public Image[] markerImages = null;
    public Image[] playerImages = null;
    public Image[] iconImages = null;
    public Image[] fieldImages = null;
    /**
     * Horizontally mirrored copies of the 16 player frames, rebuilt in loadMatchAssets so each
     * frame can face either way.
     */
    public Image[] mirroredPlayerImages = new Image[16];
    /**
     * Roster indices of the five human players. Slots 0..3 take players whose stats[][1] is not 2,
     * and slot 4 one whose value is 2; chooseNextPlayer enforces this and keeps the five distinct.
     */
    public int[] lineup = new int[5];
    public int menuCursor = 0;
    /**
     * Net animation counters, set to 20 when the ball drops through a hoop and run down by
     * stepMedal once per drawn field. Left and right are screen sides, so which hoop sets which
     * depends on flipped.
     */
    public int leftGoalFlash = 0;
    public int rightGoalFlash = 0;
    public Image[] spareImages = new Image[3];
    public byte[][] extraData = (byte[][]) null;
    public boolean showDecorations = true;
    public boolean showStands = true;
    public boolean soundOn = true;
    public boolean effectsOn = true;
    public boolean ballOutline = true;
    /**
     * Options persisted by loadSettings. difficulty cycles 0..2 and is passed to the computer
     * team's update. matchLength 0..4 sets a period of (matchLength + 1) * 120 clock seconds.
     * gameSpeed 0..2 gives 5, 10 or 15 frames per second in a match.
     */
    public int volume = 50;
    public int difficulty = 0;
    public int matchLength = 0;
    public int gameSpeed = 1;
    /**
     * Marker frame index per hoop net, chosen by stepMedal and drawn with markerImages.
     */
    public int[] netFrames = {1, 1};
    /**
     * Refilled by collectNearby on each drawn frame. Keys 1, 3, 7 and 9 pass to entries 0..3, and
     * entry 0 is highlighted.
     */
    public int[] passTargets = new int[4];
    public int passTargetCount = 0;
    /**
     * False in rounds 0 and 1, true from round 2. When set, drawing mirrors field x as 1100 - x,
     * cameraX as 242 - cameraX, and the score line shows the computer team on the left.
     */
    public boolean flipped = false;
    /**
     * The screen to return to when the dialog is cancelled, the dialog's scroll, and the action
     * run on confirm: 1 leaves the match, 2 opens the team list, 3 reopens the standings and 4
     * discards the tournament.
     */
    public int dialogReturnScreen = 0;
    public int dialogScroll = 0;
    public int dialogAction = 0;
    public boolean needsRepaint;
    /**
     * Makes the dialog show one corner button instead of two.
     */
    public boolean afterGame = false;
    /**
     * How many more paints a message box stays up (30 after an event) and which message it shows.
     * In a match kinds 1..7 show texts 6..12 and kinds 8..10 show texts 29..31; kinds 91 and 92
     * are used on the card pages.
     */
    public int transitionTimer = 0;
    public int transitionKind = 0;
    public int logoTimer = -5;
    public boolean kickoffSound = false;
    /**
     * Both are held for the whole of applyPendingScreen. drawingLocked makes paint skip the
     * screens, and inputLocked makes keyPressed ignore keys.
     */
    public boolean drawingLocked = false;
    public boolean inputLocked = false;
    /**
     * Ball state. ballX runs 0..1100 across the court and ballY is the row. ballHeight is height
     * above the floor, drawn at a quarter pixel per unit. verticalSpeed is divided by gravityDiv
     * on each vertical step.
     */
    public int ballX;
    public int ballY;
    public int ballHeight;
    public int verticalSpeed;
    /**
     * falling is true on the way down. airborne is set by kickBall and cleared at the top of the
     * climb, so the downward branch of updateBallHeight starts only after the apex.
     */
    public boolean falling = false;
    public boolean airborne = false;
    public int targetX;
    public int targetY;
    public int motionTicks = 0;
    /**
     * True while a soldier holds the ball in state 1. While it is set, runFrame runs
     * resolveTackles instead of ball physics.
     */
    public boolean ballHeld = false;
    /**
     * Field x and row the last shot was taken from. The arc test on them picks the accuracy figure
     * in kickBall and the 3 or 2 points when the shot drops.
     */
    public int hitX = 0;
    public int hitY = 0;
    /**
     * Winner of the rebound contest in the current physics step. tryCatchBall fills these fields
     * and applyHit consumes and clears them.
     */
    public int bestHitStrength = 0;
    public int hitDirection = 0;
    /**
     * Velocity and position in fixed point, 10000 per field unit. ballX and ballY are posXFixed /
     * 10000 and posYFixed / 10000, so the position must be resynced (ballX * 10000) before
     * velocities are applied.
     */
    public int velX = 0;
    public int velY = 0;
    /**
     * Number of steps over which kickBall spreads the horizontal flight; it also sets the length
     * of the height search.
     */
    public int durationFrames = 0;
    public int posXFixed = 0;
    public int posYFixed = 0;
    /**
     * Divisor that turns verticalSpeed into height per step. Shots and deflections use 15 and the
     * jump ball uses 5, so the same speed climbs three times faster at kickoff.
     */
    public int gravityDiv = 15;
    /**
     * True while a pass is in flight; updateClock then calls moveCarrier instead of the physics
     * steps.
     */
    public boolean passing = false;
    public boolean ballMoving = false;
    public int hitterTeam;
    /**
     * Steps after a steal during which no soldier can pick up the loose ball.
     */
    public int tackleCooldown = 0;
    public Soldier passReceiver = null;
    public int passStartX = 0;
    public int passStartY = 0;
    /**
     * Calls of updateKickoff left in phase 2 before open play begins.
     */
    public int kickoffDelay = 0;
    /**
     * tick counts updateClockTick calls up to 20. clock is the clock seconds left in the period.
     */
    public int tick = 0;
    public int clock = 0;
    /**
     * Seconds the team with the ball has spent behind the centre line, and seconds of possession.
     * updateClockTick raises events 1 and 2 at 8 and 24.
     */
    public int backcourtSeconds;
    public int possessionSeconds;
    /**
     * Team codes: 1 is the human team, 2 the computer team and 0 nobody. previousPossessor feeds
     * the back-over-centre check; lastTeamWithBall is blamed for out of bounds.
     */
    public int previousPossessor = 0;
    public int lastTeamWithBall = 0;
    /**
     * Set once the team in possession has had the ball past the centre line at 550.
     */
    public boolean crossedHalf = false;
    /**
     * Ball position when play stopped. updateAiTurn uses it to choose the inbound spot.
     */
    public int savedX = 0;
    public int savedY = 0;
    /**
     * Team code and event kind stored by triggerEvent, read by updateAiTurn when play restarts.
     */
    public int restartTeam = 0;
    public int restartKind = 0;
    /**
     * Index of the soldier who was holding the ball when the foul was called; he takes any free
     * throws.
     */
    public int foulIndex = 0;
    /**
     * Points the next basket adds, set in updateBallMotion just before triggerEvent(6).
     */
    public int goalPoints = 0;
    /**
     * Restart spots measured from the left end, mirrored as 1100 - x for the other end. Entry 0 is
     * the shooter or inbounder on row 150, and entries 1..4 are for his four teammates. The
     * defender tables give the five opponents' spots for a free throw.
     */
    public int[] setPieceX = {250, 150, 150, 330, 330};
    public int[] setPieceY = {150, 95, 205, 100, 230};
    public int[] defenderX = {100, 100, 190, 300, 270};
    public int[] defenderY = {90, 210, 100, 50, 250};
    /**
     * retakeCount is the number of further free throws still owed to retakeTeam; retaking marks
     * that the current restart is one of them.
     */
    public boolean retaking = false;
    public int retakeCount = 0;
    public int retakeTeam = 0;
    /**
     * splashCounter counts frames in the current splash stage. inputSignal is set by any key and
     * lets the player skip a stage early.
     */
    public int splashCounter = 0;
    public boolean inputSignal = false;
    /**
     * Target frames per second, and the sleep left over after the last frame's work.
     */
    public int fps = 10;
    public int sleepMillis = 0;
    /**
     * -1, 0 or 1. runFrame moves the selected soldier 5 field units per pass in this direction,
     * negated when flipped.
     */
    public int runDirection = 0;
    public boolean holdToggle = false;
    /**
     * True for a match picked from the team list. Such results are shown but not recorded by
     * applyCardPick.
     */
    public boolean friendlyMatch = false;
    /**
     * Tournament stage: 0 first groups, 1 second groups, 2 quarterfinal pairs, 3 semifinals, 4
     * finals.
     */
    public int tournamentStage = 0;
    /**
     * Team ids 0..23 of the human tournament team and of its next opponent.
     */
    public int playerTeamId = 0;
    public int opponentTeamId = 0;
    /**
     * Seeding of the 24 teams. Entries 0..7 form group 0, 8..15 group 1 and 16..23 group 2.
     * pairRowCards walks this order, and buildGrid uses a team's position / 8 as its first group.
     */
    public byte[] groupOrder = {19, 23, 18, 1, 15, 11, 13, 5, 9, 3, 4, 12, 8, 22, 6, 2, 21, 16, 0, 14, 17, 7, 20, 10};
    /**
     * Region code for each team id. buildGrid avoids two teams with the same code in one
     * second-stage group.
     */
    public byte[] teamRegions = {1, 2, 3, 4, 2, 6, 14, 8, 9, 10, 14, 10, 12, 13, 14, 14, 14, 4, 13, 15, 16, 13, 13, 1};
    /**
     * Points each team has in the current stage: 2 for a win and 1 for a loss. They are cleared
     * whenever a new stage starts.
     */
    public byte[] points = new byte[24];
    /**
     * Flattened copy of secondGroups taken when the second stage is drawn. It keeps the pairing
     * order fixed while applyCardPick re-sorts secondGroups by points.
     */
    public byte[] secondStageOrder = new byte[16];
    /**
     * pairings[a][b] counts the meetings of teams a and b in the current stage. The diagonal holds
     * 2 so a team is never paired with itself, because pairing only accepts counts of 0 or 1.
     */
    public byte[][] pairings = new byte[24][24];
    /**
     * Tables of team ids. In knockout rows index 0 holds the leader after applyCardPick, and the
     * final standings read finals[0] as places 1 and 2 and finals[1] as places 3 and 4.
     */
    public byte[][] groups = new byte[3][8];
    public byte[][] secondGroups = new byte[4][4];
    public byte[][] quarterFinals = new byte[4][2];
    public byte[][] semiFinals = new byte[2][2];
    public byte[][] finals = new byte[2][2];
    /**
     * A dialog queued by applyCardPick, opened once the player leaves the result page.
     */
    public int pendingMessage = 0;
    public int pendingMessageAction = 0;
    public boolean tournamentOver = false;
    /**
     * Text ids of the seven main card page entries. Entry 0 is drawn and selectable only when a
     * saved tournament is active.
     */
    public int[] mainMenuTexts = {13, 14, 15, 16, 17, 18, 19};
    public int mainMenuCursor = 0;
    /**
     * Which card page is showing: 0 main, 2 and 3 text pages, 4 team list, 5 standings, 6 match
     * preview or result, 7 settings, 8 final standings, and 9 the final standings still to be
     * announced.
     */
    public int menuScreen = 0;
    /**
     * Cursor whose meaning depends on the page: team index on the list, scroll step on the
     * standings, option row in settings. listTop is the first visible team on the list.
     */
    public int listCursor = 0;
    public int listTop = 0;
    /**
     * On the friendly team list, 0 while choosing the home team and 1 while choosing the away
     * team.
     */
    public int pickStage = 0;
    public int viewedGroup = 0;
    /**
     * Final score of the last match, kept for the result page after the Team objects are released.
     */
    public int resultHomeGoals = 0;
    public int resultAwayGoals = 0;
    public int homeTeamId = 0;
    public int awayTeamId = 0;
    /**
     * True when loadCardState found an active saved tournament.
     */
    public boolean savedLoaded = false;
    public Image[] teamImages = null;
    public byte[] teamData = null;
    public short[] teamOffsets = null;
    /**
     * Makes the next standings draw jump viewedGroup to the row holding the human team.
     */
    public boolean refreshCursor = false;
    /**
     * True from the end of a match until the result page is left. While set, entering the card
     * pages opens page 6.
     */
    public boolean resultPending = false;
    /**
     * Top and bottom strips of the standings background, redrawn over the scrolling list so it
     * slides under the title and corner buttons.
     */
    public Image headerImage = null;
    public Image footerImage = null;
    public Sprite[] teamNameSprites = null;
    /**
     * Set while a card page is being rebuilt or changed, so paint skips drawing the screens.
     */
    public boolean busy = false;

    /**
     * Turns on full-screen mode and reads the options with loadSettings(1); handleBack writes them
     * back with loadSettings(0). No images are loaded until start.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        loadSettings(1);
    }

    /**
     * Creates the shared text sprite, loads the first splash and loading pictures, shows the
     * canvas and starts the game thread. Loading errors are ignored, and paint then just shows its
     * white fill.
     */
    public final void start() {
        textSprite = new Sprite(128, 128, this, true);
        try {
            backgroundImage = Image.createImage("/e");
            loadingImage = Image.createImage("/l");
        } catch (Exception ex) {
        }
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Replaces backgroundImage with a fresh mutable 128-by-128 image made from two resource
     * pictures, the second inset by 4 pixels. Card pages draw their static parts onto it. Anchor
     * 20 is TOP|LEFT.
     */
    private void buildBackground() {
        try {
            backgroundImage = null;
            backgroundImage = Image.createImage(128, 128);
            Graphics g = backgroundImage.getGraphics();
            g.drawImage(Image.createImage("/r"), 0, 0, 20);
            g.drawImage(Image.createImage("/j"), 4, 4, 20);
        } catch (Exception ex) {
        }
    }

    /**
     * Passes each option through a StateStream in a fixed order and keeps the returned value. This
     * one routine serves both the read at startup (mode 1) and the write after the settings page
     * (mode 0), so the call order is the stored order.
     */
    private void loadSettings(int mode) {
        StateStream state = new StateStream(2, mode);
        showDecorations = state.rw(showDecorations);
        ballOutline = state.rw(ballOutline);
        showStands = state.rw(showStands);
        soundOn = state.rw(soundOn);
        effectsOn = state.rw(effectsOn);
        difficulty = state.rwInt(difficulty);
        matchLength = state.rwInt(matchLength);
        gameSpeed = state.rwInt(gameSpeed);
        volume = state.rwInt(volume);
        state.close();
    }

    /**
     * Loads what the card pages need. It reads the team resource into teamOffsets and teamData,
     * builds a name sprite per team from the length-prefixed name at its offset, and reads the 24
     * team pictures in sequence order. It then opens the pages through enterCardGame, which must
     * run last because the pages draw with these arrays.
     */
    private void loadCards() {
        teamOffsets = new short[24];
        try {
            InputStream in = getClass().getResourceAsStream("/w");
            // 2-byte data length, then a 2-byte offset per team, then the team data
            int dataLength = in.read() + 256 * in.read();
            // Offsets are 16-bit like the length: low byte first, then high byte times 256.
            for (int i = 0; i < 24; ++i) {
                teamOffsets[i] = (short) (in.read() + 256 * in.read());
            }
            teamData = new byte[dataLength];
            for (int i = 0; i < dataLength; ++i) {
                teamData[i] = (byte) in.read();
            }
            in.close();
        } catch (Exception ex) {
        }
        teamNameSprites = new Sprite[24];
        for (int i = 0; i < 24; ++i) {
            teamNameSprites[i] = new Sprite(128, 128, this, false);
            // the first byte at a team's offset is the length of its name
            byte nameLength = teamData[teamOffsets[i]];
            byte[] name = new byte[nameLength];
            System.arraycopy(teamData, teamOffsets[i] + 1, name, 0, nameLength);
            teamNameSprites[i].load(name, 11, 2);
        }
        try {
            tileImage = Image.createImage("/d");
        } catch (Exception ex) {
        }
        ImageSequence seq = new ImageSequence("/t");
        teamImages = new Image[24];
        for (int i = 0; i < 24; ++i) {
            teamImages[i] = seq.next();
        }
        seq.close();
        enterCardGame();
    }

    /**
     * Loads every picture a match needs and builds the perspective tables; applyPendingScreen
     * calls it for screen 2 just before startRound. The second image sequence must hold 16 player
     * frames, one ball icon, ten field pieces and one more icon, in that order. applyPendingScreen
     * skips through the same order for the lineup menu.
     */
    private void loadMatchAssets() {
        markerImages = new Image[4];
        playerImages = new Image[16];
        iconImages = new Image[2];
        fieldImages = new Image[12];
        mirroredPlayerImages = new Image[16];
        ImageSequence seq = new ImageSequence("/s");
        for (int i = 0; i < 4; ++i) {
            markerImages[i] = seq.next();
        }
        seq.close();
        seq = new ImageSequence("/dc");
        for (int i = 0; i < 16; ++i) {
            playerImages[i] = seq.next();
        }
        iconImages[0] = seq.next();
        for (int i = 0; i < 10; ++i) {
            fieldImages[i] = seq.next();
        }
        iconImages[1] = seq.next();
        seq.close();
        try {
            tileImage = Image.createImage("/d");
            digitsImage = Image.createImage("/n");
        } catch (Exception ex) {
        }
        // mirrored copies for the other direction
        for (int i = 0; i < 16; ++i) {
            // Transform 2 is the MIDP horizontal mirror. fieldImages 10 and 11 are mirrors of
            // pieces 1 and 8, used at the right end of the court.
            mirroredPlayerImages[i] = Image.createImage(playerImages[i], 0, 0, playerImages[i].getWidth(), playerImages[i].getHeight(), 2);
        }
        fieldImages[10] = Image.createImage(fieldImages[1], 0, 0, fieldImages[1].getWidth(), fieldImages[1].getHeight(), 2);
        fieldImages[11] = Image.createImage(fieldImages[8], 0, 0, fieldImages[8].getWidth(), fieldImages[8].getHeight(), 2);
        rowScale = new short[300];
        rowOffset = new short[300];
        rowScreenY = new short[300];
        areaWidth = new short[300];
        try {
            InputStream in = getClass().getResourceAsStream("/v");
            for (int y = 0; y < 300; ++y) {
                // Lower rows are wider on screen. Row 0 spans 280 pixels, centred with offset (370
                // - 280) / 2 = 45, and its scale becomes 280 * 10000 / 1100 = 2545, so field x
                // 1100 lands at 2545 * 1100 / 10000 + 45 = 324. Row 299 spans 369 pixels with
                // offset 0.
                rowScale[y] = (short) (280 + 300 * y / 1000);
                rowOffset[y] = (short) ((370 - rowScale[y]) / 2);
                rowScale[y] = (short) (rowScale[y] * 10000 / 1100);
                // One byte per row from the resource gives that row's screen line. A short
                // resource leaves -1 from read, which the short cast keeps.
                rowScreenY[y] = (short) in.read();
                // -100 marks rows the arc does not reach. Such a row passes every between-the-arcs
                // test, since any x lies between -100 and 1200.
                areaWidth[y] = -100;
            }
            // rounded area line, mirrored around the middle row
            for (int i = 0; i <= 90; ++i) {
                // Each of the 91 angle steps lands about 1.388 rows further from rows 25 and 275
                // toward the middle; i = 90 gives rows 149 and 151. Width grows with the sine: i =
                // 0 gives (60 + 100 * 150 / 1000) * 2 = 150, and i = 90 gives (60 + 100 * 970 /
                // 1000) * 2 = 314.
                int top = 25 + 1388 * i / 1000;
                int bottom = 275 - 1388 * i / 1000;
                int width = (60 + 100 * (sineTable[i] + (150 - 2 * i)) / 1000) * 2;
                areaWidth[top] = (short) width;
                areaWidth[bottom] = (short) width;
            }
            // Truncation skips some rows (i = 2 lands on row 27 and i = 3 on row 29). A single
            // unmarked row between two marked ones copies the row above, so row 28 takes row 27's
            // width.
            for (int y = 1; y < 299; ++y) {
                if (areaWidth[y] == -100 && areaWidth[y - 1] != -100 && areaWidth[y + 1] != -100) {
                    areaWidth[y] = areaWidth[y - 1];
                }
            }
            in.close();
        } catch (Exception ex) {
        }
        // Resets the ball height and the clock for the new period. Rounds 0 and 1 play with the
        // ends as loaded; later rounds swap them.
        ballHeight = 0;
        clock = 0;
        if (round < 2) {
            flipped = false;
        } else {
            flipped = true;
        }
    }

    /**
     * Centres a numbered text inside a 120-pixel area starting at x, at 6 pixels per glyph: a
     * 10-glyph text starts at x + 60 - 30 = x + 30. Drawing it a second time one pixel to the
     * right makes it bold.
     */
    private void drawCenteredNumber(Graphics g, int x, int y, int textId) {
        int left = x + 60 - textSprite.textWidth(textId) * 6 / 2;
        textSprite.drawText(g, left, y, textId);
        textSprite.drawText(g, left + 1, y, textId);
    }

    /**
     * Same centring and bold double draw as drawCenteredNumber, for raw glyph bytes such as
     * scores.
     */
    private void drawCenteredText(Graphics g, int x, int y, byte[] text) {
        int left = x + 60 - Sprite.textWidth(text) * 6 / 2;
        textSprite.drawText(g, left, y, text);
        textSprite.drawText(g, left + 1, y, text);
    }

    /**
     * Single-pass version of drawCenteredNumber, so the text is centred the same way but not bold.
     */
    private void drawCenteredDigits(Graphics g, int x, int y, int textId) {
        int left = x + 60 - textSprite.textWidth(textId) * 6 / 2;
        textSprite.drawText(g, left, y, textId);
    }

    /**
     * Single-pass centring for raw glyph bytes.
     */
    private void drawCenteredBytes(Graphics g, int x, int y, byte[] text) {
        int left = x + 60 - Sprite.textWidth(text) * 6 / 2;
        textSprite.drawText(g, left, y, text);
    }

    /**
     * Message box centred on the 128-pixel screen at row 57. Eight glyphs give width 8 * 6 + 4 =
     * 52 and a left edge of 64 - 26 = 38.
     */
    private void drawScoreBox(Graphics g, int messageId) {
        g.setColor(125, 167, 217);
        int width = textSprite.textWidth(messageId) * 6 + 4;
        int left = 64 - width / 2;
        g.fillRect(left, 57, width, 14);
        g.setColor(0, 0, 0);
        g.drawRect(left, 57, width, 14);
        textSprite.drawText(g, left + 3, 62, messageId);
    }

    /**
     * Corner button box in the bottom-left corner, sized to the text, with the text 3 pixels in.
     */
    private void drawLeftBox(Graphics g, int messageId) {
        g.setColor(125, 167, 217);
        g.fillRect(0, 113, textSprite.textWidth(messageId) * 6 + 4, 14);
        g.setColor(0, 0, 0);
        g.drawRect(0, 113, textSprite.textWidth(messageId) * 6 + 4, 14);
        textSprite.drawText(g, 3, 118, messageId);
    }

    /**
     * Right-aligned corner box. Its left edge is 128 - length * 6 - 5 and its width length * 6 +
     * 4, so it ends at x 127 for any text length.
     */
    private void drawRightBox(Graphics g, int messageId) {
        int length = textSprite.textWidth(messageId);
        g.setColor(125, 167, 217);
        g.fillRect(128 - length * 6 - 5, 113, length * 6 + 4, 14);
        g.setColor(0, 0, 0);
        g.drawRect(128 - length * 6 - 5, 113, length * 6 + 4, 14);
        textSprite.drawText(g, 128 - length * 6 - 2, 118, messageId);
    }

    /**
     * Lineup menu. It shows the five chosen players under their headings, highlights the slot at
     * menuCursor, and shows that player's stats[2], [3] and [4] as rows of icons. The origin moves
     * 4 pixels in for the inset picture and is moved back before the corner buttons.
     */
    private void drawMenu(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        // translate is relative, so subtracting the current translation first puts the origin
        // exactly at (4, 4).
        g.translate(4 - g.getTranslateX(), 4 - g.getTranslateY());
        drawCenteredNumber(g, 0, 6, 0);
        g.setColor(255, 255, 255);
        g.drawLine(5, 16, 115, 16);
        int highlightY = 0;
        int statsY = 0;
        // Highlight row and stats box per slot. The box goes below the highlight for slots 0..2
        // and above it for slots 3 and 4, so it never covers the chosen name.
        switch (menuCursor) {
            case 0: {
                highlightY = 27;
                statsY = 40;
                break;
            }
            case 1: {
                highlightY = 38;
                statsY = 51;
                break;
            }
            case 2: {
                highlightY = 61;
                statsY = 74;
                break;
            }
            case 3: {
                highlightY = 72;
                statsY = 41;
                break;
            }
            case 4: {
                highlightY = 96;
                statsY = 67;
                break;
            }
            default:
                break;
        }
        g.setColor(90, 114, 166);
        g.fillRoundRect(4, highlightY, 112, 11, 5, 5);
        drawCenteredDigits(g, 0, 5, 0);
        drawCenteredDigits(g, 1, 5, 0);
        drawCenteredDigits(g, 0, 19, 1);
        drawCenteredDigits(g, 0, 53, 2);
        drawCenteredDigits(g, 0, 87, 3);
        drawCenteredBytes(g, 0, 30, playerTeam.names[lineup[0]]);
        drawCenteredBytes(g, 0, 41, playerTeam.names[lineup[1]]);
        drawCenteredBytes(g, 0, 64, playerTeam.names[lineup[2]]);
        drawCenteredBytes(g, 0, 75, playerTeam.names[lineup[3]]);
        drawCenteredBytes(g, 0, 99, playerTeam.names[lineup[4]]);
        g.setColor(255, 255, 255);
        g.fillRect(20, statsY, 92, 27);
        g.setColor(0, 0, 0);
        g.drawRect(20, statsY, 92, 27);
        // One icon per full 10 points: a stat of 73 gives 7 icons at x 32, 40, ..., 80.
        g.drawImage(iconImages[1], 22, statsY + 2, 20);
        // player stats shown as rows of dots
        for (int i = 0; i < playerTeam.stats[lineup[menuCursor]][2] / 10; ++i) {
            g.drawImage(iconImages[0], 32 + 8 * i, statsY + 4, 20);
        }
        for (int i = 0; i < playerTeam.stats[lineup[menuCursor]][3] / 10; ++i) {
            g.drawImage(iconImages[0], 32 + 8 * i, statsY + 12, 20);
        }
        for (int i = 0; i < playerTeam.stats[lineup[menuCursor]][4] / 10; ++i) {
            g.drawImage(iconImages[0], 32 + 8 * i, statsY + 20, 20);
        }
        g.translate(-4, -4);
        g.setClip(0, 0, 128, 128);
        drawLeftBox(g, 4);
        drawRightBox(g, 5);
    }

    /**
     * Scroll arrow box at the bottom centre. 0 draws nothing, 1 the lower chevron, 2 the upper,
     * and 3 both. Callers pass textSprite.iconPhase.
     */
    private static void drawPhaseIcon(Graphics g, int icon) {
        if (icon > 0) {
            g.setColor(125, 167, 217);
            g.fillRect(59, 113, 11, 14);
            g.setColor(0, 0, 0);
            g.drawRect(58, 112, 12, 15);
        }
        if (icon == 2 || icon == 3) {
            g.setColor(0, 0, 255);
            g.drawLine(61, 118, 64, 115);
            g.drawLine(67, 118, 64, 115);
            g.setColor(255, 255, 255);
            g.drawLine(60, 118, 64, 114);
            g.drawLine(68, 118, 64, 114);
            g.drawLine(62, 118, 64, 116);
            g.drawLine(66, 118, 64, 116);
        }
        if (icon == 1 || icon == 3) {
            g.setColor(0, 0, 255);
            g.drawLine(61, 121, 64, 124);
            g.drawLine(67, 121, 64, 124);
            g.setColor(255, 255, 255);
            g.drawLine(60, 121, 64, 125);
            g.drawLine(68, 121, 64, 125);
            g.drawLine(62, 121, 64, 123);
            g.drawLine(66, 121, 64, 123);
        }
    }

    /**
     * Advances one net animation and returns the lowered counter, never below 0. From 20 the frame
     * is 0 for four calls, then 1, 2, 1, 0, 1, 2, 1 for two calls each, and it stays on 1 once the
     * counter is 2 or less.
     */
    private int stepMedal(int timer, int netIndex) {
        if (timer > 16) {
            netFrames[netIndex] = 0;
        } else if (timer > 14) {
            netFrames[netIndex] = 1;
        } else if (timer > 12) {
            netFrames[netIndex] = 2;
        } else if (timer > 10) {
            netFrames[netIndex] = 1;
        } else if (timer > 8) {
            netFrames[netIndex] = 0;
        } else if (timer > 6) {
            netFrames[netIndex] = 1;
        } else if (timer > 4) {
            netFrames[netIndex] = 2;
        } else if (timer > 2) {
            netFrames[netIndex] = 1;
        }
        return timer > 0 ? timer - 1 : 0;
    }

    /**
     * Rebuilds passTargets from the teammates other than the selected one, in descending posX,
     * keeping those within 300 field units across of the selected soldier. A teammate at posX 0 or
     * less is not picked, because bestX starts at 0 and the comparison is strict. Any exception
     * leaves the count reached so far.
     */
    private void collectNearby() {
        try {
            passTargetCount = 0;
            boolean[] used = new boolean[5];
            used[selected] = true;
            int[] order = new int[4];
            int count = 0;
            // team mates sorted by x, furthest first
            for (int n = 0; n < 5; ++n) {
                int best = -1;
                int bestX = 0;
                for (int j = 0; j < 5; ++j) {
                    if (!used[j] && playerTeam.soldiers[j].posX > bestX) {
                        best = j;
                        bestX = playerTeam.soldiers[j].posX;
                    }
                }
                if (best >= 0) {
                    used[best] = true;
                    order[count] = best;
                    ++count;
                }
            }
            for (int i = 0; i < count; ++i) {
                // Selected at 500 and a teammate at 820 gives a distance of 320, so that teammate
                // is left out.
                int distance = Math.abs(playerTeam.soldiers[selected].posX - playerTeam.soldiers[order[i]].posX);
                if (distance <= 300) {
                    passTargets[passTargetCount] = order[i];
                    ++passTargetCount;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pads 0..9 with a leading zero; other values pass unchanged, so 125 stays three digits.
     */
    private static String twoDigits(int value) {
        return String.valueOf(value).length() == 1 ? "0" + String.valueOf(value) : String.valueOf(value);
    }

    /**
     * Draws each character from a strip of 6-pixel cells by clipping to one cell and shifting the
     * strip left by 6 * (char - '0'). ':' is 58, so it uses cell 10. The clip is reset to the full
     * screen afterwards for later drawing.
     */
    private void drawDigits(Graphics g, int x, int y, String text) {
        int left = x;
        for (int i = 0; i < text.length(); ++i) {
            g.setClip(left, y, 6, 10);
            g.drawImage(digitsImage, left - 6 * (text.charAt(i) - 48), y, 20);
            left += 6;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Scores follow the screen sides, so with flipped the computer team's score is on the left.
     * The clock prints minutes and seconds right-aligned to x 126: 125 seconds prints 02:05.
     */
    private void drawScoreLine(Graphics g) {
        int leftScore = flipped ? aiTeam.goals : playerTeam.goals;
        int rightScore = flipped ? playerTeam.goals : aiTeam.goals;
        drawDigits(g, 2, 2, twoDigits(leftScore) + ":" + twoDigits(rightScore));
        String time = twoDigits(clock / 60) + ":" + twoDigits(clock % 60);
        drawDigits(g, 126 - 6 * time.length(), 2, time);
    }

    /**
     * Draws the court for a scroll in pixels: floor halves, the stands row or a black strip,
     * decorations and the hoop end nearer the view. With includeHud it also draws the score line
     * and every soldier, the ball and the nets in depth order. It advances both net animations, so
     * each call is one animation step.
     */
    private void drawField(Graphics g, int scrollX, boolean includeHud) {
        // Stands tile every 56 pixels. The negated scroll modulo 56 places four tiles over the
        // 128-pixel width: scroll 130 gives -18, so tiles start at -18, 38, 94 and 150.
        int tileX = -scrollX % 56;
        g.drawImage(fieldImages[1], -scrollX, 41, 20);
        g.drawImage(fieldImages[10], 185 - scrollX, 41, 20);
        g.drawImage(fieldImages[2], -scrollX, 11, 20);
        g.drawImage(fieldImages[3], 185 - scrollX, 11, 20);
        if (showStands) {
            g.drawImage(fieldImages[0], tileX, -6, 20);
            g.drawImage(fieldImages[0], tileX + 56, -6, 20);
            g.drawImage(fieldImages[0], tileX + 112, -6, 20);
            g.drawImage(fieldImages[0], tileX + 168, -6, 20);
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 11);
        }
        if (showDecorations) {
            g.drawImage(fieldImages[5], 120 - scrollX, 41, 20);
            g.drawImage(fieldImages[4], 200 - scrollX, 100, 20);
        }
        leftGoalFlash = stepMedal(leftGoalFlash, 0);
        rightGoalFlash = stepMedal(rightGoalFlash, 1);
        if (scrollX < 121) {
            g.drawImage(fieldImages[6], 7 - scrollX, 41, 20);
        }
        if (scrollX > 121) {
            g.drawImage(fieldImages[7], 328 - scrollX, 41, 20);
        }
        if (includeHud) {
            drawScoreLine(g);
            // Runs once per painted frame, so the pass targets and the highlighted receiver match
            // what is on screen.
            collectNearby();
            // draw back to front, one 5-unit band of rows at a time
            for (int i = 0; i < 61; ++i) {
                int rowY = 5 * i;
                for (int j = 0; j < 5; ++j) {
                    // A soldier belongs to band rowY when rowY - 5 < posY <= rowY. The 61 bands
                    // cover rows 0..300, and anything in a later band is drawn over earlier ones.
                    if (playerTeam.soldiers[j].posY <= rowY && playerTeam.soldiers[j].posY > rowY - 5) {
                        playerTeam.soldiers[j].draw(g, j == selected, passTargetCount > 0 ? passTargets[0] == j : false, flipped);
                    }
                    if (aiTeam.soldiers[j].posY <= rowY && aiTeam.soldiers[j].posY > rowY - 5) {
                        aiTeam.soldiers[j].draw(g, false, false, flipped);
                    }
                }
                if (ballY <= rowY && ballY > rowY - 5) {
                    // The ball's field x is mirrored when flipped, scaled by its row's table
                    // values and shifted by cameraX. At row 0, x 550 with camera 0 gives 2545 *
                    // 550 / 10000 + 45 = 184. Height lifts the ball a quarter pixel per unit while
                    // its shadow stays on the floor line.
                    int fieldX = !flipped ? ballX : 1100 - ballX;
                    int screenX = rowScale[ballY] * fieldX / 10000 + rowOffset[ballY] - cameraX;
                    int screenY = 14 + rowScreenY[ballY] + 10;
                    g.setColor(0, 0, 0);
                    // shadow
                    g.drawLine(screenX + 1 - 2, screenY + 4 - 1, screenX + 4 - 1 - 2, screenY + 4 - 1);
                    g.drawLine(screenX - 2, screenY + 4, screenX + 4 - 2, screenY + 4);
                    g.drawLine(screenX + 1 - 2, screenY + 4 + 1, screenX + 4 - 1 - 2, screenY + 4 + 1);
                    g.drawImage(iconImages[0], screenX - 2, screenY - ballHeight * 1 / 4, 20);
                    if (ballOutline) {
                        g.setColor(255, 255, 255);
                        g.drawArc(screenX - 2 - 1, screenY - ballHeight * 1 / 4 - 1, 5, 5, 0, 360);
                    }
                }
                // Nets and backboards are drawn in the bands for rows 145 and 155, around the hoop
                // row 150, so soldiers and ball in later rows pass in front of them.
                if (rowY == 155 && scrollX < 121) {
                    g.drawImage(markerImages[netFrames[0]], 48 - scrollX - (netFrames[0] == 0 ? 1 : 0), 28, 20);
                    g.drawImage(fieldImages[8], 10 - scrollX, 8, 20);
                }
                if (rowY == 155 && scrollX > 121) {
                    g.drawImage(markerImages[netFrames[1]], 310 - scrollX - (netFrames[1] == 0 ? 1 : 0), 28, 20);
                    g.drawImage(fieldImages[11], 310 - scrollX, 8, 20);
                }
                if (rowY == 145 && scrollX < 121) {
                    g.drawImage(markerImages[3], 48 - scrollX, 27, 20);
                    g.drawImage(fieldImages[9], 49 - scrollX, 27, 20);
                }
                if (rowY == 145 && scrollX > 121) {
                    g.drawImage(markerImages[3], 309 - scrollX, 27, 20);
                    g.drawImage(fieldImages[9], 310 - scrollX, 27, 20);
                }
            }
        }
    }

    /**
     * Switches to the dialog screen and loads the message into the shared textSprite. It remembers
     * the current screen so hash can return to it. action runs only when star or fire confirms
     * (see keyPressed), and afterGameFlag shows a single button.
     */
    private void openDialog(int messageId, int action, boolean afterGameFlag) {
        textSprite.setLabel(messageId, 17, 6);
        dialogReturnScreen = screen;
        screen = SCREEN_DIALOG;
        dialogScroll = 0;
        dialogAction = action;
        needsRepaint = true;
        afterGame = afterGameFlag;
    }

    /**
     * Draws according to state. During the splash it shows only the centred splash picture. While
     * a change is pending it shows the loading picture, with anchor 3 meaning HCENTER|VCENTER.
     * Otherwise it draws the current screen, unless a lock or busy is set.
     */
    public final void paint(Graphics g) {
        if (splashStage > 0) {
            try {
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 128);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 64 - backgroundImage.getWidth() / 2, 64 - backgroundImage.getHeight() / 2, 20);
                }
                // The first paint in stage 1 starts three paints of the loading picture. The
                // SoundPlayer is created on the paint that brings logoTimer to 0, which happens
                // once. run ends the splash only after the next paint takes logoTimer to -1.
                if (splashStage == 1 && logoTimer == -5) {
                    logoTimer = 3;
                }
                if (logoTimer > -1) {
                    g.drawImage(loadingImage, 64, 96, 3);
                    --logoTimer;
                }
                if (logoTimer == 0) {
                    sound = new SoundPlayer(this);
                    if (!soundOn) {
                        sound.stop();
                    }
                    sound.enabled = soundOn;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // Lowers introTimer from 5 to 1 over four paints; the game thread takes it from 1 to 0 in
        // applyPendingScreen.
        if (introTimer > 1) {
            g.drawImage(loadingImage, 64, 64, 3);
            --introTimer;
        }
        if (introTimer == 0 && !drawingLocked && !busy) {
            switch (screen) {
                case SCREEN_MENU: {
                    drawMenu(g);
                    return;
                }
                case SCREEN_PLAY: {
                    drawField(g, cameraX, true);
                    // While a message box shows, paint returns early and the timer drops by one
                    // per paint. runFrame waits for it to reach 0 before play restarts.
                    if (transitionTimer > 0) {
                        switch (transitionKind) {
                            case 1:
                                drawScoreBox(g, 6);
                                break;
                            case 2:
                                drawScoreBox(g, 7);
                                break;
                            case 3:
                                drawScoreBox(g, 8);
                                break;
                            case 4:
                                drawScoreBox(g, 9);
                                break;
                            case 5:
                                drawScoreBox(g, 10);
                                break;
                            case 6:
                                drawScoreBox(g, 11);
                                break;
                            case 7:
                                drawScoreBox(g, 12);
                                break;
                            case 8:
                                drawScoreBox(g, 29);
                                break;
                            case 9:
                                drawScoreBox(g, 30);
                                break;
                            case 10:
                                drawScoreBox(g, 31);
                                break;
                            default:
                                break;
                        }
                        --transitionTimer;
                        return;
                    }
                    break;
                }
                case SCREEN_CARDS: {
                    drawCardScreen(g, true);
                    if (transitionTimer > 0) {
                        switch (transitionKind) {
                            case 91:
                                drawScoreBox(g, 46);
                                break;
                            case 92:
                                drawScoreBox(g, 47);
                                break;
                            default:
                                break;
                        }
                        --transitionTimer;
                        return;
                    }
                    break;
                }
                case SCREEN_DIALOG: {
                    // The tiled backdrop is drawn only on the first paint after opening. Later
                    // paints redraw just the box, so the scrolled text does not leave traces.
                    if (needsRepaint) {
                        for (int i = 0; i < 8; ++i) {
                            g.drawImage(tileImage, 0, 16 * i, 20);
                        }
                        needsRepaint = false;
                    }
                    g.setColor(125, 167, 217);
                    g.fillRect(8, 30, 112, 70);
                    g.setColor(0, 0, 0);
                    g.drawRect(8, 30, 112, 70);
                    // The returned scroll position replaces dialogScroll, so up and down presses
                    // take effect through this call.
                    dialogScroll = textSprite.draw(g, 11, 35, dialogScroll);
                    if (!afterGame) {
                        drawLeftBox(g, 49);
                        drawRightBox(g, 50);
                    } else {
                        drawLeftBox(g, 54);
                    }
                    drawPhaseIcon(g, textSprite.iconPhase);
                    return;
                }
                // Paused view, entered by hash in a match or by hideNotify; hash in keyPressed
                // returns to the match.
                case 6: {
                    if (needsRepaint) {
                        for (int i = 0; i < 8; ++i) {
                            g.drawImage(tileImage, 0, 16 * i, 20);
                        }
                        needsRepaint = false;
                    }
                    drawScoreBox(g, 52);
                    drawRightBox(g, 5);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static byte toByte(boolean flag) {
        return (byte) (flag ? 1 : 0);
    }

    /**
     * Colour code 3 is compared as 2, so the two count as the same colour in the kit test.
     */
    private static byte normalizeSuit(int suit) {
        return (byte) (suit == 3 ? 2 : suit);
    }

    /**
     * Prepares both teams and enters the match. It picks kits, applies the human lineup and five
     * distinct random computer players, then sets phase 1 and arms the kickoff sound.
     */
    private void startRound() {
        byte homeShirt = normalizeSuit(playerTeam.kitShirt);
        byte awayShirt = normalizeSuit(aiTeam.kitShirt);
        byte homeSocks = normalizeSuit(playerTeam.kitSocks);
        byte awaySocks = normalizeSuit(aiTeam.kitSocks);
        byte homeAltShirt = normalizeSuit(playerTeam.kitAltShirt);
        byte awayAltShirt = normalizeSuit(aiTeam.kitAltShirt);
        byte homeAltSocks = normalizeSuit(playerTeam.kitAltSocks);
        byte awayAltSocks = normalizeSuit(aiTeam.kitAltSocks);
        // pick the kit combination with the most colour differences
        int mainVsMain = toByte(homeShirt != awayShirt) + toByte(homeSocks != awaySocks) + toByte(homeShirt != awaySocks) + toByte(homeSocks != awayShirt);
        int mainVsAlt = toByte(homeShirt != awayAltShirt) + toByte(homeSocks != awayAltSocks) + toByte(homeShirt != awayAltSocks) + toByte(homeSocks != awayAltShirt);
        int altVsAlt = toByte(homeAltShirt != awayAltShirt) + toByte(homeAltSocks != awayAltSocks) + toByte(homeAltShirt != awayAltSocks) + toByte(homeAltSocks != awayAltShirt);
        // Each score counts up to four differing shirt and sock pairs. Main against main is kept
        // unless another pairing scores higher. If so, the computer always changes to its
        // alternate kit, and the human changes too only when alternate against alternate beats
        // main against alternate. For example scores 2, 4, 4 keep the human main kit against the
        // computer's alternate.
        if (mainVsMain < mainVsAlt || mainVsMain < altVsAlt) {
            if (mainVsAlt < altVsAlt) {
                playerTeam.form(playerTeam.kitAltShirt, playerTeam.kitAltSocks, true);
                aiTeam.form(aiTeam.kitAltShirt, aiTeam.kitAltSocks, true);
            } else {
                playerTeam.form(playerTeam.kitShirt, playerTeam.kitSocks, true);
                aiTeam.form(aiTeam.kitAltShirt, aiTeam.kitAltSocks, true);
            }
        } else {
            playerTeam.form(playerTeam.kitShirt, playerTeam.kitSocks, true);
            aiTeam.form(aiTeam.kitShirt, aiTeam.kitSocks, true);
        }
        playerTeam.applyDeck(true, lineup);
        int[] picks = new int[5];
        int count = aiTeam.names.length;
        for (int i = 0; i < 5; ++i) {
            picks[i] = -1;
        }
        // five distinct random players for the opponent
        for (int i = 0; i < 5; ++i) {
            boolean unique = false;
            while (!unique) {
                // Redraws a pick until it differs from every earlier one, so the computer roster
                // must hold at least five names for this loop to end.
                picks[i] = Math.abs(random.nextInt() % count);
                unique = true;
                for (int j = 0; j < i; ++j) {
                    if (picks[j] == picks[i]) {
                        unique = false;
                    }
                }
            }
        }
        aiTeam.applyDeck(false, picks);
        phase = 1;
        screen = SCREEN_PLAY;
        kickoffSound = true;
    }

    /**
     * Moves a lineup slot to the next eligible roster entry after its current value, wrapping to
     * the start. Slots 0..3 accept players whose stats[i][1] is not 2, slot 4 only those equal to
     * 2, and a player in another slot is skipped. If none qualifies, the slot keeps its value.
     * Example: slot 2 at 5 with 6 already used moves to 7.
     */
    private void chooseNextPlayer(int slot) {
        int found = -1;
        for (int i = lineup[slot] + 1; i < playerTeam.stats.length; ++i) {
            if (playerTeam.stats[i][1] != 2 && (slot == 0 || slot == 1 || slot == 2 || slot == 3) || playerTeam.stats[i][1] == 2 && slot == 4) {
                boolean free = true;
                for (int j = 0; j < 5; ++j) {
                    if (j != slot && lineup[j] == i) {
                        free = false;
                    }
                }
                if (free) {
                    found = i;
                    break;
                }
            }
        }
        if (found == -1) {
            for (int i = 0; i < lineup[slot]; ++i) {
                if (playerTeam.stats[i][1] != 2 && (slot == 0 || slot == 1 || slot == 2 || slot == 3) || playerTeam.stats[i][1] == 2 && slot == 4) {
                    boolean free = true;
                    for (int j = 0; j < 5; ++j) {
                        if (j != slot && lineup[j] == i) {
                            free = false;
                        }
                    }
                    if (free) {
                        found = i;
                        break;
                    }
                }
            }
        }
        if (found > -1) {
            lineup[slot] = found;
        }
    }

    /**
     * Builds both Team objects from the team resource for the lineup menu. In round 0 a fresh
     * lineup starts from -1, so each slot takes the first eligible player. Later rounds keep the
     * lineup and copy both goal counts into the new objects.
     */
    private void loadLevel(byte homeId, byte awayId) {
        byte[] data = null;
        short[] offsets = new short[24];
        try {
            InputStream in = getClass().getResourceAsStream("/w");
            int dataLength = in.read() + 256 * in.read();
            for (int i = 0; i < 24; ++i) {
                offsets[i] = (short) (in.read() + 256 * in.read());
            }
            data = new byte[dataLength];
            for (int i = 0; i < dataLength; ++i) {
                data[i] = (byte) in.read();
            }
            in.close();
        } catch (Exception ex) {
        }
        int homeGoals = 0;
        int awayGoals = 0;
        if (round > 0) {
            homeGoals = playerTeam.goals;
            awayGoals = aiTeam.goals;
        }
        playerTeam = new Team(offsets[homeId], data, this);
        aiTeam = new Team(offsets[awayId], data, this);
        if (round > 0) {
            playerTeam.goals = homeGoals;
            aiTeam.goals = awayGoals;
        }
        if (round == 0) {
            lineup = new int[] {-1, -1, -1, -1, -1};
            chooseNextPlayer(0);
            chooseNextPlayer(1);
            chooseNextPlayer(2);
            chooseNextPlayer(3);
            chooseNextPlayer(4);
        }
    }

    /**
     * Schedules a screen change instead of doing it. The loading picture shows while paint counts
     * introTimer down, and run's next applyPendingScreen performs the swap. A change to screen 1
     * also clears phase.
     */
    private void requestScreen(int target) {
        pendingScreen = target;
        introTimer = 5;
        transitionTimer = 0;
        if (pendingScreen == 1) {
            phase = 0;
        }
    }

    /**
     * Called every frame after the splash, but it switches only when introTimer reads 1. It then
     * drops every large asset and both teams, requests garbage collection, and loads what the new
     * screen needs. Both locks cover the call so paint and keyPressed stay out. It returns whether
     * a switch happened.
     */
    private boolean applyPendingScreen() {
        drawingLocked = true;
        inputLocked = true;
        boolean switched = false;
        if (introTimer == 1 && pendingScreen > 0) {
            updatesEnabled = false;
            screen = pendingScreen;
            pendingScreen = 0;
            switched = true;
            teamImages = null;
            teamOffsets = null;
            teamData = null;
            iconImages = null;
            fieldImages = null;
            playerImages = null;
            backgroundImage = null;
            digitsImage = null;
            rowScale = null;
            rowOffset = null;
            rowScreenY = null;
            areaWidth = null;
            introTimer = 0;
            headerImage = null;
            footerImage = null;
            backgroundImage = null;
            teamNameSprites = null;
            System.gc();
            if (playerTeam != null) {
                playerTeam.release();
            }
            if (aiTeam != null) {
                aiTeam.release();
            }
            System.gc();
            System.gc();
            switch (screen) {
                case SCREEN_MENU: {
                    // Only the two icons are kept from the second image sequence. The 16 frames
                    // before the first and the 10 between them are read and discarded, matching
                    // the order loadMatchAssets expects.
                    iconImages = new Image[2];
                    ImageSequence seq = new ImageSequence("/dc");
                    for (int i = 0; i < 16; ++i) {
                        seq.next();
                    }
                    iconImages[0] = seq.next();
                    for (int i = 0; i < 10; ++i) {
                        seq.next();
                    }
                    iconImages[1] = seq.next();
                    seq.close();
                    buildBackground();
                    // homeTeamId and awayTeamId must already be set by the card pages before a
                    // switch to screen 1.
                    loadLevel((byte) homeTeamId, (byte) awayTeamId);
                    sound.stop();
                    break;
                }
                // Screen 2 does not stay current, because startRound sets screen to the match.
                case 2:
                    loadMatchAssets();
                    startRound();
                    break;
                case SCREEN_CARDS:
                    // The teams are dropped here, so nothing on the card pages may touch
                    // playerTeam or aiTeam.
                    playerTeam = null;
                    aiTeam = null;
                    loadCards();
                    sound.play(3);
                    break;
                default:
                    break;
            }
            updatesEnabled = true;
        }
        drawingLocked = false;
        inputLocked = false;
        return switched;
    }

    /**
     * The sum grows as speed rises from 1. With gravityDiv 15 and target 30, speeds 15..29 add 1
     * each (15 in all) and speeds from 30 add 2, so the sum passes 30 at speed 37.
     * updateBallHeight then spends that speed one unit per step while climbing.
     */
    private void computeTicks(int targetHeight) {
        // smallest upward speed whose climb reaches the target height
        int height = 0;
        verticalSpeed = 0;
        while (targetHeight > height) {
            ++verticalSpeed;
            height += verticalSpeed / gravityDiv;
        }
    }

    /**
     * Starts a shot from the ball toward (aimX, aimY). The hit point's arc test picks the
     * soldier's chanceGood or chanceBad, and a miss moves the target. The ball then flies in
     * straight fixed-point steps, and a vertical speed is searched so the arc ends above
     * minHeight.
     */
    public final void kickBall(int aimX, int aimY, int minHeight, int shotX, int shotRow, Soldier soldier) {
        // From behind a hoop (ballX below 105, or above 990), the aim moves 40 units toward
        // mid-court.
        if (aimX == 105 && ballX < aimX) {
            aimX += 40;
        }
        if (aimX == 990 && ballX > aimX) {
            aimX -= 40;
        }
        hitX = shotX;
        hitY = shotRow;
        int chance;
        // chanceGood applies when the shot point is at least areaWidth from both end lines for its
        // row.
        if (hitX >= areaWidth[hitY] && hitX <= 1100 - areaWidth[hitY]) {
            chance = soldier.chanceGood;
        } else {
            chance = soldier.chanceBad;
        }
        // Accurate when chance beats a roll of 0..99, so chance 70 succeeds about 70 times in 100.
        // On a miss, x moves 20 toward mid-court half the time, and the row always moves 15 up or
        // down.
        boolean accurate = chance > Math.abs(random.nextInt() % 100);
        int missX = !accurate ? Math.abs(random.nextInt() % 2) == 0 ? aimX < 550 ? 20 : -20 : 0 : 0;
        int missY = !accurate ? Math.abs(random.nextInt() % 2) == 0 ? -15 : 15 : 0;
        airborne = true;
        ballMoving = true;
        targetX = aimX + missX;
        targetY = aimY + missY;
        posXFixed = ballX * 10000;
        posYFixed = ballY * 10000;
        durationFrames = 500;
        // The distance is spread over 500 steps and clamped to one field unit per step. From x 700
        // to 990 this gives 290 * 10000 / 500 = 5800.
        velY = (targetY - ballY) * 10000 / durationFrames;
        velX = (targetX - ballX) * 10000 / durationFrames;
        if (velY > 10000) {
            velY = 10000;
        }
        if (velY < -10000) {
            velY = -10000;
        }
        if (velX > 10000) {
            velX = 10000;
        }
        if (velX < -10000) {
            velX = -10000;
        }
        // lowest upward speed that still clears minHeight during the flight
        int steps = durationFrames / 5;
        // Each candidate speed 0..79 is simulated for durationFrames / 5 = 100 steps, with the
        // speed dropping by one per step so the height rises and then falls. The first speed
        // ending above minHeight is kept; if none does, verticalSpeed stays at 79.
        for (int speed = 0; speed < 80; ++speed) {
            int height = ballHeight;
            int current = speed;
            boolean stepped = false;
            for (int step = 0; step < steps; ++step) {
                height += current / gravityDiv;
                stepped = true;
                --current;
            }
            verticalSpeed = speed;
            if (height > minHeight && stepped) {
                break;
            }
        }
        // Clearing falling makes updateBallHeight spend the new speed climbing first.
        falling = false;
    }

    /**
     * A soldier's reach point touches the loose ball within 6 units across, 5 rows and 6 of
     * height. Each touching soldier rolls strength / 2 plus 0..strength - 1. The highest roll in
     * this step wins, ties going to the later soldier, and sets the direction and team that
     * applyHit uses.
     */
    private void tryCatchBall(Soldier soldier) {
        if (Math.abs(soldier.reachX - ballX) < 6 && Math.abs(soldier.posY - ballY) < 5 && Math.abs(ballHeight - soldier.reachY) < 6) {
            int strength = soldier.strength / 2 + Math.abs(random.nextInt() % soldier.strength);
            if (bestHitStrength <= strength) {
                bestHitStrength = strength;
                hitDirection = soldier.dir;
                hitterTeam = soldier.team == playerTeam ? 1 : 2;
            }
        }
    }

    /**
     * Lets a soldier pick up a ball within 25 units across and 10 rows when it is below height 40.
     * While the other team's pass is in the air, an extra roll against strength decides. On
     * success an inbound or free throw turns into open play, every state is reset, the soldier
     * takes state 1, and the counters restart if his team did not have the ball.
     */
    private void tryTackle(Soldier soldier) {
        if (Math.abs(soldier.posX - ballX) < 25 && Math.abs(soldier.posY - ballY) < 10) {
            if (ballHeight < 40) {
                boolean wins = true;
                if (passing && !soldier.team.hasBall) {
                    wins = soldier.strength < Math.abs(random.nextInt() % 500);
                }
                if (wins) {
                    if (phase == 5) {
                        phase = 3;
                        backcourtSeconds = 0;
                        possessionSeconds = 0;
                    }
                    if (phase == 6) {
                        phase = 3;
                    }
                    ballHeld = true;
                    ballMoving = false;
                    passing = false;
                    for (int i = 0; i < 5; ++i) {
                        playerTeam.soldiers[i].setState(0);
                        aiTeam.soldiers[i].setState(0);
                    }
                    soldier.setState(1);
                    if (!soldier.team.hasBall) {
                        resetPassState();
                    }
                }
            }
        }
    }

    /**
     * Bats the ball away once tryCatchBall has chosen a winner. The x speed is 3500..6499 per step
     * in hitDirection, reversed during the jump ball (phase 2). The row speed is -1999..1999, and
     * computeTicks(30) lifts the ball. Clearing the two fields afterwards starts the next step's
     * contest fresh.
     */
    private void applyHit() {
        if (hitDirection != 0) {
            if (phase == 2) {
                hitDirection *= -1;
            }
            int speedX = hitDirection * (3500 + Math.abs(random.nextInt() % 3000));
            int speedY = random.nextInt() % 2000;
            gravityDiv = 15;
            posXFixed = ballX * 10000;
            posYFixed = ballY * 10000;
            velX = speedX;
            velY = speedY;
            computeTicks(30);
            lastTeamWithBall = hitterTeam;
        }
        hitDirection = 0;
        bestHitStrength = 0;
    }

    /**
     * Runs instead of ball physics while the ball is held. It finds the holder, which decides the
     * defending team, then lets each ready defender within 10 units and 5 rows try a steal. Both
     * soldiers get a 15-step tackleTimer so the pair cannot retry at once.
     */
    private void resolveTackles() {
        Team defenders = null;
        Soldier holder = null;
        int tacklerTeam = 0;
        int holderIndex = 0;
        for (int i = 0; i < 5; ++i) {
            if (playerTeam.soldiers[i].state == 1) {
                holderIndex = i;
                defenders = aiTeam;
                holder = playerTeam.soldiers[i];
                tacklerTeam = 2;
            }
            if (aiTeam.soldiers[i].state == 1) {
                holderIndex = i;
                defenders = playerTeam;
                holder = aiTeam.soldiers[i];
                tacklerTeam = 1;
            }
        }
        if (tacklerTeam != 0) {
            for (int i = 0; i < 5; ++i) {
                if (defenders.soldiers[i].tackleTimer == 0 && defenders.soldiers[i].state != 2 && defenders.soldiers[i].state < 4
                        && Math.abs(defenders.soldiers[i].posY - holder.posY) < 5 && Math.abs(defenders.soldiers[i].posX - holder.posX) < 10) {
                    defenders.soldiers[i].tackleTimer = 15;
                    holder.tackleTimer = 15;
                    // Rolls are strength / 2 plus (random % strength) / 2, so a strength-60 holder
                    // scores 30..59, and lowTackle costs 5 instead of 25. Separately, a defender
                    // of strength s calls a foul in about s of 2000 attempts, recording the holder
                    // in foulIndex.
                    int holdStrength = holder.strength / 2 + Math.abs(random.nextInt() % holder.strength / 2);
                    int holdScore = holdStrength + (holder.lowTackle ? -5 : -25);
                    int tackleScore = defenders.soldiers[i].strength / 2 + Math.abs(random.nextInt() % defenders.soldiers[i].strength / 2);
                    if (defenders.soldiers[i].strength > Math.abs(random.nextInt() % 2000)) {
                        foulIndex = holderIndex;
                        triggerEvent(4, tacklerTeam);
                    }
                    // A steal knocks the ball on in the holder's facing direction at 6000..35998
                    // per step across and 4002..11998 per step in rows, up to height 70. Pickups
                    // are blocked for 10 steps.
                    if (tackleScore > holdScore) {
                        hitDirection = holder.dir;
                        int speedX = 2 * hitDirection * (3000 + Math.abs(random.nextInt() % 15000));
                        int speedY = 2 * (4000 + random.nextInt() % 2000);
                        gravityDiv = 15;
                        posXFixed = ballX * 10000;
                        posYFixed = ballY * 10000;
                        velX = speedX;
                        velY = speedY;
                        computeTicks(70);
                        tackleCooldown = 10;
                        ballHeld = false;
                        holder.state = 0;
                    }
                }
            }
        }
    }

    /**
     * One vertical step. While rising it spends one unit of speed and adds speed / gravityDiv, and
     * at speed 0 it switches to falling. While falling it gains speed and subtracts. On reaching
     * the floor the ball keeps 80% of its speed to bounce and 60% of its horizontal velocity, and
     * neither team keeps hasBall.
     */
    private void updateBallHeight() {
        if (verticalSpeed > 0 && !falling) {
            --verticalSpeed;
            ballHeight += verticalSpeed / gravityDiv;
        }
        if (verticalSpeed == 0 && !falling) {
            falling = true;
            airborne = false;
        }
        if (falling && !airborne) {
            ++verticalSpeed;
            ballHeight -= verticalSpeed / gravityDiv;
            if (ballHeight <= 0) {
                // bounce
                verticalSpeed = verticalSpeed * 8 / 10;
                falling = false;
                // A free throw with no retakes left returns to open play on the first bounce.
                if (phase == 6 && retakeCount == 0) {
                    phase = 3;
                }
                velY = velY * 6 / 10;
                velX = velX * 6 / 10;
                playerTeam.hasBall = false;
                aiTeam.hasBall = false;
                ballMoving = false;
            }
        }
        // A fall step can overshoot below 0; this clamp keeps the height non-negative.
        if (ballHeight < 0) {
            ballHeight = 0;
            playerTeam.hasBall = false;
            aiTeam.hasBall = false;
        }
    }

    /**
     * Moves the ball five fixed-point steps per call and keeps the row inside 0..299. Each step
     * checks for a ball falling at rim height (166..174) within 10 rows of row 150 and 15 units of
     * a hoop at x 105 or 990, snapping it onto the hoop.
     */
    private void updateBallMotion() {
        for (int step = 0; step < 5; ++step) {
            if (velX != 0 || velY != 0) {
                posXFixed += velX;
                posYFixed += velY;
                if (posYFixed < 0) {
                    posYFixed = 0;
                }
                if (posYFixed > 2990000) {
                    posYFixed = 2990000;
                }
                ballX = posXFixed / 10000;
                ballY = posYFixed / 10000;
                // ball falling at hoop height near one of the baskets
                if (Math.abs(ballY - 150) < 10 && ballHeight > 165 && ballHeight < 175 && falling) {
                    boolean atHoop = false;
                    if (Math.abs(ballX - 105) < 15) {
                        atHoop = true;
                        ballX = 105;
                        if (!flipped) {
                            leftGoalFlash = 20;
                        } else {
                            rightGoalFlash = 20;
                        }
                    }
                    if (Math.abs(ballX - 990) < 15) {
                        atHoop = true;
                        ballX = 990;
                        if (flipped) {
                            leftGoalFlash = 20;
                        } else {
                            rightGoalFlash = 20;
                        }
                    }
                    if (atHoop) {
                        // nextInt() % 10 is -9..9, so only -9..-6 bounce off the rim, about one
                        // time in five. The ball is knocked 10 units aside, sent toward mid-court
                        // at 1000..1999 per step, and the net flash stops.
                        if (random.nextInt() % 10 < -5) {
                            int speedX = (ballX > 550 ? -1 : 1) * (1000 + Math.abs(random.nextInt() % 1000));
                            int speedY = random.nextInt() % 1000;
                            gravityDiv = 15;
                            ballX = random.nextInt() % 2 < 0 ? ballX + 10 : ballX - 10;
                            posXFixed = ballX * 10000;
                            posYFixed = ballY * 10000;
                            velX = speedX;
                            velY = speedY;
                            falling = false;
                            computeTicks(30);
                            leftGoalFlash = 0;
                            rightGoalFlash = 0;
                        } else {
                            // A basket: the ball hangs on row 150 at the hoop with its drift
                            // limited to 2000 per step. It scores 1 during a free throw, 3 when
                            // the shot point passed the arc test and 2 otherwise. The hoop below x
                            // 550 credits team 2 and the other team 1.
                            sound.play(1);
                            velY = 0;
                            ballMoving = true;
                            ballY = 150;
                            posXFixed = ballX * 10000;
                            posYFixed = ballY * 10000;
                            if (velX > 2000) {
                                velX = 2000;
                            }
                            if (velX < -2000) {
                                velX = -2000;
                            }
                            if (phase == 6) {
                                goalPoints = 1;
                            } else if (hitX >= areaWidth[hitY] && hitX <= 1100 - areaWidth[hitY]) {
                                goalPoints = 3;
                            } else {
                                goalPoints = 2;
                            }
                            triggerEvent(6, ballX < 550 ? 2 : 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a pass to receiver. It releases the hold, records the start point and syncs the
     * fixed-point position. With ballHeld false, runFrame calls updateClock, which then moves the
     * ball with moveCarrier instead of physics.
     */
    public final void setCarrier(Soldier receiver) {
        ballHeld = false;
        passing = true;
        passReceiver = receiver;
        passStartX = ballX;
        passStartY = ballY;
        posXFixed = ballX * 10000;
        posYFixed = ballY * 10000;
    }

    /**
     * Moves a pass 5 units per call along the longer axis toward the receiver and the shorter axis
     * in proportion. 100 across and 20 rows gives steps of 50000 and 20 * 50000 / 101 = 9900, so
     * about one row per call. Height follows an arc, and the receiver's opponents may intercept on
     * each call.
     */
    private void moveCarrier() {
        int distX = Math.abs(passReceiver.posX - ballX) + 1;
        int distY = Math.abs(passReceiver.posY - ballY) + 1;
        int startDistX = distX;
        int startDistY = distY;
        int stepY;
        int stepX;
        if (distX > distY) {
            stepY = (passReceiver.posY - ballY) * 50000 / distX;
            stepX = passReceiver.posX - ballX > 0 ? 50000 : -50000;
        } else {
            stepX = (passReceiver.posX - ballX) * 50000 / distY;
            stepY = passReceiver.posY - ballY > 0 ? 50000 : -50000;
        }
        posXFixed += stepX;
        posYFixed += stepY;
        ballX = posXFixed / 10000;
        ballY = posYFixed / 10000;
        int travelled = Math.abs(ballX - passStartX);
        int remaining = Math.abs(ballX - passReceiver.posX);
        int arc = (travelled + remaining) / 10;
        boolean firstHalf = travelled < remaining;
        int travelledY = Math.abs(ballY - passStartY);
        int remainingY = Math.abs(ballY - passReceiver.posY);
        int arcY = (travelledY + remainingY) / 10;
        if (arcY > arc) {
            arc = arcY;
            travelled = travelledY;
            remaining = remainingY;
            firstHalf = travelled < remaining;
        }
        // 1..101, peaking in the middle of the pass
        int progress = (10000 - Math.abs(20000 / (travelled + remaining + 1) * travelled - 10000)) / 100 + 1;
        // Example: 50 travelled of 100 gives 20000 / 101 = 198, 198 * 50 = 9900, |9900 - 10000| =
        // 100, so progress is 9900 / 100 + 1 = 100. The first half rises from 70 and the second
        // ends near 35, so with arc 10 the middle heights are 80 and 85.
        if (firstHalf) {
            ballHeight = 70 + arc * progress / 100;
        } else {
            ballHeight = 35 + (arc + 70 - 40 + 10) * progress / 100;
        }
        // A pass shorter than 3 units both ways stays at height 5.
        if (Math.abs(startDistX) < 3 && Math.abs(startDistY) < 3) {
            ballHeight = 5;
        }
        Team defenders = null;
        for (int i = 0; i < 5; ++i) {
            if (playerTeam.soldiers[i] == passReceiver) {
                defenders = aiTeam;
            }
            if (aiTeam.soldiers[i] == passReceiver) {
                defenders = playerTeam;
            }
        }
        for (int i = 0; i < 5; ++i) {
            tryIntercept(defenders.soldiers[i]);
        }
    }

    /**
     * A defender within 20 units and 7 rows takes a pass at height 70 or lower when a 0..299 roll
     * is below his strength, so strength 90 succeeds about 30 times in 100. Play returns to phase
     * 3 and the interceptor gets state 6.
     */
    private void tryIntercept(Soldier soldier) {
        if (ballHeight <= 70 && Math.abs(ballX - soldier.posX) < 20 && Math.abs(ballY - soldier.posY) < 7 && Math.abs(random.nextInt() % 300) < soldier.strength) {
            if (phase == 5) {
                phase = 3;
                backcourtSeconds = 0;
                possessionSeconds = 0;
            }
            if (phase == 6) {
                phase = 3;
            }
            ballHeld = true;
            ballMoving = false;
            passing = false;
            for (int i = 0; i < 5; ++i) {
                playerTeam.soldiers[i].setState(0);
                aiTeam.soldiers[i].setState(0);
            }
            previousPossessor = soldier.team == playerTeam ? 1 : 2;
            soldier.setState(6);
            resetPassState();
        }
    }

    /**
     * One ball step, despite the name. It runs down the steal cooldown and lets soldiers pick up a
     * loose ball, then either applies physics, the rebound contest and applyHit, or moves a pass.
     * Pickups are skipped in phase 7 so a made basket is not grabbed before the restart.
     */
    private void updateClock() {
        if (verticalSpeed > 0 || velX != 0 || velY != 0) {
            ++motionTicks;
        }
        if (tackleCooldown > 0) {
            --tackleCooldown;
        }
        if (!ballHeld && phase != 7 && tackleCooldown == 0) {
            for (int i = 0; i < 5; ++i) {
                if (playerTeam.soldiers[i].canTackle()) {
                    tryTackle(playerTeam.soldiers[i]);
                }
                if (aiTeam.soldiers[i].canTackle()) {
                    tryTackle(aiTeam.soldiers[i]);
                }
            }
        }
        if (!passing) {
            updateBallHeight();
            updateBallMotion();
            if (!ballHeld) {
                for (int i = 0; i < 5; ++i) {
                    if (playerTeam.soldiers[i].canCatch()) {
                        tryCatchBall(playerTeam.soldiers[i]);
                    }
                    if (aiTeam.soldiers[i].canCatch()) {
                        tryCatchBall(aiTeam.soldiers[i]);
                    }
                }
            }
            applyHit();
        } else {
            moveCarrier();
        }
    }

    /**
     * Centres the ball: its screen x from the row tables minus half the 128-pixel width. It is
     * clamped to 0..242 so the view stays on the drawn court, then mirrored when flipped.
     */
    private void updateCameraOffset() {
        cameraX = rowScale[ballY] * ballX / 10000 + rowOffset[ballY] - 64;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 242) {
            cameraX = 242;
        }
        if (flipped) {
            cameraX = 242 - cameraX;
        }
    }

    /**
     * Ticks every soldier's timers and makes the human soldier in state 1 the selected one. When
     * that changes, running stops outside open play or is set from facingLeft and flipped inside
     * it, and the pass highlights clear.
     */
    private void updateSelection() {
        int previous = selected;
        for (int i = 0; i < 5; ++i) {
            playerTeam.soldiers[i].updateTimers();
            aiTeam.soldiers[i].updateTimers();
            if (playerTeam.soldiers[i].state == 1) {
                selected = i;
            }
        }
        if (previous != selected) {
            int forward = !flipped ? 1 : -1;
            runDirection = phase == 3 ? playerTeam.facingLeft ? forward : -1 * forward : 0;
            passTargetCount = 0;
            for (int i = 0; i < 5; ++i) {
                playerTeam.soldiers[i].highlight = 0;
            }
        }
    }

    /**
     * Phase 1 holds the ball at centre (550, 150) until no soldier is in state 3, then resets all
     * ball state for a jump ball with gravityDiv 5 and computeTicks(110). Phase 2 waits 35 calls
     * before open play.
     */
    private void updateKickoff() {
        switch (phase) {
            case 1: {
                boolean ready = true;
                ballX = 550;
                ballY = 150;
                for (int i = 0; i < 5; ++i) {
                    if (playerTeam.soldiers[i].state == 3) {
                        ready = false;
                    }
                    if (aiTeam.soldiers[i].state == 3) {
                        ready = false;
                    }
                    playerTeam.soldiers[i].updateTimers();
                    aiTeam.soldiers[i].updateTimers();
                }
                if (ready) {
                    transitionTimer = 0;
                    transitionKind = 0;
                    airborne = false;
                    ballMoving = false;
                    falling = false;
                    gravityDiv = 5;
                    ballHeld = false;
                    ballX = 550;
                    ballY = 150;
                    ballHeight = 0;
                    velX = 0;
                    velY = 0;
                    posXFixed = 0;
                    posYFixed = 0;
                    passing = false;
                    computeTicks(110);
                    phase = 2;
                    kickoffDelay = 35;
                    // matchLength 1 gives 240 clock seconds, or 120 for a period after round 3.
                    clock = (matchLength + 1) * 120;
                    if (round > 3) {
                        clock /= 2;
                    }
                    runDirection = 0;
                    if (kickoffSound) {
                        sound.play(2);
                        kickoffSound = false;
                    }
                    for (int i = 0; i < 5; ++i) {
                        playerTeam.soldiers[i].highlight = 0;
                        aiTeam.soldiers[i].highlight = 0;
                    }
                    return;
                }
                break;
            }
            case 2: {
                if (kickoffDelay > 0) {
                    --kickoffDelay;
                    return;
                }
                phase = 3;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restarts both possession counters; called when the ball changes team.
     */
    private void resetPassState() {
        backcourtSeconds = 0;
        possessionSeconds = 0;
    }

    /**
     * Runs only in open play, twice per frame. Every 20th call is one clock second, so at
     * gameSpeed 1 (10 fps) the clock runs at real time, and slower at gameSpeed 0.
     */
    private void updateClockTick() {
        ++tick;
        if (tick == 20) {
            tick = 0;
            if (clock > 0) {
                --clock;
            }
            boolean inBackcourt = false;
            boolean inPossession = false;
            int team = 0;
            for (int i = 0; i < 5; ++i) {
                // The holder counts, or the team's passer while its pass is in the air. The human
                // team's backcourt is x below 550 and the computer's x above 550.
                if (playerTeam.soldiers[i].state == 1 || playerTeam.hasBall && playerTeam.passerIndex == i) {
                    if (playerTeam.soldiers[i].posX < 550) {
                        inBackcourt = true;
                    }
                    inPossession = true;
                    team = 1;
                }
                if (aiTeam.soldiers[i].state == 1 || aiTeam.hasBall && aiTeam.passerIndex == i) {
                    if (aiTeam.soldiers[i].posX > 550) {
                        inBackcourt = true;
                    }
                    inPossession = true;
                    team = 2;
                }
            }
            if (inBackcourt) {
                ++backcourtSeconds;
            }
            if (inPossession) {
                ++possessionSeconds;
            }
            // Equality makes each event fire once, when the count reaches 8 or 24. triggerEvent
            // then leaves phase 3, so this method stops counting until play resumes.
            if (backcourtSeconds == 8) {
                triggerEvent(1, team);
            }
            if (possessionSeconds == 24) {
                triggerEvent(2, team);
            }
        }
    }

    /**
     * Ends a period once the clock reads 0 and the ball is not in flight. round advances, a
     * 30-paint message shows and phase 99 stops play. Up to round 3 the kind is 7. After that, 8,
     * 9 or 10 marks a human win, loss or tie, and runFrame plays another period for 7 and 10 or
     * ends the match for 8 and 9.
     */
    private void endHalf() {
        if (clock == 0 && phase > 1 && !ballMoving) {
            ++round;
            transitionTimer = 30;
            if (round > 3) {
                sound.play(2);
                if (playerTeam.goals > aiTeam.goals) {
                    transitionKind = 8;
                } else if (playerTeam.goals < aiTeam.goals) {
                    transitionKind = 9;
                } else {
                    transitionKind = 10;
                }
            } else {
                transitionKind = 7;
                sound.play(2);
            }
            phase = 99;
        }
    }

    /**
     * Tracks which team has the ball, by holder or by hasBall, and raises two stoppages. Leaving x
     * 0..1100, or going above row 4, is event 5 blamed on the last team with the ball. Returning
     * behind the centre line after crossing it in the same possession is event 3.
     */
    private void updateOutOfBounds() {
        int team = 0;
        for (int i = 0; i < 5; ++i) {
            if (playerTeam.soldiers[i].state == 1) {
                team = 1;
            }
            if (aiTeam.soldiers[i].state == 1) {
                team = 2;
            }
        }
        if (team == 0) {
            if (playerTeam.hasBall) {
                team = 1;
            }
            if (aiTeam.hasBall) {
                team = 2;
            }
        }
        if (team != 0) {
            lastTeamWithBall = team;
        }
        if (ballX < 0 || ballX > 1100 || ballY < 4) {
            triggerEvent(5, lastTeamWithBall);
        }
        // Any change of possession clears crossedHalf, so the back-over-centre check needs the
        // same team on consecutive calls.
        if (team == previousPossessor) {
            if (team == 1) {
                if (ballX > 550) {
                    crossedHalf = true;
                }
                if (ballX < 550 && crossedHalf) {
                    triggerEvent(3, 1);
                    crossedHalf = false;
                }
            }
            if (team == 2) {
                if (ballX < 550) {
                    crossedHalf = true;
                }
                if (ballX > 550 && crossedHalf) {
                    triggerEvent(3, 2);
                    crossedHalf = false;
                }
            }
        } else {
            crossedHalf = false;
        }
        previousPossessor = team;
    }

    /**
     * Clears highlight and state for all ten soldiers, then gives the ball to one soldier of team.
     */
    private void selectSoldier(Team team, int index) {
        for (int i = 0; i < 5; ++i) {
            playerTeam.soldiers[i].highlight = 0;
            aiTeam.soldiers[i].highlight = 0;
            playerTeam.soldiers[i].state = 0;
            aiTeam.soldiers[i].state = 0;
        }
        team.soldiers[index].state = 1;
        ballHeld = true;
    }

    /**
     * Sideline inbound. The inbounder's four teammates go 150 or 250 units ahead along dir, 40 or
     * 70 rows to either side, facing back. Three opponents stand 200..270 ahead and two at fixed
     * deep spots. Rows are clamped to 4..299 and the inbounder gets the ball.
     */
    private void formLineUp(int index, Team team1, Team team2) {
        int placed = 0;
        int dir = team1.soldiers[index].dir;
        for (int i = 0; i < 5; ++i) {
            if (i != index) {
                switch (placed) {
                    case 0: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + dir * 250;
                        team1.soldiers[i].posY = team1.soldiers[index].posY - 70;
                        break;
                    }
                    case 1: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + dir * 250;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 70;
                        break;
                    }
                    case 2: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + dir * 150;
                        team1.soldiers[i].posY = team1.soldiers[index].posY - 40;
                        break;
                    }
                    case 3: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + dir * 150;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 40;
                        break;
                    }
                    default:
                        break;
                }
                ++placed;
                team1.soldiers[i].dir = -dir;
            }
        }
        team2.soldiers[4].posX = team1.soldiers[index].posX + dir * 200;
        team2.soldiers[4].posY = team1.soldiers[index].posY;
        team2.soldiers[0].posX = team1.soldiers[index].posX + dir * 270;
        team2.soldiers[0].posY = team1.soldiers[index].posY - 70;
        team2.soldiers[1].posX = team1.soldiers[index].posX + dir * 270;
        team2.soldiers[1].posY = team1.soldiers[index].posY + 70;
        // Deep spots sit at x 200 or 900 depending on the team's facingLeft.
        team2.soldiers[2].posX = team2.facingLeft ? 200 : 900;
        team2.soldiers[2].posY = 100;
        team2.soldiers[3].posX = team2.facingLeft ? 200 : 900;
        team2.soldiers[3].posY = 200;
        for (int i = 0; i < 5; ++i) {
            if (team1.soldiers[i].posY < 4) {
                team1.soldiers[i].posY = 4;
            }
            if (team1.soldiers[i].posY > 299) {
                team1.soldiers[i].posY = 299;
            }
            if (team2.soldiers[i].posY < 4) {
                team2.soldiers[i].posY = 4;
            }
            if (team2.soldiers[i].posY > 299) {
                team2.soldiers[i].posY = 299;
            }
        }
        selectSoldier(team1, index);
    }

    /**
     * Inbound from the top line. Teammates spread 80 and 180 rows below the inbounder and 50 or
     * 100 units across, facing his way. Opponents stand 120..160 rows below. x is clamped to
     * 20..1080.
     */
    private void formLineDown(int index, Team team1, Team team2) {
        int placed = 0;
        for (int i = 0; i < 5; ++i) {
            if (i != index) {
                switch (placed) {
                    case 0: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX - 50;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 80;
                        break;
                    }
                    case 1: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + 50;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 80;
                        break;
                    }
                    case 2: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX + 100;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 180;
                        break;
                    }
                    case 3: {
                        team1.soldiers[i].posX = team1.soldiers[index].posX - 100;
                        team1.soldiers[i].posY = team1.soldiers[index].posY + 180;
                        break;
                    }
                    default:
                        break;
                }
                ++placed;
                team1.soldiers[i].dir = team1.soldiers[index].dir;
            }
        }
        team2.soldiers[4].posX = team1.soldiers[index].posX;
        team2.soldiers[4].posY = team1.soldiers[index].posY + 120;
        team2.soldiers[0].posX = team1.soldiers[index].posX + 100;
        team2.soldiers[0].posY = team1.soldiers[index].posY + 160;
        team2.soldiers[1].posX = team1.soldiers[index].posX - 100;
        team2.soldiers[1].posY = team1.soldiers[index].posY + 160;
        team2.soldiers[2].posX = team2.facingLeft ? 200 : 900;
        team2.soldiers[2].posY = 100;
        team2.soldiers[3].posX = team2.facingLeft ? 200 : 900;
        team2.soldiers[3].posY = 200;
        for (int i = 0; i < 5; ++i) {
            if (team1.soldiers[i].posX < 20) {
                team1.soldiers[i].posX = 20;
            }
            if (team1.soldiers[i].posX > 1080) {
                team1.soldiers[i].posX = 1080;
            }
            if (team2.soldiers[i].posX < 20) {
                team2.soldiers[i].posX = 20;
            }
            if (team2.soldiers[i].posX > 1080) {
                team2.soldiers[i].posX = 1080;
            }
        }
        selectSoldier(team1, index);
    }

    /**
     * Restart after a basket. Soldier 4 of the receiving team goes to its end line (x 10 or 1090)
     * on row 150, and the others go to the set-piece spots. Every opponent lines up on the centre
     * line in rows 20, 50, 80, 110 and 140.
     */
    private void formKickoffRight(Team team1, Team team2) {
        team1.soldiers[4].posX = team1.facingLeft ? 10 : 1090;
        team1.soldiers[4].posY = setPieceY[0];
        team1.soldiers[4].dir = team1.facingLeft ? 1 : -1;
        team1.soldiers[4].state = 1;
        ballHeld = true;
        int next = 1;
        for (int i = 0; i < 5; ++i) {
            if (i != 4) {
                team1.soldiers[i].posX = team1.facingLeft ? setPieceX[next] : 1100 - setPieceX[next];
                team1.soldiers[i].posY = setPieceY[next];
                team1.soldiers[i].dir = team1.facingLeft ? 1 : -1;
                ++next;
            }
            team2.soldiers[i].posX = 550;
            team2.soldiers[i].posY = 20 + i * 30;
            team2.soldiers[i].dir = team1.facingLeft ? -1 : 1;
        }
        selectSoldier(team1, 4);
    }

    /**
     * Free-throw setup. The fouled soldier stands at setPieceX[0] from the end chosen by
     * facingLeft on row 150, teammates take the other set-piece spots, and opponents take the
     * defender spots.
     */
    private void formKickoffLeftOwn(Team team1, Team team2) {
        team1.soldiers[foulIndex].posX = team1.facingLeft ? 1100 - setPieceX[0] : setPieceX[0];
        team1.soldiers[foulIndex].posY = setPieceY[0];
        team1.soldiers[foulIndex].dir = team1.facingLeft ? 1 : -1;
        team1.soldiers[foulIndex].state = 1;
        ballHeld = true;
        int next = 1;
        for (int i = 0; i < 5; ++i) {
            if (i != foulIndex) {
                team1.soldiers[i].posX = team1.facingLeft ? 1100 - setPieceX[next] : setPieceX[next];
                team1.soldiers[i].posY = setPieceY[next];
                team1.soldiers[i].dir = team1.facingLeft ? 1 : -1;
                ++next;
            }
            team2.soldiers[i].posX = team1.facingLeft ? 1100 - defenderX[i] : defenderX[i];
            team2.soldiers[i].posY = defenderY[i];
            team2.soldiers[i].dir = team1.facingLeft ? 1 : -1;
        }
        selectSoldier(team1, foulIndex);
    }

    /**
     * Stops play for an event: 1 and 2 are the possession counts, 3 back over the centre line, 4 a
     * foul, 5 out of bounds and 6 a basket. It acts only in open play with a kind and team given,
     * or at any time during a free throw. It shows a 30-paint message, enters phase 4 (or phase 7
     * for a basket, adding goalPoints to team), frees the ball and stores the restart details.
     */
    private void triggerEvent(int eventKind, int team) {
        if (phase == 3 && eventKind > 0 && team > 0 || phase == 6) {
            runDirection = 0;
            transitionKind = eventKind;
            transitionTimer = 30;
            phase = 4;
            if (eventKind < 6) {
                ballMoving = false;
                sound.play(2);
            }
            if (eventKind == 6) {
                phase = 7;
                (team == 1 ? playerTeam : aiTeam).goals += goalPoints;
            }
            ballHeld = false;
            playerTeam.hasBall = false;
            aiTeam.hasBall = false;
            playerTeam.kickReady = false;
            aiTeam.kickReady = false;
            for (int i = 0; i < 5; ++i) {
                // Soldiers in state 7 keep it; all others return to state 0.
                if (playerTeam.soldiers[i].state != 7) {
                    playerTeam.soldiers[i].state = 0;
                }
                if (aiTeam.soldiers[i].state != 7) {
                    aiTeam.soldiers[i].state = 0;
                }
            }
            // savedX and savedY choose the inbound spot in updateAiTurn. The fixed-point position
            // is zeroed here and resynced from ballX when the ball next moves.
            savedX = ballX;
            savedY = ballY;
            passing = false;
            airborne = false;
            velX = 0;
            velY = 0;
            posXFixed = 0;
            posYFixed = 0;
            restartTeam = team;
            restartKind = eventKind;
        }
    }

    /**
     * Restarts play once the message has timed out. Owed free throws come first, replayed as a
     * foul restart with retaking set. After a basket the conceding team inbounds from its end.
     * After other stoppages team1, the side that did not cause the event, inbounds where the ball
     * left play or takes free throws.
     */
    private void updateAiTurn() {
        if (retakeCount > 0 && transitionTimer == 0 && (phase == 7 || phase == 4)) {
            phase = 4;
            restartKind = 4;
            retaking = true;
            --retakeCount;
            restartTeam = retakeTeam;
        } else if (phase == 7 && transitionTimer == 0) {
            phase = 5;
            playerTeam.resetTimer = 30;
            aiTeam.resetTimer = 30;
            formKickoffRight(restartTeam == 1 ? aiTeam : playerTeam, restartTeam == 1 ? playerTeam : aiTeam);
        }
        if (phase == 4 && transitionTimer == 0) {
            phase = 5;
            playerTeam.resetTimer = 30;
            aiTeam.resetTimer = 30;
            Team team1 = restartTeam == 1 ? aiTeam : playerTeam;
            Team team2 = restartTeam == 1 ? playerTeam : aiTeam;
            boolean freeThrows = false;
            if (restartKind == 4) {
                // Fouls count against team2, the fouling side, except on retakes. The fifth foul
                // earns free throws and resets the count.
                if (!retaking) {
                    ++team2.idleTurns;
                }
                if (team2.idleTurns >= 5) {
                    freeThrows = true;
                    team2.idleTurns = 0;
                }
                // triggerEvent has already reset every state, so foulIndex names the holder.
                int holderX = team1.soldiers[foulIndex].posX;
                int holderY = team1.soldiers[foulIndex].posY;
                // A foul on a holder inside an arc also earns free throws: the left arc when team1
                // is not facingLeft, and the right arc when it is.
                if (!team1.facingLeft && holderX < areaWidth[holderY]) {
                    freeThrows = true;
                }
                if (team1.facingLeft && holderX > 1100 - areaWidth[holderY]) {
                    freeThrows = true;
                }
                if (retaking) {
                    freeThrows = true;
                }
                // A new set of free throws adds 0..2 retakes after the first.
                if (freeThrows && !retaking) {
                    retakeCount = Math.abs(random.nextInt() % 3);
                    retakeTeam = restartTeam;
                }
                retaking = false;
            }
            if (!freeThrows) {
                // Past the left or right end, a random soldier inbounds from x 5 or 1095 on the
                // row where the ball left. Otherwise he inbounds from the top line, row 4, at the
                // ball's x.
                if (savedX < 0) {
                    int index = Math.abs(random.nextInt() % 5);
                    team1.soldiers[index].posX = 5;
                    team1.soldiers[index].posY = savedY;
                    team1.soldiers[index].dir = 1;
                    team1.soldiers[index].state = 1;
                    ballHeld = true;
                    formLineUp(index, team1, team2);
                    return;
                }
                if (savedX > 1100) {
                    int index = Math.abs(random.nextInt() % 5);
                    team1.soldiers[index].posX = 1095;
                    team1.soldiers[index].posY = savedY;
                    team1.soldiers[index].dir = -1;
                    team1.soldiers[index].state = 1;
                    ballHeld = true;
                    formLineUp(index, team1, team2);
                    return;
                }
                int index = Math.abs(random.nextInt() % 5);
                team1.soldiers[index].posX = savedX;
                team1.soldiers[index].posY = 4;
                team1.soldiers[index].dir = team1.facingLeft ? 1 : -1;
                team1.soldiers[index].state = 1;
                ballHeld = true;
                formLineDown(index, team1, team2);
                return;
            }
            phase = 6;
            formKickoffLeftOwn(team1, team2);
        }
    }

    /**
     * One frame of logic, run twice. In a match each pass does two ball steps (or tackle checks
     * while held), then the clock, camera, selection, restart and period checks, both teams' moves
     * and the human run. At a period end it waits for the message, then returns to the lineup menu
     * or records the result and opens the card pages.
     */
    private void runFrame() {
        if (updatesEnabled) {
            for (int n = 0; n < 2; ++n) {
                if (screen == SCREEN_PLAY) {
                    if (phase == 1) {
                        updateKickoff();
                        updateCameraOffset();
                    } else if (phase != 99) {
                        if (phase != 4) {
                            for (int k = 0; k < 2; ++k) {
                                if (!ballHeld) {
                                    updateClock();
                                } else {
                                    resolveTackles();
                                }
                            }
                        }
                        if (phase == 3) {
                            updateClockTick();
                        }
                        updateCameraOffset();
                        if (phase != 4 && phase != 7) {
                            updateSelection();
                        }
                        if (phase == 7) {
                            // After a basket, highlights fade by 3 per pass and stop at 0.
                            for (int i = 0; i < 5; ++i) {
                                if (playerTeam.soldiers[i].highlight > 0) {
                                    playerTeam.soldiers[i].highlight -= 3;
                                }
                                if (aiTeam.soldiers[i].highlight > 0) {
                                    aiTeam.soldiers[i].highlight -= 3;
                                }
                                if (playerTeam.soldiers[i].highlight < 0) {
                                    playerTeam.soldiers[i].highlight = 0;
                                }
                                if (aiTeam.soldiers[i].highlight < 0) {
                                    aiTeam.soldiers[i].highlight = 0;
                                }
                            }
                        }
                        updateKickoff();
                        updateOutOfBounds();
                        updateAiTurn();
                        endHalf();
                        // The human side is given selected and 1, the computer side -1 and
                        // difficulty.
                        playerTeam.update(aiTeam, selected, 1);
                        aiTeam.update(playerTeam, -1, difficulty);
                        if (runDirection != 0) {
                            // The selected soldier moves 5 units per pass and stops running near
                            // either end (below 40 or above 1060); the checks below also keep him
                            // inside 0..1100.
                            playerTeam.soldiers[selected].posX += (!flipped ? 1 : -1) * runDirection * 5;
                            playerTeam.soldiers[selected].dir = (!flipped ? 1 : -1) * runDirection;
                            playerTeam.soldiers[selected].moved = true;
                            if (playerTeam.soldiers[selected].posX < 40 || playerTeam.soldiers[selected].posX > 1060) {
                                runDirection = 0;
                            }
                        }
                        if (playerTeam.soldiers[selected].posX < 0) {
                            playerTeam.soldiers[selected].posX = 0;
                            runDirection = 0;
                        }
                        if (playerTeam.soldiers[selected].posX > 1100) {
                            playerTeam.soldiers[selected].posX = 1100;
                            runDirection = 0;
                        }
                    } else if (transitionTimer == 0) {
                        // Kinds 7 and 10 (a period ended, or a tie after four) go back to the
                        // lineup menu; round keeps its value so loadLevel carries the goals over.
                        if (transitionKind == 7 || transitionKind == 10) {
                            requestScreen(1);
                            phase = 1;
                        }
                        // A final result: the score is kept for the result page, and a tournament
                        // match is recorded by applyCardPick with the human win flag. The card
                        // pages then open with resultPending set, so enterCardGame shows page 6.
                        if (transitionKind == 8 || transitionKind == 9) {
                            resultPending = true;
                            resultHomeGoals = playerTeam.goals;
                            resultAwayGoals = aiTeam.goals;
                            if (!friendlyMatch) {
                                applyCardPick(transitionKind == 8);
                            }
                            transitionKind = 0;
                            requestScreen(SCREEN_CARDS);
                        }
                    }
                }
            }
            // held key repeats every frame
            if (lastKey != 0) {
                // Replaying the held key with autoRepeat set makes movement repeat every frame,
                // while branches that test !autoRepeat act once per press.
                autoRepeat = true;
                keyPressed(lastKey);
                autoRepeat = false;
            }
        }
    }

    /**
     * Game loop on its own thread until quit. It picks the rate (5, 10 or 15 fps in a match by
     * gameSpeed, 20 elsewhere), advances the splash or the current screen, repaints synchronously
     * with serviceRepaints, then sleeps the rest of the frame. At 10 fps a 30 ms frame sleeps 70
     * ms, and a slower frame does not sleep.
     */
    public final void run() {
        while (!quit) {
            long frameStart = System.currentTimeMillis();
            if (screen == SCREEN_PLAY) {
                fps = (gameSpeed + 1) * 5;
            } else {
                fps = 20;
            }
            if (splashStage > 0) {
                ++splashCounter;
                // Each splash stage lasts 50 frames unless a key sets inputSignal. The last step
                // also needs logoTimer at -1, so the loading picture and sound setup always finish
                // first.
                if (splashStage == 3 && (inputSignal || splashCounter == 50)) {
                    try {
                        backgroundImage = Image.createImage("/z");
                    } catch (Exception ex) {
                    }
                    splashStage = 2;
                    splashCounter = 0;
                    inputSignal = false;
                }
                if (splashStage == 2 && (inputSignal || splashCounter == 50)) {
                    try {
                        backgroundImage = Image.createImage("/r");
                    } catch (Exception ex) {
                    }
                    splashStage = 1;
                    splashCounter = 0;
                    inputSignal = false;
                }
                if (logoTimer == -1 && splashStage == 1 && (inputSignal || splashCounter == 50)) {
                    try {
                        backgroundImage = Image.createImage("/r");
                    } catch (Exception ex) {
                    }
                    splashStage = 0;
                }
            } else {
                applyPendingScreen();
                if (introTimer == 0) {
                    runFrame();
                }
            }
            repaint();
            serviceRepaints();
            long frameEnd = System.currentTimeMillis();
            sleepMillis = (int) (1000 / fps - (frameEnd - frameStart));
            if (sleepMillis < 0) {
                sleepMillis = 0;
            }
            try {
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Handles a key for the current screen unless inputLocked is held. The key is stored in
     * lastKey for run's repeat. During the splash or a pending screen change it only sets
     * inputSignal, which lets a press skip a splash stage.
     */
    public final void keyPressed(int keyCode) {
        if (!inputLocked) {
            int key = keyCode;
            lastKey = key;
            inputSignal = true;
            if (splashStage > 0 || introTimer != 0) {
                key = 0;
                lastKey = 0;
            }
            boolean left = key == KEY_4 || key == KEY_LEFT;
            boolean right = key == KEY_6 || key == KEY_RIGHT;
            boolean up = key == KEY_2 || key == KEY_UP;
            boolean down = key == KEY_8 || key == KEY_DOWN;
            boolean fire = key == KEY_5 || key == KEY_FIRE;
            boolean star = key == KEY_STAR;
            boolean hash = key == KEY_HASH;
            switch (screen) {
                case SCREEN_MENU:
                    // Lineup menu: up and down pick slot 0..4, fire cycles that slot's player,
                    // star starts the match through screen 2, and hash leaves for the card pages.
                    if (down && !autoRepeat && menuCursor < 4) {
                        ++menuCursor;
                    }
                    if (up && !autoRepeat && menuCursor > 0) {
                        --menuCursor;
                    }
                    if (fire && !autoRepeat) {
                        chooseNextPlayer(menuCursor);
                    }
                    if (star) {
                        requestScreen(2);
                        sound.stop();
                    }
                    if (hash) {
                        requestScreen(SCREEN_CARDS);
                        return;
                    }
                    break;
                case SCREEN_PLAY:
                    // Inbound: keys 1, 3, 7 and 9 pass to passTargets 0..3 when that many were
                    // found.
                    if (phase == 5 && playerTeam.soldiers[selected].state == 1) {
                        int target = -1;
                        if (key == KEY_1 && passTargetCount > 0) {
                            target = 0;
                        }
                        if (key == KEY_3 && passTargetCount > 1) {
                            target = 1;
                        }
                        if (key == KEY_7 && passTargetCount > 2) {
                            target = 2;
                        }
                        if (key == KEY_9 && passTargetCount > 3) {
                            target = 3;
                        }
                        if (target >= 0) {
                            playerTeam.soldiers[selected].passTo(playerTeam.soldiers[passTargets[target]]);
                            playerTeam.hasBall = true;
                        }
                    }
                    // During a free throw only key 5, not the fire key, shoots at the hoop at x
                    // 990 on row 150 with minimum height 165.
                    if (phase == 6 && key == KEY_5 && playerTeam.soldiers[selected].state == 1) {
                        playerTeam.soldiers[selected].shoot(990, 150, 165);
                        playerTeam.kickReady = true;
                    }
                    if (playerTeam.soldiers[selected].isReady() && phase == 3) {
                        boolean hasHolder = false;
                        for (int i = 0; i < 5; ++i) {
                            if (playerTeam.soldiers[i].state == 1) {
                                hasHolder = true;
                            }
                        }
                        // Without a human holder, fire selects the soldier nearest the ball (or
                        // the next index when none is found). He runs toward the ball, or along a
                        // computer carrier's facing, and stands still when already within 6 units
                        // of a loose ball.
                        if (!hasHolder) {
                            if (fire && !autoRepeat) {
                                int nearest;
                                if ((nearest = playerTeam.nearestSoldier(ballX, ballY, -1, -1, -1)) > -1) {
                                    selected = nearest;
                                } else {
                                    ++selected;
                                    if (selected == 5) {
                                        selected = 0;
                                    }
                                }
                                int carrierDir = -1;
                                for (int i = 0; i < 5; ++i) {
                                    playerTeam.soldiers[i].highlight = 0;
                                    if (aiTeam.soldiers[i].state == 1) {
                                        carrierDir = aiTeam.soldiers[i].dir;
                                    }
                                }
                                if (carrierDir == -1) {
                                    runDirection = playerTeam.soldiers[selected].posX < ballX ? 1 : -1;
                                } else {
                                    runDirection = carrierDir;
                                }
                                if (carrierDir == -1 && Math.abs(playerTeam.soldiers[selected].posX - ballX) < 6) {
                                    runDirection = 0;
                                }
                            }
                            if (key == KEY_0) {
                                playerTeam.soldiers[selected].toggleHold();
                            }
                        } else {
                            if (key == KEY_1 && passTargetCount > 0) {
                                playerTeam.soldiers[selected].passTo(playerTeam.soldiers[passTargets[0]]);
                                playerTeam.hasBall = true;
                            }
                            if (key == KEY_3 && passTargetCount > 1) {
                                playerTeam.soldiers[selected].passTo(playerTeam.soldiers[passTargets[1]]);
                                playerTeam.hasBall = true;
                            }
                            if (key == KEY_7 && passTargetCount > 2) {
                                playerTeam.soldiers[selected].passTo(playerTeam.soldiers[passTargets[2]]);
                                playerTeam.hasBall = true;
                            }
                            if (key == KEY_9 && passTargetCount > 3) {
                                playerTeam.soldiers[selected].passTo(playerTeam.soldiers[passTargets[3]]);
                                playerTeam.hasBall = true;
                            }
                            // With the ball, fire shoots at the hoop at x 990 and stops running.
                            if (fire && !autoRepeat) {
                                gravityDiv = 15;
                                playerTeam.kickReady = true;
                                playerTeam.soldiers[selected].shoot(990, 150, 165);
                                runDirection = 0;
                            }
                            if (key == KEY_0 && !autoRepeat) {
                                holdToggle = !holdToggle;
                            }
                        }
                        // Left and right step runDirection by one within -1..1 per fresh press, so
                        // reversing from running right takes two presses: the first stops, the
                        // second runs.
                        if (left && !autoRepeat && runDirection > -1) {
                            --runDirection;
                        }
                        if (right && !autoRepeat && runDirection < 1) {
                            ++runDirection;
                        }
                        // Up and down move 4 rows per press and on every repeated frame, clamped
                        // to rows 0..299.
                        if (down) {
                            playerTeam.soldiers[selected].posY += 4;
                            playerTeam.soldiers[selected].moved = true;
                        }
                        if (up) {
                            playerTeam.soldiers[selected].posY -= 4;
                            playerTeam.soldiers[selected].moved = true;
                        }
                        if (playerTeam.soldiers[selected].posY < 0) {
                            playerTeam.soldiers[selected].posY = 0;
                        }
                        if (playerTeam.soldiers[selected].posY > 299) {
                            playerTeam.soldiers[selected].posY = 299;
                        }
                    }
                    // Star asks through a dialog with action 1 whether to leave the match; hash
                    // opens the paused view.
                    if (star && !autoRepeat) {
                        openDialog(48, 1, false);
                    }
                    if (hash && !autoRepeat) {
                        needsRepaint = true;
                        screen = 6;
                        return;
                    }
                    break;
                case SCREEN_CARDS:
                    // Card pages ignore keys while a message box counts down. Menu moves act once
                    // per press, but moveSubCursor also repeats, so the standings list scrolls
                    // while the key is held.
                    if (transitionTimer == 0) {
                        if (!autoRepeat) {
                            if (down) {
                                moveCursor(true);
                            }
                            if (up) {
                                moveCursor(false);
                            }
                            if (left) {
                                adjustOption(true);
                            }
                            if (right) {
                                adjustOption(false);
                            }
                            if (star || fire) {
                                handleSelect();
                            }
                            if (hash) {
                                handleBack();
                            }
                            clampMenuCursor();
                        }
                        if (down) {
                            moveSubCursor(true);
                        }
                        if (up) {
                            moveSubCursor(false);
                            return;
                        }
                    }
                    break;
                case SCREEN_DIALOG:
                    if (hash && !autoRepeat) {
                        screen = dialogReturnScreen;
                    }
                    if (up && !autoRepeat) {
                        --dialogScroll;
                    }
                    if (down && !autoRepeat) {
                        ++dialogScroll;
                    }
                    // Only a fresh star or fire confirms the dialog, and dialogAction decides
                    // where it goes.
                    if (!star && !fire || autoRepeat) {
                        break;
                    }
                    if (dialogAction == 1) {
                        requestScreen(SCREEN_CARDS);
                    }
                    if (dialogAction == 2) {
                        screen = SCREEN_CARDS;
                        showCardScreen(4);
                    }
                    if (dialogAction == 3) {
                        refreshCursor = true;
                        screen = SCREEN_CARDS;
                        showCardScreen(menuScreen);
                    }
                    if (dialogAction == 4) {
                        screen = SCREEN_CARDS;
                        resultPending = false;
                        // Action 4 discards the tournament: the save is written with its stored
                        // flag false, so the menus no longer offer to continue it.
                        loadCardState(0, false);
                        enterCardGame();
                        showCardScreen(0);
                        return;
                    }
                    break;
                case 6:
                    if (hash && !autoRepeat) {
                        screen = SCREEN_PLAY;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stops the repeat in run; in a match soldier 4 also gets released set.
     */
    public final void keyReleased(int keyCode) {
        lastKey = 0;
        if (screen == SCREEN_PLAY) {
            playerTeam.soldiers[4].released = true;
        }
    }

    public final void showNotify() {
    }

    /**
     * When the canvas is hidden, a running match switches to the paused view and any sound stops.
     */
    public final void hideNotify() {
        if (screen == SCREEN_PLAY) {
            needsRepaint = true;
            screen = 6;
        }
        if (sound != null) sound.stop();
    }

    /**
     * Starts a tournament for the team at listCursor. Groups are filled from groupOrder eight at a
     * time, points are cleared, pairings are zeroed with 2 on the diagonal, the stage is 0, and
     * the state is saved.
     */
    private void initCardGame() {
        for (int i = 0; i < 24; ++i) {
            groups[i / 8][i % 8] = groupOrder[i];
            points[i] = 0;
            for (int j = 0; j < 24; ++j) {
                if (i != j) {
                    pairings[i][j] = 0;
                } else {
                    pairings[i][j] = 2;
                }
            }
        }
        tournamentOver = false;
        opponentTeamId = 13;
        friendlyMatch = false;
        playerTeamId = listCursor;
        tournamentStage = 0;
        loadCardState(0, true);
    }

    /**
     * Records the human match: the winner gets 2 points and the loser 1. Group stages re-sort each
     * group by points. Knockout stages put each pair's winner at index 0 and advance the stage,
     * queuing messages for the result page. The else-if chain stops a stage that was just advanced
     * from being scored again in the same call.
     */
    private void applyCardPick(boolean playerWins) {
        if (tournamentStage == 0) {
            points[playerTeamId] += playerWins ? 2 : 1;
            points[opponentTeamId] += !playerWins ? 2 : 1;
            for (int group = 0; group < 3; ++group) {
                // Seven passes over eight entries sort fully, highest first. Only a strictly lower
                // score swaps, so tied teams keep their order.
                for (int pass = 0; pass < 7; ++pass) {
                    for (int i = 0; i < 7 - pass; ++i) {
                        if (points[groups[group][i]] < points[groups[group][i + 1]]) {
                            byte swap = groups[group][i];
                            groups[group][i] = groups[group][i + 1];
                            groups[group][i + 1] = swap;
                        }
                    }
                }
            }
        }
        if (tournamentStage == 1) {
            points[playerTeamId] += playerWins ? 2 : 1;
            points[opponentTeamId] += !playerWins ? 2 : 1;
            for (int group = 0; group < 4; ++group) {
                for (int pass = 0; pass < 3; ++pass) {
                    for (int i = 0; i < 3 - pass; ++i) {
                        if (points[secondGroups[group][i]] < points[secondGroups[group][i + 1]]) {
                            byte swap = secondGroups[group][i];
                            secondGroups[group][i] = secondGroups[group][i + 1];
                            secondGroups[group][i + 1] = swap;
                        }
                    }
                }
            }
        }
        if (tournamentStage == 2) {
            points[playerTeamId] += playerWins ? 2 : 1;
            points[opponentTeamId] += !playerWins ? 2 : 1;
            // If the human team ends at index 1 of any pair it is out, and message 53 with action
            // 4 ends the tournament. Otherwise points reset, and the winners of pairs 0 and 2,
            // then of pairs 1 and 3, meet in the semifinals.
            boolean advanced = true;
            for (int i = 0; i < 4; ++i) {
                if (points[quarterFinals[i][0]] < points[quarterFinals[i][1]]) {
                    byte swap = quarterFinals[i][0];
                    quarterFinals[i][0] = quarterFinals[i][1];
                    quarterFinals[i][1] = swap;
                }
                if (quarterFinals[i][1] == playerTeamId) {
                    advanced = false;
                }
            }
            if (advanced) {
                for (int i = 0; i < 24; ++i) {
                    points[i] = 0;
                }
                semiFinals[0][0] = quarterFinals[0][0];
                semiFinals[0][1] = quarterFinals[2][0];
                semiFinals[1][0] = quarterFinals[1][0];
                semiFinals[1][1] = quarterFinals[3][0];
                pendingMessage = 76;
                pendingMessageAction = 3;
                tournamentStage = 3;
                viewedGroup = 0;
            } else {
                pendingMessage = 53;
                pendingMessageAction = 4;
            }
        } else if (tournamentStage == 3) {
            points[playerTeamId] += playerWins ? 2 : 1;
            points[opponentTeamId] += !playerWins ? 2 : 1;
            for (int i = 0; i < 2; ++i) {
                if (points[semiFinals[i][0]] < points[semiFinals[i][1]]) {
                    byte swap = semiFinals[i][0];
                    semiFinals[i][0] = semiFinals[i][1];
                    semiFinals[i][1] = swap;
                }
            }
            for (int i = 0; i < 24; ++i) {
                points[i] = 0;
            }
            // Semifinal winners meet in finals[0] and losers in finals[1]. The final standings
            // read these as places 1..4.
            finals[0][0] = semiFinals[0][0];
            finals[0][1] = semiFinals[1][0];
            finals[1][0] = semiFinals[0][1];
            finals[1][1] = semiFinals[1][1];
            pendingMessage = 79;
            pendingMessageAction = 3;
            tournamentStage = 4;
            viewedGroup = 0;
        } else if (tournamentStage == 4) {
            points[playerTeamId] += playerWins ? 2 : 1;
            points[opponentTeamId] += !playerWins ? 2 : 1;
            for (int i = 0; i < 2; ++i) {
                if (points[finals[i][0]] < points[finals[i][1]]) {
                    byte swap = finals[i][0];
                    finals[i][0] = finals[i][1];
                    finals[i][1] = swap;
                }
            }
            tournamentOver = true;
        }
        loadCardState(0, true);
    }

    /**
     * Draws the second stage from the first. The top five of each first-stage group plus the best
     * sixth-placed team make 16 teams, dealt into four groups of four while avoiding two teams of
     * one region or one first group together. It then resets points and pairings, saves, and opens
     * a dialog saying whether the human team went through.
     */
    private void buildGrid() {
        byte[] seeds = new byte[16];
        byte[] seedGroups = new byte[16];
        int count = 0;
        // top five of each first-round group
        for (int group = 0; group < 3; ++group) {
            for (int place = 0; place < 5; ++place) {
                seeds[count] = groups[group][place];
                seedGroups[count] = (byte) group;
                ++count;
            }
        }
        // best of the three sixth-placed teams
        byte first = groups[0][5];
        byte second = groups[1][5];
        byte third = groups[2][5];
        // Ties favour the earlier group: the first sixth-placed team wins unless beaten by either
        // other, and the second wins over the third on a tie.
        seeds[15] = (byte) (points[first] >= points[second] && points[first] >= points[third] ? first : points[second] >= points[third] ? second : third);
        int[] filled = new int[4];
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                secondGroups[row][col] = -1;
            }
        }
        for (int i = 0; i < 16; ++i) {
            // Team i starts at group i % 4 and moves on one group at a time; attempts counts
            // completed cycles through all four groups.
            int group = i % 4;
            boolean placed = false;
            int attempts = 0;
            while (!placed) {
                if (filled[group] < 4) {
                    byte team = seeds[i];
                    byte region = teamRegions[team];
                    byte originGroup = seedGroups[i];
                    int sameRegion = 0;
                    int sameOrigin = 0;
                    for (int slot = 0; slot < 4; ++slot) {
                        if (secondGroups[group][slot] != -1) {
                            if (teamRegions[secondGroups[group][slot]] == region) {
                                ++sameRegion;
                            }
                            for (int k = 0; k < 24; ++k) {
                                if (groupOrder[k] == secondGroups[group][slot] && k / 8 == originGroup) {
                                    ++sameOrigin;
                                }
                            }
                        }
                    }
                    // On the first cycle both counts must be 0. At attempts 1 the relaxed test is
                    // still as strict. From 2 one team of the same first group is allowed, and
                    // from 5 also one of the same region. After 30 cycles the team takes the first
                    // free slot anywhere.
                    if (sameRegion == 0 && sameOrigin == 0) {
                        secondGroups[group][filled[group]] = team;
                        ++filled[group];
                        placed = true;
                    }
                    // relax the rules after each full round of attempts
                    if (!placed && attempts > 0 && sameRegion < (attempts < 5 ? 1 : 2) && sameOrigin < (attempts < 2 ? attempts : 2)) {
                        secondGroups[group][filled[group]] = team;
                        ++filled[group];
                        placed = true;
                    }
                }
                if (++group == 4) {
                    group = 0;
                }
                if (group == i % 4) {
                    ++attempts;
                }
                if (attempts == 30) {
                    break;
                }
            }
            if (!placed) {
                findSlot:
                for (int row = 0; row < 4; ++row) {
                    for (int col = 0; col < 4; ++col) {
                        if (secondGroups[row][col] == -1) {
                            secondGroups[row][col] = seeds[i];
                            break findSlot;
                        }
                    }
                }
            }
        }
        // This copy fixes the draw order for pairGridRows, because applyCardPick re-sorts
        // secondGroups by points.
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                secondStageOrder[4 * row + col] = secondGroups[row][col];
            }
        }
        for (int i = 0; i < 24; ++i) {
            points[i] = 0;
            for (int j = 0; j < 24; ++j) {
                if (i != j) {
                    pairings[i][j] = 0;
                } else {
                    pairings[i][j] = 2;
                }
            }
        }
        tournamentStage = 1;
        viewedGroup = 0;
        listCursor = 0;
        loadCardState(0, true);
        boolean qualified = false;
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                if (secondGroups[row][col] == playerTeamId) {
                    qualified = true;
                }
            }
        }
        if (!qualified) {
            openDialog(53, 4, true);
            return;
        }
        openDialog(46, 3, true);
    }

    /**
     * Quarterfinal pairs cross neighbouring groups: the group 0 winner meets the group 1 runner-up
     * and the other way round, and likewise for groups 2 and 3. Points reset, and if the human
     * team is in no pair the elimination dialog opens.
     */
    private void buildPairs() {
        quarterFinals[0][0] = secondGroups[0][0];
        quarterFinals[0][1] = secondGroups[1][1];
        quarterFinals[1][0] = secondGroups[1][0];
        quarterFinals[1][1] = secondGroups[0][1];
        quarterFinals[2][0] = secondGroups[2][0];
        quarterFinals[2][1] = secondGroups[3][1];
        quarterFinals[3][0] = secondGroups[3][0];
        quarterFinals[3][1] = secondGroups[2][1];
        for (int i = 0; i < 24; ++i) {
            points[i] = 0;
        }
        boolean qualified = false;
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 2; ++j) {
                if (quarterFinals[i][j] == playerTeamId) {
                    qualified = true;
                }
            }
        }
        if (!qualified) {
            openDialog(53, 4, true);
        }
        tournamentStage = 2;
        viewedGroup = 0;
        listCursor = 0;
        loadCardState(0, true);
    }

    /**
     * Decides a match without the human team. Each side sums stats[][2] of five random roster
     * picks (repeats allowed) and adds a random bonus below that sum. The higher total gets 2
     * points and the other 1, with ties going to awayId. Example: 300 + 0..299 against 280 +
     * 0..279.
     */
    private void simulateClash(int homeId, int awayId) {
        Team home = new Team(teamOffsets[homeId], teamData, this);
        Team away = new Team(teamOffsets[awayId], teamData, this);
        int homeStrength = 0;
        int awayStrength = 0;
        for (int i = 0; i < 5; ++i) {
            homeStrength += home.stats[Math.abs(random.nextInt() % home.stats.length)][2];
            awayStrength += away.stats[Math.abs(random.nextInt() % away.stats.length)][2];
        }
        if (homeStrength + Math.abs(random.nextInt() % homeStrength) > awayStrength + Math.abs(random.nextInt() % awayStrength)) {
            points[homeId] += 2;
            ++points[awayId];
            return;
        }
        ++points[homeId];
        points[awayId] += 2;
    }

    /**
     * Plays one first-stage round, walking groupOrder within each group. Each unpaired team is
     * matched with an unpaired team it has not met, or failing that one it met once. The human
     * match sets opponentTeamId and is shown on page 6, and the others are simulated. If some team
     * finds nobody, the stage ends and buildGrid draws the next.
     */
    private void pairRowCards() {
        boolean exhausted = false;
        for (int group = 0; group < 3; ++group) {
            boolean[] paired = new boolean[8];
            for (int i = 0; i < 8; ++i) {
                if (!paired[i]) {
                    byte team = groupOrder[8 * group + i];
                    byte rival = -1;
                    int rivalSlot = -1;
                    for (int j = 0; j < 8; ++j) {
                        // The second loop runs after the first and takes the last suitable slot,
                        // so a team not yet met is preferred over one met once.
                        if (!paired[j] && pairings[team][groupOrder[8 * group + j]] == 1) {
                            rival = groupOrder[8 * group + j];
                            rivalSlot = j;
                        }
                    }
                    for (int j = 0; j < 8; ++j) {
                        if (!paired[j] && pairings[team][groupOrder[8 * group + j]] == 0) {
                            rival = groupOrder[8 * group + j];
                            rivalSlot = j;
                        }
                    }
                    if (rival > -1) {
                        paired[i] = true;
                        paired[rivalSlot] = true;
                        ++pairings[team][rival];
                        ++pairings[rival][team];
                        if (team == playerTeamId) {
                            opponentTeamId = rival;
                        } else if (rival == playerTeamId) {
                            opponentTeamId = team;
                        } else {
                            simulateClash(team, rival);
                        }
                    } else {
                        exhausted = true;
                    }
                }
            }
        }
        if (!exhausted) {
            showCardScreen(6);
            return;
        }
        buildGrid();
    }

    /**
     * The same pairing rule over secondStageOrder in groups of four. When it runs out, the
     * quarterfinal announcement opens and buildPairs sets up the knockout pairs.
     */
    private void pairGridRows() {
        boolean exhausted = false;
        for (int group = 0; group < 4; ++group) {
            boolean[] paired = new boolean[4];
            for (int i = 0; i < 4; ++i) {
                if (!paired[i]) {
                    byte team = secondStageOrder[4 * group + i];
                    byte rival = -1;
                    int rivalSlot = -1;
                    for (int j = 0; j < 4; ++j) {
                        if (!paired[j] && pairings[team][secondStageOrder[4 * group + j]] == 1) {
                            rival = secondStageOrder[4 * group + j];
                            rivalSlot = j;
                        }
                    }
                    for (int j = 0; j < 4; ++j) {
                        if (!paired[j] && pairings[team][secondStageOrder[4 * group + j]] == 0) {
                            rival = secondStageOrder[4 * group + j];
                            rivalSlot = j;
                        }
                    }
                    if (rival > -1) {
                        paired[i] = true;
                        paired[rivalSlot] = true;
                        ++pairings[team][rival];
                        ++pairings[rival][team];
                        if (team == playerTeamId) {
                            opponentTeamId = rival;
                        } else if (rival == playerTeamId) {
                            opponentTeamId = team;
                        } else {
                            simulateClash(team, rival);
                        }
                    } else {
                        exhausted = true;
                    }
                }
            }
        }
        if (!exhausted) {
            showCardScreen(6);
            return;
        }
        openDialog(47, 3, true);
        buildPairs();
    }

    /**
     * Quarterfinal round: simulates every pair without the human team and records the human team's
     * opponent. Page 6 then starts that match.
     */
    private void finishPairs() {
        for (int i = 0; i < 4; ++i) {
            if (quarterFinals[i][0] != playerTeamId) {
                if (quarterFinals[i][1] != playerTeamId) {
                    simulateClash(quarterFinals[i][0], quarterFinals[i][1]);
                } else {
                    opponentTeamId = quarterFinals[i][0];
                }
            } else {
                opponentTeamId = quarterFinals[i][1];
            }
        }
        showCardScreen(6);
    }

    /**
     * Same as finishPairs for the two pairs of the semifinals or the finals.
     */
    private void finishPairsFrom(byte[][] pairs) {
        for (int i = 0; i < 2; ++i) {
            if (pairs[i][0] != playerTeamId) {
                if (pairs[i][1] != playerTeamId) {
                    simulateClash(pairs[i][0], pairs[i][1]);
                } else {
                    opponentTeamId = pairs[i][0];
                }
            } else {
                opponentTeamId = pairs[i][1];
            }
        }
        showCardScreen(6);
    }

    /**
     * Passes the whole tournament through a StateStream in a fixed order and keeps each returned
     * value. enterCardGame uses mode 1, and mode 0 follows each change. active is stored as a
     * flag. The result is true only when the stream is valid and that flag is set, which tells
     * enterCardGame a tournament is in progress.
     */
    private boolean loadCardState(int mode, boolean active) {
        StateStream state = new StateStream(1, mode);
        tournamentStage = state.rwInt(tournamentStage);
        playerTeamId = state.rwInt(playerTeamId);
        boolean stored = state.rw(active);
        for (int i = 0; i < 24; ++i) {
            points[i] = state.rw(points[i]);
        }
        for (int i = 0; i < 24; ++i) {
            for (int j = 0; j < 24; ++j) {
                pairings[i][j] = state.rw(pairings[i][j]);
            }
        }
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 8; ++j) {
                groups[i][j] = state.rw(groups[i][j]);
            }
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                secondGroups[i][j] = state.rw(secondGroups[i][j]);
            }
        }
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 2; ++j) {
                quarterFinals[i][j] = state.rw(quarterFinals[i][j]);
            }
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                semiFinals[i][j] = state.rw(semiFinals[i][j]);
            }
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                finals[i][j] = state.rw(finals[i][j]);
            }
        }
        state.close();
        return state.valid && stored;
    }

    /**
     * Opens the main card page, or the result page when a result is waiting. The continue entry is
     * offered only when a saved tournament is active. busy keeps paint away while the page is
     * rebuilt.
     */
    private void enterCardGame() {
        busy = true;
        if (loadCardState(1, false)) {
            savedLoaded = true;
        } else {
            savedLoaded = false;
        }
        mainMenuCursor = 0;
        showCardScreen(resultPending ? 6 : 0);
        clampMenuCursor();
        updatesEnabled = true;
        busy = false;
    }

    /**
     * Keeps mainMenuCursor within 1..6 without a saved tournament and 0..6 with one, matching
     * which entries showCardScreen draws.
     */
    private void clampMenuCursor() {
        if (mainMenuCursor < (savedLoaded ? 0 : 1)) {
            mainMenuCursor = savedLoaded ? 0 : 1;
        }
        if (mainMenuCursor > 6) {
            mainMenuCursor = 6;
        }
    }

    /**
     * Rebuilds the static picture of a card page into backgroundImage; drawCardScreen paints it
     * each frame and adds the moving parts. Pages 2 and 3 load their text into textSprite. Page 5
     * saves the top 22 and bottom 9 pixel strips. Page 7 draws the settings labels.
     */
    private void showCardScreen(int screenId) {
        busy = true;
        menuScreen = screenId;
        headerImage = null;
        footerImage = null;
        buildBackground();
        Graphics g = backgroundImage.getGraphics();
        switch (screenId) {
            case 0: {
                for (int i = savedLoaded ? 0 : 1; i < 7; ++i) {
                    drawCenteredNumber(g, 4, 13 + 16 * i, mainMenuTexts[i]);
                }
                break;
            }
            case 2:
            case 3: {
                drawCenteredNumber(g, 4, 10, screenId == 2 ? 22 : 24);
                g.setColor(255, 255, 255);
                g.drawLine(12, 20, 116, 20);
                textSprite.setLabel(screenId == 2 ? 23 : 25, 16, 8);
                drawLeftBox(g, 5);
                listCursor = 0;
                break;
            }
            case 4: {
                g.setColor(255, 255, 255);
                g.drawLine(9, 20, 119, 20);
                listCursor = 0;
                listTop = 0;
                pickStage = 0;
                break;
            }
            case 5: {
                refreshCursor = true;
                g.setColor(255, 255, 255);
                g.drawLine(9, 20, 119, 20);
                g.setColor(255, 255, 255);
                g.drawLine(12, 13, 14, 11);
                g.drawLine(12, 13, 14, 15);
                g.drawLine(116, 13, 114, 11);
                g.drawLine(116, 13, 114, 15);
                // header and footer strips are redrawn over the scrolling list
                headerImage = Image.createImage(128, 22);
                footerImage = Image.createImage(128, 9);
                Graphics headerGraphics = headerImage.getGraphics();
                Graphics footerGraphics = footerImage.getGraphics();
                // Translating by -119 makes the 9-pixel footer hold background rows 119..127.
                footerGraphics.translate(0, -119);
                headerGraphics.drawImage(backgroundImage, 0, 0, 20);
                footerGraphics.drawImage(backgroundImage, 0, 0, 20);
                listCursor = 0;
                break;
            }
            case 7: {
                g.translate(4, 4);
                textSprite.drawText(g, 5, 20, 56);
                textSprite.drawText(g, 5, 31, 57);
                textSprite.drawText(g, 5, 42, 58);
                textSprite.drawText(g, 5, 53, 88);
                textSprite.drawText(g, 5, 64, 60);
                textSprite.drawText(g, 5, 75, 89);
                textSprite.drawText(g, 5, 86, 62);
                textSprite.drawText(g, 5, 97, 63);
                drawCenteredNumber(g, 0, 6, 16);
                g.setColor(255, 255, 255);
                g.drawLine(5, 16, 115, 16);
                g.translate(-4, -4);
                g.setClip(0, 0, 128, 128);
                break;
            }
            default:
                break;
        }
        busy = false;
    }

    /**
     * Acts on star or fire for the current card page. On the main page, entries 0..6 open the
     * standings, a new tournament (through a confirm dialog when one is saved), the friendly team
     * list, settings, two text pages and exit. Elsewhere it picks teams, plays the next round,
     * starts or leaves page 6, or cycles a setting.
     */
    private void handleSelect() {
        busy = true;
        if (menuScreen == 0) {
            switch (mainMenuCursor) {
                case 0: {
                    showCardScreen(5);
                    break;
                }
                case 1: {
                    if (savedLoaded) {
                        openDialog(51, 2, false);
                        break;
                    }
                    showCardScreen(4);
                    break;
                }
                case 2: {
                    showCardScreen(4);
                    break;
                }
                case 3: {
                    showCardScreen(7);
                    break;
                }
                case 4: {
                    showCardScreen(3);
                    break;
                }
                case 5: {
                    showCardScreen(2);
                    break;
                }
                case 6: {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                }
                default:
                    break;
            }
        } else if (menuScreen != 2 && menuScreen != 3) {
            if (menuScreen == 4) {
                // Friendly: the first choice is the home team, and the second must differ from it;
                // the match then starts from round 0.
                if (mainMenuCursor == 2) {
                    if (pickStage == 0) {
                        pickStage = 1;
                        homeTeamId = listCursor;
                        friendlyMatch = false;
                        listCursor = 0;
                        listTop = 0;
                    } else if (listCursor != homeTeamId) {
                        awayTeamId = listCursor;
                        friendlyMatch = true;
                        round = 0;
                        requestScreen(1);
                    }
                }
                if (mainMenuCursor == 1) {
                    initCardGame();
                    showCardScreen(5);
                }
            } else if (menuScreen == 5) {
                headerImage = null;
                footerImage = null;
                backgroundImage = null;
                if (tournamentStage == 0) {
                    pairRowCards();
                } else if (tournamentStage == 1) {
                    pairGridRows();
                } else if (tournamentStage == 2) {
                    finishPairs();
                } else if (tournamentStage == 3) {
                    finishPairsFrom(semiFinals);
                } else if (tournamentStage == 4) {
                    finishPairsFrom(finals);
                }
            } else if (menuScreen == 6) {
                if (!resultPending) {
                    homeTeamId = playerTeamId;
                    awayTeamId = opponentTeamId;
                    friendlyMatch = false;
                    round = 0;
                    requestScreen(1);
                } else {
                    if (friendlyMatch) {
                        showCardScreen(0);
                    } else {
                        showCardScreen(tournamentOver ? 9 : 5);
                    }
                    // A message queued by applyCardPick opens once the result has been seen.
                    if (pendingMessage > 0) {
                        openDialog(pendingMessage, pendingMessageAction, true);
                        pendingMessage = 0;
                    }
                    resultPending = false;
                }
            } else if (menuScreen == 7) {
                switch (listCursor) {
                    case 0: {
                        // Difficulty cycles 0..2, matchLength 0..4 and gameSpeed 0..2; sound also
                        // starts or stops at once.
                        ++difficulty;
                        if (difficulty == 3) {
                            difficulty = 0;
                        }
                        break;
                    }
                    case 1: {
                        ++matchLength;
                        if (matchLength == 5) {
                            matchLength = 0;
                        }
                        break;
                    }
                    case 2: {
                        ++gameSpeed;
                        if (gameSpeed == 3) {
                            gameSpeed = 0;
                        }
                        break;
                    }
                    case 3: {
                        showDecorations = !showDecorations;
                        break;
                    }
                    case 4: {
                        showStands = !showStands;
                        break;
                    }
                    case 5: {
                        ballOutline = !ballOutline;
                        break;
                    }
                    case 6: {
                        effectsOn = !effectsOn;
                        break;
                    }
                    case 7: {
                        soundOn = !soundOn;
                        sound.enabled = soundOn;
                        if (!soundOn) {
                            sound.stop();
                            break;
                        }
                        sound.play(3);
                        break;
                    }
                    default:
                        break;
                }
            } else if (menuScreen == 8) {
                enterCardGame();
            }
        } else {
            textSprite.setLabel(5, 10, 1);
            showCardScreen(0);
        }
        busy = false;
        lastKey = 0;
    }

    /**
     * Hash on pages 4..7 returns to the main card page. Leaving settings first stores them with
     * loadSettings(0).
     */
    private void handleBack() {
        busy = true;
        if (menuScreen == 4 || menuScreen == 5 || menuScreen == 6 || menuScreen == 7) {
            if (menuScreen == 7) {
                loadSettings(0);
            }
            enterCardGame();
        }
        busy = false;
    }

    /**
     * On the team list, listCursor stays within 0..23 and listTop follows so the cursor is one of
     * three visible rows: moving to 3 with listTop 0 gives listTop 1.
     */
    private void moveCursor(boolean forward) {
        busy = true;
        switch (menuScreen) {
            case 0:
                mainMenuCursor += forward ? 1 : -1;
                break;
            case 2:
            case 3:
            case 7:
                listCursor += forward ? 1 : -1;
                break;
            case 4: {
                if (!forward && listCursor > 0) {
                    --listCursor;
                }
                if (forward && listCursor < 23) {
                    ++listCursor;
                }
                // keep the cursor inside the three visible rows
                while (listCursor - listTop < 0 || listCursor - listTop > 2) {
                    if (listCursor - listTop < 0) {
                        --listTop;
                    }
                    if (listCursor - listTop > 2) {
                        ++listTop;
                    }
                }
                if (listTop < 0) {
                    listTop = 0;
                }
                if (listTop > 21) {
                    listTop = 21;
                }
                break;
            }
            default:
                break;
        }
        busy = false;
    }

    /**
     * Scrolls the standings list one step of 10 pixels, even on repeated frames; drawCardScreen
     * clamps it for each stage.
     */
    private void moveSubCursor(boolean down) {
        switch (menuScreen) {
            case 5:
                listCursor += down ? 1 : -1;
                break;
            default:
                break;
        }
    }

    /**
     * On the standings, left and right change the viewed group with wrap: three groups in stage 0,
     * four in stages 1 and 2, two in stages 3 and 4. The list scroll resets.
     */
    private void adjustOption(boolean decrease) {
        busy = true;
        switch (menuScreen) {
            case 5:
                viewedGroup += !decrease ? 1 : -1;
                listCursor = 0;
                if (tournamentStage == 0) {
                    if (viewedGroup == 3) {
                        viewedGroup = 0;
                    }
                    if (viewedGroup == -1) {
                        viewedGroup = 2;
                    }
                }
                if (tournamentStage == 1 || tournamentStage == 2) {
                    if (viewedGroup == 4) {
                        viewedGroup = 0;
                    }
                    if (viewedGroup == -1) {
                        viewedGroup = 3;
                    }
                }
                if (tournamentStage != 3 && tournamentStage != 4) {
                    break;
                }
                if (viewedGroup == 2) {
                    viewedGroup = 0;
                }
                if (viewedGroup == -1) {
                    viewedGroup = 1;
                }
                break;
            case 7:
                if (listCursor == 8) {
                    if (decrease) {
                        volume -= 10;
                    } else {
                        volume += 10;
                    }
                    if (volume < 0) {
                        volume = 0;
                    }
                    if (volume > 100) {
                        volume = 100;
                    }
                }
                break;
            default:
                break;
        }
        busy = false;
    }

    /**
     * Draws count teams of one table row 34 pixels apart, skipping any whose top plus scroll falls
     * outside -16..136. Group stages show points, and knockout rows only switch the name sprite
     * mode. The human team's name is drawn twice to make it bold.
     */
    private void drawCardRow(Graphics g, int x, int scroll, int y, int row, int count, byte[][] table, boolean showPoints) {
        for (int i = 0; i < count; ++i) {
            if (y + scroll > -16 && y + scroll < 136) {
                byte team = table[row][i];
                if (showPoints) {
                    teamNameSprites[team].mode = 1;
                } else {
                    teamNameSprites[team].mode = 2;
                }
                g.drawImage(teamImages[team], x + 21, y + scroll + 15, 3);
                teamNameSprites[team].draw(g, x + 40, y + 8 + scroll, 0);
                if (team == playerTeamId) {
                    teamNameSprites[team].draw(g, x + 41, y + 8 + scroll, 0);
                }
                if (showPoints) {
                    String text = String.valueOf(points[team]);
                    byte[] glyphs = new byte[text.length()];
                    for (int k = 0; k < text.length(); ++k) {
                        // Digit characters shift by 12 into the text sprite's codes, so '0' (48)
                        // becomes 60.
                        glyphs[k] = (byte) (text.charAt(k) + 12);
                    }
                    drawCenteredBytes(g, x, y + 19 + scroll, glyphs);
                }
            }
            y += 34;
        }
    }

    /**
     * Draws a team picture and name. For places 1..3 the name gets three leading glyphs, the first
     * being the place digit (60 + place, since digit codes are character + 12), drawn through the
     * shared textSprite.
     */
    private void drawCardItem(Graphics g, int x, int team, int y, int place) {
        g.drawImage(teamImages[team], x + 21, y + 8, 3);
        if (place == 0) {
            teamNameSprites[team].mode = 2;
            teamNameSprites[team].draw(g, x + 40, y, 0);
            return;
        }
        // place glyphs in front of the team name
        byte nameLength = teamData[teamOffsets[team]];
        byte[] text = new byte[nameLength + 3];
        text[0] = (byte) (60 + place);
        text[1] = 70;
        text[2] = 80;
        System.arraycopy(teamData, teamOffsets[team] + 1, text, 3, nameLength);
        textSprite.load(text, 12, 2);
        textSprite.draw(g, x + 40, y, 0);
        if (team == playerTeamId) {
            textSprite.draw(g, x + 41, y, 0);
        }
    }

    /**
     * Returns the last row that holds the human team, or 0 if none does.
     */
    private int findCardRow(byte[][] cards) {
        int row = 0;
        for (int i = 0; i < cards.length; ++i) {
            for (int j = 0; j < cards[i].length; ++j) {
                if (cards[i][j] == playerTeamId) {
                    row = i;
                }
            }
        }
        return row;
    }

    /**
     * Paints the current card page over its prebuilt background. Several pages clamp or correct
     * cursors while drawing, so paint is where those values settle.
     */
    private void drawCardScreen(Graphics g, boolean showButtons) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(backgroundImage, 0, 0, 20);
        int arrows = 0;
        switch (menuScreen) {
            case 0: {
                g.setColor(90, 114, 166);
                // Main menu entries are 16 pixels apart; only the highlighted one is redrawn over
                // the background.
                g.fillRoundRect(8, 8 + 16 * mainMenuCursor, 112, 16, 15, 15);
                drawCenteredNumber(g, 4, 13 + 16 * mainMenuCursor, mainMenuTexts[mainMenuCursor]);
                if (showButtons) {
                    drawLeftBox(g, 20);
                }
                break;
            }
            case 2:
            case 3: {
                // Text pages keep the scroll returned by the sprite and pass its arrow state to
                // drawPhaseIcon.
                listCursor = textSprite.draw(g, 12, 24, listCursor);
                if (showButtons) {
                    drawLeftBox(g, 5);
                }
                arrows = textSprite.iconPhase;
                break;
            }
            case 4: {
                // While choosing the away team, the highlight turns red on the home team already
                // chosen, which cannot be picked again.
                if (pickStage == 1 && homeTeamId == listCursor) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(90, 114, 166);
                }
                g.fillRoundRect(8, 21 + 34 * (listCursor - listTop), 112, 32, 15, 15);
                drawCardItem(g, 4, listTop, 30, 0);
                drawCardItem(g, 4, listTop + 1, 64, 0);
                drawCardItem(g, 4, listTop + 2, 98, 0);
                if (showButtons) {
                    drawRightBox(g, 5);
                }
                if (showButtons) {
                    drawLeftBox(g, 20);
                }
                drawCenteredNumber(g, 4, 10, 26 + pickStage);
                break;
            }
            case 5: {
                if (listCursor < 0) {
                    listCursor = 0;
                }
                // Scroll limits per stage: 18 steps for eight teams, 4 for four, and none for the
                // pair stages.
                if (tournamentStage == 0 && listCursor > 18) {
                    listCursor = 18;
                }
                if (tournamentStage == 1 && listCursor > 4) {
                    listCursor = 4;
                }
                if (tournamentStage > 1 && listCursor > 0) {
                    listCursor = 0;
                }
                int scroll = -10 * listCursor;
                if (refreshCursor) {
                    if (tournamentStage == 0) {
                        viewedGroup = findCardRow(groups);
                    }
                    if (tournamentStage == 1) {
                        viewedGroup = findCardRow(secondGroups);
                    }
                    if (tournamentStage == 2) {
                        viewedGroup = findCardRow(quarterFinals);
                    }
                    if (tournamentStage == 3) {
                        viewedGroup = findCardRow(semiFinals);
                    }
                    if (tournamentStage == 4) {
                        viewedGroup = findCardRow(finals);
                    }
                    refreshCursor = false;
                }
                int titleId = 32;
                if (tournamentStage == 0) {
                    drawCardRow(g, 4, scroll, 22, viewedGroup, 8, groups, true);
                }
                if (tournamentStage == 1) {
                    drawCardRow(g, 4, scroll, 22, viewedGroup, 4, secondGroups, true);
                }
                if (tournamentStage == 2) {
                    drawCardRow(g, 4, scroll, 22, viewedGroup, 2, quarterFinals, false);
                }
                if (tournamentStage == 3) {
                    drawCardRow(g, 4, scroll, 22, viewedGroup, 2, semiFinals, false);
                }
                if (tournamentStage == 4) {
                    drawCardRow(g, 4, scroll, 22, viewedGroup, 2, finals, false);
                }
                if (tournamentStage == 1) {
                    titleId = 38;
                }
                if (tournamentStage == 2) {
                    titleId = 42;
                }
                if (tournamentStage == 3) {
                    titleId = 77;
                }
                if (tournamentStage == 4) {
                    titleId = 80;
                }
                g.drawImage(headerImage, 0, 0, 20);
                g.drawImage(footerImage, 0, 119, 20);
                if (showButtons) {
                    drawLeftBox(g, 35);
                }
                if (showButtons) {
                    drawRightBox(g, 5);
                }
                // Title text ids are consecutive per group, so stage 0 group 2 shows text 34.
                drawCenteredNumber(g, 4, 10, titleId + viewedGroup);
                break;
            }
            case 6: {
                drawCenteredNumber(g, 4, 10, !resultPending ? 36 : 87);
                g.setColor(255, 255, 255);
                g.drawLine(9, 20, 119, 20);
                if (!friendlyMatch) {
                    homeTeamId = playerTeamId;
                    awayTeamId = opponentTeamId;
                }
                // Which team goes on top alternates with the meeting count. With away id 7 the
                // first meeting (count 1) puts the away team on top, and the second (count 2) the
                // home team.
                int topTeam = pairings[homeTeamId][awayTeamId] - 1 == awayTeamId % 2 ? homeTeamId : awayTeamId;
                int bottomTeam = topTeam == homeTeamId ? awayTeamId : homeTeamId;
                g.drawImage(teamImages[topTeam], 25, 39, 3);
                g.drawImage(teamImages[bottomTeam], 102, 100, 3);
                drawingLocked = true;
                teamNameSprites[topTeam].draw(g, 44, 31, 0);
                if (!resultPending) {
                    drawCenteredNumber(g, 4, 69, 37);
                } else {
                    int topGoals = resultHomeGoals;
                    int bottomGoals = resultAwayGoals;
                    if (topTeam != homeTeamId) {
                        topGoals = resultAwayGoals;
                        bottomGoals = resultHomeGoals;
                    }
                    // Score glyphs: digits shift by 12 as elsewhere, and ':' uses code 76.
                    String score = "" + topGoals + ":" + bottomGoals;
                    byte[] glyphs = new byte[score.length()];
                    for (int i = 0; i < score.length(); ++i) {
                        char c = score.charAt(i);
                        if (c >= '0' && c <= '9') {
                            glyphs[i] = (byte) (c + 12);
                        }
                        if (c == ':') {
                            glyphs[i] = 76;
                        }
                    }
                    drawCenteredText(g, 4, 69, glyphs);
                }
                teamNameSprites[bottomTeam].draw(g, 9, 92, 0);
                drawingLocked = false;
                if (showButtons) {
                    drawLeftBox(g, 35);
                }
                if (showButtons && !resultPending) {
                    drawRightBox(g, 5);
                }
                break;
            }
            case 7: {
                if (listCursor < 0) {
                    listCursor = 0;
                }
                if (listCursor > 7) {
                    listCursor = 7;
                }
                g.setColor(90, 114, 166);
                g.translate(4, 4);
                // Settings rows are 11 pixels apart. Each value is a text id offset by the
                // option's setting, and the row under the cursor has its label redrawn on the
                // highlight.
                g.fillRoundRect(4, 17 + 11 * listCursor, 112, 12, 5, 5);
                textSprite.drawText(g, 80, 20, 65 + difficulty);
                textSprite.drawText(g, 80, 31, 68 + matchLength);
                textSprite.drawText(g, 80, 42, 73 + gameSpeed);
                if (showDecorations) {
                    textSprite.drawText(g, 80, 53, 49);
                } else {
                    textSprite.drawText(g, 80, 53, 50);
                }
                if (showStands) {
                    textSprite.drawText(g, 80, 64, 49);
                } else {
                    textSprite.drawText(g, 80, 64, 50);
                }
                if (ballOutline) {
                    textSprite.drawText(g, 80, 75, 49);
                } else {
                    textSprite.drawText(g, 80, 75, 50);
                }
                if (effectsOn) {
                    textSprite.drawText(g, 80, 86, 49);
                } else {
                    textSprite.drawText(g, 80, 86, 50);
                }
                if (soundOn) {
                    textSprite.drawText(g, 80, 97, 49);
                } else {
                    textSprite.drawText(g, 80, 97, 50);
                }
                int labelId = 56;
                switch (listCursor) {
                    case 1:
                        labelId = 57;
                        break;
                    case 2:
                        labelId = 58;
                        break;
                    case 3:
                        labelId = 88;
                        break;
                    case 4:
                        labelId = 60;
                        break;
                    case 5:
                        labelId = 89;
                        break;
                    case 6:
                        labelId = 62;
                        break;
                    case 7:
                        labelId = 63;
                        break;
                    default:
                        break;
                }
                textSprite.drawText(g, 5, 20 + 11 * listCursor, labelId);
                g.translate(-4, -4);
                g.setClip(0, 0, 128, 128);
                if (showButtons) {
                    drawLeftBox(g, 55);
                }
                if (showButtons) {
                    drawRightBox(g, 5);
                }
                break;
            }
            // Page 9 first reads the saved brackets, then falls through to draw the final
            // standings.
            case 9: {
                loadCardState(0, false);
            }
            // falls through to the standings screen
            case 8: {
                drawCenteredNumber(g, 4, 10, 82);
                g.setColor(255, 255, 255);
                g.drawLine(9, 20, 119, 20);
                drawCardItem(g, 4, finals[0][0], 29, 1);
                drawCardItem(g, 4, finals[0][1], 63, 2);
                drawCardItem(g, 4, finals[1][0], 97, 3);
                // On page 9 the human team's place (0 when not in the finals) picks message 82 +
                // place. The page then becomes 8 so the message opens only once.
                if (menuScreen == 9) {
                    int place = 0;
                    if (playerTeamId == finals[0][0]) {
                        place = 1;
                    }
                    if (playerTeamId == finals[0][1]) {
                        place = 2;
                    }
                    if (playerTeamId == finals[1][0]) {
                        place = 3;
                    }
                    if (playerTeamId == finals[1][1]) {
                        place = 4;
                    }
                    openDialog(82 + place, 3, true);
                    tournamentOver = false;
                    showCardScreen(8);
                }
                if (showButtons) {
                    drawLeftBox(g, 35);
                }
                break;
            }
            default:
                break;
        }
        drawPhaseIcon(g, arrows);
    }
}
