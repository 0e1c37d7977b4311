/**
 * Key masks and small helpers for wandering actors.
 */
public class Util {

	/**
	 * Maps an emulator key code to the one-bit mask the screens test: arrows, select and the
	 * soft keys use bits 0 to 6, the digits 0 to 9 bits 7 to 16, star and pound bits 17 and 18.
	 * Any other code gives 0.
	 */
	static int keyMask(int code) {
		switch(code) {
			case -1:
				return 1;
			case -2:
				return 2;
			case -3:
				return 4;
			case -4:
				return 8;
			case -5:
				return 16;
			case -6:
				return 32;
			case -7:
				return 64;
			case 48:
				return 128;
			case 42:
				return 131072;
			case 35:
				return 262144;
		}

		if(code >= 49 && code <= 57) {
			// The digits 1 to 9 (codes 49 to 57) give 256 << 0..8: '5' gives 4096 and '9' gives
			// 65536.
			return 256 << (code - 49);
		}

		return 0;
	}

	/**
	 * The opposite facing: up and down (0, 1) swap, as do left and right (2, 3).
	 */
	static int oppositeDirection(int col) {
		// Flipping bit 0 pairs 0 with 1 and 2 with 3; codes above 3 are paired the same way.
		return col ^ 1;
	}

	static int random(int n) {
		return Collision.random(n);
	}
}
