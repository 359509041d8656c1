/*
 * Exercises SASLMappingComposite, where a SASL mapping rule is chosen from a combo and edited in
 * the composite for that rule. The tests choose a rule, type into that composite's text fields in
 * order, and then wait for the composite's rule object to equal an expected one before checking
 * isValid and the explanation for bob@sales. Other tests check which message isValid gives for
 * empty or unknown attribute types, and that loading a rule object does not fire the change
 * listener. The last test runs the composite's own main in a separate JVM and compares what it
 * prints.
 */
package com.briritix.dsapigui.sasl.widgets;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.util.SaslId;
import com.briritix.dsapigui.sasl.SASL_ADCompatible;
import com.briritix.dsapigui.sasl.SASL_DomainPart;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.sasl.SASL_SingleSearch;
import com.briritix.dsapigui.sasl.SASL_TwoSearches;
import com.briritix.dsapigui.widgets.DITContentProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class SASLMappingCompositeTest {

	/**
	 * The explanations below split this into user bob and domain sales.
	 */
	private static final SaslId BOB = new SaslId("bob@sales");

	/** Chooses a rule and types the values into the fields of its composite, in order; blank fields are left as they are. */
	private static void fill(SASLMappingComposite comp, String rule, Class<? extends SASL_BaseComposite> kind, String... values) {
		choose(find(comp, Combo.class).get(0), rule);
		List<Text> fields = find(find(comp, kind).get(0), Text.class);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null)
				type(fields.get(i), values[i]);
		}
	}

	/** Waits for the DN fields' delayed check to reach the rule object, then gives the explanation for Bob. */
	private static String explain(SASLMappingComposite comp, SASL_Object expected) {
		// Comparing with equals on the rule object means every field, the DN fields included, must
		// have been taken up before the explanation is read.
		waitUntil(() -> expected.equals(comp.getSaslObj()));
		assertNull(comp.isValid());
		return comp.getExplanation(BOB);
	}

	@Test
	void buildsEachRuleFromItsCompositeAndExplainsTheMapping() throws Exception {
		SASLMappingComposite comp = new SASLMappingComposite(new Composite(shell(), SWT.NONE), SWT.NONE, (DITContentProvider) null, false);
		AttributeType uid = new AttributeType("uid"), dc = new AttributeType("dc");
		DN example = new DN("o=Example,c=GB");

		// set to no rule object, the form gives the single search the user fills in
		comp.setSaslObj(null);
		List<Text> single = find(find(comp, SASL_SingleSearchComposite.class).get(0), Text.class);
		type(single.get(0), "ou=People,o=Example,c=GB");
		type(single.get(1), "mail");
		assertEquals("Use the entry below \"ou=People,o=Example,c=GB\" that contains \"mail=bob@sales\"",
				explain(comp, new SASL_SingleSearch(new DN("ou=People,o=Example,c=GB"), new AttributeType("mail"))));

		fill(comp, "Active Directory Compatible", SASL_ADCompatComposite.class, "uid", "ou=People", "o=Example,c=GB");
		assertEquals("Use the entry \"uid=bob,ou=People,dc=sales,o=Example,c=GB\"",
				explain(comp, new SASL_ADCompatible(uid, new DN("ou=People"), example)));
		assertEquals("Use the entry \"uid=alice,ou=People,dc=example,dc=com,o=Example,c=GB\"", comp.getExplanation(new SaslId("alice@example.com")));

		// The domain-part fields run base, default domain, domain attribute, user attribute, while
		// the constructor takes the user attribute before the domain attribute.
		fill(comp, "Domain part", SASL_DomainPartComposite.class, "o=Example,c=GB", "example", "dc", "uid");
		assertEquals("Find the entry in the directory below \"o=Example,c=GB\"  that contains \"dc=sales\", and then find an entry"
				+ " directly below it that contains \"uid=bob\". The DN to use will be \"uid=bob,dc=sales,o=Example,c=GB\".",
				explain(comp, new SASL_DomainPart(example, "example", uid, dc)));

		// The two-searches rule has the same four fields; with the default domain "example",
		// bob@sales still needs a search for dc=sales first.
		fill(comp, "Two searches", SASL_TwoSearchesComposite.class, "o=Example,c=GB", "example", "dc", "uid");
		assertEquals("Find the entry by searching the subtree below \"o=Example,c=GB\" that contains \"dc=sales\", and then use the"
				+ " result as base DN to search an entry that contains the attribute \"uid=bob\"",
				explain(comp, new SASL_TwoSearches(example, "example", uid, dc)));
		// Bob of the default domain is searched for directly below the base
		fill(comp, "Two searches", SASL_TwoSearchesComposite.class, null, "sales");
		assertEquals("Find the entry by searching the subtree below \"o=Example,c=GB\" that contains the attribute \"uid=bob\"",
				explain(comp, new SASL_TwoSearches(example, "sales", uid, dc)));

		comp.getParent().dispose();
	}

	@Test
	void isValidNamesTheEmptyOrBadField() {
		SASLMappingComposite comp = new SASLMappingComposite(new Composite(shell(), SWT.NONE), SWT.NONE, (DITContentProvider) null, false);
		// A fresh composite with no rule yet reports the full user name attribute type as invalid.
		assertEquals("Invalid value for full user name attribute type", comp.isValid());

		// No values means only the rule changes, which leaves both attribute fields empty.
		fill(comp, "Two searches", SASL_TwoSearchesComposite.class);
		assertEquals("Invalid value for user name and domain attribute type.", comp.isValid());
		// With the user attribute filled and the domain attribute still empty, isValid names the
		// domain attribute, and getExplanation gives null.
		fill(comp, "Two searches", SASL_TwoSearchesComposite.class, null, null, null, "uid");
		assertEquals("Invalid value for domain attribute type.", comp.isValid());
		assertNull(comp.getExplanation(BOB));

		// A name the schema lacks is refused, and the field says why
		fill(comp, "Active Directory Compatible", SASL_ADCompatComposite.class, "userName");
		assertEquals("Invalid user name attribute type", comp.isValid());
		assertEquals("\"userName\" is not the name of an attribute", find(comp, Text.class).get(0).getToolTipText());
		comp.getParent().dispose();

		// unless unknown types are allowed
		comp = new SASLMappingComposite(new Composite(shell(), SWT.NONE), SWT.NONE, null, false, true);
		fill(comp, "Active Directory Compatible", SASL_ADCompatComposite.class, "userName");
		assertNull(comp.isValid());
		comp.getParent().dispose();
	}

	@Test
	void loadingARuleObjectIsNoChange() throws Exception {
		SASLMappingComposite comp = new SASLMappingComposite(new Composite(shell(), SWT.NONE), SWT.NONE, (DITContentProvider) null, false);
		AttributeType uid = new AttributeType("uid"), dc = new AttributeType("dc");
		comp.setSaslObj(new SASL_DomainPart(new DN("o=Example,c=GB"), "example", uid, dc));
		// A one-element array so the lambda listener can count calls.
		int[] changes = {0};
		comp.setChangeListener(() -> changes[0]++);

		// the mapping read again is shown, but the user has changed nothing
		SASL_DomainPart loaded = new SASL_DomainPart(new DN("o=Sales,c=GB"), "sales", uid, dc);
		comp.setSaslObj(loaded);
		// There is no state to poll here, so events are pumped for a second to let the delayed DN
		// check run; only after that does a zero count mean nothing fired.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end); // the picker's check of the DN it was given
		assertEquals(0, changes[0]);
		assertEquals("o=Sales,c=GB", find(find(comp, SASL_DomainPartComposite.class).get(0), Text.class).get(0).getText());
		comp.getParent().dispose();
	}

	/** Its own main, run in a program of its own since it disposes the display when its window closes. */
	@Test
	void mainOpensAndItsPrintButtonPrints() throws Exception {
		// Runs User.main with this JVM's java binary and class path, points briritix.userdir at a
		// directory under target, passes stderr through, and collects stdout for comparison.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Dbriritix.userdir=target/briritix-sasl-main", "-cp", System.getProperty("java.class.path"), User.class.getName())
						.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			// Each Print writes an isValid line and the rule object's text, first for the empty
			// single search and then for the filled one; the final "" makes the expected text end
			// with a line separator.
			assertEquals(String.join(System.lineSeparator(), "isValid = Invalid value for full user name attribute type",
					"Search Base DN = null, User Name Attribute = null", "isValid = null",
					"Search Base DN = o=Example,c=GB, User Name Attribute = uid", ""),
					new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			// Kills the child if it is still running, for example after the 60-second wait fails.
			p.destroyForcibly();
		}
	}

	/** A user of main's window: prints, fills in a single search, prints again and closes it. */
	public static class User {
		public static void main(String[] args) {
			// Queued before main starts, and it runs once the event loop is turning, 100 ms later
			// at the earliest, on the shell main has opened.
			Display.getDefault().timerExec(100, () -> {
				Shell s = Display.getDefault().getShells()[0];
				click(button(s, "Print"));
				SASLMappingComposite comp = find(s, SASLMappingComposite.class).get(0);
				fill(comp, "Single search", SASL_SingleSearchComposite.class, "o=Example,c=GB", "uid");
				waitUntil(() -> comp.getSaslObj().toString().startsWith("Search Base DN = o=Example"));
				click(button(s, "Print"));
				// Closing the shell ends main, which lets the child JVM exit with code 0.
				s.close();
			});
			SASLMappingComposite.main(args);
		}
	}
}
