/*
 * Stand-in for the device transport (com.dranotia.lst.util.DeficientProtocolWrappedMessage),
 * written from its only caller, lst/application/Runner.java. The real transport talks to network
 * printers and is not part of this project.
 */
package com.dranotia.lst.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A payload wrapped in the 16-byte header that Xmlos also writes by hand: a 4-byte count of the
 * header bytes that follow (12), version 1, a reserved byte, the 2-byte request id, 4 reserved
 * bytes and 0x000000e0. All numbers are big-endian. A reply carries the request id of its request.
 */
public class DeficientProtocolWrappedMessage
{
  private static final int HEADER_LENGTH = 16;

  private byte[] _data;
  private short _requestId;

  public void setData(byte[] data)
  {
    _data = data;
  }

  /**
   * @return the payload, or null when the received message was shorter than its header
   */
  public byte[] getData()
  {
    return _data;
  }

  public void setRequestId(short requestId)
  {
    _requestId = requestId;
  }

  public short getRequestId()
  {
    return _requestId;
  }

  /**
   * @return the header followed by the payload
   */
  public byte[] getSendData()
  {
    return ByteBuffer.allocate(HEADER_LENGTH + _data.length).putInt(HEADER_LENGTH - 4)
        .put((byte) 1).put((byte) 0).putShort(_requestId).putInt(0).putInt(0xe0).put(_data)
        .array();
  }

  /**
   * Reads the request id and the payload out of a received message.
   */
  public void setReceiveData(byte[] message)
  {
    _data = null;
    if (message == null || message.length < 8)
    {
      return;
    }
    ByteBuffer buffer = ByteBuffer.wrap(message);
    int payloadStart = 4 + buffer.getInt(0);
    _requestId = buffer.getShort(6);
    if (payloadStart >= 8 && payloadStart <= message.length)
    {
      _data = Arrays.copyOfRange(message, payloadStart, message.length);
    }
  }
}
