import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Main menu "exit" with the promo of /exiturl.txt: "去看看" opens its URL through the MIDlet and quits. */
public class FlowExitTest {
	@Test
	public void exitShowsPromoAndGoLookOpensItsUrlAndQuits() throws Exception {
		// The listener has to be registered before the quit, or the message carrying the URL is
		// lost.
		Vector urls = FlowMenuTest.urls();
		// Entry 5 is "exit".
		FlowMenuTest.select(5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, FlowMenuTest.field("detailMode"));
		assertNotNull(FlowMenuTest.field("detailImage"));
		assertEquals("http://localhost/promo", FlowMenuTest.field("platformUrl"));
		GameHarness.press(GameHarness.SOFT_LEFT);
		FlowMenuTest.assertQuit(urls, "http://localhost/promo");
	}
}
