/*
 * Captures webcam frames on Windows through WinJNI native calls and hands copies of them to the
 * capture framework. startUpdateThread launches a worker that opens the webcam, trying fallback
 * sizes, while the caller polls until the open attempt is recorded. The worker loops reading
 * frames into a shared byte buffer, copying them into internalImg under its lock and firing change
 * listeners. After a failed read, it closes the device, darkens the last image and polls every 50
 * ms to reopen. getPlaythroughImage copies internalImg into handoutImg, and stopPreviewing or
 * changeSettings end the loop by changing mode and joining the worker.
 */
package com.t4l.animation;

import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * WindowsVideoCapture.java
 * 
 * Webcam capture on Windows through native methods.
 *
 *
 */
public class WindowsVideoCapture extends AbstractVideoCapture {
  
  /**
   * Start at -1 and are set from the requested size in getSetupError, then from the fallback sizes
   * or native values once the webcam opens.
   */
  int imageWidth = -1, imageHeight = -1;
  /**
   * Three bytes per pixel in BGR order; 640 by 480 gives 921600 bytes.
   */
  static byte[] frameBuffer = null;					//buffer for frames captured
  static volatile BufferedImage internalImg = null;			//buffer for image returned from native code
  static BufferedImage handoutImg = null;			//buffer for image given to VideoCapture
  
  Thread updateThread = null;	
  /**
   * Any value other than READING_WEBCAM makes the worker loop exit, and 2 is used as the stop
   * value.
   */
  int mode = 2;											//updating mode
  boolean internalImageEmpty = true;
  
  /**
   * These values drive updateMode. mode compares only against READING_WEBCAM.
   */
  final int READING_WEBCAM = 1, WEBCAM_PROBABLY_UNPLUGGED = 2;
  int updateMode = READING_WEBCAM;
  /**
   * Written by the worker and polled by startUpdateThread to learn whether the open attempt
   * finished and succeeded.
   */
  boolean webcamInitAttempted = false;
  boolean webcamInitSucceeded = false;

  /**
   * Ensures the buffers are of the correct size for the current webcam produced image settings.
   */
  void ensureCorrectBufferSizes() {
    // Size comes from the native side after opening, which may differ from the size requested.
    imageWidth = WinJNI.getImageWidth();
    imageHeight = WinJNI.getImageHeight();
    if (frameBuffer == null || frameBuffer.length != imageWidth * imageHeight * 3) {
    	frameBuffer = new byte[imageWidth*imageHeight*3];
      }
    // The image type TYPE_3BYTE_BGR matches frameBuffer's 3-byte layout, so a whole frame can be
    // copied into the raster in one setDataElements call.
    if (internalImg == null ||
          internalImg.getWidth() != imageWidth ||
          internalImg.getHeight() != imageHeight) {
    	internalImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
      }
    if (handoutImg == null ||
          handoutImg.getWidth() != imageWidth ||
          handoutImg.getHeight() != imageHeight) {
    	handoutImg = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
      }
    }
  
  
  
  
  /**
   * start the update thread, attempting to open the webcam in the process
   */
  int startUpdateThread() {
  	// Reset before the worker starts so the wait loop below blocks until this new attempt reports.
  	webcamInitAttempted = false;
  	webcamInitSucceeded = false;
    Runnable updateRunnable = new Runnable() {
      public void run() {
          // On failure (-1), it retries at 640 by 480 and then at -1 by -1, stopping at the first
          // size that opens; the chosen size stays in imageWidth and imageHeight.
          int status = WinJNI.openWebcam(imageWidth, imageHeight);
          if (status == -1) {
            Dimension[] dimensionsToTry = new Dimension[] { new Dimension(640, 480), 
                                                            new Dimension(-1, -1) };
            for (int i = 0; i < dimensionsToTry.length && status == -1; i++) {
              imageWidth = dimensionsToTry[i].width;
              imageHeight = dimensionsToTry[i].height;
              status = WinJNI.openWebcam(imageWidth, imageHeight);
              }
          	}
          if (status == -1) {
            webcamInitSucceeded = false;
          	}
          else {
          	webcamInitSucceeded = true;
          	}
          // Set after webcamInitSucceeded, so the waiting caller reads a final success value.
          webcamInitAttempted = true;
          if (status == -1) {
            return;
          	}
          mode = READING_WEBCAM;
          ensureCorrectBufferSizes();
        while (mode == READING_WEBCAM){
          if (updateMode == READING_WEBCAM) {
            readFrameFromWebcam();
            fireChangeListeners();
            }
          else if (updateMode == WEBCAM_PROBABLY_UNPLUGGED) {
            // The 50 ms pause limits how often reopening is attempted while the webcam is missing;
            // buffers are resized after reopening because the native size may change.
            tryToSleep(50);
          	int retVal = WinJNI.openWebcam(imageWidth, imageHeight);
          	if (retVal != -1) {
              ensureCorrectBufferSizes();
          		updateMode = READING_WEBCAM;
          		}
          	  }
          }
        // Runs after mode leaves READING_WEBCAM, so stopping the loop releases the device before
        // the thread ends.
        WinJNI.closeWebcam();
        }
      };
      updateThread = new Thread(updateRunnable, "WindowsVideoCapture update thread");
      updateThread.start();
      
      //Wait for update thread to try to initialize the webcam
      while (!webcamInitAttempted){
      	// Polls every millisecond until the worker records its open attempt.
      	tryToSleep(1);
        }
      // Returns 0 on success and -1 on failure, matching the native status convention.
      if (webcamInitSucceeded) {
        return 0;
      	}
      return -1;
    }

  @Override
  public String getSetupError(Dimension size) {
    // The requested size is tried first by the worker; getSetupError returns null on success or an
    // error message otherwise.
    imageWidth = size.width;
    imageHeight = size.height;
    int initializeStatus = startUpdateThread();
    if (initializeStatus == -1) {
      return "Error initializing webcam";
    	}
    return null;
    }
  
  @Override
  public void dispose() {
  	}
  

  
  /**
   * This method gets the playthrough image of the webcam
   * @return Image of frame of playthrough image
   */
  @Override
  public BufferedImage getPlaythroughImage() {
    // Blocks until the worker has written a first frame or the darkened unplugged image.
    while (internalImageEmpty) {
    	tryToSleep(1);
      }
    // Holding internalImg's lock keeps the worker from overwriting it mid-copy. The same
    // handoutImg object is returned each call and is overwritten by the next one.
    synchronized (internalImg) {
    	Graphics2D g = handoutImg.createGraphics();
    	g.drawImage(internalImg, 0, 0, null);
    	g.dispose();
      }
    return handoutImg;
    }
  
  
  
  private void tryToSleep(long millis) {
    try {
    	Thread.sleep(millis);
      }
    catch (InterruptedException e) {
      }
    }
  
  private void showWebcamUnpluggedImage() {
    synchronized (internalImg) {
    	byte[] buffer = new byte[imageWidth * imageHeight * 3];
    	WritableRaster raster = internalImg.getRaster();
    	raster.getDataElements(0, 0, imageWidth, imageHeight, buffer);
    	for (int ctr = 0; ctr < buffer.length; ctr++) {
    		// Masking with 0xFF treats each byte as 0 to 255, so halving darkens the image; a
    		// stored 200 becomes 100 rather than a negative value.
    		int val = buffer[ctr] & 0xFF;
    		val /= 2;
    		buffer[ctr] = (byte)val;
      	}
    	raster.setDataElements(0, 0, imageWidth, imageHeight, buffer);
      }
    }
  
  private void centerText(Graphics2D g, String s, int centerX, int baselineY) {
    FontRenderContext frc = g.getFontRenderContext();
    Rectangle2D bounds = g.getFont().getStringBounds(s, frc);
    // Subtracts half the string's measured width from the centre; width 100 at centerX 320 draws
    // from x 270.
    int width = (int)bounds.getWidth();
  	g.drawString(s, centerX - width / 2, baselineY);
    }

  
  private void readFrameFromWebcam() {
    // A nonzero status is treated as a lost webcam: the device is closed and the worker switches
    // to reopen polling.
    int camstatus = WinJNI.readWebcamFrame(frameBuffer);
    if (camstatus != 0) {
    	WinJNI.closeWebcam();
    	updateMode = WEBCAM_PROBABLY_UNPLUGGED;
    	showWebcamUnpluggedImage();
      // Marked not empty so getPlaythroughImage returns the darkened image instead of waiting.
      internalImageEmpty = false;
      return;
    	}
    synchronized (internalImg) {
    	WritableRaster raster = internalImg.getRaster();
      raster.setDataElements(0, 0, internalImg.getWidth(), internalImg.getHeight(), frameBuffer);
      }
    internalImageEmpty = false;
    }
  
  @Override
  public void startPreviewing() throws Exception { 
    mode = READING_WEBCAM;
    }
  
  @Override
  public void stopPreviewing() throws Exception {
    // Ends the worker loop, then joins so the native webcam is closed before this method returns.
    mode = 2;
    try {
      updateThread.join();
      }
    catch (InterruptedException e) {}
    }
  
  @Override
  public void changeSettings(JFrame jFrame) {
    mode = 2;
    try {
      updateThread.join();
      }
    catch (InterruptedException e) {}
    // The worker is stopped first so the webcam is closed while the native source dialog is shown;
    // the worker is then restarted at the current size.
    WinJNI.showVideoSourceDialog();
    int initializeStatus = startUpdateThread();
    if (initializeStatus == -1) {
      String errMsg = Strings.Get("Frames.changingSettingsError");
      JOptionPane.showMessageDialog(null, errMsg);
      }
    }
  }
