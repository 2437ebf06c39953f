/*
 * Edits or displays a float in a single-line SWT text box or as two labels. valeur starts at 0 and
 * is written into the box with String.valueOf; update parses the box back with Float.parseFloat
 * whenever it holds text, and readers, builders and the dispose listener call update so the last
 * entry outlives the widget.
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

public class TextFloat implements Champs {

	private float					valeur = 0;
	private Text					valeurF = null;
	private String					label;
	private String					tooltip;
	private String					autorise;
	private int						limit;
	private boolean					valideLocal = true;
	
	public TextFloat(String label, String tooltip, String autorise, int limit) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.autorise=autorise;
		this.limit=limit;
	}	
	
	/**
	 * The value is written back as String.valueOf text, so 2 appears as 2.0.
	 */
	public void setValeur( float valeur) {
		this.valeur=valeur;
		if ( valeurF!=null&&!valeurF.isDisposed()) {			
			valeurF.setSelection(0, valeurF.getCharCount());
			valeurF.setText(String.valueOf(valeur));
		}
	}
	
	public float getValeur(){
		update();
		return valeur;
	}
	
	public String getValeurString(){
		update();
		return String.valueOf(valeur);
	}
		
	/**
	 * Empty text keeps the previous value; text parseFloat rejects, such as "-" or "1,5", throws
	 * NumberFormatException to the caller.
	 */
	public void update(){
		if ( valeurF!=null&&!valeurF.isDisposed()&&valeurF.getText().length()>0){
			valeur = Float.parseFloat(valeurF.getText());
		}
	}

	public void ajoutF( FormToolkit toolkit, final Composite section){		
		ajoutF( toolkit, section, true, null);
	}

	/**
	 * couleur, when given, overrides the label colour in both branches; the box is 100 pixels
	 * wide.
	 */
	public void ajoutF( FormToolkit toolkit, final Composite section, boolean actif, Color couleur){
		update();
		if (toolkit != null) {
			Label labelF= toolkit.createLabel(section, label, SWT.WRAP);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
			if (couleur!=null) {
				labelF.setForeground(couleur);
			}
		} else {
			Label labelF= new Label(section, SWT.WRAP);
			labelF.setText(label);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
			if (couleur!=null) {
				labelF.setForeground(couleur);
			}
		}		
		GridData layoutData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		layoutData.widthHint = 100;
		if (toolkit != null) {
			valeurF = toolkit.createText(section, "", SWT.BORDER);
			valeurF.setFont(FontProvider.inputFont());
		} else {
			valeurF = new Text(section, SWT.BORDER);
			valeurF.setFont(FontProvider.inputFont());
		}		
		valeurF.setToolTipText(tooltip);
		valeurF.setTextLimit(limit);		
		// Always writes the current value, so a new field shows 0.0.
		valeurF.setText(String.valueOf(valeur));
		valeurF.addListener(SWT.Verify, new VerifInputListener(VerifInputListener.TEXTE, autorise));
		valeurF.setLayoutData(layoutData);
		// A read-only box is non-editable with a grey background.
		if (!actif){
			valeurF.setEditable(false);
			valeurF.setBackground(new Color(null, 255, 255, 255));
			valeurF.setBackground(new Color(null, 200, 200, 200));
		}
  		valeurF.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				update();
			}});
	}
	
	/**
	 * Needs a non-null toolkit; the value uses the same String.valueOf form as the box.
	 */
	public void ajoutLabel( FormToolkit toolkit, Composite section){		
		update();
		Label labelF= toolkit.createLabel(section, label, SWT.WRAP);
		labelF.setToolTipText(tooltip);
		labelF.setFont(FontProvider.labelInputFont());
		labelF.setForeground(ColorProvider.labelInputColor());
		labelF= toolkit.createLabel(section, String.valueOf(valeur), SWT.WRAP);
		labelF.setToolTipText(tooltip);
		labelF.setFont(FontProvider.inputFont());
	}	
	
	public String getLabel(){
		return label;
	}

	public void declone( Champs champLocal) {	
		valeur=((TextFloat)champLocal).getValeur();
	}
	
	/**
	 * The copy gets label, limit and value only; its valideLocal starts as true again.
	 */
	public Champs reclone(){
		TextFloat retour = new TextFloat(label, tooltip, autorise, limit);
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
