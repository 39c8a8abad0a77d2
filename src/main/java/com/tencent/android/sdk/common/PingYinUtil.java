package com.tencent.android.sdk.common;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PingYinUtil {

	/**
	 * The pinyin of a name, without tones; other characters stay as they are.
	 * @param firstLetterOnly keeps only the first letter of each syllable
	 */
	public static String getPingYin(String name, boolean firstLetterOnly) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		StringBuilder sb = new StringBuilder();
		// name must not be null.
		for (char c : name.toCharArray()) {
			String[] pinyins = null;
			try {
				// On an exception pinyins stays null, and the character is kept as it is, like one
				// with no pinyin.
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				Logger.error("on PingYinUtil.getPingYin exception, msg:" + e.getMessage());
			}
			if (pinyins == null || pinyins.length == 0) {
				sb.append(c);
			} else {
				// A character with several readings takes its first; with firstLetterOnly, each
				// Chinese character gives one lower-case letter.
				sb.append(firstLetterOnly ? pinyins[0].substring(0, 1) : pinyins[0]);
			}
		}
		return sb.toString();
	}
}
