/*
 * Units are animated sprites on a 16-pixel tile grid whose per-type stats come from static tables
 * that load fills from units.bin; load must run first because it also sets the shared world the
 * constructor uses. Movement works in three steps: markMovable floods a byte grid with remaining
 * move points, findPath walks back from the destination along the highest values, and moveTo
 * stores that path for update to follow 4 pixels per call. attack resolves combat from the type
 * tables, status bonuses, luck, level and terrain, and markDone ends a unit's action and refreshes
 * side-wide status auras.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite{

	public static GameScreen world;
	
	public String name;
	public short level = 0;
	public short experience;
	
	public short flags;
	public byte[][] patterns;
	public short targetX;
	public short targetY;
	public Vector path;
	public short pathStep;
	public long lastIdleTime;
	public byte type;	
	public byte side;
	public short tileX;
	public short tileY;
	public short health;
	/**
	 * 0 idle, 1 following a path, 2 done for the turn, 3 hides the overlay.
	 */
	public byte state;
	public byte statusFlags;
	public short moveBonus;
	public short attackBonus;
	public short defenseBonus;
	
	public boolean flashing;
	public boolean flashPhase = true;
	public int flashDuration;
	public long flashStart;
	public int deathTurn;
	
	// unitType index = type code
	public static byte[] moveRange = new byte[11];
	public static byte[] attack = new byte[11];
	public static byte[] defense = new byte[11];
	public static byte[] attackRange = new byte[11];
	public static byte[] minRange = new byte[11];
	public static byte[][][] patternTable = new byte[11][][];
	public static short[] cost = new short[11];
	public static final short[] abilityFlags = new short[11];
	
	/**
	 * Needs world set by load; the unit registers itself in world.units, and create fills in type,
	 * side and stats afterwards.
	 */
	private Unit(byte type, byte side, int tileX, int tileY){
		super(world.getUnitSprite(side, type));
		this.state = 0;
		this.tileX = (short)tileX;
		this.tileY = (short)tileY;
		posX = (short)(tileX * 16);
		posY = (short)(tileY * 16);
		setPosition(tileX * 16, tileY * 16);
		world.units.addElement(this);
	}

	public void startFlash(int duration){
		flashing = true;
		flashStart = world.time;
		flashDuration = duration;
	}
	
	public static Unit create(byte type, byte side, int tileX, int tileY){
		Unit unit = new Unit(type, side, tileX, tileY);
		unit.type = type;
		unit.side = side;
		unit.health = 10;
		unit.flags = abilityFlags[type];
		unit.patterns = Unit.patternTable[type];
		return unit;
	}
	
	public int attack(Unit target){
		
		int attBonus = attack[type] + attackBonus;
		if(hasFlag((short)64) && target.hasFlag((short)1)){
			attBonus += 2;
		}
		// type 4 gets +3 attack against type 10
		if(type == 4 && target.type == 10){
			attBonus += 3;
		}
		
		// The remainder lies between -19 and 19 and the level is added, so higher levels land in
		// the bonus bands more often.
		int random = MainCanvas.random() % 20;
		random += level;
		if(random >= 19){
			attBonus += 2;
		} else if(random >= 17) {
			++attBonus;
		} else if(random <= -19){
			attBonus -= 2;
		} else if(random <= -17){
			--attBonus;
		}
		
		// evaluate defense factors
		int defBonus = defense[target.type] + target.defenseBonus;
		// add luck to defense
		random = MainCanvas.random() % 20;
		random += target.level;
		if(random >= 19){
			defBonus += 2;
		} else if(random >= 17){
			++defBonus;
		} else if(random <= -19){
			defBonus -= 2;
		} else if(random <= -17){
			--defBonus;
		}
		// end of luck

		defBonus += world.terrainCostFor(world.tileTypeAt(target.tileX, target.tileY), target);
		// Damage scales with the attacker's own health; attack 6 against defence 4 gives 6 - 8/3 =
		// 4 at full health, but 4*5/10 = 2 at health 5.
		int damage = attBonus - defBonus * 2 / 3;
		damage *= health;  
		damage /= 10;
		// Damage is capped at the target's remaining health so health never drops below zero here,
		// and a defence stronger than the attack deals none rather than healing the target.
		if(damage > target.health){
			damage = target.health;
		}
		if(damage < 0){
			damage = 0;
		}
		target.health -= damage;
		// Experience grows with the target type's attack plus defence, times the damage dealt.
		this.experience += (attack[target.type] + defense[target.type]) * damage;
		return damage;
	}
	
	public boolean levelUp(){
		// Thresholds are 75, 150 and 300 experience for levels 0, 1 and 2; level 3 is the cap.
		if(level < 3 && experience >= 75 << level){
			this.experience = 0;
			++level;
			return true;
		}
		return false;
	}
	
	public boolean canAttackFrom(Unit enemyUnit, int destX, int destY){
		if(health <= 0){
			return false;
		}
		// Allows only orthogonally adjacent tiles and only types whose minimum range is 1.
		return Math.abs(tileX - destX) + Math.abs(tileY - destY) == 1 && minRange[type] == 1;
	}

	public void addStatus(byte statusFlag){
		statusFlags |= statusFlag;
		updateStatusBonuses();
	}
	
	public void removeStatus(byte statusFlag){
		statusFlags &= ~statusFlag;
		updateStatusBonuses();
	}
	
	public void updateStatusBonuses(){
		// Bonuses are rebuilt from the flags each time, so adding a status twice never stacks.
		moveBonus = 0;
		attackBonus = 0;
		defenseBonus = 0;
		if((statusFlags & 1) != 0){
			--moveBonus;
			--attackBonus;
			--defenseBonus;
		}
		if((statusFlags & 2) != 0){
			++attackBonus;
		}
	}
	
	public void setTile(int tileX, int tileY){
		this.tileX = (short)tileX;
		this.tileY = (short)tileY;
		posX = (short)(tileX * 16);
		posY = (short)(tileY * 16);
	}
	
	public int getHealthBars(){
		// Health per bar comes from the pattern count; with 3 patterns each bar is 3 health, so
		// health 7 gives 2 bars plus 1 for the remainder, 3 in all.
		int barHealth = 10 / patterns.length;
		int healthBars = health / barHealth;
		if(health != 10 && health % barHealth > 0){
			healthBars += 1;
		}
		return healthBars;
	}
	
	public int evaluate(int tileX, int tileY){
		// Scores a tile by combined strength, terrain value and health, so a weakened unit scores
		// lower.
		return (level + attack[type] + defense[type] + world.terrainCostFor(world.tileTypeAt(tileX, tileY), this)) * health;
	}
	
	/**
	 * Marks with 127 every tile within the type's minimum-to-maximum Manhattan range, clamped to
	 * the map; tiles with positive move values are kept.
	 */
	public void markTilesAround(byte[][] attackRange, int tileX, int tileY){
		byte maxAttRange = Unit.attackRange[type];
		byte minAttRange = Unit.minRange[type];
		int beginX = tileX - maxAttRange;
		if(beginX < 0){
			beginX = 0;
		}
		int beginY = tileY - maxAttRange;
		if(beginY < 0){
			beginY = 0;
		}
		int endX = tileX + maxAttRange;
		if(endX >= world.mapCols){
			endX = world.mapCols - 1;
		}
		int endY = tileY + maxAttRange;
		if(endY >= world.mapRows){
			endY = world.mapRows - 1;
		}
		for(int ix=beginX;ix<=endX;++ix){
			for(int iy=beginY;iy<=endY;++iy){				
				int dist = Math.abs(ix - tileX) + Math.abs(iy - tileY);
				if(dist >= minAttRange && dist <= maxAttRange && attackRange[ix][iy] <= 0){
					attackRange[ix][iy] = 127;
				}
			}
		}
	}
	
	public void markReachable(byte[][] moveRange){
		// units with flag 512 only mark the tiles around their own position
		if(hasFlag((short)512)){
			markTilesAround(moveRange, tileX, tileY);
		} else {
			markMovable(moveRange);
			for(int ix=0;ix<world.mapCols;++ix){
				for(int iy=0;iy<world.mapRows;++iy){				
					// Tiles already marked 127 are skipped so attack markers never seed further
					// attack rings.
					if(moveRange[ix][iy] > 0 && moveRange[ix][iy] != 127){
						markTilesAround(moveRange, ix, iy);
					}
				}
			}
		}
	}
	
	public Unit[] findUnitsInRange(int tileX, int tileY, byte filter){
		return collectUnits(tileX, tileY, minRange[type], attackRange[type], filter);
	}
	
	// filter: 0 = other side, 1 = anything on layer 1, 2 = same side
	public Unit[] collectUnits(int tileX, int tileY, int minDist, int maxDist, byte filter){
		Vector units = new Vector();
		int beginX = tileX - maxDist;
		int beginY = tileY - maxDist;
		int endX = tileX + maxDist;
		int endY = tileY + maxDist;
		for(int ix=beginX;ix<=endX;++ix){
			for(int iy=beginY;iy<=endY;++iy){	
				int dist = Math.abs(ix - tileX) + Math.abs(iy - tileY);
				if(dist >= minDist && dist <= maxDist){
					if(filter == 0){
						Unit unit = world.findUnit(ix, iy, (byte)0);
						if(unit != null && unit.side != this.side){
							units.addElement(unit);
						}
					} else if(filter == 1){
						Unit unit = world.findUnit(ix, iy, (byte)1);
						if(unit != null){
							units.addElement(unit);
						}
					} else if(filter == 2){
						Unit unit = world.findUnit(ix, iy, (byte)0);
						if(unit != null && unit.side == this.side){
							units.addElement(unit);
						}
					}
				}
			}
		}
		Unit[] arr = new Unit[units.size()];
		units.copyInto(arr);
		return arr; 
	}
	
	public void moveTo(int destX, int destY){
		targetX = (short)(destX * 16);
		targetY = (short)(destY * 16);
		path = findPath(tileX, tileY, destX, destY);
		pathStep = 0;
		state = 1;
	}

	/**
	 * Works backwards from the destination, recursing into the neighbour with the most remaining
	 * move points from world.moveRange until it reaches the source. Ties go up, down, left, then
	 * right. The result starts with the source tile and ends with the destination, so markMovable
	 * must have filled that grid first.
	 */
	public Vector findPath(int sourceX, int sourceY, int destX, int destY){
		Vector path = null;
		short[] pathSegment = new short[]{(short)destX, (short)destY};
		if(sourceX == destX && sourceY == destY){
			path = new Vector();
			path.addElement(pathSegment);
			return path;
		}
		byte upValue = 0;
		byte downValue = 0;
		byte leftValue = 0;
		byte rightValue = 0;
		if(destY > 0){
			upValue = world.moveRange[destX][destY - 1];
		}
		if(destY < world.mapRows - 1){
			downValue = world.moveRange[destX][destY + 1];
		}
		if(destX > 0){
			leftValue = world.moveRange[destX - 1][destY];
		}
		if(destX < world.mapCols - 1){
			rightValue = world.moveRange[destX + 1][destY];
		}
		int max = Math.max(Math.max(upValue, downValue), Math.max(leftValue, rightValue));
		if(max == upValue){
			path = findPath(sourceX, sourceY, destX, destY - 1);
		} else if(max == downValue){
			path = findPath(sourceX, sourceY, destX, destY + 1);
		} else if(max == leftValue){
			path = findPath(sourceX, sourceY, destX - 1, destY);
		} else if(max == rightValue){
			path = findPath(sourceX, sourceY, destX + 1, destY);
		}
		path.addElement(pathSegment);
		return path;
	}
	
	public void markMovable(byte[][] moveRange){
		floodFill(moveRange, tileX, tileY, Unit.moveRange[type] + moveBonus, -1, type, side, false);
	}
	
	// from: 1 = came from below, 2 = from above, 4 = from the right, 8 = from the left
	public static boolean floodFill(byte[][] moveRange, int x, int y, int value, int from, byte type, byte side, boolean stopOnEmpty){
		if(value > moveRange[x][y]){
			moveRange[x][y] = (byte)value;
			if(stopOnEmpty){
				if(world.findUnit(x, y, (byte)0) == null){
					return true;
				}
			}
			int val = 0;
			if(from != 1){
				if((val = value - moveCost(x, y - 1, type, side)) >= 0){
					if(floodFill(moveRange, x, y - 1, val, 2, type, side, stopOnEmpty) && stopOnEmpty){
						return true;
					}
				}
			}
			if(from != 2){
				if((val = value - moveCost(x, y + 1, type, side)) >= 0){
					if(floodFill(moveRange, x, y + 1, val, 1, type, side, stopOnEmpty) && stopOnEmpty){
						return true;
					}
				}
			}
			if(from != 4){
				if((val = value - moveCost(x - 1, y, type, side)) >= 0){
					if(floodFill(moveRange, x - 1, y, val, 8, type, side, stopOnEmpty) && stopOnEmpty){
						return true;
					}
				}
			}
			if(from != 8){
				if((val = value - moveCost(x + 1, y, type, side)) >= 0){
					if(floodFill(moveRange, x + 1, y, val, 4, type, side, stopOnEmpty) && stopOnEmpty){
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}
	
	public static int moveCost(int x, int y, byte unitType, byte side){
		// The off-map and enemy costs exceed any budget, so the flood never enters those tiles.
		if(x < 0 || y < 0 || x >= world.mapCols || y >= world.mapRows){
			return 10000;
		}
		Unit enemy = world.findUnit(x, y, (byte)0);
		if(enemy != null && enemy.side != side){
			return 1000;
		}
		byte terrain = world.tileTypeAt(x, y);
		// Flag 1 makes every tile cost 1; flag 2 makes terrain 5 cost 1 and doubles every other
		// terrain cost.
		if(hasFlag(unitType, (short)1)){
			return 1;
		} else if(hasFlag(unitType, (short)2)){
			if(terrain == 5){
				return 1;
			} else {
				return GameScreen.tileCostClass[terrain] * 2;
			}
		}
		return GameScreen.tileCostClass[terrain];
	}
	
	public void update(){
		if(flashing){
			if(world.time - flashStart >= flashDuration){
				flashing = false;
			} else {
				flashPhase = !flashPhase;
			}
		}
		if(state == 1){
			// After the last segment the tile is recomputed from the pixel position and the world
			// is told the move is finished.
			if(pathStep >= path.size()){
				state = 0;
				tileX = (short)(posX / 16);
				tileY = (short)(posY / 16);
				path = null;
				pathStep = 0;
				world.endUnitTurn(this);
			} else {
				short[] currentSegment = (short[])path.elementAt(pathStep);
				int targetX = currentSegment[0] * 16;
				int targetY = currentSegment[1] * 16;
				// Horizontal distance is closed before vertical, 4 pixels per call, so each
				// 16-pixel step takes four updates; the first segment is the current tile and
				// completes at once.
				if(targetX < posX){
					posX -= 4;
				} else if(targetX > posX){
					posX += 4;
				} else if(targetY < posY){
					posY -= 4;
				} else if(targetY > posY){
					posY += 4;
				}
				if(posX % 16 == 0 && posY % 16 == 0){
					++pathStep;
				}
			}
			setPosition(posX, posY);
		} else {
			// Idle units advance their animation frame every 200 time units.
			if(world.time - lastIdleTime >= 200){
				nextFrame();
				lastIdleTime = world.time;
			}
		}
	}
	
	public static boolean hasFlag(byte unitType, short flag){
		return (Unit.abilityFlags[unitType] & flag) != 0;
	}
	
	public boolean hasFlag(short flag){
		return hasFlag(type, flag);
	}
	
	public void markDone(){
		state = 2;
		// remove the unit on layer 1 at this tile
		Unit deadUnit = world.findUnit(tileX, tileY, (byte)1);
		if(deadUnit != null){
			world.units.removeElement(deadUnit);
		}
		// remove status 2 from all units of this side
		int count = world.units.size();
		for(int i=0;i<count;++i){
			Unit unit = (Unit)world.units.elementAt(i);
			if(unit.side == this.side){
				unit.removeStatus((byte)2);
			}
		}
		// units of this side with flag 256 give status 2 to nearby units of the same side
		count = world.units.size();
		for(int i=0;i<count;++i){
			Unit unit = (Unit)world.units.elementAt(i);
			if(unit.side == this.side && unit.hasFlag((short)256)){
				// Allies at distance 1 or 2 from each aura unit gain status 2 and show a spark
				// effect.
				Unit[] allies = unit.collectUnits(unit.tileX, unit.tileY, 1, 2, (byte)2);
				for(int ii=0;ii<allies.length;++ii){
					allies[ii].addStatus((byte)2);
					world.addEffect(world.sparkSprite, allies[ii].posX, allies[ii].posY, 0, 0, 1, 50);
				}
			}
		}
		world.tutorialUnit = this;
	}

	// identity table for unit kinds 0..unitKindCount
	public static byte[] buildIndexTable() {
		byte[] indexTable = new byte[world.unitKindCount + 1];
		for(byte i=0;i<=world.unitKindCount;++i){
			indexTable[i] = i;
		}
		return indexTable;
	}
	
	public void draw(Graphics g, int spriteX, int spriteY){
		if(flashing){
			// While flashing, the sprite jumps 2 pixels left or right, alternating with the phase
			// that update toggles.
			int dx = flashPhase ? -2 : 2;
			super.draw(g, spriteX + dx, spriteY + MainCanvas.random() % 1);
		} else {
			super.draw(g, spriteX, spriteY);
		}
	}
	
	public void drawOverlay(Graphics g, int left, int top){
		int x = this.posX + left;
		int y = this.posY + top;
		if(state != 3){
			if(state == 2){
				MainCanvas.drawText(g, "E", x + getWidth() - 7, y + getHeight() - 5, 0);
			}
			if(health < 10){
				MainCanvas.drawText(g, health + "", x, y + getHeight() - 5, 0);
			}
		}
	}
	
	/**
	 * Expects 11 records, each holding move, attack, defence, max and min range bytes, a short
	 * cost, a pattern count with byte pairs, and a flag count with bit indices that are ORed into
	 * abilityFlags.
	 */
	public static void load(GameScreen world) throws Exception{
		Unit.world = world;
		DataInputStream unitsData = new DataInputStream(MainCanvas.openStream("units.bin"));
		for(int i=0;i<11;++i){
			moveRange[i] = unitsData.readByte();
			attack[i] = unitsData.readByte();
			defense[i] = unitsData.readByte();
			attackRange[i] = unitsData.readByte();
			minRange[i] = unitsData.readByte();
			cost[i] = unitsData.readShort();
			byte patternCount = unitsData.readByte();
			patternTable[i] = new byte[patternCount][2];
			for(int j=0;j<patternCount;++j){
				patternTable[i][j][0] = unitsData.readByte();
				patternTable[i][j][1] = unitsData.readByte();
			}
			byte flagCount = unitsData.readByte();
			for(int j=0;j<flagCount;++j){
				abilityFlags[i] |= 1 << unitsData.readByte();
			}
		}
		unitsData.close();		
	}
}
