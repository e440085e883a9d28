/*
 * Drives the tactics game end to end in the emulator host, booted on a 128×149 screen with sound
 * off. Each test builds its own GameScreen, steps it with tick and feeds keys through the canvas's
 * key callbacks. The helpers build on each other: fresh swaps in a new screen, toMenu waits out
 * the intro, choose picks a panel row, skirmish starts a map, and cursorTo, order and moveTo play
 * moves. Assertions read game fields directly and check record stores, painted pixels and string
 * table entries.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import testkit.Host;

/**
 * Plays the game through the real MIDlet. Each test holds the canvas lock, so the game loop
 * waits and the test steps the game itself with MainCanvas.tick(). Name order puts Exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TacticsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static MainCanvas c;
    static GameScreen g;

    @BeforeClass
    public static void boot() {
        Host.start("TacticsMidlet", 128, 149, true);
        c = (MainCanvas) Host.current();
        // Sound off, so playSound returns at once and no players are made while the tests run.
        MainCanvas.settings[0] = false;
    }

    static GameScreen fresh() throws Exception {
        Host.sync();
        // A new GameScreen per test becomes the canvas's game and current screen, so no game state
        // carries over; clearKeys drops bits left in keysHit and keysHeld.
        g = new GameScreen((byte)0);
        c.game = g;
        c.currentScreen = g;
        c.clearKeys();
        return g;
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            c.tick();
        }
    }

    static void key(int code) {
        // Released before the tick: keyReleased clears only keysHeld, while the press waits in
        // keysNew, so the tick sees exactly one hit and no repeat.
        c.keyPressed(code);
        c.keyReleased(code);
        c.tick();
    }

    static Panel top() {
        return (Panel) g.panels.lastElement();
    }

    /** Waits for the newest panel to settle, moves to the row and confirms it. */
    static void choose(int row) {
        // Gives the newest panel up to 20 ticks to reach state 2, then presses one DOWN or UP per
        // step toward the row (row 0 to row 3 takes three DOWNs), then FIRE.
        for (int i = 0; i < 20 && top().state != 2; i++) {
            c.tick();
        }
        Panel p = top();
        while (p.selected != row) {
            key(p.selected < row ? DOWN : UP);
        }
        key(FIRE);
    }

    static void toMenu() throws Exception {
        fresh();
        // Steps at most 200 ticks, until the intro is in state 3 with timer at 15 or more, before
        // FIRE opens the main menu.
        for (int i = 0; i < 200 && !(g.introState == 3 && g.timer >= 15); i++) {
            c.tick();
        }
        key(FIRE);
    }

    /** Skirmish on s0 from the main menu; players 1 leaves side 1 to the CPU. */
    static void skirmish(int players) throws Exception {
        toMenu();
        // Main menu row 3, then row 0, then row players - 1, so 1 or 2 players means row 0 or 1.
        choose(3);
        choose(0);
        choose(players - 1);
        ticks(4);
        key(FIRE);
        ticks(4);
    }

    static void cursorTo(int col, int row) {
        // setCursor jumps straight to the tile; three ticks let the game react before the next
        // key.
        g.setCursor(col, row);
        ticks(3);
    }

    static Unit at(int col, int row) {
        return g.findUnit(col, row, (byte)0);
    }

    /** Selects the unit on the first tile (its only choice is Move) and walks it to the second. */
    static void order(int fromCol, int fromRow, int col, int row) {
        cursorTo(fromCol, fromRow);
        key(FIRE);
        moveTo(col, row);
    }

    static void moveTo(int col, int row) {
        cursorTo(col, row);
        key(FIRE);
        // Waits up to 60 ticks for battleState 3, which the tests treat as the end of the walk.
        for (int i = 0; i < 60 && g.battleState != 3; i++) {
            c.tick();
        }
    }

    static String[] lines() {
        return top().lines;
    }

    @Test
    public void introOpensMainMenu() throws Exception {
        synchronized (c) {
            fresh();
            ticks(20);
            key(FIRE);
            // 20 ticks are not enough: FIRE before the logo is gone opens no panel.
            assertEquals("no menu before the logo is gone", 0, g.panels.size());
            toMenu();
            assertArrayEquals(g.menuLabels, lines());
            ticks(5);
            int[] px = Host.paint(128, 149);
            Panel menu = top();
            // Host.paint returns pixels row by row, so (x, y) sits at y × 128 + x; the sample is
            // at the panel's vertical middle, 7 pixels in from its right edge.
            assertEquals("menu fill on screen", 0xffcebea5, px[(menu.curY + menu.height / 2) * 128 + menu.curX + menu.width - 7]);
        }
    }

    @Test
    public void newGameRunsLevelScriptWithHintsAndDialogues() throws Exception {
        synchronized (c) {
            // Hints on, so the level script opens its first hint panel.
            MainCanvas.settings[2] = true;
            toMenu();
            choose(0);
            assertEquals(1, g.screenMode);
            assertEquals(0, g.gameMode);
            ticks(12);
            assertEquals(MainCanvas.getString(104), String.join(" ", top().lines));
            // Each round gives a panel 12 ticks to appear and FIRE to close it, for up to 40
            // rounds, until the script reaches step 10.
            for (int i = 0; i < 40 && g.scriptStep < 10; i++) {
                ticks(12);
                key(FIRE);
            }
            assertEquals(10, g.scriptStep);
            assertEquals("Aldric", g.commanders[0].name);
            assertEquals(0, g.gold[0]);
        }
    }

    @Test
    public void mapTurnMovesWithPathAndUndoes() throws Exception {
        synchronized (c) {
            skirmish(2);
            Unit soldier = at(2, 5);
            cursorTo(2, 5);
            // The soldier's only action is Move, so FIRE goes straight to battleState 1 without a
            // menu.
            key(FIRE);
            assertEquals("only Move: the menu is skipped", 1, g.battleState);
            key(DOWN);
            ticks(3);
            key(RIGHT);
            ticks(3);
            // Two cursor steps from (2,5), down then right, give a path of three entries.
            assertEquals(3, g.movePath.size());
            key(FIRE);
            for (int i = 0; i < 60 && g.battleState != 3; i++) {
                c.tick();
            }
            assertEquals(3, soldier.tileX);
            assertEquals(6, soldier.tileY);
            ticks(6);
            // The right soft key takes back the finished walk: the soldier is on (2,5) again and
            // may move again.
            key(SOFT_R);
            assertEquals("undo puts the unit back", 2, soldier.tileX);
            assertEquals(5, soldier.tileY);
            assertEquals(1, g.battleState);
            // From (3,7) the first menu row is string 34; choosing it makes side 0 the building's
            // owner and ends the unit's turn with state 2.
            moveTo(3, 7);
            assertEquals(MainCanvas.getString(34), lines()[0]);
            choose(0);
            assertEquals(0, g.buildingOwner(3, 7));
            assertEquals(2, soldier.state);
            ticks(30);
            assertEquals(0, g.battleState);
        }
    }

    @Test
    public void mapTurnAttacksAndWaits() throws Exception {
        synchronized (c) {
            skirmish(2);
            // With settings[3] off, the attack runs through battleState 6, then 13 after FIRE, and
            // back to 0.
            MainCanvas.settings[3] = false;
            // The enemy stands next to the soldier's target tile (3,5), so its action menu offers
            // strings 29 and 31.
            Unit enemy = Unit.create((byte)0, (byte)1, 4, 5);
            Unit soldier = at(2, 5);
            order(2, 5, 3, 5);
            assertArrayEquals(new String[] { MainCanvas.getString(29), MainCanvas.getString(31) }, lines());
            choose(0);
            assertEquals(6, g.battleState);
            key(FIRE);
            assertEquals(13, g.battleState);
            ticks(40);
            assertEquals(0, g.battleState);
            assertTrue(enemy.health < 10);
            assertEquals(2, soldier.state);
            Unit commander = at(1, 5);
            cursorTo(1, 5);
            key(FIRE);
            // The commander's second row starts a walk, and after it the last row of the menu ends
            // its turn with state 2.
            choose(1);
            moveTo(1, 4);
            choose(lines().length - 1);
            assertEquals(2, commander.state);
        }
    }

    @Test
    public void commanderBuysAtCastle() throws Exception {
        synchronized (c) {
            skirmish(2);
            cursorTo(1, 5);
            key(FIRE);
            assertEquals(MainCanvas.getString(30), lines()[0]);
            int units = g.units.size();
            // Row 0 opens the buy grid, a panel of kind 2 with 9 items; buying its first item
            // leaves 900 gold and one more unit.
            choose(0);
            assertEquals(2, top().kind);
            assertEquals(9, top().itemCount);
            choose(0);
            assertEquals(900, g.gold[0]);
            assertEquals(units + 1, g.units.size());
            assertEquals(1, g.battleState);
            // A bought unit starts in battleState 1 with no cancel and is walked out: moveTo(2,4)
            // leaves a type 0 unit there.
            assertFalse("a bought unit cannot cancel its move", g.cancelVisible);
            moveTo(2, 4);
            assertEquals(0, at(2, 4).type);
        }
    }

    @Test
    public void buyGridShowsAndPricesTheMappedType() throws Exception {
        synchronized (c) {
            skirmish(2);
            cursorTo(1, 5);
            key(FIRE);
            choose(0);
            Panel grid = top();
            for (int i = 0; i < 20 && grid.state != 2; i++) {
                c.tick();
            }
            // Reversed ids: grid slot i now stands for type 8 - i, so one step RIGHT to slot 1
            // shows type 7.
            grid.ids = new byte[] { 8, 7, 6, 5, 4, 3, 2, 1, 0 };
            // 200 gold is below the 500 that type costs, so FIRE buys nothing and the gold stays.
            g.gold[0] = 200;
            int units = g.units.size();
            key(RIGHT);
            assertEquals("info shows the catapult", 7, grid.infoPanel.selected);
            assertEquals(MainCanvas.getString(82), String.join(" ", grid.infoPanel.lines));
            key(FIRE);
            assertEquals("a catapult costs 500", units, g.units.size());
            assertEquals(200, g.gold[0]);
        }
    }

    @Test
    public void spriteSheetsFallBackToFrameFilesAndHoldManyCells() throws Exception {
        synchronized (c) {
            fresh();
            // The files are written into the classpath root, where resources are read from, and
            // deleted in finally so no later run finds them.
            File dir = new File(TacticsTest.class.getResource("/").toURI());
            File[] files = { new File(dir, "frames.s"), new File(dir, "frames_0.png"), new File(dir, "frames_1.png") };
            byte[] png = Files.readAllBytes(new File(TacticsTest.class.getResource("/pointer.png").toURI()).toPath());
            try {
                Files.write(files[0].toPath(), new byte[] { 2, 8, 8 });
                Files.write(files[1].toPath(), png);
                Files.write(files[2].toPath(), png);
                // Builds the sprite from frames_0.png and frames_1.png: two frames, each as wide
                // as the pointer image they copy.
                Sprite untinted = new Sprite("frames", (byte)-1);
                assertEquals(2, untinted.frames.length);
                assertEquals(g.pointerImage.width, untinted.frames[1].width);
            } finally {
                for (File f : files) {
                    f.delete();
                }
            }
            // A 16×2080 sheet holds 130 cells of 16×16 in one column, and drawing frame 129
            // reaches the last cell.
            TintedImage sheet = new TintedImage(g.pointerImage, 0, 0, 16, 16 * 130);
            sheet.image = Image.createImage(16, 16 * 130);
            Sprite column = new Sprite(sheet, 16, 16);
            column.setFrameIndex(129);
            column.draw(Image.createImage(16, 16).getGraphics(), 0, 0);
            assertEquals(130, column.frames.length);
        }
    }

    @Test
    public void raiserTurnsCorpseIntoSkeleton() throws Exception {
        synchronized (c) {
            skirmish(2);
            // A side 1 type 0 unit with state 3 lies on (3,4), next to the side 0 type 3 unit
            // placed at (3,5).
            Unit corpse = Unit.create((byte)0, (byte)1, 3, 4);
            corpse.state = 3;
            Unit.create((byte)3, (byte)0, 3, 5);
            cursorTo(3, 5);
            key(FIRE);
            assertEquals(MainCanvas.getString(35), lines()[0]);
            // Row 0, string 35, enters battleState 7; FIRE and 9 ticks replace the corpse with a
            // side 0 type 10 unit.
            choose(0);
            assertEquals(7, g.battleState);
            key(FIRE);
            ticks(9);
            assertFalse(g.units.contains(corpse));
            Unit raised = at(3, 4);
            assertEquals(10, raised.type);
            assertEquals(0, raised.side);
        }
    }

    @Test
    public void battleScenePlaysAndAppliesResult() throws Exception {
        synchronized (c) {
            skirmish(2);
            MainCanvas.settings[3] = true;
            // Each type from 0 to 10 attacks once, against type (type + 3) % 11, so type 9 meets
            // type 1 and type 10 meets type 2.
            for (byte type = 0; type <= 10; type++) {
                Unit a = Unit.create(type, (byte)0, 4, 1);
                Unit d = Unit.create((byte)((type + 3) % 11), (byte)1, 5, 1);
                d.health = 3;
                a.level = 3; // no bad luck roll, so every pair's hit lands
                g.beginAttack(a, d);
                // Runs up to 400 ticks while the transition, the battle screen (screenMode 2) or
                // the pending attack lasts; painting during the scene runs its drawing for each
                // pair.
                for (int i = 0; i < 400 && (g.transitioning || g.screenMode == 2 || g.attacker != null); i++) {
                    c.tick();
                    if (g.screenMode == 2) {
                        Host.paint(128, 149);
                    }
                }
                assertEquals("type " + type, 1, g.screenMode);
                assertNull(g.attacker);
                assertTrue(d.health < 3);
                ticks(10);
                // Both units are removed so the next pair finds (4,1) and (5,1) free.
                g.units.removeElement(a);
                g.units.removeElement(d);
            }
        }
    }

    @Test
    public void infoKeysShowDetailThreatAndCommander() throws Exception {
        synchronized (c) {
            skirmish(2);
            cursorTo(9, 3);
            // Key '3' on the enemy soldier at (9,3) shows its range tinted red, with 127 at (6,3)
            // in moveRange.
            key('3');
            assertTrue(g.showMoveRange && g.tintRed);
            assertEquals(127, g.moveRange[6][3]);
            // Key '7' opens a detail panel of kind 4, and FIRE after it settles takes it to state
            // 3.
            key('7');
            Panel detail = top();
            assertEquals(4, detail.kind);
            ticks(4);
            key(FIRE);
            assertEquals(3, detail.state);
            cursorTo(6, 8);
            // Key '0' moves the cursor from (6,8) to (1,5), where side 0's commander stands.
            key('0');
            ticks(3);
            assertEquals(1, g.cursorCol);
            assertEquals(5, g.cursorRow);
        }
    }

    @Test
    public void generalMenuEndsTurnWithIncomeAndHealing() throws Exception {
        synchronized (c) {
            skirmish(2);
            // The commander is hurt to 5 so the healing shows once side 0's turn comes back.
            at(1, 5).health = 5;
            cursorTo(5, 8);
            key(FIRE);
            assertArrayEquals(new String[] { MainCanvas.getString(33), MainCanvas.getString(36), MainCanvas.getString(37), MainCanvas.getString(27) }, lines());
            // Row 1 opens a panel of kind 7, closed again with FIRE; row 0 then ends the turn.
            choose(1);
            assertEquals(7, top().kind);
            ticks(4);
            key(FIRE);
            cursorTo(5, 8);
            key(FIRE);
            choose(0);
            ticks(30);
            assertEquals(1, g.activeSide);
            // Side 1 holds 1000 + 50 + 30 gold after its turn's income; when side 0's turn
            // returns, its gold matches and the commander has healed from 5 to 7.
            assertEquals(1000 + 50 + 30, g.gold[1]);
            cursorTo(5, 8);
            key(FIRE);
            choose(0);
            ticks(30);
            assertEquals(0, g.activeSide);
            assertEquals(1000 + 50 + 30, g.gold[0]);
            assertEquals(7, at(1, 5).health);
        }
    }

    @Test
    public void cpuPlaysItsTurn() throws Exception {
        synchronized (c) {
            skirmish(1);
            Unit cpuSoldier = at(9, 3);
            cursorTo(5, 8);
            key(FIRE);
            choose(0);
            // Up to 2000 ticks for the CPU side to finish and turnNumber to reach 2.
            for (int i = 0; i < 2000 && g.turnNumber < 2; i++) {
                c.tick();
            }
            assertEquals(0, g.activeSide);
            assertEquals(2, g.turnNumber);
            assertTrue("the CPU moved", cpuSoldier.tileX != 9 || cpuSoldier.tileY != 3);
            assertTrue("the CPU bought", g.countUnits(-1, -1, (byte)1) > 2);
        }
    }

    @Test
    public void wonLevelUnlocksNextAndLostGoesToMenu() throws Exception {
        synchronized (c) {
            // Only the first level is unlocked, so winning must raise the record to 1.
            c.saveRecord("levels", new byte[] { 0 });
            toMenu();
            choose(0);
            ticks(5);
            // Typed through keyPressed alone, since the cheat input runs there; this sequence wins
            // at once with battleState 10.
            for (char d : "14281428".toCharArray()) {
                c.keyPressed(d);
                c.keyReleased(d);
            }
            assertEquals(10, g.battleState);
            // Up to 100 ticks for the game to reach level 1, which also stores 1 in "levels" and
            // loads that map.
            for (int i = 0; i < 100 && g.levelIndex == 0; i++) {
                c.tick();
            }
            assertEquals(1, g.levelIndex);
            assertEquals(1, c.loadRecord("levels")[0]);
            assertEquals("m1 has its farm", 7, g.tileTypeAt(9, 12));
            ticks(12);
            key(FIRE);
            // Side 0's commander at state 3 loses the level; the game ends at battleState 11 with
            // the main menu.
            g.commanders[0].state = 3;
            for (int i = 0; i < 200 && g.creditsStep == 0; i++) {
                c.tick();
            }
            assertEquals(11, g.battleState);
            assertArrayEquals(g.menuLabels, lines());
        }
    }

    @Test
    public void continueOffersUnlockedLevels() throws Exception {
        synchronized (c) {
            // Levels up to 2 unlocked: row 2 of the list is string 51 and row 3 shows "???".
            // Choosing row 3 keeps screenMode 0, while row 2 loads level 2.
            c.saveRecord("levels", new byte[] { 2 });
            toMenu();
            choose(1);
            assertEquals(MainCanvas.getString(51), lines()[2]);
            assertEquals("???", lines()[3]);
            choose(3);
            assertEquals(0, g.screenMode);
            choose(2);
            assertEquals(2, g.levelIndex);
            assertEquals("m2 has Tessa's unit", 2, at(14, 12).type);
        }
    }

    @Test
    public void saveAndLoadRestoreTheGame() throws Exception {
        synchronized (c) {
            skirmish(2);
            Unit soldier = at(2, 5);
            // The soldier walks to (3,7) and takes the building, and 30 ticks finish its move.
            order(2, 5, 3, 7);
            choose(0);
            ticks(30);
            g.gold[0] = 777;
            // A long script wait, so the load can be shown to bring scriptWaiting back.
            g.setScriptWait(100000);
            cursorTo(5, 8);
            key(FIRE);
            // General menu row 3, then row 0, saves, and the panel shows string 41.
            choose(3);
            choose(0);
            assertEquals(MainCanvas.getString(41), top().lines[0]);
            // toMenu makes a new GameScreen, so the values checked after choose(2) come from the
            // record.
            toMenu();
            choose(2);
            assertEquals(777, g.gold[0]);
            assertEquals(0, g.buildingOwner(3, 7));
            assertEquals(2, at(3, 7).state);
            assertTrue(g.scriptWaiting);
            assertEquals(soldier.type, at(3, 7).type);
            c.saveRecord("save", new byte[] { 1, 0, 2 }); // cut short after the level
            toMenu();
            choose(2);
            assertEquals(MainCanvas.getString(43), top().lines[0]);
            assertFalse("a failed load leaves the loading screen", g.loading);
        }
    }

    @Test
    public void skirmishSetsControlPerPlayerCount() throws Exception {
        synchronized (c) {
            skirmish(1);
            // One player: sideControl[1] is 0 and gameMode 1 on a 12-column map; with two players
            // sideControl[1] is 1.
            assertEquals(0, g.sideControl[1]);
            assertEquals(1, g.gameMode);
            assertEquals(12, g.mapCols);
            skirmish(2);
            assertEquals(1, g.sideControl[1]);
            // Side 1's commander at state 3 ends the skirmish within 40 ticks at battleState 11.
            g.commanders[1].state = 3;
            ticks(40);
            assertEquals(11, g.battleState);
        }
    }

    @Test
    public void optionsHelpAndAboutForms() throws Exception {
        synchronized (c) {
            // The form writes the shared static array and the record, so the old values are copied
            // and put back.
            boolean[] old = MainCanvas.settings.clone();
            toMenu();
            choose(4);
            for (int i = 0; i < 4; i++) {
                // Options 1 and 3 on, 0 and 2 off; OK stores this as the byte 10 in "settings".
                g.optionsGroup.setSelectedIndex(i, i % 2 == 1);
            }
            g.commandAction(g.okCommand, null);
            assertEquals(10, c.loadRecord("settings")[0]);
            // loadSettings must overwrite the changed value with the one from the record.
            MainCanvas.settings[3] = false;
            GameScreen.loadSettings();
            assertTrue(MainCanvas.settings[3]);
            assertFalse(MainCanvas.settings[2]);
            System.arraycopy(old, 0, MainCanvas.settings, 0, 4);
            choose(5);
            // A one-item form receives the help text, and 18 presses of More reach help page 18,
            // string 103.
            Form help = new Form("");
            help.append("x");
            for (int i = 0; i < 18; i++) {
                g.commandAction(g.moreCommand, help);
            }
            assertEquals(MainCanvas.getString(103), ((StringItem) help.get(0)).getText());
            assertEquals(18, g.helpPage);
            g.commandAction(g.backCommand, null);
            assertArrayEquals(g.menuLabels, lines());
            choose(6);
            g.commandAction(g.backCommand, null);
            assertArrayEquals("the menu stays under the forms", g.menuLabels, lines());
        }
    }

    @Test
    public void zExitEndsTheMidlet() throws Exception {
        // Read before exiting, so the loop below can see the current MIDlet change.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        synchronized (c) {
            toMenu();
            choose(7);
        }
        // Polled outside the canvas lock so the game thread is not held up while the MIDlet ends;
        // waits up to 200 × 10 ms.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Host.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void cheatCodesWinOrGiveGold() throws Exception {
        synchronized (c) {
            toMenu();
            choose(0);
            ticks(5);
            // Keys are pressed and never released, and no tick is needed; the final '4' completes
            // the gold code and adds 1000.
            for (char d : "1824182".toCharArray()) {
                c.keyPressed(d);
            }
            int gold = g.gold[0];
            c.keyPressed('4');
            assertEquals(gold + 1000, g.gold[0]);
            // "99" and then the winning sequence give battleState 10.
            for (char d : "9914281428".toCharArray()) {
                c.keyPressed(d);
            }
            assertEquals(10, g.battleState);
        }
    }

    @Test
    public void damageScalesWithHealthIsCappedAndGivesExperience() throws Exception {
        synchronized (c) {
            skirmish(2);
            Unit a = Unit.create((byte)2, (byte)0, 4, 1);
            Unit d = Unit.create((byte)0, (byte)1, 5, 1);
            d.health = 1;
            // Damage is capped by the defender's health: 1 point is dealt, leaving 0.
            assertEquals(1, a.attack(d));
            assertEquals(0, d.health);
            assertEquals((Unit.attack[0] + Unit.defense[0]) * 1, a.experience);
            d.health = 10;
            // An attacker with no health deals nothing.
            a.health = 0;
            assertEquals(0, a.attack(d));
            // Level thresholds: 75 levels up from level 0, after which 149 is still short of the
            // 150 that level 1 needs.
            a.experience = 74;
            assertFalse(a.levelUp());
            a.experience = 75;
            assertTrue(a.levelUp());
            a.experience = 149;
            assertFalse("level 1 needs 150", a.levelUp());
            // A type 10 unit with status 1 attacks a level 3 commander 100 times; no roll may lift
            // the commander above 10 health or leave the attacker with negative experience.
            Unit weak = Unit.create((byte)10, (byte)1, 2, 4);
            weak.addStatus((byte)1);
            Unit commander = at(1, 5);
            commander.level = 3;
            for (int i = 0; i < 100; i++) {
                commander.health = 10;
                weak.experience = 0;
                weak.attack(commander);
                assertTrue("a strong defence heals nothing", commander.health <= 10 && weak.experience >= 0);
            }
        }
    }

    @Test
    public void moveCostsBoundTheFloodAndFlagsChangeThem() throws Exception {
        synchronized (c) {
            skirmish(2);
            // The first two arguments are the tile: (7,3) costs 3 for type 0 but 1 for types 8 and
            // 6, and (2,5) returns 1000 for type 0.
            assertEquals(3, Unit.moveCost(7, 3, (byte)0, (byte)1));
            assertEquals(1, Unit.moveCost(7, 3, (byte)8, (byte)1));
            assertEquals(1, Unit.moveCost(7, 3, (byte)6, (byte)1));
            assertEquals(4, Unit.moveCost(2, 2, (byte)6, (byte)1));
            assertEquals(1000, Unit.moveCost(2, 5, (byte)0, (byte)1));
            Unit soldier = at(9, 3);
            g.fillMoveRange(g.moveRange, 0);
            soldier.markMovable(g.moveRange);
            // moveRange is indexed column first and keeps the points left on arrival: 4 on (8,3),
            // then 1 on (7,3) after water costs 3, and (6,3) stays 0.
            assertEquals(4, g.moveRange[8][3]);
            assertEquals("water costs 3", 1, g.moveRange[7][3]);
            assertEquals(0, g.moveRange[6][3]);
            Unit catapult = Unit.create((byte)7, (byte)0, 4, 8);
            g.fillMoveRange(g.moveRange, 0);
            // From (4,8), the catapult's range leaves the adjacent (4,7) at 0 and marks (4,6), two
            // tiles away, and (7,8), three away, with 127.
            catapult.markReachable(g.moveRange);
            assertEquals(0, g.moveRange[4][7]);
            assertEquals(127, g.moveRange[4][6]);
            assertEquals(127, g.moveRange[7][8]);
        }
    }

    @Test
    public void captureNeedsTheRightFlagAndChangesOwner() throws Exception {
        synchronized (c) {
            skirmish(2);
            Unit archer = Unit.create((byte)1, (byte)0, 3, 7);
            // The type 1 unit cannot capture (3,7), but side 1's soldier can capture (3,1).
            assertFalse(g.canCapture(3, 7, archer));
            Unit soldier = Unit.create((byte)0, (byte)1, 3, 1);
            assertTrue(g.canCapture(3, 1, soldier));
            assertFalse("own castle", g.canCapture(1, 5, at(1, 5)));
            // Giving side 0's castle at (1,5) to side 1 changes its tile type to 8, and side 0's
            // commander may then take it back.
            g.setBuildingOwner(1, 5, 1);
            assertEquals(1, g.buildingOwner(1, 5));
            assertEquals(8, g.tileTypeAt(1, 5));
            assertTrue(g.canCapture(1, 5, at(1, 5)));
            // (2,2) holds no building, so setting an owner there leaves -1.
            g.setBuildingOwner(2, 2, 0);
            assertEquals(-1, g.buildingOwner(2, 2));
        }
    }

    @Test
    public void cpuSoldierScoresAnUnownedVillageHighest() throws Exception {
        synchronized (c) {
            skirmish(1);
            Unit soldier = Unit.create((byte)0, (byte)1, 3, 3);
            // ownSoldiers and targetTileX are cleared before scoring, so the comparisons rest on
            // the tiles and the target passed in.
            g.ownSoldiers = new Unit[0];
            g.targetTileX = -1;
            int village = g.scoreMove(soldier, 3, 1, null, null);
            // (3,1), the tile side 1's soldier could capture above, scores higher than its
            // neighbours (3,2) and (2,1).
            assertTrue(village > g.scoreMove(soldier, 3, 2, null, null));
            assertTrue(village > g.scoreMove(soldier, 2, 1, null, null));
            Unit target = Unit.create((byte)0, (byte)0, 4, 3);
            target.health = 3;
            assertTrue("a hit on a weak unit beats standing still",
                g.scoreMove(soldier, 3, 3, target, null) > g.scoreMove(soldier, 3, 3, null, null));
        }
    }

    @Test
    public void keysCountOncePerTapAndDoNotLatch() throws Exception {
        synchronized (c) {
            skirmish(2);
            int col = g.cursorCol;
            // A tap pressed and released before any tick still moves the cursor one column, and
            // ten ticks add no repeat.
            c.keyPressed(RIGHT);
            c.keyReleased(RIGHT);
            ticks(10);
            assertEquals("a tap released before the tick moves once", col + 1, g.cursorCol);
            // A '0' tap is used up in one step: after the cursor is moved to (6,8), it stays
            // there.
            c.keyPressed('0');
            c.keyReleased('0');
            ticks(2);
            cursorTo(6, 8);
            ticks(4);
            assertEquals("key 512 is not latched", 6, g.cursorCol);
            // Held for 12 ticks, RIGHT gives one hit plus repeats from the sixth tick on, moving
            // the cursor past column 7.
            c.keyPressed(RIGHT);
            ticks(12);
            c.keyReleased(RIGHT);
            assertTrue("held keys repeat", g.cursorCol > 7);
        }
    }

    @Test
    public void hintsFollowSetting2() throws Exception {
        synchronized (c) {
            skirmish(2);
            MainCanvas.settings[2] = false;
            // With hints off, event 5 is consumed (pendingEvent -1) without a kind 6 panel; with
            // hints on, it opens one showing string 91.
            g.pendingEvent = 5;
            ticks(1);
            assertEquals(-1, g.pendingEvent);
            assertFalse(g.panels.size() > 0 && top().kind == 6);
            MainCanvas.settings[2] = true;
            g.pendingEvent = 5;
            ticks(1);
            assertEquals(6, top().kind);
            assertEquals(MainCanvas.getString(91), String.join(" ", top().lines));
        }
    }
}
