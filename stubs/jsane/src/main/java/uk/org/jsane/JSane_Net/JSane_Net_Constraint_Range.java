/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): the range an option's
 * value must lie in.
 */
package uk.org.jsane.JSane_Net;

public class JSane_Net_Constraint_Range {

  private final Bound max;

  public JSane_Net_Constraint_Range(Number max) {
    this.max = new Bound(max);
  }

  public Bound getMax() {
    return max;
  }

  /**
   * One end of the range, in the option's own type (an Integer or a Double).
   */
  public static class Bound {
    private final Number number;

    Bound(Number number) {
      this.number = number;
    }

    public Number getNumber() {
      return number;
    }
  }
}
