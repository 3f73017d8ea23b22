/*
 * Drives one launch of the app through the splash, both introduction steps, every page of the home
 * pager and the open navigation drawer, saving a PNG of the window after each step. AppLaunch
 * supplies the backend, the launch and the waits. The backend started first is stopped in the
 * finally block whatever fails.
 */
package com.garsavex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.garsavex.activities.MainActivity;
import com.garsavex.stubs.backend.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher intent against the stand-in backend on a loopback port and
 * saves a picture of each screen it reaches into target/screens (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreensTest {
    /**
     * A relative path, so the pictures land under the directory the tests run from.
     */
    private static final File SCREENS = new File("target/screens");
    private int mCount;

    @Test
    public void startTheAppAndPictureEachScreen() throws Exception {
        BackendServer backend = AppLaunch.startBackend();
        try {
            AppLaunch.setFreeSpace(1L << 30);
            Main main = AppLaunch.launch(RuntimeEnvironment.getApplication());
            save(main, "splash");

            AppLaunch.idle(Duration.ofSeconds(7));
            save(main, "intro-terms");
            main.findViewById(R.id.action_next).performClick();
            AppLaunch.idle(Duration.ofSeconds(1));
            save(main, "intro-analytics");
            main.findViewById(R.id.action_opt_in).performClick();

            MainActivity home = AppLaunch.awaitHomeScreen(main);
            ViewPager pages = home.findViewById(R.id.pager);
            // setCurrentItem with false skips the scroll animation, and the three idle seconds let
            // the new page load before it is drawn.
            for (int page = 0; page < pages.getAdapter().getCount(); page++) {
                pages.setCurrentItem(page, false);
                AppLaunch.idle(Duration.ofSeconds(3));
                save(home, "home-" + home.getCurrentPage().name().toLowerCase());
            }

            // The drawer view's parent is cast to DrawerLayout, so this step throws if the layout
            // nests the drawer differently.
            DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.NavigationDrawer).getParent();
            drawer.openDrawer(Gravity.START, false);
            AppLaunch.idle(Duration.ofSeconds(1));
            save(home, "navigation-drawer");
        } finally {
            backend.stop();
        }
    }

    private void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A zero width or height is rejected, so the decor view must already be laid out; the
        // qualifiers fix a 360 by 640 dp screen at xhdpi, two pixels per dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        SCREENS.mkdirs();
        // ++mCount numbers the files in the order they are taken, so the first call writes
        // 01-splash.png and the third writes 03-intro-analytics.png.
        try (OutputStream out = new FileOutputStream(new File(SCREENS, String.format("%02d-%s.png", ++mCount, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
