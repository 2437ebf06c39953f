/*
 * Picks the workbench window advisor for the current platform and fixes the startup perspective.
 * After startup it adjusts the application menu that the display provides. Quit is enabled, while
 * Preferences and About are disabled, and a show listener disables those two again each time the
 * menu opens.
 */
package valbetro;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

import services.Services;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {
	private static final String PERSPECTIVE_ID = "ValbeTro.perspective"; //$NON-NLS-1$

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		// macOS gets the AWT tray advisor, and every other platform value gets the SWT tray
		// advisor.
		if (Services.getPlatform() == Services.MACOS)
			return new ApplicationWorkbenchWindowAdvisor_Tray_Awt(configurer);
		else
			return new ApplicationWorkbenchWindowAdvisor_Tray_Swt(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	public void postStartup() {
		// SWT returns null here on platforms that have no application-level system menu, so the
		// whole block is skipped there.
		Menu liste = Display.getDefault().getSystemMenu();
		if (liste != null) {
			for (MenuItem menuItem : liste.getItems()) {
				switch (menuItem.getID()) {
				case SWT.ID_QUIT:
					menuItem.setEnabled(true);
					break;
				case SWT.ID_PREFERENCES:
					menuItem.setEnabled(false);
					// Clearing the accelerator to 0 removes the keyboard shortcut as well, so the
					// key combination cannot reach the disabled Preferences item.
					menuItem.setAccelerator(0);
					break;
				case SWT.ID_ABOUT:
					menuItem.setEnabled(false);
					break;

				default:
					break;
				}
			}
			// The listener runs on every Show event of the menu, so the Preferences and About
			// items are set disabled again whenever the menu opens; Quit is left as it is.
			Display.getDefault().getSystemMenu().addListener(SWT.Show, new Listener() {
				@Override
				public void handleEvent(Event event) {
					Menu liste = Display.getDefault().getSystemMenu();
					if (liste != null) {
						for (MenuItem menuItem : liste.getItems()) {
							switch (menuItem.getID()) {
							case SWT.ID_PREFERENCES:
								menuItem.setEnabled(false);
								break;
							case SWT.ID_ABOUT:
								menuItem.setEnabled(false);
								break;

							default:
								break;
							}
						}

					}
				}
			});
		}
	}

}
