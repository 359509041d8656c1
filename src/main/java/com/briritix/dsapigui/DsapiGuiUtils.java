package com.briritix.dsapigui;

import com.briritix.crypto.x509.OtherName;
import com.briritix.crypto.x509.OtherNameException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.bulk.DeleteSubTree;
import com.briritix.dsapi.bulk.DirectoryScanDN;
import com.briritix.dsapi.bulk.LDIFDump;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.rbac.swig.JRBaseLabelCatalog;
import com.briritix.rbac.swig.JRClearance;
import com.briritix.rbac.swig.JRClearanceCatalog;
import com.briritix.rbac.swig.JRException;
import com.briritix.rbac.swig.JRLabelCatalog;
import com.briritix.rbac.swig.JRMultiPolicy;
import com.briritix.rbac.swig.JRPolicy;
import com.briritix.sdatgui.dialogs.ClearanceProviderDialog;
import com.briritix.sdatgui.dialogs.ClearanceViewerDialog;
import com.briritix.swt.BackgroundTask;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.icons.Icon;
import com.briritix.util.Logger;
import com.briritix.x509gui.widgets.CSRContentsBrowser;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Utility functions that could be used by GUI classes
 */
public class DsapiGuiUtils
{
	static Logger logger = Logger.getLogger();
	
	// Shared based icons
	static public Image errorIcon = Icon.get("common/error_triangle_16.png");
	static public Image warnIcon = Icon.get("common/warning_triangle_16.png");
	
	static public Image missingIcon = Icon.get("dit-icons/search_missing_node.png");
	static public Image glueIcon = Icon.get("dit-icons/search_glue_node.png");
	
	static public final String passphraseName = "Profile passphrase";
	
	/*
	 * Runs an LDIF dump in the background.  If "skipFirstEntry" is set, the first
	 * entry of the scan is skipped before the dump starts.
	 */
	static public void doLDIFDump(final BriritixDirectorySession session,
	                              final Shell shell,
	                              final String path,
	                              DN dn,
	                              int scope,
	                              boolean interactive,
	                              boolean defaultEntry,
	                              final boolean skipFirstEntry,
	                              final String additionalWarningInfoStr) {
		// The dump reads from this same scan, so advancing the scan in background() before
		// dump.run() is what makes the dump start after the first entry.
		final DirectoryScanDN scan = new DirectoryScanDN(session, dn, scope);
		final LDIFDump dump = new LDIFDump(session, scan, path, interactive, defaultEntry);
		final BackgroundTask bgtask = BackgroundTask.start(new BackgroundTask("Running LDIF dump ...") {
			public void background() {
				if (skipFirstEntry) {
					/* Attempt to move past the first entry */
					scan.next();
				}
				dump.run();
			}
			public void foreground() {
				// Runs on the GUI thread once the task ends and takes at most 100 of the
				// exceptions still queued.
				logLDIFDumpExceptions(dump, 100);
				if (null != dump.getException()) {
					 /* dump.getException() takes exceptions off the list one by one,
					  * so one still being available means more were reported than logged.
					  */
					logger.warning("TRUNCATED: Too many exceptions from LDIF dump");
				}

				// The error count comes from the dump itself, so it can be larger than the number
				// of exceptions logged.
				int exceptionCount = dump.getErrorCount();
				String statistics = dump.getRecordCount() + " records were written";
				if (0 == exceptionCount) {
					MessageDialog.openInformation(shell,
					                              "LDIF Dump Completed",
					                              "LDIF dump completed successfully.\n" + statistics);
				} else {
					MessageDialog.openWarning(shell,
					                          "LDIF Dump Completed with Errors",
					                          "LDIF dump completed with " + exceptionCount + " error" + (exceptionCount == 1 ? "" : "s") + "." +
					                          (null == additionalWarningInfoStr ? "" : (" " + additionalWarningInfoStr)) + "\n" +
					                          "WARNING: The resulting LDIF file is likely to be incomplete.\n" + statistics);
				}
			}
		});
		// Polls on the GUI thread every 200 ms while the dump runs. Each tick updates the status
		// text and logs up to 20 queued exceptions, so the queue does not build up. It stops
		// rescheduling itself once either the dump or the task reports finished.
		Display.getDefault().timerExec(200, new Runnable() {
			public void run() {
				if (dump.isFinished() || bgtask.isFinished()) {
					return;
				}
				bgtask.status(dump.status() + " ...");
				logLDIFDumpExceptions(dump, 20);
				Display.getDefault().timerExec(200, this);
			}
		});
	}	
	
	/**
	 * Takes exceptions off the dump's queue until it is empty or maxToLog have been logged. A
	 * maxToLog of zero or less never counts down to zero, so the whole queue is drained.
	 */
	private static void logLDIFDumpExceptions(LDIFDump dump, int maxToLog) {
		Exception e = null;
		int toLog = maxToLog;
		while (null != (e = dump.getException())) {
			Throwable ewc = e.getCause();
			if (null != ewc) {
				logger.warning(e.getMessage() + "\n" + "  [ " + ewc.getMessage() + " ]");
			} else {
				logger.warning(e.getMessage());
			}
			if (0 == --toLog) {
				return;
			}
		}
	}
	
	/**
	 * Same draining rule as logLDIFDumpExceptions, applied to a DeleteSubTree.
	 */
	public static void logDelSubTreeExceptions(DeleteSubTree dst, int maxToLog) {
		Exception e = null;
		int toLog = maxToLog;
		while (null != (e = dst.getException())) {
			Throwable ewc = e.getCause();
			logger.warning(e.getMessage() + (null == ewc ? "" : "\n  [ " + ewc.getMessage() + " ]"));
			if (0 == --toLog) {
				return;
			}
		}
	}
	
	/**
	 * Creates a {@link CSRContentsBrowser.ICustomClearanceProvider} from the parameters provided.
	 * @param multi the multi policy, may be null
	 * @param policy the primary policy, may be null
	 * @param clCatalog the clearance catalog, may be null
	 * @param catalog the label catalog, may be null
	 * @return the clearance provider
	 */
	public static CSRContentsBrowser.ICustomClearanceProvider createCustomClearanceProvider(JRMultiPolicy multi, JRPolicy policy, JRClearanceCatalog clCatalog, JRBaseLabelCatalog catalog) {
		// The provider keeps the last clearance chosen and hands it back to the dialog as the
		// starting value on the next call.
		return new CSRContentsBrowser.ICustomClearanceProvider() {
			private JRClearance customClearance;
			private Shell shell = SWTUtil.getShell(null);
			
			public OtherName getCustomClearance() {
				
				ClearanceProviderDialog dialog = new ClearanceProviderDialog(shell, this.customClearance, multi, policy, clCatalog, catalog);
				// Any result other than CANCEL counts as acceptance. On cancel the remembered
				// clearance is kept, but an accepted dialog with no selection clears it.
				if (dialog.open() != org.eclipse.jface.window.Window.CANCEL)
				{
					this.customClearance = dialog.getSelectedClearance();
					
					if (customClearance != null)
					{
						try
						{
							return new OtherName(OtherName.OTHER_NAME_TYPE.CLEARANCE, customClearance.getBER());
						}
						catch (OtherNameException e)
						{
							/* Ignore exception and return null */
						}
					}
				}
				
				// Null means the dialog was cancelled, nothing was selected, or the clearance
				// could not be wrapped as an OtherName.
				return null;
			}
			
			public void viewClearance(OtherName otherName) {
				JRClearance clearanceToView = this.getClearance(otherName);
				
				if (clearanceToView != null)
				{
					ClearanceViewerDialog dialog = new ClearanceViewerDialog(shell, "View Clearance", multi, policy, clearanceToView);
					dialog.open();
				}
			}

			public String getClearanceDescription(OtherName otherName) {
				JRClearance clearance = this.getClearance(otherName);
				
				if (clearance != null)
				{
					return "Clearance for policy ID " + clearance.getPolicyID();
				}
				else
				{
					return "< Invalid Clearance >";
				}
			}
			
			/**
			 * Helper method that builds a clearance based on the <i>otherName</i> given.
			 * @param otherName The {@link OtherName} from which to build the {@link JRClearance}.
			 * @return the clearance, or null if it could not be built
			 */
			private JRClearance getClearance(OtherName otherName)
			{
				byte[] encodedClearance = null;
				
				try
				{
					// Only a JRException is turned into a null result; any other failure while
					// decoding propagates to the caller.
					encodedClearance = otherName.getEncodedValue();
					
					return new JRClearance(encodedClearance, encodedClearance.length);
				}
				catch (JRException e)
				{
					/* Ignore exception and fall through and return null */
				}
				
				return null;
			}
		};
	}

	/**
	 * Gathers the policy data from the session. A null session yields a provider with every
	 * parameter null, and the primary policy is looked up only when a multi policy exists.
	 */
	public static CSRContentsBrowser.ICustomClearanceProvider createCustomClearanceProvider(
			BriritixDirectorySession session) {
		
		JRMultiPolicy multi = null;
		JRPolicy policy = null;
		JRClearanceCatalog clCatalog = null;
		JRLabelCatalog catalog = null;
		
		if (session != null)
		{
			multi = session.getMultiPolicy();
			
			if (multi != null)
			{
				policy = multi.getPrimaryPolicy();
			}
			
			clCatalog = session.getSecurityClearanceCatalog();
			catalog = session.getSecurityLabelCatalog();
		}
		
		return createCustomClearanceProvider(multi, policy, clCatalog, catalog);
	}
}
