/*
 * Shows one image full screen, loading it with Glide from the URL in the "EXTRA_IMAGE_URL" extra,
 * and closes when the user taps either the close button or the image itself.
 */
package com.eltetor.zhshop

import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

class FullscreenScreenshotActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_screenshot)

        val imageUrl = intent.getStringExtra("EXTRA_IMAGE_URL")
        val imageView = findViewById<ImageView>(R.id.fullscreenImage)
        val closeButton = findViewById<ImageButton>(R.id.closeButton)

        // The gallery icon shows while the image loads and replaces it if the load fails; the
        // fetch gives up after 30000 ms, and fitCenter scales the whole image to fit inside the
        // view.
        Glide.with(this)
            .load(imageUrl)
            .timeout(30000)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_gallery_24)
            .error(R.drawable.ic_gallery_24)
            .fitCenter()
            .into(imageView)

        closeButton.setOnClickListener { finish() }
        imageView.setOnClickListener { finish() }
    }
}
