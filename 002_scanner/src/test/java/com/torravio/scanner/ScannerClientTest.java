/*
 * A TwainScannerServlet is served on a free port, and an Apache SSHD server listens on the port
 * named in tunnel.properties, accepting any user whose offered key equals the public half of the
 * id_rsa resource and allowing every port forward. Each test scans through ScannerClient, directly
 * or through that gateway, and checks the image width or that a failure comes out as an
 * HttpException. Both servers are stopped after all tests.
 */
package com.torravio.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torravio.scanner.http.ScannerHttpServer;
import com.torravio.scanner.http.TwainScannerServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.httpclient.HttpException;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scans from a scanner server with the Twain stand-in, directly and through an SSH gateway on
 * the port of tunnel.properties that accepts the id_rsa key.
 */
class ScannerClientTest {

  private static int port;
  private static ScannerHttpServer server;
  private static SshServer gateway;

  @BeforeAll
  static void start() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    server = new ScannerHttpServer(port, new TwainScannerServlet(false, null));
    server.start();
    PublicKey key;
    // The public half of the key pair read from the resource is what offered keys are compared
    // with.
    try (InputStream in = ScannerClient.class.getResourceAsStream("id_rsa")) {
      key = SecurityUtils.loadKeyPairIdentities(null, null, in, null).iterator().next()
          .getPublic();
    }
    gateway = SshServer.setUpDefaultServer();
    gateway.setPort(Integer.parseInt(ResourceBundle.getBundle("tunnel").getString(
        ScannerClient.class.getName() + ".GATEWAY_SSH_PORT")));
    // The host key is generated into target/hostkey and reused on later runs.
    gateway.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target",
        "hostkey")));
    gateway.setPublickeyAuthenticator((user, offered, session) -> KeyUtils.compareKeys(key,
        offered));
    gateway.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    gateway.start();
  }

  @AfterAll
  static void stop() throws IOException {
    gateway.stop();
    server.stop();
  }

  private static BufferedImage scan(boolean useGateway) throws IOException {
    ScanningJob job = new ScanningJob();
    job.setResolution(50);
    job.setW(1);
    job.setH(1);
    return ImageIO.read(new ByteArrayInputStream(new ScannerClient("localhost", port,
        useGateway).scan("0", "png", job)));
  }

  @Test
  void scanAnswersTheServersImage() throws IOException {
    File temp = new File(System.getProperty("java.io.tmpdir"));
    // Counts the temporary files whose names start with id_rsa before the scan, to compare with
    // the count after it.
    int keys = temp.list((dir, name) -> name.startsWith("id_rsa")).length;
    // A 1 by 1 job at 50 dpi answers 197 pixels wide, as the servlet test's 100 mm does.
    assertEquals(197, scan(false).getWidth());
    // The key's copy is gone once the client has read it.
    assertEquals(keys, temp.list((dir, name) -> name.startsWith("id_rsa")).length);
  }

  @Test
  void scanThroughTheGatewayReachesTheServer() throws IOException {
    // A failed scan closes its tunnel, so the next one can forward the same port.
    assertThrows(HttpException.class, () -> new ScannerClient("localhost", port, true).scan("9",
        "png", new ScanningJob()));
    // This scan reuses the gateway after the failed one above.
    assertEquals(197, scan(true).getWidth());
  }

  @Test
  void aFailedAnswerOrAnUnreachableServerIsAnHttpException() throws IOException {
    // No device at index 9: the server answers 500.
    assertThrows(HttpException.class, () -> new ScannerClient("localhost", port).scan("9", "png",
        new ScanningJob()));
    // The port is closed again before use, so nothing listens on it and the client cannot connect.
    int closed;
    try (ServerSocket socket = new ServerSocket(0)) {
      closed = socket.getLocalPort();
    }
    assertThrows(HttpException.class, () -> new ScannerClient("localhost", closed).scan("png",
        new ScanningJob()));
  }
}
