package com.dranotia.markvision;

import static com.dranotia.markvision.ClientFixture.message;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A host that no server answers on gets the client's own connection error.
 */
public class ConnectionErrorTest
{
  @Test
  public void unknownHostGivesConnectionError() throws Exception
  {
    StartTest.startMain("otherhost.invalid");
    assertTrue(message().startsWith("Error connecting to otherhost.invalid."));
  }
}
