/*
 * Builds a dialog that creates a new LDAP or LDAP+GSSAPI configuration, or edits an existing one,
 * and sends it to one or more targets. buildGUI first turns the stored configuration (child 2 of
 * _data) into three lists of descriptor maps. buildPanel then lays each descriptor out as a label
 * plus a CertComponents row. Each row wraps one factory-made control and rechecks the required
 * fields on every change to enable Ok. applyAction collects the row values through getSettingList,
 * merges the group data set by setGroupData, and posts a task that calls securityConfig once per
 * ';'-separated target. buildGUI must run before any method that scans _createLDAPConfPanel.
 */
package com.dranotia.clientui.device.security;

import com.dranotia.clientui.MVEventListener;
import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;
import com.dranotia.clientui.device.settings.Control;
import com.dranotia.clientui.device.settings.ControlFactory;
import com.dranotia.util.MVPButton;
import com.dranotia.util.MVPHelpButton;
import com.dranotia.util.MVPLabel;

import core.BooleanElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The panel handed to either constructor must be an LDAPConfigurations, because buildGUI,
 * applyAction and onDialogClose cast _panel to that type.
 */
public class CreateLDAPConfiguration extends AbstractDialog
{
   private static final long serialVersionUID = -9163666824637321221L;
   protected MVPButton _resetButton;
   protected MVPLabel _label;
   /**
    * Holds the groups list and group search base. buildGUI seeds it from the stored configuration,
    * and setGroupData replaces it. applyAction removes groupSearchBase from it.
    */
   private MapElem _groupDataElement;
   ControlFactory _factory;
   String name = "";
   protected JPanel _createLDAPConfPanel;

   /**
    * Either "ADD_MODE" or "EDIT_MODE". applyAction uses it to choose between the set* and modify*
    * calls. validateSettingsForGroups acts only in edit mode.
    */
   String _mode = "ADD_MODE";

   /**
    * May name several targets separated by ';'. applyAction calls the server once for each one.
    */
   String _target;

   private JFrame frame;
   /**
    * Mode strings compared against _LDAPMode. Any value other than ldapMode is treated as GSSAPI
    * by setDialogTitle, but the apply calls test for ldapGssapiMode itself.
    */
   static final String ldapMode = "LDAP";
   static final String ldapGssapiMode = "LDAP+GSSAPI";

   private ListElem _generalInfoSettingsList;

   private ListElem _mfpCredentialSettingsList;
   private ListElem _searchCredentialSettingsList;
   /**
    * Caches child 2 of _data the first time any descriptor builder finds it. It stays null in add
    * mode, and setupGroups falls back to it when no group data exists.
    */
   private Element configurationElement;
   /**
    * Receives the groupSearchBase element that applyAction detaches from the group data, so the
    * posted task can put it into the settings map.
    */
   protected Element _groupElem;

   Element groupDataElement;

   protected String _LDAPMode;

   /**
    * When true, the email and full-name attribute rows are left out of the general section.
    */
   protected boolean _sfp = false;

   /**
    * Add mode. _data comes from the superclass without a current setting, and name stays empty.
    */
   public CreateLDAPConfiguration(JFrame frame, OutputConduit gg, MVPanel panel, Dimension dim, String target,
         String ldapMode)
   {
      super(frame, gg, panel, dim);
      this.frame = frame;
      _target = target;
      _LDAPMode = ldapMode;
   }

   /**
    * Edit mode. currentSetting must have a map at child 2 with a "name" entry, or the constructor
    * throws.
    */
   public CreateLDAPConfiguration(JFrame frame, OutputConduit gg, MVPanel panel, Dimension dim, String target,
         Element currentSetting, String ldapMode)
   {
      super(frame, gg, panel, dim, currentSetting);
      _mode = "EDIT_MODE";
      // The original setup name is kept apart from the editable field so that modify calls can
      // still identify the configuration after the user renames it.
      name = currentSetting.getChild(2).getChild("name").stringValue();
      _target = target;
      _LDAPMode = ldapMode;
   }

   @Override
   public void buildGUI()
   {
      // These values replace whatever the constructor received, so the panel's mode and sfp flag
      // decide which rows are generated.
      _LDAPMode = ((LDAPConfigurations)_panel)._mode;
      _sfp = ((LDAPConfigurations)_panel)._sfp;

      // The group map is built only when stored data exists. Otherwise _groupDataElement stays
      // null until the groups dialog sets it.
      if (_data != null && _data.hasChild(2))
      {
         MapElem grpData = new MapElem();
         grpData.addChild("groups", _data.getChild(2).getChild("groups"));
         grpData.addChild("groupSearchBase", _data.getChild(2).getChild("groupSearchBase"));
         this.setGroupData(grpData);
      }

      // The lists must exist before buildPanel runs, because buildPanel reads all three fields,
      // and _factory must be set before the rows are created.
      _generalInfoSettingsList = generateGeneralInfoSettings();

      _mfpCredentialSettingsList = generateMfpCredentialSettings();

      _searchCredentialSettingsList = generateSearchCredentialSettings();
      _factory = new ControlFactory();

      JPanel cp = (JPanel)getContentPane();

      cp.setLayout(new BorderLayout(0, 15));
      cp.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));

      // buildPanel builds a fresh panel and fresh rows on each call and reassigns
      // _createLDAPConfPanel. After the second call the field refers to the panel inside the
      // scroll pane, and that is the panel that reset, getSettingList and validation scan.
      cp.add(buildPanel(), BorderLayout.CENTER);
      JScrollPane jScrollPane = new JScrollPane(buildPanel());
      jScrollPane.setBorder(BorderFactory.createEmptyBorder(8, 5, 8, 5));
      // With no constraint, BorderLayout places the scroll pane in CENTER.
      cp.add(jScrollPane);

      JPanel bottonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

      // Reset Button
      _resetButton = new MVPButton("Reset");
      // Reset puts every row back to the value it had when built, then disables Ok and Reset until
      // the next edit. A CertComponents change enables them again.
      _resetButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            reset();
            _applyButton.setEnabled(false);
            _resetButton.setEnabled(false);
         }
      });

      // Ok and Reset start disabled. CertComponents.actionPerformed enables them once a control
      // changes and the required fields are filled.
      _resetButton.setEnabled(false);
      bottonPanel.add(_resetButton);

      // OK Button
      _applyButton = new MVPButton("Ok");
      // applyAction only posts the server work, so the dialog closes without waiting for those
      // calls to finish.
      _applyButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            applyAction();
            dispose();
         }
      });

      _applyButton.setEnabled(false);
      bottonPanel.add(_applyButton);

      // Cancel Button
      _cancelButton = new MVPButton("Cancel");
      _cancelButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent event)
         {
            dispose();

         }
      });

      bottonPanel.add(_cancelButton);
      cp.add(bottonPanel, BorderLayout.SOUTH);

      // Setup the title and frame size.
      setDialogTitle();
      pack();
      setSize(_dim.width, _dim.height);

      // Centers the dialog. For example, a 1920x1080 screen and a 450x500 size give location (735,
      // 290).
      Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation((scr.width - _dim.width) / 2, (scr.height - _dim.height) / 2);
   }

   /**
    * Each list entry is a one-key map from a label key to the variable descriptor. buildPanel uses
    * that key as the row label and CertComponents uses it to pick help buttons.
    */
   private ListElem generateGeneralInfoSettings()
   {

      ListElem list = new ListElem();

      // Only the setup name is marked validationRequired. Port and timeout come as spinners
      // ranging 1-65535 (default 389) and 5-300 (default 30).
      list.add(textFieldVariableInfo("SetupName", "name", 128, "", BooleanElem.TRUE));

      list.add(textFieldVariableInfo("LDAPServerAddress", "serverAddress", 128, "", BooleanElem.FALSE));

      list.add(spinnerVariableInfo("ServerPort", "serverPort", 1, 65535, 389, BooleanElem.FALSE));

      list.add(comboBoxVariableInfo("UseSSLTLS", "useSSL", 255, "", BooleanElem.FALSE));

      list.add(textFieldVariableInfo("UserIdAttribute", "useridAttribute", 32, "cn", BooleanElem.FALSE));

      if (!_sfp)
      {
         list.add(textFieldVariableInfo("emailAttribute", "emailAttribute", 48, "mail", BooleanElem.FALSE));
         list.add(textFieldVariableInfo("fullnameAttribute", "fullnameAttribute", 48, "cn", BooleanElem.FALSE));
      }

      list.add(textFieldVariableInfo("SearchBase", "searchBase", 128, "", BooleanElem.FALSE));

      list.add(spinnerVariableInfo("SearchTimeout", "searchTimeout", 5, 300, 30, BooleanElem.FALSE));

      // The RequiredUserInput combo and the anonymous-bind checkbox exist only in plain LDAP mode.
      // The GSSAPI form therefore never has an "anonBind" row.
      if (_LDAPMode.equals(CreateLDAPConfiguration.ldapMode))
      {
         list.add(comboBoxVariableInfo("RequiredUserInput", "userInput", 64, "", BooleanElem.FALSE));
      }

      return list;

   }

   /**
    * In LDAP mode the anonymous-bind checkbox comes before the DN and password rows, and
    * validateComponents enables or disables those two rows according to it.
    */
   private ListElem generateMfpCredentialSettings()
   {

      ListElem list = new ListElem();

      if (_LDAPMode.equals(CreateLDAPConfiguration.ldapMode))
      {
         list.add(checkBoxVariableInfo("AnonymousBind", "anonBind", 64, 1, BooleanElem.FALSE));
      }

      list.add(textFieldVariableInfo("LDAPMFPDistinguishedName", "mfpDN", 255, "", BooleanElem.FALSE));

      list.add(passwordFieldVariableInfo("LDAPMFPPassword", "mfpPassword", 64, "", BooleanElem.FALSE));

      return list;
   }

   /**
    * Each custom object-class checkbox is followed by a text field with an empty label key.
    * buildPanel places that field on the checkbox's row instead of giving it its own label.
    */
   private ListElem generateSearchCredentialSettings()
   {

      ListElem list = new ListElem();

      list.add(checkBoxVariableInfo("Person", "objClassPerson", 64, 1, BooleanElem.FALSE));
      list.add(checkBoxVariableInfo("CustomObjectClass1", "useObjClass1", 64, 0, BooleanElem.FALSE));
      list.add(textFieldVariableInfo("", "objClass1", 64, "", BooleanElem.FALSE));

      list.add(checkBoxVariableInfo("CustomObjectClass2", "useObjClass2", 64, 0, BooleanElem.FALSE));
      list.add(textFieldVariableInfo("", "objClass2", 64, "", BooleanElem.FALSE));

      list.add(checkBoxVariableInfo("CustomObjectClass3", "useObjClass3", 64, 0, BooleanElem.FALSE));
      list.add(textFieldVariableInfo("", "objClass3", 64, "", BooleanElem.FALSE));

      return list;

   }

   /**
    * Builds a String descriptor for a text row. The current value is the stored entry for id str2
    * if one exists, otherwise str3. For example, a new setup's "useridAttribute" starts as "cn",
    * while an edited one shows its stored value.
    */
   private MapElem textFieldVariableInfo(String str1, String str2, int s1, String str3, BooleanElem bool)
   {
      Element ce = null;

      // configurationElement is a field, so once set from _data it stays set for every later
      // builder call.
      if (_data != null)
         if (_data.hasChild(2))
            configurationElement = _data.getChild(2);

      if (configurationElement != null)
         if (configurationElement.hasChild(str2))
            ce = configurationElement.getChild(str2);
         else
            ce = new StringElem(str3);

      else
         ce = new StringElem(str3);

      // Descriptor shape: variableInformation holds flags, commandType, maxLength and
      // validationRequired, current holds the value shown, and id holds the settings key that
      // getSettingList later reports.
      MapElem list = new MapElem();
      MapElem list1 = new MapElem();
      MapElem list2 = new MapElem();
      list2.addChild("variableFlags.isBoolean", new StringElem("No"));
      list2.addChild("variableFlags.noInfoReturned", new StringElem("No"));
      list2.addChild("variableFlags.readOnly", new StringElem("No"));
      list2.addChild("commandType", new StringElem("String"));
      list2.addChild("maxLength", new IntegerElem(s1));
      list2.addChild("validationRequired", bool);

      list1.addChild("variableInformation", list2);
      list1.addChild("current", ce);
      list1.addChild("id", new StringElem(str2));

      list.addChild(str1, list1);

      return list;
   }

   /**
    * Same lookup and shape as textFieldVariableInfo, with the extra isPasswordType flag set to
    * "Yes".
    */
   private MapElem passwordFieldVariableInfo(String str1, String str2, int s1, String str3, BooleanElem bool)
   {
      Element ce = null;

      if (_data != null)
         if (_data.hasChild(2))
            configurationElement = _data.getChild(2);

      if (configurationElement != null)
         if (configurationElement.hasChild(str2))
            ce = configurationElement.getChild(str2);
         else
            ce = new StringElem(str3);

      else
         ce = new StringElem(str3);

      MapElem list = new MapElem();
      MapElem list1 = new MapElem();
      MapElem list2 = new MapElem();
      list2.addChild("variableFlags.isBoolean", new StringElem("No"));
      list2.addChild("variableFlags.noInfoReturned", new StringElem("No"));
      list2.addChild("variableFlags.readOnly", new StringElem("No"));
      list2.addChild("variableFlags.isPasswordType", new StringElem("Yes"));
      list2.addChild("commandType", new StringElem("String"));
      list2.addChild("maxLength", new IntegerElem(s1));
      list2.addChild("validationRequired", bool);

      list1.addChild("variableInformation", list2);
      list1.addChild("current", ce);
      list1.addChild("id", new StringElem(str2));

      list.addChild(str1, list1);

      return list;
   }

   /**
    * Builds an On/Off descriptor with values 1/0. s1 is not read. With no stored configuration the
    * default s2 applies ("Person" starts On). With a stored configuration lacking the key, the row
    * shows 0 rather than s2.
    */
   private MapElem checkBoxVariableInfo(String str1, String str2, int s1, int s2, BooleanElem bool)
   {
      Element ce = null;

      if (_data != null)
         if (_data.hasChild(2))
            configurationElement = _data.getChild(2);

      // Note the asymmetry: a missing key in an existing configuration gives 0, while no
      // configuration at all gives the caller's default.
      if (configurationElement != null)
         if (configurationElement.hasChild(str2))
            ce = configurationElement.getChild(str2);
         else
            ce = new IntegerElem(0);

      else
         ce = new IntegerElem(s2);

      MapElem list = new MapElem();
      MapElem list1 = new MapElem();
      MapElem list2 = new MapElem();
      list2.addChild("variableFlags.isBoolean", new StringElem("Yes"));
      list2.addChild("variableFlags.noInfoReturned", new StringElem("No"));
      list2.addChild("variableFlags.readOnly", new StringElem("No"));
      list2.addChild("commandType", new StringElem("Setting"));
      list2.addChild("validationRequired", bool);

      list1.addChild("variableInformation", list2);
      list1.addChild("current", ce);
      list1.addChild("0.text", new StringElem("Off"));
      list1.addChild("0.value", new IntegerElem(0));
      list1.addChild("1.text", new StringElem("On"));
      list1.addChild("1.value", new IntegerElem(1));
      list1.addChild("id", new StringElem(str2));
      list.addChild(str1, list1);

      return list;
   }

   /**
    * Builds a RangeCombo descriptor from s1 to s2 in steps of 1. As in the checkbox builder, a
    * stored configuration lacking the key yields 0, while no configuration yields s3, for example
    * 389 for serverPort.
    */
   private MapElem spinnerVariableInfo(String str1, String str2, int s1, int s2, int s3, BooleanElem bool)
   {
      Element ce = null;

      if (_data != null)
         if (_data.hasChild(2))
            configurationElement = _data.getChild(2);

      if (configurationElement != null)
         if (configurationElement.hasChild(str2))
            ce = configurationElement.getChild(str2);
         else
            ce = new IntegerElem(0);

      else
         ce = new IntegerElem(s3);

      MapElem list = new MapElem();
      MapElem list1 = new MapElem();
      MapElem list2 = new MapElem();
      list2.addChild("variableFlags.isBoolean", new StringElem("No"));
      list2.addChild("variableFlags.noInfoReturned", new StringElem("No"));
      list2.addChild("variableFlags.readOnly", new StringElem("No"));
      list2.addChild("commandType", new StringElem("RangeCombo"));
      list2.addChild("size", new StringElem("Dword"));
      list2.addChild("validationRequired", bool);

      list1.addChild("variableInformation", list2);
      list1.addChild("current", ce);
      list1.addChild("start", new IntegerElem(s1));
      list1.addChild("end", new IntegerElem(s2));
      list1.addChild("increment", new IntegerElem(1));
      list1.addChild("id", new StringElem(str2));
      list.addChild(str1, list1);

      return list;
   }

   /**
    * Builds a Setting descriptor with fixed options. "useSSL" offers None/SSL/TLS as 0/1/2, and
    * any other id offers UserIdPassword/UserID as 0/1. The current value is the stored entry if
    * present, otherwise 0.
    */
   private MapElem comboBoxVariableInfo(String str1, String str2, int s1, String str3, BooleanElem bool)
   {

      Element ce = null;
      if (_data != null)
         if (_data.hasChild(2))
            configurationElement = _data.getChild(2);

      if (configurationElement != null)
         if (configurationElement.hasChild(str2))
            ce = configurationElement.getChild(str2);
         else
            ce = new IntegerElem(0);
      else
         ce = new IntegerElem(0);

      MapElem list = new MapElem();
      MapElem list1 = new MapElem();
      MapElem list2 = new MapElem();
      list2.addChild("variableFlags.isBoolean", new StringElem("No"));
      list2.addChild("variableFlags.noInfoReturned", new StringElem("No"));
      list2.addChild("variableFlags.readOnly", new StringElem("No"));
      list2.addChild("commandType", new StringElem("Setting"));
      list2.addChild("validationRequired", bool);

      list1.addChild("variableInformation", list2);
      // "current" is added twice, first as the str3 string and then as ce. Which one
      // CertComponents later reads depends on how MapElem handles a repeated key.
      list1.addChild("current", new StringElem(str3));
      list1.addChild("id", new StringElem(str2));
      list1.addChild("current", ce);
      if ("useSSL".equals(str2))
      {
         // Option texts are resolved through VisualProxy._labels when the descriptor is built, not
         // when the combo is shown.
         list1.addChild("0.text", new StringElem(VisualProxy._labels.getString("None")));
         list1.addChild("0.value", new IntegerElem(0));
         list1.addChild("1.text", new StringElem(VisualProxy._labels.getString("SSL")));
         list1.addChild("1.value", new IntegerElem(1));
         list1.addChild("2.text", new StringElem(VisualProxy._labels.getString("TLS")));
         list1.addChild("2.value", new IntegerElem(2));
      }
      else
      {
         list1.addChild("0.text", new StringElem(VisualProxy._labels.getString("UserIdPassword")));
         list1.addChild("0.value", new IntegerElem(0));
         list1.addChild("1.text", new StringElem(VisualProxy._labels.getString("UserID")));
         list1.addChild("1.value", new IntegerElem(1));
      }

      list.addChild(str1, list1);

      return list;
   }

   /**
    * Lays out four sections on one GridBagLayout panel: general, MFP credentials, search
    * credentials and groups. Each row puts a label in column 0 and a CertComponents in column 1.
    * The new panel is stored in _createLDAPConfPanel before any row is added, because each
    * CertComponents constructor scans that field.
    */
   @Override
   protected JPanel buildPanel()
   {
      _createLDAPConfPanel = new JPanel();

      _createLDAPConfPanel.setLayout(new GridBagLayout());
      _createLDAPConfPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
      _createLDAPConfPanel.setBackground(Color.white);

      GridBagConstraints gbc = new GridBagConstraints();
      _label = new MVPLabel("GeneralInformation");
      _label.setFont(_label.getFont().deriveFont(Font.BOLD, _label.getFont().getSize()));

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridy = 0;

      gbc.insets = new Insets(2, 2, 15, 2);
      _createLDAPConfPanel.add(_label, gbc);

      gbc.gridy = 1;
      gbc.weighty = 1.0;

      // One grid row per descriptor. gridy advances after each entry, and gridx is reset to 0 for
      // each label.
      for (int i = 0; i < _generalInfoSettingsList.getNumChildren(); i++)
      {
         // The enumeration walks the single label-key entry of the map. getName gives that key,
         // which is used as the label text and as the control's variable name.
         Enumeration e = ((MapElem)_generalInfoSettingsList.getChild(i)).getChildren();

         while (e.hasMoreElements())
         {
            String str = ((Element)e.nextElement()).getName();

            _label = new MVPLabel(str);

            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;

            gbc.insets = new Insets(2, 2, 2, 2);

            _createLDAPConfPanel.add(_label, gbc);

            // Each row is added to the panel only after its constructor has run
            // validateComponents, so that scan sees only the rows placed before it.
            CertComponents mcb = new CertComponents(str, _generalInfoSettingsList.getChild(i).getChild(str), _factory,
                  _target);

            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(2, 2, 2, 2);

            _createLDAPConfPanel.add(mcb, gbc);
         }

         gbc.weightx = 1.0;
         gbc.gridy++;
      }

      gbc.gridy++;
      _label = new MVPLabel("MFPCredentials");
      _label.setFont(_label.getFont().deriveFont(Font.BOLD, _label.getFont().getSize()));

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(2, 2, 15, 2);
      _createLDAPConfPanel.add(_label, gbc);
      gbc.gridy++;

      for (int i = 0; i < _mfpCredentialSettingsList.getNumChildren(); i++)
      {
         Enumeration e = ((MapElem)_mfpCredentialSettingsList.getChild(i)).getChildren();
         while (e.hasMoreElements())
         {
            String str = ((Element)e.nextElement()).getName();

            _label = new MVPLabel(str);

            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;

            gbc.insets = new Insets(2, 2, 2, 2);

            _createLDAPConfPanel.add(_label, gbc);

            CertComponents mcb = new CertComponents(str, _mfpCredentialSettingsList.getChild(i).getChild(str), _factory,
                  _target);

            gbc.gridx++;
            gbc.weightx = 1.0;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(2, 2, 2, 2);
            _createLDAPConfPanel.add(mcb, gbc);
         }

         gbc.weightx = 1.0;
         gbc.gridy++;
      }

      gbc.gridy++;
      _label = new MVPLabel("SearchCredentials");
      _label.setFont(_label.getFont().deriveFont(Font.BOLD, _label.getFont().getSize()));
      gbc.gridy++;
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = new Insets(2, 2, 15, 2);
      _createLDAPConfPanel.add(_label, gbc);
      gbc.gridy++;

      for (int i = 0; i < _searchCredentialSettingsList.getNumChildren(); i++)
      {
         Enumeration e = ((MapElem)_searchCredentialSettingsList.getChild(i)).getChildren();

         while (e.hasMoreElements())
         {
            String str = ((Element)e.nextElement()).getName();

            // An empty label key marks a custom object-class text field, as generated in
            // generateSearchCredentialSettings.
            if (!"".equals(str))
            {
               _label = new MVPLabel(str);

               gbc.gridx = 0;

               gbc.anchor = GridBagConstraints.NORTHWEST;

               gbc.insets = new Insets(2, 2, 2, 2);

               _createLDAPConfPanel.add(_label, gbc);

               gbc.anchor = GridBagConstraints.NORTHWEST;
            }
            else
            {
               // An unlabelled text field goes on the row of the checkbox before it
               gbc.gridy--;
               // After the checkbox row gridx is 1. Decrementing to 0 here and incrementing below
               // puts the field back in column 1 of that row, anchored NORTHEAST so it sits
               // opposite the checkbox, which is anchored NORTHWEST.
               gbc.gridx--;
               gbc.anchor = GridBagConstraints.NORTHEAST;
            }

            CertComponents mcb = new CertComponents(str, _searchCredentialSettingsList.getChild(i).getChild(str),
                  _factory, _target);

            gbc.gridx++;

            gbc.gridwidth = 1;
            gbc.insets = new Insets(2, 2, 2, 2);
            _createLDAPConfPanel.add(mcb, gbc);
         }

         gbc.gridy++;
      }

      // The groups header takes the next row, and its button goes one row below in column 1, with
      // the help button in column 2.
      _label = new MVPLabel("LDAPGroupNames");
      _label.setFont(_label.getFont().deriveFont(Font.BOLD, _label.getFont().getSize()));
      gbc.gridx = 0;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.weightx = 1.0;
      gbc.gridy++;
      gbc.insets = new Insets(2, 2, 2, 2);
      _createLDAPConfPanel.add(_label, gbc);

      MVPButton configureGroups = new MVPButton("ConfigureGroups");

      configureGroups.setMaximumSize(new java.awt.Dimension(180, 25));
      configureGroups.setMinimumSize(new java.awt.Dimension(180, 25));

      configureGroups.addActionListener(new ActionListener()
      {

         public void actionPerformed(ActionEvent event)
         {
            setupGroups();
         }

      });

      gbc.anchor = GridBagConstraints.NORTHEAST;
      gbc.gridx = 1;
      gbc.gridy++;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(5, 2, 5, 2);
      _createLDAPConfPanel.add(configureGroups, gbc);
      MVPHelpButton configureGroupsHelp = new MVPHelpButton(configureGroups, "LDAPConfigureGroups");
      configureGroupsHelp.setBackground(Color.white);
      gbc.gridx++;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      _createLDAPConfPanel.add(configureGroupsHelp, gbc);

      repaint();
      return _createLDAPConfPanel;
   }

   /**
    * Opens the group editor with the current group data if it is non-empty, otherwise with the
    * whole stored configuration. In add mode that configuration is null.
    */
   private void setupGroups()
   {
      Element ge = null;

      if (getGroupData() != null && getGroupData().getNumChildren() > 0)
         ge = getGroupData();

      else
         ge = configurationElement;

      SetupGroupsForLDAPSettings dialog = new SetupGroupsForLDAPSettings(frame, this, _conduit, _panel, new Dimension(
            450, 500), _target, ge);
      // Being modal, setVisible blocks until the groups dialog closes. That dialog receives this
      // instance, and any group changes must reach _groupDataElement through setGroupData before
      // Ok is pressed.
      dialog.setModal(true);
      dialog.setResizable(false);
      dialog.setVisible(true);
   }

   /**
    * The title label key depends on the mode. Anything other than "LDAP" gets the GSSAPI title.
    */
   @Override
   protected void setDialogTitle()
   {
      String str = null;
      if (CreateLDAPConfiguration.ldapMode.equals(_LDAPMode))
         str = "LDAPConfiguration";
      else
         str = "LDAPGSSAPITitleConfiguration";
      setTitle(VisualProxy._labels.getString(str));
   }

   /**
    * Refreshes the owning configurations panel whenever this dialog reports closing.
    */
   public void onDialogClose()
   {
      ((LDAPConfigurations)_panel).refresh();
   }

   /**
    * Restores each row to the descriptor's "current" value captured at construction. Other
    * component types are skipped, and a failure on one row does not stop the rest.
    */
   protected void reset()
   {
      Component custComponent[] = _createLDAPConfPanel.getComponents();

      for (int idx = 0; idx < custComponent.length; idx++)
      {
         Component cmp = custComponent[idx];

         try
         {
            if (cmp instanceof CertComponents)
            {
               try
               {
                  ((CertComponents)cmp).setCurrentValue();
               }
               catch (Exception e)
               {
                  // ignore
               }
            }
         }
         catch (Exception ex)
         {
            // ignore
         }
      }
   }

   /**
    * Detaches groupSearchBase from the group data, then posts one task that runs the apply per
    * target. Both tasks send the same settings map and report busy, per-target status and not-busy
    * to the panel. They differ in the server method and argument shape.
    */
   @Override
   protected void applyAction()
   {
      // removeChild takes groupSearchBase out of the stored group map itself, so the map sent as
      // "groups" no longer carries it. The search base travels as its own settings key.
      groupDataElement = getGroupData();

      if (groupDataElement != null && groupDataElement.hasChild("groupSearchBase"))
         _groupElem = groupDataElement.removeChild("groupSearchBase");

      if ("EDIT_MODE".equals(_mode))
      {
         // The Runnable passes itself, not the dialog, as the event source for every panel event
         // it raises.
         _conduit.post(new Runnable()
         {
            public void run()
            {
               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
               ((LDAPConfigurations)_panel).eventOccurred(this, new String(getString("Setup.ChangesApplying")),
                     MVEventListener.EVENT_STATUSMESSAGE);

               ListElem list1 = new ListElem();
               Element ele = new MapElem();
               String targetName = "";
               // Splits the target string on ';'. For example, "a;b" yields two calls, and an
               // empty string yields none, so only busy, not-busy and refresh events are raised.
               StringTokenizer unknownID = new StringTokenizer(_target, ";");

               while (unknownID.hasMoreTokens())
               {
                  String t = null;
                  t = unknownID.nextToken();
                  list1.add(new StringElem(t));
               }

               Enumeration e = list1.getChildren();
               // Settings are read from the panel's controls when the task runs, not when Ok is
               // pressed.
               MapElem list = (MapElem)getSettingList();
               // Missing group values are sent as an empty string and an empty list, so the server
               // always receives both keys.
               if (_groupElem != null)
                  list.addChild("groupSearchBase", _groupElem);
               else
                  list.addChild("groupSearchBase", new StringElem(""));

               if (groupDataElement != null && groupDataElement.hasChild("groups"))
                  list.addChild("groups", groupDataElement.getChild("groups"));
               else
                  list.addChild("groups", new ListElem());

               while (e.hasMoreElements())
               {

                  String target = ((Element)e.nextElement()).stringValue();

                  try
                  {
                     // If the name lookup fails, the target id is used in the messages below.
                     targetName = _conduit.callMethod(target, "getName", new ListElem()).stringValue();
                  }
                  catch (Exception ex)
                  {
                     targetName = target;
                  }

                  // Reset per target, so a target whose call throws leaves an empty map. The
                  // result check below then finds no "data" and adds no further message after the
                  // failure message.
                  ele = new MapElem();
                  try
                  {
                     // Edit calls pass the target, the settings map and the original name from the
                     // constructor, so the stored configuration is found even if the name field
                     // changed.
                     if (_LDAPMode.equals(CreateLDAPConfiguration.ldapGssapiMode))
                        ele = _conduit.callMethod(
                              "securityConfig",
                              "modifyLDAPGSSAPIConfigurations",
                              new ListElem().add(new StringElem(target)).add(list)
                                    .add(new StringElem(name)));
                     else
                        ele = _conduit.callMethod(
                              "securityConfig",
                              "modifyLDAPConfigurations",
                              new ListElem().add(new StringElem(target)).add(list)
                                    .add(new StringElem(name)));
                  }
                  catch (MethodException ex)
                  {
                     ((LDAPConfigurations)_panel).eventOccurred(this,
                           new String(getString("FailureApplyingChanges") + ":" + targetName),
                           MVEventListener.EVENT_ERRORMESSAGE);
                     ex.printStackTrace();
                  }
                  catch (Exception ex)
                  {
                     ((LDAPConfigurations)_panel).eventOccurred(this,
                           new String(getString("FailureApplyingChanges") + ":" + targetName),
                           MVEventListener.EVENT_ERRORMESSAGE);
                     ex.printStackTrace();
                  }

                  // The first element of the result's "data" is a status code. 0 posts a success
                  // message, and any other value goes to throwMessage with the target's display
                  // name.
                  if (ele.hasChild("data") && ele.getChild("data").hasChild(0))
                  {
                     int val = ele.getChild("data").getChild(0).intValue();

                     if (val == 0)
                     {
                        ((LDAPConfigurations)_panel).eventOccurred(this,
                              new String(getString("SuccessApplyingChanges") + ":" + targetName),
                              MVEventListener.EVENT_STATUSMESSAGE);
                     }
                     else
                     {
                        ((LDAPConfigurations)_panel).throwMessage(val, targetName);
                     }
                  }

               }

               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
            }
         });
      }

      else
      {
         // Add mode follows the same flow as edit mode, but calls set* instead of modify* and
         // wraps the single settings map in a list.
         _conduit.post(new Runnable()
         {
            public void run()
            {
               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_BUSY);
               ((LDAPConfigurations)_panel).eventOccurred(this, new String(getString("Setup.ChangesApplying")),
                     MVEventListener.EVENT_STATUSMESSAGE);

               ListElem list1 = new ListElem();
               Element ele = new MapElem();
               String targetName = "";
               StringTokenizer unknownID = new StringTokenizer(_target, ";");

               while (unknownID.hasMoreTokens())
               {
                  String t = null;
                  t = unknownID.nextToken();
                  list1.add(new StringElem(t));
               }

               Enumeration e = list1.getChildren();

               MapElem list = (MapElem)getSettingList();

               if (_groupElem != null)
                  list.addChild("groupSearchBase", _groupElem);
               else
                  list.addChild("groupSearchBase", new StringElem(""));

               if (groupDataElement != null && groupDataElement.hasChild("groups"))
                  list.addChild("groups", groupDataElement.getChild("groups"));
               else
                  list.addChild("groups", new ListElem());

               while (e.hasMoreElements())
               {

                  String target = ((Element)e.nextElement()).stringValue();

                  try
                  {
                     targetName = _conduit.callMethod(target, "getName", new ListElem()).stringValue();
                  }
                  catch (Exception ex)
                  {
                     targetName = target;
                  }

                  ele = new MapElem();
                  try
                  {
                     // Unlike the modify calls, no original name is sent. The new setup's name
                     // travels inside the map as the "name" key.
                     if (_LDAPMode.equals(CreateLDAPConfiguration.ldapGssapiMode))
                        ele = _conduit.callMethod(
                              "securityConfig",
                              "setLDAPGSSAPIConfigurations",
                              new ListElem().add(new StringElem(target)).add(new ListElem().add(list)));
                     else
                        ele = _conduit.callMethod(
                              "securityConfig",
                              "setLDAPConfigurations",
                              new ListElem().add(new StringElem(target)).add(new ListElem().add(list)));
                  }
                  catch (MethodException ex)
                  {
                     ((LDAPConfigurations)_panel).eventOccurred(this,
                           new String(getString("FailureApplyingChanges") + ":" + targetName),
                           MVEventListener.EVENT_ERRORMESSAGE);
                     ex.printStackTrace();
                  }
                  catch (Exception ex)
                  {
                     ((LDAPConfigurations)_panel).eventOccurred(this,
                           new String(getString("FailureApplyingChanges") + ":" + targetName),
                           MVEventListener.EVENT_ERRORMESSAGE);
                     ex.printStackTrace();
                  }

                  if (ele.hasChild("data") && ele.getChild("data").hasChild(0))
                  {
                     int val = ele.getChild("data").getChild(0).intValue();

                     if (val == 0)
                     {
                        ((LDAPConfigurations)_panel).eventOccurred(this,
                              new String(getString("SuccessApplyingChanges") + ":" + targetName),
                              MVEventListener.EVENT_STATUSMESSAGE);
                     }
                     else
                     {
                        ((LDAPConfigurations)_panel).throwMessage(val, targetName);
                     }
                  }

               }

               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_NOTBUSY);

               ((LDAPConfigurations)_panel).eventOccurred(this, new String(), MVEventListener.EVENT_REFRESH_RESOURCES);
            }
         });

      }
      ((LDAPConfigurations)_panel).refresh();
   }

   /**
    * Lets the group dialog replace the groups and search base that applyAction will send.
    */
   protected void setGroupData(MapElem grpData)
   {
      _groupDataElement = grpData;
   }

   private MapElem getGroupData()
   {
      return _groupDataElement;
   }

   /**
    * In edit mode, enables Ok only when both the name and server address fields are non-empty. The
    * flags persist across the loop, so the last setEnabled reflects every row seen. Add mode
    * leaves the button unchanged.
    */
   protected void validateSettingsForGroups()
   {
      if ("EDIT_MODE".equals(_mode))
      {
         try
         {

            boolean nameCheck = false;
            boolean serverAddrCheck = false;
            Component c[] = _createLDAPConfPanel.getComponents();
            Component cmp = null;

            for (int i = 0; i < c.length; i++)
            {
               cmp = c[i];
               if (cmp instanceof CertComponents)
               {
                  try
                  {
                     if ("name".equals(((CertComponents)cmp).getId()))
                     {
                        if (((CertComponents)cmp).getCurrentValue() != null
                              && !"".equals(((CertComponents)cmp).getCurrentValue().stringValue()))

                           nameCheck = true;

                        else
                           nameCheck = false;
                     }

                     else if ("serverAddress".equals(((CertComponents)cmp).getId()))
                     {
                        if (((CertComponents)cmp).getCurrentValue() != null
                              && !"".equals(((CertComponents)cmp).getCurrentValue().stringValue()))

                           serverAddrCheck = true;

                        else
                           serverAddrCheck = false;
                     }
                  }
                  catch (Exception ex)
                  {
                     // ignore
                  }
               }

               _applyButton.setEnabled((serverAddrCheck && nameCheck) ? true : false);
            }
         }
         catch (Exception e)
         {
            // ignore
         }

      }
   }

   /**
    * Looks up a label text for a key in the shared VisualProxy resource bundle.
    */
   private String getString(String key)
   {
      return VisualProxy._labels.getString(key);
   }

   /**
    * Collects one entry per CertComponents on the panel, keyed by its id. Labels and help buttons
    * are skipped by the instanceof check. A row whose value is null is left out.
    */
   private Element getSettingList()
   {
      MapElem _list = new MapElem();

      Component custComponent[] = _createLDAPConfPanel.getComponents();

      for (int idx = 0; idx < custComponent.length; idx++)
      {
         Component cmp = custComponent[idx];
         String _id = null;
         Element elem = null;

         try
         {
            if (cmp instanceof CertComponents)
            {
               try
               {
                  elem = ((CertComponents)cmp).getCurrentValue();
               }
               catch (Exception e)
               {
                  // A control that throws while reading is reported as an empty string rather than
                  // dropped.
                  elem = new StringElem("");
               }

               _id = ((CertComponents)cmp).getId();

               if (elem != null)
               {

                  // The port is sent as an integer: "389" becomes IntegerElem 389. A value that
                  // does not parse throws, the exception is printed, and the port is left out of
                  // the map.
                  if ("serverPort".equals(_id))

                     _list.addChild(_id, new IntegerElem(Integer.parseInt(elem.stringValue())));

                  else

                     _list.addChild(_id, elem);
               }
            }

         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      return _list;
   }

   /**
    * One settings row. It wraps a Control built by the factory from a descriptor, keeps that
    * descriptor's id and starting value, and revalidates the whole form whenever its control
    * fires. Each instance keeps its own copy of the validation flags, and the one whose control
    * changed decides the Ok state.
    */
   class CertComponents extends JPanel implements ActionListener
   {
      private static final long serialVersionUID = -4644771605327287983L;

      Element _currentValue;
      Control _control;
      String id;
      /**
       * Starting value from the descriptor. setCurrentValue restores it when Reset is pressed.
       */
      Element _defaultvalue;
      boolean validationRequired = false;

      /**
       * Name and server address start unvalidated. The MFP and anonymous-bind flags start true, so
       * forms without those rows (GSSAPI) gate Ok only on name and address.
       */
      boolean serverAddressChecked = false;

      boolean nameChecked = false;

      boolean mfpPasswdChecked = true;

      boolean mfpDnChecked = true;

      boolean anoBindChecked = true;

      /**
       * varElem must contain "id", "current" and variableInformation.validationRequired, or
       * construction throws.
       */
      public CertComponents(String variable, Element varElem, ControlFactory factory, String target)
      {
         super(new FlowLayout());
         setBackground(Color.white);

         id = varElem.getChild("id").stringValue();

         _defaultvalue = varElem.getChild("current");

         validationRequired = varElem.getChild("variableInformation").getChild("validationRequired").booleanValue();

         _control = factory.createVariableManagerControl(variable, target, varElem, false);
         _control.addListener(this);
         // Runs before this row is added to the panel, so it scans only the rows already laid out.
         validateComponents();
         add(_control);

         // Help buttons are attached only to the setup name, user ID attribute and search timeout
         // rows, matched by label key.
         if ("SetupName".equals(variable))
         {
            MVPHelpButton help = new MVPHelpButton(_control, "LDAPSetupName");
            help.setBackground(Color.white);
            add(help);
         }

         else if ("UserIdAttribute".equals(variable))
         {
            MVPHelpButton help = new MVPHelpButton(_control, "LDAPUserIdAttribute");
            help.setBackground(Color.white);
            add(help);
         }

         else if ("SearchTimeout".equals(variable))
         {
            MVPHelpButton help = new MVPHelpButton(_control, "LDAPSearchTimeout");
            help.setBackground(Color.white);
            add(help);
         }

      }

      /**
       * validateComponents uses this to turn the MFP DN and password controls off while anonymous
       * bind is on.
       */
      protected void enableControl(boolean on)
      {
         _control.setEnabled(on);
      }

      // Listen for Control changes in value
      public void actionPerformed(ActionEvent e)
      {
         _currentValue = _control.getCurrentValue();
         validateComponents();
         if (anoBindChecked)
            _applyButton.setEnabled((serverAddressChecked && nameChecked) ? true : false);
         else
            _applyButton.setEnabled((serverAddressChecked && nameChecked && mfpDnChecked && mfpPasswdChecked) ? true
                  : false);
         _resetButton.setEnabled(true);

      }

      Element getDefaultValue()
      {
         return _defaultvalue;
      }

      Element getCurrentValue()
      {
         return _control.getCurrentValue();
      }

      /**
       * Resets the control to the construction-time value, then revalidates so dependent rows are
       * re-enabled or disabled to match.
       */
      void setCurrentValue()
      {

         _control.setCurrentValue(getDefaultValue());
         validateComponents();
      }

      boolean isValidationRequired()
      {
         return validationRequired;
      }

      String getId()
      {
         return id;
      }

      /**
       * Scans every row on the panel and updates this instance's flags from their current values.
       * A row whose value read throws, for example a null value, is skipped for the rest of its
       * checks.
       */
      void validateComponents()
      {
         Component c1[] = _createLDAPConfPanel.getComponents();
         Component cmp1 = null;
         for (int l = 0; l < c1.length; l++)
         {
            cmp1 = c1[l];
            if (cmp1 instanceof CertComponents)
            {
               try
               {
                  // Anonymous-bind handling applies only in plain LDAP mode, the only mode with an
                  // "anonBind" row. "1" disables the MFP DN and password rows, and "0" enables
                  // them.
                  if (_LDAPMode.equals(CreateLDAPConfiguration.ldapMode))
                  {
                     if ("anonBind".equals(((CertComponents)cmp1).getId())
                           && ((CertComponents)cmp1).getCurrentValue().stringValue().equals("1"))
                     {
                        anoBindChecked = true;

                        Component c2[] = _createLDAPConfPanel.getComponents();
                        Component cmp2 = null;

                        for (int j = 0; j < c2.length; j++)
                        {
                           cmp2 = c2[j];
                           if (cmp2 instanceof CertComponents)
                           {
                              if ("mfpPassword".equals(((CertComponents)cmp2).getId())
                                    || "mfpDN".equals(((CertComponents)cmp2).getId()))
                              {

                                 ((CertComponents)cmp2).enableControl(false);

                              }

                           }
                        }
                     }

                     else if ("anonBind".equals(((CertComponents)cmp1).getId())
                           && ((CertComponents)cmp1).getCurrentValue().stringValue().equals("0"))
                     {
                        anoBindChecked = false;

                        Component c3[] = _createLDAPConfPanel.getComponents();
                        Component cmp3 = null;

                        for (int j = 0; j < c3.length; j++)
                        {
                           cmp3 = c3[j];
                           if (cmp3 instanceof CertComponents)
                           {
                              if ("mfpPassword".equals(((CertComponents)cmp3).getId())
                                    || "mfpDN".equals(((CertComponents)cmp3).getId()))
                              {

                                 ((CertComponents)cmp3).enableControl(true);
                              }

                           }
                        }
                     }
                  }

                  // The name and server address flags are true only for a non-null, non-empty
                  // value.
                  if ("name".equals(((CertComponents)cmp1).getId()))
                  {
                     if (((CertComponents)cmp1).getCurrentValue() != null
                           && !"".equals(((CertComponents)cmp1).getCurrentValue().stringValue()))

                        nameChecked = true;

                     else
                        nameChecked = false;
                  }

                  else if ("serverAddress".equals(((CertComponents)cmp1).getId()))
                  {
                     if (((CertComponents)cmp1).getCurrentValue() != null
                           && !"".equals(((CertComponents)cmp1).getCurrentValue().stringValue()))

                        serverAddressChecked = true;

                     else
                        serverAddressChecked = false;
                  }

                  else if ("mfpDN".equals(((CertComponents)cmp1).getId()))
                  {
                     // The DN flag is updated only while anonymous bind is "0". With bind on, it
                     // keeps its previous value.
                     Component c2[] = _createLDAPConfPanel.getComponents();
                     Component cmp2 = null;

                     for (int k = 0; k < c2.length; k++)
                     {
                        cmp2 = c2[k];
                        if (cmp2 instanceof CertComponents)
                        {
                           if ("anonBind".equals(((CertComponents)cmp2).getId())
                                 && ((CertComponents)cmp2).getCurrentValue().stringValue().equals("0"))
                           {

                              if (((CertComponents)cmp1).getCurrentValue() != null
                                    && !"".equals(((CertComponents)cmp1).getCurrentValue().stringValue()))

                                 mfpDnChecked = true;

                              else
                                 mfpDnChecked = false;
                           }
                        }
                     }

                  }

                  else if ("mfpPassword".equals(((CertComponents)cmp1).getId()))
                  {
                     // Same rule as the DN check, applied to the password flag.
                     Component c3[] = _createLDAPConfPanel.getComponents();
                     Component cmp3 = null;

                     for (int s = 0; s < c3.length; s++)
                     {
                        cmp3 = c3[s];
                        if (cmp3 instanceof CertComponents)
                        {
                           if ("anonBind".equals(((CertComponents)cmp3).getId())
                                 && ((CertComponents)cmp3).getCurrentValue().stringValue().equals("0"))
                           {

                              if (((CertComponents)cmp1).getCurrentValue() != null
                                    && !"".equals(((CertComponents)cmp1).getCurrentValue().stringValue()))

                                 mfpPasswdChecked = true;

                              else
                                 mfpPasswdChecked = false;
                           }
                        }
                     }

                  }

                  else if ("anonBind".equals(((CertComponents)cmp1).getId()))
                  {

                     // When the anonBind row is scanned and either MFP field is empty,
                     // mfpDnChecked follows the checkbox: true unless its value is "0". For
                     // example, bind off with an empty password makes it false and keeps Ok
                     // disabled.
                     Component c3[] = _createLDAPConfPanel.getComponents();
                     Component cmp3 = null;

                     for (int s = 0; s < c3.length; s++)
                     {
                        cmp3 = c3[s];
                        if (cmp3 instanceof CertComponents)
                        {
                           if (("mfpPassword".equals(((CertComponents)cmp3).getId()) && ((CertComponents)cmp3).getCurrentValue().stringValue()
                                 .equals("")) ||
                                 ("mfpDN".equals(((CertComponents)cmp3).getId()) && ((CertComponents)cmp3).getCurrentValue().stringValue()
                                       .equals("")))
                           {
                              if (((CertComponents)cmp1).getCurrentValue() != null
                                    && !"0".equals(((CertComponents)cmp1).getCurrentValue().stringValue()))

                                 mfpDnChecked = true;

                              else
                                 mfpDnChecked = false;
                           }
                        }
                     }
                  }

               }
               catch (Exception ex)
               {
                  // ignore
               }

            }

         }
      }

   }

}
