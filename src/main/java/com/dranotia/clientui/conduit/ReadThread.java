/*
 * Drains an input stream on a daemon thread, reading byte by byte until end of stream and printing
 * any exception to standard error.
 */
package com.dranotia.clientui.conduit;

import java.io.InputStream;

class ReadThread extends Thread {

   private InputStream in;
   
   public ReadThread( InputStream in ) {
      this.setDaemon(true);
      this.in = in;
   }
   
   public void run( ) {
      try {
         String inStr="";
         int ch;
         
         while( ( ch = in.read() ) != -1 ) {
            inStr += (char)ch;
         }
      } catch ( Exception e ) {
         e.printStackTrace( System.err );
      }
   }
}
