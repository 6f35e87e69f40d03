/*
 * Password-reset request form. It loads a captcha image when created and again on every tap of the
 * image. On send, it checks that the account is not blank and that the email matches
 * Patterns.EMAIL_ADDRESS, showing or hiding one error label per field. When both checks pass, it
 * shows a progress dialog and calls ApiClient.requestPasswordReset with the three inputs, this
 * dialog and the progress dialog. refreshCaptcha, showError and showEmailSentAndClose are public
 * entry points for other code; showEmailSentAndClose needs setLoginActivity to have been called
 * first.
 */
package app.dialog;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.LoginActivity;

import darkforest.api.ApiClient;

public class ForgetPasswordDialog extends DialogFragment {

    private ForgetPasswordDialog self = this;

    private EditText accountEdit;

    private EditText emailEdit;

    private EditText captchaEdit;

    private Button sendBtn;

    private ImageView captchaImg;

    private TextView accountErr;

    private TextView emailErr;

    private ImageView closeBtn;

    private LoginActivity loginActivity;

    /**
     * Reloads into the same captchaImg, so it only works after onCreateView has assigned that
     * view.
     */
    public void refreshCaptcha() {
        ApiClient.loadCaptcha(getActivity(), captchaImg);
    }

    /**
     * Shows a titled error alert on the host activity using MyAlertDialogTheme. Unlike
     * EvaluateDialog's message, it keeps the builder's default cancelable behaviour.
     */
    public void showError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogTheme);
        builder.setTitle(getResources().getString(R.string.error))
                .setMessage(msg)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    public void setLoginActivity(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    /**
     * Order matters: the login activity shows its email-received dialog first, and only then is
     * this fragment removed, while getActivity() is still attached.
     */
    public void showEmailSentAndClose() {
        loginActivity.showEmailReceiveDialog();
        getActivity().getFragmentManager().beginTransaction().remove(self).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_forget,container);
        accountEdit = mainView.findViewById(R.id.account_edit_text);
        sendBtn = mainView.findViewById(R.id.register_btn);
        closeBtn = mainView.findViewById(R.id.close_btn);
        captchaEdit = mainView.findViewById(R.id.captcha_edt);
        captchaImg = mainView.findViewById(R.id.captcha_img);
        emailEdit = mainView.findViewById(R.id.email_edit_text);
        accountErr = mainView.findViewById(R.id.account_err_msg);
        emailErr = mainView.findViewById(R.id.email_err_msg);
        // The first captcha is requested as soon as the view exists, before any tap.
        ApiClient.loadCaptcha(getActivity(), captchaImg);

        captchaImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.loadCaptcha(getActivity(), captchaImg);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean accountValid = true;
                boolean emailValid = true;
                // Only space characters are stripped, so "   " counts as blank, but a field
                // holding only tabs does not.
                if (accountEdit.getText().toString().replaceAll(" ", "").length() == 0) {
                    accountValid = false;
                    accountErr.setVisibility(View.VISIBLE);
                } else {
                    accountErr.setVisibility(View.GONE);
                }
                // Both checks run on every press, so each label is refreshed independently; an
                // error that has been corrected disappears even if the other field is still wrong.
                if (!Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches()) {
                    emailValid = false;
                    emailErr.setVisibility(View.VISIBLE);
                } else {
                    emailErr.setVisibility(View.GONE);
                }
                // The captcha text is not checked here and may be sent empty.
                if (accountValid && emailValid) {
                    // The progress dialog is handed to ApiClient.requestPasswordReset, which is left to
                    // dismiss it; nothing in this dialog closes it.
                    ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(R.string.setting_loading1);
                    progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
                    progressDialog.show();
                    ApiClient.requestPasswordReset(getActivity(),accountEdit.getText().toString(),emailEdit.getText().toString(),captchaEdit.getText().toString(),self, progressDialog);
                }
            }
        });
        return mainView;
    }
}
