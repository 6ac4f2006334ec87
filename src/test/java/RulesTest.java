/*
 * Calls the battle rules of a GameScreen built in setUp directly, without keys or frames, and
 * reads the stats arrays and flags through Game's reflection helpers. The screen's generator is
 * reseeded so that an enemy roll can be repeated exactly.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The battle rules on their own: mana costs, the HP cap, element weakness and the defeat flags.
 */
public class RulesTest
{
  private GameScreen game;
  private int[] player, enemy;

  @Before
  public void setUp() throws Exception {
    game = new GameScreen();
    seed(1);
    player = (int[]) Game.get("playerStats");
    enemy = (int[]) Game.get("enemyStats");
  }

  /** The enemy's roll comes from the screen's own generator. */
  private void seed(long seed) throws Exception {
    java.lang.reflect.Field random = GameScreen.class.getDeclaredField("random");
    random.setAccessible(true);
    random.set(game, new java.util.Random(seed));
  }

  @Test
  public void manaIsTakenOnlyWhenTheWholeCostIsThere() {
    // At level 2 a pool of 7 is exactly the cost and drops to 0; at level 3 a pool of 9 falls
    // short and nothing is taken.
    player[3] = 7;
    assertTrue(game.trySpendMana(2));
    assertEquals(0, player[3]);
    player[3] = 9;
    assertFalse(game.trySpendMana(3));
    assertEquals(9, player[3]);
  }

  @Test
  public void healingStopsAtMaximumHp() {
    player[1] = 10;
    player[2] = 100;
    // Level 1 heals 60: 10 becomes 70, then 70 + 60 = 130 is cut to the maximum of 100.
    game.healHp(1);
    assertEquals(70, player[1]);
    game.healHp(1);
    assertEquals(100, player[1]);
  }

  @Test
  public void earthIsWeakToFireAndAnElementCannotHurtItself() throws Exception {
    // 10000 HP keeps all three hits from ending the fight, so enemyDefeated stays false.
    enemy[0] = 10000;
    enemy[3] = 5;
    Game.set("battleSpellLevel", 0);
    Game.set("battleElement", 1);
    game.playerAttack();
    int weak = Game.getInt("damage");
    Game.set("battleElement", 2);
    game.playerAttack();
    assertEquals(weak, 2 * Game.getInt("damage"));
    Game.set("battleElement", 5);
    game.playerAttack();
    assertEquals(0, Game.getInt("damage"));
    assertFalse((Boolean) Game.get("enemyDefeated"));
  }

  @Test
  public void hpStopsAtZeroAndSetsTheDefeatFlags() throws Exception {
    // 5 HP against a water hit goes to 0, not below; the same holds for 1 player HP against attack
    // 100.
    enemy[0] = 5;
    enemy[3] = 0;
    Game.set("battleElement", 2);
    game.playerAttack();
    assertEquals(0, enemy[0]);
    assertTrue((Boolean) Game.get("enemyDefeated"));
    player[1] = 1;
    enemy[1] = 100;
    game.enemyAttack();
    assertEquals(0, player[1]);
    assertTrue((Boolean) Game.get("playerDefeated"));
    game.resetRound();
    assertFalse((Boolean) Game.get("playerDefeated"));
  }

  @Test
  public void enemiesHitHarderOnTheStarOfTheWeekday() throws Exception {
    player[1] = player[2] = 10000;
    player[6] = 0;
    enemy[1] = 40;
    Game.set("starIndex", 2);
    Game.set("weekday", 3);
    // The same seed before each roll makes the weekday the only change; for example a plain 20
    // becomes 20 + 10 = 30 when the weekday matches star 2.
    seed(5);
    game.enemyAttack();
    int plain = Game.getInt("damage");
    Game.set("weekday", 2);
    seed(5);
    game.enemyAttack();
    assertEquals(plain + plain / 2, Game.getInt("damage"));
  }
}
