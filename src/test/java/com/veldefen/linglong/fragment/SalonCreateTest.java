/*
 * Exercises SalonCreateFragment in both its roles: creating a salon from the home tab and editing
 * an existing one from its detail menu. The helpers open the editor, fill in the title, the
 * rich-text body and a label picked from the popup grid, and answer the album picker with a PNG
 * written to the cache directory. The tests then read SalonsApi.salons and CoreApi.files to check
 * that the cover and the body picture were uploaded, that the label was mapped, and that each
 * title belongs to exactly one salon after submit.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static com.veldefen.linglong.fragment.SalonDetailTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.CoreApi;
import server.SalonsApi;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SalonCreateTest {

    /** Taps the button, picks "album" in the picker dialog and returns a fresh PNG as the album does. */
    static void pickImage(FragmentActivity main, View button) throws Exception {
        button.performClick();
        // The picker is an alert dialog shown asynchronously, so wait until the latest dialog
        // exists and is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 0 is the album entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TestSupport.idle();
        // The album choice starts an activity for result; its intent is reused below to route the
        // reply back to the fragment.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // A nanoTime-based name gives each pick its own cache file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers with a file URI rather than a content URI, so the app reads the PNG straight
        // from disk.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.idle();
    }

    /**
     * Depth-first search in child order: returns the view itself when it is an EditText, otherwise
     * the first EditText found beneath it, or null when there is none.
     */
    static EditText firstEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Fills title, body and label as the user does (the label from the popup grid). */
    static void fill(SalonCreateFragment create, String title, String body, int labelPosition) throws Exception {
        View v = create.getView();
        ((EditText) v.findViewById(R.id.salon_create_title_editor)).setText(title);
        // The content editor is a container; its first EditText is treated as the body field.
        firstEditText(v.findViewById(R.id.salon_content_editor)).setText(body);
        v.findViewById(R.id.tv_label).performClick();
        // Tapping the label opens a PopupWindow, read back as the latest popup of the shadow
        // application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.label_grid);
        // Builds the cell's view from the adapter and passes the position as both position and id,
        // as a real tap on that cell would.
        grid.performItemClick(grid.getAdapter().getView(labelPosition, null, grid), labelPosition, labelPosition);
    }

    static SalonCreateFragment openCreate(FragmentActivity main) throws Exception {
        // The home fragment may be nested under other fragments and is added only after start,
        // hence the recursive find inside the wait.
        waitFor(() -> find(main.getSupportFragmentManager(), HomeFragment2.class) != null);
        find(main.getSupportFragmentManager(), HomeFragment2.class).getView().findViewById(R.id.creat_salon).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof SalonCreateFragment);
        SalonCreateFragment create = (SalonCreateFragment) TestSupport.topFragment(main);
        // fill needs an EditText inside the content editor, and that EditText may appear later
        // than the fragment's view itself.
        waitFor(() -> create.getView() != null && firstEditText(create.getView().findViewById(R.id.salon_content_editor)) != null);
        return create;
    }

    /**
     * Linear scan over every salon on the server; an empty list means no salon has exactly this
     * title.
     */
    static List<SalonsApi.Salon> salonsTitled(String title) {
        List<SalonsApi.Salon> found = new ArrayList<>();
        for (SalonsApi.Salon s : SalonsApi.salons.values()) if (s.title.equals(title)) found.add(s);
        return found;
    }

    @Test
    public void createWithCoverAndImageUploadsThemAndPublishesOnce() throws Exception {
        StandInServer.User me = TestSupport.newUser("13822200001", "露营者");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        SalonCreateFragment create = openCreate(main);
        // Grid position 3 is the fourth label.
        fill(create, "露营装备交流", "带上帐篷和炉子", 3);
        // the keyboard's action key on the title (an editor action without a key event)
        ((EditText) create.getView().findViewById(R.id.salon_create_title_editor)).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        pickImage(main, create.getView().findViewById(R.id.salon_create_add_cover_img));
        pickImage(main, create.getView().findViewById(R.id.salon_create_content_add_pic));
        // Submitting uploads the pictures and publishes the salon.
        create.getView().findViewById(R.id.tv_submit).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof ShareSuccessFragment);
        // Once ShareSuccessFragment is on top, a short pause and an idle let any further
        // background publish finish, so a second salon would be counted below.
        Thread.sleep(300);
        TestSupport.idle();
        List<SalonsApi.Salon> made = salonsTitled("露营装备交流");
        // Exactly one salon with the title proves the salon was published once.
        assertEquals(1, made.size());
        SalonsApi.Salon salon = made.get(0);
        assertEquals(me.id, salon.createrId);
        assertEquals(8, salon.labelId); // the fourth label, 旅行
        // The cover key kept in salon.img must name an uploaded file.
        assertTrue(CoreApi.files.containsKey(salon.img));
        assertTrue(salon.content.contains("带上帐篷和炉子"));
        boolean uploadedImage = false;
        // True when some stored key other than the cover appears inside the content text, meaning
        // the body picture was uploaded and referenced.
        for (String key : CoreApi.files.keySet()) uploadedImage |= !key.equals(salon.img) && salon.content.contains(key);
        assertTrue(uploadedImage);
    }

    @Test
    public void ownerEditsTheSalonFromItsDetail() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13822200002", "改稿人");
        // The owner's salon is created directly on the server, with a label and content holding
        // one text block.
        SalonsApi.Salon salon = SalonsApi.newSalon(owner.id, "旧标题");
        salon.labelId = 2;
        salon.content = "[{\"text\":\"正文\",\"image\":\"0\"}]";
        SalonDetailFragment detail = SalonDetailTest.openFromHotFeed(owner, salon);
        FragmentActivity main = detail.getActivity();
        waitFor(MainFragmentTest::userInfoLoaded); // the owner's menu asks Account.isSelf
        SalonDetailTest.click(detail, R.id.iv_top_more);
        // "编辑" is the owner's edit entry in the top-right menu.
        SalonDetailTest.chooseItem("编辑");
        waitFor(() -> TestSupport.topFragment(main) instanceof SalonCreateFragment);
        SalonCreateFragment edit = (SalonCreateFragment) TestSupport.topFragment(main);
        EditText title = (EditText) edit.getView().findViewById(R.id.salon_create_title_editor);
        // Waits for the editor to load the old title, because text set before that load could be
        // overwritten by it.
        waitFor(() -> title.getText().toString().equals("旧标题"));
        title.setText("新标题");
        // Submitting an edit sends the changed title for the same salon.
        edit.getView().findViewById(R.id.tv_submit).performClick();
        // Saving an edit returns to the very same detail fragment instance rather than to a share
        // page.
        waitFor(() -> TestSupport.topFragment(main) == detail);
        assertEquals("新标题", salon.title);
        // Only one salon bears the new title, so the edit changed the existing salon instead of
        // adding another.
        assertEquals(1, salonsTitled("新标题").size());
        // The detail page itself shows the new title after returning.
        waitFor(() -> ((android.widget.TextView) detail.getView().findViewById(R.id.tv_salon_title)).getText().toString().equals("新标题"));
    }
}
