/*
 * Holds a fixed set of shared SWT colors for the application's widgets, created once from the
 * workbench display when the class is first loaded and returned by static getters. Since they are
 * built from PlatformUI.getWorkbench(), the class must not be touched before the workbench is
 * running.
 */
package commun;

import org.eclipse.swt.graphics.Color;
import org.eclipse.ui.PlatformUI;

public class ColorProvider {
	/**
	 * Each getter returns the same instance every time, so a caller disposing one would break
	 * every widget that uses it.
	 */
	private static Color labelInputColor = new Color(PlatformUI.getWorkbench().getDisplay(), 106, 113, 140);
	private static Color titreColor = new Color(PlatformUI.getWorkbench().getDisplay(), 0, 0, 0);
	private static Color ongletColor = new Color(PlatformUI.getWorkbench().getDisplay(), 0, 0, 0);
	private static Color suColor = new Color(PlatformUI.getWorkbench().getDisplay(), 255, 0, 0);
	private static Color grise = new Color(PlatformUI.getWorkbench().getDisplay(), 231, 231, 231);
	private static Color blanc = new Color(PlatformUI.getWorkbench().getDisplay(), 255, 255, 255);
	private static Color extColor = new Color(PlatformUI.getWorkbench().getDisplay(), 0, 10, 255);
	private static Color pasImportantColor = new Color(PlatformUI.getWorkbench().getDisplay(), 140, 140, 140);
	private static Color okColor = new Color(PlatformUI.getWorkbench().getDisplay(), 0, 255, 0);

	public static Color labelInputColor() {
		return labelInputColor;
	}

	public static Color titreColor() {
		return titreColor;
	}

	public static Color ongletColor() {
		return ongletColor;
	}

	public static Color suColor() {
		return suColor;
	}

	public static Color grise() {
		return grise;
	}

	public static Color blanc() {
		return blanc;
	}

	public static Color extColor() {
		return extColor;
	}

	public static Color pasImportantColor() {
		return pasImportantColor;
	}

	public static Color okColor() {
		return okColor;
	}
}
