package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, a device's back light: plain, it switches
 * nothing.
 */
public class DeviceControl
{
  public static void setLights(int num, int level) {
  }
}
