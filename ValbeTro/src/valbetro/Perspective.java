/*
 * Builds a fixed layout with the editor area hidden: a client view on top, the services view, and
 * in installer mode an installer view below.
 */
package valbetro;

import java.util.Vector;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

import services.Service;
import services.Services;
import services.ServicesInstallateur;

public class Perspective implements IPerspectiveFactory{

	public void createInitialLayout(IPageLayout layout) {
		Vector<Service> liste = Services.getListeServices();

		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);

		//Calcul du ratio vueClient / Services en fonction du nombre de service à afficher
		//1er cas: liste service > hauteur utile -> scrollbar
		//On force le ratio à 1.5.
		float hauteurUtile=215;
		float hauteurUtileInstallateur=500;
		// Each service counts for 56 units out of 215, capped at 1.5. Three services give 168/215
		// ≈ 0.78, and six give 1.56, capped to 1.5.
		float ratioServices= (float) Math.min(liste.size()* 56/hauteurUtile ,1.5);
		float coeff=1;
		// Shrinks the fractions for the taller installer window: 215/500 = 0.43.
		if (ServicesInstallateur.isInstallateur()) coeff=hauteurUtile/hauteurUtileInstallateur;

		layout.addStandaloneView("ValbeTro.vueClient", false, IPageLayout.TOP, 0.2f*coeff, editorArea);

		if (ServicesInstallateur.isInstallateur()) {
			layout.addStandaloneView("ValbeTro.view", false, IPageLayout.TOP, ratioServices*coeff, editorArea);
			layout.addStandaloneView("ValbeTro.viewInstallateur", false, IPageLayout.BOTTOM, 1 - ratioServices*coeff - 0.2f*coeff, editorArea);
		} else {
			layout.addStandaloneView("ValbeTro.view", false, IPageLayout.TOP, 0.8f*coeff, editorArea);
		}

	}

}
