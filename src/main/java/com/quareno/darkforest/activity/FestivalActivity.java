/*
 * Lets the user choose a festival theme, stored as a key string under "festival" in the private
 * "darkforest" preferences. onCreate reads the stored key once and shows a matching label. Each
 * button handler then writes its own key, or "" for the default, and restarts MainActivity as the
 * only activity in a new task. The key strings written by the handlers must match the switch case
 * labels. If they drift apart, a saved choice shows the no-event label.
 */
package com.quareno.darkforest.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quareno.darkforest.R;

/**
 * All setup happens in onCreate. No state lives in fields beyond view references, and the saved
 * choice lives only in the preference file.
 */
public class FestivalActivity extends Activity {

  /**
   * Closes the screen without touching the stored preference.
   */
  private ImageView festivalExitBtn;
  /**
   * One button per selectable key, plus defaultBtn, which clears the choice by writing an empty
   * string.
   */
  private Button defaultBtn, newYearBtn, chineseNewYearBtn, valentineBtn, laborBtn, dragonBoatBtn,
      chineseValentineBtn, midAutumnBtn, double10Btn, double11Btn, winterBtn, christmasBtn,
      lanternBtn, easterBtn, halloweenBtn, thanksgivingBtn, whiteDayBtn;
  /**
   * Set once in onCreate from the stored key. It is never refreshed afterwards, because every
   * button except exit leaves this screen by restarting MainActivity.
   */
  private TextView nowFestivalText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_festival);
    // These lookups must run after setContentView. Before it, findViewById returns null and the
    // following setOnClickListener would throw a NullPointerException.
    festivalExitBtn = findViewById(R.id.festival_exit);
    festivalExitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Returns to whatever started this screen. The stored festival keeps its previous value.
        finish();
      }
    });
    defaultBtn = findViewById(R.id.default_btn);
    newYearBtn = findViewById(R.id.new_year_btn);
    chineseNewYearBtn = findViewById(R.id.chinese_new_year_btn);
    valentineBtn = findViewById(R.id.valentine_btn);
    whiteDayBtn = findViewById(R.id.white_day_btn);
    laborBtn = findViewById(R.id.labor_btn);
    dragonBoatBtn = findViewById(R.id.dragon_boat_btn);
    chineseValentineBtn = findViewById(R.id.chinese_valentine_btn);
    midAutumnBtn = findViewById(R.id.mid_autumn_btn);
    double10Btn = findViewById(R.id.double_10_btn);
    double11Btn = findViewById(R.id.double_11_btn);
    winterBtn = findViewById(R.id.winter_btn);
    christmasBtn = findViewById(R.id.christmas_btn);
    lanternBtn = findViewById(R.id.lantern_btn);
    easterBtn = findViewById(R.id.easter_btn);
    halloweenBtn = findViewById(R.id.halloween_btn);
    thanksgivingBtn = findViewById(R.id.thanksgiving_btn);
    nowFestivalText = findViewById(R.id.now_festival);

    // The file name "darkforest" and key "festival" are repeated literally in every click handler
    // below. Changing one copy without the others would make reads and writes use different
    // entries.
    SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
    // An absent key yields the "" default, so the String switch never receives null, which would
    // throw. The default case handles "" the same as the value defaultBtn writes.
    String festival = sharedPreferences.getString("festival", "");
    switch (festival) {
      case "new_year":
        nowFestivalText.setText("新年");
        break;
      case "chinese_new_year":
        nowFestivalText.setText("春節");
        break;
      // valentine and white_day fall through to one shared label. The two keys are stored
      // distinctly, but this screen shows no difference between them.
      case "valentine":
      case "white_day":
        nowFestivalText.setText("情人節");
        break;
      case "labor":
        nowFestivalText.setText("勞工節");
        break;
      case "dragon_boat":
        nowFestivalText.setText("端午節");
        break;
      case "chinese_valentine":
        nowFestivalText.setText("七夕情人節");
        break;
      case "mid_autumn":
        nowFestivalText.setText("中秋節");
        break;
      case "double_10":
        nowFestivalText.setText("雙十節");
        break;
      case "double_11":
        nowFestivalText.setText("雙十一");
        break;
      case "winter":
        nowFestivalText.setText("冬至");
        break;
      case "christmas":
        nowFestivalText.setText("聖誕節");
        break;
      case "lantern":
        nowFestivalText.setText("元宵節");
        break;
      case "easter":
        nowFestivalText.setText("復活節");
        break;
      case "halloween":
        nowFestivalText.setText("萬聖節");
        break;
      case "thanksgiving":
        nowFestivalText.setText("感恩節");
        break;
      // Any key without a case lands here. That includes "" from defaultBtn or a missing
      // preference, and any unlisted key such as "spring", so unknown values degrade to the
      // no-event label instead of failing.
      default:
        nowFestivalText.setText("無活動");
        break;
    }

    // Writes "" rather than removing the key. A later onCreate therefore reads "" and shows the
    // default label, exactly as if nothing had ever been saved.
    defaultBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A read of the same file after this point, such as one by the restarted MainActivity,
        // already sees the new value.
        sharedPreferences.edit().putString("festival", "").apply();
        // The application context is used with NEW_TASK, so the launch does not depend on this
        // activity's own task.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. Combined, they destroy the existing
        // task, including this screen, and make the new MainActivity its root, so pressing back
        // cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // Every handler below repeats the defaultBtn pattern with a different key. For example,
    // tapping newYearBtn stores "new_year", and the next time this screen opens, the switch shows
    // the new_year label.
    newYearBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "new_year").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    chineseNewYearBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "chinese_new_year").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // Stores "valentine", which shares its display label with "white_day".
    valentineBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "valentine").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // Stores "white_day". The switch above maps this to the same label as "valentine", so only the
    // saved key differs.
    whiteDayBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "white_day").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    laborBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "labor").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    dragonBoatBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "dragon_boat").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    chineseValentineBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "chinese_valentine").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    midAutumnBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "mid_autumn").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // The key "double_10" uses an underscore before the digits. The matching switch case must
    // spell it identically.
    double10Btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "double_10").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // Stores "double_11". Like every other handler, it restarts MainActivity rather than updating
    // nowFestivalText in place.
    double11Btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "double_11").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    winterBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "winter").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    christmasBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "christmas").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    lanternBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "lantern").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    easterBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "easter").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    halloweenBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "halloween").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });

    // This is the last handler. Adding a festival needs a field, a findViewById call, a switch
    // case and a handler like this one, all using the same key string.
    thanksgivingBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SharedPreferences sharedPreferences = getSharedPreferences("darkforest", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("festival", "thanksgiving").apply();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
      }
    });


  }

  /**
   * Only calls super. The label is not re-read here, so a preference changed elsewhere while this
   * screen is paused stays unseen until the activity is created again.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }
}
