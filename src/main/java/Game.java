/*
 * Runs a turn-based game on a 10 by 10 board of 100 cells, where each side fields a 40-piece
 * lineup and two pieces that meet are resolved by their codes modulo 13, with special cases for
 * 11, 8, 10 and 1. Each frame, update handles the pending save, the music restart, the slide and
 * battle animations and the black transition bars. render then draws whichever screen
 * IsoGame.currentScreen names, and onKey turns key presses into menu, lineup and move actions. All
 * menus share screen 2 and are told apart by menuState. The board is drawn into backBuffer by
 * drawBoardPieces after each change and copied out by drawGameScreen, and saveRecords writes
 * nothing until initResources has read the stored records through serialize.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Settings, counters, menu state and animation state are static fields, so they belong to the
 * class; layout, cursor and match fields belong to the instance.
 */
public final class Game extends NokiaS45Game implements GameData {
  /**
   * While set, render shows only the pause box and onKey ignores every key but 14, which calls
   * resumeGame. update also stops all sound on each frame while it stays set.
   */
  protected static boolean paused;

  /**
   * Set by resumeGame and cleared by onPause. update consumes it on the next frame and restarts
   * the intro tune, but only on the menu (screen 2) or help (screen 5) screen and only while
   * soundOn is set.
   */
  protected static boolean introPending;

  /**
   * First help page, shown at scrollIndex 0; the later pages come from HELP_PAGES. drawHelpText
   * hands it to TextPager again whenever scrollIndex changes.
   */
  protected static String helpText;

  /**
   * Stays false until initResources has read both records, so saveRecords cannot replace stored
   * data with the defaults the constructor set.
   */
  protected static boolean canSave;

  /**
   * onKey sets it when the player leaves the board for the menu. The next update calls saveRecords
   * and clears it, so the write happens in frame logic rather than inside key handling.
   */
  protected static boolean saveRequested;

  /**
   * When false, drawLabels draws nothing and layoutBoard leaves the soft-key lines out of the
   * lineup prompts.
   */
  protected static boolean softKeysEnabled;

  /**
   * Among other uses, update returns early on a paused frame while this is set.
   */
  protected static boolean hintsEnabled;

  /**
   * Makes layoutMenu use fontPlain as currentFont, makes drawScores start at titleY, and makes the
   * lineup screen draw its arrows as small rectangles instead of icons.
   */
  protected static boolean useSmallFont;

  /**
   * When false, drawMenu leaves out the Options row and sizes its rows for five items, and onKey
   * moves the selection past index 2 in the direction of travel.
   */
  protected static boolean hasOptionsMenu;

  /**
   * Enables drawing the board into backBuffer. initGame clears it if the image cannot be created.
   */
  protected static boolean offscreenEnabled;

  /**
   * Screen-size flags choose one of the fixed layouts in layoutMenu and in the draw methods. In
   * layoutMenu's else-if chain the first flag tested wins. The constructor sets only largeScreen,
   * which gives the 128 by 128 layout.
   */
  protected boolean tinyScreen;

  protected boolean mediumScreen;

  protected boolean smallScreen;

  protected boolean largeScreen;

  protected boolean wideScreen;

  protected boolean narrowScreen;

  protected boolean fullScreen;

  /**
   * Read only in the 240 by 320 layout, where it raises the menu title from y 125 to 95, and in
   * drawGraveyard's last fallback, where it moves both boxes up by 16 pixels.
   */
  protected boolean compactLayout;

  /**
   * When true, the graveyard screen draws two bordered boxes instead of a picture, and
   * loadScreenImages leaves image slot 0 holding whatever it held before.
   */
  protected boolean plainBackground;

  /**
   * Shortens the blink cycle in updateBlink from 12 and 2 frames to 6 and 1.
   */
  protected boolean fastAnimation;

  /**
   * When true, a bomb battle that no miner takes calls playBomb instead of reloading and playing
   * the clip in sound slot 1.
   */
  protected boolean alternateSound;

  /**
   * Holds the board without the sliding piece. It is rebuilt by drawBoardPieces after every change
   * and copied to the screen in drawGameScreen. It stays null if initGame cannot create it, and
   * initGame then also clears offscreenEnabled.
   */
  Image backBuffer; //The back buffer is used to reduce flicker

  /**
   * Prompt panel drawn over the board during phases 0 and 1. layoutBoard computes it; menuTextX
   * sits two border widths inside the board origin.
   */
  int menuTextX, menuTextY, menuTextH, menuTextW;

  /**
   * menuLineY is the y of the first prompt line, centring menuTextTotalH (line count times plain
   * font height) inside menuTextH.
   */
  int menuLineY, menuTextTotalH;

  /**
   * Rank, 0 to 12, of the last piece removed on each side, set by resolveSelection. In each
   * graveyard, drawGraveyard outlines the first piece of the matching rank.
   */
  int lastValueA, lastValueB;

  /**
   * Board index whose opponent piece drawBoardPieces shows face up; -1 means none. A tie in
   * resolveSelection clears it, and a computer slide that starts on it moves it to the
   * destination.
   */
  int pendingSquare;

  /**
   * Percentage passed to every playSound and setVolume call; onKey changes it in steps of 10 and
   * clamps it to 0..100.
   */
  protected static int volume = 50;

  /**
   * Each time it is defaulted, read from the record or toggled it is ANDed with soundSupported, so
   * it stays false on a device without sound.
   */
  boolean soundOn; /* =false */

  /**
   * Set false in the constructor. While it is false the volume row is neither drawn nor reachable.
   */
  protected static boolean volumeSupported;

  /**
   * Like soundOn, it is ANDed with vibrationSupported whenever it is set from the device, the
   * record or a toggle.
   */
  boolean vibrateOn;

  /**
   * Stored in the settings record. winCount and lossCount change only while gameMode is 0;
   * abandoning such a game from the New Game menu also counts as a loss.
   */
  protected static int winCount;

  protected static int lossCount;

  /**
   * Highest score seen by drawResults, which only raises it.
   */
  protected static int bestScore;

  /**
   * 0 main menu, 1 sound options, 2 new game, 4 about text, 5 scores, 6 quit confirmation.
   * drawMenu and onKey switch on these values.
   */
  protected static int menuState;

  /**
   * One past the highest selection the down key can reach: 6 on the main menu, 3 on options, 2 on
   * New Game, and 0 on screens that have nothing to select.
   */
  protected static int menuItemCount = 6;

  /**
   * Index of the highlighted row. On the options menu it can be -1, which highlights nothing.
   */
  protected static int menuSelection = 1;

  /**
   * Flipped by updateBlink. Icons and arrows drawn with it alternate between two images or two
   * colours.
   */
  boolean blinkPhase; /* =true */

  /**
   * Calls left before updateBlink flips blinkPhase.
   */
  int blinkTimer;

  /**
   * 0 for a campaign and 1 for a multiplayer game, as startGame sets it. Only mode 0 changes the
   * win and loss counters, and mode 1 shows no score popup.
   */
  protected int gameMode;

  /**
   * Geometry set by layoutMenu. cellPitch separates cell origins, cellSizeA by cellSizeB is the
   * clip for one piece, and pieceSize is the column width in the small piece sheet. symbolW,
   * symbolH and symbolStride do the same for the large sheet, think1 and think2 position the two
   * thinking images, and labelY is the top of the soft-key label band.
   */
  int panelWidth, panelHeight, cellSizeA, cellSizeB, pieceSize, symbolW,
      symbolH, symbolStride, borderWidth, think1X, think1Y, think2X, think2Y,
      labelMargin, labelY;

  protected final int colorDarkGray;

  protected final int colorGray;

  protected final int colorLightGray;

  protected final int colorHighlight;

  protected final int colorYellow;

  protected final int colorNearBlack;

  /**
   * drawLabels measures label widths with this font, whatever font is current; the pause, loading
   * and result boxes also use it.
   */
  protected final Font fontBold;

  /**
   * Chosen by layoutMenu; the menus and the quit box draw with it.
   */
  protected Font currentFont;

  protected final Font fontPlain;

  /**
   * titleX and titleY anchor the menu text. phase runs 0 choosing a lineup, 1 arranging pieces, 2
   * playing, 3 game over. moveStage is 1 while a piece is picked up. setupIndex selects a row of
   * LINEUPS: the lineup screen cycles 0..12, and startGame uses 13 for mode 1.
   */
  int titleX, titleY, phase, moveStage, setupIndex;

  /**
   * flipped records whether the lineup is mirrored left to right. While allowAnyMove is false,
   * opponent pieces stay face down until phase 3.
   */
  boolean flipped, allowAnyMove;

  /**
   * Set when a game reaches play and cleared by recordResult. It decides whether record 1 is saved
   * or loaded, whether Resume is enabled, and whether New Game asks before starting.
   */
  boolean hasSavedGame;

  /**
   * Piece codes of the two pieces in the current battle. resolveSelection, playResultSound and
   * drawGameScreen all compare them by code modulo 13.
   */
  int selectedA, selectedB;

  /**
   * While true, drawGameScreen draws the battle box once no slide is running, and drawBoardPieces
   * draws the destination square of a slide instead of skipping it.
   */
  boolean showingSelection;

  /**
   * Shows the Yes/No box on the New Game menu and changes what the soft keys do there.
   */
  boolean confirmDialog;

  /**
   * Cursor cell, 0..9 each way; its index is cursorRow * 10 + cursorCol, so the start at column 0,
   * row 9 is square 90.
   */
  int cursorCol, cursorRow;

  /**
   * Cell of the piece picked up with fire; -1 when none.
   */
  int moveFromCol, moveFromRow;

  /**
   * Created by startGame or by serialize while loading; every board, tracker and turn access goes
   * through it.
   */
  MatchState matchState;

  /**
   * 0 or 1. Key 9 toggles it on the lineup screen. When it is 1, piece codes swap sides by 13
   * before drawing, and the computer moves first.
   */
  int sideFlipped; /* =0 */

  /**
   * Squares of the computer's last move, -1 when none. drawGameScreen marks them in red, and the
   * computer's slide runs between them.
   */
  int pendingFrom, pendingTo;

  /**
   * -1 while the bars close, 1 while they open, 0 when idle; onKey ignores keys while it is not 0.
   */
  protected static int transitionDir;

  /**
   * Height in pixels of each of the two black bars, one at the top and one at the bottom.
   */
  protected static int transitionOffset;

  /**
   * Screen that is loaded and shown when the closing bars meet.
   */
  protected static int transitionTarget;

  /**
   * Distance each battle piece has slid toward the centre, from 0 up to symbolW / 2.
   */
  protected static int slideOffset;

  /**
   * True from resolveSelection until a key dismisses the battle. While it is set, the end of a
   * slide plays the result sound instead of letting the computer move.
   */
  protected static boolean animating;

  /**
   * 0 no slide, 1 the computer's piece, 2 the player's piece.
   */
  protected static int animKind; /* =0 */

  /**
   * Pixels travelled so far in the current slide, from 0 to cellPitch.
   */
  protected static int animStep;

  /**
   * Start cell minus end cell on each axis; the sprite is drawn at its start minus animStep times
   * these.
   */
  protected static int animDx, animDy;

  /**
   * Pixel distance between neighbouring cell origins; squares of cellSizeA by cellSizeB sit inside
   * it.
   */
  int cellPitch;

  /**
   * Pixel position of the top-left corner of cell 0.
   */
  int boardOffsetX, boardOffsetY;

  /**
   * Help page 0..11: page 0 is helpText and the rest are HELP_PAGES[scrollIndex - 1].
   */
  int scrollIndex;

  /**
   * Page last handed to TextPager; -1 makes the next drawHelpText page the text again.
   */
  int lastScrollIndex;

  /**
   * Lines last fetched from TextPager by the quit box and the help screen.
   */
  public static String[] menuLines;

  /**
   * The colour and font fields are final, so they must be set here. The settings further down
   * override the defaults above. Pixel layout is set later by layoutMenu, which initResources calls.
   */
  public Game() {
    tinyScreen = false;
    mediumScreen = false;
    smallScreen = false;
    largeScreen = false;
    wideScreen = false;
    narrowScreen = false;
    fullScreen = false;
    compactLayout = false;
    plainBackground = true;
    fastAnimation = true;
    alternateSound = false;
    backBuffer = null;
    menuTextY = 0;
    menuTextH = 0;
    pendingSquare = -1;
    soundOn = false;
    vibrateOn = true;
    blinkPhase = true;
    colorDarkGray = rgb(72, 72, 72);
    colorGray = rgb(128, 128, 128);
    colorLightGray = rgb(192, 192, 192);
    colorHighlight = rgb(192, 192, 100);
    colorYellow = rgb(192, 192, 0);
    colorNearBlack = rgb(20, 20, 20);
    fontBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // clipX and clipY come from the superclass; layoutMenu later replaces both values.
    titleX = 25 + clipX;
    titleY = 72 + clipY;
    phase = 0;
    moveStage = 0;
    setupIndex = 0;
    flipped = false;
    allowAnyMove = false;
    hasSavedGame = false;
    selectedA = -1;
    selectedB = -1;
    showingSelection = false;
    confirmDialog = false;
    cursorCol = 0;
    // Same start as in startGame: bottom-left square 90, inside the player's rows.
    cursorRow = 9;
    moveFromCol = -1;
    moveFromRow = -1;
    sideFlipped = 0;
    cellPitch = 17;
    boardOffsetX = 3;
    boardOffsetY = 3;
    scrollIndex = 0;
    // -1 matches no scrollIndex, so the first help draw pages the text.
    lastScrollIndex = -1;
    //.Create the image resources
    images = new Image[6];
    // loadScreenImages fills slot 0 with the current screen's background, 1 and 2 with the small
    // and large piece sheets, 3 and 4 with the thinking images, and 5 with the arrows sheet.
    for (int i = 0; i < 6; i++) {
      images[i] = null;
    }
    // Sound and vibration start on only where the device supports them. A stored settings record
    // overrides this in initResources.
    vibrateOn = vibrationSupported;
    soundOn = soundSupported;
    helpText = "Game controls:|LEFT (4) to move left, RIGHT (6) to move right, UP (2) to move up, DOWN (8) to move down, and CENTER (5) to select and confirm piece movement. A selected piece is highlighted in blue. During the game press the left softkey to view the graveyard. The right softkey can be used to return to the main menu. The game is automatically saved when you return to the main menu, or exit the game from the main menu.";
    // Initialize the application requirements.
    largeScreen = true;
    plainBackground = true;
    useSmallFont = true;
    softKeysEnabled = true;
    hintsEnabled = false;
    hasOptionsMenu = true;
    // Gives the slower blink cycle of 12 and 2 frames.
    fastAnimation = false;
    alternateSound = false;
    // Keeps the volume row hidden in drawSoundOptions and unreachable in onKey.
    volumeSupported = false;
    offscreenEnabled = true;
    // Stays false until initResources finishes reading, so an early saveRecords writes nothing.
    canSave = false;
    // The counters start at zero; a settings record read later replaces them.
    initCounters();
  }

  //***********************************************************************************
  //***********************************************************************************
  //*  Initialization Methods
  //***********************************************************************************
  //***********************************************************************************
  private void initCounters() {
    // Only the counters are reset here; serialize overwrites them when the settings record loads.
    winCount = 0;
    lossCount = 0;
    bestScore = 0;
  }

  /**
   * With none of the five small-screen flags set, narrowScreen picks a 176 by 208 layout and
   * otherwise a 240 by 320 one. Any small flag selects the 128-pixel family. Once a branch has set
   * the geometry, the shared tail picks the font and derives the line height and label position
   * from it.
   */
  private void layoutMenu() {
    //.Set menu and board positions, sizes, and fonts
    if (!largeScreen && !wideScreen && !mediumScreen && !smallScreen
        && !tinyScreen) {
      //.Layouts for the bigger screens
      if (narrowScreen) {
        // 176 by 208 layout with 17-pixel cells starting 3 pixels in.
        panelWidth = 176;
        panelHeight = 208;
        titleX = 30 + clipX;
        titleY = 55 + clipY;
        cellPitch = 17;
        boardOffsetX = 3;
        boardOffsetY = 3;
        cellSizeA = 17;
        cellSizeB = 17;
        pieceSize = 17;
        symbolW = 22;
        symbolH = 22;
        symbolStride = 24;
        borderWidth = 2;
        IsoGame.lineHeight = 16;
        currentFont = fontBold;
        think1X = 74;
        think1Y = 84;
        think2X = 48;
        think2Y = 76;
      } else {
        // 240 by 320 layout: 22-pixel cells, with the board starting 47 pixels down to leave room
        // above it.
        panelWidth = 240;
        panelHeight = 320;
        if (compactLayout) {
          titleX = 35;
          titleY = 95;
        } else {
          titleX = 35;
          titleY = 125;
        }
        cellPitch = 22;
        boardOffsetX = 10;
        boardOffsetY = 47;
        cellSizeA = 22;
        cellSizeB = 22;
        pieceSize = 22;
        symbolW = 24;
        symbolH = 24;
        symbolStride = 24;
        borderWidth = 2;
        currentFont = fontBold;
        think1X = 89;
        think1Y = 150;
        think2X = 68;
        think2Y = 138;
      }
    } else {
      //.Layouts for the small screens
      titleX = 32 + clipX;
      titleY = 35 + clipY;
      // Panel sizes for the 128-wide family. smallScreen and tinyScreen also replace the title y
      // with a fixed value that ignores clipY.
      if (largeScreen) {
        panelWidth = 128;
        panelHeight = 128;
      } else if (wideScreen) {
        panelWidth = 128;
        panelHeight = 160;
      } else if (mediumScreen) {
        panelWidth = 130;
        panelHeight = 130;
      } else if (smallScreen) {
        panelWidth = 132;
        panelHeight = 176;
        titleY = 50;
      } else if (tinyScreen) {
        panelWidth = 128;
        panelHeight = 112;
        titleY = 5;
      }
      // With 12-pixel cells and the default 4-pixel offset, column origins run 4, 16, … 112, so
      // the board spans x 4 to 124 on a 128-pixel panel.
      cellPitch = 12;
      if (mediumScreen) {
        boardOffsetX = 4;
        boardOffsetY = 5;
      } else if (smallScreen) {
        boardOffsetX = 1;
        boardOffsetY = 18;
        cellPitch = 13;
      } else if (tinyScreen) {
        cellPitch = 11;
        boardOffsetX = 9;
        boardOffsetY = 0;
      } else {
        boardOffsetX = 4;
        boardOffsetY = 4;
      }
      // The clip size equals the pitch in every small layout, so neighbouring pieces touch without
      // a gap.
      if (smallScreen) {
        cellSizeA = 13;
        cellSizeB = 13;
        pieceSize = 13;
      } else if (tinyScreen) {
        cellSizeA = 11;
        cellSizeB = 11;
        pieceSize = 11;
      } else {
        cellSizeA = 12;
        cellSizeB = 12;
        pieceSize = 12;
      }
      // The large symbol sheet uses 16-pixel symbols every 17 pixels in all small layouts.
      symbolW = 16;
      symbolH = 16;
      symbolStride = 17;
      borderWidth = 2;
      IsoGame.lineHeight = 12;
      currentFont = fontBold;
      think1X = 45;
      think2X = 32;
      if (smallScreen) {
        think1Y = 75;
        think2Y = 70;
      } else if (tinyScreen) {
        think1Y = 52;
        think2Y = 43;
      } else {
        think1Y = 59;
        think2Y = 54;
      }
    }
    // useSmallFont overrides the bold font each branch chose.
    if (useSmallFont) {
      currentFont = fontPlain;
    }
    // Replaces the fixed line heights set above with the real font height plus one pixel.
    IsoGame.lineHeight = currentFont.getHeight() + 1;
    labelMargin = 2;
    // Soft-key labels sit in the last font-height band at the bottom of the screen.
    labelY = IsoGame.screenHeight - currentFont.getHeight();
  }

  /**
   * Discards any previous match and builds a new one. Mode 0 starts at the lineup choice with
   * lineup 0; mode 1 goes straight to arranging with lineup 13. phase and setupIndex are set
   * before layoutBoard, which picks the prompt by phase, and before applySetup, which copies the
   * chosen lineup.
   */
  protected final void startGame(int mode) {
    pendingSquare = -1;
    super.stopSound(0);
    showingSelection = false;
    animating = false;
    //.Reset game variables
    if (matchState != null) {
      //.Reset the previous instance
      matchState = null;
      // The old match is dropped and collection requested before the new one is allocated, so both
      // never need to fit in memory at once.
      System.gc();
    }
    switch (mode) {
      case 0:
        phase = 0;
        setupIndex = 0;
        matchState = new MatchState(this, false);
        break;
      case 1:
        phase = 1;
        setupIndex = 13;
        matchState = new MatchState(this, true);
        break;
    }
    // Rebuilds the prompt panel text for the phase chosen above.
    layoutBoard();
    gameMode = mode;
    moveStage = 0;
    flipped = false;
    cursorCol = 0;
    cursorRow = 9;
    moveFromCol = -1;
    moveFromRow = -1;
    sideFlipped = 0;
    pendingFrom = -1;
    pendingTo = -1;
    // Copies the lineup unmirrored, in step with flipped being reset to false just above.
    applySetup(setupIndex, false);
  }

  /**
   * Counts down blinkTimer, and at zero flips blinkPhase and reloads the timer. In the slow
   * setting, a call that flips to false loads 12, so false lasts 13 calls; the flip back to true
   * loads 2, so true lasts 3 calls. It advances only when a draw method calls it, so the rate
   * follows the frame rate.
   */
  protected final void updateBlink() {
    if (blinkTimer == 0) {
      if (blinkPhase) {
        blinkTimer = fastAnimation ? 6 : 12;
        blinkPhase = false;
      } else {
        blinkTimer = fastAnimation ? 1 : 2;
        blinkPhase = true;
      }
    } else {
      blinkTimer--;
    }
  }

  /**
   * Draws one icon from the arrows sheet in slot 5: 0 up, 1 down, 2 left, 3 right. blink selects
   * the alternate cell of the same icon, for example the down icon at source x 0 instead of 8. An
   * unknown icon gets a zero-sized region.
   */
  protected final void drawSoftKeyIcon(int icon, int x, int y, boolean blink) {
    int srcX;
    int srcY;
    int w, h;
    switch (icon) {
      case 0:
        srcX = blink ? 16 : 24;
        srcY = 0;
        w = 8;
        h = 9;
        break;
      case 1:
        srcX = blink ? 0 : 8;
        srcY = 0;
        w = 8;
        h = 9;
        break;
      case 2:
        srcX = blink ? 16 : 0;
        srcY = 9;
        w = 16;
        h = 8;
        break;
      case 3:
        srcX = blink ? 16 : 0;
        srcY = 17;
        w = 16;
        h = 8;
        break;
      default:
        srcX = 0;
        srcY = 0;
        w = 0;
        h = 0;
    }
    // Drawing errors are swallowed, so a missing arrows image simply leaves no icon.
    try {
      IsoGame.drawImageRegion(x, y, srcX, srcY, w, h, 5);
    } catch (Exception err) {
    }
  }

  /**
   * Returns the user interface string with the given index.
   * 
   * @param index the index of the string to return
   * @return the string
   */
  protected final String getString(int index) {
    final String[] STRINGS = { /* Index 0-9 */"Loading...", "Press any key",
      "Next", "Back", "Select", "Start", "Pause", "Resume Game", "New Game",
      "Exit",

      /* Index 10-19 */"Sound:", "On", "Off", "Campaign", "Instructions",
      "About", "Flip", "Use", "select lineup", "switch your pieces",

      /* Index 20-29 */"to finish lineup", "Ready", "Menu", "Yard",
      "9 = Switch color", "Current game will be lost.", "Continue?", "No",
      "Yes", "Congratulations!",

      /* Index 30-39 */"You won the game.", "Sorry!", "You lost the game.",
      "New Duel", "Score", "Options", "New Battle",

      "Multiplayer", "View board", "buttons" };
    // The array is rebuilt on every call; an index outside 0..39 throws
    // ArrayIndexOutOfBoundsException.
    return STRINGS[index];
  }

  /**
   * Lays out the screen first, then reads the settings record and, only if it reports a saved
   * game, the game record. Saving is then enabled and the three sound effects are loaded.
   */
  protected final void initResources() {
    layoutMenu();
    // A settings record that cannot be read falls back to defaults and writes a fresh settings
    // record at once.
    try {
      super.loadRecordStrict(0);
    } catch (Exception err) {
      IsoGame.savedSetting = 0;
      soundOn = soundSupported;
      hasSavedGame = false;
      super.saveRecord(0);
    }
    // hasSavedGame has just come from record 0, so record 1 is read only when a saved game was
    // recorded.
    if (hasSavedGame) {
      super.loadRecord(1);
    }
    // Saving is enabled only after both records are read, so saveRecords cannot write defaults over
    // stored data during loading.
    canSave = true;
    // Slot 0 is kept for the music that loadScreenImages loads per screen; slots 1 to 3 hold the
    // bomb, win and lose effects that playResultSound plays.
    if (soundSupported) {
      super.initSounds(4); //.Allocate four sound slots
      super.loadSound("bomb", 1);
      super.loadSound("winpiece", 2);
      super.loadSound("losepiece", 3);
    }
  }

  /**
   * Writes the 40 codes of LINEUPS[index] into cells 60..99, which are rows 6 to 9. It does not
   * redraw; each caller redraws the back buffer itself.
   */
  final void applySetup(int index, boolean swapHorizontal) {
    //.Copy the chosen lineup into the player's four rows, mirrored
    //.horizontally if requested
    if (!swapHorizontal) {
      // Straight copy: lineup entry i goes to cell 60 + i.
      for (int i = 0; i < 40; i++) {
        matchState.board.cells[i + 60] = LINEUPS[index][i];
      }
    } else {
      // Mirrors within each row of ten: entry 10 * (i / 10) + 9 - i % 10 lands at i, so i = 0
      // takes entry 9 and i = 13 takes entry 16.
      for (int i = 0; i < 40; i++) {
        matchState.board.cells[i + 60] = LINEUPS[index][10 * (i / 10) + 9
            - Math.abs(i % 10)];
      }
    }
  }

  /**
   * Blocks the calling thread for one second, shows the splash for three more, then starts the
   * bars toward the menu. Resume is highlighted when a saved game exists.
   */
  protected final void initGame() {
    //.Show the splash screen, then move on to the main menu
    try {
      Thread.sleep(1000);
    } catch (Exception err) {
    }
    // The splash is loaded and shown directly, with no transition.
    loadScreenImages(1); // Splash screen
    IsoGame.setScreen(1); // Splash screen
    repaint2();
    try {
      Thread.sleep(3000);
    } catch (Exception err) {
    }
    //.All set - Setup application menu and such
    menuSelection = hasSavedGame ? 0 : 1;
    // The back buffer below is created only after this transition starts, which is why draw paths
    // check backBuffer as well as offscreenEnabled.
    setTransition(2); // Menu
    // On failure offscreenEnabled is cleared, and drawGameScreen then draws the board straight to
    // the screen.
    if (offscreenEnabled) {
      try {
        backBuffer = Image.createImage(IsoGame.screenWidth, IsoGame.screenHeight);
      } catch (Exception err) {
        offscreenEnabled = false;
      }
    }
  }

  /**
   * Loads the images and music for a screen just before it becomes current. update calls it
   * when the transition bars meet. Slots 1 and 2 (the piece sheets) are loaded once and kept; slot
   * 0 is replaced for each screen.
   */
  protected final void loadScreenImages(int screen) {
    switch (screen) {
      case 1: // Splash screen
        if (soundSupported) {
          // Every screen with music stops all sound and reloads its tune into slot 0, so the
          // previous screen's music does not carry over.
          super.stopSound(-1);
          super.loadSound("intro", 0);
        }
        images[0] = IsoGame.loadImage("splash");
        images[3] = IsoGame.loadImage("think1");
        images[4] = IsoGame.loadImage("think2");
        images[5] = IsoGame.loadImage("arrows");
        break;
      case 2: // Main menu
        if (soundSupported) {
          super.stopSound(-1);
          super.loadSound("intro", 0);
        }
        images[0] = IsoGame.loadImage("menu");
        if (hintsEnabled) {
          getString(4); /* SELECT */
        }
        if (hintsEnabled) {
          getString(9); /* EXIT */
        }
        // The tune is loaded either way but started only with sound on and the game not paused; it
        // is played with first argument -1, while battle effects use 1.
        if (!soundOn || !soundSupported || paused) {
          break;
        }
        super.playSound(-1, 0, volume);
        break;
      case 3: // Main board
        if (soundSupported) {
          super.stopSound(-1);
        }
        images[0] = IsoGame.loadImage("board");
        // Piece sheets are loaded on first use and then kept across screens.
        if (images[1] == null) {
          images[1] = IsoGame.loadImage("pieces_17");
        }
        if (images[2] == null) {
          images[2] = IsoGame.loadImage("pieces_24");
        }
        if (hintsEnabled) {
          switch (phase) {
            case 0: // Choosing a lineup
              getString(21); /* READY */
              getString(16); /* FLIP */
              break;
            case 1: // Arranging pieces
              getString(21); /* READY */
              break;
            case 2: // Playing
              getString(23); /* YARD */
              getString(22); /* MENU */
              break;
            case 3: // Game over
              getString(23); /* YARD */
              break;
          }
        }
        // The back buffer is rebuilt here because drawBoardPieces paints slot 0 as its background,
        // and slot 0 has just become the board picture.
        if (offscreenEnabled && backBuffer != null) {
          try {
            drawBoardPieces(backBuffer.getGraphics(), 0);
          } catch (Exception err) {
          }
        }
        break;
      case 4: // Graveyard
        // With plainBackground, slot 0 keeps its previous image; drawGraveyard draws boxes
        // instead, and a pause on this screen shows the kept image.
        if (!plainBackground) {
          images[0] = IsoGame.loadImage("graveyard");
        }
        if (images[1] == null) {
          images[1] = IsoGame.loadImage("pieces_17");
        }
        if (hintsEnabled) {
          getString(3); /* BACK */
        }
        break;
      case 5: // Help
        if (soundSupported) {
          super.stopSound(-1);
          super.loadSound("intro", 0);
        }
        images[0] = IsoGame.loadImage("board");
        if (images[2] == null) {
          images[2] = IsoGame.loadImage("pieces_24");
        }
        if (hintsEnabled) {
          getString(22); /* MENU */
        }
        if (!soundOn || !soundSupported || paused) {
          break;
        }
        super.playSound(-1, 0, volume);
        break;
      // Victory and defeat only load their tune; recordResult plays it once after calling here.
      case 7: // Victory
        if (soundSupported) {
          super.stopSound(-1);
          super.loadSound("victory", 0);
        }
        images[0] = IsoGame.loadImage("victory");
        break;
      case 8: // Defeat
        if (soundSupported) {
          super.stopSound(-1);
          super.loadSound("defeat", 0);
        }
        images[0] = IsoGame.loadImage("defeat");
        break;
    }
  }

  /**
   * Also clears introPending, so a resume requested earlier cannot restart the music while paused.
   */
  protected final void onPause() {
    //.Called when the game is paused
    paused = true;
    introPending = false;
  }

  protected final void resumeGame() {
    paused = false;
    // The menu or help music restarts on the next update.
    introPending = true;
  }

  /**
   * One routine serves both directions: input reads and output writes the same fields in the same
   * order, so any change to one side must be mirrored on the other or every later field shifts.
   * Any exception is swallowed and stops at the failing field; fields not yet reached keep the
   * values they had.
   */
  protected final void serialize(int which, DataInputStream input,
      DataOutputStream output) {
    //.Reads from the input stream or writes to the output stream either
    //.the settings (which == 0) or the saved game (which == 1).
    try {
      // Settings record: three booleans of one byte each and five ints of four bytes each, 23
      // bytes in all.
      if (which == 0) {
        //.Read or write the application settings
        if (input != null) {
          // A stored true reads back false when the device has no sound.
          soundOn = input.readBoolean() && soundSupported;
          IsoGame.savedSetting = input.readInt();
          hasSavedGame = input.readBoolean();
          lossCount = input.readInt();
          winCount = input.readInt();
          bestScore = input.readInt();
          volume = input.readInt();
          vibrateOn = input.readBoolean() && vibrationSupported;
        } else if (output != null) {
          output.writeBoolean(soundOn);
          output.writeInt(IsoGame.savedSetting);
          output.writeBoolean(hasSavedGame);
          output.writeInt(lossCount);
          output.writeInt(winCount);
          output.writeInt(bestScore);
          output.writeInt(volume);
          output.writeBoolean(vibrateOn);
        }
      }
      // Game record: 13 ints and one boolean (53 bytes), six board counters (24), two 40-entry
      // graveyards (320), 100 cells of int plus boolean (500) and 100 tracker entries of five ints
      // and a boolean (2100), 2997 bytes in all.
      if (which == 1) {
        if (input != null) {
          // The previous match is dropped before a fresh one is allocated and then filled field by
          // field.
          if (matchState != null) {
            matchState = null;
            System.gc();
          }
          matchState = new MatchState(this, false);
          matchState.status = input.readInt();
          matchState.turn = input.readInt();
          gameMode = input.readInt();
          phase = input.readInt();
          moveStage = input.readInt();
          setupIndex = input.readInt();
          flipped = input.readBoolean();
          cursorCol = input.readInt();
          cursorRow = input.readInt();
          moveFromCol = input.readInt();
          moveFromRow = input.readInt();
          sideFlipped = input.readInt();
          pendingFrom = input.readInt();
          pendingTo = input.readInt();
          // Board
          matchState.board.moveCount = input.readInt();
          // Board counters are read in the order the writer below emits them.
          matchState.board.lastFrom = input.readInt();
          matchState.board.lastTo = input.readInt();
          matchState.board.repeatCount = input.readInt();
          matchState.board.firstGraveyardCount = input.readInt();
          matchState.board.secondGraveyardCount = input.readInt();
          for (int i = 0; i < 40; i++) {
            matchState.board.firstGraveyard[i] = input.readInt();
          }
          for (int i = 0; i < 40; i++) {
            matchState.board.secondGraveyard[i] = input.readInt();
          }
          for (int i = 0; i < 100; i++) {
            matchState.board.cells[i] = input.readInt();
            matchState.board.known[i] = input.readBoolean();
          }
          // setTurn is applied only after every cell has been loaded.
          matchState.board.setTurn(matchState.turn);
          // Tracker entries
          for (int i = 0; i < 100; i++) {
            // Each of the 100 tracker entries takes six values, in the same order as on the write
            // side.
            matchState.tracker.entries[i].square = input.readInt();
            matchState.tracker.entries[i].revealed = input.readBoolean();
            matchState.tracker.entries[i].piece = input.readInt();
            matchState.tracker.entries[i].lastSquare = input.readInt();
            matchState.tracker.entries[i].moveCount = input.readInt();
            matchState.tracker.entries[i].score = input.readInt();
          }
        } else if (output != null) {
          // Writing needs a live matchState. saveRecords asks for record 1 only while hasSavedGame
          // is set, and that flag is first set when a game reaches play.
          output.writeInt(matchState.status);
          output.writeInt(matchState.turn);
          output.writeInt(gameMode);
          output.writeInt(phase);
          output.writeInt(moveStage);
          output.writeInt(setupIndex);
          output.writeBoolean(flipped);
          output.writeInt(cursorCol);
          output.writeInt(cursorRow);
          output.writeInt(moveFromCol);
          output.writeInt(moveFromRow);
          output.writeInt(sideFlipped);
          output.writeInt(pendingFrom);
          output.writeInt(pendingTo);
          // Board
          output.writeInt(matchState.board.moveCount);
          output.writeInt(matchState.board.lastFrom);
          output.writeInt(matchState.board.lastTo);
          output.writeInt(matchState.board.repeatCount);
          output.writeInt(matchState.board.firstGraveyardCount);
          output.writeInt(matchState.board.secondGraveyardCount);
          for (int i = 0; i < 40; i++) {
            output.writeInt(matchState.board.firstGraveyard[i]);
          }
          for (int i = 0; i < 40; i++) {
            output.writeInt(matchState.board.secondGraveyard[i]);
          }
          for (int i = 0; i < 100; i++) {
            output.writeInt(matchState.board.cells[i]);
            output.writeBoolean(matchState.board.known[i]);
          }
          // Tracker entries
          for (int i = 0; i < 100; i++) {
            output.writeInt(matchState.tracker.entries[i].square);
            output.writeBoolean(matchState.tracker.entries[i].revealed);
            output.writeInt(matchState.tracker.entries[i].piece);
            output.writeInt(matchState.tracker.entries[i].lastSquare);
            output.writeInt(matchState.tracker.entries[i].moveCount);
            output.writeInt(matchState.tracker.entries[i].score);
          }
        }
      }
    } catch (Exception err) {
    }
  }

  /**
   * While paused, only the pause box is drawn. Otherwise the current screen is drawn, and the
   * transition bars and loading box are painted on top of it.
   */
  protected final void render() {
    //.Draw the current screen
    if (paused) {
      drawPausedScreen();
      return;
    }
    switch (IsoGame.currentScreen) {
      case 1:
        // The splash clears to a fixed colour first, so a missing splash image still leaves a
        // clean screen.
        IsoGame.clearScreen(16777215);
        if (images[0] != null) {
          IsoGame.drawAnchoredImage(0, 0, 0, 0);
        }
        break;
      case 2:
        drawMenu();
        break;
      case 3:
        drawGameScreen();
        break;
      case 4:
        drawGraveyard();
        break;
      case 5:
        drawHelpText();
        break;
      case 7:
        drawResults();
        break;
      case 8:
        drawResults();
        break;
      default:
        // Unlisted screens centre the slot 0 image when the screen is taller than the image, and
        // otherwise draw it from the top-left corner.
        if (images[0] != null) {
          IsoGame.clearScreen(16777215);
          if (IsoGame.screenHeight > images[0].getHeight()) {
            IsoGame.drawAnchoredImage(IsoGame.screenWidth >> 1, IsoGame.screenHeight >> 1, 0,
                Graphics.HCENTER | Graphics.VCENTER);
          } else {
            IsoGame.drawAnchoredImage(0, 0, 0, 0);
          }
        }
        break;
    }
    //.Draw the transition effect
    if (transitionDir != 0) {
      // Two bars of transitionOffset pixels close in from the top and bottom edges.
      try {
        IsoGame.graphics.setColor(0, 0, 0);
        IsoGame.graphics.fillRect(0, 0, IsoGame.screenWidth, transitionOffset);
        IsoGame.graphics.fillRect(0, IsoGame.screenHeight - transitionOffset, IsoGame.screenWidth,
            transitionOffset);
      } catch (Exception err) {
      }
      // The loading box shows only while the bars close, which covers the frames in which update
      // loads the next screen synchronously.
      if (transitionDir < 0) {
        //.Display a small loading message (because of synchronous loads)
        try {
          IsoGame.graphics.setColor(0, 0, 0);
          // Shift binds looser than subtraction, so this is ((screenWidth - textWidth) >> 1) - 10,
          // a box with 10 pixels of padding around the centred text.
          IsoGame.graphics.fillRect((IsoGame.screenWidth - fontBold.stringWidth("Loading...") >> 1)
                  - 10, (IsoGame.screenHeight >> 1) - 10, fontBold.stringWidth("Loading...") + 20,
              fontBold.getHeight() + 20);
          IsoGame.graphics.setColor(colorYellow);
          //.Use width and height instead of x2 and y2
          IsoGame.graphics.drawRect((IsoGame.screenWidth - fontBold.stringWidth("Loading...") >> 1)
                  - 10 + 2, (IsoGame.screenHeight >> 1) - 10 + 2,
              fontBold.stringWidth("Loading...") + 20 - 4 - 1,
              fontBold.getHeight() + 20 - 4 - 1);
          IsoGame.graphics.setFont(fontBold);
        } catch (Exception err) {
        }
        IsoGame.drawCenteredText("Loading...", 0, IsoGame.screenHeight >> 1, IsoGame.screenWidth, 16777215, false);
      }
    }
  }

  /**
   * Lays out two boxes, topA for the first graveyard and topB for the second, whose positions
   * depend on the screen flags. Dead pieces go ten to a row, up to four rows, using the board's
   * cell pitch and offsets. Errors are swallowed.
   */
  protected final void drawGraveyard() {
    //.Draw the graveyard screen
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      IsoGame.clearScreen(colorDarkGray);
      int offsetX = 0;
      int topA;
      int topB;
      // In the 128 by 128 layout the two boxes start at y 0 and 62.
      if (largeScreen) {
        topA = 0;
        topB = 62;
      } else if (tinyScreen) {
        offsetX = 0;
        topA = 0;
        topB = 56;
      } else if (mediumScreen) {
        offsetX = 1;
        topA = 0;
        topB = 60;
      } else if (smallScreen) {
        offsetX = 0;
        topA = fontBold.getHeight();
        topB = topA + 72;
        IsoGame.graphics.setFont(fontBold);
        IsoGame.drawCenteredText("Graveyard", 0, 0, panelWidth, colorYellow, true);
      } else if (wideScreen) {
        topA = fontBold.getHeight();
        topB = topA + 62;
        IsoGame.graphics.setFont(fontBold);
        IsoGame.drawCenteredText("Graveyard", 0, 0, panelWidth, colorYellow, true);
      } else if (narrowScreen) {
        topA = 34;
        topB = 116;
      } else if (compactLayout) {
        topA = 40 - boardOffsetY;
        topB = 185 - boardOffsetY;
      } else {
        topA = 56 - boardOffsetY;
        topB = 201 - boardOffsetY;
      }
      if (!plainBackground) {
        //.Draw the graveyard background image
        IsoGame.drawImage(0, 0, 0);
      } else {
        //.Draw a border around the two graveyard areas
        int borderX;
        int borderW;
        int borderH;
        // Box size covers four rows of ten cells. In the 128 by 128 layout, borderW is 10 * 12 + 4
        // - 1 = 123 and borderH is 4 * 12 + 4 + 1 = 53.
        if (smallScreen) {
          borderX = 0;
          borderW = panelWidth - 1;
          borderH = (cellSizeB << 2) + 8 + 1;
        } else {
          borderH = tinyScreen ? (cellSizeB << 2) + 5 : (cellSizeB << 2)
              + ((boardOffsetY - 2) << 1) + 1;
          borderX = offsetX + 2;
          borderW = (cellSizeA << 3) + (cellSizeA << 1)
              + ((boardOffsetX - 2) << 1) - 1;
        }
        IsoGame.graphics.setColor(0, 0, 0);
        IsoGame.graphics.fillRect(borderX - 1, topA, borderW + 3, borderH + 3);
        IsoGame.graphics.fillRect(borderX - 1, topB, borderW + 3, borderH + 3);
        IsoGame.graphics.setColor(colorYellow);
        IsoGame.graphics.drawRect(borderX, topA + 1, borderW, borderH);
        IsoGame.graphics.drawRect(borderX, topB + 1, borderW, borderH);
      }
      boolean highlighted = false;
      //.Draw the pieces of the first graveyard
      for (int i = 0; i < matchState.board.firstGraveyardCount; i++) {
        // The first graveyard uses sheet row sideFlipped and the second the other row, so each
        // shows its own side's colour.
        int value = matchState.board.firstGraveyard[i];
        int isTop = sideFlipped;
        int py;
        // Piece i goes to column i % 10 and row i / 10. In the 128 by 128 layout, piece 13 lands
        // at x 3 * 12 + 4 = 40 and y 12 + 4 = 16.
        if (!smallScreen && !tinyScreen) {
          py = topA + (i / 10) * cellPitch + boardOffsetY;
        } else {
          py = topA + (i / 10) * cellPitch + 4;
        }
        // The source x of pieceSize times the code selects that piece's column in the small sheet.
        IsoGame.drawImageRegion(offsetX + (i % 10) * cellPitch + boardOffsetX, py, pieceSize
            * value, isTop * cellSizeB, cellSizeA, cellSizeB, 1);
        // highlighted limits the outline to the first piece of the matching rank, even when
        // several pieces of that rank lie dead.
        if (!highlighted
            && ((isTop == 1 && lastValueB == value) || (isTop == 0 && lastValueA == value))) {
          highlighted = true;
          IsoGame.graphics.setColor(colorYellow);
          IsoGame.graphics.drawRect(offsetX + (i % 10) * cellPitch + boardOffsetX - 1,
              py - 1, cellSizeA + 1, cellSizeB + 1);
        }
      }
      highlighted = false;
      //.Draw the pieces of the second graveyard
      for (int i = 0; i < matchState.board.secondGraveyardCount; i++) {
        int value = matchState.board.secondGraveyard[i];
        // The second graveyard always uses the opposite sheet row from the first.
        int isTop = sideFlipped == 0 ? 1 : 0;
        int py;
        if (!smallScreen && !tinyScreen) {
          py = topB + (i / 10) * cellPitch + boardOffsetY;
        } else {
          py = topB + (i / 10) * cellPitch + 4;
        }
        IsoGame.drawImageRegion(offsetX + (i % 10) * cellPitch + boardOffsetX, py, pieceSize
            * value, isTop * cellSizeB, cellSizeA, cellSizeB, 1);
        if (!highlighted
            && ((isTop == 1 && lastValueB == value) || (isTop == 0 && lastValueA == value))) {
          highlighted = true;
          IsoGame.graphics.setColor(colorYellow);
          IsoGame.graphics.drawRect(offsetX + (i % 10) * cellPitch + boardOffsetX - 1,
              py - 1, cellSizeA + 1, cellSizeB + 1);
        }
      }
      drawLabels(null, getString(3), colorYellow); /* BACK */
    } catch (Exception err) {
    }
  }

  /**
   * Starts closing the bars toward targetScreen. The screen changes in update when the bars
   * meet. onKey ignores keys until the bars have opened again.
   */
  public final void setTransition(int targetScreen) {
    transitionDir = -1;
    transitionTarget = targetScreen;
    transitionOffset = 0;
  }

  /**
   * Picks the loser by comparing codes modulo 13; the lower number wins. For example, selectedA 5
   * against selectedB 16 (rank 3) makes selectedA the loser. Equal ranks leave winner and loser
   * both as selectedA, which is treated as a tie. It then records the loser's rank for the
   * graveyard highlight and chooses which square to show face up.
   */
  public final void resolveSelection() {
    //.Work out which piece of the battle is removed
    showingSelection = true;
    slideOffset = 0;
    animating = true;
    int pieceA = selectedA % 13;
    int pieceB = selectedB % 13;
    int loser = pieceA < pieceB ? selectedB : selectedA;
    int winner = pieceA > pieceB ? selectedB : selectedA;
    //.Special case: bombs (11), which only a miner (8) survives
    if (pieceA == 11 || pieceB == 11) {
      // Against a bomb, the other piece loses unless it is a miner; a miner wins and the bomb is
      // the loser.
      if (pieceA != 8 && pieceB != 8) {
        loser = pieceA == 11 ? selectedB : selectedA;
        winner = pieceA == 11 ? selectedA : selectedB;
      } else {
        winner = pieceA == 8 ? selectedA : selectedB;
        loser = pieceA == 11 ? selectedA : selectedB;
      }
    }
    //.Special case: the spy kills the Marshal
    if (pieceA == 10 && pieceB == 1) {
      // This check comes after the bomb rule, and only the spy as selectedA against the marshal as
      // selectedB reverses the result.
      winner = selectedA;
      loser = selectedB;
    }
    // Codes above 13 belong to one side; sideFlipped swaps which side that is.
    int owner = loser > 13 ? 0 : 1;
    if (sideFlipped == 1) {
      owner = 1 - owner;
    }
    // On turn 2 the square to reveal is the computer's destination; otherwise it is the cursor
    // square.
    if (matchState.turn == 2) {
      pendingSquare = pendingTo;
    } else {
      pendingSquare = cursorCol + (cursorRow * 10);
    }
    //.In the case of a tie, both pieces are removed
    if (winner == loser) {
      // A tie records the same rank for both sides and reveals no square.
      lastValueB = (loser % 13);
      lastValueA = lastValueB;
      pendingSquare = -1;
    } else if (owner == 0) {
      lastValueA = (loser % 13);
    } else {
      lastValueB = (loser % 13);
    }
  }

  /**
   * Chooses one sound for the battle between selectedA and selectedB. win follows the same rank
   * rule as resolveSelection and is inverted on turn 2, and a tie never counts as a win. Each
   * effect is reloaded into its slot after all sound stops, then played with first argument 1.
   */
  public final void playResultSound() {
    int pieceA = selectedA % 13;
    int pieceB = selectedB % 13;
    boolean win = (pieceA < pieceB)
        || ((pieceA == 10) && (pieceB == 1));
    // Turn 2 inverts the outcome, so the sound follows the player's point of view.
    if (matchState.turn == 2) {
      win = !win;
    }
    if (pieceA == pieceB) {
      win = false;
    }
    // Battles that involve code 12 play no sound.
    if (soundSupported && soundOn && pieceA != 12 && pieceB != 12) {
      // Bomb battles ignore win: a miner's success sounds as a loss on turn 2 and as a win
      // otherwise, and any other bomb hit plays the bomb sound.
      if (pieceA == 11 || pieceB == 11) {
        if (pieceA == 8 || pieceB == 8) {
          if (matchState.turn == 2) {
            super.stopSound(-1);
            super.loadSound("losepiece", 3);
            super.playSound(1, 3, volume);
          } else {
            super.stopSound(-1);
            super.loadSound("winpiece", 2);
            super.playSound(1, 2, volume);
          }
        } else if (alternateSound) {
          super.playBomb(volume);
        } else {
          super.stopSound(-1);
          super.loadSound("bomb", 1);
          super.playSound(1, 1, volume);
        }
      } else if (win) {
        super.stopSound(-1);
        super.loadSound("winpiece", 2);
        super.playSound(1, 2, volume);
      } else {
        super.stopSound(-1);
        super.loadSound("losepiece", 3);
        super.playSound(1, 3, volume);
      }
    }
  }

  /**
   * Starts a slide of one piece over animStep 0..cellPitch pixels. With byComputer, the computer's
   * piece moves from pendingFrom to pendingTo; otherwise the player's piece moves from moveFrom to
   * the cursor. Offsets are start minus end in cells: moving from square 34 to 44 gives animDx 0
   * and animDy -1, so the sprite moves down one cell.
   */
  public final void startMoveAnimation(boolean byComputer) {
    // animKind 1 marks the computer's slide and 2 the player's; update advances either kind the
    // same way.
    animKind = byComputer ? 1 : 2;
    if (byComputer) {
      // If the computer moves the piece currently shown face up, the reveal follows it to the new
      // square.
      if (pendingFrom == pendingSquare) {
        pendingSquare = pendingTo;
      }
      animDx = (pendingFrom % 10) - (pendingTo % 10);
      animDy = (pendingFrom / 10) - (pendingTo / 10);
    } else {
      // A player move clears any face-up opponent piece.
      pendingSquare = -1;
      animDx = moveFromCol - cursorCol;
      animDy = moveFromRow - cursorRow;
    }
    animStep = 0;
    // The back buffer is rebuilt now so the moving piece is left out of its destination square
    // while the sprite slides.
    if (offscreenEnabled) {
      try {
        drawBoardPieces(backBuffer.getGraphics(), 0);
      } catch (Exception err) {
      }
    }
  }

  /**
   * leftLabel goes bottom-left and rightLabel bottom-right; either may be null. Each label is drawn
   * twice: first in black, 1 px down and right as a shadow, then in labelColor. Nothing is drawn
   * when soft keys are disabled.
   */
  protected final void drawLabels(String leftLabel, String rightLabel,
      int labelColor) {
    if (!softKeysEnabled) {
      return;
    }
    if (leftLabel != null) {
      IsoGame.drawText(leftLabel, labelMargin + 1, labelY + 1, 0);
      IsoGame.drawText(leftLabel, labelMargin, labelY, labelColor);
    }
    if (rightLabel != null) {
      // The right label is placed using fontBold's width, whatever font is current.
      IsoGame.drawText(rightLabel,
          IsoGame.screenWidth - fontBold.stringWidth(rightLabel) - labelMargin + 1,
          labelY + 1, 0);
      IsoGame.drawText(rightLabel,
          IsoGame.screenWidth - fontBold.stringWidth(rightLabel) - labelMargin, labelY,
          labelColor);
    }
  }

  /**
   * Redraws the current background under a three-line box. The only way out is the left soft key
   * (key 14) in onKey.
   */
  protected final void drawPausedScreen() {
    //.Redraw the current background with a pause box on top
    final String[] text = { "Paused.", "Press left softkey",
        "to continue..." };
    // Box height is three text lines plus 20 pixels of padding.
    int boxH = (fontBold.getHeight() << 1) + fontBold.getHeight() + 20;
    int boxW = fontBold.stringWidth(text[1]);
    // Shift binds looser than subtraction, so boxY is (screenHeight - 3 * fontHeight) >> 1. With a
    // 12-pixel font on a 128-pixel screen that is 46, and the box covers y 36 to 92.
    int boxY = IsoGame.screenHeight - (fontBold.getHeight() << 1) - fontBold.getHeight() >> 1;
    try {
      // drawImage throws on a missing slot 0 image, and the handler falls back to a cleared
      // screen.
      IsoGame.graphics.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
    } catch (Exception err) {
      IsoGame.clearScreen(0);
    }
    try {
      //.First background black, and yellow border
      IsoGame.graphics.setColor(0, 0, 0);
      IsoGame.graphics.fillRect((IsoGame.screenWidth - boxW >> 1) - 10, boxY - 10,
          boxW + 20, boxH);
      IsoGame.graphics.setColor(colorYellow);
      IsoGame.graphics.drawRect((IsoGame.screenWidth - boxW >> 1) - 10 + 2, boxY - 10
          + 2, boxW + 20 - 4 - 1, boxH - 4 - 1);
      IsoGame.graphics.setFont(fontBold);
    } catch (Exception err) {
    }
    IsoGame.drawCenteredText(text[0], 0, boxY, IsoGame.screenWidth, 16777215, false);
    IsoGame.drawCenteredText(text[1], 0, boxY + fontBold.getHeight(), IsoGame.screenWidth, 16777215,
        false);
    IsoGame.drawCenteredText(text[2], 0, boxY + (fontBold.getHeight() << 1), IsoGame.screenWidth,
        16777215, false);
    if (largeScreen) {
      drawLabels("Continue", null, 16777215);
    } else {
      drawLabels("Continue", null, colorYellow);
    }
  }

  /**
   * Wraps the question to the screen width less 20 pixels and sizes the box to its line count. The
   * box is centred vertically; the left label is Yes and the right No, matching onKey's quit
   * handling, where 14 exits and 15 returns.
   */
  protected final void drawQuitConfirm() {
    int fontH = currentFont.getHeight();
    int boxW = IsoGame.screenWidth - 20;
    TextPager.setText("Are you sure you want to quit?", currentFont, boxW, 1);
    int boxH = TextPager.lineCount * fontH;
    TextPager.setPageHeight(boxH, currentFont);
    menuLines = TextPager.getLines();
    // The shift applies after the subtraction, so the box top is (screenHeight - boxH) >> 1.
    TextPager.drawBox(10, IsoGame.screenHeight - boxH >> 1, boxW, boxH, 0, colorYellow,
        IsoGame.graphics, currentFont);
    if (largeScreen) {
      drawLabels(getString(28), getString(27), 16777215); /* YES, NO */
    } else {
      drawLabels(getString(28), getString(27), colorYellow);
    }
  }

  /**
   * Draws the menu background and then the screen that menuState names. Any exception is
   * swallowed, which leaves a partly drawn frame.
   */
  protected final void drawMenu() {
    //.Draw the main menu screen
    int row = 0;
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      int itemCount = 6;
      if (!hasOptionsMenu) {
        itemCount--;
      }
      // If six rows do not fit below titleY they are squeezed: with a 128-pixel panel, titleY 35
      // and a 16-pixel font, 96 exceeds 93, so each row gets 93 / 5 = 18 pixels when five items
      // show, or 93 / 6 = 15 when six do.
      int fontH = currentFont.getHeight() * itemCount > panelHeight
          - titleY ? (panelHeight - titleY) / itemCount
          : currentFont.getHeight();
      IsoGame.drawImage(0, 0, 0);
      switch (menuState) {
        case 0:
          IsoGame.graphics.setFont(currentFont);
          // Resume is greyed out without a saved game, and onKey also skips selection 0 in
          // that case.
          IsoGame.drawCenteredText(getString(7),
              0,
              row++ * fontH + titleY, panelWidth,
              menuSelection == 0 ? colorHighlight
                  : hasSavedGame ? colorLightGray
                      : colorGray, menuSelection == 0); /* RESUME GAME */
          // row advances only for rows actually drawn, so without Options the Instructions row
          // moves up one place while keeping selection index 3.
          IsoGame.drawCenteredText(getString(8), 0, row++ * fontH + titleY,
              panelWidth, menuSelection == 1 ? colorHighlight : colorLightGray,
              menuSelection == 1); /* NEW GAME */
          //.Now show additional menus in the same format
          if (hasOptionsMenu) {
            IsoGame.drawCenteredText(getString(35), 0, row++ * fontH + titleY,
                panelWidth, menuSelection == 2 ? colorHighlight : colorLightGray,
                menuSelection == 2); /* OPTIONS */
          }
          IsoGame.drawCenteredText(getString(14), 0, row++ * fontH
              + titleY, panelWidth, menuSelection == 3 ? colorHighlight : colorLightGray,
              menuSelection == 3); /* INSTRUCTIONS */
          IsoGame.drawCenteredText(getString(34), 0, row++ * fontH
              + titleY, panelWidth, menuSelection == 4 ? colorHighlight : colorLightGray,
              menuSelection == 4); /* SCORE */
          IsoGame.drawCenteredText(getString(15), 0, row * fontH
              + titleY, panelWidth, menuSelection == 5 ? colorHighlight : colorLightGray,
              menuSelection == 5); /* ABOUT */
          if (largeScreen) {
            drawLabels(getString(4), getString(9), 16777215); /* SELECT, EXIT */
          } else {
            drawLabels(getString(4), getString(9), colorYellow);
          }
          break;
        case 1:
          drawSoundOptions();
          break;
        case 2:
          drawNewGameMenu();
          break;
        case 4:
          drawAboutText();
          break;
        case 5:
          drawScores();
          break;
        case 6:
          drawQuitConfirm();
          break;
      }
    } catch (Exception err) {
    }
  }

  /**
   * Only pages the About text into TextPager. drawAboutText draws it while menuState is 4. Missing
   * application properties become empty strings, and a missing About2 is replaced by a default
   * support line.
   */
  protected final void prepareAboutText() {
    //.Prepare the about text for the current layout
    int offsetX;
    int offsetY;
    // Text area size for each layout family. offsetX and offsetY - 18 go into the pager's third
    // and fourth arguments, where the other callers pass a width and a page height.
    if (!largeScreen && !wideScreen && !mediumScreen && !smallScreen
        && !tinyScreen) {
      if (narrowScreen) {
        offsetX = 130;
        offsetY = 117;
      } else {
        offsetX = 175;
        offsetY = 175;
      }
    } else {
      offsetX = 83;
      offsetY = 90;
    }
    // Version and About1 come from the application properties.
    String version = super.getAppProperty("MIDlet-Version");
    String info = super.getAppProperty("About1");
    String support = super.getAppProperty("About2");
    if (version == null) {
      version = "";
    }
    if (info == null) {
      info = "";
    }
    if (support == null) {
      support = "support@publisher.example";
    }
    // fullScreen keeps the support label on the same line; otherwise a '|' is inserted before the
    // address.
    if (fullScreen) {
      support = "Support:" + support;
    } else {
      support = "Support:|" + support;
    }
    String copyright = ABOUT_PARTS[0] + version + ABOUT_PARTS[1] + info + "|"
        + support;
    TextPager.setText(copyright, fontPlain, offsetX, offsetY - 18);
  }

  /**
   * Draws the current page of the text that prepareAboutText prepared. An up icon appears when
   * earlier lines exist, and a blinking down icon when more lines follow.
   */
  protected final void drawAboutText() {
    //.Draw the current page of the paged text
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      int x = 0;
      int y = 0;
      // Text origin for each layout; the other layouts start nine pixels below the menu title.
      if (tinyScreen) {
        x = 25;
        y = 20;
      } else if (smallScreen) {
        x = 25;
        y = 55;
      } else if (narrowScreen) {
        x = 25;
        y = 62;
      } else {
        x = titleX;
        y = titleY + 9;
      }
      int fontH = fontPlain.getHeight();
      IsoGame.graphics.setFont(fontPlain);
      IsoGame.graphics.setColor(16777215);
      String[] lines = TextPager.getLines();
      // The up icon never blinks; the down icon takes blinkPhase after updateBlink has advanced it
      // for this frame.
      if (TextPager.canScrollUp()) {
        drawSoftKeyIcon(0, (panelWidth >> 1) - 8, y - 9, false);
      }
      for (int i = 0; i < lines.length; i++) {
        IsoGame.graphics.drawString(lines[i], x, y, 0);
        y += fontH;
      }
      updateBlink();
      if (TextPager.canScrollDown()) {
        drawSoftKeyIcon(1, (panelWidth >> 1) - 8, y, blinkPhase);
      }
      if (largeScreen) {
        drawLabels(null, getString(22), 16777215); /* MENU */
      } else {
        drawLabels(null, getString(22), colorYellow);
      }
    } catch (Exception err) {
    }
  }

  /**
   * Rows are 0 sound, 1 volume, 2 vibration. A row is drawn only when the device supports it, and
   * the volume row only while sound is on and volume can be set. onKey skips selections by the
   * same rules. The left label reads Select only on a row that toggles.
   */
  protected final void drawSoundOptions() {
    //.Draw the sound and vibration options menu
    String leftLabel = null;
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      // The options title is centred on the screen width, while the rows below centre on
      // panelWidth.
      int x = (IsoGame.screenWidth - currentFont.stringWidth(getString(35))) >> 1;
      int volumeX = (panelWidth - fontBold.stringWidth("Volume: 100")) >> 1;
      // Rows start two line heights below the title, leaving a blank line.
      int y = titleY + (IsoGame.lineHeight << 1);
      IsoGame.graphics.setColor(colorLightGray);
      IsoGame.graphics.setFont(currentFont);
      IsoGame.graphics.drawString(getString(35), x, titleY, 0);
      if (soundSupported) {
        IsoGame.drawCenteredText(getString(10) + " " + getString(soundOn ? 11 : 12), 0, y, panelWidth, menuSelection == 0 ? colorHighlight : colorLightGray, menuSelection == 0);
        if (menuSelection == 0) {
          leftLabel = getString(4); /* SELECT */
        }
        y += IsoGame.lineHeight;
        // The volume row exists only while sound is on and volume is supported; when it is missing
        // the vibration row moves up.
        if (soundOn && volumeSupported) {
          String volumeStr = String.valueOf(volume) + "%";
          int sliderX1 = volumeX + fontBold.stringWidth("Volume: ");
          int valueX = sliderX1 + 4;
          int sliderX2 = valueX + fontBold.stringWidth(volumeStr) + 1;
          // Shift binds looser than subtraction, so the markers sit at (fontHeight - 3) >> 1 below
          // the row top, roughly the middle of the text.
          int sliderY = y + (fontBold.getHeight() - 3 >> 1);
          IsoGame.drawText("Volume: ", volumeX, y, menuSelection == 1 ? colorHighlight : colorLightGray);
          if (menuSelection == 1) {
            IsoGame.graphics.setColor(colorHighlight);
            IsoGame.graphics.fillRect(sliderX1, sliderY, 3, 2);
            IsoGame.graphics.fillRect(sliderX1 + 1, sliderY - 1, 2, 4);
            IsoGame.graphics.fillRect(sliderX2, sliderY, 3, 2);
            IsoGame.graphics.fillRect(sliderX2, sliderY - 1, 2, 4);
          }
          IsoGame.drawText(volumeStr, valueX, y, menuSelection == 1 ? colorHighlight : colorLightGray);
          y += IsoGame.lineHeight;
        }
      }
      if (vibrationSupported) {
        String text = "Vibration: "
            + (vibrateOn ? getString(11) : getString(12)); /* ON, OFF */
        int color = menuSelection == 2 ? colorHighlight : colorLightGray;
        IsoGame.drawCenteredText(text, 0, y, panelWidth, color, menuSelection == 2);
        if (menuSelection == 2) {
          leftLabel = getString(4); /* SELECT */
        }
      }
      if (largeScreen) {
        drawLabels(leftLabel, getString(22), 16777215); /* MENU */
      } else {
        drawLabels(leftLabel, getString(22), colorYellow);
      }
    } catch (Exception err) {
    }
  }

  /**
   * Row 0 starts a campaign and row 1 a multiplayer game (see onKey, menuState 2). The Yes/No
   * box appears when starting would discard a saved game.
   */
  protected final void drawNewGameMenu() {
    //.Draw the new game menu and its confirmation box
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      IsoGame.graphics.setFont(currentFont);
      int startY = titleY + IsoGame.lineHeight;
      IsoGame.drawCenteredText(getString(36), 0, startY, panelWidth, menuSelection == 0 ? colorHighlight : colorLightGray, menuSelection == 0);
      IsoGame.drawCenteredText(getString(33), 0, startY + IsoGame.lineHeight, panelWidth, menuSelection == 1 ? colorHighlight : colorLightGray, menuSelection == 1);
      if (confirmDialog) {
        int boxW = IsoGame.screenWidth - 20;
        // Shift binds looser than subtraction, so boxY is (screenHeight - 52) >> 1, centring a
        // 52-pixel area.
        int boxY = IsoGame.screenHeight - 52 >> 1;
        int fontH = fontBold.getHeight();
        // The two strings are joined with '|' and paged at the box width.
        TextPager.setText(getString(25) + "|"
            + getString(26), fontBold, boxW, 52);
        int boxH = TextPager.lineCount * fontH;
        TextPager.setPageHeight(boxH, fontBold);
        String[] lines = TextPager.getLines();
        //.Now draw the box
        IsoGame.graphics.setColor(colorNearBlack);
        // The dark fill reaches two border widths past the text on every side, and the yellow
        // outline is drawn one border width out. With borderWidth 2 the fill starts at x 6 and the
        // outline at x 8.
        IsoGame.graphics.fillRect(10 - (borderWidth << 1), boxY
            - (borderWidth << 1), boxW + (borderWidth << 2), boxH
            + (borderWidth << 2));
        IsoGame.graphics.setColor(colorYellow);
        IsoGame.graphics.drawRect(10 - borderWidth, boxY - borderWidth,
            boxW + (borderWidth << 1) - 1, boxH
                + (borderWidth << 1) - 1);
        for (int i = 0; i < TextPager.lineCount; i++) {
          IsoGame.drawAlignedText(lines[i], 0, boxY + (i * fontH),
            colorYellow, 1);
        }
        if (largeScreen) {
          drawLabels(getString(28), getString(27), 16777215); /* YES, NO */
        } else {
          drawLabels(getString(28), getString(27), colorYellow);
        }
      } else if (largeScreen) {
        drawLabels(getString(4), getString(22), 16777215); /* SELECT, MENU */
      } else {
        drawLabels(getString(4), getString(22), colorYellow);
      }
    } catch (Exception err) {
    }
  }

  /**
   * Draws three labelled values (wins, losses and best score), each as a label line followed by a
   * value line.
   */
  protected final void drawScores() {
    //.Draw the scores menu
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      Font font;
      int fontH;
      int y;
      if (useSmallFont) {
        font = fontPlain;
        fontH = fontPlain.getHeight();
        y = titleY;
      } else {
        font = currentFont;
        fontH = currentFont.getHeight();
        y = titleY + fontH;
      }
      // Row height shrinks so that all six lines fit between y and the bottom of the panel.
      if (fontH * 6 > panelHeight - y) {
        fontH = (panelHeight - y) / 6;
      }
      int scoreY1 = y + (fontH << 1);
      int scoreY2 = scoreY1 + (fontH << 1);
      IsoGame.graphics.setColor(colorLightGray);
      IsoGame.graphics.setFont(font);
      IsoGame.drawCenteredText(SCORE_LABELS[1], 0, y, panelWidth, colorLightGray, false);
      IsoGame.drawCenteredText(String.valueOf(winCount), 0, y + fontH, panelWidth,
          colorLightGray, false);
      IsoGame.drawCenteredText(SCORE_LABELS[2], 0, scoreY1, panelWidth, colorLightGray,
          false);
      IsoGame.drawCenteredText(String.valueOf(lossCount), 0, scoreY1 + fontH, panelWidth,
          colorLightGray, false);
      IsoGame.drawCenteredText(SCORE_LABELS[3], 0, scoreY2, panelWidth, colorLightGray,
          false);
      IsoGame.drawCenteredText(String.valueOf(bestScore), 0, scoreY2 + fontH, panelWidth,
          colorLightGray, false);
      if (largeScreen) {
        drawLabels(null, getString(22), 16777215); /* MENU */
      } else {
        drawLabels(null, getString(22), colorYellow);
      }
    } catch (Exception err) {
    }
  }

  /**
   * Shows the victory or defeat picture. For a won campaign game it also computes
   * matchState.score, raises bestScore if the score is higher, and shows the score in a box at the
   * top. status 2 is the value that recordResult treats as a win.
   */
  protected final void drawResults() {
    //.Draw the results screen (Win or Lose)
    int score = 0;
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      // The score is computed and bestScore raised on every frame this screen draws; repeats leave
      // bestScore unchanged.
      if (gameMode != 1) {
        if (matchState.status == 2) {
          score = matchState.score();
          if (score > bestScore) {
            bestScore = score;
          }
        }
      }
      IsoGame.clearScreen(colorDarkGray);
      IsoGame.drawImage(0, 0, 0);
      // The score popup appears only for a won game outside mode 1.
      if (gameMode != 1 && matchState.status == 2) {
        //.Show score popup
        String text = "Score: " + score;
        int boxW = fontBold.stringWidth(text) + 8;
        int boxH = fontBold.getHeight() + 8;
        int boxX = IsoGame.screenWidth - boxW >> 1;
        IsoGame.graphics.setColor(0, 0, 0);
        IsoGame.graphics.fillRect(boxX, 3, boxW, boxH);
        IsoGame.graphics.setColor(colorYellow);
        IsoGame.graphics.drawRect(boxX + 1, 4, boxW - 3, boxH - 3);
        IsoGame.drawAlignedText(text, 0, 7, colorYellow, 1);
      }
      IsoGame.graphics.setFont(fontBold);
      // The caption y is derived from panelWidth; the 128-family layouts place it three font
      // heights above that value.
      int y = (!largeScreen && !tinyScreen && !mediumScreen && !smallScreen)
          ? panelWidth - (fontBold.getHeight() >> 1)
          : panelWidth - (fontBold.getHeight() << 1) - fontBold.getHeight();
      // The Victory or Defeated caption is drawn only in the 128-pixel layouts.
      if (largeScreen || wideScreen || tinyScreen || mediumScreen
          || smallScreen) {
        if (matchState.status == 2) {
          IsoGame.drawCenteredText("Victory!", 0, y, panelWidth, colorYellow,
              true);
        } else {
          IsoGame.drawCenteredText("Defeated!", 0, y, panelWidth, colorYellow,
              true);
        }
      }
      drawLabels(null, "Continue", colorYellow);
    } catch (Exception err) {
    }
  }

  protected final void recordResult() {
    //.Record win/loss and change screen
    if (matchState.status == 2) {
      // Only campaign games (gameMode 0) change the counters.
      if (gameMode == 0) {
        winCount++; // WIN
      }
      //.Display victory screen
      loadScreenImages(7);
      // The tune loaded by loadScreenImages plays once, and only with sound on and the game not
      // paused.
      if (soundSupported && soundOn && !paused) {
        super.playSound(1, 0, volume);
      }
      IsoGame.setScreen(7);
    } else {
      if (gameMode == 0) {
        lossCount++; // LOSS
      }
      //.Display defeat screen
      loadScreenImages(8);
      if (soundSupported && soundOn && !paused) {
        super.playSound(1, 0, volume);
      }
      IsoGame.setScreen(8);
    }
    // Clearing hasSavedGame stops saveRecords from writing the finished game, and phase 3 makes
    // the board show its final, face-up position.
    hasSavedGame = false;
    phase = 3;
  }

  /**
   * Draws a dark panel holding the current help page, with a symbol column at its right edge for
   * pages 2 and 6 to 11. Up and down icons show when more text lies in that direction. TextPager
   * is given the text again only when the page changes.
   */
  protected final void drawHelpText() {
    if (IsoGame.graphics == null) {
      return;
    }
    try {
      // panelX is a margin of screenWidth / 17 and panelW is the panel width. With a 128 px screen
      // these are 7 and 114.
      int panelX = IsoGame.screenWidth / 17;
      // panelW leaves an equal margin of panelX on both sides.
      int panelW = IsoGame.screenWidth - (panelX << 1);
      int boardY = boardOffsetY;
      if (fullScreen) {
        boardY += 25;
      }
      // With 16-pixel symbols and borderWidth 2, boardH is 6 * 16 + 5 + 8 + 4 = 113, enough for a
      // column of six symbols.
      int boardH = 6 * symbolH + 5 + (borderWidth << 2) + (borderWidth << 1);
      // With a 128-pixel screen, symX is 7 + 114 - 16 - 4 - 2 = 99, and the text width passed to
      // TextPager is 114 - 16 - 16 = 82.
      int symX = panelX + panelW - symbolW - (borderWidth << 1) - borderWidth;
      int symY = boardY + (borderWidth << 1) + borderWidth;
      IsoGame.drawImage(0, 0, 0);
      int fontH = fontPlain.getHeight();
      // Paging only on a page change keeps each page's scroll position between frames.
      if (lastScrollIndex != scrollIndex) {
        if (scrollIndex == 0) {
          TextPager.setText(helpText, fontPlain, panelW - symbolW - (borderWidth << 3), boardH - (borderWidth << 2) - (borderWidth << 1) - 18);
        } else {
          TextPager.setText(HELP_PAGES[scrollIndex - 1], fontPlain, panelW - symbolW - (borderWidth << 3), boardH - (borderWidth << 2) - (borderWidth << 1) - 18);
        }
        //.When going back a page, start at its end
        if (lastScrollIndex > scrollIndex) {
          // Scrolls until TextPager reports there is nothing further, so the previous page opens
          // at its last lines.
          while (TextPager.scrollDown()) {
          }
        }
        lastScrollIndex = scrollIndex;
      }
      menuLines = TextPager.getLines();
      IsoGame.graphics.setColor(colorNearBlack);
      IsoGame.graphics.fillRect(panelX, boardY, panelW, boardH);
      IsoGame.graphics.setColor(colorYellow);
      IsoGame.graphics.drawRect(panelX + borderWidth,
          boardY + borderWidth, panelW - (borderWidth << 1) - 1,
          boardH - (borderWidth << 1) - 1);
      IsoGame.graphics.setColor(0, 0, 0);
      IsoGame.graphics.setFont(fontPlain);
      IsoGame.graphics.setColor(colorYellow);
      for (int i = 0; i < menuLines.length; i++) {
        IsoGame.graphics.drawString(menuLines[i],
          panelX + (borderWidth << 2), boardY + (borderWidth
            << 1) + borderWidth + 9 + (i * fontH), 0);
      }
      //.Now display appropriate symbol(s)
      if (scrollIndex == 2) {
        // Symbols come from the large sheet in slot 2: column symbolStride times the code, row
        // symbolH or 0.
        IsoGame.drawImageRegion(symX, symY, symbolStride * 12, symbolH, symbolW,
          symbolH, 2);
      }
      if (scrollIndex == 6) {
        IsoGame.drawImageRegion(symX, symY, symbolStride * 1, symbolH, symbolW,
          symbolH, 2);
        IsoGame.drawImageRegion(symX, symY + symbolH + 2, symbolStride * 10, 0, symbolW,
          symbolH, 2);
      }
      if (scrollIndex == 7) {
        for (int i = 0; i < 6; i++) {
          IsoGame.drawImageRegion(symX, symY + (symbolH + 1) * i,
            symbolStride * (2 + i), symbolH, symbolW, symbolH, 2);
        }
      }
      if (scrollIndex == 8) {
        IsoGame.drawImageRegion(symX, symY, symbolStride * 11, symbolH, symbolW,
          symbolH, 2);
        IsoGame.drawImageRegion(symX, symY + symbolH + 3, symbolStride * 8, 0, symbolW,
          symbolH, 2);
      }
      if (scrollIndex == 9) {
        IsoGame.drawImageRegion(symX, symY, symbolStride * 9, symbolH, symbolW,
          symbolH, 2);
      }
      if (scrollIndex == 10) {
        IsoGame.drawImageRegion(symX, symY, symbolStride * 10, symbolH, symbolW,
          symbolH, 2);
      }
      if (scrollIndex == 11) {
        IsoGame.drawImageRegion(symX, symY, symbolStride * 12, 0, symbolW,
          symbolH, 2);
      }
      // The first page's top shows only a down icon, and the last page's end only an up icon;
      // every other position shows both.
      if (scrollIndex == 0 && !TextPager.canScrollUp()) {
        drawSoftKeyIcon(1, panelX + ((panelW - 8) >> 1),
          boardY + boardH - 9 - ((borderWidth << 1) + borderWidth), blinkPhase);
      } else if (scrollIndex == 11 && !TextPager.canScrollDown()) {
        drawSoftKeyIcon(0, panelX + ((panelW - 8) >> 1),
          boardY + (borderWidth << 1) + borderWidth, false);
      } else {
        drawSoftKeyIcon(0, panelX + ((panelW - 8) >> 1),
          boardY + (borderWidth << 1) + borderWidth, false);
        drawSoftKeyIcon(1, panelX + ((panelW - 8) >> 1),
          boardY + boardH - 9 - ((borderWidth << 1) + borderWidth), blinkPhase);
      }
      updateBlink();
      if (largeScreen) {
        drawLabels(null, getString(22), 16777215); /* MENU */
      } else {
        drawLabels(null, getString(22), colorYellow);
      }
    } catch (Exception err) {
    }
  }

  /**
   * Draws the board and every piece onto p, usually the back buffer. owner 0 draws all pieces. Any
   * other value draws only squares whose ownerAt equals it; 2 is the player's side. Each piece is
   * clipped to its square, and the sheet is shifted so that column value and row isMine fall
   * inside the clip.
   */
  protected final void drawBoardPieces(Graphics p, int owner) {
    if (p == null) {
      return;
    }
    //.Draw the board and its pieces
    try {
      p.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      for (int y = 0; y < 10; y++) {
        for (int x = 0; x < 10; x++) {
          boolean isMoving = false;
          // Shift form of pos = 10y + x: row 7, column 3 gives 56 + 14 + 3 = 73.
          int pos = (y << 3) + (y << 1) + x;
          // The destination of a slide is skipped so the sliding sprite is not drawn twice, except
          // during a battle, when it is drawn with the incoming piece.
          if (animKind == 1 && pos == pendingTo) {
            if (showingSelection) {
              isMoving = true;
            } else {
              continue;
            }
          }
          if (animKind == 2 && x == cursorCol && y == cursorRow) {
            if (showingSelection) {
              isMoving = true;
            } else {
              continue;
            }
          }
          // Cells holding 0 or less are empty unless they are the square of a battle.
          if (matchState.board.cells[pos] <= 0 && !isMoving) {
            continue;
          }
          int value = matchState.board.cells[pos];
          // Codes below 13 gain 13 and the rest lose 13, which swaps the sides so the sheet rows
          // follow the chosen colour.
          if (sideFlipped == 1) {
            if (value < 13) {
              value += 13;
            } else {
              value -= 13;
            }
          }
          // After the swap, codes above 13 draw from sheet row 0 and the others from row 1; for
          // example, code 18 draws column 5 of row 0.
          int isMine = value > 13 ? 0 : 1;
          if (value > 13) {
            value -= 13;
          }
          // In a battle square the player's slide shows code 0 and the computer's shows selectedB,
          // each in its side's sheet row.
          if (isMoving) {
            if (animKind == 2) {
              value = 0;
              isMine = sideFlipped;
            } else {
              value = selectedB;
              isMine = 1 - sideFlipped;
              if (value > 13) {
                value -= 13;
              }
            }
          }
          //.Show the opponent's pieces face down until the game is over
          if (!allowAnyMove && pos != pendingSquare
              && matchState.board.ownerAt(pos) == 1 && phase < 3) {
            // A hidden opponent piece is drawn as column 0.
            value = 0;
          }
          // In a multiplayer game the opponent's pieces are left out entirely while the player
          // arranges the lineup.
          if (gameMode == 1 && phase == 1 && matchState.board.ownerAt(pos) == 1) {
            continue;
          }
          // A non-zero owner draws only that side's squares, leaving the rest of the background
          // unchanged.
          if (owner != 0 && owner != matchState.board.ownerAt(pos)) {
            continue;
          }
          // Each piece is drawn by clipping to its square and offsetting the whole sheet, so only
          // the wanted cell shows.
          p.setClip(x * cellPitch + boardOffsetX, y * cellPitch
              + boardOffsetY, cellSizeA, cellSizeB);
          p.drawImage(images[1], x * cellPitch + boardOffsetX - pieceSize
                * value, y * cellPitch + boardOffsetY - isMine
                * cellSizeB, Graphics.TOP | Graphics.LEFT);
          // The clip is restored after every piece; without this, later drawing on the same
          // Graphics would stay confined to the last square.
          p.setClip(clipX, clipY, IsoGame.screenWidth, IsoGame.screenHeight);
        }
      }
    } catch (Exception err) {
    }
  }

  /**
   * Sizes the prompt panel and, in phases 0 and 1, gives TextPager the prompt text, then centres
   * the text vertically. In the 128 by 128 layout the panel starts at x 8 with y 0, height 75 and
   * width 128 - 16 = 112. In other phases TextPager keeps its previous text.
   */
  protected final void layoutBoard() {
    menuTextX = boardOffsetX + (borderWidth << 1);
    if (fullScreen) {
      // fullScreen uses a fixed 110-pixel panel.
      menuTextY = boardOffsetY;
      menuTextH = 110;
    } else if (!largeScreen && !mediumScreen && !smallScreen) {
      menuTextY = boardOffsetY;
      menuTextH = (panelWidth >> 1) - (menuTextY << 1);
    } else {
      menuTextY = 0;
      menuTextH = 75;
    }
    // The panel keeps the same margin on both sides of the screen.
    menuTextW = IsoGame.screenWidth - (menuTextX << 1);
    if (phase == 0) {
      TextPager.setText(getString(18) + "|" + getString(24) + /* SELECT LINEUP, SWITCH COLOR */
          ((largeScreen || mediumScreen || tinyScreen) && softKeysEnabled ? "|Left SK: Ready|Right SK: Flip"
              : ""),
          fontPlain, menuTextW, menuTextH);
    } else if (phase == 1) {
      TextPager
          .setText(getString(19) + "|" + getString(20) + /* SWITCH PIECES, FINISH LINEUP */
              ((largeScreen || mediumScreen || tinyScreen) && softKeysEnabled ? "|Left SK: Ready"
                  : ""),
              fontPlain, menuTextW, menuTextH);
    }
    // TextPager is given a page height equal to the full text, so the prompt shows as one page.
    menuTextTotalH = TextPager.lineCount * fontPlain.getHeight();
    TextPager.setPageHeight(menuTextTotalH, fontPlain);
    // Shift binds looser than subtraction, so the first line sits at menuTextY + (menuTextH -
    // menuTextTotalH) / 2.
    menuLineY = menuTextY + (menuTextH - menuTextTotalH >> 1);
  }

  /**
   * Copies the back buffer, or draws the board directly without one, then adds overlays by phase.
   * Phases 0 and 1 get the prompt panel, and phase 0 returns after its arrows and labels. Phase 3
   * returns after its labels. Phase 2 draws a running slide or the battle box and returns;
   * otherwise it shows the last computer move, the picked-up piece and the cursor.
   */
  protected final void drawGameScreen() {
    String[] lines = null;
    // Battle box is three symbols wide; in the 128 by 128 layout it is 48 by 26 at x 40, y 51.
    int boxW = symbolW * 3;
    int boxH = symbolH + (borderWidth << 2) + 2;
    int regionW = boxW - (borderWidth << 1);
    int regionH = boxH - (borderWidth << 1);
    int boxX = (panelWidth - boxW) >> 1;
    int boxY = (panelHeight - boxH) >> 1;
    int regionX = boxX + borderWidth;
    int regionY = boxY + borderWidth;
    // If the copy fails, the board is drawn straight to the screen instead.
    if (offscreenEnabled && backBuffer != null) {
      try {
        IsoGame.graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      } catch (Exception err) {
        drawBoardPieces(IsoGame.graphics, 0);
      }
    } else {
      drawBoardPieces(IsoGame.graphics, 0);
    }
    if (phase == 0 || phase == 1) {
      //.Draw the text prompts in a panel overlaying the top of the board
      int fontH = fontPlain.getHeight();
      try {
        IsoGame.graphics.setColor(colorNearBlack);
        IsoGame.graphics.fillRect(menuTextX - (borderWidth << 1), menuTextY,
            menuTextW + (borderWidth << 2), menuTextH
                + (tinyScreen ? 2 : 0));
        IsoGame.graphics.setColor(colorYellow);
        if (!tinyScreen) {
          IsoGame.graphics.drawRect(menuTextX - borderWidth, menuTextY
              + borderWidth, menuTextW + (borderWidth << 1)
              - 1, menuTextH - (borderWidth << 1) - 1);
        }
        lines = TextPager.getLines();
        // When the prompt does not fit, lines are spaced a quarter of the panel height apart from
        // y 0.
        if (TextPager.lineCount * fontH > menuTextH) {
          menuLineY = 0;
          fontH = menuTextH / 4;
        }
        IsoGame.graphics.setFont(fontPlain);
        for (int i = 0; i < TextPager.lineCount; i++) {
          IsoGame.drawCenteredText(lines[i], 0, menuLineY + (i * fontH), IsoGame.screenWidth, colorYellow, false);
        }
      } catch (Exception err) {
      }
    }
    if (phase == 0) {
      //.Prompt to choose a lineup
      updateBlink();
      /* DRAW LEFT-RIGHT ARROWS */
      if (!useSmallFont) {
        // Shift binds looser than subtraction, so the arrows flank the prompt width plus 32 pixels
        // of icons and a 6-pixel gap, centred on the screen.
        int arrowOffsetA = IsoGame.screenWidth - 32 - fontBold.stringWidth(getString(18)) - 6 >> 1;
        int arrowOffsetB = IsoGame.screenWidth - arrowOffsetA - 16;
        int arrowY = menuLineY + (IsoGame.lineHeight - 8 >> 1);
        drawSoftKeyIcon(2, arrowOffsetA, arrowY, blinkPhase); // Left arrow
        drawSoftKeyIcon(3, arrowOffsetB, arrowY, blinkPhase); // Right arrow
      } else {
        // Small arrows sit 7 pixels outside the first prompt line, measured with fontBold.
        int arrowOffsetA = (IsoGame.screenWidth - fontBold.stringWidth(lines[0]) >> 1) - 4 - 3;
        int arrowOffsetB = IsoGame.screenWidth - arrowOffsetA - 4;
        int arrowY = menuLineY + (IsoGame.lineHeight - 4 >> 1);
        //.Draw small blinking arrows pointing left and right
        try {
          if (blinkPhase) {
            IsoGame.graphics.setColor(16777215);
          } else {
            IsoGame.graphics.setColor(colorYellow);
          }
          IsoGame.graphics.fillRect(arrowOffsetA, arrowY, 3, 2);
          IsoGame.graphics.fillRect(arrowOffsetA + 1, arrowY - 1, 2, 4);
          IsoGame.graphics.fillRect(arrowOffsetB, arrowY, 3, 2);
          IsoGame.graphics.fillRect(arrowOffsetB, arrowY - 1, 2, 4);
        } catch (Exception err) {
        }
      }
      // These layouts draw the Ready and Flip labels with blinking arrows between them; the others
      // list the soft keys inside the prompt text instead.
      if (!largeScreen && !mediumScreen && softKeysEnabled && !tinyScreen) {
        //.Arrows beside the soft key labels
        if (!wideScreen) {
          int singleLabelOffsetA;
          int singleLabelOffsetB;
          int singleLabelOffsetC;
          if (fullScreen) {
            singleLabelOffsetA = (IsoGame.screenWidth >> 1) - 16 - 14;
            singleLabelOffsetB = (IsoGame.screenWidth >> 1) + 13;
            singleLabelOffsetC = 275;
          } else {
            singleLabelOffsetA = (IsoGame.screenWidth >> 1) - 16 - 10;
            singleLabelOffsetB = (IsoGame.screenWidth >> 1) + 10;
            singleLabelOffsetC = IsoGame.screenHeight - 8 - 2;
          }
          drawSoftKeyIcon(2, singleLabelOffsetA, singleLabelOffsetC,
              blinkPhase);
          drawSoftKeyIcon(3, singleLabelOffsetB, singleLabelOffsetC,
              blinkPhase);
        }
        drawLabels(getString(21), getString(16), colorYellow); /* READY, FLIP */
      }
      return;
    }
    // During arrangement only these layouts show a Ready label; the others have it in the prompt
    // text.
    if (phase == 1 && !largeScreen && !mediumScreen && !tinyScreen) {
      drawLabels(getString(21), null, colorYellow); /* READY */
    }
    if (phase == 3) {
      drawLabels(getString(23), "Continue", colorYellow); /* YARD */
      return;
    }
    if (phase == 2) {
      // A running slide draws only the moving sprite, plus the thinking images on the computer's
      // turn, and returns.
      if (animKind > 0) {
        //.Animating a move
        if (animKind == 1) {
          //.The computer's piece moves
          int x = pendingFrom % 10;
          // The computer's piece slides face down (column 0) in its side's sheet row.
          int y = pendingFrom / 10;
          IsoGame.drawImageRegion(x * cellPitch + boardOffsetX - (animStep * animDx), y
              * cellPitch + boardOffsetY - (animStep * animDy), pieceSize
              * 0, sideFlipped * cellSizeB, cellSizeA, cellSizeB, 1);
        } else {
          //.The player's piece moves
          int value = showingSelection ? selectedA : matchState.board.cells[(cursorRow * 10)
                  + cursorCol];
          // During a battle the player's sprite shows the attacking piece, selectedA; otherwise it
          // shows the piece on the cursor square.
          if (value > 13) {
            value -= 13;
          }
          IsoGame.drawImageRegion(moveFromCol * cellPitch + boardOffsetX
              - (animStep * animDx), moveFromRow * cellPitch + boardOffsetY
                  - (animStep * animDy), pieceSize * value, (1 - sideFlipped)
                  * cellSizeB, cellSizeA, cellSizeB, 1);
        }
        //.Show the thinking images during the computer's turn
        if (matchState.turn == 1) {
          // Turn 1 is the computer's turn.
          IsoGame.drawImageRegion(think2X, think2Y, 0, 0, images[4].getWidth(),
              images[4].getHeight(), 4);
          IsoGame.drawImageRegion(think1X, think1Y, 0, 0, images[3].getWidth(),
              images[3].getHeight(), 3);
        }
        return;
      }
      if (showingSelection) {
        //.Battle: draw both pieces in a box with a gold border
        try {
          IsoGame.graphics.setColor(colorNearBlack);
          IsoGame.graphics.fillRect(boxX, boxY, boxW, boxH);
          IsoGame.graphics.setColor(0xFFFF00);
          IsoGame.graphics.drawRect(regionX, regionY, regionW - 1, // Use width, height
              regionH - 1); // Instead of x2, y2
        } catch (Exception err) {
        }
        //.Compute the values and draw both pieces
        int value = selectedA % 13 < selectedB % 13 ? selectedB : selectedA;
        // The piece with the higher rank number starts right of centre and slides left; the spy
        // against the marshal is the exception.
        if ((selectedA % 13) == 10 && (selectedB % 13) == 1) { // Special rule
          value = selectedB;
        }
        int isTop = value > 13 ? 0 : 1;
        if (sideFlipped == 1) {
          isTop = 1 - isTop;
        }
        if (value > 13) {
          value -= 13;
        }
        // The pieces start symbolW / 2 either side of centre. At the full slideOffset both stand
        // at the same x, and the one drawn second, the lower rank number, covers the other.
        IsoGame.drawImageRegion((panelWidth - symbolW >> 1) + (symbolW >> 1) - slideOffset,
            regionY + borderWidth + 1, symbolStride * value, isTop
            * symbolH, symbolW, symbolH, 2);
        //.The other piece of the battle
        value = selectedA % 13 >= selectedB % 13 ? selectedB : selectedA;
        // The other piece starts on the left and slides right.
        if ((selectedA % 13) == 10 && selectedB % 13 == 1) { // Special rule
          value = selectedA;
        }
        isTop = value > 13 ? 0 : 1;
        if (sideFlipped == 1) {
          isTop = 1 - isTop;
        }
        if (value > 13) {
          value -= 13;
        }
        IsoGame.drawImageRegion((panelWidth - symbolW >> 1) - (symbolW >> 1) + slideOffset,
            regionY + borderWidth + 1, symbolStride * value, isTop
            * symbolH, symbolW, symbolH, 2);
        return;
      }
      if (!largeScreen && !mediumScreen && !tinyScreen) {
        drawLabels(getString(23), getString(22), colorYellow); /* YARD, MENU */
      }
    }
    //.Mark the computer's last move in red
    if (pendingFrom >= 0) {
      // A dot marks the square the computer left, and an outline marks the square it moved to.
      try {
        IsoGame.graphics.setColor(16711680); // Red
        // In the larger layouts the dot is boardOffsetX by boardOffsetY pixels; the others use a
        // fixed 4 by 4 dot.
        if (!fullScreen && !mediumScreen && !smallScreen && !tinyScreen) {
          IsoGame.graphics.fillRect(((pendingFrom % 10) * cellPitch
              + boardOffsetX + (cellPitch / 2))
              - (boardOffsetX / 2),
              ((pendingFrom / 10) * cellPitch + boardOffsetY
                  + (cellPitch / 2))
                  - (boardOffsetY / 2),
              boardOffsetX,
              boardOffsetY);
        } else {
          IsoGame.graphics.fillRect(((pendingFrom % 10) * cellPitch
              + boardOffsetX + (cellPitch / 2)) - 2,
              ((pendingFrom / 10) * cellPitch + boardOffsetY
                  + (cellPitch / 2) - 2),
              4,
              4);
        }
        IsoGame.graphics.drawRect(((pendingTo % 10) * cellPitch
            + boardOffsetX),
            ((pendingTo / 10) * cellPitch + boardOffsetY),
            cellPitch - 1,
            cellPitch);
      } catch (Exception err) {
      }
    }
    //.If moving a piece, display cyan marker
    boolean drawCursor = true;
    // While a piece is picked up and the match is still running, its source square is marked in
    // cyan.
    if (moveStage == 1 && matchState.status == 0) {
      try {
        IsoGame.graphics.setColor(65535); // Cyan
        // When the cursor rests on the source square, the cyan fill replaces the yellow cursor
        // that would be drawn on top of it.
        if (cursorCol == moveFromCol && cursorRow == moveFromRow) {
          int xVal = (cursorCol * cellPitch + boardOffsetX);
          int yVal = (cursorRow * cellPitch + boardOffsetY);
          if (!fullScreen && !smallScreen) {
            IsoGame.graphics.fillRect(xVal - 3, yVal - 3, symbolW, symbolW + 1);
            IsoGame.graphics.drawRect(xVal - 4, yVal - 4, symbolW + 1, symbolW + 2);
          } else {
            IsoGame.graphics.fillRect(xVal - 2, yVal - 2, symbolW + 2,
                symbolH + 2);
          }
          drawCursor = false;
        } else if (!fullScreen && !mediumScreen && !smallScreen && !tinyScreen) {
          IsoGame.graphics.drawRect((moveFromCol * cellPitch) + 3, (moveFromRow
              * cellPitch) + 3, cellPitch, cellPitch);
          IsoGame.graphics.drawRect((moveFromCol * cellPitch) + 2, (moveFromRow
              * cellPitch) + 2, cellPitch + 2, cellPitch + 2);
        } else {
          IsoGame.graphics.drawRect((moveFromCol * cellPitch + boardOffsetX)
              - 1, (moveFromRow * cellPitch + boardOffsetY) - 1,
              cellPitch + 1, cellPitch + 1);
        }
      } catch (Exception err) {
      }
    }
    //.Show the player's piece under the cursor enlarged and face up
    if (matchState.board.ownerAt((cursorRow * 10) + cursorCol) == 2) {
      // Over the player's own piece the large symbol is drawn, centred on the cell in the
      // fullScreen and smallScreen layouts and 3 pixels up and left in the others.
      int valX = (cursorCol * cellPitch + boardOffsetX) - 3;
      int valY = (cursorRow * cellPitch + boardOffsetY) - 3;
      if (fullScreen || smallScreen) {
        valX = (cursorCol * cellPitch + boardOffsetX) - ((symbolW - cellSizeA) >> 1);
        valY = (cursorRow * cellPitch + boardOffsetY) - ((symbolH - cellSizeB) >> 1);
      }
      if (drawCursor) {
        /* DRAW FRIENDLY CURSOR */
        try {
          IsoGame.graphics.setColor(16776960); // Yellow
          if (fullScreen) {
            IsoGame.graphics.fillRect(valX - 1, valY - 1, symbolW + 2, symbolH + 2);
          } else {
            IsoGame.graphics.fillRect(valX, valY, symbolW, symbolW + 1);
            IsoGame.graphics.drawRect(valX - 1, valY - 1, symbolW + 1, symbolStride);
          }
        } catch (Exception err) {
        }
      }
      // The same side swap as in drawBoardPieces chooses the symbol row.
      int value = matchState.board.cells[(cursorRow * 10) + cursorCol];
      if (sideFlipped == 1) {
        if (value < 13) {
          value += 13;
        } else {
          value -= 13;
        }
      }
      int isTop = value > 13 ? 0 : 1;
      if (value > 13) {
        value -= 13;
      }
      if (matchState.board.ownerAt((cursorRow * 10) + cursorCol) == 1) {
        value = 0;
      }
      IsoGame.drawImageRegion(valX, valY, symbolStride * value, isTop * symbolH,
          symbolW, symbolH, 2);
      return;
    }
    //.Otherwise just show a simple square cursor
    try {
      // On other squares the cursor is a yellow outline with a black outline around it.
      IsoGame.graphics.setColor(16776960); // Yellow
      IsoGame.graphics.drawRect((cursorCol * cellPitch) + boardOffsetX,
          (cursorRow * cellPitch) + boardOffsetY, cellPitch - 1,
          cellPitch - 1);
      IsoGame.graphics.setColor(0, 0, 0);
      IsoGame.graphics.drawRect((cursorCol * cellPitch) + boardOffsetX - 1,
          (cursorRow * cellPitch) + boardOffsetY - 1, cellPitch + 1,
          cellPitch + 1);
    } catch (Exception err) {
    }
  }

  /**
   * Runs once before each draw, in this order: a requested save; an intro restart or pause
   * handling; then the first of a move slide, a battle slide or a transition step that is active.
   * The slide branches return, so the bars do not move while a piece is animating.
   */
  protected final void update() {
    //.Frame logic before each draw
    if (saveRequested) {
      // saveRequested is cleared after the write, so a request raised during saveRecords would be
      // dropped.
      saveRecords();
      saveRequested = false;
    }
    // A pending intro restart takes this frame, and animation resumes on the next.
    if (introPending) {
      introPending = false;
      if ((IsoGame.currentScreen == 2 || IsoGame.currentScreen == 5) && soundOn) {
        super.stopSound(-1);
        super.loadSound("intro", 0);
        super.playSound(-1, 0, volume);
      }
    } else if (paused) {
      super.stopSound(-1);
      if (hintsEnabled) {
        return;
      }
    } else if (!paused) {
      // Slides advance two pixels per frame.
      if (animKind > 0) {
        animStep += 2;
        // An odd pitch would step from cellPitch - 1 past cellPitch, so the step is pulled back to
        // land exactly on the cell. With pitch 17 the steps run 2, 4, … 16, then 17, then 19 ends
        // the slide.
        if (animStep == cellPitch - 1) {
          animStep = cellPitch;
        }
        if (animStep > cellPitch) {
          animStep = 0;
          animDx = 0;
          animDy = 0;
          animKind = 0;
          // A slide that ends in a battle plays the result; otherwise, on the computer's turn
          // during play, the computer moves next.
          if (animating) {
            playResultSound();
          }
          if (matchState.turn == 1 && !animating && phase == 2) {
            matchState.computerMove();
          }
          //.Redraw the back buffer
          if (offscreenEnabled) {
            // The back buffer is rebuilt now that the slide's destination square is drawn again.
            try {
              drawBoardPieces(backBuffer.getGraphics(), 0);
            } catch (Exception err) {
            }
          }
        }
        return;
      } else if (animating) {
        //.used after drawing two selected pieces
        if (slideOffset < symbolW >> 1) {
          // The two battle pieces move 2 pixels per frame toward the centre, capped at symbolW /
          // 2.
          slideOffset += 2;
        }
        if (slideOffset > symbolW >> 1) {
          slideOffset = symbolW >> 1;
        }
        return;
      }
      // Closing adds 15 pixels per frame until the bars pass the middle by 16, then the target
      // screen is loaded and the bars open. On a 128-pixel screen the switch comes at 90, after
      // six frames.
      if (transitionDir != 0) {
        if (transitionDir == -1) {
          transitionOffset += 15;
          if (transitionOffset > (IsoGame.screenHeight / 2) + 16) {
            transitionDir = 1;
            loadScreenImages(transitionTarget);
            IsoGame.setScreen(transitionTarget);
            return;
          }
        }
        if (transitionDir == 1) {
          transitionOffset -= 15;
          if (transitionOffset < 0) {
            transitionDir = 0;
            transitionOffset = 0;
          }
        }
      }
    }
  }

  /**
   * Only presses are handled. While paused, only key 14 resumes; during a
   * transition every key is ignored. Keypad 2, 8, 4 and 6 map to the direction codes 10 to 13, and
   * 5 maps to fire (16). 14 and 15 are the left and right soft keys, and 9 switches colour on the
   * lineup screen.
   */
  protected final void onKey(boolean pressed, int keyCode) {
    //.Process a key press event - if paused just resume the game
    if (paused) {
      // Only key 14 ends the pause; every other key is dropped.
      if (keyCode == 14) {
        resumeGame();
      }
      return;
    }
    if (transitionDir != 0) {
      return;
    }
    //.Get the graphics object for the offscreen image
    Graphics offscreenGraphics = null;
    // The back-buffer Graphics is fetched once here; it stays null when offscreen drawing is off
    // or failed.
    if (offscreenEnabled && backBuffer != null) {
      try {
        offscreenGraphics = backBuffer.getGraphics();
      } catch (Exception err) {
      }
    }
    if (!pressed) {
      return;
    }
    //.Convert keys
    int key = keyCode == 2 ? 10 : keyCode == 8 ? 11 : keyCode == 4 ? 12
        : keyCode == 6 ? 13 : keyCode == 5 ? 16 : keyCode;
    // Keypad 2, 8, 4, 6 and 5 become 10, 11, 12, 13 and 16; other codes pass through unchanged, so
    // key 9 stays 9.
    switch (IsoGame.currentScreen) {
      case 1: // Splash screen
        // Any key on the splash skips ahead to the menu.
        menuSelection = hasSavedGame ? 0 : 1;
        setTransition(2);
        return;
      case 2: // Menu screen
        // Up stops at 0.
        if (key == 10) {
          if (menuSelection > 0) {
            --menuSelection;
          }
          //.Skip the volume/vibration controls if unsupported
          if (menuState == 1 && menuSelection == 1) {
            // Moving up onto the volume row goes on to the sound row when volume cannot be set, or
            // back to vibration when sound is unsupported.
            if (soundSupported) {
              if (!soundOn || !volumeSupported) {
                menuSelection = 0;
              }
            } else {
              menuSelection = 2;
            }
          }
        } else if (key == 11) {
          // The bound uses menuItemCount, so on screens where it is 0 the selection never rises.
          if (menuSelection < menuItemCount - 1) {
            ++menuSelection;
          }
          //.Skip the volume/vibration controls if unsupported
          if (menuState == 1) {
            // Down skips the rows that are absent. A selection of 0 here can only come from -1,
            // the value set when neither sound nor vibration exists, so it is put back to -1.
            switch (menuSelection) {
              case 0:
                menuSelection = -1;
                break;
              case 1:
                if (!soundOn || !volumeSupported) {
                  if (vibrationSupported) {
                    menuSelection = 2;
                  } else {
                    menuSelection = 0;
                  }
                }
                break;
              case 2:
                if (!vibrationSupported && soundSupported) {
                  if (!soundOn || !volumeSupported) {
                    menuSelection = 0;
                  } else {
                    menuSelection = 1;
                  }
                }
                break;
            }
          }
        }
        switch (menuState) {
          case 0: // Main menu
            // Resume cannot be selected without a saved game; the selection falls to New Game.
            if (menuSelection == 0 && !hasSavedGame) {
              menuSelection = 1;
            }
            // Without an Options row, index 2 is skipped in the direction of travel.
            if (menuSelection == 2 && !hasOptionsMenu) {
              if (key == 11) {
                menuSelection = 3;
              } else if (key == 10) {
                menuSelection = 1;
              }
            }
            // The right soft key opens the quit confirmation, whichever row is selected.
            if (key == 15) {
              menuState = 6; // Quit confirmation
              menuSelection = 0;
              menuItemCount = 0;
              if (hintsEnabled) {
                getString(28); // YES
              }
              if (hintsEnabled) {
                getString(27); // NO
              }
              break;
            }
            // Only fire or the left soft key activates the selected row.
            if (key != 16 && key != 14) {
              break;
            }
            switch (menuSelection) {
              case 0: // Resume game
                // Resuming goes to the board without starting a new match, so the match loaded
                // from record 1 continues.
                super.stopSound(0);
                setTransition(3);
                if (offscreenEnabled) {
                  drawBoardPieces(offscreenGraphics, 0); // All
                }
                break;
              case 1: // New game menu
                confirmDialog = false;
                menuState = 2;
                menuSelection = 0;
                menuItemCount = 2;
                if (hintsEnabled) {
                  getString(4); // SELECT
                }
                if (hintsEnabled) {
                  getString(22); // MENU
                }
                break;
              case 2: // Options menu
                // The selection starts on the first row that exists, or on -1 when the options
                // menu has no rows.
                menuState = 1; // Options
                if (soundSupported) {
                  menuSelection = 0;
                } else if (vibrationSupported) {
                  menuSelection = 2;
                } else {
                  menuSelection = -1;
                }
                menuItemCount = 3;
                if (!soundSupported) {
                  soundOn = false; // OFF
                }
                if (hintsEnabled) {
                  getString(4); // SELECT
                }
                if (hintsEnabled) {
                  getString(22); // MENU
                }
                break;
              case 3: // Instructions
                // Resetting lastScrollIndex makes drawHelpText page the first page again.
                scrollIndex = 0;
                lastScrollIndex = -1;
                setTransition(5);
                break;
              case 4: // Score
                menuState = 5;
                menuSelection = 0;
                menuItemCount = 0;
                if (hintsEnabled) {
                  getString(22); // MENU
                }
                break;
              case 5: // About
                prepareAboutText();
                menuState = 4;
                menuSelection = 0;
                menuItemCount = 0;
                if (hintsEnabled) {
                  getString(22); // MENU
                }
                break;
            }
            break;
          case 1: // Options screen
            // Leaving options writes the settings record immediately.
            if (key == 15) {
              super.saveRecord(0);
              menuState = 0;
              menuSelection = 1; /* NEW GAME */
              menuItemCount = 6;
              if (hintsEnabled) {
                getString(4); // SELECT
              }
              if (hintsEnabled) {
                getString(9); // EXIT
              }
              break;
            }
            // Left and right adjust the volume only while the volume row is selected and sound is
            // on.
            if (key != 16 && key != 14) {
              if (menuSelection == 1 && soundOn) {
                if (key == 12) {
                  volume -= 10;
                }
                if (key == 13) {
                  volume += 10;
                }
                if (volume > 100) {
                  volume = 100;
                }
                if (volume < 0) {
                  volume = 0;
                }
                super.setVolume(0, volume);
              }
              break;
            }
            switch (menuSelection) {
              case 0: // Sound
                // Turning sound on starts the intro tune at once; turning it off stops slot 0.
                if (soundOn) {
                  super.stopSound(0);
                } else {
                  super.stopSound(-1);
                  super.loadSound("intro", 0);
                  super.playSound(-1, 0, volume);
                }
                soundOn = !soundOn && soundSupported;
                break;
              case 2: // Vibration
                vibrateOn = !vibrateOn && vibrationSupported;
                break;
            }
            break;
          case 2: // New game menu
            //.If a saved game exists, ask before starting over
            if (key == 15 && !confirmDialog) {
              menuState = 0;
              menuSelection = 1;
              menuItemCount = 6;
              if (hintsEnabled) {
                getString(4); // SELECT
              }
              if (hintsEnabled) {
                getString(9); // EXIT
              }
              break;
            } else if (key == 15 && confirmDialog) {
              confirmDialog = false;
              break;
            } else if (key == 14 && confirmDialog) {
              // Confirming the dialog counts a loss when the abandoned game was a campaign, then
              // starts the chosen mode.
              confirmDialog = false;
              if (gameMode == 0) {
                ++lossCount; // LOSS
              }
              if (menuSelection == 0) {
                startGame(0);
                setTransition(3);
              } else if (menuSelection == 1) {
                startGame(1);
                setTransition(3);
              }
              break;
            }
            if (key != 16 && key != 14) {
              break;
            }
            // A saved game makes starting a new one ask first; otherwise the match starts and the
            // bars close toward the board.
            switch (menuSelection) {
              case 0: // Campaign
                if (hasSavedGame) {
                  confirmDialog = true;
                  if (hintsEnabled) {
                    getString(28); // YES
                  }
                  if (hintsEnabled) {
                    getString(27); // NO
                  }
                } else {
                  startGame(0);
                  setTransition(3);
                }
                break;
              case 1: // Multiplayer
                if (hasSavedGame) {
                  confirmDialog = true;
                  if (hintsEnabled) {
                    getString(28); // YES
                  }
                  if (hintsEnabled) {
                    getString(27); // NO
                  }
                } else {
                  startGame(1);
                  setTransition(3);
                }
                break;
            }
            break;
          case 4: // About screen
            if (key == 15) {
              menuState = 0;
              menuSelection = 1; /* NEW GAME */
              menuItemCount = 6;
              if (hintsEnabled) {
                getString(4); // SELECT
              }
              if (hintsEnabled) {
                getString(9); // EXIT
              }
            }
            // Up and down page the About text.
            if (key == 11) {
              TextPager.pageDown();
            }
            if (key == 10) {
              TextPager.pageUp();
            }
            break;
          case 5: // Score screen
            if (key == 15) {
              menuState = 0;
              menuSelection = 1; /* NEW GAME */
              menuItemCount = 6;
              if (hintsEnabled) {
                getString(4); // SELECT
              }
              if (hintsEnabled) {
                getString(9); // EXIT
              }
            }
            break;
          case 6: // Quit confirmation
            // Yes exits through shutdown; No returns to the main menu.
            if (key == 14) {
              transitionDir = 1;
              super.shutdown();
            } else if (key == 15) {
              menuState = 0;
              menuSelection = 1; /* NEW GAME */
              menuItemCount = 6;
              if (hintsEnabled) {
                getString(4); // SELECT
              }
              if (hintsEnabled) {
                getString(9); // EXIT
              }
            }
            break;
        }
        return;
      case 3: // Game board
        if (phase == 0) {
          //.The lineup screen
          if (key == 13) {
            // Right and left cycle lineups 0..12 with wrap-around and drop any mirroring; only the
            // player's side of the back buffer is redrawn.
            ++setupIndex;
            if (setupIndex > 12) {
              setupIndex = 0;
            }
            flipped = false;
            applySetup(setupIndex, flipped);
            if (offscreenEnabled) {
              drawBoardPieces(offscreenGraphics, 2);
            }
          }
          if (key == 12) {
            --setupIndex;
            if (setupIndex < 0) {
              setupIndex = 12;
            }
            flipped = false;
            applySetup(setupIndex, flipped);
            if (offscreenEnabled) {
              drawBoardPieces(offscreenGraphics, 2);
            }
          }
          // Flip toggles the mirroring of the current lineup.
          if (key == 15) {
            flipped = !flipped;
            applySetup(setupIndex, flipped);
            if (offscreenEnabled) {
              drawBoardPieces(offscreenGraphics, 2);
            }
          }
          // Key 9 swaps which sheet row each side uses, and with it who moves first.
          if (key == 9) {
            sideFlipped = sideFlipped == 0 ? 1 : 0;
            if (offscreenEnabled) {
              drawBoardPieces(offscreenGraphics, 2);
            }
          }
          //.If ready pressed, then let the player rearrange the pieces
          if (key == 14) {
            // Ready moves on to arranging; layoutBoard swaps in the arrangement prompt.
            phase = 1;
            layoutBoard();
            if (hintsEnabled) {
              getString(21); // READY
            }
            if (offscreenEnabled) {
              drawBoardPieces(offscreenGraphics, 2);
              return;
            }
          }
          break;
        }
        // Ready during arrangement starts play. From here on hasSavedGame makes saveRecords write
        // record 1.
        if (phase == 1 && key == 14) {
          //.Lineup finished, start playing
          moveStage = 0;
          moveFromCol = -1;
          moveFromRow = -1;
          // A game now exists, so saveRecords will also write record 1.
          hasSavedGame = true;
          // With the sides swapped, the computer takes turn 1 and moves first; the tracker is set
          // up from the final lineup before any move.
          if (sideFlipped == 1) {
            matchState.turn = 1;
          }
          matchState.tracker.setup(matchState.board);
          matchState.board.setTurn(matchState.turn);
          phase = 2;
          if (sideFlipped == 1) {
            matchState.computerMove();
          }
          layoutBoard();
          if (hintsEnabled) {
            getString(23); // YARD
          }
          if (hintsEnabled) {
            getString(22); // MENU
          }
          if (offscreenEnabled) {
            drawBoardPieces(offscreenGraphics, 0); // All
            return;
          }
          break;
        }
        if (phase == 3 && key == 15) {
          // Game over: return to the menu. saveRequested makes update write the records.
          saveRequested = true;
          // Leaving a finished game also cancels any battle display.
          showingSelection = false;
          animating = false;
          menuState = 0;
          menuSelection = 1; /* NEW GAME */
          menuItemCount = 6;
          setTransition(2);
          return;
        }
        // During a battle any key closes it; on the computer's turn the computer then moves.
        if (phase == 2 && animating) {
          animating = false;
          showingSelection = false;
          slideOffset = 0;
          if (matchState.turn == 1) {
            matchState.computerMove();
            return;
          }
          break;
        }
        //.Ignore key events during move
        if (phase == 2 && (animKind > 0 || animating)) {
          // Keys are ignored while a piece slides.
          break;
        }
        switch (key) {
          case 2: // Up
          case 10: // Up
            // Cursor moves stop at the board edges.
            if (cursorRow == 0) {
              return;
            }
            // While a piece is picked up, the cursor may step back toward the source row or onto a
            // square matchState.canMove accepts; during arrangement it moves freely.
            if (phase == 1 || moveStage == 0
                || (cursorRow - 1 == moveFromRow)) {
              --cursorRow;
            } else if (matchState.canMove((moveFromRow * 10) + moveFromCol,
                ((cursorRow - 1) * 10) + cursorCol)) {
              --cursorRow;
            }
            // During arrangement the cursor stays in rows 6 to 9.
            if (phase == 1 && cursorRow < 6) {
              cursorRow = 6;
              return;
            }
            break;
          case 4: // Left
          case 12: // Left
            if (cursorCol == 0) {
              return;
            }
            if (phase == 1 || moveStage == 0
                || (cursorCol - 1 == moveFromCol)) {
              --cursorCol;
              return;
            }
            if (matchState.canMove((moveFromRow * 10) + moveFromCol,
                (cursorRow * 10) + cursorCol - 1)) {
              --cursorCol;
              return;
            }
            break;
          case 5: // Fire
          case 16: // Fire
            if (moveStage == 0) { // Not moving
              //.Only the player's own pieces can be picked up
              if (matchState.turn == 2
                  && matchState.board.ownerAt((cursorRow * 10) + cursorCol) == 2
                  && !(phase == 1 && cursorRow < 5)) {
                // Only the player's own pieces on turn 2 can be picked up.
                moveStage = 1; // Moving
                moveFromCol = cursorCol;
                moveFromRow = cursorRow;
                return;
              }
              break;
            }
            if (moveStage == 1) {
              if (phase == 1) { // Swap two pieces
                // Swaps stay inside rows 6 to 9 and exchange both the codes and the known flags of
                // the two squares.
                if (cursorRow < 6) {
                  return;
                }
                int swapTmp = matchState.board.cells[(cursorRow * 10)
                    + cursorCol];
                boolean swapFlag = matchState.board.known[(cursorRow * 10)
                    + cursorCol];
                matchState.board.cells[(cursorRow * 10) + cursorCol] = matchState.board.cells[(moveFromRow * 10)
                    + moveFromCol];
                matchState.board.known[(cursorRow * 10) + cursorCol] = matchState.board.known[(moveFromRow * 10)
                    + moveFromCol];
                matchState.board.cells[(moveFromRow * 10) + moveFromCol] = swapTmp;
                matchState.board.known[(moveFromRow * 10) + moveFromCol] = swapFlag;
                moveStage = 0;
                if (offscreenEnabled) {
                  drawBoardPieces(offscreenGraphics, 2);
                  return;
                }
              } else {
                // Firing on the source square puts the piece back down.
                if (cursorCol == moveFromCol && cursorRow == moveFromRow) {
                  //.Cancel move, since we can't move onto ourself
                  moveStage = 0;
                  if (offscreenEnabled) {
                    drawBoardPieces(offscreenGraphics, 0);
                  }
                  return;
                }
                int moved = matchState.move(moveFromRow * 10 + moveFromCol,
                    cursorRow * 10 + cursorCol);
                // A result of -1 from matchState.move keeps the piece picked up, so the player can
                // choose another square.
                if (moved != -1) {
                  moveStage = 0;
                }
                if (offscreenEnabled) {
                  drawBoardPieces(offscreenGraphics, 0);
                }
              }
            }
            break;
          case 6: // Right
          case 13: // Right
            if (cursorCol == 9) {
              return;
            }
            if (phase == 1 || moveStage == 0
                || (cursorCol + 1 == moveFromCol)) {
              ++cursorCol;
              return;
            }
            if (matchState.canMove((moveFromRow * 10) + moveFromCol,
                (cursorRow * 10) + cursorCol + 1)) {
              ++cursorCol;
              return;
            }
            break;
          case 8: // Down
          case 11: // Down
            if (cursorRow == 9) {
              return;
            }
            if (phase == 1 || moveStage == 0
                || (cursorRow + 1 == moveFromRow)) {
              ++cursorRow;
            } else if (matchState.canMove((moveFromRow * 10) + moveFromCol,
                ((cursorRow + 1) * 10) + cursorCol)) {
              ++cursorRow;
            }
            if (phase == 1 && cursorRow < 6) {
              cursorRow = 6;
              return;
            }
            break;
          case 14: // Left soft key
            // The left soft key opens the graveyard in every phase except arrangement.
            if (phase != 1) {
              setTransition(4);
              return;
            }
            break;
          case 15: // Right soft key
            // The right soft key leaves a game in play or finished, saving it on the next update.
            if (phase != 1 && phase != 0) {
              saveRequested = true;
              menuState = 0;
              menuSelection = 1; /* NEW GAME */
              menuItemCount = 6;
              setTransition(2);
              return;
            }
            break;
          default:
            break;
        }
        break;
      case 4: // Graveyard
        // Either soft key returns from the graveyard to the board.
        if (key != 14 && key != 15) {
          break;
        }
        setTransition(3);
        return;
      case 5: // Help screen
        // Down moves to the next page only when TextPager reports no further scrolling; up works
        // the same way toward page 0.
        if (key == 11 && !TextPager.scrollDown() && scrollIndex < 11) {
          ++scrollIndex;
        }
        if (key == 10 && !TextPager.scrollUp() && scrollIndex > 0) {
          --scrollIndex;
        }
        if (key == 15) { // Right soft key
          setTransition(2);
          return;
        }
        break;
      case 7: // Victory screen
      case 8: // Defeat screen
        // Returning to the board from a result screen shows the final position with phase already
        // at 3.
        if (key == 15) { // Right soft key
          animKind = 0;
          animating = false;
          setTransition(3);
          return;
        }
        break;
      default:
        break;
    }
  }

  /**
   * Writes the records: settings always, the game only while hasSavedGame is set, and nothing
   * before initResources has set canSave.
   */
  protected final void saveRecords() {
    // Record 0 is written first, so the settings are stored even if writing the game fails.
    if (canSave) {
      super.saveRecord(0);
      if (hasSavedGame) {
        super.saveRecord(1);
      }
    }
  }

}
