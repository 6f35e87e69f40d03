/*
 * Agreement prompt shown over the login screen. Agree stores lawAgree as true in the "darkforest"
 * preferences and closes the dialog. Exit stores lawAgree as false, closes the dialog and finishes
 * the login activity. setLoginActivity must be called before either button is pressed, since both
 * use that activity for preferences.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.LoginActivity;

public class LawAgreementDialog extends DialogFragment {

    private LoginActivity loginActivity;
    private LawAgreementDialog self = this;
    private Button exitBtn;
    private Button agreeBtn;

    public void setLoginActivity(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_alert_law,container);
        exitBtn = mainView.findViewById(R.id.law_exit_btn);
        agreeBtn = mainView.findViewById(R.id.law_agree_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refusal is written before the activity finishes. apply() persists
                // asynchronously, so the write does not block the exit.
                loginActivity.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putBoolean("lawAgree", false).apply();
                dismiss();
                loginActivity.finish();
            }
        });
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginActivity.getSharedPreferences("darkforest", Context.MODE_PRIVATE).edit().putBoolean("lawAgree", true).apply();
                dismiss();
            }
        });
        return mainView;
    }
}
