package onight.oapi.scala.commons;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.protobuf.Message;

import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.beans.FramePacket;

/**
 * Stand-in for the onight framework's SessionModules: the base of an actor that the node hosts
 * under its module and commands, reached as /fbs/&lt;module&gt;/pb&lt;cmd&gt;.do.
 */
public abstract class SessionModules<T extends Message> {

	public abstract String[] getCmds();

	public abstract String getModule();

	/** Answers one packet through the handler; an actor that takes packets overrides it. */
	public void onPBPacket(FramePacket pack, T pb, CompleteHandler handler) {
		throw new UnsupportedOperationException(getModule() + " takes no packets");
	}

	/** Answers a GET of the actor's path; an actor that serves one overrides it. */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}
}
