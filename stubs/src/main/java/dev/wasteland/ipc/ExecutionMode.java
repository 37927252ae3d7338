// Stand-in for Wasteland IPC's ExecutionMode.
package dev.wasteland.ipc;

public enum ExecutionMode {
	GAME_THREAD
}
