/*
 * Checks that starting the game shows the splash screen and then reaches the main menu with music
 * enabled and playing.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughSplashAndMusicPromptToMainMenu() throws Exception {
		GameCanvas canvas = GameHarness.start();
		assertTrue(canvas.screen instanceof SplashScreen);
		GameHarness.toMainMenu();
		assertTrue(canvas.musicEnabled);
		assertTrue(GameScreen2.musicPlaying);
	}
}
