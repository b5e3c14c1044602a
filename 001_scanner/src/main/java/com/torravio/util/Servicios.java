package com.torravio.util;

import java.util.UUID;

public class Servicios {

  /**
   * A new id on every call, made only of letters, digits and dashes.
   */
  public static String generarIdUnicoTemporal() {
    return UUID.randomUUID().toString();
  }
}
