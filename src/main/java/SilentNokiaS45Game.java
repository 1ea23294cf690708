import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// S45-dedicated game class for soundless model
public abstract class SilentNokiaS45Game extends IsoGame {

  protected static FullCanvas canvas = null;

  public SilentNokiaS45Game() {
    soundSupported = false;
    fullScreen = false;
    final SilentNokiaS45Game mygame = this;
    canvas = new FullCanvas() {

      public final void showNotify() {
      }

      public final void hideNotify() {
        // Only notifies the game. The paused flag is left unchanged.
        mygame.onPause();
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
        // Character cases '0' to '9' are key codes 48 to 57.
        case '0':
          return 0;
        case '1':
          return 1;
        case '2':
          return 2;
        case '3':
          return 3;
        case '4':
          return 4;
        case '5':
          return 5;
        case '6':
          return 6;
        case '7':
          return 7;
        case '8':
          return 8;
        case '9':
          return 9;
        default:
          break;
        }
        return -1;
      }

      public final void keyPressed(int keyCode) {
        // Codes -10 and -11 are ignored. Other unmapped codes reach onKey as -1.
        if (keyCode == -10)
          return;
        if (keyCode == -11) {
          return;
        } else {
          int i = toGameKey(keyCode);
          mygame.onKey(true, i);
          return;
        }
      }

      public final void keyReleased(int keyCode) {

        if (keyCode == -10)
          return;
        if (keyCode == -11) {
          return;
        } else {
          int i = toGameKey(keyCode);
          mygame.onKey(false, i);
          return;
        }
      }

      public final void keyRepeated(int i) {
      }

      public final void paint(Graphics g) {
        // graphics is valid only while render runs.
        graphics = g;
        mygame.render();
        graphics = null;
      }
    };
    screenHeight = ((Canvas) canvas).getHeight();
    screenWidth = ((Canvas) canvas).getWidth();
  }
}
