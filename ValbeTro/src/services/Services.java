/*
 * Gives the service list and some platform helpers. On the first call to `getListeServices`, the
 * list is loaded from the server's "liste_service" answer and written to
 * "valbetro-cache.properties". When the server gives no list, it is rebuilt from that file
 * instead. Platform detection from `os.name` drives both the platform name and the install path
 * computation.
 */
package services;

import commun.HttpGet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class Services {

	public static int WIN32 = 1;
	public static int MACOS = 2;
	public static int LINUX = 3;

	/**
	 * Stays null until the first `getServices`, which always leaves a vector, possibly empty, so
	 * loading is never tried again.
	 */
	private static Vector<Service> listeServices = null;

	/**
	 * accès à la liste des services
	 */
	private static void getServices() {
		if (listeServices == null) {
			listeServices = new Vector<Service>();
			Vector<HashMap<Integer, String>> liste = HttpGet.getArray(HttpGet.url, "liste_service", false, false);
			if (liste != null) {
				String cacheKeys = "";
				Properties cacheProperties = new Properties();

				for (int i = 0; i < liste.size(); i++) {
					// Each row supplies columns 0 to 9 to the `Service` constructor in order.
					listeServices.add(new Service(liste.get(i).get(0), liste.get(i).get(1), liste.get(i).get(2),
							liste.get(i).get(3), liste.get(i).get(4), liste.get(i).get(5), liste.get(i).get(6),
							liste.get(i).get(7), liste.get(i).get(8), liste.get(i).get(9)));

					// A service is keyed by columns 0 and 1 joined by "_". The keys are collected
					// in "liste" as for example "a_b;c_d;", and each key prefixes its own
					// properties. Columns 3 and 4 are not cached.
					cacheKeys += liste.get(i).get(0) + "_" + liste.get(i).get(1) + ";";
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_name",
							liste.get(i).get(2));
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_champ1",
							liste.get(i).get(5));
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_champ2",
							liste.get(i).get(6));
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_champ3",
							liste.get(i).get(7));
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_wan",
							liste.get(i).get(8));
					cacheProperties.setProperty(liste.get(i).get(0) + "_" + liste.get(i).get(1) + "_wanPort",
							liste.get(i).get(9));
				}

				// The index of keys is what the fallback branch reads back.
				cacheProperties.setProperty("liste", cacheKeys);

				try (FileOutputStream out = new FileOutputStream("valbetro-cache.properties")) {
					cacheProperties.store(out, "AutoSave");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			} else {
				Properties cacheProperties = new Properties();
								
				try (FileInputStream in = new FileInputStream("valbetro-cache.properties")) {
					cacheProperties.load(in);
					
					//Loop through properties file ; une liste absente ou vide ne donne aucun service
					String[] cacheKeys = cacheProperties.getProperty("liste", "").split(";");
					
					// The loop stops at the first empty key, so an empty list adds no service.
					for(int i = 0; i < cacheKeys.length && cacheKeys[i].length() > 0; i++) {
						String[] key = cacheKeys[i].split("_");
						
						//traitement des parametres optionnels
						String champ1 = "";
						// A missing optional field becomes "" rather than null.
						if(cacheProperties.getProperty(cacheKeys[i] + "_champ1") != null) {
							champ1 = cacheProperties.getProperty(cacheKeys[i] + "_champ1");
						}
						
						String champ2 = "";
						if(cacheProperties.getProperty(cacheKeys[i] + "_champ2") != null) {
							champ2 = cacheProperties.getProperty(cacheKeys[i] + "_champ2");
						}
						
						String champ3 = "";
						if(cacheProperties.getProperty(cacheKeys[i] + "_champ3") != null) {
							champ3 = cacheProperties.getProperty(cacheKeys[i] + "_champ3");
						}
						
						String wan = "";
						if(cacheProperties.getProperty(cacheKeys[i] + "_wan") != null) {
							wan = cacheProperties.getProperty(cacheKeys[i] + "_wan");
						}

						String wanPort = "";
						if(cacheProperties.getProperty(cacheKeys[i] + "_wanPort") != null) {
							wanPort = cacheProperties.getProperty(cacheKeys[i] + "_wanPort");
						}
						
						
						// Columns 3 and 4 were never cached, so services rebuilt from the cache
						// get null there.
						listeServices.add(new Service(key[0], 
								key[1], 
								cacheProperties.getProperty(cacheKeys[i] + "_name"), 
								null, 
								null, 
								champ1, 
								champ2, 
								champ3,
								wan,
								wanPort));
					}					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}
	}

	/**
	 * Children are deleted first, recursing into subfolders, because `File.delete` removes only
	 * empty directories. The result is that of deleting `path` itself, and a missing path counts
	 * as success.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
			return (path.delete());
		}
		return true;
	}

	/**
	 * accès à la liste des services
	 */
	public static Vector<Service> getListeServices() {
		getServices();
		return listeServices;
	}

	/**
	 * quel plateforme est-on
	 */
	public static int getPlatform() {
		// The OS is matched by substrings of `os.name`, and 0 is returned when none matches.
		String os = System.getProperty("os.name");

		if (os.indexOf("Mac OS X") != -1) {
			return MACOS;
		}
		if (os.indexOf("Win") != -1) {
			return WIN32;
		}
		if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0) {
			return LINUX;
		}

		return 0;
	}

	/**
	 * récupère le répertoire d'installation de l'application
	 */
	public static String getInstallPath() {
		return getInstallPath(false);
	}

	/**
	 * récupère le répertoire d'installation de l'application
	 */
	public static String getInstallPath(boolean includeValbeTroRep) {
		// Resolving the relative name "detection" against the working directory makes its parent
		// the working directory. Example with working directory /a/b/c/d/e and
		// `includeValbeTroRep` false: `file` becomes /a/b/c/d/e, so Windows and Linux give
		// /a/b/c/d, and macOS, going up four levels, gives /a.
		File file = new File("detection");
		file = new File(file.getAbsolutePath());

		if (!includeValbeTroRep)
			file = new File(file.getParentFile().getAbsolutePath());

		if (Services.getPlatform() == Services.MACOS) {
			return file.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
		}
		if (Services.getPlatform() == Services.WIN32) {
			return file.getParentFile().getAbsolutePath();
		}
		if (Services.getPlatform() == Services.LINUX) {
			return file.getParentFile().getAbsolutePath();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Maps the detected platform to its name, with "" for an unknown one.
	 */
	public static String getPlateforme() {
		if (getPlatform() == Services.MACOS) {
			return "macintel";
		}
		if (getPlatform() == Services.WIN32) {
			return "win32";
		}
		if (getPlatform() == Services.LINUX) {
			return "linux";
		}
		return "";
	}
}
