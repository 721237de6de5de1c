/*
 * Adds an internal account, a PIN, an LDAP setup and an LDAP+GSSAPI setup to one printer through
 * the fixture helpers addEntry and add. After each step it waits for the outcome in the message
 * log. It then relaunches every page and waits for a row holding the new entry. A second account
 * with a user ID already taken must be refused with a log line.
 */
package com.dranotia.clientui.device.security;

import static com.dranotia.clientui.device.security.DeviceSecurityTest.*;
import static com.dranotia.markvision.ClientFixture.*;

import com.dranotia.markvision.MarkVisionFrame;

import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The internal accounts, PINs and LDAP (and LDAP+GSSAPI) setups of the printer selected in the
 * main window.
 */
public class SecuritySetupsTest
{
  @Test
  public void accountsPinsAndLdapSetupsAreAddedAndListed() throws Exception
  {
    final MarkVisionFrame frame = open("admin", "standin");
    selectDevices(frame, "Office printer");
    launch("InternalAccounts");
    addEntry(page(frame, InternalAccountsManagement.class), "Ann Lee", "ann", "secret123", "secret123");
    waitFor(logs(frame, "Internal account created successfully"));
    launch("HomeTask");
    launch("InternalAccounts");
    addEntry(page(frame, InternalAccountsManagement.class), "Another Ann", "ann", "secret456", "secret456");
    // the user ID is taken
    waitFor(logs(frame, "It already exists."));

    launch("PinConfiguration");
    addEntry(page(frame, PinConfiguration.class), "Door", "1234", "1234");
    waitFor(logs(frame, "PIN created successfully"));

    launch("LDAPConfigurations");
    Window dialog = add(page(frame, LDAPConfigurations.class));
    type(fields(form(dialog), 2), "Directory", "ldap.example");
    click(enabled(dialog, "Ok"));
    waitFor(logs(frame, "Success applying changes"));
    launch("LDAPGSSAPIConfigurations");
    // the LDAP page, of the same class, shows until the LDAP+GSSAPI page replaces it
    dialog = add((Component) waitFor(new Callable()
    {
      public Object call()
      {
        Component page = find(frame, LDAPConfigurations.class);
        // The page's _mode field is compared to LDAPConfigurations.ldapGssapiMode, which is what
        // tells the two launches apart on the page class they share.
        return page != null && ((LDAPConfigurations) page)._mode.equals(LDAPConfigurations.ldapGssapiMode) ? page : null;
      }
    }));
    type(fields(form(dialog), 2), "Kerberized", "ldap.example");
    click(enabled(dialog, "Ok"));
    // Count 2, because the LDAP setup wrote the first such line.
    waitFor(logs(frame, "Success applying changes", 2));

    launch("HomeTask");
    launch("InternalAccounts");
    // The account is checked by its user ID.
    row(frame, "ann");
    launch("PinConfiguration");
    row(frame, "Door");
    launch("LDAPConfigurations");
    row(frame, "Directory");
    launch("LDAPGSSAPIConfigurations");
    row(frame, "Kerberized");
  }
}
