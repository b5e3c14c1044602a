/*
 * The cookie manager is installed once, when the class loads, for the whole JVM, so every
 * HttpURLConnection a test opens sends the session cookie back. find searches a window's component
 * tree depth first, and button uses it to get a button by its exact text.
 */
package com.torravio.scanner.http;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.Predicate;

import javax.swing.AbstractButton;

import org.apache.commons.io.IOUtils;

/**
 * What the tests share: a free port, requests that keep the session cookie, and components found in
 * a window.
 */
public class Http {

  static {
    CookieHandler.setDefault(new CookieManager());
  }

  public static int freePort() throws IOException {
    // Port 0 lets the system choose a free port; the socket closes on return so a server can bind
    // it next.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * POSTs the job as the json parameter, as the client does, and answers the body.
   */
  public static byte[] post(String url, String json) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Turning on output makes the connection send a POST with the form-encoded body.
    connection.setDoOutput(true);
    connection.getOutputStream().write(("json=" + URLEncoder.encode(json, "UTF-8")).getBytes());
    // For an error status getInputStream throws an IOException, which the tests expect for failing
    // requests.
    try (InputStream in = connection.getInputStream()) {
      return IOUtils.toByteArray(in);
    }
  }

  public static AbstractButton button(Container container, String text) {
    return (AbstractButton) find(container, component -> component instanceof AbstractButton
        && text.equals(((AbstractButton) component).getText()));
  }

  public static Component find(Container container, Predicate<Component> wanted) {
    for (Component component : container.getComponents()) {
      // A matching component is returned before its children are searched; the result is null when
      // nothing in the tree matches.
      Component found = wanted.test(component) ? component
          : component instanceof Container ? find((Container) component, wanted) : null;
      if (found != null)
        return found;
    }
    return null;
  }
}
