import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends Canvas implements Runnable {

    // sine of 0..90 degrees, scaled by 1000
    public final int[] sineTable = new int[]
    { 0,17,35,52,70,87,105,122,139,156,174,191,208,225,242,
                    259,276,292,309,326,342,358,375,391,407,423,438,454,469,485,500,
                    515,530,545,559,574,588,602,616,629,643,656,669,682,695,707,719,
                    731,743,755,766,777,788,799,809,819,829,839,848,857,866,875,883,
                    891,899,906,914,921,927,934,940,946,951,956,961,966,970,974,978,
                    982,985,988,990,993,995,996,998,999,999,1000,1000 };

    /**
     * 0 lets paint draw the current screen and lets run() call runFrame. setState puts 2 here;
     * paint then draws the flash image and lowers it to 1, and advanceState swaps screens only
     * while it is 1 and then returns it to 0. Starting at 1, with pendingScreen 4, makes the first
     * frame after the splash load the card data and the main menu.
     */
    public byte screenMode = 1;
    /**
     * run() keeps looping until this becomes true.
     */
    public boolean stopped = false;

    public Display display;
    /**
     * The owning MIDlet; confirmMenu calls destroyApp and notifyDestroyed on it for the last
     * main-menu row.
     */
    public GameMIDlet midlet;

    /**
     * Selects what paint draws and how keyPressed reacts: 1 team line-up, 3 match, 4 menu screens
     * drawn by drawScreen, 5 text dialog, 6 pause overlay. Value 2 exists only while advanceState
     * starts a match, because initRound moves it on to 3.
     */
    public int screen = 4;
    /**
     * Screen queued for advanceState; 0 means nothing is queued.
     */
    public int pendingScreen = 4;

    /**
     * Key code still held down. keyReleased clears it, and runFrame feeds it back into keyPressed
     * once per frame, so holding a key repeats its action.
     */
    public int pendingKey = 0;
    /**
     * Rounds finished in the current match. checkScoring counts them; loadBoard swaps ends once
     * two are done; after the fourth, a level score starts another, shorter round instead of
     * ending the match.
     */
    public int roundCount = 0;
    /**
     * True only while runFrame replays pendingKey. keyPressed checks it so that menu moves, fire
     * and soft keys act once per press, while movement keys repeat.
     */
    public boolean replaying = false;

    /**
     * Shared text renderer for menu text, tags and dialogs. Its zoom and wrapped text are whatever
     * the last caller set.
     */
    public TextPager pager = null;

    /**
     * The side the keys control; away is the other side. advanceState releases and replaces both.
     */
    public Squad home;
    public Squad away;
    /**
     * Index 0..4 of the home fighter the keys move. updateSelection moves it to whichever home
     * fighter holds the ball (state 1).
     */
    public int selected = 4;
    /**
     * Perspective tables with one entry per depth row 0..299, filled by loadBoard. A field x on a
     * given row maps to xScale[row]*x/10000 + xOffset[row] pixels across a court 580 pixels wide.
     */
    public short[] xScale = null;
    public short[] xOffset = null;
    /**
     * yDepth is the screen y of each row before drawCourt's fixed offset. yLift is, per row, an x
     * distance from each end that marks a curved line: kicks taken between yLift and 1100 - yLift
     * count as inside it.
     */
    public short[] yDepth = null;
    public short[] yLift = null;

    /**
     * Seeded from the current time, so line-ups, rolls and simulated results differ from run to
     * run.
     */
    public Random rnd = new Random( System.currentTimeMillis( ) );

    /**
     * Left edge of the 176-pixel view into the court, 0..404, set by updateCamera from the ball
     * position.
     */
    public int cameraX = 0;
    /**
     * Pan of the idle court behind the line-up screen; paint moves it by 4 per frame and bounces
     * it between 4 and 400, with panForward holding the direction.
     */
    public int menuPan = cameraX;
    public boolean panForward = true;

    /**
     * runFrame returns at once while this is false; advanceState clears it while it drops and
     * reloads resources.
     */
    public boolean running = true;

    /**
     * Match phase. It is written by updateHalfState, triggerEvent, handleRestart, checkScoring,
     * tryTackle, tryPickup, stepBall and setState, and runFrame picks which match steps run from
     * it.
     */
    public int playState = 0;

    /**
     * Created by paint during the last splash image, before splashStep can reach 0. The screens
     * reached after the splash rely on it already being set.
     */
    public SoundPlayer sound;

    /**
     * Splash stage: 3, 2 and 1 are the three images stepped by run(), and 0 ends the splash and
     * hands over to normal screens.
     */
    public int splashStep = 3;

    /**
     * Picture behind the line-up panel, loaded by advanceState for screen 1 and drawn first by
     * drawMatchScreen.
     */
    public Image backdrop = null;

    /**
     * Strip of digit glyphs, 11 pixels wide each, cut out one at a time by drawDigits.
     */
    public Image scoreDigits = null;
    /**
     * Tile drawn in ten rows 21 pixels apart to cover the screen behind dialogs and the pause
     * overlay.
     */
    public Image bannerImage = null;

    /**
     * Holds the current splash image first, and later the baked menu background made by
     * buildSplash and openScreen; drawScreen copies it whole every frame.
     */
    public Image offscreen = null;
    /**
     * Drawn centred once per screen change, and under the last splash image while splashTimer
     * counts down.
     */
    public Image flashImage = null;

    /**
     * Twelve goal images. The left goal uses entries 0..5 and the right goal 6..11, each as a pair
     * chosen by 2*goalFrame: one image is drawn behind nearby players and the other in front of
     * them.
     */
    public Image[] goalSprites = null;
    /**
     * Sixteen images read from the board archive; loadBoard also makes a mirrored copy of each in
     * cardFlipped.
     */
    public Image[] cardBase = null;
    /**
     * Entries 0 and 1 alternate as ball frames, and 0 also fills the line-up stat bars; 2 is the
     * line-up stat heading; 3 and 4 alternate as the floodlight frames.
     */
    public Image[] iconImages = null;
    /**
     * 0 boards, 1 floor, 2 stand strip repeated three times. 3 and 4 are drawn at the left goal,
     * and 5 and 6 are their mirrored copies drawn at the right goal.
     */
    public Image[] courtTiles = null;
    public Image[] cardFlipped = new Image[16];
    /**
     * Roster indices of the five home players on the line-up. Slots 0..3 take players whose stat
     * column 1 is not 2, and slot 4 takes one whose column 1 is 2, as rotateTeamSlot enforces.
     */
    public int[] teamSlots = new int[5];
    /**
     * Line-up cursor, 0..4, pointing into teamSlots.
     */
    public int menuIndex = 0;
    /**
     * Frames left in each goal's shake. stepKick starts one at 20 when the ball hits a post, and
     * updateSpeedBucket counts it down.
     */
    public int leftPostTimer = 0;
    public int rightPostTimer = 0;
    /**
     * Five crowd images. crowdAnim picks which one is shown, crowdFrame indexes crowdAnim, and
     * run() advances it every second frame.
     */
    public Image[] crowdFrames = new Image[5];
    public int crowdFrame = 0;
    /**
     * Number of crowd figures drawCourt places; it sets four each time the crowd is on.
     */
    public int crowdCount = 0;
    public int crowdTick = 0;
    public int[] crowdX = new int[5];
    public int[] crowdY = new int[5];
    public Image[][] dialogImages = new Image[2][3];
    public byte[][] textRows = null;

    /**
     * Toggles from the options screen, kept between runs by transferSettings.
     */
    public boolean showCrowd = true;
    public boolean showBoards = true;
    public boolean showLights = true;
    public boolean soundOn = true;
    public boolean showTimer = true;

    /**
     * Volume 0..100, changed in steps of 10 by changeOption on options row 8.
     */
    public int volumeLevel = 50;

    /**
     * 0..2, cycled on options row 0 and passed to away.collide as its last argument.
     */
    public int teamColour = 0;
    /**
     * 0..4; a round lasts (halfLength + 1) * 120 clock seconds, so 2 gives 360 seconds, shown as
     * 06:00.
     */
    public int halfLength = 0;
    /**
     * 0..2; run() sets the match frame rate to (speedLevel + 1) * 5 frames per second.
     */
    public int speedLevel = 1;

    public Image bgImage = null;
    public Image logoImage = null;

    /**
     * Current frame 0..2 of the left and right goal shake, chosen by updateSpeedBucket.
     */
    public int[] goalFrame = { 1,1 };
    /**
     * Counts drawCourt calls with the lights on; the light frame swaps every 6 calls.
     */
    public int lightTick = 0;
    /**
     * Up to four home teammate indices, largest x first, filled by findBestTarget; keys 1, 3, 7
     * and 9 pick entries 0..3.
     */
    public int[] targetList = new int[ 4 ];
    public int targetCount = 0;

    /**
     * True from the third round on: the ends are swapped, and drawing and the camera mirror field
     * x as 1100 - x.
     */
    public boolean flipped = false;
    /**
     * Screen restored when a dialog is dismissed with soft2.
     */
    public int returnScreen = 0;
    /**
     * First visible line of the dialog text; paint stores whatever pager.drawVisible returns.
     */
    public int scrollPos = 0;
    /**
     * What confirming a dialog does: 1 reloads the menus through setState(4), 2 opens the card
     * list, 3 re-bakes the current menu screen, 4 clears the saved tournament and returns to the
     * main menu.
     */
    public int dialogAction = 0;
    /**
     * Set when screen 5 or 6 is entered, so paint covers the screen with banner tiles once rather
     * than every frame.
     */
    public boolean repaintAll;
    /**
     * Chooses the soft-key tags under a dialog: one tag when true, two when false.
     */
    public boolean dialogWide = false;
    /**
     * Frames an event tag stays up. paint counts it down on the match and menu screens, and
     * handleRestart, runFrame and keyPressed on screen 4 wait for it to reach 0.
     */
    public int pauseFrames = 0;
    /**
     * Last match event: 1..6 are stoppages from triggerEvent, and 7..10 are round results from
     * checkScoring; paint maps each one to a text tag.
     */
    public int eventCode = 0;
    /**
     * -5 means the splash countdown has not started; paint sets 3, counts down once per paint,
     * creates the sound player at 0, and stops at -1, which run() waits for before ending the
     * splash.
     */
    public int splashTimer = -5;

    /**
     * Frame sequence for the crowd, as indices into crowdFrames; run() wraps crowdFrame back to 0
     * at its end.
     */
    public byte[] crowdAnim = new byte[] {
                    0,1,0,1,0,1,2,1,2,1,2,3,4 };

    /**
     * Set by initRound so that only the first serve of a match plays its sound.
     */
    public boolean kickoffPending = false;
    /**
     * True during advanceState; paint draws nothing meanwhile.
     */
    public boolean transitioning = false;

    /**
     * Field x, 0..1100 with 550 at the centre line; ballY is the depth row 0..299, and ballZ is
     * the height above the ground.
     */
    public int ballX;
    public int ballY;
    public int ballZ;
    /**
     * Vertical speed counter. While rising, stepBall counts it down and adds
     * flightFrames/gravityDiv to ballZ; while falling, it counts up and subtracts.
     */
    public int flightFrames;
    /**
     * True on the way down, from the top of an arc until the bounce.
     */
    public boolean ballFalling = false;
    /**
     * True from a kick until the top of its first arc; while it stays true, stepBall cannot start
     * the falling half.
     */
    public boolean ballAirborne = false;
    /**
     * Aim point of the last kick, after any miss offset.
     */
    public int targetBallX;
    public int targetBallY;
    /**
     * Counts physics ticks while the ball moves; drawCourt uses it to alternate the ball sprite
     * every 5 ticks.
     */
    public int rallyTicks = 0;
    /**
     * A fighter holds the ball; runFrame then runs resolveContacts instead of the free-ball
     * physics.
     */
    public boolean ballHeld = false;

    /**
     * Field x and row the last kick was taken from. Both kickBall (which stat sets accuracy) and
     * stepKick (2 or 3 points) compare them with yLift.
     */
    public int kickX = 0;
    public int kickLane = 0;
    /**
     * Best strength roll and facing gathered by tryIntercept during one tickGame; applyPhysics
     * uses them and clears both.
     */
    public int bestIntercept = 0;
    public int interceptDir = 0;

    // ball velocity and position in fixed point, scaled by 10000
    public int velX = 0;
    public int velY = 0;
    /**
     * Substeps a kick needs to reach its aim at the unclamped velocity: 500, which is 100 stepKick
     * calls of 5 substeps.
     */
    public int flightDuration = 0;
    public int posX = 0;
    public int posY = 0;
    /**
     * Divisor turning flightFrames into height change per tick; 15 during kicks and deflections, 5
     * for the serve set up by updateHalfState.
     */
    public int gravityDiv = 15;
    /**
     * The ball is travelling toward chaseTarget under stepCarry instead of the free-ball physics.
     */
    public boolean carrying = false;
    /**
     * A kick or pass is still under way; checkScoring does not end a round while it is true.
     */
    public boolean ballInPlay = false;
    /**
     * Side of the best interceptor this tick: 1 home, 2 away.
     */
    public int interceptSide;

    /**
     * tickGame skips tryTackle until this counts down to 0; resolveContacts sets 10 when it knocks
     * the ball loose.
     */
    public int cooldownTicks = 0;
    /**
     * Fighter the ball is carried toward, set by setBallOwner.
     */
    public Fighter chaseTarget = null;

    /**
     * Ball position when the current carry started; stepCarry measures progress from it to shape
     * the arc.
     */
    public int startX = 0;
    public int startY = 0;
    /**
     * Calls of updateHalfState left in playState 2 before play goes live.
     */
    public int serveTimer = 0;

    /**
     * Counts tickClock calls; every 20th is one clock second.
     */
    public int clockTicks = 0;
    /**
     * Seconds left in the round, shown by drawClock as minutes:seconds.
     */
    public int gameClock = 0;
    /**
     * Clock seconds a holder has spent in the x < 550 half for home, or the x > 550 half for away;
     * stallTicks counts seconds with any holder. tickClock raises events at 8 and 24, and
     * resetPlay clears both.
     */
    public int pressureTicks = 0;
    public int stallTicks = 0;
    /**
     * Side holding at the previous checkPossession (1 home, 2 away, 0 none); lastSide keeps the
     * last non-zero side.
     */
    public int lastPossession = 0;
    public int lastSide = 0;
    /**
     * Set when the holding side has carried the ball past x 550; checkPossession raises event 3 if
     * the same side then brings it back.
     */
    public boolean halfCrossed = false;

    /**
     * Ball position when the last stoppage was raised; handleRestart places the restart there.
     */
    public int entryX = 0;
    public int entryY = 0;
    /**
     * Side passed to triggerEvent; handleRestart gives the ball to the other side.
     */
    public int restartSide = 0;
    /**
     * Event id of the last stoppage; 4 can turn into a kick restart in handleRestart.
     */
    public int restartType = 0;
    /**
     * Fighter index of the restarting side who takes a kick restart; resolveContacts sets it to
     * the holder's index when it raises event 4.
     */
    public int kickerIdx = 0;
    /**
     * Points for the score being recorded, set by stepKick to 1, 2 or 3 and added by triggerEvent.
     */
    public int scoreGain = 0;

    /**
     * Kick-restart spots for the restarting side: entry 0 is the kicker and 1..4 the other
     * fighters in index order. Values are used as written for a side whose leftSide is false, and
     * as 1100 - x otherwise; receiveFormation reuses them mirrored the other way.
     */
    public int[] formX = new int[]{ 250,150,150,330,330 };
    public int[] formY = new int[]{ 150,95,205,100,230 };
    /**
     * Spots for the other side at a kick restart, by fighter index, mirrored by the same rule as
     * formX.
     */
    public int[] setX = new int[]{ 100,100,190,300,270 };
    public int[] setY = new int[]{ 90,210,100,50,250 };

    /**
     * Marks a restart forced by kickAgainCount, so handleRestart turns it into a kick restart
     * without rolling a new count.
     */
    public boolean reKick = false;
    /**
     * Extra kick restarts still owed to kickAgainSide, served one per pause by handleRestart.
     */
    public int kickAgainCount = 0;
    public int kickAgainSide = 0;

    /**
     * Frames the current splash image has shown; 50 moves to the next image.
     */
    public int blinkTimer = 0;
    /**
     * Set by every key press, even during the splash, when the key is otherwise dropped; run()
     * uses it to skip splash images.
     */
    public boolean keyFlag = false;
    /**
     * Target frames per second for run()'s sleep calculation.
     */
    public int frameDelay = 10;
    public int sleepMs = 0;

    /**
     * -1, 0 or 1: automatic run of the selected fighter, 5 units per runFrame pass in screen
     * direction, mirrored when flipped.
     */
    public int moveDir = 0;
    /**
     * Flipped by key 0 while the home side holds the ball.
     */
    public boolean lockPlayer = false;
    /**
     * Set by hideNotify so that showNotify knows the canvas is coming back.
     */
    public boolean hidden = false;
    /**
     * True for a single match picked from the card list; runFrame then skips recordPlayerMatch.
     */
    public boolean friendlyMatch = false;
    /**
     * 0 groups, 1 second stage, 2 quarter-finals, 3 semi-finals, 4 finals.
     */
    public int tournamentStage = 0;
    /**
     * Card id 0..23 the player chose; opponentTeamId is the card it meets next.
     */
    public int playerTeamId = 0;
    public int opponentTeamId = 0;

    /**
     * Holds each card id 0..23 once; its rows of eight (index / 8) are the three starting groups.
     */
    public byte[] groupOrder = new byte[] {
                    19,23,18,1,15,11,13,5,9,3,4,12,8,22,6,2,21,16,0,14,17,7,20,10 };
    /**
     * A code per card id; buildSecondStage avoids putting two cards with equal codes in one
     * second-stage group.
     */
    public byte[] teamRegions = new byte[] {
                    1,2,3,4,2,6,14,8,9,10,14,10,12,13,14,14,14,4,13,15,16,13,13,1 };
    /**
     * Points per card in the current stage: 2 for a win and 1 for a loss; cleared when a stage
     * ends.
     */
    public byte[] points = new byte[ 24 ];
    public byte[] secondStageOrder = new byte[ 16 ];
    /**
     * Times two cards have met in the current stage; the pairing loops pick only pairs at 0 or 1.
     */
    public byte[][] pairCount = new byte[ 24 ][ 24 ];
    /**
     * Three rows of eight card ids, re-sorted by points after each recorded group match.
     */
    public byte[][] groups = new byte[ 3 ][ 8 ];
    /**
     * Four rows of four; recordPlayerMatch re-sorts them, while secondStageOrder keeps the
     * original order.
     */
    public byte[][] secondGroups = new byte[ 4 ][ 4 ];
    /**
     * Four pairs, and after recordPlayerMatch index 0 of each pair holds the pair's winner;
     * semiFinals and finals follow the same rule.
     */
    public byte[][] quarterFinals = new byte[ 4 ][ 2 ];
    public byte[][] semiFinals = new byte[ 2 ][ 2 ];
    public byte[][] finals = new byte[ 2 ][ 2 ];

    /**
     * Dialog text and action to open once the player leaves the result screen; 0 means none.
     */
    public int pendingMsg = 0;
    public int pendingAct = 0;

    /**
     * Set once the final is recorded; the result screen then leads to the final standings (screen
     * type 9).
     */
    public boolean tournamentOver = false;

    /**
     * Text ids of the seven main-menu rows.
     */
    public int[] menuIds =
                    new int[]{ 13,14,15,16,17,18,19 };
    /**
     * Main-menu cursor 0..6. It keeps its value on the card list, where confirmMenu reads it to
     * tell a tournament (1) from a single match (2).
     */
    public int menuRow = 0;
    /**
     * Layout baked by openScreen and drawn by drawScreen: 0 main menu, 2 and 3 text pages, 4 card
     * list, 5 tournament table, 6 match preview or result, 7 options, 8 and 9 final standings.
     */
    public int screenType = 0;

    /**
     * Cursor or scroll position whose meaning depends on screenType: the card under the cursor on
     * 4, the option row on 7, the table scroll on 5, the text line on 2 and 3.
     */
    public int rowIndex = 0;
    /**
     * First of the four cards shown on the card list, 0..20.
     */
    public int firstRow = 0;

    /**
     * 0 while choosing the first card of a single match, 1 while choosing the second.
     */
    public int pickState = 0;
    /**
     * Which group or pair row the tournament table shows.
     */
    public int subIndex = 0;

    /**
     * Home and away final scores, kept for the result screen after the match is unloaded.
     */
    public int savedScoreA = 0;
    public int savedScoreB = 0;
    /**
     * Cards for home and away in the next match; loadTeams builds the squads from them.
     */
    public int pickA = 0;
    public int pickB = 0;

    /**
     * True when a saved tournament exists; enables main-menu row 0.
     */
    public boolean canContinue = false;
    /**
     * One image per card; teamData holds all names and rosters read by loadCards, and teamOffsets
     * the start of each card's entry in it.
     */
    public Image[] teamImages = null;
    public byte[] teamData = null;
    public short[] teamOffsets = null;
    /**
     * The next table draw moves subIndex to the row holding the player's card.
     */
    public boolean needsRefresh = false;
    /**
     * Screen type 6 shows the final score instead of the coming match; runFrame sets it when a
     * match ends.
     */
    public boolean resultShown = false;
    /**
     * Copies of the tournament table's top 37 and bottom 29 pixel bars, drawn over the scrolling
     * list so rows slide beneath them.
     */
    public Image headerImage = null;
    public Image footerImage = null;

    /**
     * One TextPager per card holding its wrapped name, reused by drawRows and the preview screen.
     */
    public TextPager[] teamNames = null;
    /**
     * True while menu state is rebuilt; paint draws nothing meanwhile.
     */
    public boolean busy = false;

    /**
     * Passes each option through a SaveStore record (first argument 2) in a fixed order and keeps
     * whatever value comes back. The constructor calls it with mode 1, and leaving the options
     * screen calls it with mode 0, so this one sequence serves both calls; a new option belongs at
     * the same place in it.
     */
    private void transferSettings(int mode) {
        SaveStore save = new SaveStore(2, mode);
        showCrowd = save.transferBoolean(showCrowd);
        showBoards = save.transferBoolean(showBoards);
        showLights = save.transferBoolean(showLights);
        soundOn = save.transferBoolean(soundOn);
        showTimer = save.transferBoolean(showTimer);
        teamColour = save.transferInt(teamColour);
        halfLength = save.transferInt(halfLength);
        speedLevel = save.transferInt(speedLevel);
        volumeLevel = save.transferInt(volumeLevel);
        save.save();
    }

    /**
     * Full-screen mode gives the 176x208 area every drawing routine assumes; the options are read
     * before anything is drawn.
     */
    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        transferSettings(1);
    }

    /**
     * Reads the five crowd frames in order from one archive and loads the splash pictures; a
     * failure skips the rest of them, and paint only draws offscreen when it is not null. It then
     * makes the canvas current and starts run() on a new thread.
     */
    public final void start() {
        pager = new TextPager(176, 208, this, true);
        PngImageReader archive = new PngImageReader("/g");
        for (int i = 0; i < 5; i++)
            crowdFrames[i] = archive.readImage();
        archive.close();
        try {
            offscreen = Image.createImage("/e");
            flashImage = Image.createImage("/l");
            bgImage = Image.createImage("/r");
            logoImage = Image.createImage("/j");
        } catch (Exception ex) {
        }
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Replaces offscreen with a fresh 176x208 image: background at the origin and logo centred 5
     * pixels above the middle; a 100x40 logo lands at (38, 79). openScreen draws each menu's fixed
     * parts on top. Exceptions are swallowed.
     */
    private void buildSplash() {
        try {
            offscreen = null;
            backdrop = null;
            Image bg = this.bgImage;
            Image logo = this.logoImage;
            offscreen = Image.createImage(176, 208);
            Graphics buffer = offscreen.getGraphics();
            buffer.drawImage(bg, 0, 0, 20);
            buffer.drawImage(logo, 88 - logo.getWidth() / 2, 104 - logo.getHeight() / 2 - 5, 20);
        } catch (Exception error) {
        }
    }

    /**
     * Reads the card file: a two-byte little-endian length, 24 two-byte little-endian offsets,
     * then that many bytes of card data; length bytes 16 and 2 give 16 + 256*2 = 528. Each card
     * entry starts at its offset with a name-length byte followed by the name.
     */
    private void loadCards() {
        teamOffsets = new short[24];

        try {
            InputStream in = this.getClass().getResourceAsStream("/w");
            int length = in.read() + 256 * in.read();

            for (int i = 0; i < 24; ++i) {
                teamOffsets[i] =
                                (short) (in.read() + 256 * in.read());
            }

            teamData = new byte[length];
            for (int i = 0; i < length; ++i) {
                teamData[i] =
                                (byte) in.read();
            }
            in.close();
        } catch (Exception ex) {
        }

        // One pager per card, so drawRows can draw any name without rewrapping the shared pager.
        teamNames = new TextPager[24];

        for (int i = 0; i < 24; ++i) {
            teamNames[i] =
                            new TextPager(176, 208, this, false);
            byte nameLength = teamData[ teamOffsets[ i ] ];
            byte[] name = new byte[ nameLength ];
            System.arraycopy( teamData, teamOffsets[ i ] + 1, name, 0, nameLength);
            teamNames[i].wrap(name, 13, 2);
        }

        try {
            bannerImage = Image.createImage("/d");
        } catch (Exception ex) {
        }

        // Reads the 24 card images in card-id order, then enterMenu decides about continuing and
        // bakes the main menu.
        PngImageReader archive = new PngImageReader("/t");
        teamImages = new Image[24];

        for (int i = 0; i < 24; ++i) {
            teamImages[i] =
                            archive.readImage();
        }

        archive.close();
        enterMenu();
    }

    /**
     * Loads the court graphics and builds the perspective tables. The readImage calls must follow
     * the order of the images in each archive, since nothing else identifies them. createImage
     * with transform 2 (Sprite.TRANS_MIRROR) makes left-right mirrored copies for the far end.
     */
    private void loadBoard() {
        goalSprites = new Image[12];
        cardBase = new Image[16];
        iconImages = new Image[5];
        courtTiles = new Image[7];
        cardFlipped = new Image[16];

        PngImageReader archive = new PngImageReader("/dc");

        for (int i = 0; i < 16; ++i) {
            cardBase[i] =
                            archive.readImage();
            cardFlipped[i] =
                            Image.createImage(cardBase[i], 0, 0, cardBase[i].getWidth(), cardBase[i].getHeight(), 2);
        }

        iconImages[0] =
                        archive.readImage();
        iconImages[1] =
                        archive.readImage();

        for (int i = 0; i < 2; ++i) {
            courtTiles[3 + i] =
                            archive.readImage();
        }

        iconImages[2] =
                        archive.readImage();
        iconImages[3] =
                        archive.readImage();
        iconImages[4] =
                        archive.readImage();
        archive.close();
        archive = new PngImageReader("/s");

        for (int i = 0; i < 12; ++i) {
            goalSprites[i] =
                            archive.readImage();
        }

        archive.close();

        try {
            courtTiles[0] =
                            Image.createImage("/c");
            courtTiles[1] =
                            Image.createImage("/b");
            courtTiles[2] =
                            Image.createImage("/a");
            bannerImage = Image.createImage("/d");
            scoreDigits = Image.createImage("/n");
        } catch (Exception ex) {
        }

        // Mirrors of the two left-goal pieces for the right goal; these need tiles 3 and 4 from
        // the archive above.
        courtTiles[5] =
                        Image.createImage(courtTiles[3], 0, 0, courtTiles[3].getWidth(), courtTiles[3].getHeight(), 2);
        courtTiles[6] =
                        Image.createImage(courtTiles[4], 0, 0, courtTiles[4].getWidth(), courtTiles[4].getHeight(), 2);
        // Four tables of 300 rows, so the board rows 0..299 index them directly.
        xScale = new short[300];
        xOffset = new short[300];
        yDepth = new short[300];
        yLift = new short[300];

        try {
            InputStream in = this.getClass().getResourceAsStream("/v");
            for (int row = 0; row < 300; ++row) {
                // Row width in court pixels grows from 410 at row 0 to 579 at row 299, and xOffset
                // centres it in the 580-pixel court. The width is then rescaled per 10000 for the
                // 1100-unit field: row 0 gives 410*10000/1100 = 3727 and offset 85, so field x
                // 1100 lands at 3727*1100/10000 + 85 = 494.
                xScale[row] =
                                (short) (410 + 566 * row / 1000);
                xOffset[row] =
                                (short) ((580 - xScale[row]) / 2);
                xScale[row] =
                                (short) (xScale[row] * 10000 / 1100);
                // One byte per row from the depth file gives that row's screen y.
                yDepth[row] =
                                (short) in.read();
                // -100 marks a row not yet given a lift. Rows 0..24 and 276..299 keep it, and
                // because every kick x lies between -100 and 1200, kicks from those rows count as
                // inside.
                yLift[row] = -100;
            }

            // Each degree sets one row near the top and its mirror near the bottom. Angle 0 sets
            // rows 25 and 275 to (60 + 100*150/1000)*2 = 150; angle 90 sets rows 149 and 151 to
            // (60 + 100*970/1000)*2 = 314, so the line bows toward the middle.
            for (int angle = 0; angle <= 90; ++angle) {
                int top = 25 + 1388 * angle / 1000;
                int bottom = 275 - 1388 * angle / 1000;
                int lift = (60 + 100 * (sineTable[angle] + (150 - 2 * angle)) / 1000) * 2;
                yLift[top] =
                                (short) lift;
                yLift[bottom] =
                                (short) lift;
            }

            // close single-row gaps left by the sampling above
            for (int row = 1; row < 299; ++row) {
                // Angle 2 sets row 27 and angle 3 sets row 29, so row 28 takes row 27's value
                // here; row 150, between 149 and 151, is filled the same way. Only single-row gaps
                // qualify, since a row needs set neighbours on both sides.
                if ((yLift[row] == -100) && (yLift[row - 1] != -100) && (yLift[row + 1] != -100)) {
                    yLift[row] =
                                    yLift[row - 1];
                }
            }

            in.close();
        } catch (Exception ex) {
        }

        // New round: ball on the ground, clock reset; from the third round on the ends are
        // swapped.
        ballZ = 0;
        gameClock = 0;
        if (roundCount < 2) {
            flipped = false;
            return;
        }
        flipped = true;
    }

    /**
     * Centres text id on column canvasX + 75, the middle of a 150-pixel panel, at 12 pixels per
     * character: 8 characters start at canvasX + 27. Leaves pager.zoom at 1 for later callers.
     */
    private void drawCenteredNumber(Graphics buffer,
                                    int canvasX,
                                    int yPos,
                                    int id) {
        int left = canvasX + 75 - pager.countCharsAt(id) * 12 / 2;
        pager.zoom = 1;
        pager.drawPage( buffer, left, yPos, id);
    }

    /**
     * The glyph-array form of drawCenteredNumber, counting glyphs with TextPager.countGlyphs.
     */
    private void drawCenteredText(Graphics buffer, int colIndex, int rowIndex,
                                  byte[] paddedName) {
        int left = colIndex + 75 - TextPager.countGlyphs(paddedName) * 12 / 2;
        pager.zoom = 1;
        pager.drawGlyphs(buffer, left, rowIndex, paddedName);
    }

    /**
     * Counts 6 pixels per character and leaves pager.zoom as the last caller set it, so the
     * centring assumes that zoom draws half-width text.
     */
    private void drawSmallNumber(Graphics buffer,
                                 int canvasX,
                                 int yPos,
                                 int id) {
        int left = canvasX + 75 - pager.countCharsAt(id) * 6 / 2;
        pager.drawPage( buffer, left, yPos, id);
    }

    /**
     * The glyph-array form of drawSmallNumber.
     */
    private void drawSmallText(Graphics buffer, int colIndex, int rowIndex,
                               byte[] paddedName) {
        int left = colIndex + 75 - TextPager.countGlyphs(paddedName) * 6 / 2;
        pager.drawGlyphs(buffer, left, rowIndex, paddedName);
    }

    /**
     * Boxed label with a 2-pixel margin either side. Corner 2 moves the box up by its width and 3
     * moves it up 15; case 4 falls through into case 3, so 4 moves it left by its width and up 15.
     * A 5-glyph name (width 34) at (166, 198) with corner 4 lands at (132, 183); other values keep
     * (col, row) as the top-left.
     */
    private void drawLabel(Graphics buffer, int col,
                           int row,
                           byte[] text,
                           int corner) {
        buffer.setColor(125, 167, 217);
        int width = TextPager.countGlyphs(text) * 6 + 4;

        switch (corner) {
            case 2:
                row -= width;
                break;
            case 4:
                col -= width;
            case 3:
                row -= 15;
                break;
            default:
                break;
        }
        buffer.fillRect(col, row, width, 14);
        buffer.setColor(0, 0, 0);
        buffer.drawRect(col, row, width, 14);
        pager.drawGlyphs(buffer, col + 3, row + 5, text);
    }

    /**
     * Boxed text id centred at x 88 in a 14-pixel band at y 97, used for event tags over the court
     * and menus.
     */
    private void drawScoreTag(Graphics buffer, int zoneId) {
        buffer.setColor(125, 167, 217);
        int width = pager.countCharsAt(zoneId) * 6 + 4;
        int left = 88 - width / 2;
        buffer.fillRect(left, 97, width, 14);
        buffer.setColor(0, 0, 0);
        buffer.drawRect(left, 97, width, 14);
        pager.drawPage( buffer, left + 3, 102, zoneId);
    }

    /**
     * Box in the bottom-left corner, y 193..207, sized to the text.
     */
    private void drawLeftTag(Graphics buffer, int zoneId) {
        buffer.setColor(125, 167, 217);
        buffer.fillRect(0, 193, pager.countCharsAt(zoneId) * 6 + 4, 14);
        buffer.setColor(0, 0, 0);
        buffer.drawRect(0, 193, pager.countCharsAt(zoneId) * 6 + 4, 14);
        pager.drawPage( buffer, 3, 198, zoneId);
    }

    /**
     * Right-aligned box: 4 characters give a width of 28 starting at x 147 and ending at 175.
     */
    private void drawRightTag(Graphics buffer, int zoneId) {
        int chars = pager.countCharsAt(zoneId);
        buffer.setColor(125, 167, 217);
        buffer.fillRect(176 - chars * 6 - 5, 193, chars * 6 + 4, 14);
        buffer.setColor(0, 0, 0);
        buffer.drawRect(176 - chars * 6 - 5, 193, chars * 6 + 4, 14);
        pager.drawPage( buffer, 176 - chars * 6 - 2, 198, zoneId);
    }

    /**
     * Draws the line-up panel at (13, 9); the translate subtracts the current offset so the panel
     * lands there whatever translation the caller left. Each heading is drawn at x 0 and x 1, one
     * pixel apart, for a heavier look.
     */
    private void drawMatchScreen(Graphics buffer) {
        buffer.translate(13 - buffer.getTranslateX(), 9 - buffer.getTranslateY());

        buffer.drawImage(backdrop, 0, 0, 20);
        drawCenteredNumber(buffer, 0, 9, 0);
        buffer.drawLine(10, 26, 140, 26);

        drawSmallNumber(buffer, 0, 32, 1);
        drawSmallNumber(buffer, 1, 32, 1);
        drawSmallNumber(buffer, 0, 74, 2);
        drawSmallNumber(buffer, 1, 74, 2);
        drawSmallNumber(buffer, 0, 116, 3);
        drawSmallNumber(buffer, 1, 116, 3);

        int highlightY = 0;

        // The bar's y matches the name rows at 46, 60, 88, 102 and 130, each less 3.
        switch (menuIndex) {
            case 0:
                highlightY = 43;
                break;
            case 1:
                highlightY = 57;
                break;
            case 2:
                highlightY = 85;
                break;
            case 3:
                highlightY = 99;
                break;
            case 4:
                highlightY = 127;
                break;
            default:
                break;
        }

        buffer.setColor(90, 114, 166);
        buffer.fillRoundRect(6, highlightY, 138, 11, 10, 10);

        drawSmallText(buffer, 0, 46, home.names[teamSlots[0]]);
        drawSmallText(buffer, 0, 60, home.names[teamSlots[1]]);
        drawSmallText(buffer, 0, 88, home.names[teamSlots[2]]);
        drawSmallText(buffer, 0, 102, home.names[teamSlots[3]]);
        drawSmallText(buffer, 0, 130, home.names[teamSlots[4]]);

        buffer.setColor(255, 255, 255);
        buffer.drawLine(10, 142, 140, 142);

        buffer.drawImage(iconImages[2], 35, 150, 20);

        // One icon per full 10 in stat columns 2, 3 and 4 of the highlighted player: a stat of 57
        // gives 5 icons.
        for (int i = 0; i < home.playerStats[teamSlots[menuIndex]][2] / 10; ++i) {
            buffer.drawImage(iconImages[0], 45 + 8 * i, 150, 20);
        }

        for (int i = 0; i < home.playerStats[teamSlots[menuIndex]][3] / 10; ++i) {
            buffer.drawImage(iconImages[0], 45 + 8 * i, 158, 20);
        }

        for (int i = 0; i < home.playerStats[teamSlots[menuIndex]][4] / 10; ++i) {
            buffer.drawImage(iconImages[0], 45 + 8 * i, 166, 20);
        }

        // Undoes the panel translation and resets the clip before the corner tags, which use
        // screen coordinates.
        buffer.translate(-13, -9);
        buffer.setClip(0, 0, 176, 208);
        drawLeftTag(buffer, 4);
        drawRightTag(buffer, 5);
    }

    /**
     * arrows is a two-bit mask: value 2 draws the up arrow, 1 the down arrow, 3 both, and 0
     * nothing. Callers pass pager.scrollMarks, so the arrows show which way text can scroll.
     */
    private static void drawServeIndicator(Graphics buffer, int arrows) {
        if (arrows > 0) {
            buffer.setColor(125, 167, 217);
            buffer.fillRect(83, 193, 11, 14);
            buffer.setColor(0, 0, 0);
            buffer.drawRect(82, 192, 12, 15);
        }

        if (arrows == 2 || arrows == 3) {
            buffer.setColor(0, 0, 255);
            buffer.drawLine(85, 198, 88, 195);
            buffer.drawLine(91, 198, 88, 195);
            buffer.setColor(255, 255, 255);
            buffer.drawLine(84, 198, 88, 194);
            buffer.drawLine(92, 198, 88, 194);
            buffer.drawLine(86, 198, 88, 196);
            buffer.drawLine(90, 198, 88, 196);
        }

        if (arrows == 1 || arrows == 3) {
            buffer.setColor(0, 0, 255);
            buffer.drawLine(85, 201, 88, 204);
            buffer.drawLine(91, 201, 88, 204);
            buffer.setColor(255, 255, 255);
            buffer.drawLine(84, 201, 88, 205);
            buffer.drawLine(92, 201, 88, 205);
            buffer.drawLine(86, 201, 88, 203);
            buffer.drawLine(90, 201, 88, 203);
        }
    }

    /**
     * Turns a countdown into a goal shake frame. Counting down from 20: counts 20..17 give frame
     * 0, 16..15 give 1, 14..13 give 2, 12..11 give 1, 10..9 give 0, 8..7 give 1, 6..5 give 2, 4..3
     * give 1, and 2 or less leave the frame unchanged, at 1 after a full run. Returns count - 1,
     * not below 0, for the caller to store.
     */
    private int updateSpeedBucket(int frameCount,
                                  int bucket) {
        if (frameCount > 16) {
            goalFrame[bucket] =
                            0;
        } else if (frameCount > 14) {
            goalFrame[bucket] =
                            1;
        } else if (frameCount > 12) {
            goalFrame[bucket] =
                            2;
        } else if (frameCount > 10) {
            goalFrame[bucket] =
                            1;
        } else if (frameCount > 8) {
            goalFrame[bucket] =
                            0;
        } else if (frameCount > 6) {
            goalFrame[bucket] =
                            1;
        } else if (frameCount > 4) {
            goalFrame[bucket] =
                            2;
        } else if (frameCount > 2) {
            goalFrame[bucket] =
                            1;
        }

        if (frameCount > 0) {
            --frameCount;
            return frameCount;
        } else {
            return 0;
        }
    }

    /**
     * Builds targetList. It repeatedly takes the untaken home fighter with the largest x, skipping
     * selected, then keeps those within 300 field units of the selected fighter, so at most four
     * in largest-x order. bestX starts at 0, so a fighter at x 0 or less is not picked. Exceptions
     * are swallowed and leave the list as far as it got.
     */
    private void findBestTarget() {
        try {
            targetCount =
                            0;
            boolean[] taken = new boolean[5];
            taken[selected] =
                            true;
            int[] order = new int[4];
            int found = 0;

            for (int pass = 0; pass < 5; ++pass) {
                int best = -1;
                int bestX = 0;

                for (int i = 0; i < 5; ++i) {
                    if ((!taken[i]) && (home.fighters[i].x > bestX)) {
                        best = i;
                        bestX = home.fighters[i].x;
                    }
                }

                if (best >= 0) {
                    taken[best] =
                                    true;
                    order[found] = best;
                    ++found;
                }
            }

            for (int i = 0; i < found; ++i) {
                int distance = Math.abs(home.fighters[selected].x - home.fighters[order[i]].x);
                if (distance <= 300) {
                    targetList[targetCount] = order[i];
                    ++targetCount;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pads one-digit values: 7 becomes "07".
     */
    private static String twoDigits(int num) {
        if (String.valueOf(num).length() == 1) {
            return "0" + String.valueOf(num);
        } else {
            return String.valueOf(num);
        }
    }

    /**
     * Draws each character through an 11x19 clip, with the strip shifted left 11 pixels per code
     * past '0': '3' places the strip at left - 33, and ':' (code 58) shows the eleventh cell. The
     * clip is reset to the full screen afterwards.
     */
    private void drawDigits( Graphics g, int x, int y, String s ) {
        int left = x;

        for ( int i = 0; i < s.length( ); i++ ) {
            g.setClip( left, y, 11, 19 );
            g.drawImage( scoreDigits, left - 11 * ( s.charAt( i ) - 48 ), y, 20 );
            left += 11;
        }

        g.setClip( 0, 0, 176, 208 );
    }

    /**
     * The left score belongs to whoever plays at the left end, which flipped swaps. The clock is
     * right-aligned 2 pixels from the edge: gameClock 330 gives "05:30", 55 pixels wide, starting
     * at x 119.
     */
    private void drawClock(Graphics buffer) {
        int leftScore = flipped ? away.score : home.score;
        int rightScore = flipped ? home.score : away.score;
        drawDigits( buffer, 2, 2, twoDigits( leftScore ) + ":" + twoDigits( rightScore ) );
        if (showTimer) {
            String time = twoDigits( gameClock / 60 ) + ":" + twoDigits( gameClock % 60 );
            drawDigits( buffer, 174 - 11 * time.length( ), 2, time );
        }
    }

    /**
     * Draws the court for view offset panX in layers: black sky strip, floor, three stand copies
     * 308 pixels apart, boards, lights and crowd; then, with players, the depth-sorted fighters,
     * ball and goals and the name labels. Boards sit at -panX + 196 - (202 - panX)/5, so they
     * slide at four fifths of the pan speed. The lights repeat every 88 pixels from -panX % 88.
     */
    private void drawCourt(Graphics buffer,
                           int panX,
                           boolean withPlayers) {
        buffer.setColor(0, 0, 0);
        buffer.fillRect(0, 0, 176, 27);
        int boardShift = (202 - panX) / 5;
        int lightX = -panX % 88;
        buffer.drawImage(courtTiles[1], -panX, 48, 20);
        buffer.drawImage(courtTiles[2], -panX - 172, 27, 20);
        buffer.drawImage(courtTiles[2], -panX - 172 + 308, 27, 20);
        buffer.drawImage(courtTiles[2], -panX - 172 + 616, 27, 20);

        if (showBoards) {
            buffer.drawImage(courtTiles[0], -panX + 196 - boardShift, 75, 20);
            buffer.drawImage(courtTiles[0], -panX + 332 - boardShift, 75, 20);
        }

        if (showLights) {
            ++lightTick;
            buffer.drawImage(iconImages[3 + lightTick / 6 % 2], lightX, 0, 20);
            buffer.drawImage(iconImages[3 + lightTick / 6 % 2], lightX + 88, 0, 20);
            buffer.drawImage(iconImages[3 + lightTick / 6 % 2], lightX + 176, 0, 20);
        }

        if (showCrowd) {
            crowdCount =
                            4;
            crowdY[0] =
                            30;
            crowdY[1] =
                            30;
            crowdY[2] =
                            30;
            crowdY[3] =
                            30;
            crowdX[0] =
                            260 - panX;
            crowdX[1] =
                            320 - panX;
            crowdX[2] =
                            240 - panX;
            crowdX[3] =
                            340 - panX;
            drawBallFrames(buffer);
        }

        // The goal timers advance once per drawCourt call, so a shake runs at paint rate.
        leftPostTimer = updateSpeedBucket(leftPostTimer,
                        0);
        rightPostTimer =
                        updateSpeedBucket(rightPostTimer,
                                        1);
        if (withPlayers) {
            drawClock(buffer);
            // Refreshes targetList every painted match frame, so the highlight and keys 1, 3, 7
            // and 9 follow the current field.
            findBestTarget();

            // draw back to front, in bands of five depth rows
            for (int band = 0; band < 61; ++band) {
                // Band 60 reaches depth 300, so rows 0..299 are all drawn; row 0 falls in band 0,
                // which covers depths -4..0.
                int depth = 5 * band;

                for (int i = 0; i < 5; ++i) {
                    if ((home.fighters[i].y <= depth) && (home.fighters[i].y > depth - 5)) {
                        // The selected fighter and the first target get highlighted; away fighters
                        // get neither.
                        home.fighters[i].render(buffer, i == selected, targetCount > 0 ? targetList[0] == i : false, flipped);
                    }

                    if ((away.fighters[i].y <= depth) && (away.fighters[i].y > depth - 5)) {
                        away.fighters[i].render(buffer, false, false, flipped);
                    }
                }

                // The ball is drawn in its band: x mirrored when flipped, projected through the
                // tables, and placed 45 pixels below the row's yDepth. The three black lines are
                // its shadow on the ground; the sprite sits half of ballZ above it.
                if ((ballY <= depth) && (ballY > depth - 5)) {
                    int fieldX = !flipped ? ballX : 1100 - ballX;
                    int screenX = xScale[ballY] * fieldX / 10000 + xOffset[ballY] - cameraX;
                    int screenY = 28 + yDepth[ballY] + 17;
                    buffer.setColor(0, 0, 0);
                    buffer.drawLine(screenX + 1 - 3,
                                    screenY + 7 - 1,
                                    screenX + 7 - 1 - 3,
                                    screenY + 7 - 1);
                    buffer.drawLine(screenX - 3,
                                    screenY + 7,
                                    screenX + 7 - 3,
                                    screenY + 7);
                    buffer.drawLine(screenX + 1 - 3,
                                    screenY + 7 + 1,
                                    screenX + 7 - 1 - 3,
                                    screenY + 7 + 1);
                    buffer.drawImage(iconImages[rallyTicks % 10 / 5],
                                    screenX - 3,
                                    screenY - ballZ * 1 / 2,
                                    20);
                }

                // The goals are split by depth. The parts at 145 come after rows up to 145 and the
                // parts at 155 after rows up to 155, so a fighter on rows 146..155 is drawn
                // between them.
                if (depth == 155) {
                    buffer.drawImage(goalSprites[2 * goalFrame[ 0 ] ],
                                    -panX + 68,
                                    55,
                                    20);
                    buffer.drawImage(goalSprites[2 * goalFrame[ 1 ] + 6],
                                    -panX + 488,
                                    55,
                                    20);
                    buffer.drawImage(courtTiles[3],
                                    -panX + 10,
                                    23,
                                    20);
                    buffer.drawImage(courtTiles[5],
                                    -panX + 493,
                                    23,
                                    20);
                }

                if (depth == 145) {
                    buffer.drawImage(goalSprites[2 * goalFrame[ 0 ] + 1],
                                    -panX + 68,
                                    55,
                                    20);
                    buffer.drawImage(goalSprites[2 * goalFrame[ 1 ] + 7],
                                    -panX + 488,
                                    55,
                                    20);
                    buffer.drawImage(courtTiles[4],
                                    -panX + 70,
                                    52,
                                    20);
                    buffer.drawImage(courtTiles[6],
                                    -panX + 493,
                                    52,
                                    20);
                }
            }

            // The selected home name goes at the home end's bottom corner, mirrored when flipped.
            // The away holder's name, if any away fighter has state 1 (the last one scanned wins),
            // goes at the opposite corner.
            int homeLabelX = !flipped ? 10 : 166;
            int awayLabelX = !flipped ? 166 : 10;
            drawLabel(buffer, homeLabelX, 198, home.names[selected], !flipped ? 3 : 4);
            int carrier = -1;

            for (int i = 0; i < 5; ++i) {
                if (away.fighters[i].state == 1) {
                    carrier = i;
                }
            }

            if (carrier > -1) {
                drawLabel(buffer, awayLabelX, 198, away.names[carrier], !flipped ? 4 : 3);
            }
        }
    }

    /**
     * Opens dialog screen 5 directly, without setState or the flash: text messageId is wrapped in
     * the shared pager, the current screen is remembered for soft2, and dialogAction and wide
     * decide what confirm does and which tags show.
     */
    private void startTimeout(int messageId,
                              int doAfterTimeout,
                              boolean wide) {
        pager.wrapAt(messageId, 17, 6);
        returnScreen =
                        screen;
        screen =
                        5;
        scrollPos =
                        0;
        dialogAction =
                        doAfterTimeout;
        repaintAll =
                        true;
        dialogWide =
                        wide;
    }

    public final void paint(Graphics buffer) {
        // While the splash runs, only the splash picture and the flash are drawn.
        if ( splashStep > 0 ) {
            try {
                buffer.setColor(255, 255, 255);
                buffer.fillRect(0, 0, 176, 208);
                if (offscreen != null) {
                    buffer.drawImage(offscreen, 88 - offscreen.getWidth() / 2, 104 - offscreen.getHeight() / 2, 20);
                }

                // The first paint at splash step 1 starts a three-paint countdown. The flash is
                // drawn while splashTimer is above -1, and at 0 the sound player is built with the
                // saved volume and on/off setting. run() waits for -1 before ending the splash, so
                // the player exists before any later screen calls it.
                if (( splashStep == 1) && (splashTimer == -5)) {
                    splashTimer =
                                    3;
                }

                if (splashTimer > -1) {
                    buffer.setColor(255, 255, 255);
                    buffer.drawImage(flashImage, 88, 156, 3);
                    --splashTimer;
                }

                if (splashTimer == 0) {
                    sound = new SoundPlayer(this);
                    sound.setVolume(volumeLevel);

                    if (!soundOn) {
                        sound.stopAll();
                    }

                    sound.enabled =
                                    soundOn;
                }

                return;
            } catch (Exception ex) {
                return;
            }
        }

        // Drawn once per requested screen change; lowering screenMode to 1 lets advanceState swap
        // screens on the next loop.
        if (screenMode == 2) {
            buffer.drawImage(flashImage, 88, 104, 3);
            screenMode =
                            1;
        }

        // Nothing is drawn while advanceState or a menu rebuild is under way.
        if ((screenMode == 0) && ( !transitioning ) && ( !busy )) {
            switch ( screen ) {
                case 1:
                    // Line-up: the empty court pans back and forth behind the panel.
                    drawCourt( buffer, menuPan, false );

                    if ( panForward ) {
                        menuPan += 4;
                    } else {
                        menuPan -= 4;
                    }

                    if (menuPan <= 4) {
                        panForward = true;
                    }

                    if (menuPan >= 400) {
                        panForward = false;
                    }

                    drawMatchScreen(buffer);
                    return;
                case 3:
                    // Match: the court first, then an event tag while pauseFrames runs. The
                    // countdown happens here, one per painted frame, so a 30-frame pause lasts 30
                    // paints.
                    drawCourt( buffer, cameraX, true );
                    if (pauseFrames > 0) {
                        switch ( eventCode ) {
                            case 1:
                                drawScoreTag(buffer, 6);
                                break;
                            case 2:
                                drawScoreTag(buffer, 7);
                                break;
                            case 3:
                                drawScoreTag(buffer, 8);
                                break;
                            case 4:
                                drawScoreTag(buffer, 9);
                                break;
                            case 5:
                                drawScoreTag(buffer, 10);
                                break;
                            case 6:
                                drawScoreTag(buffer, 11);
                                break;
                            case 7:
                                drawScoreTag(buffer, 12);
                                break;
                            case 8:
                                drawScoreTag(buffer, 29);
                                break;
                            case 9:
                                drawScoreTag(buffer, 30);
                                break;
                            case 10:
                                drawScoreTag(buffer, 31);
                                break;
                            default:
                                break;
                        }

                        --pauseFrames;
                        return;
                    }
                    break;
                case 4:
                    // Menus: event 91 and 92 tags are drawn over drawScreen the same way, counted
                    // down here too.
                    drawScreen(buffer);
                    if (pauseFrames > 0) {
                        switch ( eventCode ) {
                            case 91:
                                drawScoreTag(buffer, 46);
                                break;
                            case 92:
                                drawScoreTag(buffer, 47);
                                break;
                            default:
                                break;
                        }

                        --pauseFrames;
                        return;
                    }
                    break;
                case 5:
                    // The banner tiles are drawn only once per repaintAll; the box, text and tags
                    // are drawn every frame, and scrollPos takes back whatever value the pager
                    // returns.
                    if (repaintAll) {
                        for (int row = 0; row < 10; ++row) {
                            buffer.drawImage(bannerImage, 0, 21 * row, 20);
                        }

                        repaintAll =
                                        false;
                    }

                    buffer.setColor(125, 167, 217);
                    buffer.fillRect(32, 70, 112, 70);
                    buffer.setColor(0, 0, 0);
                    buffer.drawRect(32, 70, 112, 70);
                    scrollPos = pager.drawVisible(buffer, 35, 75, scrollPos);

                    if ( ! dialogWide ) {
                        drawLeftTag(buffer, 49);
                        drawRightTag(buffer, 50);
                    } else {
                        drawLeftTag(buffer, 54);
                    }

                    drawServeIndicator(buffer,
                                       pager.scrollMarks);
                    return;
                case 6:
                    // Pause overlay: banner once, then one tag; keyPressed returns to the match on
                    // soft2.
                    if (repaintAll) {
                        for (int row = 0; row < 10; ++row) {
                            buffer.drawImage(bannerImage, 0, 21 * row, 20);
                        }

                        repaintAll =
                                        false;
                    }

                    drawScoreTag(buffer, 52);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws crowdCount crowd figures centred (anchor 3, HCENTER|VCENTER) at crowdX and crowdY, all
     * using the frame crowdAnim[crowdFrame] picks.
     */
    private void drawBallFrames(Graphics buffer) {
        byte frame = crowdAnim[crowdFrame];

        for (int i = 0; i < crowdCount; ++i) {
            buffer.drawImage(crowdFrames[frame], crowdX[i], crowdY[i], 3);
        }
    }

    private static byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Treats kit value 3 as 2 when initRound compares kits.
     */
    private static byte toByteCapped(int value) {
        return (byte) (value == 3 ? 2 : value);
    }

    /**
     * toByteCapped counts kit values 2 and 3 as the same. Each score counts mismatches
     * between a home and an away kit pair. The combination with the most mismatches is used,
     * and earlier combinations win ties.
     */
    private void initRound() {
        byte homeShirt = toByteCapped(home.kitShirt);
        byte awayShirt = toByteCapped(away.kitShirt);
        byte homeSocks = toByteCapped(home.kitSocks);
        byte awaySocks = toByteCapped(away.kitSocks);
        byte homeAltShirt = toByteCapped(home.kitAltShirt);
        byte awayAltShirt = toByteCapped(away.kitAltShirt);
        byte homeAltSocks = toByteCapped(home.kitAltSocks);
        byte awayAltSocks = toByteCapped(away.kitAltSocks);

        // Example: home kit 1/2 against away kit 1/3, capped to 1/2: shirts match (0), socks match
        // (0), home shirt 1 against away socks 2 (1), home socks 2 against away shirt 1 (1),
        // giving 2.
        int mainVsMain = toByte(homeShirt != awayShirt)
        + toByte(homeSocks != awaySocks)
        + toByte(homeShirt != awaySocks)
        + toByte(homeSocks != awayShirt);

        int mainVsAlt = toByte(homeShirt != awayAltShirt)
        + toByte(homeSocks != awayAltSocks)
        + toByte(homeShirt != awayAltSocks)
        + toByte(homeSocks != awayAltShirt);

        int altVsAlt = toByte(homeAltShirt != awayAltShirt)
        + toByte(homeAltSocks != awayAltSocks)
        + toByte(homeAltShirt != awayAltSocks)
        + toByte(homeAltSocks != awayAltShirt);

        if ((mainVsMain >= mainVsAlt) && (mainVsMain >= altVsAlt)) {
            home.setKit(home.kitShirt,
                              home.kitSocks,
                              true);
            away.setKit(away.kitShirt,
                              away.kitSocks,
                              true);
        } else if (mainVsAlt >= altVsAlt) {
            home.setKit(home.kitShirt,
                              home.kitSocks,
                              true);
            away.setKit(away.kitAltShirt,
                              away.kitAltSocks,
                              true);
        } else {
            home.setKit(home.kitAltShirt,
                              home.kitAltSocks,
                              true);
            away.setKit(away.kitAltShirt,
                              away.kitAltSocks,
                              true);
        }

        // Home takes the five roster players chosen on the line-up.
        home.assignSlots(true, teamSlots);
        int[] spriteSlots = new int[5];
        int nameCount = away.names.length;

        for (int i = 0; i < 5; ++i) {
            spriteSlots[i] =
                            -1;
        }

        // pick five distinct random players for the opponent
        for (int i = 0; i < 5; ++i) {
            // Math.abs of a remainder gives 0..nameCount-1; a value already taken is rolled again,
            // so the away roster needs at least five names for this loop to finish.
            boolean unique = false;

            while ( ! unique) {
                spriteSlots[i] = Math.abs(rnd.nextInt() % nameCount);
                unique = true;

                for (int j = 0; j < i; ++j) {
                    if (spriteSlots[j] == spriteSlots[i]) {
                        unique = false;
                    }
                }
            }
        }

        away.assignSlots(false, spriteSlots);
        // Lining-up state on the match screen; updateHalfState then waits for the fighters before
        // the serve.
        playState =
                        1;
        screen =
                        3;
        kickoffPending =
                        true;
    }

    /**
     * Moves line-up slot index to the next roster player after its current one, wrapping to the
     * start, that fits the slot and is in no other slot; the slot is left unchanged when none
     * fits. With a slot at -1, as loadTeams sets them, the first loop starts at roster 0 and the
     * wrap loop does not run.
     */
    private void rotateTeamSlot(int index) {
        int best = -1;

        for (int loop = teamSlots[index] + 1; loop < home.playerStats.length; ++loop) {
            boolean free = true;

            if ( ! ((home.playerStats[loop][1] != 2) &&
                     (index == 0 || index == 1 || index == 2 || index == 3)
                     || (home.playerStats[loop][1] == 2 && index == 4)) ) {
                continue;
            }

            for (int j = 0; j < 5; ++j) {
                if ((j != index) && (teamSlots[j] == loop)) {
                    free = false;
                }
            }

            if (free) {
                best = loop;
                break;
            }
        }

        if (best == -1) {
            for (int loop = 0; loop < teamSlots[index]; ++loop) {
                boolean free = true;

                if ( ! ((home.playerStats[loop][1] != 2) &&
                         (index == 0 || index == 1 || index == 2 || index == 3)
                         || (home.playerStats[loop][1] == 2 && index == 4)) ) {
                    continue;
                }

                for (int j = 0; j < 5; ++j) {
                    if ((j != index) && (teamSlots[j] == loop)) {
                        free = false;
                    }
                }

                if (free) {
                    best = loop;
                    break;
                }
            }
        }

        if (best > -1) {
            teamSlots[index] =
                            best;
        }
    }

    /**
     * Rereads the same file layout as loadCards. After the first round, the scores survive the
     * rebuild. On the first round, the slots fill from the start of the roster, each with the
     * next eligible free player.
     */
    private void loadTeams(byte teamA,
                           byte teamB) {
        // Reads the card file afresh, because advanceState drops teamData and teamOffsets before
        // calling loadTeams.
        byte[] blob = null;
        short[] offsets = new short[24];

        try {
            InputStream in = getClass( ).getResourceAsStream( "/w" );
            int length = in.read( ) + 256 * in.read( );

            for ( int i = 0; i < 24; ++i ) {
                offsets[ i ] = ( short ) ( in.read( ) + 256 * in.read( ) );
            }

            blob = new byte[ length ];
            for ( int i = 0; i < length; ++i ) {
                blob[ i ] =
                                ( byte )  in.read( );
            }
            in.close( );
        } catch (Exception ex ) {}

        int homeScore = 0;
        int awayScore = 0;
        if (roundCount > 0) {
            homeScore = home.score;
            awayScore = away.score;
        }

        home = new Squad( offsets[ teamA ], blob, this );
        away = new Squad( offsets[ teamB ], blob, this );

        if (roundCount > 0) {
            home.score =
                            homeScore;
            away.score =
                            awayScore;
        }

        if (roundCount == 0) {
            teamSlots = new int[] {-1, -1, -1, -1, -1};
            // The five calls run in slot order, so each slot skips players already placed in
            // earlier slots.
            rotateTeamSlot(0);
            rotateTeamSlot(1);
            rotateTeamSlot(2);
            rotateTeamSlot(3);
            rotateTeamSlot(4);
        }
    }

    /**
     * Queues a screen change and starts the flash; the swap itself waits for advanceState after
     * paint has lowered screenMode. Clearing pauseFrames stops a pending tag from carrying over,
     * and going to the line-up (1) takes play out of its match phases.
     */
    private void setState(int state) {
        screenMode =
                        2;
        pauseFrames =
                        0;
        pendingScreen =
                        state;

        if (state == 1) {
            playState =
                            0;
        }
    }

    /**
     * Called every loop after the splash; returns whether a swap happened. It keeps running false
     * during the swap so runFrame leaves the half-built state alone, drops every large image and
     * table, releases both squads, and calls System.gc before loading what the new screen needs.
     */
    private boolean advanceState() {
        transitioning =
                        true;
        boolean changed = false;

        if ((screenMode == 1) && (pendingScreen > 0)) {
            running = false;
            screen =
                            pendingScreen;
            pendingScreen = 0;
            changed = true;
            backdrop =
                            null;
            teamImages =
                            null;
            teamOffsets =
                            null;
            teamData =
                            null;
            iconImages =
                            null;
            courtTiles =
                            null;
            cardBase =
                            null;
            offscreen =
                            null;
            scoreDigits =
                            null;
            xScale =
                            null;
            xOffset =
                            null;
            yDepth =
                            null;
            yLift =
                            null;
            screenMode =
                            0;
            headerImage =
                            null;
            footerImage =
                            null;
            offscreen =
                            null;
            teamNames =
                            null;
            System.gc();

            if (home != null) {
                home.release();
            }

            if (away != null) {
                away.release();
            }

            System.gc();
            System.gc();

            switch ( screen ) {
                // Line-up: the board graphics are needed because drawMatchScreen draws over the
                // court and uses the stat icons; loadTeams then builds both squads from pickA and
                // pickB.
                case 1:
                    loadBoard();

                    try {
                        backdrop =
                                        Image.createImage("/j");
                    } catch (Exception ex) {
                    }

                    loadTeams((byte) pickA, (byte) pickB);
                    sound.play(3);
                    break;
                // Match start: the board is loaded again after the drop above, and initRound
                // chooses kits and the away line-up and moves screen to 3.
                case 2:
                    loadBoard();
                    initRound();
                    break;
                // Menus: the squads are dropped, and loadCards ends in enterMenu.
                case 4:
                    home =
                                    null;
                    away =
                                    null;
                    loadCards();
                    sound.play(3);
                    break;
                default:
                    break;
            }

            running =
                            true;
        }

        // Cleared at the end of every call, swap or not; paint skips only while a call is under
        // way.
        transitioning =
                        false;
        return changed;
    }

    /**
     * Sets flightFrames to the smallest count whose summed rises n/gravityDiv (n = 1..count) reach
     * startVel. With gravityDiv 15 and startVel 30, n = 1..14 add 0, n = 15..29 add 1 each (15)
     * and n = 30.. add 2 each, giving 29 at 36 and 31 at 37, so flightFrames = 37.
     */
    private void computeFlightTime(int startVel) {
        flightFrames =
                        0;

        for (int height = 0; startVel > height; height += flightFrames / gravityDiv) {
            ++flightFrames;
        }
    }

    /**
     * Starts a kick from the ball's spot toward (targetX, targetY), with enough lift to pass
     * height targetZ, taken by kicker from field x kickX on row kickLane.
     */
    public final void kickBall(int targetX, int targetY, int targetZ, int kickX, int kickLane, Fighter kicker) {
        // Aiming at the x-80 or x-1020 post from behind it moves the aim 40 units toward the
        // middle.
        if ((targetX == 80) && (ballX < targetX)) {
            targetX += 40;
        }

        if ((targetX == 1020) && (ballX > targetX)) {
            targetX -= 40;
        }

        this.kickX =
                        kickX;
        this.kickLane =
                        kickLane;

        int accuracy;
        // Inside the yLift band (kickX between yLift[row] and 1100 - yLift[row]) the kicker's
        // weight is used, outside it its power. That stat is the percent chance, against a roll of
        // 0..99, that the kick flies true.
        if ((this.kickX >= yLift[this.kickLane]) && (this.kickX <= 1100 - yLift[this.kickLane])) {
            accuracy = kicker.weight;
        } else {
            accuracy = kicker.power;
        }

        boolean accurate = accuracy > Math.abs(rnd.nextInt() % 100);
        // A miss shifts the aim 20 units toward the middle half the time, and always 15 rows up or
        // down.
        int offsetX = !accurate ? (Math.abs(rnd.nextInt() % 2) == 0 ? (targetX < 550 ? 20 : -20) : 0) : 0;
        int offsetY = !accurate ? (Math.abs(rnd.nextInt() % 2) == 0 ? -15 : 15) : 0;

        ballAirborne =
                        true;
        ballInPlay =
                        true;
        targetBallX =
                        targetX + offsetX;
        targetBallY =
                        targetY + offsetY;
        // Position in 1/10000 units, so stepKick can move by fractions of a unit per substep.
        posX =
                        ballX * 10000;
        posY =
                        ballY * 10000;
        flightDuration =
                        500;
        // Speed per substep is distance*10000/500, so the ball covers the gap in 500 substeps
        // unless the clamp to 10000 (one unit per substep) cuts it: from x 550 to 1020 gives
        // 470*10000/500 = 9400.
        velY = (targetBallY - ballY) * 10000 / flightDuration;
        velX = (targetBallX - ballX) * 10000 / flightDuration;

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

        int steps = flightDuration / 5;

        // find the smallest launch speed that clears the target height
        for (int frames = 0; frames < 80; ++frames) {
            // For each trial speed, 100 steps of rise are simulated, with the speed dropping by
            // one each step. Integer division rounds toward zero, so with gravityDiv 15 the first
            // 14 negative speeds lose no height. The first speed ending above targetZ is kept in
            // flightFrames; if none does, 79 stays.
            int height = ballZ;
            int speed = frames;
            boolean stepped = false;

            for (int step = 0; step < steps; ++step) {
                height += speed / gravityDiv;
                stepped = true;
                --speed;
            }

            flightFrames = frames;

            if ((height > targetZ) && (stepped)) {
                break;
            }
        }

        // The new arc starts rising, so stepBall counts flightFrames down first.
        ballFalling = false;
    }

    /**
     * Counts a fighter whose hit point (hitX, hitY) is within 5 units of the ball in x and height
     * and within 4 rows. Strength is speed/2 plus 0..speed-1. The strongest so far, with later
     * fighters winning ties, supplies the facing and side applyPhysics uses; speed must be
     * non-zero for the modulo.
     */
    private void tryIntercept(Fighter f) {
        if ((Math.abs(f.hitX - ballX) <  6) && (Math.abs(f.y - ballY) <  5) && (Math.abs(ballZ - f.hitY) <  6)) {
            int strength = f.speed / 2 + Math.abs(rnd.nextInt() % f.speed);

            if (bestIntercept <= strength) {
                bestIntercept = strength;
                interceptDir = f.facing;
                interceptSide = f.squad == home ? 1 : 2;
            }
        }
    }

    /**
     * A fighter within 24 units in x and 9 rows of a ball below height 40 takes it. While carrying
     * is set and this fighter's squad lacks hasBall, the take succeeds only when speed is below a
     * roll of 0..499: speed 200 wins on rolls 200..499, 60 percent of the time.
     */
    private void tryTackle(Fighter f) {
        if ((Math.abs(f.x - ballX) < 25) && (Math.abs(f.y - ballY) <  10)) {
            if (ballZ < 40) {
                boolean wins = true;

                if ((carrying) && ( ! f.squad.hasBall ) ) {
                    wins = f.speed < Math.abs(rnd.nextInt() % 500);
                }

                if (wins) {
                    // Taking the ball ends a restart (5 or 6) and returns play to live.
                    if (playState == 5) {
                        playState =
                                        3;
                        pressureTicks =
                                        0;
                        stallTicks =
                                        0;
                    }

                    if (playState == 6) {
                        playState =
                                        3;
                    }

                    ballHeld =
                                    true;
                    ballInPlay =
                                    false;
                    carrying =
                                    false;

                    // Every fighter drops to state 0 before the taker gets state 1, so exactly one
                    // fighter holds the ball.
                    for (int i = 0; i < 5; ++i) {
                        home.fighters[i].setState(0);
                        away.fighters[i].setState(0);
                    }

                    f.setState(1);

                    // A change of side restarts the possession clocks that tickClock counts.
                    if ( ! f.squad.hasBall ) {
                        resetPlay();
                    }
                }
            }
        }
    }

    /**
     * Turns the intercept recorded this tick into a deflection: x speed 3500..6499 per substep in
     * the interceptor's facing (reversed during the serve countdown, state 2), y speed
     * -1999..1999, and a new rise from computeFlightTime(30) at gravityDiv 15. Clearing the record
     * on every call stops one intercept from being applied twice.
     */
    private void applyPhysics() {
        if (interceptDir != 0) {
            if (playState == 2) {
                interceptDir *= -1;
            }

            int newVelX = interceptDir * (3500 + Math.abs(rnd.nextInt() % 3000));
            int newVelY = rnd.nextInt() % 2000;
            gravityDiv = 15;
            posX = ballX * 10000;
            posY = ballY * 10000;
            velX = newVelX;
            velY = newVelY;
            computeFlightTime(30);
            lastSide = interceptSide;
        }

        interceptDir =
                        0;
        bestIntercept =
                        0;
    }

    /**
     * Runs while a fighter holds the ball. The holder is the last state-1 fighter scanned, an away
     * one winning over a home one at the same index, and side is the number of the defending side.
     * Each defender not cooling down, not in state 2 and below state 4, within 4 rows and 9 units
     * of the holder, contests it.
     */
    private void resolveContacts() {
        Squad defenders = null;
        Fighter f = null;
        int side = 0;
        int carrierIdx = 0;

        for (int i = 0; i < 5; ++i) {
            if (home.fighters[i].state == 1) {
                carrierIdx =
                                i;
                defenders =
                                away;
                f =
                                home.fighters[i];
                side =
                                2;
            }

            if (away.fighters[i].state == 1) {
                carrierIdx =
                                i;
                defenders =
                                home;
                f =
                                away.fighters[i];
                side =
                                1;
            }
        }

        if ( side != 0 ) {
            for (int i = 0; i < 5; ++i) {
                if ((defenders.fighters[i].cooldown == 0) && (defenders.fighters[i].state != 2) && (defenders.fighters[i].state < 4) && (Math.abs(defenders.fighters[i].y - f.y) < 5) && (Math.abs(defenders.fighters[i].x - f.x)
                                < 10)) {
                    // Both get a 15-tick cooldown, so one meeting is resolved once rather than
                    // every tick.
                    defenders.fighters[i].cooldown = 15;
                    f.cooldown = 15;
                    // With speed 40 the holder rolls 20..39, since the remainder is halved before
                    // Math.abs, less 25, or less 5 when stuck; a defender of speed 40 also rolls
                    // 20..39. The holder keeps the ball unless the defender's roll is higher.
                    int carrierRoll = f.speed / 2 + Math.abs(rnd.nextInt() % f.speed / 2);
                    int carrierHold = carrierRoll + (f.stuck ? -5 : -25);
                    int tacklerRoll = defenders.fighters[i].speed / 2 + Math.abs(rnd.nextInt() % defenders.fighters[i].speed / 2);

                    // A foul occurs with chance speed out of 2000 (speed 40 gives 2 percent): the
                    // holder's index becomes the kicker and event 4 names the defending side.
                    if (defenders.fighters[i].speed > Math.abs(rnd.nextInt() % 2000)) {
                        kickerIdx =
                                        carrierIdx;
                        triggerEvent(4, side);
                    }

                    // Knocked loose: x speed 6000..35998 per substep in the holder's facing, y
                    // speed 4002..11998, a rise from computeFlightTime(70), tackles paused for 10
                    // ticks, and the holder back to state 0.
                    if (tacklerRoll > carrierHold) {
                        interceptDir =
                                        f.facing;
                        int newVelX = 2 * interceptDir * (3000 + Math.abs(rnd.nextInt() % 15000));
                        int newVelY = 2 * (4000 + rnd.nextInt() % 2000);
                        gravityDiv =
                                        15;
                        posX =
                                        ballX * 10000;
                        posY =
                                        ballY * 10000;
                        velX =
                                        newVelX;
                        velY =
                                        newVelY;
                        computeFlightTime(70);
                        cooldownTicks =
                                        10;
                        ballHeld =
                                        false;
                        f.state =
                                        0;
                    }
                }
            }
        }
    }

    /**
     * One tick of height, changing only while nobody holds or carries the ball.
     */
    private void stepBall() {
        if ((flightFrames > 0) && ( !ballFalling )) {
            --flightFrames;
            ballZ += flightFrames / gravityDiv;
        }

        // Top of the arc: the fall begins, and from now on bounces run from this method alone.
        if ((flightFrames == 0) && ( !ballFalling )) {
            ballFalling =
                            true;
            ballAirborne =
                            false;
        }

        // Falling speeds up by one per tick.
        if ((ballFalling) && ( !ballAirborne )) {
            ++flightFrames;
            ballZ -= flightFrames / gravityDiv;

            // On landing the ball keeps 80 percent of its fall speed for the next rise (40 becomes
            // 32) and 60 percent of its ground speed, so bounces die away. A kick restart with no
            // extra kicks owed returns to live play.
            if (ballZ <= 0) {
                flightFrames = flightFrames * 8 / 10;
                ballFalling = false;

                if ( (playState == 6) && (kickAgainCount == 0)) {
                    playState =
                                    3;
                }

                velY = velY * 6 / 10;
                velX = velX * 6 / 10;
                home.hasBall =
                                false;
                away.hasBall =
                                false;
                ballInPlay =
                                false;
            }
        }

        // Keeps height at or above 0, and clears both possession flags while the ball is on the
        // ground.
        if (ballZ < 0) {
            ballZ =
                            0;
            home.hasBall =
                            false;
            away.hasBall =
                            false;
        }
    }

    /**
     * Moves the ball in 5 substeps per tick. Rows are clamped to 0..299 for the tables, while x is
     * left free so checkPossession can see the ball leave 0..1100.
     */
    private void stepKick() {
        for (int step = 0; step < 5; ++step) {
            if ((velX != 0) || (velY != 0)) {
                posX += velX;
                posY += velY;
                if (posY < 0) {
                    posY =
                                    0;
                }

                if (posY > 2990000) {
                    posY =
                                    2990000;
                }

                ballX = posX / 10000;
                ballY = posY / 10000;

                // crossbar height while falling: check the posts
                if ((Math.abs(ballY - 150) < 10) && (ballZ > 120) && (ballZ < 130) && (ballFalling)) {
                    // Reached for rows 141..159 and heights 121..129; a post counts within 14
                    // units of x 80 or 1020. Which timer shakes depends on flipped, because the
                    // goal drawn on the left is the far one after the ends swap.
                    boolean atPost = false;

                    if (Math.abs(ballX - 80) < 15) {
                        atPost = true;
                        ballX =
                                        80;

                        if ( ! flipped ) {
                            leftPostTimer =
                                            20;
                        } else {
                            rightPostTimer = 20;
                        }
                    }

                    if (Math.abs(ballX - 1020) < 15) {
                        atPost = true;
                        ballX =
                                        1020;

                        if ( flipped ) {
                            leftPostTimer =
                                            20;
                        } else {
                            rightPostTimer =
                                            20;
                        }
                    }

                    if (atPost) {
                        // rnd.nextInt() % 10 gives -9..9, and below -5 means -9..-6, about one
                        // time in five. Then the ball bounces back toward the middle at
                        // 1000..1999, is moved 10 units either way, and rises again.
                        if (rnd.nextInt() % 10 < -5) {
                            int newVelX = (ballX > 550 ? -1 : 1) * (1000 + Math.abs(rnd.nextInt() % 1000));
                            int newVelY = rnd.nextInt() % 1000;
                            gravityDiv =
                                            15;
                            ballX = rnd.nextInt() % 2 < 0 ? ballX + 10 : ballX - 10;
                            posX =
                                            ballX * 10000;
                            posY =
                                            ballY * 10000;
                            velX =
                                            newVelX;
                            velY =
                                            newVelY;
                            ballFalling =
                                            false;
                            computeFlightTime(30);
                            leftPostTimer =
                                            0;
                            rightPostTimer =
                                            0;
                        } else {
                            // Otherwise it is a score. The ball is set onto row 150 with no
                            // sideways speed and x speed capped at ±2000, and ballInPlay stays
                            // true so checkScoring waits for it.
                            sound.play(1);
                            velY =
                                            0;
                            ballInPlay =
                                            true;
                            ballY =
                                            150;
                            posX =
                                    ballX * 10000;
                            posY =
                                    ballY * 10000;

                            if (velX > 2000) {
                                velX =
                                                2000;
                            }

                            if (velX < -2000) {
                                velX =
                                                -2000;
                            }

                            // Points: 1 on a kick restart, 3 when the kick was taken inside the
                            // yLift band, 2 otherwise.
                            if (playState == 6) {
                                scoreGain =
                                                1;
                            } else if ((kickX >= yLift[kickLane]) && (kickX <= 1100 - yLift[kickLane])) {
                                scoreGain =
                                                3;
                            } else {
                                scoreGain =
                                                2;
                            }

                            // A score at the x-80 post is credited to side 2 (away), and at x 1020
                            // to side 1 (home).
                            triggerEvent(6, ballX < 550 ? 2 : 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts carrying the ball from its spot toward owner; from the next tick tickGame runs
     * stepCarry instead of the free-ball steps. The position is stored in 1/10000 units to match
     * stepCarry.
     */
    public final void setBallOwner(Fighter owner) {
        ballHeld =
                        false;
        carrying =
                        true;
        chaseTarget =
                        owner;
        startX =
                        ballX;
        startY =
                        ballY;
        posX =
                        ballX * 10000;
        posY =
                        ballY * 10000;
    }

    /**
     * Moves the ball 5 units per tick along the longer axis and proportionally along the other;
     * fracX is added to y and fracY to x. Target 100 right and 20 down gives dx 101 and dy 21, so
     * x gains 50000 and y gains 20*50000/101 = 9900, about one unit. The +1 on each distance keeps
     * the divisors above 0.
     */
    private void stepCarry() {
        int dx = Math.abs(chaseTarget.x - ballX) + 1;
        int dy = Math.abs(chaseTarget.y - ballY) + 1;
        int distX = dx;
        int distY = dy;

        int fracX;
        int fracY;
        if (dx > dy) {
            fracX = (chaseTarget.y - ballY) * 50000 / dx;

            if (chaseTarget.x - ballX > 0) {
                fracY = 50000;
            } else {
                fracY = -50000;
            }
        } else {
            fracY = (chaseTarget.x - ballX) * 50000 / dy;

            if (chaseTarget.y - ballY > 0) {
                fracX = 50000;
            } else {
                fracX = -50000;
            }
        }

        posX += fracY;
        posY += fracX;
        ballX = posX / 10000;
        ballY = posY / 10000;

        // Progress is measured on whichever axis has the larger total distance, and phase is true
        // before the midpoint.
        int startDist = Math.abs(ballX - startX);
        int endDist = Math.abs(ballX - chaseTarget.x);
        int dist = (startDist + endDist) / 10;
        boolean phase = startDist < endDist;

        int arcY = Math.abs(ballY - startY);
        int arcEnd = Math.abs(ballY - chaseTarget.y);
        int arcDist = (arcY + arcEnd) / 10;

        if (arcDist > dist) {
            dist = arcDist;
            startDist = arcY;
            endDist = arcEnd;
            phase = startDist < endDist;
        }

        // arc height peaks halfway between start and target
        int bob = (10000 - Math.abs(20000 / (startDist + endDist + 1) * startDist - 10000)) / 100 + 1;

        // The bob factor is 1 at the start and end and about 100 midway: total 100 with startDist
        // 50 gives 20000/101 = 198, times 50 = 9900, so (10000 - 100)/100 + 1 = 100. Height is 70
        // + dist*bob/100 in the first half and 35 + (dist + 40)*bob/100 in the second.
        if (phase) {
            ballZ = 70 + dist * bob / 100;
        } else {
            ballZ = 35 + (dist + 70 - 40 + 10) * bob / 100;
        }

        // Within 1 unit on both axes (the +1 above makes the test < 3) the ball drops to height 5.
        if ((Math.abs(distX) < 3) && (Math.abs(distY) < 3)) {
            ballZ =
                            5;
        }

        // team is the side opposite chaseTarget, whose fighters get a pickup chance each tick;
        // chaseTarget has to be one of the ten fighters for team to be set.
        Squad team = null;

        for (int n = 0; n < 5; ++n) {
            if (home.fighters[n] == chaseTarget) {
                team = away;
            }

            if (away.fighters[n] == chaseTarget) {
                team = home;
            }
        }

        for (int n = 0; n < 5; ++n) {
            tryPickup(team.fighters[n]);
        }
    }

    /**
     * A fighter within 19 units in x and 6 rows of a ball no higher than 70 takes it with chance
     * speed out of 300 (speed 60 gives 20 percent). The taker gets state 6, any restart returns to
     * live play, and lastPossession records its side.
     */
    private void tryPickup(Fighter f) {
        if ((ballZ <= 70) && (Math.abs(ballX - f.x) < 20) && (Math.abs(ballY - f.y) < 7)
                        && (Math.abs(rnd.nextInt() % 300) < f.speed)) {
            if (playState == 5) {
                playState = 3;
                pressureTicks = 0;
                stallTicks = 0;
            }

            if (playState == 6) {
                playState =
                                3;
            }

            ballHeld = true;
            ballInPlay =
                            false;
            carrying =
                            false;

            for (int i = 0; i < 5; ++i) {
                home.fighters[i].setState(0);
                away.fighters[i].setState(0);
            }

            lastPossession =
                            f.squad == home ? 1 : 2;
            f.setState(6);
            resetPlay();
        }
    }

    /**
     * One physics tick. Tackles are tried unless the ball is held, play is in state 7, or the
     * cooldown runs. A free ball then gets height (stepBall) before position (stepKick), so the
     * post test sees this tick's falling flag; attacking fighters try to intercept, and
     * applyPhysics applies the best one.
     */
    private void tickGame() {
        if ((flightFrames > 0) || (velX != 0) || (velY != 0)) {
            rallyTicks++;
        }

        if (cooldownTicks > 0) {
            --cooldownTicks;
        }

        if ( ! ballHeld && playState != 7 && cooldownTicks == 0) {
            for (int i = 0; i < 5; ++i) {
                if (home.fighters[i].canMove()) {
                    tryTackle(home.fighters[i]);
                }

                if (away.fighters[i].canMove()) {
                    tryTackle(away.fighters[i]);
                }
            }
        }

        if (!carrying) {
            stepBall();
            stepKick();

            if ( ! ballHeld ) {
                for ( int i = 0; i < 5; ++i ) {
                    if ( home.fighters[ i ].isAttacking( ) ) {
                        tryIntercept( home.fighters[ i ] );
                    }

                    if ( away.fighters[ i ].isAttacking( ) ) {
                        tryIntercept( away.fighters[ i ] );
                    }
                }
            }

            applyPhysics();
        } else {
            stepCarry();
        }
    }

    /**
     * The ball's screen x less half the view, clamped to 0..404 (580 - 176). Ball at 550 on row
     * 150: width 494, so scale 4490 and offset 43, giving 4490*550/10000 + 43 - 88 = 201. When
     * flipped, the mirrored field puts the ball near 580 minus its unmirrored x, so 404 - cameraX
     * follows it.
     */
    private void updateCamera() {
        cameraX = xScale[ballY] * ballX / 10000 + xOffset[ballY] - 88;
        if (cameraX < 0) {
            cameraX =
                            0;
        }

        if (cameraX > 404) {
            cameraX =
                            404;
        }

        if (flipped) {
            cameraX =
                            404 - cameraX;
        }
    }

    /**
     * Ticks all ten fighters, and moves selected to a home fighter with state 1. On a change, live
     * play starts the new one running in the direction given by home.leftSide (mirrored by
     * flipped); targets are cleared and heights reset.
     */
    private void updateSelection() {
        int oldSelected = selected;

        for (int i = 0; i < 5; ++i) {
            home.fighters[i].tick();
            away.fighters[i].tick();

            if (home.fighters[i].state == 1) {
                selected =
                                i;
            }
        }

        if (oldSelected != selected) {
            int facingDir = !flipped ? 1 : -1;
            moveDir = playState == 3 ? (home.leftSide ? facingDir : -1 * facingDir) : 0;
            targetCount =
                            0;

            for (int i = 0; i < 5; ++i) {
                home.fighters[i].height = 0;
            }
        }
    }

    /**
     * State 1 keeps the ball at the centre and ticks the fighters until none is in state 3. Then
     * it resets the ball and sets up the serve: gravityDiv 5 with computeFlightTime(110) makes the
     * ball rise from the centre. The serve countdown of 35 calls comes next, two calls per frame
     * because runFrame makes two passes.
     */
    private void updateHalfState() {
        switch (playState) {
            case 1: {
                boolean settled = true;
                ballX = 550;
                ballY = 150;

                for (int i = 0; i < 5; ++i) {
                    if (home.fighters[i].state == 3) {
                        settled = false;
                    }

                    if (away.fighters[i].state == 3) {
                        settled = false;
                    }

                    home.fighters[i].tick();
                    away.fighters[i].tick();
                }

                if (settled) {
                    pauseFrames = 0;
                    eventCode = 0;
                    ballAirborne = false;
                    ballInPlay = false;
                    ballFalling = false;
                    gravityDiv = 5;
                    ballHeld = false;
                    ballX = 550;
                    ballY = 150;
                    ballZ = 0;
                    velX = 0;
                    velY = 0;
                    posX = 0;
                    posY = 0;
                    carrying = false;
                    computeFlightTime( 110);
                    playState = 2;
                    serveTimer = 35;
                    // halfLength 0..4 gives 120..600 seconds. Rounds past the fourth, which only
                    // happen after a level score, get half.
                    gameClock = ( halfLength + 1) * 120;
                    if (roundCount > 3) {
                        gameClock /= 2;
                    }

                    moveDir = 0;

                    if (kickoffPending) {
                        sound.play(2);
                        kickoffPending = false;
                    }

                    for (int i = 0; i < 5; ++i) {
                        home.fighters[i].height = 0;
                        away.fighters[i].height = 0;
                    }
                    return;
                }
                break;
            }
            case 2:
                if (serveTimer > 0) {
                    --serveTimer;
                    return;
                }
                playState = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Restarts both possession clocks that tickClock counts.
     */
    private void resetPlay() {
        pressureTicks = 0;
        stallTicks = 0;
    }

    /**
     * Called once per pass in live play; each 20th call is a clock second, so 10 frames at two
     * passes per frame. Events fire on reaching exactly 8 pressure seconds (event 1) or 24 held
     * seconds (event 2), named for the holding side (the last scanned, away over home), until
     * resetPlay clears the counts.
     */
    private void tickClock() {
        ++clockTicks;

        if (clockTicks == 20) {
            clockTicks = 0;
            if (gameClock > 0) {
                --gameClock;
            }

            boolean pressure = false;
            boolean active = false;
            int side = 0;

            for ( int n = 0; n < 5; ++n) {
                if ((home.fighters[n].state == 1) || home.hasBall && home.target == n) {
                    if (home.fighters[n].x < 550) {
                        pressure = true;
                    }

                    active = true;
                    side = 1;
                }

                if ((away.fighters[n].state == 1) || (away.hasBall) && (away.target == n)) {
                    if (away.fighters[n].x > 550) {
                        pressure = true;
                    }

                    active = true;
                    side = 2;
                }
            }

            if (pressure) {
                ++pressureTicks;
            }

            if (active) {
                ++stallTicks;
            }

            if (pressureTicks == 8) {
                triggerEvent(1, side);
            }

            if (stallTicks == 24) {
                triggerEvent(2, side);
            }
        }
    }

    /**
     * Ends a round once the clock is at 0, play is past lining up, and no kick or pass is still
     * under way. It counts the round and shows a 30-frame tag: after the fourth round, event 8
     * when home leads, 9 when away leads, 10 when level; earlier rounds use 7. State 99 stops the
     * simulation until runFrame acts after the tag.
     */
    private void checkScoring(){
        if ( ( gameClock != 0 )
                        || ( playState <= 1 ) || ballInPlay )
            return;
        ++roundCount;
        pauseFrames =
                        30;
        if ( roundCount > 3 ) {
            sound.play(2);

            if (home.score > away.score)
            {
                eventCode = 8;
            } else if (home.score < away.score)
            {
                eventCode = 9;
            } else
            {
                eventCode = 10;
            }
        } else {
            eventCode = 7;
            sound.play(2);
        }
        playState = 99;
    }

    /**
     * Works out the holding side from state 1, else from the hasBall flags; away wins ties. A ball
     * outside x 0..1100 or above row 4 raises event 5 against the last side to hold.
     */
    private void checkPossession() {
        int side = 0;

        for (int k = 0; k < 5; k++) {
            if (home.fighters[k].state == 1) {
                side = 1;
            }

            if (away.fighters[k].state == 1) {
                side = 2;
            }
        }

        if (side == 0) {
            if ( home.hasBall ) {
                side = 1;
            }

            if ( away.hasBall ) {
                side = 2;
            }
        }

        if (side != 0) {
            lastSide = side;
        }

        if ((ballX < 0) || (ballX > 1100) || (ballY < 4)) {
            triggerEvent(5, lastSide);
        }

        // A side that keeps the ball, takes it past x 550 and then brings it back raises event 3
        // against itself; a change of side clears the mark.
        if (side == lastPossession) {
            if (side == 1) {
                if (ballX > 550) {
                    halfCrossed = true;
                }

                if ((ballX < 550) && (halfCrossed)) {
                    triggerEvent(3, 1);
                    halfCrossed = false;
                }
            }

            if (side == 2) {
                if (ballX < 550) {
                    halfCrossed = true;
                }

                if ((ballX > 550) && (halfCrossed)) {
                    triggerEvent(3, 2);
                    halfCrossed = false;
                }
            }
        } else {
            halfCrossed = false;
        }

        lastPossession = side;
    }

    /**
     * Clears height and state for all ten fighters, then gives keeperIdx of team state 1 and marks
     * the ball held, so the restart begins with that fighter holding it.
     */
    private void setupFormation(Squad team, int keeperIdx) {
        for (int i = 0; i < 5; ++i) {
            home.fighters[i].height = 0;
            away.fighters[i].height = 0;
            home.fighters[i].state = 0;
            away.fighters[i].state = 0;
        }

        team.fighters[keeperIdx].state = 1;
        ballHeld =
                        true;
    }

    /**
     * End-line restart. With the holder at (5, 150) facing 1, teammates go to (255, 80), (255,
     * 220), (155, 110) and (155, 190), facing back toward the holder; opponents go to (205, 150),
     * (275, 80), (275, 220) and two at x 200 or 900 on rows 100 and 200. Rows are clamped to
     * 4..299, x is not.
     */
    private void formationLeft(int keeperIdx, Squad team, Squad opponent) {
        int slot = 0;
        int facing = team.fighters[keeperIdx].facing;

        for (int j = 0; j < 5; ++j) {
            if (j == keeperIdx) {
                continue;
            }

            switch (slot) {
                case 0:
                    team.fighters[j].x = team.fighters[keeperIdx].x + facing * 250;
                    team.fighters[j].y = team.fighters[keeperIdx].y - 70;
                    break;
                case 1:
                    team.fighters[j].x = team.fighters[keeperIdx].x + facing * 250;
                    team.fighters[j].y = team.fighters[keeperIdx].y + 70;
                    break;
                case 2:
                    team.fighters[j].x = team.fighters[keeperIdx].x + facing * 150;
                    team.fighters[j].y = team.fighters[keeperIdx].y - 40;
                    break;
                case 3:
                    team.fighters[j].x = team.fighters[keeperIdx].x + facing * 150;
                    team.fighters[j].y = team.fighters[keeperIdx].y + 40;
                    break;
                default:
                    break;
            }

            ++slot;
            team.fighters[j].facing = -facing;
        }

        opponent.fighters[4].x = ( team.fighters[ keeperIdx ].x + facing * 200);
        opponent.fighters[4].y = team.fighters[keeperIdx].y;
        opponent.fighters[0].x = ( team.fighters[ keeperIdx ].x + facing * 270);
        opponent.fighters[0].y = ( team.fighters[ keeperIdx ].y - 70);
        opponent.fighters[1].x = ( team.fighters[ keeperIdx ].x + facing * 270);
        opponent.fighters[1].y = ( team.fighters[ keeperIdx ].y + 70);
        opponent.fighters[2].x = opponent.leftSide ? 200 : 900;
        opponent.fighters[2].y =
                        100;
        opponent.fighters[3].x = opponent.leftSide ? 200 : 900;
        opponent.fighters[3].y =
                        200;
        for (int j = 0; j < 5; ++j) {
            if (team.fighters[j].y < 4) {
                team.fighters[j].y =
                                4;
            }

            if (team.fighters[j].y > 299) {
                team.fighters[j].y =
                                299;
            }

            if (opponent.fighters[j].y < 4) {
                opponent.fighters[j].y =
                                4;
            }

            if (opponent.fighters[j].y > 299) {
                opponent.fighters[j].y =
                                299;
            }
        }

        setupFormation(team, keeperIdx);
    }

    /**
     * Sideline restart from row 4. With the holder at x 600, teammates go to (550, 84), (650, 84),
     * (700, 184) and (500, 184), facing as the holder; opponents go to (600, 124), (700, 164),
     * (500, 164) and two at x 200 or 900. x is clamped to 20..1080; rows are not clamped, and the
     * lowest used is 184.
     */
    private void formationRight(int keeperIdx, Squad team, Squad opponent) {
        int slot = 0;

        for (int i = 0; i < 5; ++i) {
            if (i == keeperIdx) {
                continue;
            }

            switch (slot) {
                case 0:
                    team.fighters[i].x = ( team.fighters[ keeperIdx ].x  - 50);
                    team.fighters[i].y = ( team.fighters[ keeperIdx ].y + 80);
                    break;
                case 1:
                    team.fighters[i].x = ( team.fighters[ keeperIdx ].x  + 50);
                    team.fighters[i].y = ( team.fighters[ keeperIdx ].y + 80);
                    break;
                case 2:
                    team.fighters[i].x = ( team.fighters[ keeperIdx ].x  + 100);
                    team.fighters[i].y = ( team.fighters[ keeperIdx ].y + 180);
                    break;
                case 3:
                    team.fighters[i].x = ( team.fighters[ keeperIdx ].x  - 100);
                    team.fighters[i].y = ( team.fighters[ keeperIdx ].y + 180);
                    break;
                default:
                    break;
            }

            ++slot;
            team.fighters[i].facing = team.fighters[keeperIdx].facing;
        }

        opponent.fighters[4].x = team.fighters[keeperIdx].x;
        opponent.fighters[4].y = ( team.fighters[ keeperIdx ].y + 120);
        opponent.fighters[0].x = ( team.fighters[ keeperIdx ].x  + 100);
        opponent.fighters[0].y = ( team.fighters[ keeperIdx ].y + 160);
        opponent.fighters[1].x = ( team.fighters[ keeperIdx ].x  - 100);
        opponent.fighters[1].y = ( team.fighters[ keeperIdx ].y + 160);
        opponent.fighters[2].x = opponent.leftSide ? 200 : 900;
        opponent.fighters[2].y =
                        100;
        opponent.fighters[3].x = opponent.leftSide ?  200 : 900;
        opponent.fighters[3].y =
                        200;
        for (int j = 0; j < 5; ++j) {
            if (team.fighters[j].x < 20) {
                team.fighters[j].x =
                                20;
            }

            if (team.fighters[j].x > 1080) {
                team.fighters[j].x =
                                1080;
            }

            if (opponent.fighters[j].x < 20) {
                opponent.fighters[j].x =
                                20;
            }

            if (opponent.fighters[j].x > 1080) {
                opponent.fighters[j].x =
                                1080;
            }
        }

        setupFormation(team, keeperIdx);
    }

    /**
     * Kick restart: the kicker stands at (250, 150), or at x 850 when leftSide, facing 1 if
     * leftSide and -1 otherwise. Teammates fill spots 1..4 in index order, and opponents take setX
     * and setY by their own index, all facing the same way.
     */
    private void kickoffFormation(Squad team, Squad opponent) {
        team.fighters[kickerIdx].x = ( team.leftSide ? ( 1100 - formX[0]) : formX[0]);
        team.fighters[kickerIdx].y = formY[0];
        team.fighters[kickerIdx].facing = team.leftSide ? 1 : -1;
        team.fighters[kickerIdx].state = 1;
        ballHeld =
                        true;
        int slot = 1;

        for (int i = 0; i < 5; ++i) {
            if (i != kickerIdx) {
                team.fighters[i].x = ( team.leftSide ? ( 1100 - formX[slot]) : formX[slot]);
                team.fighters[i].y = formY[slot];
                team.fighters[i].facing = team.leftSide ? 1 : -1;
                ++slot;
            }

            opponent.fighters[i].x = ( team.leftSide ? ( 1100 - setX[i]) : setX[i]);
            opponent.fighters[i].y = setY[i];
            opponent.fighters[i].facing = team.leftSide ? 1 : -1;
        }

        setupFormation(team, kickerIdx);
    }

    /**
     * Restart after a score: fighter 4 stands at the end (x 10 if leftSide, else 1090) on row 150,
     * teammates take formX and formY unmirrored for a leftSide team, and opponents line up at x
     * 550 on rows 20, 50, 80, 110 and 140, facing the other way.
     */
    private void receiveFormation(Squad team, Squad opponent) {
        team.fighters[4].x = (team.leftSide ? 10 : 1090);
        team.fighters[4].y = formY[0];
        team.fighters[4].facing = team.leftSide ? 1 : -1;
        team.fighters[4].state = 1;
        ballHeld =
                        true;
        int slot = 1;

        for (int i = 0; i < 5; ++i) {
            if (i != 4) {
                team.fighters[i].x = team.leftSide ? formX[slot] : ( 1100 - formX[slot]);
                team.fighters[i].y = formY[slot];
                team.fighters[i].facing = team.leftSide ? 1 : -1;
                ++slot;
            }

            opponent.fighters[i].x = 550;
            opponent.fighters[i].y = ( 20 + i * 30);
            opponent.fighters[i].facing = team.leftSide ? -1 : 1;
        }

        setupFormation(team, 4);
    }

    private void triggerEvent(int eventId, int side) {
        // Acts in live play (3) for positive ids and sides, or for any call during a kick restart
        // (6); otherwise the call does nothing.
        if (((playState == 3) && (eventId > 0) && (side > 0)) || (playState == 6)) {
            moveDir =
                            0;
            eventCode =
                            eventId;
            pauseFrames =
                            30;
            playState = 4;

            // Ids below 6 are stoppages that kill the ball in flight; id 6 is a score, moving to
            // state 7 and adding scoreGain to that side.
            if (eventId < 6) {
                ballInPlay =
                                false;
                sound.play(2);
            }

            if (eventId == 6) {
                playState =
                                7;
                (side == 1 ? home : away).score += scoreGain;
            }

            ballHeld =
                            false;
            home.hasBall =
                            false;
            away.hasBall =
                            false;
            home.charging =
                            false;
            away.charging =
                            false;

            // Fighters in state 7 keep it; the rest drop to 0.
            for (int i = 0; i < 5; ++i) {
                if (home.fighters[i].state !=  7 )

                    home.fighters[i].state = 0;

                if (away.fighters[i].state !=  7 )

                    away.fighters[i].state = 0;
            }

            // Stores the ball spot for handleRestart and stops horizontal motion; ballZ and
            // flightFrames are left as they were.
            entryX = ballX;
            entryY = ballY;
            carrying = false;
            ballAirborne = false;
            velX = 0;
            velY = 0;
            posX = 0;
            posY = 0;
            restartSide = side;
            restartType = eventId;
        }
    }

    /**
     * Runs every pass, but acts only once pauseFrames has run out. Kicks still owed come first,
     * after a stoppage or a score: they become type 4 restarts for kickAgainSide, with reKick set.
     * After a plain score, the scored-on side receives at its end and both squads wait 30.
     */
    private void handleRestart() {
        if ( kickAgainCount > 0 && pauseFrames == 0 &&
                ( playState == 7 || playState == 4) ) {
            playState = 4;
            restartType =
                            4;
            reKick =
                            true;
            --kickAgainCount;
            restartSide =
                            kickAgainSide;
        } else if (( playState == 7) && (pauseFrames == 0)) {
            playState =
                            5;

            home.wait = 30;

            away.wait =
                            30;
            receiveFormation(restartSide == 1 ? away : home, restartSide == 1 ? home : away);
        }

        // Past here only a finished stoppage (state 4) gets a restart.
        if ((playState != 4) || (pauseFrames != 0)) {
            return;
        }

        playState = 5;
        home.wait =
                        30;
        away.wait =
                        30;
        // restarting is the side that restarts with the ball; eventTeam is the side named in the
        // event.
        Squad restarting = restartSide == 1 ? away : home;
        // Both squads wait 30 before they act; the ball goes to the side not named in the event.
        Squad eventTeam = restartSide == 1 ? home : away;
        boolean kickReset = false;
        if (restartType == 4) {
            // Every fifth type-4 restart for eventTeam becomes a kick restart. So does one where
            // the restarting side's holder stands beyond the yLift line at its end, and so does any
            // repeat.
            eventTeam.kickCounter++;

            // Counts type-4 stoppages against the same side.
            if (eventTeam.kickCounter >= 5) {
                kickReset = true;
                eventTeam.kickCounter = 0;
            }

            int carrierX = 550;
            int carrierY = 150;

            for ( int i = 0; i < 5; ++i) {
                if ( restarting.fighters[ i ].state == 1) {
                    carrierX = restarting.fighters[i].x;
                    carrierY = restarting.fighters[i].y;
                }
            }

            if (!restarting.leftSide && carrierX < yLift[carrierY]) {
                kickReset = true;
            }

            if (restarting.leftSide && carrierX > 1100 - yLift[carrierY]) {
                kickReset = true;
            }

            if (reKick) {
                kickReset = true;
            }

            if (kickReset && !reKick) {
                // Rolls 0..2 further kick restarts for the same side, served through the first
                // branch on later passes.
                kickAgainCount = Math.abs(rnd.nextInt() % 3);
                kickAgainSide = restartSide;
            }

            reKick = false;
        }

        if (!kickReset) {
            // For a ball out past an end, a random player of the restarting side restarts from x 5
            // or 1095 on the ball's row. Any other out restarts from the sideline at y 4, at the ball's x.
            if ( entryX < 0 ) {
                // The restart taker is a random fighter 0..4 of the restarting side.
                int player = Math.abs(rnd.nextInt() % 5);
                restarting.fighters[player].x = 5;
                restarting.fighters[player].y = entryY;
                restarting.fighters[player].facing =  1 ;
                restarting.fighters[player].state = 1;
                ballHeld =  true ;
                formationLeft(player, restarting, eventTeam);
                return;
            }

            if ( entryX > 1100 ) {
                int player = Math.abs(rnd.nextInt() % 5);
                restarting.fighters[player].x = 1095;
                restarting.fighters[player].y = entryY;
                restarting.fighters[player].facing =  -1 ;
                restarting.fighters[player].state = 1;
                ballHeld =  true ;
                formationLeft(player, restarting, eventTeam);
                return;
            }

            int player = Math.abs(rnd.nextInt() % 5);
            restarting.fighters[player].x = entryX;
            restarting.fighters[player].y = 4;

            restarting.fighters[player].facing =
                            restarting.leftSide ? 1 : -1;
            restarting.fighters[player].state =  1 ;
            ballHeld =  true ;
            formationRight( player, restarting, eventTeam);
            return;
        }

        // Kick restart: state 6, with kickerIdx of the restarting side holding the ball.
        playState = 6;
        kickoffFormation(restarting, eventTeam);
    }

    /**
     * Two passes per loop. Unless play is stopped (state 4), each pass runs two physics ticks, so
     * the ball moves 4 ticks and 20 kick substeps per frame. Each pass then runs the clock,
     * camera, selection, restart and round checks, and collisions: home with the selected index
     * and 1, away with -1 and teamColour.
     */
    private void runFrame() {
        if ( ! running ) {
            return;
        }

        for ( int pass = 0; pass < 2; pass++) {
            if (screen == 3) {
                if ( playState == 1) {
                    updateHalfState();
                    updateCamera();
                } else if (playState != 99) {
                    if (playState != 4) {
                        for ( int step = 0; step < 2; step++) {
                            if ( ! ballHeld) {
                                tickGame();
                            } else {
                                resolveContacts();
                            }
                        }
                    }

                    if (playState == 3) {
                        tickClock();
                    }

                    updateCamera();

                    if ((playState != 4) && (playState != 7)) {
                        updateSelection();
                    }

                    // After a score, fighter heights sink by 3 per pass down to 0.
                    if (playState == 7) {
                        for (int n = 0; n < 5; ++n) {
                            if (home.fighters[n].height > 0) {
                                home.fighters[n].height -= 3;
                            }

                            if (away.fighters[n].height > 0) {
                                away.fighters[n].height -= 3;
                            }

                            if (home.fighters[n].height < 0) {
                                home.fighters[n].height =
                                                0;
                            }

                            if (away.fighters[n].height < 0) {
                                away.fighters[n].height =
                                                0;
                            }
                        }
                    }

                    updateHalfState();
                    checkPossession();
                    handleRestart();
                    checkScoring();
                    home.collide(away,
                                    selected,
                                    1);
                    away.collide(home, -1, teamColour );

                    // Automatic run: 5 units per pass in screen direction; it stops near the ends
                    // (below 40 or above 1060), and the position is clamped to 0..1100 below.
                    if (moveDir != 0) {
                        home.fighters[selected].x += ((!flipped ? 1 : -1) * moveDir * 5);
                        home.fighters[selected].facing = (!flipped ? 1 : -1) * moveDir;
                        home.fighters[selected].moved = true;
                        if ((home.fighters[selected].x < 40) || (home.fighters[selected].x > 1060)) {
                            moveDir =
                                            0;
                        }
                    }

                    if (home.fighters[selected].x < 0) {
                        home.fighters[selected].x =
                                        0;
                        moveDir =
                                        0;
                    }

                    if (home.fighters[selected].x > 1100) {
                        home.fighters[selected].x =
                                        1100;
                        moveDir =
                                        0;
                    }
                } else if ( pauseFrames == 0 ) {
                    // Reached in playState 99 once the end-of-round pause has been painted out.
                    // Events 7 and 10 return through the team screen for another round. Events 8
                    // and 9 end the match, and a tournament match (no friendlyMatch) is recorded, with
                    // 8 counting as a home win.
                    if ( ( eventCode == 7 ) || ( eventCode == 10 ) ) {
                        // setState(1) reloads the line-up and clears playState; setting 1 here
                        // again has the next round start with lining up.
                        setState(1);
                        playState =
                                        1;
                    }

                    if ((eventCode == 8) || (eventCode == 9)) {
                        resultShown = true;
                        savedScoreA = home.score;
                        savedScoreB = away.score;

                        if (!friendlyMatch) {
                            recordPlayerMatch( eventCode == 8);
                        }

                        eventCode =
                                        0;
                        setState(4);
                    }
                }
            }
        }

        // Replays a held key once per loop after both passes, with replaying set so one-shot
        // actions are skipped.
        if (pendingKey != 0) {
            replaying = true;
            keyPressed(pendingKey);
            replaying = false;
        }
    }

    /**
     * Frame loop: steps the splash or the game, repaints, then sleeps out the rest of the frame.
     * The match runs at (speedLevel + 1) * 5 frames per second, and other screens at 20.
     */
    public final void run() {
        while (!stopped) {
            long startTime = System.currentTimeMillis();

            if (screen == 3) {
                frameDelay = (speedLevel + 1) * 5;
            } else {
                frameDelay = 20;
            }

            if ( splashStep > 0) {
                ++blinkTimer;

                // Each splash image shows until a key press or 50 frames; the last one also waits
                // for splashTimer to reach -1, so the sound player exists when the splash ends.
                if ((splashStep == 3) && (keyFlag || (blinkTimer == 50))) {
                    try {
                        offscreen = Image.createImage("/z");
                    } catch (Exception ex) {
                    }

                    splashStep = 2;
                    blinkTimer = 0;
                    keyFlag = false;
                }

                if ((splashStep == 2) && (keyFlag || (blinkTimer == 50))) {
                    try {
                        offscreen = Image.createImage("/r");
                    } catch (Exception ex) {
                    }

                    splashStep = 1;
                    blinkTimer = 0;
                    keyFlag = false;
                }

                if ((splashTimer == -1) && (splashStep == 1) && (keyFlag || (blinkTimer == 50))) {
                    try {
                        offscreen = Image.createImage("/r");
                    } catch (Exception ex) {
                    }

                    splashStep = 0;
                }
            } else {
                // Screen swaps happen first, so a change queued this loop is loaded before the
                // frame is simulated.
                advanceState();

                if (screenMode == 0) {
                    runFrame();
                }

                // The crowd advances every second frame and wraps at the end of crowdAnim.
                if (showCrowd) {
                    ++crowdTick;

                    if (crowdTick % 2 == 1) {
                        ++crowdFrame;
                    }

                    if (crowdFrame == crowdAnim.length) {
                        crowdFrame = 0;
                    }
                }
            }

            repaint();

            serviceRepaints();

            // At 10 frames per second with 30 ms of work, sleep is 100 - 30 = 70 ms; overruns give
            // 0.
            sleepMs = ( int ) ( 1000 / frameDelay - ( System.currentTimeMillis( ) - startTime ) );

            if (sleepMs < 0) {
                sleepMs =
                                0;
            }

            try {
                Thread.sleep(sleepMs);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Handles real presses and runFrame's replays. keyFlag is set even during the splash or a
     * swap, when the key itself is dropped. Codes 48..57 are Canvas.KEY_NUM0..KEY_NUM9, and
     * getGameAction gives UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. soft1 (codes -6, -21, 21) and
     * soft2 (-7, -22, 22) are tested only when no direction or fire matched.
     */
    public final void keyPressed(int keyCode) {
        pendingKey =
                        keyCode;
        keyFlag =
                        true;

        if (( splashStep > 0 ) || ( screenMode != 0 )) {
            keyCode = 0;
            pendingKey = 0;
        }

        int gameAction = pendingKey != 0 ? getGameAction(pendingKey) : 0;
        boolean left = keyCode == 52 || gameAction == 2;
        boolean right = keyCode == 54 || gameAction == 5;
        boolean up = keyCode == 50 || gameAction == 1;
        boolean down = keyCode == 56 || gameAction == 6;
        boolean fire = keyCode == 53 || gameAction == 8;
        boolean soft1 = false;
        boolean soft2 = false;

        if ( !left && !right && !up && !down && !fire) {
            soft1 = keyCode == -6 || keyCode == -21 || keyCode == 21;
            soft2 = keyCode == -7 || keyCode == -22 || keyCode == 22;
        }

        switch (screen) {
            case 1:
                // Line-up: up and down move the cursor within 0..4, fire cycles the highlighted
                // slot, soft1 starts the match through setState(2) and stops the music, and soft2
                // returns to the menus.
                if (down && ! replaying && menuIndex < 4) {
                    ++menuIndex;
                }

                if (up && ! replaying && menuIndex > 0) {
                    --menuIndex;
                }

                if (fire && ! replaying ) {
                    rotateTeamSlot(menuIndex);
                }

                if (soft1) {
                    setState(2);
                    sound.stopAll();
                }

                if (soft2) {
                    setState(4);
                    return;
                }
                break;
            case 3:
                // During a restart with the selected home fighter holding, keys 1, 3, 7 and 9 pick
                // targetList entries 0..3 for grabOpponent, if that many exist.
                if (playState == 5 && home.fighters[selected].state == 1) {
                    int pick = -1;

                    if (keyCode == 49 && targetCount > 0) {
                        pick = 0;
                    }

                    if (keyCode == 51 && targetCount > 1) {
                        pick = 1;
                    }

                    if (keyCode == 55 && targetCount > 2) {
                        pick = 2;
                    }

                    if (keyCode == 57 && targetCount > 3) {
                        pick = 3;
                    }

                    if (pick >= 0) {
                        home.fighters[selected].grabOpponent(home.fighters[targetList[pick]]);
                        home.hasBall =
                                        true;
                    }
                }

                // On a kick restart, key 5 aims at x 1020, row 150, height 120, the post point
                // stepKick tests.
                if (playState == 6 && keyCode == 53 && home.fighters[selected].state == 1) {
                    home.fighters[selected].setLaunchVector(1020, 150, 120);
                    home.charging =
                                    true;
                }

                if (home.fighters[selected].canAct() && playState == 3) {
                    boolean owned = false;

                    for ( int i = 0; i < 5; ++i) {
                        if ( home.fighters[ i ].state == 1) {
                            owned =
                                            true;
                        }
                    }

                    // Home not holding: fire switches to the home fighter nearestUnit returns, or
                    // to the next index when it gives -1. The run direction then copies the facing
                    // of an away fighter holding the ball; if preferCarry is still -1 it heads
                    // toward the ball instead, and stops if it is within 5 units.
                    if (!owned) {
                        if (fire && ! replaying ) {
                            int nearest = home.nearestUnit(ballX, ballY, -1, -1, -1);
                            if (nearest > -1) {
                                selected =
                                                nearest;
                            } else {
                                ++selected;

                                if (selected ==
                                                5) {
                                    selected =
                                                    0;
                                }
                            }

                            int preferCarry = -1;

                            for ( int i = 0; i < 5; ++i) {
                                home.fighters[i].height =
                                                0;

                                if ( away.fighters[ i ].state == 1) {
                                    preferCarry =
                                                    away.fighters[i].facing;
                                }
                            }

                            if (preferCarry == -1) {
                                moveDir = home.fighters[selected].x < ballX ? 1 : -1;
                            } else {
                                moveDir =
                                                preferCarry;
                            }

                            if ((preferCarry ==
                                            -1) && (Math.abs(home.fighters[selected].x - ballX) < 6)) {
                                moveDir =
                                                0;
                            }
                        }

                        // Key 0 calls knockDown on the selected fighter.
                        if (keyCode == 48) {
                            home.fighters[selected].knockDown();
                        }
                    } else {
                        // Home holding: keys 1, 3, 7 and 9 call grabOpponent on a target, fire
                        // sets charging and aims at the x-1020 post, and key 0 flips lockPlayer.
                        if ((keyCode == 49) && (targetCount > 0)) {
                            home.fighters[selected].grabOpponent(home.fighters[targetList[0]]);
                            home.hasBall =
                                            true;
                        }

                        if ((keyCode == 51) && (targetCount > 1)) {
                            home.fighters[selected].grabOpponent(home.fighters[targetList[1]]);
                            home.hasBall =
                                            true;
                        }

                        if ((keyCode == 55) && (targetCount > 2)) {
                            home.fighters[selected].grabOpponent(home.fighters[targetList[2]]);
                            home.hasBall =
                                            true;
                        }

                        if ((keyCode == 57) && (targetCount > 3)) {
                            home.fighters[selected].grabOpponent(home.fighters[targetList[3]]);
                            home.hasBall =
                                            true;
                        }

                        if (fire && ! replaying ) {
                            gravityDiv =
                                            15;
                            home.charging =
                                            true;
                            home.fighters[selected].setLaunchVector(1020, 150, 120);
                            moveDir =
                                            0;
                        }

                        if (( keyCode == 48 ) && ( ! replaying )) {
                            lockPlayer = !lockPlayer;
                        }
                    }

                    // Left and right step moveDir within -1..1 once per press, so pressing left
                    // while running right stops the run.
                    if ( left && ( ! replaying ) && ( moveDir > -1 )) {
                        --moveDir;
                    }

                    if ( right && ( ! replaying ) && ( moveDir < 1 )) {
                        ++moveDir;
                    }

                    // Up and down move 4 rows per press and repeat while held, clamped to 0..299.
                    if ( down ) {
                        home.fighters[selected].y += 4;
                        home.fighters[selected].moved =
                                        true;
                    }

                    if ( up ) {
                        home.fighters[selected].y -= 4;
                        home.fighters[selected].moved =
                                        true;
                    }

                    if (home.fighters[selected].y < 0) {
                        home.fighters[selected].y =
                                        0;
                    }

                    if (home.fighters[selected].y > 299) {
                        home.fighters[selected].y =
                                        299;
                    }
                }

                // soft1 opens a dialog whose confirm (action 1) returns to the menus; soft2 shows
                // the pause overlay.
                if ((soft1) && ( ! replaying )) {
                    startTimeout(48, 1, false);
                }

                if ((soft2) && ( ! replaying )) {
                    repaintAll =
                                    true;
                    screen = 6;
                    return;
                }
                break;
            case 4:
                // Menus ignore keys while an event tag shows. moveMenuCursor gets true for the
                // down key. moveCounter also runs for replays, so the table keeps scrolling while
                // a key is held.
                if (pauseFrames == 0) {
                    if ( ! replaying ) {
                        if ( down ) {
                            moveMenuCursor(true);
                        }

                        if ( up ) {
                            moveMenuCursor(false);
                        }

                        if ( left ) {
                            changeOption(true);
                        }

                        if ( right ) {
                            changeOption(false);
                        }

                        if ((soft1) || (fire)) {
                            confirmMenu();
                        }

                        if ( soft2) {
                            activateMenuItem();
                        }

                        clampMenuIndex();
                    }

                    if ( down ) {
                        moveCounter(true);
                    }

                    if ( up ) {
                        moveCounter(false);
                        return;
                    }
                }
                break;
            case 5:
                if ((soft2) && ( ! replaying )) {
                    screen = returnScreen;
                    // The stage dialogs come after the table's image was cleared; bake it again.
                    if ((screen == 4) && (offscreen == null)) {
                        // Dialog dismissed: back to the screen it covered.
                        openScreen(screenType);
                    }
                }

                if ((up) && ( ! replaying )) {
                    --scrollPos;
                }

                if ((down) && ( ! replaying )) {
                    ++scrollPos;
                }

                // Confirming (soft1 or fire, not a replay) carries out dialogAction.
                if ((!soft1 && !fire) || replaying) {
                    break;
                }

                if ( dialogAction == 1 ) {
                    setState(4);
                }

                if ( dialogAction == 2 ) {
                    screen =
                                    4;
                    openScreen(4);
                }

                if ( dialogAction == 3 ) {
                    needsRefresh =
                                    true;
                    screen =
                                    4;
                    openScreen(screenType);
                }

                // Action 4: saves the tournament with hasGame false, so continuing is no longer
                // offered, and rebuilds the main menu.
                if ( dialogAction == 4 ) {
                    screen =
                                    4;
                    resultShown =
                                    false;
                    transferGame( 0, false );
                    enterMenu( );
                    openScreen(0);
                    return;
                }
                break;
            case 6:
                if (soft2 && ! replaying ) {
                    screen = 3;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the key replay and sets resetAnim on home fighter 4.
     */
    public final void keyReleased(int keyCode) {
        pendingKey =
                        0;

        if ( screen == 3 ) {
            home.fighters[4].resetAnim = true;
        }
    }

    /**
     * A match goes to the pause overlay, so play does not run unseen; sound is stopped if it
     * exists.
     */
    public final void hideNotify() {
        if ((screen == 3)) {
            repaintAll =
                            true;
            screen =
                            6;
        }

        if (sound != null) sound.stopAll();
        hidden =
                        true;
    }

    public final void showNotify() {
        // Music restarts on return only on the menu and line-up screens, the screens whose load
        // plays it.
        if ( hidden && ( sound != null ) && (( screen == 4 ) || ( screen == 1 ) )) {
            sound.play(3);
        }

        hidden = false;
    }

    /**
     * Starts a tournament with 24 players in three groups of 8, taken from groupOrder, with no
     * points and no one met. A player's pairCount with itself is 2, which the pairing loops never
     * pick, so no one is paired with themselves.
     */
    private void newTournament(){
        for (int i1 = 0; i1 < 24; ++i1) {
            groups[i1 / 8][i1 % 8] =
                            groupOrder[i1];
            points[i1] =
                            0;

            for (int i2 = 0; i2 < 24; ++i2) {
                if (i1 != i2) {
                    pairCount[i1][i2] = 0;
                } else {
                    pairCount[i1][i2] = 2;
                }
            }
        }

        tournamentOver =
                        false;
        // opponentTeamId starts at 13, and playGroupRound overwrites it when it pairs the player.
        opponentTeamId =
                        13;
        friendlyMatch =
                        false;
        // The player's card is the one under the card-list cursor.
        playerTeamId =
                        rowIndex;
        tournamentStage =
                        0;

        // Saved with hasGame true, so continuing is offered from now on.
        transferGame(0, true);
    }

    /**
     * Records the player's own match. playerWins is a home win (event 8), worth 2 points to the
     * player and 1 to opponentTeamId; otherwise the reverse. The current stage is then re-sorted by
     * points, highest first.
     */
    private void recordPlayerMatch( boolean playerWins ) {
        if (tournamentStage == 0) {
            points[playerTeamId] += (playerWins ? 2 : 1);
            points[opponentTeamId] += (playerWins ? 1 : 2);

            // Bubble sort of each group, highest points first; strict < keeps tied cards in their
            // current order.
            for (int k = 0; k < 3; ++k) {
                for (int l = 0; l < 7; ++l) {
                    for (int m = 0; m < 7 - l; ++m) {
                        if (points[groups[k][m]] < points[groups[k][m + 1]]) {
                            byte swap = groups[k][m];
                            groups[k][m] =
                                            groups[k][ m + 1 ];
                            groups[k][m + 1] =
                                            swap;
                        }
                    }
                }
            }
        }

        if (tournamentStage == 1) {
            points[playerTeamId] += (playerWins ? 2 : 1);
            points[opponentTeamId] += (playerWins ? 1 : 2);

            // Same sort over each row of four.
            for (int k = 0; k < 4; ++k) {
                for (int l = 0; l < 3; ++l) {
                    for (int m = 0; m < 3 - l; ++m) {
                        if (points[secondGroups[k][m]] < points[secondGroups[k][m + 1]]) {
                            byte swap = secondGroups[k][m];
                            secondGroups[k][m] =
                                            secondGroups[k][ m + 1 ];
                            secondGroups[k][m + 1] =
                                            swap;
                        }
                    }
                }
            }
        }

        if (tournamentStage == 2) {
            points[playerTeamId] += (playerWins ? 2 : 1);
            points[opponentTeamId] += (playerWins ? 1 : 2);
            boolean subCheck = true;

            // The pair's winner goes to index 0 by points, a tie keeping the first listed; a
            // player found at index 1 has lost.
            for (int k = 0; k < 4; ++k) {
                if (points[quarterFinals[k][0]] < points[quarterFinals[k][ 1 ] ]) {
                    byte swap = quarterFinals[k][0];
                    quarterFinals[k][0] =
                                    quarterFinals[k][ 1 ] ;
                    quarterFinals[k][1] =
                                    swap;
                }

                if (quarterFinals[k][ 1 ] == playerTeamId) {
                    subCheck = false;
                }
            }

            // The player won: semi-finals pair the winners of quarter-finals 0 and 2, and of 1 and
            // 3, with message 76 to show.
            if (subCheck) {
                for (int k = 0; k < 24; ++k) {
                    points[k] = 0;
                }

                semiFinals[0][0] = quarterFinals[0][0];
                semiFinals[0][1] = quarterFinals[2][0];
                semiFinals[1][0] = quarterFinals[1][0];
                semiFinals[1][1] = quarterFinals[3][0];
                pendingMsg =  76;
                pendingAct =  3;
                tournamentStage =
                                3;
                subIndex =
                                0;
            } else {
                // The player lost: message 53 with action 4, which clears the saved tournament on
                // confirm.
                pendingMsg =  53;
                pendingAct =  4;
            }
        } else {
            if (tournamentStage == 3) {
                points[playerTeamId] += (playerWins ? 2 : 1);
                points[opponentTeamId] += (playerWins ? 1 : 2);

                // Both semi-finals are sorted the same way, a tie keeping the first listed.
                for (int k2 = 0; k2 < 2; ++k2) {
                    if (points[semiFinals[k2][0]] < points[semiFinals[k2][1]]) {
                        byte swap = semiFinals[k2][0];
                        semiFinals[k2][0] =
                                        semiFinals[k2][ 1 ] ;
                        semiFinals[k2][1] =
                                        swap;
                    }
                }

                for (int k2 = 0; k2 < 24; ++k2) {
                    points[k2] =
                                    0;
                }

                // finals pairs the two winners for first place and the two losers for third place.
                finals[0][0] =
                                semiFinals[0][0];
                // A lost semi-final still leads to a match, the third-place one.
                finals[0][1] =
                                semiFinals[1][0];
                finals[1][0] =
                                semiFinals[0][1];
                finals[1][1] =
                                semiFinals[1][1];
                pendingMsg =  79;
                pendingAct =  3;
                tournamentStage =
                                4;
                subIndex =
                                0;
            } else {
                if (tournamentStage == 4) {
                    points[playerTeamId] += (playerWins ? 2 : 1);
                    points[opponentTeamId] += (playerWins ? 1 : 2);

                    for (int k2 = 0; k2 < 2; ++k2) {
                        // Sorts both final pairs, so finals[0] is first and second place and
                        // finals[1] is third and fourth.
                        if (points[finals[k2][0]] < points[finals[k2][1]]) {
                            byte swap = finals[k2][0];
                            finals[k2][0] =
                                            finals[k2][ 1 ] ;
                            finals[k2][1] =
                                            swap;
                        }
                    }

                    tournamentOver =
                                    true;
                }
            }
        }
        // Every recorded match is saved, with hasGame true.
        transferGame(0, true);
    }

    private void buildSecondStage() {
        byte[] qualifiers = new byte[16];
        byte[] qualifierGroups = new byte[16];
        int k = 0;

        // top five of each group advance
        for (int i2 = 0; i2 < 3; ++i2) {
            // Groups are already sorted by points, so columns 0..4 are each group's top five.
            for (int j2 = 0; j2 < 5; ++j2) {
                qualifiers[k] = groups[i2][j2];
                qualifierGroups[k] =
                                ((byte) i2);
                ++k;
            }
        }

        // plus the best sixth-placed player
        byte a = groups[0][5];
        // Ties go to group 0, then group 1.
        byte b = groups[1][5];
        byte c = groups[2][5];
        qualifiers[15] =
                        (byte) ((points[a] >= points[b]) && (points[a] >= points[c]) ? a : (points[b] >= points[c]) ? b : c);
        int[] cellUsage = new int[4];

        for (int i2 = 0; i2 < 4; ++i2) {
            for (int j2 = 0; j2 < 4; ++j2) {
                secondGroups[i2][j2] = -1;
            }
        }

        // Qualifier i starts at row i % 4 and moves through the rows; tries counts completed
        // passes through all four.
        for (int i2 = 0; i2 < 16; ++i2) {
            boolean placed = false;
            int d2 = i2 % 4;
            int tries = 0;

            while ( ! placed) {
                if (cellUsage[d2] < 4) {
                    byte candidate = qualifiers[i2];
                    byte myTeam = teamRegions[candidate];
                    byte myGroup = qualifierGroups[i2];
                    int sameTeam = 0;
                    int sameGroup = 0;

                    for (int j2 = 0; j2 < 4; ++j2) {
                        if (secondGroups[d2][j2] != -1) {
                            if (teamRegions[secondGroups[d2][j2]] == myTeam) {
                                ++sameTeam;
                            }

                            for (int j3 = 0; j3 < 24; ++j3) {
                                // A player's starting group is the row of groupOrder they came
                                // from (index / 8). The sorting only reorders players within a
                                // group, so this lookup stays valid.
                                if (groupOrder[j3] == secondGroups[d2][j2] && j3 / 8 == myGroup) {
                                    // Counts group-mates already in this row.
                                    ++sameGroup;
                                }
                            }
                        }
                    }

                    if ((sameTeam == 0) && (sameGroup ==
                                    0)) {
                        secondGroups[d2][cellUsage[d2]] =
                                        candidate;
                        ++cellUsage[d2];
                        placed =
                                        true;
                    }

                    // after a full pass, relax the constraints
                    if (( ! placed ) && (tries > 0)
                                    && (sameTeam < (tries < 5 ? 1 : 2)) && (sameGroup < (tries < 2 ? tries : 2))) {
                        // Pass 1 demands what the strict test does; passes 2..4 allow one
                        // group-mate, and from pass 5 one card with the same region code as well.
                        secondGroups[d2][cellUsage[d2]] =
                                        candidate;
                        ++cellUsage[d2];
                        placed =
                                        true;
                    }
                }

                ++d2;

                if (d2 == 4) {
                    d2 =
                                    0;
                }

                if (d2 == i2 % 4 ) {
                    ++tries;
                }

                // After 30 passes the qualifier goes to the first empty cell in any row.
                if (tries == 30) {
                    break;
                }
            }

            if ( ! placed ) {
                outer:

                for (int j2 = 0; j2 < 4; ++j2) {
                    for (int j3 = 0; j3 < 4; ++j3) {
                        if (secondGroups[j2][j3] ==
                                        -1) {
                            secondGroups[j2][j3] =
                                            qualifiers[i2];
                            ++cellUsage[j2];
                            break outer;
                        }
                    }
                }
            }
        }

        // secondStageOrder keeps this row order for playSecondStageRound, even after
        // recordPlayerMatch re-sorts secondGroups.
        for (int n = 0; n < 4; ++n) {
            // secondStageOrder is filled here once, from the rows just built.
            for (int n2 = 0; n2 < 4; ++n2) {
                secondStageOrder[4 * n + n2] =
                                secondGroups[n][ n2 ] ;
            }
        }

        // New stage: points cleared, and everyone unmet except with themselves.
        for (int n = 0; n < 24; ++n) {
            points[n] =
                            0;

            for (int n2 = 0; n2 < 24; ++n2) {
                if (n != n2) {
                    pairCount[n][n2] =
                                    0;
                } else {
                    pairCount[n][n2] =
                                    2;
                }
            }
        }

        tournamentStage =
                        1;
        subIndex =
                        0;
        rowIndex =
                        0;

        // Saved before the dialogs, so the new stage survives a restart of the game.
        transferGame(0, true);
        boolean qualified =  false ;

        for (int n = 0; n < 4; ++n) {
            for (int n2 = 0; n2 < 4; ++n2) {
                if (secondGroups[n][n2] == playerTeamId) {
                    qualified =  true ;
                }
            }
        }

        // A player who did not qualify gets message 53 with action 4; otherwise message 46 with
        // action 3, which re-bakes the table.
        if (!qualified) {
            startTimeout(53, 4, true);
            return;
        }
        startTimeout(46, 3, true);
    }

    /**
     * Crosses the rows. Each row's first player (highest scoring after recordPlayerMatch) meets the
     * second player of the partner row: rows 0 with 1, and 2 with 3.
     */
    private void startQuarterFinals() {
        quarterFinals[0][0] = secondGroups[0][0];
        quarterFinals[0][1] = secondGroups[1][1];
        quarterFinals[1][0] = secondGroups[1][ 0 ] ;
        quarterFinals[1][1] = secondGroups[0][1];
        quarterFinals[2][0] = secondGroups[2][ 0 ] ;
        quarterFinals[2][1] = secondGroups[3][ 1 ] ;
        quarterFinals[3][0] = secondGroups[3][ 0 ] ;
        quarterFinals[3][1] = secondGroups[2][1];

        // Points restart for the knockout rounds.
        for (int i = 0; i < 24; ++i) {
            points[i] = 0;
        }

        boolean qualified =  false ;

        for (int n = 0; n < 4; ++n) {
            for (int n2 = 0; n2 < 2; ++n2) {
                if (quarterFinals[n][n2] == playerTeamId) {
                    qualified =  true ;
                }
            }
        }

        // Not qualified: message 53 with action 4. The stage still advances and is saved.
        if (!qualified) {
            startTimeout(53, 4, true);
        }

        tournamentStage =
                        2;
        subIndex =
                        0;
        rowIndex =
                        0;
        transferGame(0, true);
    }

    /**
     * Builds both squads from the card data and sums stat column 2 of five random roster picks
     * each, repeats allowed. Each sum then adds a roll of 0..sum-1, and the higher total wins 2
     * points against 1, a tie going to the second card. Sums of 250 and 230 give 250..499 against
     * 230..459; both sums must be above 0 for the modulo.
     */
    private void simulateMatch(int first, int second) {
        Squad team1 = new Squad(teamOffsets[first], teamData, this);
        Squad team2 = new Squad(teamOffsets[second], teamData, this);
        int score1 = 0;
        int score2 = 0;

        for (int i = 0; i < 5; ++i) {
            score1 += team1.playerStats[Math.abs(rnd.nextInt() % team1.playerStats.length)][2];
            score2 += team2.playerStats[Math.abs(rnd.nextInt() % team2.playerStats.length)][2];
        }

        if (score1 + Math.abs(rnd.nextInt() % score1) > score2 + Math.abs(rnd.nextInt() % score2)) {
            points[first] += 2;
            ++points[second];
        } else {
            ++points[first];
            points[second] += 2;
        }
    }

    /**
     * Plays one matchday in each group. Every unused player takes an unused group-mate, preferring
     * one never met (0) over one met once (1); the last match in scan order wins. The player's own
     * opponent goes to opponentTeamId for the real game, and the other matches are simulated. When
     * someone finds no partner, the group stage is over and buildSecondStage sets up the next stage.
     */
    private void playGroupRound() {
        boolean exhausted = false;

        for (int r = 0; r < 3; ++r) {
            boolean[] used = new boolean[8];

            for (int i2 = 0; i2 < 8; ++i2) {
                if ( used[ i2 ] ) {
                    continue;
                }

                byte player =
                                groupOrder[r * 8 + i2];
                byte prefer = -1;
                int p2 = -1;

                // The once-met scan runs first and the never-met scan can override it, so an unmet
                // partner wins.
                for (int scan = 0; scan < 8; ++scan) {
                    if (( ! used[ scan ] )

                                    && (pairCount[player][groupOrder[r * 8 + scan]] == 1)) {
                        prefer = groupOrder[r * 8 + scan];
                        p2 = scan;
                    }
                }

                for (int scan = 0; scan < 8; ++scan) {
                    if (( ! used[ scan ] )

                                    && (pairCount[player][groupOrder[r * 8 + scan]] == 0)) {
                        prefer = groupOrder[r * 8 + scan];
                        p2 = scan;
                    }
                }

                if (prefer > -1) {
                    used[i2] =
                                    true;
                    used[p2] =
                                    true;
                    // Both directions are counted, so pairCount stays symmetric.
                    ++pairCount[player][prefer];
                    ++pairCount[prefer][player];

                    if (player == playerTeamId) {
                        opponentTeamId =
                                        prefer;
                    } else if (prefer ==
                                    playerTeamId) {
                        opponentTeamId =
                                        player;
                    } else {
                        simulateMatch(player, prefer);
                    }
                } else {
                    exhausted =  true ;
                }
            }
        }

        // Pairs remain: screen 6 shows the player's next match.
        if (!exhausted) {
            openScreen(6);
            return;
        }
        buildSecondStage();
    }

    /**
     * Pairs players the same way as playGroupRound, within each row of four in secondStageOrder.
     * When no pairs are left, the rows are final and the knockout stage starts.
     */
    private void playSecondStageRound() {
        boolean exhausted = false;

        for (int r = 0; r < 4; ++r) {
            boolean[] used = new boolean[4];

            for (int i2 = 0; i2 < 4; ++i2) {
                if ( used[ i2 ] ) {
                    continue;
                }

                byte player =
                                secondStageOrder[r * 4 + i2];
                byte prefer = -1;
                int p2 = -1;

                for (int scan = 0; scan < 4; ++scan) {
                    if (( ! used[ scan ] )

                                    && (pairCount[player][secondStageOrder[r * 4 + scan]] == 1)) {
                        prefer = secondStageOrder[r * 4 + scan];
                        p2 = scan;
                    }
                }

                for (int scan = 0; scan < 4; ++scan) {
                    if (( ! used[ scan ] )

                                    && (pairCount[player][secondStageOrder[r * 4 + scan]] == 0)) {
                        prefer = secondStageOrder[r * 4 + scan];
                        p2 = scan;
                    }
                }

                if (prefer > -1) {
                    used[i2] =
                                    true;
                    used[p2] =
                                    true;
                    ++pairCount[player][prefer];
                    ++pairCount[prefer][player];

                    if (player == playerTeamId) {
                        opponentTeamId =
                                        prefer;
                    } else if (prefer ==
                                    playerTeamId) {
                        opponentTeamId =
                                        player;
                    } else {
                        simulateMatch(player, prefer);
                    }
                } else {
                    exhausted =  true ;
                }
            }
        }

        if (!exhausted) {
            openScreen(6);
            return;
        }
        // Second stage over: the dialog announces the knockouts, and startQuarterFinals replaces
        // it with message 53 if the player is out.
        startTimeout(47, 3, true);
        startQuarterFinals();
    }

    /**
     * Simulates every pair except the player's; the player's opponent becomes opponentTeamId.
     */
    private void playKnockoutRound() {
        for (int p = 0; p < 4; ++p) {
            if ( quarterFinals[ p ][ 0 ]  != playerTeamId) {
                if (quarterFinals[p][ 1 ]  != playerTeamId) {
                    simulateMatch( quarterFinals[ p ][ 0 ] , quarterFinals[p][ 1 ] );
                } else {
                    opponentTeamId =
                                    quarterFinals[p][0];
                }
            } else {
                opponentTeamId =
                                quarterFinals[p][ 1 ] ;
            }
        }

        // Shows the player's match next.
        openScreen(6);
    }

    /**
     * The same for the two pairs of the semi-finals or finals.
     */
    private void playKnockoutRound(byte[][] pairs) {
        for (int p = 0; p < 2; ++p) {
            if ( pairs[ p ][ 0 ]  != playerTeamId) {
                if (pairs[p][ 1 ]  != playerTeamId) {
                    simulateMatch( pairs[ p ][ 0 ] , pairs[p][ 1 ] );
                } else {
                    opponentTeamId =
                                    pairs[p][0];
                }
            } else {
                opponentTeamId =
                                pairs[p][ 1 ] ;
            }
        }

        openScreen(6);
    }

    /**
     * Passes the tournament through SaveStore record 1 in a fixed order and keeps what comes back.
     * The result is true only when the store reports loaded data and the hasGame flag it holds is
     * true. Stage changes save with true; the final standings and dialog action 4 save with false;
     * enterMenu calls with mode 1 to decide whether to offer continuing.
     */
    private boolean transferGame(int mode, boolean hasGame) {
        SaveStore save = new SaveStore(1, mode);
        tournamentStage = save.transferInt(tournamentStage);
        playerTeamId = save.transferInt(playerTeamId);
        boolean storedHasGame = save.transferBoolean(hasGame);

        for (int x1 = 0; x1 < 24; ++x1) {
            points[x1] = save.transferByte(points[x1]);
        }

        for (int x1 = 0; x1 < 24; ++x1) {
            for (int x2 = 0; x2 < 24; ++x2) {
                pairCount[x1][x2] = save.transferByte(pairCount[x1][x2]);
            }
        }

        for (int x1 = 0; x1 < 3; ++x1) {
            for (int x2 = 0; x2 < 8; ++x2) {
                groups[x1][x2] = save.transferByte(groups[x1][x2]);
            }
        }

        for (int x1 = 0; x1 < 4; ++x1) {
            for (int x2 = 0; x2 < 4; ++x2) {
                secondGroups[x1][x2] = save.transferByte(secondGroups[x1][x2]);
            }
        }

        for (int x1 = 0; x1 < 4; ++x1) {
            for (int x2 = 0; x2 < 2; ++x2) {
                quarterFinals[x1][x2] = save.transferByte(quarterFinals[x1][x2]);
            }
        }

        for (int x1 = 0; x1 < 2; ++x1) {
            for (int x2 = 0; x2 < 2; ++x2) {
                semiFinals[x1][x2] = save.transferByte(semiFinals[x1][x2]);
            }
        }

        for (int x1 = 0; x1 < 2; ++x1) {
            for (int x2 = 0; x2 < 2; ++x2) {
                finals[x1][x2] = save.transferByte(finals[x1][x2]);
            }
        }

        save.save();
        return save.loaded && storedHasGame;
    }

    /**
     * busy keeps paint away while the menu is rebuilt.
     */
    private void enterMenu() {
        busy =  true ;

        if ( transferGame(1, false) ) {
            canContinue =  true ;
        } else {
            canContinue =  false ;
        }

        menuRow =
                        0;
        // After a finished match the result screen (6) comes first; otherwise the main menu.
        openScreen(resultShown ? 6 : 0);
        clampMenuIndex();
        running =  true ;
        busy =  false ;
    }

    /**
     * Row 0, continue, is reachable only when canContinue; the cursor stops at row 6 and does not
     * wrap.
     */
    private void clampMenuIndex(){
        if (menuRow < (canContinue ? 0 : 1)) {
            menuRow =
                            canContinue ? 0 : 1;
        }

        if (menuRow > 6) {
            menuRow =
                            6;
        }
    }

    /**
     * Bakes a screen's fixed parts into a fresh offscreen image; drawScreen copies it every frame
     * and draws the moving parts over it. The images and tags drawn depend on screenId.
     */
    private void openScreen(int screenId) {
        busy =  true ;
        headerImage =
                        null;
        footerImage =
                        null;
        offscreen =
                        null;
        screenType =
                        screenId;
        buildSplash();
        Graphics buffer = offscreen.getGraphics();

        switch (screenType) {
            case 0:
                // Rows 24 pixels apart from y 21; without a saved game, row 0 is left out.
                for (int i = canContinue ? 0 : 1; i < 7; ++i) {
                    drawCenteredNumber(buffer,
                                    13,
                                    21 + 24 * i,
                                    menuIds[i]);
                }

                drawLeftTag(buffer, 20);
                break;
            case 2:
            case 3:
                drawCenteredNumber(buffer,
                                13,
                                18,
                                screenType == 2 ? 22 : 24);

                buffer.setColor(255, 255, 255);
                buffer.drawLine(23,
                                33,
                                153,
                                33);

                // The shared pager holds the page text, which drawScreen scrolls with rowIndex.
                pager.wrapAt(screenType == 2 ? 23 : 25,
                                21,
                                13);

                drawLeftTag(buffer, 5);
                rowIndex =
                                0;
                break;
            case 4:
                buffer.setColor(255, 255, 255);

                buffer.drawLine(23,
                                35,
                                153,
                                35);

                drawRightTag(buffer, 5);
                drawLeftTag(buffer, 20);
                rowIndex =
                                0;
                firstRow =
                                0;
                pickState =
                                0;
                break;
            // Table: the header is a 176x37 image and the footer 176x29; the footer's -179
            // translation makes it capture rows 179..207.
            case 5: {
                needsRefresh =  true ;
                headerImage =
                                Image.createImage(176,
                                                37);

                footerImage =
                                Image.createImage(176,
                                                29);

                Graphics header = headerImage.getGraphics();
                Graphics footer = footerImage.getGraphics();
                footer.translate(0, -179);
                buffer.setColor(255, 255, 255);

                buffer.drawLine(23,
                                33,
                                153,
                                33);

                buffer.drawLine(23,
                                23,
                                25,
                                21);

                buffer.drawLine(23,
                                23,
                                25,
                                25);

                buffer.drawLine(153,
                                23,
                                151,
                                21);

                buffer.drawLine(153,
                                23,
                                151,
                                25);

                drawLeftTag(buffer, 35);
                drawRightTag(buffer, 5);

                // keep copies of the top and bottom bars to draw over the scrolling list
                header.drawImage(offscreen,
                                0,
                                0,
                                20);

                // Copies the bottom bar, rows 179..207, into the footer.
                footer.drawImage(offscreen,
                                0,
                                0,
                                20);

                rowIndex =
                                0;
                break;
            }
            case 6:
                drawLeftTag(buffer, 35);

                if (!resultShown) {
                    drawRightTag(buffer, 5);
                }
                break;
            // Options: the labels of all nine rows are baked here, and drawScreen adds the cursor
            // and current values.
            case 7:
                buffer.translate(13, 9);

                pager.drawPage(buffer, 10, 34, 56);
                pager.drawPage(buffer, 10, 50, 57);
                pager.drawPage(buffer, 10, 66, 58);
                pager.drawPage(buffer, 10, 82, 59);
                pager.drawPage(buffer, 10, 98, 60);
                pager.drawPage(buffer, 10, 114, 61);
                pager.drawPage(buffer, 10, 130, 62);
                pager.drawPage(buffer, 10, 146, 63);
                pager.drawPage(buffer, 10, 162, 64);

                drawCenteredNumber(buffer, 0, 10, 16);

                buffer.setColor(255, 255, 255);

                buffer.drawLine(10,
                                26,
                                140,
                                26);

                buffer.translate(-13,
                                -9);
                buffer.setClip(0, 0, 176, 208);
                drawLeftTag(buffer, 55);
                drawRightTag(buffer, 5);
                break;
            case 8:
            case 9:
                drawLeftTag(buffer, 5);
                break;
            default:
                break;
        }

        busy =  false ;
    }

    private void confirmMenu() {
        busy =  true ;

        // Main menu: 0 table, 1 new tournament (through a warning dialog when a saved one exists),
        // 2 card list, 3 options, 4 and 5 text pages, 6 exit.
        if (screenType == 0) {
            switch ( menuRow ) {
                case 0:
                    openScreen(5);
                    break;
                case 1:
                    if (canContinue) {
                        startTimeout(51, 2, false);
                        break;
                    }
                    openScreen(4);
                    break;
                case 2:
                    openScreen(4);
                    break;
                case 3:
                    openScreen(7);
                    break;
                case 4:
                    openScreen(3);
                    break;
                case 5:
                    openScreen(2);
                    break;
                case 6:
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
                default:
                    break;
            }
        } else if (screenType != 2 && screenType != 3) {
            // On the card list, menuRow 1 starts a tournament with the chosen card, and menuRow 2
            // picks two different cards for a single match. friendlyMatch marks that single match, so
            // its result is not recorded.
            if (screenType == 4) {
                // pickState 1 sends the cursor back to the top, and a second pick equal to the
                // first is ignored.
                if (menuRow == 2) {
                    if (pickState == 0) {
                        pickState =
                                        1;
                        pickA =
                                        rowIndex;
                        friendlyMatch =
                                        false;
                        rowIndex =
                                        0;
                        firstRow =
                                        0;
                    } else if (rowIndex != pickA) {
                        pickB =
                                        rowIndex;
                        friendlyMatch =
                                        true;
                        roundCount = 0;
                        setState(1);
                    }
                }

                if (menuRow == 1) {
                    newTournament();
                    openScreen(5);
                }
            } else if (screenType ==
                            5) {
                // Table: plays the next round of the current stage; the baked images are dropped
                // because every branch ends in another openScreen or a stage change.
                headerImage = null;
                footerImage = null;
                offscreen = null;

                if (tournamentStage == 0) {
                    playGroupRound();
                } else if (tournamentStage == 1) {
                    playSecondStageRound();
                } else if (tournamentStage == 2) {
                    playKnockoutRound();
                } else if (tournamentStage == 3) {
                    playKnockoutRound( semiFinals );
                } else if (tournamentStage == 4) {
                    playKnockoutRound( finals );
                }
            } else if (screenType == 6) {
                // Before a match, confirm loads the line-up with the player's card at home. After
                // one, it goes to the main menu (single match) or to the table or standings, then
                // shows any pending message once.
                if ( !resultShown ) {
                    pickA =
                                    playerTeamId;
                    pickB =
                                    opponentTeamId;
                    friendlyMatch =
                                    false;
                    roundCount = 0;
                    setState(1);
                } else {
                    if (friendlyMatch) {
                        openScreen(0);
                    } else {
                        openScreen(tournamentOver ? 9 : 5);
                    }

                    if (pendingMsg > 0) {
                        startTimeout( pendingMsg, pendingAct, true );
                        pendingMsg = 0;
                    }

                    resultShown =
                                    false;
                }
            } else if (screenType ==
                            7) {
                // Options: team colour cycles 0..2, round length 0..4, speed 0..2; the rest are
                // toggles, and sound either stops or replays the music at once.
                switch ( rowIndex ) {
                    case 0:
                        ++teamColour;

                        if (teamColour == 3) {
                            teamColour = 0;
                        }
                        break;
                    case 1:
                        ++halfLength;

                        if (halfLength == 5) {
                            halfLength = 0;
                        }
                        break;
                    case 2:
                        ++speedLevel;

                        if (speedLevel == 3) {
                            speedLevel = 0;
                        }
                        break;
                    case 3:
                        showBoards = !showBoards;
                        break;
                    case 4:
                        showLights = !showLights;
                        break;
                    case 5:
                        showCrowd = !showCrowd;
                        break;
                    case 6:
                        showTimer = !showTimer;
                        break;
                    case 7:
                        soundOn = !soundOn;
                        sound.enabled =
                                        soundOn;
                        if (!soundOn) {
                            sound.stopAll();
                            break;
                        }
                        sound.play(3);
                        break;
                    default:
                        break;
                }
            } else if (screenType ==
                            8) {
                enterMenu();
            }
        } else {
            // Text pages go back to the main menu.
            pager.wrapAt(5,
                            10,
                            1);

            openScreen(0);
        }

        busy =  false ;
        pendingKey = 0;
    }

    /**
     * Back key on the card list, table, preview or options: returns to the main menu, saving the
     * options when leaving them.
     */
    private void activateMenuItem() {
        busy =  true ;

        if ((screenType == 4) || (screenType == 5) || (screenType == 6) || (screenType == 7)) {
            if (screenType ==
                            7) {
                transferSettings(0);
            }

            enterMenu();
        }

        busy =  false ;
    }

    /**
     * up is true for the down key, moving to higher rows. On the card list the cursor stays in
     * 0..23, and firstRow follows so the cursor stays among the four visible cards: with rows 1..4
     * shown and the cursor at 4, moving down to 5 makes firstRow 2.
     */
    private void moveMenuCursor(boolean up) {
        busy =  true ;

        switch ( screenType ) {
            case 0:
                menuRow += up ? 1 : -1;
                break;
            case 2:
            case 3:
            case 7:
                rowIndex += up ? 1 : -1;
                break;
            case 4:
                if (!up && (rowIndex > 0)) {
                    --rowIndex;
                }

                if ((up && (rowIndex < 23))) {
                    ++rowIndex;
                }

                while ((rowIndex - firstRow < 0) || (rowIndex - firstRow > 3)) {
                    if (rowIndex - firstRow < 0) {
                        --firstRow;
                    }

                    if (rowIndex - firstRow > 3) {
                        ++firstRow;
                    }
                }

                if (firstRow < 0) {
                    firstRow =
                                    0;
                }

                if (firstRow > 20) {
                    firstRow =
                                    20;
                }
                break;
            default:
                break;
        }

        busy =  false ;
    }

    /**
     * Table scroll by one; drawScreen clamps it.
     */
    private void moveCounter(boolean up) {
        switch ( screenType ) {
            case 5:
                rowIndex += up ? 1 : -1;
                break;
            default:
                break;
        }
    }

    /**
     * Table: subIndex cycles over 3 groups in stage 0, 4 rows or pairs in stages 1 and 2, and 2
     * pairs in stages 3 and 4, and scrolling restarts. Options row 8: volume changes by 10 within
     * 0..100.
     */
    private void changeOption(boolean backward) {
        busy =  true ;

        switch ( screenType ) {
            case 5:
                subIndex += (!backward) ? 1 : -1;
                rowIndex =
                                0;

                if (tournamentStage == 0) {
                    if (subIndex == 3) {
                        subIndex =
                                        0;
                    }

                    if (subIndex == -1) {
                        subIndex =
                                        2;
                    }
                }

                if ( ( tournamentStage == 1 ) || ( tournamentStage == 2 ) ) {
                    if (subIndex == 4) {
                        subIndex =
                                        0;
                    }

                    if (subIndex == -1) {
                        subIndex =
                                        3;
                    }
                }

                if ( ( tournamentStage != 3 ) && ( tournamentStage != 4 ) ) {
                    break;
                }

                if (subIndex == 2) {
                    subIndex =
                                    0;
                }

                if (subIndex == -1) {
                    subIndex =
                                    1;
                }
                break;
            case 7:
                if (rowIndex == 8) {
                    if (backward) {
                        volumeLevel -= 10;
                    } else {
                        volumeLevel += 10;
                    }

                    if (volumeLevel < 0) {
                        volumeLevel =
                                        0;
                    }

                    if (volumeLevel > 100) {
                        volumeLevel =
                                        100;
                    }

                    sound.setVolume(volumeLevel);
                }
                break;
            default:
                break;
        }

        busy =  false ;
    }

    /**
     * Draws count entries of row row, 34 pixels apart from startY and shifted by offsetY; only
     * entries whose y + offsetY lies in -15..169 are drawn. Style 1 goes with scores and 2
     * without.
     */
    private void drawRows(Graphics buffer,
                          int baseX,
                          int offsetY,
                          int startY,
                          int row,
                          int count,
                          byte[][] values,
                          boolean showScore) {
        int y = startY;

        for (int i = 0; i < count; ++i) {
            if ((y + offsetY > -16) && (y + offsetY < 170)) {
                byte id = values[row][i];

                if (showScore) {
                    teamNames[id].style = 1;
                } else {
                    teamNames[id].style = 2;
                }

                buffer.drawImage(teamImages[id],
                                baseX + 24,
                                y + offsetY + 15,
                                3);

                teamNames[id].drawVisible(buffer,
                                baseX + 51,
                                y + 8 + offsetY,
                                0);

                // the player's own entry is drawn twice for a bold look
                if (id == playerTeamId) {
                    // Drawn one pixel to the right of the first pass.
                    teamNames[id].drawVisible(buffer,
                                    baseX + 52,
                                    y + 8 + offsetY,
                                    0);
                }

                // Each digit becomes glyph code char + 12, so points 7 ('7', code 55) give glyph
                // 67.
                if (showScore) {
                    String scoreStr = String.valueOf( points[ id ] );
                    byte[] tokens = new byte[ scoreStr.length( ) ];

                    for ( int l = 0; l < scoreStr.length( ); l++) {
                        tokens[l] =
                                        (byte) (scoreStr.charAt(l) + 12);
                    }

                    drawSmallText(buffer,
                                    baseX,
                                    y + 19 + offsetY,
                                    tokens);
                }
            }

            y += 34;
        }
    }

    /**
     * Rank 0 draws the card's cached name. Other ranks build a glyph string: glyph 60 + rank (the
     * code drawRows uses for that digit), glyphs 70 and 80, then the name. That string is wrapped
     * in the shared pager, and drawn twice for the player's card.
     */
    private void drawCard(Graphics buffer,
                          int baseX,
                          int id,
                          int yPos,
                          int rank) {
        buffer.drawImage(teamImages[id], baseX + 23, yPos + 8, 3);

        if (rank == 0) {
            teamNames[id].style = 2;
            teamNames[id].drawVisible(buffer,
                            baseX + 45,
                            yPos,
                            0);
            return;
        }

        byte nameLength = teamData[teamOffsets[id]];
        byte[] tokens = new byte[ nameLength + 3];
        tokens[0] =
                        (byte) ( 60 + rank );
        tokens[1] = 70;
        tokens[2] = 80;

        System.arraycopy(teamData, teamOffsets[id] + 1, tokens, 3, nameLength);

        pager.wrap(tokens, 16, 2);

        pager.drawVisible(buffer,
                        baseX + 45,
                        yPos,
                        0);

        if (id == playerTeamId) {
            pager.drawVisible(buffer,
                            baseX + 46,
                            yPos,
                            0);
        }
    }

    /**
     * Returns the last row containing playerTeamId, or 0 if no row contains it.
     */
    private int indexOfValue(byte[][] source) {
        int best = 0;

        for (int i = 0; i < source.length; i++) {
            for (int j = 0; j < source[i].length; j++) {
                if (source[i][j] == playerTeamId) {
                    best =
                                    i;
                }
            }
        }

        return best;
    }

    /**
     * Copies the baked background, then draws what changes for screenType. subject collects
     * pager.scrollMarks for the arrows at the end; only the text pages set it.
     */
    private void drawScreen(Graphics buffer) {
        buffer.drawImage(offscreen, 0, 0, 20);
        int subject = 0;

        switch ( screenType ) {
            case 0:
                // Highlight bar under the current row, with that row's text redrawn on top.
                buffer.setColor(90, 114, 166);

                buffer.fillRoundRect(19,
                                15 + 24 * menuRow,
                                138,
                                24,
                                20,
                                20);

                drawCenteredNumber(buffer,
                                13,
                                21 + 24 * menuRow,
                                menuIds[menuRow]);
                break;
            case 2:
            case 3:
                rowIndex = pager.drawVisible(buffer,
                                26,
                                39,
                                rowIndex);
                subject = pager.scrollMarks;
                break;
            case 4:
                // The highlight turns red on the card already taken as first pick. Four cards are
                // drawn from firstRow, and the heading is text id 26 plus pickState.
                if (pickState == 1 && pickA == rowIndex) {
                    buffer.setColor(255, 0, 0);
                } else {
                    buffer.setColor(90, 114, 166);
                }

                buffer.fillRoundRect(19,
                                41 + 35 * (rowIndex - firstRow),
                                138,
                                33,
                                20,
                                20);

                drawCard(buffer, 13, firstRow, 49, 0);
                drawCard(buffer, 13, firstRow + 1, 84, 0);
                drawCard(buffer, 13, firstRow + 2, 119, 0);
                drawCard(buffer, 13, firstRow + 3, 154, 0);
                drawCenteredNumber(buffer,
                                13,
                                18,
                                26 + pickState);
                break;
            case 5: {
                // Scroll clamp: a group of 8 entries can scroll 13 steps of 10 pixels; later
                // stages fit without scrolling.
                if (rowIndex < 0) {
                    rowIndex =
                                    0;
                }

                if ((tournamentStage == 0) && (rowIndex > 13)) {
                    rowIndex = 13;
                }

                if ((tournamentStage > 0) && (rowIndex > 0)) {
                    rowIndex =
                                    0;
                }

                int scroll = -10 * rowIndex;

                // Once per refresh, the table jumps to the row holding the player's card.
                if ((needsRefresh)) {
                    if (tournamentStage == 0) {
                        subIndex = indexOfValue(groups);
                    }

                    if (tournamentStage == 1) {
                        subIndex = indexOfValue(secondGroups);
                    }

                    if (tournamentStage == 2) {
                        subIndex = indexOfValue( quarterFinals );
                    }

                    if (tournamentStage == 3) {
                        subIndex = indexOfValue( semiFinals );
                    }

                    if (tournamentStage == 4) {
                        subIndex = indexOfValue( finals );
                    }

                    needsRefresh =  false ;
                }

                if (tournamentStage == 0) {
                    drawRows(buffer,
                                    13,
                                    scroll,
                                    37,
                                    subIndex,
                                    8,
                                    groups,
                                    true);
                }

                if (tournamentStage == 1) {
                    drawRows(buffer,
                                    13,
                                    scroll,
                                    37,
                                    subIndex,
                                    4,
                                    secondGroups,
                                    true);
                }

                if (tournamentStage == 2) {
                    drawRows(buffer,
                                    13,
                                    scroll,
                                    37,
                                    subIndex,
                                    2,
                                    quarterFinals,
                                    false);
                }

                if (tournamentStage == 3) {
                    drawRows(buffer,
                                    13,
                                    scroll,
                                    37,
                                    subIndex,
                                    2,
                                    semiFinals,
                                    false);
                }

                if (tournamentStage == 4) {
                    drawRows(buffer,
                                    13,
                                    scroll,
                                    37,
                                    subIndex,
                                    2,
                                    finals,
                                    false);
                }

                // Heading id is the stage's base id plus subIndex.
                int header = 32;

                if (tournamentStage == 1) {
                    header = 38;
                }

                if (tournamentStage == 2) {
                    header = 42;
                }

                if (tournamentStage == 3) {
                    header = 77;
                }

                if (tournamentStage == 4) {
                    header = 80;
                }

                buffer.drawImage(headerImage, 0, 0, 20);
                buffer.drawImage(footerImage, 0, 179, 20);

                drawCenteredNumber(buffer, 13, 17, header + subIndex);
                break;
            }
            case 6: {
                drawCenteredNumber( buffer, 13, 18, !resultShown ? 36 : 87 );

                buffer.setColor(255, 255, 255);

                buffer.drawLine(23,
                                35,
                                153,
                                35);

                // In a tournament the two cards come from the player and the set opponent.
                if ( ! friendlyMatch ) {
                    pickA =
                                    playerTeamId;
                    pickB =
                                    opponentTeamId;
                }

                // Which card is drawn first depends on meetings and parity. pickA 3 against pickB
                // 8: at the first meeting pairCount is 1 and 1 - 1 equals 8 % 2, so pickA is drawn
                // first; at the second meeting pickB is.
                int challenger = pairCount[pickA][pickB] - 1 == pickB % 2 ? pickA : pickB;
                int enemy = challenger == pickA ? pickB : pickA;

                buffer.drawImage(teamImages[challenger],
                                36,
                                67,
                                3);

                buffer.drawImage(teamImages[enemy],
                                138,
                                150,
                                3);

                teamNames[challenger].drawVisible(buffer,
                                58,
                                59,
                                0);

                if (!resultShown) {
                    drawCenteredNumber(buffer,
                                    13,
                                    99,
                                    37);
                } else {
                    // savedScoreA is pickA's score, because pickA played at home, so the scores
                    // swap when pickB is drawn first.
                    int scoreFor = savedScoreA;
                    int scoreAgainst = savedScoreB;

                    if (challenger != pickA) {
                        scoreFor =
                                        savedScoreB;
                        scoreAgainst =
                                        savedScoreA;
                    }

                    String scoreStr = String.valueOf( scoreFor ) + ":" + String.valueOf( scoreAgainst );
                    byte[] scoreBytes = new
                                    byte[ scoreStr.length( ) ];

                    for ( int l = 0; l < scoreStr.length( ); l++) {
                        char ch = scoreStr.charAt(l);

                        // Digits become glyphs char + 12 and ':' becomes glyph 76.
                        if ((ch >=  '0' ) && (ch <= '9')) {
                            scoreBytes[l] =
                                            (byte) (ch + 12);
                        }

                        if ((ch == ':')) {
                            scoreBytes[l] =
                                            76;
                        }
                    }

                    drawCenteredText(buffer,
                                    13,
                                    99,
                                    scoreBytes);
                }

                teamNames[enemy].drawVisible(buffer,
                                23,
                                142,
                                0);
                break;
            }
            case 7:
                // Options: the cursor is clamped to rows 0..8, and values are drawn as text ids 65
                // + teamColour, 68 + halfLength, 73 + speedLevel, and 49 or 50 for each toggle.
                if (rowIndex < 0) {
                    rowIndex =
                                    0;
                }

                if (rowIndex > 8) {
                    rowIndex =
                                    8;
                }

                buffer.translate(13,
                                9);
                buffer.setColor(90, 114, 166);

                buffer.fillRoundRect(6,
                                28 + 16 * rowIndex,
                                138,
                                16,
                                10,
                                10);

                pager.drawPage(buffer, 10, 34 + 16 * rowIndex, 56 + rowIndex);
                pager.drawPage(buffer, 105, 34, 65 + teamColour);
                pager.drawPage(buffer, 105, 50, 68 + halfLength);
                pager.drawPage(buffer, 105, 66, 73 + speedLevel);

                if (showBoards) {
                    pager.drawPage(buffer, 105, 82, 49);
                } else {
                    pager.drawPage(buffer, 105, 82, 50);
                }

                if (showLights) {
                    pager.drawPage(buffer, 105, 98, 49);
                } else {
                    pager.drawPage(buffer, 105, 98, 50);
                }

                if (showCrowd) {
                    pager.drawPage(buffer, 105, 114, 49);
                } else {
                    pager.drawPage(buffer, 105, 114, 50);
                }

                if (showTimer) {
                    pager.drawPage(buffer, 105, 130, 49);
                } else {
                    pager.drawPage(buffer, 105, 130, 50);
                }

                if (soundOn) {
                    pager.drawPage(buffer, 105, 146, 49);
                } else {
                    pager.drawPage(buffer, 105, 146, 50);
                }

                // volume bars: filled up to the level, white above it
                buffer.setColor(0, 0, 0);

                // Bar n is n + 1 pixels tall. A bar turns white once volumeLevel < 10*n, and every
                // later bar stays white: volume 50 leaves bars 0..5 black and 6..9 white.
                for (int n = 0; n < 10; n++) {
                    if ((volumeLevel < 10 * n)) {
                        buffer.setColor(255, 255, 255);
                    }

                    buffer.fillRect(105 + 3 * n,
                                    168 - n,
                                    2,
                                    n + 1);
                }

                // Arrows either side of the volume bars while row 8 is selected.
                if ((rowIndex == 8)) {
                    buffer.setColor(255, 255, 255);

                    buffer.drawLine(100,
                                    164,
                                    102,
                                    162);

                    buffer.drawLine(100,
                                    164,
                                    102,
                                    166);

                    buffer.drawLine(140,
                                    164,
                                    138,
                                    162);

                    buffer.drawLine(140,
                                    164,
                                    138,
                                    166);
                }

                buffer.translate(-13,
                                -9);
                buffer.setClip(0, 0, 176, 208);
                break;
            // Case 9 falls through into case 8. It saves with hasGame false, draws the four
            // places, opens the dialog for the player's place (1..4, or 0 if absent), then
            // switches to type 8, so the save and the dialog happen once.
            case 9:
                transferGame(0, false);
            case 8:
                drawCenteredNumber( buffer, 13, 18, 82 );

                buffer.setColor(255, 255, 255);

                buffer.drawLine(23,
                                35,
                                149,
                                35);

                drawCard(buffer, 13, finals[0][0], 49, 1);
                drawCard(buffer, 13, finals[0][ 1 ], 84, 2);
                drawCard(buffer, 13, finals[1][0], 119, 3);
                drawCard(buffer, 13, finals[1][ 1 ], 154, 4);

                if ((screenType == 9)) {
                    int place = 0;

                    if (playerTeamId == finals[0][ 0 ]) {
                        place = 1;
                    }

                    if (playerTeamId == finals[0][ 1 ]) {
                        place = 2;
                    }

                    if (playerTeamId == finals[1][0]) {
                        place = 3;
                    }

                    if (playerTeamId == finals[1][ 1 ]) {
                        place = 4;
                    }

                    startTimeout(82 + place, 3, true);
                    tournamentOver =  false ;
                    openScreen(8);
                }
                break;
            default:
                break;
        }

        // Arrows show only when the pager reports more text above or below.
        drawServeIndicator(buffer, subject);
    }

}
