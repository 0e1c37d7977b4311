import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Main menu "exit", then "退出" in the promo view: the game loop ends and the MIDlet is destroyed. */
public class FlowQuitTest {
	@Test
	public void exitThenQuitEndsLoopAndDestroysMidlet() throws Exception {
		Vector urls = FlowMenuTest.urls();
		FlowMenuTest.select(5);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(Boolean.TRUE, FlowMenuTest.field("detailMode"));
		// Here the right soft key is "退出". Unlike "去看看", it opens no URL, so the list stays empty.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		FlowMenuTest.assertQuit(urls, null);
		assertTrue(urls.isEmpty());
	}
}
