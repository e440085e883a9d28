/*
 * Runs one race on a J2ME canvas. loadGame and loadImages read the track, car sprites and HUD
 * images while a progress bar fills. resumeGame then starts a PeriodicTask that calls run on each
 * tick: run advances the rolling start or the race physics, lap clock and collisions, and then
 * repaints. paint projects the road and draws roadside icons and cars together from far to near,
 * then the HUD. The cars array, which sortCars keeps in descending track order, is shared by
 * physics, drawing and collisions. The static ticker is the gate for run, paint and key handling:
 * stopTicker and pauseGame clear it and keep the elapsed time for a later resume.
 */
package com.bradetro.j2me.colin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.bradetro.j2me.io.IndexedResourceReader;
import com.bradetro.j2me.racetrack.CarPhysics;
import com.bradetro.j2me.racetrack.TrackNode;

/**
 * run is the per-tick entry handed to PeriodicTask in resumeGame, so every game update happens on
 * that task's calls, not in the paint callback.
 */
public class RaceCanvas extends GameScreen implements Runnable {

    // ==== Game Constants ====
    private static final int GAME_WIDTH = 176;
    /**
     * The 176 by 204 area set here is the clip and repaint rectangle used by every draw and
     * repaint call in this class.
     */
    private static final int GAME_HEIGHT = 204;
    /**
     * Number of opponents; cars gets one extra slot, the last one, for the player.
     */
    private static final int MAX_RACERS = 3;
    /**
     * Added to each projected node y before drawing cars, icons and skid markers, so the road is
     * drawn below the HUD strip.
     */
    private static final int SCREEN_Y_OFFSET = 24;

    // ==== Font and Image Caching ====
    private static final Font messageFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
            Font.SIZE_SMALL);

    private static Image[][] carSprites = new Image[3][];
    private static Image[][] carShadows = new Image[3][];

    // ==== Game State (Level/Stage) ====
    public int carType;
    /**
     * Stages below 5 load as circuits; loadTrack subtracts 5 from higher stages and reads the same
     * icon block mirrored.
     */
    public int stage = 1;

    // ==== Track Markers ====
    public int[] markerPositions;
    /**
     * Lateral offsets for the skid markers whose track positions are in markerPositions.
     * updateMarkers fills both arrays in pairs, so at most 6 entries are used.
     */
    public int[] markerOffsets;
    /**
     * Last projected screen positions of each marker; a marker that leaves the 2000-unit window
     * keeps its old values.
     */
    public int[] markerScreenX;
    public int[] markerScreenY;
    /**
     * Number of valid marker entries: 0, 2, 4 or 6.
     */
    public int markerCount;
    /**
     * Race place from 1 to 4, computed in updateRace as 1 plus the number of opponents ahead; it
     * also indexes digitImages directly.
     */
    public int position;

    /**
     * Place from the previous tick, used only to detect a change of place.
     */
    public int lastPosition;

    // ==== Physics/Timing ====
    public long lastPositionTime;

    // ==== Timer Display ====
    public int trackLength;
    /**
     * Milliseconds the lap clock had run when stopTicker was called; resumeGame subtracts it from
     * the current time so elapsed time carries over the pause.
     */
    public int pausedTime;
    public long startTime;
    public int minutes; // lap timer minutes digit
    public int tensOfSeconds; // lap timer seconds tens digit
    public int seconds; // lap timer seconds units digit
    public long bestTime; // milliseconds of best lap
    private int loadStage;
    /**
     * Start of the current lap-clock second. updateCountdown moves it forward 1000 ms at a time,
     * and updateRace adds the part since it to the clock digits to get a lap time.
     */
    public long lastTick;
    public long now;

    // ==== Race State ====
    public int countdown;
    /**
     * Counts paints during the rolling start. Bits 1 and 2 make the banner blink, and its size
     * chooses which banner text is shown.
     */
    public int flashFrame;
    public TrackView race;
    /**
     * Static, so all canvases share it; releaseGame nulls it, which makes run, paint and the key
     * handlers do nothing.
     */
    public static Racer player;
    /**
     * Head of the linked list of roadside icons that loadTrack builds. startNode and currentNode
     * are cursors that drawCars moves each frame to the rear and front of the visible window.
     */
    private LinkedEntity firstIconNode;
    private LinkedEntity startNode;
    private LinkedEntity currentNode;

    // ==== Opponents ====
    private RaceContext[] icons;
    /**
     * Three opponents plus the player; sortCars orders them by descending trackPos, and drawCars
     * relies on that order to find the visible range.
     */
    private LinkedEntity[] cars;
    private RaceContext[] carModels;

    // ==== Graphics/Resources ====
    private static PeriodicTask ticker;
    private Image background;
    public static ColinMidlet midlet;
    private Runtime runtime;
    public static Random random;

    // ==== Sprite Images ====
    public Image[] playerImages;
    public Image[] opponentImages;
    public Image[][] iconImages;

    // ==== Scoreboard/HUD Images ====
    public Image[] digitImages;
    public Image[] countdownImages;
    public Image markerImage;
    public Image[] overlayImages;
    public Image[] trailImages;
    public Image[] arrowImages;
    public Image[] crashImages;
    public Image[] smokeImages;
    public Image finishImage;

    // ==== Game Flags ====
    public boolean paused;
    public boolean finished;
    public boolean loading;
    public int progress;
    public boolean demoRunning;
    public boolean pausedByHide;
    private boolean isMidp2;

    /**
     * Assigning the static midlet through this means the most recently built canvas decides which
     * midlet every canvas reports to.
     */
    public RaceCanvas(ColinMidlet midlet, int stage) {
        super(false, midlet);
        this.midlet = midlet;
        this.stage = stage;
        this.runtime = Runtime.getRuntime();

        // Seeded from the clock, so each canvas gets a different random sequence.
        this.random = new Random(System.currentTimeMillis());
        String profiles = System.getProperty("microedition.profiles");
        // True only when the microedition.profiles property lists MIDP-2.0; a missing property
        // counts as false.
        this.isMidp2 = profiles != null && profiles.indexOf("MIDP-2.0") != -1;
    }

    /**
     * Builds three opponent contexts and Racers and the player's context, then sorts all four.
     * colorOffset switches to 1 at the player's index and stays there, so color is 2 before that
     * index and 3 from it on: with carType 1, opponent 0 gets 2 and opponents 1 and 2 get 3, while
     * the player gets 2 plus carType.
     */
    private final void createCars() {
        int colorOffset = 0;
        this.carModels = new RaceContext[MAX_RACERS];
        this.cars = new LinkedEntity[MAX_RACERS + 1];

        int i;
        for (i = 0; i < MAX_RACERS; ++i) {
            // skip the colour the player is using
            if (i == this.carType) {
                colorOffset = 1;
            }

            int color = colorOffset + 2;
            this.carModels[i] = new RaceContext(1);
            this.carModels[i].setState(color, 38, 30);
        }

        for (i = 0; i < MAX_RACERS; ++i) {
            // Opponents start 1500 apart behind trackLength, which loadGame sets before this call:
            // for trackLength 35500 they start at 35500, 34000 and 32500.
            int startPos = this.trackLength - i * 1500;
            Racer racer = new Racer(this.carModels[i], startPos, this);
            // The shift binds after the modulo, so lanes run 0, 2, 0.
            racer.setLane((byte) (i % 2 << 1));
            // Starting at -1 means the first pass over the line brings the lap count to 0 rather
            // than counting a lap.
            racer.lapCount = -1;
            racer.pickedLane = (byte) (i + 1);
            this.cars[i] = racer;
        }

        // The loop counter is reused here to hold the player's colour, 2 plus carType.
        i = 2 + this.carType;
        this.player.context = new RaceContext(1);
        this.player.context.setState(i, 38, 30);
        // The player takes the spare last slot, and sortCars then moves it to its place by track
        // position.
        this.cars[MAX_RACERS] = this.player;
        this.sortCars();
    }


    /**
     * pauseGame sets pausedByHide before showing the main menu. If that menu switch hides this
     * canvas, this call only clears the flag instead of pausing a second time.
     */
    public void hideNotify() {
        if (!this.pausedByHide) {
            this.pauseGame();
        } else {
            this.pausedByHide = false;
        }
    }

    /**
     * paused is set even when no ticker runs. The rest only happens during a race: the player's
     * steering is released and drive mode set to 2 (the value key releases set), the elapsed time
     * is saved, and images and track frame data are freed before the menu is shown.
     */
    public void pauseGame() {
        this.paused = true;
        if (ticker != null) {
            this.player.steerApplied = true;
            Racer racer = this.player;
            racer.finished = true;
            racer.releaseSteer(racer.steerInput);
            this.player.driveMode = 2;
            this.stopTicker();
            this.releaseImages();
            if (this.race != null) {
                this.race.release();
            }

            System.gc();
            this.pausedByHide = true;
            midlet.showMainMenu();
        }
    }

    /**
     * There are two paths. If the race is not paused it is set up from scratch: clock, player
     * placement, a 64-tick rolling start and fourth place. If it is paused, only the clock bases
     * are moved so timing continues from pausedTime. Both paths start a ticker if none exists.
     */
    public synchronized void resumeGame() {
        if (!this.paused) {
            // Maximum value, so the first timed lap always becomes the best lap.
            this.bestTime = Long.MAX_VALUE;
            this.lastTick = this.startTime = System.currentTimeMillis();
            this.trackLength = this.race.trackLength - 4500;
            // The player starts 9360 units behind the opponents' base line: with race.trackLength
            // 40000, trackLength is 35500 and the player starts at 26140, behind every opponent.
            this.player.trackPos = this.trackLength - 9360;
            this.player.speed = 240;
            this.player.setLane((byte) 2);
            this.player.heading = this.race.track.trackAngle;

            this.player.lapCount = -1;
            this.lastPosition = position = 4;
            // run lowers this by one per tick while it is positive, and speed falls by 6 per tick.
            // From 240 the car stops after 40 ticks, with countdown at 24, and the three-light
            // sequence drawn from countdown/8 then starts.
            this.countdown = 64;

            this.race.prepareFrame();
            this.sortCars();

            this.seconds = tensOfSeconds = minutes = 0;

        } else {
            // Backdating startTime by the saved time keeps elapsed time continuous; resetting
            // lastTick keeps the pause from being counted as clock seconds.
            this.startTime = System.currentTimeMillis() - this.pausedTime;
            this.lastTick = System.currentTimeMillis();
        }

        // Checking for an existing ticker keeps repeated resumes from starting a second task that
        // would call run twice per period.
        if (ticker == null) {
            ticker = new PeriodicTask(this, 80);
        }

        this.paused = false;
        this.pausedTime = 0;
    }

    /**
     * Synchronized with resumeGame so a resume cannot interleave with cancelling the timer.
     * Cancelling also turns the elapsed time since startTime into pausedTime and moves startTime
     * to now.
     */
    public synchronized void stopTicker() {
        if (ticker != null) {
            ticker.cancelTimer();
            ticker = null;

            long currentTime = System.currentTimeMillis();
            this.pausedTime = (int) (currentTime - this.startTime);
            this.startTime = currentTime;
        }
    }

    /**
     * The whole body is in a try block: any Throwable from drawing is dropped and that frame is
     * left as drawn so far. The scene is drawn only when player, race and ticker all exist;
     * otherwise the area is cleared to black.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);

        try {
            if (this.loading) {
                this.drawMessage(g, "Loading\u2026");
                return;
            }

            if (this.player != null && this.race != null && ticker != null) {
                this.race.paintScene(g);
                this.drawCars(g);
                this.drawHud(g);
                if (this.countdown >= 0) {
                    // drawCar and drawEntity leave a narrow clip behind, so the full area is
                    // restored before the lights or banner are drawn.
                    g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
                    this.drawCountdown(g);
                }

                return;
            }

            g.setColor(0);
            g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        } catch (Throwable e) {
        }

    }

    /**
     * The progress bar fills in proportion to progress out of 39, the total of all increments in
     * loadGame and loadImages: at 39 it is 144 pixels wide, at 13 it is 48.
     */
    public void drawMessage(Graphics g, String text) {
        int barWidth = (GAME_WIDTH - 32) * this.progress / 39;
        g.setColor(0);
        g.fillRect(0, 0, GAME_WIDTH, GAME_HEIGHT);
        g.setColor(16777215);
        g.setFont(midlet.menu.font);
        int textY = 95;
        int textWidth = 150;
        // Text wider than 150 pixels wraps, so it is moved up by one line height plus 2, keeping
        // both lines above the bar frame at y 97.
        if (midlet.menu.font.stringWidth(text) > 150) {
            textY -= midlet.menu.font.getHeight() + 2;
        }

        MenuScreen.drawWrappedText(g, text, 13, textY, textWidth, 100,
                midlet.menu.font, 3, true, 36);
        g.drawRect(13, 97, 149, 11);
        g.fillRect(16, 100, barWidth, 6);
    }

    /**
     * After the countdown, the player car is never clipped and its base is kept between rows 193
     * and 198, so it stays at the bottom of the view whatever the projection gives. The clip of
     * height minus hidden cuts off the rows covered by nearer road.
     */
    public void drawCar(Graphics g, Racer racer, int x, int baseY, int frame, int hidden) {
        if (racer == this.player && this.countdown <= 0) {
            hidden = 0;
            if (baseY < 193) {
                baseY = 193;
            }

            if (baseY > 198) {
                baseY = 198;
            }
        }

        byte turnFrame = 0;
        // Only frame 0 is swapped for a turn frame: turnState -2, -1, 1 and 2 give frames 9, 8, 10
        // and 11, and 0 keeps frame 0.
        if (frame == 0) {
            switch (racer.turnState) {
                case -2:
                    turnFrame = 9;
                    break;
                case -1:
                    turnFrame = 8;
                    break;
                case 1:
                    turnFrame = 10;
                    break;
                case 2:
                    turnFrame = 11;
            }
        }

        frame += turnFrame;
        Image image = racer == this.player ? this.playerImages[frame] : this.opponentImages[frame];
        int height = image.getHeight();
        int width = image.getWidth();
        if (hidden <= height) {
            g.setClip(0, baseY - height, GAME_WIDTH, height - hidden);
            // Anchor 17 is HCENTER with TOP, so adding half the width puts the image's left edge
            // at x.
            g.drawImage(image, x + (width >> 1), baseY - height, 17);
            int markerWidth = this.markerImage.getWidth();
            int markerHeight = this.markerImage.getHeight();
            // Skid markers are drawn right after the player car, and only when the player is not
            // blocked.
            if (racer == this.player && !racer.blocked) {
                for (int i = 0; i < this.markerCount; ++i) {
                    g.setClip(this.markerScreenX[i], this.markerScreenY[i], markerWidth, markerHeight);
                    g.drawImage(this.markerImage, this.markerScreenX[i],
                            this.markerScreenY[i], 20);
                }

            }
        }
    }


    /**
     * Projects one car or icon and draws it if it is visible. An entity is drawn only when it is
     * between 1000 behind and 32768 ahead of the player and its projected row is at or below the
     * top visible row. For non-players, hidden grows while the road row above the entity's base is
     * nearer than the entity, so a hill crest hides its lower part.
     */
    private void drawEntity(Graphics g, LinkedEntity entity) {
        int gap;
        if ((gap = this.player.gapTo(entity, this.race.trackLength)) > -1000 && gap < 32768) {
            TrackNode node = this.race.track.sampleTrackCopy(gap);
            int scale = this.race.projectPoint(node);
            if (node.y >= this.race.topRow) {
                // projectPoint's scale is used as a 12-bit fraction: lateral 200 at scale 2048
                // gives an offset of 100 pixels.
                int screenX = node.x + (entity.lateral * scale >> 12);
                if (entity.context.kind == 1 && entity == this.player && (this.player.offTrack || this.markerCount > 0)) {
                    this.updateMarkers(entity.lateral);
                }

                int frame;
                int height;
                if (entity.context.kind == 1) {
                    frame = this.findSegment(entity.context.kind, gap);
                    Image image = this.opponentImages[0 + frame];
                    height = image.getHeight();
                    int width = image.getWidth();
                    // Size is cached on the shared context, so entities that share a context
                    // overwrite each other's halfWidth and height on each draw.
                    entity.context.halfWidth = width >> 1;
                    entity.context.height = height;
                } else {
                    frame = this.findSegment(entity.context.kind, gap);
                    Image image = this.iconImages[0][frame];
                    height = image.getHeight();
                    int width = image.getWidth();
                    entity.context.halfWidth = width >> 1;
                    entity.context.height = height;
                }

                int left = screenX - entity.context.halfWidth;
                height = entity.context.height;
                int top;
                if ((top = node.y - height) < 0) {
                    top = 0;
                }

                // The player is always drawn. Other entities need their top above row 180, must be
                // nearer than the road depth at that row, must be on screen vertically and must
                // start left of the right edge.
                if (entity == this.player || top < 180 && node.z < this.race.rowDepths[top] && node.y >= 0
                        && left < GAME_WIDTH) {
                    int hidden = 0;
                    // Rows from 180 down are covered, so an entity based at row 185 loses its
                    // bottom 6 rows.
                    if (node.y >= 180) {
                        hidden = node.y - 180 + 1;
                    }

                    if (entity != this.player) {
                        while (node.z > this.race.rowDepths[node.y - hidden] && hidden < height) {
                            ++hidden;
                        }
                    }

                    // A single hidden row is treated as none.
                    if (hidden == 1 || entity == this.player) {
                        hidden = 0;
                    }

                    if (hidden < height) {
                        if (entity.context.kind == 1) {
                            drawCar(g, (Racer) entity, left, SCREEN_Y_OFFSET + node.y, frame, hidden);
                            return;
                        }

                        int segment = this.findSegment(entity.context.kind, gap);
                        int drawY = SCREEN_Y_OFFSET + node.y - height;
                        g.setClip(0, drawY, GAME_WIDTH, height - hidden);
                        g.drawImage(this.iconImages[entity.context.imageSet][segment], left, drawY, 20);
                    }
                }

            }
        }
    }

    /**
     * Returns the index of the first distance limit larger than distance, or the last index when
     * none is larger. With limits 1000, 4000 and 9000, a distance of 2500 gives 1 and 12000 gives
     * 2; an empty limits array gives -1.
     */
    public int findSegment(int kind, int distance) {
        int i;
        int[] limits = TrackPalette.distanceLimits[kind];

        for(i = 0; i < limits.length; ++i) {
            if (distance < limits[i]) {
                return i;
            }
        }

        return i - 1;
    }

    /**
     * Resets the clip left by the car drawing, then draws the HUD background followed by the digit
     * groups for speed, place, lap time and lap.
     */
    public void drawHud(Graphics g) {
        g.setClip(0, 0, GAME_WIDTH, GAME_HEIGHT);
        g.drawImage(background, 0, 0, 20);
        drawSpeed(g);
        drawPosition(g);
        drawTimer(g);
        drawLap(g);
    }

    public final void drawPosition(Graphics g) {
        int x = 60;
        int y = 8;
        int anchor = 20;
        // position must stay within 0 to 9 because it indexes the ten digit images directly.
        g.drawImage(this.digitImages[this.position], x, y, anchor);
    }

    /**
     * Draws the lap clock as one minutes digit and two seconds digits at fixed x positions.
     */
    public final void drawTimer(Graphics g) {
        int x = 129;
        int y = 8;
        int anchor = 20;
        g.drawImage(this.digitImages[this.minutes], x, y, anchor);
        x = 148;
        g.drawImage(this.digitImages[this.tensOfSeconds], x, y, anchor);
        x = 161;
        g.drawImage(this.digitImages[this.seconds], x, y, anchor);
    }

    public final void drawSpeed(Graphics g) {
        int value;
        if ("8".equals("1    ")) {
            value = this.player.speed << 1;
            value /= 5;
        } else {
            // Speed divided by 4, so 240 shows as 060.
            value = this.player.speed >> 2;
        }

        // Splits the value into three digits: for 137, tens starts at 13, units at 37 and hundreds
        // at 1, then tens becomes 3 and units 7. The value must stay below 1000 or hundreds would
        // index past the ten digit images.
        int tens = value / 10;
        int units = value % 100;
        int hundreds = value / 100;
        tens = tens - hundreds * 10;
        units -= tens * 10;
        int x = 81;
        int y = 8;
        int anchor = 20;
        g.drawImage(this.digitImages[hundreds], x, y, anchor);
        x = 94;
        g.drawImage(this.digitImages[tens], x, y, anchor);
        x = 107;
        g.drawImage(this.digitImages[units], x, y, anchor);
    }

    public final void drawLap(Graphics g) {
        int x = 4;
        int y = 8;
        int anchor = 20;
        // lapCount starts at -1, so the digit shows 0 before the first crossing and 3 after the
        // third lap.
        g.drawImage(this.digitImages[this.player.lapCount + 1], x, y, anchor);
    }

    /**
     * Handles two phases. While the car is still rolling to a stop, a blinking banner is shown.
     * Once speed is 0, the lights are shown and a music track is played each time countdown
     * reaches a multiple of 8: 24, 16, 8 and 0 give tracks 1 to 4. These checks run on paint, so
     * they depend on run calling serviceRepaints after each tick.
     */
    private void drawCountdown(Graphics g) {
        if (this.player.speed == 0) {
            this.drawCountdownLights(g);
            int track = 4 - this.countdown / 8;
            if (this.countdown % 8 == 0) {
                playMusic(track);
            }

            // Moving to -1 ends the start: keys become active, run starts the clock and physics,
            // and the light images are freed.
            if (this.countdown == 0) {
                this.countdown = -1;
                this.player.setDriveMode(2);
                this.lastTick = this.startTime = System.currentTimeMillis();
                this.countdownImages = null;
            }

        } else {
            ++this.flashFrame;
            // The banner is hidden whenever flashFrame mod 8 is 0 or 1, which makes it blink. From
            // the starting value of 2, "Auto Drive" shows below 18, "Get Ready" from 18 to 23, and
            // nothing from 24 on.
            if ((this.flashFrame & 6) != 0) {
                if (this.flashFrame < 18) {
                    drawBanner(g, "Auto Drive", "Auto Drive");
                } else if (this.flashFrame < 24) {
                    drawBanner(g, "Get Ready", "Get Ready");
                }

            }
        }
    }

    /**
     * Three lights centred on the screen, spaced 1.5 image widths apart: with 20-pixel images the
     * spacing is 30 and the lights sit at x 48, 78 and 108. lit is countdown/8, so at 16 the first
     * light shows frame 1, at 8 the first two do, and at 0 all return to frame 0.
     */
    public void drawCountdownLights(Graphics g) {
        int count = 3;
        int spacing = count * (this.countdownImages[0].getWidth() >> 1);
        int left = GAME_WIDTH / 2 - (this.countdownImages[0].getWidth() >> 1) - spacing;
        int y = 68;
        int lit = this.countdown / 8;

        for(int i = 0; i < count; ++i) {
            int frame = i < count - lit && this.countdown != 0 ? 1 : 0;
            g.drawImage(this.countdownImages[frame], left + spacing * i, y, 20);
        }

    }

    /**
     * The box is sized from shortText plus 8 pixels of padding and centred on row 68. text is
     * drawn from the centre with anchor 17 (HCENTER with TOP), so text should be no wider than
     * shortText.
     */
    public static final void drawBanner(Graphics g, String text, String shortText) {
        int width = messageFont.stringWidth(shortText) + 8;
        int height = messageFont.getHeight() + 8;
        int textY = 68 - messageFont.getHeight() / 2;
        g.setFont(messageFont);
        g.setColor(0);
        g.fillRoundRect((GAME_WIDTH - width) >> 1, 68 - height / 2, width - 1, height - 1, 4, 4);
        g.setColor(16777215);
        g.drawRoundRect((GAME_WIDTH - width) >> 1, 68 - height / 2, width - 1, height - 1, 4, 4);
        g.drawString(text, GAME_WIDTH / 2, textY, 17);
    }

    /**
     * Treating repeats as presses keeps steering and drive mode applied while a key is held.
     */
    public void KEYREPEATED(int key) {
        this.KEYPRESSED(key);
    }

    /**
     * Key 21 pauses at any point of a running race. All other keys are ignored until the countdown
     * ends at -1. The values 1, 2, 5 and 6 match Canvas's UP, LEFT, RIGHT and DOWN game-action
     * constants. The corner number keys combine a steer side with drive mode 1 or 3.
     */
    public void KEYPRESSED(int key) {
        if (ticker != null && this.player != null) {
            if (key == 21) {
                this.pauseGame();
                return;
            }

            if (this.countdown < 0) {
                switch (key) {
                    case 1:
                    case KEY_NUM2:
                    case KEY_NUM5:
                        this.player.setDriveMode(1);
                        return;
                    case 2:
                    case KEY_NUM4:
                        this.player.pressSteer(1);
                        return;
                    case 5:
                    case KEY_NUM6:
                        this.player.pressSteer(2);
                        return;
                    case 6:
                    case KEY_NUM8:
                        this.player.setDriveMode(3);
                        return;
                    case KEY_NUM1:
                        this.player.pressSteer(1);
                        this.player.setDriveMode(1);
                        return;
                    case KEY_NUM3:
                        this.player.pressSteer(2);
                        this.player.setDriveMode(1);
                        return;
                    case KEY_NUM7:
                        this.player.pressSteer(1);
                        this.player.setDriveMode(3);
                        return;
                    case KEY_NUM9:
                        this.player.pressSteer(2);
                        this.player.setDriveMode(3);
                }
            }

        }
    }

    /**
     * Undoes KEYPRESSED: up and down style keys set drive mode 2, left and right release their
     * steer side, and the corner keys do both.
     */
    public void KEYRELEASED(int key) {
        if (ticker != null && this.player != null) {
            if (this.countdown < 0) {
                switch (key) {
                    case 1:
                    case 6:
                    case KEY_NUM2:
                    case KEY_NUM5:
                    case KEY_NUM8:
                        this.player.setDriveMode(2);
                        return;
                    case 2:
                    case KEY_NUM4:
                        this.player.releaseSteer(1);
                        return;
                    case 5:
                    case KEY_NUM6:
                        this.player.releaseSteer(2);
                        break;
                    case KEY_NUM1:
                    case KEY_NUM7:
                        this.player.releaseSteer(1);
                        this.player.setDriveMode(2);
                        return;
                    case KEY_NUM3:
                    case KEY_NUM9:
                        this.player.releaseSteer(2);
                        this.player.setDriveMode(2);
                        return;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Runs once per timer tick. It returns without repainting if the race has been released or the
     * ticker has stopped. While countdown is positive the player is held in lane 2, aligned to the
     * track and slowed by 6 per tick down to 0; after that the lap clock and race physics advance.
     * Throwables are dropped so one bad tick does not end the timer task.
     */
    public void run() {
        try {
            if (this.player == null) {
                return;
            }

            if (ticker == null) {
                return;
            }

            onStart();
            if (this.countdown <= 0) {
                this.updateCountdown();
                this.updateRace();
            } else {
                --this.countdown;
                this.player.setLane((byte) 2);
                this.player.heading = this.race.track.trackAngle;
                this.player.speed -= 6;
                this.player.speed = this.player.speed < 0 ? 0 : this.player.speed;
            }

            if (!this.finished) {
                // Skipped once finishRace has run, because the race data is released by then.
                this.race.prepareFrame();
                Racer.frameCounter++;
                resolveCollisions();
            }

        } catch (Throwable e) {
        }

        repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        // Forces the paint to finish before this tick returns, so each tick paints exactly the
        // state it produced.
        serviceRepaints();
    }

    /**
     * Despite the name, this is the lap clock. It is held while countdown is not negative; after
     * that it adds at most one second per call when more than 1000 ms have passed, catching up on
     * later ticks. Digits carry 9 seconds to tens and 5 tens to minutes, so 0:59 becomes 1:00.
     */
    private void updateCountdown() {
        this.now = System.currentTimeMillis();
        if (this.countdown >= 0) {
            this.lastTick = this.now;
        } else if (this.now - this.lastTick > 1000L) {
            this.lastTick += 1000L;
            if (this.seconds != 9 || this.tensOfSeconds == 9) {
                if (this.tensOfSeconds != 9) {
                    ++this.seconds;
                }

            } else {
                this.seconds = 0;
                if (this.tensOfSeconds == 5) {
                    this.tensOfSeconds = 0;
                    // At 9:59 the clock is set to show 999, and from then on neither branch
                    // changes it, so it saturates.
                    if (this.minutes == 9) {
                        this.minutes = 9;
                        this.tensOfSeconds = 9;
                        this.seconds = 9;
                        return;
                    }

                    ++this.minutes;
                } else {
                    ++this.tensOfSeconds;
                }

            }
        }
    }

    /**
     * Advances the player and each opponent, counts laps and places, and re-sorts the cars.
     */
    protected void updateRace() {
        if (this.player != null) {
            this.player.updatePhysics(false);
            // Crossing past the track length wraps the position and counts a lap. The lap time is
            // the clock digits plus the part-second since lastTick: 1:23 plus 400 ms gives 60000 +
            // 20000 + 3000 + 400 = 83400 ms.
            if (this.player.trackPos > this.race.trackLength) {
                this.player.trackPos -= this.race.trackLength;
                ++this.player.lapCount;
                long lapTime = System.currentTimeMillis();
                lapTime -= this.lastTick;
                lapTime += 60000L * this.minutes + 10000L * this.tensOfSeconds + 1000L
                        * this.seconds;
                // The first crossing only moves lapCount from -1 to 0, so it neither records a
                // time nor resets the clock. After the third timed lap, lapCount reaches 3 and the
                // race ends.
                if (this.player.lapCount > 0) {
                    if (this.bestTime > lapTime) {
                        this.bestTime = lapTime;
                    }

                    this.seconds = this.tensOfSeconds = this.minutes = 0;
                }

                if (this.player.lapCount > 2) {
                    this.finishRace();
                    return;
                }
            }

            this.position = 1;

            for(int i = 0; i < this.cars.length; ++i) {
                Racer racer;
                // Each opponent for which advance returns a negative value adds one to the place.
                if ((racer = (Racer)this.cars[i]) != this.player) {
                    int ahead = racer.advance(this.player);
                    if (ahead < 0) {
                        ++this.position;
                    }
                }
            }

            // On a change of place, the new place and the time of the change are stored.
            if (this.position != this.lastPosition) {
                long currentTime = System.currentTimeMillis();
                if (this.position < this.lastPosition) {
                    long elapsed = currentTime - this.lastPositionTime;
                    int trend = elapsed < 1000L ? -1 : elapsed == 1000L ? 0 : 1;
                }

                this.lastPosition = this.position;
                this.lastPositionTime = currentTime;
            }

            this.sortCars();
        }
    }

    /**
     * While the player is off track and fewer than 5 markers exist, a pair is added 30 units
     * either side of the car, shifted 16 when turnState is -2. From 4 this reaches 6, which is the
     * array size. drawEntity calls this only when the player is off track or markers exist, so
     * markerCount is at least 1 at the distance check. Once the newest marker is more than 2000
     * units from the player, all markers are dropped.
     */
    public final void updateMarkers(int lateral) {
        if (this.player.offTrack && this.markerCount < 5) {
            int shift = 0;
            if (this.player.turnState == -2) {
                shift = 16;
            }

            this.markerPositions[this.markerCount] = this.player.trackPos;
            this.markerOffsets[this.markerCount++] = lateral - 30 + shift;
            this.markerPositions[this.markerCount] = this.player.trackPos;
            this.markerOffsets[this.markerCount++] = lateral + 30 + shift;
        }

        int distance = Math.abs(this.player.trackPos - this.markerPositions[this.markerCount - 1]);
        if (distance > 2000) {
            this.markerCount = 0;
            return;
        }

        for(int i = 0; i < this.markerCount; ++i) {
            int gap;
            // Only markers from 0 to 2000 units behind the player are projected; the others keep
            // their last screen coordinates.
            if ((gap = this.markerPositions[i] - this.player.trackPos) > -2000 && gap <= 0) {
                TrackNode node = this.race.track.sampleTrack(gap);
                int scale = this.race.projectPoint(node);
                this.markerScreenX[i] = node.x + (this.markerOffsets[i] * scale >> 12);
                this.markerScreenY[i] = SCREEN_Y_OFFSET + node.y;
            }
        }

    }

    /**
     * Stops the clock and frees the race before reporting. A win asks the midlet for unlock bits:
     * music 7 plays if bit 0 or bit 1 is set, music 6 for a win without unlocks, and music 5 for
     * any other place. Bits 1 and 0 are passed to the result screen separately.
     */
    private void finishRace() {
        this.stopTicker();
        this.releaseGame();
        boolean newRecord = midlet.updateLapRecord(this.bestTime, this.stage);
        int unlocks = 0;
        if (this.position == 1) {
            unlocks = midlet.onTrackFinished(this.stage);
            if ((unlocks & 3) != 0) {
                playMusic(7);
            } else {
                playMusic(6);
            }
        } else {
            playMusic(5);
        }

        Image image = this.position == 1 ? this.finishImage : null;
        midlet.showRaceComplete(this.position, this.bestTime, newRecord, (unlocks & 2) != 0, (unlocks & 1) != 0, image);
        this.finished = true;
    }

    public void startDemo() {
    }

    public void postponeDemo() {
    }

    /**
     * Order matters here: the track must exist before loadTrack mirrors segments against its
     * segment count, and trackLength must be set before createCars places opponents from it. Each
     * progress step repaints at once, so the bar advances while loading blocks.
     */
    public void loadGame() {
        byte[] data = readResource("/res/l");
        this.player = new Racer(null, 0, this);
        this.race = GameScreen.createTrack(this.player, this.stage, data);
        this.progress++;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        this.loadTrack(this.stage, data, this.stage < 5);
        Racer.initTrack(this.race);
        this.loadStage = 3;
        this.countdown = 5;
        this.flashFrame = 2;
        this.progress++;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        this.trackLength = this.race.trackLength - 4500;
        this.createCars();
        // Opponents get the same carType as the player, with false in place of true.
        this.player.applyCarType(this.carType, true);

        for(int i = 0; i < this.cars.length; ++i) {
            Racer racer;
            if ((racer = (Racer)this.cars[i]) != this.player) {
                racer.applyCarType(this.carType, false);
            }
        }

        this.progress++;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        this.finished = false;

        this.markerCount = 0;
        // Six slots hold three pairs, the most updateMarkers can add.
        this.markerPositions = new int[6];
        this.markerOffsets = new int[6];
        this.markerScreenX = new int[6];
        this.markerScreenY = new int[6];

    }

    /**
     * Builds the linked list of roadside icons for a stage from a block of 4-byte records in
     * trackData. Stages 5 and above reuse block 0 to 4 with positions mirrored. A failure while
     * reading is dropped, which leaves the list as built so far.
     */
    public void loadTrack(int stage, byte[] trackData, boolean isCircuit) {
        try {
            int offset = -1;
            if (!isCircuit) {
                stage -= 5;
            }

            switch(stage) {
                case 0:
                    offset = 610;
                    break;
                case 1:
                    offset = 1416;
                    break;
                case 2:
                    offset = 2229;
                    break;
                case 3:
                    offset = 3017;
                    break;
                case 4:
                    offset = 3857;
            }

            this.icons = new RaceContext[2];
            this.icons[0] = new RaceContext(0);
            this.icons[0].setState(0, 20, 20);
            this.icons[1] = new RaceContext(0);
            this.icons[1].setState(1, 20, 20);
            DataInputStream stream;
            // The signed first byte plus 128 gives the block length, 0 to 255 bytes; each record
            // is 4 bytes, so 40 bytes hold 10 records.
            int length = ((stream = new DataInputStream(new ByteArrayInputStream(trackData, offset, 1))).readByte()) + 128;
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(trackData, offset + 1, length));
            int count = length >> 2;
            this.firstIconNode = null;

            for(int i = 0; i < count; ++i) {
                int seg = stream.readByte();
                int tenths = stream.readByte();
                stream.readByte();
                byte trackInfo = stream.readByte();
                if (!isCircuit) {
                    // Mirroring for reverse stages: segment s becomes segmentCount minus s minus
                    // 2, and tenths t becomes 10 minus t.
                    seg = this.race.segmentCount - seg - 2;
                    tenths = 10 - tenths;
                }

                // trackInfo 1 and 3 are kept only on reverse stages and the other values only on
                // circuits. trackInfo/2 picks the side, and so the shared icon context.
                if (trackInfo == 3 || trackInfo == 1 ? !isCircuit : isCircuit) {
                    int side = trackInfo / 2;
                    // Each segment spans 4096 units and tenths are scaled within it: segment 3 at
                    // tenths 5 gives 12288 + 2048 = 14336.
                    int pos = (seg << 12)
                            + ((tenths << 12) / 10);
                    // Icons sit 100 units beyond the road edge, on the positive side for side 0
                    // and the negative side for side 1.
                    int lateral = (this.race.roadWidth >> 1) + 100;
                    LinkedEntity entity = new LinkedEntity(this.icons[side], side == 0 ? lateral : -lateral, pos);
                    if (this.firstIconNode == null) {
                        this.firstIconNode = entity;
                    } else {
                        this.firstIconNode.insertAt(entity, !isCircuit);
                    }
                }
            }

            if (!isCircuit) {
                // On reverse stages the head is moved one node ahead before both draw cursors
                // start from it.
                this.firstIconNode = this.firstIconNode.ahead;
            }

            this.currentNode = this.firstIconNode;
            this.startNode = this.currentNode;
        } catch (Throwable e) {
        }

    }

    /**
     * Nulls the player and race and clears the static track reference in Racer, which makes run
     * and paint stop drawing the race.
     */
    public void releaseGame() {
        this.finished = true;
        this.player = null;
        if (this.race != null) {
            this.race.release();
            this.race = null;
            Racer.track = null;
        }

        System.gc();
    }

    /**
     * Reads sprites in a fixed record order, so reads and skips must stay in step with the
     * resource layout. Player and opponent frames are always rebuilt. The marker, digits,
     * background, lights and icons are built only when null, and cached ones still add the same
     * progress so the bar reaches 39.
     */
    public final void loadImages(boolean circuit) {
        IndexedResourceReader carReader = new IndexedResourceReader("/res/d");
        IndexedResourceReader paletteReader = new IndexedResourceReader("/res/g");
        this.playerImages = new Image[12];
        this.opponentImages = new Image[8];
        byte[] playerPalette = null;
        byte[] opponentPalette;
        // Palette choice: carType 0 reads the first record, 1 reads record 1, and any other value
        // recolours opponents with record 3 and the player with record 2. Only that last case
        // recolours the player.
        if (this.carType == 0) {
            opponentPalette = paletteReader.readRecord();
        } else if (this.carType == 1) {
            opponentPalette = paletteReader.readRecordAt(1);
        } else {
            opponentPalette = paletteReader.readRecordAt(3);
            playerPalette = paletteReader.readRecordAt(2);
        }

        ++this.progress;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        byte[] firstRecord;
        // The reader is set to record 2 or 13, where the 11 turn and distance frames for this car
        // begin. The record read first becomes player frame 11.
        if (this.carType != 1) {
            firstRecord = carReader.readRecordAt(0);
            carReader.seekRecord(2);
        } else {
            firstRecord = carReader.readRecordAt(1);
            carReader.seekRecord(13);
        }

        ++this.progress;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        if (playerPalette != null) {
            applyPalette(firstRecord, playerPalette, 0);
        }

        this.playerImages[11] = Image.createImage(firstRecord, 0, firstRecord.length);
        ++this.progress;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();

        for(int i = 0; i < 11; ++i) {
            byte[] record = carReader.readRecord();
            if (playerPalette != null) {
                applyPalette(record, playerPalette, 0);
            }

            this.playerImages[i] = Image.createImage(record, 0, record.length);
            ++this.progress;
            this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
            this.serviceRepaints();
            // The first 8 frames also serve as opponent images, recoloured when an opponent
            // palette exists.
            if (i < 8) {
                if (opponentPalette != null) {
                    // Recolours a copy: the host may still be decoding the player image from
                    // record.
                    record = copyBytes(record, 0, record.length);
                    applyPalette(record, opponentPalette, 0);
                }

                this.opponentImages[i] = Image.createImage(record, 0, record.length);
                ++this.progress;
                this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
                this.serviceRepaints();
            }
        }

        carReader.close();
        paletteReader.close();
        System.gc();
        IndexedResourceReader hudReader;
        // HUD records come in this order: marker, digit strip, background, then two light images.
        // The marker record is read even when the image is cached so the next read lands on the
        // digits.
        byte[] record = (hudReader = new IndexedResourceReader("/res/e")).readRecord();
        if (this.markerImage == null) {
            this.markerImage = Image.createImage(record, 0, record.length);
        }

        byte[] digitRecord = hudReader.readRecord();
        ++this.progress;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        int rowHeight;
        int width;
        if (this.digitImages == null) {
            Image strip = Image.createImage(digitRecord, 0, digitRecord.length);
            this.digitImages = new Image[10];
            width = strip.getWidth();
            // The strip holds the ten digits stacked vertically: a 120-pixel strip gives 12-pixel
            // rows, and digit 3 is drawn at y -36 into its own mutable image.
            rowHeight = strip.getHeight() / 10;

            // cut the vertical strip into one image per digit
            for(int i = 0; i < 10; ++i) {
                ++this.progress;
                this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
                this.serviceRepaints();
                this.digitImages[i] = Image.createImage(width, rowHeight);
                this.digitImages[i].getGraphics().drawImage(strip, 0, -i * rowHeight, 20);
            }
        } else {
            this.progress += 10;
            this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
            this.serviceRepaints();
        }

        if (this.background == null) {
            record = hudReader.readRecord();
            this.background = Image.createImage(record, 0, record.length);
        } else {
            // Skipping the record keeps the reader on the light images when the background is
            // cached.
            hudReader.skipRecord();
        }

        ++this.progress;
        this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
        this.serviceRepaints();
        byte[] imageData;
        if (this.countdownImages == null) {
            imageData = hudReader.readRecord();
            this.countdownImages = new Image[2];
            this.countdownImages[0] = Image.createImage(imageData, 0, imageData.length);
            imageData = hudReader.readRecord();
            this.countdownImages[1] = Image.createImage(imageData, 0, imageData.length);
        }

        hudReader.close();
        if (this.iconImages == null) {
            // Two icon sets, one image per distance band of kind 0, read set by set from their own
            // resource.
            this.iconImages = new Image[2][TrackPalette.distanceLimits[0].length];
            IndexedResourceReader trackReader = new IndexedResourceReader("/res/k");

            for(width = 0; width < 2; ++width) {
                for(rowHeight = 0; rowHeight < TrackPalette.distanceLimits[0].length; ++rowHeight) {
                    imageData = trackReader.readRecord();
                    this.iconImages[width][rowHeight] = Image.createImage(imageData, 0, imageData.length);
                }

                ++this.progress;
                this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
                this.serviceRepaints();
            }

            trackReader.close();
        } else {
            this.progress += 2;
            this.repaint(0, 0, GAME_WIDTH, GAME_HEIGHT);
            this.serviceRepaints();
        }

    }

    /**
     * Drops every image reference so the garbage collector can reclaim them; loadImages rebuilds
     * the ones it finds null.
     */
    public void releaseImages() {
        this.playerImages = null;
        this.opponentImages = null;
        this.digitImages = null;
        this.iconImages = null;
        this.background = null;
        this.countdownImages = null;
        this.markerImage = null;
        this.overlayImages = null;
        this.crashImages = null;
        this.smokeImages = null;
        this.trailImages = null;
        this.arrowImages = null;
        System.gc();
    }

    /**
     * Resources start with a two-byte big-endian length, so 0x01 and 0x2C mean 300 bytes. The loop
     * repeats because one read may return fewer bytes, and it stops early at end of stream. A
     * missing resource returns null; a failure part way through returns the partly filled array.
     */
    public static final byte[] readResource(String path) {
        byte[] data = null;

        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            // two-byte big-endian length, followed by one unused byte
            int length = (stream.read() << 8) + stream.read();
            stream.read();
            data = new byte[length];

            int read;
            for(int offset = 0; offset < length && (read = stream.read(data, offset, length - offset)) >= 0; offset += read) {
            }

            stream.close();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Recolours an encoded PNG in place. Chunks are walked from offset 8, after the signature,
     * each spanning a 4-byte length, 4-byte type, data and 4-byte CRC, so the next chunk starts
     * length + 12 further on. At PLTE, the chunk data and CRC are overwritten from palette, so
     * palette must carry the new entries followed by their CRC. Callers here always pass offset 0.
     */
    public static final byte[] applyPalette(byte[] png, byte[] palette, int paletteOffset) {
        byte[] lengthBytes;
        byte[] typeBytes;
        int chunkPos = 8;
        int guard = 0;

        // walk the PNG chunks and overwrite the PLTE data and CRC
        while(chunkPos < 1860 || guard > 20) {
            lengthBytes = copyBytes(png, chunkPos, 4);
            int chunkLength = readInt(lengthBytes);
            typeBytes = copyBytes(png, chunkPos + 4, 4);
            String chunkType = new String(typeBytes);
            if (chunkType.equals("PLTE")) {
                return copyInto(png, copyBytes(palette, paletteOffset, palette.length), chunkPos + 8, chunkLength + 4);
            }

            chunkPos += chunkLength + 12;
        }

        // Returns null when no PLTE chunk starts before offset 1860.
        return null;
    }

    public static final byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }

    public static final byte[] copyInto(byte[] target, byte[] source, int offset, int length) {
        System.arraycopy(source, 0, target, offset, length);
        return target;
    }

    /**
     * Reads four bytes as a big-endian int, first turning signed bytes into 0 to 255: 0, 0, 3 and
     * 0x20 give 800.
     */
    public static final int readInt(byte[] bytes) {
        int[] values = new int[bytes.length];

        for(int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {
                values[i] = 256 + bytes[i];
            } else {
                values[i] = bytes[i];
            }
        }

        int result = (values[0] << 24) + (values[1] << 16) + (values[2] << 8) + values[3];
        System.gc();
        return result;
    }

    /**
     * Draws icons and cars from far to near within a window from 1000 behind the player to 32768
     * ahead, which wraps at the track length. With length 40000 and the player at 35000, the
     * window runs from 34000 to 27768 past the line. Cars come from the sorted array: firstCar is
     * the first below the front edge, and lastCar is the last still at or past the rear edge, with
     * the range wrapping through index 0. The loop then merges this range with the icon list,
     * always drawing the entity with the larger track position first.
     */
    private void drawCars(Graphics g) {
        int behind = this.player.trackPos - 1000;
        int ahead = behind + 32768;
        int length = this.race.trackLength;
        int aheadUnwrapped = behind + 32768;
        LinkedEntity entity = null;
        boolean carsDone = false;
        if (ahead > length) {
            ahead -= length;
        }

        this.startNode = this.startNode.findByPos(behind, length, this.firstIconNode, false);
        LinkedEntity node = this.currentNode = this.currentNode.findByPos(ahead, length, this.firstIconNode, true);
        int lastCar = this.cars.length - 1;
        int firstCar = 0;
        boolean wrapped = false;
        if (ahead < behind) {
            wrapped = true;
        }

        // find the range of cars within the visible window
        int i;
        for(i = 0; i < this.cars.length; ++i) {
            if (this.cars[i].trackPos < ahead) {
                firstCar = i;
                if (wrapped) {
                    for(int j = 0; j < firstCar; ++j) {
                        lastCar = j;
                        if (this.cars[j].trackPos < behind) {
                            lastCar = j - 1;
                            break;
                        }
                    }
                } else {
                    for(++i; i < this.cars.length; ++i) {
                        if (this.cars[i].trackPos < behind) {
                            lastCar = i - 1;
                            break;
                        }
                    }
                }
                break;
            }
        }

        int carIndex = firstCar;
        LinkedEntity nextCar = this.cars[carIndex];
        boolean nodesDone;
        if (node == null) {
            nodesDone = true;
        } else {
            nodesDone = this.player.gapTo(this.startNode, this.race.trackLength) < -1000;
        }

        // draw track-side nodes and cars interleaved, furthest first
        while (!nodesDone || !carsDone) {
            // An icon is drawn first when its position is beyond the next car; the node walk ends
            // when it steps past startNode.
            if (!nodesDone && (carsDone || node.trackPos > nextCar.trackPos)) {
                entity = node;
                node = node.behind;
                nodesDone = node.ahead == this.startNode;
            } else if (!carsDone) {
                entity = nextCar;
                ++carIndex;
                // Car indices wrap to 0 until the one after lastCar, so a wrapped window draws the
                // cars near the lap end after those at its start.
                if (carIndex == lastCar + 1) {
                    carsDone = true;
                } else {
                    if (carIndex == this.cars.length) {
                        carIndex = 0;
                    }

                    nextCar = this.cars[carIndex];
                }
            }

            this.drawEntity(g, entity);
        }

    }

    /**
     * Checks every pair once, after the countdown. A pair collides when the second car is 1 to 499
     * units ahead and less than 50 units apart laterally. Below 30 degrees, speed moves from the
     * first car to the second, from a tenth of the first car's speed (30 at speed 300) times the
     * sine table value, shifted right 15. From 30 to 60 degrees, speed moves the same way and the
     * cars are steered apart. Beyond 60 degrees they are only steered apart. The device vibrates
     * if the player was in any collision.
     */
    public void resolveCollisions() {
        if (this.race != null && this.countdown <= 0) {
            boolean collided = false;

            int i;
            for(i = 0; i < this.cars.length; ++i) {
                Racer first = (Racer)this.cars[i];

                for(int j = i + 1; j < this.cars.length; ++j) {
                    Racer second = (Racer)this.cars[j];
                    int gap;
                    if ((gap = first.gapTo(second, this.race.trackLength)) > 0 && gap < 500) {
                        int dx = first.lateral - second.lateral;
                        if (dx < 50 && dx > -50) {
                            int angle = CarPhysics.approxAngle(dx << 2, gap);
                            // Angles above 90 are mapped to their distance from 360, then signed
                            // by which side the first car is on.
                            if (angle > 90) {
                                angle -= 360;
                                angle = angle > 0 ? angle : -angle;
                            }

                            angle = dx > 0 ? angle : -angle;
                            int share;
                            int impactAngle;
                            if (angle > -30 && angle < 30) {
                                share = first.speed / 10;
                                impactAngle = 90 - (angle > 0 ? angle : -angle);
                                int transfer = this.race.track.sineLookup(impactAngle);
                                transfer = share * transfer;
                                transfer >>= 15;
                                second.speed += transfer;
                                first.speed -= transfer;
                            } else if (angle >= -60 && angle <= 60) {
                                share = first.speed / 10;
                                impactAngle = 90 - (angle > 0 ? angle : -angle);
                                impactAngle = this.race.track.sineLookup(impactAngle);
                                impactAngle = share * impactAngle;
                                impactAngle >>= 15;
                                second.speed += impactAngle;
                                first.speed -= impactAngle;
                                if (dx < 0) {
                                    first.steerRight = true;
                                    second.steerLeft = true;
                                } else {
                                    first.steerLeft = true;
                                    second.steerRight = true;
                                }
                            } else if (dx < 0) {
                                first.steerLeft = true;
                                second.steerRight = true;
                            } else {
                                first.steerRight = true;
                                second.steerLeft = true;
                            }

                            if (first == this.player || second == this.player) {
                                collided = true;
                            }
                        }
                    }
                }
            }

            if (collided) {
                vibrate(100, 100);
            }

        }
    }

    /**
     * Bubble sort by descending trackPos that repeats passes until none swaps. The player counts
     * as 400 units further on, so a player at 10000 sorts before an opponent at 10300. Wrap-around
     * is not taken into account, so a car just past the line sorts last.
     */
    public synchronized void sortCars() {
        int swaps;
        do {
            swaps = 0;

            for(int i = 0; i < this.cars.length - 1; ++i) {
                LinkedEntity first = this.cars[i];
                LinkedEntity second = this.cars[i + 1];
                int firstPos = first.trackPos;
                int secondPos = second.trackPos;
                if (first == this.player) {
                    firstPos += 400;
                } else if (second == this.player) {
                    secondPos += 400;
                }

                if (secondPos > firstPos) {
                    this.cars[i] = second;
                    this.cars[i + 1] = first;
                    ++swaps;
                }
            }
        } while(swaps != 0);

    }
}
