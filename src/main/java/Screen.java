/*
 * Base for screens driven by the loop: attach and onEnter on selection, update each frame, paint
 * on repaint, onExit on disposal.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen
{

  public abstract void paint(Graphics g);
  public abstract void onError(Exception x);
  public abstract void update();
  public abstract void onEnter();

  public void onExit() {}

  public GameSystem gameSystem;
  public int screenID;

  public final void attach(GameSystem gs, int id) {
    gameSystem = gs;
    screenID = id;
  }
}
