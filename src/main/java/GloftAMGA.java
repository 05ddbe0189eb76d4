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
        // Set before the game is constructed, so instance is already non-null while that constructor runs.
        instance = this;
        game = new GameEngine();
    }

    /**
     * Executed when the game is started
     */
    public final void startApp() {
        game.resume();
    }

    /**
     * Executed when the game is paused
     */
    public final void pauseApp() {
        game.suspend();
    }

    /**
     * Executed when the game is shutdown
     */
    public final void destroyApp(boolean unconditional) {
        game.shutdown();
        // Hands the link chosen in the promotion to the phone, which opens it once the game has ended.
        try { if (PromoMenu.launchUrl != null) platformRequest(PromoMenu.launchUrl); } catch (Exception e) { }
        // Reports the destroyed state to the application manager, so it must follow game.shutdown().
        notifyDestroyed();
    }
	
    static GameEngine game;
	static GloftAMGA instance;
}
