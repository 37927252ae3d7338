// Stand-in for Project Zomboid's GameStateMachine.
package zombie.gameStates;

public final class GameStateMachine {
	public Object current;
}
