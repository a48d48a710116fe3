/*
 * Brightness form with two linked gauges, fine 0–100 and coarse 0–10, both seeded from the static
 * iLight so the level carries into each new form; moving either gauge updates iLight, mirrors it
 * onto the other gauge and applies it to the backlight.
 */
package BY.belsalor.midlet;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public class B extends Form implements ItemStateListener{
	
	public static int iLight = 100; 

	public void itemStateChanged(Item item){
		try{
			// Gauges are told apart by their maximum: fine value 73 sets coarse 7, coarse value 4
			// sets iLight 40.
			if(((Gauge)item).getMaxValue() > 10){
				iLight = ((Gauge)item).getValue();
				((Gauge)get(1)).setValue(iLight / 10);
			}else{
				iLight = ((Gauge)item).getValue() * 10;
				((Gauge)get(0)).setValue(iLight);
			}
			DeviceControl.setLights(0, iLight);
		}catch(Exception e){
		}
	}
	
	public B(String label){
		super(label);
		Gauge Splines = new Gauge("Brightness", true, 100, iLight);
		Splines.setLayout(Item.LAYOUT_CENTER);
		append(Splines);
		Gauge Datchik = new Gauge("Brightness", true, 10, iLight / 10);
		Datchik.setLayout(Item.LAYOUT_CENTER);
		append(Datchik);
		setItemStateListener(this);
	}
}
