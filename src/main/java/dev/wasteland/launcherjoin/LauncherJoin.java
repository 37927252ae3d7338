/*
 * Registers an IPC interface with three owner-only methods that inspect and drive the Project
 * Zomboid main-menu Lua UI on the game thread. status reports whether the main menu can accept a
 * connection. travelStatus recognises a disconnect caused by a linked-travel kick, presses the
 * disconnect panel's return-to-menu action once, and records that travel id in acknowledgedTravel.
 * join validates a short-lived request and calls the ConnectToServer panel's connect function. The
 * consumed map and acknowledgedTravel carry state between calls, so a join that names a travelId
 * proceeds only after travelStatus has acknowledged the same id.
 */
package dev.wasteland.launcherjoin;

import dev.wasteland.api.ModuleContext;
import dev.wasteland.api.annotation.AtBoot;
import dev.wasteland.ipc.ExecutionMode;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcInterface;
import dev.wasteland.ipc.IpcRequestContext;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;

import zombie.GameWindow;
import zombie.Lua.LuaManager;
import zombie.gameStates.MainScreenState;
import zombie.gameStates.ServerDisconnectState;
import zombie.network.packets.KickedPacket;

/** Drives normal Project Zomboid client UI from validated Wasteland IPC params. */
public final class LauncherJoin {
	/**
	 * Matches the x-wasteland-timeout-ms of 5000 declared for every method in OPEN_RPC.
	 */
	private static final Duration IPC_TIMEOUT = Duration.ofSeconds(5);
	/**
	 * Once this many unexpired ids are held, join answers "unavailable" until some expire and are
	 * pruned.
	 */
	private static final int MAX_CONSUMED_IDS = 256;
	/**
	 * Maps request id to its expiresAt in epoch millis, so a replayed id is rejected until that
	 * moment passes.
	 */
	private final Map<String, Long> consumed = new HashMap<>();
	/**
	 * Set only after a successful return-to-menu press; cleared by a non-travel disconnect or by
	 * any connect attempt that reaches the Lua call.
	 */
	private UUID acknowledgedTravel;

	@AtBoot
	public static void boot(ModuleContext context) {
		// One instance is captured by all handlers, so the consumed map and acknowledgement are
		// shared across calls.
		LauncherJoin join = new LauncherJoin();
		WastelandIpc.service().register(IpcInterface.builder("wl-launcher-join.client", "1.0.0", "Wasteland Launcher Join")
				.openRpc(OPEN_RPC).method("status", ExecutionMode.GAME_THREAD, IPC_TIMEOUT, (request, params) -> {
					// The owner check runs before params are read, so a non-owner learns nothing
					// about UI state.
					requireOwner(request);
					return result(menu() != null ? "ready" : "unavailable");
				}).method("travelStatus", ExecutionMode.GAME_THREAD, IPC_TIMEOUT, (request, params) -> {
					requireOwner(request);
					return result(join.travelStatus(text((IpcValue.ObjectValue) params, "travelId")));
				}).method("join", ExecutionMode.GAME_THREAD, IPC_TIMEOUT, (request, params) -> {
					requireOwner(request);
					return result(join.connect((IpcValue.ObjectValue) params));
				}).build());
	}

	private static void requireOwner(IpcRequestContext request) {
		// The code and message match the errors entry declared for each method in OPEN_RPC.
		if (!request.owner()) throw new IpcException(-32072, "Owner launcher capability required");
	}

	private String travelStatus(String value) {
		// A malformed id makes UUID.fromString throw IllegalArgumentException before any state is
		// read.
		UUID travelId = UUID.fromString(value);
		if (GameWindow.states == null) return "unavailable";
		// Only the linked-travel disconnect carries this travel id; any other
		// disconnect clears the acknowledgement and is not advanced.
		if (GameWindow.states.current instanceof ServerDisconnectState) {
			if (!isTravelKick(travelId, GameWindow.kickReason)) {
				acknowledgedTravel = null;
				return "unavailable";
			}
			// The button was already pressed for this travel, so the caller keeps polling until
			// the menu appears.
			if (travelId.equals(acknowledgedTravel)) return "waiting";
			// Snapshots the current Lua globals; every later access rechecks that they are
			// unchanged.
			LuaSession lua = new LuaSession(LuaManager.env, LuaManager.thread, LuaManager.caller);
			if (!lua.isCurrent()) return "unavailable";
			Object panel = lua.member(lua.env().rawget("ISServerDisconnectUI"), "instance");
			Object toMenu = lua.member(panel, "onToMainMenu");
			// The panel's own reason must also match, so a stale panel left over from another kick
			// is not pressed.
			if (toMenu == null || !lua.visible(panel) || !lua.isCurrent()
					|| !isTravelKick(travelId, lua.member(panel, "reason"))) return "unavailable";
			// pcall's first element is the success flag; only a literal true counts as a
			// successful press.
			Object[] response = lua.caller().pcall(lua.thread(), toMenu, panel);
			if (response.length == 0 || !Boolean.TRUE.equals(response[0])) return "unavailable";
			// Recorded only after success, so a failed press can be retried on the next poll.
			acknowledgedTravel = travelId;
			return "waiting";
		}
		// A ready menu alone is not enough: the travel must also have been acknowledged.
		return travelId.equals(acknowledgedTravel) && menu() != null ? "ready" : "unavailable";
	}

	/** Builds the expected kick message the way the game does and compares it with the given one. */
	static boolean isTravelKick(UUID travelId, Object message) {
		// Building the expected text through KickedPacket.getMessage applies the same formatting
		// as the real kick, so equality is exact.
		KickedPacket packet = new KickedPacket();
		packet.setData(new Object[] {"UI_Policy_Kick", "WLP_LINKED_TRAVEL:" + travelId});
		return packet.getMessage().equals(message);
	}

	private String connect(IpcValue.ObjectValue args) {
		// The window is (now, now + 30000]: with now = 1000000, expiresAt 1020000 passes, while
		// 1031000 or 1000000 gives "expired".
		long now = System.currentTimeMillis();
		long expires = number(args, "expiresAt");
		if (expires <= now || expires - now > 30_000) return "expired";
		String requestId = text(args, "requestId");
		// Pruning first lets an id be reused after its expiry and keeps the size limit counting
		// live ids only.
		consumed.values().removeIf(expiry -> expiry <= now);
		if (consumed.containsKey(requestId)) return "duplicate";
		// travelId is optional; when present it must equal the acknowledged travel, and when
		// absent no acknowledgement is needed.
		if (args.values().get("travelId") instanceof IpcValue.StringValue travel &&
				!UUID.fromString(travel.value()).equals(acknowledgedTravel)) {
			return "unavailable";
		}
		Menu menu = menu();
		if (menu == null || consumed.size() >= MAX_CONSUMED_IDS) return "unavailable";
		String host = text(args, "host");
		String username = text(args, "username");
		String password = text(args, "password");
		// Host may contain no whitespace or control characters; username must be non-blank;
		// username and password may contain spaces but no control characters.
		if (host.chars().anyMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c)) || username.isBlank()
				|| username.chars().anyMatch(Character::isISOControl) || password.chars().anyMatch(Character::isISOControl)) {
			return "invalid";
		}
		try {
			LuaSession lua = menu.lua();
			if (!lua.isCurrent()) return "unavailable";
			// Re-read the method right before calling it.
			Object method = lua.member(menu.connectToServer(), "connect");
			if (method == null || !lua.isCurrent()) return "unavailable";
			// The id is consumed and the acknowledgement cleared before calling, so even a failed
			// or throwing connect cannot be replayed.
			consumed.put(requestId, expires);
			acknowledgedTravel = null;
			Object[] result = lua.caller().pcall(lua.thread(), method,
					new Object[] {menu.connectToServer(), menu.previousScreen(), "", username, password, host, "",
					Long.toString(number(args, "port")), "", false, true, 1d});
			return result.length > 0 && Boolean.TRUE.equals(result[0]) ? "submitted" : "failed";
		} catch (RuntimeException ignored) {
			return "failed";
		}
	}

	private static Menu menu() {
		// Only the main screen state can host a join; any other state yields null.
		if (GameWindow.states == null || !(GameWindow.states.current instanceof MainScreenState)) return null;
		LuaSession lua = new LuaSession(LuaManager.env, LuaManager.thread, LuaManager.caller);
		if (!lua.isCurrent()) return null;
		Object main = lua.member(lua.env().rawget("MainScreen"), "instance");
		// An active game session on the main screen blocks joining.
		if (Boolean.TRUE.equals(lua.member(main, "inGame"))) return null;
		Object bottom = lua.member(main, "bottomPanel");
		Object connectToServer = lua.member(lua.env().rawget("ConnectToServer"), "instance");
		// Requires the bottom panel visible, the ConnectToServer panel hidden, no popup or terms
		// dialog showing, and a connect function present.
		if (bottom == null || connectToServer == null || !lua.visible(bottom) || lua.visible(connectToServer)
				|| lua.visible(lua.member(main, "animPopup"))
				|| lua.visible(lua.member(main, "termsOfServiceDialog"))
				|| lua.member(connectToServer, "connect") == null || !lua.isCurrent()) return null;
		// The bottom panel is later passed to connect as the screen to return to.
		return new Menu(lua, bottom, connectToServer);
	}

	private static String text(IpcValue.ObjectValue args, String key) {
		return ((IpcValue.StringValue) args.require(key)).value();
	}

	private static long number(IpcValue.ObjectValue args, String key) {
		// longValueExact throws ArithmeticException for a fractional value or one beyond the long
		// range.
		return ((IpcValue.NumberValue) args.require(key)).value().longValueExact();
	}

	private static CompletableFuture<IpcValue> result(String value) {
		return CompletableFuture.completedFuture(IpcValue.string(value));
	}

	/**
	 * Holds the session and the two panels that menu() validated for one join.
	 */
	private record Menu(LuaSession lua, Object previousScreen, Object connectToServer) {}

	record LuaSession(KahluaTable env, KahluaThread thread, LuaCaller caller) {
		boolean isCurrent() {
			// Requires the snapshot to still be LuaManager's current env, thread and caller, and
			// the calling thread to own the Lua thread, so references from a replaced Lua state
			// are never used.
			return env != null && thread != null && caller != null && env == LuaManager.env
					&& thread == LuaManager.thread && caller == LuaManager.caller
					&& thread.debugOwnerThread == Thread.currentThread();
		}

		Object member(Object table, String key) {
			// Returns null for non-tables or a stale session, which lets callers chain lookups
			// without separate null checks.
			return table instanceof KahluaTable && isCurrent() ? thread.tableget(table, key) : null;
		}

		boolean visible(Object panel) {
			Object method = member(panel, "isReallyVisible");
			if (method == null || !isCurrent()) return false;
			Object[] result = caller.pcall(thread, method, panel);
			// Element 0 is pcall's success flag and element 1 is isReallyVisible's return; both
			// must be true.
			return result.length > 1 && Boolean.TRUE.equals(result[0]) && Boolean.TRUE.equals(result[1]);
		}
	}

	/**
	 * Declares the contract: result enums, parameter limits and lowercase-UUID patterns that the
	 * Java checks above complement.
	 */
	private static final String OPEN_RPC = """
		{
		  "openrpc": "1.2.6",
		  "info": { "title": "Wasteland Launcher Join", "version": "1.0.0" },
		  "methods": [
		    {
		      "name": "wl-launcher-join.client.status",
		      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
		      "params": [],
		      "result": { "name": "status", "schema": { "enum": ["ready", "unavailable"] } },
		      "errors": [{ "code": -32072, "message": "Owner launcher capability required", "data": { "schema": { "type": "null" } } }]
		    },
		    {
		      "name": "wl-launcher-join.client.travelStatus",
		      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
		      "params": [
		        { "name": "travelId", "required": true, "schema": { "type": "string", "pattern": "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$" } }
		      ],
		      "result": { "name": "status", "schema": { "enum": ["ready", "waiting", "unavailable"] } },
		      "errors": [{ "code": -32072, "message": "Owner launcher capability required", "data": { "schema": { "type": "null" } } }]
		    },
		    {
		      "name": "wl-launcher-join.client.join",
		      "x-wasteland-kind": "method", "x-wasteland-execution": "GAME_THREAD", "x-wasteland-timeout-ms": 5000,
		      "params": [
		        { "name": "requestId", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 64 } },
		        { "name": "travelId", "required": false, "schema": { "type": "string", "pattern": "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$" } },
		        { "name": "expiresAt", "required": true, "schema": { "type": "integer", "minimum": 0, "maximum": 9007199254740991 } },
		        { "name": "host", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 253 } },
		        { "name": "port", "required": true, "schema": { "type": "integer", "minimum": 1, "maximum": 65535 } },
		        { "name": "username", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 128 } },
		        { "name": "password", "required": true, "schema": { "type": "string", "minLength": 1, "maxLength": 256 } }
		      ],
		      "result": { "name": "status", "schema": { "enum": ["submitted", "duplicate", "unavailable", "expired", "invalid", "failed"] } },
		      "errors": [{ "code": -32072, "message": "Owner launcher capability required", "data": { "schema": { "type": "null" } } }]
		    }
		  ]
		}
		""";
}
