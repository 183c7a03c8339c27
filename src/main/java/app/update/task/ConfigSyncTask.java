/*
 * Cleans up local form data. runTask opens the readable database into the inherited field and
 * deletes every form reported complete. It then clears the files of each stored file name that has
 * no key in the lookup map. The database must be assigned before registerAll, which passes it to
 * PostForm.deleteForm.
 */
package app.update.task;

import android.os.Bundle;

import app.core.TransitCheckApplication;
import app.data.forms.PostForm;
import app.dialog.FormFiles;
import app.sync.FormQueries;
import app.task.Task;

import java.util.HashMap;
import java.util.List;

public class ConfigSyncTask extends Task
{
    ConfigSyncTask(Bundle args)
    {
        super(args, 100);
    }

    private void runMissingTasks(HashMap<String, Object> lookup)
    {
        for (String fileName : FormQueries.listStoredFileNames())
        {
            if (!lookup.containsKey(fileName))
            {
                // No entry for this file name: clear its files
                FormFiles formFiles = new FormFiles(fileName);
                formFiles.clearAll();
            }
        }
    }

    private void registerAll(List<PostForm> forms)
    {
        for (PostForm post : forms)
        {
            PostForm.deleteForm(database, post.getFormId());
        }
    }

    @Override
    public void runTask()
    {
        database = TransitCheckApplication.getInstance().getReadableDatabase();
        registerAll(FormQueries.collectCompleteForms());
        runMissingTasks(FormQueries.collectItemsById());
    }
}
