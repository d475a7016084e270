/*
 * Starts the viewer and owns its single window. main looks for a key in license.key or in user
 * preferences and checks it natively, stores a natively read product code, then builds a maximized
 * frame with a folder tree, an HTML packet view, a packet-number list with a prefix box, a toolbar
 * for folder choice, printing, text search and About, and a status line. Static fields are the
 * shared state: parser holds packetList and packet bodies, and every way of choosing a packet ends
 * in showPacket. Without an accepted key the list, prefix box and search button are disabled.
 */
package AlneRa;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class MainClass {

	private static final int frameWidth = 800;
	private static final int frameHeight = 400;
	private static final int borderInsets = 5;
	private static final int borderGaps = 5;
	private static final int e_panelWidth = 150;
	private static final int treeWidth = 200;
	private static final int textWidth = 400;
	/**
	 * Public so About can center on it; it is still null while main shows its error and demo-mode
	 * dialogs, so those get a null parent.
	 */
	public static JFrame frame;
	private static JPanel panel;
	private static JScrollPane sp;
	private static FileTree tree;
	private static JEditorPane text;
	private static JTextField findPacket;
	/**
	 * Scratch URL reused for each toolbar icon's classpath lookup.
	 */
	private static URL file;
	/**
	 * User-root preferences node holding LCPST (the accepted key), PRODUCT_CODE and DEFAULT_PATH
	 * across runs.
	 */
	private static Preferences pref = Preferences.userRoot();
	/**
	 * Platform default documents folder; main replaces it with DEFAULT_PATH when that key holds a
	 * non-empty path.
	 */
	private static File defaultDir = FileSystemView.getFileSystemView().getDefaultDirectory();
	private static JTextField findText;
	/**
	 * Shows packet numbers. The prefix box and the text search turn parser.packetList.indexOf
	 * results into list indexes, so the list's data must be that same list in the same order.
	 */
	private static JList<Integer> list = new JList<>();
	private static JLabel infolabel = new JLabel();
	/**
	 * Shared packet source: the prefix box, showPacket and the search all read its packetList or
	 * getPacketBody.
	 */
	public static XMLParser parser = new XMLParser();
	private static Boolean authcopy  = false;;

	public static void updateInfo(String info){
		infolabel.setText(info);
	}
	
	/**
	 * Copies the numbers into an array for setListData, selects the first one and renders it; for
	 * an empty list there is no index 0, nothing is selected and showPacket returns early.
	 */
	public static void updatePacketList(ArrayList<Integer> packetList){
		Integer[] arr = new Integer[packetList.size()];
		for (int i = 0; i < packetList.size(); i++) arr[i]= packetList.get(i);
		list.setListData(arr);
		list.setSelectedIndex(0);
		showPacket();
	}
	
	public static void eraseFindPacket(){
		findPacket.setText("");
	}

	private static void showPacket(){
		Integer selected = list.getSelectedValue();
		// nothing selected (e.g. empty packet list)
		if (selected == null) return;
		// A null body leaves the previous packet's text on screen; otherwise the parts are joined
		// in order into one HTML string.
		ArrayList<String> packetText = parser.getPacketBody(selected.intValue());
		if (packetText!= null){
			String serial = "";
			for (String str : packetText) serial += str;
			text.setText(serial);
			// Scrolls the view back to the top of the new packet.
			text.setCaretPosition(0);
			// Keeps GridBagLayout from shrinking the scroll pane below the editor's current size.
			sp.setMinimumSize(new Dimension(text.getWidth(), text.getHeight()));
			text.repaint();
		}
	}

	public static void main(String[] args) {

		// license.key is looked up in the process working directory.
		File f = new File(new File(".") + File.separator + "license.key");
		String s = null;
		
		if (Files.exists(Paths.get(f.getPath()))){	
			// The byte length sizes the char buffer; CP1251 decodes one byte to one char, so a
			// 10-byte file needs exactly 10 chars.
			int l = (int)f.length();
			// An empty file leaves s null, so the key stored in preferences is tried instead.
			if (l != 0){
				char[] cbuf = new char[l];
				InputStreamReader isr = null;
				try {
					isr = new InputStreamReader (new FileInputStream(f),"CP1251");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				int read = 0;
				try {
					read = isr.read(cbuf);
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Builds the key from only the chars the single read returned.
				s = new String(cbuf, 0, read);
			}
		}
		
		// Falls back to the key saved under LCPST by an earlier run that accepted it.
		if (s == null)  s = pref.get("LCPST", null);
		if (s != null){
			VPC hw = new VPC();
			// A zero result from v2gtvpk marks the copy as registered and saves the key, so later
			// runs work without license.key.
			if (hw.v2gtvpk(s) == 0){
				authcopy = true;
				pref.put("LCPST", s);
			}
		}
		
		String pc = null;
		// UnsatisfiedLinkError, thrown when the native library cannot load, is an Error and needs
		// its own catch; a null code makes pref.put throw NullPointerException. Each failure shows
		// its message and leaves pc null, which then appears in the demo-mode notice.
		try{
			ProductCode hw = new ProductCode();
			pc = hw.getProductCode();
			pref.put("PRODUCT_CODE", pc);		
		} catch (NullPointerException e){
			JOptionPane.showMessageDialog(frame, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		} catch (UnsatisfiedLinkError e){
			JOptionPane.showMessageDialog(frame, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		} catch (SecurityException e){
			JOptionPane.showMessageDialog(frame, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		} catch (Exception e){
			JOptionPane.showMessageDialog(frame, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
		}

		// Shown before the frame exists; pc is null here if the lookup failed.
		if (!authcopy) JOptionPane.showMessageDialog(frame, "Программа рабоает в демо-режиме.\n Код продукта: " + pc, "Копия не зарегстрирована", JOptionPane.WARNING_MESSAGE);

		frame =  new JFrame("KSEF View");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		Image img = new ImageIcon(MainClass.class.getClassLoader().getResource("resources/msdc32.png")).getImage(); 
		frame.setIconImage(img);

		panel = new JPanel(new BorderLayout());


		//************** Инициализация западной панели ****************
		JPanel w_panel = new JPanel(new BorderLayout(borderGaps,borderGaps));
		w_panel.setBorder(new EmptyBorder(new Insets(0,borderInsets,0,borderInsets)));


		String path = pref.get("DEFAULT_PATH", "");
		// An empty DEFAULT_PATH means no folder was chosen yet.
		if (path.length() != 0) defaultDir = new File(path);
		tree = new FileTree(defaultDir);
		tree.setBorder(BorderFactory.createLineBorder(Color.GRAY));	
		// getHeight is 0 before layout; only the 200-pixel width matters, as the west slot
		// stretches the tree to the window height.
		tree.setPreferredSize(new Dimension(treeWidth, tree.getHeight()));
		w_panel.add(tree, BorderLayout.CENTER);
		panel.add(w_panel, BorderLayout.WEST);
		//**************************************************************




		//*********** Инициализация центральной  панели *****************
		JPanel c_panel = new JPanel();
		c_panel.setBackground(Color.GRAY);
		c_panel.setBorder(BorderFactory.createLineBorder(Color.GRAY,10));
		c_panel.setLayout(new GridBagLayout());
		// One cell with vertical fill and full weights: the scroll pane takes the panel's height
		// but keeps its preferred width inside the gray panel.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = 3;
		constraints.gridheight = 1;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.VERTICAL;
		constraints.weightx=1;
		constraints.weighty=1;

		text = new JEditorPane();
		text.setPreferredSize(new Dimension(textWidth,text.getHeight()));
		text.setAutoscrolls(true);
		text.setEditable(false);
		// Packet bodies are rendered as HTML.
		text.setContentType("text/html");

		sp  = new JScrollPane(text);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setMinimumSize(new Dimension(text.getWidth(),text.getHeight()));
		c_panel.add(sp,constraints);

		panel.add(c_panel, BorderLayout.CENTER);
		//**************************************************************





		//*********************** Инициализация восточной панели ********** 
		JPanel e_panel = new JPanel(new BorderLayout(borderGaps,borderGaps));
		e_panel.setPreferredSize(new Dimension(e_panelWidth,e_panel.getHeight()));
		e_panel.setBorder(new EmptyBorder(new Insets(0,borderInsets,0,borderInsets)));

		findPacket = new JTextField();
		// Every edit selects the first number in packetList whose decimal text starts with the
		// box's text and renders it; with packets 105, 120, 12, typing 12 selects 120. Emptying
		// the box selects the first packet, since every string starts with the empty string. The
		// three callbacks run the same search.
		findPacket.getDocument().addDocumentListener(new DocumentListener(){

			@Override
			public void removeUpdate(final DocumentEvent e) {
				for(Integer packet : parser.packetList) {
					if (packet.toString().startsWith(findPacket.getText())){
						list.setSelectedIndex(parser.packetList.indexOf(packet));
						list.ensureIndexIsVisible(parser.packetList.indexOf(packet));
						showPacket();
						break;
					}
				}
			}

			@Override
			public void insertUpdate(final DocumentEvent e) {

				for(Integer packet : parser.packetList) {
					if (packet.toString().startsWith(findPacket.getText())){
						list.setSelectedIndex(parser.packetList.indexOf(packet));
						list.ensureIndexIsVisible(parser.packetList.indexOf(packet));
						showPacket();
						break;
					}
				}

			}

			@Override
			public void changedUpdate(final DocumentEvent e) {

				for(Integer packet : parser.packetList) {
					if (packet.toString().startsWith(findPacket.getText())){
						list.setSelectedIndex(parser.packetList.indexOf(packet));
						list.ensureIndexIsVisible(parser.packetList.indexOf(packet));
						showPacket();
						break;
					}
				}

			}

		});

		e_panel.add(findPacket, BorderLayout.NORTH);

		JScrollPane sp_list = new JScrollPane(list);
		sp_list.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Demo mode: packets cannot be picked by mouse, keys or prefix.
		if (!authcopy) {
			list.setEnabled(false);
			findPacket.setEnabled(false);
		}
		e_panel.add(sp_list, BorderLayout.CENTER);

		panel.add(e_panel,BorderLayout.EAST);
		//************************************************************


		Box box = new Box(BoxLayout.LINE_AXIS);
		box.setBorder(BorderFactory.createEmptyBorder(borderInsets, borderInsets, borderInsets, borderInsets));

		//************* Инициализация кнопки "Выбрать хранилище"
		JButton storageButton = new JButton("Хранилище");
		file = MainClass.class.getClassLoader().getResource("resources/database32.png");
		storageButton.setIcon(new ImageIcon(file));
		storageButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(final ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				// Opens at the saved DEFAULT_PATH, or at defaultDir when none is saved; only
				// folders can be chosen.
				String s = pref.get("DEFAULT_PATH", defaultDir.getAbsolutePath());
				chooser.setCurrentDirectory(new File(s));

				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setApproveButtonText("Выбрать");
				int r = chooser.showDialog(null, "Выбор рабочего каталога");

				if (r == JFileChooser.APPROVE_OPTION)
				{
					// Saving first means the next start opens this folder; the tree is then
					// rebuilt from it.
					pref.put("DEFAULT_PATH", chooser.getSelectedFile().getAbsolutePath());
					tree.updateNodes(chooser.getSelectedFile());
				}

			}

		});
		box.add(storageButton);
		box.add(Box.createRigidArea(new Dimension(10, 0)));
		//*********************************************************************



		//************* Инициализация кнопки "Печать"
		JButton printButton = new JButton("Печать");
		file = MainClass.class.getClassLoader().getResource("resources/printer32.png");
		printButton.setIcon(new ImageIcon(file));
		printButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(final ActionEvent e) {


				try {

					MessageFormat head = new MessageFormat("");
					MessageFormat foot = new MessageFormat("");
					PrinterJob pj = PrinterJob.getPrinterJob();
					// pageDialog returns the default page unchanged on cancel, so printing
					// continues with it.
					PageFormat pf = pj.pageDialog(pj.defaultPage());
					Paper paper = pf.getPaper();
					// Ten points on every side: a 612 by 792 page gets an imageable area at (10,
					// 10) of 592 by 772.
					final double margin = 10.0;
					// The paper chosen in pageDialog stays; the printable area is that paper less
					// the margin on each side, and the editor's printable pages through it.
					paper.setImageableArea(margin,margin,paper.getWidth()-2*margin,paper.getHeight()-2*margin);
					pf.setPaper(paper);
					pf.setOrientation(PageFormat.PORTRAIT);


					// Header and footer formats are empty; the editor's current packet is what
					// gets printed.
					pj.setPrintable(text.getPrintable(head, foot), pf);

					// Prints only if the user confirms the print dialog.
					if (pj.printDialog()) pj.print();

				} catch (PrinterException err) {
					System.err.println(err);
				}
			}

		});

		box.add(printButton);
		box.add(Box.createRigidArea(new Dimension(20,0)));
		//*********************************************************************



		//*********************************************************************
		box.add(new JLabel("Поиск:"));
		box.add(Box.createRigidArea(new Dimension(10,0)));
		findText = new JTextField();
		findText.setMargin(new Insets(0,10,0,10));
		findText.setFont(new Font(findText.getFont().getFontName(), Font.PLAIN, 20));
		findText.setHorizontalAlignment(JTextField.LEFT);
		box.add(findText);

		box.add(Box.createRigidArea(new Dimension(5,0)));
		//*********************************************************************

		

		//************* Инициализация кнопки "Обзор документов для поиска"
		final JButton searchButton = new JButton();
		file = MainClass.class.getClassLoader().getResource("resources/search32.png");

		searchButton.setIcon(new ImageIcon(file));
		if (!authcopy) searchButton.setEnabled(false);

		searchButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(final ActionEvent e) {
				// found records whether any packet matched, which selects the final message.
				boolean found = false;
				// An empty box does nothing; an empty packetList shows an error and the loop below
				// runs no times, so no closing message follows.
				if (findText.getText().isEmpty()) return;

				if(parser.packetList.isEmpty())
					JOptionPane.showMessageDialog(frame, "Список пакетов пуст!", "Поиск", JOptionPane.ERROR_MESSAGE);

				// Each packet body, lowercased, is parsed in a scratch HTML pane; while its text
				// from position onward contains the trimmed, lowercased query, the packet is
				// selected and shown, the match is found in the visible editor and highlighted,
				// and position moves past it before the user is asked whether to go on.
				for(Integer packet : parser.packetList) {
					ArrayList<String> packetText = parser.getPacketBody(packet);
					JEditorPane pane = new JEditorPane(); pane.setContentType("text/html");
					String serial = "";
					if (packetText != null){
						for (String str : packetText) serial += str;
					}
					pane.setText(serial.toLowerCase());
					int position = 0;

					try {
						while (pane.getDocument().getText(position, pane.getDocument().getLength() - position).contains(findText.getText().trim().toLowerCase())){
							found = true;

							list.setSelectedIndex(parser.packetList.indexOf(packet));
							list.ensureIndexIsVisible(parser.packetList.indexOf(packet));
							showPacket(); 

							int startPos = -1;
							try {
								startPos = text.getDocument().getText(position, text.getDocument().getLength() - position).toLowerCase().
										indexOf(findText.getText().trim().toLowerCase());
							} catch (BadLocationException err) {
								System.err.println(err);
								break;
							}

							// Worked case: query ab, position 0, match at 7 gives startPos 7 and
							// endPos 9, so 7 to 9 is highlighted and position becomes 9 for the
							// next pass.
							int endPos = startPos + findText.getText().trim().length();

							try {
								text.getHighlighter().addHighlight(position + startPos, position + endPos, 
										new DefaultHighlighter.DefaultHighlightPainter(Color.LIGHT_GRAY));
							} catch (Exception err) {
								System.err.println(err);
								break;
							}

							text.repaint();
							if (startPos != -1) {
								position += endPos;
								text.setCaretPosition(position);
							} 

							Object[] options = {"Да", "Нет"};
							int res = JOptionPane.showOptionDialog(frame, "Продолжить поиск?", "Поиск", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,null, options, options[0]);
							// No, or closing the dialog, ends the whole search at once, without
							// the closing message.
							if (res == JOptionPane.NO_OPTION || res == JOptionPane.CLOSED_OPTION) return;
						}

					} catch (HeadlessException err) {
						System.err.println(err);
					} catch (BadLocationException err) {
						System.err.println(err);
					}

					// A reference comparison with the last element of packetList decides when the
					// closing message, with the no-results line if nothing matched, is shown.
					if (packet == parser.packetList.get(parser.packetList.size() - 1)){
						String str =  "Поиск закончен!";

						if (!found) str += "\nПОИСК РЕЗУЛЬТАТОВ НЕ ДАЛ!";

						JOptionPane.showMessageDialog(frame, str, "Поиск" , JOptionPane.INFORMATION_MESSAGE);
					}


				}
			}

		});

		box.add(searchButton);
		box.add(Box.createRigidArea(new Dimension(8, 0)));
		//*********************************************************************



		//************* Инициализация кнопки "О программе"
		JButton aboutButton = new JButton();
		file = MainClass.class.getClassLoader().getResource("resources/about_32.png");
		aboutButton.setIcon(new ImageIcon(file));
		aboutButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(final ActionEvent e) {
				// A fresh dialog per click, told whether the copy is registered.
				new About().create(authcopy);

			}

		});
		box.add(aboutButton);
		panel.add(box, BorderLayout.NORTH);
		//*********************************************************************




		//************* Инициализация среднего низа
		Box infobox = new Box(BoxLayout.LINE_AXIS);
		infobox.setBorder(BorderFactory.createEmptyBorder(borderInsets, borderInsets, borderInsets, borderInsets));
		JLabel bottomlabel = new JLabel();
		bottomlabel.setText("Информация.       ");
		infobox.add(bottomlabel);
		infobox.add(infolabel);
		panel.add(infobox, BorderLayout.SOUTH);
		//*********************************************************************





		frame.add(panel);		
		// 800 by 400 is the normal size kept behind the maximized state.
		frame.setSize(frameWidth,frameHeight);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);

		frame.setVisible(true);
		

		// The listener is added after the frame is shown. It reacts once a selection by mouse or
		// keys settles. Programmatic selections call showPacket directly as well.
		list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(final ListSelectionEvent e) {
				if(!e.getValueIsAdjusting()){	
					showPacket();
				}
			}
		});




	}


}
