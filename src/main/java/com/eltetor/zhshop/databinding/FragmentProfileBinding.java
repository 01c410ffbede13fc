/*
 * Keeps typed references to the views of the profile layout so callers skip repeated id lookups.
 * An instance comes from inflate, which inflates R.layout.fragment_profile and passes the new root
 * to bind, or from bind alone when the view tree already exists. bind looks up seventeen required
 * views in a fixed order and builds the holder only when every one is found. On the first lookup
 * that returns null, it throws with that view's resource name. All fields are final and set once,
 * so the holder has no mutable state of its own.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * The inflated root, exposed only through getRoot. bind casts it to FrameLayout, so a layout
   * whose root is another type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is final and set only by the constructor. bind reaches the constructor
   * only after every lookup returned non-null, so these references are never null on a built
   * instance.
   */
  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final LinearLayout btnChangePassword;

  @NonNull
  public final LinearLayout btnEditProfile;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final LinearLayout llBadgeList;

  @NonNull
  public final LinearLayout llBadges;

  @NonNull
  public final LinearLayout llProfileContainer;

  @NonNull
  public final LinearLayout llStats;

  @NonNull
  public final ZHLoadingView progressBar;

  @NonNull
  public final TextView tvBio;

  @NonNull
  public final TextView tvCheckinStreak;

  @NonNull
  public final TextView tvCreatedAt;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvForumPoints;

  @NonNull
  public final TextView tvReplyCount;

  @NonNull
  public final TextView tvRole;

  @NonNull
  public final TextView tvUsername;

  /**
   * Private so that bind is the only way to build an instance, which keeps the all-views-present
   * rule in one place.
   */
  private FragmentProfileBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull LinearLayout btnChangePassword, @NonNull LinearLayout btnEditProfile,
      @NonNull TextView btnLogout, @NonNull LinearLayout llBadgeList,
      @NonNull LinearLayout llBadges, @NonNull LinearLayout llProfileContainer,
      @NonNull LinearLayout llStats, @NonNull ZHLoadingView progressBar, @NonNull TextView tvBio,
      @NonNull TextView tvCheckinStreak, @NonNull TextView tvCreatedAt, @NonNull TextView tvEmail,
      @NonNull TextView tvForumPoints, @NonNull TextView tvReplyCount, @NonNull TextView tvRole,
      @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangePassword = btnChangePassword;
    this.btnEditProfile = btnEditProfile;
    this.btnLogout = btnLogout;
    this.llBadgeList = llBadgeList;
    this.llBadges = llBadges;
    this.llProfileContainer = llProfileContainer;
    this.llStats = llStats;
    this.progressBar = progressBar;
    this.tvBio = tvBio;
    this.tvCheckinStreak = tvCheckinStreak;
    this.tvCreatedAt = tvCreatedAt;
    this.tvEmail = tvEmail;
    this.tvForumPoints = tvForumPoints;
    this.tvReplyCount = tvReplyCount;
    this.tvRole = tvRole;
    this.tvUsername = tvUsername;
  }

  /**
   * Narrows ViewBinding.getRoot to FrameLayout and returns the same object that bind received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no LayoutParams from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root itself. The parent, when given,
    // only supplies LayoutParams for the root, and attachment happens below.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // When attachToParent is true the caller must pass a non-null parent, because addView is
    // called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump straight to the throw after it, skipping the
    // constructor. Only the return inside the block leaves the method normally.
    missingId: {
      // id is reassigned before each lookup, so after a break it still holds the id of the view
      // that was not found.
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_change_password;
      LinearLayout btnChangePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePassword == null) {
        break missingId;
      }

      id = R.id.btn_edit_profile;
      LinearLayout btnEditProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnEditProfile == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.ll_badge_list;
      LinearLayout llBadgeList = ViewBindings.findChildViewById(rootView, id);
      if (llBadgeList == null) {
        break missingId;
      }

      id = R.id.ll_badges;
      LinearLayout llBadges = ViewBindings.findChildViewById(rootView, id);
      if (llBadges == null) {
        break missingId;
      }

      id = R.id.ll_profile_container;
      LinearLayout llProfileContainer = ViewBindings.findChildViewById(rootView, id);
      if (llProfileContainer == null) {
        break missingId;
      }

      id = R.id.ll_stats;
      LinearLayout llStats = ViewBindings.findChildViewById(rootView, id);
      if (llStats == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ZHLoadingView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_bio;
      TextView tvBio = ViewBindings.findChildViewById(rootView, id);
      if (tvBio == null) {
        break missingId;
      }

      id = R.id.tv_checkin_streak;
      TextView tvCheckinStreak = ViewBindings.findChildViewById(rootView, id);
      if (tvCheckinStreak == null) {
        break missingId;
      }

      id = R.id.tv_created_at;
      TextView tvCreatedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCreatedAt == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_forum_points;
      TextView tvForumPoints = ViewBindings.findChildViewById(rootView, id);
      if (tvForumPoints == null) {
        break missingId;
      }

      id = R.id.tv_reply_count;
      TextView tvReplyCount = ViewBindings.findChildViewById(rootView, id);
      if (tvReplyCount == null) {
        break missingId;
      }

      id = R.id.tv_role;
      TextView tvRole = ViewBindings.findChildViewById(rootView, id);
      if (tvRole == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      return new FragmentProfileBinding((FrameLayout) rootView, btnBack, btnChangePassword,
          btnEditProfile, btnLogout, llBadgeList, llBadges, llProfileContainer, llStats, progressBar,
          tvBio, tvCheckinStreak, tvCreatedAt, tvEmail, tvForumPoints, tvReplyCount, tvRole,
          tvUsername);
    }
    // Example: if tv_bio is absent, the nine lookups before it succeed, id is R.id.tv_bio at the
    // break, and the message ends with that id's full resource name. The label and this local
    // share the name missingId without conflict, because Java keeps labels in a separate
    // namespace.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
