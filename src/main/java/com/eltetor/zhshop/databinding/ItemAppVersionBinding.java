/*
 * Binds the item_app_version layout. inflate builds the tree from it and passes it to bind, which
 * finds three required TextViews by id and returns an instance holding them with the LinearLayout
 * root. A missing view stops the lookup and raises a NullPointerException naming its resource id,
 * so callers get either all three views or no instance at all.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

public final class ItemAppVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvVersionChangelog;

  @NonNull
  public final TextView tvVersionDate;

  @NonNull
  public final TextView tvVersionName;

  private ItemAppVersionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvVersionChangelog, @NonNull TextView tvVersionDate,
      @NonNull TextView tvVersionName) {
    this.rootView = rootView;
    this.tvVersionChangelog = tvVersionChangelog;
    this.tvVersionDate = tvVersionDate;
    this.tvVersionName = tvVersionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching, then attaches by hand when attachToParent is true. Passing parent
   * lets the root's layout params fit it, and attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppVersionBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a miss can report its resource name.
    int id;
    missingId: {
      // Checked in this order: if tv_version_changelog and tv_version_name are both missing, the
      // block breaks at the first and the message names tv_version_changelog.
      id = R.id.tv_version_changelog;
      TextView tvVersionChangelog = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionChangelog == null) {
        break missingId;
      }

      id = R.id.tv_version_date;
      TextView tvVersionDate = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionDate == null) {
        break missingId;
      }

      id = R.id.tv_version_name;
      TextView tvVersionName = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionName == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other type throws ClassCastException at this cast.
      return new ItemAppVersionBinding((LinearLayout) rootView, tvVersionChangelog, tvVersionDate,
          tvVersionName);
    }
    // Only reached through a break, so id is the first id that was not found, turned into its full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
