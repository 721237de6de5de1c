/*
 * Panel that shows a printer's model name, the name of the first connected scanner if any, and a
 * printer graphic supplied by a visual proxy. The constructor stores the "Target" printer name.
 * initialize picks the proxy type: a bundled DAT resource for the printer family, cached binary
 * image data, or a property-file graphic. It then reads the model name and scans the connected
 * devices for a scanner. The widgets are built later on the Swing event thread with invokeLater,
 * and any GetDataException replaces the whole layout with an "Error" label.
 */
package com.dranotia.clientui.device.printer.graphic;

import com.dranotia.clientui.CachedOutputConduitAdapter;
import com.dranotia.clientui.GetDataException;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.showImg.FamilyId;
import com.dranotia.util.MVPFocusableLabel;
import com.dranotia.util.MVPLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class PrinterGraphic extends MVPanel {
    

    String      _printer;
    VisualProxy _imageProxy;

    public PrinterGraphic( OutputConduit conduit, Hashtable data ) {
        super( conduit );
        
        // data must map "Target" to a String; it prefixes every data key read in initialize.
        _printer = (String) data.get("Target");

        setLayout( new GridBagLayout() );
        setBackground( Color.white );
    }
    
    public void initialize() {
            
        try {
            
            CachedOutputConduitAdapter cacheConduit = new CachedOutputConduitAdapter( _conduit);
            
            // The String from FamilyId.map for the printer's familyId becomes part of the bundled
            // resource name checked next.
            String  family   = FamilyId.map( _conduit.getData( _printer + ".familyId").intValue() );
            
            // The stream is opened only to test that the resource exists; it is closed at once,
            // and a failure to close is ignored.
            InputStream  is = this.getClass().getResourceAsStream("/graphics/bin/DAT" + family + ".BIN");
            boolean showPrt = false;
            if ( is != null ) {
                try {
                    is.close();
                } catch ( IOException ioe ) {
                }


                Hashtable dataTable = new Hashtable( 2 );
                dataTable.put("Target", _printer );
                dataTable.put("LocalFiles", new Boolean( true ));
                
                _imageProxy = _conduit.requestVisualProxy( "clientui.device.printer.graphic.ShowPrtPrinterGraphic", dataTable );
                showPrt = true;
            } else if (cacheConduit.getData(_printer + ".graphics").getChild("ImageIds").hasChild("BINARY_DATA")) {

                Hashtable dataTable = new Hashtable( 2 );
                dataTable.put("Target", _printer );
                dataTable.put("LocalFiles", new Boolean( false ));
                

                _imageProxy = cacheConduit.requestVisualProxy( "clientui.device.printer.graphic.ShowPrtPrinterGraphic", dataTable );
                showPrt = true;
            } else {
                _imageProxy = cacheConduit.requestVisualProxy( "clientui.device.printer.graphic.PropFilePrinterGraphic", _printer);
                showPrt = false;
            }

            
            final String modelName = _conduit.getData( _printer + ".configuration.summary.modelName" ).stringValue();
            
            final String scanner;
            String tempScanner = null;
            // Stops at the first connected device that reports scanning capability. A
            // GetDataException for one device skips that device only, but a failure to read
            // connectedDevices itself goes to the outer catch.
            Enumeration connectedDeviceNames = cacheConduit.getData( _printer + ".connectedDevices").getChildNames();
            while ( connectedDeviceNames.hasMoreElements() && tempScanner == null ) {
                String connectedDeviceName = (String) connectedDeviceNames.nextElement();
                String deviceRoot = "deviceFactory.devices." + connectedDeviceName;
                try {
                    if (cacheConduit.getData( deviceRoot + ".capabilities.scanning").booleanValue()) {
                        tempScanner = cacheConduit.getData( deviceRoot + ".scannerName" ).stringValue();
                    }
                } catch (GetDataException gde) {
                }
            }
            scanner = tempScanner;

        	// Copied into final locals because the anonymous Runnable can only capture final
        	// locals.
        	final boolean finalShowPrt = showPrt;
        	
        	SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {                
                        // Row 0 holds the printer label and value, row 1 the scanner pair when
                        // present, and the next row the graphic spanning both columns with weighty
                        // 1 so it takes the leftover height.
                        GridBagConstraints gridBagConstraints = new GridBagConstraints();
                        
                        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
                        gridBagConstraints.gridx = 0;
                        gridBagConstraints.gridy = 0;
                        gridBagConstraints.weightx = 0.0D;
                        gridBagConstraints.weighty = 0.0D;
                        gridBagConstraints.insets = new Insets( 10, 10, 0, 0);
                        
                        MVPLabel printerLabel = new MVPLabel( "PrinterSemicolon" );
                        add( printerLabel, gridBagConstraints);
                        
                        gridBagConstraints.gridx++;
                        gridBagConstraints.weightx = 1;
                        MVPFocusableLabel printerValueLabel = new MVPFocusableLabel();
                        printerValueLabel.setTextLiteral( modelName );
                        // The accessible name joins the label's accessible name with the value so
                        // a screen reader reads both together.
                        printerValueLabel.getAccessibleContext().setAccessibleName( printerLabel.getAccessibleContext().getAccessibleName() + modelName );
                        add( printerValueLabel, gridBagConstraints);
                        
                        if ( scanner != null ) {
                        	gridBagConstraints.gridx = 0;
                        	gridBagConstraints.gridy++;
                        	gridBagConstraints.weightx = 0;
                        	gridBagConstraints.insets = new Insets( 5, 10, 0, 0);
                        	
                        	MVPLabel scannerLabel = new MVPLabel( "ScanUnitSemicolon" );
                        	add( scannerLabel, gridBagConstraints);
                        	
                        	gridBagConstraints.gridx++;
                        	gridBagConstraints.weightx = 1;
                        	MVPFocusableLabel scannerValueLabel = new MVPFocusableLabel();
                        	scannerValueLabel.setTextLiteral( scanner );
                        	scannerValueLabel.getAccessibleContext().setAccessibleName( scannerLabel.getAccessibleContext().getAccessibleName() + scanner );
                        	add( scannerValueLabel, gridBagConstraints);
                        }
                        
                        gridBagConstraints.gridx = 0;
                        gridBagConstraints.gridy++;
                        gridBagConstraints.weighty = 1;
                        gridBagConstraints.gridwidth = 2;
                        // ShowPrt graphics get a 10-pixel margin all round; the property-file
                        // graphic gets only 10 on top and 3 on the left.
                        gridBagConstraints.insets = finalShowPrt ? new Insets( 10, 10, 10, 10) : new Insets( 10, 3, 0, 0);
                        // The proxy must be a JComponent for this cast to succeed.
                        add( (JComponent) _imageProxy, gridBagConstraints);
                        
                        revalidate();
                        repaint();
                    }
                }
            );

                
        } catch (GetDataException gde) {
            
        	SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            // Switches to BorderLayout and shows only an "Error" label at the top.
                            setLayout( new BorderLayout() );
                            add( new MVPFocusableLabel("Error"), BorderLayout.NORTH );
                            revalidate();
	                        repaint();
                        }
                    }
                )
        ;
        }       
    }
    
    public void shutDown() {
        super.shutDown();

        try {
            // _imageProxy is null if initialize never ran or failed before assigning it; the
            // resulting NullPointerException is ignored.
            _imageProxy.shutDown();
        } catch ( NullPointerException npe ) {}
    }
}
