/*
 * Runs RefreshJobService by hand on the jobs that activation schedules. When the carrier answers
 * 404, the validation job with id 1 finds the relationship gone, the app reports deactivation and
 * the job finishes. Jobs 3 and 6 are not validations: each renews its credential or channel and
 * schedules itself again. The carrier's call counts then show which requests were made.
 */
package com.google.android.clockwork.numbersync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

  /**
   * Returns the state of the last twinning state broadcast, or -1 if it had no state extra; it
   * fails if none was sent.
   */
  private int lastCompanionState() {
    List<Intent> sent = mWatch.sent(CloudSyncIntents.ACTION_TWINNING_STATE);
    return sent.get(sent.size() - 1).getIntExtra(CloudSyncIntents.EXTRA_STATE, -1);
  }

  @Test
  public void relationshipValidationFindsItGoneAndDeactivates() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    // Activation has already scheduled job 1, and its extras mark it as the validation.
    JobInfo relationship = mWatch.app.getSystemService(JobScheduler.class).getPendingJob(1);
    assertTrue(relationship.getExtras().getBoolean("is_validation"));

    // The system runs the job when it is due; meanwhile the carrier has dropped the relationship.
    mWatch.carrier.fail("GET " + CarrierServer.RELATIONS, 404, "SVC9109");
    RefreshJobService jobs = run(relationship);
    mWatch.waitFor("the deactivation",
        () -> lastCompanionState() == CloudSyncIntents.STATE_DEACTIVATED);
    // The service must have reported the job as finished once its work ended.
    assertTrue(shadowOf(jobs).getIsJobFinished());
  }

  /** The system runs the job, as JobScheduler would when it is due. */
  private static RefreshJobService run(JobInfo job) {
    // The service is only created, not started; the test calls onStartJob itself.
    RefreshJobService jobs = Robolectric.buildService(RefreshJobService.class).create().get();
    // Only the job's id and its extras are passed on; every other argument is null, zero or false.
    jobs.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
        false, false, false, null, null, null));
    return jobs;
  }

  @Test
  public void dueRefreshesRenewTheTokenAndTheChannelAndRescheduleTheirJobs() throws Exception {
    mWatch = new Watch();
    mWatch.activate();
    JobScheduler scheduler = mWatch.app.getSystemService(JobScheduler.class);
    String channels = "POST /notificationchannel/v1/acr:auth/channels ";
    // Activation already created channels, so only the count above this baseline is checked.
    long created = mWatch.carrier.calls(channels);
    for (int id : new int[] {3, 6}) {
      JobInfo due = scheduler.getPendingJob(id);
      assertFalse(due.getExtras().getBoolean("is_validation"));
      run(due);
      // The job counts as rescheduled once its id holds a different JobInfo than the one just run.
      mWatch.waitFor("the next job", () -> scheduler.getPendingJob(id) != due);
      mWatch.settle();
    }
    // The PD token came by password at activation and now by its refresh token.
    assertEquals(2, mWatch.carrier.calls("POST /oauth/v4/token 200"));
    // The new default channel replaced the old one, whose subscriptions were made anew on it.
    assertEquals(created + 1, mWatch.carrier.calls(channels));
    // Exactly one old channel is deleted in all.
    assertEquals(1, mWatch.carrier.calls("DELETE /notificationchannel/v1/acr:auth/channels/"));
    assertEquals(2, mWatch.carrier.calls("POST /nms/v1/myMessages/acr:auth/subscriptions 201"));
  }
}
