// Stand-in for the app store's billing service, which is not rebuilt here: every item
// answers "not paid" unless a test's own call marks it paid.
package jp.ralrarel.android;

import java.util.HashSet;
import java.util.Set;

public class Billing {
	private static final Set<String> paid = new HashSet<String>();

	// for tests only: the store has taken the payment for this item
	public static void setPaid(String item_id) {
		paid.add(item_id);
	}

	// asks the store to buy the item; true when it has been paid
	public static boolean purchase(String item_id) {
		return paid.contains(item_id);
	}
}
