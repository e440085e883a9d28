/*
 * Plays the game through the input helpers it inherits (tap, hold, press, release, step, put,
 * until) and checks the game's fields after each step: boot, menus, story play, bosses, death,
 * pausing, the three versus game types and HUD drawing. Each test starts from boot, menu or level,
 * then drives frames and polls conditions with until. The game keeps much of its state in static
 * fields of Control, GameScreen, Sprite and ListNode, so a test that changes one, such as
 * playerCharacter or gameType, sets it back or sets it itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Host;

/** Plays the game, each test from MainMidlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends Play
{
    /**
     * The boot screen may stop on kind -2 and wait for a key. The loading text must be entry 130
     * of the table that ListNode.loadLanguage filled.
     */
    @Test
    public void a01_bootLoadsAndShowsTheTitle()
    {
        boot();
        if (screen().kind == -2)
        {
            assertTrue(screen().waitingForKey);
        }
        assertEquals(ListNode.getText(130), GameCanvas.loadingText);
        assertNotNull(Sprite.cache[65]);
        assertNotNull(LevelData.unitData);
        assertEquals(60000L, GameScreen.levelTimes[0]);
    }

    @Test
    public void a02_titleAndMenus()
    {
        // One DOWN and FIRE opens the versus menu, where each FIRE moves gameType on by one modulo
        // 3, so 2 goes to 0.
        Control c = menu();
        assertEquals(Control.MENU_MAIN, c.menuId);
        tap(DOWN);
        tap(FIRE);
        assertEquals(Control.MENU_VERSUS, c.menuId);
        int type = Control.gameType;
        tap(FIRE);
        assertEquals((type + 1) % 3, Control.gameType);
        tap(SOFT_RIGHT);
        assertEquals(Control.MENU_MAIN, c.menuId);
        tap(DOWN);
        tap(DOWN);
        // Two more DOWNs and SOFT_LEFT pick character 1. It is reset afterwards because the static
        // field would carry into later tests.
        tap(SOFT_LEFT);
        assertEquals(1, Control.playerCharacter);
        Control.playerCharacter = 0;
    }

    @Test
    public void a03_storyRunJumpShootAndEnemies()
    {
        // Positions are fixed point with 10 fraction bits, the same shift that the level records
        // use, so 20 * 1024 means 20 pixels. Walking right must scroll the view, which makes
        // scrollX smaller.
        GameScreen s = level(0, 0);
        Unit p = s.player;
        int x = p.posX;
        int view = s.scrollX;
        hold(RIGHT, 38);
        assertTrue(p.posX > x + 20 * 1024);
        assertTrue(s.scrollX < view);
        // After the jump, y must go past 40 pixels and then settle at exactly 32 with moved set.
        tap('2');
        assertTrue(until(() -> p.posY > 40 << 10, 25));
        assertTrue(until(() -> p.moved && p.posY == 32 << 10, 50));
        press(FIRE);
        assertTrue(until(() -> s.shots.number > 0, 25));
        release(FIRE);
        // The first drop point registered by the level gives its record. The test passes once an
        // item appears or that record's timer passes 2000.
        ListNode drop = (ListNode)s.dropPoints.next.data;
        assertTrue("timed drop", until(() -> s.items.number > 0 || drop.timer > 2000, 75));
        put(p, 450, 32);
        assertTrue("wave", until(() -> s.enemyUnits.number == 2, 50));
    }

    /**
     * Reaching column 160 runs the text event, which sets messageShowing and playerDead. FIRE
     * moves one page on, and '0' must close the dialogue and clear playerDead again.
     */
    @Test
    public void a04_dialoguePagesWithPortraitsAndSkips()
    {
        GameScreen s = level(0, 0);
        put(s.player, 160, 32);
        assertTrue(until(() -> s.messageShowing && s.pageCount > 0, 25));
        assertTrue(s.playerDead);
        assertTrue(s.textLines[0].startsWith("Soldier, Player,"));
        tap(FIRE);
        assertEquals(1, s.textPageIndex);
        tap('0');
        assertTrue(until(() -> !s.messageShowing && !s.playerDead, 25));
    }

    @Test
    public void a05_timeSlowPowerUp()
    {
        // A gauge of 50 is too low to start the power-up, while 200 is enough. While enemies are
        // slowed, the ally clock must advance more than twice as far as the enemy clock. A second
        // '0' ends it and powerUpTeam goes back to -1.
        GameScreen s = level(0, 0);
        s.powerGauge = 50;
        tap('0');
        assertFalse(s.enemiesSlowed);
        s.powerGauge = 200;
        tap('0');
        assertTrue(until(() -> s.enemiesSlowed, 12));
        long enemyClock = s.enemyClock;
        long ownClock = s.allyClock;
        assertTrue(until(() -> s.powerGauge < 190, 25));
        assertTrue(s.allyClock - ownClock > 2 * (s.enemyClock - enemyClock));
        tap('0');
        assertTrue(until(() -> !s.enemiesSlowed && s.powerUpTeam == -1, 12));
    }

    @Test
    public void a06_turretMountShootAndLeave()
    {
        GameScreen s = level(0, 0);
        Unit p = s.player;
        // At column 350 the player mounts a turret, which stays disabled while mounted. Holding
        // FIRE must bring its hp below 200. '8' dismounts, which enables the turret again and
        // restores the player's image from Sprite.cache[12].
        put(p, 350, 32);
        assertTrue(until(() -> p.hasTurret, 25));
        LevelData turret = p.turret;
        assertFalse(turret.enabled);
        press(FIRE);
        assertTrue(until(() -> turret.hp < 200, 25));
        release(FIRE);
        tap('8');
        assertTrue(until(() -> !p.hasTurret && turret.enabled, 25));
        assertEquals(Sprite.cache[12], p.image);
    }

    @Test
    public void a07_bossesFlyerAndBodyWithArms()
    {
        // The flyer boss has 3000 energy, so 3000 damage puts it in phase -1, and the level number
        // must then reach 2. The second level's body dies with its arms, whose hp becomes -2.
        GameScreen s = level(0, 1);
        put(s.player, 90, 32);
        assertTrue(until(() -> s.messageShowing, 25));
        tap('0');
        assertTrue(until(() -> s.mainUnit != null && s.maxEnergy == 3000 && s.boundsSet, 25));
        Unit flyer = s.mainUnit;
        int y = flyer.posY;
        assertTrue(until(() -> flyer.posY != y, 25));
        flyer.takeDamage(3000, true, s.player);
        assertEquals(-1, flyer.phase);
        assertTrue("next level after the flyer", until(() -> Control.levelNumber == 2, 125));

        GameScreen b = level(0, 4);
        put(b.player, 70, 32);
        assertTrue(until(() -> b.messageShowing, 25));
        tap('0');
        assertTrue(until(() -> b.bossBody != null && b.bossFlag, 25));
        put(b.player, 180, 32);
        assertTrue("an arm attacks", until(() -> b.bossRightArm.phase > 0, 75));
        b.bossBody.takeDamage(5000, true, b.player);
        assertTrue(until(() -> b.bossActive && b.bossRightArm.hp == -2, 50));
        assertTrue("game end", until(() -> b.state == 3, 100));
    }

    @Test
    public void a08_deathLivesRespawnAndGameOver()
    {
        // 1000 damage puts the player in variant 1. After respawn, state is 2, variant is 0, one
        // life is left and hp is full again.
        GameScreen s = level(0, 0);
        Unit p = s.player;
        p.takeDamage(1000, false, null);
        assertEquals(1, p.variant);
        assertTrue(until(() -> s.state == 2 && p.variant == 0, 75));
        assertEquals(1, p.lives);
        assertEquals(p.maxHp, p.hp);
        tap('5');
        // graceMode is cleared and lives set to 0, so the next hit leads to state 3, and '5' then
        // goes to the finished menu.
        p.graceMode = 0;
        p.lives = 0;
        p.takeDamage(1000, false, null);
        assertTrue(until(() -> s.state == 3, 75));
        tap('5');
        assertTrue(until(() -> screen().menuId == Control.MENU_FINISHED, 50));
    }

    @Test
    public void a09_levelEndLeadsToNextLevel()
    {
        GameScreen s = level(0, 0);
        // The life count set here must show up on the next level's player.
        Control.lives = 1;
        put(s.player, 980, 32);
        assertTrue(until(() -> screen() instanceof GameScreen && screen() != s, 75));
        assertEquals(1, Control.levelNumber);
        assertEquals(1, GameScreen.level);
        GameScreen next = (GameScreen)screen();
        // The next screen may wait for several keys before its player exists.
        while (next.waitingForKey)
        {
            tap('5');
        }
        assertTrue("lives carried on", until(() -> next.player != null, 5));
        assertEquals(1, next.player.lives);
    }

    @Test
    public void a10_pauseMenuOnSoftKeyAndPauseWhenHidden()
    {
        GameScreen s = level(0, 0);
        tap(SOFT_RIGHT);
        assertTrue(s.paused && s.menuId == 0);
        // While paused, nowMs must not move over five steps. The same holds while another Form is
        // shown. Showing the canvas again is not enough, because a key press is needed before time
        // runs again.
        long time = s.nowMs;
        step(5);
        assertEquals(time, s.nowMs);
        tap(SOFT_RIGHT);
        assertTrue(!s.paused && s.state == 1);
        Host.show(new Form("other"));
        assertTrue(GameCanvas.paused);
        time = s.nowMs;
        step(5);
        assertEquals(time, s.nowMs);
        Host.show(Control.canvas);
        tap('7');
        assertFalse(GameCanvas.paused);
        step(1);
        assertTrue(s.nowMs > time);
    }

    @Test
    public void a11_versusDeathmatchFlagsAndPoints()
    {
        // Each game type gets a fresh level. unitArr[2] is an enemy bot, and killing it counts for
        // the player. A timeRemaining of 40 ends the match quickly, and FIRE only leaves the
        // result once more than 2000 has passed since it appeared.
        Control.gameType = 0;
        GameScreen s = level(1, 0);
        assertEquals(2, s.allyUnits.number);
        assertEquals(2, s.enemyUnits.number);
        Unit bot = s.unitArr[2];
        bot.takeDamage(1000, true, s.player);
        assertEquals(1, s.playerKills);
        long clock = s.timeRemaining;
        assertTrue(until(() -> s.timeRemaining < clock, 25));
        s.timeRemaining = 40;
        assertTrue(until(() -> s.state == 5 && s.shownWinner == GameScreen.lastWinner, 25));
        assertTrue(until(() -> s.gameTime - s.pauseStartTime > 2000, 75));
        tap(FIRE);
        assertTrue(until(() -> screen().menuId == Control.MENU_MAIN, 50));

        Control.gameType = 1;
        GameScreen f = level(1, 0);
        // put takes whole pixels, so posX is shifted right by 10.
        put(f.player, f.enemyFlag.posX >> 10, 32);
        assertTrue(until(() -> f.player.isLeader && f.enemyFlagCarrier == f.player, 25));
        put(f.player, f.allyBase.posX >> 10, 32);
        assertTrue(until(() -> f.allyCaptures == 1 && !f.player.isLeader, 25));

        Control.gameType = 2;
        GameScreen c = level(1, 0);
        LevelData point = c.pointObjects[1];
        put(c.player, point.posX >> 10, 32);
        // posX is then copied exactly, because the point's position may have fraction bits that
        // put drops.
        c.player.posX = point.posX;
        assertTrue(until(() -> c.pointOwners[point.pointIndex] == 0, 62));
        assertTrue(until(() -> c.playerHealthLeft < GameScreen.startHealth[Control.ruleIndex], 12));
    }

    @Test
    public void a12_hudShowsScoreHealthAndLives()
    {
        GameScreen s = level(0, 0);
        // Row 26 is sampled from x 5 to 44, along with one pixel of the band at (170, 32).
        Image image = Image.createImage(176, 204);
        Graphics g = image.getGraphics();
        Unit.hudDirty = true;
        s.player.hp = s.player.maxHp / 2;
        s.player.paintUnit(g, 50, 150);
        int[] bar = new int[40];
        image.getRGB(bar, 0, 40, 5, 26, 40, 1);
        int[] band = new int[1];
        image.getRGB(band, 0, 1, 170, 32, 1, 1);
        assertEquals(0x111A44, band[0] & 0xFFFFFF);
        // half health: the bar is half filled and half way from red to blue
        assertEquals(0x800000, bar[10] & 0xFF0000, 0x10000);
        assertTrue(bar[10] != bar[39]);
        assertFalse(Unit.hudDirty);
    }

    @Test
    public void a13_helpLinesFitTheView()
    {
        Control c = menu();
        // Five DOWNs reach help, and every wrapped line must fit viewWidth.
        for (int i = 0; i < 5; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        assertEquals(Control.MENU_HELP, c.menuId);
        assertTrue(c.menuLines.length > 1);
        for (int i = 0; i < c.menuLines.length; i++)
        {
            assertTrue(c.menuLines[i], Control.font.stringWidth(c.menuLines[i]) <= c.viewWidth);
        }
    }

    /**
     * Both tests start with a13, and name order runs help before music.
     */
    @Test
    public void a13_musicOnAndOff()
    {
        GameScreen s = level(0, 0);
        assertEquals(1, Sprite.currentTrack);
        // In the pause menu, one DOWN and FIRE reaches the music item. The first FIRE leaves music
        // enabled, and the second disables it and stops playback.
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(FIRE);
        assertFalse(Sprite.musicDisabled);
        tap(FIRE);
        assertTrue(Sprite.musicDisabled);
        assertFalse(Sprite.musicPlaying);
        tap(SOFT_RIGHT);
        assertFalse(s.paused);
    }

    @Test
    public void a14_quit()
    {
        menu();
        // Six DOWNs reach the quit item.
        for (int i = 0; i < 6; i++)
        {
            tap(DOWN);
        }
        tap(FIRE);
        assertFalse(MainMidlet.running);
    }
}
