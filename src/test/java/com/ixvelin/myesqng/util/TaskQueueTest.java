/*
 * Tests the TaskQueue singleton that runs TaskLauncher-wrapped AsyncTasks one at a time. enqueue
 * starts a task at once only when none is running. Otherwise the task waits in tasks until
 * onTaskFinished starts the next one in arrival order. onPreExecute records each start, and the
 * assertions right after enqueue show it has already run by then.
 */
package com.ixvelin.myesqng.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import com.ixvelin.myesqng.domain.TaskLauncher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    @Test
    public void runsOneTaskAtATimeInArrivalOrder() {
        final List<String> started = new ArrayList<String>();
        TaskQueue queue = TaskQueue.getInstance();
        for (final String name : new String[] {"first", "second", "third"}) {
            queue.enqueue(new TaskLauncher(new AsyncTask<String, Void, Void>() {
                protected void onPreExecute() {
                    started.add(name);
                }

                protected Void doInBackground(String... params) {
                    return null;
                }
            }));
        }
        // The next task starts only when the running one reports that it has finished.
        assertEquals(asList("first"), started);
        queue.onTaskFinished();
        assertEquals(asList("first", "second"), started);
        queue.onTaskFinished();
        assertEquals(asList("first", "second", "third"), started);
        // Started tasks leave tasks, so the list is empty although "third" still counts as
        // running. The extra onTaskFinished frees the queue for the next part.
        assertEquals(0, queue.tasks.size());
        queue.onTaskFinished();

        // A task that reports its end while it starts leaves the queue free for the next one.
        queue.enqueue(new TaskLauncher(new AsyncTask<String, Void, Void>() {
            protected void onPreExecute() {
                // This reports the end from inside its own start, during enqueue. The queue must
                // then count as free, so the following enqueue starts "after" at once instead of
                // waiting.
                TaskQueue.getInstance().onTaskFinished();
            }

            protected Void doInBackground(String... params) {
                return null;
            }
        }));
        queue.enqueue(new TaskLauncher(new AsyncTask<String, Void, Void>() {
            protected void onPreExecute() {
                started.add("after");
            }

            protected Void doInBackground(String... params) {
                return null;
            }
        }));
        assertEquals(asList("first", "second", "third", "after"), started);
        // Freeing the queue leaves the shared singleton idle for later tests in the process.
        queue.onTaskFinished();
    }
}
