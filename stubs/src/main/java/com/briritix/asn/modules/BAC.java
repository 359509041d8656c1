/* Stand-in for the maker's library com.briritix.asn.modules (see README). */
package com.briritix.asn.modules;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Types of the X.501 BasicAccessControl module that name the entries a
 * subentry applies to (the subtree specification of RFC 3672). Optional
 * components are null when absent; values compare by their contents.
 */
public class BAC {

	/** SubtreeSpecification: the entries of the subtree below a base, less those excluded. */
	public static class SubtreeSpecification {

		/** The base entry, relative to the administrative point; null for the point itself. */
		public IF.RDNSequence base;
		public Exclusions specificExclusions;
		/** The smallest depth below the base of the entries included; 0 by default. */
		public int minimum;
		/** The largest depth below the base of the entries included, if {@link #hasMaximum()}. */
		public int maximum;
		private boolean hasMaximum;
		public Refinement specificationFilter;

		public boolean hasBase() {
			return base != null;
		}

		public boolean hasSpecificExclusions() {
			return specificExclusions != null;
		}

		public boolean hasMaximum() {
			return hasMaximum;
		}

		public void setMaximum(int maximum) {
			this.maximum = maximum;
			hasMaximum = true;
		}

		/** Makes the maximum absent: no limit on the depth. */
		public void resetMaximum() {
			maximum = 0;
			hasMaximum = false;
		}

		public boolean hasSpecificationFilter() {
			return specificationFilter != null;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SubtreeSpecification))
				return false;
			SubtreeSpecification s = (SubtreeSpecification) o;
			return Objects.equals(base, s.base) && Objects.equals(specificExclusions, s.specificExclusions)
					&& minimum == s.minimum && hasMaximum == s.hasMaximum && maximum == s.maximum
					&& Objects.equals(specificationFilter, s.specificationFilter);
		}

		@Override
		public int hashCode() {
			return Objects.hash(base, specificExclusions, minimum, maximum, specificationFilter);
		}
	}

	/**
	 * Refinement: a condition on an entry's object classes, the one choice
	 * that is set of an object class (its OID), an and or an or of
	 * refinements, or a not of one.
	 */
	public static class Refinement {

		public String item;
		public Refinements and_item;
		public Refinements or_item;
		public Refinement not_item;

		public boolean hasItem() {
			return item != null;
		}

		public boolean hasAnd_item() {
			return and_item != null;
		}

		public boolean hasOr_item() {
			return or_item != null;
		}

		public boolean hasNot_item() {
			return not_item != null;
		}

		/**
		 * Rewrites this refinement, and those within it, in the simplest
		 * equal form: an and within an and (or an or within an or) is merged
		 * into it, an and or an or of one refinement becomes that refinement,
		 * and a not of a not becomes what that negates.
		 */
		public void simplify() {
			if (hasNot_item()) {
				not_item.simplify();
				if (not_item.hasNot_item())
					copy(not_item.not_item);
			} else if (hasAnd_item() || hasOr_item()) {
				Refinements list = hasAnd_item() ? and_item : or_item;
				Refinements flat = new Refinements();
				for (Refinement r: list) {
					r.simplify();
					Refinements same = hasAnd_item() ? r.and_item : r.or_item;
					if (same != null)
						flat.addAll(same);
					else
						flat.add(r);
				}
				if (flat.size() == 1) {
					copy(flat.get(0));
				} else if (hasAnd_item()) {
					and_item = flat;
				} else {
					or_item = flat;
				}
			}
		}

		private void copy(Refinement r) {
			item = r.item;
			and_item = r.and_item;
			or_item = r.or_item;
			not_item = r.not_item;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Refinement))
				return false;
			Refinement r = (Refinement) o;
			return Objects.equals(item, r.item) && Objects.equals(and_item, r.and_item)
					&& Objects.equals(or_item, r.or_item) && Objects.equals(not_item, r.not_item);
		}

		@Override
		public int hashCode() {
			return Objects.hash(item, and_item, or_item, not_item);
		}
	}

	/** The refinements of an and or an or, in order. */
	public static class Refinements extends ArrayList<Refinement> {

		private static final long serialVersionUID = 1L;
	}

	/** A subtree cut out of the specified one: all below chopAfter, or chopBefore and all below it. */
	public static class Exclusion {

		/** The excluded subtree's top, relative to the base; or null if chopAfter is set. */
		public IF.RDNSequence chopBefore;
		/** The entry whose subordinates are excluded, relative to the base; or null if chopBefore is set. */
		public IF.RDNSequence chopAfter;

		public boolean hasChopBefore() {
			return chopBefore != null;
		}

		public boolean hasChopAfter() {
			return chopAfter != null;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Exclusion) && Objects.equals(chopBefore, ((Exclusion) o).chopBefore)
					&& Objects.equals(chopAfter, ((Exclusion) o).chopAfter);
		}

		@Override
		public int hashCode() {
			return Objects.hash(chopBefore, chopAfter);
		}
	}

	/** The specific exclusions of a subtree specification, in order. */
	public static class Exclusions extends ArrayList<Exclusion> {

		private static final long serialVersionUID = 1L;
	}
}
