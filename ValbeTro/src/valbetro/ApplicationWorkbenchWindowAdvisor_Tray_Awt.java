/*
 * Sets up the main window so that the app lives in the desktop tray through an AWT TrayIcon. The
 * window is sized by the image scale, and its cool bar, menu bar and status line are hidden. When
 * the window opens, it hides the "file" menu, builds the tray icon with its popup menu and starts
 * the socket thread. It then launches the boot services and registers a part listener that hides
 * the window once. Closing or minimizing only hides the shell. Tray callbacks run on the AWT event
 * thread and reach SWT through syncExec, and they all share the window field, which postWindowOpen
 * sets.
 */
package valbetro;

import commun.Messages;
import commun.NewImage;
import commun.ServerSocketThinkro;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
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

public class ApplicationWorkbenchWindowAdvisor_Tray_Awt extends WorkbenchWindowAdvisor {
	/**
	 * Assigned in postWindowOpen before any listener is registered; every tray and shell callback
	 * reads it.
	 */
	IWorkbenchWindow window;
	Image trayImage;
	TrayIcon trayItem;
	
	/**
	 * Static, so the first view appearance hides the window only once per JVM, not once per
	 * advisor instance.
	 */
	private static boolean autoHide = true;

	public ApplicationWorkbenchWindowAdvisor_Tray_Awt(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// Sizes scale by getScale as a percentage with integer division; at scale 150 the
		// installer gets 600x780 and the normal case gets 600x337.
		if(ServicesInstallateur.isInstallateur())
		configurer.setInitialSize(new Point(400 * NewImage.getScale() / 100, 520 * NewImage.getScale() / 100));
		else
			configurer.setInitialSize(new Point(400 * NewImage.getScale() / 100, 225 * NewImage.getScale() / 100));

		configurer.setShowCoolBar(false);
		configurer.setShowMenuBar(false);
		configurer.setShowStatusLine(false);
	}

	public void postWindowOpen() {
		super.postWindowOpen();
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		for (IContributionItem ct : ((WorkbenchWindow) workbenchWindow).getMenuBarManager().getItems()) {

			if (ct.getId().equals("file")) { //$NON-NLS-1$
				ct.setVisible(false);
			}
		}

		window = getWindowConfigurer().getWindow();

		// initTaskItem returns null when the display has no system tray; then neither the
		// minimize-to-tray behaviour nor the popup menu is installed.
		trayItem = initTaskItem(window);
		if (trayItem != null) {
			createMinimize();
			hookPopupMenu();
		}

		new ServerSocketThinkro(window).start();

		// Lancement des services au boot
		Vector<Service> liste = Services.getListeServices();
		// Only services whose isBootStart flag is set are launched, in list order.
		for (Service service : liste) {
			if (service.isBootStart()) {
				service.launch();
			}
		}
		// masquage automatique de la fenetre a la premiere apparition de la vue
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().addPartListener(getPartListener());

	}

	/**
	 * Returning false vetoes the workbench close, so the window is only hidden; the process ends
	 * through the tray's quit item instead.
	 */
	public boolean preWindowShellClose() {

		window.getShell().setVisible(false);

		return false;

	}


	/**
	 * Create minimize to tray behavior
	 */
	private void createMinimize() {
		window.getShell().addShellListener(new ShellAdapter() {

			@Override
			public void shellIconified(ShellEvent e) {
				// When the shell is visible, hiding it and setting doit false cancels the normal
				// minimize, so the window disappears into the tray rather than the taskbar.
				if (window.getShell().getVisible()) {
					window.getShell().setVisible(false);
					e.doit = false;
				}
			}

			@Override
			public void shellDeiconified(ShellEvent e) {
				// Only on macOS, restoring a hidden shell makes it visible again and cancels the
				// default handling.
				if (Services.getPlatform() == Services.MACOS && !window.getShell().getVisible()) {
					window.getShell().setVisible(true);
					e.doit = false;
				}

			}

			@Override
			public void shellClosed(ShellEvent e) {
				if (window.getShell().getVisible()) {
					window.getShell().setVisible(false);
					e.doit = false;

				}
			}

		});
	}

	/**
	 * Configure traybar
	 */
	private void hookPopupMenu() {

		Toolkit.getDefaultToolkit();

		// The tray icon action arrives on the AWT event thread. syncExec runs the block on the SWT
		// display thread and waits for it. The window is un-minimized, shown and forced to the
		// front only when it is hidden.
		trayItem.addActionListener(event -> Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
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
		}));
		PopupMenu popup = new PopupMenu();

		MenuItem defaut = new MenuItem(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayAppliDisplay")); //$NON-NLS-1$
		defaut.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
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
			}
		});
		popup.add(defaut);
		popup.addSeparator();

		Vector<Service> liste = Services.getListeServices();

		// Adds one menu item per service, labelled with its name; the final local lets each
		// listener launch its own service.
		for (int i = 0; i < liste.size(); i++) {
			final Service service = liste.get(i);

			MenuItem item = new MenuItem(service.getName());
			item.addActionListener(event -> Display.getDefault().syncExec(new Runnable() {

				@Override
				public void run() {
					service.launch();
				}
			}));
			popup.add(item);
		}
		popup.addSeparator();

		MenuItem support = new MenuItem(Messages.getString("ApplicationWorkbenchWindowAdvisor.traySupport")); //$NON-NLS-1$

		support.addActionListener(event -> Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				// The service descriptor is built on the spot from literals rather than taken from
				// the services list, and is launched each time the item is chosen.
				Service viewer = new Service("thinkrosupport", "0", "ThinkroRemoteSupport", "0", "0000-00-00", "", "", "", "", ""); //$NON-NLS-1$
				viewer.launch();
			}
		}));
		popup.add(support);


		MenuItem supportTV = new MenuItem(Messages.getString("ApplicationWorkbenchWindowAdvisor.traySupportTeamViewer")); //$NON-NLS-1$
		supportTV.addActionListener(event -> Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				Service viewer = new Service("teamviewer", "0", "TeamViewer QuickSupport", "0", "0000-00-00", "", "", "", "", ""); //$NON-NLS-1$
				viewer.launch();
			}
		}));
		popup.add(supportTV);
		
		popup.addSeparator();

		// QUITTER
		MenuItem exit = new MenuItem(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayQuitter")); //$NON-NLS-1$
		exit.addActionListener(event -> Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {

				// System.exit ends the JVM directly, so the close veto in preWindowShellClose
				// never runs; the icon is removed from the tray only when trayImage is non-null.
				if (trayImage != null) {
					trayImage.dispose();
					
					SystemTray tray = SystemTray.getSystemTray();
					tray.remove(trayItem);
				}
				System.exit(0);

			}
		}));


		popup.add(exit);
		trayItem.setPopupMenu(popup);

	}

	/**
	 * Configuration du tray
	 * 
	 * @param window
	 */
	private TrayIcon initTaskItem(IWorkbenchWindow window) {
		// The SWT tray serves only to test that a tray exists; the icon itself is an AWT TrayIcon
		// on every platform.
		Tray tray = window.getShell().getDisplay().getSystemTray();

		if (tray != null) {

			if (Services.getPlatform() == Services.WIN32) {

				java.awt.Image image_icon = new ImageIcon(getClass().getResource("/images/tray-win32.png")) //$NON-NLS-1$
						.getImage();

				TrayIcon trayItem = new TrayIcon(image_icon);
				// Auto-sizing is applied only in the Windows branch; the other branches keep the
				// image's own size.
				trayItem.setImageAutoSize(true);
				// If the AWT tray rejects the icon, the exception is printed and the icon is still
				// returned, so the caller installs the popup menu and listeners anyway.
				try {
					SystemTray.getSystemTray().add(trayItem);
				} catch (AWTException e) {
					e.printStackTrace();
				}
				trayItem.setToolTip(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayToolTip")); //$NON-NLS-1$
				return trayItem;
			} else

			if (Services.getPlatform() == Services.MACOS) {
				// These properties are set before the icon is created, so that macOS treats the
				// image as a template and matches it to the system appearance.
				System.setProperty("apple.awt.enableTemplateImages", "true"); //$NON-NLS-1$
				System.setProperty("apple.awt.application.appearance", "system"); //$NON-NLS-1$
				java.awt.Image image_icon = new ImageIcon(getClass().getResource("/images/tray-macos.png")) //$NON-NLS-1$
						.getImage();
				TrayIcon trayItem = new TrayIcon(image_icon);
				try {
					SystemTray.getSystemTray().add(trayItem);
				} catch (AWTException e) {
					e.printStackTrace();
				}
				trayItem.setToolTip(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayToolTip")); //$NON-NLS-1$
				return trayItem;
			} else {
				
				java.awt.Image image_icon = new ImageIcon(getClass().getResource("/images/tray-16x16.png")) //$NON-NLS-1$
						.getImage();
				
				TrayIcon trayItem = new TrayIcon(image_icon);
				try {
					SystemTray.getSystemTray().add(trayItem);
				} catch (AWTException e) {
					e.printStackTrace();
				}
				trayItem.setToolTip(Messages.getString("ApplicationWorkbenchWindowAdvisor.trayToolTip")); //$NON-NLS-1$
				return trayItem;
			}
		}
		return null;
	}

	/**
	 * Dispose image
	 */
	public void dispose() {
		if (trayImage != null) {
			trayImage.dispose();
			
			SystemTray tray = SystemTray.getSystemTray();
			tray.remove(trayItem);
		}
	}


	/**
	 * Méthode de masquage automatique de la fenetre
	 */
	private IPartListener2 getPartListener() {
		return new IPartListener2() {

			public void partActivated(IWorkbenchPartReference partRef) {
			}

			public void partBroughtToTop(IWorkbenchPartReference partRef) {
			}

			public void partClosed(IWorkbenchPartReference partRef) {
			}

			public void partDeactivated(IWorkbenchPartReference partRef) {
			}

			public void partOpened(IWorkbenchPartReference partRef) {
			}

			public void partHidden(IWorkbenchPartReference partRef) {
			}

			public void partVisible(IWorkbenchPartReference partRef) {
				// The first time the view with id "ValbeTro.view" becomes visible, the flag is
				// cleared and the active window is hidden. Later appearances of the view leave the
				// window shown.
				if (autoHide && partRef.getId().compareTo("ValbeTro.view") == 0) { //$NON-NLS-1$

					autoHide = false;
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setVisible(false);
				}
			}

			public void partInputChanged(IWorkbenchPartReference partRef) {
			}

		};

	}
}
