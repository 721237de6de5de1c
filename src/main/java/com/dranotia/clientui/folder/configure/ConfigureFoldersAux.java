/*
 * Binds the user-scoped true/false setting ConfirmFolderDeletion through TrueFalseAux, with a
 * default of true, so deletion asks for confirmation.
 */
package com.dranotia.clientui.folder.configure;

import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.TrueFalseAux;

public class ConfigureFoldersAux extends TrueFalseAux
{
	public static final boolean DEFAULT_CONFIRM_FOLDER_DELETION = true;

	public ConfigureFoldersAux (OutputConduit conduit)
	{
		super (conduit, "user", "ConfirmFolderDeletion", "PersonalSettings.ConfirmFolderDeletion", DEFAULT_CONFIRM_FOLDER_DELETION);
	}
}
