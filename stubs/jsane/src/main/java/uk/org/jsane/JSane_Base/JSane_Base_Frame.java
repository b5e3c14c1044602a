/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): one acquired frame.
 */
package uk.org.jsane.JSane_Base;

import java.awt.image.BufferedImage;

public class JSane_Base_Frame {

  private final BufferedImage image;

  JSane_Base_Frame(BufferedImage image) {
    this.image = image;
  }

  public BufferedImage getImage() {
    return image;
  }
}
