/*
 * Maps the forum post list layout onto eight typed, final view references: a back control, three
 * sort buttons, a loading view, the post list, its refresh container and an empty-state text.
 * inflate builds the view tree and hands its root to bind, or a caller passes an existing root to
 * bind itself. bind resolves the children one by one and builds an instance only when all of them
 * exist. Otherwise it throws a NullPointerException naming the first id it failed to find.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentForumPostsBinding implements ViewBinding {
  /**
   * getRoot is the only accessor for this field and returns it unchanged.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHButton btnSortHot;

  @NonNull
  public final ZHButton btnSortLatest;

  @NonNull
  public final ZHButton btnSortReply;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvPosts;

  @NonNull
  public final SwipeRefreshLayout srlRefresh;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Reachable only from bind, so each field holds a view that was present when the binding was
   * made.
   */
  private FragmentForumPostsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnSortHot, @NonNull ZHButton btnSortLatest, @NonNull ZHButton btnSortReply,
      @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvPosts,
      @NonNull SwipeRefreshLayout srlRefresh, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSortHot = btnSortHot;
    this.btnSortLatest = btnSortLatest;
    this.btnSortReply = btnSortReply;
    this.pbLoading = pbLoading;
    this.rvPosts = rvPosts;
    this.srlRefresh = srlRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForumPostsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForumPostsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the inflated root itself. The
    // parent, when present, only contributes layout params until the explicit addView below.
    View root = inflater.inflate(R.layout.fragment_forum_posts, parent, false);
    // The parent must not be null when attaching is requested, since addView is invoked on it with
    // no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view in declaration order. The id variable always holds the id of the
   * most recent lookup, which is what the error path reports.
   */
  @NonNull
  public static FragmentForumPostsBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      // If btn_back was found but btn_sort_hot is missing, the break here leaves id at
      // R.id.btn_sort_hot, so that name appears in the exception.
      id = R.id.btn_sort_hot;
      ZHButton btnSortHot = ViewBindings.findChildViewById(rootView, id);
      if (btnSortHot == null) {
        break missingId;
      }

      id = R.id.btn_sort_latest;
      ZHButton btnSortLatest = ViewBindings.findChildViewById(rootView, id);
      if (btnSortLatest == null) {
        break missingId;
      }

      id = R.id.btn_sort_reply;
      ZHButton btnSortReply = ViewBindings.findChildViewById(rootView, id);
      if (btnSortReply == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_posts;
      RecyclerView rvPosts = ViewBindings.findChildViewById(rootView, id);
      if (rvPosts == null) {
        break missingId;
      }

      id = R.id.srl_refresh;
      SwipeRefreshLayout srlRefresh = ViewBindings.findChildViewById(rootView, id);
      if (srlRefresh == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root is cast to FrameLayout. A layout whose root has another type fails here with
      // ClassCastException rather than with the missing-view error.
      return new FragmentForumPostsBinding((FrameLayout) rootView, btnBack, btnSortHot,
          btnSortLatest, btnSortReply, pbLoading, rvPosts, srlRefresh, tvEmpty);
    }
    // The resource name is resolved only on failure, so a successful bind never queries Resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
