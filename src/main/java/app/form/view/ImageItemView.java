/*
 * Wraps one inflated image row in a form section. Tapping the image opens it through
 * FileUtils.showImageDialog with the path given at construction. The delete button asks for
 * confirmation through FormDialogs.showConfirmUpdate, passing the section id, the image id and the
 * form's section index.
 */
package app.form.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.mivolix.android.safefleet.R;
import app.dialog.FileUtils;
import app.dialog.FormDialogs;

import com.mivolix.transitforms.activities.ActivityForm;

// Adds layout to a picture item
public class ImageItemView extends LinearLayout {

    private ImageView imageView;
    private ActivityForm form;
    /**
     * Kept for the delete button, which hands them to the confirm dialog.
     */
    private Long sectionId, imageViewId;

    public ImageItemView(Context context, ActivityForm actvForm, Long sectionId, Long imageId, final String imagePath){
        super(context);
        this.form = actvForm;
        this.sectionId = sectionId;
        this.imageViewId = imageId;
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.image_item_edit, null);
        // intValue keeps only the low 32 bits of the id. The outer layout and the inner ImageView
        // both get this same view id.
        setId(imageId.intValue());

        RelativeLayout imageItem = (RelativeLayout) v.findViewById(R.id.IMAGE_ROOT);
        imageItem.setGravity(Gravity.END);
        this.imageView = (ImageView) v.findViewById(R.id.IMAGE_VIEW);
        imageView.setId(imageId.intValue());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the path captured at construction; the view keeps no other reference to it.
                FileUtils.showImageDialog(form, imagePath);
            }
        });

        AppCompatImageButton btn = (AppCompatImageButton)v.findViewById(R.id.IMAGE_DELETE_BUTTON);
        // Deletion goes through a confirm dialog. sectionIndex is read at click time, not at
        // construction.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //pass in the sectionId, imageViewId, and formState sectionIndex
                FormDialogs.showConfirmUpdate(form, ImageItemView.this.sectionId, ImageItemView.this.imageViewId,
                        form.formState.sectionIndex);
            }
        });
        LayoutParams itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        v.setLayoutParams(itemParams);
        addView(v);
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    public ImageItemView getItem(){
        return this;
    }

    public Long getImageViewId() {
        return imageViewId;
    }
}
