// Stand-in for Project Zomboid's KickedPacket: a kick and the message that the game shows.
package zombie.network.packets;

public final class KickedPacket {
	private Object[] data;

	/** Takes the kick's description and reason. */
	public void setData(Object... data) {
		this.data = data;
	}

	public String getMessage() {
		return data[0] + ": " + data[1];
	}
}
