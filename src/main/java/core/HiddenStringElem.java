package core;

/**
 * A password or other secret text. It behaves as a StringElem, since the real text is what goes
 * to the server; the conduit masks it in its logs.
 */
public class HiddenStringElem extends StringElem
{
  private static final long serialVersionUID = 1L;

  public HiddenStringElem(String value)
  {
    super(value);
  }
}
