/*
 * Lets an ImageIcon's description be a LocalizedString that is looked up on every read instead of
 * being stored as text.
 */
package com.t4l.i18n;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * An <code>ImageIcon</code> whose description (read by accessibility tools and tooltips) is a
 * {@link LocalizedString}.
 */
public class LocalizedImageIcon extends ImageIcon {

	private static final long serialVersionUID = 1L;

	/**
	 * While non-null it takes precedence over the plain description ImageIcon stores; setting it
	 * back to null brings that stored text back.
	 */
	private LocalizedString localizedDescription;

	/** Creates an icon without an image; subclasses paint their own. */
	public LocalizedImageIcon() {
		super();
	}

	/** @param image the image of this icon. */
	public LocalizedImageIcon(Image image) {
		super(image);
	}

	/** @param description the description of this icon, looked up whenever it is read. */
	public void setDescription(LocalizedString description) {
		localizedDescription = description;
	}

	@Override
	public void setDescription(String description) {
		// Clearing the LocalizedString first makes the plain text the one getDescription returns.
		localizedDescription = null;
		super.setDescription(description);
	}

	@Override
	public String getDescription() {
		if (localizedDescription != null)
			return localizedDescription.getLocalizedText();
		return super.getDescription();
	}
}
