/*
 * Generates a batch of fresh account key pairs in parallel for a load test and returns them in one
 * response. onPBPacket queues the same task on a shared ForkJoinPool once per requested account.
 * Each run builds one zero-balance account entry and appends it to a response builder guarded by
 * that builder's own monitor. A CountDownLatch lets the calling thread wait up to 180 seconds
 * before it builds and sends the reply.
 */
package org.bradetix.action.test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.action.test.model.TestModel.LoadTestPrepare;
import org.bradetix.action.test.model.TestModel.ReqTransactionAccount;
import org.bradetix.action.test.model.TestModel.RespTSTCreateAccount;
import org.bradetix.action.test.model.TestModel.TestCommand;
import org.bradetix.action.test.model.TestModel.TestModule;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.KeyPairs;

@NActorProvider
@Slf4j
@Data
public class TransactionLoadTestCreateAccount extends SessionModules<LoadTestPrepare> {

	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;

	ForkJoinPool pool;

	@Override
	public String[] getCmds() {
		return new String[] { TestCommand.LCA.name() };
	}

	@Override
	public String getModule() {
		return TestModule.TES.name();
	}

	@Override
	public void onPBPacket(final FramePacket pack, final LoadTestPrepare pb, final CompleteHandler handler) {
		final RespTSTCreateAccount.Builder oRespTSTCreateAccount = RespTSTCreateAccount.newBuilder();
		// The latch holds one count per requested account. A count of zero makes await return at
		// once with an empty account list, and a negative count makes the CountDownLatch
		// constructor throw.
		final CountDownLatch cdl = new CountDownLatch(pb.getCount());

		parallRun(pb.getCount(), new Runnable() {
			@Override
			public void run() {
				try {
					KeyPairs kp = crypto.genAccountKey();
					ReqTransactionAccount.Builder act = ReqTransactionAccount.newBuilder();
					act.setAddress(kp.getAddress());
					act.setAmount("0");
					act.setErc20Amount("0");
					act.setPrikey(kp.getPrikey());
					act.setPubkey(kp.getPubkey());
					// Many pool threads append to the same builder, so each addition and the final
					// build take this same lock.
					synchronized (oRespTSTCreateAccount) {
						oRespTSTCreateAccount.addAccounts(act);
					}
				} finally {
					// Counted down even when key generation throws, so a failed task does not hold
					// the waiter for the full timeout.
					cdl.countDown();
				}
			}
		});
		try {
			// If the wait times out, the reply still goes out and holds only the accounts added so
			// far.
			cdl.await(180, TimeUnit.SECONDS);
		} catch (InterruptedException e) {

		}
		synchronized (oRespTSTCreateAccount) {
			handler.onFinished(PacketHelper.toPBReturn(pack, oRespTSTCreateAccount.build()));
		}
	}

	public void parallRun(int size, Runnable runer) {
		for (int i = 0; i < size; i++) {
			// The one Runnable instance is queued size times. It has no per-run fields, so each
			// execution builds its own account.
			pool.execute(runer);
		}
	}

	public TransactionLoadTestCreateAccount() {
		// Sized at twice the core count, for example 8 worker threads on a 4-core machine. The
		// pool lives as long as this instance and serves every request.
		this.pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 2);
	}
}
