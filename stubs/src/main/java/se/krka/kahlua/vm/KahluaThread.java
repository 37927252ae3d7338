// Stand-in for Kahlua's KahluaThread, the game's Lua thread.
package se.krka.kahlua.vm;

public final class KahluaThread {
	public Thread debugOwnerThread;

	/**
	 * Reads the key raw in this stub; Kahlua's tableget also follows an __index metatable.
	 */
	public Object tableget(Object table, Object key) {
		return ((KahluaTable) table).rawget(key);
	}
}
