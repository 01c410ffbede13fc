/*
 * Keeps typed references to the sixteen required views of the rejected detail layout. Among them
 * are two EditTexts, two FrameLayouts, a RecyclerView, a SwipeRefreshLayout, an ImageView, a
 * ZHTag, a ZHLoadingView and several text views. inflate builds the tree from
 * R.layout.fragment_rejected_detail and passes its root to bind. bind checks every id in field
 * order and only then calls the private constructor, so a holder either has all sixteen views or
 * is never created.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;
import com.eltetor.zhshop.ui.widget.ZHTag;

public final class FragmentRejectedDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and set once by the constructor. bind never passes null, so each
   * one is non-null for the instance's lifetime.
   */
  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final FrameLayout btnSend;

  @NonNull
  public final LinearLayout cardAppInfo;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final EditText etNickname;

  /**
   * ivIcon and tvIconEmoji are two separate required views, and bind fails if either is absent
   * from the layout.
   */
  @NonNull
  public final ImageView ivIcon;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvComments;

  @NonNull
  public final SwipeRefreshLayout srlRefresh;

  @NonNull
  public final ZHTag tagRejected;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvIconEmoji;

  @NonNull
  public final TextView tvReason;

  @NonNull
  public final TextView tvShortDesc;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so the only instances come from bind with every view already found.
   */
  private FragmentRejectedDetailBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnBack, @NonNull FrameLayout btnSend,
      @NonNull LinearLayout cardAppInfo, @NonNull EditText etComment, @NonNull EditText etNickname,
      @NonNull ImageView ivIcon, @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvComments,
      @NonNull SwipeRefreshLayout srlRefresh, @NonNull ZHTag tagRejected,
      @NonNull TextView tvAppName, @NonNull TextView tvEmpty, @NonNull TextView tvIconEmoji,
      @NonNull TextView tvReason, @NonNull TextView tvShortDesc, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSend = btnSend;
    this.cardAppInfo = cardAppInfo;
    this.etComment = etComment;
    this.etNickname = etNickname;
    this.ivIcon = ivIcon;
    this.pbLoading = pbLoading;
    this.rvComments = rvComments;
    this.srlRefresh = srlRefresh;
    this.tagRejected = tagRejected;
    this.tvAppName = tvAppName;
    this.tvEmpty = tvEmpty;
    this.tvIconEmoji = tvIconEmoji;
    this.tvReason = tvReason;
    this.tvShortDesc = tvShortDesc;
    this.tvVersion = tvVersion;
  }

  /**
   * Returns the same FrameLayout that bind received, typed narrower than ViewBinding requires.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRejectedDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes get no LayoutParams from a container, and
    // the view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRejectedDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the root below keeps one path for both choices.
    // The parent, if non-null, still supplies LayoutParams for the root.
    View root = inflater.inflate(R.layout.fragment_rejected_detail, parent, false);
    // attachToParent true with a null parent fails at addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRejectedDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any lookup that returns null breaks out of this block. That skips the constructor and lands
    // on the throw below, with id set to the view that was missing.
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_send;
      FrameLayout btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.card_app_info;
      LinearLayout cardAppInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardAppInfo == null) {
        break missingId;
      }

      id = R.id.et_comment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.et_nickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_comments;
      RecyclerView rvComments = ViewBindings.findChildViewById(rootView, id);
      if (rvComments == null) {
        break missingId;
      }

      id = R.id.srl_refresh;
      SwipeRefreshLayout srlRefresh = ViewBindings.findChildViewById(rootView, id);
      if (srlRefresh == null) {
        break missingId;
      }

      // findChildViewById is generic, so the cast to ZHTag happens at this assignment. A view with
      // this id but of another class fails with a ClassCastException rather than breaking out.
      id = R.id.tag_rejected;
      ZHTag tagRejected = ViewBindings.findChildViewById(rootView, id);
      if (tagRejected == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_icon_emoji;
      TextView tvIconEmoji = ViewBindings.findChildViewById(rootView, id);
      if (tvIconEmoji == null) {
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

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list, and the root cast needs a
      // FrameLayout root element.
      return new FragmentRejectedDetailBinding((FrameLayout) rootView, btnBack, btnSend,
          cardAppInfo, etComment, etNickname, ivIcon, pbLoading, rvComments, srlRefresh, tagRejected,
          tvAppName, tvEmpty, tvIconEmoji, tvReason, tvShortDesc, tvVersion);
    }
    // Example: if tv_reason is missing, the thirteen lookups before it pass, id is R.id.tv_reason
    // at the break, and the message names that resource in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
