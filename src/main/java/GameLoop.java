/*
 * Runs a game's frame loop on its own thread and turns soft-key commands and key codes into screen
 * changes on the shared GameRoomScreen held in state. Each frame, run() calls pollInput, which
 * reads at most one key from state.storage and passes it to a handler chosen by
 * state.currentScreen, and then tick, which advances timed screens, the battle in updateBattle and
 * the network selection in sendSelection. updateBattle takes queued reply strings from
 * settings.incoming through applyReply, advances state.renderer, times effect sounds with
 * state.countdown, and sends log entries through sendMessage. state must be assigned before the
 * thread starts or a command arrives, because every method reads it without a null check.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class GameLoop extends Thread implements CommandListener
{
    /**
     * Shared screen state that every method here reads and writes; it starts null, so the owner
     * must set it before calling start() or passing this object as a CommandListener, or the first
     * access throws NullPointerException.
     */
    public GameRoomScreen state = null;

    /**
     * Handles soft-key commands on two screens only: 23, where a name is typed, and 26, which
     * offers play, exit and continue. Commands on any other screen are ignored, and commands are
     * matched with equals against the Command objects held in state, so any other command falls
     * through with no effect.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(this.state.currentScreen == 23)
        {
            if(command.equals(this.state.okCommand))
            {
                // Confirming the name stores the typed text as roomName and sets nameSent, which
                // lets updateBattle send its periodic log messages. It then generates a room id
                // and enters and shows screen 24, where tick calls sendSelection every frame.
                this.state.roomName = this.state.nameBox.getString();
                this.state.settings.nameSent = true;
                GameRoomScreen.generateRoomId();
                this.state.storage.enterState(24);
                GameMidlet.showScreen(this.state.storage);
            }
            else if(command.equals(this.state.backCommand))
            {
                // Back returns to screen 22, the option list handled by handleNavigation; storage
                // is not shown again here.
                this.state.storage.enterState(22);
            }
        }
        else if(this.state.currentScreen == 26)
        {
            if(command.equals(this.state.playCommand))
            {
                // Play shows storage, stops the engine and enters the main menu (screen 7);
                // Continue below does the same but leaves the engine running.
                GameMidlet.showScreen(this.state.storage);
                GameMidlet.engine.stop();
                this.state.storage.enterState(7);
            }
            else if(command.equals(this.state.exitCommand))
            {
                // Exit calls GameMidlet.quit directly rather than shutdown(), so state.quitting is
                // not set by this branch.
                GameMidlet.quit();
            }
            else if(command.equals(this.state.continueCommand))
            {
                GameMidlet.showScreen(this.state.storage);
                this.state.storage.enterState(7);
            }
        }
    }

    /**
     * The loop ends only when quitting turns true, which shutdown() also sets, so a timeout in
     * phase 19 ends the thread after it quits.
     */
    public final void run()
    {
        long frameStart = 0L;
        long sleepTime = 0L;
        // Each frame takes framePeriod ms in all: a 30 ms frame with a 50 ms delay sleeps 20 ms,
        // and a frame that overruns skips the sleep instead of catching up.
        while(! this.state.quitting)
        {
            frameStart = System.currentTimeMillis();
            // Input is handled before tick, so a key that changes currentScreen already takes
            // effect in the same frame's tick.
            pollInput();
            tick();
            // framePeriod is read again each frame, so a change to it alters the pacing from the
            // next frame on; elapsed time is measured from before pollInput, so slow key handling
            // also shortens the sleep.
            sleepTime = GameCanvas.framePeriod - (System.currentTimeMillis() - frameStart);
            if(sleepTime > 0L)
            {
                try
                {
                    // An interrupted sleep is swallowed and the loop simply starts the next frame
                    // early.
                    sleep(sleepTime);
                }
                catch(Exception exception) {}
            }
        }
        // shutdown() also runs after a normal loop exit, so GameMidlet.quit is reached however
        // quitting became true.
        shutdown();
    }

    /**
     * Advances the timed screens once per frame while the MIDlet is not paused; a paused frame
     * changes nothing, not even frameCount. frameCount is only incremented here, so the 50- and
     * 10-frame limits below count from whatever value it held when the screen was entered.
     */
    private void tick()
    {
        if(!GameMidlet.paused)
        {
            try
            {
                state.frameCount++;
                switch (state.currentScreen)
                {
                    case 17:
                    case 15:
                    case 2:
                        // On screens 17, 15 and 2, when connected and past 50 frames (2.5 s at a
                        // 50 ms period), key -6 is pressed on storage every frame, so these
                        // screens move on without user input.
                        if(state.settings.connected && state.frameCount > 50)
                        {
                            state.storage.keyPressed(-6);
                        }
                        break;
                    case 5:
                        // Screen 5 waits past 10 frames, then enters the main menu in gameMode 1
                        // or screen 26 otherwise, whose commands commandAction handles.
                        if (state.frameCount > 10)
                        {
                            if (GameMidlet.engine.gameMode == 1)
                            {
                                state.storage.enterState(7);
                            }
                            else
                            {
                                state.storage.enterState(26);
                            }
                        }
                        break;
                    case 19:
                        // Screen 19 lowers countdown by one per frame, never below zero, and
                        // checkTimeout quits once it reaches zero; for example countdown 40 at a
                        // 50 ms period quits after about 2 s. handleTimerKey sets countdown to 0
                        // so the next frame quits.
                        if(state.countdown > 0) {
                            state.countdown--;
                        }
                        checkTimeout();
                        break;
                    case 1:
                        updateBattle();
                        break;
                    case 24:
                        sendSelection();
                        break;
                }
            }
            catch(Exception e)
            {
                // An exception in any screen step is printed and the frame ends; the loop goes on
                // with the next frame.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs every frame on screen 24 and acts on settings.netState: states 1 and 2 keep waiting,
     * state 7 returns to the option list (screen 22), state 3 sends the choice once, and any other
     * value does nothing.
     */
    private void sendSelection()
    {
        if(this.state.settings.netState == 1)
        {
            return;
        }
        if(this.state.settings.netState == 2)
        {
            return;
        }
        if(this.state.settings.netState == 7)
        {
            this.state.storage.enterState(22);
            return;
        }
        // waiting stays true after the send, so the message goes out once and not on every frame.
        // The text is "7&" followed by the option at index velX, for example "7&abc" for option
        // "abc". handleNavigation enters screen 24 only when velX is below options.size(), so the
        // index is inside the list as it stood then.
        if(this.state.settings.netState == 3 && !this.state.settings.waiting)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("7");
            buffer.append("&");
            buffer.append((String) this.state.settings.options.elementAt(this.state.velX));
            this.state.settings.outgoing = buffer.toString();
            this.state.settings.waiting = true;
            sendMessage();
        }
    }

    /**
     * One battle step for screen 1. While resultType is 0 it plays the declaration sound, decides
     * whether the pending action may proceed, lets other seats choose automatically, updates the
     * hint, then either advances the renderer itself or applies one queued reply, and finally
     * sends the log about every 400 ms when connected. Once resultType is non-zero and no effect
     * is showing, it leaves the battle. The effect countdown at the end runs in every case.
     */
    private void updateBattle()
    {
        String msg = null;
        if(this.state.renderer.declared)
        {
            // The volume is level * 100 / 5, which maps levels 0 to 5 onto 0 to 100; level 3 gives
            // 60. Every sound call in this class uses the same formula.
            this.state.soundManager.play(4, 1, this.state.level * 100 / 5);
            // The flag is cleared right after the sound so that one declaration plays once and not
            // on every frame.
            this.state.renderer.declared = false;
        }
        if(this.state.renderer.resultType == 0)
        {
            // The action index is checked against the list before it is read, because replies may
            // change selectedIndex between frames.
            if(this.state.renderer.actionState == -2 && this.state.renderer.pendingActions != null && this.state.renderer.pendingActions.size() > this.state.renderer.selectedIndex && this.state.renderer.selectedIndex >= 0)
            {
                BattleAction act = (BattleAction)this.state.renderer.pendingActions.elementAt(this.state.renderer.selectedIndex);
                if(this.state.settings.connected)
                {
                    RemotePlayer local = null;
                    synchronized(this.state.settings.players)
                    {
                        // The local player's record is read under the players lock, the same lock
                        // handleNavigation holds around options.
                        local = (RemotePlayer) this.state.settings.players.get(this.state.settings.selectedPlayer);
                    }
                    // It is this player's turn when the action kind matches the local player id,
                    // or when the local field at that kind is "-10"; kind must be a valid index
                    // into slotStates.
                    if(act.kind == local.selectedIndex)
                    {
                        this.state.settings.canAct = true;
                    }
                    else if(local.slotStates[act.kind].equals("-10"))
                    {
                        this.state.settings.canAct = true;
                    }
                    else
                    {
                        this.state.settings.canAct = false;
                    }
                }
                else
                {
                    // Offline, every pending action may proceed, so the renderer never waits for
                    // replies.
                    this.state.settings.canAct = true;
                }
                // Only seats other than localSeat choose automatically here; the local seat
                // chooses through keys in handleFightKey.
                if(this.state.settings.canAct && this.state.localSeat != act.seat)
                {
                    // Kinds 16 and 6 take the first option; for every other kind the seat chooses
                    // its turn action when it is the current seat, and its claim otherwise.
                    if(act.kind != 16 && act.kind != 6)
                    {
                        if(this.state.renderer.currentSeat == act.seat)
                        {
                            this.state.renderer.hands[act.seat].chooseTurnAction();
                        }
                        else
                        {
                            this.state.renderer.hands[act.seat].chooseClaim();
                        }
                    }
                    else
                    {
                        this.state.renderer.hands[act.seat].selectFirstTile();
                    }
                }
                // With rank above zero, hintTicks counts 0 to 50 and wraps; at 39 hintSeat and
                // hintLine get new random values, so they change about once every 51 frames.
                if(this.state.rank > 0)
                {
                    if(this.state.hintTicks >= 50)
                    {
                        this.state.hintTicks = 0;
                    }
                    else if(this.state.hintTicks == 39)
                    {
                        this.state.hintSeat = GameRoomScreen.randomInRange(0, 3);
                        this.state.hintLine = GameRoomScreen.randomInRange(0, 2);
                    }
                    this.state.hintTicks++;
                }
                else
                {
                    this.state.hintTicks = 0;
                }
            }
            else
            {
                this.state.hintTicks = 0;
            }
            // Offline, or when the action may proceed and no reply is queued, the renderer
            // advances by itself. Otherwise it advances only when a reply is applied, which can
            // take several frames.
            if((!this.state.settings.connected || this.state.settings.canAct) && this.state.settings.incoming.size() == 0)
            {
                this.state.renderer.update();
            }
            else
            {
                // The size is checked again under the lock because another thread may have emptied
                // incoming since the check above. A reply waits while an effect shows, since only
                // this thread counts the effect down.
                synchronized(this.state.settings.incoming)
                {
                    if(this.state.settings.incoming.size() > 0 && this.state.renderer.lastKind == -1)
                    {
                        // Replies are taken oldest first, at most one per frame.
                        msg = (String)this.state.settings.incoming.elementAt(0);
                        this.state.settings.incoming.removeElementAt(0);
                    }
                }
                if(msg != null)
                {
                    applyReply(msg);
                    // The reply may have ended the battle, so update() only runs if resultType
                    // is still 0.
                    if(this.state.renderer.resultType == 0)
                    {
                        this.state.renderer.update();
                    }
                }
            }
            if(this.state.settings.connected)
            {
                // About every 400 ms while connected, a message "10&" plus BattleData.logCounter
                // is sent, followed by each log entry not yet sent, each after "|". For example
                // logCounter 5 with sentCount 3 sends "10&5|e3|e4" and leaves sentCount at 5.
                // While nameSent is false nothing is sent and lastSendTime stays unchanged, so
                // this check repeats on every frame.
                long diff = System.currentTimeMillis() - this.state.settings.lastSendTime;
                if(diff > 400L)
                {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("10");
                    buffer.append("&");
                    if(this.state.settings.nameSent)
                    {
                        buffer.append(BattleData.logCounter);
                        while(BattleData.logCounter > this.state.settings.sentCount)
                        {
                            buffer.append("|");
                            // logEntries must hold at least logCounter entries, or elementAt
                            // throws and tick's catch ends the frame after part of the log has
                            // been counted as sent.
                            buffer.append((String) this.state.renderer.logEntries.elementAt(this.state.settings.sentCount));
                            this.state.settings.sentCount++;
                        }
                        this.state.settings.outgoing = buffer.toString();
                        this.state.settings.lastSendTime = System.currentTimeMillis();
                        sendMessage();
                    }
                }
            }
        }
        else if(this.state.renderer.lastKind == -1)
        {
            // Result type 3 goes to screen 17 (handleWallRunOutKey) and every other result to
            // screen 2 (handleWinKey). The move waits until no effect is showing, so the last
            // sound finishes first.
            if(this.state.renderer.resultType == 3)
            {
                this.state.storage.enterState(17);
            }
            else
            {
                this.state.storage.enterState(2);
            }
        }
        if(this.state.renderer.lastKind != -1)
        {
            // Effect kind 5 is cleared at once, with no sound and no wait.
            if(this.state.renderer.lastKind == 5)
            {
                this.state.countdown = 0;
                this.state.renderer.lastKind = -1;
                this.state.renderer.lastActor = -1;
            }
            // A new effect holds for two seconds: with framePeriod 50, countdown is 2 * 20 = 40
            // frames, then the value 1 clears lastKind.
            if(this.state.countdown == 0 && this.state.renderer.lastKind != -1)
            {
                // The checks run in this order: countdown 0 with an effect starts it and plays its
                // sound, 1 ends it, and any higher value counts down. Counting stops at 1 and not
                // 0, because reaching 0 with lastKind still set would restart the effect and
                // replay the sound. The same countdown field is used by screen 19's timer.
                this.state.countdown = 2 * (1000 / GameCanvas.framePeriod);
                if(this.state.renderer.lastKind == 0)
                {
                    // Each effect kind has its own sound; kinds without a branch here still get
                    // the wait but play nothing.
                    this.state.soundManager.play(11, 1, this.state.level * 100 / 5);
                }
                else if(this.state.renderer.lastKind == 1)
                {
                    this.state.soundManager.play(9, 1, this.state.level * 100 / 5);
                }
                else if(this.state.renderer.lastKind == 2)
                {
                    this.state.soundManager.play(5, 1, this.state.level * 100 / 5);
                }
                else if(this.state.renderer.lastKind == 3)
                {
                    // Code 3 plays a different sound when resultType is 2.
                    if(this.state.renderer.resultType == 2)
                    {
                        this.state.soundManager.play(10, 1, this.state.level * 100 / 5);
                    }
                    else
                    {
                        this.state.soundManager.play(3, 1, this.state.level * 100 / 5);
                    }
                }
            }
            else if(this.state.countdown == 1)
            {
                this.state.countdown = 0;
                this.state.renderer.lastKind = -1;
                this.state.renderer.lastActor = -1;
            }
            else if(this.state.countdown > 0)
            {
                this.state.countdown--;
            }
        }
    }

    /**
     * Runs after the decrement in tick, so a countdown of 1 quits in that same frame.
     */
    private void checkTimeout()
    {
        if(this.state.countdown <= 0)
        {
            shutdown();
        }
    }

    /**
     * Handles at most one key per frame, and only when the screen has something ready and is not
     * loading; handlingKey guards against running this again while a key is being handled.
     */
    private void pollInput()
    {
        // The key is fetched only when no handler is running, the screen is ready and nothing is
        // loading; otherwise the key stays in storage for a later frame.
        if(!this.state.handlingKey && this.state.screenReady && !GameCanvas.loading)
        {
            this.state.handlingKey = true;
            try
            {
                int key = this.state.storage.pollKey();
                // Key values -2 and -1 are passed over. Screens with no case below, such as 5, 23
                // and 26, drop the key that was read.
                if(key != -2 && key != -1)
                {
                    switch (this.state.currentScreen)
                    {
                        case 1:
                            handleFightKey(key);
                            break;
                        case 2:
                            handleWinKey(key);
                            break;
                        case 7:
                            handleMainMenuKey(key);
                            break;
                        case 10:
                            handleHelpKey(key);
                            break;
                        case 11:
                            handleOptionsKey(key);
                            break;
                        case 12:
                            handleAboutKey(key);
                            break;
                        case 13:
                            handleQuitKey(key);
                            break;
                        case 14:
                            handlePauseQuitKey(key);
                            break;
                        case 15:
                            handleContinueKey(key);
                            break;
                        case 16:
                            handleCharacterKey(key);
                            break;
                        case 17:
                            handleWallRunOutKey(key);
                            break;
                        case 18:
                            handlePauseKey(key);
                            break;
                        case 19:
                            handleTimerKey(key);
                            break;
                        case 20:
                            handleRecordsKey(key);
                            break;
                        case 21:
                            handleSoundQuestionKey(key);
                            break;
                        case 22:
                            handleNavigation(key);
                            break;
                        case 24:
                            handleJoiningKey(key);
                            break;
                    }
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            // handlingKey is reset after the try and catch, so an exception in a handler does not
            // block input on later frames.
            this.state.handlingKey = false;
        }
    }

    /**
     * Option list, screen 22. velX runs from 0 up to options.size(), and the extra position past
     * the last option picks screen 23 (name entry) instead of 24. With 3 options, velX 0 to 2
     * enters 24 and velX 3 enters 23; key 22 goes back to screen 16.
     */
    private void handleNavigation(int key) {
        switch (key) {
            case 2:
            case 14:
                if (this.state.velX > 0) {
                    this.state.velX--;
                }
                break;
            case 8:
            case 15:
                // The bound is read under the players lock, which updateBattle also uses, so the
                // size of options is read while that lock is held.
                synchronized (this.state.settings.players) {
                    if (this.state.velX < this.state.settings.options.size()) {
                        this.state.velX++;
                    }
                }
                break;
            case 18:
            case 21:
            case 23:
                int phase = 24;
                synchronized (this.state.settings.players) {
                    if(this.state.velX == this.state.settings.options.size()) {
                        phase = 23;
                    }
                }
                this.state.storage.enterState(phase);
                break;
            case 22:
                this.state.storage.enterState(16);
                break;
        }
    }

    /**
     * Confirm on screen 24 sends settings.outgoing again unchanged, which is how a user can retry
     * the selection message; waiting is not touched. Back returns to the option list.
     */
    private void handleJoiningKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                sendMessage();
                break;
            case 22:
                this.state.storage.enterState(22);
                break;
        }
    }

    /**
     * Sets quitting before the MIDlet quits, so the run loop stops on its next check.
     */
    private void shutdown()
    {
        // quitting is set first, so a call from tick ends run()'s loop at its next check even
        // while quit is still running.
        this.state.quitting = true;
        GameMidlet.quit();
    }

    /**
     * Screen 15 is reached from both result screens; only confirm keys act here.
     */
    private void handleContinueKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23: {
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                // A negative lowestScore means the menu is entered instead of the battle.
                if (this.state.lowestScore >= 0) {
                    this.state.storage.enterState(1);
                } else {
                    this.state.storage.enterState(7);
                }
                break;
            }
        }
    }

    /**
     * Back plays sound 0 and returns to the main menu; every other key goes to moveCursor with a
     * window of 9 labels.
     */
    private void handleAboutKey(int key) {
        switch (key) {
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(7);
                break;
            default:
                moveCursor(key, 9);
                break;
        }
    }

    /**
     * Confirm moves to screen 19, whose countdown ends the program through checkTimeout; back
     * returns to the main menu.
     */
    private void handleQuitKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(19);
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(7);
                break;
            default:
                moveCursor(key, 9);
                break;
        }
    }

    /**
     * Confirm sets level to 0, which makes the volume 0. Back plays sound 0 at the current level
     * and keeps that level. Both then enter screen 5, and any other key returns before the state
     * change.
     */
    private void handleSoundQuestionKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.level = 0;
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                break;
            default:
                return;
        }
        this.state.storage.enterState(5);
    }

    /**
     * Like handleQuitKey, except that back returns to the pause screen 18 through enterStateLater
     * and not enterState.
     */
    private void handlePauseQuitKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(19);
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterStateLater(18);
                break;
            default:
                moveCursor(key, 9);
                break;
        }
    }

    /**
     * Keys in the battle act only while actionState is -2, the same value updateBattle needs
     * before it resolves an action; any other value drops the key.
     */
    private void handleFightKey(int key)
    {
        if(this.state.renderer.actionState == -2)
        {
            // Returns when selectedIndex is past the end of pendingActions, so a list that shrank
            // since the last frame drops the key.
            if(this.state.renderer.pendingActions.size() <= this.state.renderer.selectedIndex)
            {
                return;
            }
            BattleAction act = (BattleAction)this.state.renderer.pendingActions.elementAt(this.state.renderer.selectedIndex);
            // actions grouped into four columns by kind
            Vector vectors[] = new Vector[4];
            for(int i = 0; i < 4; i++)
            {
                vectors[i] = new Vector();
            }
            // currentVec is the column of the selected action's kind and currentPos its place in
            // that column. Kinds not listed, such as 6 and 21, leave currentVec at -1; kind 21
            // moves by tile through selectedTile and not through the columns.
            int currentVec = -1;
            int currentPos = -1;
            switch (act.kind)
            {
                default:
                    break;
                case 0:
                case 1:
                case 2:
                    currentVec = 1;
                    break;
                case 3:
                    currentVec = 0;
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
                    currentVec = 2;
                    break;

                case 5:
                case 16:
                case 20:
                    currentVec = 3;
                    break;
            }
            // Each column lists indices into pendingActions in list order, and kinds outside the
            // four groups are skipped. Each action whose kind equals the selected one sets
            // currentPos, so with one action per kind it is the selected action's position. For
            // kinds [3, 0, 7] the columns are [1], [0], [2], [] and selecting index 2 gives
            // currentVec 2 and currentPos 0.
            for(int i = 0; i < this.state.renderer.pendingActions.size(); i++)
            {
                Vector vec = null;
                Integer num = null;
                switch (((BattleAction)this.state.renderer.pendingActions.elementAt(i)).kind)
                {
                    default:
                        continue;
                    case 0:
                    case 1:
                    case 2:
                        if(act.kind == ((BattleAction)this.state.renderer.pendingActions.elementAt(i)).kind)
                        {
                            currentPos = vectors[1].size();
                        }
                        vec = vectors[1];
                        num = new Integer(i);
                        break;
                    case 3:
                        if(act.kind == ((BattleAction)this.state.renderer.pendingActions.elementAt(i)).kind)
                        {
                            currentPos = vectors[0].size();
                        }
                        vec = vectors[0];
                        num = new Integer(i);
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
                        if(act.kind == ((BattleAction)this.state.renderer.pendingActions.elementAt(i)).kind)
                        {
                            currentPos = vectors[2].size();
                        }
                        vec = vectors[2];
                        num = new Integer(i);
                        break;

                    case 5:
                    case 16:
                    case 20:
                        if(act.kind == ((BattleAction)this.state.renderer.pendingActions.elementAt(i)).kind)
                        {
                            currentPos = vectors[3].size();
                        }
                        vec = vectors[3];
                        num = new Integer(i);
                        break;
                }
                vec.addElement(num);
            }
            // Only the local seat's action takes keys. On its own turn the seat picks a turn
            // action; otherwise it answers another seat's action.
            if(this.state.localSeat == act.seat)
            {
                if(this.state.renderer.currentSeat == act.seat)
                {
                    // handSize bounds the wraparound of selectedTile for kind 21.
                    int size = this.state.renderer.hands[act.seat].handSize;
                    switch(key)
                    {
                        default:
                            break;
                        case 18:
                        case 21:
                        case 23:
                            switch(act.kind)
                            {
                                default:
                                    break;
                                case 21:
                                    // Confirm writes the choice into actionState. Kind 21 uses the
                                    // tile at selectedTile among the local hand's pendingTiles,
                                    // while kinds 20, 7 to 15, 6 and 16 use the action's own tile.
                                    // Other kinds leave actionState at -2, so confirm does nothing
                                    // for them.
                                    this.state.renderer.actionState = this.state.renderer.hands[this.state.localSeat].pendingTiles[this.state.renderer.selectedTile];
                                    break;
                                case 20:
                                    this.state.renderer.actionState = act.tile;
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
                                    this.state.renderer.actionState = act.tile;
                                    break;
                                case 6:
                                case 16:
                                    this.state.renderer.actionState = act.tile;
                                    break;
                            }
                            break;
                        case 5:
                        case 17:
                            if(act.kind == 21)
                            {
                                // For kind 21 these keys step selectedTile with wraparound: with
                                // handSize 14, tile 13 goes to 0, and in the other direction 0
                                // becomes (0 - 1 + 14) % 14 = 13. Other kinds move to the previous
                                // or next action in the same column, stopping at its ends.
                                this.state.renderer.selectedTile = (this.state.renderer.selectedTile + 1) % size;
                            }
                            else if(currentPos > 0) {
                                this.state.renderer.selectedIndex = ((Integer)vectors[currentVec].elementAt(currentPos - 1)).intValue();
                            }
                            break;
                        case 4:
                        case 16:
                            if (act.kind == 21) {
                                this.state.renderer.selectedTile = (this.state.renderer.selectedTile - 1 + size) % size;
                            } else {
                                if (vectors[currentVec].size() > currentPos + 1) {
                                    this.state.renderer.selectedIndex =
                                            ((Integer) vectors[currentVec].elementAt(currentPos + 1)).intValue();
                                }
                            }
                            break;
                        case 2:
                        case 14:
                            // Column changes jump to the first action of the nearest non-empty
                            // column in that direction. They are blocked once forcedAction is set
                            // by a back press.
                            if (!this.state.renderer.forcedAction) {
                                for (int i = currentVec - 1; i >= 0; i--) {
                                    if (vectors[i].size() > 0) {
                                        this.state.renderer.selectedIndex = ((Integer) vectors[i].elementAt(0)).intValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 8:
                        case 15:
                            if(!this.state.renderer.forcedAction)
                            {
                                for(int i = currentVec + 1; i < 4; i++)
                                {
                                    if(vectors[i].size() > 0)
                                    {
                                        this.state.renderer.selectedIndex = ((Integer)vectors[i].elementAt(0)).intValue();
                                        break;
                                    }
                                }
                            }
                            break;
                        case 22:
                            this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                            int actionCount = this.state.renderer.pendingActions.size();
                            // Back works in steps: in phases 3 and 4 it cancels the action, the
                            // first press otherwise locks the list on its last action and choice,
                            // and a press while locked leaves to phase 18.
                            if(this.state.renderer.phase == 3 || this.state.renderer.phase == 4)
                            {
                                this.state.renderer.actionState = -1;
                            }
                            else if(!this.state.renderer.forcedAction)
                            {
                                this.state.renderer.forcedAction = true;
                                this.state.renderer.selectedIndex = actionCount - 1;
                                this.state.renderer.selectedTile = size - 1;
                            }
                            else
                            {
                                this.state.storage.enterStateLater(18);
                            }
                            break;
                    }

                    // The column lists are rebuilt on every call, so clearing them only frees
                    // their contents early.
                    for(int i = 0; i < 4; i++)
                    {
                        vectors[i].removeAllElements();
                    }
                } else {
                    // Answering another seat's action has no forcedAction lock: confirm takes the
                    // action's tile, back sets actionState to -1, and the moves work like the ones
                    // above.
                    switch(key)
                    {
                        default:
                            break;
                        case 18:
                        case 21:
                        case 23:
                            this.state.renderer.actionState = act.tile;
                            break;
                        case 22:
                            this.state.renderer.actionState = -1;
                            break;
                        case 5:
                        case 17:
                            if (currentPos > 0) {
                                this.state.renderer.selectedIndex = ((Integer) vectors[currentVec].elementAt(currentPos - 1)).intValue();
                            }
                            break;
                        case 4:
                        case 16:
                            if(vectors[currentVec].size() > currentPos + 1)
                            {
                                this.state.renderer.selectedIndex = ((Integer)vectors[currentVec].elementAt(currentPos + 1)).intValue();
                            }
                            break;
                        case 2:
                        case 14:
                            for (int i = currentVec - 1; i >= 0; i--) {
                                if (vectors[i].size() > 0) {
                                    this.state.renderer.selectedIndex = ((Integer) vectors[i].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                        case 8:
                        case 15:
                            for(int i = currentVec + 1; i < 4; i++)
                            {
                                if(vectors[i].size() > 0)
                                {
                                    this.state.renderer.selectedIndex = ((Integer)vectors[i].elementAt(0)).intValue();
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Confirm on the timer screen sets countdown to 0, so the next tick's checkTimeout quits.
     */
    private void handleTimerKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.countdown = 0;
                break;
        }
    }

    /**
     * Back returns to the main menu; other keys go to moveCursor with a window of 7 labels.
     */
    private void handleRecordsKey(int key) {
        switch (key) {
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(7);
                break;
            default:
                moveCursor(key, 7);
                break;
        }
    }

    /**
     * Pause menu with three entries in velX, 0 to 2, moved by keys 4/16 and 5/17 with no
     * wraparound. Entry 0 restarts the game, entry 1 opens the main menu and entry 2 goes to the
     * quit question (screen 14); back also restarts.
     */
    private void handlePauseKey(int key) {
        switch (key) {
            case 4:
            case 16:
                if (this.state.velX > 0) {
                    this.state.velX--;
                }
                break;
            case 5:
            case 17:
                if (this.state.velX < 2) {
                    this.state.velX++;
                }
                break;
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                switch (this.state.velX) {
                    case 0:
                        this.state.storage.restartGame();
                        break;
                    case 1:
                        this.state.storage.enterState(7);
                        break;
                    case 2:
                        this.state.storage.enterStateLater(14);
                        break;
                }
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.restartGame();
                break;
        }
    }

    /**
     * Confirm on the result screen goes to screen 15, where handleContinueKey picks the battle or
     * the menu.
     */
    private void handleWinKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(15);
                break;
        }
    }

    /**
     * Behaves the same as handleWinKey: confirm goes to screen 15.
     */
    private void handleWallRunOutKey(int key) {
        switch (key) {
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(15);
                break;
        }
    }

    /**
     * Back returns to the main menu; other keys go to moveCursor with a window of 9 labels.
     */
    private void handleHelpKey(int key) {
        switch (key) {
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(7);
                break;
            default:
                moveCursor(key, 9);
                break;
        }
    }

    private void handleMainMenuKey(int key) {
        switch (key) {
            case 5:
            case 8:
            case 15:
            case 17:
                // velX wraps over items.length, and item 6 is skipped in gameMode 1. With 7 items,
                // stepping forward from 5 lands on 6 and moves on to 0, and stepping back from 0
                // lands on 6 and moves on to 5.
                this.state.velX = (this.state.velX + 1) % this.state.items.length;
                if(this.state.velX == 6 && GameMidlet.engine.gameMode == 1)
                {
                    this.state.velX = (this.state.velX + 1) % this.state.items.length;
                }
                break;
            case 2:
            case 4:
            case 14:
            case 16:
                    this.state.velX = ((this.state.velX - 1) + this.state.items.length) % this.state.items.length;
                    if(this.state.velX == 6 && GameMidlet.engine.gameMode == 1)
                    {
                        this.state.velX = (this.state.velX - 1 + this.state.items.length) % this.state.items.length;
                    }
                break;
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                switch(this.state.velX)
                {
                    case 0:
                        // Item 0 goes to screen 26 once trialsUsed reaches 5 in gameMode 0.
                        // Otherwise it starts a match: newMatch is set, the character screen 16 is
                        // entered, and then localSeat is set to 0.
                        if(this.state.trialsUsed >= 5 && GameMidlet.engine.gameMode == 0)
                        {
                            this.state.storage.enterState(26);
                        }
                        else
                        {
                            this.state.newMatch = true;
                            this.state.storage.enterState(16);
                            this.state.localSeat = 0;
                        }
                        break;
                    case 1:
                        this.state.storage.enterState(20);
                        break;
                    case 2:
                        this.state.storage.enterState(10);
                        break;
                    case 3:
                        this.state.storage.enterState(11);
                        break;
                    case 4:
                        this.state.storage.enterState(12);
                        break;
                    case 5:
                        this.state.storage.enterState(13);
                        break;
                    // Item 6 only stops the engine and leaves the screen unchanged.
                    case 6:
                        GameMidlet.engine.stop();
                        break;
                }
                break;
            // Back on the main menu goes straight to the quit question.
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.storage.enterState(13);
                break;
            default:
                break;
        }
    }

    /**
     * Character choice. posX is the scroll offset of a four-slot window, from 0 to records.length
     * - 4, velX is the cursor inside it, from 0 to 3, and velX + posX is the absolute record
     * index. Moving right, the cursor goes up to slot 2, then the window scrolls, then the cursor
     * goes to slot 3. With 6 records, maxPos is 2 and the index runs 0 to 5.
     */
    private void handleCharacterKey(int key) {
        switch (key) {
            case 4:
            case 16:
                if (this.state.velX > 1) {
                    this.state.velX--;
                } else if (this.state.posX > 0) {
                    this.state.posX--;
                } else if (this.state.velX > 0) {
                    this.state.velX--;
                }
                break;
            case 5:
            case 17:
                int maxPos = this.state.records.length - 4;
                if (this.state.velX < 2) {
                    this.state.velX++;
                } else if (this.state.posX < maxPos) {
                    this.state.posX++;
                } else if (this.state.velX<3) {
                    this.state.velX++;
                }
                break;
            case 18:
            case 21:
            case 23:
                this.state.soundManager.play(1, 1, this.state.level * 100 / 5);
                if (!this.state.settings.connected) {
                    boolean selected = false;
                    int picked = this.state.velX + this.state.posX;
                    // Offline, a record already picked is ignored. New picks fill counters in
                    // order, and the fourth pick starts the battle (screen 1).
                    for (int i = 0; i < this.state.pickCount; i++) {
                        if (this.state.counters[i] == picked) {
                            selected = true;
                            break;
                        }
                    }
                    if (!selected) {
                        this.state.counters[this.state.pickCount] = this.state.velX + this.state.posX;
                        this.state.pickCount++;
                        if (this.state.pickCount == 4) {
                            this.state.storage.enterState(1);
                        }
                    }
                    break;
                }
                // Connected, the pick is stored at pickCount, whose number is sent as both
                // selectedA and selectedB. counters[1] and counters[3] are set to 1 and 3, and the
                // option list (screen 22) is entered; no duplicate check is made.
                this.state.counters[this.state.pickCount] = this.state.velX + this.state.posX;
                this.state.settings.selectedA = Integer.toString(this.state.pickCount);
                this.state.settings.selectedB = Integer.toString(this.state.pickCount);
                this.state.counters[1] = 1;
                this.state.counters[3] = 3;
                this.state.pickCount++;
                this.state.storage.enterState(22);
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                // Back removes the last pick only by lowering pickCount, so its value stays in
                // counters until the next pick overwrites it; with no picks it returns to the main
                // menu.
                if (this.state.pickCount > 0) {
                    this.state.pickCount--;
                } else {
                    this.state.storage.enterState(7);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Options screen: posX picks row 0 (volume level, 0 to 5) or row 1 (rank, 0 to 1). Keys 4/16
     * lower the level or raise the rank, and 5/17 do the opposite. Back saves progress and returns
     * to the main menu.
     */
    private void handleOptionsKey(int key) {
        switch (key) {
            case 2:
            case 14:
                if (this.state.posX > 0) {
                    this.state.posX--;
                }
                break;
            case 8:
            case 15:
                if (this.state.posX < 1) {
                    this.state.posX++;
                }
                break;
            case 22:
                this.state.soundManager.play(0, 1, this.state.level * 100 / 5);
                this.state.saveProgress();
                this.state.storage.enterState(7);
                break;
            case 4:
            case 16:
                switch(this.state.posX)
                {
                    case 0:
                        if (this.state.level > 0) {
                            this.state.level = this.state.level - 1;
                        }
                        // When lowering leaves level at 0, including when it was already 0,
                        // Launcher.exit() is called instead of a sound.
                        if (this.state.level > 0) {
                            this.state.soundManager.play(4, 1, this.state.level * 100 / 5);
                        } else {
                            Launcher.exit();
                        }
                        break;
                    case 1:
                        if (this.state.rank < 1) {
                            this.state.rank++;
                        }
                        break;
                }
                break;
            case 5:
            case 17:
                switch(this.state.posX)
                {
                    case 0:
                        if (this.state.level < 5) {
                            this.state.level++;
                            this.state.soundManager.play(4, 1, this.state.level * 100 / 5);
                        }
                        break;
                    case 1:
                        if (this.state.rank > 0) {
                            this.state.rank--;
                        }
                }
                break;

        }
    }

    /**
     * posX wraps within range = labels.length - count + 1, the number of scroll positions for a
     * window of count labels. For 12 labels and count 9, range is 4, so posX runs 0 to 3 and
     * stepping back from 0 gives 3. With no more labels than count, range is at most 1 and keys
     * are ignored.
     */
    private void moveCursor(int key, int count) {
        int range = this.state.labels.length - count + 1;
        if (range > 1) {
            switch (key) {
                case 2:
                case 14:
                    this.state.posX = (this.state.posX - 1 + range) % range;
                    break;
                case 8:
                case 15:
                    this.state.posX = (this.state.posX + 1) % range;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A reply holds fields joined by "&&": the log counter, a type, then for types 2 to 4 a new
     * actionState and selectedIndex. Replies whose counter differs from BattleData.logCounter are
     * dropped. For example "5&&2&&12&&0" with logCounter 5 sets sentCount to 6, actionState to 12
     * and selectedIndex to 0. A field that is not a number or is missing throws, and tick's catch
     * ends the frame.
     */
    private void applyReply(String reply) {
        String[] values = TextUtil.splitString(reply, "&&");
        int val = Integer.parseInt(values[0]);
        if(val != BattleData.logCounter)
        {
            return;
        }
        this.state.settings.sentCount = Integer.parseInt(values[0]) + 1;
        // A renderer in phase 3 whose action was declined (actionState -1) advances once before
        // the reply's own values are applied.
        if(this.state.renderer.phase == 3 && this.state.renderer.actionState == -1)
        {
            this.state.renderer.update();
        }
        // Reply types other than 1 to 4 only update sentCount.
        switch(Integer.parseInt(values[1]))
        {
            case 1:
                waitAndAdvance();
                break;

            case 2:
            case 3:
            case 4:
                this.state.renderer.actionState = Integer.parseInt(values[2]);
                this.state.renderer.selectedIndex = Integer.parseInt(values[3]);
                waitAndAdvance();
                break;
        }
    }

    // waits until the pending effect has finished before advancing
    private void waitAndAdvance(){
        // updateBattle hands on a reply only once the effect has cleared, so this does not wait on
        // the counter that this same thread runs.
        while(this.state.renderer.lastKind != -1)
        {
            // Waits in 100 ms steps.
            GameRoomScreen.sleep(100);
        }
        this.state.renderer.update();
    }

    /**
     * Sends settings.outgoing on the calling thread, which inside the loop is this game thread. An
     * IOException is printed and the message dropped; the caller's waiting flag and sentCount are
     * left as they were.
     */
    public final void sendMessage()
    {
        try
        {
            NetClient.request(this.state.settings.outgoing);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
