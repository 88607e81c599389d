package onight.tfw.async;

import onight.tfw.otransio.api.beans.FramePacket;

/** Stand-in for the onight framework's callback that takes an actor's answer. */
public interface CompleteHandler {
	void onFinished(FramePacket packet);
}
