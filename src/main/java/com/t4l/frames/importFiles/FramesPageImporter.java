/*
 * Imports chosen document pages into the Frames window. importPages sorts the pages and collects
 * their nodes through DocumentPage.getNodesToImport. It adds each VisualTreeAnimation node to the
 * window directly and turns every other node into a canvas, then adds those canvases in a single
 * addFramesOrGroups call. Both canvas factory overrides pass their result through
 * frame.resizeCanvas, so imported canvases take the window's sizing.
 */
package com.t4l.frames.importFiles;

import com.google.common.collect.Lists;
import com.t4l.action.AddAction;
import com.t4l.frames.FRWindow;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Frames page importer.
 * 
 * This frame importer will auto-size canvases and provide Frames specific
 * behaviors.
 * 
 */
public class FramesPageImporter extends PageImporter {
	final FRWindow frame;

	public FramesPageImporter(FRWindow frame) {
		super(frame);
		this.frame = frame;
	}

	@Override
	protected boolean isCanvasConvertedToSticker() {
		return true;
	}

	@Override
	public void importPages(List<DocumentPage> selectedPages, TaskDescription td) {
		try {
			List<DocumentNode> nodes = Lists.newArrayList();
			// Sorts the caller's list in place, so nodes are gathered in page order.
			Collections.sort(selectedPages);
			DocumentPage.getNodesToImport(selectedPages, nodes, td);

			List<VisualCanvas> canvasesToAdd = new ArrayList<>();
			Iterator<DocumentNode> iter = nodes.iterator();
			while (iter.hasNext()) {
				DocumentNode node = iter.next();

				// if the node is a FRFile, add it to the window directly
				if (node instanceof VisualTreeAnimation) {
					frame.addFRFile((VisualTreeAnimation) node);
					continue;
				}

				// No file is passed; the canvas is built from the node itself and resized by the
				// override below.
				canvasesToAdd.add(createCanvasFromImport(null, true, td, node.getName(), node));
			}
			if (!canvasesToAdd.isEmpty()) {
				// Canvases are added together only after all nodes are processed; if only
				// animations were found, no call is made.
				VisualCanvas[] canvases = (VisualCanvas[]) canvasesToAdd
				    .toArray(new VisualCanvas[canvasesToAdd.size()]);
				frame.addFramesOrGroups(canvases, AddAction.AddType.NORMAL, false);
			}
		}

		catch (Throwable t) {
			// Every error, including OutOfMemoryError, is printed and swallowed. Animations added
			// before the failure stay in the window, while the canvases collected so far are
			// dropped.
			if (t instanceof OutOfMemoryError) {
				t.printStackTrace();
				return;
			} else {
				t.printStackTrace();
				return;
			}
		}

		finally {
			// Runs on success and failure alike, so the task description is always finished.
			td.finish();
		}
	}

	@Override
	public ImportFilter getImportFilter() {
		return new FramesImportFilter();
	}

	@Override
	public String getImportDialogTitle() {
		return "Frames.importFrames";
	}

	@Override
	public VisualCanvas createCanvasFromImport(File file, boolean cache, TaskDescription taskDescription, String name,
	    DocumentNode v) {
		VisualCanvas returnValue = super.createCanvasFromImport(file, cache, taskDescription, name, v);
		frame.resizeCanvas(returnValue);
		return returnValue;
	}

	@Override
	public VisualCanvas getNewCanvasForMember(VisualMember m, String name, boolean cache) {
		VisualCanvas returnValue = super.getNewCanvasForMember(m, name, cache);
		frame.resizeCanvas(returnValue);
		return returnValue;
	}
}
