/**
 * One match against the computer: the board, what the computer knows of the player's army, whose
 * turn it is and how the match stands. Moves are carried out here and handed to the game to
 * animate, and the computer chooses its own moves here.
 */
final class MatchState {
  Game game;

  Board board = new Board();

  Tracker tracker = new Tracker();

  /**
   * 0 while playing, 1 when the player has lost, 2 when the player has won.
   */
  int status;

  /**
   * 1 while the computer moves, 2 while the player moves.
   */
  int turn;

  /**
   * Puts the lakes and the computer's army on the board, turned to face the player: a campaign
   * takes one of the lineups 0..12 at random, a duel takes lineup 13.
   */
  MatchState(Game game, boolean duel) {
    this.game = game;
    int[] lineup = GameData.LINEUPS[duel ? 13 : (IsoGame.random.nextInt() >>> 1) % 13];
    for (int i = 0; i < 40; i++) {
      board.cells[39 - i] = lineup[i] + 13;
    }
    final int[] lakes = { 42, 43, 46, 47, 52, 53, 56, 57 };
    for (int i = 0; i < lakes.length; i++) {
      board.cells[lakes[i]] = -1;
    }
    status = 0;
    turn = 2;
  }

  final boolean canMove(int from, int to) {
    return board.canMove(from, to);
  }

  /**
   * Decides a battle by rank: 1 when the attacker wins, -1 when the defender wins and 0 when both
   * leave the board. The lower rank wins; any attacker takes the flag; a bomb beats every attacker
   * but the miner; the spy beats the marshal when it attacks.
   */
  static int battle(int attacker, int defender) {
    if (defender == 12 || (defender == 11 && attacker == 8) || (attacker == 10 && defender == 1)) {
      return 1;
    }
    if (defender == 11) {
      return -1;
    }
    return attacker < defender ? 1 : attacker > defender ? -1 : 0;
  }

  /**
   * The player's move: -1 when the rules refuse it, 0 for a plain move, 1 for an attack.
   */
  final int move(int from, int to) {
    if (!canMove(from, to)) {
      return -1;
    }
    return play(from, to);
  }

  /**
   * The computer picks the best rated of its legal moves, a random one of those rated alike, and
   * carries it out as move does.
   */
  final void computerMove() {
    int from = -1;
    int to = -1;
    int best = 0;
    int ties = 0;
    for (int f = 0; f < 100; f++) {
      for (int t = 0; t < 100; t++) {
        if (canMove(f, t)) {
          int value = rate(f, t);
          if (from < 0 || value > best) {
            best = value;
            ties = 1;
            from = f;
            to = t;
          } else if (value == best && (IsoGame.random.nextInt() >>> 1) % ++ties == 0) {
            from = f;
            to = t;
          }
        }
      }
    }
    if (from < 0) {
      return;
    }
    game.pendingFrom = from;
    game.pendingTo = to;
    board.repeatCount = from == board.lastTo && to == board.lastFrom ? board.repeatCount + 1 : 0;
    board.lastFrom = from;
    board.lastTo = to;
    play(from, to);
  }

  /**
   * The won match's score: 100 for each of the player's pieces still standing, less 5 for each
   * move made, never below 0.
   */
  final int score() {
    int score = (40 - board.secondGraveyardCount) * 100 - board.moveCount * 5;
    return score < 0 ? 0 : score;
  }

  /**
   * Carries out a legal move, and for an attack the battle, on the board, in the graveyards and in
   * the tracker, then hands the turn over and the move to the game to animate. Returns 0 for a
   * plain move and 1 for an attack.
   */
  private int play(int from, int to) {
    int[] cells = board.cells;
    int attacker = cells[from];
    int defender = cells[to];
    boolean player = attacker < 13;
    board.moveCount++;
    if (player) {
      tracker.moved(from, to);
    }
    cells[from] = 0;
    if (defender == 0) {
      cells[to] = attacker;
      board.known[to] = board.known[from];
    } else {
      game.selectedA = attacker;
      game.selectedB = defender;
      int result = battle(attacker % 13, defender % 13);
      board.known[to] = result != 0;
      if (result >= 0) {
        bury(defender);
        cells[to] = result > 0 ? attacker : 0;
      }
      if (result <= 0) {
        bury(attacker);
      }
      if (player) {
        tracker.fought(to, attacker, result <= 0);
      } else {
        tracker.fought(to, defender, result >= 0);
      }
      if (defender % 13 == 12) {
        status = player ? 2 : 1;
      }
    }
    board.known[from] = false;
    turn = player ? 1 : 2;
    board.setTurn(turn);
    game.startMoveAnimation(!player);
    if (defender != 0) {
      // Keeps the contested square face up, which startMoveAnimation cleared.
      game.resolveSelection();
    }
    checkEnd();
    return defender == 0 ? 0 : 1;
  }

  private void bury(int value) {
    if (value > 13) {
      board.firstGraveyard[board.firstGraveyardCount++] = value - 13;
    } else {
      board.secondGraveyard[board.secondGraveyardCount++] = value;
    }
  }

  /**
   * Ends the match when a flag was taken or the side to move next has no legal move.
   */
  private void checkEnd() {
    if (status == 0 && !board.hasMove(turn)) {
      status = turn == 1 ? 2 : 1;
    }
    if (status != 0) {
      game.recordResult();
    }
  }

  /**
   * Rates a legal move of the computer's from what it may know: its own ranks, and of the player's
   * pieces only what the tracker holds. It takes a shown piece it beats, keeps away from a shown
   * piece that beats it, tries unknown pieces with cheap ones, sends a miner at unmoved pieces,
   * otherwise advances, and does not shuffle one piece back and forth for long.
   */
  private int rate(int from, int to) {
    int rank = board.cells[from] - 13;
    int value;
    if (board.ownerAt(to) == 2) {
      Tracker.Entry target = tracker.at(to);
      if (target.revealed) {
        int result = battle(rank, target.piece);
        value = result > 0 ? 40 + target.score : result == 0 ? 0 : -40;
      } else if (rank == 8 && target.moveCount == 0) {
        value = 20 + target.score;
      } else {
        value = target.score + rank - 10;
      }
    } else {
      value = to / 10 > from / 10 ? 2 : 0;
      if (threatened(to, rank)) {
        value -= 30;
      }
      if (threatened(from, rank)) {
        value += 15;
      }
    }
    if (from == board.lastTo && to == board.lastFrom && board.repeatCount >= 2) {
      value -= 100;
    }
    return value;
  }

  /**
   * Whether a shown piece of the player's next to the square would beat the rank there.
   */
  private boolean threatened(int square, int rank) {
    final int[] steps = { -10, 10, -1, 1 };
    for (int i = 0; i < steps.length; i++) {
      int pos = square + steps[i];
      if (pos >= 0 && pos < 100 && (pos / 10 == square / 10 || pos % 10 == square % 10)
          && board.ownerAt(pos) == 2) {
        Tracker.Entry entry = tracker.at(pos);
        if (entry.revealed && battle(entry.piece, rank) > 0) {
          return true;
        }
      }
    }
    return false;
  }
}
