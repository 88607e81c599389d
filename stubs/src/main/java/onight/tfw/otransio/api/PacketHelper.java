package onight.tfw.otransio.api;

import com.google.protobuf.Message;

import onight.tfw.otransio.api.beans.FramePacket;

/** Stand-in for the onight framework's packet helper. */
public class PacketHelper {

	/** The answer to a packet: same module and command, carrying the reply message. */
	public static FramePacket toPBReturn(FramePacket pack, Message ret) {
		return new FramePacket(pack.getModule(), pack.getCmd(), ret);
	}
}
