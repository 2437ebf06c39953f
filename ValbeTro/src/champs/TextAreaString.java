/*
 * Edits or displays free text in a multi-line SWT text area spanning two grid columns. The string
 * lives in valeur; update copies the widget's text into it whenever the widget is alive, and
 * readers and builders call update first, so the last typed text survives rebuilding and disposal.
 * Input can be filtered by a listener built from autorise and by one given through
 * setInputListener, which must be set before ajoutF to take effect.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TextAreaString implements Champs {

	/**
	 * Null until set or read from a widget; getValeurString turns null into an empty string.
	 */
	private String					valeur = null;
	private Text					valeurF = null;
	private String					label;
	private String					tooltip;
	private String					autorise;
	private int						limit;
	private int						hauteur;
	private int						largeur = 0;
	private VerifInputListener verifInputListener = null;
	
	public TextAreaString(String label, String tooltip, String autorise, int limit, int hauteur, int largeur) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.autorise=autorise;
		this.limit=limit;
		this.hauteur=hauteur;
		this.largeur=largeur;
	}	
	
	/**
	 * A null value clears the field but leaves any existing widget text untouched.
	 */
	public void  setValeur( String valeur) {
		this.valeur=valeur;
		if ( valeurF!=null&&!valeurF.isDisposed()&&valeur!=null) {			
			valeurF.setSelection(0, valeurF.getCharCount());
			valeurF.setText(valeur);
		}
	}
	
	public String getValeur(){
		update();
		return valeur;
	}
	
	public String getValeurString(){
		update();
		if (valeur==null) {return "";}
		return valeur;
	}
	
	/**
	 * A live widget always wins: its text replaces valeur, even when empty.
	 */
	public void update(){
		if (valeurF!=null&&!valeurF.isDisposed()){
			valeur=valeurF.getText();
		}
	}

	public void setInputListener(VerifInputListener verifInputListener){
		this.verifInputListener=verifInputListener;
	}
	
	/**
	 * Needs a non-null toolkit, unlike ajoutLabel, which can fall back to plain SWT labels.
	 */
	public void ajoutF( FormToolkit toolkit, Composite section){
		update();
		Label labelFL= toolkit.createLabel(section, label, SWT.WRAP);
		labelFL.setFont(FontProvider.labelInputFont());
		labelFL.setForeground(ColorProvider.labelInputColor());

		valeurF = toolkit.createText(section, "", SWT.V_SCROLL 
											   	 |SWT.MULTI 
											   	 |SWT.BORDER 
											   	 |SWT.WRAP );
		valeurF.setToolTipText(tooltip);
		valeurF.setFont(FontProvider.inputFont());
		// Fixed height of hauteur pixels; the width is forced only when largeur is non-zero.
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		layoutData.horizontalSpan = 2;
		layoutData.heightHint = hauteur;
		if (largeur!=0) {layoutData.widthHint = largeur;}
		valeurF.setTextLimit(limit);
		if (valeur!=null) { valeurF.setText(valeur); }
		valeurF.setLayoutData(layoutData);		
		// When both verify listeners are attached, each one sees every edit.
		if (autorise!=null) {
			valeurF.addListener(SWT.Verify, new VerifInputListener(VerifInputListener.TEXTE, autorise));
		}
		if (verifInputListener!=null) {
			valeurF.addListener(SWT.Verify, verifInputListener);
		}
  		valeurF.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				update();
			}});
	}	
	
	public String getLabel(){
		return label;
	}

	public void declone( Champs champLocal) {	
		valeur=((TextAreaString)champLocal).getValeur();
	}
	
	/**
	 * The copy shares the same VerifInputListener instance and gets the value, but has no widget.
	 */
	public Champs reclone(){
		TextAreaString retour = new TextAreaString(label, tooltip, autorise, limit, hauteur, largeur);
		retour.setValeur(valeur);
		retour.setInputListener(verifInputListener);
		return retour;
	}

	public void ajoutLabel( FormToolkit toolkit, Composite section){
		ajoutLabel(toolkit, section, null,true);
	}
	
	/**
	 * In the toolkit branch no background colour is applied to either label.
	 */
	public void ajoutLabel( FormToolkit toolkit, Composite section, Color couleurFond, boolean affLabel){
		update();
		if (affLabel){
			Label labelF;
			if (toolkit != null) {			
		    	labelF= toolkit.createLabel(section, label, SWT.WRAP);
				labelF.setFont(FontProvider.labelInputFont());
				labelF.setForeground(ColorProvider.labelInputColor());
			} else {
				labelF= new Label(section, SWT.WRAP);
				labelF.setText(label);
				labelF.setFont(FontProvider.labelInputFont());
				labelF.setForeground(ColorProvider.labelInputColor());
				if (couleurFond!=null){
					labelF.setBackground(couleurFond);
				}
			}		
		    labelF.setToolTipText(tooltip);
		}
		String aff="";
		if (valeur!=null) { aff=valeur; };
		// Windows line breaks become single newlines for display, so a CR LF pair between a and b
		// turns into one LF.
		aff = aff.replaceAll("\r\n", "\n");
		Label labelF;
		if (toolkit != null) {			
    		labelF= toolkit.createLabel(section, aff, SWT.WRAP);  		
    		labelF.setFont(FontProvider.inputFont());
		} else {
			labelF= new Label(section, SWT.WRAP);        
    		labelF.setText(aff);
    		labelF.setFont(FontProvider.inputFont());
    		if (couleurFond!=null){
    			labelF.setBackground(couleurFond);
    		}
		}		
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
		layoutData.horizontalSpan = 2;
		if (largeur!=0) {layoutData.widthHint = largeur;}
		labelF.setLayoutData(layoutData);		
	    labelF.setToolTipText(tooltip);
	}	
}
