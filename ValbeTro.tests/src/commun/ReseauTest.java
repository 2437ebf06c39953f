/*
 * Exercises the network helpers of package commun against real sockets on this machine: proxy
 * strings checked against open and closed ports, web-service errors for a refused account, a
 * closed port and a silent server, downloads of unknown or empty files, and zip extraction. Each
 * test starts from Utilisateur.calmer(). Configuration values changed by a test are set back in
 * finally blocks, so later tests keep the original account and timeout.
 */
package commun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valbetro.Utilisateur;

/**
 * Règles du réseau : proxy, erreurs du service web, téléchargements et archives.
 */
public class ReseauTest {

	/**
	 * Runs Utilisateur.calmer() before every test so each one starts from the same Utilisateur
	 * state.
	 */
	@BeforeEach
	public void calmer() {
		Utilisateur.calmer();
	}

	/** Un port de cette machine où personne n'écoute */
	static int portFerme() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes the socket before the
		// caller connects, so nothing listens there and connecting is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void proxy() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0)) {
			// The listening ServerSocket stays open while parsing, so the reachability check on ip
			// and port succeeds.
			HashMap<String, String> retour = mDns.parseProxyString("proxy://127.0.0.1:" + proxy.getLocalPort() + "/");
			assertEquals("127.0.0.1", retour.get("ip"));
			assertEquals(String.valueOf(proxy.getLocalPort()), retour.get("port"));
			// la première adresse injoignable est passée
			retour = mDns.parseProxyString("proxy://10.255.255.1,127.0.0.1:" + proxy.getLocalPort() + "/");
			assertEquals("127.0.0.1", retour.get("ip"));
		}
		// Once the listener is closed, the same string gives null, but passing true as second
		// argument still returns the parsed address.
		String ferme = "proxy://127.0.0.1:" + portFerme() + "/";
		assertNull(mDns.parseProxyString(ferme));
		assertEquals("127.0.0.1", mDns.parseProxyString(ferme, true).get("ip"));
		assertNull(mDns.parseProxyString("AUTO"));
		assertNull(mDns.parseProxyString("proxy://127.0.0.1/"));
		assertNull(mDns.parseProxyString(null));
	}

	@Test
	public void erreursDuServiceWeb() throws Exception {
		// compte refusé : statut 403
		Configuration.setValue("PASS", "faux");
		// PASS goes back to the right value in finally because every later request reuses the
		// configured credentials.
		try {
			assertNull(HttpGet.getArray(HttpGet.url, "liste_service", null, false));
		} finally {
			Configuration.setValue("PASS", "secret");
		}
		// OK is queued for the error dialog raised by the closed port, whose text must then be in
		// Utilisateur.vus.
		Utilisateur.repondre("OK");
		assertNull(HttpGet.getArray("http://127.0.0.1:" + portFerme() + "/", "liste_service", null, true));
		assertTrue(Utilisateur.vus.contains("Erreur de communication avec le serveur."), Utilisateur.vus::toString);

		// serveur muet : délai dépassé
		Configuration.setValue("readTimeOut", "10");
		try (ServerSocket muet = new ServerSocket(0)) {
			Utilisateur.repondre("OK");
			assertNull(HttpGet.getArray("http://127.0.0.1:" + muet.getLocalPort() + "/", "liste_service", null, true));
			assertTrue(Utilisateur.vus.contains("Le serveur ne répond pas."), Utilisateur.vus::toString);
		} finally {
			Configuration.setValue("readTimeOut", "1000");
		}
		// un envoi sans réponse n'est pas un succès
		assertEquals(1, HttpGet.sendFile("http://127.0.0.1:" + portFerme() + "/", "envoi", "pom.xml", null, false));
	}

	@Test
	public void telechargementVideOuAbsent() throws Exception {
		Vector<String> fichiers = new Vector<>();
		fichiers.add("inconnu-linux-1.zip");
		// Download code 3 is returned when no file was placed, and no file may be left in target/.
		assertEquals(3, HttpGet.download(HttpGet.url, "telecharger_appli", fichiers, "target/", null));
		assertFalse(new File("target/inconnu-linux-1.zip").exists());

		try (ServerSocket serveur = new ServerSocket(0)) {
			// One-shot server thread: it reads the request, answers 200 with an empty body and
			// closes; exceptions are ignored because only the client side is checked.
			Thread reponse = new Thread(() -> {
				try (Socket client = serveur.accept()) {
					client.getInputStream().read(new byte[65536]);
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
				} catch (Exception e) {
				}
			});
			reponse.start();
			fichiers.set(0, "vide.zip");
			// réponse vide : aucun fichier placé, donc une erreur
			assertEquals(3, HttpGet.download("http://127.0.0.1:" + serveur.getLocalPort() + "/", "telecharger_appli", fichiers, "target/", null));
			assertFalse(new File("target/vide.zip").exists());
		}
	}

	@Test
	public void unZip() throws Exception {
		File zip = new File("target/essai.zip");
		// The archive holds a nested entry whose parent folders are not listed and an empty entry,
		// so unzip must create a/b itself and still write a zero-length d.txt.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a/b/c.txt"));
			out.write("contenu".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("d.txt"));
			out.closeEntry();
		}
		File dossier = new File("target/essai");
		assertTrue(UnZip.unzip(zip, dossier));
		assertEquals("contenu", Files.readString(new File(dossier, "a/b/c.txt").toPath()));
		assertTrue(new File(dossier, "d.txt").exists());
		// A missing archive gives false rather than an exception.
		assertFalse(UnZip.unzip(new File("target/absent.zip"), dossier));
	}
}
