package commun;

import java.util.Calendar;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * | PopAbout | <BR>
 * POPUP d'affichage de informations sur l'application
 * 
 */
public class PopAbout extends Dialog {
	public PopAbout(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Createsdialog area
	 * 
	 * @param parent
	 *          the parent
	 * @return the control
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label image = new Label(container, SWT.NULL);
		image.setImage(NewImage.Get("manager-64x64.png"));
		GridData gridData = new GridData();
		// Spanning ten rows keeps the icon alone in the first column, so each following label
		// falls into the second column.
		gridData.verticalSpan = 10;
		gridData.verticalAlignment = GridData.BEGINNING;
		image.setLayoutData(gridData);

		Label texte = new Label(container, SWT.WRAP);
		
		String realArch = "32";
		// Bitness comes from os.arch: "amd64" ends with 64 and gives 64; any other value is
		// reported as 32.
		if (System.getProperty("os.arch").endsWith("64")) realArch = "64";
		
		// The revision message is stripped to digits and dots before being placed between the two
		// revision texts.
		texte.setText(Messages.getString("Application.dyn.xml.about") + realArch + Messages.getString("PopAbout.revision1") + Messages.getString("Application.dyn.xml.revision").replaceAll("[^\\d.]", "") + Messages.getString("PopAbout.revision2"));

		
		texte = new Label(container, SWT.WRAP);
		String complementProxy = "";
		// The host:port suffix is shown only when a configured proxy value exists; otherwise the
		// label reads AUTO.
		if (System.getProperty("http.proxyHost") != null) {
			complementProxy = " (" + System.getProperty("http.proxyHost") + ":"
					+ System.getProperty("http.proxyPort") + ")";
		}

		if (Configuration.getValue("proxy") != null) {
			texte.setText(Messages.getString("PopAbout.proxy") + Configuration.getValue("proxy") + complementProxy);
		} else {
			texte.setText(Messages.getString("PopAbout.proxy") + "AUTO");
		}

		String version = System.getProperty("java.version");
		texte = new Label(container, SWT.WRAP);
		texte.setText(Messages.getString("PopAbout.javaversion") + version);
		gridData = new GridData();
		gridData.heightHint = 30;
		// Width follows the display scale: at 150, 450*150/100 gives 675; multiplying before
		// dividing keeps integer precision.
		gridData.widthHint = 450 * NewImage.getScale() / 100;
		texte.setLayoutData(gridData);

		
		texte = new Label(container, SWT.WRAP);
		Calendar cal = Calendar.getInstance();
		cal.setTime(new DateLocal());
		texte.setText(Messages.getString("Application.dyn.xml.copyright").replaceAll("CURRENTYEAR", String.valueOf(cal.get(Calendar.YEAR))));

		return container;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets
	 * .Shell)
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("PopAbout.title"));
	}

	/**
	 * Retourne la taille pourlapopup
	 * 
	 * @return taille de la popup
	 */
	protected Point getInitialSize() {
		// At scale 125 this gives 562x250, since integer division truncates 562.5.
		return new Point(450 * NewImage.getScale() / 100, 200 * NewImage.getScale() / 100);
	}

	/**
	 * Create buttons for button bar
	 * 
	 * @param parent
	 *          the parent
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, Dialog.OK, IDialogConstants.OK_LABEL, true);
	}
}
