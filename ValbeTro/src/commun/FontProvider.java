package commun;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.ui.PlatformUI;

/**
 * Lazily builds each shared SWT font once and returns that same instance afterwards, so a font
 * configuration change made after first use is not picked up. Callers share these fonts and must
 * not dispose them.
 */
public class FontProvider {
	
	// fonts
	/** Police par défaut, utilisée dans toute l'interface */
	private static Font defaultFont = null;
	/** Label des inputs */
	private static Font labelInputFont = null;
	/** Contenu des inputs */
	private static Font inputFont = null;
	/** Cellules de liste */
	private static Font cellFont = null;
	/** Titre des vues */
	private static Font titreFont = null;
	/** Titre de section */
	private static Font sectionFont = null;
	/** Onglet */
	private static Font ongletFont = null;
	/** Texte géant */
	private static Font giantFont;
	/** Texte pour graphiques */
	private static Font graphicFont;
	private static Font defaultFontBold = null;
	private static Font bigFont;
	
	/**
	 * Retourne la taille de la police par défaut en fonction de l'OS et de la taille choisie par l'utilisateur.
	 * Windows fait -3 et Linux/Unix -2 par rapport à la taille choisie.
	 * 
	 * @return La taille de police
	 */
	public static int getDefaultFontSize() {
		// The size is recomputed on every call, not cached. A missing or non-numeric fontSize
		// makes Integer.parseInt throw NumberFormatException.
		String os = System.getProperty("os.name"); //$NON-NLS-1$
		// Matches any OS name containing "Win" or "win". Any OS that is neither Windows nor
		// Linux/Unix gets the configured size without correction.
		if (os.indexOf("Win") != -1 || os.indexOf("win") != -1) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// The scale is a percentage. With fontSize 12 and scale 100 this gives 9, Linux/Unix
			// gives 10 and other systems give 12. At scale 200, Windows gives 18.
			return Math.round(((Integer.parseInt(Configuration.getValue("fontSize"))-3) * NewImage.getScale()) / 100); //Windows correction taille police //$NON-NLS-1$
		} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) { // Unix Correction taille police
			return Math.round((((Integer.parseInt(Configuration.getValue("fontSize"))-2)) * NewImage.getScale()) / 100);  //$NON-NLS-1$
		} else { 
			return Math.round((Integer.parseInt(Configuration.getValue("fontSize")) * NewImage.getScale()) / 100); //$NON-NLS-1$
		}
	}

	
	/**
	 * Retourne la police par défaut
	 * @return La police par défaut
	 */
	public static Font defaultFont() {
		if (defaultFont == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize(), SWT.NORMAL);
			// Needs a running workbench, since PlatformUI.getWorkbench() throws
			// IllegalStateException otherwise.
			defaultFont = new Font(PlatformUI.getWorkbench().getDisplay(),
					fontData);
		}
		return defaultFont;
	}


	/**
	 * Retourne la police par défaut en gras
	 * @return La police par défaut
	 */
	public static Font defaultFontBold() {
		if (defaultFontBold == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize(), SWT.BOLD);
			defaultFontBold = new Font(PlatformUI.getWorkbench().getDisplay(),
					fontData);
		}
		return defaultFontBold;
	}

	
	/**
	 * Retourne la police des labels des inputs
	 * @return La police des labels des inputs
	 */
	public static Font labelInputFont() {
		// Unlike most getters, this returns null instead of throwing while fontSize is unset, and
		// it retries on the next call.
		if (labelInputFont == null && Configuration.getValue("fontSize") != null) { //$NON-NLS-1$
			FontData fontData = new FontData(
					Configuration.getValue("fontFamily"), //$NON-NLS-1$
					getDefaultFontSize(), SWT.BOLD);
			labelInputFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return labelInputFont;
	}

	/**
	 * Retourne la police des contenus des inputs
	 * @return La police des contenus des inputs
	 */
	public static Font inputFont() {
		// Same null-returning guard as labelInputFont.
		if (inputFont == null && Configuration.getValue("fontSize") != null) {  //$NON-NLS-1$
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize(), SWT.NORMAL);
			inputFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return inputFont;
	}

	/**
	 * Retourne la police des cellules de tableau
	 * @return La police des cellules de tableau
	 */
	public static Font cellFont() {
		if (cellFont == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"), //$NON-NLS-1$
					getDefaultFontSize(), SWT.NORMAL);
			cellFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return cellFont;
	}

	/**
	 * Retourne la police des titres des vues
	 * @return La police des titres des vues
	 */
	public static Font titreFont() {
		if (titreFont == null) {
			// One point above the default size, as in ongletFont and graphicFont.
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize() + 1, SWT.NORMAL);
			titreFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return titreFont;
	}

	/**
	 * Retourne la police des titres de section
	 * @return La police des titres de section
	 */
	public static Font sectionFont() {
		if (sectionFont == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"), //$NON-NLS-1$
					getDefaultFontSize(), SWT.BOLD);
			sectionFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return sectionFont;
	}

	/**
	 * Retourne la police des onglets
	 * @return La police des onglets
	 */
	public static Font ongletFont() {
		if (ongletFont == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize() + 1, SWT.NORMAL);
			ongletFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return ongletFont;
	}

	/**
	 * Retourne la police pour les indications géantes
	 * @return La police des géants
	 */
	public static Font giantFont() {
		if (giantFont == null) {
			// Five times the default size, so a default of 9 gives 45.
			FontData fontData = new FontData(Configuration.getValue("fontFamily"), //$NON-NLS-1$
					getDefaultFontSize() * 5, SWT.NORMAL);
			giantFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return giantFont;
	}

	/**
	 * Retourne la police pour les graphiques
	 * @return La police pour les graphiques
	 */
	public static Font graphicFont() {
		if (graphicFont == null) {
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					getDefaultFontSize() + 1, SWT.NORMAL);
			graphicFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return graphicFont;
	}
	
	
	/**
	 * Retourne une grande fonte en gras
	 */
	public static Font bigFont() {
		if (bigFont == null) {
			// Fixed at 20 points, with neither the OS correction nor the display scale applied.
			FontData fontData = new FontData(Configuration.getValue("fontFamily"),  //$NON-NLS-1$
					20, SWT.BOLD);
			bigFont = new Font(PlatformUI.getWorkbench().getDisplay(), fontData);
		}
		return bigFont;
	}
}
