package com.t4l.debug.logs;

import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * LogFilter - filter out the logs with given values
 * <br>
 * To use a date-comparator string which is the string representation of
 * whatever the comparator is. It would show in the XML file.
 * <br>
 * <br>
 */
public class LogFilter
{
	/**
	 * These keys are also the XML attribute names used by createElement and by the Element
	 * constructor.
	 */
	public static final String TYPE_KEY = "type";
	public static final String PHRASE_KEY = "phrase";
	public static final String DATE_COMPARATOR_KEY = "date-comparator";

	/**
	 * Holds every setting as a string. createElement writes exactly these entries, so any key
	 * stored here is saved as an attribute.
	 */
	protected Map<String,String> values = new Hashtable<String,String>();
	
	/**
	 * Starts as an empty pattern, which with matches() hits only an empty line.
	 */
	transient private Pattern    pattern    = Pattern.compile("");
	/**
	 * Caches of report indexes already judged. They hold only for the current settings and are
	 * replaced by clearCachedInfo.
	 */
	transient private Set<Long>  approvedLogs = new TreeSet<Long>();
	transient private Set<Long>  rejectedLogs = new TreeSet<Long>();
	/**
	 * Cached log index for the date phrase; null means it is not yet computed.
	 */
	transient private Long dateLogMatch = null;
	transient private List<PropertyChangeListener> listeners = 
		new ArrayList<PropertyChangeListener>();

	/**
	 * create a filter from an Element
	 * 
	 * @param e
	 */
	public LogFilter(Element e)
	{
		this();
		// getAttribute on a DOM Element returns an empty string for a missing attribute, so every
		// key ends up present.
		String[] attrs = new String[]{TYPE_KEY, PHRASE_KEY, DATE_COMPARATOR_KEY};
		for(String attr : attrs)
		{
			String value = e.getAttribute(attr);
			if(value!=null)
				values.put(attr, value);
		}
		try
		{
			// The type is already stored, so this either compiles the phrase or checks it as a
			// date. The phrase is also already stored, so setValue returns false and no event
			// fires.
			setPhrase(values.get(PHRASE_KEY));
		}
		catch(Throwable t)
		{
			// ParseException is checked, so it is wrapped to let the constructor throw only
			// unchecked exceptions.
			if(t instanceof RuntimeException)
				throw (RuntimeException)t;
			RuntimeException wrapper = new RuntimeException();
			wrapper.initCause(t);
			throw wrapper;
		}
	}

	/**
	 * create a filter with default values 
	 */
	public LogFilter()
	{
		values.put(PHRASE_KEY, "");
		values.put(TYPE_KEY  , "");
		values.put(DATE_COMPARATOR_KEY  , "is before");
		// Any setting change drops the caches and recompiles the pattern.
		addPropertyChangeListener(new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent e)
				{
					clearCachedInfo();
				}
			});
	}
	
	/**
	 * createElement - create an Element for just this filter
	 * 
	 * @param dom
	 * @return the Element
	 */
	public Element createElement(Document dom)
	{
		Element attributes = dom.createElement("filter");
		for(String key : values.keySet())
		{
			String value = values.get(key);
			attributes.setAttribute(key, value);
		}
		return attributes;
	}
	
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("LogFilter[ ");
		for(String key : values.keySet())
		{
			// The comparator is listed only for Date filters, since other types ignore it.
			boolean record;
			if(DATE_COMPARATOR_KEY.equals(key))
				record = "Date".equals(getType());
			else
				record = true;
			if(record)
			{
				sb.append(key + "=" + XMLUtils.encodeString(values.get(key)) + " ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	public String getDateComparator()
	{
		return values.get(DATE_COMPARATOR_KEY);
	}
	public boolean setDateComparator(String newDateComparator)
	{
		// we need to throw an exception if the constants are not being used
		if(!("is before".equals(newDateComparator) || 
				"is not before".equals(newDateComparator)))
			throw new IllegalArgumentException("should be LogAppFrame.IS_BEFORE or LogAppFrame.IS_NOT_BEFORE (\"" + newDateComparator + "\")");
			
		return setValue(DATE_COMPARATOR_KEY, newDateComparator);
	}
	/**
	 * firePropertyChangeEvent
	 *
	 * @param property
	 * @param oldValue
	 * @param newValue
	 */
	private void firePropertyChangeEvent(String property, String oldValue, String newValue)
	{
		// listeners is transient, so after deserialization it can be null.
		if(listeners==null)
		{
			return;
		}
		// Copies to an array so a listener may add or remove listeners while events are delivered.
		PropertyChangeListener[] array = listeners.toArray(new PropertyChangeListener[listeners.size()]);
		for(PropertyChangeListener l : array)
		{
			l.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
		}
	}


	/**
	 * addPropertyChangeListener
	 *
	 * @param l
	 */
	public void addPropertyChangeListener(PropertyChangeListener l)
	{
		if(listeners==null)
			listeners = new ArrayList<PropertyChangeListener>();
		if(listeners.contains(l))
			return;
		listeners.add(l);
	}

	/**
	 * removePropertyChangeListener
	 *
	 * @param l
	 */
	public void removePropertyChangeListener(PropertyChangeListener l)
	{
		if(listeners==null)
			return;
		listeners.remove(l);
	}

	/**
	 * searchText - see if the given text hits on this regexp
	 *
	 * @param text
	 * @return true if the text contains a line that matches the regexp
	 */
	private boolean searchText(String text)
	{
		// Matching is per line and whole-line: "a.*" hits "x\nabc" only because "abc" is a whole
		// line.
		String[] lines = text.split("\n");
		for(int i=0;i<lines.length;i++)
		{
			if(pattern.matcher(lines[i]).matches())
				return true;
		}
		return false;
	}

	/**
	 * acceptDate - determine if this log date
	 * gets rejected.<p>
	 *
	 * Return true IFF the date matches the range in the filter.
	 *
	 * @param report
	 *
	 * @return true IFF the log date passes the date-filter.
	 */
	protected boolean acceptDate(LogReport report)
	{
		try
		{
			// Reads the field once so that clearing it elsewhere can't null it between the check
			// and its use.
			Long myDateLogMatch = dateLogMatch; // cache
			if(myDateLogMatch==null)
			{
				// calculate the cache for next time
				myDateLogMatch = DateSearch.getLogIndex(parseDate(getPhrase()), false, null);
				dateLogMatch = myDateLogMatch;
			}
			if("is before".equals(getDateComparator()))
				return report.index < myDateLogMatch.longValue();
			else
				return report.index >= myDateLogMatch.longValue();
		}
		catch(ParseException pe)
		{
			// An unparsable phrase rejects every report instead of throwing.
			return false;
		}
	}
	
	/**
	 * accept - should the given log be allowed to be
	 * shown on the screeen.<p>
	 *
	 * Return true IFF the Log matches the range in the filter.
	 *
	 * @param report
	 *
	 * @return true IFF the Log passed the filter.
	 */
	public boolean accept(LogReport report)
	{
		String type = getType();
		String phrase = getPhrase();
		// Date filters bypass the approved/rejected caches and use dateLogMatch instead.
		if("Date".equals(type))
			return acceptDate(report);
		if(approvedLogs.contains(report.index)) {return true;}
		if(rejectedLogs.contains(report.index)) {return false;}

		Boolean returnValue = null;
		if("Comment".equals(type))
		{
			LogComment[] comments = report.getComments();
			// An empty phrase selects reports with no comments, not every report.
			if(phrase.length()==0)
				return comments.length==0;
			
			returnValue = false;
			for(int i=0;i<comments.length && !returnValue;i++)
			{
				if(searchText(comments[i].getContent()))
					returnValue = true;
			}
		}else if("Comment-Author".equals(type))
		{
			LogComment[] comments = report.getComments();
			if(phrase.length()==0)
				return comments.length==0;
			
			returnValue = false;
			for(int i=0;i<comments.length && !returnValue;i++)
			{
				if(searchText(comments[i].getAuthor()))
					returnValue = true;
			}
		}else if("Body".equals(type))
		{
			if(phrase.length()==0)
				return true; // BODY is huge, so check if the phrase does nothing.
			
			try
			{
				// A failed body read is rethrown unchecked, carrying the report index.
				String body = report.getBody();
				returnValue = searchText(body);
			}catch(IOException e)
			{
				System.err.println("report.index = " + report.index);
				throw new LogReport.ReadException(report.index, e);
			}
		}else
		{
			String value;
			if("Index".equals(type))
				value = report.index + "";
			else if("edt-stack-trace-".equals(type))
			{
				// join all numbered stack trace lines
				value = "";
				int ctr = 0;
				// Reads edt-stack-trace-0, -1, ... until the first missing key, so a gap ends the
				// join.
				while(true)
				{
					String s = report.getValue("edt-stack-trace-" + ctr);
					if(s==null)
						break;
					value += s + "\n";
					ctr++;
				}
			}
			else
				value = report.getValue(type);
			
			if(phrase.length()==0)
			{
				// With an empty phrase the filter selects reports whose value is missing or empty.
				return value==null || value.length()==0;
			}
			
			if(value==null)
				value="";

			// match each line against the pattern; empty lines only match "^$"
			String[] lines = value.split("\n");
			for(int i=0;i<lines.length;i++)
			{
				if(lines[i].length()==0)
				{
					if("^$".equals(phrase))
					{
						returnValue = true;
						break;
					}
				}else if(pattern.matcher(lines[i]).matches())
				{
					returnValue = true;
					break;
				}
			}
		}
		// A null result means no branch set it. It counts as a rejection and is cached as one.
		if(returnValue!=null && returnValue.booleanValue())
		{
			approvedLogs.add(report.index);
		}else
		{
			returnValue = false;
			rejectedLogs.add(report.index);
		}
			
		return returnValue.booleanValue();
	}

	public String getType() {return values.get(TYPE_KEY);}
	public String getPhrase() {return values.get(PHRASE_KEY);}
	/**
	 * setPhrase
	 *
	 * @param newPhrase
	 * @return IFF the setting was done.
	 */
	public boolean setPhrase(String newPhrase) throws ParseException
	{
		// Date phrases are checked but not compiled, so pattern keeps its old value until
		// clearCachedInfo runs.
		if("Date".equals(getType()))
		{
			Date date = parseDate(newPhrase);
			if(date==null)
				throw new IllegalArgumentException("unparsed date \"" + newPhrase + "\"");
		}else
			pattern = Pattern.compile(newPhrase);
		return setValue(PHRASE_KEY, newPhrase);
	}
	
	/**
	 * setValue - set a value, clean up things
	 * 
	 * 
	 * @param key
	 * @param newValue
	 * @return IFF the value changed.
	 */
	protected boolean setValue(String key, String newValue)
	{
		// Nulls are refused because values is a Hashtable, which rejects null, and the equals
		// check below needs a value.
		if(newValue==null)
			throw new NullPointerException();
		String oldValue = values.get(key);
		// An unchanged value fires no event, so the caches survive.
		if(newValue.equals(oldValue))
			return false;
		values.put(key, newValue);
		firePropertyChangeEvent(key, oldValue, newValue);
		return true;
	}
	
	/**
	 * parseDate - parse a date.
	 * 
	 * @param datePhrase
	 * @return the date
	 * @throws ParseException 
	 */
	public static Date parseDate(String datePhrase) throws ParseException
	{
		try
		{
			GregorianCalendar calendar = new GregorianCalendar();
			// Expects month, day and year, for example "3/7/09".
			String[] parts = datePhrase.split(":|/|\\|-");
			if(parts.length!=3)
				throw new ParseException(datePhrase, 0);
			// Two-digit years become 20xx, e.g. "09" gives 2009. Years below 2000 are rejected
			// below.
			if(parts[2].length()==2)
				parts[2] = "20" + parts[2];
			int year = Integer.parseInt(parts[2]);
			int day = Integer.parseInt(parts[1]);
			int month = Integer.parseInt(parts[0])-1; // Calendar months are zero-based
			if(year<2000)
				throw new ParseException(datePhrase, 0);
			// GregorianCalendar is lenient by default, so an out-of-range day rolls over instead
			// of failing: 2/30/2009 gives March 2.
			calendar.set(year, month, day, 0, 0, 0);
			Date date = calendar.getTime();
			return date;
		}catch(RuntimeException e)
		{
			ParseException wrapper = new ParseException(datePhrase, 0);
			wrapper.initCause(e);
			throw wrapper;
		}
	}
	
	private void clearCachedInfo()
	{
		// Every cached verdict is dropped, since any setting can change the results.
		approvedLogs = new TreeSet<Long>();
		rejectedLogs = new TreeSet<Long>();
		dateLogMatch = null;
		if("Date".equals(getType())) // don't allow invalid patterns!
			pattern = null;
		else
			pattern = Pattern.compile(getPhrase());
	}
	/**
	 * setType -
	 *
	 * @param newType
	 * @return true IFF the type changed value
	 */
	public boolean setType(String newType)
	{
		return setValue(TYPE_KEY, newType);
	}
	/**
	 * cloneFilter - copy the filter's values into a new filter
	 */
	public LogFilter cloneFilter()
	{
		// The copy starts with the defaults and its own cache-clearing listener, then takes every
		// value. This filter's listeners are not copied.
		LogFilter f = new LogFilter();
		f.values.putAll(this.values);
		f.clearCachedInfo();
		return f;
	}

}
