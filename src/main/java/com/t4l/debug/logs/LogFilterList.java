package com.t4l.debug.logs;

import com.t4l.util.ObservableList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogFilterList
{
	ObservableList<LogFilter> list = new ObservableList<LogFilter>();
	/**
	 * Filters that already have propertyChangeListener, so it is never added twice. Removed
	 * filters stay in this set and keep the listener.
	 */
	Set<LogFilter> processedFilters = new HashSet<LogFilter>();
	List<ChangeListener> propertyListeners = new ArrayList<ChangeListener>();
	
	/**
	 * create an empty filter list
	 */
	public LogFilterList()
	{
		// Runs on every list change, so newly added filters get the property listener.
		list.addSynchronizedChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					updatePropertyListeners();
				}
			});
		updatePropertyListeners();
	}
	/**
	 * create a filter list from filters
	 * 
	 * @param filters
	 */
	public LogFilterList(LogFilter ... filters)
	{
		// this() registers the list listener first, so the filters set below receive the property
		// listener.
		this();
		list.setAll(filters);
	}
	/**
	 * updatePropertyListeners - make sure every 
	 * filter has listeners to pay attention to
	 */
	protected void updatePropertyListeners()
	{
		for(LogFilter f : getFilters())
		{
			if(processedFilters.add(f))
				f.addPropertyChangeListener(propertyChangeListener);
		}
	}
	/**
	 * add - add a filter to the list
	 * 
	 * @param filter
	 */
	public void add(LogFilter filter)
	{
		list.add(filter);
	}
	/**
	 * addListChangeListener - listen for when 
	 * the list changes.
	 * 
	 * @param l
	 */
	public void addListChangeListener(ChangeListener l)
	{
		list.addSynchronizedChangeListener(l);
	}
	/**
	 * removeListChangeListener - remove a listener
	 * on the list itself.
	 * 
	 * @param l
	 */
	public void removeListChangeListener(ChangeListener l)
	{
		list.removeSynchronizedChangeListener(l);
	}
	/**
	 * addFilterChangeListener - listen for when,
	 * perhaps one of the filters is changed.
	 * 
	 * @param l
	 */
	public void addFilterChangeListener(ChangeListener l)
	{
		propertyListeners.add(l);
	}
	/**
	 * removeFilterChangeListener - remove a listener
	 * that was added prevously.
	 * 
	 * @param l
	 */
	public void removeFilterChangeListener(ChangeListener l)
	{
		propertyListeners.remove(l);
	}
	
	/**
	 * Turns any filter property change into a ChangeEvent for the filter listeners. Field
	 * initializers run before the constructor body, so this is set before updatePropertyListeners
	 * uses it.
	 */
	PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				for(ChangeListener l : propertyListeners)
					l.stateChanged(new ChangeEvent(LogFilterList.this));
			}
		};
	public LogFilter[] getFilters()
	{
		return list.toArray(new LogFilter[list.size()]);
	}
	public void setFilters(LogFilter[] filters)
	{
		list.setAll(filters);
	}
	
}
