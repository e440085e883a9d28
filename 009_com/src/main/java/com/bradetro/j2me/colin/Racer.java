/*
 * Models a car on the entity ring, with two update paths. updatePhysics drives speed from
 * driveMode, slope and drag, and turns the heading from queued steering input. advance sets power
 * from the gap to another racer and moves the car between three lanes. Static fields such as the
 * track, lane offsets and frame counter are shared by every racer. initTrack must run before
 * setLane can place a car, and before advance or updatePhysics read laneOffsets. Speed is added to
 * trackPos, and a pass beyond trackLength starts a new lap.
 */
package com.bradetro.j2me.colin;

import com.bradetro.j2me.racetrack.CarPhysics;

public final class Racer extends LinkedEntity {
	public com.bradetro.j2me.racetrack.TrackNode worldPos;
	public int heading;
	public int steerAngle;
	public int turnState;
	public int steerInput;
	public int nextSteerInput;
	public boolean steerApplied;
	public int lateralFixed;
	public int lapCount;
	public int spare;
	public int mass;
	public int speed;
	public byte basePower;
	public byte power;
	public byte brakeForce;
	public boolean finished;
	public boolean blocked;
	public boolean steerRight;
	public boolean steerLeft;
	public byte laneIndex;
	public int driveMode;
	public boolean offTrack;
	public byte pickedLane;
	public int lastTick;
	public static int trackLength;
	public static int trackWidth;
	public static int[] laneOffsets;
	public static int laneSpacing;
	public static TrackView track;
	public static int frameCounter;
	public static RaceCanvas game;

	public Racer(RaceContext ctx, int startPos, RaceCanvas gameRef) {
		super(ctx, 0, startPos);
		steerApplied = true;
		worldPos = new com.bradetro.j2me.racetrack.TrackNode();
		game = gameRef;
	}

	public void setLane(byte laneIdx) {
		laneIndex = laneIdx;
		if (laneOffsets != null) {
			lateral = laneOffsets[laneIdx];
			// lateralFixed keeps the same offset as a fixed-point value with 15 fraction bits.
			lateralFixed = lateral << 15;
		}
	}

	public static void initTrack(TrackView trackView) {
		track = trackView;
		trackWidth = track.roadWidth;
		trackLength = track.trackLength;
		laneOffsets = new int[3];
		// Lanes cover three quarters of the road width, centred on 0; e.g. width 400 gives spacing
		// 100 and offsets -100, 0 and 100.
		laneSpacing = trackWidth * 3 / 4 / 3;
		for (int i = 0; i < 3; i++) {
			laneOffsets[i] = i * laneSpacing - (2 * laneSpacing >> 1);
		}
	}

	public void handleEdgeCollision(int roadWidth) {
		// The car is held (roadWidth - 30) / 2 from the centre; e.g. width 400 allows ±185. It loses
		// 30 speed and turns only when the side value is past the dead zone of ±5.
		if (lateral < -(roadWidth - 30 >> 1)) {
			blocked = true;
			int side = track.getAngleDelta();
			if (side < -5) {
				if (speed > 30) {
					speed -= 30;
				} else {
					speed = 0;
				}
				// side is negative here, so the heading turns back; e.g. side -20 takes 5 off.
				// Wrapping only below 0 on this side, and only above 360 on the other, is enough
				// because each branch moves the heading one way.
				heading += side >> 2;
				if (heading < 0) {
					heading += 360;
				}
			}
			if (speed > 60) {
				GameScreen.vibrate(100, 30);
			}
		} else if (lateral > roadWidth - 30 >> 1) {
			blocked = true;
			int side = track.getAngleDelta();
			if (side > 5) {
				if (speed > 30) {
					speed -= 30;
				} else {
					speed = 0;
				}
				heading += side >> 2;
				if (heading > 360) {
					heading -= 360;
				}
			}
			if (speed > 60) {
				GameScreen.vibrate(100, 30);
			}
		} else {
			blocked = false;
		}
	}

	public void steer(int cmd) {
		// A forced single-direction nudge overrides the steering command; when both flags or
		// neither are set, the command is used instead, unless the demo is running.
		if (steerRight ^ steerLeft) {
			if (steerRight) {
				heading += 10;
			} else {
				heading -= 10;
			}
		} else if (!game.demoRunning) {
		// Command 1 moves steerAngle toward -12 and command 2 toward 12, one step at a time, or
		// two steps when turnState shows the car is still turned the other way.
		switch (cmd) {
		case 1:
			if (turnState > 0) {
				steerAngle -= 2;
			} else if (steerAngle > -12) {
				steerAngle--;
			}
			break;
		case 2:
			if (turnState < 0) {
				steerAngle += 2;
			} else if (steerAngle < 12) {
				steerAngle++;
			}
			break;
		default:
			// Integer division makes the angle decay toward zero, e.g. 7, then 3, 1, 0.
			steerAngle /= 2;
		}
		offTrack = false;
		// Any angle past 0 turns the heading by 5; past 6 it is a hard turn, and past 7 at speed
		// over 320 the car counts as off track.
		if (steerAngle > 6) {
			heading -= 5;
			turnState = 2;
			if (steerAngle > 7 && speed > 320) {
				offTrack = true;
			}
		} else if (steerAngle > 0) {
			heading -= 5;
			turnState = 1;
		} else if (steerAngle < -6) {
			heading += 5;
			turnState = -2;
			if (steerAngle < -7 && speed > 320) {
				offTrack = true;
			}
		} else if (steerAngle < 0) {
			heading += 5;
			turnState = -1;
		} else {
			turnState = 0;
		}
		}
		// Both nudge flags are cleared after each call, so a nudge lasts for one update.
		steerLeft = false;
		steerRight = false;

		if (heading >= 360) {
			heading -= 360;
		} else if (heading < 0) {
			heading += 360;
		}
	}

	private int distanceTo(Racer other) {
		return other.getAbsolutePos() - getAbsolutePos();
	}

	public int getAbsolutePos() {
		return trackPos + lapCount * trackLength;
	}

	public int getSlope() {
		// The arithmetic shift rounds down, and negative results are raised by one; e.g. y = -3000
		// gives -42000 >> 15 = -2, which is returned as -1.
		return (track.track.groundVector.y * 14 >> 15) < 0 ? (track.track.groundVector.y * 14 >> 15) + 1 : (track.track.groundVector.y * 14 >> 15);
	}

	public void updatePhysics(boolean skipSteering) {
		handleEdgeCollision(trackWidth);
		int slope = getSlope();
		// A positive slope adds speed and a negative one takes it away. Braking and off-track
		// paths clamp speed at zero, but mode 2 does not.
		if (offTrack) {
			if (speed > 0) {
				speed -= (brakeForce >> 1) - slope + getDrag();
				if (speed < 0) {
					speed = 0;
				}
			}
		} else {
			switch (driveMode) {
			case 1:
				// Mode 1 only ever adds speed, so it levels off where drag meets power; e.g. power
				// 6 and mass 42000 on flat ground stop gaining at about 502, where 502 * 502 /
				// 42000 = 6.
				int accel = power + slope - getDrag();
				if (accel > 0) {
					speed += accel;
				}
				break;
			case 2:
				speed += (power >> 1) + slope - getDrag();
				break;
			case 3:
				if (speed > 0) {
					speed -= brakeForce - slope + getDrag();
					if (speed < 0) {
						speed = 0;
					}
				}
				break;
			default:
				break;
			}
		}
		steer(steerInput);
		// A steering request lasts at least one update: steerApplied is only set once
		// nextSteerInput has stopped differing from steerInput.
		if (nextSteerInput != steerInput) {
			steerInput = nextSteerInput;
		} else {
			steerApplied = true;
		}

		if (!skipSteering) {
		// track terrain check for lane preference
		int absPos = (trackPos < 0) ? (trackPos + CarPhysics.trackLength) : trackPos;
		int segmentIdx = (absPos >> 12) + 2;
		if (segmentIdx < track.levels.length) {
			byte terrainType = (byte) (track.levels[segmentIdx] / 5);
			if (terrainType == 3) {
				terrainType = 2;
			}
			if (terrainType != 1) {
				int delta0 = lateral - laneOffsets[0];
				int delta1 = lateral - laneOffsets[1];
				int delta2 = lateral - laneOffsets[2];
				int dist0 = delta0 > 0 ? delta0 : -delta0;
				int dist1 = delta1 > 0 ? delta1 : -delta1;
				int dist2 = delta2 > 0 ? delta2 : -delta2;
				if (dist2 <= dist1 || dist1 > dist0) {
					int nearerLane = dist0 < dist2 ? 0 : 2;
					if (nearerLane == terrainType) {
						trackPos += speed >> 2;
					} else {
						trackPos -= speed >> 2;
					}
				}
			}
		}
		}
	}

	public final int getDrag() {
		return speed * speed / mass;
	}

	public void pressSteer(int direction) {
		// A new direction is accepted only when none is pending; if the previous change has not
		// finished, it is only queued in nextSteerInput.
		if (steerInput == 0) {
			if (steerApplied) {
				steerApplied = false;
				steerInput = direction;
				nextSteerInput = direction;
			} else {
				nextSteerInput = direction;
			}
		}
	}

	/**
	 * Only the active direction can be released. Once it has been applied it clears at once;
	 * otherwise the release is queued so that updatePhysics still steers with it once.
	 */
	public void releaseSteer(int direction) {
		if (steerInput == direction) {
			if (steerApplied) {
				nextSteerInput = 0;
				steerInput = 0;
			} else {
				nextSteerInput = 0;
			}
		}
	}

	public void setDriveMode(int mode) {
		driveMode = mode;
	}

	public void applyCarType(int type, boolean isPlayer) {
		switch (type) {
		case 0:
			basePower = 6;
			power = 6;
			mass = 42000;
			brakeForce = 5;
			break;
		case 1:
			basePower = 6;
			power = 6;
			mass = 50000;
			brakeForce = 5;
			break;
		case 2:
			basePower = 7;
			power = 7;
			mass = 45000;
			brakeForce = 5;
			break;
		// Other types keep whatever power, mass and brake values were set before.
		default:
			break;
		}
		if (!isPlayer) {
			// For an opponent, mass drops by an eighth and then by up to 4095 more. This
			// raises drag and lowers top speed; e.g. 42000 becomes 36750, minus 0..4095.
			int weightReduction = mass >> 3;
			mass -= weightReduction;
			int randomVariance = RaceCanvas.random.nextInt() & 4095;
			mass -= randomVariance;
		}
	}

	public void pickLane(boolean useTerrainBias) {
		lastTick = frameCounter;
		// With bias, the lane becomes the terrain lane 0 or 2; terrain 1, or a position past the
		// level table, leaves the lane unchanged. Without bias, lane 1 moves at random to 0 or 2
		// (nextInt() & 2), and lane 0 or 2 goes back to 1.
		if (useTerrainBias) {
			// lane selection biased by track terrain at current position
			int absPos = (trackPos < 0) ? (trackPos + CarPhysics.trackLength) : trackPos;
			int segmentIdx = (absPos >> 12) + 2;
			if (segmentIdx < track.levels.length) {
				byte terrainType = (byte) (track.levels[segmentIdx] / 5);
				if (terrainType == 3) {
					terrainType = 2;
				}
				if (terrainType != 1) {
					laneIndex = terrainType;
					return;
				}
			}
		} else if (laneIndex == 1) {
			laneIndex = (byte) (RaceCanvas.random.nextInt() & 2);
		} else {
			laneIndex = 1;
		}
	}

	public int advance(Racer other) {
		int delta = distanceTo(other);
		int distance = Math.abs(delta);
		// delta > 0 means the other racer is ahead. A racer more than 10000 behind gets full
		// power, one more than 10000 ahead gets two less, and closer racers get one less; base 6
		// gives 6, 4 or 5. Speed is not clamped here.
		if (distance - 10000 > 0) {
			if (delta > 0) {
				power = basePower;
			} else {
				power = (byte) (basePower - 2);
			}
		} else {
			power = (byte) (basePower - 1);
		}
		speed += power - getDrag();
		// Opposite nudges cancel out. A nudge past the outer lane shifts the car sideways by 40
		// instead.
		if (steerRight && steerLeft) {
			steerRight = false;
			steerLeft = false;
		}
		if (steerLeft) {
			if (laneIndex != 0) {
				lastTick = frameCounter;
				laneIndex--;
			} else {
				lateral -= 40;
			}
			steerLeft = false;
		} else if (steerRight) {
			if (laneIndex != 2) {
				lastTick = frameCounter;
				laneIndex++;
			} else {
				lateral += 40;
			}
			steerRight = false;
		} else if ((RaceCanvas.random.nextInt() & 511) == 511) {
			pickLane(false);
		} else if (frameCounter - lastTick > 10) {
			// check for obstacles ahead in same lane, pick alternate lane
			boolean moved = false;
			LinkedEntity ahead = this.ahead;
			int aheadDelta = gapTo(ahead, trackLength);
			// Scans the ring ahead while the forward gap is between 1 and 1023. A car within 50
			// sideways triggers a lane change, and reaching this car again gives a gap of 0, which
			// ends the scan.
			while (aheadDelta > 0 && aheadDelta < 1024) {
				int lateralDelta = Math.abs(lateral - ahead.lateral);
				if (lateralDelta < 50) {
					pickLane(false);
					moved = true;
					break;
				}
				ahead = ahead.ahead;
				aheadDelta = gapTo(ahead, trackLength);
			}
			if (!moved) {
				pickLane(true);
			}
		}
		// The car eases toward its lane by 20 per call and snaps once within 20; e.g. target 100
		// from 55 goes to 75, then 95, then 100.
		int lateralDelta = lateral - laneOffsets[laneIndex];
		if (lateralDelta < -20) {
			lateral += 20;
		} else if (lateralDelta > 20) {
			lateral -= 20;
		} else if (lateralDelta != 0) {
			lateral = laneOffsets[laneIndex];
		}
		// Only one lap is subtracted per call, so each step must be shorter than a lap.
		trackPos += speed << 1;
		if (trackPos > trackLength) {
			trackPos -= trackLength;
			lapCount++;
		}
		return distanceTo(other);
	}
}
