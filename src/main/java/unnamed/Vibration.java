/*
 * Vibrates the MIDlet's display for the given number of milliseconds.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import app.midlet.AppMain;

public final class Vibration {
  public static final void vibrate(int duration) {
    Display.getDisplay(AppMain.instance).vibrate(duration);
  }
}
