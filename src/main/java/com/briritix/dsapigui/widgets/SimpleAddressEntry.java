package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.widgets.AddressEditor.AEOptions;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A simple address entry; this widget builds a default server address from the entered hostname.
 *
 * To obtain the result, getHost() and getPresentationAddress() can be called. A UpdateListener may also be
 * added with addUpdateListener().  The listener is called each time the address is updated, with whether
 * the address in the widget is valid.
 *
 * The complexity of presentation address selectors is such that for more detailed address entry, see PAWrapper.
 *
 * @see PAWrapper
 */
public class SimpleAddressEntry extends Composite {

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();

	private String hostname = null;
	private PresentationAddress paddr = null;

	public SimpleAddressEntry(Composite parent, int style) {

		// The composite always uses SWT.NONE. The style argument goes to the inner AddressEditor
		// instead.
		super(parent, SWT.NONE);

		/* Container */
		setLayout(new GridLayout());

		AEOptions aeo = new AEOptions();
		aeo.setDisplayPort(false);
		aeo.setWarnOnEmpty(true);

		final AddressEditor editor = new AddressEditor(this, style, aeo);
		editor.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		editor.addUpdateListener(new UpdateListener() {
			public void updated(boolean status) {
				// An invalid entry clears both the host and the address.
				if (!status) {
					paddr = null;
					hostname = null;
				}
				else {
					// hostname must be set before constructAddress, which reads it.
					hostname = editor.getHost();
					constructAddress();
				}

				// Listeners get the editor's status, so true can arrive while paddr is null
				// because the address could not be built.
				for (UpdateListener listener : listenerList) {
					if (listener != null) listener.updated(status);
				}	
			}
		});
	}

	/**
	 * Adds a notification to be called whenever the address editor reports an update, with whether
	 * the address is valid.
	 * <P>
	 * To remove the notification, see {@link #removeUpdateListener(UpdateListener) removeUpdateListener}.
	 *
	 * @param listener listener to add, which takes params as given.
	 */
	public void addUpdateListener(UpdateListener listener) {
		listenerList.add(listener);
	}

	/**
	 * Removes the listener to changes of the address in the widget.
	 *
	 * @param listener listener to remove.
	 */
	public void removeUpdateListener(UpdateListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Construct a presentation address from the current hostname, if entered.
	 */
	private void constructAddress() {
		try {
			// Either failure leaves paddr null. The hostname is kept.
			paddr = PresentationAddress.createDefaultServerAddress(this.hostname);
		} catch (BadValueException e) {
			paddr = null;
		} catch (BadSyntaxException e) {
			paddr = null;
		}
	}

	/**
	 * Returns a presentation address based on the hostname entered into the editor.
	 *
	 * @return The canonical presentation address, or null if none could be built.
	 */
	public PresentationAddress getPresentationAddress() {
		return paddr;
	}

	/**
	 * Retrieve the current hostname entered into the widget, as identified by the {@link AddressEditor AddressEditor widget}. 
	 * 
	 * @return The current hostname, or null if the address is not entered / valid.
	 */
	public String getHost() {
		return hostname;
	}
}
