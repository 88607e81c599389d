/*
 * Builds one test transaction per run. It pops a sender and a receiver key pair from the outer
 * test's store, and generates and stores a new account key for either one the store returns as
 * null. It then records the built transaction back in that store. When the outer flag __M1___run
 * is set, the work is reported to the outer __IM as entry, exit or error events.
 */
package org.bradetix.action.test;

import org.bradetix.mcore.crypto.KeyPairs;

class TransactionLoadTestPerImplClosure
  implements Runnable
{
  final TransactionLoadTestPerImpl outer;

  TransactionLoadTestPerImplClosure(TransactionLoadTestPerImpl outer)
  {
    this.outer = outer;
  }

  @Override
  public void run() {
    // With the flag clear, the work runs with no entry, exit or error reporting at all.
    if (!this.outer.__M1___run) {
      doRun();
      return;
    }
    try {
      this.outer.__IM.onEntry(this, "1___run", new Object[0]);
      doRun();
      this.outer.__IM.onExit(this, "1___run", null);
      return;
    } catch (Throwable e)
    {
      this.outer.__IM.onError(this, "1___run", e);
      // The failure still reaches the caller after onError has seen it.
      throw e;
    }
  }

  private void doRun()
  {
    TransactionLoadTestStore.LoadKeyPairs fromkp = this.outer.__gettransactionLoadTestStore().popKeyPair();
    TransactionLoadTestStore.LoadKeyPairs tokp = this.outer.__gettransactionLoadTestStore().popKeyPair();
    // A newly generated sender keeps nonce 0; only a reused sender takes its stored counter value,
    // read with get() and not advanced here.
    int nonce = 0;
    KeyPairs from;
    if (fromkp != null) {
      from = fromkp.kp;
      nonce = fromkp.nonce.get();
    } else {
      from = this.outer.__getcrypto().genAccountKey();
      // The new sender is stored with 1 while this transaction is built with nonce 0; the new
      // receiver below is stored with 0.
      this.outer.__gettransactionLoadTestStore().putKeyPair(from, 1, System.currentTimeMillis());
    }

    KeyPairs to;
    if (tokp != null) {
      to = tokp.kp;
    } else {
      to = this.outer.__getcrypto().genAccountKey();
      this.outer.__gettransactionLoadTestStore().putKeyPair(to, 0, System.currentTimeMillis());
    }

    this.outer.__gettransactionLoadTestStore().addTx(this.outer.addDefaultTx(from, to, nonce));
  }
}
