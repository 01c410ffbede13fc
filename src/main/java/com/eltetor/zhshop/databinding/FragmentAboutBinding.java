/*
 * Holds typed references to the about screen's layout: a FrameLayout root and 23 views beneath it.
 * The two inflate methods build the view tree and then call bind; callers that already have the
 * inflated view can call bind directly. bind looks up every child by resource id and calls the
 * private constructor only once all of them are found. As a result, each public field of any
 * instance that exists is non-null. If any child is absent, no instance is built and bind throws a
 * NullPointerException naming the first missing id.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHBackButton;
import com.eltetor.zhshop.ui.widget.ZHClickItem;

/**
 * Every field is final and assigned once in the constructor, so an instance keeps pointing at the
 * same views for as long as it is held, even if those views are later detached.
 */
public final class FragmentAboutBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as ZHBackButton in this layout, whereas the adb and app list bindings type their
   * btn_back as FrameLayout. Code shared across these screens must not assume one type for
   * btn_back.
   */
  @NonNull
  public final ZHBackButton btnBack;

  /**
   * item_qq_group is the only row typed as ZHClickItem; each item_zh_* row below is typed only as
   * RelativeLayout.
   */
  @NonNull
  public final ZHClickItem itemQqGroup;

  /**
   * The RelativeLayout typing limits these rows to RelativeLayout and View methods unless a caller
   * casts or looks up their children itself.
   */
  @NonNull
  public final RelativeLayout itemZhAnimator;

  @NonNull
  public final RelativeLayout itemZhBackButton;

  @NonNull
  public final RelativeLayout itemZhBadge;

  @NonNull
  public final RelativeLayout itemZhButton;

  @NonNull
  public final RelativeLayout itemZhCard;

  @NonNull
  public final RelativeLayout itemZhClickItem;

  @NonNull
  public final RelativeLayout itemZhDivider;

  @NonNull
  public final RelativeLayout itemZhEmptyState;

  @NonNull
  public final RelativeLayout itemZhInfoRow;

  @NonNull
  public final RelativeLayout itemZhLoading;

  @NonNull
  public final RelativeLayout itemZhSectionHeader;

  @NonNull
  public final RelativeLayout itemZhSettingDivider;

  @NonNull
  public final RelativeLayout itemZhSplash;

  @NonNull
  public final RelativeLayout itemZhSwitchItem;

  @NonNull
  public final RelativeLayout itemZhTag;

  @NonNull
  public final RelativeLayout itemZhTransition;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvCopyright;

  @NonNull
  public final TextView tvDeveloper;

  @NonNull
  public final TextView tvVersion;

  /**
   * Private, so bind is the only way to obtain an instance, and bind only reaches this call after
   * every lookup has returned a non-null view.
   */
  private FragmentAboutBinding(@NonNull FrameLayout rootView, @NonNull ZHBackButton btnBack,
      @NonNull ZHClickItem itemQqGroup, @NonNull RelativeLayout itemZhAnimator,
      @NonNull RelativeLayout itemZhBackButton, @NonNull RelativeLayout itemZhBadge,
      @NonNull RelativeLayout itemZhButton, @NonNull RelativeLayout itemZhCard,
      @NonNull RelativeLayout itemZhClickItem, @NonNull RelativeLayout itemZhDivider,
      @NonNull RelativeLayout itemZhEmptyState, @NonNull RelativeLayout itemZhInfoRow,
      @NonNull RelativeLayout itemZhLoading, @NonNull RelativeLayout itemZhSectionHeader,
      @NonNull RelativeLayout itemZhSettingDivider, @NonNull RelativeLayout itemZhSplash,
      @NonNull RelativeLayout itemZhSwitchItem, @NonNull RelativeLayout itemZhTag,
      @NonNull RelativeLayout itemZhTransition, @NonNull ImageView ivLogo,
      @NonNull TextView tvAppName, @NonNull TextView tvCopyright, @NonNull TextView tvDeveloper,
      @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.itemQqGroup = itemQqGroup;
    this.itemZhAnimator = itemZhAnimator;
    this.itemZhBackButton = itemZhBackButton;
    this.itemZhBadge = itemZhBadge;
    this.itemZhButton = itemZhButton;
    this.itemZhCard = itemZhCard;
    this.itemZhClickItem = itemZhClickItem;
    this.itemZhDivider = itemZhDivider;
    this.itemZhEmptyState = itemZhEmptyState;
    this.itemZhInfoRow = itemZhInfoRow;
    this.itemZhLoading = itemZhLoading;
    this.itemZhSectionHeader = itemZhSectionHeader;
    this.itemZhSettingDivider = itemZhSettingDivider;
    this.itemZhSplash = itemZhSplash;
    this.itemZhSwitchItem = itemZhSwitchItem;
    this.itemZhTag = itemZhTag;
    this.itemZhTransition = itemZhTransition;
    this.ivLogo = ivLogo;
    this.tvAppName = tvAppName;
    this.tvCopyright = tvCopyright;
    this.tvDeveloper = tvDeveloper;
    this.tvVersion = tvVersion;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, so callers get the concrete root
   * without casting.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach. With no parent, the layout root gets no LayoutParams
   * resolved against a container.
   */
  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is allowed only while attachToParent is false; if it is true, addView is called
   * on the null parent and throws.
   */
  @NonNull
  public static FragmentAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching is requested. The parent is still used
    // to build the root's LayoutParams, and the returned View is the layout root itself rather
    // than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.fragment_about, parent, false);
    // Attaching by hand after inflation keeps root pointing at the layout's own top view
    // regardless of this flag.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The passed view must be the layout's FrameLayout root. Children are searched beneath it, and
   * the cast at the end throws ClassCastException for any other root type.
   */
  @NonNull
  public static FragmentAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block, skipping the return and landing on the throw
    // below, with id still holding the id that failed.
    missingId: {
      // Lookups run in field order, so only the first missing view is ever reported. For example,
      // if both btn_back and tv_version are absent, the message names btn_back alone.
      id = R.id.btn_back;
      ZHBackButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.item_qq_group;
      ZHClickItem itemQqGroup = ViewBindings.findChildViewById(rootView, id);
      if (itemQqGroup == null) {
        break missingId;
      }

      id = R.id.item_zh_animator;
      RelativeLayout itemZhAnimator = ViewBindings.findChildViewById(rootView, id);
      if (itemZhAnimator == null) {
        break missingId;
      }

      id = R.id.item_zh_back_button;
      RelativeLayout itemZhBackButton = ViewBindings.findChildViewById(rootView, id);
      if (itemZhBackButton == null) {
        break missingId;
      }

      id = R.id.item_zh_badge;
      RelativeLayout itemZhBadge = ViewBindings.findChildViewById(rootView, id);
      if (itemZhBadge == null) {
        break missingId;
      }

      id = R.id.item_zh_button;
      RelativeLayout itemZhButton = ViewBindings.findChildViewById(rootView, id);
      if (itemZhButton == null) {
        break missingId;
      }

      id = R.id.item_zh_card;
      RelativeLayout itemZhCard = ViewBindings.findChildViewById(rootView, id);
      if (itemZhCard == null) {
        break missingId;
      }

      id = R.id.item_zh_click_item;
      RelativeLayout itemZhClickItem = ViewBindings.findChildViewById(rootView, id);
      if (itemZhClickItem == null) {
        break missingId;
      }

      id = R.id.item_zh_divider;
      RelativeLayout itemZhDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemZhDivider == null) {
        break missingId;
      }

      id = R.id.item_zh_empty_state;
      RelativeLayout itemZhEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (itemZhEmptyState == null) {
        break missingId;
      }

      id = R.id.item_zh_info_row;
      RelativeLayout itemZhInfoRow = ViewBindings.findChildViewById(rootView, id);
      if (itemZhInfoRow == null) {
        break missingId;
      }

      id = R.id.item_zh_loading;
      RelativeLayout itemZhLoading = ViewBindings.findChildViewById(rootView, id);
      if (itemZhLoading == null) {
        break missingId;
      }

      id = R.id.item_zh_section_header;
      RelativeLayout itemZhSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (itemZhSectionHeader == null) {
        break missingId;
      }

      id = R.id.item_zh_setting_divider;
      RelativeLayout itemZhSettingDivider = ViewBindings.findChildViewById(rootView, id);
      if (itemZhSettingDivider == null) {
        break missingId;
      }

      id = R.id.item_zh_splash;
      RelativeLayout itemZhSplash = ViewBindings.findChildViewById(rootView, id);
      if (itemZhSplash == null) {
        break missingId;
      }

      id = R.id.item_zh_switch_item;
      RelativeLayout itemZhSwitchItem = ViewBindings.findChildViewById(rootView, id);
      if (itemZhSwitchItem == null) {
        break missingId;
      }

      id = R.id.item_zh_tag;
      RelativeLayout itemZhTag = ViewBindings.findChildViewById(rootView, id);
      if (itemZhTag == null) {
        break missingId;
      }

      id = R.id.item_zh_transition;
      RelativeLayout itemZhTransition = ViewBindings.findChildViewById(rootView, id);
      if (itemZhTransition == null) {
        break missingId;
      }

      id = R.id.iv_logo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tv_app_name;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tv_copyright;
      TextView tvCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvCopyright == null) {
        break missingId;
      }

      id = R.id.tv_developer;
      TextView tvDeveloper = ViewBindings.findChildViewById(rootView, id);
      if (tvDeveloper == null) {
        break missingId;
      }

      id = R.id.tv_version;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // Reached only when all 23 lookups succeeded. The cast is unchecked until here, so a
      // non-FrameLayout root fails at this point.
      return new FragmentAboutBinding((FrameLayout) rootView, btnBack, itemQqGroup, itemZhAnimator,
          itemZhBackButton, itemZhBadge, itemZhButton, itemZhCard, itemZhClickItem, itemZhDivider,
          itemZhEmptyState, itemZhInfoRow, itemZhLoading, itemZhSectionHeader, itemZhSettingDivider,
          itemZhSplash, itemZhSwitchItem, itemZhTag, itemZhTransition, ivLogo, tvAppName,
          tvCopyright, tvDeveloper, tvVersion);
    }
    // getResourceName turns the numeric id into its full resource name for the message, for
    // example the package, type and entry name of tv_version when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
