/*
 * Plays the maze field through the Game helpers. Each test starts a new game in the first star's
 * maze and rewrites board tiles next to the player, so the next step meets a known tile. It then
 * presses keys and reads the screen, state and position back. Tile 0 is open floor, wallTileBase a
 * wall, 39 a teacher, and 49 + 3 a treasure box whose magic lands in spellCounts[3][0].
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The calendar, the maze field, its treasure and its menu.
 */
public class FieldTest
{
  @Test
  public void walkingMovesATileAndWallsStop() throws Exception {
    Game.toField();
    int[][] board = Game.board();
    int row = Game.row(), col = Game.col();
    // The right tile is cleared and the left one walled, so the two presses test a stop and a step
    // whatever maze was generated.
    board[row][col + 1] = 0;
    board[row][col - 1] = Game.getInt("wallTileBase");
    Game.press(Game.LEFT);
    assertEquals(col, Game.col());
    Game.press(Game.RIGHT);
    Thread.sleep(300);
    assertEquals(col + 1, Game.col());
    assertEquals(row, Game.row());
    // Screen 10 is still the field: toField zeroed stepsSinceBattle, so this step starts no fight.
    assertEquals(10, GameScreen.nextScreen);
  }

  @Test
  public void examTeacherWithoutTheMagicPushesBackOverThePageEdge() throws Exception {
    Game.toField();
    Game.set("floorIndex", 1);
    int[][] board = Game.board();
    int col = Game.col();
    // With viewRow 7 and playerY 16 the player stands on board row 7 + 16 / 16 = 8, so row 8 is
    // the own tile and row 7 the teacher one step up across the page edge.
    Game.standOnPageEdge(16);
    board[8][col] = 0;
    board[7][col] = 39;
    Game.press(Game.UP);
    Game.waitFor(20);
    assertEquals(88, Game.getInt("screenState"));
    // after a while the player is put back where the step began
    Game.waitFor(10);
    assertEquals(7, Game.getInt("viewRow"));
    assertEquals(16, Game.getInt("playerY"));
    // playerY 112 gives row 7 + 112 / 16 = 14, so the teacher goes on row 15, below; the step
    // counter is zeroed so the step down cannot start a random fight instead.
    Game.standOnPageEdge(112);
    board[14][col] = 0;
    board[15][col] = 39;
    Game.set("stepsSinceBattle", 0);
    Game.press(Game.DOWN);
    Game.waitFor(20);
    // or at once by a key
    Game.press(Game.LEFT_SOFT);
    assertEquals(10, GameScreen.nextScreen);
    assertEquals(7, Game.getInt("viewRow"));
    assertEquals(112, Game.getInt("playerY"));
  }

  @Test
  public void treasureBoxAddsItsMagic() throws Exception {
    Game.toField();
    byte[][] known = (byte[][]) Game.get("spellCounts");
    // From -1 the box leaves a count of 1, and the box tile is cleared to 0.
    known[3][0] = -1;
    Game.board()[Game.row()][Game.col() + 1] = 49 + 3;
    Game.press(Game.RIGHT);
    Game.waitFor(20);
    assertEquals(92, Game.getInt("screenState"));
    Game.waitFor(10);
    assertEquals(1, known[3][0]);
    assertEquals(0, Game.board()[Game.row()][Game.col()]);
  }

  @Test
  public void fieldMenuReturnsToTheHotel() throws Exception {
    Game.toField();
    int[] stats = (int[]) Game.get("playerStats");
    stats[1] = 1;
    Game.press(Game.LEFT_SOFT);
    assertEquals(12, GameScreen.nextScreen);
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.press(Game.LEFT_SOFT);
    assertEquals(83, Game.getInt("screenState"));
    Game.press(Game.LEFT);
    Game.press(Game.LEFT_SOFT);
    Game.advanceTo(18);
    assertEquals(stats[2], stats[1]);
    assertTrue((Boolean) Game.get("atHotel"));
  }
}
