/*
 * Find panel whose criteria come from a filter dialog rather than typed text. The chosen settings
 * are held as one newline-separated string in _filters, loaded from the user area in initialize
 * and saved with putData whenever the dialog is confirmed. Find is allowed only while that string
 * does not begin with "false\n". getFilterParameters splits the string into the list that
 * FindByFilter sends when it creates or updates the temporary folder.
 */
package com.dranotia.clientui.device.find;

import com.dranotia.clientui.MethodAdapter;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.filter.FilterDialog;
import com.dranotia.util.MVPButton;

import core.ListElem;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This panel lets users search their list of devices using the filter
 * settings chosen in a filter dialog.
 */

public class FindByAdvancedSearch extends FindByFilter
{

  /**
   * Assigned in getDataEntryPanel during the superclass constructor; having no initializer, it is
   * not reset when this class's field initializers run.
   */
  MVPButton _searchButton;

  /**
   * This initializer runs after the superclass constructor and keeps Find disabled until real
   * settings are loaded or chosen.
   */
  String _filters = "false\n";

  public FindByAdvancedSearch(OutputConduit conduit)
  {
    super(conduit);
  }

  public void initialize()
  {
    super.initialize();
    try
    {
      // _persistentData comes from super.initialize; if this read throws a MethodException or a
      // NullPointerException, _filters keeps its previous value and Find is left unchanged.
      _filters = _conduit
          .callMethod(_persistentData, "getData",
              (new ListElem()).add("MarkVision").add("FindByAdvancedSearch"))
          .stringValue();

      enableFind(_filters.startsWith("false\n") == false);
    }
    catch (MethodException e)
    {

    }
    catch (NullPointerException e)
    {
    }
  }

  /**
   * Refreshing reopens the filter dialog rather than reloading the stored settings.
   */
  public void refresh()
  {
    onFindParameters();
  }

  public void setEnabled(boolean enable)
  {
    super.setEnabled(enable);

    _searchButton.setEnabled(enable);
  }

  protected JComponent getDataEntryPanel()
  {
    JPanel searchPanel = new JPanel();
    searchPanel.setBackground(Color.white);
    searchPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));

    _searchButton = new MVPButton("FindParameters");
    _searchButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        onFindParameters();
      }
    });

    searchPanel.add(_searchButton);

    return searchPanel;
  }

  protected String getSearchText()
  {
    return null;
  }

  protected String getFindString()
  {
    return "(" + _labels.getString("AdvancedSearch") + ")";

  }

  /**
   * Splits on newlines while keeping the delimiters, adding the text before each newline; for
   * "a\n\nb" the list is ["a", ""], since an empty line adds an empty string and text after the
   * last newline is dropped.
   */
  protected ListElem getFilterParameters()
  {
    ListElem list = new ListElem();

    StringTokenizer tokens = new StringTokenizer(_filters, "\n", true);
    String value = "";

    while (tokens.hasMoreTokens())
    {
      String token = tokens.nextToken();

      if (token.equals("\n"))
      {
        list.add(value);
        value = "";
      }
      else
        value = token;
    }

    return list;
  }

  protected void onFindParameters()
  {
    // The search button is disabled for the rest of this method and re-enabled at the end, whether
    // or not OK was pressed.
    _searchButton.setEnabled(false);

    Hashtable hash = new Hashtable(3);

    hash.put("Settings", _filters);
    hash.put("LoadAndSave", new Boolean(true));
    hash.put("AllowFalse", new Boolean(false));

    FilterDialog dialog = null;

    // Any top-level ancestor that is not a JFrame is cast to JDialog to serve as the dialog owner.
    Container owner = getTopLevelAncestor();

    if (owner instanceof JFrame)
    {
      dialog = new FilterDialog(_conduit, (JFrame) owner, _labels
          .getString("FindParameters"), hash, "tips_find_parameters");
    }
    else
    {
      dialog = new FilterDialog(_conduit, (JDialog) owner, _labels
          .getString("FindParameters"), hash, "tips_find_parameters");
    }

    dialog.show();

    if (dialog.okPressed())
    {
      _filters = dialog.getFilters();

      // Confirmed settings update Find at once and are then written to the user area.
      enableFind(_filters.startsWith("false\n") == false);

      _conduit.callMethod(_persistentData, "putData", (new ListElem()).add(
          "MarkVision").add("FindByAdvancedSearch").add(_filters),
          new MethodAdapter());
    }

    _searchButton.setEnabled(true);
  }

  protected boolean shouldEnableFind()
  {
    return _filters.startsWith("false\n") == false;
  }
}
