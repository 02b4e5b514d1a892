/*
 * Sets the game up once, on the first startApp. It builds the room screen, the canvas and the loop
 * thread, links them to one another, starts the thread and shows the canvas, then starts the
 * engine. Static fields let quit and showScreen reach the running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    public static GameEngine engine;
	public GameLoop gameThread;
	public static GameMidlet instance;
	public GameScreen canvas;
	public static boolean needsInit = true;
    public static boolean paused = false;
    public GameRoomScreen controller;

    public GameMidlet() {
    	engine = new GameEngine();
    	if (engine == null)
    		System.out.println("pasc == null");
		instance = this;
    }

    public void startApp() {
        // Resuming calls startApp again. This static flag keeps the objects from being built
        // twice, and paused only shows the canvas again.
        if (needsInit) {
            controller = new GameRoomScreen();
            controller.loadResources();
            GameCanvas.setImageNames(new String[] { "data://res.dat" });
        	canvas = new GameScreen(this, false, false);
			gameThread = new GameLoop();
			controller.storage = canvas;
			controller.loop = gameThread;
			gameThread.state = controller;
			canvas.game = controller;
			canvas.enterState(21);
            needsInit = false;
            gameThread.start();
            showScreen(canvas);
            engine.init(this);
        }
        if(paused) {
            showScreen(canvas);
            paused = false;
        }
    }
    
    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public static void quit() {
    	// Needs the constructor to have set instance and engine first.
    	GameCanvas.stop();
    	engine.shutdown();
    	instance.notifyDestroyed();
    }

    public static void showScreen(Displayable screen) {
    	Display.getDisplay(instance).setCurrent(screen);
    }

}
