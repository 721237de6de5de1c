/*
 * Stand-in for the device transport (com.dranotia.lst.LSTService), written from its only callers,
 * lst/application/Runner.java and Xmlos.java. The real transport talks to network printers and is
 * not part of this project: here every send goes to the in-process StandInDevice for the
 * context's address.
 */
package com.dranotia.lst;

import com.dranotia.lst.context.LSTContext;
import com.dranotia.lst.context.LSTContextStore;
import com.dranotia.lst.transport.PacketData;
import com.dranotia.lst.transport.StandInDevice;

import java.util.LinkedList;

/**
 * Sends messages on a context and hands out the replies in the order they arrive. Replies are
 * not tied to a context.
 */
public class LSTService
{
  private static final LSTService INSTANCE = new LSTService();

  /**
   * Replies not yet picked up, oldest first.
   */
  private final LinkedList<PacketData> _received = new LinkedList<PacketData>();

  public static LSTService getInstance()
  {
    return INSTANCE;
  }

  /**
   * A deleted context, or none (Xmlos passes on the null of a failed negotiation), is refused
   * before the data is looked at.
   */
  public void send(byte[] data, LSTContext ctx) throws CommunicationException
  {
    if (ctx == null)
    {
      throw new CommunicationException("no context");
    }
    if (ctx.isDeleted())
    {
      throw new CommunicationException("context is deleted: " + ctx.getLSTParameters());
    }
    // A message the device cannot read gets no reply.
    byte[] reply = StandInDevice.getDevice(ctx.getLSTParameters().getRemoteAddress()).answer(data);
    if (reply != null)
    {
      synchronized (_received)
      {
        _received.add(new PacketData(reply));
        _received.notifyAll();
      }
    }
  }

  /**
   * Invalidates the context; it cannot be sent on afterwards. The stand-in device keeps nothing
   * per context, so only the local side is removed. A deleted context, or none, is refused.
   */
  public void sendInvalidContext(LSTContext ctx) throws CommunicationException
  {
    if (ctx == null)
    {
      throw new CommunicationException("no context");
    }
    if (ctx.isDeleted())
    {
      throw new CommunicationException("context is deleted: " + ctx.getLSTParameters());
    }
    LSTContextStore.getInstance().deleteLSTContext(ctx);
  }

  /**
   * Waits without a timeout for the next reply.
   */
  public PacketData receive()
  {
    return receive(0);
  }

  /**
   * Waits up to timeout ms (0: without a timeout) for the next reply.
   *
   * @return the reply, or null when none came in time
   */
  public PacketData receive(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    synchronized (_received)
    {
      while (_received.isEmpty())
      {
        long left = end - System.currentTimeMillis();
        if (timeout != 0 && left <= 0)
        {
          return null;
        }
        try
        {
          _received.wait(timeout == 0 ? 0 : left);
        }
        catch (InterruptedException e)
        {
          return null;
        }
      }
      return _received.removeFirst();
    }
  }
}
