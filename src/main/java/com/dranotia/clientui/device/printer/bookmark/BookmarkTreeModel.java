/*
 * Holds the bookmark tree as a Swing tree model and caps how many nodes it may hold. The cap is
 * read once from the maxBookmarkItems system property and defaults to 250. The size check counts
 * every node below the root but not the root itself, and it runs both in the constructor and
 * whenever a root is set through setRootHonoringSizeRestriction. When a tree cell is edited, the
 * new text is written back into the name of the node's BookmarkItem. The name helpers search only
 * the direct children of the given parent and match the user object's toString exactly, so the
 * match is case-sensitive.
 */
package com.dranotia.clientui.device.printer.bookmark;

import java.awt.Toolkit;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BookmarkTreeModel extends DefaultTreeModel
{

    private static final Log LOG = LogFactory.getLog(BookmarkTreeModel.class);
    
    private static final String DEFAULT_BOOKMARK_ITEM_LIMIT = "250";
    /**
     * A non-numeric property value makes Integer.parseInt throw while the class is being
     * initialized, so the class fails to load.
     */
    private static final int BOOKMARK_ITEM_LIMIT = Integer.parseInt(System.getProperty("maxBookmarkItems", DEFAULT_BOOKMARK_ITEM_LIMIT));

    /**
     * Swing calls this after a cell edit; each node must be a DefaultMutableTreeNode holding a
     * BookmarkItem, and newValue must be a String, or the casts throw ClassCastException.
     */
    public void valueForPathChanged(TreePath path, Object newValue)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("valueForPathChanged(path = " + path + ", newValue = " + newValue + ") - start");
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

        BookmarkItem item = (BookmarkItem)node.getUserObject();

        item.setName((String)newValue);

        // Tell the model to fire an event here or it will not refresh.
        nodeChanged(node);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("valueForPathChanged() - end");
        }
    }

    /**
     * Rejects the new root only when its descendant count is strictly greater than the limit, and
     * then leaves the previous root in place. With the default of 250, a tree with exactly 250
     * nodes below the root is accepted.
     */
    public void setRootHonoringSizeRestriction(TreeNode newRoot) throws ExceededSizeLimitException
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("setRootHonoringSizeRestriction(root = " + newRoot + ") - start");
        }

        if (countAllNodes(newRoot) > getMaxSize())
        {
            throw new ExceededSizeLimitException();
        }

        super.setRoot(newRoot);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("setRootHonoringSizeRestriction() - end");
        }
    }

    BookmarkTreeModel(TreeNode root) throws ExceededSizeLimitException
    {
        // Starts with no root so that the size-checked setter installs the tree; an oversized tree
        // therefore makes construction itself throw.
        super(null);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkTreeModel(root = " + root + ") - start");
        }

        setRootHonoringSizeRestriction(root);

        if (LOG.isTraceEnabled())
        {
            LOG.trace("BookmarkTreeModel() - end");
        }
    }

    /**
     * True while at least one more node fits: with a limit of 250 it returns true at 249 nodes
     * below the root and false at 250.
     */
    boolean canAcceptItems()
    {
        return getSize() < getMaxSize();
    }

    /**
     * Returns false if any direct child of parent already shows this name. The loop does not stop
     * at the first match, so it logs and beeps once for each duplicate it finds.
     */
    boolean canAcceptItemNamed(String name, TreeNode parent)
    {
        boolean canAcceptItem = true;

        // check for duplicate names for now
        for (int nodeIndex = 0, numNodes = parent.getChildCount(); nodeIndex < numNodes; nodeIndex++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(nodeIndex);

            if (node.getUserObject().toString().equals(name))
            {
                if (LOG.isInfoEnabled())
                {
                    LOG.info("BookmarkItem name is not unique: " + name);
                }

                Toolkit.getDefaultToolkit().beep();

                canAcceptItem = false;
            }
        }

        return canAcceptItem;
    }

    /**
     * Counts exact matches among the direct children only; grandchildren are not searched.
     */
    int countItemsWithName(String name, TreeNode parent)
    {
        int numOccurrences = 0;

        // check for duplicate names for now
        for (int nodeIndex = 0, numNodes = parent.getChildCount(); nodeIndex < numNodes; nodeIndex++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(nodeIndex);

            if (node.getUserObject().toString().equals(name))
            {
                numOccurrences++;
            }
        }

        return numOccurrences;
    }

    /**
     * The loop has no break, so the index of the last matching child is returned: for children
     * named A, B, A and the name A, the result is 2. Returns -1 when nothing matches or parent has
     * no children.
     */
    int getNamedItemIndex(String name, TreeNode parent)
    {
        int index = -1;

        for (int nodeIndex = 0, numNodes = parent.getChildCount(); nodeIndex < numNodes; nodeIndex++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(nodeIndex);
            if (node.getUserObject().toString().equals(name))
            {
                index = nodeIndex;
            }
        }

        return index;
    }

    int getMaxSize()
    {
        return BOOKMARK_ITEM_LIMIT;
    }

    int getSize()
    {
        return countAllNodes((TreeNode)getRoot());
    }

    /**
     * Recursively sums the child counts, so the node passed in is not counted itself: a root with
     * two children that each hold three items gives 2 + 3 + 3 = 8.
     */
    private int countAllNodes(TreeNode node)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("countAllNodes(node = " + node + ") - start");
        }

        int count = node.getChildCount();
        if (LOG.isDebugEnabled())
        {
            LOG.debug("Child count: " + count);
        }

        if (node.getChildCount() >= 0)
        {
            for (Enumeration enumeration = node.children(); enumeration.hasMoreElements();)
            {
                count += countAllNodes((TreeNode)enumeration.nextElement());
            }
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("countAllNodes() - end - return value = " + count);
        }

        return count;
    }
}
