package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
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

/**
 * Binds the fragment_forum_boards layout: the board list under a pull-to-refresh, with the
 * new-post button, loading view and empty hint.
 */
public final class FragmentForumBoardsBinding implements ViewBinding {
  /**
   * The outermost view of the layout. getRoot returns it, and bind casts the passed view to
   * FrameLayout to fill it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHButton btnNewPost;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvBoards;

  @NonNull
  public final SwipeRefreshLayout srlRefresh;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private so that bind is the only way in. Every view handed here has already passed its null
   * check.
   */
  private FragmentForumBoardsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnNewPost, @NonNull LinearLayout contentContainer,
      @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvBoards,
      @NonNull SwipeRefreshLayout srlRefresh, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnNewPost = btnNewPost;
    this.contentContainer = contentContainer;
    this.pbLoading = pbLoading;
    this.rvBoards = rvBoards;
    this.srlRefresh = srlRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForumBoardsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached, so layout attributes on the root that a parent
    // would read are not resolved.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForumBoardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent still supplies layout params. The root is
    // added by hand below.
    View root = inflater.inflate(R.layout.fragment_forum_boards, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForumBoardsBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it still names the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_new_post;
      ZHButton btnNewPost = ViewBindings.findChildViewById(rootView, id);
      if (btnNewPost == null) {
        break missingId;
      }

      id = R.id.content_container;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_boards;
      RecyclerView rvBoards = ViewBindings.findChildViewById(rootView, id);
      if (rvBoards == null) {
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

      // The cast comes last. It throws ClassCastException if the root is not a FrameLayout, but
      // only once all seven children were found.
      return new FragmentForumBoardsBinding((FrameLayout) rootView, btnBack, btnNewPost,
          contentContainer, pbLoading, rvBoards, srlRefresh, tvEmpty);
    }
    // Only the first missing id, in lookup order, is reported. Later views are not checked once
    // one fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
