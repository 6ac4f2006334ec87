/*
 * Opens the system menu (screen 25) with RIGHT_SOFT from the field or the hotel, and the field
 * menu (12) with LEFT_SOFT. Each RIGHT_SOFT back key must return to the screen that opened the
 * menu: from 25 to the field (10), the hotel (18) or the field menu, and from help (27) or the
 * quit dialog (26) to 25.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The system menu (25) with its music setting, the tutorial (17), help and the quit dialog, and
 * the field menu (12) beside it.
 */
public class SystemMenuTest
{
  /** From the field, 系统 with the cursor on the row. */
  private static void systemMenu(int row) throws Exception {
    Game.toField();
    Game.press(Game.RIGHT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
    // The cursor is steered by reading systemMenuCursor, so the helper works whatever row the menu
    // opens on.
    while (Game.getInt("systemMenuCursor") > row) {
      Game.press(Game.UP);
    }
    while (Game.getInt("systemMenuCursor") < row) {
      Game.press(Game.DOWN);
    }
  }

  @Test
  public void musicSettingFlipsAndOutlivesARestart() throws Exception {
    systemMenu(0);
    // saveData[5] holds the music setting as 0 or 1, so 1 - sound is the flipped value; it is read
    // again after title() has put a new screen in place.
    byte sound = ((byte[]) Game.get("saveData"))[5];
    Game.press(Game.LEFT_SOFT);
    assertEquals(1 - sound, ((byte[]) Game.get("saveData"))[5]);
    Game.title();
    assertEquals(1 - sound, ((byte[]) Game.get("saveData"))[5]);
  }

  @Test
  public void tutorialPagesThroughATopicAndGoesBack() throws Exception {
    systemMenu(1);
    Game.press(Game.LEFT_SOFT);
    assertEquals(17, GameScreen.nextScreen);
    // -1 is the topic list; topic 0 is forced so that one DOWN gives topic 1, and LEFT_SOFT opens
    // its page 0.
    assertEquals(-1, Game.getInt("tutorialPage"));
    Game.set("tutorialTopic", 0);
    Game.press(Game.DOWN);
    assertEquals(1, Game.getInt("tutorialTopic"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(0, Game.getInt("tutorialPage"));
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals(2, Game.getInt("tutorialPage"));
    Game.press(Game.UP);
    assertEquals(1, Game.getInt("tutorialPage"));
    Game.press(Game.RIGHT_SOFT);
    // From a page the back key returns to the list (-1); from the list a second one leaves to 25.
    assertEquals(-1, Game.getInt("tutorialPage"));
    Game.press(Game.RIGHT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
  }

  @Test
  public void helpAndQuitNoReturnToTheSystemMenuAndItsBackKeyToTheField() throws Exception {
    systemMenu(2);
    Game.press(Game.LEFT_SOFT);
    assertEquals(27, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
    Game.press(Game.DOWN);
    Game.press(Game.LEFT_SOFT);
    assertEquals(26, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(10, GameScreen.nextScreen);
  }

  @Test
  public void fromTheHotelTheBackKeyReturnsToTheHotel() throws Exception {
    Game.newGameToHotel();
    Game.press(Game.RIGHT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(18, GameScreen.nextScreen);
  }

  @Test
  public void fieldMenuOpensTheTutorialAndTheSystemMenuAndComesBack() throws Exception {
    Game.toField();
    Game.press(Game.LEFT_SOFT);
    assertEquals(12, GameScreen.nextScreen);
    Game.press('3');
    assertEquals(17, GameScreen.nextScreen);
    // '3' opens the tutorial straight from the field menu; tutorialPage is set to -1 so that one
    // back key leaves it.
    Game.set("tutorialPage", -1);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(12, GameScreen.nextScreen);
    // Three DOWNs reach the row that opens the system menu.
    for (int i = 0; i < 3; i++) {
      Game.press(Game.DOWN);
    }
    Game.press(Game.LEFT_SOFT);
    assertEquals(25, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(12, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    assertEquals(10, GameScreen.nextScreen);
  }

  @Test
  public void fieldMenuHealsWithAMoonSpellForMp() throws Exception {
    Game.toField();
    int[] stats = (int[]) Game.get("playerStats");
    stats[1] = 10;
    stats[2] = 200;
    stats[3] = stats[4] = 30;
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.DOWN);
    Game.press(Game.LEFT_SOFT);
    assertEquals(15, Game.getInt("screenState"));
    // From state 15, DOWN and LEFT_SOFT open screen 16, where LEFT_SOFT casts the moon heal: 10 +
    // 30 = 40 HP for 1 MP (30 to 29).
    Game.press(Game.DOWN);
    Game.press(Game.LEFT_SOFT);
    assertEquals(16, GameScreen.nextScreen);
    Game.press(Game.LEFT_SOFT);
    assertEquals(10, Game.getInt("screenState"));
    assertTrue((Boolean) Game.get("healSucceeded"));
    assertEquals(40, stats[1]);
    assertEquals(29, stats[3]);
    Game.press(Game.LEFT_SOFT);
    // With 0 MP the second cast is refused: healSucceeded turns false and HP stays 40.
    stats[3] = 0;
    Game.press(Game.LEFT_SOFT);
    assertFalse((Boolean) Game.get("healSucceeded"));
    assertEquals(40, stats[1]);
  }
}
