/*
 * A 3D integer point that also serves as a node in a singly linked list, used for track rails and
 * direction vectors. The copy constructor takes only the coordinates. normalize uses integerSqrt
 * to scale a vector to a length of about 32768.
 */
package com.bradetro.j2me.racetrack;

public class TrackNode
{
	public TrackNode next;
	public int x;
	public int y;
	public int z;

	public TrackNode()
	{
		this.x = this.y = this.z = 0;
	}

	public TrackNode(TrackNode source)
	{
		this.x = source.x;
		this.y = source.y;
		this.z = source.z;
	}

	public TrackNode(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final static int integerSqrt(long value)
	{
		int shift = 0;

		// Each step divides by 4, so the 16-step digit loop below is enough. Bits shifted out are
		// lost.
		while (value >= 0x10000L) {
			value >>= 2;
			shift++;
		}
 		int trial;
 		int root = 0;
 		int bit = 0x00008000;
 		int i = 15;
 		do {
 			// bit is 2^i, so trial equals (root+bit)²−root², which decides whether this bit
 			// belongs in the root.
 			if (value >= (trial = ((root << 1) + bit) << i--)) {
 				root += bit;
 				value -= trial;
 			}
 		} while ((bit >>= 1) != 0);

 		// The root of value/4^shift times 2^shift gives the root of the original value, e.g.
 		// 1,048,576 -> 512 * 2 = 1024.
 		return (1 << shift) * root;
	}

	public void normalize()
	{
		// Components are shifted down 15 bits before squaring, which keeps the sum small. The
		// length then comes out in units of 32768. Example: (65536,0,0) has length 2 and becomes
		// (32768,0,0).
		int length = integerSqrt(((long)x >> 15L) * ((long)x >> 15L) + ((long)y >> 15L)
							* ((long)y >> 15L) + ((long)z >> 15L) * ((long)z >> 15L));

		// Vectors whose shifted length is 0 are left unchanged, which avoids dividing by zero.
		if (length >= 1) {
			x = (int)((long)x / length);
			y = (int)((long)y / length);
			z = (int)((long)z / length);
		}
	}
}
