package valbetro;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * Barre d'actions de la fenêtre, sans menu ni barre d'outils
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	/**
	 * Only passes the configurer on; no actions are created here.
	 */
	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}
}
