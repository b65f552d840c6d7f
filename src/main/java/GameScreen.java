/*
 * Runs one timed level of a card mini-game on a MIDP canvas. The level opens with a short title
 * animation, then shows a board of 9 cards per stage; cards start calling after random delays, the
 * player opens one and solves its puzzle, and an end panel pays points and experience into
 * Settings. MainCanvas calls updateScreen once per frame and drawCurrentScreen to paint, and
 * onPointerPressed turns touches into the same key flags the update code reads. Card, slot and
 * popup state live in int arrays whose columns are described on their fields, and updateFrame,
 * updateSlots and the draw methods all read those same arrays. A ScriptInterpreter runs tutorial
 * dialogue, and game.dayCount, which the tutorial code compares and increments, decides which
 * script starts and which timers run.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
{
  /**
   * Owner canvas. It supplies the screen size, the frame counter, the key flags, the tutorial
   * flags and the screen switching.
   */
  MainCanvas game;
  
  /**
   * Selects which screen updateScreen and drawCurrentScreen run: 0 is the title animation and 1 is
   * the card board. While it is -1, neither runs.
   */
  private int screenId = -1;
  
  private final int screen_title = 0;
  
  private final int screen_card = 1;
  
  /**
   * Per-screen images, replaced by loadScreen: 5 title images for screen 0, or 26 board images for
   * screen 1. On screen 1, beginLevelEnd may later swap index 20 for the transition image.
   */
  public Image[] sprites;
  
  /**
   * Portrait, name label, name frame and panel image for the dialogue box, loaded by setDialogue.
   */
  public Image[] dialogueImages;
  
  /**
   * Index 0 is the grid cell image, bodies are indexed by cards[][0], type + 6 holds that body's
   * two-frame overlay, and 13..15 hold the two-frame gauge icons.
   */
  public Image[] cardImages;
  
  /**
   * Puzzle images loaded per variant in loadScreen; the same index means a different image in
   * variant 0 and variant 1.
   */
  public Image[] boardImages;
  
  public Image tileImage;
  public Image overlayImage;
  /**
   * Title animation counter. It counts from 50 to 120 in steps of 2, which takes 35 frames, and
   * then the board loads.
   */
  int introProgress = 50;
  
  /**
   * Puzzle type for opened cards: 0 is the slot-timing puzzle and 1 is the four-code puzzle.
   */
  public int variant = 0;
  
  /**
   * Number of 9-card stages on the board. It also multiplies the level time, at 100 s per stage.
   */
  public int stageCount = 1;
  
  /**
   * Stage currently shown; scrollOffset slides toward selectedColumn * 240.
   */
  public int selectedColumn = 0;
  
  /**
   * One row per stage. [0] holds the stage index while a card in that stage is calling, else -1,
   * and [1] counts frames until it clears.
   */
  public int[][] popups;
  
  public int themeIndex = 0;
  
  /**
   * Set by tickTimer. It rises from 0 toward 120 as the remaining time falls, and is drawn as the
   * width in pixels of the time bar.
   */
  public int timeLeft;
  
  /**
   * Raised by 10 per addProgress call and drawn up to 100 px wide; a call made at 110 starts the
   * closing transition.
   */
  public int comboGauge = 0;
  
  /**
   * Charges spent on each card open and close, loaded from Settings.stamina and saved back to it.
   * beginLevelEnd shows the result banner when it reaches 0.
   */
  public int bonusCount = 0;
  
  /**
   * Level earnings. They are copied into pendingSilver and pendingExp when the timer runs out.
   */
  public int points = 0;
  
  public int experience = 0;
  
  /**
   * True while a card's puzzle is open; it switches input and drawing from the board to the
   * puzzle.
   */
  public boolean cardSelected;
  /**
   * One row per card, stageCount * 9 rows. [0] body type; [1] a period with [2] its counter, which
   * sets [3] for one frame, drawn as a 1 px y shift; [4] state: 0 idle, 1 calling, 2 waiting, 3
   * opened. [5] wait level up to 30; [6] idle frames before calling; [7] one-frame overlay flag
   * with [8] its countdown; [9] frames before a call turns to waiting; [10] card index; [11]
   * frames per wait step; [12] puzzle answer code.
   */
  public int[][] cards;
  /**
   * Nine puzzle slots rebuilt by setupCards. [0] code, a permutation of 0..8 across the rows; [1]
   * a frame in boardImages[4]; [2] fill stage 0..2. [3] state: 0 idle, 1 active, 2 missed, 3 half
   * reward, 4 full reward. [4] animation frame 0..4, with [5] its counter and [6] the frames per
   * step; [7] mode, where 1 runs the fill; [8] fill width in px.
   */
  public int[][] slots;
  /**
   * Variant 1 only: the four codes to match, each drawn by randomInt(0, 8) in setupCards.
   */
  public int[] targetCodes;
  /**
   * Variant 1 only: the codes the player entered, in order, with -1 for an empty entry;
   * answerCount is how many are filled.
   */
  public int[] answerCodes;
  public int answerCount = 0;
  /**
   * Slot whose fill is running in variant 0, or -1 when no slot is active.
   */
  public int activeSlot = -1;
  /**
   * Variant 1 only. [0] phase: -1 entering, 0 filling, 1 half reward, 2 full reward, 3 miss, 4
   * judging. [1] is the fill counter and [2] counts frames before a result pays out.
   */
  public int[] phaseTimers;
  /**
   * Set when all four entered codes match; it enables the fill column drawn by drawCardArea.
   */
  public boolean answerCorrect;
  /**
   * Rewards still to be counted into Settings.silver and Settings.experience, one unit per frame.
   */
  public int pendingSilver;
  public int pendingExp;
  /**
   * Idle delays in frames before a card calls; statBonus[6] is added to the one picked.
   */
  int[] delayTable = new int[] { 100, 400, 800, 1000, 1500, 1800 };
  
  /**
   * 0 idle, 1 scrolling back a stage, 2 scrolling forward. Board keys are read only while it is 0.
   */
  public int scrollState = 0;
  public int scrollOffset = 0;
  /**
   * Index into cards of the opened card, or -1.
   */
  public int selectedCard = -1;
  
  /**
   * True while the closing transition runs; it blocks board updates and touch input.
   */
  public boolean transitioning;
  
  int transitionOffset = 0;
  
  /**
   * Phase 0: black bars close in. Phase 1: a circle closes round sprites[20]. Phase 2: a pause
   * before the screen switch.
   */
  int transitionPhase = 0;
  
  /**
   * The result banner bars grow for 30 frames, then resultWaitFrames counts 20 more.
   */
  int resultAnimFrame = 0;
  
  int resultWaitFrames = 0;
  
  public boolean resultShowing;
  
  /**
   * Set by tickTimer when time runs out; it switches updateScreen to paying rewards.
   */
  public boolean levelOver = false;
  
  /**
   * True once pendingSilver and pendingExp are both 0. Only then can Select, 5 or OK leave the
   * level.
   */
  public boolean rewardsPaid = false;
  
  public ScriptInterpreter script;
  
  /**
   * Board state: 2 runs the board, and 3 shows the dialogue box over it.
   */
  private int subState = -1;
  
  private final int spawnLimit = 2;
  
  private final int spawnCount = 3;
  
  private long elapsedMillis;
  
  private long remainingMillis;
  
  private long lastTickMillis;
  
  long totalMillis = 100000L;
  
  /**
   * Slot of the first touch on an opened variant-0 card. While it is not -1 and no slot is active,
   * onSlotTouched ignores further touches.
   */
  public int pendingCard;
  
  /**
   * True only while the tutorial is active and game.dayCount equals i.
   */
  public boolean isPhase(final int i) {
    if (this.game.tutorialActive && this.game.dayCount == i) { return true; }
    return false;
  }
  
  /**
   * The tutorial freezes idle countdowns, so zeroing cards[13][6] at step 4, or cards[4][6] at
   * step 17, makes that card call on the next updateFrame. The step then moves on, so each one
   * fires once.
   */
  public void advanceTutorial() {
    if (this.game.tutorialActive) {
      if (this.game.dayCount == 4) {
        this.cards[13][6] = 0;
        this.game.dayCount++;
      }
      if (this.game.dayCount == 17) {
        this.cards[4][6] = 0;
        this.game.dayCount++;
      }
    }
  }
  
  /**
   * A script started while another is running is dropped, because only a null script is replaced;
   * callers still advance game.dayCount.
   */
  public final void startScript(final String name) {
    System.out.println(this.game.dayCount + "---" + name);
    if (this.script == null) { this.script = new ScriptInterpreter(this.game, name); }
  }
  
  /**
   * Resetting frameCount and clearing keys keeps a key held through the change from being read by
   * the new state.
   */
  public void setSubState(final int value) {
    this.game.frameCount = 0;
    this.game.inputLocked = false;
    this.game.clearKeys();
    this.subState = value;
  }
  
  /**
   * Top-left corners of the 25x14 regions in variant 1's boardImages[3], 3 columns by 6 rows,
   * indexed by cards[][12].
   */
  int[][] slotOffsets = new int[][] { { 0, 0 }, { 0, 14 }, { 0, 28 }, { 0, 42 }, { 0, 56 }, { 0, 70 }, { 25, 0 }, { 25, 14 }, { 25, 28 }, { 25, 42 },
      { 25, 56 }, { 25, 70 }, { 50, 0 }, { 50, 14 }, { 50, 28 }, { 50, 42 }, { 50, 56 }, { 50, 70 } };
  
  /**
   * Wrapped dialogue text; while it is null, drawDialogueBox draws no text.
   */
  public String[] messageLines = null;
  
  int dialogueId = 0;
  
  public int textLineIndex;
  
  /**
   * Portrait slide offset in px, halved each frame by runScriptStep.
   */
  public int dialogueOffset;
  
  int portraitFrame;
  
  public boolean replayMode = false;
  
  /**
   * Sets the field defaults again, then takes the board size from the map position. Outside the
   * tutorial the title screen loads first. The tutorial skips the title, forces 3 stages and picks
   * the variant by step: step 1 opens variant 0 and step 16 opens variant 1. At any other tutorial
   * step no screen loads and screenId stays -1.
   */
  public GameScreen(final MainCanvas game) {
    this.introProgress = 50;
    this.variant = 0;
    this.stageCount = 1;
    this.selectedColumn = 0;
    this.themeIndex = 0;
    this.comboGauge = 0;
    this.bonusCount = 0;
    this.points = 0;
    this.experience = 0;
    this.answerCount = 0;
    this.activeSlot = -1;
    this.delayTable = new int[] { 100, 400, 800, 1000, 1500, 1800 };
    this.scrollOffset = 0;
    this.selectedCard = -1;
    this.transitionOffset = 0;
    this.transitionPhase = 0;
    this.resultAnimFrame = 0;
    this.resultWaitFrames = 0;
    this.levelOver = false;
    this.rewardsPaid = false;
    this.totalMillis = 100000L;
    this.slotOffsets = new int[][] { { 0, 0 }, { 0, 14 }, { 0, 28 }, { 0, 42 }, { 0, 56 }, { 0, 70 }, { 25, 0 }, { 25, 14 }, { 25, 28 }, { 25, 42 },
        { 25, 56 }, { 25, 70 }, { 50, 0 }, { 50, 14 }, { 50, 28 }, { 50, 42 }, { 50, 56 }, { 50, 70 } };
    this.messageLines = null;
    this.dialogueId = 0;
    this.replayMode = false;
    this.game = game;
    this.variant = GameUtil.randomInt(0, 1);
    this.themeIndex = this.game.mapPosition[0];
    // Indexed by mapPosition[0], so that value must stay within 0..9. It sets how many 9-card
    // stages the level has.
    final int[] stagesByTheme = { 1, 2, 3, 1, 2, 3, 1, 2, 3, 3 };
    this.stageCount = stagesByTheme[this.game.mapPosition[0]];
    if (this.game.tutorialActive) {
      this.stageCount = 3;
      if (this.game.dayCount == 1) {
        this.variant = 0;
        loadScreen(1);
        startScript("Tou/JC-02");
      }
      if (this.game.dayCount == 16) {
        this.variant = 1;
        loadScreen(1);
        startScript("Tou/JC-10");
      }
    } else {
      loadScreen(0);
    }
  }
  
  /**
   * Starts a countdown; accumulateTime then subtracts real time from remainingMillis.
   */
  private void setTimer(final long ms) {
    this.elapsedMillis = 0L;
    this.remainingMillis = ms;
  }
  
  /**
   * Turns the remaining whole seconds r into the bar value 120 - 120 * r / (stageCount * 100).
   * With 1 stage and 50000 ms left, r is 50 and timeLeft is 60. The level ends once r is 0, that
   * is under 1000 ms left, unless a transition or the result banner is showing.
   */
  public void tickTimer() {
    accumulateTime();
    // The int cast applies to remainingMillis before the division, so this holds the remaining
    // whole seconds.
    final int elapsed = (int) this.remainingMillis / 1000;
    this.timeLeft = 120 - 120 * elapsed / (this.stageCount * 100000 / 1000);
    if (elapsed == 0 && !this.transitioning && !this.resultShowing) {
      // Earnings become pending rewards, which updateScreen pays into Settings.
      this.pendingSilver = this.points;
      this.pendingExp = this.experience;
      // Writing bonusCount to Settings.stamina lets the next level start from it, because
      // loadScreen(1) reads it back.
      Settings.stamina = this.bonusCount;
      this.levelOver = true;
    }
  }
  
  /**
   * Does nothing once no time remains. Capping delta at 1000 ms means a stall between frames, or
   * the first call while lastTickMillis is still 0, costs at most one second.
   */
  private void accumulateTime() {
    if (this.remainingMillis <= 0L) { return; }
    final long now = System.currentTimeMillis();
    long delta = now - this.lastTickMillis;
    this.lastTickMillis = now;
    if (delta > 1000L) { delta = 1000L; }
    this.elapsedMillis += delta;
    this.remainingMillis -= delta;
  }
  
  /**
   * Drops the previous screen's images and resets board state before loading. Screen 1 also starts
   * the level timer, reloads bonusCount from Settings.stamina and builds a fresh card grid.
   */
  private void loadScreen(final int id) {
    this.screenId = id;
    this.game.frameCount = 0;
    this.game.clearKeys();
    this.sprites = null;
    this.tileImage = null;
    this.cardImages = null;
    this.boardImages = null;
    setSubState(2);
    switch (id) {
      case 0: {
        this.introProgress = 50;
        this.sprites = new Image[5];
        for (int i = 0; i < this.sprites.length; ++i) {
          this.sprites[i] = GameUtil.loadImage("Dplay/" + i);
        }
        break;
      }
      case 1: {
        // 100 s per stage: 1 stage gives 100000 ms and 3 stages give 300000 ms.
        setTimer(this.stageCount * 100000);
        this.bonusCount = Settings.stamina;
        this.sprites = new Image[26];
        for (int i = 0; i < this.sprites.length; ++i) {
          this.sprites[i] = GameUtil.loadImage("Kzhuo/k" + i);
        }
        this.sprites[24] = GameUtil.loadImage("Menu/30");
        this.sprites[25] = GameUtil.loadImage("Menu/1");
        if (this.stageCount <= 3) {
          // The background tile is chosen by randomInt from a range that moves up by one for each
          // extra stage.
          this.tileImage = GameUtil.loadImage("Kzhuo/" + GameUtil.randomInt(15 + this.stageCount, 16 + this.stageCount));
        } else {
          this.tileImage = GameUtil.loadImage("Kzhuo/" + GameUtil.randomInt(16, 17));
        }
        this.overlayImage = GameUtil.loadImage("Kzhuo/n" + this.themeIndex);
        this.cardImages = new Image[16];
        for (int i = 0; i < this.cardImages.length; ++i) {
          this.cardImages[i] = GameUtil.loadImage("Kzhuo/r" + i);
        }
        if (this.variant == 0) {
          // Variant 0: index 0 is the board tile, and 1 and 3..18 come from the GAee set. Index 2
          // stays null, and no variant-0 drawing reads it.
          this.boardImages = new Image[19];
          this.boardImages[0] = GameUtil.loadImage("Dplay/0");
          for (int i = 0; i < this.boardImages.length; ++i) {
            if (i != 2 && i != 0) {
              this.boardImages[i] = GameUtil.loadImage("GAee/" + i);
            }
          }
        } else {
          // Variant 1: 0..10 come from the Gace set, 11 is the board tile, and 12 is the same
          // bottom panel image as variant 0's index 18.
          this.boardImages = new Image[13];
          for (int i = 0; i < 11; ++i) {
            this.boardImages[i] = GameUtil.loadImage("Gace/" + i);
          }
          this.boardImages[11] = GameUtil.loadImage("Dplay/0");
          this.boardImages[12] = GameUtil.loadImage("GAee/18");
        }
        initCardGrid();
        break;
      }
      default:
        break;
    }
  }
  
  /**
   * Fills w by h + 11 with color, then tiles the image's 3x10 edge strip every 10 px down both
   * sides. The strip is also tiled along the top and bottom, rotated by Sprite transform 4,
   * TRANS_MIRROR_ROT270. Each corner gets the 11x11 corner image flipped by transforms 0..3. A
   * 176x140 panel gets 17 tiles across and 15 down.
   */
  public void drawPanel(final Graphics g, final Image image, final int x, final int y, final int w, final int h, final int color) {
    final int width = w;
    final int height = h;
    g.setColor(color);
    g.fillRect(x, y, width, height + 11);
    for (int i = 0; i < height / 10 + 1; ++i) {
      g.drawRegion(image, 29, 0, 3, 10, 0, x, y + 1 + i * 10, 0);
      g.drawRegion(image, 29, 0, 3, 10, 0, x + width - 3, y + 1 + i * 10, 0);
    }
    for (int i = 0; i < width / 10; ++i) {
      g.drawRegion(image, 29, 0, 3, 10, 4, x + i * 10, y, 0);
      g.drawRegion(image, 29, 0, 3, 10, 4, x + i * 10, y + height + 8, 0);
    }
    g.drawRegion(image, 0, 0, 11, 11, 0, x, y, 0);
    g.drawRegion(image, 0, 0, 11, 11, 1, x, y + height, 0);
    g.drawRegion(image, 0, 0, 11, 11, 2, x + width - 11, y, 0);
    g.drawRegion(image, 0, 0, 11, 11, 3, x + width - 11, y + height, 0);
  }
  
  /**
   * Tiles sprites[0] over the screen in 70 px steps and centers the logo and subtitle. It draws
   * five save slots, adding the stored icon for each Settings.slots entry that is not -1, then
   * moves sprites[4] along a 60 px path driven by introProgress.
   */
  public void drawTitleScreen(final Graphics g) {
    final int tilesX = this.game.screenWidth / 70;
    final int tilesY = this.game.screenHeight / 70;
    for (int i = 0; i < tilesX + 1; ++i) {
      for (int j = 0; j < tilesY + 1; ++j) {
        g.drawImage(this.sprites[0], i * this.sprites[0].getWidth(), j * this.sprites[0].getHeight(), 0);
      }
    }
    final int logoY = (this.game.screenHeight - this.sprites[1].getHeight()) / 2;
    g.drawImage(this.sprites[1], (this.game.screenWidth - this.sprites[1].getWidth()) / 2, logoY - 20, 0);
    g.drawImage(this.sprites[2], (this.game.screenWidth - this.sprites[2].getWidth()) / 2, logoY + this.sprites[1].getHeight(), 0);
    final int gap = this.sprites[3].getWidth() + 5;
    for (int slot = 0; slot < 5; ++slot) {
      g.drawImage(this.sprites[3], (this.game.screenWidth - 5 * gap) / 2 + slot * gap, logoY + this.sprites[1].getHeight() + 25, 0);
      if (Settings.slots[slot] != -1) {
        g.drawRegion(this.game.menuBackground, 0 + Settings.slots[slot] * 18, 0, 18, 20, 0, (this.game.screenWidth - 5 * gap) / 2 + slot * gap + 4,
            logoY + this.sprites[1].getHeight() + 28, 0);
      }
    }
    g.drawImage(this.sprites[4], 120 - scaledX(this.introProgress), logoY + 225 - scaledY(this.introProgress), 0);
  }
  
  /**
   * The shift by 10 divides by 1024, so a table value of 1024 gives 60 px and 512 gives 30 px.
   */
  private int scaledX(final int angle) {
    return 60 * TrigTable.sine(angle) >> 10;
  }
  
  private int scaledY(final int angle) {
    return 60 * TrigTable.cosine(angle) >> 10;
  }
  
  /**
   * Paints the top frame, time bar and stage label, then either the open card's puzzle or the
   * scrolled stage grids. Last comes the bottom panel with the stage arrows, bonus bar, combo bar
   * and the two earnings counters.
   */
  public void drawGameScreen(final Graphics g) {
    int panelX = 0;
    int panelY = 0;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
    g.drawImage(this.sprites[0], (this.game.screenWidth - this.sprites[0].getWidth()) / 2, 0, 0);
    g.drawImage(this.sprites[4], (this.game.screenWidth - this.sprites[4].getWidth()) / 2, this.sprites[0].getHeight(), 0);
    drawScorePanel(g, this.stageCount, this.selectedColumn);
    // Clipping to timeLeft px shows that much of the bar, and the marker below is drawn at the
    // same x.
    g.setClip((this.game.screenWidth - this.sprites[4].getWidth()) / 2 + 54, this.sprites[0].getHeight() + 4, 120 * this.timeLeft / 120, 2);
    g.drawImage(this.sprites[7], (this.game.screenWidth - this.sprites[4].getWidth()) / 2 + 54, this.sprites[0].getHeight() + 4, 0);
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    g.drawRegion(this.sprites[1], 58, 0, 10, 9, 0, (this.game.screenWidth - this.sprites[4].getWidth()) / 2 + 50 + this.timeLeft,
        this.sprites[0].getHeight() - 3, 0);
    // sprites[3] holds only three stage labels, 14 px apart.
    if (this.selectedColumn < 3) {
      g.drawRegion(this.sprites[3], 0, this.selectedColumn * 14, 39, 14, 0, this.game.screenWidth - 39, 0, 0);
    }
    g.drawImage(this.overlayImage, panelX, panelY, 0);
    if (this.cardSelected) {
      drawCardArea(g, panelX, panelY, this.selectedCard);
    } else {
      drawBackdrop(g, panelX - this.scrollOffset, panelY);
    }
    panelX = (this.game.screenWidth - this.sprites[2].getWidth()) / 2;
    panelY = this.game.screenHeight - this.sprites[2].getHeight();
    g.drawImage(this.sprites[2], panelX, panelY, 0);
    // With 2 or 3 stages, the right-hand arrow (region x 8) shows while a later stage exists, and
    // the left-hand one (region x 0) while an earlier one exists.
    if (!this.cardSelected) {
      if (this.stageCount > 1) {
        if (this.stageCount == 2) {
          if (this.selectedColumn == 0) {
            g.drawRegion(this.sprites[19], 8, 0, 8, 8, 0, panelX + 105 + 50, panelY + 39 + 4, 0);
          } else {
            g.drawRegion(this.sprites[19], 0, 0, 8, 8, 0, panelX + 105 + 1 - 30, panelY + 39 + 4, 0);
          }
        }
        if (this.stageCount == 3) {
          if (this.selectedColumn == 0) {
            g.drawRegion(this.sprites[19], 8, 0, 8, 8, 0, panelX + 105 + 50, panelY + 39 + 4, 0);
          } else if (this.selectedColumn == 1) {
            g.drawRegion(this.sprites[19], 0, 0, 8, 8, 0, panelX + 105 + 1 - 30, panelY + 39 + 4, 0);
            g.drawRegion(this.sprites[19], 8, 0, 8, 8, 0, panelX + 105 + 50, panelY + 39 + 4, 0);
          } else {
            g.drawRegion(this.sprites[19], 0, 0, 8, 8, 0, panelX + 105 + 1 - 30, panelY + 39 + 4, 0);
          }
        }
      }
    } else if (this.variant == 1) {
      g.drawImage(this.boardImages[9], panelX + 95, panelY + 39, 0);
      g.drawImage(this.boardImages[10], panelX + 189, panelY + 39, 0);
    } else {
      g.drawImage(this.sprites[14], panelX + 105, panelY + 39, 0);
      g.drawImage(this.sprites[15], panelX + 189, panelY + 39, 0);
    }
    // The bar shows bonusCount as a share of the cap maxStamina + statBonus[0] over 100 px; 30 of 60
    // gives 50 px.
    g.setClip(panelX + 32, panelY + 9, 100 * this.bonusCount / (Settings.maxStamina + Settings.statBonus[0]), 5);
    g.drawRegion(this.sprites[8], 0, 0, 100, 5, 0, panelX + 32, panelY + 9, 0);
    g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    // The combo bar is capped at 100 px, although comboGauge can reach 110.
    if (this.comboGauge < 100) {
      g.drawRegion(this.sprites[8], 0, 5, this.comboGauge, 5, 0, panelX + 32, panelY + 26, 0);
    } else {
      g.drawRegion(this.sprites[8], 0, 5, 100, 5, 0, panelX + 32, panelY + 26, 0);
    }
    // Right-aligned: each digit takes a tenth of the strip width, so with a 120 px strip a 3-digit
    // value starts at screenWidth - 41.
    GameUtil.drawDigits(g, this.sprites[18], String.valueOf(this.experience), this.game.screenWidth - String.valueOf(this.experience).length() * (this.sprites[18].getWidth() / 10) - 5,
        panelY + 10, 7);
    GameUtil.drawDigits(g, this.sprites[18], String.valueOf(this.points), this.game.screenWidth - String.valueOf(this.points).length() * (this.sprites[18].getWidth() / 10) - 5,
        panelY + 25, 0);
  }
  
  /**
   * Picks the card's answer code into cards[index][12] and builds nine slots whose codes are a
   * permutation of 0..8. For variant 1 it also picks four target codes and clears the answers.
   * Because every code appears exactly once, findSlotForCard finds a slot whenever the answer lies
   * in 0..8.
   */
  public void setupCards(final int index) {
    int idx;
    int count;
    int pick;
    int tmp;
    this.slots = null;
    this.targetCodes = null;
    this.answerCodes = null;
    this.phaseTimers = null;
    this.answerCount = 0;
    if (this.variant == 0) {
      // Variant 0's answer has to equal one of the slot codes 0..8. Variant 1's answer indexes
      // slotOffsets, which has 18 rows.
      this.cards[index][12] = GameUtil.randomInt(0, 8);
    } else {
      this.cards[index][12] = GameUtil.randomInt(0, 16);
      this.targetCodes = new int[4];
      this.answerCodes = new int[4];
      this.phaseTimers = new int[3];
      // Phase -1 makes updateSlots check the answers once four codes are in.
      this.phaseTimers[0] = -1;
      this.phaseTimers[1] = 0;
      this.phaseTimers[2] = 0;
      for (idx = 0; idx < this.targetCodes.length; ++idx) {
        this.targetCodes[idx] = GameUtil.randomInt(0, 8);
      }
      for (idx = 0; idx < this.answerCodes.length; ++idx) {
        this.answerCodes[idx] = -1;
      }
    }
    this.slots = new int[9][10];
    for (idx = 0; idx < this.slots.length; ++idx) {
      this.slots[idx][0] = idx;
      this.slots[idx][1] = 0;
      this.slots[idx][2] = 0;
      this.slots[idx][3] = 0;
      this.slots[idx][4] = 0;
      this.slots[idx][5] = 0;
      this.slots[idx][6] = 0;
      this.slots[idx][7] = 0;
      this.slots[idx][8] = 0;
    }
    // Each position swaps with a random one; since only swaps happen, the codes stay a
    // permutation.
    final Random rng = new Random();
    for (count = 9, idx = 0; idx < count; ++idx) {
      pick = rng.nextInt(9);
      final int i = idx % 9;
      if (i != pick) {
        tmp = this.slots[i][0];
        this.slots[i][0] = this.slots[pick][0];
        this.slots[pick][0] = tmp;
      }
    }
  }
  
  /**
   * Returns the slot holding the open card's code, or -1. It also zeroes frameCount, which starts
   * the wait updateSlots uses before closing the card.
   */
  public int findSlotForCard() {
    for (int i = 0; i < this.slots.length; ++i) {
      if (this.slots[i][0] == this.cards[this.selectedCard][12]) {
        this.game.frameCount = 0;
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Handles a touch on slot i, counted from 1. In variant 0 with nothing active, the matching idle
   * slot starts its fill at stage 0; outside the tutorial, a wrong idle slot is marked missed.
   * With a slot active, touching it at stage 1 pays 10 experience and full points, at stage 2 half
   * of each, and at stage 0 it misses. Touching any other slot also misses. Variant 1 appends the
   * touched slot's code to the answer.
   */
  public void onSlotTouched(final int i) {
    if (this.variant == 0) {
      if (this.activeSlot == -1) {
        if (this.pendingCard == -1) {
          if (this.slots[i - 1][0] == this.cards[this.selectedCard][12]) {
            if (this.slots[i - 1][3] == 0) {
              this.activeSlot = i - 1;
              this.pendingCard = i - 1;
              this.slots[i - 1][3] = 1;
              // The counter runs 0..5 before the frame advances, so the animation steps every 6
              // frames.
              this.slots[i - 1][6] = 5;
              this.slots[i - 1][7] = 1;
              // The fill starts over at stage 0.
              this.slots[this.activeSlot][2] = 0;
              if (this.game.tutorialActive && this.game.dayCount == 7) {
                startScript("Tou/JC-05");
                this.game.dayCount++;
              }
            }
          } else if (!this.game.tutorialActive && this.slots[i - 1][3] == 0) {
            this.pendingCard = i - 1;
            this.game.frameCount = 0;
            this.slots[i - 1][3] = 2;
          }
        }
      } else if (i - 1 == this.activeSlot) {
        if (this.slots[this.activeSlot][2] != 0) {
          if (this.slots[this.activeSlot][2] == 1) {
            this.experience += 10;
            // Points per success come from the player's rank; a half reward halves with integers,
            // so 25 gives 12.
            this.points += Settings.thresholds[Settings.rank];
            // The mark goes on the slot holding the answer, which is the active slot, since only a
            // matching slot can become active.
            this.slots[findSlotForCard()][3] = 4;
            if (this.game.tutorialActive && this.game.dayCount == 11) {
              startScript("Tou/JC-07");
              this.game.dayCount++;
              // Ending tutorial mode here lets the board run normally until step 13, where the
              // next success turns it back on.
              this.game.tutorialActive = false;
            }
            if (!this.game.tutorialActive && this.game.dayCount == 13) {
              startScript("Tou/JC-08");
              this.game.tutorialActive = true;
              this.game.dayCount++;
            }
          } else if (this.slots[this.activeSlot][2] == 2) {
            this.experience += 5;
            this.points += Settings.thresholds[Settings.rank] / 2;
            this.slots[findSlotForCard()][3] = 3;
            if (!this.game.tutorialActive && this.game.dayCount == 13) {
              startScript("Tou/JC-08");
              this.game.tutorialActive = true;
              this.game.dayCount++;
            }
          }
        } else if (!this.game.tutorialActive) {
          // A miss adds progress here, and updateSlots adds it again when it closes the card on
          // state 2, so this path raises comboGauge by 20.
          this.slots[findSlotForCard()][3] = 2;
          addProgress();
        }
      } else if (!this.game.tutorialActive) {
        this.slots[findSlotForCard()][3] = 2;
        addProgress();
      }
    } else {
      final int idx = i - 1;
      // Takes at most four codes; later touches are ignored until # removes one.
      if (this.answerCount < 4 && this.answerCodes[this.answerCount] == -1) {
        this.answerCodes[this.answerCount] = this.slots[idx][0];
        ++this.answerCount;
      }
    }
  }
  
  /**
   * Spends a bonus through beginLevelEnd and returns the card to idle with a new idle delay and
   * overlay countdown. It then clears the card's wait level and the puzzle selection.
   */
  public void finishCard(final int cardIndex) {
    if (this.cardSelected) {
      this.cardSelected = false;
      beginLevelEnd();
      this.cards[cardIndex][8] = GameUtil.randomInt(10, 100);
      this.cards[cardIndex][6] = this.delayTable[GameUtil.randomInt(0, this.delayTable.length - 1)] + Settings.statBonus[6];
      this.cards[cardIndex][5] = 0;
      this.cards[cardIndex][4] = 0;
      this.selectedCard = -1;
      this.activeSlot = -1;
      this.answerCount = 0;
    }
  }
  
  /**
   * Per-frame puzzle logic while a card is open. Variant 0 animates active slots, runs the fill of
   * the first active slot, and closes the card once frameCount passes 10 after a result. Variant 1
   * checks the answer once four codes are in, runs the fill, judges it on Select, and pays out
   * after 21 frames.
   */
  public void updateSlots() {
    if (this.variant == 0) {
      for (int i = 0; i < this.slots.length; ++i) {
        switch (this.slots[i][3]) {
          case 1:
            if (this.slots[i][5] < this.slots[i][6]) {
              this.slots[i][5]++;
              break;
            }
            this.slots[i][5] = 0;
            if (this.slots[i][4] < 4) {
              this.slots[i][4]++;
              break;
            }
            this.slots[i][4] = 0;
            break;
          // Missed: once frameCount passes 10, progress is added and the card closes.
          case 2:
            if (this.game.frameCount > 10) {
              addProgress();
              finishCard(this.selectedCard);
              break;
            }
            break;
          // Half or full reward was already paid at the touch, so only the close remains.
          case 3:
          case 4:
            if (this.game.frameCount > 10) {
              finishCard(this.selectedCard);
              break;
            }
            break;
        }
        // the first slot in state 1 ends this frame's update
        if (this.slots[i][3] == 1) {
          switch (this.slots[i][7]) {
            case 1:
              if (this.game.dayCount == 7) {
                startScript("Tou/JC-05");
                this.game.dayCount++;
              }
              // The # key adds 2 + statBonus[5] to the active slot's fill. In the tutorial this does
              // not happen at stage 1, where the lesson waits for the touch.
              if (this.game.keyHash) {
                this.game.clearKeys();
                if (this.game.tutorialActive) {
                  if (this.slots[i][2] != 1) {
                    this.slots[this.activeSlot][8] += 2 + Settings.statBonus[5];
                  }
                } else {
                  this.slots[this.activeSlot][8] += 2 + Settings.statBonus[5];
                }
              }
              // Outside the tutorial the fill grows 1 px a frame, and every 49 frames moves the
              // stage from 0 to 1 to 2. Past stage 2 the slot is missed, so stage 1 is the
              // full-reward window and stage 2 the half one.
              if (!this.game.tutorialActive && this.slots[i][2] != 3) {
                if (this.slots[i][8] < 48) {
                  this.slots[i][8]++;
                } else {
                  this.slots[i][8] = 0;
                  if (this.slots[i][2] < 2) {
                    this.slots[i][2]++;
                  } else {
                    this.slots[i][2] = 0;
                    this.slots[i][3] = 2;
                  }
                }
              }
              // In the tutorial the fill stops at stage 1 and waits for the touch. At step 9, the
              // end of a stage plays that step's script.
              if (this.game.tutorialActive && this.slots[i][2] != 1) {
                if (this.slots[i][8] < 48) {
                  this.slots[i][8]++;
                } else {
                  this.slots[i][8] = 0;
                  if (isPhase(9)) {
                    startScript("Tou/JC-06");
                    this.game.dayCount++;
                  }
                  if (this.slots[i][2] < 2) {
                    this.slots[i][2]++;
                  } else {
                    this.slots[i][2] = 0;
                    this.slots[i][3] = 2;
                  }
                }
              }
              return;
            default:
              return;
          }
        }
      }
    } else {
      // Phase 0 fill: outside the tutorial it rises to 43 and then counts as a miss. In the
      // tutorial it stops at 30 and waits, and step 22 advances once it gets there.
      switch (this.phaseTimers[0]) {
        case 0:
          if (!this.game.tutorialActive) {
            if (this.phaseTimers[1] < 43) {
              this.phaseTimers[1]++;
              break;
            }
            this.phaseTimers[0] = 3;
            break;
          } else {
            if (this.phaseTimers[1] < 30) {
              this.phaseTimers[1]++;
              break;
            }
            if (this.game.dayCount == 22) {
              this.game.dayCount++;
              break;
            }
            break;
          }
        // Phases 1..3 wait 21 frames before paying and closing. Phase 3 pays nothing and adds
        // progress instead.
        case 1:
          if (this.phaseTimers[2] < 20) {
            this.phaseTimers[2]++;
            break;
          }
          this.phaseTimers[2] = 0;
          this.experience += 5;
          this.points += Settings.thresholds[Settings.rank] / 2;
          finishCard(this.selectedCard);
          break;
        case 2:
          if (this.phaseTimers[2] < 20) {
            this.phaseTimers[2]++;
            break;
          }
          this.phaseTimers[2] = 0;
          this.experience += 10;
          this.points += Settings.thresholds[Settings.rank];
          finishCard(this.selectedCard);
          break;
        case 3:
          if (this.phaseTimers[2] < 20) {
            this.phaseTimers[2]++;
            break;
          }
          addProgress();
          this.phaseTimers[2] = 0;
          finishCard(this.selectedCard);
          break;
        // Judges where the fill stopped: 24..34 gives the full reward (phase 2), 35..42 the half
        // reward (phase 1), and 23 or less or 43 or more a miss. A press at 30 pays 10 experience
        // and full points.
        case 4:
          if (this.phaseTimers[1] >= 43) {
            this.phaseTimers[0] = 3;
            break;
          } else if (this.phaseTimers[1] <= 23) {
            this.phaseTimers[0] = 3;
            break;
          } else {
            if (this.phaseTimers[1] >= 24 && this.phaseTimers[1] <= 34) {
              this.phaseTimers[0] = 2;
              break;
            }
            if (this.phaseTimers[1] >= 35 && this.phaseTimers[1] <= 42) {
              this.phaseTimers[0] = 1;
              break;
            }
            break;
          }
      }
      // Select stops the fill only in phase 0. In the tutorial it works only at step 23, which
      // also leaves for the town map.
      if (this.answerCount == 4) {
        if (this.phaseTimers[0] == 0) {
          if (this.game.keySelect) {
            this.game.clearKeys();
            if (!this.game.tutorialActive) {
              this.phaseTimers[0] = 4;
            } else if (this.game.dayCount == 23) {
              this.phaseTimers[0] = 4;
              this.game.setSubScreen(MainCanvas.STATE_TOWN_MAP);
            }
          }
        }
        // Checked once four codes are in. If all four match, the fill starts; a mismatch is a miss
        // outside the tutorial, while in the tutorial it clears the answers for another try.
        if (this.phaseTimers[0] == -1) {
          int correctCount = 0;
          for (int idx = 0; idx < this.targetCodes.length; ++idx) {
            if (this.targetCodes[idx] == this.answerCodes[idx]) {
              ++correctCount;
            }
          }
          if (correctCount == 4) {
            if (!this.game.tutorialActive) {
              this.answerCorrect = true;
              this.phaseTimers[0] = 0;
            } else {
              this.answerCorrect = true;
              this.phaseTimers[0] = 0;
              if (this.game.dayCount == 20) {
                startScript("Tou/JC-12");
                this.game.dayCount++;
              }
            }
          } else if (!this.game.tutorialActive) {
            this.answerCorrect = false;
            this.phaseTimers[0] = 3;
          } else {
            this.answerCount = 0;
            for (int idx = 0; idx < this.answerCodes.length; ++idx) {
              this.answerCodes[idx] = -1;
            }
          }
        }
      } else if (this.game.keyHash) {
        this.game.clearKeys();
        if (this.answerCount != 4 && this.answerCount > 0) {
          final int remapIdx = this.answerCount - 1;
          if (this.answerCodes[remapIdx] != -1) {
            this.answerCodes[remapIdx] = -1;
            --this.answerCount;
          }
        }
      }
    }
  }
  
  /**
   * Covers a band 4 rows high and screenWidth / 70 + 1 columns wide from the given start.
   */
  public void tileBackground(final Graphics g, final Image image, final int startX, final int startY) {
    final int cols = this.game.screenWidth / 70;
    final int rows = 3;
    for (int i = 0; i < cols + 1; ++i) {
      for (int j = 0; j < rows + 1; ++j) {
        g.drawImage(image, startX + i * image.getWidth(), startY + j * image.getHeight(), 0);
      }
    }
  }
  
  /**
   * Draws the open card's puzzle, with px shifting the whole layout. The panels sit above the
   * bottom HUD, measured from boardImages[18] or [12], which hold the same image.
   */
  public void drawCardArea(final Graphics g, final int px, final int py, final int cardIndex) {
    int cardImageKey = px;
    int dialogueY = py;
    final int bandHeight = this.sprites[0].getHeight() + this.sprites[4].getHeight();
    final int bottomPanelY = this.game.screenHeight - this.sprites[2].getHeight() - this.boardImages[this.variant == 0 ? 18 : 12].getHeight() - 2 + dialogueY;
    final int bottomPanelX = cardImageKey + 20;
    final int contentY = dialogueY + bandHeight;
    final int cardType = this.cards[cardIndex][12];
    if (this.variant == 0) {
      tileBackground(g, this.boardImages[0], cardImageKey, contentY);
      g.drawImage(this.boardImages[18], bottomPanelX, bottomPanelY, 0);
      final int cardPanelX = cardImageKey + 40;
      final int cardPanelY = bottomPanelY + 9;
      g.drawRegion(this.boardImages[7], 0 + cardType * 30, 0, 30, 27, 0, cardPanelX + 40, cardPanelY, 0);
      g.drawImage(this.boardImages[8 + cardType], cardImageKey + 80 + 40, bottomPanelY + 17, 0);
      for (int row = 0; row < 3; ++row) {
        final int px2 = cardImageKey + 5;
        final int py2 = contentY + 30 + 2 + row * 60;
        final int width = 97;
        final int height = 24;
        g.drawImage(this.boardImages[17], px2, py2, 0);
        g.drawRegion(this.boardImages[17], 0, 0, width, height, 2, px2 + width, py2, 0);
      }
      // The active slot's fill bar is slots[][8] px wide, using the sheet row for its fill stage.
      // activeSlot * 57 - row * 171 reduces to column * 57, so slot 4 (row 1, column 1) gets an x
      // offset of 57.
      if (this.activeSlot != -1) {
        final int activeRow = this.activeSlot / 3;
        final int activeX = cardImageKey + 16 + 5 + this.activeSlot * 57 - activeRow * 171;
        g.drawRegion(this.boardImages[1], 0, 0 + this.slots[this.activeSlot][2] * 14, this.slots[this.activeSlot][8], 14, 0, activeX,
            contentY + 30 + 2 + 5 + activeRow * 60, 0);
      }
      // One row per animation frame slots[][4]: source x, y, width and height, then the x and y
      // offset from the slot.
      final int[][] worry = { { 0, 0, 8, 16, 0, 0 }, { 8, 0, 19, 3, 11, 0 }, { 8, 3, 10, 14, 20, 0 }, { 18, 3, 8, 16, 22, 11 }, { 0, 16, 16, 8, 0, 19 } };
      for (int i = 0; i < this.slots.length; ++i) {
        final int row2 = i / 3;
        // i * 60 - row * 180 reduces to column * 60, laying the slots out 3 by 3; slot 5 lands at
        // column 2, row 1.
        final int slotX = cardImageKey + 30 + i * 60 - row2 * 180;
        final int slotY = contentY + 2 + row2 * 60;
        g.drawRegion(this.boardImages[7], 0 + this.slots[i][0] * 30, 0, 30, 27, 0, slotX, slotY, 0);
        final int worryType = this.slots[i][4];
        if (this.slots[i][3] == 1) {
          final int worryX = slotX + worry[worryType][4];
          final int worryY = slotY + worry[worryType][5];
          g.drawRegion(this.boardImages[6], worry[worryType][0], worry[worryType][1], worry[worryType][2], worry[worryType][3], 0, worryX, worryY, 0);
        }
        g.drawImage(this.boardImages[8 + this.slots[i][0]], slotX + 2, slotY + 37, 0);
        g.drawRegion(this.boardImages[4], 0 + this.slots[i][1] * 24, 0, 24, 21, 0, slotX - 24, slotY, 0);
        GameUtil.drawNumber(g, this.boardImages[5], String.valueOf(i + 1), slotX - 16, slotY + 7);
        // An active slot blinks during stage 1, the full-reward window.
        if (this.slots[i][3] == 1 && this.slots[i][2] == 1) {
          g.drawRegion(this.boardImages[3], 0 + (this.game.frameCount % 4 == 0 ? 0 : 1) * 52, 0, 52, 41, 0, slotX, slotY, 0);
        }
        // States 2, 3 and 4 show the miss, half and full result marks.
        if (this.slots[i][3] == 2) {
          g.drawRegion(this.sprites[21], 37, 28, 39, 28, 0, slotX - 5, slotY, 0);
          g.drawRegion(this.sprites[22], 0, 39, 42, 20, 0, slotX - 5, slotY, 0);
        }
        if (this.slots[i][3] == 3) {
          g.drawRegion(this.sprites[21], 37, 0, 39, 28, 0, slotX - 5, slotY, 0);
          g.drawRegion(this.sprites[22], 0, 23, 42, 16, 0, slotX - 8, slotY + 4, 0);
        }
        if (this.slots[i][3] == 4) {
          g.drawRegion(this.sprites[21], 37, 0, 39, 28, 0, slotX - 5, slotY, 0);
          g.drawRegion(this.sprites[22], 0, 0, 42, 23, 0, slotX - 5, slotY, 0);
        }
      }
      drawCard(g, cardImageKey + 40 + 155, contentY + 267 - 70, cardIndex, 1);
    } else {
      tileBackground(g, this.boardImages[11], cardImageKey, contentY);
      g.drawImage(this.boardImages[12], bottomPanelX, bottomPanelY, 0);
      final int decksX = cardImageKey + 180;
      final int decksY = contentY + 110;
      g.drawImage(this.boardImages[0], decksX, decksY, 0);
      // The answer code picks its 25x14 region through slotOffsets.
      g.drawRegion(this.boardImages[3], this.slotOffsets[cardType][0], this.slotOffsets[cardType][1], 25, 14, 0, cardImageKey + 5, contentY + 170, 0);
      for (int i = 0; i < this.slots.length; ++i) {
        final int row2 = i / 3;
        final int slotX = cardImageKey + 10 + i * 50 - row2 * 150;
        final int slotY = contentY + 2 + row2 * 50;
        g.drawImage(this.boardImages[4], slotX, slotY, 0);
        GameUtil.drawNumber(g, this.boardImages[5], String.valueOf(i + 1), slotX + 4, slotY + 3);
        g.drawRegion(this.boardImages[1], 0 + this.slots[i][0] * 25, 0, 25, 23, 0, slotX + 14, slotY + 8, 0);
      }
      drawCard(g, cardImageKey + 40 + 155, contentY + 267 - 70, cardIndex, 1);
      for (int i = 0; i < this.answerCodes.length; ++i) {
        if (this.answerCodes[i] != -1) {
          g.drawImage(this.boardImages[6], cardImageKey + 37 + i * 35, bottomPanelY - 27, 0);
          g.drawRegion(this.boardImages[1], 0 + this.answerCodes[i] * 25, 0, 25, 23, 0, cardImageKey + 40 + i * 35, bottomPanelY - 25, 0);
        }
      }
      if (this.answerCount == 4 && this.answerCorrect) {
        // The fill column grows upward to phaseTimers[1] px tall, with its bottom fixed 43 px
        // below the top.
        g.drawRegion(this.boardImages[7], 0, 43 - this.phaseTimers[1], 36, this.phaseTimers[1], 0, cardImageKey + 180 + 3,
            contentY + 110 + 3 + (43 - this.phaseTimers[1]), 0);
        g.drawImage(this.boardImages[8], cardImageKey + 177, bottomPanelY - 55, 0);
        g.drawImage(this.boardImages[8], cardImageKey + 177, bottomPanelY - 65, 0);
        g.drawImage(this.boardImages[8], cardImageKey + 177, bottomPanelY - 45, 0);
      }
      // Result marks for phases 1..3, using the same regions as variant 0's half, full and miss
      // marks.
      switch (this.phaseTimers[0]) {
        case 1:
          g.drawRegion(this.sprites[21], 37, 0, 39, 28, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          g.drawRegion(this.sprites[22], 0, 23, 42, 16, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          break;
        case 2:
          g.drawRegion(this.sprites[21], 37, 0, 39, 28, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          g.drawRegion(this.sprites[22], 0, 0, 42, 23, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          break;
        case 3:
          g.drawRegion(this.sprites[21], 37, 28, 39, 28, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          g.drawRegion(this.sprites[22], 0, 39, 42, 20, 0, cardImageKey + 180, bottomPanelY - 55, 0);
          break;
      }
      for (int i = 0; i < this.targetCodes.length; ++i) {
        g.drawRegion(this.boardImages[1], 0 + this.targetCodes[i] * 25, 0, 25, 23, 0, cardImageKey + 40 + i * 35, bottomPanelY + 10, 0);
        g.drawImage(this.boardImages[2], cardImageKey + 67 + (i > 2 ? 0 : i * 35), bottomPanelY + 20, 0);
      }
    }
  }
  
  /**
   * Draws the strips and grids for every stage side by side, 240 px apart, shifted left by the
   * scroll offset passed in.
   */
  public void drawBackdrop(final Graphics g, final int cardImageKey, final int startY) {
    final int cols = this.game.screenWidth / this.sprites[5].getWidth();
    for (int row = 0; row < (cols + 1) * this.stageCount; ++row) {
      g.drawImage(this.sprites[5], row * this.sprites[5].getWidth() + cardImageKey,
          this.sprites[0].getHeight() + this.sprites[4].getHeight() + startY, 0);
    }
    final int tileCols = this.game.screenWidth / this.tileImage.getWidth();
    for (int row = 0; row < (tileCols + 1) * this.stageCount; ++row) {
      g.drawImage(this.tileImage, row * this.tileImage.getWidth() + cardImageKey, this.sprites[0].getHeight() + this.sprites[4].getHeight() + 40 + startY, 0);
    }
    for (int stage = 0; stage < this.stageCount; ++stage) {
      drawCellGrid(g, cardImageKey + 10 + stage * 240, startY + 90, stage);
    }
  }
  
  /**
   * Builds stageCount * 9 idle cards with a random period, overlay countdown and idle delay. [12]
   * stays -1 until a card is opened.
   */
  public void initCardGrid() {
    this.popups = new int[this.stageCount][2];
    for (int i = 0; i < this.popups.length; ++i) {
      this.popups[i][0] = -1;
    }
    this.cards = new int[this.stageCount * 9][15];
    for (int i = 0; i < this.cards.length; ++i) {
      this.cards[i][0] = GameUtil.randomInt(1, 6);
      this.cards[i][1] = GameUtil.randomInt(10, 200);
      this.cards[i][2] = 0;
      this.cards[i][3] = 0;
      this.cards[i][4] = 0;
      this.cards[i][5] = 0;
      this.cards[i][6] = this.delayTable[GameUtil.randomInt(0, this.delayTable.length - 1)] + Settings.statBonus[6];
      this.cards[i][7] = 0;
      this.cards[i][8] = GameUtil.randomInt(10, 100);
      this.cards[i][9] = 20;
      this.cards[i][10] = i;
      this.cards[i][11] = 0;
      this.cards[i][12] = -1;
    }
  }
  
  /**
   * On the board, cell 1..9 opens the calling or waiting card whose cards[i][10] + 1 -
   * selectedColumn * 9 equals the cell; with stage 1 shown, card 13 is cell 5. Opening sets state
   * 3, sets up the puzzle and spends a bonus. While a card is open, the cell goes to
   * onSlotTouched.
   */
  public void onGridClick(final int cell) {
    if (!this.cardSelected) {
      for (int i = 0; i < this.cards.length; ++i) {
        if (this.cards[i][4] > 0 && this.cards[i][4] != 3) {
          if (this.cards[i][10] + 1 - this.selectedColumn * 9 == cell) {
            if (this.game.tutorialActive) {
              if (this.game.dayCount == 5) {
                startScript("Tou/JC-04");
                this.game.dayCount++;
              }
              if (this.game.dayCount == 18) {
                startScript("Tou/JC-11");
                this.game.dayCount++;
              }
            }
            this.cards[i][4] = 3;
            setupCards(i);
            this.activeSlot = -1;
            this.pendingCard = -1;
            this.selectedCard = i;
            this.answerCount = 0;
            this.cardSelected = true;
            beginLevelEnd();
          }
        }
      }
    } else {
      onSlotTouched(cell);
    }
  }
  
  /**
   * Reads the scroll and cell keys when not scrolling, runs the open puzzle, moves the scroll,
   * then ages every card and the stage popups.
   */
  public void updateFrame() {
    if (this.scrollState == 0) {
      if (!this.cardSelected) {
        if (this.stageCount > 1) {
          if (this.game.keyUp) {
            this.game.clearKeys();
            if (this.selectedColumn > 0) {
              --this.selectedColumn;
              this.scrollState = 1;
            }
          }
          if (this.game.keyDown) {
            this.game.clearKeys();
            if (this.selectedColumn < this.stageCount - 1) {
              ++this.selectedColumn;
              this.scrollState = 2;
            }
          }
        }
      } else {
        updateSlots();
      }
      if (this.game.key1) {
        this.game.clearKeys();
        onGridClick(1);
      }
      if (this.game.key2) {
        this.game.clearKeys();
        onGridClick(2);
      }
      if (this.game.key3) {
        this.game.clearKeys();
        onGridClick(3);
      }
      if (this.game.key4) {
        this.game.clearKeys();
        onGridClick(4);
      }
      if (this.game.key5) {
        this.game.clearKeys();
        onGridClick(5);
      }
      if (this.game.key6) {
        this.game.clearKeys();
        onGridClick(6);
      }
      if (this.game.key7) {
        this.game.clearKeys();
        onGridClick(7);
      }
      if (this.game.key8) {
        this.game.clearKeys();
        onGridClick(8);
      }
      if (this.game.key9) {
        this.game.clearKeys();
        onGridClick(9);
      }
    }
    // Steps of 48 px reach the next stage, 240 px away, in 5 frames.
    final int scrollStep = 16 * 3;
    switch (this.scrollState) {
      case 1:
        if (this.scrollOffset > this.selectedColumn * 240) {
          this.scrollOffset -= scrollStep;
        } else {
          this.scrollState = 0;
        }
        break;
      case 2:
        if (this.scrollOffset < this.selectedColumn * 240) {
          this.scrollOffset += scrollStep;
        } else {
          this.scrollState = 0;
          // In the tutorial, step 2 plays its script when a forward scroll finishes.
          if (isPhase(2)) {
            startScript("Tou/JC-03");
            this.game.dayCount++;
          }
        }
        break;
    }
    for (int i = 0; i < this.cards.length; ++i) {
      // The counter climbs by 2 to cards[i][1], then [3] is 1 for one frame; with a period of 100
      // that happens every 51 frames.
      if (this.cards[i][2] < this.cards[i][1]) {
        this.cards[i][2] += 2;
        if (this.cards[i][3] == 1) {
          this.cards[i][3] = 0;
        }
      } else {
        this.cards[i][2] = 0;
        this.cards[i][3] = 1;
      }
      // Idle cards count [6] down, frozen in the tutorial; at 0 the card calls with a fresh delay.
      // [8] counts down by 2, and each reroll sets the overlay flag [7] for one frame.
      switch (this.cards[i][4]) {
        case 0:
          if (this.cards[i][6] > 0) {
            if (!this.game.tutorialActive) {
              this.cards[i][6]--;
            }
          } else {
            this.cards[i][6] = this.delayTable[GameUtil.randomInt(0, this.delayTable.length - 1)] + Settings.statBonus[6];
            this.cards[i][9] = 20;
            this.cards[i][4] = 1;
          }
          if (this.cards[i][8] > 0) {
            this.cards[i][8] -= 2;
            if (this.cards[i][7] == 1) {
              this.cards[i][7] = 0;
              break;
            }
            break;
          } else {
            this.cards[i][8] = GameUtil.randomInt(10, 100);
            this.cards[i][7] = 1;
            break;
          }
        case 1:
          // The post-decrement tests before subtracting, so a call starting at 20 turns to waiting
          // on the 21st frame. This is frozen in the tutorial.
          if (!this.game.tutorialActive && this.cards[i][9]-- <= 0) {
            this.cards[i][9] = 20;
            this.cards[i][4] = 2;
            break;
          }
          break;
      }
      // Flags the card's stage, i / 9, for the blinking marker in drawScorePanel.
      if (this.cards[i][4] > 0) {
        this.popups[i * 1 / 9][0] = i * 1 / 9;
      }
      // Waiting and opened cards raise [5] once per 11 frames, frozen in the tutorial. After about
      // 341 frames at 30 the card times out: progress is added, the card goes idle, and if its
      // puzzle is open it closes with a bonus spent.
      if (this.cards[i][4] > 1) {
        if (this.cards[i][11] < 10) {
          this.cards[i][11]++;
        } else {
          this.cards[i][11] = 0;
          if (this.cards[i][5] < 30) {
            if (!this.game.tutorialActive) {
              this.cards[i][5]++;
            }
          } else {
            addProgress();
            this.cards[i][8] = GameUtil.randomInt(10, 100);
            this.cards[i][6] = this.delayTable[GameUtil.randomInt(0, this.delayTable.length - 1)] + Settings.statBonus[6];
            this.cards[i][5] = 0;
            this.cards[i][4] = 0;
            if (this.cardSelected && i == this.selectedCard) {
              this.cardSelected = false;
              beginLevelEnd();
              this.selectedCard = -1;
              this.activeSlot = -1;
              this.answerCount = 0;
              this.pendingCard = -1;
            }
          }
        }
      }
    }
    // A flagged stage clears after 6 frames, but any card still calling flags it again on the next
    // frame.
    for (int i = 0; i < this.popups.length; ++i) {
      if (this.popups[i][0] > -1) {
        if (this.popups[i][1] < 5) {
          this.popups[i][1]++;
        } else {
          this.popups[i][1] = 0;
          this.popups[i][0] = -1;
        }
      }
    }
  }
  
  /**
   * Lays out one stage's 3x3 grid, 80 px by 60 px per cell. The card index is row * 3 + col +
   * stage * 9, so stage 1's centre cell shows card 13.
   */
  public void drawCellGrid(final Graphics g, final int gridX, final int gridY, final int stage) {
    final int rows = 3;
    final int columns = 3;
    for (int col = 0; col < columns; ++col) {
      for (int row = 0; row < rows; ++row) {
        g.drawImage(this.sprites[16], gridX + col * 80, gridY + row * 60, 0);
        if (this.variant == 0) {
          g.drawRegion(this.sprites[17], 0, 0, 26, 28, 0, gridX + 41 + col * 80, gridY + 2 + row * 60, 0);
        } else {
          g.drawRegion(this.sprites[17], 26, 0, 25, 28, 0, gridX + 41 + col * 80, gridY + 2 + row * 60, 0);
        }
        g.drawImage(this.cardImages[0], gridX + 3 + col * 80, gridY + 5 + row * 60, 0);
        drawCard(g, gridX + col * 80, gridY + row * 60, row * 3 + col + stage * 9, 0);
      }
    }
  }
  
  /**
   * Draws one card. highlight 0 is the board view, where [3] shifts the card 1 px, and 1 is the
   * puzzle view. Overlay frame 0 shows on the [7] flag and frame 1 while the wait level is over
   * 20. By state it then adds a blinking call badge, a badge with a gauge, or the gauge alone.
   */
  public void drawCard(final Graphics g, final int px, final int py, final int index, final int highlight) {
    // One row per body type 0..6: the x and y from the given point to the card image, then the x
    // and y of the overlay inside it.
    final int[][] worryOffsets = { { 6, 35, 6, 12 }, { 6, 35, 6, 12 }, { 7, 33, 7, 18 }, { 10, 37, 9, 11 }, { 8, 37, 6, 1 }, { 8, 38, 8, 20 },
        { 8, 39, 3, 12 } };
    final int type = this.cards[index][0];
    final int worryOffset = this.cards[index][3];
    final int worryState = this.cards[index][7];
    final int worryWidth = this.cardImages[type + 6].getWidth() / 2;
    final int worryHeight = this.cardImages[type + 6].getHeight();
    int drawX = 0;
    int drawY = 0;
    if (highlight == 0) {
      drawX = px - worryOffsets[type][0];
      drawY = py - worryOffsets[type][1] + worryOffset;
    } else {
      drawX = px - worryOffsets[type][0] + 5;
      drawY = py - worryOffsets[type][1] + 10;
    }
    final int state = this.cards[index][4];
    g.drawImage(this.cardImages[type], drawX, drawY, 0);
    if (worryState == 1) {
      g.drawRegion(this.cardImages[type + 6], 0, 0, worryWidth, worryHeight, 0, drawX + worryOffsets[type][2], drawY + worryOffsets[type][3], 0);
    }
    if (this.cards[index][5] > 20 && this.cards[index][5] < 40) {
      g.drawRegion(this.cardImages[type + 6], 1 * worryWidth, 0, worryWidth, worryHeight, 0, drawX + worryOffsets[type][2], drawY + worryOffsets[type][3], 0);
    }
    g.setColor(0, 0, 0);
    final int offsetX = drawX - 8;
    final int offsetY = drawY - worryOffset - 5;
    switch (state) {
      case 1:
        if (this.game.frameCount % 4 != 0) {
          // [10] + 1 - [10] / 9 * 9 is the card's cell within its stage, counted from 1; card 13
          // gives 5.
          g.drawImage(this.sprites[10], drawX, drawY - worryOffset + 20, 0);
          GameUtil.drawNumber(g, this.sprites[11], String.valueOf(this.cards[index][10] + 1 - this.cards[index][10] / 9 * 9), drawX + 20,
              drawY - worryOffset + 35);
        }
        break;
      case 2:
        final int flash = this.game.frameCount % 4 == 0 ? 0 : 1;
        g.drawRegion(this.sprites[9], 0 + flash * 30, 0, 30, 28, 0, offsetX, offsetY - worryOffset, 0);
        GameUtil.drawNumber(g, this.sprites[11], String.valueOf(this.cards[index][10] + 1 - this.cards[index][10] / 9 * 9), offsetX + 12,
            offsetY - worryOffset + 10);
        drawGauge(g, offsetX + 10, offsetY + 24, this.cards[index][5], drawX, drawY, type);
        break;
      case 3:
        if (highlight == 0) {
          drawGauge(g, offsetX + 10, offsetY + 24, this.cards[index][5], drawX, drawY, type);
        } else {
          drawGauge(g, px - 10, py - 17, this.cards[index][5], drawX, drawY, type);
        }
        break;
    }
  }
  
  /**
   * Draws a red column progress px tall in a 32 px frame, flashing white while progress is 26..39.
   * An icon goes above the card by level: 11..14 shows icon 13, 16..19 icon 14, and 21..39 icon
   * 15, while 10, 15 and 20 show none.
   */
  public void drawGauge(final Graphics g, final int gx, final int gy, final int progress, final int px, final int py, final int type) {
    g.drawImage(this.sprites[13], gx, gy, 0);
    g.setColor(255, 0, 0);
    if (progress > 25 && progress < 40 && this.game.frameCount % 4 == 0) {
      g.setColor(255, 255, 255);
      g.drawImage(this.sprites[12], gx, gy, 0);
    }
    g.fillRect(gx + 2, gy + 32 - progress, 3, progress);
    int icon = 0;
    if (progress > 10 && progress < 15) {
      icon = 13;
    }
    if (progress > 15 && progress < 20) {
      icon = 14;
    }
    if (progress > 20 && progress < 40) {
      icon = 15;
    }
    if (icon != 0) {
      final int flash = this.game.frameCount % 4 == 0 ? 0 : 1;
      final int iw = this.cardImages[icon].getWidth() / 2;
      switch (icon) {
        case 13:
          g.drawRegion(this.cardImages[icon], flash * iw, 0, iw, this.cardImages[icon].getHeight(), 0,
              px + (this.cardImages[type].getWidth() - iw) / 2, py - type, 0);
          break;
        case 14:
          g.drawRegion(this.cardImages[icon], flash * iw, 0, iw, this.cardImages[icon].getHeight(), 0, px + this.cardImages[type].getWidth() - iw, py - type, 0);
          break;
        case 15:
          g.drawRegion(this.cardImages[icon], flash * iw, 0, iw, this.cardImages[icon].getHeight(), 0,
              px + (this.cardImages[type].getWidth() - iw) / 2, py - type - 8, 0);
          break;
      }
    }
  }
  
  /**
   * Draws one pip per stage, 13 px apart, with the shown stage highlighted. Stages with a calling
   * card blink a marker on 3 of every 4 frames.
   */
  public void drawScorePanel(final Graphics g, final int stageCount, final int selectedColumn) {
    final int px = 0;
    final int py = 19;
    g.drawRegion(this.sprites[1], 0, 15, 75, 21, 0, px, py, 0);
    for (int i = 0; i < stageCount; ++i) {
      g.drawRegion(this.sprites[1], 48, 0, 10, 10, 0, px + 28 + i * 13, py + 6, 0);
      if (selectedColumn == i) {
        g.drawRegion(this.sprites[1], 38, 0, 10, 10, 0, px + 28 + i * 13, py + 6, 0);
      }
    }
    for (int i = 0; i < this.popups.length; ++i) {
      if (this.popups[i][0] != -1 && this.game.frameCount % 4 != 0) {
        g.drawRegion(this.sprites[1], 0, 1, 12, 12, 0, px + 27 + this.popups[i][0] * 13, py + 5, 0);
        g.drawRegion(this.sprites[1], 13, 0, 25, 11, 0, px + 27 - 7 + this.popups[i][0] * 13, py + 5 - 8, 0);
      }
    }
  }
  
  /**
   * Paints the active screen, then overlays in order the result banner, the transition, the
   * level-end panel, and the dialogue box when subState is 3.
   */
  public void drawCurrentScreen(final Graphics g) {
    switch (this.screenId) {
      case 0:
        drawTitleScreen(g);
        break;
      case 1:
        drawGameScreen(g);
        if (this.resultShowing) {
          final int bannerX = (this.game.screenWidth - this.sprites[23].getWidth()) / 2;
          final int bannerY = (this.game.screenHeight - this.sprites[23].getHeight()) / 2;
          g.drawImage(this.sprites[23], bannerX, bannerY, 0);
          g.setColor(51, 204, 0);
          // Both bars grow with resultAnimFrame and reach 15 px at frame 30.
          g.fillRect(bannerX + 48, bannerY + 128, this.resultAnimFrame / 2, 5);
          g.setColor(255, 0, 0);
          g.fillRect(bannerX + 195, bannerY + 123 - this.resultAnimFrame / 2, 3, this.resultAnimFrame / 2);
        }
        if (this.transitioning) {
          if (this.transitionPhase == 0) {
            g.setColor(0, 0, 0);
            final int barHeight = this.game.screenHeight / 2;
            // The top bar slides down from above and the bottom one up; they meet once the offset
            // reaches half the screen height.
            final int topBarY = 0 - barHeight + this.transitionOffset;
            g.fillRect(0, topBarY, this.game.screenWidth, barHeight);
            final int bottomBarY = this.game.screenHeight - this.transitionOffset;
            g.fillRect(0, bottomBarY, this.game.screenWidth, barHeight);
          }
          if ((this.transitionPhase == 1 || this.transitionPhase == 2) && this.sprites[20] != null) {
            final int centerX = (this.game.screenWidth - this.sprites[20].getWidth()) / 2;
            final int centerY = (this.game.screenHeight - this.sprites[20].getHeight()) / 2;
            g.setColor(0, 0, 0);
            g.drawImage(this.sprites[20], centerX, centerY, 0);
            // transitionOffset, from 0 to 70, is passed as the circle size around the centre of
            // sprites[20].
            GameUtil.fillOutsideCircle(g, 0, 0, this.game.screenWidth, this.game.screenHeight, centerX + this.sprites[20].getWidth() / 2,
                centerY + this.sprites[20].getHeight() / 2, this.transitionOffset);
          }
        }
        if (this.levelOver) {
          final int panelWidth = 176;
          final int panelHeight = 140;
          final int panelX = (this.game.screenWidth - panelWidth) / 2;
          final int panelY = (this.game.screenHeight - panelHeight) / 2;
          drawPanel(g, this.sprites[24], panelX, panelY, panelWidth, panelHeight, 3355443);
          g.setColor(255, 255, 255);
          GameUtil.drawOutlinedString(g, "\u8bfe\u7a0b\u7ed3\u675f",
              panelX + (176 - MainCanvas.font.stringWidth("\u8bfe\u7a0b\u7ed3\u675f")) / 2, panelY + 20, 0, 16777045, 0);
          final int lineOffset = 30;
          GameUtil.drawOutlinedString(g, "\u7ecf\u9a8c\uff1a", panelX + 40, panelY + 20 + lineOffset, 0, 16777215, 0);
          // Shows the running Settings totals, which count up while the rewards are paid.
          GameUtil.drawDigits(g, this.sprites[18], String.valueOf(Settings.experience), panelX + 40
              + MainCanvas.font.stringWidth("\u7ecf\u9a8c\uff1a"), panelY + 25 + lineOffset, 7);
          GameUtil.drawOutlinedString(g, "\u94f6\u4e24\uff1a", panelX + 40, panelY + 50 + lineOffset, 0, 16777215, 0);
          GameUtil.drawDigits(g, this.sprites[18], String.valueOf(Settings.silver),
              panelX + 40 + MainCanvas.font.stringWidth("\u94f6\u4e24\uff1a"), panelY + 55 + lineOffset, 0);
          // The continue button appears only after payout ends.
          if (this.rewardsPaid) {
            this.game.drawMenuRow(g, this.sprites[25], 1, panelX + 63, panelY + 140 - 15);
          }
        }
        break;
    }
    switch (this.subState) {
      case 3:
        drawDialogueBox(g, 0, 0);
        break;
    }
  }
  
  public void drawImageIfPresent(final Graphics g, final Image image, final int x, final int y, final int anchor) {
    if (image != null) {
      g.drawImage(image, x, y, anchor);
    }
  }
  
  /**
   * Loads the portrait set for speaker dialogueId, where 25 means no portrait. It wraps the text
   * to screenWidth - 32 and opens the box by setting subState 3. dialogueOffset starts at the
   * portrait width so the portrait slides in.
   */
  public void setDialogue(final int dialogueId, final String text) {
    this.dialogueId = dialogueId;
    this.game.frameCount = 0;
    this.messageLines = null;
    if (this.dialogueImages == null) {
      this.dialogueImages = new Image[4];
    }
    if (this.dialogueId != 25) {
      if (this.dialogueId <= 7) {
        // Ids up to 7 have their own portrait; higher ids share one.
        this.dialogueImages[0] = GameUtil.loadImage("Tou/" + dialogueId);
      } else {
        this.dialogueImages[0] = GameUtil.loadImage("Tou/8");
      }
      this.dialogueImages[1] = GameUtil.loadImage("Tou/g_" + (dialogueId + 1));
      this.dialogueImages[2] = GameUtil.loadImage("Tou/kon");
      this.dialogueImages[3] = GameUtil.loadImage("Menu/30");
      this.dialogueOffset = this.dialogueImages[0].getWidth();
    } else {
      // With no portrait, the offset is 0 and only the panel and text show.
      this.dialogueOffset = 0;
    }
    this.messageLines = GameUtil.wrapText(text, this.game.screenWidth - 32);
    this.textLineIndex = 0;
    this.subState = 3;
  }
  
  /**
   * Even script lines put the portrait on the right and odd ones mirror it on the left (transform
   * 2), each shifted by dialogueOffset while it slides. The text shows two wrapped lines from
   * textLineIndex, or one on the last page.
   */
  private void drawDialogueBox(final Graphics g, final int offsetX, final int offsetY) {
    if (this.script != null) {
      this.portraitFrame = this.script.lineIndex % 2;
    }
    drawPanel(g, this.dialogueImages[3], offsetX + 5, offsetY + 40 + 142 + 5, offsetY + this.game.screenWidth - 11 + 1, offsetY + 80, 16777215);
    if (this.dialogueId != 25 && this.dialogueImages != null && this.dialogueImages[0] != null) {
      if (this.portraitFrame == 0) {
        drawImageIfPresent(g, this.dialogueImages[0], this.game.screenWidth - this.dialogueImages[0].getWidth() + this.dialogueOffset,
            offsetY + 40 + 142 + 5 - this.dialogueImages[0].getHeight(), 0);
        final int nameBoxX = this.game.screenWidth - this.dialogueImages[0].getWidth()
            + (this.dialogueImages[0].getWidth() - 79) / 2 + this.dialogueOffset;
        final int nameBoxY = offsetY + 40 + 142 + 5 - this.dialogueImages[0].getHeight() + (this.dialogueImages[0].getHeight() - 25);
        drawImageIfPresent(g, this.dialogueImages[2], nameBoxX, nameBoxY, 0);
        drawImageIfPresent(g, this.dialogueImages[1], nameBoxX + 21, nameBoxY + 8, 0);
      } else {
        g.drawRegion(this.dialogueImages[0], 0, 0, this.dialogueImages[0].getWidth(), this.dialogueImages[0].getHeight(), 2,
            5 - this.dialogueOffset, offsetY + 40 + 142 + 5 - this.dialogueImages[0].getHeight(), 0);
        final int nameBoxX = 5 + (this.dialogueImages[0].getWidth() - 79) / 2 - this.dialogueOffset;
        final int nameBoxY = offsetY + 40 + 142 + 5 - this.dialogueImages[0].getHeight() + (this.dialogueImages[0].getHeight() - 25);
        drawImageIfPresent(g, this.dialogueImages[2], nameBoxX, nameBoxY, 0);
        drawImageIfPresent(g, this.dialogueImages[1], nameBoxX + 21, nameBoxY + 8, 0);
      }
    }
    if (this.messageLines == null) return;
    final int textX = 10;
    final int textY = 142 + 64;
    g.setColor(0, 0, 0);
    if (this.textLineIndex < this.messageLines.length - 1) {
      g.drawString(this.messageLines[this.textLineIndex], offsetX + textX, offsetY + textY, 0);
      g.drawString(this.messageLines[this.textLineIndex + 1], offsetX + textX, offsetY + textY + this.game.font.getHeight() + 4, 0);
    } else {
      g.drawString(this.messageLines[this.textLineIndex], offsetX + textX, offsetY + textY, 0);
    }
  }
  
  /**
   * Pages two lines at a time and hands control back to the script when the next page would not
   * hold two lines. With 5 lines the pages start at 0, 2 and 4; with 2 lines, one press ends the
   * dialogue.
   */
  private void advanceDialogue() {
    if (this.textLineIndex + 1 >= this.messageLines.length - 1) {
      this.messageLines = null;
      this.textLineIndex = 0;
      this.dialogueOffset = 100;
      // Setting currentOp to -1 after advance makes updateScript call step on the next frame.
      this.script.advance();
      this.script.currentOp = -1;
    } else {
      this.textLineIndex += 2;
    }
  }
  
  /**
   * Runs the operation the script is waiting on. Op 48 slides the portrait in and waits for Select
   * or 5. Op 26 advances game.dayCount and goes to the town map when it reaches 15.
   */
  private void runScriptStep() {
    switch (this.script.currentOp) {
      case -1:
        System.out.println("run_Script---Script.SCRIPT_RUNNING");
        break;
      case 48:
        if (this.dialogueOffset > 0) {
          // Halving each frame slides the portrait in: 80 becomes 40, 20, 10, 5, 3, 2 and stops at
          // 1.
          this.dialogueOffset -= this.dialogueOffset / 2;
        }
        if (this.game.keySelect || this.game.key5) {
          this.game.clearKeys();
          this.game.frameCount = 0;
          advanceDialogue();
        }
        break;
      case 26:
        final MainCanvas game = this.game;
        ++game.dayCount;
        if (this.game.dayCount == 15) {
          this.game.setSubScreen(MainCanvas.STATE_TOWN_MAP);
        }
        this.script.advance();
        this.script.currentOp = -1;
        break;
      default:
        System.out.println("run_Script---other " + this.script.currentOp);
        break;
    }
  }
  
  /**
   * A finished script is dropped and the board state restored before any step runs. Op -1 asks the
   * interpreter for its next operation; any other op is handled by runScriptStep.
   */
  private void updateScript(final boolean isActive) {
    if (isActive) {
      if (this.script != null && this.script.isFinished()) {
        setSubState(2);
        this.script = null;
      }
      if (this.script != null) {
        if (this.script.currentOp == -1) {
          this.script.step();
        } else {
          runScriptStep();
        }
      }
    }
  }
  
  public void handleKeyAction(final int code) {
    switch (this.screenId) {
      default:
        return;
    }
  }
  
  /**
   * Per-frame update: the script first, then the tutorial triggers, then the active screen. On
   * screen 1 the level either pays rewards after the time runs out, or ticks the timer and runs
   * the board, the result banner or the closing transition.
   */
  public void updateScreen() {
    updateScript(true);
    advanceTutorial();
    // Outside the tutorial at step 13, both gauges are reset every frame and the timer does not
    // run.
    if (!this.game.tutorialActive && this.game.dayCount == 13) {
      this.comboGauge = 0;
      this.bonusCount = Settings.stamina;
    }
    switch (this.screenId) {
      case 0: {
        // Clearing keys each frame keeps anything pressed during the title from carrying into the
        // board.
        this.game.clearKeys();
        if (this.introProgress < 120) {
          this.introProgress += 2;
        } else {
          loadScreen(1);
        }
        break;
      }
      case 1: {
        switch (this.subState) {
          case 2:
            if (this.levelOver) {
              if (this.rewardsPaid) {
                if (this.game.keySelect || this.game.key5 || this.game.keyOk) {
                  this.game.clearKeys();
                  this.game.setSubScreen(MainCanvas.STATE_TOWN_MAP);
                }
              } else {
                // Rewards drain one unit per frame into Settings.silver and
                // Settings.experience, and the result panel shows these counting up; 120 pending
                // takes 120 frames. rewardsPaid turns true once both counts are 0, which happens
                // at once if both started at 0.
                if (this.pendingSilver > 0) {
                  --this.pendingSilver;
                  ++Settings.silver;
                }
                if (this.pendingExp > 0) {
                  --this.pendingExp;
                  ++Settings.experience;
                }
                if (this.pendingSilver == 0 && this.pendingExp == 0) {
                  this.rewardsPaid = true;
                }
              }
            } else if (!this.levelOver) {
              if (!this.game.tutorialActive && this.game.dayCount != 13) {
                tickTimer();
              }
              if (!this.transitioning) {
                if (!this.resultShowing) {
                  updateFrame();
                } else if (this.resultAnimFrame < 30) {
                  ++this.resultAnimFrame;
                } else if (this.resultWaitFrames < 20) {
                  ++this.resultWaitFrames;
                } else {
                  this.resultShowing = false;
                  this.bonusCount += 15;
                  addProgress();
                }
              } else if (this.transitioning) {
                if (this.transitionPhase == 0) {
                  // The bars close in steps of a fifth of half the screen height, about 5 frames.
                  final int limit = this.game.screenHeight / 2;
                  if (this.transitionOffset < limit) {
                    this.transitionOffset += limit / 5;
                  } else {
                    ++this.transitionPhase;
                    this.transitionOffset = 0;
                  }
                }
                if (this.transitionPhase == 1) {
                  // Circle phase: 14 per frame up to 70, then frameCount restarts for the pause.
                  if (this.transitionOffset < 70) {
                    this.transitionOffset += 14;
                  } else {
                    ++this.transitionPhase;
                    this.game.frameCount = 0;
                  }
                }
                // The pause lasts until frameCount passes 15.
                if (this.transitionPhase == 2 && this.game.frameCount > 15) {
                  // replayMode is set only when beginLevelEnd could not take 50 from
                  // Settings.silver. That path resets the game and goes to the main menu without
                  // saving the bonus.
                  if (!this.replayMode) {
                    Settings.stamina = this.bonusCount;
                    this.game.setSubScreen(MainCanvas.STATE_TOWN_MAP);
                  } else {
                    this.game.resetGameData();
                    this.game.setScreen(MainCanvas.STATE_MENU);
                  }
                }
              }
            }
            break;
        }
        break;
      }
    }
  }
  
  /**
   * Charges one bonus for each card opened or closed. When the bonus reaches 0, the result banner
   * shows and 50 is taken from Settings.silver. If fewer than 50 remain, the closing
   * transition starts in replay mode instead.
   */
  public void beginLevelEnd() {
    if (this.bonusCount > 0) {
      --this.bonusCount;
    }
    // At 0, every later open or close repeats the banner and the 50 silver charge, since the count
    // stays at 0; none of this starts during a closing transition.
    if (this.bonusCount == 0 && !this.transitioning) {
      this.resultAnimFrame = 0;
      this.resultWaitFrames = 0;
      this.resultShowing = true;
      if (Settings.silver - 50 >= 0) {
        Settings.silver -= 50;
      } else {
        // sprites[20] is replaced by the image that the circle transition closes around.
        this.sprites[20] = null;
        if (this.sprites[20] == null) {
          this.sprites[20] = GameUtil.loadImage("Kzhuo/asd");
        }
        this.transitioning = true;
        this.transitionPhase = 0;
        this.transitionOffset = 0;
        this.replayMode = true;
      }
    }
  }
  
  /**
   * Steps comboGauge through 0, 10, ... 110. Starting from 0, the 12th call finds it at 110 and
   * starts the closing transition, unless the result banner is showing.
   */
  public void addProgress() {
    if (this.comboGauge < 110) {
      this.comboGauge += 10;
    } else if (!this.resultShowing) {
      this.transitioning = true;
      this.transitionPhase = 0;
      this.transitionOffset = 0;
    }
  }
  
  public void onPointerDrag(final int i, final int j) {}
  
  /**
   * Turns touches into the key flags that updateScreen and updateFrame read on the next frame,
   * using fixed screen rectangles. Touches are ignored during a transition or the result banner,
   * and while dialogue text waits any touch acts as Select.
   */
  public void onPointerPressed(final int i, final int j) {
    if (this.transitioning) return;
    if (this.resultShowing) { return; }
    switch (this.screenId) {
      case 1:
        if (this.subState == 3) {
          if (this.script != null && this.script.currentOp != -1) {
            switch (this.script.currentOp) {
              case 48:
                if (GameUtil.contains(i, j, 0, 0, this.game.screenWidth, this.game.screenHeight)) {
                  this.game.keySelect = true;
                }
                break;
            }
          }
          return;
        }
        if (this.subState == 2) {
          if (GameUtil.contains(i, j, 0, 302, 54, 20)) {
            this.game.keyOk = true;
          }
          if (this.rewardsPaid) {
            final int panelWidth = 176;
            final int panelHeight = 140;
            final int panelX = (this.game.screenWidth - panelWidth) / 2;
            final int panelY = (this.game.screenHeight - panelHeight) / 2;
            // Matches the continue button drawn by drawCurrentScreen at the panel's bottom.
            if (GameUtil.contains(i, j, panelX + 63, panelY + 140 - 15, 50, 14)) {
              this.game.key5 = true;
            }
            return;
          }
          if (!this.levelOver) {
            if (!this.cardSelected) {
              if (GameUtil.contains(i, j, 152, 306, 25, 14)) {
                this.game.keyDown = true;
              }
              if (GameUtil.contains(i, j, 66, 306, 25, 14)) {
                this.game.keyUp = true;
              }
              for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 3; ++row) {
                  // Cell numbers row * 3 + col + 1 match drawCellGrid's card order within a stage.
                  if (GameUtil.contains(i, j, 10 + col * 80, 50 + row * 60, 60, 55)) {
                    this.onGridClick(row * 3 + col + 1);
                  }
                }
              }
            } else if (this.variant == 0) {
              for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 3; ++row) {
                  if (GameUtil.contains(i, j, 10 + col * 65, 50 + row * 60, 55, 55)) {
                    this.onGridClick(row * 3 + col + 1);
                  }
                }
              }
            } else {
              for (int k = 0; k < this.slots.length; ++k) {
                final int col2 = k / 3;
                // Same 3x3 layout as variant 1's slots in drawCardArea, 50 px apart, with k / 3 as
                // the row.
                if (GameUtil.contains(i, j, 10 + k * 50 - col2 * 150, 52 + col2 * 50, 45, 38)) {
                  this.onGridClick(k + 1);
                }
              }
              if (GameUtil.contains(i, j, 182, 304, 51, 15) || GameUtil.contains(i, j, 177, 154, 49, 63)) {
                this.game.keySelect = true;
              }
            }
            // Touch area for the # key, which boosts the fill in variant 0 and removes the last
            // code in variant 1.
            if (GameUtil.contains(i, j, 85, 306, 80, 13)) {
              this.game.keyHash = true;
            }
          }
        }
        break;
    }
  }
}
