package com.garsavex.view;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import com.garsavex.R;
import com.garsavex.models.Language;

/**
 * A basic presenter for the splash screen activity.
 * Just shows the splash image for two seconds.
 *
 * For additional functionality such as pre-loading data or showing a logo bug,
 * please define a new SplashScreenPresenter.
 */
public class DefaultSplashScreenPresenter implements SplashScreenPresenter {

    @Override
    public void showSplashScreen(View splashScreenRootView, Language language) {
        ImageView splashImageView = (ImageView) splashScreenRootView.findViewById(R.id.splash_screen_image);

        Resources resources = splashScreenRootView.getResources();
        // The drawable name is built from the Language's toString(), for example "ic_splash_"
        // followed by that text.
        String drawableName = "ic_splash_" + language;
        // getIdentifier returns 0 if no drawable of that name exists in the "com.garsavex"
        // package.
        int drawableId = resources.getIdentifier(drawableName, "drawable", "com.garsavex");
        splashImageView.setImageResource(drawableId);
    }

    @Override
    public long getMinimumSplashScreenDurationMilliseconds() {
        // Two seconds is the minimum time, in milliseconds, that the splash screen stays visible.
        return 2000;
    }

    @Override
    public void removeCallbacks() {
        // do nothing
    }
}
