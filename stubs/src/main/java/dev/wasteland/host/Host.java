// The start: a stand-in for the module's host, Project Zomboid with the Wasteland loader and IPC.
package dev.wasteland.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcRequestContext;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Function;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

import zombie.GameWindow;
import zombie.Lua.LuaManager;
import zombie.gameStates.GameStateMachine;
import zombie.gameStates.MainScreenState;
import zombie.gameStates.ServerDisconnectState;
import zombie.network.packets.KickedPacket;

/** Boots the module at the main menu and runs the launcher's requests and kicks read from standard input. */
public final class Host {
	public static void main(String[] args) throws Exception {
		IpcRequestContext request = new IpcRequestContext(!List.of(args).contains("--guest"));
		setUp();
		boot();
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) System.out.println(run(in.nextLine().strip(), request));
	}

	/** Puts the game at its main menu, on this thread, with the Lua UI that the module drives. */
	public static void setUp() {
		LuaManager.env = new KahluaTable();
		LuaManager.thread = new KahluaThread();
		LuaManager.thread.debugOwnerThread = Thread.currentThread();
		LuaManager.caller = new LuaCaller();
		GameWindow.states = new GameStateMachine();
		GameWindow.states.current = new MainScreenState();
		KahluaTable main = instance("MainScreen", new KahluaTable());
		main.rawset("inGame", false);
		main.rawset("bottomPanel", panel(true));
		main.rawset("animPopup", panel(false));
		main.rawset("termsOfServiceDialog", panel(false));
		instance("ConnectToServer", panel(false)).rawset("connect", function(a -> {
			System.out.println("connect " + a[5] + ":" + a[7] + " as " + a[3]);
			((KahluaTable) a[0]).rawset("visible", true);
			return null;
		}));
		instance("ISServerDisconnectUI", panel(false)).rawset("onToMainMenu", function(a -> {
			((KahluaTable) a[0]).rawset("visible", false);
			GameWindow.states.current = new MainScreenState();
			return null;
		}));
	}

	/** Calls each boot method of the module, as the Wasteland loader does. */
	public static void boot() throws ReflectiveOperationException {
		for (Method method : Class.forName("dev.wasteland.launcherjoin.LauncherJoin").getMethods()) {
			if (method.isAnnotationPresent(AtBoot.class)) method.invoke(null, new ModuleContext());
		}
	}

	/** The server drops the player: the game shows the kick message on its disconnect screen. */
	public static String kick(String reason) {
		KickedPacket packet = new KickedPacket();
		packet.setData("UI_Policy_Kick", reason);
		GameWindow.kickReason = packet.getMessage();
		KahluaTable disconnect = instance("ISServerDisconnectUI");
		disconnect.rawset("reason", GameWindow.kickReason);
		disconnect.rawset("visible", true);
		instance("ConnectToServer").rawset("visible", false);
		GameWindow.states.current = new ServerDisconnectState();
		return "kicked: " + GameWindow.kickReason;
	}

	/** Turns a JSON object into the params that the IPC service hands to a method. */
	public static IpcValue params(String json) {
		return value(JsonParser.parseString(json));
	}

	public static KahluaTable instance(String type) {
		return (KahluaTable) ((KahluaTable) LuaManager.env.rawget(type)).rawget("instance");
	}

	private static String run(String line, IpcRequestContext request) {
		String[] words = line.split(" ", 2);
		String rest = words.length > 1 ? words[1] : "{}";
		if (words[0].equals("kick")) return kick(rest);
		try {
			IpcValue result = WastelandIpc.service().call(words[0], request, params(rest));
			return result instanceof IpcValue.StringValue text ? text.value() : String.valueOf(result);
		} catch (RuntimeException e) {
			IpcException error = e instanceof IpcException ipc ? ipc : new IpcException(-32603, e.toString());
			return "error " + error.code() + ": " + error.getMessage();
		}
	}

	private static IpcValue value(JsonElement json) {
		if (json.isJsonObject()) {
			Map<String, IpcValue> values = new HashMap<>();
			json.getAsJsonObject().entrySet().forEach(entry -> values.put(entry.getKey(), value(entry.getValue())));
			return new IpcValue.ObjectValue(values);
		}
		return json.getAsJsonPrimitive().isString() ? IpcValue.string(json.getAsString()) : new IpcValue.NumberValue(json.getAsBigDecimal());
	}

	private static KahluaTable instance(String type, KahluaTable instance) {
		KahluaTable table = new KahluaTable();
		table.rawset("instance", instance);
		LuaManager.env.rawset(type, table);
		return instance;
	}

	private static KahluaTable panel(boolean visible) {
		KahluaTable panel = new KahluaTable();
		panel.rawset("visible", visible);
		panel.rawset("isReallyVisible", function(a -> ((KahluaTable) a[0]).rawget("visible")));
		return panel;
	}

	private static Function<Object[], Object> function(Function<Object[], Object> body) {
		return body;
	}
}
