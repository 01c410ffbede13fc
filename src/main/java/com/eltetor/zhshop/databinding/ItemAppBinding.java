package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * Binds the item_app layout: one app row (icon, name, description, category, rating, size,
 * download count). tv_apks_badge is optional: bind never checks it.
 */
public final class ItemAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIcon;

  /**
   * bind accepts a layout without tv_apks_badge, and this field is then null. Check it before use.
   */
  @Nullable
  public final TextView tvApksBadge;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvDownloadCount;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRating;

  @NonNull
  public final TextView tvSize;

  /**
   * Private, and bind is the only caller. Every view except tvApksBadge has been checked to be
   * non-null.
   */
  private ItemAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @Nullable TextView tvApksBadge, @NonNull TextView tvCategory, @NonNull TextView tvDesc,
      @NonNull TextView tvDownloadCount, @NonNull TextView tvName, @NonNull TextView tvRating,
      @NonNull TextView tvSize) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvApksBadge = tvApksBadge;
    this.tvCategory = tvCategory;
    this.tvDesc = tvDesc;
    this.tvDownloadCount = tvDownloadCount;
    this.tvName = tvName;
    this.tvRating = tvRating;
    this.tvSize = tvSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply. attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. On a break, it names the missing view in the exception.
    int id;
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      // Looked up without setting id and without a null check. A missing badge neither aborts bind
      // nor appears in the exception message, and id still holds iv_icon here.
      TextView tvApksBadge = ViewBindings.findChildViewById(rootView, R.id.tv_apks_badge);

      id = R.id.tv_category;
      TextView tvCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvCategory == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_download_count;
      TextView tvDownloadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadCount == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_rating;
      TextView tvRating = ViewBindings.findChildViewById(rootView, id);
      if (tvRating == null) {
        break missingId;
      }

      id = R.id.tv_size;
      TextView tvSize = ViewBindings.findChildViewById(rootView, id);
      if (tvSize == null) {
        break missingId;
      }

      // The cast runs after all required lookups. A root that is not a LinearLayout throws
      // ClassCastException.
      return new ItemAppBinding((LinearLayout) rootView, ivIcon, tvApksBadge, tvCategory, tvDesc,
          tvDownloadCount, tvName, tvRating, tvSize);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
