// Stand-in for the Wasteland IPC service.
package dev.wasteland.ipc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public final class WastelandIpc {
	private static final WastelandIpc SERVICE = new WastelandIpc();
	private final Map<String, IpcInterface.Method> methods = new HashMap<>();

	public static WastelandIpc service() {
		return SERVICE;
	}

	public void register(IpcInterface ipc) {
		ipc.methods().forEach((name, method) -> methods.put(ipc.name() + "." + name, method));
	}

	/** Runs a method by its full name; the host calls it on the game thread. */
	public IpcValue call(String name, IpcRequestContext request, IpcValue params) {
		IpcInterface.Method method = methods.get(name);
		if (method == null) throw new IpcException(-32601, "Method not found: " + name);
		CompletableFuture<IpcValue> result = method.handler().apply(request, params);
		try {
			return result.get(method.timeout().toMillis(), TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new IpcException(-32603, e.toString());
		}
	}
}
