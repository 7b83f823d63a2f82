/*
 * Provides a window for combining several source files into one output file. The left list holds
 * one SourcePanel per source, labelled by position, and selecting a row shows that panel's editor
 * on the right; Add, Remove and Create change the list or start the export. Each SourcePanel keeps
 * its chosen file and start time as client properties on itself, and its transform as a client
 * property on its MatrixPanel, all kept current by listeners as the user edits. Create reads these
 * properties from every panel in list order, hands them to MovMerge and writes the result to a
 * file picked in a save dialog.
 */
package com.t4l.qt.io.swing;

import com.t4l.qt.io.MovMerge;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.QDialog;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MovMergeFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	/**
	 * Builds and shows the frame on the event dispatch thread; closing the window ends the
	 * program.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				MovMergeFrame mmf = new MovMergeFrame();
				mmf.pack();
				mmf.setLocationRelativeTo(null);
				mmf.setVisible(true);
				mmf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			}
		});
	}

	/**
	 * Client property keys prefixed with the class name: TRANSFORM_KEY holds an AffineTransform on
	 * a MatrixPanel, while FILE_KEY holds a File and TIME_KEY a Double on a SourcePanel.
	 */
	public static final String TRANSFORM_KEY = MovMergeFrame.class.getName()+".transform";
	public static final String FILE_KEY = MovMergeFrame.class.getName()+".file";
	public static final String TIME_KEY = MovMergeFrame.class.getName()+".time";

	/**
	 * Edits an affine transform as a 2x3 grid laid out like the first two matrix rows: row 0 is
	 * scaleX, shearX, translateX and row 1 is shearY, scaleY, translateY, so the identity shows as
	 * 1.0 0.0 0.0 over 0.0 1.0 0.0.
	 */
	class MatrixPanel extends JPanel
	{
		JTextField fields[][] = new JTextField[2][3];

		public MatrixPanel()
		{
			DocumentListener docListener = new DocumentListener()
			{
				// Runs on every edit to any cell and re-parses all six cells; a cell that does not
				// parse turns red, and the stored transform is replaced only when all six parse,
				// so half-typed text such as "-" leaves the last valid transform in place.
				public void changedUpdate(DocumentEvent e)
				{
					boolean failed = false;
					double[][] values = new double[fields.length][fields[0].length];
					for(int y=0;y<fields.length;y++)
						for(int x=0;x<fields[y].length;x++)
							try
							{
								values[y][x] = Double.parseDouble(fields[y][x].getText());
								fields[y][x].setForeground(Color.black);
							}
							catch (Exception ex)
							{
								fields[y][x].setForeground(Color.red);
								failed = true;
							}
					if(!failed)
					{
						AffineTransform pt = new AffineTransform();
						// setTransform takes m00, m10, m01, m11, m02, m12, which is column by
						// column, hence the alternation between rows 0 and 1.
						pt.setTransform(
								values[0][0], values[1][0],
								values[0][1], values[1][1],
								values[0][2], values[1][2]);
						putClientProperty(TRANSFORM_KEY, pt);
					}
				}

				public void insertUpdate(DocumentEvent e)
				{
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e)
				{
					changedUpdate(e);
				}
			};

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(1, 1, 1, 1);
			for(int y=0;y<fields.length;y++)
				for(int x=0;x<fields[y].length;x++)
				{
					fields[y][x] = new JTextField(4);
					fields[y][x].getDocument().addDocumentListener(docListener);
					c.gridy = y;
					c.gridx = x;
					add(fields[y][x], c);
				}
			// Seeds the identity so updateControls has a transform to read; while it fills the
			// cells one at a time, the listener still sees the later cells empty, so nothing is
			// stored until the last cell is set.
			putClientProperty(TRANSFORM_KEY, new AffineTransform());
			updateControls();
		}

		private void updateControls()
		{
			AffineTransform t = (AffineTransform) getClientProperty(TRANSFORM_KEY);
			double[][] v = new double[fields.length][fields[0].length];
			v[0][0] = t.getScaleX();
			v[0][1] = t.getShearX();
			v[0][2] = t.getTranslateX();
			v[1][1] = t.getScaleY();
			v[1][0] = t.getShearY();
			v[1][2] = t.getTranslateY();
			for(int y=0;y<v.length;y++)
				for(int x=0;x<v[y].length;x++)
					fields[y][x].setText(""+v[y][x]);
		}

	}

	class SourcePanel extends JPanel
	{
		JLabel sourceLabel = new JLabel();
		JButton browseButton = new JButton("Browse...");
		JTextField timeField = new JTextField("0.0", 8);
		MatrixPanel matrixPanel = new MatrixPanel();

		public SourcePanel()
		{
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.insets = new Insets(3, 3, 3, 3);
			c.anchor = GridBagConstraints.EAST;

			add(new JLabel("Source:"), c);
			c.gridy++;
			add(new JLabel("Start Time:"), c);
			c.gridy++;
			add(new JLabel("Transform:"), c);

			c.gridx++;
			c.gridy = 0;
			c.anchor = GridBagConstraints.WEST;

			add(sourceLabel, c);
			c.gridy++;
			add(timeField, c);
			c.gridy++;
			add(matrixPanel, c);

			c.gridx++;
			c.gridy = 0;

			add(browseButton, c);

			// Seeded to match the field's initial "0.0", because the listener only runs on later
			// edits.
			putClientProperty(TIME_KEY, 0.0);
			timeField.getDocument().addDocumentListener(new DocumentListener()
			{
				// Invalid text turns the field red and keeps the previous value, so TIME_KEY
				// always holds the last number that parsed.
				public void changedUpdate(DocumentEvent e)
				{
					try
					{
						double value = Double.parseDouble(timeField.getText());
						timeField.setForeground(Color.black);
						putClientProperty(TIME_KEY, value);
					}
					catch (RuntimeException ex)
					{
						timeField.setForeground(Color.red);
					}
				}

				public void insertUpdate(DocumentEvent e)
				{
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e)
				{
					changedUpdate(e);
				}
			});
			browseButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					doBrowse();
				}
			});

			updateControls();
		}

		/**
		 * Cancelling leaves getFile() null and keeps any earlier file; otherwise the directory and
		 * name are joined into the chosen path and the label is refreshed.
		 */
		private void doBrowse()
		{
			FileDialog fd = new FileDialog(MovMergeFrame.this);
			fd.pack();
			fd.setLocationRelativeTo(null);
			fd.setVisible(true);

			if(fd.getFile() == null)
				return;

			File sourceFile = new File(fd.getDirectory()+fd.getFile());
			putClientProperty(FILE_KEY, sourceFile);
			updateControls();
		}

		/**
		 * Shows only the file's name, or "(none)" before any file has been chosen.
		 */
		private void updateControls()
		{
			File sourceFile = (File) getClientProperty(FILE_KEY);
			if(sourceFile == null)
				sourceLabel.setText("(none)");
			else
				sourceLabel.setText(sourceFile.getName());
		}

	}

	/**
	 * Source panels in list order; the JList reads them through the mirrored list model, while
	 * doCreate iterates this list directly.
	 */
	ObservableList<SourcePanel> panels = new ObservableList<SourcePanel>();

	JList list = new JList(panels.getListModelEDTMirror());
	JPanel leftPane = new JPanel();
	JPanel rightPane = new JPanel();

	JButton addButton = new JButton("Add");
	JButton removeButton = new JButton("Remove");
	JButton createButton = new JButton("Create...");

	public MovMergeFrame()
	{
		setPreferredSize(new Dimension(600, 400));
		leftPane.setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = GridBagConstraints.REMAINDER;
		leftPane.add(new JScrollPane(list), c);
		c.insets = new Insets(3,3,3,3);
		c.gridy ++;
		c.gridx = 0;
		c.gridwidth = 1;

		c.fill = GridBagConstraints.NONE;
		c.weighty = 0;

		leftPane.add(addButton, c);
		c.gridx++;
		leftPane.add(removeButton, c);
		c.gridx++;
		leftPane.add(createButton, c);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPane, rightPane);
		getContentPane().add(splitPane);

		// Starts with one source but no selection, so the right pane begins empty.
		panels.add(new SourcePanel());

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				updateControls();
			}
		});
		// Refreshes the buttons and the right pane whenever rows are added or removed, not only
		// when the selection changes.
		list.getModel().addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent e)
			{
				updateControls();
			}

			public void intervalAdded(ListDataEvent e)
			{
				updateControls();
			}

			public void intervalRemoved(ListDataEvent e)
			{
				updateControls();
			}
		});
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if(e.getSource() == addButton)
					panels.add(new SourcePanel());
				else
				if(e.getSource() == removeButton)
				{
					// Remove is only enabled while a row is selected, so i is a valid index here.
					int i = list.getSelectedIndex();
					panels.remove(i);
				}
				else
				if(e.getSource() == createButton)
				{
					doCreate();
				}
			}
		};
		addButton.addActionListener(actionListener);
		removeButton.addActionListener(actionListener);
		createButton.addActionListener(actionListener);

		list.setCellRenderer(new LabelCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(
				JList list, 
				Object value,
				int index,
				boolean isSelected,
				boolean cellHasFocus)
			{
				// Ignores the panel and labels each row by position, so after removing Source 2 of
				// three, the former Source 3 shows as Source 2.
				return super.getListCellRendererComponent(
					list, "Source "+(index+1), index, isSelected, cellHasFocus);
			}
		});

		updateControls();
	}

	private void doCreate()
	{
		FileDialog fd = new FileDialog(this);
		fd.setMode(FileDialog.SAVE);
		fd.pack();
		fd.setLocationRelativeTo(this);
		fd.setVisible(true);
		if(fd.getFile() == null)
			return;
		File dest = new File(fd.getDirectory()+fd.getFile());

		// Each panel contributes its last browsed file, its MatrixPanel's transform and its start
		// time, in list order.
		MovMerge merge = new MovMerge();
		for(int a=0;a<panels.size();a++)
		{
			SourcePanel p = panels.get(a);
			merge.add((File)p.getClientProperty(FILE_KEY),
				(AffineTransform)p.matrixPanel.getClientProperty(TRANSFORM_KEY),
				(Double)p.getClientProperty(TIME_KEY));
		}
		// A write failure is only printed; the completion dialog appears only when write returns
		// normally.
		try
		{
			merge.write(dest);
			QDialog.showDialog(this, "Finished", QDialog.INFORMATION_MESSAGE, "Export is complete.",
				"Have fun!",
				null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT );
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the controls in step with the list: Remove needs a selection, Create needs at least
	 * one source, and the right pane shows only the selected SourcePanel. removeAll drops the
	 * previously shown panel first, revalidate lays out the new one, and the repaint is queued to
	 * run afterwards.
	 */
	private void updateControls()
	{
		int i = list.getSelectedIndex();

		removeButton.setEnabled(i != -1);
		createButton.setEnabled(list.getModel().getSize() > 0);

		rightPane.removeAll();
		if(i != -1)
			rightPane.add((SourcePanel)list.getModel().getElementAt(i));

		rightPane.revalidate();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				rightPane.repaint();
			}
		});
	}

}
