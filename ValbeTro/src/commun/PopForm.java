package commun;

import champs.Champs;
import champs.ComboInt;
import champs.TextAreaString;
import champs.TextDate;
import champs.TextFloat;
import champs.TextString;

import java.util.Vector;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * <H2>PopForm</H2><BR>
 * Popup générique de formulaire ! <BR>
 * Son Shell est immédiatement renvoyé, afin d'être parenté correctement PS:
 * confirmation de travail possible... <BR>
 * 
 */
public class PopForm extends TitleAreaDialog {
	/** action en cours sur la popup, pour éviter la repassage de la main ! */
	public final static int OK = 9999;
	/** ou cela peut être cancel */
	public final static int CANCEL = 9998;

	/** tableau des champs à montrer : des ForChamp */
	private Vector<Champs> champs;
	/** le sous-titre à afficher */
	private String sousTitre;
	/** le titre à afficher */
	private String titre;
	/** les champs clonés et donc les livreurs modifiables */
	private Vector<Champs> champsLocal;
	/** l'action à retounee à l'appelant */
	private int returnCode = 0;

	/** le nom de fichier pour l'image en hg */
	private String image = null;

	/**
	 * Vérifications à faire. Limité à des tests sur des String, float et date.<BR>
	 * Si c'est un tableau de boolean, alors TOUS les champs doivent être
	 * renseignés afin que le traitement avalise.<BR>
	 * Si c'est une valeur simple à true alors tous doivent etre renseignés.<BR>
	 * Si à false alors propriété géré à l'extérieur.
	 */
	protected Object verifSize = true;

	/** si true: cloner le vecteur de champs pour un rendement édition */
	private boolean clone = true;

	/**
	 * si c'est false, la PopUp de void pas les Champ<I>F</I> mais les label<BR>
	 * non modifiable !
	 */
	private boolean editable = true;
	private String boutonOk;
	private String boutonCancel;

	/** les champs optionnels à proposé à la place des autres */
	private Vector<Champs> champsOptions;

	/**
	 * Constructeur de popup
	 * 
	 * @param shel
	 *          le shell
	 * @param alChamps
	 *          la liste des champs <BR>
	 *          à afficher
	 * @param titre
	 *          le titre de la popup
	 * @param st
	 *          le sous titre de la popup
	 * @param boutonOk
	 *          le nom du bouton ok
	 * @param boutonCancel
	 *          le nom du bouton cancel
	 * @param image
	 *          nom de l'image du titre
	 */
	public PopForm(Shell shel, Vector<Champs> alChamps, String titre, String st, String boutonOk,
			String boutonCancel, String image, Object vs) {
		// The image is set after the chained constructor, and it is read in createContents, so it
		// must not change after the dialog opens.
		this(shel, alChamps, titre, st, boutonOk, boutonCancel, vs);
		this.image = image;
	}

	/**
	 * Constructeur de popup
	 * 
	 * @param shel
	 *          le shell
	 * @param vecteurChamps
	 *          la liste des champs <BR>
	 *          à afficher
	 * @param titre
	 *          le titre de la popup
	 * @param st
	 *          le sous titre de la popup
	 * @param boutonOk
	 *          le nom du bouton ok
	 * @param boutonCancel
	 *          le nom du bouton cancel
	 * 
	 */
	public PopForm(Shell shel, Vector<Champs> vecteurChamps, String titre, String st, String boutonOk,
			String boutonCancel) {
		// This constructor leaves verifSize at true, so every TextString, TextFloat, TextDate,
		// ComboInt and TextAreaString field is checked on OK.
		super(shel);
		setBlockOnOpen(true); // bloquant !
		this.champs = vecteurChamps;
		this.titre = titre;
		this.sousTitre = st;
		this.boutonOk = boutonOk;
		this.boutonCancel = boutonCancel;
	}

	/**
	 * Ajout d'un champ optionnel
	 * 
	 * @param news
	 */
	public void addChampsOptions(Vector<Champs> news) {
		champsOptions = news;
	}

	/**
	 * Fixe son propre style de Shell
	 * 
	 * @param style
	 *          votre style
	 */
	public void setStyle(int style) {
		setShellStyle(style);
	}

	/**
	 * Constructeur suppplémentaire
	 * 
	 * @param shel
	 *          le shell assoiclé
	 * @param vecteurChamps
	 *          les champs à afficher
	 * @param titre
	 *          le titre de la popup
	 * @param st
	 *          le sous titre de la popup
	 * @param boutonOk
	 *          le texte pour le bouton Ok
	 * @param boutonCancel
	 *          le texte pour le bouton Cancel
	 * @param verif
	 *          vérification à faire : si false... vérif à l'extérieur
	 */
	public PopForm(Shell shel, Vector<Champs> vecteurChamps, String titre, String st, String boutonOk,
			String boutonCancel, Object verif) {
		this(shel, vecteurChamps, titre, st, boutonOk, boutonCancel);
		// verifSize may be a Boolean or a Vector of Boolean whose indices follow champsLocal:
		// fixed fields first, then optional fields. Any other type disables checking.
		this.verifSize = verif;
	}

	/**
	 * Definit s'il faut cloner les champs <BR>
	 * 
	 * @param clone
	 *          si vrai, clonage des champs<BR>
	 *          si faux, pas clonage des champs
	 */
	public void clone(boolean clone) {
		// This must be set before open(), because both createDialogArea and close read it to
		// decide whether fields are copied back or updated in place.
		this.clone = clone;
	}

	/**
	 * definit si c'est uniquement pour void : Champ<I>F</I> ou juste Champ
	 * 
	 * @param editable
	 *          := V/F
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Ferme la fenetre ! <BR>
	 * On m'a plus, on m'aura jamais !
	 */
	public boolean close() {
		// si l'utilisateur a validé par Ok, on reporte les saisies
		if (returnCode == PopForm.OK) {
			// pour les premiers champ fix
			int decal = -1; // décalage du début à...
			// Values are copied back only on OK. On cancel, with clone enabled, the caller's
			// fields stay untouched.
			for (int i = 0; i < champs.size(); i++) {
				if (clone) {
					Champs champ = champs.get(i);
					Champs champLocal = champsLocal.get(i);
					champ.declone(champLocal);
				} else {
					champsLocal.get(i).update(); // recupérer les nouvelles valeurs de
																		// saisie
				}
				// decal ends as the last fixed index, so after the increment it equals
				// champs.size(), also 0 with no fixed fields.
				decal = i;
			}
			// pour les Champs optionnels
			decal++; // point de départ pour les champLocal
			if (champsOptions != null) {
				for (int i = 0; i < champsOptions.size(); i++) {
					if (clone) {
						Champs champ = champsOptions.get(i);
						// The optional fields were appended to champsLocal after the fixed ones,
						// hence the offset i + decal. For example, with 3 fixed fields, option 0
						// is champsLocal[3].
						Champs champLocal = champsLocal.get(i + decal);
						champ.declone(champLocal);
					} else {
						champsLocal.get(i + decal).update(); // recupérer les nouvelles
																									// valeurs de saisie
					}
				}
			}
		}
		// Closing by the window button skips the copy-back because returnCode stays 0.
		return super.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt
	 * .widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		final Control contents = super.createContents(parent);
		setTitle(this.titre);
		setMessage(this.sousTitre, IMessageProvider.INFORMATION);
		if (this.image != null)
			setTitleImage(NewImage.Get(this.image));
		return contents;
	}

	protected Control createDialogArea(Composite parent) {
		final Composite composite = (Composite) super.createDialogArea(parent); // par
																																						// interne
		final FormToolkit toolkit = new FormToolkit(composite.getDisplay());
		// create a form
		toolkit.setBackground(parent.getBackground());
		parent.setBackground(parent.getBackground());
		// The scrolled form is created on the parent, not on the composite returned by super, and
		// it takes the composite's bounds at creation.
		final ScrolledForm form = toolkit.createScrolledForm(parent); // ICI
		// ajout du formulaire !!!
		form.setBounds(composite.getBounds());
		final TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		form.getBody().setLayout(layout);
		final Composite compositeChamps = toolkit.createComposite(form.getBody());
		final GridLayout layoutGrille = new GridLayout(2, false);
		compositeChamps.setLayout(layoutGrille);
		// champsLocal is rebuilt here in display order; close and finishOk rely on that order.
		this.champsLocal = new Vector<Champs>();
		for (int i = 0; i < this.champs.size(); i++) {
			Champs champ = null;
			if (this.clone)
				champ = champs.get(i).reclone();
			else
				champ = this.champs.get(i);
			if (this.editable)
				champ.ajoutF(toolkit, compositeChamps);
			else
				champ.ajoutLabel(toolkit, compositeChamps);
			this.champsLocal.add(champ);
		}

		// inclusion options
		if (champsOptions == null)
			return composite;
		// Creating the Section and Composite
		ExpandableComposite ec = toolkit.createExpandableComposite(compositeChamps,
				ExpandableComposite.TREE_NODE);
		ec.setText(Messages.getString("PopForm.sectionOptions"));
		ec.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		ec.setLayoutData(gd);

		Composite compositeInfos = toolkit.createComposite(ec, SWT.WRAP);

		GridLayout layoutSec = new GridLayout(2, false);
		compositeInfos.setLayout(layoutSec);
		compositeInfos.setLayoutData(new GridData(GridData.FILL_BOTH));

		for (int i = 0; i < this.champsOptions.size(); i++) {
			Champs champ = null;
			if (clone)
				champ = this.champsOptions.get(i).reclone();
			else
				champ = this.champsOptions.get(i);

			if (this.editable)
				champ.ajoutF(toolkit, compositeInfos);
			else
				champ.ajoutLabel(toolkit, compositeInfos);
			this.champsLocal.add(champ);
		}

		ec.setClient(compositeInfos);
		ec.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				// The shell is re-packed and re-centred whenever the section opens or closes, so
				// the dialog grows or shrinks to fit.
				initializeBounds();
			}
		});

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#initializeBounds() Ceci permet
	 * d'adapter automatiquement la taille pour affichage dans l'ecran
	 */
	protected void initializeBounds() {
		// The shell is packed, centred on the primary monitor rather than on the parent, then
		// packed again after it is moved.
		getShell().pack(true);
		// get the center point of the main monitor
		Monitor primary = getShell().getDisplay().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = getShell().getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		getShell().setLocation(x, y);
		getShell().pack(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.
	 * swt.widgets.Composite) On redfinit le comportement
	 */
	protected void createButtonsForButtonBar(Composite parent) {

		// create OK and Cancel buttons by default
		// rajout de la confirmation de sélection :-)
		final Button openButton = createButton(parent, PopForm.OK, boutonOk,
				true);
		// OK is handled by this listener rather than by buttonPressed, so a validation failure
		// keeps the dialog open.
		openButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				finishOk();
			}
		});
		final Button cancelButton = createButton(parent, PopForm.CANCEL, boutonCancel,
				false);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setReturnCode(PopForm.CANCEL);
				// Both the JFace return code and the local returnCode are set, because close()
				// tests the local one.
				returnCode = PopForm.CANCEL;
				close();
			}
		});
	}

	/**
	 * Fin de formulaire au ok à l'aide d'un bouton Ok
	 * 
	 * @return va fermer...
	 * 
	 */
	public void finishOk() {
		// on va protéger pour qu'il n'y ait pas de null
		if ((verifSize instanceof Boolean) && (Boolean) verifSize) {
			// test des chamys un à un
			for (int i = 0; i < this.champsLocal.size(); i++) {
				Champs champ = this.champsLocal.get(i);
				if (champ instanceof TextString) {
					if (((TextString) champ).getValeur().length() == 0) {
						setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
								+ Messages.getString("PopForm.errTextString"), IMessageProvider.ERROR);
						return;
					}
				} else if (champ instanceof TextFloat) {
					// A float value of exactly 0 counts as unfilled, so 0 cannot be entered as a
					// real value.
					if (((TextFloat) champ).getValeur() == 0) {
						setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
								+ Messages.getString("PopForm.errTextFloat"), IMessageProvider.ERROR);
						return;
					}
				} else if (champ instanceof TextDate) {
					// A date at or before the epoch counts as unfilled.
					if ((((TextDate) champ).getValeur() == null) || (((TextDate) champ).getValeur().getTime() <= 0)) {
						setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
								+ Messages.getString("PopForm.errTextDate"), IMessageProvider.ERROR);
						return;
					}
				} else if (champ instanceof ComboInt) {
					// In global mode only -1 is rejected, but in per-field mode below any value of
					// 0 or less is rejected.
					if (((ComboInt) champ).getValeur() == -1) {
						setMessage(this.sousTitre + Messages.getString("PopForm.errCombo1") + champ.getLabel()
								+ Messages.getString("PopForm.errCombo1-bis"), IMessageProvider.ERROR);
						return;
					}
				} else if (champ instanceof TextAreaString) {
					// Text areas need at least 10 characters; 9 are refused.
					if (((TextAreaString) champ).getValeur().length() < 10) {
						setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
								+ Messages.getString("PopForm.errTextArea"), IMessageProvider.ERROR);
						return;
					}
				}
			} // fin for
		} // fin if verif global
		if (verifSize instanceof Vector<?>) { // saisie pour certains champs :-(
			// test des chamys un à un
			for (int i = 0; i < this.champsLocal.size(); i++) {
				// The vector needs one entry per entry in champsLocal, options included. A shorter
				// vector throws, and a null entry throws on unboxing.
				if ((Boolean) ((Vector<?>) verifSize).get(i)) {
					// verifier cette valeur
					Champs champ = this.champsLocal.get(i);
					if (champ instanceof TextString) {
						if (((TextString) champ).getValeur().length() == 0) {
							setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
									+ Messages.getString("PopForm.errTextString"), IMessageProvider.ERROR);
							return;
						}
					} else if (champ instanceof TextFloat) {
						if (((TextFloat) champ).getValeur() == 0) {
							setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
									+ Messages.getString("PopForm.errTextFloat"), IMessageProvider.ERROR);
							return;
						}
					} else if (champ instanceof TextDate) {
						if ((((TextDate) champ).getValeur() == null) || (((TextDate) champ).getValeur().getTime() <= 0)) {
							setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
									+ Messages.getString("PopForm.errTextDate"), IMessageProvider.ERROR);
							return;
						}
					} else if (champ instanceof ComboInt) {
						if (((ComboInt) champ).getValeur() <= 0) {
							setMessage(this.sousTitre + Messages.getString("PopForm.errCombo1") + champ.getLabel()
									+ Messages.getString("PopForm.errCombo1-bis"), IMessageProvider.ERROR);
							return;
						}
					} else if (champ instanceof TextAreaString) {
						if (((TextAreaString) champ).getValeur().length() < 10) {
							setMessage(this.sousTitre + Messages.getString("PopForm.errChamp1") + champ.getLabel()
									+ Messages.getString("PopForm.errTextArea"), IMessageProvider.ERROR);
							return;
						}
					}
				} // fin if verif
			} // fin for
		} // autre choix
		// Reached only if every check passed or if checking is disabled.
		this.setReturnCode(PopForm.OK);
		returnCode = PopForm.OK;
		close();
	}

}
