/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): an error reported by the
 * SANE daemon.
 */
package uk.org.jsane.JSane_Exceptions;

public class JSane_Exception extends Exception {

  private static final long serialVersionUID = 1L;

  public JSane_Exception(Throwable cause) {
    super(cause.getMessage(), cause);
  }
}
