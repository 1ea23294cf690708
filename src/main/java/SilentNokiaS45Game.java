/*
 * Connects the game core to a Nokia full-screen canvas for devices without sound. It marks sound
 * as unsupported and builds a canvas that behaves like the one in NokiaS45Game. Its paint exposes
 * the Graphics to the shared field while render runs, and its key callbacks map key codes to game
 * keys for onKey, dropping -10 and -11. The screen size is read from the canvas once, in the
 * constructor. This class defines no startApp, repaint2 or releaseSounds, so concrete subclasses
 * must supply them.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

// S45-dedicated game class for soundless model
public abstract class SilentNokiaS45Game extends IsoGame {

  protected static FullCanvas canvas = null;

  public SilentNokiaS45Game() {
    soundSupported = false;
    fullScreen = false;
    canvas = new FullCanvas() {

      public final void showNotify() {
      }

      // Tells the game the canvas was hidden without setting paused.
      public final void hideNotify() {
        onPause();
        super.hideNotify();
      }

      // Maps device key codes to game keys: digits 0-9, soft and direction keys 10-16
      private final int toGameKey(int keyCode) {
        switch (keyCode) {

        case -7:
          return 15;
        case -6:
          return 14;
        case -5:
          return 16;
        case -4:
          return 13;
        case -3:
          return 12;
        case -2:
          return 11;
        case -1:
          return 10;
        case FullCanvas.KEY_NUM0:
          return 0;
        case FullCanvas.KEY_NUM1:
          return 1;
        case FullCanvas.KEY_NUM2:
          return 2;
        case FullCanvas.KEY_NUM3:
          return 3;
        case FullCanvas.KEY_NUM4:
          return 4;
        case FullCanvas.KEY_NUM5:
          return 5;
        case FullCanvas.KEY_NUM6:
          return 6;
        case FullCanvas.KEY_NUM7:
          return 7;
        case FullCanvas.KEY_NUM8:
          return 8;
        case FullCanvas.KEY_NUM9:
          return 9;
        default:
          break;
        }
        return -1;
      }

      public final void keyPressed(int keyCode) {
        if (keyCode == -10)
          return;
        if (keyCode == -11) {
          return;
        } else {
          onKey(true, toGameKey(keyCode));
          return;
        }
      }

      public final void keyReleased(int keyCode) {

        if (keyCode == -10)
          return;
        if (keyCode == -11) {
          return;
        } else {
          onKey(false, toGameKey(keyCode));
          return;
        }
      }

      public final void keyRepeated(int i) {
      }

      public final void paint(Graphics g) {
        graphics = g;
        render();
        graphics = null;
      }
    };
    screenHeight = canvas.getHeight();
    screenWidth = canvas.getWidth();
  }
}
