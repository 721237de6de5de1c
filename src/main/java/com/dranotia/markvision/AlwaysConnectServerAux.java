/*
 * Shows a checkbox option whose label names the server host stored in the local multi-server login
 * dialog settings, and keeps its selection in step with the stored isCheckBoxSelected flag. The
 * constructor asks the local conduit for that settings element and registers this object as the
 * listener, so the values arrive later through dataUpdate. dataUpdate caches the element in
 * _loginSettings and posts the label and selection changes to the Swing event thread. synchronize
 * writes the current selection into that same cached element and sends it back, but only once the
 * element has arrived.
 */
package com.dranotia.markvision;

import com.dranotia.clientui.DataListener;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;
import com.dranotia.clientui.SynchronizationListener;
import com.dranotia.clientui.TrueFalseAux;
import com.dranotia.clientui.conduit.LocalConduit;

import core.BooleanElem;
import core.Element;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class AlwaysConnectServerAux extends TrueFalseAux
                                    implements DataListener 
{
   private LocalConduit _localConduit;
   private Element _loginSettings;

   public AlwaysConnectServerAux(OutputConduit outputConduit) 
   {
      super(outputConduit, "user", "AlwaysConnectServer", "LocalSettings.MultiServerLoginDialog",
         false);
      _localConduit = LocalConduit.getInstance();
      _localConduit.getData(
         new Vector(Collections.singletonList("LocalSettings.MultiServerLoginDialog")), this);
   }

   /**
    * A failed request is ignored; _loginSettings then stays null, so synchronize writes nothing.
    */
   public void dataRequestFailed(GetDataException e)
   {
   }

   public void dataUpdate(Hashtable data)
   {
      _loginSettings = (Element) data.get("LocalSettings.MultiServerLoginDialog");

      if (_loginSettings.hasChild("hostname"))
      {
         final String serverName = _loginSettings.getChild("hostname").stringValue();
         // MessageFormat fills the format's {0} placeholder with the host name.
         final String formatString = _labels.getString("AlwaysConnectServerX");

         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {

               setTextLiteral(MessageFormat.format(formatString, serverName));

               // Settings without the flag show the box unselected.
               boolean checkboxSelected = false;

               if (_loginSettings.hasChild("isCheckBoxSelected"))
               {
                  checkboxSelected = _loginSettings.getChild("isCheckBoxSelected").booleanValue();
               }

               setSelected(checkboxSelected);

               invalidate();
               repaint();
            }
         });
      }
      else
      {
         // With no stored host name the box is cleared and the label text is left as it was.
         SwingUtilities.invokeLater(new Runnable()
         {
            public void run()
            {
               setSelected(false);

               invalidate();
               repaint();
            }
         });
      }
   }

   public void synchronize(SynchronizationListener listener)
   {
      // Nothing is written when the user changed nothing or the settings have not yet loaded.
      if (isChanged() && _loginSettings != null)
      {
         // This changes the cached element itself, which is the object sent in the next step.
         _loginSettings.addChild("isCheckBoxSelected", BooleanElem.valueOf(isSelected()));

         Map data = Collections.singletonMap(
            "LocalSettings.MultiServerLoginDialog", _loginSettings);

         // The result of the write is not checked here.
         _localConduit.setData(
            new Hashtable(data), new SetDataAdapter());
         setSelected(isSelected());

         eventOccurred(this, new String(), MVEventListener.EVENT_CLEAN);
      }
      // The listener is told of success in every case, including when nothing was written.
      listener.synchronizationSucceeded(this);
   }
}
