package com.dranotia.lst.application;

import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.LSTService;
import com.dranotia.lst.context.LSTContext;
import com.dranotia.lst.context.LSTContextStore;
import com.dranotia.lst.context.LSTParameters;
import com.dranotia.lst.transport.PacketData;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.util.encoders.Hex;

import util.Format;

/**
 * Sends a single ObjectStore getSetting request to the device at the address
 * in the system property Xmlos.address (default this machine, 127.0.0.1) and
 * logs the response to the console.
 */
public class Xmlos {

   private static final Logger LOGGER = Logger.getLogger(Xmlos.class);

	/**
	 * Does one full round trip: create a context, send once, then invalidate it. getLSTContext
	 * returns null on failure, and that null is passed on unchanged.
	 */
	public Xmlos() {
	   LSTContext ctx = getLSTContext();
      transmitData(ctx);
      removeLSTContext(ctx);
	}

	
   /**
    * Removes the appropriate LSTContext
    * @param ctx The LSTContext to remove
    */
   private void removeLSTContext(LSTContext ctx) {
      try {
         // Invalidation failures are only logged, so the constructor always returns normally from
         // here.
         LSTService.getInstance().sendInvalidContext(ctx);
      }
      catch (CommunicationException e) {
         LOGGER.error("removeLSTContext(LSTContext)",e);
      }
   }

   /**
    * Sends the request and logs the data picked up.
    * @param ctx The LSTContext of the device to which data is to be sent
    */
   private void transmitData(LSTContext ctx) {
      String objstoreRequest = "<?xml version=\"1.0\"?>" + "<method name=\"callMethod\" requestID=\"1\">" + "<arg name=\"objName\">system.settings</arg>" +
            "<arg name=\"method\">getSetting</arg>"
            + "<arg name=\"params\">"
            + "<ListElem>"

            + "<IntegerElem>16384</IntegerElem>"

            + "</ListElem>"
            + "</arg>" + "</method>";


      // Uses the platform default charset. The XML is pure ASCII, so the bytes match under any
      // ASCII-compatible default.
      byte[] sendMsg = objstoreRequest.getBytes();

      // protocol header prepended to the XML payload
      byte[] protocolData = Hex.decode("0000000c0100000000000000000000e0");

      // The hex header decodes to 16 bytes, so the message length is 16 plus the XML byte count.
      byte[] message = new byte[sendMsg.length+protocolData.length];
      System.arraycopy(protocolData, 0, message, 0, protocolData.length);
      System.arraycopy(sendMsg, 0, message, protocolData.length, sendMsg.length);
      LOGGER.debug("transmitData() - LPing - check message length: " + message.length);


      try {


         // Runs exactly once.
         for (int x = 0; x < 1; ++x) {

            LOGGER.debug("transmitData() - -----------------------------------------------");
            LOGGER.debug("transmitData() - Xmlos:tStart sending message");
            LOGGER.debug("transmitData() - ------------------------------------------------");
            LOGGER.debug("transmitData() - Xmlos:tsendMsg.length: " + message.length);
            LOGGER.debug("transmitData() - " + Format.byteArrayToString(message));
            LSTService.getInstance().send(message, ctx);
            LOGGER.debug("transmitData() - -----------------------------------------------");
            LOGGER.debug("transmitData() - Xmlos:tDone sending message");
            LOGGER.debug("transmitData() - ------------------------------------------------");
					LOGGER.debug("transmitData()");
            LOGGER.debug("transmitData() - -----------------------------------------------");
            LOGGER.debug("transmitData() - Xmlos:tStart receiving message");
            LOGGER.debug("transmitData() - -----------------------------------------------");
            // Waits without a timeout. A null packet would throw NullPointerException on the next
            // line, which the catch below logs.
            PacketData receivedPacket = LSTService.getInstance().receive();
				 byte[] rcvMsg = receivedPacket.getData();

            if (rcvMsg == null) {
               LOGGER.debug("transmitData() - Xmlos:trcvMsg is null");
				} else {
               LOGGER.debug("transmitData() - Xmlos:trcvMsg.length: " + rcvMsg.length);
               LOGGER.debug("transmitData() - " + Format.byteArrayToString(rcvMsg));
            }

            LOGGER.debug("transmitData() - -----------------------------------------------");
            LOGGER.debug("transmitData() - Xmlos:tDone receiving message.");
            LOGGER.debug("transmitData() - -----------------------------------------------");
         }
      }
      catch (Exception e) {
         LOGGER.error("transmitData(LSTContext)",e);
      }
   }

   /**
    * This instantiates the LSTContext
    * @return The LSTContext for the application
    */
   private LSTContext getLSTContext() {
      LSTContext securityContext = null;
      try {
         // Uses the four-argument constructor, unlike Runner, which passes separate ppa and
         // application ids.
         LSTParameters lp = new LSTParameters(4, 2, 2, System.getProperty("Xmlos.address", "127.0.0.1"));

         lp.setAccessControlParameters("admin", "PASSWORD_PLACEHOLDER");

        securityContext = LSTContextStore.getInstance().createLSTContext(lp);		  
        LOGGER.debug("getLSTContext() - Created LSTContext successfully.");
      }
      catch (Exception e) {
         LOGGER.error("getLSTContext()", e);
      }
      return securityContext;
   }

   /**
    * @param args
    * @throws Exception 
    */
   public static void main(String[] args) throws Exception {
      // The client's console logging, with this class's own messages, the reply among them, at
      // DEBUG.
      PropertyConfigurator.configure(Xmlos.class.getClassLoader().getResource("prop/log4j.properties"));
      LOGGER.setLevel(Level.DEBUG);
      new Xmlos();
   }
}
