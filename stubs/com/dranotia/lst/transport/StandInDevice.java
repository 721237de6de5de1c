/*
 * Stand-in for a network printer, the device at the far end of the transport. It is not part of
 * the product: it lets LSTService run without a network. It answers the ObjectStore XML requests
 * and the NPA queries that lst/application/Runner.java and Xmlos.java send.
 */
package com.dranotia.lst.transport;

import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.util.DeficientProtocolWrappedMessage;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An in-process device, one per remote address of this machine (the loopback addresses), made on
 * first contact. It answers each wrapped message by looking the requested name up in its values,
 * and echoes the request id.
 */
public class StandInDevice
{
  private static final Hashtable<String, StandInDevice> DEVICES =
      new Hashtable<String, StandInDevice>();

  /**
   * The device's values: ObjectStore attributes and settings as "object.name", NPA data as
   * "npa." and the hex of command and subcommand.
   */
  private final Hashtable<String, String> _values = new Hashtable<String, String>();

  /**
   * @throws CommunicationException when the address is unknown or no device answers there
   */
  public static synchronized StandInDevice getDevice(String address) throws CommunicationException
  {
    StandInDevice device = DEVICES.get(address);
    if (device == null)
    {
      try
      {
        if (!InetAddress.getByName(address).isLoopbackAddress())
        {
          throw new CommunicationException("no device answers at " + address);
        }
      }
      catch (UnknownHostException e)
      {
        throw new CommunicationException("unknown address " + address);
      }
      device = new StandInDevice();
      DEVICES.put(address, device);
    }
    return device;
  }

  private StandInDevice()
  {
    _values.put("system.objModelVersion", "1.0");
    _values.put("system.settings.16384", "Stand-in printer");
    // the extended RDC data (NPA command 0xe0, subcommand 0x21)
    _values.put("npa.e021", "Stand-in RDC data");
  }

  /**
   * Answers one wrapped message.
   *
   * @return the wrapped reply, or null (no reply) for a message the device cannot read
   */
  public byte[] answer(byte[] message)
  {
    DeficientProtocolWrappedMessage request = new DeficientProtocolWrappedMessage();
    request.setReceiveData(message);
    byte[] payload = request.getData();
    if (payload == null || payload.length == 0)
    {
      return null;
    }
    byte[] reply = payload[0] == (byte) 0xa5 ? answerNpa(payload) : answerXml(payload);
    if (reply == null)
    {
      return null;
    }
    DeficientProtocolWrappedMessage response = new DeficientProtocolWrappedMessage();
    response.setRequestId(request.getRequestId());
    response.setData(reply);
    return response.getSendData();
  }

  /**
   * An NPA packet is 0xa5, the 2-byte length of the rest, then flags, command, subcommand and
   * parameters. The reply repeats flags, command and subcommand, then a status (0 found, 1 not)
   * and the data.
   */
  private byte[] answerNpa(byte[] packet)
  {
    if (packet.length < 6)
    {
      return null;
    }
    String value = null;
    if ((ByteBuffer.wrap(packet).getShort(1) & 0xffff) == packet.length - 3)
    {
      value = _values.get("npa." + Hex.toHexString(packet, 4, 2));
    }
    byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(7 + data.length).put((byte) 0xa5).putShort((short) (4 + data.length))
        .put(packet, 3, 3).put((byte) (value == null ? 1 : 0)).put(data).array();
  }

  /**
   * Answers getAttribute(objName, attribName) and callMethod(objName, "getSetting", [id]) with
   * &lt;response requestID=".."&gt;&lt;StringElem&gt;value&lt;/StringElem&gt;&lt;/response&gt;,
   * or with an &lt;exception&gt; when the name is unknown.
   */
  private byte[] answerXml(byte[] payload)
  {
    String requestId = "";
    String result;
    try
    {
      Element method = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(payload)).getDocumentElement();
      requestId = method.getAttribute("requestID");
      Hashtable<String, String> args = new Hashtable<String, String>();
      NodeList argList = method.getElementsByTagName("arg");
      for (int i = 0; i < argList.getLength(); i++)
      {
        Element arg = (Element) argList.item(i);
        args.put(arg.getAttribute("name"), arg.getTextContent());
      }
      String key = null;
      if (method.getAttribute("name").equals("getAttribute"))
      {
        key = args.get("objName") + "." + args.get("attribName");
      }
      else if (method.getAttribute("name").equals("callMethod")
          && "getSetting".equals(args.get("method")))
      {
        key = args.get("objName") + "." + args.get("params");
      }
      String value = key == null ? null : _values.get(key);
      result = value == null ? "<exception>NoSuchElement: " + key + "</exception>"
          : "<StringElem>" + value + "</StringElem>";
    }
    catch (Exception e)
    {
      result = "<exception>" + e + "</exception>";
    }
    return ("<?xml version=\"1.0\"?><response requestID=\"" + requestId + "\">" + result
        + "</response>").getBytes(StandardCharsets.UTF_8);
  }
}
