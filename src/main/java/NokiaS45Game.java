/*
 * Connects the game core to a Nokia full-screen canvas with MMAPI sound. The constructor builds
 * the canvas. Its paint exposes the Graphics to the shared field while render runs, and its key
 * callbacks pass translated key codes to onKey. The screen size is read from the canvas once.
 * startApp shows the canvas and starts the game thread only if none exists, so resuming reuses the
 * running loop. Sounds sit in a Player array sized by initSounds and filled slot by slot by
 * loadSound; playSound plays them and releaseSounds frees them. A separate WAV player serves
 * playBomb.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// S45-dedicated game class
public abstract class NokiaS45Game extends IsoGame
{

   /**
    * Indexed by sound slot; null before initSounds and after releaseSounds. A slot is null when it
    * is empty or its player could not be created.
    */
   protected static Player sounds[] = null;

   protected static FullCanvas canvas = null;

   /**
    * Clears paused so a loop idling after pauseApp resumes; a new thread starts only the first
    * time, while gameThread is null.
    */
   public final void startApp()
   {
      Display.getDisplay(this).setCurrent(canvas);
      paused = false;
      if (gameThread == null)
      {
         startThread();
      }
   }

   public NokiaS45Game()
   {
      soundSupported = true;
      fullScreen = false;
      canvas = new FullCanvas()
              {

                 public final void showNotify()
                 {
                 }

                 // Tells the game the canvas was hidden; unlike pauseApp, it does not set paused.
                 public final void hideNotify()
                 {
                    onPause();
                    super.hideNotify();
                 }

                 // Maps device key codes to game keys: digits 0-9, soft and direction keys 10-16
                 private final int toGameKey(int keyCode)
                 {
                    switch (keyCode)
                    {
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
                    }
                    // Any other code, such as '*' or '#', yields -1, and onKey still receives it.
                    return -1;
                 }

                 public final void keyPressed(int keyCode)
                 {
                    // Codes -10 and -11 are dropped before mapping.
                    if (keyCode == -10)
                    {
                       return;
                    }
                    if (keyCode == -11)
                    {
                       return;
                    } else
                    {
                       onKey(true, toGameKey(keyCode));
                       return;
                    }
                 }

                 public final void keyReleased(int keyCode)
                 {
                    if (keyCode == -10)
                    {
                       return;
                    }
                    if (keyCode == -11)
                    {
                       return;
                    } else
                    {
                       onKey(false, toGameKey(keyCode));
                       return;
                    }
                 }

                 // Repeats are ignored, so the game sees only presses and releases.
                 public final void keyRepeated(int i)
                 {
                 }

                 public final void paint(Graphics g)
                 {
                    // graphics is set only while render runs, so drawing helpers called outside
                    // paint draw nothing.
                    graphics = g;
                    render();
                    graphics = null;
                 }

               };
      // Read once here; later changes to the canvas size are not picked up.
      screenHeight = canvas.getHeight();
      screenWidth = canvas.getWidth();
   }

   /**
    * serviceRepaints blocks until paint has finished, so render completes before the game loop
    * goes on.
    */
   protected final void repaint2()
   {
      synchronized (canvas)
      {
         canvas.repaint();
         canvas.serviceRepaints();
      }
      // Modes 0 and 1 paint a second time.
      if (repaintMode == 0 || repaintMode == 1)
      {
         canvas.repaint();
         canvas.serviceRepaints();
      }
   }

   /**
    * value is a VolumeControl level, 0 to 100. Empty slots and players without a volume control
    * are skipped, and errors such as a bad index are swallowed.
    */
   protected final void setVolume(int index, int value)
   {
      try
      {
         VolumeControl volumecontrol;
         if (sounds[index] != null && (volumecontrol = (VolumeControl) sounds[index].getControl("VolumeControl")) != null)
         {
            volumecontrol.setLevel(value);
         }
      } catch (Exception e)
      {
      }
   }
   /**
    * Replaces the array with n empty slots and closes the bomb player. Always returns true.
    */
   protected final boolean initSounds(int n)
   {
      sounds = new Player[n];
      for (int i = 0; i < sounds.length; i++)
      {
         sounds[i] = null;
      }
      try
      {
         bombSound.close();
      } catch (Exception e)
      {
      }
      bombSound = null;
      return true;
   }

   /**
    * Each release step has its own try, so one failure does not skip the rest. Afterwards sounds
    * is null, and stopSound returns early. The bomb player is closed too.
    */
   protected final void releaseSounds()
   {
      if (sounds != null)
      {
         for (int i = 0; i < sounds.length; i++)
         {
            if (sounds[i] != null)
            {
               try
               {
                  sounds[i].stop();
               } catch (Exception e)
               {
               }
               try
               {
                  sounds[i].deallocate();
               } catch (Exception e)
               {
               }
               try
               {
                  Thread.sleep(100L);
               } catch (Exception e)
               {
               }
               try
               {
                  sounds[i].close();
               } catch (Exception e)
               {
               }
               sounds[i] = null;
            }
         }

         sounds = null;
         System.gc();
      }
      try
      {
         bombSound.close();
      } catch (Exception e)
      {
      }
      bombSound = null;
   }

   /**
    * Closes any player already in the slot, then creates a MIDI player from the resource, so
    * "theme" reads "/theme.mid". It returns true even when creation fails and the slot stays null.
    * It returns false only when the array is null or the index is out of range.
    */
   protected final boolean loadSound(String name, int index)
   {
      try
      {
         if (sounds[index] != null)
         {
            try
            {
               sounds[index].stop();
            } catch (Exception e)
            {
               System.out.println("LoadSound stop");
               System.out.println(e.toString());
            }
            try
            {
               sounds[index].deallocate();
            } catch (Exception e)
            {
               System.out.println("LoadSound deallocate");
               System.out.println(e.toString());
            }
            try
            {
               Thread.sleep(100L);
            } catch (Exception e)
            {
               System.out.println("LoadSound sleep");
               System.out.println(e.toString());
            }
            try
            {
               sounds[index].close();
            } catch (Exception e)
            {
               System.out.println("LoadSound close");
               System.out.println(e.toString());
            }
            sounds[index] = null;
         }

         InputStream soundStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
         try{
         sounds[index] = Manager.createPlayer(soundStream, "audio/midi");
         } catch (Exception e)
         {
            System.out.println("LoadSound bad load!");
            System.out.println(e.toString());
         }
         return true;
         
      } catch (Exception e)
      {
         System.out.println("LoadSound euh..!");
         System.out.println(e.toString());
         try
         {
            sounds[index] = null;
         } catch (Exception e2)
         {
         }
         return false;
      }
   }

   /**
    * Each step has its own try, so one failure does not skip the rest. Stopping first is needed
    * because setLoopCount throws on a started player. loop -1 repeats indefinitely, and 0 is
    * rejected by the player; that error is only printed.
    */
   protected final void playSound(int loop, int index, int volume)
   {
      try
      {  sounds[index].stop();
      }catch(Exception e){
      System.out.println("Play sound bad stop!");
        System.out.println(e.toString());
      }
      try
      {
         sounds[index].setLoopCount(loop);
      } catch (Exception e)
      {
         System.out.println("Play sound bad loop!");
         System.out.println(e.toString());
      }
      try
      {
         sounds[index].realize();
       
      } catch (Exception e)
      {
         System.out.println("Play sound bad realize!");
         System.out.println(e.toString());
      }
      
      try
      {
         sounds[index].prefetch();
      } catch (Exception e)
      {
         System.out.println("Play sound bad prefetch!");
         System.out.println(e.toString());
      }
      try
      {
          
         VolumeControl volumecontrol = (VolumeControl) sounds[index].getControl("VolumeControl");
         volumecontrol.setLevel(volume);
         
      } catch (Exception e)
      {
         System.out.println("Evil volume Yeah!");
         System.out.println(e.toString());
      }
      try
      {
          
         sounds[index].start();
          System.out.println("Hell Yeah!");
          
      } catch (Exception e)
      {
         System.out.println(String.valueOf(index));
         System.out.println("Noooooooooooo!");
         System.out.println(e.toString());
      }
      try
      {
         // The 50 ms pause blocks the calling thread, usually the game loop, after every play.
         Thread.sleep(50L);
      } catch (Exception e)
      {
      }
   }

   /**
    * Index -1 stops every loaded slot, last index first; any other index stops only that slot. The
    * call does nothing once releaseSounds has cleared the array.
    */
   protected final void stopSound(int index)
   {
      if (sounds == null)
      {
         return;
      }
      if (index == -1)
      {
         try
         {
            for (int i = sounds.length - 1; i >= 0; i--)
            {
               try
               {
                  if (sounds[i] != null)
                  {
                     sounds[i].stop();
                  }
               } catch (Exception e)
               {
               System.out.println("Bad stop");
               System.out.println(e.toString());
               }
            }

            return;
         } catch (Exception e)
         {
            System.out.println("Very bad stop");
        System.out.println(e.toString());
            return;
         }
      }
      try
      {
         if (sounds[index] != null)
         {
            sounds[index].stop();
         }
      } catch (Exception e)
      {
      System.out.println("Evil stop");
        System.out.println(e.toString());

      }
   }

   /**
    * Created on the first playBomb and reused after that; initSounds and releaseSounds close it
    * and set it to null.
    */
   protected static Player bombSound;

   /**
    * The level is set both before and after start. Any failure is swallowed, including a missing
    * /bomb.wav; in that case bombSound stays null, so the next call tries again.
    */
   public final void playBomb(int volume)
   {
       
         try
         {
    
            if (bombSound == null)
            {

               InputStream is = getClass().getResourceAsStream("/bomb.wav");
               bombSound = Manager.createPlayer(is, "audio/x-wav");
            }
            bombSound.realize();
            VolumeControl volumecontrol = (VolumeControl) bombSound.getControl("VolumeControl");
            volumecontrol.setLevel(volume);
            bombSound.start();
            volumecontrol.setLevel(volume);
         } catch (Exception e)
         {

         }

   }
}
