/*
 * JTree subclass that adds a double-click action and a context menu. Every constructor path ends
 * in one call to initialize, which sets up three handlers. A mouse listener fires the double-click
 * action, a Shift+F10 key binding opens the menu at the tree's centre, and a second mouse listener
 * opens the menu at the clicked row on the platform's popup trigger. Both the action and the menu
 * are read from fields when an event arrives, so the setters can install or replace them after
 * construction; a null or empty menu suppresses the popup.
 */
package com.dranotia.markvision.widget;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MVPTree extends JTree
{
   private static final Log LOG = LogFactory.getLog( MVPTree.class );

   /**
    * Fired on a double click that is not a popup trigger; while null, double clicks do nothing
    * beyond JTree's default handling.
    */
   private Action _doubleClickAction;

   /**
    * Shown by the popup trigger or Shift+F10, but only when non-null and holding at least one
    * component.
    */
   private JPopupMenu _contextMenu;

   public MVPTree()
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( Hashtable value )
   {
      super( value );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(value = " + value + ") - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( Object[] value )
   {
      super( value );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(value = " + value + ") - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( TreeModel newModel )
   {
      super( newModel );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(newModel = " + newModel + ") - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( TreeNode root )
   {
      // No initialize call here, because the two-argument constructor already makes it, so the
      // listeners are registered once.
      this( root, false );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(root = " + root + ") - start" );
      }

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( TreeNode root, boolean asksAllowChildren )
   {
      super( root, asksAllowChildren );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(root = " + root + ", asksAllowChildren = " + asksAllowChildren + ") - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   public MVPTree( Vector value )
   {
      super( value );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree(value = " + value + ") - start" );
      }

      initialize();

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "MVPTree() - end" );
      }
   }

   private void initialize()
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "initialize() - start" );
      }

      // Double-click detector.
      addMouseListener( new MouseAdapter()
      {
         public void mouseReleased( MouseEvent me )
         {
            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "initialize().mouseReleased(me = " + me + ") - start" );
            }

            // First check for double-clicks
            if ( !me.isPopupTrigger() )
            {
               if ( ( me.getClickCount() == 2 ) && ( _doubleClickAction != null ) )
               {
                  // The action receives a null event, so any action installed here must not read
                  // its ActionEvent argument.
                  _doubleClickAction.actionPerformed( null );
               }
            }

            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "initialize().mouseReleased() - end" );
            }
         }
      } );

      // getInputMap() with no argument is the WHEN_FOCUSED map, so Shift+F10 works only while the
      // tree has focus.
      getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_F10, InputEvent.SHIFT_MASK ), "contextMenu" );

      getActionMap().put( "contextMenu", new AbstractAction()
      {
         public void actionPerformed( ActionEvent ae )
         {
            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "actionPerformed(ae = " + ae + ") - start" );
            }

            if ( _contextMenu != null && _contextMenu.getComponentCount() > 0 )
            {
               // With no mouse position, the menu opens at the tree's centre, for example 100,150
               // on a 200 by 300 tree, and the selection is left unchanged.
               _contextMenu.show( MVPTree.this, getWidth() / 2, getHeight() / 2 );
            }

            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "actionPerformed() - end" );
            }
         }
      } );

      addMouseListener( new MouseAdapter()
      {
         public void mousePressed( MouseEvent me )
         {
            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "mousePressed(me = " + me + ") - start" );
            }

            // Whether isPopupTrigger is true on press or on release depends on the platform, so
            // the press goes through the same check as the release.
            mouseReleased( me );

            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "mousePressed() - end" );
            }
         }

         public void mouseReleased( MouseEvent me )
         {
            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "mouseReleased(me = " + me + ") - start" );
            }

            // Only a single click opens the menu, and only while the tree is enabled and the menu
            // holds at least one item.
            if ( me.isPopupTrigger() && ( me.getClickCount() == 1 ) && isEnabled()
                  && _contextMenu != null && _contextMenu.getComponentCount() > 0 )
            {
               int x = me.getX();
               int y = me.getY();

               TreePath path = getPathForLocation( x, y );

               // A click on empty space beside or below the rows opens no menu.
               if ( path == null )
               {
                  if ( LOG.isTraceEnabled() )
                  {
                     LOG.trace( "mouseReleased() - end" );
                  }

                  return;
               }

               // The row under the pointer becomes the sole selection and is scrolled into view
               // before the menu appears beside the pointer.
               setSelectionPath( path );

               scrollPathToVisible( path );

               _contextMenu.show( MVPTree.this, me.getX(), me.getY() );
            }

            if ( LOG.isTraceEnabled() )
            {
               LOG.trace( "mouseReleased() - end" );
            }
         }
      } );

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "initialize() - end" );
      }
   }

   public Action getDoubleClickAction()
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "getDoubleClickAction() - return value = " + _doubleClickAction );
      }

      return _doubleClickAction;
   }

   public void setDoubleClickAction( Action doubleClickAction )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setDoubleClickAction(doubleClickAction = " + doubleClickAction + ") - start" );
      }

      this._doubleClickAction = doubleClickAction;

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setDoubleClickAction() - end" );
      }
   }

   public JPopupMenu getContextMenu()
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "getContextMenu() - return value = " + _contextMenu );
      }

      return _contextMenu;
   }

   public void setContextMenu( JPopupMenu contextMenu )
   {
      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setContextMenu(contextMenu = " + contextMenu + ") - start" );
      }

      this._contextMenu = contextMenu;

      if ( LOG.isTraceEnabled() )
      {
         LOG.trace( "setContextMenu() - end" );
      }
   }

   public boolean isPathEditable( TreePath path )
   {
      // A path count of 1 is the root alone, so the root is never editable, and a null path is
      // answered here without reaching JTree. Other paths fall through to JTree, which returns
      // isEditable().
      if ( path == null || path.getPathCount() == 1 )
      {
         return false;
      }

      return super.isPathEditable( path );
   }
}
