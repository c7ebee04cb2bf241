/*
 * Adds nothing to Guide1Fragment, so it inflates the same page for the same position.
 */
package com.solletia.kuaiwan.suanming.Fragment;

/**
 * The guide's second page: the same page as Guide1Fragment, the background by "position".
 */
public class Guide2Fragment extends Guide1Fragment {
	public Guide2Fragment() {
	}
}
