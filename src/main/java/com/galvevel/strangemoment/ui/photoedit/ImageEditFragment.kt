/*
 * Main photo-edit screen that either reuses the activity's working bitmap or loads the photo from
 * the intent's path and stores it there. Rotate and crop change that shared bitmap. Confirm saves
 * it as a JPEG under the app's files directory and returns the file path as the activity result,
 * while cancel closes the activity.
 */
package com.galvevel.strangemoment.ui.photoedit

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.blankj.utilcode.util.ImageUtils
import com.galvevel.strangemoment.R
import java.io.File

class ImageEditFragment : BasePhotoEditFragment(), View.OnClickListener {
    private var activity: PhotoEditActivity? = null
    private var imageView: ImageView? = null
    private fun initImageView(view: View) {
        imageView = view.findViewById(R.id.img_photo_edit)
        // Returning from the crop screen rebuilds this view, so this branch shows the bitmap kept
        // on the activity rather than reloading the file and losing edits.
        if (getEditBitmap() != null) {
            // 存在编辑中返回图片则加载状态
            imageView!!.setImageBitmap(getEditBitmap())
        }else{
            // The 500 and 500 are passed to ImageUtils as the maximum width and height for
            // decoding the file.
            val bitmap = ImageUtils.getBitmap(getPhotoPath(), 500, 500)
            if (bitmap == null){
                // If the photo can't be decoded, the activity closes without setting a result.
                if (getActivity() != null) {
                    getActivity()!!.finish()
                }
                return
            }
            // 显示新的图片，并存入编辑状态
            imageView!!.setImageBitmap(bitmap)
            this.sendBitmapToActivity(bitmap)
        }
    }

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_photoedit_image, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity() as PhotoEditActivity?
    }

    @Override
    override fun initView(view: View) {
        initImageView(view)
        // 设置确认按钮文字
        val msgButtonOk = getString(R.string.msg_btn_ok)
        val acceptButton = view.findViewById<View>(R.id.btn_accept) as Button
        acceptButton.text = msgButtonOk
        // 绑定按钮事件
        val ids = intArrayOf(
            R.id.btn_cancel,
            R.id.btn_accept,
            R.id.btn_rotate,
            R.id.btn_crop
        )
        for (id in ids) {
            view.findViewById<View>(id)!!.setOnClickListener(this)
        }
    }

    @Override
    override fun onClick(v: View) {
        if (v.id == R.id.btn_cancel) {
            // 取消编辑图片
            getActivity()!!.finish()
        } else if (v.id == R.id.btn_accept) {
            // With nothing to save, cancellation is reported instead of a path.
            if (getEditBitmap() == null){
                getActivity()!!.setResult(Activity.RESULT_CANCELED)
                getActivity()!!.finish()
                return
            }
            // 保存图片
            val file: File
            // Each save gets a new name built from the current time in milliseconds, so earlier
            // saved images are not overwritten.
            val filePath: String = context!!.filesDir.toString() + "/images/img_" + System.currentTimeMillis() + ".jpg"
            file = File(filePath)
            try {
                val result = ImageUtils.save(getEditBitmap(), file, Bitmap.CompressFormat.JPEG)
                // On a failed or throwing save the method returns early, leaving the activity open
                // with no result set so confirm can be pressed again.
                if (!result){return}
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            //返回图片路径
            val result = Intent()
            result.putExtra("path", file.absolutePath)
            getActivity()!!.setResult(Activity.RESULT_OK, result)
            // 确定图片编辑内容，并关闭页面
            getActivity()!!.finish()
        } else if (v.id == R.id.btn_rotate) {
            if (getEditBitmap() == null){
                return
            }
            if (imageView == null) {
                return
            }
            // 图片顺时针旋转90度
            val bitmap = ImageUtils.rotate(getEditBitmap(), 90, 0F,0F)
            imageView!!.setImageBitmap(bitmap)
            sendBitmapToActivity(bitmap)
        } else if (v.id == R.id.btn_crop) {
            // 调入裁剪模块
            showCropFragment()
        }
    }
}
