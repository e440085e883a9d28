/*
 * Runs the game's screens as one state machine keyed on the inherited byte state: the load splash
 * (2), sound prompt (7), main menu (3), help (4), about (5), ranking (15, 17), difficulty choice
 * (16), loading bar (13), play with a pause overlay (14), game over (21), story pages (101) and
 * exit (18). Key, repeat and pointer events go to handleKey, handleKeyRepeat and handlePointer,
 * paint draws the current state, and update advances the loading bar or the active game screen.
 * Transitions made through setState also prepare text boxes, reset pages, clear the image cache
 * and rebuild touch areas via setupTouchAreas. The paths that assign state directly skip all of
 * that. The activeScreen created from the menu is shared by the loading, play, difficulty and
 * game-over states.
 */
package com.valroto.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Config;
import unnamed.Gfx;
import unnamed.MainCanvas;
import unnamed.Screen;
import unnamed.TextBox;

public final class GameController
  extends Screen
{
  /**
   * Stays true until the sound prompt is answered on a first start; the constructor clears it at
   * once when a sound setting is already stored.
   */
  private boolean firstRun = true;
  /**
   * Each id picks the action in handleKey's menu branch and also the row drawn from the seven-row
   * /menuf.png sheet.
   */
  private int[] menuItems = { 0, 1, 2, 3, 4, 5, 6 };
  private int menuIndex = 0;
  /**
   * Ids 0 to 3 mean resume, sound prompt, help, and the confirmation for returning to the menu;
   * each id is also the row taken from /pause.png.
   */
  private int[] pauseItems = { 0, 1, 2, 3 };
  private int pauseIndex = 0;
  /**
   * Created as a Board or PuzzleScene when menu item 0 or 1 is chosen, so states 13, 14, 16 and 21
   * rely on it being set first.
   */
  private GameScreen activeScreen = null;
  private int counter = 0;
  /**
   * Counts frames painted in state 2; keys are ignored there until it passes 15.
   */
  private int loadTicks = 0;
  public ScoreStore scoreStore = ScoreStore.getInstance();
  /**
   * Game updates and held-key repeats reach activeScreen only while this is -1.
   */
  private int blockingState = -1;
  private TextBox helpBox = null;
  private TextBox aboutBox = null;
  /**
   * Loading percentage, reset to 0 on entering state 13 and raised by 10 per update up to 100.
   */
  private int progress = 0;
  /**
   * Difficulty level 0 to 2, cycled on the options screen and handed to activeScreen on confirm.
   */
  private int difficulty = 0;
  /**
   * Index of the story page shown; -1 means none yet, so the first showNextStory shows page 0.
   */
  private int storyIndex = -1;
  /**
   * 1 after choosing Board and 2 after PuzzleScene; setupTouchAreas uses it to pick an 8-row or a
   * 7-row tap grid.
   */
  private int gameMode = 0;
  /**
   * 0 shows the top-score table and 1 the recent one; the two arrow keys both toggle between them.
   */
  private int rankingMode = 0;
  private int marker = 0;
  
  public GameController()
  {
    // Fills the bird pool with 10 birds, which the main menu paints over its cover.
    BirdPool.getInstance().populate(10);
    // With a stored sound choice the prompt is skipped and the splash is shown; otherwise the
    // first screen is the sound prompt.
    if (this.config.hasSoundSetting())
    {
      setState((byte)2);
      this.firstRun = false;
    }
    else
    {
      setState((byte)7);
    }
    addLayer(new ScreenLayer());
    setupTouchAreas();
  }
  
  public final void setupTouchAreas()
  {
    // Every call starts from an empty set, so the order of the addTouchArea calls below fixes the
    // index handlePointer later receives.
    MainCanvas.instance.clearTouchAreas();
    switch (this.state)
    {
    case 3: 
      {
        int centerX = this.config.getCenterX();
        // The menu label is drawn centred 65 px above the bottom, so its tap box begins 18 px
        // higher; the two 30 px arrow boxes sit 46 px either side of centre.
        int menuY = this.config.getScreenHeight() - 65 - 18;
        addTouchArea(4112, centerX - 46 - 30, menuY + 5, 30, 30);
        addTouchArea(8256, centerX + 46, menuY + 5, 30, 30);
        addTouchArea(16416, centerX - 46, menuY, 93, 37);
        break;
      }
    case 4: 
    case 5: 
      // Small next and previous page boxes just right and left of the page arrows that paint draws
      // near the bottom edge.
      addTouchArea(2304, this.config.getCenterX() + 4, this.height - 11, 13, 9);
      addTouchArea(1028, this.config.getCenterX() - 16, this.height - 11, 13, 9);
      break;
    case 14: 
      // one touch cell per board tile: 8 rows in the first mode, 7 in the second
      if ((this.state == 14) && (!isPaused()) && (this.gameMode == 1))
      {
        // Grid areas are added row by row, seven per row, so a tap on row 2, column 3 gets index
        // 2*7+3 = 17, which handlePointer splits back into 17%7 = 3 and 17/7 = 2.
        for (int row = 0; row < 8; row++) {
          for (int col = 0; col < 7; col++) {
            addTouchArea(16416, Board.columnX(col) - 15, Board.rowY(row) - 15, 30, 30);
          }
        }
      }
      else if ((this.state == 14) && (!isPaused()) && (this.gameMode == 2))
      {
        for (int row = 0; row < 7; row++) {
          for (int col = 0; col < 7; col++) {
            addTouchArea(16416, Board.columnX(col) - 15, Board.rowY(row) - 15, 30, 30);
          }
        }
      }
      if (isPaused())
      {
        // A 143x41 box per pause item, starting at y 60 and stepping 75 px, which frames the
        // labels paintPauseMenu centres at y 80, 155, 230 and 305; their indices 0 to 3 match
        // pauseIndex.
        int itemX = (this.width >> 1) - 71;
        int itemY = 60;
        for (int i = 0; i < this.pauseItems.length; i++)
        {
          addTouchArea(16416, itemX, itemY, 143, 41);
          itemY += 75;
        }
      }
      break;
    case 15: 
      addTouchArea(4112, this.config.getCenterX() - 75, 0, 28, 28);
      addTouchArea(8256, this.config.getCenterX() + 45, 0, 28, 28);
      break;
    default: 
      break;
    }
    // The two soft-key corners are added last in every state, so their indices always follow the
    // state's own areas.
    addTouchArea(65536, this.width - 42, this.height - 23, 42, 23);
    addTouchArea(32768, 0, this.height - 23, 42, 23);
  }
  
  public final boolean handleKeyRepeat(int keys)
  {
    // Held keys matching mask 15700 are forwarded only during unpaused play; the return value
    // tells the caller whether the repeat was consumed.
    if ((this.state == 14) && (!isPaused()) && (this.blockingState == -1)) {
      if (Gfx.keyMatches(keys, 15700))
      {
        this.activeScreen.onKey(keys);
        return true;
      }
    }
    return false;
  }
  
  public final void handleKey(int keys)
  {
    switch (this.state)
    {
    case 2: 
      // loadTicks grows only while painting, so the splash ignores keys until 16 frames have been
      // drawn.
      if ((this.loadTicks > 15) && (keys != 0)) {
        setState((byte)3);
      }
      break;
    case 3: 
      if (Gfx.keyMatches(keys, 5140))
      {
        // Adding the length before the modulo keeps the index non-negative: from 0 it wraps to 6.
        this.menuIndex = ((this.menuIndex - 1 + this.menuItems.length) % this.menuItems.length);
      }
      else if (Gfx.keyMatches(keys, 10560))
      {
        this.menuIndex = ((this.menuIndex + 1) % this.menuItems.length);
      }
      else if (Gfx.keyMatches(keys, 49184))
      {
        switch (this.menuItems[this.menuIndex])
        {
        case 0: 
          // Choosing a game builds its screen and goes straight to the loading bar; the difficulty
          // screen is not on this path.
          this.activeScreen = new Board(this);
          this.gameMode = 1;
          setState((byte)13);
          break;
        case 1: 
          this.activeScreen = new PuzzleScene(this);
          this.gameMode = 2;
          setState((byte)13);
          break;
        case 2: 
          setState((byte)15);
          break;
        case 3: 
          setState((byte)7);
          break;
        case 4: 
          setState((byte)4);
          break;
        case 5: 
          setState((byte)5);
          break;
        case 6: 
          showMessage(new ExitTask(this), "", 
            "ПОДТВЕРЖДЕНИЕ\r\n \r\nВы действительно\r\nхотите выйти из\r\nигры?");
          break;
        }
      }
      break;
    case 4: 
      if (Gfx.keyMatches(keys, 65536)) {
        if (isPaused())
        {
          // Help opened from the pause menu returns by direct assignment, which skips setState, so
          // the pause flag stays set and play resumes inside its pause menu.
          this.state = 14;
        }
        else
        {
          setState((byte)3);
        }
      }
      if (Gfx.keyMatches(keys, 1028)) {
        this.helpBox.prevPage();
      } else if (Gfx.keyMatches(keys, 2304)) {
        this.helpBox.nextPage();
      }
      break;
    case 5: 
      if (Gfx.keyMatches(keys, 1028)) {
        this.aboutBox.prevPage();
      } else if (Gfx.keyMatches(keys, 2304)) {
        this.aboutBox.nextPage();
      } else if (Gfx.keyMatches(keys, 65536)) {
        setState((byte)3);
      }
      break;
    case 7: 
      if (Gfx.keyMatches(keys, 32768))
      {
        // The left soft key turns sound on and starts /bg.amr looping (-1); the right one turns it
        // off. Both return to the paused game if it was open, else to the menu.
        Config.getAudio().setEnabled(true);
        Config.getAudio().play("/bg.amr", -1);
        if (isPaused())
        {
          this.state = 14;
        }
        else if (!this.firstRun)
        {
          setState((byte)3);
        }
        else
        {
          this.firstRun = false;
          setState((byte)3);
        }
      }
      else if (Gfx.keyMatches(keys, 65536))
      {
        Config.getAudio().setEnabled(false);
        Config.getAudio().stop();
        if (isPaused())
        {
          this.state = 14;
        }
        else
        {
          if (this.firstRun) {
            this.firstRun = false;
          }
          setState((byte)3);
        }
      }
      break;
    case 14: 
      if (isPaused())
      {
        if (Gfx.keyMatches(keys, 2304))
        {
          // Pause selection wraps at both ends: down from item 3 goes to 0, up from 0 goes to 3.
          this.pauseIndex = (this.pauseIndex == this.pauseItems.length - 1 ? 0 : this.pauseIndex + 1);
        }
        else if (Gfx.keyMatches(keys, 1028))
        {
          this.pauseIndex = (this.pauseIndex == 0 ? this.pauseItems.length - 1 : this.pauseIndex - 1);
        }
        else if (Gfx.keyMatches(keys, 16416))
        {
          switch (this.pauseItems[this.pauseIndex])
          {
          case 0: 
            setPaused(false);
            break;
          case 1: 
            setState((byte)7);
            break;
          case 2: 
            setState((byte)4);
            break;
          case 3: 
            showMessage(new SaveTask(this), "t", 
              "ПОДТВЕРЖДЕНИЕ\r\n \r\nВы действительно\r\nхотите вернуться\r\nв главное меню?");
            break;
          }
        }
      }
      else if (Gfx.keyMatches(keys, 32768))
      {
        // Outside the pause menu the left soft key pauses; every other key goes to the active game
        // screen.
        setPaused(true);
      }
      else
      {
        this.activeScreen.onKey(keys);
      }
      break;
    case 15: 
    case 17: 
      if (Gfx.keyMatches(keys, 4112)) {
        // With only two ranking tables, both arrows flip the same way between 0 and 1.
        this.rankingMode = ((this.rankingMode + 1) % 2);
      }
      else if (Gfx.keyMatches(keys, 8256)) {
        this.rankingMode = ((this.rankingMode + 1) % 2);
      }
      else if (Gfx.keyMatches(keys, 65536)) {
        setState((byte)3);
      }
      break;
    case 16: 
      if (Gfx.keyMatches(keys, 49184)) {
        // The chosen difficulty is applied before the loading bar starts.
        this.activeScreen.setDifficulty(this.difficulty);
        setState((byte)13);
      }
      else if (Gfx.keyMatches(keys, 65536)) {
        setState((byte)3);
      }
      else if (Gfx.keyMatches(keys, 5140))
      {
        // Up adds one and down adds two modulo 3, which steps back by one: from 0, down gives 2.
        this.difficulty = ((this.difficulty + 1) % 3);
      }
      else if (Gfx.keyMatches(keys, 10560))
      {
        this.difficulty = ((this.difficulty + 2) % 3);
      }
      break;
    case 18: 
      return;
    case 21: 
      if (Gfx.keyMatches(keys, 65536)) {
        setState((byte)3);
      }
      break;
    case 38: 
      if (Gfx.keyMatches(keys, 32768)) {
        setState((byte)2);
      }
      break;
    case 101: 
      if (Gfx.keyMatches(keys, 32768)) {
        showNextStory();
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * index is the position of the tapped area among those added by setupTouchAreas. Returns false
   * only when the tap just moved the pause selection, and true otherwise.
   */
  public final boolean handlePointer(int keys, int index)
  {
    switch (this.state)
    {
    case 14: 
      if (isPaused())
      {
        // the first tap on another pause item only selects it
        if ((Gfx.keyMatches(keys, 16416)) && (this.pauseIndex != index))
        {
          this.pauseIndex = index;
          return false;
        }
      }
      else if (Gfx.keyMatches(keys, 16416))
      {
        // Turns a grid tap's index back into the column and row it was built from, moving the game
        // cursor there.
        this.activeScreen.cursorCol = (index % 7);
        this.activeScreen.cursorRow = (index / 7);
      }
      break;
    default: 
      break;
    }
    return true;
  }
  
  public final void paint(Graphics g)
  {
    g.setFont(this.config.getFont());
    switch (this.state)
    {
    case 2: 
      Gfx.drawImage(g, Gfx.loadImage("/menubg.png"), 0, 0, 0);
      // For the first 16 frames the loading image is shown; afterwards the prompt is drawn only
      // when randomInt(0,3) returns above 0, so it flickers at random.
      if (this.loadTicks <= 15)
      {
        this.loadTicks += 1;
        Gfx.drawImage(g, Gfx.loadImage("/load.png"), this.config.getCenterX(), 150, 33);
      }
      else if (Gfx.randomInt(0, 3) > 0)
      {
        g.setFont(Gfx.smallFont);
        g.setColor(3289650);
        g.drawString("Нажмите любую кнопку", this.config.getCenterX(), 150, 33);
      }
      break;
    case 3: 
      {
        Gfx.drawImage(g, Gfx.loadImage("/cover.png"), 0, 0, 0);
        BirdPool.getInstance().paint(g);
        int menuY = this.height - 65;
        int centerX = this.config.getCenterX();
        Gfx.drawImage(g, Gfx.loadImage("/menuwbg.png"), centerX, menuY, 3);
        paintMenuItem(g, this.menuItems[this.menuIndex], centerX, menuY);
        paintMenuFrame(g, centerX, menuY, 120);
        break;
      }
    case 4: 
      paintHeader(g);
      // Help pages show the next and previous arrows only when the text box has a page in that
      // direction.
      this.marker = 0;
      this.helpBox.paint(g);
      if (this.helpBox.hasNextPage()) {
        Gfx.drawImage(g, Gfx.loadImage("/xx.png"), (this.width >> 1) + 10, this.height - 2, 33);
      }
      if (this.helpBox.hasPrevPage()) {
        Gfx.drawImage(g, Gfx.loadImage("/ss.png"), (this.width >> 1) - 10, this.height - 2, 33);
      }
      drawSoftKeys(g, (byte)-1, (byte)1);
      break;
    case 5: 
      paintHeader(g);
      this.aboutBox.paint(g);
      if (this.aboutBox.hasNextPage()) {
        Gfx.drawImage(g, Gfx.loadImage("/xx.png"), (this.width >> 1) + 10, this.height - 2, 33);
      }
      if (this.aboutBox.hasPrevPage()) {
        Gfx.drawImage(g, Gfx.loadImage("/ss.png"), (this.width >> 1) - 10, this.height - 2, 33);
      }
      drawSoftKeys(g, (byte)-1, (byte)1);
      break;
    case 7: 
      paintHeader(g);
      Gfx.drawImage(g, Gfx.loadImage("/sound.png"), this.width >> 1, 100, 17);
      drawSoftKeys(g, (byte)3, (byte)4);
      break;
    case 13: 
      {
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        Image processImage = Gfx.loadImage("/process.png");
        int processWidth = processImage.getWidth();
        Gfx.drawImage(g, processImage, (this.width - processWidth) / 2, 0, 0);
        Image barImage = Gfx.loadImage("/process1.png");
        int barWidth = barImage.getWidth();
        int barX = (this.width - barWidth) / 2;
        // The filled part of the bar grows with progress: with a 102 px image at 50%,
        // 50*(102-2)/100 = 50 px are drawn.
        Gfx.drawRegion(g, barImage, 0, 0, 
          this.progress * (barWidth - 2) / 100, 
          barImage.getHeight(), 0, barX, 45, 0);
        g.setColor(3289650);
        g.setFont(Config.getInstance().getFont());
        g.drawString(new StringBuffer().append(this.progress).append("% \nЗАГРУЖАЕТСЯ...").toString(), this.width >> 1, 90, 33);
        break;
      }
    case 14: 
      paintPauseMenu(g);
      break;
    case 15: 
      paintRanking(g);
      break;
    case 16: 
      paintOptions(g);
      break;
    case 17: 
      paintHeader(g);
      drawSoftKeys(g, (byte)-1, (byte)1);
      break;
    case 21: 
      {
        // Game over is drawn on top of the frozen board, with the score and the level from
        // activeScreen; one is added to getLevel before it is shown.
        paintPauseMenu(g);
        GameText.paintOverlay(g);
        int centerX = this.width >> 1;
        Gfx.drawImage(g, Gfx.loadImage("/banner.png"), centerX, 150, 3);
        Gfx.drawImage(g, Gfx.loadImage("/over.png"), centerX, 150, 33);
        Gfx.drawImage(g, Gfx.loadImage("/fs.png"), centerX - 5, 160, 24);
        Gfx.drawNumber(g, Gfx.loadImage("/score.png"), true, this.activeScreen.getScore(), centerX, 160, 0);
        Gfx.drawImage(g, Gfx.loadImage("/gat.png"), centerX - 5, 180, 24);
        Gfx.drawNumber(g, Gfx.loadImage("/score.png"), true, this.activeScreen.getLevel() + 1, centerX, 180, 0);
        drawSoftKeys(g, (byte)-1, (byte)1);
        break;
      }
    case 39: 
      paintContinue(g);
      break;
    case 101: 
      Gfx.clear(g, 0);
      // Story images are named by index, so page 0 loads /jq0.png above the text laid out by
      // showNextStory.
      Gfx.drawImage(g, Gfx.loadImage(new StringBuffer().append("/jq").append(this.storyIndex).append(".png").toString()), 
        this.config.getCenterX(), 10, 17);
      this.textBox.paint(g);
      drawSoftKeys(g, (byte)6, (byte)-1);
      break;
    default: 
      break;
    }
  }
  
  private void paintRanking(Graphics graphics) {
    paintHeader(graphics);
    paintMenuFrame(graphics, this.config.getCenterX(), 15, 120);
    int x = this.config.getCenterX();
    Image background = Gfx.loadImage("/rankbg.png");
    // The background is centred vertically; rows start 53 px below its top and 37 px in from its
    // left edge, spaced 25 px apart.
    int y = this.config.getCenterY() - background.getHeight() / 2;
    Gfx.drawImage(graphics, 
      background, x, y, 17);
    int drawLeft = x + (37 - background.getWidth() / 2);
    y += 53;
    int[][] scores = this.rankingMode == 1 ? 
      this.scoreStore.getRecentScores() : this.scoreStore.getTopScores();
    
    // Nine rows are always drawn, so each score table must hold at least nine entries of two
    // values each.
    for (int i = 0; i < 9; i++)
    {
      Gfx.drawNumber(graphics, Gfx.loadImage("/rnum.png"), false, i + 1, drawLeft, y, 33);
      
      // The second column shows value 1 of each entry plus one, and the third shows value 0
      // unchanged.
      Gfx.drawNumber(graphics, Gfx.loadImage("/rnum.png"), false, scores[i][1] + 1, drawLeft + 70, y, 33);
      
      Gfx.drawNumber(graphics, Gfx.loadImage("/rnum.png"), false, scores[i][0], drawLeft + 70 + 70, y, 33);
      
      y += 25;
    }
    // Ranking mode 1 or 0 picks the menu-sheet row drawn as the table's label near the bottom.
    paintMenuItem(graphics, this.rankingMode == 1 ? 1 : 0, MainCanvas.instance.getCanvasWidth() >> 1, MainCanvas.instance.getCanvasHeight() - 62);
    
    drawSoftKeys(graphics, (byte)-1, (byte)1);
  }
  
  private void paintContinue(Graphics graphics) {
    Gfx.drawFullImage(graphics, "/gatebg.png");
    Image labels = Gfx.loadImage("/contin.png");
    int w = labels.getWidth() / 2;
    int h = labels.getHeight() / 2;
    int x = this.config.getCenterX();
    
    // /contin.png is read as a 2x2 grid; the top-right quarter goes at y 100 with the focus marker
    // to its left, and the bottom-left quarter at y 130.
    for (int i = 0; i < 2; i++) {
      if (0 == i) {
        Gfx.drawRegion(graphics, labels, w, 0, w, h, 0, x, 100, 17);
        Gfx.drawImage(graphics, Gfx.loadImage("/fouce.png"), x - w / 2, 100, 24);
      } else {
        Gfx.drawRegion(graphics, labels, 0, h, w, h, 0, x, 130, 17);
      }
    }
    
    drawSoftKeys(graphics, (byte)0, (byte)1);
  }

  private void paintOptions(Graphics graphics)
  {
    Gfx.drawImage(graphics, Gfx.loadImage("/gatebj.png"), 0, 0, 0);
    for (int i = 0; i < GameText.positions.length; i++)
    {
      Gfx.drawImage(graphics, Gfx.loadImage("/p0.png"), GameText.positions[i][0], GameText.positions[i][1], 3);
      
      // Only the selected difficulty blinks the /p2.png highlight and gets a boxed label 10 px
      // wider than its text and 5 px taller than the font.
      if (this.difficulty == i)
      {
        if (Gfx.randomInt(0, 2) == 1) {
          Gfx.drawImage(graphics, Gfx.loadImage("/p2.png"), GameText.positions[i][0], GameText.positions[i][1], 3);
        }
        graphics.setFont(this.config.getFont());
        int width = graphics.getFont().stringWidth(GameText.labels[i]) + 10;
        
        graphics.setColor(38061);
        graphics.fillRect(GameText.positions[i][0] - width / 2, GameText.positions[i][1] + 10, width, 
          graphics.getFont().getHeight() + 5);
        graphics.setColor(0);
        graphics.drawRect(GameText.positions[i][0] - width / 2, GameText.positions[i][1] + 10, width, 
          graphics.getFont().getHeight() + 5);
        graphics.setColor(16777215);
        graphics.drawString(GameText.labels[i], GameText.positions[i][0], GameText.positions[i][1] + 13, 17);
      }
    }
    
    drawSoftKeys(graphics, (byte)0, (byte)1);
  }

  private void paintPauseMenu(Graphics g)
  {
    // The game screen is always drawn first, so the pause menu overlays it.
    this.activeScreen.paint(g);
    if (isPaused())
    {
      paintContinueFrame(g);
      int drawX = this.width >> 1;
      int drawY = 80;
     
      for (int i = 0; i < this.pauseItems.length; i++)
      {
        int item = this.pauseItems[i];
        boolean isSelected = (i == this.pauseIndex);
        // selected labels are in the left half of the sheet, normal ones in the right half
        Image sheet = Gfx.loadImage("/pause.png");
        int frameWidth = sheet.getWidth() / 2;
        int frameHeight = sheet.getHeight() / 4;
        if (isSelected)
        {
          Gfx.drawImage(g, Gfx.loadImage("/menuwbg.png"), drawX, drawY, 3);
          Gfx.drawRegion(g, sheet, 0, item * frameHeight, frameWidth, frameHeight, 0, drawX, drawY, 3);
        }
        else
        {
          Gfx.drawImage(g, Gfx.loadImage("/fontbg1.png"), drawX, drawY, 3);
          Gfx.drawRegion(g, sheet, frameWidth, item * frameHeight, frameWidth, frameHeight, 0, drawX, drawY, 3);
        }
        drawY += 75;
      }
      // Returning here leaves out the play soft keys while the pause menu is open.
      return;
    }
    drawSoftKeys(g, (byte)2, (byte)-1);
  }

  // draws the two arrow halves around a menu item, jittering them by a pixel
  private static void paintMenuFrame(Graphics graphics, int x, int y, int frameWidth) {
    Image arrows = Gfx.loadImage("/menujt.png");
    int jitter = Gfx.randomInt(-1, 1);
    int half = arrows.getWidth() >> 1;
    Gfx.drawRegion(graphics, 
      arrows, 
      0, 0, half, 
      arrows.getHeight(), 0, 
      x - 74 + jitter, y, 
      3);
    Gfx.drawRegion(graphics, 
      arrows, 
      half, 0, half, 
      arrows.getHeight(), 0, 
      x + 74 - jitter, y, 
      3);
  }
  
  private static void paintMenuItem(Graphics graphics, int index, int x, int y) {
    Image sheet = Gfx.loadImage("/menuf.png");
    // The sheet holds seven equal rows picked by index: a 210 px sheet gives 30 px rows, and index
    // 2 starts at y 60.
    int itemHeight = sheet.getHeight() / 7;
    Gfx.drawRegion(graphics, 
      sheet, 
      0, itemHeight * index, sheet.getWidth(), itemHeight, 0, 
      x, y, 
      3);
  }
  
  private void paintHeader(Graphics graphics) {
    Gfx.drawImage(graphics, Gfx.loadImage("/commbg.png"), 0, 0, 0);
    
    int i = -1;
    // Help, about and the two ranking states each get a title row from the menu sheet; any other
    // state shows only the plain background.
    switch (this.state)
    {
    case 4: 
      i = 4;
      break;
    case 5: 
      i = 5;
      break;
    case 15: 
      i = 2;
      break;
    case 17: 
      i = 3;
      break;
    }
    if (i != -1)
    {
      Gfx.drawImage(graphics, Gfx.loadImage("/menuwbg.png"), this.config.getCenterX(), 13, 3);
      paintMenuItem(graphics, i, this.config.getCenterX(), 13);
    }
  }
  
  public final void setState(byte state)
  {
    this.state = state;
    switch (this.state)
    {
    case 3: 
      // Both text boxes are built once on the first visit to the menu and kept afterwards;
      // entering help or about later needs them to exist.
      if (this.helpBox == null)
      {
        this.helpBox = new TextBox();
        this.helpBox.init(this.config.getHelpText(), this.config.getFont(), 20, 
          40, this.width - 40, this.height - 70, 1);
        this.helpBox.setTextColor(0);
        this.helpBox.setBackgroundColor(0);
      }
      if (this.aboutBox == null)
      {
        this.aboutBox = new TextBox();
        this.aboutBox.init(this.config.getAboutText(), this.config.getFont(), 20, 
          40, this.width - 40, this.height - 70, 3);
        this.aboutBox.setTextColor(0);
        this.aboutBox.setBackgroundColor(2);
      }
      setPaused(false);
      break;
    case 4: 
      // Ensures the inherited textBox exists, which showNextStory fills with story text.
      if (this.textBox == null) {
        this.textBox = new TextBox();
      }
      // Rewinds to the first page so help always opens at its start.
      while (this.helpBox.hasPrevPage()) {
        this.helpBox.prevPage();
      }
      break;
    case 5: 
      while (this.aboutBox.hasPrevPage()) {
        this.aboutBox.prevPage();
      }
      break;
    case 13: 
      this.progress = 0;
      break;
    case 14: 
      // Loads the header and pause sheets on entering play; the image cache is cleared at the end
      // of this method.
      Gfx.loadImage("/commbg.png");
      Gfx.loadImage("/pause.png");
      setPaused(false);
      break;
    case 18: 
      GameMidlet.exitGame();
      break;
    case 101: 
      // Starts at -1 so showNextStory's increment opens page 0.
      this.storyIndex = -1;
      showNextStory();
      break;
    }
    // Runs on every transition made through setState, together with garbage collection and
    // rebuilding the touch areas for the new state.
    Gfx.clearCache();
    System.gc();
    setupTouchAreas();
  }

  public final void update()
  {
    switch (this.state)
    {
    case 13: 
      // The stage is passed before the increment, so the game screen sees 0, 10, …, 100 over
      // eleven updates, and play starts on the update that reaches 100.
      this.activeScreen.setStage(this.progress);
      if (this.progress >= 100)
      {
        this.progress = 100;
        setState((byte)14);
      }
      else
      {
        this.progress += 10;
      }
      break;
    case 14: 
      // Play advances only when unpaused and blockingState is -1.
      if ((!isPaused()) && (this.blockingState == -1)) {
        this.activeScreen.update();
      }
      break;
    }
  }

  private void showNextStory()
  {
    this.storyIndex += 1;
    // Past the last story page the index stays on that page and control goes back to the main
    // menu.
    if (this.storyIndex >= GameText.stories.length)
    {
      this.storyIndex = (GameText.stories.length - 1);
      setState((byte)3);
    }
    else
    {
      Image image = Gfx.loadImage(new StringBuffer().append("/jq").append(this.storyIndex).append(".png").toString());
      // The text fills the space below the image: with a 320 px screen and a 100 px image it
      // starts at y 125 and is 320-100-25-20 = 175 px tall, with 15 px side margins.
      this.textBox.init(GameText.stories[this.storyIndex], this.config.getFont(), 15, image.getHeight() + 25, this.width - 30, this.height - image.getHeight() - 25 - 20, 0);
      
      this.textBox.setAlignment((byte)Graphics.HCENTER);
      
      this.textBox.setTextColor(16777215);
      this.textBox.setBackgroundColor(0);
    }
  }
  
  public final void setSoundEnabled(boolean on)
  {
    // On starts /bg.amr looping; off stops playback and leaves the audio enabled flag alone.
    if (on) {
      Config.getAudio().play("/bg.amr", -1);
    } else {
      Config.getAudio().stop();
    }
  }
  
  /**
   * Static accessor that gives other classes of the package the controller's current game screen.
   */
  static GameScreen getActiveScreen(GameController controller)
  {
    return controller.activeScreen;
  }
  
  static void resetPauseIndex(GameController controller, int index)
  {
    // Always moves the pause selection back to the first item, resume, whatever index is passed.
    controller.pauseIndex = 0;
  }
}
