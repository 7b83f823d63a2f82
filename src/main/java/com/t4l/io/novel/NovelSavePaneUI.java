/*
 * Builds the save pane's components and drives the choice of where to save. Selecting a place in
 * the sidebar opens it, retrying after a sign-in if it is refused. show() points the folder list
 * at a live list that a background thread fills, and clicks in the list either enter folders or
 * copy a name into the name field. save() or browse() ends the pane through pane.finish. prepare
 * must run before the pane is shown, because it sets the preference key and the title that open,
 * save and browse use, and it picks the starting place.
 */
package com.t4l.io.novel;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.location.sidebar.SidebarLocation;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.PanelUI;

/**
 * The look of a {@link T4LSaveLocationPane}: a sidebar of places ({@link NovelSidebar}), a row to
 * go up a folder, the folder's contents, the name to save as, a button to use the system's file
 * dialog instead, and Save and Cancel.
 */
public class NovelSavePaneUI extends PanelUI {
	/**
	 * Receives the outcome through finish, where null means the user cancelled.
	 */
	protected final T4LSaveLocationPane pane;
	private final NovelSidebar sidebar = new NovelSidebar();
	private final JList<IOLocation> list = new JList<IOLocation>();
	private final JLabel locationLabel = new JLabel();
	private final JTextField nameField = new JTextField(24);
	private final JButton upButton = new JButton(Strings.Get("NovelSavePaneUI.up"));
	private final JButton browseButton = new JButton(Strings.Get("WebBlenderProjectMenu.browse"));
	private final JButton saveButton = new JButton(Strings.Get("NovelSavePaneUI.save"));
	private final JButton cancelButton = new JButton(Strings.Get("Cancel"));
	private final JPanel navigationRow = new JPanel(new BorderLayout(5, 5));
	private final JPanel south = new JPanel(new BorderLayout());
	/**
	 * The folder being shown. It is null until a place or the default folder is shown, and save
	 * does nothing while it is null. The up button reads its parent and is disabled when there is
	 * none.
	 */
	private IOLocation current;
	/**
	 * Set by prepare. A null prefKey means the place is neither restored nor remembered.
	 */
	private String prefKey, title;

	public NovelSavePaneUI(T4LSaveLocationPane savePane) {
		pane = savePane;
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// Shows only the location's name, not its toString.
				return super.getListCellRendererComponent(l, ((IOLocation) value).getName(), index, isSelected, cellHasFocus);
			}
		});
		sidebar.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipping adjusting events opens a place once per selection change. A null value
				// comes when refresh replaces the sidebar's model and so clears its selection.
				if (!e.getValueIsAdjusting() && sidebar.getSelectedValue() != null)
					open(sidebar.getSelectedValue());
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				IOLocation loc = list.getSelectedValue();
				if (loc == null)
					return;
				// A child of a K12ShareProjectLocation listing counts as a project: it is treated
				// as something to save over, not a folder to enter, even if it reports being a
				// directory.
				boolean project = loc instanceof K12ShareProjectLocation && loc.getParent() != null;
				// A double click on a folder enters it, and any click on a file or project copies
				// its name so that Save then offers to replace it. A single click on a folder does
				// nothing.
				if (e.getClickCount() == 2 && loc.isDirectory() && !project)
					show(loc);
				else if (!loc.isDirectory() || project)
					nameField.setText(loc.getName());
			}
		});
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Enter in the name field reaches the last branch, so it saves just as the Save
				// button does.
				if (e.getSource() == upButton)
					show(current.getParent());
				else if (e.getSource() == browseButton)
					browse();
				else if (e.getSource() == cancelButton)
					pane.finish(null);
				else
					save();
			}
		};
		upButton.addActionListener(actionListener);
		browseButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		nameField.addActionListener(actionListener);
	}

	/**
	 * Puts the sidebar at the west, the navigation row and list in the center, and the name row
	 * and buttons at the south. The south panel's center is left free for the accessory that
	 * showDialog adds.
	 */
	public void installUI(JComponent c) {
		c.setLayout(new BorderLayout(5, 5));
		navigationRow.add(upButton, BorderLayout.WEST);
		navigationRow.add(locationLabel, BorderLayout.CENTER);
		JPanel center = new JPanel(new BorderLayout(5, 5));
		center.add(navigationRow, BorderLayout.NORTH);
		center.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel nameRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		nameRow.add(new JLabel(Strings.Get("NovelSavePaneUI.name")));
		nameRow.add(nameField);
		nameRow.add(browseButton);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelButton);
		buttons.add(saveButton);
		south.add(nameRow, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);
		c.add(new JScrollPane(sidebar), BorderLayout.WEST);
		c.add(center, BorderLayout.CENTER);
		c.add(south, BorderLayout.SOUTH);
	}

	public void uninstallUI(JComponent c) {
		c.removeAll();
	}

	public NovelSidebar getSidebar() {
		return sidebar;
	}

	public void setBrowseButtonVisible(boolean b) {
		browseButton.setVisible(b);
	}

	public void setNavigationRowVisible(boolean b) {
		navigationRow.setVisible(b);
	}

	/**
	 * Readies the pane to be shown: the name to save as, the place last used (remembered in the
	 * roaming preferences under <code>prefKey</code>) and the pane's "defaultDirectory" (a File
	 * client property) if it has one.
	 */
	public void prepare(String prefKey, String title) {
		this.prefKey = prefKey;
		this.title = title;
		nameField.setText(pane.getSaveName());
		// With no preference store or no key there is nothing to restore.
		String last = prefKey == null || PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(prefKey, null);
		ListModel<SidebarLocation> places = sidebar.getModel();
		for (int i = 0; i < places.getSize(); i++) {
			// Places are matched by nickname, and if two nicknames are equal the last match stays
			// selected. Selecting a place opens it at once through the sidebar listener.
			if (places.getElementAt(i).getNickname().equals(last))
				sidebar.setSelectedIndex(i);
		}
		// A usable default folder is shown even when a remembered place was already selected and
		// opened, because it replaces that view. The first place is only a fallback when nothing
		// was selected.
		File dir = (File) pane.getClientProperty("defaultDirectory");
		if (dir != null && dir.isDirectory())
			show(new FileLocation(dir));
		else if (sidebar.isSelectionEmpty() && places.getSize() > 0)
			sidebar.setSelectedIndex(0);
	}

	/** Shows a place, asking to sign in to K12Share if it must. */
	private void open(SidebarLocation place) {
		try {
			show(place.createIOLocation(null));
		} catch (CredentialsException e) {
			// After a CredentialsException from an account place, the user is asked to sign in,
			// and open retries whenever that returns non-null. This repeats until the sign-in
			// succeeds or returns null. A CredentialsException from any other place shows nothing.
			if (place instanceof K12ShareSidebarLocation && IOLocationFactory.doK12ShareAuthentication(pane, (K12ShareSidebarLocation) place) != null)
				open(place);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(pane, e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Shows a folder; its contents are read on another thread. */
	private void show(final IOLocation folder) {
		// current, the label and the up button change at once on the calling thread, while the
		// list fills later.
		current = folder;
		locationLabel.setText(folder.getName());
		upButton.setEnabled(folder.getParent() != null);
		// Each call makes a new list, so a slow listing of an earlier folder fills a list that is
		// no longer shown instead of the current one.
		final ObservableList<IOLocation> children = new ObservableList<IOLocation>();
		list.setModel(children.getListModelEDTMirror());
		new Thread(new Runnable() {
			public void run() {
				try {
					// Errors are only logged, and the user is shown no message.
					folder.listChildren(children, null);
				} catch (IOException e) {
					ErrorManager.println(e);
				}
			}
		}, "NovelSavePaneUI: listing").start();
	}

	/** Ends the dialog with the named location in the shown folder, with the pane's extension unless it saves a folder. */
	private void save() {
		String name = nameField.getText().trim();
		String ext = pane.getExtension();
		// An empty name or no folder shown makes Save do nothing.
		if (name.length() == 0 || current == null)
			return;
		// The suffix check ignores case. With extension "txt", "Notes.TXT" stays as it is and
		// "Notes" becomes "Notes.txt". A saved folder gets no suffix.
		if (!pane.isDirectory() && ext != null && ext.length() > 0 && !name.toLowerCase().endsWith("." + ext.toLowerCase()))
			name += "." + ext;
		IOLocation loc = current.getChild(name);
		// A null child ends the save with no message. An existing child needs a Yes before it is
		// replaced.
		if (loc == null || (loc.exists() && JOptionPane.showConfirmDialog(pane, Strings.Get("MiscFileDialog.ReplaceMessage", loc.getName()), title,
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION))
			return;
		// The place is remembered only when the save goes ahead, and only if the place allows it.
		SidebarLocation place = sidebar.getSelectedValue();
		if (prefKey != null && PreferenceManager.roaming != null && place != null && place.isSerializable())
			PreferenceManager.roaming.setString(prefKey, place.getNickname());
		pane.finish(loc);
	}

	/** Ends the dialog with what the system's file dialog chooses. */
	private void browse() {
		// The system dialog starts from the typed name. Its choice is used without save()'s
		// replace question, and the place is not remembered.
		File f = pane.isDirectory() ? MiscFileDialog.saveFolderDialog(null, pane, title, nameField.getText())
				: MiscFileDialog.saveFileDialog(null, pane, title, nameField.getText(), pane.getExtension());
		if (f != null)
			pane.finish(new FileLocation(f));
	}

	/**
	 * Asks where to save.
	 *
	 * @param prefKey the preference key the place last used is remembered under.
	 * @param initDir the folder to start in, or null.
	 * @param suffix the suffix of the file to save.
	 * @param accessory more controls to show under the name, or null.
	 * @return the chosen location, or null if the user cancelled.
	 */
	public static IOLocation showDialog(String prefKey, Frame frame, String title, File initDir, String name, String suffix, JComponent accessory) {
		T4LSaveLocationPane pane = new T4LSaveLocationPane(frame, suffix);
		pane.putClientProperty("defaultDirectory", initDir);
		pane.setSaveName(name);
		// The accessory goes into the south panel's free center, between the name row and the
		// buttons. This requires the pane's UI to be this class.
		if (accessory != null)
			((NovelSavePaneUI) pane.getUI()).south.add(accessory, BorderLayout.CENTER);
		return pane.showDialog(prefKey, frame, title);
	}
}
