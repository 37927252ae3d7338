// Stand-in for Wasteland IPC's IpcInterface: named methods with their OpenRPC document; it builds in place.
package dev.wasteland.ipc;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

public record IpcInterface(String name, String version, String title, String openRpc, Map<String, Method> methods) {
	public static IpcInterface builder(String name, String version, String title) {
		return new IpcInterface(name, version, title, null, new HashMap<>());
	}

	public IpcInterface openRpc(String document) {
		return new IpcInterface(name, version, title, document, methods);
	}

	public IpcInterface method(String name, ExecutionMode mode, Duration timeout,
			BiFunction<IpcRequestContext, IpcValue, CompletableFuture<IpcValue>> handler) {
		methods.put(name, new Method(mode, timeout, handler));
		return this;
	}

	public IpcInterface build() {
		return this;
	}

	public record Method(ExecutionMode mode, Duration timeout, BiFunction<IpcRequestContext, IpcValue, CompletableFuture<IpcValue>> handler) {}
}
