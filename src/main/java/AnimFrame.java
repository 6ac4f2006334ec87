/**
 * One loaded sound entry of res.jah, handed to GameUtil.setSound.
 */
public class AnimFrame
{
  /** The entry's bytes as read from res.jah. */
  byte[] data;
}
