/*
 * Stand-in for the device transport (com.dranotia.lst.transport.PacketData), written from its
 * only callers, lst/application/Runner.java and Xmlos.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst.transport;

/**
 * One message received from a device.
 */
public class PacketData
{
  private final byte[] _data;

  public PacketData(byte[] data)
  {
    _data = data;
  }

  public byte[] getData()
  {
    return _data;
  }
}
