// A plain stand-in for Google Play services, which no registry serves. It holds only the members
// the SDK calls and answers as a device without Play services. It is compiled against and left out
// of the SDK's jar.
package com.google.android.gms.tasks;

// A task that is already complete, with a result or with the exception it failed with. Listeners
// are called as they are added.
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Called at once, unlike Play services, which calls on the main thread.
        if (exception == null)
            listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null)
            listener.onFailure(exception);
        return this;
    }
}
