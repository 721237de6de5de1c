/*
 * Lets the user pick one of nine color-space options with radio buttons and print color samples
 * for it on a target device. Each button's action listener stores its code string in _colorType.
 * Print sends that code in a single-element list to the "colorSamples" method of the target's
 * configuration object, then resets the selection to the first option. initialize must run first,
 * since it sets both the default button and the default code; before that _colorType is null.
 */
package com.dranotia.clientui.device.printer;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPRadioButton;
import com.dranotia.util.MVPRadioButtonGroup;

import core.ListElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ColorSamples extends MVPanel
{
   /**
    * Device name from the "Target" setting, used as the prefix of the remote object path in
    * onPrint.
    */
   String                              _target;
   MVPButton                        _printButton;
   MVPRadioButtonGroup          _radioButtonGroup;
   MVPRadioButton                   sRGB_Display;
   MVPRadioButton                   sRGB_Vivid;
   MVPRadioButton                   Display_True_Black;
   MVPRadioButton                   Vivid;
   MVPRadioButton                   Off_RGB;
   MVPRadioButton                   US_CMYK;
   MVPRadioButton                   Euro_CMYK;
   MVPRadioButton                   Vivid_CMYK;
   MVPRadioButton                   Off_CMYK;
   /**
    * The code that is sent; only the listeners, initialize and onPrint set it, so a button
    * selected in code must be paired with a matching assignment.
    */
   private String                   _colorType;

   public ColorSamples( OutputConduit conduit, Hashtable settings )
   {
      super( conduit , true, true);
      _target = (String) settings.get("Target");
      
      setLayout(new BorderLayout());
      
      // An inner GridBag panel placed at NORTH, so the column of options keeps its natural height
      // at the top.
      final JPanel panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      panel.setBackground(Color.white); 

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(0, 0, 0, 10);
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      constraints.gridx = 0;
      constraints.gridy = 0;
           
      // The group makes the nine buttons mutually exclusive; it does not update _colorType by
      // itself.
      _radioButtonGroup = new MVPRadioButtonGroup();
      
      sRGB_Display = new MVPRadioButton("sRGB_Display");
      sRGB_Display.setEnabled( true );
      sRGB_Display.setBackground(Color.white);
      panel.add( sRGB_Display, constraints );     
      _radioButtonGroup.add(sRGB_Display);
      // Button label sRGB_Display maps to code csDisplay_RGB, the same pair that initialize and
      // onPrint use as the default.
      sRGB_Display.addActionListener
      (
         new ActionListener()
         {
            public void actionPerformed( ActionEvent event )
            {
               _colorType = "csDisplay_RGB";
            }
         }
      );
      
      // Each gridy++ moves the next option down one row in column 0.
      constraints.gridy++;   
      sRGB_Vivid = new MVPRadioButton("sRGB_Vivid");
      sRGB_Vivid.setEnabled( true );
      sRGB_Vivid.setBackground(Color.white);
      panel.add( sRGB_Vivid, constraints );     
      _radioButtonGroup.add(sRGB_Vivid);
      sRGB_Vivid.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csVivid_RGB";
             }
          }
      );  // End of new ActionListener()
      
      constraints.gridy++;   
      Display_True_Black = new MVPRadioButton("Display_True_Black");
      Display_True_Black.setEnabled( true );
      Display_True_Black.setBackground(Color.white);
      panel.add( Display_True_Black, constraints );     
      _radioButtonGroup.add(Display_True_Black);
      Display_True_Black.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                // The label and the code differ here: Display_True_Black sends
                // csDisplay_RealK_RGB.
                _colorType = "csDisplay_RealK_RGB";
             }
          }
      );  // End of new ActionListener()   
      
      constraints.gridy++;
      Vivid = new MVPRadioButton("Vivid");
      Vivid.setEnabled(true);
      Vivid.setBackground(Color.white);
      panel.add( Vivid, constraints );     
      _radioButtonGroup.add(Vivid);
      Vivid.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                // The label Vivid sends csVivid_CLR, which is separate from the csVivid_RGB and
                // csVivid_CMYK codes.
                _colorType = "csVivid_CLR";
             }
          }
      );  // End of new ActionListener()
      
      constraints.gridy++;   
      Off_RGB = new MVPRadioButton("Off_RGB");
      Off_RGB.setEnabled( true );
      Off_RGB.setBackground(Color.white);
      panel.add( Off_RGB, constraints );     
      _radioButtonGroup.add(Off_RGB);
      Off_RGB.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csOff_RGB";
             }
          }
      );  // End of new ActionListener()
     
      constraints.gridy++;   
      US_CMYK = new MVPRadioButton("US_CMYK");
      US_CMYK.setEnabled( true );
      US_CMYK.setBackground(Color.white);
      panel.add( US_CMYK, constraints );     
      _radioButtonGroup.add(US_CMYK);
      US_CMYK.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csUS_CMYK";
             }
          }
      );  // End of new ActionListener()
      
      constraints.gridy++;   
      Euro_CMYK = new MVPRadioButton("Euro_CMYK");
      Euro_CMYK.setEnabled( true );
      Euro_CMYK.setBackground(Color.white);
      panel.add( Euro_CMYK, constraints );     
      _radioButtonGroup.add(Euro_CMYK);
      Euro_CMYK.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csEuro_CMYK";
             }
          }
      );  // End of new ActionListener()

      constraints.gridy++;   
      Vivid_CMYK = new MVPRadioButton("Vivid_CMYK");
      Vivid_CMYK.setEnabled( true );
      Vivid_CMYK.setBackground(Color.white);
      panel.add( Vivid_CMYK, constraints );     
      _radioButtonGroup.add(Vivid_CMYK);
      Vivid_CMYK.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csVivid_CMYK";
             }
          }
      );  // End of new ActionListener()      

      constraints.gridy++;   
      Off_CMYK = new MVPRadioButton("Off_CMYK");
      Off_CMYK.setEnabled( true );
      Off_CMYK.setBackground(Color.white);
      panel.add( Off_CMYK, constraints );     
      _radioButtonGroup.add(Off_CMYK);
      Off_CMYK.addActionListener
      (
          new ActionListener()
          {
             public void actionPerformed( ActionEvent event )
             {
                _colorType = "csOff_CMYK";
             }
          }
      );  // End of new ActionListener()
             
      constraints.gridy++;
      // Wider insets on every side set the Print button apart from the option list.
      constraints.insets = new Insets(10, 10, 10, 10);
      _printButton = new MVPButton("Print", MVPButton.PLAIN_BUTTON);
      _printButton.addActionListener
      (
         new ActionListener()
         {
            public void actionPerformed( ActionEvent event )
            {
               onPrint();
            }
         }
      );
      panel.add(_printButton,constraints);
      add(panel, BorderLayout.NORTH);
   }      

   /**
    * Selecting the button and assigning the code together keeps the visible choice and the code
    * that gets sent in agreement.
    */
   public void initialize()
   {
      sRGB_Display.setSelected(true);
      _colorType = "csDisplay_RGB";
   }
   
   protected void onPrint()
   {
      try
      {      
        // For example, target "p1" with sRGB_Vivid chosen calls method "colorSamples" on
        // "p1.configuration" with the list ["csVivid_RGB"].
        _conduit.callMethod(_target + ".configuration", "colorSamples", new ListElem().add( _colorType ));

         // Reset the selection to the top item, sRGB_Display, after printing.
         sRGB_Display.setSelected(true);
         _colorType = "csDisplay_RGB";
      }
      
      catch( Exception exception )
      {
         // Failures are reported to the user.
         exception.printStackTrace();
         // The selection is not reset on failure, so the user can retry with the same option.
         JOptionPane.showMessageDialog(this, "Printing color samples failed: " + exception.getMessage(),
               "Print", JOptionPane.ERROR_MESSAGE);
      }
   }
}
