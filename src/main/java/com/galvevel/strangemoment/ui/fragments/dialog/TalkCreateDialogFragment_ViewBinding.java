/*
 * Connects TalkCreateDialogFragment to its inflated layout. The constructor finds the name,
 * content and checkbox views by id, stores them in the fragment, and then wires the camera,
 * gallery, yes and no buttons to the matching click methods. ButterKnife.bind in the fragment
 * creates this binding, and unbind clears both the fields and the listeners.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvevel.strangemoment.R;

public class TalkCreateDialogFragment_ViewBinding implements Unbinder {
  private TalkCreateDialogFragment target;

  /**
   * Kept only so that unbind can detach the listener from each button.
   */
  private View viewCamera;

  private View viewGallery;

  private View viewYes;

  private View viewNo;

  public TalkCreateDialogFragment_ViewBinding(final TalkCreateDialogFragment target, View source) {
    this.target = target;

    View view;
    // A missing id makes findRequiredViewAsType throw and name the field from the quoted text; a
    // view of another type fails the cast in the same way.
    target.m_txtName = Utils.findRequiredViewAsType(source, R.id.txt_name, "field 'm_txtName'", TextView.class);
    target.m_txtContent = Utils.findRequiredViewAsType(source, R.id.txt_content, "field 'm_txtContent'", EditText.class);
    target.m_chkAttached = Utils.findRequiredViewAsType(source, R.id.chk_attached, "field 'm_chkAttached'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btn_camera, "method 'onCameraBtn_Click'");
    viewCamera = view;
    // Clicks that arrive before the main thread next runs its queue are ignored, so one tap opens
    // one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraBtn_Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gallery, "method 'onGalleryBtn_Click'");
    viewGallery = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryBtn_Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_yes, "method 'onCreateBtn_Click'");
    viewYes = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateBtn_Click();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_no, "method 'onNoBtn_Click'");
    viewNo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoBtn_Click();
      }
    });
  }

  @Override
  public void unbind() {
    TalkCreateDialogFragment target = this.target;
    // Calling unbind a second time throws instead of clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_txtName = null;
    target.m_txtContent = null;
    target.m_chkAttached = null;

    // Removing the listeners lets the views stop referencing the fragment once it is gone.
    viewCamera.setOnClickListener(null);
    viewCamera = null;
    viewGallery.setOnClickListener(null);
    viewGallery = null;
    viewYes.setOnClickListener(null);
    viewYes = null;
    viewNo.setOnClickListener(null);
    viewNo = null;
  }
}
