import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside billing engine, which is not rebuilt here. It always answers unpaid:
 * gameMode stays 0 (the trial) and stop(), the purchase, buys nothing. Only a test's own code may
 * set gameMode to 1 (paid).
 */
public final class GameEngine {

    public int gameMode = 0;

    public void init(MIDlet midlet) {
    }

    public void stop() {
        System.out.println("Purchase is not available: the game stays a trial.");
    }

    public void shutdown() {
    }
}
