/*
 * Edits one subtree specification value in a dialog. The constructor decodes the given value, or
 * starts from an empty specification, and fills editors for the base, the minimum and maximum
 * depth, an optional objectclass filter and the exclusions. getResult copies the editors' values
 * back into the shared spec and encodes it. When the base editor validates, it pushes its DN to
 * the exclusions editor so chop DNs are shown relative to the new base. Static helpers draw a
 * read-only summary and turn refinements into text and back, applying NOT before AND before OR.
 */
package com.briritix.dsapigui.widgets;

import com.briritix.asn.modules.BAC;
import com.briritix.asn.modules.IF;
import com.briritix.dsapi.AttributeValue;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.internal.ASNConv;
import com.briritix.dsapi.util.DSAttrType;
import com.briritix.dsapigui.dialog.DX_DNString;
import com.briritix.swt.StyledBrowser;
import com.briritix.swt.dialog.DX_Label;
import com.briritix.swt.dialog.DX_Radio;
import com.briritix.swt.dialog.DX_String;
import com.briritix.swt.dialog.DX_StyledBrowser;
import com.briritix.swt.dialog.ExtensibleDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class SubtreeSpecEditor extends ExtensibleDialog {
	private AttributeValue orig_value;
	private DN scope_dn;
	private BAC.SubtreeSpecification spec;
	private BAC.SubtreeSpecification orig_spec;

	private EditRDNSeq base_ed;
	private EditMinMax min_ed;
	private EditMinMax max_ed;
	private EditOCFilt filt_ed;
	private EditExclusions excl_ed;
	
	/**
	 * Delegates with show_filter set to true, so the objectclass filter editor is shown.
	 */
	public SubtreeSpecEditor(Shell shell, DITContentProvider provider, AttributeValue orig_value, AttributeValue value, DN dn) throws BadValueException {
		this(shell, provider, orig_value, value, dn, true);
	}
	public SubtreeSpecEditor(Shell shell, DITContentProvider provider, AttributeValue orig_value, AttributeValue value, DN dn, boolean show_filter) throws BadValueException {
		super(shell, "Subtree Specification Editor");
		setResizable(true);
		this.orig_value = orig_value;
		// Base DNs are stored relative to the parent of the entry's DN; a null dn makes the root
		// the scope.
		scope_dn = dn == null ? new DN() : dn.getParentDN();
		if (value != null) {
			spec = (BAC.SubtreeSpecification) ASNConv.decode(value, BAC.SubtreeSpecification.class);
		} else {
			spec = new BAC.SubtreeSpecification();
		}
		if (orig_value != null) {
			orig_spec = (BAC.SubtreeSpecification) ASNConv.decode(orig_value, BAC.SubtreeSpecification.class);
		}
		// excl_ed is assigned only at the end of the constructor, so this override relies on
		// validate running after construction. Each valid base then redraws the exclusions against
		// it.
		base_ed = new EditRDNSeq(this, provider, "Base DN:", null, scope_dn, spec.hasBase() ? spec.base : null) {
			@Override
			public void validate() {
				super.validate();
				if (!is_error) {
					excl_ed.updateBaseDN(result);
				}
			}
		};
		// A stored minimum of 0 is shown as an empty field (sentinel -1); getResult maps -1 back
		// to 0.
		min_ed = new EditMinMax(this, "Minimum Depth:", "Entries that are less than the minimum number of RDN arcs below the base entry are excluded from the subtree or subtree refinement.  Leaving this empty is equivalent to a value of zero (i.e., include from the base entry down to the maximum depth).", spec.minimum == 0 ? -1 : spec.minimum);
		// An absent maximum is shown as empty; -1 from this editor means no maximum.
		max_ed = new EditMinMax(this, "Maximum Depth:", "Entries that are more than the maximum number of RDN arcs below the base entry are excluded from the subtree or subtree refinement. Leaving this empty indicates that there is no upper limit on the number of RDN arcs below the base entry for entries in the subtree or subtree refinement.", spec.hasMaximum() ? spec.maximum : -1);
		// When the filter is hidden, filt_ed stays null and getResult writes no filter.
		if (show_filter) {
			filt_ed = new EditOCFilt(this, "Objectclass Filter, for example \"person AND NOT mhsUser\" or \"organization | organizationalunit | (person & !mhsUser)\":", spec.hasSpecificationFilter() ? spec.specificationFilter : null);
		}
		new DX_Label(this, "Exclusions:", false, false);
		// Exclusions are shown relative to the absolute base DN, or to the scope when the spec has
		// no base.
		excl_ed = new EditExclusions(this, provider, spec.specificExclusions, spec.hasBase() ? decodeRDNSeq(spec.base, scope_dn) : scope_dn);
	}
	
	/**
	 * Holds in rdnseq the validated DN relative to scope. It is null on error and also when the DN
	 * equals the scope itself.
	 */
	private static class EditRDNSeq extends DX_DNString {
		public DN scope;
		public IF.RDNSequence rdnseq;
		public EditRDNSeq(ExtensibleDialog dx, DITContentProvider cp, String label, String second_label, DN scope, IF.RDNSequence value) {
			super(dx, cp, label, second_label, value == null ? scope.toString() : convertDNOrError(value, scope), scope, scope.isRootDN());
			this.scope = scope;
		}
		public void validate() {
			super.validate();
			rdnseq = null;
			if (is_error) return;
			String error = null;
			if (result == null) {
				error = "Invalid DN";
			} else {
				// Relocates the DN from under scope to the empty DN, keeping only the part below
				// scope; null means the DN is not inside scope.
				DN r = result.getRelocatedDN(scope, new DN());
				if (r == null) {
					error = "DN is out of scope subtree";
				} else if (!r.isRootDN()) {
					try {
						rdnseq = ASNConv.convert(r);
					} catch (BadDNException e) {
						error = "Invalid DN";
					}
				}
			}
			is_error = error != null;
			text.setToolTipText(error);
		}
	}
	/**
	 * Integer field where minmax is -1 for an empty field.
	 */
	private static class EditMinMax extends DX_String {
		public int minmax;
		private String tt;
		public EditMinMax(ExtensibleDialog dx, String label, String tt, int minmax) {
			super(dx, null, label, minmax == -1 ? "" : minmax+"");
			this.tt = tt;
		}
		public void createWidgets(Composite container) {
			super.createWidgets(container);
			text.setToolTipText(tt);
		}
		public void validate() {
			String error = null;
			// Trace: "" or "  " gives -1 with no error, "7" gives 7, "-3" sets the negative error,
			// and "abc" sets the parse error.
			result = text.getText();
			minmax = -1;
			try {
				if (result.trim().length() > 0) {
					// Integer.parseInt does not trim, so " 5" passes the emptiness check but fails
					// as an invalid integer.
					minmax = Integer.parseInt(result);
					if (minmax < 0) error = "negative values are not allowed";
				}
			} catch (NumberFormatException e) {
				error = "invalid integer value";
			} finally {
				// Runs on every path, so the tooltip and error state always match the last parse.
				setError(error);
			}
		}
		public void setError(String error) {
			is_error = error != null;
			if (error != null) {
				text.setToolTipText(error);
			} else {
				text.setToolTipText(tt);
			}
			// Reports to the dialog, whose updateError override then rebuilds the whole result.
			dialog.updateError(text, is_error, false);
		}
	}
	public static class EditOCFilt extends DX_String {
		private static final String tt
		= "Only entries with an objectClass matching this filter will be included. Leaving this empty means that there will be no filtering based on objectClass.";
		public BAC.Refinement filter;
		public EditOCFilt(ExtensibleDialog dx, String label, BAC.Refinement value) {
			super(dx, label, null, value == null ? "" : convertRefinement(value));
		}
		public void createWidgets(Composite container) {
			super.createWidgets(container);
			text.setToolTipText(tt);
		}
		public void validate() {
			// Starting from the help text means a successful parse restores the normal tooltip.
			String error = tt;
			result = text.getText();
			filter = null;
			try {
				if (result.trim().length() > 0) {
					// An empty field leaves filter null, meaning no objectclass filtering.
					filter = parseRefinement(result);
				}
			} catch (BadValueException e) {
				is_error = true;
				error = "Invalid filter: "+e.getMessage();
			} finally {
				text.setToolTipText(error);
			}
		}
	}
	/**
	 * Shows the exclusions list with Edit and Delete links, plus an Add link. The list is changed
	 * in place, and init redraws it after each change.
	 */
	private static class EditExclusions
	extends DX_StyledBrowser {
		public BAC.Exclusions excls;
		public DN base_dn;
		public DITContentProvider ditContentProvider;
		public EditExclusions(ExtensibleDialog dx, DITContentProvider ditContentProvider, BAC.Exclusions current, DN base_dn) {
			super(dx, 6, true);
			excls = current != null ? current : new BAC.Exclusions();
			this.base_dn = base_dn;
			this.ditContentProvider = ditContentProvider;
		}

		public void updateBaseDN(DN new_base) {
			// Avoids redrawing, and losing the current layout, when the base is unchanged.
			if (new_base.equals(base_dn)) return;
			base_dn = new_base;
			init(browser);
		}
		public void init(final StyledBrowser browser) {
			// Saves the scroll position, because deleteAll and the rebuild would otherwise reset
			// it.
			int top_pixel = browser.getTopPixel();
			browser.deleteAll();
			for (Iterator i=excls.iterator(); i.hasNext(); ) {
				final BAC.Exclusion excl = (BAC.Exclusion) i.next();
				if (excl.hasChopBefore()) {
					browser.addText("Chop-before:");
					browser.addBold(" "+convertDNOrError(excl.chopBefore, base_dn)+"  ");
					// Edits this exclusion object in place and redraws only when the dialog was
					// confirmed.
					browser.addLink("Edit", new Runnable() {
						public void run() {
							if (editExclusion(excl)) init(browser);
						}
					});
				}
				if (excl.hasChopAfter()) {
					browser.addText("Chop-after:");
					browser.addBold(" "+convertDNOrError(excl.chopAfter, base_dn)+"  ");
					browser.addLink("Edit", new Runnable() {
						public void run() {
							if (editExclusion(excl)) init(browser);
						}
					});
				}
				browser.addText(" ");
				browser.addLink("Delete", new Runnable() {
					public void run() {
						// The exclusion is removed from the list getResult reads, so the deletion
						// is part of the result.
						excls.remove(excl);
						init(browser);
					}
				});
				browser.addNL();
			}
			// The new exclusion is added only after the dialog returns OK, so cancelling leaves
			// the list untouched.
			browser.addLink("Add new chop-point", new Runnable() {
				public void run() {
					BAC.Exclusion excl = new BAC.Exclusion();
					boolean ok = editExclusion(excl);
					if (ok) {
						excls.add(excl);
						init(browser);
					}
				}
			});
			browser.setTopPixel(top_pixel);
			browser.display();
		}
		/**
		 * Opens a modal dialog for one exclusion. On OK, exactly one of chopBefore and chopAfter
		 * is set from the DN; on cancel it returns false and e is unchanged.
		 */
		public boolean editExclusion(BAC.Exclusion e) {
			ExtensibleDialog exc_dialog = new ExtensibleDialog(browser.getShell(), "Edit Exclusion");
			// Preselects After only when chopAfter is present, otherwise Before.
			DX_Radio radios = new DX_Radio(exc_dialog, "Chop:", new String[] { "Before", "After" }, e.hasChopAfter() ? 1 : 0, true);
			// The override also rejects a DN equal to the base, because rdnseq is then null. A
			// chop point must lie strictly below the base.
			EditRDNSeq exc = new EditRDNSeq(exc_dialog, ditContentProvider, null, "DN:", base_dn, e.hasChopBefore() ? e.chopBefore : e.hasChopAfter() ? e.chopAfter : null) {
				public void validate() {
					super.validate();
					if (rdnseq == null) { is_error = true; text.setToolTipText("Chop DN must be below the base DN"); }
				}
			};
			int r = exc_dialog.open();
			if (r != Window.OK) return false;
			if (radios.getResult() == 0) {
				e.chopBefore = exc.rdnseq;
				e.chopAfter = null;
			} else {
				e.chopBefore = null;
				e.chopAfter = exc.rdnseq;
			}
			return true;
		}
	}
	
	/**
	 * After marking the single control, builds the full result so that a value which cannot be
	 * encoded also marks the dialog itself as erroneous.
	 */
	@Override
	public void updateError(Object control, boolean value, boolean update_widget_state) {
		super.updateError(control, value, update_widget_state);
		try {
			getResult();
			super.updateError(this, false, false);
		} catch (BadValueException e) {
			super.updateError(this, true, false);
		}
	}
	
	/**
	 * Writes the editors' current values into the spec on every call, so spec always reflects the
	 * last call.
	 */
	public AttributeValue getResult() throws BadValueException {
		spec.base = base_ed.rdnseq;
		spec.minimum = min_ed.minmax == -1 ? 0 : min_ed.minmax;
		// Resetting first makes an emptied maximum field clear a maximum that was set before.
		spec.resetMaximum();
		if (max_ed.minmax != -1) spec.setMaximum(max_ed.minmax);
		spec.specificationFilter = filt_ed == null ? null : filt_ed.filter;
		// An empty exclusions list is written as absent rather than as an empty list.
		spec.specificExclusions = excl_ed.excls.isEmpty() ? null : excl_ed.excls;
		// Comparing with the decoded original returns the caller's exact value when nothing
		// changed.
		if (orig_spec != null && spec.equals(orig_spec)) return orig_value; // unchanged, so return the original value
		return ASNConv.encode(spec, DSAttrType.subtreeSpecification);
	}

	//
	// Summary view
	//
	
	public static void addSpecSummary(StyledBrowser browser, int level, AttributeValue value, DN scope_dn, boolean exclude_immediate) {
		BAC.SubtreeSpecification spec;
		try {
			spec = (BAC.SubtreeSpecification) ASNConv.decode(value, BAC.SubtreeSpecification.class);
		} catch (BadValueException e) {
			browser.addText("Invalid subtree specification:\n  "+e.getMessage()+"\n");
			return;
		}
		// Same scope rule as the constructor: the parent of the given DN, or the root when it is
		// null.
		DN sdn = scope_dn == null ? new DN() : scope_dn.getParentDN();
		DN base = spec.hasBase() ? decodeRDNSeq(spec.base, sdn) : sdn;
		// decodeRDNSeq returns null on a bad DN, so the text then shows the conversion error
		// instead.
		String base_str = base != null ? base.toString() : convertDNOrError(spec.base, sdn);
		browser.addIndent(level);
		browser.addText("Applies to subtree with DN:");
		browser.addBold(" "+base_str+"\n");
		if (exclude_immediate) {
			browser.addIndent(level+1);
			browser.addText("excluding immediate subentries\n");
		}
		// A minimum of 0 is the default and is not shown.
		if (spec.minimum > 0) {
			browser.addIndent(level+1);
			browser.addText("from minimum depth:");
			browser.addBold(" "+spec.minimum+"\n");
		}
		if (spec.hasMaximum()) {
			browser.addIndent(level+1);
			browser.addText("to maximum depth:");
			browser.addBold(" "+spec.maximum+"\n");
		}
		if (spec.hasSpecificExclusions()) {
			for (Iterator i=spec.specificExclusions.iterator(); i.hasNext(); ) {
				BAC.Exclusion excl = (BAC.Exclusion) i.next();
				if (excl.hasChopBefore()) {
					browser.addHangIndent(level+1);
					browser.addText("excluding subtree, chop-before:");
					browser.addBold(" "+convertDNOrError(excl.chopBefore, base)+"\n");
				}
				if (excl.hasChopAfter()) {
					browser.addHangIndent(level+1);
					browser.addText("excluding subtree, chop-after:");
					browser.addBold(" "+convertDNOrError(excl.chopAfter, base)+"\n");
				}
			}
		}
		if (spec.hasSpecificationFilter()) {
			browser.addIndent(level+1);
			browser.addText("matching objectclass filter:\n");
			browser.addIndent(level+2);
			browser.addBold(convertRefinement(spec.specificationFilter)+"\n"); 
		}
	}

	/**
	 * Converts a sequence relative to scope into an absolute DN by relocating it under scope;
	 * returns null when the sequence is not a valid DN.
	 */
	private static DN decodeRDNSeq(IF.RDNSequence rdnseq, DN scope) {
		try {
			return ASNConv.convert(rdnseq).getRelocatedDN(new DN(), scope);
		} catch (BadDNException e) {
			return null;
		}
	}
	private static String convertDNOrError(IF.RDNSequence rdnseq, DN scope) {
		try {
			DN dn = ASNConv.convert(rdnseq);
			if (scope != null) dn = dn.getRelocatedDN(new DN(), scope);
			// An empty result, for example a missing base with a root scope, is shown as "Root".
			return dn.isRootDN() ? "Root" : dn.toString();
		} catch (BadDNException e) {
			return "<invalid: "+e.getMessage()+">";
		}
	}
	/**
	 * Renders a refinement recursively. AND and OR groups are parenthesized, while NOT is only a
	 * prefix. Example: an AND of item a and NOT b renders as "(a AND NOT b)".
	 */
	public static String convertRefinement(BAC.Refinement spec) {
		String r;
		if (spec.hasItem()) {
			r = ASNConv.oidToOC(spec.item);
		} else if (spec.hasAnd_item()) {
			r = "";
			for (Iterator i=spec.and_item.iterator(); i.hasNext(); ) {
				r += r.length() > 0 ? " AND " : "";
				r += convertRefinement((BAC.Refinement) i.next());
			}
			r = "("+r+")";
		} else if (spec.hasOr_item()) {
			r = "";
			for (Iterator i=spec.or_item.iterator(); i.hasNext(); ) {
				r += r.length() > 0 ? " OR " : "";
				r += convertRefinement((BAC.Refinement) i.next());
			}
			r = "("+r+")";
		} else if (spec.hasNot_item()) {
			String inner = convertRefinement(spec.not_item);
			r = "NOT "+inner;
		} else {
			r = "<invalid refinement>";
		}
		return r;
	}

	//
	// Reading of result filter text
	//
	
	private static enum RefToken { AND, OR, NOT, LPAREN, RPAREN };

	/**
	 * Splits the text into tokens. The delimiters are &, |, !, parentheses and whitespace, and any
	 * run of other characters is one word. The words and, or and not, in any case, become
	 * operators; any other word must be a known objectclass. Example: "person&!x" yields [person,
	 * AND, NOT, x].
	 */
	private static BAC.Refinement parseRefinement(String filter) throws BadValueException {
		List<Object> tokens = new ArrayList<Object>();
		int len = filter.length();
		StringBuilder token = null;
		// Runs one step past the end with a space, so the last word is flushed by the delimiter
		// branch.
		for (int i=0; i<=len; i++) {
			char ch = i == len ? ' ' : filter.charAt(i);
			if (-1 != "&|!() \t\r\n".indexOf(ch)) {
				if (token != null) {
					String token_str = token.toString();
					if (token_str.equalsIgnoreCase("and"))
						tokens.add(RefToken.AND);
					else if (token_str.equalsIgnoreCase("or"))
						tokens.add(RefToken.OR);
					else if (token_str.equalsIgnoreCase("not"))
						tokens.add(RefToken.NOT);
					else {
						String oid = ObjectClasses.getOID(token_str);
						// An unknown name stops parsing, and EditOCFilt shows the message in its
						// tooltip.
						if (oid == null) throw new BadValueException("Objectclass not known: "+token_str);
						BAC.Refinement ref = new BAC.Refinement();
						ref.item = oid;
						tokens.add(ref);
					}
					token = null;
				}
				if (ch == '&')
					tokens.add(RefToken.AND);
				else if (ch == '|')
					tokens.add(RefToken.OR);
				else if (ch == '!')
					tokens.add(RefToken.NOT);
				else if (ch == '(')
					tokens.add(RefToken.LPAREN);
				else if (ch == ')')
					tokens.add(RefToken.RPAREN);
			} else {
				if (token == null) token = new StringBuilder();
				token.append(ch);
			}
		}
		// At the root level, running out of tokens is allowed but a stray close parenthesis is
		// not.
		BAC.Refinement r = simplifyTokenList(true, tokens.iterator());
		r.simplify();
		return r;
	}

	/**
	 * Collects tokens up to the matching close parenthesis, or to the end at the root, and
	 * recurses on each open parenthesis. It then makes three passes, in the order NOT, AND, OR.
	 * Example: "a | b & c" becomes [a, OR, AND(b,c)] after the AND pass, then OR(a, AND(b,c)).
	 */
	private static BAC.Refinement simplifyTokenList(boolean root, Iterator<Object> i)
	throws BadValueException {
		List<Object> elems = new ArrayList<Object>();
		for (;;) {
			if (!i.hasNext()) {
				if (!root) throw new BadValueException("Unclosed parentheses at end of text");
				break;
			}
			Object t = i.next();
			if (t == RefToken.LPAREN) {
				BAC.Refinement child = simplifyTokenList(false, i);
				elems.add(child);
			} else if (t == RefToken.RPAREN) {
				if (root) throw new BadValueException("Too many close parentheses");
				break;
			} else {
				elems.add(t);
			}
		}
		// Process NOT ops
		Iterator<Object> j = elems.iterator();
		List<Object> elems2 = new ArrayList<Object>();
		while (j.hasNext()) {
			Object t = j.next();
			if (t == RefToken.NOT) {
				// NOT binds only the next element. "NOT NOT a" fails because the second NOT is
				// still a token, not an expression.
				Object o = j.hasNext() ? j.next() : null;
				if (!(o instanceof BAC.Refinement))
					throw new BadValueException("NOT operator must be followed by an expression");
				BAC.Refinement ref = new BAC.Refinement();
				ref.not_item = (BAC.Refinement) o;
				elems2.add(ref);
			} else {
				elems2.add(t);
			}
		}
		// Process AND ops
		j = elems2.iterator();
		List<Object> elems3 = new ArrayList<Object>(); 
		while (j.hasNext()) {
			Object t = j.next();
			if (t == RefToken.AND) {
				// The left operand is taken back from the output list so chains merge: "a & b & c"
				// becomes AND(a,b), then c is added to that same AND.
				Object lhs = !elems3.isEmpty() ? elems3.remove(elems3.size()-1) : null;
				if (!(lhs instanceof BAC.Refinement))
					throw new BadValueException("AND operator must follow an expression");
				Object rhs = j.hasNext() ? j.next() : null;
				if (!(rhs instanceof BAC.Refinement))
					throw new BadValueException("AND operator must be followed by an expression");
				BAC.Refinement ref1 = (BAC.Refinement) lhs;
				BAC.Refinement ref2 = (BAC.Refinement) rhs;
				BAC.Refinement ref;
				if (ref1.hasAnd_item()) {
					ref = ref1;
				} else {
					ref = new BAC.Refinement();
					ref.and_item = new BAC.Refinements();
					ref.and_item.add(ref1);
				}
				ref.and_item.add(ref2);
				elems3.add(ref);
			} else {
				elems3.add(t);
			}
		}
		// Process OR ops
		j = elems3.iterator();
		List<Object> elems4 = new ArrayList<Object>(); 
		while (j.hasNext()) {
			Object t = j.next();
			if (t == RefToken.OR) {
				// Same chaining as AND, applied after all AND groups have been formed, which gives
				// AND the higher precedence.
				Object lhs = !elems4.isEmpty() ? elems4.remove(elems4.size()-1) : null;
				if (!(lhs instanceof BAC.Refinement))
					throw new BadValueException("OR operator must follow an expression");
				Object rhs = j.hasNext() ? j.next() : null;
				if (!(rhs instanceof BAC.Refinement))
					throw new BadValueException("OR operator must be followed by an expression");
				BAC.Refinement ref1 = (BAC.Refinement) lhs;
				BAC.Refinement ref2 = (BAC.Refinement) rhs;
				BAC.Refinement ref;
				if (ref1.hasOr_item()) {
					ref = ref1;
				} else {
					ref = new BAC.Refinement();
					ref.or_item = new BAC.Refinements();
					ref.or_item.add(ref1);
				}
				ref.or_item.add(ref2);
				elems4.add(ref);
			} else {
				elems4.add(t);
			}
		}
		// Exactly one expression must remain. "()" gives the empty error, "a b" gives the
		// separator error, and a lone "&" fails earlier in the AND pass.
		if (elems4.isEmpty())
			throw new BadValueException("An empty expression is not valid");
		if (elems4.size() > 1)
			throw new BadValueException("Expressions must be separated by AND or OR operators");
		Object o = elems4.get(0);
		if (!(o instanceof BAC.Refinement))
			throw new BadValueException("A lone operator is not a valid expression");
		return (BAC.Refinement) o;
	}
}
