package com.dranotia.clientui.database;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.schedule.ScheduledService;
import com.dranotia.markvision.widget.FontFactory;
import com.dranotia.util.MVPLabel;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.Element;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Offers a choice between HTTP and FTP; this panel adds no run data to a schedule.
 */
public class ProtocolSelectionPanel extends MVPanel implements ScheduledService 
{

	private static final long serialVersionUID = 7324328764276496874L;

	MVPRadioButton _buttonHttp;

	MVPRadioButton _buttonFtp;	

	private Vector _selectionListeners = new Vector();


	/**
	 * Defaults to "FTP" to match the FTP button, which is created selected.
	 */
	private String _protocolSelected = "FTP";
	
	/**
	 * Constructor creates an instance.
	 * @param conduit
	 */
	public ProtocolSelectionPanel(OutputConduit conduit) 
	{
		super(conduit);
		
        setLayout(new FlowLayout(FlowLayout.LEFT));
        
		setBorder(BorderFactory.createEmptyBorder());

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		MVPLabel header = new MVPLabel("ProtocolSelectionText");


		// set the font style and size
		header.setFont(FontFactory.getInstance().getFont("", Font.BOLD, 12));

		// add components to the panel
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(5, 5, 5, 5);
		panel.add(header, constraints);

		// create a button group for radio buttons.
		MVPRadioButtonGroup protocolGroup = new MVPRadioButtonGroup();
		
		// create a HTTP radio button.
		_buttonHttp = new MVPRadioButton("HTTP");
		
		//add listener
		_buttonHttp.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				// The field is set before broadcasting, so listeners calling getMethodSelected see
				// the new value.
				_protocolSelected = "HTTP";
				broadcastEvent();
			}
			
		});
	
		// add HTTP radio button to panel
		constraints.gridy++;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(5, 5, 5, 5);
		// Both buttons share one group, so only one can be selected.
		protocolGroup.add(_buttonHttp);
		panel.add(_buttonHttp, constraints);

		// create a FTP radio button.
		_buttonFtp = new MVPRadioButton(
		        "FTP", true);
	
		//add listener
		_buttonFtp.addActionListener(new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				_protocolSelected = "FTP";
				broadcastEvent();
			}		
		});
		
		
		// gridy is incremented before the add, so FTP sits in the row below HTTP.
		constraints.anchor = GridBagConstraints.NORTHWEST;
		protocolGroup.add(_buttonFtp);	
		// add FTP radio button to panel
		constraints.gridy++;
		panel.add(_buttonFtp, constraints);


		add(panel);
	}
	
	/**
	 * Initializes the panel.
	 */
	public void initialize() 
	{
		// required for the ScheduledService interface
	}

	/**
	 * Registers a listener for protocol selection changes.
	 * 
	 * @param listener
	 */
	public void addProtocolSelectionListener(ProtocolSelectionListener listener) 
	{
			_selectionListeners.addElement(listener);
	}
	
	/**
	 * Notifies listeners that the protocol selection changed.
	 */
	protected void broadcastEvent()
	{
		// Tell anyone who is listening we have changed state.
		
		if(_buttonHttp!=null && _buttonHttp.isSelected())
		{
			// Type 10 is sent whenever a button is selected; 9 only when neither is.
			eventOccurred(this, new String(_labels.getString("HTTP")), MVEventListener.EVENT_COMPLETE);	
		}
		else if (_buttonFtp!=null && _buttonFtp.isSelected())
		{		
			eventOccurred(this, new String(_labels.getString("FTP")), MVEventListener.EVENT_COMPLETE);
		}
		else
		{			
			eventOccurred(this, new String(_labels.getString("No protocol selected")), MVEventListener.EVENT_INCOMPLETE);
		}
				
		// Listeners are called after the status event, in registration order.
		Enumeration e = _selectionListeners.elements();
		while (e.hasMoreElements())
		{
			ProtocolSelectionListener l = (ProtocolSelectionListener) e.nextElement();
			l.valueChanged(this);
		}
	}

	/**
	 * @return the selected protocol ("HTTP" or "FTP")
	 */
	public String getMethodSelected()
	{
		return _protocolSelected;
	}

	/**
	 * @see com.dranotia.clientui.schedule.ScheduledService#getRunData()
	 */
	public Element getRunData() 
	{		
		// Always null; callers get no run data from this panel.
		return null;
	}

}
