// Stand-in for uk.co.deanwild.materialshowcaseview.Target (MaterialShowcaseView): the spot a
// showcase points at, in window coordinates.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Point;

public interface Target {
    Point getPoint();

    int getRadius();
}
