/*
 * Shared base for photo-edit screens, which keep the working bitmap on the hosting
 * PhotoEditActivity and read and write it through casts. Subclasses build their views in initView,
 * which runs once the view exists.
 */
package com.galvevel.strangemoment.ui.photoedit

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.galvevel.strangemoment.R

abstract class BasePhotoEditFragment : Fragment() {
    protected fun getEditBitmap(): Bitmap? {
        return (activity as PhotoEditActivity).getBitmap()
    }

    protected fun sendBitmapToActivity(bitmap: Bitmap?) {
        (activity as PhotoEditActivity).setBitmap(bitmap)
    }

    protected fun showCropFragment() {
        val cropFragment = CropEditFragment()
        // Replacing the container and adding to the back stack lets the crop screen return to the
        // previous fragment with popBackStack.
        activity!!.supportFragmentManager.beginTransaction().apply {
            replace(R.id.container, cropFragment)
            addToBackStack(null)
            commit()
        }
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
    }

    abstract fun initView(view: View)

    protected fun getPhotoPath(): String {
        return activity!!.intent.getStringExtra("photoPath")!!
    }
}
