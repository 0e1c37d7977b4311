/*
 * Drives the main menu through key presses and reads MenuScreen's private fields by reflection,
 * through the MenuScreen that the latest select stored. All tests share one emulated MIDlet, so
 * they run in name order. Each test starts with select, which waits for any screen switch set on
 * GameCanvas, returns to the idle menu and moves the cursor to the wanted entry. urls and
 * assertQuit are reused by the exit tests: urls captures the URLs the MIDlet asks the device to
 * open, and assertQuit waits for the MIDlet to be gone. z_ runs last because after it no
 * GameMidlet is current.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu's sound, help and about entries, the promo view, pause/resume, and "more games" (quits, so last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowMenuTest {
	/**
	 * Set only by select, so field can be called only after a select.
	 */
	static MenuScreen menu;

	static Object field(String name) throws Exception {
		// Values come back boxed, which is why the tests compare against Boolean.TRUE or cast to
		// Integer.
		return FlowSaveTest.field(menu, name);
	}

	/** The idle main menu (title skipped) with entry index selected by down presses from entry 0. */
	static void select(int index) throws Exception {
		// e_ sets nextScreen to 1, and this wait holds the next select back until that value has
		// returned to -1.
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return GameCanvas.nextScreen == -1;
			}
		}, 2000);
		menu = GameHarness.toMainMenu();
		// Fire is pressed at most five times. If state 99 is never reached, the loop ends and the
		// menuIndex assert below reports the failure.
		for (int i = 0; i < 5 && !field("state").equals(Byte.valueOf((byte) 99)); i++) {
			GameHarness.press(GameHarness.FIRE);
		}
		// Down is pressed at most seven times. Reaching entry 6 from entry 0 takes six presses.
		for (int i = 0; i < 7 && ((Integer) field("menuIndex")).intValue() != index; i++) {
			GameHarness.press(GameHarness.DOWN);
		}
		// Fails when the entry cannot be reached, for example index 6 when hasUrl is false and UP
		// from 0 lands on 5.
		assertEquals(index, ((Integer) field("menuIndex")).intValue());
	}

	@Test
	public void a_soundSettingsSwitchMusicAndSetVolume() throws Exception {
		select(2);
		assertTrue(GameScreen2.musicPlaying);
		GameHarness.press(GameHarness.FIRE);
		// Right on the first row turns music off in the pending settings. The change is applied
		// only when confirmed with fire.
		GameHarness.press(GameHarness.RIGHT);
		assertEquals(Boolean.FALSE, field("musicOn"));
		// Back discards the change.
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertTrue(GameScreen2.musicPlaying);
		GameHarness.press(GameHarness.FIRE);
		GameHarness.press(GameHarness.RIGHT);
		GameHarness.press(GameHarness.DOWN);
		// Ten right presses followed by one left must leave 90, which the assert below checks
		// after fire confirms.
		for (int i = 0; i < 10; i++) {
			GameHarness.press(GameHarness.RIGHT);
		}
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		assertEquals(90, Config.volume);
		assertFalse(GameScreen2.musicPlaying);
		assertEquals(Boolean.FALSE, field("inSubMenu"));
		GameHarness.press(GameHarness.FIRE);
		// Up back to the music row, where left turns music on again before fire confirms.
		GameHarness.press(GameHarness.UP);
		GameHarness.press(GameHarness.LEFT);
		GameHarness.press(GameHarness.FIRE);
		assertTrue(GameScreen2.musicPlaying);
		assertEquals(0, Config.currentTrack);
	}

	@Test
	public void b_helpShowsPagedHelpText() throws Exception {
		select(3);
		GameHarness.press(GameHarness.FIRE);
		String[] lines = (String[]) field("textLines");
		assertTrue(lines[0], lines[0].startsWith("【移动】"));
		GameHarness.press(GameHarness.DOWN);
		// frame waits about 100 ms for a repaint before cursor is read.
		GameHarness.frame();
		assertTrue(((Integer) field("cursor")).intValue() > 0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, field("inSubMenu"));
	}

	@Test
	public void c_aboutShowsAboutTextOfTt() throws Exception {
		select(4);
		GameHarness.press(GameHarness.FIRE);
		assertEquals("版本 1.0", ((String[]) field("textLines"))[0]);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, field("inSubMenu"));
	}

	@Test
	public void d_promoFromIdleMenuScrollsAndGoesBack() throws Exception {
		select(0);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(Boolean.TRUE, field("detailMode"));
		assertNotNull(field("detailImage"));
		int y = ((Integer) field("textY")).intValue();
		// textY must fall within 200 ms with no key pressed, so the promo text scrolls on its own.
		Thread.sleep(200);
		assertTrue(((Integer) field("textY")).intValue() < y);
		GameHarness.press(GameHarness.SOFT_RIGHT);
		assertEquals(Boolean.FALSE, field("detailMode"));
		// Backing out of the promo view here keeps the loop running, unlike the exit entry in
		// FlowQuitTest.
		assertTrue(GameCanvas.running);
	}

	@Test
	public void e_moreGamesEntryOnlyWithUrl() throws Exception {
		select(0);
		// Up from entry 0 wraps to the last entry: 6 with the more-games entry, 5 without it.
		GameHarness.press(GameHarness.UP);
		assertEquals(6, ((Integer) field("menuIndex")).intValue());
		GameCanvas.hasUrl = false;
		GameCanvas.nextScreen = 1;
		select(0);
		GameHarness.press(GameHarness.UP);
		assertEquals(5, ((Integer) field("menuIndex")).intValue());
		// Restores hasUrl and requests another switch, so z_ again finds the more-games entry at
		// index 6.
		GameCanvas.hasUrl = true;
		GameCanvas.nextScreen = 1;
	}

	/** Shows d (another screen, or the canvas again) and waits until the canvas is paused or running. */
	static void show(Displayable d, final boolean paused) throws Exception {
		Display.getDisplay(GameMidlet.canvas.midlet).setCurrent(d);
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Polls up to two seconds for the canvas's paused flag to match.
				return GameMidlet.canvas.paused == paused;
			}
		}, 2000);
	}

	@Test
	public void f_hidingPausesAndStopsMusicShowingResumesIt() throws Exception {
		select(0);
		GameCanvas canvas = GameMidlet.canvas;
		assertTrue(GameScreen2.musicPlaying);
		show(new Form("other"), true);
		assertFalse(GameScreen2.musicPlaying);
		// The player is left PREFETCHED rather than closed, and it is STARTED again after show.
		assertEquals(Player.PREFETCHED, Config.instance.player.getState());
		int tick = canvas.tickCounter;
		Thread.sleep(200);
		// An unchanged tickCounter after 200 ms shows the game loop stops while hidden.
		assertEquals(tick, canvas.tickCounter);
		show(canvas, false);
		assertTrue(GameScreen2.musicPlaying);
		assertEquals(Player.STARTED, Config.instance.player.getState());
		assertEquals(0, Config.currentTrack);
		Thread.sleep(200);
		assertTrue(canvas.tickCounter != tick);
		// Music that was off stays off.
		GameScreen2.config.playTrack((byte) -1, 0);
		show(new Form("other"), true);
		show(canvas, false);
		assertFalse(GameScreen2.musicPlaying);
	}

	/** URLs the MIDlet asked the device to open (MicroEmulator reports them as messages). */
	static Vector urls() {
		final Vector urls = new Vector();
		// Each call adds one more listener, so every vector returned keeps collecting messages for
		// the rest of the JVM.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				urls.addElement(text.substring(text.lastIndexOf(' ') + 1));
			}
		});
		return urls;
	}

	/** The game loop has ended and the MIDlet is destroyed (the emulator has gone back to its launcher). */
	static void assertQuit(Vector urls, String url) throws Exception {
		GameHarness.waitFor(new GameHarness.Condition() {
			public boolean holds() {
				// Waits up to three seconds for the current MIDlet to stop being a GameMidlet.
				return !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
			}
		}, 3000);
		assertFalse(GameCanvas.running);
		if (url != null) {
			// Gives the open-URL message time to arrive. Only the last entry is checked, so
			// earlier captured URLs do not matter.
			Thread.sleep(200);
			assertEquals(url, urls.lastElement());
		}
	}

	@Test
	public void z_moreGamesOpensUrlAndQuits() throws Exception {
		// The listener is registered before any key press, so the request made on fire is
		// captured.
		Vector urls = urls();
		select(6);
		GameHarness.press(GameHarness.FIRE);
		assertQuit(urls, "http://localhost/more");
	}
}
