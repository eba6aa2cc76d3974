/*
 * Lists a recipe's preparation steps from the activity's shared steps list and offers a timer
 * button. Each row shows a Roman-numeral step number and its description, with alternating
 * background colours and extra padding under the last row. The timer button opens the Timer
 * activity in recipe mode for this recipe only when the activity reports a timer as available;
 * otherwise the button is marked selected and the timer texts are tinted.
 */
package pl.quanenex.uwielbiam.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.activity.Timer;
import pl.quanenex.uwielbiam.common.AddOns;
import pl.quanenex.uwielbiam.model.PrepareStep;

public class RecipeSteps extends Fragment {
	RecipeViewer activity;

	ListView lv;
	TextView timer;
	TextView timerLabel;
	/**
	 * Request code for the timer screen; its result comes back to this fragment rather than to the
	 * activity.
	 */
	private static final int TIMER_REQUEST = 543;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View newView = inflater.inflate(R.layout.recipe_steps, container, false);
		this.activity = (RecipeViewer) getActivity();

		initializeView(newView);
		setListView(newView);

		return newView;
	}

	private void setListView(View newView) {
		lv = (ListView) newView.findViewById(R.id.step_list);
		// R.id.step_list is passed as the resource id, but getView inflates step_list_item itself,
		// so rows never come from that id.
		StepAdapter adapter = new StepAdapter(this.activity, R.id.step_list,
				activity.steps);
		lv.setAdapter(adapter);

	}

	private void initializeView(View newView) {

		TextView timerButton = (TextView) newView
				.findViewById(R.id.timer_button_tv);
		timerButton.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));

		this.timerLabel = (TextView) newView.findViewById(R.id.timer_label);
		this.timerLabel.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));

		this.timer = (TextView) newView.findViewById(R.id.timer_time);
		this.timer.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));

		View timerButtonIcon = newView.findViewById(R.id.timer_button);
		// The click listener is attached only when a timer is available; otherwise the icon stays
		// without one.
		if (activity.isTimerAvailable) {	
			timerButtonIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, Timer.class);
					intent.putExtra("mode", Timer.MODE_RECIPE);
					intent.putExtra("id", activity.getRecipe().getId());
					startActivityForResult(intent, TIMER_REQUEST);

				}
			});
		} else {
			timerButtonIcon.setSelected(true);
			this.timer.setTextColor(getResources()
					.getColor(R.color.black_overlay));
			this.timerLabel.setTextColor(getResources().getColor(
					R.color.black_overlay));
		}

	}

	private class StepAdapter extends ArrayAdapter<PrepareStep> {

		LayoutInflater inflater;

		public StepAdapter(Context context, int textViewResourceId,
				List<PrepareStep> objects) {
			super(context, textViewResourceId, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.step_list_item, parent,
						false);
			}
			// Odd positions, which are the second, fourth and later steps, get the tinted
			// background; even ones are reset to transparent, because a recycled row keeps its old
			// colour.
			if (position % 2 == 1)
				convertView.setBackgroundColor(getResources().getColor(
						R.color.odd_number_step_bcg));
			else
				convertView.setBackgroundColor(getResources().getColor(
						R.color.transparent));

			TextView stepNumber = (TextView) convertView
					.findViewById(R.id.step_number);

			stepNumber.setTypeface(AddOns.getTypeFace(activity, AddOns.BOLD));
			stepNumber.setText(getString(R.string.step_number) + " "
					+ AddOns.IntegerToRomanNumeral(position + 1));
			TextView stepDescription = (TextView) convertView
					.findViewById(R.id.step_description);
			stepDescription.setTypeface(AddOns.getTypeFace(activity, AddOns.NORMAL));
			stepDescription.setText(activity.steps.get(position)
					.getDescription());

			// The last row gets 15 extra bottom pixels, and every side is set from the top
			// padding; the else branch resets rows that are recycled.
			if (position == activity.steps.size() - 1) {
				int pad = convertView.getPaddingTop();
				convertView.setPadding(pad, pad, pad, pad + 15);
			} else {
				int pad = convertView.getPaddingTop();
				convertView.setPadding(pad, pad, pad, pad);
			}
			// Setting any listener makes the row clickable, and this one does nothing when tapped.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			return convertView;
		}
	}

}
