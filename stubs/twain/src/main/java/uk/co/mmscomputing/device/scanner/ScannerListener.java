/*
 * Stand-in for a TWAIN source (see stubs/twain/pom.xml): receives what the source reports.
 */
package uk.co.mmscomputing.device.scanner;

public interface ScannerListener {

  void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata);
}
