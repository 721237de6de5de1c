/*
 * Empty placeholder class in the bookmark package, with no members.
 */
package com.dranotia.clientui.device.printer.bookmark;

class BookmarkManagementPanel$1 {}
