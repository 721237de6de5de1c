/*
 * Part of the stand-in for the printer-management server (see StandInStore). It is not the
 * server's code.
 */
package purple;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

/**
 * The rules and methods of device security, communication passwords, lockdown, reset and refresh.
 * Their state is kept in the objects they are called on ("securityPasswordManager",
 * "securityPolicyManager", "adapterPassword", "printerLockDown") and, for the services that take a
 * device (securityConfig, certificateManagement), in that device's "<device>._security" object.
 */
class StandInSecurity extends StandInArea
{
  /** Prefix of every device object name. */
  private static final String DEVICES = "deviceFactory.devices.";

  /**
   * The security building blocks of a device: "verb" + "noun" methods on lists of maps in its
   * "_security" object, each noun's list and the key that names an entry.
   */
  private static final String[][] BLOCKS = { { "Password", "passwords", "name" },
      { "Pin", "pins", "name" }, { "LDAPConfiguration", "ldap", "name" },
      { "LDAPGSSAPIConfiguration", "ldapGssapi", "name" },
      { "SecurityTemplate", "securityTemplates", "name" },
      { "InternalAccount", "internalAccounts", "username" },
      { "Account", "internalAccounts", "username" } };

  /** The verbs of those methods, longest first. */
  private static final String[] VERBS = { "deleteAll", "delete", "modify", "set", "get", "test" };

  /** Device status codes in "data" (0 is done); the client shows the others by number. */
  private static final int DUPLICATE = 1009;
  private static final int DOES_NOT_EXIST = 1015;

  StandInSecurity(StandInStore store)
  {
    super(store);
  }

  Element rule(StandInSession session, String rule, ListElem params)
  {
    if (rule.equals("setAdvancedCredentials"))
    {
      // getAdvancedCredentials, a rule without parameters, answers the stored list.
      _store.object("rules").addChild("getAdvancedCredentials", new ListElem().add(params.getChild(0)));
      return NullElem.getInstance();
    }
    return null;
  }

  Element method(StandInSession session, String objName, String method, ListElem params)
  {
    if (objName.startsWith(DEVICES) && objName.indexOf('.', DEVICES.length()) == -1)
    {
      return device(method);
    }
    if (objName.startsWith(DEVICES) && objName.endsWith("._security"))
    {
      return deviceSecurity(_store.object(objName), method);
    }
    if (objName.equals("securityConfig"))
    {
      return securityConfig(method, params);
    }
    if (objName.equals("certificateManagement"))
    {
      return certificates(method, params);
    }
    MapElem object = _store.object(objName);
    switch (objName + "." + method)
    {
      case "securityPolicyManager.setPolicy":
        object.add("getCurrentPolicy", params.getChild(0).stringValue());
        _store.fire(objName, "policyChanged",
            new MapElem().add("policyName", params.getChild(0).stringValue()));
        return NullElem.getInstance();
      case "securityPasswordManager.setPassword":
      {
        // The current password must be given once one is set.
        String password = params.getChild(1).stringValue();
        if (object.getChild("isPasswordSet").booleanValue()
            && !params.getChild(0).stringValue().equals(StandInStore.string(object, "password")))
        {
          throw new ObjectStoreException("InvalidPassword");
        }
        object.addChild("password", new StringElem(password));
        object.addChild("isPasswordSet", BooleanElem.valueOf(password.length() > 0));
        return NullElem.getInstance();
      }
      case "adapterPassword.addPassword":
      case "adapterPassword.updatePassword":
      case "adapterPassword.removePassword":
      case "adapterPassword.removeAllPasswords":
      {
        Element reply = adapterPassword((ListElem) object.getChild("getPasswordList"), method, params);
        authorize((ListElem) object.getChild("getPasswordList"));
        return reply;
      }
      case "securityAudit.deleteSecurityLog":
        // The stand-in's devices keep no audit log to delete.
        return NullElem.getInstance();
      case "printerLockDown.addPrinterLockDown":
      case "printerLockDown.removePrinterLockDown":
        object.addChild(params.getChild(0).stringValue(), BooleanElem.valueOf(method.startsWith("add")));
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * A device's reset and refresh, which the stand-in's devices always complete.
   */
  private Element device(String method)
  {
    switch (method)
    {
      case "reset":
        return BooleanElem.TRUE;
      case "refresh":
        return NullElem.getInstance();
    }
    return null;
  }

  /**
   * The lockdown and communication password of one device; isLockedDown and isPasswordSet are
   * answered from the object as they are stored, and getDeviceClassString from the lockdown.
   */
  private Element deviceSecurity(MapElem security, String method)
  {
    switch (method)
    {
      case "getDeviceClassString":
        return new StringElem(security.getChild("isLockedDown").booleanValue() ? "LockedDown" : "Unlocked");
      case "lockdown":
      case "unlock":
        security.addChild("isLockedDown", BooleanElem.valueOf(method.equals("lockdown")));
        return BooleanElem.TRUE;
      case "synchPassword":
      {
        // The device takes the server's communication password, if it has one.
        boolean set = _store.object("securityPasswordManager").getChild("isPasswordSet").booleanValue();
        security.addChild("isPasswordSet", BooleanElem.valueOf(set));
        return BooleanElem.valueOf(set);
      }
      case "clearPassword":
        security.addChild("isPasswordSet", BooleanElem.FALSE);
        return BooleanElem.TRUE;
    }
    return null;
  }

  /**
   * The server's list of legacy device passwords. A change answers an empty map, or
   * M{error: label key} when it is refused.
   */
  private Element adapterPassword(ListElem passwords, String method, ListElem params)
  {
    switch (method)
    {
      case "addPassword":
        if (contains(passwords, params.getChild(0).stringValue()))
        {
          return new MapElem().add("error", "Duplicate");
        }
        passwords.add(params.getChild(0).stringValue());
        break;
      case "updatePassword":
        if (contains(passwords, params.getChild(1).stringValue()))
        {
          return new MapElem().add("error", "Duplicate");
        }
        passwords.setChild(indexOf(passwords, params.getChild(0).stringValue()),
            new StringElem(params.getChild(1).stringValue()));
        break;
      case "removePassword":
        passwords.removeChild(indexOf(passwords, params.getChild(0).stringValue()));
        break;
      default:
        while (passwords.getNumChildren() > 0)
        {
          passwords.removeChild(0);
        }
    }
    return new MapElem();
  }

  /**
   * securityConfig: the first parameter names the device (a list of devices for the methods that
   * answer each device under its name). A single device's answer is M{data: L[status, payload]}.
   */
  private Element securityConfig(String method, ListElem params)
  {
    switch (method)
    {
      case "getAccessControls":
        return accessControls(security(params.getChild(0)));
      case "setAccessControls":
      {
        MapElem reply = new MapElem();
        for (int d = 0; d < params.getChild(0).getNumChildren(); d++)
        {
          MapElem security = security(params.getChild(0).getChild(d));
          int status = 0;
          for (int i = 0; i < params.getChild(1).getNumChildren(); i++)
          {
            Element control = params.getChild(1).getChild(i);
            Element template = control.hasChild("securityTemplateId") ? control.getChild("securityTemplateId")
                : instanceOf(security, control.getChild("securityTemplateName").stringValue());
            if (template == null)
            {
              status = DOES_NOT_EXIST;
            }
            else
            {
              StandInStore.put(security, "accessControls." + control.getChild("accessControl").intValue(),
                  new IntegerElem(template.intValue()));
            }
          }
          reply.addChild(params.getChild(0).getChild(d).stringValue(), new ListElem().add(status(status)));
        }
        return reply;
      }
      case "getBackupPassword":
      case "getKDCSetup":
      case "getNTLMDomain":
      case "getMiscellaneousSecuritySettings":
      case "getInternalAccountAuthentication":
        return payload(new ListElem().add(
            StandInStore.copy(map(security(params.getChild(0)), method.substring(3)))));
      case "setBackupPassword":
      {
        Element password = params.getChild(1);
        map(security(params.getChild(0)), "BackupPassword")
            .add("password", password.getChild("password").stringValue())
            .add("useFallbackPassword", password.getChild("useFallbackPassword").intValue());
        return status(0);
      }
      case "addKDCSetup":
      case "setNTLMDomain":
      case "setInternalAccountGroups":
      {
        MapElem stored = map(security(params.getChild(0)), method.equals("addKDCSetup") ? "KDCSetup"
            : method.equals("setNTLMDomain") ? "NTLMDomain" : "InternalAccountAuthentication");
        copyInto(stored, params.getChild(1));
        return status(0);
      }
      case "setMiscellaneousSecuritySettings":
      {
        MapElem reply = new MapElem();
        for (int d = 0; d < params.getChild(0).getNumChildren(); d++)
        {
          copyInto(map(security(params.getChild(0).getChild(d)), "MiscellaneousSecuritySettings"),
              params.getChild(1));
          reply.addChild(params.getChild(0).getChild(d).stringValue(), status(0));
        }
        return reply;
      }
      case "setInternalAccountAuthentication":
        return groups(security(params.getChild(0)), params);
      case "getKerberosFile":
      {
        Element file = StandInStore.find(security(params.getChild(0)), "kerberosFile");
        return payload(new ObjectElem(file == null ? new byte[0] : (byte[]) file.objectValue()));
      }
      case "addKerberosFile":
      {
        // The client has put the file into the file store; the location names it with "//".
        Element files = StandInStore.find(_store.object("fileStore"), "files");
        String path = params.getChild(1).stringValue().replace("//", "/");
        if (files == null || !files.hasChild(path))
        {
          return new StringElem("Error");
        }
        security(params.getChild(0)).addChild("kerberosFile", StandInStore.copy(files.getChild(path)));
        return new StringElem("OK");
      }
      case "deleteKerberosFile":
        security(params.getChild(0)).removeChild("kerberosFile");
        return status(0);
      case "testKerberosFile":
        return NullElem.getInstance();
      case "getKerberosConfig":
      {
        // A setup verifies when the device has a Kerberos file.
        boolean file = security(params.getChild(0)).hasChild("kerberosFile");
        return payload(new ListElem().add(new MapElem()
            .add("verifyStatus", file ? 0 : 1).add("verifyString", file ? "" : "NoKerberosFileFound")));
      }
      case "getAllAuthenticationTemplates":
        return payload(authentications(security(params.getChild(0))));
      case "getAllAuthorizationTemplates":
      {
        // A building block with groups authorizes by them.
        ListElem authorizations = new ListElem();
        ListElem blocks = authentications(security(params.getChild(0)));
        for (int i = 0; i < blocks.getNumChildren(); i++)
        {
          if (blocks.getChild(i).getChild("instanceId").intValue() == params.getChild(1).intValue()
              && blocks.getChild(i).hasChild("groups"))
          {
            authorizations.add(blocks.getChild(i));
          }
        }
        return payload(authorizations);
      }
    }
    return buildingBlock(method, params);
  }

  /**
   * The verb + noun methods of BLOCKS, or null for another method.
   */
  private Element buildingBlock(String method, ListElem params)
  {
    String verb = null;
    for (int i = 0; verb == null && i < VERBS.length; i++)
    {
      verb = method.startsWith(VERBS[i]) ? VERBS[i] : null;
    }
    String noun = verb == null ? "" : method.substring(verb.length());
    noun = noun.endsWith("s") ? noun.substring(0, noun.length() - 1) : noun;
    for (int b = 0; b < BLOCKS.length; b++)
    {
      if (BLOCKS[b][0].equals(noun))
      {
        MapElem security = security(params.getChild(0));
        ListElem list = list(security, BLOCKS[b][1]);
        String key = BLOCKS[b][2];
        switch (verb)
        {
          case "get":
            return payload(list);
          case "set":
          {
            // An entry is refused if its name is taken; the building blocks take an instance id.
            for (int i = 0; i < params.getChild(1).getNumChildren(); i++)
            {
              Element entry = params.getChild(1).getChild(i);
              if (find(list, key, entry.getChild(key).stringValue()) != -1)
              {
                return status(DUPLICATE);
              }
              MapElem added = (MapElem) StandInStore.copy(entry);
              if (!BLOCKS[b][1].equals("internalAccounts"))
              {
                added.add("instanceId", security.getChild("nextInstanceId").intValue());
                security.add("nextInstanceId", security.getChild("nextInstanceId").intValue() + 1);
                added.add("verifyStatus", -1).add("verifyString", "");
              }
              list.add(added);
            }
            return status(0);
          }
          case "modify":
          {
            int index = find(list, key, params.getChild(2).stringValue());
            int other = find(list, key, params.getChild(1).getChild(key).stringValue());
            if (index == -1 || other != -1 && other != index)
            {
              return status(index == -1 ? DOES_NOT_EXIST : DUPLICATE);
            }
            copyInto((MapElem) list.getChild(index), params.getChild(1));
            return status(0);
          }
          case "delete":
            return remove(list, key, params.getChild(1).stringValue());
          case "deleteAll":
          {
            MapElem reply = new MapElem();
            for (int i = 0; i < params.getChild(1).getNumChildren(); i++)
            {
              String name = params.getChild(1).getChild(i).stringValue();
              reply.addChild(name, remove(list, key, name));
            }
            return reply;
          }
          default:
          {
            // A test verifies the entry.
            int index = find(list, key, params.getChild(1).stringValue());
            if (index == -1)
            {
              return status(DOES_NOT_EXIST);
            }
            ((MapElem) list.getChild(index)).add("verifyStatus", 0).add("verifyString", "");
            return status(0);
          }
        }
      }
    }
    return null;
  }

  /**
   * The access controls of a device as rows of the settings control factory: each control's
   * current choice is the index of its security template in instanceIdList.
   */
  private Element accessControls(MapElem security)
  {
    ListElem templates = new ListElem();
    templates.add(new MapElem().add("instanceId", 0).add("name", "No Security"));
    templates.add(new MapElem().add("instanceId", 1).add("name", "Disabled"));
    ListElem own = list(security, "securityTemplates");
    for (int i = 0; i < own.getNumChildren(); i++)
    {
      templates.add(new MapElem().add("instanceId", own.getChild(i).getChild("instanceId").intValue())
          .add("name", own.getChild(i).getChild("name").stringValue()));
    }
    ListElem rows = new ListElem();
    MapElem controls = map(security, "accessControlNames");
    for (ElementIterator i = controls.iterator(); i.hasNext();)
    {
      String id = i.nextName();
      String name = i.next().stringValue();
      Element chosen = StandInStore.find(security, "accessControls." + id);
      MapElem row = new MapElem().add("variableInformation", new MapElem().add("commandType", "Setting")
          .add("variableFlags.readOnly", "No").add("variableFlags.isBoolean", "No"))
          .add("id", id).add("instanceIdList", StandInStore.copy(templates)).add("current", 0);
      for (int t = 0; t < templates.getNumChildren(); t++)
      {
        row.add(t + ".value", t).add(t + ".text", templates.getChild(t).getChild("name").stringValue());
        if (chosen != null && chosen.intValue() == templates.getChild(t).getChild("instanceId").intValue())
        {
          row.add("current", t);
        }
      }
      rows.add(new MapElem().add(name, row));
    }
    return rows;
  }

  /**
   * @return the building blocks a security template can authenticate with: passwords, PINs,
   * LDAP setups and the internal accounts, each M{name, instanceId[, groups]}
   */
  private static ListElem authentications(MapElem security)
  {
    ListElem blocks = new ListElem();
    String[] lists = { "passwords", "pins", "ldap", "ldapGssapi" };
    for (int l = 0; l < lists.length; l++)
    {
      ListElem list = list(security, lists[l]);
      for (int i = 0; i < list.getNumChildren(); i++)
      {
        MapElem block = new MapElem().add("name", list.getChild(i).getChild("name").stringValue())
            .add("instanceId", list.getChild(i).getChild("instanceId").intValue());
        if (list.getChild(i).hasChild("groups"))
        {
          block.add("groups", StandInStore.copy(list.getChild(i).getChild("groups")));
        }
        blocks.add(block);
      }
    }
    MapElem internal = map(security, "InternalAccountAuthentication");
    blocks.add(new MapElem().add("name", internal.getChild("name").stringValue())
        .add("instanceId", internal.getChild("instanceId").intValue())
        .add("groups", StandInStore.copy(internal.getChild("groups"))));
    return blocks;
  }

  /**
   * Renames, adds (an empty old name) or removes (an empty name) internal account groups, one
   * reply a change as SetupGroupsForInternalAccount reads it.
   */
  private static Element groups(MapElem security, ListElem params)
  {
    ListElem groups = (ListElem) map(security, "InternalAccountAuthentication").getChild("groups");
    ListElem reply = new ListElem();
    for (int i = 0; i < params.getChild(1).getNumChildren(); i++)
    {
      String name = params.getChild(1).getChild(i).getChild("name").stringValue();
      String oldName = params.getChild(1).getChild(i).getChild("oldName").stringValue();
      MapElem change = status(0);
      if (oldName.length() == 0)
      {
        int number = 1;
        while (find(groups, "groupNumber", String.valueOf(number)) != -1)
        {
          number++;
        }
        MapElem group = new MapElem().add("groupNumber", number).add("name", name);
        groups.add(group);
        change.add("method", "create").add("params", new ListElem().add(params.getChild(0).stringValue())
            .add(new ListElem().add(StandInStore.copy(group))));
      }
      else if (name.length() == 0)
      {
        groups.removeChild(find(groups, "name", oldName));
        change.add("method", "delete");
      }
      else
      {
        MapElem group = (MapElem) groups.getChild(find(groups, "name", oldName));
        group.add("name", name);
        change.add("method", "modify").add("params", new ListElem().add(params.getChild(0).stringValue())
            .add(StandInStore.copy(group)));
      }
      reply.add(change);
    }
    return reply;
  }

  /**
   * certificateManagement: a device's certificates and the subject defaults of new ones.
   */
  private Element certificates(String method, ListElem params)
  {
    switch (method)
    {
      case "readCertificates":
        return new MapElem().add("data",
            StandInStore.copy(list(security(params.getChild(0)), "certificates")));
      case "readCertDefaults":
        return new MapElem().add("data",
            StandInStore.copy(map(security(params.getChild(0)), "certDefaults")));
      case "setCertDefaults":
      case "generateNewCert":
      {
        MapElem reply = new MapElem();
        Element values = params.getChild(1).getChild(0);
        for (int d = 0; d < params.getChild(0).getNumChildren(); d++)
        {
          MapElem security = security(params.getChild(0).getChild(d));
          String status = "good";
          if (method.equals("setCertDefaults"))
          {
            copyInto(map(security, "certDefaults"), values);
          }
          else if (find(list(security, "certificates"), "cert_friendly_name",
              values.getChild("cert_friendly_name").stringValue()) != -1)
          {
            status = "error:  already have cert with this cert_friendly_name";
          }
          else
          {
            // A field left empty takes the device's default.
            MapElem certificate = (MapElem) StandInStore.copy(map(security, "certDefaults"));
            copyInto(certificate, values);
            list(security, "certificates").add(certificate);
          }
          reply.addChild(params.getChild(0).getChild(d).stringValue(), new MapElem()
              .add("data", new MapElem().add("status_mesg", status))
              .add("params", new ListElem().add(params.getChild(1))));
        }
        return reply;
      }
      case "uploadCACert":
      {
        // The CA certificate for the wireless network; one without content is refused.
        Element request = params.getChild(1).getChild(0);
        boolean empty = request.getChild("ca_dot_pem_size").intValue() == 0;
        if (!empty)
        {
          security(params.getChild(0)).addChild("caCertificate",
              StandInStore.copy(request.getChild("ca_dot_pem_file")));
        }
        return new MapElem().add(params.getChild(0).stringValue(), new MapElem().add("data",
            new MapElem().add("status_mesg", empty ? "error: empty certificate" : "good")));
      }
      case "installauthkey":
      {
        // A key file without content is refused.
        String key = params.getChild(1).stringValue();
        if (key.length() > 0)
        {
          security(params.getChild(0)).add("authKey", key);
        }
        return new MapElem().add(params.getChild(0).stringValue(),
            new MapElem().add("data", key.length() > 0));
      }
    }
    return null;
  }

  /**
   * @return the "_security" object of the device the element names
   */
  private MapElem security(Element device)
  {
    return _store.object(device.stringValue() + "._security");
  }

  /**
   * @return the list under the name, made empty when missing
   */
  private static ListElem list(MapElem object, String name)
  {
    if (!object.hasChild(name))
    {
      object.addChild(name, new ListElem());
    }
    return (ListElem) object.getChild(name);
  }

  /**
   * @return the map under the name, made empty when missing
   */
  private static MapElem map(MapElem object, String name)
  {
    if (!object.hasChild(name))
    {
      object.addChild(name, new MapElem());
    }
    return (MapElem) object.getChild(name);
  }

  /**
   * Stores a copy of each of the values' entries in the map.
   */
  private static void copyInto(MapElem map, Element values)
  {
    for (ElementIterator i = values.iterator(); i.hasNext();)
    {
      String name = i.nextName();
      map.addChild(name, StandInStore.copy(i.next()));
    }
  }

  /**
   * @return the instance id of the device's security template of that name, or null
   */
  private static Element instanceOf(MapElem security, String name)
  {
    ListElem templates = list(security, "securityTemplates");
    int index = find(templates, "name", name);
    return index == -1 ? null : templates.getChild(index).getChild("instanceId");
  }

  /**
   * @return the index of the entry whose key holds the text, or -1
   */
  private static int find(ListElem list, String key, String text)
  {
    for (int i = 0; i < list.getNumChildren(); i++)
    {
      if (list.getChild(i).hasChild(key) && list.getChild(i).getChild(key).stringValue().equals(text))
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Removes the entry whose key holds the name.
   */
  private static MapElem remove(ListElem list, String key, String name)
  {
    int index = find(list, key, name);
    if (index == -1)
    {
      return status(DOES_NOT_EXIST);
    }
    list.removeChild(index);
    return status(0);
  }

  /**
   * @return M{data: L[0, payload]}
   */
  private static MapElem payload(Element payload)
  {
    return new MapElem().add("data", new ListElem().add(0).add(StandInStore.copy(payload)));
  }

  /**
   * @return M{data: L[status]}
   */
  private static MapElem status(int status)
  {
    return new MapElem().add("data", new ListElem().add(status));
  }

  /**
   * The server can reach a device whose password (its setting general.password) is empty or one
   * of its legacy device passwords; it reckons this again whenever that list changes.
   */
  private void authorize(ListElem passwords)
  {
    ListElem devices = _store.devices("rootFolder._folders.folders:0");
    for (int i = 0; i < devices.getNumChildren(); i++)
    {
      MapElem device = _store.object(devices.getChild(i).stringValue());
      Element password = StandInStore.find(device, "variables.general.password.current");
      device.add("getAdapterAuthorizedState", password == null || password.stringValue().length() == 0
          || contains(passwords, password.stringValue()));
    }
  }

  /**
   * @return whether the list of texts holds the text
   */
  static boolean contains(ListElem list, String text)
  {
    for (int i = 0; i < list.getNumChildren(); i++)
    {
      if (list.getChild(i).stringValue().equals(text))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the index of the text in the list of texts
   * @throws ObjectStoreException if it is not there
   */
  static int indexOf(ListElem list, String text)
  {
    for (int i = 0; i < list.getNumChildren(); i++)
    {
      if (list.getChild(i).stringValue().equals(text))
      {
        return i;
      }
    }
    throw new ObjectStoreException("NotFound: " + text);
  }
}
