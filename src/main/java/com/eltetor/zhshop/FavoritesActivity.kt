/*
 * Shows the apps saved as favorites in a list and opens an app's detail screen when one is tapped.
 * onCreate binds the views and builds the adapter before the first load, because fetchFavorites
 * submits to that adapter. The list is re-read from FavoritesManager on each resume and on
 * refresh. On first launch it is therefore loaded twice, once from onCreate and once from
 * onResume.
 */
package com.eltetor.zhshop

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.wear.widget.WearableRecyclerView
import com.google.gson.Gson
import com.eltetor.zhshop.api.FavoritesManager
import com.eltetor.zhshop.api.ListStyleManager
import com.eltetor.zhshop.model.AppItem
import com.eltetor.zhshop.ui.AppAdapter
import com.eltetor.zhshop.widget.LoadingView
import com.eltetor.zhshop.widget.SpringItemAnimator

class FavoritesActivity : BaseActivity() {

    private lateinit var recyclerView: WearableRecyclerView
    private lateinit var adapter: AppAdapter
    private lateinit var loadingBar: LoadingView
    private lateinit var emptyText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        recyclerView = findViewById(R.id.favoritesRecyclerView)
        loadingBar = findViewById(R.id.loadingBar)
        emptyText = findViewById(R.id.emptyText)

        setupRecyclerView()
        fetchFavorites()
    }

    private fun setupRecyclerView() {
        ListStyleManager.applyToRecyclerView(this, recyclerView)
        try {
            recyclerView.itemAnimator = SpringItemAnimator()
        } catch (_: Throwable) {
            // Ignored; the default item animator stays in place.
        }

        // showHeader is false, so the adapter gets no header. A tap passes the whole item as JSON
        // along with its id.
        adapter = AppAdapter(
            onAppClick = { _, app: AppItem ->
                val intent = Intent(this, AppDetailActivity::class.java).apply {
                    putExtra("EXTRA_APP_ID", app.id)
                    putExtra("EXTRA_APP_JSON", Gson().toJson(app))
                }
                startActivityWithFadeThrough(intent)
            },
            showHeader = false,
        )
        recyclerView.adapter = adapter
    }

    private fun fetchFavorites() {
        // The loading bar is hidden straight away because getFavorites returns its list directly.
        // There is nothing to wait for.
        loadingBar.visibility = android.view.View.GONE
        val favorites = FavoritesManager.getFavorites(this)
        if (favorites.isEmpty()) {
            emptyText.visibility = android.view.View.VISIBLE
            emptyText.text = "暂无收藏应用\n在应用详情页点赞即可收藏"
            // An empty list is still submitted so that rows from an earlier load are cleared and
            // don't stay behind the empty-state text.
            adapter.submitList(emptyList())
        } else {
            emptyText.visibility = android.view.View.GONE
            adapter.submitList(favorites)
        }
    }

    override fun onRefresh() {
        fetchFavorites()
    }

    override fun onResume() {
        super.onResume()
        // The list style is applied again on each resume. The guard skips this only if onCreate
        // has not yet assigned the view.
        if (::recyclerView.isInitialized) {
            ListStyleManager.applyToRecyclerView(this, recyclerView)
        }
        fetchFavorites()
    }
}
