/*
 * Tests pin down the rules of the Element model: lookup failures and how their exceptions relate,
 * chained adds that convert plain values, value conversions and their failures, value equality of
 * terminals and data equality of containers, name and index lookup, parent links, the read-only
 * empty list, iterator peeking and serialization. Each test builds its own elements, so no state
 * is shared between tests.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * The rules of the Element data model that the client relies on.
 */
public class ElementTest
{
  /**
   * getChild on a map without the key throws instead of returning null.
   */
  @Test(expected = NoSuchElementException.class)
  public void missingChildThrowsNoSuchElementException()
  {
    new MapElem().add("a", "x").getChild("b");
  }

  @Test
  public void missingChildIsCaughtAsObjectStoreException()
  {
    try
    {
      // Index 1 of a one-element list is past the end; the catch of the superclass type shows that
      // NoSuchElementException extends ObjectStoreException, and fail runs only when nothing is
      // thrown.
      new ListElem().add("x").getChild(1);
      fail("no exception");
    }
    catch (ObjectStoreException e)
    {
      assertTrue(e instanceof NoSuchElementException);
    }
  }

  @Test
  public void addChainsAndConvertsAtRunTime()
  {
    ListElem list = new ListElem();
    Object point = new Point(1, 2);
    MapElem map = new MapElem();
    // add returns the list itself, so calls chain. A String becomes a StringElem, and an Element
    // is added as it is. An Integer and a Boolean read back through intValue and booleanValue. Any
    // other object is wrapped in an ObjectElem that holds the same instance.
    assertSame(list, list.add("text").add(point).add(map).add(3).add(true));
    assertEquals(new StringElem("text"), list.getChild(0));
    assertTrue(list.getChild(1) instanceof ObjectElem);
    assertSame(point, list.getChild(1).objectValue());
    assertSame(map, list.getChild(2));
    assertEquals(3, list.getChild(3).intValue());
    assertTrue(list.getChild(4).booleanValue());
  }

  @Test
  public void mapAddReplacesAnExistingKey()
  {
    // Adding an existing key replaces its value rather than adding a second child, so the count
    // stays 1.
    MapElem map = new MapElem().add("k", "old").add("k", "new");
    assertEquals(1, map.getNumChildren());
    assertEquals("new", map.getChild("k").stringValue());
  }

  @Test
  public void valueConversions()
  {
    // intValue parses a numeric string, and stringValue gives the decimal text of an integer or
    // "true" for a boolean.
    assertEquals(12, new StringElem("12").intValue());
    assertEquals("7", new IntegerElem(7).stringValue());
    assertEquals(Integer.valueOf(7), new IntegerElem(7).numberValue());
    assertEquals("true", BooleanElem.TRUE.stringValue());
  }

  @Test(expected = ValueConversionException.class)
  public void nonNumericStringIntValueThrows()
  {
    // A string that does not parse fails with ValueConversionException, while a conversion that is
    // not offered at all (map to int, or string to boolean even for "true") throws
    // NotSupportedException.
    new StringElem("abc").intValue();
  }

  @Test(expected = NotSupportedException.class)
  public void mapIntValueThrows()
  {
    new MapElem().intValue();
  }

  @Test(expected = NotSupportedException.class)
  public void booleanValueOfAStringThrows()
  {
    new StringElem("true").booleanValue();
  }

  @Test
  public void terminalsAreEqualByValue()
  {
    assertEquals(new StringElem("id"), new StringElem("id"));
    assertEquals(new StringElem("id").hashCode(), new StringElem("id").hashCode());
    assertEquals(new IntegerElem(5), new IntegerElem(Integer.valueOf(5)));
    assertEquals(BooleanElem.TRUE, new BooleanElem(true));
    assertFalse(new StringElem("a").equals(new StringElem("b")));
    assertEquals("id", new StringElem("id").toString());
    // toString gives the bare value, and getRepresentation gives the value in single quotes.
    assertEquals("'Ready'", new StringElem("Ready").getRepresentation());
  }

  @Test
  public void listsBuiltSeparatelyAreDataEqual()
  {
    ListElem a = new ListElem().add("x").add(new MapElem().add("n", 1));
    ListElem b = new ListElem().add("x").add(new MapElem().add("n", 1));
    // Containers built separately compare by content with isDataEqual and hash alike; a list with
    // fewer children is not data-equal.
    assertTrue(a.isDataEqual(b));
    assertEquals(a.hashCode(), b.hashCode());
    assertTrue(new ListElem().isDataEqual(new ListElem()));
    assertFalse(a.isDataEqual(new ListElem().add("x")));
  }

  @Test
  public void decimalNamesAndIndexesAreInterchangeable()
  {
    ListElem list = new ListElem().add("a").add("b");
    // On a list the decimal name "1" addresses index 1, and "2" is absent from a two-element list;
    // on a map, a child added under the int 3 is found under the name "3".
    assertSame(list.getChild(1), list.getChild("1"));
    assertFalse(list.hasChild("2"));
    MapElem map = new MapElem();
    map.addChild(3, new StringElem("three"));
    assertTrue(map.hasChild("3"));
    assertSame(map.getChild("3"), map.getChild(3));
  }

  @Test
  public void dottedNamesAreLiteralKeys()
  {
    // A dotted name is one literal key, not a path, so "general" is not a child.
    MapElem map = new MapElem().add("general.password", "p");
    assertEquals("p", map.getChild("general.password").stringValue());
    assertFalse(map.hasChild("general"));
  }

  @Test
  public void listHasChildMatchesAValue()
  {
    ListElem ids = new ListElem().add("dev-7").add("dev-9");
    // On a list, hasChild with a non-decimal string tests whether some child has that value, and
    // getChild with the same string returns that child.
    assertTrue(ids.hasChild("dev-9"));
    assertFalse(ids.hasChild("dev-8"));
  }

  @Test
  public void listGetChildFindsTheValueThatHasChildMatches()
  {
    ListElem ids = new ListElem().add("dev-7").add("dev-9");
    assertTrue(ids.hasChild("dev-9"));
    assertSame(ids.getChild(1), ids.getChild("dev-9"));
  }

  @Test
  public void childrenKnowNameAndParent()
  {
    MapElem root = new MapElem();
    ListElem folders = new ListElem();
    root.addChild("folders", folders);
    MapElem folder = new MapElem();
    folders.add(folder);
    // A root has the empty name and no parent. Adding to a container sets the child's parent, and
    // a map child takes its key as its name.
    assertEquals("", root.getName());
    assertNull(root.getParent());
    assertEquals("folders", folders.getName());
    assertSame(root, folders.getParent());
    assertSame(folders, folder.getParent());
  }

  @Test(expected = NotSupportedException.class)
  public void emptyListCannotBeChanged()
  {
    // The shared EMPTY_LIST refuses changes with NotSupportedException.
    ListElem.EMPTY_LIST.add("x");
  }

  @Test
  public void nextNamePeeksWithoutAdvancing()
  {
    ElementIterator it = new MapElem().add("a", "1").add("b", "2").iterator();
    // nextName returns the name of the upcoming child without moving the iterator; only next
    // advances, so "a" is seen twice before "1".
    assertEquals("a", it.nextName());
    assertEquals("a", it.nextName());
    assertEquals("1", it.next().stringValue());
    assertEquals("b", it.nextName());
    assertEquals("2", it.next().stringValue());
    assertFalse(it.hasNext());
  }

  @Test
  public void mapSurvivesSerialization() throws Exception
  {
    MapElem map = new MapElem().add("list", new ListElem().add("x").add(NullElem.getInstance()))
      .add("n", 4);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(map);
    out.close();
    MapElem copy = (MapElem) new ObjectInputStream(
      new ByteArrayInputStream(bytes.toByteArray())).readObject();
    // Deserialization gives a new, data-equal tree in which NullElem stays the single instance and
    // parent links point into the copy.
    assertNotSame(map, copy);
    assertTrue(copy.isDataEqual(map));
    assertSame(NullElem.getInstance(), copy.getChild("list").getChild(1));
    assertSame(copy, copy.getChild("list").getParent());
  }
}
