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
import com.eltetor.zhshop.ui.widget.ZHTag;

/**
 * Binds the item_rejected_app layout: one rejected app row (icon or emoji, name, tag, meta, zone,
 * short description, reason, time).
 */
public final class ItemRejectedAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ivIcon and tvIconEmoji are both required. The layout must contain both views even if a row
   * shows only one of them.
   */
  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ZHTag tagRejected;

  @NonNull
  public final TextView tvIconEmoji;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvReason;

  @NonNull
  public final TextView tvShortDesc;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvZone;

  /**
   * Private: instances only come from bind, so every field is non-null once constructed.
   */
  private ItemRejectedAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIcon,
      @NonNull ZHTag tagRejected, @NonNull TextView tvIconEmoji, @NonNull TextView tvMeta,
      @NonNull TextView tvName, @NonNull TextView tvReason, @NonNull TextView tvShortDesc,
      @NonNull TextView tvTime, @NonNull TextView tvZone) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tagRejected = tagRejected;
    this.tvIconEmoji = tvIconEmoji;
    this.tvMeta = tvMeta;
    this.tvName = tvName;
    this.tvReason = tvReason;
    this.tvShortDesc = tvShortDesc;
    this.tvTime = tvTime;
    this.tvZone = tvZone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRejectedAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRejectedAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so the parent supplies layout params. A null parent with
    // attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.item_rejected_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRejectedAppBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each of the nine lookups, so a break reports exactly the first missing
    // view. A layout lacking any of them throws instead of returning a partial binding.
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tag_rejected;
      ZHTag tagRejected = ViewBindings.findChildViewById(rootView, id);
      if (tagRejected == null) {
        break missingId;
      }

      id = R.id.tv_icon_emoji;
      TextView tvIconEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvIconEmoji == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_reason;
      TextView tvReason = ViewBindings.findChildViewById(rootView, id);
      if (tvReason == null) {
        break missingId;
      }

      id = R.id.tv_short_desc;
      TextView tvShortDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvShortDesc == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_zone;
      TextView tvZone = ViewBindings.findChildViewById(rootView, id);
      if (tvZone == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemRejectedAppBinding((LinearLayout) rootView, ivIcon, tagRejected, tvIconEmoji,
          tvMeta, tvName, tvReason, tvShortDesc, tvTime, tvZone);
    }
    // Only reached on failure; the ID is turned into its resource name so the message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
