/*
 * Loads plugin images as SWT Images, picks a scaled version from screen DPI on Windows, and caches
 * each by name so later calls return the same Image. Get(File) and GetFile map a file to an icon
 * name from whether it is a directory and from its extension, and then go through the cache.
 * GetAwt separately loads an image file of the bundle as an AWT BufferedImage.
 */
package commun;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

import services.Services;

import valbetro.Activator;

public class NewImage
{

	static private HashMap<String, Image> images = new HashMap<String, Image>();
	/**
	 * 0 means not yet computed on Windows; on other platforms it is set to 100 on every call.
	 */
	static private int scale = 0;
	public static int getScale()
	{
		if (Services.getPlatform() == Services.WIN32)
		{
			if (NewImage.scale == 0)
			{
				int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
				try
				{
					// For example 96 dpi gives 100, 120 gives 125, 130 gives 133, 144 gives 150
					// and 192 gives 200.
					if (dpi < 100)
					{
						NewImage.scale = 100;
					}
					else if (dpi < 124)
					{
						NewImage.scale = 125;
					}
					else if (dpi < 140)
					{
						NewImage.scale = 133;
					}
					else if (dpi < 180)
					{
						NewImage.scale = 150;
					}
					else if (dpi >= 180)
					{
						NewImage.scale = 200;
					}
					else
					{
						NewImage.scale = 100;
					}
				}
				catch (Exception e)
				{
					NewImage.scale = 100;
				}
			}

			return NewImage.scale;
		}		
		NewImage.scale = 100;
		return NewImage.scale;
	}

	public static Image Get(String nom)
	{
		if (NewImage.images.containsKey(nom) == false)
		{
			try {
				//Get the image
				NewImage.getScale();
				Image img = null;
				// Above 100 it tries "name-scale" first, then "name-200" shrunk to scale×100/200
				// percent in integer math (150 gives 75, 133 gives 66), and otherwise the base
				// image enlarged to scale percent.
				if (NewImage.scale > 100)
				{	
					if (Activator.getImageDescriptor("/images/"
							+ nom + "-" + NewImage.scale) != null)
					{
					img = Activator.getImageDescriptor("/images/"
							+ nom + "-" + NewImage.scale).createImage();
					}
					else if (Activator.getImageDescriptor("/images/"
							+ nom + "-200") != null)
					{
						img = Activator.getImageDescriptor("/images/"
								+ nom + "-200").createImage();
						img = new Image(img.getDevice(), img
								.getImageData(Math.round(NewImage.scale * 100 / 200)));
					}					
					else
					{
						img = Activator.getImageDescriptor("/images/"
								+ nom).createImage();
						img = new Image(img.getDevice(), img
								.getImageData(NewImage.scale));
					}	
				}
				else
				{
					img = Activator.getImageDescriptor("/images/"
							+ nom).createImage();
				}
				
				// Only successful loads are cached; after an exception it returns null and the
				// next call tries again.
				NewImage.images.put(nom, img);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			
		}

		
		return NewImage.images.get(nom);
	}

	public static Image Get(File file)
	{
		// Sinon on en a besoin pour un ficher
		if (file == null)
		{
			return NewImage.Get("iconesFichiers/undef");
		}
		else if (file.isDirectory())
		{
			return NewImage.Get("iconesFichiers/directory");
		}
		else
		{
			return NewImage.GetFile(file.getName());
		}

	}

	public static Image GetFile(String fichier)
	{
		// matches needs the whole name to fit: ".htm" and ".pdf" may appear anywhere, image and
		// sound extensions only at the end, and case counts, so "PHOTO.JPG" gets the undef icon.
		if (fichier.matches(".*\\.htm.*"))
		{
			return NewImage.Get("iconesFichiers/web");
		}
		else if ((fichier.matches(".*\\.jpg"))
				|| (fichier.matches(".*\\.gif"))
				|| (fichier.matches(".*\\.png")))
		{
			return NewImage.Get("iconesFichiers/image");
		}
		else if (fichier.matches(".*\\.pdf.*"))
		{
			return NewImage.Get("iconesFichiers/pdf");
		}
		else if ((fichier.matches(".*\\.mp3"))
				|| (fichier.matches(".*\\.wav")))
		{
			return NewImage.Get("iconesFichiers/son");
		}
		else
		{
			return NewImage.Get("iconesFichiers/undef");
		}

	}

	// Pour afficher l'image
	public static BufferedImage GetAwt(String fichier)
	{
		File file = null;
		try
		{
			Bundle bundle = Activator.getDefault().getBundle();
			Path path = new Path("images/" + fichier); //$NON-NLS-1$
			URL url = FileLocator.find(bundle, path, Collections.EMPTY_MAP);
			URL fileUrl = null;

			try
			{
				fileUrl = FileLocator.toFileURL(url);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// If toFileURL failed, fileUrl is null, so getPath throws into the outer catch and the
			// method returns null.
			file = new File(fileUrl.getPath());
			return ImageIO.read(file);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
