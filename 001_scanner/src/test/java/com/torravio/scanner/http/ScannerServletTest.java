/*
 * A TwainScannerServlet is served on a free port for all the tests, with a provider that gives the
 * compose dialog one blank 10 by 20 image under the button label "Escanear". Tests post JSON jobs
 * to /scan, /preview and /view paths whose second part names the device or preview and whose last
 * part ends in png or pdf, matching the format of the answer. Cookies kept by Http let preview and
 * view share a session.
 */
package com.torravio.scanner.http;

import static com.torravio.scanner.http.Http.button;
import static com.torravio.scanner.http.Http.post;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torravio.pdfmerger.ImagePageSource;
import com.torravio.pdfmerger.PageSource;
import com.torravio.pdfmerger.PageSourceProvider;
import com.torravio.scanner.ScannerType;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.co.mmscomputing.device.scanner.Scanner;

/**
 * The HTTP API through the Twain stand-in, whose feeder holds two sheets.
 */
class ScannerServletTest {

  /**
   * toString() becomes the label of the dialog's button that adds this page.
   */
  private static final PageSourceProvider provider = new PageSourceProvider() {
    public List<? extends PageSource> getPageSources() {
      return Arrays.asList(new ImagePageSource() {
        public BufferedImage getImage() {
          return new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB);
        }
      });
    }

    public String toString() {
      return "Escanear";
    }
  };

  private static int port;
  private static TwainScannerServlet servlet;
  private static ScannerHttpServer server;

  @BeforeAll
  static void start() throws IOException {
    port = Http.freePort();
    servlet = new TwainScannerServlet(false, provider);
    server = new ScannerHttpServer(port, servlet);
    server.start();
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  private static byte[] post(String path, String json) throws IOException {
    return Http.post("http://127.0.0.1:" + port + path, json);
  }

  /**
   * Also used by SaneScannerServletTest to count the pages of an answered PDF.
   */
  static int pages(byte[] pdf) throws IOException {
    try (PDDocument document = PDDocument.load(pdf)) {
      return document.getNumberOfPages();
    }
  }

  @Test
  void scanAnswersOneImageOrAPdfOfThePages() throws IOException {
    // 100 mm by 50 mm at 50 dpi
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(post("/scan/0/page.png",
        "{\"resolution\":50,\"w\":1,\"h\":0.5}")));
    // 100 mm at 50 dpi is 100 / 25.4 × 50 ≈ 196.9, answered as 197; 50 mm is ≈ 98.4, answered as
    // 98.
    assertEquals(197, image.getWidth());
    assertEquals(98, image.getHeight());
    // Asking for exactly two pages, or for as many as the feeder gives, both end with the two
    // sheets in one PDF.
    assertEquals(2, pages(post("/scan/0/pages.pdf", "{\"numberOfPages\":2}")));
    assertEquals(2, pages(post("/scan/0/pages.pdf", "{\"scannerPages\":\"VARIABLE\"}")));
    // More pages than the feeder holds, or no job: the request answers an error.
    assertThrows(IOException.class, () -> post("/scan/0/pages.pdf", "{\"numberOfPages\":3}"));
    // An empty body carries no job.
    assertThrows(IOException.class, () -> post("/scan/0/page.png", ""));
  }

  @Test
  void concurrentScansKeepTheirOwnSettings() throws Exception {
    // Two threads keep both requests in flight at once, and the pause lets the first scan start
    // before the second arrives.
    ExecutorService pool = Executors.newFixedThreadPool(2);
    Future<byte[]> first = pool.submit(() -> post("/scan/0/a.png", "{\"resolution\":50}"));
    Thread.sleep(300);
    Future<byte[]> second = pool.submit(() -> post("/scan/0/b.png", "{\"resolution\":25}"));
    // 413 at 50 dpi is about twice 207 at 25 dpi, so each answer kept its own resolution although
    // the scans overlapped.
    assertEquals(413, ImageIO.read(new ByteArrayInputStream(first.get())).getWidth());
    assertEquals(207, ImageIO.read(new ByteArrayInputStream(second.get())).getWidth());
  }

  @Test
  void defaultResolvesThroughTheDeviceOfTheJobsType() throws Exception {
    // No device stored for a type: the first listed device.
    servlet.loadPreferences(Preferences.userNodeForPackage(ScannerServletTest.class));
    // loadPreferences reads the stored devices from this test class's own node.
    assertNotNull(ImageIO.read(new ByteArrayInputStream(post("/scan/default/p.png",
        "{\"scannerType\":\"NORMAL\",\"resolution\":50}"))));
    // PHOTO is tied to the first device name, and OTHER to a name that no device has, so the OTHER
    // request below answers an error.
    servlet.setScannerType(ScannerType.PHOTO, Scanner.getDevice().getDeviceNames()[0]);
    servlet.setScannerType(ScannerType.OTHER, "ninguno");
    assertNotNull(ImageIO.read(new ByteArrayInputStream(post("/scan/default/p.png",
        "{\"scannerType\":\"PHOTO\",\"resolution\":50}"))));
    assertThrows(IOException.class, () -> post("/scan/default/p.png",
        "{\"scannerType\":\"OTHER\"}"));
  }

  @Test
  void previewKeepsItsBytesInTheSessionForView() throws IOException {
    String job = "{\"resolution\":50}";
    // The preview answers JSON with the image as base64 in data and an id; /view with that id
    // answers the same bytes from the session.
    JSONObject preview = JSONObject.fromObject(new String(post("/preview/0/p.png", job)));
    assertArrayEquals(Base64.decodeBase64(preview.getString("data")),
        post("/view/" + preview.getString("id") + "/p.png", ""));
    // A callback parameter wraps the JSON as cb(...), while the callback "alert(1)" gets the plain
    // JSON answer.
    assertTrue(new String(post("/preview/0/p.png?callback=cb", job)).startsWith("cb({"));
    assertTrue(new String(post("/preview/0/p.png?callback=alert%281%29", job)).startsWith("{"));
  }

  @Test
  void composeAnswersThePagesPutTogetherInTheDialog() throws Exception {
    // The request blocks until the dialog closes, so it is sent from another thread.
    Future<byte[]> answer = Executors.newSingleThreadExecutor().submit(
        () -> post("/scan/0/c.pdf", "{\"showComposeUI\":true,\"numberOfPages\":1}"));
    JDialog dialog = (JDialog) waitFor(w -> w instanceof JDialog
        && "Componer PDF".equals(((JDialog) w).getTitle()));
    // invokeLater because the click opens a modal message, which would block invokeAndWait.
    SwingUtilities.invokeLater(() -> button(dialog, "Aceptar").doClick());
    // No pages yet: accepting is refused with a message.
    Window refusal = waitFor(w -> w != dialog && w instanceof JDialog
        && Http.find((JDialog) w, c -> c instanceof JOptionPane) != null);
    SwingUtilities.invokeAndWait(refusal::dispose);
    // The refused accept left the dialog open, so the request is still waiting.
    assertFalse(answer.isDone());
    // Adds the provider's single page, making exactly the one page the job asks for.
    SwingUtilities.invokeAndWait(() -> button(dialog, "Escanear").doClick());
    SwingUtilities.invokeLater(() -> button(dialog, "Aceptar").doClick());
    // Accepting closes the dialog and the request answers a one-page PDF, allowed up to 20
    // seconds.
    assertEquals(1, pages(answer.get(20, TimeUnit.SECONDS)));
  }

  /**
   * Polls the showing windows up to 100 times at 100 ms, about ten seconds, before failing.
   */
  private static Window waitFor(Predicate<Window> wanted) throws InterruptedException {
    for (int n = 0; n < 100; n++) {
      for (Window window : Window.getWindows())
        if (window.isShowing() && wanted.test(window))
          return window;
      Thread.sleep(100);
    }
    throw new AssertionError("No se mostró la ventana");
  }
}
