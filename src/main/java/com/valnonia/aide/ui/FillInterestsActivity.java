/*
 * Final registration step: it takes the registration response, the partly filled BaseRegisterData
 * and the password from saved state or intent extras. It shows a country spinner and one check box
 * per interest answer, and on accept it completes BaseRegisterData and sends it with
 * Sender.acceptRegulations. The list checkedInterests is the shared state: check box listeners
 * keep it current, onSaveInstanceState stores it, and onCreate reads it back before the boxes are
 * built so they come up checked. The server's answer arrives in serverResponse, which hides the
 * progress dialog and then either opens the success screen or shows a toast.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import com.valnonia.aide.R;
import com.valnonia.aide.Utils;
import com.valnonia.aide.net.Sender;
import com.valnonia.aide.net.listener.ServerResponseListener;
import com.valnonia.aide.net.types.RegisterResponseData;
import com.valnonia.aide.net.types.ServerResponseData;
import com.valnonia.aide.types.questionnaire.QuestionTemplateData;
import com.valnonia.aide.ui.types.BaseRegisterData;

import java.util.ArrayList;
import java.util.Map;

public class FillInterestsActivity extends Activity implements View.OnClickListener, ServerResponseListener
{
    /**
     * Bundle key under which FillProfileActivity passes the BaseRegisterData; this screen also
     * uses it for its saved state.
     */
    public static final String KEY_BASE_DATA = "baseData";
    private static final String KEY_CHECKED_INTERESTS = "checkedInterests";
    /**
     * Country answer id compared with the spinner's selected key to choose which of the two terms
     * pages opens.
     */
    protected static final int COUNTRY_ID_PL = 9;

    private Spinner countrySpinner;
    private SimpleAdapter adapter;
    private RegisterResponseData registerResponseData;
    private ArrayList<Integer> checkedInterests;
    private BaseRegisterData baseRegisterData;
    private String password;

    /**
     * The request started by onClick, kept so that cancelling the progress dialog can cancel it;
     * it is set to null after a cancel.
     */
    private AsyncTask<Void, Void, Void> task;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the intent extras, so ticked interests survive a
        // rotation or restore; on a first launch the list starts empty.
        if (savedInstanceState != null)
        {
            registerResponseData = (RegisterResponseData) savedInstanceState.getSerializable(FillProfileActivity.KEY_REGISTER_DATA);
            checkedInterests = (ArrayList<Integer>) savedInstanceState.getSerializable(KEY_CHECKED_INTERESTS);
            baseRegisterData = (BaseRegisterData) savedInstanceState.getSerializable(KEY_BASE_DATA);
            password = savedInstanceState.getString(FillProfileActivity.KEY_PASSWORD);
        }
        else
        {
            Bundle extras = getIntent().getExtras();
            registerResponseData = (RegisterResponseData) extras.getSerializable(FillProfileActivity.KEY_REGISTER_DATA);
            checkedInterests = new ArrayList<Integer>();
            baseRegisterData = (BaseRegisterData) extras.getSerializable(KEY_BASE_DATA);
            password = extras.getString(FillProfileActivity.KEY_PASSWORD);
        }

        setContentView(R.layout.activity_fill_interests);

        // question template 0 holds the countries
        adapter = FillProfileActivity.createAdapter(this, registerResponseData.getQuestionnaire().getQuestionTemplateById(0));
        countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        countrySpinner.setAdapter(adapter);

        // This must run after checkedInterests is set above, because each box's initial checked
        // state is read from that list.
        fillInterests((LinearLayout) findViewById(R.id.interestsLinearLayout));

        findViewById(R.id.acceptButton).setOnClickListener(this);
        findViewById(R.id.termsTextView).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String url = "";
                // The country is read at the moment of the tap, so the terms page follows the
                // spinner's current selection, not the one at creation.
                if (getSelectedCountryId() == COUNTRY_ID_PL)
                {
                    url = "http://www.datingapp.example/terms-and-conditions/pl/";
                }
                else
                {
                    url = "http://www.datingapp.example/terms-and-conditions/en/";
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
    }

    // lays the interest check boxes out two per row
    private void fillInterestsOld(LinearLayout linearLayout)
    {
        boolean horizontalMode = true;
        LinearLayout itemsLayout = null;

        QuestionTemplateData questionTemplate = registerResponseData.getQuestionnaire().getQuestionTemplateById(27);

        // horizontalMode flips after every box, so a new row starts at the 1st, 3rd, 5th answer
        // and so on; with five answers the rows hold 2, 2 and 1 boxes.
        for (int answerId : questionTemplate.getAnswers())
        {
            String answerName = questionTemplate.getAnswerName(answerId);

            if (horizontalMode)
            {
                itemsLayout = new LinearLayout(this);
                linearLayout.addView(itemsLayout);
            }


            CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.check_box, null);
            checkBox.setText(answerName);
            checkBox.setTag(answerId);
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            itemsLayout.addView(checkBox);

            horizontalMode = !horizontalMode;
        }
    }

    private void fillInterests(LinearLayout linearLayout)
    {
        QuestionTemplateData questionTemplate = registerResponseData.getQuestionnaire().getQuestionTemplateById(27);

        // Builds one full-width check box per answer of template 27, with the answer id stored as
        // the box's tag.
        for (int answerId : questionTemplate.getAnswers())
        {
            String answerName = questionTemplate.getAnswerName(answerId);

            CheckBox checkBox = (CheckBox) getLayoutInflater().inflate(R.layout.check_box, null);
            checkBox.setText(answerName);
            checkBox.setTag(answerId);
            // The checked state is set before the listener is attached, so restoring saved checks
            // does not fire onCheckedChanged and add the same ids a second time.
            checkBox.setChecked(checkedInterests.contains(answerId));
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                {
                    if (checked)
                    {
                        checkedInterests.add(answerId);
                    }
                    else
                    {
                        // The Integer cast selects remove(Object); with a plain int, an answerId
                        // of 5 would remove the element at index 5 instead of the value 5.
                        checkedInterests.remove((Integer) answerId);
                    }
                }
            });

            linearLayout.addView(checkBox);
        }
    }

    /**
     * Writes the same four keys that onCreate reads back, so the restore branch there finds every
     * value.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(FillProfileActivity.KEY_REGISTER_DATA, registerResponseData);
        outState.putSerializable(KEY_CHECKED_INTERESTS, checkedInterests);
        outState.putSerializable(KEY_BASE_DATA, baseRegisterData);
        outState.putString(FillProfileActivity.KEY_PASSWORD, password);
    }

    @Override
    public void onClick(View view)
    {
        // The local variable is the same object as the field, so these setters change the stored
        // data, and a second tap overwrites country, interests and password again.
        BaseRegisterData baseRegisterData = this.baseRegisterData;
        baseRegisterData.setCountry(getSelectedCountryId());
        baseRegisterData.setInterests(checkedInterests);
        baseRegisterData.setPassword(password);

        // Cancelling the progress dialog cancels the running request and drops the reference; the
        // task field is only assigned below, after the dialog is shown.
        Utils.showProgress(this, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (task != null)
                {
                    task.cancel(true);
                    task = null;
                }
            }
        });
        task = Sender.acceptRegulations(baseRegisterData, this);
    }

    private int getSelectedCountryId()
    {
        // Spinner items are the row maps built by FillProfileActivity.createAdapter, where "key"
        // holds the answer id as text; for example, "12" becomes 12.
        return Integer.parseInt(((Map) countrySpinner.getSelectedItem()).get("key").toString());
    }

    @Override
    public void serverResponse(ServerResponseData responseData)
    {
        // runOnUiThread makes hiding the dialog run on the UI thread, whichever thread calls
        // serverResponse.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.hideProgress();
            }
        });
        switch (responseData.getType())
        {
            case OK:
                // On success the success screen opens and this one finishes, so pressing back does
                // not return here.
                startActivity(new Intent(this, RegisterSuccessActivity.class));
                finish();
                break;
            case CONNECTION_ERROR:
            case SERVER_ERROR:
                // Both error types are read as a String param; a message naming the nick
                // uniqueness constraint is reported as nick not available rather than as a general
                // communication error.
                String errorMessage = (String) responseData.getParam();
                if (errorMessage.contains("usr_nick_UNIQUE"))
                {
                    Utils.showToastOnUIThread(R.string.nick_not_available, this);
                }
                else
                {
                    Utils.showToastOnUIThread(R.string.communication_error, this);
                }
                break;
            case NICK_NOT_AVAILABLE:
                Utils.showToastOnUIThread(R.string.nick_not_available, this);
                break;
        }
    }
}
