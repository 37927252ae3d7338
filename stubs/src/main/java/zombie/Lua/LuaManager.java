// Stand-in for Project Zomboid's LuaManager: the game's Lua environment.
package zombie.Lua;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

public final class LuaManager {
	public static KahluaTable env;
	public static KahluaThread thread;
	public static LuaCaller caller;
}
