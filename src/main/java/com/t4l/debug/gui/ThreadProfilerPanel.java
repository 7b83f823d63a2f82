/*
 * A sampler thread writes counts into the rows map and sampleCount while holding the map's lock. A
 * one-second Swing timer copies them under the same lock into shownRows, which only the table
 * model reads, so the table never shows a half-written sample. A hierarchy listener starts both
 * the sampler and the timer when the panel shows, and stops them when it is no longer displayable.
 * Pause skips samples without stopping the thread.
 */
package com.t4l.debug.gui;

import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * A sampling profiler: at a fixed interval it takes the stack traces of all threads and counts,
 * for every thread and method, in how many samples the method was running ("self", the top of
 * the stack) and in how many it was anywhere on the stack ("total"). The table shows the counts,
 * most frequent first, and is refreshed every second. Sampling runs while the panel is showing
 * and can be paused or reset.
 */
public class ThreadProfilerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a frame holding a new profiler; closing the frame stops the profiler.
	 *
	 * @param sampleInterval the time between two samples, in milliseconds.
	 */
	public static JFrame createFrame(int sampleInterval) {
		JFrame frame = new JFrame(Strings.Get("ThreadProfilerPanel.Title"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.getContentPane().add(new ThreadProfilerPanel(sampleInterval));
		return frame;
	}

	/** The counts of one method in one thread. */
	static class Row {
		final String thread;
		final String method;
		int self, total;

		Row(String thread, String method) {
			this.thread = thread;
			this.method = method;
		}
	}

	private final int sampleInterval;
	/**
	 * Keys join the thread name and method with a newline, so threads that share a name share
	 * rows.
	 */
	private final Map<String, Row> rows = new HashMap<String, Row>();
	private int sampleCount = 0;
	/**
	 * Volatile because the pause button writes it on the EDT and the sampler reads it in its loop.
	 */
	private volatile boolean paused = false;
	private Thread sampler;

	/**
	 * Touched only on the EDT: refreshTable writes it and the table model reads it.
	 */
	private final List<Row> shownRows = new ArrayList<Row>();
	private int shownSampleCount = 0;

	private final AbstractTableModel tableModel = new AbstractTableModel() {
		private static final long serialVersionUID = 1L;
		final String[] columns = new String[] { Strings.Get("ThreadProfilerPanel.Thread"),
				Strings.Get("ThreadProfilerPanel.Method"), Strings.Get("ThreadProfilerPanel.Self"),
				Strings.Get("ThreadProfilerPanel.Total") };

		public int getRowCount() {
			return shownRows.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			Row row = shownRows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return row.thread;
			case 1:
				return row.method;
			case 2:
				return percent(row.self);
			default:
				return percent(row.total);
			}
		}

		private String percent(int count) {
			if (shownSampleCount == 0)
				return "0";
			// The percentage is an integer share of the samples, rounded down; for example, 7 of
			// 20 samples gives "7 (35%)".
			return count + " (" + (count * 100 / shownSampleCount) + "%)";
		}
	};

	private final JLabel summary = new JLabel(" ");
	private final Timer refreshTimer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			refreshTable();
		}
	});

	public ThreadProfilerPanel(int sampleInterval) {
		super(new BorderLayout());
		if (sampleInterval <= 0)
			throw new IllegalArgumentException("sampleInterval = " + sampleInterval);
		this.sampleInterval = sampleInterval;

		JTable table = new JTable(tableModel);
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setPreferredWidth(450);
		table.getColumnModel().getColumn(2).setPreferredWidth(80);
		table.getColumnModel().getColumn(3).setPreferredWidth(80);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(780, 400));
		add(scrollPane, BorderLayout.CENTER);

		final JToggleButton pauseButton = new JToggleButton(Strings.Get("ThreadProfilerPanel.Pause"));
		JButton resetButton = new JButton(Strings.Get("ThreadProfilerPanel.Reset"));
		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		controls.add(pauseButton);
		controls.add(resetButton);
		controls.add(summary);
		add(controls, BorderLayout.SOUTH);

		pauseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				paused = pauseButton.isSelected();
			}
		});
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				synchronized (rows) {
					rows.clear();
					sampleCount = 0;
				}
				// Refreshing at once shows the cleared table without waiting for the timer.
				refreshTable();
			}
		});
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// A panel that is hidden but still displayable keeps sampling; it stops once it is
				// no longer displayable, as when createFrame's frame is closed and disposed.
				if (isShowing())
					start();
				else if (!isDisplayable())
					stop();
			}
		});
	}

	private synchronized void start() {
		// start is synchronized and returns while a sampler exists, so repeated hierarchy events
		// never start two samplers.
		if (sampler != null)
			return;
		sampler = new Thread("ThreadProfilerPanel sampler") {
			@Override
			public void run() {
				// stop() sets sampler to null, so this check ends a sampler that was stopped
				// between sleeps; the interrupt ends one that is sleeping.
				while (sampler == this) {
					if (!paused)
						sample(this);
					try {
						Thread.sleep(sampleInterval);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
		refreshTimer.start();
	}

	private synchronized void stop() {
		if (sampler != null) {
			sampler.interrupt();
			sampler = null;
		}
		refreshTimer.stop();
	}

	/** Takes one sample of every thread except the sampler itself. */
	private void sample(Thread self) {
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		synchronized (rows) {
			sampleCount++;
			for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
				Thread thread = entry.getKey();
				StackTraceElement[] trace = entry.getValue();
				// The sampler's own stack is skipped so the profiler doesn't count itself; threads
				// with empty stacks have nothing to count.
				if (thread == self || trace.length == 0)
					continue;
				String threadName = thread.getName();
				// The key is class plus method name, so overloads of one method count together.
				Set<String> counted = new HashSet<String>();
				for (int i = 0; i < trace.length; i++) {
					String method = trace[i].getClassName() + "." + trace[i].getMethodName();
					Row row = rows.get(threadName + "\n" + method);
					if (row == null) {
						row = new Row(threadName, method);
						rows.put(threadName + "\n" + method, row);
					}
					// Element 0 is the top of the stack, the method that was running.
					if (i == 0)
						row.self++;
					// a recursive method counts once per sample
					if (counted.add(method))
						row.total++;
				}
			}
		}
	}

	/** Copies the counts into the table, most frequent first. Runs on the EDT. */
	private void refreshTable() {
		List<Row> copy = new ArrayList<Row>();
		int count;
		synchronized (rows) {
			for (Row r : rows.values()) {
				Row c = new Row(r.thread, r.method);
				c.self = r.self;
				c.total = r.total;
				copy.add(c);
			}
			count = sampleCount;
		}
		// Sorting happens outside the lock, so the sampler is held up only for the copy. Rows are
		// ordered by self, then total, both descending, then by thread and method name.
		Collections.sort(copy, new Comparator<Row>() {
			public int compare(Row a, Row b) {
				if (a.self != b.self)
					return b.self - a.self;
				if (a.total != b.total)
					return b.total - a.total;
				int k = a.thread.compareTo(b.thread);
				return k != 0 ? k : a.method.compareTo(b.method);
			}
		});
		shownRows.clear();
		shownRows.addAll(copy);
		shownSampleCount = count;
		// The whole table is reported changed, since rows may have been added, removed or
		// reordered.
		tableModel.fireTableDataChanged();
		summary.setText(Strings.Get("ThreadProfilerPanel.Summary", Integer.valueOf(count), Integer.valueOf(sampleInterval)));
	}
}
