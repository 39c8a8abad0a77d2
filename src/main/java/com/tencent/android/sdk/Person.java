/*
 * Holds one user's profile and converts it between a JSON service response and HTML list markup.
 * fromJsonString parses the text, takes its "entry" object and hands it to fromJsonObj, which
 * fills a new Person field by field, each in its own try block so a bad value leaves only that
 * field unset. dumpStr and simpleDumpStr then read the fields back, with dumpStr filling the
 * private row template once for each non-null field.
 */
package com.tencent.android.sdk;

import com.tencent.android.sdk.common.CommonUtil;
import com.tencent.android.sdk.common.Logger;

import org.json.JSONObject;

public class Person {
	private String birthday; //用户的生日
	private String bloodType; //用户的血型
	private String currentLocation; //用户当前的位置
	private String displayName; //用户的识别名称
	private String gender; //用户的性别
	private Boolean hasApp; //用户是否开通应用
	private String id; //用户的唯一标识
	private String nickname; //用户的昵称
	private String thumbnailUrl; //用户的头像
	private Boolean sqq; //用户是否是腾讯超级Q
	private Boolean GameVip; //用户是否是游戏vip
	private Integer yellow; //yellow信息
	/**
	 * These four level and type fields have no getters; only dumpStr reads them.
	 */
	private Integer sqqType; //用户是哪种腾讯超级Q
	private Integer sqqLevel; //用户是腾讯超级Q的等级
	private Integer gamevipLevel; //用户是游戏vip的等级
	private Integer yellowLevel; //用户的黄钻等级

	public Person() {

	}

	public String getBirthday() {
		return birthday;
	}

	public String getBloodType() {
		return bloodType;
	}

	public String getCurrentLocation() {
		return currentLocation;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGender() {
		return gender;
	}

	public Boolean getHasApp() {
		return hasApp;
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public Boolean getSqq() {
		return sqq;
	}

	public Boolean getGameVip() {
		return GameVip;
	}

	public Integer getYellow() {
		return yellow;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setBloodType(String bloodType) {
		this.bloodType = bloodType;
	}

	public void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setHasApp(Boolean hasApp) {
		this.hasApp = hasApp;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		Logger.debug("thumbnailurl:" + thumbnailUrl);
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setSqq(Boolean sqq) {
		this.sqq = sqq;
	}

	public void setGameVip(Boolean GameVip) {
		this.GameVip = GameVip;
	}

	public void setYellow(Integer yellow) {
		this.yellow = yellow;
	}

	/**
	 * The parameter is a primitive int, so an Integer argument is unboxed here and a null one
	 * would throw NullPointerException before the assignment.
	 */
	public void setSqqType(int nsqqType) {
		sqqType = nsqqType;
	}

	public void setSqqLevel(int nSqqLevel) {
		sqqLevel = nSqqLevel;
	}

	public void setGamevipLevel(int nGameVipLevel) {
		gamevipLevel = nGameVipLevel;
	}

	public void setYellowLevel(int nYellowLevel) {
		yellowLevel = nYellowLevel;
	}

	/**
	 * Returns null for null or empty text, for text that is not a JSON object, and when "entry" is
	 * missing or not an object, because getJSONObject throws and the catch leaves person null.
	 */
	public static Person fromJsonString(String json) {
		if ((json == null) || (json.length() == 0)) {
			return null;
		}

		Person person = null;
		try {
			JSONObject jsonobject = new JSONObject(json);
			JSONObject p = jsonobject.getJSONObject("entry");

			person = fromJsonObj(p);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return person;
	}

	/**
	 * The org.json optString call returns "" rather than null for an absent key, so a parsed
	 * Person has empty, non-null strings for id, names, thumbnail, birthday, gender and blood
	 * type.
	 */
	public static Person fromJsonObj(JSONObject p) {
		if (p == null) {
			return null;
		}
		
		Person person = null;
		
		try {
			person = new Person();
			try {
				person.setId(p.optString("id"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				person.setDisplayName(p.optString("displayName"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				person.setNickname(p.optString("nickname"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				person.setThumbnailUrl(p.optString("thumbnailUrl"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				person.setBirthday(p.optString("birthday"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				person.setGender(p.optString("gender"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			try {
				person.setBloodType(p.optString("bloodType"));
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Boolean.valueOf yields true only for "true" in any letter case, so "1" or "yes"
			// gives false rather than leaving the field null.
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("sqq"))) {
					person.setSqq(Boolean.valueOf(p.optString("sqq")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("gamevip"))) {
					person.setGameVip(Boolean.valueOf(p.optString("gamevip")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// Integer.valueOf throws NumberFormatException on text such as "2.5" or "abc"; the
			// catch leaves the field null, and the later fields are still parsed.
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("yellow"))) {
					person.setYellow(Integer.valueOf(p.optString("yellow")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("sqqType"))) {
					person.setSqqType(Integer.valueOf(p.optString("sqqType")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("sqqLevel"))) {
					person.setSqqLevel(Integer.valueOf(p.optString("sqqLevel")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("gamevipLevel"))) {
					person.setGamevipLevel(Integer.valueOf(p.optString("gamevipLevel")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			try {
				if (!CommonUtil.ckIsEmpty(p.optString("yellowLevel"))) {
					person.setYellowLevel(Integer.valueOf(p.optString("yellowLevel")));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// "addresses" is read as text and parsed again, so a nested object yields its
			// "formatted" value. An array such as "[...]" makes the JSONObject constructor throw,
			// and currentLocation stays null.
			try {
				String str = p.optString("addresses");
				if (!CommonUtil.ckIsEmpty(str)) {
					JSONObject pz = new JSONObject(str);
					String first = pz.optString("formatted");
					person.setCurrentLocation(first);
				}
			} catch(Exception e) {
				System.out.println("addresses:"+p.optString("addresses"));
				e.printStackTrace();
			}
			
			// Runs after all fields are parsed so that an empty nickname falls back to
			// displayName; the HTML output shows the nickname next to the photo.
			if ((person.getNickname() == null)
					|| (person.getNickname().length() == 0)) {
				person.setNickname(person.getDisplayName());
			}
			
		} catch (Exception e) {
			// Reached only if something outside the per-field try blocks throws, in which case the
			// whole result becomes null.
			person = null;
			e.printStackTrace();
		}

		return person;
	}

	/**
	 * Placeholders rpkey and rpvalue are replaced with a label and a value by dumpStr to make one
	 * list row.
	 */
	private String getOriginaltableRowTemplat() {
		return "<li><label><span class= \"attrKey\">rpkey</span>" +
				"<span class=\"attrValue\">rpvalue</span>" +
				"</label></li>";
	}
	
	/**
	 * Yields one photo-and-nickname row, or an empty string when thumbnailUrl is null. For a
	 * parsed Person thumbnailUrl is never null, since optString gives "" for a missing key.
	 */
	public String simpleDumpStr() {
		String s = "";
		if (this.thumbnailUrl != null) {
			s = s + "<li><label><img src=\"" + CommonUtil.htmlEncode(thumbnailUrl) + 
				"\" alt=\"正加载...\" height=\"37\"  width=\"37\" class=\"photo\"/>" +
				CommonUtil.htmlEncode(nickname) + "</label></li>";
		}
		return s;
	}

	/**
	 * Starts a self-info list with the photo and nickname, then appends one labelled row for each
	 * non-null field in a fixed order. For a parsed Person, gender is "" rather than null, so its
	 * row is always present. The row for hasApp appears only if setHasApp was called, because
	 * fromJsonObj never sets it.
	 */
	public String dumpStr() {
		String s = "<ul class=\"self-info\"> <li><label>";
		if (this.thumbnailUrl != null) {
			s = s + "<img src=\"" + CommonUtil.htmlEncode(thumbnailUrl) + 
				"\" alt=\"正加载...\" height=\"45\"  width=\"45\" class=\"photo\"/>" +
				CommonUtil.htmlEncode(nickname) + "</label></li></ul>";
		}
		s = s + "<ul>";
		
		if (this.gender != null) {
			// The key is replaced before the value, so a value that happens to contain the text
			// "rpkey" is left unchanged.
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "性别").
				replace("rpvalue", CommonUtil.htmlEncode(this.gender));
		}
		if (this.hasApp != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "开通应用").
				replace("rpvalue", this.hasApp.toString());
		}
		if (this.currentLocation != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "地址").
				replace("rpvalue", CommonUtil.htmlEncode(this.currentLocation));
		}
		if (this.sqq != null) {
			// Boolean fields print as 是 or 否, while the numeric fields print through toString
			// without encoding.
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "开通超Q").
				replace("rpvalue", this.sqq?"是":"否");
		}
		if (this.GameVip != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "游戏vip").
				replace("rpvalue", this.GameVip?"是":"否");
		}
		if (this.yellow != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "空间黄钻等级").
				replace("rpvalue", this.yellow.toString());
		}
		if (this.sqqType != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "超q类别").
				replace("rpvalue", this.sqqType.toString());
		}
		if (this.sqqLevel != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "超q等级").
				replace("rpvalue", this.sqqLevel.toString());
		}
		if (this.gamevipLevel != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "游戏vip等级").
				replace("rpvalue", this.gamevipLevel.toString());
		}
		if (this.yellowLevel != null) {
			s = s + this.getOriginaltableRowTemplat().
				replace("rpkey", "黄钻等级").
				replace("rpvalue", this.yellowLevel.toString());
		}
		
		s = s + "</ul>";
		return s;
	}
}
