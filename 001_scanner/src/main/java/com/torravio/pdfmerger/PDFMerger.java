/*
 * Turns images into PDF documents with PDFBox and offers two Swing front ends where a user builds
 * the list of pages. Every path keeps pages as PageSource entries in a DefaultListModel, and
 * writePages asks each entry in turn to add itself to a fresh PDDocument before saving it to the
 * stream. The Pages panel shows that model in a JList, with built-in buttons to fetch pages from
 * the provider and to remove the selected one, and each caller adds its own buttons for saving or
 * accepting. compose builds its modal dialog through invokeAndWait and writes only after the
 * dialog has closed.
 */
package com.torravio.pdfmerger;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

/**
 * Puts pages together into one PDF, one page per image.
 */
public class PDFMerger {

  /**
   * Writes one PDF with a page for each image, in order.
   */
  public static void write(List<BufferedImage> images, OutputStream out) throws IOException {
    // pages() wraps each image as a labelled entry, and listing the model's elements keeps the
    // order of the images.
    writePages(Collections.list(pages(images).elements()), out);
  }

  /**
   * Opens a window where the provider's pages are put together and saved as one PDF.
   */
  public static void open(PageSourceProvider provider) {
    final JFrame frame = new JFrame("PDF Merger");
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // The window starts with an empty list, so its pages come only from the provider's button.
    final Pages pages = new Pages(provider, new DefaultListModel<PageSource>());
    pages.addButton("Guardar", () -> {
      JFileChooser chooser = new JFileChooser();
      // Cancelling the chooser writes nothing.
      if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
        // The stream is closed even when writing fails, and the IOException's message is shown in
        // an error dialog instead of being thrown.
        try (OutputStream out = new FileOutputStream(chooser.getSelectedFile())) {
          // Writes the list as it stands at the click, so saving again after changes writes the
          // new list.
          writePages(Collections.list(pages.model.elements()), out);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    frame.add(pages);
    frame.pack();
    frame.setVisible(true);
  }

  public static void compose(List<BufferedImage> images, OutputStream out, int numberOfPages,
      PageSourceProvider provider) throws Exception {
    compose(images, out, numberOfPages, provider, false);
  }

  /**
   * Shows the pages in a modal dialog, starting with images, and blocks until it is closed. When
   * accepted, the pages are written to out as one PDF; with exact, only numberOfPages of them can
   * be accepted. Must not be called on the event thread.
   */
  public static void compose(List<BufferedImage> images, OutputStream out, int numberOfPages,
      PageSourceProvider provider, boolean exact) throws Exception {
    // Filled on the event thread by the accept button and read here once invokeAndWait has
    // returned.
    final List<PageSource> accepted = new ArrayList<PageSource>();
    // Because the dialog is modal, setVisible(true) blocks inside this runnable until the dialog
    // is disposed, so invokeAndWait returns only after the user is done; invokeAndWait throws an
    // Error when called from the event thread.
    SwingUtilities.invokeAndWait(() -> {
      final JDialog dialog = new JDialog((Frame) null, "Componer PDF", true);
      final Pages pages = new Pages(provider, pages(images));
      pages.addButton("Aceptar", () -> {
        // For example, with exact set, numberOfPages 2 and three pages listed, a message is shown
        // and the dialog stays open.
        if (exact && pages.model.size() != numberOfPages) {
          JOptionPane.showMessageDialog(dialog, "Se necesitan exactamente " + numberOfPages
              + " páginas");
        } else {
          // The pages are copied out before dispose ends the blocking setVisible call.
          accepted.addAll(Collections.list(pages.model.elements()));
          dialog.dispose();
        }
      });
      // Cancelling, like closing the window, ends the dialog with accepted still empty.
      pages.addButton("Cancelar", dialog::dispose);
      dialog.add(pages);
      dialog.pack();
      dialog.setVisible(true);
    });
    // Cancelling, or accepting an empty list, writes nothing to out, not even an empty PDF.
    if (!accepted.isEmpty())
      writePages(accepted, out);
  }

  static void addPage(PDDocument document, BufferedImage image) throws IOException {
    // The page measures the image's pixels in PDF points, so a 10 by 20 image gives a 10 by 20
    // point page.
    PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
    document.addPage(page);
    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
      // LosslessFactory keeps the exact pixels, and drawing at the origin at the image's own size
      // fills the whole page.
      content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0);
    }
  }

  private static void writePages(List<PageSource> pages, OutputStream out) throws IOException {
    // The document is closed after saving, also when a page fails to add itself.
    try (PDDocument document = new PDDocument()) {
      for (PageSource page : pages)
        page.addTo(document);
      document.save(out);
    }
  }

  private static DefaultListModel<PageSource> pages(List<BufferedImage> images) {
    DefaultListModel<PageSource> pages = new DefaultListModel<PageSource>();
    for (final BufferedImage image : images) {
      // The label is taken before the entry is added, so the first image is "Página 1", the second
      // "Página 2".
      final String label = "Página " + (pages.size() + 1);
      pages.addElement(new ImagePageSource() {
        public BufferedImage getImage() {
          return image;
        }

        public String toString() {
          return label;
        }
      });
    }
    return pages;
  }

  /**
   * The list of pages, with a button named after the provider that adds its pages and one that
   * removes the selected page.
   */
  private static class Pages extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Read directly by open and compose, which write whatever the list holds when their button is
     * pressed.
     */
    private final DefaultListModel<PageSource> model;
    private final JPanel buttons = new JPanel();

    Pages(final PageSourceProvider provider, DefaultListModel<PageSource> model) {
      super(new BorderLayout());
      this.model = model;
      final JList<PageSource> list = new JList<PageSource>(model);
      add(new JScrollPane(list), BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      // The button shows the provider's toString(), and each click appends all of the provider's
      // pages at the end of the list.
      addButton(provider.toString(), () -> {
        for (PageSource page : provider.getPageSources())
          this.model.addElement(page);
      });
      addButton("Eliminar", () -> {
        // With no selection the index is -1 and nothing is removed.
        if (list.getSelectedIndex() >= 0)
          this.model.remove(list.getSelectedIndex());
      });
    }

    /**
     * Buttons appear in the order they are added, after the provider's button and "Eliminar".
     */
    void addButton(String text, Runnable action) {
      JButton button = new JButton(text);
      button.addActionListener(e -> action.run());
      buttons.add(button);
    }
  }
}
