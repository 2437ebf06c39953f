package commun;

import champs.Champs;
import champs.TextString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import services.Services;

/**
 * Gestion des préférences de l'application
 *
 */
public class Configuration {
	
	/** Chemin du fichier de préférences */
	public static String PROPERTIES_PATH = "valbetro.properties"; //$NON-NLS-1$

	/** La structure de données du fichier de préférences */
	private static Properties properties = null;

	/** Login précédent pour conservation si cancel */
	private static String loginTmp = ""; //$NON-NLS-1$

	/** Pass précédent pour conservation si cancel */
	private static String passTmp = ""; //$NON-NLS-1$

	/** Ip du proxy précédent pour conservation si cancel */
	private static String proxyIpTmp = ""; //$NON-NLS-1$

	/** Port du proxy précédent pour conservation si cancel */
	private static String proxyPortTmp = ""; //$NON-NLS-1$

	/**
	 * Indique si la clé est présente dans les préférences.
	 */
	public static boolean present(String cle) {
		// Unlike getValue, this does not call init, so init must have run first.
		return properties.containsKey(cle);
	}

	/** Enregistre les préférences dans le fichier */
	public static void save() {
		try {
			FileOutputStream out = new FileOutputStream(new File(PROPERTIES_PATH));
			properties.store(out, "AutoSave"); //$NON-NLS-1$
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Initialise les propriétés, et crée le fichier si nécessaire */
	public static void init() {

		// Runs on every init call, and getValue and setValue both call init, so the update marker
		// is deleted on each property access.
		File test = new File(Services.getInstallPath() + File.separatorChar + "update");  //$NON-NLS-1$
		if (test.exists()) {
			test.delete();
		}

		// properties is assigned before the setValue calls below; each of them calls init again,
		// and this non-null check stops that nested call from recursing.
		if (properties == null) {

			properties = new Properties();
			File theFile = new File(PROPERTIES_PATH);

			// Defaults are set before the file is loaded, so values saved in the file override
			// them.
			setValue("connectTimeOut", "6000"); //$NON-NLS-1$ //$NON-NLS-2$
			setValue("readTimeOut", "1000"); //$NON-NLS-1$ //$NON-NLS-2$

			try {
				// sauvegarde préférences de base
				if (!theFile.exists()) {
					// Loops until the credentials are accepted; with quit true, cancelling closes
					// the workbench and exits.
					while (!demandeIdentifiants(null, null, null, null, true))
						;
					save();
				}

				FileInputStream theInputStream = new FileInputStream(
						theFile);
				properties.load(theInputStream);
				theInputStream.close();

				setValue("port", String.valueOf(ServerSocketThinkro.getPort())); //$NON-NLS-1$
				save();

				// test connexion
				
				if (!login(true)) {
					// login(true) falls back to the stored rights when the server gives no answer,
					// so an unreachable server with stored rights does not open the dialog.
					while (!demandeIdentifiants(getValue("LOGIN"), getValue("PASS"), null, null, true)) //$NON-NLS-1$ //$NON-NLS-2$
						;
					save();
				}

				// test update
				Vector<HashMap<Integer, String>> retour = HttpGet.getArray(
						HttpGet.url, "version_manager", null, false); //$NON-NLS-1$
				if (retour == null) {
					// Pas de réponse
				} else {
					// Takes the first run of digits in the revision string: "rev 1234 " gives
					// 1234.
					Pattern p = Pattern.compile("[^\\d]*([0-9]+)[^\\d]*"); //$NON-NLS-1$
					Matcher m = p.matcher(Messages.getString("Application.dyn.xml.revision")); //$NON-NLS-1$
					if (m.find()) {
						try {
							int versionCourante = Integer.parseInt(m.group(1));
							// Row 0 of the answer holds the minimal version in column 0, the
							// deadline date in column 1 and the CLID in column 2.
							int versionMinimale = Integer.parseInt(retour.get(0).get(0));
							if (versionCourante < versionMinimale) {
								// Version minimale obligatoire, date dépassée : quit
								if(new DateLocal().getTime() > new DateLocal(retour.get(0).get(1)).getTime()) {
									PopConfirmation confirm = new PopConfirmation(
											Messages.getString("Configuration.confirmUpdateObli"), null, new Shell(),
											Messages.getString("Configuration.confirmUpdateObliCancel"), Messages.getString("Configuration.confirmUpdateObliOk")); //$NON-NLS-1$ //$NON-NLS-2$
									if (confirm.demander()) {
										updateManager(retour.get(0).get(0), true);
									} else {
										System.exit(0);
									}
								} else {
								// Simple update
									PopConfirmation confirm = new PopConfirmation(
											Messages.getString("Configuration.confirmUpdate"), null, new Shell(),
											Messages.getString("Configuration.confirmUpdateCancel"), Messages.getString("Configuration.confirmUpdateOk")); //$NON-NLS-1$ //$NON-NLS-2$
									if (confirm.demander()) {
										updateManager(retour.get(0).get(0), false);
									}
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}			
					// Stored even when the revision cannot be parsed or no update is needed.
					setValue("CLID", retour.get(0).get(2)); //$NON-NLS-1$
					save();
				}

				// Mac : correction du nom de l'appli dans info.plist
				File plist = new File(PROPERTIES_PATH);
				plist = new File(plist.getAbsolutePath());
				// The plist is looked for two directories up: /a/b/c/valbetro.properties gives
				// /a/b/info.plist.
				plist = new File(plist.getParentFile().getParent() + File.separator + "info.plist"); //$NON-NLS-1$

				if (plist.exists()) {
					String line;
					BufferedReader br = new BufferedReader(new FileReader(plist));
					List<String> lines = new ArrayList<>();
					boolean write = false;
					while ((line = br.readLine()) != null) {
						// The file is rewritten only when some line holds the Eclipse identifier;
						// each line has its first occurrence replaced.
						if (line.matches(".*org.eclipse.eclipse.*")) { //$NON-NLS-1$
							write = true;
						}
						lines.add(line.replaceFirst("org.eclipse.eclipse", "com.thinkrosystem.valbetro")); //$NON-NLS-1$ //$NON-NLS-2$
					}
					br.close();
					if (write) {
						PrintWriter pw = new PrintWriter(plist);
						for (String l : lines) {
							pw.println(l);
						}
						pw.close();
					}
				}
			} catch (IOException ioe) {
				// An IO error ends init quietly; properties stays non-null, so init is not
				// retried.
				ioe.getMessage();
			}
		}
	}

	/**
	 * La liste des adresses IP des interfaces réseau, séparées par
	 * des tirets
	 */
	public static String getIpList() {
		String retour = ""; //$NON-NLS-1$
		Vector<String> listeIp = getIpListArray();
		for (int i = 0; i < listeIp.size(); i++) {
			retour += " - " + listeIp.get(i); //$NON-NLS-1$
		}
		retour = retour.replaceFirst(" - ", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return retour;
	}

	/**
	 * La liste des adresses IP des interfaces réseau, sous forme de
	 * vector
	 */
	public static Vector<String> getIpListArray() {
		InetAddress i;
		Vector<String> retour = new Vector<>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();
				Enumeration<InetAddress> ee = n.getInetAddresses();
				while (ee.hasMoreElements()) {
					i = ee.nextElement();
					// v6
					if (!i.getHostAddress().startsWith("0:0") && !i.getHostAddress().startsWith("fe80")) { //$NON-NLS-1$ //$NON-NLS-2$
						// v4
						if (!i.getHostAddress().startsWith("127") && !i.getHostAddress().startsWith("169.254")) { //$NON-NLS-1$ //$NON-NLS-2$
						retour.add(i.getHostAddress());
						}
					}
				}
			}
		} catch (SocketException e) {
			// Addresses collected before the exception are still returned.
			return retour;
		}
		return retour;
	}

	private static void updateManager(String version, boolean quit) {
		String os = ""; //$NON-NLS-1$
		if (Services.getPlatform() == Services.MACOS) {
			os = "macintel"; //$NON-NLS-1$
		} else if (Services.getPlatform() == Services.LINUX) {
			os = "linux"; //$NON-NLS-1$
		} else if (Services.getPlatform() == Services.WIN32) {
			os = "win32"; //$NON-NLS-1$
		} else {
			new PopErr(Messages.getString("Configuration.ErrOsNonReconnu"), "", PopErr.ERR); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The arch suffix is added even when the OS was not recognised, giving just "-64" or
		// "-32".
		if (System.getProperty("os.arch").endsWith("64")) { //$NON-NLS-1$ //$NON-NLS-2$
			os += "-64"; //$NON-NLS-1$
		} else {
			os += "-32"; //$NON-NLS-1$
		}
		Vector<HashMap<Integer, String>> url = HttpGet.getArray(HttpGet.url,
				"get_update_url", os); //$NON-NLS-1$
		if (url == null) {
			// pas de réponse
		} else {
			String urlString = url.get(0).get(0);
			// The update link is opened with ActionExterne; with quit set the application exits
			// right after the launch.
			new ActionExterne(urlString);
			if (quit) {
				System.exit(0);
			}
		}
	}

	public static boolean login(boolean cache) {
		// LOGIN and PASS are joined with "///" in the param field.
		String retour = HttpGet.getText(HttpGet.url, "login", getValue("LOGIN") + "///" + getValue("PASS")); //$NON-NLS-1$ //$NON-NLS-2$
		if (retour == null) {
			// Pas de réponse
			if (cache) {
				// Without an answer the stored rights are reused with a newline so they match the
				// checks below; with none stored, "null\n" matches nothing and the result is
				// false.
				retour = getValue("droits") + "\n"; //$NON-NLS-1$
			} else {
				return false;
			}
		}
		// The answer must match exactly, trailing newline included.
		if (retour.compareTo("USER\n") == 0) { //$NON-NLS-1$
			setValue("droits", "USER"); //$NON-NLS-1$
		} else if (retour.compareTo("SUSER\n") == 0) { //$NON-NLS-1$
			setValue("droits", "SUSER"); //$NON-NLS-1$
		} else if (retour.compareTo("ADMIN\n") == 0) { //$NON-NLS-1$
			setValue("droits", "ADMIN"); //$NON-NLS-1$
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the dialog is confirmed, any proxy parses and the server accepts the
	 * login; LOGIN and PASS are then set in memory, and the caller saves.
	 */
	public static boolean demandeIdentifiants(String defaultLogin, String defaultPass, String defaultProxyIp, String defaultProxyPort,
			boolean quit) {
		Vector<Champs> champs = new Vector<>();
		TextString login = new TextString(Messages.getString("Configuration.labelLogin"), Messages.getString("Configuration.tooltipLogin"), "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõö÷øùúûüýþÿ*;!@#:=-", 128); //$NON-NLS-1$ //$NON-NLS-2$
		TextString pass = new TextString(Messages.getString("Configuration.labelPasswd"), Messages.getString("Configuration.tooltipPasswd"), "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõö÷øùúûüýþÿ*;!@#:=-", 128, "*"); //$NON-NLS-1$ //$NON-NLS-2$
		TextString proxyIp = new TextString(Messages.getString("Configuration.proxyIpLabel"), Messages.getString("Configuration.proxyIpTooltip"), "0123456789.,", 64); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		TextString proxyPort = new TextString(Messages.getString("Configuration.proxyPortLabel"), Messages.getString("Configuration.proxyPortTooltip"), "0123456789", 64); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// A null default falls back to what was typed in the previous attempt, so a retry keeps
		// the user's input.
		if (defaultLogin != null) {
			login.setValeur(defaultLogin);
		} else {
			login.setValeur(loginTmp);
		}
		
		if (defaultPass != null) {
			pass.setValeur(defaultPass);
		} else {
			pass.setValeur(passTmp);
		}
		
		if (defaultProxyIp != null) {
			proxyIp.setValeur(defaultProxyIp);
		} else {
			proxyIp.setValeur(proxyIpTmp);
		}
		
		if (defaultProxyPort != null) {
			proxyPort.setValeur(defaultProxyPort);
		} else {
			proxyPort.setValeur(proxyPortTmp);
		}
		
		champs.add(login);
		champs.add(pass);
		Vector<Champs> champsOptions = new Vector<>();
		champsOptions.add(proxyIp);
		champsOptions.add(proxyPort);
		
		// Champs obligatoires : login et pass
		Vector<Boolean> listeObli = new Vector<>();
		listeObli.add(true);
		listeObli.add(true);
		listeObli.add(false);
		listeObli.add(false);
		
		PopForm pop = new PopForm(
				PlatformUI.getWorkbench()
						.getDisplay().getActiveShell(), champs,
				Messages.getString("Configuration.popLoginTitre"), Messages.getString("Configuration.popLoginSousTitre"), //$NON-NLS-1$ //$NON-NLS-2$
				Messages.getString("Configuration.popLoginBoutonOk"), Messages.getString("Configuration.popLoginBoutonCancel"), //$NON-NLS-1$ //$NON-NLS-2$
				"iconesPop/login", listeObli); //$NON-NLS-1$
		
		pop.addChampsOptions(champsOptions);
		
		if (pop.open() == PopForm.OK) {
			// Kept before any test so a failed attempt refills the form.
			loginTmp = login.getValeurString();
			passTmp = pass.getValeurString();
			proxyIpTmp = proxyIp.getValeurString();
			proxyPortTmp = proxyPort.getValeurString();
			
			// Tester connexion proxy
			if (proxyIp.getValeurString().length() > 0 && proxyPort.getValeurString().length() > 0) {
				String proxyString = "proxy://" + proxyIp.getValeurString() + ":" + proxyPort.getValeurString() + "/";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				
				HashMap<String,String> proxyH = mDns.parseProxyString(proxyString);
				
				if(proxyH == null) {
					new PopErr(Messages.getString("Configuration.errProxyForce"), proxyString); //$NON-NLS-1$
					return false;
				} else {
					// Stored before the login test and kept even if that login fails.
					setValue("proxy", proxyString);
				}
			} else {
				setValue("proxy", "AUTO");
			}
			
			// Tester si connexion OK
			String retour = HttpGet.getText(HttpGet.url, "login", login.getValeurString() + "///" + pass.getValeurString()); //$NON-NLS-1$ //$NON-NLS-2$
			if (retour == null) {
				return false;
			} else if (retour.compareTo("USER\n") == 0) { //$NON-NLS-1$
				setValue("droits", "USER"); //$NON-NLS-1$
			} else if (retour.compareTo("SUSER\n") == 0) { //$NON-NLS-1$
				setValue("droits", "SUSER"); //$NON-NLS-1$
			} else if (retour.compareTo("ADMIN\n") == 0) { //$NON-NLS-1$
				setValue("droits", "ADMIN"); //$NON-NLS-1$
			} else {
				new PopErr(Messages.getString("Configuration.errLogin"), ""); //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			}
			
			setValue("LOGIN", login.getValeurString()); //$NON-NLS-1$
			setValue("PASS", pass.getValeurString()); //$NON-NLS-1$

			return true;
		} else {
			if (quit) {
				PlatformUI.getWorkbench().close();
				System.exit(0);
			}
			return false;
		}
	}

	/**
	 * Retourne la valeur associée à la clé.
	 * 
	 * @return Valeur associée à la propriété demandée
	 */
	public static String getValue(String cle) {
		init();
		return properties.getProperty(cle);
	}

	/**
	 * Retourne la valeur associée à la clé, sans initialiser d'abord la conf en entier.
	 * 
	 * @return Valeur associée à la propriété demandée ou null en cas de problème
	 */
	public static String getValueQuick(String cle) {
		// Reads the file on every call and ignores the in-memory properties, so unsaved setValue
		// changes are not seen.
		try {
			Properties properties = new Properties();
			File theFile = new File(PROPERTIES_PATH);
			FileInputStream theInputStream = new FileInputStream(
					theFile);
			properties.load(theInputStream);
			theInputStream.close();
			return properties.getProperty(cle);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Retourne la liste des valeurs associées à la clé.
	 * 
	 * @return Valeurs associées à la propriété demandée
	 */
	public static String[] getValues(String cle) {
		init();
		// Semicolon-separated: "a;b" gives {"a", "b"}.
		return properties.getProperty(cle).split(";"); //$NON-NLS-1$
	}

	/**
	 * Ajoute ou modifie une propriété.
	 * 
	 * @param cle
	 *            Nom de la propriété
	 * @param valeur
	 *            Nouvelle valeur associée à la propriété
	 * @throws NullPointerException
	 *             Si clé ou valeur NULL
	 */
	public static void setValue(String cle, String valeur) {
		// Changes stay in memory until save is called.
		init();
		properties.setProperty(cle, valeur);
	}

}
