package com.ixvelin.myesqng.domain;

import android.os.AsyncTask;

/**
 * An AsyncTask bundled with the parameters it is executed with.
 * */
public class TaskLauncher {
    /**
     * An AsyncTask can be executed only once, so execute() may be called only once per launcher.
     */
    private AsyncTask task;
    private String [] params;

    public TaskLauncher(AsyncTask task, String... params)
    {
        this.task = task;
        this.params = params;
    }
    public void execute()
    {
        task.execute(params);
    }
}
