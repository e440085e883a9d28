/*
 * Every object in a level is a LevelData or a Unit, positioned in fixed point with 16384 units per
 * 16 px tile. update runs each frame for the objects that are not units: it refreshes the object's
 * clock from its team's clock and branches on drawType. draw paints an object with y flipped into
 * screen rows. Objects join a GameScreen list on creation through lane. destroy only marks them
 * and queues them in pendingSprites, and finish takes them out of their lists. steer moves
 * anything through the tile map. The static factories build shots, particles, glows and
 * objectives, the helpers give random numbers and cheap distances, and loadDefinitions fills the
 * tables from Enemies.dat.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object in a level: position and size in fixed point (1 px = 1024 units, y up,
 * posX/posY the bottom-left corner), movement against the tile map, hits and damage, drawing,
 * and the small objects that are not units: shots, effects, pickups, turrets, bases, flags and
 * control points. The static part holds the level bounds, the score and the tables from
 * Enemies.dat.
 */
public class LevelData
{
    /**
     * Subtracted from speedY on each steer call for objects under gravity, down to -MAX_FALL.
     * Falling from rest passes 12000 on the 18th step (12600) and is clamped there, about 11.7 px
     * a step.
     */
    public static final int GRAVITY = 700;
    public static final int MAX_FALL = 12000;
    // per shot type: speed x, speed y (px per frame), damage, life (frames), sprite, frame,
    // falls, width, height
    public static final int[][] SHOT_TYPES = {
        {7, 0, 10, 20, 15, 0, 0, 6, 3},
        {8, 0, 25, 20, 15, 1, 0, 8, 4},
        {4, 0, 8, 40, 16, 0, 0, 4, 4},
        {5, 0, 40, 40, 17, 0, 0, 10, 5},
        {4, 0, 6, 8, 16, 1, 0, 8, 8},
        {4, -2, 12, 50, 16, 0, 0, 6, 6},
        {9, 0, 15, 20, 15, 0, 0, 6, 3},
        {0, 0, 30, 80, 17, 1, 1, 6, 6}
    };
    /**
     * The level all objects work on; it has to be set before any object is placed, because place
     * reads its clocks.
     */
    public static GameScreen screen;
    public static LevelData selected;
    public static Random randomizer = new Random();
    public static byte[] groundLevels;
    public static int worldWidth;
    public static int boundLeft;
    public static int boundRight;
    public static int mapCenter;
    /**
     * Written each frame by Control.beginFrame from the screen's scroll.
     */
    public static int screenEdge;
    public static int[] groundOffsets;
    public static int[] stageSkyColors;
    public static int[] stageOffsets;
    /**
     * Score of finished levels; levelScore collects the running level and is folded into this
     * total by Control.startLevel.
     */
    public static long totalScore;
    public static long levelScore;
    /**
     * Player kills, enemy kills, winner and total score, filled by recordResults;
     * Control.startLevel also writes the total into index 3.
     */
    public static int[] results = new int[4];
    public static byte[] typeFlags;
    public static byte[] sizeTable;
    public static byte[] offsetTable;
    public static byte[][][] unitData;
    public static int[][][] unitStats;
    public static byte[][] animFrameTable;
    public static byte[] spreadTable;
    public static int[] timingTable;
    public static boolean[] flagTable;
    public static byte[] shotTypes;
    public static byte[] weaponIcons;
    public static byte[][][] condTable;
    public static short[][][] scoreTable;
    public static byte[] itemPriority;
    public static int[] chaseDelays;
    public static int[] patrolTable;
    public static int[] phaseDurations;
    public static int[] phaseMinimums;
    public static byte[][] seqTable;
    public static byte[] bounceFrames;
    public static byte[] frameHeights;
    public static byte[] turretFrameMap;
    public static byte[] unitFrameMap;
    public static byte[] burstFrames;
    public static byte[] flameLeft;
    public static byte[] flameRight;
    public static byte[][] turretCells;
    public static byte[][] turretCellsAlt;
    public static byte[][] unitCells;
    public static byte[][] unitCellsAlt;
    public static int[] moveTable;
    /**
     * Bottom-left corner and size in fixed point, 1024 per pixel.
     */
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int halfWidth;
    public byte team;
    public int hp;
    public int maxHp;
    public int points;
    public Sprite[] image;
    public Sprite[] headImages;
    public byte[] frameSeq;
    public byte[] frameMap;
    public int frameIndex;
    public byte[][] headOffsets;
    public byte pose;
    public int swing;
    /**
     * 5 faces right and 2 faces left, as steer sets them.
     */
    public byte facing = 5;
    public int speedX;
    public int speedY;
    public int accelStep;
    public boolean solid;
    public boolean grounded;
    public boolean paused;
    public boolean ghostly;
    public boolean animating;
    public boolean moved;
    public boolean hurt;
    public boolean movingX;
    public boolean spawned;
    public boolean hasCover;
    public boolean enabled = true;
    public boolean blinkOn;
    public boolean dead;
    public boolean controllable = true;
    public long stunTime;
    public long frameTime;
    /**
     * The object's copy of its team's clock; hurtTime, lastFrameTime and lastActTime are compared
     * against it.
     */
    public long now;
    public long lastActTime;
    public long hurtTime;
    public long lastBlinkTime;
    public long lastFrameTime;
    /**
     * Selects behaviour and drawing: 1 walking unit, 2 pickup, 3 shot, 4 particle, 6 turret, 8
     * guard point, and 20 to 22 base, control point and flag. 12 takes gravity only while paused
     * and skips tiles, and 5 adds swing to the drawn y.
     */
    public byte drawType;
    public byte unitType;
    public byte seqTeam;
    public byte pointIndex;
    public byte look;
    public byte aiMode;
    /**
     * cell is the platform under the feet, lane is the list the object was put in and which finish
     * removes it from, and source is the level node it was made from.
     */
    public ListNode cell;
    public ListNode lane;
    public ListNode source;
    public Unit carrier;
    public LevelData owner;
    public int sightRange;
    /**
     * Frames left for a shot; a glow keeps its full life here so draw can find the halfway point.
     */
    public int shotFrame;
    public int leftEdge;
    public int rightEdge;
    public int topEdge;
    public int bottomEdge;
    /**
     * Added to the frame index in draw; a control point sets it from its owner.
     */
    public int layer;
    /**
     * Glow colours; a nonzero color2 marks an object without an image as a glow.
     */
    public int color;
    public int color2;

    public LevelData()
    {
    }

    /**
     * A pickup thrown from (xPx, yPx) with a speed in pixels; code picks what it gives and arg
     * how much.
     */
    public LevelData(int xPx, int yPx, int vx, int vy, byte code, byte arg)
    {
        // Type 2, 12 × 12 px, at the given pixel position.
        place((byte)2, xPx, yPx, 12, 12, false);
        // Horizontal speed is halved (vx 2 moves 1 px a step), while vertical speed is in whole
        // pixels.
        speedX = vx << 9;
        speedY = vy << 10;
        // grounded here means subject to gravity and tiles in steer, so the pickup falls and
        // lands.
        grounded = true;
        image = Sprite.cache[27];
        // code both offsets the drawn frame and picks the effect in pickUp.
        pose = code;
        unitType = code;
        points = arg;
        // Listed in propList and items; finish removes it from both.
        lane = screen.propList;
        lane.insert(this, null);
        screen.items.insert(this, null);
    }

    /**
     * An object fixed to a level point: kind 0 a turret the player can mount (value = its hp),
     * kind 1 a guard point for the units.
     */
    public LevelData(ListNode node, byte kind, short value)
    {
        source = node;
        if (kind == 0)
        {
            // Node coordinates are fixed point; shifting them to pixels and back in place drops
            // the sub-pixel part.
            place((byte)6, node.x >> 10, node.y >> 10, 23, 20, false);
            hp = maxHp = value;
            image = Sprite.cache[37];
            lane = screen.propList;
            lane.insert(this, null);
        }
        else
        {
            // A 4 × 4 px marker held in guardPoints, with no image or lane.
            place((byte)8, node.x >> 10, node.y >> 10, 4, 4, false);
            screen.guardPoints.insert(this, null);
        }
    }

    /**
     * Sets the kind of drawing and the box; centred puts xPx at the middle of the box.
     */
    public void place(byte type, int xPx, int yPx, int wPx, int hPx, boolean centred)
    {
        drawType = type;
        width = wPx << 10;
        height = hPx << 10;
        halfWidth = width >> 1;
        // xPx 100, wPx 12, centred: posX = 102400 - 6144 = 96256.
        posX = (xPx << 10) - (centred ? halfWidth : 0);
        posY = yPx << 10;
        accelStep = 2048;
        // 160 px of sight by default.
        sightRange = 160 << 10;
        enabled = true;
        // team must be set before place, because now comes from that team's clock.
        now = team == 0 ? screen.allyClock : screen.enemyClock;
        edges();
    }

    public void edges()
    {
        // Cached box bounds in fixed point; they go stale until edges runs again after a move.
        leftEdge = posX;
        rightEdge = posX + width;
        topEdge = posY;
        bottomEdge = posY + height;
    }

    public void setAnimation(byte id)
    {
        // Restarts from the first frame of the sequence.
        frameSeq = seqTable[id];
        frameIndex = 0;
    }

    public static boolean solidAt(int column, int row)
    {
        // Cells outside the map, and tile -1, count as empty; otherwise the screen's solidTiles
        // table decides.
        if (column < 0 || row < 0 || column >= screen.mapColumns || row >= screen.mapRows)
        {
            return false;
        }
        byte tile = screen.tileMap[column][row];
        return tile != -1 && screen.solidTiles[tile];
    }

    /**
     * Moves by (vx, vy). Things that walk fall and are stopped by solid tiles: walls from the
     * side, floors only from above, so they jump up through platforms. moved tells if the
     * thing stands on a floor afterwards.
     */
    public void steer(int vx, int vy)
    {
        speedX = vx;
        speedY = vy;
        // Picks who falls: type 12 only while paused, the others while grounded and not ghostly.
        if (drawType == 12 ? paused : grounded && !ghostly)
        {
            speedY -= GRAVITY;
            if (speedY < -MAX_FALL)
            {
                speedY = -MAX_FALL;
            }
        }
        if (vx < 0)
        {
            facing = 2;
        }
        else if (vx > 0)
        {
            facing = 5;
        }
        movingX = vx != 0;
        // Tile collisions and world clamping follow the same rule, except that type 12 never
        // collides.
        boolean collide = grounded && !ghostly && drawType != 12;
        int nextX = posX + speedX;
        if (collide)
        {
            if (speedX != 0)
            {
                // Leading column of the box at its new x. Moving right from nextX 163840 with
                // width 12288 tests column (163840 + 12287) / 16384 = 10.
                int column = (speedX > 0 ? nextX + width - 1 : nextX) / 16384;
                // Rows from one pixel above the feet up to the head, so the floor tile under the
                // feet never counts as a wall.
                for (int row = (posY + 1024) / 16384; row <= (posY + height - 1) / 16384; row++)
                {
                    if (solidAt(column, row))
                    {
                        // Snaps against the wall's near face and stops horizontal motion.
                        nextX = speedX > 0 ? column * 16384 - width : (column + 1) * 16384;
                        speedX = 0;
                        break;
                    }
                }
            }
            // Clamped to the world width.
            if (nextX < 0)
            {
                nextX = 0;
            }
            if (nextX > worldWidth - width)
            {
                nextX = worldWidth - width;
            }
        }
        posX = nextX;
        int nextY = posY + speedY;
        moved = false;
        if (collide && speedY <= 0)
        {
            int floor = Integer.MIN_VALUE;
            // Rows are scanned from the one just below the feet down to the one holding nextY, and
            // a row's top counts only between nextY and posY. Standing at posY 32768 with speedY
            // -700 gives nextY 32068; row 1's top, 32768, passes, so the object stays at 32768
            // with moved true.
            int lowest = nextY < 0 ? 0 : nextY / 16384;
            for (int row = (posY - 1) / 16384; row >= lowest && floor == Integer.MIN_VALUE; row--)
            {
                int top = (row + 1) * 16384;
                if (top > posY || top < nextY)
                {
                    continue;
                }
                for (int column = posX / 16384; column <= (posX + width - 1) / 16384; column++)
                {
                    if (solidAt(column, row))
                    {
                        floor = top;
                        break;
                    }
                }
            }
            // y 0 is a floor across the whole map.
            if (floor == Integer.MIN_VALUE && nextY <= 0)
            {
                floor = 0;
            }
            if (floor != Integer.MIN_VALUE)
            {
                nextY = floor;
                speedY = 0;
                moved = true;
            }
        }
        posY = nextY;
        edges();
        if (collide)
        {
            updateTile();
        }
        if (drawType == 1)
        {
            // The hurt flag drops 300 clock units after the hit.
            if (hurt && now - hurtTime > 300L)
            {
                hurt = false;
            }
            // Sequence 0 when facing left, 1 otherwise.
            frameSeq = seqTable[facing == 2 ? 0 : 1];
            if (((Unit)this).variant == 0)
            {
                // Upright units show frame 1 in the air, frame 0 standing, and frames 2 to the end
                // while walking, one step per frameTime. With a 6-entry sequence the walk runs 2,
                // 3, 4, 5, 2.
                if (!moved)
                {
                    frameIndex = 1;
                }
                else if (speedX == 0)
                {
                    frameIndex = 0;
                }
                else if (now - lastFrameTime > frameTime)
                {
                    lastFrameTime = now;
                    frameIndex = frameIndex < 2 || frameIndex >= frameSeq.length - 1 ? 2 : frameIndex + 1;
                }
            }
        }
        else if (frameSeq != null && frameTime > 0 && now - lastFrameTime > frameTime)
        {
            lastFrameTime = now;
            // Other animated objects loop through their sequence at frameTime.
            frameIndex = (frameIndex + 1) % frameSeq.length;
        }
    }

    public void land()
    {
        // Puts the object on a floor without moving it and ends a pause.
        speedY = 0;
        moved = true;
        paused = false;
    }

    public void stop()
    {
        speedX = 0;
        speedY = 0;
        hurt = false;
    }

    /**
     * The platform under the bottom centre.
     */
    public void updateTile()
    {
        // One pixel below the bottom centre.
        cell = screen.platformAt(posX + halfWidth, posY - 1);
    }

    public boolean overlaps(LevelData other)
    {
        // Strict comparisons: boxes that only touch do not overlap.
        return other.posX < posX + width && other.posX + other.width > posX
            && other.posY < posY + height && other.posY + other.height > posY;
    }

    /**
     * A burst of explosions on target, or on this thing when target is null. A dead boss calls
     * this while it falls and is removed two seconds after its death.
     */
    public void explodeOn(LevelData target)
    {
        LevelData at = target == null ? this : target;
        // A spark on about one call in three, at a random spot inside the box.
        if (randomInt(3) == 0)
        {
            spawnSpark(screen, (byte)0, at.posX + randomInt(at.width), at.posY + randomInt(at.height),
                0, 512, 2, 2, 255, false);
        }
        // Removes itself only when called for itself, with hp 0, more than 2000 clock units after
        // lastActTime, which takeDamage sets when a type 12 object dies.
        if (target == null && hp == 0 && now - lastActTime > 2000L)
        {
            destroy();
        }
    }

    /**
     * Hits with amount (its sign is ignored) from source; effect adds a spark. hp -1 never
     * takes damage and a unit in its respawn grace (grace mode 2) neither.
     */
    public void takeDamage(int amount, boolean effect, Unit source)
    {
        // hp 0 (down), -1 and -2 (removed) all take no damage.
        if (hp <= 0)
        {
            return;
        }
        if (this instanceof Unit && ((Unit)this).graceMode == 2)
        {
            return;
        }
        if (effect)
        {
            spawnSpark(screen, (byte)1, posX + halfWidth, posY + (height >> 1), 0, 0, 1, 1, 100, false);
        }
        // The magnitude is taken: hp 30 hit by -40 goes to -10 and is then set to 0.
        hp -= amount < 0 ? -amount : amount;
        hurt = true;
        hurtTime = now;
        if (hp > 0)
        {
            return;
        }
        hp = 0;
        // Score goes only to kills by team 0.
        if (source != null && source.team == 0)
        {
            levelScore += points;
        }
        if (this instanceof Unit)
        {
            if (source != null)
            {
                screen.onSpriteKilled(source);
            }
            Unit unit = (Unit)this;
            // A walking unit is downed, not removed: variant 1, thrown up at 5000, and a mounted
            // turret comes back enabled and paused.
            if (drawType == 1)
            {
                // falls over, lies for a second, then Unit respawns it
                unit.variant = 1;
                speedY = 5000;
                moved = false;
                if (unit.hasTurret)
                {
                    unit.turret.enabled = true;
                    unit.turret.paused = true;
                }
                return;
            }
            if (drawType == 12)
            {
                // Type 12: phase -1 and the screen's energy cleared; explodeOn removes it later.
                unit.phase = -1;
                lastActTime = now;
                screen.energy = 0;
                return;
            }
        }
        spawnSpark(screen, (byte)0, posX + halfWidth, posY + (height >> 1), 0, 1024, 2, 2, 255, true);
        // When the player's mounted turret is destroyed, the player gets his sprite and his saved
        // weapon back.
        if (screen.player != null && this == screen.player.turret && screen.player.hasTurret)
        {
            screen.player.resetSprite();
            screen.player.setWeapon(screen.savedWeapon, screen.savedAmmo);
        }
        destroy();
    }

    /**
     * Marks the thing removed (hp -2); it leaves its list after the frame. A unit hands its
     * wave one release.
     */
    public void destroy()
    {
        // A second call does nothing, so the object is queued and its wave released only once.
        if (dead)
        {
            return;
        }
        dead = true;
        // hp -2 makes hit and takeDamage skip the object from now on.
        hp = -2;
        enabled = false;
        screen.pendingSprites.insert(this, null);
        if (this instanceof Unit && ((Unit)this).spawnOrigin != null)
        {
            // The spawn event with the origin's number gets one release.
            screen.releaseEvent(((Unit)this).spawnOrigin.number);
        }
    }

    public void finish()
    {
        // Both removals do nothing when the list is null or the object is not in it.
        removeFrom(lane);
        removeFrom(screen.items);
    }

    public void removeFrom(ListNode list)
    {
        if (list == null)
        {
            return;
        }
        // Only the first node holding this object is removed.
        for (ListNode node = list.next; node != null; node = node.next)
        {
            if (node.data == this)
            {
                list.remove(node);
                return;
            }
        }
    }

    /**
     * Per frame for everything that is not a unit.
     */
    public void update()
    {
        // The clock is refreshed even for a removed object.
        now = team == 0 ? screen.allyClock : screen.enemyClock;
        if (dead)
        {
            return;
        }
        switch (drawType)
        {
            case 2:
                updatePickup();
                break;
            case 3:
                updateShot();
                break;
            case 4:
                // Particles move freely through tiles. Heavy ones (points 1) fall at half gravity,
                // and every particle goes once the clock passes frameTime.
                posX += speedX;
                posY += speedY;
                if (points != 0)
                {
                    speedY -= GRAVITY >> 1;
                }
                if (now > frameTime)
                {
                    destroy();
                }
                break;
            case 6:
                updateTurret();
                break;
            case 21:
                updatePoint();
                break;
            case 22:
                updateFlag();
                break;
            default:
                break;
        }
    }

    public void updatePickup()
    {
        // Once landed, the pickup stops sliding.
        steer(moved ? 0 : speedX, speedY);
        if (moved && cell == null)
        {
            updateTile();
        }
        // Allies first, then enemies. In story mode only the player may collect, and in versus any
        // living upright unit; the first overlapping unit takes it.
        ListNode list = screen.allyUnits;
        for (int side = 0; side < 2; side++)
        {
            for (ListNode node = list.next; node != null; node = node.next)
            {
                Unit unit = (Unit)node.data;
                if ((GameScreen.mode == 1 || unit == screen.player) && unit.variant == 0 && unit.hp > 0 && overlaps(unit))
                {
                    pickUp(unit);
                    return;
                }
            }
            list = screen.enemyUnits;
        }
    }

    /**
     * Codes: 1 health, 2 weapon (arg = weapon, 50 shots), 3 power-up gauge, 4 a life, 5 score.
     */
    public void pickUp(Unit unit)
    {
        switch (unitType)
        {
            case 1:
                // points × 10 of health, up to max: points 3 gives +30.
                unit.hp = Math.min(unit.maxHp, unit.hp + points * 10);
                break;
            case 2:
                unit.setWeapon((byte)points, 50);
                break;
            case 3:
                screen.powerGauge += points * 10;
                break;
            case 4:
                unit.lives++;
                // A life is added to the unit and to the run's count.
                Control.lives++;
                break;
            default:
                // Code 5, and any code without a case, gives points × 100 of score.
                levelScore += points * 100;
                break;
        }
        Unit.hudDirty = true;
        // The source node's counter restarts and, if its quantity is positive, its timer is set to
        // quantity × 1000.
        if (source != null)
        {
            source.counter = 0;
            if (source.quantity > 0)
            {
                source.timer = source.quantity * 1000;
            }
        }
        destroy();
    }

    public void updateShot()
    {
        posX += speedX;
        posY += speedY;
        // Falling shot types (points 1, from column 6) lose half gravity per step.
        if (points != 0)
        {
            speedY -= GRAVITY >> 1;
        }
        edges();
        // When its life runs out, when it leaves the world at the left, right or bottom, or when
        // its centre enters a solid tile, the shot makes a small spark and is removed.
        if (--shotFrame < 0 || posX < 0 || posX > worldWidth || posY < 0
            || solidAt((posX + halfWidth) / 16384, (posY + (height >> 1)) / 16384))
        {
            spawnSpark(screen, (byte)1, posX + halfWidth, posY, 0, 512, 1, 1, 100, false);
            destroy();
            return;
        }
        // Team 0 shots test enemy units, then other enemies, then the boss arms; a shot hits at
        // most one target, because hit removes it.
        if (team == 0)
        {
            if (hit(screen.enemyUnits) || hit(screen.enemies))
            {
                return;
            }
            hit(screen.bossArmsList);
        }
        else
        {
            hit(screen.allyUnits);
        }
    }

    public boolean hit(ListNode list)
    {
        for (ListNode node = list.next; node != null; node = node.next)
        {
            LevelData target = (LevelData)node.data;
            // Downed (hp 0) and removed (hp -2) targets are passed over. The damage is the shot's
            // maxHp, credited to the owner when that is a Unit.
            if (target.hp != 0 && target.hp != -2 && target.overlaps(this))
            {
                target.takeDamage(maxHp, true, owner instanceof Unit ? (Unit)owner : null);
                destroy();
                return true;
            }
        }
        return false;
    }

    /**
     * The player mounts the turret by walking into it; after he left it (paused), it waits
     * until he stepped off.
     */
    public void updateTurret()
    {
        Unit player = screen.player;
        if (!enabled || player == null)
        {
            return;
        }
        // After a dismount the turret stays paused while the player still overlaps it, so it is
        // not remounted at once.
        if (paused)
        {
            paused = overlaps(player);
            return;
        }
        // Mounting needs screen state 1 and an upright player without a turret; the turret then
        // stops updating until it is enabled again.
        if (screen.state == 1 && !player.hasTurret && player.variant == 0 && overlaps(player))
        {
            player.turret = this;
            player.initTurret();
            enabled = false;
        }
    }

    /**
     * A control point passes to the team that stands on it alone for a second; every frame an
     * owned point takes from its owner's pool.
     */
    public void updatePoint()
    {
        boolean teamZero = present(screen.allyUnits);
        boolean teamOne = present(screen.enemyUnits);
        byte owner = screen.pointOwners[pointIndex];
        // Only a point held by one side alone counts down; contested or empty points keep their
        // countdowns.
        if (teamZero != teamOne)
        {
            int side = teamZero ? 0 : 1;
            if (owner != side)
            {
                // From 1000, 40 per frame: 25 frames of sole presence take the point, and then
                // both countdowns reset.
                screen.captureCountdowns[pointIndex][side] -= 40;
                if (screen.captureCountdowns[pointIndex][side] <= 0)
                {
                    owner = screen.pointOwners[pointIndex] = (byte)side;
                    screen.captureCountdowns[pointIndex][0] = 1000;
                    screen.captureCountdowns[pointIndex][1] = 1000;
                    Unit.hudDirty = true;
                }
            }
        }
        // An owned point calls applyPointDamage for its owner with 400 each frame while the
        // screen's state is 1; a negative owner means neutral.
        if (owner >= 0 && screen.state == 1)
        {
            screen.applyPointDamage(owner, 400);
            Unit.hudDirty = true;
        }
        // Frame offset: 2 for team 0, 1 for team 1, 0 when neutral.
        layer = owner == 0 ? 2 : owner == 1 ? 1 : 0;
    }

    public boolean present(ListNode list)
    {
        for (ListNode node = list.next; node != null; node = node.next)
        {
            Unit unit = (Unit)node.data;
            // Only upright, living units count.
            if (unit.variant == 0 && unit.hp > 0 && overlaps(unit))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A flag is taken by a unit of the other team, dropped where its carrier dies, sent home
     * when its own team touches it, and scores when carried to the carrier's base.
     */
    public void updateFlag()
    {
        ListNode spot = team == 0 ? screen.allyFlagSpot : screen.enemyFlagSpot;
        if (carrier != null)
        {
            // A downed or dead carrier drops the flag at his feet, with x kept from the last
            // frame.
            if (carrier.variant != 0 || carrier.hp <= 0)
            {
                posY = carrier.posY;
                edges();
                setCarrier(null);
                return;
            }
            posX = carrier.posX;
            // Carried on top of the carrier's box.
            posY = carrier.posY + carrier.height;
            LevelData base = carrier.team == 0 ? screen.allyBase : screen.enemyBase;
            // Bringing it to the carrier's own base scores a capture and sends the flag home.
            if (base != null && base.overlaps(carrier))
            {
                if (carrier.team == 0)
                {
                    screen.allyCaptures++;
                }
                else
                {
                    screen.enemyCaptures++;
                }
                setCarrier(null);
                posX = spot.x;
                posY = spot.y;
            }
            edges();
            return;
        }
        // A free flag is taken by the first upright, living unit of the other team that touches
        // it.
        ListNode list = team == 0 ? screen.enemyUnits : screen.allyUnits;
        for (ListNode node = list.next; node != null; node = node.next)
        {
            Unit unit = (Unit)node.data;
            if (unit.variant == 0 && unit.hp > 0 && overlaps(unit))
            {
                setCarrier(unit);
                return;
            }
        }
        // Away from home, a touch by its own team sends it back.
        if ((posX != spot.x || posY != spot.y) && present(team == 0 ? screen.allyUnits : screen.enemyUnits))
        {
            posX = spot.x;
            posY = spot.y;
            edges();
        }
    }

    public void setCarrier(Unit unit)
    {
        if (carrier != null)
        {
            // Leader status moves to the new carrier, and the HUD is marked for a redraw.
            carrier.isLeader = false;
        }
        carrier = unit;
        if (unit != null)
        {
            unit.isLeader = true;
        }
        if (team == 0)
        {
            screen.allyFlagCarrier = unit;
        }
        else
        {
            screen.enemyFlagCarrier = unit;
        }
        Unit.hudDirty = true;
    }

    /**
     * Draws the current frame with its bottom at the object's feet; a unit gets its head drawn
     * on top. A unit in its respawn grace blinks.
     */
    public void draw(Graphics g, int offX, int offY)
    {
        int x = offX + (posX >> 10);
        // Screen y is flipped: with screenHeight 208 and offY 0, a posY of 16 px puts the bottom
        // at row 192.
        int y = screen.screenHeight + offY - (posY >> 10);
        // During the respawn grace the sprite is hidden on odd pulse counts, which makes it blink.
        boolean hidden = this instanceof Unit && ((Unit)this).graceMode == 2 && (((Unit)this).pulseCount & 1) != 0;
        if (image != null && !hidden)
        {
            int frame = frameSeq != null ? frameSeq[frameIndex % frameSeq.length] : 0;
            if (drawType != 1)
            {
                // Non-units shift the frame by pose and layer; the index then wraps at the image
                // count.
                frame += pose + layer;
            }
            Sprite body = image[frame % image.length];
            // Centred across the box with its bottom on the feet; type 5 adds swing to y.
            body.drawFrame(g, x + ((width >> 10) - body.width) / 2, y - body.height + (drawType == 5 ? swing : 0));
            if (drawType == 1 && headImages != null && frameMap != null && headOffsets != null)
            {
                // frameMap maps the body frame to a head frame, and headOffsets gives the head's
                // bottom centre for that body frame, relative to the box's left side and bottom.
                Sprite head = headImages[frameMap[frame] % headImages.length];
                head.drawFrame(g, x + headOffsets[frame][0] - (head.width >> 1), y + headOffsets[frame][1] - head.height);
            }
        }
        else if (image == null && color2 != 0)
        {
            long left = frameTime - now;
            // The first colour shows while more than half the life is left, then the second.
            // MIDP's setColor ignores the high byte, so the 0x1000000 bit set by spawnGlow does
            // not change the colour.
            g.setColor(left * 2 > shotFrame ? color : color2);
            g.drawRect(x, y - (height >> 10), width >> 10, height >> 10);
        }
        paintUnit(g, x, y);
        paintExtra(g, x, y);
    }

    /**
     * Hooks drawn after the body; both do nothing here.
     */
    public void paintUnit(Graphics g, int x, int y)
    {
    }

    public void paintExtra(Graphics g, int x, int y)
    {
    }

    /**
     * Fires a shot of the given type from (xPx, yPx), to the right for dir 0 and to the left
     * otherwise. A shot of team 0 (or of no owner) hits team 1 and the other way round.
     */
    public static LevelData fireShot(LevelData owner, GameScreen s, byte type, int xPx, int yPx, int dir)
    {
        int[] shot = SHOT_TYPES[type];
        LevelData o = new LevelData();
        o.team = owner == null ? 1 : owner.team;
        // A shot to the left starts its own width left of xPx, so both directions leave from xPx,
        // and it is centred on yPx. Type 1 to the left at x 100 is placed at 92 with speedX -8192.
        o.place((byte)3, dir == 0 ? xPx : xPx - shot[7], yPx - (shot[8] >> 1), shot[7], shot[8], false);
        o.speedX = (dir == 0 ? shot[0] : -shot[0]) << 10;
        o.speedY = shot[1] << 10;
        o.maxHp = shot[2];
        o.shotFrame = shot[3];
        o.image = Sprite.cache[shot[4]];
        o.pose = (byte)shot[5];
        // points holds the falls column, which updateShot reads.
        o.points = shot[6];
        o.frameTime = 0;
        o.owner = owner;
        o.lane = o.team == 0 ? s.shots : s.enemyShots;
        o.lane.insert(o, null);
        return o;
    }

    /**
     * A particle of sprite 19: it starts at (x, y) fixed point with the speed (vx, vy) plus a
     * random spread of spreadX and spreadY pixels, and lives life * 2 ms.
     */
    public static void spawnEffect(GameScreen s, byte type, int x, int y, int vx, int vy, int spreadX, int spreadY, int life)
    {
        particle(s, 19, type, x, y, vx, vy, spreadX, spreadY, life, false);
    }

    /**
     * Like spawnEffect with the explosion sprite 23; heavy sparks fall.
     */
    public static void spawnSpark(GameScreen s, byte type, int x, int y, int vx, int vy, int spreadX, int spreadY, int life, boolean heavy)
    {
        particle(s, 23, type, x, y, vx, vy, spreadX, spreadY, life, heavy);
    }

    public static LevelData particle(GameScreen s, int sprite, byte type, int x, int y, int vx, int vy, int spreadX, int spreadY, int life, boolean heavy)
    {
        LevelData o = new LevelData();
        // place is used for its defaults and the clock; the position is then set directly in fixed
        // point.
        o.place((byte)4, 0, 0, 1, 1, false);
        o.posX = x;
        o.posY = y;
        // randomSigned(spread << 10): a spread of 2 px adds -2047 to 2047.
        o.speedX = vx + (spreadX == 0 ? 0 : randomSigned(spreadX << 10));
        o.speedY = vy + (spreadY == 0 ? 0 : randomSigned(spreadY << 10));
        o.points = heavy ? 1 : 0;
        // frameTime is the removal time: life 255 lasts 510 clock units.
        o.frameTime = o.now + life * 2;
        o.image = Sprite.cache[sprite];
        o.pose = type;
        o.lane = s.effects;
        o.lane.insert(o, null);
        return o;
    }

    /**
     * A coloured w x h pixel frame at (x, y) fixed point that turns from the first colour to
     * the second halfway through its life of life * 10 ms.
     */
    public static void spawnGlow(GameScreen s, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int life)
    {
        LevelData o = particle(s, 19, (byte)0, x, y, 0, 0, 0, 0, 0, false);
        o.image = null;
        o.width = w << 10;
        o.height = h << 10;
        o.color = r1 << 16 | g1 << 8 | b1;
        // The extra bit keeps color2 nonzero, which draw uses to spot a glow, even when the second
        // colour is black.
        o.color2 = r2 << 16 | g2 << 8 | b2 | 0x1000000;
        // life 30 lasts 300 units in all, and the colour turns when 150 are left.
        o.shotFrame = life * 10;
        o.frameTime = o.now + life * 10;
    }

    public static void spawnAmbient(GameScreen s, int type)
    {
        // A random x across the camera range at the top of the map, drifting down 1 px a step with
        // up to nearly 1 px either way sideways, for 4000 units.
        spawnEffect(s, (byte)type, s.cameraMinX + random(s.cameraMaxX - s.cameraMinX), s.mapHeightPx << 10, 0, -1024, 1, 0, 2000);
    }

    /**
     * A base (kind 0), control point (1) or flag (2) at (x, y) fixed point.
     */
    public static LevelData spawn(GameScreen s, int kind, int x, int y)
    {
        LevelData o = new LevelData();
        // Types 20, 21 and 22 match update's cases; a flag is 20 px tall, the others 12.
        o.place((byte)(20 + kind), x >> 10, y >> 10, 16, kind == 2 ? 20 : 12, false);
        o.image = Sprite.cache[kind == 0 ? 28 : kind == 1 ? 36 : 29];
        o.lane = s.objectiveList;
        o.lane.insert(o, null);
        return o;
    }

    public static void initLevel(GameScreen s)
    {
        // The world spans the map width in fixed point, and the bounds cover the whole world.
        worldWidth = s.mapWidthPx << 10;
        boundLeft = 0;
        boundRight = worldWidth;
        mapCenter = worldWidth >> 1;
        screenEdge = 0;
    }

    /**
     * Keeps the figures for the results menu and shows the winner's text over the level.
     */
    public static void recordResults(GameScreen s)
    {
        // The winner and the time it was shown are stored on the screen.
        s.shownWinner = GameScreen.lastWinner;
        s.winnerShownTime = GameScreen.elapsedTime;
        results[0] = s.playerKills;
        results[1] = s.enemyKills;
        results[2] = GameScreen.lastWinner;
        results[3] = (int)totalScore;
    }

    public static int random(int n)
    {
        // n of 0 or less gives 0 instead of the exception nextInt would throw.
        return n <= 0 ? 0 : randomizer.nextInt(n);
    }

    public static int randomInt(int n)
    {
        return random(n);
    }

    public static int randomBelow(int n)
    {
        return random(n);
    }

    /**
     * -(n-1) .. n-1.
     */
    public static int randomSigned(int n)
    {
        // n 3: random(5) - 2, so -2 to 2.
        return random(2 * n - 1) - (n - 1);
    }

    public static int nextRandom()
    {
        return randomizer.nextInt();
    }

    public static int abs(int n)
    {
        return n < 0 ? -n : n;
    }

    /**
     * Octagonal distance: the longer side plus half the shorter.
     */
    public static int approxDist(int dx, int dy)
    {
        dx = abs(dx);
        dy = abs(dy);
        // dx 30, dy 40 gives 40 + 15 = 55 against a true length of 50.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    public static int distance(LevelData a, LevelData b)
    {
        return approxDist(a.posX - b.posX, a.posY - b.posY);
    }

    /**
     * cos and sin of degrees, scaled by 1024.
     */
    public static int cos(int degrees)
    {
        // Truncated toward zero: cos(60) is 512 and sin(30) is 511.
        return (int)(Math.cos(Math.toRadians(degrees % 360)) * 1024);
    }

    public static int sin(int degrees)
    {
        return (int)(Math.sin(Math.toRadians(degrees % 360)) * 1024);
    }

    /**
     * 256 * (length - 4 px) / length, so d * s >> 18 is the stretch beyond a 4 px rest length
     * along d, in pixels.
     */
    public static int inverseLength(int dx, int dy)
    {
        int length = approxDist(dx, dy);
        // 4096 is the 4 px rest length. Length 8192 gives 128, and 8192 × 128 >> 18 is 4 px of
        // stretch; below 4 px the result is negative.
        return length == 0 ? 0 : (length - 4096 << 8) / length;
    }

    public static byte[] bytes(DataInputStream in) throws Exception
    {
        // A short count comes first; a negative count gives null.
        int n = in.readShort();
        if (n < 0)
        {
            return null;
        }
        byte[] array = new byte[n];
        in.readFully(array);
        return array;
    }

    public static int[] ints(DataInputStream in) throws Exception
    {
        // A short count, then that many ints.
        int[] array = new int[in.readShort()];
        for (int index = 0; index < array.length; index++)
        {
            array[index] = in.readInt();
        }
        return array;
    }

    public static boolean[] flags(DataInputStream in) throws Exception
    {
        // Stored as bytes; any nonzero byte is true.
        byte[] values = bytes(in);
        boolean[] array = new boolean[values.length];
        for (int index = 0; index < array.length; index++)
        {
            array[index] = values[index] != 0;
        }
        return array;
    }

    public static byte[][] rows(DataInputStream in) throws Exception
    {
        // A short count of rows, each read by bytes, so a row may be null.
        byte[][] array = new byte[in.readShort()][];
        for (int index = 0; index < array.length; index++)
        {
            array[index] = bytes(in);
        }
        return array;
    }

    /**
     * Enemies.dat: the rule and stage tables of GameScreen, then the unit, weapon and frame
     * tables, as counted arrays in a fixed order.
     */
    public static void loadDefinitions(DataInputStream in) throws Exception
    {
        int[] times = ints(in);
        // Time limits are stored as ints and widened to long.
        GameScreen.levelTimes = new long[times.length];
        for (int index = 0; index < times.length; index++)
        {
            GameScreen.levelTimes[index] = times[index];
        }
        GameScreen.startHealth = ints(in);
        GameScreen.killLimits = ints(in);
        GameScreen.captureLimits = ints(in);
        GameScreen.speakerIds = bytes(in);
        GameScreen.partnerLooks = bytes(in);
        GameScreen.role = bytes(in);
        // Four stages, each with a tile kind table and three flag tables, in this order.
        for (int stage = 0; stage < 4; stage++)
        {
            GameScreen.tileKindTables[stage] = bytes(in);
            GameScreen.enemyTileTables[stage] = flags(in);
            GameScreen.solidTileTables[stage] = flags(in);
            GameScreen.spawnableTables[stage] = flags(in);
        }
        stageSkyColors = ints(in);
        stageOffsets = ints(in);
        groundOffsets = ints(in);
        typeFlags = bytes(in);
        sizeTable = bytes(in);
        offsetTable = bytes(in);
        // Per unit type: a count of variant rows and their bytes, then one int array of stats per
        // variant.
        byte[][][] data = new byte[in.readShort()][][];
        int[][][] stats = new int[data.length][][];
        for (int type = 0; type < data.length; type++)
        {
            data[type] = rows(in);
            stats[type] = new int[data[type].length][];
            for (int variant = 0; variant < data[type].length; variant++)
            {
                stats[type][variant] = ints(in);
            }
        }
        animFrameTable = rows(in);
        spreadTable = bytes(in);
        timingTable = ints(in);
        flagTable = flags(in);
        shotTypes = bytes(in);
        weaponIcons = bytes(in);
        condTable = new byte[in.readShort()][][];
        scoreTable = new short[condTable.length][][];
        // Per condition table: its rows, then five shorts of score per row.
        for (int table = 0; table < condTable.length; table++)
        {
            condTable[table] = rows(in);
            scoreTable[table] = new short[condTable[table].length][5];
            for (int row = 0; row < condTable[table].length; row++)
            {
                for (int column = 0; column < 5; column++)
                {
                    scoreTable[table][row][column] = in.readShort();
                }
            }
        }
        itemPriority = bytes(in);
        chaseDelays = ints(in);
        patrolTable = ints(in);
        phaseDurations = ints(in);
        phaseMinimums = ints(in);
        seqTable = rows(in);
        bounceFrames = bytes(in);
        frameHeights = bytes(in);
        turretFrameMap = bytes(in);
        unitFrameMap = bytes(in);
        burstFrames = bytes(in);
        flameLeft = bytes(in);
        flameRight = bytes(in);
        turretCells = rows(in);
        turretCellsAlt = rows(in);
        unitCells = rows(in);
        unitCellsAlt = rows(in);
        moveTable = ints(in);
        // The unit tables are set last, once the whole stream has been read.
        unitStats = stats;
        unitData = data;
    }
}
