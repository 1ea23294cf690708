/*
 * Starts one MicroEmulator instance for the test JVM so that MIDP classes such as Image and
 * RecordStore work without a window. start builds it once with a headless display context, reads
 * the MIDlet's properties from the manifest and sets it up with an in-memory record store.
 * deleteRecords then clears the two save slots between tests.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device in the test JVM, set up as its Headless launcher does, with the
 * MIDlet's properties read from the manifest the jar is built with and an in-memory record store.
 */
final class Emulator extends Common {
  /**
   * Shared by every test class; it is built on the first start call only.
   */
  private static Emulator instance;

  private Emulator(EmulatorContext context) {
    super(context);
  }

  /**
   * Later calls return the existing instance and ignore their arguments, which are added after
   * --rms memory as launcher options.
   */
  static Emulator start(String... arguments) throws Exception {
    if (instance == null) {
      instance = new Emulator(new EmulatorContext() {
        DisplayComponent displayComponent = new NoUiDisplayComponent();
        InputMethod inputMethod = new J2SEInputMethod();
        DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
          return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
          return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
          return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
          return Emulator.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          return false;
        }
      });
      // The path is relative to the working directory, so the tests must run from the project
      // root.
      InputStream manifest = new FileInputStream("src/main/manifest/MANIFEST.MF");
      instance.jad.read(manifest);
      manifest.close();
      ArrayList<String> parameters = new ArrayList<String>(Arrays.asList("--rms", "memory"));
      parameters.addAll(Arrays.asList(arguments));
      instance.initParams(parameters, new DeviceEntry("Default device", null,
          "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    return instance;
  }

  static void deleteRecords() {
    for (int slot = 0; slot < 2; slot++) {
      try {
        // Store names join luna, the MIDlet-Name property and slot 0 or 1; deleting a store that
        // does not exist throws, and that is ignored.
        RecordStore.deleteRecordStore("luna" + instance.getAppProperty("MIDlet-Name") + slot);
      } catch (Exception absent) {
      }
    }
  }

  static Object currentMIDlet() {
    return MIDletBridge.getCurrentMIDlet();
  }
}
