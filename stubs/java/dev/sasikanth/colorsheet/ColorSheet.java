/*
 * Stand-in for dev.sasikanth.colorsheet.ColorSheet (the ColorSheet library, not served here): a
 * dialog at the bottom of the screen with a grid of round colour swatches. A tap on a swatch hands
 * its colour to the listener and closes the dialog. The selected colour wears a ring. Each swatch's
 * content description is its colour as "#RRGGBB". The app asks for no "no colour" swatch.
 */
package dev.sasikanth.colorsheet;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import dev.sasikanth.colorsheet.utils.ColorSheetUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * This is a plain DialogFragment pinned to the bottom. The library's sheet is a
 * BottomSheetDialogFragment, which can be dragged away.
 */
public class ColorSheet extends DialogFragment {

    private static final int COLUMNS = 5;

    private int[] colors;
    private Integer selectedColor;
    private Function1<Integer, Unit> listener;
    private float cornerRadiusDp = 4;

    public ColorSheet cornerRadius(int radiusDp) {
        this.cornerRadiusDp = radiusDp;
        return this;
    }

    /**
     * noColorOption is ignored, so this stub never shows a "no colour" swatch. The library adds
     * one when the option is true.
     */
    public ColorSheet colorPicker(int[] colors, Integer selectedColor, Boolean noColorOption, Function1<Integer, Unit> listener) {
        this.colors = colors;
        this.selectedColor = selectedColor;
        this.listener = listener;
        return this;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "ColorSheet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system after a restart: the colours and the listener are gone.
        if (listener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(COLUMNS);
        int padding = dp(16);
        grid.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        float radius = dp(cornerRadiusDp);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        grid.setBackground(background);
        if (colors != null) {
            for (int i = 0; i < colors.length; i++) {
                grid.addView(createSwatch(colors[i]));
            }
        }
        return grid;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private View createSwatch(final int color) {
        TextView swatch = new TextView(getContext());
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = dp(40);
        params.height = dp(40);
        params.setMargins(dp(6), dp(6), dp(6), dp(6));
        swatch.setLayoutParams(params);
        swatch.setGravity(Gravity.CENTER);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (selectedColor != null && selectedColor == color) {
            circle.setStroke(dp(3), Color.DKGRAY);
        }
        swatch.setBackground(circle);
        swatch.setContentDescription(ColorSheetUtils.INSTANCE.colorToHex(color));
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.invoke(color);
                }
                dismiss();
            }
        });
        return swatch;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
