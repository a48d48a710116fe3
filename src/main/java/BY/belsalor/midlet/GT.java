/*
 * Translation form around a TextField: the "Перевести" link starts a thread that sends the text
 * and the chosen language codes to a Google Translate mobile page, decodes the reply by the
 * charset it names, and puts the cut-out translation into the StringItem's label, which "Заменить"
 * copies back into the field. The remaining public methods forward to that field.
 */
package BY.belsalor.midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.Config;

public class GT extends Form implements Runnable, ItemCommandListener{
	
	TextField input;
	Item text,trans,paste;
	ChoiceGroup languageChoice,targetChoice;
	/**
	 * Codes in the order of the source choices; "auto" is reachable only as a source.
	 */
	String[] lang = {"auto","en","cn","ru"};
	Command ctrans,cpaste;
	
	public GT(String title, String text, int maxSize, int cons){
		super(title);
		append(input = new TextField(title,text,65536,cons));
		append(languageChoice = new ChoiceGroup("Язык", 4, new String [] {"Авто","Английский","Китайский","Русский"},null));
		append(targetChoice = new ChoiceGroup("Перевести на", 4, new String [] {"Русский","Китайский","Английский"},null));
		append(this.text = new StringItem("---",null,Item.HYPERLINK));
		append("\n");
		append(trans = new StringItem(null,"Перевести",Item.HYPERLINK));
		append(paste = new StringItem(null,"Заменить",Item.HYPERLINK));
		paste.setDefaultCommand(cpaste = new Command("Заменить", Command.OK, 2));
		trans.setDefaultCommand(ctrans = new Command("Перевести", Command.OK, 2));
		paste.setItemCommandListener(this);
		trans.setItemCommandListener(this);
	}

	public void commandAction(Command c, Item item){
		// Copies whatever the label holds, which may still be the "---" placeholder or an error
		// text.
		if(c == cpaste)
			input.setString(text.getLabel());
		else if(c == ctrans && input.size() != 0){
			// The network request runs off the UI thread; an empty field starts nothing.
			new Thread(this).start();
		}
	}
	
	public void run(){
		text.setLabel("Перевод...");
		// Targets are listed in reverse of lang, so 3 minus the index maps them: "Русский" at 0
		// gives lang[3] "ru", "Английский" at 2 gives lang[1] "en".
		text.setLabel(this.GoogleTranslate(lang[languageChoice.getSelectedIndex()], lang[3-targetChoice.getSelectedIndex()], input.getString()));
		System.gc();
	}

	private String GoogleTranslate(String ls, String lr, String text){
		String result = fetchPage(Config.property("Translate-Url", "https://translate.google.ru")+"/m?hl=ru&sl="+ls+"&tl="+lr+"&ie=UTF-8&prev=_m&q="+urlEncode(text));
		int i;
		// 26 is the marker's own length, so the result runs from just after it to the next closing
		// div; without the marker, as with the exception text fetchPage returns on failure, the
		// network error message is returned.
		if( (i=result.indexOf("<div dir=\"ltr\" class=\"t0\">")) != -1 ){
			int end = result.indexOf("</div>",i);
			if(end != -1)
				return result.substring(i+26,end);
		}
		return "Ошибка сети";
	}
	private String urlEncode(String text){
		byte[] u;
		try{
			// Every UTF-8 byte, letters included, becomes %XX: "я" is bytes D1 8F and becomes
			// "%D1%8F".
			u = text.replace('\n',' ').getBytes("utf-8");
		}catch(UnsupportedEncodingException e){
			return text;
		}
		String hex = "0123456789ABCDEF";
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < u.length; i++){
			sb.append('%');
			// Masking keeps negative bytes in range: 0xD1 is -47 as a byte, & 0xF0 gives 0xD0, >>
			// 4 gives 13, the digit 'D'.
			sb.append(hex.charAt((u[i]&0xF0)>>4));
			sb.append(hex.charAt(u[i]&0x0F));
		}
		return sb.toString();
	}
	private String fetchPage(String url) {
		try{
			HttpConnection hc = (HttpConnection)Connector.open(url);
			DataInputStream in = hc.openDataInputStream();
			int ch;
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			while((ch = in.read()) != -1)bs.write(ch);
			byte[] data = bs.toByteArray();
			bs.close();
			in.close();
			hc.close();
			byte[] enc = "charset=".getBytes();
			// The encoding is the text between the first "charset=" in the body and the next
			// double quote, e.g. "UTF-8" from a meta tag; without it the platform default is used.
			int start = bytesFind(data,enc);
			int end = 0;
			if( (start) != -1 && (end=bytesFind(data,"\"".getBytes(),start)) != -1){
				byte[] pgenc = new byte[end - (start+enc.length)];
				System.arraycopy(data,start+enc.length,pgenc,0,pgenc.length);
				try{
					return new String(data,new String(pgenc));
				}catch(UnsupportedEncodingException e){}
				return"Кодирование не поддерживается"+new String(pgenc);
			}
			return new String(data);
		}catch(Exception e) {
			return e.toString();
		}
	}
	private int bytesFind(byte[] s, byte[]substr){ return bytesFind(s, substr, 0); }
	/**
	 * Returns the first index at or after starti where substr matches, or -1, also when starti is
	 * past the last possible match.
	 */
	private int bytesFind(byte[] s, byte[] substr, int starti){
		int maxi = substr.length; int maxk = s.length;
		if (maxk < maxi) return -1;
		if (maxk >= maxi) {
			for (int k = starti; k <= maxk - maxi; k++) {
				boolean notequal = false;
				for (int i = 0; i < maxi; i++) {
					if (s[k + i] != substr[i]) {
						notequal = true;
						break;
					}
				}
				if (notequal == false)
					return k;
			}
		}
		return -1;
	}
	public String getString(){
		return input.getString();
	}
	public int size(){
		return input.size();
	}
	public void setString(String s){
		input.setString(s);
	}
	public void delete(int sp, int ep){
		input.delete(sp, ep);
	}
	public int getCaretPosition(){
		return input.getCaretPosition();
	}
	public int getConstraints(){
		return input.getConstraints();
	}
	public int getMaxSize(){
		return input.getMaxSize();
	}
	public void insert(char[] chars, int offset, int length, int position){
		input.insert(chars, offset, length, position);
	}
	public void insert(String s, int i){
		input.insert(s, i);
	}
	public int setMaxSize(int size){
		return input.setMaxSize(size);
	}
	public void setConstraints(int c){
		input.setConstraints(c);
	}
	public void setChars(char[] chars,int offset,int length){
		input.setChars(chars, offset, length);
	}
}
