package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVLabel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.StorageSize;

import java.awt.Color;
import java.awt.Font;
import java.text.NumberFormat;
import java.util.Hashtable;

import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Read-only label showing one memory value of a single device, read from Target.Parameter.
 */
public class MemoryPanel extends MVLabel {
	
	static String PAD = "00000000000000000000";
	int _memory = 0;
	String _target;
	String _parameter;

	/**
	 * The constructor for a configuration panel.
	 */
	public MemoryPanel(OutputConduit conduit, Hashtable hashtable) {
		super(conduit);
		
		_target = (String) hashtable.get("Target");
		_parameter = (String) hashtable.get("Parameter");
		
		// Create a crisp label.
		setVerticalAlignment(SwingConstants.TOP);
		setText("--");
		
		// Label is not editable
		putClientProperty("Editable",new Boolean(false));
	}

	/**
	 * This method returns the localized name of the panel. By default, it
	 * returns the result of toString().
	 * 
	 * @see com.dranotia.clientui.MVPanel#getTitle()
	 */
	public String getTitle() {
		return getText();
	}

	/**
	 * This method loads the UI. It should be called when the panel is added to
	 * the window.
	 */
	public void initialize() {
		if(_target.indexOf(';') == -1) {
			try {
				// Read on the calling thread; the label is updated on the event thread.
				_memory = _conduit.getData(_target+"."+_parameter).intValue();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setText(getDisplay(_memory));
						revalidate();
						repaint();
						eventOccurred(MemoryPanel.this,new String(),MVEventListener.EVENT_COMPLETE);
					}
				});
			} catch (GetDataException e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						eventOccurred(MemoryPanel.this,new String(),MVEventListener.EVENT_COMPLETE);
					}
				});
			}
		}
		else {
			// Several targets show the not-configurable text in the indeterminate font.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setText(_labels.getString("NotConfigurable"));
					setFont(ControlFactory.INDETERMINATE_FONT);
					revalidate();
					repaint();
					eventOccurred(MemoryPanel.this,new String(),MVEventListener.EVENT_COMPLETE);
				}
			});
		}
	}
	
	/**
	 * This method forces the background color of all the children.
	 * 
	 * @see java.awt.Component#setBackground(java.awt.Color)
	 */
	public void setBackground(Color bg) {
		super.setBackground(bg);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(bg);
	}

	/**
	 * This method sets the font, keeping it italic if the current font is italic.
	 * 
	 * @see java.awt.Component#setFont(java.awt.Font)
	 */
	public void setFont(Font font) {
		super.setFont(getFont() != null && getFont().isItalic() ? FontFactory.getInstance().deriveFont(font,Font.ITALIC) : font);
	}

	/**
	 * This method forces the foreground color of all the children.
	 * 
	 * @see java.awt.Component#setForeground(java.awt.Color)
	 */
	public void setForeground(Color fg) {
		super.setForeground(fg);
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setForeground(fg);
	}
	
	/**
	 * Returns the display string for this object.
	 */
	public String toString() {
		// Zero-padded to 20 characters so string order matches numeric order for non-negative
		// values; for example, 512 gives 17 zeros followed by 512.
		String s = String.valueOf(_memory);
		return PAD.substring(0,PAD.length()-s.length()) + s;
	}
	
	private String getDisplay(int memory) {
		// The divisors are 1024 to the fourth, third and second power, and 1024. The exact byte
		// count plus the localized Bytes label is appended when the value reaches one of these
		// units but is not a whole multiple of it. For example, 1536 gets " (1,536 ...)" in an
		// English locale, while 2048 gets no suffix.
		return new StorageSize(memory,2,1.0).getNormalizedString()+((memory >= 1.0995116277E12 && (memory % 1.0995116277E12 != 0.0) ||
						(memory >= 1.073741824E09 && memory % 1.073741824E09 != 0.0) ||
						(memory >= 1.048576E06 && memory % 1.048576E06 != 0.0) ||
						(memory >= 1024.0 && memory % 1024.0 != 0.0))?
			" (" + NumberFormat.getInstance().format(memory)+" "+_labels.getString("Bytes")+")":"");
	}

}
