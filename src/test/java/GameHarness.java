import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;

/**
 * Drives a Game as the game loop and the canvas do: keys go to onKey, each frame applies the
 * pending screen, runs update and renders onto an image of the device's screen size.
 */
abstract class GameHarness {
  static final int UP = 10, DOWN = 11, LEFT = 12, RIGHT = 13, LEFT_SOFT = 14, RIGHT_SOFT = 15,
      FIRE = 16;

  Game game;

  Image screen;

  /**
   * A fresh game on the main menu with no records stored, as after the splash screen.
   */
  @Before
  public void startOnTheMenu() throws Exception {
    Emulator.start();
    Emulator.deleteRecords();
    IsoGame.paused = false;
    Game.paused = false;
    Game.introPending = false;
    Game.saveRequested = false;
    Game.menuState = 0;
    Game.menuSelection = 1;
    Game.menuItemCount = 6;
    Game.transitionDir = 0;
    Game.transitionOffset = 0;
    Game.animKind = 0;
    Game.animating = false;
    Game.slideOffset = 0;
    launch();
  }

  /**
   * Starts the program anew on the main menu: it reads the records, loads the splash and menu
   * screens and shows the menu.
   */
  void launch() {
    game = new Game();
    IsoGame.random = new Random(1);
    screen = Image.createImage(IsoGame.screenWidth, IsoGame.screenHeight);
    game.initResources();
    game.loadScreenImages(1);
    game.loadScreenImages(2);
    IsoGame.setScreen(2);
    frame();
  }

  /**
   * One pass of the game loop.
   */
  void frame() {
    if (IsoGame.pendingScreen != -1) {
      IsoGame.currentScreen = IsoGame.pendingScreen;
      IsoGame.pendingScreen = -1;
      IsoGame.busy = false;
    }
    if (!IsoGame.busy) {
      game.update();
    }
    IsoGame.graphics = screen.getGraphics();
    game.render();
    IsoGame.graphics = null;
  }

  /**
   * Presses and releases each key, then lets the game settle.
   */
  void press(int... keys) {
    for (int i = 0; i < keys.length; i++) {
      game.onKey(true, keys[i]);
      game.onKey(false, keys[i]);
      settle();
    }
  }

  /**
   * Runs frames until transitions, slides and the computer's answer are over.
   */
  void settle() {
    frame();
    for (int n = 0; n < 500 && (Game.transitionDir != 0 || Game.animKind > 0
        || IsoGame.pendingScreen != -1 || (Game.animating && Game.slideOffset < 8)); n++) {
      frame();
    }
  }

  /**
   * Dismisses battle displays, the player's and the computer's answer to it.
   */
  void dismissBattles() {
    while (Game.animating) {
      press(FIRE);
    }
  }

  int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /**
   * From the main menu: New Game, New Battle, Ready on the lineup, Ready on the arrangement.
   */
  void startCampaignPlay() {
    press(FIRE, FIRE, LEFT_SOFT, LEFT_SOFT);
  }

  /**
   * Moves the cursor to a square, one key at a time.
   */
  void cursorTo(int square) {
    while (game.cursorRow > square / 10) {
      press(UP);
    }
    while (game.cursorRow < square / 10) {
      press(DOWN);
    }
    while (game.cursorCol > square % 10) {
      press(LEFT);
    }
    while (game.cursorCol < square % 10) {
      press(RIGHT);
    }
  }
}
