/*
 * Crop screen that shows the activity's current working bitmap in a CropImageView. Confirm writes
 * the cropped result back to the activity and then pops the back stack. Cancel pops without
 * writing, so the working bitmap stays as it was.
 */
package com.galvevel.strangemoment.ui.photoedit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.galvevel.strangemoment.R
import com.theartofdev.edmodo.cropper.CropImageView

class CropEditFragment : BasePhotoEditFragment(), View.OnClickListener {
    private var activity: PhotoEditActivity? = null
    private var cropImageView: CropImageView? = null

    private fun initCropView(view: View) {
        cropImageView = view.findViewById<View>(R.id.img_photo_crop) as CropImageView
        // With no working bitmap the crop view is left empty, and confirming would then send
        // whatever croppedImage returns for an empty view.
        if (getEditBitmap() != null) {
            cropImageView!!.setImageBitmap(getEditBitmap())
        }
    }

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_photoedit_crop, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as PhotoEditActivity?
    }

    @Override
    override fun initView(view: View) {
        initCropView(view)
        // 设置确认按钮文字
        val msgButtonOk = getString(R.string.common_confirm)
        val acceptButton = view.findViewById<View>(R.id.btn_accept) as Button
        acceptButton.text = msgButtonOk
        // 绑定按钮事件
        val ids = intArrayOf(
            R.id.btn_cancel,
            R.id.btn_accept
        )
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        for ( id in ids) {
            view.findViewById<View>(id)!!.setOnClickListener(this)
        }
    }
    @Override
    override fun onClick(v: View) {
        if (v.id == R.id.btn_cancel) {
            // 取消编辑图片
            getActivity()!!.supportFragmentManager.popBackStack()
        } else if (v.id == R.id.btn_accept) {
            if (cropImageView == null){
                return
            }
            // 确定裁剪结果，并返回上一页面
            sendBitmapToActivity(cropImageView!!.croppedImage)
            getActivity()!!.supportFragmentManager.popBackStack()
        }
    }
}
