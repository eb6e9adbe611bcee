/*
 * Connects ContentCreateDialogFragment to its inflated layout. The constructor looks up each
 * required view by id, stores it in the fragment's fields, and wires the gallery, camera, yes and
 * no buttons to the matching click methods. ButterKnife.bind in the fragment creates this binding.
 * unbind undoes the work and may be called only once.
 */
package com.galvevel.strangemoment.ui.fragments.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.galvevel.strangemoment.R;

public class ContentCreateDialogFragment_ViewBinding implements Unbinder {
  private ContentCreateDialogFragment target;

  /**
   * The button views are kept so that unbind can remove their click listeners later.
   */
  private View viewGallery;

  private View viewCamera;

  private View viewYes;

  private View viewNo;

  public ContentCreateDialogFragment_ViewBinding(final ContentCreateDialogFragment target,
      View source) {
    this.target = target;

    View view;
    // A missing id makes the lookup throw, and the quoted text names the field or method in that
    // error.
    target.m_txtContent = Utils.findRequiredViewAsType(source, R.id.txt_content, "field 'm_txtContent'", EditText.class);
    // The gallery button is both a bound field and a click target, so one lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_gallery, "field 'm_btnGallery' and method 'onGalleryBtn_Click'");
    target.m_btnGallery = Utils.castView(view, R.id.btn_gallery, "field 'm_btnGallery'", Button.class);
    viewGallery = view;
    // DebouncingOnClickListener ignores further clicks that arrive before the main thread next
    // runs its queue, so a quick double tap does not start the picker twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryBtn_Click();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.m_alertWarning = Utils.findRequiredViewAsType(source, R.id.txt_warning, "field 'm_alertWarning'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_camera, "method 'onCameraBtn_Click'");
    viewCamera = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCameraBtn_Click();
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
    ContentCreateDialogFragment target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_txtContent = null;
    target.m_btnGallery = null;
    target.mRecyclerView = null;
    target.m_alertWarning = null;

    // The listeners are removed so the views no longer hold a reference back to the fragment.
    viewGallery.setOnClickListener(null);
    viewGallery = null;
    viewCamera.setOnClickListener(null);
    viewCamera = null;
    viewYes.setOnClickListener(null);
    viewYes = null;
    viewNo.setOnClickListener(null);
    viewNo = null;
  }
}
