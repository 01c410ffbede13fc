package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * Binds the fragment_feed layout: the feed list of the community tab with its refresh button,
 * progress bar and empty hint.
 */
public final class FragmentFeedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvFeed;

  @NonNull
  public final TextView tvEmpty;

  private FragmentFeedBinding(@NonNull FrameLayout rootView, @NonNull TextView btnRefresh,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView rvFeed, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.progressBar = progressBar;
    this.rvFeed = rvFeed;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and then added manually. attachToParent true with a null
    // parent throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_feed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFeedBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id of the lookup in progress, so the message names the first view that
    // is absent.
    missingId: {
      id = R.id.btn_refresh;
      // btn_refresh is bound as a TextView, so the layout must declare a TextView or subclass
      // there.
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_feed;
      RecyclerView rvFeed = ViewBindings.findChildViewById(rootView, id);
      if (rvFeed == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Unlike the other bindings here, this root is a FrameLayout, and any other root type fails
      // this cast.
      return new FragmentFeedBinding((FrameLayout) rootView, btnRefresh, progressBar, rvFeed,
          tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // All four views are required, and a missing one throws instead of binding partially.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
