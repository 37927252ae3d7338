// Stand-in for Kahlua's LuaCaller; a Lua function here is a Java function of its arguments.
package se.krka.kahlua.integration;

import java.util.function.Function;

import se.krka.kahlua.vm.KahluaThread;

public final class LuaCaller {
	/** Calls a function as Lua's pcall does: {true, result} or {false, error}. */
	@SuppressWarnings("unchecked")
	public Object[] pcall(KahluaThread thread, Object function, Object... args) {
		try {
			return new Object[] {true, ((Function<Object[], Object>) function).apply(args)};
		} catch (RuntimeException e) {
			return new Object[] {false, e.toString()};
		}
	}
}
