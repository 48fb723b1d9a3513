/*
 * Shows a dialog that the user cannot dismiss with Back or an outside tap. Its title comes from
 * the launching intent's "title" extra, and it offers to open the "url" extra in an app that
 * handles ACTION_VIEW. Both buttons finish the activity. If the intent has no extras, onCreate
 * returns before building a dialog and without calling finish.
 */
package com.fenremex.security;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class FirebaseNotificationActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent data = getIntent();

        if (data.getExtras() == null){
            return;
        }
        // Either extra may be missing; a null title simply leaves the dialog without a title.
        final String title = data.getExtras().getString("title");
        final String url = data.getExtras().getString("url");

        AlertDialog.Builder dialog =  new AlertDialog.Builder(this)
                .setTitle(title)
                .setPositiveButton("OPEN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a url there is nothing to open; the dialog only closes.
                        if (url != null) {
                            Uri webpage = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            // NEW_TASK starts the viewer in its own task, separate from this
                            // activity's task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        // Runs whether or not a url was present, so this activity does not stay
                        // behind the viewer.
                        finish();
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false);

        dialog.show();
    }

}
