/*
 * Holds an integer key picked from a list of display strings, shown either as a read-only SWT
 * combo or as two labels. contenu supplies the texts, contenuCle optionally picks which appear and
 * in what order, and valeurHash maps each combo position to its key. update pulls the key from the
 * combo selection and refresh pushes it back; builders and readers call update first, so the key
 * survives widget rebuilds and disposal.
 */
package champs;

import commun.ColorProvider;
import commun.FontProvider;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ComboInt implements Champs {

	/**
	 * Selected key, not a combo position; -1 means nothing selected.
	 */
	private int 					valeur = -1;
	private Combo					valeurF = null;
	/**
	 * Combo position to key; filled by ajoutF and shifted by enlever.
	 */
	private HashMap<Integer, Integer> valeurHash = new HashMap<Integer, Integer>();
	private Vector<String>			contenu = null;
	private String					label;
	private String					tooltip;
	private String					requete;
	/**
	 * Optional keys, each an index into contenu; combo item i shows contenu.get(contenuCle.get(i))
	 * and carries key contenuCle.get(i).
	 */
	private Vector<Integer>			contenuCle = null;
	private boolean					cache;
	private boolean					reset = false;
		
	public ComboInt(String label, String tooltip, String requete) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.requete=requete;
		this.cache=true;
	}	

	public ComboInt(String label, String tooltip, String requete, boolean cache) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.requete=requete;
		this.cache=cache;
	}	
		
	public ComboInt(String label, String tooltip, String requete, boolean cache, boolean reset) {
		super();
		this.label=label;
		this.tooltip=tooltip;
		this.requete=requete;
		this.cache=cache;
		this.reset=reset;
	}	
	
	public void setContenu(Vector<String> contenu) {
		this.contenu=contenu;
	}
	
	public void setContenu(Vector<String> contenu, Vector<Integer> contenuCle) {
		this.contenu=contenu;
		this.contenuCle=contenuCle;
	}
	
	/**
	 * Removes the item at a combo position. Each later mapping is copied one position down,
	 * looping up to the map size counted after the removal, and the selection resets to -1.
	 */
	public void enlever( int index){
		if (valeurF!=null&&!valeurF.isDisposed()) {
			valeurF.remove(index);
		}
		if (valeurHash.containsKey(index)){
			valeurHash.remove(index);
		}
		int max = valeurHash.size();
		for (int i =index+1; i<=max;i++){			
			valeurHash.put(i-1, valeurHash.get(i));			
		}
		valeur=-1;
	}
		
	public void  setValeur( int valeur) {
		this.valeur=valeur;
		refresh();
	}
	
	public int getValeur(){
		update();
		return valeur;
	}
	
	public String getValeurString(){
		update();
		if (valeurF!=null && !valeurF.isDisposed()){
			for (int i = 0; i< valeurHash.size();i++){
				// Boxes valeur so equals compares it with the Integer in the map; with contenuCle
				// [2,0] and valeur 0 this matches position 1.
				if (((Integer)valeur).equals(valeurHash.get(i))){
					return valeurF.getItem(i);
				}
			}
			return "";
		} else if (contenu!=null && valeur>=0&&valeur<contenu.size()){
			return contenu.get(valeur);
		}
		return "";
	}
	
	public void update(){
		// getSelectionIndex is -1 when nothing is selected, which is never a map key, so an empty
		// selection leaves valeur unchanged.
		if (valeurF!=null&&!valeurF.isDisposed()&&valeurHash.containsKey(valeurF.getSelectionIndex())){
			valeur=valeurHash.get(valeurF.getSelectionIndex()).intValue();
		}
	}
	
	public void ajoutF( FormToolkit toolkit, final Composite section){
		ajoutF( toolkit, section, true);
	}

	public void ajoutF( FormToolkit toolkit, final Composite section, boolean actif){
		ajoutF( toolkit, section, actif, null, true);
	}
	public void ajoutF( FormToolkit toolkit, final Composite section, boolean actif, Color couleur){
		ajoutF( toolkit, section, actif, couleur, true);
	}
		
	/**
	 * Syncs first because valeurF is replaced by a new combo below and the old selection would
	 * otherwise be lost.
	 */
	public void ajoutF( FormToolkit toolkit, final Composite section, boolean actif, Color couleur, boolean showLabel){
		update();
		Label labelF;
		if (showLabel&&label!=null) {
			if (toolkit != null) {			
				labelF= toolkit.createLabel(section, label, SWT.WRAP);
				labelF.setFont(FontProvider.labelInputFont());
				labelF.setForeground(ColorProvider.labelInputColor());
			} else {
				labelF= new Label(section, SWT.WRAP);
				// Doubles each & so SWT shows it literally instead of as a mnemonic; the toolkit
				// branch passes the text unchanged.
				labelF.setText(label.replaceAll("&", "&&"));
				labelF.setFont(FontProvider.labelInputFont());
				labelF.setForeground(ColorProvider.labelInputColor());
				if (couleur!=null) {
					labelF.setForeground(couleur);
				}
			}		
		}
		valeurF = new Combo(section, SWT.READ_ONLY);
		valeurF.setToolTipText(tooltip);
		valeurF.setVisibleItemCount(20);
		valeurF.setFont(FontProvider.inputFont());
		if (toolkit!=null) {toolkit.adapt(valeurF, true, true);}	
  		int i;
  		// Keyed fill: contenu [a,b,c], contenuCle [2,0] and valeur 0 give items c, a, map {0:2,
  		// 1:0} and position 1 selected. The map is not cleared, so rebuilds overwrite the same
  		// positions.
  		if ( contenu!=null && contenuCle!=null) {
  			for ( i=0; i < contenuCle.size(); i++) {
  				valeurF.add(contenu.get(contenuCle.get(i)), i);
  				valeurHash.put(i, contenuCle.get(i));
  				if (contenuCle.get(i).intValue()==valeur) {
  					valeurF.select(i);
 				}
 			}
  		}else if (contenu!=null){
  			for ( i=0; i < contenu.size(); i++) {
  				valeurF.add(contenu.get(i), i);
  				valeurHash.put(i, i);
  			}
  			// Plain fill maps each position to itself; SWT ignores select with -1 or an
  			// out-of-range index.
  			valeurF.select(valeur);
  		}  		
  		if (!actif){
  			// read-only field: the combo disables itself as soon as it is activated
  			valeurF.addListener(SWT.Activate, new Listener(){
				public void handleEvent(Event e) {			
					valeurF.setEnabled(false);
				}});
  			valeurF.setVisibleItemCount(3);
  		}
  		// Captures the final selection on disposal, so getValeur keeps returning it afterwards.
  		valeurF.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				update();
			}});
  		valeurF.setBackground(new Color(null, 255, 255, 255));
	}	

	public void ajoutLabel( FormToolkit toolkit, Composite section){
		ajoutLabel( toolkit, section, null);
	}
	
	/**
	 * The value label uses getValeurString, so it shows the item text found by key, or the contenu
	 * entry when no combo exists.
	 */
	public void ajoutLabel( FormToolkit toolkit, Composite section, Color couleurFond){
		update();		
		Label labelF;
		if (toolkit != null) {			
			labelF= toolkit.createLabel(section, label, SWT.WRAP);
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
		} else {
			labelF= new Label(section, SWT.WRAP);
			labelF.setText(label.replaceAll("&", "&&"));
			labelF.setFont(FontProvider.labelInputFont());
			labelF.setForeground(ColorProvider.labelInputColor());
		}		
		labelF.setToolTipText(tooltip);	
		if (couleurFond!=null){
			labelF.setBackground(couleurFond);
		}
		if (toolkit!=null) {			
  			labelF= toolkit.createLabel(section, getValeurString().replaceAll("&", "&&"), SWT.WRAP);  		
  			labelF.setFont(FontProvider.inputFont());
		} else {
    		labelF= new Label (section, SWT.WRAP);        
	  		labelF.setText(getValeurString().replaceAll("&", "&&"));
  			labelF.setFont(FontProvider.inputFont());
		}
		labelF.setToolTipText(tooltip);
		if (couleurFond!=null){
			labelF.setBackground(couleurFond);
		}
	}
		
	/**
	 * Selects the position whose key equals valeur; -1 clears the combo, and a key absent from the
	 * map leaves the selection as it was.
	 */
	public void refresh() {
		if ( valeurF!=null&&!valeurF.isDisposed() ) {
			for (int i = 0; i<valeurHash.size(); i++) {
				if (valeurHash.get(i).intValue()==valeur) {
					valeurF.select(i);
				}
			}
			if ( valeur==-1) {
				valeurF.clearSelection();
				valeurF.deselectAll();
			}
		}
		
	}	

	/**
	 * The other field must be a ComboInt, or the cast throws ClassCastException.
	 */
	public void declone( Champs champLocal) {	
		valeur=((ComboInt)champLocal).getValeur();
	}
	
	public Champs reclone(){
		// The copy shares the same contenu and contenuCle vectors and gets the key, but has no
		// combo and an empty map until its own ajoutF.
		ComboInt retour = new ComboInt(label, tooltip, requete, cache, reset);
		retour.setContenu(contenu, contenuCle);
		retour.setValeur(valeur);
		return retour;
	}
	
	public Combo getValeurF() {
		return valeurF;
	}

	public String getLabel(){
		return label;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<Integer, Integer> getValeurHash() {
		return valeurHash;
	}

	public Vector<String> getContenu() {
		return contenu;
	}

	public Vector<Integer> getContenuCle() {
		return contenuCle;
	}

	public String getRequete() {
		return requete;
	}
}
