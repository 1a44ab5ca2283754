package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.google.android.clockwork.numbersync.cloudsync.CloudSyncIntents;
import com.google.android.clockwork.numbersync.host.CarrierServer;
import com.google.android.clockwork.numbersync.host.Watch;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefreshJobTest {
  private Watch mWatch;

  @After
  public void tearDown() {
    mWatch.close();
  }

  private int lastCompanionState() {
    List<Intent> sent = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE);
    return sent.get(sent.size() - 1).getIntExtra(CloudSyncIntents.EXTRA_STATE, -1);
  }

  @Test
  public void relationshipValidationFindsItGoneAndDeactivates() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    JobInfo relationship = mWatch.app.getSystemService(JobScheduler.class).getPendingJob(1);
    assertTrue(relationship.getExtras().getBoolean("is_validation"));

    // The system runs the job when it is due; meanwhile the carrier has dropped the relationship.
    mWatch.carrier.fail("GET " + CarrierServer.RELATIONS, 404, "SVC9109");
    RefreshJobService jobs = Robolectric.buildService(RefreshJobService.class).create().get();
    jobs.onStartJob(new JobParameters(null, null, 1, relationship.getExtras(), null, null, 0,
        false, false, false, null, null, null));
    mWatch.waitFor("the deactivation",
        () -> lastCompanionState() == CloudSyncIntents.STATE_DEACTIVATED);
    assertTrue(shadowOf(jobs).getIsJobFinished());
  }
}
