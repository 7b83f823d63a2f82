/*
 * Shows one LogFilterPanel per filter of a LogFilterList, stacked vertically, and keeps that stack
 * in step with the list. A change listener on the list rebuilds the ordered panel list. It reuses
 * each filter's panel from filterMap and creates one only for a filter not seen before. The
 * re-layout itself is deferred to the event thread through refreshUI. The add and remove buttons
 * in each row never edit panels directly: they build a new filter array and pass it to setFilters,
 * and the change event that follows drives the rebuild.
 */
package com.t4l.debug.logs.ui;

import com.t4l.debug.logs.LogFilter;
import com.t4l.debug.logs.LogFilterList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LogFilterListPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	LogFilterList list;
	/**
	 * Panel cache keyed by filter; entries stay after a filter leaves the list, so a filter that
	 * comes back gets its old panel again.
	 */
	Map<LogFilter, LogFilterPanel> filterMap = new Hashtable<LogFilter, LogFilterPanel>();
	List<LogFilterPanel> panels = new ArrayList<LogFilterPanel>();
	public LogFilterListPanel(LogFilterList list) {
		this.list = list;
		ChangeListener l = new ChangeListener() {

			// Filters that already have a panel and button listeners; add returns false for a
			// known filter, so listeners are attached only once per filter.
			Set<LogFilter> processedFilters = new HashSet<LogFilter>();

			@Override
			public void stateChanged(ChangeEvent e) {
				LogFilter[] allFilters = LogFilterListPanel.this.list.getFilters();
				LogFilterListPanel.this.panels.clear();
				for (LogFilter filter : allFilters) {
					if (this.processedFilters.add(filter)) {
						LogFilterPanel panel = new LogFilterPanel(filter);
						LogFilterListPanel.this.filterMap.put(filter, panel);
						panel.getAddButton().addActionListener(new AddAction(filter));
						panel.getRemoveButton().addActionListener(new RemoveAction(filter));
						panel.getAddButton().setVisible(true);
						panel.getRemoveButton().setVisible(true);
					}
					LogFilterPanel panel = LogFilterListPanel.this.filterMap.get(filter);
					// With a single filter its remove button is disabled, so this panel can never
					// empty the list.
					panel.getRemoveButton().setEnabled(allFilters.length > 1);
					LogFilterListPanel.this.panels.add(panel);
				}
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						refreshUI();
					}
				});
			}

		};
		this.list.addListChangeListener(l);
		// Called once by hand, with a null event, to build the initial rows, because the listener
		// only fires on later changes.
		l.stateChanged(null);
	}
	protected void refreshUI() {
		// Rebuilds from scratch, placing panels in column 0 with rising gridy so the row order
		// follows the list order.
		this.removeAll();
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(10, 0, 3, 0);
		for (JComponent jc : this.panels) {
			add(jc, c);
			c.gridy++;
		}
		revalidate();
		repaint();
	}

	protected class AddAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		LogFilter filter;
		public AddAction(LogFilter filter) {
			this.filter = filter;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			LogFilter[] allFilters = LogFilterListPanel.this.list.getFilters();
			// One slot larger: the new filter goes directly after the one whose button was
			// pressed, matched by identity, so pressing add on A in [A,B] gives [A,new,B].
			LogFilter[] newFilters = new LogFilter[allFilters.length + 1];
			int i = 0;
			for (LogFilter f : allFilters) {
				newFilters[i++] = f;
				if (f == this.filter) {
					newFilters[i++] = new LogFilter();
				}
			}
			// If the pressed filter is no longer in the list, i stops one short of the array
			// length and the list is left unchanged.
			if (i == newFilters.length) {
				LogFilterListPanel.this.list.setFilters(newFilters);
			}
		}
	}

	protected class RemoveAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
        LogFilter filter;
        public RemoveAction(LogFilter filter) {
                this.filter = filter;
        }

		@Override
		public void actionPerformed(ActionEvent e) {
			LogFilter[] allFilters = LogFilterListPanel.this.list.getFilters();
			// Copies every filter except this one, compared by identity, so removing B from
			// [A,B,C] gives [A,C].
			LogFilter[] newFilters = new LogFilter[allFilters.length - 1];
			int i = 0;
			for (LogFilter f : allFilters) {
				if (this.filter != f) {
					newFilters[i++] = f;
				}
}
			// The new array is applied only when exactly one entry was dropped; otherwise the list
			// stays as it was.
			if (i == newFilters.length) {
				LogFilterListPanel.this.list.setFilters(newFilters);
			}
		}
	}

}
