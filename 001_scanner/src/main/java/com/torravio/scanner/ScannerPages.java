/*
 * How a scan's page count is handled: FIXED uses the job's numberOfPages, VARIABLE keeps whatever
 * comes back.
 */
package com.torravio.scanner;

public enum ScannerPages {
  FIXED,
  VARIABLE
}
