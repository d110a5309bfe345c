/*
 * Single-field input dialog with a header, a hint and an optional starting value. Save hands the
 * entered text to an OnDialogSaveListener on a background AsyncTask. A true result closes the
 * dialog; any other outcome shows an error toast and keeps the dialog open so the user can retry.
 * Cancel just dismisses.
 */
package travel.year.one.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import travel.year.one.R;

public class EditDialog extends AlertDialog {

    /**
     * Read by the background task at save time, so a listener set after construction but before
     * Save is pressed is the one used.
     */
    OnDialogSaveListener listener = null;
    EditText editView = null;
    /**
     * Works any time after construction, because the constructor assigns editView. Digits with a
     * decimal point are allowed.
     */
    public void setOnlyNumbers() {
        editView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }



    public EditDialog(final Activity activity, String header, String value, String hint) {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.edit_dialog, null);
        final TextView headerView = (TextView) view.findViewById(R.id.edit_dialog_header);
        editView = (EditText) view.findViewById(R.id.edit_dialog_input);

        headerView.setText(header);
        editView.setHint(hint);
        if(value != null)
            editView.setText(value);

        view.findViewById(R.id.edit_dialog_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read on the UI thread before the task starts, and the background
                // step only sees this copy.
                final String nval = editView.getText().toString();

                AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Empty input, or no listener, counts as failure without the listener
                        // being called.
                        return listener != null && nval.length() != 0 ? listener.execute(nval) : false;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        if(aBoolean) {
                            EditDialog.this.dismiss();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.settings_edit_dialog_error), Toast.LENGTH_LONG).show();
                        }
                    }
                };
                task.execute();
            }
        });

        view.findViewById(R.id.edit_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditDialog.this.dismiss();
            }
        });

        setView(view);
    }

    public void setOnSaveListener(OnDialogSaveListener listener) {
        this.listener = listener;
    }



    public interface OnDialogSaveListener {
        /**
         * Runs on the AsyncTask's background thread and returns whether the value was accepted.
         */
        public boolean execute(String value);
    }


}
