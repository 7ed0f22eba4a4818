/*
 * Loads, copies and merges java.util.Properties, and expands $(name) references inside their
 * values. resolvePropertyReferences rewrites values in place, taking each referenced value from
 * the same properties, then from the environment, then from an empty string.
 */
package com.dorraro.batch.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropUtils
{
    public static Properties fromFile(String filePath) throws FileNotFoundException, IOException
    {
	Properties props = new Properties();
	FileInputStream istream = new FileInputStream(filePath);
	try
	{
	    props.load(istream);
	}
	finally
	{
	    istream.close();
	}
	return props;
    }

    public static void resolvePropertyReferences(Properties props)
    {
	// Maps each key to the names its value still references. Keys without references never enter
	// the map.
	Map<String, Set<String>> refMap = new HashMap<String, Set<String>>();

	Enumeration<?> keyEnum = props.propertyNames();

	while (keyEnum.hasMoreElements())
	{
	    String key = (String) keyEnum.nextElement();
	    Set<String> refSet = findAllVars(props.getProperty(key));

	    if (refSet.isEmpty())
		continue;

	    refMap.put(key, refSet);
	}

	boolean addedValue = !refMap.isEmpty();

	// Each pass substitutes references to keys that are no longer in refMap, because their values
	// are fully resolved, and drops keys left with no references. With a=$(b)/x, b=$(c) and c=1,
	// the first pass sets b to 1 and the second sets a to 1/x. The loop stops after a pass that
	// changes nothing.
	while (addedValue)
	{
	    addedValue = false;

	    Set<String> refedVarsToRemove = new HashSet<String>();

	    for (Map.Entry<String, Set<String>> entry : refMap.entrySet())
	    {
		Set<String> refedKeysToRemove = new HashSet<String>();

		for (String key : entry.getValue())
		{
		    if (!refMap.containsKey(key))
		    {
			String propValue = getPropValue(props, key);
			addedValue = true;
			refedKeysToRemove.add(key);
			String originalValue = props.getProperty(entry.getKey());
			String resolvedValue = StringUtils.replaceAll(originalValue, "$(" + key + ")", propValue);
			props.setProperty(entry.getKey(), resolvedValue);
		    }
		}

		entry.getValue().removeAll(refedKeysToRemove);

		if (entry.getValue().isEmpty())
		    refedVarsToRemove.add(entry.getKey());
	    }

	    // Removal waits until the pass ends because changing refMap while iterating its entries
	    // would fail.
	    for (String key : refedVarsToRemove)
		refMap.remove(key);
	}

	// Every key left refers to itself directly or through a chain, such as a=$(b) with b=$(a), and
	// no pass can resolve it.
	if (!refMap.isEmpty())
	{
	    String msg = "Recursive variables references in properties file";
	    throw new RuntimeException(msg);
	}
    }

    public static Set<String> findAllVars(String original)
    {
	return StringUtils.findAllVars(original, "$(", ")");
    }

    public static Properties copy(Properties props)
    {
	if (null == props)
	    return null;

	Properties copiedProps = new Properties();

	// entrySet holds only the object's own entries, so defaults are not copied. Keys and values
	// are stored as strings.
	for (Map.Entry<Object, Object> entry : props.entrySet())
	{
	    copiedProps.setProperty(entry.getKey().toString(), entry.getValue().toString());
	}
	return copiedProps;
    }

    public static Properties overlay(Properties props1, Properties props2)
    {
	// Returns a new object in which props2 entries override those of props1; neither argument is
	// changed.
	if (null == props1)
	    return copy(props2);

	Properties props = copy(props1);

	if (null != props2)
	{
	    for (Map.Entry<Object, Object> entry : props2.entrySet())
	    {
		props.setProperty(entry.getKey().toString(), entry.getValue().toString());
	    }
	}
	return props;

    }

    private static String getPropValue(Properties props, String key)
    {
	String value = props.getProperty(key);
	if (null == value)
	    value = System.getenv(key);
	if (null == value)
	    value = "";
	return value;
    }

}
