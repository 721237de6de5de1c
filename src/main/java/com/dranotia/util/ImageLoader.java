/*
 * Loads an image resource from the classpath; for a missing resource getResource returns null, and
 * the resulting NullPointerException becomes an IOException.
 */
package com.dranotia.util;

import java.awt.Image;
import java.io.IOException;

import javax.swing.ImageIcon;

public class ImageLoader {
   
   static ImageLoader _instance = new ImageLoader();
   
   public static Image getImage(String name) throws IOException {
      try {
         return new ImageIcon(_instance.getClass().getResource(name)).getImage();
      } catch (NullPointerException e) {
         throw new IOException();
      }
   }
}
