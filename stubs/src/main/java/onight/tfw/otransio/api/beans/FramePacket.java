package onight.tfw.otransio.api.beans;

import com.google.protobuf.Message;

import lombok.AllArgsConstructor;
import lombok.Data;

/** Stand-in for the onight framework's packet: the module and command it is for, and its message. */
@Data
@AllArgsConstructor
public class FramePacket {
	String module;
	String cmd;
	Message body;
}
