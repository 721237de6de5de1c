package com.dranotia.clientui.device.settings;

/**
 * Declares an empty package-private class with no fields or methods.
 */
class ApplicationState$1 {}
