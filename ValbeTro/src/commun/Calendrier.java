package commun;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;

/**
 * Choix d'une date dans un calendrier
 */
public class Calendrier extends Dialog {

	private DateTime calendrier;

	/** la date choisie, vide sans choix */
	private String retour = "";

	public Calendrier() {
		super((Shell) null);
	}

	/**
	 * Affiche le calendrier au-dessus du shell
	 * 
	 * @return la date choisie (jj/mm/aaaa) ou une chaîne vide
	 */
	public String open(Shell shell) {
		setParentShell(shell);
		// open() blocks until the dialog closes, so retour is read after OK or cancel.
		open();
		return retour;
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		calendrier = new DateTime(composite, SWT.CALENDAR);
		return composite;
	}

	protected void okPressed() {
		// getMonth is 0-based, hence the +1; day and month are padded to two digits, so 5 March
		// 2024 gives "05/03/2024".
		retour = DateLocal.decimalFormat.format(calendrier.getDay()) + "/" + DateLocal.decimalFormat.format(calendrier.getMonth() + 1) + "/" + calendrier.getYear();
		super.okPressed();
	}
}
