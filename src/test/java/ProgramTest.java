/*
 * Runs each of the program's jobs end to end. Every test takes a fresh Host start, most move on
 * with toMenu and startMatch, then press keys and read the game's fields by reflection after each
 * step. The screen number in currentScreen drives the waits: 21 is the sound question, 26 the
 * trial screen, 7 the menu, 16 the player pick, 1 the table, and 2 or 17 a finished hand.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The program's jobs (shared/JOBS.md 1-14), each from a fresh start in MicroEmulator with an
 * empty record store, driven with the keys the player presses.
 */
public class ProgramTest {

    @Test
    public void startLoadsEveryDataFileAndAsksAboutSound() throws Exception {
        Host host = Host.start();
        assertEquals(21, host.state());
        assertEquals(78, ((String[]) host.game("texts")).length);
        assertEquals(6, ((Object[]) host.game("records")).length);
        assertEquals(32, ((String[]) host.getStatic("BattleData", "cardNames")).length);
        assertEquals(66, ((Object[]) host.getStatic("GameCanvas", "images")).length);
        assertEquals(12, ((Object[]) host.getStatic("Combatant", "images")).length);
        assertEquals(13, ((Object[]) host.getStatic("Launcher", "sounds")).length);
        // the trial form is the last thing loadResources builds
        assertNotNull(host.game("form"));
    }

    @Test
    public void soundQuestionLeadsThroughTheSplashToTheTrialScreenAndTheMenu() throws Exception {
        Host host = Host.start();
        // SELECT on the sound question sets level to 0, so sound stays off for this test; toMenu
        // presses BACK and keeps it on.
        host.press(Host.SELECT);
        assertEquals(0, host.gameInt("level"));
        host.waitState(26);
        Form form = (Form) host.game("form");
        // The trial screen replaces the canvas with the LCDUI form, so the check compares the
        // display's current screen to the form by identity.
        assertTrue(Display.getDisplay((MIDlet) host.midlet).getCurrent() == form);
        // The empty record store means no play has been counted against the five at this point.
        assertEquals("Plays left: 5 of 5", host.game("statusText"));
        // Buy asks the billing stand-in, which stays unpaid, and goes on to the menu
        host.command("playCommand");
        host.waitState(7);
        // gameMode staying 0 after Buy shows no purchase was recorded; the menu test sets it to 1
        // to act as paid.
        assertEquals(0, Host.get(host.midlet.getClass().getField("engine").get(null), "gameMode"));
    }

    @Test
    public void menuWrapsAroundSkipsBuyOncePaidAndBackAsksToQuit() throws Exception {
        Host host = Host.start();
        host.toMenu();
        // Seven presses down come back to index 0, so the unpaid menu has seven entries and velX
        // holds the selected one; UP from 0 then wraps to 6.
        for (int i = 0; i < 7; i++) {
            host.press(Host.DOWN);
        }
        assertEquals(0, host.gameInt("velX"));
        host.press(Host.UP);
        assertEquals(6, host.gameInt("velX"));
        // Once paid, DOWN from 6 wraps to 0 and UP then skips the last entry, landing on 5.
        Host.set(host.midlet.getClass().getField("engine").get(null), "gameMode", 1);
        host.press(Host.DOWN, Host.UP);
        assertEquals(5, host.gameInt("velX"));
        // BACK on the menu opens the quit question, screen 13, which the quit test reaches from
        // the menu as well.
        host.press(Host.BACK);
        host.waitState(13);
    }

    @Test
    public void newGamePicksFourPlayersAndStartsTheMatch() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.press(Host.SELECT);
        host.waitState(16);
        // Two picks and then BACK undo one pick, leaving pickCount at 1.
        host.press(Host.SELECT, Host.RIGHT, Host.SELECT, Host.BACK);
        assertEquals(1, host.gameInt("pickCount"));
        // Three more picks make four; counters ending [0, 1, 2, 3] shows the cursor stayed on
        // player 1 after BACK, so player 1 was picked again.
        host.press(Host.SELECT, Host.RIGHT, Host.SELECT, Host.RIGHT, Host.SELECT);
        host.waitState(1);
        int[] picks = (int[]) host.game("counters");
        assertEquals("[0, 1, 2, 3]", java.util.Arrays.toString(picks));
        Object[] records = (Object[]) host.game("records");
        for (int i = 0; i < 4; i++) {
            // Every picked player starts at 1000, which is why a finished hand is checked against
            // a total of 4000.
            assertEquals(1000, Host.get(records[i], "score"));
        }
        // The wall holds 144 tiles and there is one hand per seat.
        assertEquals(144, ((short[]) host.game("renderer.wall")).length);
        assertEquals(4, ((Object[]) host.game("renderer.hands")).length);
    }

    @Test
    public void aHandIsPlayedByTheDiscardsOfAllFourPlayers() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.startMatch();
        host.waitMyDiscard();
        // deadWallIndex counts the discards so far, so it is also the slot the next discard lands
        // in.
        int discards = host.gameInt("renderer.deadWallIndex");
        // move the tile cursor one to the left of the drawn tile and discard that tile
        host.press(Host.LEFT);
        Object hand = ((Object[]) host.game("renderer.hands"))[0];
        short[] tiles = (short[]) Host.get(hand, "tiles");
        short[] order = (short[]) Host.get(hand, "pendingTiles");
        // selectedTile indexes pendingTiles, which maps a cursor position to a slot in tiles.
        short chosen = tiles[order[host.gameInt("renderer.selectedTile")]];
        host.press(Host.SELECT);
        short[] discarded = (short[]) host.game("renderer.deadWall");
        assertEquals(chosen, discarded[discards]);
        // After the discard the hand holds 13 tiles, each meld counting as three.
        assertEquals(13, ((Number) Host.get(hand, "handSize")).intValue() + 3 * ((java.util.Vector<?>) Host.get(hand, "meldTypes")).size());
        // the three computer players draw and discard by themselves
        long end = System.currentTimeMillis() + 30000;
        // The loop ends when seat 0 is current again or after 30 seconds; the two assertions below
        // tell these cases apart.
        while (host.gameInt("renderer.currentSeat") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(host.gameInt("renderer.deadWallIndex") >= discards + 1);
        assertEquals(0, host.gameInt("renderer.currentSeat"));
    }

    @Test
    public void theEndOfAHandMovesThePointsAndLeadsToTheNextHand() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.startMatch();
        int dealer = host.gameInt("renderer.dealerSeat");
        host.playHandOut();
        Object[] records = (Object[]) host.game("records");
        int total = 0;
        for (int i = 0; i < 4; i++) {
            total += ((Number) Host.get(records[i], "score")).intValue();
        }
        // Payouts only move points between the four players, so the sum stays 4 × 1000.
        assertEquals(4000, total);
        boolean won = host.state() == 2;
        int winner = host.gameInt("renderer.winner");
        if (won) {
            assertTrue(host.gameInt("fan") >= 0);
            assertTrue(((Number) Host.get(records[winner], "scoreDelta")).intValue() > 0);
        } else {
            assertEquals(17, host.state());
        }
        host.press(Host.SELECT);
        host.waitState(15);
        host.press(Host.SELECT);
        host.waitState(1);
        // The dealer keeps the seat after an empty wall or a dealer win and passes it on
        // otherwise: dealer 2 with winner 0 gives (2 + 1) % 4 = 3.
        int expected = won && winner != dealer ? (dealer + 1) % 4 : dealer;
        assertEquals(expected, host.gameInt("renderer.dealerSeat"));
        // counts[0] went up by one for the single hand played.
        assertEquals(1, ((int[]) host.game("mjStats.counts"))[0]);
    }

    @Test
    public void pauseResumesGoesToTheMenuOrAsksToQuit() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.startMatch();
        host.waitMyDiscard();
        // the first back locks the choice on the discard (after a claim it is locked already)
        host.press(Host.BACK);
        if (host.state() != 18) {
            host.press(Host.BACK);
        }
        host.waitState(18);
        host.press(Host.SELECT);
        host.waitState(1);
        host.press(Host.BACK);
        host.waitState(18);
        // Two RIGHTs select the pause screen's third choice, screen 14, where BACK returns to the
        // pause; one RIGHT selects the second choice, which leads to the menu.
        host.press(Host.RIGHT, Host.RIGHT, Host.SELECT);
        host.waitState(14);
        host.press(Host.BACK);
        host.waitState(18);
        host.press(Host.RIGHT, Host.SELECT);
        host.waitState(7);
    }

    @Test
    public void recordsListCountsAndPatternsAndScroll() throws Exception {
        Host host = Host.start();
        host.toMenu();
        // The second menu entry opens the records list, screen 20.
        host.press(Host.DOWN, Host.SELECT);
        host.waitState(20);
        String[] labels = (String[]) host.game("labels");
        // 37 labels: texts[71] comes first and the last card name, index 31, comes last.
        assertEquals(37, labels.length);
        assertEquals(((String[]) host.game("texts"))[71], labels[0]);
        assertEquals(((String[]) host.getStatic("BattleData", "cardNames"))[31], labels[36]);
        host.press(Host.DOWN);
        // posX is the scroll position: DOWN gives 1, UP gives 0, and UP from 0 wraps to 30.
        assertEquals(1, host.gameInt("posX"));
        host.press(Host.UP, Host.UP);
        assertEquals(30, host.gameInt("posX"));
        host.press(Host.BACK);
        host.waitState(7);
    }

    @Test
    public void helpAndAboutAreWrappedToTheirWidthAndScroll() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.press(Host.DOWN, Host.DOWN, Host.SELECT);
        host.waitState(10);
        Font font = (Font) host.game("font");
        String[] help = (String[]) host.game("labels");
        assertTrue(help.length > 9);
        for (String line : help) {
            // Each help line must fit 142 pixels in the game's font.
            assertTrue(line, font.stringWidth(line) <= 142);
        }
        // a word too long for its line, after a line with a space, is cut where it meets the width
        String word = "xxxxxxxxxxx";
        // With room for ten x's, "a b" fits on its line and the eleven-x word splits into ten x's
        // and then one.
        String[] cut = (String[]) host.callStatic("TextUtil", "wrapText", font, "a b\n" + word, 10 * font.charWidth('x'));
        assertArrayEquals(new String[] {"a b", word.substring(1), "x"}, cut);
        host.press(Host.DOWN);
        assertEquals(1, host.gameInt("posX"));
        host.press(Host.BACK);
        host.waitState(7);
        // Four DOWNs select the fifth entry, the about screen, 12.
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.DOWN, Host.SELECT);
        host.waitState(12);
        String[] about = (String[]) host.game("labels");
        // The about text keeps an empty line, and no line holds a literal backslash followed by n,
        // so those pairs became line breaks.
        assertTrue(java.util.Arrays.asList(about).contains(""));
        for (String line : about) {
            assertTrue(line, line.indexOf("\\n") < 0);
        }
    }

    @Test
    public void optionsKeepVolumeAndHintsInTheirRangeAndSaveOnLeaving() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.press(Host.DOWN, Host.DOWN, Host.DOWN, Host.SELECT);
        host.waitState(11);
        // toMenu kept the sound on, so level starts at its top value of 5; RIGHT at 5 stays there
        // and six LEFTs stop at 0.
        assertEquals(5, host.gameInt("level"));
        host.press(Host.RIGHT);
        assertEquals(5, host.gameInt("level"));
        host.press(Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT, Host.LEFT);
        assertEquals(0, host.gameInt("level"));
        host.press(Host.RIGHT, Host.RIGHT);
        assertEquals(2, host.gameInt("level"));
        host.press(Host.DOWN, Host.LEFT);
        assertEquals(1, host.gameInt("rank"));
        host.press(Host.RIGHT, Host.RIGHT);
        assertEquals(0, host.gameInt("rank"));
        host.press(Host.BACK);
        host.waitState(7);
        // Record 1 of store "1" holds the options as one '|'-separated line that starts with the
        // level just set.
        String[] saved = (String[]) host.callStatic("TextUtil", "readStringRecords", "1", new int[] {1});
        assertEquals("2|0|1", saved[0]);
    }

    @Test
    public void quitQuestionSaysGoodbyeAndCloses() throws Exception {
        Host host = Host.start();
        host.toMenu();
        host.press(Host.UP, Host.UP, Host.SELECT);
        host.waitState(13);
        host.press(Host.SELECT);
        host.waitState(19);
        Object loop = host.game("loop");
        ((Thread) loop).join(10000);
        assertFalse(((Thread) loop).isAlive());
        assertTrue(Boolean.TRUE.equals(host.game("quitting")));
    }

    @Test
    public void settingsAndStatisticsAreKeptAndADamagedRecordIsReplaced() throws Exception {
        Host host = Host.start();
        host.toMenu();
        Host.set(host.game, "level", 3);
        int[] counts = (int[]) host.game("mjStats.counts");
        counts[1] = 7;
        // Both saves go to the record store, and a second GameRoomScreen loading its resources
        // reads them back as a new start would.
        Host.call(host.game, "saveProgress");
        Host.call(host.game, "saveMjStats");
        Object again = host.type("GameRoomScreen").newInstance();
        Host.call(again, "loadResources");
        assertEquals(3, Host.get(again, "level"));
        // trialsUsed is 1 because of the single start this test made through toMenu.
        assertEquals(1, Host.get(again, "trialsUsed"));
        assertEquals(7, ((int[]) Host.get(again, "mjStats.counts"))[1]);
        // Overwriting record 1 with a line that is not in the options format makes the next load
        // fall back to level 5, reset the statistics and write the record again.
        host.callStatic("TextUtil", "updateStringRecords", "1", new String[] {"broken"}, new int[] {1});
        Object fresh = host.type("GameRoomScreen").newInstance();
        Host.call(fresh, "loadResources");
        assertEquals(5, Host.get(fresh, "level"));
        assertEquals(0, ((int[]) Host.get(fresh, "mjStats.counts"))[1]);
        String[] saved = (String[]) host.callStatic("TextUtil", "readStringRecords", "1", new int[] {1, 2});
        assertEquals("5|1|0", saved[0]);
    }

    @Test
    public void eachStartUsesOnePlayAndTheFifthStopsNewGame() throws Exception {
        Host host = Host.start();
        host.toMenu();
        assertEquals(1, host.gameInt("trialsUsed"));
        host.press(Host.DOWN, Host.SELECT);
        host.waitState(20);
        host.press(Host.BACK);
        host.waitState(7);
        assertEquals(1, host.gameInt("trialsUsed"));
        // With all five plays used, New game leads to the trial screen, 26, instead of the player
        // pick.
        Host.set(host.game, "trialsUsed", 5);
        host.press(Host.SELECT);
        host.waitState(26);
        // a start with all five plays used offers Exit in place of Continue
        Host.call(host.game, "saveProgress");
        Object again = host.type("GameRoomScreen").newInstance();
        Host.call(again, "loadResources");
        // The status line counts the plays down from five, so five used leaves 0.
        assertEquals("Plays left: 0 of 5", Host.get(again, "statusText"));
    }

    @Test
    public void menuMusicLoopsAndStopsWhenLeavingOrHiddenOrSilent() throws Exception {
        Host host = Host.start();
        host.toMenu();
        // Launcher.music holds the looping player and stopMusic sets it to null, so null means no
        // music is playing.
        assertNotNull(host.getStatic("Launcher", "music"));
        host.press(Host.DOWN, Host.SELECT);
        host.waitState(20);
        assertNull(host.getStatic("Launcher", "music"));
        host.press(Host.BACK);
        host.waitState(7);
        assertNotNull(host.getStatic("Launcher", "music"));
        Host.call(host.canvas, "hideNotify");
        assertNull(host.getStatic("Launcher", "music"));
        // Level 0 is the silent setting, so showNotify does not bring the music back.
        Host.set(host.game, "level", 0);
        Host.call(host.canvas, "showNotify");
        assertNull(host.getStatic("Launcher", "music"));
    }
}
