/*
 * Stand-in for a TWAIN source (see stubs/twain/pom.xml): one report of the source.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

public class ScannerIOMetadata {

  public enum Type {
    ACQUIRED, NEGOTIATE, STATECHANGE, EXCEPTION
  }

  public static final Type ACQUIRED = Type.ACQUIRED;
  public static final Type NEGOTIATE = Type.NEGOTIATE;
  public static final Type STATECHANGE = Type.STATECHANGE;
  public static final Type EXCEPTION = Type.EXCEPTION;

  private final ScannerDevice device;
  private final BufferedImage image;
  private final String state;
  private final Exception exception;

  ScannerIOMetadata(ScannerDevice device, BufferedImage image, String state, Exception exception) {
    this.device = device;
    this.image = image;
    this.state = state;
    this.exception = exception;
  }

  public ScannerDevice getDevice() {
    return device;
  }

  public BufferedImage getImage() {
    return image;
  }

  public String getStateStr() {
    return state;
  }

  public boolean isFinished() {
    return state != null;
  }

  public Exception getException() {
    return exception;
  }
}
