/*
 * Wraps HttpPostTask so that a caller supplies a Listener and starts the request in one configure
 * call. Results are passed on through an internal Callback that drops them once the task is
 * cancelled.
 */
package com.dalratix.avsetupguide.plugin;

public class RequestSender extends HttpPostTask {
    private Listener listener;

    /**
     * Checks isCancelled on the worker thread before passing a result on, so results that arrive
     * after cancelRequest has set the flag are dropped.
     */
    private HttpPostTask.Callback forwardingCallback = new HttpPostTask.Callback() {
        @Override
        public void onSuccess(String response) {
            if (!isCancelled()) {
                listener.onSuccess(response);
            }
        }

        @Override
        public void onError(String msg) {
            if (!isCancelled()) {
                listener.onError(msg);
            }
        }
    };

    public interface Listener {
        public void onSuccess(String response);

        public void onError(String msg);
    }

    /**
     * Starts the task at once; an AsyncTask can be executed only once, so each instance serves a
     * single request.
     */
    public void configure(String url, String userAgent, String msg, Listener listener) {
        this.listener = listener;
        super.configure(url, userAgent, msg, forwardingCallback);
        super.execute();
    }

    public void cancelRequest() {
        // Passing false leaves the worker thread uninterrupted; the abort that follows is what
        // stops the blocked HTTP call.
        super.cancel(false);
        super.abortRequest();
    }
}
