/*
 * Provides movie and image export for an FRWindow. The constructor stores the window as appFrame
 * and builds an FRExportPanel around an executor, offering the MOVIE and IMAGE types. The panel's
 * getOptions fills in movie defaults, and the executor reads the options map to drive either an
 * AnimationExportHandler or an ImageSaveLocationPane. Requests for HTML, EPUB or PDF throw.
 * getExportableFilter reads the same panel options to decide whether exported output hides the
 * student name.
 */
package com.t4l.frames;

import com.t4l.SystemConfiguration;
import com.t4l.animation.MovieUtilities;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.Accessory;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.io.File;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * The export options (movie and image) for an FRWindow.
 */
public class FRExportOptions {

  /**
   * Assigned in the constructor, after the executor below is created; the executor reads it only
   * when an export method runs, so the later assignment is seen.
   */
  ApplicationFrame<?> appFrame;
  
  SubpanelExecutor<ExportSubpanel> exportExecutor = new ExportSubpanel.AbstractExportExecutor() {

    @Override
    public ApplicationFrame<?> getApplicationFrame() {
      return appFrame;
    }

    @Override
    public void exportHTML(IOLocation loc, ExportSubpanel subpanel,
        Map<String,Object> options) {
      throw new RuntimeException("unsupported export format: html");
    }

    @Override
    public void exportEPUB(IOLocation loc, ExportSubpanel subpanel,
        Map<String,Object> options) {
      throw new RuntimeException("unsupported export format: epub");
    }

    @Override
    public void exportPDF(IOLocation loc, ExportSubpanel subpanel,
        Map<String,Object> options) {
      throw new RuntimeException("unsupported export format: pdf");
    }

    @Override
    public void exportMovie(IOLocation loc, ExportSubpanel subpanel,
        Map<String,Object> options) {
      // The canvases are used only for the default movie size, which reads canvases[0], so at
      // least one canvas must exist when no "size" option is given.
      VisualCanvas[] canvases = appFrame.getCanvases();
  
      TaskDescription td = null;
      try {
  
        // The cast holds because the constructor only accepts an FRWindow.
        VisualTreeAnimation anim = ((FRWindow)appFrame).getDocumentNodeRoot();
        VisualTreeAnimation.ExportableAnimation eAnim = anim.new ExportableAnimation();
  
        // The document lock goes to the export handler so the animation is exported under the same
        // lock as the document.
        Lock docLock = anim.getDocument().getDocumentLock();
        AnimationExportHandler exportHandler = new AnimationExportHandler(appFrame, eAnim, docLock, 10);
        String formatOption = "presentation";
        // Example: with no "size" in the options and a first canvas of 640x480, the movie is
        // exported at 640x480.
        Dimension movieSize = (Dimension)options.get("size");
        if (movieSize == null) {
          movieSize = new Dimension(canvases[0].getWidth(), canvases[0].getHeight());
        }
        String extension = (String)options.get("file.extension");
        int newWidth = movieSize.width;
        int newHeight = movieSize.height;
        // Progress runs from 0 to 100; if anything before this line throws, td stays null and the
        // finally block skips finish().
        td = appFrame.createTaskDescription(0, 100, Strings.Get("Exporting..."), Strings.Get("Exporting"));
        exportHandler.export(td, loc, extension, formatOption, true, newWidth, newHeight);
      } catch (Exception e) {
        ErrorManager.println(e);
      } finally {
        if (td != null) td.finish();
      }
    }

    @Override
    public void exportImage(IOLocation dest, ExportSubpanel subpanel,
        Map<String,Object> options) {
      ImageSaveLocationPane d = new ImageSaveLocationPane(appFrame, appFrame.getDocumentEditor(), false);
      // The preference is stored under the same key that save() is given below.
      PreferenceManager.roaming.setString("imageExport.type", "os");
      ImageSaveLocationPane.Format layout = (ImageSaveLocationPane.Format)options.get(ImageSaveLocationPane.KEY_FORMAT); 
      // A missing format option falls back to NORMAL.
      if (layout == null)
        layout = ImageSaveLocationPane.Format.NORMAL;
      d.setFormat(layout);
      d.setDirectory(true);
      String ext = (String)options.get(ImageSaveLocationPane.KEY_IMAGE_SUFFIX);
      if (ext != null)
        d.setImageSuffix(ext);
      // In NORMAL layout, sequential page names are turned off; other layouts keep the pane's
      // setting.
      if (ImageSaveLocationPane.Format.NORMAL.equals(layout))
        d.setSequencePageNames(false);
      Boolean transparent = (Boolean)options.get(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND);
      // A missing transparency option means an opaque background.
      if (transparent == null)
        transparent = false;
      d.setTransparent(transparent);
      d.save(dest, "imageExport.type");
    } 
    
  };


  class FRExportPanel extends ExportSubpanel {
    private static final long serialVersionUID = 1L;

    public FRExportPanel(SubpanelExecutor<ExportSubpanel> executor, Type[] exportTypes) {
      super(executor, exportTypes);
      // The accessory panel starts hidden.
      accessoryPanel.setVisible(false);
    }

    @Override 
    public Map<String,Object> getOptions(ExportSubpanel.Type exportType) {
      Map<String,Object> options = super.getOptions(exportType);
      if (ExportSubpanel.Type.MOVIE.equals(exportType)) {
        // The unconverted type is preferred; with neither option available the writer's own
        // type is put (a movie that needs no converter).
        if (MovieUtilities.canWriteWithoutConverting())
          options.put("file.extension", MovieUtilities.getUnconvertedFileType());
        else if (MovieUtilities.getConverter() != null)
          options.put("file.extension", MovieUtilities.getConvertedFileType());
        else
          options.put("file.extension", MovieUtilities.getUnconvertedFileType());
        // The default directory is set only when none is remembered yet, so a folder chosen
        // earlier is kept.
        options.put("dialog.title", Strings.getDefaultStrings().get("SaveMovieAs"));
        if (MiscFileDialog.getDefaultDirectory("SaveMovieAs") == null && SystemConfiguration.myvideos != null)
          MiscFileDialog.setDefaultDirectory("SaveMovieAs", new File(SystemConfiguration.myvideos));
      }
      return options;
    }  // getOptions

    @Override
    protected Accessory createAccessory(ExportSubpanel.Type exportType) {
      if (ExportSubpanel.Type.MOVIE.equals(exportType))
        return new MovieAccessory(appFrame, true) {
          // Chooses the preselected size entry. For example, a size equal to podcastSize gives 0,
          // one equal to webSize gives 1, and null or any other size gives 2.
          protected int getDefaultSelectedIndex(Dimension size, Dimension podcastSize, Dimension webSize) {
            if ((size != null) && (size.width == podcastSize.width) && (size.height == podcastSize.height))
              return 0;
            else if ((size != null) && (size.width == webSize.width) && (size.height == webSize.height))
              return 1;
            else
              return 2;
          }
        }; 
      else if (ExportSubpanel.Type.IMAGE.equals(exportType))
        return new ImageAccessory();
      // Export types other than MOVIE and IMAGE get no accessory.
      return null;
    }  // createAccessory
        
  }  // class FRExportPanel
 
  
  /**
   * The types passed to the panel; only these two reach the executor's working methods.
   */
  ExportSubpanel.Type[] exportedTypes = new ExportSubpanel.Type[] { ExportSubpanel.Type.MOVIE, ExportSubpanel.Type.IMAGE };

  ExportSubpanel exportSubpanel;
  
  public FRExportOptions(FRWindow window) {
    appFrame = window;
    exportSubpanel = new FRExportPanel(exportExecutor, exportedTypes);
  }
  
  public ExportableFilter getExportableFilter() {
    // Passing null as the type skips the movie-only branch in getOptions. A missing
    // "hideStudentName" key counts as false, and then null is returned instead of a filter.
    boolean hideName = Accessory.getBoolean(exportSubpanel.getOptions(null), "hideStudentName", false);
    if (hideName)
      return new HideStudentNameFilter();
    return null;
  }
  
} // FRExportOptions
