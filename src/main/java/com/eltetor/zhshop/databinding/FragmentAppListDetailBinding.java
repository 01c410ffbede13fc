/*
 * Binds the app list detail layout, a FrameLayout root with four views: a back control, a loading
 * view, a RecyclerView and an empty-state text view. inflate creates the tree and passes its root
 * to bind. bind finds each child by id and builds an instance only when all four exist, otherwise
 * it throws a NullPointerException naming the missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentAppListDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHLoadingView pbLoading;

  /**
   * Only the RecyclerView itself is bound here; the adapter and layout manager are not set by this
   * class.
   */
  @NonNull
  public final RecyclerView rvApps;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private; only bind calls it, and only with four non-null children.
   */
  private FragmentAppListDetailBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvApps, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.pbLoading = pbLoading;
    this.rvApps = rvApps;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAppListDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static FragmentAppListDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses attachToRoot false so that the returned view is the layout root needed by bind, while
    // parent still supplies its LayoutParams.
    View root = inflater.inflate(R.layout.fragment_app_list_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAppListDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run btn_back, pb_loading, rv_apps, tv_empty, and the first one missing is the one
    // reported; for example, with rv_apps and tv_empty both absent, only rv_apps is named.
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

      id = R.id.rv_apps;
      RecyclerView rvApps = ViewBindings.findChildViewById(rootView, id);
      if (rvApps == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      return new FragmentAppListDetailBinding((FrameLayout) rootView, btnBack, pbLoading, rvApps,
          tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
