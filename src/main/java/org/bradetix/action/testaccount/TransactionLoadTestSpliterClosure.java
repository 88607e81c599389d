/*
 * Wraps a Runnable so that anything it throws is printed rather than propagated, and reports
 * entry, exit and errors to the outer object's interceptor when that object's flag is set.
 */
package org.bradetix.action.testaccount;

class TransactionLoadTestSpliterClosure implements Runnable {

    final Runnable runner;

    final TransactionLoadTestSpliter outer;

    TransactionLoadTestSpliterClosure(TransactionLoadTestSpliter outer, Runnable runner) {
        super();
        this.outer = outer;
        this.runner = runner;
    }

    @Override
    public void run() {
        // Report entry, exit and errors to the outer interceptor only when interception is enabled
        if (!outer.__M1___run) {
            doRun();
        } else {
            try {
                this.outer.__IM.onEntry(this, "1___run", new Object[] {});
                doRun();
                this.outer.__IM.onExit(this, "1___run", null);
            } catch (Throwable e) {
                // The error is reported, then rethrown unchanged, so the caller still sees the
                // failure.
                this.outer.__IM.onError(this, "1___run", e);
                throw e;
            }
        }
    }

    private void doRun() {
        try {
            runner.run();
        } catch (Throwable t) {
            // The wrapped task's failure ends here, so the thread calling run carries on.
            t.printStackTrace();
        }
    }

}
