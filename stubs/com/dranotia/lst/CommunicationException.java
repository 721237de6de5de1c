/*
 * Stand-in for the device transport (com.dranotia.lst.CommunicationException), written from its
 * only callers, lst/application/Runner.java and Xmlos.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst;

/**
 * Thrown when a message cannot be sent on a context.
 */
public class CommunicationException extends Exception
{
  public CommunicationException(String message)
  {
    super(message);
  }
}
