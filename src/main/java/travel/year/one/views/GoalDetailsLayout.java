/*
 * Linear layout that, through the DefaultBehavior annotation, gets GoalDetailsBehavior attached
 * when placed directly in a CoordinatorLayout. The three constructors cover creation from code and
 * XML inflation.
 */
package travel.year.one.views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.widget.LinearLayout;

@CoordinatorLayout.DefaultBehavior(GoalDetailsBehavior.class)
public class GoalDetailsLayout extends LinearLayout {


    public GoalDetailsLayout(Context context) {
        super(context);
    }

    public GoalDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoalDetailsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
