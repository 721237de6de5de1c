package com.dranotia.markvision.taskprovision;

import com.dranotia.util.LabelResource;
import com.dranotia.util.LabelResourceManager;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for server settings files (.ssf), the files that the Import/Export tasks
 * read and write. Directories pass so the user can browse into them.
 */
public class SsfFilter extends FileFilter
{
   private LabelResource _labels = LabelResourceManager.getLabelResource("Label");

   public boolean accept(File f)
   {
      return f.isDirectory() || f.getName().toLowerCase().endsWith(".ssf");
   }

   public String getDescription()
   {
      return _labels.getString("ServerSettingsFiles");
   }
}
