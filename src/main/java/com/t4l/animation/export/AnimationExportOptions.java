/*
 * A button grid panel that offers export presets for an animation. Each click is turned into a
 * format, an options string and a target size, then passed to every registered ExportListener with
 * runInSeparateThread set. The button set depends on whether a QTAnimationExporter was among the
 * exporters passed in. With one, the panel shows podcast, web, presentation, GIF and image buttons
 * plus a More Options footer button; without one, it shows uncompressed, GIF and image. The
 * handler drives the state setters. exportInProgress blocks new clicks during a threaded export,
 * audioPresent adds a warning before GIF export, and setGifSizeFine enables or disables the GIF
 * button.
 */
package com.t4l.animation.export;

import com.t4l.Tech4Learning;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ExportDocDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.DecoratableIcon;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ButtonGrid;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AnimationExportOptions extends ButtonGrid
{
    private final Icon warningIcon = Tech4Learning.getIcon("resources/warning24.png");
    private final Icon podcastIcon = Tech4Learning.getIcon("animation/export/ipod_button.png");
    private final Icon webIcon = Tech4Learning.getIcon("animation/export/web_button.png");
    private final Icon presentationIcon = Tech4Learning.getIcon("animation/export/presentation_button.png");
    private final Icon uncompressedIcon = Tech4Learning.getIcon("animation/export/presentation_button.png");
    /**
     * Its warning decoration is switched on by setAudioPresent when the animation has audio.
     */
    private final DecoratableIcon gifIcon =
            new DecoratableIcon(Tech4Learning.getIcon("animation/export/gif_button.png"), warningIcon);
    /**
     * Shown while the GIF button is disabled; its warning decoration appears when setGifSizeFine
     * reports an unsupported size.
     */
    private final DecoratableIcon gifDisabledIcon =
            new DecoratableIcon(MiscAWT.getDisabledIcon(Tech4Learning.getIcon("animation/export/gif_button.png")), warningIcon);
    private final DecoratableIcon imageIcon =
            new DecoratableIcon(Tech4Learning.getIcon("animation/export/image_button.png"), warningIcon);

    public ToolbarButton podcastButton = new ToolbarButton(podcastIcon, "AnimationExport.Podcast",
            5, false, false);
    public ToolbarButton webButton = new ToolbarButton(webIcon, "AnimationExport.Web",
            5, false, false);
    public ToolbarButton presentationButton = new ToolbarButton(presentationIcon, "AnimationExport.Presentation",
            5, false, false);
    public ToolbarButton gifButton = new ToolbarButton(gifIcon, "AnimationExport.Gif",
            5, false, false);
    public ToolbarButton imageButton = new ToolbarButton(imageIcon, "AnimationExport.Image",
            5, false, false);
    public ToolbarButton uncompressedButton = new ToolbarButton(uncompressedIcon, "AnimationExport.uncompressed",
            5, false, false);
    /**
     * Footer button, offered only when a QT exporter is present; it hides the current window and
     * opens the fuller export dialog.
     */
    private LocalizedButton moreOptionsButton = new LocalizedButton("AnimationExport.MoreOptions");

    private ApplicationFrame<?> appFrame;
    Animation animation;
    /**
     * Set by the handler's worker thread around a background export; while it is true, clicks are
     * ignored.
     */
    private boolean exportInProgress = false;
    private boolean audioPresent = false;
    /**
     * Listeners are notified in the order they were added.
     */
    ArrayList<ExportListener> exportListeners = new ArrayList<ExportListener>();

    public static interface ExportListener
    {
        public void exportRequested(String type, String typeOptions, boolean scale, int width, int height, boolean runInSeparateThread);
    }

    /**
     * Maps the clicked button to a format, an options string and a size, then notifies the
     * listeners. Podcast asks for 320x240 and web for 480x360, each reading its format from
     * roaming preferences with MP4 as the default. Presentation, uncompressed and GIF use -1,
     * which stands for the animation's own size.
     */
    ActionListener exportListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent event)
        {
            boolean big = true;
            String format = "", options = "";
            int width = -1, height = -1;
            if (event.getSource() == podcastButton)
            {
                format = PreferenceManager.roaming.getString("Podcast.Format", "MP4");
                options = "podcast";
                if (big)
                {
                    width = 320;
                    height = 240;
                }
                else
                {
                    width = 160;
                    height = 120;
                }
            }
            else if (event.getSource() == webButton)
            {
                format = PreferenceManager.roaming.getString("Web.Format", "MP4");
                options = "podcast";
                if (big)
                {
                    width = 480;
                    height = 360;
                }
                else
                {
                    width = 320;
                    height = 240;
                }
            }
            else if (event.getSource() == presentationButton)
            {
                format = PreferenceManager.roaming.getString("Presentation.Format", "MP4");
                options = "podcast";
                if (big)
                {
                    width = -1;
                    height = -1;
                }
                else
                {
                    width = 640;
                    height = 480;
                }
            }
            else if (event.getSource() == uncompressedButton)
            {
                format = MovieUtilities.getUnconvertedFileType();
                options = "uncompressed";
                if (big)
                {
                    width = -1;
                    height = -1;
                }
                else
                {
                    width = 640;
                    height = 480;
                }
            }
            else if (event.getSource() == gifButton)
            {
                format = "GIF";
                if (big)
                {
                    width = -1;
                    height = -1;
                }
                else
                {
                    width = 640;
                    height = 480;
                }
            }
            else if (event.getSource() == imageButton)
            {
                // Image leaves the size at -1 and the options empty; the handler opens an image
                // save pane for this format and ignores both.
                format = "image";
            }
            // While an export is running, a click does nothing and shows no message.
            if (!exportInProgress)
            {
                if (audioPresent && format.equals("GIF"))
                {
                    boolean proceed = MessageDialog.showWarningDialog(
                            appFrame, Strings.Get("gif.export.audioInGifQuestion"), true);
                    // Declining the warning sends no request at all.
                    if (!proceed) return;
                }
                // Exported width/height was not set; use the
                // animation's own dimensions
                if (width == -1 && height == -1 && animation != null)
                {
                    // Example: a presentation click on an 800x600 animation sends 800x600 with
                    // scale true, so the handler wraps the animation in a scaled copy of the same
                    // size.
                    width = animation.getWidth();
                    height = animation.getHeight();
                }
                notifyExportListeners(format, options, true, width, height);
            }
        }
    };
    /**
     * Set once in the constructor; it decides both the button set and whether the More Options
     * footer appears.
     */
    boolean containsQT = false;
    /**
     * Must be positive, because getActionButtons divides by it.
     */
    int buttonsPerRow = 10;

    public AnimationExportOptions(ApplicationFrame<?> appFrame, Animation animation,
                                  int buttonsPerRow, AnimationExporter[] exporters)
    {
        this.appFrame = appFrame;
        this.animation = animation;
        this.buttonsPerRow = buttonsPerRow;
        // containsQT is settled before the button loop below, because that loop calls
        // getActionButtons, which picks its buttons by it.
        for (int i = 0; exporters != null && i < exporters.length; i++)
        {
            if (exporters[i] instanceof QTAnimationExporter)
            {
                containsQT = true;
            }
        }
        installListeners();

        for (AbstractButton[] buttons : getActionButtons())
        {
            for (AbstractButton button : buttons)
            {
                // Skips the null cells that pad the last grid row.
                if (button != null)
                {
                    button.setOpaque(false);
                    button.setRolloverEnabled(true);
                }
            }
        }
        // Setting the disabled icon here is what lets the decoration from setGifSizeFine show
        // while the button is disabled.
        gifButton.setDisabledIcon(gifDisabledIcon);
    }

    private void installListeners()
    {
        // Add listeners
        addActionButtonActionListener(exportListener);

        moreOptionsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // First, make current dialog disappear
                Window ancestor = SwingUtilities.getWindowAncestor(moreOptionsButton);
                // The current window is hidden first; the new dialog is built later through
                // MiscAWT.invokeLater and centred on the screen by setLocationRelativeTo(null).
                ancestor.setVisible(false);
                MiscAWT.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        ExportAnimationPanel exportPanel = new ExportAnimationPanel(appFrame, animation);
                        ExportDocDialog dialog = new ExportDocDialog(exportPanel);
                        dialog.pack();
                        dialog.setLocationRelativeTo(null);
                        dialog.setVisible(true);
                    }
                });
            }
        });
    }

    public void setExportInProgress(boolean exportInProgress)
    {
        this.exportInProgress = exportInProgress;
    }

    public void setAudioPresent(boolean audioPresent)
    {
        // The click handler also reads this flag to decide whether to warn before a GIF export;
        // the decoration and the tooltip change together.
        this.audioPresent = audioPresent;
        gifIcon.setShowDecoration(audioPresent);
        if (audioPresent) gifButton.setToolTipText(Strings.Get("gif.export.audioInGifTip"));
        else gifButton.setToolTipText(Strings.Get("AnimationExport.GifTip"));
    }

    public void setGifSizeFine(boolean gifSizeFine)
    {
        // Both this method and setAudioPresent set the GIF tooltip, so whichever is called last
        // decides its text.
        gifDisabledIcon.setShowDecoration(!gifSizeFine);
        gifButton.setEnabled(gifSizeFine);
        if (!gifSizeFine) gifButton.setToolTipText(Strings.Get("gif.export.unsupportedGifTip"));
        else gifButton.setToolTipText(Strings.Get("AnimationExport.GifTip"));
    }

    public void addExportListener(ExportListener l)
    {
        exportListeners.add(l);
    }

    private void notifyExportListeners(String type, String typeOptions,
                                       boolean scale, int width, int height)
    {
        for (ExportListener listener : exportListeners)
        {
            // Every listener is told to run the export in a separate thread.
            listener.exportRequested(type, typeOptions, scale, width, height, true);
        }
    }

    @Override
    public LocalizedString getHeader()
    {
        return new LocalizedString.Basic("ExportDialogPreferencesTitle");
    }

    @Override
    public JComponent[] getFooterControls()
    {
        // More Options is offered only when a QT exporter is present.
        if (containsQT)
            return new JComponent[]{moreOptionsButton};
        else
            return new JComponent[]{};
    }

    @Override
    public JComponent getControls()
    {
        return null;
    }

    @Override
    public AbstractButton[][] getActionButtons()
    {
        // Five buttons with QT, otherwise three.
        AbstractButton[] buttons;
        if (containsQT)
        {
            buttons = new AbstractButton[]{
                    podcastButton,
                    webButton,
                    presentationButton,
                    gifButton,
                    imageButton,
            };
        }
        else
        {
            buttons = new AbstractButton[]{
                    uncompressedButton,
                    gifButton,
                    imageButton
            };
        }

        // Ceiling division: 5 buttons at 3 per row give 5/3 = 1 plus 1 for the remainder, so 2
        // rows.
        int rows = buttons.length / buttonsPerRow + ((buttons.length % buttonsPerRow > 0) ? 1 : 0);
        AbstractButton[][] grid = new AbstractButton[rows][buttonsPerRow];

        for (int row = 0; row < rows; row++)
        {
            for (int column = 0; column < buttonsPerRow; column++)
            {
                int i = row * buttonsPerRow + column;
                // Cells past the last button stay null; in that 2x3 grid, the sixth cell is null.
                AbstractButton b = i < buttons.length ? buttons[i] : null;
                grid[row][column] = b;
            }
        }
        return grid;
    }

    @Override
    public void updateControls()
    {
    }

    public void setAnimation(Animation animation)
    {
        // Only stores the animation; the click handler later reads it for the default size and
        // More Options reads it for its panel, while audio and GIF state are set separately by the
        // caller.
        this.animation = animation;
    }
}
