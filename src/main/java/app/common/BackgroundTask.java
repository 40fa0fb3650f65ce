/*
 * Runs a job in three steps: execute sets RUNNING and calls onPreExecute on the calling thread,
 * submits doInBackground to one cached thread pool shared by all tasks, then posts back to the
 * main looper, where status becomes FINISHED and onPostExecute runs. cancel only sets a flag, and
 * both the worker and the main-thread step check it. A task cancelled before its turn skips
 * doInBackground, and a cancelled task never gets onPostExecute.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs doInBackground on a background thread and the other steps on the main thread. */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.submit(() -> {
            Result result = null;
            RuntimeException error = null;
            try {
                // A cancel that lands before the worker starts leaves result null and skips the
                // work entirely.
                if (!cancelled) result = doInBackground(params);
            } catch (RuntimeException e) {
                error = e;
            }
            final Result done = result;
            final RuntimeException failed = error;
            MAIN.post(() -> {
                status = TaskStatus.FINISHED;
                // A RuntimeException from doInBackground is rethrown here, on the main thread,
                // after status is already FINISHED and in place of onPostExecute.
                if (failed != null) throw failed;
                if (!cancelled) onPostExecute(done);
            });
        });
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final void cancel(boolean mayInterrupt) {
        cancelled = true;
    }
}
