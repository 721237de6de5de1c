/*
 * Wraps a VisualProxy node in a close-type MVDialog under the given frame and conduit, titled with
 * the node's own title.
 */
package com.dranotia.clientui.schedule;

import com.dranotia.clientui.MVDialog;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import javax.swing.JFrame;

public class StatusDialog extends MVDialog
{
    public StatusDialog(JFrame parentFrame, OutputConduit conduit, VisualProxy node)
    {
        super(parentFrame, conduit, node, MVDialog.TYPE_CLOSE);
        setTitle(node.getTitle());
    }


}
