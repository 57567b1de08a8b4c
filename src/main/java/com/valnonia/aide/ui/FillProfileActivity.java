/*
 * First registration screen: it reads the registration response and password from saved state or
 * intent extras and fills spinners for the user's own age and sex from questionnaire templates. A
 * multiple-choice dialog lets the user pick several searching ages and sexes and writes the chosen
 * answer ids into selectedSearchingAges and selectedSearchingSex. Those lists are saved on
 * rotation and shown as button titles. Next checks the nick, packs everything into a
 * BaseRegisterData and starts FillInterestsActivity with the same bundle keys. The static adapter
 * builders are shared with FillInterestsActivity, whose country spinner reads the same "key" field
 * of each row.
 */
package com.valnonia.aide.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnonia.aide.R;
import com.valnonia.aide.net.types.RegisterResponseData;
import com.valnonia.aide.types.questionnaire.QuestionTemplateData;
import com.valnonia.aide.ui.types.BaseRegisterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FillProfileActivity extends Activity implements View.OnClickListener
{
    /**
     * Public so that FillInterestsActivity passes and saves these values under the same keys.
     */
    public static final String KEY_REGISTER_DATA = "register_data";
    public static final String KEY_PASSWORD = "password";
    private static final String KEY_SELECTED_SEARCHING_AGES = "selected_searching_ages";
    private static final String KEY_SELECTED_SEARCHING_SEX = "selected_searching_sex";

    /**
     * Field names in each adapter row map: "key" holds the answer id as text and "value" holds the
     * shown answer name.
     */
    private static final String SPINNER_ITEM_KEY = "key";
    private static final String SPINNER_ITEM_VALUE = "value";

    private RegisterResponseData registerResponseData;
    private Spinner myAgeSpinner;
    private Spinner mySexSpinner;
    private EditText nickEditText;
    private Button chooseLookingForAgeButton;
    private Button chooseLookingForSexButton;
    private ArrayList<Integer> selectedSearchingAges;
    private ArrayList<Integer> selectedSearchingSex;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fill_profile);

        // Without saved state the intent extras stand in for it, so both paths read the same keys
        // below; this means the extras must be present.
        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }
        // The ages key decides for both lists: when it is absent, both the ages list and the sex
        // list start empty.
        if (savedInstanceState.containsKey(KEY_SELECTED_SEARCHING_AGES))
        {
            selectedSearchingAges = (ArrayList<Integer>) savedInstanceState.getSerializable(KEY_SELECTED_SEARCHING_AGES);
            selectedSearchingSex = (ArrayList<Integer>) savedInstanceState.getSerializable(KEY_SELECTED_SEARCHING_SEX);
        }
        else
        {
            selectedSearchingAges = new ArrayList<Integer>();
            selectedSearchingSex = new ArrayList<Integer>();
        }

        registerResponseData = (RegisterResponseData) savedInstanceState.getSerializable(KEY_REGISTER_DATA);
        password = savedInstanceState.getString(KEY_PASSWORD);

        // question templates: 14 holds the ages, 11 the sexes
        SimpleAdapter ageAdapter = createAdapter(14);
        SimpleAdapter sexAdapter = createAdapter(11);

        myAgeSpinner = (Spinner) findViewById(R.id.myAgeSpinner);
        myAgeSpinner.setAdapter(ageAdapter);
        chooseLookingForAgeButton = (Button) findViewById(R.id.chooseLookingForAgeButton);
        chooseLookingForAgeButton.setOnClickListener(this);

        mySexSpinner = (Spinner) findViewById(R.id.mySex);
        mySexSpinner.setAdapter(sexAdapter);
        chooseLookingForSexButton = (Button) findViewById(R.id.lookingForSexButton);
        chooseLookingForSexButton.setOnClickListener(this);

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);

        nickEditText = (EditText) findViewById(R.id.nickEditText);

        // Restored selections are shown as comma-joined answer names; with no selection, the
        // button keeps the text from its layout.
        if (!selectedSearchingAges.isEmpty())
        {
            chooseLookingForAgeButton.setText(createMultiselectButtonTitle(14, selectedSearchingAges));
        }
        if (!selectedSearchingSex.isEmpty())
        {
            chooseLookingForSexButton.setText(createMultiselectButtonTitle(11, selectedSearchingSex));
        }
    }

    /**
     * Adds a binder that puts the text form of each value into the TextView and returns true, so
     * SimpleAdapter's own binding is skipped.
     */
    private SimpleAdapter createAdapter(int questionTemplateId)
    {
        SimpleAdapter adapter = createAdapter(this, registerResponseData.getQuestionnaire().getQuestionTemplateById(questionTemplateId));

        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                TextView textView = (TextView) view;
                textView.setText(textRepresentation);
                return true;
            }
        };
        adapter.setViewBinder(viewBinder);
        return adapter;
    }

    /**
     * Builds one row map per answer and then sorts the rows by numeric id, so the spinner order
     * does not depend on the set's iteration order. Parsing matters, because as text "10" would
     * sort before "9". Each row shows the answer name, and callers read the id back from the
     * selected map.
     */
    public static SimpleAdapter createAdapter(Context context, QuestionTemplateData questionTemplate)
    {
        Set<Integer> answers = questionTemplate.getAnswers();

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Integer key: answers)
        {
            Map<String, String> item = new HashMap<String, String>();
            item.put(SPINNER_ITEM_KEY, key.toString());
            item.put(SPINNER_ITEM_VALUE, questionTemplate.getAnswerName(key));
            data.add(item);
        }

        Collections.sort(data, new Comparator<Map<String, String>>()
        {
            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs)
            {
                // Ids are parsed as long and compared as double, so a key that is not a number
                // throws NumberFormatException during the sort.
                double lhsKey = Long.parseLong(lhs.get(SPINNER_ITEM_KEY));
                double rhsKey = Long.parseLong(rhs.get(SPINNER_ITEM_KEY));
                return Double.compare(lhsKey,rhsKey);
            }
        });

        String[] from = { SPINNER_ITEM_VALUE };
        int[] to = { android.R.id.text1 };
        SimpleAdapter adapter = new SimpleAdapter(context, data, android.R.layout.simple_spinner_item, from, to);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Same rows and ordering as createAdapter, but each row uses the multiple-choice list item so
     * a ListView in CHOICE_MODE_MULTIPLE can show check marks; row positions follow ascending
     * answer ids.
     */
    public static SimpleAdapter createMultiselectAdapter(Context context, QuestionTemplateData questionTemplate)
    {
        Set<Integer> answers = questionTemplate.getAnswers();

        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        for (Integer key: answers)
        {
            Map<String, String> item = new HashMap<String, String>();
            item.put(SPINNER_ITEM_KEY, key.toString());
            item.put(SPINNER_ITEM_VALUE, questionTemplate.getAnswerName(key));
            data.add(item);
        }

        Collections.sort(data, new Comparator<Map<String, String>>()
        {
            @Override
            public int compare(Map<String, String> lhs, Map<String, String> rhs)
            {
                double lhsKey = Long.parseLong(lhs.get(SPINNER_ITEM_KEY));
                double rhsKey = Long.parseLong(rhs.get(SPINNER_ITEM_KEY));
                return Double.compare(lhsKey, rhsKey);
            }
        });

        String[] from = { SPINNER_ITEM_VALUE };
        int[] to = { android.R.id.text1 };
        SimpleAdapter adapter = new SimpleAdapter(context, data, android.R.layout.simple_list_item_multiple_choice, from, to);
        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation)
            {
                TextView textView = (TextView) view;
                textView.setText(textRepresentation);
                return true;
            }
        };
        adapter.setViewBinder(viewBinder);

        return adapter;
    }

    /**
     * Saving the two selection lists is what makes onCreate take its restore branch after a
     * rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_REGISTER_DATA, registerResponseData);
        outState.putString(KEY_PASSWORD, password);
        outState.putSerializable(KEY_SELECTED_SEARCHING_AGES, selectedSearchingAges);
        outState.putSerializable(KEY_SELECTED_SEARCHING_SEX, selectedSearchingSex);
    }

    @Override
    public void onClick(View view)
    {
        if (view == chooseLookingForAgeButton)
        {
            // The field list itself is passed in, so the dialog updates the activity's selection
            // in place.
            showMultiselectChooseDialog(chooseLookingForAgeButton, R.string.choose_age, 14, selectedSearchingAges);
        }
        else if (view == chooseLookingForSexButton)
        {
            showMultiselectChooseDialog(chooseLookingForSexButton, R.string.sex, 11, selectedSearchingSex);
        }
        else
        {
            // The trimmed nick must be non-empty; a nick made only of spaces counts as empty and
            // shows a toast instead of moving on.
            String nick = nickEditText.getText().toString().trim();
            if (nick.length() == 0)
            {
                Toast.makeText(this, R.string.enter_nick_please, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(this, FillInterestsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(KEY_REGISTER_DATA, registerResponseData);
                bundle.putString(KEY_PASSWORD, password);
                // Own age and own sex are stored as the selected answer ids, not their names; the
                // two searching lists are passed as they are.
                bundle.putSerializable(FillInterestsActivity.KEY_BASE_DATA, new BaseRegisterData(registerResponseData.getId(), nick,
                        getSelectedValueFromSpinner(myAgeSpinner), getSelectedValueFromSpinner(mySexSpinner), selectedSearchingAges, selectedSearchingSex));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows a multiple-choice list for one template, pre-checked from selectsContainer. On OK it
     * replaces the container's contents with the checked ids and retitles the button; Cancel
     * leaves both unchanged.
     */
    private void showMultiselectChooseDialog(final Button button, int titleResId, final int questionTemplateId, final List<Integer> selectsContainer)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SimpleAdapter adapter = createMultiselectAdapter(this, registerResponseData.getQuestionnaire().getQuestionTemplateById(questionTemplateId));
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);

        // Each row is pre-checked by looking up its key; for example, a row with key "3" is
        // checked when the container holds 3.
        for (int i = 0; i < adapter.getCount(); i++)
        {
            Map<String, String> item = (Map<String, String>) adapter.getItem(i);
            int key = Integer.parseInt(item.get(SPINNER_ITEM_KEY));

            listView.setItemChecked(i, selectsContainer.contains(key));
        }

        builder.setView(listView).setTitle(titleResId).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The array can keep positions that were unchecked, with a false value, so only
                // true entries count. Keys come in ascending position order, which yields the ids
                // in ascending order.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<Integer> selectedItems = new ArrayList<Integer>();

                for (int j = 0; j < checked.size(); j++)
                {
                    int position = checked.keyAt(j);
                    if (checked.valueAt(j))
                    {
                        Map<String, String> item = (Map<String, String>) adapter.getItem(position);
                        selectedItems.add(Integer.parseInt(item.get(SPINNER_ITEM_KEY)));
                    }
                }
                // Clearing and refilling, rather than assigning a new list, keeps the same list
                // object that the field, onSaveInstanceState and Next all use.
                selectsContainer.clear();
                selectsContainer.addAll(selectedItems);
                if (selectedItems.isEmpty())
                {
                    // With nothing chosen the button goes back to a prompt: the sex button gets
                    // the choose text and any other button gets the choose-ages text.
                    button.setText(button == chooseLookingForSexButton ? R.string.choose : R.string.choose_ages);
                }
                else
                {
                    button.setText(createMultiselectButtonTitle(questionTemplateId, selectedItems));
                }
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
            }
        });

        Dialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Looks up each id's answer name and joins the names with a comma and no space, in list order;
     * two ids whose names are "a" and "b" give "a,b".
     */
    private String createMultiselectButtonTitle(int questionTemplateId, ArrayList<Integer> answerIds)
    {
        QuestionTemplateData questionTemplate = registerResponseData.getQuestionnaire().getQuestionTemplateById(questionTemplateId);
        ArrayList<String> names = new ArrayList<String>();
        for (Integer answerId : answerIds)
        {
            names.add(questionTemplate.getAnswerName(answerId.intValue()));
        }

        return StringUtils.join(names, ",");
    }

    /**
     * Returns the selected row's key, which is the answer id, not the shown name; the selected
     * item is the row map built by createAdapter.
     */
    private int getSelectedValueFromSpinner(Spinner spinner)
    {
        return Integer.parseInt(((Map) spinner.getSelectedItem()).get(SPINNER_ITEM_KEY).toString());
    }
}
