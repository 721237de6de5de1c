/*
 * Runs a command-line check of the LST service against devices whose addresses arrive on standard
 * input, one per line, with the number of send rounds given as the first argument. System
 * properties choose which groups of checks main runs, and in what order. Each check gets contexts
 * from the singleton LSTContextStore for every address not yet skipped. It then sends wrapped
 * payloads through LSTService, waits for each reply, and compares the reply's hash with the first
 * reply recorded for that context. Every check starts by asserting that the context store and the
 * security context store are both empty, so each one must delete whatever it creates before the
 * next check runs.
 */
package com.dranotia.lst.application;

import com.dranotia.lst.CommunicationException;
import com.dranotia.lst.LSTConstant;
import com.dranotia.lst.LSTService;
import com.dranotia.lst.context.LSTContext;
import com.dranotia.lst.context.LSTContextStore;
import com.dranotia.lst.context.LSTParameters;
import com.dranotia.lst.context.SecurityContextStore;
import com.dranotia.lst.transport.PacketData;
import com.dranotia.lst.util.DeficientProtocolWrappedMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;

import util.Parameter;

/**
 * This is the program entry point. You can run this program using the command
 * line.
 * 
 */
public class Runner
{

   /**
    * This is the data for getting the extended RDC data.
    */
   private static final String EXTENDED_RDC_QUERY = "A5000750E02101000000";
   /**
    * Sent to the ping contexts in the serial interleaved LPING check, while the non-interleaved
    * LPING check sends EXTENDED_RDC_QUERY instead.
    */
   private static final String BAD_EXTENDED_RDC_QUERY = "A50006E02101000000";

   /**
    * Object-store request that is UTF-8 encoded and sent to the OBJECTSTORE_APP_ID contexts.
    */
   private static final String OBJECT_STORE_VERSION = "<?xml version=\"1.0\"?>"
         + "<method name=\"getAttribute\" requestID=\"1\">"
         + "<arg name=\"objName\">system</arg>"
         + "<arg name=\"attribName\">objModelVersion</arg>"
         + "</method>";

   /**
    * Number of send/receive rounds made on each context in every sending check; with zero, no data
    * is sent at all.
    */
   private final int _iterations;
   /**
    * Addresses in stdin order; contexts for different application ids are paired by index, which
    * relies on this order.
    */
   private final String[] _targetAddresses;
   /**
    * Addresses whose negotiation failed once; getContexts skips them in every later call, so a
    * failure drops the address for the rest of the run.
    */
   private final Set<String> _skipSet = Collections.synchronizedSet(new HashSet<String>());

   /**
    * Read once from the failOnError property, default true. When true, transmitToAll and
    * testMultipleSendsNpaSerialInterleaved rethrow a send failure; when false, they print the
    * address and go on.
    */
   private static final boolean FAIL_ON_EXCEPTION = Boolean.valueOf(
         System.getProperty("failOnError", "true")).booleanValue();

   /**
    * Both stores are singletons, so the empty-size assertions also count contexts created by
    * anything else in the same JVM.
    */
   private final LSTContextStore _ctxStore = LSTContextStore.getInstance();
   private final SecurityContextStore _securityCtxStore = SecurityContextStore.getInstance();
   /**
    * First reply hash for each context object. Nothing in this class removes entries, so deleted
    * contexts stay as keys. Hashtable rejects null keys.
    */
   private final Map<LSTContext, Integer> RESPONSE_HASHES = new Hashtable<LSTContext, Integer>();

   /**
    * @param args the first argument is the iteration count; target addresses are read from stdin
    */
   public static void main(String[] args)
   {
      // A missing argument throws ArrayIndexOutOfBoundsException and a non-number throws
      // NumberFormatException before anything is read.
      int iterations = Integer.parseInt(args[0]);
      // Blocks until stdin ends; each line, even a blank one, becomes a target address.
      List<String> inputAddresses = slurpInputStream(System.in);
      System.out.println("***********  START  ***************");

      Runner runner = new Runner(inputAddresses.toArray(new String[0]), iterations);
      // Runs first with the stores empty; both generic checks default to on.
      if (Boolean.valueOf(System.getProperty("generic", "true")).booleanValue())
      {
         System.out.println("Running generic context tests");
         runner.testMultipleContextGets(); // bulk
         runner.testMultipleContextDeleteAndSend(); // bulk
      }

      // On by default; it expects the generic checks to have left both stores empty.
      if (Boolean.valueOf(System.getProperty("useNpa", "true")).booleanValue())
      {
         System.out.println("running XML + NPA tests");
         runner.testMultipleSendsNpaXmlNonInterleaved(); // bulk      
      }
      // Off by default.
      if (Boolean.valueOf(System.getProperty("useLPing", "false")).booleanValue())
      {
         System.out.println("running LPING + XML tests");
         runner.testMultipleSendsLpingXmlNonInterleaved(); // bulk
         runner.testMultipleSendsLpingXmlSerialInterleaved(); // bulk
      }

      System.out.println("***********  FINISH ***************");
   }

   /**
    * @param targetAddresses
    * @param iterations exercise each
    */
   public Runner(String[] targetAddresses, int iterations)
   {
      // Neither value is checked here; a negative count behaves like zero in the send loops.
      this._iterations = iterations;
      this._targetAddresses = targetAddresses;
   }

   public void testMultipleContextDeleteAndSend()
   {
      // Fails at once if an earlier check left contexts or security contexts in the stores.
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext contexts[] = getContexts(LSTConstant.NPA_APP_ID);

      // Deletes every context first, so that each later send below targets a deleted context.
      deleteAll(contexts);

      // sending on a deleted context must fail
      for (int i = 0; i < contexts.length; i++)
      {
         assertTrue(contexts[i].isDeleted());
         try
         {
            // Only CommunicationException is accepted. If send returns normally, fail throws a
            // RuntimeException that this catch does not handle, and the run ends.
            LSTService.getInstance().send(null, contexts[i]);
            fail("didn't throw an exception on deleted context");
         }
         catch (CommunicationException t)
         {
         }

      }

   }

   public void testMultipleContextGets()
   {
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      // call get and make sure you always get same context
      LSTContext contexts[] = getContexts(LSTConstant.NPA_APP_ID);
      // The second call must return the very same objects, which shows the store hands back the
      // existing context for equal parameters. An address that fails only on this second call
      // makes the lengths differ.
      LSTContext contexts2[] = getContexts(LSTConstant.NPA_APP_ID);

      assertEquals(contexts.length, contexts2.length);

      for (int i = 0; i < contexts.length; i++)
      {
         // A null message means the RuntimeException thrown on mismatch carries no text.
         assertSame(null, contexts[i], contexts2[i]);
      }

      // and again for os upload only stack
      contexts = getContexts(LSTConstant.OBJECTSTORE_APP_ID);
      contexts2 = getContexts(LSTConstant.OBJECTSTORE_APP_ID);
      assertEquals(contexts.length, contexts2.length);
      for (int i = 0; i < contexts.length; i++)
      {
         assertSame(null, contexts[i], contexts2[i]);
      }
      // Clears the whole store; the assertions below then check that the security contexts went
      // with it.
      LSTContextStore.getInstance().deleteAllLSTContexts();

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

   }

   public void testMultipleSendsNpaXmlNonInterleaved()
   {
      System.out.println("Allow reused contexts: "
            + Parameter.get("lst.negotation.allowSecurityContextReuse", true));

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext[] osLSTContexts = getContexts(LSTConstant.OBJECTSTORE_APP_ID);

      byte[] xmlToSend = null;
      try
      {
         // UTF-8 support is required of every Java platform, so the catch is not reached in
         // practice.
         xmlToSend = OBJECT_STORE_VERSION.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }

      int successCount = transmitToAll(osLSTContexts, xmlToSend);
      System.out.println("testMultipleSendsNpaXmlNonInterleaved(XML): Attempted="
            + osLSTContexts.length + " Succeeded=" + successCount);
      // Object-store contexts are deleted before the NPA contexts are created, so the two sets
      // never exist at the same time.
      deleteAll(osLSTContexts);
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext[] npaLSTContexts = getContexts(LSTConstant.NPA_APP_ID);
      successCount = transmitToAll(npaLSTContexts, Hex.decode(EXTENDED_RDC_QUERY));
      System.out.println("testMultipleSendsNpaXmlNonInterleaved(XML): Attempted="
            + npaLSTContexts.length + " Succeeded=" + successCount);
      deleteAll(npaLSTContexts);
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());
      System.out.println();
   }

   public void testMultipleSendsLpingXmlSerialInterleaved()
   {
      System.out.println("Allow reused contexts: "
            + Parameter.get("lst.negotation.allowSecurityContextReuse", true));

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext[] osLSTContexts = getContexts(LSTConstant.OBJECTSTORE_APP_ID);
      LSTContext[] pingLSTContexts = getContexts(LSTConstant.PING_APP_ID);

      // Pairing by index holds only if the same addresses succeeded in both getContexts calls.
      assertEquals(osLSTContexts.length, pingLSTContexts.length);

      for (int i = 0; i < osLSTContexts.length; i++)
      {

         LSTContext osc = osLSTContexts[i];
         LSTContext pingc = pingLSTContexts[i];

         assertNotSame("contexts are same object", osc, pingc);
         assertNotSame("context parameters are same object", osc.getLSTParameters(), pingc
               .getLSTParameters());

         // The parameters must differ because the application ids differ, even though the address
         // is the same.
         assertFalse("Context parameters are equal -- " + osc.getLSTParameters(), osc
               .getLSTParameters().equals(pingc.getLSTParameters()));

         // With reuse on, getLSTContext gives both contexts the same first id, OS_NPA_APP_ID, and
         // they must then share one security context; with reuse off, they must not.
         if (Parameter.get("lst.negotation.allowSecurityContextReuse", true))
         {
            assertSame("SecurityContext is not shared", osc.getSecurityContext(), pingc
                  .getSecurityContext());
         }
         else
         {
            assertNotSame("SecurityContext is shared", osc.getSecurityContext(), pingc
                  .getSecurityContext());
         }

         byte[] xmlToSend = null;
         try
         {
            xmlToSend = OBJECT_STORE_VERSION.getBytes("UTF-8");
         }
         catch (UnsupportedEncodingException e)
         {
            e.printStackTrace();
         }

         byte[] lpingToSend = Hex.decode(BAD_EXTENDED_RDC_QUERY);

         // Alternates one object-store send and one ping send per round on the same device. There
         // is no catch here, so any failure ends the check whatever failOnError says.
         for (int repeat = 0; repeat < _iterations; repeat++)
         {
            if (repeat % 10 == 0) System.out.print('.');
            transmitData(osLSTContexts[i], xmlToSend);
            transmitData(pingLSTContexts[i], lpingToSend);
         }
      }

      // Deletes both members of each pair so that both stores end up empty.
      for (int i = 0; i < osLSTContexts.length; i++)
      {
         _ctxStore.deleteLSTContext(osLSTContexts[i]);
         _ctxStore.deleteLSTContext(pingLSTContexts[i]);
      }

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());
      System.out.println();
   }

   public void testMultipleSendsLpingXmlNonInterleaved()
   {
      System.out.println("Allow reused contexts: "
            + Parameter.get("lst.negotation.allowSecurityContextReuse", true));
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext[] osLSTContexts = getContexts(LSTConstant.OBJECTSTORE_APP_ID);

      byte[] xmlToSend = null;
      try
      {
         xmlToSend = OBJECT_STORE_VERSION.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }

      // The success count is ignored here; only exceptions stop this check.
      transmitToAll(osLSTContexts, xmlToSend);

      deleteAll(osLSTContexts);

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());
      LSTContext[] pingLSTContexts = getContexts(LSTConstant.PING_APP_ID);

      transmitToAll(pingLSTContexts, Hex.decode(EXTENDED_RDC_QUERY));

      deleteAll(pingLSTContexts);

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());
      System.out.println();
   }

   /**
    * Deletes through the store rather than the context, so the store size assertions reflect the
    * deletions.
    */
   private void deleteAll(LSTContext[] lstContexts)
   {
      for (int i = 0; i < lstContexts.length; i++)
      {
         _ctxStore.deleteLSTContext(lstContexts[i]);
      }
   }

   /**
    * Sends the data to every context the configured number of times.
    * 
    * @param lstContexts
    * @param data 
    * @return the number of successful sends
    */
   private int transmitToAll(LSTContext[] lstContexts, byte[] data)
   {
      // Counts completed rounds, not contexts. For example, with 3 contexts, 5 iterations and
      // failOnError false, if the second context fails on its third round the count is 5 + 2 + 5 =
      // 12.
      int successCount = 0;
      for (int j = 0; j < lstContexts.length; j++)
      {
         LSTContext context = lstContexts[j];
         for (int repeat = 0; repeat < _iterations; repeat++)
         {
            try
            {
               // Prints a progress dot on rounds 0, 10, 20 and so on.
               if (repeat % 10 == 0) System.out.print('.');
               transmitData(context, data);
               successCount++;
            }
            catch (RuntimeException ex)
            {
               if (FAIL_ON_EXCEPTION)
               {
                  throw ex;
               }
               System.out.print("Failed on " + context.getLSTParameters().getRemoteAddress());

               // Drops the rest of this context's rounds and moves on to the next context.
               break;
            }
         }
      }

      return successCount;
   }

   public void testMultipleSendsNpaSerialInterleaved()
   {
      System.out.println("Allow reused contexts: "
            + Parameter.get("lst.negotation.allowSecurityContextReuse", true));

      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());

      LSTContext[] npaLSTContexts = getContexts(LSTConstant.NPA_APP_ID);
      LSTContext[] osLSTContexts = getContexts(LSTConstant.OBJECTSTORE_APP_ID);

      assertEquals(npaLSTContexts.length, osLSTContexts.length);

      // Counts only pairs that completed every round; a pair that fails partway adds nothing.
      int succeeds = 0;
      for (int i = 0; i < npaLSTContexts.length; i++)
      {
         try
         {
            LSTContext npac = npaLSTContexts[i];
            LSTContext osc = osLSTContexts[i];

            assertNotSame("contexts are same object", npac, osc);
            assertNotSame("context parameters are same object", npac.getLSTParameters(), osc
                  .getLSTParameters());

            assertFalse("Context parameters are equal -- " + npac.getLSTParameters(), npac
                  .getLSTParameters().equals(osc.getLSTParameters()));

            // Decoded again for each pair, so every pair gets its own byte array.
            byte[] npaToSend = Hex.decode(EXTENDED_RDC_QUERY);

            byte[] xmlToSend = null;
            try
            {
               xmlToSend = OBJECT_STORE_VERSION.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
               e.printStackTrace();
            }

            for (int repeat = 0; repeat < _iterations; repeat++)
            {
               if (repeat % 10 == 0) System.out.print('.');
               transmitData(npaLSTContexts[i], npaToSend);
               transmitData(osLSTContexts[i], xmlToSend);
            }
            succeeds++;
         }
         catch (RuntimeException ex)
         {
            if (FAIL_ON_EXCEPTION)
            {
               throw ex;
            }
            System.out.println("Failed on " + npaLSTContexts[i].getLSTParameters().getRemoteAddress());
         }
      }

      // Deletion runs even after failures, provided failOnError is false.
      for (int i = 0; i < npaLSTContexts.length; i++)
      {
         _ctxStore.deleteLSTContext(npaLSTContexts[i]);
         _ctxStore.deleteLSTContext(osLSTContexts[i]);
      }

      System.out.println("testMultipleSendsNpaSerialInterleaved: Attempted=" + npaLSTContexts.length
            + " Succeeded=" + succeeds);
      assertEquals(0, _ctxStore.getLstContextStoreMapSize());
      assertEquals(0, _securityCtxStore.getSecurityContextStoreMapSize());
      System.out.println();
   }

   /**
    * Each of these helpers throws an unchecked RuntimeException, so a failed assertion unwinds
    * through the catch blocks of its callers.
    */
   private void assertSame(String message, Object a, Object b)
   {
      if (a != b)
      {
         throw new RuntimeException(message);
      }
   }

   private void assertFalse(String message, boolean b)
   {
      if (b)
      {
         throw new RuntimeException(message);
      }
   }

   private void assertNotSame(String message, Object a, Object b)
   {
      if (a == b)
      {
         throw new RuntimeException(message);
      }
   }

   private LSTContext getContext(String address, int appId)
   {
      return getLSTContext(address, appId);
   }

   /**
    * Open a context to all printers
    */
   private LSTContext[] getContexts(int appId)
   {
      // Builds contexts in address order, leaving out skipped addresses. An address whose
      // negotiation throws is added to the skip set and left out of this call and every later
      // call.
      List<LSTContext> lm = new LinkedList<LSTContext>();
      for (int i = 0; i < _targetAddresses.length; i++)
      {
         if (!_skipSet.contains(_targetAddresses[i]))
         {
            try
            {
               LSTContext context = getContext(_targetAddresses[i], appId);
               lm.add(context);

            }
            catch (RuntimeException rex)
            {
               System.err.println("Negotiation exception: " + _targetAddresses[i]);
               _skipSet.add(_targetAddresses[i]);
            }
         }
      }

      System.out.println("\tNumber of Contexts: " + lm.size());
      return lm.toArray(new LSTContext[0]);
   }

   /**
    * This instantiates the LSTContext.
    */
   private LSTContext getLSTContext(final String remoteAddress, final int ha_application)
   {


      // These checks run only when assertions are enabled with -ea.
      assert remoteAddress != null;
      assert ha_application >= 0;

      LSTContext lstContext = null;

      try
      {
         int ppaId = ha_application;
         // Read on every call with default true. When set, every application id shares the same
         // first id, which is what lets contexts to one address share a security context.
         if (Parameter.get("lst.negotation.allowSecurityContextReuse", true))
         {
            ppaId = LSTConstant.OS_NPA_APP_ID;
         }
         final LSTParameters lstParameters = new LSTParameters(ppaId, ha_application,
               2, 2, remoteAddress);
         lstParameters.setAccessControlParameters(LSTConstant.ADMIN_NAME, "PASSWORD_PLACEHOLDER");
         // Creating or reusing the context goes through the store, which is why
         // testMultipleContextGets sees identical objects.
         lstContext = LSTContextStore.getInstance().createLSTContext(lstParameters);

         assert lstContext != null;
      }
      catch (final Exception e)
      {
         // Wraps any exception, including checked ones, so getContexts can catch it as a
         // RuntimeException and skip the address.
         throw new RuntimeException("error getting context to " + remoteAddress, e);
      }

      return lstContext;
   }

   /**
    * Sends data and validates that data picked up is not null.
    * 
    * @param lstContext The LSTContext of the device to which data is to be sent
    */
   private void transmitData(final LSTContext lstContext, byte sendMsg[])
   {

      try
      {
         DeficientProtocolWrappedMessage sdata = new DeficientProtocolWrappedMessage();
         sdata.setData(sendMsg);
         // Value 255, which fits in a short; the reply must carry the same id.
         short requestId = 0xff;
         sdata.setRequestId(requestId);
         LSTService.getInstance().send(sdata.getSendData(), lstContext);
         // This receive takes no context, so the reply is tied to this send only by the request id
         // check below; a null packet counts as a failure.
         final PacketData rcvMsg = LSTService.getInstance().receive(5000);

         if (rcvMsg == null)
         {
            fail("No data received");
         }

         final byte[] rcvData = rcvMsg.getData();
         byte[] response = null;

         DeficientProtocolWrappedMessage receive = new DeficientProtocolWrappedMessage();
         receive.setReceiveData(rcvData);
         // The short values are widened to int, so both sides compare as 255.
         assertEquals(requestId, receive.getRequestId());
         response = receive.getData();
         if (response == null)
         {
            fail("did not get response");
            throw new RuntimeException("No response!");
         }

         // record the response has of the first response
         if (!RESPONSE_HASHES.containsKey(lstContext))
         {
            RESPONSE_HASHES.put(lstContext, Arrays.hashCode(response));
         }
         // or check that it matches the first one.
         else
         {
            assertEquals(RESPONSE_HASHES.get(lstContext).intValue(), Arrays.hashCode(response));
         }
      }
      catch (final Exception e)
      {
         // Also wraps the RuntimeExceptions thrown by the checks above, so callers always see a
         // RuntimeException whose cause is the real failure.
         throw new RuntimeException("Error sending echo command ", e);
      }

   }

   private void fail(String string)
   {
      throw new RuntimeException(string);
   }

   /**
    * Used with counts and request ids; the message shows the expected value first.
    */
   private void assertEquals(int requestId, int requestId2)
   {
      if (requestId != requestId2)
      {
         throw new RuntimeException("Expected " + requestId + " but got " + requestId2);
      }

   }

   private void assertTrue(boolean b)
   {
      if (!b) throw new RuntimeException("Failed");
   }

   /**
    * Read the input stream as a list of strings.
    * 
    * @param is
    * @return the list of strings
    */
   private static List<String> slurpInputStream(InputStream is)
   {
      // Any read error is swallowed, and the lines read before it are still returned.
      List<String> out = new LinkedList<String>();
      BufferedReader br = null;
      try
      {
         // Uses the platform default charset; closing the reader afterwards also closes the stream
         // passed in, here System.in.
         br = new BufferedReader(new InputStreamReader(is));
         String line = null;
         while ((line = br.readLine()) != null)
         {
            out.add(line);
         }
      }
      catch (Exception e)
      {
      }
      finally
      {
         if (br != null)
         {
            try
            {
               br.close();
            }
            catch (IOException e)
            {
               e.printStackTrace();
            }
         }
      }

      return out;
   }
}
