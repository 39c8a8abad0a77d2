/*
 * Stores each Asset as one config value of "|"-separated fields, hash code then integer flag, plus
 * md5 only when it is non-empty; getConfigAsset splits that form back, choosing the constructor by
 * field count.
 */
package com.alratia.sxll.uc;

public class ConfigFile4Asset extends ConfigFile
{
	protected Asset getConfigAsset(String blockName, String key)
	{
		String value = getConfigValue(blockName, key);
		if (value == null)
			return null;

		String[] params = value.split("\\|");
		return (params.length == 3) ? new Asset(key, params[0],
				Integer.parseInt(params[1]), params[2]) : new Asset(key,
				params[0], Integer.parseInt(params[1]));
	}

	protected void setConfigAsset(String blockName, String key, Asset asset)
	{
		String value = asset.getHashCode() + "|" + asset.getFlag();
		if(asset.getMd5() != null && asset.getMd5().length() != 0)
			value += "|"+asset.getMd5();
		setConfigValue(blockName, key, value);
	}
}
