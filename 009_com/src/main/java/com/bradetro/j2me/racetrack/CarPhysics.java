/*
 * Keeps a track as two parallel linked rails of control points and moves a Racer along it. The
 * inner rail keeps world coordinates, and projectTrack overwrites the outer rail with camera-space
 * copies. addPoint builds both rails. buildTrack must run next: it closes the rails into rings and
 * sets trackLength before update, sampleTrack or projectTrack can work. A track position is 12-bit
 * fixed point: its integer part picks a control point and its fraction drives a Catmull-Rom
 * spline. Angles are whole degrees, and sines come from a table scaled so that 32768 is 1.
 */
package com.bradetro.j2me.racetrack;

import com.bradetro.j2me.colin.Racer;
import com.bradetro.j2me.colin.RaceCanvas;

public class CarPhysics
{
	private TrackNode innerRail;
	private TrackNode outerRail;
	private int screenOffset;
	private TrackNode sampleBuffer;
	public Racer state;

	private TrackNode lateral;
	private TrackNode heading;
	public TrackNode groundVector;

	public static int trackLength;
	private int nodeCount;
	private byte[] sineTable;
	private int cachedAngle = -1;
	private int cosValue;
	private int sinValue;

	private int lastAngle = -1;
	private int cosAngle;
	private int sinAngle;

	public int trackAngle;
	public int angleDelta;
	public int cameraHeight;

	public CarPhysics(Racer carState, int zOffset)
	{
		this.state = carState;
		this.screenOffset = zOffset;
		this.sineTable = RaceCanvas.readResource("/res/m");

		this.lateral   = new TrackNode();
		this.heading   = new TrackNode();
		this.groundVector = new TrackNode();
		this.sampleBuffer = new TrackNode();
	}

	public TrackNode addPoint(int rawX, int rawY, int rawZ, boolean prepend)
	{
		int x = rawX * 10;
		int y = rawY * 10;
		int z = rawZ * 10;

		TrackNode innerNode = new TrackNode(x, y, z);
		TrackNode outerNode = new TrackNode(x, y, z);

		// The two rails always get nodes in lockstep, so walking one rail can step the other
		// alongside it. Only the inner node is returned.
		if (innerRail == null) {
			innerRail = innerNode;
			outerRail = outerNode;
		} else if (prepend) {
			innerNode.next = innerRail;
			innerRail = innerNode;
			outerNode.next = outerRail;
			outerRail = outerNode;
		} else {
			TrackNode inner = innerRail;
			TrackNode outer = outerRail;

			// Appending walks to the tail, so each append costs one step per existing node.
			while (inner.next != null) {
				inner = inner.next;
				outer = outer.next;
			}
			inner.next = innerNode;
			outer.next = outerNode;
		}
		return innerNode;
	}

	// Catmull-Rom point between cp.next and cp.next.next, t in 12-bit fixed point
	static final void interpolateCubic(int t, TrackNode cp, TrackNode out)
	{
		TrackNode p1 = cp.next;
		TrackNode p2 = p1.next;
		TrackNode p3 = p2.next;

		// Horner form of the spline: p1 + t·((p2−p0)/2 + t·(quadratic + t·cubic)), with >>12 after
		// each multiply to keep 12 fractional bits. At t=0 the result is p1, and at t=4096 it is
		// p2.
		int coeff1 = -(cp.x >> 1);
		int coeff2 = p2.x >> 1;
		int coeff3 = (p1.x + p3.x) >> 1;
		out.x = (((((cp.x + ((coeff1 + p1.x - p2.x - coeff2 + coeff3) * t >> 12)
				+ (p2.x - p1.x << 1) - coeff3) * t >> 12) + coeff1 + coeff2) * t >> 12) + p1.x);

		coeff1 = -(cp.y >> 1);
		coeff2 = p2.y >> 1;
		coeff3 = (p1.y + p3.y) >> 1;
		out.y = (((((cp.y + ((coeff1 + p1.y - p2.y - coeff2 + coeff3) * t >> 12)
				+ (p2.y - p1.y << 1) - coeff3) * t >> 12) + coeff1 + coeff2) * t >> 12) + p1.y);

		coeff1 = -(cp.z >> 1);
		coeff2 = p2.z >> 1;
		coeff3 = (p1.z + p3.z) >> 1;
		out.z = (((((cp.z + ((coeff1 + p1.z - p2.z - coeff2 + coeff3) * t >> 12)
			+ (p2.z - p1.z << 1) - coeff3) * t >> 12) + coeff1 + coeff2) * t >> 12) + p1.z);
	}

	static final void interpolateAt(int t, TrackNode cp, TrackNode out)
	{
		// Example: t=10240 gives span 2 and fraction 2048, which is the midpoint between the third
		// and fourth nodes after cp. Walking span nodes needs enough nodes, or rails already
		// closed into rings.
		int span = t >> 12;

		for (int n = span - 1; n >= 0; n--)
			cp = cp.next;

		t -= span << 12;
		interpolateCubic(t, cp, out);
	}

	// Catmull-Rom tangent (scaled) at the same parameter as interpolateCubic
 	static final void interpolateSmooth(int t, TrackNode cp, TrackNode out)
 	{
 		TrackNode p1 = cp.next;
		TrackNode p2 = p1.next;
		TrackNode p3 = p2.next;
		// These are the derivatives of the Catmull-Rom basis weights in 12-bit fixed point. They
		// sum to zero, so the result is a direction whose size the caller removes. At t=0 only
		// z0=-2048 and z2=2048 are nonzero.
		int t2 = t * t >> 12;
 		int h1 = (t2 << 1) + t2;
 		int h3 = (t2 << 3) + t2;
 		int h2 = t << 3;
 		int h4 = t << 1;

 		int z1 = h3 - h2;
 		int z0 = (t << 2) - h1 - 4096 >> 1;
 		int z1p = h3 - h2 - h4 >> 1;
 		int z2 = 4096 - z1 >> 1;
 		int z3 = h1 - h4 >> 1;
		out.x = z0 * cp.x + z1p * p1.x + z2 * p2.x + z3 * p3.x << 3;
		out.y = z0 * cp.y + z1p * p1.y + z2 * p2.y + z3 * p3.y << 3;
		out.z = z0 * cp.z + z1p * p1.z + z2 * p2.z + z3 * p3.z << 3;
 	}

	static final void interpolateSmoothAt(int t, TrackNode cp, TrackNode out)
	{
		int span = t >> 12;

		for (int n = span - 1; n >= 0; n--)
			cp = cp.next;

		t -= span << 12;
		interpolateSmooth(t, cp, out);
	}

	public final TrackNode sampleTrack(int offset)
	{
		TrackNode outer = outerRail;
		// The offset is relative to the racer. A negative result wraps once by trackLength, and
		// larger values work because the rails are rings. This samples the outer rail, which holds
		// camera-space points after projectTrack.
		offset += state.trackPos;

		if (offset < 0)
			offset += trackLength;

		int span = offset >> 12;

		for (int n = span - 1; n >= 0; n--)
			outer = outer.next;

		offset -= span << 12;
		interpolateCubic(offset, outer, sampleBuffer);
		return sampleBuffer;
	}

	public TrackNode sampleTrackCopy(int offset)
	{
		// sampleBuffer is reused on every sample, so this copies it. The copy's next is null.
		return new TrackNode(sampleTrack(offset));
	}

	public int getTilt()
	{
		// groundVector has length about 32768, so y=8192 gives 15, and the result is clamped to
		// ±30.
		int slope = 60 * groundVector.y >> 15;

		if (slope < -30)
			slope = -30;
		if (slope > 30)
			slope = 30;
		return slope;
	}

	public int buildTrack()
	{
		TrackNode inner = innerRail;
		TrackNode outer = outerRail;
		nodeCount = 1;

		// Example: 20 nodes give a trackLength of 20<<12 = 81920. The heading then starts aligned
		// with the track direction at the racer's trackPos.
		while (inner.next != null) {
			inner = inner.next;
			outer = outer.next;
			nodeCount++;
		}
		inner.next = innerRail;
		outer.next = outerRail;
		trackLength = nodeCount << 12;
		updateFrame();
		state.heading = approxAngle(groundVector.x, groundVector.z);
		return trackLength;
	}

 	public static final int approxAngle(int dx, int dz)
 	{
 		// base picks the quadrant from the signs, and a negative result is reflected. The
 		// arctangent uses r/(1+72/256·r²) on an 8-bit ratio. Example: dx=dz=100 gives ratio 256
 		// and about 44°, then 360−(90−44) = 314.
 		int base = 360;

 		if (dx < 0) {
 			dx = -dx;
 			base = 0;
 		}
 		if (dz < 0) {
 			dz = -dz;
 			base = base == 0 ? 180 : -180;
 		}

 		int ratio;
 		int angle;

 		if (dz > dx) {
 			ratio = (dx << 8) / (dz != 0 ? dz : 1);
			angle = base - (ratio << 8) / (256 + (72 * (ratio * ratio >> 8) >> 8)) * 180 / 804;
 		} else {
 			ratio = (dz << 8) / (dx != 0 ? dx : 1);
 			angle = base - (90 - (ratio << 8) / (256 + (72 * (ratio * ratio >> 8) >> 8)) * 180 / 804);
 		}

 		if (angle < 0)
 			return -angle;
 		return angle;
 	}

	private final void updateSteering()
	{
		// delta is wrapped into [-180,180]. Example: trackAngle 10 and heading 350 give -340,
		// which wraps to 20. heading is then held within 25° of the track angle, and angleDelta
		// keeps the delta from before that clamp.
		int delta = trackAngle - state.heading;

		if (delta > 180)
			delta = -(360 - trackAngle + state.heading);
		if (delta < -180)
			delta = 360 - state.heading + trackAngle;

		if (delta < -25) {
			state.heading = trackAngle + 25;
			if (state.heading >= 360)
				state.heading -= 360;
		}
		if (delta > 25) {
			state.heading = trackAngle - 25;
			if (state.heading < 0)
				state.heading += 360;
		}
		angleDelta = delta;
	}

	private void updateFrame()
	{
		// worldPos is the inner spline point at trackPos, and groundVector is its unit tangent.
		// The y components of heading and lateral are never assigned, so they stay at 0 from the
		// constructor.
		interpolateAt(state.trackPos, innerRail, state.worldPos);
		interpolateSmoothAt(state.trackPos, innerRail, groundVector);
		groundVector.normalize();

		heading.x = groundVector.z;
 		heading.z = -groundVector.x;
		lateral.x = (groundVector.y * heading.z) >> 15;
		lateral.z = -(groundVector.y * heading.x) >> 15;
		trackAngle = approxAngle(groundVector.x, groundVector.z);
	}

	public void update()
	{
		int angle;

		updateSteering();
		// The two sine lookups run only when the angle changes since the last frame.
		angle = 360 - state.heading;

		if (angle != lastAngle) {
			cosAngle = sineLookup(angle);
			sinAngle = sineLookup(angle + 90);
			lastAngle = angle;
		}
		// Speed is projected onto the three frame vectors. The forward part advances trackPos, and
		// the other two accumulate 15-bit fixed-point offsets. spare is floored at 0.
		int scale = state.speed >> 2;
		int cosScaled = (cosAngle * scale) >> 15;
		int sinScaled = (sinAngle * scale) >> 15;

		int heading   = this.heading.x * cosScaled + this.heading.z * sinScaled;
		int lateral   = this.lateral.x * cosScaled + this.lateral.z * sinScaled;
		int forward   = groundVector.x * cosScaled + groundVector.z * sinScaled;

		state.lateralFixed += heading;
		state.spare -= lateral;
		state.trackPos += ((((forward >> 15) * 268435) >> 15));

		if (state.spare < 0)
			state.spare = 0;

 		// The frame is recomputed at the new trackPos first, so the offsets move the car away from
 		// the fresh spline point along the current heading and lateral vectors.
 		updateFrame();
 		int headingOffset = state.lateralFixed >> 15;
 		int lateralOffset = -(state.spare >> 15);
 		state.worldPos.x += (this.lateral.x * lateralOffset + this.heading.x * headingOffset) >> 15;
 		state.worldPos.y += (this.lateral.y * lateralOffset + this.heading.y * headingOffset) >> 15;
 		state.worldPos.z += (this.lateral.z * lateralOffset + this.heading.z * headingOffset) >> 15;
 		state.lateral = state.lateralFixed >> 15;
 	}

	public void projectTrack()
	{
		// The view is translated by minus the racer's position, raised by cameraHeight, rotated by
		// the heading, pushed 100 units along z, then rotated again by fixed 16384/28378 factors
		// mixing y and z.
		int camX = -state.worldPos.x;
 		int camY = -state.worldPos.y + cameraHeight;
 		int camZ = -state.worldPos.z;

 		if (state.heading != cachedAngle) {
 			cosValue = sineLookup(state.heading);
 			sinValue = sineLookup(state.heading + 90);
 			cachedAngle = state.heading;
 		}
 		int cosY = cosValue;
 		int sinY = sinValue;

 		int rotX = (sinY * camX + cosY * camZ) >> 15;
 		int rotZ = (-cosY * camX + sinY * camZ) >> 15;
 		rotZ += 100;

 		int rotY = (28378 * camY - 16384 * rotZ) >> 15;
 		rotZ = (16384 * camY + 28378 * rotZ) >> 15;

 		int transX = rotX;
 		int transY = rotY;
 		int transZ = rotZ + screenOffset;

 		// These are the combined matrix entries, applied below to each control point without the
 		// per-point translation step.
 		int r00 = (-16384 * -cosY) >> 15;
 		int r01 = (-16384 * sinY) >> 15;
 		int r02 = (28378 * -cosY) >> 15;
 		int r10 = (28378 * sinY) >> 15;

 		TrackNode out = outerRail;
 		TrackNode src = innerRail;

 		// Only 12 inner-rail points, starting at the racer's current control point, are
 		// transformed into the matching outer-rail nodes.
 		for (int n = (state.trackPos >> 12) - 1; n >= 0; n--) {
 			src = src.next;
 			out = out.next;
 		}

		for (int n = 12; n-- != 0; ) {
 			int sx = src.x;
 			int sy = src.y;
 			int sz = src.z;
			out.x = ((sinY * sx + cosY * sz) >> 15) + transX;
	 		out.y = ((r00 * sx + 28378 * sy + r01 * sz) >> 15) + transY;
	 		out.z = ((r02 * sx + 16384 * sy + r10 * sz) >> 15) + transZ;
	 		out = out.next;
	 		src = src.next;
 		}
 	}

	public final int sineLookup(int degrees)
	{
		// Example: -30 normalizes to 330, reduces to 150 with negate set, then to 30, so the
		// result is minus the entry for 30°. Only 0 to 89 are read from the table.
		boolean negate = false;

		// normalize to [0, 360)
		while (degrees < 0) degrees += 360;
		while (degrees >= 360) degrees -= 360;

		// reduce to [0, 180)
		if (degrees >= 180) {
			degrees -= 180;
			negate = true;
		}

		// reduce to [0, 90]
		if (degrees > 90)
			degrees = 180 - degrees;

		int value;
		if (degrees == 90) {
			value = 32768; // full sine amplitude
		} else {
			// two-byte table entry per degree
			int offset = degrees << 1;
			value = (sineTable[offset] << 8) + sineTable[offset + 1];
		}

		return negate ? -value : value;
	}
}
