// Stand-in for Project Zomboid's GameWindow.
package zombie;

import zombie.gameStates.GameStateMachine;

public final class GameWindow {
	public static GameStateMachine states;
	public static String kickReason;
}
