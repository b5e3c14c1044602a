/*
 * Drives Main with Preferences set beforehand to use Twain and serve on a free port. The first
 * test builds the window on the event thread, turns the server on, picks the PHOTO device in the
 * table, scans over HTTP, then switches to Sane and closes the window to check what was stored.
 * The second test starts main with --nogui and finds the hidden Main frame whose server button is
 * selected. Each test clicks the server button again at the end so the server no longer runs.
 */
package com.torravio.scanner.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.scanner.ScannerType;
import com.torravio.scanner.http.Http;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import uk.co.mmscomputing.device.scanner.Scanner;

/**
 * The window's main path with the Twain stand-in; the build keeps Preferences in target/prefs.
 */
class MainTest {

  @Test
  void enabledServerScansAndClosingStoresTheSettings() throws Exception {
    Preferences preferences = Preferences.userNodeForPackage(Main.class);
    int port = Http.freePort();
    preferences.putBoolean("useTwain", true);
    preferences.putInt("httpPort", port);
    String source = Scanner.getDevice().getDeviceNames()[0];
    // An array so the lambda run on the event thread can hand the window back.
    Main[] main = new Main[1];
    SwingUtilities.invokeAndWait(() -> {
      main[0] = new Main();
      Http.button(main[0], "Hablitar servidor").doClick();
      JTable devices = (JTable) Http.find(main[0], component -> component instanceof JTable);
      // The table has a row per ScannerType, by ordinal, and column 1 holds its device name.
      devices.setValueAt(source, ScannerType.PHOTO.ordinal(), 1);
    });
    try {
      assertNotNull(ImageIO.read(new ByteArrayInputStream(Http.post("http://127.0.0.1:" + port
          + "/scan/default/p.png", "{\"scannerType\":\"PHOTO\",\"resolution\":50}"))));
      SwingUtilities.invokeAndWait(() -> {
        // What the program prints reaches the window's console.
        assertTrue(((JTextPane) Http.find(main[0], c -> c instanceof JTextPane)).getText()
            .contains("Iniciando servidor"));
        Http.button(main[0], "Usar Sane").doClick();
        // The closing event is what stores the settings checked below.
        main[0].dispatchEvent(new WindowEvent(main[0], WindowEvent.WINDOW_CLOSING));
      });
      assertEquals(source, preferences.get(ScannerType.PHOTO.name(), null));
      assertFalse(preferences.getBoolean("useTwain", true));
    } finally {
      // Clicking the server button once more turns the server off even when an assertion failed.
      SwingUtilities.invokeAndWait(() -> Http.button(main[0], "Hablitar servidor").doClick());
    }
  }

  @Test
  void noguiHidesTheWindowAndServes() throws Exception {
    Preferences preferences = Preferences.userNodeForPackage(Main.class);
    int port = Http.freePort();
    preferences.putBoolean("useTwain", true);
    preferences.putInt("httpPort", port);
    Main.main(new String[] { "--nogui" });
    // An empty task waits until what main queued on the event thread has run.
    SwingUtilities.invokeAndWait(() -> { });
    // Picks the Main frame that is hidden and has its server button selected.
    Main main = (Main) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Main
        && !f.isVisible() && Http.button(f, "Hablitar servidor").isSelected()).findFirst().get();
    try {
      assertNotNull(ImageIO.read(new ByteArrayInputStream(Http.post("http://127.0.0.1:" + port
          + "/scan/0/p.png", "{\"resolution\":50}"))));
    } finally {
      SwingUtilities.invokeAndWait(() -> {
        Http.button(main, "Hablitar servidor").doClick();
        main.dispose();
      });
    }
  }
}
