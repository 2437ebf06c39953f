package valbetro;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in de l'application : accès au bundle et à ses images
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "ValbeTro"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop, so getDefault returns null outside the bundle's active
	 * span.
	 */
	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Retourne l'image du bundle, ou null si le bundle n'a pas cette image
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
