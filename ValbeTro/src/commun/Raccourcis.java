package commun;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * <P>
 * | Raccourcis | <BR>
 * Utilitaire pour normaliser les raccourcie claviers tenant compte de la
 * platforme <BR>
 * 
 */
public class Raccourcis {

	/**
	 * le clic droit, pratique !<BR>
	 * Sous Mac OS X, Ctrl + clic gauche est aussi considéré comme un clic droit
	 * 
	 * @param event
	 *          le SWT.Selection, typiquement (mais rpas que)
	 * @return vrai si c'est un clic droit
	 */
	public static boolean isRightClic(Event event) {
		// Button 3 is the right button. On Mac OS X a left click counts only when Control alone is
		// held, since the mask is compared for equality.
		if ((event.button == 3) || ((event.button == 1) && (event.stateMask == SWT.CONTROL) && (System.getProperty("os.name").indexOf("Mac OS X") != -1)))
			return true;
		else
			return false;
	}

}
