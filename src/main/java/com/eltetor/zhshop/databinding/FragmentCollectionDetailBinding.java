/*
 * Binds the fragment_collection_detail layout, whose root is a CoordinatorLayout rather than the
 * FrameLayout used by the other fragment bindings. The layout holds an ImageView back button, a
 * loading view, a RecyclerView of apps and five TextViews for the header title, collection title,
 * creator, stats and tags. inflate produces the view tree and passes it to bind. bind checks the
 * eight child views in order and only then calls the private constructor, so getRoot and every
 * public field are non-null on any instance that is returned.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

/**
 * <p>This binding class is generated from <code>res/layout/fragment_collection_detail.xml</code>.
 */
public final class FragmentCollectionDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ZHLoadingView progressBar;

  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final TextView tvCollectionTitle;

  @NonNull
  public final TextView tvCreator;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so bind is the only path to an instance and no field can be left null.
   */
  private FragmentCollectionDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView btnBack, @NonNull ZHLoadingView progressBar, @NonNull RecyclerView rvApps,
      @NonNull TextView tvCollectionTitle, @NonNull TextView tvCreator, @NonNull TextView tvStats,
      @NonNull TextView tvTags, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressBar = progressBar;
    this.rvApps = rvApps;
    this.tvCollectionTitle = tvCollectionTitle;
    this.tvCreator = tvCreator;
    this.tvStats = tvStats;
    this.tvTags = tvTags;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCollectionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout params are not built for any container, and the view is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCollectionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the CoordinatorLayout root, which bind casts.
    View root = inflater.inflate(R.layout.fragment_collection_detail, parent, false);
    // Attaching by hand needs a non-null parent; a null parent with true throws at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCollectionDetailBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btnBack;
      // Here the back button is an ImageView, so a FrameLayout with the btnBack ID in this layout
      // would fail the cast at this assignment.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // The loading view is stored under progressBar in this layout, not pb_loading as in the list
      // fragments, so code reused across those bindings must use this field name.
      ZHLoadingView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvApps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.tvCollectionTitle;
      TextView tvCollectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionTitle == null) {
        break missingId;
      }

      id = R.id.tvCreator;
      TextView tvCreator = ViewBindings.findChildViewById(rootView, id);
      if (tvCreator == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      // tvTitle is looked up after the four other TextViews, so its absence is reported only when
      // they all exist.
      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CoordinatorLayout, and the arguments follow the
      // constructor's parameter order.
      return new FragmentCollectionDetailBinding((CoordinatorLayout) rootView, btnBack, progressBar,
          rvApps, tvCollectionTitle, tvCreator, tvStats, tvTags, tvTitle);
    }
    // id holds the last ID tried, so a missing tvTags produces a message ending in "id/tvTags".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
