/*
 * Plays one MIDI or WAV resource through an MMAPI Player. load builds, realizes and prefetches the
 * Player and registers this object as its listener, and play starts it. playerUpdate replays it at
 * each end of media until a count above one is used up, and stop and release end playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener {

	public String resourcePath;

	/**
	 * The suffix alone picks the content type, so other suffixes or a missing resource give false.
	 * A null stream makes close throw, and the inner catch absorbs that.
	 */
	public final boolean load() {
		InputStream stream = null;
		try {
			if ((stream = this.getClass().getResourceAsStream(resourcePath)) == null) {
				return false;
			} else if (resourcePath.endsWith(".mid")) {
				player = Manager.createPlayer(stream, "audio/midi");
			} else if (resourcePath.endsWith(".wav")) {
				player = Manager.createPlayer(stream, "audio/x-wav");
			} else {
				return false;
			}
			player.realize();
			player.prefetch();

			player.addPlayerListener(this);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
	}
	public Player player;
	/**
	 * Loop state of this AudioPlayer; a count above one is played out by replaying on end of
	 * media, one pass at a time.
	 */
	private boolean looping;
	/**
	 * Passes still to play, counted down by playerUpdate.
	 */
	private int loopsLeft;
	
	/**
	 * play(3) plays one pass, then playerUpdate calls play(2) and then play(1), which clears
	 * looping: three passes in all. A count of -1 reaches setLoopCount directly for endless play.
	 * A CLOSED Player is first rebuilt from resourcePath.
	 */
	public final boolean play(int loopCount) {
		looping = (loopCount > 1);
		loopsLeft = loopCount;
		if (player != null) {
			try {
				Thread.yield();
				if (player.getState() == Player.CLOSED) {
					load();
				}
				player.setLoopCount(looping ? 1 : loopCount);
				player.start();
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	public final boolean stop() {
		looping = false;
		loopsLeft = 0;
		if (player == null) return false;
		try {
			player.stop();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Without a Player, stop fails first and nothing is closed.
	 */
	public final boolean release() {
		if (!stop()) return false;
		try {
			player.close();
		} catch (Exception e) {}
		player = null;
		return true;
	}

	public final void playerUpdate(Player source, String event, Object eventData) {
		if (source == player) {
			if (event == PlayerListener.END_OF_MEDIA) {
				if (looping) {
					loopsLeft--;
					if (loopsLeft > 0) {
						play(loopsLeft);
					}
				}
			}
		}
	}

}
