/*
 * Checks input rules on real SWT widgets, with a new Shell per test: VerifInput validating whole
 * strings, VerifInputListener rewriting typed text, DateLocal parsing and formatting, field values
 * kept after their widgets are disposed, the date picker button, PopForm checks in global and
 * per-field modes, and ComboInt key mapping. saisir feeds one Event through a listener the way SWT
 * would. formulaire queues the form buttons, opens a one-field PopForm and calls
 * Utilisateur.calmer() again after an accepted form.
 */
package commun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import champs.Champs;
import champs.ComboInt;
import champs.TextAreaString;
import champs.TextDate;
import champs.TextFloat;
import champs.TextString;
import valbetro.Utilisateur;

/**
 * Règles de saisie : validation des textes, filtre des caractères, dates, formulaires et listes.
 */
public class SaisieTest {

	/**
	 * Parent of each test's widgets; ouvrir creates it and fermer disposes it, so no widget
	 * survives into the next test.
	 */
	private Shell shell;

	@BeforeEach
	public void ouvrir() {
		Utilisateur.calmer();
		shell = new Shell();
	}

	@AfterEach
	public void fermer() {
		shell.dispose();
	}

	@Test
	public void verifInput() {
		// TEXTE with allowed set ABC and limit 3: lower case passes, so case is ignored, but a
		// fourth character or a character outside the set fails.
		VerifInput texte = new VerifInput(VerifInput.TEXTE, "ABC", 3, false);
		assertTrue(texte.isValide("abc"));
		assertFalse(texte.isValide("abca"));
		assertFalse(texte.isValide("a$"));
		// DATE accepts day first with slash or dash and a two- or four-digit year; year-first text
		// is refused.
		VerifInput date = new VerifInput(VerifInput.DATE, null, 0, false);
		assertTrue(date.isValide("01/10/2007"));
		assertTrue(date.isValide("1-10-07"));
		assertFalse(date.isValide("2007-10-01"));
		// PRIX2 takes digits with at most two decimals; a trailing point is allowed, a leading one
		// is not.
		VerifInput prix = new VerifInput(VerifInput.PRIX2, null, 0, false);
		assertTrue(prix.isValide("12") && prix.isValide("12.") && prix.isValide("12.50"));
		assertFalse(prix.isValide(".5") || prix.isValide("12.505"));
		// Type 0 is none of the named kinds, and it refuses even a character from the allowed set.
		assertFalse(new VerifInput(0, "ABC", 3, false).isValide("A"));
	}

	/** Saisie de texte dans le champ, passée au filtre comme le fait SWT */
	private Event saisir(VerifInputListener filtre, Text champ, String texte) {
		// Only widget and text are set, as SWT does for a verify event; the caller reads back the
		// rewritten text and the doit flag.
		Event e = new Event();
		e.widget = champ;
		e.text = texte;
		filtre.handleEvent(e);
		return e;
	}

	@Test
	public void verifInputListener() {
		Text champ = new Text(shell, SWT.BORDER);
		// The upper-case filter turns allowed letters into capitals; when it drops a character
		// such as $, it keeps the rest but sets doit to false.
		VerifInputListener majuscules = new VerifInputListener(VerifInputListener.TEXTE, "ABC", false);
		Event e = saisir(majuscules, champ, "ab");
		assertEquals("AB", e.text);
		assertTrue(e.doit);
		e = saisir(majuscules, champ, "a$b");
		assertEquals("AB", e.text);
		assertFalse(e.doit);
		// la majuscule refusée part seule, les minuscules permises restent
		e = saisir(new VerifInputListener(VerifInputListener.TEXTE, "abc", false), champ, "Aab");
		assertEquals("ab", e.text);

		// With limit 5 and ABC already present, only 5 - 3 = 2 of the three inserted characters
		// fit, so the text becomes AB and doit false; a full field refuses even one character.
		champ.setTextLimit(5);
		champ.setText("ABC");
		e = saisir(majuscules, champ, "ABC");
		assertEquals("AB", e.text);
		assertFalse(e.doit);
		champ.setText("ABCAB");
		assertFalse(saisir(majuscules, champ, "A").doit);

		Text autre = new Text(shell, SWT.BORDER);
		// The date filter drops the letter but keeps digits and separators; the price filter turns
		// the comma into a point and accepts.
		e = saisir(new VerifInputListener(VerifInputListener.DATE, null, false), autre, "12a/05");
		assertEquals("12/05", e.text);
		assertFalse(e.doit);
		e = saisir(new VerifInputListener(VerifInputListener.PRIX2, null, false), autre, "12,5");
		assertEquals("12.5", e.text);
		assertTrue(e.doit);
	}

	@Test
	public void dateLocal() {
		// Both day-first and year-first input parse; time output adds seconds as :00. Text that
		// does not parse, or null, gives time 0, shown as empty but stored as 0000-00-00.
		assertEquals("25/12/2024", new DateLocal("25/12/2024").recupDateAff());
		assertEquals("25/12/2024 10:30:00", new DateLocal("2024-12-25 10:30").recupDateTimeAff());
		assertEquals("2024-12-25", new DateLocal("2024-12-25").recupDateBase());
		DateLocal zero = new DateLocal("pas une date");
		assertEquals(0, zero.getTime());
		assertEquals("", zero.recupDateAff());
		assertEquals("0000-00-00", zero.recupDateBase());
		assertEquals(0, new DateLocal((String) null).getTime());
	}

	@Test
	public void valeursHorsDuFormulaire() {
		// Once the field is shown, setValeur(null) is read back as an empty string.
		TextString nom = new TextString("Nom", "", null, 10);
		nom.ajoutF(null, shell);
		nom.setValeur("x");
		nom.setValeur(null);
		assertEquals("", nom.getValeurString());

		// formulaire fermé : la valeur est gardée sans le widget détruit
		Shell ferme = new Shell();
		// The widgets are built in a Shell that is then disposed, so setValeur and getValeur must
		// work on stored values alone; a TextDate that never got a widget reads as empty.
		TextFloat prix = new TextFloat("Prix", "", null, 10);
		prix.ajoutF(null, ferme);
		TextAreaString zone = new TextAreaString("Texte", "", null, 100, 50, 100);
		zone.ajoutF(new FormToolkit(ferme.getDisplay()), ferme);
		ferme.dispose();
		prix.setValeur(2.5f);
		assertEquals(2.5f, prix.getValeur());
		zone.setValeur("après");
		assertEquals("après", zone.getValeur());
		assertEquals("", new TextDate("Date", "", null, 10).getValeurString());
	}

	@Test
	public void calendrier() {
		TextDate date = new TextDate("Date", "", null, 10);
		date.ajoutF(null, shell);
		// The picker button is the second child of the date text's parent. OK fills in today's
		// date, Cancel leaves the text empty.
		Control bouton = date.getValeurF().getParent().getChildren()[1];
		Utilisateur.repondre("OK");
		bouton.notifyListeners(SWT.MouseDown, new Event());
		assertEquals(new DateLocal().recupDateAff(), date.getValeur().recupDateAff());
		Utilisateur.repondre("Cancel");
		bouton.notifyListeners(SWT.MouseDown, new Event());
		assertEquals("", date.getValeurF().getText());
	}

	/** Ouvre un formulaire d'un champ et le valide, puis l'annule s'il reste ouvert */
	private int formulaire(Object verif, Champs champ) {
		// Valider is pressed first; if a failed check keeps the form open, Annuler closes it and
		// open returns CANCEL. After OK the unused Annuler answer is dropped by calmer so it
		// cannot answer a later dialog.
		Vector<Champs> champs = new Vector<>();
		champs.add(champ);
		Utilisateur.repondre("Valider", "Annuler");
		int retour = new PopForm(shell, champs, "Titre", "Sous-titre", "Valider", "Annuler", verif).open();
		if (retour == PopForm.OK)
			Utilisateur.calmer();
		return retour;
	}

	@Test
	public void formulaireModeGlobal() {
		TextString texte = new TextString("Nom", "", null, 10);
		// With verif true every field must be filled: empty text, float and date, an unselected
		// combo and the too-short text area are refused. The error shown ends with the subtitle
		// followed by the field's error message.
		assertEquals(PopForm.CANCEL, formulaire(true, texte));
		String erreur = Messages.getString("PopForm.errChamp1") + "Nom" + Messages.getString("PopForm.errTextString");
		assertTrue(Utilisateur.vus.stream().anyMatch(v -> v.endsWith("Sous-titre" + erreur)), Utilisateur.vus::toString);
		texte.setValeur("x");
		assertEquals(PopForm.OK, formulaire(true, texte));

		TextFloat prix = new TextFloat("Prix", "", null, 10);
		assertEquals(PopForm.CANCEL, formulaire(true, prix));
		prix.setValeur(2.5f);
		assertEquals(PopForm.OK, formulaire(true, prix));

		TextDate date = new TextDate("Date", "", null, 10);
		assertEquals(PopForm.CANCEL, formulaire(true, date));
		date.setValeur(new DateLocal("25/12/2024"));
		assertEquals(PopForm.OK, formulaire(true, date));

		TextAreaString zone = new TextAreaString("Texte", "", null, 100, 50, 100);
		zone.setValeur("court");
		assertEquals(PopForm.CANCEL, formulaire(true, zone));
		zone.setValeur("assez long");
		assertEquals(PopForm.OK, formulaire(true, zone));

		ComboInt liste = liste();
		assertEquals(PopForm.CANCEL, formulaire(true, liste));
		liste.setValeur(0);
		assertEquals(PopForm.OK, formulaire(true, liste));
		// sans contrôle, le formulaire vide est accepté
		assertEquals(PopForm.OK, formulaire(false, new TextString("Nom", "", null, 10)));
	}

	@Test
	public void formulaireModeParChamp() {
		// In per-field mode each Boolean marks one field as mandatory. The combo set to 0 is still
		// refused when mandatory, while an empty text field passes when not.
		ComboInt liste = liste();
		liste.setValeur(0);
		Vector<Boolean> obligatoires = new Vector<>();
		obligatoires.add(true);
		assertEquals(PopForm.CANCEL, formulaire(obligatoires, liste));
		obligatoires.set(0, false);
		assertEquals(PopForm.OK, formulaire(obligatoires, new TextString("Nom", "", null, 10)));
	}

	private ComboInt liste() {
		// Two-item combo built without a key list, used by both form tests.
		ComboInt liste = new ComboInt("Choix", "", null);
		Vector<String> contenu = new Vector<>();
		contenu.add("zéro");
		contenu.add("un");
		liste.setContenu(contenu);
		return liste;
	}

	@Test
	public void comboInt() {
		// Keys 3 and 1 pick and order the items: the combo shows trois then un, and setValeur(1)
		// selects index 1 by key. Selecting index 0 reads key 3. After enlever(0) the value is -1
		// until a new selection, and index 0 now maps to key 1.
		ComboInt liste = new ComboInt("Choix", "", null);
		Vector<String> contenu = new Vector<>();
		for (String s : new String[] { "zéro", "un", "deux", "trois" })
			contenu.add(s);
		Vector<Integer> cles = new Vector<>();
		cles.add(3);
		cles.add(1);
		liste.setContenu(contenu, cles);
		liste.setValeur(1);
		liste.ajoutF(null, shell);
		Combo combo = liste.getValeurF();
		assertEquals("trois", combo.getItem(0));
		assertEquals(1, combo.getSelectionIndex());
		combo.select(0);
		assertEquals(3, liste.getValeur());
		assertEquals("trois", liste.getValeurString());
		liste.enlever(0);
		assertEquals(-1, liste.getValeur());
		combo.select(0);
		assertEquals(1, liste.getValeur());
		assertEquals("un", liste.getValeurString());
	}
}
