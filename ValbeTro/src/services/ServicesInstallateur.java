package services;

import commun.HttpGet;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Same lazy loading as Services but without a cache fallback; if the server cannot be reached the
 * list stays empty for the rest of the run.
 */
public class ServicesInstallateur {

	private static Vector<Service> listeServices = null;

	/** Vrai quand le serveur a répondu à la demande de la liste */
	private static boolean reponduServeur = false;

	/**
	 * accès à la liste des services
	 */
	private static void getServices() {
		if (listeServices == null) {
			listeServices = new Vector<Service>();
			Vector<HashMap<Integer, String>> liste = HttpGet.getArray(HttpGet.url, "liste_service_installateur", null,
					false);
			if (liste != null) {
				reponduServeur = true;
				for (int i = 0; i < liste.size(); i++) {
					listeServices.add(new Service(liste.get(i).get(0), liste.get(i).get(1), liste.get(i).get(2),
							liste.get(i).get(3), liste.get(i).get(4), liste.get(i).get(5), liste.get(i).get(6),
							liste.get(i).get(7), liste.get(i).get(8), liste.get(i).get(9)));
				}
				
			}
		}
	}

	/**
	 * permet de savoir si une personne est un installateur
	 */
	public static boolean isInstallateur() {

		Properties cacheProperties = new Properties();

		try (FileInputStream in = new FileInputStream("valbetro-cache.properties")) {
			cacheProperties.load(in);

			// A stored "0" or "1" is final and skips the server; any other value or a missing file
			// leads to a fresh query.
			if (cacheProperties.getProperty("installateur") != null) {

				if (cacheProperties.getProperty("installateur").compareTo("0") == 0)
					return false;
				else if (cacheProperties.getProperty("installateur").compareTo("1") == 0)
					return true;

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		boolean retour = false;

		// A user counts as an installer when the server returns at least one installer service,
		// and the result is stored so later calls read it from the cache; without an answer from
		// the server nothing is stored.
		if (getListeServices() != null && getListeServices().size() > 0) {

			cacheProperties.setProperty("installateur", "1");
			retour = true;

		} else if (reponduServeur) {

			cacheProperties.setProperty("installateur", "0");

		}

		// The properties loaded above are written back, so the service cache written by
		// Services is kept alongside "installateur".
		try (FileOutputStream out = new FileOutputStream("valbetro-cache.properties")) {
			cacheProperties.store(out, "AutoSave");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return retour;

	}

	/**
	 * accès à la liste des services
	 */
	public static Vector<Service> getListeServices() {
		getServices();
		return listeServices;
	}

}
