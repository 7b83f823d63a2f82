/*
 * A Swing panel that shows a live frame from a shared video capture, masked by a chosen shape, and
 * turns the current frame into an image or a snippet file. A CardLayout switches among an
 * initializing card, the capture card and an error card, and showPanel publishes the visible card
 * as a "mode change" client property that enables the zoom and settings controls only on the
 * capture card. startPreviewing and stopPreviewing set a pending flag under the panel's lock and
 * hand the slow work to _startPreviewing and _stopPreviewing off the event dispatch thread, which
 * lock the class and then the instance; a later stop clears a pending start and a later start
 * clears a pending stop. PlaybackPanel repaints on every change from the capture, pulling the
 * newest frame into the shared captureImage field, mirroring it and compositing it through the
 * current shape. drawCaptureImage is used both for that on-screen image and by getCaptureImage, so
 * both apply the same crop and zoom.
 */
package com.t4l.animation;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRPreview;
import com.t4l.frames.FRWindow;
import com.t4l.geom.RectangleReader;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberFactory;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import com.xbric.geom.TransformUtils;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DVCapturePanel extends JPanel {
	
	public static Font preferedFont = UIManager.getFont("Label.font")
			.deriveFont(11f);
	
	ApplicationFrame<?> frame;

	/**
	 * Pixel size of the output and the frame the mask shape is fitted to; the constructor keeps
	 * the caller's Dimension object, while setCaptureDimension stores a copy.
	 */
	Dimension captureDimension;

	/**
	 * When true the playback panel is fitted to the space available and the frame is scaled to
	 * cover captureDimension and cropped; when false the panel is exactly captureDimension and the
	 * frame is stretched to it.
	 */
	boolean fillAndCrop;

	JPanel cameraCapturePanel;

	JPanel cameraInitPanel;

	JPanel cameraErrorPanel;

	PlaybackPanel playbackPanel;

	/**
	 * Null until _startPreviewing or isMissing obtains the shared capture; isCapturing reports
	 * exactly whether this is set.
	 */
	AbstractVideoCapture capture;

	LocalizedButton snapshotButton;

	LocalizedButton freezeButton;

	/**
	 * The freeze button shows pauseIcon while the feed is live and playIcon while it is frozen or
	 * stopped.
	 */
	Icon pauseIcon;

	Icon playIcon;

	LocalizedToggleButton squareShapeButton;

	LocalizedToggleButton circleShapeButton;

	LocalizedToggleButton ovalShapeButton;

	LocalizedToggleButton starShapeButton;

	LocalizedToggleButton heartShapeButton;

	public JToolBar sizeToolbar;
	
	public LocalizedButton changeSettingsButton;

	FloatSlider sizeSlider;
	
	ToolbarButton emsmallenButton;

	ToolbarButton embiggenButton;

	/**
	 * Zoom factor taken from sizeSlider, so it stays within 1 to 6; 1 means no zoom.
	 */
	float shapeSize = 1f;

	VisualShape squareShape;

	VisualShape circleShape;

	VisualShape ovalShape;

	VisualShape starShape;

	VisualShape heartShape;

	/**
	 * Shape whose filled area masks the playback image; null if createShape could not load it, in
	 * which case the mask is empty.
	 */
	VisualShape curShape;

	JPopupMenu cameraMenu;

	LocalizedMenuItem mirrorItem;

	LocalizedMenuItem copyItem;

	LocalizedTextArea initLabel;

	LocalizedTextArea errorTextArea;

	LocalizedTextArea suggestionTextArea;

	LocalizedButton retryButton;

	/**
	 * Latest frame, or the frozen frame while cameraPreviewing is false; written by PlaybackPanel
	 * during painting and read by the snapshot methods.
	 */
	BufferedImage captureImage;

	/**
	 * False while the user has frozen the feed; updatePlaybackImage then stops fetching new
	 * frames.
	 */
	private boolean cameraPreviewing = true;

	/**
	 * Pending-request flags guarded by this panel's lock; each background worker proceeds only if
	 * its flag is still set when it runs.
	 */
	private boolean cameraStarting = false;

	private boolean cameraStopping = false;

	/**
	 * Displays the masked, mirrored frame and repaints whenever its capture reports a change, so
	 * frame fetching is driven by painting.
	 */
	class PlaybackPanel extends JPanel {
		
		AbstractVideoCapture capture;

		BufferedImage playbackImage;

		Color background = MiscAWT.getColor("Panel.background", Color.gray);

		/**
		 * Registered on the current capture only; the null check skips a repaint once the capture
		 * has been detached.
		 */
		ChangeListener repaintListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (capture != null) {
					repaint();
				}
			}
		};

		/**
		 * Creates the outer panel's camera popup menu fields, so the menu targets whichever
		 * PlaybackPanel was built last.
		 */
		public PlaybackPanel(AbstractVideoCapture capture) {
			setCapture(capture);

			cameraMenu = new JPopupMenu();
			mirrorItem = new LocalizedMenuItem(
					"DVCameraLibraryObject.MirrorCapture");
			mirrorItem.addActionListener(actionListener);
			copyItem = new LocalizedMenuItem(
					"DVCameraLibraryObject.CopyCapture");
			copyItem.addActionListener(actionListener);
			cameraMenu.add(copyItem);
			cameraMenu.add(mirrorItem);

			// The popup trigger is tested on both press and release because platforms report it on
			// different ones.
			addMouseListener(new MouseAdapter() {
				public void mousePressed(final MouseEvent e) {
					maybeShowPopup(e);
				}

				public void mouseReleased(final MouseEvent e) {
					maybeShowPopup(e);
				}

				private void maybeShowPopup(final MouseEvent e) {
					if (LibraryUtils.isPopupTrigger(e)) {
						// A trigger while the menu is already open is consumed rather than
						// reopening it; showing is deferred with invokeLater so the current mouse
						// event finishes first.
						if (cameraMenu.isVisible()) {
							e.consume();
						} else {
							MiscAWT.invokeLater(new Runnable() {
								public void run() {
									cameraMenu.show(PlaybackPanel.this, e
											.getX(), e.getY());
								}
							});
						}
					}
				}
			});
		}

		/**
		 * Moves the repaint listener from the previous capture to the new one; passing null
		 * detaches painting from any capture.
		 */
		public void setCapture(AbstractVideoCapture capture) {
			if (this.capture != null && this.capture != capture) {
				this.capture.removeChangeListener(repaintListener);
			}

			this.capture = capture;

			if (this.capture != null) {
				this.capture.addChangeListener(repaintListener);
			}
		}
		
		/**
		 * True when captureImage was just taken from the camera; only a live frame is mirrored, so
		 * a frozen frame that was mirrored once is not flipped again on each repaint.
		 */
		boolean captureIsLive = false;
		
		private void updatePlaybackImage() {
			if (capture == null) {
				return;
			}

			// Cases: no frame yet, fetch one; just frozen, keep the last frame and mark it not
			// live; previewing, fetch a new one; frozen and already marked, leave everything as
			// is.
			if (captureImage == null) {
				captureImage = capture.getPlaythroughImage();
				captureIsLive = true;
			} else if (!cameraPreviewing && captureIsLive) {
				captureIsLive = false;
			} else if (cameraPreviewing) {
				captureImage = capture.getPlaythroughImage();
				captureIsLive = true;
			}

			// Mirror the capture image if appropriate
			if (captureIsLive && captureImage != null && isMirroring()) {
				// Scale by -1 then shift by the width maps x to width - x, so for a 640-wide frame
				// x=0 lands at 640 and x=639 at 1, flipping it left to right in place.
				AffineTransform transform = AffineTransform.getScaleInstance(
						-1.0, 1.0);
				transform.translate(-captureImage.getWidth(), 0);

				AffineTransformOp atop = new AffineTransformOp(transform,
						AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
				captureImage = atop.filter(captureImage, null);
			}

			if (capture == null) {
				return;
			}

			int w = captureDimension.width;
			int h = captureDimension.height;

			// The buffer is reused until captureDimension changes size.
			if (playbackImage == null || playbackImage.getWidth() != w
					|| playbackImage.getHeight() != h) {
				playbackImage = ImageUtilities.checkoutImage(w, h);
			}
			
			if(captureImage == null) {
				return;
			}
			
			ErrorManager.printOnce("playbackImage: " + w + "x" + h + " (from " + captureImage.getWidth() + "x" + captureImage.getHeight() + ")");

			// Clear wipes the buffer to transparent, SrcOver paints the black-filled shape as the
			// opaque mask, and SrcIn then keeps the frame only where the mask is opaque; with no
			// shape the buffer stays transparent.
			Graphics2D g2 = playbackImage.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);

			if (curShape != null) {
				// Cut out the shape
				g2.setComposite(AlphaComposite.SrcOver);
				curShape.paint(g2, false);
			}

			// Put the image in
			g2.setComposite(AlphaComposite.SrcIn);
			drawCaptureImage(g2);
			g2.dispose();
		}

		/**
		 * Each paint refreshes the frame first, so a repaint from the capture's listener is what
		 * advances the picture.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (capture == null) {
				return;
			}

			updatePlaybackImage();

			Graphics2D g2 = (Graphics2D) g.create();

			// The onion-skin branch disposes g2 itself inside paintOnionSkin.
			if (shouldPaintOnionSkin()) {
				paintOnionSkin(g2);
			} else {
				g2.setColor(Application.workspaceBackground);
				g2.fillRect(0, 0, getWidth(), getHeight());

				g2.drawImage(playbackImage, 0, 0, getWidth(), getHeight(), 0,
						0, playbackImage.getWidth(), playbackImage.getHeight(),
						null);
				g2.dispose();
			}
		}

		/**
		 * Paints earlier canvases mapped from the frame's canvas bounds onto the preview panel's
		 * zoomed size at the origin, then draws the playback image over them with the onion-skin
		 * composite. frame must be an FRWindow whenever shouldPaintOnionSkin returns true, because
		 * of the cast.
		 */
		private void paintOnionSkin(Graphics2D g) {
			g.setColor(Application.workspaceBackground);
			g.fillRect(0, 0, getWidth(), getHeight());

			AffineTransform startingTransform = g.getTransform();
			VisualCanvasPanel previewPanel = frame.getVisualCanvasPanel();

			Rectangle sizeWeNeed = previewPanel.getBoundsIncludingZoomAndScale();
			sizeWeNeed.x = 0;
			sizeWeNeed.y = 0;

			AffineTransform canvasTransform = TransformUtils
					.createAffineTransform(previewPanel.getCanvas().getBounds(),
							sizeWeNeed);
			g.transform(canvasTransform);
			paintOnionSkin(g, frame.getCanvas(),
					((FRWindow) frame).getOnionSkinDepth());
			// The saved transform is restored so the playback image is drawn in panel coordinates,
			// not canvas coordinates.
			g.setTransform(startingTransform);

			Composite oldComposite = g.getComposite();
			g.setComposite(FRPreview.onionSkinComposite);

			g.drawImage(playbackImage, 0, 0, getWidth(), getHeight(), 0, 0,
					playbackImage.getWidth(), playbackImage.getHeight(), null);

			g.setComposite(oldComposite);
			g.dispose();
		}

		/**
		 * Recurses before painting, so older canvases are drawn first; with depth 2 starting at
		 * the current canvas it paints the previous canvas, then the current one, each through the
		 * onion-skin composite.
		 */
		protected void paintOnionSkin(Graphics2D g, VisualCanvas canvas,
				int depth) {

			if (canvas == null || depth <= 0) { return; }

			// Paint the "real" canvases under it
			paintOnionSkin(g, canvas.getPreviousCanvas(),
					depth - 1);

			Composite oldComposite = g.getComposite();
			g.setComposite(FRPreview.onionSkinComposite);

			// At the final animation position, paint a clone with its animations stilled
			ArrayList<VisualCanvas> canvasesToPaint = new ArrayList<VisualCanvas>();
			canvasesToPaint.add(canvas);

			FRWindow w = (FRWindow) frame;

			// At the final animation position a clone is stilled and painted, leaving the real
			// canvas untouched.
			if (w.getClonedAnimationPosition(canvasesToPaint, false) == FRWindow.ClonedAnimationPosition.FINAL) {
				canvasesToPaint.set(0, (VisualCanvas) canvas.cloneNode());

				w.stillAnimations(canvasesToPaint,
						FRWindow.ClonedAnimationPosition.FINAL);
			}

			canvas = canvasesToPaint.get(0);

			g.setRenderingHints(VisualComponent.previewHints);
			canvas.paint(VisualComponent.DEFAULT_TICK, g, true);
			g.setComposite(oldComposite);
		}
	}

	/**
	 * Wraps an icon with extra space given by the insets and, when the linked button is selected,
	 * shades the original icon's area with translucent gray; the reported size includes the
	 * insets, so a 20x20 icon with insets (3, 6, 3, 0) reports 26x26.
	 */
	class PaddedIcon implements Icon {

		Icon orig;

		Insets i;
		
		private AbstractButton button;
		
		private Color selectedShadeColor = new Color(0.5f, 0.5f, 0.5f, 0.8f);

		public PaddedIcon(Icon orig, Insets i, AbstractButton button) {
			this.orig = orig;
			this.i = i;
			this.button = button;
		}

		@Override
		public int getIconHeight() {
			return orig.getIconHeight() + i.top + i.bottom;
		}

		@Override
		public int getIconWidth() {
			return orig.getIconWidth() + i.left + i.right;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The shift by the insets is undone at the end so the caller's Graphics is left as it
			// came in.
			g.translate(i.left, i.top);
			orig.paintIcon(c, g, x, y);
			
			if(button != null && button.isSelected()) {
				g.setColor(selectedShadeColor);
				g.fillRect(x, y, orig.getIconWidth(), orig.getIconHeight());
			}
			
			g.translate(-i.left, -i.top);
		}
	}

	public DVCapturePanel(ApplicationFrame<?> frame, Dimension d) {
		this(frame, d, true, true);
	}

	public DVCapturePanel(ApplicationFrame<?> frame, Dimension d,
			boolean showSnapshot, boolean showFreeze) {
		this(frame, d, showSnapshot, showFreeze, true, true);
	}

	/**
	 * Order matters: playbackPanel must exist before resizePlaybackPanel runs here and before
	 * updateShape, which repaints it.
	 */
	public DVCapturePanel(ApplicationFrame<?> frame, Dimension d,
			boolean showSnapshot, boolean showFreeze, boolean showToolbar,
			boolean fillAndCrop) {
		super(new CardLayout());

		this.frame = frame;
		this.captureDimension = d;
		this.fillAndCrop = fillAndCrop;

		playbackPanel = new PlaybackPanel(null);

		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {
				resizePlaybackPanel();
			}

		});

		// Called before the panel has a size; resizePlaybackPanel clamps the result to at least
		// 1x1 for that case.
		resizePlaybackPanel();
		snapshotButton = new LocalizedButton(new PaddedIcon(Tech4Learning
				.getIcon("animation/resources/buttonSnapPicture.png"),
				new Insets(0, 1, 0, 0), null));
		snapshotButton.setToolTipText(Strings.getDefaultStrings(),
				"DVCameraLibraryObject.CaptureTooltip");
		snapshotButton.setUI(new CircleButtonUI(37.0f));
		snapshotButton.addActionListener(actionListener);

		pauseIcon = new PaddedIcon(Tech4Learning
				.getIcon("animation/resources/pause.png"), new Insets(0, 1, 0,
				0), null);
		playIcon = new PaddedIcon(Tech4Learning
				.getIcon("animation/resources/play.png"), new Insets(0, 1, 0, 0), null);
		freezeButton = new LocalizedButton(pauseIcon);
		freezeButton.setToolTipText(Strings.getDefaultStrings(),
				"DVCameraLibraryObject.FreezeTooltip");
		freezeButton.setUI(new CircleButtonUI(37.0f));
		freezeButton.addActionListener(actionListener);

		// Only the first shape button gets left padding and only the last gets right padding.
		Insets shapeInsetsL = new Insets(3, 6, 3, 0);
		Insets shapeInsetsM = new Insets(3, 0, 3, 0);
		Insets shapeInsetsR = new Insets(3, 0, 3, 6);
		
		// Each shape button is created without an icon and given one afterwards, because the
		// PaddedIcon needs the button itself to know when to shade.
		squareShapeButton = new LocalizedToggleButton((Icon) null);
		squareShapeButton.setIcon(new PaddedIcon(Tech4Learning
				.getIcon("animation/resources/panelCaptureRect.png"), shapeInsetsL, squareShapeButton));
			
		circleShapeButton = new LocalizedToggleButton((Icon) null);
		circleShapeButton.setIcon(new PaddedIcon(Tech4Learning
				.getIcon("animation/resources/panelCaptureCircle.png"),
				shapeInsetsM, circleShapeButton));
		
		ovalShapeButton = new LocalizedToggleButton((Icon) null);
		ovalShapeButton
				.setIcon(new PaddedIcon(Tech4Learning
						.getIcon("animation/resources/panelCaptureOval.png"),
						shapeInsetsM, ovalShapeButton));
		
		starShapeButton = new LocalizedToggleButton((Icon) null);
		starShapeButton
				.setIcon(new PaddedIcon(Tech4Learning
						.getIcon("animation/resources/panelCaptureStar.png"),
						shapeInsetsM, starShapeButton));
		
		heartShapeButton = new LocalizedToggleButton((Icon) null);
		heartShapeButton
				.setIcon(new PaddedIcon(Tech4Learning
						.getIcon("animation/resources/panelCaptureHeart.png"),
						shapeInsetsR, heartShapeButton));

		squareShapeButton.setToolTipText(new LocalizedString.Basic(
				"DVCameraLibraryObject.RectTooltip"));
		circleShapeButton.setToolTipText(new LocalizedString.Basic(
				"DVCameraLibraryObject.CircleTooltip"));
		ovalShapeButton.setToolTipText(new LocalizedString.Basic(
				"DVCameraLibraryObject.OvalTooltip"));
		starShapeButton.setToolTipText(new LocalizedString.Basic(
				"DVCameraLibraryObject.StarTooltip"));
		heartShapeButton.setToolTipText(new LocalizedString.Basic(
				"DVCameraLibraryObject.HeartTooltip"));

		JToolBar modeToolbar = new JToolBar();
		modeToolbar.setFloatable(false);
		modeToolbar.add(squareShapeButton);
		modeToolbar.add(circleShapeButton);
		modeToolbar.add(ovalShapeButton);
		modeToolbar.add(starShapeButton);
		modeToolbar.add(heartShapeButton);

		// The group keeps exactly one shape selected; square starts selected, matching curShape
		// being set to squareShape below.
		ButtonGroup bg = new ButtonGroup();
		bg.add(squareShapeButton);
		bg.add(circleShapeButton);
		bg.add(ovalShapeButton);
		bg.add(starShapeButton);
		bg.add(heartShapeButton);

		squareShapeButton.setSelected(true);

		setButtonUI(squareShapeButton);
		setButtonUI(circleShapeButton);
		setButtonUI(ovalShapeButton);
		setButtonUI(starShapeButton);
		setButtonUI(heartShapeButton);

		// Size Control
		sizeSlider = new FloatSlider(1.0f, 6.0f);
		sizeSlider.setFloatValue(1F);
		sizeSlider.setOpaque(false);
		
		int inset = 1;
		
		// The zoom buttons get a larger inset on Mac.
		if (OSTricks.usingMac) {
			inset = 4;
		}
		
		ImageIcon icon = Tech4Learning
				.getIcon("animation/resources/panelCaptureZoomS.png");
		emsmallenButton = new ToolbarButton(icon, null, inset, false, false);
		emsmallenButton.setOpaque(false);
		emsmallenButton.setContentAreaFilled(false);
		icon = Tech4Learning
				.getIcon("animation/resources/panelCaptureZoomB.png");
		embiggenButton = new ToolbarButton(icon, null, inset, false, false);
		embiggenButton.setOpaque(false);
		embiggenButton.setContentAreaFilled(false);

		emsmallenButton.addActionListener(actionListener);
		embiggenButton.addActionListener(actionListener);

		JToolBar emsmallenToolbar = new JToolBar();
		emsmallenToolbar.setFloatable(false);
		emsmallenToolbar.add(emsmallenButton);

		JToolBar embiggenToolbar = new JToolBar();
		embiggenToolbar.setFloatable(false);
		embiggenToolbar.add(embiggenButton);

		// Every slider change, including those from the zoom buttons, goes through setShapeSize
		// and re-fits the shape.
		sizeSlider.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				setShapeSize(sizeSlider.getFloatValue());
			}
		});
		
		changeSettingsButton = new LocalizedButton("CAMERA_MODE_CHANGE_SETTINGS");
		changeSettingsButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				changeSettings();
			}
		});
		
		sizeToolbar = new JToolBar();
		sizeToolbar.setFloatable(false);
		sizeToolbar.add(emsmallenButton);
		sizeToolbar.add(sizeSlider);
		sizeToolbar.add(embiggenButton);

		// Listens for the client property set by showPanel; the comparison is by identity, which
		// holds because showPanel is passed the card-name constants.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Object newValue = evt.getNewValue();
				
				if("mode change".equals(evt.getPropertyName())) {
					sizeToolbar.setEnabled(newValue == CAPTURE_PANEL);
					emsmallenButton.setEnabled(newValue == CAPTURE_PANEL);
					sizeSlider.setEnabled(newValue == CAPTURE_PANEL);
					embiggenButton.setEnabled(newValue == CAPTURE_PANEL);
					changeSettingsButton.setEnabled(newValue == CAPTURE_PANEL);
				}
				
			}
		});
		
		// Keeps the slider's own height but fixes its width at 160.
		Dimension dim = sizeSlider.getPreferredSize();
		dim.setSize(160, dim.height);
		sizeSlider.setPreferredSize(dim);
		sizeSlider.setMinimumSize(dim);

		// Main Camera pane
		cameraCapturePanel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.gridheight = 1;
		// Two columns so snapshot and freeze can sit side by side when both are shown; every other
		// row spans both.
		c.gridwidth = 2;

		c.gridx = 0;

		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;

		JPanel p = new JPanel();
		p.setBorder(new RoundedBorder());
		p.add(playbackPanel);

		// With fillAndCrop the playback row is centred instead of pinned to the top; later rows
		// are set back to NORTH.
		if (fillAndCrop) {
			c.anchor = GridBagConstraints.CENTER;
		}

		cameraCapturePanel.add(p, c);

		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;

		if (showToolbar) {
			c.gridy++;
			cameraCapturePanel.add(modeToolbar, c);
		}

		if (showToolbar) {
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			cameraCapturePanel.add(sizeToolbar, c);
		}

		if (showSnapshot && showFreeze) {
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;

			c.gridy++;
			c.weightx = 0.5;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			cameraCapturePanel.add(snapshotButton, c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			cameraCapturePanel.add(freezeButton, c);
		} else if (showSnapshot) {
			c.gridy++;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(snapshotButton, c);
		} else if (showFreeze) {
			c.gridy++;
			c.weightx = 0;
			c.weighty = 0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(freezeButton, c);
		}
		
		// The empty panel takes all spare height, pushing the change-settings button to the
		// bottom.
		if (showToolbar) {
			c.gridy++;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			cameraCapturePanel.add(new JPanel(), c);
			
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.weighty = 0.0;
			cameraCapturePanel.add(changeSettingsButton, c);
		}

		cameraCapturePanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraCapturePanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraCapturePanel, Application.workspaceBackground);

		squareShape = createShape("square.snippet");
		circleShape = createShape("circle.snippet");
		ovalShape = createShape("oval.snippet");
		starShape = createShape("star.snippet");
		heartShape = createShape("heart.snippet");
		// Square is the starting shape, matching the initially selected toggle button.
		curShape = squareShape;
		updateShape();

		// Initializing pane
		initLabel = new LocalizedTextArea("DVCameraLibraryObject.Init");
		initLabel.setEditable(false);
		initLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		initLabel.setOpaque(false);
		cameraInitPanel = new JPanel(new GridBagLayout());
		cameraInitPanel.setOpaque(false);

		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;

		c.gridx = 0;

		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;

		// The row index is advanced before the first add, so row 0 stays empty.
		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		cameraInitPanel.add(initLabel, c);

		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		cameraInitPanel.add(new JPanel(), c);

		cameraInitPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraInitPanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraInitPanel, Application.workspaceBackground);

		// Error pane
		errorTextArea = new LocalizedTextArea(new LocalizedString.Basic("DVCameraLibraryObject.Error",
				new String[] { Application.getApplicationName() }));
		errorTextArea.setEditable(false);
		errorTextArea.setOpaque(false);
		errorTextArea.setLineWrap(true);
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
		suggestionTextArea = new LocalizedTextArea("DVCameraLibraryObject.Suggestion");
		suggestionTextArea.setEditable(false);
		suggestionTextArea.setOpaque(false);
		suggestionTextArea.setLineWrap(true);
		suggestionTextArea.setWrapStyleWord(true);
		suggestionTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));

		// Honor the bounds for the text 
		Dimension d1 = new Dimension(200, 50);
		errorTextArea.setMinimumSize(d1);
		errorTextArea.setPreferredSize(d1);
		
		suggestionTextArea.setMinimumSize(d1);
		suggestionTextArea.setPreferredSize(d1);
		
		retryButton = new LocalizedButton(Strings.getDefaultStrings(),
				"DVCameraLibraryObject.Retry");
		retryButton.setFont(preferedFont);

		if (OSTricks.usingMac) {
			retryButton.setUI(new PadButtonUI());
			retryButton.setBorder(null);
		}
		
		retryButton.addActionListener(actionListener);

		cameraErrorPanel = new JPanel(new GridBagLayout());

		c.insets = new Insets(5, 5, 5, 5);
		c.gridheight = 1;
		c.gridwidth = 2;

		c.gridx = 0;

		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTH;

		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(errorTextArea, c);

		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(suggestionTextArea, c);

		c.gridy++;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0;
		cameraErrorPanel.add(retryButton, c);

		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		cameraErrorPanel.add(new JPanel(), c);
		
		cameraErrorPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraErrorPanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraErrorPanel, Application.workspaceBackground);

		setBorder(BorderFactory.createLineBorder(Color.lightGray));
		setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(this, Application.workspaceBackground);

		// Card names double as the values of the "mode change" property; the init card is shown
		// until previewing succeeds.
		add(cameraInitPanel, INIT_PANEL);
		add(cameraCapturePanel, CAPTURE_PANEL);
		add(cameraErrorPanel, ERROR_PANEL);

		showPanel(INIT_PANEL);

	}
	
	/**
	 * Subclasses decide whether the playback is drawn over earlier canvases.
	 */
	protected abstract boolean shouldPaintOnionSkin();

	/**
	 * The shape is re-fitted to the new size before the playback panel is resized to it.
	 */
	public void setCaptureDimension(Dimension d) {
		this.captureDimension = new Dimension(d);
		updateShape();
		resizePlaybackPanel();
	}

	/**
	 * Last size applied to the playback panel, so layout is revalidated only when the computed
	 * size actually changes.
	 */
	Dimension lastSize = null;

	private void resizePlaybackPanel() {

		Dimension size;

		// The available space is the panel less a 40-pixel margin in each dimension; for a preview
		// narrower than that, the preview's full size is used instead. Only widths are compared: a
		// panel of 800x600 gives 760x560, and a 640x480 preview replaces it with 640x480.
		if (fillAndCrop) {

			Dimension absoluteMaxSize = new Dimension(getWidth() - 40,
					getHeight() - 40);

			Dimension maxSize = absoluteMaxSize;

			// If there is a preview panel, stay within its bounds
			VisualCanvasPanel previewPanel = frame.getVisualCanvasPanel();

			if (previewPanel != null) {
				Rectangle previewBounds = previewPanel
						.getBoundsIncludingZoomAndScale();
				Dimension previewDimension = new Dimension(
						previewBounds.width, previewBounds.height);

				maxSize = absoluteMaxSize.width > previewDimension.width
						? previewDimension
						: absoluteMaxSize;
			}

			size = Scaling.scaleDimensionsProportionally(captureDimension,
					maxSize);

			// Before layout the panel's size is 0, so the limit is negative; the 1x1 floor keeps
			// the playback panel from getting an empty or negative size.
			size.width = Math.max(1, size.width);
			size.height = Math.max(1, size.height);
		} else {
			size = captureDimension;
		}

		if (lastSize == null || !lastSize.equals(size)) {
			playbackPanel.setPreferredSize(size);
			playbackPanel.setMinimumSize(size);
			playbackPanel.setMaximumSize(size);
			playbackPanel.setSize(size);

			lastSize = new Dimension(size);
			invalidate();
			validate();
		}
	}

	/**
	 * shapeSize is read from the slider itself; the slider listener passes the same value.
	 */
	public void setShapeSize(float floatValue) {
		shapeSize = sizeSlider.getFloatValue();
		updateShape();
	}

	/**
	 * One listener serves every button and menu item, chosen by event source.
	 */
	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();

			if (src == snapshotButton) {
				doSnapshot();
			} else if (src == freezeButton) {
				// Freezing toggles only while a capture exists; updatePlaybackImage keeps the
				// frozen frame.
				if (capture != null) {
					if (cameraPreviewing) {
						cameraPreviewing = false;
						freezeButton.setIcon(playIcon);
					} else {
						cameraPreviewing = true;
						freezeButton.setIcon(pauseIcon);
					}
				}
			} else if (src == squareShapeButton) {
				if (curShape != squareShape) {
					curShape = squareShape;
					updateShape();
				}
			} else if (src == circleShapeButton) {
				if (curShape != circleShape) {
					curShape = circleShape;
					updateShape();
				}
			} else if (src == ovalShapeButton) {
				if (curShape != ovalShape) {
					curShape = ovalShape;
					updateShape();
				}
			} else if (src == starShapeButton) {
				if (curShape != starShape) {
					curShape = starShape;
					updateShape();
				}
			} else if (src == heartShapeButton) {
				if (curShape != heartShape) {
					curShape = heartShape;
					updateShape();
				}
			} else if (src == emsmallenButton) {
				// Zoom buttons step by 1 and clamp to the slider's range: at 5.5, enlarging gives
				// 6.5, clamped to 6. Setting the slider fires its listener, which updates
				// shapeSize.
				float c = sizeSlider.getFloatValue() - 1.0f;
				if (c < sizeSlider.getFloatMinimum()) {
					c = sizeSlider.getFloatMinimum();
				}

				sizeSlider.setFloatValue(c);
			} else if (src == embiggenButton) {
				float c = sizeSlider.getFloatValue() + 1.0f;
				if (c > sizeSlider.getFloatMaximum()) {
					c = sizeSlider.getFloatMaximum();
				}

				sizeSlider.setFloatValue(c);
			} else if (src == mirrorItem) {
				// Flips the stored preference; updatePlaybackImage reads it on the next live
				// frame.
				boolean b = isMirroring();
				PreferenceManager.roaming.setBoolean(DV_CAMERA_MIRROR_KEY,
						!b);
			} else if (src == copyItem) {
				doCopyCamera();
			} else if (src == retryButton) {
				startPreviewing();
			}

			return;
		}

	};

	/**
	 * putClientProperty fires a property change only when the card differs from the last one
	 * published, so showing the same card twice notifies the listener once.
	 */
	private void showPanel(String p) {
		CardLayout cl = (CardLayout) getLayout();
		cl.show(this, p);
		updateUI();
		putClientProperty("mode change", p);
	}

	/**
	 * Also registers the shared action listener, which is the only place the shape buttons get
	 * one.
	 */
	private void setButtonUI(JToggleButton button) {
		button.setUI(new RoundedBorderUI());
		button.setBorder(new EmptyBorder(3, 4, 3, 4));
		button.setOpaque(false);
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.addActionListener(actionListener);
	}

	/**
	 * Loads a shape from a resource next to this class; anything but exactly one VisualShape, or
	 * any exception, yields null. The stroke is turned off so only the fill forms the mask.
	 */
	private VisualShape createShape(String res) {
		URL url = DVCapturePanel.class.getResource("resources/" + res);

		try {

			VisualMember[] m = VisualMemberFactory.get().create(url, null, null);

			if (m == null || m.length != 1 || !(m[0] instanceof VisualShape)) {
				return null;
			}

			VisualShape shape = (VisualShape) m[0];

			shape.setStrokeActive(false);

			return shape;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void updateShape() {
		if (curShape == null) {
			return;
		}

		// A solid black fill makes the mask fully opaque inside the shape.
		curShape.setFill(Color.black);
		curShape.setFillActive(true);

		// The square is stretched to the whole captureDimension; other shapes keep their
		// proportions, scaled to full height and centred horizontally. A 100x50 oval on 640x480
		// scales by 9.6 to 960x480 at x=-160, so its sides fall outside the image.
		Rectangle2D srcRect = curShape.getBounds();
		double nw = captureDimension.width;
		double nh = captureDimension.height;

		if (curShape != squareShape) {
			double ow = srcRect.getWidth();
			double oh = srcRect.getHeight();
			double hratio = nh / oh;

			nw = (int) (ow * hratio);
			nh = (int) (oh * hratio);
		}

		double nx = (captureDimension.width - nw) * 0.5;
		double ny = (captureDimension.height - nh) * 0.5;
		Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);

		// The shape is transformed in place from its current bounds, so repeated calls re-fit it
		// rather than compounding scales.
		curShape.transform(AffineTransformUtils.createTransform(srcRect,
				dstRect));
		playbackPanel.repaint();
	}

	/**
	 * One capture shared by every panel; created with the frame of the first caller, and share is
	 * called on each request.
	 */
	private static SharedVideoCapture sharedCapture;

	public AbstractVideoCapture getCapture(ApplicationFrame<?> frame) {
		if (sharedCapture == null) {
			sharedCapture = new SharedVideoCapture(frame);
		}

		sharedCapture.share();
		return sharedCapture;
	}

	/**
	 * Drops only the static reference, so the next getCapture builds a new capture.
	 */
	public void reset() {
		sharedCapture = null;
	}

	public void addCaptureChangeListener(ChangeListener l) {
		// Has no effect if no shared capture has been created yet.
		if (sharedCapture != null) {
			sharedCapture.addChangeListener(l);
		}
	}

	/**
	 * Shows the init card at once; when the static test flag is false or the hardware is missing
	 * it returns, leaving the init card up.
	 */
	public void startPreviewing() {
		showPanel(INIT_PANEL);

		if (!isTested() || isMissing()) {
			return;
		}

		synchronized (this) {
			cameraStopping = false;
			cameraStarting = true;
		}

		MiscAWT.runOffEventDispatchThread(false, new Runnable() {

			public void run() {
				_startPreviewing();
			}
		});
	}

	private void _startPreviewing() {
		// The class lock serializes starts and stops across all panels, since they share one
		// capture.
		synchronized (DVCapturePanel.class) {
			synchronized (this) {
				if (!cameraStarting) {
					return;
				}

				cameraStarting = false;
			}

			try {
				// A capture kept from a stop without disposal is reused.
				if (capture == null) {
					capture = getCapture(frame);
				}

				String setupError = capture
						.getSetupError(new Dimension(frame.getCanvas()
								.getWidth(), frame.getCanvas().getHeight()));

				// On a setup error the shared capture is discarded, so the next attempt through
				// Retry builds a fresh one. The cards and controls change on the event dispatch
				// thread, where they are painted, before a stop waiting for the lock runs.
				if (setupError != null) {
					capture.dispose();
					capture = null;
					reset();

					MiscAWT.invokeAndWait(new Runnable() {
						public void run() {
							showPanel(ERROR_PANEL);
						}
					});
				} else {
					MiscAWT.invokeAndWait(new Runnable() {
						public void run() {
							playbackPanel.setCapture(capture);
							freezeButton.setIcon(pauseIcon);
							cameraPreviewing = true;
							showPanel(CAPTURE_PANEL);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels any pending start and shows the init card; with no capture there is nothing to stop.
	 */
	public synchronized void stopPreviewing(final boolean disposeOfCapture) {
		showPanel(INIT_PANEL);
		cameraStarting = false;

		if (capture == null) {
			return;
		}

		if (!isTested() || isMissing()) {
			return;
		}

		cameraStopping = true;

		MiscAWT.runOffEventDispatchThread(false, new Runnable() {

			public void run() {
				_stopPreviewing(disposeOfCapture);
			}
		});

	}

	private void _stopPreviewing(boolean disposeOfCapture) {
		synchronized (DVCapturePanel.class) {
			synchronized (this) {
				if (!cameraStopping) {
					return;
				}

				cameraStopping = false;
			}

			try {
				// Detaching first makes paintComponent return early, so no frames are fetched
				// while the capture stops.
				playbackPanel.setCapture(null);

				if (capture != null) {
					capture.stopPreviewing();

					if (disposeOfCapture) {
						capture.dispose();
					}
				}

				// Without disposal the capture object is kept so a later start can reuse it.
				if (disposeOfCapture) {
					capture = null;
				}

				freezeButton.setIcon(playIcon);
				cameraPreviewing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirroring is on when the preference has never been set.
	 */
	public boolean isMirroring() {
		return PreferenceManager.roaming.getBoolean(
				DV_CAMERA_MIRROR_KEY, true);
	}

	/**
	 * Static, so the probe result is shared by all panels; tested starts true, so isMissing probes
	 * only once tested has been set to false.
	 */
	static boolean tested = true;

	static boolean missing = false;

	/**
	 * @return true if the digivideo capture hardware is missing or non-functional. 
	 */
	public boolean isMissing() {
		// tested is set before probing so the probe runs once; if it throws, missing keeps its
		// previous value. The probe uses a 640x480 setup and always releases the capture
		// afterwards.
		if (!tested) {
			synchronized (DVCapturePanel.class) {
				long s = System.currentTimeMillis();

				tested = true;

				try {
					if (capture == null) {
						capture = getCapture(frame);
					}

					String setupError = capture
							.getSetupError(new Dimension(640, 480));
					missing = setupError != null;

					capture.stopPreviewing();
					capture.dispose();
					capture = null;
				} catch (Exception e) {

					ErrorManager.println(e);
				}

				if (Debugger.isDebugging()) {
					System.out.println("DV Camera Capture Test: "
							+ !missing + " "
							+ (System.currentTimeMillis() - s) + "ms");
				}
			}
		}

		return missing;
	}

	public boolean isTested()
	{
		return tested;
	}

	/**
	 * @return an image containing a snapshot of the current image in the playback panel.
	 */
	public BufferedImage getCaptureImage() {
		return getCaptureImage(false);
	}

	/**
	 * forceUpdate refreshes captureImage first, honouring a freeze. The result is unmasked: with
	 * fillAndCrop it has the captureDimension size, otherwise the frame's own size. Returns null
	 * with no capture or no frame.
	 */
	public BufferedImage getCaptureImage(boolean forceUpdate) {
		if (capture == null) {
			return null;
		}

		if (forceUpdate) {
			playbackPanel.updatePlaybackImage();
		}

		if (captureImage != null) {

			int w = 0;
			int h = 0;

			if (fillAndCrop) {
				w = captureDimension.width;
				h = captureDimension.height;
			} else {
				w = captureImage.getWidth();
				h = captureImage.getHeight();
			}

			BufferedImage playbackImage = ImageUtilities
					.checkoutImage(w, h);

			Graphics2D g2 = playbackImage.createGraphics();
			g2.setComposite(AlphaComposite.SrcOver);

			drawCaptureImage(g2);

			g2.dispose();
			return playbackImage;
		}

		return null;
	}

	/**
	 * With fillAndCrop, aspect ratios are folded to at least 1 so long sides are compared, and the
	 * scale makes the frame cover captureDimension. Canvas 640x480 with a 1280x720 frame: 1.33 is
	 * less than 1.78, so scale is max(480/720, 640/1280) = 0.667.
	 */
	private void drawCaptureImage(Graphics2D g2) {
		double scaleFactor = 1.0;

		int w = captureDimension.width;
		int h = captureDimension.height;

		if (fillAndCrop) {
			double canvasRatio = (double) w / (double) h;
			boolean widthIsLongestDim = true;

			if (canvasRatio < 1.0) {
				canvasRatio = 1 / canvasRatio;
				widthIsLongestDim = false;
			}

			double captureImageRatio = (double) captureImage.getWidth()
					/ (double) captureImage.getHeight();

			if (captureImageRatio < 1.0) {
				captureImageRatio = 1 / captureImageRatio;
			}

			// compare ratios

			if (canvasRatio >= captureImageRatio) {
				scaleFactor = widthIsLongestDim
						? (double) w / (double) (captureImage.getWidth())
						: (double) h / (double) (captureImage.getHeight());
			} else if (canvasRatio < captureImageRatio) {
				scaleFactor = Math.max(
						(double) h / (double) (captureImage.getHeight()),
						(double) w / (double) (captureImage.getWidth()));
			}

			if (scaleFactor != 1.0) {

				// The scale stays on g2; callers dispose it afterwards.
				g2.scale(scaleFactor, scaleFactor);
			}
		}

		int nw = 0;
		int nh = 0;
		int nx = 0;
		int ny = 0;

		// Zoom enlarges the frame and shifts it to keep the centre. Continuing the example at zoom
		// 1: nw 1280, nx = (1280 - 640/0.667)/2 = 160, ny 0, cropping 160 source pixels from each
		// side. At zoom 2: nw 2560, nh 1440, nx 800, ny 360.
		if (fillAndCrop) {
			nw = (int) (captureImage.getWidth() * shapeSize);
			nh = (int) (captureImage.getHeight() * shapeSize);
			nx = (int) ((nw - (captureDimension.width) / scaleFactor) / 2);
			ny = (int) ((nh - (captureDimension.height) / scaleFactor) / 2);
		} else {
			// Without fillAndCrop the frame is stretched to captureDimension times the zoom and
			// centred, regardless of its own proportions.
			nw = (int) (w * shapeSize);
			nh = (int) (h * shapeSize);
			nx = (int) ((nw - w) * 0.5);
			ny = (int) ((nh - h) * 0.5);
		}

		g2.drawImage(captureImage, -nx, -ny, nw, nh, null);
	}

	/**
	 * @return a read-only snippet file containing the capture, or null.
	 */
	public File getCaptureFile() {
		return getCaptureFile(false);
	}

	public FloatSlider getZoomSlider() {
		return sizeSlider;
	}

	public ToolbarButton getReduceZoomButton() {
		return emsmallenButton;
	}

	public ToolbarButton getEnlargeZoomButton() {
		return embiggenButton;
	}

	/**
	 * Counts snippets this panel has produced, used only to name them "Capture 1", "Capture 2" and
	 * so on.
	 */
	private int captureCount = 0;

	/**
	 * @return a read-only snippet file containing the capture, or null.
	 */
	public File getCaptureFile(boolean forceUpdate) {

		if (capture == null) {
			return null;
		}

		if (forceUpdate) {
			playbackPanel.updatePlaybackImage();
		}

		try {
			if (captureImage == null) {
				return null;
			}

			BufferedImage bi = ImageUtilities.copy(captureImage);

			File temp = FileManager.createTempFile(-1, null, "capture", "jpg",
					true);
			JpegImageToolkit.exportJPEG(bi, temp, false);

			VisualShape scaledShape = (VisualShape) curShape.cloneNode();

			Rectangle2D shapeRect = scaledShape.getBounds();
			// The outline is taken before the transform and is used only to test whether the shape
			// is a plain rectangle.
			Shape scaledShapeOutline = scaledShape.getOutline(false);

			int captureWidth = bi.getWidth();
			int captureHeight = bi.getHeight();

			double maskedCaptureWidth = captureWidth;
			double maskedCaptureHeight = captureHeight;

			// The shape is fitted the same way as in updateShape, but against the raw frame size
			// rather than captureDimension.
			if (curShape != squareShape) {
				double shapeWidth = shapeRect.getWidth();
				double shapeHeight = shapeRect.getHeight();

				double heightRatio = maskedCaptureHeight / shapeHeight;

				maskedCaptureWidth = (int) (shapeWidth * heightRatio);
				maskedCaptureHeight = (int) (shapeHeight * heightRatio);
			}

			double maskedCaptureX = (captureWidth - maskedCaptureWidth) * 0.5;
			double maskedCaptureY = (captureHeight - maskedCaptureHeight)
					* 0.5;

			Rectangle2D dstRect = new Rectangle2D.Double(maskedCaptureX,
					maskedCaptureY, maskedCaptureWidth, maskedCaptureHeight);

			AffineTransform transform = AffineTransformUtils.createTransform(
					shapeRect, dstRect);

			scaledShape.transform(transform);

			int pnw = (int) (captureWidth * shapeSize);
			int pnh = (int) (captureHeight * shapeSize);
			int pnx = (int) ((pnw - captureWidth) * 0.5);
			int pny = (int) ((pnh - captureHeight) * 0.5);

			VisualMember member;

			if (RectangleReader.isRectangle(scaledShapeOutline)) {
				// For a rectangle with zoom, the centre of size frame/zoom is kept and its bounds
				// scaled back up. A 640x480 frame at zoom 2 gives a 320x240 image drawn from
				// offset (-160, -120), with bounds set to 640x480.
				if (shapeSize == 1.0f) {
					VisualImage image = new VisualImage(bi, true);
					member = image;
				} else {
					BufferedImage bi2 = ImageUtilities.createBufferedImage(
							(int) (captureWidth / shapeSize),
							(int) (captureHeight / shapeSize),
							BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = bi2.createGraphics();

					g.drawImage(bi, -(bi.getWidth() / 2 - bi2.getWidth() / 2),
							-(bi.getHeight() / 2 - bi2.getHeight() / 2),
							bi.getWidth(), bi.getHeight(), null);
					g.dispose();

					VisualImage image = new VisualImage(bi2, true);
					Rectangle2D bounds = image.getBounds();
					bounds.setFrame(0, 0, bounds.getWidth() * shapeSize, bounds
							.getHeight()
							* shapeSize);
					image.setBounds(bounds);
					member = image;
				}
			} else {

				// The capture itself
				Rectangle2D paintRect = new Rectangle2D.Double(-pnx, -pny, pnw,
						pnh);
				CachingTexturePaint p2 = new CachingTexturePaint(temp,
						paintRect);

				Shape shape = scaledShape.getOutline(false);
				scaledShape = new VisualShape(shape);
				scaledShape.setStrokeActive(false);
				scaledShape.setFill(p2);

				VisualImage image = ApplicationFrame.rasterizeVisualMember(scaledShape, dstRect);
				member = image;
			}

			File temp2;
			temp2 = FileManager.createTempFile(-1, null, "capture",
					"snippet", true);

			captureCount++;
			String captureName = "Capture " + captureCount;
			XMLZipWriter writer = new XMLZipWriter(temp2,
					new XMLDocumentWrapper(member, captureName, temp2.getPath()),
					MetaInfo.EmbeddedPreviews.ALL_CANVASES);
			writer.run();

			// Wrapped as read-only and named after this component's name.
			ReadOnlyFile rof = new ReadOnlyFile(temp2);
			rof.setName(getName());

			return rof;

		} catch (Exception e) {
			return null;
		}
	}

	public void doCopyCamera() {
		ClipboardManager.postClipboardContents(getCaptureFile());
	}

	/**
	 * Get the snapshot.
	 */
	public abstract void doSnapshot();

	/**
	 * These delegate to the capture; with none they do nothing or return null.
	 */
	public void updateControls() {
		if (capture != null) {
			capture.updateControls();
		}
	}

	public JPanel getControls() {
		if (capture != null) {
			return capture.getControls();
		}

		return null;
	}

	public void changeSettings() {
		if(capture == null) {
			return;
		}
		capture.changeSettings(frame);
	}
	
	/**
	 * Stays true while frozen and after a stop that kept the capture.
	 */
	public boolean isCapturing()
	{
		return capture != null;
	}
	
	public static final String INIT_PANEL = "init_panel";

	public static final String CAPTURE_PANEL = "capture_panel";

	public static final String ERROR_PANEL = "error_panel";
	
	/**
	 * Roaming preference key read by isMirroring and toggled from the camera menu.
	 */
	public static final String DV_CAMERA_MIRROR_KEY = "dvcamera.mirror";
}
