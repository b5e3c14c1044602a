/*
 * Replaces the unserved uk.org.jsane library (see stubs/jsane/pom.xml): an option of an open
 * device, handed on to JFreeSane.
 */
package uk.org.jsane.JSane_Base;

import au.com.southsky.jfreesane.OptionValueConstraintType;
import au.com.southsky.jfreesane.OptionValueType;
import au.com.southsky.jfreesane.RangeConstraint;
import au.com.southsky.jfreesane.SaneException;
import au.com.southsky.jfreesane.SaneOption;

import java.io.IOException;

import uk.org.jsane.JSane_Exceptions.JSane_Exception;
import uk.org.jsane.JSane_Net.JSane_Net_Constraint_Range;

public class JSane_Base_Option {

  private final SaneOption option;

  JSane_Base_Option(SaneOption option) {
    this.option = option;
  }

  /**
   * Sets the value as the option's own type: a Number for an integer or fixed option, text for a
   * string option.
   */
  public void setValue(Object value) throws IOException, JSane_Exception {
    try {
      if (option.getType() == OptionValueType.INT)
        option.setIntegerValue(((Number) value).intValue());
      else if (option.getType() == OptionValueType.FIXED)
        option.setFixedValue(((Number) value).doubleValue());
      else
        option.setStringValue(value.toString());
    } catch (SaneException e) {
      throw new JSane_Exception(e);
    }
  }

  /**
   * A JSane_Net_Constraint_Range for a range constraint, otherwise null.
   */
  public Object getConstraint() {
    if (option.getConstraintType() != OptionValueConstraintType.RANGE_CONSTRAINT)
      return null;
    RangeConstraint range = option.getRangeConstraints();
    return new JSane_Net_Constraint_Range(option.getType() == OptionValueType.FIXED
        ? (Number) range.getMaximumFixed() : (Number) range.getMaximumInteger());
  }
}
