/*
 * Collects typed references to the settings screen layout: a back button, twelve switch items and
 * eight click items under a FrameLayout root. Callers get an instance from inflate, which builds
 * the layout and hands its root to bind, or from bind on a tree inflated elsewhere. bind resolves
 * each required ID in a fixed order and reaches the private constructor only when all twenty-one
 * are found, so every public field is non-null for the life of the binding. A layout whose IDs or
 * view classes differ from these makes bind throw rather than return a partial binding.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHBackButton;
import com.eltetor.zhshop.ui.widget.ZHClickItem;
import com.eltetor.zhshop.ui.widget.ZHSwitchItem;

public final class FragmentSettingsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ZHBackButton btnBack;

  /**
   * The twelve ZHSwitchItem fields share one type and the constructor call in bind is positional,
   * so a swapped argument would compile and still bind the wrong view to a field.
   */
  @NonNull
  public final ZHSwitchItem cbAnimEnabled;

  @NonNull
  public final ZHSwitchItem cbAutoInstall;

  @NonNull
  public final ZHSwitchItem cbAutoRename;

  @NonNull
  public final ZHSwitchItem cbAutoUpdate;

  @NonNull
  public final ZHSwitchItem cbBgBlur;

  @NonNull
  public final ZHSwitchItem cbClipboardSearch;

  @NonNull
  public final ZHSwitchItem cbForceDark;

  @NonNull
  public final ZHSwitchItem cbListAnim;

  @NonNull
  public final ZHSwitchItem cbMinimalistMode;

  @NonNull
  public final ZHSwitchItem cbNotifications;

  @NonNull
  public final ZHSwitchItem cbSplashAnim;

  @NonNull
  public final ZHSwitchItem cbTransitionAnim;

  @NonNull
  public final ZHClickItem itemAbout;

  @NonNull
  public final ZHClickItem itemAdb;

  @NonNull
  public final ZHClickItem itemAnimPreview;

  @NonNull
  public final ZHClickItem itemBgClear;

  @NonNull
  public final ZHClickItem itemBgPick;

  @NonNull
  public final ZHClickItem itemClearCache;

  @NonNull
  public final ZHClickItem itemDownloadPath;

  @NonNull
  public final ZHClickItem itemNetwork;

  /**
   * Private, so bind is the only way to build one; it stores each reference as given and checks
   * none of them itself.
   */
  private FragmentSettingsBinding(@NonNull FrameLayout rootView, @NonNull ZHBackButton btnBack,
      @NonNull ZHSwitchItem cbAnimEnabled, @NonNull ZHSwitchItem cbAutoInstall,
      @NonNull ZHSwitchItem cbAutoRename, @NonNull ZHSwitchItem cbAutoUpdate,
      @NonNull ZHSwitchItem cbBgBlur, @NonNull ZHSwitchItem cbClipboardSearch,
      @NonNull ZHSwitchItem cbForceDark, @NonNull ZHSwitchItem cbListAnim,
      @NonNull ZHSwitchItem cbMinimalistMode, @NonNull ZHSwitchItem cbNotifications,
      @NonNull ZHSwitchItem cbSplashAnim, @NonNull ZHSwitchItem cbTransitionAnim,
      @NonNull ZHClickItem itemAbout, @NonNull ZHClickItem itemAdb,
      @NonNull ZHClickItem itemAnimPreview, @NonNull ZHClickItem itemBgClear,
      @NonNull ZHClickItem itemBgPick, @NonNull ZHClickItem itemClearCache,
      @NonNull ZHClickItem itemDownloadPath, @NonNull ZHClickItem itemNetwork) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.cbAnimEnabled = cbAnimEnabled;
    this.cbAutoInstall = cbAutoInstall;
    this.cbAutoRename = cbAutoRename;
    this.cbAutoUpdate = cbAutoUpdate;
    this.cbBgBlur = cbBgBlur;
    this.cbClipboardSearch = cbClipboardSearch;
    this.cbForceDark = cbForceDark;
    this.cbListAnim = cbListAnim;
    this.cbMinimalistMode = cbMinimalistMode;
    this.cbNotifications = cbNotifications;
    this.cbSplashAnim = cbSplashAnim;
    this.cbTransitionAnim = cbTransitionAnim;
    this.itemAbout = itemAbout;
    this.itemAdb = itemAdb;
    this.itemAnimPreview = itemAnimPreview;
    this.itemBgClear = itemBgClear;
    this.itemBgPick = itemBgPick;
    this.itemClearCache = itemClearCache;
    this.itemDownloadPath = itemDownloadPath;
    this.itemNetwork = itemNetwork;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no layout params are derived from the root's XML layout attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns this layout's own root instead of
    // parent, which bind needs; a given parent only supplies layout params for that root.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attachment is done by hand instead, so parent must be non-null whenever attachToParent is
    // true or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws while the root stays attached to
    // parent.
    return bind(root);
  }

  /**
   * Works on any tree built from this layout, not only one from inflate. Throws
   * NullPointerException naming the first missing ID, and ClassCastException if rootView is not a
   * FrameLayout or a found view is not of its field's class.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes its ID into id before searching, and a null result breaks out of this
    // labeled block past the constructor, so id still names the lookup that failed. If both
    // cb_bg_blur and item_network are absent, the search stops at cb_bg_blur, the sixth step, and
    // only that name is reported.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches below rootView and is generic, so the cast to ZHBackButton
      // happens at this assignment; a view with this ID of another class throws ClassCastException
      // here instead of yielding null.
      ZHBackButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cb_anim_enabled;
      ZHSwitchItem cbAnimEnabled = ViewBindings.findChildViewById(rootView, id);
      if (cbAnimEnabled == null) {
        break missingId;
      }

      id = R.id.cb_auto_install;
      ZHSwitchItem cbAutoInstall = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoInstall == null) {
        break missingId;
      }

      id = R.id.cb_auto_rename;
      ZHSwitchItem cbAutoRename = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoRename == null) {
        break missingId;
      }

      id = R.id.cb_auto_update;
      ZHSwitchItem cbAutoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoUpdate == null) {
        break missingId;
      }

      id = R.id.cb_bg_blur;
      ZHSwitchItem cbBgBlur = ViewBindings.findChildViewById(rootView, id);
      if (cbBgBlur == null) {
        break missingId;
      }

      id = R.id.cb_clipboard_search;
      ZHSwitchItem cbClipboardSearch = ViewBindings.findChildViewById(rootView, id);
      if (cbClipboardSearch == null) {
        break missingId;
      }

      id = R.id.cb_force_dark;
      ZHSwitchItem cbForceDark = ViewBindings.findChildViewById(rootView, id);
      if (cbForceDark == null) {
        break missingId;
      }

      id = R.id.cb_list_anim;
      ZHSwitchItem cbListAnim = ViewBindings.findChildViewById(rootView, id);
      if (cbListAnim == null) {
        break missingId;
      }

      id = R.id.cb_minimalist_mode;
      ZHSwitchItem cbMinimalistMode = ViewBindings.findChildViewById(rootView, id);
      if (cbMinimalistMode == null) {
        break missingId;
      }

      id = R.id.cb_notifications;
      ZHSwitchItem cbNotifications = ViewBindings.findChildViewById(rootView, id);
      if (cbNotifications == null) {
        break missingId;
      }

      id = R.id.cb_splash_anim;
      ZHSwitchItem cbSplashAnim = ViewBindings.findChildViewById(rootView, id);
      if (cbSplashAnim == null) {
        break missingId;
      }

      id = R.id.cb_transition_anim;
      ZHSwitchItem cbTransitionAnim = ViewBindings.findChildViewById(rootView, id);
      if (cbTransitionAnim == null) {
        break missingId;
      }

      id = R.id.item_about;
      ZHClickItem itemAbout = ViewBindings.findChildViewById(rootView, id);
      if (itemAbout == null) {
        break missingId;
      }

      id = R.id.item_adb;
      ZHClickItem itemAdb = ViewBindings.findChildViewById(rootView, id);
      if (itemAdb == null) {
        break missingId;
      }

      id = R.id.item_anim_preview;
      ZHClickItem itemAnimPreview = ViewBindings.findChildViewById(rootView, id);
      if (itemAnimPreview == null) {
        break missingId;
      }

      id = R.id.item_bg_clear;
      ZHClickItem itemBgClear = ViewBindings.findChildViewById(rootView, id);
      if (itemBgClear == null) {
        break missingId;
      }

      id = R.id.item_bg_pick;
      ZHClickItem itemBgPick = ViewBindings.findChildViewById(rootView, id);
      if (itemBgPick == null) {
        break missingId;
      }

      id = R.id.item_clear_cache;
      ZHClickItem itemClearCache = ViewBindings.findChildViewById(rootView, id);
      if (itemClearCache == null) {
        break missingId;
      }

      id = R.id.item_download_path;
      ZHClickItem itemDownloadPath = ViewBindings.findChildViewById(rootView, id);
      if (itemDownloadPath == null) {
        break missingId;
      }

      id = R.id.item_network;
      ZHClickItem itemNetwork = ViewBindings.findChildViewById(rootView, id);
      if (itemNetwork == null) {
        break missingId;
      }

      // Reached only after all twenty-one lookups succeed; the arguments must stay in the
      // constructor's parameter order.
      return new FragmentSettingsBinding((FrameLayout) rootView, btnBack, cbAnimEnabled,
          cbAutoInstall, cbAutoRename, cbAutoUpdate, cbBgBlur, cbClipboardSearch, cbForceDark,
          cbListAnim, cbMinimalistMode, cbNotifications, cbSplashAnim, cbTransitionAnim, itemAbout,
          itemAdb, itemAnimPreview, itemBgClear, itemBgPick, itemClearCache, itemDownloadPath,
          itemNetwork);
    }
    // getResourceName turns the numeric ID into its package:type/entry form for the message, and
    // itself throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
