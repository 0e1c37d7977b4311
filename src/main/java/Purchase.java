/**
 * In-game SMS purchases: the prompt GameScreen2 shows while currentCode is not -1, and the codes
 * unlocked so far. A purchase of code needs total messages (price / Shop.onePrice); each "点播"
 * pays one.
 */
public class Purchase {
	/** Code of the open purchase prompt; -1 = none. */
	static int currentCode = -1;
	/** Messages paid so far for currentCode. */
	static int count = 0;
	/** Messages the purchase needs. */
	static int total = 0;
	/** A prompt text is waiting to be shown. */
	static boolean continuing = false;
	/** Code 9: teleport. */
	static boolean purchased = false;
	/** Code 0: double experience. */
	static boolean doubleExperience = false;
	/** Code 1: double gold. */
	static boolean doubleDrops = false;
	/** Code 2: double drop chance. */
	static boolean doubleRate = false;
	/** Save slot picked in the game menu. */
	static int selectedIndex = 0;
	/** Codes bought for good; Tutorial.show stores them. */
	static boolean[] unlocked = new boolean[14];

	public static void start(int code) {
		currentCode = code;
		count = 0;
		// Integer division rounds down: price 5 with onePrice 2 needs 2 messages. A price below
		// onePrice gives 0, raised to 1 below.
		total = Integer.parseInt(Shop.productPrices[code]) / Shop.onePrice;
		if (total < 1) {
			total = 1;
		}
		// Lets nextMessage build the prompt once.
		continuing = true;
	}

	/**
	 * Returns the prompt text once per step, null otherwise.
	 */
	public static String nextMessage(int code, String extra) {
		if (!continuing) {
			return null;
		}
		// Cleared so the prompt is returned once until start sets the flag again.
		continuing = false;
		StringBuffer sb = new StringBuffer("购买");
		sb.append(Shop.productNames[code]);
		sb.append("，需");
		sb.append(Shop.productPrices[code]);
		sb.append("元，共");
		sb.append(total);
		sb.append("条短信，现发送第");
		// count is zero-based, so the first message shows as 1.
		sb.append(count + 1);
		sb.append("条。");
		sb.append(Shop.ppText);
		if (extra != null) {
			sb.append(extra);
		}
		return sb.toString();
	}

	/**
	 * Pays one message for the open purchase; true if it was paid.
	 */
	public static boolean hasMore() {
		// This pays a message; count is not changed here.
		return SmsBilling.pay(currentCode);
	}

	public static void markUnlocked(int code) {
		// unlocked has 14 slots, so code must be 0 to 13. Codes other than 0, 1, 2 and 9 only set
		// unlocked.
		unlocked[code] = true;
		switch (code) {
			case 0:
				doubleExperience = true;
				break;
			case 1:
				doubleDrops = true;
				break;
			case 2:
				doubleRate = true;
				break;
			case 9:
				purchased = true;
		}
	}

	public static boolean check(int code) {
		return unlocked[code];
	}

	/**
	 * True if code is already bought; otherwise opens its purchase prompt and returns false.
	 */
	public static boolean requestPurchase(int code) {
		if (check(code)) {
			return true;
		}
		start(code);
		return false;
	}
}
