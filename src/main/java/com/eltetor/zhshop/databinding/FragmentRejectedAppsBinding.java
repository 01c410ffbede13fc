/*
 * Keeps typed references to the six required views of the rejected apps layout: a search EditText,
 * a ZHLoadingView, a RecyclerView inside the layout's SwipeRefreshLayout, a text view and a
 * FrameLayout. inflate builds the tree from R.layout.fragment_rejected_apps and passes its root to
 * bind. bind looks each view up by id and builds the holder only if all are present.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class FragmentRejectedAppsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvRejected;

  @NonNull
  public final SwipeRefreshLayout srlRefresh;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Only bind calls this, after every lookup succeeded, so none of the final fields is ever null.
   */
  private FragmentRejectedAppsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull EditText etSearch, @NonNull ZHLoadingView pbLoading,
      @NonNull RecyclerView rvRejected, @NonNull SwipeRefreshLayout srlRefresh,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearch = etSearch;
    this.pbLoading = pbLoading;
    this.rvRejected = rvRejected;
    this.srlRefresh = srlRefresh;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRejectedAppsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRejectedAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent may be null. When attachToParent is true it must not be, because the root is
    // added to it here rather than by the inflater.
    View root = inflater.inflate(R.layout.fragment_rejected_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRejectedAppsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order, and the first null result breaks out of this block, so later
    // ids are never checked. For example, if et_search is absent, id equals R.id.et_search and the
    // remaining four lookups are skipped.
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_rejected;
      RecyclerView rvRejected = ViewBindings.findChildViewById(rootView, id);
      if (rvRejected == null) {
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

      // The cast requires the layout's root element to be a FrameLayout.
      return new FragmentRejectedAppsBinding((FrameLayout) rootView, btnBack, etSearch, pbLoading,
          rvRejected, srlRefresh, tvEmpty);
    }
    // Reports only the first missing view, so a layout missing several ids reveals them one run at
    // a time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
