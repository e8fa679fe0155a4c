/*
 * Runs queued TaskLaunchers one at a time through a lazily built singleton. enqueue starts a task
 * at once when the queue is idle, and each later task starts only when onTaskFinished is called.
 */
package com.ixvelin.myesqng.util;

import com.ixvelin.myesqng.domain.TaskLauncher;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    public List<TaskLauncher> tasks;
    private static TaskQueue instance = null;
    private boolean idle;

    private TaskQueue() {
        tasks = new ArrayList<TaskLauncher>();
        idle = true;
    }

    public static TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public void enqueue(TaskLauncher task) {
        tasks.add(task);
        if (idle) runNext();
    }

    /**
     * idle is not checked here, so only enqueue and onTaskFinished keep tasks from overlapping.
     */
    public void runNext() {
        if (tasks.size() > 0) {
            TaskLauncher task = tasks.remove(0);
            idle = false;
            task.execute();
        }
    }

    public void onTaskFinished() {
        idle = true;
        runNext();
    }
}
