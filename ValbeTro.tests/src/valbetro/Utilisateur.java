package valbetro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Joue l'utilisateur pendant les tests : répond aux fenêtres et aux menus qui s'ouvrent, comme
 * avec la souris, et note les textes qu'ils affichent.
 */
public class Utilisateur {

	/** Textes des fenêtres, des menus et des barres de progression vus */
	public static final List<String> vus = new ArrayList<>();

	/** Réponses à venir : « bouton » ou « valeur1,valeur2>bouton » (valeurs des champs dans l'ordre) */
	private static final LinkedList<String> reponses = new LinkedList<>();

	/** Entrée à choisir dans le prochain menu affiché */
	private static String entreeMenu = null;

	/**
	 * Deadline in milliseconds, set by repondre to 20 s after the call; past it, the remaining
	 * answers are dropped.
	 */
	private static long limite;

	static {
		// le banc de test cache les ErrorDialog : l'utilisateur, lui, les voit
		ErrorDialog.AUTOMATED_MODE = false;
		// les menus et les fenêtres qui s'affichent passent par ce filtre
		Display.getDefault().addFilter(SWT.Show, e -> {
			// Every item text is recorded, matching or not, so tests can check what the menu
			// offered.
			if (e.widget instanceof Menu) {
				Menu menu = (Menu) e.widget;
				for (MenuItem item : menu.getItems()) {
					vus.add(item.getText());
					if (item.getText().equals(entreeMenu)) {
						// Cleared on the first match, so only one menu is answered per call to
						// choisir.
						entreeMenu = null;
						// The selection is posted to run after the Show event has been handled,
						// not from inside the filter.
						Display.getDefault().asyncExec(() -> {
							menu.setVisible(false);
							item.notifyListeners(SWT.Selection, new Event());
						});
					}
				}
			} else if (e.widget instanceof Shell) {
				noter((Shell) e.widget);
			}
		});
	}

	/** Répond dans l'ordre aux fenêtres qui vont s'ouvrir */
	public static void repondre(String... etapes) {
		vus.clear();
		reponses.clear();
		for (String etape : etapes)
			reponses.add(etape);
		// One 20 s window covers all the steps together; handling a step does not extend it.
		limite = System.currentTimeMillis() + 20000;
		// Polling starts here and repeats every 100 ms until no answers remain.
		Display.getDefault().timerExec(100, Utilisateur::surveiller);
	}

	/** Choisit l'entrée dans le prochain menu qui s'affiche */
	public static void choisir(String entree) {
		entreeMenu = entree;
	}

	private static void surveiller() {
		// An empty list ends the polling, because the timer is rescheduled only below.
		if (reponses.isEmpty())
			return;
		Display display = Display.getDefault();
		// Rescheduled before the button is pressed, so polling goes on even if the selection opens
		// a dialog that runs its own event loop.
		display.timerExec(100, Utilisateur::surveiller);
		// "a,b>OK" gives ["a,b", "OK"]; without '>' the whole step is the button text.
		String[] etape = reponses.getFirst().split(">");
		for (Shell shell : display.getShells()) {
			// Hidden shells are skipped; the first visible shell holding the button takes the
			// step.
			Button bouton = shell.getVisible() ? chercher(shell, etape[etape.length - 1]) : null;
			if (bouton != null) {
				// Removed before the button is pressed, so a dialog opened by the selection is
				// matched against the next step.
				reponses.removeFirst();
				noter(shell);
				if (etape.length > 1) {
					List<Text> champs = new ArrayList<>();
					champs(shell, champs);
					// The -1 limit keeps trailing empty values, so "a,>OK" sets two fields and
					// empties the second. Values go to editable fields in tree order; more values
					// than fields throws IndexOutOfBoundsException.
					String[] valeurs = etape[0].split(",", -1);
					for (int i = 0; i < valeurs.length; i++)
						champs.get(i).setText(valeurs[i]);
				}
				bouton.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// The deadline is checked only on a tick where no shell matched.
		if (System.currentTimeMillis() > limite) {
			// fenêtre attendue absente : abandon, sans laisser de fenêtre bloquer les tests
			vus.add("absent:" + reponses);
			reponses.clear();
			// Every visible shell except that of the first workbench window is closed.
			for (Shell shell : display.getShells())
				if (shell.getVisible() && shell != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell())
					shell.close();
		}
	}

	private static Button chercher(Composite parent, String texte) {
		for (Control c : parent.getChildren()) {
			// Mnemonic markers are stripped, so "&OK" matches "OK". The search is depth-first and
			// returns the first match.
			if (c instanceof Button && ((Button) c).getText().replace("&", "").equals(texte))
				return (Button) c;
			if (c instanceof Composite) {
				Button b = chercher((Composite) c, texte);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static void champs(Composite parent, List<Text> champs) {
		for (Control c : parent.getChildren()) {
			// Read-only Text widgets are skipped, so values line up with the fields the user can
			// type in.
			if (c instanceof Text && ((Text) c).getEditable())
				champs.add((Text) c);
			if (c instanceof Composite)
				champs((Composite) c, champs);
		}
	}

	/** Note les textes de la fenêtre */
	private static void noter(Composite parent) {
		// The shell may already be disposed by the time it is noted.
		if (parent.isDisposed())
			return;
		for (Control c : parent.getChildren()) {
			if (c instanceof Label)
				vus.add(((Label) c).getText());
			else if (c instanceof Text)
				vus.add(((Text) c).getText());
			else if (c instanceof ProgressBar)
				vus.add("progression:" + ((ProgressBar) c).getMaximum());
			if (c instanceof Composite)
				noter((Composite) c);
		}
	}

	/**
	 * Laisse se fermer la fenêtre de progression de la dernière requête (fermée en différé) : sans
	 * cela, une fenêtre ouverte aussitôt la prendrait pour parent et disparaîtrait avec elle.
	 */
	public static void calmer() {
		// Waits 300 ms while still dispatching events, so deferred closes can run.
		long fin = System.currentTimeMillis() + 300;
		attendre(() -> System.currentTimeMillis() > fin);
	}

	/** Fait tourner l'interface jusqu'à ce que la condition soit vraie (10 s au plus) */
	public static boolean attendre(BooleanSupplier condition) {
		long fin = System.currentTimeMillis() + 10000;
		Display display = Display.getDefault();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
			// Sleeps only when no event is pending, which avoids a busy loop; an interrupt just
			// ends that sleep early.
			if (!display.readAndDispatch())
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
		}
		// Evaluated again, so the caller gets false on timeout.
		return condition.getAsBoolean();
	}

	/** Vrai quand toutes les réponses ont été données */
	public static boolean fini() {
		return reponses.isEmpty();
	}

	/** Requêtes reçues par le remplaçant du service web */
	public static String requetes() throws IOException {
		// The path is relative to the working directory of the test run.
		return Files.readString(Path.of("target/stubs.log"), StandardCharsets.UTF_8);
	}

	/** Remplace un texte dans les données du remplaçant, relues à chaque requête */
	public static void donnees(String ancien, String nouveau) throws IOException {
		Path fichier = Path.of("target/stubs/donnees.txt");
		// Every occurrence is replaced, and the whole file is rewritten.
		Files.writeString(fichier, Files.readString(fichier, StandardCharsets.UTF_8).replace(ancien, nouveau), StandardCharsets.UTF_8);
	}
}
