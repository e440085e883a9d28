/*
 * Runs a turn-based tile strategy game on a 16-pixel grid: the title intro and menus, map play,
 * computer turns, scripted campaign levels and a separate close-up battle view. Each update() call
 * advances time by 50 ms and dispatches on screenMode (0 title, 1 map, 2 battle scene), and
 * paint() draws the same mode. Within map play, battleState holds the sub-state for selecting,
 * moving, targeting, ending a turn and changing level, while aiStep drives computer-controlled
 * sides. The map is kept in mapTiles as tile-image indices, where an index at or above tileCount
 * is a building whose owner is encoded in the index; moveRange is a parallel overlay and units is
 * the list of pieces. Input is gated by the counters disableInput and blockingPanels, which
 * setFocusUnit and setBlocking raise and lower in pairs, and saveState and loadState share one
 * byte layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class GameScreen implements CommandListener {

   /**
    * Holds one byte: the highest campaign level index unlocked. The constructor replaces it with
    * the stored "levels" record when that loads. Otherwise it stays {0}, so only level 0 is
    * offered in the continue list. update raises it when a level is won and saves it back.
    */
   public byte[] levelData = new byte[1];
   /**
    * Static canvas shared by all instances and by the static loadSettings. It must be set before
    * the constructor runs, or the record load there fails and is silently skipped.
    */
   public static MainCanvas display;
   public static String[] mapNames = {
      "Island Cross", "Rocky Bay"
   };
   public byte gameMode;
   /**
    * Filled from the string table while the object is built, so the strings must be loaded before
    * construction. handleMenuItem recognises selections by these texts, not by their position.
    */
   public String[] menuLabels = {
      MainCanvas.getString(1), MainCanvas.getString(2), MainCanvas.getString(4), MainCanvas.getString(5),
      MainCanvas.getString(6), MainCanvas.getString(7), MainCanvas.getString(8), MainCanvas.getString(9)
   };
   /**
    * Puts string 3, which handleMenuItem treats as the save entry, ahead of the eight title
    * entries. It reads menuLabels, which works because field initializers run in source order.
    */
   public String[] gameMenuLabels = {
      MainCanvas.getString(3), menuLabels[0], menuLabels[1], menuLabels[2], menuLabels[3],
      menuLabels[4], menuLabels[5], menuLabels[6], menuLabels[7]
   };
   /**
    * Cursor frame sequences: entry 0 for normal browsing, 1 while choosing an attack target, 2
    * while choosing a move destination, and 3, a single frame, for pathArrow at the end of a drawn
    * path.
    */
   public static final byte[][] cursorFrameOrders = {
      { 0, 1 }, {
         2, 3
      }, {
         0, 1
      }, {
         4
      }
   };
   /**
    * Single statusSprite frame shown over a defender when an attacker with flag 128 applies status
    * 1 in finishBattle; levelUpFrames is the frame shown over a unit that levels up.
    */
   public static final byte[] weakFrames = { 0 };
   public static final byte[] levelUpFrames = { 2 };
   public long lastBlinkTime = 0L;
   public long lastMoveTime;
   public boolean suspended = false;
   public static final int[] teamColors = {
      -16776961, -65536, -16711936
   };
   public Sprite[][] unitFrames;
   /**
    * The two tile indices that alternate for animated water. Index 0 is also the tileImages slot
    * that update overwrites, and the tile the level 2 script writes into row 12.
    */
   public static final byte[] waterTiles = { 21, 22 };
   /**
    * terrainCost, terrainTiles and tileCostClass are indexed by tile type from tileTypes, 0 to 8.
    * terrainCost feeds terrainCostFor, and tileCostClass feeds the soldier score in scoreMove.
    */
   public static final byte[] terrainCost = {
      0, 1, 2, 2, 3, 0, 0, 3, 3
   };
   public static final byte[] terrainTiles = {
      18, 3, 1, 2, 0, 21, 20, 23, 24
   };
   public static final byte[] tileCostClass = {
      1, 1, 2, 2, 3, 3, 1, 1, 1
   };
   /**
    * Number of plain tile images from tiles0. Any map value at or above it is a building, and
    * buildingOwner and setBuildingOwner decode the owner from how far above it the value lies.
    */
   public int tileCount;
   public TintedImage[] tileFrames;
   public byte[] tileTypes;
   public int mapWidthPx;
   public int mapHeightPx;
   public int cameraX;
   public int cameraY;
   public int mapCols;
   public int mapRows;
   private TintedImage tombstone;
   /**
    * The plain tiles followed by nine building images in three owner blocks of three kinds each;
    * loadGame sets the block order.
    */
   public TintedImage[] tileImages;
   public TintedImage pointerImage;
   public TintedImage goldImage;

   public Sprite cursor;
   public Sprite pathArrow;
   public Sprite arrowSprite;
   public Sprite menuSprite;
   public Sprite buttonBar;
   public Sprite smokeSprite;
   public Sprite sparkSprite;
   public Sprite redSparkSprite;
   public Sprite statusSprite;
   public Sprite portraitSprite;

   /**
    * Tile the cursor is heading to. cursor.posX and posY slide toward cursorCol*16 and
    * cursorRow*16 by 8 pixels per update, while setCursor moves them at once.
    */
   public int cursorCol;
   public int cursorRow;
   /**
    * Indexed [col][row], matching the column-by-column order in which loadLevel reads the map
    * bytes.
    */
   public byte[][] mapTiles;
   /**
    * Map sub-state as used here: 0 idle, 1 choosing a move destination, 2 a unit moving, 3 the
    * action menu after a move, 6 and 7 choosing a target for an attack or for the flag 32 action,
    * 8 waiting to end the turn, 9 a capture dialog, 10 a won level, 11 the ending screen, 13 the
    * short on-map exchange.
    */
   public byte battleState;
   public byte prevBattleState;
   public long time;
   public int levelIndex;
   public int selectedMap;
   public int targetIndex;
   public Unit[] targets;
   public Unit selectedUnit;
   public int prevTileX;
   public int prevTileY;
   /**
    * Per-tile overlay with the same [col][row] shape as mapTiles. Tiles with a value above zero
    * are outlined while showMoveRange is set, and in state 1 only such tiles can be chosen as a
    * destination.
    */
   public byte[][] moveRange;
   public boolean showMoveRange = false;
   public boolean tintRed = false;
   public boolean showCursor = true;
   /**
    * All pieces including corpses (state 3). List order decides which unit findUnit returns first
    * and the order in which units are drawn.
    */
   public Vector units = new Vector();
   /**
    * Count of reasons input is held back. setFocusUnit and setBlocking each add and remove one;
    * keys are read and the button hints drawn only while it is zero.
    */
   public int disableInput;
   public boolean needsRender = true;
   public boolean canDrawCursor = true;
   public Vector movePath;
   public int animPhase;
   public int blocks;
   public long stateStartTime;
   public byte playerCount = 2;
   public byte[] turnOrder = { 0, 1 };
   /**
    * Index into turnOrder, and also the index used for gold and sideControl. activeSide is
    * turnOrder[turnIndex]; with turnOrder {0, 1} the two are equal.
    */
   public byte turnIndex;
   public byte activeSide = 0;
   public short turnNumber;
   public Unit[] commanders;
   public int[] gold;
   /**
    * Per side: 1 lets keys drive the side, 0 hands its turn to updateAi. Campaign starts always
    * set side 1 to 0.
    */
   public byte[] sideControl = { 1, 0 };
   public Vector panels = new Vector();
   public Panel goldPanel;
   public Panel actionMenu;
   public Panel infoPanel;
   public Vector effects = new Vector();
   public Vector pendingSprites = new Vector();
   public Unit deadUnit;
   public long lastKillTime;
   public Unit hitUnit;
   public byte hitSide;
   public long hitTime;
   public boolean cancelVisible = false;
   public boolean confirmVisible = false;
   public boolean isGameOver = false;
   /**
    * While non-zero, update skips intro and map logic and runs only the script, the panels and the
    * repaint request, and paint redraws the map only on a frame asked for through markRedraw.
    */
   public int settledPanels;
   /**
    * Count of script blocks from setBlocking. While it is above zero, update closes the gold and
    * info panels at once instead of animating them.
    */
   public int blockingPanels;
   public boolean redrawRequested = false;
   public byte screenMode;
   public boolean logoShown = false;
   public TintedImage logoImage;
   public TintedImage splashImage;
   public int introState;
   public Command backCommand = new Command(MainCanvas.getString(23), Command.BACK, 1);
   public Command moreCommand = new Command(MainCanvas.getString(12), Command.SCREEN, 1);
   public Command okCommand = new Command(MainCanvas.getString(10), Command.BACK, 1);
   public ChoiceGroup optionsGroup;
   public boolean transitioning = false;
   public int timer;
   public int fadeDirection;
   public int introTicks;
   public int battleStep;
   public long battleStepTime;
   public Unit attacker;
   public Unit defender;
   public boolean blinkOn = true;
   public long lastBlinkFlip;
   public boolean needsRefresh = false;
   public long lastAnimTime;
   public int tileAnimIndex;
   public int waterTileIndex;
   public TintedImage[] waterFrames;
   public boolean loading = false;
   public boolean blinkPrompt;
   /**
    * Help text index waiting to be shown, or -1. update shows string 86 plus this index as a label
    * when setting 2 is on, and clears it either way.
    */
   public int pendingEvent = -1;
   public Panel activeDialog;
   public Panel objectivePanel;
   public int nextStepDelay = 8;
   public Panel mapPanel;
   public Panel playersPanel;
   public Panel continuePanel;
   public boolean justBought = false;
   public int creditsStep;
   public byte[][] buildingTiles;
   public TintedImage splashBg;
   public TintedImage splashFg;
   public TintedImage publisherLogo;
   /**
    * Starts 15 pixels above the top and rises by one per update in intro state 2, so the slide
    * lasts 15 updates. Over those updates splashFgY, which starts 30 pixels below its resting
    * place, moves up 2 pixels each time until the foreground's bottom meets the screen's bottom
    * edge.
    */
   public int splashBgY = -15;
   public int splashFgY;
   /**
    * Digit sequences compared against cheatInput in handleCheatKey.
    */
   public static final String[] cheatCodes = {
      "14281428", "18241824"
   };
   public StringBuffer cheatInput = new StringBuffer();
   public boolean commandsEnabled = true;
   public int helpPage;
   public Unit focusUnit = null;
   public int tintColor;
   /**
    * Step added to tintColor each update while a range is shown. The first step after beginMove
    * turns 268435455 into 252645134, which is clamped to 16777215 and flips the step to -986895.
    * After that the value moves between 10461087 and 16777215, taking seven updates each way.
    */
   public int tintStep = -15790321;
   public int barThickness = 4;
   /**
    * Half of barThickness, used to center the 4-pixel path dashes on a tile's middle line.
    */
   public int barInset = barThickness >> 1;
   public int savedCursorX;
   public int savedCursorY;
   /**
    * Computer-turn stage in updateAi: 0 picks the next unit, 3 walks it through moveStage, 2 waits
    * until endUnitTurn moves it to 4, 4 decides the action, 5 shows the target and acts, 6 pauses
    * after a fight, and 7 waits for a special hit to finish.
    */
   public byte aiStep = 0;
   public int bestMoveX;
   public int bestMoveY;
   public Unit bestAttackTarget;
   public Unit bestSpecialTarget;
   public int moveStage;
   public long stageStartTime;
   public Unit[] ownSoldiers;
   public int targetTileX;
   public int targetTileY;
   public Unit tutorialUnit = null;
   public int scriptStep;
   public long scriptWaitStart;
   public int scriptWaitMs;
   public Panel scriptPanel;
   public boolean scriptWaiting = false;
   public boolean inputLocked = false;
   public boolean missionEnded = false;
   /**
    * Tile the script camera is heading to, or -1 when updateScript need not wait for the camera.
    */
   public int waitTileX = -1;
   public int waitTileY = -1;
   /**
    * Each level 3 hint is shown once, the first time the player is choosing a move for a unit of
    * type 3 or of type 4.
    */
   public boolean hint3Pending = true;
   public boolean hint4Pending = true;
   public EnemyGroup attackerGroup;
   public EnemyGroup defenderGroup;
   public long resultTime;
   public boolean resultReady;
   public Sprite soulSprite;
   public TintedImage defPanelImage;
   public Sprite effect0Sprite;
   public Sprite effect1Sprite;
   public Sprite effect2Sprite;
   public Sprite effect3Sprite;
   public Sprite effect4Sprite;
   public Sprite effect5Sprite;
   public boolean shaking = false;
   public long shakeMs;
   public long shakeStartTime;
   public boolean counterAttack;
   public boolean showingIntro;
   public boolean cursorLocked = false;
   public boolean flashScreen;
   public Panel activePanel;
   public int unitKindCount = 8;

   /**
    * Loads only the title and menu graphics; map assets come later in loadGame. levelData keeps
    * its default when the record is missing or unreadable, since the exception is dropped.
    */
   public GameScreen(byte screenMode) throws Exception {
      this.screenMode = screenMode;
      this.arrowSprite = new Sprite("arrow");
      this.buttonBar = new Sprite("buttons");
      this.menuSprite = new Sprite("menu");
      this.logoImage = new TintedImage("ms_logo");
      this.pointerImage = new TintedImage("pointer");
      this.splashImage = new TintedImage("splash");
      this.introState = 0;
      this.splashBg = new TintedImage("splashbg");
      this.splashFg = new TintedImage("splashfg");
      this.publisherLogo = new TintedImage("macrospace");
      this.splashFgY = MainCanvas.screenHeight - this.splashFg.height + 30;
      try {
         this.levelData = display.loadRecord("levels");
      } catch (Exception e) {
      }
   }

   /**
    * Loads the map-mode assets from /1.pak once. The splash images are dropped on every call; the
    * early return then keeps a second call, such as a load from the in-game menu, from loading the
    * assets again.
    */
   public void loadGame() throws Exception {
      this.splashBg = null;
      this.splashFg = null;
      this.publisherLogo = null;
      MainCanvas.stopSounds();
      MainCanvas.setLoadProgress(0);
      if(this.screenMode == 1) {
         return;
      }
      this.screenMode = 1;
      Unit.load(this);
      MainCanvas.openPack("/1.pak");
      this.cursor = new Sprite("cursor");
      this.goldImage = new TintedImage("gold");
      this.portraitSprite = new Sprite("portrait");
      this.redSparkSprite = new Sprite("redspark");
      this.smokeSprite = new Sprite("smoke");
      this.sparkSprite = new Sprite("spark");
      this.statusSprite = new Sprite("status");
      this.tombstone = new TintedImage("tombstone");
      this.cursor.setFrameOrder(cursorFrameOrders[0]);
      this.pathArrow = new Sprite(this.cursor);
      this.pathArrow.setFrameOrder(cursorFrameOrders[3]);
      // unitFrames[side][type] for two sides and eleven unit types. Each entry is a 16-pixel wide
      // piece of that side's recoloured sheet, split into 16x16 frames.
      this.unitFrames = new Sprite[2][11];
      byte[] iconData = MainCanvas.readBytes("unit_icons.png");

      // one recoloured icon sheet per side
      for(byte side = 0; side < 2; ++side) {
         // Each side gets its own copy of the raw bytes because TintedImage.create is given the array
         // together with a recolour index. A fresh copy keeps one side's colours from reaching the
         // other side's sheet.
         byte[] copy = new byte[iconData.length];
         System.arraycopy(iconData, 0, copy, 0, iconData.length);
         TintedImage sheet = TintedImage.create(copy, side);

         for(byte type = 0; type < 11; ++type) {
            this.unitFrames[side][type] = new Sprite(new TintedImage(sheet, type, 0, 16, sheet.height), 16, 16);
         }
      }

      // tiles0.prop holds a short count, a short that is not used here, then one type byte per
      // tile image. Building images need entries too, because tileTypeAt looks up tileTypes with
      // building values.
      DataInputStream stream = new DataInputStream(MainCanvas.openStream("tiles0.prop"));
      short typeCount = stream.readShort();
      stream.readShort();
      this.tileTypes = new byte[typeCount];

      for(byte i = 0; i < typeCount; ++i) {
         this.tileTypes[i] = stream.readByte();
      }

      stream.close();
      TintedImage[] baseTiles = (new Sprite("tiles0")).frames;
      this.tileCount = baseTiles.length;
      byte[] buildingData = MainCanvas.readBytes("buildings.png");
      TintedImage[] buildings = new TintedImage[9];

      // building tiles for neutral and both sides
      for(byte owner = 0; owner <= 2; ++owner) {
         byte[] copy = new byte[buildingData.length];
         System.arraycopy(buildingData, 0, copy, 0, buildingData.length);
         TintedImage sheet = TintedImage.create(copy, owner);

         for(byte kind = 0; kind < 3; ++kind) {
            buildings[owner * 3 + kind] = new TintedImage(sheet, kind, 0, 16, 16);
         }
      }

      // tileImages order: the plain tiles, then the sheet recoloured with index 2 at tileCount to
      // tileCount+2, then index 0 at +3 to +5 and index 1 at +6 to +8. buildingOwner maps those
      // blocks to -1, 0 and 1, so recolour 2 is the neutral building and recolours 0 and 1 belong
      // to sides 0 and 1.
      this.tileImages = new TintedImage[baseTiles.length + buildings.length];
      System.arraycopy(baseTiles, 0, this.tileImages, 0, baseTiles.length);
      System.arraycopy(buildings, buildings.length - 3, this.tileImages, baseTiles.length, 3);
      System.arraycopy(buildings, 0, this.tileImages, baseTiles.length + 3, buildings.length - 3);
      this.tileFrames = (new Sprite("stiles0")).frames;
      this.waterFrames = new TintedImage[2];
      // The two water images are set aside before animation starts, because update writes them in
      // turn into tileImages[waterTiles[0]] and the tile that slot first held would otherwise be
      // lost.
      this.waterTileIndex = waterTiles[0];
      this.waterFrames[0] = this.tileImages[waterTiles[0]];
      this.waterFrames[1] = this.tileImages[waterTiles[1]];
      MainCanvas.closePack();
      // The gold and info panels are made once per asset load; update then opens and closes them
      // according to battleState.
      this.goldPanel = new Panel(this, (byte)3, 9);
      this.infoPanel = new Panel(this, (byte)5, 10);
   }

   /**
    * Reacts only in campaign map play while idle. Each key's number is appended as decimal text.
    * Example: after keys 1 then 8 only cheatCodes[1] still starts with the input, so the buffer is
    * kept; once a key leaves no entry starting with the input, it is reset. A full match runs its
    * action and, because a matched entry does not count as partial, also resets the buffer.
    */
   public void handleCheatKey(int key) {
      if(this.gameMode == 0 && this.screenMode == 1 && this.battleState == 0) {
         boolean partial = false;
         this.cheatInput.append(key);
         String input = this.cheatInput.toString();

         for(int i = 0; i < cheatCodes.length; ++i) {
            if(input.equals(cheatCodes[i])) {
               if(i == 0) {
                  this.showBattleEnd();
               } else if(i == 1) {
                  // Uses activeSide as the gold index; with turnOrder {0, 1} it equals the
                  // turnIndex used for gold elsewhere.
                  this.gold[this.activeSide] += 1000;
               }
            } else if(cheatCodes[i].startsWith(input)) {
               partial = true;
            }
         }

         if(!partial) {
            this.cheatInput = new StringBuffer();
         }
      }
   }

   /**
    * Asks paint to redraw the map even while settledPanels is non-zero; paint clears the request
    * after drawing.
    */
   public void markRedraw() {
      this.redrawRequested = true;
   }

   public void onHide() {
   }

   /**
    * Layout, big-endian: bytes gameMode, levelIndex, playerCount and turnIndex; short turnNumber;
    * byte nextStepDelay; per player a sideControl byte and a gold short; one byte per building
    * location that still holds a building; a unit count byte and 14 bytes per unit; then short
    * scriptStep, int scriptWaitStart, int scriptWaitMs and a scriptWaiting byte. loadState must
    * read exactly this order.
    */
   public byte[] saveState() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(this.gameMode);
      out.writeByte(this.levelIndex);
      out.writeByte(this.playerCount);
      out.writeByte(this.turnIndex);
      out.writeShort(this.turnNumber);
      out.writeByte(this.nextStepDelay);

      for(int i = 0; i < this.playerCount; ++i) {
         out.writeByte(this.sideControl[i]);
         // Gold is stored as a short, so only values from -32768 to 32767 read back unchanged.
         out.writeShort(this.gold[i]);
      }

      // Writes the current tile value of each building location, which carries its owner.
      // loadState applies the same at-or-above-tileCount test to the freshly loaded map to decide
      // which bytes to read back.
      for(int i = 0; i < this.buildingTiles.length; ++i) {
         if(this.mapTiles[this.buildingTiles[i][0]][this.buildingTiles[i][1]] >= this.tileCount) {
            out.writeByte(this.mapTiles[this.buildingTiles[i][0]][this.buildingTiles[i][1]]);
         }
      }

      // The count is one byte and loadState reads it as signed, so the list round-trips for up to
      // 127 units.
      out.writeByte(this.units.size());
      int count = this.units.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.units.elementAt(i);
         out.writeByte(unit.type);
         out.writeByte(unit.side);
         out.writeByte(unit.state);
         out.writeByte(unit.statusFlags);
         out.writeByte(unit.health);
         out.writeByte(unit.level);
         out.writeShort(unit.experience);
         out.writeShort(unit.tileX);
         out.writeShort(unit.tileY);
         out.writeShort(unit.deathTurn);
      }

      out.writeShort((short)this.scriptStep);
      // time is a long, but only its low 32 bits are written.
      out.writeInt((int)this.scriptWaitStart);
      out.writeInt(this.scriptWaitMs);
      out.writeByte(this.scriptWaiting ? 1 : 0);
      byte[] data = bytes.toByteArray();
      out.close();
      return data;
   }

   /**
    * Reads the saveState layout. levelIndex and playerCount must be known before loadLevel
    * rebuilds the map, gold array and commanders, so loadLevel runs after the first three bytes
    * and before the rest. loadGame must have run first, since loadLevel uses tileCount and the
    * info panel.
    */
   public void loadState(byte[] data) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.gameMode = in.readByte();
      this.levelIndex = in.readByte();
      this.playerCount = in.readByte();
      this.loadLevel(this.levelIndex);
      this.turnIndex = in.readByte();
      // The side to move is derived from turnOrder, not stored.
      this.activeSide = this.turnOrder[this.turnIndex];
      this.turnNumber = in.readShort();
      this.nextStepDelay = in.readByte();

      for(int i = 0; i < this.playerCount; ++i) {
         this.sideControl[i] = in.readByte();
         this.gold[i] = in.readShort();
      }

      // Ownership is restored only where the freshly loaded map has a building, the same test
      // saveState used when writing.
      for(int i = 0; i < this.buildingTiles.length; ++i) {
         if(this.mapTiles[this.buildingTiles[i][0]][this.buildingTiles[i][1]] >= this.tileCount) {
            this.mapTiles[this.buildingTiles[i][0]][this.buildingTiles[i][1]] = in.readByte();
         }
      }

      // Resetting units after loadLevel keeps the level's starting units out of the restored list;
      // the loop below refills it.
      this.units = new Vector();
      byte count = in.readByte();

      for(int i = 0; i < count; ++i) {
         byte type = in.readByte();
         byte side = in.readByte();
         byte state = in.readByte();
         byte statusFlags = in.readByte();
         byte health = in.readByte();
         byte level = in.readByte();
         short experience = in.readShort();
         short tileX = in.readShort();
         short tileY = in.readShort();
         short deathTurn = in.readShort();
         Unit unit = Unit.create(type, side, tileX, tileY);
         unit.state = state;
         unit.experience = experience;
         unit.level = level;
         unit.statusFlags = statusFlags;
         // health is assigned after updateStatusBonuses, so the saved health stands whatever that
         // call does to it.
         unit.updateStatusBonuses();
         unit.health = health;
         unit.deathTurn = deathTurn;
         // A type 9 unit becomes its side's commander; the cursor placement at the end expects one
         // for the active side.
         if(type == 9) {
            this.commanders[side] = unit;
         }

         // Campaign names come from the string table: side 0's commander, side 1's commander
         // unless its level is 4, and on level 2 the side 0 type 2 unit.
         if(this.gameMode == 0) {
            if(type == 9) {
               if(side == 0) {
                  unit.name = MainCanvas.getString(44);
               } else if(level != 4) {
                  unit.name = MainCanvas.getString(45);
               }
            } else if(this.levelIndex == 2 && side == 0 && type == 2) {
               unit.name = MainCanvas.getString(46);
            }
         }
      }

      // Re-applies the level 2 script's change of row 12, columns 5 to 9, to water, because
      // loadLevel restores the original map; this runs whatever scriptStep was saved.
      if(this.levelIndex == 2) {
         for(int i = 5; i < 10; ++i) {
            this.mapTiles[i][12] = waterTiles[0];
         }
      }

      this.scriptStep = in.readShort();
      this.scriptWaitStart = in.readInt();
      this.scriptWaitMs = in.readInt();
      this.scriptWaiting = in.readByte() != 0;
      in.close();
      // Centers on the active side's commander with camera_focus, which jumps rather than sliding.
      this.setCursor(this.commanders[this.activeSide].tileX, this.commanders[this.activeSide].tileY);
      this.camera_focus(this.commanders[this.activeSide].posX, this.commanders[this.activeSide].posY);
   }

   /**
    * Bit i of the first byte of the settings record gives setting i, for i from 0 to 3; a byte of
    * 5 turns on settings 0 and 2. A missing or unreadable record leaves the settings as they are.
    */
   public static void loadSettings() {
      try {
         byte[] data = display.loadRecord("settings");

         for(int i = 0; i < 4; ++i) {
            MainCanvas.settings[i] = (data[0] & 1 << i) != 0;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Copies the four checkboxes of optionsGroup into MainCanvas.settings and writes the record
    * only when at least one changed, packing setting i into bit i. Any failure is dropped.
    */
   public void saveSettings() {
      try {
         boolean changed = false;

         for(int i = 0; i < 4; ++i) {
            boolean selected = this.optionsGroup.isSelected(i);
            if(selected != MainCanvas.settings[i]) {
               MainCanvas.settings[i] = selected;
               changed = true;
            }
         }

         if(changed) {
            byte[] data = new byte[1];

            for(int i = 0; i < 4; ++i) {
               if(MainCanvas.settings[i]) {
                  data[0] |= 1 << i;
               }
            }

            display.saveRecord("settings", data);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Stores the pair for whichever path runs; finishBattle clears both when the fight ends. On the
    * wipe path, update counts timer past 15 before calling startBattleScene.
    */
   public void beginAttack(Unit attacker, Unit defender) {
      // Setting 3 picks the full battle scene: a wipe transition, then startBattleScene. Without
      // it, the short on-map exchange runs as battleState 13.
      if(MainCanvas.settings[3]) {
         this.transitioning = true;
         this.timer = 0;
         MainCanvas.stopSound(4);
      } else {
         this.battleState = 13;
         this.battleStep = 0;
         this.cursor.setFrameOrder(cursorFrameOrders[0]);
      }

      this.attacker = attacker;
      this.defender = defender;
   }

   /**
    * Applies the consequences of a fight whose health changes were already made by attack() calls,
    * whether from the on-map exchange or the battle scene. If both units reach zero health,
    * deadUnit ends up as the defender, since it is assigned second; update then turns deadUnit
    * into a corpse or removes it 300 ms after lastKillTime.
    */
   public void finishBattle() {
      this.clearSelection();
      if(this.attacker.health <= 0) {
         this.deadUnit = this.attacker;
      } else if(this.attacker.levelUp()) {
         this.addEffect(this.statusSprite, this.attacker.posX + 3, this.attacker.posY + 3, 0, 0, 1, 800).setFrameOrder(levelUpFrames);
         this.addEffect(this.sparkSprite, this.attacker.posX, this.attacker.posY, 0, 0, 1, 50);
         MainCanvas.playSound(6, 1);
      }

      if(this.defender.health <= 0) {
         this.deadUnit = this.defender;
      } else {
         // Attacker flag 128 gives a surviving defender status 1 and the weak marker; nextTurn
         // clears the status when play passes from the defender's side to the other side.
         if(this.attacker.hasFlag((short)128)) {
            this.addEffect(this.statusSprite, this.defender.posX + 4, this.defender.posY + 3, 0, 0, 1, 800).setFrameOrder(weakFrames);
            this.addEffect(this.sparkSprite, this.defender.posX, this.defender.posY, 0, 0, 1, 50);
            this.defender.addStatus((byte)1);
         }

         if(this.defender.levelUp()) {
            this.addEffect(this.statusSprite, this.defender.posX + 3, this.defender.posY + 3, 0, 0, 1, 800).setFrameOrder(levelUpFrames);
            this.addEffect(this.sparkSprite, this.defender.posX, this.defender.posY, 0, 0, 1, 50);
            MainCanvas.playSound(6, 1);
         }
      }

      if(this.deadUnit != null) {
         this.addEffect(this.sparkSprite, this.deadUnit.posX, this.deadUnit.posY, 0, 0, 1, 50);
         MainCanvas.playSound(3, 1);
      }

      this.lastKillTime = this.time;
      // On a computer turn, aiStep 6 makes updateAi pause 1000 ms before choosing the next unit.
      if(this.sideControl[this.turnIndex] == 0) {
         this.stageStartTime = this.time;
         this.aiStep = 6;
      }

      this.cursor.setFrameOrder(cursorFrameOrders[0]);
      this.battleState = 0;
      // The attacker is marked done even when it is the unit that died; both references are then
      // cleared.
      this.attacker.markDone();
      this.defender = null;
      this.attacker = null;
   }

   /**
    * Handles the lcdui forms opened from the menus. While commandsEnabled is false, one command is
    * swallowed and the flag set back to true.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(!this.commandsEnabled) {
         this.commandsEnabled = true;
         return;
      }
      if(command == this.backCommand) {
         display.show(display);
      } else if(command == this.moreCommand) {
         Form form = (Form)displayable;
         // Each press shows page helpPage as string 86 plus helpPage, replacing the form's first
         // item. Showing page 17, which is string 103, removes the command, so pages 0 to 17 are
         // reachable.
         form.setTitle(MainCanvas.getString(7) + " - " + this.helpPage);
         form.delete(0);
         form.append(MainCanvas.formatText(MainCanvas.getString(86 + this.helpPage)));
         if(this.helpPage >= 17) {
            form.removeCommand(this.moreCommand);
         }

         ++this.helpPage;
      } else if(command == this.okCommand) {
         // Compares setting 0 before and after saving: turning it off stops all sounds, turning it
         // on restarts sound 4 on the map or sound 0 on the title screen.
         boolean soundWasOn = MainCanvas.settings[0];
         this.saveSettings();
         if(soundWasOn != MainCanvas.settings[0]) {
            if(!MainCanvas.settings[0]) {
               MainCanvas.stopSounds();
            } else if(this.screenMode == 1) {
               MainCanvas.playSound(4, 0);
            } else if(this.screenMode == 0) {
               MainCanvas.playSound(0, 0);
            }
         }

         display.show(display);
      }
   }

   /**
    * New effects go to pendingSprites, not effects. update moves them over after stepping and
    * pruning effects, so an effect added during a tick is first stepped on the next.
    * updateBattleScene does not move them, so effects added here during the battle scene wait
    * until map updates resume.
    */
   public Sprite addEffect(Sprite template, int x, int y, int dx, int dy, int loops, int delay) {
      Sprite effect = Sprite.create(template, dx, dy, loops, delay, (byte)0);
      effect.setPosition(x, y);
      this.pendingSprites.addElement(effect);
      return effect;
   }

   /**
    * Enters move selection (state 1): marks the unit's movable tiles in moveRange and resets the
    * outline pulse, whose first update clamps tintColor to the bright end.
    */
   public void beginMove(Unit unit) {
      this.confirmVisible = true;
      // A unit that was just bought (justBought) cannot cancel its move, because it has
      // already been paid for and placed.
      this.cancelVisible = !this.justBought;
      this.tintColor = 268435455;
      this.battleState = 1;
      this.needsRefresh = true;
      this.fillMoveRange(this.moveRange, 0);
      unit.markMovable(this.moveRange);
      this.showMoveRange = true;
      this.tintRed = false;
      this.cursor.setFrameOrder(cursorFrameOrders[2]);
   }

   /**
    * Acts only in the post-move menu (state 3): puts selectedUnit back on the tile recorded when
    * its move was confirmed and reopens move selection from there.
    */
   public void confirmMove() {
      if(this.battleState == 3) {
         this.selectedUnit.setTile(this.prevTileX, this.prevTileY);
         this.selectedUnit.markMovable(this.moveRange);
         this.beginMove(this.selectedUnit);
         this.needsRefresh = true;
      }
   }

   /**
    * Dispatches a chosen panel line. Lines are recognised by their text from the string table,
    * except for the continue, map and player panels, where the source panel and index decide. The
    * source panel is closed at the end unless a branch opened a form over it or returned early.
    */
   public void handleMenuItem(int index, String item, Panel source) throws Exception {
      boolean closeSource = true;
      if(!item.equals(MainCanvas.getString(1)) && source != this.continuePanel) {
         if(item.equals(MainCanvas.getString(2))) {
            // Lists seven campaign levels: those up to levelData[0] show their names from string
            // 49 onward, later ones show ???. With levelData[0] of 2 the list has three names and
            // four ???.
            this.continuePanel = new Panel(this, (byte)0, 0);
            String[] levels = new String[7];
            int length = levels.length;

            for(int i = 0; i < length; ++i) {
               if(i <= this.levelData[0]) {
                  levels[i] = MainCanvas.getString(49 + i);
               } else {
                  levels[i] = "???";
               }
            }

            this.continuePanel.setLinesInHeight(levels);
            this.continuePanel.place((byte)1, MainCanvas.halfWidth, MainCanvas.halfHeight, source, 48);
         } else if(item.equals(MainCanvas.getString(3))) {
            // Writes the save record; if saving throws, nothing is shown and battleState is left
            // unchanged.
            try {
               display.saveRecord("save", this.saveState());
               Panel.createDialog(this, null, MainCanvas.getString(41), 1000, true);
               this.battleState = 0;
            } catch (Exception e) {
            }
         } else if(item.equals(MainCanvas.getString(4))) {
            try {
               byte[] data = display.loadRecord("save");
               this.loading = true;
               display.requestRepaint();
               this.loadGame();
               this.loadState(data);
               // loadLevel inside loadState called setBlocking(false) for a campaign level; this
               // call releases that block so the restored game takes input.
               if(this.gameMode == 0) {
                  this.setBlocking(true);
               }

               Panel.createDialog(this, null, MainCanvas.getString(42), 1000, true);
               this.loading = false;
            } catch (Exception e) {
               // The error dialog is given the menu panel that was used as its parent.
               this.loading = false;
               Panel.createDialog(this, null, MainCanvas.getString(43), 1000, true).parent = source;
            }

            this.battleState = 0;
         } else if(item.equals(MainCanvas.getString(5))) {
            this.mapPanel = new Panel(this, (byte)0, 0);
            this.mapPanel.setLinesInHeight(mapNames);
            this.mapPanel.place((byte)1, MainCanvas.halfWidth, MainCanvas.halfHeight, source, 48);
         } else if(source == this.mapPanel) {
            this.selectedMap = index;
            this.playersPanel = new Panel(this, (byte)0, 0);
            String[] choices = new String[2];

            for(int i = 0; i < 2; ++i) {
               choices[i] = (i + 1) + " " + MainCanvas.getString(17);
            }

            this.playersPanel.setLinesInHeight(choices);
            this.playersPanel.place((byte)1, MainCanvas.halfWidth, MainCanvas.halfHeight, source, 48);
         } else if(source == this.playersPanel) {
            if(index == 0) {
               // Player count index 0 makes side 1 computer controlled (sideControl 0). Index 1
               // makes it player controlled (sideControl 1), for two players on one device.
               this.sideControl[1] = 0;
            } else {
               this.sideControl[1] = 1;
            }

            // Versus mode (gameMode 1) gives each side 1000 gold in loadLevel. loadLevel reads
            // this.levelIndex only for campaign text, so assigning levelIndex after it works here.
            this.gameMode = 1;
            this.nextStepDelay = 8;
            this.loading = true;
            display.requestRepaint();
            this.loadGame();
            this.loadLevel(this.selectedMap);
            this.levelIndex = this.selectedMap;
            this.objectivePanel.place((byte)0, 0, 0, null, 0);
            this.loading = false;
            this.battleState = 0;
         } else if(item.equals(MainCanvas.getString(6))) {
            // Options form with four checkboxes preset from MainCanvas.settings. The menu panel
            // stays open (closeSource false) because okCommand applies the choices through
            // saveSettings and returns to the canvas.
            this.optionsGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, MainCanvas.optionNames, null);

            for(int i = 0; i < 4; ++i) {
               this.optionsGroup.setSelectedIndex(i, MainCanvas.settings[i]);
            }

            Form form = new Form(MainCanvas.getString(6));
            form.append(this.optionsGroup);
            form.addCommand(this.okCommand);
            form.setCommandListener(this);
            display.show(form);
            closeSource = false;
         } else if(item.equals(MainCanvas.getString(7))) {
            // Help starts at page 0 with string 13; moreCommand then pages through strings 86
            // onward.
            this.helpPage = 0;
            Form form = new Form(MainCanvas.getString(7));
            form.append(MainCanvas.formatText(MainCanvas.getString(13)));
            form.addCommand(this.backCommand);
            form.addCommand(this.moreCommand);
            form.setCommandListener(this);
            display.show(form);
            closeSource = false;
         } else if(item.equals(MainCanvas.getString(8))) {
            Form form = new Form(MainCanvas.getString(8));
            form.append(MainCanvas.formatText(MainCanvas.getString(0) + MainCanvas.getString(14)));
            form.addCommand(this.backCommand);
            form.setCommandListener(this);
            display.show(form);
            closeSource = false;
         } else {
            // Exit returns before the source panel is closed.
            if(item.equals(MainCanvas.getString(9))) {
               display.exit();
               return;
            }
            // Opens the in-game menu: the save entry followed by the title menu entries.
            if(item.equals(MainCanvas.getString(27))) {
               Panel panel = new Panel(this, (byte)0, 0);
               panel.setLinesInHeight(this.gameMenuLabels);
               panel.place((byte)1, MainCanvas.halfWidth, MainCanvas.halfHeight, source, 48);
            } else if(item.equals(MainCanvas.getString(28))) {
               this.justBought = false;
               this.beginMove(this.selectedUnit);
            } else if(item.equals(MainCanvas.getString(29))) {
               // Attack targeting: the current battleState is kept so cancel can return to it, and
               // targets holds what findUnitsInRange reports in mode 0 from the unit's tile.
               // actionOptions offers this entry only when that list is non-empty, so targetIndex
               // 0 is valid.
               this.fillMoveRange(this.moveRange, 0);
               this.prevBattleState = this.battleState;
               this.battleState = 6;
               this.needsRefresh = true;
               this.targets = this.selectedUnit.findUnitsInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, (byte)0);
               this.targetIndex = 0;
               this.showMoveRange = true;
               this.tintRed = true;
               this.selectedUnit.markTilesAround(this.moveRange, this.selectedUnit.tileX, this.selectedUnit.tileY);
               this.cursor.setFrameOrder(cursorFrameOrders[1]);
               this.cancelVisible = true;
               this.confirmVisible = true;
            } else if(item.equals(MainCanvas.getString(30))) {
               (new Panel(this, (byte)2, 8)).place((byte)8, 0, this.goldPanel.height, source, 0);
            } else if(item.equals(MainCanvas.getString(31))) {
               // The unit is spent without acting and the selection cleared.
               this.selectedUnit.markDone();
               this.clearSelection();
               this.battleState = 0;
            } else if(item.equals(MainCanvas.getString(33))) {
               // battleState 8 makes update call nextTurn once blocks is zero and the dialog has
               // closed.
               Panel.createDialog(this, null, MainCanvas.getString(40), 1000, true);
               this.battleState = 8;
               this.stateStartTime = this.time;
            } else if(item.equals(MainCanvas.getString(34))) {
               // A capture rewrites the owner block of the building's tile value and shows a
               // dialog; the unit is marked done whether or not canCapture held.
               if(this.canCapture(this.selectedUnit.tileX, this.selectedUnit.tileY, this.selectedUnit)) {
                  this.setBuildingOwner(this.selectedUnit.tileX, this.selectedUnit.tileY, this.selectedUnit.side);
                  Panel.createDialog(this, null, MainCanvas.getString(39), 1000, true);
                  this.battleState = 9;
                  MainCanvas.playSound(8, 1);
                  this.stateStartTime = this.time;
               }

               this.selectedUnit.markDone();
            } else if(item.equals(MainCanvas.getString(35))) {
               // Targeting for the flag 32 action through findUnitsInRange mode 1; confirming in
               // state 7 runs startHitEffect instead of beginAttack.
               this.prevBattleState = this.battleState;
               this.battleState = 7;
               this.targets = this.selectedUnit.findUnitsInRange(this.selectedUnit.tileX, this.selectedUnit.tileY, (byte)1);
               this.showMoveRange = true;
               this.tintRed = true;
               this.selectedUnit.markTilesAround(this.moveRange, this.selectedUnit.tileX, this.selectedUnit.tileY);
               this.cancelVisible = true;
            } else if(item.equals(MainCanvas.getString(36))) {
               (new Panel(this, (byte)7, 0)).place((byte)0, 0, 0, source, 0);
            } else if(item.equals(MainCanvas.getString(37))) {
               this.objectivePanel.place((byte)0, 0, 0, source, 0);
            } else {
               // Any line not matched above is taken as a purchase, with its index used as the
               // unit type. The new unit stands on selectedUnit's tile and enters move selection
               // at once, and justBought hides the cancel hint.
               this.selectedUnit = this.buyUnit((byte)index, this.selectedUnit.tileX, this.selectedUnit.tileY);
               this.justBought = true;
               this.beginMove(this.selectedUnit);
            }
         }
      } else {
         if(source == this.continuePanel) {
            // Entries past the unlocked level do nothing, and the panel stays open.
            if(index > this.levelData[0]) {
               return;
            }

            this.levelIndex = index;
            this.continuePanel = null;
         } else {
            this.levelIndex = 0;
         }

         // The campaign always gives side 1 to the computer. The title images are dropped and a
         // collection requested before the map assets load.
         this.gameMode = 0;
         this.sideControl[1] = 0;
         this.splashImage = null;
         this.logoImage = null;
         this.loading = true;
         display.requestRepaint();
         System.gc();
         this.loadGame();
         this.loadLevel(this.levelIndex);
         this.loading = false;
         this.battleState = 0;
      }

      if(closeSource) {
         source.close(true);
      }
   }

   /**
    * Spends the cost from the gold at turnIndex and creates the unit for activeSide on the given
    * tile. It does not check funds; updateAi calls canBuy first.
    */
   public Unit buyUnit(int type, int tileX, int tileY) {
      this.gold[this.turnIndex] -= Unit.cost[type];
      return Unit.create((byte)type, this.activeSide, tileX, tileY);
   }

   public Sprite getUnitSprite(byte side, byte type) {
      return this.unitFrames[side][type];
   }

   /**
    * Resets turn, selection and script state and reads a map from /1.pak: m plus the level for the
    * campaign, s plus the map number for versus. Starting gold is 1000 in versus and 300 in the
    * campaign, and the two gold entries written need playerCount of at least 2. loadGame must have
    * run, since tileCount and infoPanel are used.
    */
   public void loadLevel(int level) throws Exception {
      MainCanvas.stopSounds();
      this.effects = new Vector();
      this.turnNumber = 0;
      this.activeSide = 0;
      this.turnIndex = 0;
      this.scriptStep = 0;
      this.commanders = null;
      this.units = new Vector();
      this.selectedUnit = null;
      this.targets = null;
      this.focusUnit = null;
      this.infoPanel.unit = null;
      this.mapTiles = null;
      this.moveRange = null;
      this.gold = new int[this.playerCount];
      if(this.gameMode == 1) {
         this.gold[0] = 1000;
         this.gold[1] = 1000;
      } else {
         this.gold[0] = 300;
         this.gold[1] = 300;
      }

      this.needsRefresh = true;
      MainCanvas.openPack("/1.pak");
      int mapNumber = level;
      String mapName;
      if(this.gameMode == 0) {
         // the last campaign level reuses the tiles of level 5
         if(level == 6) {
            mapNumber = 5;
         }

         mapName = "m" + mapNumber;
      } else {
         mapName = "s" + mapNumber;
      }

      // Map stream: ints cols and rows, then cols*rows tile bytes column by column, an int n
      // followed by n*4 bytes that are skipped, then an int unit count and per unit a code byte
      // and pixel x and y shorts.
      DataInputStream stream = new DataInputStream(MainCanvas.openStream(mapName));
      this.mapCols = stream.readInt();
      this.mapRows = stream.readInt();
      this.mapTiles = new byte[this.mapCols][this.mapRows];
      this.moveRange = new byte[this.mapCols][this.mapRows];
      int buildingCount = 0;
      // Room for at most 30 building tiles. Each entry holds col, row and the owner at load time,
      // and buildingTiles keeps only the used entries.
      byte[][] found = new byte[30][3];

      for(short col = 0; col < this.mapCols; ++col) {
         for(short row = 0; row < this.mapRows; ++row) {
            this.mapTiles[col][row] = stream.readByte();
            this.moveRange[col][row] = 0;
            if(this.mapTiles[col][row] >= this.tileCount) {
               found[buildingCount][0] = (byte)col;
               found[buildingCount][1] = (byte)row;
               found[buildingCount][2] = (byte)this.buildingOwner(col, row);
               ++buildingCount;
            }
         }
      }

      this.buildingTiles = new byte[buildingCount][];

      for(short i = 0; i < buildingCount; ++i) {
         this.buildingTiles[i] = found[i];
      }

      this.mapWidthPx = this.mapCols * 16;
      this.mapHeightPx = this.mapRows * 16;
      // For level 6 the tile grid comes from m5; the stream is reopened on m6, its two size ints
      // are read past, and the sections that follow are read from m6.
      if(level == 6) {
         stream.close();
         stream = new DataInputStream(MainCanvas.openStream("m" + level));
         stream.readInt();
         stream.readInt();
      }

      stream.skip(stream.readInt() * 4);
      int unitCount = stream.readInt();
      this.commanders = new Unit[this.playerCount];

      for(short i = 0; i < unitCount; ++i) {
         // The unit code is side*11 + type, so 20 is type 9 for side 1. Positions are pixels
         // divided by 16 into tiles, so x 48 is column 3.
         byte code = stream.readByte();
         int x = stream.readShort() * 16 / 16;
         int y = stream.readShort() * 16 / 16;
         byte type = (byte)(code % 11);
         byte side = (byte)(code / 11);
         Unit unit = Unit.create(type, side, x / 16, y / 16);
         if(type == 9) {
            this.commanders[side] = unit;
         }
      }

      stream.close();
      MainCanvas.closePack();
      if(this.gameMode == 0) {
         // Campaign dialogs come from strings 49, 56 and 104 plus levelIndex, which must already
         // hold this level. setBlocking(false) holds input until a level script releases it, and
         // the 500 ms wait delays the first script step.
         this.objectivePanel = Panel.createDialog(this, MainCanvas.getString(49 + this.levelIndex), MainCanvas.getString(56 + this.levelIndex), -1, false);
         this.scriptPanel = Panel.createDialog(this, null, MainCanvas.getString(104 + this.levelIndex), -1, false);
         this.setBlocking(false);
         this.setScriptWait(500);
      } else {
         this.objectivePanel = Panel.createDialog(this, MainCanvas.getString(37), MainCanvas.getString(63), -1, false);
      }

      MainCanvas.playSound(4, 0);
      this.missionEnded = false;
      // savedCursorX and savedCursorY start at side 1's commander, so the first nextTurn moves the
      // cursor there and keeps side 0's position for its return.
      if(this.commanders[1] != null) {
         this.savedCursorX = this.commanders[1].tileX;
         this.savedCursorY = this.commanders[1].tileY;
      } else {
         this.savedCursorX = 0;
         this.savedCursorY = 0;
      }

      // Requires a side 0 commander among the map's units.
      this.setCursor(this.commanders[0].tileX, this.commanders[0].tileY);
      this.camera_focus(this.commanders[0].posX, this.commanders[0].posY);
   }

   /**
    * targets becomes an empty array rather than null, so later length checks still work.
    */
   public void clearSelection() {
      this.targetIndex = 0;
      this.selectedUnit = null;
      this.targets = new Unit[0];
      this.fillMoveRange(this.moveRange, 0);
      this.showMoveRange = false;
      this.tintRed = false;
   }

   /**
    * Covers only mapCols by mapRows, the size loadLevel allocated.
    */
   public void fillMoveRange(byte[][] grid, int value) {
      for(int col = 0; col < this.mapCols; ++col) {
         for(int row = 0; row < this.mapRows; ++row) {
            grid[col][row] = (byte)value;
         }
      }
   }

   /**
    * Finishes a unit's move: stops sound 7, which starts when a player confirms a move, releases
    * the focus and the disableInput count taken with it, and hides the range. While a script lock
    * is active (inputLocked) nothing else happens.
    */
   public void endUnitTurn(Unit unit) {
      MainCanvas.stopSound(7);
      this.setFocusUnit(null);
      this.fillMoveRange(this.moveRange, 0);
      this.showMoveRange = false;
      if(this.inputLocked) {
         return;
      }
      // A player side gets the post-move action menu (state 3); a computer side resumes updateAi
      // at aiStep 4.
      if(this.sideControl[this.turnIndex] == 1) {
         this.showCursor = true;
         this.cursor.setFrameOrder(cursorFrameOrders[0]);
         this.battleState = 3;
         this.actionMenu = new Panel(this, (byte)0, 8);
         this.actionMenu.setLinesInHeight(this.actionOptions(unit, (byte)0));
         this.actionMenu.place((byte)8, 0, this.goldPanel.height, null, 0);
         MainCanvas.playSound(5, 1);
      } else if(this.sideControl[this.turnIndex] == 0) {
         this.aiStep = 4;
      }
   }

   /**
    * beforeMove 1 builds the list shown before moving, ending with the move entry (string 28);
    * otherwise the list ends with the wait entry (string 31). Buy (string 30) appears only before
    * moving, for a selectedUnit with flag 4 on a type 8 tile; capture when canCapture holds;
    * attack when mode 0 finds targets, though a type 7 unit gets it only before moving; the flag
    * 32 action when mode 1 finds targets.
    */
   public String[] actionOptions(Unit unit, byte beforeMove) {
      Vector options = new Vector();
      if(beforeMove == 1 && this.selectedUnit.hasFlag((short)4) && this.tileTypeAt(this.selectedUnit.tileX, this.selectedUnit.tileY) == 8) {
         options.addElement(MainCanvas.getString(30));
      }

      if(this.canCapture(unit.tileX, unit.tileY, unit)) {
         options.addElement(MainCanvas.getString(34));
      }

      if((beforeMove == 1 || unit.type != 7) && unit.findUnitsInRange(unit.tileX, unit.tileY, (byte)0).length > 0) {
         options.addElement(MainCanvas.getString(29));
      }

      if(unit.hasFlag((short)32) && unit.findUnitsInRange(unit.tileX, unit.tileY, (byte)1).length > 0) {
         options.addElement(MainCanvas.getString(35));
      }

      if(beforeMove == 1) {
         options.addElement(MainCanvas.getString(28));
      } else {
         options.addElement(MainCanvas.getString(31));
      }

      String[] labels = new String[options.size()];
      options.copyInto(labels);
      return labels;
   }

   /**
    * Title intro, one step per update: state 0 wipes in the logo until time reaches 1500 ms, state
    * 1 wipes it out over 15 updates, state 2 slides the splash layers for 15 updates, and state 3
    * wipes in the title over 15 updates and then waits for a key.
    */
   public void updateIntro() {
      switch(this.introState) {
      case 0:
         if(this.timer < 15) {
            ++this.timer;
         }

         if(this.time >= 1500L) {
            this.introState = 1;
            this.logoShown = true;
            this.timer = 0;
         }
         break;
      case 1:
         if(this.timer >= 15) {
            MainCanvas.playSound(0, 1);
            this.logoImage = null;
            this.timer = 0;
            ++this.introState;
            break;
         }
         ++this.timer;
         break;
      case 2:
         if(this.splashBgY < 0) {
            ++this.splashBgY;
            this.splashFgY -= 2;
            ++this.introTicks;
            break;
         }
         this.timer = 0;
         ++this.introState;
         break;
      case 3:
         if(this.timer < 15) {
            ++this.timer;
            ++this.introTicks;
            break;
         }
         // time steps by 50 ms, so this holds every other update and the prompt toggles every 100
         // ms.
         if(this.time % 100L == 0L) {
            this.blinkPrompt = !this.blinkPrompt;
         }

         // The menu opens only after the wipe-in of intro state 1 (logoShown) and only while no
         // block is held.
         if(display.isKeyHit(-1) && this.logoShown && this.disableInput == 0) {
            Panel panel = new Panel(this, (byte)0, 0);
            panel.setLines(this.menuLabels, display.canvasHeight - 4 - this.splashImage.height);
            panel.place((byte)1, MainCanvas.halfWidth, 4 + this.splashImage.height, null, 16);
            display.clearKeys();
         }
         break;
      default:
         break;
      }
   }

   /**
    * One game tick. The battle scene takes over entirely in screenMode 2. Otherwise the script
    * runs first, then, unless settledPanels is set, intro or map logic, the cancel key and
    * effects; panels are updated on every tick.
    */
   public void update() throws Exception {
      // All timers compare against this 50 ms per-tick clock, so a duration such as 800 ms lasts
      // 16 ticks.
      this.time += 50L;
      if(this.screenMode == 2) {
         this.updateBattleScene();
         return;
      }
      this.updateScript();
      if(this.pendingEvent != -1) {
         if(MainCanvas.settings[2]) {
            this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(86 + this.pendingEvent), (byte)-1, (byte)2);
         }

         this.pendingEvent = -1;
      }

      if(this.settledPanels == 0) {
         if(this.screenMode == 0) {
            this.updateIntro();
         } else {
            // blinkOn flips every 300 ms, which is six ticks.
            if(this.time - this.lastBlinkFlip >= 300L) {
               this.blinkOn = !this.blinkOn;
               this.lastBlinkFlip = this.time;
            }

            // During a wipe nothing else on the map runs. timer counts to 16, then the pending
            // action runs: the next level for state 10, the ending menu countdown for state 11,
            // and otherwise the battle scene for the stored attacker and defender.
            if(this.transitioning) {
               ++this.timer;
               if(this.timer > 15) {
                  // Winning unlocks the next level in levelData and saves it only when it is
                  // beyond the stored value; a failed save is dropped.
                  if(this.battleState == 10) {
                     ++this.levelIndex;
                     if(this.levelIndex > this.levelData[0]) {
                        this.levelData[0] = (byte)this.levelIndex;

                        try {
                           display.saveRecord("levels", this.levelData);
                        } catch (Exception e) {
                        }
                     }

                     this.loadLevel(this.levelIndex);
                     this.battleState = 0;
                  } else if(this.battleState == 11) {
                     this.creditsStep = 0;
                     this.stateStartTime = this.time;
                  } else {
                     this.startBattleScene(this.attacker, this.defender);
                     this.bestAttackTarget = null;
                     this.clearSelection();
                  }

                  this.transitioning = false;
               } else {
                  display.requestRepaint();
               }

               return;
            }

            // animPhase cycles 0 to 7 to shift the path dashes while a path is shown.
            if(this.movePath != null) {
               this.animPhase = (this.animPhase + 1) % 8;
            }

            // pulse the move range outline between bright and dim
            if(this.showMoveRange) {
               this.tintColor += this.tintStep;
               if(this.tintColor >= 16777215) {
                  this.tintColor = 16777215;
                  this.tintStep = -986895;
               } else if(this.tintColor <= 10461087) {
                  this.tintColor = 10461087;
                  this.tintStep = 986895;
               }
            }

            // The cursor animation advances every 200 ms while the cursor is shown.
            if(this.showCursor && this.time - this.lastBlinkTime >= 200L) {
               this.cursor.nextFrame();
               this.lastBlinkTime = this.time;
            }

            // The cursor slides 8 pixels per tick, so crossing one tile takes two ticks; keys move
            // cursorCol and cursorRow only once the cursor sits on a tile boundary.
            int targetX = this.cursorCol * 16;
            int targetY = this.cursorRow * 16;
            int cursorX = this.cursor.posX;
            int cursorY = this.cursor.posY;
            if(targetX > cursorX) {
               cursorX += 8;
            } else if(targetX < cursorX) {
               cursorX -= 8;
            }

            if(targetY > cursorY) {
               cursorY += 8;
            } else if(targetY < cursorY) {
               cursorY -= 8;
            }

            this.cursor.setPosition(cursorX, cursorY);
            // End of turn waits until blocks is zero and no dialog remains, then nextTurn runs
            // once and the state returns to idle.
            if(this.battleState == 8) {
               if(this.blocks == 0 && this.activeDialog == null) {
                  this.nextTurn();
                  this.battleState = 0;
               }
            } else if(this.battleState == 9) {
               if(this.activeDialog == null) {
                  this.battleState = 0;
               }
            } else if(this.battleState == 11) {
               if(!this.transitioning && this.creditsStep == 0 && this.time - this.stateStartTime >= 1000L) {
                  Panel panel = new Panel(this, (byte)0, 0);
                  panel.setLinesInHeight(this.menuLabels);
                  panel.place((byte)1, MainCanvas.halfWidth, MainCanvas.halfHeight, null, 48);
                  panel.hasAux = false;
                  this.creditsStep = 1;
               }
            } else if(this.battleState == 10) {
               if(this.activeDialog == null) {
                  this.transitioning = true;
                  this.timer = 0;
               }
            } else if(this.battleState == 13) {
               if(this.battleStep == 0) {
                  this.attacker.attack(this.defender);
                  this.defender.startFlash(400);
                  this.addEffect(this.redSparkSprite, this.defender.posX, this.defender.posY, 0, 0, 2, 50);
                  this.battleStepTime = this.time;
                  ++this.battleStep;
               } else if(this.battleStep == 1) {
                  if(this.time - this.battleStepTime >= 800L) {
                     this.setCursor(this.attacker.tileX, this.attacker.tileY);
                     if(this.defender.canAttackFrom(this.attacker, this.attacker.tileX, this.attacker.tileY)) {
                        this.defender.attack(this.attacker);
                        this.attacker.startFlash(400);
                        this.addEffect(this.redSparkSprite, this.attacker.posX, this.attacker.posY, 0, 0, 2, 50);
                        this.battleStepTime = this.time;
                        ++this.battleStep;
                     } else {
                        this.finishBattle();
                     }
                  }
               } else if(this.time - this.battleStepTime >= 800L) {
                  this.finishBattle();
               }
            } else if(this.deadUnit != null) {
               if(this.time - this.lastKillTime >= 300L) {
                  this.addEffect(this.smokeSprite, this.deadUnit.posX, this.deadUnit.posY, 0, -3, 1, 100);
                  if(this.gameMode == 0 && this.commanders[1] != null && this.deadUnit == this.commanders[1] && this.levelIndex != 4) {
                     if(this.levelIndex != 6) {
                        this.units.removeElement(this.deadUnit);
                        this.commanders[1] = null;
                     }
                  } else if(this.deadUnit.type == 10) {
                     this.units.removeElement(this.deadUnit);
                  } else {
                     this.deadUnit.state = 3;
                     this.deadUnit.deathTurn = this.turnNumber;
                  }

                  this.deadUnit = null;
                  this.infoPanel.layoutSlot();
               }
            } else if(this.hitUnit != null) {
               if(this.time - this.hitTime >= 400L) {
                  this.units.removeElement(this.hitUnit);
                  Unit.create((byte)10, this.hitSide, this.hitUnit.tileX, this.hitUnit.tileY).markDone();
                  this.hitUnit = null;
               }
            } else if(!this.missionEnded) {
               if(this.sideControl[this.turnIndex] == 0) {
                  this.updateAi();
               } else if(display.currentScreen == this && this.disableInput == 0) {
                  // While the confirm hint is visible, key 1024 is turned into key 16, so both
                  // keys confirm.
                  if(this.confirmVisible && display.isKeyHit(1024)) {
                     display.pressKey(16);
                     display.clearKey(1024);
                  }

                  // Cursor keys move the tile cursor in every state except target choice, at most
                  // once per 150 ms and only once the cursor has finished sliding. Key 4 lowers
                  // cursorCol and key 8 raises it, key 1 lowers cursorRow and key 2 raises it, all
                  // kept inside the map.
                  if(this.battleState != 6 && this.battleState != 7) {
                     if(this.time - this.lastMoveTime >= 150L && this.cursor.posX % 16 == 0 && this.cursor.posY % 16 == 0) {
                        if(!display.isKeyDown(4) && !display.isKeyRepeated(4)) {
                           if(display.isKeyDown(8) || display.isKeyRepeated(8)) {
                              if(this.cursorCol < this.mapCols - 1) {
                                 ++this.cursorCol;
                              }

                              this.needsRefresh = true;
                              this.lastMoveTime = this.time;
                           }
                        } else {
                           if(this.cursorCol > 0) {
                              --this.cursorCol;
                           }

                           this.needsRefresh = true;
                           this.lastMoveTime = this.time;
                        }

                        if(!display.isKeyDown(1) && !display.isKeyRepeated(1)) {
                           if(display.isKeyDown(2) || display.isKeyRepeated(2)) {
                              if(this.cursorRow < this.mapRows - 1) {
                                 ++this.cursorRow;
                              }

                              this.needsRefresh = true;
                              this.lastMoveTime = this.time;
                           }
                        } else {
                           if(this.cursorRow > 0) {
                              --this.cursorRow;
                           }

                           this.needsRefresh = true;
                           this.lastMoveTime = this.time;
                        }

                        // During move selection the path is recomputed only when the new tile is
                        // in range, so the last valid path stays drawn otherwise; in other states
                        // the info panel follows the cursor.
                        if(this.needsRefresh) {
                           if(this.battleState == 1) {
                              if(this.moveRange[this.cursorCol][this.cursorRow] > 0) {
                                 this.movePath = this.selectedUnit.findPath(this.selectedUnit.tileX, this.selectedUnit.tileY, this.cursorCol, this.cursorRow);
                              }
                           } else {
                              this.infoPanel.layoutSlot();
                           }
                        }

                        this.needsRefresh = false;
                     }

                     // A destination is accepted when it is in range and either empty or the
                     // unit's own tile, so staying put is a valid move. prevTileX and prevTileY
                     // keep the start for confirmMove, and setFocusUnit holds input until
                     // endUnitTurn.
                     if(this.battleState == 1) {
                        if(display.isKeyDown(16) && this.selectedUnit != null) {
                           Unit occupant = this.findUnit(this.cursorCol, this.cursorRow, (byte)0);
                           if(this.moveRange[this.cursorCol][this.cursorRow] > 0 && (occupant == null || occupant == this.selectedUnit)) {
                              this.prevTileX = this.selectedUnit.tileX;
                              this.prevTileY = this.selectedUnit.tileY;
                              this.selectedUnit.moveTo(this.cursorCol, this.cursorRow);
                              this.setFocusUnit(this.selectedUnit);
                              this.showCursor = false;
                              this.showMoveRange = false;
                              this.movePath = null;
                              this.cancelVisible = false;
                              this.confirmVisible = false;
                              this.battleState = 2;
                              MainCanvas.playSound(7, 1);
                           }

                           display.clearKey(16);
                        }
                     } else if(this.battleState == 0) {
                        if(display.isKeyDown(256)) {
                           this.selectedUnit = this.findUnit(this.cursorCol, this.cursorRow, (byte)0);
                           if(this.selectedUnit != null) {
                              (new Panel(this, (byte)4, 0)).place((byte)0, 0, 0, null, 0);
                           }

                           display.clearKey(256);
                        } else if(display.isKeyDown(512)) {
                           if(this.commanders[this.activeSide] != null) {
                              this.setCursor(this.commanders[this.activeSide].tileX, this.commanders[this.activeSide].tileY);
                              this.camera_focus(this.commanders[this.activeSide].posX + 8, this.commanders[this.activeSide].posY + 8);
                           }
                        } else if(display.isKeyDown(32)) {
                           this.selectedUnit = this.findUnit(this.cursorCol, this.cursorRow, (byte)0);
                           if(this.selectedUnit != null) {
                              this.fillMoveRange(this.moveRange, 0);
                              this.selectedUnit.markReachable(this.moveRange);
                              this.tintRed = true;
                              this.showMoveRange = true;
                           }

                           display.clearKey(32);
                        } else if(!display.isKeyDown(128) && !display.isKeyDown(64) && (display.isKeyDown(16) || display.isKeyDown(1024))) {
                           this.selectedUnit = this.findUnit(this.cursorCol, this.cursorRow, (byte)0);
                           // Only a ready unit (state 0) of the active side gets its own menu; any
                           // other tile gives the general menu of end turn, string 36, objective
                           // and the in-game menu.
                           if(this.selectedUnit != null && this.selectedUnit.state == 0 && this.selectedUnit.side == this.activeSide) {
                              String[] options = this.actionOptions(this.selectedUnit, (byte)1);
                              // When moving is the only option, move selection starts without a
                              // menu.
                              if(options.length > 1) {
                                 this.actionMenu = new Panel(this, (byte)0, 8);
                                 this.actionMenu.setLinesInHeight(options);
                                 this.actionMenu.place((byte)8, 0, 24, null, 0);
                                 MainCanvas.playSound(5, 1);
                              } else {
                                 this.justBought = false;
                                 this.beginMove(this.selectedUnit);
                              }
                           } else {
                              this.selectedUnit = null;
                              String[] options = new String[]{MainCanvas.getString(33), MainCanvas.getString(36), MainCanvas.getString(37), MainCanvas.getString(27)};
                              this.actionMenu = new Panel(this, (byte)0, 8);
                              this.actionMenu.setLinesInHeight(options);
                              this.actionMenu.place((byte)8, 0, 24, null, 0);
                              MainCanvas.playSound(5, 1);
                           }

                           display.clearKey(16);
                           display.clearKey(1024);
                        }
                     }
                  } else {
                     // Target choice: keys 4 and 1 step back and keys 8 and 2 step forward,
                     // wrapping around, so with three targets stepping back from 0 gives 2.
                     if(display.isKeyDown(4)) {
                        --this.targetIndex;
                        if(this.targetIndex < 0) {
                           this.targetIndex = this.targets.length - 1;
                        }

                        display.clearKey(4);
                        this.needsRefresh = true;
                     } else if(display.isKeyDown(8)) {
                        ++this.targetIndex;
                        if(this.targetIndex >= this.targets.length) {
                           this.targetIndex = 0;
                        }

                        display.clearKey(8);
                        this.needsRefresh = true;
                     } else if(display.isKeyDown(1)) {
                        --this.targetIndex;
                        if(this.targetIndex < 0) {
                           this.targetIndex = this.targets.length - 1;
                        }

                        display.clearKey(1);
                        this.needsRefresh = true;
                     } else if(display.isKeyDown(2)) {
                        ++this.targetIndex;
                        if(this.targetIndex >= this.targets.length) {
                           this.targetIndex = 0;
                        }

                        display.clearKey(2);
                        this.needsRefresh = true;
                     }

                     // The cursor is placed on the current target on every tick of target choice.
                     this.setCursor(this.targets[this.targetIndex].tileX, this.targets[this.targetIndex].tileY);
                     if(this.needsRefresh) {
                        this.infoPanel.layoutSlot();
                     }

                     // Confirming in state 6 hands over to beginAttack; in state 7 the hit effect
                     // starts and the unit is spent at once.
                     if(display.isKeyDown(16)) {
                        if(this.battleState == 6) {
                           this.beginAttack(this.selectedUnit, this.targets[this.targetIndex]);
                        } else if(this.battleState == 7) {
                           this.startHitEffect(this.targets[this.targetIndex], this.activeSide);
                           this.selectedUnit.markDone();
                           this.battleState = 0;
                        }

                        this.showMoveRange = false;
                        this.tintRed = false;
                        this.cancelVisible = false;
                        this.confirmVisible = false;
                     }

                     this.needsRefresh = false;
                  }
               }
            }

            // Idle with no script block: gold and info panels in state 3 are placed again.
            // Otherwise, unless blocked or on the ending screen, they are closed with animation,
            // keeping the info panel during attack targeting; when blocked or on the ending screen
            // both close at once.
            if(this.battleState == 0 && this.blockingPanels == 0) {
               if(this.goldPanel.state == 3) {
                  this.goldPanel.place(this.goldPanel.anchor, 0, 0, null, 0);
               }

               if(this.infoPanel.state == 3) {
                  this.infoPanel.place(this.infoPanel.anchor, 0, 0, null, 0);
               }
            } else if(this.blockingPanels <= 0 && this.battleState != 11) {
               if(this.goldPanel.state == 2) {
                  this.goldPanel.close(false);
               }

               if(this.battleState == 6) {
                  if(this.infoPanel.state == 3) {
                     this.infoPanel.place(this.infoPanel.anchor, 0, 0, null, 0);
                  }
               } else if(this.infoPanel.state == 2) {
                  this.infoPanel.close(false);
               }
            } else {
               this.goldPanel.close(true);
               this.infoPanel.close(true);
            }

            int unitCount = this.units.size();

            for(int i = 0; i < unitCount; ++i) {
               ((Unit)this.units.elementAt(i)).update();
            }

            if(this.time - this.lastAnimTime >= 300L) {
               // The two water tiles take turns in the tileImages slot of the first one every 300
               // ms, so every map cell using that tile animates.
               this.tileAnimIndex = (this.tileAnimIndex + 1) % this.waterFrames.length;
               this.tileImages[this.waterTileIndex] = this.waterFrames[this.tileAnimIndex];
               this.lastAnimTime = this.time;
            }

            // The camera eases toward the cursor, or toward focusUnit while one is set.
            this.centerCameraOnCursor();
         }

         // Cancel (key 2048) is honoured only while its hint is shown; in state 1 it drops the
         // selection and returns the cursor to the unit.
         if(this.cancelVisible && display.isKeyHit(2048)) {
            if(this.battleState == 1) {
               this.battleState = 0;
               this.fillMoveRange(this.moveRange, 0);
               this.movePath = null;
               this.cursor.setFrameOrder(cursorFrameOrders[0]);
               this.setCursor(this.selectedUnit.tileX, this.selectedUnit.tileY);
               this.selectedUnit = null;
            } else if(this.battleState == 6 || this.battleState == 7) {
               // Cancelling target choice goes back to the state saved when Attack or Raise was
               // chosen and opens the action menu again.
               this.battleState = this.prevBattleState;
               this.actionMenu.place((byte)8, 0, 24, null, 0);
               this.cursor.setFrameOrder(cursorFrameOrders[0]);
               this.setCursor(this.selectedUnit.tileX, this.selectedUnit.tileY);
            }

            this.showMoveRange = false;
            this.tintRed = false;
            display.clearKey(2048);
            this.cancelVisible = false;
            this.confirmVisible = false;
         }

         // Effects are stepped from the end so removing a finished one does not skip the next.
         for(int i = this.effects.size() - 1; i >= 0; --i) {
            Sprite effect = (Sprite)this.effects.elementAt(i);
            effect.update();
            if(!effect.running) {
               this.effects.removeElement(effect);
            }
         }

         int pendingCount = this.pendingSprites.size();

         for(int i = 0; i < pendingCount; ++i) {
            this.effects.addElement(this.pendingSprites.elementAt(i));
         }

         this.pendingSprites.removeAllElements();
      }

      // Panels are updated from the end, which keeps the loop correct if an update removes its own
      // panel from panels.
      for(int i = this.panels.size() - 1; i >= 0; --i) {
         ((Panel)this.panels.elementAt(i)).update();
      }

      display.requestRepaint();
   }

   /**
    * Four sparks start 8 pixels out at the target's corners, each with dx and dy of 1 or -1
    * pointing toward the target. update replaces the target 400 ms after hitTime.
    */
   public void startHitEffect(Unit target, byte side) {
      this.hitUnit = target;
      this.hitSide = side;
      this.addEffect(this.sparkSprite, target.posX - 8, target.posY - 8, 1, 1, 3, 50);
      this.addEffect(this.sparkSprite, target.posX + 8, target.posY - 8, -1, 1, 3, 50);
      this.addEffect(this.sparkSprite, target.posX - 8, target.posY + 8, 1, -1, 3, 50);
      this.addEffect(this.sparkSprite, target.posX + 8, target.posY + 8, -1, -1, 3, 50);
      this.hitTime = this.time;
   }

   /**
    * Adds 8 to aim at the middle of the 16-pixel tile.
    */
   private void centerCameraOnCursor() {
      if(this.focusUnit == null) {
         this.camera_focus_move(this.cursor.posX + 8, this.cursor.posY + 8);
      } else {
         this.camera_focus_move(this.focusUnit.posX + 8, this.focusUnit.posY + 8);
      }
   }

   /**
    * Each non-null call adds one to disableInput and each null call removes one, whatever
    * focusUnit held before, so callers must pair them: one null call for each unit focused.
    */
   public void setFocusUnit(Unit unit) {
      this.focusUnit = unit;
      if(unit == null) {
         --this.disableInput;
      } else {
         ++this.disableInput;
      }
   }

   /**
    * Compares clamped offsets, so a point near the map edge counts as reached once the camera
    * stops at that edge.
    */
   public boolean isCameraAt(int x, int y) {
      return this.cameraX == this.clampCameraX(x) && this.cameraY == this.clampCameraY(y);
   }

   public boolean isCameraAtTile(int col, int row) {
      return this.isCameraAt(col * 16 + 8, row * 16 + 8);
   }

   /**
    * Returns the x offset added to map coordinates when drawing. A map wider than the screen puts
    * x at the screen center, clamped so no space shows past either map edge; a narrower map is
    * centered. With a 176-pixel screen and a 320-pixel map, x 40 gives 48, clamped to 0, and x 300
    * gives -212, clamped to -144.
    */
   public int clampCameraX(int x) {
      int offset;
      if(this.mapWidthPx > MainCanvas.screenWidth) {
         offset = MainCanvas.halfWidth - x;
         if(offset > 0) {
            offset = 0;
         } else if(offset < MainCanvas.screenWidth - this.mapWidthPx) {
            offset = MainCanvas.screenWidth - this.mapWidthPx;
         }
      } else {
         offset = (MainCanvas.screenWidth - this.mapWidthPx) / 2;
      }

      return offset;
   }

   /**
    * Same rule as clampCameraX, for the vertical offset.
    */
   public int clampCameraY(int y) {
      int offset;
      if(this.mapHeightPx > MainCanvas.screenHeight) {
         offset = MainCanvas.halfHeight - y;
         if(offset > 0) {
            offset = 0;
         } else if(offset < MainCanvas.screenHeight - this.mapHeightPx) {
            offset = MainCanvas.screenHeight - this.mapHeightPx;
         }
      } else {
         offset = (MainCanvas.screenHeight - this.mapHeightPx) / 2;
      }

      return offset;
   }

   /**
    * Jumps the camera at once; camera_focus_move eases instead.
    */
   public void camera_focus(int x, int y) {
      this.cameraX = this.clampCameraX(x);
      this.cameraY = this.clampCameraY(y);
   }

   /**
    * Moves each axis a quarter of the remaining distance, truncated toward zero and kept between 1
    * and 8 pixels. A distance of 100 moves 8, 30 moves 7, 3 moves 1 and -30 moves -7, so the
    * camera never overshoots and always arrives.
    */
   public void camera_focus_move(int x, int y) {
      int goalX = this.clampCameraX(x);
      int goalY = this.clampCameraY(y);
      int deltaX = goalX - this.cameraX;
      int deltaY = goalY - this.cameraY;
      // move a quarter of the way, at least 1 and at most 8 pixels per tick
      if(deltaX != 0) {
         int step = deltaX / 4;
         if(deltaX < 0) {
            if(step > -1) {
               step = -1;
            } else if(step < -8) {
               step = -8;
            }
         } else if(step < 1) {
            step = 1;
         } else if(step > 8) {
            step = 8;
         }

         this.cameraX += step;
      }

      if(deltaY != 0) {
         int step = deltaY / 4;
         if(deltaY < 0) {
            if(step > -1) {
               step = -1;
            } else if(step < -8) {
               step = -8;
            }
         } else if(step < 1) {
            step = 1;
         } else if(step > 8) {
            step = 8;
         }

         this.cameraY += step;
      }
   }

   /**
    * Places the cursor without sliding and refreshes the info panel for the new tile.
    */
   public void setCursor(int col, int row) {
      this.cursorCol = col;
      this.cursorRow = row;
      this.cursor.setPosition(col * 16, row * 16);
      this.infoPanel.layoutSlot();
   }

   /**
    * Draws only the tiles under the screen. The first tile is -camera/16 and drawing starts at
    * camera%16, so a camera of -40 starts at tile 2 at x -8; a positive offset for a small
    * centered map starts at tile 0 at that offset. One extra tile is drawn when the screen size is
    * not a multiple of 16, and the range is clipped to the map.
    */
   public void paintMap(Graphics g) {
      int col = -this.cameraX / 16;
      int row = -this.cameraY / 16;
      if(col < 0) {
         col = 0;
      }

      if(row < 0) {
         row = 0;
      }

      int colEnd = col + MainCanvas.screenWidth / 16;
      int rowEnd = row + MainCanvas.screenHeight / 16;
      if(MainCanvas.screenWidth % 16 != 0) {
         ++colEnd;
      }

      if(MainCanvas.screenHeight % 16 != 0) {
         ++rowEnd;
      }

      if(colEnd >= this.mapCols) {
         colEnd = this.mapCols - 1;
      }

      if(rowEnd >= this.mapRows) {
         rowEnd = this.mapRows - 1;
      }

      int drawX = this.cameraX < 0 ? this.cameraX % 16 : this.cameraX;
      int drawY = this.cameraY < 0 ? this.cameraY % 16 : this.cameraY;
      // In red mode only the red channel of the pulsing color is kept.
      if(tintRed) {
         g.setColor(tintColor & 0xFF0000);
      } else {
         g.setColor(tintColor);
      }

      for(int r = row; r <= rowEnd; r++) {
         int px = drawX;
         for(int c = col; c <= colEnd; c++) {
            byte tileIndex = mapTiles[c][r];
            tileImages[tileIndex].draw(g, px, drawY);
            // A tile of type 8 also draws the next image one tile higher, so it stands two tiles
            // tall and covers part of the row above, which was already drawn.
            if(tileTypes[tileIndex] == 8) {
               tileImages[tileIndex + 1].draw(g, px, drawY - 16);
            }
            // Range outline: a 2-pixel edge is drawn on each side whose neighbour is outside the
            // range; edges along the map border are not drawn.
            if(showMoveRange && moveRange[c][r] > 0) {
               if(c > 0 && moveRange[c - 1][r] <= 0) {
                  g.fillRect(px, drawY, 2, 16);
               }
               if(c < mapCols - 1 && moveRange[c + 1][r] <= 0) {
                  g.fillRect(px + 16 - 2, drawY, 2, 16);
               }
               if(r > 0 && moveRange[c][r - 1] <= 0) {
                  g.fillRect(px, drawY, 16, 2);
               }
               if(r < mapRows - 1 && moveRange[c][r + 1] <= 0) {
                  g.fillRect(px, drawY + 16 - 2, 16, 2);
               }
            }
            px += 16;
         }
         drawY += 16;
      }
   }

   /**
    * Black screen with string 25 centered; anchor 17 is HCENTER|TOP in lcdui.
    */
   public void paintLoading(Graphics g) {
      g.setFont(MainCanvas.font);
      g.setColor(0);
      g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.setColor(16777215);
      g.drawString(MainCanvas.getString(25), MainCanvas.screenWidth / 2, (MainCanvas.screenHeight - MainCanvas.font.getHeight()) / 2, 17);
   }

   /**
    * Intro drawing by introState: 0 a white ground with the logo wiped in, 1 white squares wiping
    * over the logo, 2 and 3 the sliding splash layers, with the title wiped in during state 3 and
    * then the prompt and publisherLogo.
    */
   public void paintMenuScreen(Graphics g) {
      if(introState == 0) {
         g.setColor(16777215);
         g.fillRect(0, 0, display.canvasWidth, display.canvasHeight);
         paintWipe(g, 0, timer, 15, 0, logoImage, (display.canvasWidth - logoImage.width) / 2, (display.canvasHeight - logoImage.height) / 2, 0, 0);
      } else if(introState == 1) {
         paintWipe(g, 16777215, timer, 15, 0, null, (display.canvasWidth - logoImage.width) / 2, (display.canvasHeight - logoImage.height) / 2, logoImage.width, logoImage.height);
      } else {
         g.setColor(108, 93, 72);
         g.fillRect(0, 0, display.canvasWidth, display.canvasHeight);
         splashBg.draw(g, 0, splashBgY);
         splashFg.draw(g, 0, splashFgY);
         if(introState == 3) {
            if(timer >= 15) {
               splashImage.draw(g, (display.canvasWidth - splashImage.width) / 2, 4);
               g.setColor(16777215);
               if(blinkPrompt && disableInput == 0) {
                  g.setFont(MainCanvas.font);
                  g.drawString(MainCanvas.getString(26), MainCanvas.halfWidth, MainCanvas.screenHeight - MainCanvas.font.getHeight() - 10, 17);
               }
               publisherLogo.draw(g, (display.canvasWidth - publisherLogo.width) / 2, MainCanvas.screenHeight - publisherLogo.height - 2);
            } else {
               paintWipe(g, 16777215, timer, 15, 0, splashImage, (display.canvasWidth - splashImage.width) / 2, 4, 0, 0);
               g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
         }
      }
   }

   /**
    * Draws the frame for the current mode; the loading screen replaces everything while loading is
    * set. Panels and button hints are drawn even when settledPanels skips the map, but a wipe
    * returns before them.
    */
   public void paint(Graphics g) {
      if(this.screenMode == 2) {
         this.paintBattleScene(g);
         return;
      }
      if(this.loading) {
         this.paintLoading(g);
         return;
      }
      // With settledPanels set, the frame is drawn only when a redraw was asked for. Panels are
      // still drawn below.
      if(this.settledPanels == 0 || this.redrawRequested) {
         if(this.transitioning) {
            // Once the wipe has covered the screen the loading text shows, except on the ending
            // screen.
            if(this.timer >= 15 && this.battleState != 11) {
               this.paintLoading(g);
            } else {
               paintWipe(g, 0, this.timer, 15, this.fadeDirection, null, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
            return;
         }
         if(this.screenMode == 0) {
            this.paintMenuScreen(g);
         } else {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // A map smaller than the screen leaves margins, so the screen is cleared to black
            // first.
            if(this.mapWidthPx < MainCanvas.screenWidth || this.mapHeightPx < MainCanvas.screenHeight) {
               g.setColor(0);
               g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            this.paintMap(g);
            int unitCount = this.units.size();

            for(int i = 0; i < unitCount; ++i) {
               Unit unit = (Unit)this.units.elementAt(i);
               // Corpses draw as a tombstone; selectedUnit is skipped here and drawn later, above
               // the path.
               if(unit.state == 3) {
                  this.tombstone.draw(g, this.cameraX + unit.posX, this.cameraY + unit.posY);
               } else if(unit != this.selectedUnit) {
                  unit.draw(g, this.cameraX, this.cameraY);
               }
            }

            // Overlays go in a second pass so they sit above every unit body.
            int overlayCount = this.units.size();

            for(int i = 0; i < overlayCount; ++i) {
               ((Unit)this.units.elementAt(i)).drawOverlay(g, this.cameraX, this.cameraY);
            }

            // Each path tile draws a half segment toward the previous tile and one toward the
            // next, each 8 pixels from the tile center to the shared edge; the last tile gets
            // pathArrow instead of an outgoing half.
            if(this.movePath != null) {
               g.setColor(16777215);
               int pathLength = this.movePath.size();

               for(int i = 0; i < pathLength; ++i) {
                  short[] step = (short[])this.movePath.elementAt(i);
                  int x = step[0] * 16 + this.cameraX;
                  int y = step[1] * 16 + this.cameraY;
                  int centerX = x + 8;
                  int centerY = y + 8;
                  if(i != 0) {
                     short[] previous = (short[])this.movePath.elementAt(i - 1);
                     if(previous[0] == step[0] + 1) {
                        this.drawDashes(g, centerX, centerY - this.barInset, 8, 0, true);
                     } else if(previous[0] == step[0] - 1) {
                        this.drawDashes(g, x, centerY - this.barInset, 8, 0, false);
                     } else if(previous[1] == step[1] + 1) {
                        this.drawDashes(g, centerX - this.barInset, centerY, 0, 8, true);
                     } else if(previous[1] == step[1] - 1) {
                        this.drawDashes(g, centerX - this.barInset, y, 0, 8, false);
                     }
                  }

                  // drawDashes leaves a clip set, so the clip is reset before the arrow and again
                  // after the path.
                  if(i == pathLength - 1) {
                     g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                     this.pathArrow.draw(g, x - 1, y - 4);
                  } else {
                     short[] next = (short[])this.movePath.elementAt(i + 1);
                     if(next[0] == step[0] + 1) {
                        this.drawDashes(g, centerX, centerY - this.barInset, 8, 0, false);
                     } else if(next[0] == step[0] - 1) {
                        this.drawDashes(g, x, centerY - this.barInset, 8, 0, true);
                     } else if(next[1] == step[1] + 1) {
                        this.drawDashes(g, centerX - this.barInset, centerY, 0, 8, false);
                     } else if(next[1] == step[1] - 1) {
                        this.drawDashes(g, centerX - this.barInset, y, 0, 8, true);
                     }
                  }
               }
            }

            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if(this.selectedUnit != null) {
               this.selectedUnit.draw(g, this.cameraX, this.cameraY);
               this.selectedUnit.drawOverlay(g, this.cameraX, this.cameraY);
            }

            if(this.showCursor) {
               this.cursor.draw(g, this.cameraX - 1, this.cameraY - 1);
            }

            // Ending screen: black with string 24 centered, drawn over the map and under the
            // panels.
            if(this.battleState == 11 && !this.transitioning) {
               String text = MainCanvas.getString(24);
               g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
               g.setFont(MainCanvas.font);
               g.setColor(-16777216);
               g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
               int textY = MainCanvas.halfHeight - MainCanvas.font.getHeight() / 2;
               g.setColor(-1);
               g.drawString(text, MainCanvas.halfWidth, textY, 17);
            }

            int effectCount = this.effects.size();

            for(int i = 0; i < effectCount; ++i) {
               ((Sprite)this.effects.elementAt(i)).draw(g, this.cameraX, this.cameraY);
            }
         }
      }

      int panelCount = this.panels.size();

      for(int i = 0; i < panelCount; ++i) {
         ((Panel)this.panels.elementAt(i)).paint(g);
      }

      // Hints draw only while input is allowed: the cancel frame at the bottom right and the
      // confirm frame at the bottom left.
      if(this.disableInput == 0) {
         if(this.cancelVisible) {
            this.buttonBar.setFrameIndex(1);
            this.buttonBar.draw(g, MainCanvas.screenWidth - this.buttonBar.getWidth(), MainCanvas.screenHeight - this.buttonBar.getHeight());
         }

         if(this.confirmVisible) {
            this.buttonBar.setFrameIndex(0);
            this.buttonBar.draw(g, 0, MainCanvas.screenHeight - this.buttonBar.getHeight());
         }
      }

      this.redrawRequested = false;
   }

   /**
    * Draws an animated dashed bar 4 pixels thick along a segment of width or height pixels. Dashes
    * are 6 pixels with 2-pixel gaps, an 8-pixel period, and the first begins at the phase offset
    * minus 8, clipped to the bar. With animPhase 3, not reversed, dashes start at -5 and 3,
    * filling pixel 0 and pixels 3 to 7 of an 8-pixel bar. The clip stays set on return.
    */
   public void drawDashes(Graphics g, int x, int y, int width, int height, boolean reverse) {
      int gap = 2;
      int dash = 8 - gap;
      int offset = this.animPhase;
      if(reverse) {
         offset = 8 - offset;
      }

      int count = 1;
      if(width != 0) {
         count += width / (dash + gap);
         g.setClip(x, y, width, this.barThickness);
      } else if(height != 0) {
         count += height / (dash + gap);
         g.setClip(x, y, this.barThickness, height);
      }

      int position = offset - dash - gap;

      for(int i = 0; i < count; ++i) {
         if(width != 0) {
            g.fillRect(x + position, y, dash, this.barThickness);
         } else if(height != 0) {
            g.fillRect(x, y + position, this.barThickness, dash);
         }

         position += dash + gap;
         if(width != 0 ? position >= width : height != 0 && position >= height) {
            break;
         }
      }
   }

   /**
    * Returns the first unit in list order on the tile: mode 0 finds a living unit and mode 1 a
    * corpse (state 3); null when none matches.
    */
   public Unit findUnit(int tileX, int tileY, byte mode) {
      int count = this.units.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.units.elementAt(i);
         if(tileX == unit.tileX && tileY == unit.tileY) {
            if(mode == 0) {
               if(unit.state != 3) {
                  return unit;
               }
            } else if(mode == 1 && unit.state == 3) {
               return unit;
            }
         }
      }

      return null;
   }

   /**
    * tileTypes must have entries for building values too, since this is called on building tiles.
    */
   public byte tileTypeAt(int col, int row) {
      return this.tileTypes[this.mapTiles[col][row]];
   }

   /**
    * A unit with flag 2 pays 2 more on type 5 tiles; with the table's 0 there, such a tile costs
    * it 2.
    */
   public int terrainCostFor(byte tileType, Unit unit) {
      int cost = terrainCost[tileType];
      if(unit.hasFlag((short)2) && tileType == 5) {
         cost += 2;
      }

      return cost;
   }

   /**
    * Passes the turn: advances turnNumber and turnIndex, clears old corpses, readies all living
    * units, heals and pays the new side, and swaps the cursor between the two sides' saved
    * positions.
    */
   public void nextTurn() {
      ++this.turnNumber;
      this.turnIndex = (byte)((this.turnIndex + 1) % this.turnOrder.length);
      this.activeSide = this.turnOrder[this.turnIndex];

      for(int i = this.units.size() - 1; i >= 0; --i) {
         Unit unit = (Unit)this.units.elementAt(i);
         if(unit.state == 3) {
            // A corpse is removed three turns after it died, counted from the turnNumber stored in
            // deathTurn.
            if(this.turnNumber - unit.deathTurn >= 3) {
               this.units.removeElement(unit);
            }
         } else {
            unit.state = 0;
            // A unit of the new side standing on a building its side owns heals 2, capped at 10.
            if(this.activeSide == unit.side && this.isOwnedBy(unit.tileX, unit.tileY, unit.side)) {
               unit.health += 2;
               if(unit.health > 10) {
                  unit.health = 10;
               }
            }

            // Status 1 is cleared from units not on the new side. A side 1 unit weakened during
            // side 0's turn keeps it through side 1's turn and loses it when play passes back to
            // side 0.
            if(this.activeSide != unit.side) {
               unit.removeStatus((byte)1);
            }
         }
      }

      // income from owned buildings
      for(int col = 0; col < this.mapTiles.length; ++col) {
         // Income for the new side is 30 per owned type 7 tile and 50 per owned type 8 tile, so
         // two type 7 tiles and one type 8 tile give 110.
         for(int row = 0; row < this.mapTiles[col].length; ++row) {
            if(this.isOwnedBy(col, row, this.activeSide)) {
               if(this.tileTypeAt(col, row) == 7) {
                  this.gold[this.turnIndex] += 30;
               } else if(this.tileTypeAt(col, row) == 8) {
                  this.gold[this.turnIndex] += 50;
               }
            }
         }
      }

      // savedCursorX and savedCursorY hold the other side's last cursor tile; swapping returns
      // each side to where it left off.
      int col = this.cursorCol;
      int row = this.cursorRow;
      this.setCursor(this.savedCursorX, this.savedCursorY);
      this.savedCursorX = col;
      this.savedCursorY = row;
      this.needsRefresh = true;
      // All living units were just set to state 0, so this is zero only when the new side has no
      // living units; its turn is then skipped by passing again.
      if(this.countUnits(-1, 0, this.activeSide) <= 0) {
         this.nextTurn();
      }
   }

   /**
    * Tests the tile under the unit: flag 8 captures type 7 tiles and flag 16 type 8 tiles, and
    * only ones its side does not already own.
    */
   public boolean canCapture(int col, int row, Unit unit) {
      if(unit.hasFlag((short)8) && this.tileTypeAt(unit.tileX, unit.tileY) == 7 && !this.isOwnedBy(unit.tileX, unit.tileY, unit.side)) {
         return true;
      }
      if(unit.hasFlag((short)16) && this.tileTypeAt(unit.tileX, unit.tileY) == 8 && !this.isOwnedBy(unit.tileX, unit.tileY, unit.side)) {
         return true;
      }
      return false;
   }

   /**
    * Keeps the building kind (the offset modulo 3) and replaces the owner block with side+1. With
    * tileCount 25, tile 27 (neutral, kind 2) given to side 1 becomes 25 + 6 + 2 = 33, and
    * buildingOwner then gives 8/3 - 1 = 1.
    */
   public void setBuildingOwner(int col, int row, int side) {
      if(this.mapTiles[col][row] >= this.tileCount) {
         this.mapTiles[col][row] = (byte)(this.tileCount + (side + 1) * 3 + (this.mapTiles[col][row] - this.tileCount) % 3);
      }
   }

   /**
    * Returns -1 both for tiles that are not buildings and for the neutral block.
    */
   public int buildingOwner(int col, int row) {
      if(this.mapTiles[col][row] >= this.tileCount) {
         return (this.mapTiles[col][row] - this.tileCount) / 3 - 1;
      }
      return -1;
   }

   public boolean isOwnedBy(int col, int row, int side) {
      return this.buildingOwner(col, row) == side;
   }

   public int countUnits(int type, int state, byte side) {
      return this.findUnits(type, state, side).length;
   }

   /**
    * type -1 matches any type; state -1 matches every unit that is not a corpse, and any other
    * state must match exactly.
    */
   public Unit[] findUnits(int type, int state, byte side) {
      Vector found = new Vector();
      int count = this.units.size();

      for(int i = 0; i < count; ++i) {
         Unit unit = (Unit)this.units.elementAt(i);
         if((type == -1 || unit.type == type) && (state == -1 && unit.state != 3 || state == unit.state) && unit.side == side) {
            found.addElement(unit);
         }
      }

      Unit[] result = new Unit[found.size()];
      found.copyInto(result);
      return result;
   }

   /**
    * Draws a 4x4 grid of squares that grow from each cell's center, column by column. With a
    * texture, each square is a clip window over the texture drawn at ox, oy; without one it is
    * filled with color. dir 1 shrinks the squares instead. The clip is left set.
    */
   public static void paintWipe(Graphics g, int color, int phase, int durationPhases, int dir, TintedImage texture, int ox, int oy, int width, int height) {
      int tileW;
      int tileH;
      if(texture != null) {
         // With a texture, cells are a quarter of its width and half its height, so the lower two
         // rows fall below it.
         tileW = texture.width / 4 + 1;
         tileH = texture.height / 2 + 1;
      } else {
         tileW = width / 4 + 1;
         tileH = height / 4 + 1;
      }

      // Column c starts 2*c phases late and takes wipeLen phases to fill, so the last column
      // finishes exactly at durationPhases. With 15 phases, column 1 at phase 5 has progress 3 of
      // 9 and covers a third of its cell.
      int wipeLen = durationPhases - 6;

      g.setColor(color);
      for(int col = 0; col < 4; col++) {
         int localProgress = phase - col * 2;
         if(localProgress < 0) localProgress = 0;

         int sizeX;
         int sizeY;
         if(localProgress >= wipeLen) {
            sizeX = tileW;
            sizeY = tileH;
         } else {
            sizeX = tileW * localProgress / wipeLen;
            sizeY = tileH * localProgress / wipeLen;
         }

         if(dir == 1) {
            sizeX = tileW - sizeX;
            sizeY = tileH - sizeY;
         }

         int rx = (tileW - sizeX) / 2;
         int ry = (tileH - sizeY) / 2;
         int xx = col * tileW + rx + ox;
         for(int row = 0; row < 4; row++) {
            int yy = row * tileH + ry + oy;
            if(texture == null) {
               g.fillRect(xx, yy, sizeX, sizeY);
            } else {
               g.setClip(xx, yy, sizeX, sizeY);
               texture.draw(g, ox, oy);
            }
         }
      }
   }

   /**
    * True when the active side can pay a positive cost and Unit.floodFill, run from the active
    * commander's tile with that type's range, succeeds on moveRange. moveRange is cleared first,
    * so any range on show is wiped.
    */
   public boolean canBuy(byte type) {
      short tileX = this.commanders[this.activeSide].tileX;
      short tileY = this.commanders[this.activeSide].tileY;
      if(Unit.cost[type] <= this.gold[this.turnIndex] && Unit.cost[type] > 0) {
         this.fillMoveRange(this.moveRange, 0);
         return Unit.floodFill(this.moveRange, tileX, tileY, Unit.moveRange[type], -1, type, this.activeSide, true);
      }
      return false;
   }

   /**
    * One step of a computer turn, chosen by aiStep. update calls it only when battleState is not 8
    * to 11 or 13 and no dead or hit unit is pending, so each stage waits for those to settle.
    */
   public void updateAi() throws Exception {
      if(this.aiStep == 4) {
         // With no target chosen, the unit captures if it can and is spent; otherwise its target
         // is highlighted and step 5 acts after 500 ms.
         if(this.bestAttackTarget == null && this.bestSpecialTarget == null) {
            if(this.canCapture(this.selectedUnit.tileX, this.selectedUnit.tileY, this.selectedUnit)) {
               this.setBuildingOwner(this.selectedUnit.tileX, this.selectedUnit.tileY, this.selectedUnit.side);
               Panel.createDialog(this, null, MainCanvas.getString(39), 1000, true);
               MainCanvas.playSound(8, 1);
               this.battleState = 9;
               this.stateStartTime = this.time;
            } else {
               this.battleState = 0;
            }

            this.selectedUnit.markDone();
            this.selectedUnit = null;
            this.aiStep = 0;
         } else {
            this.aiStep = 5;
            this.selectedUnit.markTilesAround(this.moveRange, this.selectedUnit.tileX, this.selectedUnit.tileY);
            this.tintRed = true;
            this.showMoveRange = true;
            this.stageStartTime = this.time;
            if(this.bestAttackTarget != null) {
               this.cursor.setFrameOrder(cursorFrameOrders[1]);
               this.setCursor(this.bestAttackTarget.tileX, this.bestAttackTarget.tileY);
            } else if(this.bestSpecialTarget != null) {
               this.setCursor(this.bestSpecialTarget.tileX, this.bestSpecialTarget.tileY);
            }
         }

         this.showCursor = true;
      } else if(this.aiStep == 5) {
         // After 500 ms an attack goes through beginAttack, and finishBattle later sets step 6; a
         // special hit sets step 7 to wait for the hit to settle.
         if(this.time - this.stageStartTime >= 500L) {
            if(this.bestAttackTarget != null) {
               this.beginAttack(this.selectedUnit, this.bestAttackTarget);
            } else if(this.bestSpecialTarget != null) {
               this.startHitEffect(this.bestSpecialTarget, this.activeSide);
               this.bestSpecialTarget = null;
               this.aiStep = 7;
               this.selectedUnit.markDone();
            }

            this.showMoveRange = false;
            this.tintRed = false;
         }
      } else if(this.aiStep == 7) {
         if(this.hitUnit == null) {
            this.aiStep = 0;
            this.battleState = 0;
         }
      } else if(this.aiStep == 6) {
         if(this.time - this.stageStartTime >= 1000L) {
            this.bestAttackTarget = null;
            this.aiStep = 0;
            this.battleState = 0;
         }
      } else {
         if(this.aiStep == 2) {
            return;
         }
         if(this.aiStep == 3) {
            // moveStage 0 waits for the camera to reach the unit, 1 shows the range after 400 ms,
            // 2 places the cursor and path after 300 ms, and 3 starts the move after another 300
            // ms and waits at aiStep 2.
            if(this.moveStage == 0) {
               if(this.isCameraAt(this.selectedUnit.posX + 8, this.selectedUnit.posY + 8)) {
                  this.moveStage = 1;
                  this.stageStartTime = this.time;
               }
            } else if(this.moveStage == 1) {
               if(this.time - this.stageStartTime >= 400L) {
                  this.showMoveRange = true;
                  this.tintRed = false;
                  this.moveStage = 2;
                  this.battleState = 1;
                  this.stageStartTime = this.time;
               }
            } else if(this.moveStage == 2) {
               if(this.time - this.stageStartTime >= 300L) {
                  this.cursorCol = this.bestMoveX;
                  this.cursorRow = this.bestMoveY;
                  this.cursor.setPosition(this.bestMoveX * 16, this.bestMoveY * 16);
                  this.movePath = this.selectedUnit.findPath(this.selectedUnit.tileX, this.selectedUnit.tileY, this.cursorCol, this.cursorRow);
                  this.moveStage = 3;
                  this.stageStartTime = this.time;
               }
            } else if(this.moveStage == 3 && this.time - this.stageStartTime >= 300L) {
               this.movePath = null;
               this.selectedUnit.moveTo(this.bestMoveX, this.bestMoveY);
               this.aiStep = 2;
               this.moveStage = 0;
               this.battleState = 2;
            }
            return;
         }

         // Step 0 picks the first unit of the active side that is neither done (state 2) nor a
         // corpse.
         int count = this.units.size();

         for(int i = 0; i < count; ++i) {
            Unit unit = (Unit)this.units.elementAt(i);
            if(unit.side == this.activeSide && unit.state != 2 && unit.state != 3) {
               if(unit.type == 9) {
                  // the commander only acts when it is the last unit ready
                  if(this.countUnits(-1, 0, this.activeSide) != 1) {
                     continue;
                  }

                  // A commander on its own type 8 tile buys first: a type 0 unit while the side
                  // has fewer than two, otherwise a random affordable type from 1 to 10 that the
                  // side lacks or that costs 600 or more. The bought unit, not the commander, then
                  // acts.
                  if(this.tileTypeAt(unit.tileX, unit.tileY) == 8 && this.isOwnedBy(unit.tileX, unit.tileY, this.activeSide)) {
                     if(this.countUnits(0, -1, this.activeSide) < 2 && this.canBuy((byte)0)) {
                        unit = this.buyUnit(0, unit.tileX, unit.tileY);
                     } else {
                        int choiceCount = 0;
                        byte[] choices = new byte[11];

                        for(byte type = 1; type < 11; ++type) {
                           if((this.countUnits(type, -1, this.activeSide) < 1 || Unit.cost[type] >= 600) && this.canBuy(type)) {
                              choices[choiceCount] = type;
                              ++choiceCount;
                           }
                        }

                        if(choiceCount > 0) {
                           // Math.abs keeps the random index from being negative.
                           unit = this.buyUnit(choices[Math.abs(MainCanvas.random()) % choiceCount], unit.tileX, unit.tileY);
                        }
                     }
                  }
               }

               // The acting unit gets focus and its movable tiles, but the range stays hidden
               // until moveStage 1.
               this.setCursor(unit.tileX, unit.tileY);
               this.setFocusUnit(unit);
               this.selectedUnit = unit;
               this.showCursor = true;
               this.fillMoveRange(this.moveRange, 0);
               this.selectedUnit.markMovable(this.moveRange);
               this.showMoveRange = false;
               // ownSoldiers holds this side's own type 0 units. Scoring for type
               // 0 uses it to spread them apart.
               this.ownSoldiers = this.findUnits(0, -1, this.activeSide);
               // Finds the nearest type 7 tile by row plus column distance: unowned ones for type
               // 0 units, owned ones for other types, and any on level 2. targetTileX stays -1
               // when none qualifies.
               int bestDistance = 666;
               this.targetTileX = -1;

               for(int b = 0; b < this.buildingTiles.length; ++b) {
                  byte buildingX = this.buildingTiles[b][0];
                  byte buildingY = this.buildingTiles[b][1];
                  if(this.tileTypeAt(buildingX, buildingY) == 7) {
                     boolean owned = this.isOwnedBy(buildingX, buildingY, unit.side);
                     if(this.levelIndex == 2 || unit.type == 0 && !owned || unit.type != 0 && owned) {
                        int distance = Math.abs(buildingX - unit.tileX) + Math.abs(buildingY - unit.tileY);
                        if(distance < bestDistance) {
                           bestDistance = distance;
                           this.targetTileX = buildingX;
                           this.targetTileY = buildingY;
                        }
                     }
                  }
               }

               // Scores every tile in range that is free or the unit's own: an attack on each mode
               // 0 target from there, unless flag 512 allows attacks only from the current tile; a
               // flag 32 action on each mode 1 target; and a plain move. Only a strictly higher
               // score replaces the best, so earlier tiles win ties, and a score must be above 0
               // to count.
               this.aiStep = 3;
               int bestScore = 0;
               int cols = this.moveRange.length;

               for(int col = 0; col < cols; ++col) {
                  int rows = this.moveRange[col].length;

                  for(int row = 0; row < rows; ++row) {
                     Unit occupant = this.findUnit(col, row, (byte)0);
                     if(this.moveRange[col][row] > 0 && (occupant == null || occupant == unit)) {
                        if(!unit.hasFlag((short)512) || occupant == unit) {
                           Unit[] inRange = unit.findUnitsInRange(col, row, (byte)0);

                           for(int k = 0; k < inRange.length; ++k) {
                              int score = this.scoreMove(unit, col, row, inRange[k], null);
                              if(score > bestScore) {
                                 this.bestSpecialTarget = null;
                                 this.bestAttackTarget = inRange[k];
                                 bestScore = score;
                                 this.bestMoveX = col;
                                 this.bestMoveY = row;
                              }
                           }
                        }

                        if(unit.hasFlag((short)32)) {
                           this.targets = unit.findUnitsInRange(col, row, (byte)1);

                           for(int k = 0; k < this.targets.length; ++k) {
                              int score = this.scoreMove(unit, col, row, null, this.targets[k]);
                              if(score > bestScore) {
                                 this.bestAttackTarget = null;
                                 this.bestSpecialTarget = this.targets[k];
                                 bestScore = score;
                                 this.bestMoveX = col;
                                 this.bestMoveY = row;
                              }
                           }
                        }

                        int score = this.scoreMove(unit, col, row, null, null);
                        if(score > bestScore) {
                           this.bestAttackTarget = null;
                           this.bestSpecialTarget = null;
                           bestScore = score;
                           this.bestMoveX = col;
                           this.bestMoveY = row;
                        }
                     }
                  }
               }

               return;
            }
         }

         // With no unit left to act, the turn ends through state 8, as for a player.
         this.ownSoldiers = null;
         Panel.createDialog(this, null, MainCanvas.getString(40), 1000, true);
         this.battleState = 8;
         this.stateStartTime = this.time;
      }
   }

   /**
    * Scores standing at col,row, optionally attacking target or using the flag 32 action on
    * special. Higher is better, and updateAi keeps the maximum.
    */
   public int scoreMove(Unit unit, int col, int row, Unit target, Unit special) {
      int score = 0;
      switch(unit.type) {
      case 0:
         if(this.commanders[unit.side] != null && this.targetTileX != -1) {
            // closeness is cols - |dx| + rows - |dy|. On a 16x14 map, 3 columns and 2 rows from
            // the target gives 16-3+14-2 = 25, adding 625.
            int closeness = this.mapCols - Math.abs(this.targetTileX - col) + this.mapRows - Math.abs(this.targetTileY - row);
            score += closeness * closeness;
         }

         if(tileCostClass[this.tileTypeAt(col, row)] <= 1) {
            score += 5;
         }

         for(int i = 0; i < this.ownSoldiers.length; ++i) {
            if(this.ownSoldiers[i] != unit) {
               // dx and dy are added with their signs before squaring, so another soldier 2
               // columns right of and 2 rows above the tile adds 0, while one 2 right and 2 below
               // adds 16.
               int spread = this.ownSoldiers[i].tileX - col + (this.ownSoldiers[i].tileY - row);
               score += spread * spread;
            }
         }

         // Adds 200 for standing on an unowned type 7 tile without attacking.
         if(this.tileTypeAt(col, row) == 7 && !this.isOwnedBy(col, row, unit.side) && target == null) {
            score += 200;
         }
         break;
      case 3:
         if(special != null) {
            score += 100;
         }
         break;
      case 9:
         if(col == unit.tileX && row == unit.tileY) {
            score += 200;
         }
         break;
      default:
         break;
      }

      if(target != null) {
         // If the target cannot strike back from this tile, the unit's own evaluate counts double;
         // otherwise the score is the difference of the two evaluations plus 10 minus the target's
         // health.
         if(!target.canAttackFrom(unit, col, row)) {
            score += unit.evaluate(col, row) * 2;
         } else {
            score += unit.evaluate(col, row) - target.evaluate(col, row) + 10 - target.health;
         }

         if(target.type == 9) {
            score += 10;
         }
      }

      // Terrain cost counts in favour, at 2 points per unit of cost.
      int total = score + this.terrainCostFor(this.tileTypeAt(col, row), unit) * 2;

      // Adds twice the closeness to the first commander that is not at turnIndex, then stops.
      for(int i = 0; i < this.commanders.length; ++i) {
         if(i != this.turnIndex && this.commanders[i] != null) {
            total += (this.mapCols - Math.abs(col - this.commanders[i].tileX) + this.mapRows - Math.abs(row - this.commanders[i].tileY)) * 2;
            break;
         }
      }

      // On an owned type 7 tile the unit gains 2 per health point missing from 10.
      if(this.tileTypeAt(col, row) == 7 && this.isOwnedBy(col, row, unit.side)) {
         total += (10 - unit.health) * 2;
      }

      // A hurt non-soldier (health below 5) is drawn toward targetTile, which for non-soldiers is
      // the nearest owned type 7 tile.
      if(unit.health < 5 && unit.type != 0 && this.targetTileX != -1) {
         int closeness = this.mapCols - Math.abs(this.targetTileX - col) + this.mapRows - Math.abs(this.targetTileY - row);
         total += closeness * closeness;
      }

      // Level 2 draws every unit toward targetTile, treating anything within 1 column and 3 rows
      // as on it.
      if(this.levelIndex == 2 && this.targetTileX != -1) {
         int dx = Math.abs(this.targetTileX - col) - 1;
         int dy = Math.abs(this.targetTileY - row) - 3;
         if(dx < 0) {
            dx = 0;
         }

         if(dy < 0) {
            dy = 0;
         }

         int closeness = this.mapCols - dx * 2 + this.mapRows - dy * 2;
         total += closeness * closeness;
      }

      // Rewards moving far: 10 times the distance moved, divided by one less than the type's move
      // range, so with a range of 5 a 4-tile move adds 10. Unit.moveRange for the type must be
      // above 1.
      return total + 10 * (Math.abs(col - unit.tileX) + Math.abs(row - unit.tileY)) / (Unit.moveRange[unit.type] - 1);
   }

   /**
    * Makes updateScript return early until ms have passed on the game clock.
    */
   public void setScriptWait(int ms) {
      this.scriptWaiting = true;
      this.scriptWaitMs = ms;
      this.scriptWaitStart = this.time;
   }

   /**
    * false takes the script lock (inputLocked and one more on each counter); true releases one.
    * Calls must pair, as the counters are not clamped.
    */
   public void setBlocking(boolean release) {
      if(release) {
         this.inputLocked = false;
         --this.blockingPanels;
         --this.disableInput;
      } else {
         this.inputLocked = true;
         ++this.blockingPanels;
         ++this.disableInput;
      }
   }

   /**
    * Runs first on each tick. It waits out setScriptWait, handles mission end, and in versus only
    * watches for a dead commander; in the campaign it steps the per-level script by scriptStep.
    */
   public void updateScript() {
      if(this.scriptWaiting) {
         if(this.time - this.scriptWaitStart < this.scriptWaitMs) {
            return;
         }

         this.scriptWaiting = false;
      }

      // After missionComplete's 800 ms wait the ending wipe starts once; scriptStep 1 keeps it
      // from restarting.
      if(this.missionEnded) {
         if(this.scriptStep == 0) {
            this.transitioning = true;
            this.timer = 0;
            this.battleState = 11;
            this.scriptStep = 1;
         }

         return;
      }
      if(this.gameMode == 1) {
         if(this.commanders[0].state == 3 || this.commanders[1].state == 3) {
            this.missionComplete();
         }

         return;
      }
      if(this.screenMode == 1 && this.gameMode == 0) {
         // Step 0 names side 0's commander and shows the intro text dialog.
         if(this.scriptStep == 0) {
            this.commanders[0].name = MainCanvas.getString(44);
            this.scriptPanel.place((byte)0, 0, 0, null, 0);
            ++this.scriptStep;
         }

         // A step that opened scriptPanel waits for it to reach state 3, and a step that called
         // scriptMoveTo waits until the camera reaches that tile.
         if(this.scriptPanel != null) {
            if(this.scriptPanel.state != 3) {
               return;
            }

            this.scriptPanel = null;
         } else if(this.waitTileX != -1) {
            if(!this.isCameraAtTile(this.waitTileX, this.waitTileY)) {
               return;
            }

            this.waitTileX = -1;
            this.waitTileY = -1;
         }

         // Losing side 0's commander ends the mission on any campaign level.
         if(this.battleState != 11 && this.commanders[0].state == 3) {
            this.missionComplete();
            return;
         }

         if(this.levelIndex == 0) {
            switch(this.scriptStep) {
            // Level 0 steps that call scriptMoveTo advance scriptStep themselves, and the next
            // step waits for the camera.
            case 1:
               this.gold[0] = 0;
               this.scriptMoveTo(8, 9);
               ++this.scriptStep;
               break;
            case 2:
               this.setScriptWait(500);
               ++this.scriptStep;
               break;
            case 3:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(112), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 4:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 5:
               this.setScriptWait(500);
               ++this.scriptStep;
               break;
            case 6:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(113), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 7:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(114), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 8:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               ++this.scriptStep;
               break;
            case 9:
               if(this.activeDialog == null) {
                  this.setBlocking(true);
                  this.pendingEvent = 0;
                  ++this.scriptStep;
               }
               break;
            case 10:
               if(this.battleState == 1) {
                  this.pendingEvent = 1;
                  ++this.scriptStep;
               }
               break;
            case 11:
               if(this.tutorialUnit != null) {
                  this.pendingEvent = 2;
                  ++this.scriptStep;
               }
               break;
            case 12:
               if(this.tutorialUnit != null) {
                  this.pendingEvent = 3;
                  ++this.scriptStep;
               }
               break;
            // Event 4 shows once three side 0 units are done (state 2); once turn 1 has come the
            // step moves on without it.
            case 13:
               if(this.countUnits(-1, 2, (byte)0) >= 3) {
                  this.pendingEvent = 4;
                  ++this.scriptStep;
                  break;
               }
               if(this.turnNumber >= 1) {
                  ++this.scriptStep;
               }
               break;
            case 14:
               if(this.turnNumber >= 2) {
                  this.pendingEvent = 5;
                  ++this.scriptStep;
               }
               break;
            // When the tracked unit reaches column 4 or more and row 7 or more, an enemy appears
            // at tile 5,8, with its spark at pixel 80,128, that tile times 16.
            case 15:
               if(this.tutorialUnit != null && this.tutorialUnit.tileX >= 4 && this.tutorialUnit.tileY >= 7) {
                  Unit.create((byte)0, (byte)1, 5, 8);
                  this.addEffect(this.sparkSprite, 80, 128, 0, 0, 2, 50);
                  this.setBlocking(false);
                  this.setScriptWait(1000);
                  ++this.scriptStep;
               }
               break;
            case 16:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(115), (byte)2, (byte)4);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            case 17:
               this.pendingEvent = 6;
               ++this.scriptStep;
               break;
            case 18:
               if(this.battleState == 1 && this.activeSide == 0) {
                  this.pendingEvent = 7;
                  ++this.scriptStep;
               }
               break;
            case 19:
               // Capturing the building at 8,9 wins the level after 500 ms.
               if(this.isOwnedBy(8, 9, 0) && this.battleState == 0) {
                  this.setScriptWait(500);
                  ++this.scriptStep;
               }
               break;
            case 20:
               this.showBattleEnd();
               break;
            default:
               break;
            }

            // The first corpse on side 0 ends the mission in level 0.
            if(this.countUnits(-1, 3, (byte)0) == 1) {
               this.missionComplete();
            }
         } else if(this.levelIndex == 1) {
            switch(this.scriptStep) {
            case 1:
               this.gold[0] = 0;
               this.nextStepDelay = 2;
               this.scriptMoveTo(9, 12);
               break;
            case 2:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(116), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 3:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 4:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            case 5:
               if(this.activeDialog == null) {
                  this.pendingEvent = 9;
                  ++this.scriptStep;
               }
               break;
            // Event 10 follows the first of the captures at 9,12 and 11,13; event 11 and the
            // lifting of the lock follow once both are owned.
            case 6:
               if(!this.isOwnedBy(9, 12, 0) && !this.isOwnedBy(11, 13, 0)) {
                  break;
               }

               this.pendingEvent = 10;
               ++this.scriptStep;
               break;
            case 7:
               if(this.isOwnedBy(9, 12, 0) && this.isOwnedBy(11, 13, 0)) {
                  this.pendingEvent = 11;
                  this.setBlocking(false);
                  ++this.scriptStep;
               }
               break;
            case 8:
               this.scriptMoveTo(12, 1);
               break;
            case 9:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(117), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 10:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 11:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(118), (byte)0, (byte)4);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            // The commander must finish a move (state 2) at column 11 or more and row 4 or less.
            case 12:
               if(this.commanders[0].tileX >= 11 && this.commanders[0].tileY <= 4 && this.commanders[0].state == 2) {
                  this.scriptMoveTo(12, 1);
                  this.setBlocking(false);
               }
               break;
            // Three side 1 type 5 units appear and a side 0 type 2 reinforcement walks in from
            // 12,1, with focus holding input while it moves.
            case 13: {
               Unit.create((byte)5, (byte)1, 4, 0);
               Unit.create((byte)5, (byte)1, 1, 1);
               Unit.create((byte)5, (byte)1, 1, 5);
               Unit reinforcement = Unit.create((byte)2, (byte)0, 12, 1);
               this.setFocusUnit(reinforcement);
               reinforcement.markMovable(this.moveRange);
               reinforcement.moveTo(9, 2);
               this.setScriptWait(1000);
               ++this.scriptStep;
               break;
            }
            // The second reinforcement waits until battleState is no longer 1.
            case 14:
               if(this.battleState != 1) {
                  Unit reinforcement = Unit.create((byte)2, (byte)0, 12, 1);
                  this.setFocusUnit(reinforcement);
                  reinforcement.markMovable(this.moveRange);
                  reinforcement.moveTo(10, 1);
                  this.setScriptWait(1000);
                  ++this.scriptStep;
               }
               break;
            case 15:
               if(this.battleState != 1) {
                  this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(119), (byte)2, (byte)4);
                  ++this.scriptStep;
               }
               break;
            case 16:
               this.scriptMoveTo(1, 1);
               break;
            case 17:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 18:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(120), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 19:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(121), (byte)2, (byte)4);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            case 20:
               this.pendingEvent = 12;
               ++this.scriptStep;
               break;
            case 21:
               this.pendingEvent = 13;
               ++this.scriptStep;
               break;
            // The level is won once side 1 has no living units.
            case 22:
               if(this.countUnits(-1, -1, (byte)1) == 0) {
                  this.setBlocking(false);
                  this.setScriptWait(500);
                  ++this.scriptStep;
               }
               break;
            case 23:
               this.setBlocking(true);
               this.showBattleEnd();
               break;
            default:
               break;
            }
         } else if(this.levelIndex == 2) {
            switch(this.scriptStep) {
            // Level 2 names the unit at 14,12 and then turns row 12, columns 5 to 9, to water,
            // with sparks at pixel y 192, which is 12*16.
            case 1:
               this.gold[0] = 0;
               this.findUnit(14, 12, (byte)0).name = MainCanvas.getString(46);
               this.scriptMoveTo(7, 12);
               break;
            case 2:
               for(int i = 5; i < 10; ++i) {
                  this.addEffect(this.redSparkSprite, i * 16, 192, 0, 0, 4, 50);
               }

               MainCanvas.playSound(1, 3);
               this.setScriptWait(200);
               ++this.scriptStep;
               break;
            case 3:
               for(int i = 5; i < 10; ++i) {
                  this.mapTiles[i][12] = waterTiles[0];
               }

               this.setScriptWait(300);
               ++this.scriptStep;
               break;
            case 4:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(122), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 5:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 6:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(123), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 7:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(124), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 8:
               this.setBlocking(true);
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               ++this.scriptStep;
               break;
            default:
               break;
            }

            // showBattleEnd sets scriptStep to -1, so these win and loss checks stop after a win.
            if(this.scriptStep != -1) {
               // Reaching tile 1,13 with a finished move (state 2) wins; a side 0 type 2 corpse
               // ends the mission.
               if(this.commanders[0].tileX == 1 && this.commanders[0].tileY == 13 && this.commanders[0].state == 2) {
                  this.showBattleEnd();
               }

               if(this.countUnits(2, 3, (byte)0) == 1) {
                  this.missionComplete();
               }
            }
         } else if(this.levelIndex == 3) {
            // Level 3 hints come the first time the player is in move selection with a type 3 or
            // type 4 unit.
            if(this.battleState == 1 && this.activeSide == 0) {
               if(this.hint3Pending && this.selectedUnit.type == 3) {
                  this.pendingEvent = 15;
                  this.hint3Pending = false;
               }

               if(this.hint4Pending && this.selectedUnit.type == 4) {
                  this.pendingEvent = 16;
                  this.hint4Pending = false;
               }
            }

            switch(this.scriptStep) {
            case 1:
               this.hint3Pending = true;
               this.hint4Pending = true;
               this.nextStepDelay = 5;
               this.scriptMoveTo(2, 0);
               break;
            case 2:
               this.scriptMoveTo(2, 12);
               break;
            case 3:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(125), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 4:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 5:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            // At turn 10 the camera moves to 2,0 and the lock lifts; the next step adds the enemy
            // commander there and a type 5 unit at 0,0, and gives both buildings to side 1.
            case 6:
               if(this.turnNumber == 10) {
                  this.scriptMoveTo(2, 0);
                  this.setBlocking(false);
               }
               break;
            case 7:
               this.commanders[1] = Unit.create((byte)9, (byte)1, 2, 0);
               this.commanders[1].name = MainCanvas.getString(45);
               Unit.create((byte)5, (byte)1, 0, 0);
               this.addEffect(this.sparkSprite, 32, 0, 0, 0, 4, 50);
               this.addEffect(this.sparkSprite, 0, 0, 0, 0, 4, 50);
               this.setBuildingOwner(2, 0, 1);
               this.setBuildingOwner(0, 0, 1);
               this.setScriptWait(1000);
               ++this.scriptStep;
               break;
            case 8:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(126), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 9:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(127), (byte)1, (byte)8);
               ++this.scriptStep;
               break;
            case 10:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 11:
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            // commanders[1] becomes null only when update removes the dead commander, which it
            // does on this level.
            case 12:
               if(this.commanders[1] == null) {
                  this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(128), (byte)1, (byte)8);
                  this.setBlocking(false);
                  ++this.scriptStep;
               }
               break;
            case 13:
               this.setScriptWait(600);
               ++this.scriptStep;
               break;
            case 14:
               this.setBlocking(true);
               this.showBattleEnd();
               break;
            default:
               break;
            }
         } else if(this.levelIndex == 4) {
            switch(this.scriptStep) {
            case 1:
               this.nextStepDelay = 7;
               this.scriptMoveTo(2, 2);
               break;
            case 2:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(129), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 3:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(130), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 4:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 5:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            // On level 4 a dead enemy commander stays as a corpse, so the step checks for state 3.
            case 6:
               if(this.commanders[1].state == 3) {
                  this.scriptMoveTo(2, 2);
                  this.setBlocking(false);
               }
               break;
            case 7:
               Unit.create((byte)8, (byte)0, 2, 2);
               this.scriptMoveTo(2, 2);
               this.setScriptWait(1000);
               ++this.scriptStep;
               break;
            // scriptMoveTo advances scriptStep here, and the 750 ms wait runs before the next
            // step.
            case 8:
               this.scriptMoveTo(2, 2);
               this.setScriptWait(750);
               break;
            case 9:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(131), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 10:
               this.setScriptWait(500);
               ++this.scriptStep;
               break;
            case 11:
               this.setBlocking(true);
               this.showBattleEnd();
               break;
            default:
               break;
            }
         } else if(this.levelIndex == 5) {
            switch(this.scriptStep) {
            case 1:
               this.commanders[1].name = MainCanvas.getString(45);
               this.nextStepDelay = 8;
               this.scriptMoveTo(this.commanders[1].tileX, this.commanders[1].tileY);
               break;
            case 2:
               this.setScriptWait(500);
               ++this.scriptStep;
               break;
            case 3:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(132), (byte)2, (byte)4);
               ++this.scriptStep;
               break;
            case 4:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 5:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(133), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 6:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               ++this.scriptStep;
               break;
            case 7:
               if(this.activeDialog == null) {
                  this.pendingEvent = 17;
                  this.setBlocking(true);
                  ++this.scriptStep;
               }
               break;
            // Level 5 waits for update to remove the dead enemy commander.
            case 8:
               if(this.commanders[1] == null) {
                  this.setBlocking(false);
                  ++this.scriptStep;
               }
               break;
            case 9:
               this.setScriptWait(800);
               ++this.scriptStep;
               break;
            case 10:
               this.setBlocking(true);
               this.showBattleEnd();
               break;
            default:
               break;
            }
         } else if(this.levelIndex == 6) {
            switch(this.scriptStep) {
            case 1:
               this.nextStepDelay = 8;
               this.scriptMoveTo(13, 0);
               break;
            case 2:
               Unit.create((byte)7, (byte)1, 12, 0);
               Unit.create((byte)0, (byte)1, 13, 0);
               this.addEffect(this.sparkSprite, 208, 0, 0, 0, 4, 50);
               this.addEffect(this.sparkSprite, 192, 0, 0, 0, 4, 50);
               this.setBuildingOwner(13, 0, 1);
               this.setScriptWait(800);
               ++this.scriptStep;
               break;
            case 3:
               this.scriptMoveTo(1, 12);
               break;
            case 4:
               Unit.create((byte)6, (byte)1, 1, 11);
               Unit.create((byte)0, (byte)1, 1, 12);
               this.addEffect(this.sparkSprite, 16, 192, 0, 0, 4, 50);
               this.addEffect(this.sparkSprite, 16, 176, 0, 0, 4, 50);
               this.setBuildingOwner(1, 12, 1);
               this.setScriptWait(800);
               ++this.scriptStep;
               break;
            case 5:
               this.scriptMoveTo(1, 1);
               break;
            case 6:
               this.commanders[1] = Unit.create((byte)9, (byte)1, 1, 1);
               this.commanders[1].name = MainCanvas.getString(45);
               Unit.create((byte)8, (byte)1, 0, 1);
               Unit.create((byte)0, (byte)1, 1, 2);
               this.addEffect(this.sparkSprite, 16, 16, 0, 0, 4, 50);
               this.addEffect(this.sparkSprite, 0, 16, 0, 0, 4, 50);
               this.addEffect(this.sparkSprite, 16, 32, 0, 0, 4, 50);
               this.setBuildingOwner(1, 1, 1);
               this.setBuildingOwner(1, 2, 1);
               this.setScriptWait(1000);
               ++this.scriptStep;
               break;
            case 7:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(134), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 8:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(135), (byte)1, (byte)8);
               ++this.scriptStep;
               break;
            case 9:
               this.scriptMoveTo(this.commanders[0].tileX, this.commanders[0].tileY);
               break;
            case 10:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(136), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 11:
               this.objectivePanel.place((byte)0, 0, 0, null, 0);
               this.setBlocking(true);
               ++this.scriptStep;
               break;
            // On level 6 the dead enemy commander stays in the list with its state unchanged, so
            // the step checks its health instead.
            case 12:
               if(this.commanders[1].health <= 0) {
                  this.setBlocking(false);
                  ++this.scriptStep;
               }
               break;
            case 13:
               this.setScriptWait(1000);
               ++this.scriptStep;
               break;
            case 14:
               this.scriptMoveTo(this.commanders[1].tileX, this.commanders[1].tileY);
               break;
            case 15:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(137), (byte)1, (byte)8);
               ++this.scriptStep;
               break;
            case 16:
               this.scriptPanel = Panel.createLabel(this, MainCanvas.getString(138), (byte)0, (byte)4);
               ++this.scriptStep;
               break;
            case 17:
               this.setScriptWait(500);
               ++this.scriptStep;
               break;
            // The final dialog has no timeout; the next step waits for it to close through the
            // scriptPanel check above.
            case 18:
               this.scriptPanel = Panel.createDialog(this, null, MainCanvas.getString(111), -1, true);
               ++this.scriptStep;
               break;
            case 19:
               this.setBlocking(true);
               this.missionComplete();
               break;
            default:
               break;
            }
         }

         // tutorialUnit is cleared on every pass that reaches the level scripts, so steps testing
         // it react only to a value set since the previous such pass.
         this.tutorialUnit = null;
         return;
      }
   }

   /**
    * Moves the cursor to the tile, so the camera follows it, and advances scriptStep; updateScript
    * then waits until isCameraAtTile holds.
    */
   public void scriptMoveTo(int col, int row) {
      this.waitTileX = col;
      this.waitTileY = row;
      this.setCursor(col, row);
      ++this.scriptStep;
   }

   /**
    * battleState 10 makes update start the wipe once the dialog closes and then load the next
    * level; scriptStep -1 stops the level checks.
    */
   public void showBattleEnd() {
      MainCanvas.stopSound(4);
      MainCanvas.playSound(2, 1);
      this.battleState = 10;
      Panel.createDialog(this, null, MainCanvas.getString(38), 1000, true);
      this.stateStartTime = this.time;
      this.scriptStep = -1;
   }

   /**
    * After 800 ms updateScript starts the ending screen; scriptStep 0 serves as its once-only
    * guard there.
    */
   public void missionComplete() {
      this.missionEnded = true;
      this.scriptStep = 0;
      this.setScriptWait(800);
   }

   /**
    * Results are worked out at once: attack() and any counter change health before the animation,
    * and finalHealth and alive record them for the two groups to play. The counter is resolved
    * whenever canAttackFrom allows, but updateBattleScene plays it only when the defender's
    * finalHealth is above zero.
    */
   public void startBattleScene(Unit attacker, Unit defender) throws Exception {
      this.showingIntro = true;
      this.timer = 0;
      this.resultReady = false;
      this.attacker = attacker;
      this.defender = defender;
      // Battle art comes from /2.pak and is dropped again when the scene ends.
      MainCanvas.openPack("/2.pak");
      this.defPanelImage = new TintedImage("defpanel");
      this.soulSprite = new Sprite("soul");
      this.attackerGroup = new EnemyGroup(this, attacker, true);
      this.defenderGroup = new EnemyGroup(this, defender, false);
      MainCanvas.closePack();
      this.attackerGroup.opponent = this.defenderGroup;
      this.defenderGroup.opponent = this.attackerGroup;
      attacker.attack(defender);
      if(defender.canAttackFrom(attacker, attacker.tileX, attacker.tileY)) {
         defender.attack(attacker);
         this.counterAttack = true;
      } else {
         this.counterAttack = false;
      }

      this.attackerGroup.finalHealth = (byte)attacker.health;
      this.attackerGroup.alive = (byte)attacker.getHealthBars();
      this.defenderGroup.finalHealth = (byte)defender.health;
      this.defenderGroup.alive = (byte)defender.getHealthBars();
      MainCanvas.playSound(14, 0);
      // screenMode 2 routes update and paint to the battle scene from the next tick.
      this.screenMode = 2;
   }

   /**
    * 15 intro ticks uncover the scene; then both groups are stepped until the attacker's group
    * finishes, the counter plays if due, and 300 ms after the result the scene is torn down and
    * map play resumes through finishBattle.
    */
   public void updateBattleScene() throws Exception {
      if(this.showingIntro) {
         ++this.timer;
         display.requestRepaint();
         if(this.timer >= 15) {
            this.showingIntro = false;
         }

         return;
      }
      // A shake ends once shakeMs have passed on the game clock.
      if(this.shaking && this.time - this.shakeStartTime >= this.shakeMs) {
         this.shaking = false;
      }

      for(int i = this.effects.size() - 1; i >= 0; --i) {
         Sprite effect = (Sprite)this.effects.elementAt(i);
         effect.update();
         if(!effect.running) {
            this.effects.removeElement(effect);
         }
      }

      this.attackerGroup.update();
      this.defenderGroup.update();
      // Scene resources and effects are released before finishBattle, and keys pressed during the
      // scene are cleared so they do not carry into map play.
      if(this.resultReady) {
         if(this.time - this.resultTime >= 300L) {
            this.defenderGroup = null;
            this.attackerGroup = null;
            this.soulSprite = null;
            this.defPanelImage = null;
            this.effect0Sprite = null;
            this.effect1Sprite = null;
            this.effect2Sprite = null;
            this.effect3Sprite = null;
            this.effect4Sprite = null;
            this.effect5Sprite = null;
            this.effects = new Vector();
            this.finishBattle();
            this.screenMode = 1;
            MainCanvas.stopSound(14);
            MainCanvas.playSound(4, 0);
            display.clearKeys();
            return;
         }
      } else if(this.attackerGroup.finished) {
         // The defender's group starts only once, after the attacker's has finished.
         if(this.counterAttack && this.defenderGroup.finalHealth > 0) {
            if(!this.defenderGroup.started) {
               this.defenderGroup.start();
            }

            if(this.defenderGroup.finished) {
               this.resultReady = true;
               this.resultTime = this.time;
            }
         } else {
            this.resultReady = true;
            this.resultTime = this.time;
         }
      }

      display.requestRepaint();
   }

   /**
    * The attacker is drawn on the left half and the defender on the right, with a 2-pixel divider,
    * and the shake offsets move both. Effects marked clipToSide stay in the left half until the
    * attacker's group finishes and in the right half after.
    */
   public void paintBattleScene(Graphics g) {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      int shakeX = 0;
      int shakeY = 0;
      if(this.shaking) {
         shakeX = MainCanvas.random() % 5;
         shakeY = MainCanvas.random() % 3;
      }

      this.attackerGroup.paintBackground(g, shakeX, shakeY);
      this.defenderGroup.paintBackground(g, shakeX + MainCanvas.halfWidth, shakeY);
      g.setColor(0);
      g.fillRect(MainCanvas.halfWidth - 1 + shakeX, shakeY, 2, MainCanvas.screenHeight);
      this.attackerGroup.paintShadows(g);
      this.defenderGroup.paintShadows(g);
      // The group that is not acting is drawn first, so the acting one is on top.
      if(this.attackerGroup.finished) {
         this.attackerGroup.paintSprites(g);
         this.defenderGroup.paintSprites(g);
      } else {
         this.defenderGroup.paintSprites(g);
         this.attackerGroup.paintSprites(g);
      }

      for(int i = 0; i < this.effects.size(); ++i) {
         Sprite effect = (Sprite)this.effects.elementAt(i);
         if(effect.clipToSide) {
            if(this.attackerGroup.finished) {
               g.setClip(MainCanvas.halfWidth, 0, MainCanvas.halfWidth, MainCanvas.screenHeight);
            } else {
               g.setClip(0, 0, MainCanvas.halfWidth, MainCanvas.screenHeight);
            }
         } else {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         }

         effect.draw(g, 0, 0);
      }

      // paintWipe with direction 1 shrinks its squares, uncovering the scene over the 15 intro
      // ticks.
      if(this.showingIntro) {
         paintWipe(g, 0, this.timer, 15, 1, null, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }
   }

   /**
    * Starts a shake timed on the game clock; updateBattleScene ends it.
    */
   public void shake(int ms) {
      this.shaking = true;
      this.shakeMs = ms;
      this.shakeStartTime = this.time;
   }
}
