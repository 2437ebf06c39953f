package commun;

/**
 * <h3>VerifInput</h3><BR>
 * <h5>Propriété :
 * (m)</h5>
 * Caractérise un type de champ de texte. Il est utilisé avec une méthhode de
 * clavier - souris qui execute cette fonction. Il sert de VALIDATEUR. <BR>
 * Exemple du minimum EXTREME : <BR>
 * <I>String autorise = "abcdeABCDE0123456789"; VerifInput verif = new
 * VerifInput (VerifInput.TEXTE, autorise, 12);</I> <BR>
 * Vous pouvez définir le comportement : voulez vous avoir une poppup d'erreur
 * à chaque alerte ? ou juste rester en mode passif ? <BR>
 * Des <b>static</b> sont utilisables pour pour répondre à vos fonctionnalités.
 * exemple d'utilisation :
 * 
 * <PRE>
 * public void keyReleased(KeyEvent event) {
 *   String saisie = donctionQuiVaChercherAlaMpositiondumeuseSurSonWidget();
 *   if (new VerifInput(1, VerifInput.PRIX, 12).isValide(saisie)) {
 *     // bidule.setText(localisation
 *     // cursor.setnexttext semantique swt
 *   }
 * }
 * </PRE>
 * 
 * 
 */

public class VerifInput {

	/** TYPE : pour du texte */
	public final static int TEXTE = 1;
	/** TYPE : pour une date */
	public final static int DATE = 2;
	/** TYPE : pour un poids ou des prix */
	public final static int PRIX2 = 3;

	/**
	 * pour des lettres minuscules
	 */
	public final static String LOW_ALPHA = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * pour des lettres MAJ CAPS
	 */
	public final static String HIGH_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * pour des chiffres
	 */
	public final static String NUMERIC = "0123456789";
	/**
	 * Accents à afficher, notamment pour le PopReplacer
	 */
	public final static String ACCENTS = ""
		+ (char) 192 + (char) 193 + (char) 194 + (char) 195 + (char) 196 + (char) 197 + (char) 198 + (char) 199 
		+ (char) 200 + (char) 201 + (char) 202 + (char) 203 + (char) 204 + (char) 205 + (char) 206 + (char) 207 
		+ (char) 208 + (char) 209 + (char) 210 + (char) 211 + (char) 212 + (char) 213 + (char) 214 + (char) 215 
		+ (char) 216 + (char) 217 + (char) 218 + (char) 219 + (char) 220 + (char) 221 + (char) 222 + (char) 223 
		+ (char) 224 + (char) 225 + (char) 226 + (char) 227 + (char) 228 + (char) 229 + (char) 230 + (char) 231 
		+ (char) 232 + (char) 233 + (char) 234 + (char) 235 + (char) 236 + (char) 237 + (char) 238 + (char) 239 
		+ (char) 240 + (char) 241 + (char) 242 + (char) 243 + (char) 244 + (char) 245 + (char) 246 + (char) 247 
		+ (char) 248 + (char) 249 + (char) 250 + (char) 251 + (char) 252 + (char) 253 + (char) 254 + (char) 255
		;
	/**
	 * pour le prix
	 */
	public final static String PRIX = "0123456789.";
	/**
	 * le type du champ d'entrée
	 */
	private int type = 0;

	/**
	 * la chaine qui autorise les charactères
	 */
	private String autorise = null;

	/**
	 * taille maxi pour texte
	 */
	private int max = 0;

	/**
	 * faut-il afficher les erreurs ?
	 */
	private boolean showErr = true;

	/**
	 * CONSTRUCTEUR de la classe. très simple, il parti sur le showErr à true
	 * 
	 * @param type
	 *          TYPE de la saisie => float...
	 * @param autorise
	 *          la chaine caractérisant les caractères autorisés
	 * @param max
	 *          la taille maxi pour un mot
	 */
	public VerifInput(int type, String autorise, int max) {
		this.autorise = autorise;
		this.max = max;
		this.type = type;
	}

	/**
	 * CONSTRUCTEUR de la classe
	 * 
	 * @param type
	 *          TYPE de la saisie => float...
	 * @param autorise
	 *          la chaine caractérisant les caractères autorisés
	 * @param max
	 *          la taille maxi pour un mot
	 * @param showErr
	 *          faut-il afficher les erreurs dans une popup ?
	 */
	public VerifInput(int type, String autorise, int max, boolean showErr) {
		this(type, autorise, max);
		this.showErr = showErr;
	}

	/**
	 * <P>
	 * Retourne si la saisie est cohérente avec le test <BR>
	 * 
	 * @return :
	 *         <UL>
	 *         <LI>vrai si tout est ok
	 *         <LI>faux si erreur
	 *         </UL>
	 */
	public boolean isValide(String chaine) {
		// An unknown type, including the default 0, always returns false without any popup.
		switch (type) {
		case TEXTE: {
			// With showErr set, every rejection opens a blocking warning popup.
			if (chaine.length() > max) {
				if (showErr)
					new PopErr(Messages.getString("VerifInput.errNbCarac1") + String.valueOf(max)
							+ Messages.getString("VerifInput.errNbCarac2"),
							Messages.getString("VerifInput.errSaisie-bis") + chaine, PopErr.WARN);
				return false; // MAX CAR
			}
			for (int i = 0; i < chaine.length(); i++) {
				// A character that is missing from the allowed string is retried in upper case, so
				// lowercase input passes when only capitals are allowed. The reverse does not
				// apply.
				String car = chaine.substring(i, i + 1);
				if (this.autorise.indexOf(car) == -1) {
					// tester en majuscule rapidement => systeme natif
					car = car.toUpperCase();
					if (this.autorise.indexOf(car) == -1) {
						if (showErr)
							new PopErr(Messages.getString("VerifInput.errCaracInterdit"),
									Messages.getString("VerifInput.errSaisie-bis") + chaine, PopErr.WARN);
						return false;
					}
				}
			}
			return true;
		} // fin case text
		case DATE: {// 01/10/2007
			// Day and month take 1 or 2 digits and the year takes 2 to 4, with either / or - as
			// separator. For example, "1-10-07" and "01/10/2007" both pass. Day and month ranges
			// are not checked.
			if (chaine.matches("[0-9]?[0-9][/-][0-9]?[0-9][/-][0-9]?[0-9][0-9]?[0-9]"))
				return true; // le bon jour :-)
			else {
				if (showErr)
					new PopErr(Messages.getString("VerifInput.errDate"),
						Messages.getString("VerifInput.errSaisie-bis") + chaine, PopErr.WARN);
				return false;
			}
		} // fin case date
		case PRIX2: {
			// This accepts digits with an optional dot and at most two decimals, for example "12",
			// "12." or "12.50". It rejects ".5" and "12.505".
			if (chaine.matches("[0-9]+\\.?+[0-9]?[0-9]?"))
				return true; // le bon float :-)
			else {
				if (showErr)
					new PopErr(Messages.getString("VerifInput.errPrixPoids"),
						Messages.getString("VerifInput.errSaisie-bis") + chaine, PopErr.WARN);
				return false;
			}
		} // fin case PRIX2
		} // fin af case
		return false;
	}

}
