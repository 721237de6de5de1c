/*
 * Shows an integer CPI value as a high byte and a low byte in two text fields separated by a "."
 * label. Each edit to either field's document becomes an action event through changedUpdate, and
 * getCurrentValue reads both fields back as one string.
 */
package com.dranotia.clientui.device.settings;

import core.Element;
import core.StringElem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class DefaultCPITextPanel extends VMControl implements DocumentListener {

    private int defaultCPIvalue;
    
    Document text2Document;
    Document text1Document;
    
    LimitedIntegerTextField _text1,
    						_text2;
    
    
    public DefaultCPITextPanel (int CPIValue) {
    	super();
    	this.defaultCPIvalue = CPIValue;
    	// Splits the value by 256; for 1300 the high byte is 5 and the low byte is 1300 - 1280 =
    	// 20.
    	int highCPIbyte = defaultCPIvalue / 256;
    	int lowCPIbyte = defaultCPIvalue - ( highCPIbyte * 256 );    	
        setBackground(Color.white);

        _text1 = new LimitedIntegerTextField( 2 );
        _text1.setPreferredSize(new Dimension(25, 20));
        (_text1).setText("" +  highCPIbyte);
        text1Document = _text1.getDocument();
        text1Document.addDocumentListener(this);
        
        _text2 = new LimitedIntegerTextField( 3 );
        _text2.setPreferredSize(new Dimension(25, 20));
        _text2.setText("" + lowCPIbyte);
        text2Document = _text2.getDocument();
        text2Document.addDocumentListener(this);   

        JLabel decimal = new JLabel();
        decimal.setText(".");
        
        add(Box.createHorizontalStrut(45));
       
        add(_text1);
        add(decimal);
        add(_text2);
    }

    /**
     * Insert and remove events also route here, so each keystroke fires one action event with this
     * panel as its source.
     */
    public void changedUpdate(DocumentEvent event) {
        actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    }

    /**
     * Joins the field texts without recombining the bytes, so fields 5 and 20 give "520", not
     * 1300.
     */
    public Element getCurrentValue() {
    	return new StringElem((_text1).getText() + _text2.getText()); 
    }

    public void insertUpdate (DocumentEvent event) { changedUpdate(event); }

    public void removeUpdate (DocumentEvent event) { changedUpdate(event); }
    
  }
