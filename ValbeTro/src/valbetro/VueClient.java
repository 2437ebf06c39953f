/*
 * Builds a one-row header view that shows the client number followed by four clickable icons. A
 * five-column grid gives the client label the spare width and keeps each icon at its natural size
 * at the right. The settings icon opens a popup that either edits the login and proxy and then
 * restarts the workbench, or, after confirmation, deletes the properties file and restarts. The
 * other icons launch a remote support service built on the spot, open an external web page, and
 * show the About dialog. The view never reports itself dirty, and its save methods do nothing.
 */
package valbetro;

import commun.ActionExterne;
import commun.Configuration;
import commun.Messages;
import commun.NewImage;
import commun.PopAbout;
import commun.PopConfirmation;
import commun.PopErr;
import commun.mDns;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import services.Service;

public class VueClient extends ViewPart implements ISaveablePart2{

	public static final String ID = "ValbeTro.vueClient";
	
	public void createPartControl(Composite parent) {
			
		Composite composite = new Composite(parent, SWT.NONE);
		// One column per widget: the client label plus four icons.
		composite.setLayout(new GridLayout(5, false));
		((GridLayout)composite.getLayout()).marginHeight = 11;
		((GridLayout)composite.getLayout()).marginWidth = 6;
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalAlignment = SWT.FILL;
		data.verticalAlignment = GridData.FILL_BOTH;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		composite.setLayoutData(data);

		Label labelNumClient = new Label(composite, 1);
		// The stored CLID value is appended directly to the localized prefix.
		labelNumClient.setText(Messages.getString("VueClient.labelClid") + Configuration.getValue("CLID"));
		// Le numéro client prend la largeur restante, les icônes ci-dessous gardent leur taille
		GridData layoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
		// Only this label grabs horizontal space, which pushes the icons to the right edge.
		labelNumClient.setLayoutData(layoutData);
		
		Label labelCallboxInstallateur = new Label(composite, SWT.NONE);
		labelCallboxInstallateur.setToolTipText(Messages.getString("VueClient.tooltipConfig"));
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		labelCallboxInstallateur.setLayoutData(layoutData);
		labelCallboxInstallateur.setImage(NewImage.Get("iconesAction/espacecallbox"));
		labelCallboxInstallateur.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// The menu opens on any mouse button, not only a right-click, and is rebuilt on
				// each press.
				Menu menu = new Menu(composite.getShell(), SWT.POP_UP);
				
				/* Modification des paramètres de connexion */
				final MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(Messages.getString("VueClient.menuConfigModif"));
				item.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						
						HashMap<String,String> proxy = mDns.parseProxyString(Configuration.getValue("proxy"), true);
						String proxyIp = null;
						String proxyPort = null;
						
						// Missing proxy parts stay null and are passed to the credentials dialog
						// as such.
						if (proxy != null && proxy.get("ip") != null) {
							proxyIp = proxy.get("ip");
						}
						if (proxy != null && proxy.get("port") != null) {
							proxyPort = proxy.get("port");
						}
						
						// The dialog is prefilled with the stored login, password and proxy, and
						// the block runs only when it returns true.
						if (Configuration.demandeIdentifiants(Configuration.getValue("LOGIN"), 
												              Configuration.getValue("PASS"), 
												              proxyIp, 
												              proxyPort, false)) {
							// Saving must happen before the restart so that the next start reads
							// the new settings.
							Configuration.save();
							new PopErr(Messages.getString("VueClient.parametresReboot"), 
									   Messages.getString("VueClient.parametresReboot-bis"), 
									   PopErr.INFOS
							);
	
							PlatformUI.getWorkbench().restart();
						}
					}
				});
				
				new MenuItem(menu,SWT.SEPARATOR);
				
				/* Reset des paramètres de connexion */
				final MenuItem itemReset = new MenuItem(menu, SWT.PUSH);
				itemReset.setText(Messages.getString("VueClient.menuConfigReset"));
				itemReset.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						PopConfirmation confirm = new PopConfirmation(
								Messages.getString("VueClient.confirmReset"), 
								null, 
								null, 
								Messages.getString("VueClient.confirmResetCancel"), 
								Messages.getString("VueClient.confirmResetOk"));
						
						if (confirm.demander()) {
							// The result of the delete is not checked; after the restart,
							// Configuration starts without the properties file.
							new File(Configuration.PROPERTIES_PATH).delete();
							PlatformUI.getWorkbench().restart();
						}
					}
				});
				
				menu.setVisible(true);
				// A local event loop waits until the menu closes, the same pattern as in the
				// installer view.
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!composite.getDisplay().readAndDispatch()) {
						composite.getDisplay().sleep();
					}
				}
				while (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay().readAndDispatch());
				// Disposed only after pending events, including the chosen item's Selection, have
				// been dispatched.
				menu.dispose();
			}
		});
		
		Label labelViewer = new Label(composite, SWT.NONE);
		labelViewer.setToolTipText(Messages.getString("VueClient.tooltipViewerStart"));
		labelViewer.setImage(NewImage.Get("iconesAction/viewer"));
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		labelViewer.setLayoutData(layoutData);
		labelViewer.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// The service is not taken from the service list; it is created here with fixed
				// identifiers and empty fields, then launched at once.
				Service viewer = new Service(
						"thinkrosupport", "0", 
						"ThinkroRemoteSupport", "0", "0000-00-00",
						"", "", "", "", "");
				viewer.launch();
			}
		});
		
		Label labelCompteClient = new Label(composite, SWT.NONE);
		labelCompteClient.setToolTipText(Messages.getString("VueClient.tooltipEspaceClient"));
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		labelCompteClient.setLayoutData(layoutData);
		labelCompteClient.setImage(NewImage.Get("iconesAction/espaceclient"));
		labelCompteClient.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Creating the ActionExterne object is what opens the external page; the instance
				// is not kept.
				new ActionExterne("https://www.vendor.example/espace-client");
			}
		});
		
		Label labelAbout = new Label(composite, SWT.NONE);
		labelAbout.setToolTipText(Messages.getString("VueClient.tooltipAbout"));
		layoutData = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		labelAbout.setLayoutData(layoutData);
		labelAbout.setImage(NewImage.Get("iconesAction/about"));
		labelAbout.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// The About dialog is parented to the active workbench window's shell.
				new PopAbout(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).open();
			}
		});
		
		// Forces a layout so the new widgets are sized immediately.
		parent.layout();
	}
	
	public void setFocus() {
		
	}
	
	public int promptToSaveOnClose() {
		return ISaveablePart2.YES;
	}
	
	public void doSave(IProgressMonitor monitor) {
		
	}

	public void doSaveAs() {
		
	}

	public boolean isDirty() {
		// Never dirty, so closing the view triggers no save and no prompt.
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
	
	public boolean isSaveOnCloseNeeded() {
		return false;
	}
}
