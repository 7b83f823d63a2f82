/*
 * Shows a camera's folder as a sidebar location: the file path is the camera file's absolute path,
 * the nickname is the camera's name, and every instance shares one scaled camera-folder icon.
 */
package com.t4l.io.location.sidebar;

import com.t4l.Tech4Learning;
import com.t4l.swing.ScaledIcon;
import com.t4l.swing.library.LibraryUtils;

import javax.swing.Icon;

public class CameraSidebarLocation extends FileSidebarLocation {
  private LibraryUtils.MediaMonitor.CameraLibraryObject camera;
  private static final Icon ICON = new ScaledIcon(Tech4Learning.getIcon("swing/library/resources/cameraFolderIcon.png"), 16);
  
  public CameraSidebarLocation(LibraryUtils.MediaMonitor.CameraLibraryObject camera) {
    this.camera = camera;
    setFilePath(camera.getFile().getAbsolutePath());
  }
  
  @Override
  public boolean isSerializable() {
    // Always false, since each entry depends on the camera object it holds.
    return false;
  }
  
  @Override
  public String getNickname() {
    return camera.getName();
  }

  @Override
  public Icon getIcon() {
    return ICON;
  }
}
