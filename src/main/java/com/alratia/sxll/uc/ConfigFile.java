/*
 * Holds INI-style settings in memory as named blocks of string key/value pairs, parsed from a file
 * or stream and written back in the same line form. Parsing begins in the default block, named "",
 * so pairs before any "[name]" header land there, and each header starts a fresh block that the
 * following pairs fill. Blocks sit in a TreeMap sorted by name, each with an unordered HashMap of
 * pairs. Setters create missing blocks on demand, lookups in a missing block give null, and read
 * or write failures are logged through Debug and returned as false.
 */
package com.alratia.sxll.uc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class ConfigFile 
{
	public static final String DEFAULT_BLOCK_NAME = "";
	
	protected Map<String, Map<String, String>> configFile = new TreeMap<String, Map<String, String>>();

	protected boolean read(String filename)
	{
		boolean bSuc = false;
		try
		{
			InputStream is = new FileInputStream(filename);
			// read(InputStream) catches its own errors, so the result comes from its return value
			// rather than from an exception here.
			bSuc = read(is);
			is.close();
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
		}

		return bSuc;
	}

	protected boolean read(InputStream is)
	{
		boolean bSuc = false;
		try
		{
			Map<String, String> curPairMap = new HashMap<String, String>();
			// A second read keeps earlier blocks except the ones it names: the default block and
			// every block whose header appears again are replaced by new, empty maps.
			configFile.put(DEFAULT_BLOCK_NAME, curPairMap);

			StringBuffer strbuf = new StringBuffer();
			for(;;)
			{
				byte b = (byte)is.read();
				// End of stream with a pending line falls through to process it; the next read
				// then finds the buffer empty and stops.
				if(b == -1 && strbuf.length() == 0)
					break;

				// A line is handled when its '\n' arrives, or at the end of the stream for a last line
				// with no trailing newline.
				if(b == '\n' || b == -1)
				{
					String str = strbuf.toString();
					str = str.trim();
					if (!str.equals(""))
					{
						final char token = '=';
						// Only the first '=' splits the line: "url = a=b" gives key "url" and
						// value "a=b".
						int tokenIndex = str.indexOf(token);
						if(tokenIndex == -1)
						{
							// Lines with no '=' that are not bracketed are skipped; "[]" names the
							// default block and starts it over.
							if(str.startsWith("[") && str.endsWith("]"))
							{
								String blockName = str.substring(1, str.length()-1);
								curPairMap = new HashMap<String, String>();
								configFile.put(blockName, curPairMap);
							}
						}
						else
						{
							String key = str.substring(0, tokenIndex).trim();
			                String value = str.substring(tokenIndex+1, str.length()).trim();
			                // A repeated key in the same block keeps the last value.
			                curPairMap.put(key, value);
						}
					}

					strbuf.setLength(0);
				}
				else if (b != '\r')
					strbuf.append((char) b);
			}
			bSuc = true;
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
		}

		return bSuc;
	}

	protected Map<String, String> getConfigBlock(String blockName)
	{
		return configFile.get(blockName);
	}

	protected String getConfigValue(String blockName, String key)
	{
		Map<String, String> block = configFile.get(blockName);
		return block == null ? null : block.get(key);
	}

	protected boolean write(String filename)
	{
		boolean bSuc = false;
		FileWriter fw = null;
		try
		{
			Tools.createFile(filename);
			File file = new File(filename);
		    fw = new FileWriter(file);

		    Set<Entry<String, Map<String, String>>> blocks = this.configFile.entrySet();
		    Iterator<Entry<String, Map<String, String>>> it = blocks.iterator();
		    while(it.hasNext())
		    {
		    	Entry<String, Map<String, String>> block = it.next();
				// The default block is written without a header; blocks are kept sorted by name, so
				// the default block, named "", comes out first and is read back into itself.
				if (!block.getKey().equals(DEFAULT_BLOCK_NAME))
					fw.write("[" + block.getKey() + "]\n");

		    	Set<Entry<String, String>> pairs = block.getValue().entrySet();
			    Iterator<Entry<String, String>> itr = pairs.iterator();
			    while(itr.hasNext())
			    {
			    	Entry<String, String> pair = itr.next();

			        // Read trims around '=', so these lines parse back to the same pairs; pair
			        // order follows the HashMap, not the source file.
			        fw.write(pair.getKey() + " = " + pair.getValue() + "\n");
			    }
		    }

		    fw.flush();
			bSuc = true;
		}
		catch (Exception e)
		{
			Debug.PrintException(e);
		}
		finally
		{
			try
			{
				if (fw != null)
					fw.close();
			}
			catch (Exception e)
			{
				Debug.PrintException(e);
			}
		}

		return bSuc;
	}

	protected void addConfigBlock(String blockName)
	{
		if (!configFile.containsKey(blockName))
		{
			Map<String, String> pairMap = new HashMap<String, String>();
			configFile.put(blockName, pairMap);
		}
	}

	protected void setConfigValue(String blockName, String key, String value)
	{
		addConfigBlock(blockName);
		Map<String, String> block = getConfigBlock(blockName);
		block.put(key, value);
	}

	protected String removeConfigKey(String blockName, String key)
	{
		if (!configFile.containsKey(blockName))
			return null;

		Map<String, String> block = getConfigBlock(blockName);
		return block.remove(key);
	}

	protected Set<String> getKeySet(String blockName)
	{
		if (!configFile.containsKey(blockName))
			return null;

		Map<String, String> block = getConfigBlock(blockName);
		return block.keySet();
	}
	
	protected Set<String> getKeySet()
	{
		return configFile.keySet();
	}

	/**
	 * Each block map is emptied before the outer map, so maps already returned by getConfigBlock
	 * are emptied too.
	 */
	protected void clear()
	{
		Set<Entry<String, Map<String, String>>> blocks = this.configFile.entrySet();
		Iterator<Entry<String, Map<String, String>>> it = blocks.iterator();
		while(it.hasNext())
	    {
			Entry<String, Map<String, String>> blockEntry = it.next();
			Map<String, String> block = blockEntry.getValue();
			block.clear();
	    }

		this.configFile.clear();
	}
}
