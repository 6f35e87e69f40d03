/*
 * Runs the login screen. It picks a festival layout from the stored "festival" preference, sets
 * the app locale and the locale-dependent URLs, wires the account, password and captcha fields,
 * and then either asks for the legal agreement or resumes a stored session. Login requests go
 * through ApiClient.login, and this activity implements LoginCallback. The success path saves the
 * session into the "darkforest" preferences and opens MainActivity; the failure paths dismiss
 * loadingDialog and show an alert. The static instance field is set in onCreate and is read by
 * auto-login and by onLoginSuccess, so both paths depend on onCreate having run first.
 */
package com.quareno.darkforest.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.io.Serializable;
import java.util.Locale;

import app.dialog.ForgetPasswordDialog;
import app.dialog.LawAgreementDialog;
import app.dialog.RegisterDialog;

import darkforest.api.ApiClient;

import config.AppConstants;

import callback.LoginCallback;

public class LoginActivity extends AppCompatActivity implements Serializable, LoginCallback {
    public EditText accountEdit, passwordEdit, captchaEdit;
    public Button registerBtn, signUpBtn, forgetBtn;
    public ImageView captchaImage;
    /**
     * Only the auto-login path uses this; it shows the dialog and hands it to ApiClient.autoLogin.
     */
    public ProgressDialog progressDialog;
    public TextView forgetPwdText;
    private TextView privacyText, eulaButton;
    private TextView appVersionText;
    /**
     * Every login result path dismisses this only when it is non-null, because nothing in this
     * class assigns it.
     */
    public Dialog loadingDialog;
    /**
     * Holds the most recently created LoginActivity; onCreate sets it before it is passed to
     * ApiClient.autoLogin or finished in onLoginSuccess.
     */
    public static LoginActivity instance;
    private LinearLayout loginPanel;

    private FirebaseAnalytics analytics;

    // user agreement
    private void openUserAgreement() {
        // AppConstants.eulaUrl is chosen by applyLocale during onCreate, so the link follows the
        // stored language: the Chinese variant for cn, the default variant for everything else.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.eulaUrl));
        startActivity(intent);
    }

    // member page
    private void openMemberPage() {
        // The privacy text view is bound to this in onCreate, so the privacy link opens the member
        // URL that applyLocale chose.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.memberUrl));
        startActivity(intent);
    }

    //  user register
    private void showRegisterDialog() {
        // Non-cancelable, so back or an outside tap cannot close it. It is given this activity
        // through setLoginActivity before it is shown with the platform fragment manager.
        RegisterDialog registerFragment = new RegisterDialog();
        registerFragment.setCancelable(false);
        registerFragment.setLoginActivity(this);
        registerFragment.show(getFragmentManager(), "registerFragment");
    }

    /**
     * On Android N and later, when no "language" preference exists, this walks the system locale
     * list in priority order and stores the first supported code. zh_CN maps to cn and zh_TW to
     * tw; en, vi, th, ja, ko and ru match by language alone. Example: for [fr_FR, zh_TW, en_US],
     * fr_FR matches nothing and tw is stored. If nothing matches, or on older versions, the key
     * stays absent and the UI locale is left as it is.
     */
    private void applyLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = Resources.getSystem().getConfiguration().getLocales();
            if (!getSharedPreferences("darkforest", Context.MODE_PRIVATE).contains("language")) {
                for (int i = 0; i < localeList.size(); i++) {
                    // Chinese must match language and country together, so zh_HK or a bare zh
                    // fails every branch and the loop moves on to the next locale.
                    if ((localeList.get(i).getLanguage() + "_" + localeList.get(i).getCountry()).equals("zh_CN")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "cn").apply();
                        break;
                    } else if ((localeList.get(i).getLanguage() + "_" + localeList.get(i).getCountry()).equals("zh_TW")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "tw").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("en")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "en").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("vi")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "vi").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("th")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "th").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("ja")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "ja").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("ko")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "ko").apply();
                        break;
                    } else if (localeList.get(i).getLanguage().equals("ru")) {
                        getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putString("language", "ru").apply();
                        break;
                    }
                }
            }
        }
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // Defaults to tw when the key is absent. That default only affects the URL choice below,
        // because the locale update is guarded by contains.
        String lang = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("language", "tw");
        if (getSharedPreferences("darkforest", Context.MODE_PRIVATE).contains("language")) {
            if (lang.equals("cn")) {
                configuration.locale = Locale.CHINA;
            } else if (lang.equals("en")) {
                configuration.locale = Locale.ENGLISH;
            } else if (lang.equals("tw")) {
                configuration.locale = Locale.TAIWAN;
            } else if (lang.equals("vi")) {
                configuration.locale = new Locale("vi", "VN");
            } else if (lang.equals("th")) {
                configuration.locale = new Locale("th", "TH");
            } else if (lang.equals("ja")) {
                configuration.locale = Locale.JAPAN;
            } else if (lang.equals("ko")) {
                configuration.locale = Locale.KOREA;
            } else if (lang.equals("ru")) {
                configuration.locale = new Locale("ru", "RU");
            }
            // Rewrites the resources' configuration in place. An unrecognised stored code keeps
            // the current locale but still reapplies the configuration.
            resources.updateConfiguration(configuration, displayMetrics);
        }
        // Only cn selects the Chinese URL set; tw, every other code and the absent case all use
        // the default set. These static fields are read by other screens, such as the member
        // center's cookie and page load.
        if (lang.equals("cn")) {
            AppConstants.eulaUrl = AppConstants.eulaCn;
            AppConstants.privacyUrl = AppConstants.privacyCn;
            AppConstants.memberUrl = AppConstants.memberCn;
            AppConstants.announcementUrl = AppConstants.announcementCn;
            AppConstants.faqUrl = AppConstants.faqCn;
        } else {
            AppConstants.eulaUrl = AppConstants.eula;
            AppConstants.privacyUrl = AppConstants.privacy;
            AppConstants.memberUrl = AppConstants.member;
            AppConstants.announcementUrl = AppConstants.announcement;
            AppConstants.faqUrl = AppConstants.faq;
        }
    }

    /**
     * Gates startup. Until lawAgree is true, only the agreement dialog is shown. Once the user has
     * agreed, a non-empty stored token starts auto-login; otherwise the user stays on the form.
     */
    private void checkLawAndAutoLogin() {
        if (!getSharedPreferences("darkforest", Context.MODE_PRIVATE).getBoolean("lawAgree", false)) {
            LawAgreementDialog lawAgreementFragment = new LawAgreementDialog();
            lawAgreementFragment.setLoginActivity(this);
            lawAgreementFragment.setCancelable(false);
            lawAgreementFragment.show(getFragmentManager(), "alertLawFragment");
        } else if (getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("token", "").length() != 0) {
            Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
            // CLEAR_TOP means that if MainActivity already exists in the task, the activities
            // above it are closed instead of a new copy being stacked.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Copies the saved token, nick and point into ApiClient's static fields before
            // auto-login, so the call runs with the saved session. A missing nick or point falls
            // back to an empty string or 0.
            ApiClient.sessionCookie = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("token", "");
            ApiClient.nickname = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("nick", "");
            ApiClient.points = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getInt("point", 0);
            PermisssionRequestActivity.handOnExtras(getIntent(), mainIntent);
            progressDialog = new ProgressDialog(LoginActivity.this);
            // The dialog cannot be cancelled, and nothing in this class dismisses it; it is passed
            // to ApiClient.autoLogin.
            progressDialog = ProgressDialog.show(LoginActivity.this, getResources().getString(R.string.dialog_logining), getResources().getString(R.string.dialog_wait));
            progressDialog.setCancelable(false);
            ApiClient.autoLogin(LoginActivity.this, mainIntent, instance, progressDialog);
        }
    }

    //forgert pwd dialog
    private void showForgetPwdDialog() {
        ForgetPasswordDialog forgetPasswordFragment = new ForgetPasswordDialog();
        forgetPasswordFragment.setCancelable(false);
        forgetPasswordFragment.setLoginActivity(this);
        forgetPasswordFragment.show(getFragmentManager(), "forgetPwdFragment");
    }

    /**
     * Backs onLoginFail with a fixed wrong-credentials message. The isFinishing check stops an
     * alert from being shown on a closing activity, where adding a dialog window can throw a
     * bad-token error.
     */
    private void showLoginFailDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }

        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.dialog_login_fail)
                .setMessage(R.string.dialog_account_pwd_wrong)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Also reached from the login button's empty-field check through onLoginError, so errorMessage
     * may be a local string resource as well as an API message.
     */
    public void showLoginFailMessage(String errorMessage) {

        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }

        AlertDialog.Builder alertDialogBuilderLoginOneMore = new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme);
        alertDialogBuilderLoginOneMore.setTitle(R.string.dialog_login_fail).setMessage(errorMessage).setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilderLoginOneMore.show();
    }

    public void showCouponCheckDialog() {
        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.alert)
                .setMessage(R.string.register_coupon_need_check)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void showUr18Dialog() {
        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.alert)
                .setMessage(R.string.login_confirm_ur18)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Fills the form with the new credentials and reloads the captcha image, so the next login
     * attempt is checked against a fresh image. The captcha field itself is left untouched.
     */
    public void onSignUpSuccess(String account, String password) {
        accountEdit.setText(account);
        passwordEdit.setText(password);

        ApiClient.loadCaptcha(getApplicationContext(), captchaImage);
        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.login_signup_ok).setMessage(R.string.login_your_account)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    @Override
    public void onLoginFail() {
        showLoginFailDialog();
    }

    @Override
    public void onLoginError(String errorMessage) {
        showLoginFailMessage(errorMessage);
        // Focus returns to the captcha field because the login button clears it after every
        // submitted attempt, so a new code must be typed.
        captchaEdit.requestFocus();
    }

    @Override
    public void onLoginSuccess(String account, String password, String streamerType) {
        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PermisssionRequestActivity.handOnExtras(getIntent(), mainIntent);

        //store session cookie
        SharedPreferences pref = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        // Each key uses its own editor and an asynchronous apply; the writes are queued in order
        // and do not block the UI thread.
        pref.edit().putString("token", ApiClient.sessionCookie).apply();
        pref.edit().putString("nick", ApiClient.nickname).apply();
        pref.edit().putInt("point", ApiClient.points).apply();
        pref.edit().putString("type", streamerType).apply();
        if (account.length() != 0) {
            pref.edit().putString("account", account).apply();
            // only the account is kept; a password stored by an earlier version is removed
            pref.edit().remove("password").apply();
        }
        if (loadingDialog != null)
            loadingDialog.dismiss();
        startActivity(mainIntent);
        // instance points at the most recently created LoginActivity. When it differs from this
        // one, both are closed; when it is the same object, finish is simply called twice.
        instance.finish();
        LoginActivity.this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The festival key selects a themed layout. valentine and white_day share one layout, and
        // a missing or unknown value falls back to the default. Every layout must define the view
        // ids looked up below, or findViewById returns null.
        String skin = getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("festival", "");
        switch (skin) {
            case "chinese_new_year":
                setContentView(R.layout.activity_login_new_year);
                break;
            case "double_11":
                setContentView(R.layout.activity_login_double_11);
                break;
            case "winter":
                setContentView(R.layout.activity_login_winter);
                break;
            case "double_10":
                setContentView(R.layout.activity_login_double_10);
                break;
            case "lantern":
                setContentView(R.layout.activity_login_lantern);
                break;
            case "halloween":
                setContentView(R.layout.activity_login_halloween);
                break;
            case "labor":
                setContentView(R.layout.activity_login_labor);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_login_mid_autumn);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_login_dragon_boat);
                break;
            case "valentine":
            case "white_day":
                setContentView(R.layout.activity_login_valentine);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_login_thanksgiving);
                break;
            case "christmas":
                setContentView(R.layout.activity_login_christmas);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_login_chinese_valentine);
                break;
            case "easter":
                setContentView(R.layout.activity_login_easter);
                break;
            case "new_year":
                setContentView(R.layout.activity_login_2022);
                break;
            default:
                setContentView(R.layout.activity_login);
                break;
        }
        analytics = FirebaseAnalytics.getInstance(this);

        // Runs after setContentView, so text already inflated from the layout keeps the locale it
        // was resolved with. Only strings loaded afterwards, such as those in the dialogs and in
        // checkLawAndAutoLogin, use the updated configuration.
        applyLocale();

        // Must be set before checkLawAndAutoLogin at the end of onCreate, which passes instance to
        // ApiClient.autoLogin.
        instance = this;
        appVersionText = findViewById(R.id.app_version);
        // Concatenating with an empty string converts appVersion to text, whatever its type.
        appVersionText.setText(ApiClient.appVersion + "");
        accountEdit = findViewById(R.id.account_edit_text);
        passwordEdit = findViewById(R.id.password_edit_text);
        forgetBtn = findViewById(R.id.forget_btn);
        signUpBtn = findViewById(R.id.sign_up_btn);
        eulaButton = findViewById(R.id.eula_btn);
        eulaButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText = findViewById(R.id.privacy_announcement);
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMemberPage();
            }
        });
        eulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUserAgreement();
            }
        });
        forgetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPwdDialog();
            }
        });
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterDialog();
            }
        });
        loginPanel = findViewById(R.id.login_page_total_panel);

        // Fills the form only when an account is stored. The password field gets whatever is under
        // the password key, which is empty once onLoginSuccess has removed that key.
        if (getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("account", "").length() > 0) {
            accountEdit.setText(getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("account", ""));
            passwordEdit.setText(getSharedPreferences("darkforest", Context.MODE_PRIVATE).getString("password", ""));
        }
        registerBtn = findViewById(R.id.register_btn);
        captchaEdit = findViewById(R.id.captcha_edt);
        captchaImage = findViewById(R.id.captcha_img);
        forgetPwdText = findViewById(R.id.foget_pwd);
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetPwdDialog();
            }
        });
        // Loads the first captcha at startup; the click listener below fetches a new image on
        // every tap.
        ApiClient.loadCaptcha(this, captchaImage);
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.loadCaptcha(getApplicationContext(), captchaImage);
            }
        });
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty; otherwise the shared error path shows the
                // not-empty message and focuses the captcha field. After a login is submitted, the
                // captcha text is cleared at once because its value has already been passed to
                // doLogin.
                if (accountEdit.getText().toString().length() != 0 && passwordEdit.getText().toString().length() != 0 && captchaEdit.getText().toString().length() != 0) {
                    doLogin(accountEdit.getText().toString(), passwordEdit.getText().toString(), captchaEdit.getText().toString(), captchaImage);
                    captchaEdit.setText("");
                } else {
                    onLoginError(getResources().getString(R.string.setting_not_empty));
                }
            }
        });
        // Tapping the panel background dismisses the soft keyboard.
        loginPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        // Set up the login form.
        accountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next or Done moves focus to the password field and places the cursor at the end.
                // The listener returns true for every action, so it also consumes IME actions it
                // does nothing with.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        Log.e("LOGTAG", "IME_ACTION_NEXT");
                        passwordEdit.requestFocus();
                        passwordEdit.setSelection(passwordEdit.getText().length());
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        Log.e("LOGTAG", "IME_ACTION_DONE");
                        passwordEdit.requestFocus();
                        passwordEdit.setSelection(passwordEdit.getText().length());
                        break;
                    default:
                }
                return true;
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next or Done moves focus on to the captcha field.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        Log.e("LOGTAG", "IME_ACTION_NEXT");
                        captchaEdit.requestFocus();
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        Log.e("LOGTAG", "IME_ACTION_DONE");
                        captchaEdit.requestFocus();
                        break;
                    default:
                }
                return true;
            }
        });
        captchaEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next or Done on the last field submits through performClick, so the button's
                // empty-field check is reused.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        Log.e("LOGTAG", "IME_ACTION_NEXT");
                        registerBtn.performClick();
                        break;
                    case EditorInfo.IME_ACTION_DONE:
                        Log.e("LOGTAG", "IME_ACTION_DONE");
                        registerBtn.performClick();
                        break;
                    default:
                }
                return true;
            }
        });

        // Runs last, so the form, its listeners and instance are all ready before the agreement
        // dialog or auto-login begins.
        checkLawAndAutoLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle bundle = new Bundle();
        // Logs an analytics screen-view event on every resume, with a fixed screen name and this
        // class name.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "登入頁");
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "LoginActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public void showEmailReceiveDialog() {
        // Reloads the captcha image before showing the notice, as onSignUpSuccess does.
        ApiClient.loadCaptcha(getApplicationContext(), captchaImage);
        new AlertDialog.Builder(LoginActivity.this, R.style.MyAlertDialogTheme)
                .setTitle(R.string.alert)
                .setMessage(R.string.login_email_receive)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the account field's window token; the soft keyboard is hidden for that whole
        // window.
        imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
    }

    /**
     * Passes this activity both as the first argument and as the fourth, in the callback position,
     * along with the typed captcha and the captcha image view.
     */
    public void doLogin(String account, String password, String captcha, ImageView view) {
        ApiClient.login(this, account, password, this, captcha, view);
    }
}
