/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): a device of the SANE
 * daemon, handed on to JFreeSane.
 */
package uk.org.jsane.JSane_Base;

import au.com.southsky.jfreesane.SaneDevice;
import au.com.southsky.jfreesane.SaneException;

import java.io.IOException;

import uk.org.jsane.JSane_Exceptions.JSane_Exception;

public class JSane_Base_Device {

  private final SaneDevice device;

  public JSane_Base_Device(SaneDevice device) {
    this.device = device;
  }

  public String getName() {
    return device.getName();
  }

  public void open() throws IOException, JSane_Exception {
    try {
      device.open();
    } catch (SaneException e) {
      throw new JSane_Exception(e);
    }
  }

  public void close() throws IOException {
    device.close();
  }

  public JSane_Base_Option getOption(String name) throws IOException {
    return new JSane_Base_Option(device.getOption(name));
  }

  public JSane_Base_Frame getFrame() throws IOException, JSane_Exception {
    try {
      return new JSane_Base_Frame(device.acquireImage());
    } catch (SaneException e) {
      throw new JSane_Exception(e);
    }
  }
}
