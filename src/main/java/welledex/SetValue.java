/*
 * Shows a modal dialog with a label and text field on one row and OK and Cancel buttons on the
 * next. Once the dialog closes, the caller reads OK and newvalue.
 */
package welledex;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

// set a value via a popup

public class SetValue extends Dialog implements ActionListener {


public int newvalue = 0;
public boolean OK = false;
private int oldvalue;
String what;
public TextField text;
public Button OKB;
public Button CancelB;

public SetValue(Frame parent,String what,String defval)  {
	super(parent,"Enter New Value",true);
	setSize(300,100);
	this.what = what;
	// defval must parse as an integer, or this throws NumberFormatException.
	oldvalue = Integer.parseInt(defval);
	
	setLayout(new GridLayout(0,1));
	
	// text label, input text field
	Container ps = new Panel();
	String s = "Enter new value for "+what;
	ps.add(new Label(s));
	text = new TextField(defval.length()+2);
	text.setText(defval);
	ps.add(text);
	text.addActionListener(this);
	add(ps);
	
	// buttons
	ps = new Panel();
	OKB = new Button("OK");
	ps.add(OKB);
	OKB.addActionListener(this);
	CancelB = new Button("Cancel");
	ps.add(CancelB);
	CancelB.addActionListener(this);
	add(ps);	
	}	
/**
 * Text that does not parse as an integer gives 0 instead of an exception.
 */
private int parse(String s) {
int v=0;
	try {
		v = Integer.parseInt(s);
		}
	catch(Exception e) {}
	return(v);		
	}
public void actionPerformed(ActionEvent evt)  {
	// Pressing Enter in the field replaces the text with the parsed value, so "abc" shows as "0".
	if(evt.getSource() == text) {
		newvalue = parse(text.getText()); 
		text.setText(Integer.toString(newvalue));
		}
	else if(evt.getSource() == OKB) {
		// OK sets newvalue, while Cancel leaves it at any value set earlier by Enter.
		newvalue = parse(text.getText());
		OK = true;
		dispose();
		}
	else if(evt.getSource() == CancelB) {
		OK = false;
		dispose();
		}
	}
}
