/*
 * Kinds of scanner that ScannerServlet maps to device names for jobs addressed to "default".
 */
package com.torravio.scanner;

public enum ScannerType {
  NORMAL,
  PHOTO,
  OTHER
}
