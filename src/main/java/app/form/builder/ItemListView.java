/*
 * Turns an ordered list of form model objects into a flat list of summary views. buildViews walks
 * the items once. A page starts a new container that later fields attach to, and images are
 * gathered into one picture slider that is flushed into the current container. A step, page or
 * file item closes the open container and adds it to the output. The container, its has-views
 * flag, the pending-image flag and the last completed-by label are fields shared across
 * iterations, so the result depends on item order. In signature-capture mode the created signature
 * layout is kept for getSignature.
 */
package app.form.builder;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.mivolix.transitforms.ui.PagedScrollLayout;

import app.form.R;
import app.dialog.SignatureLayout;
import app.forms.model.ChoiceList;
import app.forms.model.CodeItem;
import app.forms.model.FormFile;
import app.forms.model.FormPage;
import app.forms.model.FormStep;
import app.forms.model.FormSummary;
import app.forms.model.OptionList;
import app.forms.model.PercentItem;
import app.forms.model.ProgressItem;
import app.forms.model.Question;
import app.forms.model.TextField;
import app.form.signature.CheckBoxGroupView;
import app.form.signature.DetailItemView;
import app.form.signature.ImageItemView;
import app.form.signature.ItemContainerView;
import app.form.signature.RadioGroupView;
import app.form.signature.SignatureFileView;
import app.form.signature.SignatureItemView;
import app.form.signature.SingleLineItemView;
import app.form.signature.TimestampedItemView;
import app.form.signature.TwoLineItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 *
 * Builds a list of views to show the form summary
 */

public class ItemListView extends LinearLayout {
  /**
   * GET_FORM_SIGNATURE adds an empty signature pad for a file item, while SHOW_SIGNATURE adds the
   * stored signature file and the signer's name.
   */
  public enum ViewMode { GET_FORM_SIGNATURE, SHOW_SIGNATURE }

  /**
   * Output list that is never cleared, so a second buildViews call returns the earlier views as
   * well.
   */
  private final List<View> views = new ArrayList<>();
  private Context context;
  private String lastLabel;
  private Activity activity;
  /**
   * Open page container, null until the first page item; attachToGroup drops fields that arrive
   * while it is null.
   */
  private ItemContainerView currentGroup = null;
  /**
   * Set only through attachToGroup. The page title goes in directly, so a page holding nothing but
   * its title is never added to views.
   */
  private boolean groupHasViews = false;
  /**
   * True once an image has been put into pictureSlider since the last flush.
   */
  private boolean hasPendingImage = false;
  private PagedScrollLayout pictureSlider;
  private SignatureLayout signature;
  private ViewMode mode;

  public ItemListView(Activity activity, Context context, ViewMode mode) {
    super(context);
    this.context = context;
    this.activity = activity;
    this.mode = mode;
    pictureSlider = new PagedScrollLayout(activity, context, null);
  }

  private void attachToGroup (View view) {
    if (currentGroup != null) {
      groupHasViews = true;
      currentGroup.addItem(view);
    }
  }

  /**
   * Adds the collected images as one slider to the open container and starts a new slider;
   * currentGroup must be set whenever images are pending.
   */
  private void flushPictureSlider() {
    if (hasPendingImage) {
      hasPendingImage = false;
      currentGroup.addItem(pictureSlider.getPictureSlider());
      pictureSlider = new PagedScrollLayout(activity, context, null);
    }
  }

  /**
   * The contains check keeps a group from being added twice. After a step closes a page, later
   * fields still attach to the same container, and closing it again must not duplicate it.
   * Resetting the flag means a second close only happens after new views have arrived.
   */
  private void closeGroup() {
    if (currentGroup != null && groupHasViews) {
      if (!views.contains(currentGroup)) {
        views.add(currentGroup);
      }
      groupHasViews = false;
    }
  }

  /**
   * The checks are separate ifs rather than else-ifs, so an object matching several model types is
   * handled by each matching branch.
   */
  public List<View> buildViews(List<Object> items) {
    for (Object item : items) {
      if (item instanceof FormSummary) {
        FormSummary summary = (FormSummary) item;
        // Kept for the signed-by line of a later file item in SHOW_SIGNATURE mode.
        lastLabel = summary.getCompletedBy();
        views.add(new TimestampedItemView(context, summary.getName(), lastLabel, summary.getPortalId()).getItem());
      }
      if (item instanceof FormStep) {
        closeGroup();

        FormStep step = (FormStep)item;
        views.add(new DetailItemView(context, step.getId(), step.getLabel()).getItem());
      }
      if (item instanceof FormPage) {
        // Images of the previous page are flushed before its container is closed, so the slider
        // lands in that page's container.
        flushPictureSlider();
        closeGroup();

        currentGroup = new ItemContainerView(context, null);

        FormPage page = (FormPage)item;
        currentGroup.addItem(new SingleLineItemView(context, page.getTitle()).getItem());
      }
      if (item instanceof TextField) {
        TextField textField = (TextField)item;
        attachToGroup(new TwoLineItemView(context, textField.getLabel(), textField.getValue()).getItem());
      }
      if (item instanceof CodeItem) {
        CodeItem codeItem = (CodeItem)item;
        // Codes are upper-cased with a fixed locale so the shown text does not vary with the
        // device language.
        attachToGroup(new TwoLineItemView(context, codeItem.getLabel(), codeItem.getValue().toUpperCase(Locale.US)).getItem());
      }
      if (item instanceof PercentItem) {
        PercentItem textField = (PercentItem)item;
        // The value gets a spaced percent sign, so 75 is shown as "75 %".
        attachToGroup(new TwoLineItemView(context, textField.getLabel(), textField.getValue() + " %" ).getItem());
      }
      if (item instanceof ChoiceList) {
        ChoiceList choiceList = (ChoiceList)item;
        attachToGroup(new CheckBoxGroupView(context, choiceList.getName(), choiceList.getItems()));
      }
      if (item instanceof OptionList) {
        OptionList optionList = (OptionList)item;
        attachToGroup(new RadioGroupView(context, optionList.getName(), optionList.getItems()));
      }
      if (item instanceof ProgressItem) {
        ProgressItem signatureItem = (ProgressItem)item;
        attachToGroup(new SignatureItemView(context, signatureItem.getLabel(), signatureItem.getValue(), -1));
      }
      if (item instanceof Question) {
        Question signatureItem = (Question)item;
        // The view is built even for a null path but only goes into the slider when a path exists;
        // Glide loads the image from that file asynchronously.
        ImageItemView imageView = new ImageItemView(context, activity, signatureItem.getText());
        if (signatureItem.getText() != null) {
          hasPendingImage = true;
          Glide.with(this).load(new File(signatureItem.getText())).into(imageView.getImageView());
          pictureSlider.addPicture(imageView.getItem());
        }
      }
      if (item instanceof FormFile) {
        FormFile formFile = (FormFile)item;
        // The open page is closed first, so the signature header and the pad or file sit at the
        // top level rather than inside a container.
        closeGroup();
        switch (mode) {
          case GET_FORM_SIGNATURE:
            views.add(new DetailItemView(context, context.getString(R.string.signature_header), context.getString(R.string.signature_prompt)).getItem());
            signature = new SignatureLayout(activity, activity, false);
            views.add(signature);
            break;
          case SHOW_SIGNATURE:
            // Relies on lastLabel having been set by an earlier FormSummary item.
            views.add(new DetailItemView(context, context.getString(R.string.signature_header), context.getString(R.string.signed_by)+" "+lastLabel.toUpperCase(Locale.US)).getItem());
            views.add(new SignatureFileView(context, formFile.getFile()).getItem());
            break;
        }
      }
    }
    // One more flush and close so that images and fields after the last boundary reach the output.
    flushPictureSlider();
    closeGroup();
    return views;
  }

  /**
   * Null unless a file item was built in GET_FORM_SIGNATURE mode; with several such items it is
   * the last pad created.
   */
  public SignatureLayout getSignature() {
    return signature;
  }
}
