/*
 * Runs DraftTimeSyncTask on a new draft. It checks that the draft gains an id and is found in the
 * local draft table with its title and an update time no earlier than the test's start.
 */
package com.veldefen.linglong.task;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.dao.LocalSalonDraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftTimeSyncTaskTest {

    @Test
    public void draftIsStoredInTheDraftTableWithItsTime() throws Exception {
        TestSupport.server();
        long before = System.currentTimeMillis();
        LocalSalonDraft draft = new LocalSalonDraft();
        draft.setTitle("周末读书会");
        new DraftTimeSyncTask(RuntimeEnvironment.getApplication(), false, draft).run();
        // The lookup below needs the id that the task assigns, so the test waits until it is set.
        waitFor(() -> draft.getId() != null);
        LocalSalonDraft stored = LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao().load(draft.getId());
        assertEquals("周末读书会", stored.getTitle());
        // Comparing with the time taken before the task ran shows that the task stamped the stored
        // draft with a fresh update time.
        assertTrue(stored.getLocalUpdateTime() >= before);
    }
}
