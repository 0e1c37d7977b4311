/*
 * Keeps one shared MIDI Player and switches, stops or resumes background music by track index.
 * getInstance creates the single Config on first use. playTrack decides between stopping,
 * reloading or restarting and keeps GameScreen2.musicPlaying in step. The static volume is clamped
 * by setVolume and applied only when playTrack next sets the player's level.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class Config {
	GameCanvas canvas = null;
	static Config instance = null;
	/**
	 * -99 means no track loaded yet; playTrack treats that index as asking for a default track.
	 */
	static byte currentTrack = -99;
	static int volume = 10;
	Player player = null;
	VolumeControl volumeControl;
	public static Config getInstance(GameCanvas c) {
		if(instance == null) {
			instance = new Config(c);
		}

		return instance;
	}

	/**
	 * e.g. 150 becomes 100 and -5 becomes 0; a running player keeps its level until playTrack is
	 * called.
	 */
	public void setVolume(int vol) {
		Config.volume = vol;
		if(Config.volume < 0) {
			Config.volume = 0;
		} else if(Config.volume > 100) {
			Config.volume = 100;
		}

	}

	public void playTrack(byte trackIndex, int repeatCount) {
		// Because currentTrack starts at -99, resuming before anything has played picks track 0 or
		// 1 from canvas.musicEnabled.
		if(trackIndex == -99) {
			trackIndex = 0;
			if(!canvas.musicEnabled) {
				trackIndex = 1;
			}
		}

		// -1 stops the music
		if(trackIndex == -1) {
			if(player != null) {
				try {
					if(GameScreen2.musicPlaying) {
						player.stop();
						GameScreen2.musicPlaying = false;
					}
				} catch (Exception e) {
				}
			}
		} else {
			if(!GameScreen2.musicPlaying) {
				GameScreen2.musicPlaying = true;
			}

			// Asking for the same track restarts the existing player without reloading the file.
			if(currentTrack != trackIndex) {
				releasePlayer();
				currentTrack = trackIndex;
				String path = "";
				switch(trackIndex) {
					case 0:
						path = "/1.mid";
						break;
					case 1:
						path = "/2.mid";
						break;
					case 2:
						path = "/3.mid";
				}

				InputStream stream = null;
				try {
					stream = canvas.midlet.getClass().getResourceAsStream(path);
					player = Manager.createPlayer(stream, "audio/midi");
					player.setLoopCount(repeatCount);
					player.realize();
					player.prefetch();
					volumeControl = (VolumeControl)player.getControl("VolumeControl");
					volumeControl.setLevel(volume);
					player.start();
					stream.close();
				} catch (Exception e) {
					try {
						stream.close();
					} catch (Exception closeFailed) {
					}
				}
			} else if(player != null) {
				try {
					volumeControl.setLevel(volume);
					player.start();
				} catch (Exception e) {
				}
			}

		}
	}

	public Config(GameCanvas c) {
		canvas = c;
	}

	public void releasePlayer() {
		if(player != null) {
			player.deallocate();
			player.close();
			player = null;
		}

	}
}
