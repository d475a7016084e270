/*
 * Shows a folder as a tree whose folder nodes load their entries only when they are first
 * expanded, and opens a selected file as a packet file. Selecting a file passes it to the shared
 * MainClass.parser. On success, it refreshes the packet list, clears the find field and updates
 * the info line. On failure, it shows the error message and leaves everything as it was.
 */
package AlneRa;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The storage tree. A folder's node reads its subfolders and files when it is first opened.
 * Choosing a file opens it as a packet file.
 */
public class FileTree extends JPanel {

	/**
	 * With asksAllowsChildren true, each node's allowsChildren flag (set from isDirectory) decides
	 * leafness, so an unloaded folder still shows an expand handle.
	 */
	private final DefaultTreeModel model = new DefaultTreeModel(null, true);
	private final JTree tree = new JTree(model);

	public FileTree(File dir){
		super(new BorderLayout());
		add(new JScrollPane(tree), BorderLayout.CENTER);

		tree.addTreeWillExpandListener(new TreeWillExpandListener(){

			@Override
			public void treeWillExpand(final TreeExpansionEvent e) {
				// Expanding again adds nothing, because addChildren skips a node that already has
				// children.
				addChildren((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
			}

			@Override
			public void treeWillCollapse(final TreeExpansionEvent e) {
			}

		});

		tree.addTreeSelectionListener(new TreeSelectionListener(){

			@Override
			public void valueChanged(final TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				// Selection also fires for folders and on deselection, when node is null, so only
				// regular files are opened.
				if (node != null && ((File) node.getUserObject()).isFile()) open((File) node.getUserObject());
			}

		});

		updateNodes(dir);
	}

	/** Shows dir as the new root. */
	public void updateNodes(File dir){
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(dir, true);
		// The first level is filled before setRoot so the root's entries show at once.
		addChildren(root);
		model.setRoot(root);
	}

	private void addChildren(DefaultMutableTreeNode node){
		// listFiles returns null for a file or an unreadable folder, which leaves it empty; an
		// empty folder is listed again on every expansion.
		File[] files = node.getChildCount() == 0 ? ((File) node.getUserObject()).listFiles() : null;
		if (files == null) return;
		// File ordering compares path names, so folders and files are mixed together.
		Arrays.sort(files);
		for (final File file : files) {
			node.add(new DefaultMutableTreeNode(file, file.isDirectory()){

				@Override
				public String toString() {
					// Only the name is shown; tests locate rows by this text.
					return file.getName();
				}

			});
		}
	}

	private void open(File file){
		try {
			MainClass.parser.parse(file);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(MainClass.frame, e.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
			// The parser keeps its earlier packets when it throws, so the list and info line stay
			// unchanged.
			return;
		}
		MainClass.updatePacketList(MainClass.parser.packetList);
		MainClass.eraseFindPacket();
		MainClass.updateInfo("Открыт файл " + file.getPath() + ", пакетов: " + MainClass.parser.packetList.size());
	}

}
