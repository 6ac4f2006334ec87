import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Fights in the maze: attacks by element, the enemy's turn, healing, fleeing, winning, losing,
 * the teacher's stairs and the ending.
 */
public class BattleTest
{
  private static int[] player, enemy;

  /** From the title into a fight with a random enemy, waiting at its command menu. */
  private static void fight() throws Exception {
    Game.toField();
    player = (int[]) Game.get("playerStats");
    enemy = (int[]) Game.get("enemyStats");
    Game.board()[Game.row()][Game.col() + 1] = 0;
    Game.set("stepsSinceBattle", 1000);
    Game.press(Game.RIGHT);
    Game.battleMenu();
    enemy[0] = 5000;
    player[1] = player[2] = 5000;
    player[3] = player[4] = 500;
  }

  /** Moves the element cursor right to the element and casts its level-0 magic. */
  private static void cast(int element) throws Exception {
    for (int i = 0; i < 7 && Game.getInt("battleElement") != element; i++) {
      Game.press(Game.RIGHT);
    }
    Game.press(Game.LEFT_SOFT);
  }

  /** The damage an attack of the element does to an enemy of the other element. */
  private static int attack(int element, int enemyElement) throws Exception {
    enemy[3] = enemyElement;
    cast(element);
    Game.waitFor("subStep", 7);
    int damage = Game.getInt("damage");
    Game.waitFor("subStep", 2);
    return damage;
  }

  @Test
  public void weakElementHitsHarderAndTheOwnElementDoesNothing() throws Exception {
    fight();
    int hp = enemy[0];
    // fire follows moon: a moon enemy is weak to fire, not to water
    int weak = attack(1, 0);
    int plain = attack(2, 0);
    assertTrue(weak + " against " + plain, weak > plain && plain > 0);
    assertEquals(hp - weak - plain, enemy[0]);
    assertEquals(0, attack(1, 1));
  }

  @Test
  public void enemyTurnTakesHp() throws Exception {
    fight();
    enemy[3] = 0;
    cast(2);
    Game.waitFor("subStep", 11);
    assertTrue(player[1] < player[2]);
    assertEquals(player[2] - Game.getInt("damage"), player[1]);
  }

  @Test
  public void healRestoresHpForMpAndIsRefusedWithoutMp() throws Exception {
    fight();
    player[1] = 10;
    player[2] = 200;
    cast(0);
    Game.waitFor("subStep", 6);
    assertEquals(40, player[1]);
    assertEquals(499, player[3]);
    Game.waitFor("subStep", 2);
    player[3] = 0;
    Game.press(Game.LEFT_SOFT);
    assertEquals(2, Game.getInt("subStep"));
  }

  @Test
  public void fleeingEndsTheFightUnlessTheFightForbidsIt() throws Exception {
    fight();
    Game.set("encounterKind", 2);
    cast(6);
    Game.waitFor("subStep", 8);
    Game.waitFor("subStep", 2);
    Game.set("encounterKind", 0);
    // on the weekday's star an enemy of that element always lets the player go
    Game.set("weekday", Game.getInt("starIndex"));
    enemy[3] = Game.getInt("starIndex");
    Game.press(Game.LEFT_SOFT);
    Game.waitFor("subStep", 4);
    Game.waitFor(10);
  }

  @Test
  public void fleeingATeacherStepsBackOverThePageEdge() throws Exception {
    Game.toField();
    int col = Game.col();
    Game.set("floorIndex", 0);
    Game.standOnPageEdge(16);
    Game.board()[8][col] = 0;
    Game.board()[7][col] = 39;
    Game.press(Game.UP);
    Game.battleMenu();
    assertEquals(1, Game.getInt("encounterKind"));
    Game.set("weekday", Game.getInt("starIndex"));
    ((int[]) Game.get("enemyStats"))[3] = Game.getInt("starIndex");
    cast(6);
    Game.waitFor("subStep", 4);
    Game.waitFor(10);
    assertEquals(7, Game.getInt("viewRow"));
    assertEquals(16, Game.getInt("playerY"));
  }

  @Test
  public void wonFightGivesExperienceAndALevel() throws Exception {
    fight();
    player[0] = 1;
    player[7] = 15;
    enemy[0] = 1;
    enemy[3] = 0;
    cast(1);
    Game.waitFor("subStep", 10);
    Game.waitFor(10);
    assertEquals(2, player[0]);
    assertEquals(0, player[7]);
  }

  @Test
  public void lostFightReturnsToTheHotelRested() throws Exception {
    fight();
    player[1] = 1;
    player[3] = 5;
    enemy[1] = 500;
    enemy[3] = 1;
    Game.set("floorIndex", 2);
    cast(1);
    Game.waitFor("subStep", 12);
    Game.advanceTo(18);
    assertEquals(player[2], player[1]);
    assertEquals(player[4], player[3]);
    assertFalse((Boolean) Game.get("playerDefeated"));
    // the next trip starts on the first floor
    assertEquals(0, Game.getInt("floorIndex"));
  }

  @Test
  public void beatenTeacherLeavesStairsToTheNextFloor() throws Exception {
    Game.toField();
    int row = Game.row(), col = Game.col();
    Game.board()[row][col - 1] = 0;
    Game.board()[row][col + 1] = 39;
    Game.set("floorIndex", 0);
    Game.press(Game.RIGHT);
    Game.battleMenu();
    assertEquals(1, Game.getInt("encounterKind"));
    ((int[]) Game.get("enemyStats"))[0] = 1;
    ((int[]) Game.get("enemyStats"))[3] = 0;
    cast(1);
    Game.waitFor(10);
    assertEquals(71, Game.board()[row][col + 1]);
    Game.set("stepsSinceBattle", 0);
    Game.press(Game.LEFT);
    Game.press(Game.RIGHT);
    Game.waitFor(21);
    Game.waitFor(10);
    assertEquals(1, Game.getInt("floorIndex"));
  }
}
