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

  private ScannerDevice device;
  private BufferedImage image;
  private String state;
  private Exception exception;

  static ScannerIOMetadata negotiate(ScannerDevice device) {
    ScannerIOMetadata metadata = new ScannerIOMetadata();
    metadata.device = device;
    return metadata;
  }

  static ScannerIOMetadata acquired(BufferedImage image) {
    ScannerIOMetadata metadata = new ScannerIOMetadata();
    metadata.image = image;
    return metadata;
  }

  static ScannerIOMetadata finished() {
    ScannerIOMetadata metadata = new ScannerIOMetadata();
    metadata.state = "Terminado";
    return metadata;
  }

  static ScannerIOMetadata failed(Exception exception) {
    ScannerIOMetadata metadata = new ScannerIOMetadata();
    metadata.exception = exception;
    return metadata;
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
