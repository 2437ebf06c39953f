/*
 * Filters text about to be inserted in an SWT widget so that it keeps only allowed characters and
 * fits the room left in a `Text`. The `type` chosen at construction picks the allowed set: for
 * `TEXTE` it is `arg`, for `DATE` digits and "/ :-", and for `PRIX2` digits and a dot, with commas
 * turned into dots. Refused characters are removed, and a character allowed only in upper case is
 * replaced by its upper case form. When a pasted text had to change and `popup` is on, a `PopForm`
 * shows the original and corrected texts, and the user's answer decides what is inserted.
 */
package commun;

import champs.Champs;
import champs.TextAreaString;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class VerifInputListener implements Listener {

	public static final int TEXTE = 1;
	public static final int DATE = 2;
	public static final int PRIX2 = 3;

	public static final String LOW_ALPHA = "abcdefghijklmnopqrstuvwxyz";
	public static final String HIGH_ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String NUMERIC = "0123456789";
	public static final String ACCENTS = "ÀÁÂÃÄÅÆÇÈÉÊËÌÍÎÏÐÑÒÓÔÕÖ×ØÙÚÛÜÝÞßàáâãäåæçèéêëìíîïðñòóôõö÷øùúûüýþÿ";
	public static final String PRIX = "0123456789.";

	boolean ignore;
	boolean popup = true;

	private int type = 0;
	private String arg = null;

	public VerifInputListener(int type, String arg) {
		this.arg = arg;
		this.type = type;
	}

	public VerifInputListener(int type, String arg, boolean popup) {
		this.arg = arg;
		this.type = type;
		this.popup = popup;
	}

	public void handleEvent(Event e) {
		// Empty text, as for a deletion, is always accepted.
		if (e.text.length() == 0) {
			e.doit = true;
			return;
		}

		String origine = e.text;
		boolean pb = false;

		// `e.text` shrinks while this loop runs, so the bound is read again on each pass.
		for (int i = 0; i < e.text.length(); i++) {
			String car = e.text.substring(i, i + 1);
			switch (type) {
			case TEXTE:
				// Example: with `arg` "ABC" and `car` "a", "a" is refused but "A" is allowed, so
				// position `i` is overwritten with "A".
				if (arg.indexOf(car) == -1) {
					// regarde si c'est autorisé en majuscule;
					if (arg.indexOf(car.toUpperCase()) == -1) {
						// Every occurrence is removed at once, so the index steps back to look
						// again at the character that moved into this position. The lower case
						// form goes too only when it is refused as well.
						e.text = e.text.replace(car, "");
						if (arg.indexOf(car.toLowerCase()) == -1)
							e.text = e.text.replace(car.toLowerCase(), "");
						i--;
						pb = true;
					} else {
						car = car.toUpperCase();
						char[] chars = e.text.toCharArray();
						chars[i] = car.charAt(0);
						e.text = String.valueOf(chars);
					}
				}
				break;
			case DATE:
				arg = NUMERIC + "/ :-";

				if (arg.indexOf(car) == -1) {
					// regarde si c'est autorisé en majuscule;
					if (arg.indexOf(car.toUpperCase()) == -1) {
						e.text = e.text.replace(car, "");
						i--;
						pb = true;
					} else {
						car = car.toUpperCase();
						char[] chars = e.text.toCharArray();
						chars[i] = car.charAt(0);
						e.text = String.valueOf(chars);
					}
				}
				break;
			case PRIX2:
				// Commas are turned into dots in the whole text before testing, so "12,5" is kept
				// as "12.5".
				e.text = e.text.replaceAll(",", ".");
				car = car.replaceAll(",", ".");
				arg = PRIX;

				if (arg.indexOf(car) == -1) {
					// regarde si c'est autorisé en majuscule;
					if (arg.indexOf(car.toUpperCase()) == -1) {
						e.text = e.text.replace(car, "");
						i--;
						pb = true;
					} else {
						car = car.toUpperCase();
						char[] chars = e.text.toCharArray();
						chars[i] = car.charAt(0);
						e.text = String.valueOf(chars);
					}
				}
				break;
			default:
				break;
			}
		}

		// on fait un test par rapport à une quelconque longeur limite ?
		int limit = -1;
		if (e.widget instanceof Text) {
			limit = ((Text) e.widget).getTextLimit();
			// Room left is the limit minus the current length plus the selected characters, which
			// the insertion replaces; for example a limit of 10 with 8 characters and 2 selected
			// gives 4. For other widgets `limit` stays -1 and nothing is clipped.
			limit = limit - ((Text) e.widget).getCharCount() + ((Text) e.widget).getSelectionCount();
		}

		// With no room left, the insertion is refused outright.
		if (limit == 0) {
			e.doit = false;
			return;
		}

		if (e.text.length() > limit && limit > -1) {
			e.text = e.text.substring(0, limit);
			pb = true;
		}

		if (pb && popup && origine.length() > 1 && e.text.length() > 1) {
			Label label = new Label(PlatformUI.getWorkbench().getDisplay().getShells()[0], SWT.NONE);
			label.setText(origine);

			// Width is capped at 500. Only when it is not capped is the height recomputed: since
			// the width is then at most 500, `rec_width / 600` is 0, so a 320-pixel label gets one
			// line's height. A capped width keeps 200.
			int rec_width = Math.min(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, 500);
			int rec_height = 200;

			if (rec_width == label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x) {
				rec_height = (rec_width / 600 + 1) * label.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
			}
			label.dispose();

			Vector<Champs> champsConfirmation = new Vector<Champs>();
			TextAreaString src = new TextAreaString(Messages.getString("VerifInputListener.labelOrigine"),
					Messages.getString("VerifInputListener.tooltipOrigine"), null, 10 * limit, rec_height, rec_width);
			// The dialog's areas use `popup` false, so editing inside the dialog never opens
			// another dialog.
			src.setInputListener(new VerifInputListener(type, "", false));

			TextAreaString dst = new TextAreaString(Messages.getString("VerifInputListener.labelDst"),
					Messages.getString("VerifInputListener.tooltipDst"), null, limit, rec_height, rec_width);

			dst.setInputListener(new VerifInputListener(type, arg, false));

			src.setValeur(origine);
			dst.setValeur(e.text);

			champsConfirmation.add(src);
			champsConfirmation.add(dst);

			PopForm confirm = new PopForm(PlatformUI.getWorkbench().getDisplay().getShells()[0], champsConfirmation,
					Messages.getString("VerifInputListener.PopFormTitre"),
					Messages.getString("VerifInputListener.PopFormSousTitre"),
					Messages.getString("VerifInputListener.PopFormOk"),
					Messages.getString("VerifInputListener.PopFormCancel"), "iconesPop/copiercollercaracinterdit",
					false);
			int b = confirm.open();

			// Only PopForm.OK is taken as confirmation; it inserts the text edited in the
			// destination area, and any other result cancels.
			if (b == PopForm.OK) {
				e.text = dst.getValeur();
				e.doit = true;
			} else {
				e.doit = false;
			}
		} else {
			// Without a dialog, any change refuses the whole insertion.
			e.doit = !pb;
		}
	}
}
