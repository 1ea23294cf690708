/*
 * Runs a MIDlet game on one game thread. A platform subclass starts the thread, which shows the
 * image in slot 0 as screen 0, then calls initResources and initGame, then loops. Each pass
 * toggles the blink flag, calls update no more often than framePeriod, and repaints. setScreen
 * sets busy and a pending screen; the loop applies that screen and clears busy, and update runs
 * only while busy is false. The state sits in static fields shared with the subclasses and the
 * canvas paint callback. Save and load pass streams to serialize, with one record store per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// Common base game class
public abstract class IsoGame extends MIDlet implements Runnable
{

   /**
    * Set true by NokiaS45Game and false by SilentNokiaS45Game, in their constructors.
    */
   protected static boolean soundSupported;

   /**
    * The platform constructors shown set this false.
    */
   protected static boolean fullScreen;

   /**
    * No platform layer vibrates, so this stays false.
    */
   protected static boolean vibrationSupported;

   /**
    * Set by the Nokia bases; nothing reads it.
    */
   protected static boolean paintOnShow;

   /**
    * Screen the loop is showing; it stays -1 until the first pending screen is applied.
    */
   protected static int currentScreen = -1;

   /**
    * Screen requested through setScreen, or -1 when none; the run loop copies it to currentScreen
    * and resets it.
    */
   protected static int pendingScreen = -1;

   /**
    * Reset to 0 by resetState.
    */
   protected static int transitionState = 0;

   protected static int frameCount;

   /**
    * Canvas width and height in pixels, read once in the platform constructor; clipping, fills and
    * text placement measure from these.
    */
   protected static int screenWidth;

   protected static int screenHeight;

   /**
    * Text line height in pixels, set by the game's layout.
    */
   protected static int lineHeight;

   /**
    * A game setting kept in the settings record.
    */
   protected static int savedSetting;

   /**
    * Milliseconds between blinkOn toggles; resetState restores 300.
    */
   protected static int blinkPeriod = 300;

   /**
    * Minimum milliseconds between update calls; 100 allows at most about ten updates per second.
    */
   protected static int framePeriod = 100;

   /**
    * Clock time after which the next update may run; -1 makes the first check pass at once.
    */
   protected static long nextFrameTime = -1L;

   protected static long nextBlinkTime = -1L;

   /**
    * While true, each loop pass only sleeps 100 ms, with no update and no repaint.
    */
   protected static boolean paused = false;

   /**
    * While true, the loop skips update but still blinks and repaints; it starts true so nothing
    * updates before the first screen is applied.
    */
   protected static boolean busy = true;

   /**
    * Loop condition; shutdown acts only while it is true, so a second shutdown does nothing.
    */
   protected static boolean running;

   protected static boolean blinkOn;

   /**
    * Seeded from the clock in the constructor and set to null by shutdown.
    */
   protected static Random random = null;

   /**
    * Graphics of the paint in progress and null outside paint; every drawing helper returns at
    * once when this is null.
    */
   protected static Graphics graphics = null;

   /**
    * The loop exits once the current thread is no longer this one, so replacing or clearing it
    * ends an older loop.
    */
   protected static Thread gameThread = null;

   /**
    * Image table indexed by the drawing helpers; run stores the logo in slot 0.
    */
   protected static Image images[];

   /**
    * Origin of the drawable area; fills, centred and right-aligned text, and the restored clip are
    * offset by clipX and clipY.
    */
   protected static int clipX;

   protected static int clipY;

   /**
    * Only NokiaS45Game.repaint2 reads it: values 0 and 1 make each repaint run twice.
    */
   protected static int repaintMode = -1;

   protected abstract void initResources();

   protected abstract void initGame();

   protected abstract void update();

   protected abstract void render();

   protected abstract void onPause();

   protected abstract void onKey(boolean pressed, int key);

   /**
    * Called with in null when saving and with out null when loading; slot tells which saved record
    * is involved.
    */
   protected abstract void serialize(int slot, DataInputStream in, DataOutputStream out);

   /**
    * Must paint the frame before returning; run calls it after every pass that is not paused.
    */
   protected abstract void repaint2();

   static
   {
      // The returned font is discarded.
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Every construction reseeds random and resets the clip and loop state, because these fields
    * are static and shared.
    */
   public IsoGame()
   {
      random = new Random();
      random.setSeed(System.currentTimeMillis());
      resetClip();
      resetState();
   }

   /**
    * onPause runs before paused is set; the loop then idles until startApp clears paused.
    */
   public final void pauseApp()
   {
      onPause();
      paused = true;
   }

   /**
    * Only an unconditional destroy shuts down; shutdown calls destroyApp(false), which therefore
    * returns without recursing.
    */
   public final void destroyApp(boolean unconditional)
   {
      if (unconditional)
      {
         shutdown();
      }
   }

   /**
    * Sets paused and busy first so the loop stops updating, releases the sounds, then clears
    * running and the shared references before telling the platform it has exited. Any exception is
    * swallowed.
    */
   protected final void shutdown()
   {
      try
      {
         if (running)
         {
            paused = true;
            busy = true;
            releaseSounds();
            running = false;
            random = null;
            graphics = null;
            gameThread = null;
            destroyApp(false);
            notifyDestroyed();
         }
      } catch (Exception exception)
      {
      }
   }

   protected static final void resetState()
   {
      currentScreen = -1;
      pendingScreen = -1;
      transitionState = 0;
      blinkPeriod = 300;
      framePeriod = 100;
      nextFrameTime = -1L;
      nextBlinkTime = -1L;
      busy = true;
      blinkOn = true;
   }

   protected final void startThread()
   {
      // running is set before start so the new thread's loop condition already holds.
      gameThread = new Thread(this);
      running = true;
      paused = false;
      gameThread.start();
   }

   public final void run()
   {
      try
      {
         Thread thread;
         thread = Thread.currentThread();
         busy = true;
         // images must already hold an array with at least one slot; otherwise the exception
         // reaches the outer catch and the game shuts down.
         images[0] = loadImage("jumbologo");
         setScreen(0);
         resetClip();
         repaint2();
         try
         {
            // Gives the logo a moment on screen before resource loading begins.
            Thread.sleep(200L);
         } catch (Exception exception)
         {
         }
          
         initResources();
         initGame();
        
         while (running && thread == gameThread)
         {
            if (paused)
            {
               // Paused passes skip the blink, update and repaint.
               Thread.sleep(100L);
            } else
            {
               // Applying a pending screen is the only place busy becomes false, so update resumes
               // only after setScreen.
               if (pendingScreen != -1)
               {
                  currentScreen = pendingScreen;
                  pendingScreen = -1;
                  busy = false;
                  System.gc();
               }
               // With blinkPeriod 300, blinkOn flips about every 300 ms, whether or not the game
               // is busy.
               if (nextBlinkTime < System.currentTimeMillis())
               {
                  nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
                  blinkOn = !blinkOn;
               }
                
               if (!busy)
               {
                  // With framePeriod 100, an update at t=1000 sets nextFrameTime to 1100; passes
                  // before then sleep the remaining time. If the clock passes 1100 between the
                  // check and the sleep, the negative sleep throws and the catch ignores it.
                  if (nextFrameTime < System.currentTimeMillis())
                  {
                     nextFrameTime = System.currentTimeMillis() + framePeriod;
                     update();
                  } else
                  {
                     try
                     {
                        Thread.sleep(nextFrameTime - System.currentTimeMillis());
                     } catch (Exception exception1)
                     {
                     }
                  }
               }
               // Repaints even while busy, so the screen keeps drawing during a screen switch or a
               // save.
               repaint2();
            }
         }
         
       } catch (Exception exception2)
       {
       }
      // Reached both when the loop ends and when an exception escapes, so a failure during the
      // game also exits the MIDlet.
      shutdown();
   }

   /**
    * Takes effect on the next loop pass; until then busy stays true, so update does not run
    * between the request and the switch.
    */
   protected static final void setScreen(int screen)
   {
      busy = true;
      pendingScreen = screen;
   }

   /**
    * Deletes and recreates the slot's store, so the slot holds one record with the bytes serialize
    * wrote. A MIDlet-Name of "Game" and slot 2 give the store name "lunaGame2". busy is saved and
    * restored so updates pause during the write.
    */
   protected final void saveRecord(int slot)
   {
      boolean state = busy;
      busy = true;
      RecordStore recordstore = null;
      try
      {
         try
         {
            RecordStore.deleteRecordStore(new StringBuffer().append("luna").append(getAppProperty("MIDlet-Name")).append(slot).toString());
         } catch (RecordStoreNotFoundException recordstorenotfoundexception)
         {
         }
         recordstore = RecordStore.openRecordStore(new StringBuffer().append("luna").append(getAppProperty("MIDlet-Name")).append(slot).toString(), true);
         ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
         DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        
         serialize(slot, null, dataoutputstream);
         byte[] byte0 = bytearrayoutputstream.toByteArray();
         recordstore.addRecord(byte0, 0, bytearrayoutputstream.size());
         dataoutputstream.close();
         bytearrayoutputstream.close();
         recordstore.closeRecordStore();
          
      } catch (Exception exception)
      {
         // A failed write still closes the store it opened.
         try
         {
            recordstore.closeRecordStore();
         } catch (Exception exception1)
         {
         }
      }
      busy = state;
   }

   /**
    * Hands the first record the enumeration returns to serialize. A missing store, an empty store
    * or any read error leaves the call without effect beyond what serialize already did, and busy
    * is restored in every case.
    */
   protected final void loadRecord(int slot)
   {
      boolean state = busy;
      busy = true;
      try
      {
          
         RecordStore recordstore = RecordStore.openRecordStore(new StringBuffer().append("luna").append(getAppProperty("MIDlet-Name")).append(slot).toString(), false);
         try
         {
            RecordEnumeration recordenumeration;
            if ((recordenumeration = recordstore.enumerateRecords(null, null, false)).hasNextElement())
            {
               byte[] byte0 = recordenumeration.nextRecord();
               ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(byte0);
               DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                
               serialize(slot, datainputstream, null);
               datainputstream.close();
               bytearrayinputstream.close();
            }
         } catch (Exception exception)
         {
         }
         recordstore.closeRecordStore();
          
      } catch (Exception exception)
      {
      }
      busy = state;
   }

   /**
    * Unlike loadRecord, a missing store or a failing open or close throws to the caller before
    * busy is restored; read and serialize errors are still ignored.
    */
   protected final void loadRecordStrict(int slot) throws Exception
   {
      boolean state = busy;
      busy = true;
      RecordStore recordstore = RecordStore.openRecordStore(new StringBuffer().append("luna").append(getAppProperty("MIDlet-Name")).append(slot).toString(), false);
      try
      {
         RecordEnumeration recordenumeration;
         if ((recordenumeration = recordstore.enumerateRecords(null, null, false)).hasNextElement())
         {
            byte[] byte0 = recordenumeration.nextRecord();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(byte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
             
            serialize(slot, datainputstream, null);
            datainputstream.close();
            bytearrayinputstream.close();
         }
      } catch (Exception exception)
      {
      }
      recordstore.closeRecordStore();
      busy = state;
   }

   protected static final void resetClip()
   {
      clipX = 0;
      clipY = 0;
   }

   /**
    * Maps a base name to a root resource, so "jumbologo" loads "/jumbologo.png"; it returns null
    * if creation fails.
    */
   protected static final Image loadImage(String filename)
   {
      try
      {
         return Image.createImage(new StringBuffer().append("/").append(filename).append(".png").toString());
         
      } catch (Exception exception)
      {
      }
      return null;
   }

   /**
    * A bad index or a null image is caught and nothing is drawn.
    */
   protected static final void drawImage(int x, int y, int image)
   {
      if (graphics == null)
      {
         return;
      }
      try
      {
         graphics.drawImage(images[image], x, y, Graphics.TOP | Graphics.LEFT);
      } catch (Exception exception)
      {
      }
   }

   protected static final void drawAnchoredImage(int x, int y, int image, int anchor)
   {
      if (graphics == null)
      {
         return;
      }
      try
      {
         graphics.drawImage(images[image], x, y, anchor);
      } catch (Exception exception)
      {
      }
   }

   /**
    * Draws the w by h area at (sx, sy) of an image at (x, y) by clipping to the destination and
    * shifting the whole image. For example, x=10 with sx=32 draws the image at -22, so its column
    * 32 lands at 10. Areas wholly outside the drawable area are skipped, and the full clip is
    * restored afterwards.
    */
   protected static final void drawImageRegion(int x, int y, int sx, int sy, int w, int h, int image)
   {
      if (graphics == null)
      {
         return;
      }
      try
      {
         if (x < screenWidth + clipX && y < screenHeight + clipY && x + w >= clipX && y + h >= clipY)
         {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(images[image], x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, screenWidth, screenHeight);
         }
      } catch (Exception exception)
      {
      }
   }

   /**
    * Fills the drawable area, starting at the clip origin, with the given 0xRRGGBB colour.
    */
   protected static final void clearScreen(int rgb)
   {
      if (graphics == null)
      {
         return;
      }
      try
      {
         graphics.setColor(rgb);
         graphics.fillRect(clipX, clipY, screenWidth, screenHeight);
      } catch (Exception exception)
      {
      }
   }

   protected static final void drawText(String text, int tx, int ty, int color)
   {
      drawAlignedText(text, tx, ty, color, 0);
   }

   /**
    * align at or below 0 draws left-aligned at tx. align 1 centres the text, using tx as an offset
    * from mid-screen. align 2 or more right-aligns it tx pixels from the right edge. A black copy
    * one pixel down and right is drawn first as a shadow.
    */
   protected static final void drawAlignedText(String text, int tx, int ty, int color, int align)
   {
      if (text == null)
      {
         return;
      }
      if (graphics == null)
      {
         return;
      }
      try
      {
         // The font is set on every call, so text drawn elsewhere afterwards keeps bold small.
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         graphics.setFont(font);
         if (align < 1)
         {
            graphics.setColor(0);
            graphics.drawString(text, tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(color);
            graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.LEFT);
         } else if (align < 2)
         {
            graphics.setColor(0);
            // With screenWidth 128, clipX 0 and tx 5, the text is centred on x=69 and its shadow
            // on x=70.
            graphics.drawString(text, (screenWidth >> 1) + 1 + clipX + tx, ty + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(color);
            graphics.drawString(text, (screenWidth >> 1) + clipX + tx, ty, Graphics.TOP | Graphics.HCENTER);
         } else
         {
            graphics.setColor(0);
            // With screenWidth 128, clipX 0 and tx 4, the text's right edge is at x=124 and its
            // shadow's at x=125.
            graphics.drawString(text, screenWidth + clipX - tx + 1, ty + 1, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(color);
            graphics.drawString(text, screenWidth + clipX - tx, ty, Graphics.TOP | Graphics.RIGHT);
         }
      } catch (Exception exception)
      {
      }
   }

   /**
    * Centres text within a box that starts at tx and is width wide: tx 20 with width 60 centres on
    * x=50. The shadow is optional, and tx is not offset by clipX.
    */
   protected static final void drawCenteredText(String text, int tx, int ty, int width, int color, boolean shadow)
   {
      if (graphics == null)
      {
         return;
      }
      tx += width >> 1;
      if (shadow)
      {
         try
         {
            graphics.setColor(0);
            graphics.drawString(text, tx + 1, ty + 1, Graphics.TOP | Graphics.HCENTER);
         } catch (Exception exception)
         {
         }
      }
      try
      {
         graphics.setColor(color);
         graphics.drawString(text, tx, ty, Graphics.TOP | Graphics.HCENTER);
      } catch (Exception exception1)
      {
      }
   }

   /**
    * Called by shutdown before running and the shared references are cleared.
    */
   protected abstract void releaseSounds();

   /**
    * Expects components 0-255; larger values spill into the neighbouring channel.
    * rgb(255,128,0) is 0xFF8000.
    */
   protected static final int rgb(int r, int g, int b)
   {
      return b + (g << 8) + (r << 16);
   }
}
