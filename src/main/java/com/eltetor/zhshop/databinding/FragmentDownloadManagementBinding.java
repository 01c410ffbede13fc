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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * Binds the fragment_download_management layout: back and clear-all buttons over the list of
 * download tasks, with an empty hint.
 */
public final class FragmentDownloadManagementBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final TextView btnClearAll;

  @NonNull
  public final RecyclerView rvDownloads;

  @NonNull
  public final TextView tvEmpty;

  private FragmentDownloadManagementBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnBack, @NonNull TextView btnClearAll,
      @NonNull RecyclerView rvDownloads, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClearAll = btnClearAll;
    this.rvDownloads = rvDownloads;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the caller must attach the root and supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and only added when attachToParent is true, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_download_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadManagementBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the missing view's id for the error
    // message.
    missingId: {
      id = R.id.btn_back;
      // btn_back must be a FrameLayout and btn_clear_all a TextView in the layout, or the typed
      // lookups throw ClassCastException.
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear_all;
      TextView btnClearAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearAll == null) {
        break missingId;
      }

      id = R.id.rv_downloads;
      RecyclerView rvDownloads = ViewBindings.findChildViewById(rootView, id);
      if (rvDownloads == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The root has to be a LinearLayout for this cast to succeed.
      return new FragmentDownloadManagementBinding((LinearLayout) rootView, btnBack, btnClearAll,
          rvDownloads, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Every listed view is required, so one absent id aborts the bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
