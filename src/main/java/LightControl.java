/*
 * Turns the backlight on at level 50 or off at level 0, using light 0 of DeviceControl.
 */
import com.nokia.mid.ui.DeviceControl;

public class LightControl
{
  private static boolean enabled;
  private static boolean initialized;


  public LightControl() {
    initialized = true;
    enabled = true;
  }


  public static void setLights(final boolean on) {
    if (on) {
      DeviceControl.setLights(0, 50);
    } else {
      DeviceControl.setLights(0, 0);
    }
  }
}
