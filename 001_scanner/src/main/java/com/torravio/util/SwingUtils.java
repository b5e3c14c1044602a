package com.torravio.util;

import java.awt.Color;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class SwingUtils {

  /**
   * From now on, what is printed to System.out is appended to the console in the out colour, and
   * System.err in the err colour. Both still reach the original streams.
   */
  public static void setupOutput(JTextPane console, Color out, Color err) {
    System.setOut(tee(System.out, console, out));
    System.setErr(tee(System.err, console, err));
  }

  private static PrintStream tee(final PrintStream original, final JTextPane console, Color color) {
    final SimpleAttributeSet style = new SimpleAttributeSet();
    StyleConstants.setForeground(style, color);
    return new PrintStream(new OutputStream() {
      public void write(int b) {
        write(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) {
        original.write(b, off, len);
        final String text = new String(b, off, len);
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            Document document = console.getDocument();
            try {
              document.insertString(document.getLength(), text, style);
            } catch (BadLocationException e) {
              original.println(e);
            }
          }
        });
      }
    }, true);
  }
}
