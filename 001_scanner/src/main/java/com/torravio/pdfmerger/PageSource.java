package com.torravio.pdfmerger;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A page that the merger lists, labelled by its toString(), and writes.
 */
public interface PageSource {

  /**
   * Adds this page at the end of the document.
   */
  void addTo(PDDocument document) throws IOException;
}
