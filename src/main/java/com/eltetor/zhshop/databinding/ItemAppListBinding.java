/*
 * Binds the views of the item_app_list layout. inflate builds the view tree from that layout and
 * passes it to bind, which looks up twenty-six required child views by resource id and stores them
 * in final public fields next to the LinearLayout root. Callers can also call bind on a view they
 * already hold, and both paths end in the same lookup. The lookups run in a fixed order and stop
 * at the first missing view, which is reported by resource name in a NullPointerException, so an
 * instance exists only once every field is non-null.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

/**
 * Implementing ViewBinding lets callers handle this type through getRoot alone, alongside the
 * other bindings.
 */
public final class ItemAppListBinding implements ViewBinding {
  /**
   * The inflated top-level view itself, kept private and handed out only through getRoot; callers
   * attach it or show it from there.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The numbered fields come in sets that share a suffix: iconContainerN, ivAppN and tvAppN for N
   * from 1 to 4, and tvTag1 to tvTag3. They are separate fields rather than arrays, so adding a
   * slot means adding a field, a constructor parameter and a lookup in bind.
   */
  @NonNull
  public final FrameLayout iconContainer1;

  @NonNull
  public final FrameLayout iconContainer2;

  @NonNull
  public final FrameLayout iconContainer3;

  @NonNull
  public final FrameLayout iconContainer4;

  @NonNull
  public final ImageView ivApp1;

  @NonNull
  public final ImageView ivApp2;

  @NonNull
  public final ImageView ivApp3;

  @NonNull
  public final ImageView ivApp4;

  @NonNull
  public final LinearLayout moreContainer;

  @NonNull
  public final LinearLayout tagsContainer;

  @NonNull
  public final TextView tvApp1;

  @NonNull
  public final TextView tvApp2;

  @NonNull
  public final TextView tvApp3;

  @NonNull
  public final TextView tvApp4;

  @NonNull
  public final TextView tvAuthor;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvFeatured;

  @NonNull
  public final TextView tvIcon;

  @NonNull
  public final TextView tvLikes;

  @NonNull
  public final TextView tvMoreCount;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvTag1;

  @NonNull
  public final TextView tvTag2;

  @NonNull
  public final TextView tvTag3;

  @NonNull
  public final TextView tvTotalCount;

  @NonNull
  public final TextView tvViews;

  /**
   * Private, so instances only come from bind after every lookup has succeeded. Many parameters
   * share a type, so a swapped order against the single call in bind would still compile but wire
   * the wrong view to a field.
   */
  private ItemAppListBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout iconContainer1,
      @NonNull FrameLayout iconContainer2, @NonNull FrameLayout iconContainer3,
      @NonNull FrameLayout iconContainer4, @NonNull ImageView ivApp1, @NonNull ImageView ivApp2,
      @NonNull ImageView ivApp3, @NonNull ImageView ivApp4, @NonNull LinearLayout moreContainer,
      @NonNull LinearLayout tagsContainer, @NonNull TextView tvApp1, @NonNull TextView tvApp2,
      @NonNull TextView tvApp3, @NonNull TextView tvApp4, @NonNull TextView tvAuthor,
      @NonNull TextView tvDesc, @NonNull TextView tvFeatured, @NonNull TextView tvIcon,
      @NonNull TextView tvLikes, @NonNull TextView tvMoreCount, @NonNull TextView tvName,
      @NonNull TextView tvTag1, @NonNull TextView tvTag2, @NonNull TextView tvTag3,
      @NonNull TextView tvTotalCount, @NonNull TextView tvViews) {
    this.rootView = rootView;
    this.iconContainer1 = iconContainer1;
    this.iconContainer2 = iconContainer2;
    this.iconContainer3 = iconContainer3;
    this.iconContainer4 = iconContainer4;
    this.ivApp1 = ivApp1;
    this.ivApp2 = ivApp2;
    this.ivApp3 = ivApp3;
    this.ivApp4 = ivApp4;
    this.moreContainer = moreContainer;
    this.tagsContainer = tagsContainer;
    this.tvApp1 = tvApp1;
    this.tvApp2 = tvApp2;
    this.tvApp3 = tvApp3;
    this.tvApp4 = tvApp4;
    this.tvAuthor = tvAuthor;
    this.tvDesc = tvDesc;
    this.tvFeatured = tvFeatured;
    this.tvIcon = tvIcon;
    this.tvLikes = tvLikes;
    this.tvMoreCount = tvMoreCount;
    this.tvName = tvName;
    this.tvTag1 = tvTag1;
    this.tvTag2 = tvTag2;
    this.tvTag3 = tvTag3;
    this.tvTotalCount = tvTotalCount;
    this.tvViews = tvViews;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers can use LinearLayout
   * methods without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes from the layout file are not
   * resolved against any container; use the three-argument form when a parent is available.
   */
  @NonNull
  public static ItemAppListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attachToRoot false and adds the view by hand only when attachToParent is
   * true. The parent still goes to the inflater so the root gets layout params that suit it. A
   * null parent is only valid with attachToParent false, because addView is called on it
   * otherwise.
   */
  @NonNull
  public static ItemAppListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Freshly inflated trees go through the same bind as views passed in directly, so both entry
    // points share one lookup path.
    return bind(root);
  }

  /**
   * Requires rootView to be a LinearLayout whose tree holds all twenty-six child ids. A root of
   * another type fails with ClassCastException at the cast below, and a missing child fails with
   * the NullPointerException at the end.
   */
  @NonNull
  public static ItemAppListBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a miss can report its resource name.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path with break; only
    // the path where every view is found reaches the return inside it.
    missingId: {
      // Lookups follow this order, so when several ids are missing, the earliest one here is
      // reported. With both tv_name and tv_views absent, the block breaks at tv_name and the
      // message names it.
      id = R.id.icon_container_1;
      FrameLayout iconContainer1 = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer1 == null) {
        break missingId;
      }

      id = R.id.icon_container_2;
      FrameLayout iconContainer2 = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer2 == null) {
        break missingId;
      }

      id = R.id.icon_container_3;
      FrameLayout iconContainer3 = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer3 == null) {
        break missingId;
      }

      id = R.id.icon_container_4;
      FrameLayout iconContainer4 = ViewBindings.findChildViewById(rootView, id);
      if (iconContainer4 == null) {
        break missingId;
      }

      id = R.id.iv_app_1;
      ImageView ivApp1 = ViewBindings.findChildViewById(rootView, id);
      if (ivApp1 == null) {
        break missingId;
      }

      id = R.id.iv_app_2;
      ImageView ivApp2 = ViewBindings.findChildViewById(rootView, id);
      if (ivApp2 == null) {
        break missingId;
      }

      id = R.id.iv_app_3;
      ImageView ivApp3 = ViewBindings.findChildViewById(rootView, id);
      if (ivApp3 == null) {
        break missingId;
      }

      id = R.id.iv_app_4;
      ImageView ivApp4 = ViewBindings.findChildViewById(rootView, id);
      if (ivApp4 == null) {
        break missingId;
      }

      id = R.id.more_container;
      LinearLayout moreContainer = ViewBindings.findChildViewById(rootView, id);
      if (moreContainer == null) {
        break missingId;
      }

      id = R.id.tags_container;
      LinearLayout tagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tagsContainer == null) {
        break missingId;
      }

      id = R.id.tv_app_1;
      TextView tvApp1 = ViewBindings.findChildViewById(rootView, id);
      if (tvApp1 == null) {
        break missingId;
      }

      id = R.id.tv_app_2;
      TextView tvApp2 = ViewBindings.findChildViewById(rootView, id);
      if (tvApp2 == null) {
        break missingId;
      }

      id = R.id.tv_app_3;
      TextView tvApp3 = ViewBindings.findChildViewById(rootView, id);
      if (tvApp3 == null) {
        break missingId;
      }

      id = R.id.tv_app_4;
      TextView tvApp4 = ViewBindings.findChildViewById(rootView, id);
      if (tvApp4 == null) {
        break missingId;
      }

      id = R.id.tv_author;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_featured;
      TextView tvFeatured = ViewBindings.findChildViewById(rootView, id);
      if (tvFeatured == null) {
        break missingId;
      }

      id = R.id.tv_icon;
      TextView tvIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon == null) {
        break missingId;
      }

      id = R.id.tv_likes;
      TextView tvLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvLikes == null) {
        break missingId;
      }

      id = R.id.tv_more_count;
      TextView tvMoreCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreCount == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tv_tag_1;
      TextView tvTag1 = ViewBindings.findChildViewById(rootView, id);
      if (tvTag1 == null) {
        break missingId;
      }

      id = R.id.tv_tag_2;
      TextView tvTag2 = ViewBindings.findChildViewById(rootView, id);
      if (tvTag2 == null) {
        break missingId;
      }

      id = R.id.tv_tag_3;
      TextView tvTag3 = ViewBindings.findChildViewById(rootView, id);
      if (tvTag3 == null) {
        break missingId;
      }

      id = R.id.tv_total_count;
      TextView tvTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCount == null) {
        break missingId;
      }

      id = R.id.tv_views;
      TextView tvViews = ViewBindings.findChildViewById(rootView, id);
      if (tvViews == null) {
        break missingId;
      }

      // Every required view has been found by this point. The cast assumes rootView is the
      // layout's own root.
      return new ItemAppListBinding((LinearLayout) rootView, iconContainer1, iconContainer2,
          iconContainer3, iconContainer4, ivApp1, ivApp2, ivApp3, ivApp4, moreContainer,
          tagsContainer, tvApp1, tvApp2, tvApp3, tvApp4, tvAuthor, tvDesc, tvFeatured, tvIcon,
          tvLikes, tvMoreCount, tvName, tvTag1, tvTag2, tvTag3, tvTotalCount, tvViews);
    }
    // Reached only through a break, so id still holds the first missing view's id. getResourceName
    // turns it into the full package, type and entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
