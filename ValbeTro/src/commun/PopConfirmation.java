package commun;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * | PopConfirmation | <BR>
 * Affiche une POPUP de confirmation, alertant sur l'imminence d'une action
 * Permet d'attendre le retour du user
 * 
 * 
 */
public class PopConfirmation {

	/** l'action à effectuer/déclencher */
	private Action action = null;

	/** le texte à afficher : demande de confirmation */
	private String question = "";

	/** le Shell à utiliser */
	private Shell shell = null;

	/** le texte pour le bouton Ok */
	private String boutonOk = null;

	/** le texte pour le bouton Cancel */
	private String boutonCancel = null;

	/**
	 * Constructeur
	 * 
	 * @param question
	 *          le texte à afficher : demande de confirmation
	 * @param action
	 *          l'action à effectuer/déclencher
	 * @param shell
	 *          le Shell à utiliser
	 * @param boutonCancel
	 *          le texte pour le bouton Cancel
	 * @param boutonOk
	 *          le texte pour le bouton Ok
	 */
	public PopConfirmation(String question, Action action, Shell shell,
			String boutonCancel, String boutonOk) {
		this.question = question;
		this.action = action;
		this.shell = shell;
		this.boutonCancel = boutonCancel;
		this.boutonOk = boutonOk;
	}

	/*
	 * PopConfirmation
	 * 
	 * On affiche une popup de confirmation
	 * 
	 * @return vrai si c'est ok
	 */
	public boolean demander() {
		// The confirm button is listed first and is the default, so a return value of 0 means the
		// user confirmed; Cancel or closing the window gives anything else.
		MessageDialog dialog = new MessageDialog(shell, Messages
				.getString("PopConfirmation.titre"), null, question, // msg
				MessageDialog.QUESTION, new String[] { boutonOk, boutonCancel }, 0);
		int retour = dialog.open();
		if (retour == 0) {
			// The action runs synchronously before returning, and a null action still counts as
			// confirmed.
			if (action != null)
				action.run();
			// True is returned whether or not an action was attached.
			return true; // on a lancé l'action
		} else {// on n'a pas confirmé
			return false;
		}
	}

}
