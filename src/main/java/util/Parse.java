package util;

/** Parsing helpers. */
public class Parse
{
  /**
   * Compares two version strings number by number, such as Java VM versions ("1.8.0_392",
   * "17.0.9") and product versions ("2.1", "3.0"). Returns -1 when a is lower than b, 0 when they
   * are equal and 1 when a is higher: "2.1" against "3.0" gives -1, "3.0" against "3.0" gives 0.
   * A missing number counts as 0, so "3" equals "3.0", and a pre-release suffix after '-' ("17-ea")
   * is ignored. A part that is not a number throws NumberFormatException, a RuntimeException.
   */
  public static int compareJavaVersionStrings(String a, String b)
  {
    int[] x = parseVersion(a);
    int[] y = parseVersion(b);
    for (int i = 0; i < x.length || i < y.length; i++) {
      int p = i < x.length ? x[i] : 0;
      int q = i < y.length ? y[i] : 0;
      if (p != q) return p < q ? -1 : 1;
    }
    return 0;
  }

  /** The numbers of a version, separated by '.' or '_'. */
  private static int[] parseVersion(String version)
  {
    String[] parts = version.split("-")[0].split("[._]", -1);
    int[] numbers = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      numbers[i] = Integer.parseInt(parts[i]);
    }
    return numbers;
  }
}
