/*
 * Hands out java.awt.Font objects from one process-wide cache, so equal requests get the same
 * instance back. getFont is the single entry point. It first clears the bold bit when the default
 * locale's language is Japanese, Korean or Chinese. It then walks a three-level map from name to
 * style to size, creating and storing a Font at whichever level is missing. The deriveFont
 * overloads read name, style and size off an existing font, replace the style or add a size
 * offset, and pass the result back through getFont, so derived fonts come from the same cache.
 */
package com.dranotia.markvision.widget;

import java.awt.Font;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FontFactory
{
   private static final Log LOG = LogFactory.getLog( FontFactory.class );

   /**
    * Sole instance; the private constructor leaves getInstance as the only way to reach the
    * factory.
    */
   private static final FontFactory INSTANCE = new FontFactory();

   /**
    * Nested maps name -> style -> size -> Font, with style and size stored as decimal strings from
    * Integer.toString, so style 1 is keyed "1" and size 12 is keyed "12".
    */
   private static final Map cache = new HashMap();

   //  true if the locale language is an DBCS (Double Byte Character Set) language
   private static final boolean DBCS;

   static
   {
      String language = Locale.getDefault().getLanguage();

      // Evaluated once when the class loads, so changing the default locale afterwards does not
      // change the flag.
      DBCS = language.startsWith( "ja" ) || language.startsWith( "ko" ) || language.startsWith( "zh" );
   }

   private FontFactory()
   {
   }

   public static FontFactory getInstance()
   {
      return INSTANCE;
   }

   public Font getFont( String name, int style, int size )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "getFont(name = " + name + ", style = " + style + ", size = " + size + ") - start" );
      }

      Font f = null;

      int oldStyle = style;

      if ( DBCS )
      {
         // Clearing only the BOLD bit keeps ITALIC: style 3 (BOLD|ITALIC) becomes 2, and style 1
         // becomes 0. The cache is keyed on this adjusted style, so plain and bold requests end up
         // sharing one entry.
         style = oldStyle & ~Font.BOLD;

         if ( LOG.isDebugEnabled() && style != oldStyle )
         {
            LOG.debug( "getFont() - Made DBCS Font adjustment: " + style );
         }
      }

      // Three cases follow. An unseen name builds both inner maps, a known name with an unseen
      // style adds a size map, and a known name and style looks up or adds the size.
      Map styles = (Map) cache.get( name );

      if ( styles != null )
      {
         Map sizes = (Map) styles.get( Integer.toString( style ) );

         if ( sizes != null )
         {
            f = (Font) sizes.get( Integer.toString( size ) );

            if ( f == null )
            {
               f = new Font( name, style, size );

               LOG.debug( "getFont() - Font NOT found in cache." );

               sizes.put( Integer.toString( size ), f );
            }
            else
            {
               LOG.debug( "getFont() - Font found in cache." );
            }
         }
         else
         {
            f = new Font( name, style, size );

            LOG.debug( "getFont() - Font NOT found in cache." );

            sizes = new HashMap( 1 );

            sizes.put( Integer.toString( size ), f );

            styles.put( Integer.toString( style ), sizes );
         }
      }
      else
      {
         f = new Font( name, style, size );

         LOG.debug( "getFont() - Font NOT found in cache." );

         Map sizes = new HashMap( 1 );

         sizes.put( Integer.toString( size ), f );

         styles = new HashMap( 1 );

         styles.put( Integer.toString( style ), sizes );

         cache.put( name, styles );
      }

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "getFont() - end - return value = " + f );
      }

      return f;
   }

   public Font deriveFont( Font originalFont, int newStyle )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "deriveFont(originalFont = " + originalFont + ", style = " + newStyle + ") - start" );
      }

      // The new style still passes through getFont's DBCS adjustment, so asking for BOLD under
      // such a locale returns a non-bold font.
      Font returnFont = getFont( originalFont.getName(), newStyle, originalFont.getSize() );

      LOG.trace( "deriveFont() - end" );

      return returnFont;
   }

   public Font deriveFont( Font originalFont, float relativeSize )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "deriveFont(originalFont = " + originalFont + ", relativeSize = " + relativeSize + ") - start" );
      }

      // The int cast truncates the sum. Size 12 with relativeSize 1.5 gives 13.5, requested as 13;
      // with -1.5 it gives 10.5, requested as 10.
      Font returnFont = getFont( originalFont.getName(), originalFont.getStyle(), (int) ( originalFont.getSize() + relativeSize ) );

      LOG.trace( "deriveFont() - end" );

      return returnFont;
   }

   public Font deriveFont( Font originalFont, int newStyle, float relativeSize )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "deriveFont(originalFont = " + originalFont + ", style = " + newStyle + ", relativeSize = " + relativeSize + ") - start" );
      }

      // Same truncation as the size-only overload, combined with a replaced style that getFont may
      // still strip of BOLD.
      Font returnFont = getFont( originalFont.getName(), newStyle, (int) ( originalFont.getSize() + relativeSize ) );

      LOG.trace( "deriveFont() - end" );

      return returnFont;
   }
}
