/*
 * Keeps an ordered list of CustomRadioButton objects and reports which one is checked by scanning
 * them in insertion order.
 */
package pt.beware.surveys.misc;

import java.util.ArrayList;

public class CustomRadioGroup {

	private ArrayList<CustomRadioButton> buttons = new ArrayList<CustomRadioButton>();

	public CustomRadioGroup() {
	}

	public void setButtons(ArrayList<CustomRadioButton> buttons) {
		this.buttons = buttons;
	}

	public ArrayList<CustomRadioButton> getButtons() {
		return buttons;
	}

	public void addButton(CustomRadioButton bt) {
		this.buttons.add(bt);
	}

	public void addButton(int id, String label) {
		CustomRadioButton bt = new CustomRadioButton(id, label);
		this.buttons.add(bt);
	}

	/**
	 * Returns the id of the first checked button in list order. If several are checked, only the
	 * earliest is reported. If none is checked or the list is empty, it returns -1.
	 */
	public int getCheckedId() {
		for (CustomRadioButton bt : this.buttons) {
			if (bt.isChecked()) {
				return bt.getId();
			}

		}

		return -1;
	}

	public void setChecked(int id) {

	}

}
