/**
 * Product table of the SMS purchases, filled by GameCanvas.parseConfig from tt. Index = purchase
 * code 0..13.
 */
public class Shop {
	/** Names from @s. */
	static String[] productNames;
	/** Prices in yuan from @c, kept as the text. */
	static String[] productPrices;
	/** Price of one message, from @onePrice. */
	static int onePrice;
	/** Fee notice from @pp, shown with every purchase prompt. */
	static String ppText;
}
