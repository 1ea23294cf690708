/*
 * Checks a match's battle, movement, ending and scoring rules and the computer's choices on small
 * positions built on a freshly started campaign. Cells 1 to 12 hold the player's ranks and the
 * same ranks plus 13 the computer's; turn 2 is the player's and 1 the computer's. play must run
 * first in each test, and attack and computerMoves build on it. The last test instead plays whole
 * random games, checking piece counts and tracker entries after every turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The rules of a match and the computer opponent, through the MatchState that Game creates for a
 * campaign.
 */
public class MatchStateTest extends GameHarness {
  MatchState match;

  Board board;

  /**
   * A campaign in play on a board that holds the lakes and only the given pieces: pairs of square
   * and cell value.
   */
  void play(int... pieces) {
    // startGame resets the campaign, so each call starts with empty graveyards; a win later moves
    // phase 2 to 3.
    game.startGame(0);
    game.phase = 2;
    match = game.matchState;
    board = match.board;
    // Only positive cells are pieces, so clearing them keeps the lakes.
    for (int i = 0; i < 100; i++) {
      if (board.cells[i] > 0) {
        board.cells[i] = 0;
      }
    }
    for (int i = 0; i < pieces.length; i += 2) {
      board.cells[pieces[i]] = pieces[i + 1];
    }
    // The tracker is set up after the pieces are placed so its entries start on the player's
    // squares.
    match.tracker.setup(board);
    board.setTurn(match.turn);
  }

  /**
   * The player's piece of rank a on square 60 attacks the computer's piece of rank d on 50; both
   * sides keep a scout in a corner so that neither runs out of moves.
   */
  int attack(int a, int d) {
    play(60, a, 50, d + 13, 99, 9, 0, 9 + 13);
    // move returns 1 for a battle, 0 for a plain move and -1 for a refused one.
    assertEquals(1, match.move(60, 50));
    assertEquals(a, game.selectedA);
    assertEquals(d + 13, game.selectedB);
    assertEquals(0, board.cells[60]);
    return board.cells[50];
  }

  @Test
  public void battlesFollowTheRanks() {
    // A lower rank beats a higher one, except that 10 attacking takes 1, 11 holds against 6 but
    // falls to 8, and taking 12 ends the match with status 2. The computer's losses go to
    // firstGraveyard, the player's to secondGraveyard, without the 13 offset.
    assertEquals(3, attack(3, 5));
    assertTrue(board.known[50]);
    assertEquals(5, board.firstGraveyard[0]);
    assertTrue(match.tracker.at(50).revealed);
    assertEquals(3, match.tracker.at(50).piece);
    assertEquals(3 + 13, attack(5, 3));
    assertTrue(board.known[50]);
    assertEquals(5, board.secondGraveyard[0]);
    assertNull(match.tracker.at(50));
    // Equal ranks remove both pieces, leaving square 50 empty and unknown.
    assertEquals(0, attack(4, 4));
    assertEquals(1, board.firstGraveyardCount);
    assertEquals(1, board.secondGraveyardCount);
    assertFalse(board.known[50]);
    assertEquals(10, attack(10, 1));
    assertEquals(1, attack(1, 10));
    assertEquals(11 + 13, attack(6, 11));
    assertEquals(8, attack(8, 11));
    assertEquals(9, attack(9, 12));
    assertEquals(2, match.status);
  }

  @Test
  public void movesStepOneSquareAndAvoidLakesAndOwnPieces() {
    // 42 holds a lake, 41 to 50 is diagonal, 41 to 21 two squares, and 49 to 50 would wrap onto
    // the next row; 11 and 12 never move, and 0 holds a computer piece on the player's turn.
    play(41, 5, 40, 6, 51, 11, 61, 12, 49, 9, 0, 9 + 13);
    assertFalse(match.canMove(41, 42));
    assertFalse(match.canMove(41, 40));
    assertFalse(match.canMove(41, 50));
    assertFalse(match.canMove(41, 21));
    assertTrue(match.canMove(41, 31));
    assertFalse(match.canMove(51, 50));
    assertFalse(match.canMove(61, 60));
    assertFalse(match.canMove(0, 10));
    assertFalse(match.canMove(49, 50));
    assertEquals(-1, match.move(41, 42));
    assertEquals(5, board.cells[41]);
    assertEquals(2, match.turn);
  }

  @Test
  public void scoutsRunStraightOverEmptySquaresOnly() {
    // The scout runs up column 0 to 20 or onto the computer piece on 10 but not past it, and along
    // row 9 to 93 but not over its own piece on 94; the piece on 64 blocks 94 to 54.
    play(90, 9, 94, 9, 64, 5, 0, 9 + 13, 10, 5 + 13);
    assertTrue(match.canMove(90, 20));
    assertTrue(match.canMove(90, 10));
    assertFalse(match.canMove(90, 0));
    assertFalse(match.canMove(90, 21));
    assertTrue(match.canMove(90, 93));
    assertFalse(match.canMove(90, 95));
    assertFalse(match.canMove(94, 54));
    assertEquals(0, match.move(90, 20));
    assertEquals(9, board.cells[20]);
    // Entries keep the index of a piece's starting square and follow it through square and
    // lastSquare.
    assertEquals(20, match.tracker.entries[90].square);
    assertEquals(90, match.tracker.entries[90].lastSquare);
  }

  @Test
  public void matchEndsWhenTheNextSideCannotMoveOrItsFlagIsTaken() {
    // The computer holds only a 12 and an 11, neither of which can move, so any player move wins.
    play(99, 9, 0, 12 + 13, 1, 11 + 13);
    match.move(99, 98);
    assertEquals(2, match.status);
    assertEquals(1, Game.winCount);
    assertEquals(3, game.phase);
    assertEquals(7, IsoGame.pendingScreen);

    // The computer's scout on 50 stands beside the player's 12 on 60.
    play(60, 12, 50, 9 + 13, 99, 9, 0, 11 + 13);
    match.move(99, 98);
    match.computerMove();
    assertEquals(1, match.status);
    assertEquals(1, Game.lossCount);
    assertEquals(8, IsoGame.pendingScreen);

    play(60, 12, 61, 11, 0, 9 + 13);
    computerMoves();
    assertEquals(1, match.status);
  }

  @Test
  public void scoreFallsWithMovesAndLossesButNotBelowZero() {
    play(99, 9, 0, 9 + 13);
    // Ten moves and one lost player piece take 150 off the full 4000 together; a huge move count
    // stops at 0.
    assertEquals(4000, match.score());
    board.moveCount = 10;
    board.secondGraveyardCount = 1;
    assertEquals(3850, match.score());
    board.moveCount = 5000;
    assertEquals(0, match.score());
  }

  @Test
  public void computerTakesShownPiecesItBeatsAndFleesThoseThatBeatIt() {
    // Once the 7 is shown, the 5 attacks it; shown as 1, the 5 steps away. With the 3 hidden, the
    // 8 attacks rather than the scout on 51.
    play(50, 7, 40, 5 + 13, 99, 9, 0, 12 + 13);
    reveal(50, 7);
    computerMoves();
    assertEquals(40, game.pendingFrom);
    assertEquals(50, game.pendingTo);

    play(50, 1, 40, 5 + 13, 99, 9, 0, 12 + 13);
    reveal(50, 1);
    computerMoves();
    assertTrue(game.pendingTo == 30 || game.pendingTo == 41);

    play(50, 3, 40, 8 + 13, 51, 9 + 13, 99, 9, 0, 12 + 13);
    computerMoves();
    assertEquals(40, game.pendingFrom);
    assertEquals(50, game.pendingTo);
  }

  /**
   * The computer's turn, as Game hands it over.
   */
  private void computerMoves() {
    // play leaves the turn with the player, so both match and board switch to turn 1.
    match.turn = 1;
    board.setTurn(1);
    match.computerMove();
  }

  private void reveal(int square, int rank) {
    Tracker.Entry entry = match.tracker.at(square);
    entry.revealed = true;
    entry.piece = rank;
    entry.rate();
  }

  @Test
  public void computerNeverReadsAHiddenRank() {
    int[] choices = new int[2];
    // Rank takes 1 then 10, stored at index 0 and 1; with the same seed, equal choices show the
    // hidden rank did not change the move.
    for (int rank = 1; rank <= 10; rank += 9) {
      play(40, rank, 30, 7 + 13, 31, 3 + 13, 99, 9, 0, 12 + 13);
      IsoGame.random = new Random(5);
      computerMoves();
      choices[rank / 10] = game.pendingFrom * 100 + game.pendingTo;
    }
    assertEquals(choices[0], choices[1]);
  }

  @Test
  public void computerStopsShufflingBackAndForth() {
    // The computer's 5 can only walk 0, 10, 20 between its 11s; returning to 0 after two moves
    // shows it does not keep stepping between 10 and 20.
    play(0, 5 + 13, 1, 11 + 13, 11, 11 + 13, 21, 11 + 13, 30, 11 + 13, 99, 9);
    boolean back = false;
    for (int i = 0; i < 8; i++) {
      computerMoves();
      back |= i > 1 && game.pendingTo == 0;
    }
    assertTrue(back);
  }

  @Test
  public void wholeGamesStayLegalAndTheTrackerFollowsThePlayersPieces() {
    // Seeded once, so its draws continue across the three games.
    Random player = new Random(3);
    for (int seed = 0; seed < 3; seed++) {
      IsoGame.random = new Random(seed);
      game.startGame(0);
      game.phase = 2;
      match = game.matchState;
      board = match.board;
      match.tracker.setup(board);
      board.setTurn(2);
      for (int turn = 0; turn < 400 && match.status == 0; turn++) {
        Board before = new Board();
        System.arraycopy(board.cells, 0, before.cells, 0, 100);
        before.setTurn(match.turn);
        if (match.turn == 2) {
          int from;
          int to;
          do {
            from = player.nextInt(100);
            to = player.nextInt(100);
          } while (!match.canMove(from, to));
          match.move(from, to);
        } else {
          match.computerMove();
          assertTrue(before.canMove(game.pendingFrom, game.pendingTo));
        }
        // Graveyards plus board must hold all 80 pieces, and every player piece not in
        // secondGraveyard needs an entry on a player square.
        int pieces = board.firstGraveyardCount + board.secondGraveyardCount;
        int tracked = 0;
        for (int i = 0; i < 100; i++) {
          pieces += board.cells[i] > 0 ? 1 : 0;
          Tracker.Entry entry = match.tracker.entries[i];
          if (entry.square >= 0) {
            tracked++;
            assertEquals(2, board.ownerAt(entry.square));
            assertTrue(!entry.revealed || entry.piece == board.cells[entry.square]);
          }
        }
        assertEquals(80, pieces);
        assertEquals(40 - board.secondGraveyardCount, tracked);
      }
    }
  }
}
