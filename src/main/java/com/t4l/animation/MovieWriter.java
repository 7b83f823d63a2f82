package com.t4l.animation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * <code>MovieWriter</code> is the interface to implement to add a new type
 * of movie creation capabilities to the movie maker workflow.
 * 
 */
public interface MovieWriter {

  /**
   * Keys for the imageSettings maps passed to initialize and addFrame.
   */
  public static final String
    KEY_WIDTH = "width",
    KEY_HEIGHT = "height",
    KEY_QUALITY = "jpeg-quality";
    
  public boolean isSupportedPlatform();
  
  /**
   * Suffix of the files this writer produces, as reported by
   * MovieUtilities.getUnconvertedFileType.
   */
  public String getOutputFileType();
  
  /**
   * Called for each MovieWriter when the movie making process starts.
   * 
   * @param out            The output file
   * @param imageSettings  A <code>Map</code> of <code>String</code>s and <code>Object</code>s
   *                       representing the movie parameters
   * @throws IOException
   */
  public void initialize(File out, Map<String, Object> imageSettings) throws IOException;

  /**
   * This method is called for each frame, in order.
   */
  public void addFrame(BufferedImage image, int frameNumber, Map<String, Object> imageSettings) throws IOException;
  
  /** Adds an audio track from the given file. */
  public void addAudioTrack(File audioFile, int frameRate, int frameCount) throws IOException;
  
  /** Creates the video track. */
  public void addVideoTrack() throws IOException;
  
  /**
   * Finalize the movie, including closing all stream objects after writing finishes.
   * 
   * @param cancelled  <code>true</code> if the user cancelled the movie making process.
   */
  public void close(boolean cancelled) throws IOException;
}
