package com.torravio.pdfmerger;

import java.util.List;

/**
 * Gives the merger new pages. Its toString() labels the merger's button that asks for them.
 */
public interface PageSourceProvider {

  List<? extends PageSource> getPageSources();
}
