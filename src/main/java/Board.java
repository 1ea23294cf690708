/**
 * The squares of a match. A square's index is row * 10 + col. A cell holds 0 when empty, -1 on a
 * lake, the rank 1..12 for a piece of the player's and rank + 13 (14..25) for one of the
 * computer's.
 */
final class Board {
  int[] cells = new int[100];

  /**
   * The piece on that square has been shown in a battle. It moves with the piece.
   */
  boolean[] known = new boolean[100];

  /**
   * Ranks of the computer's pieces taken.
   */
  int[] firstGraveyard = new int[40];

  int firstGraveyardCount;

  /**
   * Ranks of the player's pieces lost.
   */
  int[] secondGraveyard = new int[40];

  int secondGraveyardCount;

  /**
   * Moves made in the match by both sides.
   */
  int moveCount;

  /**
   * The computer's last move, and how many times in a row it has moved one piece back and forth
   * between the same two squares.
   */
  int lastFrom = -1, lastTo = -1, repeatCount;

  /**
   * Whose pieces may move: 1 the computer's, 2 the player's.
   */
  int turn = 2;

  final void setTurn(int t) {
    turn = t;
  }

  /**
   * 0 for an empty square or a lake, 1 for the computer's piece, 2 for the player's.
   */
  final int ownerAt(int pos) {
    return cells[pos] <= 0 ? 0 : cells[pos] > 13 ? 1 : 2;
  }

  /**
   * A piece of the side whose turn it is, other than a bomb or the flag, moves one square up, down,
   * left or right, onto an empty square or an enemy piece but never into a lake. A scout (9) goes
   * any number of squares in a straight line, over empty squares only.
   */
  final boolean canMove(int from, int to) {
    if (to < 0 || to > 99 || ownerAt(from) != turn || cells[to] < 0 || ownerAt(to) == turn) {
      return false;
    }
    int rank = cells[from] % 13;
    if (rank > 10) {
      return false;
    }
    int step = from / 10 == to / 10 ? 1 : from % 10 == to % 10 ? 10 : 0;
    if (step == 0) {
      return false;
    }
    if (to < from) {
      step = -step;
    }
    for (int pos = from + step; pos != to; pos += step) {
      if (rank != 9 || cells[pos] != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the side has a legal move. A scout's longer move always passes a legal one-square
   * move, so the four neighbours of each square are enough.
   */
  final boolean hasMove(int side) {
    int saved = turn;
    boolean found = false;
    turn = side;
    for (int from = 0; from < 100 && !found; from++) {
      found = canMove(from, from - 10) || canMove(from, from + 10) || canMove(from, from - 1)
          || canMove(from, from + 1);
    }
    turn = saved;
    return found;
  }
}
