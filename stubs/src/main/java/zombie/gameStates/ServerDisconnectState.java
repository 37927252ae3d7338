// Stand-in for Project Zomboid's ServerDisconnectState: the screen after a kick.
package zombie.gameStates;

public final class ServerDisconnectState {}
