/*
 * Wraps one string field of an edit form: the value lives in valeur and is shown either as an
 * editable SWT Text built by ajoutF or as a read-only pair of labels built by ajoutLabel. update
 * pulls the widget's text into valeur and refreshes the read-only label. It runs before each read
 * and when the Text is disposed, so the last typed text survives the form closing. setValeur goes
 * the other way, writing into whichever widget is still alive. reclone and declone copy the value
 * between two instances of this class.
 */
package champs;

import commun.ColorProvider;
import commun.FontProvider;
import commun.VerifInputListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TextString implements Champs {

	/**
	 * Last known value; null until set or read from a widget, and getValeurString turns null into
	 * an empty string.
	 */
	private String valeur = null;
	private Text valeurF = null;
	/**
	 * When non-null, ajoutF adds an emptiness check on focus loss.
	 */
	private String unicite = null;

	/**
	 * Result of the last check made by verification; stays true when that check never runs.
	 */
	private boolean valideLocal = true;

	private String label;
	private String tooltip;

	/**
	 * Characters the Verify listener lets through; null means no input filter is installed.
	 */
	private String autorise;

	private int limit;

	/**
	 * When true, verification accepts an empty text.
	 */
	private boolean videOk = false;

	/**
	 * Read-only value label created by ajoutLabel; update and setValeur keep its text in step with
	 * valeur.
	 */
	private Label labelF;

	/**
	 * Only its first character is used, as the masking echo character of the Text.
	 */
	private String echoChar = null;

	public TextString(String label, String tooltip, String autorise, int limit) {
		this.label = label;
		this.tooltip = tooltip;
		this.autorise = autorise;
		this.limit = limit;
	}

	public TextString(String label, String tooltip, String autorise, int limit, String echoChar) {
		this(label, tooltip, autorise, limit);
		this.echoChar = echoChar;
	}

	public void setValeur(String valeur) {
		this.valeur = valeur;

		// The widget may not exist yet or may already be disposed; the value is kept in the field
		// and applied when ajoutF builds the widget. A null value empties a live widget.
		if (valeurF != null && !valeurF.isDisposed()) {
			valeurF.setSelection(0, valeurF.getCharCount());
			valeurF.setText(valeur != null ? valeur : "");
			valeurF.getParent().layout();
		}

		if (valeur != null && labelF != null && !labelF.isDisposed()) {
			// SWT labels treat & as a mnemonic marker, so each one is doubled to show it
			// literally, for example a&b is stored as a&&b.
			labelF.setText(valeur.replaceAll("&", "&&"));
		}

	}

	public String getValeur() {
		// Reads the live widget first so the result reflects what the user typed.
		update();
		return valeur;
	}

	@Override
	public String getValeurString() {
		update();
		if (valeur == null)
			return "";
		return valeur;
	}

	/**
	 * Met à jour la valeur du composant dans la classe
	 */
	@Override
	public void update() {
		// While the Text exists its content wins over the stored value; once disposed, the text
		// copied by the dispose listener is kept.
		if (valeurF != null && !valeurF.isDisposed())
			valeur = valeurF.getText();
		if (labelF != null && !labelF.isDisposed() && valeur != null)
			labelF.setText(valeur.replaceAll("&", "&&"));
	}

	public void setVideOk(boolean videOk) {
		this.videOk = videOk;
	}

	@Override
	public void ajoutF(FormToolkit toolkit, Composite section) {
		ajoutF(toolkit, section, true);
	}

	public void ajoutF(FormToolkit toolkit, Composite section, boolean actif) {
		ajoutF(toolkit, section, actif, null);
	}

	public void ajoutF(FormToolkit toolkit, Composite section, boolean actif, Color couleur) {
		// Syncing first carries a previous widget's text over into the new one.
		update();
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);

		// Fixed 150-pixel preferred width; the field does not stretch horizontally.
		layoutData.widthHint = 150;

		// A null label adds no caption, so only the Text goes into the section; with a toolkit the
		// form styling is used, otherwise a plain SWT Label.
		if (label != null) {
			if (toolkit != null) {
				Label labelFL = toolkit.createLabel(section, label, SWT.WRAP);
				labelFL.setFont(FontProvider.labelInputFont());
				labelFL.setForeground(ColorProvider.labelInputColor());
				// An explicit color replaces the default label color.
				if (couleur != null)
					labelFL.setForeground(couleur);
			} else {
				Label labelFL = new Label(section, SWT.WRAP);
				labelFL.setText(label);
				labelFL.setFont(FontProvider.labelInputFont());
				labelFL.setForeground(ColorProvider.labelInputColor());
				if (couleur != null)
					labelFL.setForeground(couleur);
			}
		}

		if (toolkit != null) {
			valeurF = toolkit.createText(section, "", SWT.BORDER);
			valeurF.setFont(FontProvider.inputFont());
		} else {
			valeurF = new Text(section, SWT.BORDER);
			valeurF.setFont(FontProvider.inputFont());
		}
		valeurF.setToolTipText(tooltip);
		valeurF.setTextLimit(limit);
		valeurF.setEnabled(actif);

		if (echoChar != null) {
			valeurF.setEchoChar(echoChar.charAt(0));
		}

		if (valeur != null)
			valeurF.setText(valeur);

		// Keystrokes and pastes are filtered by VerifInputListener in TEXTE mode against the
		// allowed characters.
		if (autorise != null)
			valeurF.addListener(SWT.Verify, new VerifInputListener(VerifInputListener.TEXTE, autorise));

		valeurF.setBackground(new Color(null, 255, 255, 255));

		// The check runs on each focus loss and once right away, so an empty field is flagged red
		// as soon as it appears.
		if (unicite != null) {
			valeurF.addListener(SWT.FocusOut, new Listener() {
				@Override
				public void handleEvent(Event e) {
					verification();
				}
			});
			verification();
		}

		// Inactive fields are also made read-only and drawn on grey; the last setBackground call
		// is the one that stays.
		if (!actif) {
			valeurF.setEditable(false);
			valeurF.setBackground(new Color(null, 255, 255, 255));
			valeurF.setBackground(new Color(null, 200, 200, 200));
		}

		// Copies the text into valeur when the widget goes away, so getValeur still returns it
		// after the form is closed.
		valeurF.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				update();
			}
		});

		valeurF.setLayoutData(layoutData);
	}

	@Override
	public void ajoutLabel(FormToolkit toolkit, Composite section) {
		ajoutLabel(toolkit, section, null);
	}

	public void ajoutLabel(FormToolkit toolkit, Composite section, Color couleurFond) {
		// This local caption label shadows the field; only the second label, which shows the
		// value, is kept in this.labelF for later updates.
		Label labelF;
		update();
		if (toolkit != null) {
			labelF = toolkit.createLabel(section, label, SWT.WRAP);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
		} else {
			labelF = new Label(section, SWT.WRAP);
			labelF.setText(label);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
			if (couleurFond != null)
				labelF.setBackground(couleurFond);
		}
		labelF.setToolTipText(tooltip);
		// A null value shows as an empty label.
		String aff = "";
		if (valeur != null)
			aff = valeur;
		if (toolkit != null) {
			this.labelF = toolkit.createLabel(section, aff, SWT.NONE);
			this.labelF.setFont(FontProvider.inputFont());
		} else {
			this.labelF = new Label(section, SWT.NONE);
			this.labelF.setText(aff.replaceAll("&", "&&"));
			this.labelF.setFont(FontProvider.inputFont());
			if (couleurFond != null)
				this.labelF.setBackground(couleurFond);
		}
		this.labelF.setToolTipText(tooltip);
	}

	/**
	 * Vérifie que le champ n'est pas vide, sauf si le vide est autorisé
	 */
	private void verification() {
		// Non-empty text or videOk paints the field white and marks it valid; otherwise it turns
		// red and valideLocal becomes false.
		if (videOk || valeurF.getText().length() > 0) {
			valeurF.setBackground(new Color(null, 255, 255, 255));
			setValideLocal(true);
		} else {
			valeurF.setBackground(new Color(null, 255, 3, 3));
			setValideLocal(false);
		}
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public void declone(Champs champLocal) {
		// Throws ClassCastException if given any other Champs type.
		setValeur(((TextString) champLocal).getValeur());
	}

	@Override
	public Champs reclone() {
		// The copy gets the configuration and value but no widgets; unicite and videOk keep their
		// defaults.
		TextString retour = new TextString(label, tooltip, autorise, limit, echoChar);
		retour.setValeur(valeur);
		return retour;
	}

	public Text getValeurF() {
		return valeurF;
	}

	public void setValideLocal(boolean valideLocal) {
		this.valideLocal = valideLocal;
	}

	public boolean isValideLocal() {
		return valideLocal;
	}

}
