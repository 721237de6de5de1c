package com.dranotia.util;

/**
 * A combo box choice: the label is shown (toString), the value is what the setting stores.
 */
public class LabelValueBean
{
  public LabelValueBean(String label, String value)
  {
    _label = label;
    _value = value;
  }

  public String getValue() { return _value; }

  /** The label, which is the text a combo box shows for this choice. */
  public String toString() { return _label; }

  private String _label;
  private String _value;
}
