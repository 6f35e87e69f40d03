/*
 * Lets the user switch the app's display language from a themed screen whose layout is chosen by
 * the "festival" value in the "darkforest" preferences. onCreate caches the resources,
 * configuration and display metrics, reapplies any stored language, and wires each language button
 * to a confirm method. Each confirm method shows a yes/no dialog, and "yes" runs the matching
 * apply method. Each apply method repoints the shared AppConstants URL fields, removes the
 * "token", "nick" and "point" entries, switches the cached configuration's locale, stores the
 * language code and restarts the app at LoginActivity on a cleared task. onCreate must run before
 * any apply method, because those methods use the cached fields.
 */
package com.quareno.darkforest.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quareno.darkforest.R;

import java.util.Locale;

import config.AppConstants;

public class LanguageActivity extends Activity {
    private Button chineseButton;
    private Button englishButton;
    private Button taiwanButton;
    private Button vietnameseButton;
    private Button thaiButton;
    private Button japaneseButton;
    private Button koreanButton;
    private Button russianButton;
    private ImageView exitImage;
    private FirebaseAnalytics analytics;
    /**
     * Set once in onCreate from getResources(); every apply method changes the locale on this same
     * configuration object and pushes it back through updateConfiguration with these metrics.
     */
    Resources resources;
    DisplayMetrics displayMetrics;
    Configuration configuration;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        displayMetrics = resources.getDisplayMetrics();
        configuration = resources.getConfiguration();
        // A missing key yields the empty string, which, like any value not listed below, falls
        // through to the default layout.
        String festival = getSharedPreferences("darkforest", MODE_PRIVATE).getString("festival", "");

        switch(festival){
            case "new_year":
                setContentView(R.layout.activity_language_2022);
                break;
            case "chinese_new_year":
                setContentView(R.layout.activity_language_new_year);
                break;
            case "valentine":
                setContentView(R.layout.activity_language_valentine);
                break;
            case "chinese_valentine":
                setContentView(R.layout.activity_language_chinese_valentine);
                break;
            // White day has no layout of its own and reuses the valentine layout.
            case "white_day":
                setContentView(R.layout.activity_language_valentine);
                break;
            case "easter":
                setContentView(R.layout.activity_language_easter);
                break;
            case "labor":
                setContentView(R.layout.activity_language_labor);
                break;
            case "dragon_boat":
                setContentView(R.layout.activity_language_dragon_boat);
                break;
            case "mid_autumn":
                setContentView(R.layout.activity_language_mid_autumn);
                break;
            case "thanksgiving":
                setContentView(R.layout.activity_language_thanksgiving);
                break;
            case "halloween":
                setContentView(R.layout.activity_language_halloween);
                break;
            case "christmas":
                setContentView(R.layout.activity_language_christmas);
                break;
            case "double_11":
                setContentView(R.layout.activity_language_double_11);
                break;
            case "lantern":
                setContentView(R.layout.activity_language_lantern);
                break;
            case "double_10":
                setContentView(R.layout.activity_language_double_10);
                break;
            case "winter":
                setContentView(R.layout.activity_language_winter);
                break;
            default:
                setContentView(R.layout.activity_language);
                break;
        }

        // Obtained here so that onResume, which runs after onCreate, has an instance to log to.
        analytics = FirebaseAnalytics.getInstance(this);
        // Runs on every open of this screen, so a language stored by an earlier apply method is
        // put back into the resources' configuration.
        applySavedLocale();

        // Every festival layout must define all of these ids; a missing one gives null here, and
        // the setOnClickListener call below would throw.
        exitImage = (ImageView) findViewById(R.id.language_exit);
        // The numbered ids map btn1 to Taiwanese, btn2 to Chinese and btn3 to English, while the
        // other languages use suffixed ids.
        taiwanButton = (Button) findViewById(R.id.language_btn1);
        chineseButton = (Button) findViewById(R.id.language_btn2);
        englishButton = (Button) findViewById(R.id.language_btn3);
        vietnameseButton = (Button) findViewById(R.id.language_btn_vi);
        thaiButton = (Button) findViewById(R.id.language_btn_th);
        japaneseButton = (Button) findViewById(R.id.language_btn_ja);
        koreanButton = (Button) findViewById(R.id.language_btn_ko);
        russianButton = (Button) findViewById(R.id.language_btn_ru);

        // Closing the screen changes nothing; only a confirmed dialog applies a language.
        exitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
             }
        });

        // Each language button only opens a confirmation dialog; the locale, preferences and URLs
        // stay untouched until its positive button is pressed.
        taiwanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmTaiwanese();
            }
        });

        chineseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmChinese();
            }
        });

        englishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmEnglish();
            }
        });

        vietnameseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmVietnamese();
            }
        });

        thaiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmThai();
            }
        });

        japaneseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmJapanese();
            }
        });

        koreanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmKorean();
            }
        });

        russianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRussian();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs a screen-view event on every resume, with a fixed screen name and class name,
        // rather than once per creation.
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(
            FirebaseAnalytics.Param.SCREEN_NAME, "語系設定");
        analyticsBundle.putString(
             FirebaseAnalytics.Param.SCREEN_CLASS, "LanguageActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, analyticsBundle);
    }

    /**
     * Rebuilds the locale from the stored two-letter code, for example "ja" becomes Locale.JAPAN
     * and "vi" becomes language "vi" with country "VN".
     */
    private void applySavedLocale(){
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The "tw" default is never acted on by itself, because the contains check below skips the
        // whole block when no language has been stored, so the system locale stays in effect.
        String language =getSharedPreferences("darkforest", MODE_PRIVATE).getString("language", "tw");
        // A stored code outside the eight handled here leaves config.locale as it was, but
        // updateConfiguration still runs with the unchanged configuration.
        if(getSharedPreferences("darkforest", MODE_PRIVATE).contains("language")) {
            if (language.equals("cn")) {
                config.locale = Locale.CHINA;
            } else if (language.equals("en")) {
                config.locale = Locale.ENGLISH;
            } else if (language.equals("tw")) {
                config.locale = Locale.TAIWAN;
            } else if (language.equals("vi")) {
                config.locale = new Locale("vi", "VN");
            } else if (language.equals("th")) {
                config.locale = new Locale("th", "TH");
            } else if (language.equals("ja")) {
                config.locale = Locale.JAPAN;
            } else if (language.equals("ko")) {
                config.locale = Locale.KOREA;
            } else if (language.equals("ru")) {
                config.locale = new Locale("ru", "RU");
            }
            resources.updateConfiguration(config, dm);
        }
    }

    /**
     * The dialog and id arguments only match the click-listener shape and are not read. The steps
     * repeat in every apply method: pick the URL set, clear the session entries, set the locale,
     * persist the code, then restart at login.
     */
    private void applyTaiwanese(DialogInterface dialog, int id){
        // Points the shared URL fields at the default, non-"Cn" set, which every language except
        // Chinese uses.
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        // Removing these three entries drops the stored session, so the user has to sign in again
        // under the new language. Each removal is its own editor, queued asynchronously by apply.
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        // Changes the configuration cached in onCreate. updateConfiguration then makes resources
        // loaded afterward use zh_TW.
        configuration.locale = Locale.TAIWAN;
        resources.updateConfiguration(configuration, displayMetrics);
        // Persists "tw" so that applySavedLocale restores this locale the next time the screen is
        // created.
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "tw").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the current task, including
        // this one, so all screens are recreated under the new locale, starting from
        // LoginActivity.
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    private void applyChinese(DialogInterface dialog, int id) {
        // Chinese uses its own set of values instead of the default set
        AppConstants.eulaUrl = AppConstants.eulaCn;
        // Only this method selects the "Cn" variants; every other apply method restores the
        // default set, so switching away from Chinese undoes this.
        AppConstants.privacyUrl = AppConstants.privacyCn;
        AppConstants.memberUrl = AppConstants.memberCn;
        AppConstants.announcementUrl = AppConstants.announcementCn;
        AppConstants.faqUrl = AppConstants.faqCn;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        // Locale.CHINA is zh_CN, distinct from the zh_TW set by applyTaiwanese, so the two Chinese
        // options load different resources.
        configuration.locale = Locale.CHINA;
        resources.updateConfiguration(configuration, displayMetrics);
        // Stores "cn", which applySavedLocale maps back to Locale.CHINA.
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "cn").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with the default URL set, Locale.ENGLISH and the stored code
     * "en".
     */
    private void applyEnglish(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        // Locale.ENGLISH has a language but no country, so resources fall back to English values
        // without a regional qualifier.
        configuration.locale = Locale.ENGLISH;
        resources.updateConfiguration(configuration, displayMetrics);
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "en").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with the default URL set and the stored code "vi".
     */
    private void applyVietnamese(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        // Locale has no constant for Vietnamese, so the locale is built from language "vi" and
        // country "VN", matching applySavedLocale.
        configuration.locale = new Locale("vi", "VN");
        resources.updateConfiguration(configuration, displayMetrics);
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "vi").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with locale th_TH built from codes and the stored code "th".
     */
    private void applyThai(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        configuration.locale = new Locale("th", "TH");
        resources.updateConfiguration(configuration, displayMetrics);
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "th").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with Locale.JAPAN (ja_JP) and the stored code "ja".
     */
    private void applyJapanese(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        configuration.locale = Locale.JAPAN;
        resources.updateConfiguration(configuration, displayMetrics);
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "ja").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with Locale.KOREA (ko_KR) and the stored code "ko".
     */
    private void applyKorean(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        configuration.locale = Locale.KOREA;
        resources.updateConfiguration(configuration, displayMetrics);
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "ko").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Same steps as applyTaiwanese, with locale ru_RU built from codes and the stored code "ru".
     */
    private void applyRussian(DialogInterface dialog, int id) {
        AppConstants.eulaUrl = AppConstants.eula;
        AppConstants.privacyUrl = AppConstants.privacy;
        AppConstants.memberUrl = AppConstants.member;
        AppConstants.announcementUrl = AppConstants.announcement;
        AppConstants.faqUrl = AppConstants.faq;
        SharedPreferences prefs = getSharedPreferences("darkforest", MODE_PRIVATE);
        prefs.edit().remove("token").apply();
        prefs.edit().remove("nick").apply();
        prefs.edit().remove("point").apply();
        configuration.locale = new Locale("ru", "RU");
        resources.updateConfiguration(configuration, displayMetrics);
        // Stores "ru", the last code that applySavedLocale recognises; a new language needs a
        // branch there as well as an apply and a confirm method here.
        getSharedPreferences("darkforest", MODE_PRIVATE).edit().putString("language", "ru").apply();
        Intent loginActivityIntent = new Intent(getApplicationContext(), LoginActivity.class);
        loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    /**
     * Asks for confirmation before switching to Taiwanese. setCancelable(false) means the back key
     * and touches outside do not dismiss the dialog, so the user has to pick one of the two
     * buttons.
     */
    public void confirmTaiwanese(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyTaiwanese(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    // The negative button only closes the dialog, leaving the locale, session
                    // entries and URLs unchanged.
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyChinese.
     */
    public void confirmChinese() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyChinese(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyEnglish.
     */
    public void confirmEnglish(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyEnglish(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyVietnamese.
     */
    public void confirmVietnamese(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyVietnamese(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyThai.
     */
    public void confirmThai(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyThai(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyJapanese.
     */
    public void confirmJapanese(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyJapanese(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyKorean.
     */
    public void confirmKorean(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyKorean(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same dialog as confirmTaiwanese, but the positive button runs applyRussian. Every confirm
     * method uses the same alert_check_language message, so the text does not name the chosen
     * language.
     */
    public void confirmRussian(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.alert_check_language)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, (dialog, id) -> this.applyRussian(dialog, id))
                .setNegativeButton(R.string.login_no, (dialog, id) -> {
                    dialog.cancel();
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
