/*
 * Drives the start through Game.title, which runs the MIDlet once and on later calls puts a new
 * GameScreen in place. The tests check the loaded images, the title menu cursor, the help pages,
 * and a pause and resume of the loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The start: loading, the title menu, the intro, help pause and resume.
 */
public class StartTest
{
  @Test
  public void loadingFillsEveryImageAndEndsAtTheTitle() throws Exception {
    Game.title();
    assertNotNull(Game.get("background"));
    assertNotNull(Game.get("copyrightImage"));
    assertNotNull(Game.get("loadingImage"));
    Image[] sprites = (Image[]) Game.get("sprites");
    for (int i = 0; i < sprites.length; i++) {
      assertNotNull("sprite " + i, sprites[i]);
    }
    assertEquals(0, Game.getInt("screenState"));
  }

  @Test
  public void readWithoutSaveShowsTheNotFoundBox() throws Exception {
    Game.title();
    // The cursor starts on entry 0 here; with no save, 读记录 opens the not-found box (state 4), and
    // confirming it goes back to the title, screen 4.
    Game.press(Game.DOWN);
    assertEquals(1, Game.getInt("menuSelection"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(4, Game.getInt("screenState"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(0, Game.getInt("screenState"));
    assertEquals(4, GameScreen.nextScreen);
  }

  @Test
  public void newGameIntroIsSkippedToTheHotel() throws Exception {
    Game.newGameToHotel();
    assertEquals(0, Game.getInt("menuSelection"));
  }

  @Test
  public void helpPagesAndReturnsToTheTitle() throws Exception {
    Game.title();
    // UP from entry 0 wraps to entry 2, help.
    Game.press(Game.UP);
    assertEquals(2, Game.getInt("menuSelection"));
    Game.press(Game.LEFT_SOFT);
    assertEquals(27, GameScreen.nextScreen);
    int page = Game.getInt("helpPage");
    Game.press(Game.DOWN);
    assertEquals(page + 1, Game.getInt("helpPage"));
    Game.press(Game.RIGHT_SOFT);
    assertEquals(4, GameScreen.nextScreen);
  }

  @Test
  public void pauseAndResumeRepaintsAndPlayGoesOn() throws Exception {
    Game.newGameToHotel();
    GameMidlet game = (GameMidlet) Game.midlet;
    game.pauseApp();
    // the paused loop does not act on a key
    Game.press(Game.RIGHT);
    assertEquals(0, Game.getInt("menuSelection"));
    // the resumed loop forgets a key held before the pause
    GameSystem.keyHeld = true;
    game.startApp();
    Thread.sleep(300);
    assertFalse(Game.system.isRepaintPending());
    assertFalse(GameSystem.keyHeld);
    // After resume the same key moves the cursor to 1, which it did not do while paused.
    Game.press(Game.RIGHT);
    assertEquals(1, Game.getInt("menuSelection"));
  }
}
