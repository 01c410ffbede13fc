/*
 * Holds typed references to the thirty-two views of the app upload form under a FrameLayout root:
 * buttons, check boxes, thirteen text fields, three spinners, labels, two linear layouts, a
 * progress bar and a loading view. inflate builds the layout and passes its root to bind, and bind
 * can also take a tree inflated elsewhere. bind looks up every ID one by one and calls the private
 * constructor only when none is missing, so each field is set once and is non-null afterwards. A
 * layout whose IDs or view classes differ from these makes bind throw rather than return a partial
 * binding.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentUploadAppBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by the same btn_back ID as in the settings bindings but typed FrameLayout here, so in
   * this layout that view must be a FrameLayout.
   */
  @NonNull
  public final FrameLayout btnBack;

  /**
   * The four ZHButton fields share one type, as do the thirteen EditText, three Spinner and five
   * TextView fields; the constructor takes them positionally, so a swapped argument would compile
   * and bind the wrong view.
   */
  @NonNull
  public final ZHButton btnSelectApk;

  @NonNull
  public final ZHButton btnSelectIcon;

  @NonNull
  public final ZHButton btnSelectScreenshots;

  @NonNull
  public final ZHButton btnSubmit;

  @NonNull
  public final CheckBox cbHasAds;

  @NonNull
  public final CheckBox cbRequiresRoot;

  /**
   * The EditText fields are handed over as found; this class reads none of their text and applies
   * no parsing or validation, so fields such as etDpi or etDeveloperEmail hold whatever text was
   * typed.
   */
  @NonNull
  public final EditText etChangelog;

  @NonNull
  public final EditText etDescription;

  @NonNull
  public final EditText etDeveloperEmail;

  @NonNull
  public final EditText etDeveloperName;

  @NonNull
  public final EditText etDeveloperWebsite;

  @NonNull
  public final EditText etDpi;

  @NonNull
  public final EditText etMinOsVersion;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etPermissions;

  @NonNull
  public final EditText etScreenSizes;

  @NonNull
  public final EditText etShortDesc;

  @NonNull
  public final EditText etSupportedLanguages;

  @NonNull
  public final EditText etVersion;

  @NonNull
  public final LinearLayout llParseResult;

  @NonNull
  public final LinearLayout llScreenshotList;

  @NonNull
  public final ProgressBar pbParse;

  /**
   * The spinners are bound as they are in the layout; this class sets no adapter or selection on
   * them.
   */
  @NonNull
  public final Spinner spinnerAppSource;

  @NonNull
  public final Spinner spinnerCategory;

  @NonNull
  public final Spinner spinnerLicenseType;

  @NonNull
  public final TextView tvApkFile;

  @NonNull
  public final TextView tvIconFile;

  @NonNull
  public final TextView tvParseStatus;

  @NonNull
  public final TextView tvParseSummary;

  @NonNull
  public final TextView tvScreenshotCount;

  /**
   * Last field and last lookup in bind; its ID is reported only when every earlier view was found.
   */
  @NonNull
  public final ZHLoadingView zhLoading;

  /**
   * Private; bind is its only caller and has already checked each argument for null, so no checks
   * are repeated here.
   */
  private FragmentUploadAppBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHButton btnSelectApk, @NonNull ZHButton btnSelectIcon,
      @NonNull ZHButton btnSelectScreenshots, @NonNull ZHButton btnSubmit,
      @NonNull CheckBox cbHasAds, @NonNull CheckBox cbRequiresRoot, @NonNull EditText etChangelog,
      @NonNull EditText etDescription, @NonNull EditText etDeveloperEmail,
      @NonNull EditText etDeveloperName, @NonNull EditText etDeveloperWebsite,
      @NonNull EditText etDpi, @NonNull EditText etMinOsVersion, @NonNull EditText etName,
      @NonNull EditText etPermissions, @NonNull EditText etScreenSizes,
      @NonNull EditText etShortDesc, @NonNull EditText etSupportedLanguages,
      @NonNull EditText etVersion, @NonNull LinearLayout llParseResult,
      @NonNull LinearLayout llScreenshotList, @NonNull ProgressBar pbParse,
      @NonNull Spinner spinnerAppSource, @NonNull Spinner spinnerCategory,
      @NonNull Spinner spinnerLicenseType, @NonNull TextView tvApkFile,
      @NonNull TextView tvIconFile, @NonNull TextView tvParseStatus,
      @NonNull TextView tvParseSummary, @NonNull TextView tvScreenshotCount,
      @NonNull ZHLoadingView zhLoading) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSelectApk = btnSelectApk;
    this.btnSelectIcon = btnSelectIcon;
    this.btnSelectScreenshots = btnSelectScreenshots;
    this.btnSubmit = btnSubmit;
    this.cbHasAds = cbHasAds;
    this.cbRequiresRoot = cbRequiresRoot;
    this.etChangelog = etChangelog;
    this.etDescription = etDescription;
    this.etDeveloperEmail = etDeveloperEmail;
    this.etDeveloperName = etDeveloperName;
    this.etDeveloperWebsite = etDeveloperWebsite;
    this.etDpi = etDpi;
    this.etMinOsVersion = etMinOsVersion;
    this.etName = etName;
    this.etPermissions = etPermissions;
    this.etScreenSizes = etScreenSizes;
    this.etShortDesc = etShortDesc;
    this.etSupportedLanguages = etSupportedLanguages;
    this.etVersion = etVersion;
    this.llParseResult = llParseResult;
    this.llScreenshotList = llScreenshotList;
    this.pbParse = pbParse;
    this.spinnerAppSource = spinnerAppSource;
    this.spinnerCategory = spinnerCategory;
    this.spinnerLicenseType = spinnerLicenseType;
    this.tvApkFile = tvApkFile;
    this.tvIconFile = tvIconFile;
    this.tvParseStatus = tvParseStatus;
    this.tvParseSummary = tvParseSummary;
    this.tvScreenshotCount = tvScreenshotCount;
    this.zhLoading = zhLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUploadAppBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no layout params are derived from the root's XML layout
    // attributes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUploadAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns this layout's own root, which bind expects,
    // rather than parent; parent only contributes layout params.
    View root = inflater.inflate(R.layout.fragment_upload_app, parent, false);
    // Attachment is manual; with attachToParent true a null parent fails here with
    // NullPointerException before bind is reached.
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing, bind throws after the root has already been added to parent.
    return bind(root);
  }

  /**
   * Usable on any tree built from this layout. Throws NullPointerException naming the first
   * missing ID, and ClassCastException if rootView is not a FrameLayout or a view's class does not
   * match its field.
   */
  @NonNull
  public static FragmentUploadAppBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching; a null result leaves this labeled block early, skipping
    // the constructor, and id keeps the failed ID for the message. With cb_has_ads and et_version
    // both absent, the lookups stop at cb_has_ads, the sixth step, and only that ID is reported.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches below rootView and its generic result is cast at this
      // assignment, so a btn_back view that is not a FrameLayout throws ClassCastException rather
      // than returning null.
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_select_apk;
      ZHButton btnSelectApk = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectApk == null) {
        break missingId;
      }

      id = R.id.btn_select_icon;
      ZHButton btnSelectIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectIcon == null) {
        break missingId;
      }

      id = R.id.btn_select_screenshots;
      ZHButton btnSelectScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectScreenshots == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      ZHButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.cb_has_ads;
      CheckBox cbHasAds = ViewBindings.findChildViewById(rootView, id);
      if (cbHasAds == null) {
        break missingId;
      }

      id = R.id.cb_requires_root;
      CheckBox cbRequiresRoot = ViewBindings.findChildViewById(rootView, id);
      if (cbRequiresRoot == null) {
        break missingId;
      }

      id = R.id.et_changelog;
      EditText etChangelog = ViewBindings.findChildViewById(rootView, id);
      if (etChangelog == null) {
        break missingId;
      }

      id = R.id.et_description;
      EditText etDescription = ViewBindings.findChildViewById(rootView, id);
      if (etDescription == null) {
        break missingId;
      }

      id = R.id.et_developer_email;
      EditText etDeveloperEmail = ViewBindings.findChildViewById(rootView, id);
      if (etDeveloperEmail == null) {
        break missingId;
      }

      id = R.id.et_developer_name;
      EditText etDeveloperName = ViewBindings.findChildViewById(rootView, id);
      if (etDeveloperName == null) {
        break missingId;
      }

      id = R.id.et_developer_website;
      EditText etDeveloperWebsite = ViewBindings.findChildViewById(rootView, id);
      if (etDeveloperWebsite == null) {
        break missingId;
      }

      id = R.id.et_dpi;
      EditText etDpi = ViewBindings.findChildViewById(rootView, id);
      if (etDpi == null) {
        break missingId;
      }

      id = R.id.et_min_os_version;
      EditText etMinOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (etMinOsVersion == null) {
        break missingId;
      }

      id = R.id.et_name;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.et_permissions;
      EditText etPermissions = ViewBindings.findChildViewById(rootView, id);
      if (etPermissions == null) {
        break missingId;
      }

      id = R.id.et_screen_sizes;
      EditText etScreenSizes = ViewBindings.findChildViewById(rootView, id);
      if (etScreenSizes == null) {
        break missingId;
      }

      id = R.id.et_short_desc;
      EditText etShortDesc = ViewBindings.findChildViewById(rootView, id);
      if (etShortDesc == null) {
        break missingId;
      }

      id = R.id.et_supported_languages;
      EditText etSupportedLanguages = ViewBindings.findChildViewById(rootView, id);
      if (etSupportedLanguages == null) {
        break missingId;
      }

      id = R.id.et_version;
      EditText etVersion = ViewBindings.findChildViewById(rootView, id);
      if (etVersion == null) {
        break missingId;
      }

      id = R.id.ll_parse_result;
      // The two linear layouts are bound as containers only; nothing here adds or removes their
      // children.
      LinearLayout llParseResult = ViewBindings.findChildViewById(rootView, id);
      if (llParseResult == null) {
        break missingId;
      }

      id = R.id.ll_screenshot_list;
      LinearLayout llScreenshotList = ViewBindings.findChildViewById(rootView, id);
      if (llScreenshotList == null) {
        break missingId;
      }

      id = R.id.pb_parse;
      ProgressBar pbParse = ViewBindings.findChildViewById(rootView, id);
      if (pbParse == null) {
        break missingId;
      }

      id = R.id.spinner_app_source;
      Spinner spinnerAppSource = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAppSource == null) {
        break missingId;
      }

      id = R.id.spinner_category;
      Spinner spinnerCategory = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCategory == null) {
        break missingId;
      }

      id = R.id.spinner_license_type;
      Spinner spinnerLicenseType = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLicenseType == null) {
        break missingId;
      }

      id = R.id.tv_apk_file;
      TextView tvApkFile = ViewBindings.findChildViewById(rootView, id);
      if (tvApkFile == null) {
        break missingId;
      }

      id = R.id.tv_icon_file;
      TextView tvIconFile = ViewBindings.findChildViewById(rootView, id);
      if (tvIconFile == null) {
        break missingId;
      }

      id = R.id.tv_parse_status;
      TextView tvParseStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvParseStatus == null) {
        break missingId;
      }

      id = R.id.tv_parse_summary;
      TextView tvParseSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvParseSummary == null) {
        break missingId;
      }

      id = R.id.tv_screenshot_count;
      TextView tvScreenshotCount = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenshotCount == null) {
        break missingId;
      }

      id = R.id.zh_loading;
      ZHLoadingView zhLoading = ViewBindings.findChildViewById(rootView, id);
      if (zhLoading == null) {
        break missingId;
      }

      // Reached only when all thirty-two lookups returned non-null; the argument list must follow
      // the constructor's parameter order exactly.
      return new FragmentUploadAppBinding((FrameLayout) rootView, btnBack, btnSelectApk,
          btnSelectIcon, btnSelectScreenshots, btnSubmit, cbHasAds, cbRequiresRoot, etChangelog,
          etDescription, etDeveloperEmail, etDeveloperName, etDeveloperWebsite, etDpi,
          etMinOsVersion, etName, etPermissions, etScreenSizes, etShortDesc, etSupportedLanguages,
          etVersion, llParseResult, llScreenshotList, pbParse, spinnerAppSource, spinnerCategory,
          spinnerLicenseType, tvApkFile, tvIconFile, tvParseStatus, tvParseSummary,
          tvScreenshotCount, zhLoading);
    }
    // getResourceName gives the package:type/entry form of the failed ID; for an ID these
    // resources do not know, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries only the first missing name, so supplying one absent view can reveal the
    // next on the following run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
