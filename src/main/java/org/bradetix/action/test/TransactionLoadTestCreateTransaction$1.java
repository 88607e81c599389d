/*
 * Builds one load-test transaction between two key pairs taken from the shared store and adds it
 * to a concurrent queue, as a task that many threads may run at once. The sender's nonce is
 * advanced atomically. The SHA-256 hash of the body is prefixed with a time-slot byte to form the
 * transaction hash. The latch is counted down however the run ends.
 */
package org.bradetix.action.test;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import org.bradetix.action.test.model.TestModel;
import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.mcore.model.Transaction;

class TransactionLoadTestCreateTransaction$1 implements Runnable {
	final ConcurrentLinkedQueue txSets;
	final CountDownLatch cdl;
	final TransactionLoadTestCreateTransaction owner;

	TransactionLoadTestCreateTransaction$1(TransactionLoadTestCreateTransaction owner, ConcurrentLinkedQueue txSets,
			CountDownLatch cdl) {
		this.owner = owner;
		this.txSets = txSets;
		this.cdl = cdl;
	}

	@Override
	public void run() {
		try {
			TestModel.TransactionLoadTest.Builder tx = TestModel.TransactionLoadTest.newBuilder();
			TransactionLoadTestStore.LoadKeyPairs fromLKp = owner.__gettransactionLoadTestStore().getLoopKeyPair();
			KeyPairs fromKp = fromLKp.kp;
			KeyPairs toKp = owner.__gettransactionLoadTestStore().getLoopKeyPair().kp;
			// incrementAndGet gives each concurrent transaction from the same sender a distinct,
			// increasing nonce.
			int nonce = fromLKp.nonce.incrementAndGet();
			Transaction.TransactionInfo mtx = owner.addDefaultTx(fromKp, nonce, toKp.getAddress(),
					System.currentTimeMillis());
			byte[] originhash = owner.__getcrypto().sha256(mtx.getBody().toByteArray());
			// first byte encodes the time slot of the transaction timestamp
			byte[] asignhash = new byte[originhash.length+1];
			// For a timestamp of 5,000,000 and a split of 1,000: 5,000,000 / 1,000 = 5,000, then /
			// 16 = 312, then % 256 = 56, so the prefix byte is 56.
			asignhash[0] = (byte)(
					mtx.getBody().getTimestamp() / owner.__getTX_TIME_SPLIT() / 16 %256
					);
			System.arraycopy(originhash, 0, asignhash, 1, originhash.length);
			// Because of the prefix, the hex hash is one byte (two hex characters) longer than the
			// raw SHA-256 digest.
			tx.setTxhash(owner.__getcrypto().bytesToHexStr(asignhash));
			tx.setTxsentcodes(owner.__getcrypto().bytesToHexStr(mtx.toByteArray()));
			tx.setFromnonce(nonce);
			tx.setFrom(fromKp.getAddress()).setTo(toKp.getAddress());
			txSets.add(tx.build());
		} catch (Exception e) {
			TransactionLoadTestCreateTransaction.log.error("create txerror:", e);
		} finally {
			// Placed in finally so the waiting thread is released even after a logged failure;
			// that transaction is then simply missing from txSets.
			cdl.countDown();
		}
	}
}
