/*
 * Swing action whose display properties come from a label resource bundle keyed by a single
 * look-up key. Construction calls fillInTheBlanks, which appends a suffix such as ToolTip or
 * Mnemonic to the key, fetches each string through performLookUp and hands it to the matching
 * setter. A missing resource yields null rather than an exception, and each setter stores its
 * value with putValue under the standard Action key. actionPerformed does nothing but trace, so a
 * subclass has to override it for the action to do any work.
 */
package com.dranotia.markvision.widget;

import com.dranotia.util.LabelResourceManager;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MVPAction extends AbstractAction
{
   private static final Log LOG = LogFactory.getLog( MVPAction.class );

   private static final String MNEMONIC_KEY_SUFFIX = "Mnemonic";

   private static final String ACCELERATOR_KEY_SUFFIX = "Accelerator";

   private static final String TOOLTIP_KEY_SUFFIX = "ToolTip";

   private static final String ACCESSIBLE_NAME_KEY_SUFFIX = "AccessibleName";

   private static final String ACCESSIBLE_DESCRIPTION_KEY_SUFFIX = "AccessibleDescription";

   /**
    * Suffixes that performLookUp accepts under its assertion; the empty string selects the bare
    * key, which supplies the action name.
    */
   private static final Collection VALID_LOOK_UP_TYPES = Arrays.asList( new Object[] { "", MNEMONIC_KEY_SUFFIX, ACCELERATOR_KEY_SUFFIX,
         TOOLTIP_KEY_SUFFIX, ACCESSIBLE_DESCRIPTION_KEY_SUFFIX, ACCESSIBLE_NAME_KEY_SUFFIX } );

   public MVPAction( String accessibleLookUpKey )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPAction(accessibleLookUpKey = " + accessibleLookUpKey + ") - start" );
      }

      fillInTheBlanks( accessibleLookUpKey );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPAction() - end" );
      }
   }

   public MVPAction( String accessibleLookUpKey, Icon icon )
   {
      // Runs the full resource lookup first, then stores the icon, which the lookup never sets.
      this( accessibleLookUpKey );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPAction(accessibleLookUpKey = " + accessibleLookUpKey + ", icon = " + icon + ") - start" );
      }

      setIcon( icon );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPAction() - end" );
      }
   }

   public void setName( String name )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setName(name = " + name + ") - start" );
      }

      putValue( AbstractAction.NAME, name );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setName() - end" );
      }
   }

   public void setIcon( Icon icon )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setIcon(icon = " + icon + ") - start" );
      }

      putValue( AbstractAction.SMALL_ICON, icon );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setIcon() - end" );
      }
   }

   public void setToolTip( String toolTip )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setToolTip(toolTip = " + toolTip + ") - start" );
      }

      // Tool tip and short description are one property here; Swing buttons bound to an action
      // show SHORT_DESCRIPTION as their tool tip.
      setShortDescription( toolTip );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setToolTip() - end" );
      }
   }

   public void setShortDescription( String shortDescription )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setShortDescription(shortDescription = " + shortDescription + ") - start" );
      }

      putValue( AbstractAction.SHORT_DESCRIPTION, shortDescription );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setShortDescription() - end" );
      }
   }

   public void setLongDescription( String longDescription )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setLongDescription(longDescription = " + longDescription + ") - start" );
      }

      putValue( AbstractAction.LONG_DESCRIPTION, longDescription );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setLongDescription() - end" );
      }
   }

   public void setAccelerator( String accelerator )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setAccelerator(accelerator = " + accelerator + ") - start" );
      }

      // KeyStroke.getKeyStroke(String) returns null for a null or badly formed string, so a
      // missing or unparseable Accelerator resource leaves ACCELERATOR_KEY null instead of
      // throwing.
      putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke( accelerator ) );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setAccelerator() - end" );
      }
   }

   public void setMnemonic( String mnemonic )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setMnemonic(mnemonic = " + mnemonic + ") - start" );
      }

      // A null or empty value, such as a missing Mnemonic resource, leaves any existing mnemonic
      // untouched rather than clearing it.
      if ( ( mnemonic != null ) && ( mnemonic.length() != 0 ) )
      {
         if ( LOG.isDebugEnabled() )
         {
            LOG.debug( "Setting mnemonic: " + mnemonic );
         }

         // Only the first character counts, stored as its char code: a resource value of "O" gives
         // 79.
         putValue( AbstractAction.MNEMONIC_KEY, new Integer( (int) mnemonic.charAt( 0 ) ) );
      }

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setMnemonic() - end" );
      }
   }

   public void setMnemonic( int mnemonic )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setMnemonic(mnemonic = " + mnemonic + ") - start" );
      }

      putValue( AbstractAction.MNEMONIC_KEY, new Integer( mnemonic ) );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setMnemonic() - end" );
      }
   }

   public void actionPerformed( ActionEvent ae )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "actionPerformed(ae = " + ae + ") - [empty]" );
      }
   }

   private void fillInTheBlanks( String accessibleLookUpKey )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "fillInTheBlanks() - start" );
      }

      // The raw key is kept as an action property under the name accessibleLookUpKey, so holders
      // of the action can read back which key filled it.
      putValue( "accessibleLookUpKey", accessibleLookUpKey );

      // The name comes from the bare key. Each following call reads the key plus its suffix; for
      // example, key fileOpen reads fileOpenAccelerator, then fileOpenMnemonic, and so on.
      setName( performLookUp( accessibleLookUpKey, "" ) );

      setAccelerator( performLookUp( accessibleLookUpKey, ACCELERATOR_KEY_SUFFIX ) );

      setMnemonic( performLookUp( accessibleLookUpKey, MNEMONIC_KEY_SUFFIX ) );

      setToolTip( performLookUp( accessibleLookUpKey, TOOLTIP_KEY_SUFFIX ) );

      setLongDescription( performLookUp( accessibleLookUpKey, ACCESSIBLE_DESCRIPTION_KEY_SUFFIX ) );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "fillInTheBlanks() - end" );
      }
   }

   /**
    * Returns the trimmed value of resource id+type from the "Label" bundle, or null when
    * LabelResourceManager reports the key missing with MissingResourceException.
    */
   String performLookUp( String id, String type )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "performLookUp(id = " + id + ", type = " + type + ") - start" );
      }

      // These checks run only when assertions are enabled with -ea. Without that flag, a null id
      // reaches the concatenation as the text "null", giving keys such as "nullToolTip".
      assert( id != null );
      assert( VALID_LOOK_UP_TYPES.contains( type ) );

      String retValue = null;

      try
      {
         // trim strips surrounding whitespace from the stored value, so " Open " becomes "Open".
         retValue = LabelResourceManager.getLabelResource( "Label" ).getStringWithException( id + type ).trim();
      }
      catch ( MissingResourceException mre )
      {
         if ( LOG.isWarnEnabled() )
         {
            // Logged at warn level and swallowed, so retValue stays null and the caller's setter
            // receives null.
            LOG.warn( "performLookUp(id = " + id + ", type = " + type + "); key does not exist" );
         }
      }

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "performLookUp() - end - return value = " + retValue );
      }

      return retValue;
   }
}
