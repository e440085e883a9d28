/*
 * Models one game actor: the keyboard-driven player, AI team units, level enemies and the boss
 * units, on top of LevelData's position and collision. Each tick update() runs grace timers and
 * the death and respawn states, gets input bits from think() (2 jump, 4 leave turret, 8 left, 16
 * right, 32 attack, 0x2000 power-up), turns them into velocity for steer(), then calls animate()
 * for the fire cycle through consumeShot() and spawnHit(). think() dispatches by role and kind to
 * buildInput(), steerToTarget(), the mode-1 deciders or updateBossScript(), most of which end in
 * steerToward(). setWeapon() loads the tables animate() reads, and the static HUD cache and
 * condFlags are shared by all units.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fields are public and read across units, for example partner.goalUnit, targetUnit.hurt and
 * screen.bossRightArm.phase, so changing what a field means affects other units as well as this
 * one.
 */
public class Unit extends LevelData {
    /**
     * Static, so one HUD cache serves the whole game; the -1 start makes the first player paint
     * count as a change unless the real value is also -1.
     */
    public static long lastHudScore = -1L;
    public static int lastHudPercent = -1;
    public static int lastHudWeapon = -1;
    public static int lastHudLives = -1;
    /**
     * Set by paintUnit when a cached HUD value changes, and cleared once the HUD strip has been
     * redrawn.
     */
    public static boolean hudDirty;
    public boolean visible = true;
    public boolean active = true;
    public boolean mirrored;
    public boolean hasTarget;
    public boolean hasOpponent;
    public boolean isLeader;
    public boolean wasChasing;
    public boolean autoWalk;
    public boolean hasTurret;
    /**
     * Recomputed by setWeapon as spreadRangeX or spreadRangeY being non-zero; while it is false,
     * animate leaves spreadX and spreadY as they are.
     */
    public boolean hasSpread = true;
    public boolean sideways;
    public boolean autoFire;
    public boolean attackHeld;
    public boolean hasFlash;
    public byte kind;
    public byte variant;
    /**
     * 0 means off; update ends mode 1 after 10000 ms and any other non-zero mode after 5000 ms,
     * counted from graceStartTime.
     */
    public byte graceMode;
    /**
     * Grace gauge from 1 to 20: update raises it by one every 30 ms during the first half of the
     * grace time and scales it down toward 0 over the second half.
     */
    public byte stamina;
    public byte pulseCount;
    public byte armStage;
    public byte pauseTicks;
    /**
     * Boss state: -1 is the entry fall, which updateBossScript handles before any kind-specific
     * logic; the arms and the kind-7 boss use their own phase numbers from 0 up.
     */
    public byte phase;
    /**
     * For the kind-7 boss a countdown checked against 0 and -1 to change phases. update() declares
     * a local with the same name, so inside update that name means the input bits.
     */
    public byte moveMode;
    public byte chaseState;
    public byte nextState;
    public byte autoWalkSlot;
    /**
     * 0 takes input from the keyboard state, 2 is a level enemy from the first constructor, 3 a
     * team AI unit and 4 a boss; think() and update() branch on it.
     */
    public byte role = 0;
    public byte weapon = 0;
    public byte baseWeapon = 0;
    public byte animState = 0;
    public byte drawOffsetX;
    public byte drawOffsetY;
    public short heading;
    public int auxValue;
    public int auxCount;
    public int auxOffset;
    public int auxIndex;
    public int turnAmount;
    public int lives;
    public int maxRange;
    public int engageRange;
    public int chaseTicks;
    public int waitTicks;
    public int targetX;
    public int targetY;
    public int targetDist;
    public int mateDist;
    public int sideFlag;
    public int patrolTicks;
    /**
     * Added to swing every 70 ms by kinds 0 and 1; it flips sign when swing reaches -3 or -8, so
     * swing moves back and forth between those values.
     */
    public int swingStep = -1;
    public int cooldown;
    public int slotIndex;
    /**
     * Positive while a jump may start. It is cleared when a jump starts and set again by update
     * once moved is true or the jump key is up on the ground; steerToward also drops its jump bit
     * while it is 0.
     */
    public int jumpReady = 1;
    public int autoWalkX;
    public int spreadRangeX;
    public int spreadRangeY;
    public int spreadX;
    public int spreadY;
    /**
     * -1 means unlimited: consumeShot never decrements it, and animate's ammo != 0 checks keep
     * passing.
     */
    public int ammo = -1;
    public int baseAmmo = -1;
    /**
     * -1 when no burst animation plays; otherwise the current burst frame, advanced by animate
     * every 100 ms.
     */
    public int burstFrame = -1;
    public int steerAmount;
    public long lastSoundTime;
    public long graceStartTime;
    public long lastDecayTime;
    public long lastPulseTime;
    public long lastAlertTime;
    public long lastHitTime;
    public long stateTime;
    public long lastMoveTime;
    public long wakeDelay;
    public long shotDelay;
    public long idleDelay;
    public long frameDelay;
    public long animStateTime;
    /**
     * Shots per fire cycle from the weapon's timing table; animate copies it into burstShotsLeft
     * whenever a cycle starts.
     */
    public long burstShots = 1L;
    public long burstShotsLeft;
    public long burstTime;
    public ListNode spawnOrigin;
    public ListNode spawnWave;
    public ListNode waypoint;
    public Unit mateUnit;
    public Unit targetUnit;
    public Unit goalUnit;
    public Unit otherGoal;
    public Unit homeGoal;
    public Unit altGoal;
    public Unit partner;
    public LevelData itemTarget;
    public LevelData controlPoint;
    public LevelData pursueTarget;
    public LevelData turret;
    /**
     * One scratch array shared by every unit: buildInput fills it and reads it within the same
     * call, so values only hold during that call. Index 0 is never written and stays false, so a
     * condition byte of 0 tests !condFlags[0] and always passes.
     */
    public static final boolean[] condFlags = new boolean[35];
    public Sprite[] frames;
    public byte[] animFrames;
    public byte[] hitFrames;
    public byte[] idleFrames;
    public byte[] activeFrames;

    /**
     * Starts or ends a grace mode. Any running power-up is ended first, and all three timers are
     * set 100 ms in the past, so update's 30 ms decay check fires on its first pass and elapsed
     * starts at 100. Mode 0 stops the grace block in update.
     */
    public void setGraceMode(byte mode) {
        screen.endPowerUp();
        graceMode = mode;
        long tickC = screen.nowMs - 100L;
        lastPulseTime = tickC;
        lastDecayTime = tickC;
        graceStartTime = tickC;
        pulseCount = 0;
        stamina = 1;
    }

    /**
     * Builds a level enemy or boss from a spawn record. kind is spawnType minus 3, so spawn types
     * 10 and up give the boss kinds 7 and up, and lower types index the per-kind tables. x and y
     * arrive in fixed point and reach place shifted down by 10 bits. The unit joins lane at once,
     * on team 1.
     */
    public Unit(ListNode origin, ListNode wave, byte spawnType, byte difficulty, int x, int y, ListNode lane) {
        super();
        role = 2;
        byte type = (byte) (spawnType - 3);
        kind = type;
        variant = difficulty;
        spawnOrigin = origin;
        spawnWave = wave;
        this.lane = lane;
        lane.insert(this, null);
        team = 1;
        if (kind >= 7) {
            // bosses
            role = 4;
            switch (kind) {
                case 7:
                    image = Sprite.cache[13];
                    super.solid = false;
                    super.grounded = true;
                    paused = false;
                    visible = true;
                    hasFlash = true;
                    turnAmount = 0;
                    steerAmount = 0;
                    stunTime = 230L;
                    frameTime = 70L;
                    sideFlag = 2;
                    // Kind 7 keeps its spawn position and becomes screen.mainUnit; its sideFlag of
                    // 2 is what updateBossScript later copies into facing.
                    place((byte) 12, x >> 10, y >> 10, 38, 41, true);
                    maxHp = 3000;
                    hp = 3000;
                    points = 1000;
                    drawOffsetX = 0;
                    drawOffsetY = 23;
                    setWeapon((byte) 18, -1);
                    moveMode = -1;
                    screen.mainUnit = this;
                    break;
                case 8:
                    image = Sprite.cache[11];
                    super.solid = false;
                    super.grounded = false;
                    paused = false;
                    visible = false;
                    hasFlash = false;
                    turnAmount = 0;
                    steerAmount = 0;
                    stunTime = 230L;
                    frameTime = 170L;
                    // The body ignores the spawn point after place: it is moved to the map center,
                    // with its top at (mapHeightPx - 94) << 10 minus its height, since the shift
                    // binds looser than the subtraction. mapHeightPx 240 gives 146 << 10 = 149504.
                    place((byte) 12, x >> 10, y >> 10, 29, 30, true);
                    super.posX = LevelData.mapCenter - width;
                    super.posY = (screen.mapHeightPx - 94 << 10) - height;
                    points = 500;
                    maxHp = 5000;
                    hp = 5000;
                    moveMode = -1;
                    // spawnX and spawnY are stored before initBoss, and think orbits the body
                    // around this point on every later tick.
                    screen.bossBody = this;
                    screen.spawnX = super.posX;
                    screen.spawnY = super.posY;
                    screen.initBoss();
                    setWeapon((byte) 6, -1);
                    drawOffsetX = -6;
                    drawOffsetY = 56;
                    break;
                case 9:
                    image = Sprite.cache[9];
                    super.solid = false;
                    super.grounded = false;
                    paused = false;
                    visible = true;
                    hasFlash = true;
                    turnAmount = 0;
                    steerAmount = 0;
                    place((byte) 12, x >> 10, y >> 10, 24, 26, true);
                    super.posX = LevelData.mapCenter - width;
                    super.posY = (screen.mapHeightPx - 94 << 10) - height;
                    points = 150;
                    // With -1 for both hp and maxHp, paintUnit's hp * 255 / maxHp evaluates to 255
                    // for an arm.
                    maxHp = -1;
                    hp = -1;
                    moveMode = -1;
                    drawOffsetX = -12;
                    drawOffsetY = 13;
                    setWeapon((byte) 16, -1);
                    // Random start index into patrolTable, which phase 0 of the arm script steps
                    // through to time its wander moves.
                    patrolTicks = randomInt(patrolTable.length);
                    break;
                default:
                    break;
            }
            return;
        }

        // Only typeFlags values 2 and 3 make the shifted value equal 1; for example 6 >> 1 is 3,
        // which leaves grounded false.
        super.grounded = typeFlags[type] >> 1 == 1;
        animating = true;
        // Sizes from sizeTable are whole pixels, as place takes them, and the collision box is
        // made 3 px narrower than the table width.
        place((byte) 5, x >> 10, y >> 10, sizeTable[type * 2] - 3, sizeTable[type * 2 + 1], false);
        super.solid = false;
        drawOffsetX = offsetTable[type * 2];
        drawOffsetY = offsetTable[type * 2 + 1];
        // unitData per kind and variant holds the weapon id, walk speed, jump speed, mirrored flag
        // and behaviour table id read by buildInput; the speeds here and the ranges below are
        // shifted into fixed point.
        steerAmount = unitData[type][variant][1] << 10;
        turnAmount = unitData[type][variant][2] << 10;
        mirrored = unitData[type][variant][3] == 1;
        // unitStats holds the target-scan range, engage range, chase and wait times in ms (think
        // compares them with clock differences), and hp.
        maxRange = unitStats[type][variant][0] << 10;
        engageRange = unitStats[type][variant][1] << 10;
        chaseTicks = unitStats[type][variant][2];
        waitTicks = unitStats[type][variant][3];
        hp = maxHp = unitStats[type][variant][4];
        setWeapon(unitData[type][variant][0], -1);
        // speedX starts at 1 or -1, pointing toward the player's side; it stays 0 when there is no
        // player yet.
        if (screen.player != null) {
            if (super.posX < screen.player.posX) {
                speedX = 1;
            } else {
                speedX = -1;
            }
        }
        switch (kind) {
            case 0:
            case 1:
                points = 200;
                setAnimation((byte) 8);
                visible = false;
                stunTime = 250L;
                image = Sprite.cache[kind == 1 ? 33 : 32];
                pose = 2;
                swing = -3;
                hasFlash = false;
                sideways = false;
                // For kinds 0 and 1, think uses turnAmount as the ms between frame steps, so it is
                // rescaled: a table value of 5 becomes 5120, then 5120 * 20 >> 10 = 100 ms.
                turnAmount = turnAmount * 20 >> 10;
                break;
            case 2:
                super.solid = true;
                image = Sprite.cache[61];
                setAnimation((byte) 9);
                frameSeq = seqTable[0];
                frameIndex = 0;
                frameTime = 70L;
                break;
            case 3:
                super.solid = true;
                image = Sprite.cache[58];
                setAnimation((byte) 10);
                frameSeq = seqTable[0];
                frameIndex = 0;
                frameTime = 70L;
                break;
            case 4:
                super.solid = true;
                setAnimation((byte) 19);
                visible = false;
                stunTime = 150L;
                image = Sprite.cache[76];
                // chaseState 2 is the idle state of the kind-4 state machine in think.
                chaseState = 2;
                frameTime = 80L;
                break;
            case 5:
                paused = false;
                ghostly = true;
                image = Sprite.cache[87];
                stunTime = 150L;
                // Raised by 2048, which is 2 px in the fixed-point scale.
                super.posY -= 2048;
                visible = false;
                break;
            case 6:
                points = 200;
                paused = false;
                ghostly = true;
                visible = false;
                stunTime = 250L;
                image = Sprite.cache[77];
                hasFlash = false;
                sideways = false;
                turnAmount = 0;
                steerAmount = 0;
                stunTime = 230L;
                frameTime = 70L;
                break;
            default:
                break;
        }
    }

    /**
     * Builds a team AI unit (role 3). mirror puts it on team 0 in allyUnits, otherwise on team 1
     * in enemyUnits. maxRange is Integer.MAX_VALUE so think's opponent scan accepts any distance.
     */
    public Unit(int x, int y, byte type, boolean mirror) {
        super();
        role = 3;
        if (mirror) {
            team = 0;
            spawn((byte) 1, x, y, screen.allyUnits, type);
        } else {
            team = 1;
            spawn((byte) 1, x, y, screen.enemyUnits, type);
        }
        maxRange = Integer.MAX_VALUE;
        active = true;
    }

    /**
     * Builds a team-0 unit with the given role and lane, placing it through spawn.
     */
    public Unit(byte newRole, int x, int y, ListNode lane, byte type) {
        super();
        role = newRole;
        team = 0;
        spawn((byte) 1, x, y, lane, type);
    }

    // Evaluates the behaviour table; result bits: 2 jump, 8 left, 16 right, 32 attack
    public int buildInput() {
        // Each matching behaviour row adds to four score columns. condFlags are first filled from
        // this unit, its platform span, its target and its nearest mate; then each row of
        // condTable[tableId] is tested and, when it matches, its scoreTable row adds to left,
        // right, stay and jump.
        int leftScore = 0;
        int rightScore = 0;
        int stayScore = 0;
        int jumpScore = 0;
        updateTile();
        // cell spans tile columns x to x + counter - 1. Columns divide fixed-point x by 16384, 16
        // px per tile: posX 81920 with halfWidth 11776 gives centerColumn 93696 / 16384 = 5.
        int spanLeft = cell.x;
        int spanRight = spanLeft + cell.counter - 1;
        int centerColumn = (super.posX + halfWidth) / 16384;
        int rightColumn = (super.posX + width) / 16384;
        int leftColumn = super.posX / 16384;
        int tileY = super.posY / 16384;
        // Cell number 0 has no span of its own, so the span comes from the per-column sector
        // tables instead, clamped at column 0.
        if (cell.number == 0) {
            spanLeft = screen.sectorLeft[leftColumn] + 1;
            spanRight = screen.sectorRight[leftColumn];
            if (spanLeft < 0) {
                spanLeft = 0;
            }
        }
        condFlags[1] = speedX < 0;
        condFlags[2] = speedX > 0;
        condFlags[3] = speedX == 0;
        condFlags[4] = hasCover;
        condFlags[5] = LevelData.abs(centerColumn - spanLeft) < 1;
        condFlags[6] = LevelData.abs(rightColumn - spanRight) < 1;
        condFlags[7] = centerColumn == spanLeft;
        condFlags[8] = rightColumn == spanRight;
        condFlags[9] = hp < 30;
        condFlags[10] = super.hurt;
        condFlags[11] = cell.number == 0;
        condFlags[12] = hasTarget;
        condFlags[13] = hasOpponent;
        // Flags 14 to 27 describe the target from think's scan; targetX, targetY and targetDist
        // are that scan's copies, and flags 25 and 26 compare targetDist with engageRange and with
        // half of it.
        if (hasOpponent) {
            Unit tu = targetUnit;
            int tx = targetX;
            int ty = targetY;
            int td = targetDist;
            condFlags[14] = tu.hp < 30;
            condFlags[15] = tu.posX < 0;
            condFlags[16] = tu.posX > 0;
            condFlags[17] = tu.animState == 2;
            condFlags[18] = tu.hasCover;
            condFlags[19] = tu.hurt;
            condFlags[20] = tx <= super.posX;
            condFlags[21] = tx >= super.posX;
            condFlags[22] = ty > super.posY;
            condFlags[23] = ty < super.posY;
            condFlags[24] = tu.cell.number == cell.number;
            condFlags[25] = td < engageRange;
            condFlags[26] = td < engageRange / 2;
            condFlags[27] = tu.cell.number == 0;
        } else {
            // The array is shared, so without this reset the previous unit's target flags would
            // leak into this unit's rules.
            for (int i = 14; i <= 27; i++) {
                condFlags[i] = false;
            }
        }
        // Facing 2 points toward smaller x and 5 toward larger x throughout this class, as
        // steerToTarget sets them from targetX.
        condFlags[28] = facing == 2;
        condFlags[29] = facing == 5;
        int leftMargin = 0;
        int rightMargin = 0;
        // Facing left toward a target on the left makes flag 30 (past cameraMaxX) trigger 20000
        // earlier; facing right toward a target on the right widens flag 31 (before cameraMinX) by
        // the same amount.
        if (condFlags[28] && condFlags[20]) {
            leftMargin = 20000;
        } else if (condFlags[29] && condFlags[21]) {
            rightMargin = 20000;
        }
        condFlags[30] = super.posX > screen.cameraMaxX - leftMargin;
        condFlags[31] = super.posX + width < screen.cameraMinX + rightMargin;
        condFlags[32] = false;
        // Flag 32 is only computed on the ground: it reads the tile at the left column, or, when
        // that is empty or not solid, the next column in the facing direction, and tests its
        // tileKinds value against 4 to 6 when facing left and 1 to 3 otherwise.
        if (moved) {
            byte tileId = screen.tileMap[leftColumn][tileY];
            if (tileId == -1 || !screen.solidTiles[tileId]) {
                int nextColumn = leftColumn + (condFlags[28] ? -1 : 1);
                if (nextColumn < 0) {
                    nextColumn = 0;
                }
                tileId = screen.tileMap[nextColumn][tileY];
            }
            if (tileId != -1 && screen.solidTiles[tileId]) {
                if (condFlags[28]) {
                    byte tileKind = screen.tileKinds[tileId];
                    condFlags[32] = tileKind >= 4 && tileKind <= 6;
                } else {
                    byte tileKind = screen.tileKinds[tileId];
                    condFlags[32] = tileKind >= 1 && tileKind <= 3;
                }
            }
        }
        condFlags[34] = false;
        condFlags[33] = false;
        // Flags 33 and 34 need a mate within halfWidth facing the same way: 33 when the mate is
        // ahead in the facing direction, 34 when it is behind. Facing left at posX 50000 with the
        // mate at 48000 sets 33.
        if (mateUnit != null && mateDist <= halfWidth && mateUnit.facing == facing) {
            if (facing == 2) {
                if (super.posX > mateUnit.posX) {
                    condFlags[33] = true;
                } else {
                    condFlags[34] = true;
                }
            } else if (super.posX < mateUnit.posX) {
                condFlags[33] = true;
            } else {
                condFlags[34] = true;
            }
        }
        byte tableId = unitData[kind][variant][4];
        byte[][] conds = condTable[tableId];
        short[][] scores = scoreTable[tableId];
        int length = conds.length;
        // A row matches when each signed entry holds: a positive entry needs that flag true, a
        // negative one needs it false, and a null row always matches. Row {1, -9} matches a unit
        // moving left whose hp is not below 30.
        for (int k = 0; k < length; k++) {
            boolean ok = true;
            if (conds[k] != null) {
                int condCount = conds[k].length;
                for (int j = 0; j < condCount && ok; j++) {
                    byte cond = conds[k][j];
                    if (cond > 0) {
                        ok &= condFlags[cond];
                    } else {
                        ok &= !condFlags[-cond];
                    }
                }
            }
            if (ok) {
                leftScore += scores[k][0];
                rightScore += scores[k][1];
                stayScore += scores[k][2];
                jumpScore += scores[k][3];
                // Column 4 equal to 1 drops the target; clearing condFlags[12] here also changes
                // how later rows testing flag 12 match in this same pass.
                if (scores[k][4] == 1) {
                    condFlags[12] = false;
                    hasTarget = false;
                }
            }
        }
        // Attack follows hasTarget after the rules ran. Right needs rightScore above both left and
        // stay; otherwise left needs leftScore above stay, so ties go left: left 5, right 5, stay
        // 3 gives 8, while left 2, right 2, stay 3 gives no move.
        int result = hasTarget ? 32 : 0;
        if (jumpScore > 0) {
            result |= 2;
        }
        if (leftScore < rightScore) {
            if (rightScore > stayScore) {
                result |= 16;
            }
        } else if (leftScore > stayScore) {
            result |= 8;
        }
        return result;
    }

    /**
     * With a null argument, the alt goal is chosen unless the partner already holds it, and the
     * home goal is used otherwise. otherGoal is always set to whichever of home or alt is not the
     * goal.
     */
    public void setGoal(Unit obj) {
        Unit partnerGoal = null;
        if (partner != null) {
            partnerGoal = partner.goalUnit;
        }
        if (obj == null) {
            // A null request falls back to homeGoal when altGoal is null or held by the partner,
            // so two partners asking with null end up on different goals.
            if (partnerGoal != altGoal && altGoal != null) {
                goalUnit = altGoal;
            } else {
                goalUnit = homeGoal;
            }
        } else {
            goalUnit = obj;
        }
        // An explicit goal that is neither home nor alt leaves otherGoal as homeGoal.
        if (goalUnit == homeGoal) {
            otherGoal = altGoal;
        } else {
            otherGoal = homeGoal;
        }
    }

    /**
     * Returns the nearest unit in the opposing list on the same platform cell and within 133120
     * (130 px), or null. targetDist is left at that distance, or Integer.MAX_VALUE when none
     * qualifies. The opposing list is enemyUnits when this unit's lane is allyUnits, and allyUnits
     * for any other lane.
     */
    public LevelData findNearestEnemy() {
        Unit nearest = null;
        updateTile();
        int region = cell.number;
        ListNode entry = (lane == screen.allyUnits ? screen.enemyUnits : screen.allyUnits).next;
        targetDist = Integer.MAX_VALUE;
        while (entry != null) {
            // Entries are cast to Unit and their cell is read, so each unit in the opposing list
            // needs a non-null cell here.
            LevelData other = (Unit) entry.data;
            entry = entry.next;
            if (other.cell.number == region) {
                int dist = approxDist(other.posX - super.posX, other.posY - super.posY);
                if (dist < targetDist && dist <= 133120) {
                    targetDist = dist;
                    nearest = (Unit) other;
                }
            }
        }
        return nearest;
    }

    /**
     * Items with hp -2 are skipped. Priorities of 5 or more are special, and a unit in grace mode
     * 5000 skips them unless its partner is also in that mode. Lower priorities are remapped
     * through itemPriority. When the partner's priority is below this unit's current best, items
     * ranked above the partner are skipped. A result whose cell is null is reported as no item.
     */
    public LevelData findNearestItem() {
        ListNode entry = screen.items.next;
        LevelData best = null;
        int bestDist = Integer.MAX_VALUE;
        // bestPriority starts at this unit's weapon, so the partner filter applies from the first
        // item: own weapon 4 and partner weapon 2 skip an item mapped to priority 3 but take one
        // mapped to 1.
        byte bestPriority = this.weapon;
        // graceMode is a byte, so it can never equal 5000. superItem and partnerSuper are therefore
        // only true through their initial values.
        boolean superItem = graceMode == 5000;
        byte partnerPriority = 15;
        boolean partnerSuper = true;
        if (partner != null) {
            partnerPriority = partner.weapon;
            partnerSuper = partner.graceMode == 5000;
        }
        while (entry != null) {
            LevelData item = (LevelData) entry.data;
            entry = entry.next;
            int dist = approxDist(item.posX - super.posX, item.posY - super.posY);
            byte priority = item.pose;
            // The distance test comes first, so each accepted item is nearer than the one before
            // and the result is the nearest item that passes the filters.
            if (item.hp != -2 && dist < bestDist) {
                if (priority >= 5) {
                    if (superItem && !partnerSuper) {
                        continue;
                    }
                } else {
                    priority = itemPriority[priority];
                    if (partnerPriority < bestPriority && priority > partnerPriority) {
                        continue;
                    }
                }
                bestDist = dist;
                best = item;
                bestPriority = priority;
            }
        }
        return best != null && best.cell != null ? best : null;
    }

    /**
     * Capture-flag AI returning input bits. In order it follows the carrier in ownCarrier, chases
     * the other carrier unless the partner is nearer to it, applies the leader rules when either
     * goal unit is a leader, defends or escorts when its own team has the leader, and otherwise
     * runs for the enemy base or an item; the remaining cases fall back to decideChase.
     */
    public int decideCaptureFlag(boolean canAttack) {
        updateTile();
        LevelData item = findNearestItem();
        if (item != null) {
            item.updateTile();
        }
        Unit enemy = (Unit) findNearestEnemy();
        int enemyDist = Integer.MAX_VALUE;
        if (enemy != null) {
            enemyDist = distance(this, enemy);
            enemy.updateTile();
        }
        // enemy.cell is read only after enemyDist < 133120, which cannot hold for a null enemy
        // because enemyDist then stays Integer.MAX_VALUE. The enemy counts when on the same cell
        // and either not on the ground (moved false) or at a posY no greater than this unit's.
        boolean inRange = (enemyDist < 133120 && cell.number == enemy.cell.number
                && (!enemy.moved || super.posY >= enemy.posY)) & canAttack;
        boolean facingEnemy = false;
        if (inRange) {
            boolean enemyRight = super.posX < enemy.posX;
            // Needs facing 5 with the enemy at larger x, or facing 2 with it at equal or smaller
            // x.
            facingEnemy = enemyRight && facing == 5 || !enemyRight && facing == 2;
        }
        if (attackHeld && !autoFire) {
            facingEnemy = false;
        }
        // Attacks are suppressed while an attack is held, unless the weapon is one marked as
        // firing automatically.
        int fire = facingEnemy && (!attackHeld || autoFire) ? 32 : 0;
        // Below a quarter of maxHp: with maxHp 500 that is hp 124 or less, since 500 / 4 is 125.
        boolean lowHp = hp < maxHp / 4;
        boolean teamHasLeader = isLeader || partner != null && partner.isLeader;
        // homeGoal is read without a null check, so it has to be set before this call.
        boolean enemyHasLeader = homeGoal.isLeader || altGoal != null && altGoal.isLeader;
        // For team 0 the followed carrier is screen.enemyFlagCarrier and ownBase is allyBase; team
        // 1 reads the opposite fields.
        LevelData ownCarrier = team == 0 ? screen.enemyFlagCarrier : screen.allyFlagCarrier;
        boolean hasOwnCarrier = ownCarrier != null;
        LevelData ownBase = team == 0 ? screen.allyBase : screen.enemyBase;
        LevelData enemyBase = team == 0 ? screen.enemyBase : screen.allyBase;
        if (hasOwnCarrier) {
            return steerToward(ownCarrier, false) | fire;
        }
        LevelData enemyCarrier = team == 0 ? screen.allyFlagCarrier : screen.enemyFlagCarrier;
        // The enemy carrier is chased only when there is no partner or this unit is closer to it
        // than the partner is.
        if (enemyCarrier != null && (partner == null || distance(this, enemyCarrier) < distance(partner, enemyCarrier))) {
            return steerToward(enemyCarrier, false) | fire;
        }
        if (enemyHasLeader) {
            Unit enemyLeader = homeGoal.isLeader ? homeGoal : altGoal;
            if (isLeader) {
                // An in-range, healthy leader holds position, returning only fire plus jump when
                // hurt, and turns to the enemy: dx below 2000 faces 5, above 2000 faces 2, and
                // exactly 2000 keeps the old facing. dx -30000 faces 5.
                if (inRange && !lowHp) {
                    int dx = super.posX - enemy.posX;
                    if (super.hurt) {
                        fire |= 2;
                    }
                    if (dx < 2000) {
                        facing = 5;
                    } else if (dx > 2000) {
                        facing = 2;
                    }
                    return fire;
                }
                // Otherwise it picks up an item nearer than the enemy leader, or closes on that
                // leader with keepDistance, which stops it short of the leader.
                if (item != null && distance(this, item) < distance(this, enemyLeader)) {
                    return steerToward(item, false) | fire;
                }
                return steerToward(enemyLeader, true) | fire;
            }
            // This only holds when partner is null. The second clause is then always true.
            if (partner == null && (partner == null || distance(this, enemyLeader) >= distance(partner, enemyLeader))) {
                return steerToward(enemyBase, false) | fire;
            }
            return steerToward(enemyLeader, true) | fire;
        }
        // When its own team has the leader, the leader fights only an enemy with a lower weapon
        // id, returning plain 32 without the facing test, and otherwise heads to ownBase; a
        // non-leader goes to a hurt partner or falls back to decideChase.
        if (teamHasLeader) {
            if (isLeader) {
                if (super.hurt) {
                    fire |= 2;
                }
                if (inRange && weapon > enemy.weapon && !lowHp) {
                    int dx = super.posX - enemy.posX;
                    if (dx < 2000) {
                        facing = 5;
                    } else if (dx > 2000) {
                        facing = 2;
                    }
                    return 32;
                }
                return steerToward(ownBase, false) | fire;
            }
            if (partner != null && partner.hurt) {
                return steerToward(partner, true) | fire;
            }
            return decideChase(canAttack);
        }
        // With no leader anywhere, the unit nearer to the enemy base than its partner (or one
        // without a partner) goes for an item nearer than the base first; then, unless hp is low,
        // it fights an in-range enemy with a lower weapon id or runs to the base.
        if (partner == null || distance(this, enemyBase) < distance(partner, enemyBase)) {
            if (item != null && distance(this, item) < distance(this, enemyBase)) {
                if (super.hurt) {
                    fire |= 2;
                }
                return steerToward(item, false) | fire;
            }
            if (!lowHp) {
                if (super.hurt) {
                    fire |= 2;
                }
                if (inRange && weapon > enemy.weapon) {
                    int dx = super.posX - enemy.posX;
                    if (dx < 2000) {
                        facing = 5;
                    } else if (dx > 2000) {
                        facing = 2;
                    }
                    return 32;
                }
                return steerToward(enemyBase, false) | fire;
            }
        }
        return decideChase(canAttack);
    }

    /**
     * Control-point AI returning input bits. After each full decision against a point not owned by
     * its team it sets pauseTicks to 15, and the next 15 calls only repeat steering toward
     * pursueTarget with the fire bits saved in sideFlag, without rescanning items, enemies or
     * points.
     */
    public int decideControlPoint(boolean canAttack) {
        if (pauseTicks != 0) {
            pauseTicks--;
            return steerToward(pursueTarget, false) | sideFlag;
        }
        updateTile();
        LevelData item = findNearestItem();
        int itemDist = Integer.MAX_VALUE;
        if (item != null) {
            item.updateTile();
            itemDist = distance(this, item);
        }
        Unit enemy = (Unit) findNearestEnemy();
        int enemyDist = Integer.MAX_VALUE;
        if (enemy != null) {
            enemyDist = distance(this, enemy);
            enemy.updateTile();
        }
        boolean inRange = (enemyDist < 133120 && cell.number == enemy.cell.number
                && (!enemy.moved || super.posY >= enemy.posY)) & canAttack;
        boolean facingEnemy = false;
        if (inRange) {
            boolean enemyRight = super.posX < enemy.posX;
            facingEnemy = enemyRight && facing == 5 || !enemyRight && facing == 2;
        }
        if (attackHeld && !autoFire) {
            facingEnemy = false;
        }
        // Here fire is just the facing test; that test was already cleared above while an attack
        // is held on a non-automatic weapon.
        int fire = facingEnemy ? 32 : 0;
        boolean lowHp = hp < maxHp / 4;
        int bestDist = Integer.MAX_VALUE;
        // The search starts from the previous point. Control points owned by another team are
        // preferred, and the closest one not already held by the partner wins. The partner's point
        // is also taken when the partner is below a quarter of its hp.
        LevelData point = this.controlPoint;
        for (int i = 0; i < screen.pointObjects.length; i++) {
            LevelData candidate = screen.pointObjects[i];
            int dist = distance(this, candidate);
            boolean better = false;
            if (point == null) {
                point = candidate;
                bestDist = dist;
            }
            // pointOwners is indexed like pointObjects. Only points not owned by this team can win
            // as better, but with no previous point the first candidate becomes the baseline even
            // when the team owns it.
            if (screen.pointOwners[i] != team) {
                if (partner != null) {
                    if (partner.controlPoint != candidate && dist < bestDist) {
                        better = true;
                    }
                    if (partner.controlPoint == candidate && partner.hp < partner.maxHp / 4) {
                        better = true;
                    }
                } else if (dist < bestDist) {
                    better = true;
                }
            }
            if (better) {
                point = candidate;
                bestDist = dist;
            }
        }
        this.controlPoint = point;
        // This assumes controlPoint is non-null here, which needs pointObjects to be non-empty or a
        // previous point to be set.
        byte pointIndex = this.controlPoint.pointIndex;
        int pointDist = distance(this, this.controlPoint);
        // A point the team already owns, or hp below a quarter, hands the decision to decideChase.
        if (screen.pointOwners[pointIndex] != team && !lowHp) {
            if (inRange) {
                int dx = super.posX - enemy.posX;
                if (dx < 2000) {
                    facing = 5;
                } else if (dx > 2000) {
                    facing = 2;
                }
            }
            // sideFlag keeps these fire bits for the paused calls at the top of this method.
            sideFlag = fire;
            pauseTicks = 15;
            // A unit with weapon 0 goes for an item when one is nearer than the point, and
            // otherwise straight for the point.
            if (weapon == 0) {
                if (item != null && itemDist < pointDist) {
                    pursueTarget = item;
                    return steerToward(item, false) | fire;
                }
                pursueTarget = this.controlPoint;
                return steerToward(this.controlPoint, false) | fire;
            }
            // A unit with a non-zero weapon goes for the enemy when that enemy is guarding its own
            // point and is at least 20000 closer than the point is.
            if (enemy != null && pointDist > distance(this, enemy) + 20000 && distance(enemy, enemy.controlPoint) < 40000) {
                pursueTarget = enemy;
                // The attack bit here follows inRange alone, without the facing test used for
                // fire.
                return steerToward(enemy, true) | (inRange ? 32 : 0);
            }
            int result = steerToward(this.controlPoint, false) | (inRange ? 32 : 0);
            pursueTarget = this.controlPoint;
            return result;
        }
        return decideChase(canAttack);
    }

    /**
     * Goal-chasing AI for game type 0 and the fallback of the other deciders: it fights goalUnit
     * in range, may switch to otherGoal, fetches items when low on hp, and otherwise wanders
     * between random waypoints. goalUnit has to be set before the call, since its distance is
     * taken at once.
     */
    public int decideChase(boolean canAttack) {
        LevelData item = findNearestItem();
        LevelData partnerItem = null;
        Unit partnerGoal = null;
        if (partner != null) {
            partnerGoal = partner.goalUnit;
            partnerItem = partner.itemTarget;
        }
        int goalDist = distance(this, goalUnit);
        int otherDist = Integer.MAX_VALUE;
        if (otherGoal != null) {
            otherDist = distance(this, otherGoal);
        }
        // The same in-range test as the other deciders, against goalUnit, whose cell is read only
        // after the distance check passes.
        boolean inRange = (goalDist < 133120 && cell.number == goalUnit.cell.number
                && (!goalUnit.moved || super.posY >= goalUnit.posY)) & canAttack;
        if (inRange) {
            // A goal in grace mode 2 cannot be engaged. A unit in grace mode 2 with a non-zero
            // weapon always engages when in range.
            if (goalUnit.graceMode == 2) {
                inRange = false;
            }
            if (graceMode == 2 && weapon > 0) {
                inRange = true;
            }
        }
        boolean lowHp = hp < maxHp / 4;
        // In range but under a quarter hp, it heads for the nearest item unless the partner
        // already targets that same item, and remembers it in itemTarget.
        if (inRange && lowHp && item != null && item != partnerItem) {
            itemTarget = item;
            return steerToward(item, false);
        }
        if (!inRange) {
            // Out of range, setGoal(otherGoal) swaps the pair when otherGoal is within 512000 (500
            // px), or when the partner chases the same goal and otherGoal is nearer. Goal at
            // 600000 with otherGoal at 300000 switches; a null otherGoal keeps otherDist at
            // Integer.MAX_VALUE and never switches.
            if (otherDist < 512000) {
                setGoal(otherGoal);
            } else if (partnerGoal == goalUnit && otherDist < goalDist) {
                setGoal(otherGoal);
            }
        } else if (inRange) {
            // The first in-range call of a chase records lastAlertTime; the unit then faces the
            // goal and attacks, unless an attack is held on a non-automatic weapon.
            if (goalDist < 133120) {
                if (!wasChasing) {
                    wasChasing = true;
                    lastAlertTime = now;
                }
                if (super.posX < goalUnit.posX) {
                    facing = 5;
                } else {
                    facing = 2;
                }
                if (attackHeld && !autoFire) {
                    return 0;
                }
                return 32;
            }
            if (goalDist > 5120) {
                return steerToward(goalUnit, true);
            }
        }
        // A new waypoint is drawn when there is none or the current one is within 13000. The
        // do-while takes at least one entry, and with steps s above 0 it stops on entry number s,
        // so steps 3 picks the third waypoint.
        if (waypoint == null || approxDist(super.posX - waypoint.x, super.posY - waypoint.y) < 13000) {
            int count = screen.waypoints.number;
            if (count > 0) {
                int steps = randomInt(count);
                ListNode entry = screen.waypoints.next;
                do {
                    steps--;
                    waypoint = (ListNode) entry.data;
                    entry = entry.next;
                } while (steps > 0);
            }
        }
        // Between 5 and 10 s after the last alert it heads for its remembered itemTarget, if any;
        // past 10 s it resets the alert time and charges goalUnit.
        if (now - lastAlertTime > 5000L) {
            if (now - lastAlertTime > 10000L) {
                lastAlertTime = now;
                return steerToward(goalUnit, true);
            }
            if (itemTarget != null) {
                return steerToward(itemTarget, false);
            }
        }
        // A throwaway LevelData carries the waypoint's position and platform so steerToward can
        // treat it like any target; waypoint has to be non-null by this point.
        LevelData marker = new LevelData();
        marker.posX = waypoint.x;
        marker.posY = waypoint.y;
        marker.cell = screen.platformAt(marker.posX, marker.posY);
        return steerToward(marker, false);
    }

    /**
     * The result uses the same bits as the input: 8 left, 16 right, 2 jump. The jump bit is only
     * allowed while jumpReady is positive.
     */
    public int steerToward(LevelData target, boolean keepDistance) {
        // On the same platform cell it walks toward a window around the target's center; on
        // another cell it follows screen.routeTable, whose entry names an exit platform and a
        // movement code. Both tiles are refreshed first, and apart from that only positions and
        // cells are read.
        updateTile();
        target.updateTile();
        boolean left = false;
        boolean right = false;
        boolean jump = false;
        int region = cell.number;
        int targetRegion = target.cell.number;
        int firstTile = cell.x;
        int lastTile = firstTile + cell.counter - 1;
        int centerTile = (super.posX + halfWidth) / 16384;
        if (region == targetRegion) {
            // The window is 5120 (5 px) either side of the target's center, 20480 wider on each
            // side with keepDistance, and it is compared with this unit's left edge. Target center
            // 100000 gives 94880 to 105120, or 74400 to 125600 with keepDistance.
            int minX = target.posX + target.halfWidth - 5120;
            int maxX = target.posX + target.halfWidth + 5120;
            if (keepDistance) {
                minX -= 20480;
                maxX += 20480;
            }
            if (super.posX < minX) {
                right = true;
            } else if (super.posX > maxX) {
                left = true;
            } else if (keepDistance && super.posX > minX + 5120 && super.posX < maxX - 5120) {
                right = false;
                left = false;
                if (super.posX - minX + 5120 > maxX - 5120 - super.posX) {
                    right = true;
                } else {
                    left = true;
                }
            }
            // A jump is asked for at the platform's first tile, or at its last tile while the
            // target is not on the ground, and in both cases only when the target's speedY is
            // positive.
            if ((centerTile == firstTile || centerTile == lastTile && !target.moved) && target.speedY > 0) {
                jump = true;
            }
        } else {
            // route[0] is the exit platform index and route[1] the movement code. Exit 0 walks
            // toward the nearer end of the unit's own platform, going left when the center is
            // equally far from both.
            byte[] route = screen.routeTable[region][targetRegion];
            byte exit = route[0];
            int exitStart = screen.platformArr[exit].x;
            int exitEnd = exitStart + screen.platformArr[exit].counter - 1;
            if (exit == 0) {
                if (centerTile - firstTile > lastTile - centerTile) {
                    right = true;
                } else {
                    left = true;
                }
            } else {
                // Codes 0 and 1 walk until the center tile reaches the exit's first or last
                // column; codes 2 and 3 walk left or right and jump at the own platform's first or
                // last tile.
                switch (route[1]) {
                    case 0:
                        if (centerTile > exitStart) {
                            left = true;
                            break;
                        }
                        right = true;
                        break;
                    case 1:
                        if (centerTile < exitEnd) {
                            right = true;
                            break;
                        }
                        left = true;
                        break;
                    case 2:
                        if (centerTile == firstTile) {
                            jump = true;
                        }
                        left = true;
                        break;
                    case 3:
                        if (centerTile == lastTile) {
                            jump = true;
                        }
                        right = true;
                        break;
                    // Code 4 walks toward the exit's span from outside it and jumps strictly
                    // inside it; on cell 0 it jumps only when the exit row's y minus posY is at
                    // most 40960 (40 px), else keeps walking in its facing direction. It also
                    // jumps when one more steerAmount step would carry its center past its own
                    // platform's edge.
                    case 4:
                        if (centerTile > exitStart) {
                            if (centerTile < exitEnd) {
                                if (region == 0) {
                                    if (screen.platformArr[exit].y * 16384 - super.posY <= 40960) {
                                        jump = true;
                                    } else if (facing == 2) {
                                        left = true;
                                    } else {
                                        right = true;
                                    }
                                } else {
                                    jump = true;
                                }
                            } else {
                                left = true;
                            }
                        } else {
                            right = true;
                        }
                        if (left) {
                            if (super.posX + halfWidth - steerAmount <= firstTile * 16384) {
                                jump = true;
                            }
                            break;
                        }
                        if (right && super.posX + halfWidth + steerAmount >= lastTile * 16384) {
                            jump = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        int result = 0;
        if (left) {
            result |= 8;
        }
        if (right) {
            result |= 16;
        }
        if (jump && jumpReady > 0) {
            result |= 2;
        }
        return result;
    }

    /**
     * The unit guards while the player is in its region, within sightRange and not hurt. It
     * fires at a target above or level with it, fires and jumps at one below, and otherwise falls
     * back to the nearest guard point on its own row within maxRange. Outside those conditions it
     * walks toward the player.
     */
    public int steerToTarget() {
        updateTile();
        LevelData player = screen.player;
        if (player != null && player.cell != null && screen.routeTable != null) {
            // fire is cleared while an attack is held on a non-automatic weapon, so such a weapon
            // fires again only after a call without the attack bit lets animate release
            // attackHeld.
            int fire = hasTarget ? 32 : 0;
            if (attackHeld && !autoFire) {
                fire = 0;
            }
            if (player.cell.number == cell.number && distance(this, player) <= sightRange && !player.hurt) {
                if (hasTarget) {
                    if (targetX < super.posX) {
                        facing = 2;
                    } else {
                        facing = 5;
                    }
                    if (targetY <= super.posY) {
                        return fire;
                    }
                    // When the target is below, the jump bit is only added if the target unit is
                    // not paused or this unit is hurt.
                    if (!targetUnit.paused || super.hurt) {
                        return 2 | fire;
                    }
                }
                ListNode entry = screen.guardPoints.next;
                LevelData nearest = null;
                int bestDist = Integer.MAX_VALUE;
                while (entry != null) {
                    LevelData point = (LevelData) entry.data;
                    entry = entry.next;
                    // Guard points get their cell lazily on first use; a point that still has none
                    // is skipped.
                    if (point.cell == null) {
                        point.updateTile();
                    }
                    if (point.cell != null && point.cell.number == cell.number) {
                        int dist = approxDist(point.posX - super.posX, point.posY - super.posY);
                        if (dist < bestDist && dist <= maxRange) {
                            bestDist = dist;
                            nearest = point;
                        }
                    }
                }
                // The guard point must sit at exactly the same posY; otherwise, or with none
                // found, the call returns 0 and the unit stands. Below engageRange it fires in
                // place, farther away it approaches with keepDistance while firing.
                if (nearest != null && nearest.posY == super.posY) {
                    if (bestDist < engageRange) {
                        if (nearest.posX < super.posX) {
                            facing = 2;
                        } else {
                            facing = 5;
                        }
                        if (attackHeld && !autoFire) {
                            return 0;
                        }
                        return 32;
                    }
                    if (attackHeld && !autoFire) {
                        return steerToward(nearest, true);
                    }
                    return steerToward(nearest, true) | 0x20;
                }
                return 0;
            }
            return steerToward(player, false) | fire;
        }
        return 0;
    }

    /**
     * Boss AI returning input bits, run by think for role 4. Phase -1 is the shared entry fall.
     * Arms (kind 9) move target points held on screen and steer toward them, kind 7 sways and
     * charges across the camera, and the body only runs poses and phase timers because think moves
     * it. Several phase switches call this method again so the new phase acts in the same tick.
     */
    public int updateBossScript() {
        int turnStep = 0;
        int dy = 0;
        int dx = Integer.MAX_VALUE;
        int targetOffset = 0;
        int threshold = 0;
        // accel and climbAccel are per-call velocity steps and maxSpeedX and maxSpeedY their
        // clamps; kind 7's phase 2 doubles some of them.
        int accel = 75;
        int climbAccel = 50;
        boolean fire = false;
        int aimRange = 48000;
        int maxSpeedX = 2048;
        int maxSpeedY = 1024;
        boolean diving = false;
        if (!screen.running) {
            return 0;
        }
        LevelData target = screen.player;
        if (target == null) {
            return 0;
        }
        // entry sequence: fall until ground is reached
        if (phase == -1) {
            // While falling the unit is paused and screen.bossActive is set; once its tile row
            // reaches the column's groundLevels value it is unpaused, stopped and land() runs.
            // explodeOn(null) runs on every entry call, and the script returns 0.
            paused = true;
            screen.bossActive = true;
            if (kind == 7) {
                if (sideFlag == 2) {
                    pose = 1;
                } else {
                    pose = 3;
                }
            } else {
                pose = 2;
            }
            if (super.posY / 16384 <= groundLevels[super.posX / 16384]) {
                paused = false;
                speedY = 0;
                speedX = 0;
                land();
            }
            explodeOn(null);
            return 0;
        }
        // boss arms
        if (kind == 9) {
            // Phases: 0 wander, 1 wind-up for 1000 ms, 2 pull back for 300 ms, 3 dive at the
            // player, 4 recover for 1000 ms. They are checked 4, 3, 2, 1, 0 in turn, so each
            // switch acts on the next call, except 4 to 0, where phase 0's checks run at once.
            // Target points and dive velocities for each arm live on screen.
            LevelData body = screen.bossBody;
            facing = 2;
            boolean rightArm = this == screen.bossRightArm;
            if (!screen.bossFlag) {
                return 0;
            }
            // Normal hold offsets and steering limits; phase 4 raises the steps and limits so the
            // arm returns toward the body with larger moves.
            int holdY = 10000;
            int holdX = 10000;
            int maxTurn = 1500;
            int maxSteer = 1500;
            int steerStep = 300;
            int climbStep = 200;
            if (phase == 4) {
                if (rightArm) {
                    screen.rightArmTargetX = body.posX;
                    screen.rightArmTargetY = body.posY;
                    // Past 500 ms in phase 4 the next attack time is rerolled on every call, so
                    // the call that switches to phase 0 sets the final value: now + 5000 +
                    // randomInt(15000) for the right arm, now + 4000 + randomInt(20000) for the
                    // left.
                    if (now - stateTime > 500L) {
                        screen.bossTimerA = randomInt(15000) + now + 5000L;
                    }
                } else {
                    screen.leftArmTargetX = body.posX;
                    screen.leftArmTargetY = body.posY;
                    if (now - stateTime > 500L) {
                        screen.bossTimerB = randomInt(20000) + now + 4000L;
                    }
                }
                holdY = 5000;
                holdX = 5000;
                maxSteer = 3000;
                maxTurn = 3000;
                steerStep = 1500;
                climbStep = 2000;
                if (now - stateTime > 1000L) {
                    pose = 0;
                    phase = 0;
                    lastActTime = now;
                }
            }
            if (phase == 3) {
                diving = true;
                // The dive ends at posY 10000 or less, or once the arm's right edge is left of
                // screenEdge. The first such call (pauseTicks 0) stops its velocity and spawns the
                // glows and sparks once; it then waits until 2000 ms after the dive began,
                // steering at -maxSteer while past the edge, and switches to phase 4.
                if (super.posY <= 10000 || super.posX + width < screenEdge) {
                    if (pauseTicks == 0) {
                        turnAmount = 0;
                        steerAmount = 0;
                        pauseTicks = 1;
                        spawnGlow(screen, super.posX, 16000, 60, 60, 255, 255, 0, 129, 129, 129, 30);
                        spawnGlow(screen, super.posX, 16000, 60, 60, 255, 0, 0, 129, 129, 129, 30);
                        for (int i = 0; i < 5; i++) {
                            spawnSpark(screen, (byte) 0, super.posX, 16000, -1024, 1024, 2, 2, 255, true);
                        }
                    }
                    if (now - stateTime <= 2000L) {
                        if (super.posX + width < screenEdge) {
                            steer(-maxSteer, 0);
                        }
                        return 0;
                    }
                    phase = 4;
                    pose = 1;
                    stateTime = now;
                }
            }
            if (phase == 2) {
                if (rightArm) {
                    // Each phase-2 call lowers the target's x by 4000, so the arm draws back over
                    // the 300 ms.
                    screen.rightArmTargetX -= 4000;
                } else {
                    screen.leftArmTargetX -= 4000;
                }
                if (now - stateTime > 300L) {
                    phase = 3;
                    moveMode = 1;
                    pauseTicks = 0;
                    pose = 3;
                    stateTime = now;
                    // Dive velocity: the offset to the player, with y aimed at 10000 when the
                    // player's posY is below that, is split into equal steps of at most 8000 per
                    // axis. Offset 40000, 12000 gives 6 and 2 steps, so 6 steps of 6666 and 2000.
                    int diffX = screen.player.posX - super.posX;
                    int diffY = screen.player.posY - super.posY;
                    if (screen.player.posY < 10000) {
                        diffY = 10000 - super.posY;
                    }
                    int stepsX = abs(diffX / 8000) + 1;
                    int stepsY = abs(diffY / 8000) + 1;
                    int steps = stepsX;
                    if (stepsY > stepsX) {
                        steps = stepsY;
                    }
                    int velX = diffX / steps;
                    int velY = diffY / steps;
                    if (rightArm) {
                        screen.rightArmTargetY = 10000;
                        screen.rightArmTargetX = screen.player.posX;
                        screen.rightArmVelX = velX;
                        screen.rightArmVelY = velY;
                    } else {
                        screen.leftArmTargetY = 10000;
                        screen.leftArmTargetX = screen.player.posX;
                        screen.leftArmVelX = velX;
                        screen.leftArmVelY = velY;
                    }
                }
            }
            if (phase == 1 && now - stateTime > 1000L) {
                pose = 1;
                stateTime = now;
                phase = 2;
            }
            if (phase == 0) {
                if (rightArm) {
                    if (now > screen.bossTimerA) {
                        pose = 2;
                        phase = 1;
                        screen.rightArmTargetX = body.posX;
                        stateTime = now;
                    }
                } else if (now > screen.bossTimerB) {
                    pose = 2;
                    phase = 1;
                    screen.leftArmTargetX = body.posX - body.width;
                    stateTime = now;
                }
                // Every patrolTable[patrolTicks] ms the wander target is rerolled near the body
                // and the call returns 32, so the arm attacks on each wander move.
                if (now - lastActTime > patrolTable[patrolTicks]) {
                    patrolTicks = (patrolTicks + 1) % patrolTable.length;
                    lastActTime = now;
                    int rangeX = 30000;
                    int rangeY = body.height;
                    if (rightArm) {
                        screen.rightArmTargetX = body.posX - randomInt(rangeX);
                        screen.rightArmTargetY = body.posY + randomInt(rangeY);
                    } else {
                        screen.leftArmTargetX = body.posX - randomInt(rangeX) - body.halfWidth;
                        screen.leftArmTargetY = body.posY + randomInt(rangeY);
                    }
                    return 32;
                }
            }
            int aimX = screen.leftArmTargetX;
            int aimY = screen.leftArmTargetY;
            if (rightArm) {
                aimX = screen.rightArmTargetX;
                aimY = screen.rightArmTargetY;
            }
            // The aim stays at least 36000 right of cameraMinX, the right arm no further right
            // than the body's center, and the left arm no further right than body.posX -
            // body.width.
            int leftWall = screen.cameraMinX + 20000 + 16000;
            if (aimX < leftWall) {
                aimX = leftWall;
            }
            if (rightArm && aimX > body.posX + body.halfWidth) {
                aimX = body.posX + body.halfWidth;
            }
            if (!rightArm && aimX > body.posX - body.width) {
                aimX = body.posX - body.width;
            }
            int offX = super.posX - aimX;
            // offY is measured from the arm's vertical center.
            int offY = super.posY + (this.height >> 1) - aimY;
            if (diving) {
                if (rightArm) {
                    steerAmount = screen.rightArmVelX;
                    turnAmount = screen.rightArmVelY;
                } else {
                    steerAmount = screen.leftArmVelX;
                    turnAmount = screen.leftArmVelY;
                }
            } else {
                // Outside a dive the arm accelerates by climbStep toward offY equal to holdY and
                // by steerStep toward offX at or below holdX, with both speeds clamped.
                // steerAmount 1400 with offX 20000 becomes 1100, inside the 1500 limit.
                if (offY < holdY) {
                    turnStep = climbStep;
                } else if (offY > holdY) {
                    turnStep = -climbStep;
                }
                int xDelta;
                if (offX > holdX) {
                    xDelta = -steerStep;
                } else {
                    xDelta = steerStep;
                }
                steerAmount += xDelta;
                if (steerAmount < -maxSteer) {
                    steerAmount = -maxSteer;
                }
                if (steerAmount > maxSteer) {
                    steerAmount = maxSteer;
                }
                turnAmount += turnStep;
                if (turnAmount < -maxTurn) {
                    turnAmount = -maxTurn;
                }
                if (turnAmount > maxTurn) {
                    turnAmount = maxTurn;
                }
            }
            moved = true;
            jumpReady = 1;
            steer(steerAmount, turnAmount);
            facing = 2;
            return 0;
        }
        if (kind == 7) {
            // hp feeds the HUD energy bar on every call. sideFlag (2 or 5) is the side it works
            // from and becomes facing. Phase 0 keeps a patrolTicks offset from the target until
            // moveMode reaches 0; phase 1 holds 40000 inside a camera limit and fires; phase 2
            // first lines up in y, then with moveMode -1 charges until two widths past the far
            // limit, flips sideFlag and returns to phase 0.
            screen.maxEnergy = maxHp;
            screen.energy = hp;
            int leftLimit = screen.cameraMinX + 20000;
            int rightLimit = screen.cameraMaxX - 20000 - width;
            boolean leftEdge = super.posX < leftLimit;
            boolean rightEdge = super.posX > rightLimit;
            if (phase == 2) {
                dy = super.posY + (this.height >> 1) - target.posY + 15000;
                accel *= 2;
                climbAccel *= 2;
                if (moveMode == 0) {
                    if (sideFlag == 2) {
                        dx = super.posX - (rightLimit - 40000 + width);
                        targetOffset = 10000;
                    } else {
                        dx = super.posX + width - (leftLimit + 40000);
                        targetOffset = -10000;
                    }
                } else {
                    accel *= 2;
                    maxSpeedX *= 2;
                    if (sideFlag == 2) {
                        dx = super.posX - (leftLimit - 2 * width - 40000);
                        targetOffset = 10000;
                    } else {
                        dx = super.posX + width - (rightLimit + 2 * width + 40000);
                        targetOffset = -10000;
                    }
                    if (super.posX + 2 * width < leftLimit) {
                        sideFlag = 5;
                        phase = 0;
                        setWeapon((byte) 18, -1);
                        return updateBossScript();
                    }
                    if (super.posX - 2 * width > rightLimit) {
                        sideFlag = 2;
                        phase = 0;
                        setWeapon((byte) 18, -1);
                        return updateBossScript();
                    }
                }
                threshold = 32768;
                if (abs(dy) < threshold) {
                    moveMode = -1;
                }
                fire = true;
            } else if (phase == 1) {
                if (moveMode == 0) {
                    setWeapon((byte) 3, -1);
                    phase = 2;
                    return updateBossScript();
                }
                dy = super.posY - 2 * screen.viewY;
                if (sideFlag == 2) {
                    dx = super.posX - (rightLimit - 40000 + width);
                    targetOffset = 10000;
                } else {
                    dx = super.posX + width - (leftLimit + 40000);
                    targetOffset = -10000;
                }
                threshold = 32768;
                if (hasTarget) {
                    fire = true;
                }
            } else if (phase == 0) {
                // moveMode -1 rolls a new countdown of randomInt(10) + 5 and a trailing distance
                // patrolTicks of randomInt(20000) + 20000.
                if (moveMode == -1) {
                    moveMode = (byte) (randomInt(10) + 5);
                    patrolTicks = randomInt(20000) + 20000;
                }
                if (moveMode == 0) {
                    phase = 1;
                    moveMode = (byte) (randomInt(3) + 3);
                    return updateBossScript();
                }
                dy = super.posY - target.posY;
                if (sideFlag == 2) {
                    dx = super.posX - (target.posX + target.width);
                    targetOffset = patrolTicks;
                } else {
                    dx = super.posX + width - target.posX;
                    targetOffset = -patrolTicks;
                }
                threshold = 32768;
                // Past a camera limit dx is forced so the push points back inside: at the left
                // limit dx ends below targetOffset for either sideFlag, giving +accel.
                if (leftEdge) {
                    dx = -patrolTicks - 5000;
                }
                if (rightEdge) {
                    dx = patrolTicks + 5000;
                }
                if (hasTarget) {
                    fire = true;
                }
            }
            // Vertical speed steps by climbAccel toward dy equal to threshold; horizontal steps by
            // accel toward dx equal to targetOffset, and both the step and its clamp double when
            // the target lies wholly past this unit on the push side.
            if (dy < threshold) {
                turnStep = climbAccel;
            } else if (dy > threshold) {
                turnStep = -climbAccel;
            }
            int xDirection;
            if (dx < targetOffset) {
                xDirection = accel;
            } else {
                xDirection = -accel;
            }
            if (xDirection > 0 && target.posX > super.posX + width) {
                xDirection *= 2;
                maxSpeedX *= 2;
            }
            if (xDirection < 0 && target.posX + target.width < super.posX) {
                xDirection *= 2;
                maxSpeedX *= 2;
            }
            steerAmount += xDirection;
            if (steerAmount < -maxSpeedX) {
                steerAmount = -maxSpeedX;
            }
            if (steerAmount > maxSpeedX) {
                steerAmount = maxSpeedX;
            }
            turnAmount += turnStep;
            if (turnAmount < -maxSpeedY) {
                turnAmount = -maxSpeedY;
            }
            if (turnAmount > maxSpeedY) {
                turnAmount = maxSpeedY;
            }
            moved = true;
            jumpReady = 1;
            steer(steerAmount, turnAmount);
            // Pose 2 while stunned, 1 while the fire cycle is in state 2 or 3, else 0; sideFlag 5
            // adds 3 for the other-facing frames and spawns its effect at the left side with
            // negative x speed.
            if (super.hurt && now - hurtTime > stunTime) {
                super.hurt = false;
                pose = 0;
            } else if (super.hurt) {
                pose = 2;
            } else if (animState != 2 && animState != 3) {
                pose = 0;
            } else {
                pose = 1;
            }
            if (sideFlag == 5) {
                pose += 3;
                spawnEffect(screen, (byte) 0, super.posX - 7000, super.posY + 10000, -3024, 2000, 2, 2, randomInt(254) + 1);
            } else {
                spawnEffect(screen, (byte) 0, super.posX + width - 7000, super.posY + 10000, 3024, 2000, 2, 2, randomInt(254) + 1);
            }
            // hasTarget is set for the next call, true when approxDist(dx, dy) is below 48000;
            // phases 0 and 1 fire on it.
            hasTarget = approxDist(dx, dy) < aimRange;
            facing = (byte) sideFlag;
            if (distance(this, target) < 20000 && now - lastSoundTime > 100L) {
                lastSoundTime = now;
            }
            if (fire) {
                lastActTime = now;
                return 32;
            }
            return 0;
        }
        // The body: think positions it, so this part only sets poses and phase timers. patrolTicks
        // is the ms length of the current phase; when it passes, phase 0 goes to 2 when
        // randomInt(3) returns 0 and to 1 otherwise, and phases 1 and 2 go back to 0. The new
        // length is randomInt(phaseDurations[phase]) raised to at least phaseMinimums[phase].
        screen.maxEnergy = maxHp;
        screen.energy = hp;
        facing = 2;
        if (super.hurt && now - hurtTime < stunTime) {
            pose = 2;
        } else {
            if (now - hurtTime > stunTime) {
                super.hurt = false;
            }
            pose = (byte) (hp < maxHp / 3 ? 1 : 0);
        }
        boolean switchPhase = false;
        if (now - lastActTime > patrolTicks) {
            lastActTime = now;
            switchPhase = true;
        }
        // Halfway through phase 2 with moveMode above 0, moveMode drops to 0 and this call returns
        // one attack.
        if (phase == 2 && now - lastActTime > patrolTicks / 2 && moveMode > 0) {
            moveMode = 0;
            return 32;
        }
        // A player no more than 16000 left of the body, or anywhere right of that point, zeroes
        // bossTimerA, so the right arm's phase-0 timer check passes on its next call.
        if (screen.player.posX >= super.posX - 16000) {
            screen.bossTimerA = 0L;
        }
        if (switchPhase) {
            moveMode = 1;
            if (phase == 0) {
                if (randomInt(3) == 0) {
                    phase = 2;
                } else {
                    phase = 1;
                }
            } else {
                phase = 0;
            }
            patrolTicks = randomInt(phaseDurations[phase]);
            int minimum = phaseMinimums[phase];
            if (patrolTicks < minimum) {
                patrolTicks = minimum;
            }
        }
        return 0;
    }

    /**
     * Returns this tick's input bits; -1 tells update to hold still. Role 0 reads
     * GameCanvas.keyState, role 4 runs the boss script, role 3 in mode 1 runs the game-type
     * decider under a cooldown; the rest scan for opponents and set hasTarget, then run the
     * per-kind enemy logic or steerToTarget.
     */
    public int think() {
        if (role == 0) {
            return screen.state == 5 ? 0 : GameCanvas.keyState;
        }
        if (role == 4) {
            if (this == screen.bossBody) {
                if (phase != -1) {
                    // The body orbits its spawn point on a curve of cosine and sine harmonics; the
                    // angle gains 3 each call modulo 360, so the path repeats every 120 calls.
                    // Phase -1 leaves it where the entry fall put it.
                    screen.bossAngle = (short) ((screen.bossAngle + 3) % 360);
                    short angle = screen.bossAngle;
                    super.posX = screen.spawnX - 7168
                            + 7 * (10 * (cos(angle) + cos(3 * angle)) + cos(2 * angle) + cos(4 * angle)) / 10;
                    super.posY = screen.spawnY + 7 * (6 * sin(angle) + 10 * sin(3 * angle)) / 10;
                }
                int rightSteps = 1;
                int leftSteps = 1;
                // An arm in phase 2, 3 or 4 gets 7 updateBossArms calls per tick instead of 1.
                if (screen.bossRightArm.phase == 3 || screen.bossRightArm.phase == 2 || screen.bossRightArm.phase == 4) {
                    rightSteps = 7;
                }
                if (screen.bossLeftArm.phase == 3 || screen.bossLeftArm.phase == 2 || screen.bossLeftArm.phase == 4) {
                    leftSteps = 7;
                }
                for (int i = 0; i < rightSteps; i++) {
                    screen.updateBossArms(0);
                }
                for (int i = 0; i < leftSteps; i++) {
                    screen.updateBossArms(1);
                }
            }
            return updateBossScript();
        }
        // Units without a cell, or with no player or player cell, drop to the end: a tile refresh
        // and -1, which update treats as holding still.
        if (cell != null && screen.player != null && screen.player.cell != null) {
            if (role == 3) {
                if (GameScreen.mode == 1) {
                    if (!screen.ready) {
                        return 0;
                    }
                    // cooldown at or above 0 allows attacks. Calls returning 0 or only 32 add 50,
                    // movement subtracts 70 down to 0, and passing 3000 flips the value negative:
                    // from -3050 it climbs 50 per call back to 0, so attacks stay off for 61
                    // calls.
                    boolean canAttack = cooldown >= 0;
                    int input = 0;
                    // gameType 0 uses decideChase, 2 decideControlPoint and 1 decideCaptureFlag;
                    // any other value leaves input at 0.
                    if (Control.gameType == 0) {
                        input = decideChase(canAttack);
                    } else if (Control.gameType == 2) {
                        input = decideControlPoint(canAttack);
                    } else if (Control.gameType == 1) {
                        input = decideCaptureFlag(canAttack);
                    }
                    if (cooldown < 0) {
                        cooldown += 50;
                        if (cooldown > 0) {
                            cooldown = 0;
                        }
                    } else if (input != 32 && input != 0) {
                        cooldown -= 70;
                        if (cooldown < 0) {
                            cooldown = 0;
                        }
                    } else {
                        cooldown += 50;
                        if (cooldown > 3000) {
                            cooldown = -cooldown;
                        }
                    }
                    return input;
                }
                // Outside mode 1 a role-3 unit gets fixed ranges and has mirrored and active
                // cleared; on team 1 it then runs decideChase toward the player while
                // screen.running holds.
                maxRange = 80000;
                engageRange = 60000;
                mirrored = false;
                active = false;
                if (team == 1) {
                    if (screen.running) {
                        // While the sidekick is at full hp, its hp is set to 1, spawnHit and
                        // explodeOn(sidekick) run, and the call returns 0.
                        if (screen.sidekick.hp == screen.sidekick.maxHp) {
                            screen.sidekick.hp = 1;
                            spawnHit();
                            explodeOn(screen.sidekick);
                            return 0;
                        }
                        // unitArr is created once, by the first unit to get here: the player goes
                        // in slot 0 and this unit in slot 2, with the player as its goal, weapon 1
                        // and 500 hp. Later calls skip this and only feed the HUD energy bar.
                        if (screen.unitArr == null) {
                            screen.unitArr = new Unit[4];
                            screen.unitArr[0] = screen.player;
                            screen.unitArr[2] = this;
                            screen.unitArr[2].slotIndex = 2;
                            goalUnit = homeGoal = screen.player;
                            setWeapon((byte) 1, -1);
                            maxHp = 500;
                            hp = 500;
                        }
                        screen.maxEnergy = maxHp;
                        screen.energy = hp;
                        return decideChase(true);
                    }
                    // When the screen is not running, hp and maxHp become -1 and the call returns
                    // 0.
                    hp = -1;
                    maxHp = -1;
                    return 0;
                }
            }
            hasOpponent = false;
            hasTarget = false;
            long time = this.now;
            int regionId = cell.number;
            ListNode entry = (lane == screen.allyUnits ? screen.enemyUnits : screen.allyUnits).next;
            targetDist = Integer.MAX_VALUE;
            while (entry != null) {
                Unit enemy = (Unit) entry.data;
                entry = entry.next;
                // A mirrored unit only considers opponents on its own platform cell; others take
                // any opponent with a cell within maxRange. The nearest one sets targetX, targetY,
                // targetUnit and hasOpponent.
                if (enemy.cell != null && (!mirrored || enemy.cell.number == regionId)) {
                    int enemyDistance = approxDist(enemy.posX - super.posX, enemy.posY - super.posY);
                    if (enemyDistance < targetDist && enemyDistance <= maxRange) {
                        targetDist = enemyDistance;
                        targetX = enemy.posX;
                        targetY = enemy.posY;
                        targetUnit = enemy;
                        targetDist = enemyDistance;
                        hasOpponent = true;
                    }
                }
            }
            // keep team mates from stacking on each other
            if (this.active) {
                // An active unit finds its nearest lane mate, then marks that mate inactive and
                // points the mate's mateUnit and mateDist back at itself, so within this method
                // only one of the pair runs the search.
                ListNode mate = lane.next;
                mateUnit = null;
                mateDist = Integer.MAX_VALUE;
                while (mate != null) {
                    Unit other = (Unit) mate.data;
                    mate = mate.next;
                    if (other != this) {
                        int dist = approxDist(other.posX - super.posX, other.posY - super.posY);
                        if (dist < mateDist) {
                            mateDist = dist;
                            mateUnit = other;
                        }
                    }
                }
                if (mateUnit != null) {
                    mateUnit.active = false;
                    mateUnit.mateUnit = this;
                    mateUnit.mateDist = mateDist;
                }
            }
            boolean inRange = hasOpponent && targetDist < engageRange;
            if (role != 3) {
                // Alert cycle on this team's clock: while chasing, hasTarget follows inRange until
                // chaseTicks ms have passed since lastAlertTime, then the unit rests; after
                // resting waitTicks ms since lastHitTime it restarts and chases only if in range
                // at that moment. With chaseTicks 3000 and waitTicks 1000 it engages about 3 s,
                // then pauses about 1 s.
                if (wasChasing) {
                    if (time - lastAlertTime > chaseTicks) {
                        wasChasing = false;
                        lastHitTime = time;
                    } else if (inRange) {
                        hasTarget = true;
                    }
                } else if (time - lastHitTime > waitTicks) {
                    lastAlertTime = time;
                    wasChasing = inRange;
                    hasTarget = inRange;
                }
                switch (kind) {
                    case 0:
                    case 1: {
                        // Kinds 0 and 1 step frameIndex through ranges held in bounceFrames every
                        // turnAmount ms. buildInput's bits pass through only while the frame is at
                        // or below entry 3 going left, or at or above entry 8 going right;
                        // otherwise the unit turns its frames toward the new side and returns 0.
                        byte[] steps = bounceFrames;
                        if (time - stateTime > 70L) {
                            stateTime = time;
                            swing += swingStep;
                            if (swing == -3) {
                                swingStep = -1;
                            } else if (swing == -8) {
                                swingStep = 1;
                            }
                        }
                        int input = buildInput();
                        int dir = 1;
                        if ((input & 8) != 0) {
                            dir = -1;
                        }
                        // When the stun ends the frame jumps to entry 6 or 7 by whether it sat on
                        // entry 0; while stunned it holds entry 0 or 1; for 100 ms after the stun
                        // the unit is pushed left (8) or right (16) by which side its frame is on.
                        if (super.hurt && time - hurtTime > stunTime) {
                            super.hurt = false;
                            if (frameIndex == steps[0]) {
                                frameIndex = steps[6];
                            } else {
                                frameIndex = steps[7];
                            }
                            return 0;
                        }
                        if (super.hurt) {
                            if (frameIndex <= steps[0]) {
                                frameIndex = steps[0];
                            } else {
                                frameIndex = steps[1];
                            }
                            return 0;
                        }
                        if (frameIndex <= steps[3] && dir == -1) {
                            if (time - lastActTime >= turnAmount) {
                                lastActTime = time;
                                frameIndex += dir;
                                if (frameIndex < steps[2]) {
                                    frameIndex = steps[3];
                                }
                            }
                            return input;
                        }
                        if (frameIndex >= steps[8] && dir == 1) {
                            if (time - lastActTime >= turnAmount) {
                                lastActTime = time;
                                frameIndex += dir;
                                if (frameIndex > steps[9]) {
                                    frameIndex = steps[8];
                                }
                            }
                            return input;
                        }
                        if (time - hurtTime <= stunTime + 100L) {
                            if (frameIndex <= steps[0]) {
                                return 8;
                            }
                            return 16;
                        }
                        if (!super.hurt && time - lastActTime >= turnAmount) {
                            lastActTime = time;
                            frameIndex += dir;
                            if (frameIndex < steps[2]) {
                                frameIndex = steps[3];
                            } else if (frameIndex > steps[9]) {
                                frameIndex = steps[8];
                            }
                            // A step landing on entry 0 or 1, the stun frames, skips to entry 4 or
                            // 5 by direction.
                            if (frameIndex == steps[0] || frameIndex == steps[1]) {
                                if (dir == -1) {
                                    frameIndex = steps[4];
                                } else {
                                    frameIndex = steps[5];
                                }
                            }
                        }
                        return 0;
                    }
                    case 2:
                    case 3:
                        return buildInput();
                    case 4: {
                        int input = buildInput();
                        boolean facingLeft = facing == 2;
                        boolean attackDetect = (input & 0x20) != 0;
                        boolean moveLeft = (input & 8) != 0;
                        boolean moveRight = (input & 0x10) != 0;
                        boolean moving = moveLeft || moveRight;
                        // Chase-state machine: 1 hurt, 5 recovering, 4 moving, 2 idle (which
                        // turns toward movement and switches to 3 on an attack), and 3 committed.
                        if (super.hurt) {
                            // Being hurt forces state 1 on every call; the first call after the
                            // hurt ends moves to 5, and a move request in state 5 moves to 4 with
                            // a walk animation.
                            chaseState = 1;
                            setAnimation(facingLeft ? (byte) 11 : (byte) 12);
                        } else if (chaseState == 1) {
                            chaseState = 5;
                            setAnimation(facingLeft ? (byte) 17 : (byte) 18);
                        }
                        switch (chaseState) {
                            case 1:
                                return 0;
                            case 2:
                                if (facingLeft && moveRight) {
                                    setAnimation((byte) 20);
                                } else if (!facingLeft && moveLeft) {
                                    setAnimation((byte) 19);
                                }
                                if (attackDetect) {
                                    chaseState = 3;
                                    setAnimation(facingLeft ? (byte) 13 : (byte) 14);
                                    return 0;
                                }
                                return input;
                            case 3:
                                return 0;
                            case 4:
                                return input;
                            case 5:
                                if (moving) {
                                    setAnimation(moveLeft ? (byte) 15 : (byte) 16);
                                    chaseState = 4;
                                }
                                return input;
                            default:
                                return input;
                        }
                    }
                    case 5:
                        // Kind 5 cycles chaseState 0, 1, 2, 3 and back to 0, one step each
                        // chaseDelays[variant] ms. It stays at 2 while it has a target and faces
                        // it; a target seen at 0 is dropped but starts the cycle. Pose follows the
                        // state, 3 showing as 1 and a hurt 2 as 3, and the unit is visible only at
                        // pose 2 or more.
                        if (chaseState == 1) {
                            nextState = 2;
                        }
                        if (chaseState == 3) {
                            nextState = 0;
                        }
                        if (hasTarget) {
                            if (chaseState != 2) {
                                hasTarget = false;
                                if (chaseState == 0) {
                                    nextState = 1;
                                }
                            } else {
                                nextState = 2;
                                if (targetX < super.posX) {
                                    facing = 2;
                                } else {
                                    facing = 5;
                                }
                            }
                        } else if (chaseState == 2 && !wasChasing) {
                            nextState = 3;
                        }
                        if (time - lastMoveTime > chaseDelays[variant]) {
                            lastMoveTime = time;
                            chaseState = nextState;
                        }
                        if (super.hurt && this.now - hurtTime > stunTime) {
                            super.hurt = false;
                        }
                        pose = chaseState;
                        if (pose == 3) {
                            pose = 1;
                        }
                        if (super.hurt && pose == 2) {
                            pose = 3;
                        }
                        visible = pose >= 2;
                        return hasTarget ? 32 : 0;
                    case 6: {
                        // Kind 6 accelerates by 100 vertically and 150 horizontally toward a
                        // hoverHeight of 32768 over the target, clamped to 1024 and 2048, and
                        // stops pushing once within 10000 at exactly that height. It attacks when
                        // hoverHeight is at least 32768, it has a target and its center is within
                        // 26000 of the target's.
                        int accelX = 0;
                        int accelY = 0;
                        int hoverHeight = 0;
                        int offsetX = Integer.MAX_VALUE;
                        if (hasOpponent) {
                            int targetTop = targetUnit.posY + targetUnit.height;
                            hoverHeight = super.posY - targetTop;
                            offsetX = super.posX + halfWidth - (targetX + targetUnit.halfWidth);
                            if (distance(this, targetUnit) > 10000 || hoverHeight != 32768) {
                                if (hoverHeight < 32768) {
                                    accelY = 100;
                                } else if (hoverHeight > 32768) {
                                    accelY = -100;
                                }
                                if (super.posX < targetUnit.posX) {
                                    accelX = 150;
                                } else {
                                    accelX = -150;
                                }
                            }
                        }
                        boolean wasLeft = steerAmount < 0;
                        steerAmount += accelX;
                        if (steerAmount < -2048) {
                            steerAmount = -2048;
                        }
                        if (steerAmount > 2048) {
                            steerAmount = 2048;
                        }
                        turnAmount += accelY;
                        if (turnAmount < -1024) {
                            turnAmount = -1024;
                        }
                        if (turnAmount > 1024) {
                            turnAmount = 1024;
                        }
                        // A change of horizontal direction spawns an effect on the side it moved
                        // away from, and a positive turnAmount adds an effect at the top whenever
                        // randomBelow(8) returns 0.
                        if (wasLeft && steerAmount > 0) {
                            spawnEffect(screen, (byte) 2, super.posX, super.posY + (height >> 1), 0, 512, 0, 0, 255);
                        } else if (!wasLeft && steerAmount < 0) {
                            spawnEffect(screen, (byte) 2, super.posX + width, super.posY + (height >> 1), 0, 512, 0, 0, 255);
                        }
                        if (turnAmount > 0 && randomBelow(8) == 0) {
                            spawnEffect(screen, (byte) 2, super.posX + halfWidth, super.posY - 1024, 0, 512, 0, 0, 255);
                        }
                        moved = true;
                        jumpReady = 1;
                        steer(steerAmount, turnAmount);
                        if (super.hurt && time - hurtTime > stunTime) {
                            super.hurt = false;
                            pose = 0;
                        } else if (super.hurt) {
                            pose = 2;
                        } else if (time - lastActTime > frameTime) {
                            lastActTime = time;
                            // Outside stun the pose alternates between 0 and 1 every frameTime ms.
                            pose = (byte) ((pose + 1) % 2);
                        }
                        if (hoverHeight >= 32768 && hasTarget && abs(offsetX) < 26000) {
                            return 32;
                        }
                        return 0;
                    }
                    default:
                        return -1;
                }
            }
            // Only role-3 units on team 0 outside mode 1 reach here; they take hasTarget from
            // inRange and use the guard logic.
            hasTarget = inRange;
            return steerToTarget();
        }
        updateTile();
        return -1;
    }

    /**
     * Shared setup for team units. moveTable rows hold 4 entries per unitType: hp is read here,
     * walk and jump speed in resetSprite. resetSprite runs before solid is set and before the lane
     * insert, and the unit starts with 2 lives.
     */
    public void spawn(byte t, int x, int y, ListNode lane, byte type) {
        this.lane = lane;
        unitType = type;
        lives = 2;
        super.grounded = true;
        animating = true;
        place(t, x, y, 23, 20, false);
        maxHp = hp = moveTable[4 * unitType + 0];
        armStage = 0;
        resetSprite();
        super.solid = true;
        lane.insert(this, null);
    }

    /**
     * Per-tick step in a fixed order: jump re-arm, speed, grace timers, clock, death handling,
     * input choice, movement, turret and effects, then animate with the same input bits.
     */
    public void update() {
        if (jumpReady == 0 && moved) {
            jumpReady = 1;
        }
        int speed = this.steerAmount;
        if (isLeader) {
            // A leader moves at 30/32 speed: 3500 becomes 3281.
            speed = speed * 30 / 32;
        }
        if (this == screen.player && GameScreen.mode == 1 && Control.gameType == 2) {
            // The player's controlPoint tracks its nearest point in control-point games, which AI
            // partners compare against in decideControlPoint.
            int bestDist = Integer.MAX_VALUE;
            for (int i = 0; i < screen.pointObjects.length; i++) {
                LevelData point = screen.pointObjects[i];
                int dist = distance(this, point);
                if (dist < bestDist) {
                    controlPoint = point;
                    bestDist = dist;
                }
            }
        }
        if (graceMode != 0) {
            long elapsed = screen.nowMs - graceStartTime;
            long sinceDecay = screen.nowMs - lastDecayTime;
            long sincePulse = screen.nowMs - lastPulseTime;
            long duration = 5000L;
            if (graceMode == 1) {
                duration = 10000L;
            }
            long half = duration >> 1;
            // pulseCount counts 100 ms periods and heading turns 10 degrees every 30 ms for as
            // long as the mode lasts.
            if (sincePulse > 100L) {
                lastPulseTime = screen.nowMs;
                pulseCount++;
            }
            if (sinceDecay > 30L) {
                lastDecayTime = screen.nowMs;
                heading = (short) ((heading + 10) % 360);
                if (elapsed <= half) {
                    stamina++;
                    if (stamina > 20) {
                        stamina = 20;
                    }
                } else {
                    // Second half: stamina falls linearly; duration 5000, half 2500 and elapsed
                    // 3750 give 1250 * 20 / 2500 = 10.
                    stamina = (byte) ((duration - elapsed) * 20L / half);
                }
            }
            if (elapsed > duration) {
                setGraceMode((byte) 0);
            }
        }
        if (team == 0) {
            // Timers in this class compare against now, so each team runs on its own clock taken
            // from the screen.
            now = screen.allyClock;
        } else {
            now = screen.enemyClock;
        }
        // While the player is dead, every unit except auto-walkers returns here; in state 5 they
        // still play the idle animation and halt.
        if (screen.playerDead && !autoWalk) {
            if (screen.state == 5) {
                animate(0);
                steer(0, 0);
            }
            return;
        }
        // falling, dying and respawning
        if (role != 2 && role != 4 && variant != 0) {
            // variant doubles as the death state for non-enemy units: 3 falls until landing and
            // then clears, 1 falls and on landing becomes 2 with frame 1, and 2 waits 1000 ms
            // before game over, respawn or the sidekick and escort endings. Any non-zero value
            // returns before input is read, so 4 stops the unit here every tick.
            if (variant == 3) {
                steer(speedX, speedY);
                if (moved) {
                    variant = 0;
                }
            }
            if (variant == 1) {
                steer(speedX, speedY);
                if (moved) {
                    variant = 2;
                    frameIndex = 1;
                    pose = 1;
                    lastHitTime = now;
                }
            } else if (variant == 2 && now - lastHitTime > 1000L) {
                // No lives left means game over through the screen's gameOver.
                if (lives == 0) {
                    screen.gameOver();
                    return;
                }
                if (GameScreen.mode == 1) {
                    respawn();
                    // In mode 1 the unit reappears at a spawn point for its team, 6144 lower in x
                    // when facing left, with its cell recomputed there.
                    ListNode spot = screen.findSpawnPoint(team == 0);
                    super.posX = spot.x;
                    super.posY = spot.y;
                    if (facing == 2) {
                        super.posX -= 6144;
                    }
                    cell = screen.platformAt(super.posX + halfWidth, super.posY);
                } else {
                    if (this == screen.sidekick) {
                        variant = 4;
                        return;
                    }
                    if (this == screen.escort) {
                        screen.energy = hp = 0;
                        variant = 4;
                        screen.startLevel();
                        return;
                    }
                    respawn();
                    // Lives are only spent outside mode 1 and without infiniteLives, and the
                    // player also lowers Control.lives. Starting from 2 lives, the third death
                    // finds lives at 0 and calls gameOver.
                    if (!Control.infiniteLives) {
                        lives--;
                        if (this == screen.player) {
                            Control.lives--;
                        }
                    }
                    screen.showResults();
                }
            }
            return;
        }
        int moveMode = 0;
        boolean shouldChooseMove;
        if (role != 2 && role != 4) {
            // Team units choose input only in state 1 when not auto-walking; enemies and bosses
            // also in states 3 and 5.
            shouldChooseMove = !autoWalk && screen.state == 1;
        } else {
            shouldChooseMove = screen.state == 3 || screen.state == 1 || screen.state == 5;
        }
        if (shouldChooseMove) {
            moveMode = think();
        } else if (autoWalk && screen.state != 2) {
            int amount = speed;
            boolean arrived = false;
            // During an automatic walk the unit walks toward autoWalkX at its normal speed, then
            // releases the event in autoWalkSlot.
            if (super.posX > autoWalkX) {
                amount = -speed;
                // Arrival is judged before the step and the arrival tick still takes a full step,
                // so the unit can end up past autoWalkX: from 50000 toward 48000 at speed 3500,
                // the first step is already the arrival.
                if (super.posX + amount <= autoWalkX) {
                    arrived = true;
                }
            } else if (super.posX + amount >= autoWalkX) {
                arrived = true;
            }
            if (amount > 0) {
                moveMode = 16;
            } else {
                moveMode = 8;
            }
            if (arrived) {
                autoWalk = false;
                screen.releaseEvent(autoWalkSlot);
                autoWalkSlot = -1;
            }
        }
        // -1 from think means no input this tick: the unit only plays the idle animation and
        // halts.
        if (moveMode == -1) {
            animate(0);
            steer(0, 0);
            return;
        }
        // Bit 4 leaves turret mode. The stored weapon is restored and the turret is shown and
        // paused.
        if (hasTurret && (moveMode & 4) != 0) {
            resetSprite();
            setWeapon(screen.savedWeapon, screen.savedAmmo);
            turret.enabled = true;
            turret.paused = true;
            turret.lastActTime = now;
            GameCanvas.keyState = 0;
        }
        // 0x100 counts as jump and left and 0x200 as jump and right, so one bit can ask for a
        // sideways jump.
        boolean jumpKey = (moveMode & 0x302) != 0;
        boolean leftKey = (moveMode & 0x108) != 0;
        boolean rightKey = (moveMode & 0x210) != 0;
        int oldSpeedX = this.speedX;
        // On the ground, velocity is set directly and a jump starts only when jumpReady is above
        // 0, which stops a held key from jumping again. In the air, velocity only nudges by
        // accelStep toward the pressed side and is capped at plus or minus accelStep.
        if (moved) {
            speedY = 0;
            if (leftKey) {
                this.speedX = -speed;
            } else if (rightKey) {
                this.speedX = speed;
            } else {
                this.speedX = 0;
            }
            if (jumpKey) {
                if (jumpReady > 0) {
                    jumpReady = 0;
                    // turnAmount holds the jump speed for team units, from moveTable or
                    // initTurret.
                    speedY = turnAmount;
                }
            } else {
                jumpReady = 1;
                speedY = 0;
            }
        } else if (leftKey) {
            if (this.speedX > -accelStep) {
                this.speedX -= accelStep;
                if (this.speedX < -accelStep) {
                    this.speedX = -accelStep;
                }
            }
        } else if (rightKey && this.speedX < accelStep) {
            this.speedX += accelStep;
            if (this.speedX > accelStep) {
                this.speedX = accelStep;
            }
        }
        steer(this.speedX, speedY);
        if (hasTurret) {
            turret.posX = super.posX - 2048;
            // The turret sits under the current frame, offset by that frame's height from a 14 px
            // baseline.
            turret.posY = super.posY + (14 - frameHeights[frameSeq[frameIndex]] << 10);
            // Turret pose: 0 when ready with no attack held, 1 in fire states 1 and 2, otherwise
            // 2; a damaged turret may blink to 3, and facing left adds 4.
            turret.pose = 2;
            switch (animState) {
                case 0:
                    if (!attackHeld) {
                        turret.pose = 0;
                    }
                    break;
                case 1:
                case 2:
                    turret.pose = 1;
                    break;
                default:
                    break;
            }
            // turret blinks faster as it gets damaged
            if (turret.hp < 100) {
                // Under 100 hp it toggles every 150 ms, under 70 every 70 ms and under 30 every 30
                // ms, spawning an effect on each toggle.
                long blinkPeriod = 150L;
                if (turret.hp < 70) {
                    blinkPeriod = 70L;
                }
                if (turret.hp < 30) {
                    blinkPeriod = 30L;
                }
                if (now - turret.lastBlinkTime > blinkPeriod) {
                    turret.blinkOn = !turret.blinkOn;
                    turret.lastBlinkTime = now;
                    spawnEffect(screen, (byte) 2, super.posX + 4096, super.posY + 10000, this.speedX >> 1, 2048, 15, 15, 255);
                }
                if (turret.blinkOn) {
                    turret.pose = 3;
                }
            }
            if (facing == 2) {
                turret.pose += 4;
            }
        }
        // A player reversing direction on the ground spawns an effect at its position, moving
        // opposite to the new speed.
        if (role == 0 && moved && (oldSpeedX < 0 && this.speedX > 0 || oldSpeedX > 0 && this.speedX < 0)) {
            spawnEffect(screen, (byte) 2, super.posX - this.speedX + (facing == 2 ? halfWidth : halfWidth - 6144), super.posY,
                    -this.speedX / 2, 2048, 1, 1, 255);
        }
        animate(moveMode);
        // A turret unit moving on the ground leaves a glow at the edge opposite to its movement.
        if (hasTurret && moved && super.movingX) {
            if (this.speedX > 0) {
                spawnGlow(screen, super.posX, super.posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
            } else {
                spawnGlow(screen, super.posX + width, super.posY, 20, 40, 169, 131, 79, 0, 0, 0, 10);
            }
        }
    }

    /**
     * This restores a unit for respawn: full hp, the default weapon or its stored base weapon, and
     * grace mode 2.
     */
    public void respawn() {
        // Facing comes from seqTeam: 2 faces 5, any other value faces 2.
        facing = seqTeam == 2 ? (byte) 5 : (byte) 2;
        frameSeq = seqTable[facing == 2 ? 0 : 1];
        frameIndex = 0;
        super.solid = true;
        variant = 0;
        hp = maxHp;
        super.spawned = true;
        // setWeapon's arguments are read before it resets baseWeapon and baseAmmo, so the stored
        // values still arrive.
        if (baseAmmo == 0) {
            setWeapon((byte) 0, -1);
        } else {
            setWeapon(baseWeapon, baseAmmo);
        }
        speedY = 0;
        speedX = 0;
        resetSprite();
        // Grace mode 2 lasts 5000 ms in update, and decideChase will not engage a goal in that
        // mode.
        setGraceMode((byte) 2);
        if (this == screen.player) {
            screen.powerGauge = 0;
        }
        // AI units pick their goal again with setGoal(null), taking the alt goal unless the
        // partner holds it.
        if (role == 3) {
            setGoal(null);
        }
    }

    /**
     * Switches the unit into turret mode: turret sprites and head offsets, walk 3500 and jump
     * 14000, weapon 6 with 50 shots. The current weapon and ammo are saved on screen so bit 4 in
     * update can restore them.
     */
    public void initTurret() {
        hasTurret = true;
        halfWidth = width >> 1;
        steerAmount = 3500;
        turnAmount = 14000;
        frameMap = turretFrameMap;
        pose = 0;
        image = Sprite.cache[67];
        headOffsets = turretCells;
        if (unitType == 2) {
            headOffsets = turretCellsAlt;
        }
        setAnimation((byte) 31);
        frameSeq = seqTable[1];
        frameIndex = 0;
        frameTime = 70L;
        drawOffsetY = 27;
        screen.savedWeapon = weapon;
        screen.savedAmmo = ammo;
        setWeapon((byte) 6, 50);
        // The size is set after setWeapon and the other setup steps, and halfWidth is recomputed to
        // match it.
        width = 23552;
        height = 35840;
        halfWidth = width >> 1;
        swing = 21;
    }

    /**
     * Back to the plain unit look: walk and jump speed from moveTable, team sprites in mode 1,
     * head images at cache index 39 + unitType, the standard 23552 by 20480 box, and weapon 0 with
     * unlimited ammo, so any held weapon is dropped.
     */
    public void resetSprite() {
        hasTurret = false;
        steerAmount = moveTable[4 * unitType + 1];
        turnAmount = moveTable[4 * unitType + 2];
        halfWidth = width >> 1;
        pose = 0;
        image = Sprite.cache[12];
        if (GameScreen.mode == 1) {
            image = team == 0 ? Sprite.allyFrames : Sprite.enemyFrames;
        }
        int imageIndex = 39 + unitType;
        headOffsets = unitCells;
        switch (unitType) {
            case 2:
                headOffsets = unitCellsAlt;
                break;
            default:
                break;
        }
        headImages = Sprite.cache[imageIndex];
        frameMap = unitFrameMap;
        setAnimation((byte) 32);
        frameSeq = seqTable[1];
        frameIndex = 0;
        frameTime = 70L;
        drawOffsetY = 12;
        width = 23552;
        height = 20480;
        halfWidth = width >> 1;
        swing = 0;
        setWeapon((byte) 0, -1);
    }

    /**
     * Tiles of drawType 1 never overlap. A drawType-1 unit tests its own box extended 8192 (8 px)
     * below. Kind 5 only collides outside chaseState 0, where it is also not visible; other kinds,
     * including team units whose kind stays 0, use LevelData's test.
     */
    public boolean overlaps(LevelData tile) {
        if (tile.drawType == 1) {
            return false;
        }
        if (drawType == 1) {
            if (tile.leftEdge < super.posX + width && tile.rightEdge > super.posX
                    && tile.topEdge < super.posY + height + 8192 && tile.bottomEdge > super.posY) {
                return true;
            }
            return false;
        }
        switch (kind) {
            case 0:
            case 1:
                return super.overlaps(tile);
            case 4:
                return super.overlaps(tile);
            case 5:
                if (chaseState != 0) {
                    return super.overlaps(tile);
                }
                return false;
            default:
                return super.overlaps(tile);
        }
    }

    /**
     * Extra drawing after the unit: the leader marker in capture-flag games, and the body's
     * overlay sprites and the arm drawing for bosses.
     */
    public void paintExtra(Graphics g, int valx, int valy) {
        if (drawType == 1 && Control.gameType == 1) {
            if (isLeader) {
                // Marker frame: team 1 adds 1 and facing right adds 2, so team 1 facing right uses
                // frame 3. It is placed over the head using the current frame's head offset, 12 px
                // higher.
                byte markerFrame = 0;
                if (team == 1) {
                    markerFrame = 1;
                }
                boolean facingRight = facing == 5;
                if (facingRight) {
                    markerFrame += 2;
                }
                byte frame = frameSeq[frameIndex];
                Sprite[] images = Sprite.cache[31];
                int valY = valy - images[0].height;
                int coordX;
                if (facingRight) {
                    coordX = valx + (headOffsets[frame][0] - (headImages[frameMap[frame]].width >> 1));
                } else {
                    coordX = valx + (headOffsets[frame][0] + (headImages[frameMap[frame]].width >> 1));
                }
                int drawY = valY + (headOffsets[frame][1] - 12);
                images[markerFrame].drawFrame(g, coordX, drawY);
            }
        } else if (drawType == 12) {
            if (kind == 8) {
                Sprite.cache[2][0].drawFrame(g, valx - 9, valy - 74 - (height >> 10));
                // Phase -1, the entry fall, shows frame 2.
                byte frame = this.phase;
                if (frame < 0) {
                    frame = 2;
                }
                Sprite.cache[10][frame].drawFrame(g, valx - 9, valy - 74 - (height >> 10) + 24);
            } else if (kind == 9 && this == screen.bossLeftArm) {
                // Only the left arm draws the arms, at the body's position translated into screen
                // space from this unit's own.
                screen.drawBossArms(g, 1, valx - (super.posX >> 10) + (screen.bossBody.posX >> 10),
                        valy + (super.posY >> 10) - (screen.bossBody.posY >> 10));
            }
        }
    }

    /**
     * Draws per-unit overlays: the HUD strip for the player, burst animations, the flame of weapon
     * 3 and the muzzle sprite of the fire cycle.
     */
    public void paintUnit(Graphics g, int valx, int valy) {
        if (role == 4) {
            if (this.kind == 7) {
                facing = (byte) sideFlag;
            } else if (this.kind == 8) {
                screen.drawBossArms(g, 0, valx, valy);
            } else if (this.kind == 9) {
                facing = 2;
            }
        }
        // The HUD is redrawn only when the score, hp fraction, lives or weapon changes. The player's
        // last values are static, so they are shared across all units.
        long score = totalScore + (screen.state < 4 && screen.state != 3 ? levelScore : 0L);
        // remainHp is hp on a 0 to 255 scale: hp 250 of 500 gives 127.
        int remainHp = hp * 255 / maxHp;
        if (this == screen.player) {
            if (lastHudScore != score || lastHudPercent != remainHp || lastHudLives != lives || lastHudWeapon != weapon) {
                hudDirty = true;
            }
            lastHudWeapon = weapon;
            lastHudScore = score;
            lastHudPercent = remainHp;
            lastHudLives = lives;
        }
        // Only role 0 draws the HUD, and only after a change; the clip is set to the top 34 rows
        // for the fill and set to the rest of the screen afterwards.
        if (role != 2 && role != 4 && hudDirty && role == 0) {
            if (this == screen.player) {
                g.setClip(0, 0, GameCanvas.screenWidth, 34);
                g.setColor(1120836);
                g.fillRect(0, 0, GameCanvas.screenWidth, 34);
            }
            byte animCode = weaponIcons[weapon];
            if (animCode != -1) {
                Sprite.cache[71][animCode].drawFrame(g, 5, 5);
            }
            Sprite pictureImage = Sprite.cache[94][0];
            pictureImage.drawFrame(g, 3, 3);
            Sprite.drawNumber(g, "" + score, 3 + pictureImage.width + 5, 3 + (pictureImage.height >> 1) - 2, 8);
            Sprite.cache[57][0].drawFrame(g, 3, 24);
            int barWidth = Sprite.cache[57][0].width - 4;
            if (remainHp < 0) {
                remainHp = 0;
            }
            if (remainHp > 255) {
                remainHp = 255;
            }
            // The bar fades from red at 0 to nearly pure blue at 255: remainHp 255 gives red 0 and
            // blue 254. Its width rounds barWidth * remainHp / 256, so barWidth 60 at 128 gives
            // 30.
            int r2 = 255 + (-255 * remainHp >> 8);
            int g2 = 0 + (0 * remainHp >> 8);
            int b2 = 0 + (255 * remainHp >> 8);
            int width2 = barWidth * remainHp + 127 >> 8;
            g.setColor(r2, g2, b2);
            g.fillRect(5, 26, width2, 3);
            // Lives are shown only outside mode 1.
            if (GameScreen.mode != 1) {
                Sprite.drawNumber(g, "" + lives, screen.screenWidth - 15, (headImages[0].height - 9 >> 1) + 3 + 2, 1);
                headImages[0].drawFrame(g, screen.screenWidth - 15 - headImages[0].width - 3, 3);
            }
            screen.paintHud(g);
            if (hudDirty) {
                hudDirty = false;
                g.setClip(0, 34, GameCanvas.screenWidth, GameCanvas.screenHeight - 34);
            }
        }
        // Weapons 8 to 17 and 19 draw a short burst animation driven by burstFrame, where -1 means
        // nothing is playing.
        if (weapon >= 8 && weapon <= 17 || weapon == 19) {
            if (burstFrame == -1) {
                return;
            }
            byte offsetX = this.drawOffsetX;
            int drawY = spreadY - drawOffsetY + valy;
            // shotFrame indexes cache 30: frames 0 to 3 for facing 2 and 4 to 7 for facing 5.
            shotFrame = burstFrame;
            int drawX;
            boolean flip;
            if (facing == 2) {
                drawX = valx - offsetX;
                flip = true;
            } else {
                drawX = valx + (width >> 10) + offsetX;
                flip = false;
                shotFrame += 4;
            }
            if (weapon == 19) {
                Sprite burst = Sprite.cache[78][burstFrames[burstFrame]];
                burst.drawFrame(g, valx + (width >> 10) + this.drawOffsetX, drawY - (burst.height >> 1));
            } else {
                try {
                    Sprite shotImage = Sprite.cache[30][shotFrame];
                    if (flip) {
                        drawX -= shotImage.width;
                    }
                    shotImage.drawFrame(g, drawX, drawY - (shotImage.height >> 1));
                } catch (Exception ignored) {}
            }
            return;
        }
        if (!visible) {
            return;
        }
        // Weapon 3 draws a flame frame picked at random on each paint and lifted by its index; it
        // shows for enemies and bosses, or for team units whose variant is 0.
        if (weapon == 3) {
            int offset = spreadX + this.drawOffsetX;
            int anchorY = spreadY - drawOffsetY - 4 + valy;
            int anchorX;
            byte[] t;
            if (facing == 2) {
                anchorX = valx - offset - 8;
                if (animState == 2) {
                    t = flameLeft;
                } else {
                    t = flameLeft;
                }
            } else {
                anchorX = valx + (width >> 10) + offset;
                if (animState == 2) {
                    t = flameRight;
                } else {
                    t = flameRight;
                }
            }
            int flicker = abs(nextRandom()) % t.length;
            if (role == 2 || role == 4 || variant == 0) {
                Sprite.cache[38][t[flicker]].drawFrame(g, anchorX, anchorY - flicker);
            }
            return;
        }
        // During a fire cycle the muzzle sprite for the current state is drawn at the weapon's
        // offset, shifted by its own width when facing 2.
        if (animState != 0 && activeFrames != null) {
            int offset = spreadX + this.drawOffsetX;
            int anchorY = spreadY - drawOffsetY + valy;
            int anchorX;
            int side;
            if (facing == 2) {
                anchorX = valx - offset;
                side = 1;
            } else {
                anchorX = valx + (width >> 10) + offset;
                side = 0;
            }
            Sprite unitImage = frames[activeFrames[side]];
            if (side == 1) {
                anchorX -= unitImage.width;
            }
            unitImage.drawFrame(g, anchorX, anchorY - (unitImage.height >> 1));
        }
    }

    /**
     * Fire cycle: 0 is ready, 1 is wind-up (wakeDelay), 2 is firing (shotDelay per shot), and 3 is
     * cooldown (idleDelay). If the attack bit is released while firing, the cycle skips to
     * cooldown.
     */
    public void animate(int input) {
        // Burst weapons first advance their burst frame every 100 ms: weapon 19 runs through
        // burstFrames and hits on the second-to-last frame, the others run frames 0 to 3 and hit
        // at frame 2. With 6 burstFrames the hit comes at frame 4.
        long tick = this.now;
        if ((weapon >= 8 && weapon <= 17 || weapon == 19) && burstFrame != -1 && tick - burstTime > 100L) {
            burstTime = tick;
            burstFrame++;
            if (weapon == 19) {
                if (burstFrame >= burstFrames.length) {
                    burstFrame = -1;
                } else if (burstFrame == burstFrames.length - 2) {
                    spawnHit();
                }
            } else if (burstFrame >= 4) {
                burstFrame = -1;
            } else if (burstFrame == 2) {
                spawnHit();
            }
        }
        // Bit 0x2000 toggles the power-up outside mode 1 and is cleared from keyState so it acts
        // once per press. With no power-up active, one starts only for team 0 with powerGauge at
        // least 100; one held by this team is ended.
        if ((input & 0x2000) != 0 && GameScreen.mode != 1) {
            GameCanvas.keyState &= ~0x2000;
            if (screen.powerUpTeam == -1) {
                if (team == 0 && screen.powerGauge >= 100) {
                    setGraceMode((byte) 0);
                    screen.powerUpTeam = team;
                    screen.enemiesSlowed = true;
                } else {
                    screen.powerUpTeam = -1;
                }
            } else if (screen.powerUpTeam == team) {
                screen.endPowerUp();
            }
        }
        // With no attack bit a firing cycle drops to cooldown and a ready one releases attackHeld,
        // so a non-automatic weapon, which sets attackHeld when a cycle starts, fires again only
        // after the attack bit is let go.
        if ((input & 0x20) == 0) {
            if (animState == 2) {
                animState = 3;
                animStateTime = this.now;
                activeFrames = idleFrames;
            } else if (animState == 0) {
                attackHeld = false;
                return;
            }
        }
        if (hasSpread) {
            // Spread jitter is rolled only while firing and reset to 0 otherwise.
            if (animState == 2) {
                lastSoundTime = tick;
                if (spreadRangeX != 0) {
                    spreadX = randomInt(spreadRangeX);
                }
                if (spreadRangeY != 0) {
                    spreadY = randomBelow(spreadRangeY);
                }
            } else {
                spreadY = 0;
                spreadX = 0;
            }
        }
        switch (animState) {
            case 0:
                if (attackHeld) {
                    return;
                }
                // frameDelay spaces out cycle starts; each start refills burstShotsLeft and fires
                // its first shot through consumeShot.
                if (tick - animStateTime > frameDelay) {
                    animStateTime = tick;
                    // When ammo runs out, the unit falls back to its base weapon, or to weapon 0
                    // when baseAmmo is 0.
                    if (ammo != 0) {
                        burstShotsLeft = burstShots;
                        if (consumeShot()) {
                            animState = 1;
                            animStateTime = tick;
                            activeFrames = animFrames;
                            if (!autoFire) {
                                attackHeld = true;
                            }
                            return;
                        }
                    }
                    if (baseAmmo == 0) {
                        setWeapon((byte) 0, -1);
                        break;
                    }
                    setWeapon(baseWeapon, baseAmmo);
                }
                break;
            case 1:
                if (tick - animStateTime > wakeDelay) {
                    animState = 2;
                    animStateTime = tick;
                    activeFrames = hitFrames;
                }
                break;
            case 2:
                // Further shots follow every shotDelay until the burst or ammo runs out:
                // burstShots 3 gives one shot when the cycle starts and two more here.
                if (tick - animStateTime > shotDelay) {
                    animStateTime = tick;
                    if (ammo != 0 && consumeShot()) {
                        break;
                    }
                    animState = 3;
                    animStateTime = this.now;
                    activeFrames = idleFrames;
                }
                break;
            case 3:
                if (tick - animStateTime > idleDelay) {
                    animState = 0;
                    animStateTime = tick;
                    activeFrames = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each shot uses up one frame of the current burst. ammo -1 means unlimited ammo. Burst
     * weapons start their animation instead of spawning the hit straight away.
     */
    public boolean consumeShot() {
        // Returns false once the burst is spent, which ends the firing state in animate.
        if (burstShotsLeft == 0L) {
            return false;
        }
        if (ammo != -1) {
            ammo--;
        }
        burstShotsLeft -= 1L;
        if (weapon >= 8 && weapon <= 17 || weapon == 19) {
            // A burst already playing is not restarted, but the shot still counts against ammo and
            // the burst.
            if (burstFrame == -1) {
                burstFrame = 0;
                burstTime = now;
                return true;
            }
            return true;
        }
        spawnHit();
        return true;
    }

    /**
     * Fires one shot from the muzzle: pixel offsets from the spread and draw offsets, mirrored
     * when facing 2, are added to the unit's position taken out of fixed point. The side effect
     * and glow use the muzzle sprite's edge, and fireShot gets the weapon's shot type.
     */
    public void spawnHit() {
        if (hasTurret) {
            turret.takeDamage(-10, false, this);
        }
        int offset = spreadX + drawOffsetX;
        int offsetY = spreadY + drawOffsetY;
        int anchorX;
        int side;
        if (facing == 2) {
            anchorX = -offset;
            side = 1;
        } else {
            anchorX = (width >> 10) + offset;
            side = 0;
        }
        // shotX and shotY are whole pixels: posX >> 10 plus the offset, so facing 2 with offset 6
        // at posX 102400 gives 100 - 6 = 94.
        int shotX = anchorX + (super.posX >> 10);
        int shotY = offsetY + (super.posY >> 10);
        int flashX = shotX;
        if (hitFrames != null) {
            Sprite flash = frames[hitFrames[side]];
            if (side == 1) {
                flashX -= flash.width;
            }
        }
        if (sideways) {
            // The shift is applied after adding 3 px, so all of flashX plus or minus 3 becomes
            // fixed point.
            spawnEffect(screen, (byte) 2, flashX + (side == 0 ? -3 : 3) << 10, shotY + 9 << 10, speedX / 2, 2048, 2, 3, 255);
        }
        // Weapon 19 fires from the right edge with side 0 whatever the facing.
        if (weapon == 19) {
            fireShot(this, screen, shotTypes[weapon], (super.posX + width >> 10) + drawOffsetX, shotY, 0);
        } else {
            fireShot(this, screen, shotTypes[weapon], shotX, shotY, side);
        }
        if (hasFlash) {
            // The glow takes fixed-point coordinates, so the pixel values are shifted back up by
            // 10.
            spawnGlow(screen, flashX << 10, shotY << 10, 20, 60, 255, 255, 60, 0, 0, 0, 40);
        }
    }

    /**
     * All weapon parameters come from the per-weapon tables: 3 frame sets, 2 spread values, 5 timings
     * and 3 flags for each weapon. shots -1 means unlimited. burstShotsLeft starts at wakeDelay.
     */
    public void setWeapon(byte id, int shots) {
        // baseWeapon and baseAmmo are reset here, so a caller that wants a fallback weapon has to
        // set them after this call.
        baseWeapon = 0;
        this.weapon = id;
        baseAmmo = -1;
        ammo = shots;
        animState = 0;
        animStateTime = now;
        spreadY = 0;
        spreadX = 0;
        frames = Sprite.cache[38];
        activeFrames = null;
        // Weapon 6, for example, reads animFrameTable entries 18 to 20, spreadTable 12 and 13,
        // timingTable 30 to 34 and flagTable 18 to 20.
        animFrames = animFrameTable[id * 3];
        hitFrames = animFrameTable[id * 3 + 1];
        idleFrames = animFrameTable[id * 3 + 2];
        spreadRangeX = spreadTable[id * 2];
        spreadRangeY = spreadTable[id * 2 + 1];
        hasSpread = spreadRangeX != 0 || spreadRangeY != 0;
        wakeDelay = timingTable[id * 5];
        shotDelay = timingTable[id * 5 + 1];
        idleDelay = timingTable[id * 5 + 2];
        frameDelay = timingTable[id * 5 + 3];
        burstShots = timingTable[id * 5 + 4];
        autoFire = flagTable[id * 3];
        sideways = flagTable[id * 3 + 1];
        hasFlash = flagTable[id * 3 + 2];
        burstShotsLeft = wakeDelay;
        attackHeld = false;
    }
}
