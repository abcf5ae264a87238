/*
 * Stand-in: androidx.room:room-guava, which no registry serves. Runs a DAO's query on the
 * database's query executor and hands back its result as a ListenableFuture.
 */
package androidx.room.guava;

import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class GuavaRoom {

    private GuavaRoom() {
    }

    /**
     * Cancelling the future cancels the signal; the query is released when the callable ends if
     * releaseQuery is set.
     */
    public static <T> ListenableFuture<T> createListenableFuture(
            final RoomDatabase roomDatabase,
            final boolean inTransaction,
            final Callable<T> callable,
            final RoomSQLiteQuery query,
            final boolean releaseQuery,
            final CancellationSignal cancellationSignal) {
        Executor executor = inTransaction ? roomDatabase.getTransactionExecutor() : roomDatabase.getQueryExecutor();
        final ListenableFutureTask<T> task = ListenableFutureTask.create(callable);
        task.addListener(new Runnable() {
            @Override
            public void run() {
                if (task.isCancelled() && cancellationSignal != null) {
                    cancellationSignal.cancel();
                }
                if (releaseQuery) {
                    query.release();
                }
            }
        }, MoreExecutors.directExecutor());
        executor.execute(task);
        return task;
    }
}
