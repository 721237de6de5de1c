package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ListElem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class defines some methods for additionals functionalities associated with accounts
 */
public class AccountHelper
{
    /**
     * The Log to which logging calls will be made.
     */
    private static final Log LOG = LogFactory.getLog(AccountHelper.class);

    /**
     * The single shared instance is created when the class loads, and the private constructor
     * leaves getInstance as the only way to obtain it.
     */
    private static final AccountHelper instance = new AccountHelper();

    private AccountHelper()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("AccountHelper() - start");
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("AccountHelper() - end");
        }
    }

    /**
     * Gets the AccountHelper instance
     * @return the AccountHelper instance
     */
    public static AccountHelper getInstance()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getInstance() - start");
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getInstance() - end - return value = " + instance);
        }
        return instance;
    }

    /**
     * Get if accounts exist
     * @param conduit the OutputConduit to communicate with the server
     * @return true if accounts exist, false otherwise
     */
    public boolean accountsExist(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("accountsExist(conduit = " + conduit + ") - start");
        }

        // getAccountsCount returns 0 when either server call fails, so a failed lookup reads here
        // as no accounts existing.
        boolean returnboolean = getAccountsCount(conduit) > 0;
        if (LOG.isTraceEnabled())
        {
            LOG.trace("accountsExist() - end - return value = " + returnboolean);
        }
        return returnboolean;
    }

    /**
     * Check whether an account is protected by a password.
     * @param conduit the OutputConduit to communicate with the server
     * @param accountName the account's name
     * @return true if the account is protected, false otherwise
     */
    public boolean isPasswordProtected(OutputConduit conduit, String accountName)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("isPasswordProtected(conduit = " + conduit + ", accountName = " + accountName + ") - start");
        }

        boolean result;
        // Protection is probed by calling SetCurrentUser with an empty password; a true state
        // means the empty password was accepted. Checking an unprotected account therefore also
        // changes the current user.
        try
        {
            // Use SetCurrentUser rule to check whether the account is
            // password protected.
            Element response = conduit.callRule("SetCurrentUser", new ListElem().add(accountName).add(""));
            // If user is not protected, set it as current user.
            result = !(response.getChild("state").booleanValue());
        } catch (RuleException ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("isPasswordProtected(conduit = " + conduit + ", accountName = " + accountName + ")", ex);
            }
            // A rule failure is reported as not protected, so callers cannot tell an error from an
            // open account.
            result = false;
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("isPasswordProtected() - end - return value = " + result);
        }
        return result;
    }

    /**
     * Gets the accounts number
     * @param conduit the OutputConduit to communicate with the server
     * @return the accounts number
     */
    public int getAccountsCount(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getAccountsCount(conduit = " + conduit + ") - start");
        }

        // Stays 0 when either the rule or the method call fails.
        int count = 0;
        try
        {
            // The string value of the GetAccounts reply names the object that getUsers is called
            // on. The count is the number of child elements in that reply.
            Element response = conduit.callRule("GetAccounts");
            Element accounts = conduit.callMethod(response.stringValue(), "getUsers");
            count = accounts.getNumChildren();
        } catch (MethodException ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getAccountsCount(conduit = " + conduit + ")", ex);
            }
        } catch (RuleException ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getAccountsCount(conduit = " + conduit + ")", ex);
            }
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getAccountsCount() - end - return value = " + count);
        }
        return count;
    }

    /**
     * Gets the current user's name
     * @param conduit the OutputConduit to communicate with the server
     * @return the current user's name
     */
    public String getCurrentUserName(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getCurrentUserName(conduit = " + conduit + ") - start");
        }

        String returnString;
        try
        {
            // If the GetCurrentUser rule fails, this is the administrator account instead.
            Element account = getCurrentUser(conduit);
            returnString = null;
            if (account != null)
            {
                Element name = conduit.callMethod(account.stringValue(), "getName");
                returnString = name.stringValue();
            }
        } catch (MethodException ex)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getCurrentUserName(conduit = " + conduit + ")", ex);
            }
            // null signals that the name could not be read.
            returnString = null;
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getCurrentUserName() - end - return value = " + returnString);
        }
        return returnString;
    }

    /**
     * @param conduit the OutputConduit to communicate with the server
     * @return the current account element
     */
    public Element getCurrentUser(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getCurrentUser(conduit = " + conduit + ") - start");
        }

        Element account = null;
        try
        {
            account = conduit.callRule("GetCurrentUser");
        } catch (RuleException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getCurrentUser(conduit = " + conduit + ")", e);
            }
            // When the current user cannot be read, the administrator account is returned instead
            // of an error. This is null if that lookup fails as well.
            account = getAdministrator(conduit);
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getCurrentUser() - end - return value = " + account);
        }
        return account;
    }

    /**
     * @param conduit the OutputConduit to communicate with the server
     * @return the Administrator Account.
     */
    public Element getAdministrator(OutputConduit conduit)
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace("getAdministrator(conduit = " + conduit + ") - start");
        }

        // Remains null if the GetAccounts rule fails.
        Element account = null;
        try
        {
            account = conduit.callRule("GetAccounts");
            // As in getAccountsCount, the string value of the GetAccounts reply is the target of
            // the method call.
            account = conduit.callMethod(account.stringValue(), "getAdmin");
        } catch (RuleException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getAdministrator(conduit = " + conduit + ")", e.getDetail());
            }
        } catch (MethodException e)
        {
            if (LOG.isErrorEnabled())
            {
                LOG.error("getAdministrator(conduit = " + conduit + ")", e.getDetail());
            }
            account = null;
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace("getAdministrator() - end - return value = " + account);
        }
        return account;
    }
}
