/*
 * Shows an alert dialog listing the time controls passed in for one play mode, where the user
 * ticks up to NB_RATES_LIMIT of them. Personalized entries instead show two spinners for time and
 * increment. onCreateDialog loads the mode's selected keys from Globals into ratesSelected, and
 * the row listeners add and remove keys in that same list. Spinner changes are written onto the
 * entry and saved through putPersonalizedTimeControlToPreferences. Done and Cancel call the target
 * fragment, cast to PlayTabFind, which can read the outcome through getPlayMode and
 * getSelectedItems.
 */
package com.eltatec.directplay.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.PreferenceTimeControl;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.managers.ToastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PlayRatesDialog extends DialogFragment {

	String playMode = "";
	ArrayList<String> ratesSelected = null;
	RatesAdapter mAdapter = null;
	ArrayList<PreferenceTimeControl> ratesList = null;
	/**
	 * Spinner choices: index 0 holds -1, which shows as blank, and indices 1 to 31 hold 0 to 30,
	 * so a value v sits at position v + 1.
	 */
	ArrayList<TimeControlValue> ratesPersoValues = null;
	ArrayAdapter<TimeControlValue> ratesPersoAdapter = null;
	/**
	 * Upper bound on ratesSelected's size. Once the size reaches it, a new check is undone and an
	 * error toast shows the limit.
	 */
	int NB_RATES_LIMIT = 3;

	/**
	 *
	 * Create an instance of the DialogFragment and return it.
	 *
	 */
	public static PlayRatesDialog newInstance(ArrayList<PreferenceTimeControl> ratesList, String playMode) {
		PlayRatesDialog dialog = new PlayRatesDialog();

		// The list goes in as a Serializable, and both keys must match the ones onCreateDialog
		// reads back from getArguments().
		Bundle bundle = new Bundle();
		bundle.putSerializable("ratesList", ratesList);
		bundle.putString("playMode", playMode);
		dialog.setArguments(bundle);

		return dialog;
	}

	/**
	 *
	 * Create a dialog and return it.
	 *
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		playMode = getArguments().getString("playMode");
		ratesList = (ArrayList<PreferenceTimeControl>)getArguments().getSerializable("ratesList");
		// This list object is handed to RatesAdapter and edited in place by selectRate. So
		// getSelectedItems later returns the user's edits, not the values first loaded.
		ratesSelected = Globals.getRatesOfPlaySelected("keys", playMode);

		ratesPersoValues = new ArrayList<TimeControlValue>();
		// Leading -1 entry gives the spinners an empty "not set" choice ahead of 0..30.
		ratesPersoValues.add(new TimeControlValue(-1));
		for (int i = 0; i <= 30; i++) {
			TimeControlValue tcValue = new TimeControlValue(i);
			ratesPersoValues.add(tcValue);
		}
		// One adapter instance backs both spinners of every personalized row.
		ratesPersoAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_dropdown_item_rates, ratesPersoValues);

		mAdapter = new RatesAdapter(getContext(), R.layout.directplay_play_rates_item, ratesList, ratesSelected);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		String dialogTitle = Globals.getResources().getString(R.string.ratesofplay_title);
		// A mode other than these three keeps the plain title.
		switch (playMode) {
			case "std":dialogTitle+=" - Standard"; break;
			case "chess960":dialogTitle+=" - Chess960"; break;
			case "pzb":dialogTitle+=" - Battle"; break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(dialogTitle);
		// No item listener is passed, because selection is driven by each row's checkbox and label
		// listeners set in RatesAdapter.getView.
		builder.setAdapter(mAdapter, null)
		// Add action buttons
		.setPositiveButton(R.string.BUTTON_DONE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Send the positive button event back to the target fragment
				((PlayTabFind)getTargetFragment()).doPositiveClick(PlayRatesDialog.this);
			}
		})
		.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Send the negative button event back to the target fragment
				((PlayTabFind)getTargetFragment()).doNegativeClick(PlayRatesDialog.this);
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public String getPlayMode() {
		return playMode;
	}

	public ArrayList<String> getSelectedItems() {
		return ratesSelected;
	}

	// Multi choice click listener
	DialogInterface.OnMultiChoiceClickListener mMultichoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			PreferenceTimeControl tcKey = mAdapter.getItem(which);
			Boolean bKeyChecked = ratesSelected.contains(tcKey.key);
			if (isChecked) {
				// If the user checked the item, add it to the selected items
				if (!bKeyChecked) {
					// Same limit rule as selectRate, but it unchecks the dialog's list item
					// instead of a CheckBox.
					if (ratesSelected.size() >= NB_RATES_LIMIT) {
						((AlertDialog)dialog).getListView().setItemChecked(which, false);

						ToastManager.showErrorToast(Globals.getResources().getString(R.string.GAME_RATES_LIMIT, NB_RATES_LIMIT), Toast.LENGTH_LONG);
					} else {
						ratesSelected.add(tcKey.key);
					}
				}
			} else if (bKeyChecked) {
				// Else, if the item is already in the array, remove it
				ratesSelected.remove(tcKey.key);
			}
		}
	};

	/**
	 * Builds one row per time control. listSelected only sets each checkbox's initial state, while
	 * checks and unchecks are applied to the dialog's ratesSelected through selectRate.
	 */
	private class RatesAdapter extends ArrayAdapter<PreferenceTimeControl> {
		private ArrayList<PreferenceTimeControl> list;
		private ArrayList<String> listSelected;
		int mResId = 0;

		public RatesAdapter(Context context, int resource, ArrayList<PreferenceTimeControl> list, ArrayList<String> listSelected) {
			super(context, resource, list);
			this.list = list;
			this.listSelected = listSelected;
			this.mResId = resource;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public PreferenceTimeControl getItem(int position) {
			return list.get(position);
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			if (view == null) {
				// A recycled row is reused, but a fresh holder is built and re-tagged on every
				// bind, so listeners always see the current entry.
				view = PlayRatesDialog.this.getActivity().getLayoutInflater().inflate(mResId, parent, false);
			}
			PreferenceTimeControl rate = getItem(index);

			HolderRateOfPlay holder = new HolderRateOfPlay();
			holder.view = view;
			holder.item = rate;
			holder.tvRates = view.findViewById(R.id.text);
			holder.cb = view.findViewById(R.id.checkbox);
			holder.editLayout = view.findViewById(R.id.editLayout);
			holder.spinnerEditTime = view.findViewById(R.id.spinnerEditTime);
			holder.spinnerEditIncr = view.findViewById(R.id.spinnerEditIncr);
			holder.spinnerEditTime.setAdapter(ratesPersoAdapter);
			holder.spinnerEditIncr.setAdapter(ratesPersoAdapter);

			// Limit the height of the spinners' dropdown popups through the private mPopup field
			try {
				// Reads Spinner's private mPopup field by reflection to cap the dropdown height.
				// Any listed failure is swallowed and leaves the default popup height.
				Field popupWindow = Spinner.class.getDeclaredField("mPopup");
				popupWindow.setAccessible(true);
				ListPopupWindow popupWindowTime = (ListPopupWindow) popupWindow.get(holder.spinnerEditTime);
				ListPopupWindow popupWindowIncr = (ListPopupWindow) popupWindow.get(holder.spinnerEditIncr);

				// Cap of 200 dp, converted to pixels for setHeight.
				int maxH = Globals.convertDpToPixel(200);
				popupWindowTime.setHeight(maxH);
				popupWindowIncr.setHeight(maxH);

			} catch(NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
			}

			holder.tvRates.setTag(holder);
			holder.cb.setTag(holder);
			holder.spinnerEditTime.setTag(holder);
			holder.spinnerEditIncr.setTag(holder);

			// The listener is attached before setChecked, so that call also goes through
			// selectRate for this row's key. When listSelected is ratesSelected, the state set
			// already matches the list, so no key is added or removed.
			holder.cb.setOnCheckedChangeListener(onCheckedChangeListener);
			holder.tvRates.setOnClickListener(onTextClickListener);
	    	holder.cb.setChecked(listSelected.contains(rate.key));
			if (PlayRatesDialog.this.playMode.equals("pzb")) {
		    	holder.tvRates.setText(rate.sGetTcShortAff());
			} else {
				// Both typefaces are loaded from assets again on each bind of a non-"pzb" row.
				Typeface typefaceDefButBold = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
				Typeface typefaceLightItalic = Typeface.createFromAsset(getContext().getAssets(), "Roboto-LightItalic.ttf");
				String s = rate.sGetTcShortAff() + " (" + rate.type + ")";
				SpannableStringBuilder str = new SpannableStringBuilder(s);
				// The split is at the first "(". The short text up to it gets the medium face, and
				// "(type)" to the end gets light italic.
				str.setSpan(new CustomTypefaceSpan("", typefaceDefButBold), 0, s.indexOf("("), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				str.setSpan(new CustomTypefaceSpan("", typefaceLightItalic), s.indexOf("("), s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
				holder.tvRates.setText(str);
			}
			if (rate.isPersonalized) {
				holder.spinnerEditTime.setOnItemSelectedListener(onChangeTimeKeyListener);
				holder.spinnerEditIncr.setOnItemSelectedListener(onChangeIncrementKeyListener);

				// A negative value selects the blank entry 0, and otherwise value v selects
				// position v + 1. For example, time 5 selects position 6 and increment 0 selects
				// position 1.
				holder.spinnerEditTime.setSelection(rate.time < 0 ? 0 : rate.time + 1);
				holder.spinnerEditIncr.setSelection(rate.increment < 0 ? 0 : rate.increment + 1);
			}

		    // Personalized rows hide the label and show the spinner layout; the checkbox is not
		    // touched here.
		    holder.tvRates.setVisibility(rate.isPersonalized ? View.GONE : View.VISIBLE);
		    holder.editLayout.setVisibility(rate.isPersonalized ? View.VISIBLE : View.GONE);

			return view;
		}

		// onCheckedChangeListener
		private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				HolderRateOfPlay holder = (HolderRateOfPlay)buttonView.getTag();
				selectRate(holder.item.key, isChecked, buttonView);
			}
		};
		private AdapterView.OnItemSelectedListener onChangeTimeKeyListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HolderRateOfPlay holder = (HolderRateOfPlay)parent.getTag();
				Spinner spinner = (Spinner)parent;
				TimeControlValue timeControlValue = (TimeControlValue) spinner.getSelectedItem();
				// The blank entry stores -1, and every selection is saved to preferences at once.
				holder.item.time = timeControlValue.value;
				holder.item.putPersonalizedTimeControlToPreferences();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		private AdapterView.OnItemSelectedListener onChangeIncrementKeyListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				HolderRateOfPlay holder = (HolderRateOfPlay)parent.getTag();
				Spinner spinner = (Spinner)parent;
				TimeControlValue timeControlValue = (TimeControlValue) spinner.getSelectedItem();
				holder.item.increment = timeControlValue.value;
				holder.item.putPersonalizedTimeControlToPreferences();
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		private View.OnClickListener onTextClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HolderRateOfPlay holder = (HolderRateOfPlay)view.getTag();
				// Tapping the label toggles the checkbox, so the limit check in selectRate applies
				// to it too.
				holder.cb.toggle();
			}
		};

		/**
		 * Swaps the list used for initial check states and redraws the rows; ratesSelected itself
		 * is left unchanged.
		 */
		public void setRatesSelected(ArrayList<String> listSelected) {
			this.listSelected = listSelected;
			notifyDataSetChanged();
		}

		private boolean isRateSelected(String tcKey) {
	    	return ratesSelected.contains(tcKey);
		}
		private void selectRate(String tcKey, boolean isChecked, CompoundButton buttonView) {
			Boolean bKeyChecked = ratesSelected.contains(tcKey);
			if (isChecked) {
				// If the user checked the item, add it to the selected items
				if (!bKeyChecked) {
					if (ratesSelected.size() >= NB_RATES_LIMIT) {
						// Unchecking here fires onCheckedChanged again with false, and since the
						// key is absent, that second pass removes nothing.
						buttonView.setChecked(false);
						ToastManager.showErrorToast(Globals.getResources().getString(R.string.GAME_RATES_LIMIT, NB_RATES_LIMIT), Toast.LENGTH_LONG);
					} else {
						ratesSelected.add(tcKey);
					}
				}
			} else if (bKeyChecked) {
				// Else, if the item is already in the array, remove it
				ratesSelected.remove(tcKey);
			}
		}

		private class HolderRateOfPlay {
			View view;
			PreferenceTimeControl item;
			TextView tvRates;
			ViewGroup editLayout;
			Spinner spinnerEditTime;
			Spinner spinnerEditIncr;
			CheckBox cb;
		}

	}

	/**
	 * Spinner entry wrapping an int. toString returns "" for negatives, so -1 appears as an empty
	 * choice.
	 */
	private class TimeControlValue {
		int value = -1;

		public TimeControlValue(int nb) {
			value = nb;
		}

		@Override
		public String toString() {
			if (value < 0)
				return "";

			return String.valueOf(value);
		}
	}

}
