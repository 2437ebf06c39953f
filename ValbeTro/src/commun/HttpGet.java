package commun;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

/**
 * Communication HTTP avec le serveur via HttpGetThread.
 * statut HttpGetThread : 0 succès, 1 : pas de réponse (timeout), 3 :
 * authentification expirée
 */
public class HttpGet {

	/**
	 * Public and non-final, so it can be reassigned at run time; the system property
	 * valbetro.url points it at another server.
	 */
	public static String url = System.getProperty("valbetro.url", "https://manager.example/manager_web_service/manager-api.php");

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 * 
	 * @param servlet
	 * @param action
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servlet, String action, boolean popErr) {
		return getArray(servlet, action, null, popErr);
	}

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 * 
	 * @param servlet
	 * @param action
	 * @param popErr      afficher message si erreur / précharge
	 * @param showprogres : afficher la progressbar ou non
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servlet, String action, boolean popErr,
			boolean showprogres) {
		return getArray(servlet, action, null, popErr, showprogres);
	}

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 * 
	 * @param servletName
	 * @param action
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servletName, String action) {

		// Defaults: no param field, error popups and the progress bar both on.
		return getArray(servletName, action, null, true);
	}

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 *
	 * @param servletName
	 * @param action
	 * @param parametre
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servletName, String action, String parametre) {

		return getArray(servletName, action, parametre, true);
	}

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 *
	 * @param servletName
	 * @param action
	 * @param parametre
	 * @param popErr      afficher message si erreur
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servletName, String action, String parametre,
			boolean popErr) {
		return getArray(servletName, action, parametre, popErr, true);
	}

	/**
	 * récupérer depuis la servlet et renvoyer un vecteur de HashMap
	 *
	 * @param servletName
	 * @param action
	 * @param parametre
	 * @param popErr      : afficher message si erreur
	 * @param showprogress
	 * @return un vecteur de HashMap des données
	 */
	public static Vector<HashMap<Integer, String>> getArray(String servletName, String action, String parametre,
			boolean popErr, boolean showprogress) {
		// dataName and dataContent are parallel vectors: the name at each index pairs with the
		// value at the same index, so entries must always be added in pairs and in the same order.
		Vector<String> dataName = new Vector<String>();
		Vector<Object> dataContent = new Vector<Object>();
		dataName.add("login");
		dataContent.add(Configuration.getValue("LOGIN"));
		dataName.add("pass");
		dataContent.add(Configuration.getValue("PASS"));
		dataName.add("droits");
		dataContent.add(Configuration.getValue("droits"));
		dataName.add("svn");
		dataContent.add(Messages.getString("Application.dyn.xml.revision"));
		dataName.add("ip");
		dataContent.add(Configuration.getIpList());
		dataName.add("action");
		dataContent.add(action);
		// When parametre is null the param field is left out entirely rather than sent empty.
		if (parametre != null) {
			dataName.add("param");
			dataContent.add(parametre);
		}

		HttpGetThread thread = HttpGetThread.showProgress("test", servletName, dataName, dataContent,
				HttpGetThread.READCSV, showprogress);
		// Status 0 is success, 1 is a timeout and 3 is expired authentication.
		Integer status = thread.getStatusI();

		// The vector is read before the status is checked, but it is only returned on status 0;
		// every other status returns null.
		Vector<HashMap<Integer, String>> vecteur = thread.getCsvVector();
		if (status == 1) {
			if (popErr) {
				new PopErr(Messages.getString("HttpGet.timeOut"), Messages.getString("HttpGet.timeOutDetail"),
						PopErr.ERR);
			}
			return null;
		}
		if (status == 0) {
			return vecteur;
		}
		// Expired authentication returns null with no popup, whatever popErr says.
		if (status == 3) {
			return null;
		}
		// Any other status, such as 2, gets the generic error popup.
		if (popErr) {
			new PopErr(Messages.getString("HttpGet.erreur"), Messages.getString("HttpGet.erreurDetail"), PopErr.ERR);
		}

		return null;
	}

	/**
	 * récupérer du texte depuis la servlet
	 * 
	 * @param servletName
	 * @param action
	 * @return le texte récupéré ou null, effectue éventuellement une erreur popup
	 */
	public static String getText(String servletName, String action, String parametre) {
		return getText(servletName, action, parametre, true, true);
	}

	/**
	 * récupérer du texte depuis la servlet
	 * 
	 * @param servletName
	 * @param action
	 * @param popErr       : effectuer une erreur popup en cas d'erreur
	 * @param showprogress
	 * @return le texte récupéré ou null, effectue éventuellement une erreur popup
	 */
	public static String getText(String servletName, String action, String parametre, boolean popErr,
			boolean showprogress) {

		// Besides the credentials and the ip list, this request also reports the OS, the Java
		// runtime, the proxy setting, the screen and the scale.
		Vector<String> dataName = new Vector<String>();
		Vector<Object> dataContent = new Vector<Object>();
		dataName.add("login");
		dataContent.add(Configuration.getValue("LOGIN"));
		dataName.add("pass");
		dataContent.add(Configuration.getValue("PASS"));
		dataName.add("droits");
		dataContent.add(Configuration.getValue("droits"));
		dataName.add("svn");
		dataContent.add(Messages.getString("Application.dyn.xml.revision"));
		
		dataName.add("osarch");
		dataContent.add(System.getProperty("os.arch"));
		dataName.add("osname");
		dataContent.add(System.getProperty("os.name"));
		dataName.add("osversion");
		dataContent.add(System.getProperty("os.version"));
		dataName.add("javavendor");
		dataContent.add(System.getProperty("java.vendor"));
		dataName.add("javaversion");
		dataContent.add(System.getProperty("java.version"));
		dataName.add("proxy");
		dataContent.add(Configuration.getValue("proxy"));
		dataName.add("ip");
		dataContent.add(Configuration.getIpList());
		dataName.add("screendpi");
		dataContent.add(String.valueOf(Toolkit.getDefaultToolkit().getScreenResolution()));
		// This reads the default screen's current display mode, so it needs a display;
		// GraphicsEnvironment throws HeadlessException in a headless JVM. A 1920 by 1080 screen is
		// sent as "1920x1080".
		GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int width = gd.getDisplayMode().getWidth();
        int height = gd.getDisplayMode().getHeight();
        dataName.add("screenresolution");
		dataContent.add(width+"x"+height);
		
		dataName.add("scale");
		dataContent.add(NewImage.getScale()+"");
		
		dataName.add("action");
		dataContent.add(action);
		if (parametre != null) {
			dataName.add("param");
			dataContent.add(parametre);
		}

		HttpGetThread thread = HttpGetThread.showProgress("test", servletName, dataName, dataContent,
				HttpGetThread.TEXT, showprogress);
		Integer status = thread.getStatusI();
		String retour = thread.getRetour();

		if (status == 1) {
			if (popErr) {
				new PopErr(Messages.getString("HttpGet.timeOut"), Messages.getString("HttpGet.timeOutDetail"),
						PopErr.ERR);
			}
			return null;
		}
		if (status == 0 && retour != null) {
			return retour;
		}
		// Expired authentication returns null with no popup.
		if (status == 3) {
			return null;
		}

		if (popErr) {
			new PopErr(Messages.getString("HttpGet.erreur"), Messages.getString("HttpGet.erreurDetail"), PopErr.ERR);
		}
		return null;
	}

	/**
	 * envoyer une commande à la servlet
	 * 
	 * @param servlet
	 * @param action
	 * @param parametre
	 * @return le code servlet
	 */
	public static int call(String servlet, String action, String parametre) {
		return call(servlet, action, parametre, true, true);
	}

	/**
	 * envoyer une commande à la servlet
	 *
	 * @param servlet
	 * @param action
	 * @param parametre
	 * @param showsuc   : afficher les messages d'erreur
	 * @return le code servlet
	 */
	public static int call(String servlet, String action, String parametre, boolean showsuc) {
		return call(servlet, action, parametre, showsuc, true);
	}

	/**
	 * envoyer une commande à la servlet
	 * 
	 * @param servlet
	 * @param action
	 * @param parametre
	 * @param showsuc,     afficher les messages d'erreur
	 * @param showprogress afficher la progressbar / précharge
	 * @return le code servlet
	 */
	public static int call(String servlet, String action, String parametre, boolean showsuc, boolean showprogress) {

		Vector<String> dataName = new Vector<String>();
		Vector<Object> dataContent = new Vector<Object>();
		dataName.add("login");
		dataContent.add(Configuration.getValue("LOGIN"));
		dataName.add("pass");
		dataContent.add(Configuration.getValue("PASS"));
		dataName.add("droits");
		dataContent.add(Configuration.getValue("droits"));
		dataName.add("svn");
		dataContent.add(Messages.getString("Application.dyn.xml.revision"));
		dataName.add("ip");
		dataContent.add(Configuration.getIpList());
		dataName.add("action");
		dataContent.add(action);
		if (parametre != null) {
			dataName.add("param");
			dataContent.add(parametre);
		}

		HttpGetThread thread = HttpGetThread.showProgress("test", servlet, dataName, dataContent,
				HttpGetThread.NORMAL, showprogress);
		String retour = thread.getRetour();
		Integer status = thread.getStatusI();
		// Every non-zero status, including 3, is reported with the timeout message and returns 1.
		if (status != 0) {
			if (showsuc) {
				new PopErr(Messages.getString("HttpGet.timeOut"), Messages.getString("HttpGet.timeOutDetail"),
						PopErr.ERR);
			}
			return 1;

		} else {
			// With status 0, an empty body means success and returns 0. Any text in the body is
			// taken as the server's error message, is shown when showsuc is set, and returns 100.
			if (retour.length() == 0) {
				return 0;
			} else {
				if (status == 3) {
					return 100;
				}

				if (showsuc) {
					new PopErr(retour, "", PopErr.ERR);
				}
				return 100;
			}
		}
	}

	/**
	 * télécharger les fichiers de la liste dans le répertoire destination
	 * 
	 * @param servlet
	 * @param action
	 * @param fileListe
	 * @param destination
	 * @return le code d'erreur et effectue un popup erreur si erreur
	 */
	public static int download(String servlet, String action, Vector<String> fileListe, String destination,
			Vector<String> fileListeDestination) {

		String retour = "";
		// One request per file. An empty list sends nothing and returns 0.
		for (int i = 0; i < fileListe.size(); i++) {
			Vector<String> dataName = new Vector<String>();
			Vector<Object> dataContent = new Vector<Object>();
			dataName.add("login");
			dataContent.add(Configuration.getValue("LOGIN"));
			dataName.add("pass");
			dataContent.add(Configuration.getValue("PASS"));
			dataName.add("droits");
			dataContent.add(Configuration.getValue("droits"));
			dataName.add("svn");
			dataContent.add(Messages.getString("Application.dyn.xml.revision"));
			dataName.add("ip");
			dataContent.add(Configuration.getIpList());
			dataName.add("action");
			dataContent.add(action);
			dataName.add("param");
			dataContent.add(fileListe.get(i));
			HttpGetThread thread = HttpGetThread.showProgress("test", servlet, dataName, dataContent,
					HttpGetThread.DOWNLOADFILE);

			Integer status = thread.getStatusI();
			// tmpCallBox is relative to the working directory. It is renamed before the status is
			// checked; a failed move (no file received, or the target refused) returns 3.
			File tmp = new File("tmpCallBox");
			boolean place;
			// permettre fileListe - fileListeDestination différents par translation
			if (fileListeDestination != null) {
				// fileListeDestination is indexed in step with fileListe, so it needs at least as
				// many entries. A separator is inserted between destination and the name.
				place = tmp.renameTo(new File(destination + File.separator + fileListeDestination.get(i)));
			} else {
				// No separator is added here, so destination must end with one: "dl/" + "a.pdf"
				// gives "dl/a.pdf".
				place = tmp.renameTo(new File(destination + fileListe.get(i)));
			}

			// A timeout stops the loop and returns 4; any other non-zero status or a file not
			// placed returns 3. Files already moved stay where they are.
			if (status == 1) {
				new PopErr(Messages.getString("HttpGet.timeOut"), Messages.getString("HttpGet.timeOutDetail"),
						PopErr.ERR);
				return 4;
			}
			if ((status != 0) || (!place)) {
				return 3;
			}
		}

		if (retour.length() == 0) {
			return 0;
		} else {
			new PopErr(retour, "", PopErr.ERR);
			return 100;
		}
	}

	/**
	 * Envoyer un seul fichier à la servlet
	 * 
	 * @param servlet
	 * @param action
	 * @param fileName     nom du fichier à envoyer
	 * @param parametre    paramètre à passer à la servlet avec la commande
	 * @param timeoutAlert true si on veut un message en cas d'absence de réponse de
	 *                     la servlet
	 * @return code d'erreur
	 */
	public static int sendFile(String servlet, String action, String fileName, String parametre, boolean timeoutAlert) {

		return sendFile(servlet, action, fileName, parametre, timeoutAlert, true);

	}

	/**
	 * Envoyer un seul fichier à la servlet
	 * 
	 * @param servlet
	 * @param action
	 * @param fileName     nom du fichier à envoyer
	 * @param parametre    paramètre à passer à la servlet avec la commande
	 * @param timeoutAlert true si on veut un message en cas d'absence de réponse de
	 *                     la servlet
	 * @return code d'erreur
	 */
	public static int sendFile(String servlet, String action, String fileName, String parametre, boolean timeoutAlert,
			boolean showprogres) {
		// The single name is wrapped in a one-element list, so it is sent as the field fichier.
		Vector<String> files = new Vector<String>();
		files.add(fileName);
		return sendFile(servlet, action, files, parametre, timeoutAlert, showprogres);
	}

	/**
	 * Envoyer des fichiers à la servlet
	 * 
	 * @param servlet
	 * @param action
	 * @param files        noms des fichiers à envoyer
	 * @param parametre    paramètre à passer à la servlet avec la commande
	 * @param timeoutAlert true si on veut un message en cas d'absence de réponse de
	 *                     la servlet
	 * @return code d'erreur
	 * 
	 */
	public static int sendFile(String servlet, String action, Vector<String> files, String parametre,
			boolean timeoutAlert, boolean showprogress) {

		Vector<String> dataName = new Vector<String>();
		Vector<Object> dataContent = new Vector<Object>();
		dataName.add("login");
		dataContent.add(Configuration.getValue("LOGIN"));
		dataName.add("pass");
		dataContent.add(Configuration.getValue("PASS"));
		dataName.add("droits");
		dataContent.add(Configuration.getValue("droits"));
		dataName.add("svn");
		dataContent.add(Messages.getString("Application.dyn.xml.revision"));
		dataName.add("ip");
		dataContent.add(Configuration.getIpList());
		dataName.add("action");
		dataContent.add(action);
		if (parametre != null) {
			dataName.add("param");
			dataContent.add(parametre);
		}
		// The first file goes in field fichier, and later ones get their 1-based position as a
		// suffix: three files give fichier, fichier2 and fichier3. The values are File objects,
		// not paths.
		for (int i = 1; i <= files.size(); i++) {
			String suffixe = "";
			if (i > 1) {
				suffixe = String.valueOf(i);
			}
			dataName.add("fichier" + suffixe);
			dataContent.add(new File(files.get(i - 1)));
		}

		HttpGetThread thread = HttpGetThread.showProgress("test", servlet, dataName, dataContent,
				HttpGetThread.NORMAL, showprogress);
		String retour = thread.getRetour();
		Integer status = thread.getStatusI();
		
		// Statuses 1 and 2 (no usable answer) are reported as a timeout and return 1. Otherwise an
		// empty body with status 0 gives 0, and any text or status 3 gives 100.
		if ((status == 1) || (status == 2)) {
			if (timeoutAlert) {
				new PopErr(Messages.getString("HttpGet.timeOut"), Messages.getString("HttpGet.timeOutDetail"),
						PopErr.ERR);
			}
			return 1;
		} else {
			if ((retour.length() == 0) && (status == 0)) {
				return 0;
			} else {
				if (status == 3) {
					return 100;
				}

				// This error text popup is shown regardless of timeoutAlert.
				new PopErr(retour, "", PopErr.ERR);
				return 100;
			}
		}

	}
}
