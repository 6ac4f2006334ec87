/*
 * Walks the hotel menus by key presses from a new game and checks the screen numbers, screen
 * states and spell counts that result. The merge tests take spellCounts and playerStats before
 * magicMenu and read the counts back through those same arrays afterwards; spellCounts is indexed
 * by element, then level. One test saves, blanks the live values and restarts, so only the loaded
 * record can bring them back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The hotel menu: the magic dictionary, merging, the task box, the status sheet and saving.
 */
public class HotelTest
{
  /** From the hotel, 魔法 and then row k of its box (词典, 合成, 课题). */
  private static void magicMenu(int row) throws Exception {
    // LEFT_SOFT opens the 魔法 box (state 18); each DOWN moves one row, then LEFT_SOFT opens that
    // row's screen.
    Game.newGameToHotel();
    Game.press(Game.LEFT_SOFT);
    assertEquals(18, Game.getInt("screenState"));
    for (int i = 0; i < row; i++) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.LEFT_SOFT);
  }

  @Test
  public void dictionaryPagesThroughTheMagics() throws Exception {
    magicMenu(0);
    assertEquals(13, GameScreen.nextScreen);
    for (int i = 0; i < 5; i++) {
      Game.press(Game.DOWN);
    }
    assertEquals(5, Game.getInt("spellLevel"));
    assertEquals(1, Game.getInt("pageIndex"));
    Game.press(Game.LEFT);
    assertEquals(5, Game.getInt("elementIndex"));
    assertEquals(0, Game.getInt("spellLevel"));
    Game.press(Game.RIGHT);
    // 月疗术 is known from the start: its details open
    Game.press(Game.LEFT_SOFT);
    assertEquals(23, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(13, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(18, GameScreen.nextScreen);
  }

  @Test
  public void mergingThreeMagicsMakesANewOne() throws Exception {
    byte[][] known = (byte[][]) Game.get("spellCounts");
    known[0][0] = 5;
    ((int[]) Game.get("playerStats"))[0] = 3;
    magicMenu(1);
    assertEquals(14, GameScreen.nextScreen);
    int before = known[0][1];
    for (int i = 0; i < 3; i++) {
      Game.press(Game.LEFT_SOFT);
    }
    // Three picks from element 0, level 0 (count 5) fill the merge, and state 22 shows the level-1
    // result; LEFT then LEFT_SOFT confirms it.
    assertEquals(22, Game.getInt("screenState"));
    assertEquals(1, Game.getInt("spellLevel"));
    Game.press(Game.LEFT);
    Game.press(Game.LEFT_SOFT);
    assertEquals(22, GameScreen.nextScreen);
    Game.waitFor(14);
    assertEquals(2, known[0][0]);
    // max covers a starting count of -1: from -1 the level-1 count becomes 1, from 2 it becomes 3,
    // while level 0 drops from 5 to 2.
    assertEquals(Math.max(before, 0) + 1, known[0][1]);
  }

  @Test
  public void mergeAboveThePlayersLevelIsRefusedAndGivesTheMagicBack() throws Exception {
    byte[][] known = (byte[][]) Game.get("spellCounts");
    known[0][0] = 5;
    ((int[]) Game.get("playerStats"))[0] = 1;
    magicMenu(1);
    for (int i = 0; i < 3; i++) {
      Game.press(Game.LEFT_SOFT);
    }
    Game.press(Game.LEFT);
    Game.press(Game.LEFT_SOFT);
    // With the player at level 1 the level-1 result is refused (state 99); after closing it, level
    // 0 reads 3, where the accepted merge leaves 2.
    assertEquals(99, Game.getInt("screenState"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(14, GameScreen.nextScreen);
    assertEquals(3, known[0][0]);
  }

  @Test
  public void taskBoxShowsAndCloses() throws Exception {
    magicMenu(2);
    assertEquals(80, Game.getInt("screenState"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(0, Game.getInt("screenState"));
    assertEquals(18, GameScreen.nextScreen);
  }

  @Test
  public void statusSheetOpensAndReturns() throws Exception {
    Game.newGameToHotel();
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    Game.press(Game.LEFT_SOFT);
    assertEquals(15, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(18, GameScreen.nextScreen);
  }

  @Test
  public void savedGameComesBackAfterARestart() throws Exception {
    Game.newGameToHotel();
    int[] stats = (int[]) Game.get("playerStats");
    stats[7] = 12;
    Game.set("starsCleared", 2);
    Game.press(Game.LEFT);
    // LEFT from the first entry wraps to entry 3, which saves.
    assertEquals(3, Game.getInt("menuSelection"));
    Game.press(Game.LEFT_SOFT);
    Game.waitFor("screenState", 0);
    // The live values are zeroed before the restart, so 12 and 2 can only come from the saved
    // record.
    stats[7] = 0;
    Game.set("starsCleared", 0);
    Game.title();
    // with a save the cursor starts on 读记录
    assertEquals(1, Game.getInt("menuSelection"));
    Game.press(Game.LEFT_SOFT);
    Game.waitFor(18);
    assertEquals(12, ((int[]) Game.get("playerStats"))[7]);
    assertEquals(2, Game.getInt("starsCleared"));
  }
}
