import javax.microedition.midlet.MIDlet;

/**
 * This class implements the main application midlet
 *
 */
public final class GloftAMGA extends MIDlet {

    
    /**
     * Creates the midlet and the game instance
     */
    public GloftAMGA() {
        // Set before h is constructed, so app is already non-null while that constructor runs.
        app = this;
        game = new h();
    }

    /**
     * Executed when the game is started
     */
    public final void startApp() {
        game.b();
    }

    /**
     * Executed when the game is paused
     */
    public final void pauseApp() {
        game.c();
    }

    /**
     * Executed when the game is shutdown
     */
    public final void destroyApp(boolean unconditional) {
        game.d();
        // Reports the destroyed state to the application manager, so it must follow game.d().
        notifyDestroyed();
    }
	
    static h game;
	static GloftAMGA app;
}
