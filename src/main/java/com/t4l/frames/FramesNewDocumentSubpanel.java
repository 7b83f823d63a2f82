/*
 * Sets up the new-document panel with two page buttons (landscape and widescreen), a custom-size
 * option, and default and standard sizes taken from MoviePreference, each side kept at least 1. A
 * shared action listener on the widescreen, landscape and custom buttons records which choice was
 * pressed last, and isWidescreenSelected and isStandardSelected read that back.
 */
package com.t4l.frames;

import com.t4l.frames.preferences.MoviePreference;
import com.t4l.swing.NewDocumentSubpanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FramesNewDocumentSubpanel extends NewDocumentSubpanel {

    private static final long serialVersionUID = 1;
    private boolean isWidescreen = false;
    private boolean isStandard = false;

    @Override
    protected void initializeComponents() {
        super.initializeComponents();
        // Each click sets both flags from the event source, so at most one is true. Pressing
        // custom clears both, and both are false until any button is clicked.
        ActionListener wideScreenSetter = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                isWidescreen = e.getSource() == widescreenButton;
                isStandard = e.getSource() == landscapeButton;
            }
        };
        widescreenButton.addActionListener(wideScreenSetter);
        landscapeButton.addActionListener(wideScreenSetter);
        createCustomButton.addActionListener(wideScreenSetter);
    }
    @Override
    protected JComponent[] getPageButtons() {
        // Landscape is listed before widescreen.
        return new JComponent[]{landscapeButton, widescreenButton};
    }

    public boolean isWidescreenSelected() {
        return isWidescreen;
    }

    public boolean isStandardSelected() {
        return isStandard;
    }

    @Override
    protected int getDefaultDocumentWidth() {
        // Math.max keeps the width at least 1 even if the preference gives zero or a negative
        // value; the height and the standard size below are clamped the same way.
        Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
        return Math.max(defaultDimension.width, 1);
    }

    @Override
    protected int getDefaultDocumentHeight() {
        Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
        return Math.max(defaultDimension.height, 1);
    }

    @Override
    protected int getStandardDocumentWidth() {
        Dimension d = MoviePreference.getStandardDocumentSize();
        return Math.max(d.width, 1);
    }

    @Override
    protected int getStandardDocumentHeight() {
        Dimension d = MoviePreference.getStandardDocumentSize();
        return Math.max(d.height, 1);
    }

    @Override
    protected String getLandscapeButtonKey() {
        return "FramesProjectMenu.NewProject.Landscape";
    }

    @Override
    protected String getWidescreenButtonKey() {
        return "FramesProjectMenu.NewProject.Widescreen";
    }

    @Override
    protected String getWidescreenPortraitButtonKey() {
        return "";
    }

    @Override
    protected String getPortraitButtonKey() {
        return "";
    }

    @Override
    protected boolean getShowCustomSize() {
        return true;
    }
    @Override
    protected JComponent getPagesComponent() {
        return null;
    }
}
