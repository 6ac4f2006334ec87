/**
 * Main game MIDlet.
 * Extends GameMidlet to use the custom game engine
 */
public class MagicalFJ extends GameMidlet {

  /**
   * Initialize the game and set the first screen
   */

  public void initGame() {
    // Register the first screen
    setScreen(new GameScreen(), 0);
  }


  /**
   * Called when the application is paused
   */

  public void onPause() {
  }


  /**
   * Called when the application is restored from pause
   */

  public void onRestart() {
  }
}
