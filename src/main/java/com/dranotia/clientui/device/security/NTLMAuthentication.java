/*
 * Shows and edits the default NT user domain for the selected targets, reading and writing it
 * through the conduit's "securityConfig" object. initialize builds the target list. For a single
 * selection it loads the current domain with getData, then builds a form with one text field and
 * an Apply button. The loaded value in domainNameText is shared by three parts: the form fills the
 * field from it, and the document listener keeps Apply enabled only while the trimmed text differs
 * from it. Apply posts a task that calls setNTLMDomain once per target and reports each outcome as
 * a status or error event.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.LimitInputCharactersDocument;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPLabel;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * <code>NTLMAuthentication.java</code> 
 * This class will Display Default NT Domain
 * This Parameters are used to fetch Default NT Domain.
 */
public class NTLMAuthentication extends AbstractSecuritySettings implements DocumentListener{
	
	private static final long serialVersionUID = 8768550922433901173L;

	protected MVPButton _applyButton;
	
	protected JTextField _enterNTLMDomainFiled;

	MiddlePanel _middlePanel;

	/**
	 * Raw response of the most recent getNTLMDomain call; it is overwritten for each target in
	 * getData.
	 */
	private Element _domainName;
	
	/**
	 * Baseline for edit detection: the last domain read by getData, or empty when nothing was
	 * loaded, for example when several targets are selected.
	 */
	private String domainNameText ="";

	
	public NTLMAuthentication(OutputConduit conduit, Hashtable<Object,Object> table) {
		super( conduit, table );
	}
	
	/**
	 * Order matters: getData must run before buildGUI because the MiddlePanel constructor reads
	 * domainNameText. buildGUI must run before the listener is added because it creates the text
	 * field.
	 */
	public void initialize() {
		super.initialize();
		if(_authenticationFlag) {
			_targetList = new ListElem();
			createTargetList(_target);
	            // With several targets nothing is loaded, so the field starts empty and the
	            // baseline stays empty.
	            if(_singleSelection) {
	            	getData();
	            }
			buildGUI();
			// The listener is registered after the initial setText, so filling the field does not
			// enable Apply.
			_enterNTLMDomainFiled.getDocument().addDocumentListener(this);
			CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
			revalidate();
			repaint();
			
		} else {
			// When _authenticationFlag is false, only a message label is shown and no form or
			// Apply button is created.
			JPanel panel = new JPanel( new GridBagLayout() );
			panel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			panel.setBackground( Color.white );
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			
			panel.add(new MVPLabel( "OneorMoreUnauthenticatedDevices" ), constraints );
			
			add( panel, BorderLayout.NORTH );
			
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					revalidate();
					repaint();
				}
			} );
		}
	}
	
	/**
	 * Method  buildGUI 
	 * Put the Middle Panel at the top and the Apply panel at the bottom
	 */
	protected void buildGUI() {	
		// removeAll clears earlier content so a rebuild does not stack a second form under the
		// first.
		removeAll();
		setLayout(new BorderLayout() );
		setBackground(Color.WHITE);
		
		_middlePanel = new MiddlePanel();
		
		add( _middlePanel, BorderLayout.NORTH );
		add(drawPanel(new ListElem()), BorderLayout.SOUTH);
		
		revalidate();
	     repaint();
	}

	/**
	 * Method  drawPanel  Create the Apply action
	 */
	protected JPanel drawPanel(ListElem listElem) {
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		panel.setLayout(new FlowLayout( FlowLayout.CENTER ));
		//this is the applying button and when its clicked fire the applyAction method
		_applyButton= new MVPButton("Apply");
		_applyButton.addActionListener(
				new ActionListener(){
					public void actionPerformed(ActionEvent e){
						applyAction();
					}
				});
		// Apply starts disabled; only the document listener methods enable it.
		_applyButton.setEnabled(false);
		panel.add(_applyButton);
			
		return panel;
	}
	
	/**
	 * Method  applyAction to run the actual Apply thread
	 */
	public void applyAction() {
		// The work runs as a task posted to the conduit, so the field text is read when the task
		// executes, not when the button is clicked.
		_conduit.post( new Runnable() {
			public void run() {
				eventOccurred(this, new String(), MVEventListener.EVENT_BUSY );
				eventOccurred(this, new String(VisualProxy._labels.getString("ApplyingNTDomain")), MVEventListener.EVENT_STATUSMESSAGE );
				String targetName ="";
				Enumeration targetEnum = _targetList.getChildren();
				Element result = new MapElem();
				MapElem newDataElem = new MapElem();
				// The same trimmed value is sent to every target.
				newDataElem.addChild( "userDefaultDomain", new StringElem( _enterNTLMDomainFiled.getText().trim() ) );
				while(targetEnum.hasMoreElements()){
					String key = ((Element) targetEnum.nextElement()).stringValue();
					
					try {
						targetName = _conduit.callMethod(key, "getName", new ListElem()).stringValue();
					} catch (Exception e1) {
						// If getName fails, the raw key is used in messages instead.
						targetName = key;
						e1.printStackTrace();
					}
					// The result is reset before each call, so a failed call leaves an empty map
					// that fails the check below and adds no status message for that target.
					result = new MapElem();
					try {
						 result = _conduit.callMethod("securityConfig", "setNTLMDomain", new ListElem().add(  new StringElem(key)).add( newDataElem ));
					} catch (MethodException e1) {
						eventOccurred(this,new String(VisualProxy._labels.getString("ErrorApplyingNTDoamin") + ":" +targetName), MVEventListener.EVENT_ERRORMESSAGE );
						e1.printStackTrace();
					}catch(Exception e){
						eventOccurred(this,new String(VisualProxy._labels.getString("ErrorApplyingNTDoamin") + ":" +targetName), MVEventListener.EVENT_ERRORMESSAGE );
						e.printStackTrace();
					}
					// Status 0 in data[0] means success; any other code goes to throwMessage
					// together with the target name.
					if(result.hasChild("data")&&result.getChild( "data" ).hasChild(0)){
					int status = result.getChild( "data" ).getChild(0).intValue();
					if( status == 0) {
						 eventOccurred(this, new String(VisualProxy._labels.getString("NTDomainAppliedSuccessfully")+ ":" +targetName), MVEventListener.EVENT_STATUSMESSAGE );
					} else {
						throwMessage( status, targetName );
					}
					}
				}
				// Busy is cleared only after all targets are processed, then a resource refresh is
				// requested.
				eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
				eventOccurred( this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES );
		     }
		} );
	}
	
	/**
	 * Method  getdata to get the NT Domain Name
	 * Valmap gets added in this method.
	 */
	private void getData() {
		Enumeration targetEnum = _targetList.getChildren();
		int index = 0;
		while(targetEnum.hasMoreElements()){
			String key = ((Element) targetEnum.nextElement()).stringValue();
			
			try {
				 // The expected response holds, at data child 1, a list of maps that each carry a
				 // "userDefaultDomain" entry.
				 _domainName = _conduit.callMethod( "securityConfig", "getNTLMDomain", new ListElem().add( new StringElem( key ) ));
				
						if ( _domainName != null && _domainName.hasChild( "data" ) ) {
						ListElem result = new ListElem();
						if ( _domainName.getChild( "data" ).hasChild( 1 ) ) {
							result = (ListElem)_domainName.getChild( "data" ).getChild( 1 );
						}
						if ( result.getNumChildren() > 0 ) {
							for ( int i = 0; i < result.getNumChildren(); i++ ) {
								 // The baseline is overwritten for each entry, so if several are
								 // returned the last one wins.
								 domainNameText = result.getChild( i ).getChild( "userDefaultDomain" ).stringValue();
								// _valueMap keys are a running index across all targets, so two
								// targets returning one entry each give keys "0" and "1". Each
								// value is the list [domain, target key, full entry].
								_valueMap.add( String.valueOf( index ),
										new ListElem().add( result.getChild( i ).getChild( "userDefaultDomain" ).stringValue() ).add( key )
										.add( result.getChild( i ) ) );
								index++;
							}
						}
					}
				} catch (MethodException e1) {
					e1.printStackTrace();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
	}
	
	/* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
     */
    public void changedUpdate(DocumentEvent arg0) {
	       // Apply is enabled first, then disabled if the trimmed text matches the loaded value.
	       // For example, with a baseline of "CORP", typing " CORP " trims to "CORP" and leaves
	       // Apply disabled.
	       _applyButton.setEnabled(true);
	        if(domainNameText.equals(_enterNTLMDomainFiled.getText().trim()))
	        	_applyButton.setEnabled(false); 
    }
	
    /* (non-Javadoc)
     * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
     */
    public void insertUpdate(DocumentEvent arg0) {
	       // Same rule as changedUpdate, applied after characters are inserted.
	       _applyButton.setEnabled(true);
	        if(domainNameText.equals(_enterNTLMDomainFiled.getText().trim()))
	        	_applyButton.setEnabled(false); 
	}
    
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate(DocumentEvent arg0) {
	       // Same rule, applied after characters are removed; clearing the field when the baseline
	       // is empty disables Apply.
	       _applyButton.setEnabled(true);
	        if(domainNameText.equals(_enterNTLMDomainFiled.getText().trim()))
	        	_applyButton.setEnabled(false); 
	}

	/**
	 * <code>MiddlePanel.java</code> 
	 * Create the gui for this class
	 */
	public class MiddlePanel extends JPanel {
		private static final long serialVersionUID = -6093035186888267121L;

		/**
		 * Creates _enterNTLMDomainFiled on the outer instance and fills it from domainNameText, so
		 * it must be constructed after getData.
		 */
		public MiddlePanel(){
			setLayout( new BorderLayout() );
			setBackground(Color.WHITE);
			
			JPanel _mainPanel = new JPanel();
			_mainPanel.setLayout( new GridBagLayout() );
			
			_mainPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 0, 0 ) );
			_mainPanel.setBackground( Color.white );
			
			MVPLabel domainLabel = new MVPLabel("NTSetup");
			domainLabel.setFont( domainLabel.getFont().deriveFont( Font.BOLD, domainLabel.getFont().getSize() ) );
			GridBagConstraints constraints = new GridBagConstraints();
			domainLabel.setForeground(Color.BLUE);
			
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(5,15,5,2);		
			_mainPanel.add( domainLabel, constraints );
			
			constraints.gridx = 0;
			constraints.gridy =constraints.gridy+1;
			constraints.weightx = 1.0;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			MVPLabel enterDomainLabel =new MVPLabel("DefaultUserDomain");
			_mainPanel.add( enterDomainLabel, constraints );
			
			 _enterNTLMDomainFiled= new JTextField();
			 // The custom document is set before setText, so the initial value also passes through
			 // it.
			 _enterNTLMDomainFiled.setDocument(new LimitInputCharactersDocument(128));
			 _enterNTLMDomainFiled.setText(domainNameText);
			 _enterNTLMDomainFiled.setPreferredSize(new Dimension(150,20));
			 _enterNTLMDomainFiled.setMaximumSize(new Dimension(150,20));
			 _enterNTLMDomainFiled.setMinimumSize(new Dimension(150,20));
			// gridy is still 1, so the field sits in column 1 on the same row as its label.
			constraints.gridx = constraints.gridx+1;
			constraints.insets = new Insets(5,2,5,2);
			constraints.anchor = GridBagConstraints.NORTHEAST;
			_mainPanel.add( _enterNTLMDomainFiled, constraints );
			
			add( _mainPanel, BorderLayout.BEFORE_LINE_BEGINS );
		}
	}

}
