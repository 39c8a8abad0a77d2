/*
 * Holds one page of a friend list: the total count, the page size and the parsed Person entries.
 * fromJsonString fills it from a JSON reply, and dumpStr renders the entries as an HTML list by
 * joining each Person's simpleDumpStr output.
 */
package com.tencent.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendList {

	private Integer totalResults = null;
	private Integer itemsPerPage = null;
	private List<Person> friendList = new ArrayList<Person>();

	public List<Person> getFriendList() {
		return friendList;
	}

	public Integer getItemsPerPage() {
		return itemsPerPage;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setFriendList(List<Person> friendList) {
		this.friendList = friendList;
	}

	public void setItemsPerPage(Integer itemsPerPage) {
		this.itemsPerPage = itemsPerPage;
	}

	public void setTotalResults(Integer totalResults) {
		this.totalResults = totalResults;
	}

	public void put(Person pi) {
		// Null entries are dropped here, so a failed Person parse leaves no gap in the list.
		if(pi == null) return;
		friendList.add(pi);
	}

	public String dumpStr() {

		String result = "<ul class=\"qq-group-detail\">";
		Iterator<Person> iter = friendList.iterator();
		while (iter.hasNext()) {
			Person temMemer = iter.next();
			result += temMemer.simpleDumpStr();
		}

		result += "</ul>";
		return result;
	}

	/**
	 * 从json 字符串得到包含的完整信息
	 * @param jsonStr json 字符串
	 * @return FriendList，解析失败时为null
	 */
	public static FriendList fromJsonString(String jsonStr)
	{
		FriendList lst;
		/**
		 * 判断jsonStr是否携带数据
		 */
		if (jsonStr == null || jsonStr.length() == 0)
		{
			return null;
		}
		
		try {

			lst = new FriendList();
			JSONObject jobj = new JSONObject(jsonStr);
			int totalResults1 = jobj.getInt("totalResults");
			lst.setTotalResults(totalResults1);
			// With zero results it returns at once, so itemsPerPage stays null, the list stays
			// empty and no "entry" array is needed.
			if (totalResults1 == 0) return lst;
			lst.setItemsPerPage(jobj.getInt("itemsPerPage"));
			
			JSONArray entry = jobj.getJSONArray("entry");
			if (entry == null)
			{
				return null;
			}
			
			for (int i = 0; i < entry.length(); i++) {
				// getJSONObject throws on an element that is not an object, so the whole parse
				// fails and returns null instead of skipping that element.
				JSONObject user = entry.getJSONObject(i);

				if (user != null) {
					Person pi = Person.fromJsonObj(user);
					lst.put(pi);
				}
			}
		} catch (Exception e) {
			// Malformed JSON or a missing "totalResults", "itemsPerPage" or "entry" key lands here
			// and gives null, never a partial list.
			e.printStackTrace();
			return null;
		}
		return lst;
	}


}
