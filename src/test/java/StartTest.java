import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 1: the emulator creates Game and calls startApp; the game thread shows the logo and the
 * splash, opens the bars on the main menu and writes the settings record with its defaults.
 */
public class StartTest {
  @Test
  public void emulatorStartsTheGameOnTheMainMenu() throws Exception {
    Emulator.start("--appclassloader", "system", "Game").initMIDlet(true);
    Game game = (Game) Emulator.currentMIDlet();
    assertNotNull(game);
    long deadline = System.currentTimeMillis() + 20000;
    boolean sawSplash = false;
    while (!(IsoGame.currentScreen == 2 && Game.transitionDir == 0)
        && System.currentTimeMillis() < deadline) {
      sawSplash |= IsoGame.currentScreen == 1;
      Thread.sleep(20);
    }
    assertTrue(sawSplash);
    assertEquals(2, IsoGame.currentScreen);
    assertEquals(0, Game.transitionDir);
    assertEquals(1, Game.menuSelection);
    RecordStore settings = RecordStore.openRecordStore("lunaHidden Ranks0", false);
    assertEquals(1, settings.getNumRecords());
    settings.closeRecordStore();
    // Repaint modes 0 and 1 paint twice and return to the loop.
    IsoGame.repaintMode = 0;
    try {
      game.repaint2();
    } finally {
      IsoGame.repaintMode = -1;
    }
  }
}
