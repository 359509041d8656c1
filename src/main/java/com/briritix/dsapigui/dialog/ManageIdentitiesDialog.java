/*
 * Presents a JFace dialog that lists the bind profiles in the given list which carry an X.509
 * identity, showing a validity icon, the certificate subject DN and the profile's display name for
 * each. Selecting a row enables the export and view buttons and fills the detail label, and a
 * double-click also opens the view. Export copies the stored PKCS#12 file to a chosen path and
 * re-encrypts it with a new passphrase. View opens the stored file with the profile's own
 * passphrase. Cleanup counts identities not tied to any profile and deletes them after the user
 * confirms, and browse opens a file-level identity browser that is handed the constructor's
 * passphrase.
 */
package com.briritix.dsapigui.dialog;

import com.briritix.crypto.PKCS12Reader;
import com.briritix.crypto.x509.CryptoException;
import com.briritix.crypto.x509.PKCS12Generator;
import com.briritix.crypto.x509.SSLCertificate;
import com.briritix.dsapi.NativeLibraryException;
import com.briritix.dsapi.OperationFailedException;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.swt.IPasswordProvider;
import com.briritix.swt.dialog.GetPassphraseDialog;
import com.briritix.swt.icons.Icon;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.Briritix;
import com.briritix.util.BriritixUtil;
import com.briritix.x509gui.dialogs.ShowCertWithKeyObjectDialog;
import com.briritix.x509gui.dialogs.ShowX509IdentitiesDialog;

import java.io.File;
import java.io.IOException;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ManageIdentitiesDialog extends Dialog {

	/**
	 * May be null, in which case the list stays empty and the cleanup button starts disabled.
	 */
	private BindProfileList bpl = null;
	private ListBrowser<BindProfile> listBrowser = null;
	/*
	 * PKCS#12 passphrase which has been specified when creating/importing
	 * bind profiles.
	 */
	private String bpPassphrase;

	private String lastExportPath; /* Last Dir path where identity files have been exported to */

	/**
	 * Shows the text from getCurentIdentityInfo() for the current selection, or a centered notice
	 * when no profile has an identity.
	 */
	private VLabel identityDetailLabel;

	/**
	 * The ordinal of each constant is the column index the text provider compares against:
	 * SUBJECTDN is column 0 and BINDPROFILE is column 1. Column 0 also carries the row icon.
	 */
	private enum IDENTITY_COLUMN {
		SUBJECTDN("Subject DN"), BINDPROFILE("Bind Profile");
		private String columnName;

		IDENTITY_COLUMN(String columnName) {
			this.columnName = columnName;
		}
	}

	public ManageIdentitiesDialog(Composite parent, BindProfileList bpl,
			String bpPassphrase) {
		super(parent.getShell());
		// Adds SWT.RESIZE to the default shell style so the user can enlarge the list.
		setShellStyle(getShellStyle() | SWT.RESIZE);
		this.bpl = bpl;
		this.bpPassphrase = bpPassphrase;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout());

		Group group = new Group(container, SWT.NONE);
		group.setText("Identities in Bind Profiles");

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 12;
		layout.verticalSpacing = 12;
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL_BOTH));

		Composite listComposite = new Composite(group, SWT.NONE);
		GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
		data.heightHint = convertHeightInCharsToPixels(16);
		listComposite.setLayoutData(data);
		listComposite.setLayout(new FillLayout());
		String[] columnNames = new String[IDENTITY_COLUMN.values().length];
		int[] columnWidths = new int[IDENTITY_COLUMN.values().length];
		int columnIndex = 0;
		for (IDENTITY_COLUMN identityColumn : IDENTITY_COLUMN.values()) {
			columnNames[columnIndex] = identityColumn.columnName;
			/* Column widths as a percentage of the list width */
			columnWidths[columnIndex] = (100 / columnWidths.length);
			columnIndex++;
		}

		listBrowser = new ListBrowser<BindProfile>(listComposite, SWT.NONE,
				columnWidths, columnNames);

		listBrowser
				.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<BindProfile>() {
					@Override
					public Image getImage(BindProfile profile, int column) {
						if (null == profile) {
							return null;
						}
						// Only column 0 gets an icon. The certificate is rebuilt and its validity
						// checked each time the cell is drawn, so an identity that expires while
						// the dialog is open shows the expired icon on the next repaint. Rows are
						// only added when getX509Identity() is non-null, so it is dereferenced
						// here without a check.
						if (column == 0) { // First column being the
											// icon/image for the identity
							Image errorIcon = Icon.get("sodium/misc/p12_error.png");
							Image decryptIcon = Icon.get("sodium/misc/p12_decrypt.png");
							Image expiredIcon = Icon.get("sodium/misc/p12_expired.png");
							try {
								SSLCertificate certificate = new SSLCertificate(
										profile.getX509Identity().getUserCertificate());
								// An expired or not-yet-valid certificate gets the expired icon,
								// and a CryptoException or OperationFailedException gets the error
								// icon. Any other outcome falls through to the decrypt icon.
								certificate.checkValidity();
							} catch (CertificateExpiredException e) {
								return expiredIcon;
							} catch (CertificateNotYetValidException e) {
								return expiredIcon;
							} catch (CryptoException e) {
								return errorIcon;
							} catch (OperationFailedException e) {
								return errorIcon;
							}
							return decryptIcon;
						}
						return null;
					}

					@Override
					public String getText(BindProfile profile, int column) {
						if (null == profile) {
							return null;
						}
						if (profile.getX509Identity() != null) {
							try {
								/*
								 * Check whether user can see/fetch the PKCS12
								 * file data.
								 */
								SSLCertificate certificate = new SSLCertificate(
										profile.getX509Identity()
												.getUserCertificate());
								// A certificate that cannot be built sends every column, including
								// the profile name, to the "<Cannot Decrypt>" text below, so such
								// a row shows no profile name.
								if (column == IDENTITY_COLUMN.SUBJECTDN.ordinal()) {
									return certificate.getSubjectDN();
								} else if (column == IDENTITY_COLUMN.BINDPROFILE
										.ordinal()) {
									return profile.getDisplayName();
								} else {
									return "<Bind Profile Without Identity>";
								}
							} catch (Exception ex) {
								return "<Cannot Decrypt>";
							}
						} else {
							/* Identity Info is NA */
							return "<Bind Profile Without Identity>";
						}
					}
				});

		if (bpl != null) {
			// Profiles without an identity are skipped, so the list order follows the profile list
			// order minus those entries.
			for (int i = 0; i < bpl.getCount(); ++i) {
				if (bpl.getProfile(i).getX509Identity() == null) {
					continue;
				}
				listBrowser.addItem(bpl.getProfile(i));
			}
		}

		Composite buttonComposite = new Composite(group, SWT.NONE);
		buttonComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.FILL, false, true));
		layout = new GridLayout();
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 8;
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		buttonComposite.setLayout(layout);

		final Button exportIdButton = new Button(buttonComposite, SWT.PUSH);
		exportIdButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doExport();
			}
		});
		exportIdButton.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		exportIdButton.setText("Export Identity...");
		exportIdButton.setEnabled(false);
		exportIdButton
				.setToolTipText("Export Identity from this Bind Profile to a PKCS#12 file");

		final Button viewIdButton = new Button(buttonComposite, SWT.PUSH);
		viewIdButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				viewSelected();
			}
		});
		viewIdButton.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		viewIdButton.setText("View Identity...");
		viewIdButton.setEnabled(false);
		viewIdButton.setToolTipText("View Identity contained in this Bind Profile");

		final Button cleanIdButton = new Button(buttonComposite, SWT.PUSH);
		cleanIdButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Called with false to get only the count shown in the prompt. The call with true,
				// made after confirmation, is the one that deletes. The plural wording applies
				// only above 1, so a count of 1 reads "1 identity ... does not".
				int unusedIdentities = bpl.cleanUpIdentities(false);
				StringBuilder msg = new StringBuilder();
				msg
				.append("Sodium has found ")
				.append(unusedIdentities)
				.append(
						(unusedIdentities > 1) ? " identities" : " identity")
						.append(" in its database which ")
						.append(
								(unusedIdentities > 1) ? "do "
										: "does ")
										.append("not appear to be associated with any active bind profile.\n\n")
										.append("Leaving these identities in the database may slow down certain ")
										.append("operations slightly, because Sodium attempts to verify each of ")
										.append("them when it scans its database.\n\n")
										.append("These identities will not be required unless they relate to bind ")
										.append("profiles in alternate copies of your bind profile file which you have ")
										.append("manually created and are intending to restore.\n\n")
										.append("If you have not been manipulating your bind profile file in this way ")
										.append("then it is safe to delete these identities.\n\n")
										.append("Do you want to continue ?");

				boolean doCleanup = MessageDialog.openQuestion(
						getShell(), "Cleanup Identities", msg.toString());
				if (!doCleanup) {
					return;
				}
				if (bpl != null) {
					bpl.cleanUpIdentities(true);
				}
				// Once cleanup has run, the button stays disabled for the rest of this dialog's
				// life and the count is not recomputed.
				cleanIdButton.setEnabled(false);
			}
		});
		cleanIdButton.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));
		cleanIdButton.setText("Cleanup Identities...");
		cleanIdButton
				.setToolTipText("Delete the identities (PKCS#12 files) that "
						+ "are not used in the current bind profile list "
						+ "from the Briritix's Identity store ");
		// The button starts enabled only when a counting pass (argument false) reports at least
		// one unused identity.
		cleanIdButton.setEnabled(bpl == null ? false : bpl
				.cleanUpIdentities(false) > 0);

		Composite buttonBarComposite = new Composite(container, SWT.NONE);
		buttonBarComposite.setLayout(new GridLayout());
		buttonBarComposite.setLayoutData(new GridData(GridData.FILL,
				GridData.CENTER, true, false));

		Button browseButton = new Button(buttonBarComposite, SWT.PUSH);
		browseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Hands the passphrase given to the constructor to the browser for any object it
				// asks about. setPassword always reports false, so the browser cannot change the
				// stored passphrase through this provider.
				IPasswordProvider passwordProvider = new IPasswordProvider() {
					@Override
					public boolean setPassword(Shell shell, Object password) {
						return false;
					}

					@Override
					public String getPasswordDescription() {
						return "your Profile passphrase";
					}

					@Override
					public String getPassword(Object object) {
						return bpPassphrase;
					}
				};
				ShowX509IdentitiesDialog showDialog = new ShowX509IdentitiesDialog(
						parent.getShell(), Briritix.getX509Directory(),
						passwordProvider, true, true, true, false);
				showDialog.open();
			}
		});
		browseButton.setText("Browse PKCS#12 files");
		browseButton.setToolTipText("Browse PKCS#12 files on the disk");
		/* Add identity label below the list box */
		identityDetailLabel = new VLabel(container, SWT.WRAP);
		identityDetailLabel.setLayoutData(new GridData(GridData.FILL,
				SWT.BOTTOM, true, false));
		identityDetailLabel.setText("");

		listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				BindProfile selectedBp = listBrowser.getSelected();
				// The buttons depend on the identity file name rather than on getX509Identity(),
				// because export and view both work from that file path.
				boolean idSelected = (selectedBp != null && selectedBp
						.getBriritixX509IdentityFileName() != null);
				exportIdButton.setEnabled(idSelected);
				viewIdButton.setEnabled(idSelected);
				if (selectedBp != null) {
					// getCurentIdentityInfo() can return null here when the certificate cannot be
					// read. The layout pass lets the wrapping label resize to the new text.
					identityDetailLabel.setText(getCurentIdentityInfo());
				} else {
					identityDetailLabel.setText("");
				}
				container.layout();
			}
		});

		// Runs after all rows were added, so an empty iterator means no profile in the list
		// carries an identity. Centering changes the GridData the label already owns, so the
		// layout call is needed to apply it.
		if (!listBrowser.iterator().hasNext()) {
			identityDetailLabel
					.setText("<No Identities found in any of the Bind Profiles>");
			GridData labelLayoutData = (GridData) identityDetailLabel
					.getLayoutData();
			labelLayoutData.horizontalAlignment = SWT.CENTER;
			container.layout();
		}
		listBrowser.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				viewSelected();
			}
		});
		// Selects the first row when nothing is selected. The selection listener is registered
		// above this step, so the buttons and label are set from that first row.
		if (listBrowser.getSelected() == null) {
			Iterator<BindProfile> bindProfileIterator = listBrowser.iterator();
			if (bindProfileIterator.hasNext()) {
				BindProfile selectedProfile = bindProfileIterator.next();
				listBrowser.setSelected(selectedProfile);
			}
		}
		return container;
	}

	/**
	 * Builds the text used in the detail label and in export prompts and messages. It returns null
	 * when nothing is selected or when building the certificate throws one of the three caught
	 * exceptions, and a "contains no identity" text when the profile has no identity.
	 */
	private String getCurentIdentityInfo() {
		String titleString = null;
		BindProfile profile = listBrowser.getSelected();
		if (profile == null) {
			return null;
		}
		if (profile.getX509Identity() == null) {
			titleString = "Bind Profile \"" + profile.getDisplayName()
			+ "\" contains no identity";
		}
		try {
			if (profile.getX509Identity() != null) {
				SSLCertificate certificate = new SSLCertificate(profile
						.getX509Identity().getUserCertificate());
				titleString = "PKCS#12 Identity \""
						+ certificate.getSubjectDN()
						+ "\" for Bind Profile \""
						+ profile.getDisplayName() + "\"";
			}
		} catch (CryptoException e) {
			/* Bad certificate, return null */
		} catch (NativeLibraryException e) {
			/* Bad certificate, return null */
		} catch (OperationFailedException e) {
			/* Bad certificate, return null */
		}
		return titleString;
	}

	/**
	 * Export runs in a fixed order: ask for the new passphrase, ask for the destination, copy the
	 * stored file there, then re-encrypt the copy from the profile's passphrase to the new one.
	 * Cancelling either dialog returns before any file is written.
	 */
	private void doExport() {
		BindProfile profile = listBrowser.getSelected();
		if (profile != null && profile.getBriritixX509IdentityFileName() != null) {
			String p12Name = profile.getBriritixX509IdentityFileName();
			// The stored passphrase is needed to open the copy before it can be re-encrypted under
			// the new one.
			String oldPassphrase = profile.getIdentityPassphrase();
			GetPassphraseDialog getPassphraseDialog = new GetPassphraseDialog(
					getShell(), "Identity Passphrase", "Enter the Passphrase to export "
							+ getCurentIdentityInfo(), false, true);
			String message = null;
			if (getPassphraseDialog.open() != Window.CANCEL) {
				String newPassphrase = getPassphraseDialog.getPassphrase();
				String destPath = showFileDialog("PKCS#12 File Name",
						"identity", new String[] { "p12" });
				if (destPath == null) {
					return;
				}
				try {
					BriritixUtil.copyFile(p12Name, destPath, false);
					PKCS12Generator pkcs12Generator = new PKCS12Generator(
							destPath);
					pkcs12Generator.changePassphrase(oldPassphrase,
							newPassphrase);
				} catch (IOException e) {
					message = "Error while exporting "
							+ getCurentIdentityInfo() + ":" + e.getMessage();
				} catch (KeyException e) {
					// Deletes the copy when re-encryption fails, so no file is left under the old
					// passphrase at the chosen path. On IOException the copy is not deleted.
					new File(destPath).delete();
					message = "Error while exporting "
							+ getCurentIdentityInfo() + ":" + e.getMessage();
				} catch (CryptoException e) {
					new File(destPath).delete();
					message = "Error while exporting "
							+ getCurentIdentityInfo() + ":" + e.getMessage();
				}
				if (message != null) {
					MessageDialog.openError(getShell(),
							"Identity Export Error", message);
				} else {
					String titleString = getCurentIdentityInfo();
					MessageDialog.openInformation(getShell(),
							"Identity exported", titleString
									+ " successfully exported to " + destPath);
				}
			}
		}
	}

	/*
	 * Posts the file dialog to choose a name for storing the PKCS#12 file.
	 * Returns the full path for file or null if user canceled the dialog.
	 */
	private String showFileDialog(String title, String defaultFileName,
			String[] fileExtensions) {
		// The first export starts in the user's working directory, and later exports start
		// wherever the previous save went. fileExtensions must have at least one entry, because
		// its first entry forms the default name. For example {"p12"} gives "identity.p12" with
		// filters "*.p12" and "*.*".
		if (lastExportPath == null) {
			lastExportPath = Briritix.getUserWorkingDir();
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(title);
		dialog.setFilterPath(lastExportPath);
		dialog.setFileName(defaultFileName + "." + fileExtensions[0]);
		String[] extensions = new String[fileExtensions.length + 1];
		int i = 0;
		for (String extension : fileExtensions) {
			extensions[i++] = "*" + "." + extension;
		}
		extensions[i] = "*.*";
		dialog.setFilterExtensions(extensions);
		String newFileName = dialog.open();
		if (newFileName != null) {
			// Only a confirmed save moves the remembered directory. A cancel keeps the previous
			// one.
			lastExportPath = dialog.getFilterPath();
		}
		return newFileName;
	}

	@Override
	protected void createButtonsForButtonBar(Composite buttonBar) {
		// Close button.
		createButton(buttonBar, IDialogConstants.OK_ID, "Close", true);
	}

	@Override
	protected Point getInitialSize() {
		// The width is fixed at 90 average characters, and the height is whatever the shell needs
		// at that width.
		int width = convertWidthInCharsToPixels(90);
		return getShell().computeSize(width, SWT.DEFAULT);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Manage Identities");
	}

	/**
	 * Opens the stored PKCS#12 file with the profile's passphrase and shows it. After a successful
	 * open the method returns once the viewer closes. A read, keystore or certificate failure
	 * instead shows that exception's message in an error dialog.
	 */
	private void viewSelected() {
		BindProfile profile = listBrowser.getSelected();
		if (profile != null
				&& profile.getBriritixX509IdentityFileName() != null) {

			PKCS12Reader pkcs12Reader = null;
			String p12Name = profile.getBriritixX509IdentityFileName();
			String passphrase = profile.getIdentityPassphrase();
			String message = null;
			try {
				pkcs12Reader = new PKCS12Reader(p12Name, passphrase);
				ShowCertWithKeyObjectDialog dialog = new ShowCertWithKeyObjectDialog(
						getShell(), pkcs12Reader);
				dialog.open();
				return;
			} catch (IOException e) {
				message = e.getMessage();
			} catch (KeyStoreException e) {
				message = e.getMessage();
			} catch (CertificateException e) {
				message = e.getMessage();
			}
			MessageDialog.openError(getShell(), "Parse Error",
					"Unable to read the PKCS#12 Identity: " + message);
		}
	}
}
