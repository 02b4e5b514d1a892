/*
 * Switches between and paints the screens of a four-seat tile game on a 176x208 canvas, using one
 * shared game object for all state. enterState clears screenReady, waits while a frame is
 * painting, runs the loader for the requested state and then sets currentScreen. A loader fetches
 * images and portraits, wraps text, resets scroll fields and can also score a hand. renderFrame
 * marks painting for the length of a frame and, while screenReady is set, calls the draw method
 * for currentScreen; otherwise it draws the loading dots. Loaders write labels, posX, posY and
 * velX, and the draw methods read them, so a screen should only be drawn after its loader has run.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game field must be assigned before any state is entered or any frame is rendered, because
 * nearly every method dereferences it.
 */
public final class GameScreen extends GameCanvas
{

    /**
     * Shared state read and written by both the loaders and the draw methods; this class never
     * assigns it.
     */
    public GameRoomScreen game;
    /**
     * Time of the last dot step, in System.currentTimeMillis units. Only drawLoadingDots reads or
     * writes this and dotCount.
     */
    public long lastDotTime;
    public int dotCount;

    public GameScreen(MIDlet midlet, boolean hideBorder, boolean fullscreen)
    {
        // The border flag is inverted here, so passing hideBorder true asks the superclass for no
        // border.
        super(midlet, !hideBorder, fullscreen);
        lastDotTime = 0L;
        dotCount = 0;
    }

    // Draws an animated loading indicator with dots
    public final void drawLoadingDots(Graphics graphics) throws Exception
    {
        graphics.setFont(mediumFont);
        String s = game.texts[34];
        // Centers a block as wide as the label plus four dots plus 4 px in 175 px, then shifts
        // right by 2. For example, with dots 3 px wide and a label 60 px wide: 175 - (12 + 60 + 4)
        // = 99, shifted right once gives 49, plus 2 gives 51. Room is kept for four dots although
        // at most three are drawn, so the label never shifts as dots appear.
        int x = (175 - (mediumFont.stringWidth(".") * 4 + mediumFont.stringWidth(s) + 4) >> 1) + 2;
        // A filled rounded box one pixel larger on each side is drawn first, so the inner box
        // drawn next leaves a 1-px border.
        graphics.setColor(15058018);
        graphics.fillRoundRect(44, 94, 88, 19, 10, 15);
        graphics.setColor(16513522);
        graphics.fillRoundRect(45, 95, 86, 17, 10, 15);
        // Adds one dot every 200 ms. dotCount cycles 0..3, so the label shows zero to three
        // trailing dots.
        if (System.currentTimeMillis() - lastDotTime > 200L) {
            lastDotTime = System.currentTimeMillis();
            dotCount = (dotCount + 1) % 4;
        }
        for (int i = 0; i < dotCount; i++)
            s += ".";
        drawTextOutlined(graphics, s, x, 96, 20, 9658624, 16048550);
    }

    /**
     * While the screen is hidden, hidden is true and music is stopped. startMusic plays
     * music only when this flag is false.
     */
    public final void hideNotify()
    {
        super.hideNotify();
        game.hidden = true;
        Launcher.stopMusic();
    }

    /**
     * Restores the menu music when the canvas becomes visible again on state 7, matching what
     * startMusic does on entry. The volume expression maps the level setting to a percentage:
     * level 3 gives 3 * 100 / 5 = 60.
     */
    public final void showNotify()
    {
        super.showNotify();
        game.hidden = false;
        if (game.currentScreen == 7)
            game.soundManager.play(8, 0, game.level * 100 / 5);
    }

    // Waits for painting to finish, prepares the given state and makes it current
    public final void enterState(int state)
    {
        // Cleared first so that renderFrame draws the loading dots rather than a screen whose
        // images the loader is about to replace.
        game.screenReady = false;
        // renderFrame holds painting true for the length of a frame. Waiting here keeps the
        // loaders from replacing images mid-paint.
        for (; game.painting; GameRoomScreen.sleep(100)) ;
        for (; game.painting; GameRoomScreen.sleep(100)) ;
        // Each state starts its frame animation and countdown from zero. Loaders that need a
        // countdown, such as loadRecords, set it after this reset.
        game.frameCount = 0;
        game.countdown = 0;
        game.painting = false;
        try {
            // currentScreen still holds the state being left here, so this stops the menu music
            // only when leaving state 7.
            if (game.currentScreen == 7)
                Launcher.stopMusic();
            // Each case loads the images and texts that the matching renderFrame case expects.
            // States without a case only change currentScreen.
            switch (state) {
                case 10:
                    loadHelpPage();
                    break;

                case 12:
                    loadAboutPage();
                    break;

                case 11:
                    showOptions();
                    break;

                case 13:
                    loadQuitQuestion();
                    break;

                case 20:
                    loadRecords();
                    break;

                case 19:
                    loadGoodbye();
                    break;

                case 21:
                    loadSoundQuestion();
                    break;

                case 5:
                    showSplash();
                    break;

                case 7:
                    startMusic();
                    break;

                case 16:
                    showCharacterScreen();
                    break;

                case 22:
                    refreshRoomList();
                    break;

                case 24:
                    sendRoomRequest();
                    break;

                case 23:
                    showRoomCommands();
                    break;

                case 26:
                    showOptionsForm();
                    break;

                case 15:
                    showScoreTable();
                    break;

                case 1:
                    startHand();
                    break;

                case 2:
                    scoreHand();
                    break;

                case 17:
                    showWallRunOut();
                    break;

                case 18:
                    showPause();
                    break;
            }
            // Set only after the loader returns. If it throws, the previous state stays current,
            // but screenReady is still restored below.
            game.currentScreen = state;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // screenReady is restored even when a loader threw, so renderFrame goes back to drawing
        // whatever currentScreen holds.
        repaint();
        game.screenReady = true;
    }

    /**
     * Hands the display to the options form, with game.loop handling its commands. renderFrame has
     * no case for state 26, so the canvas shows only the cleared background while this form is up.
     */
    private void showOptionsForm()
            throws Exception {
        game.form.setCommandListener(game.loop);
        GameMidlet.showScreen(game.form);
    }

    /**
     * The room list is cleared under the settings lock so that a network thread holding the same
     * lock does not add rooms midway through.
     */
    private void refreshRoomList()
            throws Exception {
        synchronized (game.settings) {
            game.settings.clearRooms();
        }
        // Image 11 is the footer bar and images 34 and 27 are the footer icons that drawRoomList
        // draws through drawFooterIcon 0 and 1.
        loadImages(new int[]{11, 34, 27});
        // velX is the selected row in drawRoomList. Zero selects the first room, or the Open Room
        // row when the list is empty.
        game.velX = 0;
    }

    /**
     * Puts up the name entry box with OK and Back commands and game.loop as its listener.
     */
    private void showRoomCommands()
            throws Exception {
        // Both commands are removed and then re-added, so each appears exactly once even if this
        // state is entered more than once.
        game.nameBox.removeCommand(game.okCommand);
        game.nameBox.removeCommand(game.backCommand);
        game.nameBox.addCommand(game.okCommand);
        game.nameBox.addCommand(game.backCommand);
        game.nameBox.setCommandListener(game.loop);
        GameMidlet.showScreen(game.nameBox);
        // Setting loaded switches the next sendRoomRequest from the room-selection message to the
        // one that carries roomName and the player name.
        game.settings.loaded = true;
    }

    /**
     * Builds one outgoing text message and hands it to game.loop for sending. Fields are separated
     * by '&' and '|'.
     */
    private void sendRoomRequest()
            throws Exception {
        StringBuffer buffer = new StringBuffer();
        // Before the name box has been shown, the message is "6&" followed by the option key at
        // velX. The players lock matches drawRoomList, which reads the same tables. velX must
        // index an existing option here, not the Open Room row after the last one.
        if (!game.settings.loaded) {
            synchronized (game.settings.players) {
                buffer.append("6");
                buffer.append("&");
                buffer.append((String) game.settings.options.elementAt(game.velX));
            }
        } else {
            // After the name box, the message is "10&1|" + roomName + "|" + playerName. For
            // example, a room "abc" and a player "p" give "10&1|abc|p".
            buffer.append("10");
            buffer.append("&");
            buffer.append("1");
            buffer.append("|");
            buffer.append(game.roomName);
            buffer.append("|");
            buffer.append(BattleData.playerName);
        }
        // The message is stored in settings.outgoing before sendMessage is called, which suggests
        // sendMessage reads it from there.
        game.settings.outgoing = buffer.toString();
        game.loop.sendMessage();
    }

    /**
     * counters maps each of the four seats to an index into records. The four seated players'
     * cardIds are passed to Combatant.loadDeck so that their portraits are present when
     * drawResultScreen draws each seat.
     */
    private void showScoreTable()
            throws Exception {
        int imageIds[] = {0, 53, 12, 32, 28, 11, 7, 34, 29};
        int cardIds[] = new int[4];
        for (int i = 0; i < 4; i++) {
            int player = game.counters[i];
            cardIds[i] = game.records[player].cardId;
        }

        Combatant.loadDeck(cardIds);
        loadImages(imageIds);
        game.velX = 0;
    }

    /**
     * Wraps about-text 69 into lines at most 142 px wide for drawTextPage, and shows the first
     * line.
     */
    private void loadAboutPage()
            throws Exception {
        int imageIds[] = {0, 11, 27, 7, 56, 46, 47};
        loadImages(imageIds);
        game.labels = TextUtil.wrapText(game.font, game.texts[69], 142);
        game.posX = 0;
        // posY holds the number of scroll positions for a 9-line window: 20 lines give 20 - 9 + 1
        // = 12 positions (posX 0..11). Fewer than 9 lines would give zero or less, so the value is
        // raised to 1, and drawScrollBar then leaves the thumb at the top.
        game.posY = game.labels.length - 9 + 1;
        if (game.posY < 1)
            game.posY = 1;
    }

    /**
     * Prepares the same text and scroll fields as the help page, although drawQuitQuestion draws
     * texts[20] directly and ignores labels and posY.
     */
    private void loadQuitQuestion()
            throws Exception {
        int imageIds[] = {0, 11, 34, 29, 12};
        loadImages(imageIds);
        game.labels = TextUtil.wrapText(game.font, game.texts[20], 142);
        game.posX = 0;
        game.posY = game.labels.length - 9 + 1;
        if (game.posY < 1)
            game.posY = 1;
    }

    /**
     * Identical to loadQuitQuestion. enterStateLater uses it for state 14, which renderFrame draws
     * with the same quit question.
     */
    private void loadPauseQuitQuestion()
            throws Exception {
        int imageIds[] = {0, 11, 34, 29, 12};
        loadImages(imageIds);
        game.labels = TextUtil.wrapText(game.font, game.texts[20], 142);
        game.posX = 0;
        game.posY = game.labels.length - 9 + 1;
        if (game.posY < 1)
            game.posY = 1;
    }

    /**
     * Reuses whatever labels the previous state left, so labels must not be null when this state
     * is entered.
     */
    private void loadGoodbye()
            throws Exception {
        int imageIds[] = {0, 11, 27, 7, 46, 47};
        loadImages(imageIds);
        game.posX = 0;
        game.posY = game.labels.length - 9 + 1;
        if (game.posY < 1)
            game.posY = 1;
        // countdown 15 is set after the reset to 0 in enterState, so this screen keeps it.
        game.countdown = 15;
    }

    private void loadRecords()
            throws Exception {
        int imageIds[] = {0, 11, 27, 7, 42, 57, 46, 47};
        loadImages(imageIds);
        game.posX = 0;
        // 5 fixed header texts followed by 32 card names give 37 rows. drawRecords shows 7 rows
        // at a time, hence the - 7 below.
        game.labels = new String[37];
        game.labels[0] = game.texts[71];
        game.labels[1] = game.texts[72];
        game.labels[2] = game.texts[73];
        game.labels[3] = game.texts[74];
        game.labels[4] = game.texts[75];
        for (int i = 0; i < 32; i++)
            game.labels[i + 5] = BattleData.cardNames[i];

        // 37 - 7 + 1 = 31 scroll positions. drawRecords also reads mjStats.counts at each row
        // index, so counts needs at least 37 entries.
        game.posY = game.labels.length - 7 + 1;
        if (game.posY < 1)
            game.posY = 1;
        game.countdown = 15;
    }

    private void loadSoundQuestion()
            throws Exception {
        int imageIds[] = {0, 11, 34, 7, 42, 61, 46, 47, 29};
        loadImages(imageIds);
        game.posX = 0;
        game.labels = TextUtil.wrapText(game.font, game.texts[76], 142);
        // The sound question scrolls in 7-line pages, unlike the 9-line help and quit pages.
        game.posY = game.labels.length - 7 + 1;
        if (game.posY < 1)
            game.posY = 1;
        game.countdown = 15;
    }

    /**
     * Loads the four seated players' portraits and the pause images. Images 13, 19 and 18 are the
     * three buttons drawPause lays out, and velX 0 highlights the first of them.
     */
    private void showPause()
            throws Exception {
        int imageIds[] = {0, 12, 24, 32, 28, 18, 19, 13};
        int cardIds[] = new int[4];
        for (int i = 0; i < 4; i++) {
            int player = game.counters[i];
            cardIds[i] = game.records[player].cardId;
        }

        Combatant.loadDeck(cardIds);
        loadImages(imageIds);
        game.velX = 0;
    }

    /**
     * When newMatch is set, a fresh match starts: the renderer is created or reset, every player's
     * score is 1000, and the flag is cleared so later entries only start a new hand.
     */
    private void startHand()
            throws Exception {
        // The same image list is loaded by restartGame, because both lead to the turn screen drawn
        // by drawTurnScreen.
        int imageIds[] = {0, 8, 9, 10, 1, 2, 3, 4, 65, 41, 5, 63, 45, 26, 48, 21, 14, 17, 20, 52, 24, 30, 33, 35, 31};
        int cardIds[] = new int[4];
        for (int i = 0; i < 4; i++) {
            int player = game.counters[i];
            cardIds[i] = game.records[player].cardId;
        }

        Combatant.loadDeck(cardIds);
        loadImages(imageIds);
        // startRound(0, 0) is run on the new or existing renderer, then generateRoomId and update,
        // before the scores of the four seated players are reset.
        if (game.newMatch) {
            if (game.renderer != null) {
                game.renderer.startRound(0, 0);
            } else {
                game.renderer = new BattleData();
            }
            game.renderer.startRound(0, 0);
            GameRoomScreen.generateRoomId();
            game.renderer.update();
            for (int i = 0; i < 4; i++) {
                game.records[game.counters[i]].score = 1000;
                game.records[game.counters[i]].scoreDelta = 0;
            }
            // The lowest score starts the new match at 1000 too, so that a last match's negative
            // value does not end this one.
            game.lowestScore = 1000;

            game.newMatch = false;
            return;
        }
        // For a further hand in the same match, only the hand-level fields are reset. winner -1
        // makes every hand drawer treat no seat as the winner, and lastKind -1 lets drawTurnScreen
        // go past the action image to the claim panel.
        game.renderer.phase = 0;
        GameRoomScreen.generateRoomId();
        game.renderer.winner = -1;
        game.renderer.lastKind = -1;
        game.renderer.update();
    }

    // Scores the finished hand and updates the statistics
    private void scoreHand()
            throws Exception {
        // counts[0] counts every finished hand. showWallRunOut increments it too, so it includes
        // hands that end without a winner.
        game.mjStats.counts[0]++;
        int imageIds[] = {0, 59, 7, 52, 1, 42, 6, 11, 34, 22};
        int cardIds[] = new int[4];
        for (int i = 0; i < 4; i++) {
            int player = game.counters[i];
            cardIds[i] = game.records[player].cardId;
        }

        Combatant.loadDeck(cardIds);
        loadImages(imageIds);
        // Only resultType 1 and 2 are scored. Any other value leaves scores as they are and zeroes
        // every delta in the else branch.
        if (game.renderer.resultType == 1 || game.renderer.resultType == 2) {
            // fan accumulates the tile scores of the winning combinations. It is then
            // used as an index into payouts.
            game.yakuCodes = game.renderer.computeYaku(game.renderer.winner);
            game.fan = 0;
            for (int i = 0; i < game.yakuCodes.length; i++)
                game.fan += BattleData.tileScores[game.yakuCodes[i]];

            // fan is capped at the last payouts index. For example, with 14 payout entries a fan
            // of 20 becomes 13, and a capped fan is what counts[4] detects below.
            if (game.fan > BattleData.payouts.length - 1)
                game.fan = BattleData.payouts.length - 1;
            // Only the local player (localSeat) counts. counts[4] marks a maxed-out payout, and
            // counts[5+i] counts each scoring combination.
            if (game.renderer.winner == game.localSeat) {
                game.soundManager.play(12, 1, game.level * 100 / 5);
                if (game.fan == BattleData.payouts.length - 1)
                    game.mjStats.counts[4]++;
                for (int i = 0; i < game.yakuCodes.length; i++) {
                    int statIndex = 5 + game.yakuCodes[i];
                    game.mjStats.counts[statIndex]++;
                }

                game.mjStats.counts[1]++;
            } else {
                game.soundManager.play(6, 1, game.level * 100 / 5);
                // counts[3] is incremented when the local player is lastDiscarder on someone else's
                // win.
                if (game.renderer.lastDiscarder == game.localSeat)
                    game.mjStats.counts[3]++;
            }
            game.saveMjStats();
            if (game.renderer.resultType == 1) {
                for (int i = 0; i < 4; i++) {
                    game.records[game.counters[i]].scoreDelta = 0;
                }

                // resultType 1: only lastDiscarder pays, at double rate, to the winner. With payout 8,
                // the deltas are -16 and +16 and the others 0, so the total stays zero.
                game.records[game.counters[game.renderer.lastDiscarder]].scoreDelta = -2 * BattleData.payouts[game.fan];
                game.records[game.counters[game.renderer.winner]].scoreDelta = 2 * BattleData.payouts[game.fan];
            } else if (game.renderer.resultType == 2) {
                // resultType 2: every seat first pays one payout, then the winner's delta is
                // replaced by three payouts. With payout 8 the other three seats get -8 each and
                // the winner gets +24, so the total stays zero.
                for (int i = 0; i < 4; i++) {
                    game.records[game.counters[i]].scoreDelta = -1 * BattleData.payouts[game.fan];
                }

                game.records[game.counters[game.renderer.winner]].scoreDelta = BattleData.payouts[game.fan] * 3;
            } else if (game.renderer.resultType == 3) {
                for (int i = 0; i < 4; i++) {
                    game.records[game.counters[i]].scoreDelta = 0;
                }

            }
            // The deltas are added to the running scores only after all four are set, so each
            // seat's delta is computed from the same payout.
            for (int i = 0; i < 4; i++) {
                int delta = game.records[game.counters[i]].scoreDelta;
                int score = game.records[game.counters[i]].score;
                game.records[game.counters[i]].score = score + delta;
            }

            // highestScore and lowestScore end as the highest and the lowest score. Both start
            // from seat 0, so the else-if cannot miss a minimum.
            game.highestScore = game.records[game.counters[0]].score;
            game.lowestScore = game.records[game.counters[0]].score;
            for (int i = 1; i < 4; i++) {
                if (game.records[game.counters[i]].score > game.highestScore)
                    game.highestScore = game.records[game.counters[i]].score;
                else if (game.records[game.counters[i]].score < game.lowestScore)
                    game.lowestScore = game.records[game.counters[i]].score;
            }

        } else {
            // yakuCodes is cleared and all deltas are set to zero, so the scores stay where they
            // were.
            game.yakuCodes = null;
            for (int i = 0; i < 4; i++) {
                game.records[game.counters[i]].scoreDelta = 0;
            }

        }
        // A new room id is generated after every scored hand, whether or not it had a winner.
        GameRoomScreen.generateRoomId();
        game.posX = 0;
    }

    /**
     * A hand that ends without a winner plays the losing sound, leaves every score unchanged, and
     * counts both a drawn hand (counts[2]) and a played hand (counts[0]) before saving.
     */
    private void showWallRunOut()
            throws Exception {
        game.soundManager.play(6, 1, game.level * 100 / 5);
        for (int i = 0; i < 4; i++) {
            game.records[game.counters[i]].scoreDelta = 0;
        }

        game.mjStats.counts[2]++;
        game.mjStats.counts[0]++;
        game.saveMjStats();
        int imageIds[] = {0, 59, 58, 7, 37, 51, 11, 34};
        loadImages(imageIds);
    }

    /**
     * Loads the help page: the same layout as loadAboutPage, but with help text 68 and the 9-line
     * scroll setup.
     */
    private void loadHelpPage()
            throws Exception {
        int imageIds[] = {0, 11, 27, 7, 60, 46, 47, 12};
        loadImages(imageIds);
        game.labels = TextUtil.wrapText(game.font, game.texts[68], 142);
        game.posX = 0;
        game.posY = game.labels.length - 9 + 1;
        if (game.posY < 1)
            game.posY = 1;
    }

    /**
     * Loads only image 39, which drawSplash centers on a white background.
     */
    private void showSplash() throws Exception
    {
        int imageIds[] = {39};
        loadImages(imageIds);
    }

    /**
     * The first entry while musicEnabled is false increments and saves trialsUsed, then sets the
     * flag so later entries skip this step.
     */
    private void startMusic() throws Exception
    {
        if (!game.musicEnabled) {
            game.trialsUsed++;
            game.saveProgress();
            game.musicEnabled = true;
        }
        // While the canvas is hidden, no music is started here. showNotify starts it when the
        // canvas returns to state 7.
        if (!game.hidden)
            game.soundManager.play(8, 0, game.level * 100 / 5);
        // Image 25 is the menu background drawn by drawMainMenu, and velX 0 selects the first
        // entry of game.items.
        int imageIds[] = {25};
        loadImages(imageIds);
        game.velX = 0;
    }

    private void showCharacterScreen()
            throws Exception {
        game.soundManager.play(7, 0, game.level * 100 / 5);
        int imageIds[] = {0, 23, 55, 12, 50, 11, 7, 38, 34, 29, 32, 28, 22};
        // Loads the cardId and the avatarId of every record, interleaved. For example, 5 records
        // give 10 ids: card0, avatar0, card1, avatar1, and so on.
        int cardIds[] = new int[game.records.length * 2];
        for (int i = 0; i < game.records.length; i++) {
            cardIds[i * 2] = game.records[i].cardId;
            cardIds[i * 2 + 1] = game.records[i].avatarId;
        }

        Combatant.loadDeck(cardIds);
        loadImages(imageIds);
        game.posX = 0;
        game.velX = 0;
        // pickCount 0 means no seat has been picked yet, so drawPlayerSlots shows no badges.
        game.pickCount = 0;
    }

    /**
     * posX selects which of the two option labels drawOptionsScreen highlights. Zero selects the
     * first.
     */
    private void showOptions()
            throws Exception {
        game.posX = 0;
        int imageIds[] = {0, 61, 7, 22, 11, 27, 12};
        loadImages(imageIds);
        game.posX = 0;
    }

    /**
     * Paints one frame. Any exception from a draw method is caught, so painting is always cleared
     * at the end of the frame.
     */
    public final void renderFrame(Graphics graphics)
    {
        // Held true until the end of this method. enterState and restartGame wait on it before
        // replacing images.
        game.painting = true;
        graphics.translate(0, 0);
        try {
            graphics.setFont(game.font);
            // The whole canvas is cleared before each frame, so screens without a case here, such
            // as 26, show only this background.
            clearScreen(graphics, 0);
            if (game.screenReady) {
                switch (game.currentScreen) {
                    case 7:
                        drawMainMenu(graphics);
                        break;

                    case 10:
                        drawHelpScreen(graphics);
                        break;

                    case 11:
                        drawOptionsScreen(graphics);
                        break;

                    case 12:
                        drawAboutScreen(graphics);
                        break;

                    case 19:
                        drawGoodbye(graphics);
                        break;

                    case 13:
                    case 14:
                        drawQuitQuestion(graphics);
                        break;

                    case 21:
                        drawSoundQuestion(graphics);
                        break;

                    case 16:
                        drawPlayerSlots(graphics);
                        break;

                    case 17:
                        drawAllHands(graphics);
                        break;

                    case 18:
                        drawPause(graphics);
                        break;

                    case 20:
                        drawRecords(graphics);
                        break;

                    case 22:
                        drawRoomList(graphics);
                        break;

                    case 23:
                        drawRoomFooter(graphics);
                        break;

                    case 24:
                        drawConnectingStatus(graphics);
                        break;

                    case 15:
                        drawResultScreen(graphics);
                        break;

                    case 1:
                        drawTurnScreen(graphics);
                        break;

                    case 2:
                        drawWinningHand(graphics);
                        break;

                    case 5:
                        drawSplash(graphics);
                        break;
                }
                // Draw helpers such as drawImageRegion may leave a clip set, so the clip is reset
                // after the screen is drawn and before the next frame.
                resetClip(graphics);
            } else {
                drawLoadingDots(graphics);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        graphics.translate(0, 0);
        game.painting = false;
    }

    /**
     * Lists the rooms under the players lock, because each option key is looked up in the players
     * table to get a room name.
     */
    private void drawRoomList(Graphics graphics)
    {
        clearScreen(graphics, 16777215);
        synchronized (game.settings.players) {
            int y = 20;
            // The window starts at the selected row, so the selected room is always the top,
            // highlighted row and up to three rooms after it follow. For example, with 6 rooms and
            // velX 3, rows 3, 4 and 5 are drawn at y 20, 40 and 60, and Open Room follows at y 80.
            int index = game.velX;
            int visible = game.settings.options.size() - index;
            if (visible > 4)
                visible = 4;
            for (int end = index + visible; index < end; index++) {
                if (index == game.velX)
                    fillRect(graphics, 0, y, bufferWidth, 20, 16711680);
                Object key = game.settings.options.elementAt(index);
                RemotePlayer room = (RemotePlayer) game.settings.players.get(key);
                drawText(graphics, room.name, 1, y, 0, 0);
                y += 20;
            }

            // Open Room is the row after the last room. It is highlighted when velX equals the
            // room count: with 6 rooms and velX 6, no room rows are drawn and Open Room appears
            // highlighted at y 20.
            if (game.settings.options.size() == game.velX)
                fillRect(graphics, 0, y, bufferWidth, 20, 16711680);
            drawText(graphics, "Open Room", 1, y, 0, 0);
            drawImage(graphics, images[11], 0, 208, 36);
            drawFooterIcon(graphics, 0);
            drawFooterIcon(graphics, 1);
        }
    }

    private void drawRoomFooter(Graphics graphics)
    {
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 1);
    }

    /**
     * netState values other than 1, 2, 3 and 7 draw no status text.
     */
    private void drawConnectingStatus(Graphics graphics)
    {
        if (game.settings.netState == 1)
            drawText(graphics, "creating room...", 1, 0, 0, 0);
        else if (game.settings.netState == 2)
            drawText(graphics, "joining room...", 1, 0, 0, 0);
        else if (game.settings.netState == 7)
            drawText(graphics, "backing lobby...", 1, 0, 0, 0);
        else if (game.settings.netState == 3)
            drawText(graphics, "waiting player...", 1, 0, 0, 0);
    }

    /**
     * Header 0 selects title image 60, which loadHelpPage loads.
     */
    private void drawHelpScreen(Graphics graphics)
    {
        drawTextPage(graphics, 0);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 1);
    }

    private void drawSplash(Graphics graphics)
    {
        fillRect(graphics, 0, 0, 176, 208, 16777215);
        // 88,104 is the middle of the 176x208 area that was just filled white.
        drawImage(graphics, images[39], 88, 104, 3);
    }

    /**
     * Draws the menu background and, near the bottom, the entry of game.items selected by velX.
     */
    private void drawMainMenu(Graphics graphics)
    {
        drawImage(graphics, images[25], 0, 0, 20);
        drawText(graphics, game.items[game.velX], 88, 165, 17, 16777215);
    }

    /**
     * Paints the play screen: the stage bar, the discard grid, the four hands, an optional hint
     * panel, then either the last action's image or the claim panel.
     */
    private void drawTurnScreen(Graphics graphics)
    {
        drawStageInfo(graphics);
        // Only the last 54 discards fit into a grid of 9 columns by 6 rows with 12x16-px cells.
        // For example, deadWallIndex 60 gives start 6, and discard 59 lands in slot 53: row 5,
        // column 8, at x 34 + 96 = 130, y 36 + 80 = 116.
        int start = 0;
        if (game.renderer.deadWallIndex > 54)
            start = game.renderer.deadWallIndex - 54;
        int slot = 0;
        for (int t = start; t < game.renderer.deadWallIndex; t++) {
            int row = slot / 9;
            drawCardImage(graphics, 34 + slot % 9 * 12, 36 + row * 16, game.renderer.deadWall[t]);
            slot++;
        }

        // Hands are placed relative to the local seat localSeat: +1 is drawn at the right edge, +2
        // at the top, +3 at the left, and the own hand at the bottom.
        drawRightHand(graphics, game.renderer.hands[(game.localSeat + 1) % 4]);
        drawTopHand(graphics, game.renderer.hands[(game.localSeat + 2) % 4]);
        drawLeftHand(graphics, game.renderer.hands[(game.localSeat + 3) % 4]);
        drawOwnHand(graphics, game.renderer.hands[(game.localSeat + 0) % 4]);
        drawRoleHint(graphics);
        // While an action is being shown, its image blinks and the method returns before the claim
        // panel. lastKind values outside 0..3 still return here but draw nothing.
        if (game.renderer.lastKind != -1) {
            resetClip(graphics);
            int frameX = 0;
            int imageIndex = -1;
            // Odd frameCount selects the second 38-px frame of the action image, giving a two-frame
            // blink.
            if (game.frameCount % 2 == 1)
                frameX = 38;
            switch (game.renderer.lastKind) {
                case 0:
                    imageIndex = 48;
                    break;

                case 1:
                    imageIndex = 45;
                    break;

                case 2:
                    imageIndex = 26;
                    break;

                case 3:
                    imageIndex = 63;
                    break;
            }
            if (imageIndex != -1) {
                if (game.renderer.lastActor >= 0) {
                    // lastActor is relative to the local seat, like the hand placement above.
                    int seat = (game.localSeat + game.renderer.lastActor) % 4;
                    drawSelectedAvatar(graphics, game.counters[seat], 67, 64);
                }
                drawImageRegion(graphics, images[imageIndex], 69, 106, frameX, 0, 38, 38);
            }
            return;
        }
        // Shows the claim panel only when selectedIndex points inside the action list.
        if (game.renderer.actionState == -2 && game.renderer.pendingActions != null && game.renderer.pendingActions.size() > game.renderer.selectedIndex && game.renderer.selectedIndex >= 0) {
            // Sorts every pending action's index into one of four button groups by kind: 3 to
            // group 0; 0, 1 and 2 to group 1; 4 and 7 to 15 to group 2; 5, 16 and 20 to group 3.
            // Kind 21 and any other kind go into no group.
            Vector groups[] = new Vector[4];
            for (int i = 0; i < 4; i++)
                groups[i] = new Vector();

            BattleAction action = (BattleAction) game.renderer.pendingActions.elementAt(game.renderer.selectedIndex);
            // The group of the selected action. Its row gets the texts 31 and 32 drawn on either
            // side in the panel below.
            int activeGroup = -1;
            switch (action.kind) {
                case 0:
                case 1:
                case 2:
                    activeGroup = 1;
                    break;

                case 3:
                    activeGroup = 0;
                    break;

                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    activeGroup = 2;
                    break;

                case 5:
                case 16:
                case 20:
                    activeGroup = 3;
                    break;
            }
            for (int index = 0; index < game.renderer.pendingActions.size(); index++) {
                switch (((BattleAction) game.renderer.pendingActions.elementAt(index)).kind) {
                    case 0:
                    case 1:
                    case 2:
                        groups[1].addElement(new Integer(index));
                        break;

                    case 3:
                        groups[0].addElement(new Integer(index));
                        break;

                    case 4:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        groups[2].addElement(new Integer(index));
                        break;

                    case 5:
                    case 16:
                    case 20:
                        groups[3].addElement(new Integer(index));
                        break;
                }
            }

            int panel = 0;
            int tiles[] = new int[3];
            // The claim panel is drawn only when the selected action belongs to the local seat.
            if (action.seat != game.localSeat)
                return;
            int marked = -1;
            // Picks the tiles to preview. Because a tile's face is tile >> 2, adding 4 moves to
            // the next face. Kinds 0, 1 and 2 preview a run of three with the claimed tile last,
            // middle or first: kind 0 with tile 20 previews 12, 16 and 20, and outlines 20.
            switch (action.kind) {
                case 0:
                    panel = 0;
                    marked = 2;
                    tiles[0] = action.tile - 8;
                    tiles[1] = tiles[0] + 4;
                    tiles[2] = tiles[0] + 8;
                    break;

                case 1:
                    panel = 0;
                    marked = 1;
                    tiles[0] = action.tile - 4;
                    tiles[1] = tiles[0] + 4;
                    tiles[2] = tiles[0] + 8;
                    break;

                case 2:
                    panel = 0;
                    marked = 0;
                    tiles[0] = action.tile;
                    tiles[1] = tiles[0] + 4;
                    tiles[2] = tiles[0] + 8;
                    break;

                case 3:
                    panel = 40;
                    marked = 0;
                    tiles[0] = action.tile;
                    tiles[1] = tiles[0];
                    tiles[2] = tiles[0];
                    break;

                case 4:
                    marked = 0;
                    panel = 80;
                    tiles = new int[4];
                    tiles[0] = action.tile;
                    tiles[1] = tiles[0];
                    tiles[2] = tiles[0];
                    tiles[3] = tiles[0];
                    break;

                // Only the middle slot holds a tile. Entries of -1 are skipped when drawing, but
                // still advance x, which leaves a gap.
                case 5:
                case 16:
                    marked = 1;
                    tiles[0] = -1;
                    tiles[1] = action.tile;
                    tiles[2] = -1;
                    panel = 120;
                    break;

                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    marked = 0;
                    panel = 80;
                    tiles = new int[4];
                    // These kinds carry a tile value 144 above the face value, so 144 is
                    // subtracted before the tile is shown four times.
                    tiles[0] = action.tile - 144;
                    tiles[1] = tiles[0];
                    tiles[2] = tiles[0];
                    tiles[3] = tiles[0];
                    break;

                case 20:
                    tiles = new int[0];
                    panel = 120;
                    break;

                // For kind 21 no panel is drawn when the renderer marks the action as forced.
                case 21:
                    if (game.renderer.forcedAction)
                        return;
                    panel = 160;
                    break;
            }
            resetClip(graphics);
            if (action.seat != game.localSeat)
                return;
            if (panel >= 0) {
                drawRoundBox(graphics, 47, 52, 81, 107, 2, 2, 2840201, 7326463);
                drawRoundRect(graphics, 57, 54, 61, 23, 1, 1, 0);
                fillRect(graphics, 58, 55, 59, 21, 4473924);
                int y = 80;
                // Four button rows 19 px apart from y 80, each with its own icon. A group with no
                // pending actions gets image 5 drawn over its icon.
                for (int group = 0; group < 4; group++) {
                    int icon = 45;
                    if (group == 0)
                        icon = 17;
                    else if (group == 1)
                        icon = 20;
                    else if (group == 2)
                        icon = 14;
                    else if (group == 3)
                        icon = 21;
                    drawImage(graphics, images[icon], 68, y, 0);
                    if (groups[group].size() > 0) {
                        if (group == activeGroup) {
                            drawTextOutlined(graphics, game.texts[31], 53, y + 1, 0, 2840201, 16777215);
                            drawTextOutlined(graphics, game.texts[32], 109, y + 1, 0, 2840201, 16777215);
                        }
                    } else {
                        drawImage(graphics, images[5], 68, y, 0);
                    }
                    y += 19;
                }
            }
            // Three preview tiles start at x 70 and four start at x 65, 12 px apart, so a row of
            // four stays roughly centered.
            int x = 70;
            if (tiles.length == 4)
                x = 65;
            for (int t = 0; t < tiles.length; t++) {
                if (tiles[t] >= 0) {
                    drawSmallCard(graphics, x, 55, tiles[t]);
                    if (t == marked)
                        drawRoundRect(graphics, x + 1, 60, 11, 17, 1, 1, 16711680);
                }
                x += 12;
            }

            for (int i = 0; i < 4; i++)
                groups[i].removeAllElements();

        }
    }

    /**
     * Draws the top bars, the dealer text, the round-wind icon, the remaining-tile counter and the
     * bonus tiles of seat 0 at the bottom.
     */
    private void drawStageInfo(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawImage(graphics, images[9], 0, 0, 20);
        drawImage(graphics, images[8], 176, 26, 24);
        drawImage(graphics, images[10], 0, 26, 20);
        int windIcon = 0;
        int roundText = 0;
        // Each round wind 0..3 selects its icon image and each dealer seat 0..3 selects its text.
        // Values outside that range leave index 0.
        switch (game.renderer.roundWind) {
            case 0:
                windIcon = 30;
                break;

            case 1:
                windIcon = 33;
                break;

            case 2:
                windIcon = 35;
                break;

            case 3:
                windIcon = 31;
                break;
        }
        switch (game.renderer.dealerSeat) {
            case 0:
                roundText = 23;
                break;

            case 1:
                roundText = 24;
                break;

            case 2:
                roundText = 25;
                break;

            case 3:
                roundText = 26;
                break;
        }
        drawImage(graphics, images[65], 30, 142, 20);
        // Centers a 15-px line of text vertically in the bar image 65. The same centering is
        // applied to the digit strip 41 two lines below.
        drawText(graphics, game.texts[roundText], 58, 142 + (images[65].getHeight() - 15) / 2, 0, 16777215);
        drawImage(graphics, images[windIcon], 33, 145, 20);
        // Shows 144 minus drawnCount, a number kept within 0..999 for drawNumberBig.
        drawNumberBig(graphics, 121, 142 + (images[65].getHeight() - images[41].getHeight()) / 2, 144 - game.renderer.drawnCount);
        drawHandSlots(graphics, 0, 29, 166);
        resetClip(graphics);
    }

    /**
     * Draws the local hand along the bottom: melds first, left to right, with tiles 11 px apart so
     * that each 12-px tile overlaps the one before by 1 px, then the concealed tiles.
     */
    private void drawOwnHand(Graphics graphics, PlayerHand hand)
    {
        int meldTile = 0;
        int x = 2;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            for (int t = 0; t < 3; t++) {
                drawCardImage(graphics, x, 185, hand.meldTiles[meldTile]);
                meldTile++;
                x = x + 12 - 1;
            }

            // For meld type 2 a fourth tile is drawn 2 px higher, starting 23 px back from x.
            // After three tiles from x0, x is x0 + 33, so the fourth lands at x0 + 10, about over
            // the middle tile.
            if (meldType == 2) {
                drawCardImage(graphics, x - 23, 183, hand.meldTiles[meldTile]);
                meldTile++;
            }
        }

        // A 2-px gap separates the melds from the concealed tiles.
        x += 2;
        if (game.renderer.winner != hand.seatIndex) {
            int raised = -1;
            // A hand size leaving remainder 2 when divided by 3 holds a just-drawn tile. Only then
            // is the selected tile raised by 4 px, and the last tile set 2 px further apart. With
            // handSize 14, tiles 0..12 are drawn side by side, then a gap, then tile 13.
            if (hand.handSize % 3 == 2)
                raised = game.renderer.selectedTile;
            int t;
            for (t = 0; t < hand.handSize - 1; t++) {
                drawSmallCard(graphics, x, 185 + (raised == t ? -4 : 0), hand.tiles[hand.pendingTiles[t]]);
                x = x + 12 - 1;
            }

            // Tiles are taken in pendingTiles order, so the last one drawn is
            // pendingTiles[handSize - 1].
            if (hand.handSize % 3 == 2)
                x += 2;
            drawSmallCard(graphics, x, 185 + (raised == t ? -4 : 0), hand.tiles[hand.pendingTiles[t]]);
            return;
        }
        // When this hand's seat is winner, its tiles are drawn face-up in stored order.
        for (int t = 0; t < hand.handSize; t++) {
            drawCardImage(graphics, x, 185, hand.tiles[t]);
            x = x + 12 - 1;
        }
    }

    /**
     * Stacks the right-hand seat's hand upward from y 178. Meld tiles are drawn sideways, with the
     * first full height and each later one overlapping the previous and showing 10 px.
     */
    private void drawRightHand(Graphics graphics, PlayerHand hand)
    {
        int meldTile = 0;
        int y = 178;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            int t = 0;
            // Only the very first meld tile overall is full height. Each meld step after it moves
            // 10 px up.
            if (meldTile == 0) {
                y = y - 14 + 2;
                drawCard(graphics, 155, y, hand.meldTiles[meldTile], true);
                meldTile++;
                t = 1;
            }
            for (; t < 3; t++) {
                y = y - 14 + 4;
                drawCard(graphics, 155, y, hand.meldTiles[meldTile], false);
                meldTile++;
            }

            if (meldType == 2) {
                drawCard(graphics, 154, y + 12, hand.meldTiles[meldTile], true);
                meldTile++;
            }
        }

        // A hidden hand is drawn as back slices: one full 21-px tile at the bottom, handSize - 2
        // slices of 7 px above it, and a top slice of 10 px for a just-drawn tile or 7 px
        // otherwise. That makes handSize pieces.
        if (game.renderer.winner != hand.seatIndex) {
            if (hand.meldTypes.size() == 0)
                y -= 14;
            // With no melds, y was first moved 14 px higher above, so the hidden stack starts
            // above the same baseline a meld would occupy.
            int backY = y - 21;
            drawImageRegion(graphics, images[52], 160, backY, 8, 0, 8, 21);
            for (int t = 1; t < hand.handSize - 1; t++) {
                backY -= 7;
                drawImageRegion(graphics, images[52], 160, backY, 8, 0, 8, 7);
            }

            if (hand.handSize % 3 == 2) {
                drawImageRegion(graphics, images[52], 160, backY - 10 + 1, 8, 0, 8, 10);
                return;
            }
            drawImageRegion(graphics, images[52], 160, backY - 7 + 1, 8, 0, 8, 7);
            return;
        }
        for (int t = 0; t < hand.handSize; t++) {
            y -= 10;
            drawCard(graphics, 155, y, hand.tiles[t], false);
        }

    }

    /**
     * Draws the top seat's hand from x 163 toward the left with mirrored tiles, melds first, then
     * backs or faces, 11 px apart.
     */
    private void drawTopHand(Graphics graphics, PlayerHand hand)
    {
        int meldTile = 0;
        int x = 163;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            for (int t = 0; t < 3; t++) {
                drawCardMirror(graphics, x, 0, hand.meldTiles[meldTile]);
                meldTile++;
                x = x - 12 + 1;
            }

            if (meldType == 2) {
                drawCardMirror(graphics, x + 23, 1, hand.meldTiles[meldTile]);
                meldTile++;
            }
        }

        // The concealed tiles start 2 px left of the melds. A hidden hand uses the back image at
        // source x 28, with an extra 2-px gap before a just-drawn tile.
        int handX = x - 2;
        if (game.renderer.winner != hand.seatIndex) {
            for (int t = 0; t < hand.handSize - 1; t++) {
                drawImageRegion(graphics, images[52], handX, 0, 28, 0, 12, 21);
                handX = handX - 12 + 1;
            }

            if (hand.handSize % 3 == 2)
                handX -= 2;
            drawImageRegion(graphics, images[52], handX, 0, 28, 0, 12, 21);
            return;
        }
        for (int t = 0; t < hand.handSize; t++) {
            drawCardMirror(graphics, handX, 0, hand.tiles[t]);
            handX = handX - 12 + 1;
        }
    }

    /**
     * Draws the left seat's hand downward from y 28. Meld tiles are mirrored and flipped,
     * overlapping 10 px per step.
     */
    private void drawLeftHand(Graphics graphics, PlayerHand hand)
    {
        int meldTile = 0;
        int y = 28;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            for (int t = 0; t < 3; t++) {
                // The last tile of the last meld is drawn full height and advances 12 px instead
                // of 10, so it is not covered by the hand below it.
                if (m == hand.meldTypes.size() - 1 && t == 2) {
                    drawCardMirrorFlip(graphics, 4, y, hand.meldTiles[meldTile], true);
                    y = y + 14 - 2;
                } else {
                    drawCardMirrorFlip(graphics, 4, y, hand.meldTiles[meldTile], false);
                    y = y + 14 - 4;
                }
                meldTile++;
            }

            if (meldType == 2) {
                drawCardMirrorFlip(graphics, 5, y - 25, hand.meldTiles[meldTile], true);
                meldTile++;
            }
        }

        if (game.renderer.winner != hand.seatIndex) {
            // With melds, the hidden stack starts 7 px above the end of the melds, overlapping it.
            // Without melds it starts 14 px below y 28.
            int backY = hand.meldTypes.size() > 0 ? y - 7 : y + 14;
            for (int t = 0; t < hand.handSize - 2; t++) {
                drawImageRegion(graphics, images[52], 6, backY, 0, 0, 8, 7);
                backY += 7;
            }

            int lastHeight;
            if (hand.handSize % 3 == 2) {
                drawImageRegion(graphics, images[52], 6, backY, 0, 0, 8, 10);
                lastHeight = 10;
            } else {
                drawImageRegion(graphics, images[52], 6, backY, 0, 0, 8, 7);
                lastHeight = 7;
            }
            // After handSize - 2 slices of 7 px and one slice of 10 or 7 px, a full 21-px back
            // closes the stack at the bottom, so handSize pieces are drawn, as for the right seat.
            drawImageRegion(graphics, images[52], 6, backY + lastHeight, 0, 0, 8, 21);
            return;
        }
        for (int t = 0; t < hand.handSize; t++) {
            drawCardMirrorFlip(graphics, 4, y, hand.tiles[t], true);
            y += 10;
        }

    }

    /**
     * Shows the winner's tiles, up to six scoring names, and the winner's portrait, name, fan and
     * gain. It needs yakuCodes from scoreHand's winning branch.
     */
    private void drawWinningHand(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawHeader(graphics, 1);
        drawRoundRect(graphics, -1, 36, 178, 34, 1, 1, 0);
        drawRoundRect(graphics, -1, 37, 178, 32, 1, 1, 9539985);
        fillRect(graphics, 0, 38, 176, 30, 16777215);
        drawRoundRect(graphics, -1, 39, 178, 28, 1, 1, 5987163);
        int x = 6;
        // renderer.hands is indexed by seat directly, while records below are reached through
        // counters.
        PlayerHand hand = game.renderer.hands[game.renderer.winner];
        int meldTile = 0;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            switch (meldType) {
                default:
                    break;

                case 0:
                case 1:
                    for (int t = 0; t < 3; t++) {
                        drawCardImage(graphics, x, 43, hand.meldTiles[meldTile]);
                        x = x + 12 - 1;
                        meldTile++;
                    }

                    break;

                case 2:
                    for (int t = 0; t < 3; t++) {
                        drawCardImage(graphics, x, 43, hand.meldTiles[meldTile]);
                        x = x + 12 - 1;
                        meldTile++;
                    }

                    drawCardImage(graphics, x - 23, 41, hand.meldTiles[meldTile]);
                    meldTile++;
                    break;
            }
        }

        // After the melds, the rest of meldTiles up to meldTileCount is drawn in the same row, so
        // the winner's remaining tiles are expected there.
        for (; meldTile < hand.meldTileCount; meldTile++) {
            drawCardImage(graphics, x, 43, hand.meldTiles[meldTile]);
            x = x + 12 - 1;
        }

        int y = 71;
        // At most six names are shown, two per row in columns at x 4 and 90, and rows at y 71, 98
        // and 125. For example, entry 3 goes to row 1, column 1: x 90, y 98.
        for (int f = 0; f < game.yakuCodes.length && f < 6; f++) {
            int column = f % 2;
            int row = f / 2;
            int labelX = column == 0 ? 4 : 90;
            switch (row) {
                case 0:
                    y = 71;
                    break;

                case 1:
                    y = 98;
                    break;

                case 2:
                    y = 125;
                    break;
            }
            drawLabelBox(graphics, BattleData.cardNames[game.yakuCodes[f]], labelX, y, 0, 16777215);
        }

        drawRoundRect(graphics, -1, 152, 178, 40, 1, 1, 0);
        drawRoundRect(graphics, -1, 153, 178, 38, 1, 1, 9539985);
        fillRect(graphics, 0, 154, 176, 36, 16777215);
        drawRoundRect(graphics, -1, 155, 178, 34, 1, 1, 5987163);
        // The winner seat is mapped to a records index for the portrait, name and scoreDelta.
        int winner = game.counters[game.renderer.winner];
        Combatant combatant = game.records[winner];
        drawPlayerAvatar(graphics, winner, 0, 150);
        drawText(graphics, combatant.name, 42, 171, 0, 0);
        String scoreText = new StringBuffer().append(game.texts[35]).append(game.fan).toString();
        drawText(graphics, scoreText, 169, 156, 24, 0);
        drawNumber(graphics, combatant.scoreDelta, 169, 174, true);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
    }

    /**
     * Draws a face-up tile from the 11x17 face sheet (image 1) inside a frame from image 52. The
     * sheet has 9 faces per row: tile 45 gives face 11, row 1, column 2, source (22, 17). The face
     * sits 4 px lower than in drawCardImage.
     */
    private void drawSmallCard(Graphics graphics, int x, int y, int tile)
    {
        int index = tile >> 2;
        int row = index / 9;
        int column = index % 9;
        drawImageRegion(graphics, images[52], x, y, 16, 0, 12, 21);
        drawImageRegion(graphics, images[1], x + 1, y + 1 + 4, column * 11, row * 17, 11, 17);
    }

    /**
     * Same face lookup as drawSmallCard, but with the 7x11 face sheet (image 51) inside a 9x15
     * frame (image 37), for the compact rows of drawDeckCard.
     */
    private void drawSmallCardBack(Graphics graphics, int x, int y, int tile)
    {
        int index = tile >> 2;
        int row = index / 9;
        int column = index % 9;
        drawImageRegion(graphics, images[37], x, y, 0, 0, 9, 15);
        drawImageRegion(graphics, images[51], x + 1, y + 1 + 2, column * 7, row * 11, 7, 11);
    }

    // Draws the digits right-aligned so they end at x
    private void drawNumber(Graphics graphics, int value, int x, int y, boolean showSign)
    {
        int rest = value;
        // Digits are drawn from the lowest, each 10 px left of the last, from the 10-px-wide strip
        // in image 42. For 305 ending at x 169: 5 at 159, 0 at 149 and 3 at 139, then the sign
        // image at 129. Zero draws a single 0, and a negative value draws no digits.
        while (true) {
            int current = rest;
            if (rest < 0)
                break;
            int digit = current % 10;
            drawImageRegion(graphics, images[42], x - 10, y, 10 * digit, 0, 10, 13);
            x -= 10;
            if (current < 10)
                break;
            rest = current / 10;
        }
        if (showSign)
            drawImage(graphics, images[6], x - 10, y, 0);
    }

    /**
     * The track image is drawn at the top, and the thumb moves from y + 5 down to y + height - 23
     * in proportion to position out of count - 1. In drawRecords (y 36, height 156, count 31),
     * position 15 gives 41 + 128 * 15 / 30 = 105.
     */
    private void drawScrollBar(Graphics graphics, int x, int y, int height, int position, int count)
    {
        int top = y + 5;
        int bottom = y + height - 5 - 18;
        int thumbY = top;
        // When count is 1 or less the thumb stays at the top, which also avoids dividing by zero.
        if (count > 1)
            thumbY = top + (bottom - top) * position / (count - 1);
        drawImage(graphics, images[47], x + 3, y, 0);
        drawImage(graphics, images[46], x, thumbY, 0);
    }

    /**
     * Shows four portraits from records index posX onward, in slots 42 px apart. velX 0..3 marks
     * the active slot, whose record is also shown larger above. Indices posX to posX + 3 must
     * exist in records.
     */
    private void drawPlayerSlots(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawHeader(graphics, 4);
        drawImage(graphics, images[50], 94, 53, 20);
        // The large entry shows the record under the active slot, posX + velX.
        drawPlayerInfo(graphics, game.velX + game.posX, 1, 35);
        drawBox(graphics, 0, 140, 176, 52);
        drawImage(graphics, images[38], 5, 145, 20);
        // For each slot, the first pickCount seats in counters are searched for that record. A hit
        // on seat 0 gets badge 32, and any later seat gets badge 28.
        int player = game.posX;
        if (game.velX == 0)
            drawActiveAvatar(graphics, player, 4, 145);
        else
            drawPlayerAvatar(graphics, player, 4, 145);
        // Badges are shown only for the first pickCount seats. showCharacterScreen resets pickCount
        // to 0, so none appear at first.
        for (int i = 0; i < game.pickCount; i++) {
            if (game.counters[i] == player) {
                if (i == 0)
                    drawImage(graphics, images[32], 7, 127, 20);
                else
                    drawImage(graphics, images[28], 7, 127, 20);
                break;
            }
        }
        // The next three blocks repeat the same steps for slots 1, 2 and 3 at x 46, 88 and 130.
        player++;
        if (game.velX == 1)
            drawActiveAvatar(graphics, player, 46, 145);
        else
            drawPlayerAvatar(graphics, player, 46, 145);
        for (int i = 0; i < game.pickCount; i++) {
            if (game.counters[i] == player) {
                if (i == 0)
                    drawImage(graphics, images[32], 49, 127, 20);
                else
                    drawImage(graphics, images[28], 49, 127, 20);
                break;
            }
        }
        player++;
        if (game.velX == 2)
            drawActiveAvatar(graphics, player, 88, 145);
        else
            drawPlayerAvatar(graphics, player, 88, 145);
        for (int i = 0; i < game.pickCount; i++) {
            if (game.counters[i] == player) {
                if (i == 0)
                    drawImage(graphics, images[32], 91, 127, 20);
                else
                    drawImage(graphics, images[28], 91, 127, 20);
                break;
            }
        }
        player++;
        if (game.velX == 3)
            drawActiveAvatar(graphics, player, 130, 145);
        else
            drawPlayerAvatar(graphics, player, 130, 145);
        for (int i = 0; i < game.pickCount; i++) {
            if (game.counters[i] == player) {
                if (i == 0)
                    drawImage(graphics, images[32], 133, 127, 20);
                else
                    drawImage(graphics, images[28], 133, 127, 20);
                break;
            }
        }
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
        drawFooterIcon(graphics, 2);
    }

    /**
     * posX 0 or 1 highlights one of the two option labels. The five volume bars grow from left to
     * right, and rank decides which of texts 21 and 22 is drawn in black rather than gray.
     */
    private void drawOptionsScreen(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawFrame(graphics, 5, 36, 166, 156);
        drawLabel(graphics, 30, 11, 63, 0, game.posX == 0 ? 4980477 : 16777215);
        drawLabel(graphics, 70, 11, 100, 0, game.posX == 1 ? 4980477 : 16777215);
        // Volume bars fall through so every level below the current one is filled too
        switch (game.level) {
            case 5:
                fillRect(graphics, 148, 63, 10, 25, 21714);

            case 4:
                fillRect(graphics, 137, 66, 10, 22, 28406);

            case 3:
                fillRect(graphics, 126, 69, 10, 19, 690687);

            case 2:
                fillRect(graphics, 115, 72, 10, 16, 4761599);

            case 1:
                fillRect(graphics, 104, 75, 10, 13, 8438527);
                break;

            default:
                break;
        }
        drawRoundRect(graphics, 148, 63, 10, 25, 1, 1, 0);
        drawRoundRect(graphics, 137, 66, 10, 22, 1, 1, 0);
        drawRoundRect(graphics, 126, 69, 10, 19, 1, 1, 0);
        drawRoundRect(graphics, 115, 72, 10, 16, 1, 1, 0);
        drawRoundRect(graphics, 104, 75, 10, 13, 1, 1, 0);
        // A rank above zero shows text 21 as chosen. Zero or less shows text 22.
        if (game.rank > 0) {
            drawText(graphics, game.texts[21], 100, 105, 0, 0);
            drawText(graphics, game.texts[22], 144, 105, 0, 0xaaaaaa);
        } else {
            drawText(graphics, game.texts[21], 100, 105, 0, 0xaaaaaa);
            drawText(graphics, game.texts[22], 144, 105, 0, 0);
        }
        drawHeader(graphics, 2);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 1);
    }

    /**
     * Draws up to three digits in fixed 4-px cells from image 41, leaving the leading-zero cells
     * blank so the number stays right-aligned. For 87, 8 goes at x + 4 and 7 at x + 8. For 5, only
     * x + 8 is drawn.
     */
    private void drawNumberBig(Graphics graphics, int x, int y, int value)
    {
        int hundreds = value / 100;
        int tens = value % 100 / 10;
        int ones = value % 10;
        if (hundreds > 0)
            drawImageRegion(graphics, images[41], x, y, 4 * hundreds, 0, 4, 15);
        int nextX = x + 4;
        if (hundreds > 0 || tens > 0)
            drawImageRegion(graphics, images[41], nextX, y, 4 * tens, 0, 4, 15);
        drawImageRegion(graphics, images[41], nextX + 4, y, 4 * ones, 0, 4, 15);
        resetClip(graphics);
    }

    /**
     * Draws a full-size face-up tile: a frame from image 52 at source x 40, with the face from
     * image 1 looked up as in drawSmallCard. For example, 213 is marked and becomes 13, which is
     * face 3: row 0, column 3.
     */
    private void drawCardImage(Graphics graphics, int x, int y, int tile)
    {
        // Tile values of 200 and above get an extra overlay frame
        int marked = 0;
        if (tile >= 200) {
            marked = 1;
            tile %= 200;
        }
        int index = tile >> 2;
        int row = index / 9;
        int column = index % 9;
        drawImageRegion(graphics, images[52], x, y, 40, 0, 12, 21);
        drawImageRegion(graphics, images[1], x + 1, y + 1, column * 11, row * 17, 11, 17);
        if (marked != 0)
            drawImageRegion(graphics, images[1], x + 1, y + 1, 77, 51, 11, 17);
    }

    /**
     * Draws a tile lying sideways for the right-hand seat. Image 2 holds the faces rotated, so the
     * row picks the source x (row * 17) and the reversed column picks the source y ((8 - column) *
     * 11). A false fullHeight crops the frame to 10 px for tiles that overlap.
     */
    private void drawCard(Graphics graphics, int x, int y, int tile, boolean fullHeight)
    {
        int index = tile >> 2;
        int row = index / 9;
        int column = index % 9;
        int height = 14;
        if (!fullHeight)
            height = 10;
        drawImageRegion(graphics, images[52], x, y, 52, 9, 17, height);
        drawImageRegion(graphics, images[2], x, y, row * 17, (8 - column) * 11, 17, 11);
    }

    /**
     * Upside-down tile for the top seat. Image 3 holds the faces in reversed order, so face 0
     * comes from row 3, column 8, at source (88, 51).
     */
    private void drawCardMirror(Graphics graphics, int x, int y, int tile)
    {
        int index = tile >> 2;
        int row = 3 - index / 9;
        int column = 8 - index % 9;
        drawImageRegion(graphics, images[52], x, y, 40, 0, 12, 21);
        drawImageRegion(graphics, images[3], x + 1, y + 1, column * 11, row * 17, 11, 17);
    }

    /**
     * Sideways tile for the left seat, from image 4. The row is reversed, while the column is
     * reversed twice, so the source y is simply (face % 9) * 11: face 11 gives source (34, 22).
     */
    private void drawCardMirrorFlip(Graphics graphics, int x, int y, int tile, boolean fullHeight)
    {
        int index = tile >> 2;
        int row = 3 - index / 9;
        int column = 8 - index % 9;
        int height = 14;
        if (!fullHeight)
            height = 10;
        drawImageRegion(graphics, images[52], x, y, 52, 9, 17, height);
        drawImageRegion(graphics, images[4], x, y, row * 17, (8 - column) * 11, 17, 11);
    }

    /**
     * Maps a header id to a title image drawn over the bar image 7. Id 6 moves the bar 10 px up
     * and the title to y 1. Unknown ids draw nothing.
     */
    private void drawHeader(Graphics graphics, int i)
    {
        int title = -1;
        int barY = 0;
        int titleY = 6;
        switch (i) {
            case 0:
                title = 60;
                break;

            case 1:
                title = 59;
                break;

            case 2:
                title = 61;
                break;

            case 3:
                title = 56;
                break;

            case 4:
                title = 55;
                break;

            case 5:
                title = 57;
                break;

            case 6:
                barY = -10;
                titleY = 1;
                title = 53;
                break;

            case 7:
                title = 62;
                break;

            default:
                break;
        }
        if (title != -1) {
            drawImage(graphics, images[7], 0, barY, 0);
            drawImage(graphics, images[title], 88, titleY, 17);
        }
    }

    /**
     * Four result rows 42 px tall at y 25, 67, 109 and 151, one per seat in counters order.
     */
    private void drawResultScreen(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawHeader(graphics, 6);
        drawRightPanelNumber(graphics, 0, 0, 25);
        drawRightPanelNumber(graphics, 1, 0, 67);
        drawRightPanelNumber(graphics, 2, 0, 109);
        drawRightPanelNumber(graphics, 3, 0, 151);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
    }

    /**
     * Each row gets mirrored border lines at the top and bottom, a white body, the name, a badge
     * (32 for seat 0 and 28 for the others), the score on the right, and the signed delta below
     * it.
     */
    private void drawRightPanelNumber(Graphics graphics, int slot, int x, int y)
    {
        fillRect(graphics, x, y + 1, 176, 1, 0);
        fillRect(graphics, x, y + 42 - 1, 176, 1, 0);
        fillRect(graphics, x, y + 2, 176, 1, 0xcccccc);
        fillRect(graphics, x, y + 42 - 2, 176, 1, 0xcccccc);
        fillRect(graphics, x, y + 3, 176, 1, 5987163);
        fillRect(graphics, x, y + 42 - 3, 176, 1, 5987163);
        fillRect(graphics, x, y + 4, 176, 36, 0xffffff);
        int player = game.counters[slot];
        int score = game.records[player].score;
        int delta = game.records[player].scoreDelta;
        drawText(graphics, game.records[player].name, x + 5, y + 5, 20, 0);
        Image badge;
        if (slot == 0)
            badge = images[32];
        else
            badge = images[28];
        drawImage(graphics, badge, x + 5 + 5 + 60, y + 7, 0);
        drawText(graphics, Integer.toString(score), x + 176 - 5, y + 4, 24, 0);
        String s = "";
        // The sign is written explicitly with a space: -16 shows as "- 16", and 0 shows as "+ 0".
        if (delta >= 0)
            s = new StringBuffer().append(s).append("+ ").append(delta).toString();
        else
            s = new StringBuffer().append(s).append("- ").append(-1 * delta).toString();
        drawText(graphics, s, x + 166, y + 21, 24, 0);
    }

    /**
     * Uses the record's avatarId, not its cardId, and places the name box above the portrait.
     */
    private void drawPlayerInfo(Graphics graphics, int player, int x, int y)
    {
        int avatar = game.records[player].avatarId;
        drawImage(graphics, Combatant.images[avatar], x + 6, y + 26, 0);
        drawLabelBox(graphics, game.records[player].name, x, y, 0, 0xffffff);
    }

    private void drawLabel(Graphics graphics, int textIndex, int x, int y, int outlineColor, int color)
    {
        String s = game.texts[textIndex];
        drawLabelBox(graphics, s, x, y, outlineColor, color);
    }

    /**
     * Image 22 is the background. The text is centered horizontally at x + 41 and vertically for a
     * 15-px line.
     */
    private void drawLabelBox(Graphics graphics, String s, int x, int y, int outlineColor, int color)
    {
        drawImage(graphics, images[22], x, y, 0);
        drawTextOutlined(graphics, s, x + 41, y + (images[22].getHeight() - 15) / 2, 17, outlineColor, color);
    }

    /**
     * A 5-px beveled border from drawBox with a white interior inset by 5 px on every side.
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        drawBox(graphics, x, y, width, height);
        fillRect(graphics, x + 5, y + 5, width - 10, height - 10, 0xffffff);
    }

    /**
     * Five nested 1-px outlines, each inset by one more pixel, forming a 5-px bevel.
     */
    private void drawBox(Graphics graphics, int x, int y, int width, int height)
    {
        drawRoundRect(graphics, x, y, width, height, 1, 1, 0);
        drawRoundRect(graphics, x + 1, y + 1, width - 2, height - 2, 1, 1, 8026746);
        drawRoundRect(graphics, x + 2, y + 2, width - 4, height - 4, 1, 1, 16777215);
        drawRoundRect(graphics, x + 3, y + 3, width - 6, height - 6, 1, 1, 11119017);
        drawRoundRect(graphics, x + 4, y + 4, width - 8, height - 8, 1, 1, 11119017);
    }

    /**
     * Icon 0 is image 34 at the bottom left, and 1 and 2 are images 27 and 29 at the bottom right.
     * Since 1 and 2 share a corner, callers pair 0 with one of them.
     */
    private void drawFooterIcon(Graphics graphics, int i)
    {
        Image image;
        switch (i) {
            case 0:
                drawImage(graphics, images[34], 0, bufferHeight, 36);
                return;

            case 1:
                image = images[27];
                break;

            case 2:
                image = images[29];
                break;

            default:
                return;
        }
        drawImage(graphics, image, 176, bufferHeight, 40);
    }

    /**
     * Header 3 selects title image 56, which loadAboutPage loads.
     */
    private void drawAboutScreen(Graphics graphics)
    {
        drawTextPage(graphics, 3);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 1);
    }

    /**
     * Shows 7 rows 21 px apart, starting at posX. Each row shows labels[line] in a dark cell and
     * mjStats.counts[line] right-aligned at x 150, so label and count share one index.
     */
    private void drawRecords(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        int end = game.posX + 7;
        drawFrame(graphics, 4, 36, 152, 156);
        fillRect(graphics, 89, 41, 1, 146, 5987163);
        fillRect(graphics, 9, 61, 142, 1, 5987163);
        fillRect(graphics, 9, 82, 142, 1, 5987163);
        fillRect(graphics, 9, 103, 142, 1, 5987163);
        fillRect(graphics, 9, 124, 142, 1, 5987163);
        fillRect(graphics, 9, 145, 142, 1, 5987163);
        fillRect(graphics, 9, 166, 142, 1, 5987163);
        // The loop also stops at the end of labels, so a final window with fewer than 7 rows
        // leaves the remaining rows empty.
        for (int line = game.posX; line < game.labels.length && line < end; line++) {
            int rowY = 41 + 21 * (line - game.posX);
            fillRect(graphics, 10, rowY + 1, 78, 18, 8289918);
            drawText(graphics, game.labels[line], 49, rowY + 2, 17, 0xffffff);
            drawNumber(graphics, game.mjStats.counts[line], 150, rowY + 2, false);
        }

        drawScrollBar(graphics, 157, 36, 156, game.posX, game.posY);
        drawHeader(graphics, 5);
        resetClip(graphics);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 1);
    }

    /**
     * Draws the record's card portrait unframed. drawSelectedAvatar adds a three-layer 42x42 frame
     * behind it, and drawActiveAvatar adds image 23 over it.
     */
    private void drawPlayerAvatar(Graphics graphics, int player, int x, int y)
    {
        int card = game.records[player].cardId;
        drawImage(graphics, Combatant.images[card], x, y, 0);
    }

    private void drawSelectedAvatar(Graphics graphics, int player, int x, int y)
    {
        fillRect(graphics, x, y, 42, 42, 960717);
        fillRect(graphics, x + 1, y + 1, 40, 40, 10351870);
        fillRect(graphics, x + 2, y + 2, 38, 38, 5197647);
        int card = game.records[player].cardId;
        drawImage(graphics, Combatant.images[card], x, y, 0);
    }

    private void drawActiveAvatar(Graphics graphics, int player, int x, int y)
    {
        int card = game.records[player].cardId;
        drawImage(graphics, Combatant.images[card], x, y, 0);
        drawImage(graphics, images[23], x - 1, y - 6, 0);
    }

    /**
     * Bonus tiles are stored with values from 136 upward and drawn in 10-px cells of image 24. For
     * example, 139 uses cell 3 at source x 30. Seats with no bonus tiles draw nothing.
     */
    private void drawHandSlots(Graphics graphics, int seat, int x, int y)
    {
        PlayerHand hand = game.renderer.hands[seat];
        if (hand.bonusCount > 0) {
            for (int f = 0; f < hand.bonusCount; f++) {
                int index = hand.bonusTiles[f] - 136;
                drawImageRegion(graphics, images[24], x, y, 10 * index, 0, 10, 14);
                x += 10;
            }
        }
    }

    /**
     * Draws texts[20] as a single centered line, ignoring the labels and scroll fields that
     * loadQuitQuestion sets.
     */
    private void drawQuitQuestion(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawFrame(graphics, 0, 54, 176, 100);
        drawText(graphics, game.texts[20], 88, 97, 17, 0);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
        drawFooterIcon(graphics, 2);
    }

    /**
     * Like drawQuitQuestion, but for texts[76]. The wrapped labels set up by loadSoundQuestion are
     * not used here.
     */
    private void drawSoundQuestion(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawFrame(graphics, 0, 54, 176, 100);
        drawText(graphics, game.texts[76], 88, 97, 17, 0);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
        drawFooterIcon(graphics, 2);
    }

    /**
     * Four rows 34 px apart from y 57, each showing one seat's name and all of its tiles face-up
     * in compact form.
     */
    private void drawAllHands(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawHeader(graphics, 1);
        drawImage(graphics, images[58], 88, 35, 17);
        drawDeckCard(graphics, 0, 0, 57);
        drawDeckCard(graphics, 1, 0, 91);
        drawDeckCard(graphics, 2, 0, 125);
        drawDeckCard(graphics, 3, 0, 159);
        drawImage(graphics, images[11], 0, 208, 36);
        drawFooterIcon(graphics, 0);
    }

    /**
     * Four player rows 44 px apart, then three buttons with velX 0..2 choosing the highlighted
     * one.
     */
    private void drawPause(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawPlayerCard(graphics, 0, 0, 0);
        drawPlayerCard(graphics, 1, 0, 44);
        drawPlayerCard(graphics, 2, 0, 88);
        drawPlayerCard(graphics, 3, 0, 132);
        drawRoundRect(graphics, 0, 176, 176, 32, 1, 1, 1660043);
        drawRoundRect(graphics, 1, 177, 174, 30, 1, 1, 10801663);
        fillRect(graphics, 2, 178, 172, 28, 3053055);
        int color = 0xffffff;
        if (game.velX == 0)
            color = 4980477;
        fillRect(graphics, 6, 184, 51, 16, color);
        drawImage(graphics, images[13], 4, 182, 0);
        fillRect(graphics, 62, 184, 51, 16, game.velX == 1 ? 4980477 : 0xffffff);
        drawImage(graphics, images[19], 60, 182, 0);
        fillRect(graphics, 118, 184, 51, 16, game.velX == 2 ? 4980477 : 0xffffff);
        drawImage(graphics, images[18], 116, 182, 0);
    }

    /**
     * A single line, texts[33], in a 60-px frame.
     */
    private void drawGoodbye(Graphics graphics)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        drawFrame(graphics, 0, 74, 176, 60);
        drawText(graphics, game.texts[33], 88, 97, 17, 0);
        drawImage(graphics, images[11], 0, 208, 36);
    }

    /**
     * Shared by the help and about screens: the wrapped labels in a framed page, with a scroll bar
     * driven by posX and posY and the title image chosen by header id.
     */
    private void drawTextPage(Graphics graphics, int title)
    {
        drawImage(graphics, images[0], 0, 0, 20);
        // The help and about pages show 9 lines of 16 px starting at posX.
        int end = game.posX + 9;
        drawFrame(graphics, 4, 36, 152, 156);
        for (int line = game.posX; line < game.labels.length && line < end; line++) {
            drawText(graphics, game.labels[line], 9, 41 + 16 * (line - game.posX), 0, 0);
        }

        // The bar is 155 px tall here and 156 in drawRecords, so the thumb's travel differs by 1
        // px.
        drawScrollBar(graphics, 157, 36, 155, game.posX, game.posY);
        drawHeader(graphics, title);
        resetClip(graphics);
    }

    /**
     * One pause row: the portrait at the left edge of the screen, the name, the score
     * right-aligned at x 166, and the seat's bonus tiles under the name.
     */
    private void drawPlayerCard(Graphics graphics, int slot, int x, int y)
    {
        drawRoundRect(graphics, x, y, 176, 42, 1, 1, 0);
        drawRoundRect(graphics, x + 1, y + 1, 174, 40, 1, 1, 9539985);
        fillRect(graphics, x + 2, y + 2, 172, 38, 0xffffff);
        drawRoundRect(graphics, x + 3, y + 3, 170, 36, 1, 1, 5987163);
        int player = game.counters[slot];
        int card = game.records[player].cardId;
        drawImage(graphics, Combatant.images[card], 0, y, 20);
        int score = game.records[player].score;
        drawText(graphics, game.records[player].name, x + 47, y + 5, 20, 0);
        drawText(graphics, Integer.toString(score), x + 166, y + 4, 24, 0);
        drawHandSlots(graphics, slot, x + 40, y + 24);
    }

    /**
     * Meld tiles advance 8 px each, with a fourth tile for meld type 2 drawn over the middle one
     * and 2 px higher. The hand tiles follow in stored order 9 px apart.
     */
    private void drawDeckCard(Graphics graphics, int slot, int x, int y)
    {
        drawRoundRect(graphics, x - 1, y, 178, 34, 1, 1, 0);
        drawRoundRect(graphics, x - 1, y + 1, 178, 32, 1, 1, 9539985);
        fillRect(graphics, x + 2, y + 2, 176, 30, 0xffffff);
        drawRoundRect(graphics, x - 1, y + 3, 178, 28, 1, 1, 5987163);
        int player = game.counters[slot];
        drawText(graphics, game.records[player].name, x + 2, y + 10, 0, 2840201);
        PlayerHand hand = game.renderer.hands[slot];
        int tileY = y + 13;
        int tileX = x + 55;
        int meldTile = 0;
        for (int m = 0; m < hand.meldTypes.size(); m++) {
            int meldType = ((Integer) (hand.meldTypes.elementAt(m))).intValue();
            for (int t = 0; t < 3; t++) {
                drawSmallCardBack(graphics, tileX, tileY, hand.meldTiles[meldTile]);
                meldTile++;
                tileX = tileX + 9 - 1;
            }

            if (meldType == 2) {
                drawSmallCardBack(graphics, tileX - 17, tileY - 2, hand.meldTiles[meldTile]);
                meldTile++;
            }
        }

        // Starts 1 px after the melds, so concealed tiles are set slightly apart from them.
        int handX = tileX + 1;
        for (int t = 0; t < hand.handSize; t++) {
            drawSmallCardBack(graphics, handX, tileY, hand.tiles[t]);
            handX += 9;
        }

    }

    // Remembers the current state as the previous one before switching
    public final void enterStateLater(int state)
    {
        // Unlike enterState, this neither waits for a frame to finish nor resets frameCount and
        // countdown, and only states 14 and 18 load anything.
        game.screenReady = false;
        try {
            switch (state) {
                case 14:
                    loadPauseQuitQuestion();
                    break;

                case 18:
                    showPause();
                    break;
            }
            game.previousScreen = game.currentScreen;
            game.currentScreen = state;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        game.screenReady = true;
    }

    /**
     * Reloads the turn-screen images and portraits and goes straight to state 1, without touching
     * the renderer or the scores. A failed load is ignored and the screen still switches.
     */
    public final void restartGame()
    {
        game.screenReady = false;
        for (; game.painting; GameRoomScreen.sleep(50)) ;
        // The same list as startHand, since state 1 is drawn by drawTurnScreen.
        int imageIds[] = {0, 8, 9, 10, 1, 2, 3, 4, 65, 41, 5, 63, 45, 26, 48, 21, 14, 17, 20, 52, 24, 30, 33, 35, 31};
        try {
            int cardIds[] = new int[4];
            for (int i = 0; i < 4; i++) {
                int player = game.counters[i];
                cardIds[i] = game.records[player].cardId;
            }

            Combatant.loadDeck(cardIds);
            loadImages(imageIds);
        } catch (Exception exception) {
        }
        // Set unconditionally, so the turn screen is drawn even if loading failed.
        game.currentScreen = 1;
        game.screenReady = true;
    }

    private void drawRoleHint(Graphics graphics)
    {
        // The hint panel appears only after hintTicks reaches 40. hintSeat picks which opponent,
        // relative to localSeat, and where it is drawn.
        if (game.hintTicks >= 40) {
            // hintSeat 0, 1 and 2 refer to the seats one, two and three after the local seat. For
            // example, localSeat 2 with hintSeat 1 gives (1 + 1 + 2) % 4 = 0.
            int seat = (game.hintSeat + 1 + game.localSeat) % 4;
            int type = game.hintLine;
            int player = game.counters[seat];
            String s = "";
            switch (type) {
                case 0:
                    s = game.records[player].statusTop;
                    break;

                case 1:
                    s = game.records[player].statusBottom;
                    break;
            }
            // Each hinted seat's panel is placed near that seat's hand: the next seat at the right
            // (x 134), the opposite seat at the top left, and the third at the left.
            switch (game.hintSeat) {
                case 0:
                    drawHeaderLabel(graphics, player, s);
                    return;

                case 1:
                    drawRightPanel(graphics, player, s);
                    return;

                case 2:
                    drawBottomPanel(graphics, player, s);
                    break;
            }
        }
    }

    /**
     * Places the portrait, status line and name at the top-left corner in one color scheme.
     */
    private void drawRightPanel(Graphics graphics, int player, String s)
    {
        drawSmallPanel(graphics, game.records[player].cardId, 0, 0, 16773360, 16711680);
        drawLabelPanel(graphics, s, 42, 8, 16773360, 16711680, 8781824);
        drawPanelName(graphics, game.records[player].name, 0, 46, 16773360, 16711680, 8781824);
    }

    /**
     * Places the portrait at the right edge (x 134) with the status line and name to its left.
     */
    private void drawHeaderLabel(Graphics graphics, int player, String s)
    {
        drawSmallPanel(graphics, game.records[player].cardId, 134, 45, 15005439, 16577);
        drawLabelPanel(graphics, s, 63, 91, 15005439, 16577, 17552);
        drawPanelName(graphics, game.records[player].name, 54, 54, 15005439, 16577, 17552);
    }

    /**
     * Places the portrait and name at the left edge (y 109 and 118), with the status line below
     * them at y 155.
     */
    private void drawBottomPanel(Graphics graphics, int player, String s)
    {
        drawSmallPanel(graphics, game.records[player].cardId, 0, 109, 16772572, 15288064);
        drawLabelPanel(graphics, s, 0, 155, 16772572, 15288064, 8407808);
        drawPanelName(graphics, game.records[player].name, 42, 118, 16772572, 15288064, 8407808);
    }

    /**
     * A 42x46 rounded box with a 1-px border. The portrait, looked up by the cardId passed as
     * avatar, is centered at x + 21, y + 23.
     */
    private void drawSmallPanel(Graphics graphics, int avatar, int x, int y, int borderColor, int fillColor)
    {
        fillRoundBox(graphics, x, y, 42, 46, 4, 4, borderColor);
        fillRoundBox(graphics, x + 1, y + 1, 40, 44, 4, 4, fillColor);
        drawImage(graphics, Combatant.images[avatar], x + 21, y + 23, 3);
    }

    /**
     * A 113x29 rounded box with a 1-px border and the text centered at x + 56.
     */
    private void drawLabelPanel(Graphics graphics, String s, int x, int y, int borderColor, int fillColor, int textColor)
    {
        fillRoundBox(graphics, x, y, 113, 29, 4, 4, borderColor);
        fillRoundBox(graphics, x + 1, y + 1, 111, 27, 4, 4, fillColor);
        drawText(graphics, s, x + 56, y + 7, 17, textColor);
    }

    /**
     * An 80x27 rounded box with a 1-px border and the name centered at x + 40.
     */
    private void drawPanelName(Graphics graphics, String s, int x, int y, int borderColor, int fillColor, int textColor)
    {
        fillRoundBox(graphics, x, y, 80, 27, 4, 4, borderColor);
        fillRoundBox(graphics, x + 1, y + 1, 78, 25, 4, 4, fillColor);
        drawText(graphics, s, x + 40, y + 6, 17, textColor);
    }

}
