/*
 * Runs one level: it reads the map and its spawn, drop, wave, event and route tables from a
 * stream, then each frame advances clocks, fires triggers, ticks sprite lists, moves the camera
 * and paints. The constructor calls loadLevel and then sorts spawn points: kind 0 goes to
 * queuedPoints to fire on the first update, kinds 1 and 2 go to triggerList in order of left edge.
 * update drains queuedPoints and releasedEvents each frame, walks triggerList against the player
 * position, and ends with updateCamera. updateCamera keeps a wrapping buffer of 16-px map columns
 * current, and paint copies that buffer to the screen in two pieces. World positions are fixed
 * point with 10 fraction bits (value >> 10 gives pixels), so one 16-px tile spans 16384 units.
 * Static fields hold per-stage tables and match rules shared with other classes, and activeScreen
 * points at the live instance until exitGame clears it.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game screen, a Control subclass whose update and paint run the level; most of its int and
 * byte fields are shared scratch read by LevelData and Unit through LevelData.screen and
 * activeScreen.
 */
public class GameScreen extends Control
{
    /**
     * Read by update while a transition is pending: when set, mode 1 ends the game and other modes
     * advance Control.levelNumber to the next level.
     */
    public static boolean exitPending;
    /**
     * Set by exitGame; the next update switches to a new Control screen instead of running a
     * frame, and paint defers to the superclass meanwhile.
     */
    public static boolean transitionPending;
    /**
     * Copied from exitGame's argument; when no exitPending is set, it makes the transition record
     * results and call finishGame.
     */
    public static boolean returnToMenu;
    public static byte mode;
    public static byte stage;
    public static byte level;
    public static byte lastWinner;
    public static boolean fullScreenFlag;
    /**
     * Advanced only by updateCamera on small scrolls, by 526604 and masked to 24 bits.
     */
    public static int frameSeed;
    public static long elapsedTime;
    /**
     * Indexed by Control.levelIndex; gives the mode-1 countdown start in milliseconds.
     */
    public static long[] levelTimes;
    public static byte[] role;
    public static byte[] hasOpponent;
    public static byte[] tileTable;
    public static byte[] tileRanges;
    public static byte[] targetUnit;
    public static byte[] speakerIds;
    public static byte[] partnerLooks;
    /**
     * Indexed by Control.ruleIndex; a kill count that ends a mode-1, game-type-0 match, with -1
     * meaning no limit.
     */
    public static int[] killLimits;
    /**
     * Indexed by Control.ruleIndex; the capture count that ends a game-type-1 match, with -1
     * meaning no limit.
     */
    public static int[] captureLimits;
    public static boolean[] levelSwitches;
    public static boolean[] levelMarks;
    public static boolean[] levelOptions;
    public static boolean[] levelModes;
    public static boolean[] levelToggles;
    public static boolean[] levelSettings;
    public static boolean[] levelStates;
    public static boolean[] levelChecks;
    public static boolean[] fallbackSprite;
    public static boolean[] levelFlags;
    public static boolean[] levelBits;
    public static boolean[] levelSigns;
    /**
     * Indexed by Control.ruleIndex; both team health pools start here in mode 1.
     */
    public static int[] startHealth;
    /**
     * These four arrays have one slot per stage (0 to 3); loadLevel picks the current stage's
     * entry into the matching instance fields.
     */
    public static byte[][] tileKindTables = new byte[4][];
    public static boolean[][] enemyTileTables = new boolean[4][];
    public static boolean[][] solidTileTables = new boolean[4][];
    public static boolean[][] spawnableTables = new boolean[4][];
    /**
     * Set at the end of the constructor and cleared by exitGame.
     */
    public static GameScreen activeScreen;
    public boolean hasTargetFlag;
    public boolean playerDead;
    /**
     * While true during play, update only watches for the player's death; once the death is seen
     * it turns false and the dialogue panel logic runs instead.
     */
    public boolean introDone = true;
    public boolean blinkOn;
    public boolean enemiesSlowed;
    public boolean alliesSlowed;
    public boolean ready;
    public boolean flashScreen;
    public boolean paused;
    public boolean active;
    public boolean messageShowing;
    /**
     * Chooses between the idle panel and the portrait-and-text panel in paint.
     */
    public boolean messageIdle = true;
    public boolean boundsSet;
    public boolean scrolling;
    public boolean followTarget;
    public boolean snapCamera;
    public boolean bossActive;
    public boolean bossFlag;
    public boolean firstTick = true;
    public boolean clampView;
    /**
     * Screen phase read by update and paint: 1 is play, 2 shows message 231 until a key or 3 s, 3
     * shows message 232 until a key, 0 is the pause menu, 4 and 5 lead to the results menu. A new
     * screen starts in 2.
     */
    public byte state = 2;
    /**
     * Winner banner team, or -1 for none; paintHud draws the banner while it is not -1 and update
     * clears it after 3000 ms.
     */
    public byte shownWinner = -1;
    public byte speaker;
    public byte messageSlot;
    public byte powerUpTeam = -1;
    public byte dropDelay;
    public byte savedState;
    public byte activeFrames;
    /**
     * Event slot released when a scripted camera scroll reaches its goal; -1 means none.
     */
    public byte cameraSlot = -1;
    public byte routeCount;
    /**
     * Both gauges are capped at 255 in update and drained by 5 per tick while their slow-down is
     * active.
     */
    public short powerGauge;
    public short rivalPowerGauge;
    public short spare;
    public int screenWidth;
    public int screenHeight;
    public int halfWidth;
    public int halfHeight;
    public int bgOffset;
    public int mapColumns;
    public int mapRows;
    public int mapWidthPx;
    public int mapHeightPx;
    public int tileCount;
    public int tickCount;
    public int targetX;
    public int spawnY;
    public int spawnX;
    public int cameraMinX;
    public int cameraMaxX;
    public int scrollX;
    public int scrollY;
    public int cameraX;
    public int cameraY;
    public int viewCenterX;
    public int viewY;
    /**
     * Scripted camera step in fixed-point units per frame; 1024 is one pixel.
     */
    public int cameraSpeed = 1024;
    public int playerHealthLeft;
    public int enemyHealthLeft;
    public int playerKills;
    public int enemyKills;
    public int killStreak;
    public int scoreA;
    public int scoreB;
    public int blinkCount;
    public int allyCaptures;
    public int enemyCaptures;
    public int frameDelta;
    public int panelHeight;
    public int pageCount;
    public int linesPerPage;
    public int textPageIndex;
    public int maxEnergy;
    public int energy;
    public int bossStep = -1;
    public int bossPhase;
    public int sightRange;
    public int hitTimer;
    public int tick;
    /**
     * scrollX from the previous updateCamera call; updateCamera compares the two to decide how
     * many buffer columns to redraw.
     */
    public int lastViewX = -32;
    public long nowMs;
    public long bossTimerA;
    public long bossTimerB;
    public long allyClock;
    public long enemyClock;
    public long blinkTimer;
    /**
     * Milliseconds left on the match clock, or -1 when the level has no clock; update floors it at
     * 0.
     */
    public long timeRemaining = -1L;
    public long winnerShownTime;
    public long lastBossShot;
    public long gameTime;
    public long bgScrollTime;
    public long lastStepTime;
    public long pauseStartTime;
    public String pendingText;
    /**
     * Each list is a head node: next is the first entry, each node's data is the item, and number
     * is read as the entry count.
     */
    public ListNode enemies = new ListNode();
    public ListNode pendingSprites = new ListNode();
    public ListNode shots = new ListNode();
    public ListNode effects = new ListNode();
    public ListNode objectiveList = new ListNode();
    public ListNode bossArmsList = new ListNode();
    public ListNode propList = new ListNode();
    public ListNode enemyShots = new ListNode();
    public ListNode allyUnits = new ListNode();
    public ListNode enemyUnits = new ListNode();
    public ListNode triggerList = new ListNode();
    /**
     * Trigger zones the player is inside; leaving one releases its event slot.
     */
    public ListNode insideZones = new ListNode();
    /**
     * Points queued for firing at the start of the next update.
     */
    public ListNode queuedPoints = new ListNode();
    /**
     * Events whose counters reached zero; fired at the start of the next update.
     */
    public ListNode releasedEvents = new ListNode();
    public ListNode underList = new ListNode();
    public ListNode allySpawns = new ListNode();
    public ListNode enemySpawns = new ListNode();
    public ListNode dropPoints = new ListNode();
    public ListNode pointList = new ListNode();
    public ListNode items = new ListNode();
    public ListNode waypoints = new ListNode();
    public ListNode guardPoints = new ListNode();
    public boolean running;
    public byte savedWeapon;
    public short bossAngle;
    public int savedAmmo;
    public int leftArmTargetX;
    public int leftArmTargetY;
    public int leftArmVelX;
    public int leftArmVelY;
    public int rightArmTargetX;
    public int rightArmTargetY;
    public int rightArmVelX;
    public int rightArmVelY;
    public Unit mainUnit;
    public ListNode allyFlagSpot;
    public ListNode enemyFlagSpot;
    public ListNode groundPlatform;
    public ListNode cameraTarget;
    public LevelData cameraOwner;
    public LevelData enemyFlagCarrier;
    public LevelData allyFlagCarrier;
    public LevelData allyFlag;
    public LevelData allyBase;
    public LevelData enemyFlag;
    public LevelData enemyBase;
    public Unit player;
    public Unit sidekick;
    public Unit escort;
    public Unit bossRightArm;
    public Unit bossLeftArm;
    public Unit extraUnit;
    public Unit bossBody;
    public byte[] dropCodes;
    public byte[] dropArgs;
    public byte[][] tileMap;
    public byte[] tileKinds;
    /**
     * Owner of each capture point: -1 none, 0 or 1 for a team; paintHud picks a marker frame from
     * it.
     */
    public byte[] pointOwners;
    /**
     * Per column, the first column (sectorLeft) and one past the last column (sectorRight) of the
     * ground stretch it belongs to, built at the end of loadLevel.
     */
    public short[] sectorLeft;
    public short[] sectorRight;
    /**
     * Per capture point, one countdown for each of the two teams, starting at 1000.
     */
    public short[][] captureCountdowns;
    /**
     * Two boss arms of 10 joints each, stored as x,y pairs in 20 ints; joint 0 is anchored to the
     * body and joint 9 to an arm unit.
     */
    public int[][] bossPoints;
    public int[][] bossVelocities;
    public boolean[] solidTiles;
    public boolean[] enemyTiles;
    public boolean[] spawnable;
    public String[] textLines;
    public ListNode[] eventArr;
    public ListNode[] waveArr;
    public ListNode[] spawnPoints;
    public ListNode[] platformArr;
    public Unit[] unitArr;
    public Sprite[] tileImagesArr;
    public LevelData[] pointObjects;
    /**
     * Per map row, the platforms found on that row in left-to-right order, searched by platformAt.
     */
    public ListNode[][] rowPlatforms;
    /**
     * routeTable[from][to] holds two bytes read from the level, with the second read only when the
     * first is nonzero.
     */
    public byte[][][] routeTable;

    public void reset()
    {
    }

    /**
     * Builds the level screen. Mode 1 also starts the match clock from levelTimes and both team
     * health pools from startHealth. Progress runs to Control.loadSteps: 9 steps, 7 counted inside
     * loadLevel and 2 at the end here, plus 2 more when enemy definitions must be read first.
     */
    public GameScreen(DataInputStream stream, byte newMode, byte newStage, boolean fullScreen, byte newLevel)
    {
        super((byte)-3);
        Unit.hudDirty = true;
        super.inGame = true;
        super.frameSprites = Sprite.cache[64];
        // The shift binds after the subtraction, so this centres one font line: a 320-px canvas
        // and 16-px font give (320 - 16) >> 1 = 152.
        super.titleY = Control.canvasHeight - Control.font.getHeight() >> 1;
        super.titleAnchor = 20;
        LevelData.selected = null;
        mode = newMode;
        stage = newStage;
        fullScreenFlag = fullScreen;
        level = newLevel;
        if (newMode == 1)
        {
            timeRemaining = GameScreen.levelTimes[Control.levelIndex];
            this.playerHealthLeft = (this.enemyHealthLeft = GameScreen.startHealth[Control.ruleIndex]);
        }
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        halfWidth = GameCanvas.screenWidth / 2;
        halfHeight = GameCanvas.screenHeight / 2;
        try
        {
            Control.loadSteps = 9;
            Control.loadStep = 0;
            // Enemy definitions are read only once; later screens find LevelData.unitData already
            // set and skip both the file and its two progress steps.
            if (LevelData.unitData == null)
            {
                Control.loadSteps += 2;
                DataInputStream enemyStream = new DataInputStream(Control.openResource("Enemies.dat"));
                LevelData.loadDefinitions(enemyStream);
                enemyStream.close();
                Control.loadStep += 2;
            }
            // LevelData.screen must point here before the sprite and level loaders run.
            LevelData.screen = this;
            Sprite.loadLevel();
            // Must be set before loadLevel, which sizes its tile remap table from this array.
            tileImagesArr = Sprite.tileFrames;
            loadLevel(stream);
        }
        catch (Exception ex) {}
        LevelData.initLevel(this);
        for (int index = 0; index < spawnPoints.length; index++)
        {
            // The low four bits of a point's flags choose how it activates: 0 fires on the first
            // update, 1 and 2 wait in triggerList for the player, other kinds are added to neither
            // list.
            byte kind = (byte)(spawnPoints[index].flags & 15);
            if (kind == 0)
            {
                queuePoint(index);
            }
            else if (kind == 2 || kind == 1)
            {
                int startX = spawnPoints[index].minX;
                ListNode node;
                // keep the trigger list sorted by its left edge
                for (node = triggerList.next; node != null && ((ListNode)node.data).minX < startX; node = node.next) {}
                triggerList.insert(spawnPoints[index], node);
            }
        }
        initScreen(30);
        GameScreen.activeScreen = this;
        Control.prepareBuffers();
        // Fills a 16x64 strip with sky colour and, when the tile set is cached, stacks four 16-px
        // tiles on it, alternating frames 6 and 7 at y 0, 16, 32 and 48.
        Graphics strip = Control.stripGraphics;
        strip.setColor(Sprite.skyColor);
        strip.fillRect(0, 0, 16, 64);
        if (Sprite.cache[91] != null)
        {
            Sprite evenTile = Sprite.cache[91][6];
            Sprite oddTile = Sprite.cache[91][7];
            for (int index = 0; index < 4; index++)
            {
                (index % 2 == 0 ? evenTile : oddTile).drawFrame(strip, 0, index * 16);
            }
        }
        Control.loadStep++;
        // Fills every buffer column for the current scroll so the first paint has a complete
        // background.
        redrawAllColumns();
        Control.loadStep++;
        System.gc();
        // Drops any key held during loading so it cannot act on the first frame.
        GameCanvas.keyState = 0;
    }

    /**
     * The point is only queued; update fires it at the start of the next frame.
     */
    public void queuePoint(int index)
    {
        queuedPoints.insert(spawnPoints[index], null);
    }

    /**
     * Counts down one reference on an event and queues it for firing when the count reaches zero
     * or less; a negative index is ignored. A further call after the count has reached zero queues
     * the event again.
     */
    public void releaseEvent(int index)
    {
        if (index < 0)
        {
            return;
        }
        if (--eventArr[index].counter <= 0)
        {
            releasedEvents.insert(eventArr[index], null);
        }
    }

    /**
     * Called by update when a mode-1 match ends: state 4 makes the next update record results and
     * open the results menu, and playerDead stops the play-only timers.
     */
    public void startLevel()
    {
        playerDead = true;
        state = 4;
        energy = 0;
    }

    /**
     * Picks one entry from the ally or enemy spawn list by skipping LevelData.random(number) nodes
     * from the first. The list must hold at least one entry, because its first node is read before
     * any skipping.
     */
    public ListNode findSpawnPoint(boolean ally)
    {
        ListNode spawns = allySpawns;
        if (!ally)
        {
            spawns = enemySpawns;
        }
        ListNode node = spawns.next;
        ListNode point = (ListNode)node.data;
        int skip = LevelData.random(spawns.number);
        for (int index = 0; index < skip; index++)
        {
            node = node.next;
            point = (ListNode)node.data;
        }
        return point;
    }

    /**
     * Creates the four match units. Slots 1 to 3 come from pairs in Control.teamSetup (member at
     * index*2, look at index*2+1), and a member of -1 leaves that slot empty; slot 0 is the
     * player. Slots 0 and 1 form one side and 2 and 3 the other. Game type 2 then places capture
     * points and type 1 places bases and flags, before the camera is placed and ready is set.
     */
    public void buildEnemyLinks()
    {
        boolean ally = true;
        unitArr = new Unit[4];
        for (int index = 1; index < 4; index++)
        {
            byte member = Control.teamSetup[index * 2];
            byte look = Control.teamSetup[index * 2 + 1];
            if (member != -1)
            {
                ListNode spawn = findSpawnPoint(ally);
                unitArr[index] = new Unit(spawn.x >> 10, spawn.y >> 10, look, ally);
                unitArr[index].slotIndex = index;
            }
            // Only the first pass (slot 1) spawns an ally, so slots 2 and 3 spawn as enemies at
            // enemy spawn points.
            ally = false;
        }
        ListNode spawn = findSpawnPoint(true);
        unitArr[0] = player = new Unit((byte)0, spawn.x >> 10, spawn.y >> 10, allyUnits, Control.teamSetup[1]);
        player.look = Control.playerLook;
        player.slotIndex = 0;
        for (int index = 0; index < 4; index++)
        {
            Unit unit = unitArr[index];
            if (unit != null)
            {
                if (index < 2)
                {
                    unit.partner = unitArr[(index + 1) % 2];
                    unit.homeGoal = unitArr[2];
                    unit.altGoal = unitArr[3];
                }
                else
                {
                    unit.partner = unitArr[(index + 1) % 2 + 2];
                    unit.homeGoal = unitArr[0];
                    unit.altGoal = unitArr[1];
                }
            }
        }
        // Goals are set in a second pass, after every slot's partner and goal fields have been
        // filled.
        for (int index = 1; index < 4; index++)
        {
            if (unitArr[index] != null)
            {
                unitArr[index].setGoal(null);
            }
        }
        if (Control.gameType == 2)
        {
            int pointCount = pointList.number;
            pointOwners = new byte[pointCount];
            pointObjects = new LevelData[pointCount];
            captureCountdowns = new short[pointCount][2];
            // Walks pointList in order, so pointObjects[i].pointIndex equals the index i used in
            // pointOwners and captureCountdowns.
            ListNode node = pointList.next;
            int index = 0;
            while (node != null)
            {
                ListNode point = (ListNode)node.data;
                node = node.next;
                pointObjects[index] = LevelData.spawn(this, 1, point.x, point.y);
                pointObjects[index].pointIndex = (byte)index;
                index++;
            }
            for (int pointIndex = 0; pointIndex < pointCount; pointIndex++)
            {
                pointOwners[pointIndex] = -1;
                captureCountdowns[pointIndex][0] = 1000;
                captureCountdowns[pointIndex][1] = 1000;
            }
        }
        else if (Control.gameType == 1)
        {
            // Bases go to random spawn points of each side; flags go to the fixed flag spots found
            // while loading, one per team and on different layers.
            ListNode allySpot = findSpawnPoint(true);
            allyBase = LevelData.spawn(this, 0, allySpot.x, allySpot.y);
            ListNode enemySpot = findSpawnPoint(false);
            enemyBase = LevelData.spawn(this, 0, enemySpot.x, enemySpot.y);
            ListNode allySpotFlag = this.allyFlagSpot;
            allyFlag = LevelData.spawn(this, 2, allySpotFlag.x, allySpotFlag.y);
            allyFlag.team = 0;
            allyFlag.layer = 3;
            ListNode enemySpotFlag = this.enemyFlagSpot;
            enemyFlag = LevelData.spawn(this, 2, enemySpotFlag.x, enemySpotFlag.y);
            enemyFlag.team = 1;
            enemyFlag.layer = 2;
        }
        // Places the camera on the new player before ready is set.
        updateCamera();
        ready = true;
    }

    /**
     * In mode 1 a spawn spot only joins the team's spawn list used by findSpawnPoint, and may get
     * a base object. In other modes only team 0 slot 0 acts: it creates the player with the chosen
     * character, look and lives.
     */
    public void onSpawn(byte team, byte slot, ListNode spot, boolean spawnBase)
    {
        if (mode == 1)
        {
            if (team == 0)
            {
                allySpawns.insert(spot, null);
            }
            else
            {
                enemySpawns.insert(spot, null);
            }
            if (spawnBase)
            {
                LevelData.spawn(this, 0, spot.x, spot.y);
            }
            return;
        }
        if (team == 0 && slot == 0)
        {
            player = new Unit((byte)0, spot.x >> 10, spot.y >> 10, allyUnits, (byte)Control.playerCharacter);
            player.look = Control.playerLook;
            player.lives = Control.lives;
            // The camera moves onto the new player first, so the buffer is redrawn for the new
            // scroll position.
            updateCamera();
            redrawAllColumns();
        }
    }

    /**
     * Handles a list of drop indices from the last entry to the first; each index selects a code
     * and argument from dropCodes and dropArgs. Codes -1 and 0 do nothing, 12 fires four shots, 14
     * places a 300-hp team-1 object, and any other code creates a pickup at the given position.
     */
    public void spawnDrops(byte[] drops, int x, int y, boolean scatter, ListNode source)
    {
        if (drops != null)
        {
            for (int index = drops.length - 1; index >= 0; index--)
            {
                byte drop = drops[index];
                byte code = dropCodes[drop];
                byte arg = dropArgs[drop];
                switch (code)
                {
                    case -1:
                    case 0:
                    {
                        break;
                    }
                    case 12:
                    {
                        // Four shots of kind 7 start 98304 units (6 tiles) left of cameraMinX, one
                        // row above the ground there. Each step moves x left by 90000/(step+1),
                        // i.e. 90000, 45000, 30000 and 22500, and adds a quarter screen height to
                        // y.
                        int stepY = (screenHeight << 10) / 4;
                        int dropX = cameraMinX - 98304;
                        // x / 16384 is the tile column; Math.max keeps the index at 0 when the
                        // start lies left of the map.
                        int dropY = (LevelData.groundLevels[Math.max(0, dropX / 16384)] + 1) * 16384;
                        int spread = 90000;
                        for (int step = 0; step < 4; step++)
                        {
                            dropX -= spread / (step + 1);
                            dropY += stepY;
                            LevelData.fireShot(null, this, (byte)7, dropX >> 10, dropY >> 10, 0);
                        }
                        dropDelay = 4;
                        break;
                    }
                    case 14:
                    {
                        LevelData item = new LevelData();
                        item.place((byte)11, x >> 10, y >> 10, 25, 18, false);
                        item.maxHp = 300;
                        item.hp = 300;
                        item.image = Sprite.cache[63];
                        item.layer = 2;
                        // Joining the enemies list is what lets update tick the object and paint
                        // draw it.
                        item.lane = enemies;
                        item.lane.insert(item, null);
                        item.solid = false;
                        item.team = 1;
                        break;
                    }
                    default:
                    {
                        // A scattered pickup gets random values for its two motion arguments;
                        // otherwise both are 0. Either way it records the node it came from.
                        if (scatter)
                        {
                            LevelData scattered = new LevelData(x >> 10, y >> 10, LevelData.random(4), 5 + LevelData.randomSigned(3), code, arg);
                            scattered.source = source;
                        }
                        else
                        {
                            LevelData placed = new LevelData(x >> 10, y >> 10, 0, 0, code, arg);
                            placed.source = source;
                        }
                        break;
                    }
                }
            }
        }
    }

    public void attachObject(ListNode node, byte kind, short value)
    {
        node.attached = new LevelData(node, kind, value);
    }

    /**
     * Spawns wave.quantity units for the wave in slot group and adds one to origin.counter per
     * unit, which releaseEvent later counts down. With atOrigin the units start at the origin;
     * otherwise they start on the ground just outside the camera edge. Unit type 3 and up joins
     * the hostile or allied list, type 2 becomes the escort, and lower types become the sidekick.
     */
    public void spawnWaveUnits(ListNode origin, byte group, boolean atOrigin)
    {
        ListNode wave = waveArr[group];
        int originX = origin.x;
        int originY = origin.y;
        for (int index = 0; index < wave.quantity; index++)
        {
            // Every spawned unit adds a reference to its origin, which releaseEvent later counts
            // down.
            origin.counter++;
            int spawnAtX = originX;
            int spawnAtY = originY;
            if (!atOrigin)
            {
                // cameraMinX and cameraMaxX are equal only before updateCamera has first run,
                // since it sets them more than 40000 units apart.
                if (cameraMinX == cameraMaxX)
                {
                    updateCamera();
                }
                // Low four bits of the wave flags: 0 spawns at the left edge, 1 at the right, 2
                // picks a side at random.
                int side = wave.flags & 15;
                if (side == 2)
                {
                    // randomSigned can return a negative value; the sign is dropped below, so 0
                    // means left and any other result means right.
                    side = LevelData.randomSigned(2);
                }
                if (side < 0)
                {
                    side = -side;
                }
                int edgeX;
                int direction;
                if (side == 0)
                {
                    edgeX = cameraMinX;
                    direction = -1;
                }
                else
                {
                    edgeX = cameraMaxX;
                    direction = 1;
                }
                // One column beyond the chosen edge, e.g. cameraMinX 200000 gives column 12 and
                // then 11. The range 1 to mapColumns-3 keeps groundLevels indexing inside the map.
                int column = edgeX / 16384 + direction;
                if (column < 1)
                {
                    column = 1;
                }
                if (column >= mapColumns - 2)
                {
                    column = mapColumns - 3;
                }
                int row = LevelData.groundLevels[column] + 1;
                // x is jittered by randomSigned(2048) around the column; y is one row above that
                // column's ground plus 10240 (10 px).
                spawnAtX = column * 16384 + LevelData.randomSigned(2048);
                spawnAtY = row * 16384 + 10240;
            }
            // Keeps every spawn 24576 units (1.5 tiles) away from both ends of the world.
            if (spawnAtX < 24576)
            {
                spawnAtX = 24576;
            }
            if (spawnAtX + 24576 >= LevelData.worldWidth)
            {
                spawnAtX = LevelData.worldWidth - 24577;
            }
            Unit unit;
            if (wave.unitType >= 3)
            {
                unit = new Unit(origin, wave, wave.unitType, (byte)wave.number, spawnAtX, spawnAtY, wave.hostile ? enemyUnits : allyUnits);
            }
            else if (wave.unitType == 2)
            {
                unit = new Unit(spawnAtX >> 10, spawnAtY >> 10, (byte)3, !wave.hostile);
                escort = unit;
                escort.aiMode = 2;
            }
            else
            {
                unit = new Unit(spawnAtX >> 10, spawnAtY >> 10, partnerLooks[Control.playerCharacter], !wave.hostile);
                sidekick = unit;
            }
            // Team follows the wave's hostile flag whatever the constructor set.
            unit.team = wave.hostile ? (byte)1 : (byte)0;
        }
    }

    /**
     * Clears both slow-downs, so update advances all clocks by the full step again.
     */
    public void endPowerUp()
    {
        alliesSlowed = false;
        enemiesSlowed = false;
        powerUpTeam = -1;
    }

    /**
     * Leaves the level: the current screen's draw state is set to 1, the repaint is forced through
     * and the thread sleeps 400 ms. The screen switch itself happens in the next update, which
     * sees transitionPending.
     */
    public void exitGame(boolean toMenu)
    {
        returnToMenu = toMenu;
        GameScreen.activeScreen = null;
        Control.canvas.currentScreen.drawState = 1;
        transitionPending = true;
        Control.canvas.repaint();
        Control.canvas.serviceRepaints();
        try
        {
            Thread.sleep(400L);
        }
        catch (Exception ex) {}
    }

    /**
     * State 2 with stateStartTime set to now makes update wait 3000 ms of gameTime, or a key,
     * before play starts.
     */
    public void showResults()
    {
        state = 2;
        GameCanvas.keyState = 0;
        Control.stateStartTime = gameTime;
    }

    /**
     * Game over: no lives are left, so the end message is shown and a key leads to the menu.
     */
    public void gameOver()
    {
        // Already showing the end message, so nothing changes.
        if (state != 3)
        {
            showEnd();
        }
    }

    /**
     * State 3 shows message 232; update waits for any key, adds levelScore to totalScore and exits
     * to the menu.
     */
    public void showEnd()
    {
        state = 3;
        GameCanvas.keyState = 0;
    }

    /**
     * Pausing saves the current state and switches to state 0 with the pause menu; resuming
     * restores the saved state and marks the HUD for redraw. Clearing keyState first keeps the
     * pause key from acting again.
     */
    public void togglePause()
    {
        GameCanvas.keyState = 0;
        if (paused)
        {
            Unit.hudDirty = true;
            state = savedState;
        }
        else
        {
            savedState = state;
            state = 0;
            openMenu(MENU_PAUSE, false);
        }
        paused = !paused;
    }

    /**
     * One 40-ms game step. Order: handle a pending transition, wait-for-key and draw-state guards,
     * pause and results menus, clocks and power-ups, the mode-1 match end check, queued and
     * released events, drop timers, triggers, dialogue, then ticking every sprite list and the
     * camera.
     */
    public void update()
    {
        // Runs the frame after exitGame. exitPending picks finishing the game (mode 1) or the next
        // level; otherwise a Control(2) screen is shown and, when returnToMenu is set, results are
        // recorded first.
        if (transitionPending)
        {
            GameCanvas.keyState = 0;
            if (exitPending)
            {
                if (mode == 1)
                {
                    Control next = new Control((byte)2);
                    Control.canvas.currentScreen = next;
                    next.finishGame(true);
                }
                else
                {
                    Control.levelNumber++;
                    Control.canvas.currentScreen = new Control((byte)1);
                }
                exitPending = false;
            }
            else
            {
                Control.canvas.currentScreen = new Control((byte)2);
                if (GameScreen.returnToMenu)
                {
                    LevelData.recordResults(this);
                    finishGame(mode == 1);
                }
            }
            transitionPending = false;
            return;
        }
        Control.beginFrame();
        if (super.waitingForKey)
        {
            if (GameCanvas.keyState != 0)
            {
                GameCanvas.keyState = 0;
                super.waitingForKey = false;
            }
            return;
        }
        if (super.drawState == 0)
        {
            return;
        }
        // Time advances by a fixed 40 ms per call, not by measured time; the slowed side gets 40/3
        // = 13 ms.
        int step = 40;
        int slowStep = step / 3;
        gameTime += step;
        // Nonzero only while the player is alive in state 1; state 5 forces it on below so the
        // world keeps moving behind the results.
        int running = !playerDead && state == 1 ? 1 : 0;
        if (paused)
        {
            updateMenu();
            return;
        }
        // State 4 comes from startLevel and is handled once: results are recorded and the results
        // menu opens. State 5 then lets the world run 2000 ms, with keys cleared, before the menu
        // takes input.
        if (state == 4)
        {
            state = 5;
            openMenu(MENU_RESULTS, false);
            LevelData.recordResults(this);
            pauseStartTime = gameTime;
        }
        if (state == 5)
        {
            running = 1;
            if (gameTime - pauseStartTime > 2000L)
            {
                updateMenu();
                return;
            }
            GameCanvas.keyState = 0;
        }
        // Key bit 128 toggles pause in every state except the two message states 2 and 3.
        if (state != 3 && state != 2 &&
            (GameCanvas.keyState & 128) != 0)
        {
            togglePause();
            return;
        }
        if (running == 0)
        {
            int keys = GameCanvas.keyState;
            switch (state)
            {
                case 2:
                {
                    // Stays in state 2 until more than 3000 ms of gameTime have passed or a key is
                    // down, e.g. with stateStartTime 0 the first frame past it is gameTime 3040.
                    if (gameTime - Control.stateStartTime <= 3000L && keys == 0)
                    {
                        break;
                    }
                    state = 1;
                    GameCanvas.keyState = 0;
                    break;
                }
                case 3:
                {
                    if (keys != 0)
                    {
                        GameCanvas.keyState = 0;
                        LevelData.totalScore += LevelData.levelScore;
                        exitGame(true);
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        this.running = running != 0;
        int tickDue = 0;
        // At most one tick per 50 ms of nowMs. While slowed, nowMs grows 13 per frame, so a tick
        // comes every 4th frame (13, 26, 39, 52) and a full gauge of 255 lasts 51 ticks, about 204
        // frames.
        if (nowMs - lastStepTime > 50L)
        {
            tickDue = 1;
            lastStepTime = nowMs;
        }
        // powerGauge and rivalPowerGauge are capped at 255 before any drain.
        if (powerGauge > 255)
        {
            powerGauge = 255;
        }
        if (rivalPowerGauge > 255)
        {
            rivalPowerGauge = 255;
        }
        // During a power-up the clocks advance at a third of the speed for the slowed side: nowMs
        // and one of the two team clocks.
        if (enemiesSlowed)
        {
            nowMs += slowStep;
            allyClock += step;
            enemyClock += slowStep;
            if (tickDue != 0)
            {
                powerGauge -= 5;
                if (powerGauge <= 0)
                {
                    powerGauge = 0;
                    endPowerUp();
                }
            }
            updateEffects(true);
        }
        else if (alliesSlowed)
        {
            nowMs += slowStep;
            allyClock += slowStep;
            enemyClock += step;
            if (tickDue != 0)
            {
                rivalPowerGauge -= 5;
                if (rivalPowerGauge <= 0)
                {
                    rivalPowerGauge = 0;
                    endPowerUp();
                }
            }
            updateEffects(true);
        }
        else
        {
            nowMs += step;
            allyClock += step;
            enemyClock += step;
        }
        // Each game type records the team currently ahead in lastWinner, then ends the match when
        // a limit is met; a clock at 0 ends any type.
        if (mode == 1 && state == 1)
        {
            int matchOver = 0;
            if (timeRemaining == 0L)
            {
                matchOver = 1;
            }
            switch (Control.gameType)
            {
                case 0:
                {
                    // The comparison is strict, so a tie counts for team 1; with a limit of 10,
                    // scores of 10 to 3 end the match.
                    lastWinner = playerKills > enemyKills ? (byte)0 : (byte)1;
                    int limit = killLimits[Control.ruleIndex];
                    // a limit of -1 means the match is not decided by kills
                    if (playerKills < limit && enemyKills < limit || limit == -1)
                    {
                        break;
                    }
                    matchOver = 1;
                    break;
                }
                case 1:
                {
                    lastWinner = allyCaptures > enemyCaptures ? (byte)0 : (byte)1;
                    int limit = captureLimits[Control.ruleIndex];
                    if (allyCaptures < limit && enemyCaptures < limit || limit == -1)
                    {
                        break;
                    }
                    matchOver = 1;
                    break;
                }
                // Both pools are clamped at 0 by applyPointDamage, so the match ends when either
                // pool reaches exactly 0.
                case 2:
                {
                    lastWinner = playerHealthLeft < enemyHealthLeft ? (byte)0 : (byte)1;
                    if (playerHealthLeft != 0 && enemyHealthLeft != 0)
                    {
                        break;
                    }
                    matchOver = 1;
                    break;
                }
                default:
                {
                    break;
                }
            }
            if (matchOver != 0)
            {
                startLevel();
                GameCanvas.keyState = 0;
            }
        }
        // The winner banner is cleared 3000 ms of elapsedTime after it was shown.
        if (shownWinner != -1 && elapsedTime - winnerShownTime > 3000L)
        {
            shownWinner = -1;
        }
        // Drop timers and the prop, shot and effect lists advance only while running or in state
        // 3; otherwise frameDelta stays 0 and they hold still.
        frameDelta = 0;
        if (running != 0 || state == 3)
        {
            frameDelta = step;
        }
        // Both lists are copied and cleared before firing, so points or events queued by a fire()
        // call wait for the next frame. Each copy is fired from its last entry to its first.
        ListNode[] queued = queuedPoints.toArray();
        queuedPoints.clear();
        ListNode[] released = releasedEvents.toArray();
        releasedEvents.clear();
        if (queued != null)
        {
            for (int index = queued.length - 1; index >= 0; index--)
            {
                queued[index].fire();
            }
        }
        if (released != null)
        {
            for (int index = released.length - 1; index >= 0; index--)
            {
                released[index].fire();
            }
        }
        // Each drop point counts its timer down by frameDelta; on expiry it puts one of its drop
        // codes, picked at random, into the shared one-entry dropBuffer and scatters it, then sets
        // its counter to 1.
        for (ListNode node = dropPoints.next; node != null; node = node.next)
        {
            ListNode drop = (ListNode)node.data;
            if (drop.timer > 0)
            {
                drop.timer -= frameDelta;
                if (drop.timer <= 0)
                {
                    ListNode.dropBuffer[0] = drop.drops[LevelData.random(drop.drops.length)];
                    spawnDrops(ListNode.dropBuffer, drop.x, drop.y, true, drop);
                    drop.counter = 1;
                }
            }
        }
        if (this.player != null)
        {
            // Trigger tests use this one reference point against each entry's box.
            int playerX = this.player.posX + (this.player.height >> 1);
            int playerY = this.player.posY;
            ListNode nextNode;
            // triggerList is kept sorted by minX, so the walk stops at the first non-zone entry
            // still right of the player. Zone entries (kind 1) fire only when the player is inside
            // their box.
            for (ListNode node = triggerList.next; node != null; node = nextNode)
            {
                ListNode spot = (ListNode)node.data;
                nextNode = node.next;
                if (spot.minX < playerX)
                {
                    if ((spot.flags & 15) == 1)
                    {
                        if (playerX <= spot.maxX && playerY >= spot.minY &&
                            playerY <= spot.maxY)
                        {
                            triggerList.remove(node);
                            spot.fire();
                            // A zone with quantity 2, or with quantity 0 and unitType -2, is
                            // tracked in insideZones so that leaving it later releases its event
                            // slot.
                            if (spot.quantity == 0 && spot.unitType == -2 ||
                                spot.quantity == 2)
                            {
                                insideZones.insert(spot, null);
                            }
                        }
                    }
                    else
                    {
                        triggerList.remove(node);
                        spot.fire();
                    }
                }
                else if ((spot.flags & 15) != 1)
                {
                    break;
                }
            }
            ListNode nextHit;
            // Leaving a tracked zone's box releases its slot event once; setting slot to -1 blocks
            // a second release.
            for (ListNode node = insideZones.next; node != null; node = nextHit)
            {
                ListNode zone = (ListNode)node.data;
                nextHit = node.next;
                if (playerX < zone.minX || playerX > zone.maxX ||
                    playerY < zone.minY || playerY > zone.maxY)
                {
                    insideZones.remove(node);
                    if (zone.slot >= 0)
                    {
                        releaseEvent(zone.slot);
                    }
                    zone.slot = -1;
                }
            }
        }
        if (state == 1)
        {
            // The first frame in which the player unit reports dead switches the screen to the
            // death path and freezes the unit in place.
            if (introDone)
            {
                if (this.player != null && this.player.dead)
                {
                    playerDead = true;
                    introDone = false;
                    this.player.controllable = false;
                    this.player.speedX = 0;
                    this.player.speedY = 0;
                    this.player.stateTime = 0L;
                    this.player.stop();
                }
            }
            else
            {
                // Dialogue paging: key bit 8192 skips the rest of the message and bit 32 turns a
                // page. After the last page, nextTextPage loads the next segment or reports that
                // none is left, and the message's event slot is then released.
                if (playerDead && messageShowing)
                {
                    panelHeight = 38;
                    if (panelHeight == 38)
                    {
                        messageIdle = false;
                        boolean pageDone = false;
                        if ((GameCanvas.keyState & 8192) != 0)
                        {
                            pageDone = true;
                            GameCanvas.keyState = 0;
                            pageCount = 0;
                        }
                        if ((GameCanvas.keyState & 32) != 0)
                        {
                            GameCanvas.keyState = 0;
                            textPageIndex++;
                            if (textPageIndex == pageCount)
                            {
                                pageDone = nextTextPage();
                            }
                        }
                        if (pageDone)
                        {
                            pageCount = 0;
                            releaseEvent(messageSlot);
                            messageSlot = -1;
                            panelHeight--;
                        }
                    }
                    else if ((GameCanvas.keyState & 8192) != 0)
                    {
                        GameCanvas.keyState = 0;
                        panelHeight = 38;
                    }
                    else
                    {
                        panelHeight++;
                    }
                }
                if (!playerDead || active)
                {
                    if (active)
                    {
                        panelHeight = 0;
                    }
                    if (messageShowing)
                    {
                        panelHeight = 0;
                        if (panelHeight == 0)
                        {
                            messageShowing = false;
                        }
                        else if ((GameCanvas.keyState & 8192) != 0)
                        {
                            GameCanvas.keyState = 0;
                            panelHeight = 0;
                        }
                        else
                        {
                            panelHeight--;
                        }
                        messageIdle = true;
                    }
                }
            }
        }
        if (!playerDead && !introDone && state == 1)
        {
            elapsedTime += step;
            if (timeRemaining != -1L)
            {
                timeRemaining -= step;
                if (timeRemaining <= 0L)
                {
                    timeRemaining = 0L;
                }
            }
        }
        // Each toggle takes more than 150 ms of nowMs and uses one count, so blinkCount 6 gives
        // three on-off flashes over about a second, ending off.
        if (blinkCount > 0 && nowMs - blinkTimer > 150L)
        {
            blinkTimer = nowMs;
            blinkOn = !blinkOn;
            blinkCount--;
            if (blinkCount == 0)
            {
                blinkOn = false;
            }
        }
        // Stages 0 and 1 scroll bgOffset left by 2 px every 25 ms and wrap it by the hero sprite
        // width, keeping it between minus that width and 0.
        switch (stage)
        {
            case 0:
            case 1:
            {
                if (Sprite.heroSprite != null &&
                    nowMs - bgScrollTime > 25L)
                {
                    bgScrollTime = nowMs;
                    bgOffset -= 2;
                    if (bgOffset < -Sprite.heroSprite.width)
                    {
                        bgOffset += Sprite.heroSprite.width;
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // Unit, enemy, objective and boss-arm lists tick every frame; props, shots and effects
        // only while running or in state 3; enemy shots stop during either slow-down.
        tickSprites(allyUnits);
        tickSprites(enemyUnits);
        tickSprites(enemies);
        tickSprites(objectiveList);
        tickSprites(bossArmsList);
        if (running != 0 || state == 3)
        {
            tickSprites(propList);
            tickSprites(shots);
            tickSprites(effects);
        }
        if (!enemiesSlowed && !alliesSlowed)
        {
            tickSprites(enemyShots);
        }
        activateUnits(allyUnits);
        activateUnits(enemyUnits);
        // Sprites waiting to be finished are completed once and the list is emptied, so each is
        // finished only in the frame after it was queued.
        ListNode pendingNode = pendingSprites.next;
        while (pendingNode != null)
        {
            ((LevelData)pendingNode.data).finish();
            pendingNode = pendingNode.next;
        }
        pendingSprites.clear();
        updateCamera();
        // On the first frame only, the track 1 + stage starts.
        if (firstTick)
        {
            Sprite.playMusic(1 + stage);
            if (stage == 2)
            {
                for (int index = 0; index < 0; index++)
                {
                    LevelData.spawnAmbient(this, 0);
                }
            }
            else if (stage == 1)
            {
                for (int index = 0; index < 0; index++)
                {
                    LevelData.spawnAmbient(this, 1);
                }
            }
            firstTick = false;
        }
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss once an hour is reached, e.g. 3725000 gives 1 h, 62
     * total minutes reduced to 2, and 3725 - 3720 = 5 s, so "1:02:05". Minutes are not padded
     * without hours: 65000 gives "1:05".
     */
    public String formatTime(long millis)
    {
        long seconds = millis / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        minutes -= hours * 60L;
        seconds -= (hours * 60L + minutes) * 60L;
        String string = "";
        if (hours > 0L)
        {
            string = new StringBuffer().append(new StringBuffer()
                .append(string).append("").toString())
                .append(hours).append(":").toString();
            if (minutes < 10L)
            {
                string = new StringBuffer().append(string).append("").append("0").toString();
            }
        }
        string = new StringBuffer().append(string).append("").append(minutes).append(":").toString();
        if (seconds < 10L)
        {
            string = new StringBuffer().append(string).append("").append("0").toString();
        }
        string = new StringBuffer().append(string).append("").append(seconds).toString();
        return string;
    }

    public void tickSprites(ListNode list)
    {
        ListNode node = list.next;
        while (node != null)
        {
            ((LevelData)node.data).update();
            node = node.next;
        }
    }

    public void activateUnits(ListNode list)
    {
        ListNode node = list.next;
        while (node != null)
        {
            Unit unit = (Unit)node.data;
            node = node.next;
            unit.active = true;
        }
    }

    /**
     * Loads the next segment of pendingText into wrapped lines and returns true when none is left.
     * A segment runs up to the next '$' found from index 1: character 1 picks the speaker ('0' the
     * player's character, '1' speaker 0, anything else the partner) and the text starts at index
     * 2. For example "$0Hi %U$1Ok" yields "Hi " plus the player name, and leaves "$1Ok" pending.
     */
    public boolean nextTextPage()
    {
        if (pendingText == null || pendingText.length() == 0)
        {
            pageCount = 0;
            textPageIndex = 0;
            textLines = null;
            return true;
        }
        String text = pendingText;
        int length = text.length();
        int indexOf = text.indexOf("$", 1);
        if (indexOf != -1)
        {
            length = indexOf;
        }
        char charAt = text.charAt(1);
        if (charAt == '0')
        {
            speaker = speakerIds[Control.playerCharacter];
        }
        else if (charAt == '1')
        {
            speaker = 0;
        }
        else
        {
            speaker = speakerIds[partnerLooks[Control.playerCharacter]];
        }
        String string = text.substring(2, length);
        pendingText = pendingText.substring(length, pendingText.length());
        string = ListNode.replaceText(string, "%U", playerName(false));
        string = ListNode.replaceText(string, "%B", ListNode.getText(238));
        textLines = ListNode.wrap(string, screenWidth - 40, Control.font);
        // Pages hold 34/fontHeight lines, and pageCount rounds up, e.g. a 12-px font gives 2 lines
        // per page, so 5 lines need 3 pages.
        linesPerPage = 34 / Control.font.getHeight();
        pageCount = textLines.length / linesPerPage;
        if (textLines.length % linesPerPage != 0)
        {
            pageCount++;
        }
        textPageIndex = 0;
        return false;
    }

    /**
     * Redraws bufferColumns+1 columns starting one left of the first visible column, e.g. scrollX
     * -100 starts at column 100/16 - 1 = 5.
     */
    public void redrawAllColumns()
    {
        int column = -scrollX / 16 - 1;
        int drawn = 0;
        while (drawn <= Control.bufferColumns)
        {
            drawColumn(column);
            drawn++;
            column++;
        }
    }

    /**
     * Renders one map column into the wrapping buffer at slot column % bufferColumns, e.g. column
     * 37 with 16 slots lands at x 80. Drawing order is sky, far layer, stage-2 fill tiles, near
     * layer, then map tiles from the bottom row upward; columns outside the map are skipped.
     */
    public void drawColumn(int column)
    {
        if (column < 0 || column >= mapColumns)
        {
            return;
        }
        int bufferX = column % Control.bufferColumns * 16;
        Image fill = Control.fillImage;
        Graphics buffer = Control.bufferGraphics;
        int height = Control.bufferImage.getHeight();
        // The clip keeps every layer drawn below inside this 16-px slot, so wide layer images can
        // be drawn whole.
        buffer.setClip(bufferX, 0, 16, height);
        buffer.setColor(Sprite.skyColor);
        byte groundRows = Sprite.groundRows;
        int groundHeight = groundRows * 16;
        if (Sprite.farLayer != null)
        {
            int layerY = height - Sprite.farLayer.height - groundHeight - 16;
            int layerWidth = Sprite.farLayer.width;
            buffer.fillRect(bufferX, 0, 16, layerY + 16);
            int layerX = -(column / layerWidth) * layerWidth;
            int repeat = 0;
            while (repeat < 12)
            {
                Sprite.farLayer.drawFrame(buffer, layerX, layerY);
                repeat++;
                layerX += layerWidth;
            }
        }
        // fillY is the top of the map area; in stage 2 the fill tile repeats upward from there to
        // the buffer top.
        int fillY = height - (mapRows + 1 + groundRows) * 16;
        if (stage == 2)
        {
            for (; fillY >= 0; fillY -= 16)
            {
                tileImagesArr[0].drawFrame(buffer, bufferX, fillY);
            }
        }
        if (Sprite.nearLayer != null)
        {
            int layerY = height - groundHeight - 16 - Sprite.nearLayer.height + LevelData.groundOffsets[stage];
            int layerWidth = Sprite.nearLayer.width;
            int layerX = -(column / layerWidth) * layerWidth;
            int repeat = 0;
            while (repeat < 12)
            {
                Sprite.nearLayer.drawFrame(buffer, layerX, layerY);
                repeat++;
                layerX += layerWidth;
            }
        }
        // Row 0 is drawn lowest, just above the ground rows, and each later row 16 px higher,
        // matching the flipped order loadLevel stores.
        int tileY = height - 16 - groundHeight;
        int fillHeight = fill.getHeight();
        buffer.setFont(Control.font);
        for (int row = 0; row < mapRows; row++)
        {
            byte tile;
            if ((tile = tileMap[column][row]) != -1)
            {
                tileImagesArr[tile].drawComposite(buffer, bufferX, tileY);
            }
            // In stage 3 a top-row tile of 6 or 7 gets fillImage repeated upward from it to the
            // buffer top.
            if (row == mapRows - 1)
            {
                if (stage == 3 && (tile == 6 || tile == 7))
                {
                    for (int imageY = tileY - fillHeight; imageY > -fillHeight;
                         imageY -= fillHeight)
                    {
                        buffer.drawImage(fill, bufferX, imageY, 20);
                    }
                }
            }
            tileY -= 16;
        }
    }

    /**
     * Draws the buffer, then sprite lists back to front, the HUD, the power and energy bars, the
     * dialogue panel, overlays and the state message. Nothing is drawn until a player exists.
     */
    public void paint(Graphics graphics)
    {
        if (transitionPending)
        {
            super.paint(graphics);
            return;
        }
        if (super.waitingForKey)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, super.viewWidth, super.viewHeight);
            if (Control.showPrompt)
            {
                Sprite prompt = Sprite.cache[Sprite.SPR_ARROW_MENU][0];
                prompt.drawFrame(graphics, super.viewWidth - prompt.width >> 1, super.viewHeight - prompt.height >> 1);
            }
            return;
        }
        if (super.drawState == 0)
        {
            return;
        }
        if (player == null)
        {
            return;
        }
        graphics.setClip(0, 34, GameCanvas.screenWidth,
            GameCanvas.screenHeight - 34);
        // Aligns the buffer bottom with the screen bottom, then applies vertical scroll, raises it
        // by panelHeight so the dialogue panel does not cover the ground, and lowers it by the
        // ground rows.
        int bufferY = screenHeight - Control.bufferImage.getHeight() - scrollY - panelHeight;
        bufferY += 16 * Sprite.groundRows;
        // The buffer wraps, so it is drawn in two pieces. With scrollX -100 and 16 slots of a
        // 256-px buffer: firstColumn 6, columnOffset 4, bufferStart 96, split 256 - 4 - 96 = 156.
        // The first draw shows buffer pixels 100 to 255 at screen 0 to 155, the second the wrapped
        // start from screen 156.
        int firstColumn = -scrollX / 16;
        int columnOffset = -scrollX - firstColumn * 16;
        int bufferStart = firstColumn % Control.bufferColumns * 16;
        int width = Control.bufferImage.getWidth();
        int split = width - columnOffset;
        split -= bufferStart;
        graphics.setClip(0, 34, Math.min(split, GameCanvas.screenWidth), super.viewHeight);
        graphics.drawImage(Control.bufferImage, -columnOffset - bufferStart, bufferY, 20);
        graphics.setClip(split, 34, Math.min(super.viewWidth - split,
            GameCanvas.screenWidth - split), super.viewHeight);
        graphics.drawImage(Control.bufferImage, split, bufferY, 20);
        graphics.setClip(0, 34, super.viewWidth, super.viewHeight);
        // Any gap above the buffer is filled with sky colour.
        if (bufferY > 0)
        {
            graphics.setColor(Sprite.skyColor);
            graphics.fillRect(0, 0, screenWidth, bufferY);
        }
        if (enemiesSlowed || alliesSlowed)
        {
            drawEffects(graphics);
        }
        drawSprites(graphics, enemyShots);
        drawSprites(graphics, objectiveList);
        if (bossLeftArm != null && bossLeftArm.hp != -2)
        {
            bossLeftArm.draw(graphics, scrollX,
                -scrollY - panelHeight);
        }
        drawSprites(graphics, propList);
        drawSprites(graphics, enemyUnits);
        if (bossRightArm != null && bossRightArm.hp != -2)
        {
            bossRightArm.draw(graphics, scrollX,
                -scrollY - panelHeight);
        }
        drawSprites(graphics, allyUnits);
        drawSprites(graphics, enemies);
        drawSprites(graphics, shots);
        drawSprites(graphics, effects);
        paintHud(graphics);
        // Outside mode 1, the HUD has a 39-px power bar and, when maxEnergy is positive, an energy
        // bar filling the rest of the bottom row.
        if (mode != 1)
        {
            graphics.setColor(-16777216);
            graphics.drawRect(12, screenHeight - 3 - 4, 40, 4);
            graphics.setColor(-1);
            graphics.fillRect(13, screenHeight - 3 - 4 + 1, 39, 3);
            graphics.setColor(powerGauge < 100 ? -43657 : -16776961);
            // powerGauge ranges 0 to 255 and is scaled onto a 39-px bar. It is drawn in the
            // low-health colour below 100.
            graphics.fillRect(13, screenHeight - 3 - 4 + 1, powerGauge * 39 / 255, 3);
            Sprite.cache[18][0].drawFrame(graphics, 7, screenHeight - 4 - 4);
            if (maxEnergy > 0)
            {
                int barX = Sprite.cache[18][0].width + 7 + 40 + 5;
                int barY = screenHeight - 4 - 4;
                int barWidth = screenWidth - 2 - Sprite.cache[92][0].width - barX;
                graphics.setColor(0, 0, 0);
                graphics.drawRect(barX, barY, barWidth, 6);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(barX + 1, barY + 1, barWidth - 1, 5);
                barWidth--;
                // Filled width is barWidth*energy/maxEnergy rounded down, e.g. width 60, energy
                // 30, max 100: (60*30 << 8)/100 = 4608, >> 8 = 18 px.
                int filled = (barWidth * energy << 8) / maxEnergy >> 8;
                graphics.setColor(204, 34, 153);
                graphics.fillRect(barX + 1, barY + 1, filled, 5);
            }
        }
        if (messageShowing)
        {
            graphics.setColor(-16777216);
            graphics.fillRect(0, screenHeight - panelHeight, screenWidth, 2);
            graphics.setColor(-2434342);
            graphics.fillRect(0, screenHeight - panelHeight + 2, screenWidth, panelHeight - 2);
            if (messageIdle)
            {
                if (panelHeight > 6)
                {
                }
            }
            else
            {
                // Speaker 0 gives portrait 1, which the random pick turns into 0 or 1; both then
                // become portrait 8. Speaker s of 1 or more uses portrait s - 1, e.g. speaker 3
                // draws cache entry 41.
                int portrait = 1 + speaker;
                if (portrait == 1)
                {
                    portrait = LevelData.randomSigned(5) == 1 ? 0 : 1;
                }
                if (portrait <= 1)
                {
                    portrait = 8;
                }
                else
                {
                    portrait -= 2;
                }
                int boxY = screenHeight - panelHeight + 4;
                int boxX = 2;
                Sprite face = Sprite.cache[39 + portrait][0];
                graphics.setColor(121, 64, 141);
                graphics.fillRect(boxX, boxY, 32, 32);
                graphics.setColor(0);
                graphics.drawRect(boxX, boxY, 32, 32);
                face.drawFrame(graphics, boxX + (32 - face.width >> 1) + 1, boxY + (32 - face.height >> 1));
                // Draws only the current page's lines, then each soft-key label twice: black
                // offset one pixel down-right, then white, giving a shadow.
                if (pageCount > 0)
                {
                    graphics.setColor(-16777216);
                    graphics.setFont(Control.font);
                    int height = Control.font.getHeight();
                    int line = linesPerPage *
                               textPageIndex;
                    int lastLine = line + linesPerPage;
                    if (lastLine > textLines.length)
                    {
                        lastLine = textLines.length;
                    }
                    int lineY = screenHeight - panelHeight +
                                height / 2 + 1;
                    int lineX = 38;
                    for (;
                            line < lastLine; line++)
                    {
                        graphics.drawString(textLines[line], lineX,
                            lineY - 1, 20);
                        lineY += height;
                    }
                    String leftLabel = new StringBuffer().append(ListNode.getText(242)).append
                                       (ListNode.getText(228)).toString();
                    String rightLabel = new StringBuffer().append(ListNode.getText(238)).append
                                        (ListNode.getText(229)).toString();

                    graphics.setColor(0);
                    graphics.drawString(leftLabel, 3,
                        super.viewHeight - panelHeight - height + 2 - 1, 20);
                    graphics.drawString(rightLabel,
                        super.viewWidth - Control.softKeyIcon.width -
                        2,
                        super.viewHeight - panelHeight - height +
                        2 - 1,
                        24);
                    graphics.setColor(-1);
                    graphics.drawString(leftLabel, 2,
                        super.viewHeight - panelHeight - height + 2 - 1 - 1,
                        20);
                    graphics.
                    drawString(rightLabel,
                        super.viewWidth - Control.softKeyIcon.width -
                        2 -
                        1,
                        super.viewHeight - panelHeight - height +
                        2 - 1 - 1,
                        24);
                }
            }
        }
        // The alert icon sits at the right edge, centred vertically, on blink-on frames.
        if (blinkOn)
        {
            Sprite icon = Sprite.alertIcon;
            icon.drawFrame(graphics, screenWidth - icon.width - 5, screenHeight - icon.height >> 1);
        }
        // The white flash lasts one painted frame, since painting clears the flag.
        if (flashScreen)
        {
            flashScreen = false;
            graphics.setColor(-1);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        String message = null;
        int promptWanted = 0;
        switch (state)
        {
            case 0:
            case 5:
            {
                // State 0 draws the menu at once; state 5 waits the same 2000 ms that update holds
                // the results menu's input.
                if (state != 0)
                {
                    if (gameTime - pauseStartTime <= 2000L)
                    {
                        break;
                    }
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth,
                    GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 15,
                    super.viewWidth, super.viewHeight - 40 + 10 + 7);
                graphics.setColor(-1);
                graphics.drawRect(-1, 15, super.viewWidth + 2,
                    super.viewHeight - 40 + 10 + 7);
                drawMenu(graphics);
                break;
            }
            case 2:
            {
                promptWanted = 1;
                Unit.hudDirty = true;
                message = ListNode.getText(231);
                break;
            }
            case 3:
            {
                message = ListNode.getText(232);
                promptWanted = 1;
                break;
            }
            default:
            {
                break;
            }
        }
        if (message != null)
        {
            String[] strings = ListNode.wrap(message, super.viewWidth - 10, Control.wrapFont);
            int height = Control.font.getHeight();
            graphics.setFont(Control.font);
            // Centres the wrapped message block: (viewHeight - (fontHeight+2)*lines) >> 1.
            int lineY = super.viewHeight - (height + 2) * strings.length >> 1;
            for (int line = 0; line < strings.length; line++)
            {
                Sprite.drawOutlinedText(graphics, strings[line],
                    super.viewWidth >> 1, lineY);
                lineY += 2 + height;
            }
        }
        if (Control.showPrompt && promptWanted != 0)
        {
            Sprite prompt = Sprite.cache[Sprite.SPR_ARROW_MENU][0];
            prompt.drawFrame(graphics, super.viewWidth - prompt.width >> 1, super.viewHeight - prompt.height - 2 - 12);
        }
        if (state == 1)
        {
            Sprite softKey = Control.softKeyIcon;
            softKey.drawFrame(graphics, super.viewWidth - softKey.width - 1,
                super.viewHeight - softKey.height - panelHeight - 1);
        }
    }

    /**
     * Mode-1 HUD: two score rows at top right, whose numbers depend on game type, with capture
     * markers for type 2, the match clock centred at the bottom, and the winner banner. Type 2
     * shows health pools divided by 1000.
     */
    public void paintHud(Graphics graphics)
    {
        if (mode == 1)
        {
            Sprite[] icons = Sprite.cache[79];
            int hudX = screenWidth - 2 - icons[0].width;
            int hudY = 2;
            int rowHeight = icons[0].height + 1;
            icons[1].drawFrame(graphics, hudX, hudY);
            icons[0].drawFrame(graphics, hudX, hudY + rowHeight);
            if (Control.gameType == 0)
            {
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(playerKills)).
                                            toString(), hudX + 30, hudY + 2, 2);
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(enemyKills)).toString(),
                    hudX + 30,
                    hudY + rowHeight + 2, 2);
            }
            else if (Control.gameType == 1)
            {
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(allyCaptures)).toString(), hudX + 30,
                    hudY + 2, 2);
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(enemyCaptures)).toString(), hudX + 30,
                    hudY + rowHeight + 2, 2);
            }
            else if (Control.gameType == 2)
            {
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(playerHealthLeft / 1000)).toString(),
                    hudX + 22, hudY + 2, 4);
                Sprite.drawNumber(graphics, (new StringBuffer().append("").append(enemyHealthLeft / 1000)).toString(),
                    hudX + 22, hudY + rowHeight + 2, 4);
                int markerY = hudY + rowHeight + rowHeight;
                Sprite[] markers = Sprite.cache[24];
                int markerX = screenWidth;
                if (pointOwners != null)
                {
                    for (int index = pointOwners.length - 1;
                            index >= 0; index--)
                    {
                        // Markers are laid out from the right screen edge leftward: frame 2 for
                        // team 0, frame 1 for team 1, frame 0 when unowned.
                        markerX -= markers[0].width + 2;
                        byte owner = pointOwners[index];
                        int frame = 0;
                        if (owner == 0)
                        {
                            frame = 2;
                        }
                        if (owner == 1)
                        {
                            frame = 1;
                        }
                        markers[frame].drawFrame(graphics,
                            markerX, markerY);
                    }
                }
            }
            if (timeRemaining != -1L)
            {
                String string = formatTime(timeRemaining);
                Sprite clock = Sprite.cache[22][0];
                // Centres the clock icon and time text, counting 5 px per character, e.g. width
                // 240, "1:05" and a 8-px icon give (240 - 20 - 8) >> 1 = 106.
                int clockX = screenWidth - 5 * string.length() - clock.width >> 1;
                int clockY = screenHeight - 9 + 1;
                clock.drawFrame(graphics, clockX, clockY);
                Sprite.drawNumber(graphics, string, clockX + 1 + clock.width, clockY, 0);
            }
            if (shownWinner != -1)
            {
                // Banner text 116 and the first colour when shownWinner is 0, otherwise text 117;
                // anchor 17 centres each line horizontally on centerX.
                int won = shownWinner == 0 ? 1 : 0;
                int color = won != 0 ? -14251598 : -2875337;
                int height = Control.font.getHeight();
                int textY = (screenHeight >> 1) - 2 * height >> 1;
                String string = ListNode.getText(won != 0 ? 116 : 117);
                String subtitle = ListNode.getText(118);
                int centerX = super.viewWidth >> 1;
                graphics.setColor(0);
                int shadowY = textY - 1 + 0;
                graphics.drawString(string, centerX + 1, shadowY + 1, 17);
                graphics.drawString(subtitle, centerX + 1, height + shadowY + 1, 17);
                graphics.setColor(color);
                graphics.drawString(string, centerX, shadowY, 17);
                graphics.setColor(-1);
                graphics.drawString(subtitle, centerX, shadowY + height, 17);
            }
        }
    }

    public void drawSprites(Graphics graphics, ListNode list)
    {
        ListNode node = list.next;
        while (node != null)
        {
            ((LevelData)node.data).draw(graphics, scrollX,
                -scrollY - panelHeight);
            node = node.next;
        }
    }

    /**
     * Reads one level in stream order: column count (top bit masked off), row count, run-length
     * tile rows, spawn points, drop pairs, waves, events, then an optional route table; the stream
     * is closed afterwards. The tile map, platforms, groundLevels and ground stretches are derived
     * from what was read.
     */
    public void loadLevel(DataInputStream stream)
        throws Exception
    {
        enemyTiles = GameScreen.enemyTileTables[stage];
        solidTiles = GameScreen.solidTileTables[stage];
        tileKinds = GameScreen.tileKindTables[stage];
        spawnable = GameScreen.spawnableTables[stage];
        tileCount = tileKinds.length;
        mapColumns = stream.readShort() & 0x7fff;
        mapRows = stream.readShort();
        mapWidthPx = mapColumns * 16;
        mapHeightPx = mapRows * 16;
        tileMap = null;
        tileMap = new byte[mapColumns][mapRows];
        for (int row = 0; row < mapRows; row++)
        {
            for (int column = 0; column < mapColumns; column++)
            {
                byte code = stream.readByte();
                // a set high bit starts a run of one repeated tile
                if ((code & 128) != 0)
                {
                    byte tile = stream.readByte();
                    // Run length is the low seven bits: code 0x83 gives run 2, the column jumps
                    // ahead by 2, and tile goes into that column and the two before it; the outer
                    // loop's increment then moves past the run. File rows are stored flipped, so
                    // the first row read becomes row mapRows-1.
                    byte run = (byte)((code & 127) - 1);
                    column += run;
                    for (;
                            run >= 0; run--)
                    {
                        tileMap[column -
                                run][mapRows - 1 - row] = tile;
                    }
                }
                else
                {
                    // A literal code copies bit 6 into bit 7: code 5 stays 5, while 127 becomes
                    // 255, which as a byte is -1, the empty-tile value.
                    tileMap[column][mapRows - 1 - row] = (byte)(code | (code & 64) << 1);
                }
            }
        }
        Control.loadStep++;
        // Enemy tile ids are given the highest image indices, counting down from the top id, e.g.
        // 20 images with enemy tiles 3 and 7 give remap[7] = 19 and remap[3] = 18; other ids stay
        // 0.
        byte[] remap = new byte[tileImagesArr.length];
        int nextId = tileImagesArr.length - 1;
        for (int tileId = nextId;
                tileId >= 0; tileId--)
        {
            if (enemyTiles[tileId])
            {
                remap[tileId] = (byte)nextId;
                nextId--;
            }
        }
        for (int column = 0;
                column < mapColumns; column++)
        {
            for (int row = mapRows -
                           1;
                    row >= 0; row--)
            {
                if (tileMap[column][row] == 255)
                {
                    tileMap[column][row] = -1;
                }
                byte tile = tileMap[column][row];
                // A solid interior tile whose next row holds the stage's role tile is swapped to
                // its remapped id; remap[tile] > 0 limits this to enemy tiles.
                if (tile != -1 && solidTiles[tile] && row > 0 && row < mapRows - 1 &&
                    tileMap[column][row + 1] == GameScreen.role[stage] && remap[tile] > 0)
                {
                    tileMap[column][row] = remap[tile];
                }
            }
        }
        Control.loadStep++;
        // Each table count is a single byte read from the stream.
        byte pointCount = stream.readByte();
        spawnPoints = new ListNode[pointCount];
        for (int index = 0;
                index < pointCount; index++)
        {
            spawnPoints[index] = new ListNode(stream, (byte)0);
        }
        Control.loadStep++;
        byte dropCount = stream.readByte();
        // When there are no drops, dropCodes and dropArgs stay null, and spawnDrops would then
        // fail on any non-null drop list.
        if (dropCount > 0)
        {
            dropArgs = new byte[dropCount];
            dropCodes = new byte[dropCount];
            for (int index = 0;
                    index < dropCount; index++)
            {
                dropCodes[index] = stream.readByte();
                dropArgs[index] = stream.readByte();
            }
        }
        Control.loadStep++;
        byte waveCount = stream.readByte();
        // With a zero wave count, waveArr is left unassigned.
        if (waveCount > 0)
        {
            waveArr = new ListNode[waveCount];
            for (int index = 0; index < waveCount; index++)
            {
                waveArr[index] = new ListNode(stream, (byte)1);
            }
        }
        Control.loadStep++;
        byte eventCount = stream.readByte();
        eventArr = new ListNode[eventCount];
        for (int index = 0; index < eventCount; index++)
        {
            eventArr[index] = new ListNode(stream, (byte)2);
        }
        Control.loadStep++;
        // A nonzero flag byte means a route table follows; entries from a point to itself are not
        // in the stream.
        if (stream.readByte() != 0)
        {
            routeCount = stream.readByte();
            routeTable = new byte[routeCount][routeCount][2];
            for (int from = 0;
                    from < routeCount; from++)
            {
                for (int to = 0;
                        to < routeCount; to++)
                {
                    if (from != to && (routeTable[from][to][0] = stream.readByte()) != 0)
                    {
                        routeTable[from][to][1] = stream.readByte();
                    }
                }
            }
        }
        Control.loadStep++;
        stream.close();
        ListNode[] rowLists = new ListNode[mapRows];
        for (int row = 0;
                row < mapRows; row++)
        {
            rowLists[row] = new ListNode();
        }
        // open[column] stays true until the column's ground is found; a column with no solid tile
        // keeps groundLevels 0.
        boolean[] open = new boolean[mapColumns];
        for (int column = 0;
                column < mapColumns; column++)
        {
            open[column] = true;
        }
        ListNode platforms = new ListNode();
        // The whole-width ground platform comes first, so it gets index 0 in platformArr.
        groundPlatform = new ListNode(0, 0, mapColumns);
        platforms.insert(groundPlatform, null);
        LevelData.groundLevels = new byte[mapColumns];
        // collect runs of solid tiles into platforms and note each column's ground row
        for (int row = 0;
                row < mapRows - 1; row++)
        {
            for (int column = 0;
                    column < mapColumns; column++)
            {
                byte tile = tileMap[column][row];
                if (tile != -1 && solidTiles[tile])
                {
                    // A solid tile in a column whose ground is already set starts a run that
                    // extends right over consecutive solid tiles, whatever those columns' state.
                    // The run becomes a platform (start column, row, length), and column-- makes
                    // the loop resume at the first tile after it.
                    if (!open[column])
                    {
                        int runStart = column;
                        column++;
                        for (;
                                column < mapColumns; column++)
                        {
                            byte next = tileMap[column][row];
                            if (next == -1 || !solidTiles[next])
                            {
                                break;
                            }
                        }
                        ListNode platform = new ListNode(runStart, row, column - runStart);
                        platforms.insert(platform, null);
                        rowLists[row].insert(platform, null);
                        column--;
                        continue;
                    }
                    // The first solid tile whose next row is empty or not solid marks this
                    // column's ground row.
                    byte above = tileMap[column][row + 1];
                    open[column] = above != -1 && solidTiles[above];
                    if (!open[column])
                    {
                        LevelData.groundLevels[column] = (byte)row;
                    }
                }
            }
        }
        rowPlatforms = new ListNode[mapRows][];
        for (int row = 0;
                row < mapRows; row++)
        {
            rowPlatforms[row] = rowLists[row].toArray();
            rowLists[row].clear();
            rowLists[row] = null;
        }
        platformArr = platforms.toArray();
        int platformCount = platformArr.length;
        platforms.clear();
        // Each platform's number becomes its index in platformArr.
        for (int index = 0; index < platformCount; index++)
        {
            platformArr[index].number = index;
        }
        // Ground stretches break where the ground drops by more than one row, scanning right for
        // sectorLeft and left for sectorRight; rises never break them. For ground rows [3,3,1,1]:
        // sectorLeft becomes [0,0,2,2], while sectorRight is 4 for every column, because the left
        // scan sees no such drop.
        sectorLeft = new short[mapColumns];
        sectorRight = new short[mapColumns];
        int sectorStart = 0;
        byte previous = LevelData.groundLevels[0];
        for (int column = 1; column < mapColumns; column++)
        {
            byte current = LevelData.groundLevels[column];
            if (current < previous - 1)
            {
                sectorStart = column;
            }
            previous = current;
            sectorLeft[column] = (short)sectorStart;
        }
        int sectorEnd = mapColumns - 1;
        byte following = LevelData.groundLevels[sectorEnd];
        sectorRight[sectorEnd] = (short)(sectorEnd + 1);
        for (int column = mapColumns -
                          2;
                column >= 0; column--)
        {
            byte current = LevelData.groundLevels[column];
            if (current < following - 1)
            {
                sectorEnd = column;
            }
            following = current;
            sectorRight[column] = (short)(sectorEnd + 1);
        }
    }

    /**
     * Finds the platform under a fixed-point position, e.g. x 50000 is column 3. Positions outside
     * the map, and cells with no platform on their row, give groundPlatform. Because each row list
     * is in left-to-right order, the scan stops at the first platform starting right of the
     * column.
     */
    public ListNode platformAt(int x, int y)
    {
        int column = x / 16384;
        int row = y / 16384;
        if (row < 0 || row >= mapRows)
        {
            return groundPlatform;
        }
        if (column < 0 || column >= mapColumns)
        {
            return groundPlatform;
        }
        ListNode[] platforms = rowPlatforms[row];
        if (platforms != null)
        {
            for (ListNode platform : platforms)
            {
                if (platform.x > column)
                {
                    return groundPlatform;
                }
                if (column < platform.x + platform.counter)
                {
                    return platform;
                }
            }
        }
        return groundPlatform;
    }

    /**
     * Counts kills by the victim's team: a team-0 victim adds to playerKills, any other to
     * enemyKills. Losing the player adds 500 to levelScore, and in game type 2 each kill takes
     * 100000 from the victim team's pool.
     */
    public void onSpriteKilled(LevelData victim)
    {
        Unit.hudDirty = true;
        if (victim.team == 0)
        {
            playerKills++;
            if (victim == player)
            {
                LevelData.levelScore += 500L;
            }
        }
        else
        {
            enemyKills++;
        }
        if (Control.gameType == 2)
        {
            applyPointDamage(victim.team, 100000);
        }
    }

    /**
     * A playerHealthLeft of -1 turns pool damage off. Team values other than 0 and 1 change
     * nothing but the clamp. With 250000 per pool, each 100000 kill shows 250, 150, 50 and then 0
     * on the HUD, the last value clamped from -50000.
     */
    public void applyPointDamage(byte team, int amount)
    {
        if (playerHealthLeft == -1)
        {
            return;
        }
        if (team == 0)
        {
            playerHealthLeft -= amount;
        }
        else if (team == 1)
        {
            enemyHealthLeft -= amount;
        }
        if (playerHealthLeft < 0)
        {
            playerHealthLeft = 0;
        }
        if (enemyHealthLeft < 0)
        {
            enemyHealthLeft = 0;
        }
    }

    /**
     * Places the camera, then derives the view. A scripted scroll moves toward cameraTarget, or
     * the owner's centre when no target is set, and releases its event slot on arrival. Otherwise
     * the camera follows the player's centre, unless followTarget still holds it. The view is
     * clamped to LevelData bounds, scroll offsets are derived, and buffer columns exposed by the
     * move are redrawn.
     */
    public void updateCamera()
    {
        if (scrolling || followTarget)
        {
            if (scrolling)
            {
                int goalX;
                int goalY;
                if (cameraTarget != null)
                {
                    goalX = cameraTarget.x;
                    goalY = cameraTarget.y;
                }
                else
                {
                    goalX = cameraOwner.posX + cameraOwner.width / 2;
                    goalY = cameraOwner.posY + cameraOwner.height / 2;
                }
                // Each axis steps by cameraSpeed and stops on the goal without overshooting, e.g.
                // cameraX 100000, goal 99500 and speed 1024 land on 99500.
                if (goalX < cameraX)
                {
                    // cameraSpeed is the scroll speed in fixed-point units per frame, set from
                    // setCameraTarget.
                    cameraX -= cameraSpeed;
                    if (cameraX < goalX)
                    {
                        cameraX = goalX;
                    }
                }
                else
                {
                    cameraX += cameraSpeed;
                    if (cameraX > goalX)
                    {
                        cameraX = goalX;
                    }
                }
                if (goalY < cameraY)
                {
                    cameraY -= cameraSpeed;
                    if (cameraY < goalY)
                    {
                        cameraY = goalY;
                    }
                }
                else
                {
                    cameraY += cameraSpeed;
                    if (cameraY > goalY)
                    {
                        cameraY = goalY;
                    }
                }
                // With snapCamera false, the step is replaced by a jump straight to the goal.
                if (!snapCamera)
                {
                    cameraX = goalX;
                    cameraY = goalY;
                }
                if (cameraX == goalX && cameraY == goalY)
                {
                    scrolling = false;
                    if (cameraSlot >= 0)
                    {
                        releaseEvent(cameraSlot);
                    }
                    cameraSlot = 0;
                    if (cameraOwner == player)
                    {
                        followTarget = false;
                    }
                }
            }
        }
        else if (player != null)
        {
            cameraX = player.posX + player.width / 2;
            cameraY = player.posY + player.height / 2;
        }
        lastViewX = scrollX;
        int viewX = cameraX;
        int viewYPos = cameraY;
        // halfSpan is half the screen in fixed point, e.g. halfWidth 120 gives 122880. Clamping by
        // it keeps the screen edges inside the bounds set by setBossBounds or endBossMode.
        int halfSpan = halfWidth << 10;
        if (viewX < LevelData.boundLeft + halfSpan)
        {
            viewX = LevelData.boundLeft + halfSpan;
        }
        if (viewX > LevelData.boundRight - halfSpan)
        {
            viewX = LevelData.boundRight - halfSpan;
        }
        // viewCenterX holds the clamped camera X.
        viewCenterX = viewX;
        viewY = viewYPos;
        // The spawn range used by spawnWaveUnits and spawnDrops reaches 20000 units past each
        // screen edge.
        cameraMinX = viewX - halfSpan - 20000;
        cameraMaxX = viewX + halfSpan + 20000;
        // Adding 512 rounds to the nearest pixel before the shift.
        int pixelX = viewX + 512 >> 10;
        int pixelY = viewYPos + 512 >> 10;
        // scrollX stays between screenWidth - mapWidthPx and 0, so the map edges are not scrolled
        // past. scrollY is capped at the ground rows' height, or held there while clampView is
        // set.
        scrollX = (short)(halfWidth - pixelX);
        if (scrollX > 0)
        {
            scrollX = 0;
        }
        else if (scrollX < screenWidth - mapWidthPx)
        {
            scrollX = (short)(screenWidth - mapWidthPx);
        }
        scrollY = (short)(halfHeight - pixelY);
        if (scrollY > 16 * Sprite.groundRows || clampView)
        {
            scrollY = 16 * Sprite.groundRows;
        }
        // A jump of more than 16 px redraws every column. A smaller move draws only the column
        // newly exposed on the side it moved toward, e.g. scrollX -100 to -104 with a 240-px view
        // draws column 6 + 15 = 21.
        if (LevelData.abs(scrollX - lastViewX) > 16)
        {
            redrawAllColumns();
        }
        else
        {
            if (scrollX < lastViewX)
            {
                drawColumn(-scrollX / 16 + super.viewWidth / 16);
            }
            else if (scrollX > lastViewX)
            {
                drawColumn(-scrollX / 16 - 1);
            }
            frameSeed = frameSeed + 526604 & 16777215;
        }
    }

    /**
     * Starts a scripted camera move toward target, or toward owner when target is null. speed is
     * in pixels per frame and is shifted into fixed point. smooth is stored as snapCamera: true
     * steps, false jumps. slot is released through releaseEvent on arrival.
     */
    public void setCameraTarget(ListNode target, LevelData owner, byte slot, boolean smooth, byte speed)
    {
        followTarget = true;
        scrolling = true;
        cameraOwner = owner;
        cameraTarget = target;
        cameraSlot = slot;
        snapCamera = smooth;
        cameraSpeed = speed << 10;
    }

    /**
     * Limits the camera to a fixed-point range; endBossMode restores the full map width.
     */
    public void setBossBounds(int left, int right)
    {
        LevelData.boundLeft = left;
        LevelData.boundRight = right;
        boundsSet = true;
    }

    public void endBossMode()
    {
        LevelData.boundLeft = 0;
        LevelData.boundRight = mapWidthPx << 10;
        boundsSet = false;
        // The camera restarts from the last clamped view position.
        cameraX = viewCenterX;
        cameraY = viewY;
    }

    /**
     * Moves one boss arm. While bossActive, arm 0's call fires a spark at the next joint of both
     * arms every 70 ms of bossBody.now for steps 0 to 8, and destroys both arm units at step 9.
     * Otherwise joint 0 follows the body, joint 9 is tied to the arm unit, and inner joints 1 to 8
     * are moved by a damped spring step.
     */
    public void updateBossArms(int arm)
    {
        if (bossActive)
        {
            if (arm == 0 &&
                bossBody.now - lastBossShot > 70L)
            {
                lastBossShot = bossBody.now;
                bossStep++;
                if (bossStep < 9)
                {
                    LevelData.spawnSpark(this, (byte)0,
                        bossPoints[0][bossStep * 2],
                        bossPoints[0][bossStep * 2 +
                        1], 0, 0, 0, 0, 255, true);
                    LevelData.spawnSpark(this, (byte)0,
                        bossPoints[1][bossStep * 2],
                        bossPoints[1][bossStep * 2 +
                        1], 0, 0, 0, 0, 255, true);
                }
                else if (bossStep == 9)
                {
                    bossLeftArm.destroy();
                    bossRightArm.destroy();
                }
            }
            return;
        }
        // Same body offsets initBoss used to lay out the arms.
        bossPoints[0][0] = bossBody.posX + 34816;
        bossPoints[0][1] =
        bossBody.posY + bossBody.height - 6144;
        bossPoints[1][0] = bossBody.posX + 11264;
        bossPoints[1][1] =
        bossBody.posY + bossBody.height - 1024;
        // With bossFlag the arm units lead and joint 9 follows them; without it the arm units are
        // moved onto joint 9.
        if (bossFlag)
        {
            bossPoints[1][18] = bossLeftArm.posX + bossLeftArm.halfWidth;
            bossPoints[1][19] =
            bossLeftArm.posY + (bossLeftArm.height >> 1);
            bossPoints[0][18] = bossRightArm.posX + bossRightArm.halfWidth;
            bossPoints[0][19] =
            bossRightArm.posY + (bossRightArm.height >> 1);
        }
        else
        {
            bossLeftArm.posX = bossPoints[1][18] - bossLeftArm.halfWidth;
            bossLeftArm.posY =
            bossPoints[1][19] - (bossLeftArm.height >> 1);
            bossRightArm.posX = bossPoints[0][18] - bossRightArm.halfWidth;
            bossRightArm.posY = bossPoints[0][19] -
                              (bossRightArm.height >> 1);
        }
        int[] points = bossPoints[arm];
        int[] velocities = bossVelocities[arm];
        int index = 2;
        // pull each inner joint towards its neighbours, damp and clamp the speed
        for (int joint = 1; joint < 9; joint++)
        {
            int prevDx = points[(joint - 1) * 2] - points[index];
            int prevDy = points[(joint - 1) * 2 + 1] - points[index + 1];
            int nextDx = points[(joint + 1) * 2] - points[joint * 2];
            int nextDy = points[(joint + 1) * 2 + 1] - points[index + 1];
            int prevScale = LevelData.inverseLength(prevDx, prevDy);
            int nextScale = LevelData.inverseLength(nextDx, nextDy);
            // Each neighbour adds a direction of scaled length; 51 times their sum is added to the
            // velocity, which is then damped by 962/1024 and clamped to ±1200 per axis. For
            // example a velocity of 1000 damps to 962000 >> 10 = 939.
            int prevX = prevDx * prevScale >> 18;
            int prevY = prevDy * prevScale >> 18;
            int nextX = nextDx * nextScale >> 18;
            int nextY = nextDy * nextScale >> 18;
            velocities[index] += 51 * (prevX + nextX);
            velocities[index + 1] += 51 * (prevY + nextY);
            velocities[index] = velocities[index] * 962 >> 10;
            velocities[index + 1] = velocities[index + 1] * 962 >> 10;
            if (velocities[index] > 1200)
            {
                velocities[index] = 1200;
            }
            if (velocities[index] < -1200)
            {
                velocities[index] = -1200;
            }
            if (velocities[index + 1] > 1200)
            {
                velocities[index + 1] = 1200;
            }
            if (velocities[index + 1] < -1200)
            {
                velocities[index + 1] = -1200;
            }
            points[index] += velocities[index];
            points[index + 1] += velocities[index + 1];
            index += 2;
        }
    }

    /**
     * Lays out both arms as 10 joints in a line leftward from the body anchors. Spacing is
     * screenWidth*256/10, e.g. 6144 (6 px) on a 240-px screen. An arm unit starts at each joint 9,
     * both on team 1. The two boss timers start between 2000 and 2000 + random(15000).
     */
    public void initBoss()
    {
        bossTimerA = 2000 + LevelData.random(15000);
        bossTimerB = 2000 + LevelData.random(15000);
        bossPoints = new int[2][20];
        bossVelocities = new int[2][20];
        int pointX = bossBody.posX + 34816;
        int pointY = bossBody.posY + bossBody.height - 6144;
        int spacing = screenWidth << 8;
        spacing /= 10;
        for (int joint = 0; joint < 10; joint++)
        {
            bossPoints[0][joint * 2] = pointX;
            bossPoints[0][joint * 2 + 1] = pointY;
            pointX -= spacing;
        }
        pointX = bossBody.posX + 11264;
        pointY = bossBody.posY + bossBody.height - 1024;
        for (int joint = 0; joint < 10; joint++)
        {
            bossPoints[1][joint * 2] = pointX;
            bossPoints[1][joint * 2 + 1] = pointY;
            pointX -= spacing;
        }
        bossRightArm = new Unit(null, null, (byte)12, (byte)0,
            bossPoints[0][18], bossPoints[0][19],
            bossArmsList);
        bossLeftArm = new Unit(null, null, (byte)12, (byte)0,
            bossPoints[1][18], bossPoints[1][19],
            bossArmsList);
        bossRightArm.team = 1;
        bossLeftArm.team = 1;
    }

    /**
     * Draws a joint sprite at each joint of one arm, 4 px up and left of the point. Joints already
     * sparked by updateBossArms are skipped while bossActive. Joint y is subtracted from the base,
     * so larger y draws higher.
     */
    public void drawBossArms(Graphics graphics, int arm, int offsetX, int offsetY)
    {
        int firstJoint = 0;
        if (bossActive)
        {
            firstJoint = bossStep + 1;
        }
        Sprite joint = Sprite.cache[14][0];
        int baseX = offsetX - (bossBody.posX >> 10);
        int baseY = offsetY + (bossBody.posY >> 10);
        for (int index = firstJoint; index < 10; index++)
        {
            joint.drawFrame(graphics,
                baseX + (bossPoints[arm][index * 2] >> 10) -
                4,
                baseY -
                (bossPoints[arm][index * 2 + 1] >> 10) - 4);
        }
    }

    /**
     * clampView pins the vertical scroll at the ground rows, and bossFlag makes updateBossArms
     * take joint 9 from the arm units.
     */
    public void triggerBossIntro()
    {
        clampView = true;
        bossFlag = true;
    }
}
