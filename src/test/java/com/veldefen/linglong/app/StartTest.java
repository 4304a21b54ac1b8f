/*
 * Starts the app as a guest or as a signed-in user, checks which activity and top fragment the
 * start lands on, and then dumps the screen. show() runs the looper, prints the activity, the top
 * fragment and each visible text, and draws the decor view into target/start.png. printTexts walks
 * the view tree depth first.
 */
package com.veldefen.linglong.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldefen.linglong.TestSupport;
import com.veldefen.linglong.fragment.MainFragment;
import com.veldefen.linglong.fragment.MainTabFragment;
import com.veldefen.linglong.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The README's start command: a guest start, or a signed-in start of the account (phone) given as
     * -Dstart.account (made on the stand-in if new). Prints the screen and saves target/start.png.
     */
    @Test
    public void start() throws Exception {
        // An empty property means a guest start; logout runs in both cases so that no account from
        // an earlier test carries over.
        String phone = System.getProperty("start.account", "");
        Account.logout();
        if (!phone.isEmpty()) {
            StandInServer.User user = null;
            // Keeps the last user whose phone matches; if none does, a new user is named from the
            // phone's last four characters, and substring throws on a phone shorter than four.
            for (StandInServer.User u : TestSupport.server().users.values()) {
                user = phone.equals(u.phone) ? u : user;
            }
            TestSupport.signIn(user != null ? user : TestSupport.newUser(phone, "用户" + phone.substring(phone.length() - 4)));
        }
        FragmentActivity main = TestSupport.start();
        assertEquals(phone.isEmpty() ? MainNotLoginActivity.class : MainLLActivity.class, main.getClass());
        assertEquals(phone.isEmpty() ? MainTabFragment.class : MainFragment.class, TestSupport.topFragment(main).getClass());
        show(main);
    }

    @Test
    public void signedInStartLandsOnTheSignedInMainScreen() throws Exception {
        TestSupport.signIn(TestSupport.newUser("13800000001", "小林"));
        FragmentActivity main = TestSupport.start();
        assertEquals(MainLLActivity.class, main.getClass());
        assertEquals(MainFragment.class, TestSupport.topFragment(main).getClass());
        show(main);
    }

    /** Prints the activity, the top fragment and the texts on screen; draws the window into target/start.png. */
    static void show(FragmentActivity main) throws Exception {
        TestSupport.idle();
        View decor = main.getWindow().getDecorView();
        System.out.println("activity: " + main.getClass().getName() + "\ntop fragment: " + TestSupport.topFragment(main).getClass().getName());
        printTexts(decor);
        // Math.max keeps the bitmap at least 1 by 1, because createBitmap rejects a zero size,
        // which a window that has not been laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The result of mkdirs is ignored; if target cannot be made, the stream below throws
        // FileNotFoundException.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + new File("target/start.png").getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Skips a hidden view, or one with no visible rectangle on screen, together with its whole
        // subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        // The ViewGroup test sits in the loop condition, so a leaf view runs no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
