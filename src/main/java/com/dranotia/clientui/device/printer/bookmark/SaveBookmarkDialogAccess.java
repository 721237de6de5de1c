/*
 * Declares an empty package-private class in the bookmark package, with no members.
 */
package com.dranotia.clientui.device.printer.bookmark;

class SaveBookmarkDialogAccess
{

}
