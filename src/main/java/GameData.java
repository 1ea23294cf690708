/**
 * The game's data. Ranks: 1 Marshal, 2 General, 3 Colonel, 4 Major, 5 Captain, 6 Lieutenant,
 * 7 Sergeant, 8 Miner, 9 Scout, 10 Spy, 11 Bomb, 12 Flag.
 */
public interface GameData {
  /**
   * Preset lineups of one army each: entry i stands i / 10 rows behind the front row, in column
   * i % 10. Rows 0..12 are the campaign's lineups, row 13 the duel's.
   */
  int[][] LINEUPS = {
    { 5, 7, 6, 3, 9, 9, 8, 5, 8, 1, 8, 9, 7, 5, 9, 6, 11, 4, 11, 8,
      4, 8, 9, 11, 7, 10, 12, 11, 11, 9, 9, 6, 5, 4, 9, 7, 11, 2, 6, 3 },
    { 9, 7, 3, 4, 4, 10, 5, 8, 6, 9, 7, 11, 8, 4, 5, 1, 6, 6, 9, 6,
      7, 8, 5, 2, 9, 11, 8, 8, 7, 5, 9, 11, 9, 3, 11, 12, 11, 11, 9, 9 },
    { 9, 4, 9, 4, 3, 6, 5, 9, 6, 9, 7, 1, 4, 5, 5, 3, 11, 9, 7, 11,
      9, 6, 7, 9, 6, 11, 2, 11, 8, 8, 10, 8, 7, 9, 8, 5, 11, 12, 11, 8 },
    { 8, 9, 9, 9, 5, 10, 4, 5, 9, 7, 7, 6, 8, 11, 3, 11, 6, 9, 4, 9,
      8, 5, 3, 8, 5, 9, 1, 7, 11, 11, 8, 4, 6, 11, 7, 9, 6, 2, 11, 12 },
    { 6, 9, 3, 9, 5, 4, 7, 10, 5, 8, 9, 5, 11, 8, 11, 6, 6, 8, 8, 7,
      5, 11, 12, 2, 7, 11, 3, 11, 9, 7, 9, 4, 11, 4, 9, 9, 1, 8, 6, 9 },
    { 4, 1, 9, 10, 2, 9, 5, 9, 4, 7, 7, 5, 3, 7, 11, 11, 7, 6, 9, 5,
      6, 11, 11, 8, 5, 9, 6, 8, 8, 8, 11, 12, 11, 4, 9, 9, 3, 9, 8, 6 },
    { 5, 3, 4, 8, 6, 9, 9, 7, 7, 6, 9, 9, 11, 7, 11, 7, 9, 5, 3, 1,
      10, 2, 6, 6, 11, 4, 8, 8, 9, 9, 5, 5, 4, 11, 12, 11, 8, 11, 8, 9 },
    { 9, 3, 9, 6, 4, 9, 10, 9, 9, 4, 8, 5, 6, 6, 1, 7, 9, 8, 7, 5,
      6, 8, 11, 8, 4, 7, 11, 7, 3, 11, 5, 11, 12, 11, 8, 9, 5, 2, 11, 9 },
    { 9, 4, 9, 5, 7, 9, 3, 1, 7, 8, 9, 9, 11, 6, 9, 11, 7, 5, 4, 9,
      4, 11, 12, 11, 8, 2, 5, 8, 9, 3, 6, 10, 11, 6, 8, 8, 5, 6, 7, 11 },
    { 9, 10, 2, 9, 6, 9, 6, 5, 7, 9, 3, 4, 4, 9, 5, 11, 9, 7, 4, 1,
      6, 11, 8, 11, 7, 5, 6, 8, 3, 11, 9, 7, 11, 12, 11, 8, 9, 8, 5, 8 },
    { 7, 1, 5, 3, 9, 9, 6, 7, 4, 9, 5, 10, 8, 5, 8, 11, 11, 8, 7, 5,
      11, 4, 6, 6, 9, 3, 11, 8, 11, 4, 9, 7, 6, 8, 9, 11, 12, 9, 2, 9 },
    { 3, 1, 5, 8, 4, 9, 5, 9, 7, 8, 3, 6, 9, 7, 8, 4, 6, 8, 7, 9,
      5, 5, 9, 4, 11, 7, 9, 9, 10, 11, 6, 9, 11, 11, 12, 11, 8, 2, 6, 11 },
    { 7, 7, 6, 7, 2, 4, 9, 8, 10, 9, 3, 8, 1, 5, 11, 11, 9, 6, 8, 9,
      4, 8, 7, 11, 12, 11, 9, 3, 5, 5, 11, 9, 6, 5, 11, 4, 9, 9, 8, 6 },
    { 8, 8, 4, 7, 9, 5, 9, 9, 3, 7, 8, 1, 10, 8, 11, 4, 5, 8, 6, 7,
      9, 4, 11, 7, 2, 3, 11, 9, 9, 5, 9, 11, 12, 11, 9, 6, 6, 6, 11, 5 },
  };

  /**
   * Rule pages 1 to 11 of the Instructions screen. '|' starts a new line.
   */
  String[] HELP_PAGES = {
    "The game:|Two armies of 40 pieces face each other on a board of 10 by 10 squares. You see the ranks of your own pieces, but the ranks of the computer's pieces stay hidden until they fight.",
    "The flag:|Each army has one flag. Capture the enemy flag to win the battle, and guard your own. The flag can never move.",
    "Lineup:|Before the battle pick one of the lineups with LEFT and RIGHT, flip it with the right softkey, or press 9 to switch colours, and press the left softkey. Then select two of your pieces to swap them, and press the left softkey again to start.",
    "Moving:|Players take turns to move one piece by one square up, down, left or right, never diagonally. No piece may enter the two lakes in the middle of the board or a square held by a piece of its own side.",
    "Battles:|Moving onto an enemy piece attacks it. Both ranks are shown, and the lower rank wins: rank 1 beats rank 2, and so on. Equal ranks both leave the board. The winner stays and remains known to the enemy.",
    "Marshal and spy:|The Marshal (1) is the strongest piece and beats every other rank. Only the spy can defeat him, and only when the spy attacks.",
    "Officers:|General (2), Colonel (3, two of them), Major (4, three), Captain (5, four), Lieutenant (6, four) and Sergeant (7, four). Each beats every piece with a higher rank number.",
    "Bombs and miners:|Your six bombs never move. Any piece that attacks a bomb is destroyed, except a miner (8): a miner defuses the bomb and takes its square. You have five miners.",
    "Scouts:|Your eight scouts (9) are the weakest fighters, but a scout may move any number of empty squares in a straight line, and may attack at the end of that move.",
    "The spy:|The spy (10) loses to any piece that attacks it. When the spy attacks the Marshal, the spy wins.",
    "Victory:|You win when you capture the enemy flag, or when the computer has no piece left that can move. You lose when your flag is taken or none of your pieces can move."
  };

  /**
   * The About text, which puts the version between the two parts and the info line after them.
   */
  String[] ABOUT_PARTS = { "Hidden Ranks|Version ", "||" };

  /**
   * Entries 1 to 3 label the wins, the losses and the best score.
   */
  String[] SCORE_LABELS = { "Score", "Wins:", "Losses:", "Best score:" };
}
