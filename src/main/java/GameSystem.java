/*
 * Full-screen Nokia canvas that runs the game. On its own thread, run takes the screen in slot
 * currentID, attaches it, calls onEnter, and then gameLoop calls update about every 80 ms until
 * switchScreen changes state. Key presses are mapped to internal IDs and stored in a 32-slot ring
 * buffer that screens drain with pollKey, and paint hands drawing to the current screen. Screens
 * sit in a two-slot array filled through setScreen, and a switch can dispose the previous slot.
 * onPause and onResume block and wake the loop thread through this object's monitor.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameSystem extends FullCanvas implements Runnable
{

  /**
   * Set to TRUE only by run; paint draws nothing while it is FALSE.
   */
  private static int started;

  private static final int TRUE = 1;
  private static final int FALSE = 0;

  // size of the area the game is drawn for
  private static final int SCREEN_WIDTH = 120;
  private static final int SCREEN_HEIGHT = 160;

  // number of screen slots
  private static final int SCREEN_COUNT = 2;


  public GameSystem(MIDlet midlet) {
    this.midlet = midlet;
    started = FALSE;

    String deviceName = this.getPlatform();
    // getPlatform returns null when the property is undefined.
    if (deviceName == null) platform = OTHERS;
    else if (deviceName.equals("J-D05") || deviceName.equals("J-D06")) platform = JD050605;
    else platform = OTHERS;

    initialized = false;
    keyQueue = new int[KEY_QUEUE_MAX_BUFFER];
    width = getWidth();
    height = getHeight();
    offsetX = 0;
    offsetY = 0;
    // Centres the 120x160 game area: a 176x208 display gives offsetX (176-120)/2 = 28 and offsetY
    // (208-160)/2 = 24, while smaller displays keep 0.
    if (width - SCREEN_WIDTH > 0) {
      offsetX = (width - SCREEN_WIDTH) / 2;
    }
    if (height - SCREEN_HEIGHT > 0) {
      offsetY = (height - SCREEN_HEIGHT) / 2;
    }
    screens = new Screen[SCREEN_COUNT];
    // previousID stays -1 until the first switch, so the first screen attached receives
    // SCREEN_ID_INVALID.
    currentID = SCREEN_ID_INVALID;
    previousID = SCREEN_ID_INVALID;
  }


  public final void paint(Graphics g) {

    // Nothing is drawn before run selects the first screen, or once state is SCREEN_ERROR.
    if (started == FALSE || currentScreen == null) return;
    if (state == SCREEN_ERROR) return;

    currentScreen.paint(g);
  }


  /**
   * serviceRepaints blocks until the queued paint has been delivered, so paint has already run
   * when this returns.
   */
  public final void repaintNow() {
    repaint();
    serviceRepaints();
  }


  public final synchronized void setCommands(Command lsk, Command rsk) {
  }


  private static final int KEY_QUEUE_MAX_BUFFER = 32; // buffer size
  /**
   * The mask wraps indices because the size is a power of two; the limit lets at most 30 keys
   * wait, so tail never catches up with head, which pollKey would read as empty.
   */
  private static final int KEY_QUEUE_BUFFER_MASK = KEY_QUEUE_MAX_BUFFER - 1; // Limit size
  private static final int KEY_QUEUE_LIMIT = KEY_QUEUE_MAX_BUFFER - 2; // top limit

  public final int pollKey() {
    // Returns -1 when empty, a value no mapped key ID uses.
    if (queueHead == queueTail) return -1;
    int key = keyQueue[queueHead];
    queueHead = (queueHead + 1) & KEY_QUEUE_BUFFER_MASK;
    return key;
  }


  public final void clearKeys() {
    // Drops every pending key by moving head onto tail; the array itself is left as it is.
    queueHead = queueTail;
  }

  private void enqueueKey(int key) {
    final int head = queueHead & KEY_QUEUE_BUFFER_MASK;
    // Pending count is (tail - head) mod 32, so head 30 and tail 2 give (2-30)&31 = 4; once 30
    // keys wait, a new key is silently dropped.
    if ( ((queueTail - head) & KEY_QUEUE_BUFFER_MASK) < KEY_QUEUE_LIMIT) {
      keyQueue[queueTail] = key;
      queueTail = (queueTail + 1) & KEY_QUEUE_BUFFER_MASK;
    }
  }

  static boolean keyHeld = false;
  /**
   * Starts at 0, so keyPressed ignores every key until other code sets this nonzero.
   */
  static int inputEnabled = 0;

  static int moveState = 0;

  public final synchronized void keyPressed(int keyCode) {
    lastKey = keyCode;
    // lastKey is recorded even while input is disabled.
    if(inputEnabled == 0) return;

    final int key = mapKeyCode(keyCode);
    if (key != -1) {
      enqueueKey(key);
      keyHeld = true;

      // direction keys or their numeric pad counterparts
      if(key == KEY_ID_UP || key == 2) moveState = 6;
      if(key == KEY_ID_DOWN || key == 8) moveState = 0;
      if(key == KEY_ID_RIGHT || key == 6) moveState = 4;
      if(key == KEY_ID_LEFT || key == 4) moveState = 2;
    }
  }

  public final synchronized int getMoveState() {
    return moveState;
  }

  public final synchronized void keyReleased(int keyCode) {
    if(inputEnabled == 0) return;
    // Any release empties the whole queue, including keys not yet polled.
    keyHeld = false;
    clearKeys();
    lastKey = 0;
  }

  public int lastKey;

  private static final int OTHERS = 2;
  private static final int JD050605 = 1;

  // internal key ids; numeric keys map to 0..9
  private static final int KEY_ID_STAR = 10;
  private static final int KEY_ID_POUND = 11;
  private static final int KEY_ID_UP = 12;
  private static final int KEY_ID_LEFT = 13;
  private static final int KEY_ID_RIGHT = 14;
  private static final int KEY_ID_DOWN = 15;
  private static final int KEY_ID_FIRE = 16;

  private int mapKeyCode(int keyCode) {
    // Game actions are checked first, so a key the device gives both an action and a digit yields
    // the direction ID.
    final int gameKey = getGameAction(keyCode);
    System.out.println(keyCode);
    // Actions UP (1) through FIRE (8) index gameKeyMap at action-1. Anything else falls to
    // keyCodeMap, which spans '#' (35) to '9' (57); for example '*' (42) is index 7, giving
    // KEY_ID_STAR.
    if (gameKey < Canvas.UP || gameKey > Canvas.FIRE) {
      int key = -1;
      if (keyCode >= KEY_POUND && keyCode <= KEY_NUM9) {
        key = keyCodeMap[keyCode - KEY_POUND];
      }
      return key;
    } else return gameKeyMap[gameKey - Canvas.UP];
  }

  // indexed by game action - UP
  private final int[] gameKeyMap = {
    KEY_ID_UP, KEY_ID_LEFT, -1, -1, KEY_ID_RIGHT, KEY_ID_DOWN, -1, KEY_ID_FIRE
  };

  // indexed by key code - KEY_POUND, from '#' up to '9'
  private final int[] keyCodeMap = {
    KEY_ID_POUND, -1, -1, -1,
    -1, -1, -1, KEY_ID_STAR,
    -1, -1, -1, -1,
    -1, 0, 1, 2,
    3, 4, 5, 6,
    7, 8, 9
  };
	
  public static final int SCREEN_ID_INVALID = -1;

  private static final int SCREEN_RUNNING = 1;
  /**
   * switchScreen checks for this value before its range check, so it acts as an exit request
   * rather than a slot ID.
   */
  private static final int SCREEN_REQUEST_EXIT = Integer.MIN_VALUE;
  private static final int SCREEN_ERROR = -2;

  private static final int SCREEN_REQUEST_SWITCH = 2;

  /**
   * volatile so the loop thread sees a change made by switchScreen on another thread.
   */
  private static volatile int state;

  private static volatile int currentID, previousID;
  private static Screen currentScreen;

  private static Screen nextScreen;
  private static Screen[] screens;

  private static boolean switchPending;

  private static Exception pendingError;

  public static int width, height, offsetX, offsetY;

  private volatile int[] keyQueue;
  private volatile int queueHead, queueTail;
  private static MIDlet midlet;

  private static boolean initialized;
  private static boolean repaintPending;
  private static boolean paused;

  private static int platform;

  public final void selectScreen(int screenID) {
    currentScreen = screens[screenID];
    // Passing previousID gives the screen the ID it was switched from, or -1 on the very first
    // selection.
    currentScreen.attach(this, previousID);
  }


  /**
   * A slot that is being replaced gets onExit on its old screen before the new one is stored.
   */
  public final void setScreen(Screen screen, int screenID) {
    disposeScreen(screenID);
    screens[screenID] = screen;
  }


  private synchronized void disposeScreen(int screenID) {
    if (screens[screenID] != null) {
      screens[screenID].onExit();
      screens[screenID] = null;
      System.gc();
    }
  }

  /**
   * Only records the request: the loop ends the current frame, gameLoop returns, and run selects
   * nextID. For example, switchScreen(1, true) from slot 0 sets previousID 0, and slot 0 is
   * disposed on the next pass. Asking for the current ID does nothing.
   */
  public final void switchScreen(int nextID, boolean dispose) {
    if (nextID == SCREEN_REQUEST_EXIT) state = SCREEN_REQUEST_EXIT;
    else {
      if (nextID < 0 || nextID >= SCREEN_COUNT) {
        throw new IllegalArgumentException("[ GmodeSystem ]: next ID is Illegal. your nextID is: " + nextID);
      }

      if (nextID == currentID) return;
      state = SCREEN_REQUEST_SWITCH;
      previousID = currentID;
      switchPending = dispose;
      currentID = nextID;
    }
  }

  /**
   * Per pass: free the previous screen if asked, install any nextScreen, select, then run until
   * the state changes. An exit request ends the thread.
   */
  public final void run() {
    started = TRUE;
    // The first screen selected is always slot 0.
    currentID = 0;
    switchPending = false;

    while (true) {
      if (switchPending) {
        disposeScreen(previousID);
        switchPending = false;
      }

      if (nextScreen != null) {
        // The pending screen replaces whatever occupies the current slot.
        setScreen(nextScreen, currentID);
        nextScreen = null;
      }

      selectScreen(currentID);

      int gameState = gameLoop();

      if (gameState == SCREEN_ERROR) {
        setCommands(null, null);
        currentScreen.onError(pendingError);
        // showError never returns, so after an error this thread stays inside it.
        showError(pendingError);
      } else if (gameState == SCREEN_REQUEST_EXIT) {
        midlet.notifyDestroyed();
        return;
      }
    }
  }


  private int gameLoop() {

    // 80 ms caps updates at about 12.5 per second.
    final long interval = 80;
    long lastFrame = 0;

    // Keys left over from the previous screen never reach the new one.
    clearKeys();
    currentScreen.onEnter();
    state = SCREEN_RUNNING;

    while (state == SCREEN_RUNNING) {
      synchronized (this) {
        // paused is rechecked after each wake, so an interrupt or a spurious wake keeps the thread
        // blocked until onResume clears the flag.
        while (paused) {
          try { wait(); } catch (InterruptedException e) { }
        }
      }
      currentScreen.update();

      // busy-wait until the frame interval has passed (or the clock went back)
      long current;
      do {
        current = System.currentTimeMillis();
      } while (lastFrame <= current && current < lastFrame + interval);
      lastFrame = current;
    }

    return state;
  }

  public final static void showError(Exception e) {
    // The timeout of Integer.MAX_VALUE milliseconds keeps the alert up, and the loop below shows
    // it again each time requestRepaint sets repaintPending, such as on resume.
    Alert alert = new Alert("发生错误", "发生了错误\nJava[TM]将程序\n结束", null, AlertType.ERROR);
    alert.setTimeout(Integer.MAX_VALUE);
    Display display = Display.getDisplay(midlet);
    display.setCurrent(alert);

    while (true) {
      if (repaintPending) {
        repaintPending = false;
        display.setCurrent(alert);
      }
    }
  }




  public final void requestRepaint() {
    // Only sets the flag and drops queued keys; it does not call repaint.
    repaintPending = true;
    clearKeys();
  }

  /**
   * The loop waits in gameLoop, before its next update, until onResume.
   */
  public final synchronized void onPause() {
    paused = true;
  }

  public final synchronized void onResume() {
    paused = false;
    // Wakes the loop thread blocked in wait inside gameLoop.
    notify();
  }

  public final void setRepaintPending(boolean isPending) {
    repaintPending = isPending;
  }


  public final boolean isRepaintPending() {
    return repaintPending;
  }


  public final String getPlatform() {
    return System.getProperty("Platform");
  }


  public final Font getFont(int fontID) {
    Font font = null;
    // ID 1 gives the small plain system font; every other ID gives the default font.
    if (fontID == 1) font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    else font = Font.getDefaultFont();
    return font;
  }

}
