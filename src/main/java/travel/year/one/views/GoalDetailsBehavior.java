/*
 * Coordinator behavior that turns vertical nested scrolling into resizing of a goal details header
 * and map. Scrolling down shrinks them and scrolling up grows them back, within heights learned
 * from the largest sizes seen. A direction counter keeps a single reversed scroll event from
 * flipping the resizing.
 */
package travel.year.one.views;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.LinearLayout;

import travel.year.one.R;

public class GoalDetailsBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Largest heights seen so far. They are the upper bounds for the header and the map, and the
     * action bar's maximum is the header's lower bound.
     */
    private int maxHeaderHeight = 0;
    private int maxActionBarHeight = 0;
    private int maxMapHeight = 0;
    private int scroll_cnt = 0;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return true;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        View header = coordinatorLayout.findViewById(R.id.goal_details_header);
        View actionbar = coordinatorLayout.findViewById(R.id.goal_details_actionbar);
        View map = coordinatorLayout.findViewById(R.id.goal_details_map_parent);

        maxHeaderHeight = Math.max(header.getHeight(), maxHeaderHeight);
        maxActionBarHeight = Math.max(actionbar.getHeight(), maxActionBarHeight);
        maxMapHeight = Math.max(map.getHeight(), maxMapHeight);

        // The counter runs from -5 to 5, and its sign must match dy's. Starting from 5, six upward
        // events are needed before growing begins.
        if(dy < 0) scroll_cnt--;
        if(dy > 0) scroll_cnt++;
        scroll_cnt = Math.max(scroll_cnt, -5);
        scroll_cnt = Math.min(scroll_cnt, 5);

        if((scroll_cnt > 0 && dy > 0) || (scroll_cnt < 0 && dy < 0)) {
            int hh = header.getHeight() - dy;
            hh = Math.max(maxActionBarHeight, hh);
            hh = Math.min(maxHeaderHeight, hh);
            // The map takes up whatever scroll the header could not. With a header of 60, an
            // action bar of 56 and a dy of 30, hh becomes 56 and the map shrinks by 26, staying
            // between half its maximum and its maximum.
            int mh = map.getHeight() - dy + header.getHeight() - hh;
            mh = Math.max(maxMapHeight / 2, mh);
            mh = Math.min(maxMapHeight, mh);

            header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, hh));
            map.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mh));
        }
    }


}
