package com.dranotia.util;

import com.dranotia.clientui.MethodException;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.RuleException;

import core.Element;
import core.ListElem;

/**
 * Provides convenience methods for checking privileges.
 **/
public class PrivilegeHelper {

	/**
	 * Convenience method for performing the following primitive checks on a users
	 * privileges:
	 * 1) Look up the current user name through the rule GetCurrentUser.
	 * 2) Check whether the user (or failing that, the user's first group)
	 * has the requested privilege.
	 * If the GetCurrentUser rule fails, the method returns true.
	 */
	public static boolean checkPrivilege(OutputConduit out, String privilege) {
		boolean hasPermission = false;
		try {
			String currentUserName = out.callRule("GetCurrentUser").stringValue();
			try {
				out.callMethod(currentUserName,"getPrivilege",
					new ListElem().add(privilege));
				hasPermission = true;
			} catch (MethodException me) {
				try {
					Element groups = out.callMethod(currentUserName,"getGroups");
					if (groups.getNumChildren() > 0) {
						out.callMethod(groups.getChild(0).stringValue(),
							"getPrivilege", new ListElem().add(privilege));
						hasPermission = true;
					}
				} catch (MethodException me2) {}
			}
		} catch(RuleException re) {
			// let user continue if this look up fails
			hasPermission = true;
		}
		return hasPermission;
	}
}
