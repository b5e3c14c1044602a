/*
 * Lets a subclass supply only an image; addTo passes it to PDFMerger.addPage, which appends a page
 * sized to that image.
 */
package com.torravio.pdfmerger;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * A page whose content is one image.
 */
public abstract class ImagePageSource implements PageSource {

  public abstract BufferedImage getImage();

  public void addTo(PDDocument document) throws IOException {
    PDFMerger.addPage(document, getImage());
  }
}
