/**
 * Every method is a no-op; isPlaying reports every channel as playing.
 */
public class GameUtil
{
  public static void setSound(final int channel, final AnimFrame sound) {
  }

  public static final void play(final int channel, final int loops) {
  }

  public static final void stop(final int channel) {
  }

  public static final boolean isPlaying(final int channel) {
    return true;
  }

  public static void setVolume(final int channel, final int volume) {
  }
}
