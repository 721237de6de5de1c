/*
 * Shows the jobs parked on the selected devices in a two-column table and lets the user delete
 * them all at once. initialize rebuilds the target list and then the GUI, whose MiddlePanel asks
 * the conduit for each target's parked jobs and keeps the results in _jobParkData or _multJobPark.
 * The DeleteAll button runs deleteJobs, which reads those two fields to decide whether there is
 * anything to delete. It then posts the per-target delete calls to the conduit and reports busy,
 * status and refresh events through eventOccurred.
 */
package com.dranotia.clientui.device.settings;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.security.AbstractSecuritySettings;
import com.dranotia.clientui.messages.CursorManager;
import com.dranotia.util.MVPButton;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JobParkSettingsPanel extends AbstractSecuritySettings 
{
	 private static final long serialVersionUID = 1526659132210901329L;
	 private MiddlePanel _mpanel;
     private JPanel _buttonPanel;
     private MVPButton _deleteallbtn;
     /**
      * Last successful getJobParkInfo result in single-target mode; null until one arrives, and
      * reset to null once a delete loop finishes.
      */
     private Element _jobParkData = null;
     /**
      * Map of per-target results in multi-target mode, keyed from 1; it is set even when every
      * call failed, in which case it is an empty map.
      */
     private Element _multJobPark = null;
   
      
	/**
	 * The constructor for a configuration panel.
	 */
    public JobParkSettingsPanel(OutputConduit  conduit, Hashtable<Object, Object> hashtable) 
    {
        super(conduit,hashtable);
    }
     
    /**
     * This method loads the UI. It should be called when the panel is added to
     * the window or when a refresh is required.
     */    
    public void initialize() 
    {
    	super.initialize();
        // The target list must be rebuilt before buildGUI, because the MiddlePanel constructor
        // enumerates _targetList to fetch the job data.
        _targetList = new ListElem();
        createTargetList(_target);
        buildGUI();
        CursorManager.getCursorManager(_conduit.getConduitName()).addComponent(this);
        revalidate();
        repaint();
    }

    /**
     * This method builds the panel. It should be called before the panel is drawn.
     */
    protected void buildGUI() 
    {
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        _mpanel = new MiddlePanel();
        add(_mpanel,BorderLayout.NORTH);
        // The list passed here is not read by drawPanel.
        add(drawPanel(new ListElem()),BorderLayout.SOUTH);
     }

    private void deleteJobs()
    {    	
		int result = JOptionPane.showConfirmDialog(this,
                _labels.getString("DeleteAllParkedJobsConfirmation"),
                _labels.getString("DeleteAllParkedJobsConfirmation"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);
		if ( result == JOptionPane.YES_OPTION)
        {
			// The early return needs both stores to be empty. After a multi-target view has been
			// built, _multJobPark is non-null even with no jobs, so deletion goes ahead.
			if (_jobParkData == null || _jobParkData.getNumChildren() <= 0)
            {
				if (_multJobPark == null)
                {
					eventOccurred(this, new String(_labels.getString("NoParkedJob")), MVEventListener.EVENT_ERRORMESSAGE);
                    eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
                    return;
                }
            }

	    	// The deletion runs in the posted Runnable; the NOTBUSY event at the end of deleteJobs
	    	// is sent as soon as posting returns.
	    	_conduit.post(new Runnable()
	    	{
                public void run()
				{
	    			eventOccurred(this,new String(), MVEventListener.EVENT_BUSY);
                    eventOccurred(this,new String(_labels.getString("StartDeletingParkedJob")), MVEventListener.EVENT_STATUSMESSAGE);

                    String submitTarget = _target;
	                ListElem rtarget = new ListElem();
	                // Splits the target string on semicolons, so "a;b" yields two entries and
	                // deleteAllJobPark is called once for each.
	                StringTokenizer tok = new StringTokenizer(submitTarget, ";");
                    while (tok.hasMoreTokens()) 
                        rtarget.add(new StringElem(tok.nextToken()));
	                
	                //get an Enumeration of target elements
                    Enumeration children = rtarget.getChildren();
	                Element jobParkResultInfo = new MapElem();
	                boolean failed = false;
                    while(children.hasMoreElements())
                    {
						String value = ((Element) children.nextElement()).stringValue();
	                    try
						{
	                       // A failure on one target does not stop the loop; the remaining targets
	                       // are still tried, and failed stays true once set.
	                       _conduit.callMethod("securityConfig", "deleteAllJobPark", new ListElem().add(new StringElem (value)));
                           refresh();
	                    } 
                    	catch(Exception e)
                        {
                    		eventOccurred(this, new String(_labels.getString("ErrorDeletingParkedJob")), MVEventListener.EVENT_ERRORMESSAGE);
                    		failed = true;
	                    }
                    	// True only after the last target, so both stores are cleared once per run
                    	// whatever the outcome; they stay null until a new MiddlePanel fills them.
                    	if(!children.hasMoreElements())
                    	{
                    		          System.out.println("_jobParkData :: "+_jobParkData+", _multJobPark ::: "+_multJobPark);
                    		          _jobParkData = null;
              	                  _multJobPark = null;
                    	}
                    }
                        
                    try
        			{
                    	// Only the success path calls refresh here, in addition to the refresh
                    	// after each successful delete call.
                    	if(failed)
                        {
                    		eventOccurred(this, new String(_labels.getString("ParkedJobsDeletionFailed")), MVEventListener.EVENT_STATUSMESSAGE);
        				}
                        else
        				{
        					eventOccurred(this, new String(_labels.getString("ParkedJobsDeletedSuccessfully")), MVEventListener.EVENT_STATUSMESSAGE);
                            refresh();
        				}
                    	eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
	                }
        			catch(NoSuchElementException e)
        			{
        				eventOccurred(this, new String(_labels.getString("ParkedJobsDeletionFailed")), MVEventListener.EVENT_STATUSMESSAGE);
        				refresh();
        			}		
        			catch (Exception e)
        			{
        				e.printStackTrace();
        				eventOccurred(this, new String(_labels.getString("ParkedJobsDeletionFailed")), MVEventListener.EVENT_STATUSMESSAGE);
                        eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
	        		} 
	        		// Sent on every path, so the generic-exception path sends NOTBUSY twice and
	        		// the normal path sends REFRESH_RESOURCES twice.
	        		eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);
	        		eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);	        		
    			}	
	    	});
        }
		// Also reached when the user answers No, so every dialog outcome ends with a NOTBUSY
		// event.
		eventOccurred(this,new String(), MVEventListener.EVENT_NOTBUSY);
    }	
    
    /**
     * This method sets the data from the user interface. It does not communicate
     * with anything but the user interface.
     */    
    protected void applyAction() 
    {
    
    }
    
    /**
    * This method is called to draw a panel of buttons on the bottom of the config dialog.
    * @return a JPanel containing a set of buttons.
    */
   protected JPanel drawPanel( ListElem accessOptions)
   {    	
		// Builds a new button panel on each call and replaces the stored references; the single
		// right-aligned button triggers deleteJobs.
		_buttonPanel = new JPanel();
		_buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		_buttonPanel.setBackground(Color.WHITE);
		_deleteallbtn = new MVPButton("DeleteAll");
		_deleteallbtn.addActionListener(new ActionListener()
		{ 
			public void actionPerformed(ActionEvent e)
			{ 
				deleteJobs();
			}
		});
		
		_buttonPanel.add(_deleteallbtn);
       return _buttonPanel; 	   
   }

    
    /**
     * The constructor does the remote fetches itself, so creating a MiddlePanel contacts every
     * target before the table exists.
     */
    public class MiddlePanel extends JPanel
    {
		private static final long serialVersionUID = -5729840342804923928L;
		public MiddlePanel()    	
    	{        
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createTitledBorder(_labels.getString("WaitingJobs")));
            
            // Table headers are one device column and one job-name column; colCount must match,
            // because the flat job list is cut into rows of that width.
            String[] _stringColumnNames = {_labels.getString("device"), _labels.getString("jobname")};
            int colCount = 2; 
            Element jobParkData = null;
            Element jobPark = new MapElem();
            Object[][] data = null;
            //creates the table to list the parked jobs
        	try
            {
                //get an Enumeration of target elements
                Enumeration children = _targetList.getChildren();
                int i = 0;
                Vector<String> jobNameList = new Vector<String>();
                
                // Resets the inherited value map each time the panel is rebuilt.
                _valueMap = new MapElem();
                String prtName = null;
                
                // A semicolon in the target forces the multi-target branch, whatever
                // _singleSelection was before.
                if(_target != null && _target.indexOf(";") > -1)
                	_singleSelection = false;
                
                if (_singleSelection)
                {
                    while (children.hasMoreElements())
                    {
                        String value = ((Element) children.nextElement()).stringValue();
                        try
                        {
                            // Each successful call overwrites the previous one, so only the last
                            // target that answered is shown and stored; a failed call leaves the
                            // earlier result in place.
                            jobParkData = _conduit.callMethod("securityConfig", "getJobParkInfo", new ListElem().add(new StringElem (value)));
                            _jobParkData = jobParkData; 
                       } 
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                
                    if (jobParkData != null && jobParkData.hasChild("JobName"))
                    {
                		// Adds one device/job pair per child of JobName, repeating the same
                		// DeviceName, so the list length is always even.
                		for (i = 0; i < jobParkData.getChild("JobName").getNumChildren(); ++i)
		                {
		                    jobNameList.addElement(jobParkData.getChild("DeviceName").stringValue());
		                    jobNameList.addElement(jobParkData.getChild("JobName").getChild(i).stringValue());
		               }                	
		            }
                   
                   String[] columnNames = null;

				   if (jobNameList.size() > 0)
				   {
					   columnNames = new String[jobNameList.size()];
					   jobNameList.toArray(columnNames);
					   // Folds the flat list into rows: with 3 jobs the list holds 6 strings,
					   // giving a 3x2 array whose row 0 is {device, first job}.
					   data = new Object[columnNames.length / colCount][colCount];
					   i = 0;
					   for (int j = 0; j < columnNames.length / colCount; j++)
					   {
						   for (int k = 0; k < colCount; k++)
						   {
							   data[j][k] = columnNames[i++];
						   }
					   }
					   paintTable(data, _stringColumnNames);
				   
				   }
				   else
				   {
					   // With no jobs, data is still null here, so the table is painted with
					   // headers only.
					   paintTable( data, _stringColumnNames);
				   }
                }
                else
                {
                    int index = 0;
                    Element plizp = null;

                    while (children.hasMoreElements())
                    {
                        String value = ((Element) children.nextElement()).stringValue();
                        System.out.println( "String in multipleBlock and value " + value);
                        try
                        {
                            // index is advanced only after a successful call, so keys in jobPark
                            // run from 1 without gaps. The reading loop below uses k + 1 to match.
                            plizp = _conduit.callMethod("securityConfig", "getJobParkInfo", new ListElem().add(new StringElem (value)));
                    	    plizp.print(System.out,"jobParkData :: ");  
                    	    // A failed call skips both index++ and addChild, so the map keys stay
                    	    // contiguous.
                    	    index++;
                    	    jobPark.addChild(index,plizp);
                        } 
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    
                    // jobPark is always a fresh MapElem, so the null check below never fails and
                    // _multJobPark is never null after this point.
                    _multJobPark = jobPark;
                    if (jobPark != null)
		            {
		            	for(int k=0;k<jobPark.getNumChildren();k++)
		            	{
		            		// Keys start at 1, so loop position k maps to key k + 1; for example,
		            		// 3 stored results are read from keys 1, 2 and 3.
		            		Element child =jobPark.getChild(k+1);
		            		// Targets whose result has no JobName child add no rows.
		            		if(child.hasChild("JobName"))
			            	{
		            			for (int l = 0; l < child.getChild("JobName").getNumChildren(); ++l)
		                        {
		                            jobNameList.addElement(child.getChild("DeviceName").stringValue());
		                            jobNameList.addElement(child.getChild("JobName").getChild(l).stringValue());
		                        }
		            		}
		               }                	
		            }
                   String[] columnNames = null;

                   if (jobNameList.size() > 0)
                   {
                	   columnNames = new String[jobNameList.size()];
                	   jobNameList.toArray(columnNames);
                       data = new Object[columnNames.length / colCount][colCount];
                       i = 0;
                       for (int j = 0; j < columnNames.length / colCount; j++)
                       {
                           for (int k = 0; k < colCount; k++)
                           {
                               data[j][k] = columnNames[i++];
                           }
                       }

                       paintTable(data, _stringColumnNames);

                	}
                	else
                   	{
                		paintTable(data, _stringColumnNames);
                    }
                }
           } 
           catch (Exception e)
           {
        	   e.printStackTrace();
           }
        	// Runs after every branch, including when an exception left the try early; the table
        	// is then painted with null data or with the data already built.
        	paintTable(data, _stringColumnNames);
            // Wraps the table set up by paintTable in a scroll pane and places it in the center of
            // the titled panel.
            add(new JScrollPane(table),BorderLayout.CENTER);
    	}
    }
    
}
