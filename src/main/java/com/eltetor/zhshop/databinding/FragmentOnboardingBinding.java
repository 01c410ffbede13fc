/*
 * Binds the onboarding layout, whose root is a FrameLayout, to ten typed fields. These cover two
 * ZHButton actions, a ZHCard with an agreement text label, a theme RadioGroup together with its
 * three RadioButtons, and two SwitchMaterial toggles. The inflate overloads build the tree and
 * pass it to bind. bind resolves each id in turn and throws at the first missing one. Only a fully
 * resolved set of views reaches the private constructor, so a returned binding holds every field
 * non-null.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHButton;
import com.eltetor.zhshop.ui.widget.ZHCard;

/**
 * View binding for the onboarding fragment layout.
 */
public final class FragmentOnboardingBinding implements ViewBinding {

    /**
     * Private and returned by getRoot; bind casts the view it receives to FrameLayout, so the
     * layout root must be of that type.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ZHButton btnAgree;

    @NonNull
    public final ZHButton btnViewFullAgreement;

    /**
     * Typed as ZHCard, so the view under card_agreement must be that class or a subclass or the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final ZHCard cardAgreement;

    /**
     * The three theme buttons are bound one by one and also reachable through rgTheme. Callers can
     * read the group's checked id or check a particular button directly, and both refer to the
     * same views.
     */
    @NonNull
    public final RadioButton rbThemeDark;

    @NonNull
    public final RadioButton rbThemeLight;

    @NonNull
    public final RadioButton rbThemeSystem;

    @NonNull
    public final RadioGroup rgTheme;

    /**
     * Both switches are plain references. The binding reads and sets no checked state, so their
     * initial values come from the layout and any change is up to the caller.
     */
    @NonNull
    public final SwitchMaterial switchAnimation;

    @NonNull
    public final SwitchMaterial switchBackground;

    @NonNull
    public final TextView tvAgreementContent;

    /**
     * Called only from bind once every view has been found; the constructor does no checks of its
     * own.
     */
    private FragmentOnboardingBinding(@NonNull FrameLayout rootView,
            @NonNull ZHButton btnAgree,
            @NonNull ZHButton btnViewFullAgreement,
            @NonNull ZHCard cardAgreement,
            @NonNull RadioButton rbThemeDark,
            @NonNull RadioButton rbThemeLight,
            @NonNull RadioButton rbThemeSystem,
            @NonNull RadioGroup rgTheme,
            @NonNull SwitchMaterial switchAnimation,
            @NonNull SwitchMaterial switchBackground,
            @NonNull TextView tvAgreementContent) {
        this.rootView = rootView;
        this.btnAgree = btnAgree;
        this.btnViewFullAgreement = btnViewFullAgreement;
        this.cardAgreement = cardAgreement;
        this.rbThemeDark = rbThemeDark;
        this.rbThemeLight = rbThemeLight;
        this.rbThemeSystem = rbThemeSystem;
        this.rgTheme = rgTheme;
        this.switchAnimation = switchAnimation;
        this.switchBackground = switchBackground;
        this.tvAgreementContent = tvAgreementContent;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, no container-derived layout parameters are applied and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only to build layout parameters for the root. attachToRoot is false,
        // and addView below attaches when asked, which requires a non-null parent in that case.
        View root = inflater.inflate(R.layout.fragment_onboarding, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentOnboardingBinding bind(@NonNull View rootView) {
        // Each view is looked up, null-checked and named in the error through the root's
        // Resources. The first missing id ends binding, so with btn_agree and switch_background
        // both absent only btn_agree is reported.
        int id = R.id.btn_agree;
        ZHButton btnAgree = ViewBindings.findChildViewById(rootView, id);
        if (btnAgree == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btn_view_full_agreement;
        ZHButton btnViewFullAgreement = ViewBindings.findChildViewById(rootView, id);
        if (btnViewFullAgreement == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.card_agreement;
        ZHCard cardAgreement = ViewBindings.findChildViewById(rootView, id);
        if (cardAgreement == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rb_theme_dark;
        RadioButton rbThemeDark = ViewBindings.findChildViewById(rootView, id);
        if (rbThemeDark == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rb_theme_light;
        RadioButton rbThemeLight = ViewBindings.findChildViewById(rootView, id);
        if (rbThemeLight == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rb_theme_system;
        RadioButton rbThemeSystem = ViewBindings.findChildViewById(rootView, id);
        if (rbThemeSystem == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rg_theme;
        RadioGroup rgTheme = ViewBindings.findChildViewById(rootView, id);
        if (rgTheme == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.switch_animation;
        SwitchMaterial switchAnimation = ViewBindings.findChildViewById(rootView, id);
        if (switchAnimation == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.switch_background;
        SwitchMaterial switchBackground = ViewBindings.findChildViewById(rootView, id);
        if (switchBackground == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tv_agreement_content;
        TextView tvAgreementContent = ViewBindings.findChildViewById(rootView, id);
        if (tvAgreementContent == null)
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // The FrameLayout cast comes last, after all ten child lookups have passed.
        return new FragmentOnboardingBinding((FrameLayout) rootView, btnAgree, btnViewFullAgreement, cardAgreement,
                rbThemeDark, rbThemeLight, rbThemeSystem, rgTheme, switchAnimation, switchBackground,
                tvAgreementContent);
    }
}
