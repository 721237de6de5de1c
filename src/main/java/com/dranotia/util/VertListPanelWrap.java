package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A class that creates a panel with a 1-column JList in it.
 * This class is identical to its parent, VertListPanel, except that
 * its buttons are laid out with a WrappedFlowLayout so they wrap
 * to further rows when the panel gets too narrow.
 */  

public class VertListPanelWrap extends VertListPanel
{
	/**
	 * Same constructors as VertListPanel; only the button layout in initialize differs.
	 */
	public VertListPanelWrap(String label, String[] buttonLabels, ActionListener[] listeners,
	  int[] maxButtonWidth,
	  int visibleRows, int startIndex, int startCount)
	{
		super(label, buttonLabels, listeners, maxButtonWidth, visibleRows,
		  startIndex, startCount);
	}

	// variant with a contextual help button next to the title
	public VertListPanelWrap(String label, String[] buttonLabels, ActionListener[] listeners,
	  int[] maxButtonWidth,
	  int visibleRows, int startIndex, int startCount, String labelHelp)
	{
		super(label, buttonLabels, listeners, maxButtonWidth, visibleRows,
		  startIndex, startCount, labelHelp);
	}


	public VertListPanelWrap(String label, ActionListener addListener,
	  ActionListener modifyListener, ActionListener removeListener,
	  ActionListener acceptListener, ActionListener rejectListener)
	{
		super(label, addListener, modifyListener, removeListener, acceptListener,
		  rejectListener);
	}
   

    /**
     * Actual work for building the panel (layout, adding components)
     *
     * @param label		The label for the List
     * @param buttonLabels	An array of the labels for each of the control buttons
     * @param listeners	An array of the ActionListeners for each of the Buttons
     * @param visibleRows	passed on to createButtons
     * @param startIndex	passed on to createButtons
     * @param startCount	passed on to createButtons
     * @param labelHelp	help text for the help button, or null for none
     */
	@Override
	protected void initialize(String label, String[] buttonLabels, 
	  ActionListener[] listeners, int visibleRows, int startIndex, 
	  int startCount, String labelHelp)
	{
		/*
		 * use a JPanel with a left-aligned FlowLayout for the title
		 */
		setLayout(new BorderLayout());  

		// Vertical gap 0 keeps the title row tight against the list below it.
		JPanel pnlCtrlTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));

		// create label with hotkeys
		MVPLabel lblListTitle = new MVPLabel(label, _list); 
		pnlCtrlTitle.add(lblListTitle);  

		// optional contextual help button next to the title
		if (labelHelp != null){
			MVPHelpButton helpButton = new MVPHelpButton(lblListTitle, labelHelp); 
			helpButton.setBackground(Color.white);
			pnlCtrlTitle.add(helpButton);
		}

		// The createButtons call below must stay ahead of the loop that adds _buttons to the
		// button panel.
		add(pnlCtrlTitle, BorderLayout.NORTH); 

		// create buttons
		createButtons(buttonLabels, listeners, visibleRows, startIndex, 
		  startCount);

		// create list's panel
		add(new JScrollPane(_list), BorderLayout.CENTER);

		// create area where buttons will be placed
		JPanel pnlCtrlBtns = new JPanel();
		
		// WrappedFlowLayout lets the buttons wrap to the next row
		// if the dialog width shrinks
		pnlCtrlBtns.setLayout(new WrappedFlowLayout(FlowLayout.LEFT));

		// loop to place all buttons in panel
		for (int i = 0; i < _buttons.length; i++)
			pnlCtrlBtns.add(_buttons[i]);

		// WrappedFlowLayout sizes pnlCtrlBtns from its parent's width, so the panel needs a parent
		// (this panel) before its size is asked for. While that parent is still 0 wide, each
		// button after the first goes on its own row.
		add(pnlCtrlBtns, BorderLayout.SOUTH);
	}
   
}
