/*
 * Builds the export panel: one row per export type, each with an icon, a heading, a description,
 * an optional options accessory and three destination buttons (computer, K12 Share and FTP).
 * Pressing a button gathers that row's options into a map through getOptions, adds the chosen
 * destination under "dest" and passes the map to the SubpanelExecutor. AbstractExportExecutor
 * turns the map into a save location, either through an FTP dialog or through showDialog, and then
 * runs the matching export method. When it is called on the event thread, that export runs on a
 * background thread. updateControls refreshes each accessory and hides the destination buttons
 * that the preferences or getDestinationOptions rule out.
 */
package com.t4l.swing.pm.basic;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.MovieUtilities;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorDialog;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.Accessory;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Export panel listing the available export types and destinations.  You need to 
 * provide a SubpanelExecutor that carries out the export the user chooses. */

public class ExportSubpanel extends JPanel implements ExportOptions {

    private static final long serialVersionUID = 1L;

    /**
     * Receives the options map on every button press; setExecutor keeps it non-null.
     */
    SubpanelExecutor<ExportSubpanel> executor;

    /**
     * Options for image export: a page layout, a file type of JPG or PNG, and a transparency check
     * box shown only while PNG is chosen. read and save convert between these controls and the
     * ImageSaveLocationPane keys.
     */
    public static class ImageAccessory extends Accessory {

        private static final long serialVersionUID = 1L;
        LocalizedLabel layoutLabel = new LocalizedLabel("PixieImageExport.layoutLabel");
        LocalizedLabel fileTypeLabel = new LocalizedLabel("PixieImageExport.formatLabel");
        LocalizedComboBox layoutComboBox = new LocalizedComboBox("PixieImageExport.layoutTip");
        LocalizedComboBox fileTypeComboBox = new LocalizedComboBox("PixieImageExport.formatTip");
        LocalizedCheckBox transparentBackgroundCheckBox = new LocalizedCheckBox("PixieImageExport.transparentBackground");

        public ImageAccessory() {
            InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
            layout.addRow(layoutLabel, layoutComboBox, false);

            JPanel groupedControls = new JPanel(new FlowLayout());
            groupedControls.add(fileTypeComboBox);
            groupedControls.add(transparentBackgroundCheckBox);
            groupedControls.setOpaque(false);
            layout.addRow(fileTypeLabel, groupedControls, false);

            transparentBackgroundCheckBox.setOpaque(false);

            // The order matters: read, save and updateControls treat index 0 as JPG and index 1 as
            // PNG.
            fileTypeComboBox.addItem("JPG");
            fileTypeComboBox.addItem("PNG");

            layoutComboBox.addItem(ImageSaveLocationPane.Format.NORMAL);
            layoutComboBox.addItem(ImageSaveLocationPane.Format.BOOKLET);
            layoutComboBox.addItem(ImageSaveLocationPane.Format.POSTCARD);
            layoutComboBox.addItem(ImageSaveLocationPane.Format.COMICBOOK6);
            layoutComboBox.addItem(ImageSaveLocationPane.Format.TABLETENT);
            layoutComboBox.addItem(ImageSaveLocationPane.Format.TRADINGCARDS);

            // Each item is a Format value, so the renderer shows its icon, localized name and
            // tooltip instead of its toString text.
            layoutComboBox.setRenderer(new LabelCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    ImageSaveLocationPane.Format format = (ImageSaveLocationPane.Format) value;
                    label.setIcon(format.icon);
                    label.setText(format.name.getLocalizedText());
                    label.setToolTipText(format.tooltip.getLocalizedText());
                    return label;
                }
            });
            
            // Switching the file type re-evaluates whether the transparency option applies.
            fileTypeComboBox.addActionListener(new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    updateControls();
                }
            });
        }

        /**
         * Loads the suffix, layout and transparency from the map. The suffix is matched
         * case-insensitively, so "png" selects index 1. An unknown or missing suffix keeps the
         * current choice and falls back to JPG only when nothing is selected yet. Missing layout
         * or transparency values leave those controls unchanged, which is how the empty map from
         * updateControls keeps the current choices.
         */
        @Override
        public void read(Map<String, Object> source) {
            String ext = (String) source.get(ImageSaveLocationPane.KEY_IMAGE_SUFFIX);
            if ("PNG".equalsIgnoreCase(ext)) {
                fileTypeComboBox.setSelectedIndex(1);
            } else if ("JPG".equalsIgnoreCase(ext)) {
                fileTypeComboBox.setSelectedIndex(0);
            } else if (fileTypeComboBox.getSelectedIndex() == -1) {
                fileTypeComboBox.setSelectedIndex(0);
            }

            ImageSaveLocationPane.Format layout = (ImageSaveLocationPane.Format) source.get(ImageSaveLocationPane.KEY_FORMAT);
            if (layout != null) {
                layoutComboBox.setSelectedItem(layout);
            }

            Boolean b = (Boolean) source.get(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND);
            if (b != null) {
                transparentBackgroundCheckBox.setSelected(b);
            }
            
            updateControls();
        }

        /**
         * Transparency is offered only for PNG, which is index 1. For JPG the box is hidden, but
         * save still writes its selected state.
         */
        private void updateControls() {
            boolean offerTransparency = fileTypeComboBox.getSelectedIndex() == 1;
            transparentBackgroundCheckBox.setVisible(offerTransparency);
        }

        /**
         * Writes all three keys every time. The suffix is the item text "JPG" or "PNG", which read
         * accepts back.
         */
        @Override
        public void save(Map<String, Object> dest) {
            dest.put(ImageSaveLocationPane.KEY_IMAGE_SUFFIX, fileTypeComboBox.getSelectedItem().toString());
            dest.put(ImageSaveLocationPane.KEY_FORMAT, layoutComboBox.getSelectedItem());
            dest.put(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND, transparentBackgroundCheckBox.isSelected());
        }
    }

    /**
     * Options for movie export: a size combo box whose items are three labels for podcast, web and
     * full size. The two small sizes are offered only when includeSmallSizes is true, and the
     * labels show dimensions derived from the current canvas size.
     */
    public static class MovieAccessory extends Accessory {

        private static final long serialVersionUID = 1L;
        LocalizedLabel sizeLabel = new LocalizedLabel("ExportSubpanel.sizeLabel");
        LocalizedComboBox sizeComboBox = new LocalizedComboBox("ExportSubpanel.sizeTip");
        LocalizedLabel podcastLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.podcast");
        LocalizedLabel webLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.web");
        LocalizedLabel fullLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.full");
        /**
         * Supplies the document canvas whose size defines the full-size choice. It may be null, in
         * which case a default size is used.
         */
        ApplicationFrame<?> appFrame;
        boolean includeSmallSizes;

        public MovieAccessory(ApplicationFrame<?> appFrame, boolean includeSmallSizes) {
            this.appFrame = appFrame;
            this.includeSmallSizes = includeSmallSizes;
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(3, 3, 3, 3);
            c.weightx = 0;
            add(sizeLabel, c);
            c.gridx++;
            add(sizeComboBox, c);

            // An empty filler with weight 1 takes the spare width so the label and combo box stay
            // at the left.
            JPanel fluff = new JPanel();
            fluff.setOpaque(false);
            c.gridx++;
            c.weightx = 1;
            add(fluff, c);

            sizeComboBox.setRenderer(new LabelCellRenderer());

            // Fills the combo box right away. With a null map, the first selection comes from
            // getDefaultSelectedIndex when small sizes are offered.
            read(null);
        }

        /**
         * Returns the width and height of the editor's canvas, or null when there is no frame,
         * editor or canvas.
         */
        protected Dimension getCurrentSize() {
            DocumentEditor docEditor = appFrame == null ? null : appFrame.getDocumentEditor();
            VisualCanvas canvas = docEditor == null ? 
                    null : docEditor.getCanvas();
            Dimension d = null;
            if (canvas != null) {
                d = new Dimension(canvas.getWidth(), canvas.getHeight());
            }
            return d;
        }

        /**
         * Rebuilds the size list on every call, so the labels follow the canvas size. Full size is
         * the canvas size, or 1024 x 768 when there is no canvas. The podcast and web sizes come
         * from Scaling.scaleDimensionsProportionally against bounds of 320 x 320 and 480 x 480.
         */
        @Override
        public void read(Map<String, Object> values) {
            Dimension currentSize = getCurrentSize();
            Dimension fullSize = currentSize == null ? new Dimension(1024, 768) : currentSize;
            Dimension podcastSize = Scaling.scaleDimensionsProportionally(fullSize, new Dimension(320, 320));
            Dimension webSize = Scaling.scaleDimensionsProportionally(fullSize, new Dimension(480, 480));

            // Stored before the items are removed, because removeAllItems clears the selection.
            int prevSelectedIndex = sizeComboBox.getSelectedIndex();

            sizeComboBox.removeAllItems();

            if (includeSmallSizes) {
                sizeComboBox.addItem(podcastLabel);
                sizeComboBox.addItem(webLabel);
            }

            sizeComboBox.addItem(fullLabel);

            // Each label text is a localized pattern filled with a width and a height; for
            // example, a full size of 1024 x 768 passes "1024" and "768".
            podcastLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.podcast", new String[] { podcastSize.width + "", podcastSize.height + ""}));
            webLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.web", new String[] { webSize.width + "", webSize.height + ""}));
            fullLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.full", new String[] { fullSize.width + "", fullSize.height + ""}));

            // Widens the combo box to the widest label plus 30 pixels so the longest text fits; it
            // is never narrowed here.
            int maxWidth = 0;
            for (int i = 0; i < sizeComboBox.getItemCount(); i++) {
                maxWidth = Math.max(maxWidth, ((JLabel) sizeComboBox.getItemAt(i)).getPreferredSize().width);
            }
            int width = maxWidth + 30;
            if (sizeComboBox.getPreferredSize().width < width) {
                sizeComboBox.setPreferredSize(new Dimension(width, sizeComboBox.getPreferredSize().height));
            }

            // With only the full-size item, index 0 is the only choice. Otherwise a previous
            // selection is restored by index, which lines up because the list holds the same three
            // entries each time. Only the first fill consults the map's "size" value.
            if (!includeSmallSizes) {
                sizeComboBox.setSelectedIndex(0);
            } else if (prevSelectedIndex != -1) {
                sizeComboBox.setSelectedIndex(prevSelectedIndex);
            } else {
                Dimension size = values == null ? null : (Dimension) values.get("size");
                int defaultIndex = getDefaultSelectedIndex(size, podcastSize, webSize);
                sizeComboBox.setSelectedIndex(defaultIndex);
            }
        }

        /**
         * Writes "size" as a fixed 320 x 240 or 480 x 360 for the small choices, whatever
         * dimensions their labels show. Full size writes the canvas size, which is null when there
         * is no canvas.
         */
        @Override
        public void save(Map<String, Object> dest) {
            // The selected item is one of the three label objects, so comparing against each label
            // finds the active choice.
            if (podcastLabel.equals(sizeComboBox.getSelectedItem())) {
                dest.put("size", new Dimension(320, 240));
            } else if (webLabel.equals(sizeComboBox.getSelectedItem())) {
                dest.put("size", new Dimension(480, 360));
            } else {
                Dimension currentSize = getCurrentSize();
                dest.put("size", currentSize);
            }
        }

        /**
         * Maps a saved size to an item index. It returns 0 when the size equals the podcast size,
         * 2 when the size is non-null and differs from the web size, and 1 otherwise, including
         * for a null size. For example, a saved size equal to webSize yields 1.
         */
        protected int getDefaultSelectedIndex(Dimension size, Dimension podcastSize, Dimension webSize) {
            if (size != null && size.width == podcastSize.width && size.height == podcastSize.height) {
                return 0;
            } else if (size != null && (size.width != webSize.width || size.height != webSize.height)) {
                return 2;
            } else return 1;
        }
    }

    /**
     * Export kinds shown as rows. The type string is what doExecute and ExportRunnable branch on,
     * and fileExtension and dialogTitle feed getOptions. IMAGE and MOVIE have no extension, and
     * MOVIE has no dialog title, so getOptions leaves "dialog.title" unset for it.
     */
    public enum Type {
        HTML("html", EXPORT_HTML_ICON, new LocalizedString.Basic("ExportSubpanel.exportHTML.headerLabel"), new LocalizedString.Basic("SaveAsDialogTitle", "HTML"), "html"),
        EPUB("epub", EXPORT_EPUB_ICON, new LocalizedString.Basic("ExportSubpanel.exportEPUB.headerLabel"), new LocalizedString.Basic("SaveAsDialogTitle", "ePub"), "epub"),
        PDF("pdf", EXPORT_PDF_ICON, new LocalizedString.Basic("ExportSubpanel.exportPDF.headerLabel"), new LocalizedString.Basic("SaveAsDialogTitle", "PDF"), "pdf"),
        IMAGE("image", EXPORT_IMAGES_ICON, new LocalizedString.Basic("ExportSubpanel.exportImages.headerLabel"), new LocalizedString.Basic("SaveAsDialogTitle", Strings.Get("ExportSubpanel.Images")), null),
        MOVIE("movie", EXPORT_MOVIE_ICON, new LocalizedString.Basic("ExportSubpanel.exportVideo.headerLabel"), null, null);

        final Icon icon;
        final LocalizedString headerText;
        final LocalizedString dialogTitle;
        final String fileExtension;
        /**
         * Stored under "type" in the options map; it must match the strings tested in doExecute
         * and ExportRunnable.
         */
        final String type;

        Type(String type, Icon icon, LocalizedString headerText, LocalizedString dialogTitle, String fileExtension) {
            this.icon = icon;
            this.type = type;
            this.headerText = headerText;
            this.fileExtension = fileExtension;
            this.dialogTitle = dialogTitle;
        }

        public final Icon getIcon() {
            return icon;
        }

        public final LocalizedString getHeaderText() {
            return headerText;
        }
    }

    /**
     * Turns an options map into a save location and runs the export. Subclasses supply the frame
     * and the per-format export methods; exportImage has a default that opens its own image save
     * dialog.
     */
    public static abstract class AbstractExportExecutor extends SubpanelExecutor<ExportSubpanel> {

        /**
         * Requires non-null "type" and "dest" entries. FTP destinations choose their location from
         * an FTPFileDialog here, and every other destination goes through showDialog. Cancelling
         * either dialog throws UserCancelledException before any export runs.
         */
        @Override
        protected void doExecute(final ExportSubpanel subpanel, Map<String, Object> options) throws Exception {
            final String type = (String) options.get("type");
            String dest = (String) options.get("dest");

            if (type == null) {
                throw new NullPointerException();
            } else if (dest == null) {
                throw new NullPointerException();
            }

            boolean isHTML = "html".equals(type);
            boolean isDirectory = Accessory.getBoolean(options, "is.directory", false);
            boolean isFTP = "ftp".equals(dest);

            final ApplicationFrame<?> appFrame = getApplicationFrame();
            DocumentEditor docEditor = appFrame.getDocumentEditor();
            String docName = docEditor.getName();
            String ext = (String) options.get("file.extension");

            IOLocation saveLoc = null;

            if (isFTP) {
                FTPFileDialog fd = new FTPFileDialog(appFrame);
                // A zipped HTML export is a single file named after the document; for example,
                // "Story" becomes "Story.zip". Unzipped HTML needs a folder. Other types save one
                // file named from the document name and the options' extension.
                if (isHTML) {
                    if (Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false)) {
                        fd.setDirectory(false);
                        fd.setSaveName(docName + ".zip");
                    } else {
                        fd.setDirectory(true);
                    }
                } else {
                    fd.setDirectory(false);
                    fd.setSaveName(docName + '.' + ext);
                }
                fd.pack();
                fd.setVisible(true);
                // A null result means the dialog was cancelled.
                FTPCommons remote = (FTPCommons) fd.getResult();
                if (remote == null) {
                    throw new UserCancelledException();
                } else if (fd.isDirectory()) {
                    saveLoc = new FTPLocation(remote);
                } else {
                    saveLoc = new FTPLocation(remote, fd.getSaveName());
                }
            }

            // saveLoc can only be null here when the destination is not FTP, because the FTP
            // branch either sets saveLoc or throws.
            if (saveLoc == null) {
                WindowManager.preparingDialog();

                saveLoc = showDialog(options, type, isDirectory, dest);

                if (saveLoc == null) {
                    throw new UserCancelledException();
                }
            }

            // Carries the inputs into the export and records any Throwable in error instead of
            // letting it escape, so the caller can decide whether to report it or rethrow it.
            class ExportRunnable implements Runnable {

                String type;
                IOLocation saveLoc;
                ExportSubpanel subpanel;
                Map<String, Object> options;
                ApplicationFrame<?> appFrame;
                Throwable error;

                public ExportRunnable(ApplicationFrame<?> appFrame, String type, IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options) {
                    this.type = type;
                    this.saveLoc = saveLoc;
                    this.subpanel = subpanel;
                    this.options = options;
                    this.appFrame = appFrame;
                }

                public void run() {
                    // All canvases are loaded fully before any exporter reads them.
                    appFrame.loadCanvasesFully(null);
                    try {
                        boolean isHTML = "html".equals(type);
                        boolean isEPUB = "epub".equals(type);
                        boolean isPDF = "pdf".equals(type);
                        boolean isImage = "image".equals(type);
                        boolean isMovie = "movie".equals(type);

                        // Dispatches on the Type string. An unknown type becomes an
                        // IllegalStateException that is stored in error.
                        if (isHTML) {
                            exportHTML(saveLoc, subpanel, options);
                        } else if (isEPUB) {
                            exportEPUB(saveLoc, subpanel, options);
                        } else if (isPDF) {
                            exportPDF(saveLoc, subpanel, options);
                        } else if (isMovie) {
                            exportMovie(saveLoc, subpanel, options);
                        } else if (isImage) {
                            exportImage(saveLoc, subpanel, options);
                        } else {
                            throw new IllegalStateException();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        error = t;
                    }
                }
            }

            final ExportRunnable exportRunnable = new ExportRunnable(appFrame, type, saveLoc, subpanel, options);
            // On the event dispatch thread, the export runs on a separate thread so the interface
            // keeps responding. doExecute then returns at once, and any failure other than a
            // cancellation is shown in an ErrorDialog. On any other thread, the export runs in
            // place and the stored Exception or Error is rethrown to the caller.
            if (SwingUtilities.isEventDispatchThread()) {
                Thread exportThread = new Thread(new Runnable() {
                    public void run() {
                        exportRunnable.run();
                        if (exportRunnable.error != null && !(exportRunnable.error instanceof UserCancelledException)) {
                            ErrorDialog.show(exportRunnable.error, false, true);
                        }
                    }
                }, "ExportSubpanel.doExecute");
                exportThread.start();
            } else {
                exportRunnable.run();
                if (exportRunnable.error instanceof Exception) {
                    throw (Exception) exportRunnable.error;
                } else if (exportRunnable.error instanceof Error) {
                    throw (Error) exportRunnable.error;
                }
            }
        }

        /**
         * Shows a save dialog for a local, K12 Share or FTP destination and returns the chosen
         * location, or null on cancel. The document name seeds the save name; if that name is
         * empty, a localized default is used instead.
         */
        private IOLocation showDialog(Map<String, Object> options, String type, boolean isDirectory, String dest) {
            boolean isHTML = "html".equals(type);
            boolean isMovie = "movie".equals(type);

            boolean isFTP = "ftp".equals(dest);
            boolean isK12Share = "k12share".equals(dest);
            boolean isLocal = "local".equals(dest);

            ApplicationFrame<?> appFrame = getApplicationFrame();
            DocumentEditor docEditor = appFrame.getDocumentEditor();
            String name = docEditor.getName();

            if (name == null || name.length() == 0) {
                name = Strings.Get("HTMLWriter.DefaultPublishName");
            }

            // A missing extension becomes the empty string, which gives a project type of "share."
            // with nothing after it.
            String ext = (String) options.get("file.extension");
            if (ext == null) {
                ext = "";
            }

            String projectType = "share." + ext;

            // An explicit "dialog.title" from getOptions takes priority; otherwise the title is
            // built from the extension.
            String dialogTitle = null;
            if (options.get("dialog.title") != null) {
                dialogTitle = (String) options.get("dialog.title");
            }

            if (dialogTitle == null && ext != null) {
                dialogTitle = Strings.Get("SaveAsDialogTitle", ext);
            } else if (dialogTitle == null)
                dialogTitle = "";

            T4LSaveLocationPane savePane = null;
            // HTML gets an HTMLSavePane. Locally it saves to a .zip when the zip option is set and
            // to a bare name otherwise, while remote HTML always uses no extension. Other types
            // use a plain save pane with the NovelSavePaneUI, and for local movies the default
            // folder is the system videos folder.
            if (isHTML) {
                if (isLocal) {
                    ext = Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false) ? "zip" : "";
                } else {
                    ext = "";
                }
                projectType = "share.html";
                savePane = new HTMLSavePane(appFrame, docEditor, ext, projectType);
            } else {
                savePane = new T4LSaveLocationPane(appFrame, ext);
                if (isLocal) {
                    savePane.putClientProperty("sidebarPreferenceKey", "default.sidebar.loc");
                    if (isMovie) {
                        savePane.putClientProperty("defaultDirectory", new File(SystemConfiguration.myvideos));
                    }
                }
                savePane.setUI(new NovelSavePaneUI(savePane));
            }

            savePane.setSaveName(name);
            savePane.setDirectory(isDirectory);

            IOLocation loc = null;
            if (isLocal) {
                File file = null;
                // The in-app dialog is chosen whenever there are no roaming preferences. When
                // there are, the "export.useNovelDialog" preference decides, and it defaults to
                // whether the system is Windows. In a sandbox the platform dialogs are used
                // instead.
                boolean useNovelDialog = PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getBoolean("export.useNovelDialog", OSTricks.usingWindows);
                if (!Sandbox.isActive() && useNovelDialog) {
                    loc = savePane.showDialog(appFrame, dialogTitle);
                } else if (isHTML || isDirectory) {
                    if (OSTricks.usingMac) {
                        file = MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, ext.isEmpty() ? null : ext);
                    } else {
                        file = MiscFileDialog.saveFolderDialog(null, appFrame, dialogTitle, name);
                    }
                } else {
                    file = MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, ext);
                }

                // The native dialogs return a File, which is wrapped as a FileLocation; the in-app
                // dialog already returns an IOLocation.
                if (file == null && loc == null)
                    return null;
                else if (file != null) {
                    loc = new FileLocation(file);
                }
            } else {
                // uploading to the Internet 

                savePane.setShowsK12Share(true);
                // If the pane does not keep the K12 Share option switched on, no remote dialog is
                // shown and the call counts as cancelled.
                if (!savePane.getShowsK12Share()) {
                    return null;
                }

                // For remote saves, the pane's sidebar is narrowed to one kind of location, K12
                // Share or FTP. The browse button and the navigation row are hidden, so only that
                // service can be chosen.
                NovelSavePaneUI novelUI = (NovelSavePaneUI) savePane.getUI();
                novelUI.setBrowseButtonVisible(false);

                NovelSidebar sidebar = novelUI.getSidebar();
                if (isK12Share) {
                    sidebar.setSidebarLocationTypes(new Class[] { K12ShareSidebarLocation.class });
                } else if (isFTP) {
                    sidebar.setSidebarLocationTypes(new Class[] { FTPSidebarLocation.class });
                }
                novelUI.setNavigationRowVisible(false);

                loc = savePane.showDialog("publishDialog.type", appFrame, dialogTitle);
            }
            return loc;
        }

        /**
         * Returns the frame whose document editor supplies the document name and canvases; it is
         * called again by each dialog and export step.
         */
        public abstract ApplicationFrame<?> getApplicationFrame();

        /**
         * Each export method receives the resolved location and the full options map, and runs on
         * the thread chosen in doExecute.
         */
        public abstract void exportHTML(IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options);

        public abstract void exportEPUB(IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options);

        public abstract void exportPDF(IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options);

        public abstract void exportMovie(IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options);

        /**
         * Default image export. The dest argument is not read; the ImageSaveLocationPane chooses
         * and writes the location itself, with "publishDialog.type" as its type key. Cancelling
         * throws UserCancelledException.
         */
        public void exportImage(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options) {
            final ApplicationFrame<?> appFrame = getApplicationFrame();
            WindowManager.preparingDialog();
            ImageSaveLocationPane d = new ImageSaveLocationPane(appFrame, appFrame.getDocumentEditor(), false);
            d.setDirectory(true);

            // In a sandbox, a native dialog is shown on the event thread instead. The one-element
            // array lets the anonymous Runnable hand the chosen file back, because captured local
            // variables must be final, and the file is read right after the call returns.
            if (Sandbox.isActive()) {
                final File[] file = new File[1];
                MiscAWT.runInEventDispatchThread(true, new Runnable() {
                    
                    public void run() {
                        if (OSTricks.usingMac) {
                            file[0] = MiscFileDialog.saveFileDialog(null, appFrame, Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"), appFrame.getDocumentEditor().getName(), null);
                        }
                        else {
                            file[0] = MiscFileDialog.saveFolderDialog(null, appFrame, Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"), appFrame.getDocumentEditor().getName());
                        }
                    }
                });
                if (file[0] == null) {
                    throw new UserCancelledException();
                }
                // Writes the images straight to the folder picked in the native dialog.
                d.save(new FileLocation(file[0]), "publishDialog.type");
            } else if (d.showDialog("publishDialog.type") == null) {
                throw new UserCancelledException();
            }
        }
    }

    /**
     * Holds the accessory for each export type, filled by addRow; types without an accessory are
     * absent. updateControls and getOptions read it.
     */
    Map<Type, Accessory> accessories = new HashMap<Type, Accessory>();
    /**
     * Framed container shown below the rows; it holds only the global accessory.
     */
    protected DecoratedPanel accessoryPanel = new DecoratedPanel();
    /**
     * Options shared by every type, taken from createAccessory(null). It is null unless a subclass
     * returns one, and when it is null the accessory panel is never added.
     */
    Accessory globalAccessory;
    /**
     * Next free grid row. addRow advances it by 4 for each row, plus 1 when a separator follows.
     */
    private int gridy = 0;

    /**
     * Lays out one row per given type, with separators between rows but none after the last. The
     * optional global accessory and a filler follow the rows.
     */
    public ExportSubpanel(SubpanelExecutor<ExportSubpanel> executor, Type[] exportTypes) {
        setLayout(new GridBagLayout());

        for (int i = 0; i < exportTypes.length; i++) {
            addRow(exportTypes[i], i < exportTypes.length - 1);
        }

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = gridy;
        c.weightx = 1;
        c.weighty = 0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;

        globalAccessory = createAccessory(null);
        if (globalAccessory != null) {
            Inspector.standardize(globalAccessory);
            c.gridy++;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(10, 10, 10, 10);
            accessoryPanel.add(globalAccessory);
            add(accessoryPanel, c);
        }

        // The filler takes all spare vertical space (weighty 1) so the rows stay packed at the
        // top.
        JPanel fluff = new JPanel();
        fluff.setOpaque(false);
        c.weighty = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy++;
        add(fluff, c);

        setOpaque(true);
        // setExecutor throws NullPointerException on a null executor, so construction fails early
        // rather than at the first button press.
        setExecutor(executor);

        // Runs once at the end so the accessories get their first values and unsupported
        // destination buttons start hidden.
        updateControls();

        accessoryPanel.setShadowAngle((float) (Math.PI / 2));
        accessoryPanel.setShadowMaxBlend(0.08f);
        accessoryPanel.setHighlightMaxBlend(0.08f);
        accessoryPanel.setShadowStrokeCount(2);
        accessoryPanel.setHighlightStrokeCount(2);
        accessoryPanel.setCornerSize(4);
        accessoryPanel.setBorderPaint(new Color(0x33000000, true));
        accessoryPanel.setBackground(DecoratedPanel.blendColors(UIManager.getColor("Panel.background"), Color.black, 0.05f));
    }

    /**
     * Public so callers can refresh the panel after the preferences or the document change. Each
     * accessory reads an empty map, so derived text such as the movie sizes from the canvas is
     * refreshed, while current choices are kept wherever each read keeps them.
     */
    public void updateControls() {
        Map<String, Object> emptyMap = new HashMap<String, Object>();
        if (globalAccessory != null) {
            globalAccessory.read(emptyMap);
        }

        Iterator<Type> iter = accessories.keySet().iterator();
        while (iter.hasNext()) {
            Type key = iter.next();
            Accessory accessory = accessories.get(key);
            accessory.read(emptyMap);
        }

        // Only the destination buttons carry a "type" client property, so all other children are
        // skipped. A button is shown when its destination is in getDestinationOptions; FTP and K12
        // Share buttons must also be enabled in the preferences.
        for (int i = 0; i < this.getComponentCount(); i++) {
            Component c = getComponent(i);
            if (c instanceof JComponent) {
                JComponent jc = (JComponent) c;

                Type exportType = (Type) jc.getClientProperty("type");
                if (exportType == null) {
                    continue;
                }

                Set<String> supportedDestinations = getDestinationOptions(exportType);

                if (isButtonType(c, "ftp")) {
                    c.setVisible(FTPPreference.isEnabled() && supportedDestinations.contains("ftp"));
                } else if (isButtonType(c, "k12share")) {
                    c.setVisible(K12SharePreference.isEnabled() && supportedDestinations.contains("k12share"));
                } else if (isButtonType(c, "local")) {
                    c.setVisible(supportedDestinations.contains("local"));
                }
            }
        }
    }

    public void setExecutor(SubpanelExecutor<ExportSubpanel> e) {
        if (e == null)
            throw new NullPointerException();

        executor = e;
    }

    public SubpanelExecutor<ExportSubpanel> getExecutor() {
        return executor;
    }

    public Accessory getGlobalAccessory() {
        return globalAccessory;
    }

    /**
     * Hook for per-type options, called with each type from addRow and once with null for the
     * global accessory. Only HTML and EPUB get an accessory here, and null yields none.
     */
    protected Accessory createAccessory(Type exportType) {
        if (Type.HTML.equals(exportType)) {
            return new HTMLSavePane.HTMLAccessory(false, HTMLSavePane.HTMLAccessory.Options.ZIP_AVAILABLE);
        } else if (exportType == Type.EPUB) {
            return new EPUBAccessory();
        } else {
            return null;
        }
    }

    /**
     * Adds one export row at the current gridy and then advances gridy. The icon spans four grid
     * rows in column 0, and the heading, description and optional accessory stack in column 1. The
     * three destination buttons each span four rows, in columns 2 to 4. For example, with gridy 0
     * the row fills rows 0 to 3, a separator goes at row 4, and the next row starts at row 5.
     */
    void addRow(final Type exportType, boolean addSeparator) {
        JLabel iconLabel = new JLabel();
        LocalizedLabel headerLabel = new LocalizedLabel();
        LocalizedTextArea descriptionTextArea = new LocalizedTextArea();

        LocalizedButton computerButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.computerButton");
        LocalizedButton k12ShareButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.k12ShareButton");
        LocalizedButton ftpButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.ftpButton");
        
        // The "dest" and "type" client properties are how isButtonType, updateControls and the
        // action listener later tell the buttons apart.
        computerButton.putClientProperty("dest", "local");
        k12ShareButton.putClientProperty("dest", "k12share");
        ftpButton.putClientProperty("dest", "ftp");
        
        computerButton.putClientProperty("type", exportType);
        k12ShareButton.putClientProperty("type", exportType);
        ftpButton.putClientProperty("type", exportType);
        
        if (OSTricks.usingMac) {
            computerButton.setUI(new GradientButtonUI());
            k12ShareButton.setUI(new GradientButtonUI());
            ftpButton.setUI(new GradientButtonUI());
        }

        iconLabel.setIcon(exportType.getIcon());
        headerLabel.setText(exportType.getHeaderText());
        descriptionTextArea.setText(getDescription(exportType));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = gridy;
        c.weightx = 0;
        c.weighty = 0;
        c.insets = new Insets(12, 12, 12, 12);
        c.gridheight = 4;
        c.anchor = GridBagConstraints.CENTER;
        add(iconLabel, c);

        c.insets = new Insets(5, 5, 5, 5);
        c.gridx++;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.WEST;
        add(headerLabel, c);

        c.gridy++;
        c.insets = new Insets(0, 5, 5, 5);
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(descriptionTextArea, c);

        Accessory accessory = createAccessory(exportType);
        if (accessory != null) {
            accessories.put(exportType, accessory);
            c.gridy++;
            add(accessory, c);
        }

        c.insets = new Insets(5, 5, 5, 5);
        c.fill = GridBagConstraints.NONE;
        c.gridheight = 4;

        // This changes the Insets object created just above. GridBagLayout copies constraints,
        // insets included, when a component is added, so each button keeps the right inset that
        // was in force at its own add.
        c.insets.right = 15;
        c.gridx++;
        c.gridy = gridy;
        c.weightx = 0;
        add(computerButton, c);
        c.gridx++;
        add(k12ShareButton, c);
        c.gridx++;
        c.insets.right = 30;
        add(ftpButton, c);

        gridy += 4;
        if (addSeparator) {
            c.weightx = 1;
            c.gridx = 0;
            c.gridy = gridy;
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 0);
            c.gridheight = 1;
            add(new JSeparator(), c);
            gridy++;
        }

        descriptionTextArea.setFont(headerLabel.getFont());
        headerLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        // Style 1 is Font.BOLD.
        headerLabel.setFont(headerLabel.getFont().deriveFont(1));
        descriptionTextArea.setWrapStyleWord(true);

        descriptionTextArea.setOpaque(false);
        descriptionTextArea.setEditable(false);

        computerButton.setIcon(EXPORT_COMPUTER_ICON);
        k12ShareButton.setIcon(EXPORT_K12SHARE_ICON);
        ftpButton.setIcon(EXPORT_FTP_ICON);

        computerButton.setHorizontalTextPosition(SwingConstants.CENTER);
        k12ShareButton.setHorizontalTextPosition(SwingConstants.CENTER);
        ftpButton.setHorizontalTextPosition(SwingConstants.CENTER);

        computerButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        k12ShareButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        ftpButton.setVerticalTextPosition(SwingConstants.BOTTOM);

        // One listener serves all three buttons. It builds a fresh options map for this row's
        // type, adds the destination read from the pressed button, and hands both to the executor.
        // Exceptions are printed rather than shown.
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    Map<String, Object> options = getOptions(exportType);

                    Component src = (Component) e.getSource();
                    if (isButtonType(src, "local")) {
                        options.put("dest", "local");
                    } else if (isButtonType(src, "k12share")) {
                        options.put("dest", "k12share");
                    } else if (isButtonType(src, "ftp")) {
                        options.put("dest", "ftp");
                    } else {
                        throw new RuntimeException("unrecognized source: " + e.getSource());
                    }

                    getExecutor().execute(ExportSubpanel.this, options);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        computerButton.addActionListener(actionListener);
        k12ShareButton.addActionListener(actionListener);
        ftpButton.addActionListener(actionListener);
        
        DialogFooter.normalizeButtons(new JButton[] { computerButton, k12ShareButton, ftpButton });
    }

    /**
     * True only for a JComponent whose "dest" client property equals destType; any other component
     * gives false.
     */
    protected boolean isButtonType(Component component, String destType) {
        if (!(component instanceof JComponent))
            return false;

        JComponent jc = (JComponent) component;
        Object type = jc.getClientProperty("dest");
        return destType.equals(type);
    }

    /**
     * Builds the options map for one export. The type's accessory saves first, then the global
     * accessory, so global values replace keys with the same name. The type, dialog title and
     * extension are written last and override both. "is.directory" is true only for IMAGE and
     * HTML; a null type gets only the accessory values plus false.
     */
    public Map<String, Object> getOptions(Type exportType) {
        Map<String, Object> options = new HashMap<String, Object>();
        Accessory accessory = accessories.get(exportType);
    
        if (accessory != null) {
            accessory.save(options);
        }
        if (globalAccessory != null) {
            globalAccessory.save(options);
        }

        if (exportType != null) {
            options.put("type", exportType.type);
            if (exportType.dialogTitle != null) {
                options.put("dialog.title", exportType.dialogTitle.getLocalizedText());
            }
            options.put("file.extension", exportType.fileExtension);
        }

        boolean isDirectory = exportType == Type.IMAGE || exportType == Type.HTML;
        options.put("is.directory", isDirectory);

        return options;
    }

    /**
     * Starts from all three destinations and removes those that are not supported. K12 Share and
     * FTP are removed when their preferences report no support, and both are removed for IMAGE and
     * EPUB. For MOVIE, all three are removed when no movie writer is available, which hides every
     * button in that row.
     */
    protected Set<String> getDestinationOptions(Type exportType) {
        Set<String> s = new HashSet<String>();
        s.add("k12share");
        s.add("local");
        s.add("ftp");

        if (!K12SharePreference.isSupported()) {
            s.remove("k12share");
        }

        if (!FTPPreference.isSupported()) {
            s.remove("ftp");
        }

        if (Type.IMAGE.equals(exportType) || Type.EPUB == exportType) {
            s.remove("k12share");
            s.remove("ftp");
        }

        if (exportType == Type.MOVIE) {
            if (MovieUtilities.getWriter() == null) {
                s.remove("ftp");
                s.remove("k12share");
                s.remove("local");
            }
        }

        return s;
    }

    /**
     * Returns the localized description key for each type; a null type gets an empty key.
     */
    protected LocalizedString getDescription(Type exportType) {
        if (Type.HTML.equals(exportType)) {
            return new LocalizedString.Basic("ExportSubpanel.exportHTML.descriptionText");
        } else if (Type.EPUB == exportType) {
            return new LocalizedString.Basic("ExportSubpanel.exportEPUB.descriptionText");
        } else if (Type.PDF.equals(exportType)) {
            return new LocalizedString.Basic("ExportSubpanel.exportPDF.descriptionText");
        } else if (Type.IMAGE.equals(exportType)) {
            return new LocalizedString.Basic("ExportSubpanel.exportImages.descriptionText");
        } else if (Type.MOVIE.equals(exportType)) {
            return new LocalizedString.Basic("ExportSubpanel.exportVideo.descriptionText");
        } else return new LocalizedString.Basic("");
    }

    /**
     * EPUB option to create a cover. The check box state is mirrored in the KEY_COVER client
     * property so the last choice survives reads that carry no value.
     */
    public static class EPUBAccessory extends Accessory {

        private static final long serialVersionUID = 1L;
        public static String KEY_COVER = "epub.create.cover";
        private JPanel fluff = new JPanel();
        private LocalizedCheckBox createCover = new LocalizedCheckBox("ExportSubpanel.epubCreateCover");

        public EPUBAccessory() {
            setLayout(new GridBagLayout());

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 1;
            add(createCover, c);
            c.gridx++;
            c.weightx = 1;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);
            c.fill = GridBagConstraints.HORIZONTAL;
            add(fluff, c);
            createCover.setOpaque(false);
            fluff.setOpaque(false);

            ActionListener actionListener = new ActionListener() {
                
                public void actionPerformed(ActionEvent e) {
                    // Records each change to the check box so that a later read with an empty map
                    // can restore it.
                    EPUBAccessory.this.putClientProperty(KEY_COVER, createCover.isSelected());
                }
            };
            
            createCover.addActionListener(actionListener);

            read(null);
        }

        /**
         * Reads KEY_COVER from the map, passing the stored client property as the fallback, or
         * false when none is stored. The result is stored back so the property and the check box
         * stay in step.
         */
        @Override
        public void read(Map<String, Object> source) {
            Boolean defaultValue = (Boolean) getClientProperty(KEY_COVER);
            if (defaultValue == null)
                defaultValue = false;
            createCover.setSelected(getBoolean(source, KEY_COVER, defaultValue));
            putClientProperty(KEY_COVER, createCover.isSelected());
        }

        @Override
        public void save(Map<String, Object> dest) {
            // A hidden check box always saves false.
            dest.put(KEY_COVER, createCover.isVisible() && createCover.isSelected());
        }
    }
}
