/*
 * Checks services.Services and services.ServicesInstallateur against valbetro-cache.properties in
 * the working directory, with HttpGet.url pointed at a local port where no answer is expected. The
 * private static fields listeServices and reponduServeur are read and reset by reflection so each
 * call must reload instead of reusing what is in memory. Each test puts the cache text, the URL
 * and those fields back in finally blocks. Update prompts before launching a service and recursive
 * folder deletion are covered too.
 */
package services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import commun.Configuration;
import commun.HttpGet;
import valbetro.Utilisateur;

/**
 * Règles des services : cache de la liste, réponse mise en cache pour l'installateur, mises à
 * jour et suppression des dossiers.
 */
public class ServicesTest {

	/**
	 * Runs Utilisateur.calmer() before every test so each one starts from the same Utilisateur
	 * state.
	 */
	@BeforeEach
	public void calmer() {
		Utilisateur.calmer();
	}

	private static Field liste(Class<?> classe) throws Exception {
		return champ(classe, "listeServices");
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class; setAccessible allows
	 * reading and writing private ones.
	 */
	private static Field champ(Class<?> classe, String nom) throws Exception {
		Field f = classe.getDeclaredField(nom);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void listeLueDansLeCacheSansServeur() throws Exception {
		// The list in memory is saved, then set to null so getListeServices must rebuild it from
		// the cache; the saved list goes back in finally.
		Object lue = liste(Services.class).get(null);
		Path cache = Path.of("valbetro-cache.properties");
		String contenu = Files.readString(cache);
		String url = HttpGet.url;
		HttpGet.url = "http://127.0.0.1:9/manager-api.php";
		liste(Services.class).set(null, null);
		try {
			Vector<Service> services = Services.getListeServices();
			assertEquals(3, services.size());
			assertEquals("Planning", services.get(2).getName());
			assertEquals("custom", services.get(2).getType());
			assertEquals(20, services.get(2).getId());

			// dernière liste reçue vide
			Files.writeString(cache, "liste=\n");
			// Cleared again so the empty liste entry is reread; it yields an empty list rather
			// than an error.
			liste(Services.class).set(null, null);
			assertEquals(0, Services.getListeServices().size());
		} finally {
			Files.writeString(cache, contenu);
			HttpGet.url = url;
			liste(Services.class).set(null, lue);
		}
	}

	@Test
	public void installateurSansServeur() throws Exception {
		Object lue = liste(ServicesInstallateur.class).get(null);
		Object repondu = champ(ServicesInstallateur.class, "reponduServeur").get(null);
		Path cache = Path.of("valbetro-cache.properties");
		String contenu = Files.readString(cache);
		String url = HttpGet.url;
		HttpGet.url = "http://127.0.0.1:9/manager-api.php";
		try {
			// Removing the installateur entry and setting reponduServeur to false forces
			// isInstallateur to ask the unreachable server, which must give false.
			Files.writeString(cache, contenu.replaceAll("installateur=.*", ""));
			liste(ServicesInstallateur.class).set(null, null);
			champ(ServicesInstallateur.class, "reponduServeur").set(null, false);
			assertFalse(ServicesInstallateur.isInstallateur());
			// l'échec n'est pas gardé comme une réponse
			assertFalse(Files.readString(cache).contains("installateur="));
		} finally {
			Files.writeString(cache, contenu);
			HttpGet.url = url;
			liste(ServicesInstallateur.class).set(null, lue);
			champ(ServicesInstallateur.class, "reponduServeur").set(null, repondu);
		}
	}

	@Test
	public void installateurLuDansLeCache() throws Exception {
		Path cache = Path.of("valbetro-cache.properties");
		String contenu = Files.readString(cache);
		// The length of the request log is taken first so the test can show that both answers came
		// from the cache, with no request sent.
		int requetes = Utilisateur.requetes().length();
		try {
			Files.writeString(cache, contenu + "\ninstallateur=1\n");
			assertTrue(ServicesInstallateur.isInstallateur());
			Files.writeString(cache, contenu + "\ninstallateur=0\n");
			assertFalse(ServicesInstallateur.isInstallateur());
			assertEquals(requetes, Utilisateur.requetes().length());
		} finally {
			Files.writeString(cache, contenu);
		}
	}

	/**
	 * Each line of the launch log of service 12 counts as one launch; a missing or unreadable file
	 * counts as 0.
	 */
	private static long lancements() {
		try {
			return Files.readAllLines(Path.of("../callbox/12/lance.log")).size();
		} catch (Exception e) {
			return 0;
		}
	}

	@Test
	public void miseAJourDuService() throws Exception {
		// The install folder is deleted so the first launch goes through the Installer prompt;
		// attendre waits for the log line because the launch completes after launch() returns.
		Service accueil = Services.getListeServices().get(0);
		Services.deleteDirectory(accueil.getRepInstall());
		Utilisateur.repondre("Installer");
		accueil.launch();
		assertTrue(Utilisateur.attendre(() -> lancements() == 1));
		try {
			// version plus récente, date limite à venir : refuser la mise à jour lance quand même
			Utilisateur.donnees("version;callbox;3;", "version;callbox;4;");
			Utilisateur.repondre("Plus tard");
			accueil.launch();
			assertTrue(Utilisateur.vus.contains("Une mise à jour du service Accueil est disponible. L'installer maintenant ?"), Utilisateur.vus::toString);
			assertTrue(Utilisateur.attendre(() -> lancements() == 2));

			// date limite passée : refuser empêche le lancement
			Utilisateur.donnees("version;callbox;4;2030-12-31", "version;callbox;4;2020-01-01");
			// With the deadline past, Annuler stops the launch: fini confirms the answer was used
			// and the count stays at 2.
			Utilisateur.repondre("Annuler");
			accueil.launch();
			assertTrue(Utilisateur.fini());
			Utilisateur.calmer();
			assertEquals(2, lancements());

			// seuls les chiffres de la version locale comptent
			Configuration.setValue("callbox-12-svn", "r4");
			// r4 counts as 4, the same as the server version, so the launch goes ahead.
			accueil.launch();
			assertTrue(Utilisateur.attendre(() -> lancements() == 3));
		} finally {
			// Two reverse replacements cover a failure before or after the second change, so the
			// version line goes back to 3 either way.
			Utilisateur.donnees("version;callbox;4;2020-01-01", "version;callbox;3;2030-12-31");
			Utilisateur.donnees("version;callbox;4;2030-12-31", "version;callbox;3;2030-12-31");
			Configuration.setValue("callbox-12-svn", "3");
		}
	}

	@Test
	public void suppressionDUnDossier() throws Exception {
		File dossier = new File("target/asupprimer");
		new File(dossier, "a/b").mkdirs();
		Files.writeString(new File(dossier, "a/b/c.txt").toPath(), "x");
		// true when the folder is gone, and also when it did not exist to begin with.
		assertTrue(Services.deleteDirectory(dossier));
		assertFalse(dossier.exists());
		assertTrue(Services.deleteDirectory(dossier));
	}
}
