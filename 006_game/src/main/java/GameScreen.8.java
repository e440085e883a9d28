import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GAMECANVAS implements Runnable {
	private static boolean showHelp;
	
	public static byte[][][] frameData;
	
	private static final byte barMax[];
	private static final byte attackDamage[];
	
	// Graphics
	
	public static short screenWidth, screenHeight;
	
	private static Object lock;
	
	private static short[][] cursorPos;
	
	private static byte facing;
	private static byte animPhase;
	private static byte animTick;
	
	private static byte[] cellKind;
	private static byte[] cellFlags;
	private static byte[][] cellCoordsGrid;
	
	private static short[] cellTypes;
	private static short[] cellSlots;
	private static short[] cellIndices;
	private static byte[] cellFlags2;
	private static short[] queue;
	
	private static short itemCount;
	private static short playerEntity;
	private static short selectedIndex;
	private static short[][] anchorPos;
	private static short[][] basePos;
	private static short[] boundsRect;
	private static short[][] entityNeighbors;
	
	private static short[] cellPositions;
	private static short[][] groupLinks;
	
	private static short entityCount2;
	private static short[] cellIndex2;
	private static byte[] unitHealth;
	private static int activeUnits;
	
	private static boolean canAttack;
	private static byte bonusValue;
	private static byte bonus;

	public static byte[][][] bonusTiles;
	
	private static byte resultsAnimTick;
	private static byte resultsSecondsCount;
	private static int countdown;
	public static byte currentLevel;
	private static byte[] capacityLimits;
	private static byte lives2;
	
	private static short[] cellIndex;
	
	private static String recordStoreName;
	private static RecordStore rs;
	private static byte[] data;
	public static boolean musicEnabled;
	
	public static DataInputStream dataStream;
	
	private static long elapsedMillis;
	private static long playTime;
	public static long startTime;
	
	// Sound
	private static boolean imper;
	private static ByteArrayInputStream[] streams;
	
	private static Graphics[] graphics;
	
	/**
	 * Damages the first flagged neighbour of the selected unit's cell
	 * that is not the player's own cell.
	 */
	private static final void attackNearbyEntity() {
		short[] cx2;
		cx2 = (short[])entityNeighbors[selectedIndex];
		
		int lifeIndex = 0;
		int i;
		// Damage is always taken from the first entry of attackDamage.
		byte attackDamage2 = (byte)attackDamage[lifeIndex];
		for (i = 0; i < cx2.length; i++) {
			// Skips the player's own cell and any neighbour without flag bit 4.
			if (cx2[i] == playerEntity || (cellFlags[cx2[i]] & 4) != 4) {
				continue;
			}
			int cidx = cellIndex[cx2[i]];
			if (cidx <= -1) {
				continue;
			}
			// The low byte of cellIndex is the unit index.
			int cidx2 = cidx & 0xff;
			// On level 9, and on level 10 while its capacity limit is below 3, kind-3 units take
			// no damage.
			if ((currentLevel == 9 || (currentLevel == 10 && capacityLimits[currentLevel] < 3)) && cellKind[cellIndex2[cidx2]] == 3) {
				cidx2 = -1;
			}
			// Bit 0x800 marks a grouped cell. The hit passes to the first linked unit carrying bit
			// 0x1000.
			if ((cellIndex[(int)cx2[i]] & 0x800) == 2048) {
				for (int k = 0; k < groupLinks[(int)cidx2].length; k++) {
					if ((groupLinks[(int)cidx2][k] & 0x1000) == 4096) {
						cidx2 = (groupLinks[(int)cidx2][k] & 0xff);
						break;
					}
				}
			}
			if (cidx2 != -1) {
				if (cellTypes[cidx2] < 64) {
					unitHealth[cidx2] -= attackDamage2;
					// A unit at zero health or less is marked defeated with type 64 and health -1,
					// and later attacks skip it.
					if ((unitHealth[cidx2]) <= 0) {
						cellTypes[cidx2] = 64;
						unitHealth[cidx2] = -1;
						
						cellCoordsGrid[1][cidx2] = 0;
					}
				}
				// Only the first unit resolved is hit, even when it is already defeated.
				break;
			}
		}
	}
	
	/** Updates an entity's state depending on whether the player's cell is among its neighbours. */
	private static final void updateEntityAi(int entityIndex) {
		short[] cx2;
		
		int i;
		byte playerFound = 0;
		if ((cx2 = 
				entityNeighbors[entityIndex]) == null) {
			return;
		}
		// Nothing changes once the selected unit is defeated.
		if (cellTypes[selectedIndex] >= 64) {
			return;
		}
		int length = cx2.length;
		if (cellKind[cellIndex2[entityIndex]] != 2) {
			for (i = 0; i < length; i++) {
				// Kinds other than 2 engage only while canAttack is set and their state in row 1
				// is 0 or 2.
				if (cx2[i] == playerEntity && canAttack) {
					if (cellTypes[entityIndex] != 8) {
						switch (cellCoordsGrid[1][entityIndex]) {
							case 0:
							case 2:
								cellTypes[entityIndex] = 8;
								cellCoordsGrid[4][entityIndex] = 1;
							break;
						}
					}
					playerFound = 1;
					break;
				}
			}
		} else {
			for (i = 0; i < length; i++) {
				if (cx2[i] == playerEntity) {
					if (cellTypes[entityIndex] != 8) {
						if (cellTypes[entityIndex] != 16) {
							int dx = anchorPos[0][0] - basePos[0][cellIndex2[entityIndex]];
							int dy = anchorPos[1][0] - basePos[1][cellIndex2[entityIndex]];
							byte dir = getDirection(dx, dy);
							
							cellCoordsGrid[0][entityIndex] = dir;
							cellCoordsGrid[2][entityIndex] = dir;
							
							// Kind 2 turns toward the anchor on every call and engages only within
							// 20 on both axes.
							if (Math.abs(dx) <= 20 && Math.abs(dy) <= 20) {
								cellTypes[entityIndex] = 8;
								cellCoordsGrid[4][entityIndex] = 0;
							}
						}
					}
					playerFound = 1;
					break;
				}
			}
		}
		// An engaged entity falls back to type 2 once the player's cell is no longer a neighbour.
		if (cellTypes[entityIndex] == 8 && playerFound == 0) {
			cellTypes[entityIndex] = 2;
		}
	}
	
	/** Maps a vector to one of eight direction indices. */
	private static final byte getDirection(int dx, int dy) {
		byte result = (byte)0;
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		long ratio = 0L;
		// A zero dx would divide by zero below, so it is settled here. dx 0 with dy 0 gives 4.
		if (absX == 0) {
			result = (byte)(dy > 0 ? 0 : 4);
			return result;
		}
		// The ratio is absY/absX in 12-bit fixed point, so 4096 means 1.0. Since 9888 is about
		// 2.414 and 1697 about 0.414, the circle splits into eight 45-degree sectors. For dx 10
		// and dy 30 the ratio is 12288, which gives 0.
		if ((ratio = (absY << 12) / absX) > 9888) {
			result = (byte)(dy > 0 ? 0 : 4);
		} else if (ratio < 1697) {
			result = (byte)(dx > 0 ? 6 : 2);
		} else {
			result = (byte)(dx > 0 ? dy > 0 ? 7 : 5 : dy > 0 ? 1 : 3);
		}
		return result;
	}
	
	private static final boolean openRecordStore(boolean createIfNecessary) {
		boolean result = false;
		try {
			rs = RecordStore.openRecordStore(recordStoreName, createIfNecessary);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	private static final void closeRecordStore() {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/** Retries the deletion, closing the store after each failure. */
	private static final void deleteRecordStore() {
		// MIDP refuses to delete a store that is still open, so each failure closes it once more
		// and tries again.
		while (true) {
			try {
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {
				closeRecordStore();
				continue;
			}
			break;
		}
	}
	
	private static final void loadGame() {
		if (openRecordStore(true)) {
			try {
				if (rs.getNumRecords() > 0) {
					// The whole record is kept in data. Only its first byte is used here; the rest
					// waits for restoreFromSaveData.
					data = rs.getRecord(1);
					readSavedLevel();
				}
			} catch (Exception e) {
			} finally {
				closeRecordStore();
			}
		}
	}
	
	private static void saveGame() {
		DataOutputStream os = null;
		ByteArrayOutputStream baos = null;
		if (openRecordStore(true)) {
			try {
				baos = new ByteArrayOutputStream();
				os = new DataOutputStream(baos);
				saveState(os);
				// The first record added to an empty store gets ID 1, which is the ID later
				// updated here and read by loadGame.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(baos.toByteArray(), 0, baos.size());
				} else {
					rs.setRecord(1, baos.toByteArray(), 0, baos.size());
				}
			} catch (Exception e) {
			} finally {
				try {
					if (baos != null) {
						baos.close();
						os.close();
					}
					closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
	
	private static final void restoreFromSaveData() {
		ByteArrayInputStream bais = null;
		DataInputStream is = null;
		if (data == null) {
			return;
		}
		try {
			try {
				bais = new ByteArrayInputStream(data);
				is = new DataInputStream(bais);
				loadState(is);
			} finally {
				if (bais != null) {
					bais.close();
					is.close();
					// Dropping data frees the buffer and makes a second call return at once.
					data = null;
					System.gc();
				}
			}
		} catch (Exception e) {
		}
	}
	
	private static final void readSavedLevel() {
		byte level = (byte)0;
		if (data != null) {
			level = data[0];
		}
		facing = level;
	}
	
	/** Reads the state written by {@link #saveState(DataOutputStream)}. */
	private static final void loadState(DataInputStream is) throws IOException {
		short[] ci = new short[2];
		int i;
		// Every read below must follow the order and widths written by saveState.
		facing = is.readByte();
		showHelp = is.readByte() >= 0;
		musicEnabled = is.readByte() >= 0;
		playTime = is.readLong();
		elapsedMillis = is.readLong();
		currentLevel = is.readByte();
		capacityLimits[currentLevel] = is.readByte();
		if (capacityLimits[currentLevel] >= 3) {
			initPathCursor();
			bonus = (byte)bonusTiles[currentLevel].length;
			advancePath();
		}
		for (i = 0; i < queue.length; i++) {
			queue[i] = is.readShort();
			// -1 marks the end of the saved queue, so the slot is reset to the 0 that saveState
			// stopped at.
			if (queue[i] == -1) {
				queue[i] = 0;
				break;
			}
			removePath((short)cellToGroup(queue[i]), (cellIndex[(int)queue[i]] & 0xff) | 2048);
			cellIndex[(int)queue[i]] = -1;
			cellFlags[queue[i]] = (byte)(cellFlags[(int)queue[i]] & 0xfffffffd);
		}
		short count = (short)is.readShort();
		// A grid of another size does not fit this layout. The rest of the record is then left
		// unread, and the remaining fields keep their current values.
		if (cellCoordsGrid.length != count) {
			return;
		}
		for (i = 0; i < cellCoordsGrid.length; i++) {
			for (int j = 0; j < cellCoordsGrid[i].length; j++) {
				cellCoordsGrid[i][j] = (byte)is.readByte();
			}
		}
		activeUnits = (int)is.readInt();
		int playerUnitCount = (byte)is.readByte();
		for (short iu = 0; iu < playerUnitCount; iu++) {
			byte index = (byte)is.readByte();
			short j = (short)is.readShort();
			cellIndex2[index] = (short)is.readShort();
			cellTypes[index] = (short)is.readShort();
			unitHealth[index] = (byte)is.readByte();
			// The unit's old cell is cleared, with index -1 and flag bit 4 off, before the unit is
			// linked to the saved cell j.
			cellIndex[cellPositions[index]] = -1;
			cellFlags[cellPositions[index]] = (byte)(cellFlags[(int)cellPositions[index]] & 0xfffffffb);
			linkCell(j, index);
			cellPositions[index] = (short)j;
			toPosition(j, ci);
			// basePos is the cell's position offset by 13 and 7.
			basePos[0][(int)cellIndex2[index]] = (short)(ci[0] + 13);
			basePos[1][(int)cellIndex2[index]] = (short)(ci[1] + 7);
		}
		for (short iu = 0; iu < activeUnits + 1; iu++) {
			byte index = (byte)is.readByte();
			short j = (short)is.readShort();
			cellIndex2[index] = (short)is.readShort();
			cellTypes[index] = (short)is.readShort();
			unitHealth[index] = (byte)is.readByte();
			relocateUnit((int)j, (short)index);
			if (index == selectedIndex) {
				playerEntity = (short)j;
			}
			toPosition(j, ci);
			basePos[0][(int)cellIndex2[index]] = (short)(ci[0] + 13);
			basePos[1][(int)cellIndex2[index]] = (short)(ci[1] + 7);
		}
		for (i = 0; i < itemCount; i++) {
			cellSlots[i] = (short)is.readShort();
			cellIndices[i] = (short)is.readShort();
			cellFlags2[i] = (byte)is.readByte();
		}
		bonusValue = is.readByte();
		canAttack = is.readBoolean();
		countdown = (int)is.readInt();
		lives2 = is.readByte();
		cursorPos[0][0] = (short)is.readShort();
		cursorPos[1][0] = (short)is.readShort();
		setCursorFromCell();
		buildPathCells();
		boundsRect[0] = (short)(cursorPos[0][0] - 52);
		boundsRect[1] = (short)(cursorPos[1][0] - 14);
		anchorPos[0][0] = (short)basePos[0][cellIndex2[selectedIndex]];
		anchorPos[1][0] = (short)basePos[1][cellIndex2[selectedIndex]];
	}
	
	/** Writes the game state; entities with a type of 64 or more go first. */
	private static final void saveState(DataOutputStream os) throws IOException {
		// This counts the entities with a type of 64 or more. loadState reads this many, then
		// activeUnits + 1 more, so the two groups must add up to entityCount2.
		int j = entityCount2 - 1 - activeUnits;
		os.writeByte(facing);
		// Booleans are stored as 1 or -1, and loadState tests them with >= 0.
		os.writeByte((byte)(showHelp ? 1 : -1));
		os.writeByte((byte)(musicEnabled ? 1 : -1));
		os.writeLong(playTime);
		os.writeLong(elapsedMillis);
		os.writeByte(currentLevel);
		os.writeByte(capacityLimits[currentLevel]);
		for (int i = 0; i < queue.length; i++) {
			// A zero entry ends the queue and is written as -1. A full queue is written without
			// the marker, and loadState then reads queue.length shorts.
			if (queue[i] == 0) {
				os.writeShort(-1);
				break;
			}
			os.writeShort(queue[i]);
		}
		os.writeShort((short)cellCoordsGrid.length);
		for (int i = 0; i < cellCoordsGrid.length; i++) {
			for (int k = 0; k < cellCoordsGrid[i].length; k++) {
				os.writeByte(cellCoordsGrid[i][k]);
			}
		}
		os.writeInt(activeUnits);
		os.writeByte(j);
		for (int i = 0; i < entityCount2; i++) {
			if (cellTypes[i] >= 64) {
				os.writeByte(i);
				os.writeShort(cellPositions[i]);
				os.writeShort(cellIndex2[i]);
				os.writeShort((int)cellTypes[i]);
				os.writeByte(unitHealth[i]);
			}
		}
		for (int i = 0; i < entityCount2; i++) {
			if (cellTypes[i] < 64) {
				os.writeByte(i);
				os.writeShort(cellPositions[i]);
				os.writeShort(cellIndex2[i]);
				os.writeShort((int)cellTypes[i]);
				os.writeByte(unitHealth[i]);
			}
		}
		for (int i = 0; i < itemCount; i++) {
			os.writeShort(cellSlots[i]);
			os.writeShort(cellIndices[i]);
			os.writeByte(cellFlags2[i]);
		}
		os.writeByte(bonusValue);
		os.writeBoolean(canAttack);
		os.writeInt(countdown);
		os.writeByte(lives2);
		os.writeShort(cursorPos[0][0]);
		os.writeShort(cursorPos[1][0]);
	}
	
	private static final boolean detectMediaSupport() {
		imper = false;
		try {
			// Class.forName throws when the media API is absent. imper then stays false, so every
			// sound method returns early.
			if (Class.forName("javax.microedition.media.Player") != null) {
				imper = true;
			}
		} catch (Exception e) {
		}
		return (imper);
	}
	
	/** Loads the sound clips, each stored as a little-endian length followed by its bytes. */
	private static final void loadSoundClips() {
		if (!imper) {
			return;
		}
		closeResource();
		openResource("/ss", 0);
		try {
			byte count = (byte)dataStream.readByte();
			int size = 0;
			streams = new ByteArrayInputStream[count];
			for (int i = 0; i < count; i++) {
				// A clip that fails to read leaves its slot null, and the loop goes on with the
				// next one.
				try {
					size = 0;
					for (int n = 0; n < 4; n++) {
						// The size is little-endian: n << 3 shifts by 0, 8, 16 and 24, so bytes
						// 0x10 0x27 0 0 give 10000.
						size |= dataStream.read() << (n << 3);
					}
					byte[] buffer = new byte[size];
					dataStream.read(buffer);
					streams[i] = new ByteArrayInputStream(buffer);
				} catch (Exception e) {}
			}
		} catch (Exception e) {
		} finally {
			closeResource();
		}
	}
	
	private static final void playSound(int index) {
		// Sound plays only when both imper and showHelp are set.
		if (!imper || !showHelp) {
			return;
		}
		try {
			// Stopping first means lock holds at most one Player.
			stopSound();
		} catch (Exception e) {
		}
		try {
			startSound(index);
		} catch (Exception e) {
		}
	}
	
	private static final void stopSound() throws Exception {
		if (lock != null) {
			((Player)lock).stop();
			((Player)lock).deallocate();
			((Player)lock).close();
			lock = null;
		}
	}
	
	private static final void startSound(int index) throws Exception {
		try {
			lock = Manager.createPlayer(streams[index], "audio/amr");
			((Player)lock).prefetch();
			((Player)lock).setLoopCount(1);
			((Player)lock).start();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The clip is rewound in every case, so the next call plays it from the start.
			streams[index].reset();
		}
	}
}
