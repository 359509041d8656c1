/*
 * Builds the wizard page where the user picks the key algorithm (RSA, DSA or ECDSA) and its
 * parameters for a subject DN that is shown read-only. Radio buttons write the chosen type into
 * `algorithm` and call `setUIBasedOnChosenAlgo`, which uses a stacked layout to show either the
 * key-size group or the EC curve group. The parent wizard reads the choice through `getAlgorithm`,
 * `getKeySize` and `getEcCurve`. `nextButtonPressed` asks the parent wizard to generate the keys.
 */
package com.briritix.dsapigui.wizard.identity;

import com.briritix.crypto.x509.CryptoUtils;
import com.briritix.crypto.x509.CryptoUtils.BRIRITIX_SUPPORTED_KEY_TYPES;
import com.briritix.crypto.x509.CryptoUtils.KEYSIZE;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.util.Collection;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DsaKeyOptsWizPage extends CIWizPage {

	public static final String pageName = "ShowCSROptionsWizPage";
	private Button dsaButton;

	private Button rsaButton;

	/**
	 * Shared by `algoOptionsComposite`; its `topControl` is switched between `keySizeGroup` and
	 * `ecdsaGroup`, and only that group is visible.
	 */
	private StackLayout stackLayout;

	private CCombo ecCurvesCombo;

	private Group keySizeGroup;

	/**
	 * Decides which radio buttons are enabled; `setInitialAlgorithm` starts with the first enabled
	 * one, checking RSA, then DSA, then ECDSA.
	 */
	private Collection<BRIRITIX_SUPPORTED_KEY_TYPES> keyAlgosToSupport;

	private String subjectDn;

	/**
	 * Stays null if no key type is enabled, and the page is then never marked complete.
	 */
	private BRIRITIX_SUPPORTED_KEY_TYPES algorithm = null;

	private Button ecdsaButton;

	private Group ecdsaGroup;

	/**
	 * Holds the selected curve name while ECDSA is chosen, and is reset to null when RSA or DSA is
	 * chosen.
	 */
	private String ecCurve;

	private static final int DEFAULT_RSA_KEY_SIZE = KEYSIZE.KEYSIZE_2048
			.getValue();

	private static final int DEFAULT_DSA_KEY_SIZE = KEYSIZE.KEYSIZE_1024
			.getValue();

	private int keysize = DEFAULT_DSA_KEY_SIZE;

	private Combo keySizesCombo;

	public DsaKeyOptsWizPage(String subjectDn,
			Collection<BRIRITIX_SUPPORTED_KEY_TYPES> keyAlgosToSupport) {
		super(pageName);
		this.stackLayout = new StackLayout();
		this.subjectDn = subjectDn;
		setTitle("Set the Key parameters and edit Subject DN");
		setDescription("Set the parameters for generating the key and edit subject DN if required");
		this.keyAlgosToSupport = keyAlgosToSupport;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.None);
		container.setLayout(new GridLayout());
		setControl(container);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite subjectDnComposite = new Composite(container, SWT.BORDER);
		subjectDnComposite.setLayout(new GridLayout(2, false));
		subjectDnComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		new VLabel(subjectDnComposite, SWT.None).setText("Subject DN");
		Text subjectDnText = new Text(subjectDnComposite, SWT.BORDER
				| SWT.READ_ONLY);
		// A null DN is shown as an empty field.
		subjectDnText.setText(subjectDn != null ? subjectDn : "");
		subjectDnText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group keyAlgoGroup = new Group(container, SWT.None);
		// The layout has one column per key type constant, so the radio buttons line up in a
		// single row.
		keyAlgoGroup.setLayout(new GridLayout(
				BRIRITIX_SUPPORTED_KEY_TYPES.values().length, false));
		keyAlgoGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		keyAlgoGroup.setText("Key Algorithms");


		rsaButton = new Button(keyAlgoGroup, SWT.RADIO);
		rsaButton.setText("RSA");
		rsaButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.RSA;
				setUIBasedOnChosenAlgo();
			}
		});
		// A disabled button cannot be chosen, and `setInitialAlgorithm` uses `isEnabled` to pick
		// the starting algorithm.
		if (!keyAlgosToSupport.contains(BRIRITIX_SUPPORTED_KEY_TYPES.RSA)) {
			rsaButton.setEnabled(false);
		}

		dsaButton = new Button(keyAlgoGroup, SWT.RADIO);
		dsaButton.setText("DSA");
		dsaButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.DSA;
				setUIBasedOnChosenAlgo();
			}
		});
		if (!keyAlgosToSupport.contains(BRIRITIX_SUPPORTED_KEY_TYPES.DSA)) {
			dsaButton.setEnabled(false);
		}

		ecdsaButton = new Button(keyAlgoGroup, SWT.RADIO);
		ecdsaButton.setText("ECDSA");
		ecdsaButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA;
				setUIBasedOnChosenAlgo();
			}
		});
		if (!keyAlgosToSupport.contains(BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA)) {
			ecdsaButton.setEnabled(false);
		}

		Composite algoOptionsComposite = new Composite(container, SWT.None);
		algoOptionsComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER,
				true, false));
		algoOptionsComposite.setLayout(stackLayout);

		keySizeGroup = new Group(algoOptionsComposite, SWT.None);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		keySizeGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true,
				false));
		keySizeGroup.setText("Key Size");
		keySizeGroup.setLayout(layout);
		new Label(keySizeGroup, SWT.None).setText("Key Size");
		keySizesCombo = new Combo(keySizeGroup, SWT.READ_ONLY);
		keySizesCombo.setToolTipText("Key Strength specified in bits");
		keySizesCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// The combo is read-only, so its text is normally one of the listed sizes. If
					// it does not parse, the default is used instead: `DEFAULT_RSA_KEY_SIZE` when
					// RSA is chosen, and `DEFAULT_DSA_KEY_SIZE` otherwise.
					keysize = Integer.parseInt(keySizesCombo.getText());
				} catch (NumberFormatException exp) {
					keysize = (algorithm == BRIRITIX_SUPPORTED_KEY_TYPES.RSA ? DEFAULT_RSA_KEY_SIZE
							: DEFAULT_DSA_KEY_SIZE);
				}
			}
		});

		ecdsaGroup = new Group(algoOptionsComposite, SWT.None);
		ecdsaGroup.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		ecdsaGroup.setText("ECDSA Curves");
		ecdsaGroup.setLayout(new GridLayout(2, false));
		new Label(ecdsaGroup, SWT.None).setText("EC Curves");
		ecCurvesCombo = new CCombo(ecdsaGroup, SWT.BORDER | SWT.READ_ONLY);
		ecCurvesCombo.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				ecCurve = ecCurvesCombo.getText();
			}
		});
		// Curve names come from the keys of the map returned by `CryptoUtils.getEcCurves()`, and
		// they are listed in that set's iteration order.
		Set<String> curves = CryptoUtils.getEcCurves().keySet();
		// The drop-down shows at most 15 rows. For example, 20 curves show 15 rows with scrolling,
		// while 4 curves show 4 rows.
		ecCurvesCombo.setVisibleItemCount(curves.size() < 15 ? curves.size() : 15);
		for (String curveName : curves) {
			ecCurvesCombo.add(curveName);
		}
		ecCurvesCombo.select(0);

		// The order matters here. `setInitialAlgorithm` chooses the algorithm first, and only then
		// does `setUIBasedOnChosenAlgo` fill the key-size combo, which is still empty at this
		// point, and select the default size.
		setInitialAlgorithm();
		setUIBasedOnChosenAlgo();
		boolean writtenDn = BriritixUtil.hasNonWhiteSpaceContents(subjectDn);
		// Completion is decided once, here. It needs a DN with non-whitespace content and an
		// enabled algorithm, and the radio listeners do not recompute it.
		setPageComplete(writtenDn && algorithm != null);
	}

	/**
	 * The caller must make sure an algorithm has been chosen, because `algorithm` is dereferenced
	 * directly.
	 */
	String getAlgorithm() {
		return algorithm.name();
	}

	/**
	 * Meaningful only for RSA and DSA. Choosing ECDSA leaves the last value in place.
	 */
	int getKeySize() {
		return keysize;
	}

	@Override
	protected void nextButtonPressed() {
		// The key generation in the parent wizard runs only while this page is the one shown.
		if (!isCurrentPage()) {
			return;
		}
		getParentWizard().generateKeys();
	}

	/**
	 * If no button is enabled, no branch runs, so `algorithm` stays null and nothing is selected.
	 */
	private void setInitialAlgorithm() {
		if (rsaButton.isEnabled()) {
			stackLayout.topControl = keySizeGroup;
			keySizeGroup.getParent().layout();
			algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.RSA;
			rsaButton.setSelection(true);
			rsaButton.setFocus();
			keysize = DEFAULT_RSA_KEY_SIZE;
			int rsaIndex = keySizesCombo.indexOf(String
					.valueOf(DEFAULT_RSA_KEY_SIZE));
			// Falls back to the first entry when the default size is not listed. The selection is
			// set again by `setUIBasedOnChosenAlgo` right after this call.
			keySizesCombo.select(rsaIndex == -1 ? 0 : rsaIndex);
		} else if (dsaButton.isEnabled()) {
			stackLayout.topControl = keySizeGroup;
			keySizeGroup.getParent().layout();
			algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.DSA;
			dsaButton.setSelection(true);
			dsaButton.setFocus();
			keysize = DEFAULT_DSA_KEY_SIZE;
			keySizesCombo.select(keySizesCombo.indexOf(String
					.valueOf(DEFAULT_DSA_KEY_SIZE)));
		} else if (ecdsaButton.isEnabled()) {
			algorithm = BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA;
			ecdsaButton.setSelection(true);
			ecdsaButton.setFocus();
			stackLayout.topControl = ecdsaGroup;
			ecdsaGroup.getParent().layout();
			ecCurvesCombo.select(0);
			ecCurve = ecCurvesCombo.getText();
		}
	}
	
	/**
	 * Updates the options for the current `algorithm`. For example, with DSA the combo gets every
	 * `KEYSIZE` value except 2048, `keysize` becomes `DEFAULT_DSA_KEY_SIZE`, and that entry is
	 * selected, or the first entry if it is missing.
	 */
	private void setUIBasedOnChosenAlgo() {
		if (algorithm == BRIRITIX_SUPPORTED_KEY_TYPES.ECDSA) {
			stackLayout.topControl = ecdsaGroup;
			this.ecCurve = ecCurvesCombo.getText();
		} else {
			this.ecCurve = null;
			stackLayout.topControl = keySizeGroup;
			// The combo is cleared before refilling so that switching algorithms does not add
			// duplicate entries.
			keySizesCombo.removeAll();
			// 2048-bit keys are offered for RSA only
			for (KEYSIZE size : KEYSIZE.values()) {
				if (size == KEYSIZE.KEYSIZE_2048) {
					if (algorithm == BRIRITIX_SUPPORTED_KEY_TYPES.RSA) {
						keySizesCombo.add(String.valueOf(size.getValue()));
					}
				} else {
					keySizesCombo.add(String.valueOf(size.getValue()));
				}
			}
			// Every algorithm switch resets the size to that algorithm's default, so a size picked
			// earlier is lost.
			this.keysize = (algorithm == BRIRITIX_SUPPORTED_KEY_TYPES.RSA ? DEFAULT_RSA_KEY_SIZE
					: DEFAULT_DSA_KEY_SIZE);
			int index = keySizesCombo.indexOf(String.valueOf(keysize));
			keySizesCombo.select(index == -1 ? 0 : index);
		}
		// The parent is laid out again so that the change of `topControl` actually shows.
		keySizeGroup.getParent().layout();
	}

	/**
	 * Returns null unless ECDSA is the chosen algorithm.
	 */
	public String getEcCurve() {
		return this.ecCurve;
	}

}
