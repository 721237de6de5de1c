package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.message;
import static org.junit.Assert.assertEquals;

import com.dranotia.util.LabelResourceManager;

import org.junit.Test;

/**
 * A host name that does not resolve gets the client's own connection error, with its unknown-host
 * reason.
 */
public class ConnectionErrorTest
{
  @Test
  public void unknownHostGivesConnectionError() throws Exception
  {
    StartTest.startMain("otherhost.invalid");
    assertEquals("Error connecting to otherhost.invalid.\n"
        + LabelResourceManager.getLabelResource("Label").getString("UnknownHost"), message());
  }
}
