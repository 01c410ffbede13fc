/*
 * Binds item_conversation, a LinearLayout root with five required TextViews for avatar, last
 * message, name, time and unread. inflate builds the tree from that layout and passes it to bind,
 * which finds each child by id in a fixed order and stores it in a final public field. The first
 * missing child stops the lookup and is reported by resource name in a NullPointerException, so an
 * instance never holds a null view. The avatar is a TextView here, not an ImageView.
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

public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvLastMessage;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvUnread;

  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAvatar,
      @NonNull TextView tvLastMessage, @NonNull TextView tvName, @NonNull TextView tvTime,
      @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.tvAvatar = tvAvatar;
    this.tvLastMessage = tvLastMessage;
    this.tvName = tvName;
    this.tvTime = tvTime;
    this.tvUnread = tvUnread;
  }

  /**
   * Returns the LinearLayout root, narrowing ViewBinding's View type so no cast is needed.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is attached by hand only when attachToParent is true, and then parent must be
   * non-null. Otherwise parent only shapes the root's layout params.
   */
  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a miss can report its resource name.
    int id;
    missingId: {
      // The first missing id in this order is the one reported: with tv_avatar and tv_unread both
      // absent, tv_avatar is named.
      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_last_message;
      TextView tvLastMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLastMessage == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_unread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // All five views were found; the root must be a LinearLayout, or this cast throws
      // ClassCastException.
      return new ItemConversationBinding((LinearLayout) rootView, tvAvatar, tvLastMessage, tvName,
          tvTime, tvUnread);
    }
    // Reached only after a break, so id is the first id not found under rootView, turned into its
    // full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
