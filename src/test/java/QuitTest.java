import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The quit dialog; its 是 ends the MIDlet, so it has a JVM of its own.
 */
public class QuitTest
{
  @Test
  public void quitDialogNoReturnsAndYesEndsTheMidlet() throws Exception {
    Game.title();
    Game.press(Game.RIGHT_SOFT);
    assertEquals(26, GameScreen.nextScreen);
    Game.press(Game.LEFT_SOFT);
    assertEquals(4, GameScreen.nextScreen);
    Game.press(Game.RIGHT_SOFT);
    Game.press(Game.LEFT);
    Game.press(Game.LEFT_SOFT);
    Thread.sleep(500);
    assertNotSame(Game.midlet, MIDletBridge.getCurrentMIDlet());
    // the loop has ended: the screen is not entered again, which would start loading over
    assertEquals(26, GameScreen.nextScreen);
  }
}
