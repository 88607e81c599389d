/*
 * Answers an LCT command by running a task count times in parallel through the spliter, which
 * collects load-test transactions in a shared queue, then waits on a latch before replying with
 * whatever the queue holds. signTx builds and signs a transaction body, and the LPT actor reuses
 * it.
 */
package org.bradetix.action.test;

import com.google.protobuf.ByteString;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.bradetix.action.test.model.TestModel.LoadTestPrepare;
import org.bradetix.action.test.model.TestModel.RespTransactionLoadTest;
import org.bradetix.action.test.model.TestModel.TestCommand;
import org.bradetix.action.test.model.TestModel.TestModule;
import org.bradetix.action.test.model.TestModel.TransactionLoadTest;
import org.bradetix.action.testaccount.TransactionLoadTestSpliter;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.mcore.model.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Actor of the load test: signs count transactions between the stored accounts, in parallel
 * through the spliter, and answers them.
 */
@NActorProvider
public class TransactionLoadTestCreateTransaction extends SessionModules<LoadTestPrepare> {
	static final Logger log = LoggerFactory.getLogger(TransactionLoadTestCreateTransaction.class);

	/** Milliseconds of one time slot of a transaction hash's first byte. */
	long TX_TIME_SPLIT = 1000;

	@ActorRequire(name = "transactionLoadTestStore", scope = "global")
	TransactionLoadTestStore transactionLoadTestStore;

	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;

	TransactionLoadTestSpliter spliter = new TransactionLoadTestSpliter();

	TransactionLoadTestStore __gettransactionLoadTestStore() {
		return transactionLoadTestStore;
	}

	ICryptoHandler __getcrypto() {
		return crypto;
	}

	long __getTX_TIME_SPLIT() {
		return TX_TIME_SPLIT;
	}

	@Override
	public String[] getCmds() {
		return new String[] { TestCommand.LCT.name() };
	}

	@Override
	public String getModule() {
		return TestModule.TES.name();
	}

	@Override
	public void onPBPacket(FramePacket pack, LoadTestPrepare pb, CompleteHandler handler) {
		ConcurrentLinkedQueue<TransactionLoadTest> txSets = new ConcurrentLinkedQueue<>();
		// The latch expects one count-down per run. A count of 0 lets the wait pass at once, and a
		// negative count makes this constructor throw IllegalArgumentException before any work
		// starts.
		CountDownLatch cdl = new CountDownLatch(pb.getCount());
		spliter.parallRun(pb.getCount(), new TransactionLoadTestCreateTransaction$1(this, txSets, cdl));
		try {
			// Waits at most 180 seconds. On timeout the answer carries only the transactions
			// queued so far, and runs still going add to the queue after the reply has been built
			// from it.
			cdl.await(180, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and falls through, so the reply carries only the
			// transactions queued so far.
			Thread.currentThread().interrupt();
		}
		handler.onFinished(PacketHelper.toPBReturn(pack, RespTransactionLoadTest.newBuilder().addAllTxs(txSets).build()));
	}

	public Transaction.TransactionInfo addDefaultTx(KeyPairs from, int nonce, String to, long timestamp) {
		return signTx(__getcrypto(), from, nonce, to, timestamp);
	}

	/** A transaction from the sender to the address, its body signed with the sender's private key. */
	static Transaction.TransactionInfo signTx(ICryptoHandler crypto, KeyPairs from, int nonce, String to, long timestamp) {
		// The signature covers body.toByteArray(), so a verifier must serialize the same body
		// again to check it.
		Transaction.TransactionBody body = Transaction.TransactionBody.newBuilder().setAddress(from.getAddress())
				.setTo(to).setNonce(nonce).setTimestamp(timestamp).build();
		return Transaction.TransactionInfo.newBuilder().setBody(body)
				.setSignature(ByteString.copyFrom(crypto.ecSign(from.getPrikey(), body.toByteArray())))
				.build();
	}
}
