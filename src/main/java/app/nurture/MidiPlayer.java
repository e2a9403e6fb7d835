package app.nurture;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Up to eight tracks, with one current at a time. Track n loads /image/(n+1).mid, e.g. track 0
 * loads /image/1.mid.
 */
public final class MidiPlayer {
	Player[] players;
	public byte currentTrack;
	GameScreen game;
	InputStream mid = null;

	public MidiPlayer(GameScreen owner) {
		game = owner;
		players = new Player[8];
		currentTrack = -1;
	}

	/**
	 * Checks whether the selected track is currently playing.
	 * @param n byte
	 * @return boolean, true if it's playing
	 */
	public final boolean isPlaying(byte n) {
		if (currentTrack == n &&
			 players[n] != null && players[n].getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Stops and closes the specified track.
	 * @param n byte
	 */
	private void closeTrack(byte n) {
		try {
			if (players[n] != null) {
				players[n].stop();
				players[n].deallocate();
				players[n].close();
				players[n] = null;
			}
			if (mid != null) {
				mid.close();
			}
			mid = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads and initializes the specified midi track.
	 * @param n byte
	 */
	private void loadTrack(byte n) {
		String s = "/image/" + (n + 1) + ".mid";
		try {
			mid = this.getClass().getResourceAsStream(s);
			players[n] = Manager.createPlayer(mid, "audio/midi");
		} catch (Exception ex) {
		}

		// Tracks 0, 1 and 6 loop forever. All others play once.
		if (n == 0 || n == 6 || n == 1) {
			players[n].setLoopCount( -1);
		} else {
			players[n].setLoopCount(1);
		}
	}

	/**
	 * Starts the selected music track from the beginning.
	 * @param n byte
	 */
	public final void play(byte n) {
		// Nothing plays unless saveData.soundOn is set.
		if (this.game.saveData.soundOn) {
			if (n >= 0) {
				// Requesting the current track again skips the reload and only restarts it.
				if (currentTrack != n) {
					stopAll();
					closeTrack(n);
					try {
						loadTrack(n);
						players[n].realize();
						players[n].prefetch();
					} catch (Exception ex) {
					}
				}
			}

			if (n >= 0) {
				try {
					players[n].stop();
					players[n].start();
					// currentTrack is updated only if start() did not throw.
					currentTrack = n;
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Stops all of the currently playing tracks.
	 */
	public final void stopAll() {
		for (byte n = 0; n < players.length; n++) {
			releasePlayer(n);
		}
		// -1 means no track is current.
		currentTrack = -1;

		if (mid != null) {
			try {
				mid.close();
			} catch (Exception ex) {
			}
		}
		mid = null;
	}

	/**
	 * Stops, deallocates and closes the specified track.
	 * @param n byte
	 */
	private void releasePlayer(byte n) {
		try {

			if (players[n] != null) {
				players[n].stop();
				players[n].deallocate();
				players[n].close();
			}
		} catch (Exception ex) {
		}
		players[n] = null;
	}

}
