package unnamed;

public class App extends Renderer {
	public static App getInstance() { return null; }
}
