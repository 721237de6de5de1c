package com.dranotia.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A class that creates a panel with a 1-column JList in it.
 */

public class VertListPanel extends ListPanel
{
	public VertListPanel(String label, String[] buttonLabels, ActionListener[] listeners,
	  int[] maxButtonWidth,
	  int visibleRows, int startIndex, int startCount)
	{
		super(label, buttonLabels, listeners, maxButtonWidth, visibleRows,
		  startIndex, startCount);
	}

	// variant with a contextual help button next to the title
	public VertListPanel(String label, String[] buttonLabels, ActionListener[] listeners,
	  int[] maxButtonWidth,
	  int visibleRows, int startIndex, int startCount, String labelHelp)
	{
		super(label, buttonLabels, listeners, maxButtonWidth, visibleRows,
		  startIndex, startCount, labelHelp);
	}


	public VertListPanel(String label, ActionListener addListener,
	  ActionListener modifyListener, ActionListener removeListener,
	  ActionListener acceptListener, ActionListener rejectListener)
	{
		super(label, addListener, modifyListener, removeListener, acceptListener,
		  rejectListener);
	}
	   
   
	/**
	 * Lays out the title row at NORTH, the scrolling list at CENTER and the button row at SOUTH.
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

		add(pnlCtrlTitle, BorderLayout.NORTH); 

		// create buttons
		createButtons(buttonLabels, listeners, visibleRows, startIndex, 
		  startCount);

		// create list's panel
		add(new JScrollPane(_list), BorderLayout.CENTER);

		// create area where buttons will be placed
		JPanel pnlCtrlBtns = new JPanel();
		// Keep this block after the createButtons call, since the loop below adds whatever
		// _buttons holds at that point.
		pnlCtrlBtns.setLayout(new FlowLayout(FlowLayout.LEFT));

		// loop to place all buttons in panel
		for (int i = 0; i < _buttons.length; i++)
			pnlCtrlBtns.add(_buttons[i]);

		add(pnlCtrlBtns, BorderLayout.SOUTH);
	}
   
}
