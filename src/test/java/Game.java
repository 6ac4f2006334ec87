import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MagicalFJ in MicroEmulator's Headless host, in this JVM, and plays it as a player does:
 * key events go to GameSystem.keyPressed and keyReleased.
 */
class Game
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
  static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';

  static MIDlet midlet;
  static GameSystem system;
  private static int slot;

  /**
   * Starts the MIDlet the first time; later calls put a new GameScreen in the other slot, as a
   * new start does, while the record store and the statics stay; the statics of the screen
   * states, which a test may leave mid-fight or mid-dialog, start over at 0 as in a new process.
   * Returns at the title menu.
   */
  static void title() throws Exception {
    if (midlet == null) {
      Headless.main(new String[] { "--appclassloader", "system", "MagicalFJ" });
      midlet = MIDletBridge.getCurrentMIDlet();
      Displayable current = null;
      for (int i = 0; i < 100 && current == null; i++) {
        Thread.sleep(50);
        current = Display.getDisplay(midlet).getCurrent();
      }
      system = (GameSystem) current;
    } else {
      String[] states = { "screenState", "subStep", "stateTimer", "menuSelection", "subSelection", "pageIndex", "encounterKind" };
      for (int i = 0; i < states.length; i++) {
        set(states[i], 0);
      }
      slot = 1 - slot;
      system.setScreen(new GameScreen(), slot);
      system.switchScreen(slot, true);
      waitFor(0);
    }
    waitFor(4);
    // the frame that shows the title goes on to place the cursor
    Thread.sleep(200);
  }

  static void press(int keyCode) throws InterruptedException {
    system.keyPressed(keyCode);
    Thread.sleep(200);
    system.keyReleased(keyCode);
    Thread.sleep(100);
  }

  static void hold(int keyCode, long millis) throws InterruptedException {
    system.keyPressed(keyCode);
    Thread.sleep(millis);
    system.keyReleased(keyCode);
    Thread.sleep(100);
  }

  static void waitFor(int screen) throws InterruptedException {
    for (int i = 0; i < 600 && GameScreen.nextScreen != screen; i++) {
      Thread.sleep(50);
    }
    if (GameScreen.nextScreen != screen) {
      throw new AssertionError("screen " + GameScreen.nextScreen + ", waited for " + screen);
    }
  }

  /** Waits until the static field holds the value, or fails. */
  static void waitFor(String field, int value) throws Exception {
    for (int i = 0; i < 600 && getInt(field) != value; i++) {
      Thread.sleep(50);
    }
    if (getInt(field) != value) {
      throw new AssertionError(field + " " + getInt(field) + ", waited for " + value);
    }
  }

  /** A GameScreen field; instance fields are read from the screen that runs now. */
  static Object get(String name) throws Exception {
    return field(name).get(screen());
  }

  static int getInt(String name) throws Exception {
    return ((Number) get(name)).intValue();
  }

  static void set(String name, Object value) throws Exception {
    field(name).set(screen(), value);
  }

  private static Object screen() throws Exception {
    Field f = GameSystem.class.getDeclaredField("currentScreen");
    f.setAccessible(true);
    return f.get(null);
  }

  private static Field field(String name) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** From the title: a new game, its intro skipped, ending in the hotel menu. */
  static void newGameToHotel() throws Exception {
    title();
    while (getInt("menuSelection") != 0) {
      press(UP);
    }
    press(FIRE);
    waitFor(8);
    press(RIGHT_SOFT);
    waitFor(18);
  }

  /**
   * Confirms the dialogs of the calendar and of screen 20 until the screen is reached; waits
   * through transitions.
   */
  static void advanceTo(int screen) throws Exception {
    confirmUntil(() -> GameScreen.nextScreen == screen);
    waitFor(screen);
  }

  /**
   * Confirms the dialogs of the calendar and of screen 20, but not the pause before a fight's
   * menu (97), until the condition holds; waits through transitions.
   */
  static void confirmUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      if (GameScreen.nextScreen == 9 || GameScreen.nextScreen == 20 && getInt("screenState") != 97) {
        if (getInt("screenState") == 98) {
          press(LEFT);
        }
        press(LEFT_SOFT);
      } else {
        Thread.sleep(100);
      }
    }
  }

  /** From the title to the maze of the first star; no encounter for the first steps. */
  static void toField() throws Exception {
    newGameToHotel();
    press(RIGHT);
    press(LEFT_SOFT);
    waitFor(9);
    advanceTo(10);
    set("stepsSinceBattle", 0);
  }

  /** The board row and column the player stands on. */
  static int row() throws Exception {
    return getInt("viewRow") + getInt("playerY") / 16;
  }

  /** Puts the player on the top row (16) or the bottom row (112) of the page of rows 7 to 13. */
  static void standOnPageEdge(int playerY) throws Exception {
    set("viewRow", 7);
    set("playerY", playerY);
    set("redrawY", playerY);
  }

  static int col() throws Exception {
    return getInt("viewCol") + getInt("playerX") / 16;
  }

  static int[][] board() throws Exception {
    return (int[][]) get("board");
  }

  /** Waits for the fight's command menu: screen 11 in state 2 (state 2 also serves screen 20). */
  static void battleMenu() throws Exception {
    confirmUntil(() -> GameScreen.nextScreen == 11 && value("subStep") == 2);
    waitFor("subStep", 2);
  }

  /** getInt for conditions. */
  static int value(String field) {
    try {
      return getInt(field);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
