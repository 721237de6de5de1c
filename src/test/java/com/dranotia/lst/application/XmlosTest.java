package com.dranotia.lst.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.lst.util.DeficientProtocolWrappedMessage;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Xmlos asks the device at Xmlos.address (by default the stand-in on this machine) for setting
 * 16384 and logs the reply.
 */
public class XmlosTest
{
  private final Logger _logger = Logger.getLogger(Xmlos.class);
  private final StringWriter _log = new StringWriter();
  private WriterAppender _appender;

  @Before
  public void captureLog()
  {
    _appender = new WriterAppender(new PatternLayout("%m%n"), _log);
    _logger.addAppender(_appender);
    _logger.setLevel(Level.DEBUG);
  }

  @After
  public void restore()
  {
    _logger.removeAppender(_appender);
    _logger.setLevel(null);
    System.clearProperty("Xmlos.address");
  }

  @Test
  public void logsTheDevicesValueOfTheRequestedSetting() throws Exception
  {
    Xmlos.main(new String[0]);

    String log = _log.toString();
    Matcher logged = Pattern.compile("trcvMsg\\.length: \\d+\\s+transmitData\\(\\) - ([0-9a-f ]+)")
        .matcher(log);
    assertTrue(log, logged.find());
    DeficientProtocolWrappedMessage reply = new DeficientProtocolWrappedMessage();
    reply.setReceiveData(Hex.decode(logged.group(1).replace(" ", "")));
    assertEquals("<?xml version=\"1.0\"?><response requestID=\"1\">"
        + "<StringElem>Stand-in printer</StringElem></response>",
        new String(reply.getData(), "UTF-8"));
  }

  /**
   * Where no device answers, negotiation fails and the null context it leaves is refused, both
   * with the transport's checked exception: Xmlos logs each under its own message and returns.
   */
  @Test
  public void anAddressWithoutADeviceIsLoggedNotThrown() throws Exception
  {
    System.setProperty("Xmlos.address", "no-device.invalid");
    Xmlos.main(new String[0]);

    String log = _log.toString();
    assertTrue(log, log.contains("getLSTContext()\ncom.dranotia.lst.CommunicationException: "
        + "unknown address no-device.invalid"));
    assertTrue(log, log.contains("removeLSTContext(LSTContext)\n"
        + "com.dranotia.lst.CommunicationException: no context"));
  }
}
