// Stand-in for Project Zomboid's MainScreenState: the main menu.
package zombie.gameStates;

public final class MainScreenState {}
