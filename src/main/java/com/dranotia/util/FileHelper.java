/*
 * Gathers file helpers behind one eagerly created instance: it checks whether a file exists and
 * has content, splits names at dots, asks the user to confirm replacing a file, and builds a
 * JFileChooser that remembers its folder. The chooser reads its start directory from the conduit
 * under a key the caller gives. When the user approves a selection, it writes the chooser's
 * current directory back under the same key, so the next chooser for that key opens there.
 */
package com.dranotia.util;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.SetDataAdapter;

import core.StringElem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FileHelper {
    /**
     * Result codes of isFileValid; a missing file is reported before an empty one.
     */
    public static final int VALID = 0;
    public static final int INVALID_NON_EXISTENT = 1;
    public static final int INVALID_EMPTY = 2;
    
    private static final Log LOG = LogFactory.getLog(FileHelper.class);

    private static final FileHelper INSTANCE = new FileHelper();
    
    public static FileHelper getInstance() {
       return INSTANCE;
    }
    
    public int isFileValid(File file) {
        int valid = VALID;
        
        if (!file.exists()) {
            valid = INVALID_NON_EXISTENT;
        } else if (file.length() <= 0) {
            valid = INVALID_EMPTY;
        }
        
        return valid;
    }
    
    public String getExtension(String fileName) {
        // Returns the text after the last dot: "a.tar.gz" gives "gz", and a name with no dot gives
        // the whole name because pos becomes 0.
        int pos = fileName.lastIndexOf('.') + 1;
        return fileName.substring(pos, fileName.length());
    }
    
    public String getBaseName(String fileName) {
        // Returns the text before the first dot, so "a.tar.gz" gives "a"; with no dot, pos is -1
        // and substring throws StringIndexOutOfBoundsException.
        int pos = fileName.indexOf('.');
        return fileName.substring(0, pos);
    }
    
    public int confirmOverwrite(File file, Component parent) {
        LabelResource res = LabelResourceManager.getLabelResource("Label");
        Object args[] = {file.getName()};
        
        // Returns JOptionPane's answer: YES_OPTION, NO_OPTION, or CLOSED_OPTION if the dialog is
        // closed. The file name fills the first placeholder of the FileExists message.
        return JOptionPane.showConfirmDialog(parent, 
                      MessageFormat.format(res.getString("FileExists"), args),
                      res.getString("ConfirmFileReplace"), 
                      JOptionPane.YES_NO_OPTION, 
                      JOptionPane.QUESTION_MESSAGE);
    }
    
    /**
     * Creates a file chooser that starts in the directory stored under the given
     * local settings key and stores the current directory back on approval.
     */
    public JFileChooser getFileDialog(final OutputConduit conduit, 
                                      final String localSettingsKey,
                                      String dialogTitle,
                                      int selectionMode,
                                      boolean allowMultiSelect,
                                      List fileFilters,
                                      boolean addAcceptAll) {
            
        if (LOG.isTraceEnabled()) {
            LOG.trace("getFileDialog(conduit = " + conduit + ", localSettingsKey = " + localSettingsKey 
                                          + ", dialogTitle = " + dialogTitle + ", selectionMode = " + selectionMode 
                                          + ", allowMultiSelect = " + allowMultiSelect + ", fileFilters = " + fileFilters 
                                          + ", includeAllFilter = " + addAcceptAll + ") - start");
        }
        
        // Stays null when the key has no stored value, and JFileChooser then opens in its default
        // directory.
        File lastUsedFile = null;
        
        try {
            lastUsedFile = new File(conduit.getData(localSettingsKey).stringValue());
            
        } catch (GetDataException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("getFileDialog(conduit = " + conduit + ", localSettingsKey = " + localSettingsKey 
                                           + ", dialogTitle = " + dialogTitle + ", selectionMode = " + selectionMode 
                                           + ", allowMultiSelect = " + allowMultiSelect + ", fileFilters = " + fileFilters 
                                           + ", includeAllFilter = " + addAcceptAll + ")", e);
                LOG.warn("The above is expected the first time the key is searched for; should not happen subsequently.");
            }
        }
        
        final JFileChooser fileChooser = new JFileChooser(lastUsedFile);

        fileChooser.setDialogTitle(dialogTitle);
        fileChooser.setFileSelectionMode(selectionMode);
        fileChooser.setMultiSelectionEnabled(allowMultiSelect);
        
        // The accept-all setting is applied before the supplied filters on Mac OS and after them
        // elsewhere. So when addAcceptAll is true, the accept-all filter is listed first on Mac OS
        // and last on other systems.
        boolean isMacOS = System.getProperty("os.name").startsWith("Mac OS");

        if (isMacOS) {
            fileChooser.setAcceptAllFileFilterUsed(addAcceptAll);
        }
        
        // Every element must be a javax.swing.filechooser.FileFilter, or the cast fails.
        Iterator filterIter = fileFilters.iterator();
        
        while (filterIter.hasNext()) {
            fileChooser.addChoosableFileFilter((FileFilter)filterIter.next());
        }
        
        if (!isMacOS) {
            fileChooser.setAcceptAllFileFilterUsed(addAcceptAll);
        }

        fileChooser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals(JFileChooser.APPROVE_SELECTION)) {
                    // Stores the chooser's current directory, not the selected file; cancelling
                    // never reaches this branch, so the stored value changes only on approval.
                    Map map = Collections.singletonMap(localSettingsKey, new StringElem(fileChooser.getCurrentDirectory().getPath()));
                    conduit.setData(new Hashtable(map), new SetDataAdapter());
                    
                }
            }
        } );

        if (LOG.isTraceEnabled()) {
            LOG.trace("getFileDialog() - end - return value = " + fileChooser);
        }
        return fileChooser;
        
    }
    
    private FileHelper() {
        // do not allow one to instantiate the singleton
    }
}
