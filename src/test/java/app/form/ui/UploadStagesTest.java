package app.form.ui;

import static com.mivolix.transitforms.activities.FormScreens.*;
import static org.junit.Assert.*;

import app.data.forms.PostForm;
import app.data.forms.PostPicture;
import app.data.forms.PostSignature;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;
import testsupport.AppTestRunner;
import testsupport.Tablet;

/** The upload's stages against the portal's replies: a refused stage keeps the form queued there and sends nothing after it. */
@RunWith(AppTestRunner.class)
public class UploadStagesTest {
    static PostForm queued(int id, String json) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "forms/F" + id + "/S0/M77");
        dir.mkdirs();
        new PostForm(db(), id, json, PostForm.FLAG_NO).save();
        new PostPicture(db(), id, jpeg(new File(dir, "123.jpg")).getPath()).store();
        new PostSignature(db(), id, jpeg(new File(dir.getParentFile().getParentFile(), "signature.jpg")).getPath()).store();
        for (PostForm f : PostForm.getAllForms(db())) {
            if (f.getFormId() == id) {
                return f;
            }
        }
        throw new AssertionError(id);
    }

    static String flags(int id) {
        return one("select is_form_posted || is_pictures_posted || is_signature_posted from post_form where form_id = ?", "" + id);
    }

    @Test
    public void refusedStagesKeepTheFormQueued() throws Exception {
        new Tablet().register();

        new FormUploadController(queued(1, "NOT JSON"));
        tasksDone();
        assertEquals(1, PortalServer.posts("form").size());
        assertEquals("the portal can't read it: nothing is posted", "000", flags(1));
        assertTrue(PortalServer.posts("form-picture").isEmpty());

        PostForm known = queued(2, "{\"TEMPLATE_ID\":601}");
        known.setFormPosted(PostForm.FLAG_YES);
        known.setPortalId(424242);
        known.updateRow(db());
        new FormUploadController(known);
        tasksDone();
        assertEquals("pictures for a form the portal doesn't know are refused", "100", flags(2));
        assertEquals(1, PortalServer.posts("form-picture").size());
        assertTrue(PortalServer.posts("form-signature").isEmpty());
        assertEquals("0", one("select is_picture_posted from post_pictures where form_id = 2"));

        new FormUploadController(queued(3, "{\"TEMPLATE_ID\":602}"));
        Tablet.await("the upload", () -> "111".equals(flags(3)));
        assertEquals("/api/forms/" + one("select form_portal_id from post_form where form_id = 3") + "/pictures/77/123.jpg",
                PortalServer.posts("form-picture").get(1).path);
    }
}
