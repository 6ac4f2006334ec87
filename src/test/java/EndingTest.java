import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The exams on the last star: the seventh star's final exam with the credits, and the last
 * teacher, whose ending returns to the title with a new game's values.
 */
public class EndingTest
{
  /** Into the exam fight on the bottom floor of the seventh star, with that many stars cleared. */
  private static void exam(int starsCleared) throws Exception {
    // the first star, open on any day, leads into the maze
    Game.set("starIndex", 0);
    Game.set("starsCleared", 0);
    Game.toField();
    Game.board()[Game.row()][Game.col() + 1] = 39;
    Game.set("starIndex", 6);
    Game.set("starsCleared", starsCleared);
    Game.set("floorIndex", 9);
    ((byte[][]) Game.get("spellCounts"))[5][7] = 1;
    Game.press(Game.RIGHT);
    Game.battleMenu();
    int[] enemy = (int[]) Game.get("enemyStats");
    enemy[0] = 1;
    enemy[3] = 0;
    ((int[]) Game.get("playerStats"))[3] = 100;
    for (int i = 0; i < 7 && Game.getInt("battleElement") != 1; i++) {
      Game.press(Game.RIGHT);
    }
    Game.press(Game.LEFT_SOFT);
    Game.waitFor(20);
    assertEquals(24, Game.getInt("screenState"));
  }

  @Test
  public void seventhStarsExamRunsTheCreditsAndOpensTheLastDay() throws Exception {
    exam(6);
    assertEquals(2, Game.getInt("encounterKind"));
    Game.confirmUntil(() -> GameScreen.nextScreen == 20 && Game.value("subStep") == 70);
    int credits = Game.getInt("creditIndex");
    Game.waitFor("subStep", 80);
    Game.waitFor("subStep", 70);
    assertEquals(credits + 1, Game.getInt("creditIndex"));
    Game.advanceTo(18);
    assertEquals(7, Game.getInt("starsCleared"));
  }

  @Test
  public void lastTeachersEndingReturnsToTheTitleWithANewGame() throws Exception {
    exam(7);
    assertEquals(4, Game.getInt("encounterKind"));
    Game.confirmUntil(() -> Game.value("screenState") == 79);
    for (int i = 0; i < 900 && Game.getInt("subStep") != 11; i++) {
      Thread.sleep(100);
    }
    Game.waitFor("subStep", 11);
    Game.waitFor(20);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor(4);
    assertEquals(0, Game.getInt("starsCleared"));
    assertEquals(1, ((int[]) Game.get("playerStats"))[0]);
    assertEquals(0, Game.getInt("floorIndex"));
  }
}
