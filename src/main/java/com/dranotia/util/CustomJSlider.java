/*
 * Slider whose tooltips are MyJToolTip instances with a BasicToolTipUI delegate; createToolTip
 * builds the tip, installs the delegate through the overridden setUI, then binds the tip to this
 * slider.
 */
package com.dranotia.util;

import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class CustomJSlider extends JSlider {

	public CustomJSlider(int orient, int sliderMin, int sliderMax, int sliderIncrement) {
		super(orient, sliderMin, sliderMax, sliderIncrement);
	}

	public JToolTip createToolTip() {
		MyJToolTip tip = new MyJToolTip();
		tip.setUI(new BasicToolTipUI());
		tip.setComponent(this);
		return tip;
	}

	/**
	 * Tooltip that installs its UI delegate through its own setUI method.
	 */
	public class MyJToolTip extends JToolTip {
		@Override
		protected void setUI(ComponentUI newUI) {
			// The old delegate is uninstalled before the swap and the new one installed after it;
			// listeners then get a "UI" change carrying both.
			if (this.ui != null) {
				this.ui.uninstallUI(this);
			}
			ComponentUI oldUI = this.ui;
			this.ui = newUI;
			if (this.ui != null) {
				this.ui.installUI(this);
			}
			firePropertyChange("UI", oldUI, newUI);
			revalidate();
			repaint();
		}
	}
}
