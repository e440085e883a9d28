/*
 * Builds and animates one side's half of the battle screen for a unit. The constructor derives a
 * movement kind from the unit type, loads the terrain tiles (reusing the attacker group's when
 * they match) and creates one sprite per health bar at spawn positions mirrored for the right
 * side. Each frame, update() shakes the squad while it recoils, then runs one of three state
 * machines (projectile sequence for kinds 0, 1 and 5, flash-and-bob for kind 6, walk forward and
 * back for kinds 2 to 4) and steps the animations. Every machine reaches its hit by calling
 * opponent.explode(), which reads alive and finalHealth, trims the sprite arrays to the survivors
 * and spawns death effects, then sets finished. The right-side group reads game.attackerGroup in
 * its constructor, so the attacking group must be built and stored there first.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One side's squad of units in the battle scene.
 */
public class EnemyGroup
{
    /**
     * Tile image index for each terrain type.
     * Terrain types that share the same tile have the same number.
     */
    public static final byte[] TILE_INDEX = { 0, 1, 2, 3, 3, 4, 5, 6, 6 };

    /** The ids of the sounds played by each group type.
     *  -1 = no sound
     */
    public static final int[] EFFECT_IDS = { -1, 11, -1, 11, 12, 11, -1, 9, 13, 13, -1 };

    /** Movement kind for each group type */
    private static final byte[] STATE_KIND = { 2, 0, 2, 0, 6, 5, 3, 0, 1, 5, 4 };
    /** The animation frames. {@code frames[a][b][c]} - movement kind[a], side[b], frame sequence[c] */
    private static final byte[][][][] ANIM_FRAMES
        = {
        { { { 2 }, { 3 } }, { { 0 }, { 1 } } },
        { { { 2, 3 }, { 2 } }, { { 0, 1 }, { 0 } } },
        { { { 2 }, { 3 }, { 2 } }, { { 0 }, { 1 }, { 0 } } },
        { { { 2 }, { 1, 3, 5, 4 } }, { { 0 }, { 1, 3, 5, 4 } } },
        { { { 4 }, { 3, 4 }, { 5 }, { 0, 1 } }, { { 1 }, { 0, 1 }, { 2 }, { 3, 4 } } },
        { { { 2 }, { 3 } }, { { 0 }, { 1 } } },
        { { { 0, 1 } }, { { 0, 1 } } }
    };

    /** Animation of the effect sprites, by side */
    private static final byte[][] FLIP_BY_SIDE = { { 1 },
                                                   { 0 } };

    /**
     * Health number drawn by paintBackground; it starts at the unit's health and changes only when
     * explode copies in finalHealth.
     */
    public int shownHealth;
    public GameScreen game;
    /**
     * Movement kind taken from STATE_KIND; it selects the ANIM_FRAMES row and, in update(), which
     * state machine runs.
     */
    public byte kind;
    /**
     * Current step of the running state machine. No switch handles 6, so a group in state 6 stands
     * idle until start() sets it back to 0.
     */
    public int state = 0;
    /** Push back and step values when attacking, by side */
    public static final byte[] RECOIL_X =
        { 12, -12 },
        STEP_X = { 3, -3 };
    /** Horizontal shake offset while recoiling */
    public int jitter;
    /**
     * stepIndex is the sub-step of state 0 in updateSequence and updateBob, and in the walk
     * machine the number of sprites released so far. bobOffset is a vertical shake added to every
     * sprite. effectId is a sound id from EFFECT_IDS, and updateSequence skips it when it is -1.
     */
    public int stepIndex,
               bobOffset,
               effectId;
    /**
     * Number of body tiles across and down the half screen, rounded up in the constructor.
     */
    public int columns,
               rows;
    /**
     * Counter for updateBob's last sub-step, raised by 40 per frame up to 200 and cleared when the
     * flash ends.
     */
    public int bobY;
    /**
     * total is the sprite count at construction and never changes. remaining is the count still
     * shown and drawn. alive is the survivor count that explode reads but this class never
     * assigns. defeated is total minus alive, used both to pick the removed sprites and to offset
     * spawnPos for survivors. finalHealth becomes shownHealth on each hit.
     */
    public int total,
               remaining,
               alive,
               defeated,
               startHealth,
               finalHealth;
    /**
     * Delay of state 0's second sub-step in updateSequence: 400 ms, or 0 for kind 5.
     */
    public int waitTime;
    /**
     * game.time at which the current wait began; each state compares against it and resets it when
     * moving on.
     */
    public long waitStart;
    public int animDelay; // duration between two animation frames
    public int[] lastStepTime; // the time the last animation was changed for each sprite
    public byte[][] frames; // the animation frames
    /**
     * Shared projectile sprite and the template of all units.
     */
    public Sprite sharedSprite,
                  template;
    /**
     * Per-group copy of an effect sprite (kinds 2 and 4, and type 9's muzzle flash), so its frame
     * order can follow this group's side.
     */
    public Sprite effectSprite;
    public int[] phase; // movement phase of each monster
    public int[] offsetY; // Y offset of each monster
    /**
     * Projectile sprites of the current attack.
     */
    public Sprite[] projectiles;
    /** Sprites of all shown monsters in the squad */
    public Sprite[] sprites;
    /**
     * bobTime is when updateBob last spawned smoke, and for type 8 when its hop began. timeMark is
     * when the recoil started; update ends the recoil 300 ms later.
     */
    public long   bobTime,
                    timeMark;
    /**
     * finished becomes true when a state machine completes. attacking holds while the sequence
     * shows an attack frame, and pauses type 8's hop.
     */
    public boolean visible = false,
                     started = false,
                     recoiling = false,
                     finished = false,
                     attacking = false;
    /** Background tiles: body and ground */
    public TintedImage bodyTiles,
                       groundTile;
    /** Terrain of the squad's map position and the tile variant used to draw it */
    public byte terrain,
                tileVariant;
    /**
     * 0 for the left, attacking half and 1 for the right half; it indexes RECOIL_X, STEP_X,
     * FLIP_BY_SIDE and ANIM_FRAMES.
     */
    public byte side;
    public Unit unit;
    public EnemyGroup opponent; // the group hit by this group's attack
    public boolean[] flip; // to alternate the jumping of each sprite in group
    public int[][] spawnPos; // spawn positions of each sprite in group
    /**
     * Height of the ground strip, or 0 without one; body tiles are drawn below it.
     */
    public int groundY;

    /**
     * Construct a squad for a fighting unit.
     * @param world    Parent game screen
     * @param unit     The unit this squad shows
     * @param isAttackingSquad  true for the left, attacking side
     */
    public EnemyGroup( GameScreen world, Unit unit, boolean isAttackingSquad ) throws Exception
    {
        game = world;
        this.unit = unit;
        // Each lookup is indexed by unit.type, so the type must be within the length of STATE_KIND
        // and EFFECT_IDS (11 entries).
        kind = STATE_KIND[ unit.type ];
        animDelay = 200;
        effectId = EFFECT_IDS[ unit.type ];
        // With a delay of 0, kind 3 sprites step a frame on every update.
        if( kind == 3 )
            animDelay = 0;
        shownHealth
            = startHealth
            = unit.health;
        // One sprite per health bar. Every per-sprite array is sized by total, while remaining
        // shrinks with each explode.
        total = unit.getHealthBars();
        remaining = total;

        // Right-half sprites are shifted by halfWidth so that they sit in the right half of the
        // screen.
        int offsetX = 0;
        // The attacker starts at once in state 0, and the defender waits in state 6.
        if( isAttackingSquad )
        {
            side = 0;
            jitter = 0;
            start();
        }
        else
        {
            offsetX = MainCanvas.halfWidth;
            side = 1;
            state = 6;
        }
        // frames[0] is the idle sequence set below. The state machines switch to frames[1] and
        // beyond, so the row for this kind must have enough sequences.
        frames = ANIM_FRAMES[ kind ][ side ];
        terrain = world.tileTypeAt( unit.tileX, unit.tileY );
        tileVariant = terrain;
        // Terrain 2 draws with variant 1. For example, an attacker on terrain 1 and a defender on
        // terrain 2 share bodyTiles but load their ground strips separately, since those compare
        // terrain rather than variant.
        if( terrain == 2 )
            tileVariant = 1;
        // Body tile: reuse the previous group's tiles when possible
        if( side == 1 && tileVariant == world.attackerGroup.tileVariant )
            bodyTiles = world.attackerGroup.bodyTiles;
        else
            bodyTiles = new TintedImage( "t" + EnemyGroup.TILE_INDEX[ tileVariant ] );

        // Ground tile: the top row of the background, reused when possible
        if( side == 1 && terrain == world.attackerGroup.terrain )
            groundTile = world.attackerGroup.groundTile;
        else
            try
            {
                // A terrain without a background image throws here. groundTile is then null,
                // groundY stays 0 and paintBackground skips the strip.
                groundTile = new TintedImage(
                    "t" + TILE_INDEX[ terrain ] + "_bg" );
            }
            catch( Exception e ) // no such background tile
            {
                groundTile = null;
            }
        if( groundTile != null )
            groundY = groundTile.height;

        // Columns and rows are rounded up so a partial tile covers the edge. With halfWidth 100
        // and 16-pixel tiles, columns is 7.
        columns = MainCanvas.halfWidth / bodyTiles.width;
        if( MainCanvas.halfWidth % bodyTiles.width != 0 )
            columns ++;
        // The rows cover the height below the ground strip, again rounded up. With screenHeight
        // 170, groundY 20 and 16-pixel tiles, 150 / 16 gives 9 with 6 left over, so rows is 10.
        rows = ( MainCanvas.screenHeight - groundY ) / bodyTiles.height;
        if( ( MainCanvas.screenHeight - groundY ) % bodyTiles.height != 0 )
            rows ++;

        // Every unit sprite is copied from this template, and its width drives the mirroring in
        // spawnPos and offsetFor.
        template = new Sprite( unit.type + "", unit.side );
        // The source sprites are cached on the game screen and created on first use only, so both
        // groups share them. Kinds 2 and 4 take their own copy so that each side gets its frame
        // order.
        if( kind == 2 || kind == 4 )
        {
            if( world.effect0Sprite == null )
                world.effect0Sprite = new Sprite( "e0" );
            effectSprite = new Sprite( world.effect0Sprite );
            effectSprite.setFrameOrder( EnemyGroup.FLIP_BY_SIDE[ side ] );
        }
        else if( unit.type == 9 )
        {
            if( world.effect1Sprite == null )
                world.effect1Sprite = new Sprite( "e1" );
            // Type 9 shares the e1 projectile image and owns its e2 muzzle flash.
            sharedSprite = world.effect1Sprite;
            effectSprite = new Sprite( "e2" );
            effectSprite.setFrameOrder( EnemyGroup.FLIP_BY_SIDE[ side ] );
        }
        else if( unit.type == 5 )
        {
            if( world.effect3Sprite == null )
                world.effect3Sprite = new Sprite( "e3" );
            sharedSprite = world.effect3Sprite;
        }
        else if( unit.type == 7 )
        {
            if( world.effect4Sprite == null )
                world.effect4Sprite = new Sprite( "e4" );
            sharedSprite = world.effect4Sprite;
        }
        else if( unit.type == 3 )
        {
            // Type 3 takes the game screen's spark sprite as it is, without lazy creation.
            sharedSprite = world.sparkSprite;
        }
        else if( unit.type == 8 )
        {
            if( world.effect5Sprite == null )
                world.effect5Sprite = new Sprite( "e5" );
            sharedSprite = world.effect5Sprite;
        }

        // On the right side x is mirrored within the half. With halfWidth 120, pattern x 20 in
        // pixels and template width 16, x is 84, and offsetX later adds 120 to give 204.
        spawnPos = new int[ unit.patterns.length ][ 2 ];
        for( int i = 0; i < spawnPos.length; i ++ )
        {
            if( side == 0 )
                spawnPos[ i ][ 0 ] = MainCanvas.toPixelX( unit.patterns[ i ][ 0 ] );
            else // mirrored
                spawnPos[ i ][ 0 ] = (short)( MainCanvas.halfWidth - MainCanvas.toPixelX( unit.patterns[ i ][ 0 ] ) - template.getWidth() );
            spawnPos[ i ][ 1 ] = MainCanvas.toPixelY( unit.patterns[ i ][ 1 ] );
        }
        // The loop below reads spawnPos[i] for every i below total, so the unit needs at least
        // total pattern entries.
        phase = new int[ total ];
        offsetY = new int[ total ];
        sprites = new Sprite[ total ];
        lastStepTime = new int[ total ];
        // Type 4 is the only type of kind 6, the kind whose updateBob reads flip.
        if( unit.type == 4 )
            flip = new boolean[ total ];

        for( int i = 0; i < total; i ++ )
        {
            phase[ i ] = 0;
            sprites[ i ] = new Sprite( template );
            sprites[ i ].setPosition( spawnPos[ i ][ 0 ] + offsetX,
                                    spawnPos[ i ][ 1 ] );
            setFrame( i, frames[ 0 ] );
            // Types 8 and 4 float 8 to 15 pixels above their spawn y, and type 4 replaces this
            // value just below.
            if( unit.type == 8 || unit.type == 4 )
                offsetY[ i ] = -8 - ( Math.abs( MainCanvas.random() ) % 8 );
            if( unit.type == 4 )
            {
                // MainCanvas.random() may be negative, so % 5 gives -4..4: offsetY -12..-4 and a phase
                // whose sign sets the first bob direction.
                offsetY[ i ] = ( MainCanvas.random() % 5 ) - 8;
                // When flip is true, updateBob counts phase down, so negative phases continue in
                // their current direction first.
                phase[ i ] = MainCanvas.random() % 5;
                flip[ i ] = phase[ i ] < 0;
            }
        }
    }

    /** @return  {@code offset} mirrored for the right side */
    public int offsetFor( Sprite other, int offset )
    {
        if( side == 1 ) // Mirror offset
        {
            // With template width 24, offset 5 and other width 8, the result is 24 - 5 - 8 = 11,
            // so the effect sits as far from the right edge as it would from the left on side 0.
            return template.getWidth()
                   - offset - other.getWidth();
        }
        return offset;
    }

    /** Restart a given animation sequence for a specific Sprite */
    public void setFrame( int index, byte[] animation )
    {
        sprites[ index ].setFrameOrder( animation );
        // The reset time makes the new sequence's first frame last a full animDelay before update
        // steps it.
        lastStepTime[ index ] = (int) game.time;
    }

    public void start()
    {
        // State 0 is the entry point of every machine. stepIndex is not reset here; the walk
        // machine leaves it at 0, but the sequence and bob machines leave it at 1.
        started = true;
        state = 0;
        // waitStart is the start time of the current wait in each state machine.
        waitStart = game.time;
    }

    /** Attack sequence with projectiles */
    public void updateSequence()
    {
        switch( state )
        {
            // Waits 200 ms, prepares the attack once, then waits waitTime before launching.
            case 0:
                if( stepIndex == 0 )
                {
                    if( game.time - waitStart >= 200 )
                    {
                        waitTime = 400;
                        // Kind 5 (types 5 and 9) needs no delay. Type 3 raises a spark above each
                        // sprite, where it waits until state 2 gives it speed.
                        projectiles = new Sprite[ remaining ];
                        for( int i = 0; i < remaining; i ++ )
                        {
                            if( kind == 5 )
                                waitTime = 0;
                            else if( unit.type == 3 )
                            {
                                setFrame( i, frames[ 1 ] );
                                projectiles[ i ] = Sprite.create( sharedSprite,
                                                                 0, 0, -1, 0, (byte) 0 );
                                // Centred horizontally: x = posX + (sprite width - spark width) /
                                // 2, with the spark's bottom touching the sprite's top.
                                projectiles[ i ].setPosition(
                                    sprites[ i ].posX + ( sprites[ i ].getWidth() - projectiles[ i ].getWidth() ) / 2,
                                    sprites[ i ].posY - projectiles[ i ].getHeight() );
                                game.effects.addElement( projectiles[ i ] );
                                projectiles[ i ].clipToSide = true;
                            }
                        }
                        stepIndex = 1;
                        waitStart = game.time;
                    }
                }
                // This check also runs in the same call that just set stepIndex to 1. For kind 5,
                // waitTime 0 and a fresh waitStart give 0 >= 0, so it reaches state 2 at once.
                if( stepIndex == 1 )
                {
                    if( game.time - waitStart >= waitTime )
                    {
                        state = 2;
                        waitStart = game.time;
                    }
                }
                break;

            // Runs for a single update and then hands over to state 5.
            case 2: // launch the projectiles
                if( unit.type == 3 )
                {
                    for( int i = 0; i < remaining; i ++ )
                        projectiles[ i ].velocityX = STEP_X[ side ];
                }
                else
                {
                    // Type 7 shakes its own squad as it fires.
                    if( unit.type == 7 )
                        startRecoil();
                    // Replaces the array from state 0, so state 5 tracks only the projectiles made
                    // here.
                    projectiles = new Sprite[ remaining ];
                    for( int i = 0; i < remaining; i ++ )
                    {
                        // Kind 5 shows the attack frame without setting attacking, and type 9 adds
                        // a muzzle flash 5 pixels in (mirrored on the right) and 2 pixels down.
                        if( kind == 5 )
                        {
                            setFrame( i, frames[ 1 ] );
                            if( unit.type == 9 )
                            {
                                Sprite muzzle = Sprite.create( effectSprite,
                                    0, 0, 1, 200, (byte) 0 );
                                muzzle.setPosition(
                                    sprites[ i ].posX + offsetFor( muzzle, 5 ),
                                    sprites[ i ].posY + 2 );
                                game.effects.addElement( muzzle );
                            }
                        }
                        else
                        {
                            setFrame( i, frames[ 1 ] );
                            attacking = true;
                        }
                        // Speeds are STEP_X scaled: 9 pixels for type 1, 30 for type 7 and 6 for
                        // the rest, negative on the right side. Each projectile starts at the
                        // sprite's front edge, or 18 pixels in for type 7.
                        if( unit.type == 1 )
                        {
                            projectiles[ i ] = Sprite.create( null,
                                                             STEP_X[ side ] * 3, -4, -1, 0, (byte) 3 );
                            projectiles[ i ].setPosition(
                                sprites[ i ].posX
                                + offsetFor( projectiles[ i ], sprites[ i ].getWidth() ),
                                sprites[ i ].posY );
                        }
                        else if( unit.type == 7 )
                        {
                            projectiles[ i ] = Sprite.create( sharedSprite,
                                                             STEP_X[ side ] * 10, -8, -1, 0, (byte) 0 );
                            projectiles[ i ].setPosition(
                                sprites[ i ].posX + offsetFor( projectiles[ i ], 18 ),
                                sprites[ i ].posY );
                        }
                        else
                        {
                            projectiles[ i ] = Sprite.create( sharedSprite,
                                                             STEP_X[ side ] * 2, 0, -1, 0, (byte) 0 );
                            projectiles[ i ].setPosition(
                                sprites[ i ].posX
                                + offsetFor( projectiles[ i ], sprites[ i ].getWidth() ),
                                sprites[ i ].posY );
                        }
                        // Type 7's projectile keeps its default frame order, while the others
                        // follow FLIP_BY_SIDE.
                        if( unit.type != 7 )
                            projectiles[ i ].setFrameOrder( EnemyGroup.FLIP_BY_SIDE[ side ] );
                        game.effects.addElement( projectiles[ i ] );
                        projectiles[ i ].clipToSide = true;
                    }
                    // One sound plays per volley, not one per projectile.
                    if( effectId != -1 )
                        MainCanvas.playSound( effectId, 1 );
                }
                state = 5;
                break;

            case 3: // wait, then hit the other group
                // Types 7 and 1 keep their attack frame. Phase -2 restarts type 8's hop counter in
                // update().
                if( game.time - waitStart >= 400 )
                {
                    if( unit.type != 7 && unit.type != 1 ) // keep attack frame
                    {
                        for( int i = 0; i < remaining; i ++ ) // recover old frame
                        {
                            setFrame( i, frames[ 0 ] );
                            attacking = false;
                            phase[ i ] = -2;
                        }
                    }
                    // opponent must be set before the attack reaches this point.
                    opponent.explode();
                    // Every type but 1 also shakes the screen on impact.
                    if( unit.type != 1 )
                        game.shake( 200 );
                    state = 7;
                    waitStart = game.time;
                }
                break;

            case 5: // wait until all projectiles left the side
            {
                // This flag stays true only if every projectile is past the centre line. With no
                // projectiles, the machine moves on at once.
                boolean rocketRemoved = true;
                for( int i = 0; i < projectiles.length; i ++ )
                {
                    if( side == 0 )
                    {
                        // A left-side projectile counts as gone once its x passes the centre, and
                        // a right-side one once its right edge is left of the centre.
                        if( projectiles[ i ].posX > MainCanvas.halfWidth )
                            game.effects.removeElement( projectiles[ i ] );
                        else
                            rocketRemoved = false;
                    }
                    else if( side == 1 )
                    {
                        if( projectiles[ i ].posX + projectiles[ i ].getWidth()
                            < MainCanvas.halfWidth )
                            game.effects.removeElement( projectiles[ i ] );
                        else
                            rocketRemoved = false;
                    }
                }
                if( rocketRemoved )
                {
                    // projectiles are removed from effects as each passes, so the whole loop must be
                    // checked before moving on.
                    state = 3;
                    waitStart = game.time;
                }
            }
            break;

            case 7: // finished
                // The group is marked finished 500 ms after the hit.
                if( game.time - waitStart >= 500 )
                    finished = true;
                break;
        }
    }

    /** Start the shake of the squad */
    public void startRecoil()
    {
        // The device vibrates for 200 ms, while update() shakes the sprites for 300 ms from
        // timeMark.
        MainCanvas.vibrate( 200 );
        recoiling = true;
        timeMark = game.time;
    }

    /** Attack sequence with a screen flash and bobbing sprites */
    public void updateBob()
    {
        switch( state ) // movement state
        {
            // After 200 ms, the sound plays and the animation speeds up. Every 200 ms animDelay
            // drops by 20 (100, 80, 60, 40, 20, 0), so the flash starts about one second later.
            case 0:
                if( stepIndex == 0 ) // wait
                {
                    animDelay = 100;
                    if( game.time - waitStart >= 200 )
                    {
                        stepIndex = 1;
                        waitStart = game.time;
                        MainCanvas.playSound( effectId, 1 );
                    }
                }
                else if( stepIndex == 1 ) // faster animation
                {
                    if( game.time - waitStart >= 200 )
                    {
                        animDelay -= 20;
                        if( animDelay <= 0 )
                        {
                            game.flashScreen = true;
                            state = 5;
                        }
                        // waitStart is also reset when the flash starts, so state 5's 500 ms are
                        // counted from the flash.
                        waitStart = game.time;
                    }
                }
                else
                {
                    if( bobY >= 200 )
                    {
                        game.flashScreen = true;
                        state = 5;
                    }
                    else
                    {
                        bobY += 40;
                    }
                }
                break;

            // Types with kind 6 finish 400 ms after the hit and then go idle in state 6.
            case 3: // wait
                if( game.time - waitStart >= 400 )
                {
                    finished = true;
                    state=6;
                }
                break;

            case 5: // end the flash and hit the other group
                if( game.time - waitStart >= 500 )
                {
                    game.flashScreen = false;
                    bobY = 0;
                    opponent.explode();
                    state = 3;
                    waitStart = game.time;
                }
                break;
        }
        // Every 300 ms, one smoke puff spawns at each sprite's centre, bob included.
        boolean spawnParticle = false;
        if( game.time - bobTime >= 300 )
        {
            spawnParticle = true;
            bobTime = game.time;
        }
        for( int i = 0; i < sprites.length; i ++ )
        {
            if( spawnParticle )
            {
                Sprite smoke = Sprite.create( null,
                                               0, 0, 1, 500, (byte) 4 );
                smoke.setPosition(
                    sprites[ i ].posX + ( sprites[ i ].getWidth() >> 1 ),
                    sprites[ i ].posY + ( sprites[ i ].getHeight() >> 1 )
                    + bobOffset + offsetY[ i ] );
                game.effects.addElement( smoke );
            }
            // bob
            if( ( flip[ i ] && phase[ i ] <= -4 )
                || ( !flip[ i ] && phase[ i ] >= 4 ) )
                flip[ i ] = !flip[ i ]; // change direction every 4
            if( flip[ i ] )
                phase[ i ] -= 1;
            else
                phase[ i ] += 1;
            offsetY[ i ] += phase[ i ] / 2;
        }
    }

    /** Game Loop update: shake, movement by kind and animation. */
    public void update()
    {
        // jitter alternates between 2 and -2 on each frame of the recoil, so sprites shake
        // sideways by 4 pixels, and both offsets are cleared when the recoil ends.
        if( recoiling )
        {
            if( game.time - timeMark >= 300 )
            {
                recoiling = false;
                jitter = bobOffset = 0;
            }
            else
            {
                if( jitter > 0 )
                    jitter = -2;
                else
                    jitter = 2;
                bobOffset = MainCanvas.random() % 1;
            }
        }
        // Updating, depending on the kind.
        if( STATE_KIND[ unit.type ] == 1
            || STATE_KIND[ unit.type ] == 5
            || STATE_KIND[ unit.type ] == 0 )
            updateSequence();
        else if( STATE_KIND[ unit.type ] == 6 )
            updateBob();
        else // groups that walk forward and back
        {
            switch( state )
            {
                // Kind 4 switches to its charge frames and counts phase from 0 up to 24. The other
                // kinds use -6 to mean that the next step begins a jump.
                case 0: // wait then start
                    if( game.time - waitStart >= 200 )
                    {
                        if( kind == 4 )
                        {
                            for( int i = 0; i < remaining; i ++ )
                            {
                                setFrame( i, frames[ 1 ] );
                                phase[ i ] = 0; // reset
                            }
                        }
                        else
                        {
                            for( int i = 0; i < phase.length; i++ )
                                phase[ i ] = -6; // mark idle
                        }
                        state = 2;
                    }
                    break;

                case 2: // move forward, one more sprite each frame
                {
                    // One more sprite is released each frame, so sprite i starts moving on frame i
                    // + 1 and the squad advances in a ripple.
                    if( stepIndex < remaining )
                        stepIndex++;
                    boolean done = true;
                    for( int i = 0; i < stepIndex; i ++ )
                    {
                        if( kind == 4 )
                        {
                            if( phase[ i ] != -1 )
                            {
                                // Kind 4 slides STEP_X pixels per frame while phase rises by 3, so
                                // it arrives after 8 frames and 24 pixels.
                                sprites[ i ].setPosition(
                                    sprites[ i ].posX + STEP_X[ side ],
                                    sprites[ i ].posY );
                                phase[ i ] += 3;
                                if( phase[ i ] >= 24 )
                                {
                                    setFrame( i, frames[ 2 ] );
                                    Sprite effect = Sprite.create(
                                        effectSprite, 0, 0, 1, 150, (byte) 0 );
                                    effect.setPosition(
                                        sprites[ i ].posX + offsetFor( effect, 10 ),
                                        sprites[ i ].posY + 3 );
                                    game.effects.addElement( effect );
                                    phase[ i ] = -1; // arrived
                                }
                                else
                                    done = false;
                            }
                        }
                        else
                        {
                            // A jump runs phase from -6 to 6, 13 frames. The vertical steps sum to
                            // 0, so a sprite lands at its own height, 39 pixels ahead.
                            if( phase[ i ] <= 6 )
                            {
                                if( phase[ i ] == -6 ) // start of the jump
                                    setFrame( i, frames[ 1 ] );
                                sprites[ i ].setPosition(
                                    sprites[ i ].posX + STEP_X[ side ],
                                    sprites[ i ].posY + phase[ i ] );
                                phase[ i ] ++;
                                done = false;
                            }
                            else if( phase[ i ] == 7 )
                            {
                                // Phase 7 takes one extra tick to land. Phase 8 matches neither
                                // branch and leaves done unchanged.
                                phase[ i ] ++;
                                if( kind == 2 )
                                {
                                    setFrame( i, frames[ 0 ] );
                                    Sprite effect = Sprite.create(
                                        effectSprite, 0, 0, 1, 150, (byte) 0 );
                                    effect.setPosition(
                                        sprites[ i ].posX + offsetFor( effect, 8 ),
                                        sprites[ i ].posY + 3 );
                                    game.effects.addElement( effect );
                                }
                            }
                        }
                    }
                    if( done )
                    {
                        // Phases are reset for the return trip. explode then drops the defeated
                        // sprites, so only survivors walk back.
                        for( int i = 0; i < phase.length; i++ )
                        {
                            if( kind == 4 )
                                phase[ i ] = 0; // reset
                            else
                                phase[ i ] = -6; // mark idle
                        }
                        stepIndex = 0;
                        state = 5;
                        opponent.explode();
                        game.shake( 200 );
                        waitStart = game.time;
                    }
                    break;
                }
                case 5: // wait before moving back
                    // Kind 4 waits 400 ms, then jumps back RECOIL_X (12 pixels) and plays its
                    // retreat frames. Other kinds wait 50 ms.
                    if( kind == 4 )
                    {
                        if( game.time - waitStart >= 400 )
                        {
                            for( int i = 0; i < remaining; i ++ )
                            {
                                sprites[ i ].setPosition( sprites[ i ].posX - RECOIL_X[ side ],
                                                        sprites[ i ].posY );
                                setFrame( i, frames[ 3 ] );
                            }
                            state = 3;
                        }
                        break;
                    }
                    if( game.time - waitStart >= 50 )
                        state = 3;
                    break;

                case 3: // move back to the starting position
                    if( stepIndex < remaining )
                        stepIndex++;
                    boolean done = true;
                    for( int i = 0; i < stepIndex; i ++ )
                    {
                        if( kind == 4 )
                        {
                            if( phase[ i ] != -1 )
                            {
                                sprites[ i ].setPosition( sprites[ i ].posX - STEP_X[ side ],
                                                                          sprites[ i ].posY );
                                phase[ i ] += 3;
                                if( phase[ i ] >= 24 ) // back at the starting position
                                {
                                    // Kind 4's return nets to zero: forward 24, back 12, back 24
                                    // and forward 12 again.
                                    sprites[ i ].setPosition( sprites[ i ].posX + RECOIL_X[ side ],
                                                                              sprites[ i ].posY );
                                    setFrame( i, frames[ 0 ] );
                                    phase[ i ] = -1; // arrived
                                }
                                else
                                    done = false;
                            }
                        }
                        else
                        {
                            if( phase[ i ] <= 6 )
                            {
                                // Type 6 (the only kind 3 type) keeps its current frames while
                                // jumping back.
                                if( unit.type != 6 )
                                    if( phase[ i ] == -6 ) // start of the jump
                                        setFrame( i, frames[ 2 ] );
                                sprites[ i ].setPosition( sprites[ i ].posX - STEP_X[ side ],
                                                          sprites[ i ].posY + phase[ i ] );
                                phase[ i ] ++;
                                done = false;
                            }
                            else if( phase[ i ] == 7 )
                            {
                                phase[ i ] ++;
                                setFrame( i, frames[ 0 ] );
                            }
                        }
                    }
                    if( done )
                    {
                        // Ending in state 6 leaves the group idle and marks it finished.
                        finished = true;
                        state = 6;
                        waitStart = game.time;
                    }
                    break;
            }
        }
        // Type 8 hops on its own. When offsetY climbs back to -8, phase restarts at -6 and the
        // frame advances. offsetY gains phase >> 2, which rounds negatives down, so the sprite
        // rises at first and falls once phase turns positive.
        if( unit.type == 8 )
        {
            for( int i = 0; i < sprites.length; i ++ )
            {
                if( ! attacking )
                {
                    if( offsetY[ i ] >= -8 )
                    {
                        phase[ i ] = -6;
                        sprites[ i ].nextFrame();
                        bobTime = game.time;
                    }
                    else if( sprites[ i ].frameIndex == 1 )
                    {
                        if( game.time - bobTime >= 200 )
                            sprites[ i ].nextFrame();
                    }
                    phase[ i ] ++;
                    offsetY[ i ] += phase[ i ] >> 2;
                }
            }
        }
        else // advance each animation after its delay
        {
            for( int i = 0; i < sprites.length; i ++ )
            {
                // Each sprite keeps its own timer, so sprites restarted by setFrame at different
                // times step independently.
                if( game.time - lastStepTime[ i ] >= animDelay )
                {
                    sprites[ i ].nextFrame();
                    lastStepTime[ i ] = (int) game.time;
                }
            }
        }
    }

    /** Removes the defeated units and spawns their death effects */
    public void explode()
    {
        // defeated uses the fixed total, so it counts sprites removed since construction. The
        // first defeated sprites in the array are the ones removed. For example, total 5 and alive
        // 3 removes sprites 0 and 1, and sprites 2 to 4 become 0 to 2.
        startRecoil();
        defeated = total - alive;
        remaining = alive;
        // finalHealth becomes the shown health after the hit.
        shownHealth = finalHealth;

        for( int i = 0; i < defeated; i++ )
        {
            Sprite soul = Sprite.create( game.soulSprite,
                                                 0, -2, 1, 150, (byte) 0 );
            Sprite smoke = Sprite.create( game.smokeSprite,
                                           0, 0, 1, 100, (byte) 0 );
            // The soul and smoke are centred on the sprite, with their bottoms 3 pixels below its
            // feet, and the explosion is placed at its centre.
            soul.setPosition(
                sprites[ i ].posX + ( sprites[ i ].getWidth() - soul.getWidth() ) / 2,
                sprites[ i ].posY + sprites[ i ].getHeight() - soul.getHeight() + 3 );
            smoke.setPosition(
                sprites[ i ].posX + ( sprites[ i ].getWidth() - smoke.getWidth() ) / 2,
                sprites[ i ].posY + sprites[ i ].getHeight() - smoke.getHeight() + 3 );
            game.effects.addElement( soul );
            game.effects.addElement( smoke );
            Sprite explosion = Sprite.create( null, 0, 0, 1, 800, (byte) 2 );
            explosion.setPosition(
                sprites[ i ].posX + ( sprites[ i ].getWidth() >> 1 ),
                sprites[ i ].posY + ( sprites[ i ].getHeight() >> 1 ) );
            game.effects.addElement( explosion );
        }
        // update the sprites array to remove those killed
        Sprite[] beforeAfter = new Sprite[ remaining ];
        // System.arraycopy copies overlapping ranges within one array as if through a temporary
        // copy, so shifting in place is correct.
        System.arraycopy( sprites, defeated, beforeAfter, 0, remaining );
        sprites = beforeAfter;
        // The survivors' offsets, phases and animation times move down with them.
        System.arraycopy( offsetY, defeated, offsetY, 0, remaining );
        System.arraycopy( phase, defeated, phase, 0, remaining );
        System.arraycopy( lastStepTime, defeated, lastStepTime, 0, remaining );
        if( flip != null )
            System.arraycopy( flip, defeated, flip, 0, remaining );
        MainCanvas.playSound( 1, 1 );
    }

    /** Paints the squad's sprites. */
    public void paintSprites( Graphics g )
    {
        // The white flash is drawn before this squad's sprites, so type 4's units stay visible
        // over it.
        if( unit.type == 4 && game.flashScreen )
        {
            g.setColor( 0xFFFFFF );
            g.fillRect( 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight );
        }
        for( int i = 0; i < remaining; i ++ )
        {
            // Sprites are offset by the sideways shake and by the vertical shake plus each one's
            // hover or bob.
            sprites[ i ].draw( g, jitter, bobOffset + offsetY[ i ] );
        }
    }

    /**
     * Draw the shadows of the squad's sprites.
     */
    public void paintShadows( Graphics g )
    {
        g.setColor( 0x505050 );
        for( int i = 0; i < remaining; i ++ )
        {
            Sprite sprite = sprites[ i ];
            // Only kinds 1, 2, 3 and 6 cast shadows. Each shadow uses the sprite's spawn y,
            // matched to survivors through the + defeated offset, so it stays on the ground while
            // the sprite jumps or bobs. A 20-pixel-tall sprite gets a 5-pixel-tall ellipse whose
            // top is 16 pixels down.
            if( kind == 1
                || kind == 2
                || kind == 3
                || kind == 6 )
                g.fillArc( sprite.posX,
                           spawnPos[ i + defeated ][ 1 ] + ( sprite.getHeight() * 4 / 5 ),
                           sprite.getWidth(), sprite.getHeight() / 4, 0, 360 );
        }
    }

    /**
     * Draws the background tiles, the health, the status icons and the cost.
     */
    public void paintBackground( Graphics g,
                                   final int x, final int y )
    {
        // All drawing below is relative to the half's origin, and the translation is undone at the
        // end.
        g.translate( x, y );
        int mappedX = 0;
        for( int c = 0; c < columns; c ++ )
        {
            // Body tiles fill each column downward from the ground strip.
            int mappedY = groundY;
            for( int r = 0; r < rows; r ++ )
            {
                bodyTiles.draw( g, mappedX, mappedY );
                mappedY += 16;
            }
            mappedX += 16;
        }
        // top: ground tile
        if( groundTile != null )
        {
            final int tw = groundTile.width;
            // The ground strip is repeated across the half, rounded up like columns.
            int tiles = MainCanvas.halfWidth / tw;
            if( MainCanvas.halfWidth % tw != 0 )
                tiles ++;
            mappedX = 0;
            for( int t = 0; t < tiles; t ++ )
            {
                groundTile.draw( g, mappedX, 0 );
                mappedX += tw;
            }
        }

        String healthText = shownHealth + "";
        // The health number is centred in the half, 2 pixels from the top.
        MainCanvas.drawText( g, healthText,
                          ( MainCanvas.halfWidth - MainCanvas.stringWidth( (byte) 1, healthText ) )
                          / 2, 2, 1 );
        // status icons, right to left
        int hudX = MainCanvas.halfWidth - game.statusSprite.getWidth() - 4;
        if( ( unit.statusFlags & 1 ) != 0 )
        {
            game.statusSprite.setFrameIndex( 0 );
            game.statusSprite.draw( g, hudX, 2 );
            hudX -= game.statusSprite.getWidth() + 4;
        }
        if( ( unit.statusFlags & 2 ) != 0 )
        {
            game.statusSprite.setFrameIndex( 1 );
            game.statusSprite.draw( g, hudX, 2 );
        }
        // The defence panel is centred below the health text.
        final int panelX = ( MainCanvas.halfWidth - game.defPanelImage.width ) / 2,
                  panelY = MainCanvas.fontHeight( (byte) 1 ) + 4;
        game.defPanelImage.draw( g, panelX, panelY );
        byte typeValue = GameScreen.terrainCost[ terrain ];
        // The cost is the terrain's base cost, plus any extra shown as "+n" only when it is positive.
        int value = game.terrainCostFor( terrain, unit ) - typeValue;
        StringBuffer cost = new StringBuffer().append( typeValue );
        if( value > 0 )
            cost.append( "+" + value );
        MainCanvas.drawText( g, cost.toString(),
                          panelX + 22, panelY + 3,
                          0 );
        g.translate( -x, -y );
    }
}
