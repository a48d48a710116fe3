/*
 * Holds a route string together with an index that starts at -1 and a count that starts at zero.
 */
package unnamed;

public final class Key {

	public String key;

	public int index = -1;

	public int count = 0;

	public Key(final String route) {
		key = route;
	}

}
