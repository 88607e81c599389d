/*
 * Runs a wrapped Runnable and prints then discards any Throwable it throws, so a failing task
 * never reaches the caller. When the outer flag __M2___run is set, the call is reported to the
 * outer __IM.
 */
package org.bradetix.action.test;

class TransactionLoadTestPerImplClosure2
  implements Runnable
{
  final Runnable runer;
  final TransactionLoadTestPerImpl outer;

  TransactionLoadTestPerImplClosure2(TransactionLoadTestPerImpl outer, Runnable runnable)
  {
    this.outer = outer;
    this.runer = runnable;
  }

  @Override
  public void run() {
    if (!this.outer.__M2___run) {
      doRun();
      return;
    }
    try {
      this.outer.__IM.onEntry(this, "2___run", new Object[0]);
      doRun();
      this.outer.__IM.onExit(this, "2___run", null);
      return;
    } catch (Throwable e)
    {
      // The wrapped task's failures are caught inside doRun, so only failures from onEntry or
      // onExit reach here.
      this.outer.__IM.onError(this, "2___run", e);
      throw e;
    }
  }

  private void doRun()
  {
    try {
      this.runer.run();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
