/*
 * Holds a named list of item strings and turns it into JSON of the form {"version": ..., "data":
 * {"name": ..., "items": [...]}}. The one-argument constructor starts with an empty vector, so add
 * can be called at once; add on a list built with a null vector would throw.
 */
package pl.quanenex.uwielbiam.common;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListonicList {

	private String version = "1.0";
	private String name;
	private Vector<String> items;
	
	public ListonicList(String _name) {
		this.name = _name;
		this.items = new Vector<String>();
	}
	
	public ListonicList(String _name, Vector<String> _items) {
		this.name = _name;
		this.items = _items;
	}
	
	public void add(String _itemname) {
		this.items.add(_itemname);
	}
	
	/**
	 * Returns null instead of a string when any JSON step throws, because the exception is caught
	 * and dropped before s is assigned.
	 */
	public String serializeToString() {
		String s = null;
		
		try {
			JSONObject JSONWrapper = new JSONObject();
			JSONObject JSONDataObject = new JSONObject();
			JSONArray JSONitems = new JSONArray();
			
			JSONWrapper.put("version", this.version);
			JSONDataObject.put("name", this.name);
			// A null items vector still yields "items": [] instead of leaving the key out.
			if (this.items != null) {
				for (int i = 0; i < this.items.size(); i++) {
					JSONitems.put(this.items.get(i));
				}
			}
			JSONDataObject.put("items",JSONitems);
			
			JSONWrapper.put("data", JSONDataObject);
			s = JSONWrapper.toString();
		} catch (Exception e) {}
		
		return s;
	}

}
