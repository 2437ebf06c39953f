/*
 * Creates the display and runs the workbench with ApplicationWorkbenchAdvisor until it closes,
 * turning a restart return into EXIT_RESTART and any other return into EXIT_OK; stop closes a
 * running workbench on the display's thread.
 */
package valbetro;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Point d'entrée de l'application
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			// Le redémarrage demandé par le workbench (changement des paramètres) relance l'application
			if (PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor()) == PlatformUI.RETURN_RESTART)
				return IApplication.EXIT_RESTART;
			return IApplication.EXIT_OK;
		} finally {
			// Runs even if the workbench throws, so the display is always released.
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning())
			return;
		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec waits until the close has run on the display's thread.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					PlatformUI.getWorkbench().close();
			}
		});
	}
}
