/**
 * What the computer knows of the player's army: where each piece stands, whether it has moved and
 * the ranks shown in battle. Entries are indexed by the square a piece started on.
 */
final class Tracker {
  final static class Entry {
    /**
     * Where the piece stands now, -1 once it is taken or for a square that started without one.
     */
    int square;

    boolean revealed;

    /**
     * The rank shown in battle, 0 while unknown.
     */
    int piece;

    int lastSquare;

    int moveCount;

    /**
     * The computer's rating of the piece as a target.
     */
    int score;

    /**
     * A shown rank is worth more the lower it is. An unknown piece that has never moved may be a
     * bomb or the flag.
     */
    final void rate() {
      score = revealed ? 13 - piece : moveCount == 0 ? 6 : 4;
    }
  }

  Entry[] entries = new Entry[100];

  Tracker() {
    for (int i = 0; i < 100; i++) {
      entries[i] = new Entry();
      entries[i].square = -1;
      entries[i].lastSquare = -1;
    }
  }

  /**
   * Called when play starts: one entry for each of the player's pieces, nothing known of it.
   */
  final void setup(Board board) {
    for (int i = 0; i < 100; i++) {
      Entry entry = entries[i];
      entry.square = board.ownerAt(i) == 2 ? i : -1;
      entry.revealed = false;
      entry.piece = 0;
      entry.lastSquare = -1;
      entry.moveCount = 0;
      entry.rate();
    }
  }

  /**
   * The entry of the player's piece that stands on the square.
   */
  final Entry at(int square) {
    for (int i = 0; i < 100; i++) {
      if (entries[i].square == square) {
        return entries[i];
      }
    }
    return null;
  }

  final void moved(int from, int to) {
    Entry entry = at(from);
    entry.lastSquare = from;
    entry.square = to;
    entry.moveCount++;
    entry.rate();
  }

  /**
   * A battle shows the piece on the square; a piece that lost it is taken.
   */
  final void fought(int square, int rank, boolean lost) {
    Entry entry = at(square);
    entry.revealed = true;
    entry.piece = rank;
    if (lost) {
      entry.square = -1;
    }
    entry.rate();
  }
}
