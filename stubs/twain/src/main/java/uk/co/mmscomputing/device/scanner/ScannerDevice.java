/*
 * Stand-in for a TWAIN source (see stubs/twain/pom.xml): the settings negotiated for one
 * acquisition. It shows no user interface or progress bar.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ScannerDevice {

  private double resolution = 100;
  /**
   * Region in millimetres; a width or height of 0 or less keeps the default A4 page.
   */
  private double x, y, width = 210, height = 297;

  public void setShowUserInterface(boolean show) throws ScannerIOException {
  }

  public void setShowProgressBar(boolean show) throws ScannerIOException {
  }

  public void setResolution(double dpi) throws ScannerIOException {
    resolution = dpi;
  }

  public void setRegionOfInterest(double x, double y, double width, double height)
      throws ScannerIOException {
    if (width > 0 && height > 0) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * The sheet's image at the negotiated resolution: the region of a white page with the sheet
   * number written at the page's top left corner.
   */
  BufferedImage scan(int sheet) {
    BufferedImage image = new BufferedImage(pixels(width), pixels(height),
        BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(Color.BLACK);
    g.drawString("Hoja " + sheet, pixels(10) - pixels(x), pixels(10) - pixels(y));
    g.dispose();
    return image;
  }

  private int pixels(double millimetres) {
    return (int) Math.round(millimetres / 25.4 * resolution);
  }
}
