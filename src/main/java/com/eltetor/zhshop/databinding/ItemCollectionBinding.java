/*
 * Binds item_collection, a LinearLayout root with four required TextViews for creator, stats, tags
 * and title. inflate builds the tree from the layout and passes it to bind, which looks up each
 * child by its camelCase id and keeps them as final public fields. A missing child ends the lookup
 * with a NullPointerException that names the first absent id, so an instance always holds all four
 * views.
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

public final class ItemCollectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCreator;

  @NonNull
  public final TextView tvStats;

  @NonNull
  public final TextView tvTags;

  @NonNull
  public final TextView tvTitle;

  private ItemCollectionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCreator,
      @NonNull TextView tvStats, @NonNull TextView tvTags, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvCreator = tvCreator;
    this.tvStats = tvStats;
    this.tvTags = tvTags;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so this method decides attachment itself. The parent is still
   * passed for layout params, and must be non-null when attachToParent is true.
   */
  @NonNull
  public static ItemCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCollectionBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a miss can report its resource name.
    int id;
    missingId: {
      // Checked in this order: if tvCreator and tvTitle are both missing, the block breaks at
      // tvCreator and that id is reported.
      id = R.id.tvCreator;
      TextView tvCreator = ViewBindings.findChildViewById(rootView, id);
      if (tvCreator == null) {
        break missingId;
      }

      id = R.id.tvStats;
      TextView tvStats = ViewBindings.findChildViewById(rootView, id);
      if (tvStats == null) {
        break missingId;
      }

      id = R.id.tvTags;
      TextView tvTags = ViewBindings.findChildViewById(rootView, id);
      if (tvTags == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The constructor takes the views alphabetically by field name rather than by lookup order,
      // so the arguments must stay in this order.
      return new ItemCollectionBinding((LinearLayout) rootView, tvCreator, tvStats, tvTags,
          tvTitle);
    }
    // Only a break reaches this point, leaving id set to the missing view's id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
