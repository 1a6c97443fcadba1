package com.pelnenix.bearing.client.eventguide.gallery

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.util.resource.BucketUtil

/**
 * GRID shows all photos ("allPhotos") as square thumbnails; tapping one opens FULL_SCREEN, which
 * pages through the full-size photos starting at "position".
 */
class GalleryFragment : Fragment() {

    private lateinit var list: RecyclerView
    private var photos: List<Asset> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        @Suppress("DEPRECATION")
        photos = args.getParcelableArrayList<Asset>("allPhotos").orEmpty()
        list = RecyclerView(requireContext())
        val fullScreen = args.getString("galleryMode") != GalleryMode.GRID.toString()
        list.adapter = PhotoAdapter(fullScreen)
        if (fullScreen) {
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            PagerSnapHelper().attachToRecyclerView(list)
            list.scrollToPosition(args.getInt("position"))
        } else {
            list.layoutManager = GridLayoutManager(context, COLUMNS)
        }
        return list
    }

    private fun openFullScreen(position: Int) {
        startActivity(Intent(requireContext(), GalleryActivity::class.java).putExtras(requireArguments())
            .putExtra("galleryMode", GalleryMode.FULL_SCREEN.toString()).putExtra("position", position))
    }

    private inner class PhotoAdapter(private val fullScreen: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val size = if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else parent.width / COLUMNS
            val image = ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(if (fullScreen) ViewGroup.LayoutParams.MATCH_PARENT else size, size)
                scaleType = if (fullScreen) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            }
            return object : RecyclerView.ViewHolder(image) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val asset = photos[position]
            val url = if (fullScreen) asset.assetUrl
                else asset.thumbnailUrl?.ifEmpty { null } ?: BucketUtil.parseThumbBucketFlag(asset.assetUrl)
            val image = holder.itemView as ImageView
            Glide.with(image).load(url).error(R.drawable.icon_photo_error).into(image)
            image.setOnClickListener(if (fullScreen) null else View.OnClickListener { openFullScreen(position) })
        }
    }
}

private const val COLUMNS = 3
