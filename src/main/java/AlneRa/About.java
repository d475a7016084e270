/*
 * Builds and shows a modal, fixed 300 by 260 dialog: a classpath logo, a centered HTML text block,
 * a read-only field with the product code kept in user preferences, a red unregistered notice when
 * the caller passes false, and a close button that disposes the dialog. All widgets are fields
 * created with the instance, and create wires them into a fresh panel tree; MainClass builds a new
 * About for each click. Placement reads MainClass.frame, which must already be built when create
 * runs.
 */
package AlneRa;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class About {

	private final int aboutWidth = 300;
	private final int aboutHeight = 260;
	
	JDialog about = new JDialog();
	JLabel text = new JLabel();
	/**
	 * Public, but its starting text is always overwritten in create by one of two product-code
	 * messages.
	 */
	public JTextField pcode = new JTextField("license");
	JLabel img = new JLabel();
	JButton button = new JButton("Закрыть");
	private final int borderInsets = 10;
	
	public void create(boolean authcopy){
	
		about.setTitle("Про программу");
		about.setSize(new Dimension(aboutWidth,aboutHeight));
		about.setResizable(false);
		
		about.setIconImage(new ImageIcon(MainClass.class.getClassLoader().getResource("resources/msdc32.png")).getImage());
		about.setModal(true);
		// The title bar's close button disposes the dialog as Close does.
		about.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		about.add(panel);
		
		ImageIcon logo = new ImageIcon(MainClass.class.getClassLoader().getResource("resources/logo.png"));
		img.setIcon(logo);
		img.setAlignmentX(Component.CENTER_ALIGNMENT);
		img.setBorder(new EmptyBorder(borderInsets,0,0,0));
		panel.add(img);
		
		text.setHorizontalAlignment(JTextField.CENTER );
		text.setBorder(new EmptyBorder(new Insets(borderInsets,borderInsets,borderInsets,borderInsets)));
		
		text.setText("<html>" + "<p align = \"center\">" + "<font color=\"blue\"> " + 
		"Права на программу принадлежат <br>" + "ТОВ \"Пример\"" + "<br>" + "</font>" + "</p>" + 
		"<p align = \"left\"> " + "Разработка: Иванов И.И." + " <br>" + "<font color=\"black\"> " +
		"Версия 1.0b" + " <br>" + "</font>" + "</p>" + 
		"<p align = \"center\">" + "Kyiv - 2015" + " <br>" + "</p>" + "</html>");
		
		text.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(text);
		
		JPanel bottomPanel = new JPanel();
		pcode.setPreferredSize(new Dimension(260,20));
		Preferences pref = Preferences.userRoot();
		// Reads the key MainClass.main stores after a successful native lookup; the value persists
		// across runs, and when the key has never been written the null default selects the
		// fallback text.
		String pc = pref.get("PRODUCT_CODE", null);
		if (pc != null) pcode.setText("Product code: " + pc); else pcode.setText("Product code is null");
		pcode.setHorizontalAlignment(JTextField.CENTER);
		pcode.setEditable(false);
		bottomPanel.add(pcode);
		
		if (!authcopy){
			JLabel copyState = new JLabel("Копия  не зарегистрирована");
			copyState.setForeground(Color.RED);
			copyState.setHorizontalAlignment(JLabel.CENTER);
			copyState.setAlignmentX(Component.CENTER_ALIGNMENT);
			copyState.setPreferredSize(new Dimension(260,20));
			bottomPanel.add(copyState);
		}
		
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		bottomPanel.add(button);
		panel.add(bottomPanel);
		
		button.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(final ActionEvent e) {
				
				about.dispose();
			}
			
		});
		
		// Uses the frame's width and height, not its location: a 1280 by 720 frame gives (640-150,
		// 360-130) = (490, 230) in screen coordinates.
		about.setLocation(MainClass.frame.getWidth()/2-aboutWidth/2,MainClass.frame.getHeight()/2-aboutHeight/2);
		// The dialog is modal, so this call blocks until Close or the title bar disposes it.
		about.setVisible(true);
	}
	
}
