package com.quareno.darkforest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.activity.LanguageActivity;
import com.quareno.darkforest.activity.LoginActivity;
import com.quareno.darkforest.activity.MainActivity;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import config.AppConstants;

/**
 * Issue 8, job 8: the language screen from "my page", the language taken on first start, and the
 * festival layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @Before
    public void backend() throws Exception {
        TestBackend.server();
    }

    @Test
    public void pickingALanguageOnMyPageStoresItAndRestartsLogin() throws Exception {
        // logIn returns the intent MainActivity is built from.
        Intent main = StartSignInTest.logIn(StartSignInTest.launch(new Intent()), "demo", "demo1234");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        home.findViewById(R.id.mypage_language_panel).performClick();
        // The click only asks to start LanguageActivity; the test builds it from that started
        // intent.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class,
                TestBackend.started(home, LanguageActivity.class)).setup().get();

        language.findViewById(R.id.language_btn2).performClick();
        // A choice first asks for confirmation; nothing is stored until it is answered.
        assertEquals(language.getString(R.string.alert_check_language), StartSignInTest.message());
        answer(AlertDialog.BUTTON_POSITIVE);
        SharedPreferences prefs = StartSignInTest.prefs();
        assertEquals("cn", prefs.getString("language", ""));
        // Changing the language logs the user out: token, nick and point are removed.
        assertFalse(prefs.contains("token") || prefs.contains("nick") || prefs.contains("point"));
        Intent restart = TestBackend.started(language, LoginActivity.class);
        // Login starts as a fresh task, clearing the screens before it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, restart).setup().get();
        // The stored code becomes the locale when LoginActivity starts.
        assertEquals(Locale.CHINA, login.getResources().getConfiguration().locale);
        login.findViewById(R.id.eula_btn).performClick();
        // With "cn" stored, the EULA button opens the Chinese page.
        assertEquals(AppConstants.eulaCn, Shadows.shadowOf(login).getNextStartedActivity().getDataString());

        // "No" leaves the stored language as it is.
        language.findViewById(R.id.language_btn3).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("cn", prefs.getString("language", ""));
    }

    @Test
    public void eachOfTheEightButtonsStoresItsCodeAndLocale() throws Exception {
        int[] buttons = {R.id.language_btn1, R.id.language_btn2, R.id.language_btn3, R.id.language_btn_vi,
                R.id.language_btn_th, R.id.language_btn_ja, R.id.language_btn_ko, R.id.language_btn_ru};
        // Index i pairs buttons[i] with codes[i] and locales[i]; the three arrays must keep the
        // same order.
        String[] codes = {"tw", "cn", "en", "vi", "th", "ja", "ko", "ru"};
        Locale[] locales = {Locale.TAIWAN, Locale.CHINA, Locale.ENGLISH, new Locale("vi", "VN"), new Locale("th", "TH"),
                Locale.JAPAN, Locale.KOREA, new Locale("ru", "RU")};
        for (int i = 0; i < buttons.length; i++) {
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
            language.findViewById(buttons[i]).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(codes[i], StartSignInTest.prefs().getString("language", ""));
            assertEquals(locales[i], language.getResources().getConfiguration().locale);
            // Only "cn", at index 1, switches memberUrl to the Chinese member page.
            assertEquals(i == 1 ? AppConstants.memberCn : AppConstants.member, AppConstants.memberUrl);
            // Every choice must start LoginActivity, as in the first test.
            TestBackend.started(language, LoginActivity.class);
        }
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void firstStartTakesTheLanguageFromTheSystemOnlyWhenNoneIsStored() throws Exception {
        LoginActivity login = StartSignInTest.launch(new Intent());
        assertEquals("ja", StartSignInTest.prefs().getString("language", ""));
        assertEquals(Locale.JAPAN, login.getResources().getConfiguration().locale);

        // Once a language is stored, a later start keeps it even with a Japanese system.
        StartSignInTest.prefs().edit().putString("language", "ru").apply();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("ru", StartSignInTest.prefs().getString("language", ""));
    }

    @Test
    public void everyFestivalLayoutHasTheViewsOfItsScreen() throws Exception {
        String[] festivals = {"", "new_year", "chinese_new_year", "valentine", "white_day", "labor", "dragon_boat",
                "chinese_valentine", "mid_autumn", "double_10", "double_11", "winter", "christmas", "lantern", "easter",
                "halloween", "thanksgiving"};
        for (String festival : festivals) {
            StartSignInTest.prefs().edit().putString("festival", festival).apply();
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
            // The festival name is the assertion message, so a failure names the layout.
            assertNotNull(festival, language.findViewById(R.id.language_btn_ru));
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertNotNull(festival, login.findViewById(R.id.captcha_img));
        }
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper before the test checks prefs.
        ShadowLooper.idleMainLooper();
    }
}
