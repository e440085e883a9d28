/*
 * Each test loads a level through Play.level, then works on its units, lists and texts directly
 * and checks the game's static state. Positions are in pixels shifted left by 10 bits, and a
 * larger y is higher up the map. Frames are advanced with step, put or until, so a check sees
 * state only after the frames it ran. Fields such as Control.gameType are static, so what one test
 * sets is still set in the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The game's rules: movement against the map, damage, flags, parsing and texts. */
public class RulesTest extends Play
{
    /**
     * A free 12 by 12 unit at a pixel position, marked grounded before its first steer.
     */
    static LevelData walker(int xPx, int yPx)
    {
        LevelData o = new LevelData();
        o.place((byte)2, xPx, yPx, 12, 12, false);
        o.grounded = true;
        return o;
    }

    @Test
    public void wallsStopFloorsCarryAndPlatformsLetJumpsThrough()
    {
        GameScreen s = level(0, 0);
        LevelData o = walker(680, 32);
        // Each steer is given the unit's own vertical speed, so only the push to the right changes
        // from call to call.
        for (int i = 0; i < 20; i++)
        {
            o.steer(3000, o.speedY);
        }
        // The unit's right edge stops against a wall at 704 px: 692 << 10 = 708608.
        assertEquals(704 - 12 << 10, o.posX);
        assertTrue(o.moved);
        o.posX = 240 << 10;
        // An upward speed starts a jump from below a platform, and the loop then steers until the
        // unit reports it has moved onto something.
        o.steer(0, 9000);
        for (int i = 0; i < 40 && !o.moved; i++)
        {
            o.steer(0, o.speedY);
        }
        assertEquals("landed on the platform it jumped through", 80 << 10, o.posY);
        // The landing cell is column 14 of the platform table, and it is the same node that is
        // stored at its own number.
        assertEquals(14, o.cell.x);
        assertEquals(s.platformArr[o.cell.number], o.cell);
        o.posX = 8 << 10;
        // Pushing left past the map's left edge clamps x at 0, not below.
        o.steer(-9000, 0);
        assertEquals(0, o.posX);
        o.posX = 300 << 10;
        o.posY = 2 << 10;
        o.steer(0, -5000);
        assertEquals("never below the map", 0, o.posY);
    }

    @Test
    public void damageDestroysIgnoresSignAndSparesTheRespawned()
    {
        GameScreen s = level(0, 0);
        s.spawnDrops(new byte[] {3}, 200 << 10, 32 << 10, false, null);
        LevelData crate = (LevelData)s.enemies.next.data;
        // Negative damage leaves hp unchanged.
        crate.takeDamage(-100, false, s.player);
        assertEquals(200, crate.hp);
        // A blow larger than hp leaves hp at -2, not 200 - 300 = -100, and the next frame removes
        // the crate from the enemy list.
        crate.takeDamage(300, true, s.player);
        assertEquals(-2, crate.hp);
        step(1);
        assertNull(s.enemies.next);
        // A grace mode of 2 makes the player ignore the hit, and it is set back to 0 so later
        // damage lands.
        s.player.graceMode = 2;
        s.player.takeDamage(50, true, null);
        assertEquals(s.player.maxHp, s.player.hp);
        s.player.graceMode = 0;
        // a wave hands on to the next event only when its last unit is gone
        put(s.player, 450, 32);
        // Moving the player to x = 450 px spawns a wave of two units within 20 frames.
        assertTrue(until(() -> s.enemyUnits.number == 2, 20));
        Unit first = (Unit)s.enemyUnits.next.data;
        Unit second = (Unit)s.enemyUnits.next.next.data;
        first.takeDamage(1000, true, s.player);
        step(2);
        assertEquals(1, s.enemyUnits.number);
        second.takeDamage(1000, true, s.player);
        // Killing the second unit starts the next event, whose first unit is of kind 2.
        assertTrue(until(() -> s.enemyUnits.number == 2 && ((Unit)s.enemyUnits.next.data).kind == 2, 5));
        assertEquals(2 * (200 + 500), LevelData.levelScore);
    }

    @Test
    public void flagsDropWithTheCarrierAndGoHomeOnTouch()
    {
        // Set before the level loads so the versus map is built for this game type.
        Control.gameType = 1;
        GameScreen s = level(1, 0);
        LevelData flag = s.allyFlag;
        Unit rival = s.unitArr[2];
        // Walking onto the flag's x makes the rival both leader and carrier.
        put(rival, flag.posX >> 10, 32);
        assertTrue(rival.isLeader && s.allyFlagCarrier == rival);
        rival.posX = 300 << 10;
        step(1);
        // A carried flag copies the carrier's x on the next frame.
        assertEquals(rival.posX, flag.posX);
        rival.graceMode = 0;
        rival.takeDamage(1000, true, s.player);
        step(1);
        // The carrier's death drops the flag and clears its leader mark.
        assertFalse(rival.isLeader);
        assertNull(s.allyFlagCarrier);
        int home = s.allyFlagSpot.x;
        put(s.player, 300, 32);
        // The player's touch at 300 px sends the flag back to its start spot.
        assertEquals(home, flag.posX);
    }

    @Test
    public void levelFileAndRecordsParse() throws Exception
    {
        GameScreen s = level(0, 0);
        assertEquals(64, s.mapColumns);
        assertEquals(10, s.mapRows);
        // The tile map is indexed by column and then by row, and -1 marks an empty cell.
        assertEquals(0, s.tileMap[63][0]);
        assertEquals(1, s.tileMap[0][1]);
        assertEquals(2, s.tileMap[18][4]);
        assertEquals(-1, s.tileMap[19][4]);
        assertEquals(-1, s.tileMap[0][9]);
        assertEquals(1, LevelData.groundLevels[30]);
        // platformAt takes 16-pixel tiles in fixed point: 5 << 14 is 80 px << 10.
        assertEquals(s.groundPlatform, s.platformAt(5 << 14, 3 << 14));
        ListNode platform = s.platformAt(16 << 14, 4 << 14);
        assertEquals(5, platform.counter);
        assertEquals(8, s.spawnPoints.length);
        assertEquals(3, s.waveArr.length);
        assertEquals(8, s.eventArr.length);
        assertEquals(6, s.waveArr[0].unitType + s.waveArr[0].quantity + 1);
        // A record of unit fields, four big-endian shorts that are shifted by 10, a timer, and
        // drops; the bytes 1, 244 read as 256 + 244 = 500.
        byte[] record = {2, 4, 3, 9, 1, 7, 1, 0, 10, 0, 20, 0, 30, 0, 40, 1, (byte)244, 2, 5, 6};
        ListNode node = new ListNode(new DataInputStream(new ByteArrayInputStream(record)), (byte)2);
        assertEquals(2, node.flags);
        assertEquals(4, node.unitType);
        assertEquals(3, node.quantity);
        assertEquals(9, node.number);
        assertEquals(7, node.slot);
        assertTrue(node.hostile);
        assertEquals(10 << 10, node.x);
        assertEquals(40 << 10, node.maxX);
        assertEquals(60 << 10, node.maxY);
        assertEquals(500, node.timer);
        assertEquals(6, node.drops[1]);
    }

    @Test
    public void listsKeepOrderCountAndRemoveNodes()
    {
        ListNode list = new ListNode();
        assertNull(list.toArray());
        ListNode a = new ListNode(1, 0, 1);
        ListNode b = new ListNode(2, 0, 1);
        ListNode c = new ListNode(3, 0, 1);
        list.insert(a, null);
        list.insert(c, null);
        // A null position appends, and here b goes before c's node, so the order becomes a, b, c.
        list.insert(b, list.next.next);
        assertEquals(3, list.number);
        ListNode[] items = list.toArray();
        assertEquals(2, items[1].x);
        list.remove(list.next);
        assertEquals(2, list.number);
        // List nodes wrap their items, so after the first node is removed the head's data is b.
        assertEquals(b, list.next.data);
        list.clear();
        // Once cleared, the list gives null again, as it did when it was new.
        assertNull(list.toArray());
    }

    @Test
    public void textsSubstituteWrapAndPageBySpeaker()
    {
        GameScreen s = level(0, 0);
        assertEquals("axybxy", ListNode.replaceText("a%Ub%U", "%U", "xy"));
        // The replacement is not searched again, so a pattern inside it stays as it is.
        assertEquals("%U%U", ListNode.replaceText("%U", "%U", "%U%U"));
        assertFalse(Sprite.localizedText.indexOf('%') >= 0);
        // Every wrapped line fits in 60 px, and the newline forces "end" onto its own line.
        String[] lines = ListNode.wrap("one two three four five six seven\nend", 60, Control.font);
        for (int i = 0; i < lines.length; i++)
        {
            assertTrue(Control.font.stringWidth(lines[i]) <= 60);
        }
        assertEquals("end", lines[lines.length - 1]);
        // "$0" and "$1" switch the speaker, and %U becomes the player's name; nextTextPage returns
        // false while a page is shown and true once the text is used up.
        s.pendingText = "$0Hi %U$1Yes";
        assertFalse(s.nextTextPage());
        assertEquals(GameScreen.speakerIds[Control.playerCharacter], s.speaker);
        assertEquals("Hi Player", s.textLines[0]);
        assertFalse(s.nextTextPage());
        assertEquals(0, s.speaker);
        assertTrue(s.nextTextPage());
        // 3725000 ms is 1 h 2 min 5 s; under an hour the hour field is left out.
        assertEquals("1:02:05", s.formatTime(3725000));
        assertEquals("1:05", s.formatTime(65000));
    }

    @Test
    public void airStrikeNearTheLeftEdgeDrops()
    {
        GameScreen s = level(0, 0);
        // The camera's left bound lies far to the left, so a strike dropped at x = 0 still puts
        // all 4 of its shots in the list.
        s.cameraMinX = -20000;
        s.spawnDrops(new byte[] {4}, 0, 0, false, null);
        assertEquals(4, s.enemyShots.number);
    }
}
