/*
 * Builds an alert dialog for one award, with its image, name, header and description, a button to
 * share the award as plain text and a button to open the achievements screen. An award with a null
 * ID is shown as not yet earned, with a faded image, no share button and a progress text. The
 * image loads through a DownloadImageTask on its own single-thread executor. Touches on the
 * content go to a gesture detector, and its listener dismisses the dialog on a leftward fling.
 */
package travel.year.one.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.activities.AchievementsActivity;
import travel.year.one.activities.Application;
import travel.year.one.entities.Award;
import travel.year.one.utils.DownloadImageTask;

public class AwardDialog extends AlertDialog {

    /**
     * Created in the constructor before the touch listener that feeds it is attached, so it is set
     * whenever a touch arrives.
     */
    private GestureDetectorCompat mDetector;


    public AwardDialog(final Activity activity, final Award award) {
        super(activity);

        // The visible frame of the calling activity's window sets the width. The content gets a
        // minimum of 90% of it, for example 648 px on a 720 px wide frame.
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.award_dialog, null);
        view.setMinimumWidth((int) (displayRectangle.width() * 0.9f));

        mDetector = new GestureDetectorCompat(activity, new MyGestureListener());

        // Each dialog gets its own executor. Calling shutdown right after the task is submitted
        // still runs the queued download, and then lets the thread end.
        final ExecutorService threadpool = Executors.newSingleThreadExecutor();
        ImageView iview = (ImageView) view.findViewById(R.id.award_image);
        TextView hview = (TextView) view.findViewById(R.id.award_header);
        TextView nview = (TextView) view.findViewById(R.id.award_name);
        TextView dview = (TextView) view.findViewById(R.id.award_description);

        nview.setText(award.getName());

        // A null ID marks an award not yet reached. The first format argument is the percentage
        // done: 100 minus the remaining percentage truncated to an int, so a remaining 35.6 gives
        // 65.
        if(award.getID() == null) {
            view.findViewById(R.id.award_share).setVisibility(View.GONE);
            hview.setText(activity.getString(R.string.award_future_header));
            dview.setText(Html.fromHtml(Application.getContext().getString(R.string.award_future_description, 100 - award.getRemainingProc().intValue(), award.getRemainingDistance().intValue())));
            iview.setAlpha(0.29f);
        } else {
            hview.setText(activity.getString(R.string.award_header));
            dview.setText(award.getDescription());
        }

        DownloadImageTask task = new DownloadImageTask(iview, false, true, award.getRemainingProc());
        task.executeOnExecutor(threadpool, award.getPhoto());
        threadpool.shutdown();

        view.findViewById(R.id.award_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, award.getShareDescription());
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, award.getShareTitle());
                // If no app can take the share intent, the exception is caught and the tap does
                // nothing.
                try {
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.award_share_action)));
                } catch (ActivityNotFoundException e) {}
            }
        });

        view.findViewById(R.id.award_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AchievementsActivity.class);
                activity.startActivity(intent);
            }
        });

        // Every touch goes to the detector. Its return value, true from onDown, keeps the rest of
        // the gesture coming to this view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });


        setView(view);
    }


    /**
     * Any fling with negative horizontal velocity (leftward) dismisses the dialog. Other flings
     * are not consumed. The down event is taken, so that the rest of the gesture arrives.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            if (velocityX < 0) {
                AwardDialog.this.dismiss();
                return true;
            }

            return false;
        }


    }

}
