package com.briritix.dsapigui.widgets;

import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.syntax.GenericAddress;
import com.briritix.dsapigui.ParallelThread;
import com.briritix.swt.DelayCheck;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * This widget gets user input about network addresses, specifically
 * hostnames/IP addresses and port numbers.
 */
public class AddressEditor extends Composite {
	private static final Logger logger = Logger.getLogger();

	public static class AEOptions {
		// True means that the entire widget should be read-only
		private boolean isReadOnly = false;
		
		// Set to true if the 'port' text widget should be displayed
		private boolean displayPort = true;
		
		// Values entered by the user for host and port
		private String hostStr = "";
		private int port = -1; // -1 means invalid port
		
		// Contents of the ToolTip for the port widget
		private String portToolTipStr = "The TCP port the server is listening on";

		// If set to true, an empty host is only shown as a warning (yellow background) and still counts as valid.
		// Otherwise an empty host is considered invalid.
		private boolean warnOnEmpty = false;

		// If set to true, the empty port will be considered invalid (displayed with a red background).
		private boolean errorOnEmptyPort = false;
		
		private boolean ipOnly = false;
		
		public void setReadOnly(boolean isReadOnly) {
			this.isReadOnly = isReadOnly;
		}
		
		public boolean getReadOnly() {
			return isReadOnly;
		}
		
		public void setDisplayPort(boolean displayPort) {
			this.displayPort = displayPort;
		}
		
		public boolean getDisplayPort() {
			return displayPort;
		}
		
		public void setHost(String hostStr) {
			if (hostStr != null) {
				this.hostStr = hostStr;
			}
		}
		
		public String getHost() {
			return hostStr;
		}
		
		public void setPort(int port) {
			this.port = port;
		}
		
		public int getPort() {
			return port;
		}

		public void setPortToolTip(String portToolTipStr) {
			if (portToolTipStr != null) {
				this.portToolTipStr = portToolTipStr;
			}
		}
		
		public String getPortToolTip() {
			return portToolTipStr;
		}
		
		public void setWarnOnEmpty(boolean warnOnEmpty) {
			this.warnOnEmpty = warnOnEmpty;
		}
		
		public boolean getWarnOnEmpty() {
			return warnOnEmpty;
		}
		
		public void setErrorOnEmptyPort(boolean errorOnEmptyPort) {
			this.errorOnEmptyPort = errorOnEmptyPort;
		}	
		
		public boolean getErrorOnEmptyPort() {
			return errorOnEmptyPort;
		}
		
		public void setIPOnly(boolean ipOnly) {
			this.ipOnly = ipOnly;
		}
		
		public boolean isIPOnly() {
			return ipOnly;
		}
	}
	
	private AEOptions aeOptions; // current options
	
	private String normalToolTip; // Normal tooltip without errors (dynamic for IP/DNS)
	private Text hostText; // Edit widget that gets hostname/IP of the server
	private Text portText; // Edit widget that gets TCP port of the server
	private String errorStr; // String describing the last host validation error, or null
	
	private DelayCheck dc;
	
	private boolean isHostValid = true; 
	private boolean isPortValid = true;

	private final List<UpdateListener> listenerList = new ArrayList<UpdateListener>();
	
	public AddressEditor(Composite parent, int style) {
		this(parent, style, null);
	}
	
	public AddressEditor(Composite parent, int style, AEOptions aeOptions) {
		super(parent, style);

		SWTUtil.setGridLayout(this, 4);
		
		this.aeOptions = aeOptions;
		if (this.aeOptions == null) {
			this.aeOptions = new AEOptions();
		}
		
		int widgetStyle = SWT.NONE; // style specific to widget
		if (this.aeOptions.isReadOnly) {
			widgetStyle = SWT.READ_ONLY;
		}
		
		normalToolTip = this.aeOptions.ipOnly ? "The IP address of the server,\ne.g. 192.16.0.1" :
			"The hostname or IP address of the server,\ne.g. server.example.com or 192.16.0.1";
		
		// Runs after edits settle. It copies the widget text into aeOptions and flags a field as
		// changed only when its value differs, so validate rechecks just what changed. The widget
		// may be disposed by the time this runs.
		dc = new DelayCheck() {
			public void run() {
				if (!SWTUtil.isWidgetThere(hostText)) {
					return;
				}
				
				boolean hostChanged = false;
				
				{
					String hoststr = hostText.getText();
					if (!AddressEditor.this.aeOptions.hostStr.equals(hoststr)) {
						AddressEditor.this.aeOptions.hostStr = hoststr;
						hostChanged = true;
					}
				}
				
				boolean portChanged = false;
			
				if (AddressEditor.this.aeOptions.displayPort) {
					int porti;
					try {
						porti = Integer.parseInt(portText.getText());
					} catch (NumberFormatException nfe) {
						// Empty text is possible and can be treated as a special undefined port value.
						// However we don't expect any other non-integers there since our verify listener filters them
						
						if (portText.getText().length() != 0) {
							// Only empty text is expected to fail parsing, because the verify
							// listener admits digits alone. Empty text maps to -1, and any other
							// parse failure is treated as unexpected.
							throw logger.unexpected(nfe); 
						}
						porti = -1; // Invalid
					}
					
					if (AddressEditor.this.aeOptions.port != porti) { 
						AddressEditor.this.aeOptions.port = porti;
						portChanged = true;
					}
				}

				validate(hostChanged, portChanged);
			}
		};
		
		VLabel hostLabel = new VLabel(this, SWT.NONE);
		hostLabel.setText(this.aeOptions.ipOnly ? "IP Address:" : "Hostname:");
		
		hostText = new Text(this, SWT.BORDER | widgetStyle);
		// A negative template makes the field grab extra width, with a minimum of five template
		// characters.
		setupTextField(hostText, this.aeOptions.hostStr, -5);
		 // Default size: the hostnames are expected to be long
		
		hostText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dc.start();
			}
		});
		
		hostText.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				forceCheck();
			}
		});		
		
		if (this.aeOptions.displayPort) {
			VLabel portLabel = new VLabel(this, SWT.NONE);
			portLabel.setText("Port:");
		
			portText = new Text(this, SWT.BORDER | widgetStyle);
			setupTextField(portText, "", 5); // Default size: 5 digits
			portText.setToolTipText(this.aeOptions.portToolTipStr);
			
			// This is called before the modify listener is attached, so it fills the field without
			// starting a delayed check. A port of -1 shows as empty text.
			setPort(this.aeOptions.port);
			
			// The delayed check relies on this filter, so non-numeric text other than empty never
			// reaches parseInt.
			portText.addVerifyListener(new DecimalVerifyListener(0,65535));
			portText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					dc.start();
				}
			});
			
			portText.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
	
				public void focusLost(FocusEvent e) {
					forceCheck();
				}
			});		
		}
		
		// Perform the initial validation (the form is loaded with the fixed values)
		validate(true, true);
	}
	
	/**
	 * Sets up the text field, sets its default size from the template and initializes it to the 'deftext'.
	 * @param w The input control 
	 * @param deftext Default text
	 * @param template The number of characters the text should occupy. If negative, the control will be expanding.
	 */
	public static void setupTextField(Text w, String deftext, int template) {
		// The template text is shown only to measure the field and is replaced by deftext below.
		// Its length caps the template at 57 characters; a larger value makes substring throw.
		// With template 5 or -5, "55555" is measured; 5 fixes the width, while -5 sets only a
		// minimum and lets the field grow.
		final String maxsyms = "555555555555555555555555555555555555555555555555555555555"; 
		w.setText(maxsyms.substring(0, template < 0 ? -template : template));
	        
		// The minimum/default size is based on the widget text size with template pattern
		Point pt = w.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	        
		GridData gd;
		if (template < 0) {
			gd = new GridData(SWT.FILL,SWT.CENTER, true, false);
			gd.minimumWidth = pt.x;
		} else {
			gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
			gd.widthHint = pt.x;
		}
	    w.setLayoutData(gd);
	        
	    w.setText(deftext);	        
	}
	
	/**
	 * Validation
	 * @param checkHost Whether the host field should be checked
	 * @param checkPort Whether the port field should be checked
	 */
	private void validate(boolean checkHost, boolean checkPort) {
		// The result resets on each host check. With warnOnEmpty, an empty host gets warning
		// colors but stays valid, though errorStr still holds the message.
		if (checkHost) {
			isHostValid = true;
			errorStr = null;
			try {
				GenericAddress.validateHost(aeOptions.hostStr);
				if (this.aeOptions.ipOnly) {
					GenericAddress.checkIP(aeOptions.hostStr);
				}
				hostText.setToolTipText(normalToolTip);
				SWTUtil.showErrorColors(hostText, false, false);
			} catch (BadValueException e) {
				errorStr = e.getLocalizedMessage();
				hostText.setToolTipText(errorStr);
				
				// Special case: empty address with warnOnEmpty set is only a warning
				if (aeOptions.warnOnEmpty && aeOptions.hostStr.length() == 0) {
					SWTUtil.showErrorColors(hostText, false, true);
				} else {
					SWTUtil.showErrorColors(hostText, true, false);
					isHostValid = false;
				}
			}
	
			// This runs after every host check but starts a lookup only for a valid, non-empty
			// name when ipOnly is off.
			checkHostAccessible();
		}
		
		// The port is judged only when errorOnEmptyPort is set. Otherwise isPortValid keeps its
		// initial true.
		if (this.aeOptions.errorOnEmptyPort && checkPort) {
			isPortValid = true;
			try {
				GenericAddress.validateAbsolutePort(aeOptions.port);
				portText.setToolTipText(aeOptions.portToolTipStr);
				SWTUtil.showErrorColors(portText, false, false);
			} catch (BadValueException e) {
				portText.setToolTipText(e.getLocalizedMessage());
				SWTUtil.showErrorColors(portText, true, false);
				isPortValid = false;
			}
		}
		
		// Inform listener(s)
		if (checkHost || checkPort) {
			// Listeners get the combined validity even when only one field was checked. Null
			// entries are skipped.
			for (UpdateListener l : listenerList) {
				if (l != null) {
					l.updated(isHostValid && isPortValid);
				}
			}
		}
	}
	
	private void checkHostAccessible() {
		if (isHostValid && aeOptions.hostStr.length() != 0 && !this.aeOptions.ipOnly) {
			hostText.setToolTipText("Checking accessibility of host");
			// Warning colors mark the pending lookup. Its outcome changes only colors and tooltip,
			// never isHostValid, so an unreachable host still counts as valid.
			SWTUtil.showErrorColors(hostText, false, true);

			ParallelThread pt = new ParallelThread() {
				// This captures the name at start. Results are dropped in foreground and exception
				// if the user has since changed the text, so a slow lookup cannot overwrite a
				// newer state.
				String hostToCheck = aeOptions.hostStr;
				@Override
				public void background() throws Exception {
					GenericAddress.validateHostAccessible(hostToCheck);
				}

				@Override
				public void foreground() throws Exception {
					if (!SWTUtil.isWidgetThere(hostText) || hostToCheck.compareTo(hostText.getText()) != 0) {
						return; // Invalid check, discard it
					}
					hostText.setToolTipText(normalToolTip);
					SWTUtil.showErrorColors(hostText, false, false);					
				}

				@Override
				public boolean exception(Exception e) {
					// Only BadValueException is consumed here; any other exception is reported
					// back as not handled.
					if (e instanceof BadValueException) {
						if (!SWTUtil.isWidgetThere(hostText) || hostToCheck.compareTo(hostText.getText()) != 0) {
							return true; // Invalid check, discard it
						}
	
						hostText.setToolTipText(e.getLocalizedMessage());
						SWTUtil.showErrorColors(hostText, false, true);
						
						return true;
					}
					return false;
				}
			};
			
			boolean status = pt.start(true);

			// If the lookup could not be started, the warning colors stay and only the tooltip
			// explains why.
			if (!status) {
				hostText.setToolTipText("Unable to verify accessibility of host. Please try again later.");
			}			
		}
	}
	
	public String getHost() {
		return aeOptions.hostStr;
	}
	
	public void setHost(String host) {
		if (hostText != null) {
			// Setting the text goes through the modify listener and the delayed check, so getHost
			// returns the old value until that check runs or forceCheck is called.
			hostText.setText(host);
		} else {
			aeOptions.setHost(host);
		}
	}
	
	public int getPort() {
		return aeOptions.port;
	}
	
	public void setPort(int port) {
		if (this.aeOptions.displayPort) {
			String portStr = "";
			if (port != -1) {
				portStr = "" + port;
			}
			// As with setHost, aeOptions.port is updated only once the delayed check runs.
			portText.setText(portStr);
		}
	}
	
	public void setPortToolTip(String tt) {
		if (this.aeOptions.displayPort && tt != null) {
			aeOptions.portToolTipStr = tt;
			portText.setToolTipText(aeOptions.portToolTipStr);
		}
	}

	public String getErrorStr() {
		return errorStr;
	}	
	
	/**
	 * Adds an update listener to be notified when the widget state changes.
	 * The listener receives a boolean notification indicating whether the current state of the widget is valid.
	 */
	public void addUpdateListener(UpdateListener l) {
		listenerList.add(l);
	}
	
	public void removeUpdateListener(UpdateListener l) {
		listenerList.remove(l);
	}
	
	public void forceCheck() {
		// Both fields call this on focus loss, so values are committed when the user leaves a
		// field.
		dc.force();
	}
	
	public boolean isValid() {
		// This reflects the last validate call. The background accessibility lookup never affects
		// it.
		return isHostValid && isPortValid;
	}
}
