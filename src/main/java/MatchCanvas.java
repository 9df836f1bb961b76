/*
 * Runs a six-a-side football match on a MIDP Canvas, together with the logo, loading and manager
 * phases around it. start() launches a thread whose loop calls repaint() and serviceRepaints(),
 * and paint() does the actual work. In phase 5 each paint advances the match by one tick
 * (sub-state machine, AI, key input, player and ball physics) and then renderFrame draws the
 * scrolling pitch, the sprites and the HUD. Almost all data is static and is handed to
 * ManagerScreen through calls for menus, overlays and loading. Positions are 16.16 fixed point on
 * a 200 by 320 pitch and angles run 0 to 255, so the sine table built in the constructor and the
 * arctangent and action tables built by loadStage must exist before any match tick runs.
 */
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field except the timer and banner fields is static, so each new instance's constructor
 * replaces the shared counters, tables and arrays that the match code reads.
 */
public final class MatchCanvas extends Canvas implements Runnable {
    /**
     * Owner given to the constructor; its class loads the two sound resources, and run() calls
     * notifyDestroyed on it once phase 8 is reached.
     */
    private static Midlet midlet;
    /**
     * run() loops while this is non-null. start() creates it only when it is null and stop()
     * clears it; volatile lets the loop thread see the clear.
     */
    private static volatile Thread thread;
    /**
     * Set by hideNotify, by showNotify, and by paint when the pause key (bit 64) is down in phase
     * 5. In phase 5, run() then clears it and leaves the match through the phase 1 loading screen,
     * back to manager phase 3.
     */
    public static boolean paused;
    private static byte[] mapData;         // pch.map
    private static Image pitchImage;       // pch.png
    private static Image homeSprite;       // p.png
    private static Image awaySprite;       // p1.png
    /**
     * drawSprite reads bytes 0 to 3 of a frame as clip width, clip height and the frame's x and y
     * on the sheet, and renderFrame reads bytes 4 and 5 as anchor offsets. The 348 bytes loaded
     * hold frames 0 to 57.
     */
    private static byte[] playerOffsets;   // poff.bin: 6 bytes per sprite frame
    private static Image keeperSprite;     // p2.png
    private static Image ballImage;        // ball.png
    /**
     * Three splash images, each shown for two seconds in phase 0. logos[2] is scaled to the screen
     * when its size differs, and all three are released after the last one has shown.
     */
    private static Image[] logos;
    private static Image noShotIcon;       // nst.png
    private static Image gateImage;        // gt.png
    /**
     * How far the gate image has slid left, in pixels. Each match tick paint adds gateSpeed and
     * then lowers gateSpeed by one, so a start of offset 1 and speed 9 gives 10, 18, 25 and so on
     * before the offset falls back and is clamped at 0. Below 10 the gate is drawn under the
     * sprites, and from 10 it is drawn over them.
     */
    private static int gateOffset;
    private static int gateSpeed;
    public static Image refHandImage;
    public static byte[] fontData;         // font.bin
    /**
     * Scratch x/y pair that updateFormation fills before it hands the position to applyAction.
     */
    private static int[] tempPos;
    /**
     * Byte 0 is a base sprite frame (player[17] is left unchanged when it is negative), byte 1
     * goes to player[16], byte 2 is the follow-up action stored in player[11], and byte 3 holds
     * the flag bits that applyAction tests.
     */
    private static byte[] actionTable;     // pstate.bin: 4 bytes per player action
    /**
     * View origin in map pixels, moved at most 16 pixels per frame toward the wanted view.
     * 1073741824 is a sentinel that makes the next frame jump straight to the target.
     */
    private static int camX;
    private static int camY;
    /**
     * Wanted camera centre, written each tick as a pitch coordinate plus 50 (x) or 64 (y) for the
     * ball, the carrier or a highlighted player. renderFrame rescales it to map pixels in place
     * before using it.
     */
    private static int camTargetX;
    private static int camTargetY;
    /**
     * Minimum/maximum pairs per team. boundsY covers the three lines at (line - 1) * 2 + team * 6,
     * and boundsX covers the three lanes at lane * 2 + team * 6. updateZones resets them each
     * open-play tick, and computeZoneTarget reads a neighbour's pair to keep lines and lanes
     * apart.
     */
    private static int[] boundsY;
    private static int[] boundsX;
    /**
     * Reset to 1000 before the carrier actions run each tick, then set to 0 by any dribbler and
     * recomputed from 256 down by the computer carrier's threat. The computer rates a receiver
     * only if the free space around it, times 64, is above this value.
     */
    private static int passThreshold;
    /**
     * Slot dribbling this tick, or -1. When it is set, the per-player scan rates receivers for the
     * carrier instead of finding the nearest team-mate to the ball.
     */
    private static int carrierSlot;
    /**
     * Dribbler's facing as a 0 to 255 angle. Receivers more than 64 (a quarter turn) away from it
     * are not rated.
     */
    private static int carrierAngle;
    public static byte[] lineup = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static byte[] reserves = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Boost role of each slot, which is also the roleIcon column. While boosting, role 1 gives
     * full shot power and extra lift, role 2 doubles chase and dribble speed, and role 3 wins
     * tackles outright; role 0 does the same for action 10 and slide tackles. Role 4 keeps the
     * controlled player's energy full.
     */
    public static byte[] roles;
    private static byte[] colourIdx;       // pcols.bin
    /**
     * Candidate shadow colours. loadStage picks one through pcols.bin for the selected team when
     * homeTeam is 1, and entry 3 otherwise.
     */
    private static int[] teamColours = {4548488, 7890757, 4552790, 5662584, 8939367};
    private static int shadowColour;
    public static byte[] playerRoles;
    /**
     * Added to the running frame as a walk cycle. player[8] gains 2 on each drawn frame modulo 16,
     * so player[8] >> 2 indexes 0, 1, 0, 2 in turn.
     */
    private static int[] frameOffsets = {0, 1, 0, 2};
    /**
     * Entries 0 to 2 are the pitch y of the three pickup rows, and entry 3 is the x distance from
     * the middle. Even spots therefore sit at x 30 and odd spots at x 170.
     */
    private static int[] pickupCoords = {127, 159, 190, 70};
    /**
     * Ticks until each of the six pickups shows again, counted down only while renderFrame runs. A
     * value of 0 or less means the pickup is shown and can be collected.
     */
    private static int[] cooldowns;
    /**
     * Stamina per player in 16.16, where 65536 is full, indexed team * 20 + slot. Below zero a
     * field player stops to rest, and above 13107 (one fifth) it scales running speed.
     */
    public static int[] energy;
    private static int aimMarkerX;
    private static int aimMarkerStep;
    /**
     * Subtracted from powerMeter on every boosted tick, so a full 25600 lasts 160 ticks.
     */
    private static int boostDrain;
    /**
     * Boost charge from 0 to 25600. Shifting right by 8 gives the meter percent, so each pickup's
     * 5120 adds 20 points.
     */
    private static int powerMeter;
    private static boolean boosting;
    /**
     * Set after a shot and after most steals. The next open-play tick in which team 1 has the ball
     * re-ranks team 0's defenders and switches control, as if the pass key had been pressed.
     */
    private static boolean pendingPass;
    public static ClippedSprite roleIcon;
    private static ImageWidget pickupIcon;
    /**
     * Ball record in 16.16: [0] to [2] are position and height, [3] to [5] velocity, [11] is 1
     * while a player holds the ball, [12] is 1 while a pass is in flight, [13] is 1 when y is 160
     * or less, [14] is cleared on each pickup, and [15] is the draw-row bias.
     */
    private static int[] ballState;
    /**
     * Ball position at the start of the tick. updateBall compares it with the new position to
     * catch the ball crossing a goal or touch line within one tick.
     */
    private static int prevBallX;
    private static int prevBallY;
    private static int prevBallZ;
    /**
     * Which of team 0's two nearest defenders the pass key switches to next; cycles 1, 2, 1.
     */
    private static int selectedIdx;
    /**
     * sortIdx holds team 0 field slots and sortKeys their squared distance to a point near the
     * ball, sorted upward from index 1. Index 0 holds 500 and is never compared or chosen.
     */
    private static int[] sortKeys;
    private static int[] sortIdx;
    /**
     * Per team: [0] team index, [1] last state given to setTeamState, [2] a count of banned
     * players plus flagged actions, [3] end (0 attacks y 0, 1 attacks y 320), [4] goals, [5] 1
     * while a player is banned. From [6] come four ints per slot: home x, home y, zone target x
     * and zone target y.
     */
    public static int[][] teamState;
    /**
     * Per player; fields 0 to 41 are used. They hold position and height [0..2], velocity and jump
     * speed [3..5], move ticks [6], a team-unique bit [7], animation counter [8], action [10] and
     * follow-up [11], slot [12], holds ball [13], line [14], lane [15], end [18], facing [27] (0
     * to 28 in steps of 4), ban return minute [31], squad index [32], bookings [33], and ratings
     * and speeds [35..41].
     */
    public static int[][][] playerStates;
    /**
     * Per team count of field players in each 8-pixel cell at row * 16 + column, clamped at 383.
     * occupancyIdx keeps each slot's last cell so its count can be removed on the next scan.
     */
    private static byte[][] occupancy;
    private static int[][] occupancyIdx;
    /**
     * For each opposing slot: the 8-way sector it occupies within 20 pixels of the ball, and the
     * 32-way sector within 45 pixels, or -1 for either. The Count arrays total them, so a lane or
     * a dribble direction is tested with a single lookup.
     */
    private static int[] nearSector;
    private static byte[] nearSectorCount;
    private static int[] angleSector;
    private static byte[] angleSectorCount;
    private static byte[] blockedByColumn;
    private static byte[] blockedByRow;
    private static byte[] drawOrder;       // sprite index per group of 4 screen rows, -1 = empty
    /**
     * Team that has the ball or was awarded the restart. The camera, HUD, defender switching and
     * AI all branch on it.
     */
    private static int side;
    /**
     * Only bytes 0 and 1, the two minute digits, are written and drawn.
     */
    private static byte[] clockText;
    /**
     * Bytes 0 to 16 form the score line that buildScoreText writes and renderFrame draws.
     */
    private static byte[] hudText;
    /**
     * Receiver chosen through decideAction in action 20; action 14 makes the pass on the next
     * tick.
     */
    private static int pendingSlot;
    /**
     * Team 0's highlighted receiver, or -1 when there is none. renderFrame blinks an energy bar
     * over that slot.
     */
    private static int passTargetSlot;
    /**
     * Field slot, 1 to 5, whose walk target is refreshed this open-play tick, for both teams at
     * once.
     */
    private static int playerCursor;
    /**
     * Charge state of the team 0 carrier's shot and pass keys. Held is true while the key is down;
     * Released is set once the key is let go with power above 10.
     */
    private static boolean shotHeld;
    private static boolean shotReleased;
    private static boolean passHeld;
    private static boolean passReleased;
    /**
     * One bit per player (player[7]). updatePlayers moves only players whose bit was set when the
     * tick began.
     */
    private static int movingMask;
    /**
     * Screen mode: 0 logos, 1 and 4 loading countdowns, 2 and 3 manager screens, 5 match, 8 exit.
     * setPhase codes 6 and 7 do their work and move on to 1.
     */
    private static int phase;
    /**
     * Phase entered after the phase 1 countdown, and the reason for it. Reason 7 finishes the
     * match, and reasons 3 and 6 make phase 4 reload assets without rebuilding match state.
     */
    public static int returnPhase;
    public static int returnReason;
    /**
     * Match sub-state inside phase 5: 0 open play, 1 kickoff delay, 2 and 9 reset after a goal, 3
     * end of half, 4 keeper holding the ball, 5 free kick, 6 walking to kickoff, 8 goal
     * celebration, 11 sending off, 12 booking, 13 free kick near goal. In phase 0 it indexes the
     * logo being shown.
     */
    private static int state;
    /**
     * Ticks left in the current match state. In phase 0 it instead holds the millisecond time at
     * which the current logo appeared.
     */
    private static int stateTimer;
    /**
     * Frames the loading screen is shown before phase 1 or 4 starts its work.
     */
    private static int countdown;
    /**
     * Next loadStage step. drawLoading shows 25 percent per step, and clearAssets resets it to 0.
     */
    private static int loadStep;
    /**
     * kickMeter and boostMeter are the two HUD bars at the bottom; energyBar and aimMarker are 10
     * by 3 bars drawn over a sprite and on the goal line.
     */
    private static ProgressBar boostMeter;
    private static ProgressBar kickMeter;
    private static ProgressBar energyBar;
    private static ProgressBar aimMarker;
    /**
     * Counted down every tick from state 0 up. While it runs, the player whose bit is in
     * barredPlayerBit cannot take the ball; at 0 the two reset to 1000 and -1.
     */
    private static int ballTimer;
    private static int barredPlayerBit;
    /**
     * The player each team controls or that carries the ball. Team 0's player is steered by the
     * keys.
     */
    private static int[][] activePlayers;
    /**
     * Ticks before team 0's defender ranking may be rebuilt; -1 allows a rebuild at once.
     */
    private static int targetTimer;
    /**
     * turnDelay ticks must pass, or the keys must change, before aimSteer makes another half turn.
     * turnKeys is the key nibble that began the turn.
     */
    private static int turnDelay;
    private static int turnKeys;
    /**
     * Slot of team 0's controlled player that gets the energy bar. It is set to -1 before each
     * carrier pass.
     */
    private static int curSlot;
    /**
     * Slot and team of the player being sent off, used by state 11 and by team state 10.
     */
    private static int sentOffSlot;
    private static int sentOffTeam;
    /**
     * True only for ticks in states 0 and 4, and players can take a loose ball only then.
     */
    private static boolean inPlay;
    /**
     * shotAllowed is cleared inside the attacked penalty area (unless shotsInBoxOption allows
     * shots) and by the computer carrier near the goal line. passAllowed is set true at each new
     * half.
     */
    private static boolean shotAllowed;
    private static boolean passAllowed;
    /**
     * Maps key code & 0xff to input bits. Negative key codes wrap to entries 249 to 255.
     */
    private static byte[] keyMap;
    /**
     * Input bits of the last key pressed. keyPressed replaces the value and keyReleased clears it,
     * so only one key counts at a time.
     */
    private static int keyBits;
    /**
     * Sum of zoneWeights over opponents of the team in possession that are within 20 pixels of the
     * ball. It raises the computer carrier's threat.
     */
    private static int pressure;
    /**
     * Weight of an opponent in each of the 8 directions around the ball, where direction 0 is +y.
     */
    private static byte[] zoneWeights = {50, 50, 30, 10, 10, 10, 30, 50};
    /**
     * Map bytes that loadStage replaces, in order, with tiles 164 to 175 when homeTeam is 1.
     */
    private static byte[] recolourTiles = {65, 66, 67, 70, 71, 73, 74, 78, 79, 80, 81, 87};
    /**
     * Maps the key nibble (1 left, 2 right, 4 up, 8 down) to a direction 0 to 7, where 0 is +y, 2
     * is +x, 4 is -y and 6 is -x. Up with left (5) gives 5, and nibbles with no meaning give 0.
     */
    private static byte[] dirMap = {0, 6, 2, 0, 4, 5, 3, 0, 0, 7, 1, 0, 0, 0, 0, 0};
    /**
     * Generator state for nextRandom. The constructor advances it by a clock-dependent 0 to 255
     * steps.
     */
    private static long seed = -739132197L;
    private static int passTime;
    private static int passSlot;
    /**
     * Slot of the last team touch before a goal; that slot makes the celebration run.
     */
    private static int kickerSlot;
    /**
     * True while nobody holds the ball. It is set from ballState[11] at the start of each tick and
     * from takePossession's result.
     */
    private static boolean ballFree;
    /**
     * Match minutes in the current half; reaching 20 ends the half. It advances only in states 0
     * and 4.
     */
    public static int elapsed;
    /**
     * Wall-clock millisecond at which elapsed was 0. It is moved forward while the clock is
     * stopped, so time does not jump when play resumes.
     */
    private static int clockStart;
    /**
     * Milliseconds of real time per match minute; the time since clockStart is divided by it.
     */
    public static int tickMs;
    /**
     * 0 or 1. The clock shows elapsed + 20 * half.
     */
    private static int half;
    /**
     * End given to setTeam. It decides team 0's end in the first half and which score is drawn
     * first.
     */
    private static int homeTeam;
    /**
     * Set when a half ends; the next setPhase(5) rebuilds the whole match state and clears it.
     */
    public static boolean newHalf;
    /**
     * A value of 10 means not charging; a held key adds 10 per tick up to 100.
     */
    private static int shotPower;
    private static int passPower;
    /**
     * Indexed by squad index player[32]: goals scored by team 0, saves by team 0's keeper, and
     * appearances counted at full time.
     */
    public static int[] goalCounts;
    public static int[] saveCounts;
    public static int[] appearanceCounts;
    /**
     * Frames spent in states 8 to 13. The overlay shows between frames 11 and 39.
     */
    private static int frameCount;
    /**
     * True while the state overlay is drawn. It stops decideAction and free kick input, so nobody
     * acts behind the overlay.
     */
    private static boolean overlayShown;
    /**
     * Slot chosen by pickTarget, or -1. It is highlighted and followed by the camera while
     * chaseTimer has reached 20.
     */
    private static int targetPlayer;
    /**
     * Counts pickTarget calls since the last reset; no target is chosen during the first 19.
     */
    private static int chaseTimer;
    /**
     * 256 sine samples in 16.16, where index 64 is 65536. A vector of angle a is (sinTable[a],
     * sinTable[a + 64]).
     */
    private static int[] sinTable;
    /**
     * 8 segments of 64 results (512 entries) plus 8 entries for equal components; atan2Lookup
     * indexes it.
     */
    private static byte[] atanTable;
    /**
     * Index 0 is the foul sound and 1 the whistle. currentSound is the last started index, or -1.
     */
    private static Player[] sounds;
    private static int currentSound;
    /**
     * Created by the constructor with this canvas.
     */
    public static ManagerScreen managerScreen;
    /**
     * Runs RefreshTask repeatedly once start() has scheduled it.
     */
    private Timer timer = new Timer();
    /**
     * Cleared by any key press and set again by setShowBanner; paint draws the ad only while it is
     * true.
     */
    private boolean showBanner = true;
    private int bannerDelay = 10000;
    private int bannerY = 0;
    private static byte[] pitchMap;        // tile map, row * mapCols + col
    private static Image pitchTiles;
    /**
     * Tile cache of (W & ~15) + 16 by (H & ~15) + 16 pixels that wraps in both directions.
     * renderFrame redraws only newly exposed tiles and blits four copies of it.
     */
    private static Image pitchBuffer;
    private static Graphics bufferGraphics;
    /**
     * 25 by 38 tiles of 16 pixels, giving the 400 by 608 map that the view is clamped to.
     */
    private static int mapCols;
    private static int mapRows;
    /**
     * lastScrollX/lastScrollY are the scroll position the wrapping pitch buffer was last drawn for.
     */
    private static int lastScrollX;        // Integer.MAX_VALUE forces a full redraw
    private static int lastScrollY;
    /**
     * x in pixels at which the ball's predicted path crosses the defending keeper's row; the
     * keeper AI writes and then reads it in the same tick.
     */
    private static int interceptX;

    static {
        byte[] headerBytes = {2, 74, 58, -128, 64, 0, -79, -51, -88, -78, 44, 0, 0};
        byte[] altHeaderBytes = {2, 74, 58, -128, 64, 0, -79, -51, -88, -94, 104, 0, 0};
    }

    /**
     * Sizes the screen, builds the sine table, key map and per-player arrays, prefetches both
     * sounds, loads the logos and enters phase 0. The ad lookup runs last, after setPhase(0), and
     * only decides whether Midlet.ad gets fetched.
     */
    public MatchCanvas(Midlet owner) {
        midlet = owner;
        // Per-squad counters for 20 players. They are allocated and zeroed only here, so they last
        // for the life of this instance.
        goalCounts = new int[20];
        saveCounts = new int[20];
        appearanceCounts = new int[20];
        playerRoles = new byte[20];
        for (int i = 0; i < 20; i++) {
            goalCounts[i] = 0;
            appearanceCounts[i] = 0;
            saveCounts[i] = 0;
        }
        managerScreen = new ManagerScreen(this);
        roleIcon = new ClippedSprite();
        setFullScreenMode(true);
        Midlet.screenWidth = getWidth();
        // A 319-pixel screen height is treated as 320.
        if ((Midlet.screenHeight = getHeight()) == 319) {
            Midlet.screenHeight = 320;
        }
        // The sine table is built now; the arctangent and action tables come later, from loadStage
        // steps 3 and 2.
        loadSinTable();
        clockText = new byte[90];
        hudText = new byte[68];
        roles = new byte[6];
        keyMap = new byte[256];
        boundsY = new int[12];
        boundsX = new int[12];
        // 26 entries cover index team * 20 + slot for both teams, that is 0 to 5 and 20 to 25.
        energy = new int[26];
        sortKeys = new int[7];
        sortIdx = new int[7];
        cooldowns = new int[6];
        teamState = new int[2][90];
        // 130 ints per player, of which indices up to 41 are used.
        playerStates = new int[2][6][130];
        try {
            sounds = new Player[2];
            // Index 1 is the whistle and index 0 the foul sound; playSound takes these indices.
            sounds[1] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/whistle1.wav"), "audio/x-wav");
            sounds[0] = Manager.createPlayer(midlet.getClass().getResourceAsStream("/foul.wav"), "audio/x-wav");
            // Prefetching lets playSound start the sounds without delay. On any failure the
            // message is printed, and playSound skips entries left null.
            currentSound = -1;
            sounds[0].prefetch();
            sounds[1].prefetch();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        for (int i = 0; i < 6; i++) {
            // sortKeys and sortIdx start at 1, so a ranking read before the first sort points at
            // slot 1.
            sortKeys[i] = 1;
            sortIdx[i] = 1;
        }
        for (int i = 0; i < 256; i++) {
            keyMap[i] = 0;
        }
        pendingPass = false;
        loadStep = 0;
        // The free-kick aim marker starts at the pitch centre and steps 4 px
        // per tick (262144) between x 75 and 125 in state 13.
        aimMarkerX = 6553600;
        aimMarkerStep = 262144;
        // Loads the role icon sheet in 14 by 14 cells; renderFrame picks the cell through
        // roleIcon.column.
        roleIcon.loadWithOffset("/sp.png", 14, 14, 0, 0, 0, 0);
        System.gc();
        // key code -> input bits (1 left, 2 right, 4 up, 8 down, 16 pass, 32 shoot, 64 pause)
        keyMap[Canvas.KEY_NUM1] = 5;
        // Corner keys set two bits: KEY_NUM1 is 5 (left and up), KEY_NUM3 is 6 (right and up),
        // KEY_NUM7 is 9 (left and down), KEY_NUM9 is 10 (right and down).
        keyMap[Canvas.KEY_NUM3] = 6;
        keyMap[Canvas.KEY_NUM7] = 9;
        keyMap[Canvas.KEY_NUM9] = 10;
        keyMap[Canvas.KEY_NUM2] = 4;
        keyMap[Canvas.KEY_NUM8] = 8;
        keyMap[Canvas.KEY_NUM4] = 1;
        keyMap[Canvas.KEY_NUM6] = 2;
        keyMap[Canvas.KEY_NUM5] = 16;
        keyMap[Canvas.KEY_POUND] = 16;
        keyMap[Canvas.KEY_STAR] = 32;
        keyMap[250] = 64;
        keyMap[249] = 32;
        // keyMap is indexed by keyCode & 0xff, so negative codes wrap to the top of the table: -1
        // lands at 255 (up), -3 at 253 (left), -5 at 251 (pass) and -6 at 250 (pause).
        keyMap[253] = 1;
        keyMap[252] = 2;
        keyMap[255] = 4;
        keyMap[254] = 8;
        keyMap[251] = 16;
        // Camera target before any match, in the +50/+64 pitch coordinates that renderFrame
        // expects.
        camTargetX = 100;
        camTargetY = 160;
        // Advances the generator 0 to 255 steps, taken from the clock, so runs do not all start
        // from the same sequence.
        for (int i = (int) System.currentTimeMillis() & 0xff; i > 0; i--) {
            nextRandom();
        }
        logos = new Image[3];
        try {
            logos[0] = Image.createImage("/lg0.jpg");
            logos[1] = Image.createImage("/lg1.png");
            logos[2] = Image.createImage("/lg2.png");
            if (Midlet.screenWidth != logos[2].getWidth() || Midlet.screenHeight != logos[2].getHeight()) {
                // The third splash is stretched to the exact screen size; the other two are drawn
                // centred at their own size.
                logos[2] = ManagerScreen.scaleImage(logos[2], Midlet.screenWidth, Midlet.screenHeight);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        System.gc();
        setPhase(0);
        // If no ad is held and the result is not the "OK" literal, an ad is fetched and the
        // constructor returns. Otherwise one is fetched only when Midlet.hadError is set.
        String result = AdClient.checkActivation(false);
        if (Midlet.ad == null && result != "OK") {
            Midlet.ad = AdClient.fetchAd(result, 0);
            return;
        }
        if (Midlet.hadError) {
            Midlet.ad = AdClient.fetchAd(result, 0);
        }
    }

    /**
     * Only the first call, or a call after stop(), starts the loop thread and schedules
     * RefreshTask every bannerDelay ms after an equal first delay. showNotify calls this every
     * time the canvas is shown.
     */
    public final synchronized void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
            timer.schedule(new RefreshTask(this), bannerDelay, bannerDelay);
        }
    }

    /**
     * Makes run() fall out of its loop after the current pass.
     */
    private synchronized void stop() {
        thread = null;
    }

    /**
     * Linear congruential step on a 64-bit seed, multiplier 1103515245 and increment 12345. It
     * returns bits 16 to 47 as an int, which may be negative; callers mostly mask it, so & 0xff
     * gives 0 to 255 and & 3 gives 0 to 3.
     */
    public static int nextRandom() {
        seed = 1103515245L * seed + 12345L;
        return (int) (seed >> 16);
    }

    /**
     * Drops images, tables and HUD objects so they can be collected, and sets loadStep to 0 so the
     * next phase 4 starts at step 0. With clearFullState it also drops the per-match AI arrays,
     * which only loadStage step 4 with clearFullState rebuilds.
     */
    public static void clearAssets(boolean clearFullState) {
        pitchTiles = null;
        pitchMap = null;
        bufferGraphics = null;
        pitchBuffer = null;
        pitchImage = null;
        mapData = null;
        homeSprite = null;
        awaySprite = null;
        playerOffsets = null;
        actionTable = null;
        atanTable = null;
        drawOrder = null;
        kickMeter = null;
        boostMeter = null;
        energyBar = null;
        aimMarker = null;
        fontData = null;
        ballImage = null;
        pickupIcon = null;
        noShotIcon = null;
        gateImage = null;
        refHandImage = null;
        loadStep = 0;
        keeperSprite = null;
        if (clearFullState) {
            occupancy = null;
            occupancyIdx = null;
            ballState = null;
            blockedByColumn = null;
            blockedByRow = null;
            tempPos = null;
            activePlayers = null;
            angleSectorCount = null;
            nearSectorCount = null;
            nearSector = null;
            angleSector = null;
            if (activePlayers != null) {
                activePlayers[0] = null;
                activePlayers[1] = null;
            }
        }
        // Requests a collection right away, since the match assets were just released for the
        // manager screen's.
        System.gc();
    }

    /**
     * Skips leading tab, CR and LF bytes, moving offset forward while shrinking length so that
     * length stays a byte count. It then decodes UTF-8 and draws the text in the small system font
     * in yellow (16776960 is 0xFFFF00), passing the anchor straight to drawString.
     */
    public static void drawText(Graphics g, byte[] text, int offset, int length, int x, int y, int anchor) {
        while (offset < length && (text[offset] == 9 || text[offset] == 13 || text[offset] == 10)) {
            offset++;
            length--;
        }
        String s;
        try {
            s = new String(text, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            s = "DSERR";
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16776960);
        g.drawString(s, x, y, anchor);
    }

    // builds the 256-entry sine table (16.16) from the first quarter stored in sin.bin
    private static void loadSinTable() {
        // Expands the stored quarter wave into a full 256-entry cycle in 16.16, so that sinTable[a
        // + 64 & 0xff] serves as cosine everywhere else.
        sinTable = null;
        System.gc();
        sinTable = new int[256];
        // sin.bin holds 64 little-endian 16-bit samples, which become entries 0 to 63.
        byte[] table = readResource("/sin.bin", 128);
        int out = 0;
        // Pass 0 fills entries 0 to 127. Pass 1 restarts at sample 0 and writes the same values
        // negated into 128 to 255.
        for (int pass = 0; pass < 2; pass++) {
            int step = 2;
            int count = 0;
            int src = 0;
            while (count < 128) {
                int sample;
                // Entry 64 is exactly 65536 (1.0). The step then reverses, so entries 65 to 127
                // read samples 63 down to 1 and the half wave is symmetric about 64.
                if (count == 64) {
                    sample = 65536;
                    step = -step;
                } else {
                    sample = table[src] & 0xff | (table[src + 1] & 0xff) << 8;
                }
                if (pass == 1) {
                    sample = -sample;
                }
                sinTable[out] = sample;
                out++;
                count++;
                src += step;
            }
        }
        System.gc();
    }

    // loads one step of the match assets; returns true once every step is done
    private static boolean loadStage(boolean clearFullState, int step) {
        // Runs one step per call and then increments loadStep, even when the step throws, because
        // the empty catch swallows the error. Phase 4 calls it once per frame, so the loading bar
        // rises 25 percent per step, and step 5 only reports completion.
        boolean isLoaded = false;
        try {
            System.gc();
            switch (step) {
                // Step 0 loads the no-shot icon and the three player sprite sheets: home, away and
                // keeper.
                case 0:
                    noShotIcon = Image.createImage("/nst.png");
                    homeSprite = Image.createImage("/p.png");
                    awaySprite = Image.createImage("/p1.png");
                    keeperSprite = Image.createImage("/p2.png");
                    break;
                case 1: {
                    // Step 1 loads the frame offsets and the pitch map and chooses the ball shadow
                    // colour. The map may be recoloured, and the tile buffer and HUD images are
                    // created.
                    playerOffsets = readResource("/poff.bin", 348);
                    mapData = readResource("/pch.map", 950);
                    // For homeTeam 1 the shadow colour comes from pcols.bin at the selected team,
                    // and the listed map tiles are swapped for the alternate set.
                    if (homeTeam == 1) {
                        colourIdx = readResource("/pcols.bin", 22);
                        pitchImage = Image.createImage("/pch.png");
                        shadowColour = teamColours[colourIdx[ManagerScreen.selectedTeam]];
                        colourIdx = null;
                        System.gc();
                        byte[] map = mapData;
                        int tile = 164;
                        int idx = 0;
                        // Each listed map byte is replaced everywhere by 164 plus its position in
                        // recolourTiles, so every 65 becomes 164 and every 87 becomes 175.
                        while (tile < 164 + recolourTiles.length) {
                            byte from = recolourTiles[idx];
                            for (int i = 0; i < map.length; i++) {
                                if (map[i] == from) {
                                    map[i] = (byte) tile;
                                }
                            }
                            tile++;
                            idx++;
                        }
                    } else {
                        shadowColour = teamColours[3];
                        pitchImage = Image.createImage("/pch.png");
                    }
                    // The map, recoloured or not, and the pitch sheet become renderFrame's tile
                    // source.
                    pitchTiles = pitchImage;
                    pitchMap = mapData;
                    mapCols = 25;
                    mapRows = 38;
                    // Guarantees that the first rendered frame redraws every buffer tile.
                    lastScrollX = Integer.MAX_VALUE;
                    lastScrollY = Integer.MAX_VALUE;
                    // The buffer is one tile wider and taller than the screen rounded down to 16;
                    // a 240 by 320 screen gives a 256 by 336 buffer.
                    bufferGraphics = (pitchBuffer = Image.createImage((Midlet.screenWidth & 0xffff0) + 16,
                            (Midlet.screenHeight & 0xffff0) + 16)).getGraphics();
                    System.gc();
                    Image.createImage("/mkr.png");
                    ballImage = Image.createImage("/ball.png");
                    fontData = readResource("/font.bin", 484);
                    readResource("/mk.bin", 16);
                    gateImage = Image.createImage("/gt.png");
                    // Gate at rest, unmoved; gateSpeed 0 keeps it still until a ban or sending off
                    // sets it.
                    gateOffset = 0;
                    gateSpeed = 0;
                    refHandImage = Image.createImage("/refhand.png");
                    break;
                }
                case 2:
                    // Step 2 loads the action table, 4 bytes for each of 34 actions.
                    actionTable = readResource("/pstate.bin", 136);
                    break;
                case 3: {
                    // Step 3 expands the arctangent table and allocates the sprite draw-order
                    // buckets.
                    atanTable = new byte[520];
                    byte[] table;
                    // Bytes 24 to 31 of atan.bin go to entries 512 to 519, the results used when
                    // |dx| equals |dy|.
                    System.arraycopy(table = readResource("/atan.bin", 32), 24, atanTable, 512, 8);
                    int src = 0;
                    int dest = 0;
                    // each 64-entry segment: start value, step, and a shared bit mask of where to step
                    while (src < 16) {
                        // Segment s starts at table[2s] and adds table[2s + 1] at each entry whose
                        // bit is set in the 64-bit mask in bytes 16 to 23, read most significant
                        // bit first. The mask restarts at byte 16 for every segment, so all eight
                        // segments step at the same positions.
                        int value = table[src];
                        byte delta = table[src + 1];
                        int maskByte = 16;
                        int bit = 7;
                        for (int i = 0; i < 64; i++) {
                            atanTable[i + dest] = (byte) value;
                            if ((table[maskByte] & 1 << bit) != 0) {
                                value += delta;
                            }
                            if (--bit < 0) {
                                bit = 7;
                                maskByte++;
                            }
                        }
                        src += 2;
                        dest += 64;
                    }
                    System.gc();
                    // One bucket per 4 screen rows, sized (H + 47) / 4. Only the first (H + 19) /
                    // 4, the buckets renderFrame scans and clears, start at -1; a 320-pixel screen
                    // gets 91 buckets with 84 initialised.
                    drawOrder = new byte[Midlet.screenHeight + 44 + 3 >> 2];
                    for (int i = 0; i < Midlet.screenHeight + 16 + 3 >> 2; i++) {
                        drawOrder[i] = -1;
                    }
                    break;
                }
                case 4: {
                    // The AI arrays are rebuilt only on a full load; a reload for the second half
                    // or a return keeps them.
                    if (clearFullState) {
                        occupancy = new byte[2][384];
                        occupancyIdx = new int[2][6];
                        blockedByColumn = new byte[15];
                        blockedByRow = new byte[23];
                        tempPos = new int[2];
                        activePlayers = new int[2][];
                        nearSectorCount = new byte[8];
                        angleSectorCount = new byte[32];
                        nearSector = new int[6];
                        angleSector = new int[6];
                        ballState = new int[17];
                        // Each mask is tested with 1 << direction, where 0 is +y, 2 is +x, 4 is -y
                        // and 6 is -x. For columns, -32 (0xE0) marks directions 5 to 7 for x below
                        // 28, and 14 marks 1 to 3 for x from 182.
                        for (int i = 0; i < 15; i++) {
                            if (i < 2) {
                                // blockedByColumn is indexed by ball x / 14 and blockedByRow by ball y / 14.
                                // Non-zero bits mark directions that count as blocked near the
                                // touchlines and goal lines.
                                blockedByColumn[i] = -32;
                            } else if (i > 12) {
                                blockedByColumn[i] = 14;
                            } else {
                                blockedByColumn[i] = 0;
                            }
                        }
                        // For rows, 56 marks directions 3 to 5 for y below 56, and -125 (0x83)
                        // marks 0, 1 and 7 for y from 266.
                        for (int i = 0; i < 23; i++) {
                            if (i < 4) {
                                blockedByRow[i] = 56;
                            } else if (i > 18) {
                                blockedByRow[i] = -125;
                            } else {
                                blockedByRow[i] = 0;
                            }
                        }
                        for (int i = 0; i < 6; i++) {
                            // Each pickup first appears after a random 0 to 1023 ticks.
                            cooldowns[i] = nextRandom() & 0x3ff;
                        }
                    }
                    // Charges start uncharged on every load, including a reload mid-match.
                    shotReleased = false;
                    passHeld = false;
                    shotHeld = false;
                    passReleased = false;
                    passPower = 10;
                    shotPower = 10;
                    // Makes the first match frame place the camera directly instead of sliding
                    // toward it.
                    camX = 1073741824;
                    camY = 1073741824;
                    kickMeter = new ProgressBar();
                    boostMeter = new ProgressBar();
                    energyBar = new ProgressBar();
                    aimMarker = new ProgressBar();
                    pickupIcon = new ImageWidget();
                    // The HUD meters take three quarters of the width left after the 14-pixel
                    // role icon, and sit centred near the bottom. For example, a 240-pixel-wide
                    // screen gives 169-pixel meters at x = 28.
                    int hudWidth = (Midlet.screenWidth - 14) * 3 >> 2;
                    int hudX = Midlet.screenWidth - (hudWidth + 14 + 2) >> 1;
                    // Meters sit 14 pixels plus a thirty-second of the height above the bottom; a
                    // 320-pixel screen puts them at y 296 and 304.
                    int hudY = Midlet.screenHeight - ((Midlet.screenHeight >> 5) + 14);
                    // The boost meter sits 8 pixels under the kick meter, and both use the same
                    // width and colours.
                    kickMeter.setup(hudWidth, 8, hudX, hudY, 13609734, 15207175, 11254988);
                    boostMeter.setup(hudWidth, 8, hudX, hudY + 7 + 1, 13609734, 15207175, 11254988);
                    energyBar.setup(10, 3, 0, 0, 65280, 16777215, 0);
                    aimMarker.setup(10, 3, 0, 0, 16711680, 16777215, 0);
                    aimMarker.setPercent(100);
                    // Pickup image in 17 by 17 cells, drawn unfilled.
                    pickupIcon.loadImage("/str.png", 17, 17, 0, 0, -1);
                    pickupIcon.setFilled(false);
                    kickMeter.outlined = true;
                    boostMeter.outlined = true;
                    roleIcon.color = 11254988;
                    roleIcon.setPosition(hudX + hudWidth + 2, hudY);
                    break;
                }
                // Step 5 loads nothing and reports that every step is done.
                case 5:
                    isLoaded = true;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        System.gc();
        // Advances even when the step threw, so a failed step is skipped rather than retried.
        loadStep++;
        return isLoaded;
    }

    /**
     * Fills a buffer of exactly length bytes, stopping early if the stream ends and leaving the
     * tail zero. Any exception yields null, including a missing resource, for which the stream is
     * null. Callers pass the file's known size.
     */
    public static byte[] readResource(String path, int length) {
        byte[] data;
        try {
            // Resolved through String's class, so leading-slash paths are read from the resource
            // root.
            InputStream is = "0".getClass().getResourceAsStream(path);
            data = new byte[length];
            int remaining = length;
            int offset = 0;
            int read;
            while (remaining > 0 && (read = is.read(data, offset, remaining)) >= 0) {
                offset += read;
                remaining -= read;
            }
            is.close();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    // angle 0-255 of the vector (dx, dy)
    private static int atan2Lookup(int dx, int dy) {
        // Folds the vector into one octant and indexes one of eight 64-entry segments. Bit 256
        // marks a negative dx, 128 a negative dy, and 64 that the components were swapped so that
        // dx < dy; (dx << 6) / dy gives the 0 to 63 position. Results follow sinTable: 0 points
        // along +y and 64 along +x.
        int octantBase = 0;
        if (dx < 0) {
            octantBase = 256;
            dx = -dx;
        }
        if (dy < 0) {
            octantBase |= 128;
            dy = -dy;
        }
        int result;
        // Equal magnitudes read entry 512 plus 0, 2, 4 or 6 by sign, so (3, -3) reads 514. The
        // zero vector reads 512.
        if (dx == dy) {
            result = atanTable[512 + (octantBase >> 6)] & 255;
        } else {
            if (dy < dx) {
                octantBase |= 64;
                int t = dx;
                dx = dy;
                dy = t;
            }
            if (dy == 0) {
                result = atanTable[octantBase] & 255;
            } else {
                // After the swap the ratio is below 1. For example (10, 40) gives 640 / 40 = 16
                // within segment 0.
                result = atanTable[(dx << 6) / dy + octantBase] & 255;
            }
        }
        return result;
    }

    /**
     * Newton iteration starting from n, stopping when the estimate no longer drops. For 100 it
     * runs 50, 26, 14, 10 and returns 10; for 2500 it ends at 50. Zero or negative n returns 1, so
     * callers can divide by the result.
     */
    private static int isqrt(int n) {
        if (n <= 0) {
            return 1;
        }
        int value = n;
        int prev;
        do {
            prev = value;
        } while ((value = value + n / prev >> 1) < prev && value > 0);
        return value;
    }

    /**
     * Writes the 17-byte score line. Bytes 0 to 4 are the first team name, then come the home
     * score digits from byte 6, a gap, the away digits and the second name. For scores 3 and 12
     * the digits fill bytes 6, 8 and 9 and the second name starts at byte 11.
     */
    public static void buildScoreText() {
        int home = teamState[homeTeam][4];
        int away = teamState[homeTeam ^ 1][4];
        for (int i = 0; i < 17; i++) {
            hudText[i] = 32;
        }
        int pos = 6;
        if (home > 9) {
            hudText[pos++] = (byte) (home / 10 + 48);
        }
        hudText[pos++] = (byte) (home % 10 + 48);
        pos++;
        if (away > 9) {
            hudText[pos++] = (byte) (away / 10 + 48);
        }
        hudText[pos++] = (byte) (away % 10 + 48);
        pos++;
        // Copies bytes 1 to 5 of each team name; byte 0 is not used.
        for (int i = 0, j = pos; i < 5; i++, j++) {
            hudText[i] = ManagerScreen.teamNames[0][i + 1];
            hudText[j] = ManagerScreen.teamNames[1][i + 1];
        }
    }

    /**
     * Sets up one team's six players for a new half. Per-slot bits, ends, lines, lanes and home
     * positions are written, the player fields after 30 are left alone, and team[1] is reset to 0.
     */
    private static void initTeam(int[] team, int teamIdx, int end) {
        team[0] = teamIdx;
        team[3] = end;
        team[1] = 0;
        for (int slot = 0; slot < 6; slot++) {
            int[] player = playerStates[teamIdx][slot];
            // Only fields 0 to 30 are cleared, so ban minutes, squad index, bookings and the
            // rating fields 35 to 41 survive into the new half.
            for (int i = 0; i < 31; i++) {
                player[i] = 0;
            }
            // Every player record must know its own slot, because action and drawing code read
            // player[12] instead of searching.
            player[12] = slot;
            player[18] = team[3];
            // Gives each of the 12 players a distinct bit: 1 << ((5 - slot) * 2 + team). For
            // example, slot 0 of team 1 gets bit 11 and slot 5 of team 0 gets bit 0. movingMask
            // holds these bits for players currently moving.
            player[7] = 1 << (5 - slot << 1) + team[0];
            // +1 when the team attacks y 320 and -1 when it attacks y 0. Code multiplies by it to
            // make forward mean the same for both ends.
            player[26] = player[18] == 1 ? 1 : -1;
        }
        int y = 0;
        int value = 0;
        boolean flipped = teamState[teamIdx][3] == 1;
        // Lane [15]: slots 0 and 3 are in the middle (1), slots 1 and 4 on the low-x side (0),
        // slots 2 and 5 on the high-x side (2).
        for (int slot = 0; slot < 6; slot++) {
            switch (slot) {
                case 0:
                case 3:
                    value = 1;
                    break;
                case 1:
                case 4:
                    value = 0;
                    break;
                case 2:
                case 5:
                    value = 2;
                    break;
                default:
                    break;
            }
            playerStates[teamIdx][slot][15] = value;
            // Line [14]: 0 for the keeper, 1 for slots 1 and 2, 2 for slot 3, 3 for slots 4 and 5.
            // computeZoneTarget indexes boundsY with it.
            switch (slot) {
                case 0:
                    value = 0;
                    break;
                case 1:
                case 2:
                    value = 1;
                    break;
                case 3:
                    value = 2;
                    break;
                case 4:
                case 5:
                    value = 3;
                    break;
                default:
                    break;
            }
            playerStates[teamIdx][slot][14] = value;
            // Home x is 100, 50 or 150 pixels by lane, in 16.16.
            switch (slot) {
                case 0:
                case 3:
                    value = 6553600;
                    break;
                case 1:
                case 4:
                    value = 3276800;
                    break;
                case 2:
                case 5:
                    value = 9830400;
                    break;
                default:
                    break;
            }
            teamState[teamIdx][6 + (slot << 2)] = value;
            // Home y, counted from the team's own goal line: 40, 115, 210 or 275.
            switch (slot) {
                case 0:
                    y = 40;
                    break;
                case 1:
                case 2:
                    y = 115;
                    break;
                case 3:
                    y = 210;
                    break;
                case 4:
                case 5:
                    y = 275;
                    break;
                default:
                    break;
            }
            // A team with end 1 defends y 0 and uses y directly; end 0 defends y 320 and mirrors
            // it, so slot 0 lands at 280.
            teamState[teamIdx][6 + (slot << 2) + 1] = (flipped ? y : 320 - y) << 16;
        }
    }

    /**
     * Returns the first field slot from 1 whose ban field [31] is 0.
     */
    private static int findFreeSlot(int teamIdx) {
        int slot = 0;
        while (playerStates[teamIdx][++slot][31] != 0) {
            if (slot == 6) {
                return 0;
            }
        }
        return slot;
    }

    /**
     * Sends slots 1 to 5 walking (action 4) to a restart position worked out from their home spots
     * and the ball. It runs when team state 6, 7 or 8 is set, which are the keeper-possession and
     * free-kick restarts.
     */
    private static void updateFormation(int[][] players, int[] team) {
        int mode = 0;
        int teamIdx = team[0];
        // Mode 1 is team state 8 (free kick near goal) and mode 2 is team state 6 (keeper holds
        // the ball); everything else uses mode 0.
        if (team[1] == 8) {
            mode = 1;
        } else if (team[1] == 6) {
            mode = 2;
        }
        // In mode 2 the possessing team's outfield moves 100 pixels toward y 0 for end 0, or
        // toward y 320 for end 1.
        int shift = 6553600;
        if (team[3] == 1) {
            shift = -6553600;
        }
        for (int slot = 1; slot < 6; slot++) {
            tempPos[0] = team[6 + (slot << 2)];
            tempPos[1] = team[6 + (slot << 2) + 1];
            if (mode == 2 && teamIdx == side) {
                tempPos[1] = tempPos[1] + shift;
            }
            // Only the team without the ball, or both teams in mode 1, are pushed away from the
            // ball; in mode 2 the possessing team keeps the shifted home spot.
            if (slot != 0 && (side != teamIdx || mode == 1)) {
                int ballX = ballState[0] >> 16;
                int ballY = ballState[1] >> 16;
                int x = tempPos[0];
                int y = tempPos[1];
                int turn = 55;
                // In mode 0, turn sets which way positions rotate around the ball: 55 of 256
                // steps, with the sign taken from the ball's quarter of the pitch.
                if (mode != 1 && mode != 2) {
                    if (ballX > 100) {
                        turn = -55;
                    }
                    if (ballY > 160) {
                        turn = -turn;
                    }
                } else if (ballY < 160) {
                    // In modes 1 and 2, players stay at least 59 pixels from the goal line on the
                    // ball's half (y 59 or 261).
                    if (y < 3866624) {
                        y = 3866624;
                    }
                } else if (y > 17104896) {
                    y = 17104896;
                }
                int dx = x - ballState[0] >> 16;
                int dy = y - ballState[1] >> 16;
                // keep players at least 24 px from the ball, rotating around it until inside the pitch
                if (dx * dx + dy * dy < 576) {
                    // A spot inside the 24-pixel ring is pushed out to radius 24 in the same
                    // direction. While that point lies outside x 4..200 or y 8..320, the angle
                    // steps by turn and wraps within 0 to 255.
                    int angle = atan2Lookup(dx, dy);
                    while (true) {
                        x = sinTable[angle & 0xff] * 24 + ballState[0];
                        y = sinTable[angle + 64 & 0xff] * 24 + ballState[1];
                        if (x > 262144 && x < 13107200 && y > 524288 && y < 20971520) {
                            break;
                        }
                        if ((angle += turn) >= 256) {
                            angle -= 256;
                        }
                        if (angle < 0) {
                            angle += 256;
                        }
                    }
                }
                tempPos[0] = x;
                tempPos[1] = y;
            }
            // Action 4 walks the player to the spot; updateZones later compares player[9] with the
            // zone target to decide when to re-walk.
            applyAction(players[slot], team, tempPos[0], tempPos[1], 4);
        }
    }

    /**
     * Records newState in team[1], tops up each player's energy by 4096, and recounts team[2] from
     * the banned players. It then issues the restart actions for that state. Several cases also
     * change activePlayers, the side's controlled player.
     */
    private static void setTeamState(int[] team, int newState, boolean flag) {
        team[1] = newState;
        int teamIdx = team[0];
        int[][] players = playerStates[teamIdx];
        int sentOff = 0;
        int base = teamIdx * 20;
        for (int slot = 0; slot < 6; slot++) {
            // Every state change restores 4096 of the 65536 energy to each of the team's six
            // players, including banned ones.
            energy[base + slot] += 4096;
            if (players[slot][31] != 0) {
                sentOff++;
            }
        }
        // team[2] starts at the number of banned players; actions whose table flags have bit 4 add
        // one each. Restart states wait on the sum for both teams: 12 for kickoff, 8 and 10 for
        // set pieces.
        team[2] = sentOff;
        switch (newState) {
            // State 0 follows a goal reset and makes slot 5, the kickoff taker, active.
            case 0:
                activePlayers[teamIdx] = players[5];
                return;
            case 1:
                // Kickoff: the side kicking off has slot 4 wait to receive (action 6) and slot 5
                // pass to it (action 1, target slot 4).
                resetPlayFlags();
                if (side == teamIdx) {
                    applyAction(players[4], team, 0, 0, 6);
                    applyAction(players[5], team, 0, 0, 1);
                    players[5][28] = 4;
                    if (side == 0) {
                        passTargetSlot = 4;
                    }
                }
                activePlayers[teamIdx] = players[5];
                return;
            case 2: {
                // Goal celebration for the scorer, taken from kickerSlot. With probability 127 of
                // 256 the scorer runs to its own current spot; otherwise it runs to a random point
                // 1 to 100 pixels in from the nearer touch line on the goal line behind the team.
                int scorer = kickerSlot;
                int roll;
                int tx;
                int ty;
                if ((roll = nextRandom() & 0xff) > 128) {
                    tx = players[scorer][0] >> 16;
                    ty = players[scorer][1] >> 16;
                } else {
                    int offset = roll * 100 >> 8;
                    if (players[scorer][0] < 6553600) {
                        tx = offset + 1;
                    } else {
                        tx = 199 - offset;
                    }
                    ty = 1;
                    if (team[3] == 1) {
                        ty = 319;
                    }
                }
                int targetX = tx << 16;
                int targetY = ty << 16;
                applyAction(players[scorer], team, targetX, targetY, 4);
                // Subtracting the slot from the move countdown staggers when each runner's
                // follow-up action starts.
                players[scorer][6] -= scorer;
                for (int slot = 3; slot < 6; slot++) {
                    if (players[slot][31] == 0) {
                        applyAction(players[slot], team, targetX, targetY, 4);
                        players[slot][6] -= slot;
                    }
                }
                break;
            }
            case 3:
                // Everyone idles (action 3). flag includes the keeper; the false case keeps the
                // keeper's current action.
                for (int slot = flag ? 0 : 1; slot < 6; slot++) {
                    applyAction(players[slot], team, 0, 0, 3);
                }
                break;
            case 6:
                updateFormation(players, team);
                if (side == teamIdx && flag) {
                    // Keeper restart: the keeper walks to 3 pixels goal side of the ball (action
                    // 19) and becomes active.
                    int offset = 196608;
                    if (team[3] == 0) {
                        offset = -196608;
                    }
                    chaseTimer = 0;
                    applyAction(players[0], team, ballState[0], ballState[1] - offset, 19);
                    activePlayers[teamIdx] = players[0];
                    return;
                }
                break;
            case 7:
                updateFormation(players, team);
                // Free kick: the first unbanned field slot runs to the ball with action 21 and
                // becomes the active player.
                if (side == teamIdx) {
                    int slot = findFreeSlot(teamIdx);
                    chaseTimer = 0;
                    applyAction(players[slot], team, ballState[0], ballState[1], 21);
                    activePlayers[teamIdx] = players[slot];
                    return;
                }
                break;
            case 8:
                updateFormation(players, team);
                if (side == teamIdx) {
                    int slot = findFreeSlot(teamIdx);
                    // Free kick near goal: the taker stands 5 pixels goal side of the ball, and
                    // the other team's keeper goes to its goal line, y 0 or 320 by the ball's
                    // half.
                    int offset = 327680;
                    if (team[3] == 1) {
                        offset = -327680;
                    }
                    applyAction(players[slot], team, ballState[0], ballState[1] + offset, 23);
                    applyAction(playerStates[teamIdx ^ 1][0], teamState[teamIdx ^ 1], ballState[0],
                            ballState[1] >> 16 > 160 ? 20971520 : 0, 23);
                    activePlayers[teamIdx] = players[slot];
                    return;
                }
                break;
            case 10:
                // Sending off: all twelve idle, and then the sent-off player walks to x -5, y 160
                // with full energy.
                for (int slot = 0; slot < 6; slot++) {
                    for (int t = 0; t < 2; t++) {
                        applyAction(playerStates[t][slot], teamState[t], 0, 0, 3);
                    }
                }
                if (sentOffTeam == teamIdx) {
                    applyAction(players[sentOffSlot], team, -327680, 10485760, 4);
                    energy[sentOffTeam * 20 + sentOffSlot] = 65536;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears all charge state and the highlighted receiver. It is called whenever possession or
     * the match state changes, so a held key never carries over.
     */
    private static void resetPlayFlags() {
        passHeld = false;
        shotHeld = false;
        passReleased = false;
        shotReleased = false;
        passTargetSlot = -1;
        shotPower = 10;
        passPower = 10;
    }

    /**
     * Starts an action on a player. It copies the table's frame, follow-up and flag effects, then
     * runs the per-action setup below. Several actions steer the player, start ball control, or
     * chain a second applyAction, so callers see the new action in player[10] on return.
     */
    private static void applyAction(int[] player, int[] team, int tx, int ty, int action) {
        // A banned player accepts only action 4, the walk used to bring it back on.
        if (player[31] != 0 && action != 4) {
            return;
        }
        // Team 0's players never get the automatic chase actions; they get 9, in which the keys
        // steer them.
        if (team[0] == 0 && (action == 15 || action == 16)) {
            action = 9;
        }
        if (action == -1) {
            action = 3;
        }
        // Four table bytes per action, so action 7 reads bytes 28 to 31.
        int idx = action << 2;
        int slot = player[12];
        player[10] = action;
        if (actionTable[idx] >= 0) {
            player[17] = actionTable[idx];
        }
        player[16] = actionTable[idx + 1];
        player[11] = actionTable[idx + 2];
        // The lock timer [22] and animation counter [8] restart with every action.
        player[22] = 0;
        player[8] = 0;
        byte flags;
        // Flag 1 steers toward (tx, ty), flag 2 stops the player, flag 4 counts it in team[2], and
        // 8 and 0x10 set facing. Flag 0x20 locks the player for 15 ticks and 0x40 stamps the
        // current minute into [21].
        if (((flags = actionTable[idx + 3]) & 1) != 0) {
            steerTo(player, tx, ty);
        }
        if ((flags & 2) != 0) {
            movingMask &= ~player[7];
        }
        if ((flags & 4) != 0) {
            team[2]++;
        }
        // Faces toward the pitch middle: 8 (+x) left of x 100, 24 (-x) otherwise.
        if ((flags & 8) != 0) {
            if (player[0] < 6553600) {
                player[27] = 8;
            } else {
                player[27] = 24;
            }
        }
        // Faces the attacked goal: 16 (-y) for end 0 and 0 (+y) for end 1.
        if ((flags & 0x10) != 0) {
            if (player[18] == 0) {
                player[27] = 16;
            } else {
                player[27] = 0;
            }
        }
        if ((flags & 0x20) != 0) {
            player[22] = 15;
        }
        if ((flags & 0x40) != 0) {
            player[21] = elapsed;
        }
        // Idle facing: within 6 pixels of the ball it looks at the attacked goal. Otherwise it
        // looks up the pitch when the ball is in direction 3 to 6, and down for any other
        // direction.
        if (action == 3) {
            int dx = ballState[0] - player[0] >> 16;
            int dy = ballState[1] - player[1] >> 16;
            int facing;
            if (dx * dx + dy * dy < 36) {
                if (player[18] == 0) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            } else {
                int sector;
                if ((sector = (atan2Lookup(dx, dy) + 16 & 0xe0) >> 5) > 2 && sector <= 6) {
                    facing = 4;
                } else {
                    facing = 0;
                }
            }
            player[27] = facing << 2;
        }
        // Dives: speed is doubled only while steerTo runs, so the velocity and move ticks are set
        // for double speed and [37] and [40] are then restored.
        if (action == 28 || action == 29) {
            int speed = player[37];
            player[37] <<= 1;
            player[40] = 32768 / player[37];
            steerTo(player, tx, ty);
            player[37] = speed;
            player[40] = 32768 / player[37];
        }
        if (action == 13) {
            steerTo(player, ballState[0], ballState[1]);
        }
        // Action 0 walks to the given spot; resetKickoff uses it for the walk to kickoff spots.
        if (action == 0) {
            steerTo(player, tx, ty);
        }
        // The receiver waits up to 40 ticks in action 6 before giving up and chasing.
        if (action == 6) {
            player[21] = 40;
        }
        // Dribble start. The player takes the ball, with timers, charges and jump cleared, and
        // 10000 move ticks keep it moving until another action replaces this one.
        if (action == 7) {
            player[21] = 0;
            player[29] = 0;
            player[6] = 10000;
            player[28] = -1;
            player[13] = 1;
            player[3] = 0;
            player[2] = 0;
            player[5] = 0;
            resetPlayFlags();
            // Team 0 stands with the ball on frame 46 until keys move it. The computer runs
            // straight at its attacked goal at speed / 128 pixels per tick and draws a 0 to 9
            // reserve [30] that shortens its shooting range.
            if (team[0] == 0) {
                keyBits &= ~0x10;
                movingMask &= ~player[7];
                player[17] = 46;
                player[4] = 0;
            } else {
                movingMask |= player[7];
                player[30] = (nextRandom() & 0xff) % 10;
                player[4] = player[26] * player[37] << 9;
            }
            // The ball is kept 15 pixels ahead along y; updatePlayers places it at half that
            // distance, 7.5 pixels.
            player[23] = 0;
            player[24] = player[26] * 15 << 16;
            if (player[18] == 0) {
                player[27] = 16;
            } else {
                player[27] = 0;
            }
        }
        // Action 9 for team 0: if the player is not already moving it stands still on frame 46,
        // facing the attacked goal. For team 1 it marks the opponent's active player.
        if (action == 9) {
            if (team[0] == 0) {
                player[6] = 10000;
                if ((movingMask & player[7]) == 0) {
                    keyBits &= ~0x10;
                    player[17] = 46;
                    movingMask &= ~player[7];
                    player[3] = 0;
                    player[4] = 0;
                    if (player[18] == 0) {
                        player[27] = 16;
                    } else {
                        player[27] = 0;
                    }
                }
            } else {
                // Targets the opponent 16 ticks ahead when that opponent is moving. [20] records
                // the opponent's facing, so a later change of direction triggers a re-steer.
                int[] opponent = activePlayers[team[0] ^ 1];
                int x;
                int y;
                if ((movingMask & opponent[7]) != 0) {
                    x = opponent[0] + (opponent[3] << 4);
                    y = opponent[1] + (opponent[4] << 4);
                } else {
                    x = opponent[0];
                    y = opponent[1];
                }
                player[20] = opponent[27];
                steerTo(player, x, y);
            }
        }
        // Chase the ball (15) or the carrier (16). A rolling ball is led by 4 ticks of velocity,
        // and a moving carrier by 16.
        if (action == 15 || action == 16) {
            int x;
            int y;
            if (action == 15) {
                if (ballState[11] == 0) {
                    x = ballState[0] + (ballState[3] << 2);
                    y = ballState[1] + (ballState[4] << 2);
                } else {
                    x = ballState[0];
                    y = ballState[1];
                }
            } else {
                int[] opponent = activePlayers[team[0] ^ 1];
                if ((movingMask & opponent[7]) != 0) {
                    x = opponent[0] + (opponent[3] << 4);
                    y = opponent[1] + (opponent[4] << 4);
                } else {
                    x = opponent[0];
                    y = opponent[1];
                }
            }
            steerTo(player, x, y);
            // [21] counts the 8 ticks between re-steers. [20] starts at 40000 so the
            // squared-distance growth test does not fire at once.
            player[6] = 100;
            player[20] = 40000;
            player[21] = 8;
        }
        // Slide tackle: moves along the current facing at speed / 256 pixels per tick, half the
        // run speed, for 15 ticks.
        if (action == 25) {
            movingMask |= player[7];
            int angle = player[27] << 3;
            player[3] = sinTable[angle] * player[37] >> 8;
            player[4] = sinTable[angle + 64 & 0xff] * player[37] >> 8;
            player[6] = 15;
        }
        // A keeper that goes idle while holding the ball on the side in possession is sent 3
        // pixels goal side of it (action 19) and made active.
        if (action == 3 && slot == 0 && player[13] != 0 && side == team[0]) {
            int offset = 196608;
            if (team[3] == 0) {
                offset = -196608;
            }
            chaseTimer = 0;
            applyAction(player, team, ballState[0], ballState[1] - offset, 19);
            activePlayers[side] = player;
        }
        // Rest after exhaustion locks the player for 160 ticks.
        if (action == 32) {
            player[22] = 160;
        }
        // Tackled: loses possession, is locked for 80 ticks and loses 25 * [41] energy (4000 for a
        // rating of 160). Half the time it also shows frame 46.
        if (action == 17) {
            player[13] = 0;
            player[22] = 80;
            energy[team[0] * 20 + slot] -= 25 * player[41];
            if ((nextRandom() & 0xff) < 128) {
                player[17] = 46;
            }
        }
        // Set-piece actions 22 and 24 wait 20 ticks before decideAction may act.
        if (action == 22 || action == 24) {
            stateTimer = 20;
        }
    }

    /**
     * Points the player at (x, y) and starts it moving. Velocity is speed / 128 pixels per tick
     * along the lookup angle, and [6] = distance * [40] >> 8 ticks covers the distance. For speed
     * 175 ([40] = 187) and a target 50 pixels away: 50 * 187 >> 8 = 36 ticks at about 1.37 pixels
     * each.
     */
    private static void steerTo(int[] player, int x, int y) {
        int dx = x - player[0] >> 16;
        int dy = y - player[1] >> 16;
        int distance = isqrt(dx * dx + dy * dy);
        int angle = atan2Lookup(dx, dy);
        player[6] = distance * player[40] >> 8;
        player[3] = sinTable[angle] * player[37] >> 7;
        player[4] = sinTable[angle + 64 & 0xff] * player[37] >> 7;
        // Random start of the walk cycle (0, 4, 8 or 12), so nearby players do not step in unison.
        player[8] = (nextRandom() & 3) << 2;
        // Rounds the angle to the nearest of 8 directions and stores it times 4. Angle 70 gives
        // (86 & 224) >> 3 = 8, which is direction 2 (+x).
        player[27] = (angle + 16 & 0xe0) >> 3;
        movingMask |= player[7];
    }

    /**
     * Sends the ball from the player at the given angle and power. For 8 ticks the kicker cannot
     * touch it again, because barredPlayerBit holds their bit. Possession and any charged inputs are
     * cleared.
     */
    private static void setRunVector(int[] player, int angle, int power) {
        // Ball speed is power / 128 pixels per tick, so a power of 600 moves about 4.7 pixels per
        // tick.
        ballState[3] = sinTable[angle] * power >> 7;
        ballState[4] = sinTable[angle + 64 & 0xff] * power >> 7;
        ballState[5] = 0;
        ballTimer = 8;
        barredPlayerBit = player[7];
        player[13] = 0;
        ballState[11] = 0;
        resetPlayFlags();
    }

    /**
     * Shoots the ball and always returns true. In state 13, aim is the exact angle. Otherwise the
     * target lies on the attacked goal line, aim pixels beyond the centre on the side away from
     * the shooter. A wide angle falls back to the facing unless freeAim is set. matchStats[teamIdx
     * + 2] counts the kick.
     */
    private static boolean kickBall(int[] player, int teamIdx, int aim, boolean freeAim, int power) {
        boolean setPiece;
        int angle;
        int distance;
        if (setPiece = state == 13) {
            angle = aim & 0xff;
            distance = 10;
            ballState[5] = 102400;
        } else {
            int offset;
            int dx;
            // A shooter at x 60 with aim 23 gets dx = 40 + 23 = 63 and aims at x 123; at x 140 it
            // aims at x 77.
            if ((offset = 100 - (player[0] >> 16)) > 0) {
                dx = offset + aim;
            } else {
                dx = offset - aim;
            }
            int dy;
            // Distance to the attacked goal line. Within 3 pixels of it the target is moved 20 (y
            // 0) or 5 (y 320) further, which keeps dy away from zero.
            if (player[18] == 0) {
                if ((dy = -(player[1] >> 16)) > -3) {
                    dy -= 20;
                }
            } else if ((dy = 320 - (player[1] >> 16)) < 3) {
                dy += 5;
            }
            distance = isqrt(dy * dy + dx * dx);
            int diff;
            // Angular gap between the shot and the facing, folded to 0 to 128. Above 85, about 120
            // degrees, the shot goes where the player faces.
            if ((diff = (angle = atan2Lookup(dx, dy)) - (player[27] << 3)) < 0) {
                diff = -diff;
            }
            if (diff > 128) {
                diff = 256 - diff;
            }
            if (!freeAim && diff > 85) {
                angle = player[27] << 3;
            }
        }
        ManagerScreen.matchStats[teamIdx + 2]++;
        setRunVector(player, angle, power);
        // A ball close to the ground (under 2 pixels) leaves with 102400 of lift, about 1.56
        // pixels per tick upward.
        if (ballState[2] < 131072) {
            ballState[5] = 102400;
        }
        if (setPiece) {
            // Set piece: with probability 168 of 256 and power above 75, the lift grows by power +
            // 8192.
            if ((nextRandom() & 0xff) < 168 && power > 75) {
                ballState[5] += power + 8192;
            }
        } else if (power > 1000) {
            // For any distance, (d << 14) / (d << 6 >> 4) is exactly 4096, so a shot with power
            // above 1000 always gets lift 124032 (4864 * 12288 >> 9 = 116736, plus a sixteenth).
            int lift = (distance << 14) / (distance << 6 >> 4);
            lift += 768;
            int scaled = lift * 12288 >> 9;
            ballState[5] = scaled + (scaled >> 4);
        }
        // A shot is not a pass, so receivers do not treat the ball as being in flight to them.
        ballState[12] = 0;
        return true;
    }

    /**
     * Passes from the player to targetSlot of the same team, puts the receiver in action 6 and
     * marks the ball as a pass in flight. Speed comes from power through setRunVector. Lift
     * depends on distance: ground passes up to 20 pixels, a fixed 8192 up to 50 pixels, and beyond
     * that lift grows with distance over power.
     */
    private static void passBall(int[] player, int teamIdx, int power, int targetSlot) {
        if (side == 1) {
            targetTimer = -1;
        }
        int[] target;
        int dx = (target = playerStates[teamIdx][targetSlot])[0] - ballState[0] >> 16;
        int dy = target[1] - ballState[1] >> 16;
        int angle = atan2Lookup(dx, dy);
        int dist2 = dx * dx + dy * dy;
        int lift = 0;
        // At 80 pixels with power 680, scale = 1310720 / 680 = 1927 and lift = 1927 * 24 = 46248.
        if (dist2 > 2500) {
            int scale = (isqrt(dist2) << 14) / power;
            lift = scale * 12288 >> 9;
        } else if (dist2 > 400) {
            lift = 8192;
        }
        setRunVector(player, angle, power);
        ballState[5] = lift;
        // The receiver must know the pass is coming, or it would not wait in action 6.
        applyAction(target, teamState[teamIdx], 0, 0, 6);
        ballState[12] = 1;
    }

    /**
     * Derives ratings for a team. Team 0 uses its five stat bytes per slot from plrStats; team 1
     * uses half the selected team's rating byte for every player. The scaling is x9 for shot power
     * [36], x1 for passing [35], x3.5 for base speed [38] and x2 for tackling [41].
     */
    public static void loadPlayerStats(int teamIdx) {
        int rating = (ManagerScreen.teamRatings[ManagerScreen.selectedTeam] & 0xff) >> 1;
        if (teamIdx == 0) {
            for (int slot = 0; slot < 6; slot++) {
                int[] player = playerStates[teamIdx][slot];
                int base = slot * 5;
                player[36] = (ManagerScreen.plrStats[base + 2] & 0xff) * 900 / 100;
                player[35] = (ManagerScreen.plrStats[base + 1] & 0xff) * 100 / 100;
                player[38] = (ManagerScreen.plrStats[base + 4] & 0xff) * 350 / 100;
                player[41] = (ManagerScreen.plrStats[base + 3] & 0xff) * 200 / 100;
                player[37] = player[38];
                player[40] = 32768 / player[37];
            }
        } else {
            for (int slot = 0; slot < 6; slot++) {
                int[] enemy = playerStates[teamIdx][slot];
                // A rating byte of 160 halves to 80, giving shot 720, passing 80, speed 280 and
                // tackling 160, with [40] = 32768 / 280 = 117.
                enemy[36] = (rating & 0xff) * 900 / 100;
                enemy[35] = (rating & 0xff) * 100 / 100;
                enemy[38] = (rating & 0xff) * 350 / 100;
                enemy[41] = (rating & 0xff) * 200 / 100;
                enemy[37] = enemy[38];
                enemy[40] = 32768 / enemy[37];
            }
        }
    }

    /**
     * Starts a match with team 0 at the given end in the first half, scores at zero and everyone's
     * energy full.
     */
    public static void setTeam(int end) {
        half = 0;
        homeTeam = end;
        teamState[0][4] = 0;
        teamState[1][4] = 0;
        teamState[0][3] = end;
        teamState[1][3] = end ^ 1;
        for (int i = 0; i < 26; i++) {
            energy[i] = 65536;
        }
    }

    /**
     * Switches phase and performs its entry work. Codes 6 and 7 finish a half or the match and
     * then continue as 1, the loading countdown that leads to returnPhase. keyBits is cleared on
     * every switch so a key held across screens is not replayed.
     */
    public static void setPhase(int phaseCode) {
        while (true) {
            keyBits = 0;
            phase = phaseCode;
            switch (phaseCode) {
                case 0:
                    // Phase 0 starts the logo timer at the first logo.
                    stateTimer = (int) System.currentTimeMillis();
                    state = 0;
                    return;
                case 1:
                case 4:
                    // Loading phases show their screen for six frames before acting.
                    countdown = 5;
                    return;
                case 3:
                    // Manager screen 3 opens screen 9 at a half break and screen 8 otherwise.
                    ManagerScreen.openScreen(newHalf ? 9 : 8, 0);
                    return;
                case 5:
                    // The first match entry after newHalf rebuilds everything: ball at the centre
                    // (100, 160), teams placed for kickoff, AI tallies cleared and state 1 with a
                    // 20-tick delay. A plain return keeps the state as it is.
                    if (newHalf) {
                        movingMask = 0;
                        for (int i = 0; i < 17; i++) {
                            ballState[i] = 0;
                        }
                        ballState[0] = 6553600;
                        ballState[1] = 10485760;
                        elapsed = 0;
                        // side = half ^ homeTeam kicks off and team 0's end is side ^ 1, so the
                        // ends and the kickoff both change each half.
                        int homeEnd = (side = half ^ homeTeam) ^ 1;
                        initTeam(teamState[0], 0, homeEnd);
                        initTeam(teamState[1], 1, homeEnd ^ 1);
                        // Teleports both teams to kickoff spots and idles them; this must follow
                        // initTeam, which sets the ends it reads.
                        resetKickoff(false);
                        shotAllowed = true;
                        passAllowed = true;
                        stateTimer = 20;
                        state = 1;
                        inPlay = false;
                        ballFree = true;
                        targetTimer = -1;
                        // ballTimer 1000 and bar -1 leave nobody barred at kickoff.
                        ballTimer = 1000;
                        barredPlayerBit = -1;
                        targetPlayer = -1;
                        chaseTimer = 0;
                        playerCursor = 1;
                        pressure = 0;
                        for (int i = 0; i < 6; i++) {
                            occupancyIdx[0][i] = -1;
                            occupancyIdx[1][i] = -1;
                            angleSector[i] = -1;
                            nearSector[i] = -1;
                        }
                        for (int i = 0; i < 8; i++) {
                            nearSectorCount[i] = 0;
                        }
                        for (int i = 0; i < 32; i++) {
                            angleSectorCount[i] = 0;
                        }
                        for (int i = 0; i < 384; i++) {
                            occupancy[0][i] = 0;
                            occupancy[1][i] = 0;
                        }
                        activePlayers[0] = playerStates[0][5];
                        activePlayers[1] = playerStates[1][5];
                        powerMeter = 0;
                        boosting = false;
                        boostDrain = 160;
                        newHalf = false;
                    }
                    // Restarts the clock so that elapsed keeps its value: clockStart is set that
                    // many minutes in the past.
                    clockStart = (int) System.currentTimeMillis() - elapsed * tickMs;
                    return;
                case 6:
                    // End of a half: swaps halves and flags the rebuild. Bans shrink by the half's
                    // 20 minutes, so a ban until minute 23 becomes minute 3, and shorter bans end.
                    // Loading then returns to manager phase 3.
                    returnReason = 6;
                    returnPhase = 3;
                    half ^= 1;
                    newHalf = true;
                    elapsed = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        for (int t = 0; t < 2; t++) {
                            int ban;
                            if ((ban = playerStates[t][slot][31]) >= 20) {
                                playerStates[t][slot][31] = ban - 20;
                            } else {
                                playerStates[t][slot][31] = 0;
                            }
                        }
                    }
                    setPhase(1);
                    return;
                case 7:
                    // Full time: each player in the six slots gets an appearance by squad index.
                    // Loading then returns to phase 2 with reason 7, which makes phase 1 call
                    // finishMatch.
                    for (int slot = 0; slot < 6; slot++) {
                        appearanceCounts[playerStates[0][slot][32]]++;
                    }
                    returnPhase = 2;
                    returnReason = 7;
                    // The loop reruns the switch as phase 1 instead of recursing.
                    phaseCode = 1;
                    continue;
                default:
                    return;
            }
        }
    }

    /**
     * Stops the sound started last, then plays id once; stop and start errors are ignored. A null
     * entry (failed load) is skipped, and currentSound is left as it was.
     */
    private static void playSound(int id) {
        if (sounds[id] != null) {
            try {
                if (currentSound >= 0) {
                    sounds[currentSound].stop();
                }
            } catch (Exception e) {}
            try {
                sounds[id].setLoopCount(1);
                sounds[id].start();
            } catch (Exception e) {}
            currentSound = id;
        }
    }

    /**
     * Stops play for a foul by offender on victim and awards the restart to awardedTeam. A foul
     * within 55 pixels of the attacked goal line and 59 of the middle gives a free kick near goal
     * (state 13). Elsewhere it may book the offender, or send it off on a second booking;
     * otherwise it is a plain free kick (state 5). Both teams are then given the matching team
     * state.
     */
    private static void awardFoul(int awardedTeam, int[] offender, int[] victim) {
        resetPlayFlags();
        // matchStats[6 + team] counts fouls committed by the offending team.
        ManagerScreen.matchStats[6 + (awardedTeam ^ 1)]++;
        // A held ball is dropped where it is and the holder is barred from it for 7 ticks.
        if (ballState[11] == 1) {
            int holder = side;
            ballState[3] = 0;
            ballState[4] = 0;
            ballState[5] = 0;
            ballState[11] = 0;
            activePlayers[holder][13] = 0;
            ballTimer = 7;
            barredPlayerBit = activePlayers[holder][7];
        }
        side = awardedTeam;
        stateTimer = 20;
        // Victim's position relative to the goal the awarded team attacks: dx from the middle, dy
        // from that goal line.
        int dx = (victim[0] >> 16) - 100;
        int dy = victim[1] >> 16;
        if (teamState[awardedTeam][3] == 1) {
            dy = 320 - dy;
        }
        playSound(0);
        ballState[2] = 0;
        ballState[5] = 0;
        ballState[4] = 0;
        ballState[3] = 0;
        int nextTeamState;
        // The ball is placed at (100, 38) or (100, 283) on the attacked side, and the taker and
        // the opposing keeper go into team state 8.
        if (dy < 55 && dx > -59 && dx < 59) {
            ballState[0] = 6553600;
            if (teamState[awardedTeam][3] == 0) {
                ballState[1] = 2490368;
            } else {
                ballState[1] = 18546688;
            }
            ballState[2] = 0;
            state = 13;
            nextTeamState = 8;
        } else {
            // With probability 200 of 256, an offender in slots 1 to 3, or one with no previous
            // booking, is booked. A keeper or slot 4 or 5 with a booking escapes.
            int roll = nextRandom() & 0xff;
            int slot = offender[12];
            if (roll < 200 && (slot < 4 && slot != 0 || offender[33] == 0)) {
                stateTimer = 40;
                passTime = offender[34];
                offender[33]++;
                // The second booking sends the player off: state 11 walks it out and the gate
                // opens from offset 1 at speed 9.
                if (offender[33] == 2) {
                    sentOffSlot = slot;
                    sentOffTeam = awardedTeam ^ 1;
                    state = 11;
                    nextTeamState = 10;
                    gateSpeed = 9;
                    gateOffset = 1;
                } else {
                    state = 12;
                    nextTeamState = 3;
                }
            } else {
                state = 5;
                nextTeamState = 7;
            }
        }
        // team[2] is recounted for both teams, and the free kick waits for enough players to
        // report in position.
        setTeamState(teamState[0], nextTeamState, false);
        setTeamState(teamState[1], nextTeamState, false);
    }

    /**
     * Gives the ball to player if the match state allows it, and returns the new value for
     * ballFree. A field player who meets a high ball while jumping volleys it away at once and
     * returns true. A keeper makes both teams regroup for a keeper restart (state 4). Any other
     * player starts dribbling and false is returned.
     */
    private static boolean takePossession(int[] player, int teamIdx) {
        // During sendings off, bookings and free kicks nobody can pick the ball up, and the
        // current ballFree is returned unchanged.
        if (player[31] == 0 && state != 12 && state != 11 && state != 5) {
            int slot;
            // While the keeper holds the ball (state 4), other players cannot take it.
            if ((slot = player[12]) != 0 && state == 4) {
                return ballFree;
            }
            // A volley needs a field player in the air and the ball above 1.5 pixels.
            boolean firstTime = slot != 0 && player[2] != 0 && ballState[2] > 98304;
            ballState[14] = 0;
            passTime = player[34];
            passSlot = slot;
            barredPlayerBit = -1;
            side = teamIdx;
            ballState[11] = 1;
            ballState[12] = 0;
            ballState[3] = 0;
            ballState[4] = 0;
            ballState[5] = 0;
            player[13] = 1;
            activePlayers[teamIdx] = player;
            resetPlayFlags();
            if (firstTime) {
                // nextRandom() % 2 may be -1, 0 or 1, so the aim is -46, -23 or 0 pixels beyond
                // the goal centre.
                kickBall(player, teamIdx, 23 * (nextRandom() % 2 - 1), true, player[36]);
                applyAction(player, teamState[teamIdx], 0, 0, 3);
                return true;
            }
            ballState[2] = 0;
            // keepShape tells setTeamState whether to send the keeper behind the ball; after a
            // dive (actions 28 to 31) it is false.
            if (slot == 0) {
                boolean keepShape = player[10] < 28 || player[10] > 31;
                setTeamState(teamState[0], 6, keepShape);
                setTeamState(teamState[1], 6, keepShape);
                state = 4;
            } else if (player[16] != 1) {
                applyAction(player, teamState[teamIdx], 0, 0, 7);
            }
            return false;
        }
        return ballFree;
    }

    /**
     * Draws one frame by clipping a width by height window at (x, y) and shifting the whole sheet
     * so the frame's sheet position lands there. The anchor argument is not used; drawImage always
     * gets top-left (20).
     */
    private static void drawSprite(Graphics g, Image sheet, byte[] meta, int frame, int x, int y, int anchor) {
        int idx = frame * 6;
        g.setClip(x, y, meta[idx] & 0xff, meta[idx + 1] & 0xff);
        g.drawImage(sheet, x - (meta[idx + 2] & 0xff), y - (meta[idx + 3] & 0xff), 20);
    }

    /**
     * Chooses the team-mate to pass to. For the first 19 calls after chaseTimer is reset it keeps
     * targetPlayer at -1. The 20th call takes the unbanned field slot nearest the active player.
     * Afterwards a single direction key moves the choice to the nearest mate lying that way.
     */
    private static void pickTarget(int teamIdx, int activeSlot, int dir) {
        if (++chaseTimer < 20) {
            targetPlayer = -1;
            return;
        }
        if (chaseTimer == 20) {
            int fromX = playerStates[teamIdx][activeSlot][0];
            // For the computer, with probability 191 of 256 distances are measured from x 100
            // instead of the active player's x.
            if (teamIdx == 1 && (nextRandom() & 0xff) > 64) {
                fromX = 6553600;
            }
            int fromY = playerStates[teamIdx][activeSlot][1];
            int bestSlot = 0;
            int bestDist = Integer.MAX_VALUE;
            for (int slot = 1; slot < 6; slot++) {
                if (slot != activeSlot && playerStates[teamIdx][slot][31] == 0) {
                    int dx = playerStates[teamIdx][slot][0] - fromX >> 16;
                    int dy = playerStates[teamIdx][slot][1] - fromY >> 16;
                    int dist;
                    if ((dist = dx * dx + dy * dy) < bestDist) {
                        bestDist = dist;
                        bestSlot = slot;
                    }
                }
            }
            targetPlayer = bestSlot;
            return;
        }
        // No key means the current choice stays.
        if ((dir & 0xf) == 0) {
            return;
        }
        int current = targetPlayer;
        int fromX = playerStates[teamIdx][current][0] >> 16;
        int fromY = playerStates[teamIdx][current][1] >> 16;
        int stepX = 1;
        int stepY = 1;
        int axis = 0;
        if (dir == 1) {
            stepX = -4;
        } else if (dir == 2) {
            stepX = 4;
        } else if (dir == 4) {
            stepY = -4;
            axis = 1;
        } else if (dir == 8) {
            stepY = 4;
            axis = 1;
        }
        int bestSlot = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int slot = 1; slot < 6; slot++) {
            if (slot != activeSlot && slot != current && playerStates[teamIdx][slot][31] == 0) {
                // Dividing by the signed step converts offsets into 4-pixel units, positive along
                // the pressed direction. For left (stepX -4) a mate 20 pixels further left scores
                // progress 5.
                int gx = ((playerStates[teamIdx][slot][0] >> 16) - fromX) / stepX;
                int gy = ((playerStates[teamIdx][slot][1] >> 16) - fromY) / stepY;
                int progress;
                if (axis == 0) {
                    progress = gx;
                } else {
                    progress = gy;
                }
                int dist;
                if (progress > 0 && (dist = gx * gx + gy * gy) < bestDist) {
                    bestSlot = slot;
                    bestDist = dist;
                }
            }
        }
        // If no mate lies that way the current choice stays.
        if (bestSlot != -1) {
            targetPlayer = bestSlot;
        }
    }

    // returns the chosen receiver slot, -5 for a shot, or -1 while undecided
    private static int decideAction(int[] player, int teamIdx, int unused) {
        // Runs once per tick during set pieces. After stateTimer has run out, and while no overlay
        // is shown, it asks pickTarget for a receiver. Team 0 answers with the pass key
        // (receiver), the shoot key (-5) or nothing (-1). The computer passes once the two teams
        // report at least 8 players in position.
        int target = -1;
        if (--stateTimer <= 0 && !overlayShown) {
            if (teamIdx == 0) {
                curSlot = player[12];
                pickTarget(0, curSlot, keyBits);
                if ((keyBits & 0x10) != 0) {
                    target = targetPlayer;
                } else if ((keyBits & 0x20) != 0) {
                    target = -5;
                }
                keyBits = 0;
            } else {
                pickTarget(1, player[12], 0);
                if (teamState[0][2] + teamState[1][2] >= 8) {
                    target = targetPlayer;
                }
            }
        }
        return target;
    }

    /**
     * Makes slot the active player and gives it action unless it is already chasing or tackling
     * (9, 10, 15, 16, 25). The previous active player returns to idle only if it is not locked. slot
     * -1 does nothing.
     */
    private static void setActivePlayer(int teamIdx, int slot, int action) {
        if (slot != -1) {
            if (activePlayers[teamIdx][12] != slot) {
                // The old active player goes idle only when it is not locked, so a tackled or
                // resting player keeps its timer.
                if (activePlayers[teamIdx][22] == 0) {
                    applyAction(activePlayers[teamIdx], teamState[teamIdx], 0, 0, 3);
                }
                activePlayers[teamIdx] = playerStates[teamIdx][slot];
            }
            int current;
            if ((current = activePlayers[teamIdx][10]) != 9 && current != 10 && current != 15 && current != 16 && current != 25) {
                applyAction(activePlayers[teamIdx], teamState[teamIdx], 0, 0, action);
            }
        }
    }

    // turns the controlled player towards the pressed direction
    private static void aimSteer(int[] player, boolean carrying) {
        // Applies the direction keys to the controlled player. A quarter-turn change while moving
        // is split into half turns 3 ticks apart. Any real change restarts running at full speed
        // on frame 22, and a carrier also moves the ball to 15 pixels ahead along the new facing.
        if ((keyBits & 0xf) != 0) {
            if (turnDelay > 0) {
                turnDelay--;
            }
            // After a half turn, the rest of the turn waits 3 ticks unless a different key
            // combination is pressed.
            if (turnDelay <= 0 || turnKeys != (keyBits & 0xf)) {
                int dir = dirMap[keyBits & 0xf];
                int facing = player[27] >> 2;
                if ((movingMask & player[7]) != 0) {
                    int diff = dir - facing;
                    // Directions 6 and 0 are a quarter turn apart across the wrap, so the gap is
                    // forced to 2 or -2 there.
                    if (dir == 0 && facing == 6) {
                        diff = 2;
                    }
                    if (dir == 6 && facing == 0) {
                        diff = -2;
                    }
                    int absDiff = diff;
                    if (diff < 0) {
                        absDiff = -absDiff;
                    }
                    // From facing 2 (+x), pressing up (direction 4) first turns to 3, and reaches
                    // 4 three ticks later.
                    if (absDiff == 2) {
                        int turned;
                        if (diff > 0) {
                            turned = facing + 1;
                        } else {
                            turned = facing - 1;
                        }
                        dir = turned & 7;
                        turnDelay = 3;
                        turnKeys = keyBits & 0xf;
                    }
                }
                // 10000 move ticks keep the player running while keys are down; the movement stops
                // only when another action replaces it.
                player[6] = 10000;
                if ((movingMask & player[7]) == 0 || dir != facing) {
                    int angle = dir << 5;
                    player[27] = angle >> 3;
                    player[3] = sinTable[angle] * player[37] >> 7;
                    player[4] = sinTable[angle + 64 & 0xff] * player[37] >> 7;
                    player[17] = 22;
                    movingMask |= player[7];
                    if (carrying) {
                        int reach;
                        // The player's moving bit was set just above, so the ball is always placed
                        // 15 pixels ahead here.
                        if ((movingMask & player[7]) == 0) {
                            reach = 13;
                        } else {
                            reach = 15;
                        }
                        player[23] = sinTable[angle] * reach;
                        player[24] = sinTable[angle + 64 & 0xff] * reach;
                    }
                }
            }
        }
    }

    /**
     * Advances the loose ball one tick and handles the goal and touch lines using the
     * start-of-tick position. A crossing of a goal line inside the posts and under 20 pixels high
     * scores in open play. Other crossings bounce a loose ball and clamp it inside. Finally
     * ballState[13] records which half the ball is in.
     */
    private static void updateBall() {
        boolean loose = ballState[11] == 0;
        int prevX = prevBallX >> 16;
        int prevY = prevBallY >> 16;
        // In open play the start-of-tick position and the ball are first clamped to 0..199 by
        // 0..319, so every crossing is measured from inside the pitch.
        if (state == 0) {
            if (prevX < 0) {
                prevX = 0;
                ballState[0] = 0;
            } else if (prevX >= 199) {
                prevX = 199;
                ballState[0] = 13041663;
            }
            if (prevY < 0) {
                prevY = 0;
                ballState[1] = 0;
            } else if (prevY >= 319) {
                prevY = 319;
                ballState[1] = 20905983;
            }
        }
        if (loose) {
            // Gravity takes 12288 (0.1875 pixels per tick) from the vertical speed each tick.
            ballState[5] -= 12288;
            ballState[0] += ballState[3];
            ballState[1] += ballState[4];
            ballState[2] += ballState[5];
            // On landing the vertical speed reverses at 11/16, so a ball hitting the ground at
            // -65536 rises again at 45056.
            if (ballState[2] <= 0) {
                ballState[2] = 0;
                ballState[5] = -(ballState[5] * 11 >> 4);
            }
            // Rolling friction keeps 60/64 of the ground speed each tick.
            if (ballState[2] == 0) {
                ballState[3] = ballState[3] * 60 >> 6;
                ballState[4] = ballState[4] * 60 >> 6;
            }
        }
        int offsetX = (ballState[0] >> 16) - 100;
        int y;
        if ((y = ballState[1] >> 16) < 0 && prevY >= 0 || y >= 319 && prevY < 319) {
            // Goal mouth: within 27 pixels of x 100 and under 20 pixels high. Outside open play
            // such a ball is only clamped, not counted.
            if (offsetX > -27 && offsetX < 27 && ballState[2] < 1310720) {
                // goal
                if (state == 0) {
                    // The top line (y 0) is defended by the team whose end is 1. defending picks
                    // that team through team 0's end, and the other team scores.
                    int line = y < 0 ? 2 : 3;
                    int holder = side;
                    int end;
                    if (line == 2) {
                        // The ball is pushed 2.25 pixels beyond the line into the net.
                        ballState[1] -= 147456;
                        end = 1;
                    } else {
                        ballState[1] += 147456;
                        end = 0;
                    }
                    int defending = end ^ teamState[0][3];
                    ballState[5] = 0;
                    ballState[4] = 0;
                    ballState[3] = 0;
                    playSound(0);
                    ManagerScreen.matchStats[defending ^ 1]++;
                    teamState[defending ^ 1][4]++;
                    buildScoreText();
                    kickerSlot = passSlot;
                    int next;
                    if (holder == defending) {
                        state = 9;
                        next = 3;
                    } else {
                        state = 8;
                        next = 2;
                        side = defending;
                        ManagerScreen.matchStats[4 + (defending ^ 1)]++;
                        if (holder == 0) {
                            goalCounts[playerStates[0][passSlot][32]]++;
                        }
                    }
                    stateTimer = 40;
                    setTeamState(teamState[defending ^ 1], next, false);
                    setTeamState(teamState[defending], 3, false);
                }
            } else if (loose) {
                ballState[3] = ballState[3] * 3 >> 2;
                ballState[4] = -(ballState[4] * 3 >> 2);
            }
            if (y < 0) {
                ballState[1] = 0;
            } else {
                ballState[1] = 20905984;
            }
        }
        int x;
        if ((x = ballState[0] >> 16) < 0 && prevX >= 0 || x >= 199 && prevX < 199) {
            if (loose) {
                ballState[4] = ballState[4] * 3 >> 2;
                ballState[3] = -(ballState[3] * 3 >> 2);
            }
            if (x < 0) {
                ballState[0] = 0;
            } else {
                ballState[0] = 13041664;
            }
        }
        if (ballState[1] > 10485760) {
            ballState[13] = 0;
            return;
        }
        ballState[13] = 1;
    }

    private static void updatePlayers() {
        int holders = 0;
        int ballX = ballState[0];
        int ballY = ballState[1];
        int moving = movingMask;
        teamState[1][5] = 0;
        teamState[0][5] = 0;
        for (int slot = 5; slot >= 0; slot--) {
            for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                int[] player;
                int action = (player = playerStates[teamIdx][slot])[10];
                int energyIdx = teamIdx * 20 + slot;
                if (player[39] == 1 && (!boosting || activePlayers[0] != null && player[12] != activePlayers[0][12])) {
                    int stamina = energy[teamIdx * 20 + player[12]];
                    int baseSpeed = player[38];
                    player[39] = 0;
                    if (stamina > 13107) {
                        player[37] = baseSpeed * (stamina >> 8) >> 8;
                        player[40] = 32768 / player[37];
                    }
                }
                if (energy[energyIdx] < 0 && action != 32 && slot != 0) {
                    if (action == 7) {
                        setRunVector(player, player[27] << 3, 600);
                    }
                    applyAction(player, teamState[teamIdx], 0, 0, 32);
                } else if (action == 32) {
                    if (energy[energyIdx] > 7865) {
                        applyAction(player, teamState[teamIdx], 0, 0, 3);
                    } else {
                        energy[energyIdx] += 1300;
                    }
                }
                if (player[31] != 0) {
                    int px = player[0] >> 16;
                    int py = player[1] >> 16;
                    teamState[teamIdx][5] = 1;
                    if (elapsed == player[31]) {
                        player[0] = -2555904;
                        gateSpeed = 9;
                        gateOffset = 0;
                    } else if (elapsed > player[31]) {
                        applyAction(player, teamState[teamIdx], 65536, player[1], 4);
                        if (gateOffset == 0) {
                            gateOffset = 1;
                        }
                        if (gateSpeed < 0) {
                            gateSpeed = 0;
                        }
                        if (px > 0) {
                            player[31] = 0;
                        }
                    } else if (px < -40 || px > 201 || py < -1 || py > 321) {
                        continue;
                    }
                }
                if (player[22] > 0) {
                    if (--player[22] == 0) {
                        applyAction(player, teamState[teamIdx], 0, 0, player[11]);
                    } else if (slot != 0) {
                        continue;
                    }
                }
                if ((moving & player[7]) != 0) {
                    int oldX = player[0];
                    int oldY = player[1];
                    player[0] += player[3];
                    player[1] += player[4];
                    if (player[31] == 0) {
                        if (player[0] <= 0 || player[0] >= 13041664) {
                            player[0] = oldX;
                        }
                        if (player[1] <= 0 || player[1] >= 20905984) {
                            player[1] = oldY;
                        }
                    }
                    if (player[6]-- <= 0) {
                        applyAction(player, teamState[teamIdx], 0, 0, player[11]);
                    }
                } else {
                    energy[energyIdx] += 1300;
                    if (energy[energyIdx] > 65536) {
                        energy[energyIdx] = 65536;
                    }
                }
                if (player[5] != 0 || player[2] != 0) {
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    player[5] -= 8;
                }
                if (action == 7) {
                    ballState[0] = player[0] + (player[23] >> 1);
                    ballState[1] = player[1] + (player[24] >> 1);
                    ballState[2] = 0;
                }
                if (ballFree) {
                    int dx = player[0] - ballX >> 8;
                    int dy = player[1] - ballY >> 8;
                    int reach = player[10] != 25 && (player[10] < 28 || player[10] > 31) ? 1536 : 2304;
                    if (dx >= -reach && dx <= reach && dy >= -750 && dy < 750) {
                        int height;
                        if (slot == 0) {
                            height = player[2] + 393216 & 0x3fffffff;
                        } else {
                            height = (sinTable[player[2]] << 1) + 196608;
                        }
                        if (inPlay && player[7] != barredPlayerBit && ballState[2] <= height && (player[22] == 0 || slot == 0)) {
                            if (slot == 0) {
                                if (ballState[2] >= 0 && ((ballState[3] >> 8) * (ballState[3] >> 8)
                                        + (ballState[4] >> 8) * (ballState[4] >> 8) < 262144
                                        || player[41] > (nextRandom() & 0xff))) {
                                    if (player[10] < 28 || player[10] > 31) {
                                        applyAction(player, teamState[teamIdx], 0, 0, 3);
                                    }
                                    if (side != teamIdx) {
                                        ManagerScreen.matchStats[4 + (teamIdx ^ 1)]++;
                                    }
                                    player[20] = 0;
                                    if (!(ballFree = takePossession(player, teamIdx))) {
                                        holders++;
                                        if (side == 0) {
                                            saveCounts[player[32]]++;
                                        }
                                    }
                                    ballState[5] = 0;
                                    ballState[4] = 0;
                                    ballState[3] = 0;
                                }
                            } else if (!(ballFree = takePossession(player, teamIdx))) {
                                holders++;
                            }
                        }
                    }
                } else if (player[13] != 0) {
                    holders++;
                }
            }
        }
        if (ballState[11] == 1 && holders == 0) {
            ballState[11] = 0;
        }
        if (holders > 1) {
            for (int i = 0; i < 12; i++) {
                playerStates[i & 1][i >> 1][13] = 0;
                if (playerStates[i & 1][i >> 1][10] == 7) {
                    applyAction(playerStates[i & 1][i >> 1], teamState[i & 1], 0, 0, 3);
                }
            }
            ballState[11] = 0;
        }
    }

    private static void renderFrame(Graphics g) {
        boolean barFilled = true;
        camTargetX = ((camTargetX << 16) - 3276800) / 43690 + 50;
        camTargetY = ((camTargetY << 16) - 4194304) / 43690 + 64;
        int viewX = camTargetX - (Midlet.screenWidth >> 1);
        int viewY = camTargetY - (Midlet.screenHeight >> 1);
        if (camX != 1073741824) {
            int dx = viewX - camX;
            int dy = viewY - camY;
            if (dx > 16) {
                dx = 16;
            }
            if (dy > 16) {
                dy = 16;
            }
            if (dx < -16) {
                dx = -16;
            }
            if (dy < -16) {
                dy = -16;
            }
            viewX = camX += dx;
            viewY = camY += dy;
        } else {
            camX = viewX;
            camY = viewY;
        }
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > 400 - (Midlet.screenWidth & 0xffff0)) {
            viewX = 400 - (Midlet.screenWidth & 0xffff0) - 1;
        }
        if (viewY > 608 - (Midlet.screenHeight & 0xffff0)) {
            viewY = 608 - (Midlet.screenHeight & 0xffff0) - 1;
        }
        int scrollY = viewY;
        int scrollX = viewX;
        if (viewX >= (mapCols << 4) - (Midlet.screenWidth & 0xffff0)) {
            scrollX = (mapCols << 4) - (Midlet.screenWidth & 0xffff0) - 1;
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollY >= (mapRows << 4) - (Midlet.screenHeight & 0xffff0)) {
            scrollY = (mapRows << 4) - (Midlet.screenHeight & 0xffff0) - 1;
        }
        if (scrollY < 0) {
            scrollY = 0;
        }
        Graphics g2 = bufferGraphics;
        // the pitch buffer wraps around; only newly exposed tile rows/columns are redrawn
        int offX = scrollX % ((Midlet.screenWidth & 0xffff0) + 16);
        int offY = scrollY % ((Midlet.screenHeight & 0xffff0) + 16);
        int tileX = offX >> 4 << 4;
        int tileY = offY & ~0xf;
        int moveX = scrollX - lastScrollX;
        int moveY = scrollY - lastScrollY;
        if (moveX < 0) {
            moveX = -moveX;
        }
        if (moveY < 0) {
            moveY = -moveY;
        }
        if (moveX <= 16 && moveY <= 16) {
            if (scrollX >> 4 != lastScrollX >> 4) {
                int drawX = offX >> 4 << 4;
                int drawY = offY & ~0xf;
                int cell = (scrollY >> 4) * mapCols + (scrollX >> 4);
                if (scrollX > lastScrollX) {
                    if ((drawX += Midlet.screenWidth & 0xffff0) >= (Midlet.screenWidth & 0xffff0) + 16) {
                        drawX -= (Midlet.screenWidth & 0xffff0) + 16;
                    }
                    cell += (Midlet.screenWidth & 0xffff0) >> 4;
                }
                int mapIdx = cell - mapCols;
                for (int row = (Midlet.screenHeight & 0xffff0) + 16 >> 4; row > 0; row--) {
                    int tile = (pitchMap[mapIdx += mapCols] & 0xff) << 4;
                    g2.setClip(drawX, drawY, 16, 16);
                    g2.drawImage(pitchTiles, drawX - (tile >> 8 << 4), drawY - (tile & 0xff), 20);
                    drawY += 16;
                    if (drawY >= (Midlet.screenHeight & 0xffff0) + 16) {
                        drawY = 0;
                    }
                }
            }
            if (scrollY >> 4 != lastScrollY >> 4) {
                int drawX = offX >> 4 << 4;
                int drawY = offY & ~0xf;
                int cell = (scrollY >> 4) * mapCols + (scrollX >> 4);
                if (scrollY > lastScrollY) {
                    if ((drawY += Midlet.screenHeight & 0xffff0) >= (Midlet.screenHeight & 0xffff0) + 16) {
                        drawY -= (Midlet.screenHeight & 0xffff0) + 16;
                    }
                    cell += ((Midlet.screenHeight & 0xffff0) >> 4) * mapCols;
                }
                cell--;
                for (int col = (Midlet.screenWidth & 0xffff0) + 16 >> 4; col > 0; col--) {
                    int tile = (pitchMap[++cell] & 0xff) << 4;
                    g2.setClip(drawX, drawY, 16, 16);
                    g2.drawImage(pitchTiles, drawX - (tile >> 8 << 4), drawY - (tile & 0xff), 20);
                    drawX += 16;
                    if (drawX >= (Midlet.screenWidth & 0xffff0) + 16) {
                        drawX = 0;
                    }
                }
            }
        } else {
            for (int col = 0; col < (Midlet.screenWidth & 0xffff0) + 16 >> 4; col++) {
                int mapIdx = (scrollY >> 4) * mapCols + (scrollX >> 4) + col - mapCols;
                for (int row = (Midlet.screenHeight & 0xffff0) + 16 >> 4; row > 0; row--) {
                    int tile = (pitchMap[mapIdx += mapCols] & 0xff) << 4;
                    g2.setClip(tileX, tileY, 16, 16);
                    g2.drawImage(pitchTiles, tileX - (tile >> 8 << 4), tileY - (tile & 0xff), 20);
                    tileY += 16;
                    if (tileY >= (Midlet.screenHeight & 0xffff0) + 16) {
                        tileY = 0;
                    }
                }
                tileX += 16;
                if (tileX >= (Midlet.screenWidth & 0xffff0) + 16) {
                    tileX = 0;
                }
            }
        }
        g.drawImage(pitchBuffer, -offX, -offY, 20);
        g.drawImage(pitchBuffer, -offX + ((Midlet.screenWidth & 0xffff0) + 16), -offY, 20);
        g.drawImage(pitchBuffer, -offX, -offY + ((Midlet.screenHeight & 0xffff0) + 16), 20);
        g.drawImage(pitchBuffer, -offX + ((Midlet.screenWidth & 0xffff0) + 16),
                -offY + ((Midlet.screenHeight & 0xffff0) + 16), 20);
        lastScrollX = scrollX;
        lastScrollY = scrollY;
        if (gateOffset < 10) {
            int gateX = 16 - viewX;
            int gateY = 288 - viewY;
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.drawImage(gateImage, gateX - gateOffset, gateY, 20);
        }
        int originX = viewX * 43690;
        int originY = viewY * 43690;
        if (state == 13 && side == 0) {
            int markerX = (aimMarkerX + 2184500 - originX) / 43690;
            int markerY = ((ballState[1] < 10485760 ? 2992768 : 23571072) - originY) / 43690;
            aimMarker.setPosition(markerX - 5, markerY);
            aimMarker.paint(g);
        }
        int[] player;
        if ((player = activePlayers[side])[13] == 1) {
            if (player[27] > 8 && player[27] < 24) {
                ballState[15] = -2;
            } else {
                ballState[15] = 2;
            }
        } else {
            ballState[15] = 0;
        }
        for (int spot = 0; spot < 6; spot++) {
            if (cooldowns[spot] <= 0) {
                int spotY;
                if ((spotY = ((pickupCoords[spot >> 1] << 16) + 2796160 - originY) / 43690) >= 0
                        && spotY < Midlet.screenHeight + 5) {
                    int spotX = ((pickupCoords[3] * (-1 + ((spot & 1) << 1)) + 100 << 16) + 2184500 - originX) / 43690;
                    pickupIcon.setPosition(spotX - 7, spotY - 8);
                    pickupIcon.paint(g);
                    if (activePlayers[0] != null) {
                        int dx = (activePlayers[0][0] >> 16) - (pickupCoords[3] * (-1 + ((spot & 1) << 1)) + 100);
                        int dy = (activePlayers[0][1] >> 16) - pickupCoords[spot >> 1];
                        if (dx * dx + dy * dy < 81) {
                            cooldowns[spot] = nextRandom() & 0x3ff;
                            if ((powerMeter += 5120) > 25600) {
                                powerMeter = 25600;
                            }
                            boostMeter.setPercent(powerMeter >> 8);
                        }
                    }
                }
            } else {
                cooldowns[spot]--;
            }
        }
        int ballScreenX = (ballState[0] + 2184500 - originX) / 43690;
        int ballScreenY;
        if ((ballScreenY = (ballState[1] + 2796160 - originY) / 43690) >= 0 && ballScreenY < Midlet.screenHeight + 5) {
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.setColor(shadowColour);
            g.fillArc(ballScreenX - 2, ballScreenY, 5, 5, 0, 360);
            int row;
            if ((row = (ballScreenY >> 2) + ballState[15]) < 0) {
                row = 0;
            }
            while (drawOrder[row] >= 0) {
                if (ballScreenY >= Midlet.screenHeight >> 1) {
                    row--;
                    continue;
                }
                row++;
            }
            drawOrder[row] = 22;
        }
        for (int slot = 5; slot >= 0; slot--) {
            for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                if ((player = playerStates[teamIdx][slot])[31] == 0 || player[0] >= -983040) {
                    player[8] = player[8] + 2 & 0xf;
                    int sx = (player[0] + 2184500 - originX) / 43690;
                    int sy = (player[1] + 2796160 - originY) / 43690;
                    if (sx >= -8 && sx < Midlet.screenWidth + 8 && sy >= 0 && sy < Midlet.screenHeight + 16) {
                        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                        g.setColor(shadowColour);
                        g.fillArc(sx - 5, sy - 1, 12, 3, 0, 360);
                        int row = sy >> 2;
                        while (drawOrder[row] >= 0) {
                            if (sy > Midlet.screenHeight >> 1) {
                                row--;
                                continue;
                            }
                            row++;
                        }
                        drawOrder[row] = (byte) (slot << 1 | teamIdx);
                    }
                }
            }
        }
        for (int row = 0; row < Midlet.screenHeight + 16 + 3 >> 2; row++) {
            int entry;
            if ((entry = drawOrder[row] & 0xff) != 255) {
                drawOrder[row] = -1;
                if (entry < 12) {
                    int sx = ((player = playerStates[entry & 1][entry >> 1])[0] + 2184500 - originX) / 43690;
                    int sy = (player[1] + 2796160 - originY) / 43690;
                    if (player[2] > 0) {
                        int lift;
                        if ((lift = sinTable[player[2] + 70 & 0xff] >> 13) < 0) {
                            lift = -lift;
                        }
                        sy -= lift & 0xff;
                    }
                    int frame;
                    if ((frame = player[17]) == 22) {
                        frame = (player[27] * 3 >> 2) + 22 + frameOffsets[player[8] >> 2];
                    } else if (frame == 46) {
                        frame = (player[27] >> 3) + 46;
                    } else if (frame == 50) {
                        frame = (player[27] >> 2) + 50;
                    } else if (frame == 2) {
                        frame = (player[27] >> 3) + 2;
                    } else if (frame == 18) {
                        frame = (player[27] >> 3 << 1) + 18;
                        if (player[8] > 8) {
                            frame++;
                        }
                    } else if (frame == 6) {
                        frame = (1 - player[18]) * 6 + 6;
                        if (player[2] > 5) {
                            frame++;
                        } else if (player[10] == 30) {
                            frame += 2;
                        }
                    } else if (frame == 9) {
                        frame = (1 - player[18]) * 6 + 9;
                        if (player[2] > 5) {
                            frame++;
                        } else if (player[10] == 31) {
                            frame += 2;
                        }
                    }
                    if ((entry & 1) == 0) {
                        if (entry >> 1 == curSlot) {
                            if (player[10] == 32 && player[8] > 8) {
                                energyBar.color = 16711680;
                            } else {
                                energyBar.color = 16777215;
                            }
                            energyBar.setPosition(sx - 5, sy - (7 + playerOffsets[209]));
                            energyBar.setPercent(energy[(entry & 1) * 20 + (entry >> 1)] * 100 >> 16);
                            energyBar.paint(g);
                        }
                        if ((side == 0 && targetPlayer == entry >> 1 || passTargetSlot == entry >> 1) && player[8] > 8) {
                            energyBar.setPosition(sx - 5, sy - (7 + playerOffsets[209]));
                            energyBar.setPercent(energy[(entry & 1) * 20 + (entry >> 1)] * 100 >> 16);
                            energyBar.paint(g);
                        }
                    }
                    int drawX = sx - playerOffsets[frame * 6 + 4];
                    int drawY = sy - playerOffsets[frame * 6 + 5];
                    if (entry >> 1 == 0) {
                        drawSprite(g, keeperSprite, playerOffsets, frame, drawX, drawY, 6);
                    } else if ((entry & 1) == 0) {
                        drawSprite(g, homeSprite, playerOffsets, frame, drawX, drawY, 6);
                    } else {
                        drawSprite(g, awaySprite, playerOffsets, frame, drawX, drawY, 6);
                    }
                } else if (entry == 22) {
                    int bx = (ballState[0] + 2184500 - originX) / 43690;
                    int by = (ballState[1] + 2796160 - originY) / 43690;
                    int height;
                    // Perspective for a raised ball: the higher it is, the more it is drawn
                    // away from the pitch centre. The divisor grows with height, so the shift stays
                    // bounded.
                    int depth = ((height = ballState[2] >> 16) << 1) + 10485760;
                    // raised ball drifts away from the pitch centre with its height
                    int drawY = by - (height * ((10485760 - ballState[1]) / (depth + 10485760 >> 16)) >> 16);
                    int drawX = bx - (height * ((6553600 - ballState[0]) / (6553600 + (depth >> 1) >> 16)) >> 16);
                    if (ballState[2] >> 16 > 8) {
                        drawX -= 4;
                        drawY -= 4;
                        g.setClip(drawX, drawY, 9, 9);
                        g.drawImage(ballImage, drawX - 6, drawY, 20);
                    } else {
                        drawX -= 3;
                        drawY -= 3;
                        g.setClip(drawX, drawY, 6, 6);
                        g.drawImage(ballImage, drawX, drawY, 20);
                    }
                }
            }
        }
        kickMeter.setPercent(shotHeld ? shotPower > 10 ? shotPower : 0 : passPower > 10 ? passPower : 0);
        kickMeter.paint(g);
        if (gateOffset >= 10) {
            int gateX = 16 - viewX;
            int gateY = 288 - viewY;
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.drawImage(gateImage, gateX - gateOffset, gateY, 20);
        }
        if (boostMeter.percent == 100) {
            roleIcon.color = 16711680;
            if (activePlayers[0][8] >= 8) {
                barFilled = false;
            }
        } else {
            roleIcon.color = 11254988;
            barFilled = true;
        }
        if (boosting && activePlayers[0][8] < 8) {
            boostMeter.borderColor = 16711680;
            boostMeter.fillColor = 16711680;
        } else {
            boostMeter.borderColor = 11254988;
            boostMeter.fillColor = 13609734;
        }
        boostMeter.paint(g);
        roleIcon.setFilled(barFilled);
        roleIcon.column = roles[activePlayers[0][12]];
        roleIcon.paint(g);
        if (state == 0 && !shotAllowed && side == 0 && activePlayers[0][8] > 8 && activePlayers[0][12] > 0) {
            g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
            g.drawImage(noShotIcon, Midlet.screenWidth >> 1, Midlet.screenHeight - ((Midlet.screenHeight >> 5) + 7 - 1), 3);
        }
        int shift = 0;
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.setColor(16777215);
        g.drawArc(1, 2, 4, 4, 0, 360);
        if (teamState[0][4] > 9 || teamState[1][4] > 9) {
            shift = 6;
        }
        g.drawArc(shift + 8 + 77, 2, 4, 4, 0, 360);
        if (playerStates[0][0][8] > 8) {
            g.setColor(16711680);
            if (teamState[homeTeam ^ 1][5] > 0) {
                g.fillArc(shift + 8 + 77 + 1, 3, 3, 3, 0, 360);
            }
            if (teamState[homeTeam][5] > 0) {
                g.fillArc(2, 3, 3, 3, 0, 360);
            }
        }
        drawText(g, hudText, 0, 17, 8, 2, 20);
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        int minute = elapsed + half * 20;
        clockText[0] = (byte) (minute / 10 + 48);
        clockText[1] = (byte) (minute % 10 + 48);
        drawText(g, clockText, 0, 2, Midlet.screenWidth - 2 - (fontData[272] << 1), 3, 20);
        if (state == 3) {
            drawText(g, ManagerScreen.halfTitles[half], 1, ManagerScreen.halfTitles[half][0] & 0xff,
                    Midlet.screenWidth / 2, Midlet.screenHeight / 2, 17);
        }
        overlayShown = false;
        if (state >= 8 && state <= 13) {
            if (++frameCount > 10 && frameCount < 40) {
                overlayShown = true;
                ManagerScreen.drawOverlay(g, state);
            }
        } else {
            frameCount = 0;
        }
        ManagerScreen.drawTitle(g, activePlayers[0][12]);
    }

    public final void run() {
        while (thread != null) {
            try {
                if (phase == 5) {
                    Thread.sleep(35L);
                } else if (phase == 2 || phase == 3) {
                    Thread.sleep(70L);
                }
                Thread.yield();
            } catch (Exception e) {}
            if (phase == 5) {
                if (paused || !isShown()) {
                    paused = false;
                    returnPhase = 3;
                    returnReason = 5;
                    setPhase(1);
                }
            } else if (phase == 4) {
                if (!isShown()) {
                    paused = true;
                }
            } else {
                paused = false;
                if (!isShown()) {
                    ManagerScreen.drawPending = 1;
                }
            }
            repaint();
            serviceRepaints();
            if (phase == 8) {
                stop();
                midlet.notifyDestroyed();
            }
        }
    }

    public final void hideNotify() {
        paused = true;
    }

    public final void showNotify() {
        start();
        keyBits = 0;
        paused = true;
        if (managerScreen != null) {
            ManagerScreen.drawPending = 10;
        }
        if (phase == 0) {
            stateTimer = (int) System.currentTimeMillis();
        }
    }

    public final void paint(Graphics g) {
        switch (phase) {
            case 0: {
                g.setGrayScale(255);
                g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
                g.drawImage(logos[state], Midlet.screenWidth >> 1, Midlet.screenHeight >> 1, 3);
                if ((int) System.currentTimeMillis() - stateTimer > 2000) {
                    stateTimer = (int) System.currentTimeMillis();
                    if (++state == 3) {
                        for (int i = 0; i < 3; i++) {
                            logos[i] = null;
                        }
                        logos = null;
                        System.gc();
                        ManagerScreen.loadAssets();
                        setPhase(2);
                    }
                }
                break;
            }
            case 1:
                drawLoading(g);
                if (--countdown < 0) {
                    clearAssets(returnPhase != 3);
                    ManagerScreen.loadAssets();
                    if (returnReason == 7) {
                        ManagerScreen.finishMatch();
                    }
                    System.gc();
                    setPhase(returnPhase);
                }
                break;
            case 2:
            case 3:
            case 6:
                ManagerScreen.paint(g, keyBits);
                keyBits = 0;
                break;
            case 4: {
                drawLoading(g);
                if (--countdown < 0) {
                    if (loadStep == 0) {
                        ManagerScreen.releaseAssets();
                    }
                    boolean loaded;
                    if (returnReason != 3 && returnReason != 6) {
                        loaded = loadStage(true, loadStep);
                    } else {
                        loaded = loadStage(false, loadStep);
                        returnPhase = 5;
                    }
                    if (loaded) {
                        setPhase(returnPhase);
                    }
                }
                break;
            }
            case 5:
                if (pitchImage != null) {
                    if ((keyBits & 0x40) == 0 && !paused) {
                        inPlay = true;
                        ballFree = ballState[11] == 0;
                        targetTimer--;
                        prevBallX = ballState[0];
                        prevBallY = ballState[1];
                        prevBallZ = ballState[2];
                        if (state != 0 && state != 4) {
                            clockStart = (int) System.currentTimeMillis() - elapsed * tickMs;
                            inPlay = false;
                        } else {
                            elapsed = ((int) System.currentTimeMillis() - clockStart) / tickMs;
                            ManagerScreen.matchStats[10 + side]++;
                        }
                        // barredPlayerBit forbids a player from touching the ball until ballTimer runs
                        // out.
                        if (state >= 0 && --ballTimer <= 0) {
                            ballTimer = 1000;
                            barredPlayerBit = -1;
                        }
                        camTargetX = ballState[0] + 3276800 >> 16;
                        camTargetY = ballState[1] + 4194304 >> 16;
                        update: {
                            switch (state) {
                                case 0:
                                    updateZones(0);
                                    updateZones(1);
                                    for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                                        int[] player = playerStates[teamIdx][playerCursor];
                                        int targetX = teamState[teamIdx][6 + (player[12] << 2) + 2];
                                        int targetY = teamState[teamIdx][6 + (player[12] << 2) + 3];
                                        if (player[16] == 0 && player[9] != targetX && player[10] != 4) {
                                            player[9] = targetX;
                                            applyAction(player, teamState[teamIdx], targetX, targetY, 4);
                                        }
                                    }
                                    if (++playerCursor > 5) {
                                        playerCursor = 1;
                                    }
                                    if (side != 0) {
                                        if ((keyBits & 0x10) != 0 || pendingPass) {
                                            if (targetTimer < 0 || pendingPass) {
                                                // rank own field players by distance to the ball
                                                selectedIdx = 1;
                                                targetTimer = 20;
                                                int count = 1;
                                                sortKeys[0] = 500;
                                                int fromX = ballState[0] >> 16;
                                                int fromY;
                                                if (playerStates[0][0][26] < 0) {
                                                    fromY = (ballState[1] >> 16) - 10;
                                                } else {
                                                    fromY = (ballState[1] >> 16) + 10;
                                                }
                                                for (int slot = 1; slot < 6; slot++) {
                                                    int[] player;
                                                    if ((player = playerStates[0][slot])[31] == 0 && player[22] == 0) {
                                                        sortIdx[count] = slot;
                                                        sortKeys[count] = ((player[0] >> 16) - fromX) * ((player[0] >> 16) - fromX)
                                                                + ((player[1] >> 16) - fromY) * ((player[1] >> 16) - fromY);
                                                        count++;
                                                    }
                                                }
                                                if (count > 2) {
                                                    for (int i = 2; i < count; i++) {
                                                        int key = sortKeys[i];
                                                        int item = sortIdx[i];
                                                        int j;
                                                        for (j = i - 1; j > 0 && sortKeys[j] > key; j--) {
                                                            sortKeys[j + 1] = sortKeys[j];
                                                            sortIdx[j + 1] = sortIdx[j];
                                                        }
                                                        sortKeys[j + 1] = key;
                                                        sortIdx[j + 1] = item;
                                                    }
                                                }
                                            }
                                            if (state == 0) {
                                                setActivePlayer(0, sortIdx[selectedIdx], 15);
                                                if (++selectedIdx > 2) {
                                                    selectedIdx = 1;
                                                }
                                            }
                                        }
                                        keyBits &= ~0x10;
                                        pendingPass = false;
                                    }
                                    if (!ballFree) {
                                        camTargetX = activePlayers[side][0] + 3276800 >> 16;
                                        camTargetY = activePlayers[side][1] + 4194304 >> 16;
                                    }
                                    if (elapsed >= 20) {
                                        playSound(1);
                                        keyBits = 0;
                                        resetPlayFlags();
                                        stateTimer = 80;
                                        setTeamState(teamState[0], 3, true);
                                        setTeamState(teamState[1], 3, true);
                                        ballState[5] = 0;
                                        ballState[4] = 0;
                                        ballState[3] = 0;
                                        state = 3;
                                    }
                                    break;
                                case 1:
                                    if (--stateTimer < 0) {
                                        setTeamState(teamState[0], 1, false);
                                        setTeamState(teamState[1], 1, false);
                                        state = 0;
                                        playSound(1);
                                    }
                                    break;
                                case 2:
                                case 9:
                                    if (--stateTimer < 0) {
                                        ballState[0] = 6553600;
                                        ballState[1] = 10485760;
                                        ballState[2] = 0;
                                        ballState[3] = 0;
                                        ballState[4] = 0;
                                        ballState[5] = 0;
                                        resetKickoff(true);
                                        setTeamState(teamState[0], 0, false);
                                        setTeamState(teamState[1], 0, false);
                                        state = 6;
                                    }
                                    break;
                                case 3:
                                    if (--stateTimer >= 0 && (stateTimer >= 60 || keyBits == 0)) {
                                        break update;
                                    }
                                    if (half == 1) {
                                        setPhase(7);
                                        break update;
                                    }
                                    setPhase(6);
                                    break update;
                                case 6:
                                    if (keyBits != 0) {
                                        resetKickoff(false);
                                        camTargetX = playerStates[side][5][0] + 3276800 >> 16;
                                        camTargetY = playerStates[side][5][1] + 4194304 >> 16;
                                    }
                                    if (teamState[0][2] + teamState[1][2] >= 12) {
                                        stateTimer = 20;
                                        state = 1;
                                    }
                                    break;
                                case 8:
                                    camTargetX = playerStates[side ^ 1][kickerSlot][0] + 3276800 >> 16;
                                    camTargetY = playerStates[side ^ 1][kickerSlot][1] + 4194304 >> 16;
                                    if (--stateTimer < 0) {
                                        state = 2;
                                    }
                                    break;
                                case 12:
                                    if (--stateTimer < 0) {
                                        setTeamState(teamState[0], 7, false);
                                        setTeamState(teamState[1], 7, false);
                                        state = 5;
                                        stateTimer = 20;
                                    }
                                    break;
                                case 13:
                                    if ((aimMarkerX += aimMarkerStep) < 4915200 || aimMarkerX >= 8192000) {
                                        aimMarkerStep = -aimMarkerStep;
                                    }
                                    keyBits &= ~0xf;
                                    break;
                                default:
                                    if (elapsed >= 20) {
                                        state = 0;
                                    }
                                    break;
                            }
                            if (state != 13 && side == 0 && targetPlayer != -1 && chaseTimer >= 20) {
                                camTargetX = playerStates[0][targetPlayer][0] + 3276800 >> 16;
                                camTargetY = playerStates[0][targetPlayer][1] + 4194304 >> 16;
                            }
                            if (state == 0 || state == 13 || state == 4) {
                                if (!boosting) {
                                    if (boostMeter.percent == 100 && ((keyBits & 0x20) != 0 || (keyBits & 0x10) != 0)) {
                                        boosting = true;
                                        keyBits &= ~0x30;
                                    }
                                } else if ((powerMeter -= boostDrain) > 0) {
                                    boostMeter.setPercent(powerMeter >> 8);
                                    if (roles[activePlayers[0][12]] == 4) {
                                        energy[activePlayers[0][12]] = 65536;
                                    }
                                } else {
                                    boostMeter.setPercent(0);
                                    boosting = false;
                                }
                            } else {
                                boosting = false;
                            }
                            if (state == 0 || state == 7 || state == 5 || state == 4 || state == 13) {
                                int defendingTeam = ballState[13];
                                if (teamState[0][3] == 1) {
                                    defendingTeam ^= 1;
                                }
                                if (playerStates[defendingTeam ^ 1][0][10] != 3) {
                                    applyAction(playerStates[defendingTeam ^ 1][0], teamState[defendingTeam ^ 1], 0, 0, 3);
                                }
                                keeperAi: {
                                    int[] keeper;
                                    if ((keeper = playerStates[defendingTeam][0])[22] == 0) {
                                        if (keeper[10] == 33) {
                                            if (keeper[13] != 0) {
                                                setTeamState(teamState[0], 6, true);
                                                setTeamState(teamState[1], 6, true);
                                                state = 4;
                                            } else {
                                                applyAction(keeper, teamState[defendingTeam], 0, 0, 3);
                                            }
                                        }
                                        if (keeper[16] == 0) {
                                            if (keeper[10] != 4) {
                                                int aheadX = ballState[0] + (ballState[3] << 1);
                                                int aheadY;
                                                if ((aheadY = ballState[1] + (ballState[4] << 1)) < 0) {
                                                    aheadY = -aheadY;
                                                }
                                                if (teamState[defendingTeam][3] == 0) {
                                                    aheadY = 20971520 - aheadY;
                                                }
                                                int guardX = 32768 * (aheadX >> 16) + 3276800;
                                                int guardY = 18432 * (aheadY >> 16);
                                                if (teamState[defendingTeam][3] == 0) {
                                                    guardY = 20971520 - guardY;
                                                }
                                                if (keeper[9] != guardY) {
                                                    keeper[9] = guardY;
                                                    applyAction(keeper, teamState[defendingTeam], guardX, guardY, 4);
                                                }
                                            }
                                            if (state != 13) {
                                                int other = defendingTeam ^ 1;
                                                if (activePlayers[other][13] == 1) {
                                                    int dx = keeper[0] - activePlayers[other][0] >> 16;
                                                    int dy = keeper[1] - activePlayers[other][1] >> 16;
                                                    if (dx * dx + dy * dy < 100) {
                                                        keeper[20] = 0;
                                                        activePlayers[other][13] = 0;
                                                        applyAction(activePlayers[other], teamState[other], 0, 0, 3);
                                                        ballFree = takePossession(keeper, defendingTeam);
                                                        break keeperAi;
                                                    }
                                                }
                                                if (ballState[4] * keeper[26] <= 0) {
                                                    int aimX;
                                                    int aimY;
                                                    if (ballFree) {
                                                        aimX = ballState[0] + ballState[3] * 10 >> 16;
                                                        aimY = ballState[1] + ballState[4] * 10 >> 16;
                                                    } else {
                                                        aimX = ballState[0] + activePlayers[other][3] * 10 >> 16;
                                                        aimY = ballState[1] + activePlayers[other][4] * 10 >> 16;
                                                    }
                                                    int ballX = ballState[0] >> 16;
                                                    int ballY = ballState[1] >> 16;
                                                    int keeperX = keeper[0] >> 16;
                                                    int keeperY = keeper[1] >> 16;
                                                    int lineEndX = (keeper[0] >> 16) + 10;
                                                    int lineEndY = keeper[1] >> 16;
                                                    // where the ball's path crosses the keeper's line
                                                    int numerator = (lineEndX - keeperX) * (ballY - keeperY)
                                                            - (lineEndY - keeperY) * (ballX - keeperX);
                                                    int denominator;
                                                    boolean crosses;
                                                    if ((denominator = (lineEndY - keeperY) * (aimX - ballX)
                                                            - (lineEndX - keeperX) * (aimY - ballY)) == 0) {
                                                        crosses = false;
                                                    } else {
                                                        interceptX = ballX + ((numerator << 8) / denominator * (aimX - ballX) >> 8);
                                                        crosses = true;
                                                    }
                                                    if (crosses) {
                                                        int fromCentre = interceptX - 100;
                                                        int fromKeeper = interceptX - (keeper[0] >> 16);
                                                        int gapY = ballState[1] - keeper[1];
                                                        int ticks;
                                                        if (ballState[4] != 0) {
                                                            ticks = gapY / ballState[4];
                                                        } else {
                                                            ticks = 6;
                                                        }
                                                        if (ticks < 0) {
                                                            ticks = -ticks;
                                                        }
                                                        if (fromCentre < 35 && fromCentre > -35) {
                                                            if (fromKeeper <= -8 && fromKeeper > -25 && ticks < 5) {
                                                                applyAction(keeper, teamState[defendingTeam], interceptX << 16, keeper[1], 28);
                                                                keeper[5] = 40;
                                                            } else if (fromKeeper > 8 && fromKeeper < 25 && ticks < 5) {
                                                                applyAction(keeper, teamState[defendingTeam], interceptX << 16, keeper[1], 29);
                                                                keeper[5] = 40;
                                                            } else {
                                                                applyAction(keeper, teamState[defendingTeam], interceptX << 16, keeper[1], 4);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                carrierAngle = 0;
                                carrierSlot = -1;
                                passThreshold = 1000;
                                curSlot = -1;
                                for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                                    int[] player = activePlayers[teamIdx];
                                    int cellX = (ballState[0] >> 16) / 14;
                                    int cellY = (ballState[1] >> 16) / 14;
                                    int action = player[10];
                                    int next = -1;
                                    if (action == 7 || action == 9 || action == 15 || action == 16) {
                                        int stamina = energy[teamIdx * 20 + player[12]];
                                        int baseSpeed = player[38];
                                        if (boosting && teamIdx == 0 && roles[player[12]] == 2) {
                                            baseSpeed = player[38] << 1;
                                            stamina++;
                                            player[39] = 1;
                                        }
                                        if (stamina > 13107) {
                                            player[37] = baseSpeed * (stamina >> 8) >> 8;
                                            player[40] = 32768 / player[37];
                                        }
                                    }
                                    switch (action) {
                                        case 1:
                                            passBall(player, teamIdx, 600 + player[35], player[28]);
                                            activePlayers[teamIdx] = playerStates[teamIdx][player[28]];
                                            next = player[11];
                                            if (teamIdx == 1) {
                                                targetTimer = -1;
                                            }
                                            break;
                                        case 6:
                                            if (player[13] == 1) {
                                                next = 7;
                                                player[21] = 0;
                                                break;
                                            }
                                            if (!ballFree) {
                                                next = 3;
                                                player[21] = 0;
                                                break;
                                            }
                                            if (--player[21] < 0) {
                                                ballState[12] = 0;
                                                next = 15;
                                                player[21] = 0;
                                                break;
                                            }
                                            if (teamIdx == 0) {
                                                curSlot = player[12];
                                                if ((keyBits & 0x10) != 0) {
                                                    player[5] = 20;
                                                    keyBits = 0;
                                                }
                                            }
                                            break;
                                        case 7: {
                                            ballState[11] = 1;
                                            passThreshold = 0;
                                            int offsetX = (ballState[0] >> 16) - 100;
                                            int depth = ballState[1] >> 16;
                                            if (teamState[teamIdx][3] == 1) {
                                                depth = 320 - depth;
                                            }
                                            // Inside the penalty area the side attacks,
                                            // shooting is disabled unless shotsInBoxOption allows
                                            // it.
                                            if (ManagerScreen.shotsInBoxOption == 0 && depth < 55 && offsetX > -59 && offsetX < 59) {
                                                shotAllowed = false;
                                            } else {
                                                shotAllowed = true;
                                            }
                                            if (teamIdx == 0) {
                                                curSlot = player[12];
                                                player[29]++;
                                                carrierSlot = player[12];
                                                aimSteer(player, true);
                                                if ((keyBits & 0x20) != 0 && shotAllowed) {
                                                    shotHeld = true;
                                                    if ((shotPower += 10) > 100 || boosting && roles[player[12]] == 1) {
                                                        shotPower = 100;
                                                    }
                                                } else if (shotPower > 10) {
                                                    shotReleased = true;
                                                }
                                                if ((keyBits & 0x10) != 0 && passAllowed) {
                                                    passHeld = true;
                                                    if ((passPower += 10) > 100) {
                                                        passPower = 100;
                                                    }
                                                } else if (passPower > 10) {
                                                    passReleased = true;
                                                }
                                                if (!passHeld) {
                                                    passTargetSlot = -1;
                                                }
                                                if (!passHeld && !shotHeld) {
                                                    passTargetSlot = player[28];
                                                }
                                                if (passReleased && passAllowed) {
                                                    if (passTargetSlot != -1) {
                                                        activePlayers[teamIdx] = playerStates[teamIdx][passTargetSlot];
                                                        passBall(player, teamIdx, 600 + player[35] * 10, passTargetSlot);
                                                        next = 3;
                                                    } else if (player[29] > 4) {
                                                        setRunVector(player, player[27] << 3, 300 + passPower << 2);
                                                        next = 15;
                                                    }
                                                    keyBits &= ~0x10;
                                                    passPower = 10;
                                                    passHeld = false;
                                                    passReleased = false;
                                                } else if (shotAllowed && shotReleased) {
                                                    kickBall(player, teamIdx, 23, false, player[36] + (10 * shotPower >> 1));
                                                    if (boosting && roles[player[12]] == 1) {
                                                        ballState[5] = 131072;
                                                    }
                                                    shotPower = 10;
                                                    shotHeld = false;
                                                    shotReleased = false;
                                                    pendingPass = true;
                                                    next = 15;
                                                    keyBits &= ~0x20;
                                                }
                                            } else {
                                                if (player[21] > 0) {
                                                    player[21]--;
                                                }
                                                int zoneBits = blockedByColumn[cellX] | blockedByRow[cellY];
                                                int threat = pressure;
                                                if (zoneBits != 0) {
                                                    threat += 100;
                                                }
                                                int nearest;
                                                if ((nearest = player[19]) < 100 && (threat += 100 - nearest) > 256) {
                                                    threat = 256;
                                                }
                                                passThreshold = 256 - threat * (player[35] / 10) / 10;
                                                int goalDepth;
                                                if (player[18] == 0) {
                                                    goalDepth = player[1] >> 16;
                                                } else {
                                                    goalDepth = 320 - (player[1] >> 16);
                                                }
                                                int aimOffset;
                                                if (goalDepth > 30) {
                                                    aimOffset = player[0] - teamState[teamIdx][6 + (player[12] << 2) + 2] >> 16;
                                                } else {
                                                    aimOffset = (player[0] >> 16) - 100;
                                                }
                                                int goalDir;
                                                if (player[18] == 0) {
                                                    if (aimOffset > -13 && aimOffset < 13) {
                                                        goalDir = 4;
                                                    } else if (aimOffset < 0) {
                                                        goalDir = 3;
                                                    } else {
                                                        goalDir = 5;
                                                    }
                                                } else if (aimOffset > -13 && aimOffset < 13) {
                                                    goalDir = 0;
                                                } else if (aimOffset < 0) {
                                                    goalDir = 1;
                                                } else {
                                                    goalDir = 7;
                                                }
                                                int centreDist;
                                                if ((centreDist = (player[0] >> 16) - 100) < 0) {
                                                    centreDist = -centreDist;
                                                }
                                                player[29]++;
                                                if (player[29] > 1) {
                                                    carrierSlot = player[12];
                                                    if (goalDepth < 6) {
                                                        shotAllowed = false;
                                                        int mate;
                                                        while ((mate = (nextRandom() & 3) + 2) == player[12]
                                                                || playerStates[1][mate][31] != 0) {}
                                                        goalDepth = 90;
                                                        player[28] = mate;
                                                    }
                                                    if (centreDist < 80 && goalDepth < 90 - player[30] && shotAllowed) {
                                                        if (shotAllowed) {
                                                            kickBall(player, teamIdx, 23, false, player[36]);
                                                            next = 3;
                                                        }
                                                    } else if (player[28] != -1) {
                                                        passBall(player, teamIdx, 600 + player[35], player[28]);
                                                        activePlayers[teamIdx] = playerStates[teamIdx][player[28]];
                                                        next = 3;
                                                        targetTimer = -1;
                                                    } else if (nearest < 576 && player[21] == 0) {
                                                        // dribble away from crowded directions
                                                        int facing = player[27] >> 2;
                                                        int forward;
                                                        if (player[18] == 0) {
                                                            forward = 4;
                                                        } else {
                                                            forward = 0;
                                                        }
                                                        if (nearSectorCount[facing] != 0 || (zoneBits & 1 << facing) != 0) {
                                                            int dir;
                                                            if (nearSectorCount[goalDir] == 0 && (zoneBits & 1 << goalDir) == 0) {
                                                                dir = goalDir;
                                                            } else if (nearSectorCount[forward] == 0 && (zoneBits & 1 << forward) == 0) {
                                                                dir = forward;
                                                            } else {
                                                                int right = facing + 1 & 7;
                                                                if (nearSectorCount[right] == 0 && (zoneBits & 1 << right) == 0) {
                                                                    dir = right;
                                                                } else {
                                                                    int left = facing - 1 & 7;
                                                                    if (nearSectorCount[left] == 0 && (zoneBits & 1 << left) == 0) {
                                                                        dir = left;
                                                                    } else {
                                                                        int wideRight = facing + 2 & 7;
                                                                        if (nearSectorCount[wideRight] == 0 && (zoneBits & 1 << wideRight) == 0) {
                                                                            dir = wideRight;
                                                                        } else {
                                                                            int wideLeft = facing - 2 & 7;
                                                                            if (nearSectorCount[wideLeft] == 0 && (zoneBits & 1 << wideLeft) == 0) {
                                                                                dir = wideLeft;
                                                                            } else {
                                                                                dir = facing + 4 & 7;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            player[21] = 8;
                                                            player[27] = dir << 2;
                                                            int angle = dir << 5;
                                                            player[3] = sinTable[angle & 0xff] * player[37] >> 7;
                                                            player[4] = sinTable[angle + 64 & 0xff] * player[37] >> 7;
                                                            player[23] = sinTable[angle] * 15;
                                                            player[24] = sinTable[angle + 64 & 0xff] * 15;
                                                        }
                                                    } else if (player[27] >> 2 != goalDir && nearSectorCount[goalDir] == 0
                                                            && (zoneBits & 1 << goalDir) == 0 && player[21] == 0) {
                                                        player[21] = 8;
                                                        player[27] = goalDir << 2;
                                                        int angle = goalDir << 5;
                                                        player[3] = sinTable[angle & 0xff] * player[37] >> 7;
                                                        player[4] = sinTable[angle + 64 & 0xff] * player[37] >> 7;
                                                        player[23] = sinTable[angle & 0xff] * 15;
                                                        player[24] = sinTable[angle + 64 & 0xff] * 15;
                                                    }
                                                }
                                            }
                                            carrierAngle = player[27] << 3;
                                            break;
                                        }
                                        case 9: {
                                            int[] opponent = activePlayers[teamIdx ^ 1];
                                            int dx = player[0] - opponent[0] >> 16;
                                            int dy = player[1] - opponent[1] >> 16;
                                            int dist = dx * dx + dy * dy;
                                            if (teamIdx == 0) {
                                                curSlot = player[12];
                                                aimSteer(player, false);
                                                if ((keyBits & 0x20) != 0) {
                                                    next = 25;
                                                    keyBits &= ~0x20;
                                                    break;
                                                }
                                                if (dist < 81 && activePlayers[teamIdx ^ 1][13] == 1) {
                                                    if (boosting && roles[player[12]] == 3) {
                                                        applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                        opponent[13] = 0;
                                                        opponent[22] = 320;
                                                        opponent[17] = 2;
                                                        ballFree = takePossession(player, teamIdx);
                                                        break;
                                                    }
                                                    if (dist < 81 && opponent[13] == 1 && (nextRandom() & 0xff) < player[41]) {
                                                        opponent[13] = 0;
                                                        applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                        ballFree = takePossession(player, teamIdx);
                                                    }
                                                }
                                                break;
                                            }
                                            if (player[26] > 0) {
                                                dy = -dy;
                                            }
                                            if (opponent[13] == 0) {
                                                next = 15;
                                                break;
                                            }
                                            if (dy < 0) {
                                                next = 16;
                                                break;
                                            }
                                            if (dist > 144 && player[20] != opponent[27]) {
                                                int x;
                                                int y;
                                                if ((movingMask & opponent[7]) != 0) {
                                                    x = opponent[0] + (opponent[3] << 4);
                                                    y = opponent[1] + (opponent[4] << 4);
                                                } else {
                                                    x = opponent[0];
                                                    y = opponent[1];
                                                }
                                                player[20] = opponent[27];
                                                steerTo(player, x, y);
                                                break;
                                            }
                                            if (dist < 49) {
                                                if ((nextRandom() & 0xff) < player[41]) {
                                                    next = 25;
                                                    break;
                                                }
                                                opponent[13] = 0;
                                                applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                ballFree = takePossession(player, teamIdx);
                                                pendingPass = true;
                                            }
                                            break;
                                        }
                                        case 10: {
                                            int[] opponent = activePlayers[teamIdx ^ 1];
                                            int dx = player[0] - opponent[0] >> 16;
                                            int dy = player[1] - opponent[1] >> 16;
                                            int dist = dx * dx + dy * dy;
                                            if (player[26] > 0) {
                                                dy = -dy;
                                            }
                                            if (dy >= 0 && opponent[13] != 0) {
                                                if (teamIdx == 0 && dist < 49) {
                                                    if (boosting && (roles[player[12]] == 3 || roles[player[12]] == 0)) {
                                                        opponent[13] = 0;
                                                        applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                        opponent[22] = 320;
                                                        opponent[17] = 2;
                                                        ballFree = takePossession(player, teamIdx);
                                                        if (teamIdx == 1) {
                                                            pendingPass = true;
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (dist < 25) {
                                                    opponent[13] = 0;
                                                    applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                    ballFree = takePossession(player, teamIdx);
                                                    if (teamIdx == 1) {
                                                        pendingPass = true;
                                                    }
                                                    break;
                                                }
                                                if (dist >= 144 && player[20] != opponent[27]) {
                                                    next = 9;
                                                }
                                                break;
                                            }
                                            next = 3;
                                            break;
                                        }
                                        case 14:
                                            player[28] = pendingSlot;
                                            activePlayers[teamIdx] = playerStates[teamIdx][player[28]];
                                            passBall(player, teamIdx, 600 + player[35], pendingSlot);
                                            applyAction(player, teamState[teamIdx], 0, 0, 3);
                                            player[22] = 20;
                                            targetTimer = -1;
                                            state = 0;
                                            break;
                                        case 15: {
                                            int dx = player[0] - ballState[0] >> 16;
                                            int dy = player[1] - ballState[1] >> 16;
                                            int dist = dx * dx + dy * dy;
                                            if (!ballFree) {
                                                if (player[26] > 0) {
                                                    dy = -dy;
                                                }
                                                if (teamIdx == side) {
                                                    next = 3;
                                                    break;
                                                }
                                                if (dy > 0) {
                                                    next = 9;
                                                    break;
                                                }
                                                next = 16;
                                                break;
                                            }
                                            if (player[21]-- <= 0 || dist > player[20]) {
                                                steerTo(player, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2));
                                                player[21] = 8;
                                            }
                                            player[20] = dist;
                                            break;
                                        }
                                        case 16: {
                                            int[] opponent = activePlayers[teamIdx ^ 1];
                                            int dx = player[0] - opponent[0] >> 16;
                                            int dy = player[1] - opponent[1] >> 16;
                                            int dist = dx * dx + dy * dy;
                                            if (ballFree) {
                                                next = 15;
                                                break;
                                            }
                                            if (player[26] > 0) {
                                                dy = -dy;
                                            }
                                            if (teamIdx == side) {
                                                next = 3;
                                            } else if (dy > 0) {
                                                next = 9;
                                            } else {
                                                if (player[21]-- <= 0 || dist > player[20]) {
                                                    steerTo(player, opponent[0], opponent[1]);
                                                    player[21] = 8;
                                                }
                                                if (dist < 9) {
                                                    int deficit;
                                                    if ((deficit = teamState[teamIdx ^ 1][4] - teamState[teamIdx][4]) < 0) {
                                                        deficit = 0;
                                                    }
                                                    int foulChance = (deficit << 5) + 32;
                                                    if ((movingMask & opponent[7]) == 0) {
                                                        opponent[13] = 0;
                                                        applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                        ballFree = takePossession(player, teamIdx);
                                                        pendingPass = true;
                                                    } else if ((nextRandom() & 0xff) < foulChance) {
                                                        next = 25;
                                                    }
                                                }
                                            }
                                            player[20] = dist;
                                            break;
                                        }
                                        case 20: {
                                            int target;
                                            if ((target = decideAction(player, teamIdx, 8)) >= 0) {
                                                pendingSlot = target;
                                                targetPlayer = -1;
                                                next = 14;
                                            }
                                        }
                                        // falls through
                                        case 19:
                                            ballState[2] = 0;
                                            break;
                                        case 22: {
                                            int target;
                                            if ((target = decideAction(player, teamIdx, 8)) < 0 && target != -5) {
                                                break;
                                            }
                                            passTime = player[34];
                                            passSlot = player[12];
                                            int goalDepth;
                                            if (player[18] == 0) {
                                                goalDepth = player[1] >> 16;
                                            } else {
                                                goalDepth = 320 - (player[1] >> 16);
                                            }
                                            if (teamIdx == 1 && (nextRandom() & 0xff) < 196 && goalDepth < 240 || target == -5) {
                                                kickBall(player, teamIdx, (nextRandom() & 2) * 27, false, player[36]);
                                            } else {
                                                player[28] = target;
                                                activePlayers[teamIdx] = playerStates[teamIdx][player[28]];
                                                passBall(player, teamIdx, 600 + player[35], target);
                                            }
                                            next = 3;
                                            state = 0;
                                            resetPlayFlags();
                                            targetPlayer = -1;
                                            targetTimer = -1;
                                            break;
                                        }
                                        case 24:
                                            if (!overlayShown) {
                                                int take = 0;
                                                int angle = 0;
                                                if (teamIdx == 0) {
                                                    if ((keyBits & 0x20) != 0) {
                                                        if ((shotPower += 10) > 100) {
                                                            shotPower = 100;
                                                        }
                                                    } else if (shotPower > 10) {
                                                        shotReleased = true;
                                                        curSlot = player[12];
                                                        angle = atan2Lookup(aimMarkerX - ballState[0],
                                                                (ballState[1] < 10485760 ? 196608 : 20774912) - ballState[1]);
                                                        take = 1;
                                                    }
                                                    stateTimer = 40;
                                                } else {
                                                    int inPosition = teamState[0][2] + teamState[1][2];
                                                    angle = atan2Lookup(6553600 - nextRandom() % 3276800 - ballState[0],
                                                            (ballState[1] < 10485760 ? 196608 : 20774912) - ballState[1]);
                                                    shotPower = 20;
                                                    if (inPosition >= 10) {
                                                        take = 1;
                                                    }
                                                }
                                                if (take == 1) {
                                                    passTime = player[34];
                                                    passSlot = player[12];
                                                    applyAction(playerStates[teamIdx ^ 1][0], teamState[teamIdx ^ 1], 0, 0, 3);
                                                    kickBall(player, teamIdx, angle, false, player[36] + (10 * shotPower >> 1));
                                                    next = 3;
                                                    state = 0;
                                                }
                                            }
                                            break;
                                        case 25: {
                                            int[] opponent = activePlayers[teamIdx ^ 1];
                                            int dx = player[0] - ballState[0] >> 16;
                                            int dy = player[1] - ballState[1] >> 16;
                                            int dist;
                                            if ((dist = dx * dx + dy * dy) < 144 && opponent[13] == 1) {
                                                if (teamIdx == 0 && boosting && (roles[activePlayers[0][12]] == 3 || roles[activePlayers[0][12]] == 0)) {
                                                    opponent[13] = 0;
                                                    applyAction(opponent, teamState[teamIdx ^ 1], 0, 0, 17);
                                                    opponent[22] = 320;
                                                    opponent[17] = 2;
                                                    ballFree = takePossession(player, teamIdx);
                                                    if (teamIdx == 1) {
                                                        pendingPass = true;
                                                    }
                                                    break;
                                                }
                                                if (dist < 49 && activePlayers[teamIdx ^ 1][13] == 1) {
                                                    if ((nextRandom() & 0xff) >= 140 && ManagerScreen.foulsOption != 0) {
                                                        awardFoul(side, player, activePlayers[teamIdx ^ 1]);
                                                        break;
                                                    }
                                                    activePlayers[teamIdx ^ 1][13] = 0;
                                                    applyAction(activePlayers[teamIdx ^ 1], teamState[teamIdx ^ 1], 0, 0, 17);
                                                    ballFree = takePossession(player, teamIdx);
                                                    if (teamIdx == 1) {
                                                        pendingPass = true;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    if (next != -1) {
                                        applyAction(player, teamState[teamIdx], 0, 0, next);
                                    }
                                }
                            }
                            if (state == 0 || state == 7) {
                                int nearBehind = -1;
                                int nearAhead = -1;
                                int nearMate = -1;
                                int behindDist = 40000;
                                int aheadDist = 40000;
                                int closestOpponent = 40000;
                                int mateDist = 40000;
                                int ballX = ballState[0];
                                int ballY = ballState[1];
                                int bestScore = 0;
                                if (carrierSlot >= 0) {
                                    activePlayers[side][28] = -1;
                                }
                                for (int slot = 5; slot > 0; slot--) {
                                    for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                                        int[] player;
                                        if ((player = playerStates[teamIdx][slot])[31] == 0) {
                                            if (player[10] == 27) {
                                                applyAction(player, teamState[teamIdx], 0, 0, 3);
                                            }
                                            int px = player[0];
                                            int py = player[1];
                                            int oldCell;
                                            if ((oldCell = occupancyIdx[teamIdx][slot]) >= 0) {
                                                occupancy[teamIdx][oldCell]--;
                                            }
                                            int cell;
                                            if (px >= 0 && py >= 0) {
                                                if ((cell = (py >> 19 << 4) + (px >> 19)) >= 384) {
                                                    cell = 383;
                                                }
                                                occupancy[teamIdx][cell]++;
                                            } else {
                                                cell = -1;
                                            }
                                            occupancyIdx[teamIdx][slot] = cell;
                                            int dx = px - ballX >> 16;
                                            int dy = py - ballY >> 16;
                                            int dist = dx * dx + dy * dy;
                                            if (teamIdx == side) {
                                                if (carrierSlot >= 0) {
                                                    // pick the best free receiver in front of the carrier
                                                    if (activePlayers[teamIdx][12] != slot) {
                                                        int angle;
                                                        int turn;
                                                        if ((turn = (angle = atan2Lookup(dx, dy)) - carrierAngle) < 0) {
                                                            turn = -turn;
                                                        }
                                                        if (turn > 128) {
                                                            turn = 256 - turn;
                                                        }
                                                        if (turn <= 64) {
                                                            int sector = angle + 4 >> 3 & 0x1f;
                                                            int score = 128 - turn;
                                                            if (teamIdx == 0) {
                                                                if (angleSectorCount[sector] == 0 && angleSectorCount[sector + 1 & 0x1f] == 0
                                                                        && angleSectorCount[sector - 1 & 0x1f] == 0) {
                                                                    score += 20;
                                                                }
                                                                if (dist < 3600 && score > bestScore) {
                                                                    bestScore = score;
                                                                    activePlayers[teamIdx][28] = slot;
                                                                }
                                                            } else {
                                                                int gridX = (player[0] >> 16) / 14;
                                                                int gridY = (player[1] >> 16) / 14;
                                                                if (gridX >= 0 && gridY >= 0) {
                                                                    int gridCell = (gridY << 4) + gridX;
                                                                    int rival = teamIdx ^ 1;
                                                                    if (4 - (occupancy[rival][gridCell] + occupancy[rival][gridCell + 1]
                                                                            + occupancy[rival][gridCell + 16] + occupancy[rival][gridCell + 17])
                                                                            << 6 > passThreshold && angleSectorCount[sector] == 0
                                                                            && angleSectorCount[sector + 1 & 0x1f] == 0
                                                                            && angleSectorCount[sector - 1 & 0x1f] == 0
                                                                            && (dist < 2500 || !shotAllowed) && (score > bestScore || !shotAllowed)) {
                                                                        bestScore = score;
                                                                        activePlayers[teamIdx][28] = slot;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (slot != 0 && player[22] == 0 && dist < mateDist) {
                                                    mateDist = dist;
                                                    nearMate = slot;
                                                }
                                            } else {
                                                if (dist < closestOpponent) {
                                                    closestOpponent = dist;
                                                }
                                                if (slot != 0 && player[22] == 0) {
                                                    if (dy * player[26] < 0) {
                                                        if (dist < behindDist) {
                                                            behindDist = dist;
                                                            nearBehind = slot;
                                                        }
                                                    } else if (dist < aheadDist) {
                                                        aheadDist = dist;
                                                        nearAhead = slot;
                                                    }
                                                }
                                                int oldNear;
                                                if ((oldNear = nearSector[slot]) >= 0) {
                                                    nearSector[slot] = -1;
                                                    pressure -= zoneWeights[oldNear];
                                                    nearSectorCount[oldNear]--;
                                                }
                                                int oldAngle;
                                                if ((oldAngle = angleSector[slot]) >= 0) {
                                                    angleSector[slot] = -1;
                                                    angleSectorCount[oldAngle]--;
                                                }
                                                if (dist < 2025) {
                                                    int sector = atan2Lookup(dx, dy) + 4 >> 3 & 0x1f;
                                                    angleSectorCount[sector]++;
                                                    angleSector[slot] = sector;
                                                    if (dist < 400) {
                                                        int near = sector + 2 >> 2 & 7;
                                                        pressure += zoneWeights[near];
                                                        nearSectorCount[near]++;
                                                        nearSector[slot] = near;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if (state == 0) {
                                    // holds the carrier's distance to its goal line until an action is chosen
                                    int action;
                                    int slot;
                                    if (ballFree) {
                                        action = 15;
                                        if (behindDist < aheadDist) {
                                            slot = nearBehind;
                                        } else {
                                            slot = nearAhead;
                                        }
                                        if (ballState[12] == 0) {
                                            setActivePlayer(side, nearMate, 15);
                                        }
                                    } else {
                                        if (activePlayers[side][18] == 0) {
                                            action = activePlayers[side][1] >> 16;
                                        } else {
                                            action = 320 - (activePlayers[side][1] >> 16);
                                        }
                                        slot = -1;
                                        if (action < 40) {
                                            slot = nearBehind;
                                            action = 9;
                                        }
                                        if (slot == -1) {
                                            if (aheadDist < behindDist >> 2) {
                                                action = 16;
                                                slot = nearAhead;
                                            } else {
                                                action = 9;
                                                slot = nearBehind;
                                            }
                                        }
                                    }
                                    if (side == 0) {
                                        setActivePlayer(side ^ 1, slot, action);
                                    }
                                }
                                activePlayers[side][19] = closestOpponent;
                            }
                            if (state == 11) {
                                int[] player;
                                int px = (player = playerStates[sentOffTeam][sentOffSlot])[0] >> 16;
                                player[0] += player[3];
                                player[1] += player[4];
                                if (px < -40) {
                                    player[31] = elapsed + 4;
                                    setTeamState(teamState[0], 7, false);
                                    setTeamState(teamState[1], 7, false);
                                    state = 5;
                                    stateTimer = 20;
                                }
                            } else {
                                updatePlayers();
                            }
                            updateBall();
                            if (gateOffset > 0) {
                                gateOffset += gateSpeed;
                            }
                            if (gateSpeed != 0 || state != 11) {
                                gateSpeed--;
                            }
                            if (gateOffset < 0) {
                                gateOffset = 0;
                            }
                        }
                        if (phase == 5 && !paused) {
                            renderFrame(g);
                        }
                        break;
                    }
                    paused = true;
                }
                break;
            default:
                break;
        }
        if (Midlet.ad != null && showBanner) {
            g.drawImage(Midlet.ad.image, getWidth() / 2, bannerY, 17);
        }
    }

    private static void drawLoading(Graphics g) {
        g.setColor(14417924);
        g.setClip(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.fillRect(0, 0, Midlet.screenWidth, Midlet.screenHeight);
        g.setColor(0);
        g.drawString("Loading...", Midlet.screenWidth / 2, Midlet.screenHeight / 2, 33);
        ProgressBar bar;
        (bar = new ProgressBar()).setup(Midlet.screenWidth - 10, Midlet.screenHeight >> 4, 5,
                (Midlet.screenHeight >> 1) + 20, 16573440, 16777215, 0);
        bar.setPercent(25 * loadStep);
        bar.paint(g);
        System.gc();
    }

    public final void keyReleased(int keyCode) {
        keyBits = 0;
    }

    public final void keyPressed(int keyCode) {
        showBanner = false;
        if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_NUM3 && keyCode != Canvas.KEY_NUM7
                && keyCode != Canvas.KEY_NUM9 && keyCode != Canvas.KEY_POUND && keyCode != Canvas.KEY_STAR
                || phase == 5) {
            keyBits = keyMap[keyCode & 0xff] & 0xff;
            return;
        }
        if (Midlet.ad != null) {
            try {
                AdClient.resetTrial();
                Midlet.instance.platformRequest(Midlet.ad.clickUrl);
            } catch (Exception e) {}
            Midlet.instance.notifyDestroyed();
        }
    }

    private static void updateBounds(int x, int y, int column, int row) {
        if (x < boundsX[column]) {
            boundsX[column] = x;
        }
        if (x > boundsX[column + 1]) {
            boundsX[column + 1] = x;
        }
        if (y < boundsY[row]) {
            boundsY[row] = y;
        }
        if (y > boundsY[row + 1]) {
            boundsY[row + 1] = y;
        }
    }

    private static void updateZones(int teamIdx) {
        for (int i = 0; i < 12; i += 2) {
            boundsY[i] = 20971520;
            boundsY[i + 1] = 0;
            boundsX[i] = 13107200;
            boundsX[i + 1] = 0;
        }
        for (int slot = 1; slot < 4; slot++) {
            int[] player = playerStates[teamIdx][slot];
            int base = 6 + (player[12] << 2);
            int targetX = teamState[teamIdx][base + 2];
            if (player[16] == 0 && player[9] != targetX) {
                updateBounds(targetX, teamState[teamIdx][base + 3], (player[15] << 1) + teamIdx * 6,
                        (player[14] - 1 << 1) + teamIdx * 6);
            } else {
                computeZoneTarget(player, teamIdx, teamIdx == side);
            }
        }
        for (int slot = 1; slot < 6; slot++) {
            computeZoneTarget(playerStates[teamIdx][slot], teamIdx, teamIdx == side);
        }
    }

    private static void computeZoneTarget(int[] player, int teamIdx, boolean attacking) {
        int[] team = teamState[teamIdx];
        boolean flipped = teamState[teamIdx][3] == 1;
        int line;
        int rowIdx = ((line = player[14]) - 1 << 1) + teamIdx * 6;
        int base = 6 + (player[12] << 2);
        int homeX = team[base];
        int homeY = team[base + 1];
        int targetX = ballState[0] + 2949120;
        int anchorY;
        int targetY;
        if (flipped && attacking || !flipped && !attacking) {
            anchorY = homeY + 2621440;
            targetY = ballState[1] + (20971520 - ballState[1] >> 1);
        } else {
            anchorY = homeY - 2621440;
            targetY = ballState[1] - (ballState[1] >> 1);
        }
        if (targetX < homeX - 4369066) {
            targetX = homeX - 4369066;
        }
        if (targetX > homeX + 4369066) {
            targetX = homeX + 4369066;
        }
        if (targetY > anchorY + 5242880) {
            targetY = anchorY + 5242880;
        }
        if (targetY < anchorY - 5242880) {
            targetY = anchorY - 5242880;
        }
        if (flipped) {
            switch (line) {
                case 1:
                    if (targetY > 20905984) {
                        targetY = 20905984;
                    }
                    if (targetY < boundsY[rowIdx + 3] + 1966080) {
                        targetY = boundsY[rowIdx + 3] + 1966080;
                    }
                    break;
                case 2:
                    if (targetY > boundsY[rowIdx - 2] - 1966080) {
                        targetY = boundsY[rowIdx - 2] - 1966080;
                    }
                    if (targetY < boundsY[rowIdx + 3] + 1966080) {
                        targetY = boundsY[rowIdx + 3] + 1966080;
                    }
                    break;
                case 3:
                    if (targetY <= 0) {
                        targetY = 1;
                    }
                    if (targetY > boundsY[rowIdx - 2] - 1966080) {
                        targetY = boundsY[rowIdx - 2] - 1966080;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (line) {
                case 1:
                    if (targetY <= 0) {
                        targetY = 1;
                    }
                    if (targetY > boundsY[rowIdx + 2] - 1966080) {
                        targetY = boundsY[rowIdx + 2] - 1966080;
                    }
                    break;
                case 2:
                    if (targetY > boundsY[rowIdx + 2] - 1966080) {
                        targetY = boundsY[rowIdx + 2] - 1966080;
                    }
                    if (targetY < boundsY[rowIdx - 1] + 1966080) {
                        targetY = boundsY[rowIdx - 1] + 1966080;
                    }
                    break;
                case 3:
                    if (targetY > 20905984) {
                        targetY = 20905984;
                    }
                    if (targetY < boundsY[rowIdx - 1] + 1966080) {
                        targetY = boundsY[rowIdx - 1] + 1966080;
                    }
                    break;
                default:
                    break;
            }
        }
        int lane;
        int columnIdx = ((lane = player[15]) << 1) + teamIdx * 6;
        switch (lane) {
            case 0:
                if (targetX < 983040) {
                    targetX = 983040;
                }
                if (targetX > boundsX[columnIdx + 2] - 2949120) {
                    targetX = boundsX[columnIdx + 2] - 2949120;
                }
                break;
            case 1:
                if (targetX < boundsX[columnIdx - 1] + 2949120) {
                    targetX = boundsX[columnIdx - 1] + 2949120;
                }
                if (targetX > boundsX[columnIdx + 2] - 2949120) {
                    targetX = boundsX[columnIdx + 2] - 2949120;
                }
                break;
            case 2:
                if (targetX < boundsX[columnIdx - 1] + 2949120) {
                    targetX = boundsX[columnIdx - 1] + 2949120;
                }
                if (targetX > 12124160) {
                    targetX = 12124160;
                }
                break;
            default:
                break;
        }
        updateBounds(targetX, targetY, columnIdx, rowIdx);
        team[base + 2] = targetX;
        team[base + 3] = targetY;
    }

    private static void resetKickoff(boolean walk) {
        int y = 0;
        int x = 0;
        for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
            boolean flipped = teamState[teamIdx][3] == 1;
            for (int slot = 0; slot < 6; slot++) {
                switch (slot) {
                    case 0:
                    case 3:
                        x = 6553600;
                        break;
                    case 1:
                    case 4:
                        x = 3276800;
                        break;
                    case 2:
                    case 5:
                        x = 9830400;
                        break;
                    default:
                        break;
                }
                switch (slot) {
                    case 0:
                        y = 10;
                        break;
                    case 1:
                    case 2:
                        y = 60;
                        break;
                    case 3:
                        y = 100;
                        break;
                    case 4:
                    case 5:
                        y = 140;
                        break;
                    default:
                        break;
                }
                if (teamIdx == side && (slot == 4 || slot == 5)) {
                    if (slot == 4) {
                        x = 5636096;
                    } else {
                        x = 6553600;
                    }
                    y = 160;
                }
                if (!walk) {
                    playerStates[teamIdx][slot][0] = x;
                    playerStates[teamIdx][slot][1] = (flipped ? y : 320 - y) << 16;
                } else {
                    applyAction(playerStates[teamIdx][slot], teamState[teamIdx], x, (flipped ? y : 320 - y) << 16, 0);
                }
            }
            if (!walk) {
                setTeamState(teamState[teamIdx], 3, true);
            }
        }
    }

    static boolean setShowBanner(MatchCanvas canvas, boolean show) {
        canvas.showBanner = true;
        return true;
    }

    // slides the ad banner in from above the screen
    static void scrollBanner(MatchCanvas canvas) {
        if (Midlet.ad != null && canvas.showBanner) {
            boolean first = true;
            for (int y = -Midlet.ad.image.getHeight(); y < 0; y++) {
                canvas.bannerY = y;
                canvas.repaint();
                try {
                    if (first) {
                        Thread.sleep(5000L);
                    } else {
                        Thread.sleep(100L);
                    }
                } catch (Exception e) {}
                first = false;
            }
        }
    }

    static int getBannerDelay(MatchCanvas canvas) {
        return canvas.bannerDelay;
    }

    static Timer getTimer(MatchCanvas canvas) {
        return canvas.timer;
    }
}
