package org.bradetix.action.test;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;

import org.bradetix.mcore.crypto.KeyPairs;
import org.bradetix.mcore.model.Transaction;

/**
 * Accounts and queued transactions that the load-test actors share; the node creates one and
 * hands it to their {@code transactionLoadTestStore} fields.
 */
public class TransactionLoadTestStore {

	@AllArgsConstructor
	public static class LoadKeyPairs {
		KeyPairs kp;
		AtomicInteger nonce;
		long time;
	}

	ConcurrentLinkedQueue<LoadKeyPairs> freeKeyPairs = new ConcurrentLinkedQueue<>();
	List<LoadKeyPairs> keyPairs = new CopyOnWriteArrayList<>();
	AtomicInteger loopIndex = new AtomicInteger(0);
	ConcurrentLinkedQueue<Transaction.TransactionInfo> txs = new ConcurrentLinkedQueue<>();

	public void putKeyPair(KeyPairs kp, int nonce, long time) {
		// The nonce is atomic, so tasks sharing one pair can advance it at the same time.
		LoadKeyPairs lkp = new LoadKeyPairs(kp, new AtomicInteger(nonce), time);
		// Each pair goes in both lists: keyPairs keeps it for the round-robin, freeKeyPairs hands
		// it out once.
		keyPairs.add(lkp);
		freeKeyPairs.add(lkp);
	}

	/** Takes a pair that no task has taken yet, or null when there is none. */
	public LoadKeyPairs popKeyPair() {
		return freeKeyPairs.poll();
	}

	/** Gives every stored pair in turn, or null when none is stored. */
	public LoadKeyPairs getLoopKeyPair() {
		if (keyPairs.isEmpty()) {
			return null;
		}
		// floorMod keeps the index non-negative after the counter overflows; for example -1 with 3
		// pairs gives index 2.
		return keyPairs.get(Math.floorMod(loopIndex.getAndIncrement(), keyPairs.size()));
	}

	public void addTx(Transaction.TransactionInfo tx) {
		txs.add(tx);
	}

	public int getTxCount() {
		return txs.size();
	}
}
