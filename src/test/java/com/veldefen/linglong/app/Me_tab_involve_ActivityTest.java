package com.veldefen.linglong.app;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.DraftListFragment2;
import com.veldefen.linglong.fragment.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import server.SalonsApi;
import server.StandInServer;

/** "我参与的": the Me tab's screen of the salons the user took part in. */
@RunWith(RobolectricTestRunner.class)
public class Me_tab_involve_ActivityTest {

    static MeFragment meTab(FragmentManager manager) {
        for (Fragment f : manager.getFragments() == null ? new ArrayList<Fragment>() : manager.getFragments()) {
            if (f instanceof MeFragment) return (MeFragment) f;
            MeFragment inside = f == null || !f.isAdded() ? null : meTab(f.getChildFragmentManager());
            if (inside != null) return inside;
        }
        return null;
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void theTakenPartEntryListsTheSalonsAndLeavingItRefreshesTheDraftCount() throws Exception {
        StandInServer.User me = TestSupport.newUser("13877000001", "参与者");
        SalonsApi.Salon joined = SalonsApi.newSalon(TestSupport.newUser("13877000002", "发起人").id, "我参与过的话题");
        SalonsApi.tookPart(joined.id, me.id);
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        MeFragment[] tab = {null};
        waitFor(() -> (tab[0] = meTab(main.getSupportFragmentManager())) != null && tab[0].getView() != null
                && tab[0].getView().findViewById(R.id.me_tab_involve1) != null);
        tab[0].getView().findViewById(R.id.me_tab_involve1).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Me_tab_involve_Activity.class.getName(), next.getComponent().getClassName());

        ActivityController<Me_tab_involve_Activity> screen = Robolectric.buildActivity(Me_tab_involve_Activity.class, next).setup();
        Fragment list = screen.get().getSupportFragmentManager().findFragmentById(R.id.fl_container);
        assertTrue(list instanceof DraftListFragment2);
        ListView rows = (ListView) list.getView().findViewById(R.id.draft_list_view);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > rows.getHeaderViewsCount()
                && showsText(rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows), joined.title));

        // A draft saved elsewhere meanwhile shows in the Me tab's count once the screen is left.
        TextView draftCount = ReflectionHelpers.getField(tab[0], "draftCountText");
        assertNotEquals(View.VISIBLE, draftCount.getVisibility());
        SalonsApi.Draft draft = new SalonsApi.Draft();
        draft.draftId = 1_000_000 + me.id;
        draft.userId = me.id;
        SalonsApi.drafts.put(draft.draftId, draft);
        screen.pause();
        waitFor(() -> draftCount.getVisibility() == View.VISIBLE && "1".equals(draftCount.getText().toString()));
    }
}
