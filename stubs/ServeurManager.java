// Remplaçant (stand-in) du service web du gestionnaire : répond aux actions du client à partir du fichier de données.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Petit serveur HTTP qui joue le rôle du service web du gestionnaire.
 * Usage : java stubs/ServeurManager.java [fichierDonnees] [port]
 */
public class ServeurManager {

	/** Fichier de données, relu à chaque requête */
	private static Path fichierDonnees;

	/** Dossier du fichier de données (contient services/ et logos/) */
	private static Path dossierDonnees;

	/** Réponse à envoyer : statut, type de contenu et octets */
	private record Reponse(int statut, String type, byte[] corps) {
		static Reponse texte(String texte) {
			return new Reponse(200, "text/plain; charset=utf-8", texte.getBytes(StandardCharsets.UTF_8));
		}

		static Reponse erreur(int statut, String message) {
			return new Reponse(statut, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
		}
	}

	public static void main(String[] args) throws IOException {
		fichierDonnees = Paths.get(args.length > 0 ? args[0] : "stubs/donnees.txt").toAbsolutePath();
		dossierDonnees = fichierDonnees.getParent();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
		HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/", ServeurManager::traiter);
		serveur.start();
		System.out.println("ServeurManager à l'écoute sur http://127.0.0.1:" + port + "/ (données : " + fichierDonnees + ")");
		System.out.flush();
	}

	/** Traite une requête : lecture du formulaire, trace, réponse */
	private static void traiter(HttpExchange echange) throws IOException {
		Reponse reponse;
		try {
			String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> champs = lireFormulaire(corps);
			String action = champs.getOrDefault("action", "");
			String param = champs.getOrDefault("param", "");
			System.out.println((echange.getRequestURI().getPath() + " " + action + " " + param).trim());
			System.out.flush();
			reponse = repondre(lireDonnees(), champs, action, param);
		} catch (Exception e) {
			e.printStackTrace();
			reponse = Reponse.erreur(500, "erreur interne");
		}
		echange.getResponseHeaders().set("Content-Type", reponse.type());
		echange.sendResponseHeaders(reponse.statut(), reponse.corps().length == 0 ? -1 : reponse.corps().length);
		try (OutputStream sortie = echange.getResponseBody()) {
			sortie.write(reponse.corps());
		}
	}

	/** Décode un formulaire urlencodé ; un champ sans « = » (valeur absente) vaut "" */
	private static Map<String, String> lireFormulaire(String corps) {
		Map<String, String> champs = new HashMap<>();
		for (String paire : corps.split("&")) {
			if (paire.isEmpty()) {
				continue;
			}
			int egal = paire.indexOf('=');
			String nom = egal < 0 ? paire : paire.substring(0, egal);
			String valeur = egal < 0 ? "" : paire.substring(egal + 1);
			champs.put(URLDecoder.decode(nom, StandardCharsets.UTF_8), URLDecoder.decode(valeur, StandardCharsets.UTF_8));
		}
		return champs;
	}

	/** Lit les enregistrements du fichier de données (commentaires et lignes vides ignorés) */
	private static List<String[]> lireDonnees() throws IOException {
		List<String[]> lignes = new ArrayList<>();
		for (String ligne : Files.readAllLines(fichierDonnees, StandardCharsets.UTF_8)) {
			if (ligne.isBlank() || ligne.trim().startsWith("#")) {
				continue;
			}
			lignes.add(ligne.split(";", -1));
		}
		return lignes;
	}

	/** Premier enregistrement du genre donné dont la colonne 1 vaut cle (ou n'importe lequel si cle est null) */
	private static String[] chercher(List<String[]> donnees, String genre, String cle) {
		for (String[] l : donnees) {
			if (l[0].equals(genre) && (cle == null || (l.length > 1 && l[1].equals(cle)))) {
				return l;
			}
		}
		return null;
	}

	/** Compte correspondant au login et au mot de passe, ou null */
	private static String[] compte(List<String[]> donnees, String login, String pass) {
		String[] c = chercher(donnees, "compte", login);
		return (c != null && c.length >= 6 && c[2].equals(pass)) ? c : null;
	}

	/** Colonnes de l'enregistrement à partir de l'indice debut, jointes par « ; » */
	private static String colonnes(String[] l, int debut) {
		return String.join(";", List.of(l).subList(debut, l.length));
	}

	/** Calcule la réponse à une action */
	private static Reponse repondre(List<String[]> donnees, Map<String, String> champs, String action, String param)
			throws IOException {
		if (action.equals("login")) {
			String[] morceaux = param.split("///", 2);
			String[] c = morceaux.length == 2 ? compte(donnees, morceaux[0], morceaux[1]) : null;
			return Reponse.texte(c != null ? c[3] : "REFUS");
		}
		String[] c = compte(donnees, champs.getOrDefault("login", ""), champs.getOrDefault("pass", ""));
		if (c == null) {
			return Reponse.erreur(403, "compte inconnu ou mot de passe faux");
		}
		String[] manager = chercher(donnees, "manager", null);
		switch (action) {
		case "version_manager":
			return Reponse.texte(manager[1] + ";" + manager[2] + ";" + c[4]);
		case "get_update_url":
			return Reponse.texte(manager[3].replace("%s", param));
		case "liste_service":
			return Reponse.texte(donnees.stream().filter(l -> l[0].equals("service") && l[1].equals(c[1]))
					.map(l -> colonnes(l, 2)).collect(Collectors.joining("\n")));
		case "liste_service_installateur":
			if (!c[5].equals("1")) {
				return Reponse.texte("");
			}
			return Reponse.texte(donnees.stream().filter(l -> l[0].equals("installateur"))
					.map(l -> colonnes(l, 1)).collect(Collectors.joining("\n")));
		case "version_service":
			String[] version = chercher(donnees, "version", param.split("///")[0]);
			if (version == null) {
				return Reponse.erreur(404, "type inconnu");
			}
			return Reponse.texte(version[2] + ";" + version[3]);
		case "telecharger_appli":
			Path dossier = dossierDonnees.resolve("services").resolve(param.split("-")[0]);
			if (param.isEmpty() || !Files.isDirectory(dossier)) {
				return Reponse.erreur(404, "application inconnue");
			}
			return new Reponse(200, "application/zip", zipper(dossier));
		case "get_image":
			Path image = dossierDonnees.resolve("logos").resolve(param);
			if (param.isEmpty() || !Files.isRegularFile(image)) {
				return Reponse.erreur(404, "image inconnue");
			}
			return new Reponse(200, "image/png", Files.readAllBytes(image));
		default:
			return Reponse.erreur(400, "action inconnue");
		}
	}

	/** Construit en mémoire un zip de tout le contenu du dossier (chemins relatifs au dossier) */
	private static byte[] zipper(Path dossier) throws IOException {
		ByteArrayOutputStream octets = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(octets); Stream<Path> chemins = Files.walk(dossier)) {
			for (Path chemin : (Iterable<Path>) chemins.sorted()::iterator) {
				if (chemin.equals(dossier)) {
					continue;
				}
				String nom = dossier.relativize(chemin).toString().replace('\\', '/');
				if (Files.isDirectory(chemin)) {
					zip.putNextEntry(new ZipEntry(nom + "/"));
				} else {
					zip.putNextEntry(new ZipEntry(nom));
					Files.copy(chemin, zip);
				}
				zip.closeEntry();
			}
		}
		return octets.toByteArray();
	}
}
