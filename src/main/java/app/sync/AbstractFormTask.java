/*
 * Tracks the upload progress of one form, its pictures and its signature, and works out a stage
 * from the form's three posted flags. A subclass sets `form` and then calls loadItems and
 * loadFileRecord. These read the picture and signature rows for that form id from the application
 * database and pass each file that exists on disk and is still unposted to onItemFile or
 * onRecordFile. findItemByName marks a matching picture as posted in memory, and allItemsUploaded
 * checks the whole list. refresh recomputes the stage and then calls onStageReady. `items` stays
 * null until loadItems runs, so the methods that walk it must come after that call.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

import app.core.TransitCheckApplication;
import app.data.forms.PostForm;
import app.data.forms.PostPicture;
import app.data.forms.PostSignature;

import java.io.File;
import java.util.List;

public abstract class AbstractFormTask {
    protected PostForm form;
    protected PostSignature fileRecord;
    protected FormStage stage;
    /**
     * Set once in loadItems from the database state; findItemByName does not lower it when it
     * marks a picture posted.
     */
    protected int pendingCount;
    private List<PostPicture> items;

    public enum FormStage
    {
        INVALID, POST_FORM, POST_PICTURES, POST_SIGNATURE, COMPLETED
    }

    private int countPendingItems()
    {
        int counter = 0;
        for(int i = 0; i < items.size(); i++) {
            boolean postedValue = items.get(i).getIsPicturePosted().equals( PostPicture.STATE_NOT_POSTED );
            if ( postedValue)
                counter++;
        }
        return counter;
    }

    private void updateStage()
    {
        // This local shadows the field until the final assignment. The first FLAG_NO in the order
        // form, pictures, signature wins. If no flag is FLAG_NO but one is also not FLAG_YES, the
        // stage stays INVALID.
        FormStage stage = FormStage.INVALID;

        if ( form.getFormPosted().equals(PostForm.FLAG_NO) ) {
            stage = FormStage.POST_FORM;
        }else if ( form.getPicturesPosted().equals(PostForm.FLAG_NO) ){
            stage = FormStage.POST_PICTURES;
        }else if ( form.getSignaturePosted().equals(PostForm.FLAG_NO) ){
            stage = FormStage.POST_SIGNATURE;
        }else if ( form.getFormPosted().equals(PostForm.FLAG_YES) &&
            form.getPicturesPosted().equals(PostForm.FLAG_YES) &&
            form.getSignaturePosted().equals(PostForm.FLAG_YES)) {

            stage = FormStage.COMPLETED;
        }
        this.stage = stage;

    }

    protected PostPicture findItemByName(String fileName)
    {
        for(int i = 0; i < items.size(); i++) {
            if ( items.get(i).getPicturePath().equals(fileName) ) {
                // Only the in-memory item changes here, which is what allItemsUploaded later sees.
                // The path must match exactly; otherwise the method returns null.
                items.get(i).setIsPicturePosted(PostPicture.STATE_POSTED); // mark posted
                return items.get(i);
            }
        }
        return null;
    }

    protected void loadItems() {
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        items = PostPicture.getAllPicturesForForm(db, form.getFormId());
        // Counted before the file loop, so a pending picture whose file is missing from disk still
        // counts but gets no onItemFile call.
        pendingCount = countPendingItems();

        for(int i = 0; i < items.size(); i++){
            PostPicture picture = items.get(i);
            boolean postedValue = picture.getIsPicturePosted().equals( PostPicture.STATE_NOT_POSTED );
            if ( postedValue) {
                File file = new File(picture.getPicturePath());
                if ( file.exists())
                    onItemFile(file);
            }
        }
    }

    protected void loadFileRecord()
    {
        SQLiteDatabase db = TransitCheckApplication.getInstance().getReadableDatabase();
        fileRecord = PostSignature.getSignatureForForm(db, form.getFormId());
        // A null signature path skips the callback, but a null record returned by
        // getSignatureForForm is not guarded.
        if ( fileRecord.getSignaturePath() != null) {
            File sigFile = new File(fileRecord.getSignaturePath());
            if ( sigFile.exists())
                onRecordFile(sigFile);
        }
    }

    protected boolean allItemsUploaded()
    {
        // An empty picture list counts as fully uploaded.
        boolean uploaded = true;

        for(int i = 0; i < items.size(); i++) {
            if ( items.get(i).getIsPicturePosted().equals( PostPicture.STATE_NOT_POSTED ) ) {
                uploaded = false;
                break;
            }
        }
        return uploaded;
    }

    protected void refresh()
    {
        updateStage();
        onStageReady();
    }

    protected abstract void onItemFile(File imgFile);
    protected abstract void onRecordFile(File file);
    protected abstract void onStageReady();
}
