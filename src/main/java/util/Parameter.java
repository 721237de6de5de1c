package util;

/** Named configuration flags. */
public class Parameter
{
  /**
   * The flag is read from the Java system property of the same name ("true" in any case is true,
   * any other value false). Without the property the default is returned.
   */
  public static boolean get(String name, boolean defaultValue)
  {
    String value = System.getProperty(name);
    return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
  }
}
