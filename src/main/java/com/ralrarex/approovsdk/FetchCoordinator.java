package com.ralrarex.approovsdk;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

//---------------------------------------------------------------------------------------------------------------------
// FetchCoordinator class - coordinates fetch tasks and return the response
//---------------------------------------------------------------------------------------------------------------------
class FetchCoordinator {

    /**
     * Used only as the enclosing instance for the inner TokenFetchResult class.
     */
    private Approov approov;
    ErrorReporter logger;
    PlatformBridge listener;
    private ApproovConfigManager config;
    private ApproovConfig approovConfig;
    private ApproovPlatform platform;

    // this is the time slept after a fetch has timed out
    private int retryDelayMs = 500;
    // fixed size thread pool used for the callbacks
    private ExecutorService callbackExecutor;
    /**
     * With five threads, up to five callbacks run at once and may finish in a different order from
     * their submission.
     */
    private int callbackPoolSize = 5;
    // single threaded queue of tasks to perform the fetches used for serialization
    private ThreadPoolExecutor fetchQueueExecutor;
    // executor service for the fetches
    private ExecutorService fetchExecutor;

    /**
     * One worker with an unbounded queue runs fetches one at a time in submission order;
     * AbortPolicy rejects a task only after the executor has been shut down.
     */
    FetchCoordinator(ErrorReporter logger, ApproovConfigManager config, PlatformBridge listener) {
        this.approov = new Approov();
        this.logger = logger;
        this.config = config;
        this.listener = listener;

        // create a thread pool limited to 1 thread, with an attached unbounded queue
        fetchQueueExecutor = new ThreadPoolExecutor(1, 1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("Approov-Fetch-Queue-Executor"),
                new ThreadPoolExecutor.AbortPolicy());

        // create a new single thread, which aids in serialization of fetches
        fetchExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Approov-Fetch-Executor"));

        // create a new thread pool to handle callbacks
        callbackExecutor = Executors.newFixedThreadPool(callbackPoolSize, new NamedThreadFactory("Approov-Callback"));
    }

    FetchCoordinator(ErrorReporter logger, ApproovConfig config, ApproovPlatform platform) {
        // The cast chooses the ApproovConfigManager constructor, since two nulls would match both.
        // config and listener stay null until the other updateConfig sets them, and submitFetch's
        // rejection path and awaitFetch's failure path read them.
        this(logger, (ApproovConfigManager) null, null);
        updateConfig(config, platform);
    }

    // utility to get an exception string that contains a bit of a stack trace in some small way
    private String describeException(Throwable t) {
        // create a ByteArrayOutputStream so that the stack trace
        // can be read into a string
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(baos));

        // you can now get the string containing the stack trace
        String exceptionAsString = baos.toString();
        StringBuffer sb = new StringBuffer();
        String desc = t.toString();
        // For an ExecutionException the cause is the worker's own exception, which says more than
        // the wrapper.
        if (t.getCause() != null)
            desc = t.getCause().toString();
        // The description is cut to at most 80 characters to keep the report short.
        int excLimit = 80;
        if (desc.length() < excLimit)
            excLimit = desc.length();
        sb.append(desc.substring(0,excLimit));

        BufferedReader reader = new BufferedReader(new StringReader(exceptionAsString));
        boolean done = false;
        while (!done) {
            try {
                String line = reader.readLine();
                if (line != null) {
                    // Only frames from this package are kept. Example: "\tat
                    // com.ralrarex.approovsdk.Foo.bar(Foo.java:10)" is appended as
                    // ",Foo.bar(Foo.java:10)".
                    if (line.contains("com.ralrarex.approovsdk")) {
                        line = line.replace("at com.ralrarex.approovsdk.", "");
                        line = line.replace("\t", "");
                        sb.append("," + line);
                    }
                } else
                    done = true;
            }
            catch (java.io.IOException ioex) {
                done = true;
                logger.report(DiagnosticEvent.DLE_IO_EXCEPTION_STACK_TRACE);
            }
        }
        return sb.toString();
    }

    // Update the accessories for a platform state change
    void updateConfig(ApproovConfigManager config, PlatformBridge listener) {
        this.config = config;
        this.listener = listener;
    }

    void updateConfig(ApproovConfig config, ApproovPlatform platform) {
        this.approovConfig = config;
        this.platform = platform;
    }

    // Create a failed fetch result
    Approov.TokenFetchResult createFailureResult(Approov.TokenFetchStatus status, String alias, String message,
                                                 boolean activationFailureUpdatedConfig,
                                                 boolean configNeedsReinitialization) {
        // Failure results carry an empty token rather than null, and no identity provider or
        // predecessor digest.
        return approov.new TokenFetchResult(status, "", null, alias, message,
                activationFailureUpdatedConfig, configNeedsReinitialization, null);
    }

    // Create a successful fetch result with an identity provider
    Approov.TokenFetchResult createSuccessResult(String tokenValue, String idProvider, String alias, String message,
                                                 boolean activationFailureUpdatedConfig,
                                                 boolean configNeedsReinitialization,
                                                 byte[] predecessorAliasDigest) {
        return approov.new TokenFetchResult(Approov.TokenFetchStatus.SUCCESS, tokenValue, idProvider,
                alias, message,
                activationFailureUpdatedConfig, configNeedsReinitialization, predecessorAliasDigest);
    }

    // deliver callback with a result
    void deliverResult(Approov.TokenFetchResult result, Approov.TokenFetchCallback callback) {
        // do the callback on the callbackExecutor
        callbackExecutor.submit(new CallbackRunnable(this, callback, result));
    }

    // submit a new fetch
    void submitFetch(TokenFetchTask task) {
        // do the fetch, do the callback when done
        try {
            // Exceptions thrown inside the task stay in the returned Future; only a rejected
            // submission is caught here.
            fetchQueueExecutor.submit(task);
        } catch (Exception e) {
            logger.reportWithDetail(DiagnosticEvent.DLE_FETCH_QUEUE_EXCEPTION, e.toString());
            boolean updatedConfig = false;
            if (config.getState() == ApproovConfigManager.ConfigState.Updated) {
                updatedConfig = true;
            }
            // A rejected fetch is still answered through the callback executor, so the caller gets
            // a NO_APPROOV_SERVICE result instead of no callback.
            Approov.TokenFetchResult fetchResult = approov.new TokenFetchResult(Approov.TokenFetchStatus.NO_APPROOV_SERVICE, "", null, "", null, updatedConfig,
                    config.needsReinitialization(), null);
            Approov.TokenFetchCallback callback = task.getCallback();
            callbackExecutor.submit(new CallbackRunnable(this, callback, fetchResult));
        }
    }

    void submitFetch(TokenFetcher fetcher) {
        // Nothing is caught here, so a rejected submission throws to the caller and no callback is
        // made.
        fetchQueueExecutor.submit(fetcher);
    }

    // run a fetch on the fetch executor and wait for the result
    TokenFetchResult awaitFetch(long timeoutMs, Callable fetchWorker) {
        // submit the fetch to its own thread so that a timeout can be used
        Future<TokenFetchResult> fetchFuture = fetchExecutor.submit(fetchWorker);
        TokenFetchResult result = new TokenFetchResult(Approov.TokenFetchStatus.POOR_NETWORK, null);
        try {
            result = fetchFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            TokenFetchResult failure = new TokenFetchResult(Approov.TokenFetchStatus.INTERNAL_ERROR, null);
            // cancel(true) interrupts the worker. A worker that ignores interruption keeps the
            // only fetch thread busy, so the next awaitFetch queues behind it.
            boolean cancelled = fetchFuture.cancel(true);
            logger.reportWithDetail(DiagnosticEvent.DLE_FETCH_EXCEPTION, "" + cancelled + ", " + describeException(e));
            listener.logError("InternalError:"+describeException(e));
            return failure;
        } catch (InterruptedException e) {
            // An interrupted wait returns the POOR_NETWORK default with no retry delay.
            boolean cancelled = fetchFuture.cancel(true);
            logger.reportWithDetail(DiagnosticEvent.DLE_FETCH_INTERRUPTED, "" + cancelled + ", " + e.toString());
        } catch (TimeoutException e) {
            boolean cancelled = fetchFuture.cancel(true);
            logger.reportWithDetail(DiagnosticEvent.DLE_FETCH_TIMEOUT, "" + cancelled + ", " + e.toString());
            // sleep a bit before returning the POOR_NETWORK result
            try {
                // A timeout therefore blocks for about timeoutMs plus 500 ms, for example 3500 ms
                // with a 3000 ms timeout. An interrupt during the delay is ignored.
                Thread.sleep(retryDelayMs);
            } catch (InterruptedException ie) {
            }
        }
        return result;
    }

    //-----------------------------------------------------------------------------------------------------------------
    // NamedThreadFactory
    //-----------------------------------------------------------------------------------------------------------------
    class NamedThreadFactory implements ThreadFactory {
        private String threadName;

        NamedThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Every thread from one factory gets the same name, so all five callback threads are
            // called "Approov-Callback".
            Thread t = new Thread(r, this.threadName);
            // raise the thread priority
            t.setPriority(Thread.MAX_PRIORITY-1);
            return t;
        }
    }
}
