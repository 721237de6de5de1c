/*
 * Stand-in for the JDK's Windows look-and-feel tree UI, which Linux JDKs do not have. Written from
 * its caller, com/dranotia/clientui/device/policies/PolicyTree.java; it adds nothing to the basic
 * tree UI.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicTreeUI;

public class WindowsTreeUI extends BasicTreeUI
{
}
