/*
 * Shows a busy hourglass, an error light, the latest filtered message and the server security
 * level in one status row, while passing method calls, rule calls, data reads and data writes
 * through to the wrapped conduit. Each forwarded request raises a shared outstanding-call count
 * and wraps the caller's listener so the count falls when the reply arrives; the hourglass appears
 * when the count reaches one and hides when it returns to zero. A message is shown only when it is
 * at least as severe as both the user's message-level setting and the message already on screen,
 * and a ten-second timer then clears the text and light. At startup the bar reads the user's
 * persistent-data object and the security policy, then observes both for changes.
 */
package com.dranotia.clientui.messages;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.EventListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.MethodListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.OutputConduitAdapter;
import com.dranotia.clientui.OutputConduitException;
import com.dranotia.clientui.RemoveObserverAdapter;
import com.dranotia.clientui.RuleException;
import com.dranotia.clientui.RuleListener;
import com.dranotia.clientui.SetDataException;
import com.dranotia.clientui.SetDataListener;
import com.dranotia.util.ImageLoader;
import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import core.Element;
import core.ListElem;
import core.NotSupportedException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class StatusBar extends OutputConduitAdapter
   implements MVEventListener, EventListener
{
   //////////
   // Icons
   //////////
   static ImageIcon BUSY_ICON;
   static ImageIcon ERROR_LIGHT;

   /**
    * If either image fails to load, the error is only printed and that field stays null, so the
    * labels below are built with no icon.
    */
   static
   {
      try
      {
         BUSY_ICON = new ImageIcon( ImageLoader.getImage( "/graphics/hourglass.gif" ) );
         ERROR_LIGHT = new ImageIcon( ImageLoader.getImage( "/graphics/errorlight.gif" ) );
      }
      catch( IOException error )
      {
         System.err.println( "Error loading StatusBar images: " + error.getMessage() );
      }
   }

   /**
    * Milliseconds a message stays on screen before the timer clears it and resets the severity
    * gate.
    */
   static final int TIMEOUT = 10000;
   public LabelResource _labels = LabelResourceManager.getLabelResource( "Label" );
   JLabel _busy = new JLabel( BUSY_ICON );
   JLabel _message = new JLabel( "  " );
   JLabel _securityMsg = new JLabel( " " );
   JLabel _light = new JLabel( ERROR_LIGHT );
   Timer _timer;


   /**
    * Level of the message now on screen, or 7 when none; a new message must have a level no higher
    * than this, so a less severe message cannot replace a more severe one until the timer resets
    * it.
    */
   int _detailLevel = 7;
   /**
    * Requests sent but not yet answered, plus EVENT_BUSY minus EVENT_NOTBUSY events; this count
    * drives the hourglass.
    */
   int _outstandingCalls = 0;

   /**
    * Object id of the user's persistent data, set by the startup runnable and used to observe, and
    * later stop observing, the message-level setting.
    */
   String _persistentData;
   /**
    * Highest message level shown, derived in event from the user's setting; it stays 8 until that
    * setting arrives.
    */
   int _maximumLevel = 8;

   public StatusBar( OutputConduit conduit )
   {
      super( conduit );
      setLayout( new GridBagLayout() );
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.gridy = 0;
      c.weighty = 1;

      JPanel busyPanel = new JPanel();
      busyPanel.setLayout( new BorderLayout() );
      busyPanel.setBorder( BorderFactory.createCompoundBorder(
         BorderFactory.createLoweredBevelBorder(),
         BorderFactory.createEmptyBorder( 1, 3, 1, 3 )
      ) );
      busyPanel.add( _busy, BorderLayout.CENTER );
      // Fixing the preferred size while the hourglass is still visible keeps the cell the same
      // width after the icon is hidden.
      busyPanel.setPreferredSize( busyPanel.getPreferredSize() );
      _busy.setVisible( false );

      c.gridx = 0;
      c.weightx = 0;
      add( busyPanel, c );

      JPanel lightPanel = new JPanel();
      lightPanel.setLayout( new BorderLayout() );
      lightPanel.setBorder( BorderFactory.createCompoundBorder(
         BorderFactory.createLoweredBevelBorder(),
         BorderFactory.createEmptyBorder( 1, 3, 1, 3 )
      ) );
      _light.setToolTipText( LabelResourceManager.getLabelResource("Label").getString( "ErrorLightMessage" ) );
      lightPanel.setToolTipText( _light.getToolTipText() );
      lightPanel.add( _light, BorderLayout.CENTER );
      lightPanel.setPreferredSize( lightPanel.getPreferredSize() );
      _light.setVisible( false );

      c.gridx++;
      add( lightPanel, c );

      // Fires once, TIMEOUT ms after the latest shown message, clearing the text and light and
      // reopening the gate to any level up to 7.
      _timer = new Timer( TIMEOUT, new ActionListener()
         {
            public void actionPerformed( ActionEvent event )
            {
               _message.setText( "  " );
               _message.revalidate();
               _message.repaint();

               _detailLevel = 7;
               _light.setVisible( false );
            }
         }
      );
      _timer.setRepeats( false );

      _message.setBorder( BorderFactory.createCompoundBorder(
         BorderFactory.createLoweredBevelBorder(),
         BorderFactory.createEmptyBorder( 1, 3, 1, 3 )
      ) );
      c.gridx++;
      c.weightx = 1;
      add( _message, c );

      _securityMsg.setBorder( BorderFactory.createCompoundBorder(
         BorderFactory.createLoweredBevelBorder(),
         BorderFactory.createEmptyBorder( 1, 3, 1, 3 )
      ) );

      c.gridx++;
      c.weightx = 0.5;
      add( _securityMsg, c );

      // A conduit failure at any step abandons the remaining steps, so _persistentData may stay
      // null and the observers may not be registered.
      post( new Runnable()
         {
            public void run()
            {
               try
               {
                  _persistentData = callRule("GetPersistentData",
                     (new ListElem()).add("user")).stringValue();
                  callRule("GetPersistentData",
                     (new ListElem()).add("global")).stringValue();
                  String policy = callMethod( "securityPolicyManager",
                     "getCurrentPolicy" ).stringValue();
                  _securityMsg.setText( _labels.getString( "ServerSecurity" ) +
                     " " + _labels.getString( "SecurityLevel." + policy ) );

                  addObserver( _persistentData,
                      "MarkVision.PersonalSettings.MessageLevel", StatusBar.this );
                  addObserver( "securityPolicyManager", "policyChanged", StatusBar.this );

                  // Feeds the current message-level value through event, as an observer
                  // notification would, so _maximumLevel is set before any change arrives.
                  event( _persistentData,
                      "MarkVision.PersonalSettings.MessageLevel",
                      callMethod( _persistentData, "getData",
                          (new ListElem()).add( "MarkVision" 
                          ).add( "PersonalSettings.MessageLevel" ) ) );
               }
               catch( OutputConduitException noop ) { }
            }
         }
      );
   }

   /**
    * Raises the busy count, then forwards with a listener that lowers it before handing the result
    * or failure to the caller's listener.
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
            public void ruleSucceeded( String name, ListElem args, Element result )
            {
               finishCall();
               listener.ruleSucceeded( name, args, result );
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
    * Handles both observed events. An integer payload is taken as the message level, so a setting
    * of 3 gives _maximumLevel 4 + 3 - 1 = 6. If intValue throws NotSupportedException and the
    * event is policyChanged, the payload's policyName child updates the security text.
    */
   public void event( String objectID, String eventID, Element eventData )
   {
      try
      {
         _maximumLevel = 4 + eventData.intValue() - 1;
      }
      catch( NotSupportedException badType )
      {
         if( eventID.equals( "policyChanged" ) )
            _securityMsg.setText( _labels.getString( "ServerSecurity" ) +
               " " + _labels.getString( "SecurityLevel." +
               eventData.getChild( "policyName" ).stringValue() ) );
      }
   }

   public boolean eventOccurred( Object source, final Object param, 
         final int event )
   {
      switch( event )
      {
         // message levels
         case MVEventListener.EVENT_SEVEREMESSAGE:
         case MVEventListener.EVENT_ERRORMESSAGE:
         case MVEventListener.EVENT_WARNINGMESSAGE:
         case MVEventListener.EVENT_STATUSMESSAGE:
         case MVEventListener.EVENT_DETAILMESSAGE:
            // Three gates: the user's maximum, the fixed cap of 7 and the level now on screen. For
            // example, with _maximumLevel 6 and a level-5 message showing, a level-6 event is
            // dropped and a level-4 one replaces it.
            if( event <= _maximumLevel && event <= 7 &&
                event <= _detailLevel )
            {
               // Updated at once, before the display runnable runs, so a later event in the same
               // burst is checked against this one.
               _detailLevel = event;
               SwingUtilities.invokeLater( new Runnable()
                  {
                     public void run()
                     {
                        _message.setText( (String)param );
                        // Levels 5 and below are drawn in red and turn on the error light; other
                        // levels use the look-and-feel label colour.
                        _message.setForeground( event <= 5 ?
                           Color.red : UIManager.getColor("Label.foreground") );
                        _message.revalidate();
                        _message.repaint();
                        if( event <= 5 )
                           _light.setVisible( true );
                        // Restarting rather than starting makes the clear happen TIMEOUT ms after
                        // the latest message, not the first.
                        _timer.restart();
                     }
                  }
               );
            }
         	break;
         
         // Busy events share the request count, so the hourglass stays up until both the events
         // and the requests are balanced.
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
    * One request can be answered in several updates, so the listener counts down the items still
    * expected and ends the call only when the count reaches zero. For example, 3 params answered
    * by an update with 2 entries and then a failure for 1 finish after the failure.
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
    * Hides the hourglass only when the count falls to exactly zero; the change is queued with
    * invokeLater so the label is touched on the Swing event thread whichever thread reports the
    * reply.
    */
   protected void finishCall()
   {
      _outstandingCalls--;

      if( _outstandingCalls == 0 )
         SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _busy.setVisible( false );
                  _busy.revalidate();
                  _busy.repaint();
               }
            }
         );
   }

   /**
    * Shows the hourglass only on the step from no outstanding calls to one, so overlapping
    * requests queue a single repaint.
    */
   protected void startCall()
   {
      _outstandingCalls++;

      if( _outstandingCalls == 1 )
         SwingUtilities.invokeLater( new Runnable()
            {
               public void run()
               {
                  _busy.setVisible( true );
                  _busy.revalidate();
                  _busy.repaint();
               }
            }
         );
   }

   /**
    * Stops observing the message-level setting before the adapter shuts down; a
    * NullPointerException from that step is ignored so the shutdown still proceeds.
    */
   public void shutDown()
   {
      try
      {
         removeObserver(_persistentData,
            "MarkVision.PersonalSettings.MessageLevel", this,
            new RemoveObserverAdapter());
      }
      catch (NullPointerException npe){}

      super.shutDown();
   }
}
