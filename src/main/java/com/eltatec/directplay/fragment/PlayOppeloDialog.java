/*
 * Builds the dialog where the user picks an opponent rating filter: all games, above a value,
 * between two values, or near a value. The pickers count in steps of 50 and are seeded from saved
 * preferences, and the spinner decides which picker layout sits in the frame. The dialog saves
 * nothing itself. Its buttons call back into the target fragment, which must be a PlayTabFind and
 * reads the choice through getOptSelected, getMin, getMax and getNear. The type argument decides
 * whether the spinner is shown or a single picker layout is fixed.
 */
package com.eltatec.directplay.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.eltatec.R;
import com.eltatec.config.Globals;

import java.lang.reflect.Field;

//assembles the dialog for searching an opponent with the right elo options between :
//choosing the spinner in the options : all games, > x, between two values from numberpickers or near x with numberpicker

public class PlayOppeloDialog extends DialogFragment {
    
    /**
     * The picker layouts are inflated once and moved in and out of frameLayout, so their picker
     * values survive spinner changes.
     */
    View optBetweenView;
    View optNearView;
    View optView;
    FrameLayout frameLayout;
    NumberPicker npMin;
    NumberPicker npMax;
    NumberPicker npNear;
    ArrayAdapter<CharSequence> spinnerAdapter;
    Spinner spinner;
    
    /**
     * Layout type from the arguments; onCreateDialog handles "spinnerforallchoices", "interval"
     * and "nextto".
     */
    String mType;
    
    public PlayOppeloDialog() {
        /**
         * Mandatory empty constructor for the fragment manager to instantiate the
         * fragment (e.g. upon screen orientation changes).
         */
    }
    
    public static PlayOppeloDialog newInstance(String type) {
        PlayOppeloDialog f = new PlayOppeloDialog();
        Bundle args = new Bundle();
        args.putString("type", type);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        //links the dialog layout and the layout for the dialog that contains both pickers to display
        optView = getActivity().getLayoutInflater().inflate(R.layout.dialog_direct_play_oppelo, null);
        optBetweenView = getActivity().getLayoutInflater().inflate(R.layout.dialog_both_pickers, null);
        optNearView = getActivity().getLayoutInflater().inflate(R.layout.dialog_one_picker, null);
        frameLayout = optView.findViewById(R.id.oppelo_choice_values);
        spinner = optView.findViewById(R.id.oppelo_choice);
        
        mType = getArguments().getString("type");
        
        // The saved choice string is mapped to a spinner index; unknown strings fall back to 0,
        // "all".
        int spinnerPos = getEloChoiceInt(Globals.m_preferences.getString("elo_choice_opponent", "all"));
        // Saved ratings are in points and become picker steps by integer division: 1275 becomes
        // 25, shown as 1250. The defaults give min 0, max 60 (3000) and near 2 (100).
        int pos = Globals.m_preferences.getInt("elo_min_opponent", 0) / 50;
        int posM = Globals.m_preferences.getInt("elo_max_opponent", 3000) / 50;
        int posN = Globals.m_preferences.getInt("elo_near_opponent", 100) / 50;
        
        //customizes the number pickers
        
        npMin = optBetweenView.findViewById(R.id.min_picker);
        // The min range 0..2950 and the max range 50..3000 stay one step apart at their ends, so
        // an interval with min below max always exists.
        npMin.setMaxValue(59);
        npMin.setMinValue(0);
        npMin.setFormatter(mFormatter);
        npMin.setValue(pos);
        npMin.setFocusable(false);
        npMin.setFocusableInTouchMode(false);
        // No wrap-around, so scrolling past the top value cannot jump back to the bottom.
        npMin.setWrapSelectorWheel(false);
        npMin.setOnValueChangedListener(mMinPickerOnValueChangeListener);
        numberPickerWorkaround(npMin);
        
        
        npMax = optBetweenView.findViewById(R.id.max_picker);
        npMax.setMaxValue(60);
        npMax.setMinValue(1);
        npMax.setFormatter(mFormatter);
        npMax.setValue(posM);
        npMax.setFocusable(false);
        npMax.setFocusableInTouchMode(false);
        npMax.setWrapSelectorWheel(false);
        npMax.setOnValueChangedListener(mMaxPickerOnValueChangeListener);
        numberPickerWorkaround(npMax);
        
        npNear = optNearView.findViewById(R.id.picker);
        // The near distance runs from 50 to 1000 points.
        npNear.setMaxValue(20);
        npNear.setMinValue(1);
        npNear.setFormatter(mFormatter);
        npNear.setValue(posN);
        npNear.setFocusable(false);
        npNear.setFocusableInTouchMode(false);
        npNear.setWrapSelectorWheel(false);
        numberPickerWorkaround(npNear);
        
        //display the layout according to the option chosen
        
        int title = 0;
        
        // In full mode the spinner is filled from the values array. Its order must match
        // getOptSelected and getEloChoiceInt: 0 all, 1 interval, 2 nextto, 3 sup. The listener
        // adds the matching picker layout whenever a selection is reported.
        if (mType.equals("spinnerforallchoices")) {
            spinner.setVisibility(View.VISIBLE);
            spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.oppelo_values_array, R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(spinnerAdapter);
            spinner.setSelection(spinnerPos);
            spinner.setOnItemSelectedListener(mSpinnerOnItemSelectedListener);
            title = R.string.opponent_elo_options;
        }
        else {
            spinner.setVisibility(View.GONE);
            // Fixed modes hide the spinner and place one picker layout in the frame for as long as
            // the dialog is shown.
            if (mType.equals("interval")) {
                spinner.setSelection(1);
                title = R.string.oppelo_opt_between;
                frameLayout.addView(optBetweenView);
            } else if (mType.equals("nextto")) {
                spinner.setSelection(2);
                title = R.string.oppelo_opt_near;
                frameLayout.addView(optNearView);
            }
        }
        
        // Both buttons cast getTargetFragment() to PlayTabFind and pass this dialog, so the caller
        // must set a target fragment of that type before showing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setView(optView).setPositiveButton(
                R.string.BUTTON_DONE, new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ( (PlayTabFind) getTargetFragment()).doPositiveClick(PlayOppeloDialog.this);
                    }
                }
                                                                                                                                        ).setNegativeButton(
                R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ( (PlayTabFind) getTargetFragment()).doNegativeClick(PlayOppeloDialog.this);
                    }
                }
                                                                                                                                                );
        return builder.create();
    }
    
    //keeps the max picker above the min picker : adjusts the moved one if it reaches the other
    
    NumberPicker.OnValueChangeListener mMaxPickerOnValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // With min at 10 (500), moving max down to 10 sets it to 11 (550), so max stays above
            // min.
            if (newVal <=npMin.getValue())
                npMax.setValue(newVal + 1);
        }
    };
    
    NumberPicker.OnValueChangeListener mMinPickerOnValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // With max at 20 (1000), moving min up to 20 sets it back to 19 (950).
            if (newVal >=npMax.getValue())
                npMin.setValue(newVal - 1);
        }
    };
    
    /**
     * Returns points, which are steps times 50, so 25 gives 1250.
     */
    public int getMin() {
        return npMin.getValue() *50;
    }
    public int getMax() {
        return npMax.getValue() * 50;
    }
    public int getNear() {
        return npNear.getValue() * 50;
    }
    
    
    //the spinner on item selected listener
    //removes all existing views from the layout and adds the correct view according to the position of the spinner
    
    AdapterView.OnItemSelectedListener mSpinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The previous picker layout is cleared before the new one is added; positions 0 and 3
            // leave the frame empty.
            frameLayout.removeAllViews();
            switch (position) {
                case 1:
                    frameLayout.addView(optBetweenView);
                    break;
                case 2:
                    frameLayout.addView(optNearView);
                    break;
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {  }
    };
    
    //returns the spinner selection
    public String getOptSelected() {
        String opt;
        // Mirror of getEloChoiceInt; any position other than 1, 2 or 3 yields "all".
        switch (spinner.getSelectedItemPosition()) {
            case 1:
                opt = "interval";
                break;
            case 2:
                opt = "nextto";
                break;
            case 3:
                opt = "sup";
                break;
            default:
                opt = "all";
                break;
        }
        return opt;
    }
    
    //removes the input filters of the picker's text field
    private void numberPickerWorkaround(NumberPicker picker){
        // Reaches the picker's private text field by reflection and clears its input filters. If
        // the field is missing or not accessible, the stack trace is printed and the picker keeps
        // its filters.
        try {
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
    
    //automatically multiplies by 50 the numbers displayed in the pickers for the users
    NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            // Shows steps as points, so 3 is displayed as "150".
            return "" + value * 50;
        }
    };
    
    //performed on the previous chosen oppelo option to display the current one in the dialog
    private int getEloChoiceInt( String elo_choice_opponent) {
        switch (elo_choice_opponent) {
            case "interval":
                return 1 ;
            case "nextto":
                return 2 ;
            case "sup":
                return 3 ;
            case "all":
            default:
                return 0;
        }
    }
    
    
}
