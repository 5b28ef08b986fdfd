// Stand-in for the LayaAir engine's runtime proxy interface (outside code, not served by any registry):
// the host app implements it; the engine hands the game's calls to it.
package layaair.game.IMarket;

public interface IPluginRuntimeProxy {

	void Init();

	/** The game asks for the player's login. */
	void Login();

	boolean getHasCallLogin();
}
