package commun;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time of 0 stands for "no date": null or unparsable input gives it, and the display methods
 * return an empty string for it.
 */
public class DateLocal extends Date {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared two-digit format: 5 becomes "05".
	 */
	public static DecimalFormat decimalFormat = new DecimalFormat("00"); //$NON-NLS-1$

	/**
	 * Constructeur par défaut ; utilise l'heure courante

	 */
	public DateLocal() {
		this(new Date().getTime());
	}

	/**
	 * Constructeur à partir d'un objet java.util.Date
	 * 
	 * @param date
	 */
	public DateLocal(Date date) {
		if (date != null) {
			super.setTime(date.getTime());
		} else {
			super.setTime(0);
		}
	}

	/**
	 * Constructeur à partir d'un format de date xml ou base de données
	 * 
	 * @param chaine
	 */
	public DateLocal(String chaine) {
		if (chaine == null) {
			super.setTime(0);
			return;
		}

		// Everything from the first "+" is dropped, so an offset such as "+01" is ignored and the
		// string is read in the default time zone.
		if (chaine.matches(".*\\+.*")) { //$NON-NLS-1$
			String[] tmp = chaine.split("\\+"); //$NON-NLS-1$
			chaine = tmp[0];
		}

		String dateFormatString = ""; //$NON-NLS-1$
		SimpleDateFormat format;
		try {
			// Patterns are tried in this order and the first that parses wins; with "yy" a
			// four-digit year is kept as written, so "05/03/2024" is taken at the "dd/MM/yy" step
			// as 2024.
			dateFormatString = "dd/MM/yy HH:mm:ss"; //$NON-NLS-1$
			format = new SimpleDateFormat(dateFormatString);
			super.setTime(format.parse(chaine).getTime());
		} catch (ParseException e) {
			try {
				dateFormatString = "dd/MM/yyyy HH:mm:ss"; //$NON-NLS-1$
				format = new SimpleDateFormat(dateFormatString);
				super.setTime(format.parse(chaine).getTime());
			} catch (ParseException e1) {
				try {
					dateFormatString = "yyyy-MM-dd HH:mm"; //$NON-NLS-1$
					format = new SimpleDateFormat(dateFormatString);
					super.setTime(format.parse(chaine).getTime());
				} catch (ParseException e2) {
					try {
						dateFormatString = "dd-MM-yy HH:mm:ss"; //$NON-NLS-1$
						format = new SimpleDateFormat(dateFormatString);
						super.setTime(format.parse(chaine).getTime());
					} catch (ParseException e3) {
						try {
							dateFormatString = "yyyy-MM-dd"; //$NON-NLS-1$
							format = new SimpleDateFormat(dateFormatString);
							super.setTime(format.parse(chaine).getTime());
						} catch (ParseException e4) {
							try {
								dateFormatString = "dd/MM/yy"; //$NON-NLS-1$
								format = new SimpleDateFormat(dateFormatString);
								super.setTime(format.parse(chaine).getTime());
							} catch (ParseException e5) {
								try {
									dateFormatString = "dd/MM/yyyy"; //$NON-NLS-1$
									format = new SimpleDateFormat(
											dateFormatString);
									super.setTime(format.parse(chaine).getTime());
								} catch (ParseException e6) {
									try {
										dateFormatString = "dd-MM-yy"; //$NON-NLS-1$
										format = new SimpleDateFormat(
												dateFormatString);
										super.setTime(format.parse(chaine)
												.getTime());
									} catch (ParseException e7) {
										try {
											dateFormatString = "dd-MM-yyyy"; //$NON-NLS-1$
											format = new SimpleDateFormat(
													dateFormatString);
											super.setTime(format.parse(chaine)
													.getTime());
										} catch (ParseException e8) {
											super.setTime(0);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Constructeur à partir d'un objet long contenant une date
	 * 
	 * @param time
	 */
	public DateLocal(long time) {
		super.setTime(time);
	}

	/**
	 * Renvoie la date sous forme d'un objet java.util.Date
	 */
	public Date recupDate() {
		return this;
	}

	/**
	 * Renvoie une chaine de la date formatée pour la base de données
	 */
	public String recupDateBase() {
		if (super.getTime() != 0) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
			return dateFormat.format(this);
		} else {
			return "0000-00-00"; //$NON-NLS-1$
		}
	}

	/**
	 * Renvoie une chaine de jour+heure formatée pour la base de données
	 */
	public String recupDateTimeBase() {
		if (super.getTime() != 0) {
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
			return dateFormat.format(this);
		} else {
			// A zero time gives the date-only "0000-00-00" here too.
			return "0000-00-00"; //$NON-NLS-1$
		}
	}

	/**
	 * Renvoie une chaine de la date formatée pour affichage local
	 */
	public String recupDateAff() {
		if (super.getTime() != 0) {
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy"); //$NON-NLS-1$
			return dateFormat.format(this);
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Renvoie une chaine de jour+heure formatée pour affichage local
	 */
	public String recupDateTimeAff() {
		if (super.getTime() != 0) {
			DateFormat dateFormat = new SimpleDateFormat(
					"dd/MM/yyyy HH:mm:ss"); //$NON-NLS-1$
			return dateFormat.format(this);
		} else {
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Renvoie une durée formatée en heures, minutes et secondes selon un nombre de secondes
	 * @param seconds
	 */
	public static String format(int seconds) {
		// 3725 seconds gives 1 h, 02 min, 05 s; hours appear only when above zero and are not
		// wrapped at 24.
		int minutes = seconds / 60;
		int newSeconds = seconds % 60;
		int hours = minutes / 60;
		int newMinutes = minutes % 60;

		String retour = Messages.getString("DateLocal.displayTimePrefixe"); //$NON-NLS-1$

		if (hours > 0) {
			retour += Messages.getString("DateLocal.displayTimeHeurePrefixe") + decimalFormat.format(hours) + Messages.getString("DateLocal.displayTimeHeureSuffixe"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		retour += Messages.getString("DateLocal.displayTimeMinPrefixe") + decimalFormat.format(newMinutes) + Messages.getString("DateLocal.displayTimeMinSuffixe"); //$NON-NLS-1$ //$NON-NLS-2$
		retour += Messages.getString("DateLocal.displayTimeSecPrefixe") + decimalFormat.format(newSeconds) + Messages.getString("DateLocal.displayTimeSecSuffixe"); //$NON-NLS-1$ //$NON-NLS-2$
		return retour;
	}

}
