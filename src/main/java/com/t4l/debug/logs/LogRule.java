package com.t4l.debug.logs;

import com.t4l.io.MiscIO;
import com.t4l.xml.DomFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LogRule
{
	
	/**
	 * All rules are read from and written to this one file.
	 */
	public static File file = new File(LogReport.logDirectory, "Sorting Rules.rules");
	public static LogRule[] getRules() throws IOException, ParserConfigurationException, SAXException
	{
		// A missing file means there are no rules, not an error.
		if(!file.exists())
			return new LogRule[0];
		
		List<LogRule> rules = new ArrayList<LogRule>();

		String s = MiscIO.readFile(file).toString();
		ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
		try
		{
		Document dom = DomFactory.parse(is);
		Element root = dom.getDocumentElement();
		NodeList nl = root.getChildNodes();
		// Each element child of the root becomes one rule. Text and whitespace nodes are skipped.
		for(int i=0;i<nl.getLength();i++)
		{
			Node n = nl.item(i);
			if(n instanceof Element)
			{
				Element el = (Element)nl.item(i);
				rules.add(new LogRule(el));
			}
		}
		return rules.toArray(new LogRule[rules.size()]);
		}finally
		{
			is.close();
		}
	}
	
	public static void save(LogRule[] allRules) throws IOException, ParserConfigurationException
	{
		if(!file.exists())
			file.createNewFile();

		Document dom2 = DomFactory.newDocument();

		Element rootEle = dom2.createElement("rules");
		dom2.appendChild(rootEle);
		
		for(int i=0;i<allRules.length;i++)
		{
			rootEle.appendChild(allRules[i].createElement(dom2));
		}

		XMLSerializer serializer;

		OutputFormat format = new OutputFormat(dom2);
		format.setIndenting(true);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		serializer = new XMLSerializer(bos, format);
		
		serializer.serialize(dom2);

		// The serialized bytes are decoded as UTF-8 before being written to the file.
		String text = new String(bos.toByteArray(), "UTF-8");
		MiscIO.write(file, text);
	}
	
	LogFilterList logList = new LogFilterList();
	String key;
	String value;
	boolean alwaysReplace = false;

	/**
	 * create a default rule with copies of the given filters added.
	 *
	 */
	public LogRule(LogFilterList list)
	{
		this();
		
		// Each filter is cloned, so editing this rule leaves the source list unchanged.
		for(int i=0;i<list.list.size();i++)
		{
			logList.add(list.list.get(i).cloneFilter());
		}
	}
	/**
	 * create a LogRule from an Element
	 * @param e
	 */
	public LogRule(Element e)
	{
		// Missing attributes read as empty strings, not null.
		key = e.getAttribute("key");
		value = e.getAttribute("value");
		// Boolean.valueOf is true only for "true" in any case. A missing attribute gives false.
		alwaysReplace = Boolean.valueOf(e.getAttribute("replace"));
		NodeList nl = e.getChildNodes();
		for(int i=0;i<nl.getLength();i++)
		{
			Node n = nl.item(i);
			if(n instanceof Element)
			{
				Element el = (Element)nl.item(i);
				LogFilter f = new LogFilter(el);
				logList.list.add(f);
			}
		}
	}
	
	/**
	 * create a default rule.
	 *
	 */
	public LogRule()
	{
		// Default rule: key "Bug", value "xyz", replacing, with one default filter.
		this("Bug", "xyz", true, new LogFilter());
	}

	/**
	 * createElement - create an Element for just this rule
	 * 
	 * @param dom
	 * @return the Element
	 */
	public Element createElement(Document dom)
	{
		Element attributes = dom.createElement("attributes");
		// Appending "" writes a null key or value as the text "null".
		attributes.setAttribute("key", key+"");
		attributes.setAttribute("value", value+"");
		attributes.setAttribute("replace", alwaysReplace+"");
		for(int i=0;i<logList.list.size();i++)
		{
			LogFilter filter = logList.list.get(i);
			attributes.appendChild(filter.createElement(dom));
		}
		return attributes;
	}
	
	/**
	 * create an LogRule of information.
	 * 
	 * @param key
	 * @param value
	 * @param alwaysReplace - whether to replace a current value, or append
	 * the value separated by "; "
	 * @param filters
	 */
	public LogRule(String key, String value, boolean alwaysReplace, LogFilter ... filters)
	{
		if(key==null)
			throw new NullPointerException();
		if(value==null)
			throw new NullPointerException();
		this.key = key;
		this.value = value;
		this.alwaysReplace = alwaysReplace;
		// Replaces the list created by the field initializer.
		logList = new LogFilterList(filters);
	}

	public void setKey(String s)
	{
		this.key = s;
	}
	public void setValue(String s)
	{
		this.value = s;
	}
	public void setReplacing(boolean b)
	{
		this.alwaysReplace = b;
	}
	public String getKey() {return this.key;}
	public String getValue() {return this.value;}
	public LogFilter[] getFilters() {return logList.getFilters();}
	public LogFilterList getLogList() {return logList;}
	public boolean isReplacing() {return alwaysReplace;}
	
	public String toString()
	{
		return "LogRule[ " + key + "=>" + value + "]";
	}
	/**
	 * applyRule - apply the rule to the report
	 * if and only if all filters accept it
	 * 
	 * @param report - the report to be affected
	 * @return true IFF this rule was applied to the report.
	 * @throws IOException
	 */
	public boolean applyRule(LogReport report) throws IOException
	{
		// Every filter must accept the report, so an empty filter list applies the rule to every
		// report.
		for(LogFilter filter : logList.getFilters())
		{
			if(!filter.accept(report))
				return false;
		}

		String existingValue = report.getValue(key);
		if(existingValue==null)
			existingValue="";
		// Appends with "; " only when a value exists and replacing is off: "A" then "B" gives "A;
		// B".
		if(existingValue.length()==0 || alwaysReplace)
		{
			report.setValue(key, value);
		}else
		{
			report.setValue(key, existingValue + "; " + value);
		}
		return true; // rule was applied successfully
	}
	/**
	 * addFilter - add a filter, which has
	 * to accept a report to apply the rule
	 * @param filter
	 */
	public void addFilter(LogFilter filter)
	{
		logList.add(filter);
	}
}
