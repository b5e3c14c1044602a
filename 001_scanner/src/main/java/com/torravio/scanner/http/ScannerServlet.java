/*
 * Maps HTTP request paths to scans and streams the result back. service splits the path info into
 * an action, a device and a file name. /scan writes an image or PDF straight to the response.
 * /preview scans into memory, keeps the bytes Base64-encoded in the session under a fresh id and
 * answers with JSON or JSONP. /view/<id> sends a stored preview back as raw bytes. Device names go
 * through a per-type map, filled by setScannerType or loadPreferences, and a device list cached
 * from getDevicesList. Subclasses provide getImages and getDevicesList.
 */
package com.torravio.scanner.http;

import com.torravio.js.GeneradorJS;
import com.torravio.pdfmerger.PDFMerger;
import com.torravio.pdfmerger.PageSourceProvider;
import com.torravio.scanner.ScannerType;
import com.torravio.scanner.ScanningJob;
import com.torravio.util.Servicios;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JOptionPane;

import net.sf.json.JSONSerializer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScannerServlet extends HttpServlet {

  private static final Logger log = LoggerFactory.getLogger(ScannerServlet.class);

  private static final long serialVersionUID = 1L;

  /**
   * Per-type device names. A type may be absent, which gives null, or mapped to "" after
   * loadPreferences.
   */
  private Map<ScannerType, String> scannerTypes = new EnumMap<ScannerType, String>(
      ScannerType.class);

  /**
   * Null until getDevices or refreshDevices first fills it. After that it is reused until
   * refreshDevices is called again.
   */
  private List<String> devices;
  
  /**
   * Used only when the job asks for the compose UI.
   */
  private final PageSourceProvider provider;

  public ScannerServlet(PageSourceProvider provider) {
    this.provider = provider;
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    logIncomming(req);
    // Path info starts with "/", so "/scan/default/page.png" splits into ["", "scan", "default",
    // "page.png"]. Every action needs both the device or id segment and the file segment.
    String[] parts = req.getPathInfo().split("/");
    if (parts[1].equals("scan")) {
      // This is null when no json parameter is sent. scan then fails and the request answers an
      // error.
      ScanningJob scanningJob = getScanningJob(req);
      String deviceName = getDeviceName(parts[2], scanningJob, resp);
      // The extension is the text after the last dot, e.g. "page.pdf" gives "pdf". A name with no
      // dot is used whole.
      String extension = parts[3].substring(parts[3].lastIndexOf(".") + 1);
      resp.setContentType("image/" + extension);
      scan(deviceName, scanningJob, extension, resp.getOutputStream());
    } else if (parts[1].equals("view")) {
      String id = parts[2];
      String extension = parts[3].substring(parts[3].lastIndexOf(".") + 1);
      resp.setContentType("image/" + extension);
      // The id must be one stored by an earlier /preview in the same session, since attributes are
      // kept per session.
      IOUtils.write(Base64.decodeBase64((String) req.getSession().getAttribute(id)),
          resp.getOutputStream());
    } else if (parts[1].equals("preview")) {
      ScanningJob scanningJob = getScanningJob(req);
      String deviceName = getDeviceName(parts[2], scanningJob, resp);
      String extension = parts[3].substring(parts[3].lastIndexOf(".") + 1);
      // A fresh id is created for each preview, so several previews can sit in one session at
      // once.
      String idUnico = Servicios.generarIdUnicoTemporal();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      scan(deviceName, scanningJob, extension, baos);
      baos.close();
      String contents = Base64.encodeBase64String(baos.toByteArray());
      // Storing the Base64 text lets a later /view request fetch the same bytes without scanning
      // again.
      req.getSession().setAttribute(idUnico, contents);
      Map<String, String> r = new HashMap<String, String>();
      r.put("id", idUnico);
      r.put("data", contents);
      String callback = req.getParameter("callback");
      // Only plain identifiers are accepted as JSONP callback names
      if (StringUtils.isNotBlank(callback) && callback.matches("[\\w$.]+")) {
        resp.setContentType("text/javascript");
        resp.getWriter().write(
            callback + "(" + JSONSerializer.toJSON(r).toString() + ");");
      } else {
        resp.setContentType("application/json");
        resp.getWriter().write(JSONSerializer.toJSON(r).toString());
      }
    }
  }

  /**
   * Returns null when the json parameter is missing or blank.
   */
  private ScanningJob getScanningJob(HttpServletRequest req) {
    ScanningJob scanningJob = null;
    if (StringUtils.isNotBlank(req.getParameter("json"))) {
      scanningJob = (ScanningJob) GeneradorJS.toJava(req.getParameter("json"), ScanningJob.class);
    }
    return scanningJob;
  }

  /**
   * A job addressed to "default" takes its type's mapped device. When that mapping is null or
   * empty, index "0" is used. Any all-digit name is then treated as an index into the cached list,
   * e.g. "2" selects the third device. "default" without a job, and any other name, are returned
   * unchanged.
   */
  private String getDeviceName(String deviceName, ScanningJob scanningJob, HttpServletResponse resp)
      throws IOException {
    if (scanningJob != null && deviceName.equals("default")) {
      deviceName = scannerTypes.get(scanningJob.getScannerType());
      if (StringUtils.isEmpty(deviceName)) {
        log.error("No se encontró un dispositivo del para " + scanningJob.getScannerType()
            + " usando dispositivo 0");
        deviceName = "0";
      }
    }
    if (deviceName.matches("\\d+")) {
      deviceName = getDevices().get(Integer.parseInt(deviceName));
    }
    return deviceName;
  }

  /**
   * Every exception is logged and rethrown, so the request answers an error.
   */
  protected void scan(String deviceName, ScanningJob scanningJob, String extension,
      OutputStream out) throws ServletException {
    try {
      int numberOfPages = scanningJob.getNumberOfPages();
      
      boolean composeUI = scanningJob.getShowComposeUI(); 
      // In compose mode nothing is scanned. An empty list is handed to PDFMerger.compose together
      // with the provider.
      List<BufferedImage> images = composeUI? Collections.<BufferedImage>emptyList() : getImages(deviceName, scanningJob);
      
      switch (scanningJob.getScannerPages()) {
        case FIXED:
          if (composeUI) {
            PDFMerger.compose(images, out, numberOfPages, provider, true);
          } else {
            // subList requires numberOfPages to be no larger than the number of images; otherwise
            // it throws. With 3 images and numberOfPages = 2, the first two become a PDF. With
            // numberOfPages = 1, the single image is written in the requested format through
            // ImageIO.
            images = images.subList(0, numberOfPages);
            if (numberOfPages == 1)
              ImageIO.write(images.get(0), extension, out);
            else
              PDFMerger.write(images, out);
          }
          break;
        case VARIABLE:
          // VARIABLE passes -1 in place of a page count and keeps every scanned image.
          if (composeUI) PDFMerger.compose(images, out, -1, provider);
          else PDFMerger.write(images, out);
          break;
        default:
          break;
      }

    } catch (Exception e) {
      log.error("", e);
      throw new ServletException(e);
    }

  }

  /**
   * Desktop entry point. A Swing dialog lists the subclass's devices and scans with a default
   * ScanningJob. Cancelling the dialog gives a null device name.
   */
  public List<BufferedImage> getImages() throws Exception {
    ScanningJob scanningJob = new ScanningJob();
    String deviceName = (String) JOptionPane.showInputDialog(null, "", "",
        JOptionPane.QUESTION_MESSAGE, null, getDevicesList().toArray(new String[0]), null);
    return getImages(deviceName, scanningJob);
  }

  public abstract List<BufferedImage> getImages(String deviceName, ScanningJob scanningJob)
      throws Exception;

  protected abstract List<String> getDevicesList();

  /**
   * Always asks the subclass again and replaces the cache, even when a list is already held.
   */
  public final void refreshDevices() {
    devices = getDevicesList();
  }

  public final List<String> getDevices() {
    if (devices == null) {
      refreshDevices();
    }
    return devices;
  }

  protected void logIncomming(HttpServletRequest req) {
    log.info("Pedido de escaneo de " + req.getRemoteAddr() + " => " + req.getRequestURI());
    log.info("Session: " + req.getSession().getId());
  }

  public String getDeviceName(ScannerType scannerType) {
    return scannerTypes.get(scannerType);
  }

  public void setScannerType(ScannerType scannerType, String deviceName) {
    scannerTypes.put(scannerType, deviceName);
  }

  public void loadPreferences(Preferences preferences) {
    for (ScannerType scannerType : ScannerType.values()) {
      // Types with no saved value map to "" rather than null, which getDeviceName also resolves to
      // the "0" fallback.
      String deviceName = preferences.get(scannerType.name(), "");
      scannerTypes.put(scannerType, deviceName);
    }
  }

  /**
   * Only types present in the map are written. Preferences.put rejects a null value, so a type set
   * to null through setScannerType makes this throw.
   */
  public void savePreferences(Preferences preferences) {
    for (ScannerType scannerType : scannerTypes.keySet()) {
      preferences.put(scannerType.name(), getDeviceName(scannerType));
    }
  }

}
