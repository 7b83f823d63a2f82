package com.t4l.debug.logs;

import com.t4l.prefs.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * LogMask - use a mask of longs to mask out the
 * the software should only show certain logs.<p>
 * 
 * Note: the mask is stored with string ranges as key=values to the preferences
 * <p>
 * 
 * Users of this, should use get() to use a default mask.
 * 
 */
public class LogMask
{
	/**
	 * One instance per name: get with the same name always returns the same mask.
	 */
	private static Map<String,LogMask> map = new HashMap<String,LogMask>();
	/**
	 * get - get the default log mask
	 * @return
	 */
	public static LogMask get()
	{
		return get("default");
	}
	public static LogMask get(String name)
	{
		LogMask mask = map.get(name);
		if(mask==null)
		{
			mask = new LogMask(name);
			map.put(name, mask);
		}
		return mask;
	}
	
	/**
	 * Ranges are ordered by min only. Two ranges with the same min compare equal, and a TreeSet
	 * keeps just one of them.
	 */
	static class Range implements Comparable<Range>
	{
		long min;
		long max;
		Range(long min, long max)
		{
			this.min = min;
			this.max = max;
		}
		public Range(String s)
		{
			// Parses the toString form: "Range[ 5, 9]" gives min 5, max 9. The brackets are
			// optional, but the comma is required.
			int openIndex = s.indexOf('[');
			if(openIndex!=-1)
				s = s.substring(openIndex+1); // remove '['
			int closeIndex = s.indexOf(']');
			if(closeIndex!=-1)
				s = s.substring(0, closeIndex); // remove ']'
			int commaIndex = s.indexOf(',');
			min = Long.parseLong(s.substring(0, commaIndex).trim());
			max = Long.parseLong(s.substring(commaIndex+1).trim());
		}
		public boolean contains(long index)
		{
			return min<=index && index<=max;
		}
		public String toString()
		{
			return "Range[ " + min + ", " + max + "]";
		}
		public int compareTo(Range r)
		{
			if(this.min<r.min)
				return -1;
			else if(this.min>r.min)
				return 1;
			else
				return 0;
		}
	}
	protected List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	/**
	 * The ranges are stored in a sorted list
	 */
	protected SortedSet<Range> ranges = new TreeSet<Range>();
	protected String name;
	private LogMask(String name)
	{
		this.name = name;
		int ctr = 0;
		while(true)
		{
			// Keys run LogMask.<name>.0, .1, ... and loading stops at the first missing one.
			String key = "LogMask." + name + "." + ctr;
			String s = PreferenceManager.roaming.getString(key, null);
			if(s==null)
				return;
			Range range = new Range(s);
			ranges.add(range);
			ctr++;
		}
	}
    
	static class MyIterator implements Iterator<Long>
	{
		Range current;
		Long nextValue = null;
		Iterator<Range> rangeIter;
		MyIterator(Iterator<Range> rangeIter)
		{
			this.rangeIter = rangeIter;
			// Sets nextValue to the first range's min, or to null when there are no ranges.
			startNextRange(); // start the cycle
		}
		private void startNextRange()
		{
			current = rangeIter.hasNext() ? rangeIter.next() : null;
			if(current==null)
				nextValue = null;
			else
				nextValue = Long.valueOf(current.min);
		}
		public boolean hasNext()
		{
			return nextValue!=null;
		}
		public Long next()
		{
			Long returnValue = nextValue;
			// At the end of a range it jumps to the next range's min, so values run in ascending
			// order across ranges.
			if(returnValue.longValue()==current.max)
			{
				startNextRange();
			}else
			{
				nextValue = Long.valueOf(nextValue.longValue()+1);
			}
			return returnValue;
		}
		public void remove() {throw new UnsupportedOperationException();}
	}
	/**
	 * getIterator - return an iterator of the mask
	 * @return
	 */
	synchronized public Iterator<Long> getIterator()
	{
		return new MyIterator(ranges.iterator());
	}
	/**
	 * getSize - return the size of the mask
	 * 
	 * @return the number of items in the mask
	 */
	synchronized public int getSize()
	{
		int sum = 0;
		for(Iterator<Range> iter=ranges.iterator(); iter.hasNext();)
		{
			Range range = iter.next();
			// Bounds are inclusive: [5, 9] counts 5.
			sum += range.max - range.min + 1;
		}
		return sum; 
	}
	/**
	 * clear - clear the set
	 * @return IFF there was somehting to clear out
	 */
	synchronized public boolean clear()
	{
		if(ranges.size()==0) {return false;} // don't send unnecessary ChangeEvents
		ranges.clear();
		fireChangeListeners();
		return true;
	}

	/**
	 * add - add an index to this set
	 * @param index
	 */
	synchronized public boolean add(long index)
	{
		for(Iterator<Range> iter=ranges.iterator(); iter.hasNext();)
		{
			Range range = iter.next();
			if(range.contains(index))
				return false;
			// Growing a range downward can make it touch the previous range, so collapse merges
			// the two.
			if(index==range.min-1)
			{
				range.min--;
				collapse();
				fireChangeListeners();
				return true;
			}else
			if(index==range.max+1)
			{
				range.max++;
				// Growing upward needs a merge only when a later range exists.
				if(iter.hasNext())
					collapse();
				fireChangeListeners();
				return true;
			}
		}
		// The index is not adjacent to any range, so it becomes a one-element range.
		ranges.add(new Range(index, index));
		fireChangeListeners();
		return true;
	}
	/**
	 * addChangeListener - add a change listener to
	 * this 
	 * @param l
	 */
	public void addChangeListener(ChangeListener l)
	{
		changeListeners.add(l);
	}
	/**
	 * removeChangeListener - remove a prevously added change listener
	 * @param l
	 */
	public void removeChangeListener(ChangeListener l)
	{
		changeListeners.remove(l);
	}
	/**
	 * toArray - return the set as an array of longs
	 * @return
	 */
	synchronized public long[] toArray()
	{
		// getSize uses the same inclusive bounds as the loop, so the array is filled exactly and
		// in ascending order.
		long[] array = new long[getSize()];
		int ctr=0;
		for(Iterator<Range> iter=ranges.iterator(); iter.hasNext();)
		{
			Range range = iter.next();
			for(long i=range.min;i<=range.max;i++)
				array[ctr++] = i;
		}
		
		return array;
	}
	public String toString()
	{
		return "LogMask[ " + ranges + " ]";
	}
	
	
	protected void fireChangeListeners()
	{
		for(ChangeListener l : changeListeners)
		{
			l.stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * collapse - merge adjacent ranges
	 */
	synchronized private void collapse()
	{
		Iterator<Range> iter = ranges.iterator();
		Range lastRange = null;
		while(iter.hasNext())
		{
			Range range = iter.next();
			// Merges only touching ranges: [1,3] and [4,6] become [1,6].
			if(lastRange!=null && lastRange.max+1==range.min)
			{
				lastRange.max = range.max; // update max
				iter.remove();
			}else
			{
				lastRange = range;
			}
		}
	}

	/**
	 * getRanges - return an nx2 matrix, of the minumum and maximum indicies.
	 * @return the matrix
	 */
	synchronized public long[][] getRanges()
	{
		long[][] matrix = new long[ranges.size()][];
		Iterator<Range> iter = ranges.iterator();
		int ctr = 0;
		while(iter.hasNext())
		{
			Range range = iter.next();
			matrix[ctr++] = new long[]{range.min, range.max};
		}
		return matrix;
	}
	/**
	 * contains - does the set contain this index
	 * 
	 * @param index
	 * @return true IFF the current set contains the index
	 */
	synchronized public boolean contains(long index)
	{
		Iterator<Range> iter=ranges.iterator();
		while(iter.hasNext())
		{
			Range range = iter.next();
			if(range.contains(index))
				return true;
		}
		return false;
	}
	
	/**
	 * save()
	 */
	synchronized public void save()
	{
		// save the ranges to the preferences.
		int ctr = 0;
		for(Iterator<Range> iter=ranges.iterator();iter.hasNext();)
		{
			String key = "LogMask." + name + "." + ctr;
			Range range = iter.next();
			PreferenceManager.roaming.setString(key, range.toString());
			ctr++;
		}
		// Clearing the key after the last range ends the chain the constructor reads, so older
		// entries beyond it are ignored.
		String key = "LogMask." + name + "." + ctr;
		PreferenceManager.roaming.setString(key, null);
	}
}
