package commun;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * | PopErr | <BR>
 * POPUP d'affichage d'erreurs, attend un retour utilisateur (bloquant) <BR>
 * Principes de toutes les autres popups.
 * 
 */
public class PopErr {

	/** information / message */
	public static int OK = 0;
	/** information / message */
	public static int INFOS = 1;
	/** Avertissement */
	public static int WARN = 2;
	/** Erreurs, comportement anormal ou impossible */
	public static int ERR = 3;

	/** compteur utilise afin de n'afficher qu'une fenetre ou arrêt */
	public static int count = 0;

	/**
	 * C'est le constructeur, il met dans la fenetre d'erreur les 2 phrases et
	 * bloque. C'est typiquement une popup ! Le type sera ERR
	 * 
	 * @return L'erreur s'affiche et l'execution se stoppe, jusqu'à la pression
	 *         sur le bouton
	 */
	public PopErr(String resume, String detail) {
		this(resume, detail, ERR);
	}

	/**
	 * C'est le constructeur, il met dans la fenetre d'erreur les 2 phrases et
	 * bloque. C'est typiquement une popup ! <BR>
	 * 
	 * 
	 * 
	 * @return L'erreur s'affiche et l'execution se stoppe, jusqu'à la pression
	 *         sur le bouton
	 */
	public PopErr(String resume, String detail, int statut) {

		// Only one popup is shown at a time: a nested or concurrent call returns silently while
		// count is non-zero. The counter is never decremented if a dialog throws, which would
		// block every later popup.
		if (count > 0)
			return; // une seule
		count++;
		String title = "";
		int dialogImageType = MessageDialog.NONE;

		// proba issu de l'erreur
		MultiStatus info = new MultiStatus("appli", IStatus.INFO, resume, null);

		// The values 0 to 3 match OK, INFOS, WARN and ERR. Any other value is treated as an error.
		switch (statut) {
		case 0: {
			// Each line of the detail becomes a child status, so the error dialog lists the lines
			// separately. A null detail throws here.
			String[] details = detail.split("\n");
			for (int i = 0; i < details.length; i++)
				info.add(new Status(IStatus.OK, "appli", details[i]));
			dialogImageType = MessageDialog.INFORMATION;
			title = Messages.getString("PopErr.titreOk");
			break;
		}
		case 1: {
			String[] details = detail.split("\n");
			for (int i = 0; i < details.length; i++)
				info.add(new Status(IStatus.INFO, "appli", details[i]));
			dialogImageType = MessageDialog.INFORMATION;
			title = Messages.getString("PopErr.titreInfo");
			break;
		}
		case 2: {
			String[] details = detail.split("\n");
			for (int i = 0; i < details.length; i++)
				info.add(new Status(IStatus.WARNING, "appli", details[i]));
			title = Messages.getString("PopErr.titreWarning");
			dialogImageType = MessageDialog.WARNING;
			break;
		}
		default: {
			String[] details = detail.split("\n");
			for (int i = 0; i < details.length; i++)
				info.add(new Status(IStatus.ERROR, "appli", details[i]));
			title = Messages.getString("PopErr.titreError");
			dialogImageType = MessageDialog.ERROR;
			break;
		} // ERROR
		}

		// A new parentless shell is created for each popup, so it does not depend on an active
		// window.
		Shell shell = new Shell();

		// A detail of fewer than 2 characters is treated as empty, and only the summary is shown
		// in a plain message box.
		if (detail.length() < 2) {
			// affichage de la popup
			MessageDialog dialog = new MessageDialog(shell, title, null, resume, // msg
					dialogImageType, new String[] { Messages.getString("PopErr.boutonOk") }, 0);

			dialog.open();
		} else {
			ErrorDialog
					.openError(shell, title, null, info);
		}
		shell.dispose();
		// The counter is reset only after the blocking dialog closes, which lets the next popup
		// open.
		count = 0;
	}

}
