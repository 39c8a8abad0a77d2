package com.alratia.sxll.uc;

/**
 * One resource line of a config file: "hash|flag[|md5]" under its relative path.
 */
public class Asset
{
	private String hashCode;
	private int flag;
	private String md5;

	/**
	 * For a line with no md5 part; getMd5() then returns null.
	 */
	public Asset(String key, String hashCode, int flag)
	{
		this(key, hashCode, flag, null);
	}

	/**
	 * key is taken but not kept.
	 */
	public Asset(String key, String hashCode, int flag, String md5)
	{
		this.hashCode = hashCode;
		this.flag = flag;
		this.md5 = md5;
	}

	public String getHashCode()
	{
		return hashCode;
	}

	public int getFlag()
	{
		return flag;
	}

	public String getMd5()
	{
		return md5;
	}
}
