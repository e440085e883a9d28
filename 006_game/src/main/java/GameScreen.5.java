import com.telrivia.fullscreen.game.GAMECANVAS;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Image;

/* Game Screen */
public final class GameScreen extends GAMECANVAS implements Runnable {

	////////////////////////////////////////////////////////////////////////////////////////
	public static byte[][][] frameData;
	public static Image[] sprites;

	private static byte[] tableData;
	private static byte[] scratch;
	private static int tick;
	
	// ----------------------------------------------------------------------------
	private static ByteArrayInputStream[] streams;
	public static boolean running;
	public static boolean active;
	
	////////////////////////////////////////////////////////////////////////////
	// 遊戲背景線程
	private static Thread gameThread;
	public static GameScreen instance;
	
	////////////////////////////////////////////////////////////////////////////
	private static byte backIndex;
	private static byte altIndex;
	// 遊戲場景寬度
	public static short screenWidth;
	// 遊戲場景高度
	public static short screenHeight;
	
	///////////////////////////////////////////////////////////////////////////
	private static byte facing;
	// 當前關卡
	public static byte currentLevel;
	private static byte animState;
	
	////////////////////////////////////////////////////////////////////////////
	private static byte[] capacityLimits; 
	
	private static byte[] cellFlags;
	
	private static short[][] cellLists;
	
	// 每個區塊佔多少欄
	private static byte blockStride;
	private static short cellSize;

	private static short[] cellIndex;
	private static byte[] cellKind;
	private static byte[][] itemState;

	private static short[][] mapFlags;

	private static short[][] basePos;

	private static short[][] boundsTable;
	
	private static byte[] playerDir;

	private static short[] entityShape;
	
	// 長寬
	private static byte[][] frameSizes;
	private static short[][][] animSets;
	//角色定位點校正
	private static byte[][] anchorOffsets;
	
	private static byte mapColumns;
	private static byte mapRows;
	
	private static short entityCount;

	private static short highScore;
	
	private static short coins;
	
	private static byte[][][] moveTable;
	private static byte[][] moveBase;	
	private static byte[] musicData;

	private static ObjectList hitList;
	
	private static ObjectList blockList;

	private static ObjectList cellList;

	private static Object[] activeObjects;
	private static Object[] blockResults;

	private static short gridWidth;

	private static short entityCount2;

	private static byte[][] dirOffsets;

	private static short[] boundsRect;
	
	private static short[] boundsRect2;
	
	private static short selectedIndex;
	
	private static short[] bounds;

	// ----------------------------------------------------------------------------
	private static short[][] anchorPos;
	
	private static short[][] cursorPos;

	private static short[] pathCells;

	private static int cursorCol;
	
	//行
	private static int cursorRow;
	
	private static short[] cellIndex2;

	private static short[] cellPositions;

	// ----------------------------------------------------------------------------
	private static byte[][] cellCoordsGrid;

	// ----------------------------------------------------------------------------
	private static short[] cellTypes;

	// ----------------------------------------------------------------------------
	private static byte[][] directionOffsets;

	// ----------------------------------------------------------------------------
	private static short[] cellSlots;

	// ----------------------------------------------------------------------------
	private static byte[] cellFlags2;
	// ----------------------------------------------------------------------------
	private static byte countdown2;

	// ----------------------------------------------------------------------------
	private static byte lastMove;
	
	// ----------------------------------------------------------------------------
	private static byte fillMark;
	// ----------------------------------------------------------------------------
	private static byte bonusValue;
	
	// ----------------------------------------------------------------------------
	private static byte lives2;	
	
	/////////////////////////////////////////////////////////////////////////////
	// 從區塊清單中移除指定值
	private static final void removePath(final short block, final int value) {
		// Only the first matching entry is removed; when none matches, the list stays as it was.
		int fromIndex = -1;
		final int capacity = cellLists[block].length - 1;

		for(int i = 0; i < cellLists[block].length; ++i) {
			if(cellLists[block][i] == value) {
				fromIndex = i;
				break;
			}
		}

		if(fromIndex != -1) {
			// Example: length 4, match at index 1 gives a length 3 array holding the entries at 0,
			// 2 and 3.
			final short[] array = new short[capacity];

			System.arraycopy(cellLists[block], 0, array, 0, fromIndex);

			// When the match is the last entry there is nothing after it to copy.
			if(fromIndex != capacity) {
				System.arraycopy(cellLists[block], fromIndex + 1, array, fromIndex, capacity - fromIndex);
			}

			cellLists[block] = array;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// 由游標位置算出所在格子的欄與行
	private static final void setCursorFromCell() {
		final short cell = snapToGrid(cursorPos[0][0], cursorPos[1][0], -1, -1);

		// Column and row come from the cell index in units of cellSize.
		cursorCol = cell % cellSize;
		cursorRow = cell / cellSize;
	}

	//////////////////////////////////////////////////////////////////////////
	// 計算游標附近要處理的區塊, 超出範圍的設為 -1
	private static final void buildPathCells() {
		final short x = cursorPos[0][0];
		final short y = cursorPos[1][0];

		pathCells[0] = snapToGrid(x, y, -1, -1);

		// Starts two doubled rows above the cursor cell, kept only if it stays non-negative, then
		// one column left unless already at column 0.
		final int shifted = pathCells[0] - (cellSize << 1);

		if(shifted >= 0) {
			pathCells[0] = (short) shifted;
		}

		if(pathCells[0] % cellSize > 0) {
			--pathCells[0];
		}
		pathCells[0] = (short) cellToGroup(pathCells[0]);

		int prev = 0;
		for(int i = 1; i < pathCells.length; ++i, ++prev) {
			byte step;
			if((prev & 1) == 0) {
				step = 1;
			} else {
				step = blockStride;
			}

			// Odd entries are the even entry plus one; even entries step blockStride from the
			// previous even entry. Example: group 5, blockStride 4 gives 5, 6, 9, 10, 13, 14, 17,
			// 18, a two-wide column of groups.
			pathCells[i] = (short) (pathCells[prev - (prev & 1)] + step);

			if(pathCells[i] >= cellLists.length) {
				pathCells[i] = -1;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////
	// 以格子位置更新邊界表
	private static final void updateCellBounds(final short slot) {
		final short entry = cellIndex2[slot];

		boundsTable[0][entry] = (short) columnCenter(cellPositions[slot]);
		boundsTable[1][entry] = boundsTable[0][entry];
		boundsTable[2][entry] = (short) rowCenter(cellPositions[slot]);
		boundsTable[3][entry] = boundsTable[2][entry];
	}

	/////////////////////////////////////////////////////////////////////////
	// 將座標 (可依方向偏移並限制在範圍內) 轉為格子索引
	private static final short snapToGrid(final int x, final int y, int direction, final int offsetIndex) {
		final short[][] array = {
				{(short) x},
				{(short) y}
		};

		// Direction -1 skips both the offset and the clamping and uses the raw position.
		if(direction != -1) {
			int dx = directionOffsets[0][offsetIndex];
			int dy = directionOffsets[1][offsetIndex];

			// Even directions add 10 across and 5 down to the table offset.
			if((direction & 0x1) == 0x0) {
				dx += 10;
				dy += 5;
			}

			offsetPosition(array, dx, dy, direction, 0);

			// x is held within bounds[0]..bounds[2]; y is limited only from above by bounds[3].
			if(array[0][0] < bounds[0]) {
				array[0][0] = bounds[0];
			} else if(array[0][0] > bounds[2]) {
				array[0][0] = bounds[2];
			}

			if(array[1][0] > bounds[3]) {
				array[1][0] = bounds[3];
			}

		}

		// The result is read back from the array after offsetPosition has been given it.
		return toCellIndex(array[0][0], array[1][0]);
	}

	//////////////////////////////////////////////////////////////////////////
	// 以 28x14 的查找表把座標換算成格子索引
	private static final short toCellIndex(final int x, final int y) {
		final int col = x / 28;
		final int row = y / 14;
		short cell = (short) (row * (cellSize << 1) + col);
		// Looks up the position inside the 28x14 tile, index (x mod 28) + (y mod 14) * 28, range
		// 0..391 for non-negative x and y. Values 1 to 4 move the cell to a neighbour; any other
		// value keeps it. Example: cellSize 10, x 30, y 20 gives col 1, row 1, cell 21 and table
		// index 170.
		switch (musicData[(x - col * 28) + (y - row * 14) * 28]) {
			case 1:
				cell -= (short) cellSize + 1;
				break;
			case 2:
				cell -= (short) cellSize;
				break;
			case 3:
				cell += (short) (-1 + (short) cellSize);
				break;
			case 4:
				cell += cellSize;
				break;
		}

		return cell;
	}

	//////////////////////////////////////////////////////////////////
	// 格子索引所屬的區塊編號
	private static final byte cellToGroup(final short cell) {
		// Groups are 7 columns wide and 14 rows tall. Example: cellSize 20, cell 305 gives row 15,
		// col 5, group row 1, group col 0.
		final int row = cell / cellSize;
		final int col = cell - row * cellSize;
		final int groupRow = row / 14;
		final int groupCol = col / 7;

		return (byte) (groupRow * blockStride + groupCol);
	}

	////////////////////////////////////////////////////////////////////////
	private static final int columnCenter(final int cell) {
		final int col = cell % cellSize;

		// Example: cellSize 10, cell 23 gives 1 + (9 - 3) = 7.
		return cell / (cellSize << 1) + (cellSize - 1 - col);
	}

	//////////////////////////////////////////////////////////////////////
	private static final int rowCenter(final int cell) {
		// Example: cellSize 10, cell 23 gives 33 / 20 + 3 = 4.
		return (cell + cellSize) / (cellSize << 1) + cell % cellSize;
	}

	//////////////////////////////////////////////////////////////////
	// 標記一塊區域的格子, 並記下四個角的格子索引
	private static void collectCells(short start, final short value, final byte rows, final byte cols, final short[] corners, final byte flag) {
		int rowParity;
		// Row parity picks which dirOffsets row applies, so alternating rows step by different
		// amounts.
		int parity = rowParity = start / cellSize & 0x1;
		final short first = start;
		// Every marked cell carries 0x100 except the first one, which has it cleared after the
		// loops.
		final short marked = (short) (value | 0x100);
		// corners holds first cell, start of last row, end of last row, end of first row, in that
		// order.
		corners[0] = start;
		for (int j = 0; j < rows; ++j) {
			short cell = start;
			int colParity = parity;
			parity = 1 - parity;
			if (j + 1 == rows) {
				corners[1] = start;
			}
			for (int k = 0; k < cols; ++k) {
				cellFlags[cell] |= flag;
				cellIndex[cell] = marked;
				if (k + 1 == cols) {
					if (j == 0) {
						corners[3] = cell;
					}
					if (j + 1 == rows) {
						corners[2] = cell;
					}
				}
				cell += dirOffsets[colParity][3];
				colParity = 1 - colParity;
			}
			start += dirOffsets[rowParity][2];
			rowParity = 1 - rowParity;
		}
		cellIndex[first] &= ~0x100;
	}

	private static final void initLevel() {
		hitList = new ObjectList(60, 20);
		blockList = new ObjectList(15, 10);
		bounds = new short[4];

		cursorPos = new short[2][3];
		boundsRect = new short[4];
		pathCells = new short[8];

		boundsRect2 = new short[4];

		boundsRect2[0] = 15;
		boundsRect2[1] = 37;
		boundsRect2[2] = (short) (screenWidth - 15);
		boundsRect2[3] = (short) (screenHeight - 15);

		boundsRect[2] = (short) (screenWidth + 84);
		boundsRect[3] = (short) (screenHeight + 63);

		// Example: width 176 and height 208 give 21 columns, 44 rows and 9 * 32 = 288 entityShape
		// slots.
		mapColumns = (byte) (screenWidth / 28 + 15);
		mapRows = (byte) (screenHeight / 7 + 15);
		entityShape = new short[(mapColumns - 12) * (mapRows - 12)];

		cellList = new ObjectList(entityShape.length, 20);
		anchorPos = new short[2][1];

		dirOffsets = new byte[2][4];

		closeResource();

		// Slot 0 holds musicData, slots 1 and 2 the frame widths and heights, slots 3 to 11 the
		// nine anchor rows.
		final byte[][] data = new byte[12][];
		readArray("/cr", (byte) 0, (byte) 0, data, (short) 0);

		musicData = data[0];

		frameSizes = new byte[2][];
		frameSizes[0] = data[1];
		frameSizes[1] = data[2];
		anchorOffsets = new byte[9][];

		int k = 0;
		int j = 3;

		while(k < anchorOffsets.length && j < data.length) {
			anchorOffsets[k] = data[j];
			++j;
			++k;
		}

		directionOffsets = new byte[][]{{4, 2, 4, 2}, {4, 2, 2, 1}};

		moveBase = new byte[8][14];
		
		// Each row i becomes i, i+8, i, i+16, i+24, i+32, i, i+8, i, i+16, i, i+16, 24, 25; for
		// example row 2 starts 2, 10, 2, 18.
		for(int i = 0; i < moveBase.length; ++i) {
			int counter = 0;
			for(int col = 0; col < moveBase[i].length; ++col) {
				if(col < 6) {
					int offset;
					if(col < 3) {
						offset = (col & 0x1) << 3;
					} else {
						// The shift binds after the subtraction, giving (col - 1) * 8.
						offset = col - 1 << 3;
					}

					moveBase[i][col] = (byte) (i + offset);
				} else if(col < 8 || col == 9) {
					moveBase[i][col] = (byte) (i + (counter << 3));
					++counter;
				} else if(col == 8 || col == 10) {
					moveBase[i][col] = moveBase[i][0];
				} else if(col == 11) {
					// Column 9 is filled before column 11 reads it, since the loop runs left to
					// right.
					moveBase[i][col] = moveBase[i][9];
				} else if(col == 12 || col == 13) {
					moveBase[i][col] = (byte) ((counter << 3) + col - 12);
				}
			}
		}

		moveTable = new byte[3][8][7];

		byte value;
		// Layers 0 and 2 are the same; row 3 becomes 3, 11, 3, 19, 3, 11, 19.
		for(int row = 0; row < moveTable[0].length; ++row) {
			int counter = 0;
			for(int col = 0; col < moveTable[0][row].length; ++col) {
				if(col < 4) {
					int offset;

					if (col < 3) {
						offset = (col & 0x1) << 3;
					}
					else {
						offset = col - 1 << 3;
					}

					value = (byte) (row + offset);
					moveTable[0][row][col] = value;

					moveTable[2][row][col] = value;
				}
				else
				{
					value = (byte) (row + (counter << 3));
					moveTable[0][row][col] = value;
					moveTable[2][row][col] = value;

					++counter;
				}
			}
		}

		// Layer 1 maps every row to the column index itself.
		for (int row = 0; row < moveTable[1].length; ++row) {
			for (int col = 0; col < moveTable[1][row].length; ++col) {
				moveTable[1][row][col] = (byte) col;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	// 收集範圍內已標記且位於可見框內的格子
	private static final void collectCandidates(final int col, final int row, final int width, final int height) {
		final short start = (short) (row * cellSize + col);
		int line = 0;
		final short[] position = new short[2];
		// Negative cells are skipped and a row stops at the end of cellFlags; only cells with flag
		// bit 0x1 whose 28x14 tile fits the rect are kept.
		for(short rowStart = start; line < height; ++line, rowStart += cellSize) {
			short cell = rowStart;
			for(int i = 0; i < width; ++i) {
				if(cell < 0) {
					++cell;
				} else {
					if(cell >= cellFlags.length) {
						break;
					}
					toPosition(cell, position);

					if(fitsInside(boundsRect, position[0], position[1], 28, 14) && (cellFlags[cell] & 0x1) == 0x1) {
						// entityCount carries on from its current value and is not reset here.
						entityShape[entityCount] = cell;
						cellList.addElement(new short[] {position[0], position[1]});
						++entityCount;
					}

					++cell;
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////
	// 矩形 (x, y, w, h) 是否完全位於 rect 之內
	private static final boolean fitsInside(final short[] rect, final int x, final int y, final int width, final int height) {
		final short left = rect[0];
		final short top = rect[1];
		// rect holds left, top, width and height; touching an edge still counts as inside.
		final short rectWidth = rect[2];
		final short rectHeight = rect[3];

		if(x >= left && y >= top) {
			final int right = width + x;

			if(right > left + rectWidth) {
				return false;
			}

			final int bottom = height + y;

			if(bottom > top + rectHeight) {
				return false;
			}

			return true;
		}

		return false;
	}
	
	// 將框裁剪至畫面範圍, 仍可見時回傳 true
	private static boolean clipToScreen(HitBox box) {
		short viewX = cursorPos[0][0];
		short viewY = cursorPos[1][0];
		int left = box.x - viewX;
		int top = box.y - viewY;
		int right = box.x + box.width - (viewX + GameScreen.screenWidth);
		int bottom = box.y + box.height - (viewY + GameScreen.screenHeight);
		// Only one edge crosses the view on this axis: move the box in and advance the source
		// offset by the same amount, or just trim the far side. A difference of exactly zero
		// leaves the axis unchanged.
		if ((left > 0 && right > 0) || (left < 0 && right < 0)) {
			if (left < 0) {
				box.x = viewX;
				box.width += left;
				box.srcX -= left;
			} else {
				box.width -= right;
			}
		} else if (left < 0 && right > 0) {
			box.x = viewX;
			box.srcX -= left;
			box.width = GameScreen.screenWidth;
		}
		if ((top > 0 && bottom > 0) || (top < 0 && bottom < 0)) {
			if (top < 0) {
				box.y = viewY;
				box.height += top;
				box.srcY -= top;
			} else {
				box.height -= bottom;
			}
		} else if (top < 0 && bottom > 0) {
			box.y = viewY;
			box.srcY -= top;
			box.height = GameScreen.screenHeight;
		}
		// The box is changed in place; callers copy it before keeping it, because the same HitBox
		// is reused for every entry.
		if (box.width > 0 && box.height > 0) {
			return true;
		}
		return false;	
	}
	
	// 比較兩筆邊界表資料的前後關係
	private static final boolean isBlocked(final int first, final int second, final int kindA, final int kindB) {
		boolean result = false;
		byte signA;
		byte signB;
		final short diffA = (short) (boundsTable[0][second] - boundsTable[1][first]);
		final short diffB = (short) (boundsTable[1][second] - boundsTable[0][first]);
		if (diffA != 0 && diffB != 0) {
			// Shifting right by 31 gives 1 for a negative difference and 0 otherwise; a zero
			// difference forces the pair to -1 and 1 so they never count as equal.
			signA = (byte)(diffA >> 31 & 0x1);
			signB = (byte)(diffB >> 31 & 0x1);
		} else {
			signA = -1;
			signB = 1;
		}
		final short diffC = (short) (boundsTable[2][second] - boundsTable[3][first]);
		final short diffD = (short) (boundsTable[3][second] - boundsTable[2][first]);
		byte signC;
		byte signD;
		if (diffC != 0 && diffD != 0) {
			signC = (byte)(diffC >> 31 & 0x1);
			signD = (byte)(diffD >> 31 & 0x1);
		} else {
			signC = -1;
			signD = 1;
		}
		// True when both horizontal differences are negative and the vertical pair is not both
		// non-negative.
		if (signA == signB && signA > 0 && (signC != signD || (signC == signD && signC > 0))) {
			result = true;
		}
		if (signC == signD && signC > 0 && signA != signB) {
			result = true;
		}
		// Reached only when one horizontal and one vertical difference were zero, since -1 is set
		// only then.
		if (kindB == 2 && kindA != 2 && signA == signC && signA == -1) {
			result = true;
		}
		return result;
	}

	private static final void clearVisited() {
		for(int length = playerDir.length, i = 0; i < length; ++i) {
			// -1 marks an index not yet handled in this pass.
			playerDir[i] = -1;
		}
	}

	// 重新建立可見物件清單
	private static final void rebuildHitLists() {
		final HitBox box = new HitBox();

		// The counters and lists are cleared before rebuilding, so an error mid-pass leaves
		// partial lists, never stale ones.
		coins = 0;
		highScore = 0;
		blockResults = null;
		activeObjects = null;
		blockList.removeAllElements();
		hitList.removeAllElements();
		for(int i = 0; i < pathCells.length; ++i) {
			final short block;
			// Blocks outside the map were set to -1 and are skipped.
			if((block = pathCells[i]) != -1) {
				int j = 0;
				while(j < cellLists[block].length) {
					collectHit(cellLists[block][j], box);
					++j;
				}
			}
		}
		blockResults = blockList.toArray();
		activeObjects = hitList.toArray();
	}

	// 依類型 (低 10 位為索引, 其上 5 位為類型) 將可見的物件加入清單
	private static final void collectHit(final int entry, final HitBox box) {
		int image = 0;
		int frameBase = -1;
		int anchorRow = 0;
		// Entries pack an index in the low 10 bits (0..1023) and a kind in the next 5 bits; kinds
		// other than 2, 4, 8 and 16 add nothing.
		final int index = entry & 0x3FF;
		final int kind = entry >> 10 & 0x1F;

		// Any exception, such as an index out of range, drops only this entry and leaves the lists
		// as they are.
		try {
			switch(kind) {

				case 2: {
					try {
						if (playerDir[index] == -1) {
							// Marks the index as handled before clipping, so an entry listed in
							// several blocks is added once per pass even when it ends up off
							// screen.
							playerDir[index] = 0;
							// Rewrites cellKind itself, so the change outlasts this pass.
							if (fillMark == 1) {
								if (cellKind[index] == 6) {
									cellKind[index] = 5;
								}
								else if (cellKind[index] == 7) {
									cellKind[index] = 8;
								}
							}
							int imageId;
							int frameOffset;
							int frame;
							if (cellKind[index] < 8) {
								imageId = 9;
								frameOffset = 171;
								frame = cellKind[index];
							}
							else if (cellKind[index] < 18) {
								imageId = 10;
								frameOffset = 179;
								frame = cellKind[index] - 8;
							}
							else if (cellKind[index] < 19) {
								imageId = 11;
								frameOffset = 189;
								frame = cellKind[index] - 18;
							}
							else {
								imageId = 13;
								frameOffset = GameScreen.frameSizes[0].length - 1;
								frame = 0;
							}
							box.x = (short)(GameScreen.basePos[0][index] + GameScreen.anchorOffsets[7][cellKind[index]]);

							box.y = (short)(GameScreen.basePos[1][index] + GameScreen.anchorOffsets[8][cellKind[index]]);
							box.srcX = GameScreen.animSets[imageId][0][frame];
							box.srcY = GameScreen.animSets[imageId][1][frame];
							// Masking with 0xFF reads the stored sizes as 0..255 instead of
							// negative bytes.
							box.width = (short)(GameScreen.frameSizes[0][frame + frameOffset] & 0xFF);
							box.height = (short)(GameScreen.frameSizes[1][frame + frameOffset] & 0xFF);
							box.imageId = (byte)imageId;
							box.ownerId = (short)index;
							box.kind = 2;
							if (clipToScreen(box)) {
								hitList.addElement(new HitBox(box));
								++highScore;
							}
						}
					}
					catch (Exception ex) {}
					break;
				}

				case 4: {
					byte frame;
					if(index == selectedIndex) {
						frame = moveBase[cellCoordsGrid[0][selectedIndex]][cellCoordsGrid[1][selectedIndex]];
						switch(cellTypes[selectedIndex]) {
							case 8:
							case 16:
								anchorRow = 1;
								image = 3;
								frameBase = 42;
								break;
							case 64:
							case 128:
								if(frame < 8) {
									image = 2;
									anchorRow = 0;
									frameBase = 2;
								} else {
									anchorRow = 1;
									image = 3;
									frameBase = 42;
								}
								break;
							default:
								image = 2;
								anchorRow = 0;
								frameBase = 2;
								break;
						}
					} else {
						final byte type = cellKind[cellIndex2[index]];
						// The kind selects the moveTable layer, so only kinds 1 to 3 index it; any
						// other kind throws and is dropped by the outer catch.
						frame = moveTable[type - 1][cellCoordsGrid[0][index]][cellCoordsGrid[1][index]];
						switch(type) {
							case 1: {
								if((cellTypes[index] & 0xFF) < 64) {
									if((cellTypes[index] & 0xFF) < 8) {
										anchorRow = 2;
										image = 4;
										frameBase = 68;
									} else {
										anchorRow = 3;
										image = 5;
										frameBase = 92;
									}
									break;
								}

								if((cellTypes[index] & 0xFF) >= 64 && cellCoordsGrid[7][index] == -1) {
									if(cellCoordsGrid[7][selectedIndex] >= 8 && frame < 8) {
										anchorRow = 2;
										image = 4;
										frameBase = 68;
									} else {
										anchorRow = 3;
										image = 5;
										frameBase = 92;
									}
								}
								break;
							}
							case 2: {
								if(frame < 7) {
									anchorRow = 4;
									image = 6;
									frameBase = 116;
								}
								break;
							}
							case 3: {
								if(currentLevel == 6 || currentLevel == 9 || (currentLevel == 10 && capacityLimits[currentLevel] < 3)) {
									return;
								}
								
								if((cellTypes[index] & 0xFF) < 64) {
									if((cellTypes[index] & 0xFF) < 8) {
										anchorRow = 5;
										image = 7;
										frameBase = 123;
										break;
									}
									anchorRow = 6;
									image = 8;
									frameBase = 147;
									break;
								}
								
								if((cellTypes[index] & 0xFF) >= 64 && cellCoordsGrid[7][index] == -1) {
									if(cellCoordsGrid[7][selectedIndex] >= 8 && frame < 8) {
										anchorRow = 5;
										image = 7;
										frameBase = 123;
										break;
									}
									return;
								}
								break;
							}
						}
					}

					if(frameBase != -1) {
						final int frameIndex = frameBase + frame;
						box.kind = 4;
						box.ownerId = cellIndex2[index];
						box.imageId = (byte)image;
						box.width = (short)GameScreen.frameSizes[0][frameIndex];
						box.height = (short)GameScreen.frameSizes[1][frameIndex];
						box.srcX = GameScreen.animSets[image][0][frame];
						box.srcY = 0;
						box.x = (short)(GameScreen.basePos[0][cellIndex2[index]] - 7 + GameScreen.anchorOffsets[anchorRow][frame]);
						// Subtracting the frame height puts the sprite's bottom edge on the base
						// position.
						box.y = (short)(GameScreen.basePos[1][cellIndex2[index]] - GameScreen.frameSizes[1][frameIndex]);
						if (clipToScreen(box)) {
							hitList.addElement(new HitBox(box));
							++highScore;
						}
					}
					break;
				}

				case 8: {
					// Layer 1 is drawn before layer 0, using mapFlags rows 2 and 3, then rows 0
					// and 1.
					for(int layer = 1, row = 2; layer >= 0; --layer, row -= 2) {
						if(itemState[layer][index] != -1) {
							box.x = mapFlags[row][index];
							box.y = mapFlags[row + 1][index];
							box.srcX = GameScreen.animSets[1][0][itemState[layer][index]];
							box.srcY = 0;
							box.width = (short)GameScreen.frameSizes[0][1];
							box.height = (short)GameScreen.frameSizes[1][1];
							box.imageId = 1;
							box.kind = 8;
							box.ownerId = (short)(index + GameScreen.entityCount2 + GameScreen.gridWidth);
							if (clipToScreen(box)) {
								hitList.addElement(new HitBox(box));
								++highScore;
							}
						}
					}
					break;
				}

				case 16: {
					final short slot = cellSlots[index];
					if(playerDir[slot] != -1) {
						break;
					}
					try {
						playerDir[slot] = 0;
						final int variant = cellFlags2[index] & 0x7;
						if (variant < 4) {
							// Example: cellKind 20, variant 2 gives frame 1 + 16 = 17, size entry
							// 207 and anchor column 36.
							final int frame = cellKind[slot] - 19 + (variant << 3);
							box.x = (short)(GameScreen.basePos[0][slot] + GameScreen.anchorOffsets[7][cellKind[slot] + (variant << 3)]);
							box.y = (short)(GameScreen.basePos[1][slot] + GameScreen.anchorOffsets[8][cellKind[slot] + (variant << 3)]);
							box.srcX = GameScreen.animSets[12][0][frame];
							box.srcY = GameScreen.animSets[12][1][frame];
							box.width = (short)(GameScreen.frameSizes[0][frame + 190] & 0xFF);
							box.height = (short)(GameScreen.frameSizes[1][frame + 190] & 0xFF);
							box.imageId = 12;
							box.kind = 16;
							box.ownerId = (short)slot;
							if (clipToScreen(box)) {
								hitList.addElement(new HitBox(box));
								++highScore;
							}
						}
						break;
					} catch (Exception ex2) {
					}
					break;
				}
			}
		} catch (Exception ex3) {
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
}
