/*
 * Shows an editable note for the recipe open in the host RecipeViewer. On creation it loads the
 * note row for that recipe id or makes a new unsaved one with empty text. The add button saves
 * changed text, updates the host's note icon, hides the keyboard and goes back.
 */
package pl.quanenex.uwielbiam.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import pl.quanenex.uwielbiam.R;
import pl.quanenex.uwielbiam.activity.RecipeViewer;
import pl.quanenex.uwielbiam.model.Note;
import pl.quanenex.uwielbiam.model.NoteTable;

public class NoteView extends Fragment {
	RecipeViewer activity;
	
	/**
	 * Row shown in the editor; the click handler compares the edited text against it to decide
	 * whether anything changed.
	 */
	private Note note;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (RecipeViewer)getActivity();
		final View newView = inflater.inflate(R.layout.note_view, container, false);
		newView.setClickable(true);
		
		NoteTable notes = NoteTable.getInstance();
		// The host must be a RecipeViewer with a recipe loaded, since the cast and getRecipe run
		// before any view is shown.
		note =(Note)notes.findOne("recipe_id = ?", new String[]{activity.getRecipe().getId()}, null);
		if (note == null) {
			note =(Note)notes.doMakeRow();
			note.setRecipeId(activity.getRecipe().getId());
			note.setNote("");
		}
		
		final EditText eText = (EditText)newView.findViewById(R.id.note_text);
		eText.setText(note.getNote());
		
		View addButton = newView.findViewById(R.id.add_note_button);
		addButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unchanged text skips the database entirely. Changed text is saved first; if
					// it is now empty, the row is deleted and the icon cleared. So clearing an
					// existing note removes its row, and opening and leaving a new note empty
					// writes nothing.
					if (!eText.getText().toString().equals(note.getNote())) {
						note.setNote(eText.getText().toString());
						note.save();
						if (!note.getNote().equals("")) {
							activity.findViewById(R.id.icon_note).setSelected(true);
						} else {
							activity.findViewById(R.id.icon_note).setSelected(false);
							note.delete();
						}
					}
					// The keyboard is hidden before going back so it does not stay open over the
					// previous screen.
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(eText.getWindowToken(), 0);
					activity.onBackPressed();
				}
			}				
		);
		return newView;
	}

}
