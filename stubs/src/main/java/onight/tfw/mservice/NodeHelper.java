package onight.tfw.mservice;

/** Stand-in for the onight framework's node helper. */
public class NodeHelper {

	/** The node's outer port: the setting node.port, 5100 by default. */
	public static int getCurrNodeListenOutPort() {
		return Integer.getInteger("node.port", 5100);
	}
}
