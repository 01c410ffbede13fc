/*
 * Binds the adb screen's layout: a FrameLayout root holding 25 views, namely buttons, two chip
 * groups, text inputs, a progress bar, containers and status text views. The two inflate methods
 * create the tree and then call bind, and bind may also be called directly on an existing view.
 * bind resolves each child by id in the order the fields are declared. It builds an instance only
 * when none is missing, so every public field of an instance is non-null. Otherwise it throws a
 * NullPointerException carrying the first absent id's resource name.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;

/**
 * Immutable holder: every field is final and set once from bind's lookups, so replacing a view in
 * the tree at runtime does not update the reference kept here.
 */
public final class FragmentAdbBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot and cast from the View given to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed only as FrameLayout here, unlike the about screen where btn_back is a ZHBackButton, so
   * only FrameLayout and View methods are available without a cast.
   */
  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHButton btnBatteryInfo;

  @NonNull
  public final ZHButton btnConnect;

  @NonNull
  public final ZHButton btnDeviceInfo;

  @NonNull
  public final ZHButton btnExecute;

  @NonNull
  public final ZHButton btnListFiles;

  @NonNull
  public final ZHButton btnRefreshDevice;

  @NonNull
  public final ZHButton btnScreenSize;

  /**
   * Both chip groups use the Material ChipGroup type, so chips added to them are laid out by that
   * class.
   */
  @NonNull
  public final ChipGroup chipGroupCommandHistory;

  @NonNull
  public final ChipGroup chipGroupHistory;

  @NonNull
  public final LinearLayout commandHistoryContainer;

  @NonNull
  public final LinearLayout connectionHistoryContainer;

  @NonNull
  public final LinearLayout deviceInfoCard;

  /**
   * The three EditText fields expose raw editable text. Any conversion, such as turning etPort's
   * text into a number, and its handling of empty or non-numeric input, is left to the caller.
   */
  @NonNull
  public final EditText etCommand;

  @NonNull
  public final EditText etHost;

  @NonNull
  public final EditText etPort;

  /**
   * Referenced as a plain ProgressBar, so whether it is shown or hidden is controlled only through
   * the standard View and ProgressBar methods.
   */
  @NonNull
  public final ProgressBar pbConnecting;

  @NonNull
  public final LinearLayout shellCard;

  @NonNull
  public final TextView tvAndroidVersion;

  @NonNull
  public final TextView tvDeviceModel;

  @NonNull
  public final TextView tvOutput;

  @NonNull
  public final TextView tvSdkVersion;

  @NonNull
  public final TextView tvSerial;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvStatusDetail;

  private FragmentAdbBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnBatteryInfo, @NonNull ZHButton btnConnect,
      @NonNull ZHButton btnDeviceInfo, @NonNull ZHButton btnExecute,
      @NonNull ZHButton btnListFiles, @NonNull ZHButton btnRefreshDevice,
      @NonNull ZHButton btnScreenSize, @NonNull ChipGroup chipGroupCommandHistory,
      @NonNull ChipGroup chipGroupHistory, @NonNull LinearLayout commandHistoryContainer,
      @NonNull LinearLayout connectionHistoryContainer, @NonNull LinearLayout deviceInfoCard,
      @NonNull EditText etCommand, @NonNull EditText etHost, @NonNull EditText etPort,
      @NonNull ProgressBar pbConnecting, @NonNull LinearLayout shellCard,
      @NonNull TextView tvAndroidVersion, @NonNull TextView tvDeviceModel,
      @NonNull TextView tvOutput, @NonNull TextView tvSdkVersion, @NonNull TextView tvSerial,
      @NonNull TextView tvStatus, @NonNull TextView tvStatusDetail) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBatteryInfo = btnBatteryInfo;
    this.btnConnect = btnConnect;
    this.btnDeviceInfo = btnDeviceInfo;
    this.btnExecute = btnExecute;
    this.btnListFiles = btnListFiles;
    this.btnRefreshDevice = btnRefreshDevice;
    this.btnScreenSize = btnScreenSize;
    this.chipGroupCommandHistory = chipGroupCommandHistory;
    this.chipGroupHistory = chipGroupHistory;
    this.commandHistoryContainer = commandHistoryContainer;
    this.connectionHistoryContainer = connectionHistoryContainer;
    this.deviceInfoCard = deviceInfoCard;
    this.etCommand = etCommand;
    this.etHost = etHost;
    this.etPort = etPort;
    this.pbConnecting = pbConnecting;
    this.shellCard = shellCard;
    this.tvAndroidVersion = tvAndroidVersion;
    this.tvDeviceModel = tvDeviceModel;
    this.tvOutput = tvOutput;
    this.tvSdkVersion = tvSdkVersion;
    this.tvSerial = tvSerial;
    this.tvStatus = tvStatus;
    this.tvStatusDetail = tvStatusDetail;
  }

  /**
   * Returns the FrameLayout root, narrower than the View type that ViewBinding declares.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent or attaching, so the root's XML layout parameters are not resolved
   * against any container.
   */
  @NonNull
  public static FragmentAdbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with attachToParent true and a null
   * parent, the addView call throws.
   */
  @NonNull
  public static FragmentAdbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always passed as false so that inflate returns the layout's own root rather
    // than the parent. The parent is still used for the root's LayoutParams, and attaching, when
    // requested, happens separately below.
    View root = inflater.inflate(R.layout.fragment_adb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the layout's FrameLayout root: children are searched beneath this view, and the final
   * cast fails with ClassCastException for any other root type.
   */
  @NonNull
  public static FragmentAdbBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup exits this labeled block, bypassing the constructor call, and leaves id set
    // to the failing id for the throw below.
    missingId: {
      // The order of these lookups decides which id is reported. If btn_connect and tv_status are
      // both absent, btn_connect is checked first and is the only one named.
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_battery_info;
      ZHButton btnBatteryInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryInfo == null) {
        break missingId;
      }

      id = R.id.btn_connect;
      ZHButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btn_device_info;
      ZHButton btnDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceInfo == null) {
        break missingId;
      }

      id = R.id.btn_execute;
      ZHButton btnExecute = ViewBindings.findChildViewById(rootView, id);
      if (btnExecute == null) {
        break missingId;
      }

      id = R.id.btn_list_files;
      ZHButton btnListFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnListFiles == null) {
        break missingId;
      }

      id = R.id.btn_refresh_device;
      ZHButton btnRefreshDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshDevice == null) {
        break missingId;
      }

      id = R.id.btn_screen_size;
      ZHButton btnScreenSize = ViewBindings.findChildViewById(rootView, id);
      if (btnScreenSize == null) {
        break missingId;
      }

      id = R.id.chip_group_command_history;
      ChipGroup chipGroupCommandHistory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupCommandHistory == null) {
        break missingId;
      }

      id = R.id.chip_group_history;
      ChipGroup chipGroupHistory = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupHistory == null) {
        break missingId;
      }

      id = R.id.command_history_container;
      LinearLayout commandHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (commandHistoryContainer == null) {
        break missingId;
      }

      id = R.id.connection_history_container;
      LinearLayout connectionHistoryContainer = ViewBindings.findChildViewById(rootView, id);
      if (connectionHistoryContainer == null) {
        break missingId;
      }

      id = R.id.device_info_card;
      LinearLayout deviceInfoCard = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoCard == null) {
        break missingId;
      }

      id = R.id.et_command;
      EditText etCommand = ViewBindings.findChildViewById(rootView, id);
      if (etCommand == null) {
        break missingId;
      }

      id = R.id.et_host;
      EditText etHost = ViewBindings.findChildViewById(rootView, id);
      if (etHost == null) {
        break missingId;
      }

      id = R.id.et_port;
      EditText etPort = ViewBindings.findChildViewById(rootView, id);
      if (etPort == null) {
        break missingId;
      }

      id = R.id.pb_connecting;
      ProgressBar pbConnecting = ViewBindings.findChildViewById(rootView, id);
      if (pbConnecting == null) {
        break missingId;
      }

      id = R.id.shell_card;
      LinearLayout shellCard = ViewBindings.findChildViewById(rootView, id);
      if (shellCard == null) {
        break missingId;
      }

      id = R.id.tv_android_version;
      TextView tvAndroidVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAndroidVersion == null) {
        break missingId;
      }

      id = R.id.tv_device_model;
      TextView tvDeviceModel = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceModel == null) {
        break missingId;
      }

      id = R.id.tv_output;
      TextView tvOutput = ViewBindings.findChildViewById(rootView, id);
      if (tvOutput == null) {
        break missingId;
      }

      id = R.id.tv_sdk_version;
      TextView tvSdkVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvSdkVersion == null) {
        break missingId;
      }

      id = R.id.tv_serial;
      TextView tvSerial = ViewBindings.findChildViewById(rootView, id);
      if (tvSerial == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_status_detail;
      TextView tvStatusDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusDetail == null) {
        break missingId;
      }

      // Only reached when no lookup failed, so every argument here is non-null.
      return new FragmentAdbBinding((FrameLayout) rootView, btnBack, btnBatteryInfo, btnConnect,
          btnDeviceInfo, btnExecute, btnListFiles, btnRefreshDevice, btnScreenSize,
          chipGroupCommandHistory, chipGroupHistory, commandHistoryContainer,
          connectionHistoryContainer, deviceInfoCard, etCommand, etHost, etPort, pbConnecting,
          shellCard, tvAndroidVersion, tvDeviceModel, tvOutput, tvSdkVersion, tvSerial, tvStatus,
          tvStatusDetail);
    }
    // Converts the failing numeric id into its resource name, so a missing tv_status_detail is
    // reported by its full resource name rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
