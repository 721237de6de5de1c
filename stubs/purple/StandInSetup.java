/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The rules and methods of the session and the client: about, help, setup wizard, time-out, version, server browsing.
 * <p>
 * Server browsing: the server answers the SLP service requests for itself that come to this
 * machine's SLP port, as the client's Browse (SlpDialog) sends and reads them.
 */
class StandInSetup extends StandInArea
{
  /** The SLP port. */
  private static final int SLP_PORT = 427;

  private static Thread _slp;

  StandInSetup(StandInStore store)
  {
    super(store);
  }

  /**
   * Starts answering the SLP service requests, unless this process does already.
   */
  static synchronized void answerSlp()
  {
    if (_slp == null)
    {
      _slp = new Thread("StandInSetup SLP")
      {
        public void run()
        {
          answerServiceRequests();
        }
      };
      _slp.setDaemon(true);
      _slp.start();
    }
  }

  /**
   * The discovery profile the setup wizard starts from on a new server, named by the parameter:
   * this machine, searched over IP for the server's own and other SNMP devices.
   */
  Element rule(StandInSession session, String rule, ListElem params)
  {
    Element args = rule.equals("CallService") && params.hasChild(2) ? params.getChild(2) : null;
    if (args instanceof ListElem && args.hasChild(1) && params.getChild(0).stringValue().equals("Discovery")
        && args.getChild(0).stringValue().equals("GenerateDefaultProfile"))
    {
      return new MapElem().add("name", args.getChild(1).stringValue()).add("comment", "")
          .add("includeAddresses", new ListElem().add(new MapElem().add("type", "Ip").add("protocol", "IP")
              .add("address", InetAddress.getLoopbackAddress().getHostAddress())
              .add("readCommunityName", "public").add("writeCommunityName", "public")))
          .add("excludeAddresses", new ListElem()).add("protocolSettings", new MapElem())
          .add("deviceTypes", new ListElem().add("DRANOTIA").add("GENERIC SNMP"));
    }
    return null;
  }

  /**
   * Answers each service request for the type MVServer.Dranotia, while the server runs, with the
   * server's one service URL (on this machine's name, localhost), the version of its object model after
   * the '+', and, when the request asks for attributes, the figures of its process and its count
   * of sessions as [name=value]. Ends at once when the port is taken.
   */
  private static void answerServiceRequests()
  {
    DatagramSocket socket;
    try
    {
      socket = new DatagramSocket(SLP_PORT, InetAddress.getLoopbackAddress());
    }
    catch (IOException e)
    {
      return;
    }
    while (true)
    {
      try
      {
        DatagramPacket request = new DatagramPacket(new byte[1000], 1000);
        socket.receive(request);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getData(), 0, request.getLength()));
        // version, function (1: service request), length, flags, dialect, language, encoding, XID
        in.readUnsignedByte();
        int function = in.readUnsignedByte();
        in.skipBytes(8);
        int xid = in.readUnsignedShort();
        in.skipBytes(in.readUnsignedShort());
        String type = string(in);
        String query = string(in);
        if (function != 1 || !type.startsWith("MVServer.Dranotia"))
        {
          continue;
        }

        StandInStore store = StandInStore._instance;
        if (store == null)
        {
          continue;
        }
        String version;
        int sessions;
        synchronized (store)
        {
          version = StandInStore.find(store.object("rules"), "version.objectModel").stringValue();
          sessions = store._sessions.size();
        }
        Runtime process = Runtime.getRuntime();
        String figures = query.length() == 0 ? "" : "[FreeMemory=" + process.freeMemory() / 1024
            + "][TotalMemory=" + process.totalMemory() / 1024 + "][ThreadCount=" + Thread.activeCount()
            + "][ConnectedUserCount=" + sessions + "]";

        // version, function (2: service reply), length, flags, dialect, language, encoding, XID,
        // error code, the URL with its lifetime, then the figures
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeByte(2);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeBytes("en");
        out.writeShort(3);
        out.writeShort(xid);
        out.writeShort(0);
        out.writeShort(1);
        String url = "service:MVServer.Dranotia+" + version + ".Dranotia://localhost:9188";
        out.writeShort(0xffff);
        out.writeShort(url.length());
        out.writeBytes(url);
        out.writeShort(figures.length());
        out.writeBytes(figures);
        byte[] reply = bytes.toByteArray();
        reply[2] = (byte) (reply.length >> 8);
        reply[3] = (byte) reply.length;
        socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
      }
      catch (IOException e)
      {
        // a request that cannot be read or answered is dropped
      }
    }
  }

  /**
   * @return the text of a length-prefixed string
   */
  private static String string(DataInputStream in) throws IOException
  {
    byte[] text = new byte[in.readUnsignedShort()];
    in.readFully(text);
    return new String(text, "US-ASCII");
  }
}
