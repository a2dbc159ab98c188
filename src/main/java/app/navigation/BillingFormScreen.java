/*
 * Fills a billing card form from values already held in the form state and adds a "Scan card"
 * action below the card number field. onPrepareFields copies stored names and addresses into the
 * field definitions before any views exist. It then hands off to the superclass and calls
 * bindScreen, which looks up each field view under a "billing."/"addresses.2." key or a "cc_info."
 * fallback and adds the scan button. prefillFields later writes the same stored values into the
 * bound views once, unless the form state already holds the form's own key. The scan button asks
 * for camera permission when needed and sends the scanner's activity result back to the SDK.
 */
package app.navigation;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.utils.FieldUtils;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.TdFieldView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelView;

import app.ui.ActivityResultListener;
import app.ui.PermissionCallback;

import app.ui.DimensionHelper;

public class BillingFormScreen extends FormController
{

    /**
     * Field views that bindScreen finds under a primary key or its fallback. Each stays null when
     * neither key is on the screen, so every use checks for null first.
     */
    protected TdFieldView firstNameField;
    protected TdFieldView lastNameField;
    /**
     * The scan label is attached to this view, and scan results are parsed only while it is bound.
     */
    protected TdFieldView cardNumberField;
    protected TdFieldView expMonthField;
    protected TdFieldView expYearField;
    protected TdFieldView address1Field;
    protected TdFieldView address2Field;
    protected TdFieldView cityField;
    protected TdFieldView stateField;
    protected TdFieldView zipField;

    /**
     * Set after the first full run of prefillFields. Later calls, such as those made when a push
     * or modal animation starts, then run only the superclass prefill.
     */
    boolean prefilled;

    @Override
    public void prefillFields()
    {

        // The superclass prefill runs on every call, before the guard, so only this class's own
        // copying is limited to one run.
        super.prefillFields();
        if (prefilled)
        {
            return;
        }


        // Copies the stored "first_name" into the view only when the form state has no "first_nm"
        // entry of its own and the stored value is a String. Other types are skipped here, whereas
        // onPrepareFields converts them with toString().
        if (firstNameField != null && !formState.values.containsKey("first_nm") && formState.values.containsKey("first_name") && formState.values.get("first_name") instanceof String)
        {
            firstNameField.setTextValue((String) formState.values.get("first_name"));
        }
        if (lastNameField != null && !formState.values.containsKey("last_nm") && formState.values.containsKey("last_name") && formState.values.get("last_name") instanceof String)
        {
            lastNameField.setTextValue((String) formState.values.get("last_name"));
        }

        // Address values come from the first stored address ("addresses.0.*"). Each is skipped
        // when the form state already has the matching form key, such as "address1", "city" or
        // "zip".
        if (address1Field != null && !formState.values.containsKey("address1") && formState.values.containsKey("addresses.0.address_line_1") && formState.values.get("addresses.0.address_line_1") instanceof String)
        {
            address1Field.setTextValue((String) formState.values.get("addresses.0.address_line_1"));
        }
        if (address2Field != null && !formState.values.containsKey("address2") && formState.values.containsKey("addresses.0.address_line_2") && formState.values.get("addresses.0.address_line_2") instanceof String)
        {
            address2Field.setTextValue((String) formState.values.get("addresses.0.address_line_2"));
        }
        if (cityField != null && !formState.values.containsKey("city") && formState.values.containsKey("addresses.0.city") && formState.values.get("addresses.0.city") instanceof String)
        {
            cityField.setTextValue((String) formState.values.get("addresses.0.city"));
        }
        if (stateField != null && !formState.values.containsKey("state") && formState.values.containsKey("addresses.0.state") && formState.values.get("addresses.0.state") instanceof String)
        {
            stateField.setTextValue((String) formState.values.get("addresses.0.state"));
        }
        if (zipField != null && !formState.values.containsKey("zip") && formState.values.containsKey("addresses.0.postal") && formState.values.get("addresses.0.postal") instanceof String)
        {
            String postal = (String) formState.values.get("addresses.0.postal");
            // Format nine-digit postal codes as ZIP+4
            if (postal.length() == 9)
            {
                // For example, "123456789" becomes "12345-6789". A hyphenated "12345-6789" has
                // length 10 and stays as it is, and so does a five-digit code.
                postal = postal.substring(0, 5) + "-" + postal.substring(5, 9);
            }
            zipField.setTextValue(postal);
        }

        // Set only after all the copies, so the next call returns straight after the superclass
        // prefill.
        prefilled = true;

    }

    /**
     * Builds the "Scan card" label and registers the activity-result handler for scans. It returns
     * without changes when scanning is unavailable. It also returns on API 22 and lower when the
     * SDK helper reports it cannot show a prompt; on API 23 and up that check does not apply, and
     * the camera permission is requested at tap time instead.
     */
    protected void addScanCardButton()
    {

        if (!FieldUtils.isCardScanAvailable())
        {
            return;
        }

        if (!SdkCore.sdkHelper.canShowPrompt() && Build.VERSION.SDK_INT <= 22)
        {
            return;
        }

        // A field definition built here rather than taken from the screen's fields, used only to
        // drive the label view. Its params give bold text with the icon on the left.
        FormField formField = new FormField();
        formField.params.add("TDFieldOptionBold");
        formField.params.add("TDFieldOptionIconLeft");
        formField.name = "scanCardButton";
        formField.title = SdkCore.sdkHelper.getLocalizedString("Scan card");
        formField.image = "icn-camera";
        formField.clickActionListener = new ClickActionListener()
        {
            @Override
            public void onClick(FormField srcField)
            {
                if (SdkCore.sdkHelper != null)
                {
                    // The tap is tracked with the current screen's name before any permission
                    // step, so it is counted even if the permission is then denied.
                    SdkCore.sdkHelper.trackEvent("Scan Credit Card", screen.name, "");
                }

                // Runtime permissions exist from API 23. On older versions the camera permission
                // is granted at install, so the scan starts directly.
                if (Build.VERSION.SDK_INT > 22)
                {
                    // 0 is PackageManager.PERMISSION_GRANTED.
                    if (mainActivity.checkSelfPermission("android.permission.CAMERA") == 0)
                    {
                        startCardScan();
                    }
                    else
                    {
                        // The callback is registered before requestPermissions is called, so it is
                        // in place when the result arrives. It matches on request code 23456, the
                        // same code passed below.
                        mainActivity.setPermissionCallback(new PermissionCallback()
                        {
                            @Override
                            public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
                            {
                                // The request is over whatever the outcome, so the flag is cleared
                                // first. On a grant, the flag is set again together with
                                // scanFlowActive while the scanner starts, and startCardScan
                                // clears it.
                                mainActivity.isRequestingPermissions = false;
                                if (requestCode == 23456)
                                {
                                    // An interrupted request delivers no results
                                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                                    {
                                        mainActivity.isRequestingPermissions = true;
                                        mainActivity.scanFlowActive = true;
                                        startCardScan();
                                    }
                                }
                            }
                        });
                        // Marks a permission request as pending on the activity just before
                        // asking; the callback above clears it.
                        mainActivity.isRequestingPermissions = true;
                        mainActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 23456);
                    }
                }
                else
                {
                    startCardScan();
                }
            }
        };

        final FormTextLabelView label = new FormTextLabelView(mainActivity, formField);
        // Styling applies only when the label created an icon view for "icn-camera". The icon and
        // text share one blue, and the icon sits 8dp left of the text, aligned to its baseline.
        // The label's parent row is marked not important for accessibility, which hides its
        // children from accessibility services too.
        if (label.getImage() != null)
        {
            label.getImage().setColorFilter(0xFF0060FC);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParams.rightMargin = DimensionHelper.dpToPx(8);
            label.getImage().setBaselineAlignBottom(true);
            label.getImage().setLayoutParams(imageParams);
            label.labelView.setTextColor(0xFF0060FC);
            label.labelView.setTypeface(SdkCore.fontMedium);
            View view = (View) label.labelView.getParent();
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }

        // Without a card number view, the label is created but never added to the layout. The
        // result listener below is still registered.
        if (cardNumberField != null)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = DimensionHelper.dpToPx(16);
            label.setLayoutParams(params);
            cardNumberField.addView(label);
        }

        // Every activity result goes to FieldUtils.handleActivityResult first. Only results with
        // request code 67890, the scanner's code, are passed to the SDK helper to parse, and only
        // while a card number view is bound.
        mainActivity.setActivityResultListener(new ActivityResultListener()
        {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data)
            {
                FieldUtils.handleActivityResult(mainActivity);
                if (requestCode == 67890)
                {
                    if (SdkCore.sdkHelper != null && cardNumberField != null)
                    {
                        SdkCore.sdkHelper.parseIntent(data);
                    }
                }
            }
        });
    }

    /**
     * Each lookup tries the "billing." or "addresses.2." key first. It falls back to the
     * "cc_info." key, or to the bare "exp_month"/"exp_year", when the first is absent. A field
     * whose view exists under neither name stays null.
     */
    @Override
    public void bindScreen(Screen formScreen)
    {
        super.bindScreen(formScreen);

        firstNameField = (TdFieldView) fieldViews.get("billing.first_name");
        if (firstNameField == null)
        {
            firstNameField = (TdFieldView) fieldViews.get("cc_info.first_nm");
        }
        lastNameField = (TdFieldView) fieldViews.get("billing.last_name");
        if (lastNameField == null)
        {
            lastNameField = (TdFieldView) fieldViews.get("cc_info.last_nm");
        }
        cardNumberField = (TdFieldView) fieldViews.get("billing.card_number");
        if (cardNumberField == null)
        {
            cardNumberField = (TdFieldView) fieldViews.get("cc_info.masked_card_number");
        }
        expMonthField = (TdFieldView) fieldViews.get("billing.exp_month");
        if (expMonthField == null)
        {
            expMonthField = (TdFieldView) fieldViews.get("exp_month");
        }
        expYearField = (TdFieldView) fieldViews.get("billing.exp_year");
        if (expYearField == null)
        {
            expYearField = (TdFieldView) fieldViews.get("exp_year");
        }
        address1Field = (TdFieldView) fieldViews.get("addresses.2.address_line_1");
        if (address1Field == null)
        {
            address1Field = (TdFieldView) fieldViews.get("cc_info.address1");
        }
        address2Field = (TdFieldView) fieldViews.get("addresses.2.address_line_2");
        if (address2Field == null)
        {
            address2Field = (TdFieldView) fieldViews.get("cc_info.address2");
        }
        cityField = (TdFieldView) fieldViews.get("addresses.2.city");
        if (cityField == null)
        {
            cityField = (TdFieldView) fieldViews.get("cc_info.city");
        }
        stateField = (TdFieldView) fieldViews.get("addresses.2.state");
        if (stateField == null)
        {
            stateField = (TdFieldView) fieldViews.get("cc_info.state");
        }
        zipField = (TdFieldView) fieldViews.get("addresses.2.postal");
        if (zipField == null)
        {
            zipField = (TdFieldView) fieldViews.get("cc_info.zip");
        }
        // Runs on every bind, including the bind at the end of onPrepareFields().
        addScanCardButton();
    }

    /**
     * Writes stored values into the field definitions' text before the views are built, so the
     * fields start out filled. A field that already has text keeps it. Any non-null stored value
     * is converted with toString(). After the superclass prepare, bindScreen picks up the views
     * that were just created.
     */
    @Override
    public void onPrepareFields(Screen formScreen)
    {

        for (FormField formField : formScreen.fields)
        {

            if (formField.name.equals("billing.first_name") || formField.name.equals("cc_info.first_nm"))
            {
                // Only empty text is replaced; text supplied by the screen definition takes
                // priority over the stored name.
                if (formField.text.isEmpty())
                {
                    Object value = formState.values.get("first_name");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }

            // This reads the same "last_name" key that prefillFields() reads.
            if (formField.name.equals("billing.last_name") || formField.name.equals("cc_info.last_nm"))
            {
                if (formField.text.isEmpty())
                {
                    Object value = formState.values.get("last_name");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }

            if (formField.name.equals("addresses.2.address_line_1") || formField.name.equals("cc_info.address1"))
            {
                if (formField.text.isEmpty())
                {
                    // Billing address fields keyed "addresses.2.*" are filled from the first
                    // stored address, "addresses.0.*".
                    Object value = formState.values.get("addresses.0.address_line_1");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }

            if (formField.name.equals("addresses.2.address_line_2") || formField.name.equals("cc_info.address2"))
            {
                if (formField.text.isEmpty())
                {
                    Object value = formState.values.get("addresses.0.address_line_2");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }

            if (formField.name.equals("addresses.2.city") || formField.name.equals("cc_info.city"))
            {
                if (formField.text.isEmpty())
                {
                    Object value = formState.values.get("addresses.0.city");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }

            if (formField.name.equals("addresses.2.state") || formField.name.equals("cc_info.state"))
            {
                // The state field is a choice list, so instead of setting text it marks each
                // option whose value equals the stored state as selected. Other options are left
                // as they are, and an unmatched value selects nothing.
                Object value = formState.values.get("addresses.0.state");
                if (value != null)
                {
                    for (FieldOption option : formField.options)
                    {
                        if (option.value.equals(value.toString()))
                        {
                            option.selected = true;
                        }
                    }
                }
            }

            if (formField.name.equals("addresses.2.postal") || formField.name.equals("cc_info.zip"))
            {
                if (formField.text.isEmpty())
                {
                    Object value = formState.values.get("addresses.0.postal");
                    if (value != null)
                    {
                        formField.text = value.toString();
                    }
                }
            }
        }

        super.onPrepareFields(formScreen);

        // Binding here picks up the views built from the prepared fields and adds the scan button.
        bindScreen(formScreen);
    }

    /**
     * Opens the card scanner, whose result comes back with request code 67890 (see
     * addScanCardButton). The scanner comes with a host app, whose subclass starts it here; this
     * build has none (FieldUtils.isCardScanAvailable), so the scan flow ends at once.
     */
    protected void startCardScan()
    {
        // Clears the pending-permission flag that the grant callback sets just before it starts a
        // scan.
        mainActivity.isRequestingPermissions = false;
    }
}
