import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
  @Test
  public void titleLoadsAndNewGameReachesTheHotel() throws Exception {
    Game.title();
    Game.newGameToHotel();
    assertEquals(0, Game.getInt("screenState"));
  }
}
