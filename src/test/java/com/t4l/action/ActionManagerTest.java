/*
 * Each test gets a new instance, and so a new document whose canvas group holds the five canvases
 * c[0] to c[4] in that order, edited through the editor's action manager m. Perform, undo and redo
 * only queue work on the manager's thread. Tests therefore wait on an action ID with
 * waitForAction, or poll settle until nothing is pending. Undo and redo are queued without an ID,
 * so only settle covers them.
 */
package com.t4l.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ActionManagerTest {
	VisualTreeAnimation anim = new VisualTreeAnimation(1);
	VisualCanvas[] c = new VisualCanvas[5];
	ActionManager m = new DocumentEditor(anim, "test", null).getActionManager();

	public ActionManagerTest() {
		for (int i = 0; i < c.length; i++)
			anim.getVisualCanvasGroup().add(c[i] = new VisualCanvas(Color.white, 10, 10));
	}

	/**
	 * Polls because undo and redo have no ID to wait on. The pending count includes both queued
	 * and running tasks.
	 */
	static void settle(ActionManager m) throws InterruptedException {
		while (m.getPendingActionCount() > 0)
			Thread.sleep(5);
	}

	List<DocumentNode> children() {
		return Arrays.asList(anim.getVisualCanvasGroup().getChildArray());
	}

	@Test
	public void testRemoveThenUndoRestoresIndexes() throws Exception {
		// The nodes are given out of order. After the undo they must be back at indexes 3, 0 and
		// 4, so the whole list again equals c.
		RemoveAction remove = new RemoveAction(m.newActionContext(), new DocumentNode[] { c[3], c[0], c[4] });
		m.perform(remove);
		m.waitForAction(remove.getActionID());
		assertEquals(Arrays.asList(c[1], c[2]), children());
		m.undo();
		settle(m);
		assertEquals(Arrays.asList(c), children());
		m.redo();
		settle(m);
		assertEquals(Arrays.asList(c[1], c[2]), children());
	}

	@Test
	public void testCombinedActionDoesInOrderAndUndoesInReverse() throws Exception {
		Action first = new SetValueAction(m.newActionContext(), new DocumentNode[] { c[0] }, "k", "1", null);
		// Both actions set the same key. Undoing second and then first ends at null. Undoing first
		// and then second would leave "1", the value from before second.
		Action second = new SetValueAction(m.newActionContext(), new DocumentNode[] { c[0] }, "k", "2", null);
		m.perform(new CombinedAction(m.newActionContext(), first, second));
		settle(m);
		assertEquals("2", c[0].getValue("k"));
		m.undo();
		settle(m);
		assertNull(c[0].getValue("k"));
	}

	@Test
	public void testLockedNodeStopsAction() throws Exception {
		// A second editor of the same document. Its locks belong to another owner, so they block
		// m.
		ActionManager other = new DocumentEditor(anim, "other", null).getActionManager();
		RemoveAction remove = new RemoveAction(m.newActionContext(), new DocumentNode[] { c[1] });
		// The transaction number is arbitrary, but releaseLocks must be given the same one.
		assertTrue(other.acquireLocks(7, DocumentNodeLock.lockProperties(c[1])));
		try {
			m.perform(remove);
			fail("the remove action ignored the lock");
		} catch (LockedException e) {
		}
		try {
			// The test expects the constructor itself to throw when the node is locked.
			new SetValueAction(m.newActionContext(), new DocumentNode[] { c[1] }, "k", "v", null);
			fail("the value action ignored the lock");
		} catch (LockedException e) {
		}
		// A release only removes entries with this owner, the same number and an equal lock.
		other.releaseLocks(7, DocumentNodeLock.lockProperties(c[1]));
		m.perform(remove);
		settle(m);
		assertNull(c[1].getParent());
	}

	@Test
	public void testIdleManagerEndsItsThread() throws Exception {
		m.perform(new SetValueAction(m.newActionContext(), new DocumentNode[] { c[0] }, "k", "1", null));
		settle(m);
		// The manager's thread ends after a second idle. This loop allows up to five seconds for
		// every thread of that name to go.
		for (long end = System.currentTimeMillis() + 5000; hasManagerThread(); Thread.sleep(50))
			assertTrue("an idle manager's thread is still running", System.currentTimeMillis() < end);
	}

	/**
	 * Matches by name, so the thread of any manager counts.
	 */
	static boolean hasManagerThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("ActionManager"))
				return true;
		return false;
	}
}
