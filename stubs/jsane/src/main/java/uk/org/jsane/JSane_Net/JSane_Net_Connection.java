/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): a session with a SANE
 * network daemon, handed on to JFreeSane.
 */
package uk.org.jsane.JSane_Net;

import au.com.southsky.jfreesane.SaneDevice;
import au.com.southsky.jfreesane.SaneException;
import au.com.southsky.jfreesane.SaneSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import uk.org.jsane.JSane_Base.JSane_Base_Device;
import uk.org.jsane.JSane_Exceptions.JSane_Exception;

public class JSane_Net_Connection {

  private final SaneSession session;

  private List<SaneDevice> devices;

  /**
   * A null hostname means localhost and a negative port the SANE default, 6566.
   */
  public JSane_Net_Connection(String hostname, int port) throws IOException {
    session = SaneSession.withRemoteSane(InetAddress.getByName(hostname == null ? "localhost"
        : hostname), port < 0 ? 6566 : port);
  }

  public int getNumberDevices() throws IOException, JSane_Exception {
    return listDevices().size();
  }

  public JSane_Base_Device getDevice(int n) throws IOException, JSane_Exception {
    return new JSane_Base_Device(listDevices().get(n));
  }

  public JSane_Base_Device getDevice(String name) throws IOException {
    return new JSane_Base_Device(session.getDevice(name));
  }

  public void exit() throws IOException {
    session.close();
  }

  private List<SaneDevice> listDevices() throws IOException, JSane_Exception {
    if (devices == null) {
      try {
        devices = session.listDevices();
      } catch (SaneException e) {
        throw new JSane_Exception(e);
      }
    }
    return devices;
  }
}
