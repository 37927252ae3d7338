// Stand-in for Wasteland IPC's IpcException: an error with its JSON-RPC code.
package dev.wasteland.ipc;

public final class IpcException extends RuntimeException {
	private final int code;

	public IpcException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int code() {
		return code;
	}
}
