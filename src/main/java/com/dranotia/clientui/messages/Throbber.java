/*
 * Shows a spinning icon while any request through the wrapped conduit is outstanding, and a still
 * icon otherwise. Method calls, rule calls, data reads and data writes are forwarded with wrapped
 * listeners that raise an outstanding-call count on send and lower it on reply. EVENT_BUSY and
 * EVENT_NOTBUSY events move the same count. The icon changes to spinning when the count goes from
 * zero to one and back to still when it returns to zero.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;

import core.Element;
import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class Throbber extends OutputConduitAdapter
   implements MVEventListener
{
   //////////
   // Icons
   //////////
   static ImageIcon FIXED_ICON;
   static ImageIcon ANIMATED_ICON;

   /**
    * If loading fails, the error is only printed and the icons stay null, leaving the label blank.
    */
   static
   {
      try
      {
         FIXED_ICON = new ImageIcon( 
             ImageLoader.getImage( "/graphics/fixedspin.gif" ) );
         ANIMATED_ICON = new ImageIcon( 
             ImageLoader.getImage( "/graphics/spin.gif" ) );
      }
      catch( IOException error )
      {
         System.err.println("Error loading Throbber images: " + 
             error.getMessage() );
      }
   }

   /**
    * Starts still; ANIMATED_ICON is set only while calls are outstanding.
    */
   JLabel _label = new JLabel( FIXED_ICON );
   int _outstandingCalls = 0;

   public Throbber( OutputConduit conduit )
   {
      super( conduit );

      setLayout( new BorderLayout() );
      setBackground( Color.white );
      add( _label, BorderLayout.CENTER );
      // Caps the size at the preferred size, so a containing layout cannot stretch the icon's
      // cell.
      setMaximumSize( getPreferredSize() );
   }

   /**
    * Raises the count, then lowers it in whichever callback answers before passing the outcome to
    * the caller's listener.
    */
   public void callMethod( final String object, final String method,
      final ListElem args, final MethodListener listener )
   {
      startCall();

      super.callMethod( object, method, args, new MethodListener()
         {
            public void methodSucceeded( String object2, String method2,
               ListElem args2, Element result )
            {
               finishCall();
               listener.methodSucceeded( object2, method2, args2, result );
            }

            public void methodFailed( MethodException error )
            {
               finishCall();
               listener.methodFailed( error );
            }
         }
      );
   }

   /**
    * Same count wrapping as callMethod, applied to rule calls.
    */
   public void callRule( final String name, final ListElem args,
      final RuleListener listener )
   {
      startCall();

      super.callRule( name, args, new RuleListener()
         {
            public void ruleSucceeded( String name, ListElem args2,
                Element result )
            {
               finishCall();
               listener.ruleSucceeded( name, args2, result );
            }

            public void ruleFailed( RuleException error )
            {
               finishCall();
               listener.ruleFailed( error );
            }
         }
      );
   }

   /**
    * Other event kinds, messages included, are ignored; true is returned for every event.
    */
   public boolean eventOccurred( Object source, Object param, int event )
   {
      switch( event )
      {
         
         case MVEventListener.EVENT_BUSY:
            startCall();
            break;
         
         case MVEventListener.EVENT_NOTBUSY:
            finishCall();
            break;
      }

      return true;
   }

   /**
    * The listener counts down the items still expected across partial updates and failures, and
    * ends the call only when the count reaches zero. For example, 4 params answered in two updates
    * of 2 entries each finish on the second update.
    */
   public void getData( Vector params, final DataListener listener )
   {
      startCall();

      super.getData( params, new DataListener()
         {
            int _dataItems = params.size();

            public void dataUpdate( Hashtable data )
            {
               _dataItems -= data.size();

               if( _dataItems == 0 )
                  finishCall();

               listener.dataUpdate( data );
            }

            public void dataRequestFailed( GetDataException error )
            {
               _dataItems -= error.getParams().size();

               if( _dataItems == 0 )
                  finishCall();

               listener.dataRequestFailed( error );
            }
         }
      );
   }

   /**
    * Either callback lowers the count once before passing the outcome on.
    */
   public void setData( Hashtable data, final SetDataListener listener )
   {
      startCall();

      super.setData( data, new SetDataListener()
         {
            public void setDataFailed( SetDataException error )
            {
               finishCall();
               listener.setDataFailed( error );
            }

            public void setDataSucceeded( Vector params )
            {
               finishCall();
               listener.setDataSucceeded( params );
            }
         }
      );
   }

   /**
    * The count never drops below zero, so an unmatched NOTBUSY or an extra reply cannot make it
    * negative. Any call that leaves the count at zero queues a reset to the still icon, even if it
    * was already zero.
    */
   protected void finishCall()
   {
      if ( _outstandingCalls > 0 )
         _outstandingCalls--;

      if( _outstandingCalls == 0 )
         SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _label.setIcon( FIXED_ICON );
                  _label.revalidate();
                  _label.repaint();
               }
            }
         );
   }

   /**
    * Switches to the spinning icon only on the step from no outstanding calls to one, on the Swing
    * event thread.
    */
   protected void startCall()
   {
      _outstandingCalls++;

      if( _outstandingCalls == 1 )
         SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _label.setIcon( ANIMATED_ICON );
                  _label.revalidate();
                  _label.repaint();
               }
            }
         );
   }
}
