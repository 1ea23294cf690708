import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen target. startApp, repaint2 and releaseSounds are left to subclasses.
 */
public abstract class NokiaGame extends IsoGame
{
    
/////NOKIA-SPECIFIC EXTENSIONS OF IsoGame + NECESSARY CALLS		
    

////declarations needed for Nokia FullCanvas derived IsoGame environments
    protected static FullCanvas canvas = null;      
    
    
    
//////////////////////////JCONSTRUCTOR///////////////////////  
  
 public NokiaGame()
{ /////////////////////////////////////////////////////////
    //////////construct canvas for  REGULAR FULLCANVAS IMPLEMENTATION
    fullScreen = true;
    // showNotify is empty, so this flag is the only display-related setting made here.
    paintOnShow = true;
    canvas = new FullCanvas()
    {   public final void showNotify()
        {}

        public final void hideNotify()
        { onPause();
          super.hideNotify();
        }

        // Maps device codes to game codes 0–16. Any other code yields -1, which is still passed to
        // onKey.
        private final int mapKeyCode(int keyCode) 
    {
        int kc = -1;
        switch (keyCode) 
        {   case FullCanvas.KEY_NUM0: kc = 0; break;          // nokia num-keys are all char values
            case FullCanvas.KEY_NUM1: kc = 1; break;
            case FullCanvas.KEY_NUM2: kc = 2; break;
            case FullCanvas.KEY_NUM3: kc = 3; break;
            case FullCanvas.KEY_NUM4: kc = 4; break;
            case FullCanvas.KEY_NUM5: kc = 5; break;
            case FullCanvas.KEY_NUM6: kc = 6; break;
            case FullCanvas.KEY_NUM7: kc = 7; break;
            case FullCanvas.KEY_NUM8: kc = 8; break;
            case FullCanvas.KEY_NUM9: kc = 9; break;
            case -7: kc = 15; break;
            case -6: kc = 14; break;
            case -5: kc = 16; break;
            case -4: kc = 13; break;
            case -3: kc = 12; break;
            case -2: kc = 11; break;
            case -1: kc = 10; break;

            }
        return kc;
    }
      
      public final void keyPressed(int keyCode) 
      {
          // Codes -10 and -11 produce no event at all.
          if (keyCode == -10) { return; }
          if (keyCode == -11) { return; }
          int kc = mapKeyCode(keyCode);
          onKey(true, kc);
      }

      public final void keyReleased(int keyCode) 
      {
          if (keyCode == -10) { return; }
          if (keyCode == -11) { return; }
          int kc = mapKeyCode(keyCode);
          onKey(false, kc);
      }
      
      public final void keyRepeated(int keyCode) 
      {
          if (keyCode == -10) { return; }
          if (keyCode == -11) { return; }
          int kc = mapKeyCode(keyCode);
          // Repeats are reported as further presses.
          onKey(true, kc);
      }

      public final void paint(Graphics g) 
      {  graphics = g;
         render(); // run state-specific render method
         graphics = null; // can't allow enclosing Canvas to re-use Graphics object outside of paint()
      } 


};
    // Size is read once, at construction.
    screenHeight = canvas.getHeight();
    screenWidth = canvas.getWidth();
}
    
}
