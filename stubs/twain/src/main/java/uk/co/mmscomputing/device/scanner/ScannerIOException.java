/*
 * Stand-in for a TWAIN source (see stubs/twain/pom.xml): a failure of the source.
 */
package uk.co.mmscomputing.device.scanner;

public class ScannerIOException extends Exception {

  private static final long serialVersionUID = 1L;

  public ScannerIOException(String message) {
    super(message);
  }
}
