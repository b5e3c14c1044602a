/*
 * Starts a real saned process on a free local port, with its configuration read from the test
 * resources, and waits until it accepts connections. A SaneScannerServlet for that daemon is then
 * served over HTTP on another free port. The single test lists devices and scans through HTTP, and
 * afterwards the server is stopped and the daemon destroyed.
 */
package com.torravio.scanner.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Sane backend against saned's test backend, whose scan area is 200 mm square.
 */
class SaneScannerServletTest {

  private static Process saned;
  private static int port;
  private static SaneScannerServlet servlet;
  private static ScannerHttpServer server;

  @BeforeAll
  static void start() throws Exception {
    int sanePort = Http.freePort();
    ProcessBuilder builder = new ProcessBuilder("/usr/sbin/saned", "-l", "-b", "127.0.0.1", "-p",
        String.valueOf(sanePort));
    // saned reads its configuration from the folder that holds dll.conf among the test resources.
    builder.environment().put("SANE_CONFIG_DIR",
        new File(SaneScannerServletTest.class.getResource("/sane/dll.conf").toURI()).getParent());
    saned = builder.inheritIO().start();
    // Polls up to 100 times at 100 ms, about ten seconds; if the daemon never listens, the loop
    // just ends and the test fails later.
    for (int n = 0; n < 100; n++) {
      try (Socket socket = new Socket("127.0.0.1", sanePort)) {
        break;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    port = Http.freePort();
    servlet = new SaneScannerServlet("127.0.0.1", sanePort, null);
    server = new ScannerHttpServer(port, servlet);
    server.start();
  }

  @AfterAll
  static void stop() {
    server.stop();
    saned.destroy();
  }

  @Test
  void listsAndScansTheDevicesOfTheDaemon() throws IOException {
    assertEquals(Arrays.asList("test:0", "test:1"), servlet.getDevices());
    // tl-x 20 mm and br-x 200 - 100 - 20 = 80 mm: 60 mm by the whole 200 mm at 50 dpi.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(Http.post("http://127.0.0.1:"
        + port + "/scan/test:0/page.png", "{\"resolution\":50,\"x\":0.2,\"w\":1}")));
    // 60 mm at 50 dpi is 60 / 25.4 × 50 ≈ 118.1, giving 118; 200 mm is ≈ 393.7, giving 393.
    assertEquals(118, image.getWidth());
    assertEquals(393, image.getHeight());
    // This request names the device by its position rather than by its name and asks for a PDF.
    assertEquals(1, ScannerServletTest.pages(Http.post("http://127.0.0.1:" + port
        + "/scan/1/page.pdf", "{\"resolution\":50,\"scannerPages\":\"VARIABLE\"}")));
  }
}
