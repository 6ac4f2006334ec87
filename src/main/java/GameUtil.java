/**
 * Every method is a no-op; isEnabled reports every feature as enabled.
 */
public class GameUtil
{
  public static void dispatch(final int CMD, final AnimFrame frame) {
  }

  public static final void configure(final int feature, final int state) {
  }

  public static final void setMode(final int mode) {
  }

  public static final boolean isEnabled(final int feature) {
    return true;
  }

  public static void setParameter(final int id, final int value) {
  }
}
