package onight.tfw.outils.bean;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

/** Stand-in for the onight framework's JSON to protobuf helper; hands on to protobuf-java-util. */
public class JsonPBUtil {

	public static void json2PB(String json, Message.Builder builder) throws InvalidProtocolBufferException {
		JsonFormat.parser().ignoringUnknownFields().merge(json, builder);
	}
}
