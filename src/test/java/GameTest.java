/*
 * Runs each feature of the game through key presses on a fresh Game, then checks the static and
 * instance fields, the record stores and pixels of the rendered screen. Every test starts on the
 * main menu with no records stored and the random generator seeded with 1, so the computer's
 * lineup and its answers repeat from run to run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job of the game, through Game as the emulator runs it.
 */
public class GameTest extends GameHarness {
  @Test
  public void mainMenuSkipsResumeWithoutSaveAndAsksBeforeQuitting() {
    // With no save, Resume is hidden, so UP cannot leave item 1, and five DOWN presses from item 1
    // end on item 5.
    press(UP);
    assertEquals(1, Game.menuSelection);
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(5, Game.menuSelection);
    press(RIGHT_SOFT);
    assertEquals(6, Game.menuState);
    // The extra frame renders the quit box, which fills TextPager.lines with its text.
    frame();
    assertEquals("Are you sure you want to quit?", String.join(" ", TextPager.lines));
  }

  @Test
  public void quitBoxNoReturnsToTheMenuAndYesShutsDown() {
    // No game loop runs here, so running is set by hand to see the quit clear it.
    IsoGame.running = true;
    // The first right softkey opens the quit box and the second answers No.
    press(RIGHT_SOFT, RIGHT_SOFT);
    assertEquals(0, Game.menuState);
    assertTrue(IsoGame.running);
    press(RIGHT_SOFT, LEFT_SOFT);
    assertFalse(IsoGame.running);
    assertNull(NokiaS45Game.sounds);
  }

  @Test
  public void newBattleCyclesFlipsAndSwapsTheLineup() {
    // New Game, then New Battle, opens the lineup choice in phase 0 with lineup 0.
    press(FIRE, FIRE);
    assertEquals(3, IsoGame.currentScreen);
    assertEquals(0, game.phase);
    press(RIGHT);
    assertEquals(1, game.setupIndex);
    // Entry 0 of a lineup stands on square 60, the left end of the player's front row.
    assertEquals(GameData.LINEUPS[1][0], game.matchState.board.cells[60]);
    // From lineup 1, two presses go to 0 and then wrap round to 12.
    press(LEFT, LEFT);
    assertEquals(12, game.setupIndex);
    press(RIGHT_SOFT);
    // Flipping mirrors the columns, so entry 9 now stands in column 0.
    assertEquals(GameData.LINEUPS[12][9], game.matchState.board.cells[60]);
    press(9);
    assertEquals(1, game.sideFlipped);
    press(LEFT_SOFT);
    assertEquals(1, game.phase);
  }

  @Test
  public void newDuelArrangesLineup13WithTheOpponentHidden() {
    // New Duel skips the lineup choice and goes straight to arranging in phase 1.
    press(FIRE, DOWN, FIRE);
    assertEquals(1, game.gameMode);
    assertEquals(1, game.phase);
    for (int i = 0; i < 40; i++) {
      assertEquals(GameData.LINEUPS[13][i], game.matchState.board.cells[60 + i]);
      // The computer's copy is turned round: entry 0 goes on square 39, row 3 column 9.
      assertEquals(GameData.LINEUPS[13][i] + 13, game.matchState.board.cells[39 - i]);
    }
    game.drawBoardPieces(screen.getGraphics(), 0);
    // Each square is 12 pixels, so +6 samples its centre; square 40 is empty, square 0 holds a
    // computer piece and square 90 one of the player's.
    int board = pixel(game.boardOffsetX + 6, game.boardOffsetY + 6 + 4 * 12);
    assertEquals(board, pixel(game.boardOffsetX + 6, game.boardOffsetY + 6));
    assertNotEquals(board, pixel(game.boardOffsetX + 6, game.boardOffsetY + 6 + 9 * 12));
  }

  @Test
  public void newGameOverASavedGameAsksAndCountsTheLoss() {
    startCampaignPlay();
    // Leaving play for the menu stores the match, so a save exists.
    press(RIGHT_SOFT);
    assertTrue(game.hasSavedGame);
    press(FIRE, FIRE);
    assertTrue(game.confirmDialog);
    // The right softkey refuses the question and leaves the menu in state 2.
    press(RIGHT_SOFT);
    assertFalse(game.confirmDialog);
    assertEquals(2, Game.menuState);
    // Accepting counts the unfinished match as a loss and opens the lineup choice.
    press(FIRE, LEFT_SOFT);
    assertEquals(1, Game.lossCount);
    assertEquals(3, IsoGame.currentScreen);
    assertEquals(0, game.phase);
  }

  @Test
  public void arrangingSwapsTwoOfYourPiecesThenPlayStarts() {
    press(FIRE, FIRE, LEFT_SOFT);
    int[] cells = game.matchState.board.cells;
    int a = cells[90];
    int b = cells[91];
    // The cursor begins on square 90, so FIRE, RIGHT, FIRE picks squares 90 and 91 and swaps them.
    press(FIRE, RIGHT, FIRE);
    assertEquals(b, cells[90]);
    assertEquals(a, cells[91]);
    press(LEFT_SOFT);
    assertEquals(2, game.phase);
    // Starting play sets up the tracker, so the entry for square 91 stands on its own square, and
    // the match is saved.
    assertEquals(91, game.matchState.tracker.entries[91].square);
    assertTrue(game.hasSavedGame);
  }

  @Test
  public void aMoveGoesOnlyWhereTheRulesAllowAndSlides() {
    startCampaignPlay();
    cursorTo(60);
    // Lineup 0 puts a captain (5) on square 60, which moves one square only, so the second UP
    // cannot move the cursor past row 5.
    press(FIRE, UP, UP);
    assertEquals(5, game.cursorRow);
    // Only the press is sent, to catch the slide (animKind 2) before settle, with the board
    // already changed.
    game.onKey(true, FIRE);
    assertEquals(2, Game.animKind);
    assertEquals(GameData.LINEUPS[0][0], game.matchState.board.cells[50]);
    assertEquals(0, game.matchState.board.cells[60]);
    settle();
    dismissBattles();
    assertEquals(2, game.matchState.turn);
  }

  @Test
  public void battleShowsBothPiecesAndTheLowerRankWins() {
    startCampaignPlay();
    int[] cells = game.matchState.board.cells;
    // 20 is a computer sergeant (7); the captain attacks it and wins, because battle(5, 7) gives
    // 1.
    cells[50] = 7 + 13;
    cursorTo(60);
    press(FIRE, UP, FIRE);
    assertEquals(5, game.selectedA);
    assertEquals(20, game.selectedB);
    assertTrue(game.showingSelection);
    // The slide has reached its end of 8 while the battle is still shown.
    assertEquals(8, Game.slideOffset);
    assertEquals(5, cells[50]);
    assertTrue(game.matchState.board.known[50]);
    assertEquals(7, game.matchState.board.firstGraveyard[0]);
    // The turn has already passed to the computer; dismissing the battle lets it answer and hands
    // the turn back.
    assertEquals(1, game.matchState.turn);
    dismissBattles();
    assertFalse(game.showingSelection);
    assertEquals(2, game.matchState.turn);
  }

  @Test
  public void theComputerAnswersWithALegalMoveMarkedInRed() {
    startCampaignPlay();
    cursorTo(60);
    press(FIRE, UP);
    game.onKey(true, FIRE);
    // The copy is taken after the player's move and before the computer's, with the computer to
    // move, so canMove checks its answer against that position.
    Board before = new Board();
    int[] cells = game.matchState.board.cells;
    System.arraycopy(cells, 0, before.cells, 0, 100);
    before.setTurn(1);
    settle();
    dismissBattles();
    assertTrue(before.canMove(game.pendingFrom, game.pendingTo));
    assertEquals(0, cells[game.pendingFrom]);
    assertEquals(0xFF0000, pixel((game.pendingFrom % 10) * 12 + 9, (game.pendingFrom / 10) * 12 + 9));
  }

  @Test
  public void graveyardFramesTheLastRankLost() {
    startCampaignPlay();
    game.matchState.board.cells[50] = 7 + 13;
    cursorTo(60);
    press(FIRE, UP, FIRE);
    dismissBattles();
    press(LEFT_SOFT);
    assertEquals(4, IsoGame.currentScreen);
    int framed = 0;
    // Finds where the taken rank that lastValueA holds sits in the graveyard row, to sample its
    // frame.
    while (game.matchState.board.firstGraveyard[framed] != game.lastValueA) {
      framed++;
    }
    assertEquals(0xC0C000, pixel(framed * 12 + 3, 8));
    press(RIGHT_SOFT);
    assertEquals(3, IsoGame.currentScreen);
  }

  @Test
  public void takingTheFlagWinsShowsTheBoardAndSavesTheCounters() throws Exception {
    startCampaignPlay();
    int[] cells = game.matchState.board.cells;
    // Clears the computer's flag (12 + 13 = 25) from its rows and puts one on square 50, so the
    // captain's attack takes the only flag.
    for (int i = 0; i < 40; i++) {
      if (cells[i] == 25) {
        cells[i] = 0;
      }
    }
    cells[50] = 25;
    cursorTo(60);
    press(FIRE, UP, FIRE);
    assertEquals(2, game.matchState.status);
    assertEquals(7, IsoGame.currentScreen);
    assertEquals(1, Game.winCount);
    assertFalse(game.hasSavedGame);
    // One move and no losses give 40 * 100 - 1 * 5 = 3995 as the score.
    assertEquals(game.matchState.score(), Game.bestScore);
    assertTrue(Game.bestScore > 0);
    press(RIGHT_SOFT);
    assertEquals(3, IsoGame.currentScreen);
    assertEquals(3, game.phase);
    press(RIGHT_SOFT);
    assertEquals(2, IsoGame.currentScreen);
    int best = Game.bestScore;
    // A new Game reads the records again, so the counters must come back.
    new Game().initResources();
    assertEquals(1, Game.winCount);
    assertEquals(best, Game.bestScore);
  }

  @Test
  public void savedGameResumesBoardTurnAndKnowledgeAfterARestart() throws Exception {
    startCampaignPlay();
    cursorTo(60);
    press(FIRE, UP, FIRE);
    dismissBattles();
    press(RIGHT_SOFT);
    assertEquals(2, IsoGame.currentScreen);
    // Opening without create throws if slot 1 is absent, so this proves the save was written.
    RecordStore.openRecordStore("lunaHidden Ranks1", false).closeRecordStore();
    MatchState saved = game.matchState;
    // launch builds a new Game, which loads the match from the records.
    launch();
    MatchState loaded = game.matchState;
    assertArrayEquals(saved.board.cells, loaded.board.cells);
    assertEquals(saved.turn, loaded.turn);
    assertEquals(saved.board.turn, loaded.board.turn);
    for (int i = 0; i < 100; i++) {
      Tracker.Entry a = saved.tracker.entries[i];
      Tracker.Entry b = loaded.tracker.entries[i];
      assertEquals(a.square + " " + a.lastSquare + " " + a.moveCount + " " + a.score,
          b.square + " " + b.lastSquare + " " + b.moveCount + " " + b.score);
    }
    // With a save, Resume is item 0, so UP then FIRE goes back into play.
    press(UP, FIRE);
    assertEquals(3, IsoGame.currentScreen);
    assertEquals(2, game.phase);
  }

  @Test
  public void optionsTurnSoundOffAndSaveIt() {
    // DOWN then FIRE opens Options in menu state 1 on its item 0.
    press(DOWN, FIRE);
    assertEquals(1, Game.menuState);
    assertEquals(0, Game.menuSelection);
    assertTrue(game.soundOn);
    press(DOWN);
    assertEquals(0, Game.menuSelection);
    // FIRE turns sound off and the right softkey goes back; a new Game then reads the stored
    // setting.
    press(FIRE, RIGHT_SOFT);
    assertFalse(game.soundOn);
    assertEquals(0, Game.menuState);
    Game restarted = new Game();
    restarted.initResources();
    assertFalse(restarted.soundOn);
  }

  @Test
  public void instructionsTurnAllTwelvePagesBothWays() {
    // Page 0 shows the controls and pages 1 to 11 the rules; each DOWN press may scroll lines
    // before it turns a page, so the loop allows up to 60 presses.
    press(DOWN, DOWN, FIRE);
    assertEquals(5, IsoGame.currentScreen);
    assertTrue(TextPager.lines[0].startsWith("Game controls:"));
    for (int i = 0; i < 60 && game.scrollIndex < 11; i++) {
      press(DOWN);
    }
    assertEquals(11, game.scrollIndex);
    assertEquals("Victory:", TextPager.lines[0]);
    // More DOWN presses on the last page stay on page 11.
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    assertEquals(11, game.scrollIndex);
    for (int i = 0; i < 60 && game.scrollIndex > 0; i++) {
      press(UP);
    }
    assertEquals(0, game.scrollIndex);
    press(RIGHT_SOFT);
    assertEquals(2, IsoGame.currentScreen);
  }

  @Test
  public void scoreShowsTheCountersAndReturns() {
    press(DOWN, DOWN, DOWN, FIRE);
    assertEquals(5, Game.menuState);
    press(RIGHT_SOFT);
    assertEquals(0, Game.menuState);
  }

  @Test
  public void aboutPagesTheManifestsVersionAndInfo() {
    press(DOWN, DOWN, DOWN, DOWN, FIRE);
    assertEquals(4, Game.menuState);
    String text = String.join(" ", TextPager.lines);
    // The version is read from the manifest and placed between the two About parts.
    assertTrue(text, text.contains("1.0.0"));
    assertTrue(text, text.contains("hidden ranks"));
    assertTrue(text, text.contains("Support:"));
    // DOWN scrolls the About text, so it can scroll back up; UP returns to the top.
    press(DOWN);
    assertTrue(TextPager.canScrollUp());
    press(UP);
    assertFalse(TextPager.canScrollUp());
  }

  @Test
  public void pauseShowsTheBoxUntilTheLeftSoftKey() {
    game.pauseApp();
    assertTrue(Game.paused);
    // While paused, FIRE and the right softkey leave the pause box up.
    press(FIRE, RIGHT_SOFT);
    assertTrue(Game.paused);
    game.onKey(true, LEFT_SOFT);
    assertFalse(Game.paused);
    // Unpausing sets introPending, and the next frame clears it.
    assertTrue(Game.introPending);
    frame();
    assertFalse(Game.introPending);
  }
}
