import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * Wraps one Sound built from entry resourceId of "/s". Set resourceId before calling load. play
 * stops the sound and then restarts it, and release stops it and clears the player.
 */
public final class SoundPlayer {
    public Sound player;
    public byte[] soundData;
    public int resourceId;

    public final boolean load() {
		InputStream stream = null;
		try {
			stream = GameLogic.openEntry("/s", resourceId);
			soundData = null;
			soundData = new byte[200];
			// One read fills at most 200 bytes, so longer data is cut off and short data leaves
			// trailing zeros.
			stream.read(soundData, 0, soundData.length);
			player    = null;
            player    = new Sound(soundData, 1);
			player.init(soundData, 1);
			stream.close();
			return true;
		} catch (Exception e) {
			// If openEntry threw, stream is still null here, and the inner catch swallows the
			// resulting exception.
			try {
				stream.close();
			} catch (Exception ignored) {}
		}
		soundData = null;
        System.gc();
		return false;
    }

    public final boolean play(int count) {
		stop();
		if (player != null) {
			player.play(count);
			// While the state reads 1, play is retried after 400 ms and then once more after 200
			// ms.
			if (player.getState() == 1) {
				try {
                    Thread.sleep(400L);
				} catch (Exception e) {}
                player.play(count);
				if (player.getState() == 1) {
					try {
                        Thread.sleep(200L);
					} catch (Exception e) {}
                    player.play(count);
				}
			}
			return true;
		}
		return false;
    }

    public final boolean stop() {
		if (player == null) return false;
		player.stop();
		return true;
    }

    public final boolean release() {
		if (!stop()) return false;
		player = null;
		return true;
    }
}
