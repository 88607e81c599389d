/*
 * Accepts a pushed block of a file part and hands the write to a shared thread pool. The handler
 * is answered with return code 1 at once, without waiting for the write, so that code does not
 * tell the caller whether the write succeeded.
 */
package org.bradetix.action.evfs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Data;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.action.evfs.model.Filestore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the blocks of a part that a client pushes and has its executor write each one into the
 * part's file.
 */
@NActorProvider
@Data
public class Stage2_ContentPush extends SessionModules<Filestore.ReqPushContent> {
	static final Logger log = LoggerFactory.getLogger(Stage2_ContentPush.class);

	/**
	 * One pool serves every PUT packet; with twice as many threads as cores, any further blocks
	 * wait in the pool's queue.
	 */
	ExecutorService exec = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

	@Override
	public String[] getCmds() {
		return new String[] { "PUT" };
	}

	@Override
	public String getModule() {
		return Filestore.FileStoreModule.FSS.name();
	}

	@Override
	public void onPBPacket(FramePacket pack, Filestore.ReqPushContent pb, CompleteHandler handler) {
		// The contents are copied to an array here, on the packet thread, so the queued task holds
		// its own bytes.
		exec.execute(new Stage2_ContentPush$1(this, pb.getCurPart().getSegmentUuid(), pb, pb.getContents().toByteArray()));
		handler.onFinished(PacketHelper.toPBReturn(pack, Filestore.RespFilePut.newBuilder().setRetCode(1).build()));
	}
}
