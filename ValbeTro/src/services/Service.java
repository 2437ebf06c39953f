/*
 * Represents one installable service, keyed by a type string and a numeric id, and drives its
 * whole lifecycle: choosing icons, downloading and unpacking its zip, checking the installed
 * version, writing a manager.properties file and starting the program on each platform. launch is
 * the main path. It refreshes the version from the server and asks the user, through confirmation
 * dialogs, whether to install or update. It then calls getLatest for the download, builds the
 * properties and spawns the process. getRepInstall gives the directory shared by isInstalled,
 * upToDate, getLatest and every launch branch, and Configuration keeps per-service keys such as
 * the recorded version and the boot-start flag.
 */
package services;

import commun.Configuration;
import commun.DateLocal;
import commun.HttpGet;
import commun.Messages;
import commun.NewImage;
import commun.PopConfirmation;
import commun.PopErr;
import commun.UnZip;
import commun.mDns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Gestion d'un service et de son executable
 */

public class Service {
	
	/**
	 * Selects the icons, the zip name, the executable names and the kill targets; it is compared
	 * with compareTo everywhere, so it must not be null.
	 */
	private String type = null;
	
	/**
	 * Parsed from text in the constructor; together with type it forms the install directory and
	 * Configuration keys such as type-id-svn and start-type-id.
	 */
	private int id = 0;
	
	private String name = null;
	
	/**
	 * Version reported by the server; null means unknown, in which case upToDate reports true and
	 * getLatest tries to fetch it first.
	 */
	private String versionCourante = null;
	
	/**
	 * Update deadline; when launch finds it at or before the current time, the update prompt
	 * becomes the mandatory one.
	 */
	private DateLocal dateLimiteMaj = null;
	
	/**
	 * For the custom type, the base URL for both image and zip downloads; always written as CHAMP1
	 * when non-null.
	 */
	private String champ1 = "";
	
	/**
	 * For the custom type, the name of the .app bundle and of the .exe to start; also written as
	 * CHAMP2.
	 */
	private String champ2 = "";
	
	/**
	 * Only used as the CHAMP3 entry of manager.properties.
	 */
	private String champ3 = "";
	
	/**
	 * Written as WAN, and wanPort as WANPORT, only when non-null; the empty-string defaults are
	 * still written.
	 */
	private String wan = "";
	
	private String wanPort = "";
	
	/**
	 * id goes through Integer.parseInt, so a non-numeric id throws NumberFormatException here;
	 * dateLimite is handed as-is to DateLocal.
	 */
	public Service(String type, String id, String name, String version, String dateLimite, String champ1, String champ2, String champ3, String wan, String wanPort) {
		this.type = type;
		this.id = Integer.parseInt(id);
		this.name = name;
		this.versionCourante = version;
		this.dateLimiteMaj = new DateLocal(dateLimite);
		this.champ1 = champ1;
		this.champ2 = champ2;
		this.champ3 = champ3;
		this.wan = wan;
		this.wanPort = wanPort;
	}
	

	/**
	 * Small icon per type; the custom type first tries its cached or downloaded logo.png, and any
	 * failure or unknown type gets the generic unknown icon.
	 */
	public Image getIcone() {
		if(type.compareTo("callbox")==0) {
			return NewImage.Get("iconesServices/callbox");
		} else if(type.compareTo("thinkrobusiness")==0) {
			return NewImage.Get("iconesServices/thinkrobusiness");
		} else if(type.compareTo("custom")==0) {
			Image retour = getCustomImage("logo.png");
			if(retour != null) {
				return retour;
			}
			return NewImage.Get("iconesServices/inconnu");
		} else {
			return NewImage.Get("iconesServices/inconnu");
		}
	}
	
	/**
	 * The big variant depends on isBootStart, e.g. type callbox with start-callbox-<id> set to 1
	 * gets callbox-big-bootstart.
	 */
	public Image getIconeBig() {
		if(type.compareTo("callbox")==0) {
			if(isBootStart()) {
				return NewImage.Get("iconesServices/callbox-big-bootstart");
			} else {
				return NewImage.Get("iconesServices/callbox-big");
			} 
			
		} else if(type.compareTo("thinkrobusiness")==0) {
			if(isBootStart()) {
				return NewImage.Get("iconesServices/thinkrobusiness-big-bootstart");
			} else {
				return NewImage.Get("iconesServices/thinkrobusiness-big");
			}
		} else if(type.compareTo("custom")==0) {
			// A custom service with boot start asks only for logo-big-bootstart.png; if that fails
			// it falls back to the unknown icon, not to logo-big.png.
			if(isBootStart()) {
				Image retour = getCustomImage("logo-big-bootstart.png");
				if(retour != null) {
					return retour;
				}
			} else {
				Image retour = getCustomImage("logo-big.png");
				if(retour != null) {
					return retour;
				}
			}
			
			return NewImage.Get("iconesServices/inconnu");
		} else {
			return NewImage.Get("iconesServices/inconnu");
		}
	}
	
	/**
	 * Caches images as custom/<id>-<name>, e.g. id 7 and logo.png give custom/7-logo.png. When
	 * missing, the file is requested by bare name from champ1 with get_image, where a return of 0
	 * means success. It is then moved from the working directory into the cache so later calls
	 * read it locally. Returns null on a nonzero download result.
	 */
	private Image getCustomImage(String name) {
		File logo = new File("custom/"+id+"-"+name);
		if(logo.exists()){
			return new Image(PlatformUI.getWorkbench().getDisplay(), logo.getAbsolutePath());
		} else {
			Vector<String> fileListe = new Vector<String>();
			fileListe.add(name);
			int retour = HttpGet.download(champ1, "get_image", fileListe, "", null);
			if(retour == 0){
				// The custom directory must exist before renameTo can move the downloaded file
				// into it.
				File repCustom = new File("custom");
				if(!repCustom.exists()){
					repCustom.mkdir();
				}
				File logoTmp = new File(name);
				logoTmp.renameTo(logo);
				return new Image(PlatformUI.getWorkbench().getDisplay(), logo.getAbsolutePath());
			}
		}
		return null;
	}
	
	/**
	 * Runs install, update prompts, properties writing and process start in that order; an early
	 * return at any prompt or failed download means nothing is started.
	 */
	public void launch() {	
		//On recuperer la version courante en temps reel si possible
		Vector<HashMap<Integer,String>> liste = HttpGet.getArray(HttpGet.url, "version_service", type+"///"+id, true);		
		// Row 0 holds the version in column 0 and the deadline in column 1; a null result keeps
		// the values given to the constructor.
		if(liste != null) {
			versionCourante = liste.get(0).get(0);
			dateLimiteMaj = new DateLocal(liste.get(0).get(1));
		}
		
		//Une fenetre invisible sera le parent des dialogues
		Shell shell = new Shell(SWT.ON_TOP);
		// All four activation calls push the invisible parent shell forward so that the dialogs
		// built on it appear on top with focus.
		shell.setActive();
		shell.setFocus();
		shell.forceActive();
		shell.forceFocus();
		
		//Installation
		if(!isInstalled()){
			//Confirmation
			PopConfirmation confirm = new PopConfirmation(Messages.getString("Service.confirmInstaller1")+name+Messages.getString("Service.confirmInstaller2"), null, shell, Messages.getString("Service.confirmInstallerCancel"), Messages.getString("Service.confirmInstallerOk"));
			// Declining the install returns before any file is written or process started.
			if(!confirm.demander()) {
				return;
			}
			//Installer
			if(!getLatest()) {
				return;
			}
		}
		
		//On verifie si une mise a jour est disponible
		if(versionCourante != null) {
			// The update check is skipped when the server version is unknown.
			if(!upToDate()){
				
				//MAJ obligatoire  et expiree
				if(dateLimiteMaj != null && dateLimiteMaj.getTime() <= new DateLocal().getTime()) {
					//Confirmation
					PopConfirmation confirm = new PopConfirmation(Messages.getString("Service.confirmUpdateObli1")+name+Messages.getString("Service.confirmUpdateObli2"), null, shell, Messages.getString("Service.confirmUpdateObliCancel"), Messages.getString("Service.confirmUpdateObliOk"));
					// Refusing a mandatory, expired update aborts the launch entirely, unlike the
					// optional branch below.
					if(!confirm.demander()) {
						return;
					}
					//Mettre a jour
					if(!getLatest()) {
						return;
					}
					
				} else {
					//MAJ optionnelle ou non expiree
					//Confirmation
					PopConfirmation confirm = new PopConfirmation(Messages.getString("Service.confirmUpdate1")+name+Messages.getString("Service.confirmUpdate2"), null, shell, Messages.getString("Service.confirmUpdateCancel"), Messages.getString("Service.confirmUpdateOk"));
					// Refusing an optional update falls through and starts the installed version;
					// only a failed download aborts.
					if(confirm.demander()) {						
						//Mettre a jour
						if(!getLatest()) {
							return;
						}
					} 
				}
			}
		}
		
		//Preparation du manager.properties
		Properties managerProperties = new Properties();
		// The properties are rebuilt on each launch, with credentials taken from Configuration and
		// the name and optional fields from this object.
		managerProperties.setProperty("LOGIN", Configuration.getValue("LOGIN"));
		managerProperties.setProperty("PASS", Configuration.getValue("PASS"));
		managerProperties.setProperty("NOM", name);
		if(champ1 != null) {
			managerProperties.setProperty("CHAMP1", champ1);
		}
		if(champ2 != null) {
			managerProperties.setProperty("CHAMP2", champ2);
		}
		if(champ3 != null) {
			managerProperties.setProperty("CHAMP3", champ3);
		}
		//WAN
		if(wan != null) {
			managerProperties.setProperty("WAN", wan);
		}
		//WAN PORT
		if(wanPort != null) {
			managerProperties.setProperty("WANPORT", wanPort);
		}
		
		//Proxy
		if(Configuration.getValue("proxy") != null) {
			HashMap<String, String> proxyH = mDns.parseProxyString(Configuration.getValue("proxy"));
			if(proxyH != null) {
				managerProperties.setProperty("proxy", "proxy://"+proxyH.get("ip")+":"+proxyH.get("port")+"/");
				managerProperties.setProperty("proxytype", "MANUAL");
			} else {
				if(Configuration.getValue("proxy").compareTo("NO")==0) {
					managerProperties.setProperty("proxy", Configuration.getValue("proxy"));
					managerProperties.setProperty("proxytype", "MANUAL");
				} else {
					proxyH = mDns.parseProxyString(mDns.discoverSipProxy());
					if(proxyH != null) {
						managerProperties.setProperty("proxy", "proxy://"+proxyH.get("ip")+":"+proxyH.get("port")+"/");
						managerProperties.setProperty("proxytype", "AUTO");
					}
				}
			}
		}
		
		// On macOS the properties file goes inside the bundle's Contents/MacOS folder, and the
		// execute bit is set on the binary before each start.
		if(Services.getPlatform() == Services.MACOS){
			//Execution
			try {
				if(type.compareTo("callbox")==0) {
					File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox.app/Contents/MacOS/manager.properties");
					FileOutputStream out = new FileOutputStream(managerPropertiesFile);
					managerProperties.store(out, "Wrote by ValbeTro");
					out.close();
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox.app/Contents/MacOS/CallBox"});
					// outWindows drains the child's output here too, despite its name.
					outWindows(Runtime.getRuntime().exec(new String[]{""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox.app"+File.separatorChar+"Contents"+File.separatorChar+"MacOS"+File.separatorChar+"CallBox", "-vm", "../../../../../ValbeTro/jre/bin"}));
				} else if(type.compareTo("thinkrobusiness")==0) {
					File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness.app/Contents/MacOS/manager.properties");
					FileOutputStream out = new FileOutputStream(managerPropertiesFile);
					managerProperties.store(out, "Wrote by ValbeTro");
					out.close();
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness.app/Contents/MacOS/ThinkroBusiness"});
					outWindows(Runtime.getRuntime().exec(new String[]{""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness.app"+File.separatorChar+"Contents"+File.separatorChar+"MacOS"+File.separatorChar+"ThinkroBusiness", "-vm", "../../../../../ValbeTro/jre/bin"}));
				} else if(type.compareTo("teamviewer")==0) {
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"TeamViewerQS.app/Contents/MacOS/TeamViewerQS"});
					// For these bundle types no manager.properties is written; open -a starts the
					// bundle and its output is not drained.
					Runtime.getRuntime().exec(new String[]{"open", "-a", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"TeamViewerQS.app"});
					
				} else if(type.compareTo("thinkrosupport")==0) {					
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroRemoteSupport.app/Contents/MacOS/AnyDesk"});
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroRemoteSupport.app/Contents/MacOS/TeamViewerQS"});
					//Le joker est developpe par le shell, le dossier est passe en parametre du script
					Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "chmod +x \"$1\"/*", "sh", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroRemoteSupport.app/Contents/MacOS"});
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroRemoteSupport.app/Contents/MacOS/ThinkroRemoteSupport"});
					Runtime.getRuntime().exec(new String[]{"open", "-a", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroRemoteSupport.app"});	
												
				} else if(type.compareTo("custom")==0) {
					// Custom bundles are named by champ2 and get the execute bit on their SAM
					// binary; the -vm arguments are passed after the bundle path to open.
					File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+champ2+".app/Contents/MacOS/manager.properties");
					FileOutputStream out = new FileOutputStream(managerPropertiesFile);
					managerProperties.store(out, "Wrote by ValbeTro");
					out.close();
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+champ2+".app/Contents/MacOS/SAM"});
					Runtime.getRuntime().exec(new String[]{"open", "-a", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+champ2+".app"+File.separatorChar+"Contents"+File.separatorChar+"MacOS"+File.separatorChar+champ2, "-vm", "../../../../../ValbeTro/jre/bin"});
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if(Services.getPlatform() == Services.LINUX){
			try {
				if(type.compareTo("callbox")==0) {
					File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"manager.properties");
					FileOutputStream out = new FileOutputStream(managerPropertiesFile);
					managerProperties.store(out, "Wrote by ValbeTro");
					out.close();
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox"}).waitFor();
					outWindows(Runtime.getRuntime().exec(new String[]{""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox"}));
				} else if(type.compareTo("thinkrobusiness")==0) {
					File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"manager.properties");
					FileOutputStream out = new FileOutputStream(managerPropertiesFile);
					managerProperties.store(out, "Wrote by ValbeTro");
					out.close();
					Runtime.getRuntime().exec(new String[]{"chmod", "+x", ""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness"}).waitFor();
					outWindows(Runtime.getRuntime().exec(new String[]{""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness"}));
				} 
				
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
			}
		} else if(Services.getPlatform() == Services.WIN32){
			// On Windows manager.properties is written for every type before dispatching on it.
			try {
				File managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"manager.properties");
				FileOutputStream out = new FileOutputStream(managerPropertiesFile);
				managerProperties.store(out, "Wrote by ValbeTro");
				out.close();
				if(type.compareTo("callbox")==0) {
					launchWindows("CallBox.exe");
				} else if(type.compareTo("thinkrobusiness")==0) {
					launchWindows("ThinkroBusiness.exe");
				} else if(type.compareTo("teamviewer")==0 || type.compareTo("thinkrosupport")==0) {
					//Proxy ?
					if(System.getProperty("http.proxyHost") != null) {
						// Registry proxy entries (Proxy_Type 2 and Proxy_IP host:port) are written
						// under three keys from the JVM's http.proxyHost and http.proxyPort, not
						// from the properties built above.
						outWindows(Runtime.getRuntime().exec("reg add HKEY_CURRENT_USER\\SOFTWARE\\TeamViewer\\MachineFallback /v Proxy_Type /t REG_DWORD /d 2 /f "));
						outWindows(Runtime.getRuntime().exec("reg add HKEY_CURRENT_USER\\SOFTWARE\\TeamViewer\\MachineFallback /v Proxy_IP /t REG_SZ /d "+System.getProperty("http.proxyHost")+":"+System.getProperty("http.proxyPort")+" /f "));
						outWindows(Runtime.getRuntime().exec("reg add HKEY_CURRENT_USER\\SOFTWARE\\TeamViewer /v Proxy_Type /t REG_DWORD /d 2 /f "));
						outWindows(Runtime.getRuntime().exec("reg add HKEY_CURRENT_USER\\SOFTWARE\\TeamViewer /v Proxy_IP /t REG_SZ /d "+System.getProperty("http.proxyHost")+":"+System.getProperty("http.proxyPort")+" /f "));
						outWindows(Runtime.getRuntime().exec("reg add HKEY_LOCAL_MACHINE\\SOFTWARE\\TeamViewer /v Proxy_Type /t REG_DWORD /d 2 /f "));
						outWindows(Runtime.getRuntime().exec("reg add HKEY_LOCAL_MACHINE\\SOFTWARE\\TeamViewer /v Proxy_IP /t REG_SZ /d "+System.getProperty("http.proxyHost")+":"+System.getProperty("http.proxyPort")+" /f "));
					}
					
					if(type.compareTo("teamviewer")==0) {
						launchWindows("TeamViewerQS.exe");
					} else {
						launchWindows("ThinkroRemoteSupport.exe");
					}
			    	
				} else if(type.compareTo("custom")==0) {
					// Custom services start the executable named by champ2 plus .exe.
					launchWindows(champ2+".exe");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Downloads again whatever getLatest returns, pauses one second swallowing any interruption,
	 * then runs the full launch, which repeats the install and version checks.
	 */
	public void reinstaller(){
		getLatest();
		try {Thread.sleep(1000);} catch(Exception e) {}
		launch();
	}
	
	/**
	 * After login succeeds, deletes the type's own settings file (callbox.properties or
	 * thinkro.properties, not manager.properties) and relaunches; other types delete nothing.
	 */
	public void reinitialiser() {
		//Authentification si besoin
		if(!Configuration.login(false)) {
			return;
		}
		
		//Suppression du fichier de paramètres
		if(Services.getPlatform() == Services.MACOS){		
			if(type.compareTo("callbox")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox.app/Contents/MacOS/callbox.properties").delete();
			} else if(type.compareTo("thinkrobusiness")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness.app/Contents/MacOS/thinkro.properties").delete();
			} 
		} else if(Services.getPlatform() == Services.LINUX){		
			if(type.compareTo("callbox")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"callbox.properties").delete();
			} else if(type.compareTo("thinkrobusiness")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"thinkro.properties").delete();
			} 
		} else if(Services.getPlatform() == Services.WIN32){
			if(type.compareTo("callbox")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"callbox.properties").delete();
			} else if(type.compareTo("thinkrobusiness")==0) {
				new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"thinkro.properties").delete();
			} 
		}
		
		launch();
	}
	
	/**
	 * Needs a successful login, then downloads the zip for the current version. It records that
	 * version, stops any running copy, deletes the install directory unless CLID is 321, and
	 * unzips. Returns false on any failure, after an error dialog for download or delete failures.
	 */
	private boolean getLatest() {
		if(!Configuration.login(false)) {
			return false;
		}
		
		//On recuperer la version courante en temps reel si possible
		if(versionCourante == null) {
			// Same request as in launch but without the extra true argument.
			Vector<HashMap<Integer,String>> liste = HttpGet.getArray(HttpGet.url, "version_service", type+"///"+id);
			if(liste != null) {
				versionCourante = liste.get(0).get(0);
				dateLimiteMaj = new DateLocal(liste.get(0).get(1));
			}
		}
		
		// The -64 suffix is added when os.arch ends in 64, e.g. amd64; with version 1234 this
		// yields <type>-<plateforme>-1234-64.zip.
		String arch = "";
		if(System.getProperty("os.arch").endsWith("64")){
			arch = "-64";
		}
		//Custom, teamviewer et thinkrosupport sans arch
		if(type.compareTo("custom")==0 || type.compareTo("teamviewer")==0 || type.compareTo("thinkrosupport")==0){
			arch = "";
		}
		File zip = new File(type+"-"+Services.getPlateforme()+"-"+versionCourante+arch+".zip");
			
		
		//On prepare le telechargement
		Vector<String> fileListe = new Vector<String>();
		fileListe.add(zip.getName());
		// Custom services download from champ1 instead of the shared server URL.
		String url = HttpGet.url;
		if(type.compareTo("custom")==0) {
			url = champ1;
		}
		
		int retourTelechargement = HttpGet.download(url, "telecharger_appli", fileListe, "", null);
		
		// Success needs both a 0 return and the zip present in the working directory.
		if(retourTelechargement == 0 && zip.exists()) {
			//svn enregistre
			Configuration.setValue(type+"-"+id+"-svn", versionCourante);
			Configuration.save();
			
			//On arrete le service si besoin
			if(Configuration.getValue("CLID").compareTo("321") != 0) {
				if(Services.getPlatform() == Services.WIN32){					
					try {
						// Each kill command is waited for so the process is gone before its files
						// are deleted.
						Process process = Runtime.getRuntime().exec("taskkill /IM "+type+".exe /F");			 
				    	process.waitFor();				    	
				    	process = Runtime.getRuntime().exec("TSKILL "+type+".exe ");				 
				    	process.waitFor();
				    	if(type.compareTo("callbox")==0) {
				    		process = Runtime.getRuntime().exec("taskkill /IM ahk-callbox.exe /F");				 
					    	process.waitFor();				    	
					    	process = Runtime.getRuntime().exec("TSKILL ahk-callbox.exe ");				 
					    	process.waitFor();
				    	}
				    	
				    } catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if(Services.getPlatform() == Services.MACOS || Services.getPlatform() == Services.LINUX){
					try {
						//Le type est passe en parametre du script, pas dans son texte
						Process process = Runtime.getRuntime().exec(new String[]{"/bin/bash","-c","/bin/kill -9 `ps x| grep -i \"$1\" | grep -v grep | awk '{print $1}'`", "bash", type});
				    	process.waitFor();
				    	if(type.compareTo("callbox")==0) {
				    		// The callbox type also stops a second process matching
				    		// CallBoxCompanion.
				    		Process process2 = Runtime.getRuntime().exec(new String[]{"/bin/bash","-c","/bin/kill -9 `ps x| grep -i CallBoxCompanion | grep -v grep | awk '{print $1}'`"});
				    		process2.waitFor();
				    	}
				    } catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				//Suppression directory
				if(!Services.deleteDirectory(getRepInstall())){
					new PopErr(Messages.getString("Service.errSuppression"), Messages.getString("Service.errSuppression-bis")+getRepInstall().getAbsolutePath());
					return false;
				}
			}
			//Décompression
			boolean retour = UnZip.unzip(zip, getRepInstall());
			
			//Suppression du zip
			zip.delete();
			
			// The zip is deleted whether or not extraction succeeded; the caller receives the
			// unzip result.
			return retour;
		} else {
			// The dialog names the expected zip file to help locate the missing download.
			new PopErr(Messages.getString("Service.errTelechargement"),Messages.getString("Service.errTelechargement-bis")+zip.getName());
			return false;
		}
	}
	
	//Retourne si la version locale correspond à la version courante
	private boolean upToDate(){
		// The local version comes from the SVN entry of manager.properties, else from the
		// type-id-svn Configuration key; the result is false only when both a local version and
		// the server version are known and differ.
		if(versionCourante == null) {
			return true;
		}
		
		Properties managerProperties = new Properties();
		String versionTmp = null;
		//On essaye de recuperer la version du manager.properties
		File managerPropertiesFile = null;
		// On macOS only the callbox, thinkrobusiness and custom types have a bundle path; other
		// types leave the file null and use the Configuration fallback.
		if(Services.getPlatform() == Services.MACOS){		
			if(type.compareTo("callbox")==0) {
				managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"CallBox.app/Contents/MacOS/manager.properties");
			} else if(type.compareTo("thinkrobusiness")==0) {
				managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"ThinkroBusiness.app/Contents/MacOS/manager.properties");
			} else if(type.compareTo("custom")==0) {
				managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+champ2+".app/Contents/MacOS/manager.properties");
			}
		} else if(Services.getPlatform() == Services.LINUX){		
			managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"manager.properties");
		} else if(Services.getPlatform() == Services.WIN32){
			managerPropertiesFile = new File(""+getRepInstall().getAbsoluteFile()+File.separatorChar+"manager.properties");
		}
		if(managerPropertiesFile != null && managerPropertiesFile.exists()) {
			try {
				FileInputStream in = new FileInputStream(managerPropertiesFile);
				managerProperties.load(in);
				in.close();
				versionTmp = managerProperties.getProperty("SVN");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		//Si on ne l'a pas, on va voir la conf juste de ValbeTro
		if(versionTmp == null) {
			// Fallback key written by getLatest after each successful download.
			versionTmp = Configuration.getValue(type+"-"+id+"-svn");
		}

		//Sans version locale connue, le service est considere a jour
		if(versionTmp != null) {
			//On recupere le chiffre grace aux regexps
			Pattern p = Pattern.compile("[^\\d]*([0-9]+)[^\\d]*");
			// Captures the first run of digits, e.g. r1234 (stable) gives 1234, which is compared
			// as text, so 01234 and 1234 count as different; a value without digits counts as up
			// to date.
			Matcher m = p.matcher(versionTmp);

			if (m.find()) {
				if(versionCourante.compareTo(m.group(1)) != 0){
					return false;
				}
			} 
		}
		return true;
	}
	
	/**
	 * Path is <installPath>/<type>/<id>/, e.g. type custom and id 7 give <installPath>/custom/7/.
	 */
	public File getRepInstall() {
		return new File(Services.getInstallPath()+File.separatorChar+type+File.separatorChar+id+File.separatorChar);
	}
	
	//Retourne si le service est installé
	public boolean isInstalled(){
		// Only the existence of the directory is checked, not its contents.
		File appli = getRepInstall();
		if(appli.exists() && appli.isDirectory()) {
			return true;
		} 
		return false;
	}
	
	public void launchWindows(String exe_name) throws IOException{
		// START uses the service name as the window title, /D sets the working directory to the
		// install folder and /B avoids a new console window.
		outWindows(Runtime.getRuntime().exec("cmd.exe /C START \""+name+"\" /D\""+getRepInstall().getAbsoluteFile()+File.separatorChar+"\" /B \""+getRepInstall().getAbsoluteFile()+File.separatorChar+exe_name+"\""));
	}
	
	/**
	 * Starts one thread each for stdout and stderr, reading to the end and discarding the lines,
	 * so the child never blocks on a full pipe; it returns at once without waiting for the
	 * process.
	 */
	public static void outWindows(final Process process) {
	    
	    new Thread() {
	        @Override
	        public void run() {
	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(
	                		process.getInputStream()));
	                try {
	                    while (reader.readLine() != null) {
	                        // Les lignes lues sont ignorees
	                    }
	                } finally {
	                    reader.close();
	                }
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	    }.start();
	    
	    new Thread() {
	        @Override
	        public void run() {
	            try {
	                BufferedReader reader = new BufferedReader(new InputStreamReader(
	                		process.getErrorStream()));
	                try {
	                    while (reader.readLine() != null) {
	                        // Les lignes lues sont ignorees
	                    }
	                } finally {
	                    reader.close();
	                }
	            } catch (IOException ioe) {
	                ioe.printStackTrace();
	            }
	        }
	    }.start();
	}

	public boolean isBootStart(){		
		// True only when the key holds exactly 1; a missing key or any other value means false.
		if(Configuration.getValue("start-"+type+"-"+id) != null && Configuration.getValue("start-"+type+"-"+id).compareTo("1") == 0){
			return true;
		}
		
		return false;
	}

	public void setBootStart(boolean start) {
		if(start){
			// The flag is stored as 1 or 0 and saved at once, so isBootStart and getIconeBig see
			// it immediately.
			Configuration.setValue("start-"+type+"-"+id,"1");
		} else {
			Configuration.setValue("start-"+type+"-"+id,"0");
		}
		Configuration.save();
	}
	
	public String getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString(){
		return name;
	}

}
