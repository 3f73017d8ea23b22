// Stand-in for uk.co.deanwild.materialshowcaseview.ViewTarget (MaterialShowcaseView): a Target at the
// centre of a view, with a radius that covers the view.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }

    @Override
    public int getRadius() {
        return Math.max(mView.getWidth(), mView.getHeight()) / 2;
    }
}
