package dev.wasteland.launcherjoin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.wasteland.host.Host;
import dev.wasteland.ipc.IpcException;
import dev.wasteland.ipc.IpcRequestContext;
import dev.wasteland.ipc.IpcValue;
import dev.wasteland.ipc.WastelandIpc;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.krka.kahlua.vm.KahluaTable;

import zombie.GameWindow;
import zombie.gameStates.MainScreenState;

final class LauncherJoinTest {
	private static final String TRAVEL_ID = "3f2b8c1e-9a4d-4e6f-8b2a-1c5d7e9f0a12";
	private static final String TRAVEL_PARAM = "\"travelId\":\"" + TRAVEL_ID + "\"";

	@BeforeEach
	void boot() throws ReflectiveOperationException {
		Host.setUp();
		Host.boot();
	}

	private static IpcValue call(boolean owner, String method, String params) {
		return WastelandIpc.service().call("wl-launcher-join.client." + method, new IpcRequestContext(owner), Host.params(params));
	}

	private static String call(String method, String params) {
		return ((IpcValue.StringValue) call(true, method, params)).value();
	}

	private static String travelStatus() {
		return call("travelStatus", "{" + TRAVEL_PARAM + "}");
	}

	/** Joins with valid params, overridden by the given fields. */
	private static String join(String fields) {
		return call("join", "{\"requestId\":\"r1\",\"expiresAt\":" + (System.currentTimeMillis() + 10_000)
				+ ",\"host\":\"localhost\",\"port\":16261,\"username\":\"alice\",\"password\":\"secret\"" + fields + "}");
	}

	@Test
	void statusIsReadyAtTheMenuUntilConnecting() {
		assertEquals("ready", call("status", "{}"));
		assertEquals("submitted", join(""));
		assertEquals("unavailable", call("status", "{}"));
	}

	@Test
	void joinHandsTheServerToConnect() {
		Object[][] seen = new Object[1][];
		Host.instance("ConnectToServer").rawset("connect", (Function<Object[], Object>) args -> seen[0] = args);
		assertEquals("submitted", join(""));
		assertEquals(List.of("alice", "secret", "localhost", "16261"), List.of(seen[0][3], seen[0][4], seen[0][5], seen[0][7]));
	}

	@Test
	void linkedTravelIsAcknowledgedThenJoined() {
		Host.kick("WLP_LINKED_TRAVEL:" + TRAVEL_ID);
		assertEquals("waiting", travelStatus());
		assertInstanceOf(MainScreenState.class, GameWindow.states.current);
		assertEquals("ready", travelStatus());
		assertEquals("submitted", join("," + TRAVEL_PARAM));
	}

	@Test
	void onlyTheOwnerIsServed() {
		for (String method : List.of("status", "travelStatus", "join")) {
			assertEquals(-32072, assertThrows(IpcException.class, () -> call(false, method, "{}")).code());
		}
	}

	@Test
	void joinRefusesExpiredInvalidRepeatedAndUnacknowledgedRequests() {
		assertEquals("expired", join(",\"expiresAt\":1"));
		assertEquals("expired", join(",\"expiresAt\":" + (System.currentTimeMillis() + 31_000)));
		assertEquals("invalid", join(",\"host\":\"local host\""));
		assertEquals("invalid", join(",\"username\":\" \""));
		assertEquals("invalid", join(",\"password\":\"sec\\u0007ret\""));
		assertEquals("unavailable", join("," + TRAVEL_PARAM));
		assertEquals("submitted", join(""));
		assertEquals("duplicate", join(""));
	}

	@Test
	void anotherKickDropsTheTravelAcknowledgement() {
		Host.kick("WLP_LINKED_TRAVEL:" + TRAVEL_ID);
		assertEquals("waiting", travelStatus());
		Host.kick("Banned");
		assertEquals("unavailable", travelStatus());
		GameWindow.states.current = new MainScreenState();
		assertEquals("unavailable", travelStatus());
	}

	@Test
	void statusIsUnavailableInGameUnderAPopupOrOffTheGameThread() throws Exception {
		assertEquals("unavailable", CompletableFuture.supplyAsync(() -> call("status", "{}")).get());
		KahluaTable main = Host.instance("MainScreen");
		main.rawset("inGame", true);
		assertEquals("unavailable", call("status", "{}"));
		main.rawset("inGame", false);
		((KahluaTable) main.rawget("animPopup")).rawset("visible", true);
		assertEquals("unavailable", call("status", "{}"));
	}
}
