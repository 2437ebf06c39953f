/*
 * Edits or displays a date and time held as a DateLocal, in a single-line box followed, when
 * editable, by a calendar button inside a two-column composite. update rebuilds valeur from the
 * box text; ajoutF and ajoutLabel show it through recupDateTimeAff, and a dispose listener runs
 * update so the typed value outlives the widget. Typed input passes a DATE verify listener, while
 * the calendar button writes its result straight into the box. getValeurString exports getTime,
 * not the displayed text.
 */
package champs;

import commun.Calendrier;
import commun.ColorProvider;
import commun.DateLocal;
import commun.FontProvider;
import commun.NewImage;
import commun.VerifInputListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TextDate implements Champs {

	private DateLocal				valeur = null;
	private Text					valeurF = null;
	private String					label;
	private String					tooltip;
	private String					autorise;
	private int						limit;
	
	public TextDate(String label, String tooltip, String autorise, int limit) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.autorise=autorise;
		// The limit argument is not stored: the box always accepts at most 19 characters, and
		// reclone passes 19 on.
		this.limit=19;
	}	
	
	/**
	 * With a live widget valeur must be non-null, because its display text is written into the
	 * box.
	 */
	public void  setValeur( DateLocal valeur) {
		this.valeur=valeur;
		if ( valeurF!=null &&!valeurF.isDisposed()) {			
			valeurF.setSelection(0, valeurF.getCharCount());
			valeurF.setText(valeur.recupDateTimeAff());
		}
	}
	
	public DateLocal getValeur(){
		update();
		return valeur;
	}
	
	/**
	 * Without a live widget valeur is kept. Otherwise non-empty text is parsed into a new
	 * DateLocal; empty text gives DateLocal("") when there was no value and DateLocal("null") when
	 * there was one.
	 */
	public void update(){
		if ( valeurF!=null&&!valeurF.isDisposed()&&valeurF.getText().length()!=0){
			valeur = new DateLocal(valeurF.getText());
		} else if ( valeurF!=null&&!valeurF.isDisposed()&&valeur==null ){
			valeur = new DateLocal("");
		} else if ( valeurF!=null&&!valeurF.isDisposed()&&valeur!=null&&valeurF.getText().length()==0 ){
			valeur = new DateLocal("null");
		}
	}

	public void ajoutF( FormToolkit toolkit, final Composite section){
		ajoutF( toolkit, section, true);
	}
	
	public void ajoutF( FormToolkit toolkit, final Composite section, boolean actif){	
		// Reads a widget built earlier into valeur before valeurF is replaced.
		if (valeurF!=null&&!valeurF.isDisposed()&&valeurF.getText()!=""){
			update();
		}
		Composite composite =null;
		if (toolkit != null) {
			Label labelFL= toolkit.createLabel(section, label, SWT.WRAP);
			labelFL.setFont(FontProvider.labelInputFont());
			labelFL.setForeground(ColorProvider.labelInputColor());
			// The text box goes in the first column and the calendar button in the second when
			// editable.
			composite = toolkit.createComposite(section,SWT.NONE);
			GridLayout layout = new GridLayout( 2, false);
			layout.horizontalSpacing = 5;
			layout.verticalSpacing = 0;
			composite.setLayout(layout);
			GridData  layoutData2 = new GridData( SWT.BEGINNING);
			// Negative indents pull the composite 5 pixels left and up.
			layoutData2.horizontalIndent=-5;
			layoutData2.verticalIndent=-5;
			composite.setLayoutData(layoutData2);
			valeurF = toolkit.createText(composite, "", SWT.NONE);
		} else {			
			Label labelF= new Label(section, SWT.WRAP);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
			labelF.setText(label);
			composite = new Composite(section, SWT.NONE);
			GridLayout layout = new GridLayout( 2, false);
			layout.horizontalSpacing = 5;
			layout.verticalSpacing = 0;
			composite.setLayout(layout);
			GridData  layoutData2 = new GridData( SWT.BEGINNING);
			layoutData2.horizontalIndent=-5;
			layoutData2.verticalIndent=-5;
			composite.setLayoutData(layoutData2);
			valeurF = new Text(composite, SWT.BORDER);
		} 		
		valeurF.setFont(FontProvider.inputFont());		
		valeurF.setToolTipText(tooltip);
		valeurF.setTextLimit(limit);		
		if (valeur!=null) {
			valeurF.setText(valeur.recupDateTimeAff());
		}
		valeurF.addListener(SWT.Verify, new VerifInputListener(VerifInputListener.DATE, autorise));	
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		layoutData.widthHint = 125;
		valeurF.setLayoutData(layoutData);	
		valeurF.setBackground(new Color(null, 255, 255, 255));
		// A read-only box is non-editable, has a grey background and gets no calendar button.
		if (!actif){
			valeurF.setEditable(false);
			valeurF.setBackground(new Color(null, 255, 255, 255));
			valeurF.setBackground(new Color(null, 200, 200, 200));
		}
		if (actif){		
			Label bouton = null;
			if (toolkit != null) {
				bouton= toolkit.createLabel(composite, "", SWT.NONE);
			} else {			
				 bouton = new Label(composite, SWT.NONE);
			}
			bouton.setImage(NewImage.Get("iconesBouton/calendrier"));
			// The calendar opens only while the box is enabled; its result replaces the text,
			// which the next update parses into valeur.
			bouton.addListener(SWT.MouseDown, new Listener(){
					public void handleEvent(Event event) {
						if(valeurF.isEnabled()){	
							Calendrier cd = new Calendrier();		
							valeurF.setText("");
							valeurF.setText(cd.open(section.getShell()));
						}
					}});		
		}
  		// Runs update on disposal so getValeur still returns the last text afterwards.
  		valeurF.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				update();
			}});
	}
	
	public void ajoutLabel( FormToolkit toolkit, Composite section){
		ajoutLabel( toolkit, section, null);
	}
	
	/**
	 * Shows the label and the display form of the date; an unset date shows as empty text, and the
	 * background applies only without a toolkit.
	 */
	public void ajoutLabel( FormToolkit toolkit, Composite section, Color couleurFond){
		update();
		Label labelFL;
		if (toolkit != null) {
			labelFL= toolkit.createLabel(section, label, SWT.WRAP);
			labelFL.setFont(FontProvider.labelInputFont());
			labelFL.setForeground(ColorProvider.labelInputColor());
		} else {
			labelFL= new Label(section, SWT.WRAP);
			labelFL.setText(label);
			labelFL.setFont(FontProvider.labelInputFont());
			labelFL.setForeground(ColorProvider.labelInputColor());
			if (couleurFond!=null) {
				labelFL.setBackground(couleurFond);
			}
		}
		labelFL.setToolTipText(tooltip);
		String aff ="";
		if (valeur!=null) { aff=valeur.recupDateTimeAff(); };
		Label labelF;
		if (toolkit != null) {
    		labelF= toolkit.createLabel(section, aff, SWT.NONE);  		
    		labelF.setFont(FontProvider.inputFont());
		} else {
			labelF= new Label(section, SWT.NONE);        
    		labelF.setText(aff);
    		labelF.setFont(FontProvider.inputFont());
    		if (couleurFond!=null) {
    			labelF.setBackground(couleurFond);
    		}
		}		
	    labelF.setToolTipText(tooltip);
	}	
	
	public String getLabel(){
		return label;
	}

	/**
	 * The other field must be a TextDate; its date object is shared by reference after it syncs
	 * from its widget.
	 */
	public void declone( Champs champLocal) {	
		valeur=((TextDate)champLocal).getValeur();
	}
	
	public Champs reclone(){
		TextDate retour = new TextDate(label, tooltip, autorise, limit);
		retour.setValeur(valeur);
		return retour;
	}

	public Text getValeurF() {
		return valeurF;
	}

	/**
	 * Returns the numeric getTime value as text, not the display form shown in the box.
	 */
	public String getValeurString(){
		// getValeur returns null when no widget was ever built and no value was set: empty string.
		DateLocal date = getValeur();
		if ( date==null) { return ""; }
		return String.valueOf( date.getTime());	
	}
}
