/*
 * Sorts clicks the same way as the other listener, with three differences: a 400 ms double-click
 * window, a panel cast to OpPanelEx, and each button's own images kept in a table instead of
 * shared OpPanelTx icons. The owner should call populateIconHashtable before any click is sorted;
 * otherwise icons.get returns null and that null is what pressedButton receives. Button 129 sends
 * 129, 130 and 131, and button 145 sends 145, 146 and 147, for short, long and double clicks.
 */
package com.dranotia.clientui.device.printer.oppanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.Timer;

class ListenToButtonPressEx implements ActionListener,MouseListener
{

     int countPress =0;
     long mousePressTime =0;
     long mouseReleaseTime =0;
	 String toolTipString;
	 int buttonId =0;
     public BaseOpPanel base;
     int checkClick=0;
	 Hashtable buttonDetails;
     Hashtable icons;
     BaseOpPanel.PanelButton panelButton;

     /**
      * A 400 ms delay lets the second release of a double click arrive up to 0.4 s after the
      * first. Because the timer repeats by default, actionPerformed stops it after one fire.
      */
     Timer click = new Timer(400,this);

     ListenToButtonPressEx(String buttonCode,BaseOpPanel base)
     {
			this.base = base;
            icons = new Hashtable();
			buttonDetails= (Hashtable)((OpPanelEx) this.base).buttonHashReal.get(buttonCode);
			buttonId = new Integer(buttonDetails.get("selectableId").toString()).intValue();
			panelButton = (BaseOpPanel.PanelButton) buttonDetails.get("button");
     }

     /**
      * The array needs at least five entries in this order: default, short press, long press,
      * double press, rollover. Hashtable rejects null values, so a null among these five throws
      * NullPointerException. This class reads only the three press images.
      */
     public void populateIconHashtable(ImageIcon[] panelElement)
     {
        icons.put("default",panelElement[0]);
        icons.put("shortpress",panelElement[1]);
        icons.put("longpress",panelElement[2]);
        icons.put("doublepress",panelElement[3]);
        icons.put("rollover",panelElement[4]);
     }

     /**
      * This goes straight to the button and leaves the icons table unchanged; setIcon below works
      * the same way.
      */
     public void setRolloverIcon(ImageIcon icon)
     {
         panelButton.setRolloverIcon(icon);
     }

     public void setIcon(ImageIcon icon)
     {
         panelButton.setIcon(icon);
     }

     public void mouseClicked(MouseEvent evt)
     {
	 }

	 public void  mousePressed(MouseEvent evt)
     {
		   mousePressTime = System.currentTimeMillis();

     }


	 public void  mouseReleased(MouseEvent evt)
     {
		  mouseReleaseTime = System.currentTimeMillis();

		  // Example: a press held for 3500 ms gives a long click, and button 129 then sends 130.
		  // Type 3 also leaves countPress unchanged.
		  if(mouseReleaseTime - mousePressTime >3000)
		  {
			   setclickType(3);

		  }
          else if(countPress == 0)
		 {
			   setclickType(9);
			   click.start();
		 }
		 else if(countPress == 1)
		 {
			   click.stop();
			   setclickType(2);
			   countPress = 0;

		 }

		 // Every release except one completing a double click or a long press is counted.
		 if(checkClick!=2 && checkClick!=3){countPress++;}
	 }


	 public void  mouseEntered(MouseEvent evt)
     {
		panelButton.setToolTipText(toolTipString);
	 }


	 public void  mouseExited(MouseEvent evt)
     {
     }

	/**
	 * Fires on the event thread when no second release arrives within 400 ms, and reports a short
	 * click.
	 */
	public void actionPerformed(ActionEvent ev)
    {

     setclickType(1);

	 click.stop();
	 countPress =0;
     // timer expired without a second click: short click

    }

	 void setclickType(int col)
	 {
		 checkClick = col;

		 // A short click sends the button's own id and long and double clicks send the next two
		 // codes. Type 9 matches no branch, so nothing is sent while a click is pending.
		 if(buttonId == 129)
		 {
		  if(checkClick == 1)
		   {
				 toolTipString = "Short Click";
     			 panelButton.pressedButton((ImageIcon)icons.get("shortpress"));
				 base.onButtonPress(new Integer(129).toString());
		   }
          else if(checkClick == 3)
		  {
			     toolTipString = "Long Click";
			     panelButton.pressedButton((ImageIcon)icons.get("longpress"));
				 base.onButtonPress(new Integer(130).toString());
          }
		  else if(checkClick == 2)
   		  {
			      toolTipString = "Double Click";
			      panelButton.pressedButton((ImageIcon)icons.get("doublepress"));
				  base.onButtonPress(new Integer(131).toString());
	      }
		}
		else if(buttonId == 145)
		{
		  if(checkClick == 1)
		   {
				 toolTipString = "Short Click";
				 panelButton.pressedButton((ImageIcon)icons.get("shortpress"));
				 base.onButtonPress(new Integer(145).toString());
		   }
          else if(checkClick == 3)
		  {
			     toolTipString = "Long Click";
			     panelButton.pressedButton((ImageIcon)icons.get("longpress"));
				 base.onButtonPress(new Integer(146).toString());
          }
		  else if(checkClick == 2)
   		  {
			      toolTipString = "Double Click";
			      panelButton.pressedButton((ImageIcon)icons.get("doublepress"));
				  base.onButtonPress(new Integer(147).toString());
	      }
		}

	}

}
