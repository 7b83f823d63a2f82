package com.t4l.doc.swing;

import com.t4l.tree.DocumentNode;

import javax.swing.JFrame;

/**
 * A window showing one document, whose root node is of type T.
 */
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame {
	private static final long serialVersionUID = 1L;
}
