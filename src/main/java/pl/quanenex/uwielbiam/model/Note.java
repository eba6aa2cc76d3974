/*
 * Row type for the note table that attaches free note text to a recipe id under an AUTOINCREMENT
 * id. Values pass through the base class's getValue and setValue, and getApiRowUrl returns null.
 */
package pl.quanenex.uwielbiam.model;

import android.content.Context;

import pl.renvivo.android.model.DatabaseTable;
import pl.renvivo.android.model.RowData;

public class Note extends UwielbiamRefreshRow {

    public static RowData id = new RowData("id", "AUTOINCREMENT", true);
    public static RowData recipeId = new RowData("recipe_id");
    public static RowData note = new RowData("note");

    public Note() {
    }

    /**
     * Builds an unsaved note for a recipe and leaves the id unset.
     */
    public Note(String recipeId, String noteVal) {
        setRecipeId(recipeId);
        setNote(noteVal);
    }

    public String getId() {
        return (String) getValue(id);
    }

    public String getRecipeId() {
        return (String) getValue(recipeId);
    }

    public String getNote() {
        return (String) getValue(note);
    }

    public void setRecipeId(String val) {
        setValue(recipeId, val);
    }

    public void setNote(String val) {
        setValue(note, val);
    }

    @Override
    public String getApiRowUrl(Context context, int version) {
        return null;
    }

    @Override
    public RowData[] getColumnList() {
        return new RowData[]{id, recipeId, note};
    }

    @Override
    public DatabaseTable getTable() {
        return NoteTable.getInstance();
    }
}
