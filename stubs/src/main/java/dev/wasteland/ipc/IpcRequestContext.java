// Stand-in for Wasteland IPC's IpcRequestContext: who calls.
package dev.wasteland.ipc;

public record IpcRequestContext(boolean owner) {}
