/*
 * Keeps entities in a circular doubly linked ring, each with a track position and a lateral
 * offset; a new node is a ring of one that points at itself both ways. Nodes are spliced in beside
 * an existing node, found by a forward walk on position and compared by their forward gap around
 * the lap.
 */
package com.bradetro.j2me.colin;

public class LinkedEntity {
	public LinkedEntity ahead;
	public LinkedEntity behind;
	public static Thread loopThread;
	public RaceContext context;
	public int trackPos;
	public int lateral;

	public LinkedEntity(RaceContext ctx, int lateralOffset, int posOffset) {
		lateral = lateralOffset;
		context = ctx;
		trackPos = posOffset;
		ahead = this;
		behind = this;
	}

	/**
	 * Links the entity in just behind this node.
	 */
	public void insertBehind(LinkedEntity entity) {
		behind.ahead = entity;
		entity.behind = behind;
		entity.ahead = this;
		behind = entity;
	}

	public void insertAt(LinkedEntity entity, boolean after) {
		if (after) {
			ahead.behind = entity;
			entity.ahead = ahead;
			entity.behind = this;
			ahead = entity;
		} else {
			insertBehind(entity);
		}
	}

	/**
	 * Walks ahead to the first node at or past targetPos. passed turns on at the first visit to
	 * origin, and a second visit ends the walk.
	 */
	public LinkedEntity findByPos(int targetPos, int trackLen, LinkedEntity origin, boolean returnPrev) {
		LinkedEntity current = this;
		int passed = 0;
		while (current.trackPos < targetPos
				|| passed != 0 && (current.trackPos + trackLen < targetPos || current != this)) {
			current = current.ahead;
			if (passed == 0) {
				passed = current == origin ? 1 : 0;
			} else if (current == origin) {
				break;
			}
		}
		if (returnPrev) {
			current = current.behind;
		}
		return current;
	}

	public int gapTo(LinkedEntity other, int trackLen) {
		int gap = other.trackPos - trackPos;
		// A negative gap is wrapped forward only if the result is at most 32768; e.g. trackLen
		// 40000, this at 39000 and other at 500 gives 1500.
		if (gap < 0 && gap + trackLen <= 32768) {
			gap += trackLen;
		}
		return gap;
	}
}
