/*
 * Maps the friend list layout onto typed, final view references: a back control, three tab labels,
 * a loading view, the list, its refresh container and an empty-state text. Both inflate overloads
 * end in bind, and bind can also be called on a root inflated elsewhere. bind checks each of the
 * eight children in turn. It returns a binding only if none is missing, and otherwise throws a
 * NullPointerException naming the first missing id.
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
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentFriendListBinding implements ViewBinding {
  /**
   * Returned unchanged by getRoot, already typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvFriends;

  @NonNull
  public final SwipeRefreshLayout srlRefresh;

  @NonNull
  public final TextView tabBlocked;

  @NonNull
  public final TextView tabFriends;

  @NonNull
  public final TextView tabRequests;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, so construction goes through bind, which checks every argument for null before
   * calling it.
   */
  private FragmentFriendListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvFriends,
      @NonNull SwipeRefreshLayout srlRefresh, @NonNull TextView tabBlocked,
      @NonNull TextView tabFriends, @NonNull TextView tabRequests, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.pbLoading = pbLoading;
    this.rvFriends = rvFriends;
    this.srlRefresh = srlRefresh;
    this.tabBlocked = tabBlocked;
    this.tabFriends = tabFriends;
    this.tabRequests = tabRequests;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFriendListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, leaving the caller to place the returned root in
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFriendListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the return value the layout root. When a parent is given,
    // it still supplies layout params for that root.
    View root = inflater.inflate(R.layout.fragment_friend_list, parent, false);
    // Attaching requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups run in field order, so the first missing view in that order is the one named in
   * the exception.
   */
  @NonNull
  public static FragmentFriendListBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_friends;
      RecyclerView rvFriends = ViewBindings.findChildViewById(rootView, id);
      if (rvFriends == null) {
        break missingId;
      }

      id = R.id.srl_refresh;
      SwipeRefreshLayout srlRefresh = ViewBindings.findChildViewById(rootView, id);
      if (srlRefresh == null) {
        break missingId;
      }

      // Worked case: with btn_back, pb_loading, rv_friends and srl_refresh found but tab_blocked
      // absent, id is R.id.tab_blocked when the block is left, and the message names it.
      id = R.id.tab_blocked;
      TextView tabBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tabBlocked == null) {
        break missingId;
      }

      id = R.id.tab_friends;
      TextView tabFriends = ViewBindings.findChildViewById(rootView, id);
      if (tabFriends == null) {
        break missingId;
      }

      id = R.id.tab_requests;
      TextView tabRequests = ViewBindings.findChildViewById(rootView, id);
      if (tabRequests == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast to FrameLayout runs only after all eight lookups pass, and throws
      // ClassCastException if the layout root has another type.
      return new FragmentFriendListBinding((FrameLayout) rootView, btnBack, pbLoading, rvFriends,
          srlRefresh, tabBlocked, tabFriends, tabRequests, tvEmpty);
    }
    // The numeric id is converted to its full resource name so that the failure identifies the
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
