/**
 * Signed 16.16 fixed-point arithmetic (a raw value v means v/65536) with table-driven trigonometry
 * on radians in the same format. fixedMul and fixedDiv widen to long so the intermediate value
 * does not wrap before rescaling. sin folds any angle into -HALF_PI..HALF_PI and scales its share
 * of HALF_PI to one of 64 quarter-wave entries, without interpolation, and cos calls sin on a
 * shifted angle. atan reads a second 64-entry table up to 1.0 and mirrors larger inputs through
 * pi/2 minus atan(1/x), and atan2 divides y by x, calls atan and corrects the quadrant.
 */
public class FixedMath {
	public static final int	MAX_VALUE	= 0x7fffffff;
	public static final int	MIN_VALUE	= 0x80000000;
	public static final int	ONE			= 1 << 0;
	public static int		HALF_PI		= 102944;
	public static int		TWO_PI		= 411775;
	public static int		PI			= 205887;
	public static int		ONE_FIXED	= (1 << 16);
	private static int		tableSize	= 64;
	private static int		tableSizeFixed;

	static {
		// 64 in 16.16, so multiplying a ratio by it and keeping the integer part (>> 16) yields a
		// table index.
		tableSizeFixed = tableSize << 16;
	}

	// 16.16 fixed point
	public static int fixedMul(int x, int y) {

		long temp = (long) x * y;

		return (int) (temp >> 16);
	}

	// 16.16 fixed point
	public static int fixedDiv(int x, int y) {
		// Shifting up by 32 and back by 16 keeps 16 extra bits in the quotient; e.g. 1.0 / 2.0
		// gives (2^48 / 131072) >> 16 = 32768, which is 0.5. A y of zero throws
		// ArithmeticException.
		long temp = (long) x << 32;
		long result = (temp / y);
		return (int) (result >> 16);
	}

	private static int				SIN_TABLE[]			= { 0, 1608, 3215,
			4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
			20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302,
			33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011,
			45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581,
			54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547,
			61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
			64826, 65043, 65220, 65358, 65457, 65516, };

	private static int				ATAN_TABLE[]		= { 0, 1023, 2047,
			3069, 4090, 5109, 6126, 7139, 8149, 9155, 10157, 11155, 12146,
			13133, 14113, 15087, 16054, 17015, 17967, 18912, 19849, 20778,
			21698, 22610, 23512, 24405, 25289, 26163, 27027, 27882, 28726,
			29561, 30385, 31199, 32003, 32796, 33579, 34352, 35114, 35866,
			36608, 37339, 38060, 38771, 39471, 40161, 40841, 41512, 42172,
			42822, 43463, 44094, 44716, 45328, 45931, 46524, 47109, 47684,
			48251, 48809, 49358, 49899, 50431, 50955, };

	public static int sin(int angle) {
		while (angle >= PI) {
			angle -= TWO_PI;
		}
		while (angle <= (0 - PI)) {
			angle += TWO_PI;
		}

		// Reflects through sin(a) = sin(PI - a); since PI is one less than twice HALF_PI, an input
		// of exactly HALF_PI becomes 102943 and maps to index 63, so the index stays below 64.
		if (angle >= HALF_PI) {
			angle = PI - angle;
		}
		if (angle <= (0 - HALF_PI)) {
			angle = (0 - PI) - angle;
		}

		int ret = 0;
		int index = 0;
		if (angle < 0) {
			index = fixedDiv(fixedMul(-angle, tableSizeFixed), HALF_PI);

			ret = -SIN_TABLE[index >> 16];
		}
		else {
			// Example: HALF_PI/2 = 51472 gives 51472 * 64 = 3294208, which divided by HALF_PI is
			// exactly 32.0, so entry 32 is returned.
			index = fixedDiv(fixedMul(angle, tableSizeFixed), HALF_PI);
			ret = SIN_TABLE[index >> 16];
		}

		return ret;
	}

	public static int cos(int angle) {
		return sin(HALF_PI - angle);
	}

	public static int atan(int x) {
		int ret = 0;
		boolean neg = false;
		try {
			if (x < 0) {
				neg = true;
				x = -x;
			}

			// For |x| below 1.0 the table is read directly, with 64 entries covering 0 to 1;
			// exactly 1.0 is one past its end and gives pi/4.
			if (x <= FixedMath.ONE_FIXED) {
				int index;
				if ((index = fixedMul(x, tableSizeFixed)) >> 16 == tableSize) {
					ret = PI >> 2;
				}
				else {
					ret = ATAN_TABLE[index >> 16];
				}
			}
			else {
				// atan(x) = pi/2 - atan(1/x) for x > 1
				int fracFlipped = fixedMul(fixedDiv(FixedMath.ONE_FIXED, x),
						tableSizeFixed);
				// Example: x = 2.0 gives 1/x = 32768, index 32, so the result is HALF_PI minus
				// ATAN_TABLE[32].
				ret = HALF_PI - ATAN_TABLE[fracFlipped >> 16];
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}

		if (neg) {
			ret = -ret;
		}

		return ret;
	}

	public static int atan2(int y, int x) {
		int ret = 0;
		int cond = x < 0 ? -x : x;

		// An |x| under 3 raw units counts as vertical: HALF_PI for positive y, otherwise minus
		// HALF_PI, including y of zero.
		if (cond < 3) {
			ret = (y > 0 ? 1 : -1) * HALF_PI;
		}
		else {
			ret = atan(fixedDiv(y, x));
			if (y > 0) {
				if (x > 0) {
					ret = ret;
				}
				else {
					// Left of the y axis, atan of the quotient lands in the opposite half-plane,
					// so PI is added above the x axis and subtracted below; e.g. y = 1.0, x = -1.0
					// gives atan(-1.0) = -PI/4, then PI - PI/4.
					ret = PI + ret;
				}
			}
			else {
				if (x > 0) {
					ret = ret;
				}
				else {
					ret = ret - PI;
				}
			}
		}

		return ret;
	}

}
