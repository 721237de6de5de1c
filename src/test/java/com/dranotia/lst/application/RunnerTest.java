package com.dranotia.lst.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Runner against two devices of this machine, addresses on standard input as a user gives them.
 */
public class RunnerTest
{
  /**
   * Runner's own checks (identical contexts for equal parameters, a deleted context refused,
   * request ids echoed, the same reply each time) throw out of main when they fail; its result
   * lines count every send of the XML and of the NPA query as answered.
   */
  @Test
  public void everySendToBothDevicesSucceeds() throws Exception
  {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      System.setIn(new ByteArrayInputStream("127.0.0.1\n127.0.0.2\n".getBytes("UTF-8")));
      System.setOut(new PrintStream(printed, true, "UTF-8"));
      Runner.main(new String[] {"3"});
    }
    finally
    {
      System.setIn(in);
      System.setOut(out);
    }
    String text = printed.toString("UTF-8");
    String result = "testMultipleSendsNpaXmlNonInterleaved(XML): Attempted=2 Succeeded=6";
    assertEquals(text, 2, text.split(Pattern.quote(result), -1).length - 1);
    assertTrue(text, text.trim().endsWith("***********  FINISH ***************"));
  }
}
