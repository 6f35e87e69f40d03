/*
 * Collects sign-up details in a dialog hosted by the login activity, checks them, and submits them
 * through ApiClient.registerAccount. Three flags gate the register button: agreement to the terms,
 * whether a coupon has been typed, and the result of its last check. Each is kept in step with its
 * widget by a listener. A coupon is checked through ApiClient.redeemCoupon, which reports back via
 * showCouponResult. Registration reports back via completeRegister, showError or refreshCaptcha. A
 * captcha image is loaded when the view is created and again on each tap.
 */
package app.dialog;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import darkforest.api.ApiClient;
import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.LoginActivity;

public class RegisterDialog extends DialogFragment {

    private EditText accountEdit;
    private EditText passwordEdit;
    private EditText passwordAgainEdit;
    private EditText nickEdit;
    private Button registerButton;
    private ImageView closeButton;
    private EditText captchaEdit;
    private ImageView captchaImage;
    private EditText emailEdit;
    private EditText telEdit;
    private TextView accountErrText;
    private TextView passwordErrText;
    private TextView passwordConfirmErrText;
    private TextView nickErrText;
    private TextView emailErrText;
    private CheckBox agreeCheckBox;
    private Button couponCheckButton;
    private EditText couponEdit;
    private LoginActivity loginActivity;
    private RegisterDialog self = this;
    /**
     * Mirrors the terms checkbox; registration is refused while it is false.
     */
    private boolean agreed = false;
    /**
     * True while the coupon field is empty. It controls both the check button's background and
     * whether a tap on it does anything.
     */
    private boolean couponEmpty = true;
    /**
     * -1 means the current coupon text has not been checked. Any other value is the status from
     * the last check, and it is sent along with the registration.
     */
    private int couponStatus = -1;


    public void setLoginActivity(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Gives the new credentials to the login activity and then removes the dialog. loginActivity
     * must have been set, or this throws.
     */
    public void completeRegister(String account, String password){
        loginActivity.onSignUpSuccess(account, password);
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(self);
        transaction.commit();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register, container);

        accountEdit = rootView.findViewById(R.id.account_edit_text);
        passwordEdit = rootView.findViewById(R.id.password_edit_text);
        passwordAgainEdit = rootView.findViewById(R.id.password_edit_text_again);
        nickEdit = rootView.findViewById(R.id.nick_edit_text);
        registerButton = rootView.findViewById(R.id.register_btn);
        closeButton = rootView.findViewById(R.id.close_btn);
        captchaEdit = rootView.findViewById(R.id.captcha_edt);
        captchaImage = rootView.findViewById(R.id.captcha_img);
        emailEdit = rootView.findViewById(R.id.email_edit_text);
        telEdit = rootView.findViewById(R.id.tel_edit_text);
        accountErrText = rootView.findViewById(R.id.account_err_msg);
        passwordErrText = rootView.findViewById(R.id.password_err_msg);
        passwordConfirmErrText = rootView.findViewById(R.id.password1_err_msg);
        nickErrText = rootView.findViewById(R.id.nick_err_msg);
        emailErrText = rootView.findViewById(R.id.email_err_msg);
        agreeCheckBox = rootView.findViewById(R.id.reg_checkbox);
        couponCheckButton = rootView.findViewById(R.id.register_coupon_check);
        // This listener reads couponEdit only when clicked. That happens after onCreateView has
        // assigned the field, even though the assignment comes further down.
        couponCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent for an empty coupon, which matches the inactive background the
                // text watcher applies.
                if(couponEmpty) return;
                ApiClient.redeemCoupon(getContext(), couponEdit.getText().toString(), self);
            }
        });
        couponEdit = rootView.findViewById(R.id.coupon_edit_text);
        couponEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tracks emptiness so the check button's look and the click guard agree; a changed
                // coupon has not been checked yet.
                couponStatus = -1;
                if(s.length() > 0) couponEmpty = false;
                else couponEmpty = true;
                if(couponEmpty) couponCheckButton.setBackgroundResource(R.drawable.apple_button_background);
                else couponCheckButton.setBackgroundResource(R.drawable.apple_button_background2);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The register button changes background with the checkbox. It stays clickable either way,
        // and the click handler checks agreement itself.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                agreed = isChecked;
                if(isChecked) registerButton.setBackgroundResource(R.drawable.apple_button_background2);
                else registerButton.setBackgroundResource(R.drawable.apple_button_background);
            }
        });

        // A captcha is loaded as soon as the view exists; tapping the image fetches a new one into
        // the same view.
        ApiClient.loadCaptcha(getActivity(), captchaImage);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.loadCaptcha(getActivity(), captchaImage);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(self);
                transaction.commit();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The checks run in a fixed order: first agreement, then a pending coupon check,
                // then field validation. An earlier failure shows its dialog and stops before the
                // fields are looked at.
                if(!agreed) {
                    loginActivity.showUr18Dialog();
                    return;
                }
                // A typed coupon has to be checked before registering
                if(couponStatus == -1 && couponEdit.getText().toString().length() > 0) {
                    loginActivity.showCouponCheckDialog();
                    return;
                }
                // All five field checks run without stopping early, so every error text is shown
                // or hidden on the same tap.
                boolean passWordSame = true;
                boolean passwordReg = false;
                boolean accountReg= false;
                boolean emailReg = false;
                boolean nickReg = false;
                // The password and its confirmation are compared as exact strings, so "abc" and
                // "abc " count as different.
                if (!passwordEdit.getText().toString().equals(passwordAgainEdit.getText().toString())){
                    passwordConfirmErrText.setVisibility(View.VISIBLE);
                    passWordSame = false;
                }
                else{
                    passwordConfirmErrText.setVisibility(View.GONE);
                    passWordSame = true;
                }
                // Only space characters are removed before the emptiness test. "   " therefore
                // counts as empty, while a string of tabs does not.
                if(accountEdit.getText().toString().replaceAll(" ","").length() == 0) {
                    accountErrText.setVisibility(View.VISIBLE);
                    accountReg = false;
                }
                else {
                    accountErrText.setVisibility(View.GONE);
                    accountReg = true;
                }
                // For example, "abc123" is six characters long, below the minimum of 8, so its
                // error text is shown even when the confirmation matches.
                if (passwordEdit.getText().toString().length() < 8) {
                    passwordErrText.setVisibility(View.VISIBLE);
                    passwordReg = false;
                } else {
                    passwordErrText.setVisibility(View.GONE);
                    passwordReg = true;
                }
                // The email is matched against the platform's EMAIL_ADDRESS pattern; an empty
                // field fails.
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                    emailErrText.setVisibility(View.VISIBLE);

                    emailReg = false;
                } else {
                    emailErrText.setVisibility(View.GONE);
                    emailReg = true;
                }
                if(nickEdit.getText().toString().replaceAll(" ","").length() == 0){
                    nickErrText.setVisibility(View.VISIBLE);
                    nickReg = false;
                }else{
                    nickErrText.setVisibility(View.GONE);
                    nickReg = true;
                }

                // The phone and captcha fields are not checked here and are passed as typed. The
                // progress dialog is handed to registerAccount, so closing it is left to that
                // call.
                if( passWordSame && accountReg && passwordReg && emailReg && nickReg){
                    ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(R.string.setting_loading1);
                    progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
                    progressDialog.show();
                    ApiClient.registerAccount(getActivity(), nickEdit.getText().toString(), accountEdit.getText().toString(),
                            passwordEdit.getText().toString(), emailEdit.getText().toString(), telEdit.getText().toString(),
                            captchaEdit.getText().toString(),self, progressDialog, couponEdit.getText().toString(), couponStatus);

                }

            }
        });
        return rootView;
    }

    /**
     * Status 1 accepts the coupon and locks the field; any other status is stored too, so a failed
     * check does not block registration again until the coupon is changed.
     */
    public void showCouponResult(int status){
        // After the status is stored, an alert with a single OK button shows the matching message.
        String message = "";
        if(status == 1){
            message = getResources().getString(R.string.register_coupon_ok);
            couponEdit.setFocusable(false);
            couponEdit.setClickable(false);
            couponStatus = status;
        }
        else {
            message = getResources().getString(R.string.register_coupon_error);
            couponStatus = status;
        }
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                .setTitle(getResources().getString(R.string.alert))
                .setMessage(message)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Loads a fresh captcha into the same image view, just as a tap on the image does.
     */
    public void refreshCaptcha(){
        ApiClient.loadCaptcha(getActivity(), captchaImage);
    }

    /**
     * Shows the given error text in an alert whose one button only dismisses it.
     */
    public void showError(String error){
        new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogTheme)
                .setTitle(getResources().getString(R.string.error))
                .setMessage(error)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
