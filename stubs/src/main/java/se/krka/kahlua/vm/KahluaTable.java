// Stand-in for Kahlua's KahluaTable, a Lua table.
package se.krka.kahlua.vm;

import java.util.HashMap;
import java.util.Map;

public final class KahluaTable {
	private final Map<Object, Object> entries = new HashMap<>();

	public Object rawget(Object key) {
		return entries.get(key);
	}

	public void rawset(Object key, Object value) {
		entries.put(key, value);
	}
}
