/*
 * Shows every service from Services.getListeServices() in a table with its large icon and a bold
 * name. Double-clicking a row launches the service. Right-clicking opens a menu to launch it,
 * toggle boot start, or reinstall after confirmation. getAdapter gives the workbench size hints,
 * and the save methods report the view as always dirty and answer YES to the close prompt.
 */
package valbetro;

import commun.Configuration;
import commun.Messages;
import commun.NewImage;
import commun.PopConfirmation;
import commun.Raccourcis;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.ISizeProvider;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import services.Service;
import services.Services;

public class View extends ViewPart implements ISaveablePart2 {

	public static final String ID = "ValbeTro.view"; //$NON-NLS-1$

	private TableViewer viewer;

	/*
	 * The content provider class is responsible for
	 * providing objects to the view. It can wrap
	 * existing objects in adapters or simply return
	 * objects as-is. These objects may be sensitive
	 * to the current input of the view, or ignore
	 * it and always show the same content
	 * (like Task List, for example).
	 */

	class ViewContentProvider implements IStructuredContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
		public void dispose() {}
		public Object[] getElements(Object parent) {
			// Re-reads the global list on every call, so viewer.refresh() shows changes to
			// services; the viewer input is ignored.
			return Services.getListeServices().toArray();
		}
	}
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * The column index is ignored; the text comes from LabelProvider.getText, which uses the
		 * element's toString().
		 */
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		public Image getImage(Object obj) {
			return ((Service) obj).getIconeBig();
		}
	}

	/**
	 * The constructor.
	 */
	public View() {}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {

		parent.setBackground(new Color(null, 255, 255, 255));

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		((FillLayout) composite.getLayout()).marginHeight = 3;
		((FillLayout) composite.getLayout()).marginWidth = 0;
		composite.setBackground(new Color(null, 255, 255, 255));

		viewer = new TableViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		// The view site is passed only to trigger the first getElements call; the content provider
		// does not use it.
		viewer.setInput(getViewSite());

		FontRegistry fontRegistry = new FontRegistry(parent.getDisplay());
		String os = System.getProperty("os.name"); //$NON-NLS-1$
		fontRegistry.put("services-name", new FontData [] {new FontData("Arial", 20, SWT.BOLD)}); //$NON-NLS-1$ //$NON-NLS-2$
		// Windows is detected from "Win" or "win" in os.name; the put replaces the 20-point entry
		// under the same key with 17 points.
		if (os.indexOf("Win") != -1 || os.indexOf("win") != -1) fontRegistry.put("services-name", new FontData [] {new FontData("Arial", 17, SWT.BOLD)}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		viewer.getTable().setFont(fontRegistry.get("services-name")); //$NON-NLS-1$

		Configuration.init();

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Launches only when exactly one service is selected.
				if (sel.size() != 1) return;
				Service service = (Service) sel.getFirstElement();
				service.launch();
			}
		});

		viewer.getTable().addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				if (Raccourcis.isRightClic(event)) {
					if (!viewer.getSelection().isEmpty())
					{
						IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
						// The menu is built only for a single selected service; an empty or
						// multiple selection shows nothing.
						if (sel.size() != 1) return;
						final Service service = (Service) sel.getFirstElement();

						Menu menu = new Menu(viewer.getTable().getShell(), SWT.POP_UP);

						MenuItem itemLancerService = new MenuItem(menu, SWT.PUSH);
						itemLancerService.setText(Messages.getString("View.menuLancerService")); //$NON-NLS-1$
						itemLancerService.setImage(service.getIcone());
						itemLancerService.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								service.launch();
							}
						});

						new MenuItem(menu, SWT.SEPARATOR);

						MenuItem itemBootStartService = new MenuItem(menu, SWT.PUSH);
						// The label reflects the current boot-start state; selecting the item
						// flips the state and refreshes the table.
						if (service.isBootStart()) itemBootStartService.setText(Messages.getString("View.menuBootStopService")); //$NON-NLS-1$
						else itemBootStartService.setText(Messages.getString("View.menuBootStartService")); //$NON-NLS-1$
						itemBootStartService.setImage(NewImage.Get("iconesAction/bootstart")); //$NON-NLS-1$
						itemBootStartService.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {
								service.setBootStart(!service.isBootStart());
								viewer.refresh();
							}
						});

						MenuItem itemReinstallerService = new MenuItem(menu, SWT.PUSH);
						itemReinstallerService.setText(Messages.getString("View.menuReinstallerService")); //$NON-NLS-1$
						itemReinstallerService.setImage(NewImage.Get("iconesAction/reinstall")); //$NON-NLS-1$
						itemReinstallerService.addListener(SWT.Selection, new Listener() {
							public void handleEvent(Event e) {

								PopConfirmation confirm = new PopConfirmation(Messages.getString("View.confirmReinstall"), null, null, Messages.getString("View.confirmReinstallBoutonCancel"), Messages.getString("View.confirmReinstallBoutonOk")); //$NON-NLS-1$
								// If the user declines, the service is not reinstalled.
								if (!confirm.demander()) return;

								service.reinstaller();
							}
						});

						menu.setVisible(true);
						// Runs a nested event loop while the popup is open. The following loop
						// then drains pending events, so a Selection queued by the menu is handled
						// before menu.dispose() removes the items.
						while (!menu.isDisposed() && menu.isVisible())
							if (!viewer.getTable().getDisplay().readAndDispatch())
								viewer.getTable().getDisplay().sleep();
						while(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay().readAndDispatch());
						menu.dispose();
					}
				}
			}
		});


		parent.layout();
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		if (ISizeProvider.class == adapter) {
			return new ISizeProvider() {

				public int getSizeFlags(boolean width) {
					// Reports both minimum and maximum constraints and asks to fill the space.
					int flags = SWT.MIN | SWT.MAX | SWT.FILL;  //do not add SWT.FILL if you want the preferred size
					return flags;
				}

				public int computePreferredSize(boolean width, int availableParallel, int availablePerpendicular, int preferredResult) {
					// Leaves the width as proposed and keeps the height at least 52 pixels; a
					// preferred height of 40 becomes 52.
					if (width) return preferredResult;
					return Math.max(preferredResult, 52);
				}

			};
		}
		return super.getAdapter(adapter);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public int promptToSaveOnClose() {
		// YES tells the workbench to save without prompting; since doSave is empty, nothing is
		// actually written.
		return ISaveablePart2.YES;
	}

	public void doSave(IProgressMonitor monitor) {}

	public void doSaveAs() {}

	public boolean isDirty() {
		// Always dirty, together with isSaveOnCloseNeeded returning true, so the workbench
		// consults promptToSaveOnClose whenever the view closes.
		return true;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isSaveOnCloseNeeded() {
		return true;
	}

}
