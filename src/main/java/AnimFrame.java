/**
 * One loaded sound entry of res.jah, handed to GameUtil.dispatch.
 */
public class AnimFrame
{
}
