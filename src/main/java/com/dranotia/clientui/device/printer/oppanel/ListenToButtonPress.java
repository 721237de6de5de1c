/*
 * Sorts mouse gestures on one panel button into short, double and long clicks and sends a command
 * code for each to the panel. A hold of more than 3000 ms counts as a long click. Otherwise a 200
 * ms Swing timer, started on the first release, tells a single click from a double one. The
 * constructor needs the panel to be an OpPanelTx whose buttonHashReal holds, under the button
 * code, a table with selectableId and button entries. Commands are sent only for selectable ids
 * 146 and 130.
 */
package com.dranotia.clientui.device.printer.oppanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.Timer;

class ListenToButtonPress implements ActionListener,MouseListener
{

     /**
      * Counts the releases in the current click sequence: 0 before the first release, 1 while the
      * timer waits for a second.
      */
     int countPress =0;
     long mousePressTime =0;
     long mouseReleaseTime =0;
	 String toolTipString;
	 int buttonId =0;
     public BaseOpPanel base;
     /**
      * Holds the last click type: 1 short, 2 double, 3 long, or 9 for a first release still
      * waiting on the timer.
      */
     int checkClick=0;
	 Hashtable buttonDetails;

     BaseOpPanel.PanelButton panelButton;

     /**
      * Swing timers repeat by default, so actionPerformed stops this one after its first fire.
      */
     Timer click = new Timer(200,this);

     ListenToButtonPress(String buttonCode,BaseOpPanel base)
     {
			this.base = base;
			buttonDetails= (Hashtable)((OpPanelTx) this.base).buttonHashReal.get(buttonCode);
			buttonId = new Integer(buttonDetails.get("selectableId").toString()).intValue();
			panelButton = (BaseOpPanel.PanelButton) buttonDetails.get("button");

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

		  // Example: a press at 0 ms and release at 150 ms with countPress 0 marks the click
		  // pending and starts the timer. A second release before the timer fires finds countPress
		  // 1 and becomes a double click. If none comes, the timer reports a short click.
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

		 // Counts every release except the one that completes a double click, which has already
		 // reset the count, and a long hold, which is not part of a click sequence.
		 if(checkClick!=2 && checkClick!=3){countPress++;}
	 }


	 public void  mouseEntered(MouseEvent evt)
     {
		// The tooltip shows the type of the last click sorted. It stays null until one has been.
		panelButton.setToolTipText(toolTipString);
	 }


	 public void  mouseExited(MouseEvent evt)
     {
     }

	public void actionPerformed(ActionEvent ev)
    {

     // Runs on the event thread once the window passes with only one release counted.
     setclickType(1);

	 click.stop();
	 countPress =0;
     // timer expired without a second click: short click

    }

	 void setclickType(int col)
	 {
		 checkClick = col;

		 // Button 146 sends 145, 146 and 147 for short, long and double clicks, and button 130
		 // sends 129, 130 and 131. Type 9 matches no branch, so a pending first release sends
		 // nothing.
		 if(buttonId == 146)
		 {
		  if(checkClick == 1)
		   {
				 toolTipString = "Short Click";
				 panelButton.pressedButton(OpPanelTx._buttonShortClick);
				 base.onButtonPress(new Integer(145).toString());
		   }
          else if(checkClick == 3)
		  {
			     toolTipString = "Long Click";
			     panelButton.pressedButton(OpPanelTx._buttonLongClick);
				 base.onButtonPress(new Integer(146).toString());
          }
		  else if(checkClick == 2)
   		  {
			      toolTipString = "Double Click";
			      panelButton.pressedButton(OpPanelTx._buttonDoubleClick);
				  base.onButtonPress(new Integer(147).toString());
	      }
		}
		else if(buttonId == 130)
		{
		  if(checkClick == 1)
		   {
				 toolTipString = "Short Click";
     			 panelButton.pressedButton(OpPanelTx._buttonShortClick);
				 base.onButtonPress(new Integer(129).toString());
		   }
          else if(checkClick == 3)
		  {
			     toolTipString = "Long Click";
			     panelButton.pressedButton(OpPanelTx._buttonLongClick);
				 base.onButtonPress(new Integer(130).toString());
          }
		  else if(checkClick == 2)
   		  {
			      toolTipString = "Double Click";
			      panelButton.pressedButton(OpPanelTx._buttonDoubleClick);
				  base.onButtonPress(new Integer(131).toString());
	      }
		}

	}

}
