package commun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Décompression d'une archive zip
 */
public class UnZip {

	/**
	 * Extrait toutes les entrées du zip dans le répertoire, en créant les répertoires
	 * 
	 * @return faux si la décompression échoue
	 */
	public static boolean unzip(File zip, File repertoire) {
		try (InputStream in = new FileInputStream(zip); ZipInputStream zin = new ZipInputStream(in)) {
			ZipEntry entree;
			while ((entree = zin.getNextEntry()) != null) {
				File fichier = new File(repertoire, entree.getName());
				if (entree.isDirectory()) {
					fichier.mkdirs();
				} else {
					// A file entry may come before its directory entry, so the parent folders are
					// created for each file.
					fichier.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(fichier)) {
						// transferTo copies only up to the end of the current entry, not the whole
						// archive.
						zin.transferTo(out);
					}
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
