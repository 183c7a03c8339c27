/*
 * Static read-only lookups for the sync layer. One lists the stored form file names with the
 * letter F removed. The other two gather forms from the application database. collectItemsById
 * merges PostForm rows that still have something to post, then completed forms, then edited forms,
 * all keyed by the form id string. collectCompleteForms returns the PostForm rows whose three
 * flags are all FLAG_YES.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

import app.core.TransitCheckApplication;
import app.data.forms.FormCompleted;
import app.data.forms.FormEdit;
import app.data.forms.PostForm;
import app.dialog.FormFiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FormQueries {

    public static String[] listStoredFileNames() {
        // File.list returns null when the directory is missing or cannot be read, and that case
        // yields an empty array.
        String items[] = FormFiles.getFormsDir().list();
        if (items != null) {
            String names[] = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                String name = items[i];
                // replaceAll treats "F" as a pattern and strips every uppercase F in the name, for
                // example "F12" becomes "12".
                names[i] = name.replaceAll("F", "");
            }
            return names;
        }
        return new String[0];
    }

    public static HashMap<String,Object> collectItemsById()
    {
        HashMap<String,Object> forms = new HashMap<>();
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        List<PostForm> existingForms = PostForm.getAllForms(db);
        List<FormCompleted> completedForms = FormCompleted.getAllForms(db);
        List<FormEdit> editedForms = FormEdit.getAllForms(db);

        for(PostForm f : existingForms)
        {
            boolean formPending = f.getFormPosted().equals(PostForm.FLAG_NO);
            boolean picturesPending = f.getPicturesPosted().equals(PostForm.FLAG_NO);
            boolean signaturePending = f.getSignaturePosted().equals(PostForm.FLAG_NO);

            // Any single FLAG_NO is enough to count the form as still pending.
            if ( formPending || picturesPending || signaturePending )
                forms.put(f.getFormId().toString(), f);
        }

        // Same-id entries overwrite earlier ones, so an edited form replaces a completed one,
        // which replaces a pending PostForm.
        for(FormCompleted f : completedForms)
            forms.put(f.getFormId().toString(), f);

        for(FormEdit f : editedForms)
            forms.put(f.getFormId().toString(), f);

        return forms;
    }

    public static List<PostForm> collectCompleteForms()
    {
        List<PostForm> forms = new ArrayList<>();
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        List<PostForm> existing = PostForm.getAllForms(db);
        for(PostForm check : existing)
        {
            boolean formReady = check.getFormPosted().equals(PostForm.FLAG_YES) &&
                check.getPicturesPosted().equals(PostForm.FLAG_YES) && check.getSignaturePosted().equals(PostForm.FLAG_YES);

            if ( formReady )
                forms.add(check);
        }
        return forms;
    }
}
