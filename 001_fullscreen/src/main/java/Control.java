/*
 * Runs the front end of the game. The first Control (kind -2) loads the shared sprites, the music
 * players and Enemies.dat, then waits on the title for a key. Menus are built by openMenu as two
 * parallel arrays, labels and action codes, and updateMenu turns key bits into cursor moves or a
 * call to choose. startGame swaps in a kind 1 Control, whose next update reads the level file and
 * hands the canvas a GameScreen. The static fields hold the fonts and layout, load progress, the
 * chosen game settings, lives, the blink counter and the off-screen buffers. update is meant to
 * run once a frame, since beginFrame inside it advances the blink and the view edge.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A screen shown by GameCanvas, and the front end. The kind given to the constructor picks
 * what it does: -2 loads the game and shows the title and main menu, 1 loads the level
 * levelNumber (or the versus map), 2 is the menu after a game, and -3 is the base of the
 * GameScreen, which uses only the menu and drawing parts.
 */
public class Control implements CommandListener
{
    /**
     * Indexed by levelNumber, these give the stage and level in each story level's file name:
     * levelNumber 3 gives stage 2, level 0, so "l2_0.dat". Their length, five, is where startLevel
     * ends the story.
     */
    public static final byte[] LEVEL_STAGES = {0, 0, 1, 2, 3};
    public static final byte[] LEVEL_NUMBERS = {0, 1, 0, 0, 0};
    /**
     * Menu ids kept in menuId; openMenu builds MENU_FINISHED, and any id it has no case for, in
     * its default branch.
     */
    public static final byte MENU_PAUSE = 0;
    public static final byte MENU_MAIN = 1;
    public static final byte MENU_VERSUS = 2;
    public static final byte MENU_HELP = 3;
    public static final byte MENU_RESULTS = 16;
    public static final byte MENU_FINISHED = 17;
    /**
     * Action codes stored in menuActions and carried out by choose; the back key can also pass -1,
     * which choose ignores.
     */
    public static final byte A_STORY = 0;
    public static final byte A_VERSUS = 1;
    public static final byte A_CHARACTER = 2;
    public static final byte A_NAME = 3;
    public static final byte A_MUSIC = 4;
    public static final byte A_HELP = 5;
    public static final byte A_QUIT = 6;
    public static final byte A_RESUME = 7;
    public static final byte A_LEAVE = 8;
    public static final byte A_TYPE = 9;
    public static final byte A_TIME = 10;
    public static final byte A_LIMIT = 11;
    public static final byte A_START = 12;
    public static final byte A_MAIN = 13;
    public static final byte A_TEAM = 14;
    /**
     * spacing is the top of the first row when not in a level, and rowHeight is the step between
     * menu items, both in pixels.
     */
    public static int spacing;
    public static int rowHeight;
    public static int scrollSpeed;
    public static int scrollOffset;
    public static Font font;
    public static Font wrapFont;
    public static int canvasHeight;
    public static GameCanvas canvas;
    /**
     * loadProgress fills the bar of the loading screen and loadStep that of a kind 1 screen, both
     * out of loadSteps; reserveSlots resets only loadProgress.
     */
    public static int loadProgress;
    public static int loadSteps = 1;
    public static int loadStep;
    public static String titleName;
    public static int gameType;
    public static int levelIndex;
    public static int ruleIndex;
    public static int levelNumber;
    public static int playerCharacter;
    public static byte playerLook;
    public static byte playMode;
    /**
     * Team setup in eight bytes. startGame puts the chosen character in index 1, and the team
     * option switches indexes 2 and 6 between -1 and a copy of index 3; -1 in index 2 is shown as
     * one against one.
     */
    public static byte[] teamSetup = {0, 0, 1, 1, 2, 2, 3, 3};
    public static int lives;
    public static boolean infiniteLives;
    public static boolean showPrompt;
    /**
     * Frames in each half of the prompt blink; initScreen sets it to a third of its period.
     */
    public static int promptPeriod = 10;
    public static int frameCount;
    public static Sprite softKeyIcon;
    public static long stateStartTime;
    public static int bufferColumns;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image fillImage;
    public static Graphics stripGraphics;
    public static String name;
    /**
     * Set for a screen inside a level: drawMenu then starts lower, and paint draws the leaving
     * wipe instead of the front end.
     */
    public boolean inGame;
    public boolean waitingForKey;
    public Sprite[] frameSprites;
    public int titleY;
    public int titleAnchor;
    public int drawState;
    public int viewWidth;
    public int viewHeight;
    public byte kind;
    /**
     * -1 until the first openMenu.
     */
    public byte menuId = -1;
    public int menuIndex;
    public String[] menuItems;
    public byte[] menuActions;
    public String[] menuLines;

    /**
     * kind 2 is ready to show at once: music stops, sprites are freed and the main menu is opened
     * with drawState 1. Other kinds leave drawState 0, so a kind -2 screen boots on its first
     * update.
     */
    public Control(byte newKind)
    {
        kind = newKind;
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        if (kind == 2)
        {
            Sprite.stopMusic();
            Sprite.unloadAll();
            openMenu(MENU_MAIN, false);
            drawState = 1;
        }
    }

    public static void initLayout()
    {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        wrapFont = font;
        canvasHeight = GameCanvas.screenHeight;
    }

    public static InputStream openResource(String fileName)
    {
        // The leading slash is added so Class.getResourceAsStream looks the name up from the root
        // of the jar, not relative to the class's package.
        return GameCanvas.class.getResourceAsStream(fileName.startsWith("/") ? fileName : "/" + fileName);
    }

    public static Image loadImage(String fileName) throws Exception
    {
        // Image.createImage takes resource names from the root, so the slash is added when it is
        // missing.
        return Image.createImage(fileName.startsWith("/") ? fileName : "/" + fileName);
    }

    /**
     * count frame types are about to load: the progress bar runs over them.
     */
    public static void reserveSlots(int count)
    {
        loadSteps = count;
        // Restarts the bar from empty for the new batch.
        loadProgress = 0;
    }

    /**
     * Called once the stream is open and before it is read; the stream stays open.
     */
    public static void endRead()
    {
        // Only the bar of a kind 1 screen follows loadStep.
        loadStep++;
    }

    /**
     * Per frame, before a screen updates: the prompt blink, the view edge for the units, and in
     * versus the teams once the spawn points have fired.
     */
    public static void beginFrame()
    {
        frameCount++;
        // Halves of promptPeriod frames alternate: with 10, frames 0 to 9 show the prompt and
        // frames 10 to 19 hide it.
        showPrompt = frameCount / promptPeriod % 2 == 0;
        GameScreen s = GameScreen.activeScreen;
        if (s != null)
        {
            // The scroll is negated and turned into fixed point (times 1024) for the units.
            LevelData.screenEdge = -s.scrollX << 10;
            // Runs each frame while the screen is not ready, once both spawn lists hold at least
            // one entry.
            if (GameScreen.mode == 1 && !s.ready && s.allySpawns.next != null && s.enemySpawns.next != null)
            {
                s.buildEnemyLinks();
            }
        }
    }

    /**
     * The ring buffer of map columns for the active screen, and the 16 x 64 fill strip.
     */
    public static void prepareBuffers()
    {
        GameScreen s = GameScreen.activeScreen;
        // One column per 16 px tile plus two, never fewer than 12: a 176 px view gets 13 columns,
        // and a 128 px view gets 10, raised to 12.
        bufferColumns = s.viewWidth / 16 + 2;
        if (bufferColumns < 12)
        {
            bufferColumns = 12;
        }
        // Tall enough for every map row, one extra row and the ground rows, each 16 px.
        bufferImage = Image.createImage(bufferColumns * 16, (s.mapRows + 1 + Sprite.groundRows) * 16);
        bufferGraphics = bufferImage.getGraphics();
        fillImage = Image.createImage(16, 64);
        stripGraphics = fillImage.getGraphics();
    }

    public void initScreen(int period)
    {
        viewWidth = GameCanvas.screenWidth;
        viewHeight = GameCanvas.screenHeight;
        // With a period of 30 the prompt shows for 10 frames and hides for 10.
        promptPeriod = period / 3;
        stateStartTime = 0;
        drawState = 1;
    }

    public void onHide()
    {
    }

    public String playerName(boolean upperCase)
    {
        // A null or empty name falls back to text 25.
        String text = name == null || name.length() == 0 ? ListNode.getText(25) : name;
        return upperCase ? text.toUpperCase() : text;
    }

    public void update()
    {
        beginFrame();
        try
        {
            // drawState goes to 1 only after boot returns, so a boot that throws is tried again on
            // the next frame.
            if (kind == -2 && drawState == 0)
            {
                boot();
                drawState = 1;
                waitingForKey = true;
            }
            else if (kind == 1)
            {
                // startLevel replaces this screen on the canvas.
                startLevel();
            }
            else if (waitingForKey)
            {
                if (GameCanvas.keyState != 0)
                {
                    // The key is consumed so the same press does not also act in the menu opened
                    // here.
                    GameCanvas.keyState = 0;
                    waitingForKey = false;
                    openMenu(MENU_MAIN, false);
                }
            }
            else
            {
                updateMenu();
            }
        }
        catch (Exception e)
        {
            // Errors are printed and the frame loop goes on.
            e.printStackTrace();
        }
    }

    public void boot() throws Exception
    {
        // The cache is sized for the common and menu groups plus seven more entries.
        Sprite.initCache(Sprite.commonIds.length + Sprite.menuIds.length + 7);
        Sprite.loadTitle();
        Sprite.loadGroup(Sprite.menuIds);
        Sprite.initMusicPlayers();
        // loadDefinitions reads all its tables from this stream before it is closed.
        DataInputStream in = new DataInputStream(openResource("Enemies.dat"));
        LevelData.loadDefinitions(in);
        in.close();
        softKeyIcon = Sprite.cache[92][0];
    }

    /**
     * Builds the GameScreen of the story level levelNumber, or of the versus map, and shows it
     * behind a "press a key" prompt. Past the last story level the game is finished.
     */
    public void startLevel() throws Exception
    {
        // Cleared first, so no later frame starts the level again, even if building the screen
        // throws.
        kind = 0;
        // The finished level's score moves into the total, so levelScore starts each level at
        // zero.
        LevelData.totalScore += LevelData.levelScore;
        LevelData.levelScore = 0;
        // Story past the fifth level: the total is kept for the finished menu, and a fresh kind 2
        // Control (music stopped, sprites freed) takes the canvas. finishGame then opens
        // MENU_FINISHED on that new screen.
        if (playMode == 0 && levelNumber >= LEVEL_STAGES.length)
        {
            LevelData.results[3] = (int)LevelData.totalScore;
            canvas.currentScreen = new Control((byte)2);
            finishGame(false);
            return;
        }
        // Story levels map through the two tables; versus always loads "v0.dat" with stage and
        // level 0.
        byte stage = playMode == 0 ? LEVEL_STAGES[levelNumber] : 0;
        byte level = playMode == 0 ? LEVEL_NUMBERS[levelNumber] : 0;
        String fileName = playMode == 0 ? "l" + stage + "_" + level + ".dat" : "v0.dat";
        GameScreen screen = new GameScreen(new DataInputStream(openResource(fileName)), playMode, stage, true, level);
        // The level waits for a key before play starts.
        screen.waitingForKey = true;
        canvas.currentScreen = screen;
    }

    public static void startGame(byte newMode)
    {
        // Resets the run: first level, two lives, zero score. The player's character goes into
        // team index 1, and a kind 1 Control loads the level on its next update.
        playMode = newMode;
        levelNumber = 0;
        lives = 2;
        LevelData.totalScore = 0;
        LevelData.levelScore = 0;
        teamSetup[1] = (byte)playerCharacter;
        canvas.currentScreen = new Control((byte)1);
    }

    /**
     * After a game: versus goes back to the main menu (its results were shown in the level),
     * the story shows the score and offers the name entry.
     */
    public void finishGame(boolean versus)
    {
        // Acts on the canvas's current screen, which startLevel has just replaced, not necessarily
        // on this one.
        canvas.currentScreen.openMenu(versus ? MENU_MAIN : MENU_FINISHED, false);
    }

    public void openMenu(byte id, boolean keepIndex)
    {
        menuId = id;
        if (!keepIndex)
        {
            menuIndex = 0;
        }
        // Cleared here; only help, results and the finished menu set text lines above the items.
        menuLines = null;
        // Labels are rebuilt on each call, so after choose changes a setting the menu shows the
        // new value.
        String on = ListNode.getText(Sprite.musicDisabled ? 7 : 6);
        switch (id)
        {
            case MENU_PAUSE:
                setItems(new String[] {ListNode.getText(8), ListNode.getText(4) + ": " + on, ListNode.getText(9)},
                    new byte[] {A_RESUME, A_MUSIC, A_LEAVE});
                break;
            case MENU_MAIN:
                setItems(new String[] {ListNode.getText(0), ListNode.getText(1),
                        ListNode.getText(2) + ": " + (playerCharacter + 1), ListNode.getText(3) + ": " + playerName(false),
                        ListNode.getText(4) + ": " + on, ListNode.getText(26), ListNode.getText(5)},
                    new byte[] {A_STORY, A_VERSUS, A_CHARACTER, A_NAME, A_MUSIC, A_HELP, A_QUIT});
                break;
            case MENU_VERSUS:
                // The time row shows levelTimes divided by 60000 (180000 shows 3), with text 7 for
                // a negative entry. The limit row follows the game type: kill limit, capture
                // limit, or start health divided by 1000.
                setItems(new String[] {ListNode.getText(10) + ": " + ListNode.getText(11 + gameType),
                        ListNode.getText(14) + ": " + limitText(GameScreen.levelTimes[levelIndex] / 60000, (int)GameScreen.levelTimes[levelIndex]),
                        ListNode.getText(15) + ": " + limitText(gameType == 0 ? GameScreen.killLimits[ruleIndex]
                            : gameType == 1 ? GameScreen.captureLimits[ruleIndex] : GameScreen.startHealth[ruleIndex] / 1000, 0),
                        ListNode.getText(28) + ": " + (teamSetup[2] == -1 ? "1 - 1" : "2 - 2"),
                        ListNode.getText(16), ListNode.getText(17)},
                    new byte[] {A_TYPE, A_TIME, A_LIMIT, A_TEAM, A_START, A_MAIN});
                break;
            case MENU_HELP:
                // The help text is wrapped to the view width less 10 px.
                menuLines = ListNode.wrap(Sprite.localizedText, viewWidth - 10, wrapFont);
                setItems(new String[] {ListNode.getText(17)}, new byte[] {A_MAIN});
                break;
            case MENU_RESULTS:
                menuLines = resultLines();
                setItems(new String[] {ListNode.getText(8)}, new byte[] {A_LEAVE});
                break;
            default:
                // Any other id, MENU_FINISHED among them, shows text 27 and the score kept in
                // results[3], and offers the name entry.
                menuLines = new String[] {ListNode.getText(27), ListNode.getText(19) + ": " + LevelData.results[3]};
                setItems(new String[] {ListNode.getText(3) + ": " + playerName(false), ListNode.getText(8)},
                    new byte[] {A_NAME, A_MAIN});
                break;
        }
    }

    public String limitText(long value, int raw)
    {
        // A negative value or raw value gives text 7 instead of the number.
        return value < 0 || raw < 0 ? ListNode.getText(7) : "" + value;
    }

    public String[] resultLines()
    {
        // Only a GameScreen can call this; the cast throws on any other Control.
        GameScreen s = (GameScreen)this;
        // Story counts kills. Versus picks by game type: kills (0), captures (1) or health left
        // divided by 1000 (2), so 2500 health left shows 2.
        int first = GameScreen.mode == 1 ? 0 : s.playerKills;
        int second = GameScreen.mode == 1 ? 0 : s.enemyKills;
        if (GameScreen.mode == 1)
        {
            first = Control.gameType == 0 ? s.playerKills : Control.gameType == 1 ? s.allyCaptures : s.playerHealthLeft / 1000;
            second = Control.gameType == 0 ? s.enemyKills : Control.gameType == 1 ? s.enemyCaptures : s.enemyHealthLeft / 1000;
        }
        // lastWinner 0 picks text 116 and any other value picks 117. The score adds levelScore,
        // which startLevel has not yet moved into the total.
        return new String[] {ListNode.getText(18),
            ListNode.getText(GameScreen.lastWinner == 0 ? 116 : 117),
            first + " : " + second,
            ListNode.getText(19) + ": " + (LevelData.totalScore + LevelData.levelScore)};
    }

    public void setItems(String[] items, byte[] actions)
    {
        menuItems = items;
        menuActions = actions;
        // Keeps the cursor when a menu is reopened, but wraps it to 0 if the new list is shorter.
        if (menuIndex >= items.length)
        {
            menuIndex = 0;
        }
    }

    /**
     * Up and down move, fire or the left soft key choose, the right soft key goes back.
     */
    public void updateMenu()
    {
        int keys = GameCanvas.keyState;
        if (keys == 0 || menuItems == null)
        {
            return;
        }
        // The key bits are consumed so one press acts once; only the first set bit, in the order
        // up, down, select, back, is handled.
        GameCanvas.keyState = 0;
        if ((keys & 2) != 0)
        {
            // Adding the length before the modulo wraps up from the first item to the last: with 7
            // items, 0 goes to 6.
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        }
        else if ((keys & 4) != 0)
        {
            menuIndex = (menuIndex + 1) % menuItems.length;
        }
        else if ((keys & (32 | 64)) != 0)
        {
            choose(menuActions[menuIndex]);
        }
        else if ((keys & 128) != 0)
        {
            // Back resumes from pause, does nothing on main and results (-1 reaches choose's
            // default), and returns to the main menu from the others.
            choose(menuId == MENU_PAUSE ? A_RESUME : menuId == MENU_MAIN || menuId == MENU_RESULTS ? -1 : A_MAIN);
        }
    }

    public void choose(int action)
    {
        // Actions that open another menu or screen return at once; setting changes break out and
        // reopen the same menu with the cursor kept.
        switch (action)
        {
            case A_STORY:
                startGame((byte)0);
                return;
            case A_VERSUS:
                openMenu(MENU_VERSUS, false);
                return;
            case A_CHARACTER:
                // Cycles the characters 0, 1, 2, and the look follows.
                playerCharacter = (playerCharacter + 1) % 3;
                playerLook = (byte)playerCharacter;
                break;
            case A_NAME:
                // The box takes up to 12 characters; commandAction receives the text when its one
                // command is used.
                TextBox box = new TextBox(ListNode.getText(22), name, 12, TextField.ANY);
                box.addCommand(new Command(ListNode.getText(23), Command.OK, 1));
                box.setCommandListener(this);
                canvas.showTextBox(box);
                return;
            case A_MUSIC:
                Sprite.musicDisabled = !Sprite.musicDisabled;
                // Turning music off stops it; turning it on starts nothing here.
                if (Sprite.musicDisabled)
                {
                    Sprite.stopMusic();
                }
                break;
            case A_HELP:
                openMenu(MENU_HELP, false);
                return;
            case A_QUIT:
                MainMidlet.stopRunning();
                return;
            // A_RESUME and A_LEAVE need this to be a GameScreen; the cast throws on any other
            // Control.
            case A_RESUME:
                ((GameScreen)this).togglePause();
                return;
            case A_LEAVE:
                ((GameScreen)this).exitGame(true);
                return;
            case A_TYPE:
                gameType = (gameType + 1) % 3;
                break;
            case A_TIME:
                levelIndex = (levelIndex + 1) % GameScreen.levelTimes.length;
                break;
            case A_LIMIT:
                // One index serves the kill, capture and health tables, so they need at least as
                // many entries as killLimits.
                ruleIndex = (ruleIndex + 1) % GameScreen.killLimits.length;
                break;
            case A_TEAM:
                // slots 1 (partner) and 3 (second rival) are left empty for one against one
                teamSetup[2] = teamSetup[6] = (byte)(teamSetup[2] == -1 ? teamSetup[3] : -1);
                break;
            case A_START:
                startGame((byte)1);
                return;
            case A_MAIN:
                openMenu(MENU_MAIN, false);
                return;
            default:
                return;
        }
        openMenu(menuId, true);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The text is kept even when empty, in which case playerName falls back to its default.
        name = ((TextBox)displayable).getString();
        canvas.hideTextBox();
        // Reopening refreshes the label with the new name and keeps the cursor.
        openMenu(menuId, true);
    }

    public void drawMenu(Graphics g)
    {
        g.setFont(font);
        int height = font.getHeight();
        // In a level the menu starts at 19 px, otherwise at spacing.
        int y = inGame ? 15 + 4 : spacing;
        if (menuLines != null)
        {
            for (int line = 0; line < menuLines.length; line++)
            {
                Sprite.drawOutlinedText(g, menuLines[line], viewWidth >> 1, y);
                y += height + 1;
            }
            // A 4 px gap separates the text lines from the items.
            y += 4;
        }
        for (int item = 0; item < menuItems.length; item++)
        {
            if (item == menuIndex)
            {
                g.setColor(0x79408D);
                // The highlight is inset 4 px on each side and starts one pixel above the text.
                g.fillRect(4, y - 1, viewWidth - 8, rowHeight - 2);
            }
            g.setColor(item == menuIndex ? 0xFFFFFF : 0xB0B0B0);
            g.drawString(menuItems[item], viewWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight;
        }
    }

    /**
     * Loading: the text and a progress bar. Title: the title picture and a blinking prompt.
     * In a level this draws the wipe shown while it is left.
     */
    public void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setFont(font);
        if (inGame)
        {
            if (frameSprites != null)
            {
                Sprite logo = frameSprites[0];
                logo.drawFrame(g, viewWidth - logo.width >> 1, titleY - logo.height - 4);
            }
            g.setColor(0xFFFFFF);
            g.drawString(ListNode.getText(130), viewWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (drawState == 0 || kind == 1)
        {
            g.setColor(0xFFFFFF);
            g.drawString(GameCanvas.loadingText, viewWidth >> 1, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            int done = kind == 1 ? loadStep : loadProgress;
            g.drawRect(20, (viewHeight >> 1) + 20, viewWidth - 40, 6);
            // Width of the filled part: done, capped at loadSteps, over loadSteps, with at least 1
            // as the divisor. On a 176 px view with 2 of 4 steps it fills 136 × 2 / 4 = 68 px.
            g.fillRect(20, (viewHeight >> 1) + 20, Math.min(done, loadSteps) * (viewWidth - 40) / Math.max(1, loadSteps), 6);
            return;
        }
        if (waitingForKey)
        {
            Sprite title = Sprite.cache[65][0];
            // The title picture is centred 30 px from the top, and the prompt sits 40 px above the
            // bottom.
            title.drawFrame(g, viewWidth - title.width >> 1, 30);
            if (showPrompt)
            {
                Sprite.drawOutlinedText(g, ListNode.getText(21), viewWidth >> 1, viewHeight - 40);
            }
            return;
        }
        drawMenu(g);
    }

    /**
     * During the time-slow power-up: thin blue lines drift down the play area.
     */
    public void drawEffects(Graphics g)
    {
        g.setColor(0x3050C0);
        // Lines every 8 px below 34 px, shifted by frameCount % 8, so they move down one pixel a
        // frame and repeat every 8 frames: on frame 3 they are at 37, 45, 53 and so on.
        for (int y = 34 + frameCount % 8; y < viewHeight; y += 8)
        {
            g.drawLine(0, y, viewWidth, y);
        }
    }

    public void updateEffects(boolean active)
    {
        if (active)
        {
            // Marks the HUD for a redraw on each frame the effect is active.
            Unit.hudDirty = true;
        }
    }
}
