/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.dranotia.clientui.device.printer.bookmark;

class LoadBookmarkDialog$1 {}
