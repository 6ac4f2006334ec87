import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet
{
  private static boolean paused;
  private GameSystem gameSystem;


  /**
   * The canvas is shown before initGame, so screens registered there exist before the loop thread
   * starts in the first startApp; the loop always selects slot 0 first.
   */
  public GameMidlet() {
    gameSystem = new GameSystem(this);
    Display.getDisplay(this).setCurrent(gameSystem);
    initGame();
  }

  public abstract void initGame();
  public void onPause() {}
  public void onRestart() {}


  public void setScreen(Screen screen, int screenID) {
    gameSystem.setScreen(screen, screenID);
  }


  public final void startApp() {
    // Only after a pause; the requested repaint makes a showing error alert get set current again.
    if (paused) {
      System.out.print("******* restart");
      gameSystem.requestRepaint();
      gameSystem.onResume();
      onRestart();
    } else {
      // Only once the host has made this MIDlet current does Image.createImage find its images.
      (new Thread(gameSystem)).start();
    }
    System.out.println(" ********** startApp()");
  }

  public final void pauseApp() {
    System.out.println("************* pauseApp()");
    paused = true;
    gameSystem.onPause();
    onPause();
  }

  public final void destroyApp(boolean unconditional) {
    System.out.println("************ destroyApp("+unconditional+")");
  }
}
