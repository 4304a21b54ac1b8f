/*
 * Tests events: the all-events grid, an event's page with its post list and send box, a post's own
 * page with like, comment and edit, the user's own posts, and event salons. Pages are opened by
 * posting FragmentStartRequest on the default EventBus. Data is seeded in PostsApi's static
 * collections and read back from them. row, added and clickText are shared lookups that the tests
 * combine with waitFor: row asks the adapter for item views, added finds a fragment by type, and
 * clickText clicks a view by its text.
 */
package com.veldefen.linglong.fragment;

import static com.veldefen.linglong.TestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.event.FragmentStartRequest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PostsApi;
import server.StandInServer;

/** Events: all events (ActivityListFragment2), an event's page (ActivityDetailFragment2), its posts, my posts. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /** The row (cell) whose text view shows the text, once the list shows it. */
    static View row(AdapterView<?> list, int textId, String text) throws Exception {
        // Builds each item view through getView with no convertView instead of reading the
        // children on screen, so items that are not laid out are still checked. The view returned
        // is a fresh one, and clicks on it reach whatever listeners getView set. Each poll rescans
        // every item until one whose textId view shows exactly the text appears.
        View[] found = {null};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View v = list.getAdapter().getView(i, null, list);
                TextView t = (TextView) v.findViewById(textId);
                if (t != null && text.equals(t.getText().toString())) {
                    found[0] = v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void allEventsOpenAnEventWhereAPostIsWrittenLikedAndCommented() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("读一本诗集", 1);
        StandInServer.User me = TestSupport.newUser("13860000001", "诗人");
        StandInServer.User other = TestSupport.newUser("13860000002", "读者");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        EventBus.getDefault().post(new FragmentStartRequest(new ActivityListFragment2())); // DiscoverTopicsMain "查看全部"
        waitFor(() -> TestSupport.topFragment(main) instanceof ActivityListFragment2);
        // The all-events page lays out its events in a view with the gv_commodity_category id.
        AdapterView<?> grid = (AdapterView<?>) TestSupport.topFragment(main).getView().findViewById(R.id.gv_commodity_category);
        row(grid, R.id.tv_title, "读一本诗集").findViewById(R.id.wrapper).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof ActivityDetailFragment2);
        ActivityDetailFragment2 page = (ActivityDetailFragment2) TestSupport.topFragment(main);
        waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.tv_title) != null
                && "读一本诗集".equals(String.valueOf(((android.widget.TextView) page.getView().findViewById(R.id.tv_title)).getText())));

        ((EditText) page.getView().findViewById(R.id.et_send)).setText("春水初生");
        // Submitting the send box must add a row by the author to the post list. The server must
        // also hold a post with that text tied to this event's id.
        page.getView().findViewById(R.id.tv_submit).performClick();
        ListView list = (ListView) page.getView().findViewById(R.id.list_view);
        row(list, R.id.tv_name, "诗人");
        assertTrue(PostsApi.eventPosts.values().stream().anyMatch(p -> p.content.contains("春水初生") && p.activityId == event.id));

        // Another user likes it on the post's own page, reached from the row.
        PostsApi.EventPost mine = PostsApi.eventPosts.values().stream().filter(p -> p.createrId == me.id).findFirst().get();
        TestSupport.signIn(other);
        FragmentActivity main2 = TestSupport.start();
        ActivityDetailFragment2 page2 = new ActivityDetailFragment2(); // as DiscoverTopicsMain's event card opens it
        Bundle args = new Bundle();
        // The event id is passed under the KEY_ACTIVITY_ID argument key, the same way openEvent
        // does it.
        args.putSerializable("KEY_ACTIVITY_ID", event.id);
        page2.setArguments(args);
        EventBus.getDefault().post(new FragmentStartRequest(page2));
        waitFor(() -> page2.getView() != null);
        ListView list2 = (ListView) page2.getView().findViewById(R.id.list_view);
        row(list2, R.id.tv_name, "诗人").findViewById(R.id.post_comment).performClick(); // the comment icon opens it as the row does
        waitFor(() -> TestSupport.topFragment(main2) instanceof ActivityDetailFragment);
        ActivityDetailFragment detail = (ActivityDetailFragment) TestSupport.topFragment(main2);
        waitFor(() -> detail.getView() != null && detail.getView().findViewById(R.id.ll_content) != null // the post has loaded
                && ((android.view.ViewGroup) detail.getView().findViewById(R.id.ll_content)).getChildCount() > 0);
        detail.getView().findViewById(R.id.post_like).performClick();
        // A like must raise the server's up count to one and also set the page's post field to the
        // liked state. That field is read by reflection.
        waitFor(() -> mine.upCount() == 1
                && ((com.veldefen.linglong.model.ActivityPostInfo) org.robolectric.util.ReflectionHelpers.getField(detail, "post")).getUpState() == 1);
        detail.getView().findViewById(R.id.post_like).performClick(); // un-liking takes the like back and leaves the post
        waitFor(() -> mine.upCount() == 0);
        assertTrue(PostsApi.eventPosts.containsKey(mine.id));
        ((EditText) detail.getView().findViewById(R.id.et_send_comment)).setText("写得真好");
        // The comment must reach the server tied to this post, and the detail page's own list must
        // then show a row by the commenting user.
        detail.getView().findViewById(R.id.publish_comment_view).performClick();
        waitFor(() -> PostsApi.eventComments.values().stream().anyMatch(c -> c.postId == mine.id && c.content.contains("写得真好")));
        row((ListView) detail.getView().findViewById(R.id.list_view), R.id.tv_name, "读者");
    }

    @Test
    public void myPostsListsMyEventPosts() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("拍一张晚霞", 2);
        StandInServer.User me = TestSupport.newUser("13860000011", "摄影师");
        PostsApi.addEventPost(event.id, me.id, "[{\"text\":\"西湖边\"}]");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        main.findViewById(R.id.tab_me).performClick();
        // The 我的 tab builds its page asynchronously, so the entry is waited for before it is
        // clicked.
        waitFor(() -> main.findViewById(R.id.me_tab_activity) != null);
        main.findViewById(R.id.me_tab_activity).performClick(); // "我的帖子"
        // The post list is found among the added fragments by its type, not as the top page.
        waitFor(() -> added(main, MyPostListFragment.class) != null && added(main, MyPostListFragment.class).getView() != null);
        MyPostListFragment mine = added(main, MyPostListFragment.class);
        // The own-posts list uses the draft_list_view id.
        ListView list = (ListView) mine.getView().findViewById(R.id.draft_list_view);
        row(list, R.id.tv_name, "摄影师");
    }

    @Test
    public void eventSalonsOpenTheSalon() throws Exception {
        StandInServer.User owner = TestSupport.newUser("13860000021", "策展人");
        server.SalonsApi.Salon salon = server.SalonsApi.newSalon(owner.id, "城市漫步");
        // Adding the salon's id to eventSalons makes it one of the salons the list shows. Its
        // index in that list is also its adapter position.
        PostsApi.eventSalons.add(salon.id);
        TestSupport.signIn(owner);
        FragmentActivity main = TestSupport.start();
        EventBus.getDefault().post(new FragmentStartRequest(new ActivityListFragment())); // DiscoverFragment "活动"
        waitFor(() -> TestSupport.topFragment(main) instanceof ActivityListFragment);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                TestSupport.topFragment(main).getView().findViewById(R.id.rv_list);
        // The list's item count must match the size of the whole eventSalons list.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == PostsApi.eventSalons.size());
        int at = PostsApi.eventSalons.indexOf(salon.id);
        // A holder is created and bound by hand at the salon's position, so the cell exists
        // without scrolling. Clicking its image must open that salon's detail page.
        android.support.v7.widget.RecyclerView.ViewHolder cell = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(at));
        list.getAdapter().bindViewHolder(cell, at);
        cell.itemView.findViewById(R.id.iv_item).performClick();
        waitFor(() -> TestSupport.topFragment(main) instanceof SalonDetailFragment);
        SalonDetailFragment detail = (SalonDetailFragment) TestSupport.topFragment(main);
        waitFor(() -> detail.getView() != null
                && "城市漫步".equals(((TextView) detail.getView().findViewById(R.id.tv_salon_title)).getText().toString()));
    }

    /** Opens the event's page as DiscoverTopicsMain's event card does. */
    static ActivityDetailFragment2 openEvent(PostsApi.Event event) throws Exception {
        // Follows the same route as an event card tap: arguments carrying the id, then a start
        // request on the bus. It returns only once the page's title shows the event title, so
        // callers always get a loaded page.
        ActivityDetailFragment2 page = new ActivityDetailFragment2();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ACTIVITY_ID", event.id);
        page.setArguments(args);
        EventBus.getDefault().post(new FragmentStartRequest(page));
        waitFor(() -> page.getView() != null && event.title.equals(
                ((TextView) page.getView().findViewById(R.id.tv_title)).getText().toString()));
        return page;
    }

    @Test
    public void imagePostIsPublishedThenUpdatedByItsAuthor() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("晒晒你的书桌", 2);
        StandInServer.User me = TestSupport.newUser("13860000031", "书桌主人");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        ActivityDetailFragment2 page = openEvent(event);
        // A 40 by 30 PNG is written to a temp file, and this file is later returned as the picked
        // image.
        java.io.File png = java.io.File.createTempFile("desk", ".png");
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(png));

        // rl_bottom opens a dialog whose first item starts the picker for a result. The first
        // round cancels the picker, and the event page must stay on top with no editor opened.
        page.getView().findViewById(R.id.rl_bottom).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相册
        android.content.Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null); // the picker is left
        TestSupport.idle();
        assertTrue(TestSupport.topFragment(main) == page);

        page.getView().findViewById(R.id.rl_bottom).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The second round returns the PNG's file URI, which must open the editor.
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(png)));
        waitFor(() -> TestSupport.topFragment(main) instanceof ActivityEditorFragment);
        ActivityEditorFragment editor = (ActivityEditorFragment) TestSupport.topFragment(main);
        ((EditText) editor.getView().findViewById(R.id.et_content)).setText("一盏台灯");
        editor.getView().findViewById(R.id.fl_right_box).performClick();
        waitFor(() -> !editor.isAdded() && !page.isHidden()); // Glide's own fragment may sit on top
        ListView list = (ListView) page.getView().findViewById(R.id.list_view);
        row(list, R.id.tv_name, "书桌主人");
        PostsApi.EventPost post = PostsApi.eventPosts.values().stream().filter(p -> p.createrId == me.id).findFirst().get();
        // The published content must hold an image block as well as the typed text.
        assertTrue(post.content.contains("\"image\"") && post.content.contains("一盏台灯"));

        row(list, R.id.tv_name, "书桌主人").findViewById(R.id.wrapper).performClick();
        waitFor(() -> added(main, ActivityDetailFragment.class) != null);
        ActivityDetailFragment detail = added(main, ActivityDetailFragment.class);
        waitFor(() -> org.robolectric.util.ReflectionHelpers.getField(detail, "post") != null // the post is loaded
                && MainFragmentTest.userInfoLoaded()); // and my info (the menu asks Account.isSelf)
        detail.getView().findViewById(R.id.iv_right_1).performClick();
        // The menu is shown as a PopupWindow. Robolectric keeps the latest one shown, and
        // clickText finds the edit entry in its content view by its text.
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        clickText((android.view.ViewGroup) menu.getContentView(), "编辑");
        waitFor(() -> added(main, ActivityEditorFragment.class) != null);
        ActivityEditorFragment update = added(main, ActivityEditorFragment.class);
        update.getView().findViewById(R.id.iv_icon).performClick(); // a new picture is looked for, then not taken
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_CANCELED, null);
        ((EditText) update.getView().findViewById(R.id.et_content)).setText("两盏台灯");
        update.getView().findViewById(R.id.fl_right_box).performClick();
        // After saving, the server's post must hold the new text and still hold an image block,
        // even though the picker was cancelled.
        waitFor(() -> post.content.contains("两盏台灯") && post.content.contains("\"image\""));
        waitFor(() -> SalonDetailTest.showsText(detail.getView().findViewById(R.id.ll_content), "两盏台灯")); // the detail reloads
        detail.getView().findViewById(R.id.iv_back).performClick();
        waitFor(() -> !detail.isAdded() && SalonDetailTest.showsText(list, "两盏台灯")); // and so does the event page
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsTurnedUprightByItsExif() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("竖着拍的窗", 2);
        TestSupport.signIn(TestSupport.newUser("13860000061", "竖拍"));
        FragmentActivity main = TestSupport.start();
        ActivityDetailFragment2 page = openEvent(event);
        Gallery.photo = java.io.File.createTempFile("window", ".jpg"); // 40 wide, 30 high, taken turned a quarter
        // ImageIO writes a real JPEG so that ExifInterface can add a 90-degree orientation tag to
        // it.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", Gallery.photo);
        android.media.ExifInterface exif = new android.media.ExifInterface(Gallery.photo.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(android.media.ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The Gallery provider answers queries on the media.test authority with the file's path.
        // The resolver's registered stream serves the same file's bytes for the picked URI.
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media.test");
        android.net.Uri picked = android.net.Uri.parse("content://media.test/images/1");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(Gallery.photo)); // its bytes

        page.getView().findViewById(R.id.rl_bottom).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 相册
        android.content.Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new android.content.Intent().setData(picked));
        waitFor(() -> TestSupport.topFragment(main) instanceof ActivityEditorFragment);
        String saved = org.robolectric.util.ReflectionHelpers.getField(TestSupport.topFragment(main), "imagePath");
        // imagePath ends with the size after the picture is turned. A 40-wide, 30-high picture
        // turned a quarter becomes 30 wide and 40 high, hence the ending _30_40_.
        assertTrue(saved, saved.endsWith("_30_40_.jpg"));
    }

    /** The gallery's provider: a picture's row names its file (MediaStore's DATA column). */
    public static class Gallery extends TestSupport.QueryOnlyProvider {
        /**
         * Static because Robolectric creates the provider instance. The test sets this field
         * before the picker result is delivered.
         */
        static java.io.File photo;

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns one row whose only value is the photo's path, put in the first
            // requested column, whatever the URI, selection or order.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }
    }

    @Test
    public void aPostsOwnPageShowsAllItsBlocks() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("写三句话", 1);
        StandInServer.User me = TestSupport.newUser("13860000041", "三句");
        // The post holds three text blocks, and the last one contains a URL.
        PostsApi.addEventPost(event.id, me.id, "[{\"text\":\"第一句\"},{\"text\":\"第二句\"},{\"text\":\"第三句 http://example.com/poem\"}]");
        TestSupport.signIn(me);
        FragmentActivity main = TestSupport.start();
        ActivityDetailFragment2 page = openEvent(event);
        row((ListView) page.getView().findViewById(R.id.list_view), R.id.tv_name, "三句").findViewById(R.id.wrapper).performClick();
        waitFor(() -> added(main, ActivityDetailFragment.class) != null);
        ActivityDetailFragment detail = added(main, ActivityDetailFragment.class);
        waitFor(() -> detail.getView() != null && SalonDetailTest.showsText(detail.getView().findViewById(R.id.ll_content), "第一句"));
        assertTrue(SalonDetailTest.showsText(detail.getView().findViewById(R.id.ll_content), "第三句"));
        android.view.ViewGroup blocks = (android.view.ViewGroup) detail.getView().findViewById(R.id.ll_content);
        int links = 0;
        // Counts URLSpans over the TextViews directly under ll_content. Children that are not
        // TextViews count zero.
        for (int i = 0; i < blocks.getChildCount(); i++) {
            CharSequence text = blocks.getChildAt(i) instanceof TextView ? ((TextView) blocks.getChildAt(i)).getText() : "";
            links += text instanceof android.text.Spanned ? ((android.text.Spanned) text).getSpans(0, text.length(), android.text.style.URLSpan.class).length : 0;
        }
        assertTrue(links == 1); // the link in the third block can be followed
    }

    @Test
    public void networkErrorsEndTheLoadingAndAreShown() throws Exception {
        PostsApi.Event event = PostsApi.addEvent("断网时写", 1);
        TestSupport.signIn(TestSupport.newUser("13860000051", "断网"));
        FragmentActivity main = TestSupport.start();
        // The server's routes map is read by reflection and copied, so the finally block can put
        // the original handlers back.
        java.util.Map<String, StandInServer.Handler> routes = org.robolectric.util.ReflectionHelpers.getField(TestSupport.server(), "routes");
        java.util.Map<String, StandInServer.Handler> saved = new java.util.HashMap<>(routes);
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        try {
            // Each of these three paths gets a handler that counts the call in asked and then
            // throws.
            for (String path : new String[]{"activity/queryActivityList", "activityPost/queryPostList", "activityPost/publishPost"}) {
                TestSupport.server().api(path, p -> {
                    asked.incrementAndGet();
                    throw new IllegalStateException("down"); // answered with HTTP 500
                });
            }
            ActivityListFragment2 all = new ActivityListFragment2();
            EventBus.getDefault().post(new FragmentStartRequest(all));
            // The all-events page must have asked the server at least once and then cleared its
            // loading flag despite the error.
            waitFor(() -> asked.get() > 0 && !(Boolean) org.robolectric.util.ReflectionHelpers.getField(all, "loading"));
            // The count so far is kept so that the next wait can tell the post list's own request
            // apart from the list page's requests.
            int listAsks = asked.get();
            ActivityDetailFragment2 page = openEvent(event);
            android.support.v4.widget.SwipeRefreshLayout refresh = (android.support.v4.widget.SwipeRefreshLayout) page.getView().findViewById(R.id.list_wrapper);
            waitFor(() -> asked.get() > listAsks && !refresh.isRefreshing()); // the post list's spinner stops
            ((EditText) page.getView().findViewById(R.id.et_send)).setText("发不出去");
            page.getView().findViewById(R.id.tv_submit).performClick();
            // Publishing fails as well, and the check is the text of the toast that shows.
            waitFor(() -> "出现错误，请检查网络".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        } finally {
            // Runs even when a wait fails, so the saved handlers go back into the map in every
            // case.
            routes.putAll(saved);
        }
    }

    /**
     * Returns the first fragment in the activity's support fragment manager that is of the type
     * and added, cast to that type. It returns null when there is none, which the waitFor loops
     * treat as not yet.
     */
    static <T> T added(FragmentActivity main, Class<T> type) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /**
     * Walks the group depth first. After a matching direct child is clicked, the method returns
     * from that level. A match inside a nested group is clicked when the recursion reaches it, and
     * the scan then goes on with the later siblings.
     */
    static void clickText(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            } else if (v instanceof android.view.ViewGroup) {
                clickText((android.view.ViewGroup) v, text);
            }
        }
    }
}
