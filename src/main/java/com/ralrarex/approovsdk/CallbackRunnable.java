/*
 * Wraps one token fetch callback with its result, so that FetchCoordinator can run it on its
 * callback thread pool, from deliverResult or from the failure path of submitFetch.
 */
package com.ralrarex.approovsdk;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

class CallbackRunnable implements Runnable {
    final FetchCoordinator coordinator;
    final Approov.TokenFetchCallback callback;
    final Approov.TokenFetchResult result;

    CallbackRunnable(FetchCoordinator coordinator, Approov.TokenFetchCallback callback, Approov.TokenFetchResult result) {
        this.coordinator = coordinator;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        // A throwing callback is caught here and sent to both the diagnostic reporter and the
        // platform listener, with its stack trace, instead of staying hidden in the executor's
        // Future.
        try {
            callback.approovCallback(result);
        }
        catch (Exception e) {
            coordinator.logger.reportWithDetail(DiagnosticEvent.DLE_CALLBACK_HANDLER_EXCEPTION, e.toString());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.printStackTrace(new PrintStream(baos));
            String exceptionAsString = baos.toString();
            coordinator.listener.logError("Approov.TokenFetchCallback exception: " + e.toString() + " " + exceptionAsString);
        }
    }
}
