// Stand-in for Project Zomboid's KickedPacket: a kick and the message that the game shows.
package zombie.network.packets;

public final class KickedPacket {
	private Object description;
	private Object reason;

	public void setData(Object... data) {
		description = data[0];
		reason = data[1];
	}

	public String getMessage() {
		return description + ": " + reason;
	}
}
