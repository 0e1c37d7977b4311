/**
 * Stand-in for the SMS billing host service (sending one paid message through the phone's
 * messaging service). No such service exists on this host, so every payment is answered unpaid.
 * Only a test's own call to setPaid can make it answer paid.
 */
public class SmsBilling {
	private static boolean paid = false;

	/** Sends one paid message for purchase code; true if it was paid. */
	public static boolean pay(int code) {
		return paid;
	}

	/** For tests only. */
	public static void setPaid(boolean value) {
		paid = value;
	}
}
