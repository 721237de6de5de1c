/*
 * Read-only table row for one resource file chosen for download, shown in FinalChoicePanel's
 * resource table.
 */
package com.dranotia.clientui.device.printer.storage;

import com.dranotia.util.LabelResourceManager;
import com.dranotia.util.SortedTableRenderer;

class ResourceRowRenderer implements SortedTableRenderer
{
    /**
     * The file ID is never shown in a column; getFinalSelectedResourceFiles pairs it with the
     * size.
     */
    private String _fileId;
    private String _resourceFileName;
    private String _resourceFileSize;
    private String _resourceType;


    ResourceRowRenderer(String fileId, String resourceFileName,
            String resourceFileSize, String resourceType)
    {
        _fileId = fileId;
        _resourceFileName = resourceFileName;
        _resourceFileSize = resourceFileSize;
        _resourceType = resourceType;
    }

    /**
     * Rows are read-only, so values set by the table are ignored.
     */
    public void setValue(int col, Object value)
    {
        ; // nop
    }

    public Class getColumnClass(int col)
    {
        return String.class;
    }

    public Object getValue(int col)
    {
        switch (col)
        {
        case 0:
            return _resourceFileName;
        case 1:
            return _resourceFileSize;
        case 2:
            // The type column shows the type looked up in the Label resource bundle instead of the
            // raw type.
            return LabelResourceManager.getLabelResource("Label").getString(
                    _resourceType);
        }

        // Columns outside 0 to 2 show empty text.
        return "";
    }

    public boolean isEditable(int col)
    {
        return false;
    }

    public String getFileId()
    {
        return _fileId;
    }

    public String getResourceFileName()
    {
        return _resourceFileName;
    }

    public String getResourceFileSize()
    {
        return _resourceFileSize;
    }
    
    public String getResourceType()
    {
    	return _resourceType;
    }
}
