/*
 * Acquires pages from a SANE network daemon through the JSane client. Each getImages call opens
 * its own connection to hostname and port, opens the named device, and applies the job's
 * resolution and scan area. It then reads a single colour frame and returns it as a one-element
 * list. The device is closed before the connection exits. getDevicesList uses a separate
 * connection to list device names. The constructor without a host leaves hostname null and port -1
 * and passes those to every connection it opens.
 */
package com.torravio.scanner.http;

import com.torravio.pdfmerger.PageSourceProvider;
import com.torravio.scanner.ScanningJob;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.jsane.JSane_Base.JSane_Base_Device;
import uk.org.jsane.JSane_Base.JSane_Base_Frame;
import uk.org.jsane.JSane_Exceptions.JSane_Exception;
import uk.org.jsane.JSane_Net.JSane_Net_Connection;
import uk.org.jsane.JSane_Net.JSane_Net_Constraint_Range;

public class SaneScannerServlet extends ScannerServlet {

  private static final Logger log = LoggerFactory.getLogger(SaneScannerServlet.class);

  private static final long serialVersionUID = 1L;

  private String hostname = null;
  private int port = -1;

  public SaneScannerServlet(PageSourceProvider provider) {
    super(provider);
  }

  public SaneScannerServlet(String hostname, int port, PageSourceProvider provider) {
    super(provider);
    this.hostname = hostname;
    this.port = port;
  }

  /**
   * This empty override replaces GenericServlet's init, so the ServletConfig is not stored here.
   * Host and port come only from the constructor.
   */
  public void init(ServletConfig config) throws ServletException {
  }

  @Override
  public List<BufferedImage> getImages(String deviceName, ScanningJob scanningJob)
      throws JSane_Exception, IOException {
    JSane_Net_Connection saneConnection = new JSane_Net_Connection(hostname, port);
    try {
      JSane_Base_Device device = saneConnection.getDevice(deviceName);
      device.open();
      try {
        if (scanningJob != null) {
          // Job coordinates are scaled by 100 before being sent to the device. For example, x =
          // 0.5 gives tl-x = 50.
          device.getOption("resolution").setValue(scanningJob.getResolution());
          device.getOption("tl-x").setValue(scanningJob.getX() * 100);
          device.getOption("tl-y").setValue(scanningJob.getY() * 100);
          // The cast requires the device to describe br-x and br-y with a range constraint. Any
          // other constraint type throws ClassCastException.
          JSane_Net_Constraint_Range br_x = (JSane_Net_Constraint_Range) device.getOption("br-x")
              .getConstraint();
          JSane_Net_Constraint_Range br_y = (JSane_Net_Constraint_Range) device.getOption("br-y")
              .getConstraint();
          // The bottom-right value is derived from the range maximum. With a maximum of 216, w = 1
          // and x = 0.5, br-x becomes 216 - 100 - 50 = 66.
          device.getOption("br-x").setValue(
              br_x.getMax().getNumber().doubleValue() - scanningJob.getW() * 100 - scanningJob.getX()
                  * 100);
          device.getOption("br-y").setValue(
              br_y.getMax().getNumber().doubleValue() - scanningJob.getH() * 100 - scanningJob.getY()
                  * 100);
        }
        // Devices named "test:..." also get their synthetic picture set to a colour pattern.
        if (deviceName.startsWith("test:"))
          device.getOption("test-picture").setValue("Color pattern");
        // Mode is always Color, whatever the job's scannerType says.
        device.getOption("mode").setValue("Color");
        JSane_Base_Frame frame = device.getFrame();
        BufferedImage image = frame.getImage();
        // The list is fixed-size and holds one image. ScannerServlet.scan in FIXED mode can
        // therefore take at most one page from this scanner.
        return Arrays.asList(image);
      } finally {
        device.close();
      }
    } finally {
      saneConnection.exit();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<String> getDevicesList() {
    try {
      @SuppressWarnings("rawtypes")
      List devices = new LinkedList();
      JSane_Net_Connection saneConnection = new JSane_Net_Connection(hostname, port);
      // The device count is asked for on every pass. Null devices are skipped, so the list can be
      // shorter than that count.
      for (int n = 0; n < saneConnection.getNumberDevices(); n++) {
        JSane_Base_Device device = saneConnection.getDevice(n);
        if (device != null) {
          devices.add(device.getName());
        }
      }
      saneConnection.exit();
      return devices;
    } catch (JSane_Exception e) {
      log.error("", e);
    } catch (IOException e) {
      log.error("", e);
    }
    // When a JSane or I/O error occurs, it is logged and callers get an empty list.
    return Collections.EMPTY_LIST;
  }
}
