/*
 * Tests AuthModesComposite, which offers peer authentication modes as buttons, requires a matching
 * password and confirmation for Simple, and reports the chosen mode or modes. Strong with X.509
 * turned off counts as valid but raises a warning.
 */
package com.briritix.dsapigui.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.config.PeerAuthMode;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class AuthModesCompositeTest {

	/**
	 * This list includes SimpleProtected, yet the first test asserts that no "Simple protected"
	 * button appears.
	 */
	private static final List<PeerAuthMode> MODES = List.of(PeerAuthMode.None, PeerAuthMode.Name, PeerAuthMode.Simple,
			PeerAuthMode.SimpleProtected, PeerAuthMode.Strong);

	@Test
	void givesTheModeChosenAndThePasswordOfASimpleOne() {
		Composite parent = new Composite(shell(), SWT.NONE);
		// This constructor allows a single mode, and nothing is chosen at first, so the composite
		// is invalid.
		AuthModesComposite modes = new AuthModesComposite(parent, SWT.NONE, "Password", "The peer's password", MODES, "DSP");
		assertFalse(modes.isValid());
		assertFalse(find(parent, org.eclipse.swt.widgets.Button.class).stream().anyMatch(b -> b.getText().equals("Simple protected")));
		check(button(parent, "Simple"), true);
		assertFalse(modes.isValid());
		List<Text> fields = find(parent, Text.class);
		// Text 0 holds the password and Text 1 its confirmation; the mode is valid only when the
		// two match.
		type(fields.get(0), "s3cret");
		type(fields.get(1), "other");
		assertFalse(modes.isValid());
		type(fields.get(1), "s3cret");
		assertTrue(modes.isValid());
		assertEquals(PeerAuthMode.Simple, modes.getPeerAuthMode());
		assertEquals("s3cret", modes.getSimpleBindPassword());

		check(button(parent, "Simple"), false);
		check(button(parent, "Strong"), true);
		// With X.509 turned off, Strong is still valid but gives a warning, and no password is
		// returned outside Simple.
		modes.setX509Enabled(false);
		assertTrue(modes.isValid() && modes.isWarning());
		assertNull(modes.getSimpleBindPassword());
		parent.dispose();
	}

	@Test
	void severalModesAreEachGivenOnce() {
		Composite parent = new Composite(shell(), SWT.NONE);
		// The trailing true allows several modes at once, each listed once; the composite is
		// invalid because Simple has no password yet.
		AuthModesComposite modes = new AuthModesComposite(parent, SWT.NONE, "Password", null, MODES, "DISP", true);
		check(button(parent, "Name"), true);
		check(button(parent, "Simple"), true);
		assertEquals(List.of(PeerAuthMode.Name, PeerAuthMode.Simple), modes.getPeerAuthModes());
		assertFalse(modes.isValid());
		check(button(parent, "Name"), false);
		assertEquals(List.of(PeerAuthMode.Simple), modes.getPeerAuthModes());
		parent.dispose();
	}
}
