/**
 * Fixed-point trigonometry for the rope swing and the squids: a full turn is 512 steps, table
 * holds the sine of each step scaled to 32767, and sin and cos return 16384 for 1.
 */
public final class Trig {
	public static int[] table;

	public static void init() {
		table = new int[512];
		for (int i = 0; i < 512; i++) {
			table[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 32767 + 0.5);
		}
	}

	public static int sin(int angle) {
		return table[angle & 0x1ff] * 16384 / 32767;
	}

	public static int cos(int angle) {
		return sin(angle + 128);
	}

	// Integer square root, rounded down.
	public static int sqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		return (int) Math.sqrt(n);
	}
}
