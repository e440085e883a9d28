/*
 * Checks FixedMath's 16.16 fixed-point helpers against exact values and against Java's double math
 * within a tolerance. It covers multiply and divide, sine and cosine over every quadrant, and atan
 * and atan2 at and around their special points.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest
{
  static final int ONE = 1 << 16;

  /**
   * Reads got as 16.16 fixed point, so 32768 is compared as 0.5.
   */
  static void near(double want, int got, double tolerance)
  {
    assertEquals(want, got / 65536.0, tolerance);
  }

  @Test
  public void mulAndDiv()
  {
    // 2.0 times 1.5 is 3.0, which is 3 × 65536 = 196608.
    assertEquals(196608, FixedMath.fixedMul(2 * ONE, 3 * ONE / 2));
    assertEquals(-ONE / 4, FixedMath.fixedMul(-ONE / 2, ONE / 2));
    assertEquals(3 * ONE / 2, FixedMath.fixedDiv(3 * ONE, 2 * ONE));
    assertEquals(-ONE / 4, FixedMath.fixedDiv(-ONE, 4 * ONE));
  }

  @Test
  public void sinAndCosOnEachQuarter()
  {
    // Angles past ±π/2, past π and up to 7 rad reach every quadrant and the wrap past a full turn.
    for (double a : new double[] {0, 0.5, 1, 2, 3, -0.5, -2, 4, 7}) {
      int f = (int) Math.round(a * ONE);
      near(Math.sin(a), FixedMath.sin(f), 0.03);
      near(Math.cos(a), FixedMath.cos(f), 0.03);
    }
  }

  @Test
  public void atanBelowAtAndAboveOne()
  {
    assertEquals(0, FixedMath.atan(0));
    assertEquals(51471, FixedMath.atan(ONE));
    assertEquals(-51471, FixedMath.atan(-ONE));
    for (double x : new double[] {0.25, 0.5, 0.99, 1.01, 2, 10, -3}) {
      near(Math.atan(x), FixedMath.atan((int) Math.round(x * ONE)), 0.02);
    }
  }

  @Test
  public void atan2OnTheDiagonalsAndAxes()
  {
    assertEquals(51471, FixedMath.atan2(ONE, ONE));
    // A negative x is expected to mirror the first-quadrant result: 205887 minus it, and the
    // negation of that below the axis.
    assertEquals(205887 - 51471, FixedMath.atan2(ONE, -ONE));
    assertEquals(51471 - 205887, FixedMath.atan2(-ONE, -ONE));
    assertEquals(-51471, FixedMath.atan2(-ONE, ONE));
    assertEquals(FixedMath.HALF_PI, FixedMath.atan2(ONE, 0));
    assertEquals(-FixedMath.HALF_PI, FixedMath.atan2(-ONE, 0));
    assertEquals(0, FixedMath.atan2(0, ONE));
    near(Math.atan2(1, -2), FixedMath.atan2(ONE, -2 * ONE), 0.02);
  }
}
