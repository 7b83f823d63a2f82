/*
 * Builds a vertical page of titled sections, where each section shows either a fixed component or
 * a one-row strip of thumbnails for a location's children. Each list section re-reads its location
 * on a background thread every time it becomes visible. A generation counter makes sure that only
 * the newest read updates the Swing model and that older reads stop fetching thumbnails. Choosing
 * an item goes to the section's listener first, and opens the item in place only if the listener
 * declines and the item is a directory. Sections are kept in a list, and the whole grid is rebuilt
 * on every insert or remove.
 */
package com.t4l.swing.pm;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.IOLocationListListener.ListSelectionType;
import com.t4l.swing.JLink;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A page of a power menu made of sections stacked from top to bottom, each under a
 * {@link Header}: a section either shows a component or lists the contents of a location as
 * thumbnails. Choosing an item (a click, or Enter) tells the section's
 * {@link IOLocationListListener}; a folder it does not act on opens in the section. The lists are
 * read, off the event dispatch thread, each time the page shows.
 */
public class LocationSubpanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Sections in display order; layoutSections rebuilds the grid from this list, so the list is
	 * the only record of the order.
	 */
	private final List<LocationSection> sections = new ArrayList<LocationSection>();

	public LocationSubpanel() {
		// GridBagLayout gives each section its own full-width row, with glue added after the last
		// row.
		super(new GridBagLayout());
		setOpaque(false);
	}

	/** The title row of a section, with buttons to fold the section away and to remove it; or a link. */
	public static class Header extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Set by the LocationSection constructor. The fold and remove handlers read it, so a
		 * header must be passed to a section before its buttons can be pressed.
		 */
		LocationSection section;

		/**
		 * @param subpanel the page the section is removed from (needed if removable).
		 * @param removeListener told after the section was removed, or null.
		 */
		public Header(LocalizedString title, boolean collapsible, boolean removable, final LocationSubpanel subpanel,
				final ActionListener removeListener) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 2));
			setOpaque(false);
			if (collapsible) {
				final JButton fold = flatButton(UIManager.getIcon("Tree.expandedIcon"));
				fold.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Folding hides only the content and leaves the header in place.
						// Revalidating the section lets the page's grid recompute the row heights.
						boolean open = !section.content.isVisible();
						section.content.setVisible(open);
						fold.setIcon(UIManager.getIcon(open ? "Tree.expandedIcon" : "Tree.collapsedIcon"));
						section.revalidate();
					}
				});
				add(fold);
			}
			JLabel label = new JLabel(title.getLocalizedText());
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			add(label);
			if (removable) {
				JButton remove = flatButton(null);
				// A multiplication-sign glyph is used as the remove button's label.
				remove.setText("\u00d7");
				remove.setToolTipText(Strings.Get("LocationSubpanel.remove"));
				remove.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The section is removed before the listener runs, so the listener already
						// sees the page without it. subpanel must be non-null whenever removable
						// is true.
						subpanel.removeSection(section);
						if (removeListener != null)
							removeListener.actionPerformed(e);
					}
				});
				add(remove);
			}
		}

		/** A header that is a link: pressing it tells the listener, with the {@link JLink} as source. */
		public Header(String key, String tipKey, ActionListener listener) {
			super(new FlowLayout(FlowLayout.LEFT, 4, 2));
			setOpaque(false);
			JLink link = new JLink(Strings.Get(key));
			link.setToolTipText(Strings.Get(tipKey));
			link.addActionListener(listener);
			add(link);
		}

		/**
		 * The button has no border, no fill and cannot take focus, so clicking it never pulls
		 * keyboard focus away from a section's list.
		 */
		private static JButton flatButton(Icon icon) {
			JButton b = new JButton(icon);
			b.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			b.setContentAreaFilled(false);
			b.setFocusable(false);
			return b;
		}
	}

	/** A section of the page: its header above a component or a list of a location's contents. */
	public static class LocationSection extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Package-visible so that Header can fold it and addSection can put a component into it.
		 */
		final JPanel content = new JPanel(new BorderLayout());
		/**
		 * Sits under the content. For list sections it is the empty text and shows only while the
		 * model is empty; for component sections it is a caption.
		 */
		private final JLabel message;
		/**
		 * root is the location given to setLocation. location is the folder being listed now,
		 * which choose can move into a subfolder; it goes back to root whenever the section is
		 * shown again.
		 */
		private IOLocation root, location;
		private IOLocationFilter filter;
		private IOLocationListListener listener;
		private Dimension size;
		private JList<IOLocation> list;
		private JScrollPane scroll;
		private final DefaultListModel<IOLocation> model = new DefaultListModel<IOLocation>();
		/**
		 * Filled by the listing thread and read by the renderer on the event dispatch thread,
		 * hence a concurrent map. It is never cleared, so icons carry over to later reloads.
		 */
		private final Map<IOLocation, Icon> thumbnails = new ConcurrentHashMap<IOLocation, Icon>();
		/**
		 * Incremented on each reload. Every listing thread keeps the value it started with and
		 * stops once the counter has moved on. The field is volatile so those threads see the
		 * increment.
		 */
		private volatile int generation;

		LocationSection(Header header, LocalizedString message) {
			super(new BorderLayout());
			setOpaque(false);
			content.setOpaque(false);
			header.section = this;
			add(header, BorderLayout.NORTH);
			add(content);
			this.message = new JLabel(message.getLocalizedText());
			// The left inset of 24 lines the text up under the header's title rather than under
			// the fold button.
			this.message.setBorder(BorderFactory.createEmptyBorder(2, 24, 6, 4));
			this.message.setVisible(false);
			content.add(this.message, BorderLayout.SOUTH);
		}

		/** Keeps the section's height when the page is narrower than the section would like. */
		public Dimension getMinimumSize() {
			// A width of 0 lets the page's grid squeeze the section horizontally. The height is
			// pinned to the preferred height, so the rows never collapse.
			return new Dimension(0, getPreferredSize().height);
		}

		/** Lists another location (a null location lists nothing), now if the section shows, else once it does. */
		public void setLocation(IOLocation loc) {
			// Both fields are reset. When the section is hidden, the hierarchy listener does the
			// reload once the section shows.
			root = loc;
			location = loc;
			if (isShowing())
				reload();
		}

		/** @return the locations listed (those the filter kept). */
		public List<IOLocation> getListedLocations() {
			// Copies the model at this moment. It is empty while a reload is still running and
			// only fills once the listing has been posted.
			List<IOLocation> l = new ArrayList<IOLocation>();
			for (int i = 0; i < model.size(); i++)
				l.add(model.get(i));
			return l;
		}

		/**
		 * Turns the section into a list section. It must run once, before the section is first
		 * shown, because reload and showItems use the list and scroll fields it creates.
		 */
		void showList(IOLocation loc, Dimension size, IOLocationFilter filter, IOLocationListListener listener) {
			this.size = size;
			this.filter = filter;
			this.listener = listener;
			list = new JList<IOLocation>(model);
			// Horizontal wrap with a visible row count of 1 asks for a single row of cells. The
			// scroll pane below scrolls only horizontally.
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			list.setVisibleRowCount(1);
			list.setOpaque(false);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// Each cell is 16 pixels wider than the thumbnail, and taller by one text line plus
			// 12. For example, a 64×48 size with a 16-pixel font gives 80×76 cells.
			list.setFixedCellWidth(size.width + 16);
			list.setFixedCellHeight(size.height + list.getFontMetrics(list.getFont()).getHeight() + 12);
			// A transparent image of the thumbnail size keeps every cell the same size until its
			// thumbnail arrives.
			final Icon blank = new ImageIcon(new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB));
			list.setCellRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
					// The location's name is passed as the value, so the label's text is the name
					// while the icon comes from the thumbnail cache.
					super.getListCellRendererComponent(l, ((IOLocation) value).getName(), index, selected, focus);
					Icon icon = thumbnails.get(value);
					setIcon(icon == null ? blank : icon);
					setHorizontalTextPosition(SwingConstants.CENTER);
					setVerticalTextPosition(SwingConstants.BOTTOM);
					setHorizontalAlignment(SwingConstants.CENTER);
					return this;
				}
			});
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int i = list.locationToIndex(e.getPoint());
					// locationToIndex returns the nearest cell even for points past the last item,
					// so the bounds check ignores clicks on empty space. A double click also
					// produces a single-click choice first.
					if (i >= 0 && list.getCellBounds(i, i).contains(e.getPoint()))
						choose(e.getClickCount() > 1 ? ListSelectionType.DOUBLE_CLICK : ListSelectionType.SINGLE_CLICK);
				}
			});
			// Enter on the focused list chooses the selected item, the same as a click.
			list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
			list.getActionMap().put("choose", new AbstractAction() {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					choose(ListSelectionType.KEY_PRESS);
				}
			});
			scroll = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				private static final long serialVersionUID = 1L;

				public Dimension getPreferredSize() {
					Dimension d = super.getPreferredSize();
					// Adds the scrollbar's height to the preferred height, so a scrollbar that
					// appears sits below the row instead of covering it.
					d.height += getHorizontalScrollBar().getPreferredSize().height;
					return d;
				}
			};
			scroll.setBorder(null);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			// Stays hidden until showItems finds at least one item.
			scroll.setVisible(false);
			content.add(scroll);
			addHierarchyListener(new HierarchyListener() {
				public void hierarchyChanged(HierarchyEvent e) {
					// Each time the section becomes visible, it starts again at root and re-reads,
					// so the contents are fresh and any subfolder the user opened is left.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
						location = root;
						reload();
					}
				}
			});
			// Called last because reload needs the list, scroll and filter set above.
			setLocation(loc);
		}

		private void choose(ListSelectionType type) {
			IOLocation chosen = list.getSelectedValue();
			if (chosen == null)
				return;
			// A missing listener, or one that returns false, leaves the choice unhandled. Only
			// then does a directory open inside the section, replacing the current listing.
			boolean done = listener != null && listener.locationChosen(new IOLocation[] { chosen }, type);
			if (!done && chosen.isDirectory()) {
				location = chosen;
				reload();
			}
		}

		/** Reads the location's contents on a thread of its own, then their thumbnails. */
		private void reload() {
			// Bumping the counter makes every earlier thread's Cancellable report true and
			// discards the result it would post.
			final int gen = ++generation;
			final IOLocation loc = location;
			// The location and filter are captured now, so the thread works with the values from
			// the start of the reload even if the fields change later.
			final IOLocationFilter f = filter;
			// Clearing at once removes the old folder's items while the new listing is read.
			model.clear();
			// A null location lists nothing and shows the empty text.
			if (loc == null) {
				showItems();
				return;
			}
			new Thread("List " + loc.getName()) {
				public void run() {
					Cancellable c = new Cancellable() {
						public boolean isCancelled() {
							return gen != generation;
						}
					};
					ObservableList<IOLocation> children = new ObservableList<IOLocation>();
					try {
						// If the read fails, the error is logged and the section shows whatever
						// children were gathered, possibly none, which brings up the empty text.
						loc.listChildren(children, c);
					} catch (IOException e) {
						ErrorManager.println(e);
					}
					final List<IOLocation> shown = new ArrayList<IOLocation>();
					for (IOLocation child : children) {
						// The filter may return a different location to show in place of the
						// child, or null to drop it.
						IOLocation kept = f == null ? child : f.filter(child);
						if (kept != null)
							shown.add(kept);
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// A newer reload has started, so this listing is dropped instead of
							// mixing into the newer one.
							if (gen != generation)
								return;
							for (IOLocation l : shown)
								model.addElement(l);
							showItems();
						}
					});
					// Thumbnails are loaded after the items are posted, one at a time, and the
					// list is repainted after each so they appear progressively. Cached entries
					// are skipped. A null image is not cached, so that item is tried again on the
					// next reload.
					for (IOLocation l : shown) {
						if (c.isCancelled())
							return;
						if (!thumbnails.containsKey(l)) {
							BufferedImage image = l.getThumbnail(size, c);
							if (image != null)
								thumbnails.put(l, new ImageIcon(image));
							list.repaint();
						}
					}
				}
			}.start();
		}

		private void showItems() {
			// Exactly one of the strip and the empty text is visible.
			scroll.setVisible(!model.isEmpty());
			message.setVisible(model.isEmpty());
			revalidate();
			repaint();
		}
	}

	/** Adds a section that shows a component, with a text under it (empty for none). */
	public LocationSection addSection(Header header, JComponent component, LocalizedString text) {
		LocationSection s = new LocationSection(header, text);
		s.content.add(component);
		// A component section shows its caption only when the text is non-empty.
		s.message.setVisible(text.getLocalizedText().length() > 0);
		return insert(s, sections.size());
	}

	/**
	 * Adds a section that lists a location.
	 *
	 * @param collapsible whether the header has a button to fold the section away.
	 * @param size the size of the thumbnails.
	 * @param emptyText shown when nothing is listed.
	 * @param filter keeps the locations to list, or null for all.
	 */
	public LocationSection addSection(LocalizedString title, boolean collapsible, IOLocation location, Dimension size,
			LocalizedString emptyText, IOLocationFilter filter, IOLocationListListener listener) {
		// The built header has no remove button and no remove listener.
		return insertSection(new Header(title, collapsible, false, this, null), location, size, emptyText, filter, listener, sections.size());
	}

	/**
	 * Uses a header supplied by the caller, for example a removable one or a link. Note that
	 * filter and emptyText are in the opposite order from the other overload.
	 */
	public LocationSection addSection(Header header, IOLocation location, Dimension size, IOLocationFilter filter,
			LocalizedString emptyText, IOLocationListListener listener) {
		return insertSection(header, location, size, emptyText, filter, listener, sections.size());
	}

	/** Adds a section that lists a location at an index of the sections. */
	public LocationSection insertSection(Header header, IOLocation location, Dimension size, LocalizedString emptyText,
			IOLocationFilter filter, IOLocationListListener listener, int index) {
		LocationSection s = new LocationSection(header, emptyText);
		s.showList(location, size, filter, listener);
		return insert(s, index);
	}

	public int getSectionCount() {
		return sections.size();
	}

	/** @return a section by its index. */
	public LocationSection getSection(int index) {
		return sections.get(index);
	}

	/**
	 * Called by a header's remove button.
	 */
	void removeSection(LocationSection s) {
		sections.remove(s);
		layoutSections();
	}

	private LocationSection insert(LocationSection s, int index) {
		// index must be between 0 and the current count, or List.add throws.
		sections.add(index, s);
		layoutSections();
		return s;
	}

	private void layoutSections() {
		// Removes everything and re-adds the sections, one per row: rows 0 to n−1, stretched
		// horizontally, weighty 0. For 3 sections the glue lands in row 3. Its weighty of 1 takes
		// all spare height, so the sections stay packed at the top.
		removeAll();
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 4), 0, 0);
		for (LocationSection s : sections) {
			add(s, c);
			c.gridy++;
		}
		c.weighty = 1;
		add(javax.swing.Box.createGlue(), c);
		revalidate();
		repaint();
	}
}
