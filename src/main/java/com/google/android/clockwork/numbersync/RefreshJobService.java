/*
 * Runs the jobs that RefreshCycle schedules. Each started job binds to StateService, and once the
 * service is connected it hands the job to RefreshCycle.notifyJobStarted, which later calls
 * jobFinished itself. Every connection is kept so that all of them are unbound in onDestroy.
 */
package com.google.android.clockwork.numbersync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;

public class RefreshJobService extends JobService {
    LinkedList<ServiceConnection> mJobConnections = new LinkedList<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Binds to StateService and starts the job once connected.

        ServiceConnection jobConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RefreshCycle.notifyJobStarted(params, RefreshJobService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };
        mJobConnections.addFirst(jobConnection);
        bindService(new Intent(this, StateService.class), jobConnection, Context.BIND_AUTO_CREATE);

        // Returning true means the job keeps running asynchronously until RefreshCycle calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule a job stopped before it finished.
        return true;
    }

    @Override
    public void onDestroy() {
        for (ServiceConnection connection : mJobConnections) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
