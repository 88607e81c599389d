/*
 * Answers an LPT command by submitting count tasks to its own fork-join pool and blocking until
 * every one finishes. It then replies with the number of transactions in the shared store. Each
 * task is one closure wrapped in a second, and both get this actor. addDefaultTx signs a
 * transaction stamped with the current time through the LCT actor's signTx.
 */
package org.bradetix.action.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

import onight.oapi.scala.commons.SessionModules;
import onight.osgi.annotation.NActorProvider;
import onight.tfw.async.CompleteHandler;
import onight.tfw.ntrans.api.annotation.ActorRequire;
import onight.tfw.otransio.api.PacketHelper;
import onight.tfw.otransio.api.beans.FramePacket;

import org.apache.felix.ipojo.InstanceManager;
import org.bradetix.action.test.model.TestModel.LoadTestPrepare;
import org.bradetix.action.test.model.TestModel.RespLoadTestPerf;
import org.bradetix.action.test.model.TestModel.TestCommand;
import org.bradetix.action.test.model.TestModel.TestModule;
import org.bradetix.mcore.api.ICryptoHandler;
import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.mcore.model.Transaction;

/**
 * Actor of the load test: runs count tasks that each queue one transaction between stored
 * accounts, and answers how many transactions the store holds. Without an iPOJO manager
 * {@code __IM} stays null and the intercept flags false.
 */
@NActorProvider
public class TransactionLoadTestPerImpl extends SessionModules<LoadTestPrepare> {
	InstanceManager __IM;
	boolean __M1___run;
	boolean __M2___run;

	@ActorRequire(name = "transactionLoadTestStore", scope = "global")
	TransactionLoadTestStore transactionLoadTestStore;

	@ActorRequire(name = "bc_crypto", scope = "global")
	ICryptoHandler crypto;

	/**
	 * This pool is separate from the spliter's and also sized at twice the cores.
	 */
	ForkJoinPool pool = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 2);

	TransactionLoadTestStore __gettransactionLoadTestStore() {
		return transactionLoadTestStore;
	}

	ICryptoHandler __getcrypto() {
		return crypto;
	}

	@Override
	public String[] getCmds() {
		return new String[] { TestCommand.LPT.name() };
	}

	@Override
	public String getModule() {
		return TestModule.TES.name();
	}

	@Override
	public void onPBPacket(FramePacket pack, LoadTestPrepare pb, CompleteHandler handler) {
		List<ForkJoinTask<?>> tasks = new ArrayList<>();
		for (int i = 0; i < pb.getCount(); i++) {
			tasks.add(pool.submit(new TransactionLoadTestPerImplClosure2(this, new TransactionLoadTestPerImplClosure(this))));
		}
		// join rethrows an unchecked exception thrown by a task, so one failing task stops the
		// reply. Tasks are joined in submission order.
		for (ForkJoinTask<?> task : tasks) {
			task.join();
		}
		// The count is the store's total, not this call's alone. The store only ever adds
		// transactions, so transactions from earlier calls are counted too.
		handler.onFinished(PacketHelper.toPBReturn(pack,
				RespLoadTestPerf.newBuilder().setTxCount(__gettransactionLoadTestStore().getTxCount()).build()));
	}

	public Transaction.TransactionInfo addDefaultTx(KeyPairs from, KeyPairs to, int nonce) {
		return TransactionLoadTestCreateTransaction.signTx(__getcrypto(), from, nonce, to.getAddress(), System.currentTimeMillis());
	}
}
