/*
 * Turns the main workbench window into a tray-resident application. preWindowOpen sizes the window
 * and hides its bars. postWindowOpen hides the "file" menu entry, creates the system tray item,
 * starts a ServerSocketThinkro for the window, launches boot-start services, and hides the shell
 * the first time the services view becomes visible. Closing or minimizing only hides the shell.
 * The tray item's default selection or popup menu shows it again, launches services or ends the
 * process. The masquer flag carries state from an iconify event to the following deiconify event.
 */
package valbetro;

import commun.Messages;
import commun.NewImage;
import commun.ServerSocketThinkro;

import java.util.Vector;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchWindow;

import services.Service;
import services.Services;
import services.ServicesInstallateur;

public class ApplicationWorkbenchWindowAdvisor_Tray_Swt extends WorkbenchWindowAdvisor {

	private IWorkbenchWindow window;
	private TrayItem trayItem;
	private Image trayImage;
	/**
	 * Static, so it is shared by every advisor instance; the first partVisible of the services
	 * view sets it to false, and later visibility of that view no longer hides the shell.
	 */
	private static boolean autoHide = true;
	/** Fenêtre à masquer dès sa désiconification */
	private boolean masquer = false;

	public ApplicationWorkbenchWindowAdvisor_Tray_Swt(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		//Coin général de la fenètre
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

		//Taille fenètre
		if (ServicesInstallateur.isInstallateur())
			configurer.setInitialSize(new Point(400 * NewImage.getScale()/100, 520 * NewImage.getScale()/100));
		else configurer.setInitialSize(new Point(400 * NewImage.getScale()/100, 225 * NewImage.getScale()/100));

		configurer.setShowCoolBar(false);
		configurer.setShowMenuBar(false);
		configurer.setShowStatusLine(false);
	}

	@Override
	public void postWindowOpen() {
		super.postWindowOpen();

		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// The cast to the internal WorkbenchWindow class is what gives access to the menu bar
		// manager; this relies on the active window being that implementation.
		IContributionItem[] items = ((WorkbenchWindow) workbenchWindow).getMenuBarManager().getItems();
		for (IContributionItem item : items)
			if (item.getId().equals("file")) item.setVisible(false);

		window = getWindowConfigurer().getWindow();
		trayItem = initTaskItem(window);
		// Both helpers add listeners to trayItem, so they only run when the display offered a
		// system tray.
		if (trayItem != null) {
			createMinimize();
			hookPopupMenu();
		}

		new ServerSocketThinkro(window).start();

		Vector<Service> liste = Services.getListeServices();
		for (Service service : liste)
			if (service.isBootStart()) service.launch();

		// Hides the shell right after the services view first appears, so the application starts
		// hidden and is reached through the tray; the other callbacks are intentionally empty.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(new IPartListener2() {

			public void partVisible(IWorkbenchPartReference partRef) {
				if (autoHide && partRef.getId().compareTo("ValbeTro.view") == 0) {
					autoHide = false;
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setVisible(false);
				}
			}

			public void partOpened(IWorkbenchPartReference partRef) {}
			public void partInputChanged(IWorkbenchPartReference partRef) {}
			public void partHidden(IWorkbenchPartReference partRef) {}
			public void partDeactivated(IWorkbenchPartReference partRef) {}
			public void partClosed(IWorkbenchPartReference partRef) {}
			public void partBroughtToTop(IWorkbenchPartReference partRef) {}
			public void partActivated(IWorkbenchPartReference partRef) {}
		});
	}

	public boolean preWindowShellClose() {
		//Application sera toujours cachée plutot que d'être fermée
		window.getShell().setVisible(false);
		// Returning false vetoes the workbench close, so the window is only hidden and the process
		// keeps running.
		return false;
	}

	private void createMinimize() {

		window.getShell().addShellListener(new ShellAdapter() {

			// Minimizing hides the shell instead, and clearing doit cancels the native iconify.
			// The visibility check stops a hidden shell from being handled again. A shell hidden
			// while iconified comes back iconified (GTK), so it is restored first and hidden once
			// deiconified.
			public void shellIconified(ShellEvent e) {
				// Handles the iconify only while the shell is visible.
				if (window.getShell().getVisible()) {
					masquer = true;
					window.getShell().setMinimized(false);
					e.doit = false;
				}
			}

			public void shellDeiconified(ShellEvent e) {
				// Completes the hide requested in shellIconified once the shell has been restored.
				if (masquer) {
					masquer = false;
					window.getShell().setVisible(false);
				}
				else if (Services.getPlatform() == Services.MACOS && !window.getShell().getVisible())
				{
					window.getShell().setVisible(true);
					e.doit = false;
				}
			}

			public void shellClosed(ShellEvent e) {
				// A visible shell is hidden and its close cancelled; if it is already hidden, the
				// close proceeds.
				if (window.getShell().getVisible()) {
					window.getShell().setVisible(false);
					e.doit = false;
				}
			}

		});

		trayItem.addListener(SWT.DefaultSelection, new Listener() {

			public void handleEvent(Event event) {
				Shell shell = window.getShell();
				// Does nothing if the shell is already showing. Otherwise it un-minimizes first so
				// the shell does not reappear iconified, then shows it and requests activation and
				// focus.
				if (!shell.isVisible()) {
						window.getShell().setMinimized(false);
						window.getShell().setVisible(true);
						window.getShell().setActive();
						window.getShell().setFocus();
						window.getShell().forceActive();
						window.getShell().forceFocus();
				}
			}

		});
	}

	/**
	 * The menu is rebuilt on every MenuDetect event, so its service entries follow the current
	 * Services.getListeServices() list.
	 */
	private void hookPopupMenu() {
		Listener listener = new Listener() {

			public void handleEvent(Event event) {
				Menu menu = new Menu(window.getShell(), SWT.POP_UP);
				MenuItem defaut = new MenuItem(menu, SWT.NONE);
				defaut.setText(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayAppliDisplay"));
				defaut.addListener(SWT.Selection, new Listener() {

					public void handleEvent(Event event) {
						Shell shell = window.getShell();
						if (!shell.isVisible()) {
								window.getShell().setMinimized(false);
								window.getShell().setVisible(true);
								window.getShell().setActive();
								window.getShell().setFocus();
								window.getShell().forceActive();
								window.getShell().forceFocus();
						}
					}

				});

				new MenuItem(menu, SWT.SEPARATOR);

				Vector<Service> liste = Services.getListeServices();
				for (int i = 0; i < liste.size(); i++) {
					// The final local lets each item's listener launch its own service, not the
					// last one in the loop.
					final Service service = liste.get(i);
					MenuItem item = new MenuItem(menu, SWT.NONE);
					item.setText(service.getName());
					item.setImage(service.getIcone());
					item.addListener(SWT.Selection, new Listener() {

						public void handleEvent(Event event) {
							service.launch();
						}

					});
				}

				new MenuItem(menu, SWT.SEPARATOR);

				MenuItem support = new MenuItem(menu, SWT.NONE);
				support.setText(Messages.getString("ApplicationWorkbenchWindowAdvisor.traySupport"));
				support.addListener(SWT.Selection, new Listener() {

					public void handleEvent(Event event) {
						// Builds a Service on the fly from fixed arguments only to launch the
						// remote support tool; it is not added to the services list.
						Service viewer = new Service("thinkrosupport", "0", "ThinkroRemoteSupport", "0", "0000-00-00", "", "", "", "", "");
						viewer.launch();
					}

				});

				MenuItem supportTV = new MenuItem(menu, SWT.NONE);
				supportTV.setText(Messages.getString("ApplicationWorkbenchWindowAdvisor.traySupportTeamViewer"));
				supportTV.addListener(SWT.Selection, new Listener() {

					public void handleEvent(Event event) {
						Service viewer = new Service("teamviewer", "0", "TeamViewer QuickSupport", "0", "0000-00-00", "", "", "", "", "");
						viewer.launch();
					}

				});

				new MenuItem(menu, SWT.SEPARATOR);

				MenuItem exit = new MenuItem(menu, SWT.NONE);
				exit.setText(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayQuitter"));
				// Ends the process with System.exit because preWindowShellClose vetoes every
				// normal window close. The tray image and tray item are disposed only when
				// trayImage is non-null.
				exit.addListener(SWT.Selection, new Listener() {

					public void handleEvent(Event event) {
						if (trayImage != null) {
							trayImage.dispose();
							trayItem.dispose();
						}
						System.exit(0);
					}

				});

				menu.setVisible(true);
			}

		};

		// install the listener
		trayItem.addListener(SWT.MenuDetect, listener);
	}

	/**
	 * Returns null when the display has no system tray. The icon depends on the platform: the
	 * win32 image on Windows and on macOS in light theme, a dark variant for a dark macOS theme,
	 * and a 16x16 image elsewhere.
	 */
	private TrayItem initTaskItem(IWorkbenchWindow window) {

		Tray tray = window.getShell().getDisplay().getSystemTray();
		if (tray != null) {
			TrayItem trayItem = new TrayItem(tray, SWT.NONE);
			if (Services.getPlatform() == Services.WIN32)
				trayItem.setImage(NewImage.Get("tray-win32.png"));
			else if (Services.getPlatform() == Services.MACOS)
			{
				if(Display.isSystemDarkTheme())
					trayItem.setImage(NewImage.Get("tray-macos-dark.png"));
				else
					trayItem.setImage(NewImage.Get("tray-win32.png"));
			}
			else {
				trayItem.setImage(NewImage.Get("manager-16x16.png"));
			}
			trayItem.setToolTipText(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayToolTip"));
			return trayItem;
		} else {
			return null;
		}
	}

	/**
	 * Repeats the exit handler's cleanup, guarded by the same non-null test on trayImage.
	 */
	public void dispose() {
		if (trayImage != null) {
			trayImage.dispose();
			trayItem.dispose();
		}
	}
}
