package com.torravio.scanner;

import com.torravio.util.Editable;

import java.io.Serializable;

/**
 * Settings for one scan. Both scanner servlets multiply x, y, w and h by 100 before handing them
 * to the driver. For example, x = 1.5 becomes 150.
 */
public class ScanningJob implements Serializable {

  @Editable
  private double x = 0;
  @Editable
  private double y = 0;
  @Editable
  private double w = 0;
  @Editable
  private double h = 0;
  /**
   * Passed unchanged to the driver as the scan resolution.
   */
  @Editable
  private int resolution = 150;
  @Editable
  private ScannerType scannerType = ScannerType.NORMAL;
  @Editable
  private ScannerPages scannerPages = ScannerPages.FIXED;
  /**
   * With FIXED pages, scan keeps only the first numberOfPages images, so it throws if fewer came
   * back. A value of 1 writes a single image instead of a PDF.
   */
  @Editable
  private int numberOfPages = 1;
  /**
   * When true, scan never calls the scanner and gives PDFMerger.compose an empty image list.
   */
  @Editable
  private boolean showComposeUI = false;

  /**
   * @return the x
   */
  public double getX() {
    return x;
  }

  /**
   * @param x
   *          the x to set
   */
  public void setX(double x) {
    this.x = x;
  }

  /**
   * @return the y
   */
  public double getY() {
    return y;
  }

  /**
   * @param y
   *          the y to set
   */
  public void setY(double y) {
    this.y = y;
  }

  /**
   * @return the w
   */
  public double getW() {
    return w;
  }

  /**
   * @param w
   *          the w to set
   */
  public void setW(double w) {
    this.w = w;
  }

  /**
   * @return the h
   */
  public double getH() {
    return h;
  }

  /**
   * @param h
   *          the h to set
   */
  public void setH(double h) {
    this.h = h;
  }

  /**
   * @return the resolution
   */
  public int getResolution() {
    return resolution;
  }

  /**
   * @param resolucion
   *          the resolution to set
   */
  public void setResolution(int resolucion) {
    this.resolution = resolucion;
  }

  /**
   * @return the scannerType
   */
  public ScannerType getScannerType() {
    return scannerType;
  }

  /**
   * @param scannerType
   *          the scannerType to set
   */
  public void setScannerType(ScannerType scannerType) {
    this.scannerType = scannerType;
  }

  /**
   * @return the scannerPages
   */
  public ScannerPages getScannerPages() {
    return scannerPages;
  }

  /**
   * @param scannerPages
   *          the scannerPages to set
   */
  public void setScannerPages(ScannerPages scannerPages) {
    this.scannerPages = scannerPages;
  }

  /**
   * @return the numberOfPages
   */
  public int getNumberOfPages() {
    return numberOfPages;
  }

  /**
   * @param numberOfPages
   *          the numberOfPages to set
   */
  public void setNumberOfPages(int numberOfPages) {
    this.numberOfPages = numberOfPages;
  }

  public boolean getShowComposeUI() {
    return showComposeUI;
  }

  public void setShowComposeUI(boolean showComposeUI) {
    this.showComposeUI = showComposeUI;
  }
}
