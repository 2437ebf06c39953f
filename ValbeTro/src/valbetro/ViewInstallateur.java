/*
 * Shows the installable services as a searchable table inside a workbench view. The content
 * provider reads the service list from ServicesInstallateur on every refresh, and the label
 * provider renders each Service as its bracketed id, then its name, then its icon. Each edit of
 * the search field passes the text to a TableFilter and refreshes the viewer, so filtering runs
 * again over the freshly read list. A double-click launches the single selected service, and a
 * right-click opens a popup menu that launches it, reinstalls it after a confirmation, or
 * reinitialises it. The part reports itself dirty and needing a save on close, while its save
 * methods do nothing.
 */
package valbetro;

import commun.Configuration;
import commun.FontProvider;
import commun.Messages;
import commun.NewImage;
import commun.PopConfirmation;
import commun.Raccourcis;

import java.text.Normalizer;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import services.Service;
import services.ServicesInstallateur;

public class ViewInstallateur extends ViewPart implements ISaveablePart2 {

	public static final String ID = "ValbeTro.viewInstallateur";
	/**
	 * Assigned in createPartControl and read later by the listeners and setFocus, so it is null
	 * until the part control exists.
	 */
	private TableViewer viewer;
	
	/*
	 * The content provider class is responsible for
	 * providing objects to the view. It can wrap
	 * existing objects in adapters or simply return
	 * objects as-is. 
	 */
	class ViewContentProvider implements IStructuredContentProvider {
		
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {}
		public void dispose() {}
		
		/**
		 * The parent (the view site set as input) is ignored, so each refresh returns the list as
		 * ServicesInstallateur holds it at that moment.
		 */
		public Object[] getElements(Object parent) {
			return ServicesInstallateur.getListeServices().toArray();
		}
	}
	
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

		/* La valeur retournée constitue le nom de l'élément du service */
		public String getColumnText(Object obj, int index) {
			if (obj instanceof Service) {
				// The same text is used for every column index; for example, a service with id 12
				// and name Backup shows as "[12] Backup".
				return "[" + ((Service) obj).getId() + "] " + ((Service) obj).getName(); 
			} else {
				// Elements that are not services fall back to LabelProvider's default text.
				return getText(obj);
			}
		}
		
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		
		/*
		 * Retourne l'icône propre au service.
		 */	
		public Image getImage(Object obj) {
			// Casts without a check, relying on the content provider supplying only Service
			// elements.
			return ((Service) obj).getIcone();
		}
	}
	

	
	/**
	 * The constructor.
	 */
	public ViewInstallateur() {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		
		parent.setBackground(new Color(null, 255, 255, 255));
		
		Composite composite = new Composite(parent, SWT.NONE);
		// A single column with no margins stacks the search field above the table, edge to edge.
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setBackground(new Color(null, 255, 255, 255));
		
		Text recherche = new Text(composite, SWT.BORDER);
		recherche.setFont(FontProvider.inputFont());
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING);
		recherche.setLayoutData(layoutData);
		recherche.setMessage(Messages.getString("ViewInstallateur.searchPlaceHolder"));
		
		// Shared between the Modify listener and the viewer, so text typed here drives the
		// viewer's filtering.
		final TableFilter filter = new TableFilter();
		recherche.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// The text must be stored before the refresh, because refresh calls select on
				// every element with the stored text.
				filter.setSearchText(recherche.getText());
				viewer.refresh();
			}
		});
		
		/* Vide le champ de recherche sur la touche Échap */
	    recherche.addListener(SWT.Traverse, new Listener() {
	    	public void handleEvent(Event e) {
	    		if (e.detail == SWT.TRAVERSE_ESCAPE) {
	    			// Clearing the text fires Modify, which empties the filter text and refreshes,
	    			// so the full list comes back.
	    			recherche.setText("");
	    		}
	      	}
	    });
		
		Composite tableComposite = new Composite(composite, SWT.NONE);
		// TableColumnLayout requires the table to be the only child of its composite, hence this
		// dedicated container.
		TableColumnLayout tableColumnLayout = new TableColumnLayout();
		tableComposite.setLayout(tableColumnLayout);
		tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		viewer = new TableViewer(tableComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		// The content provider ignores this input, but setting it triggers the first fill of the
		// table.
		viewer.setInput(getViewSite());
		viewer.addFilter(filter);

		/* Initialisation de la configuration */
		Configuration.init();
		
		/* Permet de détecter le double-clic sur un service */
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				// Only a single selected element is launched; an empty selection returns here.
				if (sel.size() != 1) {
					return;
				}
				Service service = (Service)sel.getFirstElement();
				service.launch();
				
			}
		});
		
		/* Permet de détecter le clic droit sur un service */
		viewer.getTable().addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				
				/* Sécurité pour n'opérer qu'en clic droit et si une sélection ait bien été faite */
				if (!Raccourcis.isRightClic(event) || viewer.getSelection().isEmpty()) {
					return;
				}
				
				// The selection is read again after the emptiness check, and more than one element
				// is ignored.
				IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				if (sel.size() != 1) {
					return;
				}
				// Final so the menu item listeners below can capture the service they act on.
				final Service service = (Service)sel.getFirstElement();
				
				// A new popup menu is built on each right-click and disposed once it closes.
				Menu menu = new Menu(viewer.getTable().getShell(), SWT.POP_UP);
				
				/* Action lancer le service */
				MenuItem itemLancerService = new MenuItem(menu, SWT.PUSH);
				itemLancerService.setText(Messages.getString("View.menuLancerService"));
				itemLancerService.setImage(service.getIcone());
				itemLancerService.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {					
						service.launch();	
					}
				});
				
				new MenuItem(menu,SWT.SEPARATOR);
				
				/* Action réinstaller le service */
				MenuItem itemReinstallerService = new MenuItem(menu, SWT.PUSH);
				itemReinstallerService.setText(Messages.getString("View.menuReinstallerService"));
				itemReinstallerService.setImage(NewImage.Get("iconesAction/reinstall")); 
				itemReinstallerService.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						PopConfirmation confirm = new PopConfirmation(
								Messages.getString("View.confirmReinstall"), 
								null, 
								null, 
								Messages.getString("View.confirmReinstallBoutonCancel"), 
								Messages.getString("View.confirmReinstallBoutonOk")
						);
						
						if (!confirm.demander()) {
							return;
						}
												
						service.reinstaller();
					}
				});
				
				/* Action réinitialiser le service */
				MenuItem itemReinitialiserService = new MenuItem(menu, SWT.PUSH);
				itemReinitialiserService.setText(Messages.getString("View.menuReinitialiserService"));
				itemReinitialiserService.setImage(NewImage.Get("iconesAction/reinit"));
				itemReinitialiserService.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						service.reinitialiser();
					}
				});
				
				// Runs a local event loop so this handler does not return until the menu is hidden
				// or disposed.
				menu.setVisible(true);
				while (!menu.isDisposed() && menu.isVisible()) {
					if (!viewer.getTable().getDisplay().readAndDispatch()) {
						viewer.getTable().getDisplay().sleep();
					}
				}
				while (PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getDisplay().readAndDispatch());
				// The preceding loop drains pending events, including a chosen item's Selection,
				// before the menu is disposed.
				menu.dispose();
			}
		});
		
		parent.layout();
	}
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	


	@Override
	public int promptToSaveOnClose() {
		// Closing saves without prompting.
		return ISaveablePart2.YES;
	}


	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
		
	}

	@Override
	public boolean isDirty() {
		// Together with isSaveOnCloseNeeded and promptToSaveOnClose returning YES, the workbench
		// goes through the save path on close without asking, and doSave does nothing.
		return true;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	public boolean isSaveOnCloseNeeded() {
		return true;
	}
	
	/* Pour le filtre d'une recherche */
	public class TableFilter extends ViewerFilter{
	    /**
	     * Null until the first keystroke; select then lets every element through, as it does for
	     * an empty string.
	     */
	    private String searchString;
	    public void setSearchText(String s) {
	      this.searchString = s;
	    }

	    @Override
	    public boolean select(Viewer viewer, Object parentElement, Object element) {
	    	    	
	      if (searchString == null || searchString.length() == 0) {
	        	return true;
	      }
	      
	      // Cast without a check, as in the label provider.
	      Service service = (Service) element;
	      
	      /* Recherche par le nom */
	      String name = service.getName();
	      
	      /* Décomposition des accents si entrée caractères spéciaux */
	      name = Normalizer.normalize(name, Normalizer.Form.NFD);
	      // Removing the combining marks after NFD decomposition strips accents, so "Événement"
	      // becomes "Evenement".
	      name = name.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	      
	      // The field itself is overwritten with the accent-free form; repeating this for each
	      // element gives the same result.
	      searchString = Normalizer.normalize(searchString, Normalizer.Form.NFD);
	      searchString = searchString.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	      
	      // Case-insensitive substring match, with Pattern.quote making characters such as "."
	      // literal; for example, "eve" matches "Evenement".
	      if (name.matches("(?i).*" + Pattern.quote(searchString) + ".*")) {
	    	  return true;
	      }
	      
	      // The id only matches exactly, so "12" selects the service with id 12 while "1" does not
	      // (unless its name contains "1").
	      if (searchString.compareTo(String.valueOf(service.getId())) == 0) {
	    	return true;
	      }
	      
	      return false;
	      
	    }
	  }
}
