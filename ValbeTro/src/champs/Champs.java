/*
 * Common contract for form fields: build an input or a read-only label pair into a section, sync
 * from the widget, copy values.
 */
package champs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public interface Champs {
	public void ajoutF(FormToolkit toolkit, Composite section);
	public String getLabel();
	public void declone( Champs champLocal);
	public Champs reclone();
	public void update();
	public void ajoutLabel(FormToolkit toolkit, Composite section);
	public String getValeurString();	
}
