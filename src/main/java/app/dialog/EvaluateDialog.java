/*
 * Collects a score, a comment and an "all time" flag for one target, then hands them to
 * ApiClient.submitEvaluation. Before the dialog is shown, callers must call setContext,
 * setTargetId and setActivity. The stored context is used both for the alert and for the
 * submission, and the activity and this dialog are passed along with the values. The score field
 * is constrained twice: by RangeInputFilter(1,10), and by a text watcher that reacts to leading
 * zeros and values above 10.
 */
package app.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.quareno.darkforest.R;
import com.quareno.darkforest.activity.StreamerEvaluateActivity;

import darkforest.api.ApiClient;
import filter.RangeInputFilter;

public class EvaluateDialog extends DialogFragment {

    private EvaluateDialog self = this;

    private ImageView closeBtn;

    private StreamerEvaluateActivity activity;

    private EditText valueEdit;

    private EditText commentEdit;

    private CheckBox useAllTime;

    private Button sendBtn;

    private Context context;

    private int targetId;

    /**
     * Builds a non-cancelable alert on the stored context with one button that only dismisses it.
     * Inside this class it is used only when the score is empty, but it is public.
     */
    public void showMessage(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.login_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setActivity(StreamerEvaluateActivity activity) {
        this.activity = activity;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_evaluate,container);
        closeBtn = mainView.findViewById(R.id.close_btn);
        valueEdit = mainView.findViewById(R.id.eva_value_edt);
        commentEdit = mainView.findViewById(R.id.eva_command_edt);
        useAllTime = mainView.findViewById(R.id.eva_use_all_time);
        sendBtn = mainView.findViewById(R.id.eva_send_btn);

        valueEdit.setFilters(new InputFilter[]{ new RangeInputFilter(1,10)});

        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Acts only on text of two or more characters. A leading '0' clears the field. A
                // value such as "12" is replaced by "10" with the cursor moved to the end.
                // Re-entering the watcher with "10" stops there, because 10 is not greater than
                // 10.
                if (charSequence.toString().length() > 1) {
                    if (charSequence.toString().charAt(0) == '0') {
                        valueEdit.setText("");
                    }
                    if (Integer.parseInt(charSequence.toString()) > 10) {
                        valueEdit.setText("10");
                        valueEdit.setSelection(valueEdit.getText().toString().length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getFragmentManager().beginTransaction().remove(self).commit();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty score shows the no_eva_score message and submits nothing. Otherwise the
                // text is parsed as an int. For example, "7" with the box checked sends score 7
                // and allTime 1.
                if (valueEdit.getText().toString().length()>0) {
                    int allTime = 0;
                    if (useAllTime.isChecked()) {
                        allTime = 1;
                    }
                    ApiClient.submitEvaluation(context,targetId, Integer.parseInt(valueEdit.getText().toString()), commentEdit.getText().toString(),allTime,self,activity);
                } else {
                    showMessage(getResources().getString(R.string.no_eva_score));
                }

            }
        });
        return mainView;
    }
}
