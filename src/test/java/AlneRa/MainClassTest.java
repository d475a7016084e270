/*
 * Starts the application's main on a side thread and drives its Swing window, reaching private
 * static fields of MainClass by reflection and finding components by searching the window. Each
 * test depends on the state left by the one before it. Any action that opens a modal dialog is
 * queued with invokeLater, so the test thread stays free to wait for the dialog through dialog and
 * close it through press, which returns the option pane's message.
 */
package AlneRa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the real window: main runs once in this JVM (its state is static), and the tests go on
 * in order from the window it leaves. The copy runs unregistered, so the tests of registered
 * jobs enable the disabled control themselves.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainClassTest {

	/**
	 * Made absolute so it compares equal to the File at the tree's root.
	 */
	private static final File storage = new File("storage").getAbsoluteFile();
	/**
	 * User preferences outlive the JVM, so start resets the keys the tests check before main runs.
	 */
	private static final Preferences pref = Preferences.userRoot();
	private static String warning;
	private static JTree tree;
	private static JList<Integer> list;
	private static JEditorPane text;

	@BeforeAll
	static void start() throws Exception {
		storage.mkdirs();
		// a.xml holds packets 101, 102 and 205; only 205 starts with 2, and the same name appears
		// in the first two. b.txt is not XML, and empty.xml has no packets.
		Files.writeString(new File(storage, "a.xml").toPath(), "<packets>"
				+ "<packet number=\"101\"><Отправитель>ТОВ \"Пример\"</Отправитель><Получатель>ФОП Петренко</Получатель><Сумма>1500.00</Сумма></packet>"
				+ "<packet number=\"102\"><Отправитель>ФОП Петренко</Отправитель><Сумма>320.50</Сумма></packet>"
				+ "<packet number=\"205\"><Отправитель>ТОВ \"Другой\"</Отправитель><Сумма>77.00</Сумма></packet></packets>");
		Files.writeString(new File(storage, "b.txt").toPath(), "не пакеты");
		Files.writeString(new File(storage, "empty.xml").toPath(), "<packets/>");
		Files.writeString(new File("license.key").toPath(), "12345-67890");
		// Cleared so the tests can check that a product code is generated while the other key
		// stays absent.
		pref.remove("LCPST");
		pref.remove("PRODUCT_CODE");
		pref.put("DEFAULT_PATH", storage.getPath());

		// main shows a modal warning, so it runs on its own thread; press closes that warning,
		// then join waits up to 20 seconds for main to return.
		Thread main = new Thread(() -> MainClass.main(new String[0]));
		main.start();
		warning = press("OK");
		main.join(20000);
		// These lookups run only after main has returned, so the static fields they read are
		// already set.
		tree = find(MainClass.frame, JTree.class, t -> true);
		list = field("list");
		text = field("text");
	}

	@Test
	@Order(1)
	void startShowsDemoWarningAndWindow() throws Exception {
		String code = pref.get("PRODUCT_CODE", null);
		assertTrue(code.matches("[0-9A-F]{8}"), code);
		assertTrue(warning.contains("демо-режиме") && warning.contains("Код продукта: " + code), warning);
		assertNull(pref.get("LCPST", null));

		assertTrue(MainClass.frame.isShowing());
		// The root comes from the DEFAULT_PATH preference set in start.
		assertEquals(storage, root());
		assertFalse(list.isEnabled());
		assertFalse(this.<JTextField>field("findPacket").isEnabled());
		assertFalse(button("search32.png").isEnabled());
	}

	@Test
	@Order(2)
	void openPacketFile() throws Exception {
		JTextField findPacket = field("findPacket");
		// The text is set beforehand to check that opening a file clears it.
		edt(() -> findPacket.setText("9"));
		// invokeAndWait returns only after the selection listener has parsed the file.
		edt(() -> choose("a.xml"));

		assertEquals(List.of(101, 102, 205), packets());
		assertEquals(101, list.getSelectedValue());
		assertTrue(shown().contains("Отправитель: ТОВ \"Пример\""), shown());
		assertEquals("", findPacket.getText());
		String info = this.<JLabel>field("infolabel").getText();
		assertTrue(info.contains(new File(storage, "a.xml").getPath()), info);

		// Opening b.txt shows a modal error, and invokeAndWait would block until it closed.
		SwingUtilities.invokeLater(() -> choose("b.txt"));
		assertFalse(press("OK").isEmpty());
		assertEquals(List.of(101, 102, 205), packets());
		assertEquals(info, this.<JLabel>field("infolabel").getText());
	}

	@Test
	@Order(3)
	void packetPickedInListIsShown() throws Exception {
		// Cell of row 1, packet 102; the list is disabled in this copy, so it is enabled before
		// the click.
		Rectangle cell = list.getCellBounds(1, 1);
		edt(() -> {
			list.setEnabled(true);
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
						cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
		});

		assertTrue(shown().contains("Сумма: 320.50"), shown());

		// the Up arrow's own action, as the list's key bindings run it
		Object up = list.getInputMap().get(KeyStroke.getKeyStroke("UP"));
		// Running the bound action directly avoids needing keyboard focus; it moves from row 1 to
		// row 0, packet 101.
		edt(() -> list.getActionMap().get(up).actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "")));
		assertEquals(101, list.getSelectedValue());
		assertTrue(shown().contains("Сумма: 1500.00"), shown());
	}

	@Test
	@Order(4)
	void packetFoundByStartOfNumber() throws Exception {
		JTextField findPacket = field("findPacket");
		edt(() -> {
			findPacket.setEnabled(true);
			// Only 205 starts with 2, so it becomes selected.
			findPacket.setText("2");
		});

		assertEquals(205, list.getSelectedValue());
		assertTrue(shown().contains("Сумма: 77.00"), shown());
	}

	@Test
	@Order(5)
	void searchShowsEachHit() throws Exception {
		JButton search = button("search32.png");
		JTextField query = field("findText");
		edt(() -> {
			search.setEnabled(true);
			// The padded upper-case query still highlights the name in its own letter case, so the
			// search trims and ignores case.
			query.setText(" ПЕТРЕНКО ");
		});

		SwingUtilities.invokeLater(search::doClick);
		// By the first prompt, the first hit, 101, is selected and holds one highlight.
		dialog();
		assertEquals(101, list.getSelectedValue());
		Highlight[] marks = text.getHighlighter().getHighlights();
		assertEquals(1, marks.length);
		assertEquals("Петренко", text.getText(marks[0].getStartOffset(), marks[0].getEndOffset() - marks[0].getStartOffset()));
		// Yes moves on to 102; after the second Yes, 205 has no hit, so the end message follows.
		assertEquals("Продолжить поиск?", press("Да"));
		dialog();
		assertEquals(102, list.getSelectedValue());
		assertEquals("Продолжить поиск?", press("Да"));
		assertEquals("Поиск закончен!", press("OK"));

		edt(() -> query.setText("нет такого"));
		SwingUtilities.invokeLater(search::doClick);
		assertEquals("Поиск закончен!\nПОИСК РЕЗУЛЬТАТОВ НЕ ДАЛ!", press("OK"));

		// With an empty list, the search warns instead of searching.
		edt(() -> choose("empty.xml"));
		SwingUtilities.invokeLater(search::doClick);
		assertEquals("Список пакетов пуст!", press("OK"));
	}

	@Test
	@Order(6)
	void printSendsPageToPrinter() throws Exception {
		edt(() -> choose("a.xml"));
		File out = new File(System.getProperty("user.home"), "PDF");
		// Rounded down to a whole second so a file time stored at second precision still counts.
		long since = System.currentTimeMillis() / 1000 * 1000;

		SwingUtilities.invokeLater(button("Печать")::doClick);
		press("OK");
		// The first dialog is a notice and the second is the print dialog; the check then needs a
		// printer on the machine that writes files into the home folder's PDF directory.
		press("Print");
		waitFor(() -> {
			File[] pdfs = out.listFiles();
			if (pdfs != null) for (File pdf : pdfs) if (pdf.lastModified() >= since) return true;
			return false;
		}, 60);
	}

	@Test
	@Order(7)
	void aboutShowsProductCode() throws Exception {
		SwingUtilities.invokeLater(button("about_32.png")::doClick);
		Window about = dialog();

		assertEquals("Product code: " + pref.get("PRODUCT_CODE", null), find(about, JTextField.class, t -> true).getText());
		// The label text contains two spaces.
		assertNotNull(find(about, JLabel.class, l -> "Копия  не зарегистрирована".equals(l.getText())));
		press("Закрыть");
		assertFalse(about.isShowing());
	}

	@Test
	@Order(8)
	void storageFolderBecomesRoot() throws Exception {
		File folder = new File("").getAbsoluteFile();
		SwingUtilities.invokeLater(button("Хранилище")::doClick);
		JFileChooser chooser = find(dialog(), JFileChooser.class, c -> true);
		edt(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});

		// The root changes after the chooser closes, so the test polls for it.
		waitFor(() -> folder.equals(root()), 10);
		assertEquals(folder.getPath(), pref.get("DEFAULT_PATH", null));
	}

	private static File root() {
		return (File) ((DefaultMutableTreeNode) tree.getModel().getRoot()).getUserObject();
	}

	private static void choose(String name) {
		// Only visible rows are checked, and selecting a row fires the tree's open; if several
		// rows share the name, the last one ends up selected.
		for (int row = 0; row < tree.getRowCount(); row++)
			if (tree.getPathForRow(row).getLastPathComponent().toString().equals(name)) tree.setSelectionRow(row);
	}

	private static List<Integer> packets() {
		Integer[] shownList = new Integer[list.getModel().getSize()];
		for (int i = 0; i < shownList.length; i++) shownList[i] = list.getModel().getElementAt(i);
		return List.of(shownList);
	}

	private static String shown() throws Exception {
		// Reads the document's text rather than the HTML source, so the parser's bold tags don't
		// appear.
		return text.getDocument().getText(0, text.getDocument().getLength());
	}

	private static JButton button(String textOrIcon) {
		// The icon is compared by the end of its string form, which the tests give as an image
		// file name.
		return find(MainClass.frame, JButton.class,
				b -> textOrIcon.equals(b.getText()) || String.valueOf(b.getIcon()).endsWith(textOrIcon));
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(String name) throws Exception {
		Field f = MainClass.class.getDeclaredField(name);
		f.setAccessible(true);
		// The get call takes null because the fields are static.
		return (T) f.get(null);
	}

	private static void edt(Runnable r) throws Exception {
		// Blocks the caller until the runnable finishes, so it must not run anything that opens a
		// modal dialog.
		SwingUtilities.invokeAndWait(r);
	}

	private static void waitFor(BooleanSupplier done, int seconds) throws Exception {
		// Polls every 50 ms, up to seconds × 20 tries, then asserts one final check.
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(done.getAsBoolean(), "timed out");
	}

	/** Waits for a showing modal dialog. */
	private static Window dialog() throws Exception {
		// A one-element array lets the lambda hand back its result.
		Window[] showing = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) showing[0] = w;
			return showing[0] != null;
		}, 20);
		return showing[0];
	}

	/** Presses the button named label in the showing dialog and returns the dialog's message. */
	private static String press(String label) throws Exception {
		Window d = dialog();
		JButton button = find(d, JButton.class, b -> label.equals(b.getText()));
		// Both the button and the pane are found before the click closes the dialog; dialogs with
		// no option pane, such as the chooser or print dialog, give null.
		JOptionPane pane = find(d, JOptionPane.class, p -> true);
		edt(button::doClick);
		return pane == null ? null : String.valueOf(pane.getMessage());
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			// Depth-first in component order, checking a component before its children; returns
			// null when nothing matches.
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

}
