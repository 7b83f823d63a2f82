/*
 * Keeps a set of fill controls in step with the lead fillable (the first fillable of the
 * selection) and turns each change the user makes into a SetFillAction on all the fillables.
 * updateComponents copies the lead fill's kind, colours, on/off state and picture into the
 * controls while the adjusting counter is raised, so the listeners it sets off perform nothing.
 * Colour wells are created or removed as the number of colours changes. Changes made during one
 * press of a well share the editor's event key, and an opacity edit gives all its actions one key
 * of their own.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Edits the fills of the selected fillable objects (groups count as their members): the kind of
 * fill (a colour, a gradient or a picture), whether it is on, the number and colours of a
 * gradient's stops, their opacity, and the picture of a texture. Each change is a
 * {@link SetFillAction}.
 */
public class BasicGradientFillableEditor extends Editor {
	/**
	 * The kind list shows the kinds in this order. The constructor drops the kinds the editor does
	 * not offer, but a plain colour is always kept.
	 */
	private static final int[] TYPES = { SetFillAction.PAINT_TYPE_COLOR, SetFillAction.PAINT_TYPE_LINEAR_GRADIENT,
			SetFillAction.PAINT_TYPE_LINEAR_HORIZONTAL_GRADIENT, SetFillAction.PAINT_TYPE_LINEAR_VERTICAL_GRADIENT,
			SetFillAction.PAINT_TYPE_RADIAL_GRADIENT, SetFillAction.PAINT_TYPE_CIRCULAR_GRADIENT,
			SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT, SetFillAction.PAINT_TYPE_TEXTURE };

	protected final LocalizedLabel fillLabel = new LocalizedLabel("BasicGradientFillableEditor.fill");
	/** The kind of fill: PAINT_TYPE values of SetFillAction. */
	protected final JComboBox<Integer> comboBox1 = new JComboBox<Integer>();
	/** Whether the fill is on. */
	protected final LocalizedCheckBox fillCheckbox = new LocalizedCheckBox("BasicGradientFillableEditor.filled");
	/** The number of colours of a gradient. */
	protected final JComboBox<Integer> comboBox2 = new JComboBox<Integer>(new Integer[] { 2, 3, 4, 5, 6 });
	protected final LocalizedLabel colorLabel = new LocalizedLabel("BasicGradientFillableEditor.colors");
	/** The label column of the colour row (holding colorLabel). */
	protected final JPanel colorWellLabel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
	/** A colour well for each colour of the fill. */
	protected final JPanel colorWellPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	/** Sets the opacity of the fill's colours. */
	protected final LocalizedButton editButton = new LocalizedButton("BasicGradientFillableEditor.opacity");
	protected final LocalizedLabel previewLabel = new LocalizedLabel("BasicGradientFillableEditor.picture");
	/** Shows the picture of a texture fill. */
	protected final JLabel previewPanel = new JLabel();
	protected final LocalizedButton changeFileButton = new LocalizedButton("BasicGradientFillableEditor.choosePicture");
	private final List<ColorWell> wells = new ArrayList<ColorWell>();
	/**
	 * Above zero while updateComponents writes into the controls; every listener checks it, so
	 * showing values never performs an action.
	 */
	private int adjusting = 0;

	/**
	 * @param allowGradients whether gradients are offered.
	 * @param allowTextures whether pictures are offered.
	 */
	public BasicGradientFillableEditor(ApplicationFrame<?> appFrame, boolean allowGradients, boolean allowTextures) {
		super(appFrame);
		for (int type : TYPES)
			if (type == SetFillAction.PAINT_TYPE_COLOR || (type == SetFillAction.PAINT_TYPE_TEXTURE ? allowTextures : allowGradients))
				comboBox1.addItem(type);
		comboBox1.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Each kind's name comes from a strings key that ends in its PAINT_TYPE number.
				String text = value == null ? "" : Strings.Get("BasicGradientFillableEditor.type" + value);
				return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			}
		});
		colorWellLabel.setOpaque(false);
		colorWellLabel.add(colorLabel);
		colorWellPanel.setOpaque(false);
		comboBox1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Integer type = (Integer) comboBox1.getSelectedItem();
				// Choosing the kind the lead fill already has performs nothing.
				if (adjusting > 0 || type == null || type.intValue() == getPaintType(getLeadFill()))
					return;
				// A picture needs a file before it can be set, so the file chooser opens instead
				// of a plain type change.
				if (type.intValue() == SetFillAction.PAINT_TYPE_TEXTURE)
					chooseTexture();
				else
					perform(SetFillAction.ChangeType.SET_TYPE, type.intValue());
			}
		});
		comboBox2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting == 0)
					perform(SetFillAction.ChangeType.SET_NUMBER_OF_COLORS, (Integer) comboBox2.getSelectedItem());
			}
		});
		fillCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting == 0)
					perform(new Perform() {
						public Action create(ActionManager am, DocumentNode[] fillables) throws Exception {
							return new SetFillAction(am.newActionContext(), fillables, SetFillAction.ChangeType.SET_ACTIVE,
									fillCheckbox.isSelected());
						}
					});
			}
		});
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editOpacity();
			}
		});
		changeFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseTexture();
			}
		});
	}

	/** Makes the action of a change. */
	private interface Perform {
		Action create(ActionManager am, DocumentNode[] fillables) throws Exception;
	}

	/** Performs the action made for the fillables of the selection, if there are any. */
	private void perform(Perform p) {
		ActionManager am = appFrame.getActionManager();
		DocumentNode[] fillables = getFillables();
		if (am == null || fillables.length == 0)
			return;
		try {
			am.perform(p.create(am, fillables));
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** Performs a change chosen from a list: a step of its own for undo. */
	private void perform(final SetFillAction.ChangeType type, final int index) {
		perform(new Perform() {
			public Action create(ActionManager am, DocumentNode[] fillables) throws Exception {
				return new SetFillAction(am.newActionContext(), fillables, type, index, null);
			}
		});
	}

	/** The fillable objects of the selection, the members of groups (but not clip art) included. */
	protected DocumentNode[] getFillables() {
		return SetFillAction.isolateFillables(VisualGroup.expandNonClipArt(getSelection(), true));
	}

	/** The fill of the first fillable selected, or null. */
	protected Paint getLeadFill() {
		DocumentNode[] f = getFillables();
		return f.length == 0 ? null : ((Fillable) f[0]).getFill();
	}

	/** The SetFillAction PAINT_TYPE of a fill (a null fill counts as a colour). */
	protected static int getPaintType(Paint p) {
		// Texture is tested first. A linear gradient always reports the general linear kind, so
		// the horizontal and vertical kinds are never read back from a fill.
		if (p instanceof IsTexturePaint)
			return SetFillAction.PAINT_TYPE_TEXTURE;
		if (p instanceof java.awt.LinearGradientPaint)
			return SetFillAction.PAINT_TYPE_LINEAR_GRADIENT;
		if (p instanceof java.awt.RadialGradientPaint)
			return SetFillAction.PAINT_TYPE_RADIAL_GRADIENT;
		if (p instanceof CircularGradientPaintExt)
			return SetFillAction.PAINT_TYPE_CIRCULAR_GRADIENT;
		if (p instanceof AngularGradientPaint)
			return SetFillAction.PAINT_TYPE_ANGULAR_GRADIENT;
		return SetFillAction.PAINT_TYPE_COLOR;
	}

	/** The colours of a fill: one for a colour (white for none), the stops of a gradient. */
	protected static Color[] getColors(Paint p) {
		if (p instanceof MultipleGradientPaint)
			return ((MultipleGradientPaint) p).getColors();
		if (p instanceof CircularGradientPaintExt)
			return ((CircularGradientPaintExt) p).getColors();
		if (p instanceof AngularGradientPaint)
			return ((AngularGradientPaint) p).getColors();
		// Any other paint, a texture included, also gives a single white colour.
		return new Color[] { p instanceof Color ? (Color) p : Color.white };
	}

	public boolean acceptsObject(DocumentNode o) {
		// A group is accepted only if it expands to at least one member and every member is
		// accepted in turn, so nested groups are checked recursively.
		if (o instanceof VisualGroup) {
			DocumentNode[] members = VisualGroup.expandNonClipArt(o, true);
			return members.length > 0 && acceptsAllObjects(members, true);
		}
		return o instanceof Fillable;
	}

	/** Whether the opacity of the colours can be changed. */
	protected boolean allowOpacityControl() {
		return true;
	}

	public UpdateModel createUpdateModel() {
		// Refreshes on every SetFillAction, whichever control or editor performed it.
		return new DefaultUpdateModel(this, new Class[] { SetFillAction.class });
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { fillLabel, comboBox1 }, { fillCheckbox, comboBox2 },
				{ colorWellLabel, colorWellPanel, editButton }, { previewLabel, previewPanel, changeFileButton } };
	}

	public void updateComponents() {
		adjusting++;
		// The finally block lowers the counter even if reading the fill fails, so the listeners
		// never stay silenced.
		try {
			Paint p = getLeadFill();
			int type = getPaintType(p);
			comboBox1.setSelectedItem(type);
			DocumentNode[] f = getFillables();
			// Only a fill that can be switched off enables the checkbox; any other fill shows it
			// ticked and disabled.
			boolean optional = f.length > 0 && f[0] instanceof HasOptionalFill;
			fillCheckbox.setEnabled(optional);
			fillCheckbox.setSelected(!optional || ((HasOptionalFill) f[0]).isFillActive());
			boolean texture = type == SetFillAction.PAINT_TYPE_TEXTURE;
			Color[] colors = getColors(p);
			// The stop count can be changed only for a gradient; a single colour has a count of
			// one, which disables the list.
			comboBox2.setEnabled(!texture && colors.length > 1);
			comboBox2.setSelectedItem(colors.length);
			// The colour row and the picture row swap visibility, so only one of them shows for a
			// given fill.
			for (JComponent c : new JComponent[] { colorLabel, colorWellLabel, colorWellPanel, editButton })
				c.setVisible(!texture);
			for (JComponent c : new JComponent[] { previewLabel, previewPanel, changeFileButton })
				c.setVisible(texture);
			// The opacity button stays visible for colours but is disabled when
			// allowOpacityControl says no.
			editButton.setEnabled(allowOpacityControl());
			updateWells(texture ? new Color[0] : colors);
			Image image = texture ? ((IsTexturePaint) p).getImage() : null;
			// Scales the picture to 48 pixels wide; the negative height keeps its aspect ratio.
			previewPanel.setIcon(image == null ? null : new ImageIcon(image.getScaledInstance(48, -1, Image.SCALE_FAST)));
		} finally {
			adjusting--;
		}
	}

	/** Shows a colour well for each colour; a change of well i sets colour i of the fills. */
	private void updateWells(Color[] colors) {
		// Surplus wells are removed from the end, so the remaining wells keep their indexes and
		// their listeners.
		while (wells.size() > colors.length)
			colorWellPanel.remove(wells.remove(wells.size() - 1));
		while (wells.size() < colors.length) {
			final ColorWell well = new ColorWell(Color.white);
			// The well's position when it is created is the colour index its listener always sets.
			final int index = wells.size();
			well.setPreferredSize(new java.awt.Dimension(24, 18));
			well.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjusting == 0)
						perform(new Perform() {
							public Action create(ActionManager am, DocumentNode[] fillables) throws Exception {
								// The editor's eventKey lets the changes made during one press of
								// the well undo as a single step.
								return new SetFillAction(am.newActionContext(), fillables, index, well.getColor(), eventKey);
							}
						});
				}
			});
			// Each press of the well starts a new event key, which keeps one gesture apart from
			// the next.
			installEventKeyListeners(well);
			wells.add(well);
			colorWellPanel.add(well);
		}
		for (int i = 0; i < colors.length; i++)
			wells.get(i).setColor(colors[i]);
		colorWellPanel.revalidate();
	}

	/** Asks for an opacity and gives it to every colour of the fills, as one undoable step. */
	private void editOpacity() {
		// The number of colours comes from the lead fill only; a null lead fill counts as one
		// white colour.
		final int count = getColors(getLeadFill()).length;
		// Converts the first colour's alpha to a percentage: 255 gives 100, and 128 gives 50.
		JSlider slider = new JSlider(0, 100, Math.round(getColors(getLeadFill())[0].getAlpha() / 2.55f));
		slider.setPaintLabels(true);
		slider.setMajorTickSpacing(50);
		if (JOptionPane.showConfirmDialog(appFrame, slider, Strings.Get("BasicGradientFillableEditor.opacityTitle"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// A slider value of 40 becomes an alpha of 0.4 for every colour index.
		final float alpha = slider.getValue() / 100f;
		// All the per-colour actions share this one key, so they undo together.
		final Object key = new Object();
		for (int i = 0; i < count; i++) {
			final int index = i;
			perform(new Perform() {
				public Action create(ActionManager am, DocumentNode[] fillables) throws Exception {
					return new SetFillAction(am.newActionContext(), fillables, index, alpha, key);
				}
			});
		}
	}

	/** Asks for a picture and fills the selection with it, tiled over the first object's bounds. */
	protected void chooseTexture() {
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileNameExtensionFilter(Strings.Get("BasicGradientFillableEditor.pictures"), "png", "jpg",
				"jpeg", "gif", "bmp"));
		if (fc.showOpenDialog(appFrame) == JFileChooser.APPROVE_OPTION)
			setTexture(fc.getSelectedFile());
		else
			updateComponents();
	}

	/** Fills the selection with a picture, tiled over the first object's bounds. */
	protected void setTexture(final File file) {
		perform(new Perform() {
			public Action create(ActionManager am, DocumentNode[] fillables) throws Exception {
				// When the first fillable is not a visual member, a 100 by 100 square at the
				// origin is used instead of its bounds.
				java.awt.geom.Rectangle2D r = fillables[0] instanceof VisualMember ? ((VisualMember) fillables[0]).getBounds()
						: new java.awt.geom.Rectangle2D.Double(0, 0, 100, 100);
				return new SetFillAction(am.newActionContext(), fillables, new CachingTexturePaint(file, r), eventKey);
			}
		});
	}
}
