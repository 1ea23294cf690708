/*
 * Provides an IsoGame base that shows a full-screen FullCanvas, turns its key events into small
 * game key codes for onKey, and plays MIDI and WAV sound through the JSR-135 Manager. The
 * constructor builds the canvas, whose paint hands its Graphics to render through the shared
 * graphics field, and startApp makes that canvas current and starts the game thread while none
 * exists. Sound players live in a static array that allocatePlayers must create before loadMidi
 * fills a slot and playSound, setPlayerVolume or stopPlayer use it. releaseSounds tears all of it
 * down, and nearly every media call swallows its exceptions.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Generic super-class for IsoGames that run on Nokia devices using a full-screen
 * FullCanvas and MIDI/sample playback.
 */
public abstract class NokiaMIDP1Game extends IsoGame
{
/**
 * Static players, used for all MIDI audio output of this application.
 */                          
  protected static Player[] players = null;
  /**
   * Assigned by the constructor and read at once for the screen size, so a subclass sees valid
   * screenWidth and screenHeight after super().
   */
  protected static FullCanvas canvas = null;
  
    
  // player for the bomb sound effect
  protected static Player bombPlayer;
  
  
    public final void startApp()
    {
        // Runs on every start or resume, so the canvas is shown again after a pause even when the
        // thread is already running.
        Display.getDisplay(this).setCurrent(canvas);
	paused = false; // always reset the "paused" state
	// start the game thread if it is dormant
	if (gameThread == null)
        { startThread(); }
    }
    
    

//////////////////////////JCONSTRUCTOR///////////////////////  
  
 public NokiaMIDP1Game()
{ /////////////////////////////////////////////////////////
    //////////construct canvas for 2ND FULLCANVAS IMPLEMENTATION
    fullScreen = true;
    paintOnShow = false;
    canvas = new FullCanvas()
    {   public final void showNotify()
        {}

        // onPause runs before the platform's own hide handling.
        public final void hideNotify()
        { onPause();
          super.hideNotify();
        }
        
        // Number keys map to 0 through 9 and codes -1 to -7 map to 10 through 16, so -5 gives 16;
        // any other code stays -1 and is still passed to onKey.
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
          // Codes -10 and -11 are dropped here, so onKey never receives them.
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
      
      // Repeats are ignored, so a held key yields one press and one release.
      public final void keyRepeated(int keyCode) 
      { }

      public final void paint(Graphics g) 
      {  graphics = g;
         render(); 
         // graphics is non-null only while paint runs, so render must draw only from inside paint.
         graphics = null;
      } 


};
    screenHeight = canvas.getHeight();
    screenWidth = canvas.getWidth();
}

/** Repaint the canvas from inside a synchronized block, and once more when
 * repaintMode is 0 or 1.
 */  
protected final void repaint2()
{  
    // serviceRepaints blocks until the pending paint has finished, so render has completed before
    // the lock on canvas is released.
    synchronized (canvas)
    {   canvas.repaint();
        canvas.serviceRepaints();
    }
    if (repaintMode==0 || repaintMode==1)
    {   canvas.repaint();
        canvas.serviceRepaints();
    }
}
    
    

/////NOKIA JSR-135-SPECIFIC MIDI/SAMPLE HANDLING


    protected final void setPlayerVolume(int playerID, int vol)
    {
      // Nothing happens when the slot is null or has no VolumeControl; an exception from a null
      // array or a bad index is swallowed.
      VolumeControl volumeControl = null;
      try{if(players[playerID]!=null)
        {volumeControl = (VolumeControl)players[playerID].getControl("VolumeControl");
            if (volumeControl!=null)
            {volumeControl.setLevel(vol);
            return;} }} catch(Exception e){;}
    }
    
      /**
       * Replaces any previous array with nPlayers empty slots and closes the bomb player; when
       * bombPlayer is null the close throws and is ignored. Always returns true.
       */
      protected final boolean allocatePlayers(int nPlayers)
  { players = new Player[nPlayers];
      try {bombPlayer.close();}catch (java.lang.Exception e) {;}
      bombPlayer = null;
    return true;    }



      protected final void releaseSounds()
      { /* stop, deallocate and close every allocated player, then close the bomb player */

          if (players != null)
          { 
              // Each step has its own try, so a failing stop or deallocate still lets the pause
              // and close run for that slot.
              for (int i = 0; i< players.length; i++)
              { if (players[i]!=null)
        {try {players[i].stop();}catch (java.lang.Exception e) {;}
                 try {players[i].deallocate();}catch (java.lang.Exception e) {;}
                 try {Thread.sleep(100);}catch (java.lang.Exception e) {;}
        try {players[i].close();}catch (java.lang.Exception e) {;}
        players[i] = null;}
              }
              players = null;
              System.gc();
          }
          try {bombPlayer.close();}catch (java.lang.Exception e) {;}
          bombPlayer = null;
      
          
}
    
    
  
  
    /**
     * Closes any player already in the slot, then loads "/" + midiID + ".mid", so "theme" reads
     * "/theme.mid". Returns true only when createPlayer succeeds; on failure the slot is left
     * null.
     */
    protected final boolean loadMidi(String midiID, int playerID)
    {
        boolean b = false;
        try 
        {if (players[playerID]!=null) 
            {   try {players[playerID].stop();}catch (java.lang.Exception e) {;}
            try {players[playerID].deallocate();}catch (java.lang.Exception e) {;}
            try {Thread.sleep(100);}catch (java.lang.Exception e) {;}
            try {players[playerID].close();}catch (java.lang.Exception e) {;}}
            players[playerID] = null;
            InputStream inS = getClass().getResourceAsStream("/" + midiID + ".mid");
        players[playerID] = Manager.createPlayer(inS, "audio/midi");
        b = true;
        }
        catch (Exception e) {try {players[playerID] = null;}catch (java.lang.Exception e2) {;}}
        return b;
    }

//////////////////////////////////END NOKIA JSR -135-SPECIFIC/////////////////////
 
  
    
    protected final void playSound(int numLoops, int playerID, int volume)
    {   // Each step has its own try, so one failure does not skip the rest. The setLoopCount value
        // -1 loops forever.
        try{players[playerID].stop();}catch(Exception e){;}
        try{players[playerID].setLoopCount(numLoops);} catch (Exception e){;}
        
        // A player must be realized before its VolumeControl is available, so these steps come
        // before the volume is set.
        try{players[playerID].realize();} catch (Exception e){;}
        try{players[playerID].prefetch();} catch (Exception e){;}
        try{((VolumeControl)players[playerID].getControl("VolumeControl")).setLevel(volume);} catch (Exception e){;}
        try{players[playerID].start();}catch(Exception e){;}
        try {Thread.sleep(50);} catch (Exception e){;}
    }
    
    protected final void stopPlayer(int playerID)
    {
        // -1 stops every slot from the last index down; the first exception, such as a null slot,
        // ends the loop and leaves the lower slots unstopped.
        if (playerID==-1)
        {
            try{for (int i = players.length-1; i>=0; i--)
            {players[i].stop();}}catch(Exception e){;}
        }
        else
        {try{players[playerID].stop();} catch(Exception e){;}}
    }
    
  

public final void playBomb(int volume)
    {  
        try
        {
            // The WAV player is created once on first use and then reused by later calls.
            if (bombPlayer==null)
                    {   InputStream inS= getClass().getResourceAsStream("/bomb.wav");
                        bombPlayer = Manager.createPlayer(inS, "audio/x-wav");
                    }
            bombPlayer.realize();
            VolumeControl volumeControl = (VolumeControl)bombPlayer.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            bombPlayer.start();   
            volumeControl.setLevel(volume);
            // volume is set both before and after starting playback
        } catch(Exception e){;}
    }

}
