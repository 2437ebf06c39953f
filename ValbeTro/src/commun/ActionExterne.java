/*
 * Opens an external resource chosen by marker substrings in the given string: a web link, a mail
 * address, a folder or a SIP address, each passed to an OS-specific launcher. All work happens in
 * the constructor, which reads os.name and picks a branch. On Mac OS X it runs open -a with a
 * named application, on Windows it uses SWT Program.launch or explorer.exe, and any other system
 * gets an error popup. getIcone maps the same markers to menu icons.
 */
package commun;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;

public class ActionExterne {

	/**
	 * Markers are matched anywhere in the string with indexOf, so http also matches https links.
	 */
	public static String web = "http"; //$NON-NLS-1$
	public static String mail = "mailto:"; //$NON-NLS-1$
	public static String file = "rep:"; //$NON-NLS-1$
	public static String sip = "sip:"; //$NON-NLS-1$

	public ActionExterne(String chaine) {
		String os = System.getProperty("os.name"); //$NON-NLS-1$
		try {
			// The web test comes first, so a string holding http and another marker is treated as
			// a web link.
			if (chaine.indexOf(web) != -1) {
				if (os.indexOf("Mac OS X") != -1) { //$NON-NLS-1$
					Runtime.getRuntime().exec(new String[] { "open", "-a", "Safari.app", //$NON-NLS-1$ //$NON-NLS-2$
							chaine });
				} else if (os.indexOf("Win") != -1) { //$NON-NLS-1$
					Program.launch(chaine);
				} else {
					new PopErr(Messages.getString("ActionExterne.PopErr_OsNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if ((os.indexOf("Win") != -1) && (chaine.indexOf(file) == -1)) { //$NON-NLS-1$
				// Sous Windows, tout lien sauf un dossier part vers son programme associé
				Program.launch(chaine);
			} else if (chaine.indexOf(mail) != -1) {
				if (os.indexOf("Mac OS X") != -1) { //$NON-NLS-1$
					Runtime.getRuntime().exec(new String[] { "open", "-a", "Mail.app", //$NON-NLS-1$ //$NON-NLS-2$
							chaine });
				} else if (os.indexOf("Win") != -1) { //$NON-NLS-1$
					Program.launch(chaine);
				} else {
					new PopErr(Messages.getString("ActionExterne.PopErr_OsNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (chaine.indexOf(file) != -1) {
				// Strips the first rep: marker to get the folder path; a missing folder is created
				// before it is opened.
				String rep = chaine.replaceFirst(file, ""); //$NON-NLS-1$
				File dir = new File(rep);
				if (!dir.exists())
					dir.mkdirs();
				if (os.indexOf("Mac OS X") != -1) { //$NON-NLS-1$
					Runtime.getRuntime().exec(new String[] { "open", "-a", "Finder.app", rep }); //$NON-NLS-1$ //$NON-NLS-2$
				} else if (os.indexOf("Win") != -1) { //$NON-NLS-1$
					Runtime.getRuntime().exec(new String[] { "explorer.exe", rep }); //$NON-NLS-1$
				} else {
					new PopErr(Messages.getString("ActionExterne.PopErr_OsNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else if (chaine.indexOf(sip) != -1) {
				if (os.indexOf("Mac OS X") != -1) { //$NON-NLS-1$
					Runtime.getRuntime().exec(new String[] { "open", "-a", "X-Lite.app", //$NON-NLS-1$ //$NON-NLS-2$
							chaine });
				} else if (os.indexOf("Win") != -1) { //$NON-NLS-1$
					Program.launch(chaine);
				} else {
					new PopErr(Messages.getString("ActionExterne.PopErr_OsNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				new PopErr(Messages.getString("ActionExterne.PopErr_AppNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Image getIcone(String prefixeAction) {
		// Only an exact marker match gives an icon; anything else returns null.
		if (prefixeAction.compareTo(web) == 0)
			return NewImage.Get("iconesMenus/actionweb"); //$NON-NLS-1$
		if (prefixeAction.compareTo(mail) == 0)
			return NewImage.Get("iconesMenus/actionmail"); //$NON-NLS-1$
		if (prefixeAction.compareTo(file) == 0)
			return NewImage.Get("iconesMenus/actionfile"); //$NON-NLS-1$
		if (prefixeAction.compareTo(sip) == 0)
			return NewImage.Get("iconesMenus/actionsip"); //$NON-NLS-1$
		return null;
	}
}
