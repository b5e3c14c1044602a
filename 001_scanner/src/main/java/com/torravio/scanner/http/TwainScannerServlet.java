/*
 * Acquires pages through the TWAIN Scanner singleton from the mmscomputing library. Each getImages
 * call creates a listener with its own lock and registers it. It then selects the device, pauses
 * one second, starts acquisition and waits on that lock. The library calls update on the listener:
 * ACQUIRED images are collected, NEGOTIATE applies the GUI flag and the job's resolution and
 * region, and a finished state or an exception sets finished. The listener is always unregistered
 * afterwards, and its image list is returned.
 */
package com.torravio.scanner.http;

import com.torravio.pdfmerger.PageSourceProvider;
import com.torravio.scanner.ScanningJob;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;

/**
 * Scans through TWAIN, one scan at a time on the shared scanner. getImages blocks the request
 * thread until the listener reports that acquisition has finished or failed.
 */
public class TwainScannerServlet extends ScannerServlet {

  private static final Logger log = LoggerFactory.getLogger(TwainScannerServlet.class);

  private static final long serialVersionUID = 1L;

  /**
   * Passed to setShowUserInterface during negotiation, so it decides whether the TWAIN dialog
   * appears.
   */
  private final boolean showGUI;

  public TwainScannerServlet(boolean showGUI, PageSourceProvider provider) {
    super(provider);
    this.showGUI = showGUI;
  }

  public void init(ServletConfig config) throws ServletException {
  }

  @Override
  public synchronized List<BufferedImage> getImages(String deviceName, ScanningJob scanningJob)
      throws ScannerIOException, InterruptedException {
    Scanner scanner = Scanner.getDevice();
    // The lock belongs to a single call, and only the thread inside getImages waits on it.
    Object captureLock = new Object();
    TwainScannerListener sl = new TwainScannerListener(captureLock, scanningJob);
    scanner.addListener(sl);
    try {
      scanner.select(deviceName);
      log.info("Listo para adquirir las imágenes, pausando 1 segundo...");
      try {
        // If this sleep is interrupted, the interruption is logged and acquisition still starts.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        log.error("", e);
      }
      scanner.acquire();
      log.info("Bloqueando hasta que se obtenga(n) la(s) imagen(es)");
      synchronized (captureLock) {
        // The loop rechecks finished, so no wait happens when the listener already finished before
        // this point. Spurious wakeups are absorbed the same way.
        while (!sl.finished)
          captureLock.wait();
      }
    } finally {
      // Unregistering in finally stops this listener from receiving later events, even when select
      // or acquire throws.
      scanner.removeListener(sl);
    }
    // The list can be empty, for example when an exception event came before any image, or shorter
    // than the job's page count.
    return sl.images;
  }

  @Override
  public List<String> getDevicesList() {
    Scanner scanner = Scanner.getDevice();
    try {
      // The returned list is fixed-size, wrapped around the library's array.
      return Arrays.asList(scanner.getDeviceNames());
    } catch (ScannerIOException e) {
      log.error("", e);
      return Collections.emptyList();
    }
  }

  private class TwainScannerListener implements ScannerListener {

    /**
     * Filled on each ACQUIRED event in arrival order. It is read by getImages once finished is
     * set.
     */
    protected List<BufferedImage> images = new LinkedList<BufferedImage>();
    /**
     * Set under captureLock when acquisition has finished or failed, even before getImages waits.
     */
    protected boolean finished;
    private final Object captureLock;
    private final ScanningJob scanningJob;

    public TwainScannerListener(Object captureLock, ScanningJob scanningJob) {
      this.captureLock = captureLock;
      this.scanningJob = scanningJob;
    }

    public void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
      if (type.equals(ScannerIOMetadata.ACQUIRED)) {
        log.info("Imagen obtenida");
        images.add(metadata.getImage());
      } else if (type.equals(ScannerIOMetadata.NEGOTIATE)) {
        log.info("Negociando...");
        ScannerDevice device = metadata.getDevice();
        try {
          device.setShowUserInterface(TwainScannerServlet.this.showGUI);
          device.setShowProgressBar(true);
          if (scanningJob != null) {
            device.setResolution(scanningJob.getResolution());
            // Region values are the job's fields scaled by 100 and passed as position plus size.
            // For example, x = 0.5 and w = 2 give 50 and 200.
            device.setRegionOfInterest(scanningJob.getX() * 100, scanningJob.getY() * 100,
                scanningJob.getW() * 100, scanningJob.getH() * 100);
          }
        } catch (ScannerIOException e) {
          // A failed negotiation setting is only logged, and the listener does not set finished
          // for it.
          log.error("", e);
        }
      } else if (type.equals(ScannerIOMetadata.STATECHANGE)) {
        log.info("Cambio de estado: " + metadata.getStateStr());
        if (metadata.isFinished()) {
          synchronized (captureLock) {
            finished = true;
            // A single waiter exists per lock, so notify here and notifyAll below wake the same
            // thread.
            captureLock.notify();
          }
        }
      } else if (type.equals(ScannerIOMetadata.EXCEPTION)) {
        log.error("", metadata.getException());
        synchronized (captureLock) {
          finished = true;
          captureLock.notifyAll();
        }
      }
    }
  }

}
