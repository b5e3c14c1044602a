/*
 * Checks that PDFMerger.write gives one page per image, in list order and as wide as its image.
 */
package com.torravio.pdfmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;

class PDFMergerTest {

  @Test
  void writeGivesOnePageForEachImageInOrder() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PDFMerger.write(Arrays.asList(new BufferedImage(10, 20, BufferedImage.TYPE_INT_RGB),
        new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB)), out);
    try (PDDocument document = PDDocument.load(out.toByteArray())) {
      assertEquals(2, document.getNumberOfPages());
      // A 10 pixel wide image gives a 10 point wide page, and the second page's width of 30 shows
      // that the order was kept.
      assertEquals(10, document.getPage(0).getMediaBox().getWidth());
      assertEquals(30, document.getPage(1).getMediaBox().getWidth());
    }
  }
}
