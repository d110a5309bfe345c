/*
 * Shows a name, a photo and a description in a full-screen alert dialog with a close button. The
 * photo loads through a DownloadImageTask run on a private single-thread executor.
 */
package travel.year.one.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import travel.year.one.R;
import travel.year.one.utils.DownloadImageTask;

public class DetailsDialog extends AlertDialog {


    public DetailsDialog(final Activity activity, String name, String photo, String description) {
        super(activity);
        // The full-screen flag is set on the dialog's window before the content view is attached,
        // so the status bar is hidden while the dialog shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.details_dialog, null);

        final ExecutorService threadpool = Executors.newSingleThreadExecutor();
        ImageView iview = (ImageView) view.findViewById(R.id.details_image);
        TextView nview = (TextView) view.findViewById(R.id.details_name);
        TextView dview = (TextView) view.findViewById(R.id.details_description);

        nview.setText(name);
        dview.setText(description);

        DownloadImageTask task = new DownloadImageTask(iview, false, false);
        task.executeOnExecutor(threadpool, photo);
        // After shutdown the executor accepts no more tasks but still runs the submitted download,
        // and then its thread ends.
        threadpool.shutdown();

        // No gesture detector is attached here, so this button is the dialog's own way to dismiss
        // it.
        view.findViewById(R.id.details_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailsDialog.this.dismiss();
            }
        });

        setView(view);
    }


}
