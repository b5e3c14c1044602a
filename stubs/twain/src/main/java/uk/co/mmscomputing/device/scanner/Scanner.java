/*
 * Stand-in for a TWAIN source (see stubs/twain/pom.xml): one source with two sheets in its
 * feeder. Like a real source, acquire() returns at once and the source reports from its own
 * thread: NEGOTIATE, ACQUIRED for each sheet, then a finished STATECHANGE, or EXCEPTION.
 */
package uk.co.mmscomputing.device.scanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner {

  private static final String SOURCE = "Fuente TWAIN de prueba";

  private static final int SHEETS = 2;

  private static final Scanner scanner = new Scanner();

  private final List<ScannerListener> listeners = new CopyOnWriteArrayList<ScannerListener>();

  private volatile String selected;

  public static Scanner getDevice() {
    return scanner;
  }

  public String[] getDeviceNames() throws ScannerIOException {
    return new String[] { SOURCE };
  }

  public void select(String name) throws ScannerIOException {
    selected = name;
  }

  public void addListener(ScannerListener listener) {
    listeners.add(listener);
  }

  public void removeListener(ScannerListener listener) {
    listeners.remove(listener);
  }

  public void acquire() throws ScannerIOException {
    final String source = selected;
    new Thread("twain") {
      public void run() {
        try {
          Thread.sleep(200);
          if (!SOURCE.equals(source))
            throw new ScannerIOException("Fuente desconocida: " + source);
          ScannerDevice device = new ScannerDevice();
          report(ScannerIOMetadata.NEGOTIATE, new ScannerIOMetadata(device, null, null, null));
          for (int sheet = 1; sheet <= SHEETS; sheet++)
            report(ScannerIOMetadata.ACQUIRED, new ScannerIOMetadata(null, device.scan(sheet), null,
                null));
          report(ScannerIOMetadata.STATECHANGE, new ScannerIOMetadata(null, null,
              "Terminado", null));
        } catch (Exception e) {
          report(ScannerIOMetadata.EXCEPTION, new ScannerIOMetadata(null, null, null, e));
        }
      }
    }.start();
  }

  private void report(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
    for (ScannerListener listener : listeners)
      listener.update(type, metadata);
  }
}
