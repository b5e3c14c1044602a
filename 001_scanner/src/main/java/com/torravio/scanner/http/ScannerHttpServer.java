/*
 * Runs an embedded Jetty Server on the given port that passes every request path to the one
 * ScannerServlet, with session support so the servlet can keep state per client between requests.
 * start and stop log any failure and rethrow it wrapped in a RuntimeException, so callers need not
 * handle checked exceptions.
 */
package com.torravio.scanner.http;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one ScannerServlet at the root of an embedded Jetty, with HTTP sessions.
 */
public class ScannerHttpServer {

  private static final Logger log = LoggerFactory.getLogger(ScannerHttpServer.class);

  private final Server server;

  private final ScannerServlet servlet;

  public ScannerHttpServer(int port, ScannerServlet servlet) {
    this.servlet = servlet;
    server = new Server(port);
    // Without the SESSIONS flag the context would offer the servlet no HttpSession.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.addServlet(new ServletHolder(servlet), "/*");
    server.setHandler(context);
  }

  public ScannerServlet getServlet() {
    return servlet;
  }

  /**
   * Returns once the port listens.
   */
  public void start() {
    try {
      server.start();
    } catch (Exception e) {
      log.error("", e);
      throw new RuntimeException(e);
    }
  }

  public void stop() {
    try {
      server.stop();
    } catch (Exception e) {
      log.error("", e);
      throw new RuntimeException(e);
    }
  }
}
