/*
 * Tests salon drafts. A draft saved from the create page is stored in the local database and then
 * uploaded by LinglongService. The draft box lists local drafts together with the signed-in user's
 * own server drafts, and it can reopen one of them for publishing. localDraftTitled reads the
 * local draft table, saveLocalDraft inserts a row into it directly, and openDraftBox reaches the
 * list through the 我的 tab. Server data is seeded in, and read back from, SalonsApi's static drafts
 * map.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static com.veldefen.linglong.fragment.SalonCreateTest.fill;
import static com.veldefen.linglong.fragment.SalonCreateTest.openCreate;
import static com.veldefen.linglong.fragment.SalonCreateTest.salonsTitled;
import static com.veldefen.linglong.fragment.SalonDetailTest.find;
import static com.veldefen.linglong.fragment.SalonDetailTest.showsText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.dao.LocalSalonDraft;
import com.veldefen.linglong.service.LinglongService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CoreApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DraftListTest {

    static boolean localDraftTitled(String title) {
        // Loads the whole local draft table on every call and compares titles exactly. The waits
        // poll it until a save lands or an upload removes the row.
        for (LocalSalonDraft d : LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao().loadAll()) {
            if (title.equals(d.getTitle())) return true;
        }
        return false;
    }

    @Test
    public void savedDraftIsKeptLocallyThenUploaded() throws Exception {
        StandInServer.User me = TestSupport.newUser("13833300001", "存稿人");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        SalonCreateFragment create = openCreate(main);
        fill(create, "未完的游记", "第一天到了大理", 1);
        // A cover image is picked so that the upload also has a file to send.
        SalonCreateTest.pickImage(main, create.getView().findViewById(R.id.salon_create_add_cover_img));
        create.getView().findViewById(R.id.tv_save_draft).performClick();
        waitFor(() -> localDraftTitled("未完的游记"));
        // The system starts the service the app asked for.
        Intent start;
        // Robolectric only records the services the app asks to start. This loop takes recorded
        // intents one by one, skipping others, until the upload action turns up or none are left.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (start != null && !LinglongService.ACTION_UPLOAD_SALON_DRAFT.equals(start.getAction()));
        assertTrue(start != null);
        // The recorded intent is delivered by building the service and calling startCommand on it
        // with flags 0 and start id 1.
        Robolectric.buildService(LinglongService.class, start).create().startCommand(0, 1);
        // The local row disappears once the service has uploaded it.
        waitFor(() -> !localDraftTitled("未完的游记"));
        assertEquals(1, SalonsApi.draftsOf(me.id).size());
        assertEquals("未完的游记", SalonsApi.draftsOf(me.id).get(0).title);
        assertTrue(SalonsApi.draftsOf(me.id).get(0).content.contains("第一天到了大理"));
        assertTrue(CoreApi.files.containsKey(SalonsApi.draftsOf(me.id).get(0).img)); // the cover was uploaded, its key kept
    }

    @Test
    public void draftBoxListsLocalAndOwnServerDraftsAndPublishesOne() throws Exception {
        StandInServer.User me = TestSupport.newUser("13833300002", "草稿多");
        StandInServer.User other = TestSupport.newUser("13833300003", "别人");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        server.StandInServer s = TestSupport.server();
        String token = com.veldefen.linglong.model.Account.getAccount().getToken();
        // A server draft of mine, one of another user, and a local draft not uploaded yet.
        SalonsApi.Draft mine = new SalonsApi.Draft();
        mine.draftId = 7000 + me.id;
        mine.userId = me.id;
        mine.title = "茶道入门";
        mine.labelId = 5;
        // The content is stored as a JSON array of blocks.
        mine.content = "[{\"text\":\"先从绿茶说起\",\"image\":\"0\"}]";
        SalonsApi.drafts.put(mine.draftId, mine);
        SalonsApi.Draft others = new SalonsApi.Draft();
        others.draftId = 7100 + other.id;
        others.userId = other.id;
        others.title = "别人的草稿";
        SalonsApi.drafts.put(others.draftId, others);
        // This local draft exists only on the phone, so the box must merge it with the server
        // drafts.
        saveLocalDraft("本地的草稿");

        ListView list = openDraftBox(main);
        waitFor(() -> showsText(list, "茶道入门") && showsText(list, "本地的草稿"));
        // The other user's draft must not appear in the signed-in user's box.
        assertFalse(showsText(list, "别人的草稿"));

        // Only rows the ListView has laid out are searched. The row whose texts include the title
        // gets its wrapper clicked, which opens the create page filled from that draft.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), "茶道入门")) list.getChildAt(i).findViewById(R.id.salon_draft_wrapper).performClick();
        }
        waitFor(() -> TestSupport.topFragment(main) instanceof SalonCreateFragment);
        SalonCreateFragment create = (SalonCreateFragment) TestSupport.topFragment(main);
        waitFor(() -> ((EditText) create.getView().findViewById(R.id.salon_create_title_editor)).getText().toString().equals("茶道入门"));
        create.getView().findViewById(R.id.tv_submit).performClick();
        // Publishing must create exactly one salon with that title and remove this draft from the
        // server. The label id 5 set on the draft carries over to the salon, and the other user's
        // draft stays.
        waitFor(() -> salonsTitled("茶道入门").size() == 1 && !SalonsApi.drafts.containsKey(mine.draftId));
        assertEquals(5, salonsTitled("茶道入门").get(0).labelId);
        assertTrue(SalonsApi.drafts.containsKey(others.draftId));
    }

    @Test
    public void draftBoxListsALocalDraftWhenTheServerHasNone() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13833300004", "无云稿"));
        FragmentActivity main = TestSupport.start();
        saveLocalDraft("只在本地的草稿");

        ListView list = openDraftBox(main);
        waitFor(() -> showsText(list, "只在本地的草稿"));
    }

    /** A draft kept only on the phone, never uploaded. */
    private static void saveLocalDraft(String title) {
        LocalSalonDraft local = new LocalSalonDraft();
        // A draft id of -1 is used for a draft with no server copy. It has an empty image, label
        // 2, and the current time as its update time.
        local.setDraftId(-1);
        local.setTitle(title);
        local.setContent("[]");
        local.setImg("");
        local.setLabelId(2);
        local.setLocalUpdateTime(System.currentTimeMillis());
        LinglongApplication.getInstance().getDaoSession().getLocalSalonDraftDao().insert(local);
    }

    /** 我的 tab, then its draft entry: the draft box's list. */
    private static ListView openDraftBox(FragmentActivity main) throws Exception {
        // The main page and the 我的 tab build their views asynchronously after the app starts, so
        // each fragment and the draft entry view are waited for before they are clicked.
        waitFor(() -> find(main.getSupportFragmentManager(), MainFragment.class) != null);
        find(main.getSupportFragmentManager(), MainFragment.class).getView().findViewById(R.id.tab_me).performClick();
        waitFor(() -> find(main.getSupportFragmentManager(), MeFragment.class) != null
                && find(main.getSupportFragmentManager(), MeFragment.class).getView().findViewById(R.id.draft_entry_container1) != null);
        find(main.getSupportFragmentManager(), MeFragment.class).getView().findViewById(R.id.draft_entry_container1).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof DraftListFragment);
        return (ListView) TestSupport.topFragment(main).getView().findViewById(R.id.draft_list_view);
    }
}
