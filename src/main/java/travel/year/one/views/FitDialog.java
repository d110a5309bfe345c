/*
 * Alert dialog that shows the fit_dialog layout with a minimum width of 90% of the calling
 * activity's visible window frame, for example 972 px of a 1080 px frame. It adds no buttons or
 * listeners of its own.
 */
package travel.year.one.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import travel.year.one.R;

public class FitDialog extends AlertDialog{

    public FitDialog(Activity activity) {
        super(activity);

        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fit_dialog, null);
        view.setMinimumWidth((int)(displayRectangle.width() * 0.9f));

        setView(view);
    }

}
