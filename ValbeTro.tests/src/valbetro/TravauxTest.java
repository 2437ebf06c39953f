/*
 * Drives the running application along the paths a user takes: login dialogs, start-up checks, the
 * services table and its context menu, install and relaunch of services, the installer view and
 * its search box, main-window buttons, the tray icon, bringing the window forward through a local
 * socket, a manual proxy and paste filtering. Helpers reach private fields by reflection, find
 * widgets by tooltip, label or hint, and click them with notifyListeners. Methods run in name
 * order and share the application state, properties files, install folders under .. and
 * Utilisateur's queued answers.
 */
package valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import champs.TextString;
import commun.Configuration;
import commun.HttpGet;
import commun.HttpGetThread;
import commun.NewImage;
import services.Service;
import services.Services;
import services.ServicesInstallateur;

/**
 * Un test par travail de l'utilisateur, dans l'application lancée, à côté du remplaçant du
 * service web.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class TravauxTest {

	/**
	 * Linear search by display name over the current list; null when no service has that name.
	 */
	static Service service(String nom) {
		for (Service s : Services.getListeServices())
			if (s.getName().equals(nom))
				return s;
		return null;
	}

	/**
	 * Reads any field declared on classe; pass null as objet for a static field.
	 */
	static Object champ(Object objet, Class<?> classe, String nom) throws Exception {
		Field f = classe.getDeclaredField(nom);
		f.setAccessible(true);
		return f.get(objet);
	}

	/**
	 * Writes static fields only, since the target object is always null.
	 */
	static void changer(Class<?> classe, String nom, Object valeur) throws Exception {
		Field f = classe.getDeclaredField(nom);
		f.setAccessible(true);
		f.set(null, valeur);
	}

	static Properties proprietes(File fichier) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(fichier)) {
			p.load(in);
		}
		return p;
	}

	/**
	 * The first workbench window is taken as the main window; its active page holds the views.
	 */
	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	static Shell fenetre() {
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell();
	}

	/**
	 * The services table is the private viewer field of the view found by View.ID.
	 */
	static TableViewer services() throws Exception {
		return (TableViewer) champ(page().findView(View.ID), View.class, "viewer");
	}

	/** Clic droit sur le service, puis choix de l'entrée du menu */
	static void menu(TableViewer viewer, Service service, String entree) {
		// The selection and the entry to choose are set up before the right-button MouseDown that
		// opens the menu.
		viewer.setSelection(new StructuredSelection(service));
		Utilisateur.choisir(entree);
		Event clic = new Event();
		clic.button = 3;
		viewer.getTable().notifyListeners(SWT.MouseDown, clic);
	}

	/** Contrôle de la fenêtre principale dont l'info-bulle ou le texte commence par texte */
	static Control controle(Composite parent, String texte) {
		// Depth-first: a control matches on exact tooltip, on label text starting with texte, or
		// on a Text hint equal to texte; a composite is checked before its children, and the first
		// match in child order wins.
		for (Control c : parent.getChildren()) {
			if (texte.equals(c.getToolTipText()) || (c instanceof Label && ((Label) c).getText().startsWith(texte))
					|| (c instanceof Text && texte.equals(((Text) c).getMessage())))
				return c;
			if (c instanceof Composite) {
				Control trouve = controle((Composite) c, texte);
				if (trouve != null)
					return trouve;
			}
		}
		return null;
	}

	static void cliquer(String infobulle, String entree) {
		Utilisateur.choisir(entree);
		// Throws NullPointerException when no control matches.
		controle(fenetre(), infobulle).notifyListeners(SWT.MouseDown, new Event());
	}

	static int compter(String texte, String motif) {
		// Pattern.quote makes motif literal, and limit -1 keeps trailing empty pieces, so pieces
		// minus one counts occurrences even at the end: "xaxa" split on "a" gives x, x and an
		// empty piece, so 2.
		return texte.split(java.util.regex.Pattern.quote(motif), -1).length - 1;
	}

	/** Le redémarrage demandé par le programme est refusé et compté */
	static int[] refuserRedemarrage(IWorkbench workbench) {
		// A one-element array lets the anonymous listener update the count. preShutdown vetoes by
		// returning false and removes itself, so only the first restart request is counted and
		// refused.
		int[] demandes = { 0 };
		workbench.addWorkbenchListener(new IWorkbenchListener() {
			public boolean preShutdown(IWorkbench w, boolean forced) {
				demandes[0]++;
				w.removeWorkbenchListener(this);
				return false;
			}

			public void postShutdown(IWorkbench w) {
			}
		});
		return demandes;
	}

	@BeforeEach
	public void calmer() {
		Utilisateur.calmer();
	}

	@Test
	public void connexion() throws Exception {
		// A wrong password gives false and the error message; the right one is then saved with
		// rights USER, proxy AUTO, client number 4242 and a port.
		Utilisateur.repondre("client,faux>Se connecter", "OK");
		assertFalse(Configuration.demandeIdentifiants(null, null, null, null, false));
		assertTrue(Utilisateur.vus.contains("Identifiant ou mot de passe incorrect."), Utilisateur.vus::toString);
		Utilisateur.repondre("client,secret>Se connecter");
		assertTrue(Configuration.demandeIdentifiants(null, null, null, null, false));
		Configuration.save();
		Properties p = proprietes(new File(Configuration.PROPERTIES_PATH));
		assertEquals("client", p.getProperty("LOGIN"));
		assertEquals("secret", p.getProperty("PASS"));
		assertEquals("USER", p.getProperty("droits"));
		assertEquals("AUTO", p.getProperty("proxy"));
		assertEquals("4242", p.getProperty("CLID"));
		assertNotNull(p.getProperty("port"));

		// compte aux droits SUSER : accepté aussi à chaque démarrage
		Utilisateur.donnees("compte;client;secret;USER;", "compte;client;secret;SUSER;");
		// Rights go back to USER both in the server data and in Configuration, so later tests run
		// with the plain account.
		try {
			assertTrue(Configuration.login(false));
			assertEquals("SUSER", Configuration.getValue("droits"));
		} finally {
			Utilisateur.donnees("compte;client;secret;SUSER;", "compte;client;secret;USER;");
			Configuration.setValue("droits", "USER");
		}
	}

	@Test
	public void verificationsAuDemarrage() throws Exception {
		Utilisateur.donnees("manager;1200;", "manager;1300;");
		try {
			// properties is set to null so init starts from scratch; with the server's manager
			// number raised from 1200 to 1300, init offers an update, and the request log shows
			// the update URL query for linux-64.
			changer(Configuration.class, "properties", null);
			Utilisateur.repondre("Mettre à jour", "OK");
			Configuration.init();
			assertTrue(Utilisateur.fini());
			assertTrue(Utilisateur.requetes().contains("get_update_url linux-64"));
			assertEquals("4242", Configuration.getValue("CLID"));
			assertEquals("Numéro client : 4242", ((Label) controle(fenetre(), "Numéro client")).getText());
		} finally {
			Utilisateur.donnees("manager;1300;", "manager;1200;");
		}
	}

	@Test
	public void listeDesServices() throws Exception {
		Table table = services().getTable();
		assertEquals(3, table.getItemCount());
		assertEquals("Accueil", table.getItem(0).getText());
		assertEquals("Planning", table.getItem(2).getText());
		// The cache records each service as type_id, in table order.
		assertEquals("callbox_12;thinkrobusiness_15;custom_20;", proprietes(new File("valbetro-cache.properties")).getProperty("liste"));
	}

	@Test
	public void lancementParDoubleClic() throws Exception {
		Service accueil = service("Accueil");
		Services.deleteDirectory(accueil.getRepInstall());
		TableViewer viewer = services();
		viewer.setSelection(new StructuredSelection(accueil));
		Utilisateur.repondre("Installer");
		// DefaultSelection is what SWT sends on double-click or Enter; with no install folder,
		// Installer leads to download, extracted files, manager.properties with the service name,
		// stored revision 3 and finally the launch log.
		viewer.getTable().notifyListeners(SWT.DefaultSelection, new Event());
		assertTrue(Utilisateur.fini());
		File rep = new File("../callbox/12");
		assertTrue(new File(rep, "CallBox").exists());
		assertEquals("Accueil", proprietes(new File(rep, "manager.properties")).getProperty("NOM"));
		assertEquals("3", Configuration.getValue("callbox-12-svn"));
		assertTrue(Utilisateur.attendre(() -> new File(rep, "lance.log").exists()));
	}

	@Test
	public void lancementAuDemarrage() throws Exception {
		Service gestion = service("Gestion");
		TableViewer viewer = services();
		// Boot start stores start-thinkrobusiness-15=1 and swaps the row icon for the bootstart
		// variant; attendre is needed because the flag changes after the menu handler returns.
		menu(viewer, gestion, "Lancer au démarrage");
		assertTrue(Utilisateur.attendre(() -> gestion.isBootStart()));
		assertEquals("1", proprietes(new File(Configuration.PROPERTIES_PATH)).getProperty("start-thinkrobusiness-15"));
		assertEquals(NewImage.Get("iconesServices/thinkrobusiness-big-bootstart"), viewer.getTable().getItem(1).getImage());
		menu(viewer, gestion, "Ne plus lancer au démarrage");
		assertTrue(Utilisateur.attendre(() -> !gestion.isBootStart()));
		assertEquals(NewImage.Get("iconesServices/thinkrobusiness-big"), viewer.getTable().getItem(1).getImage());
	}

	@Test
	public void reinstallation() throws Exception {
		// Counting downloads before and after shows Réinstaller fetches the archive exactly once
		// more; lance.log is deleted first so its reappearance proves a new launch.
		int avant = compter(Utilisateur.requetes(), "telecharger_appli callbox");
		new File("../callbox/12/lance.log").delete();
		Utilisateur.repondre("Réinstaller");
		menu(services(), service("Accueil"), "Réinstaller");
		assertTrue(Utilisateur.attendre(() -> new File("../callbox/12/lance.log").exists()));
		assertEquals(avant + 1, compter(Utilisateur.requetes(), "telecharger_appli callbox"));
	}

	@Test
	public void vueInstallateur() throws Exception {
		// Installer credentials and a cleared list make the view load five services. Search
		// ignores case and accents, since HOTEL finds Hôtel; 10 finds nothing while 104 finds one
		// row, and Escape clears the search.
		Configuration.setValue("LOGIN", "installateur");
		Configuration.setValue("PASS", "pose");
		changer(ServicesInstallateur.class, "listeServices", null);
		IViewPart vue = page().showView(ViewInstallateur.ID);
		try {
			TableViewer viewer = (TableViewer) champ(vue, ViewInstallateur.class, "viewer");
			Table table = viewer.getTable();
			assertEquals(5, table.getItemCount());
			assertEquals("[101] Hôtel Étoile", table.getItem(0).getText());
			Text recherche = (Text) controle(table.getShell(), "Rechercher un service");
			recherche.setText("HOTEL");
			assertEquals(1, table.getItemCount());
			recherche.setText("10");
			assertEquals(0, table.getItemCount());
			recherche.setText("104");
			assertEquals("[104] Garage Müller", table.getItem(0).getText());
			Event echap = new Event();
			echap.detail = SWT.TRAVERSE_ESCAPE;
			recherche.notifyListeners(SWT.Traverse, echap);
			assertEquals(5, table.getItemCount());

			Service hotel = (Service) table.getItem(0).getData();
			Services.deleteDirectory(hotel.getRepInstall());
			viewer.setSelection(new StructuredSelection(hotel));
			Utilisateur.repondre("Installer");
			table.notifyListeners(SWT.DefaultSelection, new Event());
			assertTrue(Utilisateur.fini());
			File reglages = new File("../callbox/101/callbox.properties");
			// Réinitialiser must delete this settings file and relaunch the service, shown by the
			// launch log.
			Files.writeString(reglages.toPath(), "reglage=1");
			menu(viewer, hotel, "Réinitialiser");
			assertTrue(Utilisateur.attendre(() -> !reglages.exists()));
			assertTrue(Utilisateur.attendre(() -> new File("../callbox/101/lance.log").exists()));
		} finally {
			// The view is hidden and the client account and list restored so later tests see the
			// normal view.
			page().hideView(vue);
			Configuration.setValue("LOGIN", "client");
			Configuration.setValue("PASS", "secret");
			changer(ServicesInstallateur.class, "listeServices", null);
		}
	}

	@Test
	public void parametresDeConnexion() throws Exception {
		// Saving connection settings asks the workbench to restart; the veto keeps the application
		// running while counting the request.
		int[] redemarrages = refuserRedemarrage(PlatformUI.getWorkbench());
		Utilisateur.repondre("Se connecter", "OK");
		cliquer("Paramètres de connexion", "Modifier les paramètres de connexion");
		assertTrue(Utilisateur.attendre(() -> redemarrages[0] == 1));
		assertTrue(Utilisateur.vus.contains("client"), Utilisateur.vus::toString);
		assertTrue(Utilisateur.vus.contains("Paramètres enregistrés."), Utilisateur.vus::toString);

		int[] autres = refuserRedemarrage(PlatformUI.getWorkbench());
		Utilisateur.repondre("Réinitialiser");
		cliquer("Paramètres de connexion", "Réinitialiser les paramètres de connexion");
		try {
			assertTrue(Utilisateur.attendre(() -> autres[0] == 1));
			// Reset deletes the properties file, so save in finally writes it back for later
			// tests.
			assertFalse(new File(Configuration.PROPERTIES_PATH).exists());
		} finally {
			Configuration.save();
		}
	}

	@Test
	public void assistanceADistance() throws Exception {
		// The folder is deleted so the button must install the remote support tool.
		Services.deleteDirectory(new File("../thinkrosupport"));
		Utilisateur.repondre("Installer");
		cliquer("Lancer l'assistance à distance", null);
		assertTrue(Utilisateur.fini());
		assertTrue(new File("../thinkrosupport/0/ThinkroRemoteSupport").exists());
	}

	@Test
	public void espaceClient() throws Exception {
		// Opening the link fails here, giving the unrecognised-system message.
		Utilisateur.repondre("OK");
		cliquer("Ouvrir l'espace client", null);
		assertTrue(Utilisateur.fini());
		assertTrue(Utilisateur.vus.contains("Système non reconnu : impossible d'ouvrir ce lien."), Utilisateur.vus::toString);
	}

	@Test
	public void aPropos() throws Exception {
		Utilisateur.repondre("OK");
		cliquer("À propos", null);
		assertTrue(Utilisateur.fini());
		assertTrue(Utilisateur.vus.contains("ValbeTro 64 bits, révision 1254"), Utilisateur.vus::toString);
		assertTrue(Utilisateur.vus.contains("Proxy : AUTO"), Utilisateur.vus::toString);
		assertTrue(Utilisateur.vus.contains("Version de Java : " + System.getProperty("java.version")), Utilisateur.vus::toString);
		// The end year is taken from the current date, so the check holds in any year.
		assertTrue(Utilisateur.vus.contains("© 2009-" + Calendar.getInstance().get(Calendar.YEAR) + " ValbeTro. Tous droits réservés."), Utilisateur.vus::toString);
	}

	@Test
	public void zoneDeNotification() throws Exception {
		TrayItem icone = fenetre().getDisplay().getSystemTray().getItem(0);
		assertEquals("ValbeTro", icone.getToolTipText());
		// Closing hides the window instead of quitting; the tray menu, opened by MenuDetect, lists
		// services and Quitter, and its entries show the window, install the remote support tool
		// or launch a service.
		fenetre().close();
		assertFalse(fenetre().isVisible());
		Utilisateur.choisir("Afficher la fenêtre");
		icone.notifyListeners(SWT.MenuDetect, new Event());
		assertTrue(Utilisateur.attendre(() -> fenetre().isVisible()));
		assertTrue(Utilisateur.vus.contains("Accueil") && Utilisateur.vus.contains("Quitter"), Utilisateur.vus::toString);

		Services.deleteDirectory(new File("../teamviewer"));
		Utilisateur.repondre("Installer");
		Utilisateur.choisir("Assistance à distance (TeamViewer)");
		icone.notifyListeners(SWT.MenuDetect, new Event());
		assertTrue(Utilisateur.attendre(() -> new File("../teamviewer/0/TeamViewerQS").exists()));

		new File("../callbox/12/lance.log").delete();
		Utilisateur.choisir("Accueil");
		icone.notifyListeners(SWT.MenuDetect, new Event());
		assertTrue(Utilisateur.attendre(() -> new File("../callbox/12/lance.log").exists()));
	}

	@Test
	public void premierPlan() throws Exception {
		fenetre().setVisible(false);
		// A bare connection to the configured local port is enough to bring the hidden window
		// back.
		new Socket("127.0.0.1", Integer.parseInt(Configuration.getValue("port"))).close();
		assertTrue(Utilisateur.attendre(() -> fenetre().isVisible()));
	}

	@Test
	public void servicePersonnalise() throws Exception {
		assertTrue(new File("custom/20-logo-big.png").exists());
		Services.deleteDirectory(new File("../custom"));
		Utilisateur.repondre("Installer");
		service("Planning").launch();
		assertTrue(Utilisateur.fini());
		assertTrue(new File("../custom/20/Planning").exists());
		// Custom services fetch their archive and images through a /custom path, as the request
		// log shows.
		assertTrue(Utilisateur.requetes().contains("/custom telecharger_appli custom-linux-2.zip"));
		assertTrue(Utilisateur.requetes().contains("/custom get_image logo-big.png"));
	}

	@Test
	public void proxyManuel() throws Exception {
		// A manual proxy that cannot be reached makes the login fail with the proxy message.
		Utilisateur.repondre("client,secret,127.0.0.1,9>Se connecter", "OK");
		assertFalse(Configuration.demandeIdentifiants(null, null, null, null, false));
		assertTrue(Utilisateur.vus.contains("Impossible de se connecter au proxy."), Utilisateur.vus::toString);

		// le remplaçant sert de proxy : l'adresse du serveur n'est joignable qu'à travers lui
		String url = HttpGet.url;
		Configuration.setValue("proxy", "proxy://127.0.0.1:8765/");
		// Hosts under .invalid never resolve, so login can only succeed through the proxy;
		// httpclient is reset so the next request builds a client with the new proxy, and again in
		// finally.
		HttpGet.url = "http://manager.invalid/manager-api.php";
		changer(HttpGetThread.class, "httpclient", null);
		try {
			assertTrue(Configuration.login(false));
			Service accueil = service("Accueil");
			Services.deleteDirectory(accueil.getRepInstall());
			Utilisateur.repondre("Installer");
			accueil.launch();
			Properties manager = proprietes(new File("../callbox/12/manager.properties"));
			// The installed service inherits the proxy string together with the type MANUAL.
			assertEquals("proxy://127.0.0.1:8765/", manager.getProperty("proxy"));
			assertEquals("MANUAL", manager.getProperty("proxytype"));
		} finally {
			HttpGet.url = url;
			Configuration.setValue("proxy", "AUTO");
			changer(HttpGetThread.class, "httpclient", null);
		}
	}

	@Test
	public void collerDesCaracteresRefuses() throws Exception {
		Shell shell = new Shell();
		// Inserting text with refused characters raises a paste prompt showing both the original
		// and the filtered text; Coller inserts the filtered abc, Annuler leaves the value
		// unchanged.
		TextString login = new TextString("Identifiant", "", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz", 128);
		login.ajoutF(null, shell);
		try {
			Utilisateur.repondre("Coller");
			login.getValeurF().insert("a$b c");
			assertTrue(Utilisateur.vus.contains("a$b c") && Utilisateur.vus.contains("abc"), Utilisateur.vus::toString);
			assertEquals("abc", login.getValeur());
			Utilisateur.repondre("Annuler");
			login.getValeurF().insert("d e");
			assertEquals("abc", login.getValeur());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void progression() throws Exception {
		Services.deleteDirectory(new File("../thinkrobusiness"));
		Utilisateur.repondre("Installer");
		service("Gestion").launch();
		assertTrue(Utilisateur.fini());
		assertTrue(Utilisateur.vus.contains("Connexion au serveur..."), Utilisateur.vus::toString);
		// la barre du téléchargement (une graduation par bloc de 4 ko) s'affiche en différé
		assertTrue(Utilisateur.attendre(() -> Utilisateur.vus.contains("Téléchargement en cours...")
				&& Utilisateur.vus.stream().anyMatch(v -> v.matches("progression:3[0-9]"))), Utilisateur.vus::toString);
		// 150000 bytes at one tick per 4096-byte block is 36 full blocks plus a partial one, which
		// is why the progress match allows 30 to 39.
		assertTrue(new File("../thinkrobusiness/15/ressources.bin").length() == 150000);
	}
}
